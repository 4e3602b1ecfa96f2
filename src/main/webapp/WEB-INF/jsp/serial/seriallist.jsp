<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流水号</title>
<script>
var page = 1;
function h(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;'); }
function post(query, done) {
	var x = new XMLHttpRequest();
	x.open('POST', 'serial.do');
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onload = function() { done(x.responseText); };
	x.send(query);
}
function load(p) {
	post('method=getSerialSetList&rowCount=10&page=' + p, function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.fname) + '</td><td>' + h(d.items) + '</td><td>' + h(d.value) + '</td><td>'
				+ h(d.status || '') + '</td><td>'
				+ '<a href="serial.do?method=editSerial&fid=' + id + '">编辑</a> '
				+ (d.action == '-1' ? '<a href="#" onclick="act(\'updateSerialStatus&status=1\',\'' + id + '\')">启用</a> '
					: '<a href="#" onclick="act(\'updateSerialStatus&status=-1\',\'' + id + '\')">停用</a> ')
				+ '<a href="#" onclick="act(\'delSerial\',\'' + id + '\')">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').innerHTML = '第 ' + page + ' / ' + t.pageInfo.pageCount
			+ ' 页, 共 ' + t.pageInfo.resultCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function act(method, id) {
	post('method=' + method + '&fid=' + id, function(text) {
		if (text.indexOf('true') < 0) alert('操作失败');
		load(page);
	});
}
</script></head>
<body onload="load(1)">
<h3>流水号</h3>
<a href="serial.do?method=newSerial">新建流水号</a>
<table border="1"><thead><tr><th>名称</th><th>组成</th><th>当前值</th><th>状态</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
