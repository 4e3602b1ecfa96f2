/*
 * Formats dates, sorts strings by Chinese collation, and escapes text for HTML and for quoted JSON
 * strings.
 */
package com.e3.utils;

import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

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
		// SimpleDateFormat keeps internal state, so a new instance per call is never shared across
		// threads.
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * @return 按中文(拼音)次序排好的新列表
	 */
	public static List<String> comparecn(List<String> list) {
		// Sorts a copy; the caller's list is left unchanged.
		List<String> sorted = new ArrayList<String>(list);
		Collections.sort(sorted, Collator.getInstance(Locale.CHINA));
		return sorted;
	}

	private static final String[] OPERATION_CHARS = { "&", "<", ">", "\"", "'" };
	private static final String[] OPERATION_ENTITIES = { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;" };

	/**
	 * @return 运算符等特殊字符(&amp; &lt; &gt; 引号)换为 HTML 实体的文本, null 为 ""
	 */
	public static String operationChar(String str) {
		return StringUtils.replaceEach(StringUtils.defaultString(str), OPERATION_CHARS, OPERATION_ENTITIES);
	}

	/**
	 * @return operationChar 的逆转换, null 为 ""
	 */
	public static String reverseOperationChar(String str) {
		// replaceEach makes one pass, so "&amp;lt;" becomes "&lt;" rather than "<", and
		// operationChar turns "&" into "&amp;" without rescanning the new ampersand.
		return StringUtils.replaceEach(StringUtils.defaultString(str), OPERATION_ENTITIES, OPERATION_CHARS);
	}

	/**
	 * @return 可放入 json 字符串(单引号或双引号内)的文本, null 为 ""
	 */
	public static String string2Json(String str) {
		// The backslash is escaped in the same single pass as the quotes, so a"b becomes a\"b and
		// the added backslash is not doubled.
		return StringUtils.replaceEach(StringUtils.defaultString(str),
				new String[] { "\\", "\"", "'", "\r", "\n", "\t" },
				new String[] { "\\\\", "\\\"", "\\'", "\\r", "\\n", "\\t" });
	}
}
