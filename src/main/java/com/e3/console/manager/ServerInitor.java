/*
 * Sets up and maintains the console's own database and an external SQL Server account database
 * through plain JDBC. getConn picks MySQL or Firebird from ConsoleConfigure.dbType; MySQL
 * credentials come from an XML file parsed by initDB(String), and Firebird credentials come from
 * ExtraProperties. Most public methods open their own connection, run a few statements and close
 * it in finally. An organisation import runs loadExcelFile to build a Unit tree, then unit2Db
 * clears the HR and account tables, reinserts the enterprise root unit with fid '0' and walks the
 * tree with insert2db. The T6 methods reach SQL Server through getMssqlConn and address
 * per-account databases named ufdata_ plus account id, underscore and year.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ExtraProperties;
import com.e3.console.pubsub.ImportExcelInfo;
import com.e3.console.pubsub.ServerConstants;
import com.e3.console.pubsub.ServerUtil;
import com.e3.console.pubsub.T6Account;
import com.e3.console.pubsub.Unit;
import com.e3.console.pubsub.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ServerInitor {

	private static Log log = LogFactory.getLog(ServerInitor.class);

	/**
	 * Created lazily by getInstance and returned on every later call; the connection helpers are
	 * static, so getConn also works without it.
	 */
	private static ServerInitor serverInitor;

	/**
	 * Driver classes are loaded with Class.forName before DriverManager is asked for a connection,
	 * so the matching JDBC driver registers itself first.
	 */
	private static final String fdbClass = "org.firebirdsql.jdbc.FBDriver";

	private static final String mssqlClass = "net.sourceforge.jtds.jdbc.Driver";
	
	private static final String mysqlClass = "com.mysql.jdbc.Driver";
	
	
	/**
	 * Read once when the class loads. It only decides which driver the static block preloads;
	 * getConn chooses the database from ConsoleConfigure.dbType instead.
	 */
	private static String dialect = ExtraProperties.getInstance().get("dialect");

	static {

		// A missing dialect setting falls back to firebird. Any other value than firebird or
		// mssql, mysql included, preloads nothing here; getMySqlConn loads its own driver.
		if (dialect == null) {
			dialect = "firebird";
		}
		try {

			if ("firebird".equalsIgnoreCase(dialect)) {
				Class.forName(fdbClass);
			} else if ("mssql".equalsIgnoreCase(dialect)) {
				Class.forName(mssqlClass);
			}
		} catch (ClassNotFoundException e) {

			e.printStackTrace();
		}
	}

	public static ServerInitor getInstance() {
		if (serverInitor == null) {
			serverInitor = new ServerInitor();
		}
		return serverInitor;
	}

	private Connection getMssqlConn(String dbserver, String dbuser,
			String dbpass, String dbname) {

		try {
			Class.forName(mssqlClass);

		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		StringBuffer url = new StringBuffer();
		url.append("jdbc:jtds:sqlserver://");
		url.append(dbserver).append(":1433;");
		url.append("DatabaseName=").append(dbname);
		Connection conn = null;
		try {

			conn = DriverManager.getConnection(url.toString(),
					dbuser, dbpass);
			// Each statement commits on its own, so none of the T6 updates below run inside a
			// transaction.
			conn.setAutoCommit(true);

		} catch (SQLException e) {

		}
		return conn;

	}

	/**
	 * Connects to the E3.FDB file under CONSOLE_HOME/db on the local host, using fbuser and
	 * fbpassword from ExtraProperties. Driver and connect errors propagate to getConn, which turns
	 * them into null.
	 */
	private static Connection getFbConn() throws SQLException,
			ClassNotFoundException {
		final String base = ServerConstants.CONSOLE_HOME;
		Connection conn = null;
		Class.forName(fdbClass);

		String dbPath = new StringBuffer(base).append(File.separator).append(
				"db").append(File.separator).append("E3.FDB").toString();
		final String url = "jdbc:firebirdsql:127.0.0.1:" + dbPath;

		final String user = ExtraProperties.getInstance().get("fbuser");
		final String pwd = ExtraProperties.getInstance().get("fbpassword");

		// 初始化连接
		conn = DriverManager.getConnection(url, user, pwd);

		return conn;
	}

	/**
	 * A dbType of mysql in any letter case selects MySQL; any other value, null included, selects
	 * Firebird. Both branches can return null on failure, so every caller must allow for a null
	 * connection. The object returned by getInstance is discarded; only the static dbType is read
	 * afterwards.
	 */
	public static Connection getConn(){
		ConsoleConfigure.getInstance();
		if(StringUtils.equalsIgnoreCase(ConsoleConfigure.dbType, "mysql")){
			 return getMySqlConn();
		}else{
			try {
				return getFbConn();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Takes url, user and pwd from e3mysqldb.config.xml through initDB(String). A key missing from
	 * the file comes back as null; connection errors are logged and null is returned.
	 */
	private static Connection getMySqlConn() {

		try {
			Class.forName(mysqlClass);

		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		Map<String,String> map=initDB("e3mysqldb.config.xml");
		Connection conn = null;
		try {
			conn = DriverManager.getConnection(map.get("url"), map.get("user"), map.get("pwd"));

		} catch (SQLException e) {
			log.error(e);
			e.printStackTrace();
		}
		return conn;
	}

	/**
	 * Resolves the file under CONSOLE_HOME/tomcat/webapps/ROOT/WEB-INF/config and copies the text
	 * of property elements under session-factory into the map: connection.url as url,
	 * connection.username as user, connection.password as pwd. Other property names are ignored,
	 * and a missing session-factory element yields an empty map.
	 */
	private static Map<String,String> initDB(String dbconfig){
		Map<String,String> map = new HashMap<String,String>();
		Document doc = null;			
		String mysqlconf = ServerConstants.CONSOLE_HOME + File.separator + "tomcat"
				+ File.separator + "webapps" + File.separator + "ROOT"
				+ File.separator + "WEB-INF" + File.separator + "config"
				+ File.separator  + dbconfig;
		File f = new File(mysqlconf);
		try {
				SAXBuilder bSAX = new SAXBuilder(false);
		        //防止 build 方法从网络重新去读取 dtd 文件     
		        bSAX.setEntityResolver(new EntityResolver() {  
		            public InputSource resolveEntity(String publicId, String systemId) {  
		                return new InputSource(new StringReader(""));  
		            }  
		        });  
		        try {
					doc = bSAX.build(f);
				} catch (Exception e) {
					e.printStackTrace();
				} 
		    Element serverE = doc.getRootElement();
			Element extraE = serverE.getChild("session-factory");
			if (extraE == null) {
				return map;
			}
			@SuppressWarnings("unchecked")
			List<Element> propEs = extraE.getChildren("property");
			for (Element propE : propEs) {
				String key = propE.getAttributeValue("name");
				// StringUtils.equals accepts null, so a property element without a name attribute
				// is simply skipped.
				if(StringUtils.equals(key,"connection.url")){
					map.put("url", propE.getText());
				}else if(StringUtils.equals(key,"connection.username")){
					map.put("user", propE.getText());
				}else if(StringUtils.equals(key,"connection.password")){
					map.put("pwd", propE.getText());
				}
			}
		} catch (Exception e1) {

            e1.printStackTrace();
        }

		
		return map;
	}
	
	// find用友的连接
	private Connection getT6Connection(String dbserver, String dbuser,
			String dbpass, String dbname) {
		// All T6 access goes through this SQL Server connection, with the same null-on-failure
		// behaviour.
		return getMssqlConn(dbserver, dbuser, dbpass, dbname);
	}

	// 以 [] 方式引用 mssql 数据库名
	private static String quoteMssqlName(String name) {
		// Closing brackets are doubled so the whole text stays one identifier, e.g.
		// ufdata_001_2015 becomes [ufdata_001_2015] and a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	// 测试控制台默认的数据库是否连通上
	public boolean testConn() {

		// Returns true whenever getConn gives a non-null connection; an error while closing it is
		// printed and still counts as success.
		Connection con = null;
		con = getConn();
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {

				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	// 所链接的用友mssql服务是否正常。
	public boolean testT6Conn(String dbserver, String dbuser, String dbpass,
			String dbname) {
		Connection con = null;
		con = getT6Connection(dbserver, dbuser, dbpass, dbname);
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {

				e.printStackTrace();
			}
			return true;
		} else {
			return false;
		}
	}

	// 这个用来验证查询正常
	public boolean testT6Var(String dbserver, String dbuser, String dbpass,
			String dbname) {

		Connection con = null;
		con = getT6Connection(dbserver, dbuser, dbpass, dbname);
		if (con != null) {
			try {

				String sql = "select count(coutcontrol)  from SO_SOmain";

				PreparedStatement ps = con.prepareStatement(sql);

				ps.executeQuery();
			} catch (SQLException e) {

				e.printStackTrace();
				return false;
			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {

					}
				}
			}

			return true;
		} else {
			return false;
		}
	}

	// 执行查询系统中存在的账套信息
	public List<T6Account> getT6AccList(String dbserver, String dbuser,
			String dbpass) {

		Connection con = null;
		// Reads UA_period from the UFSystem database, one T6Account per distinct account id and
		// year pair with bisdelete 0. A failed connection gives an empty list and a failed query a
		// partial one; the result is never null.
		con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
		List<T6Account> t6List = new ArrayList<T6Account>();

		if (con != null) {
			try {
				String sql = "select distinct cAcc_Id,iYear from UA_period where bisdelete=0";
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rset = ps.executeQuery();
				while (rset.next()) {
					T6Account t6 = new T6Account();
					t6.setAcct_Id(rset.getString(1));
					t6.setAcct_Year(rset.getInt(2));
					t6List.add(t6);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (con != null) {
					try {
						con.close();
					} catch (SQLException e) {
					}
				}
			}

		}

		return t6List;
	}

	// 导入并读取excel文件
	public Unit loadExcelFile(File file) throws Exception {

		// Parsing is left to ImportExcelInfo.loadExcell; the stream is closed on both the success
		// and failure paths, and any exception is rethrown unchanged.
		InputStream excel = null;

		try {
			excel = new FileInputStream(file);
			ImportExcelInfo iei = new ImportExcelInfo();
			Unit unit = iei.loadExcell(excel);
			excel.close();
			return unit;
		} catch (Exception e) {
			if (excel != null) {
				excel.close();
			}
			throw e;
		}

	}

	// 将excel内容写入数据库
	public void unit2Db(Unit rootUnit) throws Exception {
		// Order matters: initDB(Connection) clears the tables, saveEnterpriseInfo adds the root
		// unit with fid '0', then insert2db adds the tree. rootUnit itself and its own persons are
		// not written, only its descendants. With auto-commit, an exception after the deletes
		// leaves the tables cleared and partly filled.
		Connection con = null;
		con = getConn();

		try {
			con.setAutoCommit(true);
			initDB(con);
			saveEnterpriseInfo(con);

			insert2db(con, rootUnit);

		} catch (SQLException e) {

			e.printStackTrace();
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

	}

	/**
	 * Depth-first: each child unit is inserted, then its persons with their user, membership,
	 * account and group rows, then its own children by recursion, so a parent's row always comes
	 * before its children's. E.g. root over A with users u1 and u2, and A over A1, saves A, u1,
	 * u2, then A1.
	 */
	public void insert2db(Connection con, Unit rootUnit) throws SQLException {
		for (Unit unit : rootUnit.getChildUnits()) {
			saveUnit(con, unit);
			for (User user : unit.getChildPersons()) {
				// The pinyin is derived from the person's name here and stored by saveUser.
				user.setPinyin(getChineseToPinYin(user.getfName()));
				saveUser(con, user);
				saveUnitUser(con, user);
				saveAccount(con, user);
				saveGroupUser(con, user);
			}
			if (unit.getChildUnits().size() > 0) {
				insert2db(con, unit);
			}
		}
	}

	/**
	 * Concatenates the first Hanyu pinyin reading of each character with tone digits removed, e.g.
	 * 张三 gives zhang1 and san1, which become zhangsan. Characters without a reading, such as Latin
	 * letters and digits, are dropped. Null, empty or blank input, or any exception, gives an
	 * empty string.
	 */
	public static String getChineseToPinYin(String text) {
		StringBuffer full_pinyin = new StringBuffer();
		try {
			if (StringUtils.isNotEmpty(text) && StringUtils.isNotBlank(text)) {
				char[] charArray = text.toCharArray();
				for (char c : charArray) {
					String[] pinyins = PinyinHelper
							.toHanyuPinyinStringArray(c);
					if (pinyins != null && pinyins.length > 0) {
						String pinyinStr = pinyins[0];
						// The pattern also matches empty spans, but replacing those with nothing
						// leaves the text unchanged, so only digits are removed.
						pinyinStr = pinyinStr.replaceAll("\\d*", "");
						full_pinyin.append(pinyinStr);
					}
				}
			}
			return full_pinyin.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Deletes every row of the five tables an import fills, so entries added outside the import
	 * are lost too, then reinserts a fixed ACCOUNT_BASE row whose fid, account and userid are all
	 * admin, with state 1.
	 */
	public void initDB(Connection con) throws SQLException {

		Statement stm = con.createStatement();
		try {
			String sql = "delete from HR_UNIT";
			stm.execute(sql);
			sql = "delete from HR_UNIT_USER";
			stm.execute(sql);
			sql = "delete from HR_USER";
			stm.execute(sql);
			sql = "delete from ACCOUNT_BASE";
			stm.execute(sql);
			sql = "delete from AUTHOR_GROUP_USER";
			stm.execute(sql);
			sql = "insert into ACCOUNT_BASE (fid,account,passwd,userid,state) values ('admin','admin','MDAwMDAw','admin',1)";
			stm.execute(sql);

		} catch (SQLException e) {

			throw e;
		}

	}

	public void saveEnterpriseInfo(Connection con) throws SQLException,
			UnsupportedEncodingException {

		// Inserts the root unit with fid and fcode '0', taking both fname and nickname from
		// ConsoleConfigure.enterpriseName; editEnterpriseInfo later updates this same row by fid
		// '0'.
		String sql = "insert into HR_UNIT (fid,fname,nickname,fcode,isdel) values (?,?,?,?,?)";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, "0");
			ps.setString(2, ConsoleConfigure.enterpriseName);
			ps.setString(3, ConsoleConfigure.enterpriseName);
			ps.setString(4, "0");
			ps.setString(5, "0");
			ps.execute();
		} catch (SQLException e) {
			throw e;
		}

	}

	public void editEnterpriseInfo() throws SQLException {

		Connection con = null;
		con = getConn();
		// Only renames the root row created by saveEnterpriseInfo; if no row has fid '0', the
		// update changes nothing.
		String sql = "update HR_UNIT set fname=?,nickname=? where fid='0'";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, ConsoleConfigure.enterpriseName);
			ps.setString(2, ConsoleConfigure.enterpriseName);
			ps.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

	}

	public boolean saveUnit(Connection con, Unit unit) throws SQLException {

		// fName is written to both fname and nickname and isdel is set to '0'; report unit, upper
		// id and master user come straight from the Unit.
		String sql = "insert into HR_UNIT (fid,fname,nickname,fcode,isdel,REPORTUNITID,SHOWUPPERID,MASTERUSERID) values (?,?,?,?,?,?,?,?)";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, unit.getfId());
			ps.setString(2, unit.getfName());
			ps.setString(3, unit.getfName());
			ps.setString(4, unit.getfCode());
			ps.setString(5, "0");
			ps.setString(6, unit.getReportUnitId());
			ps.setString(7, unit.getShowUpperid());
			ps.setString(8, unit.getMasterUserId());
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw e;
		}

	}

	public boolean saveUser(Connection con, User user) throws SQLException {
		// Writes three rows per person: the HR_USER record with state 1, an HR_USER_EXT row with
		// isfirst 1, and a favourites folder under parent '-1'. The extra rows get random UUID
		// keys and link back through the user's fid.
		String sql = "insert into HR_USER (fid,fname,birthday,state,ethnic,userno,mobilephone,officephone,sex,pinyin,extrainfo) values (?,?,?,?,?,?,?,?,?,?,?)";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, user.getfId());
			ps.setString(2, user.getfName());
			ps.setString(3, user.getBirthDay());
			ps.setInt(4, 1);
			ps.setString(5, user.getEthnic());
			ps.setString(6, user.getUserno());
			ps.setString(7, user.getMobilePhone());
			ps.setString(8, user.getOfficePhone());
			ps.setString(9, user.getSex());
			ps.setString(10, user.getPinyin());
			ps.setString(11, user.getExtraInfo());
			ps.execute();
			sql = "insert into HR_USER_EXT (fid,userid,isfirst) values (?,?,1)";
			ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, user.getfId());
			ps.execute();
			// 每个人都有一个我的收藏夹
			sql = "insert into ARTICLEFAVORITE_BASE(fid,fname,parentid,userid,memo) values(?,'我的收藏','-1',?,'')";
			ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, user.getfId());
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw e;
		}

	}

	public boolean saveUnitUser(Connection con, User user) throws SQLException {
		// Links the user to getUnitID() from the database's current timestamp, active with isUsed
		// 1 and position '-1'.
		String sql = "insert into HR_UNIT_USER (fid,UNITID,USERID,startdate,isUsed,POSITIONID) values (?,?,?,Current_TimeStamp,?,'-1')";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, user.getUnitID());
			ps.setString(3, user.getfId());
			ps.setInt(4, 1);
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw e;
		}

	}

	public boolean saveAccount(Connection con, User user) throws SQLException {
		// The account stores getPasswd() as returned. state becomes 2 when
		// ConsoleConfigure.startMode is E3 in any letter case, otherwise 1.
		String sql = "insert into ACCOUNT_BASE (fid,account,passwd,userid,state) values (?,?,?,?,?)";
		try {

			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, user.getAccount());
			ps.setString(3, user.getPasswd());
			ps.setString(4, user.getfId());
			if (ConsoleConfigure.startMode.equalsIgnoreCase("E3")) {
				ps.setInt(5, 2);
			} else {
				ps.setInt(5, 1);
			}
			ps.execute();

			return true;
		} catch (SQLException e) {

			throw e;
		}
	}

	public boolean saveGroupUser(Connection con, User user) throws SQLException {

		// Every imported user is put into group '-1'.
		String sql = "insert into AUTHOR_GROUP_USER (fid,groupid,userid) values (?,?,?)";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, "-1");
			ps.setString(3, user.getfId());
			ps.execute();
			return true;
		} catch (SQLException e) {
			throw e;
		}

	}

	/**
	 * Returns the fvalue of the initdate row in config_param, the last one read if there are
	 * several. A missing row or a failed query gives an empty string; the value comes back in the
	 * form saveDbInitDate stored it.
	 */
	public String getDbInitDate() {
		Connection con = null;
		con = getConn();
		String strInit = "";
		try {
			String sql = "select fvalue from config_param where ftype=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, "initdate");
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				strInit = rset.getString(1);
			}

		} catch (SQLException e) {
			strInit = "";
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}
		return strInit;

	}

	/**
	 * True only when the hasReg row's fvalue is true in any letter case; a missing row, a null
	 * value or a failed query gives false.
	 */
	public boolean gethasReg() {
		Connection con = null;
		con = getConn();
		String strReg = "false";
		try {
			String sql = "select fvalue from config_param where ftype=?";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, "hasReg");
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				strReg = rset.getString(1);
			}

		} catch (SQLException e) {

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return Boolean.parseBoolean(strReg);

	}

	/**
	 * Builds a summary such as 主应用授权：50;即时通讯授权：20;手机授权：10;, leaving a segment empty when its type
	 * is missing, so only toa with 50 gives 主应用授权：50;;;. If the query fails, strCount is still
	 * empty and the result is just 授权获取失败.
	 */
	public String getRegCount() {
		Connection con = null;
		con = getConn();
		String strCount = "";
		String toaReg = "";
		String timReg = "";
		String moaReg = "";
		try {
			String sql = "select ftype,fvalue from config_param where ftype in('toa','tim','moa');";
			PreparedStatement ps = con.prepareStatement(sql);
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				if (rset.getString("ftype").equals("toa")) {
					toaReg = "主应用授权：" + rset.getString("fvalue");
				} else if (rset.getString("ftype").equals("tim")) {
					timReg = "即时通讯授权：" + rset.getString("fvalue");
				} else if (rset.getString("ftype").equals("moa")) {
					moaReg = "手机授权：" + rset.getString("fvalue");
				}

			}
			strCount = toaReg + ";" + timReg + ";" + moaReg + ";";

		} catch (SQLException e) {
			strCount = strCount + "授权获取失败";
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return strCount;

	}

	// 检测是否有表
	public boolean checkHasTable(String tablename, Connection con) {
		// Queries Firebird's RDB$RELATIONS system table, so it only works on the Firebird
		// connection, and views are excluded by the null RDB$VIEW_SOURCE test. Firebird stores
		// unquoted names in upper case, so pass names such as CONFIG_PARAM. Errors are printed and
		// count as not found.
		int itmp = 0;
		try {
			String sql = "SELECT COUNT(RDB$RELATION_NAME)  FROM RDB$RELATIONS  WHERE (RDB$RELATION_NAME =?) AND RDB$VIEW_SOURCE IS NULL;";
			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, tablename);
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				itmp = rset.getInt(1);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (itmp == 0) {
			return false;
		} else {
			return true;
		}
	}

	// 创建控制台参数表
	public void createParamTable() throws SQLException {
		Connection con = null;
		con = getConn();
		// Creates the table behind all the config_param reads and writes, with FID as primary key.
		// It throws if the table already exists, which checkHasTable can test beforehand.
		String sql = "CREATE TABLE CONFIG_PARAM ("
				+ "FID     VARCHAR(50) NOT NULL," + "FTYPE   VARCHAR(50),"
				+ "FVALUE  VARCHAR(200)," + "CONSTRAINT PK_CONFIG_PARAM"
				+ "    PRIMARY KEY (FID))";

		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

	}

	// 保存数据库初始化日期
	public boolean saveDbInitDate(String initDate) {
		// Replaces the initdate row: errors from the delete are ignored, then one row is inserted.
		// An empty initDate stores the current time, formatted yyyy-MM-dd hh:mm:ss and Base64
		// encoded; any other value is stored as ServerUtil.encode returns it. The method returns
		// true even when the insert fails.
		Connection con = null;
		con = getConn();
		String sql = "delete from config_param where ftype='initdate'";

		try {

			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();

		} catch (SQLException e) {

		}

		sql = "insert into config_param (fid,ftype,fvalue) values (?,?,?)";
		try {

			PreparedStatement ps = con.prepareStatement(sql);
			ps.setString(1, UUID.randomUUID().toString());
			ps.setString(2, "initdate");
			Base64.Encoder encoder = Base64.getEncoder();
			if (initDate.equals("")) {

				ps.setString(3,
						encoder.encodeToString(ServerUtil.format(new Date(),
								"yyyy-MM-dd hh:mm:ss").getBytes()));
			} else {
				ps.setString(3, ServerUtil.encode(initDate));
			}
			ps.execute();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return true;
	}

	public boolean updateMep() {
		Connection con = null;
		con = getConn();

		// Rewrites rows whose FILE_URI is form/navigation/nbyj.xm to form/navigation/nbyj.xml. A
		// second run matches nothing, and errors are ignored.
		String sql = "update MEP_SOURCE_ASSET set FILE_URI='form/navigation/nbyj.xml' where FILE_URI='form/navigation/nbyj.xm' ";
		try {
			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();
		} catch (SQLException e) {

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return true;
	}

	// 保存用友配置信息
	public boolean saveT6Dbconf(List<T6Account> t6List, String acct_server) {
		// Replaces every T6_PARAM row with one row per account in t6List, each tagged with
		// acct_server; an empty list just clears the table. It returns true whatever happens.
		Connection con = null;
		con = getConn();
		String sql = "delete from T6_PARAM ";

		try {

			PreparedStatement ps = con.prepareStatement(sql);
			ps.execute();

		} catch (SQLException e) {

		}

		sql = "insert into T6_PARAM (fid,ACCT_ID,ACCT_YEAR,ACCT_SERVER) values (?,?,?,?)";
		try {

			for (T6Account t6 : t6List) {

				PreparedStatement ps = con.prepareStatement(sql);
				ps.setString(1, UUID.randomUUID().toString());
				ps.setString(2, t6.getAcct_Id());
				ps.setInt(3, t6.getAcct_Year());
				ps.setString(4, acct_server);
				ps.execute();
			}

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

		return true;

	}

	// 初始化用友dbschema
	public void initT6DB(String dbserver, String dbuser, String dbpass)
			throws SQLException {

		// For each account that getT6Dbconf reads from the console database, updates voucheritems
		// and voucheritems_prn in that account's database. The three-part names let the statements
		// run on the UFSystem connection. Rows with cardnum 16, 17, 27 or 88, cardsection T and
		// one of the four listed fieldnames become deletable, selectable and hidden. A failure for
		// one account is printed and the loop goes on with the next.
		List<T6Account> t6List = getT6Dbconf();
		Connection con = null;
		con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
		try {
			for (T6Account t6 : t6List) {
				try {

					// E.g. account 001 and year 2015 give [ufdata_001_2015].
					String dbname = quoteMssqlName(new StringBuilder("ufdata_")
							.append(t6.getAcct_Id()).append("_")
							.append(t6.getAcct_Year()).toString());
					if (con != null) {

						Statement stm = con.createStatement();
						String sql = new StringBuilder("update ")
								.append(dbname)
								.append(".dbo.voucheritems SET CANDELETE = 1,CanNotSelect=0,SHOWIT = 0 where cardnum in ('17','16','88','27')")
								.append(" and cardsection = 'T' AND fieldname in ('coutverifier','coutcontrol','coutstatus','dcoutveriddate')")
								.toString();
						stm.execute(sql);

						sql = new StringBuilder("update ")
								.append(dbname)
								.append(".dbo.voucheritems_prn SET CANDELETE = 1,CanNotSelect=0,SHOWIT = 0 where cardnum in ('17','16','88','27')")
								.append(" and cardsection = 'T' AND fieldname in ('coutverifier','coutcontrol','coutstatus','dcoutveriddate')")
								.toString();
						stm.execute(sql);
					}

				} catch (SQLException e) {

					e.printStackTrace();
				}

			}

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}
	}

	// 返回主应用对应的用友信息，用于账套设置时选用
	public List<T6Account> getT6Dbconf() {

		List<T6Account> t6List = new ArrayList<T6Account>();
		Connection con = null;
		try {
			con = getConn();
			String sql = "SELECT ACCT_ID,ACCT_YEAR,ACCT_SERVER FROM T6_PARAM;";
			PreparedStatement ps = con.prepareStatement(sql);
			ResultSet rset = ps.executeQuery();
			while (rset.next()) {
				T6Account t6 = new T6Account();
				t6.setAcct_Id(rset.getString("ACCT_ID"));
				t6.setAcct_Year(rset.getInt("ACCT_YEAR"));
				t6List.add(t6);
			}
		} catch (SQLException e) {

			e.printStackTrace();
		} finally {

			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}

		}
		return t6List;

	}

	// 1、销售订单录入自动审核 SA：bSOSOMainOutCheck
	// 2、 报价单控制：SA：bSAQuoMainOutCheck
	// 3、 普通采购订单自动审核：PU：bPOPomainOutCheck
	// 4、 采购暂估单自动核算：PU:bPUAppVouchOutCheck
	public void updateToaControl(boolean isSale, boolean isquSale,
			boolean isVoucher, boolean ispuVoucher, String dbserver,
			String dbuser, String dbpass, String acct_Id, String acct_Year)
			throws SQLException {
		// Writes each flag as the text true or false into cValue of the AccInformation row named
		// in the comment above, inside ufdata_ plus acct_Id, underscore and acct_Year.
		// SQLExceptions are printed and swallowed, so callers see no failure.
		Connection con = null;
		con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
		try {
			String dbname = quoteMssqlName(new StringBuilder("ufdata_").append(acct_Id)
					.append("_").append(acct_Year).toString());
			if (con != null) {

				String sql = new StringBuilder(
						"update ")
						.append(dbname)
						.append(".dbo.AccInformation set cValue=? WHERE cSysID = 'SA' AND cName = 'bSOSOMainOutCheck'")
						.toString();
				PreparedStatement ps = con.prepareStatement(sql);
				ps.setString(1, String.valueOf(isSale));
				ps.execute();

				sql = new StringBuilder(
						"update ")
						.append(dbname)
						.append(".dbo.AccInformation set cValue=? WHERE cSysID = 'SA' AND cName = 'bSAQuoMainOutCheck'")
						.toString();
				ps = con.prepareStatement(sql);
				ps.setString(1, String.valueOf(isquSale));
				ps.execute();

				sql = new StringBuilder(
						"update ")
						.append(dbname)
						.append(".dbo.AccInformation set cValue=? WHERE cSysID = 'PU' AND cName = 'bPOPomainOutCheck'")
						.toString();
				ps = con.prepareStatement(sql);
				ps.setString(1, String.valueOf(isVoucher));
				ps.execute();

				sql = new StringBuilder(
						"update ")
						.append(dbname)
						.append(".dbo.AccInformation set cValue=? WHERE cSysID = 'PU' AND cName = 'bPUAppVouchOutCheck'")
						.toString();
				ps = con.prepareStatement(sql);
				ps.setString(1, String.valueOf(ispuVoucher));
				ps.execute();

			}

		} catch (SQLException e) {

			e.printStackTrace();
		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}
		}

	}

	// 获取用友销售订单审核，报价单控制字段值
	public String getToaControl(String dbserver, String dbuser, String dbpass,
			String acctId, String acctYear) throws SQLException {
		// Returns four values joined by semicolons in the order of updateToaControl's flags
		// isSale, isquSale, isVoucher and ispuVoucher, e.g. true;false;false;true. Names are
		// matched in any letter case among the SA and PU rows containing OutCheck, and each value
		// is passed through as stored. A flag whose row is missing, or all flags when the query
		// fails, stays false.
		Connection con = null;
		con = getT6Connection(dbserver, dbuser, dbpass, "UFSystem");
		String isSale = "false";
		String isquSale = "false";
		String isVoucher = "false";
		String ispuVoucher = "false";

		try {

			try {
				String dbname = quoteMssqlName(new StringBuilder("ufdata_").append(acctId)
						.append("_").append(acctYear).toString());
				String sql = new StringBuilder("select cname,cvalue from ")
						.append(dbname)
						.append(".dbo.AccInformation where (cSysID = 'SA' or  cSysID = 'PU') and cname like '%OutCheck%'")
						.toString();
				PreparedStatement ps = con.prepareStatement(sql);
				ResultSet rset = ps.executeQuery();
				while (rset.next()) {
					if (rset.getString("cname").equalsIgnoreCase(
							"bsosomainoutcheck")) {
						isSale = rset.getString("cvalue");
					} else if (rset.getString("cname").equalsIgnoreCase(
							"bsaquomainoutcheck")) {
						isquSale = rset.getString("cvalue");
					} else if (rset.getString("cname").equalsIgnoreCase(
							"bpopomainoutcheck")) {
						isVoucher = rset.getString("cvalue");
					} else if (rset.getString("cname").equalsIgnoreCase(
							"bpuappvouchoutcheck")) {
						ispuVoucher = rset.getString("cvalue");
					}
				}

			} catch (SQLException e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

		} finally {
			if (con != null) {
				try {
					con.close();
				} catch (SQLException e) {

				}
			}

		}
		return isSale + ";" + isquSale + ";" + isVoucher + ";" + ispuVoucher;

	}
}
