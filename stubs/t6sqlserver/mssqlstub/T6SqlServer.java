// Stand-in for T6's SQL Server (the accounting database that the console's ServerInitor and the web app's
// TemplateProxy reach through jTDS), which cannot run on this machine. Used only by tests and runs: the product
// keeps the real jTDS driver.
// A JDBC driver, put on the class path ahead of jTDS (META-INF/services beside it), that accepts jTDS's URLs
//   jdbc:jtds:sqlserver://host[:port][/database][;DatabaseName=database;...]
// and runs the statements on MariaDB (127.0.0.1:3306, system property t6stub.mariadb to change) in the databases
// of the same names in lower case (ufsystem, ufdata_<account>_<year>), with MariaDB's login and password.
// SQL Server's names are case-insensitive: outside string literals the SQL is lower-cased, [name] becomes `name`
// and three-part names [db].dbo.table become db.table. A host that is not this machine is unreachable.
// Setup of an account's databases and tables (UA_period, SO_SOmain, AccInformation, voucheritems, voucheritems_prn):
//   java -cp <this folder compiled>:<mysql-connector-j> mssqlstub.T6SqlServer <account> <year> <user> <password>
package mssqlstub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class T6SqlServer implements Driver {
	static final String PREFIX = "jdbc:jtds:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new T6SqlServer());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.toLowerCase().startsWith(PREFIX);
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties props = new Properties();
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				props.setProperty(key.toLowerCase(), info.getProperty(key));
			}
		}
		String[] parts = url.substring(PREFIX.length()).split(";");
		String server = parts[0];
		for (int i = 1; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0) {
				props.setProperty(parts[i].substring(0, eq).toLowerCase(), parts[i].substring(eq + 1));
			}
		}
		if (server.indexOf('/') >= 0) {
			props.setProperty("databasename", server.substring(server.indexOf('/') + 1));
			server = server.substring(0, server.indexOf('/'));
		}
		String host = server.indexOf(':') >= 0 ? server.substring(0, server.indexOf(':')) : server;
		try {
			if (!InetAddress.getByName(host).isLoopbackAddress()) {
				throw new SQLException("Network error IOException: Connection refused (" + host + " is not this machine)", "08S01");
			}
		} catch (UnknownHostException e) {
			throw new SQLException("Unknown server host name '" + host + "'.", "08S01");
		}
		// When neither the URL nor the properties name a database, this stub always opens
		// MariaDB's database "master", whereas jTDS names none and SQL Server then puts the login
		// in that login's default database.
		String db = props.getProperty("databasename", "master").toLowerCase();
		Connection con = DriverManager.getConnection("jdbc:mysql://" + System.getProperty("t6stub.mariadb", "127.0.0.1:3306") + "/"
				+ db + "?characterEncoding=utf8", props.getProperty("user"), props.getProperty("password"));
		return (Connection) wrap(con, Connection.class);
	}

	/** A Connection or Statement whose SQL is translated before MariaDB runs it. */
	static Object wrap(Object target, Class<?> type) {
		return Proxy.newProxyInstance(T6SqlServer.class.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			if (args != null && args.length > 0 && args[0] instanceof String) {
				if (m.getName().equals("setCatalog")) {
					args[0] = ((String) args[0]).toLowerCase();
				} else if (m.getName().startsWith("prepare") || m.getName().startsWith("execute") || m.getName().equals("addBatch")
						|| m.getName().equals("nativeSQL")) {
					args[0] = translate((String) args[0]);
				}
			}
			Object result = invoke(target, m, args);
			if (result instanceof Statement && !(result instanceof PreparedStatement)) {
				return wrap(result, Statement.class);
			}
			return result;
		});
	}

	static Object invoke(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** SQL Server's SQL as MariaDB's: names lower-cased, [x] as `x`, db.dbo.table as db.table; literals kept. */
	static String translate(String sql) {
		StringBuilder out = new StringBuilder();
		StringBuilder names = new StringBuilder();
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '[') {
				char close = c == '\'' ? '\'' : ']';
				StringBuilder quoted = new StringBuilder();
				int j = i + 1;
				for (; j < sql.length(); j++) {
					if (sql.charAt(j) == close) {
						if (j + 1 < sql.length() && sql.charAt(j + 1) == close) {
							quoted.append(close);
							j++;
							continue;
						}
						break;
					}
					quoted.append(sql.charAt(j));
				}
				if (c == '[') {
					names.append('`').append(quoted.toString().toLowerCase().replace("`", "``")).append('`');
				} else {
					out.append(names.toString().replace(".dbo.", "."));
					names.setLength(0);
					out.append('\'').append(quoted.toString().replace("\\", "\\\\").replace("'", "''")).append('\'');
				}
				i = j + 1;
			} else {
				names.append(Character.toLowerCase(c));
				i++;
			}
		}
		return out.append(names.toString().replace(".dbo.", ".")).toString();
	}

	/**
	 * Creates (again) the databases of account acctId, year: ufsystem's UA_period with its twelve periods, and
	 * ufdata_acctId_year with the sales order head (SO_SOmain), the four external approval settings (AccInformation,
	 * all "false") and the voucher templates 17, 16, 88, 27 (sales order, quotation, purchase order, purchase
	 * estimate) and 01 (voucher) with their display and print items (voucheritems, voucheritems_prn).
	 */
	public static void setup(String acctId, int year, String user, String password) throws SQLException {
		String d = "[ufdata_" + acctId + "_" + year + "].dbo.";
		try (Connection con = DriverManager.getConnection("jdbc:mysql://" + System.getProperty("t6stub.mariadb", "127.0.0.1:3306")
				+ "/?characterEncoding=utf8", user, password)) {
			Connection t6 = (Connection) wrap(con, Connection.class);
			Statement st = t6.createStatement();
			st.execute("create database if not exists [ufsystem] default character set utf8mb4");
			st.execute("create table if not exists ufsystem.dbo.UA_period (cAcc_Id varchar(3), iYear int, iId int, bIsDelete tinyint default 0)");
			update(t6, "delete from ufsystem.dbo.UA_period where cAcc_Id=? and iYear=?", acctId, year);
			for (int period = 1; period <= 12; period++) {
				update(t6, "insert into ufsystem.dbo.UA_period (cAcc_Id,iYear,iId,bIsDelete) values (?,?,?,0)", acctId, year, period);
			}
			st.execute("drop database if exists [ufdata_" + acctId + "_" + year + "]");
			st.execute("create database [ufdata_" + acctId + "_" + year + "] default character set utf8mb4");
			st.execute("create table " + d + "SO_SOmain (cSOCode varchar(30) primary key, cCusCode varchar(20), coutcontrol varchar(20))");
			st.execute("create table " + d + "AccInformation (cSysID varchar(2), cName varchar(50), cValue varchar(100), primary key (cSysID,cName))");
			for (String name : new String[] { "SA bSOSOMainOutCheck", "SA bSAQuoMainOutCheck", "PU bPOPomainOutCheck", "PU bPUAppVouchOutCheck",
					"SA bCreditCheck" }) {
				update(t6, "insert into " + d + "AccInformation (cSysID,cName,cValue) values (?,?,?)", name.substring(0, 2), name.substring(3), "false");
			}
			String items = "(cardnum varchar(10), CardSection char(1), fieldname varchar(50), CardItemName varchar(100),"
					+ " FieldType int, NeedSum tinyint, ItemOrder int, CANDELETE tinyint, CanNotSelect tinyint, SHOWIT tinyint)";
			String[][] fields = { { "T", "cCode", "单据号", "0", "0" }, { "T", "coutverifier", "外部审核人", "0", "0" },
					{ "T", "coutcontrol", "外部控制", "0", "0" }, { "T", "coutstatus", "外部状态", "0", "0" }, { "T", "dcoutveriddate", "外部审核日期", "0", "0" },
					{ "B", "cInvCode", "存货编码", "0", "0" }, { "B", "iQuantity", "数量", "4", "1" } };
			for (String table : new String[] { "voucheritems", "voucheritems_prn" }) {
				st.execute("create table " + d + table + " " + items);
				for (String card : new String[] { "17", "16", "88", "27", "01" }) {
					for (int n = 0; n < fields.length; n++) {
						boolean external = fields[n][1].startsWith("cout") || fields[n][1].startsWith("dcout");
						update(t6, "insert into " + d + table + " (cardnum,CardSection,fieldname,CardItemName,FieldType,NeedSum,ItemOrder,"
								+ "CANDELETE,CanNotSelect,SHOWIT) values (?,?,?,?,?,?,?,?,?,?)", card, fields[n][0], fields[n][1], fields[n][2],
								Integer.valueOf(fields[n][3]), Integer.valueOf(fields[n][4]), n, 0, external ? 1 : 0, external ? 0 : 1);
					}
				}
			}
		}
	}

	private static void update(Connection con, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	public static void main(String[] args) throws Exception {
		setup(args[0], Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("T6 account " + args[0] + "/" + args[1] + " set up");
	}

	/**
	 * This stub always returns an empty array, unlike jTDS's driver, which lists the connection
	 * properties it understands, with their values or defaults.
	 */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
