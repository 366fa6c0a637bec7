package com.privaria.sso.bean;

import java.io.Serializable;

public class TblUserApplicationDetails implements Serializable {

	private static final long serialVersionUID = 3741603982383516983L;
	
	private TblClientApplication tblClientApplication;
	
	public TblClientApplication getTblClientApplication() {
		return tblClientApplication;
	}
	public void setTblClientApplication(TblClientApplication tblClientApplication) {
		this.tblClientApplication = tblClientApplication;
	}
}
