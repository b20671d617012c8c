package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/**
 * This system table contains the sequence numbers for the tables that we
 * manage in the database, one row per table id.
 */
class ClassSequenceTable extends BaseTable {
	/** Table name for the system table containing the sequence data */
	final static String	TABLE_NAME = "_ClassSequence";
	
	private static ClassSequenceTable table;
	
	@Override
	void addColumns() {
		// id is the primary key, so each table id has exactly one sequence row; insert relies on
		// this to be repeatable.
		this.addColumn(DynamicColumn.idPrimaryKey);
		this.addColumn(DynamicColumn.number);
		super.addColumns();
	}
	
	static ClassSequenceTable getTable() {
		if (table == null) {
			synchronized (ClassSequenceTable.class) {
				if (table == null) {
					table = new ClassSequenceTable();
				}
			}
		}
		return table;
	}

	public ClassSequenceTable() {
		super(TABLE_NAME);
	}
	
	/**
	 * Create the row for the given table id tracking the instance sequence.
	 * Start the sequence number at zero for the first instance.
	 * 
	 * It is okay to do this repeatedly for the same id.  In that case, the
	 * primary key violation is ignored.
	 * 
	 * @param session			The session the transaction is occurring in.
	 * @param classId			Unique identifier for the table.
	 * @throws ActiveRecordException		On database errors.
	 */
	void insert(Session session, long classId) throws ActiveRecordException {
		Attribute classIdAttr = new Attribute(DynamicColumn.idPrimaryKey, classId);
		Attribute numberAttr = new Attribute(DynamicColumn.number, 0);
		try {
			this.insertSql(session, classIdAttr, numberAttr);
		} catch (SQLException sqe) {
			// A repeated insert for the same id violates the primary key and is treated as
			// success. All other SQL errors propagate.
			if (SqliteAccess.isPrimaryKeyConstraintException(sqe)) {
				return;
			}
			
			throw new ActiveRecordException(sqe);
		}
	}
	
	Long getSequenceNumber(Session session, long classId) throws ActiveRecordException {
		return (Long)this.read(session,
				DynamicColumn.number,
				"id = ?",
				classId);
	}
	
	/**
	 * Resolves the table id through a subquery on _Master by table name. The where clause reads
	 * "id = (" followed by that select and ")", with the class's table name as its only parameter.
	 */
	Long getSequenceNumber(Session session, ClassInfo classInfo) throws ActiveRecordException {
		
		try {
			// create the query for the table ID
			SqlStatement getIdStatement = new SqlStatement.SelectFromWhere(
					"id", 
					"_Master", 
					"name = ?");
			
			// and now the query for the number
			StringBuilder sbWhere = new StringBuilder();
			sbWhere.append("id")  	  	// column we are operating on
				   .append(' ')
				   .append('=')								// comparison
				   .append(' ')
				   .append('(')								// sub query result as input
				   .append(getIdStatement.getStatement())	// statement takes the table name as parameter
				   .append(')');
			
			SqlStatement sql = new SqlStatement.SelectFromWhere(
					"number", 
					this.getName(), 
					sbWhere.toString());
			
			return ReadQuery.getFirstLong(session, sql.getStatement(), classInfo.getTableName());
		} catch (SQLException sqe) {
				// Any SQL error, including a missing table, yields null instead of an exception.
				return null;
		}
	}
}
