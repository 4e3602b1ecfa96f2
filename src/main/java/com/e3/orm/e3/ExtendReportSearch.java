/*
 * Search settings of a report: the condition expression, the filter fields shown on the page, and
 * the range of people or departments whose data is included.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 查询报表的范围与条件 (EXTEND_REPORT_SEARCH): rangeType 0 全部人员, 1 所有者个人, 2 指定部门(不含下属), 3 指定部门(含下属),
 * rangeValue 为逗号分隔的部门 id; condition 为条件表达式(字段写作 #字段名#), filterList 为页面上的查询字段
 */
public class ExtendReportSearch implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String reportId;
	private String condition;
	private String filterList;
	/**
	 * Primitive int, so a fresh object reads 0, the all-people range, until it is set.
	 */
	private int rangeType;
	/**
	 * Stored as one unsplit string; resolving each id, and the subunits for range 3, is left to
	 * the caller.
	 */
	private String rangeValue;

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

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getFilterList() {
		return filterList;
	}

	public void setFilterList(String filterList) {
		this.filterList = filterList;
	}

	public int getRangeType() {
		return rangeType;
	}

	public void setRangeType(int rangeType) {
		this.rangeType = rangeType;
	}

	public String getRangeValue() {
		return rangeValue;
	}

	public void setRangeValue(String rangeValue) {
		this.rangeValue = rangeValue;
	}
}
