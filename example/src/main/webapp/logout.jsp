<% session.invalidate(); response.sendRedirect(com.privaria.sso.filter.SSOFilter.getLogoutURL()); %>
