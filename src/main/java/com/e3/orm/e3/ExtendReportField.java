/*
 * One displayed column of a report: which form field it shows, its heading, how it is totalled,
 * its position, and flags for built-in fields and sortability.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 报表显示的字段 (EXTEND_REPORT_FIELD): fieldName 为表单字段名, aliasesFieldName 为显示名, sumType 为合计方式,
 * isInnerField 为序号、发起人等内置字段, hasOrder 为可排序
 */
public class ExtendReportField implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String reportId;
	private String fieldName;
	private String aliasesFieldName;
	/**
	 * Integer, so it is null until set; the codes themselves are not defined in this class.
	 */
	private Integer sumType;
	/**
	 * Primitive int: columns never given a position all read 0, so their relative order depends on
	 * how the caller sorts ties.
	 */
	private int orderIndex;
	/**
	 * Both flags are Boolean wrappers and may be null; unboxing a null throws
	 * NullPointerException.
	 */
	private Boolean isInnerField;
	private Boolean hasOrder;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getAliasesFieldName() {
		return aliasesFieldName;
	}

	public void setAliasesFieldName(String aliasesFieldName) {
		this.aliasesFieldName = aliasesFieldName;
	}

	public Integer getSumType() {
		return sumType;
	}

	public void setSumType(Integer sumType) {
		this.sumType = sumType;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public Boolean getIsInnerField() {
		return isInnerField;
	}

	public void setIsInnerField(Boolean isInnerField) {
		this.isInnerField = isInnerField;
	}

	public Boolean getHasOrder() {
		return hasOrder;
	}

	public void setHasOrder(Boolean hasOrder) {
		this.hasOrder = hasOrder;
	}
}
