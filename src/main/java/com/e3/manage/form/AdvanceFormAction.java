/*
 * Struts dispatch action that manages the admin side of advanced forms: catalogs, form
 * definitions, field lists, permission groups and field permissions. It also turns an uploaded
 * InfoPath .xsn cabinet into editable HTML plus a field list. Each public method reads request
 * parameters, calls AdvanceFormProxy, FlowFormProxy, FlowSetProxy, WorkflowProxy or UploadProxy,
 * and then either forwards to a view with request attributes or writes a raw text or JSON body and
 * returns null. For the .xsn import, the images are extracted first into uploads/formimages/<form
 * id> under the home path. resolveXsn then pulls view1.xsl out of the cabinet, and iteratorElement
 * walks the jsoup tree, swapping each recognised control for a form_infopath placeholder and
 * recording an AdvanceFormField for it. Most write operations log to OperateLogManager once on
 * success and once on failure.
 */
package com.e3.manage.form;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.manager.UploadProxy;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.model.workflow.FlowSetProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AccessoryBase;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.AdvanceFormRights;
import com.e3.orm.e3.AdvanceFormRightsGroup;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfModule;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.ms.util.cab.CabDecoder;
import com.ms.util.cab.CabDecoderInterface;
import com.ms.util.cab.CabFileEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.select.Elements;

/**
 * 高级表单管理Action
 */
public class AdvanceFormAction extends DispatchAction{
	/**
	 * Shared by every method below; stack traces are printed through LogUtil.getErrorStream(log)
	 * instead of being logged directly.
	 */
	private static final Log log = LogFactory.getLog(AdvanceFormAction.class);
    //InfoPath表单中文本框的Class属性
    private static final String INFOPATH_TEXT_CLASS="xdTextBox";
//  InfoPath表单中日期控件的Class属性
    private static final String INFOPATH_DATA_CLASS="xdDTPicker";
//  InfoPath表单中富文本框的Class属性
    private static final String INFOPATH_TEXTAREA_CLASS="xdRichTextBox";
//  InfoPath表单中主扩展表的Class属性
    private static final String INFOPATH_TABLE_CLASS="xdRepeatingTable msoUcTable";
//  InfoPath表单中下拉列表框的Class属性
    private static final String INFORPATH_SELECT_CLASS="xdComboBox xdBehavior_Select";
//  InfoPath表单中复选框的Class属性
    private static final String INFORPATH_SINGLECHECKBOX_CLASS="xdBehavior_Boolean";
    
//  转换文件后缀名
    private static final String INFOPATH_XSL_SUFFIX="xsl";
//  可识别的图片格式
    private static final String IMGEARR[]= {"bmp", "dib", "gif", "jfif", "jpeg", "jpe", "jpg", "png", "tif", "tiff", "ico"};
//  字段拼接字符串常量
    private static final String MAP_JSON_FIELD="fieldMap";
    /**
     * Together with MAP_JSON_FIELD these are the two keys of the map returned by resolveXsn and by
     * resolveFormFieldEdit. Under "htmlMap" is the form HTML. Under "fieldMap" is the field list,
     * already serialised as a JSON string, so clients must parse it a second time.
     */
    private static final String MAP_JSON_HTML="htmlMap";
//  infopath样式
    private static final String INFOPATH_INSER_PROJECT="optionalPlaceholder";
    /**
     * 表单类型
     */
    
  /**
   * 单行文本
   */
    protected static final String FORM_FIELD_SINGLELINE = "singleLine";
  /**
   * 多行文本
   */
    protected static final String FORM_FIELD_MULTILINE = "multiLine";
    
    /**
	 * 数字格式
	 */
    protected static final String FORM_FIELD_NUMLINE = "numLine";
    
  /**
   * 日期选择
   */
    protected static final String FORM_FIELD_DATEPICKER = "datepicker";
    
    /**
   * 下拉单选
   */
    protected static final String FORM_FIELD_RADIO = "radio";
    
    /**
     * 下拉多选
     */
     protected static final String FORM_FIELD_CHECKBOX = "checkbox";
     
     /**
   * 人员选择
   */
    protected static final String FORM_FIELD_SELECTUSER = "selectuser";
    /**
   * 组织结构选择
   */
    protected static final String FORM_FIELD_SELECTDEPT = "selectdept";
    /**
   * 默认当前用户
   */
    protected static final String FORM_FIELD_INITUSER = "inituser";
    /**
   * 默认当前部门
   */
    protected static final String FORM_FIELD_INITDEPT = "initdept";
    
    /**
   * 默认当前日期
   */
    protected static final String FORM_FIELD_INITDATE = "initdate";
    /**
   * 大写货币
   */
    protected static final String FORM_FIELD_UPPCURRENCY = "uppcurrency";
    /**
   * 小写货币
   */
    protected static final String FORM_FIELD_LOWERCURRENCY = "lowercurrency";
    
    /**
   * 枚举
   */
    protected static final String FORM_FIELD_ENUM = "enum";
    
    /**
   * 图片上传
   */
    protected static final String FORM_FIELD_IMGUPLOAD = "imgupload";
    
    /**
   * 混合计算
   */
    protected static final String FORM_FIELD_COMPTEXT = "comptext";
    
    /**
     * 关联事务
     */
      protected static final String FORM_FIELD_RELATEDTEXT = "relatedtext";
    
    
    /**
   * 流水号
   */
    protected static final String FORM_FIELD_SERIALNUM = "serialnum";
    
    /**
   * 当前日
   */
    protected static final String FORM_FIELD_CURRENT_DAY = "current_day";
    
    /**
   * 当前月
   */
    protected static final String FORM_FIELD_CURRENT_MONTH = "current_month";
    
    /**
   * 凭证
   */
    protected static final String FORM_FIELD_VOUCHER = "voucher";
    
  /**
	 * 联动字段（异步）
	 */
    protected static final String FORM_FIELD_LINKAGE = "linkage";
    /**
     * 导向表单Action业务逻辑开始
     */
    /**
     * Description: 跳转表单知识目录列表
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toAdvanceFormCatalogList(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String returnUrl = "error";
	// 调用FlowFormProxy代理
	FlowFormProxy formProxy = new FlowFormProxy();
	// When fstatus is absent the catalog query falls back to the literal "4"; the value is passed
	// through to FlowFormProxy unchanged.
	String fstatus = request.getParameter("fstatus");
	try {
	    // 查询表单目录列表
	    List formCatalogList = formProxy.getFormCatalogList(fstatus == null ? "4"
		    : fstatus);
	    // listToJson returns the items without brackets, so they are wrapped in "[" and "]" here
	    // to give the tree widget a JSON array.
	    String treeDataJson = new StringBuilder("[").append(
		    JsonUtil.listToJson(formCatalogList, null)).append("]").toString();
	    // 设置request对象，服务于html
	    request.setAttribute("treeDataJson", treeDataJson);
	    // 操作日志
	    OperateLogManager.addOperation(request, "进入高级表单管理界面", true,
		    18);
	}
	catch (Exception e) {
	    // 操作日志
	    OperateLogManager.addOperation(request, "进入高级表单管理界面", false,
		    18);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
	// The forward is always this view, even after an exception, so the initial "error" value is
	// never used; on failure the page simply gets no treeDataJson attribute.
	returnUrl = "toAdvanceFormCatalogList";
	return mapping.findForward(returnUrl);
    }
    
    /**
     * Description:  判断是否有重复同名的表单目录名称。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward verificationTypeName(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
		String fname = request.getParameter("fname");
		String fid = request.getParameter("fid");
		try {
		    // 调用FlowFormProxy代理
		    FlowFormProxy formProxy = new FlowFormProxy();
		    // fid is passed along with the name so the proxy can count clashes. The response body
		    // is the literal text "true" when at least one match exists and "false" otherwise; the
		    // client compares those strings.
		    int typeNumber = formProxy.getFormCatalogByName(fid, fname);
		    //大于0表示有重名，设定是否有同名，
		    if(typeNumber >0){
			ResponseUtil.write(response, "true");
		    }else{
			ResponseUtil.write(response, "false");
		    }
		} catch (Exception e) {
		    // 操作失败
		    ResponseUtil.writeFailed(response);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
    }
    
    /**
     * Description: 高级表单目录的增删改
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward formCatalogAction(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	// 获取参数
	String action = request.getParameter("action");
	String fname = request.getParameter("fname");
	String fid = request.getParameter("fid");
	String fstatus = request.getParameter("fstatus");
	try {
	    // The response body is newFid. It is the new UUID after an insert, the same fid after a
	    // successful delete or rename, and an empty string when nothing was changed. An example of
	    // the last case is a delete blocked because the catalog still holds forms.
	    String newFid = "";
	    // 调用FlowFormProxy代理
	    FlowFormProxy formProxy = new FlowFormProxy();
	    // The three action branches are separate ifs rather than else-ifs, but only one string can
	    // match "insert", "delete" or "modify", so at most one branch runs per request.
	    if (StringUtils.isNotEmpty(action)) {
		// 新增
		if ("insert".equals(action) && StringUtils.isNotEmpty(fname)) {
		// 增加的分类名称
		    FormCatalog newFormCatalog = new FormCatalog();
		    newFormCatalog.setFname(fname);
		    // 新类型id
		    newFid = UUID.randomUUID().toString();
		    // 赋新类型id
		    newFormCatalog.setFid(newFid);
		    // 设置逻辑删除为否
		    newFormCatalog.setIsdel(false);
		    if (fstatus != null) {
		    	// A non-numeric fstatus throws NumberFormatException, which the outer catch turns
		    	// into a failed response and a failed log entry.
		    	newFormCatalog.setFstatus(Integer.parseInt(fstatus));
		    }
		    // 增加表单类型
		    formProxy.addFormCatalog(newFormCatalog);
		}
		// 删除
		if ("delete".equals(action) && StringUtils.isNotEmpty(fid)) {
		    // 是否成功标识
		    boolean isDelSuccess = false;
		    try {
		        // 修改的表单类型
		        FormCatalog modifyFormCatalog = formProxy.getFormCatalogById(fid);
		        // A catalog already flagged isdel is rejected immediately with a failed response.
		        // In that case no operation log entry is written.
		        if (modifyFormCatalog.getIsdel()) { // 判断表单类型是否已被逻辑删除
		        	// 操作失败
				     ResponseUtil.writeFailed(response);
				     return null; // 程序返回
		        }
		        // 当前表单类型下包含的表单个数
				int formCount = formTypeContainForm(fid);
				// Deletion is refused while any form still belongs to this catalog. isDelSuccess
				// stays false and newFid stays "", so the client receives an empty body rather
				// than a failure.
				if(formCount > 0){
					isDelSuccess = false;
				}else{
					// 执行删除表单类型的方法
			         isDelSuccess = formProxy.deleteFormCatalog(fid);
			         if (isDelSuccess) {
			        	 newFid = fid;
			         }
				}
		    } catch (Exception e) {
		        	e.printStackTrace();
		        	// 操作成功标识
		    		isDelSuccess = false;
		    		newFid = ""; // 返回空值
		    		// The exception is rethrown after resetting the locals, so the outer catch
		    		// still writes the failed response and logs the failure.
		    		throw e;
		    }
		}    
		// 修改
		if ("modify".equals(action) && StringUtils.isNotEmpty(fid)) {
		    // 修改的表单类型
		    FormCatalog modifyFormCatalog = formProxy.getFormCatalogById(fid);
		    // Same soft-delete guard as the delete branch: renaming a logically deleted catalog is
		    // rejected before any update.
		    if (modifyFormCatalog.getIsdel()) { // 判断表单类型是否已被逻辑删除
		    	// 操作失败
			     ResponseUtil.writeFailed(response);
			     return null; // 程序返回
		    }
		    // With an empty fname the catalog is not touched and the response body is an empty
		    // string.
		    if(StringUtils.isNotEmpty(fname)){
		    	// 修改表单类型 
		    	modifyFormCatalog.setFname(fname);
		    	formProxy.updateFormCatalog(modifyFormCatalog);
		    	// 返回保留
		    	newFid = fid;
		    }
		}
	    }
	    // The success log entry is written even when action is empty or none of the branches
	    // matched.
	    OperateLogManager.addOperation(request, "表单类型【" + action + "】", true,
		    30);
	    // 操作成功
	    ResponseUtil.write(response, newFid);
	    return null;
	} catch (Exception e) {
	    // 操作失败
		ResponseUtil.writeFailed(response);
	    OperateLogManager.addOperation(request, "表单类型【" + action + "】", false,
		    30);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	    return null;
	}
    }
    
    /**
   	 * Description: 查询表单类别下的表单记录数目
   	 * 
   	 * @param fid
   	 *            String(表单类别id)
   	 * @return Int 表单记录数目
   	 */
   	private int formTypeContainForm(String fid) throws Exception {
   		// 初始化AdvanceFormProxy代理类
   		AdvanceFormProxy proxy = new AdvanceFormProxy();
   		// 查询表单记录数目
   		int formCount = proxy.getAdvanceFormListNoDelResultNumber(fid, null, null, null, null, false);
   		// The count comes from the proxy's result-number query with only the catalog id set and
   		// every other filter null or false. Both the delete branch of formCatalogAction and
   		// deleteFormTypeCheck depend on it.
   		return formCount;
   	}
   	
   	
   	/**
	 * Description:删除高级表单类型的时候判断此类型下是否已存在表单，如果存在表单则不允许删除类型。
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteFormTypeCheck(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
			String fid = request.getParameter("fid");
			try {
			    // 表单记录个数
				int formCount = formTypeContainForm(fid);
				// Note the encoding: "0" means the catalog still contains forms and must not be
				// deleted, and "1" means it is empty and may be deleted.
				if(formCount > 0){
					ResponseUtil.write(response, "0");
				}else{
					ResponseUtil.write(response, "1");
				}
		
			} catch (Exception e) {
				// 操作失败
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			return null;
	}
	
	
	/**
	 * Description: 删除表单记录时检查该表单是否已设置流程
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteFormBaseCheck(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		try {
		    // bean代理
		    FlowSetProxy proxy = new FlowSetProxy();
		    
		    // A form counts as bound to a workflow when a WfModule is found by its page id. The
		    // response is "1" when bound and "0" when no module is returned.
		    WfModule wfModule = proxy.getWfModulesByPageId(fid);
		    if(wfModule!=null){
		    	ResponseUtil.write(response, "1");//已设置
		    }else{
		    	ResponseUtil.write(response, "0");//未设置
		    }
		} catch (Exception e) {
		    // 操作失败
		    ResponseUtil.writeFailed(response);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	
	/**
	 * Description:检查高级表单记录是否已被逻辑删除。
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
		    // bean代理
		    AdvanceFormProxy formProxy = new AdvanceFormProxy();
		    // 要检查的表单记录
		    AdvanceFormBase formBase = (AdvanceFormBase) formProxy.getObjectById(
			    AdvanceFormBase.class, fid);
		    // getObjectById is assumed to return a record here; a logically deleted form gives a
		    // failed response, any other form gives a success response.
		    if (formBase.getIsDel()) { // 判断表单记录是否已被逻辑删除
				// 操作失败
			     ResponseUtil.writeFailed(response);
			     return null; // 程序返回
		    }
		    // 操作成功
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
		    // 操作失败
		    ResponseUtil.writeFailed(response);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
    /**
     * Description:删除高级表单记录。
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
		    // bean代理
		    AdvanceFormProxy formProxy = new AdvanceFormProxy();
		    // 要删除的表单记录
		    AdvanceFormBase formBase = (AdvanceFormBase) formProxy.getObjectById(AdvanceFormBase.class, fid);
		    
		    // A form already flagged as deleted is reported as a failure and logged as a failed
		    // deletion without calling deleteForm.
		    if (formBase.getIsDel()) { // 判断要删除的表单记录是否已被逻辑删除
		    	// 操作失败
			     ResponseUtil.writeFailed(response);
			     OperateLogManager.addOperation(request,"删除表单记录", false, 30);
			     return null; // 程序返回
		    }
		    if (formBase != null) {
				formProxy.deleteForm(fid);
			}
		    // 调用FlowFormProxy代理获取表单设置列表(分类删除后重新获取)
		    FlowFormProxy p = new FlowFormProxy();
		    // 查询表单分类
		    List<FormCatalog> formCatalogList = p.getFormCatalogList("4");
		    // 绑定表单分类
			request.setAttribute("formCatalogList", formCatalogList);
		    // The catalog list is re-queried and set as a request attribute, but since the method
		    // writes the response directly and returns null, no view is forwarded to.
		    OperateLogManager.addOperation(request,"删除表单记录", true, 30);
		    // 操作成功
			ResponseUtil.writeSuccess(response);
		} catch (Exception e) {
		    // 操作失败
		    ResponseUtil.writeFailed(response);
		    OperateLogManager.addOperation(request,"删除表单记录", false, 30);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
    }
    
    
    /**
     * Description: 跳转高级表单权限设置首页
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toAdvanceFormRights(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String returnUrl = "error";
	AdvanceFormProxy aFormProxy=new AdvanceFormProxy();
	AdvanceFormBase advanceFormBase = new AdvanceFormBase();
	String formId = StringUtils.trimToEmpty(request
		    .getParameter("formId"));
	try {
		// The form name, id, type and the raw formId parameter are exposed for the rights page. On
		// an exception some attributes may be missing, yet the same view is still forwarded.
		advanceFormBase=(AdvanceFormBase) aFormProxy.getObjectById(AdvanceFormBase.class, formId);
		request.setAttribute("fname", advanceFormBase.getFname());
		request.setAttribute("fid", advanceFormBase.getFid());
		request.setAttribute("formId", formId);
		request.setAttribute("ftype", advanceFormBase.getFtype());
	    OperateLogManager.addOperation(request, "进入高级表单权限管理界面", true,30);
	}
	catch (Exception e) {
	    OperateLogManager.addOperation(request, "进入高级表单权限管理界面", false,30);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
	returnUrl = "toAdvanceFormRights";
	return mapping.findForward(returnUrl);
    }
    
    /**
     * Description: 获取流程节点，绑定的表单，同时绑定当前审批人/结算人的权限。
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward showAdvanceFormWithRights(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String returnUrl = "error";
	AdvanceFormProxy aFormProxy=new AdvanceFormProxy();
	AdvanceFormBase advanceFormBase = new AdvanceFormBase();
	String flowId = StringUtils.trimToEmpty(request
		    .getParameter("flowId"));
	String formId = StringUtils.trimToEmpty(request
		    .getParameter("formId"));
	String isCreateStr = StringUtils.trimToEmpty(request
		    .getParameter("isCreate"));
	// isCreate is false only for a blank value or exactly "false"; any other text, such as "0" or
	// "no", counts as true.
	Boolean isCreate = StringUtils.isBlank(isCreateStr)||StringUtils.equals(isCreateStr, "false")?false:true;
	
	String auditSettleId= StringUtils.trimToEmpty(request
		    .getParameter("auditSettleId"));
	
	try {
		String formHtml="";
		advanceFormBase=(AdvanceFormBase) aFormProxy.getObjectById(AdvanceFormBase.class, formId);
		// 格式化表单中的重复表
		advanceFormBase.setHtml(new AdvanceFormParseUtil().formatRepeTable(advanceFormBase.getHtml()));
		List<AdvanceFormField> fields=aFormProxy.getAdvanceFormFieldListByFormId(formId);
		// Without a workflow instance id the HTML is always rebuilt from the form definition and
		// its fields.
		if(flowId.equals("")){  //没有流程实例时不取流程实例内的表单内容。
			formHtml=new AdvanceFormParseUtil().parseAndReplaceHtml(advanceFormBase,fields);
		}else{
			formHtml="";
			WorkflowProxy wProxy=new WorkflowProxy();
			// With an instance id, the HTML previously saved in the instance's content is
			// preferred, so filled-in values survive between workflow steps.
			WfInstance wfInstance=(WfInstance) wProxy.getObjectById(WfInstance.class,flowId);
			if(wfInstance!=null){
				formHtml=StringUtils.trimToEmpty(wfInstance.getContent());
			}
			// An instance that is missing or has blank content falls back to the freshly parsed
			// definition, the same as the no-flow case.
			if(formHtml.equals("")){  //如果流程实例类此项为空，读取原始form。
				formHtml=new AdvanceFormParseUtil().parseAndReplaceHtml(advanceFormBase,fields);
			}
		}
		// Rights are looked up for this form and the given audit or settle node id; an empty
		// auditSettleId is passed on as "".
		List<AdvanceFormRights> rights = aFormProxy.getAdvanceFormRightsList(formId, auditSettleId);
		// The rights pass runs last, over whichever HTML was chosen above, so permission rules are
		// applied to saved instance content as well as to a fresh form.
		formHtml = new AdvanceFormParseUtil().parseAndReplaceHtmlWithRights(formHtml,advanceFormBase,fields,rights,isCreate);
		request.setAttribute("formHtml",formHtml);
		request.setAttribute("formBase", advanceFormBase);
		request.setAttribute("formId", formId);
		request.setAttribute("ftype", advanceFormBase.getFtype());
	    OperateLogManager.addOperation(request, "高级表单流程节点表单获取", true, 30);
	}
	catch (Exception e) {
	    OperateLogManager.addOperation(request, "高级表单流程节点表单获取", false, 30);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
	returnUrl = "showAdvanceFormWithRights";
	return mapping.findForward(returnUrl);
    }
    
    
    /**
     * Renders a read-only preview of one form. The repeating tables in the stored HTML are
     * reformatted first, and then the preview parser fills in the fields. The preview HTML, the
     * form record, its id and its type go to the showAdvanceForm view, which is forwarded to even
     * when loading fails.
     */
    public ActionForward showAdvanceForm(ActionMapping mapping, ActionForm form,
    	    HttpServletRequest request, HttpServletResponse response) {
    	String returnUrl = "error";
    	AdvanceFormProxy aFormProxy=new AdvanceFormProxy();
    	AdvanceFormBase advanceFormBase = new AdvanceFormBase();
    	String formId = StringUtils.trimToEmpty(request
    		    .getParameter("formId"));
    	
    	try {
    		advanceFormBase=(AdvanceFormBase) aFormProxy.getObjectById(AdvanceFormBase.class, formId);
    		
    		List<AdvanceFormField> fields=aFormProxy.getAdvanceFormFieldListByFormId(formId);
    		// formatRepeTable must run before parseAndReplacePreviewHtml, because the preview
    		// parser reads the HTML from advanceFormBase, not from a local variable.
    		advanceFormBase.setHtml(new AdvanceFormParseUtil().formatRepeTable(advanceFormBase.getHtml()));
    		String formHtml=new AdvanceFormParseUtil().parseAndReplacePreviewHtml(advanceFormBase,fields);
    		request.setAttribute("formHtml",formHtml);
    		request.setAttribute("formBase", advanceFormBase);
    		request.setAttribute("formId", formId);
    		request.setAttribute("ftype", advanceFormBase.getFtype());
    	    OperateLogManager.addOperation(request, "高级表单查看表单预览", true, 30);
    	}
    	catch (Exception e) {
    	    OperateLogManager.addOperation(request, "高级表单查看表单预览", false, 30);
    	    e.printStackTrace(LogUtil.getErrorStream(log));
    	}
    	returnUrl = "showAdvanceForm";
    	return mapping.findForward(returnUrl);
    }
    /**
     * 
     * Description:  新增与编辑时，保存基本信息、字段信息。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveAdvanceForm(ActionMapping mapping, ActionForm form,
  	    HttpServletRequest request, HttpServletResponse response) {
    	AdvanceFormBase advanceFormBase = null;
    	List<AdvanceFormField> list=new ArrayList<AdvanceFormField>();
   		String params = StringUtils.trimToEmpty(request.getParameter("params"));
   		String html = StringUtils.trimToEmpty(request.getParameter("html"));
   		String formId=StringUtils.trimToEmpty(request.getParameter("fid"));
   		String optype=StringUtils.trimToEmpty(request.getParameter("optype"));
   		// Create mode is the default. It is turned off either by optype "update" or, below, by
   		// finding an existing record with this id, so a client that omits optype can still update.
   		boolean isCreate = true;
   		if(optype.equals("update")){
   			isCreate = false;
   		}
   		try {
   		    // bean代理
   		    AdvanceFormProxy aFormProxy = new AdvanceFormProxy();
   		    // 要保存的表单基础信息
   		    advanceFormBase = (AdvanceFormBase) aFormProxy.getObjectById(AdvanceFormBase.class, formId);
   		    if(advanceFormBase!=null){
   		    	isCreate = false;
   		    }else{
   		    	advanceFormBase = new AdvanceFormBase();
   		    }
   		    // params must be a JSON object with a "formbase" object and a "fields" array.
   		    // json-lib's getString and getJSONArray throw when a key is missing, which lands in
   		    // the catch as a failed save.
   		    JSONObject jb = JSONObject.fromObject(params);
   		    JSONObject formbase=jb.getJSONObject("formbase");
   		    // The builder name and build date are stamped only on creation, so later saves keep
   		    // the original author. The user comes from the server session for this HTTP session.
   		    if(isCreate){
   		    	HttpSession session = request.getSession();
   		    	String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
   		    	String userName=HrCache.getInstance().getUser(userId).getFname();
    		    advanceFormBase.setBuilder(userName);
    		    advanceFormBase.setBuilderDate(new Date());
   		    }
   		    advanceFormBase.setIsDel(false);
   		    advanceFormBase.setFid(formId);
   		    advanceFormBase.setFname(StringUtils.trimToEmpty(formbase.getString("fname")));
   		    advanceFormBase.setCatalogId(StringUtils.trimToEmpty(formbase.getString("catalogId")));
   		    // Every "x-small" in the submitted HTML is replaced by "10pt" before it is stored.
   		    html=StringUtils.replace(html,"x-small", "10pt");
   		    advanceFormBase.setHtml(html);
   		    advanceFormBase.setHtmlImg(StringUtils.trimToEmpty(formbase.getString("htmlimg")));
   		    // A blank ftype defaults to 1, which the list view maps to draft; any other value must
   		    // parse as an integer.
   		    advanceFormBase.setFtype(StringUtils.trimToEmpty(formbase.getString("ftype")).equals("")?1:Integer.parseInt(StringUtils.trimToEmpty(formbase.getString("ftype"))));
   		    advanceFormBase.setAccessoryId(StringUtils.trimToEmpty(formbase.getString("accessoryId")));
   		    advanceFormBase.setSerialId(StringUtils.trimToEmpty(formbase.getString("serialId")));
   		    JSONArray jsons=jb.getJSONArray("fields");
   		    int jsonLength=jsons.size();
   		    for(int i=0;i<jsonLength;i++){
   		    	JSONObject tempJson=JSONObject.fromObject(jsons.get(i));
   		    	AdvanceFormField aField=new AdvanceFormField();
   		    	aField.setFid(StringUtils.trimToEmpty(tempJson.getString("fid")));
   		    	aField.setFormId(formId);
   		    	// orderBy is the array index, so the client's field order is kept: the third field
   		    	// in the array gets orderBy 2.
   		    	aField.setOrderBy(i);
   		    	aField.setBinddes(StringUtils.trimToEmpty(tempJson.getString("binddes")));
   		    	aField.setCalculatedes(StringUtils.trimToEmpty(tempJson.getString("calculatedes")));
   		    	aField.setFielddes(StringUtils.trimToEmpty(tempJson.getString("fielddes")));
   		    	aField.setFname(StringUtils.trimToEmpty(tempJson.getString("fname")));
   		    	aField.setFtype(StringUtils.trimToEmpty(tempJson.getString("ftype")));
   		    	aField.setGroupId(StringUtils.trimToEmpty(tempJson.getString("groupId")));
   		    	aField.setInitValue(StringUtils.trimToEmpty(tempJson.getString("initValue")));
   		    	// A blank toatoldes is stored as 0; otherwise it must be an integer string or the
   		    	// whole save fails.
   		    	aField.setToatoldes(StringUtils.trimToEmpty(tempJson.getString("toatoldes")).equals("")?0:Integer.parseInt(StringUtils.trimToEmpty(tempJson.getString("toatoldes"))));
   		    	list.add(aField);
   		    }
   		   // The base record and the full field list are handed over together, along with the
   		   // isCreate flag, so the proxy decides between insert and update.
   		   aFormProxy.batchSaveField(advanceFormBase,list,isCreate);
   		   StringBuffer sb=new StringBuffer();
   		   // The response echoes the id as {"formId":"..."}; the id is inserted without JSON
   		   // escaping.
   		   sb.append("{\"formId\":\"").append(formId).append("\"}");
   		   ResponseUtil.write(response, sb.toString());
   		   OperateLogManager.addManagerOperation(request,"高级表单保存表单基础定义", true, 30);
   		   // 操作成功
   		   return null;
   		} catch  (Exception e) {
   		   e.printStackTrace(LogUtil.getErrorStream(log));
   		   // 操作失败
   		   ResponseUtil.writeFailed(response);
   		   OperateLogManager.addManagerOperation(request,"高级表单保存表单基础定义", false, 30);
   		}
		return null;
    }
    
    /**
     * Description: 获取权限组列表、权限字段列表。
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getAdvanceFormRightsList(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
    	AdvanceFormProxy aProxy=new AdvanceFormProxy();
    	String formId= StringUtils.trimToEmpty(request.getParameter("formId"));
    	try{
    		List<AdvanceFormRightsGroup> groups=new ArrayList<AdvanceFormRightsGroup>();
    		groups=aProxy.getAdvanceFormRightsGroupList(formId);
    		List<AdvanceFormField> fieldList =new ArrayList<AdvanceFormField>();
    		fieldList=aProxy.getAdvanceFormFieldListByFormId(formId);
    		
    		List<AdvanceFormField>  formFields=new ArrayList<AdvanceFormField>();
    		// Fields with an empty group id belong to the main form. The others are grouped by
    		// group id, one list per repeating table, so for example two fields in group G1 give
    		// repeat_fields {G1:[f1,f2]}.
    		Map<String,List<AdvanceFormField>> repeatFields=new HashMap<String,List<AdvanceFormField>>();
    		Set<String> repeatTables=new HashSet<String>();
    		for(AdvanceFormField field:fieldList){
    			if(StringUtils.trimToEmpty(field.getGroupId()).equals("")){
    				formFields.add(field);
    			}else{
    				repeatTables.add(field.getGroupId());
    			}
    		}
    		for(String groupId:repeatTables){
    			List<AdvanceFormField> list=new ArrayList<AdvanceFormField>();
    			for(AdvanceFormField advanceFormField:fieldList){
    				// The inner scan runs over the whole field list once per group id, so the cost
    				// is fields times groups; the order inside each group follows the proxy's
    				// field order.
    				if(advanceFormField.getGroupId().equals(groupId)){
    					list.add(advanceFormField);
    				}
    			}
    			repeatFields.put(groupId, list);
    		}
    		List<AdvanceFormRights> rights=new ArrayList<AdvanceFormRights>();
    		rights=aProxy.getAdvanceFormRightsList(formId, null);
    		Map<String,Object> map=new HashMap<String,Object>();
    		map.put("groups", groups);
    		map.put("form_fields", formFields);
    		map.put("repeat_tables", repeatTables);
    		map.put("repeat_fields", repeatFields);
    		map.put("field_right", rights);
    		// json-lib serialises the entity lists and the repeat_tables set into one object with
    		// keys groups, form_fields, repeat_tables, repeat_fields and field_right.
    		JSONObject jsonObj=JSONObject.fromObject(map);
       	    String data=jsonObj.toString();
    		ResponseUtil.write(response,data);
    	}catch(Exception e){
    		// 操作失败
    		ResponseUtil.writeFailed(response);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    	}
    	return null;
    	
    }
    /**
     * 
     * Description: 获取权限列表。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getAdvanceFormRights(ActionMapping mapping, ActionForm form,
    	    HttpServletRequest request, HttpServletResponse response) {
        	AdvanceFormProxy aProxy=new AdvanceFormProxy();
        	String formId= StringUtils.trimToEmpty(request.getParameter("formId"));
        	try{
        		List<AdvanceFormRights> rights=new ArrayList<AdvanceFormRights>();
        		// The null second argument asks for rights without an audit or settle node filter,
        		// the same call used by getAdvanceFormRightsList.
        		rights=aProxy.getAdvanceFormRightsList(formId, null);
        		Map<String,Object> map=new HashMap<String,Object>();
        		map.put("field_right", rights);
        		JSONObject jsonObj=JSONObject.fromObject(map);
           	    String data=jsonObj.toString();
        		ResponseUtil.write(response,data);
        	}catch(Exception e){
        		// 操作失败
        		ResponseUtil.writeFailed(response);
        		e.printStackTrace(LogUtil.getErrorStream(log));
        	}
        	return null;
    }
    /**
     * Description: 异步获取权限组。
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward getAdvanceFormRightsGroup(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
    	AdvanceFormProxy aProxy=new AdvanceFormProxy();
    	String formId= StringUtils.trimToEmpty(request.getParameter("formId"));
    	try{
    		List<AdvanceFormRightsGroup> groupsList=new ArrayList<AdvanceFormRightsGroup>();
    		groupsList=aProxy.getAdvanceFormRightsGroupList(formId);
    		StringBuffer sb=new StringBuffer();
    		sb.append("[");
    		// i counts the groups written so far, and a comma is added only while i is below the
    		// list size. Three groups give "{..},{..},{..}"; an empty list gives "[]".
    		int i=1;
    		for(AdvanceFormRightsGroup group:groupsList){
    			// The name goes through JSONUtils.quote, which adds the surrounding quotes and
    			// escapes; the id is placed inside literal quotes as is.
    			sb.append("{\"name\":").append(JSONUtils.quote(StringUtils.trimToEmpty(group.getFname()))).append(",\"value\":\"").append(StringUtils.trimToEmpty(group.getFid())).append("\"}");
    			if(i<groupsList.size()){
    				sb.append(",");
    			}
    		    i++;
    		}
    		sb.append("]");
    		ResponseUtil.write(response,sb.toString());
    	}catch(Exception e){
    		// 操作失败
    		ResponseUtil.writeFailed(response);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    	}
    	return null;
    }
    
    /**
     * Description: 新增权限组
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward addAdvanceFormRightsGroup(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
    	String formId= StringUtils.trimToEmpty(request.getParameter("formid"));
    	String fname=StringUtils.trimToEmpty(request.getParameter("fname"));
    	try{
    		AdvanceFormRightsGroup advanceFormRightsGroup=new AdvanceFormRightsGroup();
    		// The group gets a fresh UUID here, not from the proxy, so the id returned to the
    		// client is known before the save.
    		advanceFormRightsGroup.setFid(UUID.randomUUID().toString());
    		advanceFormRightsGroup.setFname(fname);
    		advanceFormRightsGroup.setFormId(formId);
    		advanceFormRightsGroup.setBuildDate(new Date());
    		AdvanceFormProxy advanceFormProxy=new AdvanceFormProxy();
    		// saveRightGroup returns a rights list, which is sent back next to the new group so
    		// the client can refresh its permission grid in one round trip.
    		List<AdvanceFormRights> rights=advanceFormProxy.saveRightGroup(advanceFormRightsGroup);
    		Map<String,Object> map=new HashMap<String,Object>();
    		map.put("right_group", advanceFormRightsGroup);
    		map.put("field_right", rights);
    		JSONObject obj=JSONObject.fromObject(map);
    		ResponseUtil.write(response, obj.toString());
    		OperateLogManager.addManagerOperation(request,"高级表单添加权限组", true, 30);
    	}catch (Exception e) {
    		ResponseUtil.writeFailed(response);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		OperateLogManager.addManagerOperation(request,"高级表单添加权限组", false, 30);
		}
    	return null;
    }
    /**
     * 
     * Description: 删除权限组。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward deleteAdvanceFormRightsGroup(ActionMapping mapping, ActionForm form,
    	    HttpServletRequest request, HttpServletResponse response) {
    	
    	String fid= StringUtils.trimToEmpty(request.getParameter("fid"));
    	try{
    		AdvanceFormProxy advanceFormProxy=new AdvanceFormProxy();
    		// The response is an empty body on success; the log text used here is the same one as
    		// when adding a group.
    		advanceFormProxy.deleteRightGroup(fid);
    		ResponseUtil.write(response, "");
    		OperateLogManager.addManagerOperation(request,"高级表单添加权限组", true, 30);
    	}catch (Exception e) {
    		ResponseUtil.writeFailed(response);
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		OperateLogManager.addManagerOperation(request,"高级表单添加权限组", false, 30);
		}
    	return null;
    }
    /**
     * 
     * Description: 保存字段权限。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward saveAdvanceFormRights(ActionMapping mapping, ActionForm form,
    	    HttpServletRequest request, HttpServletResponse response) {
		String params = StringUtils.trimToEmpty(request.getParameter("field_rights"));
		try {
		    JSONObject jb = JSONObject.fromObject(params);
		    JSONArray jsons=jb.getJSONArray("rights");
   		    int jsonLength=jsons.size();
   		    List<AdvanceFormRights> list=new ArrayList<AdvanceFormRights>();
   		    for(int i=0;i<jsonLength;i++){
   		    	JSONObject tempJson=JSONObject.fromObject(jsons.get(i));
   		    	AdvanceFormRights right=new AdvanceFormRights();
   		    	// fid is taken untrimmed, unlike the other properties; each right keeps the id the
   		    	// client sent.
   		    	right.setFid(tempJson.getString("fid"));
   		    	right.setFieldId(StringUtils.trimToEmpty(tempJson.getString("fieldId")));
   		    	right.setGroupId(StringUtils.trimToEmpty(tempJson.getString("groupId")));
   		    	right.setFormId(StringUtils.trimToEmpty(tempJson.getString("formId")));
   		    	right.setRightdes(StringUtils.trimToEmpty(tempJson.getString("rightdes")));
   		    	list.add(right);
   		    }
   		    // An empty rights array skips the proxy call entirely, but the client still receives
   		    // "{}" and a success log entry.
   		    if(list.size()>0){
   		    	AdvanceFormProxy advanceFormProxy=new AdvanceFormProxy();
   		    	advanceFormProxy.saveRights(list);
   		    }
   		    ResponseUtil.write(response, "{}");
   		    OperateLogManager.addManagerOperation(request,"高级表单保存字段权限", true, 30);
		} catch (Exception e) {
		    // 操作失败
		    ResponseUtil.writeFailed(response);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		    OperateLogManager.addManagerOperation(request,"高级表单保存字段权限", false, 30);
		}
		return null;
    }
    
    /**
	 * Description: 导向表单查询列表
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getAdvanceFormBaseList(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
		// 参数
		String page = request.getParameter("page"); // 当前页
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// 调用代理
		AdvanceFormProxy formProxy = new AdvanceFormProxy();
		// 获取查询条件
		String fname = request.getParameter("form_fname");
		String catalogid=request.getParameter("form_catalogid");
		String ftype = request.getParameter("ftype"); // 表单状态
		// A missing ftype parameter searches with type 0. A present but non-numeric one throws
		// before the try block, so the exception is not caught in this method.
		int fType=0;
		if(ftype!=null){
			fType=Integer.parseInt(ftype);
		}
		Sort sort = new Sort(request);
		// Without a client sort the list is ordered by fname descending.
		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
		    sort.setSortType("desc");
		}
		// 分页参数
		int startRow = 0;
		int maxRow = 10;
		// 当前页大于1时
		if (StringUtils.isNotEmpty(page)) {
		    // Pages are 1-based with a fixed size of 10: page "3" gives startRow (3-1)*10 = 20; an
		    // empty page starts at row 0.
		    startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		List<AdvanceFormBase> formList=new ArrayList<AdvanceFormBase>();
		// 表单个数
		int formCount = 0;
		
		try {
			// The page of rows and the total count come from two queries with the same filters, so
			// the pager total matches the rows shown.
			formList = formProxy.getAdvanceFormBaseList(catalogid, fname, fType, null, null, null, startRow, maxRow, sort);
			
		    formCount = formProxy.getAdvanceFormListSearchResultNumber(catalogid, fname, fType, null, null, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// 转换成列表格式，设定列
		List<Bean> resultList = null;
		try {
			resultList = CommonToBeanBySearch(formList);
		} catch (Exception e1) {
			// 操作失败
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		// 分页信息
		PaginationInfo pageInfo = new PaginationInfo(request, formCount, maxRow, page);
		// 构建分页FormValue
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());
		// 构建TableValue
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("formList"); // 表格数据名
		formListValue.setTableDatas(resultList); // 表格数据集
		formListValue.setPageInfos(pageInfo); // 分页信息
		formListValue.setSort(sort);
		// 构建返回格式Json对象
		JsonResult jsResult = new JsonResult();
		jsResult.setFormValue(formValue);
		jsResult.addTableValue(formListValue);
	
		try {
		    String data = jsResult.toJsonString();
		    ResponseUtil.write(response, data);
		} catch (Exception e) {
		    // 操作失败
			ResponseUtil.writeFailed(response);
		    e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
    }
    
	/**
     * Description: 表单列表公用列表化设定列方法
     * 
     * @param formList
     *            List<AdvanceFormBase>(当前页的表单列表)
     * @return List<Bean>
     */
    private List<Bean> CommonToBeanBySearch(List<AdvanceFormBase> formList) throws Exception {
	    AdvanceFormProxy proxy=new AdvanceFormProxy();
		List<Bean> resultList = new ArrayList<Bean>();
	
		// 列设置
		String[] propertyNames = new String[] { "fid", "fname", "memo", // 备注
			"builder", "catalogid", "catalogname", "ftype", "action" };
		// The wrapper defines the eight column names each Bean may hold; values set later under
		// other names would not be columns.
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		// 列绑定数据
		for (AdvanceFormBase form : formList) {
		    Bean bean = null;
		    try {
			bean = beanWrapper.getBean("form");
		    } catch (Exception e) {
		    	throw e; // 抛出异常
		    }
		    // 1草稿，2已发布，3停用
		    String ftype="";
		    // Type codes are mapped to labels: 1 draft, 2 published, 3 disabled. Any other code
		    // leaves the label empty, while the action column still gets the raw number.
		    switch (form.getFtype()) { 
			case 1:
			    ftype = "草稿";
			    break;
			case 2:
			    ftype = "已发布";
			    break;
		    case 3:
			    ftype = "停用";
	    }
		// 设置表单id
		    bean.setString("fid", form.getFid());
		    bean.setString("fname", form.getFname());
		    bean.setString("memo", "");
		    bean.setString("builder", form.getBuilder());
		    bean.setString("ftype", ftype);
		    // action carries the numeric type as text, for example "2", so the client can pick
		    // which buttons to show without parsing the label.
		    bean.setString("action", form.getFtype()+"");
		    
		    FormCatalog catalog=new FormCatalog();
		    try {
		    	// A failed catalog lookup is printed and ignored, so the row is still added with
		    	// empty catalog columns instead of failing the whole page.
		    	catalog  = (FormCatalog) proxy.getObjectById(FormCatalog.class, form.getCatalogId());
		    	if(catalog!=null){
				    bean.setString("catalogid", catalog.getFid());
				    bean.setString("catalogname", catalog.getFname());
				}
		    }catch (Exception e) {
		    	e.printStackTrace();
		    }
		    resultList.add(bean);
		}
		return resultList;
    }

    /**
     * Description: 删除表单
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward deleteAdvanceFormSet(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String fid = request.getParameter("formid");
	
	try {
		AdvanceFormProxy adProxy=new AdvanceFormProxy();
		// This deletes by formid without the logical-delete check used in deleteFormBase; the
		// literal body {success:true} is written on success.
		adProxy.deleteForm(fid);
	    // 操作成功
	    ResponseUtil.write(response, "{success:true}");
	    OperateLogManager.addManagerOperation(request,"高级表单删除表单", true,30);
	} catch (Exception e) {
	    // 操作失败
		ResponseUtil.writeFailed(response);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	    OperateLogManager.addManagerOperation(request,"高级表单删除表单", false,30);
	}
	return null;
    }
    
    /**
     * Description:复制高级表单定义，包括基本信息、字段、权限组和字段权限。
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward copyAdvanceFormSet(ActionMapping mapping, ActionForm form,
    	    HttpServletRequest request, HttpServletResponse response) {
    	String formId = request.getParameter("formid");
    	
    	try {
    		AdvanceFormProxy advanceFormProxy=new AdvanceFormProxy();
    		// The copy gets a new form id, and every field, group and right gets a new UUID too,
    		// so the copy shares no ids with the source form.
    		String newFid = UUID.randomUUID().toString();
    		AdvanceFormBase advanceFormBase=(AdvanceFormBase) advanceFormProxy.getObjectById(AdvanceFormBase.class, formId);
    		advanceFormBase.setFid(newFid);
    		advanceFormBase.setFname("复制 "+advanceFormBase.getFname());
    		String html=advanceFormBase.getHtml();
    		List<AdvanceFormField> fields=advanceFormProxy.getAdvanceFormFieldListByFormId(formId);
    		String newFiedId=null;
    		// All old-to-new field ids are collected before any rewriting. A computed field's
    		// expression may refer to fields later in the list, and those must already have their
    		// new ids in the map.
    		Map<String,String> fieldmap=new HashMap<String,String>();
    		for(AdvanceFormField advanceFormField:fields){
    			newFiedId = UUID.randomUUID().toString();
    			fieldmap.put(advanceFormField.getFid(), newFiedId);
    		}
    		for(AdvanceFormField advanceFormField:fields){
    			String tmpFielddes=advanceFormField.getFielddes();
    			advanceFormField.setFormId(newFid);
    			// Field ids appear literally in the stored HTML, so each old id is string-replaced
    			// by its new one; this relies on the UUIDs not occurring anywhere else in the
    			// text.
    			html=html.replace(advanceFormField.getFid(), fieldmap.get(advanceFormField.getFid()));
    			// Only computed (comptext) fields have their fielddes rewritten, since that text
    			// refers to other fields by id; every key found in it is swapped for its new id.
    			if(advanceFormField.getFtype().equals(FORM_FIELD_COMPTEXT)){
    			    for(String key:fieldmap.keySet()){
            			if(tmpFielddes.indexOf(key)>-1){
            				tmpFielddes=tmpFielddes.replace(key, fieldmap.get(key));
            			}
            		}
    			}
    			advanceFormField.setFielddes(tmpFielddes);
    			// The id is changed last because getFid() is still the lookup key in the lines
    			// above.
    			advanceFormField.setFid(fieldmap.get(advanceFormField.getFid()));
    		}
    		advanceFormBase.setHtml(html);
    		List<AdvanceFormRightsGroup> groups= advanceFormProxy.getAdvanceFormRightsGroupList(formId);
    		Map<String,String> groupmap= new HashMap<String,String>();
    		// Groups are remapped the same way, and their build date is reset to now.
    		for(AdvanceFormRightsGroup advanceFormRightsGroup:groups){
    			String newGroupId= UUID.randomUUID().toString();
    			groupmap.put(advanceFormRightsGroup.getFid(), newGroupId);
    			advanceFormRightsGroup.setFormId(newFid);
    			advanceFormRightsGroup.setFid(newGroupId);
    			advanceFormRightsGroup.setBuildDate(new Date());
    		}
    		List<AdvanceFormRights> rights=advanceFormProxy.getAdvanceFormRightsList(formId, null);
    		// Rights move to the new form through both maps. A right whose field or group id is
    		// not in a map ends up with a null reference, because Map.get returns null for missing
    		// keys.
    		for(AdvanceFormRights advanceFormRights:rights){
    			advanceFormRights.setFid(UUID.randomUUID().toString());
    			advanceFormRights.setFormId(newFid);
    			advanceFormRights.setFieldId(fieldmap.get(advanceFormRights.getFieldId()));
    			advanceFormRights.setGroupId(groupmap.get(advanceFormRights.getGroupId()));
    		}
    		// The base record, fields, groups and rights are handed to the proxy in a single call.
    		advanceFormProxy.saveCopy(advanceFormBase,fields,groups,rights);
    		request.setAttribute("fid", newFid);
    	    // 操作成功
    		ResponseUtil.write(response, newFid);
    		OperateLogManager.addOperation(request, "复制高级表单", true, 30);
    	} catch (Exception e) {
    		OperateLogManager.addOperation(request, "复制高级表单", false, 30);
    	    // 操作失败
    		ResponseUtil.writeFailed(response);
    	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
    	// The new id has already been written to the response, so the forward result is not needed
    	// by the client.
    	return mapping.findForward(null);
    }
    
    /**
     * Description: 跳转高级表单编辑界面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toAdvanceFormSetEdit(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String returnUrl = "error";
	String fid = request.getParameter("fid");
	AdvanceFormProxy aProxy=new AdvanceFormProxy();
	try {
		AdvanceFormBase advanceFormBase=(AdvanceFormBase) aProxy.getObjectById(AdvanceFormBase.class, fid);
		// 要设置的表单型记录id
		request.setAttribute("fid", fid);
		request.setAttribute("formBase", advanceFormBase);
		
		FlowFormProxy formProxy = new FlowFormProxy();
		// 查询表单目录
		FormCatalog formCatalog = formProxy.getFormCatalogById(advanceFormBase.getCatalogId());
		// 绑定表单目录
	    request.setAttribute("formCatalog", formCatalog);
	    StringBuffer accessoryHtml=new StringBuffer();
	    //获取附件相关信息
	    if(!StringUtils.trimToEmpty(advanceFormBase.getAccessoryId()).equals("")){
	    	UploadProxy uploadProxy = new UploadProxy();
			AccessoryBase accessory = uploadProxy.getAccessoryById(advanceFormBase.getAccessoryId());
			if(accessory != null){
			    // The accessory link calls download() with the accessory id between
			    // backslash-escaped quotes; only the display name is HTML-escaped, and the file
			    // size follows in brackets.
			    accessoryHtml.append("<a style='vertical-align: top;' href='javascript:download(\\\"").append(accessory.getFid()).append("\\\")'>").append(StringEscapeUtils.escapeHtml(accessory.getLogicName())).append("</a>")
			    .append("&nbsp;&nbsp;(").append(accessory.getFsize()).append(")");
			}
	    }
	    List<FormCatalog> formCatalogList = formProxy.getFormCatalogList("4");
		request.setAttribute("formCatalogList", formCatalogList);
		request.setAttribute("accessoryHtml",accessoryHtml.toString());
	    // 操作日志
	    OperateLogManager.addOperation(request, "进入高级表单编辑界面", true,
		    30);
	    // returnUrl is set only after every lookup succeeds; any exception leaves it at "error"
	    // and logs a blank description.
	    returnUrl = "toAdvanceFormSetEdit";
	} catch (Exception e) {
	    // 操作日志
	    OperateLogManager.addOperation(request, " ", false,
		    30);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
	return mapping.findForward(returnUrl);
    }
    
    /**
     * 解析数据库数据
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings("unchecked")
	public ActionForward resolveFormFieldEdit(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
    	String fid=request.getParameter("fid");
    	try{
	    	AdvanceFormProxy aProxy=new AdvanceFormProxy();
			AdvanceFormBase advanceFormBase=(AdvanceFormBase) aProxy.getObjectById(AdvanceFormBase.class, fid);
			Map<String,Object> map=new HashMap<String,Object>();
			// The raw stored HTML is returned unparsed, together with the ordered field list
			// serialised as a "fields" table, so the editor can rebuild its state.
			map.put(MAP_JSON_HTML, advanceFormBase.getHtml());
			List<AdvanceFormField> list=aProxy.getAdvanceFormFieldListByFormId(fid);
			TableValue tableValue=new TableValue();
			tableValue.setDatasetName("fields");
			tableValue.setTableDatas(list);
			JsonResult jsonResult=new JsonResult();
			jsonResult.addTableValue(tableValue);
			map.put(MAP_JSON_FIELD, jsonResult.toJsonString());
			JSONObject jsonObject=JSONObject.fromObject(map);
			ResponseUtil.write(response, jsonObject.toString());
    	}catch(Exception e){
    		e.printStackTrace(LogUtil.getErrorStream(log));
    		ResponseUtil.writeFailed(response);
    	}
		return mapping.findForward(null);
    }
    
    /**
     * Description: 跳转高级表单设置界面
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward toAdvanceFormSet(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
	String returnUrl = "error";
	String catalogId = request.getParameter("catalogId");
	// 调用FlowFormProxy代理
	FlowFormProxy formProxy = new FlowFormProxy();
	try {
		FormCatalog formCatalog = formProxy.getFormCatalogById(catalogId);
		request.setAttribute("formCatalog", formCatalog);
		List<FormCatalog> formCatalogList = formProxy.getFormCatalogList("4");
		request.setAttribute("formCatalogList", formCatalogList);
		// A fresh UUID is handed to the new-form page before any record exists; later uploads and
		// saveAdvanceForm use it as the form id.
		String fid = UUID.randomUUID().toString();
		request.setAttribute("fid", fid);
	   // 操作日志
	    OperateLogManager.addOperation(request, "进入高级表单设置界面", true,
		    30);
	    returnUrl = "toAdvanceFormSet";
	} catch (Exception e) {
	    // 操作日志
	    OperateLogManager.addOperation(request, " ", false,
		    30);
	    e.printStackTrace(LogUtil.getErrorStream(log));
	}
	return mapping.findForward(returnUrl);
    }
    /**
     * Description: 解析xsn文件
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward resolveFormField(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		UploadProxy proxy = new UploadProxy();
		// 通过当前个表单ID获取附件ID,根据附件ID获取物理路径
		List<AccessoryBase> accessorys = proxy.getAccessorys(fid);
		String accessoryId="";
		if (accessorys != null) {
		    // Only the first accessory attached to this form id is used; a non-null list is
		    // assumed to hold at least one entry.
		    AccessoryBase accessoryBase = accessorys.get(0);
		    // 赋新就附件ID
		    accessoryId = accessoryBase.getFid();
		    // 附件物理路径
		    String sourceFilePathName = accessoryBase.getFilePath();
		    // The extension test is a substring match on the text after the last dot, so "xsn"
		    // passes, while a path with no dot is checked as a whole.
		    String fileSign=StringUtils.substring(sourceFilePathName, sourceFilePathName.lastIndexOf(".")+1);
		    if(!(StringUtils.contains(fileSign, "xsn"))){
		    	// 操作失败
				ResponseUtil.writeFailed(response);
				return null;
		    }
		    File file = new File(sourceFilePathName);
		    // The stored path is tried as given first. If that file does not exist,
		    // ServerConfig.HOMEPATH is put in front by plain string concatenation, so the stored
		    // path must start with a separator when it is relative.
		    if (!file.exists()) { // 判断附件是否存在，如果在不存在则执行读取HOMEPATH目录下的文件
				// 文件路径
		    	sourceFilePathName = ServerConfig.HOMEPATH + sourceFilePathName;
				file = new File(sourceFilePathName);
				if (!file.exists()) {  // 如果文件不存在
					// 操作失败
					 ResponseUtil.writeFailed(response);
					 return null;
				}
		    }
			    // 解析xsn图片文件
				StringBuffer imgPath = new StringBuffer(ServerConfig.HOMEPATH).append(File.separator).append("uploads").append(File.separator).append("formimages").append(File.separator).append(fid);
				File imgFile=new File(imgPath.toString());
				if(!imgFile.exists()){
					imgFile.mkdirs();
				}
				// 输出图片系列操作
			    try {
					// Images are extracted before the HTML is parsed; a failure here stops the
					// request before any HTML or fields are produced.
					outXsnImg(file, imgPath.toString());
				} 
			    catch (Exception e) {
			    	e.printStackTrace(LogUtil.getErrorStream(log));
			    	// 操作失败
			    	ResponseUtil.writeFailed(response);
			    	return null;
				}
			    // 解析xsn内的html及字段
			    try {
			    	// resolveXsn gives new UUIDs to fields and table cells on every call, so
			    	// re-running the import for the same form produces different field ids.
			    	Map<String,String> map=resolveXsn(file, fid);
			    	JSONObject jsonObject=JSONObject.fromObject(map);
			    	AdvanceFormProxy proxy2=new AdvanceFormProxy();
			    	AdvanceFormBase aBase=(AdvanceFormBase) proxy2.getObjectById(AdvanceFormBase.class, fid);
			    	// When the form record already exists, it is linked to the accessory just
			    	// parsed; if no record exists yet the link is not stored here.
			    	if(aBase!=null){
			    		aBase.setAccessoryId(accessoryId);
			    		proxy2.updateObject(aBase);
			    	}
				    ResponseUtil.write(response, jsonObject.toString());
				} catch (Exception e) {
					 e.printStackTrace(LogUtil.getErrorStream(log));
					 // 操作失败
					 ResponseUtil.writeFailed(response);
				}
		 }
		// The response is already written; the forward value is not used by the caller.
		return mapping.findForward(null);
    }
    
    /**
     * 解析xsn文件
     * 1 读取压缩包内的正式html文件。（view1.xsl）
     * 2 解析带有关键信息的程序段。（<form_infpath></form_infopath>）
     * 3 封装JSon数据。
     * @param file
     * @param fid 表单ID
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	private Map<String,String>  resolveXsn(File file,String fid) throws Exception{
    	// The cabinet entry is buffered fully in memory by readFromArchive, so the stream closed
    	// in finally does not depend on the .xsn file handle.
    	InputStream in=null;
    	Map<String,String> map=null;
    	try{
    		map=new HashMap<String,String>();
        	SAXReader reader=new SAXReader();
        	// 禁止解析外部实体
        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        	// The entry name is matched exactly and is case-sensitive; if the cabinet has no
        	// "view1.xsl", the stream is empty and reader.read fails.
        	in=readFromArchive(file,"view1.xsl");
        	Document document=reader.read(in);
        	Element root=document.getRootElement();
        	String html="";
        	int sign=0;
        	// Only direct "template" children of the XSL root are searched. The first child node
        	// of any template whose XML contains "<head>" is taken as the page, and both loops
        	// stop at that node.
        	Iterator<Element> templates=root.elementIterator("template");
        	while(templates.hasNext()){
        		Element element=templates.next();
        		int size=element.nodeCount();
        		for(int j=0;j<size;j++){
        			Node node=element.node(j);
        			html=node.asXML();
        			// If no node contains "<head>", html ends up as the XML of the last node
        			// inspected, or "" when there are no templates at all.
        			if(StringUtils.contains(html, "<head>")){
        				sign=1;
        				break;
        			}
        		}
        		if(sign==1){
        			break;
        		}
        	}
        	// jsoup repairs the XSL fragment into a full document, so "html" elements exist even
        	// when the fragment had none.
        	org.jsoup.nodes.Document doc = Jsoup.parse(html);
        	Elements elements=doc.getElementsByTag("html");
        	Iterator<org.jsoup.nodes.Element> iterator=elements.iterator();
        	List<AdvanceFormField> fields=new ArrayList<AdvanceFormField>();
        	while(iterator.hasNext()){
        		org.jsoup.nodes.Element element=iterator.next();
        		// Each html element is walked recursively; the walk both collects the fields and
        		// rewrites the same DOM that is serialised below.
        		fields.addAll(iteratorElement(element,fid));
        	}
        	// The HTML is serialised after the walk, so it already holds the form_infopath
        	// placeholders, the rewritten image paths and the new td ids.
        	map.put(MAP_JSON_HTML, elements.toString());
        	TableValue tableValue=new TableValue();
			tableValue.setDatasetName("fields");
			tableValue.setTableDatas(fields);
			JsonResult jsonResult=new JsonResult();
			jsonResult.addTableValue(tableValue);
			// The field list is nested as a JSON string inside the map, like resolveFormFieldEdit,
			// so the client sees the same shape from both methods.
			map.put(MAP_JSON_FIELD, jsonResult.toJsonString());
        	return map;
    	}finally{
    		if(in!=null){
    			in.close();
    		}
    	}
    	
    }
    /**
     * 将InfoPath控件的Class属性转换为表单字段类型
     * @param className
     * @return
     */
    private String typeConversion(String className){
    	// Only exact class matches are converted: "xdDTPicker" gives datepicker and
    	// "xdRichTextBox" gives multiLine. Anything else, including select and checkbox classes or
    	// a class list such as "xdTextBox extra", becomes singleLine.
    	String type=FORM_FIELD_SINGLELINE;
    	if(StringUtils.equals(className, INFOPATH_DATA_CLASS)){
    		type=FORM_FIELD_DATEPICKER;
    	}else if(StringUtils.equals(className, INFOPATH_TEXTAREA_CLASS)){
    		type=FORM_FIELD_MULTILINE;
    	}
    	return type;
    }
    /**
     * 迭代解析
     * @param element
     */
    private List<AdvanceFormField> iteratorElement(org.jsoup.nodes.Element element,String fid){
    	StringBuffer sb=new StringBuffer();
    	List<AdvanceFormField> fields=new ArrayList<AdvanceFormField>();
    	String uuid="";
    	// The nested checks go in this order: text box, date picker, rich text, select, checkbox.
    	// Each uses a substring match on the class, and the first hit wins. A control is replaced
    	// and its children are not visited; every other element either is a repeating table or is
    	// recursed into.
    	if(!StringUtils.contains(element.className(), INFOPATH_TEXT_CLASS)){ //判断元素类型InfoPath单行文本框
    		if(!StringUtils.contains(element.className(), INFOPATH_DATA_CLASS)){  //判断元素类型
    			if(!StringUtils.contains(element.className(), INFOPATH_TEXTAREA_CLASS)){
    				if(!StringUtils.contains(element.className(), INFORPATH_SELECT_CLASS)){
    					if(!StringUtils.contains(element.className(), INFORPATH_SINGLECHECKBOX_CLASS)){
        					// A repeating table is recognised only when the class string is
        					// exactly "xdRepeatingTable msoUcTable"; extra or reordered classes
        					// make it an ordinary element.
        					if(StringUtils.equals(element.className(), INFOPATH_TABLE_CLASS)){
        						Elements elements=element.select("tbody");
        						Iterator<org.jsoup.nodes.Element> iterator=elements.iterator();
        						while(iterator.hasNext()){
        							org.jsoup.nodes.Element ele=iterator.next();
	        					 	// A tbody whose class is exactly "xdTableHeader" supplies the
	        					 	// column captions, and each caption cell becomes one field of
	        					 	// the table's group.
	        					 	if(StringUtils.equals(ele.attr("class"), "xdTableHeader")){
	        					 		// jsoup's Elements.tagName renames every selected element,
	        					 		// so all children of the header tbody are turned into tr
	        					 		// elements before their cells are read.
	        					 		Elements trElements=ele.children().tagName("tr");
	        					 		// One group id is shared by every column of this header,
	        					 		// which is how getAdvanceFormRightsList later separates
	        					 		// repeating-table fields from main-form fields.
	        					 		String groupId=UUID.randomUUID().toString();
	        					 		Iterator<org.jsoup.nodes.Element> triter=trElements.iterator();
	        					 		while(triter.hasNext()){
	        					 			Elements tdElements=triter.next().children();
	        					 			Iterator<org.jsoup.nodes.Element> tditer=tdElements.iterator();
	        					 			while(tditer.hasNext()){
	        					 				org.jsoup.nodes.Element tdElement=tditer.next();
	        					 				String tdId=UUID.randomUUID().toString();
	        					 				// The new UUID is written as the cell's id attribute
	        					 				// and also used as the field id, which ties the
	        					 				// header cell in the stored HTML to its field
	        					 				// record.
	        					 				tdElement.attr("id", tdId);
	        					 				
	        					 				String tdValue=getTdValue(tdElement);
	        					 				AdvanceFormField field=new AdvanceFormField();
	        					 				field.setFid(tdId);
	        					 				field.setFname(tdValue);
	        					 				field.setFormId(fid);
	        					 				field.setGroupId(groupId);
	        					 				fields.add(field);
	        					 			}
	        					 		}
	        					 	}else{
	        					 		// Body tbodies marked as repeating tables lose all their
	        					 		// rows, so the stored HTML keeps only the header and the
	        					 		// rendering code adds rows.
	        					 		if(StringUtils.equalsIgnoreCase(ele.attr("xd:xctname"), "repeatingtable")){
	        					 			Elements tdElements=ele.select("tr");
	        					 			tdElements.remove();
	        					 		}
	        					    }
	        					}
        					}else{
        						// 判断是否有图片
	        					if(StringUtils.equals(element.tagName(), "img")){
	        						// Image sources become a ShowPic servlet URL under
	        						// uploads/formimages/<fid>. The path is built with
	        						// File.separator, so on Windows the query value contains
	        						// backslashes.
	        						String imgName=element.attr("src");
	    					    StringBuffer imgPath=new StringBuffer("/servlet/ShowPic?filePath=uploads").append(File.separator).append("formimages").append(File.separator).append(fid).append(File.separator).append(imgName);
	    					    element.attr("src", imgPath.toString());
	        					}else if(StringUtils.contains(element.tagName(), "xsl")){
	        						element.remove();
	    				    		return null;
	        					}
	        					Elements elements=element.children();
	        					Iterator<org.jsoup.nodes.Element> iterator=elements.iterator();
	        					while(iterator.hasNext()){
	        						org.jsoup.nodes.Element ele=iterator.next();
	        						// Each child is always recursed into, because a size is never
	        						// negative; leaf elements simply return an empty list.
	        						if(ele.children().size()>=0){
	        							List<AdvanceFormField> temp=iteratorElement(ele,fid);
	        							if(temp!=null && temp.size()>0){
	        								fields.addAll(temp);
	        							}
	        						}
	        					}
    						}
        				}else{
        					// Checkbox controls take the same replacement path as the other
        					// controls; typeConversion turns them into singleLine fields.
        					AdvanceFormField field=new AdvanceFormField();
        					Attributes attributes=element.attributes();
        					List<Attribute> attirbuteList=attributes.asList();
        					uuid=UUID.randomUUID().toString();
        					// The placeholder is a self-closing form_infopath tag that keeps the
        					// control's attributes and gets a new id. Attribute keys containing
        					// "xd" are left out; values are copied as they are, so title and class
        					// survive for later parsing.
        					sb.append("<form_infopath ").append(" id=\"").append(uuid).append("\" ");
        					 for(Attribute attr:attirbuteList){
        						 if(StringUtils.contains(attr.getKey(), "xd")){
        							 continue;
        						 }
        						 sb.append(attr.getKey()).append("=\"").append(attr.getValue()).append("\" ");
        					 }
        					sb.append(" />");
        					field.setFid(uuid);
        					field.setFname(attributes.get("title"));
        					field.setFormId(fid);
        					field.setFtype(typeConversion(attributes.get("class")));
        					fields.add(field);
        					// The placeholder is inserted as an HTML sibling after the control and
        					// the control is then removed, so it takes the control's place in the
        					// tree.
        					element.after(sb.toString());
        					element.remove();
        				}
    				}else{
    					// Select controls get the same placeholder and field treatment.
    					AdvanceFormField field=new AdvanceFormField();
    					Attributes attributes=element.attributes();
    					List<Attribute> attirbuteList=attributes.asList();
    					uuid=UUID.randomUUID().toString();
    					sb.append("<form_infopath ").append(" id=\"").append(uuid).append("\" ");
    					 for(Attribute attr:attirbuteList){
    						 if(StringUtils.contains(attr.getKey(), "xd")){
    							 continue;
    						 }
    						 sb.append(attr.getKey()).append("=\"").append(attr.getValue()).append("\" ");
    					 }
    					sb.append(" />");
    					field.setFid(uuid);
    					field.setFname(attributes.get("title"));
    					field.setFormId(fid);
    					field.setFtype(typeConversion(attributes.get("class")));
    					fields.add(field);
    					element.after(sb.toString());
    					element.remove();
    				}
    			}else{
    				// Rich-text controls go through the same replacement; because their class is
    				// exactly "xdRichTextBox", they usually map to multiLine.
    				AdvanceFormField field=new AdvanceFormField();
    				Attributes attributes=element.attributes();
    				List<Attribute> attirbuteList=attributes.asList();
    				uuid=UUID.randomUUID().toString();
    				sb.append("<form_infopath ").append(" id=\"").append(uuid).append("\" ");
    				 for(Attribute attr:attirbuteList){
    					 if(StringUtils.contains(attr.getKey(), "xd")){
    						 continue;
    					 }
    					 sb.append(attr.getKey()).append("=\"").append(attr.getValue()).append("\" ");
    				 }
    				sb.append(" />");
    				field.setFid(uuid);
    				field.setFname(attributes.get("title"));
    				field.setFormId(fid);
    				field.setFtype(typeConversion(attributes.get("class")));
    				fields.add(field);
    				element.after(sb.toString());
    				element.remove();
    			}
    		}else{
    			// Date pickers get the same replacement; an exact "xdDTPicker" class becomes
    			// datepicker.
    			AdvanceFormField field=new AdvanceFormField();
    			Attributes attributes=element.attributes();
    			List<Attribute> attirbuteList=attributes.asList();
    			uuid=UUID.randomUUID().toString();
    			sb.append("<form_infopath ").append(" id=\"").append(uuid).append("\" ");
    			 for(Attribute attr:attirbuteList){
    				 if(StringUtils.contains(attr.getKey(), "xd")){
    					 continue;
    				 }
    				 sb.append(attr.getKey()).append("=\"").append(attr.getValue()).append("\" ");
    			 }
    			sb.append(" />");
    			field.setFid(uuid);
    			field.setFname(attributes.get("title"));
    			field.setFormId(fid);
    			field.setFtype(typeConversion(attributes.get("class")));
    			fields.add(field);
    			element.after(sb.toString());
    			element.remove();
    		}
    	}else{
    		// Text boxes are tested first, so an element whose class contains "xdTextBox" is
    		// always handled here, even if it also has another recognised class.
    		AdvanceFormField field=new AdvanceFormField();
    		Attributes attributes=element.attributes();
    		List<Attribute> attirbuteList=attributes.asList();
    		uuid=UUID.randomUUID().toString();
    		sb.append("<form_infopath ").append(" id=\"").append(uuid).append("\" ");
    		 for(Attribute attr:attirbuteList){
    			 if(StringUtils.contains(attr.getKey(), "xd")){
    				 continue;
    			 }
    			 sb.append(attr.getKey()).append("=\"").append(attr.getValue()).append("\" ");
    		 }
    		sb.append(" />");
    		field.setFid(uuid);
    		field.setFname(attributes.get("title"));
    		field.setFormId(fid);
    		field.setFtype(typeConversion(attributes.get("class")));
    		fields.add(field);
    		element.after(sb.toString());
    		element.remove();
    	}
    	// The list holds the fields from this element and from all its descendants, in document
    	// order.
    	return fields;
    }
    /**
     * 获取td值
     * @param element
     * @return String
     */
    private static String getTdValue(org.jsoup.nodes.Element element){
    	// The result is the text of the last leaf found in a depth-first walk, because each child
    	// overwrites returnValue. For example, <td><span>A</span><span>B</span></td> gives "B",
    	// and a td with only direct text and no child elements gives "".
    	String returnValue="";
    	Elements elements=element.children();
    	Iterator<org.jsoup.nodes.Element> iterator=elements.iterator();
    	while(iterator.hasNext()){
    		org.jsoup.nodes.Element ele=iterator.next();
    		if(ele.children().size()>0){
    			returnValue=getTdValue(ele);
    		}else{
    			returnValue=ele.text();
    		}
    	}
    	return returnValue;
    }
    
    /**
     * 从压缩包中读出指定文件
     * @param sourceFile 原始压缩包文件
     * @param fileName 文件名称
     * @throws Exception
     */
    private InputStream readFromArchive(File sourceFile,final String fileName) throws Exception{
    	FileInputStream fis = null;
    	try{
    		// The matching entry is written into this in-memory buffer, and the method returns a
    		// fresh ByteArrayInputStream over it once extraction is done.
    		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		fis = new FileInputStream(sourceFile);
    		// The decoder is driven entirely by these callbacks; opening other cabinets, progress
    		// and reserved data are ignored by returning null or false.
    		new CabDecoder(fis,new CabDecoderInterface(){
    	    	public InputStream openCabinet(String complete,String part){  // 读取压缩包接口
    	    		return null;
    	    	}
    	        public Object progress(int total,long arg1,long remaining, Object[] arg2){
    	        	return null;
    	        }
    	        public boolean closeOutputStream(OutputStream outputStream,CabFileEntry cabFileEntry,boolean alsoNames){
    	        	try {
    	    			if(outputStream!=null){
    	    			    outputStream.close();
    	    			}
    	    		} catch (IOException e) {
    	    			e.printStackTrace(LogUtil.getErrorStream(log));	
    	    		}
    	        	// The stream is closed for every entry, and the result is true only for the
    	        	// requested file name.
    	        	if(fileName.equals(cabFileEntry.getName())){
    	        		return true;
    	        	}else{
    	        		return false;
    	        	}
    	        }
    	        // Only the entry whose name equals fileName gets an output stream; every other
    	        // entry gets null.
    	        public OutputStream openOutputStream(CabFileEntry infile){	
    	        	if(fileName.equals(infile.getName())){
    	        		return baos;
    	        	}else{
    	        		return null;
    	        	}
    	        }
    	        public boolean reservedAreaData(int cabNbr, byte[] buf, int index, byte[] buf2, int length){
    	        	return false;
    	        } 	
        	}).extract();
    		// toByteArray copies the buffer after extract() has finished, so the returned stream
    		// holds the complete entry.
    		InputStream fin=new ByteArrayInputStream(baos.toByteArray());  //得到读取html的输入流。
    		return fin;
    	}
    	finally{
    		// The cabinet file is closed whether or not extraction succeeded; a close error is
    		// only printed so that it does not hide the result.
    		if(fis!=null){
    			try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace(LogUtil.getErrorStream(log));	
				}
    		}
    	}
    }
    /**
     * 从xsn中输出图片文件
     * @param sourceFile 原始压缩包文件
     * @param filePath 文件路径
     * @throws Exception
     */
    private void outXsnImg(File sourceFile,final String filePath) throws Exception{
    	FileInputStream fis = null;
    	try{
    		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		fis = new FileInputStream(sourceFile);
    		new CabDecoder(fis,new CabDecoderInterface(){
    	    	public InputStream openCabinet(String complete,String part){  // 读取压缩包接口
    	    		return null;
    	    	}
    	        public Object progress(int total,long arg1,long remaining, Object[] arg2){
    	        	return null;
    	        }
    	        // For each entry that got a file stream, the contents of the shared buffer are
    	        // written to it, and the stream is then flushed and closed. The method returns
    	        // true for every entry.
    	        public boolean closeOutputStream(OutputStream outputStream,CabFileEntry cabFileEntry,boolean alsoNames){
    	        	try {
    	    			if(outputStream!=null){
    	    				//将字节流写到指定目录
    	    				InputStream in=new ByteArrayInputStream(baos.toByteArray());
    	    				byte buffer[]=new byte[1024];
    	    				int ins=0;
    	    				while((ins=in.read(buffer))!=-1){
    	    					outputStream.write(buffer, 0, ins);
    	    				}
    	    				in.close();
    	    				outputStream.flush();
    	    				outputStream.close();
    	    			}
    	    		} catch (IOException e) {
    	    			e.printStackTrace(LogUtil.getErrorStream(log));	
    	    		}
    	            return true;
    	        }
    	        public OutputStream openOutputStream(CabFileEntry infile){	
            		OutputStream out=null;
    	       		try{
    	       			// The extension is the text after the last dot of the entry name, and it
    	       			// must equal one of IMGEARR exactly. The match is case-sensitive, so
    	       			// "logo.PNG" is not extracted.
    	       			String imgSing=StringUtils.substring(infile.getName(),infile.getName().lastIndexOf(".")+1);
    	       			boolean found=false;
    	       			for(String imgType:IMGEARR){
    	       				if(StringUtils.equals(imgType,imgSing)){
    	       					found= true;
    	       				}
    	       			}
    	       			if(found){
    	       				String targetPath=new StringBuilder(filePath).append(File.separator).append(infile.getName()).toString();
    	       				// The file is created only when the canonical target stays inside the
    	       				// image folder. An entry name that resolves outside it gets no stream.
    	       				if(isInsideFolder(new File(filePath), new File(targetPath))){
    	       					out=new FileOutputStream(targetPath);
    	       				}
    	       			}  
    	        	}
    	        	catch(FileNotFoundException e){  //创建图片文件的OutputStream失败。
    	        		e.printStackTrace(LogUtil.getErrorStream(log));
    	        	} 
    	        	catch (IOException e) {
    	        		e.printStackTrace(LogUtil.getErrorStream(log));
    	        	}
    	            // Returning null tells the decoder there is no output for this entry; this
    	            // covers non-images, targets outside the folder and failed opens.
    	            return out;
    	        }
    	        public boolean reservedAreaData(int cabNbr, byte[] buf, int index, byte[] buf2, int length){
    	        	return false;
    	        } 	
        	}).extract();
    	}finally
    	{
    		if(fis!=null){
    			fis.close();
    		}
    	}
    }
    /**
     * 判断目标文件是否位于指定目录之内
     * @param folder 目录
     * @param target 目标文件
     * @return boolean
     * @throws IOException
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException{
    	// Both paths are canonicalised, which resolves ".." segments and links, before the prefix
    	// test.
    	String folderPath=folder.getCanonicalPath();
    	if(!folderPath.endsWith(File.separator)){
    		folderPath=folderPath+File.separator;
    	}
    	// The trailing separator stops sibling folders from matching: with folder /data/img, the
    	// target /data/img2/a.png fails the prefix "/data/img/".
    	return target.getCanonicalPath().startsWith(folderPath);
    }
    /**
     * 停用表单
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward stopForm(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
    	String fid=request.getParameter("fid");
    	AdvanceFormProxy proxy;
		try {
			proxy = new AdvanceFormProxy();
			AdvanceFormBase formBase=(AdvanceFormBase) proxy.getObjectById(AdvanceFormBase.class, fid);
	    	// Type 3 is the code that the list view shows as disabled; only the type changes, and
	    	// the record keeps its other properties.
	    	formBase.setFtype(3);
	    	proxy.updateObject(formBase);
	    	ResponseUtil.writeSuccess(response);
	    	OperateLogManager.addOperation(request,"停用表单：", true,
				    30);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));	
			 // 操作失败
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"停用表单：", false,
				    30);
		}
    	
		return null;
    }
    /**
     * 启用表单
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
    public ActionForward startForm(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
    	String fid=request.getParameter("fid");
    	AdvanceFormProxy proxy;
		try {
			proxy = new AdvanceFormProxy();
			AdvanceFormBase formBase=(AdvanceFormBase) proxy.getObjectById(AdvanceFormBase.class, fid);
	    	// Type 2 is the code that the list view shows as published; re-enabling a disabled
	    	// form sets it directly, without going back through draft.
	    	formBase.setFtype(2);
	    	proxy.updateObject(formBase);
	    	ResponseUtil.writeSuccess(response);
	    	OperateLogManager.addOperation(request,"启用表单：", true,
				    30);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));	
			 // 操作失败
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request,"启用表单：", false,
				    30);
			
		}
    	
		return null;
	}
    /**
     * 解析上传的xsn文件并返回表单html
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return
     */
	public ActionForward getUploadFormHtml(ActionMapping mapping, ActionForm form,
		    HttpServletRequest request, HttpServletResponse response) {
		// Follows the same accessory lookup, image extraction and parsing steps as
		// resolveFormField; the difference is what is written back to the client.
		String fid = request.getParameter("fid");
		UploadProxy proxy = new UploadProxy();
		// 通过当前个表单ID获取附件ID,根据附件ID获取物理路径
		List<AccessoryBase> accessorys = proxy.getAccessorys(fid);
		String accessoryId="";
		if (accessorys != null) {
		    AccessoryBase accessoryBase = accessorys.get(0);
		    // 赋新就附件ID
		    accessoryId = accessoryBase.getFid();
		    // 附件物理路径
		    String sourceFilePathName = accessoryBase.getFilePath();
		    String fileSign=StringUtils.substring(sourceFilePathName, sourceFilePathName.lastIndexOf(".")+1);
		    if(!(StringUtils.contains(fileSign, "xsn"))){
		    	// 操作失败
				ResponseUtil.writeFailed(response);
				return null;
		    }
		    File file = new File(sourceFilePathName);
		    if (!file.exists()) { // 判断附件是否存在，如果在不存在则执行读取HOMEPATH目录下的文件
				// 文件路径
		    	sourceFilePathName = ServerConfig.HOMEPATH + sourceFilePathName;
				file = new File(sourceFilePathName);
				if (!file.exists()) {  // 如果文件不存在
					// 操作失败
					ResponseUtil.writeFailed(response);
					return null;
				}
		    }
			    // 解析xsn图片文件
				StringBuffer imgPath = new StringBuffer(ServerConfig.HOMEPATH).append(File.separator).append("uploads").append(File.separator).append("formimages").append(File.separator).append(fid);
				File imgFile=new File(imgPath.toString());
				if(!imgFile.exists()){
					imgFile.mkdirs();
				}
				// 输出图片系列操作
			    try {
					outXsnImg(file, imgPath.toString());
				} 
			    catch (Exception e) {
			    	e.printStackTrace(LogUtil.getErrorStream(log));
			    	// 操作失败
					ResponseUtil.writeFailed(response);
					return null;
				}
			    // 解析xsn内的html及字段
			    try {
			    	Map<String,String> map=resolveXsn(file, fid);
			    	JSONObject jsonObject=JSONObject.fromObject(map);
			    	AdvanceFormProxy proxy2=new AdvanceFormProxy();
			    	AdvanceFormBase aBase=(AdvanceFormBase) proxy2.getObjectById(AdvanceFormBase.class, fid);
			    	if(aBase!=null){
			    		aBase.setAccessoryId(accessoryId);
			    		proxy2.updateObject(aBase);
			    	}
				    // Only the parsed HTML string goes back to the client; the field list built by
				    // resolveXsn is dropped from the response.
				    ResponseUtil.write(response, map.get(MAP_JSON_HTML));
				} catch (Exception e) {
					 e.printStackTrace(LogUtil.getErrorStream(log));
					 // 操作失败
					 ResponseUtil.writeFailed(response);
				}
		 }
		return mapping.findForward(null);
    }
	
}
