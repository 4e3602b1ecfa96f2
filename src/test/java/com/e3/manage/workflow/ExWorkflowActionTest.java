/*
 * Seeds two users, a workflow type with one module and three workflow instances, then calls
 * ExWorkflowAction's search, stop and delete handlers and checks the JSON table they write. Every
 * search goes through answer, which adds fname set to the run's tag, the prefix shared by all
 * three instance names, so other instances in the database stay out of the results. Stopping and
 * deleting are checked through the status WorkflowProxy reads back as well as through later
 * searches.
 */
package com.e3.manage.workflow;

import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;

import com.e3.E3Server;
import com.e3.manager.UserSession;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.web.ServletDouble;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Workflow instances searched, stopped and deleted through ExWorkflowAction against MariaDB.
 */
public class ExWorkflowActionTest {
	/**
	 * Unique per test instance; ids, names and teardown patterns are all built from it.
	 */
	private final String tag = "ex-" + UUID.randomUUID().toString().substring(0, 8);
	private final ExWorkflowAction action = new ExWorkflowAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();

	@Before
	public void setUp() {
		mapping.setParameter("method");
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		// The signed-in user is a-tag, the HR_USER row named 甲, which decides what searchWorkflow
		// counts as the user's own flows.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession("a-" + tag, "a"));
		sql("insert into HR_USER (fid,fname) values (?,?)", "a-" + tag, tag + "甲");
		sql("insert into HR_USER (fid,fname) values (?,?)", "b-" + tag, tag + "乙");
		sql("insert into WF_TYPE (fid,fname,isDel) values (?,'报销类',0)", tag);
		// The module links instances 1 and 2 to the 报销类 type; instance 3 is given the module id
		// none, which has no row.
		sql("insert into WF_MODULE (fid,caption,typeId,builder,isDel) values (?,'m',?,?,0)", tag, tag, tag);
		// 1: 甲 sends to 乙; 2: 乙 sends to 甲, ended; 3: 乙 sends to someone else, no module
		instance("1", "a-", "b-" + tag, "2020-01-05 09:30:00", 1, tag);
		// Receivers are stored as given, here a comma-separated list, so 甲 appears as the second
		// entry for instance 2.
		instance("2", "b-", "x,a-" + tag, "2020-02-01 10:00:00", 5, tag);
		instance("3", "b-", "x", "2020-02-03 11:00:00", 1, "none");
	}

	private void instance(String n, String creater, String receivers, String date, int state, String module) {
		// The instance fid is the number followed by the tag, and the creator id is the prefix
		// followed by the tag, so a- means 甲 and b- means 乙.
		sql("insert into WF_INSTANCE (fid,fname,wfDefId,createrId,receiverIds,createDate,fstatus) values (?,?,?,?,?,?,?)",
				n + tag, tag + "-流程" + n, module, creater + tag, receivers, date, state);
	}

	@After
	public void tearDown() {
		// Matching by name prefix also removes the instance that delFlow only marked as deleted.
		sql("delete from WF_INSTANCE where fname like ?", tag + "%");
		sql("delete from WF_MODULE where fid=?", tag);
		sql("delete from WF_TYPE where fid=?", tag);
		// One pattern covers both the a- and the b- users.
		sql("delete from HR_USER where fid like ?", "%-" + tag);
	}

	@Test
	public void instancesSearchedStoppedAndDeleted() throws Exception {
		JSONArray rows = search("searchWorkflowAll", "sortName", "fname", "sortType", "asc");
		assertEquals(3, rows.size());
		JSONObject first = rows.getJSONObject(0);
		assertEquals("1" + tag, first.getString("fid"));
		// createDate comes back cut to the minute.
		assertEquals("2020-01-05 09:30", first.getString("createDate"));
		assertEquals(tag + "甲", first.getString("createUser"));
		assertEquals("报销类", first.getString("wfType"));
		assertEquals("审批中", first.getString("workflowStauts"));
		// The third row by name is instance 3, whose missing module leaves the type empty.
		assertEquals("", rows.getJSONObject(2).getString("wfType"));
		// the signed-in user's flows: those 甲 sent or was sent
		assertEquals(fids("1", "2"), fids(search("searchWorkflow", "sortName", "fname", "sortType", "asc")));

		web.with("method", "stopFlow", "wfId", "1" + tag);
		action.execute(mapping, null, web.request, web.response);
		assertEquals("{success:true}", web.written());
		// stopFlow sets the stored status to 4, which the search then shows as 流程停止.
		assertEquals(4, new WorkflowProxy().getWfInstanceById("1" + tag).getFstatus());
		assertEquals("流程停止", search("searchWorkflowAll", "wfstates", "4").getJSONObject(0).getString("workflowStauts"));

		web.with("method", "delFlow", "wfId", "1" + tag);
		action.execute(mapping, null, web.request, web.response);
		// delFlow keeps the row but sets status -1, and both searches then leave instance 1 out.
		assertEquals(-1, new WorkflowProxy().getWfInstanceById("1" + tag).getFstatus());
		assertEquals(fids("2", "3"), fids(search("searchWorkflowAll", "sortName", "fname", "sortType", "asc")));
		assertEquals(fids("2"), fids(search("searchWorkflow")));
	}

	@Test
	public void unknownInstanceIsNeitherStoppedNorDeleted() throws Exception {
		for (String method : new String[] { "stopFlow", "delFlow" }) {
			web.with("method", method, "wfId", "missing-" + tag);
			action.execute(mapping, null, web.request, web.response);
			// The method name is the assertion message, so a failure names the handler.
			assertEquals(method, "{success:false}", web.written());
		}
	}

	@Test
	public void searchFiltersAndPages() throws Exception {
		assertEquals(fids("1"), fids(search("searchWorkflowAll", "sendUser", tag + "甲")));
		// The sender filter matches part of a name: 乙 alone finds both of 乙's instances, newest
		// first.
		assertEquals(fids("3", "2"), fids(search("searchWorkflowAll", "sendUser", "乙")));
		assertEquals(fids("2"), fids(search("searchWorkflowAll", "recieverUser", tag + "甲")));
		assertEquals(fids("2"), fids(search("searchWorkflowAll", "wfstates", "5")));
		// The end date takes in the whole day: instance 2, created at 10:00 on 2020-02-01, is
		// included, while instance 1 on 2020-01-05 falls before the start.
		assertEquals(fids("2"), fids(search("searchWorkflowAll", "startDate", "2020-01-06", "endDate", "2020-02-01")));
		assertEquals(fids("3"), fids(search("searchWorkflowAll", "startDate", "2020-02-02")));
		// newest first by default; the second page of two rows
		assertEquals(fids("3", "2", "1"), fids(search("searchWorkflowAll")));
		// Newest first the order is 3, 2, 1, so with two rows per page the second page holds only
		// instance 1, while resultCount still reports all three.
		JSONObject answer = answer("searchWorkflowAll", "rowCount", "2", "page", "2");
		assertEquals(fids("1"), fids(answer.getJSONArray("tables").getJSONObject(0).getJSONArray("datas")));
		assertEquals(3, answer.getJSONArray("tables").getJSONObject(0).getJSONObject("pageInfo").getInt("resultCount"));
	}

	private List<String> fids(String... numbers) {
		List<String> fids = new ArrayList<String>();
		for (String n : numbers) {
			fids.add(n + tag);
		}
		return fids;
	}

	private static List<String> fids(JSONArray rows) {
		List<String> fids = new ArrayList<String>();
		for (int i = 0; i < rows.size(); i++) {
			fids.add(rows.getJSONObject(i).getString("fid"));
		}
		return fids;
	}

	private JSONArray search(String method, String... more) throws Exception {
		return answer(method, more).getJSONArray("tables").getJSONObject(0).getJSONArray("datas");
	}

	private JSONObject answer(String method, String... more) throws Exception {
		// The extra parameters are loaded first and the method and fname are put on top, so no
		// caller can drop the tag filter.
		web.with(more).params.put("method", method);
		web.params.put("fname", tag);
		action.execute(mapping, null, web.request, web.response);
		return JSONObject.fromObject(web.written());
	}
}
