/*
 * Drives ServerStarter.start and stop on a temp home whose webPort is a fixed test port, and
 * checks the numeric status fields ConsoleConfigure keeps for the web, mail and soy services. As
 * the asserts use them, 2 follows a started service, 0 a stopped one, 3 a failed outside program,
 * and 5 and 6 a refused start. The @After stop brings everything down even when a test fails
 * midway.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.console.manager.ServerStarter;
import com.e3.console.pubsub.ServerUtil;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class ServerStarterTest {
	private static final String PORT = "18113";

	@After
	public void stop() {
		ServerStarter.getInstance().stop();
	}

	/** Start runs the home's runtomcat.cmd and the outside programs, stop brings them all down. */
	@Test
	public void startAndStop() throws Exception {
		File home = ConsoleHome.open("webPort=" + PORT);
		ServerStarter.getInstance().start();
		assertEquals(2, ConsoleConfigure.webServerStatus);
		assertEquals(2, ConsoleConfigure.mailServerStatus);
		assertEquals(2, ConsoleConfigure.soyServerStatus);
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + "/").openConnection();
		// Any HTTP status counts; the check is only that something answers on the port.
		assertTrue(conn.getResponseCode() > 0);
		assertTrue(new File(home, "tomcat/jetty.pid").exists());
		// the start records the last-use date
		assertEquals(ConsoleConfigure.lastDate, ConsoleHome.props(home).getProperty("lastDate"));

		ServerStarter.getInstance().stop();
		assertEquals(0, ConsoleConfigure.webServerStatus);
		assertEquals(0, ConsoleConfigure.mailServerStatus);
		assertEquals(0, ConsoleConfigure.soyServerStatus);
		assertFalse(ServerUtil.checkPort(PORT));
	}

	/** A missing outside program fails its service; a program that dies later turns it to failed. */
	@Test
	public void outsideProgramWatched() throws Exception {
		File home = ConsoleHome.open("webPort=" + PORT);
		// Deleting soy leaves its program missing, and the mail script is replaced by one that
		// exits after 3 s.
		FileUtils.deleteDirectory(new File(home, "soy"));
		FileUtils.writeStringToFile(new File(home, "mail/mailserver.cmd"), "sleep 3\n", "UTF-8");
		ServerStarter.getInstance().start();
		assertEquals(2, ConsoleConfigure.webServerStatus);
		assertEquals(3, ConsoleConfigure.soyServerStatus);
		assertEquals(2, ConsoleConfigure.mailServerStatus);
		// Four seconds is past the script's 3 s, so the watcher must already have turned mail to
		// failed.
		Thread.sleep(4000);
		assertEquals(3, ConsoleConfigure.mailServerStatus);
	}

	/** A system date before the recorded last use, or an unreadable one, gives 6; a registration of another machine gives 5; nothing starts. */
	@Test
	public void dateAndRegistrationChecks() throws Exception {
		// Three days ahead, so the recorded last use lies after the current time.
		String future = ServerUtil.format(new Date(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L), "yyyy-MM-dd hh:mm:ss");
		File home = ConsoleHome.open("webPort=" + PORT, "lastDate=" + future);
		ServerStarter.getInstance().start();
		assertEquals(6, ConsoleConfigure.webServerStatus);
		// The refused start leaves the future lastDate in the file as it was.
		assertEquals(future, ConsoleHome.props(home).getProperty("lastDate"));
		ConsoleHome.open("webPort=" + PORT, "lastDate=unreadable");
		ServerStarter.getInstance().start();
		assertEquals(6, ConsoleConfigure.webServerStatus);

		// hasRegist with a machineNo that differs from this machine's gives 5, and the port then
		// stays unused.
		ConsoleHome.open("webPort=" + PORT, "hasRegist=true", "machineNo=OTHER-MACHINE");
		ServerStarter.getInstance().start();
		assertEquals(5, ConsoleConfigure.webServerStatus);
		assertFalse(ServerUtil.checkPort(PORT));
	}
}
