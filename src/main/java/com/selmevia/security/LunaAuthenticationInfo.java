/*
 * Carries the outcome of a login as a JAXB root element named authentication, holding the
 * username, an authenticated flag, a message and the matching User. Callers fill it through the
 * setters, and when it is marshalled to XML the user element passes through UserXmlAdapter, so
 * only a reduced copy of the User is written.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name="authentication")
public class LunaAuthenticationInfo implements Serializable {
	private static final long serialVersionUID = 700L;
	
	protected String username = null;
	protected boolean authenticated = false;
	protected String message = null;
	protected User user = null;
	
	@XmlElement(name="username")
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public boolean isAuthenticated() {
		return authenticated;
	}
	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * The adapter writes a new User holding only the username, credentials id, authenticator type
	 * and id instead of the full object.
	 */
	@XmlElement(name="user")
	@XmlJavaTypeAdapter(UserXmlAdapter.class)
	public User getUser() {
		return user;
	}
	
	public void setUser(User user) {
		this.user = user;
	}
}
