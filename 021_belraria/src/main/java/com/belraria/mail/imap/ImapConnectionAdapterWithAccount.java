/*
 * Supplies an IMAP session's connection settings from a stored email account, asking the account
 * on each call so that changes to it are seen at once. The connection state comes from an optional
 * provider and is null when there is none.
 */
package com.belraria.mail.imap;

import com.belraria.accounts.AccountManager;
import com.belraria.mail.ConnectionState;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailHost;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

/** Connection settings read from a stored account, read again on every call. */
class ImapConnectionAdapterWithAccount implements ImapConnectionAdapterInterface {
	private EmailAccount account;
	private final ConnectionStateProvider provider;

	ImapConnectionAdapterWithAccount(EmailAccount account, ConnectionStateProvider provider) {
		this.account = account;
		this.provider = provider;
	}

	public String getServer() {
		return account.getHost().getHostName();
	}

	public int getPort() {
		// The port depends on the SSL setting, so the host is asked for it on every call.
		EmailHost host = account.getHost();
		return host.getPort(account.isUseSsl());
	}

	public boolean getSSL() {
		return account.isUseSsl();
	}

	public boolean getTLS() {
		return account.isUseTls();
	}

	public String getUsername() {
		return account.getLogin();
	}

	public String getPassword() {
		return account.getPassword();
	}

	public boolean isYahoo() {
		return account instanceof YahooAccount;
	}

	public String getAuthToken() {
		return AccountManager.getAuthToken(account);
	}

	/**
	 * Swaps in a freshly loaded copy of the account. On a null result, or on a load failure (which
	 * is logged), the old account stays in use.
	 */
	public void reloadCredentials() {
		try {
			EmailAccount reloaded = ActiveRecord.reload(account);
			if (reloaded != null)
				account = reloaded;
		} catch (ActiveRecordException e) {
			ImapConfig.logger.warning("could not reload account credentials", e);
		}
	}

	public ConnectionState getConnectionState() {
		return provider == null ? null : provider.getConnectionState();
	}
}
