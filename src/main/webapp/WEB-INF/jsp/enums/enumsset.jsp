<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.e3.orm.e3.EnumBase,com.e3.orm.e3.EnumItem,org.apache.commons.lang.StringEscapeUtils" %><%
	// 新建(newEnumsSet)时只有 fid; 编辑(editEnumsSet)时另有 enumBase 和 itemsList
	EnumBase enumBase = (EnumBase) request.getAttribute("enumBase");
	List<?> itemsList = (List<?>) request.getAttribute("itemsList");
	StringBuilder items = new StringBuilder();
	if (itemsList != null) {
		for (Object item : itemsList) {
			items.append(items.length() > 0 ? "|" : "").append(((EnumItem) item).getEnumValue());
		}
	}
	String fid = StringEscapeUtils.escapeHtml((String) request.getAttribute("fid"));
	String name = enumBase == null ? "" : StringEscapeUtils.escapeHtml(enumBase.getFname());
	int status = enumBase == null ? 1 : enumBase.getFstatus();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>枚举集</title>
<script>
function post(query, done) {
	var x = new XMLHttpRequest();
	x.open('POST', 'enums.do');
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onload = function() { done(x.responseText); };
	x.send(query);
}
function save() {
	var f = document.forms[0], q = 'fid=' + encodeURIComponent(f.fid.value);
	post('method=checkEnumsName&' + q + '&name=' + encodeURIComponent(f.enumsname.value), function(text) {
		if (text.indexOf('true') < 0) { alert('名称已存在'); return; }
		post('method=' + f.method.value + '&' + q + '&enumsname=' + encodeURIComponent(f.enumsname.value)
			+ '&stritems=' + encodeURIComponent(f.stritems.value) + '&fstatus=' + f.fstatus.value, function(text) {
			if (text.indexOf('true') < 0) alert('保存失败'); else location = 'enums.do?method=toEnumsList';
		});
	});
	return false;
}
</script></head>
<body>
<h3><%= enumBase == null ? "新建枚举集" : "编辑枚举集" %></h3>
<form onsubmit="return save()">
	<input type="hidden" name="method" value="<%= enumBase == null ? "saveEnumsSet" : "updateEnumsSet" %>">
	<input type="hidden" name="fid" value="<%= fid %>">
	名称 <input name="enumsname" value="<%= name %>"><br>
	枚举项(以 | 分隔) <input name="stritems" size="60" value="<%= StringEscapeUtils.escapeHtml(items.toString()) %>"><br>
	状态 <select name="fstatus">
		<option value="1"<%= status == 1 ? " selected" : "" %>>已发布</option>
		<option value="0"<%= status == 0 ? " selected" : "" %>>草稿</option>
		<option value="-1"<%= status == -1 ? " selected" : "" %>>已停用</option>
	</select><br>
	<input type="submit" value="保存"> <a href="enums.do?method=toEnumsList">返回</a>
</form>
</body></html>
