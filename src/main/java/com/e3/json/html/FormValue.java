/*
 * Wraps one JSONObject; a null value is stored as "" so the page always gets a value. Adding the
 * same name again replaces it, and toJson() returns the live object.
 */
package com.e3.json.html;

import net.sf.json.JSONObject;

/**
 * 返回给页面的表单值(名-值)
 */
public class FormValue {
	private final JSONObject values = new JSONObject();

	public void addValue(String name, Object value) {
		values.put(name, value == null ? "" : value);
	}

	public JSONObject toJson() {
		return values;
	}
}
