/*
 * Lets a thread block until one validation finishes and then returns the outcome as JSON text.
 * onSuccess or onFailure records the first result, sets done and wakes waiters; later calls are
 * ignored.
 */
package com.belraria.mail;

import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.ValidationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the outcome of one password check so that MailPasswordAuthenticator can wait for it:
 * waitForResponse blocks until the server answered and returns the result as JSON text.
 */
public class PasswordValidationListener implements ValidationListener {
	private final EmailAccount account;
	private MailAuthenticator authenticator;
	private boolean done = false;
	private boolean success = false;
	private Throwable failure;

	public PasswordValidationListener(EmailAccount account) {
		this.account = account;
	}

	public void setAuthenticator(MailAuthenticator authenticator) {
		this.authenticator = authenticator;
	}

	public void onServerGreeting(String greeting) {
	}

	public synchronized void onSuccess() {
		if (done)
			return;
		success = true;
		done = true;
		notifyAll();
	}

	public synchronized void onFailure(Throwable t) {
		if (done)
			return;
		failure = t;
		done = true;
		// Only a failure stops the authenticator; a success leaves it running.
		if (authenticator != null)
			authenticator.stop();
		notifyAll();
	}

	public synchronized boolean isSuccess() {
		return success;
	}

	public synchronized String waitForResponse() {
		// Loops on done, so a wake-up without a result waits again. An interrupt ends the wait
		// early, and with done still false the reply is a generic failure with the text
		// "validation failed".
		while (!done) {
			try {
				wait();
			} catch (InterruptedException e) {
				break;
			}
		}
		JSONObject result = new JSONObject();
		try {
			result.put("account", account.getIdAsString());
			result.put("returnValue", success);
			if (!success) {
				boolean login = failure instanceof SyncLoginException;
				// For example, a SyncLoginException with message "denied" gives returnValue false,
				// errorCode AcctMgr_Bad_Authentication and errorText "denied".
				result.put("errorCode", login ? "AcctMgr_Bad_Authentication" : "AcctMgr_Generic_Error");
				result.put("errorText", failure != null && failure.getMessage() != null ? failure.getMessage() : "validation failed");
			}
		} catch (JSONException e) {
			// only plain values are put
		}
		return result.toString();
	}
}
