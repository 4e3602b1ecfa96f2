/*
 * A role with only an id and a name; HrUser holds one of these as a direct object reference
 * through its roler field.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 角色 (HR_ROLER)
 */
public class HrRoler implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;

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
}
