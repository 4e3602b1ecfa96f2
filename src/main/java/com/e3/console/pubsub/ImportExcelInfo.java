package com.e3.console.pubsub;

import java.io.InputStream;

/**
 * 从Excel读取组织结构（单位树及人员）
 */
public class ImportExcelInfo {

	/**
	 * 读取组织结构Excel，返回根单位。尚未提供：表格格式随首次初始化导入一并确定
	 */
	public Unit loadExcell(InputStream excel) throws Exception {
		throw new UnsupportedOperationException("组织结构导入尚未提供");
	}
}
