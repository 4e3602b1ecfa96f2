/*
 * Grants use of a report, found by reportId, either to everyone or to a list of people.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 报表的使用权限 (EXTEND_REPORT_AUTHOR): isAll 为所有人可用, 否则为 userIds(逗号分隔的人员 id)
 */
public class ExtendReportAuthor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String reportId;
	/**
	 * Boolean wrapper: null here is neither true nor false, and unboxing it throws
	 * NullPointerException.
	 */
	private Boolean isAll;
	private String userIds;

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
}
