<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %><%
	// showAdvanceForm / showAdvanceFormWithRights (rights=1): formHtml 为表单的 html; 按权限显示时每个字段带 c_right
	// (1 只读, 2 可编辑, 3 必填, 4 隐藏)
	Object formHtml = request.getAttribute("formHtml");
%><%= formHtml == null ? "<p>表单不存在</p>" : formHtml %>
<script>
document.querySelectorAll('[c_right]').forEach(function(e) {
	var r = e.getAttribute('c_right'), inputs = e.matches('input,select,textarea') ? [e] : e.querySelectorAll('input,select,textarea');
	inputs.forEach(function(i) {
		if (r == '1') { i.readOnly = true; i.disabled = i.tagName == 'SELECT'; }
		if (r == '3') i.required = true;
	});
	if (r == '4') e.style.display = 'none';
});
</script>
