package com.privaria.sso.bean;

import java.io.Serializable;

public class TblClientApplicationRole implements Serializable {

	private static final long serialVersionUID = 8842514861359412280L;
	
	private String roleCd;
	private String roleName;
	
	public String getRoleCd() {
		return roleCd;
	}
	public void setRoleCd(String roleCd) {
		this.roleCd = roleCd;
	}
	public String getRoleName() {
		return roleName;
	}
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
