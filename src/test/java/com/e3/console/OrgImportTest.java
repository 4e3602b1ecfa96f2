/*
 * Runs the first-run organisation import against a database made for this class. emptyDatabase
 * creates it under a random name, loads db/schema.sql into it, opens a console home and rewrites
 * the home's MySQL config so ServerInitor connects there; dropDatabase removes it afterwards.
 * sample writes a two-sheet .xls that loadExcelFile turns into a Unit tree, unit2Db writes that
 * tree out, and query reads tables back as flat text. All tests share one database and one
 * ServerInitor, so rows one test leaves stay visible to the next.
 */
package com.e3.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.console.manager.ServerInitor;
import com.e3.console.pubsub.ServerUtil;
import com.e3.console.pubsub.Unit;
import com.e3.console.pubsub.User;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The first-run organisation import (loadExcelFile, unit2Db) on an empty database of its own, and the rules it rests on.
 */
public class OrgImportTest {
	/**
	 * A random suffix gives each run a database of its own.
	 */
	private static final String DB = "OA_init_" + UUID.randomUUID().toString().substring(0, 8);
	private static ServerInitor initor;
	private static File home;

	@BeforeClass
	public static void emptyDatabase() throws Exception {
		// Two statements in one -e call: create the database, then grant the e3 user rights on it
		// only.
		mysql(null, "CREATE DATABASE " + DB + " DEFAULT CHARACTER SET utf8mb4; GRANT ALL ON " + DB + ".* TO 'e3'@'127.0.0.1'");
		// With a file and no SQL, mysql reads the schema on stdin into DB.
		mysql(new File(System.getProperty("e3home"), "db/schema.sql"), null);
		home = ConsoleHome.open();
		initor = ServerInitor.getInstance();
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config/e3mysqldb.config.xml");
		// Only the database name in the JDBC URL changes, by replacing 3306/OA? with this class's
		// database name.
		FileUtils.writeStringToFile(config, FileUtils.readFileToString(config, "UTF-8").replace("3306/OA?", "3306/" + DB + "?"), "UTF-8");
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		mysql(null, "DROP DATABASE IF EXISTS " + DB);
	}

	/** Two units (the second under the first) and three people, as README describes the sheets. */
	static File sample(File dir) throws Exception {
		File xls = new File(dir, "org.xls");
		try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			// Row 0 of each sheet is a header. Units point to their parent by code, and people
			// point to their unit by code.
			rows(book.createSheet("单位"), new String[][] { { "单位编码", "单位名称", "上级单位编码", "负责人账号" },
					{ "01", "总经办", "", "zhangsan" }, { "0101", "技术部", "01", "" } });
			rows(book.createSheet("人员"), new String[][] {
					{ "单位编码", "姓名", "账号", "密码", "工号", "性别", "出生日期", "民族", "手机", "办公电话", "备注" },
					{ "01", "张三", "zhangsan", "123456", "001", "男", "1980-01-02", "汉", "13800000001", "", "" },
					{ "0101", "李四", "lisi", "", "002", "女", "", "", "", "", "" },
					{ "0101", "王五", "wangwu", "abc", "003", "男", "", "", "", "", "" } });
			book.write(out);
		}
		return xls;
	}

	private static void rows(Sheet sheet, String[][] rows) {
		for (int r = 0; r < rows.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				// Every cell is written as text, including the dates and numbers.
				row.createCell(c).setCellValue(rows[r][c]);
			}
		}
	}

	@Test
	public void importsTheOrganisationIntoAnEmptyDatabase() throws Exception {
		ConsoleConfigure.enterpriseName = "测试企业";
		Unit root = initor.loadExcelFile(sample(home));
		initor.unit2Db(root);
		Unit office = root.getChildUnits().get(0);
		Unit tech = office.getChildUnits().get(0);
		User zhang = office.getChildPersons().get(0);

		// Expected rows: the root with fid 0 carries the enterprise name and has no parent or
		// master; the office reports to 0 with zhang as master; tech reports to the office. The
		// ids are taken from the loaded tree.
		assertEquals("0|测试企业|null|null; " + office.getfId() + "|总经办|0|" + zhang.getfId() + "; " + tech.getfId() + "|技术部|"
				+ office.getfId() + "|null", query("select fid,fname,REPORTUNITID,MASTERUSERID from HR_UNIT order by fcode"));
		// A blank birth date is stored as empty text, not NULL; otherwise query would print null
		// in that column.
		assertEquals("张三|zhangsan|001|1980-01-02|" + office.getfId() + "; 李四|lisi|002||" + tech.getfId() + "; 王五|wangwu|003||"
				+ tech.getfId(), query("select u.fname,u.pinyin,u.userno,u.birthday,uu.UNITID from HR_USER u join HR_UNIT_USER uu"
						+ " on uu.USERID=u.fid order by u.userno"));
		// admin as seeded, the people with Base64 passwords and the E3 state
		assertEquals("admin|MDAwMDAw|1; lisi||2; wangwu|" + ServerUtil.encode("abc") + "|2; zhangsan|" + ServerUtil.encode("123456")
				+ "|2", query("select account,passwd,state from ACCOUNT_BASE order by account"));
		// Each of the three people must get exactly one row in each of these tables.
		assertEquals("3|3|3", query("select (select count(*) from HR_USER_EXT),(select count(*) from ARTICLEFAVORITE_BASE),"
				+ "(select count(*) from AUTHOR_GROUP_USER where groupid='-1')"));

		// getDbInitDate returns the stored text still encoded, so it is compared with encode's
		// output.
		initor.saveDbInitDate("2024-01-02 10:00:00");
		assertEquals(ServerUtil.encode("2024-01-02 10:00:00"), initor.getDbInitDate());
	}

	@Test
	public void aPersonOfAnUnknownUnitStopsTheImport() throws Exception {
		File xls = sample(home);
		try (HSSFWorkbook book = new HSSFWorkbook(FileUtils.openInputStream(xls))) {
			// Sheet 1, row 2 is lisi. Moving him to unit 09, which no unit row has, must make
			// loadExcelFile fail with a message that names the code.
			book.getSheetAt(1).getRow(2).getCell(0).setCellValue("09");
			book.write(xls);
		}
		try {
			initor.loadExcelFile(xls);
			fail("unit 09 is not in the unit sheet");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("09"));
		}
	}

	@Test
	public void pinyinDropsTonesAndWhatHasNoReading() {
		assertEquals("zhangsan", ServerInitor.getChineseToPinYin("张三"));
		// Latin letters and digits have no reading and are dropped, so "Li明2" keeps only ming.
		assertEquals("ming", ServerInitor.getChineseToPinYin("Li明2"));
		assertEquals("", ServerInitor.getChineseToPinYin(" "));
		assertEquals("", ServerInitor.getChineseToPinYin(null));
	}

	@Test
	public void accountStateIsOneOutsideE3Mode() throws Exception {
		User user = new User();
		user.setfId("orgimport-" + UUID.randomUUID());
		user.setAccount(user.getfId());
		try (Connection con = ServerInitor.getConn()) {
			// startMode is static and shared, so the finally block puts E3 back for the later
			// tests.
			ConsoleConfigure.startMode = "T6";
			initor.saveAccount(con, user);
		} finally {
			ConsoleConfigure.startMode = "E3";
		}
		assertEquals("1", query("select state from ACCOUNT_BASE where account='" + user.getfId() + "'"));
	}

	@Test
	public void regCountHasThreeSegmentsOrSaysItFailed() throws Exception {
		// Only toa and moa rows exist here, and the expected text has an empty middle segment
		// between their two counts.
		mysql(null, "INSERT INTO " + DB + ".config_param VALUES ('t1','toa','50'),('t2','moa','10')");
		assertEquals("主应用授权：50;;手机授权：10;", initor.getRegCount());
		// With the table dropped the query fails and getRegCount returns its failure text. The
		// finally block reloads schema.sql into DB for the tests that follow.
		mysql(null, "DROP TABLE " + DB + ".config_param");
		try {
			assertEquals("授权获取失败", initor.getRegCount());
		} finally {
			mysql(new File(System.getProperty("e3home"), "db/schema.sql"), null);
		}
	}

	private static String query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection con = ServerInitor.getConn(); ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Columns are joined with "|" and rows with "; ", and a SQL NULL prints as
					// null.
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return String.join("; ", rows);
	}

	/** Runs SQL (or a file) as the database's root, as .ci/run does. */
	private static void mysql(File in, String sql) throws Exception {
		// Runs as root with no password argument. When a file is given, DB is selected and the
		// file is piped to stdin.
		ProcessBuilder pb = sql == null ? new ProcessBuilder("mysql", "-uroot", DB).redirectInput(in)
				: new ProcessBuilder("mysql", "-uroot", "-e", sql);
		Process p = pb.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// Output is read in full before waitFor so a full pipe cannot stall the process. stderr is
		// merged in, and the text becomes the assert message on a non-zero exit.
		assertEquals(out, 0, p.waitFor());
	}
}
