/*
 * Checks a host string typed in the console: it accepts either a dotted IPv4 address or a domain
 * name, and null is always rejected.
 */
package com.e3.console.pubsub;

import java.util.regex.Pattern;

/**
 * 控制台字符串校验
 */
public class StringUtils {
	private static final Pattern IP = Pattern
			.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	private static final Pattern DOMAIN = Pattern
			.compile("^([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,63}$");

	/**
	 * @return 是IP地址或域名时为true
	 */
	public static boolean checkUrl(String url) {
		if (url == null) {
			return false;
		}
		return IP.matcher(url).matches() || DOMAIN.matcher(url).matches();
	}
}
