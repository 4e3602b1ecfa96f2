<%@ page pageEncoding="UTF-8" %><%@ include file="formcommon.jspf" %><%
	// formedit: 新建(insert)、修改(modify)、复制(copy)表单
	List<?> catalogs = (List<?>) request.getAttribute("formCatalogList");
	FormBase f = (FormBase) request.getAttribute("formBase");
	if (f == null) f = new FormBase();
	FormHelp help = (FormHelp) request.getAttribute("formHelp");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>表单编辑</title>
<script>
function save() {
	var f = document.forms.edit;
	ff(q({method: 'saveForm', action: f.action.value, fid: f.fid.value, fname: f.fname.value, catalogid: f.catalogid.value,
			memo: f.memo.value, html: f.html.value, phonehtml: f.phonehtml.value, reporthtml: f.reporthtml.value}), function(text) {
		if (text.indexOf('false') >= 0) { alert('保存失败'); return; }
		if (f.action.value != 'modify') location = 'flowForm.do?method=toEditForm&action=modify&fid=' + encodeURIComponent(text);
		else alert('已保存');
	});
}
function noHelp() {
	ff('method=saveUserFormHelp&showAgain=false', function() { document.getElementById('help').style.display = 'none'; });
}
function initiator() {
	ff('method=getInitiatorInfo', function(text) { document.getElementById('initiator').textContent = text; });
}
</script></head><body>
<% if (help == null || !Boolean.FALSE.equals(help.getIsShowAgainNextTime())) { %>
<div id="help">帮助: 在 HTML 中以 fieldname 属性标出表单字段, extra 属性为 singleLine 或 multiLine。
<button onclick="noHelp()">下次不再显示</button></div><% } %>
<h3>表单编辑 (<%= h(request.getAttribute("action")) %>)</h3>
<form name="edit" onsubmit="save(); return false">
<input type="hidden" name="action" value="<%= h(request.getAttribute("action")) %>">
<input type="hidden" name="fid" value="<%= h(request.getAttribute("formId")) %>">
名称 <input name="fname" value="<%= h(f.getFname()) %>">
分类 <select name="catalogid"><% for (Object o : catalogs) { FormCatalog c = (FormCatalog) o; %>
<option value="<%= h(c.getFid()) %>"<%= c.getFid().equals(f.getCatalogid()) ? " selected" : "" %>><%= h(c.getFname()) %></option><% } %></select><br>
备注 <textarea name="memo"><%= h(f.getMemo()) %></textarea><br>
表单 HTML<br><textarea name="html" rows="8" cols="100"><%= h(f.getHtml()) %></textarea><br>
手机 HTML<br><textarea name="phonehtml" rows="4" cols="100"><%= h(f.getPhonehtml()) %></textarea><br>
报表 HTML<br><textarea name="reporthtml" rows="4" cols="100"><%= h(f.getReporthtml()) %></textarea><br>
<button>保存</button>
<button type="button" onclick="var p = document.forms.preview; p.html.value = document.forms.edit.html.value; p.submit()">预览</button>
<button type="button" onclick="initiator()">发起人信息</button> <span id="initiator"></span>
</form>
<form name="preview" method="post" action="flowForm.do?method=previewWebForm" target="_blank"><input type="hidden" name="html"></form>
<a href="flowForm.do?method=toFormBaseList">返回列表</a>
</body></html>
