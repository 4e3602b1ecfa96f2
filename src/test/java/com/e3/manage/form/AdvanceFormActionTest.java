/*
 * Drives an advanced form through AdvanceFormAction in the order its pages call it, with each
 * request built by ServletDouble. The steps are: create a catalog, open a new form, upload and
 * resolve an .xsn packed during the test, save it with an enum field, download the template, add a
 * rights group, show the form, then copy, stop, start and delete it. Each instance tags its rows
 * with a random suffix so tearDown deletes only those rows. ServerConfig.HOMEPATH is pointed at a
 * temp directory for each test and restored afterwards.
 */
package com.e3.manage.form;

import static com.e3.web.ServletDouble.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.db.E3HibernateUtil;
import com.e3.manager.ShowPic;
import com.e3.manager.UploadAction;
import com.e3.manager.UserSession;
import com.e3.model.manager.UploadProxy;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormRightsGroup;
import com.e3.web.ServletDouble;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.impl.ModuleConfigImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Advanced forms through AdvanceFormAction as Struts dispatches it (parameter "method"), with the
 * project's Hibernate wiring against MariaDB and the CAB stand-in (cabextract) reading an .xsn
 * that gcab packs from text files. Uploads go to a temporary home.
 */
public class AdvanceFormActionTest {
	/**
	 * The suffix ends the catalog name, the form names and the accessory logic names, and tearDown
	 * finds its rows by it.
	 */
	private final String tag = "af-" + UUID.randomUUID().toString().substring(0, 8);
	private final String userId = "u-" + tag;
	private final AdvanceFormAction action = new AdvanceFormAction();
	private final ActionMapping mapping = new ActionMapping();
	private final ServletDouble web = new ServletDouble();
	/**
	 * Captured when the instance is built, before setUp replaces HOMEPATH, so tearDown can put the
	 * original back.
	 */
	private final String home = ServerConfig.HOMEPATH;
	private File tmp;

	/** An InfoPath view: a text box, a date picker and a select, and one picture. */
	static final String VIEW = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:my=\"urn:e3:test\""
			+ " xmlns:xd=\"http://schemas.microsoft.com/office/infopath/2003\">"
			+ "<xsl:output method=\"html\"/><xsl:template match=\"my:myFields\"><html><head><style>td {padding-right:0px;}</style></head>"
			+ "<body><table><tbody>"
			+ "<tr><td>申请人</td><td><span class=\"xdTextBox\" title=\"申请人\" xd:binding=\"my:f1\" style=\"WIDTH: 100%\">"
			+ "<xsl:value-of select=\"my:f1\"/></span></td></tr>"
			+ "<tr><td>日期</td><td><div class=\"xdDTPicker\" title=\"日期\" xd:xctname=\"DTPicker\"><span class=\"xdDTText\""
			+ " xd:binding=\"my:f2\"><xsl:value-of select=\"my:f2\"/></span><button class=\"xdDTButton\">...</button></div></td></tr>"
			+ "<tr><td>类别</td><td><select class=\"xdComboBox xdBehavior_Select\" title=\"类别\" xd:binding=\"my:f3\">"
			+ "<option value=\"甲\">甲</option><option value=\"乙\">乙</option></select></td></tr>"
			+ "</tbody></table><img src=\"logo.png\"/></body></html></xsl:template></xsl:stylesheet>\n";

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("af").toFile();
		ServerConfig.HOMEPATH = new File(tmp, "home").getPath();
		// The action takes the name of the handler to run from the request parameter named here,
		// so every call passes "method" first.
		mapping.setParameter("method");
		mapping.setModuleConfig(new ModuleConfigImpl(""));
		// Each forward is a non-redirect path named after itself, so a test checks the chosen page
		// through getName().
		for (String name : new String[] { "toAdvanceFormSet", "toAdvanceFormCatalogList", "showAdvanceFormWithRights",
				"showAdvanceForm", "toAdvanceFormSetEdit" }) {
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		// Registers the double's session as an admin session for userId. The HR_USER row inserted
		// below supplies the name 表单设计人, which the form list later shows as the builder.
		E3Server.getInstance().getSessionManager().addSession(web.session, new UserSession(userId, "admin"));
		sql("insert into HR_USER (fid,fname) values (?,'表单设计人')", userId);
	}

	@After
	public void tearDown() throws Exception {
		ServerConfig.HOMEPATH = home;
		List<?> forms;
		try {
			// The saved form and its copy both end in the tag, so a suffix match finds both. The
			// query runs in a Hibernate session that is closed even if it throws.
			forms = E3HibernateUtil.getSession().createSQLQuery("select fid from ADVANCE_FORM_BASE where fname like ?")
					.setString(0, "%" + tag).list();
		} finally {
			E3HibernateUtil.closeSession();
		}
		for (Object form : forms) {
			// Each form's rights, rights groups and fields are removed before its base row, so no
			// child row is left pointing at a deleted form.
			for (String table : new String[] { "ADVANCE_FORM_RIGHTS", "ADVANCE_FORM_RIGHTS_GROUP", "ADVANCE_FORM_FIELD" }) {
				sql("delete from " + table + " where formId=?", (String) form);
			}
			sql("delete from ADVANCE_FORM_BASE where fid=?", (String) form);
		}
		// Covers the logic names tag.xsn and tag.txt taken from the upload names, and the renamed
		// tag.<b>.xsn.
		sql("delete from ACCESSORY_BASE where logicName like ?", tag + ".%");
		sql("delete from FORM_CATALOG where fname=?", tag);
		sql("delete from HR_USER where fid=?", userId);
		sql("delete from OPERATE_LOG where userid=?", userId);
		FileUtils.deleteDirectory(tmp);
	}

	@Test
	public void xsnUploadedResolvedSavedShownWithRightsCopiedStoppedStartedAndDeleted() throws Exception {
		// The catalog insert answers with the new catalog's id as the whole body. That id is the
		// catalogId used by every later call.
		call("method", "formCatalogAction", "action", "insert", "fname", tag, "fstatus", "4");
		String catalogId = web.written();
		assertEquals("toAdvanceFormSet", call("method", "toAdvanceFormSet", "catalogId", catalogId).getName());
		// toAdvanceFormSet hands out a form id before any form record exists. The upload, the
		// resolve and all later calls key on it.
		String fid = (String) web.attributes.get("fid");

		// the page uploads the .xsn under the new form's id, then has it resolved
		String accessoryId;
		try (InputStream in = new FileInputStream(xsn(VIEW))) {
			// The upload name carries a Windows path. The Content-Disposition check further down
			// shows that only tag.xsn is kept as the name.
			accessoryId = new UploadProxy().upload(fid, "C:\\forms\\" + tag + ".xsn", in).getFid();
		}
		// resolveFormField finds the accessory uploaded under fid and answers with two parts.
		// fieldMap is a JSON string of the fields in table shape, and htmlMap is the view as HTML
		// with form_infopath placeholders.
		call("method", "resolveFormField", "fid", fid);
		JSONObject resolved = JSONObject.fromObject(web.written());
		JSONArray fields = JSONObject.fromObject(resolved.getString("fieldMap")).getJSONArray("tables").getJSONObject(0)
				.getJSONArray("datas");
		assertEquals(3, fields.size());
		// Kinds follow the view's controls in document order. The text box and the select both
		// come out as singleLine, and the date picker as datepicker.
		assertEquals("申请人|singleLine 日期|datepicker 类别|singleLine", kinds(fields));
		String html = resolved.getString("htmlMap");
		// Each placeholder's id is the resolved field's fid (here the date field's), which ties
		// the saved html to the field rows.
		assertTrue(html, html.contains("<form_infopath") && html.contains("id=\"" + fields.getJSONObject(1).getString("fid")));
		// the picture comes back from the servlet its src names, as packed; nothing outside uploads/ does
		String picture = "uploads/formimages/" + fid + "/logo.png";
		// Image sources are rewritten to the ShowPic servlet under uploads/formimages/<fid>/,
		// where the resolver put the picture.
		assertTrue(html, html.contains("src=\"/servlet/ShowPic?filePath=" + picture + "\""));
		new ShowPic().service(web.with("filePath", picture).request, web.response);
		// logo.png was packed holding the text PNG, so getting those bytes back shows that the
		// stored picture is the packed one.
		assertEquals("PNG", new String(web.sent(), StandardCharsets.UTF_8));
		// A path that climbs out of uploads/ with .. must get status 404 rather than the .xsn
		// sitting in the temp directory.
		new ShowPic().service(web.with("filePath", "uploads/../../form.xsn").request, web.response);
		assertEquals(404, web.headers.get("status"));

		// saved with the select as an enum: two right groups come with it
		fields.getJSONObject(2).put("ftype", "enum");
		// This description has the same shape that AdvanceFormParseUtilTest reads as an empty
		// first option followed by 甲 and 乙.
		fields.getJSONObject(2).put("fielddes", "▂甲▃乙");
		JSONObject params = new JSONObject();
		// ftype '2' is the value the list later shows as 已发布 and the value startForm restores.
		// accessoryId links the form to the uploaded template.
		params.put("formbase", JSONObject.fromObject("{fname:'请假 " + tag + "',catalogId:'" + catalogId
				+ "',htmlimg:'',ftype:'2',accessoryId:'" + accessoryId + "',serialId:''}"));
		params.put("fields", fields);
		call("method", "saveAdvanceForm", "fid", fid, "params", params.toString(), "html", html);
		assertEquals("{\"formId\":\"" + fid + "\"}", web.written());
		call("method", "getAdvanceFormBaseList", "form_catalogid", catalogId, "ftype", "0");
		// The first row is the saved form, the only form in the catalog at this point.
		JSONObject row = JSONObject.fromObject(web.written()).getJSONArray("tables").getJSONObject(0).getJSONArray("datas")
				.getJSONObject(0);
		assertEquals("表单设计人|已发布|" + tag, row.getString("builder") + "|" + row.getString("ftype") + "|"
				+ row.getString("catalogname"));
		// the edit page's template link downloads the .xsn under its own name
		new UploadAction().execute(mapping, null, web.with("accessoryId", form(fid).getAccessoryId()).request, web.response);
		// The download must equal form.xsn, which is still in the temp directory where xsn()
		// packed it.
		assertArrayEquals(FileUtils.readFileToByteArray(new File(tmp, "form.xsn")), web.sent());
		assertEquals("attachment; filename=\"" + tag + ".xsn\"", web.headers.get("Content-Disposition"));
		// the edit page shows the template's name as text
		sql("update ACCESSORY_BASE set logicName=? where fid=?", tag + ".<b>.xsn", accessoryId);
		assertEquals("toAdvanceFormSetEdit", call("method", "toAdvanceFormSetEdit", "fid", fid).getName());
		assertTrue(((String) web.attributes.get("accessoryHtml")).contains(">" + tag + ".&lt;b&gt;.xsn</a>"));

		// a group of its own where only the date stays read-only
		call("method", "addAdvanceFormRightsGroup", "formid", fid, "fname", "会签");
		String groupId = JSONObject.fromObject(web.written()).getJSONObject("right_group").getString("fid");
		JSONArray rights = new JSONArray();
		for (int i = 0; i < 3; i++) {
			// One right per field for the new group: the date at index 1 gets rightdes 1, and the
			// text and select fields get 2.
			rights.add(JSONObject.fromObject("{fid:'',formId:'" + fid + "',groupId:'" + groupId + "',fieldId:'"
					+ fields.getJSONObject(i).getString("fid") + "',rightdes:'" + (i == 1 ? 1 : 2) + "'}"));
		}
		call("method", "saveAdvanceFormRights", "field_rights", "{rights:" + rights + "}");
		assertEquals("{}", web.written());
		call("method", "showAdvanceFormWithRights", "formId", fid, "flowId", "", "auditSettleId", groupId);
		String shown = (String) web.attributes.get("formHtml");
		// Comparing the first and last index of c_right="1" shows that exactly one control carries
		// it, namely the date, the only field given rightdes 1.
		assertTrue(shown, shown.contains("c_right=\"1\"") && shown.indexOf("c_right=\"1\"") == shown.lastIndexOf("c_right=\"1\""));
		assertTrue(shown, shown.contains("class=\"form_wdate ") && shown.contains("<option value=\"乙\">"));
		call("method", "showAdvanceForm", "formId", fid);
		// Without a group, showAdvanceForm still renders each field with its name in a fieldname
		// attribute.
		assertTrue(((String) web.attributes.get("formHtml")).contains("fieldname=\"申请人\""));

		// the copy takes fields, groups and rights under new ids
		call("method", "copyAdvanceFormSet", "formid", fid);
		String copyId = web.written();
		assertEquals("复制 请假 " + tag, form(copyId).getFname());
		AdvanceFormProxy proxy = new AdvanceFormProxy();
		assertEquals(3, proxy.getAdvanceFormFieldListByFormId(copyId).size());
		// A TreeMap sorts the group names, so the key list compares the same whatever order the
		// proxy returns them in.
		java.util.Map<String, String> groupIds = new java.util.TreeMap<String, String>();
		for (AdvanceFormRightsGroup group : proxy.getAdvanceFormRightsGroupList(copyId)) {
			groupIds.put(group.getFname(), group.getFid());
		}
		assertEquals("[会签, 发起, 审批]", groupIds.keySet().toString());
		assertEquals(3, proxy.getAdvanceFormRightsList(copyId, groupIds.get("会签")).size());
		// The copy's html must not contain the original field ids, so its placeholders point at
		// the copy's own new fields.
		assertFalse(form(copyId).getHtml().contains(fields.getJSONObject(0).getString("fid")));

		call("method", "stopForm", "fid", fid);
		// stopForm sets ftype to 3, and startForm sets it back to 2, the value it was saved with.
		assertEquals(3, form(fid).getFtype().intValue());
		call("method", "startForm", "fid", fid);
		assertEquals(2, form(fid).getFtype().intValue());

		call("method", "deleteFormBaseCheck", "fid", fid);
		assertEquals("0", web.written());
		call("method", "deleteFormBase", "fid", fid);
		assertEquals("{success:true}", web.written());
		// The delete is soft: the row stays and isDel is set. A second delete and checkFormDel
		// then both answer {success:false}.
		assertTrue(form(fid).getIsDel());
		call("method", "checkFormDel", "fid", fid);
		assertEquals("{success:false}", web.written());
		call("method", "deleteFormBase", "fid", fid);
		assertEquals("{success:false}", web.written());
		// the catalog still holds the copy
		call("method", "deleteFormTypeCheck", "fid", catalogId);
		assertEquals("0", web.written());
	}

	@Test
	public void anXsnStoredUnderItsFullPathIsResolved() throws Exception {
		String fid = UUID.randomUUID().toString();
		try (InputStream in = new FileInputStream(xsn(VIEW))) {
			String accessoryId = new UploadProxy().upload(fid, tag + ".xsn", in).getFid();
			// Prefixing the stored file path with the home path makes it absolute. Resolving must
			// still find the file.
			sql("update ACCESSORY_BASE set filePath=concat(?, filePath) where fid=?", ServerConfig.HOMEPATH, accessoryId);
		}
		call("method", "resolveFormField", "fid", fid);
		assertTrue(web.written(), JSONObject.fromObject(web.written()).getString("htmlMap").contains("<form_infopath"));
		// a new form, without its record yet, gets the html just resolved
		call("method", "getUploadFormHtml", "fid", fid);
		assertTrue(web.written(), web.written().startsWith("<html>") && web.written().contains("<form_infopath"));
	}

	@Test
	public void onlyAnXsnIsResolved() throws Exception {
		String fid = UUID.randomUUID().toString();
		// A .txt accessory under the fid makes resolveFormField answer {success:false} instead of
		// unpacking it.
		new UploadProxy().upload(fid, tag + ".txt", new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)));
		call("method", "resolveFormField", "fid", fid);
		assertEquals("{success:false}", web.written());
	}

	/** Packs view1.xsl, a manifest and a picture into an .xsn (a CAB) with Debian's gcab. */
	private File xsn(String view) throws Exception {
		// The sources go into tmp/xsn and the archive into tmp/form.xsn. The download check in the
		// first test compares against that same file.
		File dir = new File(tmp, "xsn");
		FileUtils.writeStringToFile(new File(dir, "view1.xsl"), view, "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "manifest.xsf"), "<xsf:xDocumentClass xmlns:xsf=\"x\"/>", "UTF-8");
		FileUtils.writeStringToFile(new File(dir, "logo.png"), "PNG", "UTF-8");
		File xsn = new File(tmp, "form.xsn");
		// gcab -c creates the archive, -z compresses it and -n stores each file without its
		// directory, so the archive holds bare names such as view1.xsl.
		Process p = new ProcessBuilder("gcab", "-c", "-z", "-n", xsn.getPath(), new File(dir, "view1.xsl").getPath(),
				new File(dir, "manifest.xsf").getPath(), new File(dir, "logo.png").getPath()).inheritIO().start();
		// A non-zero exit from gcab fails the test here, rather than later as a confusing resolve
		// failure.
		assertEquals(0, p.waitFor());
		return xsn;
	}

	/**
	 * Joins each field as fname|ftype, separated by single spaces, so one string comparison checks
	 * both the kinds and their order.
	 */
	private static String kinds(JSONArray fields) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < fields.size(); i++) {
			s.append(i > 0 ? " " : "").append(fields.getJSONObject(i).getString("fname")).append('|')
					.append(fields.getJSONObject(i).getString("ftype"));
		}
		return s.toString();
	}

	private static AdvanceFormBase form(String fid) throws Exception {
		return (AdvanceFormBase) new AdvanceFormProxy().getObjectById(AdvanceFormBase.class, fid);
	}

	private ActionForward call(String... params) throws Exception {
		// with(params) loads name/value pairs into the double's request before each dispatch. The
		// mapping and the null form are the same for every call.
		return action.execute(mapping, null, web.with(params).request, web.response);
	}
}
