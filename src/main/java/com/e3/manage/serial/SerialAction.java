/*
 * Handles the serial-number management screens as Struts dispatch actions: page forwards, save,
 * update, delete, status change, name check and a paged JSON list. Each handler builds a new
 * SerialProxy, reads plain request parameters and, except for the page forwards, writes a success
 * or failure reply straight to the response and returns null. Save and update take one request in
 * which each item field is a pipe-separated string, with the same position in every string
 * describing the same item. Every write and check also records a manager operation with code 26,
 * flagged true or false by outcome.
 */
package com.e3.manage.serial;

import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manager.OperateLogManager;
import com.e3.orm.e3.SerialBase;
import com.e3.orm.e3.SerialItem;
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
 * 流水号管理
 */
public class SerialAction extends DispatchAction {
	/**
	 * 跳转到流水号管理页面
	 */
	public ActionForward toSerialList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// The name is resolved through the Struts mapping, so it must match a forward configured
		// for this action.
		String returnUrl = "seriallist";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 修改流水号
	 */
	public ActionForward editSerial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		SerialProxy proxy = new SerialProxy();
		SerialBase serialBase = proxy.getSerialBaseByfid(fid);
		List<SerialItem> serialItems = proxy.getSerialItemList(fid);
		// The raw items are passed through the proxy to get their current values before the edit
		// page shows them.
		List<SerialItem> newSerialItems = proxy.getSerialCurrentValue(serialItems);
		request.setAttribute("fid", fid);
		request.setAttribute("SerialBase", serialBase);
		request.setAttribute("SerialItem", newSerialItems);
		String returnUrl = "editserial";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 新建流水号
	 */
	public ActionForward newSerial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// A fresh UUID is handed to the new-serial page so saveSerial later receives an id; it
		// finds no record with that id and so takes the insert branch.
		request.setAttribute("fid", UUID.randomUUID().toString());
		String returnUrl = "newserial";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 删除流水号
	 */
	public ActionForward delSerial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		try {
			SerialProxy proxy = new SerialProxy();
			proxy.delSerialBase(fid);
			// Success is written before the log entry, so a failure in logging still reaches the
			// catch and writes a failed reply after the success reply.
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addManagerOperation(request, "删除流水：", true, 26);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request, "删除流水：", false, 26);
		}
		return null;
	}
	
	/**
	 * 保存流水号
	 */
	public ActionForward saveSerial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// A null issue would throw at the equals checks below and be answered as failed, because
		// those checks sit inside the try.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fName");
		String issue = request.getParameter("issue");
		String fTypes = request.getParameter("fTypes");
		String fLens = request.getParameter("fLens");
		String fMins = request.getParameter("fMins");
		String fMaxs = request.getParameter("fMaxs");
		String fVals = request.getParameter("fVals");
		String fMemos = request.getParameter("fMemos");
		// Commons-lang split returns null for null input. An empty value between two pipes stays an
		// empty entry, so every later value keeps its index.
		String[] fType = StringUtils.splitPreserveAllTokens(fTypes, "|");
		String[] fLen = StringUtils.splitPreserveAllTokens(fLens, "|");
		String[] fMin = StringUtils.splitPreserveAllTokens(fMins, "|");
		String[] fMax = StringUtils.splitPreserveAllTokens(fMaxs, "|");
		String[] fVal = StringUtils.splitPreserveAllTokens(fVals, "|");
		String[] fMemo = StringUtils.splitPreserveAllTokens(fMemos, "|");		
		// Set only when a record with this fid already exists; it picks updateSerial over
		// saveSerial at the end.
		Boolean isUpdate = false;
		try {
			SerialProxy proxy = new SerialProxy();
			SerialBase serialBase = proxy.getSerialBaseByfid(fid);
			List<SerialItem> serialItems = new ArrayList<SerialItem>();
			if (serialBase != null) {
				serialBase.setFname(fname);
				// Only the exact string "false" gives status 0; any other value, such as "true" or
				// "", gives 1.
				if (issue.equals("false")) {
					serialBase.setFstatus(0);
				} else {
					serialBase.setFstatus(1);
				}
				isUpdate = true;
			} else {
				serialBase = new SerialBase();
				serialBase.setFid(fid);
				serialBase.setFname(fname);
				if (issue.equals("false")) {
					serialBase.setFstatus(0);
				} else {
					serialBase.setFstatus(1);
				}
			}
			// Clears the delete flag, so saving with the fid of a deleted record brings it back
			// into the isDel=0 queries.
			serialBase.setIsDel(false);
			// The item count comes from fTypes alone. For example fTypes "1|7", fLens "|4", fMins
			// "|1", fMaxs "|9999" build a year item at index 0 and a length-4 item at index 1.
			// Another array shorter than fTypes throws when a type needs that index.
			for (int i=0; i<fType.length; i++) {
				SerialItem serialItem = new SerialItem();
				serialItem.setSerialId(fid);
				// Every save builds new item rows with new UUIDs instead of reusing the stored
				// items' ids.
				serialItem.setFid(UUID.randomUUID().toString());
				serialItem.setSnType(Integer.parseInt(fType[i]));
				// Types 6 to 8 take all five fields; the length must parse as an int, so an empty
				// length entry for these types fails the whole save.
				if (Integer.parseInt(fType[i])>=6
						&& Integer.parseInt(fType[i])<=8) {
					serialItem.setCurrentValue(fVal[i]);
					serialItem.setFmemo(fMemo[i]);
					serialItem.setMaxValue(fMax[i]);
					serialItem.setMinValue(fMin[i]);
					serialItem.setSnLength(Integer.parseInt(fLen[i]));
				} else if (Integer.parseInt(fType[i])==-1) {
					serialItem.setCurrentValue(fVal[i]);
					serialItem.setFmemo(fMemo[i]);
				} else if (serialItem.getSnType().intValue() == 1) {
					serialItem.setFmemo("当前年度");
				} else if (serialItem.getSnType().intValue() == 2) {
					serialItem.setFmemo("当前月");
				} else if (serialItem.getSnType().intValue() == 3) {
					serialItem.setFmemo("当前日");
				} else if (serialItem.getSnType().intValue() == 4) {
					serialItem.setFmemo("当前时分");
				} else if (serialItem.getSnType().intValue() == 5) {
					serialItem.setFmemo("当前分钟");
				} else if (serialItem.getSnType().intValue() == 9) {
					serialItem.setFmemo("唯一标识");
				}
				// Stores the position from the request, which getSerialItemList later uses to
				// order the items.
				serialItem.setiIndex(i);
				serialItems.add(serialItem);
			}
			if (!isUpdate) {
				proxy.saveSerial(serialBase, serialItems);
			} else {
				proxy.updateSerial(serialBase, serialItems);
			}
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addManagerOperation(request, "保存流水：", true, 26);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request, "保存流水：", false, 26);
		}
		return null;
	}
	
	/**
	 * 修改流水号
	 */
	public ActionForward updateSerial(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Parses the request the same way as saveSerial but always ends in proxy.updateSerial,
		// even when no record with this fid exists.
		String fid = request.getParameter("fid");
		String fname = request.getParameter("fName");
		String issue = request.getParameter("issue");
		String fTypes = request.getParameter("fTypes");
		String fLens = request.getParameter("fLens");
		String fMins = request.getParameter("fMins");
		String fMaxs = request.getParameter("fMaxs");
		String fVals = request.getParameter("fVals");
		String fMemos = request.getParameter("fMemos");
		String[] fType = StringUtils.splitPreserveAllTokens(fTypes, "|");
		String[] fLen = StringUtils.splitPreserveAllTokens(fLens, "|");
		String[] fMin = StringUtils.splitPreserveAllTokens(fMins, "|");
		String[] fMax = StringUtils.splitPreserveAllTokens(fMaxs, "|");
		String[] fVal = StringUtils.splitPreserveAllTokens(fVals, "|");
		String[] fMemo = StringUtils.splitPreserveAllTokens(fMemos, "|");		
		try {
			SerialProxy proxy = new SerialProxy();
			SerialBase serialBase = proxy.getSerialBaseByfid(fid);
			List<SerialItem> serialItems = new ArrayList<SerialItem>();
			if (serialBase != null) {
				serialBase.setFname(fname);
				// For an existing record, any issue value other than "false" leaves the stored
				// status as it was; only a new record is set to 1 in that case.
				if (issue.equals("false")) {
					serialBase.setFstatus(0);
				}
			} else {
				serialBase = new SerialBase();
				serialBase.setFid(fid);
				serialBase.setFname(fname);
				if (issue.equals("false")) {
					serialBase.setFstatus(0);
				} else {
					serialBase.setFstatus(1);
				}
			}
			serialBase.setIsDel(false);
			for (int i=0; i<fType.length; i++) {
				SerialItem serialItem = new SerialItem();
				serialItem.setSerialId(fid);
				serialItem.setFid(UUID.randomUUID().toString());
				serialItem.setSnType(Integer.parseInt(fType[i]));
				if (Integer.parseInt(fType[i]) >= 6
						&& Integer.parseInt(fType[i])<=8) {
					serialItem.setCurrentValue(fVal[i]);
					serialItem.setFmemo(fMemo[i]);
					serialItem.setMaxValue(fMax[i]);
					serialItem.setMinValue(fMin[i]);
					serialItem.setSnLength(Integer.parseInt(fLen[i]));
				} else if (Integer.parseInt(fType[i]) == -1) {
					serialItem.setCurrentValue(fVal[i]);
					serialItem.setFmemo(fMemo[i]);
				} else if (serialItem.getSnType().intValue() == 1) {
					serialItem.setFmemo("当前年度");
				} else if (serialItem.getSnType().intValue() == 2) {
					serialItem.setFmemo("当前月");
				} else if (serialItem.getSnType().intValue() == 3) {
					serialItem.setFmemo("当前日");
				} else if (serialItem.getSnType().intValue() == 4) {
					serialItem.setFmemo("当前时分");
				} else if (serialItem.getSnType().intValue() == 5) {
					serialItem.setFmemo("当前分钟");
				} else if (serialItem.getSnType().intValue() == 9) {
					serialItem.setFmemo("唯一标识");
				}
				serialItem.setiIndex(i);
				serialItems.add(serialItem);
			}
			proxy.updateSerial(serialBase, serialItems);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addManagerOperation(request, "修改流水：", true, 26);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request, "修改流水：", false, 26);
		}
		return null;
	}	
	
	/**
	 * 更新流水号状态
	 */
	public ActionForward updateSerialStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String status = request.getParameter("status");
		// Parsed outside the try, so a missing or non-numeric status throws out of the method
		// without a failed reply or a log entry.
		int iStatus = Integer.parseInt(status);
		try {
			SerialProxy proxy = new SerialProxy();
			SerialBase serialBase = proxy.getSerialBaseByfid(fid);
			// A fid with no record gives a null here; the resulting exception lands in the catch
			// and is answered as failed.
			serialBase.setFstatus(iStatus);
			proxy.updateSerialBase(serialBase);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addManagerOperation(request, "更新流水：", true, 26);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request, "更新流水：", false, 26);
		}
		return null;
	}	
	
	/**
	 * 校验流水号
	 */
	public ActionForward checkSerialName(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		String fid = request.getParameter("fid");
		String name = request.getParameter("name");
		try {
			SerialProxy proxy = new SerialProxy();
			SerialBase serialBase = proxy.getSerialBaseByName(name);
			// Success when no non-deleted record has this name, or when the one found has the
			// caller's own fid (compared without case), so a record can keep its own name while
			// being edited.
			if (serialBase == null) {
				ResponseUtil.writeSuccess(response);
			} else if (StringUtils.equalsIgnoreCase(fid, serialBase.getFid())) {
				ResponseUtil.writeSuccess(response);
			} else {
				ResponseUtil.writeFailed(response);
			}
			// Logged as a success even when the name is taken, since only an exception counts as a
			// failed check.
			OperateLogManager.addManagerOperation(request, "校验流水：", true, 26);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request, "校验流水：", false, 26);
		}
		return null;
	}	
	

	/**
	 * 获取流水列表
	 */
	public ActionForward getSerialSetList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		// Defaults to 10 rows per page when the parameter is absent; a non-numeric value throws
		// before the try.
		String rowCount = request.getParameter("rowCount") == null ? "10" : request.getParameter("rowCount");
		int iRowCount = Integer.parseInt(rowCount);

		// 排序，分页
		String page = request.getParameter("page") == null ? "1" : request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Sort sort = new Sort(request);
		// Both sortName and sortType must be non-blank to be used; otherwise the sort falls back
		// to fname descending. The sort is only attached to the table; the page query below takes
		// no sort argument.
		if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		int count = 0;
		int startRow = 0;
		if (StringUtils.isNotBlank(page)) {
			// Converts the 1-based page to a 0-based row offset, e.g. page 3 with 10 rows gives
			// 20, so rows 21 to 30 are fetched.
			startRow = (Integer.parseInt(page)-1) * iRowCount;
		}
		SerialProxy proxy = new SerialProxy();
		List<Bean> serialBeanList = null;
		try {
			List<SerialBase> serialBases = proxy.getSerialBaseList(startRow, iRowCount);
			serialBeanList = createSetResult(serialBases);
			// The total is fetched separately from the page so the pagination info can count every
			// page.
			count = proxy.getSerialBaseCount();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		PaginationInfo pageInfo = new PaginationInfo(request, count, Integer.parseInt(rowCount), page);
		TableValue table = new TableValue();
		table.setDatasetName("seaialList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(serialBeanList);
		FormValue formValue = new FormValue();
		formValue.addValue("page", page);
		// The page numbers from the pagination info go into the form part of the reply beside the
		// table data.
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		JsonResult jr = new JsonResult();
		jr.addTableValue(table);
		jr.setFormValue(formValue);
		String data = null;
		try {
			data = jr.toJsonString();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}
		// The reply is written only after the JSON is built fully, so a serialisation error sends
		// just the failed reply.
		ResponseUtil.write(response, data);
		return null;
	}

	/**
	 * 定义流水列表
	 * 
	 * @param serialBaseList 流水号列表
	 * @return List<Bean>
	 * @throws Exception
	 */
	private List<Bean> createSetResult(List<SerialBase> serialBaseList) throws Exception {
		// Builds one row bean per serial, filling its seven columns from the record and from the
		// proxy's item, value and form-name lookups.
		List<Bean> SetList = new ArrayList<Bean>();
		// 定义每一列包含的字段
		BeanWrapper workflowBeanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "fid", "fname", "items", "value", "status", "action", "formname" });
		for (SerialBase serialBase : serialBaseList) {
			SerialProxy proxy = new SerialProxy();
			// The items are loaded once per serial and reused for both the item text and the value
			// text.
			List<SerialItem> serialItems = proxy.getSerialItemList(serialBase.getFid());
			Bean bean = workflowBeanWrapper.getBean("serial");
			bean.setString("fid", serialBase.getFid());
			bean.setString("fname", serialBase.getFname());
			bean.setString("items", proxy.getSerialItem(serialItems));
			bean.setString("value", proxy.getSerialValue(serialItems));
			bean.setString("formname", proxy.getSerialFormName(serialBase.getFid()));
			// Statuses -1, 0 and 1 get a label; any other value leaves the status column unset.
			switch (serialBase.getFstatus()) {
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
			// The raw status number is put in the action column as a string, e.g. 1 becomes "1".
			bean.setString("action", serialBase.getFstatus() + "");
			SetList.add(bean);
		}
		return SetList;
	}

}
