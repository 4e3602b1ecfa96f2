/*
 * Binds a form, one of its fields and a rights group by id strings, and stores the granted right
 * as free text, so one row states one field's access for one group.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 高级表单字段的权限 (ADVANCE_FORM_RIGHTS)
 */
public class AdvanceFormRights implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String formId;
	private String fieldId;
	private String groupId;
	/**
	 * Kept as an unparsed string; its format is whatever the caller writes.
	 */
	private String rightdes;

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

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getRightdes() {
		return rightdes;
	}

	public void setRightdes(String rightdes) {
		this.rightdes = rightdes;
	}
}
