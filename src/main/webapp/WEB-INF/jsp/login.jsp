<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>E3 登录</title></head>
<body>
<h3>E3 管理登录</h3>
<p style="color:red">${message}</p>
<form method="post" action="login.do">
	帐号 <input name="account" value="admin"><br>
	口令 <input name="password" type="password"><br>
	<input type="submit" value="登录">
</form>
</body></html>
