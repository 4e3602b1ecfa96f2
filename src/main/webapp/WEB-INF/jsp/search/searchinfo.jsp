<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// searchInfo: 运行查询(发起日期、查询字段), 显示结果与合计行, 导出 Excel
	String filter = (String) request.getAttribute("searchField");
	String[] filters = filter == null || filter.trim().length() == 0 ? new String[0] : filter.split(",");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查询</title>
<script>
var showFields = <%= request.getAttribute("showFields") %>;
var sort = {sortName: '', sortType: ''}, names = [];	// 所排序的表单字段与方向; 各列可排序时的字段名
function sortBy(j) {
	sort.sortType = sort.sortName == names[j] && sort.sortType == 'asc' ? 'desc' : 'asc';
	sort.sortName = names[j];
	run();
}
function run() {
	var f = document.forms[0], terms = [];
	document.querySelectorAll('.term').forEach(function(t) { terms.push({fieldName: t.name, fieldValue: t.value}); });
	post(q({method: 'getSearchDataList', reportId: f.reportId.value, startDate: f.startDate.value, endDate: f.endDate.value,
			sortName: sort.sortName, sortType: sort.sortType, searchField: JSON.stringify(terms)}), function(text) {
		if (text.indexOf('success:false') >= 0) { alert('查询失败'); return; }
		var rows = text ? eval(text) : [], head = '<tr>', body = '', sums = null;
		showFields.forEach(function(s, j) {	// 标为排序的列: 表单字段与发起时间(“创建时间”)
			var c = rows.length ? rows[0].formData0[j] : {};
			names[j] = s.isOrder != 'true' ? null : c.isInnerField == 'true' ? {'表单发起时间': '创建时间'}[c.fieldName] : c.fieldName;
			head += '<th>' + (names[j] ? '<a href="#" onclick="sortBy(' + j + '); return false">' + s.fieldName + '</a>'
				: s.fieldName) + '</th>';	// 显示名存的是 HTML 文本
		});
		rows.forEach(function(r, i) {
			var cells = r['formData' + i];
			if (!sums) sums = cells.map(function(c) { return c.sumType == '1' ? 0 : null; });
			body += '<tr>';
			cells.forEach(function(c, j) {
				body += '<td>' + (c.isInnerField == 'true' ? h(c.fieldValue) : c.fieldValue) + '</td>';	// 表单字段的值 action 已转义
				if (sums[j] != null) sums[j] += parseFloat(c.fieldValue) || 0;
			});
			body += '</tr>';
		});
		document.getElementById('head').innerHTML = head + '</tr>';
		document.getElementById('rows').innerHTML = body;
		document.getElementById('total').innerHTML = sums ? '<tr>' + sums.map(function(s, j) {
			return '<td>' + (s != null ? '合计: ' + s : '') + '</td>'; }).join('') + '</tr>' : '';
		var x = document.forms[1];
		x.exHtmlTitleData.value = '<table>' + head + '</tr></table>';
		x.exHtmlData.value = '<table>' + body + '</table>';
	});
}
</script></head>
<body onload="run()">
<h3>查询</h3>
<form onsubmit="run(); return false">
<input type="hidden" name="reportId" value="<%= h(request.getAttribute("reportId")) %>">
发起日期 <input name="startDate" placeholder="yyyy-MM-dd"> 至 <input name="endDate" placeholder="yyyy-MM-dd">
<% for (String name : filters) { %><%= h(name) %> <input class="term" name="<%= h(name) %>"> <% } %>
<button>查询</button></form>
<table border="1"><thead id="head"></thead><tbody id="rows"></tbody><tfoot id="total"></tfoot></table>
<form method="post" action="searchSet.do?method=exportData"><input type="hidden" name="exHtmlTitleData">
<input type="hidden" name="exHtmlData"><button>导出 Excel</button></form>
</body></html>
