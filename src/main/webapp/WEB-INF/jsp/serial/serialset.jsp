<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.e3.orm.e3.SerialBase,com.e3.orm.e3.SerialItem,org.apache.commons.lang.StringEscapeUtils" %><%!
	static String v(Object o) {
		return o == null ? "" : StringEscapeUtils.escapeHtml(String.valueOf(o));
	}
%><%
	// 新建(newSerial)时只有 fid; 编辑(editSerial)时另有 SerialBase 和 SerialItem
	SerialBase serialBase = (SerialBase) request.getAttribute("SerialBase");
	List<?> items = (List<?>) request.getAttribute("SerialItem");
	String[] types = { "-1 固定值", "0 分隔符", "1 年", "2 月", "3 日", "4 时", "5 分", "6 计数(逐位)", "7 计数(逐位)", "8 计数(整数)", "9 唯一标识" };
	StringBuilder rows = new StringBuilder();
	int n = items == null || items.isEmpty() ? 3 : items.size();
	for (int i = 0; i < n; i++) {
		SerialItem item = items == null || i >= items.size() ? null : (SerialItem) items.get(i);
		rows.append("<tr><td><select name=\"fType\">");
		for (String t : types) {
			String code = t.substring(0, t.indexOf(' '));
			boolean selected = item != null && item.getSnType() != null && code.equals(item.getSnType().toString());
			rows.append("<option value=\"").append(code).append('"').append(selected ? " selected" : "").append('>').append(t).append("</option>");
		}
		rows.append("</select></td>");
		rows.append("<td><input name=\"fLen\" size=\"3\" value=\"").append(item == null ? "" : v(item.getSnLength())).append("\"></td>");
		rows.append("<td><input name=\"fMin\" size=\"8\" value=\"").append(item == null ? "" : v(item.getMinValue())).append("\"></td>");
		rows.append("<td><input name=\"fMax\" size=\"8\" value=\"").append(item == null ? "" : v(item.getMaxValue())).append("\"></td>");
		rows.append("<td><input name=\"fVal\" size=\"8\" value=\"").append(item == null ? "" : v(item.getCurrentValue())).append("\"></td>");
		rows.append("<td><input name=\"fMemo\" value=\"").append(item == null ? "" : v(item.getFmemo())).append("\"></td></tr>");
	}
	String name = serialBase == null ? "" : v(serialBase.getFname());
	boolean issued = serialBase == null || serialBase.getFstatus() != 0;
%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>流水号</title>
<script>
function post(query, done) {
	var x = new XMLHttpRequest();
	x.open('POST', 'serial.do');
	x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	x.onload = function() { done(x.responseText); };
	x.send(query);
}
// 各项的同名字段以 | 连成一个参数; 空值以 0 占位, 以免后面的值错位
function join(f, field) {
	var list = f.querySelectorAll('[name=' + field + ']'), out = [];
	for (var i = 0; i < list.length; i++) out.push(list[i].value.replace(/\|/g, '') || '0');
	return encodeURIComponent(out.join('|'));
}
function addRow() {
	var rows = document.getElementById('items').rows;
	var row = rows[rows.length - 1].cloneNode(true);
	row.querySelectorAll('input').forEach(function(i) { i.value = ''; });
	rows[0].parentNode.appendChild(row);
	return false;
}
function save() {
	var f = document.forms[0], q = 'fid=' + encodeURIComponent(f.fid.value);
	post('method=checkSerialName&' + q + '&name=' + encodeURIComponent(f.fName.value), function(text) {
		if (text.indexOf('true') < 0) { alert('名称已存在'); return; }
		post('method=' + f.method.value + '&' + q + '&fName=' + encodeURIComponent(f.fName.value)
			+ '&issue=' + f.issue.checked + '&fTypes=' + join(f, 'fType') + '&fLens=' + join(f, 'fLen')
			+ '&fMins=' + join(f, 'fMin') + '&fMaxs=' + join(f, 'fMax') + '&fVals=' + join(f, 'fVal')
			+ '&fMemos=' + join(f, 'fMemo'), function(text) {
			if (text.indexOf('true') < 0) alert('保存失败'); else location = 'serial.do?method=toSerialList';
		});
	});
	return false;
}
</script></head>
<body>
<h3><%= serialBase == null ? "新建流水号" : "编辑流水号" %></h3>
<form onsubmit="return save()">
	<input type="hidden" name="method" value="<%= serialBase == null ? "saveSerial" : "updateSerial" %>">
	<input type="hidden" name="fid" value="<%= v(request.getAttribute("fid")) %>">
	名称 <input name="fName" value="<%= name %>">
	<label><input type="checkbox" name="issue"<%= issued ? " checked" : "" %>> 发布</label><br>
	<table id="items" border="1"><tr><th>类型</th><th>长度</th><th>最小值</th><th>最大值</th><th>当前值</th><th>说明</th></tr>
	<%= rows %></table>
	<a href="#" onclick="return addRow()">加一项</a><br>
	<input type="submit" value="保存"> <a href="serial.do?method=toSerialList">返回</a>
</form>
</body></html>
