/*
 * Static helpers for the console: date formatting and day differences, Base64 wrappers, a
 * port-in-use probe and XML writing. Everything delegates to the JDK or to EncodeUtil and
 * CommonUtils, with no shared state.
 */
package com.e3.console.pubsub;

import com.e3.update.pubsub.CommonUtils;
import com.e3.utils.EncodeUtil;
import com.e3.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;

/**
 * 控制台工具方法
 */
public class ServerUtil {
	private static Log log = LogFactory.getLog(ServerUtil.class);

	/**
	 * 按格式输出日期
	 */
	public static String format(Date date, String pattern) {
		// A new SimpleDateFormat is made on each call because that class is not thread-safe, so
		// the method can be called from any thread.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 两个日期相差的整天数（date1 - date2）
	 */
	public static int calcDateDay(Date date1, Date date2) {
		// Division truncates toward zero. Example: 36 hours apart gives 1, and minus 36 hours
		// gives -1. A daylight-saving shift can lose a day.
		return (int) ((date1.getTime() - date2.getTime()) / (24L * 60 * 60 * 1000));
	}

	/**
	 * Base64编码（UTF-8）
	 */
	public static String encode(String str) {
		return EncodeUtil.encodeBase64(str);
	}

	/**
	 * Base64解码（UTF-8），也接受旧编码器按行折断的值
	 */
	public static String decode(String str) {
		return EncodeUtil.decodeBase64(str);
	}

	/**
	 * 端口是否已被占用：本机无法在该端口上监听时返回true
	 */
	public static boolean checkPort(String port) {
		ServerSocket socket = null;
		try {
			// Example: "8080" already bound gives true. A non-numeric value such as "abc" also
			// gives true, because the NumberFormatException lands in the same catch.
			socket = new ServerSocket(Integer.parseInt(port.trim()));
			return false;
		} catch (Exception e) {
			return true;
		} finally {
			if (socket != null) {
				try {
					// The probe socket is closed at once, so a free port stays free for the real
					// server.
					socket.close();
				} catch (IOException e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
				}
			}
		}
	}

	/**
	 * 按指定编码写出XML文件
	 */
	public static void writeXmlFile(File file, Document doc, String encoding) throws IOException {
		CommonUtils.writeXmlFile(file, doc, encoding);
	}

	/**
	 * 由序列号、机器码和注册数计算的校验码。注册码的算法是厂商的，调用方推不出来（任何自拟的算法都等于造出一种注册码），
	 * 所以这三个方法都拒绝：调用方（checkReg）把异常当作不匹配，注册校验照旧有效
	 */
	public static String getEnCodeMachineNo(String str) {
		throw new UnsupportedOperationException("注册校验尚未提供");
	}

	/**
	 * 注册号中的注册数。尚未提供
	 */
	public static String getRegNum(String regNo) {
		throw new UnsupportedOperationException("注册校验尚未提供");
	}

	/**
	 * 注册号中携带的机器校验码。尚未提供
	 */
	public static String getMachineNoByRegNo(String regNo) {
		throw new UnsupportedOperationException("注册校验尚未提供");
	}
}
