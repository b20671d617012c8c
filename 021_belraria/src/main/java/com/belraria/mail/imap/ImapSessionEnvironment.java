package com.belraria.mail.imap;

import java.util.HashMap;
import java.util.Map;

/**
 * What the provider handlers of one IMAP session share: the session, its connection settings and
 * named objects (such as the provisioning result) that live as long as the session.
 */
class ImapSessionEnvironment {
	private ImapSession session;
	private ImapConnectionAdapterInterface connectionAdapter;
	private final Map<String, Object> objects = new HashMap<String, Object>();

	void setSession(ImapSession session) {
		this.session = session;
	}

	ImapSession getSession() {
		return session;
	}

	void setConnectionAdapter(ImapConnectionAdapterInterface connectionAdapter) {
		this.connectionAdapter = connectionAdapter;
	}

	ImapConnectionAdapterInterface getConnectionAdapter() {
		return connectionAdapter;
	}

	/** The session's current connection; it changes when the session reconnects. */
	ImapProtocolClient getImapProtocolClient() {
		// Throws NullPointerException if setSession has not been called yet.
		return session.protocolClient;
	}

	String getProcessName() {
		return session.getProcessName();
	}

	/**
	 * Access to the map goes through this object's lock; the session and adapter fields are set
	 * and read without it.
	 */
	synchronized Object getObject(String key) {
		return objects.get(key);
	}

	synchronized void putObject(String key, Object value) {
		// A null value is stored; getObject then returns null, the same as for a missing key.
		objects.put(key, value);
	}

	synchronized void clearObject(String key) {
		objects.remove(key);
	}
}
