/*
 * Reads and updates the SMS tables over plain JDBC. Each public method opens its own connection
 * through getConn and closes it before returning. getConn picks MySQL or Firebird from the static
 * fields of SmsService, so SmsService.initParam must have run first. The read methods map rows of
 * sms_base or config_param into SmsBase or ConfigParam objects and return an empty list when no
 * connection could be opened. updateSendedSms marks delivered messages as sent and stores their
 * return value in one JDBC batch.
 */
package com.sms.model.control;

import com.e3.orm.e3.ConfigParam;
import com.e3.orm.e3.SmsBase;
import com.e3.utils.LogUtil;
import com.sms.model.SmsException;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public  class SmsDao {
	private static final long serialVersionUID = 7630149687409548411L;
	private static Log log = LogFactory.getLog(SmsDao.class); 
	
	/**
	 * @return Connection 获得Firebird数据库连接
	 */
	private static Connection getFbConn(){
		String base = SmsService.baseHome;
		Connection conn=null;
		try {
			// Loading the driver class registers it with DriverManager, so the getConnection call
			// below can resolve the firebirdsql URL.
			Class.forName("org.firebirdsql.jdbc.FBDriver");
			
			String dbPath = new StringBuffer(base).append(
					File.separator).append("db").append(
							File.separator).append("E3.FDB").toString();
			
			String url = "jdbc:firebirdsql:127.0.0.1:" + dbPath;
			String user=SmsService.fbUser;
			String pwd = SmsService.fbPassword;
			conn = DriverManager.getConnection(url, user, pwd);
			
		} catch (SQLException e) {
			// On either failure the error is logged and conn stays null; getSmsBases,
			// getSmsCatBases and getConfigParams treat null as "no rows".
			e.printStackTrace(LogUtil.getErrorStream(log));
		} catch (ClassNotFoundException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return conn;
	}
	
	
	/**
	 * @return Connection 获得数据库连接
	 */
	private static Connection getConn(){
		// The comparison ignores case, and StringUtils returns false for null. So "MySQL" selects
		// MySQL, while null, "" or any other value selects Firebird.
		if(StringUtils.equalsIgnoreCase(SmsService.dbtype, "mysql")){
			return getMySqlConn();
		}else{
			return getFbConn();
		}
	}
	
	/**
	 * @return Connection: 获取MySql数据库连接
	 */
	private static Connection getMySqlConn(){
		try {
			Class.forName("com.mysql.jdbc.Driver");
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		//我们这里链接数据库之前需要指定连接数据库的链接，账号和密码等参数
		String url="jdbc:mysql://127.0.0.1:3386/OA?useUnicode=true&amp;characterEncoding=UTF-8" ;
		String user="root";//数据库账号
		String pwd="root";//数据库密码
		// The three values read from the config file always replace the literals above. A property
		// missing from the file makes the matching argument null.
		Map<String, String> map = initDB("e3mysqldb.config.xml");
	    url = map.get("url");
	    user = map.get("user");
		pwd  = map.get("pwd");
		Connection conn = null;
		try {
			//利用DriverManager的getConnection方法来简历数据库连接
			conn = DriverManager.getConnection(url,user,pwd);
		} catch (SQLException e) {
			// The failure is logged and null is returned, as in getFbConn.
			log.error(e);
			e.printStackTrace();
		}
		return conn;
	}
	
	/**
	 * 
	 * @param dbconfig
	 * @return 加载E3MYSQLDB数据库配置信息
	 */
	private static Map<String, String> initDB(String dbconfig) {
		// With dbconfig "e3mysqldb.config.xml" the file read is
		// baseHome/tomcat/webapps/ROOT/WEB-INF/config/e3mysqldb.config.xml.
		Map<String, String> map=new HashMap<String, String>();
		Document doc = null;
		String mysqlconf = SmsService.baseHome + File.separator + "tomcat" + File.separator + "webapps"
				+ File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "config"
				+ File.separator + dbconfig;
		File f = new File(mysqlconf);
		try {
			SAXBuilder bSAX = new SAXBuilder(false);
			// The resolver hands back an empty stream for every external entity, so a DOCTYPE in
			// the file is not fetched and parsing does not depend on it.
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
			// If build failed, doc is still null here. getRootElement then throws, the outer catch
			// logs it, and an empty map is returned.
			Element serverE = doc.getRootElement();
			// Only property elements under session-factory are read. The names connection.url,
			// connection.username and connection.password become keys url, user and pwd, and other
			// names are ignored. A repeated name overwrites the earlier value.
			Element extraE = serverE.getChild("session-factory");
			if (extraE != null) {
				List<Element> propEs = extraE.getChildren("property");
				for (Element propE : propEs) {
					String key = propE.getAttributeValue("name");
					if (StringUtils.equals(key, "connection.url")) {
						map.put("url", propE.getText());
					} else if (StringUtils.equals(key, "connection.username")) {
						map.put("user", propE.getText());
					}else if (StringUtils.equals(key, "connection.password")) {
						map.put("pwd", propE.getText());
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	  return map;
	}
	
	
	
	/**
	 *@return List<SmsBase> 查询所有未发送的短信
	 */
	public static List<SmsBase> getSmsBases(){
		Connection conn=getConn();
		List<SmsBase> listSms=new ArrayList<SmsBase>();
		if(conn==null){
			return listSms;
		}
		ResultSet rs=null;
		// isSend=0 selects the messages not yet marked sent; updateSendedSms later sets issend=1.
		String sql="select * from sms_base where isSend=0";
		
		try {
			PreparedStatement ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			SmsBase sms=null;
			while(rs.next()){
				sms=new SmsBase();
				sms.setFid(rs.getString("fid"));
				sms.setContent(rs.getString("content"));
				sms.setIsPush(rs.getBoolean("ispush"));
				sms.setIsReceive(rs.getBoolean("isreceive"));
				sms.setIsSend(rs.getBoolean("issend"));
				sms.setMessageType(rs.getString("messageType"));
				sms.setPhoneNumbers(rs.getString("phonenumbers"));
				sms.setRelativeId(rs.getString("relativeId"));
				sms.setReturnValue(rs.getString("returnValue"));
				sms.setSendDate(rs.getDate("sendDate"));
				sms.setSenderid(rs.getString("senderid"));
				sms.setUrl(rs.getString("url"));
				listSms.add(sms);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
		
			// The connection is closed in finally, so it is released on the success path and after
			// an SQLException.
			try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
		}
		
		return listSms;
	}
	
	/**
	 * @param : number 每次查询的未发送短信数量上限    currentTime 未使用**/
	public static List<SmsBase> getSmsCatBases(int number, String currentTime){
		Connection conn=getConn();
		List<SmsBase> listSms=new ArrayList<SmsBase>();
		if(conn==null){
			return listSms;
		}
		ResultSet rs=null;
	
		// number is concatenated into the SQL text: with number 50 the query is "select * from
		// sms_base where isSend=0  limit 50".
		String sql="select * from sms_base where isSend=0 "+" limit "+ number;
		try {
			PreparedStatement ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			SmsBase sms=null;
			while(rs.next()){
				sms=new SmsBase();
				sms.setFid(rs.getString("fid"));
				sms.setContent(rs.getString("content"));
				sms.setIsPush(rs.getBoolean("ispush"));
				sms.setIsReceive(rs.getBoolean("isreceive"));
				sms.setIsSend(rs.getBoolean("issend"));
				sms.setMessageType(rs.getString("messageType"));
				sms.setPhoneNumbers(rs.getString("phonenumbers"));
				sms.setRelativeId(rs.getString("relativeId"));
				sms.setReturnValue(rs.getString("returnValue"));
				sms.setSendDate(rs.getDate("sendDate"));
				sms.setSenderid(rs.getString("senderid"));
				sms.setUrl(rs.getString("url"));
				listSms.add(sms);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
		
			try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
		}
		
		return listSms;
	}
	
	/**
	 *@return List<ConfigParam> 查询所有短信配置参数
	 */
	public static List<ConfigParam> getConfigParams(){
		Connection conn=getConn();
		List<ConfigParam> listConfig=new ArrayList<ConfigParam>();
		if(conn==null){
			return listConfig;
		}
		ResultSet rs=null;
		// Every row of config_param is returned unfiltered, with only fid, ftype and fvalue
		// mapped.
		String sql="select * from config_param";
		try {
			PreparedStatement ps=conn.prepareStatement(sql);
			rs=ps.executeQuery();
			ConfigParam config=null;
			while(rs.next()){
				config=new ConfigParam();
				config.setFid(rs.getString("fid"));
				config.setfType(rs.getString("ftype"));
				config.setfValue(rs.getString("fvalue"));
				listConfig.add(config);
			}
			rs.close();
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
		
			try {
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			
		}
		
		return listConfig;
	}
	
	/**
	 * 更新已经发送的短信(有则), 再抛出发送时的错误(有则)
	 */
	public static void updateSendedSms(List<SmsBase> smsBases, SmsException error) throws SmsException {
		// The sent messages are stored before the send error is rethrown, so messages delivered
		// before a failure are still marked sent. A null list raises a NullPointerException inside
		// this try. That exception, or any update failure, is wrapped in a new SmsException, and
		// the original error is then not thrown.
		try {
			if (!smsBases.isEmpty()) {
				updateSendedSms(smsBases);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new SmsException("更新已发送短信失败", e);
		}
		if (error != null) {
			throw error;
		}
	}

	/**
	 * 更新已经发送的短信
	 * @param List<SmsBase> smsBases
	 * @throws SQLException
	 */
	public static void updateSendedSms(List<SmsBase> smsBases) throws SQLException{
		Connection conn=getConn();
		PreparedStatement statement=null;
		
		try {
			 // Each message adds one batch entry, with returnvalue as parameter 1 and fid as
			 // parameter 2. For three messages, executeBatch sends three updates in one round
			 // trip.
			 statement=conn.prepareStatement("update sms_base set issend=1, returnvalue=? where fid =?");
			 
			for(SmsBase sms:smsBases){
					
				statement.setString(1, sms.getReturnValue());
				statement.setString(2, sms.getFid());
							 statement.addBatch();
							 
				}	
			statement.executeBatch();
		} catch (SQLException e) {
			// SQLExceptions reach the caller. The finally block still closes the statement first,
			// then the connection.
			throw e;
		}finally{
			if(statement!=null)
				try{
					statement.close();
				}catch (SQLException e) {
					  throw e;
				}
			if(conn!=null)
				try{
					conn.close();
				}catch (SQLException e) {
					 throw e;
				}
		}
		
	}
	
}
