/*
 * Stores class inheritance as (parent_id, child_id) rows in a single shared system table. add
 * records a new class under a parent in one transaction: it links the class to its parent and to
 * each ancestor the parent already has, then links the class to itself. getAllParent and
 * getAllChildren read one column filtered by the other. afterCreate indexes both columns and their
 * pair.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This system table contains the inheritance structure in all known classes of the database
 * as tuples of (parentClassId, childClassId).
 */
class ClassTreeTable extends SystemTable {

	final static String TABLE_NAME = "_ClassTree";
	final static DynamicColumn parentIdColumn = new DynamicColumn("parent_id", Long.class);
	final static DynamicColumn childIdColumn = new DynamicColumn("child_id", Long.class);
	
	private static ClassTreeTable table;
		
	ClassTreeTable() {
		super(TABLE_NAME);
	}
	
	static ClassTreeTable getTable() {
		if (table == null) {
			synchronized (ClassTreeTable.class) {
				if (table == null) {
					table = new ClassTreeTable();
				}
			}
		}
		return table;
	}
	
	@Override
	void addColumns() {
		super.addColumns();
		this.addColumn(parentIdColumn);
		this.addColumn(childIdColumn);
	}
	
	@Override
	void afterCreate(Session session) throws ActiveRecordException {
		super.afterCreate(session);

		// The single-column indexes serve the child-to-parent and parent-to-child lookups below;
		// the third call covers the pair with the flag set to true.
		Index.createIndex(session, false, this.getName(), "parent_id");
		Index.createIndex(session, false, this.getName(), "child_id");
		Index.createIndex(session, true, this.getName(), "parent_id", "child_id");
	}

	long[] getChildren(Session session, long classId) {
		return null;
	}
	
	List<Long> getAllParent(Session session, long classId) throws ActiveRecordException {
		SqlStatement sql = new SqlStatement.SelectFromWhere("parent_id", TABLE_NAME, "child_id = ?", classId);
		try {
			return ReadQuery.getAllLong(session, sql.getStatement(), sql.getParams());
		} catch (SQLException sqe) {
			// A missing table is read as having no relations yet, so callers get an empty list
			// instead of an error; any other SQL failure is wrapped.
			if (SqliteAccess.isNoSuchTableSQLException(sqe, this)) {
				return new ArrayList<Long>();
			} else {
				throw new ActiveRecordException(sqe);
			}
		}
	}
	
	List<Long> getAllChildren(Session session, long classId) throws ActiveRecordException {
		SqlStatement sql = new SqlStatement.SelectFromWhere("child_id", TABLE_NAME, "parent_id = ?", classId);
		try {
			return ReadQuery.getAllLong(session, sql.getStatement(), sql.getParams());
		} catch (SQLException sqe) {
			if (SqliteAccess.isNoSuchTableSQLException(sqe, this)) {
				return new ArrayList<Long>();
			} else {
				throw new ActiveRecordException(sqe);
			}
		}
	}
	
	/**
	 * A root class is stored as its own parent, the row (classId, classId).
	 */
	void addRoot(Session session, long classId) throws ActiveRecordException {
		this.addSingle(session, classId, classId);
	}
	
	void addSingle(Session session, long parentClassId, long classId) throws ActiveRecordException {
		// The session must hold exclusive access before writing, and each row takes the next
		// modification number.
		session.checkExclusiveAccess();
		Attribute parent = new Attribute(parentIdColumn, parentClassId);
		Attribute child = new Attribute(childIdColumn, classId);
		Attribute modNum = new Attribute(DynamicColumn.modificationNumber, ModificationNumber.getNext(session));
		this.insert(session, parent, child, modNum);
	}
	
	void add(Session session, long parentClassId, long classId) throws ActiveRecordException {
		// All rows of one add share a transaction; if any insert throws, commit is skipped and the
		// finally block only ends it.
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			// add the relation with this new class for the child
			this.addSingle(session, parentClassId, classId);
			
			// get a list of all of the classes that the parent inherits from
			List<Long> allParent = this.getAllParent(session, parentClassId);
			// and have the class added to those parents too
			for (long ancestorClassId: allParent) {
				// The parent row was already written, and getAllParent returns the parent's own
				// self row, so it is skipped here along with id 0. Example: adding C under B,
				// where B's parents are {A, B}, writes (B,C), then (A,C), then (C,C).
				if (ancestorClassId != 0 && ancestorClassId != parentClassId)
				{
					this.addSingle(session, ancestorClassId, classId);
				}
			}

			// add the fact that we are our own base
			this.addSingle(session, classId, classId);
			// and commit the transaction
			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}
	
}
