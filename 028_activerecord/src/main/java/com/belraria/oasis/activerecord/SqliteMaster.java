/*
 * Queries SQLite's catalogue through a ReadQuery, which is always closed in a finally block, and
 * wraps SQL failures as ActiveRecordException. Lookups by type and name bind both values as
 * parameters. exists asks the same question through rowExistsFromWhere.check.
 */
package com.belraria.oasis.activerecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Reads SQLite's catalogue, sqlite_master. */
final class SqliteMaster {
	private SqliteMaster() {
	}

	/** The CREATE statement of the object, or null. */
	static String getSchema(Session session, String type, String name) throws ActiveRecordException {
		ReadQuery query = new ReadQuery();
		try {
			ResultSet rs = query.execute(session, "SELECT sql FROM sqlite_master WHERE type = ? AND name = ?", type, name);
			// Only the first match is read; no match gives null.
			return query.next() ? rs.getString(1) : null;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			query.close();
		}
	}

	/** The CREATE statements of every object of the named database ("main" for the file itself). */
	static List<String> getAllSchemaObjects(Session session, String database) throws ActiveRecordException {
		List<String> list = new ArrayList<String>();
		// A null name reads the unqualified catalogue; "main" gives main.sqlite_master. The name
		// goes into the SQL text because a table name cannot be a bound parameter.
		String master = database == null ? "sqlite_master" : database + ".sqlite_master";
		ReadQuery query = new ReadQuery();
		try {
			// Rows with NULL sql, such as SQLite's automatic indexes, are left out, so every entry
			// in the list is a statement.
			ResultSet rs = query.execute(session, "SELECT sql FROM " + master + " WHERE sql NOT NULL");
			while (query.next())
				list.add(rs.getString(1));
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			query.close();
		}
		return list;
	}

	static boolean exists(Session session, String type, String name) throws ActiveRecordException {
		return new SqlStatement.rowExistsFromWhere("sqlite_master", "type = ? AND name = ?", type, name).check(session);
	}
}
