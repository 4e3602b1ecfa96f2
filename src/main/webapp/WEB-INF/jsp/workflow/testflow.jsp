<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// testflow: 测试流程; previewfrom (没有 wfModule): 表单预览; 都显示表单本身
	WfModule m = (WfModule) request.getAttribute("wfModule");
	FormBase f = (FormBase) request.getAttribute("formBase");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程测试</title></head><body>
<% if (m != null) { %>
<h3>测试流程: <%= h(m.getCaption()) %> (<%= h(request.getAttribute("typename")) %>)</h3>
测试流程 id <%= h(request.getAttribute("fId")) %><br>
<% } %>
表单: <%= f == null ? "" : h(f.getFname()) %><br>
<%= f != null && f.getHtml() != null ? f.getHtml() : "" %>
<% if (m != null) { %>
<button onclick="post('method=finishedTest&wfModuleId=<%= h(request.getAttribute("moudleId")) %>', function(text) {
	document.getElementById('result').textContent = text; })">完成测试</button><pre id="result"></pre>
<% } %>
</body></html>
