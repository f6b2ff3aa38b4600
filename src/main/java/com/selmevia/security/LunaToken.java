package com.selmevia.security;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Backs the login form and is the XML body of the authc and cache endpoints.
 */
@XmlRootElement(name="token")
public class LunaToken implements Serializable {
	private static final long serialVersionUID = 700L;

	protected String username = null;
	protected String password = null;
	protected String ipAddress = null;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
}
