package com.e3.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具
 */
public class CommonUtils {

	/**
	 * @return 按 pattern(SimpleDateFormat 的格式)格式化的日期, date 为 null 时为 ""
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
