/*
 * Tests the T6 settings panel, and the ServerInitor and ConsoleConfigure calls behind it, against
 * T6 databases that mssqlstub.T6SqlServer sets up for a random account number. setUp creates that
 * account's data and saves the current SMS rows of config_param. cleanUp removes the T6_PARAM row,
 * the period row and the account database and puts the saved SMS rows back, so the shared OA
 * database ends as it began. Each test switches the home to T6 mode through t6Home, drives private
 * Swing fields and handlers by reflection, and checks results with sql and rows.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.console.manager.ServerInitor;
import com.e3.console.ui.T6ConfigPanel;
import com.e3.utils.EncodeUtil;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The T6 settings panel against the T6 SQL Server stand-in (stubs/t6sqlserver) holding an account of the run's own. The
 * panel's handlers end in a message box, which throws HeadlessException here after their work is done.
 */
public class T6ConfigTest {
	static {
		// Set in a static block so it is in place before any test builds a panel; the handlers'
		// message boxes then throw HeadlessException instead of opening windows.
		System.setProperty("java.awt.headless", "true");
	}
	/** this machine, under a name the panel accepts (it refuses 127.0.0.1 and localhost) */
	private static final String HOST = "127.0.0.2";
	/** an account of this run's own, apart from other runs on the same MariaDB */
	private static final String ACCT = String.valueOf(100 + new java.util.Random().nextInt(900));
	/**
	 * The account database's name; account 123, for example, gives ufdata_123_2015. cleanUp drops
	 * it.
	 */
	private static final String DB = "ufdata_" + ACCT + "_2015";
	/**
	 * The config_param types of the SMS settings; the four ? placeholders in setUp and cleanUp
	 * match its length.
	 */
	private static final String[] SMS_TYPES = { "smslogonname", "smspassword", "smscmpyextendcode", "smswebserviceaddr" };
	private final String tag = "t6settest-" + UUID.randomUUID().toString().substring(0, 8);
	/**
	 * Each entry is fid,ftype,fvalue as rows joins them, restored by cleanUp.
	 */
	private final List<String> smsRowsBefore = new ArrayList<String>();
	private Process platform;

	@Before
	public void setUp() throws Exception {
		// The account, its year, and the database user and password that the panel is later filled
		// with.
		mssqlstub.T6SqlServer.setup(ACCT, 2015, "e3", "e3");
		// The cast passes the array itself as the varargs, so each type binds to one placeholder.
		smsRowsBefore.addAll(rows("OA", "select fid,ftype,fvalue from config_param where ftype in (?,?,?,?)", (Object[]) SMS_TYPES));
	}

	@After
	public void cleanUp() throws Exception {
		if (platform != null) {
			platform.destroy();
			platform.waitFor(10, TimeUnit.SECONDS);
		}
		sql("OA", "delete from T6_PARAM where ACCT_SERVER=?", HOST);
		sql("ufsystem", "delete from ua_period where cAcc_Id=?", ACCT);
		sql("OA", "drop database " + DB);
		// Deleting and then re-inserting restores the rows exactly; split with limit 3 keeps any
		// comma inside the value.
		sql("OA", "delete from config_param where ftype in (?,?,?,?)", (Object[]) SMS_TYPES);
		for (String row : smsRowsBefore) {
			sql("OA", "insert into config_param (fid,ftype,fvalue) values (?,?,?)", (Object[]) row.split(",", 3));
		}
	}

	/** Test connects; Save fills T6_PARAM, t6.hibernate.config.xml and config.properties and ticks the boxes as stored. */
	@Test
	public void testAndSaveDatabase() throws Exception {
		// Sets one flag true beforehand, so after save only the second box (QUSALE) should show
		// ticked.
		sql(DB, "update accinformation set cValue='true' where cName='bSAQuoMainOutCheck'");
		File home = t6Home();
		T6ConfigPanel panel = new T6ConfigPanel(null);
		fill(panel, HOST, "e3", "e3");
		// 0 from testDbParam marks a working connection; the wrong password further down gives 1.
		assertEquals(0, panel.testDbParam());
		assertTrue(panel.testT6DbVar());

		click(panel, "jButtonSaveDb");
		assertEquals("[" + ACCT + ",2015]", rows("OA", "select ACCT_ID,ACCT_YEAR from T6_PARAM where ACCT_ID=?", ACCT).toString());
		assertEquals(ACCT, ConsoleHome.props(home).getProperty("acctId"));
		// After a successful save the boxes are enabled and show the stored flags.
		assertEquals("[false, true, false, false]", boxes(panel, true));
		String conf = FileUtils.readFileToString(new File(ConsoleConfigure.serverExtraT6HibConfPath), "UTF-8");
		// Only the server name changes in the written URL; port 1433 and the ufsystem database
		// stay fixed.
		assertTrue(conf, conf.contains(">jdbc:jtds:sqlserver://" + HOST + ":1433;DatabaseName=ufsystem;SelectMethod=cursor<"));
		// a restart reads the settings back into the panel
		ConsoleConfigure.dbserver = null;
		ConsoleConfigure.getInstance().init();
		T6ConfigPanel again = new T6ConfigPanel(null);
		assertEquals(HOST + ",e3,e3," + ACCT + ",2015", text(again, "jTextFieldDbIP") + "," + text(again, "jTextFieldDbUser") + ","
				+ text(again, "jTextFieldDbPassWord") + "," + text(again, "jTextFieldAcctId") + "," + text(again, "jTextFieldDbAcctYear"));

		// a failed test disables the boxes again
		fill(panel, HOST, "e3", "wrong");
		assertEquals(1, panel.testDbParam());
		// Clicking Test with the bad password disables the boxes but keeps their ticks.
		click(panel, "jButtonTestDB");
		assertEquals("[false, true, false, false]", boxes(panel, false));
	}

	/** Yes writes the boxes to AccInformation (updateToaControl); No reloads them (getToaControl); untested boxes write nothing. */
	@Test
	public void toaControl() throws Exception {
		t6Home();
		T6ConfigPanel panel = new T6ConfigPanel(null);
		fill(panel, HOST, "e3", "e3");
		// jButton2 is clicked on untested settings, so every flag of the account must still read
		// false.
		click(panel, "jButton2");
		assertEquals("[false]", rows(DB, "select distinct cValue from accinformation").toString());

		// True for the first and fourth boxes makes exactly bPUAppVouchOutCheck and
		// bSOSOMainOutCheck true. Reading them back through getToaControl must tick the same two
		// boxes.
		ServerInitor.getInstance().updateToaControl(true, false, false, true, HOST, "e3", "e3", ACCT, "2015");
		assertEquals("[PU,bPOPomainOutCheck,false, PU,bPUAppVouchOutCheck,true, SA,bCreditCheck,false, SA,bSAQuoMainOutCheck,false,"
				+ " SA,bSOSOMainOutCheck,true]", rows(DB, "select cSysID,cName,cValue from accinformation order by cSysID,cName").toString());
		panel.setToaCheckBox(ServerInitor.getInstance().getToaControl(HOST, "e3", "e3", ACCT, "2015"));
		assertEquals("[true, false, false, true]", boxes(panel, false));
	}

	/** Init makes the external approval items of the four order templates deletable and hidden, shown and printed alike. */
	@Test
	public void initT6() throws Exception {
		t6Home();
		ConsoleConfigure.getInstance().changeT6DbSet(HOST, "e3", "e3", ACCT, "2015");
		T6ConfigPanel panel = new T6ConfigPanel(null);
		fill(panel, HOST, "e3", "e3");
		// isSave is forced to true so the init button acts as if the settings had been saved,
		// without a save click.
		Field saved = T6ConfigPanel.class.getDeclaredField("isSave");
		saved.setAccessible(true);
		saved.set(panel, true);
		click(panel, "jButton1");
		for (String table : new String[] { "voucheritems", "voucheritems_prn" }) {
			// Rows whose fieldname contains cout: card 01 ends with CANDELETE 0, CanNotSelect 1,
			// SHOWIT 0, while cards 16, 17, 27 and 88 end with 1, 0, 0. Every other row must be 0,
			// 0, 1. Both tables must match.
			assertEquals(table, "[01,0,1,0, 16,1,0,0, 17,1,0,0, 27,1,0,0, 88,1,0,0]", rows(DB, "select distinct cardnum,CANDELETE,CanNotSelect,SHOWIT"
					+ " from " + table + " where fieldname like '%cout%' order by cardnum").toString());
			assertEquals(table, "[0,0,1]", rows(DB, "select distinct CANDELETE,CanNotSelect,SHOWIT from " + table
					+ " where fieldname not like '%cout%'").toString());
		}
	}

	/** The T6 communication box and the sync time are written to serverextra.xml and read back by init. */
	@Test
	public void t6CommAndTime() throws Exception {
		t6Home();
		T6ConfigPanel panel = new T6ConfigPanel(null);
		// No save click follows: the tick and the combo selection on their own must reach
		// serverextra.xml.
		click(panel, "jCheckBox1");
		((JComboBox<?>) field(panel, "jComboBoxT6Time")).setSelectedItem("10");
		String extra = FileUtils.readFileToString(new File(ConsoleConfigure.serverExtraFilePath), "UTF-8");
		assertTrue(extra, extra.contains("key=\"t6comm\" value=\"true\"") && extra.contains("key=\"t6time\" value=\"10\""));
		// Cleared so that both values asserted after init come from the file.
		ConsoleConfigure.t6Comm = null;
		ConsoleConfigure.getInstance().init();
		assertEquals(Boolean.TRUE, ConsoleConfigure.t6Comm);
		assertEquals("10", ConsoleConfigure.t6time);
	}

	/** The SMS account is checked at the platform stand-in (0 connected, 3 wrong password) and saved Base64, the password as its MD5. */
	@Test
	public void smsAccount() throws Exception {
		t6Home();
		// The stub listens on port 18181, records to a tag-named temp file and accepts account
		// toa01 with password pw01 and extension 1234.
		platform = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/smsplatform/SmsPlatform.java",
				"18181", FileUtils.getTempDirectoryPath() + "/" + tag + ".txt", "toa01", "pw01", "1234").redirectErrorStream(true).start();
		// Reading one line waits until the stub is listening before the panel connects.
		new BufferedReader(new InputStreamReader(platform.getInputStream())).readLine();
		sql("OA", "delete from config_param where ftype in (?,?,?,?)", (Object[]) SMS_TYPES);
		// Only the service address row is seeded, Base64 encoded, and the panel built next reads
		// it from there.
		sql("OA", "insert into config_param (fid,ftype,fvalue) values (?,?,?)", tag, "smswebserviceaddr",
				EncodeUtil.encodeBase64("http://127.0.0.1:18181/services/SmsService?wsdl"));
		T6ConfigPanel panel = new T6ConfigPanel(null);
		sms(panel, "toa01", "wrong", "1234");
		assertEquals(3, call(panel, "checkSmsConnection"));
		sms(panel, "toa01", "pw01", "9999");
		// A right password with a wrong extension gives 4, apart from the 3 for a wrong password.
		assertEquals(4, call(panel, "checkSmsConnection"));
		sms(panel, "toa01", "pw01", "1234");
		assertEquals(0, call(panel, "checkSmsConnection"));

		click(panel, "jButtonSaveSms");
		// Values are decoded before the compare. The password is kept as the lowercase hex MD5 of
		// pw01, never as plain text.
		assertEquals("[smscmpyextendcode,1234, smslogonname,toa01, smspassword," + md5("pw01") + "]",
				decoded(rows("OA", "select ftype,fvalue from config_param where ftype like 'sms%' and ftype<>'smswebserviceaddr' order by ftype")));
		// the stored account, read back by a new panel, still connects
		assertEquals(0, call(new T6ConfigPanel(null), "checkSmsConnection"));
	}

	/** setToaCheckBox: "true" in any case ticks a box; other text or a missing position leaves it unticked. */
	@Test
	public void toaCheckBoxParsing() throws Exception {
		t6Home();
		T6ConfigPanel panel = new T6ConfigPanel(null);
		// Positions are split on ';': TRUE ticks the first box, yes does not tick the second, true
		// ticks the third, and the missing fourth stays off.
		panel.setToaCheckBox("TRUE;yes;true");
		assertEquals("[true, false, true, false]", boxes(panel, false));
		// Empty text leaves all four unticked.
		panel.setToaCheckBox("");
		assertEquals("[false, false, false, false]", boxes(panel, false));
	}

	/** getT6DbSet takes the server between "://" and ":1433" of the Hibernate URL, with its user and password. */
	@Test
	public void t6DbSetParsing() throws Exception {
		t6Home();
		File conf = new File(ConsoleConfigure.serverExtraT6HibConfPath);
		// Replaces the host and fills the empty password element with p;w, whose ';' must not be
		// taken as a separator. The user sa comes from the built file.
		FileUtils.writeStringToFile(conf, FileUtils.readFileToString(conf, "UTF-8").replace("127.0.0.1:1433", "t6db.example:1433")
				.replace("<property name=\"connection.password\"></property>", "<property name=\"connection.password\">p;w</property>"), "UTF-8");
		ConsoleConfigure.getInstance().getT6DbSet();
		assertEquals("t6db.example|sa|p;w", ConsoleConfigure.dbserver + "|" + ConsoleConfigure.dbUser + "|" + ConsoleConfigure.dbpass);
	}

	/** getToaControl: each flag is "false" unless its row sets it, and all are when the server refuses. */
	@Test
	public void toaControlDefaults() throws Exception {
		// With every flag true and bPOPomainOutCheck deleted, only the third position reads false,
		// which places that row there.
		sql(DB, "update accinformation set cValue='true'");
		sql(DB, "delete from accinformation where cName='bPOPomainOutCheck'");
		assertEquals("true;true;false;true", ServerInitor.getInstance().getToaControl(HOST, "e3", "e3", ACCT, "2015"));
		// A refused login gives false for all four positions.
		assertEquals("false;false;false;false", ServerInitor.getInstance().getToaControl(HOST, "e3", "wrong", ACCT, "2015"));
	}

	private static File t6Home() throws Exception {
		File home = ConsoleHome.open();
		File extra = new File(ConsoleConfigure.serverExtraFilePath);
		// Switching the mode in serverextra.xml and running init again makes the console use the
		// T6 settings, including serverExtraT6HibConfPath.
		FileUtils.writeStringToFile(extra, FileUtils.readFileToString(extra, "UTF-8").replace("mode=\"E3\"", "mode=\"T6\""), "UTF-8");
		ConsoleConfigure.getInstance().init();
		return home;
	}

	private static void fill(T6ConfigPanel panel, String server, String user, String pass) throws Exception {
		String[] names = { "jTextFieldDbIP", "jTextFieldDbUser", "jTextFieldDbPassWord", "jTextFieldAcctId", "jTextFieldDbAcctYear" };
		String[] values = { server, user, pass, ACCT, "2015" };
		for (int i = 0; i < names.length; i++) {
			((JTextComponent) field(panel, names[i])).setText(values[i]);
		}
	}

	private static void sms(T6ConfigPanel panel, String name, String pass, String ext) throws Exception {
		((JTextComponent) field(panel, "smsName")).setText(name);
		((JTextComponent) field(panel, "smsPassword")).setText(pass);
		((JTextComponent) field(panel, "smsExtraNumber")).setText(ext);
	}

	/** The four TOA boxes' ticks, after checking that they are all enabled or all disabled. */
	private static String boxes(T6ConfigPanel panel, boolean enabled) throws Exception {
		List<Boolean> ticks = new ArrayList<Boolean>();
		for (String name : new String[] { "jCheckBoxSale", "jCheckBoxQUSALE", "jCheckBoxVoucher", "jCheckBoxPUVoucher" }) {
			JCheckBox box = (JCheckBox) field(panel, name);
			// enabled is asserted box by box, so a mismatch names the box.
			assertEquals(name, enabled, box.isEnabled());
			ticks.add(box.isSelected());
		}
		return ticks.toString();
	}

	/** Clicks a button; its handler's closing message box cannot open here. */
	private static void click(T6ConfigPanel panel, String button) throws Exception {
		// Only HeadlessException is swallowed; any other failure in a handler still fails the
		// test.
		try {
			((AbstractButton) field(panel, button)).doClick();
		} catch (HeadlessException e) {
		}
	}

	private static String text(T6ConfigPanel panel, String name) throws Exception {
		return ((JTextComponent) field(panel, name)).getText();
	}

	private static Object field(T6ConfigPanel panel, String name) throws Exception {
		Field f = T6ConfigPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(panel);
	}

	private static Object call(T6ConfigPanel panel, String name) throws Exception {
		Method m = T6ConfigPanel.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(panel);
	}

	private static String decoded(List<String> rows) {
		List<String> out = new ArrayList<String>();
		for (String row : rows) {
			// Splits at the first comma: the type stays as it is and the rest is Base64 decoded.
			out.add(row.substring(0, row.indexOf(',') + 1) + EncodeUtil.decodeBase64(row.substring(row.indexOf(',') + 1)));
		}
		return out.toString();
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
			// %02x keeps leading zeros, so each byte gives two hex characters and the digest gives
			// 32 in all.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Every database, ufsystem and the account database included, is opened on the same local
	 * MySQL server as user e3.
	 */
	private static Connection db(String name) throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/" + name, "e3", "e3");
	}

	private static void sql(String dbName, String sql, Object... args) throws Exception {
		try (Connection c = db(dbName); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// Placeholders are numbered from 1; setObject binds strings and numbers alike.
				ps.setObject(i + 1, args[i]);
			}
			ps.execute();
		}
	}

	/** Each row's columns joined by ",". */
	private static List<String> rows(String dbName, String sql, Object... args) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = db(dbName); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// The first column must be non-NULL because it seeds the builder; later NULL
				// columns print as null.
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(',').append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
