/*
 * Computes the machine code used for registration, provides an MD5 hex helper, and posts the
 * online registration request.
 */
package com.e3.console.manager;

import com.e3.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 本机机器码、MD5 和在线注册请求
 */
public class ServerUtility {
	private static Log log = LogFactory.getLog(ServerUtility.class);

	private static ServerUtility serverUtility;

	private ServerUtility() {
	}

	public static ServerUtility getInstance() {
		if (serverUtility == null) {
			serverUtility = new ServerUtility();
		}
		return serverUtility;
	}

	/**
	 * 本机机器码：第一块有物理地址的网卡（按名称排序）的MAC的MD5，没有网卡时用主机名
	 */
	public String getMachineNo() {
		try {
			// Sorting by name makes the chosen adapter the same on every run instead of depending
			// on enumeration order.
			List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
			Collections.sort(nis, (a, b) -> a.getName().compareTo(b.getName()));
			for (NetworkInterface ni : nis) {
				byte[] mac = ni.getHardwareAddress();
				// Loopback and adapters without a hardware address are skipped. The first
				// remaining adapter wins, even a virtual one.
				if (!ni.isLoopback() && mac != null && mac.length > 0) {
					return getMD5(mac).toUpperCase();
				}
			}
			// Reached only when no adapter qualifies; the host name's UTF-8 bytes are hashed
			// instead.
			return getMD5(InetAddress.getLocalHost().getHostName().getBytes(StandardCharsets.UTF_8)).toUpperCase();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Returns "" on any failure, so callers comparing machine codes get no match instead
			// of an exception.
			return "";
		}
	}

	/**
	 * @return 32位小写十六进制MD5
	 */
	public static String getMD5(byte[] source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking turns a signed byte into 0 to 255. For example, byte -1 becomes 255 and
				// prints as "ff", giving two characters per byte and 32 in all.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			return "";
		}
	}

	/**
	 * 向注册服务器POST注册参数，返回服务器的应答文本
	 */
	public String onlineReg(String url, String param) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream os = conn.getOutputStream();
		try {
			// The parameter string is sent exactly as given; no encoding is applied here.
			os.write(param.getBytes(StandardCharsets.UTF_8));
		} finally {
			os.close();
		}
		// For an HTTP error status, getInputStream throws IOException, which reaches the caller
		// instead of returning a body.
		InputStream is = conn.getInputStream();
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = is.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			// The body is read in full and trimmed, so a trailing newline from the server does not
			// affect comparisons.
			return new String(bos.toByteArray(), StandardCharsets.UTF_8).trim();
		} finally {
			is.close();
			conn.disconnect();
		}
	}
}
