/*
 * Checks POP3 settings by running a login on a thread of its own and reporting to the
 * ValidationListener. validate builds a ValidationSession and starts a thread that runs it. The
 * session connects, logs in and quits, in that order, and onGreeting forwards the server greeting.
 * stop only waits for that thread.
 */
package com.belraria.mail.pop;

import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.ValidationListener;

/**
 * Validates POP3 settings on a separate thread: connect, USER and PASS, QUIT. The listener hears
 * the greeting and then success or the failure (SyncLoginException for a refused login).
 */
public class PopAuthenticator implements MailAuthenticator {
	/**
	 * Milliseconds stop waits for the thread to end.
	 */
	private static final long MAX_STOP_WAIT_TIME = 5000;

	private final ValidationListener validationListener;
	private final ProtocolSettings protocolSettings;
	private Thread runner;
	private ValidationSession session;

	public PopAuthenticator(ValidationListener validationListener, ProtocolSettings protocolSettings) {
		this.validationListener = validationListener;
		this.protocolSettings = protocolSettings;
	}

	class ValidationSession extends PopSession {
		ValidationSession(ProtocolSettings settings) {
			super(null, null, settings);
		}

		@Override
		protected void onGreeting(String greeting) {
			validationListener.onServerGreeting(greeting);
		}

		@Override
		public void run() {
			setProcessName("POP validation " + protocolSettings.getServer());
			try {
				connect();
				login();
				quit();
				validationListener.onSuccess();
			} catch (Throwable t) {
				validationListener.onFailure(t);
			} finally {
				// The client is closed on every path, after success or failure.
				protocolClient.close();
			}
		}
	}

	public void validate() {
		session = new ValidationSession(protocolSettings);
		runner = new Thread(new Runnable() {
			public void run() {
				session.run();
			}
		});
		runner.start();
	}

	public void stop() {
		try {
			// The field is read once, so the null check and the join use the same thread. The
			// thread is not interrupted, and an interrupt of the caller ends the wait early.
			Thread thread = runner;
			if (thread != null)
				thread.join(MAX_STOP_WAIT_TIME);
		} catch (InterruptedException ignore) {
		}
	}
}
