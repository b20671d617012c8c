package com.belraria.oasis.activerecord;

import com.belraria.sqlite.Service;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide holder of the default database, per-thread overrides and database file paths.
 */
class DatabaseManager {
	
	//Needs to be the root (parent) of tenant-specific sub-directories 
	static final String ROOT_DATABASE_PATH = "dbdata";

	//Default Database file name, sits directly in the root
	static final String DEFAULT_DATABASE_NAME = "PalmDatabase";
	
	//fallback sub-directory
    private static final String CUSTOM_DATABASE_SUBDIR = "custom";
    
    //current sqlite library file-extension
	static final String SQLITE_EXT = ".db3";

	//file name used when none is given
    private static final String CUSTOM_DATABASE_NAME = "main";
    
    //test sub-directory
    private static final String TEST_SUBDIR = "test";

    static final String DEFAULT_DATABASE_COPY_LOCATION ="/usr/lib/luna/PalmDatabase.db3";
    
	Settings settings = new Settings();
    
	String rootDatabasePath;
	
    final Map<String, Database> databases = new HashMap<String, Database>();

    final Map<Thread,Database> threadDatabases = new HashMap<Thread, Database>();

	Class<SqliteAccess> sqliteAccess = SqliteAccess.class;

	static DatabaseManager instance;
    
    Database defaultDatabase;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	protected synchronized static DatabaseManager createInstance(){
		if(instance == null){
			instance = new DatabaseManager();
		}
		return instance;
	}

	/**
	 * The unsynchronized check is only a fast path; createInstance repeats it under the lock.
	 */
	static public DatabaseManager getInstance(){
		if(instance == null)
			instance = createInstance();
		
		return instance;
	}
	
    protected DatabaseManager() {

    }
	
	/**
	 * Opens the default database, taken from the database.default property
	 * or built from the default database name, and starts the sqlite service
	 * on it when enabled.
	 */
	protected synchronized void createDefault() {
		String defaultDatabaseName = settings
				.getProperty("database.default");
		
		if (defaultDatabaseName != null)
			defaultDatabase = Database.getDatabase(defaultDatabaseName);
		else
			defaultDatabase = Database.getDatabase(DatabaseManager.createDatabasePath(null, DEFAULT_DATABASE_NAME, false));
		
        // Failures while starting the service are swallowed, so the default database stays set
        // even if the service did not open it.
        if (settings.sqliteService) {
            try {
                SqliteAccess.loadJdbcDriver();
                com.belraria.sqlite.Service.Start();
                String params = "{\"file\":\"" + defaultDatabase.getPath() + "\"" +
                    ",\"setup\":true" +
                    ",\"async\":" + (getSettings().sqliteAsyncIO ? "true" : "false") +
                    '}';
                Service.InvokeMethod("db/open", params);
                
                Service.InvokeMethod("db/query", "{\"query\":\"PRAGMA synchronous=" + settings.sqliteSynchronous + ";\"}");
                
                Service.InvokeMethod("db/query", "{\"query\":\"SELECT palm_reset_notifiers();\"}");
            } catch (ActiveRecordException e) {
            }
        }

	}

	static Database getDefault() {
		DatabaseManager manager = getInstance();
		if (manager.defaultDatabase == null) {
			synchronized (manager) {
				if (manager.defaultDatabase == null)
					manager.createDefault();
			}
		}
		
		return manager.defaultDatabase;
	}
	
    static synchronized Database setDefault(Database database) {
		DatabaseManager manager = getInstance();
    	Database old = manager.defaultDatabase;
    	manager.defaultDatabase = database;
		
    	return old;
    }

    /**
     * Passing null removes the thread override; the previous value is returned in both cases.
     */
    static Database setCurrentThreadDefault(Database database) {
		DatabaseManager manager = getInstance();
        Thread currentThread = Thread.currentThread();
        Database old;

        synchronized (manager.threadDatabases) {
            old = manager.getThreadDefault(currentThread);
            if (database == null) {
                manager.threadDatabases.remove(currentThread);
            } else {
                manager.threadDatabases.put(currentThread, database);
            }
        }

        return old;
    }

    Database getThreadDefault(Thread thread) {
        synchronized(threadDatabases) {
            return threadDatabases.get(thread);
        }

    }
    
    
	
	/**
	 * A thread override, if any, takes precedence over the process default.
	 */
	protected static Database getDatabase() {
		
		DatabaseManager databaseManager = getInstance();
		
		Database database = databaseManager.getThreadDefault(Thread.currentThread());

        if (database == null) {
		    return getDefault();
        }
        
        return database;


	}

	/**
	 * Creates a path to a database file.
	 * You can get a database from this path by calling Database.getDatabase(String).
	 * 
	 * @param subDirectory subdirectory within root db folder
	 * @param databaseName file name for the sqlite3 database
	 * @param isTest place the database in the test sub-directory
	 * @return full path to database
	 */
	static String createDatabasePath(String subDirectory, String databaseName, boolean isTest) {
		
		DatabaseManager databaseManager = getInstance();
		
		StringBuilder path = new StringBuilder();
		path.append(databaseManager.getRootDatababasePath());
		path.append('/');
		if (isTest) {
            path.append(TEST_SUBDIR);
            path.append('/');
        }
		
		//defaults to the root
		if (subDirectory != null) {
			path.append(subDirectory);
			path.append('/');
		}
		
		if (databaseName != null) {
			path.append(databaseName);
		}
		else
			path.append(CUSTOM_DATABASE_NAME);
		
		path.append(SQLITE_EXT);
		
		File file = new File(path.toString());
		
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			String current = null;
			
			// On failure retries with the "custom" subdirectory and then the "main" name; each
			// retry is skipped if already using that value, which stops the recursion.
			if (subDirectory != null) {  //if there was a directory before, then try the custom directory
				if (subDirectory.equals(CUSTOM_DATABASE_SUBDIR) == false ) {
					subDirectory = CUSTOM_DATABASE_SUBDIR;
					current = createDatabasePath(subDirectory, databaseName, isTest);
				}
			}
			if (databaseName != null) {  //if there was a name before, then try the custom name
				if (databaseName.equals(CUSTOM_DATABASE_NAME) == false ) {
					databaseName = CUSTOM_DATABASE_NAME;
					current = createDatabasePath(subDirectory, databaseName, isTest);
				}
			}
			//still nothing, so default to the default
			if (current == null)
				current = CUSTOM_DATABASE_NAME+SQLITE_EXT;
			
			return current;
		}
	}
	
	String getRootDatababasePath() {
		
		// Computed lazily; if canonicalisation fails the relative "dbdata" is kept.
		if (rootDatabasePath == null) {
			
			synchronized (this) {
				
				File file = new File(ROOT_DATABASE_PATH);
				
				try {
					
						rootDatabasePath = file.getCanonicalPath();
				} catch (IOException e1) {
						rootDatabasePath =ROOT_DATABASE_PATH;
				}
			}
	
		}
			return rootDatabasePath;
	}
	
	
	/**
	 * Create a path to a database within a java package.
	 * Useful for database friends that share the same database.
	 * If userClass is not in a package then the package name
	 * will assume to be CUSTOM_DATABASE_SUBDIR.
	 */
	static String createCustomPackageDatabasePath(Class<?> userClass, String name, boolean isTest) {
		
		String packageName = Util.getPackageName(userClass);
		String dirName = null;
		if (packageName != null) { 
			dirName = packageName.replace('.', '/');
		}
		else
			dirName = CUSTOM_DATABASE_SUBDIR;
		
		
		return createDatabasePath(dirName, name, isTest);
	}
	
	/**
	 * Clears all thread overrides; returns true only if there were none.
	 */
	boolean reset() {
        boolean ok = false;
        synchronized(threadDatabases) {
            ok = threadDatabases.size() == 0;
            threadDatabases.clear();
        }
		return ok;
	}
	
	static Settings getSettings() {
		return getInstance().settings;
	}

	static String getDefaultDatabaseName() {
		return DEFAULT_DATABASE_NAME+SQLITE_EXT;
	}
}
