/*
 * Loads key/value pairs from serverextra.xml once and serves lookups from memory. Later changes to
 * the file are not seen.
 */
package com.e3.console.pubsub;

import com.e3.utils.LogUtil;

import java.io.File;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * serverextra.xml 中 extra 下的 prop 键值（首次调用时从 CONSOLE_HOME 读取）
 */
public class ExtraProperties {
	private static Log log = LogFactory.getLog(ExtraProperties.class);

	private static ExtraProperties extraProperties;

	private final Properties props = new Properties();

	/**
	 * Depends on ServerConstants.CONSOLE_HOME being set before the first getInstance; if it is
	 * null, the path starts with "null".
	 */
	private ExtraProperties() {
		String path = new StringBuffer().append(ServerConstants.CONSOLE_HOME).append(File.separator).append("tomcat").append(File.separator)
				.append("webapps").append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").append(File.separator)
				.append("config").append(File.separator).append("serverextra.xml").toString();
		try {
			Document doc = new SAXReader().read(new File(path));
			// With no extra element, the map stays empty and every get returns null.
			Element extraE = doc.getRootElement().element("extra");
			if (extraE != null) {
				List<Element> propEs = extraE.elements("prop");
				for (Element propE : propEs) {
					// Entries missing key or value are skipped. When a key repeats, the later
					// entry wins.
					if (propE.attributeValue("key") != null && propE.attributeValue("value") != null) {
						props.setProperty(propE.attributeValue("key"), propE.attributeValue("value"));
					}
				}
			}
		} catch (Exception e) {
			// A read or parse failure leaves an empty map. The instance is still cached, so the
			// file is not read again until restart.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * Synchronized, so concurrent first callers share one load of the file.
	 */
	public static synchronized ExtraProperties getInstance() {
		if (extraProperties == null) {
			extraProperties = new ExtraProperties();
		}
		return extraProperties;
	}

	/**
	 * @return 键对应的值，没有时为null
	 */
	public String get(String key) {
		return props.getProperty(key);
	}
}
