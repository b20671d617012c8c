package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.List;

/**
 * System table recording the database objects (type and name) that were
 * created for each class, keyed by the id of the owning class.
 */
class ClassObjectTable extends SystemTable {

	final static String TABLE_NAME = "_ClassObject";
	final static DynamicColumn parentIdColumn = new DynamicColumn("parent_id", Long.class);
	
	private static ClassObjectTable table;
	
	@Override
	void addColumns() {
		super.addColumns();
		this.addColumn(parentIdColumn);
		this.addColumn(DynamicColumn.type);
		this.addColumn(DynamicColumn.name);
	}
	
	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		super.afterCreate(session);
	}

	static ClassObjectTable getTable() {
		if (table == null) {
			synchronized (ClassObjectTable.class) {
				if (table == null) {
					table = new ClassObjectTable();
				}
			}
		}
		return table;
	}
	
	ClassObjectTable() {
		super(TABLE_NAME);
	}
		
	/**
	 * Records one database object created for a class. Each row takes the next modification number
	 * from the same session.
	 */
	void add(Session session, long classId, String type, String name) throws ActiveRecordException {
		Attribute parentId = new Attribute(parentIdColumn, classId);
		Attribute objectType = new Attribute(DynamicColumn.type, type);
		Attribute objectName = new Attribute(DynamicColumn.name, name);
		Attribute modNum = new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session));
		this.insert(session, parentId, objectType, objectName, modNum);
	}
	
	/**
	 * Drops every object the where clause matches, then deletes their rows, all in one
	 * transaction. A drop error whose message starts with "no such" is ignored, so a row is still
	 * removed when its object is already gone. Any other SQL error aborts the whole call.
	 */
	private int deleteWhere(Session session, String where, Object... params) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);

		// call the SQL to drop the object
		try {
			// read all the records this where clause collects
			List<List<Attribute>> all = this.readAll(session, Util.asList(DynamicColumn.type, DynamicColumn.name), where, params);
			// remove each of the records from the database (drop the database objects) - this can fail if the object does not really exist
			if (all.size() > 0) {
				//  loop through the collection removing the objects
				for (List<Attribute> one: all) {
					// first construct the SQL for the object
					try {
						StringBuilder sbSql = new StringBuilder(256);
						// Columns come back in the order requested: index 0 is the type and index
						// 1 is the name.
						String type = one.get(0).getString();
						String name = one.get(1).getString();
						// For example, type "INDEX" and name "idx_a" give "DROP INDEX idx_a".
						sbSql.append("DROP ").append(type).append(' ').append(name);
						WriteQuery.execute(session, sbSql.toString());
					} catch(SQLException sqe) {
						if (! sqe.getMessage().startsWith("no such")) {
							throw new ActiveRecordException(sqe);
						}
					}
				}
			}
			
			// now remove the objects from the table
			int count = this.delete(session, where, params);
			// and commit it
			DatabaseTransaction.commit(transaction);
			
			return count;
		} catch (SQLException sqe) {
			// A "no such" error raised outside the drop loop is swallowed. The method then returns
			// 0 without committing.
			if (! sqe.getMessage().startsWith("no such")) {
				throw new ActiveRecordException(sqe);
			}
		} finally {
			// either way we need to end the transaction
			DatabaseTransaction.end(transaction);
		}
	
		return 0;
	}
	
	int delete(Session session, long classId) throws ActiveRecordException {
		return deleteWhere(session, "parent_id = ?", classId);
	}
	
	int delete(Session session, String className) throws ActiveRecordException {
		// Matches on the object name column, not on the owning class id.
		return deleteWhere(session, "name = ?", className);
	}
}
