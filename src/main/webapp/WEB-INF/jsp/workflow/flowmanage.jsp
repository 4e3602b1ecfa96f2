<%@ page pageEncoding="UTF-8" %><%@ include file="formcommon.jspf" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程管理</title>
<script>
var page = 1;
function load(p) {
	var f = document.forms.search;
	postTo('exWorkflow.do', q({method: f.scope.value, page: p, rowCount: 20, fname: f.fname.value, sendUser: f.sendUser.value,
			recieverUser: f.recieverUser.value, wfstates: f.wfstates.value, startDate: f.startDate.value,
			endDate: f.endDate.value}), function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.fname) + '</td><td>' + h(d.wfType) + '</td><td>' + h(d.createUser) + '</td><td>'
				+ h(d.createDate) + '</td><td>' + h(d.workflowStauts) + '</td><td>'
				+ (d.action != '4' && d.action != '5' ? '<a href="#" onclick="act(\'stopFlow\',\'' + id + '\')">终止</a> ' : '')
				+ '<a href="#" onclick="act(\'delFlow\',\'' + id + '\')">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').textContent = '第 ' + page + ' / ' + t.pageInfo.pageCount + ' 页, 共 '
			+ t.pageInfo.resultCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function act(method, id) {
	postTo('exWorkflow.do', 'method=' + method + '&wfId=' + id, function() { load(page); });
}
</script></head><body onload="load(1)">
<h3>流程管理</h3>
<form name="search" onsubmit="load(1); return false">
<select name="scope"><option value="searchWorkflowAll">所有流程</option><option value="searchWorkflow">我的流程</option></select>
名称 <input name="fname"> 发起人 <input name="sendUser"> 接收人 <input name="recieverUser">
状态 <select name="wfstates"><option value="0">全部</option><option value="1">审批中</option><option value="2">流程暂停</option>
<option value="3">流程重启</option><option value="4">流程停止</option><option value="5">流程结束</option><option value="6">退回重发</option></select>
发起日期 <input name="startDate" type="date"> 至 <input name="endDate" type="date"> <button>查询</button></form>
<table border="1"><thead><tr><th>名称</th><th>类型</th><th>发起人</th><th>发起时间</th><th>状态</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
