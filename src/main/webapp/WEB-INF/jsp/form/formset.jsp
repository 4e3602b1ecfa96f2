<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// toAdvanceFormSet (新建): fid 为新表单 id; toAdvanceFormSetEdit (edit=1): formBase 与其附件 accessoryHtml
	boolean edit = "1".equals(request.getParameter("edit"));
	AdvanceFormBase formBase = (AdvanceFormBase) request.getAttribute("formBase");
	FormCatalog formCatalog = (FormCatalog) request.getAttribute("formCatalog");
	List<?> formCatalogList = (List<?>) request.getAttribute("formCatalogList");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>高级表单设置</title>
<script>
var fid = '<%= h(request.getAttribute("fid")) %>', html = '', fields = [], accessoryId = '<%= h(formBase == null ? "" : formBase.getAccessoryId()) %>';
var types = ['singleLine', 'multiLine', 'numLine', 'datepicker', 'radio', 'checkbox', 'enum', 'selectuser', 'selectdept',
	'inituser', 'initdept', 'initdate', 'uppcurrency', 'lowercurrency', 'imgupload', 'comptext', 'relatedtext', 'serialnum',
	'current_day', 'current_month', 'voucher', 'linkage'];
function resolved(text) {
	if (text.indexOf('{success:false}') == 0) { alert('解析失败'); return; }
	var r = JSON.parse(text);
	html = r.htmlMap;
	fields = JSON.parse(r.fieldMap).tables[0].datas;
	var rows = '';
	fields.forEach(function(f, i) {
		var opts = '';
		types.forEach(function(t) { opts += '<option' + (t == f.ftype ? ' selected' : '') + '>' + t + '</option>'; });
		rows += '<tr><td><input name="fname' + i + '" value="' + h(f.fname) + '"></td><td><select name="ftype' + i + '">' + opts
			+ '</select></td><td><input name="fielddes' + i + '" value="' + h(f.fielddes) + '"></td><td><input name="initValue' + i
			+ '" value="' + h(f.initValue) + '"></td></tr>';
	});
	document.getElementById('fields').innerHTML = rows;
}
function upload(f) {
	var data = new FormData(f);
	data.append('fid', fid);
	var x = new XMLHttpRequest();
	x.open('POST', 'upload.do');
	x.onload = function() {
		if (x.responseText.indexOf('{success:false}') == 0) { alert('上传失败'); return; }
		var uploaded = JSON.parse(x.responseText).fid;
		post({method: 'resolveFormField', fid: fid}, function(text) {
			if (text.indexOf('{success:false}') != 0) accessoryId = uploaded;	// 解析成功的上传才是表单的模板
			resolved(text);
		});
	};
	x.send(data);
	return false;
}
function download(id) {
	location.href = 'upload.do?accessoryId=' + encodeURIComponent(id);
}
function save(f) {
	var list = fields.map(function(d, i) {
		return {fid: d.fid, fname: f['fname' + i].value, ftype: f['ftype' + i].value, fielddes: f['fielddes' + i].value,
			initValue: f['initValue' + i].value, groupId: d.groupId || '', binddes: d.binddes || '', calculatedes: d.calculatedes || '',
			toatoldes: d.toatoldes || 0};
	});
	var params = {formbase: {fname: f.fname.value, catalogId: f.catalogId.value, htmlimg: '', ftype: f.ftype.value,
		accessoryId: accessoryId, serialId: ''}, fields: list};
	post({method: 'saveAdvanceForm', fid: fid, optype: '<%= edit ? "update" : "" %>', params: JSON.stringify(params), html: html},
		function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('保存失败'); return; }
		location.href = 'advanceForm.do?method=toAdvanceFormCatalogList';
	});
	return false;
}
</script></head>
<body<%= edit ? " onload=\"post({method: 'resolveFormFieldEdit', fid: fid}, resolved)\"" : "" %>>
<h3><%= edit ? "编辑" : "新建" %>高级表单</h3>
<form onsubmit="return upload(this)">InfoPath 模板(.xsn) <input type="file" name="file" accept=".xsn"> <button>上传并解析</button>
<span id="accessory"></span></form>
<script>document.getElementById('accessory').innerHTML = "<%= edit ? request.getAttribute("accessoryHtml") : "" %>";</script>
<form name="form" onsubmit="return save(this)">
名称 <input name="fname" value="<%= h(formBase == null ? "" : formBase.getFname()) %>">
分类 <select name="catalogId"><% for (Object o : formCatalogList) { FormCatalog c = (FormCatalog) o; %>
<option value="<%= h(c.getFid()) %>"<%= formCatalog != null && c.getFid().equals(formCatalog.getFid()) ? " selected" : "" %>><%= h(c.getFname()) %></option><% } %></select>
状态 <select name="ftype"><% int ftype = formBase == null || formBase.getFtype() == null ? 1 : formBase.getFtype(); %>
<option value="1"<%= ftype == 1 ? " selected" : "" %>>草稿</option><option value="2"<%= ftype == 2 ? " selected" : "" %>>已发布</option>
<option value="3"<%= ftype == 3 ? " selected" : "" %>>停用</option></select>
<table border="1"><thead><tr><th>字段</th><th>类型</th><th>描述(选项以 ▂ ▃ 分隔)</th><th>初始值</th></tr></thead><tbody id="fields"></tbody></table>
<button>保存</button> <a href="advanceForm.do?method=toAdvanceFormCatalogList">返回</a></form>
</body></html>
