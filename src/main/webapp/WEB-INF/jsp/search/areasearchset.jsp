<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// areasearchset: 查询范围(人员/部门)、条件表达式与查询页上的查询字段
	ExtendReportSearch search = (ExtendReportSearch) request.getAttribute("reportSearch");
	String filter = "," + (search.getFilterList() == null ? "" : search.getFilterList()) + ",";
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查询范围</title>
<script>
var fields = <%= request.getAttribute("fields") %>;
function init() {
	var html = '';
	fields.forEach(function(f) {
		html += '<li><a href="#" onclick="add(\'' + h(f.fieldNameStr).replace(/'/g, '\\\'') + '\'); return false">'
			+ h(f.fieldNameStr) + '</a> (' + h(f.type) + ') <label><input type="checkbox" class="filter" value="'
			+ h(f.fieldName) + '"' + ('<%= js(filter) %>'.indexOf(',' + f.fieldName + ',') >= 0 ? ' checked' : '')
			+ '>查询字段</label></li>';
	});
	document.getElementById('fields').innerHTML = html;
}
function add(s) { document.forms[0].condition.value += s; }
function save() {
	var f = document.forms[0], filter = [];
	document.querySelectorAll('.filter').forEach(function(c) { if (c.checked) filter.push(c.value); });
	post(q({method: 'saveSearchArea', searchId: f.searchId.value, reportId: f.reportId.value, rangeType: f.rangeType.value,
			rangeValue: f.rangeValue.value, condition: f.condition.value, selectFields: filter.join(',')}), function(text) {
		if (text.indexOf('true') < 0) { alert('保存失败'); return; }
		location = 'searchSet.do?method=toSearchList';
	});
}
</script></head>
<body onload="init()">
<h3>查询范围与条件</h3>
<form onsubmit="save(); return false">
<input type="hidden" name="searchId" value="<%= h(search.getFid()) %>">
<input type="hidden" name="reportId" value="<%= h(search.getReportId()) %>">
范围 <select name="rangeType"><% String[] ranges = { "全部人员", "所有者个人", "指定部门(不包括下属)", "指定部门(包括下属)" };
for (int i = 0; i < ranges.length; i++) { %><option value="<%= i %>"<%= search.getRangeType() == i ? " selected" : "" %>><%= ranges[i] %></option><% } %></select>
部门 id(逗号分隔) <input name="rangeValue" value="<%= h(search.getRangeValue()) %>"> <%= h(request.getAttribute("unitNames")) %><br>
条件(如 #金额# &gt; 100 &amp;&amp; #类型#.equals("甲"))<br>
<textarea name="condition" rows="3" cols="80"><%= h(search.getCondition()) %></textarea>
<ul id="fields"></ul>
<button>保存</button> <a href="searchSet.do?method=toSearchList">返回</a>
</form>
</body></html>
