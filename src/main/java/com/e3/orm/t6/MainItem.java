/*
 * Holds one header item of a template: its name and a field type code that stays null until set.
 */
package com.e3.orm.t6;

import java.io.Serializable;

/**
 * T6 单据模板的表头项: fieldType 4 为数值
 */
public class MainItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fname;
	private Integer fieldType;

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}
}
