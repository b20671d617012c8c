package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;

/** What an IMAP session needs to know to connect and log in. */
interface ImapConnectionAdapterInterface {
	String getServer();

	int getPort();

	boolean getSSL();

	boolean getTLS();

	String getUsername();

	String getPassword();

	boolean isYahoo();

	String getAuthToken();

	/** Reads the login and password again (after they were renewed). */
	void reloadCredentials();

	/**
	 * The implementations here return null when they have no state provider.
	 */
	ConnectionState getConnectionState();
}
