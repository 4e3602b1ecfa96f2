/*
 * Tests WorkFlowSetUtil.createWfModuleXML without a database. It takes the designer's JSON and a
 * WfModule, rewrites the module's wfXml and nodesData in place, and returns a map whose isSuccess
 * tells the outcome, with a message on failure. The static helpers build designer JSON as plain
 * strings; WorkFlowSetActionTest reuses INITOR_XML, state and chain. The cases cover a full chain
 * and its rebuild on a second save, a template without an initiator, a module with no XML, a fork
 * without next nodes, and blank data.
 */
package com.e3.manage.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e3.orm.e3.WfModule;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The rules the module design rests on: createWfModuleXML for the start, person-task and end
 * nodes, and its error path for a template whose XML holds no initiator.
 */
public class WorkFlowSetUtilTest {
	/**
	 * The template's initor carries a stale id "old" and isAll users, followed by a stale node.
	 * The tests check that the initor is kept and updated while the stale node is dropped.
	 */
	static final String INITOR_XML = "<workflow><initor class=\"com.e3.workflow.node.InitorNode\"><nodeId>old</nodeId>"
			+ "<preNodeIds/><nextNodeIds/><users isAll=\"true\"/></initor><node nodeId=\"stale\"/></workflow>";

	/** A designer state as the editor sends it. */
	static String state(String key, String type, String id, String text, String pre, String next, String props,
			String additions) {
		// Arguments are spliced in verbatim, so they must hold no double quotes. props and
		// additions are raw JSON members, or empty for none.
		return "\"" + key + "\":{\"type\":\"" + type + "\",\"nodeid\":\"" + id + "\",\"text\":{\"text\":\"" + text
				+ "\"},\"preNodeIds\":\"" + pre + "\",\"nextNodeIds\":\"" + next + "\",\"props\":{" + props
				+ "},\"additionList\":{" + additions + "}}";
	}

	static String task(String key, String id, String text, String pre, String next, String ftype, String ids) {
		// Builds a persontask state. The audit user comes from ftype and ids; notify users n1,n2
		// have an empty needAnswer; transmit is true; the action page is a.jsp; and assignnode is
		// an empty addition.
		return state(key, "persontask", id, text, pre, next, "\"audituser\":{\"value\":{\"ftype\":\"" + ftype
				+ "\",\"ids\":\"" + ids + "\",\"names\":\"\"}},\"notifyuser\":{\"value\":{\"needAnswer\":\"\","
				+ "\"userIds\":\"n1,n2\"}},\"audituser_transmit\":{\"value\":\"true\"},\"actionpage\":{\"value\":\"a.jsp\"}",
				"\"assignnode\":{}");
	}

	/** Start, two person tasks and an end node, linked in a chain. */
	static String chain() {
		// Pre and next ids mirror each other along s1, t1, t2, e1. The start carries form right
		// "right1", t1 names users u1,u2, t2 uses initorUpper with no ids, and the end notifies
		// the initiator.
		return "{\"states\":{" + state("r1", "start", "s1", "开始", "", "t1", "", "\"former\":{\"props\":{\"formright\":"
				+ "{\"value\":\"right1\"}}}") + "," + task("r2", "t1", "审批一", "s1", "t2", "selectUser", "u1,u2") + ","
				+ task("r3", "t2", "审批二", "t1", "e1", "initorUpper", "") + ","
				+ state("r4", "end", "e1", "结束", "t2", "", "\"notifyuser\":{\"value\":{\"initorSelf\":\"true\"}}", "")
				+ "}}";
	}

	@Test
	public void startTasksAndEndBecomeTheModuleXml() throws Exception {
		WfModule module = new WfModule();
		module.setWfXml(INITOR_XML);
		// The module is rewritten in place; the map only reports the outcome.
		Map<String, Object> map = new WorkFlowSetUtil().createWfModuleXML(chain(), module);
		assertEquals(Boolean.TRUE, map.get("isSuccess"));
		// nodesData is stored exactly as sent.
		assertEquals(chain(), module.getNodesData());
		Element root = DocumentHelper.parseText(module.getWfXml()).getRootElement();
		// the initor keeps its place and takes the start node's id, links and form right; stale nodes go
		Element initor = root.element("initor");
		assertEquals("s1", initor.elementText("nodeId"));
		assertEquals("t1", initor.element("nextNodeIds").elementText("nextNodeId"));
		assertEquals(0, initor.element("preNodeIds").elements().size());
		assertEquals("right1", initor.element("additions").element("addition").elementText("auditSettleId"));
		// Written this way it fails exactly when isAll is missing, so the initor's users keep
		// their attribute through the rebuild.
		assertNull(initor.element("users").attributeValue("isAll") == null ? "missing" : null);
		List<?> nodes = root.elements("node");
		assertEquals(3, nodes.size());

		Element first = (Element) nodes.get(0);
		assertEquals(WorkFlowSetUtil.PERSONTASK_NODE_CLASS, first.attributeValue("class"));
		assertEquals("t1", first.elementText("nodeId"));
		assertEquals("审批一", first.elementText("des"));
		assertEquals("true", first.elementText("canDeliver"));
		assertEquals("s1", first.element("preNodeIds").elementText("preNodeId"));
		// selectUser keeps the ids unsplit in one userId; no flag is set
		assertEquals("u1,u2", first.element("auditUser").element("userIds").elementText("userId"));
		assertEquals("false", first.element("auditUser").elementText("initorUpper"));
		// an empty needAnswer defaults to true; notify user ids are split
		assertEquals("true", first.element("notifyUser").elementText("needAnswer"));
		// The notify ids "n1,n2" split into two child elements.
		assertEquals(2, first.element("notifyUser").element("userIds").elements().size());
		assertEquals("a.jsp", first.element("actionpage").attributeValue("url"));
		// The first addition comes from assignnode and is true; the second, returnNode, is added
		// as false.
		assertEquals("true", ((Element) first.element("additions").elements().get(0)).elementText("assignNode"));
		assertEquals("false", ((Element) first.element("additions").elements().get(1)).elementText("returnNode"));

		Element second = (Element) nodes.get(1);
		// ftype initorUpper sets that flag, and since ids is empty, userIds gets no children.
		assertEquals("true", second.element("auditUser").elementText("initorUpper"));
		assertEquals("false", second.element("auditUser").elementText("initorSelf"));
		assertEquals(0, second.element("auditUser").element("userIds").elements().size());

		Element end = (Element) nodes.get(2);
		assertEquals(WorkFlowSetUtil.END_NODE_CLASS, end.attributeValue("class"));
		assertEquals("e1", end.elementText("nodeId"));
		assertEquals(0, end.element("nextNodeIds").elements().size());
		assertEquals("true", end.element("notifyUser").elementText("initorSelf"));
		assertEquals("false", end.element("notifyUser").elementText("initorUpper"));

		// saving again rebuilds the nodes instead of adding to them
		new WorkFlowSetUtil().createWfModuleXML(chain(), module);
		Document again = DocumentHelper.parseText(module.getWfXml());
		assertEquals(3, again.getRootElement().elements("node").size());
	}

	@Test
	public void templateWithoutInitorFailsAndLeavesTheModule() throws Exception {
		WfModule module = new WfModule();
		// An empty XML string holds no initor, so the call fails with the message and sets neither
		// wfXml nor nodesData.
		module.setWfXml("");
		Map<String, Object> map = new WorkFlowSetUtil().createWfModuleXML(chain(), module);
		assertEquals(Boolean.FALSE, map.get("isSuccess"));
		assertEquals("error:未找到模板中的【发起人节点】信息。", map.get("message"));
		assertFalse(map.containsKey("wfModule"));
		assertEquals("", module.getWfXml());
		assertNull(module.getNodesData());
	}

	@Test
	public void moduleWithoutXmlGetsAnInitor() throws Exception {
		// Unlike an empty string, a module with no XML at all gets a fresh initor built from the
		// start state.
		WfModule module = new WfModule();
		assertEquals(Boolean.TRUE, new WorkFlowSetUtil().createWfModuleXML(chain(), module).get("isSuccess"));
		Element initor = DocumentHelper.parseText(module.getWfXml()).getRootElement().element("initor");
		assertEquals("s1", initor.elementText("nodeId"));
	}

	@Test
	public void forkWithoutNextNodesKeepsNoCondition() throws Exception {
		WfModule module = new WfModule();
		module.setWfXml(INITOR_XML);
		// The fork has one condition but empty nextNodeIds, and its functions element comes out
		// empty.
		String fork = state("r2", "fork", "f1", "分支", "s1", "", "\"conditions\":{\"value\":[{\"condition\":\"1==1\","
				+ "\"nodeid\":\"e1\"}]}", "");
		new WorkFlowSetUtil().createWfModuleXML("{\"states\":{" + fork + "}}", module);
		Element node = DocumentHelper.parseText(module.getWfXml()).getRootElement().element("node");
		assertEquals(0, node.element("functions").elements().size());
	}

	@Test
	public void blankNodesDataClearsTheXml() throws Exception {
		WfModule module = new WfModule();
		module.setWfXml(INITOR_XML);
		// Whitespace-only data counts as blank: success, wfXml set to "", and nodesData kept as
		// given.
		Map<String, Object> map = new WorkFlowSetUtil().createWfModuleXML(" ", module);
		assertTrue((Boolean) map.get("isSuccess"));
		assertEquals("", module.getWfXml());
		assertEquals(" ", module.getNodesData());
	}
}
