package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.pim.LoginException;

import java.io.IOException;

/**
 * A sync engine for one kind of data of an account. SyncThread loads it by the class name kept in the
 * account's service row.
 */
public interface PIMSyncEngine {
	/**
	 * Syncs the account. Returns false when the account needs no further scheduled syncs.
	 * IOException is retried by the caller, LoginException marks the password invalid.
	 */
	boolean sync(Account account) throws IOException, LoginException, FatalSyncException;
}
