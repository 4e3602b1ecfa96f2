/*
 * Header of a query or statistics report: its name, the form it reads, its creator and creation
 * time, plus type, status and soft-delete flag.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 查询/统计报表 (EXTEND_REPORT_BASE): reportType 0 查询, 1 统计; formType true 为高级表单;
 * reportStatus -1 已停用, 0 草稿, 1 已发布; isDel 为软删除
 */
public class ExtendReportBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String reportName;
	private String formId;
	/**
	 * Boolean wrapper; null means neither form kind has been chosen, and unboxing it throws.
	 */
	private Boolean formType;
	/**
	 * Primitive int, so an unset report reads as 0, the query type, while reportStatus below is an
	 * Integer and stays null until set.
	 */
	private int reportType;
	private Integer reportStatus;
	private String createrId;
	private Date createDate;
	/**
	 * Soft delete: the row remains and only this flag marks it; null is possible because of the
	 * wrapper type.
	 */
	private Boolean isDel;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public Boolean getFormType() {
		return formType;
	}

	public void setFormType(Boolean formType) {
		this.formType = formType;
	}

	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public Integer getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(Integer reportStatus) {
		this.reportStatus = reportStatus;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Boolean getIsDel() {
		return isDel;
	}

	public void setIsDel(Boolean isDel) {
		this.isDel = isDel;
	}
}
