/*
 * Gives the ORM's internal tables an id primary key ahead of the inherited columns, and creates a
 * table lazily: an insert that fails because the table is missing creates it and retries once, all
 * inside one DatabaseTransaction.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/** A table of the ORM's own (name starting with '_'): id, modification number, then its columns. Created on first insert. */
abstract class SystemTable extends SyncableTable {
	SystemTable(String name) {
		super(name);
	}

	@Override
	void addColumns() {
		addColumn(DynamicColumn.idPrimaryKey);
		super.addColumns();
	}

	@Override
	int insert(Session session, Attribute... attributes) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			int count;
			try {
				count = super.insert(session, attributes);
			} catch (SQLException e) {
				if (!SqliteAccess.isNoSuchTableSQLException(e, this))
					throw new ActiveRecordException(e);
				// Only a missing-table error reaches this point; a second failure after create is
				// wrapped and rethrown, not retried.
				create(session);
				try {
					count = super.insert(session, attributes);
				} catch (SQLException e2) {
					throw new ActiveRecordException(e2);
				}
			}
			DatabaseTransaction.commit(transaction);
			return count;
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
}
