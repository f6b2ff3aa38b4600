/*
 * Exposes the remote authentication and authorization services as REST endpoints. XML bodies are
 * unmarshalled into a LunaToken with the "securityMarshaller" Jaxb2Marshaller, and the credentials
 * are passed to Security.webServiceLogin, which returns a LunaAuthenticationInfo. The user and
 * authz endpoints require super user credentials in the Authc header.
 * getLunaAuthenticationInfoBySuperUser checks these before it looks up the named user. The cache
 * endpoints first log in with the posted token and then, if the current Shiro subject is
 * authenticated, walk the security manager's realms to clear their caches.
 */
package com.selmevia.security.web;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthenticationInfo;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.LunaToken;
import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.realm.LunaRealm;
import com.selmevia.security.server.Security;
import com.selmevia.security.server.realm.WebServiceRealm;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collection;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class LunaWebServiceController {
	
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * The same marshaller reads token bodies and writes the debug XML for the authc response.
	 */
	@Autowired
	@Qualifier("securityMarshaller")
	private Jaxb2Marshaller jaxb2Marshaller = null;
	
	@Autowired
	private Security lunaSecurity;

	@RequestMapping(value = "/**/service/authc", method = RequestMethod.POST, produces="application/xml")
	public @ResponseBody LunaAuthenticationInfo authc(@RequestBody String body) {
		Source source = new StreamSource(new StringReader(body));
		LunaToken lunaToken = null;
		// An unmarshal failure is only printed, which leaves lunaToken null. The login call below
		// then throws, and the outer catch turns that into a 401.
		try {
			lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
		} catch (Exception e) {
			e.printStackTrace();
		}

		LunaAuthenticationInfo authcInfo = null;
		try {
			// Any exception from the login, including one caused by a missing token, becomes a 401
			// "Authentication failed" response.
			authcInfo = lunaSecurity.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());
			try {
				// This marshal only prints the response XML to standard output. A failure here is
				// printed and does not change what is returned.
				StringWriter sw = new StringWriter();
				jaxb2Marshaller.marshal(authcInfo, new StreamResult(sw));
				System.out.println("=== Server marshalled XML ===");
				System.out.println(sw.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			logger.error("Authentication error", e);
			throw new ResponseStatusException(HttpStatus.UNAUTHORIZED,
				    "Authentication failed");
		}
		logger.debug("authc(..): username = " + lunaToken.getUsername());
		return authcInfo;
	}

	@RequestMapping(value = "/**/service/authz/{user}", method = RequestMethod.GET, headers="Accept=application/xml, application/json")
	public @ResponseBody LunaAuthorizationInfo authz(@RequestHeader("Authc") String authcStr, @PathVariable String user) {
		// before getting authz of the user, we need to authenticate a super user
		LunaAuthorizationInfo lunaAuthorizationInfo = new LunaAuthorizationInfo();
		
		// A null result covers both a failed super user check and an unknown user. Either one
		// yields the empty LunaAuthorizationInfo created above rather than an error status.
		LunaAuthenticationInfo userAuthcInfo = getLunaAuthenticationInfoBySuperUser(authcStr, user);
		User userForAuthz = userAuthcInfo != null ? userAuthcInfo.getUser() : null;
		
		if (userForAuthz != null) {
			// Authorization is looked up by the username and credentials id of the found user, not
			// by the raw path value.
			lunaAuthorizationInfo = lunaSecurity.webServiceLunaAuthorizationInfo(userForAuthz.getUsername(), userForAuthz.getCredentialsId());
		}
		return lunaAuthorizationInfo;
	}
	
	@RequestMapping(value = "/**/service/{user}", method = RequestMethod.GET, headers="Accept=application/xml, application/json")
	public @ResponseBody User user(@RequestHeader("Authc") String authcStr, @PathVariable String user) {
		logger.debug("/service/{user}: username = " + user);
		LunaAuthenticationInfo info = getLunaAuthenticationInfoBySuperUser(authcStr, user);
		logger.debug("user(), info is null? " + (info == null ? "yes" : "no " + info.getUsername()));
		// When the super user check fails, the response body is null rather than an error status.
		User userObj = info != null ? info.getUser() : null;
		logger.debug("userObj is null? " + (userObj == null ? "yes" : "no " + userObj.getId()));
		return userObj;
	}
	
	protected LunaAuthenticationInfo getLunaAuthenticationInfoBySuperUser(String authcStr, String user) {
		logger.debug("authz(..): username = " + user);
		
		// the Authc header carries Base64 encoded "user:password" of the super user
		String authUser = null;
		String authPassword = null;
		if (authcStr != null) {
			// For example "YWUkaM59x0YpbvG0" decodes to "admin:secret" and splits at the first colon
			// into "admin" and "secret". A value without a colon leaves both null.
			authcStr = Base64.decodeToString(authcStr);
			// The limit of 2 keeps later colons in the password, so "admin:a:b" gives user "admin"
			// and password "a:b".
			String[] authArrays = authcStr.split(":", 2);
			if (authArrays != null && authArrays.length > 1) {
				authUser = authArrays[0];
				authPassword = authArrays[1];
			}
		}
		
		// The target user is checked only after the header has been decoded, and a missing user
		// stops the request before any login is attempted.
		if (user == null) {
			logger.error("authz(..): user is not specified.");
			return null;
		}
		
		if (authUser == null || authPassword == null) {
			logger.error("authz(..): authUser and authPassword are not specified.");
			return null;
		}
		
		// The super user logs in through the four-argument overload with no IP address and the
		// flag set to true.
		LunaAuthenticationInfo authcInfo = lunaSecurity.webServiceLogin(null, authUser, authPassword, true);
		logger.debug("authcInfo is null? " + (authcInfo == null ? "yes" : "no"));

		// Only an authenticated super user gets past this point. The target user is then looked up
		// by name alone, without that user's password.
		if (authcInfo.isAuthenticated() == false) {
			logger.error("authz(..): authUser authentication failed for user = " + authUser);
			return null;
		}
		
		LunaAuthenticationInfo userAuthcInfo = lunaSecurity.webServiceLunaAuthenticationInfo(null, user);
		
		logger.debug("userAuthcInfo is null? " + (userAuthcInfo == null ? "yes" : "no " + userAuthcInfo.getUsername()));
		return userAuthcInfo;
	}
	
	/**
	 * No method is given, so this mapping answers every HTTP method on the path.
	 */
	@RequestMapping(value = "/**/service/cache/authz/purge", headers="Accept=application/xml, application/json")
	public @ResponseBody LunaAuthenticationInfo clearAuthzCache(@RequestBody String body) {
		Source source = new StreamSource(new StringReader(body));
		LunaToken lunaToken = null;
		try {
			lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The body is not a token", e);
		}

		// Unlike authc, a login exception is not caught here and propagates out of the handler.
		LunaAuthenticationInfo authcInfo = lunaSecurity.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());
		// Clearing depends on the Shiro subject bound to the current thread being authenticated,
		// not on the returned authcInfo.
		Subject subject = SecurityUtils.getSubject();
		logger.debug("username = " + subject.getPrincipal() + ", authenticated = " + subject.isAuthenticated());
		if(subject.isAuthenticated()) {
			// The cast requires the configured security manager to be a DefaultWebSecurityManager.
			DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
			Collection<Realm> realms = manager.getRealms();
			for(Realm r : realms) {
				// WebServiceRealm and WebServiceClientRealm each clear all of their cached
				// authorization through their own methods, and other realm types are left alone.
				if(r instanceof WebServiceRealm) {
					((WebServiceRealm)r).clearAllCachedAuthorizationInfo();
				} else if(r instanceof WebServiceClientRealm) {
					((WebServiceClientRealm)r).clearAllAuthorizationCache();
				}
			}
		}
		return authcInfo;
	}
	
	@RequestMapping(value = "/**/service/cache/authc/{user}", method = RequestMethod.POST, headers="Accept=application/xml, application/json")
	public @ResponseBody LunaAuthenticationInfo clearAuthcCache(@RequestBody String body, @PathVariable String user) {
		Source source = new StreamSource(new StringReader(body));
		LunaToken lunaToken = null;
		// The path user serves as both the principal and the realm name of the collection whose
		// cached authentication is cleared.
		SimplePrincipalCollection principals = new SimplePrincipalCollection(user, user);
		try {
			lunaToken = (LunaToken) jaxb2Marshaller.unmarshal(source);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "The body is not a token", e);
		}

		LunaAuthenticationInfo authcInfo = lunaSecurity.webServiceLogin(lunaToken.getIpAddress(), lunaToken.getUsername(), lunaToken.getPassword());
		Subject subject = SecurityUtils.getSubject();
		logger.debug("username = " + subject.getPrincipal() + ", authenticated = " + subject.isAuthenticated());
		if(subject.isAuthenticated()) {
			DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
			Collection<Realm> realms = manager.getRealms();
			for(Realm r : realms) {
				// Only WebServiceRealm instances have their authentication cache cleared, and only
				// for the one principal built from the path.
				if(r instanceof WebServiceRealm) {
					((WebServiceRealm)r).clearAuthenticationCache(principals);
				}
			}
		}
		return authcInfo;
	}
	
	@RequestMapping(value = "/**/service/checkSsl", method = RequestMethod.GET)
	public @ResponseBody Boolean isSslEnabled() {
		// The result stays false when no LunaRealm is configured. Because of the break, only the
		// first LunaRealm found is consulted.
		boolean sslEnabled = false;
		DefaultWebSecurityManager manager = (DefaultWebSecurityManager)SecurityUtils.getSecurityManager();
		Collection<Realm> realms = manager.getRealms();
		for(Realm r : realms) {
			if(r instanceof LunaRealm) {
				sslEnabled = ((LunaRealm) r).isSslEnabled();
				break;
			}
		}
		return sslEnabled;
	}
	
	public void setJaxb2Marshaller(Jaxb2Marshaller jaxb2Marshaller) {
		this.jaxb2Marshaller = jaxb2Marshaller;
	}
	
	public void setLunaSecurity(Security lunaSecurity) {
		this.lunaSecurity = lunaSecurity;
	}
}
