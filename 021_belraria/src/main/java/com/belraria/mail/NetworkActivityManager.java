package com.belraria.mail;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the HTTP connections the mail transports opened, so that they can all be dropped when
 * the network goes away (a kept-alive connection would not work any more).
 */
public class NetworkActivityManager {
	/**
	 * Weak keys let a connection that nothing else holds drop out without an untrack call.
	 */
	private static final Set<HttpURLConnection> connections =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<HttpURLConnection, Boolean>()));

	public static void track(HttpURLConnection connection) {
		connections.add(connection);
	}

	public static void clearHttpConnections() {
		HttpURLConnection[] all;
		// The set is copied and cleared under its own lock; the disconnects run outside it so
		// track is not held up by them.
		synchronized (connections) {
			all = connections.toArray(new HttpURLConnection[0]);
			connections.clear();
		}
		for (HttpURLConnection c : all)
			c.disconnect();
	}
}
