/*
 * Carries one service through a sync run. It reads and writes the service's per-table last-synced
 * modification numbers and passes event queries to Sync with the service's database. begin creates
 * a session and enters a Scope with it, and end leaves that scope, so each begin must be paired
 * with an end. Setting a last-synced number also turns on delete tracking for the table and purges
 * deletion records that every service has passed. A static map keyed by database and thread holds
 * the current session for each thread.
 */
package com.belraria.oasis.activerecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncSession {
	Scope scope;
	SyncService service;

	public Database getDatabase() {
		return service.getDatabase();
	}
	SyncSession(SyncService service) {
		this.service = service;
	}

	private void purge(Session session, Long tableId, DeletedTable dTable) throws ActiveRecordException {
		// purge deletion table for events that all services already synchronized
		Long lowestModNum = SyncService.getStatusTable().getLowestModNum(getDatabase(), tableId);
		// With no status rows for the table the minimum is null and nothing is purged.
		if (lowestModNum != null) {
			dTable.purge(session, lowestModNum);
		}
	}

	public long getCurrentModificationNumber() throws ActiveRecordException {
		return Sync.getModificationNumber(service.getDatabase());
	}

	public long getLastSyncModificationNumber(Class<? extends ActiveRecordBase> cls) throws ActiveRecordException {
		return getLastSyncModificationNumber(ClassInfo.getClassInfo(cls).getTable());
	}

	/**
	 * Returns 0 when the table is not in the master table or when this service has no status row
	 * for it. A table never synced therefore reads from modification number 0.
	 */
	public long getLastSyncModificationNumber(SyncableTable syncableTable) throws ActiveRecordException {
		long modNum = 0L;
		Session session = service.getDatabase().getSession();
		try {
			Long tableId = MasterTable.getTable().getId(session, syncableTable.getName());
			if (tableId == null) {
				return modNum;
			}
			Long lastModNum = service.getTableModNum(tableId);
			if (lastModNum != null) {
				modNum = lastModNum;
			}
		} finally {
			Session.release(session);
		}
		return modNum;
	}

	/**
	 * Same lookup as the SyncableTable overload, but keyed by table name only.
	 */
	public long getLastSyncModificationNumber(String tableName) throws ActiveRecordException {
		long modNum = 0L;
		Session session = service.getDatabase().getSession();
		try {
			Long tableId = MasterTable.getTable().getId(session, tableName);
			if (tableId == null) {
				return modNum;
			}
			Long lastModNum = service.getTableModNum(tableId);
			if (lastModNum != null) {
				modNum = lastModNum;
			}
		} finally {
			Session.release(session);
		}
		return modNum;
	}

	public void setLastSyncModificationNumber(Class<? extends ActiveRecordBase> cls, long lastModNum)
			throws ActiveRecordException {
		setLastSyncModificationNumber(ClassInfo.getClassInfo(cls).getTable(), lastModNum);
	}

	/**
	 * Returns silently, with no write, when the table is not in the master table. Inside the
	 * transaction it switches on delete tracking, stores the number, and then purges. Purging
	 * after the update means the new number counts in the minimum: with service A at 40 and B at
	 * 25, setting B to 50 moves the minimum from 25 to 40.
	 */
	public void setLastSyncModificationNumber(SyncableTable syncableTable, long lastModNum)
			throws ActiveRecordException {
		Session session = service.getDatabase().getSession();
		try {
			Long tableId = MasterTable.getTable().getId(session, syncableTable.getName());
			if (tableId == null) {
				return;
			}
			DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
			try {
				if (syncableTable.exists(session)) {
					syncableTable.trackChanges(session, true);
				}
				service.update(tableId, lastModNum);

				purge(session, tableId, syncableTable.getDeletedTable());

				DatabaseTransaction.commit(trx);
			} finally {
				DatabaseTransaction.end(trx);
			}
		} finally {
			Session.release(session);
		}
	}

	/**
	 * The Scope returned by Scope.use is kept so that end can leave it.
	 */
	public static SyncSession begin(SyncService service) {
		SyncSession session = new SyncSession(service);
		session.scope = Scope.use(session);
		return session;
	}

	/**
	 * Clears the scope, so a second call does nothing.
	 */
	public void end() {
		if (scope != null) {
			scope.leave();
			scope = null;
		}
	}

	/**
	 * Lookup key for the current-session map. hashCode uses only the thread, and equals also
	 * compares the database, so sessions of one thread in two databases share a bucket but stay
	 * distinct. Both fields must be non-null.
	 */
	static class Key {
		Database database;
		Thread thread;

		public Key() {
		}

		public Key(Database database, Thread thread) {
			this.database = database;
			this.thread = thread;
		}

		@Override
		public int hashCode() {
			return thread.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			Key that = (Key) o;
			return database.equals(that.database) && thread.equals(that.thread);
		}
	}

	/**
	 * Volatile so that the null check in getCurrentSyncSession can be made without the lock.
	 */
	static volatile Map<Key, SyncSession> syncSessionsMap;

	/**
	 * A single key reused for every lookup to avoid allocating one. It is mutated, so it must be
	 * touched only while holding the map's monitor.
	 */
	static Key syncSessionReadKey;

	/**
	 * The read key is assigned before the volatile map, so any thread that sees a non-null map
	 * also sees the key.
	 */
	static Map<Key, SyncSession> getSyncSessionsMap() {
		if (syncSessionsMap == null) {
			synchronized (SyncSession.class) {
				if (syncSessionsMap == null) {
					syncSessionReadKey = new Key();
					syncSessionsMap = new HashMap<Key, SyncSession>();
				}
			}
		}
		return syncSessionsMap;
	}

	/**
	 * Returns null before any session has been set, without creating the map.
	 */
	static SyncSession getCurrentSyncSession(Database database, Thread thread) {
		if (syncSessionsMap == null) {
			return null;
		}
		Map<Key, SyncSession> map = getSyncSessionsMap();
		synchronized (map) {
			syncSessionReadKey.thread = thread;
			syncSessionReadKey.database = database;
			return map.get(syncSessionReadKey);
		}
	}

	/**
	 * A null session removes the entry. The return value is the session previously mapped for that
	 * database and thread, or null.
	 */
	static SyncSession setCurrentSyncSession(Database database, Thread thread, SyncSession session) {
		Map<Key, SyncSession> map = getSyncSessionsMap();
		synchronized (map) {
			Key key = new Key(database, thread);
			if (session == null) {
				return map.remove(key);
			} else {
				return map.put(key, session);
			}
		}
	}

	public List<SyncEvent.Record> getEvents(Class<? extends ActiveRecordBase> cls, long lastModificationNumber,
			long currentModificationNumber) throws ActiveRecordException {
		return Sync.getEvents(getDatabase(), cls, lastModificationNumber, currentModificationNumber);
	}

	public List<SyncEvent.Record> findEvents(Class<? extends ActiveRecordBase> cls, String whereClause, Object... args)
			throws ActiveRecordException {
		return Sync.findEvents(getDatabase(), cls, whereClause, args);
	}

	/**
	 * Wraps the single attribute in a list and reads it through readFields.
	 */
	public boolean readField(Class<? extends ActiveRecordBase> cls, SyncEvent event, Attribute attr)
			throws ActiveRecordException {
		return readFields(cls, event, Util.asList(attr));
	}

	public boolean readFields(Class<? extends ActiveRecordBase> cls, SyncEvent event, List<Attribute> columns)
			throws ActiveRecordException {
		return Sync.readFields(getDatabase(), cls, event, columns);
	}
}
