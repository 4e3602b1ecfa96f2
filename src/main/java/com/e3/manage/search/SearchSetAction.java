/*
 * Handles saved searches over workflow forms and advanced forms: administrators define them and
 * users run them. Setup happens in steps. createSearch issues new ids, saveSearchSetBase stores
 * the displayed fields, the permission record and the base record, and gotoAreaSet and
 * saveSearchArea store the data range and the filter condition. Running a search in
 * getSearchDataList checks the caller's grant and narrows the rows by the stored range type. It
 * then evaluates the stored condition on each row by putting field values into #field#
 * placeholders of a script, applies the page's field filters and writes a JavaScript array
 * literal. Every handler creates its own proxies, and the class holds no mutable state.
 */
package com.e3.manage.search;

import com.e3.Constants;
import com.e3.E3Server;
import com.e3.console.pubsub.ServerUtil;
import com.e3.json.JsonResult;
import com.e3.json.html.FormValue;
import com.e3.json.html.TableValue;
import com.e3.manage.form.AdvanceFormProxy;
import com.e3.manager.OperateLogManager;
import com.e3.model.hr.HrCache;
import com.e3.model.workflow.FlowFormProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.ExtendReportAuthor;
import com.e3.orm.e3.ExtendReportBase;
import com.e3.orm.e3.ExtendReportField;
import com.e3.orm.e3.ExtendReportSearch;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.HrUnit;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.CommonUtils;
import com.e3.utils.ExcelUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;
import com.e3.workflow.WorkflowException;
import com.e3.workflow.node.sub.ScriptExecutor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.tags.OptionTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.Translate;

/**
 * DispatchAction calls the public method named by the request parameter set in the Struts mapping.
 * Each handler either forwards to a named mapping or writes the response body itself and returns
 * null.
 */
public class SearchSetAction extends DispatchAction {
	/**
	 * Handlers print stack traces through LogUtil.getErrorStream(log) and answer with writeFailed
	 * or an error forward, so exceptions never reach the container.
	 */
	private static final Log log = LogFactory.getLog(SearchSetAction.class);

	// 查询全部人员
	private static final int SEARCH_ALLPERSON = 0; 
	// 所有者个人
	private static final int SEARCH_PERSON = 1; 
	// 指定部门（不包括下属)
	private static final int SEARCH_DEPARTMENT_NOTSON = 2; 
	// 指定部门（包括下属)
	private static final int SEARCH_DEPARTMENT_SON = 3; 


	// 序号
	private static final String SEARCH_XUH = "序号";
	// 表单发起人
	private static final String SEARCH_SENDUSER = "表单发起人";
	// 表单发起部门
	private static final String SEARCH_SENDDEPATMENT = "表单发起部门";
	// 表单发起时间
	private static final String SEARCH_SENDDATE = "表单发起时间";
	
	/**
	 * Used both as the default sort column and as the bean property read for the inner field
	 * SEARCH_SENDDATE.
	 */
	private static final String DEFAULT_FIELD = "创建时间";
	
	/**
	 * Runs one saved search and writes its rows. The order is fixed: grant check, range
	 * restriction, database query, stored condition, page field filter, serialisation. An empty
	 * body means the caller may not see any rows.
	 */
	public ActionForward getSearchDataList(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		
		String startDate = request.getParameter("startDate");
		String endDate = request.getParameter("endDate");
		String sortName = request.getParameter("sortName");
		String sendUser = request.getParameter("sendUser");
		String sendUnit = request.getParameter("sendUnit");
		String sortType = request.getParameter("sortType");
		String reportId = request.getParameter("reportId");
		String searchFieldJson = request.getParameter("searchField");
		
		// Without an end date the window becomes the last 30 days, and any startDate that was sent
		// is overwritten.
		if((endDate==null) || ("".equals(endDate))){
			Date d = new Date();
			endDate = ServerUtil.format(d, "yyyy-MM-dd");
			// java.util.Date is lenient, so a day below 1 rolls back into the previous month. For
			// example, on the 10th, setDate(-20) gives a date about 30 days earlier.
			d.setDate(d.getDate()-30);
			startDate = ServerUtil.format(d,"yyyy-MM-dd");		
		}	
		
		Sort sort = new Sort(request);
		// Both sortName and sortType must be present to override the default of newest creation
		// time first.
		if (StringUtils.isNotBlank(sortName) && StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			// 默认按照创建时间降序排列
			sort.setSortName(DEFAULT_FIELD);
			sort.setSortType("desc");
		}
		
		SearchSetProxy proxy = new SearchSetProxy();
		try {
			ExtendReportBase reportBase = proxy.getExtendReportById(reportId);
			// 只查询登录用户有权限的已发布查询
			boolean granted = false;
			// The report counts as granted if any report returned by getSearchTotal for the
			// session user has this fid. Any other reportId gets an empty body.
			for (ExtendReportBase grantedBase : proxy.getSearchTotal(E3Server.getInstance().getSessionManager().getSession(request.getSession()).getUserId())) {
				granted = granted || StringUtils.equals(grantedBase.getFid(), reportId);
			}
			if (!granted) {
				ResponseUtil.write(response, "");
				return null;
			}
			// The saved range and condition. There may be none if the area step was never saved.
			ExtendReportSearch reportSearch = proxy.getExtendReportSearchByReportId(reportId);
			List<ExtendReportField> reportFields = proxy.getExtendReportFieldByReportId(reportId);
			String userId = "";
			String[] units = null;
			
			// 以前没有设置过的
			if (reportSearch == null) {
				reportSearch = new ExtendReportSearch();
				reportSearch.setRangeType(SEARCH_PERSON);
				reportSearch.setCondition("");
				reportSearch.setFilterList("");
			}
			
			// rangeType picks which userId and unit ids go to getSearchBeans. Request parameters
			// can only narrow the stored range, never widen it.
			switch(reportSearch.getRangeType())
			{
			// 所有者个人
			case SEARCH_PERSON:
				HttpSession session = request.getSession();
				userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
				if(StringUtils.isNotBlank(sendUser)){
					if(!StringUtils.equals(userId, sendUser)){
						ResponseUtil.write(response, "");
						return null;
					}
				}
				if(StringUtils.isNotBlank(sendUnit)){
					units = StringUtils.split(sendUnit,",");
				}
				break;
			// 指定部门(不包括下属)
			case SEARCH_DEPARTMENT_NOTSON:
				if(StringUtils.isNotBlank(reportSearch.getRangeValue())){
					units = StringUtils.split(reportSearch.getRangeValue(), ",");
				}else{
					ResponseUtil.write(response, "");
					return null;
				}
				if(!StringUtils.isBlank(sendUnit)){
					String[] unitS = StringUtils.split(sendUnit,",");
					units = compareArr(units, unitS);
					if(units == null){
						ResponseUtil.write(response, "");
						return null;
					}
				}
				if(StringUtils.isNotBlank(sendUser)){
					userId = sendUser;
				}
				break;
			// 指定部门(包括下属)
			case SEARCH_DEPARTMENT_SON:
				if(StringUtils.isNotBlank(reportSearch.getRangeValue())){
					String[] unitIdArr = StringUtils.split(reportSearch.getRangeValue(), ",");
					Set<String> unitIdSet = new HashSet<String>();
					List<HrUnit> units2 = new ArrayList<HrUnit>();
					for (String unitId : unitIdArr) {
						unitIdSet.add(unitId);
						HrUnit hrUnit = HrCache.getInstance().getUnit(unitId);
						if(hrUnit!=null)
							units2 = hrUnit.getReportChildrenUnits();
						for (HrUnit hu : units2) {
							unitIdSet.add(hu.getFid());
						}
					}
					// For example, stored "u1,u2" with children c1 under u1 and c2 under u2 gives
					// {u1, c1, u2, c2} in some order.
					units = unitIdSet.toArray(new String[unitIdSet.size()]);
					
					if(StringUtils.isNotBlank(sendUnit)){
						String[] unitArr = StringUtils.split(sendUnit,",");
						units = compareArr(units,unitArr);
						if(units == null){
							ResponseUtil.write(response, "");
							return null;
						}
					}
					if(StringUtils.isNotBlank(sendUser)){
						userId = sendUser;
					}
				}else{
					ResponseUtil.write(response, "");
					return null;
				}
				break;
			// Used for SEARCH_ALLPERSON and any unknown rangeType. Only the request parameters
			// restrict the rows.
			default:
				if(StringUtils.isNotBlank(sendUnit)){
					units = StringUtils.split(sendUnit,",");
				}
				if(StringUtils.isNotBlank(sendUser)){
					userId = sendUser;
				}
				break;
			}

			// The rows of the report's form, filtered by user, units and the date window and
			// sorted by sort. reportBase comes from the lookup above.
			List<DynaBean> reportBeanList = proxy.getSearchBeans(reportBase.getFormId(),userId,units, startDate, endDate, sort);
			
			
			List<DynaBean> beanList = new ArrayList<DynaBean>();	// 按查询条件过滤后的数据
			List<DynaBean> thirdBeanList = new ArrayList<DynaBean>();	// 再按页面查询字段过滤后的数据
			
			// The stored condition is turned back with CommonUtils.reverseOperationChar and
			// evaluated once per row through exec. A row is kept only when the script returns
			// true.
			if (StringUtils.isNotBlank(reportSearch.getCondition())) {
				for (DynaBean bean : reportBeanList) {
					if (exec(CommonUtils.reverseOperationChar(reportSearch.getCondition()), bean)) {
						beanList.add(bean);
					}
				}
			}else{
				// This is the same list object, not a copy. That is fine because it is only read
				// from here on.
				beanList = reportBeanList;
			}
			
			List<String[]> searchTerms = new ArrayList<String[]>();
			if(!StringUtils.isBlank(searchFieldJson)){
				// Expects an array of {fieldName, fieldValue} objects. Entries with a blank value
				// are dropped, so an all-blank filter leaves thirdUse false.
				JSONArray jsonArray = JSONArray.fromObject(searchFieldJson);
				Iterator iter = jsonArray.iterator();
				while(iter.hasNext()){
					JSONObject obj = (JSONObject)iter.next();
					if(StringUtils.isBlank(obj.get("fieldValue").toString())){
						continue;
					}
					searchTerms.add(new String[] { String.valueOf(obj.get("fieldName")), obj.get("fieldValue").toString() });
				}
			}
			
			
			// thirdUse tells "no page filter" apart from "filter matched nothing". Only in the
			// second case is the empty thirdBeanList sent.
			Boolean thirdUse = false;
			if(!searchTerms.isEmpty()){
				thirdUse = true;
				for (DynaBean bean : beanList) {
					if (matchesSearchFields(searchTerms, bean)) {
						thirdBeanList.add(bean);
					}
				}
			}
			
			StringBuffer formData = new StringBuffer();
			
			if(thirdUse){
				formData = createJsonToShowFieldInfo(reportFields,thirdBeanList);
			}else{
				formData = createJsonToShowFieldInfo(reportFields,beanList);
			}
		
			ResponseUtil.write(response, formData.toString());
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	/**
	 * 判断数据是否包含页面查询字段中输入的所有值
	 * @param searchTerms 字段名和查询值
	 * @param bean
	 * @return
	 */
	private static boolean matchesSearchFields(List<String[]> searchTerms, DynaBean bean) {
		for (String[] term : searchTerms) {
			String fieldValue;
			// 字段不存在时条件不成立
			try {
				// An unknown property makes DynaBean.get throw IllegalArgumentException, and the
				// row is rejected.
				fieldValue = replaceEnter(bean.get(term[0]).toString());
			} catch (IllegalArgumentException e) {
				return false;
			}
			// An empty value is treated as "0", the same as in replaceScript, so the term "0"
			// matches rows where this field is empty.
			fieldValue = StringUtils.isEmpty(fieldValue) ? "0" : fieldValue;
			if (StringUtils.indexOf(fieldValue, "_special_field") == 0) {
				fieldValue = StringUtils.substring(fieldValue, "_special_field".length());
			}
			if (fieldValue.indexOf(term[1]) == -1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the entries of aArr that also appear in bArr, in aArr's order. For example,
	 * [u1,u2,u3] and [u3,u1] give [u1,u3]. It returns null rather than an empty array when either
	 * input is empty or nothing overlaps, and callers treat null as "no rows".
	 */
	private static String[] compareArr(String[] aArr,String[] bArr){
		List<String> sArr = new ArrayList<String>();
		if(aArr==null || bArr ==null ||aArr.length==0 || bArr.length == 0){
			return null;
		}else{
			for(int i = 0;i < aArr.length ;i++){
				for(int j = 0;j < bArr.length ;j++){
					if(StringUtils.equals(aArr[i],bArr[j])){
						sArr.add(aArr[i]);
					}
				}
			}
			if(sArr.size()>0){
				return sArr.toArray(new String[sArr.size()]);
			}else{
				return null;
			}
		}
	}
	
	/**
	 * 将指定字段的信息拼接为json格式
	 * @param reportFields
	 * @param beanList
	 * @return
	 */
	private StringBuffer createJsonToShowFieldInfo(List<ExtendReportField> reportFields,List<DynaBean> beanList){
		StringBuffer formData = new StringBuffer();
		formData.append("([");
		// 拼接查询出的数据和字段
		if(beanList!=null && beanList.size()>0){
			// i is both the suffix of the formDataN key and the running number shown in the
			// SEARCH_XUH column, which equals i+1.
			int i = 0;// 数据下标，每条数据拼接为一个表单
			for (DynaBean bean : beanList) {
				formData.append("{formData").append(i).append(":[");
				
				for(ExtendReportField reportField:reportFields){//用户指定的字段
					formData.append("{fieldName:'").append(reportField.getFieldName()).append("',");
					// Inner fields are computed, not read from the form. An inner field whose name
					// matches none of the four constants gets no fieldValue key at all.
					if(reportField.getIsInnerField()){
						if(StringUtils.equals(reportField.getFieldName(), SEARCH_XUH)){
							formData.append("fieldValue:'").append(i+1).append("',");
						}else if(StringUtils.equals(reportField.getFieldName(), SEARCH_SENDUSER)){
							// Resolved through HrCache from the row's createrId. The unit name
							// below comes the same way from createrUnitId.
							String userName = HrCache.getInstance().getUser(bean.get("createrId").toString()).getFname();
							formData.append("fieldValue:'").append(userName).append("',");
						}else if(StringUtils.equals(reportField.getFieldName(), SEARCH_SENDDATE)){
							formData.append("fieldValue:'").append(bean.get(DEFAULT_FIELD)).append("',");
						}else if(StringUtils.equals(reportField.getFieldName(), SEARCH_SENDDEPATMENT)){
							String unitName = HrCache.getInstance().getUnit(bean.get("createrUnitId").toString()).getFname();
							formData.append("fieldValue:'").append(unitName).append("',");
						}
						
					}else{
						// 字段不存在时显示--
						String fieldValue = "";
						try{
							// A field that was removed from the form since the report was saved
							// shows "--" instead of failing the row.
							fieldValue = bean.get(reportField.getFieldName()).toString(); 
						}catch(IllegalArgumentException e){
							fieldValue = "--";
						}
						
						if(StringUtils.startsWith(fieldValue, "_special_field")){
							fieldValue = StringUtils.substring(fieldValue, "_special_field".length());
						}
						
						// 去除真空格字符所为的回车
						fieldValue = StringUtils.replace(fieldValue, "\n", "");

						// Splitting on single whitespace characters and joining the parts removes
						// every whitespace character. For example, "a b\tc" becomes "abc".
						String[] result = CommonUtils.operationChar(fieldValue).split("\\s");
						if(result!=null){
							fieldValue = "";
							for (String part : result) {
								fieldValue += part;
							}
						}
						
						// 展示时将/和:替换为全角字符
						fieldValue = fieldValue.replace("/", "／");
						fieldValue = fieldValue.replace(":", "：");
 						fieldValue = CommonUtils.string2Json(fieldValue);
						formData.append("fieldValue:'").append(fieldValue).append("',");
					}
					formData.append("aliasesFieldName:'").append(reportField.getAliasesFieldName()).append("',");
					formData.append("sumType:'").append(reportField.getSumType()).append("',");
					formData.append("fid:'").append(reportField.getFid()).append("',");
					formData.append("isInnerField:'").append(reportField.getIsInnerField()).append("'");
					
					formData.append("},");
				}
				// Removes the comma after the last field object. When there are no fields the text
				// ends in "[" and nothing is removed.
				if (formData.toString().endsWith(",")) {
					formData = new StringBuffer(formData.substring(0, formData
							.length() - 1));
				}
				formData.append("]},");
				i++;
			}
		}
		// Removes the comma after the last row object. With no rows the buffer is just "([" and
		// stays as it is.
		if (formData.toString().endsWith(",")) {
			formData = new StringBuffer(formData.substring(0, formData
					.length() - 1));
		}

		formData.append("])");
		
		return formData;
	}
	
	/**
	 * 执行脚本并返回执行的结果
	 * @param script
	 * @param keyValues
	 * @return
	 * @throws WorkflowException
	 */
	private static boolean exec(String script, DynaBean keyValues) 
			throws WorkflowException {

		// 用表单字段值替换条件表达式中的占位符
		script = replaceScript(script, keyValues);
		ScriptExecutor executor = new ScriptExecutor();
		boolean result = executor.execScript(script);
		return result;
	}
	
	/**
	 * @param script
	 * @param keyValues
	 * @return
	 * @throws WorkflowException
	 */
	private static String replaceScript(String script, DynaBean keyValues)
			throws WorkflowException {
		
		// 条件表达式里的字段
		String[] fields = StringUtils.substringsBetween(script, "#", "#");
		// 占位符及其替换文本，最后统一替换
		Map<String, String> replacements = new HashMap<String, String>();
		
		for (String field : fields) {
			String fieldValue = "";
			// 取表单中该字段的值，不存在时条件不成立
			try{
				fieldValue = keyValues.get(field).toString(); 
				fieldValue = replaceEnter(fieldValue);
			}catch(IllegalArgumentException e){
				// A field that is missing from the row makes the whole script "1!=1", so the row
				// fails no matter what the other clauses say.
				return "1!=1";
			}
			
			fieldValue = StringUtils.isEmpty(fieldValue) ? "0" : fieldValue;// 若为空则填0
			// For multi-value fields the stored text is a list separated by full-width semicolons.
			// Only the first .equals literal for this field in the script is compared with it.
			if(StringUtils.indexOf(fieldValue, "_special_field") == 0){
				fieldValue = StringUtils.substring(fieldValue, "_special_field".length());
				String[] fieldValues = StringUtils.split(fieldValue, "；");	// 包含以分号分割的比对的字符串
				
				String[] oriFields = StringUtils.substringsBetween(script, "#"+field+"#.equals(\"", "\")");

				if(oriFields == null || oriFields.length == 0 || fieldValues == null || fieldValues.length == 0){
					replacements.put("#" + field + "#",
							toScriptString(fieldValue));	// 用文本替代表达式中的占位字符串
				}else{
					// Example: value "_special_fieldA；B" with script #f#.equals("B；A") gives [A,B]
					// and [B,A]. The sets match, so the placeholder becomes "B；A" and the equals
					// succeeds whatever the order.
					String oriVaule = oriFields[0];
					String[] oriVaules = StringUtils.split(oriVaule,"；");
					
					boolean allTrue = arrIsEquals(fieldValues,oriVaules);
					if(allTrue){
						// 用户录入的数据和脚本中的数据相同
						replacements.put("#" + field + "#",
								"\"" + oriVaule + "\"");
					}else{
						replacements.put("#" + field + "#",
								toScriptString(fieldValue));	// 用文本替代表达式中的占位字符串
					}
				}
			}else if(script.indexOf("#" + field + "#.equals")>=0 ){
				replacements.put("#" + field + "#",
						toScriptString(fieldValue));	// 用文本替代表达式中的占位字符串
			}else if(script.indexOf("#" + field + "#.indexOf")>=0){
				replacements.put("#" + field + "#",
						toScriptString(fieldValue));	// 用文本替代表达式中的占位字符串
			}else if(NumberUtils.isNumber(fieldValue)){
				replacements.put("#" + field + "#",
						fieldValue);	// 数值比较时直接替换为值
			}else{
				replacements.put("#" + field + "#",
						toScriptString(fieldValue));
			}
		}
		
		// Field names hold no '#', so at most one token can start at a given position, and the
		// HashMap's iteration order does not change the result.
		return replaceTokens(script, replacements);
	}
	
	/**
	 * 将值转为脚本中的字符串常量
	 * @param value
	 * @return
	 */
	private static String toScriptString(String value) {
		return "\"" + StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "\"", "\\\"") + "\"";
	}
	
	/**
	 * 一次性替换脚本中的占位符，替换后的文本不再参与匹配
	 * @param script
	 * @param replacements
	 * @return
	 */
	private static String replaceTokens(String script, Map<String, String> replacements) {
		StringBuffer result = new StringBuffer();
		int pos = 0;
		while (pos < script.length()) {
			String matched = null;
			for (String token : replacements.keySet()) {
				if (script.startsWith(token, pos)) {
					matched = token;
					break;
				}
			}
			if (matched != null) {
				result.append(replacements.get(matched));
				pos += matched.length();
			} else {
				result.append(script.charAt(pos));
				pos++;
			}
		}
		return result.toString();
	}
	
	/**
	 * True only when both arrays are non-null, have the same length and every entry of fieldValues
	 * occurs in oriVaules. Order does not matter.
	 */
	private static boolean arrIsEquals(String[] fieldValues , String[] oriVaules){
		boolean allTrue = true;
		if(fieldValues!=null && oriVaules!=null && fieldValues.length == oriVaules.length){
			for(String fv:fieldValues){
				boolean isTrue = false;	// 判断fv是否包含在oriVaules中
				for(String ov:oriVaules){
					if(StringUtils.equals(fv, ov)){
						isTrue = true;
					}
				}
				if(!isTrue){
					allTrue = false;
					break;
				}
			}
		}else{
			return false;
		}
		return allTrue;
	}
	
	/**
	 * 跳转到配置查询页面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward goSearchInfo(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String reportId = request.getParameter("reportId");
		SearchSetProxy proxy = new SearchSetProxy();
		try {
			List<ExtendReportField> reportFields = proxy.getExtendReportFieldByReportId(reportId);
			StringBuffer showFields = new StringBuffer("([");
			// fieldName is filled from the alias here. These entries are display labels, while
			// fieldId links them back to the ExtendReportField rows.
			for(ExtendReportField field:reportFields){
				showFields.append("{fieldName:'").append(field.getAliasesFieldName()).append("',");
				showFields.append("fieldId:'").append(field.getFid()).append("',");
				showFields.append("isOrder:'").append(field.getHasOrder()).append("'");
				showFields.append("},");
			}
			// 去除所有字段的最后一个逗号
			if (showFields.toString().endsWith(",")) {
				showFields = new StringBuffer(showFields.substring(0, showFields.length() - 1));
			}
			showFields.append("])");
			
			// 查询设置
			ExtendReportSearch reportSearch = proxy.getExtendReportSearchByReportId(reportId);
			
			request.setAttribute("showFields", showFields.toString());
			request.setAttribute("searchField", reportSearch==null?"":reportSearch.getFilterList());
			request.setAttribute("reportId",reportId);
			returnUrl = "searchInfo";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 跳转到设置查询列表页面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toSearchList(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "searchsetlist";
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 展示登录用户有权限的查询统计
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward showSearchTotal(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl ="error";
		List<ExtendReportBase> reportBases = null;
		SearchSetProxy proxy = new SearchSetProxy();
		try {
 			HttpSession session = request.getSession();
			reportBases = proxy.getSearchTotal(E3Server.getInstance().getSessionManager().getSession(session).getUserId());
			String reportBaseJson = extendReportBaseToJson(reportBases);
			
			request.setAttribute("reportBaseJson", reportBaseJson);
			returnUrl = "showsearchtotal";
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 将ExtendReportBase对象转换为json格式(显示查询列表)
	 * @param reportBases
	 * @return
	 * @throws Exception 
	 */
	private String  extendReportBaseToJson(List<ExtendReportBase> reportBases) throws Exception{
		if(reportBases == null){
			return "";
		}
		StringBuffer sbffer = new StringBuffer();
		AdvanceFormProxy formProxy = new AdvanceFormProxy();
		WorkflowProxy flowProxy = new WorkflowProxy();
		Map<String,String> formNameMap = new HashMap<String,String>();
		sbffer.append("([");
		for(ExtendReportBase reportBase : reportBases){
			sbffer.append("{fid:'").append(reportBase.getFid()).append("',");
			// After string2Json, "/" is written as "\/", so the name cannot close an enclosing
			// script tag when the literal is embedded in a page.
			sbffer.append("reportName:'").append(StringUtils.replace(CommonUtils.string2Json(reportBase.getReportName()), "/", "\\/")).append("',");
			sbffer.append("formId:'").append(reportBase.getFormId()).append("',");
			sbffer.append("reportType:'").append(reportBase.getReportType()).append("',");
			sbffer.append("formType:'").append(reportBase.getFormType()).append("',");
			String formName = "";
			if(formNameMap.containsKey(reportBase.getFormId())){
				formName = formNameMap.get(reportBase.getFormId());
			}else{
				if(reportBase.getFormType()){
					Object obj = formProxy.getObjectById(AdvanceFormBase.class, reportBase.getFormId());
					formName = ((AdvanceFormBase)obj).getFname();
				}else{
					FormBase formBase = flowProxy.getFormBaseById(reportBase.getFormId());
					formName = formBase.getFname();
				}
				formNameMap.put(reportBase.getFormId(), formName);
			}
			sbffer.append("formName:'").append(StringUtils.replace(CommonUtils.string2Json(formName), "/", "\\/")).append("'},");
		}
		
		if (sbffer.toString().endsWith(",")) {
			sbffer = new StringBuffer(sbffer.substring(0, sbffer.length() - 1));
		}

		sbffer.append("])");

		return sbffer.toString();
	}
	
	/**
	 * 创建查询设置
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward createSearch(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "createsearch";
		String reportId = UUID.randomUUID().toString();
		String powerId = UUID.randomUUID().toString();
		ExtendReportAuthor reportAuthor = new ExtendReportAuthor();
		reportAuthor.setFid(powerId);
		reportAuthor.setIsAll(true);
		
		request.setAttribute("reportId", reportId);
		request.setAttribute("reportAuthor", reportAuthor);
		return mapping.findForward(returnUrl);	
	}
	
	/**
	 * 删除查询设置
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward deleteSearchSet(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		
		String reportId = request.getParameter("reportId");
		SearchSetProxy proxy = new SearchSetProxy();
		try{
			proxy.delExtendReport(reportId);
			OperateLogManager.addManagerOperation(request,"删除查询报表：",true,27);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"删除查询报表：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 编辑查询设置
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward editSearch(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "error";
		String reportId = request.getParameter("reportId");
		SearchSetProxy proxy = new SearchSetProxy();
		ExtendReportBase reportBase = null;
		List<ExtendReportField> reportFields = null;
		ExtendReportAuthor reportAuthor = null;
		try{
			reportBase = proxy.getExtendReportById(reportId);
			reportFields = proxy.getExtendReportFieldByReportId(reportId);
			reportAuthor = proxy.getExtendReportAuthorById(reportId);
			
			String formFields = "";
			String formName = "";
			
			String fieldsJson = reportFieldsToJson(reportFields);

			// The form's kind decides where its fields and name come from. getAdvanceField and
			// getOrdinaryField give the same literal shape either way.
			if(reportBase.getFormType()){
				formFields = getAdvanceField(reportBase.getFormId());
				AdvanceFormProxy formProxy = new AdvanceFormProxy();
				Object obj = formProxy.getObjectById(AdvanceFormBase.class, reportBase.getFormId());
				formName = ((AdvanceFormBase)obj).getFname();
			}else{
				formFields = getOrdinaryField(reportBase.getFormId());
				WorkflowProxy flowProxy = new WorkflowProxy();
				FormBase formBase = flowProxy.getFormBaseById(reportBase.getFormId());
				formName = formBase.getFname();
			}
			
			request.setAttribute("isAdvanceForm",reportBase.getFormType());
			request.setAttribute("reportId",reportId);
			request.setAttribute("formId",reportBase.getFormId());
			request.setAttribute("formName",formName);
			request.setAttribute("formFields",formFields);
			request.setAttribute("reportBase",reportBase);
			request.setAttribute("reportFields",fieldsJson);
			request.setAttribute("reportAuthor",reportAuthor);
			returnUrl = "createsearch";
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 将扩展报表字段转换为json格式
	 * @param reportFields
	 * @return
	 */
	private String reportFieldsToJson(List<ExtendReportField> reportFields){
		StringBuffer fieldJson = new StringBuffer();
		fieldJson.append("([");
		for(ExtendReportField reportField:reportFields){
			fieldJson.append("{").append("fieldName:'").append(reportField.getFieldName()).append("',");
			fieldJson.append("aliasesFieldName:'").append(reportField.getAliasesFieldName()).append("',");
			fieldJson.append("sumType:'").append(reportField.getSumType()).append("',");
			fieldJson.append("orderIndex:'").append(reportField.getOrderIndex()).append("',");
			fieldJson.append("isInnerField:'").append(reportField.getIsInnerField()).append("',");
			fieldJson.append("hasOrder:'").append(reportField.getHasOrder()).append("'}");
			fieldJson.append(",");
		}
		if (fieldJson.toString().endsWith(",")) {
			fieldJson = new StringBuffer(fieldJson.substring(0, fieldJson.length() - 1));
		}
		fieldJson.append("])");
		return fieldJson.toString();
	}
	
	/**
	 * 修改查询的状态
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateSearchSetStatus(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		
		String reportId = request.getParameter("reportId");
		String reportstatus = request.getParameter("status");
		SearchSetProxy proxy = new SearchSetProxy();
		try{
			proxy.updateExtendReportBaseStatus(reportId, reportstatus);
			OperateLogManager.addManagerOperation(request,"修改查询报表状态：",true,27);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"修改查询报表状态：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 修改设置查询的权限
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward updateSearchSetPower(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		
		String isAll = request.getParameter("isAll");
		String rightsId = request.getParameter("rightsId");
		String userIds = request.getParameter("userIds");
		String reportId = request.getParameter("reportId");
		
		SearchSetProxy proxy = new SearchSetProxy();
		try{
			ExtendReportAuthor reportAuthor = new ExtendReportAuthor();
			reportAuthor.setFid(rightsId);
			reportAuthor.setIsAll(isAll == null ? false : new Boolean(isAll));
			reportAuthor.setReportId(reportId);
			reportAuthor.setUserIds(userIds);
			proxy.saveOrUpdate(reportAuthor);
			OperateLogManager.addManagerOperation(request,"权限设置：",true,27);
			ResponseUtil.writeSuccess(response);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"权限设置：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 表单选择界面跳转
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward toFormBaseChoose(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response) {
		String returnUrl = "error";
		String chooseFormId = request.getParameter("chooseFormId");
		String currentFormId = request.getParameter("currentFormId");
		try {
			FlowFormProxy formProxy = new FlowFormProxy();
			List<FormCatalog> formCatalogList = formProxy.getFormCatalogList();
			FormBase fb = formProxy.getFormBaseById(currentFormId);
			AdvanceFormBase afb = null;
			if(fb == null){
				AdvanceFormProxy aFormProxy = new AdvanceFormProxy();
				afb = (AdvanceFormBase) aFormProxy.getObjectById(AdvanceFormBase.class, currentFormId);
			}
			
			String catalogId = "";
			if(fb != null){
				catalogId = fb.getCatalogid();
				for(FormCatalog f: formCatalogList){
					if(f.getFid().equals(catalogId)){
						// Removing and re-adding while a for-each loop runs over the list is
						// tolerated only because the loop breaks right away. Without the break the
						// next iteration would throw ConcurrentModificationException.
						formCatalogList.remove(f);
						formCatalogList.add(0, f);
						break;
					}
				}
			}
			if(afb != null){
				catalogId = afb.getCatalogId();
				for(FormCatalog f: formCatalogList){
					if(f.getFid().equals(catalogId)){
						formCatalogList.remove(f);
						formCatalogList.add(0, f);
						break;
					}
				}
			}
			
			request.setAttribute("formCatalogList", formCatalogList);
			request.setAttribute("chooseFormId", chooseFormId);
			// catalogId is exposed only when a current form was given, so the page can preselect
			// that catalog.
			if(StringUtils.isNotEmpty(currentFormId)){
				request.setAttribute("currentFormId", currentFormId);
				request.setAttribute("catalogId", catalogId);
			}
			returnUrl = "formchoose";
			OperateLogManager.addOperation(request,"进入表单选择界面",true,27);
		} catch (Exception e) {
			OperateLogManager.addOperation(request,"进入表单选择界面",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 获取选择表单中的字段信息
	 * 
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getFormField(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String formId = request.getParameter("formId");
		String isAdvanceForm = request.getParameter("isAdvanceForm");
		String fields = "";
		if (StringUtils.equals(isAdvanceForm, "true")) {
			try {
				fields = getAdvanceField(formId);
				ResponseUtil.write(response, fields);
				OperateLogManager.addOperation(request, "查询统计，获取高级表单字段", true, 27);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "查询统计，获取高级表单字段", false, 27);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else {
			try {
				fields = getOrdinaryField(formId);
				ResponseUtil.write(response, fields);
				OperateLogManager.addOperation(request, "查询统计，获取普通表单字段", true, 27);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				OperateLogManager.addOperation(request, "查询统计，获取普通表单字段", false, 27);
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	
	/**
	 * 保存查询基础设置
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public  ActionForward saveSearchSetBase(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		
		String userIds = request.getParameter("userIds");
		String fieldHtml = request.getParameter("fieldHtml");
		String isAdvanceForm = request.getParameter("isAdvanceForm");
		String isAll = request.getParameter("isAll");
		String rightsId = request.getParameter("rightsId");
		String reportId = request.getParameter("reportId");
		String fname = request.getParameter("fname");
		String formId = request.getParameter("formId");
		String reportStatus = request.getParameter("reportStatus");
		
		SearchSetProxy proxy = new SearchSetProxy();
		try{
			String html = fieldHtml==null?"":fieldHtml;
			
			// 解析字段所在的LI标签
			Parser htmlParser = Parser.createParser(html, "UTF-8");
			// Each LI in the editor markup is one column, and its position k becomes orderIndex.
			// The LI with id "xuhao" is the running-number column and gets no further parsing.
			NodeFilter filter = new TagNameFilter("LI");
			NodeList nodeList = htmlParser.extractAllNodesThatMatch(filter);
			List<ExtendReportField> listReportField = new ArrayList<ExtendReportField>();
			
			for (int k = 0; k < nodeList.size(); k++) {
				ExtendReportField reportField = new ExtendReportField();
				Tag tag = (Tag) nodeList.elementAt(k);

				//如果是序号
				if (StringUtils.equals(tag.getAttribute("id"), "xuhao")) {
					reportField.setFid(UUID.randomUUID().toString());
					reportField.setAliasesFieldName(SEARCH_XUH);
					reportField.setFieldName(SEARCH_XUH);
					reportField.setReportId(reportId);
					reportField.setOrderIndex(k);
					reportField.setIsInnerField(true);
					listReportField.add(reportField);
				} else {
					reportField.setFid(UUID.randomUUID().toString());
					// innerField="1" marks the computed columns that createJsonToShowFieldInfo
					// fills from creator data instead of from form values.
					if (StringUtils.equals(tag.getAttribute("innerField"), "1")) {
						reportField.setIsInnerField(true);
					} else {
						reportField.setIsInnerField(false);
					}
					
					reportField.setReportId(reportId);
					reportField.setOrderIndex(k);
					// Fills fieldName, alias, sort flag and sum type from the LI's descendants.
					getReportField(tag,reportField);
					
					listReportField.add(reportField);
				}
			}
			
			proxy.saveReportField(listReportField);
			
			ExtendReportAuthor reportAuthor = new ExtendReportAuthor();
			reportAuthor.setFid(rightsId);
			reportAuthor.setIsAll(isAll == null ? false : new Boolean(isAll));
			reportAuthor.setReportId(reportId);
			reportAuthor.setUserIds(userIds);

			proxy.saveOrUpdate(reportAuthor);
			
			ExtendReportBase reportBase = new ExtendReportBase(); 
			reportBase.setFid(reportId);
			HttpSession session = request.getSession();
			String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
			reportBase.setCreaterId(userId);
			reportBase.setCreateDate(new Date());
			reportBase.setFormId(formId);
			reportBase.setIsDel(false);
			reportBase.setReportName(fname);
			// new Integer throws NumberFormatException for a missing or non-numeric status, and
			// the request then ends in writeFailed.
			reportBase.setReportStatus(new Integer(reportStatus));
			reportBase.setReportType(Constants.EXTEDREPORT_SEARCH);
			reportBase.setFormType(Boolean.valueOf(isAdvanceForm));
			
			proxy.saveOrUpdate(reportBase);
			
			OperateLogManager.addManagerOperation(request,"基础权限：",true,27);
			// The reply carries formId, reportId and isAdvanceForm, the same parameters
			// gotoAreaSet reads for the range step.
			StringBuffer sb = new StringBuffer();
			sb.append("{formId:'").append(formId).append("',");
			sb.append("reportId:'");
			sb.append(reportId).append("',");
			sb.append("isAdvanceForm:'").append(isAdvanceForm).append("'}");
			ResponseUtil.write(response, sb.toString());
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"基础权限：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;
	}
	
	
	/**
	 * 获取html字符串中的字段和对应的别名
	 * @param node
	 * @param reportField
	 */
	private static ExtendReportField getReportField(Node node,ExtendReportField reportField) {
		Tag tag = (Tag) node;
		
		if (StringUtils.equalsIgnoreCase(tag.getTagName(), "H2")) {
			reportField.setFieldName(StringUtils.trim(tag.getChildren().toHtml()));
		} else if (StringUtils.equalsIgnoreCase(tag.getTagName(), "INPUT")) {
			if(StringUtils.equalsIgnoreCase(tag.getAttribute("type"), "TEXT") 
					|| StringUtils.equalsIgnoreCase(tag.getAttribute("class"), "input")){
				reportField.setAliasesFieldName(StringUtils.trim(tag.getAttribute("value")));
			}else{
				String attrStr = tag.getAttributesEx().toString();
				// The attribute text is searched for "CHECKED" in any case, so both checked and
				// checked="checked" mark the column as sortable.
				boolean supportSort = StringUtils.upperCase(attrStr).indexOf(
						"CHECKED") != -1;
				reportField.setHasOrder(supportSort);
			}
		} else if(StringUtils.equalsIgnoreCase(tag.getTagName(), "SELECT")){
			NodeList list = tag.getChildren();
			for(int j=0;j<list.size();j++){
				// Every child of the SELECT is cast to OptionTag. If several options are marked
				// selected, the last one sets sumType.
				OptionTag option = (OptionTag) list.elementAt(j);//获取对应的option对象
				boolean selected = option.getAttributesEx().toString().indexOf("selected")!=-1;//判断当前元素是否为选中的对象
				if(selected){
					reportField.setSumType(new Integer(option.getAttribute("value")));
				}
			}
			return reportField;
		}else {
			// Only Tag children are followed, so text nodes between tags are skipped.
			if (tag.getChildren().size() > 0) {
				NodeList nodeList = tag.getChildren();
				for (int i = 0; i < nodeList.size(); i++) {
					if (nodeList.elementAt(i) instanceof Tag) {
						getReportField(nodeList.elementAt(i),reportField);
					}
				}
				return reportField;
			}
			
		}
		return reportField;

	}
	
	/**
	 * 保存查询范围授权
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward saveSearchArea(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		
		String searchId = request.getParameter("searchId");
		String condition = request.getParameter("condition");
		String selectFields = request.getParameter("selectFields");
		String rangeType = request.getParameter("rangeType");
		String rangeValue = request.getParameter("rangeValue");
		String reportId = request.getParameter("reportId");

		ExtendReportSearch reportSearch = new ExtendReportSearch();
		reportSearch.setFid(searchId);
		reportSearch.setCondition(condition);
		reportSearch.setFilterList(selectFields);
		// Integer.valueOf runs outside the try, so a missing or non-numeric rangeType throws out
		// of the handler instead of producing writeFailed.
		reportSearch.setRangeType(Integer.valueOf(rangeType));
		reportSearch.setRangeValue(rangeValue);
		reportSearch.setReportId(reportId);
		
		SearchSetProxy proxy = new SearchSetProxy();
		
		try{
			proxy.saveOrUpdate(reportSearch);
			ResponseUtil.writeSuccess(response);
			OperateLogManager.addManagerOperation(request,"范围授权：",true,27);
		}catch(Exception e){
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"范围授权：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}
	
	/**
	 * 跳转到范围授权界面
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward gotoAreaSet(ActionMapping mapping, ActionForm form, 
			HttpServletRequest request, HttpServletResponse response){
		String returnUrl = "error";
		String reportId = request.getParameter("reportId");
		String formId = request.getParameter("formId");
		String isAdvanceForm = request.getParameter("isAdvanceForm");
		SearchSetProxy proxy = new SearchSetProxy();
		ExtendReportSearch reportSearch = null;
		try{
			reportSearch = proxy.getExtendReportSearchByReportId(reportId);
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			return mapping.findForward(returnUrl);
		}
		
		String unitIds = "";
		String unitNames = "";
		// No settings saved yet: the defaults (owner only, the caller's own units) are built in
		// memory and are not stored here.
		if(reportSearch == null){
			reportSearch = new ExtendReportSearch();
			HttpSession session = request.getSession();
			String userId = E3Server.getInstance().getSessionManager().getSession(session).getUserId();
			Set<HrUnit> units = HrCache.getInstance().getUser(userId).getUnits();
			for(HrUnit unit:units){
				// Each unit is put in front, so the lists come out in reverse iteration order with
				// a trailing comma, for example "u2,u1,". StringUtils.split ignores the empty last
				// token when the value is read back.
				unitIds = unit.getFid() + "," + unitIds;
				unitNames = unit.getFname() + "," + unitNames;
			}
			reportSearch.setFid(UUID.randomUUID().toString());
			reportSearch.setCondition("");
			reportSearch.setFilterList("");
			reportSearch.setRangeType(SEARCH_PERSON);
			reportSearch.setRangeValue(unitIds);
			reportSearch.setReportId(reportId);
		}else{
			if(StringUtils.isNotBlank(reportSearch.getRangeValue())){
				String[] unitIdArr = StringUtils.split((reportSearch.getRangeValue()==null ? "" : reportSearch.getRangeValue()),",");
				for(String unitId:unitIdArr){
					try{
						// A unit id that HrCache cannot resolve throws, and the empty catch simply
						// leaves it out of the displayed names.
						unitNames = HrCache.getInstance().getUnit(unitId).getFname() + "," + unitNames;
					}catch(Exception e){
					}
				}
			}
		}

		String fields = "";
		boolean isSuccess = true;
		
		try{
			if(StringUtils.equals(isAdvanceForm, "true")){
				fields = getAdvanceField(formId);
			}else{
				fields = getOrdinaryField(formId);
			}
		}catch(Exception e){
			isSuccess = false;
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Runs even when the field list failed, but its result is used only if isSuccess is still
		// true.
		String conditionJson = resolveCondition(reportSearch.getCondition());
		
		if(isSuccess){
			request.setAttribute("conditionJson", conditionJson);
			request.setAttribute("formId", formId);
			request.setAttribute("isAdvanceForm", isAdvanceForm);
			request.setAttribute("fields", fields);
			request.setAttribute("reportSearch", reportSearch);
			request.setAttribute("unitNames", unitNames);
			returnUrl = "areasearchset";
		}
		
		return mapping.findForward(returnUrl);
	}
	
	/**
	 * 根据查询的字段获取普通表单的字段
	 * @return 普通表单的字段
	 */
	private String getOrdinaryField(String formId) throws Exception {
		FlowFormProxy formProxy = new FlowFormProxy();
		StringBuffer fieldJson = new StringBuffer();
		FormBase formBase = formProxy.getFormBaseById(formId);
		fieldJson.append("([");
		String html = formBase.getHtml() == null ? "" : formBase.getHtml();
		
		Parser htmlParser = Parser.createParser(html, "UTF-8");
		NodeFilter nodeFilter = new HasAttributeFilter("fieldname");
		NodeList nodeList = htmlParser.parse(nodeFilter);
		
		Node[] nodes = nodeList.toNodeArray();
		
		// put on an existing key replaces the node but keeps the key's first position. For a
		// repeated fieldname, the last element's id is used at the place of the first occurrence.
		Map<String,Node> nodesMap = new LinkedHashMap<String,Node>(); // 按fieldname去重，防止出现重复的字段
		for (Node node : nodes) {
			Tag tag = (Tag) node;
			String key = tag.getAttribute("fieldname");
			nodesMap.put(key, node);
		}
		
		Set<Node> nodesSet = new LinkedHashSet<Node>(nodesMap.values());
		for (Node node : nodesSet) {
			Tag tag = (Tag) node;
			String fieldId = tag.getAttribute("id");
			String fieldName = tag.getAttribute("fieldname");
			String extra = tag.getAttribute("extra");// 用于区分类型
			if (StringUtils.isNotEmpty(fieldName)
					&& StringUtils.isNotEmpty(fieldName)) {
				fieldJson.append("{").append("fieldId:'").append(fieldId)
						.append("'").append(",fieldName:'").append(fieldName)
						.append("',").append("fieldNameStr:'").append("#")
						.append(fieldName).append("#'")
						.append(",type:'");
				// 默认为字符串,数值要在extra里面加上numLine标识
				if (StringUtils.equals(extra, "numLine")) {
					fieldJson.append("number");
				} else {
					fieldJson.append("string");
				}
				fieldJson.append("'}");
				fieldJson.append(",");
			}
		}
		if (fieldJson.toString().endsWith(",")) {
			fieldJson = new StringBuffer(fieldJson.substring(0, fieldJson.length() - 1));
		}
		fieldJson.append("])");
		return fieldJson.toString();
	}
	
	/**
	 * 根据表单id获取高级表单中的字段信息
	 * @param formId
	 * @return
	 * @throws Exception
	 */
	
	private String getAdvanceField(String formId) throws Exception{
		AdvanceFormProxy formProxy = new AdvanceFormProxy();
		StringBuffer fieldsList = new StringBuffer();
		fieldsList.append("([");
		List<AdvanceFormField> fieldList = formProxy.getAdvanceFormFieldListByFormId(formId);

		for (AdvanceFormField field : fieldList) {
			// 默认为字符串,数值类型需要进行调整
			String type = "string";
			// The type is matched on the end of getFtype, ignoring case, so any type ending in one
			// of these four names counts as a number.
			if(StringUtils.endsWithIgnoreCase(field.getFtype(), "numLine")
					|| StringUtils.endsWithIgnoreCase(field.getFtype(), "uppcurrency")
					|| StringUtils.endsWithIgnoreCase(field.getFtype(), "lowercurrency")
					|| StringUtils.endsWithIgnoreCase(field.getFtype(), "comptext")){
					// 数值、大写金额、小写金额、公式
					type = "number";
			}
			if (StringUtils.trimToEmpty(field.getGroupId()).equals("")) {
				// 组Id为空的是自由行字段
				fieldsList.append("{").append("fieldId:'").append(field.getFid())
						.append("'").append(",fieldName:'").append(field.getFname())
						.append("'").append(",fieldNameStr:'").append("#")
						.append(field.getFname()).append("#'").append(",type:'")
						.append(type).append("'}");
				fieldsList.append(",");
			} else if (!StringUtils.trimToEmpty(field.getGroupId()).equals("")
					&& field.getToatoldes() == 2){
				// 添加明细合计字段
				fieldsList.append("{").append("fieldId:'").append(field.getFid())
						.append("'").append(",fieldName:'").append(field.getFname())
						.append("(合计)").append("'").append(",fieldNameStr:'").append("#")
						.append(field.getFname()).append("(合计)").append("#'").append(",type:'")
						.append(type).append("'}");
				fieldsList.append(",");
			}
		}

		if (fieldsList.toString().endsWith(",")) {
			fieldsList = new StringBuffer(fieldsList.substring(0, fieldsList.length() - 1));
		}

		fieldsList.append("])");
		return fieldsList.toString();
	}
	
	/**
	 * 获取指定条件的列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getFormBaseList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		String page = request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		String fname = request.getParameter("form_fname");
		String catalogid = request.getParameter("form_catalogid");
		String ftype = request.getParameter("ftype");
		
		
		int fType = 0;
		if(ftype != null){
			// Integer.parseInt throws NumberFormatException for a non-numeric ftype, and this
			// handler does not catch it.
			fType = Integer.parseInt(ftype);
		}
		
		
		Sort sort = new Sort(request);

		if (StringUtils.isNotBlank(sortName)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		int startRow = 0;
		int maxRow =10;

		if (StringUtils.isNotEmpty(page)) {
			// page is 1-based, so page 3 starts at row 20.
			startRow = (Integer.parseInt(page) - 1) * maxRow;
		}
		
		FlowFormProxy formProxy = new FlowFormProxy();
		// 表单类型 1 高级表单 2 普通表单 0 全部
		int formType = 0;
		// 决定查看高级表单表单还是普通表单
		try {
			if(StringUtils.isNotBlank(catalogid)){
				FormCatalog formCatalog = formProxy.getFormCatalogById(catalogid);
				formType = formCatalog.getFstatus() == null || formCatalog.getFstatus() != 4 ? 2 : 1; 
			}
		} catch (Exception e1) {
			ResponseUtil.writeFailed(response);
			e1.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		List<Bean> resultList = new ArrayList<Bean>();
		int formCount = 0;
		if(formType == 1 || formType == 0){
			//查询全部表单或只选中高级表单分类，则查询高级表单数据
			// 高级表单的个数
			List<AdvanceFormBase> advanceFormList = new  ArrayList<AdvanceFormBase>();
			AdvanceFormProxy advanceProxy = new AdvanceFormProxy();
			try {
				//查询全部表单
				advanceFormList = advanceProxy.getAdvanceFormBaseList(catalogid, fname, fType, null, null, null, startRow, maxRow, sort);
				// formCount holds only the advanced-form total at this point. The offsets below
				// rely on that.
				formCount = advanceProxy.getAdvanceFormListSearchResultNumber(catalogid, fname, fType, null, null, null);
			} catch (Exception e) {
				ResponseUtil.writeFailed(response);
				e.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
			
			try {
				resultList.addAll(CommonToBeanBySearch(advanceFormList));
			} catch (Exception e1) {
				ResponseUtil.writeFailed(response);
				e1.printStackTrace(LogUtil.getErrorStream(log));
				return null;
			}
			
		}

		// 普通表单的相关属性
		int ordinaryStartRow = 0;
		int ordinaryMaxRow = 10;
		// Example with 23 advanced forms: on page 3 (startRow 20) advanceNum is -3, so 7 workflow
		// forms from row 0 fill the page after advanced rows 20–22. On page 4 (startRow 30)
		// advanceNum is 7, so workflow forms start at row 7, just after the 7 already shown.
		int advanceNum = startRow - formCount;
		if(advanceNum>0){
			ordinaryStartRow = advanceNum;
		}else if(advanceNum<0 && Math.abs(advanceNum)<10){
			ordinaryMaxRow = maxRow+advanceNum;
		}
		
		try {
			// A page that still lies wholly inside the advanced forms (startRow+10 <= formCount)
			// skips the workflow query. When formType is 2, formCount is 0 and the workflow offset
			// equals startRow.
			if ((formType == 2) || (formType == 0 && (startRow + 10 > formCount))) {
				//如果全部表单下的分页已经超出高级表单，查询普通表单
				// 普通表单
				List<FormBase> ordinaryForm = formProxy.getFormBaseList(catalogid, fname, null,
						null, null, ordinaryStartRow, ordinaryMaxRow, sort);
				resultList.addAll(CommonToBeanBySearchByOrdinaryForm(ordinaryForm));
			}
			// The workflow-form total is added whatever the catalog type, and the sum feeds
			// PaginationInfo.
			formCount += formProxy.getFormListSearchResultNumber(catalogid,
					fname, null, null, null);
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			e.printStackTrace(LogUtil.getErrorStream(log));
			return null;
		}
		
		// PaginationInfo receives the combined count and page size, and its page indexes go back
		// to the client in formValue.
		PaginationInfo pageInfo = new PaginationInfo(request, formCount,
				maxRow, page);

		// 整个表单实体
		FormValue formValue = new FormValue();
		formValue.addValue("sortName", sort.getSortName());
		formValue.addValue("sortType", sort.getSortType());
		formValue.addValue("page", pageInfo.getPageIndex());
		formValue.addValue("nextPageIndex", pageInfo.getNextPageIndex());
		formValue.addValue("prevPageIndex", pageInfo.getPrevPageIndex());
		formValue.addValue("resultCount", pageInfo.getResultCount());

		// 表单方面的信息
		TableValue formListValue = new TableValue();
		formListValue.setDatasetName("formList");
		formListValue.setTableDatas(resultList);
		formListValue.setPageInfos(pageInfo);
		formListValue.setSort(sort);
		JsonResult jsResult = new JsonResult();

		// 填入数据到json中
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
	 * 根据普通表单列表查询
	 * @param formList
	 * @return
	 * @throws Exception
	 */
	private List<Bean> CommonToBeanBySearchByOrdinaryForm(List<FormBase> formList)
			throws Exception {
		AdvanceFormProxy proxy = new AdvanceFormProxy();

		List<Bean> resultList = new ArrayList<Bean>();

		String[] propertyNames = new String[] { "fid", "fname", "memo",
				"builder", "catalogid", "catalogname", "ftype", "action",
				"isAdvanceForm" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		for (FormBase form : formList) {
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}
			String ftype = "已发布";
			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("memo", "");
			bean.setString("builder", form.getBuilder());
			bean.setString("ftype", ftype);
			bean.setString("action", "2");
			bean.setString("isAdvanceForm", "false");
			FormCatalog catalog = new FormCatalog();
			try {
				catalog = (FormCatalog) proxy.getObjectById(FormCatalog.class,
						form.getCatalogid());
				if (catalog != null) {
					bean.setString("catalogid", catalog.getFid());
					bean.setString("catalogname", catalog.getFname());
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			resultList.add(bean);
		}

		return resultList;
	}

	/**
	 * 根据高级表单列表查询
	 * @param formList
	 * @return
	 * @throws Exception
	 */
	private List<Bean> CommonToBeanBySearch(List<AdvanceFormBase> formList)
			throws Exception {
		AdvanceFormProxy proxy = new AdvanceFormProxy();

		List<Bean> resultList = new ArrayList<Bean>();

		String[] propertyNames = new String[] { "fid", "fname", "memo",
				"builder", "catalogid", "catalogname", "ftype", "action",
				"isAdvanceForm" };
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(propertyNames);
		for (AdvanceFormBase form : formList) {
			Bean bean = null;
			try {
				bean = beanWrapper.getBean("form");
			} catch (Exception e) {
				throw e;
			}

			String ftype = "";
			switch (form.getFtype()) {
			case 1:
				ftype = "草稿";
				break;
			case 2:
				ftype = "已发布";
				break;
			case 3:
				ftype = "停用";
				break;
			}
			bean.setString("fid", form.getFid());
			bean.setString("fname", form.getFname());
			bean.setString("memo", "");
			bean.setString("builder", form.getBuilder());
			bean.setString("ftype", ftype);
			bean.setString("action", form.getFtype() + "");
			bean.setString("isAdvanceForm", "true");
			FormCatalog catalog = new FormCatalog();
			try {
				catalog = (FormCatalog) proxy.getObjectById(FormCatalog.class,
						form.getCatalogId());
				if (catalog != null) {
					bean.setString("catalogid", catalog.getFid());
					bean.setString("catalogname", catalog.getFname());
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			resultList.add(bean);
		}

		return resultList;
	}
	
	/**
	 * 导出Excel
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	
	public ActionForward exportData(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		String exHtmlData = request.getParameter("exHtmlData");
		String exHtmlTitleData = request.getParameter("exHtmlTitleData");

		OutputStream out = null;
		try {
			//获取标题
			Parser titleParser = Parser.createParser(exHtmlTitleData, "UTF-8");
			NodeFilter titleFilter = new TagNameFilter("th");
			NodeList titleNodeList = titleParser.extractAllNodesThatMatch(titleFilter);
			List<String> titleNames = new ArrayList<String>();
			for (int i = 0; i < titleNodeList.size(); i++) {
				Tag tag = (Tag) titleNodeList.elementAt(i);
				titleNames.add(Translate.decode(tag.toPlainTextString()));
			}
			String[] titleArr = titleNames.toArray(new String[titleNames.size()]);
			// The sheet is created and named by ExcelUtil.createWorkBook. The loop below fetches
			// it again by the same name, so the two strings must stay equal.
			HSSFWorkbook workbook = ExcelUtil.createWorkBook("流程统计查询", titleArr);
			
			//获取内容
			Parser dataParser = Parser.createParser(exHtmlData, "UTF-8");
			
			// 从第三行开始插入数据
			int startRow = 3;
			NodeFilter filter = new TagNameFilter("tr");
			NodeList nodeList = dataParser.extractAllNodesThatMatch(filter);
			for(int i=0;i<nodeList.size();i++){
				Node node = nodeList.elementAt(i);
				NodeList tdNodeList = node.getChildren();
				HSSFSheet sheet = workbook.getSheet("流程统计查询");
				
				// Data rows are written from sheet row index 3 onward.
				HSSFRow dataRow = sheet.createRow(startRow++);
				int cellNumber = 0;
				for(int j=0;j<tdNodeList.size();j++){
					Node tdNode = tdNodeList.elementAt(j);
					// Only Tag children become cells. Whitespace text between td elements would
					// otherwise shift the columns.
					if(tdNode instanceof Tag){
						HSSFCell cell = dataRow.createCell(cellNumber);
						cellNumber++;
						cell.setCellValue(Translate.decode(tdNodeList.elementAt(j).toPlainTextString()));
					}
				}
			}
			
			response.setContentType("application/x-msdownload");
			response.setHeader("Content-Disposition", "attachment; filename=\""
					+ new String("流程统计查询.xls".getBytes(), "ISO8859-1") + "\"");
			out = response.getOutputStream();
			workbook.write(out);
			
			OperateLogManager.addManagerOperation(request,"导出查询数据：",true,27);
			
		} catch (Exception e) {
			ResponseUtil.writeFailed(response);
			OperateLogManager.addManagerOperation(request,"导出查询数据：",false,27);
			e.printStackTrace(LogUtil.getErrorStream(log));
		}finally{
			try {
				if(out != null){
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	
	/**
	 * 获取指定条件的查询设置列表
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return
	 */
	public ActionForward getSearchSetList(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		
		String rowCount = request.getParameter("rowCount")==null?"10":request.getParameter("rowCount");
		int iRowCount = Integer.parseInt(rowCount);
		String page = request.getParameter("page")==null ? "1" : request.getParameter("page");
		String sortName = request.getParameter("sortName");
		String sortType = request.getParameter("sortType");
		Sort sort = new Sort(request);
		
		if (StringUtils.isNotBlank(sortName)&& StringUtils.isNotBlank(sortType)) {
			sort.setSortName(sortName);
			sort.setSortType(sortType);
		} else {
			// 默认按照名称降序排列
			sort.setSortName("fname");
			sort.setSortType("desc");
		}
		
		int count= 0;
		
		int startRow = 0;
		if(StringUtils.isNotBlank(page)){
			startRow = (Integer.parseInt(page) - 1) * iRowCount;
		}
		
		SearchSetProxy proxy = new SearchSetProxy();
		List<Bean> searchSetBeanList = null;
		try {
			// The proxy query receives only the row window. sort is used only as table metadata in
			// the response.
			List<ExtendReportBase> reportBases = proxy.getExtendReportSearchListSort(startRow, iRowCount);
			searchSetBeanList = createSetResult(reportBases);
			count = proxy.getExtendReportSearchCount();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.writeFailed(response);
			return null;
		}

		PaginationInfo pageInfo = new PaginationInfo(request, count,
				Integer.parseInt(rowCount), page);
		
		TableValue table = new TableValue();
		table.setDatasetName("searchList");
		table.setSort(sort);
		table.setPageInfos(pageInfo);
		table.setTableDatas(searchSetBeanList);
		
		FormValue formValue = new FormValue();
		formValue.addValue("page",page);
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
		
		ResponseUtil.write(response, data);
		
		return null;
	}
		
	/**
	 * 生成结果bean列表
	 * @param reportBases
	 * @return
	 * @throws Exception 
	 */
	private List<Bean> createSetResult(List<ExtendReportBase> reportBases) throws Exception{
		List<Bean> SetList = new ArrayList<Bean>();
		
		BeanWrapper workflowBeanWrapper = BeanWrapperUtil
				.buildBeanWrapper(new String[] { "fid", "fname", "status",
						"action", "formname", "createUser" });
		for (ExtendReportBase reportBase : reportBases) {
			Bean bean = workflowBeanWrapper.getBean("searset");
			
			bean.setString("fid", reportBase.getFid());
			bean.setString("fname", reportBase.getReportName());
			bean.setString("createUser", HrCache.getInstance().getUser(reportBase.getCreaterId()).getFname());
			if(reportBase.getFormType()){
				AdvanceFormProxy formProxy = new AdvanceFormProxy();
				Object obj = formProxy.getObjectById(AdvanceFormBase.class, reportBase.getFormId());
				bean.setString("formname", ((AdvanceFormBase)obj).getFname());
			}else{
				WorkflowProxy proxy = new WorkflowProxy();
				FormBase formBase = proxy.getFormBaseById(reportBase.getFormId());
				bean.setString("formname", formBase.getFname());
			}
			
			switch (reportBase.getReportStatus()){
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
			bean.setString("action", reportBase.getReportStatus() + "");
			SetList.add(bean);
		}
		return SetList;
	}
	
	/**
	 * 将条件公式解析为json格式，用于前台展示
	 * @param condition
	 * @return
	 */
	
	private static String resolveCondition(String condition){
		StringBuffer sbffer = new StringBuffer();
		if(StringUtils.isBlank(condition)){
			return "";
		}

		sbffer.append("([");
		boolean isNotEquals = false;
		// The stored text is converted back with reverseOperationChar, and HTML-escaped comparison
		// signs are restored, before parsing.
		String tempCondition = StringUtils.trim(CommonUtils.reverseOperationChar(condition));
		
		tempCondition = StringUtils.replace(tempCondition, "&gt;", ">");
		tempCondition = StringUtils.replace(tempCondition, "&lt;", "<");
		
		String fieldValueItem = "";
		
		// Each pass takes one clause from the front of tempCondition and stops when nothing but
		// blanks is left.
		while(true){
			isNotEquals = false;
			String fieldType = "number";
			sbffer.append("{relationItem:'");	// 题干与题干的连接
			
			// 以&&和||开始
			if(StringUtils.indexOf(tempCondition, "&&") == 0 || StringUtils.indexOf(tempCondition, "||") == 0){
				sbffer.append(StringUtils.substring(tempCondition, 0, 2));
				tempCondition = StringUtils.trim(StringUtils.substring(tempCondition, 2));
			}else{
				sbffer.append("");
			}
			
			sbffer.append("',");
			
			sbffer.append("leftqItem:'");
			// 以(开始
			if(StringUtils.indexOf(tempCondition, "(") == 0){
				
				// A "!" before the first '#' means a negated equals, as in (!#f#.equals(...)): the
				// parentheses before "!" are kept and the clause is marked not-equal.
				if(StringUtils.indexOf(StringUtils.substringBefore(tempCondition, "#"), "!") == -1){
					sbffer.append(StringUtils.trim(StringUtils.substringBefore(tempCondition, "#")));
				}else{
					sbffer.append(StringUtils.trim(StringUtils.substringBefore(tempCondition, "!")));
					isNotEquals = true;
				}
				tempCondition = StringUtils.trim(StringUtils.substringAfter(tempCondition, "#"));
			}else{
				sbffer.append("");
			}
			
			sbffer.append("',");
			
			sbffer.append("fieldsListItem:'");
			// 以#开始
			if(StringUtils.indexOf(tempCondition, "#") == 0){
				tempCondition = StringUtils.trim(StringUtils.substring(tempCondition, 1));
			}else if(StringUtils.indexOf(tempCondition, "!") == 0){
				// Skips both characters of "!#" when a negated field has no opening parenthesis.
				tempCondition = StringUtils.trim(StringUtils.substring(tempCondition, 2));
				isNotEquals = true;
			}
			
			sbffer.append(StringUtils.trim(StringUtils.substringBefore(tempCondition, "#")));
			tempCondition = StringUtils.trim(StringUtils.substringAfter(tempCondition, "#"));
			
			sbffer.append("',");
			
			sbffer.append("operatorItem:'");
						
			// 以.equals的形式出现
			if(StringUtils.indexOf(tempCondition, ".equals") == 0){
				fieldType = "string";
				if(isNotEquals){
					sbffer.append("!=");
				}else{
					sbffer.append("==");
				}
				tempCondition = StringUtils.trim(StringUtils.substringAfter(tempCondition, ".equals(\""));
				fieldValueItem = StringUtils.trim(StringUtils.substringBefore(tempCondition, "\")"));
				tempCondition = StringUtils.substringAfter(tempCondition, "\")");
			}else if(StringUtils.indexOf(tempCondition, "==") == 0){
				sbffer.append("=");
				tempCondition = StringUtils.substringAfter(tempCondition, "==");
			}else if(StringUtils.indexOf(tempCondition, "!=") == 0){
				sbffer.append("!=");
				tempCondition = StringUtils.substringAfter(tempCondition, "!=");
			}else if(StringUtils.indexOf(tempCondition, ">=") == 0){
				sbffer.append(">=");
				tempCondition = StringUtils.substringAfter(tempCondition, ">=");
			}else if(StringUtils.indexOf(tempCondition, "<=") == 0){
				sbffer.append("<=");
				tempCondition = StringUtils.substringAfter(tempCondition, "<=");
			}else if(StringUtils.indexOf(tempCondition, ">") == 0){
				sbffer.append(">");
				tempCondition = StringUtils.substringAfter(tempCondition, ">");
			}else if(StringUtils.indexOf(tempCondition, "<") == 0){
				sbffer.append("<");
				tempCondition = StringUtils.substringAfter(tempCondition, "<");
			}
			
			tempCondition = StringUtils.trim(tempCondition);
			
			// For numeric clauses the value is the first run of digits and dots, so "100)&&#x#>5"
			// yields "100", and parsing continues after it.
			if(StringUtils.equals(fieldType, "number") && tempCondition.split("[^\\d.]+").length > 0){
				fieldValueItem = tempCondition.split("[^\\d.]+")[0];
				tempCondition = StringUtils.trim(StringUtils.substringAfter(tempCondition, fieldValueItem));
			}
			
			sbffer.append("',").append("fieldValueItem:'").append(fieldValueItem).append("',");
			sbffer.append("fieldType:'").append(fieldType).append("',");
			sbffer.append("rightqItem:'");
			
			// Several closing parentheses are collected together, so "))&&" gives rightqItem "))".
			if(StringUtils.indexOf(tempCondition, ")") == 0){
				while(StringUtils.indexOf(tempCondition, ")")==0){
					sbffer.append(")");
					tempCondition = StringUtils.trim(StringUtils.substringAfter(tempCondition, ")"));
				}
			}else{
				sbffer.append("");
			}
			sbffer.append("'}");
			
			if(!StringUtils.isNotBlank(tempCondition)){
				sbffer.append("])");
				break;
			}else{
				sbffer.append(",");
			}
		}
		return sbffer.toString();
		
	}
	
	/**
	 * 清除\r \n
	 * @param str 要清除的字符串
	 * @return
	 */
	private static String replaceEnter(String str){
		String dest = "";
		if (str!=null) {
		Pattern p = Pattern.compile("\\r|\n");
		Matcher m = p.matcher(str);
		dest = m.replaceAll("");
		}
		return dest;
		}

}
