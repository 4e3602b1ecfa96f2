/*
 * Statistics settings for one report, linked by reportId, with only an ordering position beside
 * the id.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 统计报表的设置 (EXTEND_REPORT_TOTAL)
 */
public class ExtendReportTotal implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String reportId;
	/**
	 * Primitive int defaulting to 0 when never set, so unset rows tie at the front of an ascending
	 * sort.
	 */
	private int orderIndex;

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

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}
}
