<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// createsearch: 新建/编辑查询(名称、表单、显示的字段、使用权限)
	ExtendReportAuthor author = (ExtendReportAuthor) request.getAttribute("reportAuthor");
	ExtendReportBase base = (ExtendReportBase) request.getAttribute("reportBase");
	Object formFields = request.getAttribute("formFields"), reportFields = request.getAttribute("reportFields");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查询设置</title>
<script>
var inner = ['表单发起人', '表单发起部门', '表单发起时间'];
var chosen = {};	// 已保存的字段: 字段名 -> {aliasesFieldName (HTML 文本), sumType, hasOrder}
<% if (reportFields != null) { %>(<%= reportFields %>).forEach(function(f) { chosen[f.fieldName] = f; });<% } %>
function row(name, isInner) {
	var c = chosen[name], on = c != null;
	return '<tr><td><input type="checkbox" class="use"' + (on ? ' checked' : '') + ' data-name="' + h(name) + '" data-inner="'
		+ (isInner ? 1 : 0) + '"> ' + h(name) + '</td><td><input class="alias" value="' + (on ? c.aliasesFieldName : h(name))
		+ '"></td><td><input type="checkbox" class="order"' + (on && c.hasOrder == 'true' ? ' checked' : '') + '></td><td>'
		+ '<select class="sum"><option value="0">不合计</option><option value="1"' + (on && c.sumType == '1' ? ' selected' : '')
		+ '>合计</option></select></td></tr>';
}
function showFields(fields) {
	var html = '<tr><td><input type="checkbox" id="xuhao"' + (chosen['序号'] ? ' checked' : '') + '> 序号</td></tr>';
	inner.forEach(function(n) { html += row(n, true); });
	fields.forEach(function(f) { html += row(f.fieldName, false); });
	document.getElementById('fields').innerHTML = html;
}
function chooseForm(fid, fname, isAdvance) {
	var f = document.forms[0];
	f.formId.value = fid; f.isAdvanceForm.value = isAdvance;
	document.getElementById('formName').innerHTML = h(fname);
	post(q({method: 'getFormField', formId: fid, isAdvanceForm: isAdvance}), function(text) { showFields(eval(text)); });
}
function save() {
	var f = document.forms[0], html = document.getElementById('xuhao').checked ? '<li id="xuhao"><h2>序号</h2></li>' : '';
	document.querySelectorAll('#fields tr').forEach(function(tr) {
		var use = tr.querySelector('.use');
		if (!use || !use.checked) return;
		var sum = tr.querySelector('.sum').value;
		html += '<li innerField="' + use.getAttribute('data-inner') + '"><h2>' + h(use.getAttribute('data-name')) + '</h2>'
			+ '<input type="text" value="' + h(tr.querySelector('.alias').value).replace(/"/g, '&quot;') + '">'
			+ '<input type="checkbox"' + (tr.querySelector('.order').checked ? ' checked' : '') + '>'
			+ '<select><option value="0"' + (sum == '0' ? ' selected' : '') + '>不合计</option><option value="1"'
			+ (sum == '1' ? ' selected' : '') + '>合计</option></select></li>';
	});
	post(q({method: 'saveSearchSetBase', reportId: f.reportId.value, fname: f.fname.value, formId: f.formId.value,
			isAdvanceForm: f.isAdvanceForm.value, reportStatus: f.reportStatus.value, rightsId: f.rightsId.value,
			isAll: f.isAll.checked, userIds: f.userIds.value, fieldHtml: html}), function(text) {
		var r = eval('(' + text + ')');
		if (r.success === false) { alert('保存失败'); return; }
		location = 'searchSet.do?' + q({method: 'gotoAreaSet', reportId: r.reportId, formId: r.formId, isAdvanceForm: r.isAdvanceForm});
	});
}
</script></head>
<body onload="<%= formFields == null ? "" : "showFields(" + formFields + ")" %>">
<h3>查询设置</h3>
<form onsubmit="save(); return false">
<input type="hidden" name="reportId" value="<%= h(request.getAttribute("reportId")) %>">
<input type="hidden" name="rightsId" value="<%= h(author == null ? "" : author.getFid()) %>">
<input type="hidden" name="formId" value="<%= h(request.getAttribute("formId")) %>">
<input type="hidden" name="isAdvanceForm" value="<%= h(request.getAttribute("isAdvanceForm")) %>">
名称 <input name="fname" value="<%= h(base == null ? "" : base.getReportName()) %>">
状态 <select name="reportStatus"><% int st = base == null ? 0 : base.getReportStatus(); %>
<option value="0"<%= st == 0 ? " selected" : "" %>>草稿</option><option value="1"<%= st == 1 ? " selected" : "" %>>发布</option>
<option value="-1"<%= st == -1 ? " selected" : "" %>>停用</option></select><br>
表单 <span id="formName"><%= h(request.getAttribute("formName")) %></span>
<a href="#" onclick="window.open('searchSet.do?method=toFormBaseChoose&currentFormId=' + encodeURIComponent(document.forms[0].formId.value)); return false">选择表单</a>
<table border="1"><thead><tr><th>字段</th><th>显示名</th><th>排序</th><th>合计</th></tr></thead><tbody id="fields"></tbody></table>
使用权限 <label><input type="checkbox" name="isAll"<%= author != null && Boolean.TRUE.equals(author.getIsAll()) ? " checked" : "" %>>所有人</label>
人员 id(逗号分隔) <input name="userIds" value="<%= h(author == null ? "" : author.getUserIds()) %>"><br>
<button>保存并设置查询范围</button> <a href="searchSet.do?method=toSearchList">返回</a>
</form>
</body></html>
