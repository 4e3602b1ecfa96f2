<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查询统计</title>
<script>
// showsearchtotal: 当前用户可用的(已发布的)查询统计
var reports = <%= "".equals(request.getAttribute("reportBaseJson")) ? "[]" : request.getAttribute("reportBaseJson") %>;
function init() {
	document.getElementById('rows').innerHTML = reports.map(function(r) {
		return '<tr><td><a href="searchSet.do?method=goSearchInfo&reportId=' + encodeURIComponent(r.fid) + '">'
			+ h(r.reportName) + '</a></td><td>' + h(r.formName) + '</td></tr>';
	}).join('');
}
</script></head>
<body onload="init()">
<h3>查询统计</h3>
<table border="1"><thead><tr><th>名称</th><th>表单</th></tr></thead><tbody id="rows"></tbody></table>
</body></html>
