/*
 * Exercises ConsoleConfigure's static settings through a file round trip. ConsoleHome.open runs
 * init on a fresh home; the tests then change static fields, call saveConf or saveInitDate, clear
 * the fields and call init again to show that the files carry the values. Values in
 * config.properties and serverextra.xml are compared in the form ServerUtil.encode gives, so these
 * tests hold only while encode matches what the saving code writes.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.console.pubsub.ServerUtil;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ConsoleConfigureTest {

	/** init reads the shipped settings and the home's paths; saveConf writes them back so that init reads the same. */
	@Test
	public void initSaveConfRoundTrip() throws Exception {
		File home = ConsoleHome.open();
		// The paths that init derives are compared against the temporary home, so a change to the
		// home layout fails here first.
		assertEquals(home.getPath(), ConsoleConfigure.home);
		assertEquals(new File(home, "bin/runtomcat.cmd").getPath(), ConsoleConfigure.startWebUrl);
		assertEquals(new File(home, "bak/dbbak").getPath(), ConsoleConfigure.descDbPath);
		assertEquals("18080", ConsoleConfigure.webPort);
		assertEquals("E3", ConsoleConfigure.startMode);
		assertEquals("mysql", ConsoleConfigure.dbType);
		assertEquals("http://127.0.0.1:18119/register", ConsoleConfigure.regUrl);
		assertFalse(ConsoleConfigure.hasRegist);
		// machineNo must be filled in by init even on a home that has never registered.
		assertFalse(ConsoleConfigure.machineNo.isEmpty());

		ConsoleConfigure.webPort = "18114";
		// A non-ASCII URL checks that the value survives encoding on save and decoding on init.
		ConsoleConfigure.regUrl = "http://127.0.0.1:18119/注册";
		ConsoleConfigure.dbbakDate = "20240102";
		ConsoleConfigure.smsStrat = true;
		ConsoleConfigure.getInstance().saveConf();
		// config.properties holds regUrl encoded, so the raw property is compared with encode's
		// output, not with the URL itself.
		String stored = ConsoleHome.props(home).getProperty("regUrl");
		assertEquals(ServerUtil.encode("http://127.0.0.1:18119/注册"), stored);
		// E3 mode keeps the registration values, Base64, in serverextra.xml
		String extra = FileUtils.readFileToString(new File(ConsoleConfigure.serverExtraFilePath), "UTF-8");
		assertTrue(extra.contains("key=\"machineNo\" value=\"" + ServerUtil.encode(ConsoleConfigure.machineNo) + "\""));

		// Nulling the fields first makes the values asserted after init come from the files, not
		// from what is still in memory.
		ConsoleConfigure.webPort = null;
		ConsoleConfigure.regUrl = null;
		ConsoleConfigure.dbbakDate = null;
		ConsoleConfigure.smsStrat = false;
		ConsoleConfigure.getInstance().init();
		assertEquals("18114", ConsoleConfigure.webPort);
		assertEquals("http://127.0.0.1:18119/注册", ConsoleConfigure.regUrl);
		assertEquals("20240102", ConsoleConfigure.dbbakDate);
		assertTrue(ConsoleConfigure.smsStrat);
	}

	/** A settings file that cannot be read is reported to the caller, not taken as loaded. */
	@Test(expected = NumberFormatException.class)
	public void initFailsOnBadSettings() throws Exception {
		// An empty period cannot be parsed as a number. open calls init and lets the
		// NumberFormatException reach the test instead of carrying on with defaults.
		ConsoleHome.open("dbbackupPeriod=");
	}

	/** saveInitDate stores both dates Base64 in serverextra.xml, and init reads them back through decode. */
	@Test
	public void initDatesEncoded() throws Exception {
		File home = ConsoleHome.open();
		File extra = new File(ConsoleConfigure.serverExtraFilePath);
		FileUtils.writeStringToFile(extra, FileUtils.readFileToString(extra, "UTF-8").replace("<extra>",
				"<extra><prop key=\"initdate\" value=\"\"/><prop key=\"lastdate\" value=\"\"/>").replace("\"copyright\" value=\"E3\"",
				"\"copyright\" value=\"易三\""), "UTF-8");
		// The no-argument call runs first; the explicit dates then overwrite whatever it stored,
		// and init must return exactly those dates, decoded.
		ConsoleConfigure.getInstance().saveInitDate();
		ConsoleConfigure.getInstance().saveInitDate("2024-01-02 10:00:00", "2024-03-04 11:00:00");
		assertTrue(FileUtils.readFileToString(extra, "UTF-8").contains(ServerUtil.encode("2024-03-04 11:00:00")));
		// the copyright text is kept as it was
		assertTrue(FileUtils.readFileToString(extra, "UTF-8").contains("\"copyright\" value=\"易三\""));
		ConsoleConfigure.getInstance().init();
		assertEquals("2024-01-02 10:00:00", ConsoleConfigure.initDate);
		assertEquals("2024-03-04 11:00:00", ConsoleConfigure.lastDate);
	}
}
