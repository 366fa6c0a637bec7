/*
 * Serializable user record with an integer id, a username, one user-details object, one
 * franchisee-details object and a list of per-application details, all behind plain getters and
 * setters. SSOFilter builds it from profile and user JSON replies through Jackson, which matches
 * JSON properties to these getter and setter names.
 */
package com.privaria.sso.bean;

import java.io.Serializable;
import java.util.List;

public class TblUser implements Serializable {

	private static final long serialVersionUID = 9199492780224484024L;
	private int userId;
	private String username;
	private TblUserDetails tblUserDetails;
	private TblFranchiseeDetails tblFranchiseeDetails;
	/**
	 * Stored as given, not copied, and left null when the JSON has no matching property.
	 */
	private List<TblUserApplicationDetails> tblUserApplicationDetails;
	
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public TblUserDetails getTblUserDetails() {
		return tblUserDetails;
	}
	public void setTblUserDetails(TblUserDetails tblUserDetails) {
		this.tblUserDetails = tblUserDetails;
	}
	public TblFranchiseeDetails getTblFranchiseeDetails() {
		return tblFranchiseeDetails;
	}
	public void setTblFranchiseeDetails(TblFranchiseeDetails tblFranchiseeDetails) {
		this.tblFranchiseeDetails = tblFranchiseeDetails;
	}
	public List<TblUserApplicationDetails> getTblUserApplicationDetails() {
		return tblUserApplicationDetails;
	}
	public void setTblUserApplicationDetails(List<TblUserApplicationDetails> tblUserApplicationDetails) {
		this.tblUserApplicationDetails = tblUserApplicationDetails;
	}	
	
	
	
}
