<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// nodesedit, t6nodesedit: 设计器的节点数据
	String fId = (String) request.getAttribute("moudleId");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程节点</title></head><body>
<h3>流程节点</h3>
<form onsubmit="post(q({method: 'saveWfNodesData', fId: this.fId.value, nodesData: this.nodesData.value}),
	function(text) { document.getElementById('result').textContent = text; }); return false;">
<input type="hidden" name="fId" value="<%= h(fId) %>">
<textarea name="nodesData" rows="20" cols="120"><%= h("".equals(request.getAttribute("nodesData"))
	? com.e3.manage.workflow.WorkFlowSetUtil.NEW_NODES_DATA : request.getAttribute("nodesData")) %></textarea><br><button>保存节点</button></form>
<pre id="result"></pre>
</body></html>
