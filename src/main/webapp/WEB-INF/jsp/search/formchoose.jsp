<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// formchoose: 查询所用表单的选择(高级表单与普通表单), 选中后交给打开本页的查询设置页
	List<?> catalogs = (List<?>) request.getAttribute("formCatalogList");
	String catalogId = (String) request.getAttribute("catalogId");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>选择表单</title>
<script>
function load(p) {
	var f = document.forms[0];
	post(q({method: 'getFormBaseList', page: p, form_catalogid: f.catalogid.value, form_fname: f.fname.value}), function(text) {
		var html = '';
		JSON.parse(text).tables[0].datas.forEach(function(d) {
			html += '<li><a href="#" onclick="choose(\'' + h(d.fid) + '\',\'' + h(d.fname).replace(/'/g, '\\\'') + '\',\''
				+ d.isAdvanceForm + '\'); return false">' + h(d.fname) + '</a> ' + h(d.catalogname) + ' ' + h(d.ftype)
				+ (d.isAdvanceForm == 'true' ? ' (高级表单)' : '') + '</li>';
		});
		document.getElementById('forms').innerHTML = html;
	});
}
function choose(fid, fname, isAdvance) {
	if (window.opener) window.opener.chooseForm(fid, fname, isAdvance);
	window.close();
}
</script></head><body onload="load(1)">
<h3>选择表单</h3>
<form onsubmit="load(1); return false">分类 <select name="catalogid" onchange="load(1)"><option value="">全部</option>
<% for (Object o : catalogs) { FormCatalog c = (FormCatalog) o; %><option value="<%= h(c.getFid()) %>"<%= c.getFid().equals(catalogId) ? " selected" : "" %>><%= h(c.getFname()) %></option><% } %>
</select> 名称 <input name="fname"> <button>查询</button></form>
<ul id="forms"></ul>
</body></html>
