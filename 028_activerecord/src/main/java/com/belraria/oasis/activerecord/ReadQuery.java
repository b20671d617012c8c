package com.belraria.oasis.activerecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * count holds the rows seen through next().
 */
class ReadQuery extends Query {

	ResultSet resultSet;
	int count = 0;
	long nextTime;

	
	/** Better call this after use so that open resources like these don't lurk on. */
	@Override
	void close() {
		// The result set is closed before its statement.
		SqliteAccess.closeResultSet(resultSet);
		resultSet = null;
		super.close(true);
	}

	ResultSet getResultSet() {
		return resultSet;
	}

	void setResultSet(ResultSet resultSet) {
		this.resultSet = resultSet;
	}

	ResultSet executeQueryStatement(Session session, PreparedStatement preparedStatement) throws ActiveRecordException, SQLException {
		statement = preparedStatement;
		checkSession(session);
		resultSet = preparedStatement.executeQuery();
		return resultSet;
	}
	
	/** Return the first long value returned by the given query. */
	static Long getFirstLong(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		Long result = null;
		try {
			ResultSet rs = query.execute(session, sql, params);
			if (query.next()) {
				result = rs.getLong(1);
			}
		}
		finally {
			query.close();
		}
		return result;
	}
	
	/** Return all long values in the first column of the given query. */
	static List<Long> getAllLong(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		List<Long> result = new ArrayList<Long>();
		try {
			ResultSet rs = query.execute(session, sql, params);
			while (query.next()) {
				result.add(rs.getLong(1)); 
			}
		}
		finally {
			query.close();
		}
		return result;
	}
	
	/** Return the single long value returned by the given query, 0 if there is none. */
	static long getLong(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		long result = 0;
		try {
			ResultSet rs = query.execute(session, sql, params);
			if (query.next()) {
				result = rs.getLong(1);
			}
			if (query.next()) {
				throw new ActiveRecordException("One record expected only");
			}
		}
		finally {
			query.close();
		}
		return result;
	}

	/** Return the single string value returned by the given query, null if there is none. */
	static String getString(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		ReadQuery query = new ReadQuery();
		String result = null;
		try {
			ResultSet rs = query.execute(session, sql, params);
			if (query.next()) {
				result = rs.getString(1);
			}
			if (query.next()) {
				throw new ActiveRecordException("One record expected only");
			}
		}
		finally {
			query.close();
		}
		return result;
	}
	
	/** Return a list of long found in the first column of the given query.  Never return null. */
	static List<Long> getLongs(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		List<Long> details = new ArrayList<Long>();
		if (sql != null) {
			ReadQuery query = new ReadQuery();
			try {
				ResultSet rs = query.execute(session, sql, params);
				while (query.next()) {
					details.add(rs.getLong(1));
				}
			}
			finally {
				query.close();
			}
		}
		return details;
	}
	
	/** Execute a query and set the result recordSet.  The select or RecordSet can include parameter place holders. */
	ResultSet execute(Session session, String sql, Object... params) throws ActiveRecordException, SQLException {
		ResultSet rs = null;
		// Retry while the query fails because the database schema has changed.
		while(true)
		{
			final PreparedStatement preparedStatement = prepareStatement(session, sql, params);
			try
			{
				rs = executeQueryStatement(session, preparedStatement);
				break;
			}
			catch(SQLException e)
			{
				// A null message from the driver would throw NullPointerException here.
				if (e.getMessage().equals("database schema has changed"))
				{
					close();
				}
				else
				{
					throw e;
				}
			}
		}
		return rs;
	}

	/** Advance the result set, logging and counting each row found. */
	boolean next() throws ActiveRecordException {
		try {
			boolean result = resultSet.next();
			if (result) {
				if (Util.sqlLoggingIsOn) {
					logResult(resultSet);
				}
				count++;
			}
			return result;
		}
		catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	void logResult(ResultSet rs) {
		if (Util.sqlLogger.isLoggable(Level.FINEST)) {
			try {
				ResultSetMetaData metaData = rs.getMetaData();
				int columnCount = metaData.getColumnCount();
				// Column labels are logged once, before the first row.
				if (rs.isFirst()) {
					StringBuilder b = new StringBuilder(columnCount * 20);
					b.append("Columns: ");
					for (int i = 1; i <= columnCount; i++) {
						if (i > 1) {
							b.append(", ");
						}
						b.append(metaData.getColumnLabel(i));
					}
					Util.sqlLogger.finest(b.toString());
				}
				StringBuilder b = new StringBuilder(columnCount * 20);
				b.append("rs (");
				for (int i = 1; i <= columnCount; i++) {
					if (i > 1) {
						b.append(", ");
					}
					b.append(rs.getObject(i));
				}
				b.append(")");
				Util.sqlLogger.finest(b.toString());
			}
			catch (SQLException e) {
				Util.sqlLogger.warning(e.getMessage());
			}
		}
	}
	
	/** Count of records returned */
	int getCount() {
		return count;
	}
}
