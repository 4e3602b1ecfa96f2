/*
 * Points SmsService's static baseHome at a temporary copy of the installed home's config folder,
 * found through the e3home system property. Each test sets the static dbtype and calls
 * SmsDao.getConfigParams to see which database was read. A config_param row with a random fid is
 * inserted through SmsServiceTest.sql and removed after each test, so finding that row proves the
 * MySQL settings were used. tearDown does not reset the statics, so later code sees the last
 * values set here.
 */
package com.sms.model.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.orm.e3.ConfigParam;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SmsDao's choice of database (server.xml's db) and its reading of e3mysqldb.config.xml under the home.
 */
public class SmsDaoTest {
	private final String fid = "smsdaotest-" + UUID.randomUUID();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("smsdao").toFile();
		FileUtils.copyDirectory(new File(System.getProperty("e3home"), "tomcat/webapps/ROOT/WEB-INF/config"),
				new File(home, "tomcat/webapps/ROOT/WEB-INF/config"));
		SmsService.baseHome = home.getPath();
		SmsServiceTest.sql("insert into config_param(fid, ftype, fvalue) values (?, 'smsdaotest', ?)", fid, fid);
	}

	@After
	public void tearDown() throws Exception {
		SmsServiceTest.sql("delete from config_param where fid = ?", fid);
		FileUtils.deleteQuietly(home);
	}

	@Test
	public void mysqlInAnyCaseReadsTheConfiguredDatabaseOtherwiseFirebird() throws Exception {
		// Mixed case still selects MySQL.
		SmsService.dbtype = "MySQL";
		assertTrue(containsRow());
		// Firebird, empty and null all take the non-MySQL path. Here that path finds no server and
		// yields an empty list rather than throwing.
		for (String other : new String[] { "firebird", "", null }) {
			SmsService.dbtype = other;
			// getFbConn found no Firebird server and gave no connection
			assertTrue("no Firebird here: " + other, SmsDao.getConfigParams().isEmpty());
		}
	}

	@Test
	public void connectionSettingsComeFromTheHomesConfigFile() throws Exception {
		SmsService.dbtype = "mysql";
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config/e3mysqldb.config.xml");
		String text = FileUtils.readFileToString(config, "UTF-8");
		// Only the copied file is changed, by prefixing its password value. A failed connection
		// shows that SmsDao reads this file under baseHome, and restoring the original text makes
		// the row readable again.
		FileUtils.writeStringToFile(config, text.replace("<property name=\"connection.password\">",
				"<property name=\"connection.password\">wrong"), "UTF-8");
		assertTrue("a wrong password in the home's file must not connect", SmsDao.getConfigParams().isEmpty());
		FileUtils.writeStringToFile(config, text, "UTF-8");
		assertTrue(containsRow());
	}

	private boolean containsRow() {
		for (ConfigParam p : SmsDao.getConfigParams()) {
			if (fid.equals(p.getFid())) {
				assertEquals("smsdaotest", p.getfType());
				return true;
			}
		}
		return false;
	}
}
