/*
 * Builds the organisation tree from an .xls workbook in several passes. Units are read first and
 * then linked to their parents, so a parent may appear below its children in the sheet. People are
 * attached to units by code, and each unit's master account is checked against the imported people
 * last. The method throws on the first unknown unit code or account, without returning a partial
 * tree.
 */
package com.e3.console.pubsub;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * 从Excel读取组织结构（单位树及人员）。.xls文件，两张表，首行为标题，第一列为空的行略过：
 * 第一张表（单位）：单位编码、单位名称、上级单位编码（空则为企业下的一级单位）、负责人账号（可空）；
 * 第二张表（人员）：单位编码、姓名、账号、密码、工号、性别、出生日期、民族、手机、办公电话、备注。
 */
public class ImportExcelInfo {

	/**
	 * One formatter is reused for every cell, so an instance should not be shared between threads.
	 */
	private final DataFormatter formatter = new DataFormatter();

	/**
	 * 读取组织结构Excel，返回根单位（fid为"0"，即企业本身），其下为一级单位及其下级单位和人员
	 */
	public Unit loadExcell(InputStream excel) throws Exception {
		// Only the old binary .xls format is accepted; an .xlsx stream fails here.
		HSSFWorkbook book = new HSSFWorkbook(excel);
		try {
			Unit root = new Unit();
			root.setfId("0");
			// Insertion order keeps the sheet order of units under each parent. When a code
			// repeats, the later row replaces the earlier unit.
			Map<String, Unit> units = new LinkedHashMap<String, Unit>();
			Map<String, String[]> links = new HashMap<String, String[]>();
			for (Row row : book.getSheetAt(0)) {
				String code = text(row, 0);
				// Row 0 is the header; rows whose first column is blank are skipped, as are rows
				// missing from the sheet.
				if (row.getRowNum() == 0 || code.length() == 0) {
					continue;
				}
				Unit unit = new Unit();
				unit.setfId(UUID.randomUUID().toString());
				unit.setfCode(code);
				unit.setfName(text(row, 1));
				units.put(code, unit);
				// Parent code and master account are stored for the later passes, because they can
				// only be resolved once all units are known.
				links.put(code, new String[] { text(row, 2), text(row, 3) });
			}
			// Example: a unit with parent code "A" listed before unit A itself still resolves,
			// since every code is already in the map.
			for (Unit unit : units.values()) {
				String upper = links.get(unit.getfCode())[0];
				// A blank parent code attaches the unit to the root, whose fid is "0".
				Unit parent = upper.length() == 0 ? root : units.get(upper);
				if (parent == null) {
					throw new Exception("单位" + unit.getfCode() + "的上级单位编码不存在：" + upper);
				}
				unit.setReportUnitId(parent.getfId());
				unit.setShowUpperid(parent.getfId());
				parent.getChildUnits().add(unit);
			}

			Map<String, String> accounts = new HashMap<String, String>();
			// A workbook with only one sheet makes getSheetAt(1) throw.
			for (Row row : book.getSheetAt(1)) {
				String code = text(row, 0);
				if (row.getRowNum() == 0 || code.length() == 0) {
					continue;
				}
				Unit unit = units.get(code);
				if (unit == null) {
					// The row index is 0-based, so one is added to match the row number Excel
					// shows.
					throw new Exception("人员表第" + (row.getRowNum() + 1) + "行的单位编码不存在：" + code);
				}
				User user = new User();
				user.setfId(UUID.randomUUID().toString());
				user.setUnitID(unit.getfId());
				user.setfName(text(row, 1));
				user.setAccount(text(row, 2));
				// 口令与admin一样以Base64存放
				user.setPasswd(ServerUtil.encode(text(row, 3)));
				user.setUserno(text(row, 4));
				user.setSex(text(row, 5));
				user.setBirthDay(text(row, 6));
				user.setEthnic(text(row, 7));
				user.setMobilePhone(text(row, 8));
				user.setOfficePhone(text(row, 9));
				user.setExtraInfo(text(row, 10));
				unit.getChildPersons().add(user);
				// Used in the last pass to resolve master accounts. When an account repeats, the
				// last person with it wins.
				accounts.put(user.getAccount(), user.getfId());
			}
			for (Unit unit : units.values()) {
				String master = links.get(unit.getfCode())[1];
				if (master.length() > 0 && !accounts.containsKey(master)) {
					throw new Exception("单位" + unit.getfCode() + "的负责人账号不存在：" + master);
				}
				// A blank master normally finds no account and sets null.
				unit.setMasterUserId(accounts.get(master));
			}
			return root;
		} finally {
			book.close();
		}
	}

	/**
	 * 单元格的文字（去掉首尾空白）；日期单元格为yyyy-MM-dd，空单元格为""
	 */
	private String text(Row row, int col) {
		Cell cell = row.getCell(col);
		if (cell == null) {
			return "";
		}
		// Date-formatted numeric cells are written as yyyy-MM-dd regardless of their Excel display
		// format, so birth dates are stored in one format.
		if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
			return ServerUtil.format(cell.getDateCellValue(), "yyyy-MM-dd");
		}
		// DataFormatter returns the text Excel would show, so a phone number comes back as its
		// digits rather than in scientific notation.
		return formatter.formatCellValue(cell).trim();
	}
}
