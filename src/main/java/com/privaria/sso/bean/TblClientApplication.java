/*
 * Serializable holder for a client application's code, name, IP address, hostname and home URL,
 * with one plain getter and setter per field and no validation, so any field may be null.
 */
package com.privaria.sso.bean;

import java.io.Serializable;

public class TblClientApplication implements Serializable {

	/**
	 * Fixed serialization version; changing it stops instances serialized with the old value, such
	 * as ones kept in a persisted session, from being read back.
	 */
	private static final long serialVersionUID = 259063925003192680L;
	
	private String clientCd;
	private String clientName;
	private String clientIpAddress;
	private String clientHostname;
	private String clientHomeUrl;
	
	public String getClientCd() {
		return clientCd;
	}
	public void setClientCd(String clientCd) {
		this.clientCd = clientCd;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	public String getClientIpAddress() {
		return clientIpAddress;
	}
	public void setClientIpAddress(String clientIpAddress) {
		this.clientIpAddress = clientIpAddress;
	}
	public String getClientHostname() {
		return clientHostname;
	}
	public void setClientHostname(String clientHostname) {
		this.clientHostname = clientHostname;
	}
	public String getClientHomeUrl() {
		return clientHomeUrl;
	}
	public void setClientHomeUrl(String clientHomeUrl) {
		this.clientHomeUrl = clientHomeUrl;
	}	
}
