<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// flowsetting / t6flowsetting (mode=t6) / draft (mode=draft): 类型列表 wfTypes, 模板列表由 JSON 取得
	String mode = request.getParameter("mode") == null ? "" : request.getParameter("mode");
	List<?> wfTypes = (List<?>) request.getAttribute("wfTypes");
	String listMethod = "t6".equals(mode) ? "getT6Modules" : "draft".equals(mode) ? "getDraftModules" : "getModules";
	String editMethod = "t6".equals(mode) ? "editT6Module" : "editModule";
	StringBuilder ids = new StringBuilder();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程设置</title>
<script>
var page = 1;
function load(p) {
	var f = document.forms.search;
	post(q({method: '<%= listMethod %>', page: p, caption: f.caption.value, wfType: f.wfType.value}), function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = JSON.parse(text), t = r.tables[0], html = '';
		page = t.pageInfo.pageIndex;
		t.datas.forEach(function(d) {
			var id = encodeURIComponent(d.fid);
			html += '<tr><td>' + h(d.caption) + '</td><td>' + h(d.typename) + '</td><td>' + h(d.page) + '</td><td>'
				+ h(d.builder) + '</td><td>' + h(d.fmemo) + '</td><td>'
				+ '<a href="workFlowSet.do?method=<%= editMethod %>&fId=' + id + '">编辑</a> '
				+ '<a href="workFlowSet.do?method=copyModule&fId=' + id + '">复制</a> '
				+ '<a href="workFlowSet.do?method=getMoudleXML&fId=' + id + '">XML</a> '
				+ '<a href="#" onclick="delModule(\'' + id + '\')">删除</a></td></tr>';
		});
		document.getElementById('rows').innerHTML = html;
		document.getElementById('info').innerHTML = '第 ' + page + ' / ' + t.pageInfo.pageCount + ' 页, 共 '
			+ r.form.wfModuleCount + ' 个';
		document.getElementById('prev').onclick = function() { load(r.form.prevPageIndex); };
		document.getElementById('next').onclick = function() { load(r.form.nextPageIndex); };
	});
}
function delModule(id) {
	post('method=checkModuleDel&fId=' + id, function(text) {
		if (text.indexOf('true') < 0) { alert('模板已删除'); return; }
		post('method=delModule&fId=' + id, function(text) { load(page); });
	});
}
function saveType(f) {
	post(q({method: 'verificationWlTypeName', fid: f.fid.value, fname: f.fname.value}), function(text) {
		if (text == 'true') { alert('类型名称已存在'); return; }
		post(q({method: f.fid.value ? 'editWfType' : 'newWfType', fid: f.fid.value, fname: f.fname.value,
			fmemo: f.fmemo.value, status: f.status.value}), function() { location.reload(); });
	});
	return false;
}
function delType(id) {
	post('method=checkDelWfType&fId=' + id, function(text) {
		if (text != 'true') { alert('该类型下还有模板'); return; }
		post('method=delWfType&fId=' + id, function() { location.reload(); });
	});
}
function editType(id, name, memo) {
	var f = document.forms.type;
	f.fid.value = id; f.fname.value = name; f.fmemo.value = memo;
}
</script></head>
<body onload="load(1)">
<h3>流程设置<%= "t6".equals(mode) ? " (T6)" : "draft".equals(mode) ? " (草稿)" : "" %></h3>
<a href="workFlowSet.do?method=flowSetting">模板</a> | <a href="workFlowSet.do?method=goDraft">草稿</a> |
<a href="workFlowSet.do?method=t6FlowSetting">T6 模板</a> | <a href="workFlowSet.do?method=flowChoose">选择流程</a>
<h4>类型</h4>
<table border="1"><tr><th>名称</th><th>说明</th><th>操作</th></tr>
<% for (Object o : wfTypes == null ? new java.util.ArrayList<Object>() : wfTypes) { WfType t = (WfType) o;
	ids.append(ids.length() > 0 ? "," : "").append(t.getFid()); %>
<tr><td><%= h(t.getFname()) %></td><td><%= h(t.getFmemo()) %></td><td>
<a href="workFlowSet.do?method=newModuleStepOne&wftypeid=<%= h(t.getFid()) %>">新建模板</a>
<a href="#" onclick="editType('<%= h(t.getFid()) %>', this.parentNode.parentNode.cells[0].textContent, this.parentNode.parentNode.cells[1].textContent)">编辑</a>
<a href="#" onclick="delType('<%= h(t.getFid()) %>')">删除</a></td></tr>
<% } %>
</table>
<form name="type" onsubmit="return saveType(this)">
<input type="hidden" name="fid"> <input type="hidden" name="status" value="<%= "t6".equals(mode) ? 4 : 5 %>">
名称 <input name="fname"> 说明 <input name="fmemo"> <button>保存类型</button></form>
<form name="sort" onsubmit="post(q({method: 'saveSortFlowType', wfTypeIds: this.wfTypeIds.value}), function() { location.reload(); }); return false;">
排序(类型 id, 逗号分隔) <input name="wfTypeIds" size="80" value="<%= h(ids) %>"> <button>保存排序</button></form>
<h4>模板</h4>
<form name="search" onsubmit="load(1); return false;">标题 <input name="caption"> 类型 <select name="wfType"><option value="">全部</option>
<% for (Object o : wfTypes == null ? new java.util.ArrayList<Object>() : wfTypes) { WfType t = (WfType) o; %>
<option value="<%= h(t.getFid()) %>"><%= h(t.getFname()) %></option><% } %></select> <button>查询</button></form>
<table border="1"><thead><tr><th>标题</th><th>类型</th><th>表单</th><th>创建人</th><th>说明</th><th>操作</th></tr></thead>
<tbody id="rows"></tbody></table>
<button id="prev">上一页</button> <span id="info"></span> <button id="next">下一页</button>
</body></html>
