/*
 * Overrides only the online request, sending a smaller parameter set than the E3 form and reusing
 * the inherited check logic.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;
import com.e3.update.UpdateConfigure;

import java.io.IOException;

/**
 * T6模式的注册（注册号固定为TOA）：在线注册只发序列号、机器码和注册号，校验同E3模式
 */
public class T6ServerRegister extends E3ServerRegister {
	@Override
	public String onlineRegister(Register register) throws IOException {
		// The fields are joined with "&&", and regNo and version come from global configuration
		// rather than from the Register object.
		String param = "cdKey=" + register.getCdKey() + "&&machineCode=" + register.getMachineCode() + "&&regNo=" + ConsoleConfigure.regNo
				+ "&&version=" + UpdateConfigure.version;
		return ServerUtility.getInstance().onlineReg(ConsoleConfigure.regUrl, param);
	}
}
