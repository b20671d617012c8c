/*
 * authenticate returns at once and does the work on a background thread. On that thread
 * realAuthenticate starts one validation thread per account through authenticateAccount, then
 * blocks on each listener in turn. Both validations are already running by then, so the wait lasts
 * about as long as the slower one. The constructor fixes the account, passwords and message, so
 * each instance serves one request.
 */
package com.belraria.mail;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.Credentials;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;

/*
 * Validates the incoming password and, if an outgoing account and SMTP password
 * are given, the outgoing password in parallel. Each password that validates is
 * stored in its account's credentials, and the service message is answered with
 * both results.
 */
public class MailPasswordAuthenticator {
    private static final ServiceLogger logger = MailService.mailLogger;
	
	private final MailService mailService;
	private final ServiceMessage message;
	private final EmailAccount account;
	private final String password;
	private final String smtpPassword;
	
	public MailPasswordAuthenticator(MailService mailService, ServiceMessage message, EmailAccount account, String password, String smtpPassword) {
		this.mailService = mailService;
		this.message = message;
		this.account = account;
		this.password = password;
		this.smtpPassword = smtpPassword;
	}

	/**
	 * Returns the listener before validation finishes, and callers wait on it. The settings pass
	 * the account's login as both login fields and use the port the host gives for the account's
	 * SSL choice.
	 */
	public PasswordValidationListener authenticateAccount(EmailAccount account, String password) {
		final EmailHost host = account.getHost();
		final Boolean ssl = account.isUseSsl();
		final String domain = account.getAccountDomain();
		final PasswordValidationListener validationListener = new PasswordValidationListener(account);
		String authToken = AccountManager.getAuthToken(account);

		ProtocolSettings protocolSettings = new ProtocolSettings(
				account.getName(), host.getHostName(),
				getProtocolFromAccount(account), domain,
				host.getPort(ssl), ssl, account.isUseTls(), 0,
				account.getLogin(), account.getLogin(), password,
				authToken, account.getPolicyKey(),
				account.getProtocolVersion());

		final MailAuthenticator authenticator = mailService.getAuthenticatorFromProtocol(validationListener, protocolSettings);

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// A null authenticator is reported as a failure on the listener, so a waiting
				// caller still gets a response.
				if(authenticator == null) {
					validationListener.onFailure(new NullPointerException());
				} else {
					validationListener.setAuthenticator(authenticator);
					authenticator.validate();
				}
			}
		});
		thread.setName("MailService authPassword " + account.getAccountDomain()
				+ " " + account.getId());
		thread.start();

		return validationListener;
	}

	public void authenticate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				realAuthenticate();
			}
		}).start();
	}

	private void realAuthenticate() {
		PasswordValidationListener incomingValidation = authenticateAccount(account, password);
		EmailAccount outgoingAccount = account.getLinkedOutgoingAccount();
		PasswordValidationListener outgoingValidation = null;
		// The outgoing account is checked only when one is linked and an SMTP password was
		// supplied.
		if (outgoingAccount != null && smtpPassword != null) {
			outgoingValidation = authenticateAccount(outgoingAccount, smtpPassword);
		}
		
		String incomingResponse = incomingValidation.waitForResponse();
		// This empty JSON object keeps the reply well-formed when no outgoing check ran.
		String outgoingResponse = "{}";
		if (outgoingValidation != null) outgoingResponse = outgoingValidation.waitForResponse();
		
		Credentials credentials;
		
		// Only a validated password is stored. On incoming success the account's login-failed mark
		// is also cleared, while the outgoing path saves the credentials alone. A failed save is
		// logged and the reply is still sent.
		if (incomingValidation.isSuccess()) {
			credentials = account.getCredentials();
			credentials.setPassword(password);
			try {
				credentials.save();
				account.setLoginFailed(false);
				account.save();
			} catch (ActiveRecordException e) {
				logger.warning("Error storing new password", e);
			}
		}
		
		if (outgoingValidation != null && outgoingValidation.isSuccess()) {
			credentials = outgoingAccount.getCredentials();
			credentials.setPassword(smtpPassword);
			try {
				credentials.save();
			} catch (ActiveRecordException e) {
				logger.warning("Error storing new password", e);
			}
		}

		try {
			// Both responses are inserted as they are, so each must already be JSON text; e.g.
			// {"incoming":R, "outgoing":{}} when no outgoing check ran.
			message.respond("{\"incoming\":" + incomingResponse + ", \"outgoing\":" + outgoingResponse + "}");
		} catch (LSException e) {
			logger.warning("Error sending authenticate response", e);
		}
	}

	
	private static String getProtocolFromAccount(EmailAccount account) {
		EmailHost host = account.getHost();
		return host.getProtocolName();
	}
}
