/*
 * Decides whether one dotted version string is newer than another; null counts as an empty
 * version.
 */
package com.e3.update.pubsub;

import org.apache.commons.lang.StringUtils;

/**
 * 版本号比较
 */
public class Compare {

	/**
	 * 按点分隔逐段比较，数字段按数值比较，缺少的段按 0 计，如 "3.0.10" 大于 "3.0.9"，"3" 等于 "3.0"
	 */
	public static boolean greaterThan(String version, String other) {
		String[] a = StringUtils.split(StringUtils.defaultString(version), '.');
		String[] b = StringUtils.split(StringUtils.defaultString(other), '.');
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i].trim() : "0";
			String y = i < b.length ? b[i].trim() : "0";
			int c;
			if (StringUtils.isNumeric(x) && StringUtils.isNumeric(y)) {
				// Empty segments after trim become 0 because isNumeric accepts an empty string; if
				// either segment has a non-digit, as in "2a" against "10", characters decide, so
				// "2a" is greater.
				c = Long.valueOf(x.length() == 0 ? "0" : x).compareTo(
						Long.valueOf(y.length() == 0 ? "0" : y));
			} else {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c > 0;
			}
		}
		return false;
	}
}
