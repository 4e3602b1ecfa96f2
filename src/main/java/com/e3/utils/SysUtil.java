/*
 * Maps null text to an empty string for display.
 */
package com.e3.utils;

/**
 * 系统工具
 */
public class SysUtil {

	/**
	 * @return 供页面显示的文本: null 为 ""
	 */
	public static String formatString(String text) {
		return text == null ? "" : text;
	}
}
