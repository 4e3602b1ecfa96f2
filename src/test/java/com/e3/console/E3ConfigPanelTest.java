/*
 * Tests the E3 settings panel's parts against a live database and a simulated serial modem. Rows
 * the tests add to config_param carry fids that start with this instance's tag; after each test,
 * cleanUp deletes by that prefix and stops any modem process. The modem tests use socat to expose
 * a pseudo-terminal at a temp path, point RXTX at it through gnu.io.rxtx.SerialPorts, and read the
 * panel's warnLabel by reflection right after construction.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.console.manager.ServerConfiger;
import com.e3.console.pubsub.ConfigParamDao;
import com.e3.console.pubsub.StringUtils;
import com.e3.console.ui.E3ConfigPanel;
import com.e3.orm.e3.ConfigParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

/** The E3 settings panel: web address and port, SMS modem on and off. */
public class E3ConfigPanelTest {
	/**
	 * Eight characters of a random UUID keep this run's rows and port name apart from those of
	 * other runs.
	 */
	private final String tag = "e3settest-" + UUID.randomUUID().toString().substring(0, 8);
	private Process modem;

	@After
	public void cleanUp() throws Exception {
		if (modem != null) {
			modem.destroy();
			// Waits up to 10 s so that the process has ended before the next test starts.
			modem.waitFor(10, TimeUnit.SECONDS);
		}
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/OA", "e3", "e3");
				PreparedStatement ps = c.prepareStatement("delete from config_param where fid like ?")) {
			ps.setString(1, tag + "%");
			ps.execute();
		}
	}

	/** The host must be an IP address or a domain name. */
	@Test
	public void checkUrl() {
		assertTrue(StringUtils.checkUrl("192.168.0.100"));
		assertTrue(StringUtils.checkUrl("oa.demo.com"));
		assertFalse(StringUtils.checkUrl("http://x"));
		assertFalse(StringUtils.checkUrl("x"));
		// An octet above 255 is refused, so the check is more than matching digits and dots.
		assertFalse(StringUtils.checkUrl("256.1.1.1"));
		assertFalse(StringUtils.checkUrl(""));
	}

	/** The saved port and host land in config.properties, where a restart and bin/runtomcat.cmd read them. */
	@Test
	public void savedPortKept() throws Exception {
		File home = ConsoleHome.open();
		// Arguments go in the order saveConf takes them. Only the first (the port) and the last
		// (the host) are checked here.
		ServerConfiger.getInstance().saveConf("18172", "11227", "com1", "oa.demo.com");
		assertEquals("18172", ConsoleHome.props(home).getProperty("webPort"));
		// Cleared so that the port read back after init must come from the file.
		ConsoleConfigure.webPort = null;
		ConsoleConfigure.getInstance().init();
		assertEquals("18172", ConsoleConfigure.webPort);
		assertEquals("oa.demo.com", ConsoleConfigure.webHost);
	}

	/** The panel's upsert: -1 no row of the type (insert), 0 the same value (nothing), 1 another value (update by type). */
	@Test
	public void configParamUpsert() throws Exception {
		ConsoleHome.open();
		String type = tag + "-type";
		assertEquals(-1, ConfigParamDao.isSmsInfoIsExist(type, "/dev/ttyA"));
		ConfigParamDao.saveSmsConfig(param(tag + "-1", type, "/dev/ttyA"));
		assertEquals(0, ConfigParamDao.isSmsInfoIsExist(type, "/dev/ttyA"));
		assertEquals(1, ConfigParamDao.isSmsInfoIsExist(type, "/dev/ttyB"));
		// The update carries a new fid but matches by type, so the single row keeps fid tag-1 and
		// only its value changes. The loop below checks that there is still exactly one row of the
		// type.
		ConfigParamDao.updateSmsConfig(param(tag + "-2", type, "/dev/ttyB"));
		assertEquals(0, ConfigParamDao.isSmsInfoIsExist(type, "/dev/ttyB"));
		int rows = 0;
		for (ConfigParam p : ConfigParamDao.getConfigParams()) {
			if (type.equals(p.getfType())) {
				rows++;
				assertEquals(tag + "-1", p.getFid());
				assertEquals("/dev/ttyB", p.getfValue());
			}
		}
		assertEquals(1, rows);
	}

	/** The panel probes the serial ports through RXTX: the modem stand-in is found; without a SIM it says so. */
	@Test
	public void modemProbe() throws Exception {
		ConsoleHome.open();
		// RXTX locks a port by its file name (/var/lock/LCK..<name>): a name of this run's own
		File port = new File(Files.createTempDirectory("e3set").toFile(), tag);
		// RXTX scans only the listed path, so the probe sees just this run's port.
		System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
		// With an IMSI argument the stub modem reports a SIM; passing null leaves the argument
		// out.
		startModem(port, "460001234567890");
		assertEquals("找到短信猫设备，可以启用短信服务", warnLabel(new E3ConfigPanel(null)));
		// The first modem process must be gone before the second one links the same path.
		modem.destroy();
		modem.waitFor(10, TimeUnit.SECONDS);
		startModem(port, null);
		assertEquals("短信猫设备里不存在SIM卡，请插入SIM卡后重启控制台", warnLabel(new E3ConfigPanel(null)));
	}

	/** Unchecking the box stops the reconnect loop's probes too. */
	@Test
	public void stopEndsReconnect() throws Exception {
		ConsoleHome.open();
		// No modem is started here, and nothing creates the path named, so the probes find no
		// port.
		System.setProperty("gnu.io.rxtx.SerialPorts", new File(FileUtils.getTempDirectory(), tag).getPath());
		E3ConfigPanel panel = new E3ConfigPanel(null);
		// Order matters: the reconnect loop starts first and is then stopped. Both methods are
		// private, so they are called by reflection.
		for (String name : new String[] { "repeatConnSms", "stopSmsTimer" }) {
			Method m = E3ConfigPanel.class.getDeclaredMethod(name);
			m.setAccessible(true);
			m.invoke(panel);
		}
		// The timer is a static field, hence get(null) below.
		Field f = E3ConfigPanel.class.getDeclaredField("repeatTestSmsConn");
		f.setAccessible(true);
		// Scheduling on a cancelled Timer throws IllegalStateException. Reaching fail means
		// stopSmsTimer left the timer running.
		try {
			((Timer) f.get(null)).schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the probe timer still runs");
		} catch (IllegalStateException e) {
		}
	}

	private void startModem(File port, String imsi) throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		String stub = new File("stubs/modem/GsmModem.java").getAbsolutePath();
		String record = new File(port.getParent(), "sent.txt").getPath();
		// socat creates a pty linked at the port path and runs the stub's Java source on the other
		// side, passing the path of a sent.txt record next to the port and, if given, the IMSI.
		modem = new ProcessBuilder("socat", "PTY,link=" + port + ",raw,echo=0",
				"EXEC:" + java + " " + stub + " " + record + (imsi == null ? "" : " " + imsi)).start();
		// the stand-in says when it reads
		BufferedReader err = new BufferedReader(new InputStreamReader(modem.getErrorStream()));
		// Blocks until the stub prints a line containing "ready" on stderr, or the stream ends, so
		// the panel never probes before the port exists.
		for (String line; (line = err.readLine()) != null && !line.contains("ready");) {
		}
	}

	private static String warnLabel(E3ConfigPanel panel) throws Exception {
		Field f = E3ConfigPanel.class.getDeclaredField("warnLabel");
		f.setAccessible(true);
		return ((JLabel) f.get(panel)).getText();
	}

	private static ConfigParam param(String fid, String type, String value) {
		ConfigParam p = new ConfigParam();
		p.setFid(fid);
		p.setfType(type);
		p.setfValue(value);
		return p;
	}
}
