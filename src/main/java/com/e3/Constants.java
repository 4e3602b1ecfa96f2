package com.e3;

/**
 * 系统常量
 */
public class Constants {

	/** 日期的显示格式: [0] 日期, [1] 日期与时分, [2] 日期与时分秒 */
	public static final String[] simpleDateFormate = { "yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" };

	/** 自定义报表(EXTEND_REPORT_BASE.reportType): 查询 */
	public static final int EXTEDREPORT_SEARCH = 0;
	/** 自定义报表(EXTEND_REPORT_BASE.reportType): 统计 */
	public static final int EXTEDREPORT_TOTAL = 1;
}
