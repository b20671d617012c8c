/*
 * Defines the change tracking table, with id, name and number columns, and seeds it when it is
 * created. afterCreate inserts one row with the fixed id and the first number, stores that id and
 * number in the session's Database, and creates a view that selects the row's number. It then
 * creates the master table and runs the base class hook. An "already exists" SQL error is
 * swallowed, so running creation again does not fail.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/** The table definition for our way of using modification number. */
class ModificationNumberTable extends BaseTable {
	static final String TABLE_NAME = "_ChangeTracking";
	static final String CURRENT_MODIFICATION_NUMBER_VIEW = "_CurrentModificationNumber_view";
	/** We're limiting to one record. */
	static final long MOD_NUM_ID = 1;
	static final String MODIFICATION_NUMBER_NAME = "ModificationNumber";
	static final long FIRST_NUMBER = 1;

	ModificationNumberTable(String newName) {
		super(newName);
		addColumn(DynamicColumn.idPrimaryKey);
		addColumn(DynamicColumn.name);
		addColumn(DynamicColumn.number);
	}

	/**
	 * Builds a select of the number column filtered by id; for id 1 the where clause is "id = 1".
	 * The id is written into the text rather than bound, because the result is embedded in a
	 * CREATE VIEW statement that takes no parameters.
	 */
	static String getReadStatement(long modificationNumberId) throws ActiveRecordException {
		StringBuilder where = new StringBuilder("id");
		where.append(" = ").append(String.valueOf(modificationNumberId));
		SqlStatement statement = new SqlStatement.SelectFirstFromWhere(DynamicColumn.number.getName(),
				ModificationNumberTable.TABLE_NAME, where.toString());
		return statement.getStatement();
	}

	@Override
	public void afterCreate(Session session) throws ActiveRecordException {
		Attribute id = new Attribute(DynamicColumn.id, MOD_NUM_ID);
		Attribute name = new Attribute(DynamicColumn.name, MODIFICATION_NUMBER_NAME);
		Attribute number = new Attribute(DynamicColumn.number, FIRST_NUMBER);
		try {
			insert(session, id, name, number);
			Database database = session.getDatabase();
			// The cached id comes from the inserted attribute, so it equals MOD_NUM_ID.
			database.setModificationNumberId(id.getLong());
			database.setModificationNumber(FIRST_NUMBER);

			StatementBuilder sqlStatement = new StatementBuilder();
			sqlStatement.append("CREATE VIEW ").append(CURRENT_MODIFICATION_NUMBER_VIEW).append(" AS ").append(getReadStatement(id.getLong()));
			WriteQuery.execute(session, sqlStatement.toString());
		}
		catch (SQLException e) {
			// If the insert already reports "already exists", the cache update and the view
			// creation after it are skipped.
			if (!SqliteAccess.isAlreadyExistsSQLException(e)) {
				throw new ActiveRecordException(e);
			}
		}
		// Reached whether or not the insert and view succeeded.
		MasterTable table = MasterTable.getTable();
		table.create(session);
		super.afterCreate(session);
	}
}
