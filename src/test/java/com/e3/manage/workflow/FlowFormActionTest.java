/*
 * Registers the JSP forwards FlowFormAction returns and signs in a user whose HR rows are seeded
 * in setUp: a role, a department and a name containing a double quote. It then drives catalogs,
 * forms, print templates, per-user help settings and initiator info through the action. Results
 * are read three ways: from the response text web.written returns, from request attributes the
 * handler set before forwarding, and from the stored entities through FlowFormProxy. Catalogs are
 * named with the run's tag so tearDown can find them; forms carry no tag and are removed through
 * the catalogs that hold them.
 */
package com.e3.manage.workflow;

import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e3.E3Server;
import com.e3.manager.UserSession;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.e3.web.ServletDouble;

/**
 * Flow forms through FlowFormAction as Struts dispatches it, with the project's Hibernate wiring against MariaDB.
 */
public class FlowFormActionTest {
	/**
	 * Per-instance random tag used in catalog names, seeded ids and the module's builder column.
	 */
	private final String tag = "ff-" + UUID.randomUUID().toString().substring(0, 8);
	private final String userId = "u-" + tag;
	private final FlowFormAction action = new FlowFormAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();
	private final FlowFormProxy proxy = new FlowFormProxy();
	/**
	 * Three fields for the print test: 天数 and Amount single-line, 事由 multi-line.
	 */
	private static final String HTML = "<p><input class='input' fieldname='天数' extra='singleLine'>"
			+ "<textarea class='textarea' fieldname='事由' extra='multiLine'></textarea>"
			+ "<input class='input' fieldname='Amount' extra='singleLine'></p>";

	@Before
	public void setUp() {
		mapping.setParameter("method");
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		for (String name : "formlist formedit formprint formviewshow previewfrom formchoose".split(" ")) {
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession(userId, "admin"));
		sql("insert into HR_ROLER (fid,fname) values (?,'经理')", "r-" + tag);
		// The double quote in the name is kept in HR_USER and must come back unchanged as the
		// builder and as the initiator name.
		sql("insert into HR_USER (fid,fname,rolerId) values (?,'张\"三',?)", userId, "r-" + tag);
		sql("insert into HR_UNIT (fid,fname) values (?,'财务部')", "d-" + tag);
		// isUsed=1 links the user to 财务部, which getInitiatorInfo reports as the department.
		sql("insert into HR_UNIT_USER (fid,UNITID,USERID,isUsed) values (?,?,?,1)", tag, "d-" + tag, userId);
	}

	@After
	public void tearDown() {
		// The module row is inserted by the test itself, with builder set to the tag.
		sql("delete from WF_MODULE where builder=?", tag);
		// Forms are found through their catalogs' tagged names and removed before the catalogs.
		sql("delete from FORM_BASE where catalogid in (select fid from FORM_CATALOG where fname like ?)", tag + "%");
		sql("delete from FORM_CATALOG where fname like ?", tag + "%");
		sql("delete from FORM_HELP where userid=?", userId);
		sql("delete from HR_UNIT_USER where fid=?", tag);
		sql("delete from HR_UNIT where fid=?", "d-" + tag);
		sql("delete from HR_USER where fid=?", userId);
		sql("delete from HR_ROLER where fid=?", "r-" + tag);
		sql("delete from OPERATE_LOG where userid=?", userId);
	}

	@Test
	public void catalogAndFormCreatedEditedPrintedAndDeleted() throws Exception {
		call("method", "formCatalogAction", "action", "insert", "fname", tag + "-人事");
		String catalogId = web.written();
		// insert answers with the new catalog's id, 36 characters long.
		assertEquals(36, catalogId.length());
		call("method", "formCatalogAction", "action", "modify", "fid", catalogId, "fname", tag + "-行政");
		// modify answers with the same id.
		assertEquals(catalogId, web.written());
		assertEquals(tag + "-行政", proxy.getFormCatalogById(catalogId).getFname());

		call("method", "saveForm", "action", "insert", "fname", "请假\"单", "catalogid", catalogId, "memo", "a\nb",
				"html", HTML, "phonehtml", "<b>phone</b>", "reporthtml", "<i>report</i>");
		String formId = web.written();
		FormBase saved = proxy.getFormBaseById(formId);
		// Saving turns the double quote in the name into a single quote, and the newline in the
		// memo into the two characters backslash and n.
		assertEquals("请假'单", saved.getFname());
		assertEquals("a\\nb", saved.getMemo());
		// No builder is sent in the request; it is the signed-in user's HR name.
		assertEquals("张\"三", saved.getBuilder());
		assertFalse(saved.getIsdel());

		// The name filter matches part of a name: 请假 finds 请假'单.
		JSONObject row = list("getFormBaseList", catalogId, "请假").getJSONObject(0);
		assertEquals(formId, row.getString("fid"));
		assertEquals(tag + "-行政", row.getString("catalogname"));
		assertEquals(0, list("getFormBaseList", catalogId, "报销").size());
		assertEquals("张\"三", list("chooseFormBaseList", catalogId, "").getJSONObject(0).getString("builder"));

		// a catalog that holds a form is kept
		call("method", "formCatalogAction", "action", "delete", "fid", catalogId);
		// A catalog still holding a form is not deleted: the answer is empty instead of the id,
		// and the catalog stays in formCatalogList.
		assertEquals("", web.written());
		assertEquals("formlist", call("method", "toFormBaseList").getName());
		assertTrue(listed(catalogId));

		call("method", "saveForm", "action", "modify", "fid", formId, "fname", "请假单", "catalogid", catalogId,
				"memo", "", "html", HTML + "<p>2</p>", "phonehtml", "", "reporthtml", "<i>r2</i>");
		// modify answers with an empty string; copy answers with a new id, leaving two forms in
		// the catalog.
		assertEquals("", web.written());
		assertEquals(HTML + "<p>2</p>", proxy.getFormBaseById(formId).getHtml());
		call("method", "saveForm", "action", "copy", "fid", formId, "fname", "请假单", "catalogid", catalogId,
				"memo", "", "html", HTML, "phonehtml", "", "reporthtml", "");
		assertFalse(formId.equals(web.written()));
		assertEquals(2, list("getFormBaseList", catalogId, "").size());

		assertEquals("formedit", call("method", "toEditForm", "action", "modify", "fid", formId).getName());
		assertEquals(formId, web.attributes.get("formId"));
		call("method", "getFormBaseReportHTML", "fid", formId);
		// The report HTML is the one saved by the modify, and the emptied phone HTML comes back as
		// an empty string.
		assertEquals("<i>r2</i>", web.written());
		call("method", "getFormBasePhoneHTML", "fid", formId);
		assertEquals("", web.written());
		assertEquals("formviewshow", call("method", "toFormBaseViewShow", "formId", formId).getName());
		assertEquals("请假单", ((FormBase) web.attributes.get("formBase")).getFname());
		assertEquals("previewfrom", call("method", "goPreviewFrom", "fId", formId).getName());
		assertEquals(formId, ((FormBase) web.attributes.get("formBase")).getFid());

		// print: the fields in Chinese order (multi-line ones marked #), a template built from the form HTML
		assertEquals("formprint", call("method", "toFormPrint", "fid", formId).getName());
		// Print fields come out sorted with the Latin name first, and the multi-line 事由 carries a
		// # mark.
		assertEquals(Arrays.asList("Amount", "事由#", "天数"), web.attributes.get("fieldsList"));
		String printHtml = ((FormBase) web.attributes.get("formBase")).getPrinthtml();
		// With no saved print HTML the template is generated from the form, adding an initiator
		// entry and printtextarea markup.
		assertTrue(printHtml, printHtml.contains("流程发起人") && printHtml.contains("class=\"printtextarea\""));
		// Only the width and the HTML are asserted after this save.
		call("method", "savePrintForm", "fid", formId, "printWidth", "600", "printHeight", "x", "printHtml", "<p>P</p>");
		FormBase printed = proxy.getFormBaseById(formId);
		assertEquals("<p>P</p>", printed.getPrinthtml());
		assertEquals(Integer.valueOf(600), printed.getPrintwidth());
		call("method", "toFormPrint", "fid", formId);
		// Once saved, the stored print HTML is shown instead of a new template.
		assertEquals("<p>P</p>", ((FormBase) web.attributes.get("formBase")).getPrinthtml());

		// a form bound to a flow is reported before it is deleted
		call("method", "deleteFormBaseCheck", "fid", formId);
		assertEquals("0", web.written());
		// A module whose page column holds the form id makes the check answer 1.
		sql("insert into WF_MODULE (fid,caption,page,builder,isDel) values (?,'m',?,?,0)", tag, formId, tag);
		call("method", "deleteFormBaseCheck", "fid", formId);
		assertEquals("1", web.written());

		call("method", "checkFormDel", "fid", formId);
		assertEquals("{success:true}", web.written());
		call("method", "deleteFormBase", "fid", formId);
		assertEquals("{success:true}", web.written());
		// Deletion is soft: the row stays with isdel set, checkFormDel then fails, and a later
		// modify is refused, leaving only the copy in the list.
		assertTrue(proxy.getFormBaseById(formId).getIsdel());
		call("method", "checkFormDel", "fid", formId);
		assertEquals("{success:false}", web.written());
		call("method", "saveForm", "action", "modify", "fid", formId, "fname", "x", "catalogid", catalogId, "memo", "",
				"html", "", "phonehtml", "", "reporthtml", "");
		assertEquals("{success:false}", web.written());
		assertEquals(1, list("getFormBaseList", catalogId, "").size());
	}

	@Test
	public void emptyCatalogDeletedAndNoLongerListed() throws Exception {
		call("method", "formCatalogAction", "action", "insert", "fname", tag + "-空");
		String catalogId = web.written();
		call("method", "formCatalogAction", "action", "delete", "fid", catalogId);
		// An empty catalog is deleted and answers with its own id; it is marked isdel, refuses
		// modify and drops out of formCatalogList.
		assertEquals(catalogId, web.written());
		assertTrue(proxy.getFormCatalogById(catalogId).getIsdel());
		call("method", "formCatalogAction", "action", "modify", "fid", catalogId, "fname", tag + "-x");
		assertEquals("{success:false}", web.written());
		call("method", "toFormBaseList");
		assertFalse(listed(catalogId));
	}

	@Test
	public void userFormHelpAndInitiatorInfo() throws Exception {
		call("method", "toEditForm", "action", "insert");
		// No help setting exists for the user until saveUserFormHelp is called.
		assertNull(web.attributes.get("formHelp"));
		call("method", "saveUserFormHelp", "showAgain", "false");
		assertEquals("{success:true}", web.written());
		call("method", "toEditForm", "action", "insert");
		FormHelp help = (FormHelp) web.attributes.get("formHelp");
		assertFalse(help.getIsShowAgainNextTime());
		call("method", "saveUserFormHelp", "showAgain", "true");
		assertTrue(proxy.getUserFormHelp(userId).getIsShowAgainNextTime());
		// The second save updates the same FormHelp row, keeping its fid.
		assertEquals(help.getFid(), proxy.getUserFormHelp(userId).getFid());

		call("method", "getInitiatorInfo");
		JSONObject info = JSONObject.fromObject(web.written());
		assertEquals("张\"三", info.getString("user"));
		// The role name comes through HR_USER.rolerId and the department through the used
		// HR_UNIT_USER link.
		assertEquals("经理", info.getString("roler"));
		assertEquals("财务部", info.getString("depts"));
	}

	private boolean listed(String catalogId) {
		// Reads the catalog list that toFormBaseList put in the request, so it reflects the last
		// such call.
		return ((List<?>) web.attributes.get("formCatalogList")).stream()
				.anyMatch(c -> catalogId.equals(((FormCatalog) c).getFid()));
	}

	private JSONArray list(String method, String catalogId, String fname) throws Exception {
		// Filters by catalog and by partial form name, sorted by name ascending, and returns the
		// datas array of the first table.
		call("method", method, "form_catalogid", catalogId, "form_fname", fname, "sortName", "fname", "sortType", "asc");
		return JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0).getJSONArray("datas");
	}

	private ActionForward call(String... params) throws Exception {
		// No ActionForm is passed; the parameters are loaded into the double's request before the
		// handler runs.
		return action.execute(mapping, null, web.with(params).request, web.response);
	}
}
