/*
 * Holder for one form's field values. The live map is exposed, so callers fill and read it
 * directly and iteration follows insertion order.
 */
package com.e3.dynaform;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个流程实例中填写的表单: 字段名到字段值(文本)的映射, 按存入的次序
 */
public class DynaForm {
	private final Map<String, String> valueMaps = new LinkedHashMap<String, String>();

	public Map<String, String> getValueMaps() {
		return valueMaps;
	}

	/**
	 * @return 字段的值, 没有该字段为 null
	 */
	public String getValue(String fieldName) {
		return valueMaps.get(fieldName);
	}
}
