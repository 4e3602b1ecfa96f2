/*
 * Builds an xls workbook with a caption row and a column title row.
 */
package com.e3.utils;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Excel(xls) 工具
 */
public class ExcelUtil {

	/**
	 * 建立只有一个工作表 sheetName 的工作簿: 第 1 行为标题 sheetName(跨各列), 第 3 行为各列的标题 titles,
	 * 数据由调用者从第 4 行(下标 3)起写入
	 */
	public static HSSFWorkbook createWorkBook(String sheetName, String[] titles) {
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet(sheetName);
		sheet.createRow(0).createCell(0).setCellValue(sheetName);
		// Merges the caption across all columns only when there are two or more, since a one-cell
		// range has nothing to merge; with three titles it spans columns 0 to 2.
		if (titles.length > 1) {
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, titles.length - 1));
		}
		// Row index 1 is left empty between the caption and the titles.
		HSSFRow titleRow = sheet.createRow(2);
		for (int i = 0; i < titles.length; i++) {
			titleRow.createCell(i).setCellValue(titles[i]);
		}
		return workbook;
	}
}
