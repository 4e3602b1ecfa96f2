/*
 * Implements ServerRegister for online and offline registration. onlineRegister builds a query
 * string from the Register fields plus the update version, sends it through ServerUtility to
 * ConsoleConfigure.regUrl and returns the reply text. outlineRegister delegates to checkReg, which
 * matches a value encoded from serial, machine number and registration code against one recovered
 * from the registration code. machineNoCheck compares the machine number ServerUtility reports
 * with the one stored in ConsoleConfigure.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.Register;
import com.e3.console.pubsub.ServerUtil;
import com.e3.update.UpdateConfigure;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class E3ServerRegister extends ServerRegister {
	private static final Log log = LogFactory.getLog(E3ServerRegister.class);

	@Override
	public String onlineRegister(Register register) throws IOException {
		String regUrl = ConsoleConfigure.regUrl;

		String param = "";
		try {
			// Fields are joined with "&&"; cdKey, machineCode and version go in raw while the text
			// fields are URL-encoded twice in UTF-8, so the receiver must decode twice. A null
			// text field makes URLEncoder throw a NullPointerException, which this catch does not
			// handle.
			param = "cdKey=" + register.getCdKey() + "&&machineCode="
					+ register.getMachineCode();
			param += "&&companyName="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getCompanyName(), "utf-8"), "utf-8");
			param += "&&msgAddress="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getMsgAddress(), "utf-8"), "utf-8");
			param += "&&industry="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getIndustry(), "utf-8"), "utf-8");
			param += "&&nature="
					+ URLEncoder.encode(URLEncoder.encode(register.getNature(),
							"utf-8"), "utf-8");
			param += "&&scope="
					+ URLEncoder.encode(URLEncoder.encode(register.getScope(),
							"utf-8"), "utf-8");
			param += "&&linkPerson="
					+ URLEncoder.encode(URLEncoder.encode(register
							.getLinkPerson(), "utf-8"), "utf-8");
			param += "&&phone="
					+ URLEncoder.encode(URLEncoder.encode(register.getPhone(),
							"utf-8"), "utf-8");
			param += "&&fax="
					+ URLEncoder.encode(URLEncoder.encode(register.getFax(),
							"utf-8"), "utf-8");
			param += "&&email="
					+ URLEncoder.encode(URLEncoder.encode(register.getEmail(),
							"utf-8"), "utf-8");
			param += "&&version=" + UpdateConfigure.version;
		} catch (UnsupportedEncodingException e) {
			// Any Java platform supports UTF-8, so this is not expected to run; if it did, the
			// partly built param would still be sent.
			e.printStackTrace();
		}
		String requestStr = ServerUtility.getInstance().onlineReg(regUrl, param);
		return requestStr;
	}

	@Override
	public boolean outlineRegister(String MachineNo, String sn, String regNo) {
		return this.checkReg(MachineNo, sn, regNo);
	}

	@Override
	public boolean machineNoCheck() {
		// Case is ignored, and StringUtils treats two nulls as equal and one null as unequal.
		if (StringUtils.equalsIgnoreCase(ServerUtility.getInstance()
				.getMachineNo(), ConsoleConfigure.machineNo)) {
			return true;
		}
		return false;
	}

	@Override
	public Boolean checkReg(String MachineNo, String sn, String regNo) {
		try {
			if (ServerUtil
					.getEnCodeMachineNo(
							sn + MachineNo + ServerUtil.getRegNum(regNo))
					.equalsIgnoreCase(ServerUtil.getMachineNoByRegNo(regNo))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// Any exception, such as from a malformed regNo, is logged and reported as a non-match
			// instead of being thrown.
			log.error("检查序列号,机器码,注册码是否匹配时发生错误:" + e);
			return false;
		}
	}

	@Override
	public Boolean checkMobile(String MachineNo, String regNo) {
		// Compares the first character of ServerUtility.getMD5 for MachineNo followed by "Y" with
		// the ninth character of regNo; a null regNo or one shorter than nine characters returns
		// false through the catch.
		String hasMobile = ServerUtility.getMD5((MachineNo + "Y").getBytes());
		String newstr = String.valueOf(hasMobile.toCharArray()[0]);
		String oldstr = "";
		try {
			oldstr = String.valueOf(regNo.toCharArray()[8]);
		} catch (Exception e) {
			return false;
		}
		if (StringUtils.equals(newstr, oldstr)) {
			return true;
		}
		return false;
	}
}
