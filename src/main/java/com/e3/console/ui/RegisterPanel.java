package com.e3.console.ui;

import javax.swing.JPanel;

/**
 * 注册与升级面板（E3或T6模式）的基类
 */
public abstract class RegisterPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * 按当前注册信息初始化面板内容
	 */
	public abstract void initComp();
}
