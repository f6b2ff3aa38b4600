/*
 * Authenticates and authorizes a client application's users by calling the security server over
 * HTTP rather than reading a database. Login posts the user's token as XML to /service/authc and
 * turns the answer into Shiro authentication info. Role checks fetch /service/authz/{user},
 * sending the super user's name and password in an Authc header. The server URL and super user
 * credentials must be set before either call. Answers land in Shiro's caches, which
 * clearAllAuthorizationCache empties for authorization.
 */
package com.selmevia.security.client.realm;

import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.realm.LunaRealm;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

/**
 * The realm a client application configures to authenticate and authorize its users through
 * the security server at serverUrl. Authorization is read with the super user's credentials.
 */
public class WebServiceClientRealm extends LunaRealm {

	/**
	 * Replaceable through setRestTemplate, as the test does to route calls into a mock server.
	 */
	private RestTemplate restTemplate = new RestTemplate();
	private String serverUrl;
	private String superUsername;
	private String superPassword;

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
		UsernamePasswordToken upToken = (UsernamePasswordToken) token;
		LunaToken lunaToken = new LunaToken();
		lunaToken.setUsername(upToken.getUsername());
		lunaToken.setPassword(new String(upToken.getPassword()));
		lunaToken.setIpAddress(upToken.getHost());
		// The server answers a failed login with authenticated false and a message rather than an
		// error status, so both a missing body and that flag are checked below.
		LunaAuthenticationInfo info = restTemplate.postForObject(serverUrl + "/service/authc", lunaToken, LunaAuthenticationInfo.class);
		if (info == null || !info.isAuthenticated()) {
			throw new AuthenticationException(info == null ? null : info.getMessage());
		}
		// The credentials returned are the token's own password, so Shiro's matcher compares it
		// with itself and passes; the server's answer above is what decides the login.
		return new SimpleAuthenticationInfo(info.getUsername(), upToken.getPassword(), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		HttpHeaders headers = new HttpHeaders();
		// Base64 of "name:password" for the super user; the server reveals authorization only to
		// an authenticated admin.
		headers.set("Authc", Base64.encodeToString((superUsername + ":" + superPassword).getBytes()));
		// RestTemplate fills the {user} placeholder with the principal and encodes it into the
		// path.
		return restTemplate.exchange(serverUrl + "/service/authz/{user}", HttpMethod.GET, new HttpEntity<>(headers),
				LunaAuthorizationInfo.class, getAvailablePrincipal(principals)).getBody();
	}

	public void clearAllAuthorizationCache() {
		getAuthorizationCache().clear();
	}

	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}
	public void setSuperUsername(String superUsername) {
		this.superUsername = superUsername;
	}
	public void setSuperPassword(String superPassword) {
		this.superPassword = superPassword;
	}
}
