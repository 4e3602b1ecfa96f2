package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;

import java.awt.Component;

/**
 * T6模式的注册与升级面板：注册状态、本机机器码和序列号（T6的注册号固定为TOA，在线注册只发序列号和机器码）
 */
public class T6RegisterPanel extends RegisterPanel {
	private static final long serialVersionUID = 1L;

	public T6RegisterPanel() {
		addRow("序列号：", cdKeyField);
		addButtons();
		initComp();
	}

	@Override
	protected Register getRegister() {
		Register register = new Register();
		register.setCdKey(cdKeyField.getText().trim());
		register.setMachineCode(ConsoleConfigure.machineNo);
		return register;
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
