/*
 * Stores, for one user found by userid, whether the form editor's help should appear again.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 用户的表单编辑帮助设置 (FORM_HELP): 下次是否再显示
 */
public class FormHelp implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String userid;
	/**
	 * Null on a fresh object, which means neither show nor hide; unboxing it throws
	 * NullPointerException.
	 */
	private Boolean isShowAgainNextTime;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public Boolean getIsShowAgainNextTime() {
		return isShowAgainNextTime;
	}

	public void setIsShowAgainNextTime(Boolean isShowAgainNextTime) {
		this.isShowAgainNextTime = isShowAgainNextTime;
	}
}
