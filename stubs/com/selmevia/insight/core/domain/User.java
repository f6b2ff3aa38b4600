// Stand-in for the user domain class of the product whose database holds the users; it is not served here.
package com.selmevia.insight.core.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="user")
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String username;
	private int credentialsId;
	private String authenticatorType;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public int getCredentialsId() {
		return credentialsId;
	}
	public void setCredentialsId(int credentialsId) {
		this.credentialsId = credentialsId;
	}
	public String getAuthenticatorType() {
		return authenticatorType;
	}
	public void setAuthenticatorType(String authenticatorType) {
		this.authenticatorType = authenticatorType;
	}
}
