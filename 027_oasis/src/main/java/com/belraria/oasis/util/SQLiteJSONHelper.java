package com.belraria.oasis.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs a prepared list query and writes its rows straight into the JSON reply of the list
 * services: {"list":[{column:value,...},...],"subscriberId":n}, with "count" when a count
 * statement is given. Columns starting with '_' are left out, NULLs are left out, and ids
 * ("id", "..._id") are written as strings like ActiveRecordBase.toJSONObject does.
 */
public class SQLiteJSONHelper {

	/** The keys of the rows of the last result, in the order the query returned them. */
	public static class RecordCache {
		String[] keys;
	}

	/**
	 * Collects the sort key of each row: the "sortKey" column when the query selects one,
	 * else the id.
	 */
	public static class SortKeyRecordCache extends RecordCache {
		public SortKeyRecordCache(String[] keys) {
			this.keys = keys;
		}

		public String[] getSortKeys() {
			return keys;
		}
	}

	public static String SQLQueryToJSONString(Connection connection, PreparedStatement find, PreparedStatement count, long subscriberId,
			int offset, int limit, RecordCache cache) throws SQLException {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{\"list\":");
		appendRows(sb, find, cache, false);
		if (count != null) {
			ResultSet rs = count.executeQuery();
			try {
				// A count query that returns no row gives a count of 0.
				sb.append(",\"count\":").append(rs.next() ? rs.getLong(1) : 0);
			} finally {
				rs.close();
			}
		}
		return sb.append(",\"subscriberId\":").append(subscriberId).append('}').toString();
	}

	/**
	 * With scrollUp the query walks back from a key (reverse order); the list is turned back into
	 * list order while the keys stay in query order.
	 */
	public static String SQLQueryToJSONStringSortKey(Connection connection, PreparedStatement find, long subscriberId,
			int offset, int limit, SortKeyRecordCache cache, boolean scrollUp) throws SQLException {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("{\"list\":");
		appendRows(sb, find, cache, scrollUp);
		return sb.append(",\"subscriberId\":").append(subscriberId).append('}').toString();
	}

	private static void appendRows(StringBuilder sb, PreparedStatement find, RecordCache cache, boolean reverse) throws SQLException {
		List<String> rows = new ArrayList<String>();
		List<String> keys = new ArrayList<String>();
		ResultSet rs = find.executeQuery();
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int columns = meta.getColumnCount();
			int keyColumn = 0;
			// A "sortKey" column wins wherever it stands. "id" is taken only while no key is set,
			// and with neither column the first column is the key.
			for (int i = 1; i <= columns; i++) {
				String label = meta.getColumnLabel(i);
				if (label.equalsIgnoreCase("sortKey") || (keyColumn == 0 && label.equalsIgnoreCase("id")))
					keyColumn = i;
			}
			if (keyColumn == 0)
				keyColumn = 1;
			while (rs.next()) {
				rows.add(rowToJSON(rs, meta, columns));
				// Keys are kept in query order even when the list is written reversed. Example:
				// rows r3, r2, r1 give the list [r1,r2,r3] and the keys k3, k2, k1.
				keys.add(rs.getString(keyColumn));
			}
		} finally {
			rs.close();
		}
		sb.append('[');
		for (int i = 0; i < rows.size(); i++) {
			if (i > 0)
				sb.append(',');
			sb.append(rows.get(reverse ? rows.size() - 1 - i : i));
		}
		sb.append(']');
		// With a null cache the keys are gathered but not kept.
		if (cache != null)
			cache.keys = keys.toArray(new String[keys.size()]);
	}

	private static String rowToJSON(ResultSet rs, ResultSetMetaData meta, int columns) throws SQLException {
		StringBuilder sb = new StringBuilder(256);
		sb.append('{');
		boolean comma = false;
		for (int i = 1; i <= columns; i++) {
			String label = meta.getColumnLabel(i);
			// A '_' column is left out of the JSON but can still be the key column.
			if (label.startsWith("_"))
				continue;
			Object value = rs.getObject(i);
			// NULL columns are omitted, not written as null.
			if (value == null)
				continue;
			if (comma)
				sb.append(',');
			comma = true;
			sb.append(JSONObject.quote(label)).append(':');
			boolean isId = label.equals("id") || label.endsWith("_id");
			// Blobs become Base64 strings with line breaks, which quote escapes. Numbers stay bare
			// unless the column is an id or declared VARCHAR. Everything else is quoted from
			// toString().
			if (value instanceof byte[])
				sb.append(JSONObject.quote(Base64.encodeBytes((byte[]) value)));
			else if (value instanceof Number && !isId && meta.getColumnType(i) != Types.VARCHAR)
				sb.append(value.toString());
			else
				sb.append(JSONObject.quote(value.toString()));
		}
		return sb.append('}').toString();
	}
}
