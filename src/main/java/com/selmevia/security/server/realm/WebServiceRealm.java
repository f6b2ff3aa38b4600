/*
 * Acts as the security server's Shiro realm, reading users, passwords, roles and permissions
 * through JDBC from the users, user_roles and roles_permissions tables. Login fetches the stored
 * password and leaves the comparison to Shiro's credentials matcher. Authorization first looks up
 * the user's credentials id, then collects roles and permissions for that name and id. A data
 * source must be set before any query runs. The clear methods empty Shiro's authorization cache or
 * one user's cached authentication, so changed rows are seen on the next lookup.
 */
package com.selmevia.security.server.realm;

import com.selmevia.insight.core.domain.User;
import com.selmevia.security.LunaAuthorizationInfo;
import com.selmevia.security.realm.LunaRealm;

import java.util.HashSet;
import java.util.List;

import javax.sql.DataSource;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.subject.PrincipalCollection;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Reads users, their passwords, roles and permissions from the user database.
 */
public class WebServiceRealm extends LunaRealm {

	private JdbcTemplate jdbcTemplate;

	public void setDataSource(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Null when no user has this name.
	 */
	public User getUser(String username) {
		// Columns are mapped by position, so the select list order must match the setters below.
		List<User> users = jdbcTemplate.query("select id, username, credentials_id, authenticator_type from users where username = ?", (rs, row) -> {
			User user = new User();
			user.setId(rs.getInt(1));
			user.setUsername(rs.getString(2));
			user.setCredentialsId(rs.getInt(3));
			user.setAuthenticatorType(rs.getString(4));
			return user;
		}, username);
		// When a name appears more than once, only the first row counts.
		return users.isEmpty() ? null : users.get(0);
	}

	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
		String username = (String) token.getPrincipal();
		List<String> passwords = jdbcTemplate.queryForList("select password from users where username = ?", String.class, username);
		if (passwords.isEmpty()) {
			// Unknown names end the login here; a known name with a wrong password fails later in
			// Shiro's matcher.
			throw new UnknownAccountException("No account found for user " + username);
		}
		return new SimpleAuthenticationInfo(username, passwords.get(0), getName());
	}

	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		User user = getUser((String) getAvailablePrincipal(principals));
		// A principal without a user row gets null, which Shiro treats as holding no roles or
		// permissions.
		return user == null ? null : getLunaAuthorizationInfo(user.getUsername(), user.getCredentialsId());
	}

	/**
	 * The roles held under this username and credentials id, with those roles' permissions.
	 */
	public LunaAuthorizationInfo getLunaAuthorizationInfo(String username, int credentialsId) {
		LunaAuthorizationInfo info = new LunaAuthorizationInfo();
		info.setRoles(new HashSet<>(jdbcTemplate.queryForList("select role_name from user_roles where username = ? and credentials_id = ?", String.class, username, credentialsId)));
		// Permissions arrive through the user's roles, so a permission granted by two roles
		// appears once after going into the set.
		info.setStringPermissions(new HashSet<>(jdbcTemplate.queryForList("select p.permission from user_roles r join roles_permissions p on p.role_name = r.role_name where r.username = ? and r.credentials_id = ?", String.class, username, credentialsId)));
		return info;
	}

	public void clearAllCachedAuthorizationInfo() {
		getAuthorizationCache().clear();
	}

	public void clearAuthenticationCache(PrincipalCollection principals) {
		clearCachedAuthenticationInfo(principals);
	}
}
