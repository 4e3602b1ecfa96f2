/*
 * Struts DispatchAction for workflow administration. Each public method is chosen by the dispatch
 * parameter and answers with JSON or a status written straight to the response. The two search
 * methods parse filter, paging and sort parameters, fetch one page of WfInstance rows plus the
 * total count from WorkflowProxy, and turn the rows into Bean records through
 * createSearchWorkflowResult. They then wrap the records in a TableValue named "workflowList" with
 * paging fields and serialise it. delFlow and stopFlow only rewrite an instance's status code.
 * Failures are logged and answered with writeFailed; every dispatch method except toFlowManage
 * returns null so Struts does no forward.
 */
package com.e3.manage.workflow;

import com.e3.Constants;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.model.hr.HrCache;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

public class ExWorkflowAction extends DispatchAction {
	private static final Log log=LogFactory.getLog(ExWorkflowAction.class);
	
	private static final String OPTIONTYPE_AUTOSAVE ="0"; //自动保存
	private static final String OPTIONTYPE_SAVE ="1"; //保存并且完成该环节工作
	private static final String OPTIONTYPE_UPDATE ="2";  //更新已保存的环节信息

	/**
	 * Only forwards; the "flowmanage" forward must be defined in the action mapping.
	 */
	public ActionForward toFlowManage(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		String returnUrl="flowmanage";
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 查询流程
	 */
	public ActionForward searchWorkflow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String sendUser = request.getParameter("sendUser");
		String recieverUser = request.getParameter("recieverUser");
		String fname = StringUtils.trimToEmpty(request.getParameter("fname"));
		String wfstates=request.getParameter("wfstates");
		// A missing or empty wfstates gives state 0. A non-numeric value throws here, before the
		// try, so writeFailed is not called for it.
		int state=StringUtils.isNotEmpty(wfstates)? Integer.parseInt(wfstates):0;
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		
		String rowCount = request.getParameter("rowCount");
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");	//排序字段
		String sortType = request.getParameter("sortType");	//排序顺序	
		if(StringUtils.isBlank(rowCount))
			rowCount = "20"; 
		
		// Both sortName and sortType are needed to override the default of createDate descending;
		// supplying only one falls back to the default.
		Sort sort = new Sort(request); 
		if(StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else { 
			sort.setSortName("createDate");
			sort.setSortType("desc");
		} 
		
		int startRow = 0;
		if(StringUtils.isNotBlank(page)) {
			// Zero-based offset. Example: page 3 with rowCount 20 gives startRow 40. With no page,
			// startRow stays 0 and page becomes "1" for the paging info.
			startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
		} else {
			page = "1";
		}  
		
		WorkflowProxy proxy = new WorkflowProxy();
		List<Bean> wfInstanceBeanList = null;
		int count = 0;
		try {
			// Fetches the page and then the total with the same filters, so the count covers every
			// match, not just this page.
			List<WfInstance> wfInstanceList = proxy.searchWorkflow(userId,sendUser,recieverUser,fname, startDate, endDate,startRow, Integer.parseInt(rowCount), sort,state);
			wfInstanceBeanList = createSearchWorkflowResult(wfInstanceList);
			count = proxy.searchWorkflowCount(userId,sendUser,recieverUser,fname, startDate, endDate,state);
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		// The next and previous page indexes for the form come from this object, built from the
		// total, the page size and the current page.
		PaginationInfo pageInfo = new PaginationInfo(request, count, Integer.parseInt(rowCount), page);
		
		TableValue table = new TableValue(); 
		table.setDatasetName("workflowList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(wfInstanceBeanList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("page", page);
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());		
		
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(table);
		jsonResult.setFormValue(formValue);
		
		String data = null;
		try {
			data = jsonResult.toJsonString();
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		// The JSON has already been written, so null stops Struts from forwarding.
		ResponseUtil.write(response, data);
		return null;
	}
	
	/**
	 * 查询所有流程
	 */
	public ActionForward searchWorkflowAll(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String userId = RequestUtil.getUserId(request);
		String sendUser = request.getParameter("sendUser");
		String recieverUser = request.getParameter("recieverUser");
		String fname = StringUtils.trimToEmpty(request.getParameter("fname"));
		String wfstates=request.getParameter("wfstates");
		int state=StringUtils.isNotEmpty(wfstates)? Integer.parseInt(wfstates):0;
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		
		String rowCount = request.getParameter("rowCount");
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");	//排序字段
		String sortType = request.getParameter("sortType");	//排序顺序	
		if(StringUtils.isBlank(rowCount))
			rowCount = "20"; 
		
		Sort sort = new Sort(request); 
		if(StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else { 
			sort.setSortName("createDate");
			sort.setSortType("desc");
		} 
		
		int startRow = 0;
		if(StringUtils.isNotBlank(page)) {
			startRow = (Integer.parseInt(page) - 1) * Integer.parseInt(rowCount);
		} else {
			page = "1";
		}  
		
		WorkflowProxy proxy = new WorkflowProxy();
		List<Bean> wfInstanceBeanList = null;
		int count = 0;
		try {
			List<WfInstance> wfInstanceList = proxy.searchWorkflowAll(userId,sendUser,recieverUser,fname, startDate, endDate,startRow, Integer.parseInt(rowCount), sort,state);
			wfInstanceBeanList = createSearchWorkflowResult(wfInstanceList);
			count = proxy.searchWorkflowCountAll(userId,sendUser,recieverUser,fname, startDate, endDate,state);
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		PaginationInfo pageInfo = new PaginationInfo(request, count, Integer.parseInt(rowCount), page);
		
		TableValue table = new TableValue(); 
		table.setDatasetName("workflowList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(wfInstanceBeanList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("page", page);
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());		
		
		JsonResult jsonResult = new JsonResult();
		jsonResult.addTableValue(table);
		jsonResult.setFormValue(formValue);
		
		String data = null;
		try {
			data = jsonResult.toJsonString();
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		
		ResponseUtil.write(response, data);
		return null;
	}
	
	
	/**
	 * Builds one "wfInstance" bean per row from a single wrapper with a fixed field list. Each row
	 * triggers its own WfType lookup and user-cache lookup.
	 */
	private List<Bean> createSearchWorkflowResult(List<WfInstance> wfInstanceList) throws Exception {
		List<Bean> searchWorkflowList = new ArrayList<Bean>();
		WorkflowProxy proxy = new WorkflowProxy();

		BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid", //流程实例ID
				"fname",//流程名称
				"workflowStauts", //流程状态
				"createDate",//创建时间
				"createUser",//申请人
				"wfType",//流程类型
				"action"//执行动作
		});
		for(WfInstance wfInstance : wfInstanceList) {
			WfType wfType=proxy.getWfTypeByWfId(wfInstance.getFid());
			Bean bean = workflowBeanWrapper.getBean("wfInstance");
			bean.setString("fid",wfInstance.getFid());
			bean.setString("fname",wfInstance.getFname());
			bean.setString("createDate",CommonUtils.format(wfInstance.getCreateDate(),Constants.simpleDateFormate[1]));
			// The creator's name comes from HrCache. The creator id must resolve to a cached user,
			// or getFname is called on whatever getUser returns.
			bean.setString("createUser",HrCache.getInstance().getUser(wfInstance.getCreaterId()).getFname());
			if(wfType!=null){
				bean.setString("wfType",wfType.getFname()==null?"":wfType.getFname());
			}else{
				bean.setString("wfType","");
			}
			
			// Status codes 1-6 map to display labels. Any other code, such as the -1 set by
			// delFlow, leaves workflowStauts unset.
			switch(wfInstance.getFstatus()){
			case 1:bean.setString("workflowStauts","审批中");break;
			case 2:bean.setString("workflowStauts","流程暂停");break;
			case 3:bean.setString("workflowStauts","流程重启");break;
			case 4:bean.setString("workflowStauts","流程停止");break;
			case 5:bean.setString("workflowStauts","流程结束");break;
			case 6:bean.setString("workflowStauts","退回重发");break;
			}
			// The raw status code is sent as "action" so the client can choose the allowed
			// actions.
			bean.setString("action",wfInstance.getFstatus()+"");
			searchWorkflowList.add(bean);
		}
		return searchWorkflowList;
	}
	
	/**
	 * 删除流程
	 */
	public ActionForward delFlow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String wfId = request.getParameter("wfId");
		WorkflowProxy proxy = new WorkflowProxy();
		try {
			WfInstance wfInstance=proxy.getWfInstanceById(wfId);
			// Status -1 marks the instance as deleted instead of removing the row.
			wfInstance.setFstatus(-1);	
			proxy.updateObject(wfInstance);
			ResponseUtil.writeSuccess(response);
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	
	/**
	 * 终止流程
	 */
	public ActionForward stopFlow(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String wfId = request.getParameter("wfId");
		WorkflowProxy proxy = new WorkflowProxy();
		try {
			WfInstance wfInstance=proxy.getWfInstanceById(wfId);
			// Status 4 is the code that the search listing shows as stopped.
			wfInstance.setFstatus(4);	
			proxy.updateObject(wfInstance);
			ResponseUtil.writeSuccess(response);
		} catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	
}
