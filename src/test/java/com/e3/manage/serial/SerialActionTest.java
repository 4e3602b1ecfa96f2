/*
 * Drives SerialAction the way Struts would: an ActionMapping whose "method" parameter picks the
 * handler, and a ServletDouble whose session carries a signed-in admin. Each check reads back one
 * of three things: the forward name, the request attributes or the text written to the response.
 * Each rule comes from newRule, which records its fid so tearDown can remove it with its items and
 * the user's log rows. Counter behaviour is checked by calling SerialProxy.getNextSerialNo
 * directly on a saved, issued rule. List state is read by scanning getSerialSetList output through
 * row.
 */
package com.e3.manage.serial;

import static com.e3.web.ServletDouble.count;
import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.e3.E3Server;
import com.e3.manager.UserSession;
import com.e3.orm.e3.SerialBase;
import com.e3.orm.e3.SerialItem;
import com.e3.web.ServletDouble;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Serial numbers through SerialAction as Struts dispatches it, and SerialProxy.getNextSerialNo,
 * against MariaDB.
 */
public class SerialActionTest {
	/**
	 * A random eight-character tag keeps rule names and the user id apart from other data in the
	 * shared database; it is fresh for every test because JUnit builds a new instance per test
	 * method.
	 */
	private final String tag = "t-" + UUID.randomUUID().toString().substring(0, 8);
	private final String userId = "u-" + tag;
	/**
	 * Taken from the clock so the year item's expected text matches what the action fills in on
	 * the day the test runs.
	 */
	private final String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
	/**
	 * Every fid handed out by newSerial, including ones whose save is expected to fail; tearDown
	 * deletes by these.
	 */
	private final List<String> made = new ArrayList<String>();
	private final SerialAction action = new SerialAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();

	@Before
	public void setUp() {
		// The request parameter named here selects the handler method, which is why every call
		// passes "method" first.
		mapping.setParameter("method");
		for (String name : new String[] { "seriallist", "newserial", "editserial" }) {
			// Registers the forwards the handlers look up, so the names of the returned
			// ActionForwards can be asserted.
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		// Binds the double's session to a UserSession for userId, giving the action a signed-in
		// user; log rows are then written under that id.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession(userId, "admin"));
	}

	@After
	public void tearDown() {
		// Items go first, matched by serialId, then the rule itself; soft-deleted rules still have
		// rows here and are removed too.
		for (String fid : made) {
			sql("delete from SERIAL_ITEM where serialId=?", fid);
			sql("delete from SERIAL_BASE where fid=?", fid);
		}
		sql("delete from OPERATE_LOG where userid=?", userId);
	}

	@Test
	public void serialRuleLifecycle() throws Exception {
		assertEquals("seriallist", call("method", "toSerialList").getName());
		String name = tag + "-收文";
		String fid = yearCounterRule(name, "999");
		// The list row reads as items|value|status|action, and a freshly issued rule shows the
		// first counter value, year-001.
		assertEquals("当前年度|无|计数|" + year + "-001|已发布|1", row(fid));

		// edit shows the rule with its items in order, the separator and year filled in
		assertEquals("editserial", call("method", "editSerial", "fid", fid).getName());
		assertEquals(name, ((SerialBase) web.attributes.get("SerialBase")).getFname());
		List<?> items = (List<?>) web.attributes.get("SerialItem");
		// Item 1 holds the separator and item 0 the current year, so the items come back in the
		// order they were saved.
		assertEquals("-", ((SerialItem) items.get(1)).getCurrentValue());
		assertEquals(year, ((SerialItem) items.get(0)).getCurrentValue());

		// update renames, replaces the items and, with issue=false, turns the rule back into a draft
		call("method", "updateSerial", "fid", fid, "fName", name + "2", "issue", "false", "fTypes", "-1|8",
				"fLens", "0|4", "fMins", "0|0001", "fMaxs", "0|9999", "fVals", "NO.|0005", "fMemos", "前缀|号");
		assertEquals("{success:true}", web.written());
		// Two items now: the prefix NO. followed by the counter at 0005, so the value column reads
		// NO.0005, with draft status and action 0.
		assertEquals("前缀|号|NO.0005|草稿|0", row(fid));
		assertEquals(2, count("select count(*) from SERIAL_ITEM where serialId=?", fid));

		// the name check refuses another rule's name and accepts the rule's own (fid case ignored)
		call("method", "checkSerialName", "fid", "", "name", name + "2");
		assertEquals("{success:false}", web.written());
		call("method", "checkSerialName", "fid", fid.toUpperCase(), "name", name + "2");
		assertEquals("{success:true}", web.written());

		call("method", "updateSerialStatus", "fid", fid, "status", "-1");
		assertEquals("{success:true}", web.written());
		assertEquals("前缀|号|NO.0005|已停用|-1", row(fid));

		// delete is soft: the rule leaves the list and frees its name, its row stays
		call("method", "delSerial", "fid", fid);
		assertEquals("{success:true}", web.written());
		assertNull(row(fid));
		assertEquals(1, count("select count(*) from SERIAL_BASE where fid=? and isDel=1", fid));
		call("method", "checkSerialName", "fid", "", "name", name + "2");
		assertEquals("{success:true}", web.written());
		// Only successful log entries with this code for userId are counted, which is why tearDown
		// clears OPERATE_LOG by userId.
		assertEquals(8, count("select count(*) from OPERATE_LOG where userid=? and success=1 and code=26", userId));
	}

	@Test
	public void nextSerialNoCountsAndWrapsAtMaximum() throws Exception {
		String fid = yearCounterRule(tag, "003");
		SerialProxy proxy = new SerialProxy();
		// With max 003 the counter issues 001, 002 and 003, then starts again at 001.
		for (String no : new String[] { "001", "002", "003", "001", "002" }) {
			assertEquals(year + "-" + no, proxy.getNextSerialNo(fid));
		}
		// After five issues the stored value is 003, the number the next call will return rather
		// than the last one issued.
		assertEquals("当前年度|无|计数|" + year + "-003|已发布|1", row(fid));
	}

	@Test
	public void charCounterCarriesIntoTheNextPosition() throws Exception {
		String fid = newRule();
		call("method", "saveSerial", "fid", fid, "fName", tag, "issue", "true", "fTypes", "-1|6", "fLens", "0|2",
				"fMins", "0|00", "fMaxs", "0|99", "fVals", "A|09", "fMemos", "前缀|号");
		assertEquals("{success:true}", web.written());
		SerialProxy proxy = new SerialProxy();
		// The value 09 in a two-digit item with max 99 is issued as it stands, then steps to 10,
		// carrying into the tens digit.
		assertEquals("A09", proxy.getNextSerialNo(fid));
		assertEquals("A10", proxy.getNextSerialNo(fid));
	}

	@Test
	public void rightCounterStartsAgainWhenTheLeftOneAdvances() throws Exception {
		String fid = newRule();
		call("method", "saveSerial", "fid", fid, "fName", tag, "issue", "true", "fTypes", "8|8", "fLens", "1|1",
				"fMins", "1|1", "fMaxs", "9|2", "fVals", "1|1", "fMemos", "左|右");
		SerialProxy proxy = new SerialProxy();
		// The right item runs from 1 to 2 and the left from 1 to 9: after 12 the left steps to 2
		// and the right restarts at its minimum 1, giving 21.
		for (String no : new String[] { "11", "12", "21", "22" }) {
			assertEquals(no, proxy.getNextSerialNo(fid));
		}
	}

	@Test
	public void emptyMemoKeepsTheLaterItemsInPlace() throws Exception {
		String fid = newRule();
		call("method", "saveSerial", "fid", fid, "fName", tag, "issue", "true", "fTypes", "-1|8", "fLens", "|3",
				"fMins", "|001", "fMaxs", "|999", "fVals", "A|001", "fMemos", "|号");
		assertEquals("{success:true}", web.written());
		// The empty first memo shows as 无, and 号 stays with the second item because the empty slot
		// still counts as a position.
		assertEquals("无|号|A001|已发布|1", row(fid));
	}

	@Test
	public void badRequestsFailAndSaveNothing() throws Exception {
		// An unknown fid fails the status change; this and the failed save below are the two
		// failure log rows counted at the end.
		call("method", "updateSerialStatus", "fid", "missing-" + tag, "status", "1");
		assertEquals("{success:false}", web.written());
		// a counter needs a value in every list: the missing fVals fails the whole save
		String fid = newRule();
		call("method", "saveSerial", "fid", fid, "fName", tag, "issue", "true", "fTypes", "1|8", "fLens", "0|3",
				"fMins", "0|001", "fMaxs", "0|999", "fMemos", "0|计数");
		assertEquals("{success:false}", web.written());
		// The failed save leaves no SERIAL_BASE row at all for the fid newSerial handed out.
		assertEquals(0, count("select count(*) from SERIAL_BASE where fid=?", fid));
		assertEquals(2, count("select count(*) from OPERATE_LOG where userid=? and success=0 and code=26", userId));
	}

	/** year + separator + a 3-digit counter from 001 to max, saved through newSerial and saveSerial */
	private String yearCounterRule(String name, String max) throws Exception {
		// The name check runs before saving, as a client would, and its success is asserted too.
		String fid = newRule();
		call("method", "checkSerialName", "fid", fid, "name", name);
		assertEquals("{success:true}", web.written());
		call("method", "saveSerial", "fid", fid, "fName", name, "issue", "true", "fTypes", "1|0|8", "fLens", "0|0|3",
				"fMins", "0|0|001", "fMaxs", "0|0|" + max, "fVals", "0|0|001", "fMemos", "0|0|计数");
		assertEquals("{success:true}", web.written());
		return fid;
	}

	/**
	 * The fid comes only from newSerial, through the fid request attribute; no rule row exists
	 * until saveSerial succeeds, as the failed-save test shows.
	 */
	private String newRule() throws Exception {
		assertEquals("newserial", call("method", "newSerial").getName());
		String fid = (String) web.attributes.get("fid");
		made.add(fid);
		return fid;
	}

	/** The rule's row in the full list as items|value|status|action, or null when it is not listed. */
	private String row(String fid) throws Exception {
		// A row count of 100000 puts every rule on page 1, so other rows in the table cannot push
		// this rule off the page.
		call("method", "getSerialSetList", "rowCount", "100000", "page", "1");
		JSONArray datas = JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0).getJSONArray("datas");
		for (int i = 0; i < datas.size(); i++) {
			JSONObject d = datas.getJSONObject(i);
			if (fid.equals(d.getString("fid")))
				return d.getString("items") + "|" + d.getString("value") + "|" + d.getString("status") + "|" + d.getString("action");
		}
		// Null means the rule is absent from the list, as after a soft delete.
		return null;
	}

	private ActionForward call(String... params) throws Exception {
		// No ActionForm is passed; the parameters are loaded into the double's request, and the
		// forward the handler chose is returned.
		return action.execute(mapping, null, web.with(params).request, web.response);
	}
}
