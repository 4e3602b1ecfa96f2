/*
 * Describes one field of a form, tied to its form and to a group by id strings. It holds the
 * field's type, an order position, an initial value and several descriptor texts. All values are
 * stored and returned untouched, and parsing the descriptor strings is the caller's work.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 高级表单的字段 (ADVANCE_FORM_FIELD)
 */
public class AdvanceFormField implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String formId;
	private String fname;
	private String ftype;
	private String fielddes;
	private String groupId;
	/**
	 * Integer, so a field with no position set yields null; sorting code that unboxes it must
	 * handle that.
	 */
	private Integer orderBy;
	private String initValue;
	private String binddes;
	private String calculatedes;
	/**
	 * Unlike the other descriptor members this one is an Integer, so it is nullable and holds a
	 * number rather than text.
	 */
	private Integer toatoldes;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getFtype() {
		return ftype;
	}

	public void setFtype(String ftype) {
		this.ftype = ftype;
	}

	public String getFielddes() {
		return fielddes;
	}

	public void setFielddes(String fielddes) {
		this.fielddes = fielddes;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public Integer getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(Integer orderBy) {
		this.orderBy = orderBy;
	}

	public String getInitValue() {
		return initValue;
	}

	public void setInitValue(String initValue) {
		this.initValue = initValue;
	}

	public String getBinddes() {
		return binddes;
	}

	public void setBinddes(String binddes) {
		this.binddes = binddes;
	}

	public String getCalculatedes() {
		return calculatedes;
	}

	public void setCalculatedes(String calculatedes) {
		this.calculatedes = calculatedes;
	}

	public Integer getToatoldes() {
		return toatoldes;
	}

	public void setToatoldes(Integer toatoldes) {
		this.toatoldes = toatoldes;
	}
}
