/*
 * Represents a named sync service whose generated id comes from a row in the service table. Its
 * status rows record, for each table, the modification number it last synced. register checks that
 * the name is unused, inserts a row inside a transaction, and then reads the row back to get the
 * id. getSyncService looks the name up first and on a miss repeats the lookup inside a transaction
 * before it registers. Both table objects are static, created lazily and shared by every instance.
 */
package com.belraria.oasis.activerecord;

public class SyncService {
	Database database;
	String name;
	long id;

	/**
	 * Shared by all services and filled on first use by getTable and getStatusTable.
	 */
	static SyncServiceTable table;
	static SyncServiceStatusTable statusTable;

	SyncService(Database db, long id, String name) {
		this.database = db;
		this.id = id;
		this.name = name;
	}

	/**
	 * A name that is already registered fails with code 1. The final read goes through the
	 * database rather than this session, after the transaction has ended.
	 */
	static SyncService register(Session session, String name) throws ActiveRecordException {
		DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
		try {
			SyncService service = get(session.getDatabase(), name);
			if (service != null) {
				throw new ActiveRecordException(1, "Service already exists");
			}
			getTable().insert(session, name);
			DatabaseTransaction.commit(trx);
		} finally {
			DatabaseTransaction.end(trx);
		}
		return get(session.getDatabase(), name);
	}

	/**
	 * The session is released in finally, whether registration succeeds or throws.
	 */
	public static SyncService register(Database db, String name) throws ActiveRecordException {
		Session session = db.getSession();
		try {
			return register(session, name);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Every ActiveRecordException becomes null, including the duplicate-name case, so callers
	 * cannot tell which failure occurred.
	 */
	public static SyncService register(String name) {
		Session session = Database.getDatabase().getSession();
		try {
			return register(session, name);
		} catch (ActiveRecordException e) {
			return null;
		} finally {
			Session.release(session);
		}
	}

	/**
	 * The first lookup skips the transaction when the service already exists. The second lookup
	 * inside the transaction keeps register from raising its code-1 error for a name that appeared
	 * between the two checks.
	 */
	public static SyncService getSyncService(Database db, String name) throws ActiveRecordException {
		SyncService service = get(db, name);
		if (service != null) {
			return service;
		}

		Session session = db.getSession();
		try {
			DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
			try {
				service = get(db, name);
				if (service != null) {
					return service;
				}
				service = register(session, name);
				DatabaseTransaction.commit(trx);
			} finally {
				DatabaseTransaction.end(trx);
			}
		} finally {
			Session.release(session);
		}

		return service;
	}

	public static SyncService get(Database db, String name) throws ActiveRecordException {
		return getTable().read(db, name);
	}

	/**
	 * Uses the default database and turns any ActiveRecordException into null.
	 */
	public static SyncService get(String name) {
		try {
			return getTable().read(Database.getDatabase(), name);
		} catch (ActiveRecordException e) {
			return null;
		}
	}

	/**
	 * A missing name fails with code 8. The service row is deleted by its id inside the
	 * transaction.
	 */
	public static void unregister(Database db, String name) throws ActiveRecordException {
		DatabaseTransaction trx = DatabaseTransaction.beginTransaction(db);
		try {
			SyncService service = get(db, name);
			if (service == null) {
				throw new ActiveRecordException(8, "Service does not exists");
			}
			table.delete(db, "id = ?", service.id);
			DatabaseTransaction.commit(trx);
		} finally {
			DatabaseTransaction.end(trx);
		}
	}

	public Database getDatabase() {
		return database;
	}

	public String getName() {
		return name;
	}

	public long getId() {
		return id;
	}

	/**
	 * Creates the table object on first use under the class lock. Later calls return the same
	 * instance.
	 */
	static SyncServiceTable getTable() {
		if (table == null) {
			synchronized (SyncService.class) {
				if (table == null) {
					table = new SyncServiceTable();
				}
			}
		}
		return table;
	}

	static SyncServiceStatusTable getStatusTable() {
		if (statusTable == null) {
			synchronized (SyncService.class) {
				if (statusTable == null) {
					statusTable = new SyncServiceStatusTable();
				}
			}
		}
		return statusTable;
	}

	/**
	 * Stores the last synced modification number for one table under this service's id.
	 */
	int update(Long tableId, Long classModNum) throws ActiveRecordException {
		return getStatusTable().update(database, id, tableId, classModNum);
	}

	/**
	 * Returns null when this service has no status row for the table.
	 */
	Long getTableModNum(Long tableId) throws ActiveRecordException {
		return getStatusTable().getTableModNum(database, id, tableId);
	}

}
