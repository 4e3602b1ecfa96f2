/*
 * Exercises EnumAction through its Struts execute entry, with a ServletDouble standing in for the
 * request, response and session. Results are checked in the JSON the action writes and in the
 * database. Each test instance draws a random tag that prefixes its set names and user id. The
 * fids of the sets it creates are collected in made, and tearDown deletes those sets, their items
 * and the user's operation log. Stored sets are mostly read back through the getEnumsSetList JSON
 * (list and row), so the listing's own rules for status, items and paging are part of what is
 * tested.
 */
package com.e3.web;

import static com.e3.web.ServletDouble.count;
import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.e3.E3Server;
import com.e3.manage.enums.EnumAction;
import com.e3.manager.UserSession;
import com.e3.orm.e3.EnumBase;
import com.e3.orm.e3.EnumItem;

import java.util.ArrayList;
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
 * Enum sets through EnumAction as Struts dispatches it (parameter "method"), with the
 * project's Hibernate wiring against MariaDB.
 */
public class EnumActionTest {
	/**
	 * Only eight hex characters of the UUID are kept. That is enough for name checks in one run to
	 * see none of the sets left by another run.
	 */
	private final String tag = "t-" + UUID.randomUUID().toString().substring(0, 8);
	private final String userId = "u-" + tag;
	private final List<String> made = new ArrayList<String>();
	private final EnumAction action = new EnumAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();

	@Before
	public void setUp() {
		// The request parameter named here picks which EnumAction method runs; every call below
		// passes it as its first pair.
		mapping.setParameter("method");
		for (String name : new String[] { "enumslist", "newenumsset", "editenumsset" }) {
			// The forwards carry the names that the tests compare with getName on the returned
			// ActionForward.
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		// The double's one session is registered under userId, which is the userid the OPERATE_LOG
		// counts below filter on.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession(userId, "admin"));
	}

	@After
	public void tearDown() {
		for (String fid : made) {
			sql("delete from ENUM_ITEM where enumId=?", fid);
			sql("delete from ENUM_BASE where fid=?", fid);
		}
		sql("delete from OPERATE_LOG where userid=?", userId);
	}

	@Test
	public void enumSetLifecycle() throws Exception {
		// newEnumsSet only prepares a fid in the request attributes; the set is stored by
		// saveEnumsSet. The fid is recorded for cleanup before anything can fail.
		ActionForward forward = call("method", "newEnumsSet");
		assertEquals("newenumsset", forward.getName());
		String fid = (String) web.attributes.get("fid");
		made.add(fid);
		String name = tag + "-颜色";

		// An empty fid checks the name against every listed set.
		call("method", "checkEnumsName", "fid", "", "name", name);
		assertEquals("{success:true}", web.written());
		// stritems is a |-separated item list. row joins the stored items with |, so "a|b|c|"
		// comes back as a|b|c followed by the status text and the fstatus-like action value 1.
		call("method", "saveEnumsSet", "fid", fid, "enumsname", name, "stritems", "a|b|c|", "fstatus", "1");
		assertEquals("{success:true}", web.written());
		assertEquals("a|b|c|已发布|1", row(fid));

		// edit shows the stored set with its items in entered order
		assertEquals("editenumsset", call("method", "editEnumsSet", "fid", fid).getName());
		assertEquals(name, ((EnumBase) web.attributes.get("enumBase")).getFname());
		List<?> items = (List<?>) web.attributes.get("itemsList");
		assertEquals("c", ((EnumItem) items.get(2)).getEnumValue());

		// update renames and replaces the items
		call("method", "updateEnumsSet", "fid", fid, "enumsname", name + "2", "stritems", "x||y", "fstatus", "1");
		assertEquals("{success:true}", web.written());
		// The empty middle item of "x||y" is not stored, so two items remain: x and y.
		assertEquals("x|y|已发布|1", row(fid));
		assertEquals(2, count("select count(*) from ENUM_ITEM where enumId=?", fid));

		// the name check refuses another set's name and accepts the set's own (fid case ignored)
		call("method", "checkEnumsName", "fid", "", "name", name + "2");
		assertEquals("{success:false}", web.written());
		// Only the case of the fid differs from the stored one, and the name is accepted, so the
		// action matches the set's own fid regardless of case.
		call("method", "checkEnumsName", "fid", fid.toUpperCase(), "name", name + "2");
		assertEquals("{success:true}", web.written());

		call("method", "stopEnums", "fid", fid);
		assertEquals("{success:true}", web.written());
		// After stopEnums the status text changes and the action value becomes -1; startEnums
		// restores 1.
		assertEquals("x|y|已停用|-1", row(fid));
		call("method", "startEnums", "fid", fid);
		assertEquals("x|y|已发布|1", row(fid));

		// soft delete: the row and its items stay, the set leaves the list and frees its name
		call("method", "delEnums", "fid", fid);
		assertEquals("{success:true}", web.written());
		// row returns null because deleted sets are left out of the list, while the counts below
		// show the rows themselves remain.
		assertNull(row(fid));
		assertEquals(1, count("select count(*) from ENUM_BASE where fid=? and isDel=1", fid));
		assertEquals(2, count("select count(*) from ENUM_ITEM where enumId=?", fid));
		call("method", "checkEnumsName", "fid", "", "name", name + "2");
		assertEquals("{success:true}", web.written());

		// the four checks, stop, start and delete above were logged for the signed-in user
		assertEquals(7, count("select count(*) from OPERATE_LOG where userid=? and success=1 and code=28", userId));
	}

	@Test
	public void unknownSetStopFailsButDeleteSucceeds() throws Exception {
		// An unknown fid makes stop answer false and log one failed operation, while delete of the
		// same fid still answers true.
		call("method", "stopEnums", "fid", "missing-" + tag);
		assertEquals("{success:false}", web.written());
		assertEquals(1, count("select count(*) from OPERATE_LOG where userid=? and success=0", userId));
		call("method", "delEnums", "fid", "missing-" + tag);
		assertEquals("{success:true}", web.written());
	}

	@Test
	public void listPagesFromPageOneAndCountsUndeletedSystemSets() throws Exception {
		// Three sets are saved with no items and fstatus 0, and then the first is deleted. total
		// is read from the database, so the arithmetic below holds whatever other system sets
		// exist.
		for (int i = 0; i < 3; i++) {
			call("method", "newEnumsSet");
			String fid = (String) web.attributes.get("fid");
			made.add(fid);
			call("method", "saveEnumsSet", "fid", fid, "enumsname", tag + i, "stritems", "", "fstatus", "0");
		}
		call("method", "delEnums", "fid", made.get(0));
		int total = count("select count(*) from ENUM_BASE where isDel=0 and isSys=1");

		JSONObject table = list("rowCount", "2", "page", "2");
		// With rowCount 2, page 2 holds rows 3 and 4. For example, total 5 gives min(2, 3) = 2
		// rows, and total 3 gives 1 row.
		assertEquals(Math.min(2, total - 2), table.getJSONArray("datas").size());
		JSONObject pageInfo = table.getJSONObject("pageInfo");
		assertEquals(total, pageInfo.getInt("resultCount"));
		// pageCount is total divided by 2, rounded up: total 5 gives (5 + 1) / 2 = 3.
		assertEquals((total + 1) / 2, pageInfo.getInt("pageCount"));
		assertEquals(1, pageInfo.getInt("prevPageIndex"));
		assertEquals("fname", table.getJSONObject("sort").getString("sortName"));

		// no page (page "0") starts at the first row, like page 1
		assertEquals(list("rowCount", "2", "page", "1").getJSONArray("datas"),
				list("rowCount", "2").getJSONArray("datas"));
		assertEquals(1, list("rowCount", "2").getJSONObject("pageInfo").getInt("pageIndex"));
		// the last page's next page is itself
		JSONObject last = list("rowCount", "2", "page", "" + (total + 1) / 2).getJSONObject("pageInfo");
		assertEquals((total + 1) / 2, last.getInt("nextPageIndex"));
	}

	/**
	 * Prepends method=getEnumsSetList to the given name/value pairs. The answer's first entry
	 * under tables holds datas, pageInfo and sort.
	 */
	private JSONObject list(String... params) throws Exception {
		String[] all = new String[params.length + 2];
		all[0] = "method";
		all[1] = "getEnumsSetList";
		System.arraycopy(params, 0, all, 2, params.length);
		call(all);
		return JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0);
	}

	/** The set's row in the full list as items|status|action, or null when it is not listed. */
	private String row(String fid) throws Exception {
		// rowCount 100000 puts every listed set on page 1, so a set missing here is absent from
		// the list rather than on a later page.
		JSONArray datas = list("rowCount", "100000", "page", "1").getJSONArray("datas");
		for (int i = 0; i < datas.size(); i++) {
			JSONObject d = datas.getJSONObject(i);
			if (fid.equals(d.getString("fid")))
				return d.getString("items") + "|" + d.getString("status") + "|" + d.getString("action");
		}
		return null;
	}

	private ActionForward call(String... params) throws Exception {
		// The form argument is null. with resets the double first, so the attributes and written
		// text seen afterwards come from this call only.
		return action.execute(mapping, null, web.with(params).request, web.response);
	}
}
