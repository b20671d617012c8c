/*
 * Checks a set of account settings by running one IMAP session on its own thread and reporting the
 * outcome to a listener. The adapter hands the session the settings exactly as given, with
 * credential reloading doing nothing. The inner session subclass turns sync completion into
 * onSuccess and any sync exception into onFailure.
 */
package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.ProtocolSettings;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.ValidationListener;

/**
 * Validates IMAP settings on a separate thread: connect, capabilities, STARTTLS when asked, and
 * LOGIN. The listener hears success or the failure (SyncLoginException for a refused login).
 */
public class ImapAuthenticator implements MailAuthenticator {
	/**
	 * Milliseconds that stop waits for the session thread to finish.
	 */
	private static final long MAX_STOP_WAIT_TIME = 5000;

	private final ValidationListener validationListener;
	private final Session session;

	public ImapAuthenticator(ValidationListener validationListener, final ProtocolSettings settings,
			final ConnectionStateProvider connectionStateProvider) {
		this.validationListener = validationListener;
		this.session = new Session(new ImapConnectionAdapterInterface() {
			public String getServer() { return settings.getServer(); }
			public int getPort() { return settings.getPort(); }
			public boolean getSSL() { return settings.getSSL(); }
			public boolean getTLS() { return settings.getTLS(); }
			public String getUsername() { return settings.getUsername(); }
			public String getPassword() { return settings.getPassword(); }
			public boolean isYahoo() { return "YAHOO".equals(settings.getProtocol()); }
			public String getAuthToken() { return settings.getAuthToken(); }
			// The settings are fixed values, so there is nothing to read again.
			public void reloadCredentials() { }
			public ConnectionState getConnectionState() {
				return connectionStateProvider == null ? null : connectionStateProvider.getConnectionState();
			}
		});
		session.setProcessName("Imap validation " + settings.getServer());
	}

	private class Session extends ImapSession {
		Session(ImapConnectionAdapterInterface conn) {
			super(conn);
		}

		@Override
		protected void onSyncCompleted() {
			validationListener.onSuccess();
		}

		@Override
		protected void onSyncException(Exception e) {
			validationListener.onFailure(e);
		}
	}

	public void validate() {
		session.start();
	}

	/**
	 * Waits up to five seconds for the session thread to end, without interrupting it. If no
	 * thread has started, it returns at once, and an interrupt while waiting just ends the wait.
	 */
	public void stop() {
		try {
			Thread thread = session.thread;
			if (thread != null)
				thread.join(MAX_STOP_WAIT_TIME);
		} catch (InterruptedException ignore) {
		}
	}
}
