package com.belraria.oasis.activerecord;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * A column with a value: what is read from or written to one column of a row. The static
 * helpers convert values between Java, JDBC and JSON.
 */
public class Attribute {

	Column column;
	Object value;

	public Attribute(Column column, Object value) {
		this.column = column;
		this.value = value;
	}

	public Attribute(Column column) {
		this(column, null);
	}

	public Attribute(String name, Class<?> type) {
		this(new DynamicColumn(name, type), null);
	}

	public Column getColumn() {
		return column;
	}

	public String getName() {
		return column.getName();
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Long getLong() {
		// Any Number (Integer, Long and so on) becomes a Long; a value of another type throws
		// ClassCastException.
		return value == null ? null : ((Number) value).longValue();
	}

	public String getString() {
		return (String) value;
	}

	Object getValueFromResultSet(ResultSet rs, int index) throws ActiveRecordException {
		return getValueFromResultSet(column, rs, index);
	}

	/**
	 * One Attribute per column, in the columns' order, all with null values.
	 */
	static List<Attribute> createList(java.util.Collection<? extends Column> columns) {
		List<Attribute> list = new ArrayList<Attribute>(columns.size());
		for (Column column : columns)
			list.add(new Attribute(column));
		return list;
	}

	/** The columns of a record with the values of its fields. */
	public static List<Attribute> getList(ActiveRecordBase record) throws ActiveRecordException {
		List<Attribute> list = new ArrayList<Attribute>();
		for (Iterator<Column> i = record.getColumnsIterator(); i.hasNext();) {
			Column column = i.next();
			Field field = column.getField();
			// Columns without a field hold no record value and are skipped, so the list can be
			// shorter than the columns.
			if (field == null)
				continue;
			try {
				// Lets the value of a private field be read.
				field.setAccessible(true);
				list.add(new Attribute(column, field.get(record)));
			} catch (IllegalAccessException e) {
				throw new ActiveRecordException(e);
			}
		}
		return list;
	}

	static Object getValueFromResultSet(Column column, ResultSet rs, int index) throws ActiveRecordException {
		// A primary key column (typed Column.Type.PrimaryKey...) is read as its base type, a long.
		if (Column.Type.class.isAssignableFrom(column.getType()))
			return getValueFromResultSet(Column.Type.getBaseType((Class<? extends Column.Type>) column.getType()), rs, index);
		return column.getValueFromResultSet(rs, index);
	}

	static Object getValueFromResultSet(Class<?> type, ResultSet rs, int index) throws ActiveRecordException {
		// The type is wrapped in a DynamicColumn so that column's conversion for the type applies.
		return getValueFromResultSet(new DynamicColumn("value", type), rs, index);
	}

	/**
	 * Appends "name":value for a column of the current row, with a comma before it when needComma;
	 * a NULL column is left out. Returns whether the next attribute needs a comma.
	 */
	static boolean appendJSONAttribute(StringBuilder sb, Column column, ResultSet rs, int index, boolean needComma) throws ActiveRecordException {
		Object value = column.getValueFromResultSet(rs, index);
		// A NULL value leaves needComma unchanged, so the separator goes before the next value
		// written: a=1, b NULL, c=3 gives "a":1,"c":3.
		if (value == null)
			return needComma;
		if (needComma)
			sb.append(',');
		sb.append(JSONObject.quote(column.getName())).append(':').append(column.valueToJSONString(value));
		return true;
	}

	static void setValueToPreparedStatement(PreparedStatement ps, int index, Object value) throws ActiveRecordException {
		try {
			// Dates are stored as ms, booleans as 1 or 0, and URL, Character and Enum values as
			// their toString() text.
			if (value == null)
				ps.setNull(index, Types.NULL);
			else if (value instanceof Date)
				ps.setLong(index, dateToLong((Date) value));
			else if (value instanceof Boolean)
				ps.setInt(index, ((Boolean) value) ? 1 : 0);
			else if (value instanceof byte[])
				ps.setBytes(index, (byte[]) value);
			else if (value instanceof URL || value instanceof Character || value instanceof Enum)
				ps.setString(index, value.toString());
			else
				ps.setObject(index, value);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	static long dateToLong(Date date) {
		// Milliseconds since the epoch; longToDate turns them back into a Date.
		return date.getTime();
	}

	/** A Date (or a subclass such as java.sql.Timestamp) of the given type for a time in ms. */
	static Object longToDate(Class<?> type, Long time) throws ActiveRecordException {
		if (time == null)
			return null;
		// A plain Date when the type is null, is Date itself or is not a Date subclass.
		if (type == null || type.equals(Date.class) || !Date.class.isAssignableFrom(type))
			return new Date(time);
		try {
			// A subclass needs a public constructor taking a long, as java.sql.Timestamp has;
			// otherwise ActiveRecordException.
			return type.getConstructor(long.class).newInstance(time);
		} catch (Exception e) {
			throw new ActiveRecordException(e);
		}
	}

	static URL stringToUrl(String value) throws ActiveRecordException {
		if (value == null)
			return null;
		try {
			return new URL(value);
		} catch (MalformedURLException e) {
			throw new ActiveRecordException(e);
		}
	}

	static boolean equal(Object a, Object b) {
		// Null-safe: two nulls are equal.
		return a == null ? b == null : a.equals(b);
	}

	/** The names and declarations of the columns of the migrated class's table, from PRAGMA table_info. */
	private static List<String[]> tableColumns(Migration<?> migration) throws ActiveRecordException {
		String table = ActiveRecord.tableName(migration.getClassRef().getType());
		List<String[]> columns = new ArrayList<String[]>();
		Session session = migration.getDatabase().getSession();
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, "PRAGMA table_info(" + table + ")");
			while (query.next()) {
				String declaration = rs.getString("type");
				// A nonzero pk marks a primary key column.
				if (rs.getInt("pk") != 0)
					declaration += " PRIMARY KEY";
				String defaultValue = rs.getString("dflt_value");
				// dflt_value is the default's SQL text, appended as it is, e.g. "INTEGER DEFAULT
				// 0".
				if (defaultValue != null)
					declaration += " DEFAULT " + defaultValue;
				columns.add(new String[] { rs.getString("name"), declaration });
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			// Runs even when reading fails, so the query is closed and the session released.
			query.close();
			Session.release(session);
		}
		return columns;
	}

	/** Whether the table of the migrated class has the column now (before the migration changes it). */
	public static boolean columnExists(Migration<?> migration, String name) throws ActiveRecordException {
		for (String[] column : tableColumns(migration)) {
			// Matched case-insensitively, like SQLite column names.
			if (column[0].equalsIgnoreCase(name))
				return true;
		}
		return false;
	}

	/**
	 * For rebuilding the table without some columns: fills tableCreate with the declarations of the
	 * other columns ("id INTEGER PRIMARY KEY, name TEXT") and columns with their names.
	 */
	public static void getOldTableColumnStrings(StringBuilder tableCreate, StringBuilder columns, Migration<?> migration, String[] removed) throws ActiveRecordException {
		boolean comma = false;
		for (String[] column : tableColumns(migration)) {
			boolean skip = false;
			// Case-insensitive; names in removed that the table lacks change nothing.
			for (String name : removed)
				skip |= column[0].equalsIgnoreCase(name);
			if (skip)
				continue;
			// The separator goes before every kept column except the first.
			if (comma) {
				tableCreate.append(StatementBuilder.comma_);
				columns.append(StatementBuilder.comma_);
			}
			comma = true;
			tableCreate.append(column[0]).append(' ').append(column[1]);
			columns.append(column[0]);
		}
	}

	/** Adds to the batch an update giving the matching rows a new modification number. */
	public static void updateModNum(Migration<?> migration, Batch batch, String table, String where, Object[] params) throws ActiveRecordException {
		Long modNum;
		Session session = migration.getDatabase().getSession();
		try {
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(session);
			try {
				// The number is taken and committed in its own transaction before the update is
				// queued, so all matched rows get the same number.
				modNum = ModificationNumber.getNext(session);
				DatabaseTransaction.commit(transaction);
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} finally {
			Session.release(session);
		}
		// The mod number fills the first placeholder (SET _mod_num = ?), followed by the where
		// parameters: params {5} gives {modNum, 5}.
		Object[] all = new Object[params.length + 1];
		all[0] = modNum;
		System.arraycopy(params, 0, all, 1, params.length);
		batch.sqlWrite("UPDATE " + table + " SET _mod_num = ? WHERE " + where, all);
	}

	public static void updateModNum(Migration<?> migration, Batch batch, String table, String where) throws ActiveRecordException {
		// For a where clause with no placeholders.
		updateModNum(migration, batch, table, where, new Object[0]);
	}
}
