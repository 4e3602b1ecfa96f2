/*
 * Locates an E3 install and the update settings kept in its config files. getInstance derives
 * every path from the home directory once, then copies the jars listed in UpateConstants from the
 * web app's lib folder into update/tempjar and loads that folder. init must run after it, since it
 * reads server.xml and serverextra.xml from the derived paths into the static fields. All results
 * live in static fields, so every caller shares one set of values.
 */
package com.e3.update;

import com.e3.update.exception.JarLoadException;
import com.e3.update.pubsub.ClassLoadUtils;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateConfigure {
	private static Log log = LogFactory.getLog(UpdateConfigure.class);
	public static String version;
	public static String db; //server.xml 的 db，mysql 时数据在 e3mysqldb.config.xml 所指的库中
	public static Properties dbConfig = new Properties(); //e3mysqldb.config.xml 的 property
	public static String copyright;
	public static String home;
	public static String serverFilePath;
	public static String serverExtraFilePath;
	public static String systemLib;
	public static String updateFolderPath;
	public static String updateFilePath;
	public static String updateAddr;
	public static String downAddr;
	
	public static String binPath; //e3的\bin路径
	public static String tomcatPath; //tomcat路径
	public static String tomcatBinPath; //tomcat的\bin路径
	public static String tomcatConfPath; //tomcat的\conf路径

	public static Boolean upgradeBackupSign;

	public static UpdateConfigure updateConfigure;

	/**
	 * Only the first successful call derives the paths and loads the jars. Later calls return the
	 * same instance without repeating either step; after a failed load the next call tries again.
	 */
	public static UpdateConfigure getInstance() throws JarLoadException {
		if (updateConfigure == null) {
			updateConfigure = new UpdateConfigure();
			upgradeBackupSign = false;

			// A blank or whitespace-only E3HOME counts as unset.
			if (UpateConstants.E3HOME != null
					&& !UpateConstants.E3HOME.trim().equals("")) {
				home = UpateConstants.E3HOME;
			} else {
				// Falls back to the working directory's parent and stores it in E3HOME for later
				// readers; started from /opt/e3/bin, home becomes /opt/e3.
				File baseFile = new File(System.getProperty("user.dir"));
				home = baseFile.getParent();
				UpateConstants.E3HOME = home;
			}
			
			// Every path below is built from home; for home /opt/e3 the Tomcat conf path is
			// /opt/e3/tomcat/conf.
			binPath = new StringBuffer().append(home).append(File.separator)
			.append("bin").toString();
			
			tomcatPath = new StringBuffer().append(home).append(File.separator)
			.append("tomcat").toString();
			
			tomcatBinPath = new StringBuffer().append(tomcatPath).append(File.separator)
			.append("bin").toString();
			
			tomcatConfPath = new StringBuffer().append(tomcatPath).append(File.separator)
			.append("conf").toString();

			updateFolderPath = new StringBuffer().append(home)
					.append(File.separator).append("update").toString();

			updateFilePath = new StringBuffer().append(home)
					.append(File.separator).append("update")
					.append(File.separator).append("e3update.zip").toString();

			// Both config files sit in the deployed ROOT web app's WEB-INF/config folder, which
			// init reads.
			serverFilePath = new StringBuffer().append(home)
					.append(File.separator).append("tomcat")
					.append(File.separator).append("webapps")
					.append(File.separator).append("ROOT")
					.append(File.separator).append("WEB-INF")
					.append(File.separator).append("config")
					.append(File.separator).append("server.xml").toString();
			serverExtraFilePath = new StringBuffer().append(home)
					.append(File.separator).append("tomcat")
					.append(File.separator).append("webapps")
					.append(File.separator).append("ROOT")
					.append(File.separator).append("WEB-INF")
					.append(File.separator).append("config")
					.append(File.separator).append("serverextra.xml")
					.toString();
			systemLib = new StringBuffer().append(home).append(File.separator)
					.append("tomcat").append(File.separator).append("webapps")
					.append(File.separator).append("ROOT")
					.append(File.separator).append("WEB-INF")
					.append(File.separator).append("lib").toString();
			// The jar load runs only after systemLib and updateFolderPath are set, since loadJar
			// builds its paths from them.
			try {
				log.debug("开始加载所需要的jar..........");
				loadJar();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				// The path fields keep this attempt's values; the next call recomputes them.
				updateConfigure = null;
				throw new JarLoadException("准备自动升级需要的jar包失败！");
			}
		}
		return updateConfigure;
	}

	/**
	 * 加载升级所需jar
	 */
	public static void loadJar() throws JarLoadException {
		// The staging folder is created with mkdir, which makes only the last level, so
		// home/update must already exist for the copies to land.
		File upgradeJarFile = new File(updateFolderPath + File.separator
				+ "tempjar");
		if (!upgradeJarFile.exists()) {
			upgradeJarFile.mkdir();
		}
		// Each listed jar is copied by name from systemLib into the staging folder; an IOException
		// on any copy stops the loop with a JarLoadException naming that jar.
		for (int i = 0; i < UpateConstants.UPGRADE_LOADJAR.length; i++) {
			String orgJar = systemLib + File.separator
					+ UpateConstants.UPGRADE_LOADJAR[i];
			String tempJar = upgradeJarFile.getPath() + File.separator
					+ UpateConstants.UPGRADE_LOADJAR[i];
			log.debug("拷贝jar 从" + orgJar + "到" + tempJar);
			try {
				File jarFiel = new File(orgJar);
				if (jarFiel == null) {
					log.debug("找不到jar包："
							+ UpateConstants.UPGRADE_LOADJAR[i]);
					throw new JarLoadException("找不到jar包："
							+ UpateConstants.UPGRADE_LOADJAR[i]);
				}
				// A jar absent from systemLib is passed over without error.
				if (jarFiel.exists()) {
					FileUtils.copyFile(orgJar, tempJar);
				}
			} catch (IOException e) {
				log.debug("找不到jar包：" + UpateConstants.UPGRADE_LOADJAR[i]);
				throw new JarLoadException("找不到jar包："
						+ UpateConstants.UPGRADE_LOADJAR[i]);
			}
		}
		try {
			ClassLoadUtils.loadClasspath(upgradeJarFile.getPath());
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException("准备自动升级需要的jar包失败！");
		}
	}

	/**
	 * Needs getInstance to have set the config paths first. server.xml is parsed before
	 * serverextra.xml is checked, so version and db may already be set when the second check
	 * throws.
	 */
	public void init() throws Exception {
		File file = new File(serverFilePath);
		if (!file.exists()) {
			throw new FileNotFoundException(
					"E3's server.xml not found in config path");
		}
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = reader.read(file);
		Element serverE = doc.getRootElement();
		// Missing version or db elements leave the field null, as elementText returns null for an
		// absent child.
		UpdateConfigure.version = serverE.elementText("version");
		UpdateConfigure.db = serverE.elementText("db");
		// The db name is matched ignoring case and a null db simply skips this branch; the MySQL
		// settings file sits beside server.xml.
		if (StringUtils.equalsIgnoreCase(db, "mysql")) {
			List<Element> props = reader.read(new File(file.getParentFile(), "e3mysqldb.config.xml"))
					.getRootElement().element("session-factory").elements("property");
			for (Element prop : props) {
				// dbConfig is static and never cleared, so a second init overwrites names it finds
				// again but keeps any others.
				dbConfig.setProperty(prop.attributeValue("name"), prop.getTextTrim());
			}
		}
		File fileExtra = new File(serverExtraFilePath);
		if (!fileExtra.exists()) {
			throw new FileNotFoundException(
					"E3's serverextra.xml not found in config path");
		}
		Document docExtra = reader.read(fileExtra);
		Element serverExtra = docExtra.getRootElement();
		// serverextra.xml must have an extra element under its root, or the next line throws
		// NullPointerException.
		Element extraE = serverExtra.element("extra");
		List<Element> e = extraE.elements("prop");
		for (Element elem : e) {
			if (StringUtils.equalsIgnoreCase(elem.attributeValue("key"),
					"copyright")) {
				UpdateConfigure.copyright = elem.attributeValue("value");
			} else if (StringUtils.equalsIgnoreCase(elem.attributeValue("key"),
					"updateAddr")) {
				UpdateConfigure.updateAddr = elem.attributeValue("value");
			} else if (StringUtils.equalsIgnoreCase(elem.attributeValue("key"),
					"downAddr")) {
				UpdateConfigure.downAddr = elem.attributeValue("value");
			}
		}
	}
}
