/*
 * Static entry points for finding, counting, updating and deleting records in a SQL database,
 * together with the routines that turn result rows into records or slices. Many public methods
 * take a session from a Database, either the default one or the one carried by a SqlFind, and pass
 * it to a package-private overload that does the work. They then release the session in a finally
 * block. Statements come from Sql/SqlFind objects, run through ReadQuery or WriteQuery, and rows
 * are rebuilt through ClassInfo, DatabaseClassInfo or the slice methods below. Several read paths
 * return an empty result when SQLite reports "no such table" or an ActiveRecordException carries
 * error code 11.
 */
package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.oasis.util.SQLiteJSONHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods not in Object
 * 
 */

public abstract class ActiveRecord {

	/**
	 * Record flag bits are distinct powers of two (1, 2, 4, 8), so they can be ORed into one long,
	 * e.g. FLAG_BACKUP | FLAG_READ_ONLY gives 5.
	 */
	public final static long FLAG_BACKUP = (1 << 0);
	public final static long FLAG_DEFAULT_DATA = (1 << 1);
	public final static long FLAG_READ_ONLY = (1 << 2);
	public final static long FLAG_SYNC_CHANGE = (1 << 3);

	/**
	 * Column names and constants shared with the other classes of this package; NEW_RECORD_ID 0
	 * matches the value getIdAsLong returns for a null string.
	 */
	final static String COLUMN_NAME_CLASS_NAME = "className";
	final static String COLUMN_NAME_MAX_ID = "maxId";
	final static long START_MAX_ID = 1;
	public final static long NEW_RECORD_ID = 0;
	/**
	 * Field set to 1 on every slice produced from a join query, so consumers can tell join slices
	 * from plain ones.
	 */
	final static String SLICE_JOIN_FIELD = "_join";

	/**
	 * Keeps the text after the last dot: "a.b.Order" gives "Order", and a name with no dot is
	 * returned unchanged.
	 */
	final static String shortName(String name) {
		int index = name.lastIndexOf('.');
		if (index < 0)
			return name;
		return name.substring(index + 1);
	}

	/**
	 * Public alias of tableName, kept so callers get the same ClassInfo-backed table name.
	 */
	public final static <T extends ActiveRecordBase> String tableNameForClass(Class<T> cl) throws ActiveRecordException {
		return ActiveRecord.tableName(cl);
	}

	/**
	 * Derives the foreign key column name from the field name and the class's table name, both
	 * handled by AssociationInfo.
	 */
	public final static String foreignKeyNameForClass(Class<? extends ActiveRecordBase> cl, String field) {
		return AssociationInfo.getForeignKeyName(field, ActiveRecord.tableName(cl));
	}

	/**
	 * Synchronized on the ActiveRecord class object, so concurrent table-name lookups through this
	 * method run one at a time.
	 */
	synchronized public static <T extends ActiveRecordBase> String tableName(Class<T> cl) {
		return ClassInfo.getClassTableName(cl);
	}

	/**
	 * Reads the schema version from the global DatabaseManager settings rather than from any
	 * particular database.
	 */
	static public int getSchemaVersionNumber() {
		return DatabaseManager.getSettings().schemaVersionNumber;
	}

	/**
	 * Protected and deprecated because every member is static; subclasses need not construct it.
	 */
	@Deprecated
	protected ActiveRecord() {
	}

	/**
	 * Fills the core columns and the belongs-to ids of a record built by a class's own ResultSet
	 * constructor; deserializeObjects calls it right after that constructor.
	 */
	static void resultSetConstructor(ActiveRecordBase ret, ResultSet rs) throws SQLException {
		ret.setId(rs.getLong("id"));
		ret._mod_num = rs.getLong("_mod_num");
		ret._flags = rs.getLong("_flags");
		ret._class_id = rs.getInt("_class_id");

		// NoSuchElementException, ConcurrentModificationException and ActiveRecordException raised
		// below are caught and dropped, leaving the core columns set above in place.
		try {
			ClassInfo ci = ret.getClassInfo();
			// The foreign-key column list is computed on first use and stored on the shared
			// ClassInfo, so later rows of the same class skip the scan over all columns.
			List<Column> fkCols = ci.foreignKeyColumns;
			if (fkCols == null) {
				fkCols = new ArrayList<Column>();
				for (Iterator<Column> i = ret.getColumnsIterator(); i.hasNext();) {
					Column col = i.next();
					if (col.isForeignKey())
						fkCols.add(col);
				}
				ci.foreignKeyColumns = fkCols;
			}
			for (Column col : fkCols) {
				int columnIndex = rs.findColumn(col.name);

				// getObject is checked first because JDBC getLong returns 0 for SQL NULL, which
				// would otherwise look like a real association id.
				Object value = rs.getObject(columnIndex);
				if (value == null)
					continue;

				long associateId = rs.getLong(columnIndex);

				Field f = col.getField();
				f.setAccessible(true);

				BelongsTo<? extends ActiveRecordBase> belongsTo;
				// Only the association id is stored here; the associated record itself is not
				// loaded.
				belongsTo = (BelongsTo<? extends ActiveRecordBase>) Association.get(ret, f);
				belongsTo.setAssociationId(associateId);
			}

		} catch (NoSuchElementException e) {
		} catch (ConcurrentModificationException e) {
		} catch (ActiveRecordException e) {
		}
	}

	/**
	 * Uses the default database; the session is always released, even when findIds throws.
	 */
	@Deprecated
	public static <T extends ActiveRecordBase> List<Long> findIds(Class<T> cl, Sql options, int offset, int limit) throws ActiveRecordException {
		Database db = Database.getDatabase();
		Session session = db.getSession();
		List<Long> ret;
		try {
			ret = session.findIds(cl, options, offset, limit);
		} finally {
			Session.release(session);
		}
		return ret;
	}

	@Deprecated
	public static <T extends ActiveRecordBase> List<Long> findIds(Class<T> cl) throws ActiveRecordException {
		return findIds(cl, Sql.empty());
	}

	@Deprecated
	public static <T extends ActiveRecordBase> List<Long> findIds(Class<T> cl, Sql options) throws ActiveRecordException {
		return findIds(cl, options, 0, 0);
	}

	/**
	 * Runs the statement wrapped so it selects only the id column and collects column 1 of every
	 * row as a long, in result order.
	 */
	static <T extends ActiveRow> List<Long> findIds(Session session, SqlFind<T> options) throws ActiveRecordException {
		// SqlFindNest wraps the caller's statement; the caller's own statement object is used only
		// as the source here.
		SqlFind<ActiveRecordSlice> sqlFindNest = new SqlFindNest<>(options, "id");
		SqlFindStatement sql = (SqlFindStatement) sqlFindNest;
		List<Long> ret = new ArrayList<Long>(10);
		String sqlQuery = null;
		ReadQuery readQuery = new ReadQuery();

		try {
			sqlQuery = sql.getFindStatement(session);
			readQuery.execute(session, sqlQuery, sql.getParams());
			while (readQuery.next()) {
				ret.add(readQuery.resultSet.getLong(1));
			}
		} catch (SQLException e) {
			// A missing table means no rows have ever been stored for the class, so an empty list
			// is returned; any other SQL error is rethrown with the failing SQL text appended.
			if (!e.getMessage().startsWith("no such table"))
				throw new ActiveRecordException(e.getMessage() + " - executing " + sqlQuery, e);
		} catch (ActiveRecordException e) {
			// An ActiveRecordException with error code 11 also yields the ids gathered so far
			// instead of propagating.
			if (!(e.getErrorCode() == 11))
				throw e;
		} finally {
			Query.closeQuery(readQuery);
		}
		return ret;
	}

	/**
	 * Get the ids for the in query specified by options
	 * 
	 * @param options
	 */
	public static <T extends ActiveRow> List<Long> findIds(SqlFind<T> options) throws ActiveRecordException {
		// The database comes from the statement itself, which must implement
		// AbstractStatement.SqlDatabase or the cast fails.
		Database db = ((AbstractStatement.SqlDatabase) options).getDatabase();
		Session session = db.getSession();
		try {
			return findIds(session, options);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Delete an object from given class an list of ids. The return value
	 * represents the number of deleted object.
	 * 
	 * @param ids must be of type Long (Long is used instead of long
	 *        to allow nulls - they are not used)
	 * @param cl
	 */

	public static <T extends ActiveRecordBase> int delete(Class<T> cl, Long... ids) throws ActiveRecordException {
		// Uses the default database and releases its session even if the delete throws.
		Database db = Database.getDatabase();
		Session session = db.getSession();
		try {
			return delete(session, cl, ids);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Deletes each id by loading the record and calling its own delete, all inside one
	 * transaction, and returns how many records were found and deleted.
	 */
	static <T extends ActiveRecordBase> int delete(Session session, Class<T> cl, Long... ids) throws ActiveRecordException {
		int ret = 0;
		// The transaction is ended in the finally block; when an exception escapes before the
		// commit, the commit is skipped.
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			int deleteCount = 0;
			for (Long id : ids) {
				// Null entries in the varargs are skipped; ids that find no record are skipped too
				// and not counted, so deleting {5, null, 99} where only 5 exists returns 1.
				if (id == null)
					continue;
				T obj = findById(session, cl, id.longValue());
				if (obj != null) {
					obj.delete(session);
					deleteCount++;
				}
			}
			// The count is copied to ret only after a successful commit, so a failed commit never
			// reports deletions.
			DatabaseTransaction.commit(transaction);
			ret = deleteCount;
		} finally {
			DatabaseTransaction.end(transaction);
		}
		return ret;
	}

	/**
	 * Looks up one record of cl by id using the default database.
	 */
	public static <T extends ActiveRecordBase> T findById(Class<T> cl, long id) throws ActiveRecordException {
		Database db = Database.getDatabase();
		Session session = db.getSession();
		try {
			return findById(session, cl, id);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Loads every record of cl through a Sql.all statement.
	 */
	public static <T extends ActiveRecordBase> List<T> findAll(Class<T> cl) throws ActiveRecordException {
		return ActiveRecord.find(Sql.all(cl));
	}

	/**
	 * Passes an empty Sql so the whole class is searched, with only offset and limit restricting
	 * the rows.
	 */
	@Deprecated
	public static <T extends ActiveRow> List<T> findAll(Class<T> cl, int offset, int limit) throws ActiveRecordException {
		Sql statement = Sql.empty();
		return findAll(cl, statement, offset, limit);
	}

	@Deprecated
	public static <T extends ActiveRow> List<T> findAllWhere(Class<T> cl, String condition, Object... values) throws ActiveRecordException {
		return ActiveRecord.findAll(cl, Sql.where(condition).addParams(values));
	}

	@Deprecated
	public static <T extends ActiveRow> List<T> findAll(Class<T> cl, Sql options) throws ActiveRecordException {
		return ActiveRecord.findAll(cl, options, 0, 0);
	}

	/**
	 * Executes a CompiledSql as is; unlike findAllCompiled it neither compiles nor binds the given
	 * values.
	 */
	@Deprecated
	public static <T extends ActiveRow> List<T> executeAllCompiled(int offset, int limit, CompiledSql options, Object... values) throws ActiveRecordException {
		return (List<T>) (List<?>) ActiveRecord.findAll(options.cl, options, offset, limit);
	}

	/**
	 * Compilation and the first parameter list are set under the options' monitor, since one
	 * CompiledSql can be shared by many callers.
	 */
	@Deprecated
	public static <T extends ActiveRow> List<T> findAllCompiled(int offset, int limit, CompiledSql options, Object... values) throws ActiveRecordException {

		// Locks the CompiledSql itself, so two threads using the same compiled query run this
		// block one after the other.
		synchronized (options) {
			if (!options.compiled) {
				options.compile();
				options.params = Arrays.asList(values);
			}
			// When getCompiledParams returns false, an empty list is returned and no query is run.
			if (!options.getCompiledParams(0L, values))
				return new ArrayList<T>();
			else
				return (List<T>) (List<?>) ActiveRecord.findAll(options.cl, options, offset, limit);
		}
	}

	@Deprecated
	public static <T extends ActiveRow> List<T> findAllCompiled(CompiledSql options, Object... values) throws ActiveRecordException {
		return findAllCompiled(0, 0, options, values);
	}

	/**
	 * Asks for at most one row (offset 0, limit 1) and returns it, or null when none match.
	 */
	@Deprecated
	public static <T extends ActiveRow> T findFirstCompiled(CompiledSql options, Object... values) throws ActiveRecordException {
		List<T> res = findAllCompiled(0, 1, options, values);
		if (!res.isEmpty())
			return res.get(0);
		return null;
	}

	/**
	 * executeAll returns a List for the FIND operation, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static <T extends ActiveRow> List<T> findAll(Class<T> cl, Sql options, int offset, int limit) throws ActiveRecordException {
		return (List<T>) ActiveRecord.executeAll(ActiveRecordCollection.FIND, cl, options, offset, limit);
	}

	/**
	 * Uses the class's collection, so the first record is chosen by whatever order that collection
	 * applies.
	 */
	public static <T extends ActiveRecordBase> T findFirst(Class<T> cl) throws ActiveRecordException {
		Collection<T> collection = ActiveRecord.all(cl);
		return collection.findFirst();
	}

	/**
	 * Skips offset matching records and returns the next one, or null.
	 */
	public static <T extends ActiveRow> T findFirst(Class<T> cl, int offset) throws ActiveRecordException {
		return ActiveRecord.findFirst(cl, Sql.empty(), offset);
	}

	/**
	 * Find in java the record that matches options.
	 * 
	 * @param cl
	 * @param options
	 */
	@Deprecated
	public static <T extends ActiveRow> T findFirst(Class<T> cl, Sql options) throws ActiveRecordException {
		// Same as the three-argument form with offset 0.
		return ActiveRecord.findFirst(cl, options, 0);
	}

	/**
	 * Fetches a single row starting at offset and returns it, or null through getFirst when the
	 * list is empty.
	 */
	@Deprecated
	public static <T extends ActiveRow> T findFirst(Class<T> cl, Sql options, int offset) throws ActiveRecordException {
		return ActiveRecord.getFirst(ActiveRecord.findAll(cl, options, offset, 1));
	}

	/**
	 * Find in java the record that matches options.
	 * 
	 * @param cl
	 * @param options
	 * @param values
	 */
	@SuppressWarnings("unchecked")
	@Deprecated
	public static <T extends ActiveRow> T findFirst(Class<T> cl, CompiledSql options, Object... values) throws ActiveRecordException {
		// Compiles on first use; unlike findAllCompiled this path takes no lock.
		if (!options.compiled) {
			options.compile();
		}
		// The values replace the compiled parameters on every call, so the shared CompiledSql
		// keeps the values of the most recent call.
		options.params = Arrays.asList(values);

		List<T> resultList = (List<T>) ActiveRecord.executeAll(ActiveRecordCollection.FIND, cl, options, 0, 1);
		return ActiveRecord.getFirst(resultList);
	}

	/**
	 * Builds the WHERE clause with bound values and keeps only the first matching row.
	 */
	@Deprecated
	public static <T extends ActiveRow> T findFirstWhere(Class<T> cl, String condition, Object... values) throws ActiveRecordException {
		return ActiveRecord.getFirst(ActiveRecord.findAll(cl, Sql.where(condition, values), 0, 1));
	}

	/**
	 * Perform an update on the subset of records satisfying options.
	 * 
	 * @param cl
	 * @param options
	 * @param offset
	 * @param limit
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRecordBase> int updateAll(Class<T> cl, Sql options, int offset, int limit) throws ActiveRecordException {
		// executeAll returns an Integer row count for the UPDATE operation.
		return (Integer) ActiveRecord.executeAll(ActiveRecordCollection.UPDATE, cl, options, offset, limit);
	}

	/**
	 * Perform an update on the subset of records satisfying options.
	 * 
	 * @param cl
	 * @param options
	 */
	@Deprecated
	public static <T extends ActiveRecordBase> int updateAll(Class<T> cl, Sql options) throws ActiveRecordException {
		// Offset 0 and limit 0 are passed on to executeAll unchanged.
		return ActiveRecord.updateAll(cl, options, 0, 0);
	}

	/**
	 * Updates the records found by options, firing change events
	 * 
	 * @param options
	 * @param set
	 * @param values
	 */
	public static <T extends ActiveRecordBase> int update(SqlFind<T> options, String set, Object... values) throws ActiveRecordException {
		// Takes the database from the statement, like find and count, and releases the session
		// afterwards.
		AbstractStatement.SqlDatabase sqlDb = (AbstractStatement.SqlDatabase) options;
		Database db = sqlDb.getDatabase();
		Session session = db.getSession();
		try {
			return ActiveRecord.update(session, options, set, values);
		} finally {
			Session.release(session);
		}

	}

	/**
	 * Opens a session on the given database for the update and releases it afterwards, whatever
	 * the outcome.
	 */
	public static <T extends ActiveRecordBase> int updateWithoutDBEvents(Database db, Class<? extends ActiveRecordBase> arClass, String property, String where, Object... values)
			throws ActiveRecordException {
		Session session = db.getSession();
		try {
			return updateWithoutDBEvents(session, arClass, property, where, values);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Builds and runs one UPDATE without first collecting ids or queuing CHANGED events, unlike
	 * update(Session, SqlFind, ...).
	 */
	static <T extends ActiveRecordBase> int updateWithoutDBEvents(Session session, Class<? extends ActiveRecordBase> arClass, String set, String condition, Object... values)
			throws ActiveRecordException {
		// The transaction is committed after a successful write; the rollback in the finally block
		// is reached on every path.
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			int cnt = 0;
			String tableName = ActiveRecord.tableName(arClass);

			StringBuilder upd = new StringBuilder(128);
			upd.append("UPDATE ");
			upd.append(tableName);
			// Every updated row gets a fresh modification number from ModificationNumber.getNext
			// before the caller's SET text, e.g. "UPDATE t SET _mod_num = 42, name = ? WHERE age >
			// ?".
			upd.append(" SET _mod_num = ").append(ModificationNumber.getNext(session));
			upd.append(", ").append(set);
			upd.append(" WHERE ");
			upd.append(condition);

			// add a clause for class types if arClass is not
			// ActiveRecordBase
			if (!ClassInfo.isBaseSuperClass(arClass)) {
				// For a subclass the update is limited to its own class ids and those of its
				// subclasses; with no ids the clause is left out.
				Long[] ids = DatabaseClassInfo.getSubClassIds(session, arClass);
				if (ids.length > 0) {
					upd.append(" AND ");
					upd.append("_class_id");
					upd.append(" IN (");
					int i;
					// All ids but the last are written followed by ", " and the last closes the
					// list, so ids {3, 7} give "_class_id IN (3, 7)".
					for (i = 0; i < ids.length - 1; i++) {
						upd.append(String.valueOf(ids[i]));
						upd.append(", ");
					}
					upd.append(String.valueOf(ids[i]));
					upd.append(")");
				}
			}

			// Only the values are bound as parameters; set and condition are spliced into the SQL
			// text as given.
			cnt = WriteQuery.execute(session, upd.toString(), values);
			DatabaseTransaction.commit(transaction);
			return cnt;
		} catch (SQLException e) {
			// A missing table or column is reported as 0 updated rows; other SQL errors are
			// rethrown as ActiveRecordException.
			if (e.getMessage().startsWith("no such table")) {
				return 0;
			} else if (e.getMessage().startsWith("no such column")) {
				return 0;
			} else {
				throw new ActiveRecordException(e);
			}
		} finally {
			DatabaseTransaction.rollback(transaction);
		}
	}

	/**
	 * Collects the matching ids first, queues one CHANGED event per id on the session's
	 * transaction, then runs a single UPDATE limited to those rows.
	 */
	static <T extends ActiveRecordBase> int update(Session session, SqlFind<T> options, String set, Object... values) throws ActiveRecordException {
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {
			// No matching ids means no events and no UPDATE; the method returns 0 at once.
			List<Long> ids = findIds(session, options);
			if (ids.isEmpty())
				return 0;

			// Events are queued before the UPDATE runs, one per id, each with the statement's
			// record type.
			for (Long id : ids) {
				Event event = Event.createRecordEvent(session.getDatabase(), Event.Type.CHANGED, options.getType(), id.longValue());
				session.getTransaction().addEvent(event);
			}

			StringBuilder upd = new StringBuilder(128);
			upd.append("UPDATE ");
			upd.append(ActiveRecord.tableName(options.getType()));
			// The modification number is assigned before the caller's SET text, so SET
			// placeholders bind to the first values.
			upd.append(" SET _mod_num = ").append(ModificationNumber.getNext(session));
			upd.append(", ").append(set);

			Object[] newParams;
			upd.append(" WHERE id IN (");
			// Ten ids or fewer are written inline, e.g. "WHERE id IN (4, 9)", and only the
			// caller's values are bound.
			if (ids.size() <= 10) {
				boolean first = true;
				for (Long o : ids) {
					if (!first)
						upd.append(", ");
					upd.append(o);
					first = false;
				}
				newParams = values;
			} else {
				// With more than ten ids the original query is nested as a subquery selecting id,
				// so it runs again inside the UPDATE.
				SqlFindStatement sql = new SqlFindNest<>(options, "id");
				String sqlQuery = sql.getFindStatement(session);
				upd.append(sqlQuery);
				// Parameters are merged with the SET values given first, matching their order in
				// the SQL text, and the subquery's parameters after them.
				newParams = Util.mergeParams(values, sql.getParams());

			}
			upd.append(")");
			// The returned count is the database's affected-row count, which can differ from the
			// number of events queued above.
			int rowsAffected = WriteQuery.execute(session, upd.toString(), newParams);
			DatabaseTransaction.commit(transaction);
			return rowsAffected;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.rollback(transaction);
		}
	}

	/**
	 * Return the count of the records satisfying options
	 * 
	 * @param cl
	 * @param offset
	 * @param limit
	 */
	@Deprecated
	public static <T extends ActiveRow> int countAll(Class<T> cl, int offset, int limit) throws ActiveRecordException {
		// Counts the whole class; offset and limit go to executeAll with an empty Sql.
		Sql options = Sql.empty();
		return ActiveRecord.countAll(cl, options, offset, limit);
	}

	/**
	 * Delegates to the collection returned by all(cl).
	 */
	public static <T extends ActiveRecordBase> int countAll(Class<T> cl) throws ActiveRecordException {
		Collection<T> collection = ActiveRecord.all(cl);
		return collection.countAll();
	}

	/**
	 * Return the count of the records satisfying options
	 * 
	 * @param cl
	 * @param options
	 * @param offset
	 * @param limit
	 */
	@Deprecated
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRow> int countAll(Class<T> cl, Sql options, int offset, int limit) throws ActiveRecordException {
		// executeAll returns an Integer count for the COUNT operation.
		return (Integer) ActiveRecord.executeAll(ActiveRecordCollection.COUNT, cl, options, offset, limit);
	}

	@Deprecated
	public static <T extends ActiveRow> int countAll(Class<T> cl, Sql options) throws ActiveRecordException {
		// Offset 0 and limit 0 are passed on to executeAll unchanged.
		return ActiveRecord.countAll(cl, options, 0, 0);
	}

	/**
	 * Delete a collection(or all object of a class) or a subset of it
	 * specified by options.
	 * 
	 * @param options
	 */
	public static <T extends ActiveRecordBase> int delete(SqlFind<T> options) throws ActiveRecordException {
		// The database comes from the statement; the session is released even if the delete
		// throws.
		AbstractStatement.SqlDatabase sqlDb = (AbstractStatement.SqlDatabase) options;
		Database db = sqlDb.getDatabase();
		Session session = db.getSession();
		try {
			return ActiveRecord.delete(session, options);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Delete a collection(or all object of a class) or a subset of it
	 * specified by options.
	 * 
	 * @param options
	 */
	public static <T extends ActiveRecordBase> int delete(Batch batch, SqlFind<T> options) throws ActiveRecordException {
		// Without a batch the delete runs now and returns its count; with one it is queued as a
		// DeleteAll operation and 0 is returned, since nothing has been deleted yet.
		if (batch == null) {
			return delete(options);
		} else {
			batch.add(new BatchOperation.DeleteAll<T>(options));
			return 0;
		}
	}

	/**
	 * Same split as delete(Batch, ...): immediate update without a batch, a queued UpdateAll and a
	 * result of 0 with one.
	 */
	public static <T extends ActiveRecordBase> int update(Batch batch, SqlFind<T> sqlFind, String set, Object... values) throws ActiveRecordException {
		if (batch == null) {
			return update(sqlFind, set, values);
		} else {
			batch.add(new BatchOperation.UpdateAll<T>(sqlFind, set, values));
			return 0;
		}
	}

	/**
	 * Deletes through findIds and then the per-id delete, so each record's own delete runs instead
	 * of a single bulk DELETE statement.
	 */
	static <T extends ActiveRecordBase> int delete(Session session, SqlFind<T> options) throws ActiveRecordException {
		List<Long> ids = findIds(session, options);
		if (ids.isEmpty())
			return 0;
		return delete(session, options.getType(), ids.toArray(new Long[0]));
	}

	/**
	 * Deletes every record of cl through the per-record path above.
	 */
	public static <T extends ActiveRecordBase> int deleteAll(Class<T> cl) throws ActiveRecordException {
		return ActiveRecord.delete(Sql.all(cl));
	}

	/**
	 * Runs a raw query and passes the rows to handler.
	 */
	public static void executeSqlQuery(Database db, ResultSetHandler handler, String sqlQuery, Object... values) throws ActiveRecordException {
		// A null query or null handler returns at once, before any session is taken.
		if (sqlQuery == null || handler == null)
			return;

		Session session = db.getSession();
		try {
			ActiveRecordCollection.executeSqlQuery(session, handler, sqlQuery, values);
		} finally {
			session.release();
		}
	}

	/**
	 * Same as the three-argument form on the default database.
	 */
	public static void executeSqlQuery(ResultSetHandler handler, String sqlQuery, Object... values) throws ActiveRecordException {
		executeSqlQuery(Database.getDatabase(), handler, sqlQuery, values);
	}

	/**
	 * Picks the class the query reads from: the Sql's explicit from-class when one is set,
	 * otherwise the requested class.
	 */
	@SuppressWarnings("unchecked")
	static Class<? extends ActiveRecordBase> getMainActiveRecordBaseClass(Class<? extends ActiveRow> arClass, SqlStatement sql) {
		// The statement must be a Sql; other SqlStatement types fail this cast.
		Sql opt = (Sql) sql;
		if (opt.getFromClass() == null)
			return (Class<? extends ActiveRecordBase>) arClass;
		else
			return opt.getFromClass();
	}

	/**
	 * Common backend for the deprecated find/update/count helpers; type selects the operation and
	 * the result is a List or an Integer depending on it.
	 */
	private static <T extends ActiveRow> Object executeAll(int type, Class<T> cl, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		Class<? extends ActiveRecordBase> tmpCl = getMainActiveRecordBaseClass(cl, sql);
		Session session = Database.getDatabase().getSession();
		try {
			// A null statement is replaced by a fresh Sql bound to the main class so
			// ActiveRecordCollection always receives a statement.
			if (sql == null) {
				Sql sql2 = new Sql();
				sql2.setClass(tmpCl);
				return ActiveRecordCollection.executeAll(session, type, cl, null, sql2, offset, limit);
			} else
				return ActiveRecordCollection.executeAll(session, type, cl, null, sql, offset, limit);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Returns a list of records or slices for the statement, using the statement's own database.
	 */
	public static <T extends ActiveRow> List<T> find(SqlFind<T> statement) throws ActiveRecordException {
		Database db = ((AbstractStatement.SqlDatabase) statement).getDatabase();
		Session session = db.getSession();
		try {
			return find(session, statement);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Writes the matching records as a JSON-style array into the builder's buffer, wrapping the
	 * element output in brackets.
	 */
	public static void findAsArrayIntoListObserverBuilder(ListObserverBuilder builder) throws ActiveRecordException {
		SqlFind<?> statement = builder.getSqlFind();
		StringBuilder sb = builder.getBuffer();
		Database db = ((AbstractStatement.SqlDatabase) statement).getDatabase();
		Session session = db.getSession();
		try {
			// The opening bracket is written before the query runs, so a missing table still
			// leaves "[]" in the buffer.
			sb.append('[');
			findAsArrayIntoListObserverBuilder(builder, session);
			sb.append(']');
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Wraps the caller's StringBuilder in a ListObserverBuilder so the same array-writing path is
	 * used.
	 */
	public static <T extends ActiveRow> void findAsArrayIntoStringBuilder(StringBuilder sb, SqlFind<?> statement) throws ActiveRecordException {
		ListObserverBuilder builder = new ListObserverBuilder(statement, sb);
		findAsArrayIntoListObserverBuilder(builder);
	}

	/**
	 * Runs the find query and an optional count query and lets SQLiteJSONHelper render the rows
	 * directly to a JSON string, skipping record objects.
	 */
	public static <T extends ActiveRow> String findAsJSONArrayNative(SqlFind<T> findQuery, SqlFind<T> countQuery, int count, long subscriberId, SQLiteJSONHelper.RecordCache cache)
			throws ActiveRecordException {
		SqlFindStatement sql = (SqlFindStatement) findQuery;
		SqlFindStatement countSql = (SqlFindStatement) countQuery;
		String result = null;

		AbstractStatement.SqlDatabase sqlDb = (AbstractStatement.SqlDatabase) findQuery;
		Database db = sqlDb.getDatabase();
		Session session = db.getSession();
		ReadQuery findReadQuery = new ReadQuery();
		ReadQuery countReadQuery = new ReadQuery();
		PreparedStatement findStatement;
		PreparedStatement countStatement;
		String FindSQL = null;
		String CountSQL = null;
		try {
			FindSQL = sql.getFindStatement(session);
			findStatement = findReadQuery.prepareStatement(session, FindSQL, sql.getParams());

			countStatement = null;
			// A null countQuery leaves countStatement null, so the helper receives no count
			// statement.
			if (countQuery != null) {

				// A known count (0 or more) is returned through a constant query, e.g. count 25
				// gives "SELECT 25;", so the table is not counted again.
				if (count > -1) {
					CountSQL = "SELECT " + count + ";";
					countStatement = countReadQuery.prepareStatement(session, CountSQL);
				} else {
					CountSQL = countSql.getCountStatement(session);
					countStatement = countReadQuery.prepareStatement(session, CountSQL, countSql.getParams());

				}
			}

			// The SQL text is logged only when SQL logging is switched on.
			if (Util.sqlLoggingIsOn) {
				Util.sqlLogger.log("findAsJSONArrayNative: " + FindSQL);
			}

			// Elapsed time covers both the query and the JSON creation and is logged in
			// milliseconds by dividing nanoseconds by 1e6.
			long time = System.nanoTime();

			// The find statement's own offset and limit are passed to the helper along with the
			// subscriber id and record cache.
			result = SQLiteJSONHelper.SQLQueryToJSONString(session.getConnection(), findStatement, countStatement, subscriberId, sql.getOffset(), sql.getLimit(), cache);
			time = System.nanoTime() - time;
			if (Util.performanceLoggingIsOn) {
				Util.performanceLogger.log("findAsJSONArrayNative query and json creation time: " + ((double) time / 1e6) + " ms");
			}

		} catch (SQLException e) {
			// A missing table, or error code 11 below, yields null instead of a JSON string.
			if (e.getMessage().startsWith("no such table")) {
				return null;
			}

			throw new ActiveRecordException(e.getMessage() + " - executing " + FindSQL, e);
		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				return null;
			}

			throw e;
		} finally {
			ReadQuery.closeQuery(findReadQuery);
			ReadQuery.closeQuery(countReadQuery);
			Session.release(session);
		}
		return result;
	}

	/**
	 * Variant for sort-key paging: the caller supplies offset, limit, scroll direction and the
	 * database, and the helper renders JSON from the single find statement.
	 */
	public static String findAsJSONArrayNative(SqlFindBase findQuery, long subscriberId, int offset, int limit, SQLiteJSONHelper.SortKeyRecordCache sortKeyCache, boolean scrollUp, Database db)
			throws ActiveRecordException {
		String result = null;

		Session session = db.getSession();
		ReadQuery findReadQuery = new ReadQuery();

		PreparedStatement findStatement;
		String FindSQL = null;
		try {
			FindSQL = findQuery.getFindStatement(session);
			findStatement = findReadQuery.prepareStatement(session, FindSQL, findQuery.getParams());
			if (Util.sqlLoggingIsOn) {
				Util.sqlLogger.log("findAsJSONArrayNative: " + FindSQL);
			}

			long time = System.nanoTime();

			// Unlike the other variant, offset and limit come from the parameters, not from the
			// statement.
			result = SQLiteJSONHelper.SQLQueryToJSONStringSortKey(session.getConnection(), findStatement, subscriberId, offset, limit, sortKeyCache, scrollUp);
			time = System.nanoTime() - time;
			if (Util.performanceLoggingIsOn) {
				Util.performanceLogger.log("findAsJSONArrayNative query and json creation time: " + ((double) time / 1e6) + " ms");
			}
		} catch (SQLException e) {
			// Both a missing table and a missing column yield null here.
			if (e.getMessage().startsWith("no such table")) {
				return null;
			}

			if (e.getMessage().startsWith("no such column")) {
				return null;
			}

			throw new ActiveRecordException(e.getMessage() + " - executing " + FindSQL, e);
		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				return null;
			}

			throw e;
		} finally {
			ReadQuery.closeQuery(findReadQuery);
			Session.release(session);
		}
		return result;
	}

	/**
	 * Loads full records and wraps the list in a JSONArray.
	 */
	public static <T extends ActiveRow> JSONArray findAsJSONArray(SqlFind<T> statement) throws ActiveRecordException {
		List<T> list = find(statement);
		return new JSONArray(list);
	}

	/**
	 * Loads at most one record; no match returns null rather than an empty JSON object.
	 */
	public static <T extends ActiveRow> JSONObject findFirstAsJSONObject(SqlFind<T> statement) throws ActiveRecordException {
		T object = findFirst(statement);
		if (object == null)
			return null;
		return object.toJSONObject();
	}

	/**
	 * Long.decode also accepts hex and octal forms, so "0x10" looks up id 16; a malformed string
	 * throws NumberFormatException.
	 */
	@Deprecated
	public static <T extends ActiveRecordBase> T findById(Class<T> cl, String id) throws ActiveRecordException {
		Database db = Database.getDatabase();
		Session session = db.getSession();
		try {
			// Decoding happens after the session is taken, and the finally block still releases it
			// on a bad id.
			long idAsLong = Long.decode(id);
			return findById(session, cl, idAsLong);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Writes the record's fields between braces into sb; when no record is found the buffer
	 * receives just "{}".
	 */
	public static <T extends ActiveRecordBase> void findByIdIntoStringBuilder(StringBuilder sb, Class<T> cl, String id) throws ActiveRecordException {
		Database db = Database.getDatabase();
		Session session = db.getSession();
		try {
			long idAsLong = Long.decode(id);
			// Braces are written around the lookup so the output is always one object even when
			// nothing is appended inside.
			sb.append('{');
			findByIdIntoStringBuilder(sb, session, cl, idAsLong);
			sb.append('}');
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Runs the statement and builds slices when the requested type is ActiveRecordSlice, otherwise
	 * full records through ClassInfo.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends ActiveRow> List<T> find(Session session, SqlFind<T> statement) throws ActiveRecordException {
		SqlFindStatement sql = (SqlFindStatement) statement;
		String sqlQuery = null;
		ReadQuery readQuery = new ReadQuery();
		try {
			sqlQuery = sql.getFindStatement(session);
			readQuery.execute(session, sqlQuery, sql.getParams());
			// Type is compared by class identity, so only the exact ActiveRecordSlice class takes
			// the slice path.
			if (statement.getType() == ActiveRecordSlice.class)
				return (List<T>) ActiveRecordSlice.deserializeAll(session, (SqlFind) sql, readQuery);
			else
				return (List<T>) (List) ClassInfo.deserializeObjects(session, readQuery);
		} catch (SQLException e) {
			// A missing table returns an empty list; other SQL errors are rethrown with the SQL
			// text appended.
			if (e.getMessage().startsWith("no such table")) {
				return new ArrayList<T>();
			}

			throw new ActiveRecordException(e.getMessage() + " - executing " + sqlQuery, e);
		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				return new ArrayList<T>();
			}

			throw e;
		} finally {
			Query.closeQuery(readQuery);
		}
	}

	/**
	 * Same flow as find, but each row is written to the builder's buffer instead of becoming an
	 * object; timings are collected for logPerfInfo.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends ActiveRow> void findAsArrayIntoListObserverBuilder(ListObserverBuilder builder, Session session) throws ActiveRecordException {
		SqlFind<?> sqlFind = builder.getSqlFind();
		SqlFindStatement sql = (SqlFindStatement) sqlFind;
		StringBuilder sb = builder.getBuffer();

		// total spans the whole call; prepTime covers building the SQL, sqlTime running it,
		// instTime writing the rows.
		long total = System.nanoTime();
		long time = System.nanoTime();
		long sqlTime = 0;
		long prepTime = 0;
		long instTime = 0;

		String sqlQuery = null;
		ReadQuery readQuery = new ReadQuery();
		try {
			sqlQuery = sql.getFindStatement(session);
			prepTime = System.nanoTime() - time;
			time = System.nanoTime();
			readQuery.execute(session, sqlQuery, sql.getParams());
			sqlTime = System.nanoTime() - time;
			time = System.nanoTime();

			// Slices need the whole builder; ordinary records only need its buffer.
			if (sqlFind.getType() == ActiveRecordSlice.class)
				ActiveRecordSlice.deserializeAllIntoStringBuffer(builder, session, (SqlFind) sql, readQuery);
			else
				ClassInfo.deserializeObjectsIntoStringBuilder(sb, session, readQuery);

			instTime = System.nanoTime() - time;
		} catch (SQLException e) {
			if (e.getMessage().startsWith("no such table")) {
				logPerfInfo(sqlTime, prepTime, instTime, readQuery.nextTime, System.nanoTime() - total, sqlQuery);
				return;
			}

			logPerfInfo(sqlTime, prepTime, instTime, readQuery.nextTime, System.nanoTime() - total, sqlQuery);
			throw new ActiveRecordException(e.getMessage() + " - executing " + sqlQuery, e);
		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				logPerfInfo(sqlTime, prepTime, instTime, readQuery.nextTime, System.nanoTime() - total, sqlQuery);
				return;
			}

			logPerfInfo(sqlTime, prepTime, instTime, readQuery.nextTime, System.nanoTime() - total, sqlQuery);
			throw e;
		} finally {
			Query.closeQuery(readQuery);
		}

		logPerfInfo(sqlTime, prepTime, instTime, readQuery.nextTime, System.nanoTime() - total, sqlQuery);
	}

	/**
	 * Logs timings in milliseconds; time spent in readQuery.next is moved out of the object figure
	 * into the SQL figure.
	 */
	private static void logPerfInfo(long sqlTime, long prepTime, long instTime, long queryNextTime, long totalTime, String sql) {
		if (Util.performanceLoggingIsOn) {
			StringBuilder sb = new StringBuilder(256);
			sb.append("AR findAsArrayIntoStringBuffer: ");
			sb.append("total = ").append(((double) totalTime / 1e6));
			sb.append(", cmp = ").append(((double) prepTime / 1e6));
			// queryNextTime is added to sql and subtracted from obj because row fetching happens
			// while objects are being built.
			sb.append(", sql = ").append(((double) (sqlTime + queryNextTime) / 1e6));
			sb.append(", obj = ").append(((double) (instTime - queryNextTime) / 1e6));
			Util.performanceLogger.log(sb.toString());
		}
	}

	/**
	 * Forces a limit of 1 for the query, then puts the caller's limit back so the statement can be
	 * reused.
	 */
	static <T extends ActiveRow> T findFirst(Session session, SqlFind<T> statement) throws ActiveRecordException {
		int limit = ((SqlFindStatement) statement).getLimit();
		// A statement already limited to 1 is left alone, and nothing is restored afterwards.
		if (limit != 1)
			statement.limit(1);

		final T record = findOne(session, statement);
		// The cached SQL was built with limit 1, so it is cleared to make the next
		// getFindStatement rebuild it with the restored limit.
		if (limit != 1) {
			statement.limit(limit);
			statement.setFindStatement(null); // force rebuild of sql
		}
		return record;
	}

	/**
	 * Reads only the first row of the statement and returns it as a record or slice, or null when
	 * there is none.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <T extends ActiveRow> T findOne(Session session, SqlFind<T> statement) throws ActiveRecordException {
		SqlFindStatement sql = (SqlFindStatement) statement;
		String findStatement = null;
		ReadQuery readQuery = new ReadQuery();
		try {
			findStatement = sql.getFindStatement(session);
			ResultSet rs = readQuery.execute(session, findStatement, sql.getParams());
			// No row returns null.
			if (readQuery.next() == false)
				return null;

			// Slices are built from the open result set without afterLoad.
			if (statement.getType() == ActiveRecordSlice.class)
				return (T) ActiveRecordSlice.deserialize(session, (SqlFind) sql, rs);

			ActiveRecordBase record = ClassInfo.deserializeObject(session, rs);
			// The query is closed before afterLoad runs, and nulling it means the finally block
			// receives null rather than the closed query.
			readQuery.close();
			readQuery = null;
			if (record != null)
				record.afterLoad();
			return (T) record;
		} catch (SQLException e) {
			if (e.getMessage().startsWith("no such table")) {
				return null;
			}

			throw new ActiveRecordException(e.getMessage() + " - executing " + findStatement, e);

		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				return null;
			}

			throw e;
		} finally {
			Query.closeQuery(readQuery);
		}
	}

	/**
	 * Counts matching rows using the statement's own database.
	 */
	public static <T extends ActiveRow> int count(SqlFind<T> statement) throws ActiveRecordException {
		Database db = ((AbstractStatement.SqlDatabase) statement).getDatabase();
		Session session = db.getSession();
		try {
			return count(session, statement);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Count on an explicit database for any SqlFindBase; the session is released afterwards.
	 */
	static int count(SqlFindBase statement, Database db) throws ActiveRecordException {
		Session session = db.getSession();
		try {
			return count(session, statement);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Runs the statement's count query and takes the first long of the result.
	 */
	static <T extends ActiveRow> int count(Session session, SqlFindBase sql) throws ActiveRecordException {
		String countStatement = null;
		ReadQuery readQuery = new ReadQuery();
		try {
			countStatement = sql.getCountStatement(session);
			Long count = ReadQuery.getFirstLong(session, countStatement, sql.getParams());
			// A null first value counts as 0; larger counts are cut down by intValue.
			if (count == null)
				return 0;
			return count.intValue();
		} catch (SQLException e) {
			if (e.getMessage().startsWith("no such table")) {
				return 0;
			}
			throw new ActiveRecordException(e + " - executing " + countStatement, e);
		} catch (ActiveRecordException e) {
			if (e.getErrorCode() == 11) {
				return 0;
			}

			throw e;
		} finally {
			Query.closeQuery(readQuery);
		}
	}

	/**
	 * Runs a prepared UpdateAll statement as written and returns the affected row count.
	 */
	static <T extends ActiveRecordBase> int update(Session session, Statement.UpdateAll<T> statement) throws ActiveRecordException {
		ClassInfo classInfo = Statement.getClassInfo(statement);
		SqlStatement sql = (SqlStatement) statement;

		int count = 0;
		try {
			count = WriteQuery.execute(session, sql.getStatement(), sql.getParams());
			return count;
		} catch (SQLException e) {
			Table table = new Table(classInfo.getTableName());
			// When the error is a missing table for the class, 0 is returned; other errors are
			// rethrown with the SQL text.
			if (SqliteAccess.isNoSuchTableSQLException(e, table))
				return count;
			throw new ActiveRecordException(e + " - executing " + sql.getStatement(), e);
		}
	}

	/**
	 * Returns the first match or null, temporarily limiting the statement to one row.
	 */
	public static <T extends ActiveRow> T findFirst(SqlFind<T> statement) throws ActiveRecordException {
		Database db = ((AbstractStatement.SqlDatabase) statement).getDatabase();
		Session session = db.getSession();
		try {
			return findFirst(session, statement);
		} finally {
			Session.release(session);
		}
	}

	/**
	 * The class id is taken from the id's high bits by shifting right by Util.CLASS_ID_SHIFT, so
	 * the lookup reads the table of the record's actual class.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ActiveRecordBase> T findById(Session session, Class<T> cl, long id) throws ActiveRecordException {
		// Returns null when that class id has no DatabaseClassInfo, or when the info says its data
		// does not exist.
		DatabaseClassInfo dbClassInfo = DatabaseClassInfo.getOrReadInfoById(session, cl, id >> Util.CLASS_ID_SHIFT);
		if (dbClassInfo == null)
			return null;
		if (!dbClassInfo.exists())
			return null;
		// Reads from the common table of the record's class with a single bound "id = ?"
		// condition.
		SqlStatement.SelectAllFirstFromWhere sql = new SqlStatement.SelectAllFirstFromWhere(dbClassInfo.commonClassInfo.getTableName(), "id = ?", id);
		return (T) readFromQuery(session, dbClassInfo, sql);
	}

	/**
	 * Same lookup as findById, but the row is appended to sb instead of becoming an object;
	 * nothing is written when no row matches.
	 */
	static <T extends ActiveRecordBase> void findByIdIntoStringBuilder(StringBuilder sb, Session session, Class<T> cl, long id) throws ActiveRecordException {
		DatabaseClassInfo dbClassInfo = DatabaseClassInfo.getOrReadInfoById(session, cl, id >> Util.CLASS_ID_SHIFT);
		if (dbClassInfo == null)
			return;
		if (!dbClassInfo.exists())
			return;
		SqlStatement.SelectAllFirstFromWhere sql = new SqlStatement.SelectAllFirstFromWhere(dbClassInfo.commonClassInfo.getTableName(), "id = ?", id);
		readFromQueryIntoStringBuilder(sb, session, dbClassInfo, sql);
	}

	/**
	 * @param id
	 * @return ActiveRecord instance or null if not found.
	 * @throws ActiveRecordException
	 */
	static ActiveRecordBase findById(Session session, long id) throws ActiveRecordException {
		// Resolves the class from the id alone, so callers need not know the record type; an
		// unknown class id yields null.
		Class<? extends ActiveRecordBase> cl = DatabaseClassInfo.getClassById(session, Util.getClassId(id));
		if (cl == null)
			return null;
		return findById(session, cl, id);

	}

	/**
	 * Instantiates through the class's ClassInfo rather than calling a constructor directly.
	 */
	@SuppressWarnings("unchecked")
	static <T extends ActiveRecordBase> T newInstance(Class<T> cl) throws ActiveRecordException {
		return (T) ClassInfo.getClassInfo(cl).newObject();
	}

	/**
	 * Creates the class's table, or updates its schema when the table already exists, inside one
	 * transaction.
	 */
	private static <T extends ActiveRecordBase> void createTableIfNotExists(Session session, T obj) throws ActiveRecordException {
		Class<T> cl = getClass(obj);
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
		try {

			// The ClassInfo is fetched or generated first, so the table object exists before
			// create or updateSchema runs.
			ClassInfo classInfo = ClassInfo.getOrGenerateClassInfo(obj);
			ActiveRecordTable table = classInfo.base.table;
			
			// table create or update
			if (session.tableExistsInDatabase(cl)) {
				// An existing table is brought up to date with the current ClassInfo instead of
				// being recreated.
				table.updateSchema(session, classInfo);
			} else {
				table.create(session, obj.getClassInfo());
			}
			
			DatabaseTransaction.commit(transaction);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.end(transaction);
		}
	}

	/**
	 * Skips all table work once the database already holds class info for this class.
	 */
	static <T extends ActiveRecordBase> void createTablesIfNotExists(Session session, T obj) throws ActiveRecordException {
		DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(session, obj.getClass());
		// When the info reports exists(), no transaction or schema check is started.
		if (dbClassInfo.exists())
			return;
		ActiveRecord.createTableIfNotExists(session, obj);
	}

	/**
	 * Runs sql and turns its first row into a record, or returns null when there is no row.
	 */
	static ActiveRecordBase readFromQuery(Session session, DatabaseClassInfo classInfo, SqlStatement sql) throws ActiveRecordException {
		ReadQuery readQuery = new ReadQuery();
		try {
			ResultSet rs = readQuery.execute(session, sql.getStatement(), sql.getParams());
			if (!readQuery.next()) {
				return null;
			}

			ActiveRecordBase object;
			// A class with its own ResultSet constructor is read through the common class info;
			// otherwise the database class info reads it.
			if (classInfo.commonClassInfo.resultSetConstructor != null) {
				object = classInfo.commonClassInfo.readObject(rs);
			} else {
				object = classInfo.readObject(rs);
			}

			// The database is set before afterLoad, so afterLoad code can already reach it.
			object.doSetDatabase(session.getDatabase());

			// The cursor is closed before afterLoad and set to null so the finally block is passed
			// null instead of the closed query.
			readQuery.close();
			readQuery = null;
			object.afterLoad();
			return object;

		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			Query.closeQuery(readQuery);
		}
	}

	/**
	 * Writes the first row's fields into sb through the class info; when there is no row, sb is
	 * left unchanged.
	 */
	static void readFromQueryIntoStringBuilder(StringBuilder sb, Session session, DatabaseClassInfo classInfo, SqlStatement sql) throws ActiveRecordException {
		ReadQuery readQuery = new ReadQuery();
		try {
			ResultSet rs = readQuery.execute(session, sql.getStatement(), sql.getParams());
			if (!readQuery.next()) {
				return;
			}

			// Only the first row is written, even if the statement matches more.
			classInfo.appendObject(sb, rs);

			readQuery.close();
			readQuery = null;

		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			Query.closeQuery(readQuery);
		}
	}

	/**
	 * Turns every row of an open query into a record of its own class and adds it to list,
	 * returning how many were added.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int deserializeObjects(Session session, ReadQuery query, Sql options, int offset, List list) throws ActiveRecordException {
		ResultSet rs;
		long lastClassId = 0;
		Class recordClass = null;
		ClassInfo classInfo = null;
		Database db = session.getDatabase();

		List<ActiveColumn> columnList = null;
		int cnt = 0;
		boolean rsConstructor = false;
		try {
			rs = query.getResultSet();

			// Each call to next is timed and added to query.nextTime, which logPerfInfo later
			// separates from object-building time.
			for (;;) {
				long t = System.currentTimeMillis();
				boolean next = query.next();
				t = System.currentTimeMillis() - t;
				query.nextTime += t;

				if (!next)
					break;

				ActiveRecordBase record = null;

				// The class id comes from the id's high bits, so a mixed result can hold records
				// of several subclasses.
				Long id = rs.getLong("id");
				long classId = id >> Util.CLASS_ID_SHIFT;
				// Class, ClassInfo and column list are looked up only when the class id differs
				// from the previous row's, so a run of rows of one class reuses them.
				if (classId != lastClassId) {
					recordClass = DatabaseClassInfo.getClassById(session, classId);
					// An unknown class id stops the loop and returns 0, although rows added to
					// list before it remain there.
					if (recordClass == null)
						return 0;
					classInfo = ClassInfo.getClassInfo(recordClass);
					// Without a ResultSet constructor, a template record is created to list its
					// columns, and that same instance is used for the current row.
					if (classInfo.resultSetConstructor == null) {
						columnList = new ArrayList<ActiveColumn>();
						record = ActiveRecord.newInstance(recordClass);
						for (Iterator<Column> i = record.getColumnsIterator(); i.hasNext();)
							columnList.add((ActiveColumn) i.next());
					}
					lastClassId = classId;
				}

				// The ResultSet constructor builds the object, then resultSetConstructor fills id,
				// flags, class id and belongs-to ids.
				if (classInfo.resultSetConstructor != null) {
					rsConstructor = true;
					try {
						Constructor c = classInfo.resultSetConstructor;
						record = (ActiveRecordBase) c.newInstance(rs);
						// SecurityException and IllegalAccessException are caught and dropped;
						// failures to instantiate or invoke the constructor become
						// ActiveRecordException.
						ActiveRecord.resultSetConstructor(record, rs);
					} catch (SecurityException e) {
					} catch (IllegalAccessException e) {
					} catch (InstantiationException e) {
						throw new ActiveRecordException(recordClass, "ResultSet constructor instantiation failed", e.getCause());
					} catch (InvocationTargetException e) {
						throw new ActiveRecordException(recordClass, "ResultSet constructor invocation failed", e.getCause());
					}
				} else {
					// Only the first row after a class change reuses the template record; every
					// later row gets a fresh instance.
					if (record == null)
						record = ActiveRecord.newInstance(recordClass);
					for (ActiveColumn col : columnList) {
						String name = col.getName();
						int columnIndex;
						try {
							// findColumn throws when the column is absent, which happens with
							// partial selects; the field then keeps its default value.
							columnIndex = rs.findColumn(name);
						} catch (SQLException e) {
							continue; // column not in the result set
						}
						Field f = col.getField();
						f.setAccessible(true);
						// Foreign keys are not set as plain values; they go to the association
						// object.
						if (col.isForeignKey()) {
							Association.To<? extends ActiveRecordBase> base;
							base = (Association.To<? extends ActiveRecordBase>) Association.getBase(record, f);
							// A BelongsToBase association reads its own value from the result set
							// through the column.
							if (base instanceof BelongsToBase) {
								col.getFieldFromResultSet(record, rs, columnIndex);
								continue;
							} else {
								// The NULL check comes first because getLong returns 0 for SQL
								// NULL; a NULL leaves the association unset.
								Object value = rs.getObject(columnIndex);
								if (value == null)
									continue;

								long associateId = rs.getLong(columnIndex);

								BelongsTo<? extends ActiveRecordBase> belongsTo;
								belongsTo = (BelongsTo<? extends ActiveRecordBase>) Association.get(record, f);
								belongsTo.setAssociationId(associateId);
								continue;
							}
						}

						// Set the object from the result set
						Object value = Attribute.getValueFromResultSet(col, rs, columnIndex);
						// An IllegalAccessException on set is dropped, leaving the field
						// unchanged.
						try {
							f.set(record, value);
						} catch (IllegalAccessException e) {
						}

					}
				}

				// Each record is tied to the session's database before it is added.
				record.doSetDatabase(db);
				cnt++;
				list.add(record);
			}

		} catch (ClassCastException e) {
			throw new ActiveRecordException(e);
		} catch (IllegalArgumentException e) {
			throw new ActiveRecordException(e);
		} catch (UnsupportedOperationException e) {
			throw new ActiveRecordException(e);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} catch (ActiveRecordException e) {
			throw e;
		}
		// Records whether any row in this batch was built through a ResultSet constructor.
		options.setRsConstructor(rsConstructor);
		return cnt;
	}

	/**
	 * Builds one ActiveRecordSlice per row from opt.slice, locating columns by name in the result
	 * metadata.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int deserializeSlicesOld(Session session, ReadQuery query, Sql opt, int offset, List list) throws ActiveRecordException {
		int size = 0;
		try {
			ResultSet rs = query.getResultSet();
			ResultSetMetaData d = rs.getMetaData();

			Class<? extends ActiveRecordBase> recordClass = opt.cl;
			List<Object> selectList = opt.slice;

			ClassInfo info = DatabaseClassInfo.getOrGenerateClassInfo(session, recordClass);

			HashMap<String, Column> columnMap = info.getColumnsMap();
			int columnCount = d.getColumnCount();
			// The first result column is taken as id, whatever its name.
			int idIndex = rs.findColumn(d.getColumnName(1)); // the first
																// column is
																// always id...
			if (selectList.isEmpty()) {
				// An empty select list is filled with every result column name, and it is
				// opt.slice itself that is filled, so the names stay on opt afterwards.
				for (int i = 1; i <= columnCount; i++) {
					selectList.add(d.getColumnName(i));
				}
			}

			while (query.next()) {
				size++;
				ActiveRecordSlice slice = new ActiveRecordSlice();
				slice.doSetDatabase(session.getDatabase());
				// Join slices are marked so later code can tell them apart.
				if (opt.joinSlice)
					slice.setField(SLICE_JOIN_FIELD, 1);
				/*
				 * This is because we could have id in the select list or not. If
				 * we have the first record is id, we have long type, otherwise
				 * an int
				 */
				slice.setField("id", rs.getLong(idIndex));
				// Current joined class; Class entries in the select list switch it for the names
				// that follow.
				Class<? extends ActiveRecordBase> sClass = null;
				for (Object s : selectList) {
					Column col;
					int columnIndex;

					String f;

					// For join queries a Class entry changes the class used for later names and
					// takes no column of its own.
					if (opt.joinSlice) {
						// A Class entry only switches sClass; no field is written for it.
						if (s instanceof Class) {
							sClass = (Class<? extends ActiveRecordBase>) s;
							continue;
						}

						columnIndex = -1;
						f = (String) s;
						for (int i = 1; i <= columnCount; i++) {
							// there could be ids of joined tables also
							if (f.equals(d.getColumnName(i))) {
								columnIndex = i;
								break;
							}
						}

						// When no column name matches exactly, the part after the first dot is
						// compared, so "orders.total" matches "total".
						if (columnIndex < 0) {
							for (int i = 1; i <= columnCount; i++) {
								// there could be ids of joined tables also
								String cn = d.getColumnName(i);
								int dot = cn.indexOf('.');
								if (dot > 0) {
									if (f.equals(cn.substring(dot + 1))) {
										columnIndex = i;
										break;
									}
								}
							}

						}
						// Names under the base ActiveRecord superclass have no schema column, so
						// their values are read as ints below.
						if (ClassInfo.isActiveRecordSuperclass(sClass)) {
							col = null;
						} else {
							ClassInfo cInfo = null;
							cInfo = DatabaseClassInfo.getOrGenerateClassInfo(session, sClass);
							col = cInfo.getColumn(f);
						}

					} else {
						// Non-join slices take their columns from the main class's column map.
						f = (String) s;

						// the column name is the name returned by metadata
						// according to the
						// spec. However this is not true for some drivers
						// where the result set findColumn use the property in
						// sequence
						try {
							// If findColumn fails, the metadata is searched for a column ending in
							// "." plus the name; when none is found the original exception is
							// rethrown.
							columnIndex = rs.findColumn(f);
						} catch (SQLException e) {
							columnIndex = 0;
							for (int i = 1; i <= columnCount; i++) {
								if (d.getColumnName(i).endsWith("." + f)) {
									columnIndex = i;
									ActiveRecordException.log("ActiveRecord.deserializeSlices. Warning finding the column " + f + " manually from sqlitejdbc 0.39. Review this whole implementation");
									break;
								}
							}
							if (columnIndex == 0)
								throw e;
						}
						// A name missing from the column map gives a null column and the int
						// fallback below.
						col = columnMap.get(f);

					}

					// A known column is read with its proper type; any other column is read with
					// getInt, so values such as a left join's fields come back as ints.
					if (col != null)
						slice.setField(f, Attribute.getValueFromResultSet(col, rs, columnIndex));
					else
						// could be a data for a left join
						slice.setField(f, rs.getInt(columnIndex));
				}
				list.add(slice);
			}
			return size;
		} catch (ClassCastException e) {
			throw new ActiveRecordException(e);
		} catch (IllegalArgumentException e) {
			throw new ActiveRecordException(e);
		} catch (UnsupportedOperationException e) {
			throw new ActiveRecordException(e);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * Maps each result column position to a Column, so the index in the array is the JDBC column
	 * index minus 1.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Column[] getColumnsFromMetaData(ResultSet rs, Sql opt, ClassInfo info, Session session) throws ActiveRecordException {
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			int columnCount = metaData.getColumnCount();
			Column[] columns = new Column[columnCount];
			List<Object> selectList = opt.slice;
			boolean selectListEmpty = selectList.isEmpty();
			// With no select list every metadata column is mapped by its name after any dot; names
			// unknown to the schema become integer DynamicColumns.
			if (selectListEmpty) {
				for (int i = 1; i <= columnCount; i++) {
					String columnName = getColumnName(metaData, i);
					Column column = info.getColumn(columnName);
					if (column == null) {
						// assume int if not found
						ActiveRecordException.log("Field " + columnName + " not found in our schema, assuming int");
						// The DynamicColumn makes the value be read as an Integer for this column.
						column = new DynamicColumn(columnName, Integer.class);
					}
					columns[i - 1] = column;
				}
			} else {
				ClassInfo classInfo = info;
				// With a select list, slot 0 is left null when the first result column is "id",
				// e.g. id, name, age for list ["name", "age"] gives [null, name, age].
				int i = 2; // assume that the first is id
				String firstColumnName = getColumnName(metaData, 1);
				if (!firstColumnName.equals("id"))
					i = 1;
				for (Object s : selectList) {

					// Class entries in a join select list change the class used to resolve the
					// names that follow and take no array slot.
					if (opt.joinSlice && (s instanceof Class)) {
						classInfo = DatabaseClassInfo.getOrGenerateClassInfo(session, (Class) s);
						continue;
					}

					String columnName = (String) s;
					Column column = classInfo.getColumn(columnName);
					if (column == null) {
						column = new DynamicColumn(columnName, Integer.class);
					}
					// Names unknown to the current class become integer DynamicColumns, like the
					// empty-list case.
					columns[i - 1] = column;
					i++;

				}
			}
			return columns;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} catch (ActiveRecordException e) {
			throw new ActiveRecordException(e);
		}
	}

	/**
	 * Faster slice builder: resolves column types once from metadata, then reads every row by
	 * position.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int deserializeSlices(Session session, ReadQuery query, Sql opt, int offset, List list) throws ActiveRecordException {
		// slices
		int size = 0;

		Class<? extends ActiveRecordBase> recordClass = opt.cl;
		List<Object> selectList = opt.slice;
		boolean selectListEmpty = selectList.isEmpty();
		ClassInfo info = DatabaseClassInfo.getOrGenerateClassInfo(session, recordClass);

		ResultSet rs = query.getResultSet();

		try {

			// The column array is built once and used for every row of the query.
			Column[] columns = getColumnsFromMetaData(rs, opt, info, session);
			int columnCount = columns.length;
			// A null first entry means getColumnsFromMetaData reserved column 1 for id.
			boolean idIsFirst = (columns[0] == null);

			for (;;) {
				long t = System.currentTimeMillis();
				boolean next = query.next();
				t = System.currentTimeMillis() - t;
				query.nextTime += t;
				if (!next)
					break;

				size++;
				ActiveRecordSlice slice = new ActiveRecordSlice();
				if (opt.joinSlice)
					slice.setField(SLICE_JOIN_FIELD, 1);
				int i = 1;
				// When id leads a select list it is stored as a long and the loop starts at column
				// 2; with no select list id is read through its schema column like any other
				// field.
				if (!selectListEmpty && idIsFirst) {
					/*
					 * This is because we could have id in the select list or
					 * not. If we have the first record is id, we have long
					 * type, otherwise an int
					 */
					slice.setField("id", rs.getLong(i++));
				}
				// Each remaining column is read through its Column's own getter and stored under
				// the column name.
				for (; i <= columnCount; i++) {
					Column column = columns[i - 1];
					slice.setField(column.name, column.getValueFromResultSet(rs, i));
				}
				list.add(slice);
			}
			return size;
		} catch (ClassCastException e) {
			throw new ActiveRecordException(e);
		} catch (IllegalArgumentException e) {
			throw new ActiveRecordException(e);
		} catch (UnsupportedOperationException e) {
			throw new ActiveRecordException(e);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}

	}

	/**
	 * Builds slices row by row through deserializeSlice, which repeats the class lookups for every
	 * row.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int deserializeSlicesSlow(Session session, ReadQuery query, Sql opt, int offset, List list) throws ActiveRecordException, SQLException {
		int size = 0;
		ResultSet rs = query.getResultSet();
		ResultSetMetaData metaData = rs.getMetaData();

		while (query.next()) {
			size++;
			ActiveRecordSlice slice = new ActiveRecordSlice();
			deserializeSlice(session, slice, rs, metaData, opt);
			list.add(slice);
		}
		return size;

	}

	/**
	 * Drops a table prefix: "orders.total" gives "total"; a name starting with a dot, or without
	 * one, is returned whole.
	 */
	static String getColumnName(ResultSetMetaData metaData, int index) throws SQLException {
		String columnName = metaData.getColumnName(index);
		int dot = columnName.indexOf('.');
		if (dot > 0)
			return columnName.substring(dot + 1);
		return columnName;
	}

	/**
	 * Fills one slice from the current row, by metadata names when opt.slice is empty and by
	 * select-list position otherwise.
	 */
	@SuppressWarnings("unchecked")
	static void deserializeSlice(Session session, ActiveRecordSlice obj, ResultSet rs, ResultSetMetaData metaData, Sql opt) throws ActiveRecordException, SQLException {
		Class<? extends ActiveRecordBase> recordClass = opt.cl;
		List<Object> selectList = opt.slice;

		ClassInfo mainClassInfo = DatabaseClassInfo.getOrGenerateClassInfo(session, recordClass);

		boolean selectListEmpty = selectList.isEmpty();

		try {
			int columnCount = metaData.getColumnCount();

			if (opt.joinSlice)
				obj.setField(SLICE_JOIN_FIELD, 1);

			String columnName;
			// Every result column is stored under its raw metadata name, typed by the main class's
			// column of that name.
			if (selectListEmpty) {
				for (int i = 1; i <= columnCount; i++) {
					// Note: getColumnLabel could be not defined, use
					// getColumnName
					columnName = metaData.getColumnName(i);
					// getColumn can return null for a name outside the schema; that null column
					// goes straight to Attribute.getValueFromResultSet.
					Column column = mainClassInfo.getColumn(columnName);
					obj.setField(columnName, Attribute.getValueFromResultSet(column, rs, i));
				}
			} else {
				String fieldName;
				Column column;
				Class<? extends ActiveRecordBase> sclass = null;
				ClassInfo classInfo = mainClassInfo;
				// With a select list, column 1 is taken as id and the select entries map to
				// columns 2, 3 and so on.
				obj.setField("id", rs.getLong(1));
				int start = 2; // assume that the first is id
				for (Object s : selectList) {
					if (opt.joinSlice && (s instanceof Class)) {
						sclass = (Class<? extends ActiveRecordBase>) s;
						classInfo = DatabaseClassInfo.getOrGenerateClassInfo(session, sclass);
						continue;
					}

					// The metadata name at the current position is tried first, then the part
					// after its first dot.
					columnName = metaData.getColumnName(start);
					fieldName = columnName;
					column = classInfo.getColumn(columnName);
					// When neither name is known to the current class, the value is read as an int
					// and stored under the last name tried.
					if (column == null) {
						int dot = columnName.indexOf('.');
						if (dot > 0) {
							fieldName = columnName.substring(dot + 1);
							column = classInfo.getColumn(fieldName);
						}
					}
					if (column != null) {
						obj.setField(column.name, column.getValueFromResultSet(rs, start));
					} else
						// could be a data for a left join
						obj.setField(fieldName, rs.getInt(start));
					start++;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param obj
	 * @throws ActiveRecordException
	 */
	public static <T extends ActiveRecordBase> T reload(T obj) throws ActiveRecordException {
		// A record that has never been saved has nothing to reload, so the same object is
		// returned.
		if (obj.isNewRecord())
			return obj;
		// Reloads through the record's own database and returns a new instance, or null when the
		// row is no longer found.
		Session session = obj.getDatabase().getSession();
		try {
			return findById(session, getClass(obj), obj.getId());
		} finally {
			Session.release(session);
		}
	}

	/**
	 * @param arObject
	 *            will be modified with values from jsObject
	 * @param jsonObject
	 *            used to set arObject attributes
	 * @throws ActiveRecordException
	 */
	public static void setFromJSONObjectUsingReflection(final ActiveRecordBase arObject, final JSONObject jsonObject) throws ActiveRecordException {
		// Copies JSON values into matching columns; keys starting with "_" and keys with no
		// matching column are skipped.
		for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
			String currentKey = iter.next();
			if (currentKey.startsWith("_"))
				continue;

			// Columns are matched by name through the record's ClassInfo.
			ActiveColumn fld = (ActiveColumn) arObject.getClassInfo().findColumn(currentKey);
			if (fld == null) // key is unknown, next key
				continue;
			Object objectValue;
			try {
				// Each column's serializer decides how to read its JSON value, and a JSONException
				// becomes an ActiveRecordException.
				objectValue = fld.getSerializer().getValueFromJson(jsonObject, currentKey);
			} catch (JSONException e) {
				throw new ActiveRecordException(e);
			}

			// id is only checked, never assigned: null is allowed only on a new record, and a
			// non-null id must equal the record's current id.
			if (currentKey.equals("id")) {
				if (objectValue == null) {
					if (!arObject.isNewRecord())
						throw new ActiveRecordException(9, "id in JSON is explictely null so it cannot be set on an existing record");
					else
						continue;
				} else {
					// A mismatched id raises error code 9 rather than moving the record to another
					// id.
					if (((Long) objectValue).longValue() != arObject.getId())
						throw new ActiveRecordException(9, "ids differs");
					else
						continue;
				}
			}

			// convert the long value into the column's date type
			if (Date.class.isAssignableFrom(fld.getType()) && objectValue != null)
				objectValue = Attribute.longToDate(fld.getType(), (Long) objectValue);
			// The converted value is written through the column, so any setter logic in setValue
			// applies.
			fld.setValue(arObject, objectValue);

		}
	}

	/**
	 * @param cl
	 * @param observer
	 * @deprecated
	 */
	@Deprecated
	final static public void addClassObserver(Class<? extends ActiveRecordBase> cl, Observer observer) {
		// Registers the observer on the default database's class observers.
		Database.getDatabase().addClassObserver(cl, observer);
	}

	/**
	 * Registers a message to be posted on msgThread for this class's database notifications on the
	 * default database.
	 */
	public static final void addClassObserver(Class<? extends ActiveRecordBase> cl, MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		Database.getDatabase().addClassObserver(cl, msgThread, msg);
	}
	
	/**
	 * Like addClassObserver, but registered for the class's custom events.
	 */
	public static final void addClassObserverForCustomEvents(Class<? extends ActiveRecordBase> cl, MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		Database.getDatabase().addClassObserverForCustomEvents(cl, msgThread, msg);
	}

	/**
	 * @param observer
	 * @deprecated
	 */
	@Deprecated
	final static public void removeClassObserver(Class<? extends ActiveRecordBase> cl, Observer observer) {
		// Removes a plain observer from the default database.
		Database.getDatabase().removeClassObserver(cl, observer);
	}

	/**
	 * Removes the thread and message pair registered for this class.
	 */
	public static final void removeClassObserver(Class<? extends ActiveRecordBase> cl, MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		Database.getDatabase().removeClassObserver(cl, msgThread, msg);
	}
	
	/**
	 * Removes the pair registered for custom events.
	 */
	public static final void removeClassObserverForCustomEvents(Class<? extends ActiveRecordBase> cl, MessageThread msgThread, SimpleMessage<DatabaseNotification> msg) {
		Database.getDatabase().removeClassObserverForCustomEvents(cl, msgThread, msg);
	}

	/**
	 * Returns the first element, or null for a null or empty list.
	 */
	static <T extends ActiveRow> T getFirst(List<T> list) {
		if (list == null || list.isEmpty()) {
			return null;
		}
		return list.get(0);

	}

	/**
	 * A null list counts as 0.
	 */
	static <T extends ActiveRow> int getCount(List<T> list) {
		if (list == null)
			return 0;
		return list.size();
	}

	/**
	 * Applies offset and limit to the list size, treating a null list as 0.
	 */
	static <T extends ActiveRow> int getCount(List<T> list, int offset, int limit) {
		if (list == null)
			return 0;
		return getCount(list.size(), offset, limit);
	}

	/**
	 * Returns how many rows fall in the window: size 10, offset 3, limit 5 gives 7 left, capped to
	 * 5; an offset past the end gives 0.
	 */
	static int getCount(int size, int offset, int limit) {
		size -= offset;
		if (size < 0)
			return 0;
		// Limit 0 means no limit, so size 10 and offset 3 gives 7.
		if (limit == 0)
			return size;
		if (size > limit)
			return limit;
		return size;
	}

	/**
	 * Returns the window of list selected by offset and limit; a non-empty result is a subList
	 * view backed by list.
	 */
	static <T extends ActiveRow> List<T> getSubList(List<T> list, int offset, int limit) {
		if (list == null)
			return null;
		// An offset at or beyond the end gives a new empty list.
		if (offset >= list.size()) {
			return new ArrayList<T>();
		}
		if (limit == 0) {
			// Limit 0 means everything from offset to the end; otherwise the end is capped at the
			// list size, e.g. size 10, offset 8, limit 5 gives items 8 and 9.
			return list.subList(offset, list.size());
		}
		return list.subList(offset, Math.min(offset + limit, list.size()));
	}

	/**
	 * Lets callers iterate without a null check.
	 */
	static <T> List<T> getNonNullList(List<T> list) {
		if (list == null)
			return new ArrayList<T>();
		return list;
	}

	/**
	 * Return 0 if the idString is null, else convert the idString
	 * 
	 * @param idString
	 */
	public static long getIdAsLong(String idString) {
		// Long.parseLong accepts only decimal text, unlike the Long.decode used by findById(Class,
		// String); a null string returns 0, the same value as NEW_RECORD_ID.
		if (idString != null) {
			return Long.parseLong(idString);
		} else
			return 0;
	}

	/**
	 * Typed form of getClass, used where the record's runtime class is needed as Class<T>.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends ActiveRow> Class<T> getClass(T or) {
		return (Class<T>) or.getClass();
	}

	/**
	 * Finds the concrete subclass of cl that owns the id's class id.
	 */
	public static <T extends ActiveRecordBase> Class<? extends T> getClass(Class<T> cl, long id) throws ActiveRecordException {
		// id 0 or a null class returns null at once, before any session is taken.
		if (id == 0 || cl == null)
			return null;
		Database db = Database.getDatabase();
		Session session = db.getSession();
		try {
			return DatabaseClassInfo.getOrReadClassById(session, cl, Util.getClassId(id));
		} finally {
			Session.release(session);
		}
	}

	/**
	 * Returns the superclass cast to the record type; callers must stop before leaving the record
	 * hierarchy.
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends ActiveRecordBase> getSuperclass(Class<? extends ActiveRecordBase> cl) {
		return (Class<? extends ActiveRecordBase>) cl.getSuperclass();
	}

	/**
	 * Makes a new instance of the source's runtime class and copies only its writeable columns
	 * into it.
	 */
	@SuppressWarnings("unchecked")
	final static public <T extends ActiveRecordBase> T duplicate(T source) throws ActiveRecordException {
		T newObject = (T) ActiveRecord.newInstance(source.getClass());
		// The copy goes through copyWriteableColumns, so values it does not copy keep the new
		// instance's own defaults.
		ActiveRecordBase.copyWriteableColumns(source, newObject);
		return newObject;
	}

	/**
	 * Wraps the class in a reference bound to no specific database.
	 */
	static public <T extends ActiveRecordBase> ClassRef<T> ref(Class<T> cl) {
		return new ActiveClassRef<T>(cl);
	}

	/**
	 * Reference that carries an explicit database.
	 */
	static public <T extends ActiveRecordBase> ClassRef<T> ref(Database db, Class<T> cl) {
		return new ActiveClassRef<T>(db, cl);
	}

	/**
	 * Deletes one row by id with a bound parameter, without loading the record first.
	 */
	static int destroy(Session session, ClassInfo classInfo, long id) throws ActiveRecordException {
		return destroyWhere(session, classInfo, "id = ?", id);
	}

	/**
	 * Deletes rows straight from the class's table with one DELETE and returns the affected count.
	 */
	static int destroyWhere(Session session, ClassInfo classInfo, String condition, Object... sqlParams) throws ActiveRecordException {
		int count = 0;
		StringBuilder sb = new StringBuilder(256);
		sb.append("DELETE FROM ");
		sb.append(classInfo.getTableName());
		// A null condition leaves out the WHERE clause, so every row of the table is deleted.
		if (condition != null)
			sb.append(" WHERE ").append(condition);
		try {
			count = WriteQuery.execute(session, sb.toString(), sqlParams);
			return count;
		} catch (SQLException e) {
			// A missing table counts as 0 deleted rows; other errors are rethrown with the SQL
			// text.
			if (SqliteAccess.isNoSuchTableSQLException(e, classInfo.getTable()))
				return 0;
			throw new ActiveRecordException(e.getMessage() + " - executing query " + sb.toString(), e);
		}
	}

	/**
	 * Returns the collection for cl from ActiveRecordCollection; find-, count- and delete-style
	 * helpers above build on it.
	 */
	final static public <T extends ActiveRecordBase> Collection<T> all(Class<T> cl) {
		return ActiveRecordCollection.getCollection(cl);
	}

	final static public <T extends ActiveRecordBase> Collection<T> all(ClassRef<T> cl) {
		return ActiveRecordCollection.getCollection(cl);
	}

	/**
	 * Reads the class's serialVersionUID through ClassInfo as its version.
	 */
	static public <T extends ActiveRecordBase> long getClassVersion(Class<T> cl) throws ActiveRecordException {
		return ClassInfo.getSerialVersionUID(cl);
	}
}
