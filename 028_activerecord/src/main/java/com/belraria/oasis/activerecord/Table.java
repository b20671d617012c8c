package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class Table describes an SQL database table. It supports many of the basic options for
 * creating tables.
 * <p>
 * Table may be sub-classed to implement the create, update and drop callbacks.
 */
public class Table {
	
	String name;
	
	/**
	 * Instantiates an SQL table with a given table name.
	 *
	 * @param name the name of the table
	 */
	public Table(String name) {
		this.name = name;
	}
	
	/**
	 * Gets the name of the table.
	 *
	 * @return the name of the table
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Package-private so only this package can rename the object, for example after alterRename.
	 */
	void setName(String name) {
		this.name = name;
	}
	
	/**
	 * This callback, if overridden, is triggered when the table is created, and can be used to do additional schema updates, like add permissions.
	 */
	void afterCreate(Session session) throws ActiveRecordException {}
	
	/**
	 * This callback, if overridden, is triggered when the table schema is updated, and is normally used to create new indexes.
	 */
	void afterUpdate(Session session) throws ActiveRecordException {}

	/**
	 * This callback, if overridden, is triggered when the table is dropped.
	 */
	void afterDrop(Session session) throws ActiveRecordException {}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (!(o instanceof Table))
			return false;
	
		final Table that = (Table)o;
		
		// Tables are equal by name alone, consistent with hashCode; a View and a Table with the
		// same name are equal.
		return this.name.equals(that.name);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
	
	List<Column> getColumns(Session session) throws ActiveRecordException {
		return getColumns(session, getName());
	}
	
	/**
	 * Gets a list of the columns from the table on the database.
	 *
	 * @param database
	 *            the database
	 * @return the columns
	 * @throws ActiveRecordException
	 */
	public List<Column> getColumns(Database database) throws ActiveRecordException {
		// Every Database overload takes a session and releases it in finally, so it is returned on
		// both success and failure.
		Session session = database.getSession();
		
		try {
			return getColumns(session);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Creates the table. Fails if the table already exists; use {@link Table#createIfNotExists} to allow that.
	 *
	 * @param database
	 *            the database
	 * @param columns
	 *            the columns to create
	 * @throws ActiveRecordException
	 */
	public void create(Database database, Column... columns) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			create(false, session, columns);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Create the table. An already existing table is ignored.
	 *
	 * @param database the database
	 * @param columns the columns to be created
	 */
	public void create(Database database, List<Column> columns) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			create( session, columns.iterator() );
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Creates the table if it does not exist.
	 *
	 * @param database
	 *            the database
	 * @param columns
	 *            the columns to create
	 * @throws ActiveRecordException
	 */
	public void createIfNotExists(Database database, Column... columns) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			create(true, session, columns);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Exists.
	 *
	 * @param database
	 *            the database
	 * @return true, if exists
	 * @throws ActiveRecordException
	 */
	public boolean exists(Database database) throws ActiveRecordException {
		Session session = database.getSession();

		try {
			return exists(session);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Inserts a row with one or more columns and their values.
	 *
	 * @param database the database
	 * @param attributes the attributes
	 * @return the number of records affected
	 */
	public int insert(Database database, java.util.Collection<Attribute> attributes) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return insert(session, attributes);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Read. Convenience call of the one based on a list of Attributes.
	 *
	 * @param database
	 *            the database
	 * @param attribute
	 *            the attribute with the value that needs to be read
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return true, if record was found that matches the entire clause
	 * @throws ActiveRecordException
	 */
	public boolean read(Database database, Attribute attribute, String where, Object... params) throws ActiveRecordException {
		return read(database, Util.asList(attribute), where, params);
	}

	/**
	 * Read information into the fields passed in
	 *
	 * @param database
	 *            the database
	 * @param attributes
	 *            the attributes with values that need to be read
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return true, if record was found that matches the entire clause
	 * @throws ActiveRecordException
	 */
	public boolean read(Database database, List<Attribute> attributes, String where, Object... params) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return read(session, attributes, where, params);
		}
		catch (SQLException e) {
			// A missing table reads as "not found" instead of an error.
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return false;
			
	        // A missing column is also reported as "not found", which lets reads run against an
	        // older schema.
	        if (e.getMessage().startsWith("no such column"))
	            return false;
	        
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * <p>
	 * Reads one field based on where clause.
	 * <p>
	 * The where clause needs to match a single record only, otherwise this call fails.
	 *
	 * @param database
	 *            the database
	 * @param column
	 *            the column
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return the value
	 * @throws ActiveRecordException
	 */
	public Object read(Database database, Column column, String where, Object... params) throws ActiveRecordException {
		Session session = database.getSession();

		try {
			return read(session, column, where, params);
		}
		finally {
			Session.release(session);
		}
	}
	
	/**
	 * Returns a list of values for the column matching the given where statement.
	 *
	 * @param database
	 *            the database
	 * @param column
	 *            the column
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return a list of values from the column, or null if the table does not exist
	 * @throws ActiveRecordException
	 */
	public List<Object> readAll(Database database, Column column, String where, Object... params) throws ActiveRecordException {
	    Session session = database.getSession();

	    try {
	        return readAll(session, column, where, params);
	    }
	    catch (SQLException e) {
            // A missing table yields null here, unlike the multi-column readAll, which returns an
            // empty list.
            if (SqliteAccess.isNoSuchTableSQLException(e, this))
                return null;

	        throw new ActiveRecordException(e);
	    }
	    finally {
	        Session.release(session);
	    }
	}

	/**
	 * Returns back the number of rows with the given where clause.
	 *
	 * @param database
	 *            the database
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return the number of records in the table that match the where constraint
	 * @throws ActiveRecordException
	 */
	public int count(Database database, String where, Object... params) throws ActiveRecordException {
		Session session = database.getSession();

		try {
			return count(session, getName(), where, params);
		}
		catch (SQLException e) {
			// A missing table counts as zero rows.
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return 0;
			
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * <p>
	 * Updates a table with new values for a set of records defined by the where clause.
	 * <p>
	 * The condition clause 'where' parameter can be used to specify which records should be updated. If none specified, all records in the table are updated.
	 *
	 * @param database
	 *            the database
	 * @param attributes
	 *            the attributes with values that need to be updated
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return the number of records updated
	 * @throws ActiveRecordException
	 */
	public int update(Database database, List<Attribute> attributes, String where, Object... params) throws ActiveRecordException {
		Session session = database.getSession();

		try {
			return update(session, attributes, where, params);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Gets the select statement.
	 *
	 * @param columns
	 *            the columns
	 * @return the comma separated column names
	 */
	private static String getSelect(List<Column> columns) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < columns.size(); i++) {
			sb.append( columns.get(i).getName() );
			if (i < columns.size() - 1)
				sb.append(", ");
		}
		
		return sb.toString();
	}

	/**
	 * Read result into a list.
	 *
	 * @param rs
	 *            the rs
	 * @param columns
	 *            the columns
	 * @return the result
	 * @throws ActiveRecordException
	 */
	private static List<Attribute> readResult(ResultSet rs, java.util.Collection<Column> columns) throws ActiveRecordException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		
		// JDBC column indexes start with 1.
		int index = 1;
		for (Column column: columns) {
			Object value = Attribute.getValueFromResultSet(column, rs, index++);
			// Null values are dropped, so the returned list can be shorter than columns and its
			// positions need not line up with them.
			if (value != null)
				attributes.add( new Attribute(column, value) );
		}

		return attributes;
	}
	
	/**
	 * Reads one record as specified by a free-form sql query.
	 *
	 * @param session
	 *            the session
	 * @param columns
	 *            the columns
	 * @param sql
	 *            the sql
	 * @return the attributes
	 * @throws ActiveRecordException
	 */
	public static List<Attribute> sqlReadOne(Session session, List<Column> columns, String sql, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		
		try {
			ResultSet rs = query.execute(session, sql, params);
			
			// No row yields null rather than an empty list, so callers can tell "no row" apart
			// from "row with all nulls".
			if (!query.next())
				return null;
			
			return readResult(rs, columns);
		}
		finally {
			Query.closeQuery(query);
		}
	}
	
	public static List<Attribute> sqlReadOne(Database database, List<Column> columns, String sql, Object... params) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return sqlReadOne(session, columns, sql, params);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Reads all records as specified by a free-form sql query.
	 *
	 * @param session
	 *            the session
	 * @param columns
	 *            the columns
	 * @param sql
	 *            the sql
	 * @return the list <list of <attribute>>
	 * @throws ActiveRecordException
	 */
	static List<List<Attribute>> sqlReadAll(Session session, List<Column> columns, String sql, Object... params) throws ActiveRecordException, SQLException {
		List<List<Attribute>> list = new ArrayList<List<Attribute>>();
		ReadQuery query = new ReadQuery();

		try {
			ResultSet rs = query.execute(session, sql, params);
			
			// Each row becomes one attribute list; an empty result gives an empty list, never
			// null.
			while (query.next())
				list.add(readResult(rs, columns));
		}
		finally {
			Query.closeQuery(query);
		}

		return list;
	}
	
	public static List<List<Attribute>> sqlReadAll(Database database, List<Column> columns, String sql, Object... params) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return sqlReadAll(session, columns, sql, params);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Reads all records as specified by a where clause (or read all).
	 *
	 * @param database
	 *            the database
	 * @param columns
	 *            the columns
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return the list <list of <attribute>>
	 * @throws ActiveRecordException
	 */
	public List<List<Attribute>> readAll(Database database, List<Column> columns, String where, Object... params)  throws ActiveRecordException {
		SqlStatement statement = new SqlStatement.SelectFromWhere(getSelect(columns), getName(), where, params);
		
		Session session = database.getSession();
		try {
			return sqlReadAll(session, columns, statement.getStatement(), statement.getParams());
		}
		catch (SQLException e) {
			// Only a missing table is tolerated; any other SQL error is wrapped and rethrown.
			if (!SqliteAccess.isNoSuchTableSQLException(e, this))
				throw new ActiveRecordException(e);
			
			// We allow for failure to return data on a non-existing table.
			return new ArrayList<List<Attribute>>();
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Read all results from a table.
	 * 
	 * @param session an open session
	 * @param columns a list of columns to return
	 * @param where a where clause with ? markers for each distinct value to be included in the statement
	 * @param params values to be included in the where clause, one for each value parameter
	 * @return a list of List of Attribute containing the values for each column
	 * @throws ActiveRecordException for any failure
	 */
	public List<List<Attribute>> readAll(Session session, List<Column> columns, String where, Object... params) throws ActiveRecordException {
		SqlStatement statement = new SqlStatement.SelectFromWhere(getSelect(columns), getName(), where, params);

		try {
			return sqlReadAll(session, columns, statement.getStatement(), statement.getParams());
		}
		catch (SQLException e) {
			if (!SqliteAccess.isNoSuchTableSQLException(e, this))
				throw new ActiveRecordException(e);
			return new ArrayList<List<Attribute>>();
		}
	}

	/**
	 * Deletes records matching a where clause.
	 * 
	 * @param database
	 *            the database
	 * @param where
	 *            the where clause for the SQL statement. If null, all records apply.
	 * @param params
	 *            the where clause parameters
	 * @return number records deleted
	 * @throws ActiveRecordException
	 */
	public int delete(Database database, String where, Object... params) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return delete(session, where, params);
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e); 
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * @see Table#exists(Database)
	 */
	boolean exists(Session session) throws ActiveRecordException {
		return exists(session, getName());
	}
	
	/**
	 * Returns true if the database object exists in the database (table, view or index).
	 *
	 * @param session
	 *            the database session
	 * @param name
	 *            the name of the object
	 * @return true if the object exists
	 * @throws ActiveRecordException
	 */
	static boolean exists(Session session, String name) throws ActiveRecordException {
		// sqlite_master holds tables, views and indexes alike, so this is true for any of them
		// with this name.
		return new SqlStatement.rowExistsFromWhere("sqlite_master", "name = ?", name).check(session);
	}
	
	/**
	 * Returns the schema for an object.
	 *
	 * @param session
	 *            the database session
	 * @param name
	 *            the name of the object
	 * @return the schema definition as passed in for creation
	 * @throws ActiveRecordException
	 */
	static String getSchema(Session session, String name) throws ActiveRecordException {
		return SqliteMaster.getSchema(session, "table", name);
	}
	
	/**
	 * Returns the schema SQL statements of the database objects.
	 *
	 * @param session
	 *            the database session
	 * @param database
	 *            the name passed on to the schema lookup
	 * @return the schema definitions as passed in for creation
	 * @throws ActiveRecordException
	 */
	static List<String> getAllSchema(Session session, String database) throws ActiveRecordException {
		return SqliteMaster.getAllSchemaObjects(session, database);
	}
	
	/**
	 * @see Table#getSchema(Session, String)
	 */
	String getSchema(Session session) throws ActiveRecordException {
		return getSchema(session, getName());
	}

	/**
	 * The function returns the current number of columns for a given CreateTable schema. Note that this would change on the next instance of creating a new column.
	 * 
	 * @param schema the definition for the schema
	 * @return the columns count for the table in the schema
	 */
	static int getColumnCount(String schema) {
		// The count assumes one comma per column separator after the first '('; "t (a INT, b
		// TEXT)" gives 2.
		int count = 1; // there will be one more column than commas
		
		// Commas before the opening parenthesis are not counted.
		int startChr = schema.indexOf('(');
		
		do {
			int pos = schema.indexOf(',', startChr);
			if (pos == -1)
				return count;
			
			count++;
 			startChr = pos + 1;
		} while (true);
	}
	
	/**
	 * Returns the type associated with a column for a given SQL create statement.
	 * 
	 * @param schema the definition for the schema
	 * @param column the name of the column
	 * @return the column type, or null if not found
	 */
	static String getColumnCreateTableType(String schema, String column) {
		String BEFORE_STR = " (,";
		
		// A table with no stored schema has no column types.
		if (schema == null)
			return null;
		
		int startChr = schema.indexOf('(');
		
		do {
			int pos = schema.indexOf(column, startChr);
			if (pos == -1)
				return null;
			
			startChr = pos + column.length();
			// the name must be preceded by one of BEFORE_STR and followed by a space
			if (BEFORE_STR.indexOf(schema.charAt(pos - 1)) != -1 && schema.charAt(startChr) == ' ')
				break;
		} while (true);
		
		int lastChr = schema.indexOf(',', startChr);
		if (lastChr == -1)
			lastChr = schema.indexOf(')', startChr);
		
		// The type runs from after the space to the next comma, or to ')' for the last column; "(a
		// INT, b TEXT)" with column b gives "TEXT".
		return schema.substring(startChr + 1, lastChr);
	}
	
	String getColumnCreateTableType(Session session, String column) throws ActiveRecordException {
		return getColumnCreateTableType(getSchema(session), column);
	}
	
	/**
	 * <p>
	 * Creates a table with the given columns, and optionally, if the table does not exist.
	 * <p>
	 * The afterCreate callback only runs when the table was actually created.
	 * 
	 * @param createIfNotExists
	 * @param session
	 * @param columns
	 * @throws ActiveRecordException
	 */
	private void create(boolean createIfNotExists, Session session, Column... columns) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(getName()).append(' ').append('(');
		
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i].getName()).append(' ').append(columns[i].getSqlCreateTableType());
			if (i < columns.length - 1)
				sb.append(',').append(' ');
		}
		sb.append(')');
		
		boolean alreadyExists = false;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			try {
				WriteQuery.execute(session, sb.toString());
			}
			catch (SQLException e) {
				// Only an "already exists" error is examined further; every other SQL error
				// propagates unchanged, and the finally block rolls back.
				if (!SqliteAccess.isAlreadyExistsSQLException(e))
					throw e;
				alreadyExists = true;
				// Without createIfNotExists an existing table is still an error, but alreadyExists
				// is already set, so afterCreate is skipped either way.
				if (!createIfNotExists)
					throw e;
			}
	
			// afterCreate runs inside the same transaction as CREATE TABLE, so a failing callback
			// rolls back the new table too.
			if (!alreadyExists)
				afterCreate(session);
			DatabaseTransaction.commit(transaction);
		}
		finally {
			// rollback runs after every commit as well; the commit path relies on it leaving a
			// committed transaction unchanged.
			DatabaseTransaction.rollback(transaction);
		}
	}
	
	/**
	 * <p>
	 * Creates a table with the given columns if the table does not exist.
	 * <p>
	 * The afterCreate callback only runs when the table was actually created.
	 * 
	 * @param session
	 * @param columnIterator
	 * @return true if the table was created
	 * @throws ActiveRecordException
	 */
	boolean create(Session session, Iterator<Column> columnIterator) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(getName()).append(' ').append('(');
		
		boolean hasNext = columnIterator.hasNext();
		while (hasNext) {
			Column column = columnIterator.next();
			sb.append(column.getName()).append(' ').append(column.getSqlCreateTableType());

			hasNext = columnIterator.hasNext();
			if (hasNext)
				sb.append(',').append(' ');
		}
		sb.append(')');
		
		boolean alreadyExists = false;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			try {
				WriteQuery.execute(session, sb.toString());
			}
			catch (SQLException e) {
				// An existing table is not an error here; it only suppresses afterCreate and makes
				// the method return false.
				if (!SqliteAccess.isAlreadyExistsSQLException(e))
					throw e;
				alreadyExists = true;
			}
	
			if (!alreadyExists)
				afterCreate(session);
			DatabaseTransaction.commit(transaction);
		}
		finally {
			DatabaseTransaction.rollback(transaction);
		}
		// True only when this call created the table, for example false on the second of two calls
		// with the same name.
		return !alreadyExists;
	}

	/**
	 * <p>
	 * Creates a table with the given columns. An already existing table is ignored.
	 * @param columns
	 * @throws ActiveRecordException
	 */	
	void create(Session session, Column... columns) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();

		sb.append("CREATE TABLE ");
		sb.append(getName()).append(' ').append('(');
		
		for (int i = 0; i < columns.length; i++) {
			sb.append(columns[i].getName()).append(' ').append(columns[i].getSqlCreateTableType());
			if (i < columns.length - 1)
				sb.append(',').append(' ');
		}
		sb.append(')');
		
		boolean alreadyExists = false;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			try {
				WriteQuery.execute(session, sb.toString());
			}
			catch (SQLException e) {
				// An existing table is swallowed silently, so this overload never fails because of
				// a name clash.
				if (!SqliteAccess.isAlreadyExistsSQLException(e))
					throw e;
				alreadyExists = true;
			}
	
			if (!alreadyExists)
				afterCreate(session);
			DatabaseTransaction.commit(transaction);
		}
		finally {
			DatabaseTransaction.rollback(transaction);
		}
	}
	
	/**
	 * <p>
	 * Creates a table with the given columns if it does not exist.
	 * <p>
	 * The afterCreate callback only runs when the table was actually created.
	 * 
	 * @param session
	 * @param columns
	 * @throws ActiveRecordException
	 */
	void createIfNotExists(Session session, Column... columns) throws ActiveRecordException, SQLException {
		create(true, session, columns);
	}
	
	/**
	 * Drops the table. A missing table is ignored; the afterDrop callback only runs when the table existed.
	 *
	 * @param session
	 *            the database session
	 * @throws ActiveRecordException
	 */
	void drop(Session session) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder("DROP TABLE ").append(getName());
				
		boolean tableExists = true;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			try {
				executeWriteQuery(session, sb.toString(), null);
			}
			catch (SQLException e) {
				// A missing table turns the drop into a no-op that still commits and skips
				// afterDrop; other errors carry the failing statement in the message.
				if (SqliteAccess.isNoSuchTableSQLException(e, this))
					tableExists = false;
				else
					throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
			}
			// afterDrop runs inside the drop transaction, so a failing callback restores the
			// table.
			if (tableExists)
				afterDrop(session);
			DatabaseTransaction.commit(transaction);
		}
		finally {
			DatabaseTransaction.rollback(transaction);
		}
	}

	/**
	 * Executes a statement with an optional set of parameters.
	 * 
	 * @param sql the sql statement to execute
	 * @param params the list of bind variables to assign to the statement
	 * @return the number of records affected by the change
	 * @throws ActiveRecordException
	 * @throws SQLException
	 */
	int executeWriteQuery(Session session, String sql, List<Object> params) throws ActiveRecordException, SQLException {
		// Statements without parameters go through the call that takes no bind values.
		if (params == null || params.size() == 0)
			return WriteQuery.execute(session, sql);
		else
			return WriteQuery.execute(session, sql, params.toArray());
	}
	
	/**
	 * @see Table#insert(Database, java.util.Collection)
	 */
	int insert(Session session, Attribute... attributes) throws ActiveRecordException, SQLException {
		return insert(session, Arrays.asList(attributes));
	}

	/**
	 * @see Table#insert(Database, java.util.Collection)
	 */
	int insert(Session session, Iterator<Attribute> iterator) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder("INSERT INTO ").append(getName()).append(" (");
		List<Object> params = new ArrayList<Object>();
		StringBuilder valuesStr = new StringBuilder();
		
		valuesStr.append(" VALUES (");
		
		boolean hasNext = iterator.hasNext();
		while (hasNext) {
			Attribute attribute = iterator.next();
			
			// A null attribute contributes no column and no placeholder.
			if (attribute != null) {
				if (!params.isEmpty()) {
					sb.append(", ");
					valuesStr.append(", ");
				}
				sb.append(attribute.getColumn().getName());
				valuesStr.append('?');
				// Each value is bound in the same order as its column name and ? marker.
				params.add( attribute.value );
			}
			hasNext = iterator.hasNext();
		}
		sb.append(")");
		
		valuesStr.append(")");
		sb.append( valuesStr.toString() );

		return executeWriteQuery(session, sb.toString(), params);
	}
	
	/**
	 * Inserts a row with one or more columns and their values. The values have to match the types in the corresponding columns.
	 *
	 * @param session
	 *            the database session
	 * @param attributes
	 *            the attributes
	 * @return the number of records affected
	 */
	int insert(Session session, java.util.Collection<Attribute> attributes) throws ActiveRecordException, ArrayStoreException, SQLException {
		return insert(session, attributes.iterator());
	}
	
	/**
	 * <p>
	 * Performs a free-form query and stores the data of the matching records in the result map.
	 * <p>
	 * The result set object must match the attributes being asked.
	 * <p>
	 * The first column of the query is the id of the table record, used as the key in the result map.
	 * 
	 * @param database
	 *            the database
	 * @param attributes
	 *            the attributes
	 * @param result
	 *            the result to be populated by the result of select. This object has to be created
	 * @param select
	 * @param from
	 * @param where
	 * @param params
	 * @return boolean indicating whether there was data loaded (at least one row)
	 * @throws ActiveRecordException
	 */
	@Deprecated
	public static boolean queryUsingSQL(Database database, List<Attribute> attributes, Map<Long, List<Object>> result, String select, String from, String where, Object... params)
			throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			boolean found = false;
			SqlStatement statement = new SqlStatement.SelectFromWhere(select, from, where, params);
			
			// Number is always the first field followed by requested return values
			ReadQuery query = new ReadQuery();
			try {
				ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
				while (query.next()) {
					found = true;
					List<Object> qResult = new ArrayList<Object>();
	
					// Column 1 of each row is the map key; a repeated key replaces the earlier
					// row's values.
					result.put(rs.getLong(1), qResult);
					for (int i = 0; i < attributes.size(); i++) {
						// Requested values start at JDBC column 2 because column 1 holds the key.
						qResult.add(attributes.get(i).getValueFromResultSet(rs, i + 2)); // column #2
					}
				}
			}
			finally {
				query.close();
			}
			return found;
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			Session.release(session);
		}
	}

	/**
	 * Execute an update on the database
	 *
	 * @param database
	 *            the database
	 * @param sql
	 *            the sql
	 * @param values
	 *            the values
	 * @return the number of records affected by the change
	 * @throws ActiveRecordException
	 */
	public static int executeSqlUpdate(Database database, String sql, Object... values) throws ActiveRecordException {
		Session session = database.getSession();
		
		try {
			return WriteQuery.execute(session, sql, values);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			session.release();
		}
	}

	/**
	 * @see Table#read(Database, List, String, Object...)
	 */
	static boolean read(Session session, String table, List<Attribute> attributes, String where, Object... params) throws ActiveRecordException, SQLException {
		boolean found = false;
		StringBuilder sb = new StringBuilder();
		
		// The select list follows the attribute order, so index i + 1 below maps back to attribute
		// i.
		for (int i = 0; i < attributes.size(); i++) {
			sb.append( attributes.get(i).getColumn().getName() );
			if (i < attributes.size() - 1)
				sb.append(", ");
		}
		SqlStatement statement = new SqlStatement.SelectFirstFromWhere(sb.toString(), table, where, params);

		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
			if (query.next()) {
				found = true;

				// Values are written back into the caller's attributes in select order, starting
				// at JDBC index 1.
				for (int i = 0; i < attributes.size(); i++)
					attributes.get(i).value = attributes.get(i).getValueFromResultSet(rs, i + 1);
			}
		} finally {
			Query.closeQuery(query);
		}
		return found;
	}

	/**
	 * @see Table#count(Database, String, Object...)
	 */
	static int count(Session session, String table, String where, Object... params) throws ActiveRecordException, SQLException {
		// SelectFirstFromWhere is used so COUNT(*) yields one row; the long result is narrowed to
		// int.
		SqlStatement statement = new SqlStatement.SelectFirstFromWhere("COUNT(*)", table, where, params);
		return (int)ReadQuery.getLong(session, statement.getStatement(), statement.getParams());
	}

	/**
	 * @see Table#read(Database, List, String, Object...)
	 */
	boolean read(Session session, List<Attribute> attributes, String where, Object... params) throws ActiveRecordException, SQLException {
		return read(session, getName(), attributes, where, params);
	}

	/**
	 * @see Table#read(Database, Column, String, Object...)
	 */
	Object read(Session session, Column column, String where, Object... params) throws ActiveRecordException {
		Object value = null;

		SqlStatement statement = new SqlStatement.SelectFromWhere(column.getName(), getName(), where, params);

		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
			if (query.next()) {
				// The query selects a single column, so the value is always at JDBC index 1.
				value = Attribute.getValueFromResultSet(column, rs, 1);
				// A second matching row is an error rather than a silent choice of the first
				// value.
				if (query.next())
					throw new ActiveRecordException("One record expected only");
			}
		} catch (SQLException e) {
			// A missing table reads as null, the same as no matching row.
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return null;
			else
				throw new ActiveRecordException(e.getMessage() + " - executing " + statement.getStatement(), e);
		} finally {
			Query.closeQuery(query);
		}

		return value;
	}
	
	/**
	 * @see Table#readAll(Database, Column, String, Object...)
	 */
	List<Object> readAll(Session session, Column column, String where, Object... params) throws ActiveRecordException, SQLException {
	    SqlStatement statement = new SqlStatement.SelectFromWhere(column.getName(), getName(), where, params);

	    List<Object> objects = new ArrayList<Object>();
	    ReadQuery query = new ReadQuery();
	    try {
    	    ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
    	    while (query.next()) {
    	        objects.add( Attribute.getValueFromResultSet(column, rs, 1) );
    	    }
	    } finally {
	        Query.closeQuery(query);
	    }
	    return objects;
	}

	/**
	 * @see Table#readAll(Database, Column, String, Object...)
	 */
	static <T> List<T> readAll(Session session, String table, String selectStr, Class<T> type, String where, Object... params) throws ActiveRecordException, SQLException {
	    List<T> list = new ArrayList<T>();
	    SqlStatement statement = new SqlStatement.SelectFromWhere(selectStr, table, where, params);
	    ReadQuery query = new ReadQuery();
	    try {
	        ResultSet rs = query.execute(session, statement.getStatement(), statement.getParams());
	        while (query.next()) {
	        	@SuppressWarnings("unchecked")
				T value = (T)Attribute.getValueFromResultSet(type, rs, 1);
	        	list.add(value);
	        }
	    } finally {
	        Query.closeQuery(query);
	    }
	    return list;
	}

	/**
	 * @see Table#readAll(Session, String, String, Class, String, Object...)
	 */
	<T> List<T> readAll(Session session, String selectStr, Class<T> type, String where, Object... params) throws ActiveRecordException, SQLException {
	    return readAll(session, getName(), selectStr, type, where, params);
	}

	/**
	 * @see Table#update(Database, List, String, Object...)
	 */
	int update(Session session, Attribute attribute, String where, Object... params) throws ActiveRecordException, SQLException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(attribute);
		return update(session, attributes, where, params);
	}
	
	/**
	 * Updates a table at a specified row with one or more columns and their values.
	 *
	 * @param session
	 *            the database
	 * @param rowId
	 *            the row id
	 * @param attributes
	 *            the attributes
	 * @return the int
	 */
	int update(Session session, long rowId, Attribute... attributes) throws ActiveRecordException, SQLException {
		// The row is addressed through a column named id.
		return update(session, java.util.Arrays.asList(attributes), "id = ?", Long.valueOf(rowId));
	}

	/**
	 * @see Table#update(Database, List, String, Object...)
	 */
	int update(Session session, List<Attribute> attributes, String where, Object... params) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();
		
		sb.append("UPDATE ").append(getName()).append(" SET ");

		List<Object> updatedParams = new ArrayList<Object>();
		for (int i = 0; i < attributes.size(); i++) {
			sb.append( attributes.get(i).getColumn().getName() ).append(" = ?");
			updatedParams.add( attributes.get(i).value );
			if (i < attributes.size() - 1)
				sb.append(", ");
		}
		
		// A null where updates every row of the table.
		if (where != null)
			sb.append(" WHERE ").append(where);
		// The where parameters are appended after the SET values, matching the order of the ?
		// markers: two attributes and "id = ?" give [v1, v2, id].
		updatedParams.addAll( Arrays.asList(params) );
		
		int count = 0;

		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			// The modification number is advanced in the same transaction as the change, so a
			// rolled-back update does not consume one.
			ModificationNumber.getNext(session);

			count = WriteQuery.execute(session, sb.toString(), updatedParams.toArray());

			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.rollback(transaction);
		}

		return count;
	}
	
	/**
	 * @see Table#delete(Database, String, Object...)
	 */
	int delete(Session session, String where, Object... params) throws ActiveRecordException, SQLException {

		StringBuilder sb = new StringBuilder();
		
		sb.append("DELETE FROM ").append(getName());

		// A null where deletes every row.
		if (where != null) {
			sb.append(" WHERE ").append(where);
		}

		int count = 0;

		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {

			// As with update, the modification number is taken inside the delete transaction.
			ModificationNumber.getNext(session);

			count = WriteQuery.execute(session, sb.toString(), params);

			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.rollback(transaction);
		}

		return count;
	}
	
	// non-public delete functions, executed without their own transaction

	/**
	 * Deletes the entries from the table where the given field matches the value passed in.
	 *
	 * @param session
	 *            the database
	 * @param field
	 *            the field to compare
	 * @param value
	 *            the value to match
	 * @return the number of rows affected
	 * @throws ActiveRecordException
	 */
	int doDeleteWhereFieldEqual(Session session, String field, Object value) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(128);

		sb.append("DELETE FROM ").append(getName()).append(" WHERE ").append(field).append(" = ?");

		try {
			// These do* methods run in the caller's transaction and do not advance the
			// modification number.
			return WriteQuery.execute(session, sb.toString(), value);
		} catch (SQLException e) {
			// A missing table means nothing was deleted.
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return 0;
			else
				throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
		}
	}

	/**
	 * Deletes one entry from the table where the id matches the parameter passed in.
	 *
	 * @param session
	 *            the database
	 * @param id
	 *            the id
	 * @return the number of rows affected
	 * @throws ActiveRecordException
	 */
	int doDeleteById(Session session, long id) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(128);

		sb.append("DELETE FROM ").append(getName()).append(" WHERE id = ?");
		try {
			return WriteQuery.execute(session, sb.toString(), id);
		} catch (SQLException e) {
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return 0;
			else
				throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
		}
	}

	/**
	 * Deletes the entries from the table for which the where clause is true, or all entries if there is no where clause.
	 *
	 * @param session
	 *            the database
	 * @param where
	 *            the optional where clause
	 * @param params
	 *            the parameters used in the where clause
	 * @return the number of rows affected
	 * @throws ActiveRecordException
	 */
	int doDeleteWhere(Session session, String where, Object... params) throws ActiveRecordException {
		StringBuilder sb = new StringBuilder(128);

		sb.append("DELETE FROM ").append(getName());
		if (where != null)
			sb.append(" WHERE ").append(where);

		try {
			return WriteQuery.execute(session, sb.toString(), params);
		} catch (SQLException e) {
			if (SqliteAccess.isNoSuchTableSQLException(e, this))
				return 0;
			else
				throw new ActiveRecordException(e.getMessage() + " - executing " + sb.toString(), e);
		}
	}

	/**
	 * Gets list of the columns from the table stored in database.
	 *
	 * @param session
	 *            the database session
	 * @param name
	 *            the name of the table
	 * @return the columns
	 * @throws ActiveRecordException
	 */
	static List<Column> getColumns(Session session, String name) throws ActiveRecordException {
        List<Column> columns = new ArrayList<Column>();
        ReadQuery query = new ReadQuery();
        
        try {
            StringBuilder  sb = new StringBuilder(128);
            sb.append("PRAGMA table_info(").append(name).append(")");
            ResultSet rs = null;
            rs = query.execute(session, sb.toString());
            if (rs != null) {
                while (rs.next()) {
                    String colName = rs.getString("name");
                    if (colName != null) {
                        Class<?> colType = Column.Type.getFromSql(rs.getString("type")); 
                        // Columns whose SQL type has no Java mapping are left out of the result.
                        if (colType != null) {
                            columns.add(new DynamicColumn(colName, colType));
                        }
                    }
                }
            }
        } catch (SQLException ignore) {
            // errors such as a missing table are ignored
        } finally {
            query.close();
        }

        return columns;
	}

	/**
	 * Inserts a new column. Special care must be taken if column is a one that is not defined with a default value means NULL.
	 * 
	 * @param column
	 * @throws ActiveRecordException
	 */
	void alterAddColumn(Session session, Column column) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();
		
		sb.append("ALTER TABLE ").append(getName()).append(" ADD COLUMN ").append(column.getName()).append(' ').append(column.getSqlCreateTableType());

		// No transaction is opened here; the caller's session governs atomicity.
		WriteQuery.execute(session, sb.toString());
		
		// afterUpdate runs after each added column, so subclasses can add indexes that use it.
		afterUpdate(session);
	}

	/**
	 * Renames the table.
	 * 
	 * @param session
	 *            the database session
	 * @param newTableName
	 *            the new name of the table
	 * @throws ActiveRecordException
	 */
	void alterRename(Session session, String newTableName) throws ActiveRecordException, SQLException {
		StringBuilder sb = new StringBuilder();

		sb.append("ALTER TABLE ").append(getName()).append(" RENAME TO ").append(newTableName);

		WriteQuery.execute(session, sb.toString());
	}

	static class View extends Table {
		
		View(String name) {
			super(name);
		}
		
		/**
		 * Create a view based on the query passed in. An already existing view is ignored.
		 * 
		 * @param session
		 * @param statement
		 * @throws ActiveRecordException
		 */
		void create(Session session, String statement) throws ActiveRecordException {
			if (!canWrite(session))
				return;
			
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				StatementBuilder sb = new StatementBuilder();
				
				sb.append("CREATE VIEW ").append(name).append(" AS ").append(statement);
				
				try {
					WriteQuery.execute(session, sb.toString());
				}
				catch (SQLException e) {
					// A failed CREATE VIEW is tolerated only when sqlite_master already lists a
					// view of that name; any other failure is wrapped and rethrown, so the commit
					// below is skipped.
					if (!SqliteMaster.exists(session, "view", name))
						throw new ActiveRecordException(e);	
				}
				
				DatabaseTransaction.commit(transaction);
			}
			finally {
				// end is called whether or not the commit ran, so the transaction is always closed
				// on the way out.
				DatabaseTransaction.end(transaction);
			}
		}
		
		// views can be written unless the database is new and no transaction is open
		static boolean canWrite(Session session) {
			// A view can be written when the database is not new, or when a transaction is open on
			// the session; otherwise create returns without doing anything.
			return !session.database.isNew || session.transaction != null;
		}
		
	}
	
	long getLastInsertRowId(Session session) throws ActiveRecordException {
		long lastId = 0;
		
		// last_insert_rowid is per connection, so the session must be held exclusively for the id
		// to belong to this caller's insert.
		session.checkExclusiveAccess();
		
		ReadQuery query = new ReadQuery();
		
		try {
			ResultSet rs = query.execute(session, "SELECT last_insert_rowid()");
			
			if (query.next())
				lastId = rs.getLong(1);
			else
				throw new ActiveRecordException("No record inserted");
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
		finally {
			query.close();
		}
		
		return lastId;
	}
	
	void createIndex(Session session, String field) throws ActiveRecordException {
		// Index creation requires exclusive access to the session.
		session.checkExclusiveAccess();
		Index.createIndex(session, false, getName(), field);
	}
	
	void createUniqueIndex(Session session, String field) throws ActiveRecordException {
		session.checkExclusiveAccess();
		Index.createIndex(session, true, getName(), field);
	}
	
	void createIndex(Session session, boolean unique, String field) throws ActiveRecordException {
		session.checkExclusiveAccess();
		Index.createIndex(session, unique, getName(), field);
	}
}
