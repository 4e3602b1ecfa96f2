/*
 * Reads one T6 voucher template straight from the T6 database over plain JDBC. Each public getter
 * picks a card number and calls getTemplate, which builds a Hibernate Configuration only to read
 * the driver, URL and credentials. It then switches the connection's catalog to the account-year
 * database and sorts the VoucherItems rows into main and detail items in ItemOrder. No connection
 * is kept between calls; each call opens and closes its own.
 */
package com.e3.model.t;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.t6.DetailItem;
import com.e3.orm.t6.MainItem;
import com.e3.orm.t6.OrderTemplate;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.hibernate.cfg.Configuration;

/**
 * T6 单据模板代理: 从 T6 的数据库读取单据模板的表头项与表体项。连接取自 WEB-INF/config/t6.hibernate.config.xml
 * (控制台保存 T6 数据库设置时写入); 帐套 acctId、年度 acctYear 的数据库为 UFDATA_帐套_年度, 其中
 * VoucherItems 表每行一个模板项: cardnum 模板号, CardSection 'T' 表头 / 'B' 表体, CardItemName 名称,
 * FieldType 类型(4 为数值), NeedSum 表体项是否合计(1 是), ItemOrder 顺序。
 */
public class TemplateProxy {
	private static final String CONFIG = "t6.hibernate.config.xml";
	/** 四种单据模板的模板号 */
	public static final String VOUCHER_CARD = "01";
	public static final String SALE_CARD = "17";
	public static final String QUSALE_CARD = "16";
	public static final String PUVOUCHER_CARD = "88";

	/**
	 * 凭证模板
	 */
	public OrderTemplate getVoucherTemplate(String acctId, String acctYear) throws Exception {
		return getTemplate(VOUCHER_CARD, acctId, acctYear);
	}

	/**
	 * 销售订单模板
	 */
	public OrderTemplate getSaleTemplate(String acctId, String acctYear) throws Exception {
		return getTemplate(SALE_CARD, acctId, acctYear);
	}

	/**
	 * 销售报价单模板
	 */
	public OrderTemplate getQuSaleTemplate(String acctId, String acctYear) throws Exception {
		return getTemplate(QUSALE_CARD, acctId, acctYear);
	}

	/**
	 * 采购订单模板
	 */
	public OrderTemplate getPuVoucherTemplate(String acctId, String acctYear) throws Exception {
		return getTemplate(PUVOUCHER_CARD, acctId, acctYear);
	}

	private OrderTemplate getTemplate(String cardNumber, String acctId, String acctYear) throws Exception {
		// The configuration file is parsed anew on every call; nothing is cached in this class.
		Configuration config = new Configuration().configure(E3HibernateUtil.getConfigFile(CONFIG));
		// Loading the driver class named in the config lets DriverManager find it for the URL.
		Class.forName(config.getProperty("hibernate.connection.driver_class"));
		Connection con = DriverManager.getConnection(config.getProperty("hibernate.connection.url"),
				config.getProperty("hibernate.connection.username"),
				config.getProperty("hibernate.connection.password"));
		try {
			// The catalog must be set before the statement is prepared, because VoucherItems is
			// named without a database prefix and is read from the current catalog.
			con.setCatalog("UFDATA_" + acctId + "_" + acctYear);
			PreparedStatement ps = con.prepareStatement("select CardSection,CardItemName,FieldType,NeedSum"
					+ " from VoucherItems where cardnum=? order by ItemOrder");
			ps.setString(1, cardNumber);
			ResultSet rs = ps.executeQuery();
			OrderTemplate template = new OrderTemplate();
			while (rs.next()) {
				// Any section other than "T" (compared without regard to case), including "B" or
				// null, becomes a detail item. getInt turns SQL NULL into 0, so a missing
				// FieldType or NeedSum is stored as 0.
				if ("T".equalsIgnoreCase(rs.getString(1))) {
					MainItem item = new MainItem();
					item.setFname(rs.getString(2));
					item.setFieldType(Integer.valueOf(rs.getInt(3)));
					template.getMainItems().add(item);
				} else {
					DetailItem item = new DetailItem();
					item.setFname(rs.getString(2));
					item.setNeedsum(Integer.valueOf(rs.getInt(4)));
					template.getDetailItems().add(item);
				}
			}
			rs.close();
			ps.close();
			return template;
		} finally {
			// Closing in finally releases the connection whether the method returns or throws.
			con.close();
		}
	}
}
