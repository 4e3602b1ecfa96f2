<%@ page pageEncoding="UTF-8" %><%@ include file="formcommon.jspf" %><%
	// formprint: 打印模板的编辑与打印
	FormBase f = (FormBase) request.getAttribute("formBase");
	List<?> fields = (List<?>) request.getAttribute("fieldsList");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>表单打印</title>
<script>
function save() {
	var f = document.forms.print;
	ff(q({method: 'savePrintForm', fid: f.fid.value, printWidth: f.printWidth.value, printHeight: f.printHeight.value,
			printHtml: f.printHtml.value}), function(text) {
		if (text.indexOf('false') >= 0) alert('保存失败'); else document.getElementById('view').innerHTML = f.printHtml.value;
	});
}
</script></head><body>
<% if (f == null) { %>没有该表单<% } else { %>
<h3>打印: <%= h(f.getFname()) %></h3>
字段: <% for (Object o : fields) { %><%= h(o) %> <% } %>
<form name="print" onsubmit="save(); return false">
<input type="hidden" name="fid" value="<%= h(request.getAttribute("formId")) %>">
宽 <input name="printWidth" value="<%= h(f.getPrintwidth()) %>"> 高 <input name="printHeight" value="<%= h(f.getPrintheight()) %>"><br>
<textarea name="printHtml" rows="10" cols="100"><%= h(f.getPrinthtml()) %></textarea><br>
<button>保存</button> <button type="button" onclick="window.print()">打印</button></form>
<div id="view"><%= f.getPrinthtml() %></div>
<% } %>
</body></html>
