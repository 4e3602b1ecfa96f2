/*
 * Sends queued text messages through an SMS platform web service. init decodes the account
 * settings from configuration and requires the service address. sendMessage calls the platform
 * once per message and, after closing the client, passes the accepted messages plus any error to
 * SmsDao.updateSendedSms.
 */
package com.sms.model.t6;

import com.e3.orm.e3.ConfigParam;
import com.e3.orm.e3.SmsBase;
import com.e3.utils.EncodeUtil;
import com.sms.model.SmsConstant;
import com.sms.model.SmsException;
import com.sms.model.SmsServer;
import com.sms.model.control.SmsDao;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.xfire.client.Client;

/**
 * T6 短信服务: 通过短信平台的 webservice (smswebserviceaddr) 发送短信
 */
public class T6SmsServer implements SmsServer {
	private static final Log log = LogFactory.getLog(T6SmsServer.class);
	/** 每次发送的短信条数上限 */
	private static final int SEND_NUMBER = 50;
	/** 平台的发送操作: (登录名, 密码, 企业扩展码, 手机号码, 内容), 返回首位为状态 */
	private static final String SEND_OPERATION = "sendSms";
	private String logonName;
	private String password;
	private String extendCode;
	private String webServiceAddr;

	/**
	 * 读取控制台保存的短信平台账号(均为 Base64 存储; 密码为其 MD5 值)
	 */
	public void init() throws Exception {
		List<ConfigParam> listConfig = SmsDao.getConfigParams();
		for (ConfigParam param : listConfig) {
			if (StringUtils.equalsIgnoreCase(SmsConstant.SMSLOGONNAME, param.getfType())) {
				// Each value is stored Base64 encoded; a setting that is absent leaves its field
				// null, and only the address is checked below.
				logonName = EncodeUtil.decodeBase64(param.getfValue());
			} else if (StringUtils.equalsIgnoreCase(SmsConstant.SMSPASSWORD, param.getfType())) {
				password = EncodeUtil.decodeBase64(param.getfValue());
			} else if (StringUtils.equalsIgnoreCase(SmsConstant.SMSCMPYEXTENDCODE, param.getfType())) {
				extendCode = EncodeUtil.decodeBase64(param.getfValue());
			} else if (StringUtils.equalsIgnoreCase(SmsConstant.SMSWEBSERVICEADDR, param.getfType())) {
				webServiceAddr = EncodeUtil.decodeBase64(param.getfValue());
			}
		}
		if (StringUtils.isBlank(webServiceAddr)) {
			throw new SmsException("未设置短信平台地址");
		}
	}

	/**
	 * 每条未发送的短信调用一次平台发送操作, 平台返回值存入 returnValue; 首位状态为 0 (成功)的标记为已发送,
	 * 其他状态记入日志, 短信留待下次发送。
	 * 调用失败时抛出 SmsException, 之前已成功的短信仍标记为已发送。
	 */
	public void sendMessage() throws SmsException {
		List<SmsBase> listSms = SmsDao.getSmsCatBases(SEND_NUMBER,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (listSms.isEmpty()) {
			return;
		}
		List<SmsBase> sended = new ArrayList<SmsBase>();
		SmsException error = null;
		Client c = null;
		try {
			// One client serves the whole batch.
			c = new Client(new URL(webServiceAddr));
			for (SmsBase sms : listSms) {
				// All of the message's numbers go in one call as stored, unlike the modem service,
				// which splits them.
				Object[] result = c.invoke(SEND_OPERATION, new String[] { logonName, password, extendCode,
						sms.getPhoneNumbers(), sms.getContent() });
				sms.setReturnValue((String) result[0]);
				log.debug("短信 " + sms.getFid() + " 平台返回: " + result[0]);
				// Any return text starting with 0 counts as sent, so "0" and "0:123" both pass,
				// while "1" is only logged.
				if (StringUtils.startsWith(sms.getReturnValue(), "0")) {
					sended.add(sms);
				} else {
					log.error(new SmsException("短信 " + sms.getFid() + " 平台返回状态 " + result[0]));
				}
			}
		} catch (Exception e) {
			error = new SmsException("短信平台 " + webServiceAddr + " 发送失败", e);
		} finally {
			if (c != null) {
				// The client is closed before the database update, whether or not sending failed.
				c.close();
			}
		}
		SmsDao.updateSendedSms(sended, error);
	}

	/**
	 * 接收短信: 本服务只发送, 调度不接收
	 */
	public void receiveMessage() throws SmsException {
	}
}
