package com.belraria.oasis.activerecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the ORM and of its SQLite connections. Values come from the file named by the system
 * property activerecord.settings (default activerecord.properties in the working folder), then
 * from system properties of the same names; what neither gives keeps the default below.
 */
class Settings {
	private final Properties properties = new Properties();

	int schemaVersionNumber;
	int databaseSessions;
	private int sessionTimeout;
	boolean sqliteService;
	boolean sqliteAsyncIO;
	boolean sqliteSharedCache;
	String sqliteSynchronous;
	String sqliteLockingMode;
	String sqliteJournalMode;
	long sqliteJournalSizeLimit;
	int sqliteAutoVacuum;
	int sqliteCacheSize;
	int sqlitePageSize;
	boolean sqliteProfile;

	Settings() {
		// A relative name is resolved against the working folder.
		File file = new File(System.getProperty("activerecord.settings", "activerecord.properties"));
		if (file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// An unreadable file is only logged. System properties and defaults still apply.
				ActiveRecordException.log("cannot read " + file + ": " + e.getMessage());
			}
		}
		schemaVersionNumber = getInt("schemaVersionNumber", 1);
		databaseSessions = getInt("database.sessions", 8);
		sessionTimeout = getInt("database.sessionTimeout", 60000);
		sqliteService = getBoolean("sqlite.service", false);
		sqliteAsyncIO = getBoolean("sqlite.asyncIO", false);
		sqliteSharedCache = getBoolean("sqlite.sharedCache", false);
		sqliteSynchronous = getString("sqlite.synchronous", "NORMAL");
		sqliteLockingMode = getString("sqlite.lockingMode", "NORMAL");
		sqliteJournalMode = getString("sqlite.journalMode", "WAL");
		// 1048576 bytes is 1 MiB.
		sqliteJournalSizeLimit = getInt("sqlite.journalSizeLimit", 1048576);
		sqliteAutoVacuum = getInt("sqlite.autoVacuum", 0);
		sqliteCacheSize = getInt("sqlite.cacheSize", -1);
		sqlitePageSize = getInt("sqlite.pageSize", -1);
		sqliteProfile = getBoolean("sqlite.profile", false);
	}

	String getProperty(String name) {
		// A system property overrides the file. With neither set, the result is null.
		return System.getProperty(name, properties.getProperty(name));
	}

	/** An integer setting kept within min..max; dflt when unset or not a number. */
	int getIntProperty(String name, int min, int max, int dflt) {
		// The default is clamped too. For example, with min 1 and max 10, 0 gives 1, 25 gives 10,
		// and "x" gives dflt clamped.
		return Math.max(min, Math.min(max, getInt(name, dflt)));
	}

	/** Milliseconds a thread waits for a database session. */
	int getSessionTimeout() {
		return sessionTimeout;
	}

	private String getString(String name, String dflt) {
		String v = getProperty(name);
		return v == null ? dflt : v.trim();
	}

	private int getInt(String name, int dflt) {
		String v = getProperty(name);
		try {
			// Trimmed, so " 5 " parses as 5.
			return v == null ? dflt : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private boolean getBoolean(String name, boolean dflt) {
		String v = getProperty(name);
		// Only "true", in any case, is true. Any other text is false, not the default.
		return v == null ? dflt : Boolean.parseBoolean(v.trim());
	}
}
