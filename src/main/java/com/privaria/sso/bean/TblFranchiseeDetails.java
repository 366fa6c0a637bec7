package com.privaria.sso.bean;

import java.io.Serializable;

public class TblFranchiseeDetails implements Serializable {

	private static final long serialVersionUID = 7674918311415852851L;
	
	private String franchiseeCd;
	private String franchiseeName;
	
	public String getFranchiseeCd() {
		return franchiseeCd;
	}
	public void setFranchiseeCd(String franchiseeCd) {
		this.franchiseeCd = franchiseeCd;
	}
	public String getFranchiseeName() {
		return franchiseeName;
	}
	public void setFranchiseeName(String franchiseeName) {
		this.franchiseeName = franchiseeName;
	}
}
