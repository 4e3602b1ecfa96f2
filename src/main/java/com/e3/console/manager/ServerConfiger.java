/*
 * Writes the service ports and the web host into ConsoleConfigure's static fields and then
 * persists the whole configuration.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.utils.LogUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 保存WEB地址和端口等服务参数（config.properties，WEB服务启动时从中读取端口）
 */
public class ServerConfiger {
	private static Log log = LogFactory.getLog(ServerConfiger.class);

	private static ServerConfiger serverConfiger;

	private ServerConfiger() {
	}

	/**
	 * The lazy creation is not synchronized, so two threads calling at once could each create an
	 * instance. The class holds no state, so this is harmless.
	 */
	public static ServerConfiger getInstance() {
		if (serverConfiger == null) {
			serverConfiger = new ServerConfiger();
		}
		return serverConfiger;
	}

	/**
	 * The statics are updated before saveConf, so they stay changed in memory even if saving
	 * fails. Such a failure is only logged and never reaches the caller.
	 */
	public void saveConf(String webPort, String socketPort, String modemPort, String webHost) {
		ConsoleConfigure.webPort = webPort;
		ConsoleConfigure.socketPort = socketPort;
		ConsoleConfigure.modemPort = modemPort;
		ConsoleConfigure.webHost = webHost;
		try {
			ConsoleConfigure.getInstance().saveConf();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}
