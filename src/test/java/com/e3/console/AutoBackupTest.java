/*
 * Checks the timed backup run by AutoTaskExcutor on a temporary console home. The first test lets
 * a due database and upload backup run, waits for the copied files and then reads the saved dates.
 * The second sets ConsoleConfigure's static period and last-date fields directly and runs the task
 * once per case. Both rely on ConsoleHome.open having reset and initialised ConsoleConfigure
 * first, because the task reads those static fields.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.console.manager.AutoTaskExcutor;
import com.e3.console.pubsub.ServerUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class AutoBackupTest {
	/**
	 * Milliseconds in a day. The L makes days * DAY long arithmetic, so thirty days (2,592,000,000
	 * ms, above the int limit) does not wrap.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * The date a number of calendar days before now, in the yyyyMMdd form that the backup folder
	 * names and the saved dates use.
	 */
	private static String daysAgo(int days) {
		return ServerUtil.format(new Date(System.currentTimeMillis() - days * DAY), "yyyyMMdd");
	}

	/** A due backup copies db and uploads into bak/dbbak/DB<date> and bak/filebak/FILE<date>; saveConf keeps the dates. */
	@Test
	public void dueBackupCopied() throws Exception {
		File home = ConsoleHome.open("dbbackupPeriod=1", "filebackupPeriod=2", "dbbakDate=", "filebakDate=bad");
		FileUtils.writeStringToFile(new File(home, "db/E3.FDB"), "db-content", "UTF-8");
		FileUtils.writeStringToFile(new File(home, "uploads/a/b.txt"), "file-content", "UTF-8");
		new AutoTaskExcutor().run();
		String today = daysAgo(0);
		File db = new File(home, "bak/dbbak/DB" + today + "/E3.FDB");
		File file = new File(home, "bak/filebak/FILE" + today + "/a/b.txt");
		// The copies may finish after run returns, so this polls up to 100 times at 100 ms (about
		// 10 s) before the asserts read the files.
		for (int i = 0; i < 100 && !(db.exists() && file.exists()); i++) {
			Thread.sleep(100);
		}
		assertEquals("db-content", FileUtils.readFileToString(db, "UTF-8"));
		assertEquals("file-content", FileUtils.readFileToString(file, "UTF-8"));
		assertEquals(today, ConsoleHome.props(home).getProperty("dbbakDate"));
		assertEquals(today, ConsoleHome.props(home).getProperty("filebakDate"));
	}

	/** Period 0 is off; 1, 2, 3 wait 1, 7, 30 days and then fire only in the 00 hour. */
	@Test
	public void periodRules() throws Exception {
		// The task fires only in the 00 hour, so outside that hour every case expects no run,
		// whatever its due column says.
		boolean midnight = ServerUtil.format(new Date(), "HH").equals("00");
		ConsoleHome.open();
		String[][] cases = { // period, last backup, due
				{ "0", "", "false" }, { "1", daysAgo(0), "false" }, { "1", daysAgo(1), "true" },
				{ "2", daysAgo(6), "false" }, { "2", daysAgo(7), "true" },
				{ "3", daysAgo(29), "false" }, { "3", daysAgo(30), "true" } };
		for (String[] c : cases) {
			ConsoleConfigure.dbbackupPeriod = Integer.parseInt(c[0]);
			ConsoleConfigure.dbbakDate = c[1];
			ConsoleConfigure.filebackupPeriod = 0;
			new AutoTaskExcutor().run();
			// A run shows up as dbbakDate changing away from the case's last-backup value, since a
			// run writes today's date there.
			boolean ran = !c[1].equals(ConsoleConfigure.dbbakDate);
			assertEquals(c[0] + " " + c[1], Boolean.parseBoolean(c[2]) && midnight, ran);
		}
	}
}
