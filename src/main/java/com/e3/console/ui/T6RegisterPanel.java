/*
 * T6 variant of the registration panel: it has only the serial key row plus the shared buttons.
 * getRegister() fills just the trimmed key and this machine's code, so the company fields of
 * Register stay unset.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;

/**
 * T6模式的注册与升级面板：注册状态、本机机器码和序列号（T6的注册号固定为TOA，在线注册不发单位信息）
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
}
