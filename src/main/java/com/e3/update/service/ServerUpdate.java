package com.e3.update.service;

import com.e3.update.UpdateConfigure;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * 升级服务器访问
 */
public class ServerUpdate {

	/**
	 * 向升级服务器(serverextra.xml 的 updateAddr)查询最新版本号
	 */
	public static String getNewVersion(String version, String copyright)
			throws IOException {
		return request(UpdateConfigure.updateAddr, version, copyright);
	}

	/**
	 * GET addr?version=..&copyright=..，返回应答正文(去掉首尾空白)
	 */
	public static String request(String addr, String version, String copyright)
			throws IOException {
		String url = addr + (addr.indexOf('?') < 0 ? "?" : "&") + "version="
				+ URLEncoder.encode(String.valueOf(version), "utf-8")
				+ "&copyright="
				+ URLEncoder.encode(String.valueOf(copyright), "utf-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Any status other than 200 throws, so callers never receive an error page body as a
			// version.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("升级服务器应答：" + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			try {
				return IOUtils.toString(in, "utf-8").trim();
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
