<%@ page pageEncoding="UTF-8" %><%@ include file="formcommon.jspf" %><%
	// formchoose: 选择流程模板的表单(第二步读其字段的高级表单; 当前表单的分类在最前), 选中的交给打开本页的第一步
	List<?> catalogs = (List<?>) request.getAttribute("formCatalogList");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>选择表单</title>
<script>
var forms = [];
function load(p) {
	var f = document.forms[0];
	postTo('advanceForm.do', q({method: 'getAdvanceFormBaseList', page: p, form_catalogid: f.catalogid.value, form_fname: f.fname.value}), function(text) {
		var html = '';
		forms = JSON.parse(text).tables[0].datas;
		forms.forEach(function(d, i) {
			html += '<label><input type="radio" name="form" value="' + h(d.fid) + '" onclick="choose(' + i + ')"'
				+ (d.fid == '<%= h(request.getAttribute("chooseFormId")) %>' ? ' checked' : '') + '>'
				+ h(d.fname) + ' (' + h(d.builder) + ')</label><br>';
		});
		document.getElementById('forms').innerHTML = html;
	});
}
function choose(i) {
	if (window.opener) window.opener.chooseForm(forms[i].fid, forms[i].fname);
	window.close();
}
</script></head><body onload="load(1)">
<h3>选择表单</h3>
<form onsubmit="load(1); return false">分类 <select name="catalogid" onchange="load(1)"><option value="">全部</option>
<% for (Object o : catalogs) { FormCatalog c = (FormCatalog) o; %><option value="<%= h(c.getFid()) %>"><%= h(c.getFname()) %></option><% } %>
</select> 名称 <input name="fname"> <button>查询</button></form>
<div id="forms"></div>
</body></html>
