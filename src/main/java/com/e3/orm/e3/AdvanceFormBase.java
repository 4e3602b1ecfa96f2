package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 高级表单 (ADVANCE_FORM_BASE)
 */
public class AdvanceFormBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	private Boolean isDel;
	private String html;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}
}
