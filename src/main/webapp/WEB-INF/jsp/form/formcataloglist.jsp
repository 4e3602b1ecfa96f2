<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// toAdvanceFormCatalogList: treeDataJson 为表单分类(fstatus 4)的 JSON, 表单列表由 getAdvanceFormBaseList 取得
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>高级表单</title>
<script>
var catalogs = JSON.parse('<%= StringEscapeUtils.escapeJavaScript((String) request.getAttribute("treeDataJson")) %>' || '[[]]')[0];
var catalogId = '', page = 1;
function showCatalogs() {
	var html = '';
	catalogs.forEach(function(c) {
		html += '<li><a href="#" onclick="catalogId=\'' + h(c.fid) + '\';load(1);return false">' + h(c.fname) + '</a> '
			+ '<a href="advanceForm.do?method=toAdvanceFormSet&catalogId=' + encodeURIComponent(c.fid) + '">新建表单</a> '
			+ '<a href="#" onclick="delCatalog(\'' + h(c.fid) + '\');return false">删除分类</a></li>';
	});
	document.getElementById('catalogs').innerHTML = html;
}
function addCatalog(f) {
	post({method: 'verificationTypeName', fid: '', fname: f.fname.value}, function(text) {
		if (text == 'true') { alert('分类名称已存在'); return; }
		post({method: 'formCatalogAction', action: 'insert', fname: f.fname.value, fstatus: 4}, function() { location.reload(); });
	});
	return false;
}
function delCatalog(id) {
	post({method: 'deleteFormTypeCheck', fid: id}, function(text) {
		if (text != '1') { alert('该分类下还有表单'); return; }
		post({method: 'formCatalogAction', action: 'delete', fid: id}, function() { location.reload(); });
	});
}
function load(p) {
	var f = document.forms.search;
	post({method: 'getAdvanceFormBaseList', page: p, form_catalogid: catalogId, form_fname: f.fname.value, ftype: f.ftype.value},
		function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.fname) + '</td><td>' + h(d.catalogname) + '</td><td>' + h(d.builder) + '</td><td>'
				+ h(d.ftype) + '</td><td>'
				+ '<a href="advanceForm.do?method=toAdvanceFormSetEdit&fid=' + id + '">编辑</a> '
				+ '<a href="advanceForm.do?method=toAdvanceFormRights&formId=' + id + '">权限</a> '
				+ '<a href="advanceForm.do?method=showAdvanceForm&formId=' + id + '">预览</a> '
				+ '<a href="#" onclick="act(\'copyAdvanceFormSet\',\'formid\',\'' + id + '\');return false">复制</a> '
				+ (d.action == '3' ? '<a href="#" onclick="act(\'startForm\',\'fid\',\'' + id + '\');return false">启用</a> '
					: '<a href="#" onclick="act(\'stopForm\',\'fid\',\'' + id + '\');return false">停用</a> ')
				+ '<a href="#" onclick="del(\'' + id + '\');return false">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').innerHTML = '第 ' + page + ' / ' + t.pageInfo.pageCount + ' 页, 共 ' + r.form.resultCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function act(method, name, id) {
	post('method=' + method + '&' + name + '=' + id, function() { load(page); });
}
function del(id) {
	post('method=deleteFormBaseCheck&fid=' + id, function(text) {
		if (text == '1') { alert('该表单已设置流程'); return; }
		post('method=deleteFormBase&fid=' + id, function() { load(page); });
	});
}
</script></head>
<body onload="showCatalogs();load(1)">
<h3>高级表单</h3>
<h4>分类</h4><ul id="catalogs"></ul>
<form onsubmit="return addCatalog(this)">名称 <input name="fname"> <button>新增分类</button></form>
<h4>表单</h4>
<form name="search" onsubmit="load(1); return false;">名称 <input name="fname"> 状态 <select name="ftype">
<option value="0">全部</option><option value="1">草稿</option><option value="2">已发布</option><option value="3">停用</option></select>
<button>查询</button> <a href="#" onclick="catalogId='';load(1);return false">全部分类</a></form>
<table border="1"><thead><tr><th>名称</th><th>分类</th><th>创建人</th><th>状态</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
