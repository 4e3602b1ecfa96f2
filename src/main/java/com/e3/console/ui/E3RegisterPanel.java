/*
 * E3 variant of the registration panel: it adds the serial key and company detail rows to the base
 * layout, then the shared buttons, then fills the panel from the saved configuration.
 * getRegister() gathers the trimmed field text and this machine's code into a Register for the
 * base class's online and offline registration.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;

import javax.swing.JTextField;

/**
 * E3模式的注册与升级面板：注册状态、本机机器码、注册信息（在线注册时发给注册服务器）
 */
public class E3RegisterPanel extends RegisterPanel {
	private static final long serialVersionUID = 1L;

	private final JTextField companyName = new JTextField(24);

	private final JTextField msgAddress = new JTextField(24);

	private final JTextField industry = new JTextField(24);

	private final JTextField nature = new JTextField(24);

	private final JTextField scope = new JTextField(24);

	private final JTextField linkPerson = new JTextField(24);

	private final JTextField phone = new JTextField(24);

	private final JTextField fax = new JTextField(24);

	private final JTextField email = new JTextField(24);

	public E3RegisterPanel() {
		// Order matters because each addRow takes the next grid row: the serial key comes first
		// under the status and machine-code lines. addButtons must follow all rows so the offline
		// code field, the buttons and the progress bar end up at the bottom.
		addRow("序列号：", cdKeyField);
		addRow("单位名称：", companyName);
		addRow("通讯地址：", msgAddress);
		addRow("所属行业：", industry);
		addRow("单位性质：", nature);
		addRow("单位规模：", scope);
		addRow("联系人：", linkPerson);
		addRow("电话：", phone);
		addRow("传真：", fax);
		addRow("电子邮件：", email);
		addButtons();
		// Runs last because it needs the buttons to exist to set their enablement. It fills the
		// serial field from the saved key only while the field is still empty.
		initComp();
	}

	@Override
	protected Register getRegister() {
		Register register = new Register();
		register.setCdKey(cdKeyField.getText().trim());
		register.setMachineCode(ConsoleConfigure.machineNo);
		register.setCompanyName(companyName.getText().trim());
		register.setMsgAddress(msgAddress.getText().trim());
		register.setIndustry(industry.getText().trim());
		register.setNature(nature.getText().trim());
		register.setScope(scope.getText().trim());
		register.setLinkPerson(linkPerson.getText().trim());
		register.setPhone(phone.getText().trim());
		register.setFax(fax.getText().trim());
		register.setEmail(email.getText().trim());
		return register;
	}
}
