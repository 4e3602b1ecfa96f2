/*
 * Holds the console's settings in static fields and moves them between conf/config.properties
 * under the working directory and three XML files under tomcat/webapps/ROOT/WEB-INF/config:
 * server.xml, serverextra.xml and the T6 hibernate config. getInstance must run before anything
 * else, because it fills home, tempHome and all the file paths that the other methods read and
 * write. init then loads the properties and XML into the fields, and saveConf writes them back; in
 * E3 mode it also stores the registration values as Base64 in serverextra.xml. Several other
 * methods each read one XML file, change a few elements and rewrite the whole file.
 */
package com.e3.console;

import com.e3.console.manager.ServerInitor;
import com.e3.console.manager.ServerUtility;
import com.e3.console.pubsub.ServerConstants;
import com.e3.console.pubsub.ServerUtil;
import com.e3.console.pubsub.T6Account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * E3系统配置文件描述类
 */
public class ConsoleConfigure {
	/**
	 * E3备份后自动启动
	 */
	public static boolean autoStart;

	/**
	 * 短信服务自动启动
	 */
	public static boolean smsStrat;

	/**
	 * 邮件服务自动启动
	 */
	public static boolean mailStart;

	/**
	 * SOCKET服务自动启动
	 */
	public static boolean clientStart;

	/**
	 * SOY信使小助手服务自动启动
	 */
	public static boolean soyStart;

	/**
	 * 类型（E3或T6启动）
	 */
	public static final String START_MODE_E3 = "E3";

	/**
	 * 类型（E3或T6启动）
	 */
	public static final String START_MODE_T6 = "T6";

	/**
	 * 数据库备份天数
	 */
	public static int dbbackupPeriod;

	/**
	 * 文件备份天数
	 */
	public static int filebackupPeriod;

	/**
	 * 数据库备份期限
	 */
	public static String dbbakDate;

	/**
	 * 文件备份期限
	 */
	public static String filebakDate;

	/**
	 * 系统短信猫端口
	 */
	public static String modemPort;

	/**
	 * 系统WEB访问端口
	 */
	public static String webPort;

	/**
	 * 系统WEB访问URL
	 */
	public static String webHost;

	/**
	 * 系统SOCKET端口
	 */
	public static String socketPort;

	/**
	 * 系统名称
	 */
	public static String enterpriseName;

	/**
	 * Logo文件路径
	 */
	public static String logoUrl;

	/**
	 * 是否初始化
	 */
	public static boolean hasInit;

	/**
	 * 系统版本
	 */
	public static String version;

	/**
	 * 启动模式（E3或T6启动）
	 */
	public static String startMode;

	/**
	 * 是否注册
	 */
	public static boolean hasRegist;

	/**
	 * 配置文件是否修改
	 */
	public static boolean modified;

	/**
	 * 系统注册日期
	 */
	public static String regDate;

	/**
	 * 系统最后使用日期
	 */
	public static String lastDate;

	/**
	 * 系统初始化日期
	 */
	public static String initDate;

	/**
	 * 系统注册的服务器URL
	 */
	public static String regUrl;

	/**
	 * 系统注册码 <pre>
	 * SG-000-000(分销注册号)-ARK-000(金蝶)
	 * SG-000-000(分销注册号)-TOA-000(用友T6注册码)
	 * SG-000-000(分销注册号)-S3(金蝶)
	 * SG-000-000(授权号)-S3(用友T1)
	 * SG-000-000(产品版本号)-S3(E3试用)
	 * </pre>
	 */
	public static String regNo;

	/**
	 * 系统注册码的CDKEY
	 */
	public static String cdkey;

	/**
	 * 本机注册机器号
	 */
	public static String machineNo;

	/**
	 * 系统Web服务启动状态
	 */
	public static int webServerStatus;

	/**
	 * 系统Spark.exe服务启动状态
	 */
	public static int sparkServerStatus;

	/**
	 * 系统邮件服务启动状态
	 */
	public static int mailServerStatus;

	/**
	 * SOY信使小助手服务服务启动状态
	 */
	public static int soyServerStatus;

	/**
	 * 系统短信猫服务启动状态
	 */
	public static int smsServerStatus;

	/**
	 * 系统启动Web脚本位置
	 */
	public static String startWebUrl;

	/**
	 * 系统停止Web脚本位置
	 */
	public static String stopWebUrl;

	/**
	 * 系统源数据库文件备份位置
	 */
	public static String sourceDbPath;

	/**
	 * 系统目标数据库文件系统备份位置
	 */
	public static String descDbPath;

	/**
	 * 系统当前的备份主目录
	 */
	public static String bakSetPath;

	/**
	 * 系统源文件系统备份位置 uploads 文件夹位置
	 */
	public static String sourceFilePath;

	/**
	 * 系统目标文件系统备份位置
	 */
	public static String descFilePath;

	/**
	 * 控制台主目录（当前工作目录的上级目录）
	 */
	public static String home;

	/**
	 * 控制台临时目录位置
	 */
	public static String tempHome;

	/**
	 * 系统注册文件等服务器server.xml文件路径
	 */
	public static String serverFilePath;

	/**
	 * Path of serverextra.xml, set by getInstance; it holds the start mode, the dates, the T6
	 * settings and the registration props.
	 */
	public static String serverExtraFilePath;

	/**
	 * Path of t6.hibernate.config.xml, whose connection properties are read by getT6DbSet and
	 * rewritten by saveT6DbSet.
	 */
	public static String serverExtraT6HibConfPath;

	/**
	 * Taken from the t6comm prop of serverextra.xml by init; stays null when that prop is absent.
	 */
	public static Boolean t6Comm;

	/**
	 * Value of the t6time prop, kept as text; init resets it to "30" before scanning the props.
	 */
	public static String t6time;

	/**
	 * Host part of the T6 connection URL, cut out by getT6DbSet.
	 */
	public static String dbserver;

	public static String dbUser;

	public static String dbpass;

	/**
	 * Read from config.properties and written back only when startMode is not E3.
	 */
	public static String acctId;

	public static String acctYear;

	public static String upgradePath;

	/**
	 * Text of the db element in server.xml; empty when reading it throws.
	 */
	public static String dbType;

	/**
	 * 定义一个自己的单实例：
	 */
	private static ConsoleConfigure consoleConfigure;

	/**
	 * 构造一个空的方法
	 */
	private ConsoleConfigure() {
	}

	/**
	 * Lazy and unsynchronized: the first call creates the instance and sets every path field, and
	 * later calls return the same object without touching them. Example: a working directory of
	 * /opt/e3/console gives home /opt/e3, startWebUrl /opt/e3/bin/runtomcat.cmd and serverFilePath
	 * /opt/e3/tomcat/webapps/ROOT/WEB-INF/config/server.xml.
	 */
	public static ConsoleConfigure getInstance() {
		if (consoleConfigure == null) {
			consoleConfigure = new ConsoleConfigure();

			tempHome = System.getProperty("user.dir");
			File baseFile = new File(tempHome);
			// File.getParent returns null for a root directory, and then each path below starts
			// with "null".
			home = baseFile.getParent();
			// 这里开始记录主目录
			ServerConstants.CONSOLE_HOME = home;

			upgradePath = new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("upgrade.bat")
					.toString();
			startWebUrl = new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("runtomcat.cmd")
					.toString();
			stopWebUrl = new StringBuffer().append(home).append(File.separator).append("bin").append(File.separator).append("stoptomcat.cmd")
					.toString();
			sourceDbPath = new StringBuffer().append(home).append(File.separator).append("db").toString();
			sourceFilePath = new StringBuffer().append(home).append(File.separator).append("uploads").toString();
			serverFilePath = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps")
					.append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").append(File.separator).append("config")
					.append(File.separator).append("server.xml").toString();
			serverExtraFilePath = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps")
					.append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").append(File.separator).append("config")
					.append(File.separator).append("serverextra.xml").toString();
			serverExtraT6HibConfPath = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator)
					.append("webapps").append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").append(File.separator)
					.append("config").append(File.separator).append("t6.hibernate.config.xml").toString();
		}
		return consoleConfigure;
	}

	public void changeMobileSet() {
	}

	/**
	 * Fetches the account list for the given server and credentials through ServerInitor and saves
	 * it, then points the hibernate config at the ufsystem database on port 1433 of that server.
	 * The dbUser parameter hides the static field of the same name, so the static is left
	 * unchanged.
	 */
	public void changeT6DbSet(String acct_server, String dbUser, String dbPassWord, String acct_id, String acct_year) {
		List<T6Account> t6List = ServerInitor.getInstance().getT6AccList(acct_server, dbUser, dbPassWord);
		ServerInitor.getInstance().saveT6Dbconf(t6List, acct_server);

		String dburl = new StringBuffer().append("jdbc:jtds:sqlserver://").append(acct_server).append(":1433;DatabaseName=ufsystem")
				.append(";SelectMethod=cursor").toString();
		try {
			// A failure here is only printed, so callers cannot tell whether the hibernate config
			// was rewritten.
			this.saveT6DbSet(dburl, dbUser, dbPassWord);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化配置文件参数
	 * 
	 * @return void
	 */
	public void init() throws Exception {
		Properties props = new Properties();
		FileInputStream fis = null;
		// Any exception in this block ends loading and is passed on to the caller. Fields after
		// the failing step keep their previous values.
		try {
			// config.properties is read from tempHome (the working directory), not from home.
			fis = new FileInputStream(new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator)
					.append("config.properties").toString());
			props.load(fis);

			// load的时候，保存一份带时间戳的配置备份
			FileOutputStream fos = null;
			try {
				// Writes a timestamped copy of the properties just read, for example
				// conf/config.20240102030405. A failure here is printed and does not stop loading.
				String bakFile = new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator).append("config.")
						.append(ServerUtil.format(new Date(), "yyyyMMddHHmmss")).toString();
				fos = new FileOutputStream(bakFile);
				props.store(fos, "COPY");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}

			// new Boolean(null) and any text other than "true" (case ignored) give false, so a
			// missing key turns the option off.
			autoStart = new Boolean(props.getProperty("autoStart")).booleanValue();
			smsStrat = new Boolean(props.getProperty("smsStrat")).booleanValue();
			// Mail and SOY are forced on, whatever config.properties says; saveConf still writes
			// mailStart back.
			mailStart = true;
			clientStart = new Boolean(props.getProperty("clientStart")).booleanValue();

			soyStart = true;
			// new Integer throws NumberFormatException on a missing or non-numeric value, which
			// ends init.
			dbbackupPeriod = new Integer(props.getProperty("dbbackupPeriod")).intValue();
			filebackupPeriod = new Integer(props.getProperty("filebackupPeriod")).intValue();
			dbbakDate = props.getProperty("dbbakDate");
			filebakDate = props.getProperty("filebakDate");

			bakSetPath = props.getProperty("bakSetPath");
			// Without a bakSetPath key, backups go under home/bak, with dbbak and filebak
			// subfolders; otherwise the subfolders sit under the configured path.
			if (bakSetPath == null) {
				descDbPath = new StringBuffer().append(home).append(File.separator).append("bak").append(File.separator).append("dbbak").toString();
				descFilePath = new StringBuffer().append(home).append(File.separator).append("bak").append(File.separator).append("filebak")
						.toString();
				bakSetPath = new StringBuffer().append(home).append(File.separator).append("bak").toString();
			} else {
				descDbPath = new StringBuffer().append(bakSetPath).append(File.separator).append("dbbak").toString();
				descFilePath = new StringBuffer().append(bakSetPath).append(File.separator).append("filebak").toString();
			}

			modemPort = props.getProperty("modemPort");
			webPort = props.getProperty("webPort");
			webHost = props.getProperty("webHost");
			// Null, empty and whitespace-only values all become "", so later code can use webHost
			// without a null check.
			if (StringUtils.isEmpty(webHost) || StringUtils.isBlank(webHost)) {
				webHost = "";
			}
			socketPort = props.getProperty("socketPort");
			enterpriseName = props.getProperty("enterpriseName");
			logoUrl = props.getProperty("logoUrl");
			hasInit = new Boolean(props.getProperty("hasInit"));
			modified = false;

			version = props.getProperty("version");

			regDate = props.getProperty("regDate");
			lastDate = props.getProperty("lastDate");

			// The regUrl key must be present, since length() is called on the value; when it is
			// empty, regUrl keeps its previous value.
			if (props.getProperty("regUrl").length() > 0) {
				regUrl = ServerUtil.decode(props.getProperty("regUrl"));
			}
			cdkey = props.getProperty("cdkey");
			regNo = props.getProperty("regNo");

			SAXReader reader = new SAXReader();
			// serverextra.xml supplies the start mode and the extra props; its root needs a mode
			// attribute, because startMode is compared below.
			Document doc = reader.read(serverExtraFilePath);

			Element root = doc.getRootElement();
			startMode = root.attributeValue("mode");
			t6time = "30";
			Element extraE = root.element("extra");
			List<Element> elements = extraE.elements("prop");

			// Keys are matched here without regard to case; a lastdate prop replaces the lastDate
			// read from config.properties just above.
			for (Element propE : elements) {
				if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "initdate")) {
					initDate = ServerUtil.decode(propE.attributeValue("value"));
				} else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "lastdate")) {
					lastDate = ServerUtil.decode(propE.attributeValue("value"));
				} else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "t6comm")) {
					t6Comm = new Boolean(propE.attributeValue("value"));
				} else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "t6time")) {
					t6time = propE.attributeValue("value");
				}
			}

			// In E3 mode the registration flag comes from config.properties and a missing key
			// means false. In any other mode the system counts as registered, regNo is fixed to
			// "TOA", and getT6DbSet fills dbserver, dbUser and dbpass from the hibernate config.
			if (startMode.equalsIgnoreCase(START_MODE_E3)) {
				hasRegist = props.getProperty("hasRegist")==null?false:Boolean.parseBoolean(props.getProperty("hasRegist"));
			} else {
				hasRegist = new Boolean("true").booleanValue();
				acctId = props.getProperty("acctId");
				acctYear = props.getProperty("acctYear");

				regNo = "TOA";
				this.getT6DbSet();

			}

			machineNo = props.getProperty("machineNo");
			// A blank machine number is replaced by the one ServerUtility computes; it gets
			// written to disk at the next saveConf.
			if (StringUtils.isBlank(machineNo)) {
				machineNo = ServerUtility.getInstance().getMachineNo();
			}

			doc = reader.read(serverFilePath);
			root = doc.getRootElement();
			try {
				// Errors from reading db fall back to an empty string; a missing db element gives
				// null from elementText.
				dbType = root.elementText("db");
			} catch (Exception e) {
				e.printStackTrace();
				dbType = "";
			}

		} catch (Exception e) {
			// The exception is rethrown unchanged; the finally block still closes the input
			// stream.
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 保存系统配置参数
	 * 
	 * @return void
	 * @throws Exception
	 */
	public void saveConf() throws Exception {
		// Properties.setProperty throws NullPointerException on a null value. bakSetPath,
		// machineNo, acctId and acctYear are replaced by "" when null, but the other string fields
		// must already hold values, normally the ones init loaded.
		Properties props = new Properties();
		props.setProperty("autoStart", String.valueOf(autoStart));
		props.setProperty("smsStrat", String.valueOf(smsStrat));
		props.setProperty("mailStart", String.valueOf(mailStart));
		props.setProperty("clientStart", String.valueOf(clientStart));
		props.setProperty("dbbackupPeriod", String.valueOf(dbbackupPeriod));
		props.setProperty("filebackupPeriod", String.valueOf(filebackupPeriod));
		props.setProperty("dbbakDate", dbbakDate);
		props.setProperty("filebakDate", filebakDate);
		if (bakSetPath != null) {
			props.setProperty("bakSetPath", bakSetPath);
		} else {
			props.setProperty("bakSetPath", "");
		}
		props.setProperty("modemPort", modemPort);
		props.setProperty("webPort", webPort);
		props.setProperty("webHost", webHost);
		props.setProperty("socketPort", socketPort);
		props.setProperty("enterpriseName", enterpriseName);
		props.setProperty("logoUrl", logoUrl);
		props.setProperty("hasInit", String.valueOf(hasInit));

		// Outside E3 mode hasRegist is always stored as true, and the account id and year are
		// saved as well.
		if (startMode.equalsIgnoreCase(START_MODE_E3)) {
			props.setProperty("hasRegist", String.valueOf(hasRegist));
		} else {
			props.setProperty("hasRegist", String.valueOf(true));

			if (acctId == null) {
				acctId = "";
			}
			if (acctYear == null) {
				acctYear = "";
			}
			props.setProperty("acctId", acctId);
			props.setProperty("acctYear", acctYear);
		}

		props.setProperty("version", version);
		props.setProperty("regDate", regDate);
		props.setProperty("lastDate", lastDate);

		props.setProperty("cdkey", cdkey);
		props.setProperty("regNo", regNo);
		if (machineNo != null) {
			props.setProperty("machineNo", machineNo);
		} else {
			props.setProperty("machineNo", "");
		}

		// regUrl must not be null here; an empty value is stored as an empty string instead of
		// being passed to ServerUtil.encode.
		if (regUrl.length() > 0) {
			props.setProperty("regUrl", ServerUtil.encode(regUrl));
		} else {
			props.setProperty("regUrl", "");
		}
		// serverextra.xml is updated before config.properties, so if saveRegInfo throws,
		// config.properties keeps its old contents.
		if (startMode.equalsIgnoreCase(START_MODE_E3)) {
			this.saveRegInfo();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(
					new StringBuffer().append(tempHome).append(File.separator).append("conf").append(File.separator)
							.append("config.properties").toString());
			// Replaces the whole file; keys not set above, such as soyStart, are not kept.
			props.store(fos, "COPY");
		} catch (IOException e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Finds the serial, machineNo and regNo props in serverextra.xml, adding any that are missing,
	 * and sets each one's value to the Base64 of the field's bytes in the platform charset.
	 * Example: a cdkey of "ABC" is stored as "QUJD". cdkey, machineNo and regNo must be non-null.
	 */
	private void saveRegInfo() throws Exception {
		SAXReader reader = new SAXReader();
		Document doc = reader.read(serverExtraFilePath);

		Element root = doc.getRootElement();
		Element extraE = root.element("extra");
		Element cdKeyE = null;
		Element machineE = null;
		Element regNoE = null;
		List<Element> elements = extraE.elements("prop");
		// When a key appears more than once, the last matching element is the one updated.
		for (Element propE : elements) {
			if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "serial")) {
				cdKeyE = propE;
			} else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "machineNo")) {
				machineE = propE;
			} else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "regNo")) {
				regNoE = propE;
			}
		}
		if (cdKeyE == null) {
			cdKeyE = extraE.addElement("prop");
			cdKeyE.addAttribute("key", "serial");
		}
		if (machineE == null) {
			machineE = extraE.addElement("prop");
			machineE.addAttribute("key", "machineNo");
		}
		if (regNoE == null) {
			regNoE = extraE.addElement("prop");
			regNoE.addAttribute("key", "regNo");
		}
		Base64.Encoder encoder = Base64.getEncoder();
		cdKeyE.addAttribute("value", encoder.encodeToString(cdkey.getBytes()));
		machineE.addAttribute("value", encoder.encodeToString(machineNo.getBytes()));
		regNoE.addAttribute("value", encoder.encodeToString(regNo.getBytes()));

		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		// The default OutputFormat writes the document without added indentation.
		OutputFormat of = new OutputFormat();
		XMLWriter writer = null;
		try {
			fos = new FileOutputStream(serverExtraFilePath);
			osw = new OutputStreamWriter(fos, "UTF-8");
			writer = new XMLWriter(osw, of);
			writer.write(doc);
			writer.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (osw != null) {
				osw.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Sets lastdate and initdate to the current time, Base64 encoded, and writes serverextra.xml
	 * back as UTF-8. Keys are matched with case here. Only existing props change; none are added.
	 */
	public void saveInitDate() throws Exception {
		File extraFile = new File(serverExtraFilePath);
		SAXReader reader = new SAXReader();
		Document doc = reader.read(extraFile);

		Element serverE = doc.getRootElement();
		Element extraE = serverE.element("extra");
		Base64.Encoder encoder = Base64.getEncoder();
		if (extraE != null) {
			List<Element> propEs = extraE.elements("prop");
			for (Element propE : propEs) {
				String key = propE.attributeValue("key");
				if (StringUtils.equals(key, "lastdate")) {
					propE.setAttributeValue("value", encoder.encodeToString(ServerUtil.format(new Date(), "yyyy-MM-dd hh:mm:ss").getBytes()));
				} else if (StringUtils.equals(key, "initdate")) {
					propE.setAttributeValue("value", encoder.encodeToString(ServerUtil.format(new Date(), "yyyy-MM-dd hh:mm:ss").getBytes()));
				} else if (StringUtils.equals(key, "copyright")) {
					propE.setAttributeValue("value", new String(propE.attributeValue("value").getBytes("UTF-8"), "UTF-8"));
				}
			}
		}

		ServerUtil.writeXmlFile(extraFile, doc, "UTF-8");
	}

	/**
	 * 将T6调用状态保存到serverextra.xml中
	 * 
	 * @return void
	 */
	public void changeT6Comm(Boolean hasComm) throws Exception {
		// Stores hasComm as the plain text "true" or "false" in the t6comm prop, adding the prop
		// when it is missing; init reads it back with new Boolean.
		File extraFile = new File(serverExtraFilePath);
		SAXReader reader = new SAXReader();
		Document doc = reader.read(extraFile);

		Element serverE = doc.getRootElement();
		Element extraE = serverE.element("extra");
		Element t6commE = null;
		if (extraE != null) {
			List<Element> propEs = extraE.elements("prop");
			for (Element propE : propEs) {
				String key = propE.attributeValue("key");
				if (StringUtils.equals(key, "t6comm")) {
					t6commE = propE;
				}
			}
		}

		if (t6commE == null) {
			t6commE = extraE.addElement("prop");
			t6commE.addAttribute("key", "t6comm");
			t6commE.setAttributeValue("value", hasComm.toString());
		} else {
			t6commE.setAttributeValue("value", hasComm.toString());
		}

		ServerUtil.writeXmlFile(extraFile, doc, "UTF-8");
	}

	/**
	 * 将T6调用时间保存到serverextra.xml中
	 * 
	 * @return void
	 */
	public void changeT6Time(String t6time) throws Exception {
		// Stores t6time as given, without encoding, which matches init reading the value raw; the
		// prop is created when it is missing.
		File extraFile = new File(serverExtraFilePath);
		SAXReader reader = new SAXReader();
		Document doc = reader.read(extraFile);

		Element serverE = doc.getRootElement();
		Element extraE = serverE.element("extra");
		Element t6timeE = null;
		if (extraE != null) {
			List<Element> propEs = extraE.elements("prop");
			for (Element propE : propEs) {
				String key = propE.attributeValue("key");
				if (StringUtils.equals(key, "t6time")) {
					t6timeE = propE;
				}
			}
		}

		if (t6timeE == null) {
			t6timeE = extraE.addElement("prop");
			t6timeE.addAttribute("key", "t6time");
			t6timeE.setAttributeValue("value", t6time);
		} else {
			t6timeE.setAttributeValue("value", t6time);
		}

		ServerUtil.writeXmlFile(extraFile, doc, "UTF-8");
	}

	/**
	 * Sets the text of the connection.url, connection.username and connection.password properties
	 * under session-factory in the hibernate config. Here too the dbUser parameter hides the
	 * static field, which is not updated.
	 */
	public void saveT6DbSet(String dburl, String dbUser, String password) throws Exception {
		org.jdom.Document doc = null;
		File f = new File(serverExtraT6HibConfPath);

		try {
			SAXBuilder bSAX = new SAXBuilder(false);
			// Each external entity, such as the hibernate DTD, resolves to empty input, so parsing
			// needs neither the network nor the DTD file.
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

			org.jdom.Element serverE = doc.getRootElement();
			org.jdom.Element extraE = serverE.getChild("session-factory");
			if (extraE != null) {
				List<org.jdom.Element> propEs = extraE.getChildren("property");
				for (org.jdom.Element propE : propEs) {
					String key = propE.getAttributeValue("name");
					if (StringUtils.equals(key, "connection.url")) {
						propE.setText(dburl);
					} else if (StringUtils.equals(key, "connection.username")) {
						propE.setText(dbUser);
					} else if (StringUtils.equals(key, "connection.password")) {
						propE.setText(password);
					}
				}
			}

		} catch (Exception e1) {
			e1.printStackTrace();
			// Any failure before writing returns without touching the file, so the old config
			// stays in place.
			return;
		}
		FileOutputStream fos = null;
		try {
			// XMLOutputter with no arguments uses jdom's raw format, keeping the parsed
			// whitespace.
			XMLOutputter output = new XMLOutputter();
			fos = new FileOutputStream(f);
			output.output(doc, fos);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * Reads the server, user and password of the T6 connection back into dbserver, dbUser and
	 * dbpass; init calls it when not in E3 mode.
	 */
	public void getT6DbSet() throws Exception {
		File extraFile = new File(serverExtraT6HibConfPath);
		org.jdom.Document doc = null;

		SAXBuilder bSAX = new SAXBuilder(false);
		bSAX.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});

		try {
			doc = bSAX.build(extraFile);
		} catch (Exception e) {
			e.printStackTrace();
		}

		org.jdom.Element serverE = doc.getRootElement();
		org.jdom.Element extraE = serverE.getChild("session-factory");
		if (extraE != null) {
			List<org.jdom.Element> propEs = extraE.getChildren("property");
			for (org.jdom.Element propE : propEs) {
				String key = propE.getAttributeValue("name");
				if (StringUtils.equals(key, "connection.url")) {
					String url = propE.getText();
					dbserver = url.substring(url.indexOf("://") + 3, url.indexOf(":1433"));

				} else if (StringUtils.equals(key, "connection.username")) {
					dbUser = propE.getText();
				} else if (StringUtils.equals(key, "connection.password")) {
					dbpass = propE.getText();
				}
			}
		}

	}

	/**
	 * Writes caller-supplied dates instead of the current time. Each one goes through
	 * ServerUtil.encode, and init reads these keys back through ServerUtil.decode.
	 */
	public void saveInitDate(String strInitDate, String strLastDate) throws Exception {
		strInitDate = ServerUtil.encode(strInitDate);
		strLastDate = ServerUtil.encode(strLastDate);
		File extraFile = new File(serverExtraFilePath);
		SAXReader reader = new SAXReader();
		Document doc = reader.read(extraFile);

		Element serverE = doc.getRootElement();
		Element extraE = serverE.element("extra");

		if (extraE != null) {
			List<Element> propEs = extraE.elements("prop");
			for (Element propE : propEs) {
				String key = propE.attributeValue("key");
				if (StringUtils.equals(key, "lastdate")) {
					propE.setAttributeValue("value", strLastDate);
				} else if (StringUtils.equals(key, "initdate")) {
					propE.setAttributeValue("value", strInitDate);
				} else if (StringUtils.equals(key, "copyright")) {
					propE.setAttributeValue("value", new String(propE.attributeValue("value").getBytes("UTF-8"), "UTF-8"));
				}
			}
		}

		ServerUtil.writeXmlFile(extraFile, doc, "UTF-8");
	}

	/**
	 * Sets the text of the sendsms element in server.xml and writes the file back in GBK, unlike
	 * the UTF-8 used for serverextra.xml. The root must have a sendsms child.
	 */
	public void saveSmsStateToServer(boolean smsState) throws Exception {
		File file = new File(serverFilePath);
		if (!file.exists()) {
			throw new FileNotFoundException("E3's server.xml not found in config path");
		}

		SAXReader reader = new SAXReader();
		Document doc = reader.read(file);
		Element serverE = doc.getRootElement();
		Element sendSmsE = serverE.element("sendsms");
		sendSmsE.setText(String.valueOf(smsState));

		ServerUtil.writeXmlFile(file, doc, "gbk");
	}

	/**
	 * Saves only when the flag actually changes. saveConf rewrites all of config.properties from
	 * the static fields, so init must have loaded them first.
	 */
	public void saveSmsConf(boolean smsState) throws Exception {
		if (smsStrat != smsState) {
			smsStrat = smsState;
			ConsoleConfigure.getInstance().saveConf();
		}
	}
}
