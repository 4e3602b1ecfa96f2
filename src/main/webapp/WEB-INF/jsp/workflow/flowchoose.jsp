<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// flowchoose: 按类型选择流程模板
	List<?> wfTypes = (List<?>) request.getAttribute("wfTypes");
	List<?> wfAnswers = (List<?>) request.getAttribute("wfAnswers");
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>选择流程</title>
<script>
function load() {
	post('method=getWfModules', function(text) {
		var html = '';
		JSON.parse(text).forEach(function(m) {
			html += '<option value="' + h(m.fid) + '" data-type="' + h(m.typeId) + '">' + h(m.caption) + '</option>';
		});
		document.forms[0].flowid.innerHTML = html;
		document.forms[0].flowid.value = '<%= StringEscapeUtils.escapeJavaScript((String) request.getAttribute("flowid")) %>';
	});
}
</script></head><body onload="load()">
<h3>选择流程</h3>
当前: <%= h(request.getAttribute("flowname")) %>
<form>类型 <select name="wfType"><% for (Object o : wfTypes) { WfType t = (WfType) o; %>
<option value="<%= h(t.getFid()) %>"><%= h(t.getFname()) %></option><% } %></select>
流程 <select name="flowid"></select></form>
审批意见: <% for (Object o : wfAnswers) { WfAnswer a = (WfAnswer) o; %><%= h(a.getItemtitle()) %> <% } %>
</body></html>
