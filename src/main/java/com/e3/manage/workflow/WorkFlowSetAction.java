/*
 * Administers workflow types, workflow templates and answer presets, with one Struts dispatch
 * handler per public method. Most handlers read request parameters and work through proxies they
 * create themselves. Then they either set request attributes and forward to a named view, or write
 * a text, object-literal or XML reply directly. A template's definition is a dom4j XML string in
 * wfXml: a workflow root holding an initor element and node elements linked through preNodeIds and
 * nextNodeIds. Step one creates the template and its initor, and the node handlers later rewrite
 * that XML. Types and templates are removed by setting isDel rather than by deleting records.
 */
package com.e3.manage.workflow;

import com.e3.E3Server;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manage.form.AdvanceFormParseUtil;
import com.e3.manage.form.AdvanceFormProxy;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.t.TemplateProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.model.workflow.FlowSetProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.T6Param;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfModuleExtend;
import com.e3.orm.e3.WfType;
import com.e3.orm.t6.DetailItem;
import com.e3.orm.t6.MainItem;
import com.e3.orm.t6.OrderTemplate;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.utils.SysUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSON;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * The class holds no state besides the static logger, because every handler builds its own
 * proxies. Handlers therefore share nothing in memory between requests; the stored template and
 * its wfXml are what link one wizard step to the next.
 */
public class WorkFlowSetAction
  extends DispatchAction
{
  /**
   * Error handlers print stack traces into LogUtil.getErrorStream(LOG), and saveWfNodesData1 logs
   * the converted XML at debug level.
   */
  private static final Log LOG = LogFactory.getLog(WorkFlowSetAction.class);
  
  private static final int FSTATU_FORM = 1;
  
  private static final int FSTATU_SEND = 2;
  
  private static final int FSTATU_RECEIVE = 3;
  
  /**
   * Creates a workflow type from fid, fname, fmemo and status and saves it with saveWfType. The
   * reply is the bare id, so the caller learns a generated id as well as one it sent.
   */
  public ActionForward newWfType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fid = request.getParameter("fid");
    String fname = request.getParameter("fname");
    String fmemo = request.getParameter("fmemo");
    // The value 1 is never kept: the parse below either sets the sent value or falls into the
    // catch, which sets 5.
    Integer status = 1;
    
    String strStatus = request.getParameter("status");
    try
    {
      // A missing or non-numeric status, such as null or "abc", makes parseInt throw, and the type
      // is then saved with status 5.
      status = Integer.parseInt(strStatus);
    }
    catch (Exception e)
    {
      status = Integer.parseInt("5");
    }
    // Only a null or empty fid gets a random UUID; otherwise the sent fid is passed to saveWfType
    // as given.
    if (StringUtils.isEmpty(fid)) {
      fid = UUID.randomUUID().toString();
    }
    WfType wfType = new WfType();
    wfType.setFid(fid);
    wfType.setFstatus(status);
    wfType.setFname(fname);
    wfType.setFmemo(fmemo);
    // Types start not deleted. delWfType later sets this flag instead of removing the record, and
    // editWfType refuses types that have it set.
    wfType.setIsDel(false);
    try
    {
      FlowSetProxy fsProxy = new FlowSetProxy();
      fsProxy.saveWfType(wfType);
      // The reply body is only the id, written before the operation log entry. An exception
      // anywhere in this block replies failure and logs the add as failed.
      ResponseUtil.write(response, fid);
      OperateLogManager.addManagerOperation(request, "添加工作流类型", true, 29);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "添加工作流类型", false, 29);
      ResponseUtil.writeFailed(response);
    }
    // The reply is already written to the response, so the forward asked for here carries no view
    // name.
    return mapping.findForward(null);
  }
  
  /**
   * Changes the name and memo of an existing type found by fid, and refuses types that are marked
   * deleted.
   */
  public ActionForward editWfType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fid = request.getParameter("fid");
    String fname = request.getParameter("fname");
    String fmemo = request.getParameter("fmemo");
    try
    {
      FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
      // If getWftype gives null for an unknown fid, the getIsDel call throws and the catch replies
      // failure.
      WfType wfType = fsProxy.getWftype(fid);
      if (wfType.getIsDel())
      {
        OperateLogManager.addManagerOperation(request, "更新工作流类型", false, 29);
        // A deleted type gets the literal body "null", which is distinct from the failure reply,
        // and the handler returns null directly instead of a forward.
        ResponseUtil.write(response, "null");
        return null;
      }
      // Only name and memo change; status and the deleted flag stay as loaded. The result is
      // stored with updateWfType, not saveWfType.
      wfType.setFname(fname);
      wfType.setFmemo(fmemo);
      fsProxy.updateWfType(wfType);
      ResponseUtil.writeSuccess(response);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "更新工作流类型", false, 29);
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Tells the client whether a type may be deleted: the body is "false" while the type still
   * counts any template, and "true" when the count is zero.
   */
  public ActionForward checkDelWfType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    FlowSetProxy fsProxy = new FlowSetProxy();
    try
    {
      // The count uses no caption filter, the type id from the fId parameter and the "5" filter
      // that getModules also uses. Only templates that listing would show are counted; note the
      // capital I, unlike the fid read by the type editors.
      int count = fsProxy.getWfModulesCount(null, fId, "5");
      if (count > 0) {
        ResponseUtil.write(response, "false");
      } else {
        ResponseUtil.write(response, "true");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Checks a type name for clashes: the body is "true" when the count is above zero. This is the
   * opposite sense from checkDelWfType, where "true" means allowed.
   */
  public ActionForward verificationWlTypeName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fid = request.getParameter("fid");
    String fname = request.getParameter("fname");
    FlowSetProxy fsProxy = new FlowSetProxy();
    try
    {
      // fid is passed along with the name, with the same "5" filter used for the type lists.
      int count = fsProxy.verificationWlTypeName(fid, fname, "5");
      if (count > 0) {
        ResponseUtil.write(response, "true");
      } else {
        ResponseUtil.write(response, "false");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Soft-deletes a type by setting isDel on the loaded record and saving it.
   */
  public ActionForward delWfType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    WfType wfType = new WfType();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    

    // The lookup sits before the try block, so an exception from it leaves this handler; only the
    // save and the replies below are guarded. The WfType created just above is simply replaced by
    // this result.
    wfType = fsProxy.getWftype(fId);
    // Deleting a type that is already marked deleted replies failure and logs a failed delete, so
    // repeated calls do not save again.
    if (wfType.getIsDel())
    {
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "删除模板", false, 29);
      return mapping.findForward(null);
    }
    try
    {
      // The flag is set on the loaded object and stored with saveWfType, which keeps the record
      // and all its other fields.
      wfType.setIsDel(true);
      fsProxy.saveWfType(wfType);
      ResponseUtil.writeSuccess(response);
      OperateLogManager.addManagerOperation(request, "删除模板", true, 29);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "删除模板", false, 17);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Prepares the workflow settings view with the types under the "5" filter, both as a list and as
   * JSON text for the view.
   */
  public ActionForward flowSetting(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    try
    {
      FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
      List wfTypes = new ArrayList();
      wfTypes = fsProxy.getWftypes("5");
      request.setAttribute("wfTypes", wfTypes);
      
      // listToJson's output is wrapped in square brackets, so the view receives one array literal
      // of the same types that are in wfTypes.
      String treeDataJson = "[" + JsonUtil.listToJson(wfTypes, null) + "]";
      request.setAttribute("treeDataJson", treeDataJson);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      // A failure is logged and the view still opens, lacking any attribute not set before the
      // exception.
      OperateLogManager.addOperation(request, "获取流程表单失败", false, 18);
    }
    return mapping.findForward("flowsetting");
  }
  
  /**
   * Feeds the flow chooser view with the "5" types, every answer preset from getWfAnswer, and the
   * flowid and flowname parameters echoed back unchanged.
   */
  public ActionForward flowChoose(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    // There is no try block here, so a proxy failure leaves the handler as an exception.
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("5");
    List<WfAnswer> wfAnswers = new ArrayList();
    wfAnswers = fsProxy.getWfAnswer();
    request.setAttribute("wfAnswers", wfAnswers);
    request.setAttribute("wfTypes", wfTypes);
    request.setAttribute("flowid", request.getParameter("flowid"));
    request.setAttribute("flowname", request.getParameter("flowname"));
    return mapping.findForward("flowchoose");
  }
  
  /**
   * Same as flowChoose, but for T6 templates. The T6 handlers use the "4" filter wherever the
   * others use "5", and this one forwards to the T6 settings view without echoing flow parameters.
   */
  public ActionForward t6FlowSetting(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("4");
    List<WfAnswer> wfAnswers = new ArrayList();
    wfAnswers = fsProxy.getWfAnswer();
    request.setAttribute("wfAnswers", wfAnswers);
    request.setAttribute("wfTypes", wfTypes);
    return mapping.findForward("t6flowsetting");
  }
  
  /**
   * Opens the draft list view with the "5" types for its type filter; the rows arrive later from
   * getDraftModules.
   */
  public ActionForward goDraft(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("5");
    request.setAttribute("wfTypes", wfTypes);
    return mapping.findForward("draft");
  }
  
  /**
   * Returns one page of draft templates as JSON for the draft list, filtered by caption and type,
   * with ten rows per page.
   */
  public ActionForward getDraftModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String page = request.getParameter("page");
    String sortName = request.getParameter("sortName");
    
    String sortType = request.getParameter("sortType");
    
    String wfType = request.getParameter("wfType");
    
    String caption = request.getParameter("caption");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfModule> wfModules = new ArrayList();
    int wfModuleCount = 0;
    
    int startRow = 0;
    if (StringUtils.isNotBlank(page)) {
      // Pages are 1-based and ten rows long: page "3" gives startRow (3 - 1) * 10 = 20. A blank
      // page keeps startRow at 0, and a non-numeric one makes parseInt throw before any reply is
      // written.
      startRow = (Integer.parseInt(page) - 1) * 10;
    }
    Sort sort = new Sort(request);
    // Without a sortName the echoed sort is caption descending. These defaults go into formValue
    // and the table's sort, while the queries below receive sortName and sortType exactly as sent.
    if (StringUtils.isEmpty(sortName))
    {
      sort.setSortName("caption");
      sort.setSortType("desc");
    }
    else
    {
      sort.setSortName(sortName);
      sort.setSortType(sortType);
    }
    // The count and the page come from two calls with the same caption and type filters. The count
    // drives the paging and the wfModuleCount value.
    wfModuleCount = fsProxy.getWfDraftModulesCount(caption, wfType);
    wfModules = fsProxy.getWfDraftModules(caption, wfType, sortName, sortType, startRow);
    // PaginationInfo is built from the total count, the same page size of ten and the raw page
    // string. Its page, next and previous indexes are copied into formValue below.
    PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10, page);
    
    // One wrapper defines the six string fields of every row bean and is passed again to
    // toJsonString. A field added to a row must therefore also be listed here.
    BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "caption", "fmemo", "page", "typename", "builder" });
    
    FormValue formValue = new FormValue();
    formValue.addValue("wfModuleCount", wfModuleCount);
    formValue.addValue("sortName", sort.getSortName());
    formValue.addValue("sortType", sort.getSortType());
    formValue.addValue("page", pageInfo.getPageIndex());
    formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
    formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
    FlowFormProxy ffp = new FlowFormProxy();
    List resultList = new ArrayList();
    // Each draft row turns ids into display names: the form name through FlowFormProxy, the type
    // name through getWftype, and the builder's name through HrCache.
    for (WfModule wfModule : wfModules)
    {
      Bean bean = null;
      try
      {
        bean = moudleBeanWrapper.getBean("wfModule");
        bean.setString("fid", wfModule.getFid());
        bean.setString("caption", wfModule.getCaption());
        bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
        String pageid = wfModule.getPage();
        // The form lookup's result is used without a null check, so a draft whose form is gone
        // ends up in the catch below.
        bean.setString("page", ffp.getFormBaseById(pageid).getFname());
        String fid = wfModule.getTypeId();
        WfType wf = fsProxy.getWftype(fid);
        bean.setString("typename", wf.getFname());
        HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
        bean.setString("builder", user.getFname());
      }
      catch (Exception e1)
      {
        e1.printStackTrace(LogUtil.getErrorStream(LOG));
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
      }
      // Only the bean's entity goes into the table data.
      resultList.add(bean.getEntity());
    }
    // The dataset is named "moduleList" in all three template listings, so one client script can
    // read any of them.
    TableValue wfModuleListValue = new TableValue();
    wfModuleListValue.setDatasetName("moduleList");
    wfModuleListValue.setTableDatas(resultList);
    wfModuleListValue.setPageInfos(pageInfo);
    wfModuleListValue.setSort(sort);
    









    JsonResult jsResult = new JsonResult();
    jsResult.setFormValue(formValue);
    jsResult.addTableValue(wfModuleListValue);
    try
    {
      // Serialises the form values and the table through the same wrapper; if serialisation fails,
      // the reply is failure instead.
      ResponseUtil.write(response, jsResult.toJsonString(moudleBeanWrapper));
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Returns one page of templates under the "5" filter as JSON. It is built the same way as
   * getDraftModules, apart from the queries and the form lookup.
   */
  public ActionForward getModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String page = request.getParameter("page");
    String sortName = request.getParameter("sortName");
    
    String sortType = request.getParameter("sortType");
    
    String wfType = request.getParameter("wfType");
    
    String caption = request.getParameter("caption");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfModule> wfModules = new ArrayList();
    int wfModuleCount = 0;
    
    int startRow = 0;
    if (StringUtils.isNotBlank(page)) {
      startRow = (Integer.parseInt(page) - 1) * 10;
    }
    Sort sort = new Sort(request);
    if (StringUtils.isEmpty(sortName))
    {
      sort.setSortName("caption");
      sort.setSortType("desc");
    }
    else
    {
      sort.setSortName(sortName);
      sort.setSortType(sortType);
    }
    // Both the count and the page pass the "5" filter, which checkDelWfType also uses when
    // counting a type's templates.
    wfModuleCount = fsProxy.getWfModulesCount(caption, wfType, "5");
    wfModules = fsProxy.getWfModules(caption, wfType, sortName, sortType, startRow, "5");
    PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10, page);
    
    BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "caption", "fmemo", "page", "typename", "builder" });
    
    FormValue formValue = new FormValue();
    formValue.addValue("wfModuleCount", wfModuleCount);
    formValue.addValue("sortName", sort.getSortName());
    formValue.addValue("sortType", sort.getSortType());
    formValue.addValue("page", pageInfo.getPageIndex());
    formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
    formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
    List resultList = new ArrayList();
    for (WfModule wfModule : wfModules)
    {
      Bean bean = null;
      try
      {
        bean = moudleBeanWrapper.getBean("wfModule");
        bean.setString("fid", wfModule.getFid());
        bean.setString("caption", wfModule.getCaption());
        bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
        String pageid = wfModule.getPage();
        // Forms are looked up here as AdvanceFormBase records, unlike the FlowFormProxy lookup in
        // the draft listing.
        AdvanceFormProxy ap = new AdvanceFormProxy();
        AdvanceFormBase formBase = (AdvanceFormBase)ap.getObjectById(AdvanceFormBase.class, pageid);
        // A template whose form is not found shows an empty form name instead of failing. A
        // missing type or builder still aborts the whole page.
        if (formBase != null) {
          bean.setString("page", formBase.getFname());
        } else {
          bean.setString("page", "");
        }
        String fid = wfModule.getTypeId();
        WfType wf = fsProxy.getWftype(fid);
        bean.setString("typename", wf.getFname());
        HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
        bean.setString("builder", user.getFname());
      }
      catch (Exception e1)
      {
        e1.printStackTrace(LogUtil.getErrorStream(LOG));
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
      }
      resultList.add(bean.getEntity());
    }
    TableValue wfModuleListValue = new TableValue();
    wfModuleListValue.setDatasetName("moduleList");
    wfModuleListValue.setTableDatas(resultList);
    wfModuleListValue.setPageInfos(pageInfo);
    wfModuleListValue.setSort(sort);
    








    JsonResult jsResult = new JsonResult();
    jsResult.setFormValue(formValue);
    jsResult.addTableValue(wfModuleListValue);
    try
    {
      ResponseUtil.write(response, jsResult.toJsonString(moudleBeanWrapper));
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Returns one page of T6 templates under the "4" filter as JSON, in the same shape as
   * getModules.
   */
  public ActionForward getT6Modules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String page = request.getParameter("page");
    String sortName = request.getParameter("sortName");
    
    String sortType = request.getParameter("sortType");
    
    String wfType = request.getParameter("wfType");
    
    String caption = request.getParameter("caption");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfModule> wfModules = new ArrayList();
    int wfModuleCount = 0;
    
    int startRow = 0;
    if (StringUtils.isNotBlank(page)) {
      startRow = (Integer.parseInt(page) - 1) * 10;
    }
    Sort sort = new Sort(request);
    if (StringUtils.isEmpty(sortName))
    {
      sort.setSortName("caption");
      sort.setSortType("desc");
    }
    else
    {
      sort.setSortName(sortName);
      sort.setSortType(sortType);
    }
    wfModuleCount = fsProxy.getWfModulesCount(caption, wfType, "4");
    wfModules = fsProxy.getWfModules(caption, wfType, sortName, sortType, startRow, "4");
    PaginationInfo pageInfo = new PaginationInfo(request, wfModuleCount, 10, page);
    
    BeanWrapper moudleBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "caption", "fmemo", "page", "typename", "builder" });
    
    FormValue formValue = new FormValue();
    formValue.addValue("wfModuleCount", wfModuleCount);
    formValue.addValue("sortName", sort.getSortName());
    formValue.addValue("sortType", sort.getSortType());
    formValue.addValue("page", pageInfo.getPageIndex());
    formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
    formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
    FlowFormProxy ffp = new FlowFormProxy();
    List resultList = new ArrayList();
    for (WfModule wfModule : wfModules)
    {
      Bean bean = null;
      try
      {
        bean = moudleBeanWrapper.getBean("wfModule");
        bean.setString("fid", wfModule.getFid());
        bean.setString("caption", wfModule.getCaption());
        bean.setString("fmemo", SysUtil.formatString(wfModule.getFmemo()));
        String pageid = wfModule.getPage();
        // T6 templates show no form: the page column is always empty, whatever the stored page
        // holds.
        bean.setString("page", "");
        String fid = wfModule.getTypeId();
        WfType wf = fsProxy.getWftype(fid);
        bean.setString("typename", wf.getFname());
        HrUser user = HrCache.getInstance().getUser(wfModule.getBuilder());
        bean.setString("builder", user.getFname());
      }
      catch (Exception e1)
      {
        e1.printStackTrace(LogUtil.getErrorStream(LOG));
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
      }
      resultList.add(bean.getEntity());
    }
    TableValue wfModuleListValue = new TableValue();
    wfModuleListValue.setDatasetName("moduleList");
    wfModuleListValue.setTableDatas(resultList);
    wfModuleListValue.setPageInfos(pageInfo);
    wfModuleListValue.setSort(sort);
    








    JsonResult jsResult = new JsonResult();
    jsResult.setFormValue(formValue);
    jsResult.addTableValue(wfModuleListValue);
    try
    {
      ResponseUtil.write(response, jsResult.toJsonString(moudleBeanWrapper));
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Looks templates up by wfName and stores them in a request attribute. The written body is empty
   * and no view is named, so the client receives only the empty reply.
   */
  public ActionForward searchModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    String wfName = request.getParameter("wfName");
    
    List<WfModule> wfModules = new ArrayList();
    wfModules = fsProxy.getWfModulesByName(wfName);
    request.setAttribute("wfModules", wfModules);
    ResponseUtil.write(response, "");
    return mapping.findForward(null);
  }
  
  /**
   * Opens the step-one editor for an existing template, with its extension record, the "5" types
   * and the choice lists.
   */
  public ActionForward editModule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fromPage = request.getParameter("fromPage");
    
    String fId = request.getParameter("fId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModuleExtend wfModuleExtend = new WfModuleExtend();
    
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("5");
    request.setAttribute("wfTypes", wfTypes);
    
    // The file and serial-number choices are fixed lists: "test1" and "test2", plus two
    // serial-number labels. newModuleStepOne and goStepThree send the same lists.
    List<String> files = new ArrayList();
    files.add("test1");
    files.add("test2");
    request.setAttribute("fileChooses", files);
    
    List<String> sns = new ArrayList();
    sns.add("流水号1");
    sns.add("流水号2");
    request.setAttribute("sns", sns);
    
    // Both lookups run outside any try block. If getWfModuleByFid gives null for an unknown fId,
    // the getPage call throws out of the handler.
    wfModule = fsProxy.getWfModuleByFid(fId);
    wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    String pageid = wfModule.getPage();
    AdvanceFormProxy aFormProxy = new AdvanceFormProxy();
    try
    {
      AdvanceFormBase formBase1 = (AdvanceFormBase)aFormProxy.getObjectById(AdvanceFormBase.class, pageid);
      // A form that no longer exists or is marked deleted is cleared from the loaded template, so
      // the editor shows no form. The change is not saved here.
      if ((formBase1 == null) || (formBase1.getIsDel())) {
        wfModule.setPage("");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("moudleId", fId);
    request.setAttribute("typeId", wfModule.getTypeId());
    request.setAttribute("fromPage", fromPage);
    request.setAttribute("wfModuleExtend", wfModuleExtend);
    // The extension's numeric fileType and snEnable go to the view as strings, next to the
    // extension object itself.
    request.setAttribute("fileType", String.valueOf(wfModuleExtend.getFileType()));
    request.setAttribute("snEnable", String.valueOf(wfModuleExtend.getSnEnable()));
    request.setAttribute("fileChoose", wfModuleExtend.getFileChoose());
    request.setAttribute("sn", wfModuleExtend.getSn());
    return mapping.findForward("editone");
  }
  
  /**
   * Opens the T6 step-one editor for an existing template, with the "4" types and the T6
   * parameters from UserSetProxy.
   */
  public ActionForward editT6Module(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fromPage = request.getParameter("fromPage");
    
    String fId = request.getParameter("fId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("4");
    request.setAttribute("wfTypes", wfTypes);
    wfModule = fsProxy.getWfModuleByFid(fId);
    
    UserSetProxy userSetProxy = new UserSetProxy();
    List<T6Param> t6list = null;
    try
    {
      // A failure here is logged and t6Params stays null, but the view still opens.
      t6list = userSetProxy.getT6Param();
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    // The page is blanked on the loaded object only, since T6 templates carry no form; nothing is
    // saved.
    wfModule.setPage("");
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("t6Params", t6list);
    request.setAttribute("moudleId", fId);
    request.setAttribute("typeId", wfModule.getTypeId());
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("editt6one");
  }
  
  /**
   * Duplicates a template and its extension under a new UUID, saves both and opens the copy in the
   * step-one editor.
   */
  public ActionForward copyModule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    
    List<WfType> wfTypes = new ArrayList();
    wfTypes = fsProxy.getWftypes("5");
    request.setAttribute("wfTypes", wfTypes);
    
    WfModuleExtend wfModuleExtend = new WfModuleExtend();
    
    wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    
    wfModule = fsProxy.getWfModuleByFid(fId);
    String newFid = UUID.randomUUID().toString();
    WfModule newwfModule = new WfModule();
    WfModuleExtend newwfModuleExtend = new WfModuleExtend();
    
    newwfModule.setFid(newFid);
    newwfModule.setBuilder(wfModule.getBuilder());
    // The caption gets the prefix "复制 " ("copy") so the copy stands apart from its source in the
    // lists; "Leave" becomes "复制 Leave".
    newwfModule.setCaption("复制 " + wfModule.getCaption());
    newwfModule.setFmemo(wfModule.getFmemo());
    newwfModule.setFstatus(wfModule.getFstatus());
    // The flags are copied as they are, including isDel and isUsed, so a copy of a tested template
    // starts out marked used.
    newwfModule.setIsAll(wfModule.getIsAll());
    newwfModule.setIsDel(wfModule.getIsDel());
    newwfModule.setIsUsed(wfModule.getIsUsed());
    newwfModule.setPage(wfModule.getPage());
    newwfModule.setTypeId(wfModule.getTypeId());
    // Of the recipient lists, only userIds is carried over; userNames and the unit, role and
    // position fields are not set on the copy.
    newwfModule.setUserIds(wfModule.getUserIds());
    // The workflow XML and the editor JSON are copied verbatim, so the node ids inside the copy
    // are the same as in the source.
    newwfModule.setWfXml(wfModule.getWfXml());
    newwfModule.setNodesData(wfModule.getNodesData());
    
    newwfModuleExtend.setFid(newFid);
    newwfModuleExtend.setFileChoose(wfModuleExtend.getFileChoose());
    newwfModuleExtend.setFileType(wfModuleExtend.getFileType());
    newwfModuleExtend.setSn(wfModuleExtend.getSn());
    
    newwfModuleExtend.setSnEnable(wfModuleExtend.getSnEnable());
    try
    {
      // Template and extension are saved in one call. The editor attributes below are set only
      // after it succeeds, so on failure the editor opens without wfModule or moudleId.
      fsProxy.saveWfModule(newwfModule, newwfModuleExtend);
      request.setAttribute("wfModule", newwfModule);
      request.setAttribute("wfModuleExtend", newwfModuleExtend);
      request.setAttribute("moudleId", newFid);
      request.setAttribute("typeId", newwfModule.getTypeId());
      
      OperateLogManager.addManagerOperation(request, "复制模板", true, 29);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "复制模板", false, 29);
    }
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("editone");
  }
  
  /**
   * Replies success when the template is not yet marked deleted, and failure when it is or when
   * reading the flag throws.
   */
  public ActionForward checkModuleDel(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    
    // The lookup runs before the try block, so only a failure while reading isDel reaches the
    // catch.
    wfModule = fsProxy.getWfModuleByFid(fId);
    try
    {
      if (!wfModule.getIsDel())
      {
        ResponseUtil.writeSuccess(response);
        OperateLogManager.addManagerOperation(request, "删除模板", false, 29);
      }
      else
      {
        ResponseUtil.writeFailed(response);
      }
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Soft-deletes a template by setting isDel and saving it. An already deleted template gets a
   * failure reply and a failed log entry.
   */
  public ActionForward delModule(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    
    wfModule = fsProxy.getWfModuleByFid(fId);
    if (wfModule.getIsDel())
    {
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "删除模板", false, 29);
      return mapping.findForward(null);
    }
    wfModule.setIsDel(true);
    try
    {
      // The single-argument save stores only the template; its extension record is left as it is.
      fsProxy.saveWfModule(wfModule);
      ResponseUtil.writeSuccess(response);
      OperateLogManager.addManagerOperation(request, "删除模板", true, 29);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "删除模板", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Removes one node from a template's XML and joins the node's predecessor and successor to each
   * other.
   */
  public ActionForward delModuleNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String nodeId = request.getParameter("nodeId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    
    wfModule = fsProxy.getWfModuleByFid(fId);
    String PreNodeID = null;
    String NextNodeID = null;
    try
    {
      // The stored wfXml must parse; a DocumentException replies failure and logs the node delete
      // as failed.
      Document document = DocumentHelper.parseText(wfModule.getWfXml());
      Element workflow = document.getRootElement();
      List nodes = workflow.elements();
      for (int i = 0; i < nodes.size(); i++)
      {
        Element elt = (Element)nodes.get(i);
        // Nodes are matched on a nodeId attribute, the form that saveFirstNode and saveWfNode
        // write. Each node's links are read as single preNodeId and nextNodeId attributes.
        if (elt.attribute("nodeId").getText().equals(nodeId))
        {
          Element NodeIds = elt.element("preNodeIds");
          PreNodeID = NodeIds.attribute("preNodeId").getText();
          NodeIds = elt.element("nextNodeIds");
          NextNodeID = NodeIds.attribute("nextNodeId").getText();
          // For a chain A to B to C with nodeId "B", B is removed here, then A's nextNodeId
          // becomes C and C's preNodeId becomes A.
          workflow.remove((Element)nodes.get(i));
          break;
        }
      }
      // The predecessor's link is rewritten only if it still points at the removed node, and the
      // loop stops at the first node with that id.
      for (int j = 0; j < nodes.size(); j++)
      {
        Element elt = (Element)nodes.get(j);
        if (elt.attribute("nodeId").getText().equals(PreNodeID))
        {
          Element NodeIds = elt.element("nextNodeIds");
          if (NodeIds.attribute("nextNodeId").getText().equals(nodeId)) {
            NodeIds.attribute("nextNodeId").setText(NextNodeID);
          }
          break;
        }
      }
      // The successor is handled the same way from the other side: its preNodeId changes only if
      // it still names the removed node.
      for (int k = 0; k < nodes.size(); k++)
      {
        Element elt = (Element)nodes.get(k);
        if (elt.attribute("nodeId").getText().equals(NextNodeID))
        {
          Element NodeIds = elt.element("preNodeIds");
          if (NodeIds.attribute("preNodeId").getText().equals(nodeId)) {
            NodeIds.attribute("preNodeId").setText(PreNodeID);
          }
          break;
        }
      }
      // The edited document replaces wfXml. A failed save logs the failure and replies failure
      // before returning.
      wfModule.setWfXml(document.asXML());
      try
      {
        fsProxy.saveWfModule(wfModule);
      }
      catch (Exception e)
      {
        OperateLogManager.addManagerOperation(request, "删除模板节点", false, 29);
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
      }
      // Success is logged and replied only after the save has gone through.
      OperateLogManager.addManagerOperation(request, "删除模板节点", true, 29);
      ResponseUtil.writeSuccess(response);
    }
    catch (DocumentException e)
    {
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "删除模板节点", false, 29);
      e.printStackTrace();
    }
    return mapping.findForward(null);
  }
  
  /**
   * Opens step one of the wizard for a new template when fId is blank, or for an existing one
   * otherwise.
   */
  public ActionForward newModuleStepOne(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fromPage = request.getParameter("fromPage");
    
    String fId = request.getParameter("fId");
    String wftypeid = request.getParameter("wftypeid");
    
    List<WfType> wfTypes = new ArrayList();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    wfTypes = fsProxy.getWftypes("5");
    WfModule wfModule = new WfModule();
    WfModuleExtend wfModuleExtend = new WfModuleExtend();
    List<String> files = new ArrayList();
    files.add("test1");
    files.add("test2");
    request.setAttribute("fileChooses", files);
    
    List<String> sns = new ArrayList();
    sns.add("流水号1");
    sns.add("流水号2");
    request.setAttribute("sns", sns);
    // A new template gets a fresh UUID as moudleId, which saveStepOne later receives as fId. The
    // empty WfModule here only carries the blank fid.
    if (StringUtils.isEmpty(fId))
    {
      wfModule.setFid(fId);
      wfModuleExtend.setFid(fId);
      String moudleId = UUID.randomUUID().toString();
      request.setAttribute("wfModule", wfModule);
      request.setAttribute("wfTypes", wfTypes);
      // A wftypeid from the caller preselects the type; without one, typeId is empty.
      if (StringUtils.isEmpty(wftypeid)) {
        request.setAttribute("typeId", "");
      } else {
        request.setAttribute("typeId", wftypeid);
      }
      request.setAttribute("pageId", "");
      request.setAttribute("moudleId", moudleId);
    }
    else
    {
      // An existing template supplies its own type and form ids. The extension is loaded but not
      // placed on the request in this branch.
      wfModule = fsProxy.getWfModuleByFid(fId);
      wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
      request.setAttribute("wfModule", wfModule);
      request.setAttribute("typeId", wfModule.getTypeId());
      request.setAttribute("pageId", wfModule.getPage());
      request.setAttribute("wfTypes", wfTypes);
      request.setAttribute("moudleId", fId);
    }
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("stepone");
  }
  
  /**
   * Saves step one: creates or updates the template and its extension from the form, then creates
   * or rewrites the initor's recipient list in wfXml, and replies with the template and node ids.
   */
  public ActionForward saveStepOne(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String caption = request.getParameter("caption");
    
    String wfType = request.getParameter("wfType");
    
    String wfMemo = request.getParameter("wfMemo");
    
    String wfPage = request.getParameter("wfPage");
    
    // A missing wfFileType or wfSnEnable counts as 0. A present but non-numeric value makes
    // parseInt throw before the try block.
    int wfFileType = Integer.parseInt(request.getParameter("wfFileType") == null ? "0" : request.getParameter("wfFileType"));
    String wfFileChoose = StringUtils.trimToEmpty(request.getParameter("wfFileChoose"));
    
    int wfSnEnable = Integer.parseInt(request.getParameter("wfSnEnable") == null ? "0" : request.getParameter("wfSnEnable"));
    
    String wfSn = StringUtils.trimToEmpty(request.getParameter("wfSn"));
    
    String idList = request.getParameter("idList");
    
    String nameList = request.getParameter("nameList");
    
    String selectType = request.getParameter("selectType");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    // fId is normally the moudleId issued by newModuleStepOne; when no template is stored under
    // it, this call creates one.
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    WfModuleExtend wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    if (wfModule == null)
    {
      wfModule = new WfModule();
      wfModule.setFid(fId);
      wfModule.setCaption(caption);
      wfModule.setFmemo(wfMemo);
      wfModule.setTypeId(wfType);
      wfModule.setPage(wfPage);
      // The builder is the user of the current session, taken from the server's session manager.
      HttpSession session = request.getSession();
      String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
      wfModule.setBuilder(userId);
      wfModule.setIsDel(false);
      wfModule.setIsUsed(false);
      // New templates start with status 5, not deleted and not used; finishedTest later sets
      // isUsed.
      wfModule.setFstatus(Integer.parseInt("5"));
      
      wfModuleExtend = new WfModuleExtend();
      wfModuleExtend.setFid(fId);
      wfModuleExtend.setFileChoose(wfFileChoose);
      wfModuleExtend.setFileType(wfFileType);
      wfModuleExtend.setSnEnable(wfSnEnable);
      wfModuleExtend.setSn(wfSn);
    }
    else
    {
      wfModule.setCaption(caption);
      wfModule.setFmemo(wfMemo);
      wfModule.setTypeId(wfType);
      wfModule.setPage(wfPage);
      
      wfModuleExtend.setFileChoose(wfFileChoose);
      wfModuleExtend.setFileType(wfFileType);
      wfModuleExtend.setSnEnable(wfSnEnable);
      wfModuleExtend.setSn(wfSn);
    }
    try
    {
      // The template is saved once here and again below with its XML, so an XML failure still
      // leaves the step-one fields stored.
      fsProxy.saveWfModule(wfModule, wfModuleExtend);
      String moduleXml = wfModule.getWfXml();
      Document document = null;
      // isNew is true when there is no wfXml or it fails to parse; unparseable XML is dropped and
      // rebuilt from scratch.
      boolean isNew = true;
      try
      {
        if (moduleXml != null)
        {
          document = DocumentHelper.parseText(moduleXml);
          isNew = false;
        }
        else
        {
          document = DocumentHelper.createDocument();
          isNew = true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(LogUtil.getErrorStream(LOG));
        document = DocumentHelper.createDocument();
        isNew = true;
      }
      // Two fresh ids are made on every call. They name the initor and its next node only in a new
      // document, but the reply sends them either way.
      String strNodeId = UUID.randomUUID().toString();
      String strNextNodeId = UUID.randomUUID().toString();
      if (isNew)
      {
        // A new document holds workflow, then initor with its class. The initor's nodeId,
        // preNodeIds/preNodeId and nextNodeIds/nextNodeId are child elements with text, unlike the
        // attributes saveFirstNode writes.
        Element workflow = document.addElement("workflow");
        Element initor = workflow.addElement("initor");
        initor.addAttribute("class", "com.e3.workflow.node.InitorNode");
        Element nodeId = initor.addElement("nodeId");
        nodeId.setText(strNodeId);
        Element preNodeIds = initor.addElement("preNodeIds");
        Element preNodeId = preNodeIds.addElement("preNodeId");
        // The initor lists its own id as its predecessor.
        preNodeId.setText(strNodeId);
        Element nextNodeIds = initor.addElement("nextNodeIds");
        Element nextNodeId = nextNodeIds.addElement("nextNodeId");
        nextNodeId.setText(strNextNodeId);
        Element users = initor.addElement("users");
        // selectType "all", in any letter case, sets isAll to "true" and clears every recipient
        // field, so no old list remains.
        if (StringUtils.equalsIgnoreCase(selectType, "all"))
        {
          users.addAttribute("isAll", "true");
          
          wfModule.setIsAll(true);
          wfModule.setUserIds(null);
          wfModule.setUserNames(null);
          wfModule.setUnitIds(null);
          wfModule.setUnitNames(null);
          wfModule.setRolerIds(null);
          wfModule.setRolerNames(null);
          wfModule.setPositionIds(null);
          wfModule.setPositionNames(null);
        }
        else
        {
          // For any other selectType, the isAll attribute holds the type itself, such as "unit".
          // All recipient fields are cleared first, so only the chosen kind is stored.
          users.addAttribute("isAll", selectType);
          
          wfModule.setIsAll(false);
          wfModule.setUserIds(null);
          wfModule.setUserNames(null);
          wfModule.setUnitIds(null);
          wfModule.setUnitNames(null);
          wfModule.setRolerIds(null);
          wfModule.setRolerNames(null);
          wfModule.setPositionIds(null);
          wfModule.setPositionNames(null);
          if (StringUtils.equalsIgnoreCase(selectType, "user"))
          {
            wfModule.setUserIds(idList);
            wfModule.setUserNames(nameList);
            // Users become one user element each, paired by position: idList "u1,u2" with nameList
            // "n1,n2" gives two elements. nameList needs at least as many entries as idList, or
            // the index runs past namelist and the outer catch replies failure.
            String[] idlist = StringUtils.split(idList, ",");
            String[] namelist = StringUtils.split(nameList, ",");
            for (int i = 0; i < idlist.length; i++)
            {
              Element user = users.addElement("user");
              user.addAttribute("userId", idlist[i]);
              user.addAttribute("userName", namelist[i]);
            }
          }
          else if (StringUtils.equalsIgnoreCase(selectType, "unit"))
          {
            wfModule.setUnitIds(idList);
            wfModule.setUnitNames(nameList);
            // Units, roles and positions are stored as one element that holds the whole comma
            // lists as attributes, not one element per id.
            Element user = users.addElement("unit");
            user.addAttribute("unitId", idList);
            user.addAttribute("unitName", nameList);
          }
          else if (StringUtils.equalsIgnoreCase(selectType, "roler"))
          {
            wfModule.setRolerIds(idList);
            wfModule.setRolerNames(nameList);
            Element user = users.addElement("roler");
            user.addAttribute("rolerId", idList);
            user.addAttribute("rolerName", nameList);
          }
          else if (StringUtils.equalsIgnoreCase(selectType, "position"))
          {
            wfModule.setPositionIds(idList);
            wfModule.setPositionNames(nameList);
            Element user = users.addElement("position");
            user.addAttribute("positionId", idList);
            user.addAttribute("positionName", nameList);
          }
        }
      }
      else
      {
        try
        {
          // An existing document keeps everything except the initor's users element, which is
          // removed and rebuilt from the request.
          Element workflow = document.getRootElement();
          Element initor = workflow.element("initor");
          
          Element users = initor.element("users");
          initor.remove(users);
          Element addUsers = initor.addElement("users");
          if (StringUtils.equalsIgnoreCase(selectType, "all"))
          {
            addUsers.addAttribute("isAll", "true");
            wfModule.setIsAll(true);
            




            wfModule.setUserIds(null);
            wfModule.setUserNames(null);
            wfModule.setUnitIds(null);
            wfModule.setUnitNames(null);
            wfModule.setRolerIds(null);
            wfModule.setRolerNames(null);
            wfModule.setPositionIds(null);
            wfModule.setPositionNames(null);
          }
          else
          {
            addUsers.addAttribute("isAll", selectType);
            
            wfModule.setIsAll(false);
            wfModule.setUserIds(null);
            wfModule.setUserNames(null);
            wfModule.setUnitIds(null);
            wfModule.setUnitNames(null);
            wfModule.setRolerIds(null);
            wfModule.setRolerNames(null);
            wfModule.setPositionIds(null);
            wfModule.setPositionNames(null);
            if (StringUtils.equalsIgnoreCase(selectType, "user"))
            {
              wfModule.setUserIds(idList);
              wfModule.setUserNames(nameList);
              String[] idlist = StringUtils.split(idList, ",");
              String[] namelist = StringUtils.split(nameList, ",");
              for (int i = 0; i < idlist.length; i++)
              {
                Element user = addUsers.addElement("user");
                user.addAttribute("userId", idlist[i]);
                user.addAttribute("userName", namelist[i]);
              }
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "unit"))
            {
              wfModule.setUnitIds(idList);
              wfModule.setUnitNames(nameList);
              Element user = addUsers.addElement("unit");
              user.addAttribute("unitId", idList);
              user.addAttribute("unitName", nameList);
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "roler"))
            {
              wfModule.setRolerIds(idList);
              wfModule.setRolerNames(nameList);
              Element user = addUsers.addElement("roler");
              user.addAttribute("rolerId", idList);
              user.addAttribute("rolerName", nameList);
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "position"))
            {
              wfModule.setPositionIds(idList);
              wfModule.setPositionNames(nameList);
              Element user = addUsers.addElement("position");
              user.addAttribute("positionId", idList);
              user.addAttribute("positionName", nameList);
            }
          }
        }
        catch (Exception e)
        {
          // Failures while rewriting are only logged: the document is saved as far as it got, and
          // the reply still carries the ids.
          e.printStackTrace(LogUtil.getErrorStream(LOG));
        }
      }
      try
      {
        // The second save stores the XML. If it fails, the reply is failure, though the step-one
        // fields are already saved.
        wfModule.setWfXml(document.asXML());
        fsProxy.saveWfModule(wfModule);
        StringBuffer sb = new StringBuffer();
        // The reply is a JavaScript object literal with unquoted keys and single quotes, such as
        // {moduleId:'m1',preNodeId:'p1',currNodeId:'c1'}. Only fId is escaped, since the two node
        // ids are UUIDs.
        sb.append("{moduleId:'").append(StringEscapeUtils.escapeJavaScript(fId)).append("',");
        sb.append("preNodeId:'");
        sb.append(strNodeId).append("',currNodeId:'").append(strNextNodeId).append("'}");
        ResponseUtil.write(response, sb.toString());
      }
      catch (Exception e)
      {
        ResponseUtil.writeFailed(response);
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
      // This success entry is written whether or not the XML save above succeeded.
      OperateLogManager.addManagerOperation(request, "保存工作流模板第一步", true, 29);
    }
    catch (Exception e)
    {
      // Reached when the first save fails or an exception comes out of the new-document branch.
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "保存工作流模板第一步", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Saves step one of an existing template with the same fields and recipient rewrite as
   * saveStepOne. It never creates the template or an initor, and replies with fId alone.
   */
  public ActionForward saveEditStepOne(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String caption = request.getParameter("caption");
    
    String wfType = request.getParameter("wfType");
    
    String wfMemo = request.getParameter("wfMemo");
    
    String wfPage = request.getParameter("wfPage");
    
    String idList = request.getParameter("idList");
    
    String nameList = request.getParameter("nameList");
    
    String selectType = request.getParameter("selectType");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    // No null check follows: for an unknown fId, the setCaption call throws before the try block.
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    WfModuleExtend wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    
    wfModule.setCaption(caption);
    wfModule.setFmemo(wfMemo);
    wfModule.setTypeId(wfType);
    wfModule.setPage(wfPage);
    
    // The same defaults apply as in saveStepOne: a missing value counts as 0.
    int wfFileType = Integer.parseInt(request.getParameter("wfFileType") == null ? "0" : request.getParameter("wfFileType"));
    String wfFileChoose = StringUtils.trimToEmpty(request.getParameter("wfFileChoose") == null ? "" : request.getParameter("wfFileChoose"));
    
    int wfSnEnable = Integer.parseInt(request.getParameter("wfSnEnable") == null ? "0" : request.getParameter("wfSnEnable"));
    
    String wfSn = StringUtils.trimToEmpty(request.getParameter("wfSn"));
    wfModuleExtend.setFileChoose(wfFileChoose);
    wfModuleExtend.setFileType(wfFileType);
    wfModuleExtend.setSnEnable(wfSnEnable);
    wfModuleExtend.setSn(wfSn);
    try
    {
      fsProxy.saveWfModule(wfModule, wfModuleExtend);
      String moduleXml = wfModule.getWfXml();
      Document document = null;
      boolean isNew = true;
      try
      {
        if (moduleXml != null)
        {
          document = DocumentHelper.parseText(moduleXml);
          isNew = false;
        }
        else
        {
          document = DocumentHelper.createDocument();
          isNew = true;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace(LogUtil.getErrorStream(LOG));
        document = DocumentHelper.createDocument();
        isNew = true;
      }
      // When wfXml is missing or unparseable, the recipient settings are ignored: the module's
      // recipient fields keep their values, and an empty document replaces wfXml.
      if (!isNew) {
        try
        {
          Element workflow = document.getRootElement();
          Element initor = workflow.element("initor");
          
          Element users = initor.element("users");
          initor.remove(users);
          Element addUsers = initor.addElement("users");
          if (StringUtils.equalsIgnoreCase(selectType, "all"))
          {
            addUsers.addAttribute("isAll", "true");
            wfModule.setIsAll(true);
            




            wfModule.setUserIds(null);
            wfModule.setUserNames(null);
            wfModule.setUnitIds(null);
            wfModule.setUnitNames(null);
            wfModule.setRolerIds(null);
            wfModule.setRolerNames(null);
            wfModule.setPositionIds(null);
            wfModule.setPositionNames(null);
          }
          else
          {
            addUsers.addAttribute("isAll", selectType);
            
            wfModule.setIsAll(false);
            wfModule.setUserIds(null);
            wfModule.setUserNames(null);
            wfModule.setUnitIds(null);
            wfModule.setUnitNames(null);
            wfModule.setRolerIds(null);
            wfModule.setRolerNames(null);
            wfModule.setPositionIds(null);
            wfModule.setPositionNames(null);
            if (StringUtils.equalsIgnoreCase(selectType, "user"))
            {
              wfModule.setUserIds(idList);
              wfModule.setUserNames(nameList);
              String[] idlist = StringUtils.split(idList, ",");
              String[] namelist = StringUtils.split(nameList, ",");
              for (int i = 0; i < idlist.length; i++)
              {
                Element user = addUsers.addElement("user");
                user.addAttribute("userId", idlist[i]);
                user.addAttribute("userName", namelist[i]);
              }
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "unit"))
            {
              wfModule.setUnitIds(idList);
              wfModule.setUnitNames(nameList);
              Element user = addUsers.addElement("unit");
              user.addAttribute("unitId", idList);
              user.addAttribute("unitName", nameList);
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "roler"))
            {
              wfModule.setRolerIds(idList);
              wfModule.setRolerNames(nameList);
              Element user = addUsers.addElement("roler");
              user.addAttribute("rolerId", idList);
              user.addAttribute("rolerName", nameList);
            }
            else if (StringUtils.equalsIgnoreCase(selectType, "position"))
            {
              wfModule.setPositionIds(idList);
              wfModule.setPositionNames(nameList);
              Element user = addUsers.addElement("position");
              user.addAttribute("positionId", idList);
              user.addAttribute("positionName", nameList);
            }
          }
        }
        catch (Exception e)
        {
          // Any failure in this block is only logged, and the partly edited document is still
          // saved.
          e.printStackTrace(LogUtil.getErrorStream(LOG));
        }
      }
      try
      {
        wfModule.setWfXml(document.asXML());
        fsProxy.saveWfModule(wfModule);
        // The reply is the bare template id.
        ResponseUtil.write(response, fId);
      }
      catch (Exception e)
      {
        ResponseUtil.writeFailed(response);
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
      OperateLogManager.addManagerOperation(request, "保存工作流模板第一步", true, 29);
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      ResponseUtil.writeFailed(response);
      OperateLogManager.addManagerOperation(request, "保存工作流模板第一步", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Opens step two of the wizard for a template, passing its form id, its own id and fromPage.
   */
  public ActionForward goStepTwo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String formId = wfModule.getPage();
    request.setAttribute("formId", formId);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("steptwo");
  }
  
  /**
   * Same as goStepTwo for the edit flow, forwarding to the edit view.
   */
  public ActionForward editStepTwo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String formId = wfModule.getPage();
    request.setAttribute("formId", formId);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("edittwo");
  }
  
  /**
   * T6 step two has no form; it passes acct_info through for getT6FormFieldsList.
   */
  public ActionForward editT6StepTwo(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    String acct_info = request.getParameter("acct_info");
    
    request.setAttribute("acct_info", acct_info);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("editt6two");
  }
  
  /**
   * Lists the fields of an advanced form as a JavaScript array wrapped in parentheses, such as
   * ([{fid:"f1",name:"Amount",type:"number"}]), keeping the order of the field list.
   */
  public ActionForward getFlowFormFieldsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String formId = request.getParameter("formId");
    AdvanceFormProxy formProxy = new AdvanceFormProxy();
    try
    {
      StringBuffer fieldsList = new StringBuffer();
      fieldsList.append("([");
      List<AdvanceFormField> fieldList = formProxy.getAdvanceFormFieldListByFormId(formId);
      int i = 0;
      for (AdvanceFormField node : fieldList)
      {
        i++;
        
        String type = "string";
        // A field counts as a number when its ftype ends with numLine, uppcurrency, lowercurrency
        // or comptext, in any letter case. It also counts when ftype ends with voucher and the
        // part of fielddes before the first "▂" is exactly "voucher". All other fields are
        // strings.
        if ((StringUtils.endsWithIgnoreCase(node.getFtype(), "numLine")) || (StringUtils.endsWithIgnoreCase(node.getFtype(), "uppcurrency")) || (StringUtils.endsWithIgnoreCase(node.getFtype(), "lowercurrency")) || (StringUtils.endsWithIgnoreCase(node.getFtype(), "comptext")) || ((StringUtils.endsWithIgnoreCase(node.getFtype(), "voucher")) && ("voucher".equals(node.getFielddes().split("▂")[0])))) {
          type = "number";
        }
        // Fields with a non-blank groupId are left out, so only fields outside any group are
        // listed.
        if (StringUtils.trimToEmpty(node.getGroupId()).equals(""))
        {
          fieldsList.append("{").append("fid:\"").append(StringEscapeUtils.escapeJavaScript(node.getFid())).append("\"").append(",name:\"").append(StringEscapeUtils.escapeJavaScript(node.getFname())).append("\"").append(",type:\"").append(type).append("\"}");
          fieldsList.append(",");
        }
      }
      // Every entry is followed by a comma, so the last comma is trimmed here; with no fields, the
      // reply is "([])".
      if (fieldsList.toString().endsWith(",")) {
        fieldsList = new StringBuffer(fieldsList.substring(0, fieldsList.length() - 1));
      }
      fieldsList.append("])");
      ResponseUtil.write(response, fieldsList.toString());
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace();
    }
    // Returns null instead of a forward, since the body is already written.
    return null;
  }
  
  /**
   * Lists the summary fields of a T6 template as a JavaScript array in parentheses: main items,
   * summed detail items and a record-count entry, without field ids.
   */
  public ActionForward getT6FormFieldsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String moduleId = request.getParameter("moduleId");
    String acct_info = request.getParameter("acct_info");
    String acct_id = "";
    String acct_year = "";
    try
    {
      // acct_info is two parts joined by an underscore, so "a_b" gives acct_id "a" and acct_year
      // "b". With no underscore only acct_year stays empty, and a null acct_info leaves both
      // empty; either failure is only logged.
      acct_id = acct_info.split("_")[0];
      acct_year = acct_info.split("_")[1];
    }
    catch (Exception e)
    {
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    // Starts as an empty template. Each of four fixed moduleId values picks one TemplateProxy
    // loader, and an id matching none of them keeps this empty, non-null object.
    OrderTemplate orderTemplate = new OrderTemplate();
    TemplateProxy t6formProxy = new TemplateProxy();
    if (moduleId.equalsIgnoreCase("1111-4d76-45e7-9d20-7f8406b4c11f")) {
      try
      {
        orderTemplate = t6formProxy.getVoucherTemplate(acct_id, acct_year);
      }
      catch (Exception e)
      {
        // A loader failure sets orderTemplate to null, which leads to the failure reply below.
        orderTemplate = null;
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
    }
    if (moduleId.equalsIgnoreCase("2222-4d76-45e7-9d20-7f8406b4c1af")) {
      try
      {
        orderTemplate = t6formProxy.getSaleTemplate(acct_id, acct_year);
      }
      catch (Exception e)
      {
        orderTemplate = null;
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
    }
    if (moduleId.equalsIgnoreCase("3333-4d76-45e7-9d20-7f8406b4c11f")) {
      try
      {
        orderTemplate = t6formProxy.getQuSaleTemplate(acct_id, acct_year);
      }
      catch (Exception e)
      {
        orderTemplate = null;
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
    }
    if (moduleId.equalsIgnoreCase("4444-4d76-45e7-9d20-7f8406b4c1af")) {
      try
      {
        orderTemplate = t6formProxy.getPuVoucherTemplate(acct_id, acct_year);
      }
      catch (Exception e)
      {
        orderTemplate = null;
        e.printStackTrace(LogUtil.getErrorStream(LOG));
      }
    }
    try
    {
      if (orderTemplate != null)
      {
        StringBuffer fieldsList = new StringBuffer();
        List<MainItem> mainList = orderTemplate.getMainItems();
        List<DetailItem> detailList = orderTemplate.getDetailItems();
        
        fieldsList.append("([");
        for (MainItem mitem : mainList)
        {
          String type = "string";
          // Main items with fieldType 4 are listed as numbers, and all others as strings.
          if (mitem.getFieldType() == 4) {
            type = "number";
          }
          fieldsList.append("{").append("name:\"").append(StringEscapeUtils.escapeJavaScript(mitem.getFname())).append("\"").append(",type:\"").append(type).append("\"}");
          

          fieldsList.append(",");
        }
        for (DetailItem ditem : detailList)
        {
          String type = "number";
          // Only detail items with needsum 1 are listed. They are named with the suffix "合计"
          // ("total") and always typed as number.
          if (ditem.getNeedsum() == 1)
          {
            fieldsList.append("{").append("name:\"").append(StringEscapeUtils.escapeJavaScript(ditem.getFname())).append("合计").append("\"").append(",type:\"").append(type).append("\"}");
            

            fieldsList.append(",");
          }
        }
        // A fixed "记录数" ("record count") entry always ends the list, so the commas after earlier
        // entries never need trimming.
        fieldsList.append("{").append("name:\"记录数\"");
        fieldsList.append(",type:\"").append("number").append("\"}");
        


        fieldsList.append("])");
        ResponseUtil.write(response, fieldsList.toString());
      }
      else
      {
        ResponseUtil.writeFailed(response);
      }
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    return null;
  }
  
  /**
   * Opens the graph node editor with the template's form id and its stored editor JSON.
   */
  public ActionForward toNodesEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String formId = wfModule.getPage();
    String pageViewJsonData = "";
    String currentNodesData = wfModule.getNodesData();
    // Null, empty or whitespace-only nodesData all give the editor an empty string.
    if ((StringUtils.isNotEmpty(currentNodesData)) && (StringUtils.isNotBlank(currentNodesData))) {
      pageViewJsonData = currentNodesData;
    }
    request.setAttribute("formId", formId);
    request.setAttribute("moudleId", fId);
    request.setAttribute("nodesData", pageViewJsonData);
    return mapping.findForward("nodesedit");
  }
  
  /**
   * Same as toNodesEdit for T6 templates, without a form id.
   */
  public ActionForward toT6NodesEdit(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    

    String acct_info = request.getParameter("acct_info");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String pageViewJsonData = "";
    String currentNodesData = wfModule.getNodesData();
    if ((StringUtils.isNotEmpty(currentNodesData)) && (StringUtils.isNotBlank(currentNodesData))) {
      pageViewJsonData = currentNodesData;
    }
    request.setAttribute("moudleId", fId);
    request.setAttribute("nodesData", pageViewJsonData);
    return mapping.findForward("t6nodesedit");
  }
  
  /**
   * Opens the step-three summary of a template: its type name, form name and extension, plus
   * display labels for the file and serial-number settings.
   */
  public ActionForward goStepThree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String fid = wfModule.getTypeId();
    WfType wf = fsProxy.getWftype(fid);
    request.setAttribute("typename", wf.getFname());
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    
    WfModuleExtend wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    
    AdvanceFormProxy formProxy = new AdvanceFormProxy();
    String formname = "";
    try
    {
      AdvanceFormBase formBase = (AdvanceFormBase)formProxy.getObjectById(AdvanceFormBase.class, wfModule.getPage());
      

      // If no form is found, getFname throws, the failure is printed and formname stays empty.
      formname = formBase.getFname();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    request.setAttribute("formname", formname);
    
    List<String> files = new ArrayList();
    files.add("test1");
    files.add("test2");
    request.setAttribute("fileChooses", files);
    
    List<String> sns = new ArrayList();
    sns.add("流水号1");
    sns.add("流水号2");
    request.setAttribute("sns", sns);
    
    String wfFileType = "";
    // fileType 0 gives "无" (none), 1 gives "自动" (automatic), 2 gives "手动" (manual), and any other
    // value gives "无".
    switch (wfModuleExtend.getFileType())
    {
    case 0: 
      wfFileType = "无";
      break;
    case 1: 
      wfFileType = "自动";
      break;
    case 2: 
      wfFileType = "手动";
      break;
    default: 
      wfFileType = "无";
    }
    String wfSnEnable = "";
    // snEnable 1 gives an empty label; 0 and any other value give "无".
    switch (wfModuleExtend.getSnEnable())
    {
    case 0: 
      wfSnEnable = "无";
      break;
    case 1: 
      wfSnEnable = "";
      break;
    default: 
      wfSnEnable = "无";
    }
    request.setAttribute("wfModuleExtend", wfModuleExtend);
    request.setAttribute("wfSnEnable", wfSnEnable);
    request.setAttribute("wfFileType", wfFileType);
    return mapping.findForward("stepthree");
  }
  
  /**
   * Prepares a test run of a template: its type name, the form to fill in and a new random id for
   * the test flow.
   */
  public ActionForward goTestFlow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String fid = wfModule.getTypeId();
    WfType wf = fsProxy.getWftype(fid);
    FlowFormProxy ffProxy = new FlowFormProxy();
    request.setAttribute("typename", wf.getFname());
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("moudleId", fId);
    
    FormBase fbase = null;
    try
    {
      // The FormBase from FlowFormProxy is the object sent to the view. When an advanced form with
      // the same id exists, that form's preview HTML replaces the FormBase's HTML.
      fbase = ffProxy.getFormBaseById(wfModule.getPage());
      // 高级表单按其预览显示(含字段的输入框)
      AdvanceFormProxy aFormProxy = new AdvanceFormProxy();
      AdvanceFormBase advanceFormBase = (AdvanceFormBase)aFormProxy.getObjectById(AdvanceFormBase.class, wfModule.getPage());
      if (advanceFormBase != null)
      {
        AdvanceFormParseUtil parseUtil = new AdvanceFormParseUtil();
        // The advanced form's HTML first goes through formatRepeTable, then is rendered together
        // with its field list.
        advanceFormBase.setHtml(parseUtil.formatRepeTable(advanceFormBase.getHtml()));
        fbase.setHtml(parseUtil.parseAndReplacePreviewHtml(advanceFormBase, aFormProxy.getAdvanceFormFieldListByFormId(wfModule.getPage())));
      }
    }
    catch (Exception e)
    {
      // Any failure leaves formBase as far as it got, possibly null, and the view still opens.
      e.printStackTrace();
    }
    String flowfid = UUID.randomUUID().toString();
    // fId here is the new test flow id; the template id travels as moudleId.
    request.setAttribute("fId", flowfid);
    request.setAttribute("formBase", fbase);
    return mapping.findForward("testflow");
  }
  
  /**
   * Opens the step-three view in edit mode. It adds the stored fileChoose and sn values, but none
   * of the fixed choice lists that goStepThree sends.
   */
  public ActionForward editStepThree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String fid = wfModule.getTypeId();
    WfType wf = fsProxy.getWftype(fid);
    
    AdvanceFormProxy formProxy = new AdvanceFormProxy();
    String formname = "";
    try
    {
      AdvanceFormBase formBase = (AdvanceFormBase)formProxy.getObjectById(AdvanceFormBase.class, wfModule.getPage());
      

      formname = formBase.getFname();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    request.setAttribute("formname", formname);
    
    WfModuleExtend wfModuleExtend = fsProxy.getWfModuleExtendByFid(fId);
    request.setAttribute("fileChoose", wfModuleExtend.getFileChoose());
    request.setAttribute("sn", wfModuleExtend.getSn());
    String wfFileType = "";
    // Uses the same code-to-label mapping as goStepThree.
    switch (wfModuleExtend.getFileType())
    {
    case 0: 
      wfFileType = "无";
      break;
    case 1: 
      wfFileType = "自动";
      break;
    case 2: 
      wfFileType = "手动";
      break;
    default: 
      wfFileType = "无";
    }
    String wfSnEnable = "";
    switch (wfModuleExtend.getSnEnable())
    {
    case 0: 
      wfSnEnable = "无";
      break;
    case 1: 
      wfSnEnable = "";
      break;
    default: 
      wfSnEnable = "无";
    }
    request.setAttribute("wfSnEnable", wfSnEnable);
    request.setAttribute("wfFileType", wfFileType);
    request.setAttribute("wfModuleExtend", wfModuleExtend);
    request.setAttribute("typename", wf.getFname());
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("editthree");
  }
  
  /**
   * Opens the T6 step-three view with the template and its type name only.
   */
  public ActionForward editT6StepThree(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String fromPage = request.getParameter("fromPage");
    
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WfModule wfModule = fsProxy.getWfModuleByFid(fId);
    String fid = wfModule.getTypeId();
    WfType wf = fsProxy.getWftype(fid);
    request.setAttribute("typename", wf.getFname());
    request.setAttribute("wfModule", wfModule);
    request.setAttribute("moudleId", fId);
    request.setAttribute("fromPage", fromPage);
    return mapping.findForward("editt6three");
  }
  
  /**
   * Opens a form preview; fId here is the id of a form, not of a template.
   */
  public ActionForward goPreviewFrom(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    FlowFormProxy ffProxy = new FlowFormProxy();
    FormBase fbase = null;
    try
    {
      fbase = ffProxy.getFormBaseById(fId);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    request.setAttribute("formBase", fbase);
    return mapping.findForward("previewfrom");
  }
  
  /**
   * Writes a template's workflow XML pretty-printed in gbk, or an empty workflow element when the
   * template has none.
   */
  public ActionForward getMoudleXML(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    String moduleXml = null;
    try
    {
      wfModule = fsProxy.getWfModuleByFid(fId);
      moduleXml = wfModule.getWfXml();
    }
    catch (Exception e) {}
    try
    {
      if (moduleXml != null)
      {
        Document document = DocumentHelper.parseText(moduleXml);
        // The content type and the XMLWriter encoding both say gbk, so the declaration in the
        // output matches the response charset.
        response.setContentType("text/xml;charset=gbk");
        response.setHeader("Cache-Control", "no-cache");
        PrintWriter out = response.getWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("gbk");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(document);
        out.flush();
        out.close();
      }
      else
      {
        // The fallback document holds just an empty workflow root, so the client still gets
        // well-formed XML.
        Document document = DocumentHelper.createDocument();
        document.addElement("workflow");
        response.setContentType("text/xml;charset=gbk");
        response.setHeader("Cache-Control", "no-cache");
        PrintWriter out = response.getWriter();
        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setEncoding("gbk");
        XMLWriter writer = new XMLWriter(out, format);
        writer.write(document);
        out.flush();
        out.close();
      }
    }
    catch (Exception e)
    {
      // Reached when the stored XML fails to parse or writing fails.
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    return mapping.findForward(null);
  }
  
  /**
   * Replaces the initor's users element in a template's XML with the user ids from userlist.
   */
  public ActionForward saveEditIntorNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    String strUsers = request.getParameter("userlist");
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    wfModule = fsProxy.getWfModuleByFid(fId);
    try
    {
      if (wfModule == null)
      {
        // An unknown template gets a success reply without any change.
        ResponseUtil.writeSuccess(response);
        return null;
      }
      // The stored XML must parse and contain an initor with a users element; otherwise the reply
      // is failure.
      Document document = DocumentHelper.parseText(wfModule.getWfXml());
      Element workFlow = document.getRootElement();
      Element eInitorNode = workFlow.element("initor");
      Element eUsers = eInitorNode.element("users");
      eInitorNode.remove(eUsers);
      Element users = eInitorNode.addElement("users");
      // A non-empty userlist sets isAll to "false" and adds one user element per id, so "u1,u2"
      // gives two. An empty one sets isAll to "true" with a single empty user element.
      if (!StringUtils.isEmpty(strUsers))
      {
        users.addAttribute("isAll", "false");
        String[] userlist = StringUtils.split(strUsers, ",");
        wfModule.setUserIds(strUsers);
        wfModule.setIsAll(false);
        for (int i = 0; i < userlist.length; i++)
        {
          Element user = users.addElement("user");
          user.addAttribute("userId", userlist[i]);
        }
      }
      else
      {
        users.addAttribute("isAll", "true");
        users.addElement("user");
        wfModule.setIsAll(true);
      }
      wfModule.setWfXml(document.asXML());
      fsProxy.saveWfModule(wfModule);
      ResponseUtil.writeSuccess(response);
      OperateLogManager.addManagerOperation(request, "编辑发启人节点", true, 29);
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "编辑发启人节点", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Starts a template's workflow XML afresh with only an initor, discarding any nodes it held. It
   * replies with the initor's id and the id its next node should take.
   */
  public ActionForward saveFirstNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String strUsers = request.getParameter("userlist");
    
    String strNodeId = UUID.randomUUID().toString();
    String strNextNodeId = UUID.randomUUID().toString();
    
    WfModule wfModule = new WfModule();
    wfModule.setFid(fId);
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    try
    {
      // A failed lookup gives a new module holding just the fid, which the save below then stores.
      wfModule = fsProxy.getWfModuleByFid(fId);
    }
    catch (Exception e)
    {
      wfModule = new WfModule();
      wfModule.setFid(fId);
    }
    Document document = DocumentHelper.createDocument();
    Element workflow = document.addElement("workflow");
    Element initor = workflow.addElement("initor");
    initor.addAttribute("class", "com.e3.workflow.node.InitorNode");
    // This initor carries nodeId and its links as attributes, the form saveWfNode and
    // delModuleNode read, not the child elements saveStepOne writes.
    initor.addAttribute("nodeId", strNodeId);
    Element preNodeIds = initor.addElement("preNodeIds");
    preNodeIds.addAttribute("preNodeId", strNodeId);
    Element nextNodeIds = initor.addElement("nextNodeIds");
    nextNodeIds.addAttribute("nextNodeId", strNextNodeId);
    Element users = initor.addElement("users");
    // Users are handled as in saveEditIntorNode: listed ids give isAll "false", and none gives
    // isAll "true" with one empty user element.
    if (!StringUtils.isEmpty(strUsers))
    {
      users.addAttribute("isAll", "false");
      wfModule.setUserIds(strUsers);
      wfModule.setIsAll(false);
      String[] userlist = StringUtils.split(strUsers, ",");
      for (int i = 0; i < userlist.length; i++)
      {
        Element user = users.addElement("user");
        user.addAttribute("userId", userlist[i]);
      }
    }
    else
    {
      users.addAttribute("isAll", "true");
      users.addElement("user");
      wfModule.setIsAll(true);
    }
    try
    {
      wfModule.setWfXml(document.asXML());
      fsProxy.saveWfModule(wfModule);
      StringBuffer sb = new StringBuffer();
      // The reply nests both ids under NodeId, such as {NodeId:{preNodeId:'p1',currNodeId:'c1'}},
      // the same shape saveWfNode returns.
      sb.append("{NodeId:{preNodeId:'");
      sb.append(strNodeId).append("',currNodeId:'").append(strNextNodeId).append("'}}");
      ResponseUtil.write(response, sb.toString());
      OperateLogManager.addManagerOperation(request, "保存第一节点", true, 29);
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "保存第一节点", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Saves the graph editor's JSON as saveWfNodesData1 does, converted by
   * WorkFlowSetUtil.createWfModuleXML, which knows more node types and writes a node's nodeId as
   * a child element rather than an attribute.
   * The returned map must hold isSuccess as a Boolean, message when it is false, and the updated
   * wfModule when it is true.
   */
  public ActionForward saveWfNodesData(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String nodesData = request.getParameter("nodesData");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    WorkFlowSetUtil wfsu = new WorkFlowSetUtil();
    try
    {
      try
      {
        // Message replies start with "error:" so the client can tell them from the success reply.
        // A failed lookup gives the message that no saved template record was found.
        wfModule = fsProxy.getWfModuleByFid(fId);
      }
      catch (Exception e)
      {
        wfModule = new WfModule();
        wfModule.setFid(fId);
        ResponseUtil.write(response, "error:未找到已保存模板记录。");
        
        return null;
      }
      Map<String, Object> map = wfsu.createWfModuleXML(nodesData, wfModule);
      // Unboxing needs isSuccess to be present: a missing value throws NullPointerException, which
      // the outer catch turns into the generic error message.
      boolean isParseSuccess = (Boolean) map.get("isSuccess");
      if (!isParseSuccess)
      {
        ResponseUtil.write(response, map.get("message").toString());
        return null;
      }
      wfModule = (WfModule)map.get("wfModule");
      try
      {
        // Only a failed save gets its own message and log entry.
        fsProxy.saveWfModule(wfModule);
      }
      catch (Exception e)
      {
        ResponseUtil.write(response, "error:保存流程节点信息异常。");
        e.printStackTrace(LogUtil.getErrorStream(LOG));
        OperateLogManager.addManagerOperation(request, "保存节点", false, 29);
        return null;
      }
      ResponseUtil.writeSuccess(response);
    }
    catch (Exception e)
    {
      // The generic message asks the user to check the nodes: whether any node has no connection,
      // and whether values contain special characters such as single quotes.
      ResponseUtil.write(response, "error:请检查流程节点设置内容是否正确（1.是否有没有任何关联的节点；2.设置内容中是否填写了如[单引号]等特殊的内容）。");
      
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "保存流程节点数据异常", false, 29);
    }
    return null;
  }
  
  /**
   * Turns the graph editor's JSON into the workflow XML while keeping the stored initor, then
   * saves both the XML and the raw JSON on the template.
   */
  public ActionForward saveWfNodesData1(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String nodesData = request.getParameter("nodesData");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    try
    {
      String moduleXmlStr = "";
      // Blank nodesData skips the conversion, so the template is saved with an empty wfXml and the
      // blank JSON, which clears its definition.
      if ((StringUtils.isNotBlank(nodesData)) && (StringUtils.isNotEmpty(nodesData)))
      {
        // json-lib's XMLSerializer writes each JSON key as a child element, so the JSON must hold
        // a states member whose children are the nodes.
        JSON json = JSONSerializer.toJSON(nodesData);
        XMLSerializer xmlSerializer = new XMLSerializer();
        String xml = xmlSerializer.write(json);
        
        LOG.debug("json格式的流程内容为：" + xml);
        
        Document jsonDocument = DocumentHelper.parseText(xml);
        Element root = jsonDocument.getRootElement();
        // Each state needs type, nodeid, preNodeIds and nextNodeIds, plus text and props on task
        // and fork nodes. A missing element throws into the generic error reply.
        List<Element> nodesList = root.element("states").elements();
        try
        {
          wfModule = fsProxy.getWfModuleByFid(fId);
        }
        catch (Exception e)
        {
          wfModule = new WfModule();
          wfModule.setFid(fId);
          ResponseUtil.write(response, "error:未找到已保存模板记录。");
          
          return null;
        }
        String moduleXml = wfModule.getWfXml();
        Document document = null;
        Element workflowElement = null;
        Element initorE = null;
        try
        {
          // Only the initor element survives from the stored XML. All other nodes are dropped and
          // recreated from the states in their JSON order, so the initor stays first. A stored
          // module without wfXml starts from a workflow holding an empty initor.
          if (moduleXml != null)
          {
            document = DocumentHelper.parseText(moduleXml);
            workflowElement = document.getRootElement();
            initorE = workflowElement.element("initor");
            List<Element> nodeEs = workflowElement.elements();
            for (Element nodeE : nodeEs) {
              if (!StringUtils.equals(nodeE.getName(), "initor")) {
                workflowElement.remove(nodeE);
              }
            }
          }
          else
          {
            document = DocumentHelper.createDocument();
            workflowElement = document.addElement("workflow");
            initorE = workflowElement.addElement("initor");
            initorE.addAttribute("class", "com.e3.workflow.node.InitorNode");
            initorE.addElement("nodeId");
          }
        }
        catch (Exception e)
        {
          // A stored XML that fails to parse gives the message that the initiator node's
          // information was not found in the template.
          e.printStackTrace(LogUtil.getErrorStream(LOG));
          ResponseUtil.write(response, "error:未找到模板中的【发起人节点】信息。");
          return null;
        }
        String json_startNodeId = "";
        // Each state is handled by its type, compared in any letter case: start, converge,
        // persontask and fork. States of any other type add nothing.
        for (Element nodeInfo : nodesList)
        {
          String elementType = nodeInfo.element("type").getTextTrim();
          if (StringUtils.equalsIgnoreCase(elementType, "start"))
          {
            Element json_startNodeid = nodeInfo.element("nodeid");
            json_startNodeId = json_startNodeid.getTextTrim();
            // The start state gives the initor its id. Its comma lists of neighbours become one
            // preNodeId or nextNodeId child each, so nextNodeIds "n2,n3" gives two nextNodeId
            // elements.
            initorE.element("nodeId").setText(json_startNodeId);
            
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
            // The initor's old link lists are removed and rebuilt, so no links from the stored XML
            // survive.
            initorE.remove(initorE.element("preNodeIds"));
            Element preNodeIdsE = initorE.addElement("preNodeIds");
            if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
              for (int i = 0; i < preNodeIdsArray.length; i++)
              {
                Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
                preNodeIdE.setText(preNodeIdsArray[i]);
              }
            }
            initorE.remove(initorE.element("nextNodeIds"));
            Element nextNodeIdsE = initorE.addElement("nextNodeIds");
            if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
              for (int i = 0; i < nextNodeIdsArray.length; i++)
              {
                Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
                nextNodeIdE.setText(nextNodeIdsArray[i]);
              }
            }
          }
          if (StringUtils.equalsIgnoreCase(elementType, "converge"))
          {
            Element json_nodeid = nodeInfo.element("nodeid");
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
            // A converge state becomes a ConvergeWorkNode, with the JSON nodeid as its nodeId
            // attribute and the fixed description "聚合节点" ("converge node").
            Element converge = workflowElement.addElement("node");
            converge.addAttribute("class", "com.e3.workflow.node.ConvergeWorkNode");
            
            converge.addAttribute("nodeId", nodeId);
            Element desE = converge.addElement("des");
            desE.addCDATA("聚合节点");
            Element preNodeIdsE = converge.addElement("preNodeIds");
            if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
              for (int i = 0; i < preNodeIdsArray.length; i++)
              {
                Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
                preNodeIdE.setText(preNodeIdsArray[i]);
              }
            }
            Element nextNodeIdsE = converge.addElement("nextNodeIds");
            if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
              for (int i = 0; i < nextNodeIdsArray.length; i++)
              {
                Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
                nextNodeIdE.setText(nextNodeIdsArray[i]);
              }
            }
          }
          if (StringUtils.equalsIgnoreCase(elementType, "persontask"))
          {
            // A persontask state's name is the text member of its text object, and its answer
            // limit becomes the answerDate attribute.
            String json_nodetext = nodeInfo.element("text").element("text").getTextTrim();
            




            String nodeName = json_nodetext;
            
            Element json_nodeid = nodeInfo.element("nodeid");
            String json_nodeid_value = json_nodeid.getTextTrim();
            String nodeId = json_nodeid_value;
            
            Element props = nodeInfo.element("props");
            Element answerlimit = props.element("answerlimit");
            String json_answerlimit_value = answerlimit.element("value").getTextTrim();
            String answerDate = json_answerlimit_value;
            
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
            Element audittype = props.element("audittype");
            audittype.element("value").elementTextTrim("halfSign");
            String json_audittype_oneSign_value = audittype.element("value").elementTextTrim("oneSign");
            String json_audittype_signPer_value = audittype.element("value").elementTextTrim("signPer");
            
            String signPer = json_audittype_signPer_value;
            String allSign = "true";
            String halfSign = "false";
            // oneSign is stored as sent; both it and signPer come from the audittype value object.
            String oneSign = json_audittype_oneSign_value;
            // Sign flags come from the editor values as follows. oneSign "true" gives allSign
            // "false" and halfSign "false". Otherwise signPer "100" gives allSign "true" and
            // halfSign "false", and any other signPer allSign "false" and halfSign "true". oneSign
            // and signPer are also stored as sent.
            if (StringUtils.equalsIgnoreCase(oneSign, "true"))
            {
              allSign = "false";
              halfSign = "false";
            }
            else if (StringUtils.trim(signPer).equals("100"))
            {
              allSign = "true";
            }
            else
            {
              allSign = "false";
              halfSign = "true";
            }
            Element audituser = props.element("audituser");
            
            // The notifyuser property feeds the separate notifyUser element, built from the same
            // kinds of members as auditUser.
            Element notifyUser = props.element("notifyuser");
            String json_audituser_preNodeUpper_value = audituser.element("value").elementTextTrim("preNodeUpper");
            
            String preNodeUpper = json_audituser_preNodeUpper_value;
            String json_audituser_post_value = audituser.element("value").elementTextTrim("post");
            
            String json_audituser_postIds_value = audituser.element("value").elementTextTrim("postIds");
            
            String json_notifyuser_postIds_value = notifyUser.element("value").elementTextTrim("postIds");
            


            // Blank postIds or userIds leave these arrays null, which produces empty post or users
            // elements.
            String[] postArray = null;
            String[] notifyPostArray = null;
            if (StringUtils.isNotBlank(json_audituser_postIds_value)) {
              postArray = StringUtils.split(json_audituser_postIds_value, ",");
            }
            if (StringUtils.isNotBlank(json_notifyuser_postIds_value)) {
              notifyPostArray = StringUtils.split(json_notifyuser_postIds_value, ",");
            }
            String json_audituser_userIds_value = audituser.element("value").elementTextTrim("userIds");
            String json_audituser_users_value = audituser.element("value").elementTextTrim("users");
            
            String json_notifyuser_userIds_value = notifyUser.element("value").elementTextTrim("userIds");
            
            String users = json_audituser_users_value;
            String[] usersArray = null;
            String[] notifyUsersArray = null;
            if (StringUtils.isNotBlank(json_audituser_userIds_value)) {
              usersArray = StringUtils.split(json_audituser_userIds_value, ",");
            }
            if (StringUtils.isNotBlank(json_notifyuser_userIds_value)) {
              notifyUsersArray = StringUtils.split(json_notifyuser_userIds_value, ",");
            }
            String json_audituser_initor_value = audituser.element("value").elementTextTrim("initor");
            
            String initor = json_audituser_initor_value;
            String json_audituser_initorUpper_value = audituser.element("value").elementTextTrim("initorUpper");
            
            String initorUpper = json_audituser_initorUpper_value;
            

            Element audituser_transmit = props.element("audituser_transmit");
            String json_audituser_transmit_value = audituser_transmit.element("value").getTextTrim();
            String workPassed = json_audituser_transmit_value;
            
            Element defineauthorbyinitor = props.element("defineauthorbyinitor");
            String json_defineauthorbyinitor_value = defineauthorbyinitor.element("value").getTextTrim();
            String initorDefine = json_defineauthorbyinitor_value;
            
            Element actionpage = props.element("actionpage");
            String json_actionpage_value = actionpage.element("value").getTextTrim();
            
            // The task becomes a SingleWorkNode. Its children are added in this order: des, links,
            // auditUser, notifyUser, auditType, then actionpage, with workPassed as an attribute.
            Element newNode = workflowElement.addElement("node");
            newNode.addAttribute("class", "com.e3.workflow.node.SingleWorkNode");
            
            newNode.addAttribute("nodeId", nodeId);
            newNode.addAttribute("answerDate", answerDate);
            Element desE = newNode.addElement("des");
            desE.addCDATA(nodeName);
            Element preNodeIdsE = newNode.addElement("preNodeIds");
            if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
              for (int i = 0; i < preNodeIdsArray.length; i++)
              {
                Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
                preNodeIdE.setText(preNodeIdsArray[i]);
              }
            }
            Element nextNodeIdsE = newNode.addElement("nextNodeIds");
            if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
              for (int i = 0; i < nextNodeIdsArray.length; i++)
              {
                Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
                nextNodeIdE.setText(nextNodeIdsArray[i]);
              }
            }
            // auditUser holds one postId per audit post and one userId per audit user. It also
            // carries the initorUpper, initor, preNodeUpper and initorDefine flags as text taken
            // from the JSON.
            Element auditUserNode = newNode.addElement("auditUser");
            Element postNode = auditUserNode.addElement("post");
            if ((postArray != null) && (postArray.length > 0)) {
              for (int i = 0; i < postArray.length; i++)
              {
                Element postE = postNode.addElement("postId");
                postE.setText(postArray[i]);
              }
            }
            Element usersNode = auditUserNode.addElement("users");
            if ((usersArray != null) && (usersArray.length > 0)) {
              for (int i = 0; i < usersArray.length; i++)
              {
                Element userIdE = usersNode.addElement("userId");
                userIdE.setText(usersArray[i]);
              }
            }
            auditUserNode.addAttribute("initorUpper", initorUpper);
            auditUserNode.addAttribute("initor", initor);
            auditUserNode.addAttribute("preNodeUpper", preNodeUpper);
            auditUserNode.addAttribute("initorDefine", initorDefine);
            // notifyUser mirrors auditUser for the people to notify, but carries no initorDefine
            // flag.
            Element notifyUserNode = newNode.addElement("notifyUser");
            Element notifyPostNode = notifyUserNode.addElement("post");
            if (notifyPostArray != null) {
              for (String notifyPost : notifyPostArray)
              {
                Element postE = notifyPostNode.addElement("postId");
                postE.setText(notifyPost);
              }
            }
            Element notifyUsersNode = notifyUserNode.addElement("users");
            if (notifyUsersArray != null) {
              for (String notifyUserId : notifyUsersArray)
              {
                Element userE = notifyUsersNode.addElement("userId");
                userE.setText(notifyUserId);
              }
            }
            notifyUserNode.addAttribute("initorUpper", notifyUser.element("value").elementTextTrim("initorUpper"));
            

            notifyUserNode.addAttribute("initor", notifyUser.element("value").elementTextTrim("initor"));
            


            notifyUserNode.addAttribute("preNodeUpper", notifyUser.element("value").elementTextTrim("preNodeUpper"));
            





            Element auditTypeNode = newNode.addElement("auditType");
            auditTypeNode.addAttribute("allSign", allSign);
            auditTypeNode.addAttribute("halfSign", halfSign);
            auditTypeNode.addAttribute("oneSign", oneSign);
            auditTypeNode.addAttribute("signPer", signPer);
            
            // workPassed comes from the audituser_transmit property, and actionpage stores the
            // page address as its url attribute.
            newNode.addAttribute("workPassed", workPassed);
            Element actionpageE = newNode.addElement("actionpage");
            actionpageE.addAttribute("url", json_actionpage_value);
          }
          // A fork state becomes a ForkWorkNode with its links and one function element per
          // matching condition.
          if (StringUtils.equalsIgnoreCase(elementType, "fork"))
          {
            String json_nodetext = nodeInfo.element("text").element("text").getTextTrim();
            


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
            newNode.addAttribute("class", "com.e3.workflow.node.ForkWorkNode");
            
            newNode.addAttribute("nodeId", nodeId);
            Element desE = newNode.addElement("des");
            desE.addCDATA(nodeName);
            Element preNodeIdsE = newNode.addElement("preNodeIds");
            if ((preNodeIdsArray != null) && (preNodeIdsArray.length > 0)) {
              for (int i = 0; i < preNodeIdsArray.length; i++)
              {
                Element preNodeIdE = preNodeIdsE.addElement("preNodeId");
                preNodeIdE.setText(preNodeIdsArray[i]);
              }
            }
            Element nextNodeIdsE = newNode.addElement("nextNodeIds");
            if ((nextNodeIdsArray != null) && (nextNodeIdsArray.length > 0)) {
              for (int i = 0; i < nextNodeIdsArray.length; i++)
              {
                Element nextNodeIdE = nextNodeIdsE.addElement("nextNodeId");
                nextNodeIdE.setText(nextNodeIdsArray[i]);
              }
            }
            // Only conditions whose nodeid is among this fork's next nodes are written. With
            // nextNodeIds "n4,n5" and conditions for n4 and n9, only n4 gets a function element,
            // whose CDATA is the condition text.
            Element conditions = props.element("conditions");
            List<Element> conditionsList = conditions.element("value").elements();
            for (int i = 0; i < conditionsList.size(); i++)
            {
              Element conditon = conditionsList.get(i);
              String function = conditon.element("condition").getTextTrim();
              String nodeid = conditon.element("nodeid").getTextTrim();
              for (int ii = 0; nextNodeIdsArray != null && ii < nextNodeIdsArray.length; ii++) {
                if (StringUtils.equalsIgnoreCase(nextNodeIdsArray[ii], nodeid))
                {
                  Element functionE = newNode.addElement("function");
                  functionE.addAttribute("toNodeId", nodeid);
                  functionE.addCDATA(function);
                }
              }
            }
          }
        }
        // The rebuilt document is serialised and also logged at debug level.
        moduleXmlStr = document.asXML();
        LOG.debug("解析后的moduleXml：" + moduleXmlStr);
      }
      else
      {
        // With blank nodesData the template is only loaded here, and a failed lookup goes to the
        // generic error reply.
        wfModule = fsProxy.getWfModuleByFid(fId);
      }
      // wfXml holds the converted definition and nodesData the raw JSON, which toNodesEdit later
      // hands back to the editor.
      wfModule.setWfXml(moduleXmlStr);
      wfModule.setNodesData(nodesData);
      try
      {
        fsProxy.saveWfModule(wfModule);
      }
      catch (Exception e)
      {
        ResponseUtil.write(response, "error:保存流程节点信息异常。");
        e.printStackTrace(LogUtil.getErrorStream(LOG));
        OperateLogManager.addManagerOperation(request, "保存节点", false, 29);
        return null;
      }
      ResponseUtil.writeSuccess(response);
    }
    catch (Exception e)
    {
      ResponseUtil.write(response, "error:请检查流程节点设置内容是否正确（1.是否有没有任何关联的节点；2.设置内容中是否填写了如[单引号]等特殊的内容）。");
      
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "保存流程节点数据异常", false, 29);
    }
    return null;
  }
  
  /**
   * Adds one SingleWorkNode to a template's XML, or rebuilds an existing one when editFlag is set.
   * It replies with the ids the client needs for the next node.
   */
  public ActionForward saveWfNode(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String fId = request.getParameter("fId");
    
    String nodeName = request.getParameter("nodeName");
    
    String editNodeID = request.getParameter("editNodeID");
    
    String preNodeID = request.getParameter("preNodeID");
    
    String currNodeID = request.getParameter("currNodeID");
    
    String answerDate = request.getParameter("answerDate");
    
    String auditUsers = request.getParameter("auditUser");
    
    String editPreNodeID = "";
    
    String editNextNodeID = "";
    
    // Only "true", in any letter case, turns editFlag on; a missing or other value means a new
    // node.
    boolean editFlag = new Boolean(request.getParameter("editFlag")).booleanValue();
    String selectPostUser = request.getParameter("selectPostUser");
    
    String selectUser = request.getParameter("selectUser");
    
    // Both flags work like checkboxes: any value, even an empty one, gives "true", and only a
    // missing parameter gives "false".
    String workPassed = request.getParameter("workPassed") == null ? "false" : "true";
    String initorDefine = request.getParameter("initorDefine") == null ? "false" : "true";
    // auditType and signPer default to empty text when missing.
    String auditType = request.getParameter("auditType") == null ? "" : request.getParameter("auditType");
    String signPer = request.getParameter("signPer") == null ? "" : request.getParameter("signPer");
    
    WfModule wfModule = new WfModule();
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    wfModule = fsProxy.getWfModuleByFid(fId);
    String strNextNodeId = "";
    try
    {
      Document document = DocumentHelper.parseText(wfModule.getWfXml());
      Element workflow = document.getRootElement();
      if (editFlag)
      {
        // In edit mode, the node whose nodeId attribute equals editNodeID is removed after its
        // links are saved. Its replacement is appended at the end of workflow with the same id and
        // links.
        List nodes = workflow.elements();
        for (int i = 0; i < nodes.size(); i++)
        {
          Element elt = (Element)nodes.get(i);
          if (elt.attribute("nodeId").getText().equals(editNodeID))
          {
            strNextNodeId = currNodeID;
            // The ids shift here: the rebuilt node takes editNodeID, and the client's currNodeID
            // is kept for the reply.
            currNodeID = editNodeID;
            
            Element NodeIds = elt.element("preNodeIds");
            editPreNodeID = NodeIds.attribute("preNodeId").getText();
            NodeIds = elt.element("nextNodeIds");
            editNextNodeID = NodeIds.attribute("nextNodeId").getText();
            workflow.remove((Element)nodes.get(i));
            break;
          }
        }
      }
      // If no node matched in edit mode, nothing was removed, and the appended node gets the
      // client's currNodeID with empty links.
      Element node = workflow.addElement("node");
      node.addAttribute("class", "com.e3.workflow.node.SingleWorkNode");
      
      node.addAttribute("nodeId", currNodeID);
      node.addAttribute("answerDate", answerDate);
      Element des = node.addElement("des");
      des.addCDATA(nodeName);
      if (editFlag)
      {
        // Edit replies echo the client's own ids: with preNodeID "A" and currNodeID "B", the reply
        // is {NodeId:{preNodeId:'A',currNodeId:'B'}}.
        currNodeID = preNodeID;
        Element preNodeIds = node.addElement("preNodeIds");
        preNodeIds.addAttribute("preNodeId", editPreNodeID);
        Element nextNodeIdsNode = node.addElement("nextNodeIds");
        nextNodeIdsNode.addAttribute("nextNodeId", editNextNodeID);
      }
      else
      {
        // A new node gets the id currNodeID, the predecessor preNodeID and a fresh successor id.
        // preNodeID "A" and currNodeID "B" build node B linked from A to a new C, and the reply is
        // preNodeId 'B', currNodeId 'C' for the next call.
        strNextNodeId = UUID.randomUUID().toString();
        Element preNodeIds = node.addElement("preNodeIds");
        preNodeIds.addAttribute("preNodeId", preNodeID);
        Element nextNodeIdsNode = node.addElement("nextNodeIds");
        nextNodeIdsNode.addAttribute("nextNodeId", strNextNodeId);
      }
      Element auditUserNode = node.addElement("auditUser");
      String initor = "false";
      String initorUpper = "false";
      String preNodeUpper = "false";
      Element postNode = auditUserNode.addElement("post");
      Element usersNode = auditUserNode.addElement("users");
      // auditUser is a comma list of kinds: initor, initorUpper, preNodeUpper, post and users. The
      // empty postId and userId added next stay as placeholders unless post or users is chosen.
      String[] arrAuditUser = StringUtils.split(auditUsers, ",");
      postNode.addElement("postId");
      usersNode.addElement("userId");
      String[] Posts = new String[0];
      for (int ii = 0; ii < arrAuditUser.length; ii++)
      {
        String auditUser = arrAuditUser[ii];
        // The initor check stands apart from the chain below; since "initor" matches none of the
        // other kinds, the effect is the same.
        if (auditUser.equals("initor")) {
          initor = "true";
        }
        if (auditUser.equals("initorUpper")) {
          initorUpper = "true";
        } else if (auditUser.equals("preNodeUpper")) {
          preNodeUpper = "true";
        } else if (auditUser.equals("post"))
        {
          // Choosing post removes the placeholder and adds one postId per entry of selectPostUser.
          Posts = StringUtils.split(selectPostUser, ",");
          postNode.remove((Element)postNode.elements().get(0));
          for (int i = 0; i < Posts.length; i++)
          {
            Element postIdNode = postNode.addElement("postId");
            postIdNode.addText(Posts[i]);
          }
        }
        else if (auditUser.equals("users"))
        {
          String[] PostUsers = StringUtils.split(selectUser, ",");
          usersNode.remove((Element)usersNode.elements().get(0));
          // A selected user id equal to one of the chosen post ids is skipped. Posts is filled
          // only if post comes before users in auditUser, so "post,users" with selectPostUser "p1"
          // and selectUser "p1,u2" writes only u2.
          Boolean ishas = false;
          for (int i = 0; i < PostUsers.length; i++)
          {
            ishas = false;
            if (Posts.length > 0) {
              for (int k = 0; k < Posts.length; k++) {
                if (Posts[k].equals(PostUsers[i])) {
                  ishas = true;
                }
              }
            }
            if (!ishas)
            {
              Element userIdNode = usersNode.addElement("userId");
              userIdNode.addText(PostUsers[i]);
            }
          }
        }
      }
      auditUserNode.addAttribute("initorUpper", initorUpper);
      auditUserNode.addAttribute("initor", initor);
      auditUserNode.addAttribute("preNodeUpper", preNodeUpper);
      auditUserNode.addAttribute("initorDefine", initorDefine);
      Element auditTypeNode = node.addElement("auditType");
      String allSign = "false";
      String halfSign = "false";
      String oneSign = "false";
      // auditType must be exactly allSign, halfSign or oneSign to set that flag. Anything else
      // leaves all three "false", and signPer is stored as sent.
      if (!StringUtils.isEmpty(auditType)) {
        if (auditType.equals("allSign")) {
          allSign = "true";
        } else if (auditType.equals("halfSign")) {
          halfSign = "true";
        } else if (auditType.equals("oneSign")) {
          oneSign = "true";
        }
      }
      auditTypeNode.addAttribute("allSign", allSign);
      auditTypeNode.addAttribute("halfSign", halfSign);
      auditTypeNode.addAttribute("oneSign", oneSign);
      auditTypeNode.addAttribute("signPer", signPer);
      
      node.addAttribute("workPassed", workPassed);
      wfModule.setWfXml(document.asXML());
      try
      {
        fsProxy.saveWfModule(wfModule);
      }
      catch (Exception e)
      {
        e.printStackTrace(LogUtil.getErrorStream(LOG));
        OperateLogManager.addManagerOperation(request, "保存节点", false, 29);
        ResponseUtil.writeFailed(response);
        return mapping.findForward(null);
      }
      StringBuffer sb = new StringBuffer();
      sb.append("{NodeId:{preNodeId:'");
      // Both ids are escaped for the JavaScript literal.
      sb.append(StringEscapeUtils.escapeJavaScript(currNodeID)).append("',currNodeId:'").append(StringEscapeUtils.escapeJavaScript(strNextNodeId)).append("'}}");
      ResponseUtil.write(response, sb.toString());
      OperateLogManager.addManagerOperation(request, "保存节点", true, 29);
    }
    catch (DocumentException e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
      OperateLogManager.addManagerOperation(request, "保存节点", false, 29);
    }
    return mapping.findForward(null);
  }
  
  /**
   * Replies with the names of the given user ids, each followed by a comma: ids "u1,u2" give
   * "n1,n2," with the trailing comma kept.
   */
  public ActionForward getUserNames(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String ids = request.getParameter("ids");
    String names = "";
    String[] idlist = StringUtils.split(ids, ",");
    for (int i = 0; i < idlist.length; i++) {
      names = names + HrCache.getInstance().getUser(idlist[i]).getFname() + ",";
    }
    ResponseUtil.write(response, names);
    return mapping.findForward(null);
  }
  
  /**
   * Same output as getUserNames, but looks the ids up as units in HrCache.
   */
  public ActionForward getUnitNames(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String ids = request.getParameter("ids");
    String names = "";
    String[] idlist = StringUtils.split(ids, ",");
    for (int i = 0; i < idlist.length; i++) {
      names = names + HrCache.getInstance().getUnit(idlist[i]).getFname() + ",";
    }
    ResponseUtil.write(response, names);
    return mapping.findForward(null);
  }
  
  /**
   * Same output shape as getUserNames, looking each id up with HrCache.getUser.
   */
  public ActionForward getPostNames(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String ids = request.getParameter("ids");
    String names = "";
    String[] idlist = StringUtils.split(ids, ",");
    for (int i = 0; i < idlist.length; i++) {
      names = names + HrCache.getInstance().getUser(idlist[i]).getFname() + ",";
    }
    ResponseUtil.write(response, names);
    return mapping.findForward(null);
  }
  
  /**
   * Replies with every answer preset as a JavaScript object literal, such as
   * {answers:[{itemTitle:"t",isPass:"checked",isAnswer:""}]}, where "checked" or an empty string
   * stands for true or false.
   */
  public ActionForward getWfAnswer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfAnswer> wfAnswers = fsProxy.getWfAnswer();
    StringBuffer sb = new StringBuffer();
    sb.append("{answers:[");
    for (int i = 0; i < wfAnswers.size(); i++)
    {
      WfAnswer wfAnswer = wfAnswers.get(i);
      sb.append("{");
      sb.append("itemTitle:\"").append(StringEscapeUtils.escapeJavaScript(wfAnswer.getItemtitle())).append("\",isPass:\"");
      if (wfAnswer.getIspass()) {
        sb.append("checked").append("\",");
      } else {
        sb.append("").append("\",");
      }
      sb.append("isAnswer:\"");
      if (wfAnswer.getIsanswer()) {
        sb.append("checked");
      } else {
        sb.append("");
      }
      sb.append("\"");
      // Commas go only between items, so an empty preset list gives {answers:[]}.
      if (i < wfAnswers.size() - 1) {
        sb.append("},");
      } else {
        sb.append("}");
      }
    }
    sb.append("]}");
    ResponseUtil.write(response, sb.toString());
    return mapping.findForward(null);
  }
  
  /**
   * Replaces every answer preset with the ones sent: three "#"-separated lists aligned by
   * position, one preset per title.
   */
  public ActionForward editWfAnswer(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String isPass = request.getParameter("isPass");
    String isAnswer = request.getParameter("isAnswer");
    
    String itemTitle = request.getParameter("itemTitle");
    // StringUtils.split drops empty tokens, so each of the three lists needs a token for every
    // title, such as "checked#no" rather than "checked#". Otherwise later entries shift, and a
    // short list throws.
    String[] itemTitles = StringUtils.split(itemTitle, "#");
    
    String[] isPassS = StringUtils.split(isPass, "#");
    String[] isAnswerS = StringUtils.split(isAnswer, "#");
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    // All stored presets are deleted before the new ones are saved, with one saveWfAnswer call per
    // title and answer type "1".
    fsProxy.delWfAnswer();
    for (int i = 0; i < itemTitles.length; i++)
    {
      String fid = UUID.randomUUID().toString();
      WfAnswer wfAnswer = new WfAnswer();
      wfAnswer.setFid(fid);
      wfAnswer.setAnswertype("1");
      wfAnswer.setItemtitle(itemTitles[i].toString());
      if ("checked".equals(isAnswerS[i])) {
        wfAnswer.setIsanswer(true);
      } else {
        wfAnswer.setIsanswer(false);
      }
      if ("checked".equals(isPassS[i])) {
        wfAnswer.setIspass(true);
      } else {
        wfAnswer.setIspass(false);
      }
      fsProxy.saveWfAnswer(wfAnswer);
    }
    // No body is written and nothing is logged.
    return mapping.findForward(null);
  }
  
  /**
   * Marks a template as used once its test is finished, working through WorkflowProxy rather than
   * the flow set proxy.
   */
  public ActionForward finishedTest(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String wfModuleId = request.getParameter("wfModuleId");
    WorkflowProxy proxy = new WorkflowProxy();
    try
    {
      WfModule wfModule = proxy.getWfModuleById(wfModuleId);
      if (!wfModule.getIsDel())
      {
        // A deleted template is left alone and gets the "null" reply.
        wfModule.setIsUsed(true);
        proxy.updateObject(wfModule);
        
        OperateLogManager.addManagerOperation(request, "完成流程模板测试", true, 29);
        ResponseUtil.writeSuccess(response);
      }
      else
      {
        ResponseUtil.write(response, "null");
      }
    }
    catch (Exception e)
    {
      OperateLogManager.addManagerOperation(request, "完成流程模板测试", false, 29);
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    // The reply is already written before this named forward is returned.
    return mapping.findForward("flowsetting");
  }
  
  /**
   * Replies with every template under the "5" filter as a JSON array, with none of the other
   * filters set.
   */
  public ActionForward getWfModules(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    FlowSetExtendProxy fsProxy = new FlowSetExtendProxy();
    List<WfModule> wfModules = new ArrayList();
    wfModules = fsProxy.getWfModules(null, null, null, null, null, "5");
    for (WfModule wfModule : wfModules)
    {
      // The XML and the editor JSON are blanked on the loaded objects before serialising, so the
      // reply carries neither; nothing is saved.
      wfModule.setWfXml("");
      wfModule.setNodesData("");
    }
    ResponseUtil.write(response, JSONSerializer.toJSON(wfModules).toString());
    return null;
  }
  
  public ActionForward saveSortFlowType(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
  {
    String wfTypeIds = request.getParameter("wfTypeIds");
    FlowSetProxy fsProxy = new FlowSetProxy();
    try
    {
      // Passes the comma list of type ids to updateWfType in the order sent, then replies success
      // or failure.
      fsProxy.updateWfType(StringUtils.split(wfTypeIds, ","));
      ResponseUtil.writeSuccess(response);
    }
    catch (Exception e)
    {
      ResponseUtil.writeFailed(response);
      e.printStackTrace(LogUtil.getErrorStream(LOG));
    }
    return null;
  }
}
