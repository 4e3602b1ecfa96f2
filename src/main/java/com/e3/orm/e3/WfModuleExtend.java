/*
 * Holds one workflow template extension row that shares its fid with the template. It carries the
 * archive mode and serial-number settings as plain properties, and nothing checks their values.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 工作流模板的扩展设置 (WF_MODULE_EXTEND), fid 与模板相同: 归档方式 fileType (0 无, 1 自动, 2 手动)、流水号
 */
public class WfModuleExtend implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	/**
	 * Stays 0 unless set, which by the class comment means no archiving.
	 */
	private int fileType;
	private String fileChoose;
	private int snEnable;
	private String sn;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public String getFileChoose() {
		return fileChoose;
	}

	public void setFileChoose(String fileChoose) {
		this.fileChoose = fileChoose;
	}

	public int getSnEnable() {
		return snEnable;
	}

	public void setSnEnable(int snEnable) {
		this.snEnable = snEnable;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}
}
