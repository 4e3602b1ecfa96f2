/*
 * Holds one workflow type row: id, name, memo, a status code that separates the two flow families,
 * a delete flag and a sort position, all set and read without validation.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 工作流类型 (WF_TYPE): fstatus 5 为 E3 流程类型, 4 为 T6 流程类型; forder 为排序
 */
public class WfType implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	private String fmemo;
	/**
	 * An int, so a fresh object reads 0, which is neither of the two status codes the class
	 * comment names.
	 */
	private int fstatus;
	private Boolean isDel;
	private Integer forder;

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

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public int getFstatus() {
		return fstatus;
	}

	public void setFstatus(int fstatus) {
		this.fstatus = fstatus;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}

	public Integer getForder() {
		return forder;
	}

	public void setForder(Integer forder) {
		this.forder = forder;
	}
}
