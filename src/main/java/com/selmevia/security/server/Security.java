package com.selmevia.security.server;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.server.realm.WebServiceRealm;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * Logs the current Shiro subject in and out, and answers the web service with what the realm
 * knows of a user.
 */
public class Security {

	private WebServiceRealm realm;

	/**
	 * Shiro's AuthenticationException, such as UnknownAccountException, propagates.
	 */
	public void login(String ipAddress, String username, String password) {
		SecurityUtils.getSubject().login(new UsernamePasswordToken(username, password, ipAddress));
	}

	public void logout(HttpServletRequest request) {
		SecurityUtils.getSubject().logout();
	}

	public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password) {
		return webServiceLogin(ipAddress, username, password, false);
	}

	/**
	 * A failed login answers authenticated false with its message. A super user must hold the
	 * Admin role.
	 */
	public LunaAuthenticationInfo webServiceLogin(String ipAddress, String username, String password, boolean superUser) {
		LunaAuthenticationInfo info = new LunaAuthenticationInfo();
		try {
			login(ipAddress, username, password);
		} catch (AuthenticationException e) {
			info.setMessage(e.getMessage());
			return info;
		}
		if (superUser && !SecurityUtils.getSubject().hasRole("Admin")) {
			info.setMessage(username + " is not a super user");
			return info;
		}
		info = webServiceLunaAuthenticationInfo(ipAddress, username);
		info.setAuthenticated(true);
		return info;
	}

	/**
	 * Needs no password. Null for an unknown user.
	 */
	public LunaAuthenticationInfo webServiceLunaAuthenticationInfo(String ipAddress, String username) {
		User user = realm.getUser(username);
		if (user == null) {
			return null;
		}
		LunaAuthenticationInfo info = new LunaAuthenticationInfo();
		info.setUsername(username);
		info.setUser(user);
		return info;
	}

	public LunaAuthorizationInfo webServiceLunaAuthorizationInfo(String username, int credentialsId) {
		return realm.getLunaAuthorizationInfo(username, credentialsId);
	}

	public void setRealm(WebServiceRealm realm) {
		this.realm = realm;
	}
}
