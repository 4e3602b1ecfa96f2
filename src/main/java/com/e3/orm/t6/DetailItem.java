/*
 * Holds one body item of a template: its name and a sum flag that is an Integer, so null stays
 * distinct from 0.
 */
package com.e3.orm.t6;

import java.io.Serializable;

/**
 * T6 单据模板的表体项: needsum 1 为需要合计
 */
public class DetailItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fname;
	private Integer needsum;

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public Integer getNeedsum() {
		return needsum;
	}

	public void setNeedsum(Integer needsum) {
		this.needsum = needsum;
	}
}
