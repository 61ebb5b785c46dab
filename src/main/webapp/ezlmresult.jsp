<%@ page import="com.vs.ezlichttp.EzLicHttpServlet" %>
<html>
<head><title>License key</title></head>
<body>
<% Throwable cause = (Throwable) request.getAttribute("exceptionObject"); %>
<% if (cause != null) { %>
<p><%= EzLicHttpServlet.makeErrorString("The request failed", cause) %></p>
<% } else { %>
<h1>License key</h1>
<pre><%= request.getAttribute("licenseKey") %></pre>
<p>Key file: <%= request.getAttribute("licenseKeyFilePath") %></p>
<% } %>
</body>
</html>
