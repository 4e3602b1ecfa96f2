<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// stepthree, editthree, editt6three: 第三步, 流程节点(设计器的 JSON 经 saveWfNodesData 转为模板的 XML)
	WfModule m = (WfModule) request.getAttribute("wfModule");
	String fId = (String) request.getAttribute("moudleId");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程模板 第三步</title>
<script>
function save(f) {
	post(q({method: 'saveWfNodesData', fId: f.fId.value, nodesData: f.nodesData.value}), function(text) {
		document.getElementById('result').textContent = text;
	});
	return false;
}
</script></head><body>
<h3>流程模板: 第三步 流程节点</h3>
标题 <%= h(m.getCaption()) %>, 类型 <%= h(request.getAttribute("typename")) %>, 表单 <%= h(request.getAttribute("formname")) %>,
归档 <%= h(request.getAttribute("wfFileType")) %>, 流水号 <%= h(request.getAttribute("wfSnEnable")) %>
<form onsubmit="return save(this)"><input type="hidden" name="fId" value="<%= h(fId) %>">
<textarea name="nodesData" rows="20" cols="120"><%= h(m.getNodesData() == null || m.getNodesData().trim().length() == 0
	? com.e3.manage.workflow.WorkFlowSetUtil.NEW_NODES_DATA : m.getNodesData()) %></textarea><br><button>保存节点</button></form>
<pre id="result"></pre>
<a href="workFlowSet.do?method=getMoudleXML&fId=<%= h(fId) %>">模板 XML</a> |
<a href="workFlowSet.do?method=toNodesEdit&fId=<%= h(fId) %>">节点编辑</a> |
<a href="workFlowSet.do?method=goTestFlow&fId=<%= h(fId) %>">测试流程</a> |
<a href="workFlowSet.do?method=flowSetting">完成</a>
</body></html>
