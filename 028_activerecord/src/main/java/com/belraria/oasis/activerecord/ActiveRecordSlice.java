/*
 * Holds one result row of a column subset as parallel name and value lists, and turns query
 * results into such rows or straight into JSON text. The deserialize methods unwrap the full
 * statement to its reference statement, build a Column array once from the first row, then read
 * each row through read(). deserializeAllIntoStringBuffer skips row objects and writes JSON into
 * the builder's buffer, reusing cached JSON for ids listed in the builder's idCache and storing
 * fresh caches back on the builder. Field access locks on the fields list.
 */
package com.belraria.oasis.activerecord;

import com.belraria.oasis.util.Base64;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** *
 * <strong>ActiveRecordSlice</strong> is automatically produced for all find statements
 * that specify WHAT (implicitly or explicitly) columns to return and HOW. 
 * <p>
 * Since the implementation of ActiveRecordSlice does not implement any
 * specializations per class, it does take up more storage per object that would 
 * a ActiveRecordBase; but for short sequences of instances (like 1 to 20), this
 * storage growth is essentially "in the noise". By implementing in a specific way
 * for example just one base class, slightly better performance can be obtained.
 * The intent here is not to be "too clever" when selecting subsets of columns,
 * with known performance benefits.
 */
public final class ActiveRecordSlice 
extends AbstractRow 
implements ActiveRow.Slice {

	private static final long serialVersionUID = 1L;

	/**
	 * values and fields are parallel lists: the entry at index i of values belongs to the name at
	 * index i of fields.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("Se")
	transient ArrayList<Object> values = new ArrayList<Object>();
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("Se")
	transient ArrayList<String> fields = new ArrayList<String>();
	/**
	 * Number of name and value pairs added through setField; every loop is bounded by this rather
	 * than by the list sizes.
	 */
	int count = 0;

	Class<? extends ActiveRecordBase> activeRecordClass;
	
	/**
	 * Instances are built by read(), which then fills the fields one column at a time.
	 */
	protected ActiveRecordSlice() {};

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// Locks the same monitor as getField and setField so the two lists are read at one
			// consistent length.
			synchronized (fields) {
				for (int i = 0; i < count; i++) {
					Object value = values.get(i);
					if (value != null) {
						String fieldName = fields.get(i);
						
						// A plain id, or an aliased "alias.id" from a joined row, is cast to Long
						// and written as a string, and only when nonzero: id 42 gives "42", while
						// id 0 is left out.
						if (fieldName.equals("id") || fieldName.endsWith(".id")) {
							if (( (Long) value) != 0L) {
								json.put(fieldName, String.valueOf(value));
							}
							continue;
						}
						
						// Names starting with an underscore are left out of the JSON.
						if (fieldName.startsWith("_")) {
							continue;
						}
						// A Date becomes its epoch milliseconds and a byte array becomes Base64
						// text; any other value is handed to JSONObject unchanged.
						if (value instanceof Date) {
							value = ((Date) value).getTime();
						} else if (value.getClass().equals(byte[].class)) {
							value = Base64.encodeBytes(((byte[]) value));
						} 
						json.put(fieldName, value);
					}
				}
			}
		} catch (JSONException e) {
			// Should attempt to log the error.
		}
		return json;
	}
	
	/**
	 * Applies the same id and underscore rules as toJSONObject, but every value is put as a
	 * string: a Date becomes its milliseconds as text, a Boolean becomes "1" or "0", and anything
	 * else goes through toString.
	 */
	@Override
	JSONObject toJSONObjectAllStrings() {
		JSONObject json = new JSONObject();
		try {
			synchronized (fields) {
				for (int i = 0; i < count; i++) {
					Object value = values.get(i);
					if (value != null) {
						String fieldName = fields.get(i);
						
						if (fieldName.equals("id") || fieldName.endsWith(".id")) {
							if (((Long) value) != 0L) {
								json.put(fieldName, String.valueOf(value));
							}
							continue;
						}

						if (fieldName.startsWith("_")) {
							continue;
						}
						
						if (value instanceof Date) {
							value = String.valueOf(((Date) value).getTime());
						} else if (value.getClass().equals(byte[].class)) {
							value = Base64.encodeBytes(((byte[]) value));
						} else if (value instanceof Boolean) {
							if (value.equals(Boolean.TRUE)) {
								value = "1";
							} else {
								value = "0";
							}
						}
						json.put(fieldName, value.toString());
					}
				}
			}
		} catch (JSONException e) {
			// Should attempt to log the error.
		}
		return json;
	}


	/**
	 * Linear search by name; null is returned both for an unknown name and for a stored null.
	 */
	public Object getField(String name) {
		synchronized (fields) {
			for (int i = 0; i < count; i++) {
				if (name.equals(fields.get(i))) {
					return values.get(i);
				}
			}
			return null;
		}
	}
	
	/**
	 * An existing name keeps its position and only its value is replaced; a new name is appended,
	 * so the fields stay in the order read() sets them.
	 */
	public void setField(String name, Object value) {
		synchronized (fields) {
			for (int i = 0; i < count; i++) {
				if (name.equals(fields.get(i))) {
					values.set(i, value);
					return;
				}
			}
			fields.add(name);
			values.add(value);
			count++;
		}
	}
	
	/**
	 * Returns the internal list itself, so a caller sees later changes to this slice.
	 */
	List<String> getFields() {
		return fields;
	}
	
	/**
	 * Returns null when the slice has no id; otherwise it loads the full record, and the finally
	 * block releases the session even when findById throws.
	 */
	public ActiveRecordBase getRecord() throws ActiveRecordException {
		Long id = (Long) getField("id");
		if (id == null) {
			return null;
		} else {
			Session session = getDatabase().getSession();
			try {
				return ActiveRecord.findById(session, id);
			} finally {
				Session.release(session);
			}
		}
	}
	
	@Override
	public long getId() {
		// Unboxes the id field's value to a long.
		return (Long) getField("id");
	}

	@Override
	public Object getProperty(String name) {
		return getField(name);
	}

	@Override
	public void setProperty(String name, Object value) {
		setField(name, value);
	}
	
	/**
	 * The statement is cast to SqlFindStatement.Full. Its reference statement decides the column
	 * layout, and anything that is not a SqlSlice is handled as a SqlJoinSlice.
	 */
	static ActiveRecordSlice deserialize(Session session, SqlFind<ActiveRecordSlice> statement, ResultSet rs) 
	throws ActiveRecordException {
		statement = ((SqlFindStatement.Full<ActiveRecordSlice>) statement).getReferenceStatement();
		if (statement instanceof AbstractStatement.SqlSlice) {
			AbstractStatement.SqlSlice sqlSlice = (AbstractStatement.SqlSlice) statement;
			Column[] columns = readColumns(sqlSlice, rs);
			return deserialize(session, columns, sqlSlice, rs);
		} else {
			AbstractStatement.SqlJoinSlice sqlJoinSlice = (AbstractStatement.SqlJoinSlice) statement;
			Column[] columns = readColumns(sqlJoinSlice, rs);
			return deserialize(session, columns, sqlJoinSlice, rs);
		}
	}

	static List<ActiveRecordSlice> deserializeAll(Session session, SqlFind<ActiveRecordSlice> statement, ReadQuery query)
	throws ActiveRecordException {
		List<ActiveRecordSlice> slices = new ArrayList<ActiveRecordSlice>(20);
		statement = ((SqlFindStatement.Full<ActiveRecordSlice>) statement).getReferenceStatement();
		if (statement instanceof AbstractStatement.SqlSlice) {
			Column[] columns = null;
			AbstractStatement.SqlSlice sqlSlice = (AbstractStatement.SqlSlice) statement;
			while (query.next()) {
				// Columns are built from the first row's metadata and reused for every later row;
				// with no rows they are never built and the list comes back empty.
				if (columns == null) {
					columns = readColumns(sqlSlice, query.resultSet);
				}
				ActiveRecordSlice slice = deserialize(session, columns, sqlSlice, query.resultSet);
				if (slice != null) slices.add(slice);
			}
		} else {
			Column[] columns = null;
			AbstractStatement.SqlJoinSlice sqlJoinSlice = (AbstractStatement.SqlJoinSlice) statement;
			while (query.next()) {
				if (columns == null) {
					columns = readColumns(sqlJoinSlice, query.resultSet);
				}
				ActiveRecordSlice slice = deserialize(session, columns, sqlJoinSlice, query.resultSet);
				if (slice != null) slices.add(slice);
			}
		}
		return slices;
	}
	
	/**
	 * needComma puts a comma before the opening brace so that objects after the first are
	 * separated inside a JSON array.
	 */
	static void appendResultAsJSONString(StringBuilder sb, Column[] columns, ResultSet rs, boolean needComma) 
	throws ActiveRecordException {
		if (needComma) sb.append(",{");
		else sb.append('{');
		readIntoStringBuffer(sb, columns, rs);
		sb.append('}');
	}

	static void appendResultAsJSONString(StringBuilder sb, Column[] columns, ResultSet rs) 
	throws ActiveRecordException {
		sb.append('{');
		readIntoStringBuffer(sb, columns, rs);
		sb.append('}');
	}

	static void deserializeAllIntoStringBuffer(ListObserverBuilder builder, Session session, SqlFind<ActiveRecordSlice> statement, ReadQuery query)
	throws ActiveRecordException, SQLException {
		StringBuilder sb = builder.getBuffer();
		statement = ((SqlFindStatement.Full<ActiveRecordSlice>) statement).getReferenceStatement();
		
		// The cache path runs only when the builder carries an idCache. newIdCache then records
		// every row's id in order, and newJsonCache records the JSON text used for each row.
		boolean useCache = builder.idCache != null;
		List<Long> newIdCache = null;
		List<String> newJsonCache = null;
		List<Long> cids = null;
		int clen = 0;
		
		if (useCache) {
			newIdCache = new ArrayList<Long>();
			newJsonCache = new ArrayList<String>();
			cids = builder.idCache;
			clen = cids.size();
		}
				
		boolean needComma = false;
		if (statement instanceof AbstractStatement.SqlSlice) {
			Column[] columns = null;
			AbstractStatement.SqlSlice sqlSlice = (AbstractStatement.SqlSlice) statement;
			for (;;) {
				// Each call to query.next() is timed, and the time is added to query.nextTime.
				long t = System.nanoTime();
				boolean next = query.next();
				t = System.nanoTime() - t;
				query.nextTime += t;
				if (!next) break;
				if (columns == null) {
					columns = readColumns(sqlSlice, query.resultSet);
				}
				
				if (useCache) {
					needComma = generateStringBuilderUsingCache(query, newIdCache, newJsonCache, clen, cids,
							needComma, builder, sb, columns);
				} else {
					appendResultAsJSONString(sb, columns, query.resultSet, needComma);
					needComma = true;
				}
			}
		} else {
			Column[] columns = null;
			AbstractStatement.SqlJoinSlice sqlJoinSlice = (AbstractStatement.SqlJoinSlice) statement;
			for (;;) {
				long t = System.nanoTime();
				boolean next = query.next();
				t = System.nanoTime() - t;
				query.nextTime += t;
				if (!next) break;
				if (columns == null) {
					columns = readColumns(sqlJoinSlice, query.resultSet);
				}
				
				if (useCache) {
					needComma = generateStringBuilderUsingCache(query, newIdCache, newJsonCache, clen, cids,
							needComma, builder, sb, columns);
				} else {
					appendResultAsJSONString(sb, columns, query.resultSet, needComma);
					needComma = true;
				}
			}
		}
		// The new caches replace the builder's fields only after all rows are written.
		if (useCache) {
			builder.newIdCache = newIdCache;
			builder.newJsonCache = newJsonCache;
		}	
	}

	/**
	 * Handles one row on the cache path. If the row's id matches an id in the previous cache and
	 * the JSON stored at that index is not null, that text is appended again; otherwise the row is
	 * rendered into a separate buffer so its text can also be cached. Example: with previous ids
	 * [5, 7] and cached JSON ["{..}", null], a row with id 7 matches index 1 but finds null, so it
	 * is rendered again.
	 */
	private static boolean generateStringBuilderUsingCache(ReadQuery query,
			List<Long> newIdCache, List<String> newJsonCache, int clen, List<Long> cids,
			boolean needComma, ListObserverBuilder builder, StringBuilder sb, Column[] columns)
					throws ActiveRecordException, SQLException {
		// Under JDBC, getLong returns 0 for an SQL NULL id.
		Long id = query.resultSet.getLong("id");

		newIdCache.add(id);
		boolean found = false;
		// Only the first matching index is checked; the break ends the search whether or not
		// cached text was found.
		for (int i = 0; i < clen; i++) {
			if (cids.get(i).equals(id)) {
				String json = builder.jsonCache.get(i);
				if (json != null) {
					if (needComma) sb.append(", ");
					sb.append(json);
					needComma = true;
					found = true;
					newJsonCache.add(json);
				} 
				break;
			}
		}
		
		if (!found) {
			StringBuilder temp = new StringBuilder(1024);
			if (needComma) sb.append(',');
			appendResultAsJSONString(temp, columns, query.resultSet);
			String obj = temp.toString();
			sb.append(obj);
			newJsonCache.add(obj);
			needComma = true;
		}
		return needComma;
	}

	
	/**
	 * Column i is read from result set index i + 1 because JDBC indexes start at 1.
	 */
	static ActiveRecordSlice read(Column[] columns, ResultSet rs) throws ActiveRecordException {
		ActiveRecordSlice slice = new ActiveRecordSlice();
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];
			Object value = column.getValueFromResultSet(rs, i + 1);
			slice.setField(column.getName(), value);
		}
		return slice;
	}
	
	/**
	 * appendJSONAttribute returns whether the next attribute needs a leading comma.
	 */
	static void readIntoStringBuffer(StringBuilder sb, Column[] columns, ResultSet rs) throws ActiveRecordException {
		boolean needComma = false;
		for (int i = 0; i < columns.length; i++) {
			Column column = columns[i];
			needComma = Attribute.appendJSONAttribute(sb, column, rs, i + 1, needComma);
		}
	}
	
	/**
	 * The array is sized from the result set metadata. Slot 0 is the class's id column, followed
	 * by the slice entries in order. A String entry is looked up by name in the class info and
	 * falls back to an Integer DynamicColumn when the class has no such column; any other entry is
	 * used as a Column directly.
	 */
	static Column[] readColumns(AbstractStatement.SqlSlice statement, ResultSet rs) throws ActiveRecordException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			Column[] columns = new Column[columnCount];
			
			AbstractStatement.SqlSlice sqlSlice = statement;
			ClassInfo classInfo = sqlSlice.allRecord.classRef.getInfo();
			
			int index = 0;
			Column column = classInfo.findColumn("id");
			columns[index++] = column;
			
			for (Object field : sqlSlice.slices) {
				if (field.getClass().equals(String.class)) {
					String fieldName = (String) field;
					column = classInfo.findColumn(fieldName);
					if (column == null) {
						column = new DynamicColumn(fieldName, Integer.class);
					}
				} else {
					column = (Column) field;
				}
				columns[index++] = column;
			}
			return columns;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
	static ActiveRecordSlice deserialize(Session session, Column[] columns, AbstractStatement.SqlSlice statement, ResultSet rs) 
	throws ActiveRecordException {
		ActiveRecordSlice slice = read(columns, rs);
		if (slice != null) {
			// The slice takes its class reference from the statement and its database from the
			// session.
			slice.classRef = statement.getClassRef();
			slice.doSetDatabase(session.getDatabase());
		}
		return slice;
	}

	static Column[] readColumns(AbstractStatement.SqlJoinSlice statement, ResultSet rs) throws ActiveRecordException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int columnCount = meta.getColumnCount();
			Column[] columns = new Column[columnCount];
			List<AbstractStatement.SqlRow> rows = statement.getRows();
			
			// The id column comes from the first joined row's class. The class info is reloaded
			// only when a later row names a different class.
			ActiveClassRef<ActiveRecordBase> classRef = rows.get(0).getClassRef();
			ClassInfo classInfo = classRef.getInfo();
			
			int index = 0;
			Column column = classInfo.findColumn("id");
			columns[index++] = column;
			
			for (AbstractStatement.SqlRow row : statement.getRows()) {
				if (!row.getClassRef().equals(classRef)) {
					classRef = row.getClassRef();
					classInfo = classRef.getInfo();
				}
				
				for (Object field : ((AbstractStatement.SqlSlice)  row).slices) {
					if (field.getClass().equals(String.class)) {
						String fieldName = (String) field;
						column = classInfo.findColumn(fieldName);
						if (column == null) {
							if (column == null) {
								column = new DynamicColumn(fieldName, Integer.class);
							}
						}
						
						// Aliased rows get their column renamed to "alias.field".
						String alias = row.getAlias();
						// With alias "u" and field "name", the column becomes a DynamicColumn
						// named "u.name" that keeps the original column's type and serializer.
						if (alias != null) {
							StringBuilder sb = new StringBuilder(128);
							sb.append(alias).append('.').append(field);
							fieldName = sb.toString();
							Column newColumn = new DynamicColumn(fieldName, column.getType());
							newColumn.serializer = column.serializer;
							column = newColumn;
						}
					} else {
						column = (Column) field;
					}
					columns[index++] = column;
				}
			}
			return columns;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	static ActiveRecordSlice deserialize(Session session, Column[] columns, AbstractStatement.SqlJoinSlice sqlJoinSlice, ResultSet rs) 
	throws ActiveRecordException {
		ActiveRecordSlice slice = read(columns, rs);
		if (slice != null) {
			// A join slice is attributed to the class of the first joined row.
			slice.classRef = sqlJoinSlice.rows.get(0).getClassRef();
			slice.doSetDatabase(session.getDatabase());
		}
		return slice;
	}

	/**
	 * Wraps the given query as a nested query and adds a condition that its id equals the given
	 * value.
	 */
	static SqlFind<ActiveRecordSlice> getNestedQueryWithId(SqlFind<ActiveRecordSlice> sqlFind, long id) throws ActiveRecordException {
		return Sql.nest(sqlFind).where(StatementBuilder.fieldEqualValue("id", id));
	}
	
	/**
	 * Runs the id-restricted nested query through ActiveRecord.findFirst.
	 */
	static ActiveRecordSlice findFirstWithId(Session session, SqlFind<ActiveRecordSlice> sqlFind, long id) throws ActiveRecordException {
		return ActiveRecord.findFirst(session, getNestedQueryWithId(sqlFind, id));
	}
	
	/**
	 * Runs the same id-restricted nested query and returns the list from ActiveRecord.find.
	 */
	static List<ActiveRecordSlice> findWithId(Session session, SqlFind<ActiveRecordSlice> sqlFind, long id) throws ActiveRecordException {
		return ActiveRecord.find(session, getNestedQueryWithId(sqlFind, id));
	}
	
}
