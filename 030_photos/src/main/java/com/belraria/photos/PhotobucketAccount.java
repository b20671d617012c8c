/*
 * An Account subtype that adds two string fields, an OAuth token secret and a subdomain, exposed
 * through plain getters and setters.
 */
package com.belraria.photos;

import com.belraria.accounts.Account;

public class PhotobucketAccount extends Account {
	private static final long serialVersionUID = 1L;

	String oauth_token_secret;
	String subdomain;
	
	public String getOauth_token_secret() {
		return oauth_token_secret;
	}
	public void setOauth_token_secret(String oauth_token_secret) {
		this.oauth_token_secret = oauth_token_secret;
	}
	public String getSubdomain() {
		return subdomain;
	}
	public void setSubdomain(String subdomain) {
		this.subdomain = subdomain;
	}
			

}
