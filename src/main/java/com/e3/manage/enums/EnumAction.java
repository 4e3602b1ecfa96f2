/*
 * Struts dispatch handlers for an admin page that lists, creates, edits, enables, disables and
 * soft-deletes enumeration sets (EnumBase) and their ordered values (EnumItem). Each handler reads
 * request parameters and calls EnumProxy, which opens and closes its own Hibernate session for
 * every call. Page handlers then forward to a named view, while data handlers write a success,
 * failure or JSON body straight to the response and return null. Save and update turn a
 * pipe-delimited item string into EnumItem rows numbered from 0 in input order. Status is -1 for
 * stopped, 0 for draft and 1 for published, matching the labels set in createSetResult.
 */
package com.e3.manage.enums;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.orm.e3.EnumBase;
import com.e3.orm.e3.EnumItem;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/**
 * DispatchAction runs the public method whose name arrives in the request parameter configured for
 * this action in the Struts mapping.
 */
public class EnumAction extends DispatchAction {

	/**
	 * 功能：跳转到枚举页面
	 */
	public ActionForward toEnumsList(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
		String returnUrl = "enumslist";		
		// The forward name must be defined for this action in the Struts mapping, or findForward
		// returns null.
		return mapping.findForward(returnUrl);		
	}
	    
    /**
	 * 功能：删除枚举集或者枚举
	 */
	public ActionForward delEnums(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
	    String fid=request.getParameter("fid");

		try {		
			EnumProxy proxy = new EnumProxy();
			// This is a soft delete that only sets isDel. An unknown fid is skipped without error,
			// so success is still written.
			proxy.delEnumBase(fid);
			ResponseUtil.writeSuccess(response);
			// Logged as successful only after the proxy call returns; any exception skips this
			// line and logs the failure below.
			OperateLogManager.addOperation(request, "删除枚举：",true,28);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "删除枚举：",false,28);
		}
		// Returning null tells Struts that the response is already written and no forward should
		// follow.
		return null;	
	}
	
	/**
	 * 功能：停用枚举集或者枚举
	 */
	public ActionForward stopEnums(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
	    String fid=request.getParameter("fid");

		try {		
			EnumProxy proxy = new EnumProxy();
			// An unknown fid gives null here, so setFstatus throws NullPointerException, which the
			// catch turns into a failed response.
			EnumBase enumBase = proxy.getEnumBaseByid(fid);
			enumBase.setFstatus(-1);
			// The set was loaded in a session that is already closed, so updateEnumBase writes it
			// back through a separate call.
			proxy.updateEnumBase(enumBase);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "停用枚举：",true,28);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "停用枚举：",false,28);
		}
		return null;	
	}
	
	/**
	 * 功能：启用枚举集或者枚举
	 */
	public ActionForward startEnums(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
	    String fid=request.getParameter("fid");

		try {		
			EnumProxy proxy = new EnumProxy();
			EnumBase enumBase = proxy.getEnumBaseByid(fid);
			// Same path as stopEnums, but sets status 1, which is listed as published.
			enumBase.setFstatus(1);
			proxy.updateEnumBase(enumBase);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addOperation(request, "启用枚举：",true,28);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "启用枚举：",false,28);
		}
		return null;	
	}
	
	/**
	 * 功能：检查名称
	 */
	public ActionForward checkEnumsName(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
	    String fid=request.getParameter("fid");//为空表示新增
	    String name=request.getParameter("name");

		try {		
			EnumProxy proxy = new EnumProxy();			
			// Looks up any non-deleted set with this name, whatever its isSys value.
			EnumBase enumBase = proxy.getEnumBaseByName(name);
			if(enumBase == null)
				ResponseUtil.writeSuccess(response);
			else {
				// The name is accepted if no set uses it or the set using it is the one being
				// edited, with ids compared case-insensitively. For a new set fid is null, and
				// equalsIgnoreCase(null, "abc") is false, so an existing name fails.
				if(StringUtils.equalsIgnoreCase(fid, enumBase.getFid())) 
					ResponseUtil.writeSuccess(response);
				else
					ResponseUtil.writeFailed(response);
			}			
			OperateLogManager.addOperation(request, "校验枚举：",true,28);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addOperation(request, "校验枚举：",false,28);
		}
		return null;	
	}
	
	/**
	 * 功能:获取枚举列表用于展示
	 */
	public ActionForward getEnumsSetList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)  {
		
		// Defaults are 10 rows per page and page "1". rowCount must parse as an int or this throws
		// before the try.
		String rowCount = request.getParameter("rowCount")==null ?"10":request.getParameter("rowCount");  
		int iRowCount = Integer.parseInt(rowCount);
		
		String page = request.getParameter("page")==null ? "1":request.getParameter("page");
		
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		// If either sortName or sortType is blank, both fall back to fname descending.
		Sort sort = new Sort(request);
		if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {					
			sort.setSortName("fname");
			sort.setSortType("desc");
		}	
		
		int count=0;
		int startRow=0;
		if (StringUtils.isNotBlank(page)) {			
			// With page "3" and rowCount 10, startRow is (3-1)*10 = 20, so the query skips the
			// first 20 rows.
			startRow = (Integer
					.parseInt(page) - 1) * iRowCount;		
		}
		EnumProxy proxy = new EnumProxy();
		List<Bean> enumBeanList =null;
		try {
 			// The page of sets, the item strings for each set and the total count are each read in
 			// separate sessions.
 			List<EnumBase> enumBases = proxy.getSysEnumBaseList(startRow,iRowCount);
 			enumBeanList = createSetResult(enumBases)	;
 			// The total counts every non-deleted isSys=1 set, not just this page, so the pager can
 			// work out the number of pages.
 			count=proxy.getSysEnumBaseCount();
 		
			
		}catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		//设置分页信息
		PaginationInfo pageInfo = new PaginationInfo(request,
				count, Integer.parseInt(rowCount),page);
		
		//将信息返回给前台
	    //设置表格
		TableValue table = new TableValue();
		// The table carries the rows together with the sort and paging data under the dataset name
		// enumList.
		table.setDatasetName("enumList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(enumBeanList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("page",page);
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		
		JsonResult jr = new JsonResult();
		jr.addTableValue(table);
		jr.setFormValue(formValue);
		String data = null;
		try {
			// If serialization fails, a failed response is written in place of the data.
			data = jr.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		ResponseUtil.write(response, data);
		return null;
	}
	/**
	 * Builds one display row per set with five string fields. The items field is the set's values
	 * joined by "|", fetched in a new session for each set. A set with values red and green and
	 * fstatus 1 gives items "red|green", status "已发布" and action "1". An fstatus outside -1, 0 and
	 * 1 leaves status unset, while action still holds the raw number.
	 */
	private List<Bean> createSetResult(List<EnumBase> enumBaseList) throws Exception {
		
		List<Bean> SetList = new ArrayList<Bean>();
		
		// The field names listed here must match the setString keys used below.
		BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] {
				"fid","fname", "items", "status","action" });
		
		for(EnumBase enumBase: enumBaseList) {
			EnumProxy proxy = new EnumProxy();
			Bean bean = workflowBeanWrapper.getBean("enums");
			bean.setString("fid", enumBase.getFid());
			bean.setString("fname", enumBase.getFname());
			bean.setString("items", proxy.getEnumItemStrByEnumId(enumBase.getFid()));			
			switch(enumBase.getFstatus()) {
			case -1:
				bean.setString("status", "已停用");
				break;
			case 0:
				bean.setString("status", "草稿");
				break;
			case 1:
				bean.setString("status", "已发布");
				break;
			}
			bean.setString("action",enumBase.getFstatus()+"");
			SetList.add(bean);
		}
		return SetList;
		
	}
	
	/**
	 * 功能：新建枚举集
	 */
	public ActionForward newEnumsSet(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
		// The id is generated before the form is shown, and saveEnumsSet uses the posted fid as
		// the new set's primary key.
		String fid =UUID.randomUUID().toString();
		   
		request.setAttribute("fid", fid);
		
		String returnUrl = "newenumsset";		
		return mapping.findForward(returnUrl);	
	}
	
	/**
	 * 功能：编辑枚举集
	 */
	public ActionForward editEnumsSet(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
		
		// Loads the set and its items (ordered by iIndex) for the edit view. An unknown fid puts a
		// null enumBase on the request.
		String fid = request.getParameter("fid");
		EnumProxy proxy = new EnumProxy();
		EnumBase enumBase = proxy.getEnumBaseByid(fid);
		List<EnumItem> itemsList = proxy.getEnumItemListByEnumId(fid);
		request.setAttribute("enumBase", enumBase);
		request.setAttribute("itemsList", itemsList);
		request.setAttribute("fid", fid);
		String returnUrl = "editenumsset";		
		return mapping.findForward(returnUrl);
		
	}
	
	/**
	 * Creates a new set and its items. stritems must be present and fstatus must be numeric,
	 * because both are used before the try, and an exception there propagates out of the handler
	 * without a failed response being written.
	 */
	public ActionForward saveEnumsSet(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
		String fid = request.getParameter("fid");
		String enumsname = request.getParameter("enumsname");
		String strItems = request.getParameter("stritems");
		String fstatus= request.getParameter("fstatus");
		int istatus = Integer.parseInt(fstatus);
		// StringUtils.split also drops empty tokens, so "red||green|" gives ["red","green"] with
		// iIndex 0 and 1.
		if(strItems.endsWith("|"))
			strItems =  strItems.substring(0,strItems.length()-1);
		String[] itemList = StringUtils.split(strItems,"|");
		EnumBase enumBase = new EnumBase();
		enumBase.setFid(fid);
		enumBase.setFname(enumsname);
		enumBase.setIsDel(false);
		// Sets created here always have isSys true, which is the flag the list query filters on.
		enumBase.setIsSys(true);
		enumBase.setFstatus(istatus);

		List<EnumItem> itemsList = new ArrayList<EnumItem>();
		for(int i=0;i<itemList.length;i++) {
			String stritem = itemList[i];
			EnumItem enums = new EnumItem();
			enums.setFid(UUID.randomUUID().toString());
			enums.setEnumId(fid);
			enums.setEnumValue(stritem);
			enums.setiIndex(i);
			itemsList.add(enums);			
		}	
		
		try {	
			
			EnumProxy proxy = new EnumProxy();
			// saveEnums inserts all items and the set in one transaction, so a failure stores none
			// of them.
			proxy.saveEnums(itemsList,enumBase);
				
			ResponseUtil.writeSuccess(response);
		}catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	
	/**
	 * Replaces a set's whole item list rather than editing rows. Every update deletes the old
	 * items and inserts new ones with fresh UUIDs, so item ids change on each save.
	 */
	public ActionForward updateEnumsSet(ActionMapping mapping, ActionForm form,			
			HttpServletRequest request, HttpServletResponse response) {
		
		String fid = request.getParameter("fid");
		String enumsname = request.getParameter("enumsname");
		String strItems = request.getParameter("stritems");
		String fstatus= request.getParameter("fstatus");
		int istatus = Integer.parseInt(fstatus);
		if(strItems.endsWith("|"))
			strItems =  strItems.substring(0,strItems.length()-1);
		String[] itemList = StringUtils.split(strItems,"|");
		
		EnumProxy proxy = new EnumProxy();
		// An unknown fid returns null, and the setFname call below then throws before the try.
		EnumBase enumBase = proxy.getEnumBaseByid(fid);
		enumBase.setFname(enumsname);
		enumBase.setIsDel(false);
		enumBase.setIsSys(true);
		enumBase.setFstatus(istatus);

		List<EnumItem> itemsList = new ArrayList<EnumItem>();
		for(int i=0;i<itemList.length;i++) {
			String stritem = itemList[i];
			EnumItem enums = new EnumItem();
			enums.setFid(UUID.randomUUID().toString());
			enums.setEnumId(fid);
			enums.setEnumValue(stritem);
			enums.setiIndex(i);
			itemsList.add(enums);			
		}	
		
		try {	
			// The delete of the old items, the inserts and the set update share one transaction,
			// so a failure leaves the previous items in place.
			proxy.updateEnums(itemsList,enumBase);				
			ResponseUtil.writeSuccess(response);
		}catch(Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
		}
		return null;
	}
	

}
