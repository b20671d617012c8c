package com.belraria.oasis.activerecord;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteException;

import stubs.sqlite.PalmExtension;

/**
 * Access to SQLite through the xerial sqlite-jdbc driver. Every connection gets the Java
 * replacement of the platform extension (LOCALIZED collations, palm_* functions), and hands on
 * SQLite's own error text: sqlite-jdbc writes "[SQLITE_ERROR] SQL error or missing database (no
 * such table: x)" where the package tests getMessage().startsWith("no such table"), so the
 * connection's statements and result sets throw SQLExceptions carrying the bare message.
 */
final class SqliteAccess {
	/** 1: BLOBs stored as such; 2 would store them as Base64 TEXT. */
	static int driver = 1;

	/** No asynchronous VFS exists here. */
	static String sqliteAsyncVFSName = null;

	/**
	 * Read once when the class loads; initLocale updates both values.
	 */
	static String localeName = PalmExtension.getLocaleName();
	static String localeVersion = PalmExtension.getLocaleVersion();

	private static final String MEMORY = ":memory:";

	private SqliteAccess() {
	}

	static void loadJdbcDriver() throws ActiveRecordException {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			throw new ActiveRecordException(e);
		}
	}

	static boolean isMemoryDatabase(String path) {
		// A null path also means memory. Any path starting with ":memory:" opens the same URL, so
		// the rest of the path is ignored.
		return path == null || path.startsWith(MEMORY);
	}

	static Connection openConnection(String path, Properties props) throws ActiveRecordException {
		SQLiteConfig config = new SQLiteConfig();
		// A connection waits this long on a locked database before failing with SQLITE_BUSY.
		config.setBusyTimeout(DatabaseManager.getSettings().getSessionTimeout());
		// Shared cache is on only when "shared_cache" parses as true (any case of "true").
		if (props != null && Boolean.parseBoolean(props.getProperty("shared_cache"))) {
			config.setSharedCache(true);
		}
		String url;
		if (isMemoryDatabase(path)) {
			// Each plain :memory: connection gets its own separate, empty database.
			url = "jdbc:sqlite::memory:";
		} else {
			// SQLite does not create missing directories, so the open would fail without this; the
			// result of mkdirs is not checked.
			File parent = new File(path).getAbsoluteFile().getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			url = "jdbc:sqlite:" + path;
		}
		try {
			Connection raw = DriverManager.getConnection(url, config.toProperties());
			// Registered on the raw connection; initLocale finds that connection again through the
			// proxy's handler.
			PalmExtension.register(raw);
			return (Connection) wrap(raw, Connection.class);
		} catch (SQLException e) {
			// Bared so the message tests below also work for errors at open.
			throw new ActiveRecordException(bare(e));
		}
	}

	static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				ActiveRecordException.log("closing connection: " + e.getMessage());
			}
		}
	}

	static PreparedStatement prepareStatement(Connection connection, String sql) throws SQLException {
		return connection.prepareStatement(sql);
	}

	static int executeUpdate(Connection connection, String sql, int timeoutMillis) throws ActiveRecordException {
		if (Util.sqlLoggingIsOn) {
			Util.sqlLogger.log(sql);
		}
		try {
			Statement s = connection.createStatement();
			try {
				// setQueryTimeout takes whole seconds; e.g. 1500 ms gives 1 s. 500 ms would give
				// 0, which means no limit, hence the minimum of 1. A zero or negative
				// timeoutMillis sets no timeout.
				if (timeoutMillis > 0) {
					s.setQueryTimeout(Math.max(1, timeoutMillis / 1000));
				}
				return s.executeUpdate(sql);
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + " - executing " + sql, e);
		}
	}

	/** Makes the connection see schema changes done by other connections. */
	static void reloadSchema(Connection connection) throws ActiveRecordException {
		try {
			Statement s = connection.createStatement();
			try {
				// The result set is closed at once, since only the read of the catalogue matters.
				s.executeQuery("SELECT 1 FROM sqlite_master LIMIT 1").close();
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	/** Writes the log of the database back into its file. */
	static void flush(Connection connection) throws ActiveRecordException {
		try {
			Statement s = connection.createStatement();
			try {
				// FULL waits for writers and readers to finish before copying the WAL into the
				// database. On a database not in WAL mode it does nothing.
				s.execute("PRAGMA wal_checkpoint(FULL)");
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}
	}

	static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				ActiveRecordException.log("closing statement: " + e.getMessage());
			}
		}
	}

	static void closeResultSet(ResultSet resultSet) {
		if (resultSet != null) {
			try {
				resultSet.close();
			} catch (SQLException e) {
				ActiveRecordException.log("closing result set: " + e.getMessage());
			}
		}
	}

	static boolean isNoSuchTableSQLException(SQLException e, Table table) {
		String msg = e.getMessage();
		// Relies on the bared message; sqlite-jdbc's own text starts with "[SQLITE_ERROR]".
		return msg != null && msg.startsWith("no such table");
	}

	static boolean isAlreadyExistsSQLException(SQLException e) {
		String msg = e.getMessage();
		return msg != null && msg.contains("already exists");
	}

	static boolean isPrimaryKeyConstraintException(SQLException e) {
		String msg = e.getMessage();
		// The first form is older SQLite's wording; the second reads e.g. "UNIQUE constraint
		// failed: jobs.id".
		return msg != null && (msg.startsWith("PRIMARY KEY must be unique")
				|| (msg.startsWith("UNIQUE constraint failed") && msg.endsWith(".id")));
	}

	static boolean isUniqueConstraintException(SQLException e, Column column) {
		String msg = e.getMessage();
		// e.g. "UNIQUE constraint failed: t.name" matches column "name". So does a multi-column
		// "t.a, t.name".
		return msg != null && msg.startsWith("UNIQUE constraint failed") && msg.endsWith("." + column.getName());
	}

	/** The Java replacement of the extension is registered on every connection. */
	static boolean isPalmExtensionAvailable() {
		return true;
	}

	static boolean isPalmExtensionAvailable(Session session) {
		return true;
	}

	/** Sets the locale of the LOCALIZED collations, on the session's connection too. */
	static void initLocale(Session session, Locale locale) throws ActiveRecordException {
		PalmExtension.setLocale(locale);
		localeName = PalmExtension.getLocaleName();
		localeVersion = PalmExtension.getLocaleVersion();
		Connection c = session.connection;
		// Only proxies made by wrap hold a Bare handler; a connection that is not a proxy is left
		// as it is.
		if (c != null && Proxy.isProxyClass(c.getClass())) {
			try {
				// Registered again so this open connection uses the new locale's collations.
				PalmExtension.register((Connection) ((Bare) Proxy.getInvocationHandler(c)).target);
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			}
		}
	}

	/** The SQLite message without sqlite-jdbc's "[CODE] description (" ... ")" around it. */
	static SQLException bare(SQLException e) {
		// Other SQLExceptions keep their message.
		if (!(e instanceof SQLiteException)) {
			return e;
		}
		String msg = e.getMessage();
		if (msg != null && msg.startsWith("[")) {
			// e.g. "[SQLITE_ERROR] SQL error or missing database (no such table: x)" becomes "no
			// such table: x". Without a " (...)" tail, only the text after "] " is kept.
			int open = msg.indexOf(" (");
			if (open > 0 && msg.endsWith(")")) {
				msg = msg.substring(open + 2, msg.length() - 1);
			} else {
				int close = msg.indexOf("] ");
				if (close > 0)
					msg = msg.substring(close + 2);
			}
		}
		// Older SQLite worded this error so; SqlUtils.isDatabaseCorruptException tests that text.
		if ("file is not a database".equals(msg)) {
			msg = "file is encrypted or is not a database";
		}
		// Keeps the SQL state, error code and stack of the original; the original is not attached
		// as the cause.
		SQLException b = new SQLException(msg, e.getSQLState(), e.getErrorCode());
		b.setStackTrace(e.getStackTrace());
		return b;
	}

	private static Object wrap(Object target, Class<?> type) {
		// The proxy implements only the given interface, so casting it to a driver class fails.
		return Proxy.newProxyInstance(SqliteAccess.class.getClassLoader(), new Class<?>[] { type }, new Bare(target));
	}

	/** Passes calls on, wrapping the statements and result sets they return, and bares the SQLExceptions. */
	private static final class Bare implements InvocationHandler {
		final Object target;

		Bare(Object target) {
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Object result;
			try {
				// Exceptions from the target arrive wrapped in InvocationTargetException. They are
				// unwrapped so callers see the type the interface declares.
				result = method.invoke(target, args);
			} catch (InvocationTargetException ite) {
				Throwable cause = ite.getCause();
				if (cause instanceof SQLException)
					throw bare((SQLException) cause);
				throw cause;
			}
			Class<?> rt = method.getReturnType();
			// Only statements and result sets are wrapped, as the interface type the method
			// returns, so casts to PreparedStatement still hold. Other results, such as metadata
			// or a statement's getConnection(), are returned unwrapped.
			if (result != null && rt.isInterface() && !(result instanceof DatabaseMetaData)
					&& (rt == Statement.class || rt == PreparedStatement.class || rt == ResultSet.class
					|| rt == java.sql.CallableStatement.class)) {
				return wrap(result, rt);
			}
			return result;
		}
	}
}
