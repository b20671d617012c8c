package com.belraria.service.login;

import com.belraria.accounts.Account;

/**
 * Services define their login(Account account, ...) API as declared here
 */
public interface LoginService {
	/**
	 * The meaning of params is up to each implementation.
	 */
	public LoginResult login(Account account, Object... params);
}
