/*
 * Swing settings panel with two tabs. The first edits the web host and port and saves them through
 * ServerConfiger. The second turns an SMS service on or off after probing the serial ports for a
 * modem that answers AT commands. Construction builds the widgets and then fills them from
 * ConsoleConfigure and the stored ConfigParam rows, probing the modem once. The SMS state lives in
 * static fields shared by every instance: smsCatState is written by probe tasks on java.util.Timer
 * threads and read by javax.swing.Timer callbacks on the event thread. Normal monitoring switches
 * to a faster retry loop when the modem or its SIM goes missing, and returns to normal monitoring
 * when the modem comes back.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerConfiger;
import com.e3.console.pubsub.ConfigParamDao;
import com.e3.console.pubsub.ServerUtil;
import com.e3.console.pubsub.StringUtils;
import com.e3.orm.e3.ConfigParam;
import com.e3.utils.LogUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class E3ConfigPanel extends ConfigPanel {
	private static final Log log = LogFactory.getLog(E3ConfigPanel.class);
	private static final String NOT_FINDSERIALPORT = "找不到串口";
	private static final String NOT_FINDFREQUENCY = "找不到频率";
	private static final long serialVersionUID = 2753686199967238239L;
	private JButton jButtonHelp;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel4;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JTabbedPane jTabbedPane1;
	private JTextField jTextFieldHost;
	private JFormattedTextField jTextFieldWEB;
	private JToggleButton jToggleButton1;
	private JCheckBox startSmsService;
	private JLabel warnLabel;
	private JButton webParamCancelButton;
	private JButton webParamSaveButton;
	JFrame consoleFrame = null;

	/**
	 * Ignores all four flags; the SMS check box in this panel is set from probe results and click
	 * handlers instead.
	 */
	@Override
	public void setCheckBox(boolean auto, boolean sms, boolean mail,
			boolean client) {

	}

	/**
	 * Only the web value is shown; socket and modem are dropped, and saveServClicked writes fixed
	 * values for them.
	 */
	@Override
	public void setPort(String web, String socket, String modem) {
		this.jTextFieldWEB.setText(web);
	}

	/**
	 * Builds the widgets and their nested GroupLayouts; it must run before initComp, which writes
	 * into jTextFieldHost and the SMS widgets. jPanel1 fills the whole panel and stacks an empty
	 * 62-pixel strip (jPanel2) above the tabbed pane.
	 */
	private void initComponents() {
		this.jToggleButton1 = new JToggleButton();
		this.jPanel1 = new JPanel();
		this.jPanel2 = new JPanel();
		this.jTabbedPane1 = new JTabbedPane();
		this.jPanel4 = new JPanel();
		this.jLabel1 = new JLabel();
		this.jTextFieldWEB = new JFormattedTextField();
		this.jLabel2 = new JLabel();
		this.jButtonHelp = new JButton();
		this.jTextFieldHost = new JTextField();
		this.webParamSaveButton = new JButton();
		this.webParamCancelButton = new JButton();
		this.jPanel5 = new JPanel();
		this.startSmsService = new JCheckBox();
		this.warnLabel = new JLabel();
		this.jLabel4 = new JLabel();

		this.jToggleButton1.setText("jToggleButton1");

		setBackground(new Color(202, 206, 215));
		setAutoscrolls(true);

		this.jPanel1.setBackground(new Color(202, 206, 215));
		this.jPanel1.setAutoscrolls(true);

		this.jPanel2.setBackground(new Color(202, 206, 215));

		GroupLayout jPanel2Layout = new GroupLayout(this.jPanel2);
		this.jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
						496, Short.MAX_VALUE));

		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGap(0, 62, Short.MAX_VALUE));

		this.jTabbedPane1.setBackground(new Color(202, 206, 215));

		this.jPanel4.setBackground(new Color(202, 206, 215));

		this.jLabel1.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		this.jLabel1.setText("WEB端口:");

		// DecimalFormat "#" shows the committed value with no grouping separators or decimal
		// digits, e.g. 8080 rather than 8,080; saveServClicked still reads the raw text through
		// getText.
		this.jTextFieldWEB.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#"))));

		this.jLabel2.setFont(new Font("微软雅黑", Font.PLAIN, 12));
		this.jLabel2.setText("WEB地址:");

		this.jButtonHelp.setBackground(new Color(202, 206, 215));
		this.jButtonHelp.setText("帮助");
		// These handlers hang on mouseClicked, so they run for mouse clicks and not for keyboard
		// activation of the buttons.
		this.jButtonHelp.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				E3ConfigPanel.this.jButtonHelpMouseClicked(evt);
			}
		});
		this.webParamSaveButton.setBackground(new Color(202, 206, 215));
		this.webParamSaveButton.setText("保存");
		this.webParamSaveButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				E3ConfigPanel.this.saveServClicked(evt);
			}
		});

		this.webParamCancelButton.setBackground(new Color(202, 206, 215));
		this.webParamCancelButton.setText("取消");
		this.webParamCancelButton.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				E3ConfigPanel.this.jButtonCancelClicked(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(this.jPanel4);
		this.jPanel4.setLayout(jPanel4Layout);
		// Two rows share a 30-pixel left indent: the host row ends with the help button, the port
		// row with save and cancel; both text fields are fixed at 148 pixels.
		jPanel4Layout
				.setHorizontalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel4Layout
										.createSequentialGroup()
										.addGap(30, 30, 30)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel4Layout
																		.createSequentialGroup()
																		.addComponent(
																				this.jLabel2)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				this.jTextFieldHost,
																				GroupLayout.PREFERRED_SIZE,
																				148,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				this.jButtonHelp))
														.addGroup(
																jPanel4Layout
																		.createSequentialGroup()
																		.addComponent(
																				this.jLabel1)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				this.jTextFieldWEB,
																				GroupLayout.PREFERRED_SIZE,
																				148,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				this.webParamSaveButton)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.UNRELATED)
																		.addComponent(
																				this.webParamCancelButton)))
										.addContainerGap(95, Short.MAX_VALUE)));

		// A 60-pixel top gap, then each row is aligned on its text baseline.
		jPanel4Layout
				.setVerticalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel4Layout
										.createSequentialGroup()
										.addGap(60, 60, 60)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.jLabel2)
														.addComponent(
																this.jButtonHelp)
														.addComponent(
																this.jTextFieldHost,
																GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.UNRELATED)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																this.jLabel1)
														.addComponent(
																this.jTextFieldWEB,
																GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
														.addComponent(
																this.webParamSaveButton)
														.addComponent(
																this.webParamCancelButton))
										.addContainerGap(93, Short.MAX_VALUE)));

		this.jTabbedPane1.addTab("参数设置", this.jPanel4);

		this.jPanel5.setBackground(new Color(202, 206, 215));
		this.jPanel5.setForeground(new Color(102, 102, 102));

		this.startSmsService.setBackground(new Color(202, 206, 215));
		// By the time mouseClicked fires, Swing has already toggled the box, so the handler's
		// isSelected reads the new state.
		this.startSmsService.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				E3ConfigPanel.this.startSmsServiceMouseClicked(evt);
			}
		});
		this.warnLabel.setForeground(new Color(102, 102, 102));
		this.warnLabel.setText("提醒信息");

		this.jLabel4.setText("启动短信服务");

		GroupLayout jPanel5Layout = new GroupLayout(this.jPanel5);
		this.jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout
				.setHorizontalGroup(jPanel5Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel5Layout
										.createSequentialGroup()
										.addGap(93, 93, 93)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																this.startSmsService,
																GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
														.addGroup(
																jPanel5Layout
																		.createSequentialGroup()
																		.addGap(21,
																				21,
																				21)
																		.addComponent(
																				this.jLabel4)))
										.addGap(18, 18, 18)
										.addComponent(this.warnLabel, GroupLayout.DEFAULT_SIZE, 257,
												Short.MAX_VALUE).addContainerGap()));

		jPanel5Layout
				.setVerticalGroup(jPanel5Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel5Layout
										.createSequentialGroup()
										.addGap(52, 52, 52)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																jPanel5Layout
																		.createParallelGroup(
																				GroupLayout.Alignment.BASELINE)
																		.addComponent(
																				this.jLabel4,
																				GroupLayout.PREFERRED_SIZE,
																				15,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				this.warnLabel,
																				GroupLayout.PREFERRED_SIZE,
																				15,
																				GroupLayout.PREFERRED_SIZE))
														.addComponent(
																this.startSmsService))
										.addContainerGap(140, Short.MAX_VALUE)));

		this.jTabbedPane1.addTab("短信设置", this.jPanel5);

		GroupLayout jPanel1Layout = new GroupLayout(this.jPanel1);
		this.jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						GroupLayout.Alignment.TRAILING,
						jPanel1Layout
								.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.jTabbedPane1, GroupLayout.DEFAULT_SIZE, 476,
										Short.MAX_VALUE).addContainerGap()).addComponent(
						this.jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
						.createSequentialGroup()
						.addComponent(this.jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(this.jTabbedPane1, GroupLayout.PREFERRED_SIZE, 239, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(41, Short.MAX_VALUE)));

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(this.jPanel1, GroupLayout.DEFAULT_SIZE,
				GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));

		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						layout.createSequentialGroup().addComponent(
								this.jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap()));
	}

	/**
	 * When the box has just been checked, the click is refused while webServerStatus is anything
	 * but 0, and the box is unchecked again. Otherwise the port and rate are saved and monitoring
	 * starts. When it has been unchecked, the off state is stored locally and on the server and
	 * all four timers stop. If that throws, the box is checked again.
	 */
	private void startSmsServiceMouseClicked(MouseEvent evt) {
		log.debug("短信服务状态：" + startSmsService.isSelected() + "    短信设备是否可用："
				+ smsServiceIsUse);
		if (!startSmsService.isEnabled()) {
			return;
		}
		if (startSmsService.isSelected()) {
			if (ConsoleConfigure.webServerStatus != 0) {
				startSmsService.setSelected(false);
				JOptionPane.showMessageDialog(null, "服务启动中,请先停止服务后再开启短信服务!",
						"提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// These come from the last successful probe; if none succeeded, serialPortName is
			// still "" and serialFrequency holds the rate read by setSmsParam, or 0.
			saveSMSParam(serialPortName, serialFrequency);
			// Checked again because saveSMSParam clears the box when the save throws, and no
			// monitoring should start then.
			if (startSmsService.isSelected()) {
				smsTimer();
			}
		} else {
			try {
				ConsoleConfigure console = ConsoleConfigure.getInstance();
				console.saveSmsConf(false);
				console.saveSmsStateToServer(false);
				stopSmsTimer();
				// Redraws the warning text from the last probe result and resets the box from
				// ConsoleConfigure.smsStrat.
				setSmsState(smsCatState);
				JOptionPane.showMessageDialog(null, "短信服务停止成功，重启动服务后有效!",
						"提示", JOptionPane.INFORMATION_MESSAGE);
			} catch (Exception e) {
				startSmsService.setSelected(true);
				e.printStackTrace(LogUtil.getErrorStream(log));
				JOptionPane.showMessageDialog(null, "短信服务停止失败!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Stores two rows, the port and the rate. For each, isSmsInfoIsExist decides: 1 means update
	 * and -1 means insert; any other result writes nothing for that key. Then the box state is
	 * pushed to the console configuration and the server, and a start or stop message is shown.
	 */
	private void saveSMSParam(String serialPort, int frequency) {
		try {

			// 存储串口值
			ConfigParam serialPortObj = new ConfigParam();

			// A fresh random fid is built for every call, whichever branch runs.
			int serialPortInt = ConfigParamDao.isSmsInfoIsExist(
					"ejoa_sms_catcom", serialPort);
			serialPortObj.setFid(UUID.randomUUID().toString());
			serialPortObj.setfType("ejoa_sms_catcom");
			serialPortObj.setfValue(serialPort);
			if (serialPortInt == 1) {
				ConfigParamDao.updateSmsConfig(serialPortObj);
			} else if (serialPortInt == -1) {
				ConfigParamDao.saveSmsConfig(serialPortObj);
			}

			// 存储串口波特率
			int serialFrequencynInt = ConfigParamDao.isSmsInfoIsExist(
					"ejoa_sms_catfrequency", String.valueOf(frequency));
			ConfigParam serialFrequencyObj = new ConfigParam();
			serialFrequencyObj.setFid(UUID.randomUUID().toString());
			serialFrequencyObj.setfType("ejoa_sms_catfrequency");
			serialFrequencyObj.setfValue(String.valueOf(frequency));
			if (serialFrequencynInt == 1) {
				ConfigParamDao.updateSmsConfig(serialFrequencyObj);
			} else if (serialFrequencynInt == -1) {
				ConfigParamDao.saveSmsConfig(serialFrequencyObj);
			}

			// The saved on/off state is read from the box after both database writes have
			// succeeded.
			ConsoleConfigure console = ConsoleConfigure.getInstance();
			console.saveSmsConf(startSmsService.isSelected());
			console.saveSmsStateToServer(startSmsService.isSelected());
			if (startSmsService.isSelected()) {
				JOptionPane.showMessageDialog(null, "启动短信服务成功!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, "停止短信服务成功!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			// Unchecks the box so that the caller starts no monitoring for the failed save.
			startSmsService.setSelected(false);
			e.printStackTrace(LogUtil.getErrorStream(log));
			JOptionPane.showMessageDialog(null, "短信服务启动失败!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Retry loop. The counter is reset, a java.util.Timer probes at once and then every 30
	 * seconds, and a Swing timer checks the shared state every second. As soon as the state reads
	 * 0, the box is enabled and checked, both retry timers end and normal monitoring restarts.
	 */
	private void repeatConnSms() {
		smsServiceIsUse = false;
		repeatNum = 0;
		repeatTimer = new javax.swing.Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				warnLabel.setText("当前找不到短信猫设备，正在尝试重连中......");
				// The probe thread writes smsCatState; because the field is volatile, this
				// event-thread check sees the latest result.
				if (smsCatState == 0) {
					startSmsService.setEnabled(true);
					smsServiceIsUse = true;
					startSmsService.setSelected(true);
					warnLabel.setText("找到短信猫设备，可以启用短信服务");
					repeatTimer.stop();
					repeatTestSmsConn.cancel();
					smsTimer();
					return;
				}
				// repeatNum grows by one per finished probe, so the 20th probe, started at 19 × 30
				// = 570 seconds, ends the loop. The box is then reset from the last state, and the
				// message points at the SIM when that state is 1 and at the device otherwise.
				if (repeatNum >= 20) {
					repeatTimer.stop();
					repeatTestSmsConn.cancel();
					setSmsState(smsCatState);
					if (smsCatState == 1) {
						JOptionPane
								.showMessageDialog(
										null,
										"重连短信猫设备失败，请检查ＳＩＭ卡是否插好，重启主控台启动短信服务!",
										"提示", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane
								.showMessageDialog(
										null,
										"重连短信猫设备失败，请检查短信猫设备是否插好，重启主控台启动短信服务!",
										"提示", JOptionPane.INFORMATION_MESSAGE);
					}
				}
			}
		});
		repeatTestSmsConn = new Timer();
		repeatTestSmsConn.schedule(new TimerTask() {
			@Override
			public void run() {
				// run is called directly, so the probe executes on this Timer's own thread, and
				// repeatNum grows only after the probe returns.
				new E3ConfigPanel.PingSmsStateThread().run();
				repeatNum += 1;
			}
		}, 0L, 30000L);
		repeatTimer.start();
	}

	/**
	 * Normal monitoring. The Swing checker is built once and reused across calls; every 5 seconds
	 * it reacts only to states -1 and 1. Each of these cancels the probe timer, stops the checker
	 * and enters repeatConnSms. State 0 leaves monitoring running.
	 */
	private void smsTimer() {
		if (timer == null) {
			timer = new javax.swing.Timer(5000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					switch (smsCatState) {
					case -1:
						warnLabel.setText("当前找不到短信猫设备，请插入短信猫设备后重新启动控制台");
						// The slow probe is cancelled first, so that only the retry loop's probe
						// keeps running.
						startTestSmsConn.cancel();
						timer.stop();
						repeatConnSms();
						break;
					case 1:
						warnLabel.setText("短信猫设备里不存在SIM卡，请插入SIM卡后重新启动控制台");
						startTestSmsConn.cancel();
						timer.stop();
						repeatConnSms();
					}
				}
			});
		}
		// A new java.util.Timer is needed on each call because a cancelled one cannot schedule
		// tasks again; it probes at once and then every 60 seconds.
		startTestSmsConn = new Timer();
		startTestSmsConn.schedule(new TimerTask() {
			@Override
			public void run() {
				new E3ConfigPanel.PingSmsStateThread().run();
			}
		}, 0L, 60000L);
		timer.start();
	}

	/**
	 * Each timer is created lazily and may still be null. Stopping a stopped Swing timer or
	 * cancelling a cancelled java.util.Timer has no effect, so this can run at any time.
	 */
	private void stopSmsTimer() {
		if (startTestSmsConn != null) {
			startTestSmsConn.cancel();
		}
		if (timer != null) {
			timer.stop();
		}
		if (repeatTimer != null) {
			repeatTimer.stop();
		}
		if (repeatTestSmsConn != null) {
			repeatTestSmsConn.cancel();
		}
	}

	private void jButtonHelpMouseClicked(MouseEvent evt) {
		JOptionPane
				.showMessageDialog(
						null,
						"请输入IP或域名,必须能够通过输入的IP或域名访问到本机器.如:192.168.0.100或oa.demo.com,禁止使用127.0.0.1",
						"提示", JOptionPane.INFORMATION_MESSAGE);
	}

	private void jButtonHelpMouseDragged(MouseEvent evt) {
	}

	/**
	 * Resets only the port field, to the stored webPort; the host field keeps whatever was typed.
	 */
	private void jButtonCancelClicked(MouseEvent evt) {
		this.jTextFieldWEB.setText(ConsoleConfigure.webPort);
	}

	/**
	 * Checks in order. A host starting with http in any case is rejected, then a host that fails
	 * StringUtils.checkUrl or equals 127.0.0.1. A changed port must not be reported busy by
	 * ServerUtil.checkPort. Only then are the values saved.
	 */
	private void saveServClicked(MouseEvent evt) {
		String webHost = this.jTextFieldHost.getText();
		if (webHost.toLowerCase().startsWith("http")) {
			JOptionPane
					.showMessageDialog(null, "WEB地址错误!WEB地址不包含http://",
							"提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if ((!StringUtils.checkUrl(webHost))
				|| (webHost.equals("127.0.0.1"))) {
			JOptionPane.showMessageDialog(null, "WEB地址错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (!(this.jTextFieldWEB.getText().equals(ConsoleConfigure.webPort))) {
			if (ServerUtil.checkPort(this.jTextFieldWEB.getText())) {
				JOptionPane.showMessageDialog(null, "WEB端口'"
						+ this.jTextFieldWEB.getText() + "'已被占用,请尝试其它端口 !",
						"提示", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		} else if (ConsoleConfigure.webServerStatus != 1
				&& ConsoleConfigure.webServerStatus != 2
				&& ServerUtil.checkPort(this.jTextFieldWEB.getText())) {
			JOptionPane.showMessageDialog(null, "WEB端口'"
					+ this.jTextFieldWEB.getText() + "'已被占用,请尝试其它端口 !",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String newWebPort = this.jTextFieldWEB.getText();

		// setPort ignores the socket and modem values, so every save writes these two fixed
		// strings.
		String newSoketPort = "11227";
		String newModemPort = "com1";
		ServerConfiger.getInstance().saveConf(newWebPort, newSoketPort,
				newModemPort, webHost);
		ConsoleConfigure.getInstance().changeMobileSet();
		JOptionPane.showMessageDialog(this, "保存成功!重启服务后生效!", "提示",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The static fields below are shared by all instances and by the timer threads. serialPortName
	 * stays "" until a probe finds a working port.
	 */
	private static String serialPortName = "";
	private static int serialFrequency = 0;
	/**
	 * Holds a single rate, so each serial port is probed once.
	 */
	private static int[] serialFrequencyArr = { 9600 };
	/**
	 * startTestSmsConn and timer drive normal monitoring; repeatTimer and repeatTestSmsConn drive
	 * the retry loop.
	 */
	private static Timer startTestSmsConn = null;
	private static javax.swing.Timer timer = null;
	private static javax.swing.Timer repeatTimer;
	private static Timer repeatTestSmsConn;
	/**
	 * Holds the smsCatIsUser result: -1 no answering modem, 0 ready, 1 AT+CIMI reported an error.
	 * It is volatile because timer threads write it and the event thread reads it.
	 */
	private static volatile int smsCatState;
	private static volatile int repeatNum = 0;
	/**
	 * Set true when a ready modem is shown or found again; its value is read only by the debug log
	 * in startSmsServiceMouseClicked.
	 */
	private static Boolean smsServiceIsUse = false;

	/**
	 * Fills the host field from ConsoleConfigure.webHost, or falls back to the local host's
	 * address, then loads the SMS settings. Any exception is only printed; if it is thrown before
	 * setSmsParam, the SMS tab keeps its design-time text.
	 */
	@Override
	public void initComp() {
		try {
			if (ConsoleConfigure.webHost != null
					&& !ConsoleConfigure.webHost.isEmpty()
					&& ConsoleConfigure.webHost != "") {
				this.jTextFieldHost.setText(ConsoleConfigure.webHost);
			} else {
				InetAddress thisIp = InetAddress.getLocalHost();
				this.jTextFieldHost.setText(thisIp.getHostAddress());
			}
			setSmsParam();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Reads the stored rate; the last row whose type matches, ignoring case, wins. It then probes
	 * the modem once on the calling thread, which waits on the serial timeouts. If the modem is
	 * ready and ConsoleConfigure.smsStrat is set, it stores the found port and starts monitoring.
	 */
	private void setSmsParam() {
		log.debug("init sms param");
		try {
			List<ConfigParam> listConfig = ConfigParamDao.getConfigParams();
			for (ConfigParam param : listConfig) {
				if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(
						"ejoa_sms_catfrequency", param.getfType())) {
					// A non-numeric stored value throws NumberFormatException, which is not caught
					// here and ends up in initComp's catch.
					serialFrequency = Integer.valueOf(param.getfValue())
							.intValue();
				}
			}
			smsServiceIsUse = false;
			// On success the probe overwrites serialFrequency with the rate that worked, here
			// always 9600.
			smsCatState = smsCatIsUser();
			setSmsState(smsCatState);
			if ((smsCatState == 0) && (ConsoleConfigure.smsStrat)) {
				saveSmsCom(serialPortName);
				smsTimer();
			}
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace(LogUtil.getErrorStream(log));
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	/**
	 * The same port upsert as the first half of saveSMSParam, without touching the on/off state or
	 * showing a success message.
	 */
	private void saveSmsCom(String serialPort) {

		// 存储串口值
		ConfigParam serialPortObj = new ConfigParam();
		try {
			int serialPortInt = ConfigParamDao.isSmsInfoIsExist(
					"ejoa_sms_catcom", serialPort);
			serialPortObj.setFid(UUID.randomUUID().toString());
			serialPortObj.setfType("ejoa_sms_catcom");
			serialPortObj.setfValue(serialPort);
			if (serialPortInt == 1) {
				ConfigParamDao.updateSmsConfig(serialPortObj);
			} else if (serialPortInt == -1) {
				ConfigParamDao.saveSmsConfig(serialPortObj);
			}
		} catch (SQLException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			JOptionPane.showMessageDialog(null, "短信服务初始化失败，请重启主控制台", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (ClassNotFoundException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			JOptionPane.showMessageDialog(null, "短信服务初始化失败，请重启主控制台", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * The parameter shadows the static field of the same name. Each known state sets the text and
	 * resets the box from ConsoleConfigure.smsStrat; only 0 marks the service usable, and any
	 * other value changes nothing.
	 */
	private void setSmsState(int smsCatState) {
		switch (smsCatState) {
		case -1:
			warnLabel.setText("当前找不到短信猫设备，请插入短信猫设备后重启控制台");
			startSmsService.setSelected(ConsoleConfigure.smsStrat);
			break;
		case 0:
			warnLabel.setText("找到短信猫设备，可以启用短信服务");
			smsServiceIsUse = true;
			startSmsService.setSelected(ConsoleConfigure.smsStrat);
			break;
		case 1:
			warnLabel.setText("短信猫设备里不存在SIM卡，请插入SIM卡后重启控制台");
			startSmsService.setSelected(ConsoleConfigure.smsStrat);
			break;
		}
	}

	/**
	 * Returns null rather than an empty list when no serial port exists.
	 */
	private List getSerialPorts() {
		List<String> serialPorts = new ArrayList<String>();
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId = null;
		log.debug("查询本机串口号" + portList.hasMoreElements());
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				serialPorts.add(portId.getName());
				log.debug("查询到串口:" + portId.getName());
			}
		}
		return serialPorts.size() != 0 ? serialPorts : null;
	}

	/**
	 * Probes each serial port at each rate in serialFrequencyArr. It returns 0 when
	 * the port answers "OK" to AT and its AT+CIMI reply has no "ERROR"; that port and rate are
	 * then kept in serialPortName and serialFrequency. It returns 1 when the AT+CIMI reply
	 * contains "ERROR", and -1 when no port answers OK, including when there are no serial ports.
	 * The first port that answers OK decides the result, and later ports are not tried.
	 */
	private int smsCatIsUser() {
		Enumeration portList = CommPortIdentifier.getPortIdentifiers();
		CommPortIdentifier portId = null;
		String returnValue;
		while (portList.hasMoreElements()) {
			portId = (CommPortIdentifier) portList.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				for (int i = 0; i < serialFrequencyArr.length; i++) {
					InputStream inStream = null;
					OutputStream outStream = null;
					SerialPort serialPortObj = null;
					try {
						// Waits up to 300 ms for ownership. A PortInUseException is logged, and
						// the loop moves on to the next rate or port.
						serialPortObj = (SerialPort) portId.open(
								portId.getName(), 300);
						// RTS/CTS input flow control at 8 data bits, 1 stop bit and no parity, at
						// the rate being tried.
						serialPortObj.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
						serialPortObj.setSerialPortParams(
								serialFrequencyArr[i], SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
						inStream = serialPortObj.getInputStream();
						outStream = serialPortObj.getOutputStream();

						// The reads below loop until the stream reports -1, which this one-second
						// receive timeout produces after a quiet spell.
						serialPortObj.enableReceiveTimeout(1000);
						StringBuffer response = new StringBuffer();
						int c;
						outStream.write('A');
						outStream.write('T');
						outStream.write('\r');
						while ((c = inStream.read()) != -1) {
							response.append((char) c);
						}
						// The echoed AT is stripped before comparing, e.g. "AT\r\r\nOK\r\n"
						// becomes "OK" and matches.
						returnValue = response.toString().replace("AT", "")
								.trim();
						if (!(org.apache.commons.lang.StringUtils
								.equalsIgnoreCase("OK", returnValue))) {
							// Moves to the next rate or port; the finally block still closes this
							// port first.
							continue;
						}
						log.debug("设备检测成功");

						// AT+CIMI: query the SIM card's IMSI
						outStream.write('A');
						outStream.write('T');
						outStream.write('+');
						outStream.write('C');
						outStream.write('I');
						outStream.write('M');
						outStream.write('I');
						outStream.write('\r');
						// Appends to the same buffer. The first reply was exactly OK, so only the
						// AT+CIMI reply can supply "ERROR".
						while ((c = inStream.read()) != -1) {
							response.append((char) c);
						}
						returnValue = response.toString();
						if (!(org.apache.commons.lang.StringUtils.contains(
								returnValue, "ERROR"))) {
							// The return still passes through finally, so the port and streams are
							// closed before the result reaches the caller.
							serialPortName = portId.getName();
							serialFrequency = serialFrequencyArr[i];
							return 0;
						}
						return 1;
					} catch (PortInUseException e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
					} catch (UnsupportedCommOperationException e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
					} catch (IOException e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
					} finally {
						if (serialPortObj != null) {
							serialPortObj.close();
						}
						if (inStream != null)
							try {
								inStream.close();
							} catch (IOException e) {
								e.printStackTrace(LogUtil.getErrorStream(log));
							}
						if (outStream != null)
							try {
								outStream.close();
							} catch (IOException e) {
								e.printStackTrace(LogUtil.getErrorStream(log));
							}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Although it extends Thread, callers invoke run directly, so the probe runs on the caller's
	 * thread and writes its result into the shared static smsCatState.
	 */
	class PingSmsStateThread extends Thread {
		PingSmsStateThread() {
		}

		@Override
		public void run() {
			E3ConfigPanel.smsCatState = smsCatIsUser();
		}
	}

	/**
	 * Stores the frame, builds the widgets, then fills them and probes the modem; the order
	 * matters because initComp writes into the widgets.
	 */
	public E3ConfigPanel(JFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		initComponents();
		initComp();
	}
}
