/*
 * Reads, counts and updates the records of one class in one database, and runs the statements that
 * Sql builds. Each public query method opens a session on the class reference's database, gives
 * the Sql this collection's type when it names no class, and hands off to the static execute,
 * releasing the session in a finally block. execute and executeAll work on the caller's session
 * and leave releasing it to the caller. A statement the session cannot build, or a table that does
 * not exist, is answered with an empty list or 0 rather than an exception.
 */
package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * All records of one class in one database, and the execution of the find (1), count (2) and
 * update (4) statements built by Sql.
 */
public class ActiveRecordCollection<T extends ActiveRecordBase> implements Collection<T> {
	static final int FIND = 1;
	static final int COUNT = 2;
	static final int UPDATE = 4;

	/**
	 * Supplies both the record type and the database; every session opened by this class comes
	 * from classRef.getDatabase().
	 */
	private final ActiveClassRef<T> classRef;

	ActiveRecordCollection(ActiveClassRef<T> classRef) {
		this.classRef = classRef;
	}

	public static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(Class<T> cl) {
		return new ActiveRecordCollection<T>(ActiveClassRef.create(cl));
	}

	public static <T extends ActiveRecordBase> ActiveRecordCollection<T> getCollection(ClassRef<T> cl) {
		// cl must be an ActiveClassRef; any other ClassRef implementation makes this cast throw
		// ClassCastException.
		return new ActiveRecordCollection<T>((ActiveClassRef<T>) cl);
	}

	/** The id of the class in the database; 0 while the class has not been stored. */
	public long getClassId() throws ActiveRecordException {
		Session session = classRef.getDatabase().getSession();
		try {
			return DatabaseClassInfo.getClassId(session, classRef.getType());
		} finally {
			Session.release(session);
		}
	}

	/** Runs a statement of the given type: a list of rows for FIND, an Integer for COUNT and UPDATE. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <V extends ActiveRow> Object execute(Session session, int type, Class<V> arClass, SqlStatement sql, int offset, int limit)
			throws ActiveRecordException {
		// Only Sql instances are accepted; any other SqlStatement fails this cast.
		Sql opt = (Sql) sql;
		String statement = session.getExecuteAllStatement(type, arClass, opt, offset, limit);
		// A null statement means there is nothing to run, so the caller gets the same empty result
		// as for a missing table: a new list for FIND, 0 otherwise.
		if (statement == null)
			return type == FIND ? new ArrayList<V>() : (Object) Integer.valueOf(0);
		// getParams takes limit before offset, the reverse of this method's own parameter order.
		Object[] params = opt.getParams(type, limit, offset);
		try {
			if (type == FIND) {
				List list = new ArrayList();
				ReadQuery query = new ReadQuery();
				try {
					query.execute(session, statement, params);
					// Identity comparison: only ActiveRecordSlice itself is read as slices; any
					// other row class, subclasses of ActiveRecordSlice included, is deserialized
					// as whole objects.
					if (arClass == ActiveRecordSlice.class)
						ActiveRecord.deserializeSlices(session, query, opt, offset, list);
					else
						ActiveRecord.deserializeObjects(session, query, opt, offset, list);
				} finally {
					// Closed in finally so the query is released even when deserializing throws.
					query.close();
				}
				return list;
			} else if (type == UPDATE) {
				return Integer.valueOf(session.executeUpdate(opt.getFromClass(), opt, statement, params));
			} else {
				// Any type other than FIND and UPDATE lands here and is read as a single long, as
				// COUNT needs; the narrowing cast keeps only the low 32 bits, so a value above
				// Integer.MAX_VALUE would not survive.
				return Integer.valueOf((int) ReadQuery.getLong(session, statement, params));
			}
		} catch (SQLException e) {
			// A missing table is treated as an empty one instead of an error.
			if (SqliteAccess.isNoSuchTableSQLException(e, null))
				return type == FIND ? new ArrayList<V>() : (Object) Integer.valueOf(0);
			// The statement text is appended to the message so the failing SQL can be seen.
			throw new ActiveRecordException(e.getMessage() + " - executing " + statement, e);
		}
	}

	/** As execute, for the records of an association: the statement reads assocClass unless it names a class. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <V extends ActiveRow> Object executeAll(Session session, int type, Class<V> arClass, Class<? extends ActiveRecordBase> assocClass,
			SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		Sql opt = (Sql) sql;
		// Only a Sql with no from-class is touched, and it is changed in place: a record row class
		// is queried as itself, while a slice or other non-record row class falls back to
		// assocClass.
		if (assocClass != null && opt.getFromClass() == null)
			opt.setClass(ActiveRecordBase.class.isAssignableFrom(arClass) ? (Class) arClass : assocClass);
		return execute(session, type, arClass, opt, offset, limit);
	}

	/**
	 * The handler must finish with the ResultSet before returning, because the query is closed
	 * right after in finally.
	 */
	static void executeSqlQuery(Session session, ResultSetHandler handler, String sql, Object... params) throws ActiveRecordException {
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, sql, params);
			handler.handleResultSet(rs);
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - executing " + sql, e);
		} finally {
			query.close();
		}
	}

	private Object run(int type, Class<? extends ActiveRow> rowClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		Session session = classRef.getDatabase().getSession();
		try {
			// A caller's Sql that names no class is given this collection's type in place, so the
			// same object keeps that class afterwards.
			Sql opt = sql != null ? sql : new Sql();
			if (opt.getFromClass() == null)
				opt.setClass(getType());
			return execute(session, type, rowClass, opt, offset, limit);
		} finally {
			Session.release(session);
		}
	}

	@SuppressWarnings("unchecked")
	private <V extends ActiveRow> List<V> list(Class<V> rowClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		return (List<V>) run(FIND, rowClass, sql, offset, limit);
	}

	private int number(int type, Class<? extends ActiveRow> rowClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		// Unboxes the Integer that execute returns for COUNT and UPDATE; a FIND type here would
		// fail the cast, since execute returns a list for it.
		return (Integer) run(type, rowClass, sql, offset, limit);
	}

	public T findById(long id) throws ActiveRecordException {
		Session session = classRef.getDatabase().getSession();
		try {
			return ActiveRecord.findById(session, getType(), id);
		} finally {
			Session.release(session);
		}
	}

	public T findFirst() throws ActiveRecordException {
		return findFirst((Sql) null);
	}

	public T findFirst(Sql where) throws ActiveRecordException {
		return findFirst(where, 0);
	}

	public T findFirst(Sql sql, int offset) throws ActiveRecordException {
		// Asks for at most one row (limit 1) starting at offset, and Util.getFirst picks it out of
		// the returned list.
		return Util.getFirst(list(getType(), sql, offset, 1));
	}

	public <V extends ActiveRow> V findFirst(Class<V> rowClass) throws ActiveRecordException {
		return findFirst(rowClass, null, 0);
	}

	public <V extends ActiveRow> V findFirst(Class<V> returnClass, Sql sql, int offset) throws ActiveRecordException {
		return Util.getFirst(list(returnClass, sql, offset, 1));
	}

	public List<T> findAll() throws ActiveRecordException {
		return findAll((Sql) null, 0, 0);
	}

	public List<T> findAll(int offset, int limit) throws ActiveRecordException {
		return findAll((Sql) null, offset, limit);
	}

	public List<T> findAll(Sql sql) throws ActiveRecordException {
		return findAll(sql, 0, 0);
	}

	public List<T> findAll(Sql sql, int offset, int limit) throws ActiveRecordException {
		return list(getType(), sql, offset, limit);
	}

	public <V extends ActiveRow> List<V> findAll(Class<V> rowClass) throws ActiveRecordException {
		return findAll(rowClass, null, 0, 0);
	}

	public <V extends ActiveRow> List<V> findAll(Class<V> returnClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		return list(returnClass, sql, offset, limit);
	}

	public int countAll() throws ActiveRecordException {
		return countAll((Sql) null, 0, 0);
	}

	public int countAll(Sql sql) throws ActiveRecordException {
		return countAll(sql, 0, 0);
	}

	public int countAll(Sql sql, int offset, int limit) throws ActiveRecordException {
		return number(COUNT, getType(), sql, offset, limit);
	}

	public int countAll(Class<? extends ActiveRow> rowClass) throws ActiveRecordException {
		return countAll(rowClass, null, 0, 0);
	}

	public int countAll(Class<? extends ActiveRow> rowClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		return number(COUNT, rowClass, sql, offset, limit);
	}

	public int updateAll(Sql sql) throws ActiveRecordException {
		return updateAll(sql, 0, 0);
	}

	public int updateAll(Sql sql, int offset, int limit) throws ActiveRecordException {
		return number(UPDATE, getType(), sql, offset, limit);
	}

	public int updateAll(Class<? extends ActiveRecordBase> joinClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		// joinClass is passed as the row class, while the Sql still defaults to this collection's
		// type when it names no class.
		return number(UPDATE, joinClass, sql, offset, limit);
	}

	public Class<T> getType() {
		return classRef.getType();
	}

	public SqlFind<T> sqlAll() throws ActiveRecordException {
		return Sql.all(classRef);
	}

	public <V extends T> SqlFind<V> sqlAll(Class<V> childClass) throws ActiveRecordException {
		return Sql.all(classRef.subClass(childClass));
	}

	public <V extends T> SqlFind<V> sqlAll(ClassRef<V> ref) throws ActiveRecordException {
		return Sql.all(ref);
	}

	public <V extends T> V build(Class<V> classToBuild) throws ActiveRecordException {
		// The new record is tied to this collection's database before it is returned; this method
		// issues no insert.
		V record = ActiveRecord.newInstance(classToBuild);
		record.doSetDatabase(classRef.getDatabase());
		return record;
	}

	public T build() throws ActiveRecordException {
		return build(getType());
	}
}
