package com.belraria.oasis.activerecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out the sessions of one Database: at most maxSessionsCount of them, one per thread at a
 * time (a thread that holds one gets it again, nested). Reading is shared; writing (a transaction)
 * is exclusive: one session at a time holds the write lock, the others wait for it. Access levels
 * are kept in Session.currentAccess/requestedAccess: 0 none, 1 shared, 2 exclusive.
 */
class SessionManager {
	private final Database database;
	private final List<Session> sessions = new ArrayList<Session>();
	private final List<Session> free = new ArrayList<Session>();
	private final List<Thread> waiting = new ArrayList<Thread>();
	private Session writer;
	private boolean dbCorrupt;

	/**
	 * Per thread. A thread that never set it counts as interactive.
	 */
	private static final ThreadLocal<Boolean> interactive = new ThreadLocal<Boolean>();

	SessionManager(Database database) {
		this.database = database;
	}

	static void setThreadIsInteractive(boolean b) {
		interactive.set(Boolean.valueOf(b));
	}

	synchronized Session createSession(Thread t) {
		Session s = new Session(database);
		sessions.add(s);
		// Unlike getSession, this does not set nestedRefCount.
		s.setThread(t);
		return s;
	}

	/** The session the thread already holds, if any. */
	synchronized Session findNestedSession(Thread t) {
		for (Session s : sessions) {
			// Only a session the thread currently holds (ref count above 0) counts.
			if (s.thread == t && s.nestedRefCount > 0)
				return s;
		}
		return null;
	}

	/** A session for the current thread, waiting up to millisTimeout; null on timeout or corruption. */
	synchronized Session getSession(long millisTimeout) {
		Thread t = Thread.currentThread();
		// The deadline is fixed once, so wake-ups and retries do not extend the total wait.
		long end = System.currentTimeMillis() + millisTimeout;
		// Listed for getWaitingSessions, and removed in the finally block on every exit.
		waiting.add(t);
		try {
			while (!dbCorrupt) {
				Session s = null;
				if (!free.isEmpty()) {
					// The most recently freed session is reused first.
					s = free.remove(free.size() - 1);
				} else if (sessions.size() < database.getMaxSessionsCount()) {
					s = new Session(database);
					sessions.add(s);
				}
				if (s != null) {
					s.setThread(t);
					s.nestedRefCount = 1;
					s.acquireTime = System.currentTimeMillis();
					Boolean i = interactive.get();
					s.isInteractive = i == null || i.booleanValue();
					return s;
				}
				long left = end - System.currentTimeMillis();
				// Checked before waiting, since wait(0) would block with no time limit. A timeout
				// of 0 or less never waits.
				if (left <= 0)
					return null;
				wait(left);
			}
			// Corruption ends the loop. setDBCorrupt wakes the waiting threads so they see it.
			return null;
		} catch (InterruptedException e) {
			// The interrupt flag is restored for the caller.
			Thread.currentThread().interrupt();
			return null;
		} finally {
			waiting.remove(t);
		}
	}

	synchronized void releaseSession(Session s) {
		s.setThread(null);
		s.acquireTime = 0;
		// The checks make a double release harmless and keep sessions dropped by endAllSessions
		// out of free.
		if (sessions.contains(s) && !free.contains(s))
			free.add(s);
		// Wakes both getSession and beginWriting waiters, since they share this monitor.
		notifyAll();
	}

	synchronized void beginReading(Session s) {
		// The requested level is never lowered here. The current level is raised only from none,
		// so a writer keeps 2.
		s.requestedAccess = Math.max(s.requestedAccess, 1);
		if (s.currentAccess == 0)
			s.currentAccess = 1;
	}

	synchronized void stopReading(Session s) {
		if (s.currentAccess == 1)
			s.currentAccess = 0;
		s.requestedAccess = s.currentAccess;
	}

	/** Waits until no other session writes, then makes s the writer. */
	synchronized void beginWriting(Session s) {
		s.requestedAccess = 2;
		// Re-checked after every wake-up. The current writer re-enters without waiting.
		while (writer != null && writer != s) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("Interrupted while waiting for database write access");
			}
		}
		writer = s;
		s.currentAccess = 2;
	}

	synchronized void stopWriting(Session s) {
		if (writer == s)
			writer = null;
		// A session still held drops back to shared reading. Otherwise it drops to none.
		s.currentAccess = s.nestedRefCount > 0 ? 1 : 0;
		s.requestedAccess = s.currentAccess;
		// Wakes the threads waiting in beginWriting.
		notifyAll();
	}

	/** Makes s the writer without waiting (used while a session reopens its database). */
	synchronized void hackSetLockedSession(Session s) {
		// Replaces any current writer.
		writer = s;
		s.currentAccess = 2;
		s.requestedAccess = 2;
	}

	synchronized DatabaseTransaction getCurrentTransaction() {
		return writer != null ? writer.transaction : null;
	}

	synchronized boolean inUse() {
		return free.size() < sessions.size();
	}

	synchronized int numSessions() {
		return sessions.size() - free.size();
	}

	synchronized boolean hasSession() {
		return !sessions.isEmpty();
	}

	synchronized void markOtherSessionForSchemaRefresh(Session s) {
		for (Session other : sessions) {
			if (other != s && other.connection != null)
				other.needSchemaRefresh = true;
		}
	}

	/** Closes every connection; idle sessions are dropped, sessions in use reopen on next use. */
	synchronized void endAllSessions() {
		for (Session s : sessions) {
			s.end();
		}
		// Sessions in use stay listed, so they return to free when released.
		sessions.removeAll(free);
		free.clear();
		notifyAll();
	}

	synchronized void setDBCorrupt(boolean corrupt) {
		dbCorrupt = corrupt;
		notifyAll();
	}

	synchronized String getInUseSessions() {
		StringBuilder sb = new StringBuilder("In use:\n");
		for (Session s : sessions) {
			if (!free.contains(s)) {
				sb.append("  thread ").append(s.thread).append(' ').append(s.getModeString())
						.append(" since ").append(System.currentTimeMillis() - s.acquireTime).append(" ms\n");
				if (s.getSessionStackTrace != null)
					sb.append(s.getSessionStackTrace).append('\n');
			}
		}
		return sb.toString();
	}

	synchronized String getWaitingSessions() {
		StringBuilder sb = new StringBuilder();
		for (Thread t : waiting) {
			sb.append("  thread ").append(t).append('\n');
		}
		return sb.toString();
	}
}
