/*
 * Converts the JSON node graph produced by a workflow designer into the XML definition stored on a
 * WfModule. createWfModuleXML turns the JSON into a dom4j tree and prepares a workflow root that
 * keeps only its initor element. It then walks every state and hands each to parseNode, which
 * picks a parse method by the state's type string. The start state rewrites the shared initor
 * element in place, while every other recognised type appends one new node element under the
 * workflow root with its id, description, predecessor and successor lists and the settings of its
 * type. The finished document is serialized onto the module together with the original JSON.
 */
package com.e3.manage.workflow;

import com.e3.orm.e3.WfModule;
import com.e3.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stateless helper: the parse methods read only their arguments and write only into the dom4j
 * elements passed to them, and the constants are the class attribute values stamped on generated
 * elements.
 */
public class WorkFlowSetUtil {


	/**
	 * Shared logger; createWfModuleXML writes the intermediate XML and the final result at debug
	 * level and sends the stack trace of a stored-XML failure to its error stream.
	 */
	public static final Log log = LogFactory.getLog(WorkFlowSetUtil.class);
	/**
	 * Class attribute of the initor element, set only when createWfModuleXML builds a fresh
	 * workflow; an initor taken from stored XML keeps whatever class it already has.
	 */
	public static final String INITOR_NODE_CLASS = "com.e3.workflow.node.InitorNode";
	/**
	 * Written by parseConvergeNode; the other node class constants below are likewise each used by
	 * exactly one parse method.
	 */
	public static final String CONVERGE_NODE_CLASS = "com.e3.workflow.node.ConvergeWorkNode";
	public static final String FORKWORK_NODE_CLASS = "com.e3.workflow.node.ForkWorkNode";
	public static final String END_NODE_CLASS = "com.e3.workflow.node.EndNode";
	/**
	 * Single-assignee tasks (type persontask) and multi-assignee tasks (type personstask) get
	 * separate class values, set by parsePersontaskNode and parsePersonstaskNode.
	 */
	public static final String PERSONTASK_NODE_CLASS = "com.e3.workflow.node.SingleWorkNode";
	public static final String PERSONSTASK_NODE_CLASS = "com.e3.workflow.node.MultiWorkNode";
	public static final String ACTION_NODE_CLASS = "com.e3.workflow.node.ActionNode";
	public static final String OPTIONAL_NODE_CLASS = "com.e3.workflow.node.OptionalNode";
	public static final String REPLY_NODE_CLASS = "com.e3.workflow.node.ReplyNode";
	public static final String PARALLEL_NODE_CLASS = "com.e3.workflow.node.ParallelNode"; //并发节点
	public static final String MERGER_NODE_CLASS = "com.e3.workflow.node.MergerNode";     //合并节点
	/**
	 * FORMER_NODE_CLASS and BRANCHFLOW_NODE_CLASS mark addition entries inside a node's additions
	 * element rather than whole nodes.
	 */
	public static final String FORMER_NODE_CLASS = "com.e3.workflow.node.sub.FormRight";
	public static final String BRANCHFLOW_NODE_CLASS = "com.e3.workflow.node.sub.BranchFlow";
	/** 新模板的节点数据: 最小的合法设计, 开始节点接结束节点 */
	public static final String NEW_NODES_DATA = "{\"states\": {\n"
			+ " \"r1\": {\"type\": \"start\", \"nodeid\": \"start\", \"text\": {\"text\": \"开始\"}, \"preNodeIds\": \"\","
			+ " \"nextNodeIds\": \"end\", \"additionList\": {}},\n"
			+ " \"r2\": {\"type\": \"end\", \"nodeid\": \"end\", \"text\": {\"text\": \"结束\"}, \"preNodeIds\": \"start\","
			+ " \"nextNodeIds\": \"\", \"props\": {\"notifyuser\": {\"value\": {}}}}\n}}";
	

	/**
	 * Updates the initor element in place instead of appending a node, so attributes and children
	 * other than the ones rewritten here survive from the stored XML. Requires initorE to already
	 * hold a nodeId child, which createWfModuleXML creates for a fresh workflow; the state's
	 * nodeid becomes its text. Only the former entry of additionList is read for the start state,
	 * so assign, return and branch flow settings never reach the initor.
	 */
	public void parseStartNode(Element initorE, Element nodeInfo) {

		String json_startNodeId = "";
		Element json_startNodeid = nodeInfo.element("nodeid");
		json_startNodeId = json_startNodeid.getTextTrim();
		initorE.element("nodeId").setText(json_startNodeId);

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		// StringUtils.split drops empty tokens, so "a,,b" yields [a, b], while a space after a
		// comma stays on the token, so "a, b" yields "a" and " b". A blank string leaves the array
		// null and the loop below then writes an empty container.
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		// The initor is reused across saves, so its old id lists are removed before fresh ones are
		// added; without this each save would append another preNodeIds and nextNodeIds block.
		initorE.remove(initorE.element("preNodeIds"));
		Element preNodeIdsE = initorE.addElement("preNodeIds");
		// The container is emitted even with no ids, so the initor always ends up with both link
		// lists.
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0))
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		initorE.remove(initorE.element("nextNodeIds"));
		Element nextNodeIdsE = initorE.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}

		Element additions = nodeInfo.element("additionList");
		String json_former_right = "";

		Element former = additions.element("former");

		// Same replace-then-add as the id lists, so a form right cleared in the designer also
		// disappears from the stored initor.
		initorE.remove(initorE.element("additions"));
		Element additionsE = initorE.addElement("additions");

		if (former != null) {
			// stripToEmpty turns a missing value into "", which the check below treats as no form
			// right: a former entry without a value adds nothing to additions.
			json_former_right = StringUtils.stripToEmpty(former.element(
					"props").element("formright").elementTextTrim("value"));
			if (!json_former_right.equals("")) {
				Element formerE = additionsE.addElement("addition");
				formerE.addAttribute("class", FORMER_NODE_CLASS);
				formerE.addElement("auditSettleId").addText(json_former_right);
			}
		}
	}

	/**
	 * Appends an end node under the workflow root with id, description, link lists and a
	 * notifyUser block built from props.notifyuser.value. Each boolean flag falls back to a
	 * default when absent: needAnswer to true, the other five to false. nodeInfo must carry text,
	 * nodeid, preNodeIds, nextNodeIds and props.notifyuser.value, since each is dereferenced
	 * without a null check.
	 */
	public void parseEndNode(Element workflowElement, Element nodeInfo) {
		Element notifyJobNode;
		String json_nodeid_value;
		String json_fname;
		Element json_nodeid = nodeInfo.element("nodeid");
		// The description comes from the nested text.text value and is written as CDATA, so names
		// containing markup characters are stored verbatim.
		json_fname = nodeInfo.element("text").elementTextTrim("text");
		json_nodeid_value = json_nodeid.getTextTrim();

		String nodeId = json_nodeid_value;

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", END_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}

		}

		Element props = nodeInfo.element("props");
		Element notifyUser = props.element("notifyuser");
		// elementTextTrim returns null when a flag key is absent; stripToEmpty turns that into ""
		// so the defaults below can be picked with a plain equals check. When the value object
		// holds none of these keys, as for the end state in NEW_NODES_DATA, every flag takes its
		// default.
		String json_notifyuser_needanswer = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"needAnswer"));
		String json_notifyuser_initorself = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorSelf"));
		String json_notifyuser_initorupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorUpper"));
		String json_notifyuser_prenodeupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeUpper"));
		String json_notifyuser_initordecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorDecide"));
		String json_notifyuser_prenodedecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeDecide"));
		// The id lists skip stripToEmpty; a null from a missing key simply fails isNotBlank and
		// the array stays null, giving an empty container later.
		String json_notifyuser_postIds_value = notifyUser.element("value")
				.elementTextTrim("postIds");
		String[] notifyPostArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_postIds_value)) {
			notifyPostArray = StringUtils.split(
					json_notifyuser_postIds_value, ",");
		}
		String json_notifyuser_userIds_value = notifyUser.element("value")
				.elementTextTrim("userIds");
		String[] notifyUsersArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_userIds_value)) {
			notifyUsersArray = StringUtils.split(
					json_notifyuser_userIds_value, ",");
		}
		String json_notifyuser_jobIds_value = notifyUser.element("value")
				.elementTextTrim("jobIds");
		String[] notifyJobArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_jobIds_value)) {
			notifyJobArray = StringUtils
					.split(json_notifyuser_jobIds_value, ",");
		}
		String json_notifyuser_tagIds_value = notifyUser.element("value")
				.elementTextTrim("tagIds");
		String[] notifyTagArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_tagIds_value)) {
			notifyTagArray = StringUtils
					.split(json_notifyuser_tagIds_value, ",");
		}

		// Child order inside notifyUser: the six flags, then postIds, userIds, tagIds, jobIds;
		// each list container is emitted even when it has no entries.
		Element notifyUserNode = element.addElement("notifyUser");
		// needAnswer defaults to "true" here, as in parsePersontaskNode, while
		// parsePersonstaskNode defaults it to "false". Any non-empty value, such as "no", is
		// copied unchanged without checking that it is a boolean.
		notifyUserNode.addElement("needAnswer").addText(
				json_notifyuser_needanswer.equals("") ? "true"
						: json_notifyuser_needanswer);
		notifyUserNode.addElement("initorSelf").addText(
				json_notifyuser_initorself.equals("") ? "false"
						: json_notifyuser_initorself);
		notifyUserNode.addElement("initorUpper").addText(
				json_notifyuser_initorupper.equals("") ? "false"
						: json_notifyuser_initorupper);
		notifyUserNode.addElement("preNodeUpper").addText(
				json_notifyuser_prenodeupper.equals("") ? "false"
						: json_notifyuser_prenodeupper);
		notifyUserNode.addElement("initorDecide").addText(
				json_notifyuser_initordecide.equals("") ? "false"
						: json_notifyuser_initordecide);
		notifyUserNode.addElement("preNodeDecide").addText(
				json_notifyuser_prenodedecide.equals("") ? "false"
						: json_notifyuser_prenodedecide);

		Element notifyPostNode = notifyUserNode.addElement("postIds");
		if (notifyPostArray != null) {
			for (String notifyPost : notifyPostArray) {
				Element postE = notifyPostNode.addElement("postId");
				postE.setText(notifyPost);
			}
		}

		Element notifyUsersNode = notifyUserNode.addElement("userIds");
		if (notifyUsersArray != null) {
			for (String notifyUserId : notifyUsersArray) {
				Element userE = notifyUsersNode.addElement("userId");
				userE.setText(notifyUserId);
			}
		}

		Element notifyTagNode = notifyUserNode.addElement("tagIds");
		if (notifyTagArray != null) {
			for (String notifyTagId : notifyTagArray) {
				Element userE = notifyTagNode.addElement("tagId");
				userE.setText(notifyTagId);
			}
		}

		notifyJobNode = notifyUserNode.addElement("jobIds");
		if (notifyJobArray != null)
			for (String notifyJobId : notifyJobArray) {
				Element userE = notifyJobNode.addElement("jobId");
				userE.setText(notifyJobId);
			}
	}

	/**
	 * Appends a node carrying only id, CDATA description and the two link lists; no props are
	 * read, so a converge state needs nothing beyond text, nodeid, preNodeIds and nextNodeIds.
	 */
	public void parseConvergeNode(Element workflowElement, Element nodeInfo) {

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_fname = nodeInfo.element("text").elementTextTrim("text");

		String nodeId = json_nodeid.getTextTrim();

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", CONVERGE_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}
	}

	/**
	 * Appends a single-assignee task node. The auditor is chosen by one ftype value: one of five
	 * relative roles turns on exactly that flag, while a select type puts the raw ids string into
	 * one list entry. It also writes notifyUser with defaults, the transmit setting as canDeliver,
	 * the action page URL, and additions with form right, assign and return markers and any branch
	 * flows. Requires props with audituser, notifyuser, audituser_transmit and actionpage, plus an
	 * additionList element.
	 */
	public void parsePersontaskNode(Element workflowElement, Element nodeInfo) {

		String json_nodetext = nodeInfo.element("text").element("text")
				.getTextTrim();
		String nodeName = json_nodetext;

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_nodeid_value = json_nodeid.getTextTrim();

		String nodeId = json_nodeid_value;

		Element props = nodeInfo.element("props");
		// The time limit is fixed at "1" for every task node; no designer value is read for it.
		String answerDate = "1";

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		// props.audituser.value must hold ftype and ids children; ftype selects how the auditUser
		// block below is filled.
		Element audituser = props.element("audituser");
		String ftypeVlaue = audituser.element("value").elementTextTrim("ftype");
		// ids is read with getStringValue, which is not trimmed and also gathers text from nested
		// children, unlike the trimmed reads used elsewhere; the whole string later goes into a
		// single list entry.
		String audituserIds = audituser.element("value").element("ids")
				.getStringValue();
		@SuppressWarnings("unused")
		String auditusntNames = audituser.element("value").element("names")
				.getTextTrim();

		Element notifyUser = props.element("notifyuser");
		String json_notifyuser_needanswer = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"needAnswer"));
		String json_notifyuser_initorself = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorSelf"));
		String json_notifyuser_initorupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorUpper"));
		String json_notifyuser_prenodeupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeUpper"));
		String json_notifyuser_initordecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorDecide"));
		String json_notifyuser_prenodedecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeDecide"));
		String json_notifyuser_postIds_value = notifyUser.element("value")
				.elementTextTrim("postIds");
		String[] notifyPostArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_postIds_value)) {
			notifyPostArray = StringUtils.split(
					json_notifyuser_postIds_value, ",");
		}
		String json_notifyuser_userIds_value = notifyUser.element("value")
				.elementTextTrim("userIds");
		String[] notifyUsersArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_userIds_value)) {
			notifyUsersArray = StringUtils.split(
					json_notifyuser_userIds_value, ",");
		}
		String json_notifyuser_jobIds_value = notifyUser.element("value")
				.elementTextTrim("jobIds");
		String[] notifyJobArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_jobIds_value)) {
			notifyJobArray = StringUtils
					.split(json_notifyuser_jobIds_value, ",");
		}
		String json_notifyuser_tagIds_value = notifyUser.element("value")
				.elementTextTrim("tagIds");
		String[] notifyTagArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_tagIds_value)) {
			notifyTagArray = StringUtils
					.split(json_notifyuser_tagIds_value, ",");
		}

		Element audituser_transmit = props.element("audituser_transmit");
		String json_audituser_transmit_value = audituser_transmit.element(
				"value").getTextTrim();
		// canDeliver receives the transmit value verbatim, with no default when it is empty.
		String workPassed = json_audituser_transmit_value;

		Element actionpage = props.element("actionpage");
		String json_actionpage_value = actionpage.element("value").getTextTrim();

		Element additions = nodeInfo.element("additionList");
		String json_former_right = "";

		List<String> json_branchflow_flowid = new ArrayList<String>();
		List<String> json_branchflow_effect = new ArrayList<String>();

		// former and branchflow are optional; when absent there is no form right and no branch
		// flow addition.
		Element former = additions.element("former");
		Element branchflow = additions.element("branchflow");
		if (former != null) {
			json_former_right = StringUtils.stripToEmpty(former.element(
					"props").element("formright").elementTextTrim("value"));
		}

		// assignnode and returnnode act as presence markers: only whether the key exists in
		// additionList matters, and its content is never read.
		String json_assignNode = "false";
		Element assignNode = additions.element("assignnode");
		if (assignNode != null) {
			json_assignNode = "true";
		}

		String json_returnNode = "false";
		Element returnNode = additions.element("returnnode");
		if (returnNode != null) {
			json_returnNode = "true";
		}

		// Each child of branchflows.value contributes one flowid and one effect, added together so
		// both lists keep equal length and matching indexes; a missing flowid or effect becomes ""
		// through stripToEmpty.
		if (branchflow != null) {
			Element element = branchflow.element("props")
					.element("branchflows").element("value");
			for (Iterator<?> iterator = element.elements().iterator(); iterator
					.hasNext();) {
				Object subflow_rule = iterator.next();
				json_branchflow_flowid.add(StringUtils
						.stripToEmpty(((Element) subflow_rule)
								.elementTextTrim("flowid")));
				json_branchflow_effect.add(StringUtils
						.stripToEmpty(((Element) subflow_rule)
								.elementTextTrim("effect")));
			}

		}

		Element newNode = workflowElement.addElement("node");
		newNode.addAttribute("class", PERSONTASK_NODE_CLASS);

		Element nodeIdE = newNode.addElement("nodeId");
		nodeIdE.addText(nodeId);
		// Child order inside the node: nodeId, timelimit, canDeliver, des, link lists, auditUser,
		// notifyUser, actionpage, additions.
		newNode.addElement("timelimit").addText(answerDate);
		newNode.addElement("canDeliver").addText(workPassed);
		newNode.addElement("des").addCDATA(nodeName);

		Element preNodeIdsE = newNode.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = newNode.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}

		}

		// All auditUser children are created up front with false flags and empty lists, so the
		// block has the same shape whatever ftype says; the branches below only flip one flag or
		// fill one list.
		Element auditUserNode = newNode.addElement("auditUser");
		Element preNodeUpperNode = auditUserNode.addElement("preNodeUpper");
		Element initorUpperNode = auditUserNode.addElement("initorUpper");
		Element initorDecideNode = auditUserNode.addElement("initorDecide");
		Element preNodeDecideNode = auditUserNode.addElement("preNodeDecide");
		Element initorSelfNode = auditUserNode.addElement("initorSelf");
		Element postNode = auditUserNode.addElement("postIds");
		Element userNode = auditUserNode.addElement("userIds");
		Element jobNode = auditUserNode.addElement("jobIds");
		Element tagNode = auditUserNode.addElement("tagIds");

		preNodeUpperNode.addText("false");
		initorUpperNode.addText("false");
		initorDecideNode.addText("false");
		preNodeDecideNode.addText("false");
		initorSelfNode.addText("false");

		// Relative-role case: each flag is set to whether ftype equals its name, so exactly one
		// becomes true. Example: ftype initorUpper gives initorUpper true and the other four
		// false, with every id list left empty.
		if ((ftypeVlaue.equals("preNodeUpper"))
				|| (ftypeVlaue.equals("initorUpper"))
				|| (ftypeVlaue.equals("initorDecide"))
				|| (ftypeVlaue.equals("preNodeDecide"))
				|| (ftypeVlaue.equals("initorSelf"))) {
			preNodeUpperNode.setText(ftypeVlaue.equals("preNodeUpper") + "");
			initorUpperNode.setText(ftypeVlaue.equals("initorUpper") + "");
			initorDecideNode.setText(ftypeVlaue.equals("initorDecide") + "");
			preNodeDecideNode.setText(ftypeVlaue.equals("preNodeDecide") + "");
			initorSelfNode.setText(ftypeVlaue.equals("initorSelf") + "");
		} else {
			// Select case: the ids string is not split, so ftype selectUser with ids "u1,u2"
			// yields one userId element holding "u1,u2". A ftype matching none of the nine names
			// leaves all flags false and all lists empty.
			if (ftypeVlaue.equals("selectPost")) {
				postNode.addElement("postId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectJob")) {
				jobNode.addElement("jobId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectUser")) {
				userNode.addElement("userId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectTag")) {
				tagNode.addElement("tagId").addText(audituserIds);
			}
		}
		// Built as in parseEndNode: needAnswer defaults to true, the other flags to false, and the
		// lists follow in the order postIds, userIds, tagIds, jobIds.
		Element notifyUserNode = newNode.addElement("notifyUser");
		notifyUserNode.addElement("needAnswer").addText(
				json_notifyuser_needanswer.equals("") ? "true"
						: json_notifyuser_needanswer);
		notifyUserNode.addElement("initorSelf").addText(
				json_notifyuser_initorself.equals("") ? "false"
						: json_notifyuser_initorself);
		notifyUserNode.addElement("initorUpper").addText(
				json_notifyuser_initorupper.equals("") ? "false"
						: json_notifyuser_initorupper);
		notifyUserNode.addElement("preNodeUpper").addText(
				json_notifyuser_prenodeupper.equals("") ? "false"
						: json_notifyuser_prenodeupper);
		notifyUserNode.addElement("initorDecide").addText(
				json_notifyuser_initordecide.equals("") ? "false"
						: json_notifyuser_initordecide);
		notifyUserNode.addElement("preNodeDecide").addText(
				json_notifyuser_prenodedecide.equals("") ? "false"
						: json_notifyuser_prenodedecide);

		Element notifyPostNode = notifyUserNode.addElement("postIds");
		if (notifyPostArray != null) {
			for (String notifyPost : notifyPostArray) {
				Element postE = notifyPostNode.addElement("postId");
				postE.setText(notifyPost);
			}
		}

		Element notifyUsersNode = notifyUserNode.addElement("userIds");
		if (notifyUsersArray != null) {
			for (String notifyUserId : notifyUsersArray) {
				Element userE = notifyUsersNode.addElement("userId");
				userE.setText(notifyUserId);
			}
		}

		Element notifyTagNode = notifyUserNode.addElement("tagIds");
		if (notifyTagArray != null) {
			for (String notifyTagId : notifyTagArray) {
				Element userE = notifyTagNode.addElement("tagId");
				userE.setText(notifyTagId);
			}
		}

		Element notifyJobNode = notifyUserNode.addElement("jobIds");
		if (notifyJobArray != null) {
			for (String notifyJobId : notifyJobArray) {
				Element userE = notifyJobNode.addElement("jobId");
				userE.setText(notifyJobId);
			}
		}

		// The action page is stored as the url attribute of actionpage rather than as element
		// text.
		Element actionpageE = newNode.addElement("actionpage");
		actionpageE.addAttribute("url", json_actionpage_value);

		// Every task node gets an additions element; the form right entry appears only when a
		// non-empty formright value was found.
		Element additionsE = newNode.addElement("additions");
		if (!json_former_right.equals("")) {
			Element formerE = additionsE.addElement("addition");
			formerE.addAttribute("class", FORMER_NODE_CLASS);
			formerE.addElement("auditSettleId").addText(json_former_right);
		}

		// assignNode and returnNode entries are written on every call with true or false and carry
		// no class attribute, unlike the former and branch flow entries.
		Element assignNodeE = additionsE.addElement("addition");
		assignNodeE.addElement("assignNode").addText(json_assignNode);

		Element returnNodeE = additionsE.addElement("addition");
		returnNodeE.addElement("returnNode").addText(json_returnNode);

		// Written only when at least one rule was collected; a branchflow key whose value holds no
		// children produces no branch flow addition.
		if ((json_branchflow_flowid != null)
				&& (json_branchflow_flowid.size() > 0)) {
			Element branchflowE = additionsE.addElement("addition");
			branchflowE.addAttribute("class", BRANCHFLOW_NODE_CLASS);
			// Pairs flowId and effect by index into one subflow element per rule, keeping the
			// designer's rule order.
			for (int i = 0; i < json_branchflow_flowid.size(); i++) {
				Element fE = branchflowE.addElement("subflow");
				fE.addElement("flowId").addText(
						json_branchflow_flowid.get(i));
				fE.addElement("effect").addText(
						json_branchflow_effect.get(i));
			}
		}
	}

	/**
	 * Appends a multi-assignee task node. Unlike parsePersontaskNode it reads each auditor flag
	 * and id list directly from audituser.value, splitting the lists on commas into separate
	 * entries, and it adds a countersign block from props.countersign. It writes no branch flow
	 * addition, and notifyUser needAnswer defaults to false here instead of true.
	 */
	public void parsePersonstaskNode(Element workflowElement, Element nodeInfo) {
		String json_nodetext = nodeInfo.element("text").element("text")
				.getTextTrim();
		String nodeName = json_nodetext;

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_nodeid_value = json_nodeid.getTextTrim();

		String nodeId = json_nodeid_value;

		Element props = nodeInfo.element("props");
		String answerDate = "1";

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		// Countersign settings come from props.countersign.value; signPer and oneSign are the
		// values that reach the output, as the percent and alone children of countersign.
		Element audittype = props.element("countersign");
		String json_audittype_halfSign_value = audittype.element("value")
				.elementTextTrim("halfSign");

		String json_audittype_oneSign_value = audittype.element("value")
				.elementTextTrim("oneSign");
		String json_audittype_signPer_value = audittype.element("value")
				.elementTextTrim("signPer");

		String signPer = json_audittype_signPer_value;

		String allSign = "true";
		String halfSign = "false";
		String oneSign = json_audittype_oneSign_value;
		if (StringUtils.equalsIgnoreCase(oneSign, "true")) {
			allSign = "false";
			halfSign = "false";
		} else if (StringUtils.trim(signPer).equals("100")) {
			allSign = "true";
		} else {
			allSign = "false";
			halfSign = "true";
		}

		Element audituser = props.element("audituser");

		// Each auditor flag falls back to "false" when absent; a non-empty value is copied as is.
		String json_audituser_initorself = StringUtils
				.stripToEmpty(audituser.element("value").elementTextTrim(
						"initorSelf"));
		String json_audituser_initorupper = StringUtils
				.stripToEmpty(audituser.element("value").elementTextTrim(
						"initorUpper"));
		String json_audituser_prenodeupper = StringUtils
				.stripToEmpty(audituser.element("value").elementTextTrim(
						"preNodeUpper"));
		String json_audituser_initordecide = StringUtils
				.stripToEmpty(audituser.element("value").elementTextTrim(
						"initorDecide"));
		String json_audituser_prenodedecide = StringUtils
				.stripToEmpty(audituser.element("value").elementTextTrim(
						"preNodeDecide"));
		String json_audituser_postIds_value = audituser.element("value")
				.elementTextTrim("postIds");
		String[] auditPostArray = null;
		// Each id list is split on commas, so userIds "u1,u2" yields two userId entries, in
		// contrast to the single entry a single-assignee task writes.
		if (StringUtils.isNotBlank(json_audituser_postIds_value)) {
			auditPostArray = StringUtils.split(json_audituser_postIds_value,
					",");
		}
		String json_audituser_userIds_value = audituser.element("value")
				.elementTextTrim("userIds");
		String[] auditUsersArray = null;
		if (StringUtils.isNotBlank(json_audituser_userIds_value)) {
			auditUsersArray = StringUtils.split(json_audituser_userIds_value,
					",");
		}
		String json_audituser_jobIds_value = audituser.element("value")
				.elementTextTrim("jobIds");
		String[] auditJobArray = null;
		if (StringUtils.isNotBlank(json_audituser_jobIds_value)) {
			auditJobArray = StringUtils.split(json_audituser_jobIds_value, ",");
		}
		String json_audituser_tagIds_value = audituser.element("value")
				.elementTextTrim("tagIds");
		String[] auditTagArray = null;
		if (StringUtils.isNotBlank(json_audituser_tagIds_value)) {
			auditTagArray = StringUtils.split(json_audituser_tagIds_value, ",");
		}

		Element notifyUser = props.element("notifyuser");
		String json_notifyuser_needanswer = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"needAnswer"));
		String json_notifyuser_initorself = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorSelf"));
		String json_notifyuser_initorupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorUpper"));
		String json_notifyuser_prenodeupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeUpper"));
		String json_notifyuser_initordecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorDecide"));
		String json_notifyuser_prenodedecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeDecide"));
		String json_notifyuser_postIds_value = notifyUser.element("value")
				.elementTextTrim("postIds");
		String[] notifyPostArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_postIds_value)) {
			notifyPostArray = StringUtils.split(
					json_notifyuser_postIds_value, ",");
		}
		String json_notifyuser_userIds_value = notifyUser.element("value")
				.elementTextTrim("userIds");
		String[] notifyUsersArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_userIds_value)) {
			notifyUsersArray = StringUtils.split(
					json_notifyuser_userIds_value, ",");
		}
		String json_notifyuser_jobIds_value = notifyUser.element("value")
				.elementTextTrim("jobIds");
		String[] notifyJobArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_jobIds_value)) {
			notifyJobArray = StringUtils
					.split(json_notifyuser_jobIds_value, ",");
		}
		String json_notifyuser_tagIds_value = notifyUser.element("value")
				.elementTextTrim("tagIds");
		String[] notifyTagArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_tagIds_value)) {
			notifyTagArray = StringUtils
					.split(json_notifyuser_tagIds_value, ",");
		}

		String json_audituser_initor_value = audituser.element("value")
				.elementTextTrim("initor");
		String initor = json_audituser_initor_value;

		String json_audituser_initorUpper_value = audituser.element("value")
				.elementTextTrim("initorUpper");
		String initorUpper = json_audituser_initorUpper_value;

		Element audituser_transmit = props.element("audituser_transmit");
		String json_audituser_transmit_value = audituser_transmit.element(
				"value").getTextTrim();
		String workPassed = json_audituser_transmit_value;

		Element actionpage = props.element("actionpage");
		String json_actionpage_value = actionpage.element("value").getTextTrim();

		Element additions = nodeInfo.element("additionList");
		String json_former_right = "";

		Element former = additions.element("former");
		if (former != null) {
			json_former_right = StringUtils.stripToEmpty(former.element(
					"props").element("formright").elementTextTrim("value"));
		}

		String json_assignNode = "false";
		Element assignNode = additions.element("assignnode");
		if (assignNode != null) {
			json_assignNode = "true";
		}
		String json_returnNode = "false";
		Element returnNode = additions.element("returnnode");
		if (returnNode != null) {
			json_returnNode = "true";
		}

		Element newNode = workflowElement.addElement("node");
		newNode.addAttribute("class", PERSONSTASK_NODE_CLASS);

		Element nodeIdE = newNode.addElement("nodeId");
		nodeIdE.addText(nodeId);
		newNode.addElement("timelimit").addText(answerDate);
		newNode.addElement("canDeliver").addText(workPassed);
		newNode.addElement("des").addCDATA(nodeName);

		Element preNodeIdsE = newNode.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = newNode.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}

		}

		// auditUser children here go initorSelf, initorUpper, preNodeUpper, initorDecide,
		// preNodeDecide, then postIds, userIds, tagIds, jobIds; the single-assignee and optional
		// parsers use a different flag order and put jobIds before tagIds.
		Element auditUserNode = newNode.addElement("auditUser");
		auditUserNode.addElement("initorSelf").addText(
				json_audituser_initorself.equals("") ? "false"
						: json_audituser_initorself);
		auditUserNode.addElement("initorUpper").addText(
				json_audituser_initorupper.equals("") ? "false"
						: json_audituser_initorupper);
		auditUserNode.addElement("preNodeUpper").addText(
				json_audituser_prenodeupper.equals("") ? "false"
						: json_audituser_prenodeupper);
		auditUserNode.addElement("initorDecide").addText(
				json_audituser_initordecide.equals("") ? "false"
						: json_audituser_initordecide);
		auditUserNode.addElement("preNodeDecide").addText(
				json_audituser_prenodedecide.equals("") ? "false"
						: json_audituser_prenodedecide);

		Element auditPostNode = auditUserNode.addElement("postIds");
		if (auditPostArray != null) {
			for (String auditPost : auditPostArray) {
				Element postE = auditPostNode.addElement("postId");
				postE.setText(auditPost);
			}
		}

		Element auditUsersNode = auditUserNode.addElement("userIds");
		if (auditUsersArray != null) {
			for (String auditUserId : auditUsersArray) {
				Element userE = auditUsersNode.addElement("userId");
				userE.setText(auditUserId);
			}
		}

		Element auditTagNode = auditUserNode.addElement("tagIds");
		if (auditTagArray != null) {
			for (String auditTagId : auditTagArray) {
				Element userE = auditTagNode.addElement("tagId");
				userE.setText(auditTagId);
			}
		}

		Element auditJobNode = auditUserNode.addElement("jobIds");
		if (auditJobArray != null) {
			for (String auditJobId : auditJobArray) {
				Element userE = auditJobNode.addElement("jobId");
				userE.setText(auditJobId);
			}

		}

		Element notifyUserNode = newNode.addElement("notifyUser");
		// needAnswer defaults to "false" here, while the end and single-assignee parsers default
		// it to "true".
		notifyUserNode.addElement("needAnswer").addText(
				json_notifyuser_needanswer.equals("") ? "false"
						: json_notifyuser_needanswer);
		notifyUserNode.addElement("initorSelf").addText(
				json_notifyuser_initorself.equals("") ? "false"
						: json_notifyuser_initorself);
		notifyUserNode.addElement("initorUpper").addText(
				json_notifyuser_initorupper.equals("") ? "false"
						: json_notifyuser_initorupper);
		notifyUserNode.addElement("preNodeUpper").addText(
				json_notifyuser_prenodeupper.equals("") ? "false"
						: json_notifyuser_prenodeupper);
		notifyUserNode.addElement("initorDecide").addText(
				json_notifyuser_initordecide.equals("") ? "false"
						: json_notifyuser_initordecide);
		notifyUserNode.addElement("preNodeDecide").addText(
				json_notifyuser_prenodedecide.equals("") ? "false"
						: json_notifyuser_prenodedecide);

		Element notifyPostNode = notifyUserNode.addElement("postIds");
		if (notifyPostArray != null) {
			for (String notifyPost : notifyPostArray) {
				Element postE = notifyPostNode.addElement("postId");
				postE.setText(notifyPost);
			}
		}

		Element notifyUsersNode = notifyUserNode.addElement("userIds");
		if (notifyUsersArray != null) {
			for (String notifyUserId : notifyUsersArray) {
				Element userE = notifyUsersNode.addElement("userId");
				userE.setText(notifyUserId);
			}
		}

		Element notifyTagNode = notifyUserNode.addElement("tagIds");
		if (notifyTagArray != null) {
			for (String notifyTagId : notifyTagArray) {
				Element userE = notifyTagNode.addElement("tagId");
				userE.setText(notifyTagId);
			}

		}

		Element notifyJobNode = notifyUserNode.addElement("jobIds");
		if (notifyJobArray != null) {
			for (String notifyJobId : notifyJobArray) {
				Element userE = notifyJobNode.addElement("jobId");
				userE.setText(notifyJobId);
			}

		}

		// percent and alone receive signPer and oneSign exactly as read; for example signPer "50"
		// and oneSign "false" give percent 50 and alone false.
		Element auditTypeNode = newNode.addElement("countersign");
		auditTypeNode.addElement("percent").addText(signPer);

		auditTypeNode.addElement("alone").addText(oneSign);

		Element actionpageE = newNode.addElement("actionpage");
		actionpageE.addAttribute("url", json_actionpage_value);

		Element additionsE = newNode.addElement("additions");
		if (!json_former_right.equals("")) {
			Element formerE = additionsE.addElement("addition");
			formerE.addAttribute("class", FORMER_NODE_CLASS);
			formerE.addElement("auditSettleId").addText(json_former_right);
		}

		// Same presence-based markers as in parsePersontaskNode, written on every call.
		Element assignNodeE = additionsE.addElement("addition");
		assignNodeE.addElement("assignNode").addText(json_assignNode);

		Element returnNodeE = additionsE.addElement("addition");
		returnNodeE.addElement("returnNode").addText(json_returnNode);
	}

	/**
	 * Appends a fork node whose functions element maps successors to condition scripts taken from
	 * props.conditions.value. A condition is kept only when its nodeid matches one of the state's
	 * own nextNodeIds, compared without regard to case; conditions naming other nodes are dropped
	 * without any error.
	 */
	public void parseForkNode(Element workflowElement, Element nodeInfo) {
		String json_nodetext = nodeInfo.element("text").element("text")
				.getTextTrim();
		String nodeName = json_nodetext;

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_nodeid_value = json_nodeid.getTextTrim();

		String nodeId = json_nodeid_value;

		Element props = nodeInfo.element("props");

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element newNode = workflowElement.addElement("node");
		newNode.addAttribute("class", FORKWORK_NODE_CLASS);
		newNode.addElement("nodeId").addText(nodeId);
		// The description is written as plain text here rather than CDATA; dom4j escapes markup
		// characters on output, so the stored value reads back the same.
		newNode.addElement("des").addText(nodeName);

		// functions is created before the link lists so it comes right after des; it stays empty
		// when no condition matches a successor.
		Element functionsE = newNode.addElement("functions");
		Element preNodeIdsE = newNode.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = newNode.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}

		// props.conditions.value must exist; each of its child entries needs condition and nodeid
		// children.
		Element conditions = props.element("conditions");
		List<Element> conditionsList = conditions.element("value").elements();
		// Example: nextNodeIds "n3,n4" with conditions for n3, N4 and n9 yields two functions, for
		// n3 and N4, and the n9 condition is lost. toNodeId keeps the condition's own spelling,
		// and a successor listed twice produces its function twice.
		for (int i = 0; i < conditionsList.size(); i++) {
			Element conditon = conditionsList.get(i);
			String function = conditon.element("condition").getTextTrim();
			String nodeid = conditon.element("nodeid").getTextTrim();

			// The null test in the loop condition covers a fork with no successors, in which case
			// every condition is skipped.
			for (int ii = 0; nextNodeIdsArray != null && ii < nextNodeIdsArray.length; ii++) {
				if (StringUtils.equalsIgnoreCase(nextNodeIdsArray[ii], nodeid)) {
					Element functionE = functionsE.addElement("function");
					functionE.addElement("toNodeId").addText(nodeid);
					// The script is stored as CDATA so operators such as < or && survive without
					// escaping.
					functionE.addElement("script").addCDATA(function);
				}
			}

		}

	}

	/**
	 * Appends an action node from props.actions.value: its ftype, a fail handler, one inhesion per
	 * child of inhesions and one sql entry, with datasource and statement, per child of sqls. The
	 * ftype, inhesions, sqls and fail keys are all read; inhesions and sqls with no children yield
	 * empty containers.
	 */
	public void parseActionNode(Element workflowElement, Element nodeInfo) {

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_fname = nodeInfo.element("text").elementTextTrim("text");

		String nodeId = json_nodeid.getTextTrim();

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element json_props = nodeInfo.element("props").element("actions")
				.element("value");

		String ftype = json_props.elementTextTrim("ftype");
		Element json_inhesions = json_props.element("inhesions");
		Element json_sqls = json_props.element("sqls");
		String json_fail = json_props.elementTextTrim("fail");

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", ACTION_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);
		// failHandle is stored as CDATA, so the handler text is kept verbatim.
		element.addElement("failHandle").addCDATA(json_fail);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}

		// The action's ftype is copied as read and placed after the link lists.
		element.addElement("ftype").addText(ftype);

		Element inhesionsE = element.addElement("inhesions");
		Element sqlsE = element.addElement("sqls");

		// Each child element of inhesions becomes one inhesion holding its trimmed text, in the
		// order the designer sent them.
		for (Iterator<?> iterator = json_inhesions.elements().iterator(); iterator
				.hasNext();) {
			Object json_inhesion = iterator.next();
			inhesionsE.addElement("inhesion").addText(
					((Element) json_inhesion).getTextTrim());
		}

		// Each sqls child must carry datasource and sql children; their trimmed text goes into a
		// sql element that itself holds a nested sql element for the statement.
		for (Iterator<?> sqlIterator = json_sqls.elements().iterator(); sqlIterator
				.hasNext();) {
			Object json_sql = sqlIterator.next();
			Element sqlE = sqlsE.addElement("sql");
			sqlE.addElement("datasource").addText(
					((Element) json_sql).elementTextTrim("datasource"));
			sqlE.addElement("sql").addText(
					((Element) json_sql).elementTextTrim("sql"));
		}

	}

	/**
	 * Appends a parallel node with the same shape as a converge or merger node: id, CDATA
	 * description and both link lists, with no props read.
	 */
	public void parseParallelNode(Element workflowElement, Element nodeInfo) {

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_fname = nodeInfo.element("text").elementTextTrim("text");

		String nodeId = json_nodeid.getTextTrim();

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", PARALLEL_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}
	}

	/**
	 * Appends a merger node; only the class attribute distinguishes it from the converge and
	 * parallel output, and no props are read.
	 */
	public void parseMergerNode(Element workflowElement, Element nodeInfo) {

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_fname = nodeInfo.element("text").elementTextTrim("text");

		String nodeId = json_nodeid.getTextTrim();

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", MERGER_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}
	}

	/**
	 * Appends an optional node built like a single-assignee task: same time limit, canDeliver,
	 * ftype-driven auditUser block, action page and form right addition. It differs in three ways:
	 * ids is read trimmed with elementTextTrim, notifyUser flags are copied without defaults, and
	 * no assign, return or branch flow entries are added.
	 */
	public void parseOptionalNode(Element workflowElement, Element nodeInfo) {
		String json_nodetext = nodeInfo.element("text").element("text")
				.getTextTrim();
		String nodeName = json_nodetext;

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_nodeid_value = json_nodeid.getTextTrim();

		String nodeId = json_nodeid_value;

		Element props = nodeInfo.element("props");
		String answerDate = "1";

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element audituser = props.element("audituser");
		String ftypeVlaue = audituser.element("value").elementTextTrim("ftype");
		// Trimmed read, so surrounding whitespace is dropped, unlike the untrimmed getStringValue
		// in parsePersontaskNode; the whole string still goes into a single list entry below.
		String audituserIds = audituser.element("value").elementTextTrim("ids");
		String audituserNames = audituser.element("value").elementTextTrim(
				"names");

		String[] auditUserIdsArray = null;
		String[] auditUserNamesArray = null;

		if (StringUtils.isNotBlank(audituserIds)) {
			auditUserIdsArray = StringUtils.split(audituserIds, ",");
		}
		if (StringUtils.isNotBlank(audituserNames)) {
			auditUserNamesArray = StringUtils.split(audituserNames, ",");
		}
		Element notifyUser = props.element("notifyuser");
		String json_notifyuser_needanswer = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"needAnswer"));
		String json_notifyuser_initorself = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorSelf"));
		String json_notifyuser_initorupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorUpper"));
		String json_notifyuser_prenodeupper = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeUpper"));
		String json_notifyuser_initordecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"initorDecide"));
		String json_notifyuser_prenodedecide = StringUtils
				.stripToEmpty(notifyUser.element("value").elementTextTrim(
						"preNodeDecide"));
		String json_notifyuser_postIds_value = notifyUser.element("value")
				.elementTextTrim("postIds");
		String[] notifyPostArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_postIds_value)) {
			notifyPostArray = StringUtils.split(
					json_notifyuser_postIds_value, ",");
		}
		String json_notifyuser_userIds_value = notifyUser.element("value")
				.elementTextTrim("userIds");
		String[] notifyUsersArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_userIds_value)) {
			notifyUsersArray = StringUtils.split(
					json_notifyuser_userIds_value, ",");
		}
		String json_notifyuser_jobIds_value = notifyUser.element("value")
				.elementTextTrim("jobIds");
		String[] notifyJobArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_jobIds_value)) {
			notifyJobArray = StringUtils
					.split(json_notifyuser_jobIds_value, ",");
		}
		String json_notifyuser_tagIds_value = notifyUser.element("value")
				.elementTextTrim("tagIds");
		String[] notifyTagArray = null;
		if (StringUtils.isNotBlank(json_notifyuser_tagIds_value)) {
			notifyTagArray = StringUtils
					.split(json_notifyuser_tagIds_value, ",");
		}

		Element audituser_transmit = props.element("audituser_transmit");
		String json_audituser_transmit_value = audituser_transmit.element(
				"value").getTextTrim();
		// canDeliver receives the transmit value verbatim, as in the other task parsers.
		String workPassed = json_audituser_transmit_value;

		Element actionpage = props.element("actionpage");
		String json_actionpage_value = actionpage.element("value").getTextTrim();

		Element additions = nodeInfo.element("additionList");
		String json_former_right = "";

		Element former = additions.element("former");
		if (former != null) {
			json_former_right = StringUtils.stripToEmpty(former.element(
					"props").element("formright").elementTextTrim("value"));
		}

		Element newNode = workflowElement.addElement("node");
		newNode.addAttribute("class", OPTIONAL_NODE_CLASS);

		Element nodeIdE = newNode.addElement("nodeId");
		nodeIdE.addText(nodeId);
		newNode.addElement("timelimit").addText(answerDate);
		newNode.addElement("canDeliver").addText(workPassed);
		newNode.addElement("des").addCDATA(nodeName);

		Element preNodeIdsE = newNode.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = newNode.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}

		// Same fixed-shape auditUser block as the single-assignee task: every flag starts false
		// and every list empty before ftype is applied.
		Element auditUserNode = newNode.addElement("auditUser");

		Element preNodeUpperNode = auditUserNode.addElement("preNodeUpper");
		Element initorUpperNode = auditUserNode.addElement("initorUpper");
		Element initorDecideNode = auditUserNode.addElement("initorDecide");
		Element preNodeDecideNode = auditUserNode.addElement("preNodeDecide");
		Element initorSelfNode = auditUserNode.addElement("initorSelf");
		Element postNode = auditUserNode.addElement("postIds");
		Element userNode = auditUserNode.addElement("userIds");
		Element jobNode = auditUserNode.addElement("jobIds");
		Element tagNode = auditUserNode.addElement("tagIds");

		preNodeUpperNode.addText("false");
		initorUpperNode.addText("false");
		initorDecideNode.addText("false");
		preNodeDecideNode.addText("false");
		initorSelfNode.addText("false");

		// Example: ftype preNodeDecide sets only preNodeDecide to true; selectTag with ids "t1,t2"
		// writes a single tagId holding "t1,t2".
		if ((ftypeVlaue.equals("preNodeUpper"))
				|| (ftypeVlaue.equals("initorUpper"))
				|| (ftypeVlaue.equals("initorDecide"))
				|| (ftypeVlaue.equals("preNodeDecide"))
				|| (ftypeVlaue.equals("initorSelf"))) {
			preNodeUpperNode.setText(ftypeVlaue.equals("preNodeUpper") + "");
			initorUpperNode.setText(ftypeVlaue.equals("initorUpper") + "");
			initorDecideNode.setText(ftypeVlaue.equals("initorDecide") + "");
			preNodeDecideNode.setText(ftypeVlaue.equals("preNodeDecide") + "");

			initorSelfNode.setText(ftypeVlaue.equals("initorSelf") + "");
		} else {
			if (ftypeVlaue.equals("selectPost")) {
				postNode.addElement("postId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectJob")) {
				jobNode.addElement("jobId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectUser")) {
				userNode.addElement("userId").addText(audituserIds);
			}
			if (ftypeVlaue.equals("selectTag")) {
				tagNode.addElement("tagId").addText(audituserIds);
			}
		}

		// Flags are copied as read, so a missing flag yields an empty element rather than "false",
		// where the other parsers would write a default.
		Element notifyUserNode = newNode.addElement("notifyUser");
		notifyUserNode.addElement("needAnswer").addText(
				json_notifyuser_needanswer);
		notifyUserNode.addElement("initorSelf").addText(
				json_notifyuser_initorself);
		notifyUserNode.addElement("initorUpper").addText(
				json_notifyuser_initorupper);
		notifyUserNode.addElement("preNodeUpper").addText(
				json_notifyuser_prenodeupper);
		notifyUserNode.addElement("initorDecide").addText(
				json_notifyuser_initordecide);
		notifyUserNode.addElement("preNodeDecide").addText(
				json_notifyuser_prenodedecide);

		Element notifyPostNode = notifyUserNode.addElement("postIds");
		if (notifyPostArray != null) {
			for (String notifyPost : notifyPostArray) {
				Element postE = notifyPostNode.addElement("postId");
				postE.setText(notifyPost);
			}
		}

		Element notifyUsersNode = notifyUserNode.addElement("userIds");
		if (notifyUsersArray != null) {
			for (String notifyUserId : notifyUsersArray) {
				Element userE = notifyUsersNode.addElement("userId");
				userE.setText(notifyUserId);
			}
		}

		Element notifyTagNode = notifyUserNode.addElement("tagIds");
		if (notifyTagArray != null) {
			for (String notifyTagId : notifyTagArray) {
				Element userE = notifyTagNode.addElement("tagId");
				userE.setText(notifyTagId);
			}

		}

		Element notifyJobNode = notifyUserNode.addElement("jobIds");
		if (notifyJobArray != null) {
			for (String notifyJobId : notifyJobArray) {
				Element userE = notifyJobNode.addElement("jobId");
				userE.setText(notifyJobId);
			}
		}

		Element actionpageE = newNode.addElement("actionpage");
		actionpageE.addAttribute("url", json_actionpage_value);

		// Only the form right entry can appear here; otherwise an optional node's additions
		// element stays empty.
		Element additionsE = newNode.addElement("additions");
		if (!json_former_right.equals("")) {
			Element formerE = additionsE.addElement("addition");
			formerE.addAttribute("class", FORMER_NODE_CLASS);
			formerE.addElement("auditSettleId").addText(json_former_right);
		}

	}

	/**
	 * Appends a reply node carrying, besides id, description and links, the two target node ids
	 * from props.reply.value, copied under a tonNodeIds element with the same key names.
	 */
	public void parseReplyNode(Element workflowElement, Element nodeInfo) {

		Element json_nodeid = nodeInfo.element("nodeid");
		String json_fname = nodeInfo.element("text").elementTextTrim("text");

		String nodeId = json_nodeid.getTextTrim();

		Element json_preNodeIds = nodeInfo.element("preNodeIds");
		String preNodeIds = json_preNodeIds.getTextTrim();
		String[] preNodeIdsArray = null;
		if (StringUtils.isNotBlank(preNodeIds)) {
			preNodeIdsArray = StringUtils.split(preNodeIds, ",");
		}

		Element json_nextNodeIds = nodeInfo.element("nextNodeIds");
		String nextNodeIds = json_nextNodeIds.getTextTrim();
		String[] nextNodeIdsArray = null;
		if (StringUtils.isNotBlank(nextNodeIds)) {
			nextNodeIdsArray = StringUtils.split(nextNodeIds, ",");
		}

		Element props = nodeInfo.element("props");
		// Both targets are read trimmed and copied as is; unlike fork conditions they are not
		// checked against nextNodeIds.
		Element tonNodeIds = props.element("reply").element("value");
		String aggreeToNodeId = tonNodeIds.elementTextTrim("aggreeToNodeId");
		String refuseToNodeId = tonNodeIds.elementTextTrim("refuseToNodeId");

		Element element = workflowElement.addElement("node");
		element.addAttribute("class", REPLY_NODE_CLASS);
		element.addElement("nodeId").addText(nodeId);
		element.addElement("des").addCDATA(json_fname);

		Element preNodeIdsE = element.addElement("preNodeIds");
		if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
			for (int i = 0; i < preNodeIdsArray.length; i++) {
				Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
				preNodeIdE.setText(preNodeIdsArray[i]);
			}
		}

		Element nextNodeIdsE = element.addElement("nextNodeIds");
		if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
			for (int i = 0; i < nextNodeIdsArray.length; i++) {
				Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
				nextNodeIdE.setText(nextNodeIdsArray[i]);
			}
		}

		Element tonNodeIdsE = element.addElement("tonNodeIds");
		tonNodeIdsE.addElement("aggreeToNodeId").addText(aggreeToNodeId);
		tonNodeIdsE.addElement("refuseToNodeId").addText(refuseToNodeId);

	}

	/**
	 * Dispatches one state to its parse method by type, compared without regard to case, so
	 * "Start" and "START" both reach parseStartNode. The checks are independent ifs, and at most
	 * one matches since the eleven names differ. A type matching none of them, or a null type,
	 * adds nothing and raises no error. Only start uses initorE; every other type appends to
	 * workflowElement.
	 */
	public void parseNode(String elementType, Element initorE,
			Element workflowElement, Element nodeInfo) {

		if (StringUtils.equalsIgnoreCase(elementType, "start"))
			parseStartNode(initorE, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "converge"))
			parseConvergeNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "fork"))
			parseForkNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "end"))
			parseEndNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "persontask"))
			parsePersontaskNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "personstask"))
			parsePersonstaskNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "actionnode"))
			parseActionNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "reply"))
			parseReplyNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "optional"))
			parseOptionalNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "merger"))
			parseMergerNode(workflowElement, nodeInfo);
		if (StringUtils.equalsIgnoreCase(elementType, "parallel"))
			parseParallelNode(workflowElement, nodeInfo);
	}

	/**
	 * Converts nodesData into the module's XML and stores both on wfModule, returning a map with
	 * isSuccess and either wfModule or a message. Blank nodesData skips conversion, so wfXml
	 * becomes "" and the call still reports success. A failure while reading the stored XML
	 * returns isSuccess false and leaves wfModule unchanged, while a DocumentException from
	 * parsing the converted JSON propagates to the caller.
	 */
	public Map<String, Object> createWfModuleXML(String nodesData,
			WfModule wfModule) throws DocumentException {

		Map<String, Object> map = new HashMap<String, Object>();

		String moduleXmlStr = "";

		// Whitespace-only input counts as blank and takes the empty path.
		if ((StringUtils.isNotBlank(nodesData))
				&& (StringUtils.isNotEmpty(nodesData))) {
			// json-lib turns the JSON into XML in which each object key becomes a child element,
			// so the states map arrives as a states element whose children are the individual
			// states, r1 and r2 in NEW_NODES_DATA.
			JSON json = JSONSerializer.toJSON(nodesData);
			XMLSerializer xmlSerializer = new XMLSerializer();
			String xml = xmlSerializer.write(json);
			log.debug("json格式的流程内容为：" + xml);
			Document jsonDocument = DocumentHelper.parseText(xml);
			Element rootElement = jsonDocument.getRootElement();
			// States are processed in document order.
			List<?> nodesList = rootElement.element("states").elements();

			String moduleXml = wfModule.getWfXml();
			org.dom4j.Document document = null;
			Element workflowElement = null;
			Element initorE = null;
			try {
				if (moduleXml != null) {

					// Reusing the stored document keeps the initor element and whatever it already
					// holds; parseStartNode later rewrites only its nodeId, link lists and
					// additions.
					document = DocumentHelper.parseText(moduleXml);
					workflowElement = document.getRootElement();
					initorE = workflowElement.element("initor");
					List<Element> nodeEs = workflowElement.elements();
					// Every top-level child other than initor is removed, so the node list is
					// rebuilt from nodesData on each save instead of being merged with the old
					// one, and nodes deleted in the designer disappear.
					for (Element nodeE : nodeEs) {
						if (!StringUtils.equals(nodeE.getName(), "initor")) {
							workflowElement.remove(nodeE);
						}
					}
				} else {
					// A module without stored XML starts from a workflow holding an empty initor.
					document = DocumentHelper.createDocument();
					// The empty nodeId child is needed because parseStartNode sets the text of an
					// existing nodeId rather than creating one.
					workflowElement = document.addElement("workflow");
					initorE = workflowElement.addElement("initor");
					initorE.addAttribute("class", INITOR_NODE_CLASS);
					initorE.addElement("nodeId");
				}
			} catch (Exception e1) {
				// Any exception while parsing the stored XML or locating its initor lands here;
				// the stack trace goes to the logger's error stream and the module is returned
				// with isSuccess false and wfXml untouched.
				e1.printStackTrace(LogUtil.getErrorStream(log));
				map.put("isSuccess", false);
				map.put("message", "error:未找到模板中的【发起人节点】信息。");
				return map;
			}

			for (int i = 0; i < nodesList.size(); i++) {

				Element nodeInfo = (Element) nodesList.get(i);
				// Each state needs a type child; its trimmed text picks the parse method.
				String elementType = nodeInfo.element("type").getTextTrim();

				// The start state may appear anywhere in the order, since it edits the initor
				// already in the workflow, while other states append nodes in the order they
				// arrive.
				parseNode(elementType, initorE, workflowElement, nodeInfo);
			}

			// Serialized only after every state is parsed, so the stored XML reflects the complete
			// set of nodes.
			moduleXmlStr = document.asXML();
			log.debug("解析后的moduleXml：" + moduleXmlStr);
		}
		// The raw JSON is stored next to the derived XML; on the blank path wfXml becomes "" while
		// nodesData keeps the blank input.
		wfModule.setWfXml(moduleXmlStr);
		wfModule.setNodesData(nodesData);

		// The success map carries the same wfModule instance that was passed in, now updated with
		// both fields.
		map.put("isSuccess", true);
		map.put("wfModule", wfModule);
		return map;
	}
}
