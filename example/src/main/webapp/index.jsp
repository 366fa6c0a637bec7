<%@ page import="com.privaria.sso.filter.SSOFilter, com.privaria.sso.bean.*" %>
<% TblUser user = (TblUser) session.getAttribute("_sso_user"); %>
<html><body>
<p>Signed in as <%= user.getUsername() %>; app user: <%= session.getAttribute("appUser") %> (<a href="logout.jsp">sign out</a>)</p>
<p>Client <%= SSOFilter.getClientCode() %>, SSO server <%= SSOFilter.getSSOIPAddress() %></p>
<p>Roles of <%= request.getParameter("clientCd") == null ? SSOFilter.getClientCode() : request.getParameter("clientCd") %>:</p>
<ul>
<% for (TblClientApplicationRole role : SSOFilter.getApplicationRoleList(request, response, request.getParameter("clientCd"), false)) { %>
<li><%= role.getRoleCd() %>: <%= role.getRoleName() %></li>
<% } %>
</ul>
<form>Roles of client <input name="clientCd"> <button>Show</button></form>
<form>Look up user <input name="username"> <button>Find</button></form>
<% if (request.getParameter("username") != null) {
	Object found = SSOFilter.getUserByUsername(request.getParameter("username"), request, response); %>
<p>Found: <%= found == null ? "not found" : found %></p>
<% } %>
</body></html>
