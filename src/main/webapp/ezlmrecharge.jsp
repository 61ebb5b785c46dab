<%@ page import="com.vs.ezlichttp.EzLicHttpServlet" %>
<html>
<head><title>Recharge a license key</title></head>
<body>
<h1>Recharge a license key</h1>
<% Throwable cause = (Throwable) request.getAttribute("exceptionObject"); %>
<% if (cause != null) { %>
<p><%= EzLicHttpServlet.makeErrorString("The license key could not be recharged", cause) %></p>
<% } else if ("SUCCESS".equals(request.getAttribute("RECHARGE_STATUS"))) { %>
<p>The license key was recharged successfully.</p>
<% } %>
<form method="post" action="ezlichttp">
<input type="hidden" name="Operation" value="recharge">
<input type="hidden" name="isformpost" value="true">
<p>ISV user name: <input name="ISVUserName"></p>
<p>License key: <textarea name="NewLicenseKey" rows="4" cols="80"></textarea></p>
<p><input type="submit" value="Recharge"></p>
</form>
</body>
</html>
