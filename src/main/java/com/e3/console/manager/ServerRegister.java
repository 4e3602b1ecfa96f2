/*
 * Abstract registration contract; getServerRegister returns a new E3ServerRegister when
 * ConsoleConfigure.startMode equals "E3" ignoring case and a new T6ServerRegister otherwise,
 * creating a fresh instance on every call.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;

import java.io.IOException;

public abstract class ServerRegister {
	public static ServerRegister getServerRegister() {
		// A null startMode throws NullPointerException here.
		if (ConsoleConfigure.startMode.equalsIgnoreCase("E3")) {
			return new E3ServerRegister();
		} else {
			return new T6ServerRegister();
		}
	}

	public abstract String onlineRegister(Register regist) throws IOException;

	public abstract boolean outlineRegister(String MachineNo, String sn,
			String regNo);

	public abstract boolean machineNoCheck();

	public abstract Boolean checkReg(String MachineNo, String sn, String regNo);

	public abstract Boolean checkMobile(String MachineNo, String regNo);

}
