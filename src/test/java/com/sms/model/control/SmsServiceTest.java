/*
 * Runs the SMS service as a separate JVM on a per-test copy of the installed home and checks it
 * through the database and its stop socket. Each test first writes config_param and sms_base rows
 * whose fids start with a random tag. It then flips sendsms and the mode in the copy's server.xml
 * and serverextra.xml and starts the service with the copy as smsbasehome. Finally it waits on the
 * service log and on the issend column. Helper processes run from the stubs folder (a serial modem
 * behind socat, an HTTP platform) write what they receive to record files that the asserts read.
 * cleanUp kills every process, newest first, and then deletes the tagged rows and the temporary
 * directory.
 */
package com.sms.model.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The SMS service as a process started from a copy of the home: start and stop on port 11228,
 * sending in E3 mode through the modem stand-in and in T6 mode through the platform stand-in.
 */
public class SmsServiceTest {
	/**
	 * Package-visible because SmsDaoTest reuses sql, and with it this database.
	 */
	static final String DB = "jdbc:mysql://127.0.0.1:3306/OA?useUnicode=true&characterEncoding=UTF-8";
	private final String tag = "smstest-" + UUID.randomUUID().toString().substring(0, 8);
	private final List<Process> processes = new ArrayList<Process>();
	private File dir;
	private File home;

	@Before
	public void copyHome() throws Exception {
		dir = Files.createTempDirectory("smstest").toFile();
		home = new File(dir, "home");
		FileUtils.copyDirectory(new File(System.getProperty("e3home")), home);
	}

	@After
	public void cleanUp() throws Exception {
		for (Process p : processes) {
			p.destroy();
			// The timed wait lets cleanup go on when a process does not exit after destroy.
			p.waitFor(10, TimeUnit.SECONDS);
		}
		// sms and param prefix every fid with tag, so the pattern tag% removes exactly this test's
		// rows.
		sql("delete from sms_base where fid like ?", tag + "%");
		sql("delete from config_param where fid like ?", tag + "%");
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void startsAndStopsOnStop() throws Exception {
		Process service = startService(false, "E3");
		// The service answers on the socket before exiting, and the process must then end within
		// ten seconds.
		assertEquals("stop sms success", stop());
		assertTrue(service.waitFor(10, TimeUnit.SECONDS));
	}

	@Test
	public void sendsQueuedRowsThroughModemInE3Mode() throws Exception {
		File port = new File(dir, "ttyE3"), record = new File(dir, "modem.txt");
		// socat links a pseudo-terminal at ttyE3 to GsmModem, which runs as a single-file Java
		// source. The IMSI argument makes AT+CIMI succeed instead of reporting no SIM.
		standIn(new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0", "EXEC:" + java() + " "
				+ stub("modem/GsmModem.java") + " " + record + " 460001234567890"));
		param("ejoa_sms_catcom", port.getPath());
		param("ejoa_sms_catfrequency", "9600");
		sms("1", "会议通知：明天九点", "13800000001");
		sms("2", "second", "13800000002,13800000003,abc");
		// Row 2 has two valid numbers and "abc", which the modem refuses with ERROR, but the row
		// still counts as sent. Row 3's only number contains a letter, so that row stays unsent,
		// as the log line below reports.
		sms("3", "refused", "1380000000x");
		// RXTX opens only the ports named in this property, which is how it reaches the
		// pseudo-terminal path.
		startService(true, "E3", "-Dgnu.io.rxtx.SerialPorts=" + port);
		// awaitSent expects exactly two sent rows: 1 and 2 here, with 3 left at issend=0.
		awaitSent();
		awaitLog("SmsException: 短信 " + tag + "3 短信猫未发送");
		assertEquals(1, count("select count(*) from sms_base where fid like ? and issend=0"));
		String sent = FileUtils.readFileToString(record, "UTF-8");
		assertTrue(sent, sent.contains("13800000001\t会议通知：明天九点\n"));
		assertTrue(sent, sent.contains("13800000002\tsecond\n") && sent.contains("13800000003\tsecond\n"));
		assertTrue(returnValue("1").contains("+CMGS"));
		assertTrue(returnValue("2").contains("abc:ERROR"));
		assertEquals("stop sms success", stop());
	}

	@Test
	public void sendsQueuedRowsThroughPlatformInT6Mode() throws Exception {
		File record = platform("pw1");
		sms("1", "T6 通知", "13900000001");
		// T6 mode splits numbers on ';', as the record line for 13900000003 below shows.
		sms("2", "T6 second", "13900000002;13900000003");
		startService(true, "T6");
		awaitSent();
		String sent = FileUtils.readFileToString(record, "UTF-8");
		assertTrue(sent, sent.contains("13900000001\t8866\tT6 通知\n"));
		assertTrue(sent, sent.contains("13900000003\t8866\tT6 second\n"));
		assertEquals("02", returnValue("2"));
		assertEquals("stop sms success", stop());
	}

	@Test
	public void keepsRowUnsentWhenPlatformAnswersFailureStatus() throws Exception {
		// The platform accepts only pw1, so storing "wrong" makes it answer the failure status 3
		// that the log line reports.
		platform("wrong");
		sms("1", "T6 refused", "13900000001");
		startService(true, "T6");
		awaitLog("SmsException: 短信 " + tag + "1 平台返回状态 3");
		assertEquals(1, count("select count(*) from sms_base where fid like ? and issend=0"));
		assertEquals("stop sms success", stop());
	}

	/** starts the platform stand-in for account e3user/pw1/8866 and stores the account with the given password */
	private File platform(String password) throws Exception {
		File record = new File(dir, "platform.txt");
		// The arguments are the port, the record file, and the account name, password and
		// extension code that the platform accepts.
		standIn(new ProcessBuilder(java(), stub("smsplatform/SmsPlatform.java"), "18101", record.getPath(), "e3user",
				"pw1", "8866"));
		StringBuilder md5 = new StringBuilder();
		// Each digest byte becomes two lower-case hex digits, so the 16-byte MD5 gives 32
		// characters. That text, not the raw digest, is what gets Base64-encoded.
		for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"))) {
			md5.append(String.format("%02x", b));
		}
		// 控制台的存储形式: Base64, 密码为 MD5
		param("smslogonname", b64("e3user"));
		param("smspassword", b64(md5.toString()));
		param("smscmpyextendcode", b64("8866"));
		param("smswebserviceaddr", b64("http://127.0.0.1:18101/services/SmsService?wsdl"));
		return record;
	}

	private Process startService(boolean sendsms, String mode, String... props) throws Exception {
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config");
		// The replacements assume the copies hold exactly <sendsms>false</sendsms> and mode="E3".
		// Otherwise nothing changes and the service runs with the home's own values.
		replace(new File(config, "server.xml"), "<sendsms>false</sendsms>", "<sendsms>" + sendsms + "</sendsms>");
		replace(new File(config, "serverextra.xml"), "mode=\"E3\"", "mode=\"" + mode + "\"");
		String root = new File(home, "tomcat/webapps/ROOT/WEB-INF").getPath();
		List<String> cmd = new ArrayList<String>();
		cmd.add(java());
		cmd.add("-Dsmsbasehome=" + home);
		for (String p : props) {
			cmd.add(p);
		}
		cmd.add("-cp");
		cmd.add(root + "/classes" + File.pathSeparator + root + "/lib/*");
		cmd.add("com.sms.model.control.SmsService");
		File log = new File(dir, "service.log");
		Process p = start(new ProcessBuilder(cmd).redirectOutput(log));
		// There is no time limit: the loop ends when the start line appears or the process exits.
		// In the second case the assert below fails with the whole log.
		while (p.isAlive() && !FileUtils.readFileToString(log, "UTF-8").contains("Sms Server started")) {
			Thread.sleep(100);
		}
		assertTrue("service did not start: " + FileUtils.readFileToString(log, "UTF-8"), p.isAlive());
		return p;
	}

	private String stop() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 11228)) {
			// The read timeout keeps a silent service from hanging the test on readLine.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write("stop\n".getBytes("UTF-8"));
			out.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
		}
	}

	private void awaitSent() throws Exception {
		// 300 polls of 100 ms give the service 30 seconds. On failure the message reports how many
		// tagged rows are still unsent.
		for (int i = 0; i < 300; i++) {
			if (count("select count(*) from sms_base where fid like ? and issend=1") == 2) {
				return;
			}
			Thread.sleep(100);
		}
		fail("rows not sent: " + count("select count(*) from sms_base where fid like ? and issend=0"));
	}

	private void awaitLog(String text) throws Exception {
		File log = new File(dir, "service.log");
		for (int i = 0; i < 300 && !FileUtils.readFileToString(log, "UTF-8").contains(text); i++) {
			Thread.sleep(100);
		}
		assertTrue(FileUtils.readFileToString(log, "UTF-8"), FileUtils.readFileToString(log, "UTF-8").contains(text));
	}

	/** starts a stand-in and waits for it to say that it is ready */
	private void standIn(ProcessBuilder pb) throws Exception {
		File log = new File(dir, "standin.log");
		start(pb.redirectOutput(log));
		// (?s) lets . match across newlines, so the ready text may be on any line. After 30
		// seconds the loop gives up without failing, and the test goes on.
		for (int i = 0; i < 300 && !FileUtils.readFileToString(log, "UTF-8").matches("(?s).*(ready|stand-in on).*"); i++) {
			Thread.sleep(100);
		}
	}

	private Process start(ProcessBuilder pb) throws Exception {
		Process p = pb.directory(dir).redirectErrorStream(true).start();
		// Inserting at the front makes cleanUp destroy the service before the helper processes it
		// talks to, since those were started earlier.
		processes.add(0, p);
		return p;
	}

	private void replace(File f, String from, String to) throws Exception {
		FileUtils.writeStringToFile(f, FileUtils.readFileToString(f, "UTF-8").replace(from, to), "UTF-8");
	}

	private static String java() {
		return System.getProperty("java.home") + "/bin/java";
	}

	private static String stub(String path) {
		// The path is resolved against the working directory, which must therefore be the project
		// root.
		return new File("stubs/" + path).getAbsolutePath();
	}

	private static String b64(String s) throws Exception {
		return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
	}

	private void param(String type, String value) throws Exception {
		// The fid is tag plus type, so each type can be stored only once per test.
		sql("insert into config_param(fid, ftype, fvalue) values (?, ?, ?)", tag + type, type, value);
	}

	private void sms(String id, String content, String phones) throws Exception {
		sql("insert into sms_base(fid, content, issend, phonenumbers) values (?, ?, 0, ?)", tag + id, content, phones);
	}

	private String returnValue(String id) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "e3", "e3");
				PreparedStatement ps = c.prepareStatement("select returnValue from sms_base where fid=?")) {
			ps.setString(1, tag + id);
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getString(1);
		}
	}

	private int count(String query) throws Exception {
		try (Connection c = DriverManager.getConnection(DB, "e3", "e3"); PreparedStatement ps = c.prepareStatement(query)) {
			// The fid pattern is bound as the only parameter, so every query passed here must have
			// exactly one ?.
			ps.setString(1, tag + "%");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	static void sql(String sql, String... values) throws Exception {
		// Each call opens its own connection and relies on auto-commit, so the row is visible to
		// the service process at once.
		try (Connection c = DriverManager.getConnection(DB, "e3", "e3"); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setString(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}
}
