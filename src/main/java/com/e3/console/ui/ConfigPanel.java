/*
 * Abstract Swing panel contract for settings views: callers push the service auto-start flags and
 * port values into a subclass, and initComp() rebuilds its content from the current configuration.
 */
package com.e3.console.ui;

import javax.swing.JPanel;

/**
 * 设置面板（E3或T6模式）的基类
 */
public abstract class ConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * 显示服务自动启动选项
	 */
	public abstract void setCheckBox(boolean auto, boolean sms, boolean mail, boolean client);

	/**
	 * 显示服务端口
	 */
	public abstract void setPort(String web, String socket, String modem);

	/**
	 * 按当前配置初始化面板内容
	 */
	public abstract void initComp();
}
