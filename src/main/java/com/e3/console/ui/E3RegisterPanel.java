package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;

/**
 * E3模式的注册与升级面板：显示注册状态和本机机器码
 */
public class E3RegisterPanel extends RegisterPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel regLabel = new JLabel();

	private final JLabel machineLabel = new JLabel();

	public E3RegisterPanel() {
		setLayout(new GridLayout(2, 1));
		add(regLabel);
		add(machineLabel);
		initComp();
	}

	@Override
	public void initComp() {
		regLabel.setText(ConsoleConfigure.hasRegist ? "已注册：" + ConsoleConfigure.regNo : "未注册");
		machineLabel.setText("机器码：" + ConsoleConfigure.machineNo);
	}

	/**
	 * 升级取消后恢复面板的操作
	 */
	public void enabled() {
		for (Component c : getComponents()) {
			c.setEnabled(true);
		}
		initComp();
	}
}
