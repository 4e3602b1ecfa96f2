/*
 * A form catalog: its name, a usage code in fstatus and a logical-delete flag.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 表单分类 (FORM_CATALOG): fstatus 为分类的用途(4 为高级表单分类); isdel 为逻辑删除
 */
public class FormCatalog implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	/**
	 * Integer and Boolean wrappers, so both read null on a fresh object rather than 0 or false;
	 * unboxing them throws NullPointerException.
	 */
	private Integer fstatus;
	private Boolean isdel;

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

	public Integer getFstatus() {
		return fstatus;
	}

	public void setFstatus(Integer fstatus) {
		this.fstatus = fstatus;
	}

	public Boolean getIsdel() {
		return isdel;
	}

	public void setIsdel(Boolean isdel) {
		this.isdel = isdel;
	}
}
