package com.e3.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.e3.update.processor.DownloadProcessor;
import com.e3.update.service.ServerUpdate;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/** The console's online upgrade: newest version and the package from the update-server stand-in. */
public class DownloadTest {

	private static final int PORT = 18091;

	@Test
	public void checksAndDownloadsNewestPackage() throws Exception {
		File home = PatchPackages.home("3.0.1", "E3");
		File packages = new File(home, "packages");
		packages.mkdirs();
		PatchPackages.zip(new File(packages, "e3-302.zip"), "3.0.2");
		PatchPackages.zip(new File(packages, "e3-310.zip"), "3.0.3", "3.1.0");
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/updateserver/UpdateServer.java", packages.getPath(), String.valueOf(PORT))
				.redirectErrorStream(true).start();
		try {
			InputStream out = server.getInputStream();
			for (int c = 0; c != '\n' && c != -1;) {
				c = out.read(); // the stand-in's "listening" line
			}
			UpdateConfigure.getInstance().init();
			UpdateConfigure.updateAddr = "http://127.0.0.1:" + PORT + "/update";
			UpdateConfigure.downAddr = "http://127.0.0.1:" + PORT + "/down";

			assertEquals("3.1.0", ServerUpdate.getNewVersion(UpdateConfigure.version, UpdateConfigure.copyright));
			String url = DownloadProcessor.getDownURL();
			assertTrue(url, url.endsWith("/e3-310.zip"));
			DownloadProcessor.initParam();
			assertEquals(UpateConstants.DOWN_STATUS_SUCCESS,
					DownloadProcessor.download(url, UpdateConfigure.updateFilePath));
			byte[] expected = Files.readAllBytes(new File(packages, "e3-310.zip").toPath());
			assertArrayEquals(expected, Files.readAllBytes(new File(UpdateConfigure.updateFilePath).toPath()));
			assertEquals(expected.length, DownloadProcessor.getFileSize());
			assertEquals(expected.length, DownloadProcessor.getDownProgress());
			assertTrue(DownloadProcessor.isDownloadEnd());
			assertEquals(UpateConstants.DOWN_STATUS_NOTEXIST,
					DownloadProcessor.download(url + ".none", UpdateConfigure.updateFilePath + ".none"));

			server.destroy();
			server.waitFor();
			assertEquals(UpateConstants.FAIL_STATUS, DownloadProcessor.getDownURL());
		} finally {
			server.destroy();
		}
	}
}
