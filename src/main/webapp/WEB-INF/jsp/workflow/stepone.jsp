<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// stepone (新建), editone (edit=1), editt6one (edit=1&t6=1): 第一步, 基本信息与表单
	boolean edit = request.getParameter("edit") != null, t6 = request.getParameter("t6") != null;
	WfModule m = (WfModule) request.getAttribute("wfModule");
	WfModuleExtend ext = (WfModuleExtend) request.getAttribute("wfModuleExtend");
	if (m == null) m = new WfModule();
	if (ext == null) ext = new WfModuleExtend();
	String typeId = (String) request.getAttribute("typeId");
	String page0 = request.getAttribute("pageId") != null ? (String) request.getAttribute("pageId") : m.getPage();
	FormBase form0 = page0 == null || page0.length() == 0 ? null : new com.e3.model.workflow.FlowFormProxy().getFormBaseById(page0);
	List<?> wfTypes = (List<?>) request.getAttribute("wfTypes");
	List<?> t6Params = (List<?>) request.getAttribute("t6Params");
	String all = m.getIsAll() == null || m.getIsAll().booleanValue() ? "all" : m.getUserIds() != null ? "user"
			: m.getUnitIds() != null ? "unit" : m.getRolerIds() != null ? "roler" : "position";
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程模板 第一步</title>
<script>
function chooseForm(fid, fname) {	// formchoose.jsp 选中的表单
	document.forms[0].wfPage.value = fid;
	document.getElementById('formName').textContent = fname;
}
function save(f) {
	var o = {fId: f.fId.value, caption: f.caption.value, wfType: f.wfType.value, wfMemo: f.wfMemo.value,
		wfPage: f.wfPage.value, selectType: f.selectType.value, idList: f.idList.value, nameList: f.nameList.value};
	if (<%= edit %>) o.method = 'saveEditStepOne';
	else { o.method = 'saveStepOne'; o.wfFileType = f.wfFileType.value; o.wfFileChoose = f.wfFileChoose.value;
		o.wfSnEnable = f.wfSnEnable.value; o.wfSn = f.wfSn.value; }
	post(q(o), function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('保存失败'); return; }
		document.getElementById('result').textContent = text;
		location.href = 'workFlowSet.do?' + q(<%= t6 %> ? {method: 'editT6StepTwo', fId: f.fId.value, acct_info: f.acct_info.value}
			: {method: <%= edit %> ? 'editStepTwo' : 'goStepTwo', fId: f.fId.value, fromPage: f.fromPage.value});
	});
	return false;
}
</script></head><body>
<h3>流程模板: 第一步 基本信息</h3>
<form onsubmit="return save(this)">
<input type="hidden" name="fId" value="<%= h(request.getAttribute("moudleId")) %>">
<input type="hidden" name="fromPage" value="<%= h(request.getAttribute("fromPage")) %>">
标题 <input name="caption" value="<%= h(m.getCaption()) %>"><br>
类型 <select name="wfType"><% for (Object o : wfTypes == null ? new java.util.ArrayList<Object>() : wfTypes) { WfType t = (WfType) o; %>
<option value="<%= h(t.getFid()) %>"<%= t.getFid().equals(typeId) ? " selected" : "" %>><%= h(t.getFname()) %></option><% } %></select><br>
说明 <input name="wfMemo" value="<%= h(m.getFmemo()) %>"><br>
表单 <input type="hidden" name="wfPage" value="<%= h(page0) %>"><span id="formName"><%= h(form0 == null ? "" : form0.getFname()) %></span>
<a href="#" onclick="window.open('flowForm.do?method=toFormBaseChoose&currentFormId=' + encodeURIComponent(document.forms[0].wfPage.value)
	+ '&chooseFormId=' + encodeURIComponent(document.forms[0].wfPage.value)); return false">选择表单</a><br>
<% if (t6) { %>帐套 <select name="acct_info"><% for (Object o : t6Params == null ? new java.util.ArrayList<Object>() : t6Params) { T6Param p = (T6Param) o; %>
<option value="<%= h(p.getAcctId() + "_" + p.getAcctYear()) %>"><%= h(p.getAcctId() + " " + p.getAcctYear()) %></option><% } %></select><br><% } %>
归档 <select name="wfFileType"><option value="0">无</option><option value="1"<%= ext.getFileType() == 1 ? " selected" : "" %>>自动</option>
<option value="2"<%= ext.getFileType() == 2 ? " selected" : "" %>>手动</option></select>
<input name="wfFileChoose" value="<%= h(ext.getFileChoose()) %>"><br>
流水号 <select name="wfSnEnable"><option value="0">不用</option><option value="1"<%= ext.getSnEnable() == 1 ? " selected" : "" %>>使用</option></select>
<input name="wfSn" value="<%= h(ext.getSn()) %>"><br>
发起人 <select name="selectType"><% for (String s : new String[] { "all", "user", "unit", "roler", "position" }) { %>
<option<%= s.equals(all) ? " selected" : "" %>><%= s %></option><% } %></select>
id <input name="idList" value="<%= h(m.getUserIds() != null ? m.getUserIds() : m.getUnitIds() != null ? m.getUnitIds() : m.getRolerIds() != null ? m.getRolerIds() : m.getPositionIds()) %>">
名称 <input name="nameList" value="<%= h(m.getUserNames() != null ? m.getUserNames() : m.getUnitNames() != null ? m.getUnitNames() : m.getRolerNames() != null ? m.getRolerNames() : m.getPositionNames()) %>"><br>
<button>保存, 下一步</button></form>
<pre id="result"></pre>
</body></html>
