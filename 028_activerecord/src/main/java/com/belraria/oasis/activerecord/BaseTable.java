package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A table whose columns are known in code: set in the constructor or by the addColumns() hook. */
abstract class BaseTable extends Table {
	private final List<Column> columns = new ArrayList<Column>();
	/**
	 * Makes addColumns run only once.
	 */
	private boolean columnsAdded = false;

	BaseTable(String name) {
		super(name);
	}

	void addColumn(Column column) {
		columns.add(column);
	}

	/** Hook adding the columns of the table, called once before they are first used. */
	void addColumns() {
	}

	/**
	 * Synchronized so that two first callers cannot both run addColumns and add the columns twice.
	 */
	synchronized List<Column> getColumns() {
		if (!columnsAdded) {
			columnsAdded = true;
			addColumns();
		}
		return columns;
	}

	/** Creates the table unless it exists. */
	void create(Session session) throws ActiveRecordException {
		try {
			create(session, getColumns());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	boolean create(Session session, List<Column> columns) throws ActiveRecordException, SQLException {
		return create(session, columns.iterator());
	}

	/** Inserts a row, handing on the SQLException (constraint failures are tested by callers). */
	int insertSql(Session session, Attribute... attributes) throws ActiveRecordException, SQLException {
		return super.insert(session, attributes);
	}

	@Override
	void afterDrop(Session session) throws ActiveRecordException {
		// The id is looked up in the master table by the table's name, which still works after the
		// drop.
		afterDrop(session, MasterTable.getTable().getId(session, getName()));
	}

	/** Called after the table is dropped, with its id in the master table (null when not listed). */
	void afterDrop(Session session, Long tableId) throws ActiveRecordException {
	}
}
