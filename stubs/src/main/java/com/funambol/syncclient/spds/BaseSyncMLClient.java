/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) HTTP client: closes the
 * connection that a sync is using, so the transfer breaks off.
 */
package com.funambol.syncclient.spds;

import java.net.HttpURLConnection;

public class BaseSyncMLClient {

	private static HttpURLConnection current;

	static synchronized void setConnection(HttpURLConnection c) {
		current = c;
	}

	/** Drops the connection in use, if any. */
	public static synchronized void disconnect() {
		if (current != null) {
			current.disconnect();
			current = null;
		}
	}
}
