/*
 * Checks that ServerRegister, which is E3ServerRegister in E3 mode, refuses keys it cannot verify,
 * both through outlineRegister and through onlineRegister to a local HTTP stub. The online test
 * starts the stub as a Java source run and reads its first output line to know it is listening.
 * After the call it reads the next line, which holds the request the stub received, to check the
 * posted fields.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.console.manager.E3ServerRegister;
import com.e3.console.manager.ServerRegister;
import com.e3.console.pubsub.Register;
import com.e3.update.UpateConstants;
import com.e3.update.UpdateConfigure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Registration stays behind the licence check: made-up keys are refused online and offline. */
public class RegisterTest {
	/**
	 * Port the stub listens on and regUrl is pointed at.
	 */
	private static final String PORT = "18192";

	/** Offline registration (checkReg, the same in both modes) refuses a made-up key. */
	@Test
	public void offlineRefusesMadeUpKey() throws Exception {
		ConsoleHome.open();
		ServerRegister register = ServerRegister.getServerRegister();
		assertTrue(register instanceof E3ServerRegister);
		// A made-up key pair and a pair of empty strings must both give false.
		assertFalse(register.outlineRegister(ConsoleConfigure.machineNo, "CDKEY-0001", "SG-123-456-ARK-789"));
		assertFalse(register.outlineRegister(ConsoleConfigure.machineNo, "", ""));
	}

	/** Online registration posts the registration to the server (text twice encoded); the stand-in refuses. */
	@Test
	public void onlineRefusedByServer() throws Exception {
		File home = ConsoleHome.open();
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/regserver/RegServer.java", PORT).redirectErrorStream(true).start();
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
			out.readLine(); // the stand-in's "listening" line
			// Set after open, because the init that open runs would otherwise overwrite it.
			ConsoleConfigure.regUrl = "http://127.0.0.1:" + PORT + "/register";
			Register reg = new Register();
			reg.setCdKey("CDKEY-0001");
			reg.setMachineCode(ConsoleConfigure.machineNo);
			// The && and = in the company name test the form encoding: the stub's request line
			// must show them back intact.
			reg.setCompanyName("研发&&部=1");
			reg.setMsgAddress("");
			reg.setIndustry("");
			reg.setNature("");
			reg.setScope("");
			reg.setLinkPerson("");
			reg.setPhone("");
			reg.setFax("");
			reg.setEmail("a@b.cn");
			// the version sent is the home's, as the panel reads it
			UpateConstants.E3HOME = home.getPath();
			// Nulling the singleton makes getInstance read the version from the temp home instead
			// of from an earlier instance.
			UpdateConfigure.updateConfigure = null;
			UpdateConfigure.getInstance().init();
			ServerRegister register = ServerRegister.getServerRegister();
			String answer = register.onlineRegister(reg);
			assertEquals("failed", answer);
			assertFalse(register.checkReg(reg.getMachineCode(), reg.getCdKey(), answer));
			// Read after onlineRegister has returned, so the stub has already printed the request
			// line.
			String request = out.readLine();
			assertTrue(request, request.contains("cdKey=CDKEY-0001"));
			assertTrue(request, request.contains("companyName=研发&&部=1"));
			assertTrue(request, request.contains("machineCode=" + ConsoleConfigure.machineNo));
			assertTrue(request, request.contains("email=a@b.cn"));
			assertTrue(request, request.contains("version=3.0.1"));
		} finally {
			// Destroyed in finally so a failed assert does not leave the port taken for the next
			// run.
			server.destroy();
		}
	}
}
