package com.belraria.accountservices.data;

import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * The device's sign-in to the account server (one row, in dbdata/PalmAccountDatabase.db3): the
 * account alias (email), the server's token and account state, the ids the server gave, and the
 * server url the token belongs to. Times are kept as the server sent them.
 */
public class AccountToken extends ActiveRecordBase {
	private static final long serialVersionUID = 1L;

	public String alias;
	/**
	 * The state and the three times are plain strings. Any comparison needs parsing by the caller.
	 */
	public String token;
	public String state;
	public String jabberId;
	public String uniqueId;
	public String phoneNumber;
	public String accountServerUrl;
	public String accountexpirationTime;
	public String authenticatedTime;
	public String tokenexpireTime;

	public AccountToken() {
		super();
	}
}
