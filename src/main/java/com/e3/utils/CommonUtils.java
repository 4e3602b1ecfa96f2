package com.e3.utils;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

	/**
	 * @return 按中文(拼音)次序排好的新列表
	 */
	public static List<String> comparecn(List<String> list) {
		List<String> sorted = new ArrayList<String>(list);
		Collections.sort(sorted, Collator.getInstance(Locale.CHINA));
		return sorted;
	}
}
