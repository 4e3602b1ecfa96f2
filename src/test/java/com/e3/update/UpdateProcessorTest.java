/*
 * Drives the updater end to end on throwaway homes that PatchPackages builds. A zip of versioned
 * patch packages is written into the home's update folder. Then either UpdateMain.main runs the
 * whole upgrade, or start prepares the folder (configuration initialised, zip unpacked) and a new
 * UpdateProcessor applies it from its constructor. The asserts read back whether files named
 * patched-<version> exist, the version in server.xml and the database state PatchPackages reports.
 * They also check the message and type of the exception thrown for a refused or failed upgrade.
 */
package com.e3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.update.exception.UpgradeException;
import com.e3.update.processor.UpdateProcessor;
import com.e3.update.pubsub.Compare;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;

public class UpdateProcessorTest {

	/** The updater's main as bin/upgrade.bat runs it on the shipped (mysql) home: older package skipped, newer
	 * applied, version written, the database dumped first. */
	@Test
	public void mainAppliesNewerPackages() throws Exception {
		File home = PatchPackages.home("3.0.1", "E3", "mysql");
		// The 3.0.0 package is older than the home's 3.0.1, so only 3.0.2 and 3.0.3 are expected
		// to run, and the last of them sets the version.
		PatchPackages.zip(new File(home, "update/e3update.zip"), "3.0.0", "3.0.2", "3.0.3");
		UpdateMain.main(new String[0]);
		assertTrue(PatchPackages.read(home, "tomcat/webapps/ROOT/WEB-INF/config/server.xml")
				.contains("<version>3.0.3</version>"));
		assertFalse(new File(home, "patched-3.0.0").exists());
		assertTrue(new File(home, "patched-3.0.2").exists());
		assertTrue(new File(home, "patched-3.0.3").exists());
		assertEquals("3.0.3", PatchPackages.database(home));
		assertTrue(PatchPackages.read(home, "update/dbbackup/E3.sql").contains(PatchPackages.DB));
	}

	/** A failing patch rolls back every patch run so far, restores the database (E3.FDB, or MariaDB's from its
	 * dump) and keeps the version. */
	@Test
	public void failingPatchRollsBack() throws Exception {
		rollsBack("firebird");
		rollsBack("mysql");
	}

	private static void rollsBack(String db) throws Exception {
		// The 3.0.3! package is the one expected to fail, and it runs after 3.0.2 has been
		// applied, so the asserts below check that both are undone.
		File home = start(PatchPackages.home("3.0.1", "E3", db), "3.0.2", "3.0.3!");
		try {
			new UpdateProcessor(new File(home, "update"));
			fail();
		} catch (UpgradeException e) {
			assertEquals("安装程序安装失败", e.getMessage());
		}
		assertFalse(new File(home, "patched-3.0.2").exists());
		assertFalse(new File(home, "patched-3.0.3").exists());
		assertEquals(PatchPackages.DB, PatchPackages.database(home));
		// The left operand short-circuits, so patchTable is queried only for mysql, where it must
		// report false once the dump has been restored.
		assertFalse(db.equals("mysql") && PatchPackages.patchTable());
		assertTrue(PatchPackages.read(home, "tomcat/webapps/ROOT/WEB-INF/config/server.xml")
				.contains("<version>3.0.1</version>"));
	}

	@Test
	public void versionRules() throws Exception {
		assertTrue(Compare.greaterThan("3.0.10", "3.0.9"));
		assertTrue(Compare.greaterThan("3.1", "3.0.9"));
		// A shorter version is not greater even when its missing parts would be zeros: 3 against
		// 3.0.1 and 3.0 against 3.0.0 are both false. Parts compare as numbers, not text, so
		// 3.0.10 beats 3.0.9, and 3.1 wins on its second part before the third is looked at.
		assertFalse(Compare.greaterThan("3", "3.0.1"));
		assertFalse(Compare.greaterThan("3.0.1", "3.0.1"));
		assertFalse(Compare.greaterThan("3.0", "3.0.0"));

		// refused expects FileNotFoundException with the cross-version message, not
		// UpgradeException, so a refusal that throws the other type fails the test.
		refused(start("3.0.1", "E3", "4.0.0"));
		refused(start("3.0.1", "TOA", "3.1.0"));
		// the minor step is refused for TOA only
		File home = start("3.0.1", "E3", "3.1.0");
		new UpdateProcessor(new File(home, "update"));
		assertTrue(new File(home, "patched-3.1.0").exists());

		home = start("3.0.1", "E3", "3.0.1");
		try {
			new UpdateProcessor(new File(home, "update"));
			fail();
		} catch (UpgradeException e) {
			assertEquals("已经是最新版本！", e.getMessage());
		}
		// The up-to-date case is detected before any backup is taken: no E3.FDB copy may appear in
		// update/dbbackup.
		assertFalse(new File(home, "update/dbbackup/E3.FDB").exists());
	}

	private static void refused(File home) throws Exception {
		try {
			new UpdateProcessor(new File(home, "update"));
			fail();
		} catch (FileNotFoundException e) {
			assertEquals("升级失败，系统不支持跨大版本升级", e.getMessage());
		}
	}

	/** A home whose update folder holds the unpacked packages, with UpdateConfigure read from it. */
	private static File start(String version, String copyright, String... packages) throws Exception {
		return start(PatchPackages.home(version, copyright), packages);
	}

	/**
	 * Tests that need a database other than the home's default build their own home and call this
	 * overload, as rollsBack does.
	 */
	private static File start(File home, String... packages) throws Exception {
		File zip = new File(home, "update/e3update.zip");
		PatchPackages.zip(zip, packages);
		UpdateConfigure.getInstance().init();
		UpdateMain.unzip(zip, new File(home, "update"));
		return home;
	}
}
