/*
 * Keeps one row per service and table holding the table modification number the service last
 * synced to. update writes that number and inserts the row when none matches, creating the table
 * itself on first use. getLowestModNum returns the minimum across all services for a table, which
 * SyncSession uses to purge deletion records. The clear methods remove rows by service or by
 * table. The constructor registers the service_id, table_id and table_mod_num columns.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

class SyncServiceStatusTable extends SystemTable {
	static final String TABLE_NAME = "_SyncServiceStatus";
	static final DynamicColumn fieldServiceId = new DynamicColumn("service_id", Long.class);
	static final DynamicColumn fieldTableId = new DynamicColumn("table_id", Long.class);
	static final DynamicColumn fieldClassId = new DynamicColumn("class_id", Long.class);
	static final DynamicColumn fieldTableModNum = new DynamicColumn("table_mod_num", Long.class);

	SyncServiceStatusTable() {
		super(TABLE_NAME);
		addColumn(fieldServiceId);
		addColumn(fieldTableId);
		addColumn(fieldTableModNum);
	}

	/**
	 * Placeholders are bound in order: service id first, then table id.
	 */
	String getWhereByServiceAndTable() {
		StatementBuilder sbWhere = new StatementBuilder();
		sbWhere.append(fieldServiceId).append(" = ?").append(" AND ").append(fieldTableId)
				.append(" = ?");
		return sbWhere.toString();
	}

	String getWhereByTable() {
		StatementBuilder sbWhere = new StatementBuilder();
		sbWhere.append(fieldTableId).append(" = ?");
		return sbWhere.toString();
	}

	/**
	 * Works as an upsert. It first tries an update, and if that updates no row it inserts one, so
	 * it returns the affected row count. Both writes stamp the row with the same fresh
	 * modification number. SQLExceptions are wrapped in ActiveRecordException, and the transaction
	 * commits only when both steps succeed.
	 */
	int update(Database db, Long serviceId, Long tableId, Long tableModNum) throws ActiveRecordException {
		int numRows = 0;
		Attribute tableModNumAttr = new Attribute(fieldTableModNum, tableModNum);
		Session session = db.getSession();
		try {
			DatabaseTransaction trx = DatabaseTransaction.beginTransaction(session);
			try {
				// Taken once and reused, so the update and the fallback insert carry the same
				// number.
				Attribute modNumAttr = new Attribute(DynamicColumn.modificationNumber,
						ModificationNumber.getNext(session));
				try {
					numRows = update(session, Util.asList(tableModNumAttr, modNumAttr), getWhereByServiceAndTable(),
							serviceId, tableId);
				} catch (SQLException e) {
					// A failed update on a table that does not exist yet counts as first use. The
					// table is created, numRows stays 0, and the insert below runs.
					if (exists(session)) {
						throw e;
					}
					// create table
					create(session);
				}
				if (numRows == 0) {
					Attribute serviceIdAttr = new Attribute(fieldServiceId, serviceId);
					Attribute tableIdAttr = new Attribute(fieldTableId, tableId);
					numRows = insert(session, Util.asList(serviceIdAttr, tableIdAttr, tableModNumAttr, modNumAttr));
				}

				DatabaseTransaction.commit(trx);
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			} finally {
				DatabaseTransaction.end(trx);
			}

		} finally {
			Session.release(session);
		}
		return numRows;
	}

	/**
	 * Reads MIN(table_mod_num) over the rows of every service for the table. Returns null when
	 * read reports no result.
	 */
	Long getLowestModNum(Database db, Long tableId) throws ActiveRecordException {
		StringBuilder uistrBuilder = new StringBuilder();
		uistrBuilder.append("MIN(").append(fieldTableModNum.getName()).append(")");
		Attribute modNum = new Attribute(uistrBuilder.toString(), long.class);
		if (read(db, Util.asList(modNum), getWhereByTable(), tableId)) {
			return (Long) modNum.getValue();
		}
		return null;
	}

	/**
	 * Returns null when the service has never recorded a number for this table.
	 */
	Long getTableModNum(Database db, Long serviceId, Long tableId) throws ActiveRecordException {
		Attribute modNum = new Attribute(fieldTableModNum);
		if (read(db, Util.asList(modNum), getWhereByServiceAndTable(), serviceId, tableId)) {
			return (Long) modNum.getValue();
		}
		return null;
	}

	/**
	 * Returns the number of status rows deleted for the service.
	 */
	int clearByService(Database db, Long serviceId) throws ActiveRecordException {
		StatementBuilder sbWhere = new StatementBuilder();
		sbWhere.append(fieldServiceId).append(" = ?");

		return delete(db, sbWhere.toString(), serviceId);
	}

	/**
	 * Deletes the rows of every service for the table.
	 */
	int clearByTable(Session session, Long tableId) throws ActiveRecordException {
		return doDeleteWhereFieldEqual(session, fieldTableId.getName(), tableId);
	}

}
