/*
 * Sends queued text messages through a GSM modem on a serial port, using AT commands. init reads
 * the port name and baud rate from configuration and must run before sendMessage. sendMessage
 * opens the port, switches the modem to UCS2 text mode and sends each message to each of its
 * numbers. After closing the port it passes the accepted messages, plus any error, to
 * SmsDao.updateSendedSms.
 */
package com.sms.model.e3;

import com.e3.orm.e3.ConfigParam;
import com.e3.orm.e3.SmsBase;
import com.sms.model.SmsConstant;
import com.sms.model.SmsException;
import com.sms.model.SmsServer;
import com.sms.model.control.SmsDao;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * E3 短信服务: 通过串口上的短信猫(GSM modem)以 AT 指令(文本模式, UCS2 编码)发送短信
 */
public class E3SmsServer implements SmsServer {
	private static final Log log = LogFactory.getLog(E3SmsServer.class);
	/** 每次发送的短信条数上限 */
	private static final int SEND_NUMBER = 50;
	/**
	 * Sent after the message body, in reply to the modem's prompt.
	 */
	private static final char CTRL_Z = 0x1A;
	private String serialPortName;
	private int serialFrequency = 9600;

	/**
	 * 读取控制台保存的串口号(ejoa_sms_catcom)和波特率(ejoa_sms_catfrequency)
	 */
	public void init() throws Exception {
		List<ConfigParam> listConfig = SmsDao.getConfigParams();
		for (ConfigParam param : listConfig) {
			if (StringUtils.equalsIgnoreCase(SmsConstant.EJOA_SMS_CATCOM, param.getfType())) {
				serialPortName = param.getfValue();
			} else if (StringUtils.equalsIgnoreCase(SmsConstant.EJOA_SMS_CATFREQUENCY, param.getfType())
					&& StringUtils.isNotBlank(param.getfValue())) {
				// A value that is not an integer throws NumberFormatException, so init fails.
				serialFrequency = Integer.parseInt(param.getfValue().trim());
			}
		}
		if (StringUtils.isBlank(serialPortName)) {
			throw new SmsException("未设置短信猫串口");
		}
	}

	/**
	 * 发送未发送的短信, 每个号码一条; 应答存入 returnValue, 至少一个号码短信猫应答 +CMGS 的标记为已发送,
	 * 其他的(如全部 ERROR)记入日志, 留待下次发送。
	 * 串口打不开或无应答时抛出 SmsException, 已发出的短信仍标记为已发送。
	 */
	public void sendMessage() throws SmsException {
		List<SmsBase> listSms = SmsDao.getSmsCatBases(SEND_NUMBER,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (listSms.isEmpty()) {
			return;
		}
		List<SmsBase> sended = new ArrayList<SmsBase>();
		SerialPort serialPortObj = null;
		SmsException error = null;
		try {
			CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(serialPortName);
			serialPortObj = (SerialPort) portId.open(portId.getName(), 300);
			serialPortObj.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN);
			serialPortObj.setSerialPortParams(serialFrequency, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// Keeps read from blocking forever on a silent modem.
			serialPortObj.enableReceiveTimeout(1000);
			InputStream inStream = serialPortObj.getInputStream();
			OutputStream outStream = serialPortObj.getOutputStream();
			// 文本模式, UCS2 字符集, 数据编码 8 (UCS2) 以便发送中文
			for (String cmd : new String[] { "AT+CMGF=1", "AT+CSCS=\"UCS2\"", "AT+CSMP=17,167,0,8" }) {
				String reply = command(inStream, outStream, cmd + "\r");
				if (!StringUtils.contains(reply, "OK")) {
					// Any setup command answered without OK aborts the whole batch before any
					// message is sent.
					throw new SmsException("短信猫不支持 " + cmd + ": " + reply.trim());
				}
			}
			for (SmsBase sms : listSms) {
				StringBuilder returnValue = new StringBuilder();
				boolean accepted = false;
				// Splits on comma, semicolon, full-width comma and whitespace; empty pieces are
				// dropped, so "a,,b" yields two numbers.
				for (String phone : StringUtils.split(StringUtils.defaultString(sms.getPhoneNumbers()), ",;， \t\r\n")) {
					// In UCS2 mode the number is hex too: "138" becomes "003100330038".
					String reply = command(inStream, outStream, "AT+CMGS=\"" + toUcs2(phone) + "\"\r");
					// The content goes out only after the "> " prompt; otherwise the reply to
					// AT+CMGS itself is what gets judged below.
					if (reply.indexOf('>') >= 0) {
						reply = command(inStream, outStream, toUcs2(StringUtils.defaultString(sms.getContent())) + CTRL_Z);
					}
					if (!StringUtils.contains(reply, "OK") && !StringUtils.contains(reply, "ERROR")) {
						// A reply with neither OK nor ERROR aborts the remaining messages; those
						// already accepted stay in sended.
						throw new SmsException("短信猫无应答: " + phone);
					}
					// One number answering +CMGS marks the whole message sent, even if its other
					// numbers failed.
					accepted |= StringUtils.contains(reply, "+CMGS");
					// Records each number as phone:reply with whitespace collapsed, joined by ";",
					// and cut to 255 characters below.
					returnValue.append(returnValue.length() > 0 ? ";" : "").append(phone).append(":")
							.append(reply.replaceAll("\\s+", " ").trim());
				}
				sms.setReturnValue(StringUtils.left(returnValue.toString(), 255));
				if (accepted) {
					sended.add(sms);
				} else {
					log.error(new SmsException("短信 " + sms.getFid() + " 短信猫未发送: " + returnValue));
				}
			}
		} catch (SmsException e) {
			error = e;
		} catch (Exception e) {
			error = new SmsException("短信猫串口 " + serialPortName + " 发送失败", e);
		} finally {
			if (serialPortObj != null) {
				// Closing the port before the database update frees it even when sending failed.
				serialPortObj.close();
			}
		}
		// Runs for every non-empty batch, so partial successes are recorded together with the
		// error, which may be null.
		SmsDao.updateSendedSms(sended, error);
	}

	/**
	 * 接收短信: 本服务只发送, 调度不接收
	 */
	public void receiveMessage() throws SmsException {
	}

	/**
	 * 写入指令, 读取应答直到 OK、ERROR、提示符 "> " 或接收超时
	 */
	private String command(InputStream inStream, OutputStream outStream, String cmd) throws IOException {
		// Hex encoding leaves only ASCII plus Ctrl-Z, so ISO-8859-1 writes one byte per character.
		outStream.write(cmd.getBytes("ISO-8859-1"));
		outStream.flush();
		StringBuffer response = new StringBuffer();
		int c;
		while ((c = inStream.read()) != -1) {
			response.append((char) c);
			String text = response.toString();
			// Stops at the modem's final result code or its input prompt; otherwise reading goes
			// on until read returns -1.
			if (text.endsWith("OK\r\n") || text.endsWith("ERROR\r\n") || text.endsWith("> ")) {
				break;
			}
		}
		log.debug(cmd.trim() + " -> " + response.toString().trim());
		return response.toString();
	}

	/**
	 * @return 文本的 UCS2 十六进制形式, 如 "你" 为 "4F60"
	 */
	private static String toUcs2(String text) {
		StringBuilder hex = new StringBuilder();
		for (char ch : text.toCharArray()) {
			// Each UTF-16 char becomes four hex digits, so a character outside the BMP yields two
			// groups.
			hex.append(String.format("%04X", (int) ch));
		}
		return hex.toString();
	}
}
