<%@ page pageEncoding="UTF-8" %><%@ include file="formcommon.jspf" %><%
	// formlist: 表单分类与表单列表
	List<?> catalogs = (List<?>) request.getAttribute("formCatalogList");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>表单管理</title>
<script>
var page = 1;
function catalog(action, fid, fname) {
	ff(q({method: 'formCatalogAction', action: action, fid: fid, fname: fname}), function(text) {
		if (!text || text.indexOf('false') >= 0) alert('操作未完成'); else location.reload();
	});
}
function load(p) {
	var f = document.forms.search;
	ff(q({method: 'getFormBaseList', page: p, form_fname: f.fname.value, form_catalogid: f.catalogid.value}), function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.fname) + '</td><td>' + h(d.catalogname) + '</td><td>' + h(d.builder) + '</td><td>'
				+ h(d.memo) + '</td><td><a href="flowForm.do?method=toEditForm&action=modify&fid=' + id + '">编辑</a> '
				+ '<a href="flowForm.do?method=toEditForm&action=copy&fid=' + id + '">复制</a> '
				+ '<a href="flowForm.do?method=toFormPrint&fid=' + id + '">打印</a> '
				+ '<a href="flowForm.do?method=toFormBaseViewShow&formId=' + id + '">查看</a> '
				+ '<a href="flowForm.do?method=goPreviewFrom&fId=' + id + '">预览</a> '
				+ '<a href="#" onclick="del(\'' + id + '\')">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').textContent = '第 ' + page + ' / ' + t.pageInfo.pageCount + ' 页, 共 '
			+ t.pageInfo.resultCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function del(id) {
	ff('method=deleteFormBaseCheck&fid=' + id, function(text) {
		if (text == '1') { alert('表单已绑定流程, 不能删除'); return; }
		ff('method=deleteFormBase&fid=' + id, function() { load(page); });
	});
}
</script></head><body onload="load(1)">
<h3>表单分类</h3>
<table border="1"><% for (Object o : catalogs) { FormCatalog c = (FormCatalog) o; %>
<tr><td><input id="c<%= h(c.getFid()) %>" value="<%= h(c.getFname()) %>"></td><td>
<button onclick="catalog('modify', '<%= h(c.getFid()) %>', document.getElementById('c<%= h(c.getFid()) %>').value)">改名</button>
<button onclick="catalog('delete', '<%= h(c.getFid()) %>', '')">删除</button></td></tr><% } %>
</table>
<input id="newCatalog"> <button onclick="catalog('insert', '', document.getElementById('newCatalog').value)">新建分类</button>
<h3>表单</h3>
<a href="flowForm.do?method=toEditForm&action=insert">新建表单</a>
<form name="search" onsubmit="load(1); return false">分类 <select name="catalogid"><option value="">全部</option>
<% for (Object o : catalogs) { FormCatalog c = (FormCatalog) o; %><option value="<%= h(c.getFid()) %>"><%= h(c.getFname()) %></option><% } %>
</select> 名称 <input name="fname"> <button>查询</button></form>
<table border="1"><thead><tr><th>名称</th><th>分类</th><th>建立人</th><th>备注</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
