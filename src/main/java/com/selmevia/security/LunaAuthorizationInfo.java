/*
 * Carries a user's role names and permission strings both as Shiro authorization info and as the
 * XML answer of the authz endpoint. Both sets start empty, and the setters replace them outright.
 */
package com.selmevia.security;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;

/**
 * Marshalled as the <authorization> element that the authz endpoint returns.
 */
@XmlRootElement(name="authorization")
public class LunaAuthorizationInfo implements AuthorizationInfo, Serializable {
	private static final long serialVersionUID = 700L;

	protected Set<String> roles = new HashSet<>();
	protected Set<String> stringPermissions = new HashSet<>();

	public Set<String> getRoles() {
		return roles;
	}
	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}
	public Set<String> getStringPermissions() {
		return stringPermissions;
	}
	public void setStringPermissions(Set<String> stringPermissions) {
		this.stringPermissions = stringPermissions;
	}
	/**
	 * JAXB leaves this out of the XML. Object permissions are never filled here, so only the
	 * string sets carry permissions.
	 */
	@XmlTransient
	public Collection<Permission> getObjectPermissions() {
		return null;
	}
}
