/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) saved state of an
 * interrupted sync of one source: what a resume continues from. Kept in memory per source URI.
 */
package com.funambol.syncclient.spds;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SyncState {

	/** The state of an unfinished session. */
	static final class Session {
		/** The server's session id. */
		String id;
		/** The sync mode (alert code) the session runs in. */
		int mode;
		/** Backup: keys of the items the server has taken. */
		final Set<String> sent = new LinkedHashSet<String>();
		/** Restore: number of items received. */
		int received;
	}

	private static final Map<String, Session> sessions = new HashMap<String, Session>();

	private final String uri;

	/** The state of source uri; the second argument (a folder on the device) is not used. */
	public SyncState(String uri, String dir) {
		this.uri = uri;
	}

	/** Forgets the unfinished session of the source, so the next sync starts over. */
	public void clearStateInfo() {
		synchronized (sessions) {
			sessions.remove(uri);
		}
	}

	static Session get(String uri) {
		synchronized (sessions) {
			return sessions.get(uri);
		}
	}

	static void put(String uri, Session s) {
		synchronized (sessions) {
			sessions.put(uri, s);
		}
	}
}
