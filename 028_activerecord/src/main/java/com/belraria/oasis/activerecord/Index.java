/*
 * Builds and runs a CREATE [UNIQUE] INDEX IF NOT EXISTS statement; for example, fields a and b on
 * table t give a_b_idx_t ON t (a, b). SQL failures are wrapped in ActiveRecordException.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/** Creates indexes, named &lt;fields&gt;_idx_&lt;table&gt;. */
final class Index {
	private Index() {
	}

	static void createIndex(Session session, boolean unique, String table, String... fields) throws ActiveRecordException {
		StringBuilder name = new StringBuilder();
		StringBuilder cols = new StringBuilder();
		for (String f : fields) {
			// Separators go only before the second and later fields, so a single field a gives
			// a_idx_t.
			if (cols.length() > 0) {
				name.append('_');
				cols.append(", ");
			}
			name.append(f);
			cols.append(f);
		}
		name.append("_idx_").append(table);
		StringBuilder sql = new StringBuilder("CREATE ");
		if (unique)
			sql.append("UNIQUE ");
		sql.append("INDEX IF NOT EXISTS ").append(name).append(" ON ").append(table).append(" (").append(cols).append(')');
		try {
			WriteQuery.execute(session, sql.toString());
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
}
