<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>查询设置</title>
<script>
var page = 1;
function load(p) {
	post(q({method: 'getSearchSetList', rowCount: 10, page: p}), function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.fname) + '</td><td>' + h(d.formname) + '</td><td>' + h(d.createUser) + '</td><td>'
				+ h(d.status) + '</td><td><a href="searchSet.do?method=editSearch&reportId=' + id + '">编辑</a> '
				+ '<a href="searchSet.do?method=goSearchInfo&reportId=' + id + '">查询</a> '
				+ (d.action == '1' ? '<a href="#" onclick="act(\'updateSearchSetStatus\',\'' + id + '\',-1)">停用</a> '
					: '<a href="#" onclick="act(\'updateSearchSetStatus\',\'' + id + '\',1)">发布</a> ')
				+ '<a href="#" onclick="act(\'deleteSearchSet\',\'' + id + '\')">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').innerHTML = '第 ' + page + ' / ' + t.pageInfo.pageCount
			+ ' 页, 共 ' + t.pageInfo.resultCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function act(method, id, status) {
	post('method=' + method + '&reportId=' + id + '&status=' + (status == null ? '' : status), function(text) {
		if (text.indexOf('true') < 0) alert('操作失败');
		load(page);
	});
}
</script></head>
<body onload="load(1)">
<h3>查询设置</h3>
<a href="searchSet.do?method=createSearch">新建查询</a> <a href="searchSet.do?method=showSearchTotal">我的查询统计</a>
<table border="1"><thead><tr><th>名称</th><th>表单</th><th>建立人</th><th>状态</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
