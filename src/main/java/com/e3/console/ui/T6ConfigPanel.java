/*
 * Builds a Swing settings panel with three tabs: web host and port, a database reached through
 * ServerInitor, and SMS account details. Each button is wired to a handler that validates the
 * fields, calls a manager or DAO, and reports the outcome in a modal dialog. The constructor
 * creates the widgets, then initComp fills them from the static fields of ConsoleConfigure and
 * from the ConfigParam rows that ConfigParamDao returns. The database tab works in stages: a
 * successful save sets isSave and enables the four approval check boxes, and the initialise and
 * approval-save buttons refuse to act until those states are reached. SMS values are
 * Base64-encoded before being stored and decoded when loaded, and smsServerAddr, loaded with them,
 * is the endpoint every SMS connection check calls.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.console.manager.ServerConfiger;
import com.e3.console.manager.ServerInitor;
import com.e3.console.pubsub.ConfigParamDao;
import com.e3.console.pubsub.ServerUtil;
import com.e3.orm.e3.ConfigParam;
import com.e3.utils.EncodeUtil;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle;

import org.apache.commons.lang.StringUtils;
import org.codehaus.xfire.client.Client;

/**
 * All state lives in the Swing fields plus smsServerAddr and isSave. Every listener runs on the
 * Swing event thread, so the database and web-service calls made by the handlers block the window
 * until they return.
 */
public class T6ConfigPanel extends ConfigPanel {
	private static final long serialVersionUID = 2753686199967238239L;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButtonCancel;
	private JButton jButtonHelp;
	private JButton jButtonSMSRset;
	private JButton jButtonSaveDb;
	private JButton jButtonSaveSms;
	private JButton jButtonTestDB;
	private JButton jButtonWebSave;
	private JCheckBox jCheckBox1;
	/**
	 * These four boxes match, in order, the four flags that setToaCheckBox parses and
	 * updateToaControl receives. They start disabled and are enabled only through
	 * showToaCheckbox(true).
	 */
	private JCheckBox jCheckBoxPUVoucher;
	private JCheckBox jCheckBoxQUSALE;
	private JCheckBox jCheckBoxSale;
	private JCheckBox jCheckBoxVoucher;
	private JComboBox jComboBoxT6Time;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel jLabel15;
	private JLabel jLabel16;
	private JLabel jLabel17;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel2;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JLabel jLabelSMSHost;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JTabbedPane jTabbedPane1;
	private JTextField jTextFieldAcctId;
	private JTextField jTextFieldDbAcctYear;
	private JTextField jTextFieldDbIP;
	private JPasswordField jTextFieldDbPassWord;
	private JTextField jTextFieldDbUser;
	private JTextField jTextFieldHost;
	private JFormattedTextField jTextFieldWEB;
	private JToggleButton jToggleButton1;
	private JTextField smsExtraNumber;
	private JTextField smsName;
	private JPasswordField smsPassword;
	private JCheckBox smsServiceControl;
	private JButton smsTestConnection;
	/**
	 * Decoded from the smswebserviceaddr row. It stays null until such a row is loaded, and in
	 * that state checkSmsConnection cannot build its URL and returns -1.
	 */
	private String smsServerAddr;
	/**
	 * Set to true only at the end of a fully successful database save, and initT6db checks it.
	 * Nothing in this class sets it back to false, so one good save unlocks initialisation for the
	 * rest of the panel's life.
	 */
	private boolean isSave;
	JFrame consoleFrame;
	
	public void setCheckBox(boolean auto, boolean sms, boolean mail,
			boolean client) {		
	}
	
	/**
	 * Copies the given web port text into the port field.
	 */
	public void setPort(String web, String socket, String modem) {
		jTextFieldWEB.setText(web);
	}
	
	/**
	 * Creates every widget, registers listeners and builds four nested GroupLayouts: this panel
	 * holds jPanel1, which holds jPanel2, which holds the heading labels and the tabbed pane with
	 * jPanel3 (web), jPanel4 (database) and jPanel5 (SMS). GroupLayout needs every component in
	 * both the horizontal and the vertical group or layout fails at run time, so a widget added or
	 * removed must be edited in both.
	 */
	private void initComponents() {
		jToggleButton1 = new JToggleButton();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jLabel9 = new JLabel();
		jLabel10 = new JLabel();
		jLabel11 = new JLabel();
		jTabbedPane1 = new JTabbedPane();
		jPanel3 = new JPanel();
		jLabel2 = new JLabel();
		jTextFieldHost = new JTextField();
		jButtonHelp = new JButton();
		jButtonCancel = new JButton();
		jButtonWebSave = new JButton();
		jLabel1 = new JLabel();
		jTextFieldWEB = new JFormattedTextField();
		jPanel4 = new JPanel();
		jLabel5 = new JLabel();
		jTextFieldDbIP = new JTextField();
		jButtonTestDB = new JButton();
		jLabel7 = new JLabel();
		jLabel8 = new JLabel();
		jButtonSaveDb = new JButton();
		jLabel12 = new JLabel();
		jLabel13 = new JLabel();
		jTextFieldDbPassWord = new JPasswordField();
		jTextFieldAcctId = new JTextField();
		jTextFieldDbAcctYear = new JTextField();
		jCheckBox1 = new JCheckBox();
		jTextFieldDbUser = new JTextField();
		jButton1 = new JButton();
		jCheckBoxSale = new JCheckBox();
		jCheckBoxQUSALE = new JCheckBox();
		jCheckBoxVoucher = new JCheckBox();
		jCheckBoxPUVoucher = new JCheckBox();
		jLabel4 = new JLabel();
		jLabel6 = new JLabel();
		jLabel18 = new JLabel();
		jLabel19 = new JLabel();
		jButton2 = new JButton();
		jLabel3 = new JLabel();
		jLabel21 = new JLabel();
		jLabel20 = new JLabel();
		jComboBoxT6Time = new JComboBox<>();
		jPanel5 = new JPanel();
		smsTestConnection = new JButton();
		jLabel15 = new JLabel();
		jButtonSMSRset = new JButton();
		jLabel16 = new JLabel();
		jLabel17 = new JLabel();
		smsPassword = new JPasswordField();
		smsExtraNumber = new JTextField();
		smsServiceControl = new JCheckBox();
		jButtonSaveSms = new JButton();
		smsName = new JTextField();
		jLabelSMSHost = new JLabel();
		jLabel14 = new JLabel();

		jToggleButton1.setText("jToggleButton1");

		// The same grey (202, 206, 215) is set on this panel, the inner panels, the tabbed pane
		// and the buttons; a new widget needs the same call to blend in.
		setBackground(new java.awt.Color(202, 206, 215));
		setAutoscrolls(true);

		jPanel1.setBackground(new java.awt.Color(202, 206, 215));
		jPanel1.setAutoscrolls(true);

		jPanel2.setBackground(new java.awt.Color(202, 206, 215));

		jLabel9.setFont(new java.awt.Font("微软雅黑", java.awt.Font.BOLD, 14));
		jLabel9.setText("参数设置：");

		jLabel10.setText("手机访问参数设置为手机登录系统时地址和端口，可设置为IP地址或域名。");

		jLabel11.setText("数据库参数为T6系统所使用的数据库相应参数，用于TOA与T6系统集成使用。");

		jTabbedPane1.setBackground(new java.awt.Color(202, 206, 215));

		jPanel3.setBackground(new java.awt.Color(202, 206, 215));

		jLabel2.setText("WEB地址:");

		jButtonHelp.setBackground(new java.awt.Color(202, 206, 215));
		jButtonHelp.setText("帮助");
		// Help, cancel and web save listen for mouseClicked rather than for actions, so only a
		// mouse click runs them; pressing space on a focused button fires an action event, which
		// these buttons do not handle.
		jButtonHelp.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jButtonHelpMouseClicked(evt);
			}
		});

		jButtonCancel.setBackground(new java.awt.Color(202, 206, 215));
		jButtonCancel.setText("取消");
		jButtonCancel.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				jButtonCancelClicked(evt);
			}
		});

		jButtonWebSave.setBackground(new java.awt.Color(202, 206, 215));
		jButtonWebSave.setText("保存");
		jButtonWebSave.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				saveServClicked(evt);
			}
		});

		jLabel1.setText("WEB端口:");

		// The "#" pattern shows the port as a plain integer with no grouping separator, so 8080
		// stays 8080 rather than becoming 8,080.
		jTextFieldWEB
				.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
						new javax.swing.text.NumberFormatter(
								new java.text.DecimalFormat("#"))));

		GroupLayout jPanel3Layout = new GroupLayout(
				jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// Horizontal: labels right-aligned in one column, the 148-pixel host and port fields in
		// the next, then help and save stacked, then cancel. Vertically the host row sits 67
		// pixels down with the port row below it.
		jPanel3Layout
				.setHorizontalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel3Layout
										.createSequentialGroup()
										.addGap(38, 38, 38)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(jLabel1)
														.addComponent(jLabel2))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(
																jTextFieldWEB,
																GroupLayout.PREFERRED_SIZE,
																148,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jTextFieldHost,
																GroupLayout.PREFERRED_SIZE,
																148,
																GroupLayout.PREFERRED_SIZE))
										.addGap(10, 10, 10)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING,
																false)
														.addComponent(
																jButtonHelp,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																69,
																Short.MAX_VALUE)
														.addComponent(
																jButtonWebSave,
																GroupLayout.Alignment.TRAILING,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(
												jButtonCancel,
												GroupLayout.PREFERRED_SIZE, 67,
												GroupLayout.PREFERRED_SIZE)
										.addContainerGap(231, Short.MAX_VALUE)));
		jPanel3Layout
				.setVerticalGroup(jPanel3Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel3Layout
										.createSequentialGroup()
										.addGap(67, 67, 67)
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																jTextFieldHost,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel2)
														.addComponent(
																jButtonHelp))
										.addGroup(
												jPanel3Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel3Layout
																		.createSequentialGroup()
																		.addGap(9,
																				9,
																				9)
																		.addGroup(
																				jPanel3Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								jButtonWebSave)
																						.addComponent(
																								jButtonCancel)))
														.addGroup(
																jPanel3Layout
																		.createSequentialGroup()
																		.addGap(10,
																				10,
																				10)
																		.addGroup(
																				jPanel3Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								jTextFieldWEB,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel1)))).addContainerGap(164, Short.MAX_VALUE)));

		jTabbedPane1.addTab("参数设置", jPanel3);

		jPanel4.setBackground(new java.awt.Color(202, 206, 215));

		jLabel5.setText("数据库地址:");

		jButtonTestDB.setBackground(new java.awt.Color(202, 206, 215));
		jButtonTestDB.setText("测试");
		// The database and SMS buttons use ActionListeners, so unlike the web tab they respond to
		// both mouse and keyboard activation.
		jButtonTestDB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonTestDBActionPerformed(evt);
			}
		});

		jLabel7.setText("用   户   名:");

		jLabel8.setText("密        码:");

		jButtonSaveDb.setBackground(new java.awt.Color(202, 206, 215));
		jButtonSaveDb.setText("保存");
		jButtonSaveDb.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveDbActionPerformed(evt);
			}
		});

		jLabel12.setText("帐 套 编 号:");

		jLabel13.setText("会 计 年 度:");

		jCheckBox1.setBackground(new java.awt.Color(202, 206, 215));
		jCheckBox1.setText("启用TOA与T6数据库通讯");
		jCheckBox1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jCheckBox1ActionPerformed(evt);
			}
		});

		jButton1.setBackground(new java.awt.Color(202, 206, 215));
		jButton1.setToolTipText("初始化在当前帐套中显示外部审批信息");
		jButton1.setLabel("初始化");
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				initT6db(evt);
			}
		});

		// Disabled at creation. jButton2ActionPerformed treats jCheckBoxSale being enabled as
		// proof that the database settings were saved and read back.
		jCheckBoxSale.setBackground(new java.awt.Color(202, 206, 215));
		jCheckBoxSale.setEnabled(false);

		jCheckBoxQUSALE.setBackground(new java.awt.Color(202, 206, 215));
		jCheckBoxQUSALE.setEnabled(false);

		jCheckBoxVoucher.setBackground(new java.awt.Color(202, 206, 215));
		jCheckBoxVoucher.setEnabled(false);

		jCheckBoxPUVoucher.setBackground(new java.awt.Color(202, 206, 215));
		jCheckBoxPUVoucher.setEnabled(false);

		jLabel4.setText("销售订单");

		jLabel6.setText("销售报价单");

		jLabel18.setText("采购订单");

		jLabel19.setText("采购请购单");

		jButton2.setBackground(new java.awt.Color(202, 206, 215));
		jButton2.setText("保存");
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});

		jLabel3.setText("T6业务单据是否使用TOA审批(保存数据库参数后更新状态)");

		jLabel21.setText("同步间隔");

		jLabel20.setText("分钟");

		// The choices are String items. initComp selects ConsoleConfigure.t6time directly, and a
		// non-editable JComboBox ignores setSelectedItem for an object that is not equal to one of
		// its items, so the stored value only shows if it equals one of these strings.
		jComboBoxT6Time.setModel(new DefaultComboBoxModel<>(new String[] { "5",
				"10", "15", "20", "25", "30" }));
		// JComboBox fires this listener from setSelectedItem whenever the selection changes. As a
		// result, initComp loading a stored interval other than the default first item calls
		// changeT6Time during construction, not only when the user picks a value.
		jComboBoxT6Time.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jComboBoxT6TimeActionPerformed(evt);
			}
		});

		GroupLayout jPanel4Layout = new GroupLayout(
				jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout
				.setHorizontalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel4Layout
										.createSequentialGroup()
										.addGap(27, 27, 27)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel4Layout
																		.createSequentialGroup()
																		.addGap(28,
																				28,
																				28)
																		.addComponent(
																				jCheckBox1)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				jLabel21)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(
																				jComboBoxT6Time,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(8,
																				8,
																				8)
																		.addComponent(
																				jLabel20)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED,
																				167,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																jPanel4Layout
																		.createParallelGroup(
																				GroupLayout.Alignment.LEADING)
																		.addGroup(
																				jPanel4Layout
																						.createSequentialGroup()
																						.addComponent(
																								jLabel3)
																						.addPreferredGap(
																								LayoutStyle.ComponentPlacement.RELATED,
																								173,
																								GroupLayout.PREFERRED_SIZE))
																		.addGroup(
																				jPanel4Layout
																						.createSequentialGroup()
																						.addGroup(
																								jPanel4Layout
																										.createParallelGroup(
																												GroupLayout.Alignment.LEADING)
																										.addGroup(
																												jPanel4Layout
																														.createSequentialGroup()
																														.addGroup(
																																jPanel4Layout
																																		.createParallelGroup(
																																				GroupLayout.Alignment.LEADING)
																																		.addComponent(
																																				jLabel5)
																																		.addComponent(
																																				jLabel7)
																																		.addComponent(
																																				jLabel8))
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addGroup(
																																jPanel4Layout
																																		.createParallelGroup(
																																				GroupLayout.Alignment.LEADING)
																																		.addComponent(
																																				jTextFieldDbPassWord,
																																				GroupLayout.DEFAULT_SIZE,
																																				158,
																																				Short.MAX_VALUE)
																																		.addComponent(
																																				jTextFieldDbUser,
																																				GroupLayout.DEFAULT_SIZE,
																																				158,
																																				Short.MAX_VALUE)
																																		.addComponent(
																																				jTextFieldDbIP,
																																				GroupLayout.Alignment.TRAILING,
																																				GroupLayout.DEFAULT_SIZE,
																																				158,
																																				Short.MAX_VALUE))
																														.addGap(38,
																																38,
																																38))
																										.addGroup(
																												jPanel4Layout
																														.createSequentialGroup()
																														.addComponent(
																																jCheckBoxSale)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																jLabel4)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																jCheckBoxQUSALE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																jLabel6)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																jCheckBoxVoucher)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.RELATED)
																														.addComponent(
																																jLabel18)
																														.addGap(40,
																																40,
																																40)))
																		.addGroup(
																				jPanel4Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addGroup(
																								jPanel4Layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel12)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												jTextFieldAcctId,
																												GroupLayout.DEFAULT_SIZE,
																												152,
																												Short.MAX_VALUE))
																						.addGroup(
																								jPanel4Layout
																										.createSequentialGroup()
																										.addComponent(
																												jLabel13)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												jTextFieldDbAcctYear,
																												GroupLayout.DEFAULT_SIZE,
																												152,
																												Short.MAX_VALUE))
																						.addGroup(
																								jPanel4Layout
																										.createSequentialGroup()
																										.addComponent(
																												jCheckBoxPUVoucher)
																										.addPreferredGap(
																												LayoutStyle.ComponentPlacement.RELATED)
																										.addComponent(
																												jLabel19))
																						.addGroup(
																								jPanel4Layout
																										.createSequentialGroup()
																										.addGap(46,
																												46,
																												46)
																										.addGroup(
																												jPanel4Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.TRAILING)
																														.addComponent(
																																jButtonTestDB,
																																GroupLayout.PREFERRED_SIZE,
																																68,
																																GroupLayout.PREFERRED_SIZE)
																														.addComponent(
																																jButton1))
																										.addGap(39,
																												39,
																												39)
																										.addGroup(
																												jPanel4Layout
																														.createParallelGroup(
																																GroupLayout.Alignment.TRAILING,
																																false)
																														.addComponent(
																																jButton2,
																																GroupLayout.DEFAULT_SIZE,
																																GroupLayout.DEFAULT_SIZE,
																																Short.MAX_VALUE)
																														.addComponent(
																																jButtonSaveDb,
																																GroupLayout.DEFAULT_SIZE,
																																65,
																																Short.MAX_VALUE)))))))
										.addGap(248, 248, 248)));
		jPanel4Layout
				.setVerticalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel4Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jCheckBox1)
														.addComponent(jLabel21)
														.addComponent(jLabel20)
														.addComponent(
																jComboBoxT6Time,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(jLabel5)
														.addGroup(
																jPanel4Layout
																		.createParallelGroup(
																				GroupLayout.Alignment.BASELINE)
																		.addComponent(
																				jTextFieldDbIP,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				jTextFieldAcctId,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE)
																		.addComponent(
																				jLabel12)))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addGroup(
																jPanel4Layout
																		.createParallelGroup(
																				GroupLayout.Alignment.BASELINE)
																		.addComponent(
																				jLabel8)
																		.addComponent(
																				jTextFieldDbPassWord,
																				GroupLayout.PREFERRED_SIZE,
																				GroupLayout.DEFAULT_SIZE,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																jPanel4Layout
																		.createSequentialGroup()
																		.addGroup(
																				jPanel4Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								jLabel7)
																						.addComponent(
																								jTextFieldDbUser,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE)
																						.addComponent(
																								jLabel13)
																						.addComponent(
																								jTextFieldDbAcctYear,
																								GroupLayout.PREFERRED_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.PREFERRED_SIZE))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel4Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.BASELINE)
																						.addComponent(
																								jButtonSaveDb)
																						.addComponent(
																								jButtonTestDB))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)))
										.addGap(34, 34, 34)
										.addComponent(jLabel3)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.CENTER)
														.addComponent(jCheckBoxSale)
														.addComponent(jLabel4)
														.addComponent(jCheckBoxQUSALE)
														.addComponent(jLabel6)
														.addComponent(jCheckBoxVoucher)
														.addComponent(jLabel18)
														.addComponent(jCheckBoxPUVoucher)
														.addComponent(jLabel19))
										.addGap(18, 18, 18)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jButton1)
														.addComponent(jButton2))
										.addContainerGap(37, Short.MAX_VALUE)));

		// Sets only the name reported to accessibility tools; the visible label text is unchanged.
		jLabel5.getAccessibleContext().setAccessibleName("数 据 库IP:");

		jTabbedPane1.addTab("T6数据库参数", jPanel4);

		jPanel5.setBackground(new java.awt.Color(202, 206, 215));

		smsTestConnection.setBackground(new java.awt.Color(202, 206, 215));
		smsTestConnection.setText("测试");
		smsTestConnection
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						smsTestConnectionActionPerformed(evt);
					}
				});

		jLabel15.setText("账　　号: ");

		jButtonSMSRset.setBackground(new java.awt.Color(202, 206, 215));
		jButtonSMSRset.setText("取消");
		jButtonSMSRset.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSMSRsetActionPerformed(evt);
			}
		});

		jLabel16.setText("密　　码: ");

		jLabel17.setText("扩展号码: ");

		smsServiceControl.setBackground(new java.awt.Color(202, 206, 215));
		smsServiceControl.setText("启用短信服务");

		jButtonSaveSms.setBackground(new java.awt.Color(202, 206, 215));
		jButtonSaveSms.setText("保存");
		jButtonSaveSms.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonSaveSmsActionPerformed(evt);
			}
		});

		jLabelSMSHost.setForeground(new java.awt.Color(0, 51, 153));
		jLabelSMSHost.setText("短信帐户查询");
		// A plain label that acts as a link: clicks go to goSmsHost, and the constructor gives it
		// a hand cursor.
		jLabelSMSHost.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				goSmsHost(evt);
			}
		});

		GroupLayout jPanel5Layout = new GroupLayout(
				jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		jPanel5Layout
				.setHorizontalGroup(jPanel5Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel5Layout
										.createSequentialGroup()
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel5Layout
																		.createSequentialGroup()
																		.addGap(34,
																				34,
																				34)
																		.addGroup(
																				jPanel5Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								jLabel15,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jLabel16,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jLabel17,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE))
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel5Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								smsExtraNumber,
																								GroupLayout.DEFAULT_SIZE,
																								159,
																								Short.MAX_VALUE)
																						.addComponent(
																								smsPassword)
																						.addComponent(
																								smsName)))
														.addGroup(
																jPanel5Layout
																		.createSequentialGroup()
																		.addGap(337,
																				337,
																				337)
																		.addComponent(
																				jButtonSaveSms,
																				GroupLayout.PREFERRED_SIZE,
																				67,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(
																				LayoutStyle.ComponentPlacement.RELATED)
																		.addGroup(
																				jPanel5Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING,
																								false)
																						.addComponent(
																								smsTestConnection,
																								GroupLayout.DEFAULT_SIZE,
																								GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)
																						.addComponent(
																								jButtonSMSRset,
																								GroupLayout.DEFAULT_SIZE,
																								65,
																								Short.MAX_VALUE)))
														.addGroup(
																jPanel5Layout
																		.createSequentialGroup()
																		.addGap(34,
																				34,
																				34)
																		.addComponent(
																				smsServiceControl)
																		.addGap(37,
																				37,
																				37)
																		.addComponent(
																				jLabelSMSHost)))
										.addContainerGap(153, Short.MAX_VALUE)));
		jPanel5Layout
				.setVerticalGroup(jPanel5Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel5Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																smsServiceControl,
																GroupLayout.PREFERRED_SIZE,
																33,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																jLabelSMSHost))
										.addGap(29, 29, 29)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel15)
														.addComponent(
																smsName,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel16)
														.addComponent(
																smsTestConnection)
														.addComponent(
																smsPassword,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(
																jButtonSMSRset)
														.addComponent(
																jButtonSaveSms)
														.addComponent(
																smsExtraNumber,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel17))
										.addGap(129, 129, 129)));

		jTabbedPane1.addTab("短信设置", jPanel5);

		jLabel14.setText("短信参数为畅捷通短信服务平台相应参数，用于ＴＯＡ的短信提醒功能。");

		GroupLayout jPanel2Layout = new GroupLayout(
				jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout
				.setHorizontalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel2Layout
										.createSequentialGroup()
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addGroup(
																jPanel2Layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				jLabel9))
														.addGroup(
																jPanel2Layout
																		.createSequentialGroup()
																		.addGap(28,
																				28,
																				28)
																		.addGroup(
																				jPanel2Layout
																						.createParallelGroup(
																								GroupLayout.Alignment.LEADING)
																						.addComponent(
																								jLabel14)
																						.addComponent(
																								jLabel11)
																						.addComponent(
																								jLabel10)))
														.addGroup(
																jPanel2Layout
																		.createSequentialGroup()
																		.addContainerGap()
																		.addComponent(
																				jTabbedPane1,
																				GroupLayout.PREFERRED_SIZE,
																				634,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap()));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel2Layout
										.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabel9)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(jLabel10)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jLabel11,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE).addGap(4, 4, 4)
										.addComponent(jLabel14).addGap(18, 18,
												18)
										.addComponent(jTabbedPane1,
												GroupLayout.PREFERRED_SIZE, 321, GroupLayout.PREFERRED_SIZE)
										.addGap(10, 10, 10)));

		// Accessible names only; none of these strings are displayed.
		jLabel10.getAccessibleContext().setAccessibleName("web");
		jLabel11.getAccessibleContext().setAccessibleName("toa");
		jTabbedPane1.getAccessibleContext().setAccessibleName("参数设置");
		jLabel14.getAccessibleContext().setAccessibleName("sms");

		GroupLayout jPanel1Layout = new GroupLayout(
				jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jPanel2,
				GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				GroupLayout.PREFERRED_SIZE));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout.createSequentialGroup().addComponent(jPanel2,
						GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE).addContainerGap(
						GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		GroupLayout layout = new GroupLayout(
				this);
		this.setLayout(layout);
		// This panel's own layout shows jPanel1 at its preferred size and leaves a stretchable gap
		// of at least 142 pixels to its right.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout
						.createSequentialGroup()
						.addComponent(
								jPanel1,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addContainerGap(142, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addComponent(jPanel1,
						GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE).addContainerGap()));
	}

	/**
	 * Passes the chosen interval text to changeT6Time. Any failure, including a null selection,
	 * shows the stop-the-service notice, while the combo keeps showing the new value.
	 */
	private void jComboBoxT6TimeActionPerformed(ActionEvent evt) {
		try {
			ConsoleConfigure.getInstance().changeT6Time(
					jComboBoxT6Time.getSelectedItem().toString());
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "设置TOA与T6数据库同步失败!请停止服务后重试！",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		}

	}

	/**
	 * Writes the four approval flags together with the current database fields. jCheckBoxSale
	 * being enabled is the gate: it is enabled only after a successful database save or after a
	 * declined showChangeInfo reloaded the flags. The user must then confirm in showChangeInfo.
	 * Only SQLException becomes an error dialog; other exceptions propagate to Swing.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {

		if (!jCheckBoxSale.isEnabled()) {
			JOptionPane.showMessageDialog(null, "请先测试数据库相关参数!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// The fields are read again here rather than taken from the last save, so edits made after
		// saving are what updateToaControl receives.
		String dbserver = jTextFieldDbIP.getText();
		String dbUser = jTextFieldDbUser.getText();
		String dbpass = new String(jTextFieldDbPassWord.getPassword());
		String acctId = jTextFieldAcctId.getText();
		String acctYear = jTextFieldDbAcctYear.getText();

		if(showChangeInfo(dbserver, dbUser, dbpass, acctId, acctYear)){
			try {
				ServerInitor.getInstance().updateToaControl(
						jCheckBoxSale.isSelected(),
						jCheckBoxQUSALE.isSelected(),
						jCheckBoxVoucher.isSelected(),
						jCheckBoxPUVoucher.isSelected(), dbserver, dbUser,
						dbpass, acctId, acctYear);
				JOptionPane.showMessageDialog(null, "控制T6流程审批成功!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			} catch (SQLException e) {
				JOptionPane.showMessageDialog(null, "控制T6流程审批错误!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs ServerInitor.initT6DB after two checks: the database tab must have been saved in this
	 * session, and address, user, account id and year must be non-empty. The password may be
	 * empty, and no localhost check is made here, unlike testDbParam.
	 */
	private void initT6db(ActionEvent evt) {
		if (!isSave) {
			JOptionPane.showMessageDialog(null, "初始化前请保存数据库设置!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String dbserver = jTextFieldDbIP.getText();
		String dbUser = jTextFieldDbUser.getText();
		String dbpass = new String(jTextFieldDbPassWord.getPassword());
		String acctId = jTextFieldAcctId.getText();
		String acctYear = jTextFieldDbAcctYear.getText();

		if (dbserver.isEmpty()) {
			JOptionPane.showMessageDialog(null, "数据库地址错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (dbUser.isEmpty()) {
			JOptionPane.showMessageDialog(null, "数据库用户错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (acctId.isEmpty()) {
			JOptionPane.showMessageDialog(null, "帐套不能为空!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (acctYear.isEmpty()) {
			JOptionPane.showMessageDialog(null, "会议年度不能为空!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		try {
			// Only address, user and password are passed; account id and year are validated above
			// but not sent.
			ServerInitor.getInstance().initT6DB(dbserver, dbUser, dbpass);
			JOptionPane.showMessageDialog(null, "初始化成功。请在T6单据设置中调整订单显示和打印模板！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (SQLException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "初始化异常，请升级T6后重试！", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Opens the account page by asking the Windows shell to start it, so this only works where
	 * cmd.exe is available. Runtime.exec(String) splits the command on whitespace, so the runs of
	 * spaces act as single separators. An IOException is only printed, and the click then does
	 * nothing visible.
	 */
	private void goSmsHost(MouseEvent evt) {
		try {
			Runtime.getRuntime().exec("cmd.exe     /c     "
					+ "start     http://ccpup.chanjet.com/ ");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancel on the SMS tab: rereads the stored rows with the same steps as setSmsParam and
	 * overwrites unsaved edits. A field whose type has no row keeps its current text. The enable
	 * box is only ever switched on here, never off, even when smsStrat is false.
	 */
	private void jButtonSMSRsetActionPerformed(ActionEvent evt) {
		try {
			List<ConfigParam> listConfig = ConfigParamDao.getConfigParams();
			// Types match case-insensitively. If several rows share a type, the last one read
			// wins, because each match overwrites the field.
			for (ConfigParam param : listConfig) {
				if (StringUtils.equalsIgnoreCase("smslogonname",
						param.getfType())) {
					smsName.setText(EncodeUtil.decodeBase64(param.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smspassword",
						param.getfType())) {
					smsPassword.setText(EncodeUtil.decodeBase64(param
							.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smscmpyextendcode",
						param.getfType())) {
					smsExtraNumber.setText(EncodeUtil.decodeBase64(param
							.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smswebserviceaddr",
						param.getfType())) {
					smsServerAddr = EncodeUtil.decodeBase64(param.getfValue());
					continue;
				}
			}
			if (ConsoleConfigure.smsStrat) {
				smsServiceControl.setSelected(true); // 启用
			}
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Stores account, password and extension only after three gates pass. First, every field must
	 * be filled. Second, the web server must be stopped (webServerStatus 0) when the service is
	 * being enabled. Third, a live checkSmsConnection must return 0. Any other result is shown
	 * through checkSmsSatate and nothing is written.
	 */
	private void jButtonSaveSmsActionPerformed(ActionEvent evt) {

		if (checkInputState() == -1) {
			return;
		}
		if (smsServiceControl.isSelected()) {
			if (ConsoleConfigure.webServerStatus != 0) {
				JOptionPane.showMessageDialog(null, "请停止服务后启动短信服务", "提示",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		}
		int intValue = checkSmsConnection();
		if (intValue != 0) {
			checkSmsSatate(intValue);
			return;
		}
		// Each parameter gets a fresh random UUID as its id and a Base64-encoded value.
		ConfigParam smsNameC = new ConfigParam();
		ConfigParam smsPasswordC = new ConfigParam();
		ConfigParam smsExtraC = new ConfigParam();
		smsNameC.setFid(UUID.randomUUID().toString());
		smsPasswordC.setFid(UUID.randomUUID().toString());
		smsExtraC.setFid(UUID.randomUUID().toString());
		smsNameC.setfType("smslogonname");
		smsPasswordC.setfType("smspassword");
		smsExtraC.setfType("smscmpyextendcode");
		smsNameC.setfValue(EncodeUtil.encodeBase64(smsName.getText()));
		smsPasswordC
				.setfValue(EncodeUtil.encodeBase64(smsPassword.getText()));
		smsExtraC.setfValue(EncodeUtil.encodeBase64(smsExtraNumber.getText()));

		try {
			// 短信相关数据信息保存
			int smsNameInt = ConfigParamDao.isSmsInfoIsExist("smslogonname",
					smsNameC.getfValue());
			// A result of 1 from isSmsInfoIsExist leads to an update and -1 to an insert; any
			// other value writes nothing for that key.
			if (smsNameInt == 1) {
				ConfigParamDao.updateSmsConfig(smsNameC);
			} else if (smsNameInt == -1) {
				ConfigParamDao.saveSmsConfig(smsNameC);
			}

			// The existence check for the password uses the Base64 of the typed text. Only after
			// it is the value replaced by the Base64 of the 32-character MD5 hex, and that is what
			// gets updated or inserted. For example, typing abc is checked as encodeBase64("abc")
			// but stored as encodeBase64(encryptMd5("abc")).
			int smsPwdInt = ConfigParamDao.isSmsInfoIsExist("smspassword",
					smsPasswordC.getfValue());
			smsPasswordC.setfValue(EncodeUtil
					.encodeBase64(encryptMd5(smsPassword.getText())));
			if (smsPwdInt == 1) {
				ConfigParamDao.updateSmsConfig(smsPasswordC);
			} else if (smsPwdInt == -1) {
				ConfigParamDao.saveSmsConfig(smsPasswordC);
			}

			int smsExtraInt = ConfigParamDao.isSmsInfoIsExist(
					"smscmpyextendcode", smsExtraC.getfValue());
			if (smsExtraInt == 1) {
				ConfigParamDao.updateSmsConfig(smsExtraC);
			} else if (smsExtraInt == -1) {
				ConfigParamDao.saveSmsConfig(smsExtraC);
			}

			// 将短信服务启用状态写入console配置
			ConsoleConfigure console = ConsoleConfigure.getInstance();
			// Both calls receive the box state. An exception here or in any DAO call above shows
			// the save-failed dialog, and rows written before the failure stay written.
			console.saveSmsConf(smsServiceControl.isSelected());
			console.saveSmsStateToServer(smsServiceControl.isSelected());
			if (smsServiceControl.isSelected()) {
				JOptionPane.showMessageDialog(null, "保存成功,启动服务后生效!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(null, "保存成功!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "数据保存失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Runs the live check and shows its result without the empty-field checks that saving applies,
	 * so blank fields are sent to the service as they are.
	 */
	private void smsTestConnectionActionPerformed(ActionEvent evt) {
		int intValue = checkSmsConnection();
		checkSmsSatate(intValue);
	}

	/**
	 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters, or null if the
	 * algorithm or charset is unavailable. A null msg throws NullPointerException, which is not
	 * caught here.
	 */
	private String encryptMd5(String msg) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(msg.getBytes("UTF-8"));
			byte[] b = md5.digest();
			StringBuffer buf = new StringBuffer("");
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				// Java bytes are signed, so the value is lifted into 0..255 first: byte -1 becomes
				// 255 and prints as ff.
				if (i < 0) {
					i += 256;
				}
				// Values below 16 would otherwise print a single digit, so byte 10 would give a
				// instead of 0a and the result would be shorter than 32 characters.
				if (i < 16) {
					buf.append("0");
				}
				buf.append(Integer.toHexString(i));
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * testDbParam returns -1 after already showing its own validation message, so that case needs
	 * no branch here. On success the boxes' enabled state is left unchanged; only the failure
	 * paths disable them.
	 */
	private void jButtonTestDBActionPerformed(ActionEvent evt) {
		int iRet = testDbParam();
		if (iRet == 0) {
			if (testT6DbVar()) {
				JOptionPane.showMessageDialog(null, "连接数据库成功!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				showToaCheckbox(false);
				JOptionPane
						.showMessageDialog(
								null,
								"当前T6版本不支持本功能，请升级到T6 V6.1 2012-11-29 （补丁号：06.01.0.0127）及以后版本！ ",
								"提示", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (iRet == 1) {
			showToaCheckbox(false);
			JOptionPane.showMessageDialog(null, "数据库参数错误，连接数据库失败!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Pushes the box state through changeT6Comm. If that throws, the failure dialog appears but
	 * the box keeps the user's new state on screen.
	 */
	private void jCheckBox1ActionPerformed(ActionEvent evt) {
		try {
			ConsoleConfigure.getInstance().changeT6Comm(
					jCheckBox1.isSelected());
		} catch (Exception e) {
			JOptionPane
					.showMessageDialog(null, "设置TOA与T6数据库通讯失败!请停止服务后重试！",
							"提示", JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Full save path: validate and connect through testDbParam, and require testT6DbVar. Then
	 * store the settings through changeT6DbSet, the static ConsoleConfigure fields and saveConf.
	 * Finally read the current approval flags and enable their boxes. isSave becomes true only
	 * when every step succeeded.
	 */
	private void jButtonSaveDbActionPerformed(ActionEvent evt) {
		int iRet = testDbParam();
		if (iRet == 0) {
			if (testT6DbVar()) {
				String dbserver = jTextFieldDbIP.getText();
				String dbUser = jTextFieldDbUser.getText();
				String dbPass = new String(jTextFieldDbPassWord.getPassword());
				String acctId = jTextFieldAcctId.getText();
				String acctYear = jTextFieldDbAcctYear.getText();

				ConsoleConfigure.getInstance().changeT6DbSet(dbserver, dbUser,
						dbPass, acctId, acctYear);
				// The static fields are assigned before saveConf runs, so they hold the new values
				// for the rest of the session even if saveConf or getToaControl then fails.
				ConsoleConfigure.dbserver = dbserver;
				ConsoleConfigure.dbUser = dbUser;
				ConsoleConfigure.dbpass = dbPass;
				ConsoleConfigure.acctId = acctId;
				ConsoleConfigure.acctYear = acctYear;

				try {
					ConsoleConfigure.getInstance().saveConf();
					String strcontrol = ServerInitor.getInstance()
							.getToaControl(dbserver, dbUser, dbPass, acctId,
									acctYear);
					// A null string from getToaControl makes split throw inside setToaCheckBox.
					// That lands in the save-failed branch, and isSave stays unchanged.
					setToaCheckBox(strcontrol);
					showToaCheckbox(true);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(null, "数据保存失败", "提示",
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}

				JOptionPane.showMessageDialog(null, "保存成功，重启服务后生效!", "提示",
						JOptionPane.INFORMATION_MESSAGE);
				isSave = true;
			} else {
				JOptionPane.showMessageDialog(null, "当前T6版本不支持本功能，请升级到最新版本",
						"提示", JOptionPane.INFORMATION_MESSAGE);
			}
		} else if (iRet == 1) {
			JOptionPane.showMessageDialog(null, "数据库参数错误，连接数据库失败!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Shows the host input rules only; it reads and changes nothing.
	 */
	private void jButtonHelpMouseClicked(MouseEvent evt) {

		JOptionPane
				.showMessageDialog(
						null,
						"请输入IP或域名,必须能够通过输入的IP或域名访问到本机器.如:192.168.0.100或oa.demo.com,禁止使用127.0.0.1",
						"提示", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Restores host and port from the ConsoleConfigure statics. Unlike initComp, an empty stored
	 * host is restored as empty rather than replaced by the local address.
	 */
	private void jButtonCancelClicked(MouseEvent evt) {

		jTextFieldWEB.setText(ConsoleConfigure.webPort);
		jTextFieldHost.setText(ConsoleConfigure.webHost);
	}

	private void smsTestConnectionClicked(MouseEvent evt) {

		int intValue = checkSmsConnection();
		checkSmsSatate(intValue);
	}

	/**
	 * Maps the codes from checkSmsConnection to messages. 0 is success. 1 to 4 can come from the
	 * service's leading digit, and 4 also from an extension mismatch. -1, or any other value,
	 * shows the generic failure.
	 */
	private void checkSmsSatate(int intValue) {
		switch (intValue) {
		case 0:
			JOptionPane.showMessageDialog(null, "连接成功", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case 1:
			JOptionPane.showMessageDialog(null, "您的账号选用的扩展号码处于欠费状态",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			break;
		case 2:
			JOptionPane.showMessageDialog(null, "您没有选择扩展号", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case 3:
			JOptionPane.showMessageDialog(null, "用户名或密码不正确", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		case 4:
			JOptionPane.showMessageDialog(null, "扩展号码错误", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		default:
			JOptionPane.showMessageDialog(null, "查询失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			break;
		}
	}

	// 检测短信连接状态
	private int checkSmsConnection() {
		// Calls the checkExtendCode operation at smsServerAddr, first with the name and plain
		// password. If the reply's leading digit is not 0, it retries once with the password's MD5
		// hex. A 0 reply must be longer than four characters, and its last four characters must
		// equal the extension field. For example, reply 0xxxx1234 with extension 1234 returns 0,
		// with extension 5678 returns 4, reply 0123 returns -1, and reply 3x returns 3.
		Object[] result;
		String returnValue;
		try {
			Client c = new Client(new URL(smsServerAddr));
			result = c.invoke("checkExtendCode", new String[] {
					smsName.getText(), smsPassword.getText() });
			returnValue = (String) result[0];
			int intValue = Integer.valueOf(returnValue.substring(0, 1));
			// 返回的第一位整形即为执行结果
			if (intValue != 0) {
				// The second attempt replaces only the password argument; its leading digit
				// replaces the first attempt's result entirely.
				result = c.invoke("checkExtendCode", new String[] {
						smsName.getText(),
						encryptMd5(smsPassword.getText()) });
				returnValue = (String) result[0];
				intValue = Integer.valueOf(returnValue.substring(0, 1));
			}

			if (intValue != 0) { // 状态不等于0,说明未设置成功
				return intValue;
			} else {
				// A reply of four characters or fewer cannot hold a status plus a four-character
				// extension, so it counts as a failure.
				if (returnValue.length() <= 4) {
					return -1;
				}
				int rLength = returnValue.length();
				String extraNumber = returnValue.substring(rLength - 4);
				if (StringUtils.equals(extraNumber, smsExtraNumber.getText())) {
					return intValue;
				} else {
					return 4;
				}
			}

		} catch (Exception e) {
			// A null or malformed address, an unreachable service, an empty result, a reply whose
			// first character is not a digit, or an empty reply all end here and yield -1.
			e.printStackTrace();
		}
		return -1;
	}

	
	
	// 检查输入完整性
	private int checkInputState() {
		// Returns -1 after naming the first empty field, and 1 when all three have text.
		// Whitespace-only input passes.
		if (smsName.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "请输入账号", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (smsPassword.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "请输入密码", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (smsExtraNumber.getText().isEmpty()) {
			JOptionPane.showMessageDialog(null, "请输入扩展号码", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		return 1;
	}

	/**
	 * web端口修改
	 * 
	 * @param evt
	 */
	private void saveServClicked(MouseEvent evt) {
		// Validates host and port, then stores them through ServerConfiger and applies them with
		// changeMobileSet.
		String webHost = jTextFieldHost.getText();

		// 检查URL状态
		if (webHost.toLowerCase().startsWith("http")) {
			JOptionPane.showMessageDialog(null, "WEB地址错误!WEB地址不包含http://",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		if (!com.e3.console.pubsub.StringUtils.checkUrl(webHost) || webHost.equals("127.0.0.1")) {// 排除本地地址
			JOptionPane.showMessageDialog(null, "WEB地址错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		// 检查是否和原端口相同
		if (!jTextFieldWEB.getText().equals(ConsoleConfigure.webPort)) {
			if (ServerUtil.checkPort(jTextFieldWEB.getText())) {
				JOptionPane.showMessageDialog(null, "WEB端口'"
						+ jTextFieldWEB.getText() + "'已被占用,请尝试其它端口 !", "提示",
						JOptionPane.INFORMATION_MESSAGE);
				return;
			}
		} else {
			if (ConsoleConfigure.webServerStatus == 1
					|| ConsoleConfigure.webServerStatus == 2) {
				// 等启动或等停止时不做端口检查
			} else {

				if (ServerUtil.checkPort(jTextFieldWEB.getText())) {
					JOptionPane.showMessageDialog(null, "WEB端口'"
							+ jTextFieldWEB.getText() + "'已被占用,请尝试其它端口 !",
							"提示", JOptionPane.INFORMATION_MESSAGE);
					return;
				}

			}
		}
		String newWebPort = jTextFieldWEB.getText();
		// The socket and modem values are fixed literals and are written with every save, whatever
		// was stored before.
		String newSoketPort = "11227";
		String newModemPort = "com1";
		// 保存至console配置
		ServerConfiger.getInstance().saveConf(newWebPort, newSoketPort,
				newModemPort, webHost);
		ConsoleConfigure.getInstance().changeMobileSet(); // 修改配置内容
		// Unlike the other dialogs, which use a null parent, this one is parented to the panel, so
		// it is positioned over this window.
		JOptionPane.showMessageDialog(this, "保存成功!重启服务后生效!", "提示",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Fills the fields from the ConsoleConfigure statics, then loads the SMS rows. A null or empty
	 * stored host is replaced by this machine's address from InetAddress.getLocalHost. Everything
	 * is inside one try, so if getLocalHost or any later step throws, the remaining fields and the
	 * SMS values stay unloaded and only a stack trace is printed.
	 */
	public void initComp() {

		try { // 初始化IP和端口
			if (ConsoleConfigure.webHost == null
					|| ConsoleConfigure.webHost.isEmpty()
					|| ConsoleConfigure.webHost == "") {
				InetAddress thisIp = InetAddress.getLocalHost();
				jTextFieldHost.setText(thisIp.getHostAddress());
			} else {
				jTextFieldHost.setText(ConsoleConfigure.webHost);
			}

			// setSelected on a check box does not fire its ActionListener, so changeT6Comm is not
			// called here. setSelectedItem on the combo, by contrast, can call changeT6Time.
			jCheckBox1.setSelected(ConsoleConfigure.t6Comm);
			jComboBoxT6Time.setSelectedItem(ConsoleConfigure.t6time);

			jTextFieldDbIP.setText(ConsoleConfigure.dbserver);
			jTextFieldDbUser.setText(ConsoleConfigure.dbUser);
			jTextFieldDbPassWord.setText(ConsoleConfigure.dbpass);
			jTextFieldAcctId.setText(ConsoleConfigure.acctId);
			jTextFieldDbAcctYear.setText(ConsoleConfigure.acctYear);

			setSmsParam();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every ConfigParam row and decodes the four SMS types into the fields and
	 * smsServerAddr; rows of other types are skipped. smsStrat can only switch the enable box on.
	 * SQLException and ClassNotFoundException show a dialog; any other exception propagates to the
	 * caller.
	 */
	private void setSmsParam() {
		try {
			List<ConfigParam> listConfig = ConfigParamDao.getConfigParams();
			for (ConfigParam param : listConfig) {
				if (StringUtils.equalsIgnoreCase("smslogonname",
						param.getfType())) {
					smsName.setText(EncodeUtil.decodeBase64(param.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smspassword",
						param.getfType())) {
					smsPassword.setText(EncodeUtil.decodeBase64(param
							.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smscmpyextendcode",
						param.getfType())) {
					smsExtraNumber.setText(EncodeUtil.decodeBase64(param
							.getfValue()));
					continue;
				}
				if (StringUtils.equalsIgnoreCase("smswebserviceaddr",
						param.getfType())) {
					smsServerAddr = EncodeUtil.decodeBase64(param.getfValue());
					continue;
				}
			}
			if (ConsoleConfigure.smsStrat) {
				smsServiceControl.setSelected(true); // 启用
			}
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(null, "短信数据初始化失败", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			e.printStackTrace();
		}
	}

	public int testDbParam() {
		String dbserver = jTextFieldDbIP.getText();
		String dbUser = jTextFieldDbUser.getText();
		String dbpass = new String(jTextFieldDbPassWord.getPassword());
		String acctId = jTextFieldAcctId.getText();
		String acctYear = jTextFieldDbAcctYear.getText();

		if (dbserver.isEmpty()) {
			JOptionPane.showMessageDialog(null, "数据库地址错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (dbserver.equalsIgnoreCase("127.0.0.1")
				|| dbserver.equalsIgnoreCase("localhost")) {
			JOptionPane.showMessageDialog(null, "数据库地址请使用分配的IP地址或机器名!",
					"提示", JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (dbUser.isEmpty()) {
			JOptionPane.showMessageDialog(null, "数据库用户错误!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (acctId.isEmpty()) {
			JOptionPane.showMessageDialog(null, "帐套不能为空!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}
		if (acctYear.isEmpty()) {
			JOptionPane.showMessageDialog(null, "会议年度不能为空!", "提示",
					JOptionPane.INFORMATION_MESSAGE);
			return -1;
		}

		String dbname = "UFDATA_" + acctId + "_" + acctYear;
		if (ServerInitor.getInstance()
				.testT6Conn(dbserver, dbUser, dbpass, dbname)) {
			return 0;
		}
		return 1;
	}

	/**
	 * Builds the same database name as testDbParam from the current fields and asks testT6Var. It
	 * does no validation of its own, and both callers run it only after testDbParam returned 0.
	 */
	public boolean testT6DbVar() {
		String dbname = "UFDATA_" + jTextFieldAcctId.getText() + "_"
				+ jTextFieldDbAcctYear.getText();
		return ServerInitor.getInstance().testT6Var(jTextFieldDbIP.getText(),
				jTextFieldDbUser.getText(),
				new String(jTextFieldDbPassWord.getPassword()), dbname);
	}

	/**
	 * initComponents must run first because initComp writes into the widgets it creates. In the
	 * other order the first field access would throw, initComp would catch and print it, and the
	 * panel would stay unfilled.
	 */
	public T6ConfigPanel(JFrame consoleFrame) {
		this.consoleFrame = consoleFrame;
		initComponents();
		initComp();
		jLabelSMSHost.setCursor(new Cursor(Cursor.HAND_CURSOR)); // 鼠标修改为小手
	}

	/**
	 * Enables or disables all four approval boxes together; their enabled state also serves as the
	 * gate in jButton2ActionPerformed.
	 */
	public void showToaCheckbox(boolean hasEnabled) {
		jCheckBoxSale.setEnabled(hasEnabled);
		jCheckBoxQUSALE.setEnabled(hasEnabled);
		jCheckBoxVoucher.setEnabled(hasEnabled);
		jCheckBoxPUVoucher.setEnabled(hasEnabled);
	}

	/**
	 * Parses up to four semicolon-separated flags for jCheckBoxSale, jCheckBoxQUSALE,
	 * jCheckBoxVoucher and jCheckBoxPUVoucher, in that order. Boolean accepts only true in any
	 * case, and anything else gives false. A missing position throws an index error, which is
	 * caught and becomes false. For example, "true;FALSE;True" selects the first and third boxes
	 * and clears the second and the fourth, which is absent. A null checklist throws from split.
	 */
	public void setToaCheckBox(String checklist) {
		String[] checks = checklist.split(";");
		boolean isSale = false;
		boolean isquSale = false;
		boolean isVoucher = false;
		boolean ispuVoucher = false;
		try {
			isSale = new Boolean(checks[0].toLowerCase());
		} catch (Exception e) {
			isSale = false;
		}
		try {
			isquSale = new Boolean(checks[1].toLowerCase());
		} catch (Exception e) {
			isquSale = false;
		}
		try {
			isVoucher = new Boolean(checks[2].toLowerCase());
		} catch (Exception e) {
			isVoucher = false;
		}
		try {
			ispuVoucher = new Boolean(checks[3].toLowerCase());
		} catch (Exception e) {
			ispuVoucher = false;
		}

		jCheckBoxSale.setSelected(isSale);
		jCheckBoxQUSALE.setSelected(isquSale);
		jCheckBoxVoucher.setSelected(isVoucher);
		jCheckBoxPUVoucher.setSelected(ispuVoucher);

	}
	
	/**
	 * Asks for confirmation and returns true only on Yes. No, or closing the dialog, reloads the
	 * flags with getToaControl and enables the boxes, so the screen again shows the stored state.
	 * If that reload throws SQLException, it is printed and the boxes keep the rejected choices.
	 * The connection arguments are used only for this reload.
	 */
	public boolean showChangeInfo(String dbserver, String dbUser, String dbPass, String acctId,
			String acctYear) {
		if (JOptionPane.showConfirmDialog(null, "此参数会修改T6业务单据流程走向，您确定要修改吗？", "是否继续",
				JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
			// 获取toa控制情况
			try {
				String strcontrol = ServerInitor.getInstance().getToaControl(dbserver, dbUser,
						dbPass, acctId, acctYear);
				setToaCheckBox(strcontrol);
				showToaCheckbox(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			return true;
		}
	}
	
}
