<%@ page pageEncoding="UTF-8" %><%@ include file="common.jspf" %><%
	// formviewshow: 查看表单; webFormPreview (preview=1): 预览编辑中的表单 HTML(参数 html)
	FormBase f = (FormBase) request.getAttribute("formBase");
	String html = request.getParameter("preview") != null ? request.getParameter("html") : f == null ? null : f.getHtml();
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>表单</title></head><body>
<h3><%= f == null ? "表单预览" : h(f.getFname()) %></h3>
<%= html == null ? "" : html %>
</body></html>
