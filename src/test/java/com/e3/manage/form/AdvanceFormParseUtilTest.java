/*
 * Feeds AdvanceFormParseUtil hand-built fields and html, with no database, and reads the output
 * back with jsoup. Both tests share one field list covering each kind, and its ids a to f match
 * the element ids in the html they pass.
 */
package com.e3.manage.form;

import static org.junit.Assert.assertEquals;

import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.AdvanceFormRights;

import java.util.Arrays;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;

/**
 * The rules a shown advanced form rests on: each kind of field the InfoPath upload gives (text,
 * date, a select made an enum or radio) becomes its control, and each field takes the right of
 * the group it is shown for.
 */
public class AdvanceFormParseUtilTest {
	private final AdvanceFormParseUtil util = new AdvanceFormParseUtil();
	/**
	 * Field e is a voucher with no description, and field f is an enum whose whole description is
	 * 甲. The first test checks that both still get a control.
	 */
	private final List<AdvanceFormField> fields = Arrays.asList(field("a", "singleLine", "张三", null),
			field("b", "datepicker", null, null), field("c", "enum", null, "▂甲▃乙"), field("d", "radio", null, "甲▃乙"),
			field("e", "voucher", null, null), field("f", "enum", null, "甲"));

	@Test
	public void eachFieldKindBecomesItsControl() throws Exception {
		AdvanceFormBase form = new AdvanceFormBase();
		form.setHtml("<html><head></head><body><form_infopath id=\"a\" class=\"xdTextBox\" style=\"WIDTH: 50%\" />"
				+ "<form_infopath id=\"b\" class=\"xdDTPicker\" /><form_infopath id=\"c\" /><form_infopath id=\"d\" />"
				+ "<form_infopath id=\"e\" /><form_infopath id=\"f\" /></body></html>");
		// Every form_infopath placeholder is replaced by the control of the field with the same
		// id, so none remain.
		Document doc = Jsoup.parse(util.parseAndReplaceHtml(form, fields));
		assertEquals(0, doc.select("form_infopath").size());
		// The text box takes initValue as its value and ftype in an extra attribute, and keeps the
		// placeholder's style with a semicolon appended.
		assertEquals("张三|singleLine|WIDTH: 50%;", doc.select("input#a").attr("value") + "|" + doc.select("#a").attr("extra")
				+ "|" + doc.select("#a").attr("style"));
		assertEquals("true|WdatePicker({readOnly:true,dateFmt:'yyyy-MM-dd'})",
				doc.select("input#b.form_wdate").attr("readonly") + "|" + doc.select("#b").attr("onclick"));
		// The enum select starts with an empty option before 甲 and 乙. The radio description gives
		// two radio inputs named after the field id, inside a div with that id.
		assertEquals("[, 甲, 乙]", doc.select("select#c option").eachAttr("value").toString());
		assertEquals("[甲, 乙]", doc.select("div#d input[type=radio][name=d]").eachAttr("value").toString());
		// a voucher field not yet described, an enum description without its values part
		assertEquals("input|select", doc.select("#e").first().tagName() + "|" + doc.select("#f").first().tagName());
		// The form stylesheet link must appear exactly once.
		assertEquals(1, doc.select("link[href=/manage/form/lib/form.css]").size());
	}

	@Test
	public void eachFieldTakesItsGroupsRightOrTheDefaultOfTheStep() throws Exception {
		String html = "<html><body><input id=\"a\"><input id=\"b\"><input id=\"c\"><input id=\"x\" c_right=\"4\"></body></html>";
		List<AdvanceFormRights> rights = Arrays.asList(right("a", "1"), right("b", "3"));
		// With false as the last argument, a and b take their rightdes (1 and 3), c has no right
		// and gets 1, and x keeps the 4 already on it.
		Document shown = Jsoup.parse(util.parseAndReplaceHtmlWithRights(html, null, fields, rights, false));
		assertEquals("[1, 3, 1, 4]", shown.select("input").eachAttr("c_right").toString());
		// on create a field without a right is editable, and so is every control marked before
		Document created = Jsoup.parse(util.parseAndReplaceHtmlWithRights(html, null, fields, rights, true));
		// With true, c gets 2, and x's earlier 4 is replaced by 2 as well.
		assertEquals("[1, 3, 2, 2]", created.select("input").eachAttr("c_right").toString());
		// getFieldRight returns null for a field without a matching right, which is the case the
		// two defaults above fill in.
		assertEquals(null, util.getFieldRight(fields.get(2), rights));
	}

	private static AdvanceFormField field(String fid, String ftype, String initValue, String fielddes) {
		AdvanceFormField field = new AdvanceFormField();
		field.setFid(fid);
		field.setFname("字段" + fid);
		field.setFtype(ftype);
		field.setInitValue(initValue);
		field.setFielddes(fielddes);
		field.setToatoldes(0);
		return field;
	}

	private static AdvanceFormRights right(String fieldId, String rightdes) {
		AdvanceFormRights right = new AdvanceFormRights();
		right.setFieldId(fieldId);
		right.setRightdes(rightdes);
		return right;
	}
}
