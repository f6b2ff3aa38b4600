/*
 * Shared Shiro realm base for the server and client realms, adding only an SSL flag, off by
 * default.
 */
package com.selmevia.security.realm;

import org.apache.shiro.realm.AuthorizingRealm;

public abstract class LunaRealm extends AuthorizingRealm {

	protected boolean sslEnabled = false;

	public boolean isSslEnabled() {
		return sslEnabled;
	}
	public void setSslEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}
}
