/*
 * Works out the install directory once, when the class loads, and stores it in the public static
 * HOMEPATH. A system property takes priority; otherwise the path is derived from where this class
 * was loaded from.
 */
package com.e3.config;

import java.io.File;

/**
 * 服务器配置: HOMEPATH 为 E3 home(安装目录, 不带末尾分隔符), 与 E3HibernateUtil 找到的相同:
 * 系统属性 e3home 或 smsbasehome, 都没有时为本类所在 WEB-INF/classes 上溯到 home
 * (home/tomcat/webapps/ROOT/WEB-INF/classes)。
 */
public class ServerConfig {
	public static String HOMEPATH = findHome();

	private static String findHome() {
		// e3home wins over smsbasehome; the second is the property that ServerStarter.startSms
		// passes to the SMS service process.
		String home = System.getProperty("e3home", System.getProperty("smsbasehome"));
		if (home != null) {
			return new File(home).getAbsolutePath();
		}
		try {
			// Example: loaded from home/tomcat/webapps/ROOT/WEB-INF/classes, the five
			// getParentFile calls step up through WEB-INF, ROOT, webapps and tomcat to home. Any
			// other layout, such as a jar or a shorter path, yields the wrong directory or a null
			// parent, and a null parent lands in the IllegalStateException.
			File classes = new File(ServerConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			return classes.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile()
					.getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalStateException("cannot locate the E3 home", e);
		}
	}
}
