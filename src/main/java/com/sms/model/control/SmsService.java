/*
 * Process entry point. initParam takes the base directory from the system property smsbasehome and
 * loads the jars in WEB-INF/lib. It starts the stop-port listener, reads sendsms and db from
 * server.xml, and reads the mode attribute plus the fbuser and fbpassword props from
 * serverextra.xml. It stores these in public static fields that SmsDao reads when it connects.
 * main then schedules sending every 30 seconds when sending is enabled. Any failure during
 * initialisation ends the process with status 1.
 */
package com.sms.model.control;

import com.sms.model.e3.E3SmsServer;
import com.sms.model.pubsub.ClassLoadUtils;
import com.sms.model.t6.T6SmsServer;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SmsService {
	/**
	 * These fields are null until initParam assigns them; SmsDao reads baseHome, dbtype, fbUser
	 * and fbPassword on every connection.
	 */
	public static String baseHome;
	public static Boolean smsStrat;
	public static String startMode;
	public static String web_Info;
	public static String dbtype;  
	public static String fbUser; //serverextra.xml 的 fbuser、fbpassword: Firebird 库的账号
	public static String fbPassword;
	public final static String START_MODE_E3="E3";
	public final static String START_MODE_T6="T6";
	
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		initParam();
		if(smsStrat){
			// The mode comparison ignores case; any value other than E3, not only T6, selects
			// T6SmsServer.
			if(startMode.equalsIgnoreCase(START_MODE_E3)){
				SmsScheduledExecutor.startSchedule(30,new E3SmsServer());
			}else{
				SmsScheduledExecutor.startSchedule(30,new T6SmsServer());
			}
		}
		System.out.println("Sms Server started");
	}
	/**
	 * 初始化参数
	 */
	private static void initParam(){
		//获得系统启动参数
		try{
			//根路径
			baseHome = System.getProperty("smsbasehome");
			// System.setProperty rejects a null value with a NullPointerException. So a missing
			// smsbasehome property lands in the outer catch and exits with status 1.
			System.setProperty("E3HOME", baseHome);
			web_Info = new StringBuffer().append(baseHome).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").toString();
			String serverExtraPath = new StringBuffer().append(web_Info).append(File.separator).append(File.separator).append("config").append(File.separator).append("serverextra.xml").toString();
			String serverFilePath = new StringBuffer().append(web_Info).append(File.separator).append(File.separator).append("config").append(File.separator).append("server.xml").toString();
			//加载业务需要的jar包
			ClassLoadUtils.loadClasspath(web_Info + File.separator + "lib");
			//监听sms生命周期
			SmsStop.getInstance().listening();
			//获取启动时是否同步数据的参数
			SAXReader reader=new SAXReader();
			Document doc=reader.read(serverFilePath);
			Element root=doc.getRootElement();
			// The Boolean string constructor yields true only for "true" in any case; a missing
			// sendsms element or any other text gives false and no schedule is started.
			smsStrat=new Boolean(root.elementText("sendsms"));
			try{
			// elementText returns null when there is no db element, and SmsDao then falls back to
			// Firebird.
			dbtype=root.elementText("db");
			}catch(Exception e){
				e.printStackTrace();
				dbtype="";
			}
			Document docExtra=reader.read(serverExtraPath);
			Element rootExtra=docExtra.getRootElement();
			startMode=rootExtra.attributeValue("mode");
			// Each prop under extra is checked by its key attribute; if a key appears twice, the
			// later value wins.
			for (Object prop : rootExtra.element("extra").elements("prop")) {
				Element propE = (Element) prop;
				if ("fbuser".equals(propE.attributeValue("key"))) fbUser = propE.attributeValue("value");
				if ("fbpassword".equals(propE.attributeValue("key"))) fbPassword = propE.attributeValue("value");
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}

	
}
