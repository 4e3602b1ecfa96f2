/*
 * Drives WorkFlowSetAction end to end as Struts dispatches it. Each call sets request parameters
 * on a ServletDouble, with "method" naming the handler, and then reads back one of three things:
 * the forward name, request attributes, or the text the action wrote. setUp registers a session
 * user and seeds that user plus an advanced form with one numeric field. tearDown deletes every
 * row keyed by the random tag or the user id, so runs can share one database. The main test must
 * run its steps in order, because each handler reads what the previous one stored.
 */
package com.e3.manage.workflow;

import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.e3.E3Server;
import com.e3.manager.UserSession;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;
import com.e3.web.ServletDouble;

import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Workflow types and modules through WorkFlowSetAction as Struts dispatches it (parameter
 * "method"), with the project's Hibernate wiring against MariaDB.
 */
public class WorkFlowSetActionTest {
	/**
	 * JUnit builds a fresh instance per test, so every test gets its own eight-character tag; all
	 * ids and names embed it, which lets tearDown delete exactly this test's rows.
	 */
	private final String tag = "w-" + UUID.randomUUID().toString().substring(0, 8);
	private final String userId = "u-" + tag;
	private final WorkFlowSetAction action = new WorkFlowSetAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();

	@Before
	public void setUp() {
		// Struts reads the handler name from the request parameter named here; without it execute
		// cannot pick a method.
		mapping.setParameter("method");
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		// Every forward name a handler returns must be registered, or the mapping finds no forward
		// and the getName assertions cannot pass.
		for (String name : new String[] { "stepone", "steptwo", "stepthree", "editone", "flowsetting", "testflow" }) {
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		// Binding web.session to this user makes userId the builder of modules created here. The
		// listing later resolves that builder to the HR_USER name inserted next.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession(userId, "admin"));
		sql("insert into HR_USER (fid,fname) values (?,'设计人')", userId);
		// The form html embeds a form_infopath element whose id is the field's fid; goTestFlow
		// later renders it as an input box.
		sql("insert into ADVANCE_FORM_BASE (fid,fname,isDel,html) values (?,'请假单',0,?)", "f-" + tag,
				"<p>天数 <form_infopath id=\"d-" + tag + "\"/></p>");
		sql("insert into ADVANCE_FORM_FIELD (fid,formId,fname,ftype,orderBy) values (?,?,'天数','numLine',1)", "d-" + tag,
				"f-" + tag);
	}

	@After
	public void tearDown() {
		// Extensions are found through WF_MODULE's builder column, so they must go before their
		// modules, or they could no longer be matched.
		sql("delete from WF_MODULE_EXTEND where fid in (select fid from WF_MODULE where builder=?)", userId);
		sql("delete from WF_MODULE where builder=?", userId);
		// Types are matched by name prefix, since every type name here starts with the tag.
		sql("delete from WF_TYPE where fname like ?", tag + "%");
		sql("delete from ADVANCE_FORM_FIELD where formId=?", "f-" + tag);
		// Only unitNamesAreSeparated inserts units, with fids ending in "-" plus the tag.
		sql("delete from HR_UNIT where fid like ?", "%-" + tag);
		sql("delete from ADVANCE_FORM_BASE where fid=?", "f-" + tag);
		sql("delete from HR_USER where fid=?", userId);
		sql("delete from OPERATE_LOG where userid=?", userId);
	}

	@Test
	public void typeAndModuleDesignedListedCopiedAndDeleted() throws Exception {
		// newWfType writes the new type's id. Without a status parameter the type gets status 5;
		// typeKeepsAGivenIdAndStatus covers a given one.
		call("method", "newWfType", "fname", tag + "-人事", "fmemo", "m");
		String typeId = web.written();
		assertEquals(5, type(typeId).getFstatus());
		// The check answers "true" while a live type carries this name; after delWfType marks the
		// type deleted, the same call answers "false".
		call("method", "verificationWlTypeName", "fid", "", "fname", tag + "-人事");
		assertEquals("true", web.written());

		// step one: a new module under the id the page was given, started by two users
		assertEquals("stepone", call("method", "newModuleStepOne", "wftypeid", typeId).getName());
		// The handler stores the new module id in the request attribute under this spelling.
		String fId = (String) web.attributes.get("moudleId");
		// selectType "user" with idList "u1,u2" makes the module startable by those two users. The
		// reply is a JavaScript object literal opening with moduleId and preNodeId.
		call("method", "saveStepOne", "fId", fId, "caption", tag + "-请假", "wfType", typeId, "wfPage", "f-" + tag,
				"wfFileType", "1", "selectType", "user", "idList", "u1,u2", "nameList", "甲,乙");
		assertTrue(web.written(), web.written().startsWith("{moduleId:'" + fId + "',preNodeId:'"));
		// One user element per id in idList, so two here.
		Element initor = xml(fId).element("initor");
		assertEquals(2, initor.element("users").elements("user").size());

		// step two lists the form's fields, step three shows the module
		assertEquals("steptwo", call("method", "goStepTwo", "fId", fId).getName());
		// goStepTwo exposes the module's form id, which the field list call then uses.
		assertEquals("f-" + tag, web.attributes.get("formId"));
		call("method", "getFlowFormFieldsList", "formId", "f-" + tag);
		// names are escaped for a JavaScript literal
		assertEquals("([{fid:\"d-" + tag + "\",name:\"\\u5929\\u6570\",type:\"number\"}])", web.written());
		// goStepThree turns the stored form id into the form name, and turns wfFileType "1" into
		// its display label.
		call("method", "goStepThree", "fId", fId);
		assertEquals("请假单", web.attributes.get("formname"));
		assertEquals("自动", web.attributes.get("wfFileType"));
		// the draft list and the test flow read the same (advanced) form
		assertEquals("请假单", modules(typeId, "getDraftModules").getJSONObject(0).getString("page"));
		call("method", "goTestFlow", "fId", fId);
		FormBase testForm = (FormBase) web.attributes.get("formBase");
		assertEquals("请假单", testForm.getFname());
		// shown as the form's preview shows it, the field as an input box
		assertTrue(testForm.getHtml(), testForm.getHtml().contains("<input") && !testForm.getHtml().contains("form_infopath"));
		// a new module's design starts from start -> end, which saves as it is
		call("method", "saveWfNodesData", "fId", fId, "nodesData", WorkFlowSetUtil.NEW_NODES_DATA);
		assertEquals("{success:true}", web.written());
		assertEquals(WorkFlowSetUtil.END_NODE_CLASS, xml(fId).element("node").attributeValue("class"));

		// chain() links start s1, tasks t1 and t2, and end e1. The initor takes s1's id, and the
		// three remaining states become node elements in order.
		call("method", "saveWfNodesData", "fId", fId, "nodesData", WorkFlowSetUtilTest.chain());
		assertEquals("{success:true}", web.written());
		call("method", "getMoudleXML", "fId", fId);
		// getMoudleXML writes the stored module XML, so it parses like xml(fId).
		Element root = DocumentHelper.parseText(web.written()).getRootElement();
		assertEquals("s1", root.element("initor").elementText("nodeId"));
		List<?> nodes = root.elements("node");
		assertEquals(3, nodes.size());
		assertEquals(WorkFlowSetUtil.PERSONTASK_NODE_CLASS, ((Element) nodes.get(1)).attributeValue("class"));
		assertEquals(WorkFlowSetUtil.END_NODE_CLASS, ((Element) nodes.get(2)).attributeValue("class"));

		// The listing row joins the module with its form name, its type name and the builder's
		// user name.
		JSONObject row = modules(typeId).getJSONObject(0);
		assertEquals(tag + "-请假", row.getString("caption"));
		assertEquals("请假单", row.getString("page"));
		assertEquals(tag + "-人事", row.getString("typename"));
		assertEquals("设计人", row.getString("builder"));

		// the copy carries the XML and the extension under a new id
		assertEquals("editone", call("method", "copyModule", "fId", fId).getName());
		String copyId = (String) web.attributes.get("moudleId");
		WfModule copy = new FlowSetExtendProxy().getWfModuleByFid(copyId);
		assertEquals("复制 " + tag + "-请假", copy.getCaption());
		assertEquals(new FlowSetExtendProxy().getWfModuleByFid(fId).getWfXml(), copy.getWfXml());
		assertEquals(1, new FlowSetExtendProxy().getWfModuleExtendByFid(copyId).getFileType());
		assertEquals(2, modules(typeId).size());

		// A type that still has modules cannot be deleted, so the check answers "false" until both
		// modules are gone.
		call("method", "checkDelWfType", "fId", typeId);
		assertEquals("false", web.written());
		call("method", "checkModuleDel", "fId", fId);
		assertEquals("{success:true}", web.written());
		call("method", "delModule", "fId", fId);
		assertEquals("{success:true}", web.written());
		// Deleting an already deleted id answers {success:false}, and the module count stays at
		// one.
		call("method", "delModule", "fId", fId);
		assertEquals("{success:false}", web.written());
		assertEquals(1, modules(typeId).size());

		call("method", "delModule", "fId", copyId);
		call("method", "checkDelWfType", "fId", typeId);
		assertEquals("true", web.written());
		call("method", "delWfType", "fId", typeId);
		assertEquals("{success:true}", web.written());
		// delWfType only sets isDel, so type() still finds the row and tearDown removes it by
		// name.
		assertTrue(type(typeId).getIsDel());
		call("method", "verificationWlTypeName", "fid", "", "fname", tag + "-人事");
		assertEquals("false", web.written());
	}

	@Test
	public void fieldWithoutANumberTypeIsAString() throws Exception {
		// An empty ftype falls through to the string type; "numLine" maps to number in the main
		// test.
		sql("insert into ADVANCE_FORM_FIELD (fid,formId,fname,ftype,orderBy) values (?,?,'备注','',2)", "e-" + tag, "f-" + tag);
		call("method", "getFlowFormFieldsList", "formId", "f-" + tag);
		assertTrue(web.written(), web.written().endsWith("{fid:\"e-" + tag + "\",name:\"\\u5907\\u6CE8\",type:\"string\"}])"));
	}

	@Test
	public void rebuiltTaskSignsByPercentAndBlankDataClearsTheDesign() throws Exception {
		// The module is inserted directly with the template XML. Its builder is userId, so
		// tearDown removes it.
		sql("insert into WF_MODULE (fid,caption,builder,wfXml) values (?,'m',?,?)", tag, userId, WorkFlowSetUtilTest.INITOR_XML);
		// oneSign false with signPer 50 is expected to yield allSign false and halfSign true on
		// the node's auditType.
		String props = "\"answerlimit\":{\"value\":\"1\"},\"audittype\":{\"value\":{\"oneSign\":\"false\",\"signPer\":\"50\"}},"
				+ "\"audituser\":{\"value\":{}},\"notifyuser\":{\"value\":{}},\"audituser_transmit\":{\"value\":\"true\"},"
				+ "\"defineauthorbyinitor\":{\"value\":\"false\"},\"actionpage\":{\"value\":\"a.jsp\"}";
		call("method", "saveWfNodesData1", "fId", tag, "nodesData",
				"{\"states\":{" + WorkFlowSetUtilTest.state("r1", "persontask", "t1", "审批", "", "", props, "") + "}}");
		assertEquals("{success:true}", web.written());
		Element sign = xml(tag).element("node").element("auditType");
		assertEquals("false", sign.attributeValue("allSign"));
		assertEquals("true", sign.attributeValue("halfSign"));
		// Empty nodesData clears wfXml to an empty string instead of failing.
		call("method", "saveWfNodesData1", "fId", tag, "nodesData", "");
		assertEquals("{success:true}", web.written());
		assertEquals("", new FlowSetExtendProxy().getWfModuleByFid(tag).getWfXml());
	}

	@Test
	public void unitNamesAreSeparated() throws Exception {
		sql("insert into HR_UNIT (fid,fname) values (?,'甲部'),(?,'乙部')", "a-" + tag, "b-" + tag);
		call("method", "getUnitNames", "ids", "a-" + tag + ",b-" + tag);
		// Each unit name is followed by a comma, including the last one.
		assertEquals("甲部,乙部,", web.written());
	}

	@Test
	public void typeKeepsAGivenIdAndStatus() throws Exception {
		// A given fid and status are kept rather than generated or defaulted.
		call("method", "newWfType", "fid", tag + "-given", "fname", tag + "-c", "status", "4");
		assertEquals(tag + "-given", web.written());
		assertEquals(4, type(tag + "-given").getFstatus());
	}

	@Test
	public void t6FieldsWithoutAKnownTemplateListOnlyTheRecordCount() throws Exception {
		// A moduleId with no known template yields only the record-count field, whatever acct_info
		// holds.
		call("method", "getT6FormFieldsList", "moduleId", "other", "acct_info", "001_2011");
		assertEquals("([{name:\"记录数\",type:\"number\"}])", web.written());
		// a known template read from an unreachable T6 server gives a failed reply
		call("method", "getT6FormFieldsList", "moduleId", "2222-4d76-45e7-9d20-7f8406b4c1af", "acct_info", "001_2011");
		assertEquals("{success:false}", web.written());
	}

	/**
	 * The optional method name defaults to getModules. Either listing replies with JSON whose
	 * first table's datas array holds one row per module.
	 */
	private JSONArray modules(String typeId, String... method) throws Exception {
		call("method", method.length > 0 ? method[0] : "getModules", "wfType", typeId);
		return JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0).getJSONArray("datas");
	}

	/**
	 * Reads the module back through the proxy and parses its stored wfXml.
	 */
	private Element xml(String fId) throws Exception {
		return DocumentHelper.parseText(new FlowSetExtendProxy().getWfModuleByFid(fId).getWfXml()).getRootElement();
	}

	private static WfType type(String fid) {
		WfType type = new FlowSetExtendProxy().getWftype(fid);
		// The fid is the assertion message, so a missing type names itself on failure.
		assertNotNull(fid, type);
		return type;
	}

	/**
	 * params alternate names and values. The form argument is null because the handlers take their
	 * input from the request.
	 */
	private ActionForward call(String... params) throws Exception {
		return action.execute(mapping, null, web.with(params).request, web.response);
	}
}
