/*
 * Collects tables and an optional form, then serialises them: tables in the order added, and a
 * missing form becomes an empty object. For example, one table and no form gives
 * {"tables":[{…}],"form":{}}.
 */
package com.e3.json;

import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 返回给页面的 JSON: {"tables":[表格...],"form":{表单值}}
 */
public class JsonResult {
	private final List<TableValue> tables = new ArrayList<TableValue>();
	private FormValue formValue;

	public void addTableValue(TableValue table) {
		tables.add(table);
	}

	public void setFormValue(FormValue formValue) {
		this.formValue = formValue;
	}

	/**
	 * 表格的行是由 wrapper 生成的 Bean 的 DynaBean 时所用, 结果同 toJsonString()
	 */
	public String toJsonString(com.e3.pubsub.BeanWrapper wrapper) throws Exception {
		// The wrapper is ignored; the output is identical to the no-argument call.
		return toJsonString();
	}

	public String toJsonString() throws Exception {
		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		for (TableValue table : tables) {
			array.add(table.toJson());
		}
		json.put("tables", array);
		json.put("form", formValue == null ? new JSONObject() : formValue.toJson());
		return json.toString();
	}
}
