package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;
import com.e3.console.pubsub.ServerUtil;
import com.e3.update.UpdateConfigure;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * T6模式的注册（注册号固定为TOA）
 */
public class T6ServerRegister extends ServerRegister {
	private static final Log log = LogFactory.getLog(T6ServerRegister.class);

	@Override
	public String onlineRegister(Register register) throws IOException {
		String param = "cdKey=" + register.getCdKey() + "&&machineCode=" + register.getMachineCode() + "&&regNo=" + ConsoleConfigure.regNo
				+ "&&version=" + UpdateConfigure.version;
		return ServerUtility.getInstance().onlineReg(ConsoleConfigure.regUrl, param);
	}

	@Override
	public boolean outlineRegister(String MachineNo, String sn, String regNo) {
		return this.checkReg(MachineNo, sn, regNo);
	}

	@Override
	public boolean machineNoCheck() {
		return StringUtils.equalsIgnoreCase(ServerUtility.getInstance().getMachineNo(), ConsoleConfigure.machineNo);
	}

	@Override
	public Boolean checkReg(String MachineNo, String sn, String regNo) {
		try {
			return ServerUtil.getEnCodeMachineNo(sn + MachineNo + ServerUtil.getRegNum(regNo)).equalsIgnoreCase(
					ServerUtil.getMachineNoByRegNo(regNo));
		} catch (Exception e) {
			log.error("检查序列号,机器码,注册码是否匹配时发生错误:" + e);
			return false;
		}
	}

	@Override
	public Boolean checkMobile(String MachineNo, String regNo) {
		String hasMobile = ServerUtility.getMD5((MachineNo + "Y").getBytes());
		try {
			return StringUtils.equals(String.valueOf(hasMobile.charAt(0)), String.valueOf(regNo.charAt(8)));
		} catch (Exception e) {
			return false;
		}
	}
}
