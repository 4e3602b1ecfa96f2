/*
 * One running workflow instance. It ties together a template id, its starter, its current
 * receivers, the creation time, a status code and the form content carried along.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 流程实例 (WF_INSTANCE): 由 createrId 发起, 按模板 wfDefId 流转, 送交 receiverIds(逗号分隔的人员 id);
 * fstatus 1 审批中, 2 暂停, 3 重启, 4 停止, 5 结束, 6 退回重发, -1 已删除; content 为流程中的表单内容
 */
public class WfInstance implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fname;
	private String wfDefId;
	private String createrId;
	/**
	 * Stored as a single string that the setter replaces whole, so adding one receiver means
	 * rebuilding the full list.
	 */
	private String receiverIds;
	private Date createDate;
	/**
	 * Primitive int, so a fresh object reads 0, a value outside the listed status codes, until
	 * setFstatus is called.
	 */
	private int fstatus;
	/**
	 * Held as one string; its format is whatever the form layer writes, and nothing here parses
	 * it.
	 */
	private String content;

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

	public String getWfDefId() {
		return wfDefId;
	}

	public void setWfDefId(String wfDefId) {
		this.wfDefId = wfDefId;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getReceiverIds() {
		return receiverIds;
	}

	public void setReceiverIds(String receiverIds) {
		this.receiverIds = receiverIds;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public int getFstatus() {
		return fstatus;
	}

	public void setFstatus(int fstatus) {
		this.fstatus = fstatus;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
