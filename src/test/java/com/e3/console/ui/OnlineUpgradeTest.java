/*
 * Builds a 3.0.1 home whose packages folder holds a 3.0.2 zip, then starts a second JVM serving
 * that folder on a fixed local port. It points the static update and download addresses of
 * UpdateConfigure at that server and runs the upgrade thread's body on the test thread. It then
 * checks the downloaded bytes, the size the download reports, a 404 for an unknown package, and
 * the failure status once the server process is gone.
 */
package com.e3.console.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.update.PatchPackages;
import com.e3.update.UpateConstants;
import com.e3.update.UpdateConfigure;
import com.e3.update.processor.DownloadProcessor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.JProgressBar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** The online upgrade's check and download, as its thread runs them, against the update-server stand-in. */
public class OnlineUpgradeTest {
	private static final int PORT = 18191;

	@Test
	public void findsNewerVersionAndDownloadsIt() throws Exception {
		File home = PatchPackages.home("3.0.1", "E3");
		File packages = new File(home, "packages");
		packages.mkdirs();
		PatchPackages.zip(new File(packages, "e3-302.zip"), "3.0.2");
		FileUtils.writeStringToFile(new File(home, "update/e3update.zip"), "left from an earlier try", "UTF-8");
		// The server runs as a single source file through the current JVM's own java binary and
		// gets the packages folder and the port as arguments. Stderr is merged into stdout, so the
		// one stream read below also sees any error output.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/updateserver/UpdateServer.java", packages.getPath(), String.valueOf(PORT))
				.redirectErrorStream(true).start();
		try {
			InputStream out = server.getInputStream();
			// Reads byte by byte up to the first newline, or to end of stream if the process dies,
			// so the upgrade starts only after the server has printed its first line. c starts at
			// 0 only so that the loop is entered.
			for (int c = 0; c != '\n' && c != -1;) {
				c = out.read(); // the stand-in's "listening" line
			}
			UpdateConfigure.getInstance().init();
			// The addresses are set after init(), so these are the values the upgrade thread
			// reads.
			UpdateConfigure.updateAddr = "http://127.0.0.1:" + PORT + "/update";
			UpdateConfigure.downAddr = "http://127.0.0.1:" + PORT + "/down";

			UpgradeProgressBar upgrade = new UpgradeProgressBar(new JProgressBar(), null, null);
			// The inner thread is stored in the outer field and run() is called directly, not
			// start(). The whole check and download therefore finish before the flags below are
			// asserted.
			upgrade.threadOnlineUpdate = upgrade.new ThreadOnlineUpdate();
			upgrade.threadOnlineUpdate.run();
			assertTrue(upgrade.isDown);
			assertTrue(upgrade.downIsSuccess);
			byte[] expected = Files.readAllBytes(new File(packages, "e3-302.zip").toPath());
			assertArrayEquals(expected, Files.readAllBytes(new File(UpdateConfigure.updateFilePath).toPath()));
			// what the size comparison before the install reads
			assertEquals(expected.length, DownloadProcessor.getFileSize());

			// a package the server does not have fails the download; a server that is down fails the address
			try {
				// Appending .none asks for a package the server does not hold. The resulting
				// IOException must carry the 404 status in its message.
				DownloadProcessor.download(DownloadProcessor.getDownURL() + ".none", UpdateConfigure.updateFilePath);
				fail();
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("404"));
			}
			server.destroy();
			// Waiting for the process to exit means getDownURL finds nothing listening, so it
			// returns FAIL_STATUS instead of a URL.
			server.waitFor();
			assertEquals(UpateConstants.FAIL_STATUS, DownloadProcessor.getDownURL());
		} finally {
			// Runs on every path, so a failed assertion does not leave the server process holding
			// the port. Destroying a process that has already exited has no effect.
			server.destroy();
		}
	}
}
