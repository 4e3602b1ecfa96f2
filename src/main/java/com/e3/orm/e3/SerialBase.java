/*
 * Header of a serial-number rule: its name, publish status and a delete flag.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 流水号规则 (SERIAL_BASE)
 */
public class SerialBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	/** -1 已停用, 0 草稿, 1 已发布 */
	private int fstatus;
	/**
	 * Primitive fields: a fresh object is a non-deleted draft, since fstatus defaults to 0 and
	 * isDel to false.
	 */
	private boolean isDel;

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

	public int getFstatus() {
		return fstatus;
	}

	public void setFstatus(int fstatus) {
		this.fstatus = fstatus;
	}

	public boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(boolean isDel) {
		this.isDel = isDel;
	}
}
