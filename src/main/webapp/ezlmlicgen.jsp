<%@ page import="com.vs.ezlichttp.EzLicHttpServlet" %>
<html>
<head><title>Generate a license key</title></head>
<body>
<h1>Generate a license key</h1>
<% Throwable cause = (Throwable) request.getAttribute("exceptionObject"); %>
<% if (cause != null) { %>
<p><%= EzLicHttpServlet.makeErrorString("The license key could not be generated", cause) %></p>
<% } %>
<form method="post" action="ezlichttp">
<input type="hidden" name="Operation" value="generate">
<input type="hidden" name="isformpost" value="true">
<p>ISV user name: <input name="ISVUserName"></p>
<p>Product application password: <input type="password" name="ProductApplicationPassword"></p>
<p>User host net name: <input name="UserHostNetName"></p>
<p>Product name: <input name="ProductName"></p>
<p>Customer name: <input name="CustomerName"></p>
<p>License model: <select name="LicenseModel"><option>user</option><option>server</option></select></p>
<p>License type: <select name="LicenseType">
<option>license to user</option><option>license for machine</option><option>floating license</option>
<option>concurrent users limit</option><option>named role limit</option><option>cpu count limit</option><option>cpu mhz limit</option>
</select></p>
<p>Custom key: <input name="CustomKey"></p>
<p>Custom cookie: <input name="CustomCookie"></p>
<p>Service (floating license): <input name="Service"></p>
<p>Options: <input name="OptionString"></p>
<p>Floating users, role users, CPUs or MHz: <input name="FloatingUserRoleCPUMHZ"></p>
<p><input type="checkbox" name="OSCheck" value="true"> OS check</p>
<p><input type="checkbox" name="TimeLimited" value="true"> Time limited, days: <input name="LicenseDays"></p>
<p><input type="checkbox" name="UsageLimited" value="true"> Usage limited, uses: <input name="LicenseUses"></p>
<p><input type="submit" value="Generate"></p>
</form>
</body>
</html>
