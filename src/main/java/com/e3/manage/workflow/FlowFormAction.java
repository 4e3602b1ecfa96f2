/*
 * Struts dispatch handlers for the workflow form designer. They list, view, edit, copy,
 * print-lay-out, save and delete form definitions (FormBase), manage form catalogs, and store each
 * user's help preference. Each handler reads request parameters and works through FlowFormProxy or
 * FlowFormExtendProxy. It then either forwards to a named view with request attributes set, or
 * writes a short text or JSON reply itself and returns null. Editing works in pairs: toEditForm
 * fills the edit page that saveForm persists, and toFormPrint builds the print layout that
 * savePrintForm stores. Almost every handler records a success or failure entry through
 * OperateLogManager, and no handler keeps per-request state in fields.
 */
package com.e3.manage.workflow;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.model.workflow.FlowSetProxy;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfModule;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.util.NodeList;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * DispatchAction routes each request to the public method it names. Methods that reply through
 * ResponseUtil return null, so Struts performs no forward after them.
 */
public class FlowFormAction extends DispatchAction {

	private static final Log log = LogFactory.getLog(FlowFormAction.class);

	private final String encoding = "utf-8";

	private final SimpleDateFormat scheduleDateXmlFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm");

	/**
	 * Web表单预览
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward previewWebForm(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";

		try {
			// Only the log entry is attempted here. If recording it as a success throws, a failure
			// entry is recorded instead and the preview view still opens.
			OperateLogManager.addOperation(request, "预览表单Web界面", true,
					18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "预览表单Web界面", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		returnUrl = "webFormPreview";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 表单删除前判断
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward checkFormDel(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		try {
			FlowFormProxy formProxy = new FlowFormProxy();
			FormBase formBase = formProxy.getFormBaseById(fid);

			// Replies failed when the form is already flagged deleted and success otherwise. Any
			// exception from the lookup also produces the failed reply.
			if (formBase.getIsdel() == true) {
				ResponseUtil.writeFailed(response);
				return null;
			} else {
				ResponseUtil.writeSuccess(response);
				return null;
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
	}

	/**
	 * 删除单个表单内容
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteFormBase(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String fid = request.getParameter("fid");

		try {
			FlowFormProxy formProxy = new FlowFormProxy();
			FormBase formBase = formProxy.getFormBaseById(fid);
			// A form already flagged deleted is refused and logged as a failed delete before
			// anything is changed.
			if (formBase.getIsdel() == true) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "删除表单记录", false,
						18);
				return null;
			}

			if (formBase != null) {
				formProxy.deleteFormBase(fid);
			}

			List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
			request.setAttribute("formCatalogList", formCatalogList);

			OperateLogManager.addOperation(request, "删除表单记录", true,
					18);
			// The success reply is written only after the delete and the log entry have both
			// completed.
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除表单记录", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 删除表单时检查是否存在流程绑定
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteFormBaseCheck(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");

		try {
			FlowSetProxy proxy = new FlowSetProxy();
			WfModule wfModule = proxy.getWfModulesByPageId(fid);
			// Replies "1" when getWfModulesByPageId finds a workflow module for this form id and
			// "0" when it finds none. An exception yields the failed reply instead of either
			// digit.
			if (wfModule != null) {
				ResponseUtil.write(response, "1");
			} else {
				ResponseUtil.write(response, "0");
			}
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 进入表单列表界面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toFormBaseList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		FlowFormProxy formProxy = new FlowFormProxy();

		try {
			// If the catalog lookup fails, the list page still opens, only without
			// formCatalogList.
			List<FormCatalog> formCatalogList = formProxy
					.getFormCatalogList();
			request.setAttribute("formCatalogList", formCatalogList);

			OperateLogManager.addOperation(request, "进入表单管理界面", true,
					18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "进入表单管理界面", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		returnUrl = "formlist";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 表单查看弹出层
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toFormBaseViewShow(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String formId = request.getParameter("formId");

		try {
			FlowFormProxy formProxy = new FlowFormProxy();

			// The isEmpty test is covered by isBlank. A blank formId leaves formBase unset, and
			// the view is still forwarded.
			if (!StringUtils.isEmpty(formId) && !StringUtils.isBlank(formId)) {
				FormBase formBase = formProxy.getFormBaseById(formId);
				request.setAttribute("formBase", formBase);
			}

			OperateLogManager.addOperation(request, "表单界面查看", true,
					18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "表单界面查看", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		returnUrl = "formviewshow";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 进入表单选择弹出层
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toFormBaseChoose(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String returnUrl = "error";
		String chooseFormId = request.getParameter("chooseFormId");
		String currentFormId = request.getParameter("currentFormId");

		try {
			FlowFormProxy formProxy = new FlowFormProxy();

			List<FormCatalog> formCatalogList = formProxy
					.getFormCatalogList("4");

			// 当前表单所在的分类移到最前面
			FormBase fb = formProxy.getFormBaseById(currentFormId);
			// Reordering depends on the form found for currentFormId. When that lookup returns
			// null, the catalog order is left as loaded.
			if (fb != null) {
				String catalogid = fb.getCatalogid();
				for (FormCatalog f : formCatalogList) {
					if (f.getFid().equals(catalogid)) {
						// Removing inside the for-each works only because the loop breaks right
						// away; continuing would make the iterator throw
						// ConcurrentModificationException. For example, catalogs [A, B, C] with
						// the current form in C become [C, A, B].
						formCatalogList.remove(f);
						formCatalogList.add(0, f);
						break;
					}
				}
			}

			request.setAttribute("formCatalogList", formCatalogList);
			request.setAttribute("chooseFormId", chooseFormId);
			// currentFormId is exposed only when non-blank, while chooseFormId is always set,
			// possibly to null.
			if (!StringUtils.isEmpty(currentFormId)
					&& !StringUtils.isBlank(currentFormId)) {
				request.setAttribute("currentFormId", currentFormId);
			}

			OperateLogManager.addOperation(request, "进入表单选择界面", true,
					18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "进入表单选择界面", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		returnUrl = "formchoose";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 查询表单报表字符串
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getFormBaseReportHTML(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");

		try {
			FlowFormProxy formProxy = new FlowFormProxy();
			if (!StringUtils.isEmpty(fid) && !StringUtils.isBlank(fid)) {
				FormBase formBase = formProxy.getFormBaseById(fid);
				// Nothing is written when fid is blank or the form is not found, yet the call is
				// still logged as successful. A null report HTML is sent as an empty body.
				if (formBase != null) {
					String reportHTML = (formBase.getReporthtml() == null) ? ""
							: formBase.getReporthtml();
					ResponseUtil.write(response, reportHTML);
				}
			}

			OperateLogManager.addOperation(request, "查询表单报表HTML", true,
					18);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查询表单报表HTML", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 查询表单手机界面字符串
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getFormBasePhoneHTML(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String fid = request.getParameter("fid");

		try {
			FlowFormProxy formProxy = new FlowFormProxy();
			if (!StringUtils.isEmpty(fid) && !StringUtils.isBlank(fid)) {
				FormBase formBase = formProxy.getFormBaseById(fid);
				// Same contract as the report lookup: null phone HTML becomes an empty body, and a
				// blank or unknown fid writes nothing.
				if (formBase != null) {
					String phoneHTML = (formBase.getPhonehtml() == null) ? ""
							: formBase.getPhonehtml();
					ResponseUtil.write(response, phoneHTML);
				}
			}

			OperateLogManager.addOperation(request, "查询表单手机界面HTML", true,
					18);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "查询表单手机界面HTML", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 进入表单编辑界面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toEditForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String action = request.getParameter("action");
		String returnUrl = "error";

		// The extended proxy is used here because this handler needs its current-user and help
		// lookups as well as the form and catalog queries.
		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		try {
			if (!StringUtils.isEmpty(action)) {
				// The insert branch sets nothing, so a new form opens with only the catalogs, the
				// help record and the action on the request.
				if ("insert".equals(action)) {
				}

				// 修改
				if ("modify".equals(action) && !StringUtils.isEmpty(fid)) {
					// For modify, formId carries the existing id so a later save updates that
					// record. The result is dereferenced directly, so a failed lookup lands in the
					// outer catch and the page opens without formBase.
					FormBase modifyFormBase = formProxy.getFormBaseById(fid);
					request.setAttribute("formBase", modifyFormBase);
					request.setAttribute("formId", modifyFormBase.getFid());
				}

				// 复制
				if ("copy".equals(action) && !StringUtils.isEmpty(fid)) {
					FormBase targetFormBase = formProxy.getFormBaseById(fid);
					request.setAttribute("formBase", targetFormBase);
					// For copy, formBase supplies the content but formId is blank. saveForm
					// updates in place only for action modify, so the copy is stored under a new
					// UUID.
					request.setAttribute("formId", "");
				}
			}

			// 查询是否显示用户帮助信息
			try {
				// The help lookup has its own try so that a failure there does not skip loading
				// the catalogs or the success log.
				FormHelp formHelp = new FormHelp();
				String userId = formProxy.getCurrentUserId(request);
				formHelp = formProxy.getUserFormHelp(userId);
				request.setAttribute("formHelp", formHelp);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}

			List<FormCatalog> formCatalogList = formProxy
					.getFormCatalogList();
			request.setAttribute("formCatalogList", formCatalogList);

			OperateLogManager.addOperation(request, "进入表单编辑界面【" + action + "】",
					true, 18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "进入表单编辑界面【" + action + "】",
					false, 18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		// action is set outside the try, so the edit page receives it even when loading failed.
		request.setAttribute("action", action);
		returnUrl = "formedit";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 保存打印表单
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward savePrintForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		String fid = request.getParameter("fid");
		String printWidth = request.getParameter("printWidth");
		String printHeight = request.getParameter("printHeight");
		String printHtml = request.getParameter("printHtml");

		int iprintWidth = 0;
		int iprintHeight = 0;

		try {
			FormBase modifyFormBase = formProxy.getFormBaseById(fid);
			if (modifyFormBase != null) {

				// A form flagged deleted is refused before any print settings are touched.
				if (modifyFormBase.getIsdel() == true) {
					ResponseUtil.writeFailed(response);
					return null;
				}

				try {
					// Parsing stops at the first bad number and keeps what was parsed so far.
					// Width "800" with height "abc" saves 800 and 0, while a bad width saves 0 for
					// both because the height is never parsed.
					iprintWidth = Integer.parseInt(printWidth);
					iprintHeight = Integer.parseInt(printHeight);
				} catch (Exception e) {

				}
				// The print HTML is stored exactly as received, including null when the parameter
				// is absent.
				modifyFormBase.setPrinthtml(printHtml);
				modifyFormBase.setPrintwidth(iprintWidth);
				modifyFormBase.setPrintheight(iprintHeight);

				formProxy.updateFormBase(modifyFormBase);
			}

			// A successful save writes no reply body. Only failures and the deleted case write
			// one, and an unknown fid simply skips the update.
			OperateLogManager.addOperation(request, "保存表单", true,
					18);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "保存表单", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 进入表单打印编辑界面
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toFormPrint(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String returnUrl = "error";
		// Ends up holding each distinct fieldname found in the form HTML, with "#" appended for
		// multi-line fields, and is exposed as fieldsList.
		List<String> fieldsList = new ArrayList<String>();

		// 打印头
		StringBuffer printHead = new StringBuffer();
		// The head is a fixed four-column table of readonly printControl inputs for the flow's
		// header values. It ends by opening the cell that will hold the converted form body, and
		// printFoot closes that cell and the table, so the two must stay balanced.
		printHead
				.append("<TABLE class=FormEditorTable border=0 cellSpacing=0 cellPadding=0><TBODY>");
		printHead.append("<TR style='COLOR: #4b4b4b' bgColor=#fafafa>");
		printHead
				.append("<TD colSpan=4 ><p align='center'><input title='流程标题' class='printControl' readonly id='input_100000' fieldname='流程标题' value='流程标题'/></p></TD></tr>");
		printHead.append("<TR style='COLOR: #4b4b4b' bgColor=#fafafa>");
		printHead
				.append("<TD width='15%' >发&nbsp;起&nbsp;人：</TD>");
		printHead
				.append("<TD width='30%' align=left > <input title='流程发起人' class='printControl' readonly id='input_1000000' fieldname='流程发起人' value='流程发起人'/></TD>");
		printHead.append("<TD width='15%' >发起部门：</TD>");
		printHead
				.append("<TD width='30%'  align=left><input title='发起部门' class='printControl' readonly id='input_1100000' fieldname='发起部门' value='发起部门'/></TD></TR>");
		printHead.append("<TR style='COLOR: #4b4b4b' bgColor=#fafafa>");
		printHead.append("<TD align=left >发起时间：</TD>");
		printHead
				.append("<TD ><input title='发起时间' class='printControl' readonly id='input_1110000' readonly fieldname='发起时间' value='发起时间'/></TD>");
		printHead.append("<TD align=left>&nbsp;</TD>");
		printHead.append("<TD>&nbsp;</TD></TR>");
		printHead.append("<TR style='COLOR: #4b4b4b' bgColor=#fafafa>");
		printHead.append("<TD align=left >重要程度：</TD>");
		printHead
				.append("<TD ><input title='重要程度' class='printControl' id='input_1111000' readonly fieldname='重要程度' value='重要程度'/></TD>");
		printHead.append("<TD align=left >流程类型：</TD>");
		printHead
				.append("<TD ><input title='流程类型' class='printControl' id='input_1111100' readonly fieldname='流程类型' value='流程类型'/></TD></TR>");
		printHead.append("<TR><td colSpan=4 style='margin: 0 auto;'>");

		// 打印尾
		StringBuffer printFoot = new StringBuffer();
		printFoot.append("</td></tr></TBODY></TABLE>");

		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		try {
			// 获取字段内容
			if (!StringUtils.isEmpty(fid)) {
				FormBase formBase = formProxy.getFormBaseById(fid);
				String html = (formBase.getHtml() == null) ? "" : formBase
						.getHtml();

				// This htmlparser pass keeps only tags that carry a fieldname attribute.
				Parser htmlParser = Parser.createParser(html, "UTF-8");
				NodeFilter nodeFilter = new HasAttributeFilter("fieldname");
				// Keying the TreeMap by fieldname keeps one node per name, the last one parsed, so
				// three radio buttons sharing a name give a single field. The HashSet then holds
				// those nodes again in no particular order.
				Map<String, Node> nodesMap = new TreeMap<String, Node>();
				Set<Node> nodesSet = new HashSet<Node>();
				NodeList nodeList = htmlParser.parse(nodeFilter);
				for (Node node : nodeList.toNodeArray()) {
					Tag tag = (Tag) node;
					String key = tag.getAttribute("fieldname");
					nodesMap.put(key, node);
				}
				nodesSet.addAll(nodesMap.values());
				for (Node node : nodesSet) {
					Tag tag = (Tag) node;
					String key = tag.getAttribute("fieldname");
					// 多行文本
					if (tag.getAttribute("extra").equalsIgnoreCase("multiLine")) {
						// A field marked multiLine in its extra attribute gets "#" appended; for
						// example, a field named memo becomes memo#.
						key += "#";
					}
					fieldsList.add(key);
				}

				// The list is replaced by the one CommonUtils.comparecn returns, so the order
				// shown on the page comes from that call.
				fieldsList = CommonUtils.comparecn(fieldsList);

				// 尚无打印HTML时由表单HTML生成
				if (formBase.getPrinthtml() == null) {
					// The generated layout is placed only on the loaded object handed to the page.
					// This handler calls no update, so storing a layout is left to savePrintForm.
					formBase.setPrinthtml(printHead.toString()
							+ formHtml2PrintHtml(formBase.getHtml())
							+ printFoot.toString());
				}

				request.setAttribute("formBase", formBase);
				request.setAttribute("fieldsList", fieldsList);
				request.setAttribute("formId", formBase.getFid());
			}

			OperateLogManager.addOperation(request, "进入表单打印编辑界面", true,
					18);
		} catch (Exception e) {
			OperateLogManager.addOperation(request, "进入表单打印编辑界面", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		returnUrl = "formprint";
		return mapping.findForward(returnUrl);
	}

	/**
	 * 表单编辑HTML转打印HTML页面内容 [1，复选框，取每个名称的第一个控件显示,其余的去除 2，单选框，取每个名称的最后一个控件显示,其余的去除
	 * 3，检查text控件中有无欺骗行为 4，检查textarea控件中有无欺骗行为]
	 * 
	 * @param formHtml
	 * @return
	 */
	private String formHtml2PrintHtml(String formHtml) {
		// Turns editable form HTML into a static print body. Choice groups collapse to one
		// control, every text control becomes readonly and shows its fieldname as placeholder
		// text, and date pickers are dropped.
		Document doc = null;
		Elements els = new Elements();
		Elements elsTmp = new Elements();

		// Jsoup.parse wraps the fragment in a full html/head/body document. The doc.html()
		// returned at the end is that whole document, and it is what gets placed between printHead
		// and printFoot.
		doc = Jsoup.parse(formHtml);

		// -------------------------清除多余的复选框Start-------------------------
		els = doc.getElementsByAttributeValue("type", "checkbox");
		// The map only removes duplicate fieldnames, since key and value are the same; three
		// checkboxes named colour give one entry.
		Map<String, String> checkboxMaps = new HashMap<String, String>();
		for (Element el : els) {
			checkboxMaps.put(el.attr("fieldname"), el.attr("fieldname"));
		}

		Set<String> checks = new HashSet<String>(checkboxMaps.values());
		for (String check : checks) {
			// The group is looked up by fieldname rather than by type, so any other element
			// sharing that name is handled along with the checkboxes.
			elsTmp = doc.getElementsByAttributeValue("fieldname", check);
			for (Element el : elsTmp) {
				try {
					// The element right after each control is removed first. When there is none,
					// nextElementSibling returns null, and the swallowed exception leaves that
					// control neither removed nor converted.
					el.nextElementSibling().remove();
					// The first element of each group survives as a readonly single-line input
					// whose value is its fieldname, and the rest are deleted. For a group a, b, c
					// only a remains.
					if (elsTmp.first() != el) {
						el.remove();
					} else {
						el.removeAttr("type");
						el.tagName("input");
						el.attr("readonly", "true");
						el.attr("extra", "singleLine");
						el.attr("class", "printControl");
						el.attr("value", el.attr("fieldname"));
					}
				} catch (Exception e) {

				}
			}
		}

		// -------------------------清除多余的复选框End-------------------------

		// -------------------------清除多余的单选框Start-------------------------
		els = doc.getElementsByAttributeValue("type", "radio");
		// Radios are grouped the same way, but here the last element of each group is the one
		// kept.
		Map<String, String> radioMaps = new HashMap<String, String>();
		for (Element el : els) {
			radioMaps.put(el.attr("fieldname"), el.attr("fieldname"));
		}

		Set<String> radios = new HashSet<String>(radioMaps.values());
		for (String radio : radios) {
			elsTmp = doc.getElementsByAttributeValue("fieldname", radio);
			for (Element el : elsTmp) {
				try {
					// nextSibling may return a text node rather than an element, and failures in
					// this loop are printed instead of silently skipped.
					el.nextSibling().remove();
					// For radios a, b, c only c remains, converted the same way as the kept
					// checkbox.
					if (elsTmp.last() != el) {
						el.remove();
					} else {
						el.removeAttr("type");
						el.tagName("input");
						el.attr("readonly", "true");
						el.attr("extra", "singleLine");
						el.attr("class", "printControl");
						el.attr("value", el.attr("fieldname"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// -------------------------清除多余的单选框End-------------------------

		// -------------------------文本控件清除欺骗行为-------------------------
		els = doc.getElementsByTag("input");
		// Every input ends up readonly. Classes are compared as whole strings, ignoring case, so
		// "select_cal input" would match none of the branches. The four recognised classes become
		// printControl, and all but systemControl also take their fieldname as value; inputs with
		// other classes keep their class and value.
		for (Element el : els) {
			// 外部数据
			if (el.attr("class").equalsIgnoreCase("input select_formElement")) {
				el.attr("class", "printControl");
				el.val(el.attr("fieldname"));
			}
			// 日期
			else if (el.attr("class").equalsIgnoreCase("input select_cal")) {
				el.attr("class", "printControl");
				el.val(el.attr("fieldname"));
			}
			// 常规文本框
			else if (el.attr("class").equalsIgnoreCase("input")) {
				el.attr("class", "printControl");
				el.val(el.attr("fieldname"));
			}
			// 系统文本框
			else if (el.attr("class").equalsIgnoreCase("systemControl")) {
				el.attr("class", "printControl");
			}

			el.attr("readonly", "true");
		}

		// -------------------------多行文本框清除欺骗行为-------------------------
		els = doc.getElementsByTag("textarea");
		// Textareas are made readonly and mapped like inputs, except that plain "textarea" becomes
		// printtextarea. Their body text is replaced by the fieldname whatever their class.
		for (Element el : els) {
			el.attr("readonly", "true");
			if (el.attr("class").equalsIgnoreCase("textarea")) {
				el.attr("class", "printtextarea");
			} else if (el.attr("class")
					.equalsIgnoreCase("input select_formElement")) {
				el.attr("class", "printControl");
			} else if (el.attr("class").equalsIgnoreCase("input select_cal")) {
				el.attr("class", "printControl");
			} else if (el.attr("class").equalsIgnoreCase("input")) {
				el.attr("class", "printControl");
			}
			el.text(el.attr("fieldname"));
		}

		// -------------------------日期控件清除欺骗行为-------------------------
		els = doc.getElementsByClass("picker");
		// Anything with class picker is deleted outright, after the input and textarea passes.
		for (Element el : els) {
			el.remove();
		}

		return doc.html();
	}

	/**
	 * 保存表单
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveForm(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		String action = request.getParameter("action");
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fname");
		String catalogid = request.getParameter("catalogid");
		String memo = request.getParameter("memo"); // 备注
		String html = request.getParameter("html"); // PC端表单HTML
		String phonehtml = request.getParameter("phonehtml"); // 手机端表单HTML
		String reporthtml = request.getParameter("reporthtml"); // 报表HTML

		// Double quotes in name and memo become single quotes. This runs before the try, so both
		// parameters are required; a missing one throws out of the handler with no reply and no
		// log entry.
		fname = fname.replace("\"", "'");
		memo = memo.replace("\"", "'");

		try {
			// 修改
			if (!StringUtils.isEmpty(fid) && !StringUtils.isBlank(fid)
					&& StringUtils.equals("modify", action)) {
				FormBase modifyFormBase = formProxy.getFormBaseById(fid);
				if (modifyFormBase != null) {

					// A form flagged deleted is never overwritten; the client gets the failed
					// reply.
					if (modifyFormBase.getIsdel() == true) {
						ResponseUtil.writeFailed(response);
						return null;
					}

					modifyFormBase.setFname(fname);
					modifyFormBase.setCatalogid(catalogid);
					// 特殊字符处理
					if (!StringUtils.isEmpty(memo) && !StringUtils.isBlank(memo)) {
						memo = formProxy.processSpecialWordsInContent(memo);
					}
					modifyFormBase.setMemo(memo);
					// The three HTML variants are replaced with whatever was sent, so an absent
					// parameter sets that field to null.
					modifyFormBase.setHtml(html);
					modifyFormBase.setPhonehtml(phonehtml);
					modifyFormBase.setReporthtml(reporthtml);

					formProxy.updateFormBase(modifyFormBase);
				}
			} else {
				FormBase formBase = new FormBase();
				String builder = "";
				// If the current user cannot be resolved, the builder name stays "" and the save
				// continues.
				try {
					String userId = formProxy.getCurrentUserId(request);
					builder = formProxy.getCurrentUserName(userId);
				} catch (Exception e) {
				}

				// New records always get a fresh random UUID, so a copied form never shares its
				// source's id.
				String newFid = UUID.randomUUID().toString();
				formBase.setFid(newFid);
				formBase.setIsdel(false);
				formBase.setFname(fname);
				formBase.setCatalogid(catalogid);
				formBase.setBuiddate(new Date());
				formBase.setBuilder(builder);

				// 特殊字符处理
				if (!StringUtils.isEmpty(memo) && !StringUtils.isBlank(memo)) {
					memo = formProxy.processSpecialWordsInContent(memo);
				}
				formBase.setMemo(memo);

				formBase.setHtml(html);
				formBase.setPhonehtml(phonehtml);
				formBase.setReporthtml(reporthtml);

				formProxy.addFormBase(formBase);

				// The new id is written back only for insert and copy. The modify path writes
				// nothing on success, so that client sees an empty body.
				if (StringUtils.equals("insert", action)) {
					ResponseUtil.write(response, newFid);
				}

				if (StringUtils.equals("copy", action)) {
					ResponseUtil.write(response, newFid);
				}
			}

			OperateLogManager.addOperation(request, "保存表单", true,
					18);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "保存表单", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * Maps each FormBase to a Bean with the six columns of the form list. Catalog id and name come
	 * from a separate catalog lookup per row.
	 */
	private List<Bean> CommonToBeanBySearch(List<FormBase> formList)
			throws Exception {
		FlowFormExtendProxy proxy = new FlowFormExtendProxy();
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames = { "fid", "fname", "memo", "builder",
				"catalogid", "catalogname" };
		BeanWrapper beanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);

		for (FormBase form : formList) {
			Bean bean = null;
			try {
				// A failure creating a bean aborts the whole conversion, and the caller then
				// replies failed.
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}

			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("memo", form.getMemo());
			bean.setString("builder", form.getBuilder());

			FormCatalog catalog = new FormCatalog();
			try {
				// A missing catalog or a failed lookup leaves catalogid and catalogname unset on
				// that row rather than dropping it; the error is only printed.
				catalog = proxy.getFormCatalogById(form.getCatalogid());
				if (catalog != null) {
					bean.setString("catalogid", catalog.getFid());
					bean.setString("catalogname", catalog.getFname());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			resultList.add(bean);
		}

		return resultList;
	}

	/**
	 * 获取表单列表信息
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getFormBaseList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		String fname = request.getParameter("form_fname");
		String catalogid = request.getParameter("form_catalogid");

		Sort sort = new Sort(request);

		// Sorting defaults to fname descending when no sortName is given. A sortName without a
		// sortType passes the null through.
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
			sort.setSortType("desc");
		}

		int startRow = 0;
		int maxRow = 10;
		// Pages are ten rows and numbered from 1: page "3" gives startRow (3-1)*10 = 20, and a
		// missing page starts at 0. This parse sits outside any try, so page must be numeric when
		// present.
		if (StringUtils.isNotEmpty(page)) {
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}

		List<FormBase> formList = new ArrayList<FormBase>();
		int formCount = 0;
		try {
			// The page of rows and the total count use the same catalog and name filters, so the
			// pager stays consistent with the list.
			formList = formProxy.getFormBaseList(catalogid, fname, null, null,
					null, startRow, maxRow, sort);

			formCount = formProxy.getFormListSearchResultNumber(catalogid,
					fname, null, null, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		List<Bean> resultList;
		try {
			resultList = CommonToBeanBySearch(formList);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		// PaginationInfo derives the page index, its neighbours and the result count from the
		// total, the page size and the requested page. These values go into both the form values
		// and the table.
		PaginationInfo pageInfo = new PaginationInfo(request, formCount,
				maxRow, page);
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());

		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("formList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);

		// The reply pairs a form value holding sort and paging state with one table dataset named
		// formList.
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(formListValue);
		try {
			String data = jsResult.toJsonString();

			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * A lighter row mapping for the chooser: only id, name and builder, and no catalog lookup per
	 * row.
	 */
	private List<Bean> CommonToBeanBySearchOnFlowSet(List<FormBase> formList)
			throws Exception {
		List<Bean> resultList = new ArrayList<Bean>();
		String[] propertyNames = { "fid", "fname", "builder" };
		BeanWrapper beanWrapper = BeanWrapperUtil
				.buildBeanWrapper(propertyNames);

		for (FormBase form : formList) {
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}

			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("builder", form.getBuilder());

			resultList.add(bean);
		}

		return resultList;
	}

	/**
	 * 表单选择
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward chooseFormBaseList(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");

		FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

		String fname = request.getParameter("form_fname");
		String catalogid = request.getParameter("form_catalogid");

		// Same sorting, paging, query and JSON layout as getFormBaseList; only the row mapping
		// differs, so the two must be kept in step.
		Sort sort = new Sort(request);

		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
			sort.setSortType("desc");
		}

		int startRow = 0;
		int maxRow = 10;
		if (StringUtils.isNotEmpty(page)) {
			// page "2" gives startRow 10; a missing page starts at 0.
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}

		List<FormBase> formList = new ArrayList<FormBase>();
		int formCount = 0;
		try {
			formList = formProxy.getFormBaseList(catalogid, fname, null, null,
					null, startRow, maxRow, sort);

			formCount = formProxy.getFormListSearchResultNumber(catalogid,
					fname, null, null, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		List<Bean> resultList;
		try {
			resultList = CommonToBeanBySearchOnFlowSet(formList);
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}

		PaginationInfo pageInfo = new PaginationInfo(request, formCount,
				maxRow, page);
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());

		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("formList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);

		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(formListValue);
		try {
			String data = jsResult.toJsonString();

			ResponseUtil.write(response, data);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 表单类型操作[增：insert、删：delete、改：modify]
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward formCatalogAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String action = request.getParameter("action");
		String fname = request.getParameter("fname");
		String fid = request.getParameter("fid");

		try {
			// newFid becomes the reply body. It holds the new UUID after insert, fid after a
			// successful delete or rename, and "" when nothing happened, such as insert or modify
			// with an empty name.
			String newFid = "";
			FlowFormExtendProxy formProxy = new FlowFormExtendProxy();

			if (!StringUtils.isEmpty(action)) {
				if ("insert".equals(action) && !StringUtils.isEmpty(fname)) {
					FormCatalog newFormCatalog = new FormCatalog();
					newFormCatalog.setFname(fname);

					newFid = UUID.randomUUID().toString();
					newFormCatalog.setFid(newFid);
					newFormCatalog.setIsdel(false);

					formProxy.addFormCatalog(newFormCatalog);
				}

				// Errors inside this delete block, including deleteFormCatalog returning false,
				// are absorbed and reply "" under a success log. A catalog already flagged deleted
				// replies failed instead.
				if ("delete".equals(action) && !StringUtils.isEmpty(fid)) {
					boolean isDelSuccess = false;

					try {
						FormCatalog modifyFormCatalog = formProxy
								.getFormCatalogById(fid);
						if (modifyFormCatalog.getIsdel() == true) {
							ResponseUtil.writeFailed(response);
							return null;
						}
						isDelSuccess = formProxy.deleteFormCatalog(fid);
						if (isDelSuccess) {
							newFid = fid;
						}
					} catch (Exception e) {
						e.printStackTrace();
						isDelSuccess = false;
						newFid = "";
					}
				}

				if ("modify".equals(action) && !StringUtils.isEmpty(fid)) {
					FormCatalog modifyFormCatalog = formProxy
							.getFormCatalogById(fid);

					// Unlike delete, an exception from this lookup reaches the outer catch and
					// produces the failed reply and log.
					if (modifyFormCatalog.getIsdel() == true) {
						ResponseUtil.writeFailed(response);
						return null;
					}

					if (!StringUtils.isEmpty(fname)) {
						modifyFormCatalog.setFname(fname);
						formProxy.updateFormCatalog(modifyFormCatalog);

						newFid = fid;
					}
				}
			}

			OperateLogManager.addOperation(request, "表单类型【" + action + "】", true,
					18);
			ResponseUtil.write(response, newFid);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "表单类型【" + action + "】", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 表单帮助
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveUserFormHelp(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		String isShowAgainNextTime = request.getParameter("showAgain");
		// showAgain stays false unless a non-blank user id was found and the parameter parses as
		// true.
		Boolean showAgain = false;

		try {
			FlowFormExtendProxy formProxy = new FlowFormExtendProxy();
			String userId = formProxy.getCurrentUserId(request);

			FormHelp formHelp = null;
			if (!StringUtils.isEmpty(userId) && !StringUtils.isBlank(userId)) {
				formHelp = formProxy.getUserFormHelp(userId);

				try {
					// new Boolean(String) gives true only for "true" in any letter case; null,
					// "yes" or "1" give false.
					showAgain = new Boolean(isShowAgainNextTime);
				} catch (Exception e) {
				}
			}

			// Each user has one help record: a new one with a random id when none was found,
			// otherwise the existing one is updated. A blank userId skips the lookup, so a new
			// record is added under that blank id.
			if (formHelp == null) {// 新增
				formHelp = new FormHelp();
				formHelp.setFid(UUID.randomUUID().toString());
				formHelp.setUserid(userId);
				formHelp.setIsShowAgainNextTime(showAgain);

				formProxy.addFormHelp(formHelp);
			} else {// 修改
				formHelp.setIsShowAgainNextTime(showAgain);
				formProxy.saveFormHelp(formHelp);
			}

			OperateLogManager.addOperation(request, "修改表单使用帮助记录", true,
					18);
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "修改表单使用帮助记录", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	/**
	 * 获取当前用户的用户名、角色名称、部门
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getInitiatorInfo(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) {
		// The reply is built by hand as {user:"…",roler:"…",depts:"…"}. Its keys are unquoted, so
		// it is not strict JSON, and each value passes through processSpecialWordsInContent before
		// being wrapped in quotes. With no current user the reply is just {}.
		StringBuffer info = new StringBuffer();
		info.append("{");

		try {
			FlowFormExtendProxy formProxy = new FlowFormExtendProxy();
			String userId = formProxy.getCurrentUserId(request);
			if (!StringUtils.isEmpty(userId) && !StringUtils.isBlank(userId)) {
				// 用户
				String userName = formProxy.getCurrentUserName(userId);
				info.append("user:\"").append(
						formProxy.processSpecialWordsInContent(userName))
						.append("\"");

				info.append(",");

				// 角色
				HrUser hrUser = HrCache.getInstance().getUser(userId);
				String userRole = "";
				// A user without a role gets roler:"" so the object always has the same three
				// keys.
				if (hrUser.getRoler() != null) {
					userRole = hrUser.getRoler().getFname();
					info.append("roler:\"").append(
							formProxy.processSpecialWordsInContent(userRole))
							.append("\"");
				} else {
					info.append("roler:\"\"");
				}
				info.append(",");

				// 部门
				String depts = FlowFormExtendProxy.getCurrentUserDepts(userId);
				info.append("depts:\"").append(
						formProxy.processSpecialWordsInContent(depts)).append(
						"\"");
			}

			OperateLogManager
					.addOperation(request, "获取发起人相关信息异常", true,
							18);
			// Nothing is written until the object is complete, so an exception before this point
			// yields only the failed reply, never a partial object.
			info.append("}");
			ResponseUtil.write(response, info.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "获取发起人相关信息异常", false,
					18);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}

		return null;
	}

	public ActionForward goPreviewFrom(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String fId = request.getParameter("fId");
		FlowFormProxy ffProxy = new FlowFormProxy();
		FormBase fbase = null;
		try {
			fbase = ffProxy.getFormBaseById(fId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setAttribute("formBase", fbase);
		return mapping.findForward("previewfrom");
	}

}
