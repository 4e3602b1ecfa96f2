/*
 * Turns form HTML converted from an xsn template into working form markup, and reads the field
 * list back out of that same HTML. resolveXsn walks the parsed DOM and builds one AdvanceFormField
 * per input, select or textarea. A control inside a tbody that has an id gets that id as its
 * group, and the control's extra attribute becomes the ftype used later for rendering.
 * parseAndReplaceHtml and parseAndReplacePreviewHtml look each field up by id and pass each match
 * to parseElement or parseElementPreView; these pick a builder for the type, copy class, style and
 * identity attributes onto the result, and either replace the original or, for grouped controls,
 * keep it. formatRepeTable prepares repeating tables beforehand, include adds the stylesheet
 * afterward, and parseAndReplaceHtmlWithRights stamps c_right permission codes; the class keeps no
 * state between calls.
 */
package com.e3.manage.form;

import com.e3.manage.serial.SerialProxy;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.AdvanceFormRights;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class AdvanceFormParseUtil {

	/**
	 * Permission codes written into the c_right attribute: 1 read-only, 2 editable, 3 editable and
	 * required, 4 hidden.
	 */
	private static final String FORM_FIELD_RIGHT_READONLY = "1";
	private static final String FORM_FIELD_RIGHT_EDITABLE = "2";
	private static final String FORM_FIELD_RIGHT_EDITMUST = "3";
	private static final String FORM_FIELD_RIGHT_HIDE = "4";

	/**
	 * Separators inside a field's fielddes string: LEV1 splits it into sections and LEV2 splits a
	 * section into items, so "A▃B▂x▃y" has sections "A▃B" and "x▃y". String.split treats them as
	 * regex, and these characters match literally.
	 */
	private static final String SPLITOR_LEV1 = "▂";
	private static final String SPLITOR_LEV2 = "▃";
	private static final String SPLITOR_LEV3 = "▄";

	/**
	 * 组件解析
	 * 
	 * 用户端表单渲染
	 * 
	 * @param form
	 *            表单,其html为xsn转化html
	 * @param fields
	 *            所有组件
	 * 
	 * @return String 替换完毕html
	 * 
	 */
	public String parseAndReplaceHtml(AdvanceFormBase form,
			List<AdvanceFormField> fields) throws Exception {
		// A null html is returned unchanged, and the fields are not consulted.
		String html = form.getHtml();
		Document doc = null;
		if (html != null) {
			doc = Jsoup.parse(html, "UTF-8");
			if (doc != null) {
				for (AdvanceFormField field : fields) {
					// Looks fields up by an id selector, so every element carrying the fid is
					// rewritten, not only the first. A fid that matches nothing is skipped
					// quietly.
					Elements elements = doc.select("#" + field.getFid());
					if (elements.size() > 0) {
						for (Element element : elements) {
							parseElement(element, field);
						}
					}
				}
				// Runs after all replacements, so the padding cleanup also reaches td cells that
				// contain the new controls.
				include(doc);
				html = doc.toString();
			}
		}
		return html;
	}

	/**
	 * 格式化高级表单中重复项表格
	 * 
	 * @param html
	 *            xsn转化html
	 * 
	 * @return String 替换完毕html
	 * 
	 */
	public String formatRepeTable(String html) {
		Document doc = null;
		if (html != null) {
			// 1.thead变成tbody,th换成td
			html = StringUtils.replace(html, "<thead ", "<tbody ");
			html = StringUtils.replace(html, "</thead>", "</tbody>");
			html = StringUtils.replace(html, "<th ",
					"<td style='text-align:center;font-weight:bold;' ");
			html = StringUtils.replace(html, "<th>",
					"<td style='text-align:center;font-weight:bold;' >");
			html = StringUtils.replace(html, "</th>", "</td>");
			// 2.非重复表
			doc = Jsoup.parse(html, "UTF-8");
			// 非重复表格class修改
			Elements elClasses = doc.getElementsByClass("xdTextBox");
			for (Element elClass : elClasses) {
				elClass.removeClass("xdTextBox");
				elClass.addClass("xdTextBoxNew");
			}
			// 3.重复表
			Elements repeTableelements = doc
					.getElementsByClass("xdRepeatingTable");
			if (repeTableelements.size() > 0) {
				for (Element element : repeTableelements) {
					// Tables with no xdTableHeader, or with a header that has no td cells, are
					// left as they are.
					if(element.getElementsByClass("xdTableHeader").size() < 1){
						continue;
					}
					//表头
					Element thead = element.getElementsByClass("xdTableHeader").first();
					Elements theadth = thead.getElementsByTag("td");
					if(theadth.size() < 1){
						continue;
					}
					//要重复的行
					Element elementTbody = element.getElementsByTag("tbody").get(1);
					elementTbody.attr("xd:xctname", "RepeatingTable");
					Elements elementTbtd = elementTbody
							.getElementsByTag("td");
					if (elementTbtd.size() > 0) {
						int i = 0;
						// Pairs body cells with header cells by position: body cell i gives its
						// control's id to header td i. An input, select and textarea are tried in
						// that order, so a later match overwrites an earlier one in the same cell.
						for (Element thtd : elementTbtd) {
							// 3.1获取标签名
							try {
								// If a cell has no such control, first() gives null and the call
								// throws. The same happens when there are more body cells than
								// header cells. The catch skips the cell and leaves that header's
								// id as it was.
								Element inputElement = thtd.getElementsByTag(
										"input").first();
								theadth.get(i).attr("id",
										inputElement.attr("id"));
							} catch (Exception e) {

							}
							try {
								Element inputElement = thtd.getElementsByTag(
										"select").first();
								theadth.get(i).attr("id",
										inputElement.attr("id"));
							} catch (Exception e) {

							}
							try {
								Element inputElement = thtd.getElementsByTag(
										"textarea").first();
								theadth.get(i).attr("id",
										inputElement.attr("id"));
							} catch (Exception e) {

							}
							i++;
						}
					}
					// The template row is emptied after the ids are copied to the header, so the
					// ids must be read first. The tbody keeps the RepeatingTable marker set above.
					elementTbody.html("");
					// Adds the insert placeholder only once; a table that already contains an
					// optionalPlaceholder gets no second one.
					if (element.getElementsByClass("optionalPlaceholder").size() == 0) {
						element.after("<div class='optionalPlaceholder'xd:action='xCollection::insert' />");
					}
				}
			}
			html = doc.toString();
		}
		return html;
	}

	/**
	 * 预览页面 表单渲染
	 * 
	 * 
	 * @param form
	 *            表单,其html为xsn转化html
	 * @param fields
	 *            所有组件
	 * 
	 * @return String 替换完毕html
	 * 
	 */
	public String parseAndReplacePreviewHtml(AdvanceFormBase form,
			List<AdvanceFormField> fields) throws Exception {
		String html = form.getHtml();
		Document doc = null;
		if (html != null) {
			// Same flow as parseAndReplaceHtml, except that each match goes to the preview
			// variant.
			doc = Jsoup.parse(html, "UTF-8");
			if (doc != null) {
				for (AdvanceFormField field : fields) {
					Elements elements = doc.select("#" + field.getFid());
					if (elements.size() > 0) {

						for (Element element : elements) {
							parseElementPreView(element, field);
						}

					}
				}
				include(doc);
				html = doc.toString();
			}
		}
		return html;
	}

	/**
	 * 解析高级表单xsn转化的html
	 * 
	 * 获取xsn组件信息
	 * 
	 * @return List<AdvanceFormField> 高级表单所有组件列表
	 * @throws Exception
	 * 
	 */
	public List<AdvanceFormField> resolveXsn(String html, String formFid)
			throws Exception {
		List<AdvanceFormField> formFields = new ArrayList<AdvanceFormField>();
		// Parses without a charset. Every html element found, normally one, is walked, and the
		// fields of all of them are joined in document order.
		Document doc = Jsoup.parse(html);
		Elements elements = doc.getElementsByTag("html");
		Iterator<Element> iterator = elements.iterator();
		while (iterator.hasNext()) {
			Element element = iterator.next();
			formFields.addAll(iteratorElement(element, formFid));
		}
		return formFields;
	}

	/**
	 * 递归遍历下级,只收集组件信息
	 * 
	 * @param element
	 * @param fid
	 * @return List<AdvanceFormField>
	 */
	private List<AdvanceFormField> iteratorElement(Element element, String fid) {
		List<AdvanceFormField> formFields = new ArrayList<AdvanceFormField>();
		// The group is worked out for every node visited, including nodes that are not controls,
		// before the tag check.
		String groupId = getGroupId(element);
		if (StringUtils.equals(element.tagName(), "input")
				|| StringUtils.equals(element.tagName(), "select")
				|| StringUtils.equals(element.tagName(), "textarea")) {
			// The node is checked before its children, so the list comes out in pre-order document
			// order. A control nested in another control would come after it.
			formFields.add(buildFormField(element, fid, groupId));
		}
		Elements elements = element.children();
		for (Element ele : elements) {
			// Recurses into every child: size() is never negative, so leaves are also visited and
			// give empty lists.
			if (ele.children().size() >= 0) {
				List<AdvanceFormField> temp = iteratorElement(ele, fid);
				if (temp != null && temp.size() > 0) {
					formFields.addAll(temp);
				}
			}
		}
		return formFields;
	}

	/**
	 * 获取分组ID
	 * 
	 * @param element
	 * @return groupId
	 */
	private String getGroupId(Element element) {
		// parents() runs from the nearest ancestor outward. Only the nearest one is examined here,
		// and the method then recurses on it, so it climbs one level per call.
		List<Element> elementParents = element.parents();
		for (Element parent : elementParents) {
			// Climbing stops at the first table ancestor and gives "". A tbody with a non-blank id
			// found below that table gives its id. Example: input < td < tr < tbody#g1 < table
			// returns "g1"; input < td < tr < tbody < table returns "".
			if (!StringUtils.equals(parent.tagName(), "table")) {
				if (StringUtils.equals(parent.tagName(), "tbody")&& StringUtils.isNotBlank(parent.attr("id"))) {
					return parent.attr("id");
				}
				// A return inside the loop means the loop body runs at most once. Reaching the
				// root, which has no parents, skips the loop and gives "".
				return getGroupId(parent);
			}
			break;
		}
		return "";
	}

	private AdvanceFormField buildFormField(Element e, String formFid,
			String groupId) {
		AdvanceFormField formField = new AdvanceFormField();
		// Field identity comes from the id attribute, the label from fieldname, settings from
		// fielddes and the type from extra. Missing attributes read as "", not null, in jsoup.
		formField.setFid(e.attr("id"));
		formField.setFielddes(e.attr("fielddes"));
		formField.setFname(e.attr("fieldname"));
		formField.setFormId(formFid);
		// This ftype is the key parseElement and parseElementPreView dispatch on.
		formField.setFtype(e.attr("extra"));
		formField.setGroupId(groupId);
		return formField;
	}

	public void parseElement(Element e, AdvanceFormField field) {
		// 根据类型不同分别处理

		String ftype = field.getFtype();
		// Default result: an ftype none of the branches name is rendered as a bare input that
		// carries only the common attributes set below.
		Element element = new Element(Tag.valueOf("input"), "");
		if (ftype.equals("singleLine")) {// 单行文本
			element = singleLineElement(e, field);
		} else if (ftype.equals("multiLine")) {// 多行文本
			element = multiLineElement(e, field);
		} else if (ftype.equals("numLine")) {// 数字
			element = numLineElement(e, field);

		} else if (ftype.equals("lowercurrency")) {// 小写货币
			element = lowercurrencyElement(e, field);
		} else if (ftype.equals("uppcurrency")) {// 大写货币
			element = uppcurrencyElement(e, field);

		} else if (ftype.equals("enum")) {// 枚举
			element = enumElement(e, field);

		} else if (ftype.equals("checkbox")) {// 多选框
			element = checkboxElement(e, field);
		} else if (ftype.equals("radio")) {// 单选框
			element = radioElement(e, field);
		} else if (ftype.equals("imgupload")) {//  文件图片
			element = imguploadElement(e, field);
		} else if (ftype.equals("comptext")) {// 计算

			element = comptextElement(e, field);
		} else if (ftype.equals("relatedtext")) {// 带出文字

			element = relatedtextElement(e, field);

		} else if (ftype.equals("serialnum")) {// 流水号
			element = serialnumElement(e, field);

		} else if (ftype.equals("datepicker")) {// 日期选择器

			element = datepickerElement(e, field);
		} else if (ftype.equals("initdate")) {// 当前日期和时间
			element = initdateElement(e, field);
		} else if (ftype.equals("initdept")) {// 当前部门
			element = initdeptElement(e, field);

		} else if (ftype.equals("inituser")) {// 当前用户
			element = inituserElement(e, field);
		} else if (ftype.equals("selectdept")) {// 部门选择器

			element = selectdeptElement(e, field);
		} else if (ftype.equals("selectuser")) {// 员工选择器
			element = selectuserElement(e, field);
		} else if (ftype.equals("current_month")) {// 效益月
			element = currentMonthElement(e, field);

		} else if (ftype.equals("current_day")) {// 效益日
			element = currentDayElement(e, field);

		} else if (ftype.equals("voucher")) {// 总账
			element = voucherElement(e, field);

		}else if(ftype.equals("linkage")){//业务联动
			element = linkageElement(e,field);
		}

		// The builders set only their own classes. The original element's classes are added on
		// top, so a builder's fixed class such as form_wdate survives alongside the xsn classes.
		element.addClass(e.className());
		// The original style comes first and the builder's style is appended. Example:
		// "width:80px" and "display:inline-block" give "width:80px;display:inline-block". A
		// builder with no style leaves a trailing ";".
		element.attr("style", e.attr("style") + ";" + element.attr("style"));

		element.addClass("commponent");

		// Drops the xsn input class in the live view; parseElementPreView keeps it.
		element.removeClass("input");

		// The built element takes the field id. Builders that refer to "#fid", such as the
		// selector boxes, therefore point at this element once it is in the page.
		element.attr("id", StringUtils.trimToEmpty(field.getFid()));
		element.attr("commponent", field.getFtype());
		element.attr("extra", field.getFtype());
		element.attr("fielddes",
				StringUtils.trimToEmpty(field.getFielddes()));

		// Concatenation turns a null toatoldes into the text "null".
		element.attr("toatoldes",
				field.getToatoldes() + "");
		// 判断是不是重复块里面的控件
		if (!StringUtils.trimToEmpty(field.getGroupId()).equals("")) {// 重复块里面的控件
			// A grouped control inside a repeating row keeps its original element, which is
			// labelled with the field's identity and group.
			e.attr("commponent", field.getFtype());
			e.removeClass("input");
			e.attr("extra", field.getFtype());
			e.attr("id", field.getFid());
			e.attr("fieldname",
					StringUtils.trimToEmpty(field.getFname()));
			e.attr("title", StringUtils.trimToEmpty(field.getFname()));
			e.attr("groupid", field.getGroupId());
			e.attr("fielddes", field.getFielddes());
			e.attr("toatoldes", field.getToatoldes() + "");
			element.attr("groupid", field.getGroupId());
			element.addClass("c_repeattable_item_hide");
			// The built element is inserted as HTML text, as the first child of the original, and
			// hidden with c_repeattable_item_hide. Changes made to the Element object after this
			// line do not reach the page.
			e.prepend(element.toString());
		} else {
			// Outside groups the original node is removed from the document and the built element
			// takes its place.
			e.replaceWith(element);

		}

	}

	/**
	 * Same dispatch as parseElement, with two differences. A serial number shows a fixed label
	 * instead of calling SerialProxy, and the input class is not removed. For a grouped control
	 * only the original element gets attributes; the built element is never put into the document.
	 */
	public void parseElementPreView(Element e, AdvanceFormField field) {
		String ftype = field.getFtype();
		Element element = new Element(Tag.valueOf("input"), "");

		if (ftype.equals("singleLine")) {// 单行文本
			element = singleLineElement(e, field);
		} else if (ftype.equals("multiLine")) {// 多行文本
			element = multiLineElement(e, field);
		} else if (ftype.equals("numLine")) {// 数字
			element = numLineElement(e, field);
		} else if (ftype.equals("lowercurrency")) {// 小写货币
			element = lowercurrencyElement(e, field);
		} else if (ftype.equals("uppcurrency")) {// 大写货币
			element = uppcurrencyElement(e, field);
		} else if (ftype.equals("enum")) {// 枚举
			element = enumElement(e, field);
		} else if (ftype.equals("checkbox")) {// 多选框
			element = checkboxElement(e, field);
		} else if (ftype.equals("radio")) {// 单选框
			element = radioElement(e, field);
		} else if (ftype.equals("imgupload")) {// 文件图片
			element = imguploadElement(e, field);
		} else if (ftype.equals("comptext")) {// 计算
			element = comptextElement(e, field);
		} else if (ftype.equals("relatedtext")) {// 带出文字
			element = relatedtextElement(e, field);
		} else if (ftype.equals("serialnum")) {// 流水号
			element = serialnumElementPreView(e, field);
		} else if (ftype.equals("datepicker")) {// 日期选择器
			element = datepickerElement(e, field);
		} else if (ftype.equals("initdate")) {// 当前日期和时间
			element = initdateElement(e, field);
		} else if (ftype.equals("initdept")) {// 当前部门
			element = initdeptElement(e, field);
		} else if (ftype.equals("inituser")) {// 当前用户
			element = inituserElement(e, field);
		} else if (ftype.equals("selectdept")) {// 部门选择器
			element = selectdeptElement(e, field);
		} else if (ftype.equals("selectuser")) {// 员工选择器
			element = selectuserElement(e, field);
		} else if (ftype.equals("current_month")) {// 效益月
			element = currentMonthElement(e, field);

		} else if (ftype.equals("current_day")) {// 效益日
			element = currentDayElement(e, field);

		} else if (ftype.equals("voucher")) {// 总账
			element = voucherElement(e, field);

		}else if(ftype.equals("linkage")){//业务联动
			element = linkageElement(e,field);
		}

		element.addClass(e.className());
		element.attr("style", e.attr("style") + ";" + element.attr("style"));

		element.addClass("commponent");
		element.attr("id", StringUtils.trimToEmpty(field.getFid()));
		element.attr("commponent", field.getFtype());
		element.attr("extra", field.getFtype());
		element.attr("fielddes",
				StringUtils.trimToEmpty(field.getFielddes()));

		element.attr("toatoldes",
				field.getToatoldes() + "");
		// 判断是不是重复块里面的控件
		if (!StringUtils.trimToEmpty(field.getGroupId()).equals("")) {// 重复块里面的控件
			e.attr("commponent", field.getFtype());
			e.attr("extra", field.getFtype());
			e.attr("id", field.getFid());
			e.attr("fieldname",
					StringUtils.trimToEmpty(field.getFname()).trim());
			e.attr("title", StringUtils.trimToEmpty(field.getFname()).trim());
			e.attr("groupid", field.getGroupId());
			e.attr("fielddes", field.getFielddes());
			e.attr("toatoldes", field.getToatoldes() + "");
			element.attr("groupid", field.getGroupId());
			element.addClass("c_repeattable_item_hide");

		} else {
			e.replaceWith(element);

		}
	}

	/**
	 * 加入表单css,并去掉td样式中的padding-right:0px
	 * 
	 * @param doc
	 */
	public void include(Document doc) {
		// 在head下面加入css
		Elements elements = doc.select("head");
		// Appends a stylesheet link to every head; jsoup normally creates exactly one.
		for (Element headElement : elements) {
			headElement
					.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/manage/form/lib/form.css\"  charset=\"UTF-8\"></link>");
		}

		Elements tds = doc.getElementsByTag("td");
		for (Element td : tds) {
			if (td.attr("style") != null) {
				// 去掉属性padding-right:0px
				String sty = td.attr("style");
				// Only the exact text "padding-right:0px;" with its semicolon is removed;
				// "padding-right: 0px" or a declaration at the end with no semicolon stays.
				if (StringUtils.indexOf(sty, "padding-right:0px;") != -1) {
					td.attr("style",
							StringUtils.replace(sty, "padding-right:0px;", ""));
				}
			}
		}
	}

	// 3.单行文本
	public Element singleLineElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));

		// The value already in the markup wins. The field's initValue is used only when that value
		// is blank, and both are trimmed.
		String initValue = StringUtils.trimToEmpty(e.attr("value"));
		element.attr("value",
				StringUtils.isBlank(initValue) ? StringUtils.trimToEmpty(field
						.getInitValue()) : initValue);
		return element;
	}

	// 4.多行文本
	public Element multiLineElement(Element e, AdvanceFormField field) {
		// A textarea keeps its default in its text, not in a value attribute, so the text is read
		// here and written back with text().
		String initValue = StringUtils.trimToEmpty(e.text());
		Element element = new Element(Tag.valueOf("textarea"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.text(StringUtils.isBlank(initValue) ? StringUtils
				.trimToEmpty(field.getInitValue()) : initValue);

		return element;
	}

	// 6.日期选择器
	public Element datepickerElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		// Setting class replaces any classes; parseElement later adds the original element's
		// classes back.
		element.attr("class", "form_wdate");
		element.attr("readonly", "true");
		element.attr("elementtype", "FormEditorElement");
		// The onclick hands date entry to a client-side WdatePicker with a date-only format.
		// readonly stops typing, so the picker is the only way to enter a date.
		element.attr("onclick",
				"WdatePicker({readOnly:true,dateFmt:'yyyy-MM-dd'})");

		return element;
	}

	// 2.单选框
	public Element radioElement(Element e, AdvanceFormField field) {
		// The div wrapper ends up with the field id after parseElement, and the radio inputs
		// inside get fid_0, fid_1 and so on.
		Element element = new Element(Tag.valueOf("div"), "");
		element.attr("style", "display:inline-block");

		String fielddes = StringUtils.trimToEmpty(field.getFielddes());

		if (!fielddes.equals("")) {
			StringBuffer htmlString = new StringBuffer();
			// Option names come from the first LEV1 section, split on LEV2. Example: fielddes
			// "Yes▃No" gives two radios with values Yes and No and ids fid_0 and fid_1.
			String nameString = fielddes.split(SPLITOR_LEV1)[0];
			String[] names = nameString.split(SPLITOR_LEV2);
			if (names.length > 0) {
				String checked = "";
				for (int i = 0; i < names.length; i++) {
					// All radios share name=fid, so the browser lets only one be chosen. Every
					// value is escaped because it is placed inside a double-quoted attribute or a
					// label.
					htmlString
							.append("<input  elementtype=\"FormEditorElement\" ext=\"false\" "
									+ checked
									+ " class=\"c_input_radio\" fieldname =\""
									+ escapeHtml(StringUtils
											.trimToEmpty(field.getFname()))
									+ "\" title=\""
									+ escapeHtml(StringUtils
											.trimToEmpty(field.getFname()))
									+ "\" type=\"radio\" id=\""
									+ escapeHtml(field.getFid())
									+ "_"
									+ i
									+ "\" name=\""
									+ escapeHtml(field.getFid())
									+ "\" groupId=\""
									+ escapeHtml(field.getFid())
									+ "\" value=\""
									+ escapeHtml(StringUtils.trimToEmpty(names[i]))
									+ "\"/><label>"
									+ escapeHtml(StringUtils.trimToEmpty(names[i]))
									+ "</label>");
				}
			}
			// The option markup is parsed and appended as child nodes. An empty fielddes leaves an
			// empty div.
			element.append(htmlString.toString());
		}
		return element;

	}

	// 3.多选框
	public Element checkboxElement(Element e, AdvanceFormField field) {

		Element element = new Element(Tag.valueOf("div"), "");
		element.attr("style", "display:inline-block");

		String fielddes = StringUtils.trimToEmpty(field.getFielddes());

		if (!fielddes.equals("")) {
			StringBuffer htmlString = new StringBuffer();
			// Same layout as radioElement; boxes that share name=fid may be ticked in any
			// combination.
			String nameString = fielddes.split(SPLITOR_LEV1)[0];
			String[] names = nameString.split(SPLITOR_LEV2);
			if (names.length > 0) {
				String checked = "";
				for (int i = 0; i < names.length; i++) {
					htmlString
							.append("<input  elementtype=\"FormEditorElement\" "
									+ checked
									+ " class=\"c_input_checkbox\" fieldname =\""
									+ escapeHtml(StringUtils
											.trimToEmpty(field.getFname()))
									+ "\" title=\""
									+ escapeHtml(StringUtils
											.trimToEmpty(field.getFname()))
									+ "\" "
									+ " type=\"checkbox\" id=\""
									+ escapeHtml(field.getFid())
									+ "_"
									+ i
									+ "\" name=\""
									+ escapeHtml(field.getFid())
									+ "\" groupId=\""
									+ escapeHtml(field.getFid())
									+ "\" value=\""
									+ escapeHtml(StringUtils.trimToEmpty(names[i]))
									+ "\"/><label>"
									+ escapeHtml(StringUtils.trimToEmpty(names[i]))
									+ "</label>");
				}
			}
			element.append(htmlString.toString());
		}
		return element;
	}

	// 7.员工选择器
	public Element selectuserElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("readonly", "true");
		// Selection defaults to multiple. Single selection is chosen only when the first LEV1
		// section of fielddes is exactly "true".
		String isSingleSelect = "false";
		String fielddes = field.getFielddes();
		if (fielddes != null) {
			String[] f = fielddes.split(SPLITOR_LEV1);
			if (f.length > 0 && f[0].equals("true")) {
				isSingleSelect = "true";
			}
		}
		element.addClass("c_select_commponent");
		// Example: fid "f1" with fielddes "true▂..." gives SelectBox.show($('#f1'), true ,
		// 'user',...). The fid goes into the script unescaped.
		element.attr("onclick", "SelectBox.show($('#" + field.getFid()
				+ "'), " + isSingleSelect
				+ " , 'user',null,{zIndex:9999,autoPosition:true,position:[10]});");
		return element;
	}

	// 6.部门选择器
	public Element selectdeptElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("readonly", "true");
		element.attr("elementtype", "FormEditorElement");

		String isSingleSelect = "false";
		String fielddes = field.getFielddes();
		if (fielddes != null) {
			// Same rule as selectuserElement; only the selector kind differs, 'unit' instead of
			// 'user'.
			String[] f = fielddes.split(SPLITOR_LEV1);
			if (f.length > 0 && f[0].equals("true")) {
				isSingleSelect = "true";
			}
		}
		element.addClass("c_select_commponent");
		element.attr("onclick", "SelectBox.show($('#" + field.getFid()
				+ "'),  " + isSingleSelect
				+ " , 'unit',null,{zIndex:9999,autoPosition:true,position:[10]});");
		return element;
	}

	// 5.当前用户
	public Element inituserElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		// Left empty and read-only here; nothing in this class fills it.
		element.attr("readOnly", "true");
		return element;
	}

	// 4.当前部门
	public Element initdeptElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("readOnly", "true");
		return element;
	}

	// 3.当前日期
	public Element initdateElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("class", "form_wdate");
		element.attr("readonly", "true");
		element.attr("onclick",
				"WdatePicker({readOnly:true,dateFmt:'yyyy-MM-dd HH:mm:ss'})");
		return element;
	}

	// 2.大写货币
	public Element uppcurrencyElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("div"), "");
		element.attr("style", "display:inline-block;vertical-align: middle;");

		// The wrapper div gets the value attribute too. The visible editing happens in the inner
		// c_uppcurrency_value input, which gets the same value.
		String initValue = StringUtils.trimToEmpty(e.attr("value"));
		element.attr("value",
				initValue.equals("") ? StringUtils.trimToEmpty(field
						.getInitValue()) : initValue);

		// Two inputs: the editable value, and a read-only c_uppcurrency_show next to it. The value
		// sits in single quotes, which escapeHtml also encodes.
		element.html("<input  elementtype=\"FormEditorElement\" fieldname =\""
				+ escapeHtml(StringUtils.trimToEmpty(field.getFname()))
				+ "\" title=\""
				+ escapeHtml(StringUtils.trimToEmpty(field.getFname()))
				+ "\"  class=\"c_uppcurrency_value\" value='"
				+ escapeHtml(StringUtils.isBlank(initValue) ? StringUtils.trimToEmpty(field
						.getInitValue()) : initValue) + "'/>"
				+ "<input class=\"c_uppcurrency_show\" readonly />");
		return element;

	}

	// 1.小写货币
	public Element lowercurrencyElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		String initValue = StringUtils.trimToEmpty(e.attr("value"));
		element.attr("value",
				StringUtils.isBlank(initValue) ? StringUtils.trimToEmpty(field
						.getInitValue()) : initValue);
		return element;

	}

	// 7.枚举
	public Element enumElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("select"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));

		String fielddes = StringUtils.trimToEmpty(field.getFielddes());
		// Sets the same fieldname and title again, with an extra trim that has no effect after
		// trimToEmpty.
		element.attr("fieldname",
				StringUtils.trimToEmpty(field.getFname()).trim());
		element.attr("title", StringUtils.trimToEmpty(field.getFname()).trim());

		// 如果有多项可选
		if (fielddes.split(SPLITOR_LEV1).length > 1) {

			// Option values come from the second LEV1 section, split on LEV2. Example:
			// "x▂Red▃Blue" gives a blank option followed by Red and Blue. A fielddes with only one
			// section gives a select with no options.
			String valueString = fielddes.split(SPLITOR_LEV1)[1];
			String[] values = valueString.split(SPLITOR_LEV2);
			StringBuffer options = new StringBuffer();

			String selected = "";
			// The leading empty option lets the select start with nothing chosen.
			options.append("<option value=\"\" ></option>");
			for (int i = 0; i < values.length; i++) {
				options.append("<option value=\"" + escapeHtml(values[i]) + "\" "
						+ selected + ">" + escapeHtml(values[i]) + "</option>");
			}
			element.append(options.toString());
		}
		String initValue = StringUtils.trimToEmpty(e.attr("value"));
		// Puts the value on the select as an attribute; no option is marked selected here.
		element.attr("value",
				StringUtils.isBlank(initValue) ? StringUtils.trimToEmpty(field
						.getInitValue()) : initValue);
		return element;

	}

	// 13.图片上传
	public Element imguploadElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("div"), "");
		StringBuffer html = new StringBuffer();

		// Writes a custom e3:fileupload tag for later processing to turn into the upload widget;
		// jsoup parses it as an unknown element.
		html.append("<e3:fileupload ");
		html.append(" id=\"" + escapeHtml(field.getFid()) + "\"");
		html.append(" name=\""
				+ escapeHtml(StringUtils.trimToEmpty(field.getFname())) + "\"");
		html.append("/>");
		element.append(html.toString());
		return element;
	}

	// 4.计算
	public Element comptextElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("div"), "");
		element.attr("style", "display:inline-block");
		// Builds a read-only display input and a read-only value input, both empty; neither is
		// filled in here.
		element.append("<input  elementtype=\"FormEditorElement\""
				+ " class='c_comptext_show'"
				+ " readOnly value=''"
				+ "/><input fieldname =\""
				+ escapeHtml(StringUtils.trimToEmpty(field.getFname()))
				+ "\" title=\""
				+ escapeHtml(StringUtils.trimToEmpty(field.getFname()))
				+ "\"  readOnly"
				+ " class='c_comptext_value' value=''/>");
		element.attr("readOnly", "true");
		return element;
	}

	// 5.带出文字
	public Element relatedtextElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("elementtype", "FormEditorElement");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("readOnly", "true");

		return element;
	}

	// 8.流水号
	public Element serialnumElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("readonly", "true");

		// A serial number is fetched only when fielddes is not blank. The untrimmed fielddes is
		// passed to SerialProxy as its key.
		if (!StringUtils.trimToEmpty(field.getFielddes()).equals("")) {
			// 取流水号
			SerialProxy sProxy = new SerialProxy();
			// A new proxy is created each time this runs, and each live render of the field asks
			// for the next number.
			element.attr("value",
					sProxy.getNextSerialNo(field.getFielddes()));
		}
		return element;
	}

	// 8.流水号 预览页面
	public Element serialnumElementPreView(Element e, AdvanceFormField field) {

		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");

		element.attr("readonly", "true");

		// Preview shows the fixed label instead of asking SerialProxy, so a preview does not touch
		// the serial sequence.
		if (!StringUtils.trimToEmpty(field.getFielddes()).equals("")) {
			element.attr("value", "流水号");
		}
		return element;
	}

	//业务联动
	public Element linkageElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("readOnly", "true");
		// bandid is the trimmed first LEV1 section of fielddes. A null fielddes gives "".
		element.attr("bandid",StringUtils.trimToEmpty(field.getFielddes()!=null ? field.getFielddes().split(SPLITOR_LEV1)[0]:""));
		return element;
	}

	// 7.效益日
	public Element currentDayElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		// A value already in the markup is kept. Only a blank one is replaced with the server's
		// current date as yyyy-MM-dd.
		element.attr("value", e.attr("value"));
		if (StringUtils.trim(element.attr("value")).equals("")) {
			element.attr("value",
					new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		}
		return element;
	}

	// 6 效益月
	public Element currentMonthElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));
		element.attr("value", e.attr("value"));
		if (StringUtils.trim(element.attr("value")).equals("")) {
			// Same rule as currentDayElement with a yyyy-MM default, for example a date in March
			// 2024 gives "2024-03".
			element.attr("value",
					new SimpleDateFormat("yyyy-MM").format(new Date()));
		}
		return element;
	}

	// 总账
	public Element voucherElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		String type = StringUtils.trimToEmpty(field.getFielddes());
		// The first LEV1 section chooses the control. Any other value, including "", leaves the
		// bare input from above with no attributes.
		String[] ss = type.split(SPLITOR_LEV1);
		if (ss[0].equals("凭证金额")) {
			element = new Element(Tag.valueOf("input"), "");
			element.attr("fieldname", "凭证金额");
			element.attr("elementtype", "FormEditorElement");
			element.attr("title", "凭证金额");
			// The second section, if any, names the target element. When there is none, the index
			// error is caught and the attribute is left off.
			try {
				element.attr("targetelement", ss[1]);
			} catch (Exception e1) {
			}
		} else if (ss[0].equals("凭证摘要")) {
			element = new Element(Tag.valueOf("textarea"), "");
			element.attr("fieldname", "凭证摘要");
			element.attr("elementtype", "FormEditorElement");
			element.attr("title", "凭证摘要");
			// The summary text is cut to 100 characters on each key release in the browser.
			element.attr("onkeyup", "this.value = this.value.substring(0,100)");
		}

		return element;

	}

	// 5.数字
	public Element numLineElement(Element e, AdvanceFormField field) {
		Element element = new Element(Tag.valueOf("input"), "");
		element.attr("fieldname", StringUtils.trimToEmpty(field.getFname()));
		element.attr("elementtype", "FormEditorElement");
		element.attr("title", StringUtils.trimToEmpty(field.getFname()));

		// Unlike the other text builders, this ignores any value in the markup and uses only
		// initValue. A blank value becomes "0".
		String initValue = field.getInitValue();
		element.attr("value", StringUtils.isBlank(initValue) ? "0" : initValue);

		return element;

	}

	// ================================================查看详情==================================================================================

	/**
	 * 用户组件 详情页面
	 * 
	 * 
	 * @param html
	 *            xsn转化html
	 * @param fields
	 *            所有组件
	 * @param rights
	 *            组件权限
	 * 
	 */
	public String parseAndReplaceHtmlWithRights(String html,
			AdvanceFormBase form, List<AdvanceFormField> fields,
			List<AdvanceFormRights> rights, Boolean isCreate) throws Exception {
		Document doc = null;
		if (html != null) {
			doc = Jsoup.parse(html, "UTF-8");
			if (doc != null) {
				// 新建时先将页面上全部组件设为可编辑状态
				Elements cRigths = doc.getElementsByAttribute("c_right");
				// When creating, every element that already has c_right is reset to editable
				// first. Fields without a right entry therefore start editable; the per-field loop
				// below then overrides them.
				if (isCreate) {
					for (Element right : cRigths) {
						right.attr("c_right", FORM_FIELD_RIGHT_EDITABLE);
					}
				}
				for (AdvanceFormField field : fields) {
					Elements elements = doc.select("#" + field.getFid());
					if (elements.size() > 0) {
						// The right is looked up once per field and applied to every element with
						// that id.
						AdvanceFormRights right = getFieldRight(field, rights);

						for (Element element : elements) {
							// A missing right means editable on create and read-only otherwise. A
							// matching right applies its rightdes as given.
							if (isCreate) {
								element.attr("c_right",
										right == null ? FORM_FIELD_RIGHT_EDITABLE : right.getRightdes());
							} else {
								element.attr("c_right",
										right == null ? FORM_FIELD_RIGHT_READONLY : right.getRightdes());
							}
						}

					}
				}
				html = doc.toString();
			}
		}
		return html;

	}

	/**
	 * 获取指定组件的权限
	 * 
	 * @param field
	 * @param rights
	 * @return
	 */
	public AdvanceFormRights getFieldRight(AdvanceFormField field,
			List<AdvanceFormRights> rights) {
		AdvanceFormRights advanceFormRight = null;
		// Scans the whole list with no early exit, so when several entries share the field id the
		// last one wins. No match gives null.
		for (AdvanceFormRights right : rights) {
			try {
				// An entry whose fieldId throws here, for example a null id, is passed over by the
				// catch.
				if (right.getFieldId().equals(field.getFid())) {
					advanceFormRight = right;
				}
			} catch (Exception e) {

			}
		}
		return advanceFormRight;
	}

	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so the entities added by the later replacements are not encoded
		// again. Example: a"<b gives a&quot;&lt;b. A null input gives null, which string
		// concatenation in the builders renders as "null".
		String r = StringUtils.replace(s, "&", "&amp;");
		r = StringUtils.replace(r, "<", "&lt;");
		r = StringUtils.replace(r, ">", "&gt;");
		r = StringUtils.replace(r, "\"", "&quot;");
		return StringUtils.replace(r, "'", "&#39;");
	}

	/**
	 * Small manual run: adds the stylesheet, prints how many elements have id aaa, replaces each
	 * with an empty input and prints the document.
	 */
	public static void main(String[] args) {
		String html = "<html><head><body><div id='aaa'></div></body></head></html>";
		Document doc = Jsoup.parse(html);
		Elements element = doc.select("#aaa");
		AdvanceFormParseUtil utils = new AdvanceFormParseUtil();
		utils.include(doc);
		System.out.println(element.size());
		for (Element found : element) {
			found.replaceWith(new Element(Tag.valueOf("input"), ""));
		}
		System.out.println(doc.toString());
	}

}
