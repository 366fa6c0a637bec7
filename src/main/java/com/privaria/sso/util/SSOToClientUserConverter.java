package com.privaria.sso.util;

import com.privaria.sso.bean.TblUser;

import javax.servlet.http.HttpServletRequest;

/**
 * Implemented by a client application and named in sso.converter.class:
 * turns the SSO user into the client application's own user.
 */
public interface SSOToClientUserConverter {

	Object convert(HttpServletRequest req, TblUser user);
}
