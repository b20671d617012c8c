/*
 * Drops SQLite triggers and looks them up by name through SqliteMaster and WriteQuery, wrapping
 * SQL errors in ActiveRecordException.
 */
package com.belraria.oasis.activerecord;

import java.sql.SQLException;

/** A named SQLite trigger. */
class Trigger {
	final String name;

	Trigger(String name) {
		this.name = name;
	}

	void drop(Session session) throws ActiveRecordException {
		deleteIfExists(session, name);
	}

	static boolean exists(Session session, String name) throws ActiveRecordException {
		return SqliteMaster.exists(session, "trigger", name);
	}

	static void deleteIfExists(Session session, String name) throws ActiveRecordException {
		try {
			// IF EXISTS lets dropping a trigger that is not there succeed without error.
			WriteQuery.execute(session, "DROP TRIGGER IF EXISTS " + name);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
}
