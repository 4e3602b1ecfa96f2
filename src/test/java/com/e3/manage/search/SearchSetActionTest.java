/*
 * setUp builds two users in two units, an ordinary form and three workflow instances with form
 * data. The first test then drives a search report through SearchSetAction as its pages call it,
 * checking which rows each area and condition selects, the sort order, escaping, who may see the
 * report, and the Excel export. The other tests reach the action's private condition helpers by
 * reflection, or call the script executor directly. reportId is set only once a report is created,
 * so tearDown clears the report tables only in that case.
 */
package com.e3.manage.search;

import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.E3Server;
import com.e3.manager.UserSession;
import com.e3.orm.e3.ExtendReportAuthor;
import com.e3.orm.e3.ExtendReportSearch;
import com.e3.utils.BeanWrapperUtil;
import com.e3.web.ServletDouble;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.node.sub.ScriptExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A search report over an ordinary form through SearchSetAction against MariaDB: created, given an area and a
 * condition, run, listed among the user's reports, exported and deleted; and the condition rules it rests on.
 */
public class SearchSetActionTest {
	private final String tag = "ss-" + UUID.randomUUID().toString().substring(0, 8);
	private final SearchSetAction action = new SearchSetAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();
	private String reportId;

	@Before
	public void setUp() {
		mapping.setParameter("method");
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		for (String name : new String[] { "createsearch", "areasearchset", "searchInfo", "showsearchtotal", "error" }) {
			ActionForward forward = new ActionForward(name, "/" + name, false);
			mapping.addForwardConfig(forward);
		}
		// The signed-in user is u-tag, who creates instances 1 and 2 and is the user granted the
		// report below.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession("u-" + tag, "u"));
		// 甲 (u) is in unit d, 乙 (v) in its subordinate unit c
		sql("insert into HR_USER (fid,fname) values (?,'甲')", "u-" + tag);
		sql("insert into HR_USER (fid,fname) values (?,'乙')", "v-" + tag);
		sql("insert into HR_UNIT (fid,fname,isdel) values (?,'部门d',0)", "d-" + tag);
		sql("insert into HR_UNIT (fid,fname,isdel,REPORTUNITID) values (?,'部门c',0,'d-" + tag + "')", "c-" + tag);
		sql("insert into HR_UNIT_USER (fid,UNITID,USERID,isUsed) values (?,'d-" + tag + "','u-" + tag + "',1)", "1" + tag);
		sql("insert into HR_UNIT_USER (fid,UNITID,USERID,isUsed) values (?,'c-" + tag + "','v-" + tag + "',1)", "2" + tag);
		// Only 金额 is marked numLine, which getFormField reports as type number. Inputs a to e fix
		// the field order checked later.
		sql("insert into FORM_BASE (fid,fname,isdel,html) values (?,'报销单',0,'<input id=\"a\" fieldname=\"金额\" extra=\"numLine\">"
				+ "<input id=\"b\" fieldname=\"类型\"><input id=\"c\" fieldname=\"报销人\"><input id=\"d\" fieldname=\"日期\">"
				+ "<input id=\"e\" fieldname=\"说明\">')", "f-" + tag);
		// The module's page names the form, and each instance below names the module in wfDefId.
		sql("insert into WF_MODULE (fid,caption,page,isDel) values (?,'报销','f-" + tag + "',0)", "m-" + tag);
		// Instances 1 (type 甲, amount 150) and 2 (a type holding &, quotes and a space, amount 50)
		// are created by u, and instance 3 (type 乙, amount 300) by v. They are dated 1, 2 and 3
		// hours ago, so newest first is 1, 2, 3.
		instance("1", "u", "150", "甲");
		instance("2", "u", "50", "R&D \"A\"");
		instance("3", "v", "300", "乙");
	}

	private void instance(String n, String creater, String amount, String kind) {
		sql("insert into WF_INSTANCE (fid,fname,wfDefId,createrId,createDate,fstatus) values (?,'" + tag + "','m-" + tag
				+ "','" + creater + "-" + tag + "',now() - interval " + n + " hour,1)", n + tag);
		// Only 金额 and 类型 get FORM_DATA rows. The other three form fields hold no value for any
		// instance.
		sql("insert into FORM_DATA (fid,instanceId,formId,fieldName,fieldValue) values (?,'" + n + tag + "','f-" + tag
				+ "','金额','" + amount + "')", "a" + n + tag);
		sql("insert into FORM_DATA (fid,instanceId,formId,fieldName,fieldValue) values (?,'" + n + tag + "','f-" + tag
				+ "','类型','" + kind + "')", "b" + n + tag);
	}

	@After
	public void tearDown() {
		sql("delete from FORM_DATA where formId=?", "f-" + tag);
		sql("delete from WF_INSTANCE where fname=?", tag);
		// Each of these rows has an fid ending in the tag, so a suffix match removes exactly them.
		for (String table : new String[] { "WF_MODULE", "FORM_BASE", "HR_UNIT", "HR_USER", "HR_UNIT_USER" }) {
			sql("delete from " + table + " where fid like ?", "%" + tag);
		}
		if (reportId != null) {
			sql("delete from EXTEND_REPORT_BASE where fid=?", reportId);
			for (String table : new String[] { "AUTHOR", "FIELD", "SEARCH", "TOTAL" }) {
				sql("delete from EXTEND_REPORT_" + table + " where reportId=?", reportId);
			}
		}
	}

	@Test
	public void searchReportCreatedRunTotalledExportedAndDeleted() throws Exception {
		// createSearch makes the report and its rights record before anything is saved. Their ids
		// are carried through every later save.
		assertEquals("createsearch", call("method", "createSearch").getName());
		reportId = (String) web.attributes.get("reportId");
		String rightsId = ((ExtendReportAuthor) web.attributes.get("reportAuthor")).getFid();
		call("method", "getFormField", "formId", "f-" + tag, "isAdvanceForm", "false");
		// The response is JavaScript-style text with single quotes, not strict JSON, so it is
		// checked by substrings.
		assertTrue(web.written(), web.written().contains("fieldNameStr:'#金额#',type:'number'"));
		// in the form's own order, so that a re-save keeps the columns
		assertTrue(web.written(), web.written().matches("(?s).*'a'.*'b'.*'c'.*'d'.*'e'.*"));

		// The field list as the page posts it: the 序号 item, the inner creator field and two form
		// fields, each with an alias box, a checkbox and a total select. Only 金额 has its checkbox
		// checked and 合计 selected.
		String fields = "<li id=\"xuhao\"><h2>序号</h2></li>"
				+ "<li innerField=\"1\"><h2>表单发起人</h2><input type=\"text\" value=\"发起人\"><input type=\"checkbox\">"
				+ "<select><option value=\"0\" selected>不合计</option></select></li>"
				+ "<li innerField=\"0\"><h2>金额</h2><input type=\"text\" value=\"报销金额\"><input type=\"checkbox\" checked>"
				+ "<select><option value=\"0\">不合计</option><option value=\"1\" selected>合计</option></select></li>"
				+ "<li innerField=\"0\"><h2>类型</h2><input type=\"text\" value=\"类型\"><input type=\"checkbox\">"
				+ "<select><option value=\"0\" selected>不合计</option></select></li>";
		// The name contains an apostrophe, so the JS-style answers must escape it, as the later
		// reportBaseJson check shows with \'s.
		call("method", "saveSearchSetBase", "reportId", reportId, "rightsId", rightsId, "fname", tag + "'s", "formId", "f-" + tag,
				"isAdvanceForm", "false", "reportStatus", "1", "isAll", "false", "userIds", "u-" + tag, "fieldHtml", fields);
		assertTrue(web.written(), web.written().contains("reportId:'" + reportId + "'"));
		assertEquals(tag + "'s", listed().getString("fname"));
		assertEquals("已发布", listed().getString("status"));
		// a save that fails on a field (an alias longer than the column) keeps the fields saved before
		call("method", "saveSearchSetBase", "reportId", reportId, "rightsId", rightsId, "fname", tag, "formId", "f-" + tag,
				"isAdvanceForm", "false", "reportStatus", "1", "isAll", "false", "userIds", "u-" + tag, "fieldHtml",
				"<li innerField=\"0\"><h2>金额</h2><input type=\"text\" value=\"" + StringUtils.repeat("长", 201) + "\"></li>");
		assertEquals("{success:false}", web.written());
		// Four fields remain, one per item in the first save's list.
		assertEquals(4, new SearchSetProxy().getExtendReportFieldByReportId(reportId).size());

		assertEquals("areasearchset", call("method", "gotoAreaSet", "reportId", reportId, "formId", "f-" + tag,
				"isAdvanceForm", "false").getName());
		String searchId = ((ExtendReportSearch) web.attributes.get("reportSearch")).getFid();
		// rangeType 0 with an empty value covers everyone. The condition is posted HTML-escaped as
		// the page sends it, and instance 1 matching shows that it is unescaped before it runs.
		area(searchId, "0", "", "#金额# &gt; 100 &amp;&amp; #类型#.equals(\"甲\")");
		assertEquals("searchInfo", call("method", "goSearchInfo", "reportId", reportId).getName());
		// The saved alias 报销金额 is what the result page shows for 金额.
		assertTrue(((String) web.attributes.get("showFields")).contains("{fieldName:'报销金额'"));

		// all people: only instance 1 meets the condition; the columns in the order saved
		JSONArray rows = run();
		// Instance 2 fails on its amount (50) and instance 3 on its type (乙), leaving only
		// instance 1.
		assertEquals(1, rows.size());
		JSONArray row = rows.getJSONObject(0).getJSONArray("formData0");
		// Cells follow the saved order: 序号 1, the creator's name 甲, then the amount. The amount
		// cell carries sumType 1 from its 合计 option.
		assertEquals("1|甲|150", row.getJSONObject(0).getString("fieldValue") + "|" + row.getJSONObject(1).getString(
				"fieldValue") + "|" + row.getJSONObject(2).getString("fieldValue"));
		assertEquals("1", row.getJSONObject(2).getString("sumType"));
		// unit d without its subordinates, then with them (乙's unit c reports to d)
		area(searchId, "2", "d-" + tag, "#金额# > 100");
		// With rangeType 2, unit d alone gives only u's instance 1 above 100. With rangeType 3,
		// unit c is included as well and v's 300 is added.
		assertEquals(amounts("150"), amounts(run()));
		area(searchId, "3", "d-" + tag, "#金额# > 100");
		assertEquals(amounts("150", "300"), amounts(run()));
		// sorted by a field marked 排序, through the action's sort parameters
		assertEquals(amounts("300", "150"), amounts(run("sortName", "金额", "sortType", "desc")));
		// Instance 3 matches on type 乙 and instance 2 on 50 < 100, while instance 1 matches
		// neither. Newest first, this gives 50 then 300.
		area(searchId, "3", "d-" + tag, "#类型#.indexOf(\"乙\") >= 0 || #金额# < 100");
		rows = run();
		// Row 0 is instance 2, whose cell 3 is 类型. In the descending amount sort that follows, 300
		// must come before 50: compared as text, 50 would come first.
		assertEquals(amounts("50", "300"), amounts(rows));
		// a form value comes out HTML-escaped once (the page shows it as it is)
		assertEquals("R&amp;D&quot;A&quot;", rows.getJSONObject(0).getJSONArray("formData0").getJSONObject(3)
				.getString("fieldValue"));
		// amounts sort as numbers; a row without the sorted field sorts as an empty value
		assertEquals(amounts("300", "50"), amounts(run("sortName", "金额", "sortType", "desc")));
		// Removing instance 3's 类型 row leaves it without the sort field. Sorting ascending by 类型
		// then puts its empty value before 甲, so 300 comes before 150.
		sql("delete from FORM_DATA where fid=?", "b3" + tag);
		area(searchId, "3", "d-" + tag, "#金额# > 100");
		assertEquals(amounts("300", "150"), amounts(run("sortName", "类型", "sortType", "asc")));

		// the signed-in user is named in the rights: the report is among his totals
		assertEquals("showsearchtotal", call("method", "showSearchTotal").getName());
		// The report's entry escapes the apostrophe, and formType carries the isAdvanceForm value
		// false.
		assertTrue(((String) web.attributes.get("reportBaseJson")).contains("{fid:'" + reportId + "',reportName:'" + tag
				+ "\\'s',formId:'f-" + tag + "',reportType:'0',formType:'false',formName:'报销单'}"));
		// granted to others only, one of whose ids begins with his: neither listed nor run for him
		call("method", "updateSearchSetPower", "rightsId", rightsId, "reportId", reportId, "isAll", "false", "userIds",
				"v-" + tag + ",u-" + tag + "x");
		// u-tagx begins with u-tag, so the grant must be matched as whole ids: the report leaves
		// his totals, and running it for him returns an empty body.
		call("method", "showSearchTotal");
		assertFalse(((String) web.attributes.get("reportBaseJson")).contains(reportId));
		call("method", "getSearchDataList", "reportId", reportId);
		assertEquals("", web.written());

		// The export gets the table as HTML: one title row and two data rows, with whitespace and
		// a newline between cells and entities inside a cell.
		byte[] xls = export("<tr><th>序号</th><th>发起人</th><th>报销金额</th></tr>",
				"<tr>\n<td>1</td> <td>R&amp;D&quot;A&quot;</td><td>50</td></tr><tr><td>2</td><td>乙</td><td>300</td></tr>");
		// In the sheet, titles land on row 2 and the two data rows on rows 3 and 4, the last row,
		// so rows 0 and 1 come before the table.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheet("流程统计查询");
		assertEquals("报销金额", sheet.getRow(2).getCell(2).getStringCellValue());
		// Entities are decoded into the cell text, and every cell, the amounts included, is read
		// back as a string.
		assertEquals("R&D\"A\"", sheet.getRow(3).getCell(1).getStringCellValue());
		assertEquals("300", sheet.getRow(4).getCell(2).getStringCellValue());
		assertEquals(4, sheet.getLastRowNum());

		call("method", "deleteSearchSet", "reportId", reportId);
		assertEquals("{success:true}", web.written());
		// After deleteSearchSet the report is missing from both the search list and the user's
		// totals.
		assertEquals(null, listed());
		call("method", "showSearchTotal");
		assertFalse(((String) web.attributes.get("reportBaseJson")).contains(reportId));
	}

	@Test
	public void conditionFieldsReplacedByValues() throws Exception {
		// Builds a bean with one property per condition field, each filled with a value that shows
		// one replacement case.
		DynaBean bean = BeanWrapperUtil.buildBeanWrapper(new String[] { "金额", "类型", "空", "多选" }).getBean("r")
				.getEntity();
		bean.set("金额", "150");
		// The text holds quotes and a trailing CR LF. In the replaced script the quotes come out
		// escaped and the CR LF is gone.
		bean.set("类型", "说\"甲\"\r\n");
		bean.set("空", "");
		// Given the same choices in another order, the value is rewritten in the condition's
		// order, so equals holds.
		bean.set("多选", "_special_field乙；甲");
		// numbers go in as they are, text as a quoted string, an empty value as 0
		assertEquals("150 > 100 && \"说\\\"甲\\\"\".equals(\"x\") && 0 == 0",
				replace("#金额# > 100 && #类型#.equals(\"x\") && #空# == 0", bean));
		// a multiple choice equals the condition's choices in any order
		assertEquals("\"甲；乙\".equals(\"甲；乙\")", replace("#多选#.equals(\"甲；乙\")", bean));
		// With different choices the stored order is kept and equals stays false. The
		// _special_field prefix is dropped in both cases.
		assertEquals("\"乙；甲\".equals(\"甲\")", replace("#多选#.equals(\"甲\")", bean));
		// a field the form does not hold makes the condition false
		assertEquals("1!=1", replace("#金额# > 1 && #无#.equals(\"a\")", bean));
	}

	@Test
	public void anAdvanceFormTextFieldIsAString() throws Exception {
		// ADVANCE_FORM_FIELD rows are not covered by tearDown, so the row inserted here is removed
		// in the finally block.
		sql("insert into ADVANCE_FORM_FIELD (fid,formId,fname,ftype,orderBy) values (?,?,'备注','text',1)", "t-" + tag, "af-" + tag);
		try {
			call("method", "getFormField", "formId", "af-" + tag, "isAdvanceForm", "true");
			assertTrue(web.written(), web.written().contains("fieldNameStr:'#备注#',type:'string'"));
		} finally {
			sql("delete from ADVANCE_FORM_FIELD where fid=?", "t-" + tag);
		}
	}

	@Test
	public void aDecimalInASavedConditionIsOneValue() throws Exception {
		// resolveCondition is private and static, so it is invoked by reflection with a null
		// target. It must keep 100.5 as one value instead of splitting it at the dot.
		Method m = SearchSetAction.class.getDeclaredMethod("resolveCondition", String.class);
		m.setAccessible(true);
		assertEquals("([{relationItem:'',leftqItem:'',fieldsListItem:'金额',operatorItem:'>',fieldValueItem:'100.5',"
				+ "fieldType:'number',rightqItem:''}])", m.invoke(null, "#金额# > 100.5"));
	}

	@Test
	public void aConditionThatIsNoBooleanFails() throws Exception {
		ScriptExecutor executor = new ScriptExecutor();
		for (String bad : new String[] { "#金额# > 1", "\"甲\"" }) {
			try {
				// Neither the raw #…# text nor a string literal yields a boolean, so execScript
				// must throw WorkflowException. fail(bad) names the script that did not throw.
				executor.execScript(bad);
				fail(bad);
			} catch (WorkflowException e) {
				// not a condition
			}
		}
	}

	private static String replace(String script, DynaBean bean) throws Exception {
		// replaceScript is private and static, reached by reflection with a null target.
		Method m = SearchSetAction.class.getDeclaredMethod("replaceScript", String.class, DynaBean.class);
		m.setAccessible(true);
		return (String) m.invoke(null, script, bean);
	}

	/**
	 * Saves the report's area with the given range type, range value and condition, leaves
	 * selectFields empty, and requires success.
	 */
	private void area(String searchId, String rangeType, String rangeValue, String condition) throws Exception {
		call("method", "saveSearchArea", "searchId", searchId, "reportId", reportId, "rangeType", rangeType, "rangeValue",
				rangeValue, "condition", condition, "selectFields", "");
		assertEquals("{success:true}", web.written());
	}

	private JSONArray run(String... sort) throws Exception {
		// Any sort name/type pairs follow the fixed parameters. With none given, rows come in the
		// default order.
		call((String[]) ArrayUtils.addAll(new String[] { "method", "getSearchDataList", "reportId", reportId }, sort));
		String text = web.written();
		// The body has one extra character at each end, which is stripped before the JSON array is
		// parsed.
		return JSONArray.fromObject(text.substring(1, text.length() - 1));
	}

	private static List<String> amounts(String... values) {
		List<String> list = new ArrayList<String>();
		for (String v : values) {
			list.add(v);
		}
		return list;
	}

	/** the amount column of each row (newest instance first, the default order) */
	private static List<String> amounts(JSONArray rows) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			// Row i's cells sit under the key formData + i. Cell 2 is the amount, after 序号 and the
			// creator.
			list.add(rows.getJSONObject(i).getJSONArray("formData" + i).getJSONObject(2).getString("fieldValue"));
		}
		return list;
	}

	/** our report in the search list, null when not listed */
	private JSONObject listed() throws Exception {
		// A row count of 100000 on page 1 fetches the whole list, so the report is found wherever
		// it sorts.
		call("method", "getSearchSetList", "rowCount", "100000", "page", "1");
		JSONArray datas = JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0).getJSONArray("datas");
		for (int i = 0; i < datas.size(); i++) {
			if (reportId.equals(datas.getJSONObject(i).getString("fid"))) {
				return datas.getJSONObject(i);
			}
		}
		return null;
	}

	private byte[] export(String titles, String data) throws Exception {
		web.with("method", "exportData", "exHtmlTitleData", titles, "exHtmlData", data);
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A dynamic proxy answers getOutputStream with a stream writing into bytes and returns
		// null from every other method, so the workbook bytes are captured directly.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> m.getName().equals("getOutputStream")
						? new ServletOutputStream() {
							public void write(int b) {
								bytes.write(b);
							}
						} : null);
		// web.request already holds the export parameters set by with() above.
		action.execute(mapping, null, web.request, response);
		return bytes.toByteArray();
	}

	private ActionForward call(String... nameValues) throws Exception {
		web.with(nameValues);
		return action.execute(mapping, null, web.request, web.response);
	}
}
