package com.belraria.accounts;

/**
 * An account cannot be set up as asked (e.g. related accounts of an account without a domain or
 * credentials).
 */
public class AccountException extends Exception {
	/**
	 * A fixed serial version keeps serialized forms compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public AccountException(String message) {
		super(message);
	}
}
