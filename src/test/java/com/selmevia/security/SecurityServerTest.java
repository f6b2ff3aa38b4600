/*
 * Exercises the security server end to end through its own Spring XML context, with the Shiro
 * filter in front and the configured data source behind. Covered are the login form and admin
 * menu, logout, the authc, authz and user service endpoints, both cache-clearing endpoints, the
 * SSL check, and the client realm calling the server through MockMvc. The context, realm and
 * caches are shared across tests, so every test that changes database rows or realm state restores
 * it in a finally block.
 */
package com.selmevia.security;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.selmevia.security.client.realm.WebServiceClientRealm;
import com.selmevia.security.server.realm.WebServiceRealm;
import com.selmevia.security.web.LunaWebServiceController;

import javax.servlet.Filter;
import javax.sql.DataSource;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.cache.MemoryConstrainedCacheManager;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.client.MockMvcClientHttpRequestFactory;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.WebApplicationContext;

/**
 * Every job through the application's own XML context, with the Shiro filter in front.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration
@ContextConfiguration("file:src/main/webapp/WEB-INF/security-servlet.xml")
public class SecurityServerTest {

	/**
	 * Session attribute Shiro sets once a subject has logged in; it tells a successful login that
	 * still shows the login view from a failed one.
	 */
	private static final String AUTHENTICATED = "org.apache.shiro.subject.support.DefaultSubjectContext_AUTHENTICATED_SESSION_KEY";

	@Autowired
	private WebApplicationContext context;
	@Autowired
	private WebServiceRealm realm;
	private MockMvc mvc;
	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		// Rebuilt per test so each request passes through the Shiro filter bean from the context.
		mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("shiroFilter", Filter.class)).build();
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
	}

	private ResultActions login(String username, String password) throws Exception {
		return mvc.perform(post("/login").param("username", username).param("password", password));
	}

	private ResultActions send(String url, String username, String password) throws Exception {
		// The XML body is built by plain concatenation, so names and passwords passed here must
		// not contain XML markup.
		return mvc.perform(post(url).contentType(MediaType.APPLICATION_XML)
				.content("<token><username>" + username + "</username><password>" + password + "</password></token>"));
	}

	private static MockHttpServletRequestBuilder read(String url, String authc) {
		// Sends Base64 of "name:password" as the Authc header the service endpoints read.
		return get(url).header("Authc", Base64.encodeToString(authc.getBytes()));
	}

	private static ResultMatcher authenticated(boolean value) throws Exception {
		return xpath("/authentication/authenticated").booleanValue(value);
	}

	@Test
	public void loginPageShowsTheForm() throws Exception {
		mvc.perform(get("/login")).andExpect(view().name("login")).andExpect(model().attributeExists("token"));
	}

	@Test
	public void onlyAnAdminReachesTheMenu() throws Exception {
		login("admin", "secret").andExpect(view().name("admin/menu"));
		// A plain user logs in but is sent back to the login view, because only an Admin reaches
		// the menu.
		login("user", "password").andExpect(view().name("login")).andExpect(request().sessionAttribute(AUTHENTICATED, true));
		for (String[] failed : new String[][] { { "nobody", "secret" }, { "admin", "wrong" }, { "", "" } }) {
			// An unknown user, a wrong password and empty fields all fail, leaving no
			// authenticated flag in the session.
			login(failed[0], failed[1]).andExpect(view().name("login")).andExpect(request().sessionAttribute(AUTHENTICATED, (Object) null));
		}
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		MockHttpSession session = (MockHttpSession) login("admin", "secret").andReturn().getRequest().getSession();
		mvc.perform(get("/logout").session(session)).andExpect(view().name("logout"));
		assertTrue(session.isInvalid());
	}

	@Test
	public void authcAnswersTheUserOrAFailure() throws Exception {
		send("/service/authc", "user", "password").andExpect(authenticated(true))
				.andExpect(xpath("/authentication/user/credentialsId").string("1")).andExpect(xpath("count(/authentication/user/*)").number(4.0));
		send("/service/authc", "user", "wrong").andExpect(authenticated(false)).andExpect(xpath("/authentication/message").exists());
		// A body without a token is refused with 401 rather than answered with authenticated
		// false.
		mvc.perform(post("/service/authc").content("<user/>")).andExpect(status().isUnauthorized());
	}

	@Test
	public void authzNeedsAnAdmin() throws Exception {
		mvc.perform(read("/service/authz/user", "admin:secret")).andExpect(xpath("/authorization/roles").string("User"))
				.andExpect(xpath("/authorization/stringPermissions").string("report:read"));
		for (String authc : new String[] { "user:password", "admin:wrong", "admin" }) {
			// A non-admin, a wrong password and a header with no colon each get an empty
			// authorization element.
			mvc.perform(read("/service/authz/user", authc)).andExpect(xpath("count(/authorization/*)").number(0.0));
		}
		// The admin's password contains a colon, so "root:se:cret" passes only if the header is
		// split at its first colon into root and se:cret.
		jdbc.update("insert into users values (3, 'root', 'se:cret', 1, 'local')");
		jdbc.update("insert into user_roles values ('root', 1, 'Admin')");
		try {
			mvc.perform(read("/service/authz/user", "root:se:cret")).andExpect(xpath("/authorization/roles").string("User"));
		} finally {
			jdbc.update("delete from user_roles where username = 'root'");
			jdbc.update("delete from users where username = 'root'");
		}
	}

	@Test
	public void userInXmlOrJson() throws Exception {
		mvc.perform(read("/service/user", "admin:secret")).andExpect(xpath("/user/id").string("2"));
		mvc.perform(read("/service/user", "admin:secret").accept(MediaType.APPLICATION_JSON))
				.andExpect(content().string("{\"id\":2,\"username\":\"user\",\"credentialsId\":1,\"authenticatorType\":\"local\"}"));
		// An unknown user yields an empty body, not an error.
		mvc.perform(read("/service/nobody", "admin:secret")).andExpect(content().string(""));
	}

	@Test
	public void purgeShowsANewRoleToLogins() throws Exception {
		// Purging needs an admin token; a bare body is a bad request.
		mvc.perform(post("/service/cache/authz/purge").content("<user/>")).andExpect(status().isBadRequest());
		login("user", "password").andExpect(view().name("login"));
		// Promotes the user to Admin, yet the next login still shows the login view because the
		// roles cached from the earlier login are used.
		jdbc.update("update user_roles set role_name = 'Admin' where username = 'user'");
		try {
			login("user", "password").andExpect(view().name("login"));
			// Purging with admin credentials empties the authorization cache, so the following
			// login reads the Admin role and reaches the menu.
			send("/service/cache/authz/purge", "admin", "secret").andExpect(authenticated(true));
			login("user", "password").andExpect(view().name("admin/menu"));
		} finally {
			jdbc.update("update user_roles set role_name = 'User' where username = 'user'");
			// Restores the role and clears the cache so later tests see User again.
			realm.clearAllCachedAuthorizationInfo();
		}
	}

	@Test
	public void authcClearLetsANewPasswordIn() throws Exception {
		mvc.perform(post("/service/cache/authc/user").content("<user/>")).andExpect(status().isBadRequest());
		send("/service/authc", "user", "password").andExpect(authenticated(true));
		// After the password changes, the cached authentication keeps the new password out until
		// an admin clears that user's entry.
		jdbc.update("update users set password = 'changed' where username = 'user'");
		try {
			// A wrong admin password leaves the cache as it is, so the new password still fails.
			send("/service/cache/authc/user", "admin", "wrong").andExpect(authenticated(false));
			send("/service/authc", "user", "changed").andExpect(authenticated(false));
			send("/service/cache/authc/user", "admin", "secret").andExpect(authenticated(true));
			send("/service/authc", "user", "changed").andExpect(authenticated(true));
		} finally {
			jdbc.update("update users set password = 'password' where username = 'user'");
			// Clears the entry again so the restored password takes effect for later tests.
			send("/service/cache/authc/user", "admin", "secret");
		}
	}

	@Test
	public void checkSslFollowsTheRealm() throws Exception {
		mvc.perform(get("/service/checkSsl")).andExpect(content().string("false"));
		// The checkSsl endpoint reads this realm bean's flag, so the answer follows it; the flag
		// is reset afterwards.
		realm.setSslEnabled(true);
		try {
			mvc.perform(get("/service/checkSsl")).andExpect(content().string("true"));
		} finally {
			realm.setSslEnabled(false);
		}
	}

	@Test
	public void clientRealmAuthenticatesThroughTheServer() throws Exception {
		WebServiceClientRealm clientRealm = new WebServiceClientRealm();
		// Routes the client realm's HTTP calls into the mock server, so client and server run in
		// one test.
		clientRealm.setRestTemplate(new RestTemplate(new MockMvcClientHttpRequestFactory(mvc)));
		clientRealm.setServerUrl("http://localhost");
		clientRealm.setSuperUsername("admin");
		clientRealm.setSuperPassword("secret");
		DefaultWebSecurityManager manager = new DefaultWebSecurityManager(clientRealm);
		// The cache manager gives the client realm an authorization cache whose size is checked
		// below.
		manager.setCacheManager(new MemoryConstrainedCacheManager());
		// Binds the manager to this thread so SecurityUtils.getSubject uses it; removing it in
		// finally keeps other tests on the web security manager.
		ThreadContext.bind(manager);
		try {
			Subject subject = SecurityUtils.getSubject();
			try {
				subject.login(new UsernamePasswordToken("user", "wrong"));
				fail();
			} catch (AuthenticationException e) {
				// The message comes from the server's failed login, passed on in the client
				// realm's exception.
				assertTrue(e.getMessage().contains("did not match"));
			}
			subject.login(new UsernamePasswordToken("user", "password"));
			assertTrue(subject.hasRole("User"));
			// The role check filled one cache entry for the user.
			assertEquals(1, clientRealm.getAuthorizationCache().size());
			// Clearing through the server's controller empties this client realm's cache too, as
			// the next assertion checks.
			context.getBean(LunaWebServiceController.class).clearAuthzCache("<token><username>user</username><password>password</password></token>");
			assertEquals(0, clientRealm.getAuthorizationCache().size());
		} finally {
			ThreadContext.remove();
		}
	}
}
