<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// steptwo, edittwo (edit=1), editt6two (t6=1): 第二步, 表单字段
	boolean edit = request.getParameter("edit") != null, t6 = request.getParameter("t6") != null;
	String fId = (String) request.getAttribute("moudleId");
	String fields = t6 ? "method=getT6FormFieldsList&moduleId=" + fId + "&acct_info=" + request.getAttribute("acct_info")
			: "method=getFlowFormFieldsList&formId=" + request.getAttribute("formId");
	String next = t6 ? "editT6StepThree" : edit ? "editStepThree" : "goStepThree";
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流程模板 第二步</title>
<script>
function load() {
	post('<%= StringEscapeUtils.escapeJavaScript(fields) %>', function(text) {
		if (text.indexOf('{success:false}') == 0) { alert('读取失败'); return; }
		var r = eval('(' + text + ')'), s = '';
		for (var i = 0; i < r.length; i++) s += r[i].name + ' ' + r[i].type + '\n';
		document.getElementById('fields').textContent = s;
	});
}
</script></head><body onload="load()">
<h3>流程模板: 第二步 表单字段</h3>
<pre id="fields"></pre>
<a href="workFlowSet.do?<%= h("method=" + next + "&fId=" + fId + "&fromPage=" + request.getAttribute("fromPage")) %>">下一步</a>
</body></html>
