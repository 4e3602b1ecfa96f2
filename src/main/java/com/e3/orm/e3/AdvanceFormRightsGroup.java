/*
 * Names one rights group that belongs to a form, linked by the form's id string, and records when
 * it was built.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 高级表单的权限组 (ADVANCE_FORM_RIGHTS_GROUP)
 */
public class AdvanceFormRightsGroup implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String formId;
	private String fname;
	/**
	 * java.util.Date is mutable and the getter hands back the stored instance, so changing the
	 * returned value alters this object.
	 */
	private Date buildDate;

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

	public Date getBuildDate() {
		return buildDate;
	}

	public void setBuildDate(Date buildDate) {
		this.buildDate = buildDate;
	}
}
