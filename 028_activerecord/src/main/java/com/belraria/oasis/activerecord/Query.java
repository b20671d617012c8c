/*
 * Base for SQL statement wrappers that work over a session's connection. prepareStatement logs the
 * SQL, prepares it and binds the parameters. executeStatement runs it only after checking that the
 * calling thread owns the session. The statement field keeps the latest statement so that close
 * can release it. Static helpers bind or log parameter arrays and run a plain update using the
 * database's query timeout.
 */
package com.belraria.oasis.activerecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

//TODO Merge Query and WriteQuery
abstract class Query {
	
	/**
	 * Static final, so it is read once when the class loads; later changes to the setting are not
	 * seen.
	 */
	static final int debug = DatabaseManager.getSettings().getIntProperty("query.debug",0,100000,0);
	java.sql.Statement statement;
	
	PreparedStatement prepareStatement(Session session, String sqlStatement, Object... params) throws ActiveRecordException, SQLException {
		final Connection connection = session.getConnection();
		if (Util.sqlLoggingIsOn) {
			Util.sqlLogger.log(sqlStatement);
		}
		final PreparedStatement preparedStatement = SqliteAccess.prepareStatement(connection, sqlStatement);
		// Stored before binding, so close can still release the statement if binding throws.
		statement = preparedStatement;
		bindParams(preparedStatement, params);
	
		return preparedStatement;
	}
	
	static int executeSqlUpdate(Session session, String sql) throws ActiveRecordException {
		return SqliteAccess.executeUpdate(session.getConnection(), sql, session.database.queryTimeout);
	}
	
	static void logParams(Object... params) {
		// Builds nothing unless FINER is loggable and there are parameters. Byte arrays are shown
		// only by their length, e.g. a 5, a null and a 3-byte array give "params (5, null,
		// Blob(3))".
		if (Util.sqlLogger.isLoggable(Level.FINER) && params != null && params.length > 0) {
			StringBuilder b = new StringBuilder(params.length * 20);
			b.append("params (");
			for (int i = 0; i < params.length; i++) {
				if (params[i] != null) {
					if (byte[].class.isAssignableFrom(params[i].getClass())) {
						//TODO Null bytes or empty bytes should be converted to 'Unknown'
						b.append("Blob(");
						b.append(String.valueOf(((byte[])params[i]).length));
						b.append(")");
					}
					else {
						b.append(String.valueOf(params[i]));
					}
				}
				else {
					b.append("null");
				}
				if (i != params.length-1) {
					b.append(", ");
				}
			}
			b.append(')');
			Util.sqlLogger.log(Level.FINER, b.toString());
		}
	}
	
	static void bindParams(PreparedStatement preparedStatement, Object... params) throws ActiveRecordException {
		if (params != null && params.length > 0) {
			for (int i = 0; i < params.length; i++) {
				// params[0] binds to index 1, params[1] to index 2, and so on.
				Attribute.setValueToPreparedStatement(preparedStatement, i+1, params[i]); // Sql params begin with 1, not 0.
			}
			if (Util.sqlLoggingIsOn) {
				logParams(params);
			}
		}
	}

	protected boolean executeStatement(Session session, PreparedStatement preparedStatement) throws ActiveRecordException {
		statement = preparedStatement;
		try {
			checkSession(session);
			return preparedStatement.execute();
		}catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}
	
	/** Verify that the same thread that created a session still owns it. */
	void checkSession(Session session) throws ActiveRecordException {
		// Any thread other than the one the session records is rejected before the statement runs.
		if (Thread.currentThread() != session.getThread()) {
			throw new ActiveRecordException("Session used in wrong thread " + Thread.currentThread() + " instead of " + session.getThread());
		}
	}
	
	void close() {
		close(true);
	}
	
	/**
	 * With false, only the reference is dropped and the statement itself is left open.
	 */
	void close(boolean closeStatement) {
		if (closeStatement) SqliteAccess.closeStatement(statement);
		statement = null;
	}

	/**
	 * Accepts null, so it can be called from a finally block before the query was assigned.
	 */
	static void closeQuery(Query query) {
		if (query != null) {
			query.close(true);
		}
	}

}
