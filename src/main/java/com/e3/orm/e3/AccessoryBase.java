/*
 * Holds one attachment row as a serializable bean: the attachment's own id, the id of the record
 * that owns it, a display name, a stored path, a size and an upload time. Each value sits behind a
 * plain getter and setter pair that stores whatever it is given.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 附件 (ACCESSORY_BASE): ownerId 为所属对象(如高级表单)的 id; filePath 为相对 E3 home 的路径
 * (以分隔符开头, 如 /uploads/xxx.xsn); fsize 为显示用的大小
 */
public class AccessoryBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String ownerId;
	private String logicName;
	private String filePath;
	/**
	 * Kept as a String rather than a number, so no size arithmetic happens here.
	 */
	private String fsize;
	private Date uploadDate;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getLogicName() {
		return logicName;
	}

	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFsize() {
		return fsize;
	}

	public void setFsize(String fsize) {
		this.fsize = fsize;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	public void setUploadDate(Date uploadDate) {
		this.uploadDate = uploadDate;
	}
}
