package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs INSERT, UPDATE, DELETE and schema statements. Inside a DatabaseTransaction the first
 * write starts the SQL transaction (BEGIN IMMEDIATE), so commit and rollback cover it.
 */
class WriteQuery extends Query {

	/** Prepares, binds and runs one statement; returns the number of rows changed. */
	static int execute(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		WriteQuery query = new WriteQuery();
		// The query is closed on every path, including when preparing, binding or the update
		// throws.
		try {
			PreparedStatement ps = query.prepareStatement(session, sql, params);
			return query.executeUpdateStatement(session, ps);
		} finally {
			query.close();
		}
	}

	int executeUpdateStatement(Session session, PreparedStatement preparedStatement) throws ActiveRecordException, SQLException {
		// Stored on the query before the session check, so the statement is held by the query even
		// when that check throws.
		statement = preparedStatement;
		checkSession(session);
		// A write inside a transaction first opens its SQL transaction (BEGIN IMMEDIATE), so a
		// rollback undoes it.
		if (session.transaction != null)
			session.transaction.begin();
		return preparedStatement.executeUpdate();
	}
}
