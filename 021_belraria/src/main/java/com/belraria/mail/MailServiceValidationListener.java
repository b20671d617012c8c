/*
 * Turns the outcome of a server validation into a single reply to the waiting service request.
 * Whichever of onSuccess and onFailure runs first sets answered, and any later call does nothing.
 * On success the account is saved as logged in before its transport is fetched and synced, related
 * accounts are set up, and only then is true sent.
 */
package com.belraria.mail;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.oasis.activerecord.ActiveRecordException;

/**
 * Answers a MailService request once an account's server settings have been validated: on
 * success the account is marked logged in, its transport starts syncing and the caller gets
 * true; on failure the account is marked login-failed and the caller gets the error.
 */
public class MailServiceValidationListener implements ValidationListener {
	private final MailService service;
	private final ServiceMessage message;
	private final EmailAccount account;
	private final String password;
	private final boolean setupRelatedAccounts;
	private MailAuthenticator authenticator;
	/**
	 * Set under the monitor by the first outcome; both callbacks are synchronized, so they cannot
	 * both pass the check.
	 */
	private boolean answered = false;

	public MailServiceValidationListener(MailService service, ServiceMessage message, EmailAccount account, String password,
			boolean setupRelatedAccounts) {
		this.service = service;
		this.message = message;
		this.account = account;
		this.password = password;
		this.setupRelatedAccounts = setupRelatedAccounts;
	}

	public void setAuthenticator(MailAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void onServerGreeting(String greeting) {
	}

	public synchronized void onSuccess() {
		if (answered)
			return;
		answered = true;
		try {
			account.setLoginFailed(false);
			account.save();
			// A null transport skips the sync, but the request is still answered true.
			MailTransport transport = service.getOrCreateTransport(account, true);
			if (transport != null)
				transport.syncAccount();
			if (setupRelatedAccounts)
				service.setupRelatedAccounts(account, password);
			message.respondTrue();
		} catch (ActiveRecordException e) {
			respondError("AcctMgr_Generic_Error", e.getMessage());
		} catch (LSException e) {
			MailService.mailLogger.warning("validation reply failed", e);
		}
	}

	public synchronized void onFailure(Throwable t) {
		if (answered)
			return;
		answered = true;
		// Stops any set authenticator first; if saving the failed state fails, that is logged and
		// the error reply still goes out.
		if (authenticator != null)
			authenticator.stop();
		try {
			account.setLoginFailed(true);
			account.save();
		} catch (ActiveRecordException e) {
			MailService.mailLogger.warning("could not mark login failed", e);
		}
		if (t instanceof SyncLoginException)
			respondError("AcctMgr_Bad_Authentication", t.getMessage() != null ? t.getMessage() : "bad username/password");
		else
			respondError("AcctMgr_Generic_Error", String.valueOf(t));
	}

	private void respondError(String code, String text) {
		try {
			message.respondError(code, text);
		} catch (LSException e) {
			MailService.mailLogger.warning("validation reply failed", e);
		}
	}
}
