/*
 * Serializes a list to a JSON array text with json-lib, optionally leaving out named properties of
 * each element.
 */
package com.e3.utils;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

/**
 * JSON 工具
 */
public class JsonUtil {

	/**
	 * @param excludes 不输出的属性名, 可为 null
	 * @return 列表的 JSON 数组文本, 每个元素按其属性输出
	 */
	public static String listToJson(List<?> list, String[] excludes) {
		JsonConfig config = new JsonConfig();
		if (excludes != null) {
			config.setExcludes(excludes);
		}
		return JSONArray.fromObject(list, config).toString();
	}
}
