/*
 * Workflow template row: caption, memo, type id, the form page, builder, and status with delete
 * and used flags. It also holds the users, units, roles and positions it is assigned to, with an
 * isAll flag, and the flow definition kept both as XML and as designer JSON. Every accessor is a
 * plain get or set with no derived values.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 工作流模板 (WF_MODULE): wfXml 为流程定义 XML, nodesData 为设计器的 JSON; page 为所用表单的 id
 */
public class WfModule implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String caption;
	private String fmemo;
	private String typeId;
	/**
	 * Holds the form id as a plain string; no form object is linked here, so this class does not
	 * fix which form table the id refers to.
	 */
	private String page;
	private String builder;
	/**
	 * Primitive int defaulting to 0, while isDel, isUsed and isAll below are Boolean wrappers that
	 * read null until set and throw if unboxed.
	 */
	private int fstatus;
	private Boolean isDel;
	private Boolean isUsed;
	private Boolean isAll;
	/**
	 * Each ids string has a names counterpart; the setters change one without the other, so
	 * updating a selection means setting both.
	 */
	private String userIds;
	private String userNames;
	private String unitIds;
	private String unitNames;
	private String rolerIds;
	private String rolerNames;
	private String positionIds;
	private String positionNames;
	/**
	 * The XML and the designer JSON are saved independently; neither setter derives one from the
	 * other, so a save path that changes the flow has to write both.
	 */
	private String wfXml;
	private String nodesData;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getFmemo() {
		return fmemo;
	}

	public void setFmemo(String fmemo) {
		this.fmemo = fmemo;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getPage() {
		return page;
	}

	public void setPage(String page) {
		this.page = page;
	}

	public String getBuilder() {
		return builder;
	}

	public void setBuilder(String builder) {
		this.builder = builder;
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

	public Boolean getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(Boolean isUsed) {
		this.isUsed = isUsed;
	}

	public Boolean getIsAll() {
		return isAll;
	}

	public void setIsAll(Boolean isAll) {
		this.isAll = isAll;
	}

	public String getUserIds() {
		return userIds;
	}

	public void setUserIds(String userIds) {
		this.userIds = userIds;
	}

	public String getUserNames() {
		return userNames;
	}

	public void setUserNames(String userNames) {
		this.userNames = userNames;
	}

	public String getUnitIds() {
		return unitIds;
	}

	public void setUnitIds(String unitIds) {
		this.unitIds = unitIds;
	}

	public String getUnitNames() {
		return unitNames;
	}

	public void setUnitNames(String unitNames) {
		this.unitNames = unitNames;
	}

	public String getRolerIds() {
		return rolerIds;
	}

	public void setRolerIds(String rolerIds) {
		this.rolerIds = rolerIds;
	}

	public String getRolerNames() {
		return rolerNames;
	}

	public void setRolerNames(String rolerNames) {
		this.rolerNames = rolerNames;
	}

	public String getPositionIds() {
		return positionIds;
	}

	public void setPositionIds(String positionIds) {
		this.positionIds = positionIds;
	}

	public String getPositionNames() {
		return positionNames;
	}

	public void setPositionNames(String positionNames) {
		this.positionNames = positionNames;
	}

	public String getWfXml() {
		return wfXml;
	}

	public void setWfXml(String wfXml) {
		this.wfXml = wfXml;
	}

	public String getNodesData() {
		return nodesData;
	}

	public void setNodesData(String nodesData) {
		this.nodesData = nodesData;
	}
}
