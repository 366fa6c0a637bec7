package com.privaria.example;

import com.privaria.sso.bean.TblUser;
import com.privaria.sso.util.SSOToClientUserConverter;

import javax.servlet.http.HttpServletRequest;

/** Maps the SSO user to this app's own user: here a line of text. */
public class ExampleUserConverter implements SSOToClientUserConverter {

	@Override
	public Object convert(HttpServletRequest req, TblUser user) {
		return user.getUsername() + " (" + user.getTblUserDetails().getFirstName() + " " + user.getTblUserDetails().getLastName()
				+ ", " + user.getTblFranchiseeDetails().getFranchiseeName() + ")";
	}
}
