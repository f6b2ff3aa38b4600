/*
 * Reduces a User to username, credentials id, authenticator type and id when writing XML, returns
 * null for null, and passes values through unchanged when reading.
 */
package com.selmevia.security;

import com.selmevia.insight.core.domain.User;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class UserXmlAdapter extends XmlAdapter<User, User> {

	@Override
	public User unmarshal(User value) throws Exception {
		return value;
	}

	@Override
	public User marshal(User value) throws Exception {
		if (value != null) {
			User user = new User();
			user.setUsername(value.getUsername());
			user.setCredentialsId(value.getCredentialsId());
			user.setAuthenticatorType(value.getAuthenticatorType());
			user.setId(value.getId());
			return user;
		} else {
			return null;
		}
	}
}
