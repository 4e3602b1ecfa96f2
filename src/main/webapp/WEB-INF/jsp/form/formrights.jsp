<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// toAdvanceFormRights: formId, fname; 权限组与字段权限由 getAdvanceFormRightsList 取得
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>高级表单权限</title>
<script>
var formId = '<%= h(request.getAttribute("formId")) %>', data;
var names = {'1': '只读', '2': '可编辑', '3': '必填', '4': '隐藏'};
function load() {
	post({method: 'getAdvanceFormRightsList', formId: formId}, function(text) {
		data = JSON.parse(text);
		var head = '<tr><th>字段</th>', rows = '';
		data.groups.forEach(function(g) {
			head += '<th>' + h(g.fname) + ' <a href="advanceForm.do?method=showAdvanceFormWithRights&formId=' + encodeURIComponent(formId)
				+ '&auditSettleId=' + encodeURIComponent(g.fid) + '">查看</a> <a href="#" onclick="delGroup(\'' + h(g.fid)
				+ '\');return false">删除</a></th>';
		});
		var fields = data.form_fields;
		for (var t in data.repeat_fields) fields = fields.concat(data.repeat_fields[t]);
		fields.forEach(function(f) {
			rows += '<tr><td>' + h(f.fname) + '</td>';
			data.groups.forEach(function(g) {
				var r = data.field_right.filter(function(r) { return r.fieldId == f.fid && r.groupId == g.fid; })[0], opts = '';
				for (var k in names) opts += '<option value="' + k + '"' + (r && r.rightdes == k ? ' selected' : '') + '>' + names[k] + '</option>';
				rows += '<td><select data-field="' + h(f.fid) + '" data-group="' + h(g.fid) + '">' + opts + '</select></td>';
			});
			rows += '</tr>';
		});
		document.getElementById('rights').innerHTML = head + '</tr>' + rows;
	});
}
function addGroup(f) {
	post({method: 'addAdvanceFormRightsGroup', formid: formId, fname: f.fname.value}, load);
	return false;
}
function delGroup(id) {
	post({method: 'deleteAdvanceFormRightsGroup', fid: id}, load);
}
function save() {
	var rights = [];
	document.querySelectorAll('#rights select').forEach(function(s) {
		rights.push({fid: '', fieldId: s.dataset.field, groupId: s.dataset.group, formId: formId, rightdes: s.value});
	});
	post({method: 'saveAdvanceFormRights', field_rights: JSON.stringify({rights: rights})}, function(text) {
		alert(text.indexOf('{success:false}') == 0 ? '保存失败' : '已保存');
		load();
	});
}
</script></head>
<body onload="load()">
<h3>表单权限: <%= h(request.getAttribute("fname")) %></h3>
<table border="1" id="rights"></table>
<button onclick="save()">保存权限</button>
<form onsubmit="return addGroup(this)">权限组名称 <input name="fname"> <button>新增权限组</button></form>
<a href="advanceForm.do?method=toAdvanceFormCatalogList">返回</a>
</body></html>
