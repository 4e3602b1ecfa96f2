/*
 * Base Swing panel for registration and upgrade. The constructor lays down the status and
 * machine-code lines, subclasses add their rows, and addButtons then appends the offline code
 * field, four action buttons and a hidden progress bar, all on one GridBagLayout placed by a
 * running row counter. Online registration sends the subclass's Register to the registration
 * server and checks the answer locally, while offline registration checks the typed code locally.
 * Both end in registered(), which changes and saves the global ConsoleConfigure state only on
 * success. Upgrades disable the buttons and pass the bar to UpgradeProgressBar.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerInitor;
import com.e3.console.manager.ServerRegister;
import com.e3.console.pubsub.Register;
import com.e3.console.pubsub.ServerUtil;
import com.e3.update.UpdateConfigure;
import com.e3.utils.LogUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 注册与升级面板（E3或T6模式）的基类：注册状态、注册信息输入、在线/离线注册和在线/离线升级。
 * 所有控件都直接放在面板上，enabled()可逐一恢复
 */
public abstract class RegisterPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private static Log log = LogFactory.getLog(RegisterPanel.class);

	/**
	 * Grid width: a label takes one column and its field the other three, a full line spans all
	 * four, and the button row puts one button in each column, x = 0..3.
	 */
	private static final int COLUMNS = 4;

	protected final JLabel regLabel = new JLabel();

	protected final JLabel machineLabel = new JLabel();

	/** 序列号（CDKEY） */
	protected final JTextField cdKeyField = new JTextField(24);

	/** 离线注册时输入的注册码 */
	protected final JTextField regNoField = new JTextField(24);

	protected final JButton onlineRegButton = new JButton("在线注册");

	protected final JButton offlineRegButton = new JButton("离线注册");

	protected final JButton onlineUpgradeButton = new JButton("在线升级");

	protected final JButton offlineUpgradeButton = new JButton("离线升级");

	protected final JProgressBar upgradeBar = new JProgressBar();

	/**
	 * Next free grid row. Every add helper reads it through constraints() and then increments it,
	 * so components appear top to bottom in the order they are added.
	 */
	private int row;

	protected RegisterPanel() {
		setLayout(new GridBagLayout());
		setBackground(new Color(202, 206, 215));
		addLine(regLabel);
		addLine(machineLabel);
	}

	/**
	 * 加一行：标签和输入框
	 */
	protected void addRow(String label, JComponent field) {
		JLabel jLabel = new JLabel(label);
		jLabel.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		// Label and field both call constraints() before row++, so they share one row.
		add(jLabel, constraints(0, 1));
		add(field, constraints(1, COLUMNS - 1));
		row++;
	}

	/**
	 * 最后加上注册码输入、四个按钮和升级进度条
	 */
	protected void addButtons() {
		addRow("注册码(离线注册)：", regNoField);
		// Array order fixes the columns: online registration at x=0 through offline upgrade at
		// x=3, matching COLUMNS.
		JButton[] buttons = { onlineRegButton, offlineRegButton, onlineUpgradeButton, offlineUpgradeButton };
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setBackground(new Color(202, 206, 215));
			add(buttons[i], constraints(i, 1));
		}
		// One increment for the whole button row, because the loop placed all four buttons on the
		// same row.
		row++;
		onlineRegButton.addActionListener(e -> onlineRegister());
		offlineRegButton.addActionListener(e -> offlineRegister());
		// A null file tells upgrade() to fetch the package online; the offline button passes the
		// zip the user chose instead.
		onlineUpgradeButton.addActionListener(e -> upgrade(null));
		offlineUpgradeButton.addActionListener(e -> chooseUpgradeFile());
		// The bar starts hidden. Its visibility is the flag initComp() reads, so while it is
		// visible every refresh keeps the four buttons disabled.
		upgradeBar.setVisible(false);
		addLine(upgradeBar);
	}

	private void addLine(JComponent c) {
		c.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		add(c, constraints(0, COLUMNS));
		row++;
	}

	private GridBagConstraints constraints(int x, int width) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		// Every cell uses the current row, and the horizontal fill stretches fields to the width
		// of their cell.
		c.gridy = row;
		c.gridwidth = width;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(3, 6, 3, 6);
		return c;
	}

	/**
	 * 按当前注册信息初始化面板内容；升级进行中（进度条可见）时按钮不可用
	 */
	public void initComp() {
		// The status text is built from saved config first. Database details are appended only
		// when the connection test passes, so an unreachable database leaves just "已注册：…" or
		// "未注册".
		regLabel.setText(ConsoleConfigure.hasRegist ? "已注册：" + ConsoleConfigure.regNo : "未注册");
		ServerInitor initor = ServerInitor.getInstance();
		if (initor.testConn()) {
			// 数据库中记录的授权数（已注册时）和初始化日期
			regLabel.setText(regLabel.getText() + "  " + (initor.gethasReg() ? initor.getRegCount() : "") + "初始化日期："
					+ ServerUtil.decode(initor.getDbInitDate()));
		}
		machineLabel.setText("机器码：" + ConsoleConfigure.machineNo);
		// Fills the serial field only while it is empty, so a key the user has typed survives
		// later refreshes after registration or enabled().
		if (ConsoleConfigure.cdkey != null && cdKeyField.getText().length() == 0) {
			cdKeyField.setText(ConsoleConfigure.cdkey);
		}
		// Passing !isVisible() means a refresh during an upgrade never re-enables the buttons.
		setButtonsEnabled(!upgradeBar.isVisible());
	}

	/**
	 * 升级取消后恢复面板的操作
	 */
	public void enabled() {
		// Re-enables every direct child, buttons included; initComp() then disables the buttons
		// again if the progress bar is still visible.
		for (Component c : getComponents()) {
			c.setEnabled(true);
		}
		initComp();
	}

	private void setButtonsEnabled(boolean enabled) {
		onlineRegButton.setEnabled(enabled);
		offlineRegButton.setEnabled(enabled);
		onlineUpgradeButton.setEnabled(enabled);
		offlineUpgradeButton.setEnabled(enabled);
	}

	/**
	 * 界面上输入的注册信息，机器码为本机的
	 */
	protected abstract Register getRegister();

	/**
	 * 在线注册：注册服务器返回的注册码同样要通过本机的注册校验，通过后才保存
	 */
	void onlineRegister() {
		// If reading the update configuration fails, the message has already been shown and
		// registration stops before any network call.
		if (!initUpdateConfigure()) {
			return;
		}
		Register register = getRegister();
		ServerRegister serverRegister = ServerRegister.getServerRegister();
		String answer;
		try {
			// Only connection failures land in the catch. The answer is then passed to checkReg
			// together with this machine's code and the entered key, so a code issued for other
			// inputs is rejected.
			answer = serverRegister.onlineRegister(register);
		} catch (IOException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			popMessage("连接注册服务器失败：" + e.getMessage());
			return;
		}
		// The failure text carries the server's raw answer so the user sees what the server
		// returned.
		registered(serverRegister.checkReg(register.getMachineCode(), register.getCdKey(), answer), register.getCdKey(),
				answer, "注册服务器未通过注册：" + answer);
	}

	/**
	 * 离线注册：校验输入的序列号、本机机器码和注册码
	 */
	void offlineRegister() {
		Register register = getRegister();
		String regNo = regNoField.getText().trim();
		// No server is contacted. The typed code is trimmed and checked against the entered key
		// and this machine's code, and an empty code goes straight to the check.
		registered(ServerRegister.getServerRegister().outlineRegister(register.getMachineCode(), register.getCdKey(),
				regNo), register.getCdKey(), regNo, "序列号、机器码与注册码不匹配");
	}

	/**
	 * 显示注册结果，只有注册成功才保存 hasRegist/regNo/cdkey
	 */
	private void registered(boolean success, String cdKey, String regNo, String failure) {
		if (!success) {
			popMessage("注册失败：" + failure);
			return;
		}
		// The globals are set before saving. If saveConf() throws, this run still treats the
		// machine as registered while the dialog reports that saving failed.
		ConsoleConfigure.hasRegist = true;
		ConsoleConfigure.cdkey = cdKey;
		ConsoleConfigure.regNo = regNo;
		try {
			ConsoleConfigure.getInstance().saveConf();
			popMessage("注册成功");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			popMessage("保存注册信息失败：" + e.getMessage());
		}
		// Runs after both save outcomes, so the status label always shows the new in-memory
		// registration state.
		initComp();
	}

	/**
	 * 离线升级：选择升级包 e3update.zip
	 */
	private void chooseUpgradeFile() {
		JFileChooser chooser = new JFileChooser();
		// The filter only limits the dialog to .zip files; the name in its description is not
		// enforced.
		chooser.setFileFilter(new FileNameExtensionFilter("升级包(e3update.zip)", "zip"));
		// Cancelling the dialog starts nothing and leaves the buttons as they were.
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			upgrade(chooser.getSelectedFile());
		}
	}

	/**
	 * 在线升级（sourceFile为null）或从本地升级包离线升级；升级路径和版本取自E3主目录
	 */
	private void upgrade(File sourceFile) {
		if (!initUpdateConfigure()) {
			return;
		}
		// Buttons are disabled before the upgrade starts so no second registration or upgrade can
		// begin meanwhile; they come back through initComp() or enabled().
		setButtonsEnabled(false);
		new UpgradeProgressBar(upgradeBar, this, sourceFile).startUpgrade();
	}

	/**
	 * 读取E3主目录的版本和升级服务器地址（在线注册要发送版本，升级要用升级路径）
	 */
	private boolean initUpdateConfigure() {
		try {
			UpdateConfigure.getInstance().init();
			return true;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			popMessage("读取版本和升级配置失败：" + e.getMessage());
			return false;
		}
	}

	/**
	 * Every result is shown in a modal information dialog owned by this panel, which blocks until
	 * the user closes it.
	 */
	private void popMessage(String message) {
		JOptionPane.showMessageDialog(this, message, "提示", JOptionPane.INFORMATION_MESSAGE);
	}
}
