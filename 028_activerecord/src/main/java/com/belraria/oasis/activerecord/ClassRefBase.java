package com.belraria.oasis.activerecord;

/**
 * Holds the database, the general ClassInfo and the per-database DatabaseClassInfo for one
 * referenced class. Any of the three may still be null and is filled in lazily.
 */
abstract class ClassRefBase {

	private Database database;
	private ClassInfo classInfo;			// the general information about the class
	private DatabaseClassInfo dbClassInfo;	// the class information associated with the currently assigned database
	
	ClassRefBase() {
	}
	
	ClassRefBase(Database database) {
		this.database = database;
	}
	
	ClassRefBase(Database database, DatabaseClassInfo dbClassInfo) {
		this.database = database;
		this.dbClassInfo = dbClassInfo;
	}
	
	ClassRefBase(Database database, ClassInfo classInfo) {
		this.database   = database;
		this.classInfo  = classInfo;
	}
	
	/**
	 * Updates this ClassRef to represent a class on another database.
	 * @param database	The new database to be associated with this ClassRef.
	 */
	void setDatabase(Database database) {
		this.database = database;
	}
	
	/**
	 * Returns the id associated with this ClassRef in the MetaData system of the
	 * database.
	 * @param session	In relation to what session should we obtain the information?
	 * @return	The database id of the ClassRef in the MetaData system.
	 * @throws	ActiveRecordException on database access problems.
	 */
	abstract int getId(Session session) throws ActiveRecordException;

	/**
	 * Will return the type (class) that this ClassRef represents.
	 * @return	The ActiveRecordBase class represented by this ClassRef.
	 */
	abstract Class<? extends ActiveRecordBase> getType();
	
	/**
	 * Lazy get accessor for database.  If the database is not yet set,
	 * assign the currently selected database.
	 * @return	The current database for the ClassRef.
	 */
	Database getDatabase() {
		if (database != null)
			return database;
		// The first call pins the currently selected database. A later change of selection does
		// not affect this reference.
		database = Database.getDatabase();
		return database;
	}
	
	/**
	 * Will return whatever &quot;database&quot; this ClassRef is currently 
	 * associated with without changing it.
	 * @return	The current identity of the database for the ClassRef or {@code null}.
	 */
	Database checkDatabase() {
		return database;
	}
	
	/**
	 * Lazy get accessor for class info.  If the class info is not ready
	 * then take it from the database class info if present, otherwise read
	 * the general ClassInfo associated with the class we are referencing.
	 * @return	The ClassInfo object for the ClassReference.
	 */
	ClassInfo getInfo() {
		// The database class info is preferred when present, so both infos describe the same class
		// data.
		if (classInfo == null) { 
			if (dbClassInfo != null) {
				classInfo = dbClassInfo.commonClassInfo;
			} else {
				classInfo = ClassInfo.getClassInfo(getType());
			}
		}
		return classInfo;
	}
	
	/**
	 * Ensures the generated schema exists for this class.  If it does not then generate
	 * the schema for the class on behalf of the transaction given by the session.
	 * @param session	Of the database and transaction that are executing this method.
	 * @return	The ClassInfo for the reference after the class has been generated if necessary.
	 * @throws	ActiveRecordException on schema exceptions.
	 */
	ClassInfo getOrGenerateInfo(Session session) throws ActiveRecordException {
		return DatabaseClassInfo.getOrGenerateClassInfo(session, this.getInfo());
	}

	/**
	 * Ensures the generated schema exists for this class.  If it does not then generate
	 * the schema for the class on behalf of the transaction of 
	 * this action.  The method will generate an internal session on the current
	 * database in order to do the generation.
	 * @return	The ClassInfo for the reference after the class has been generated if necessary.
	 * @throws	ActiveRecordException on schema exceptions.
	 */
	ClassInfo getOrGenerateInfo() throws ActiveRecordException {
		ClassInfo classInfo = this.getInfo();
		// A class that is already generated returns here without opening a session.
		if (classInfo.isGenerated())
			return classInfo;

		Session session = this.getDatabase().getSession();
		try {
			return this.getOrGenerateInfo(session);
		} finally {
			// The internal session is released even when generation throws.
			Session.release(session);
		}
	}

	/**
	 * Will return the DatabaseClassInfo currently held by this ClassReference,
	 * without updating it.
	 * 
	 * @return	The DatabaseClassInfo of this ClassRef or {@code null}.
	 */
	DatabaseClassInfo checkDatabaseInfo() throws ActiveRecordException {
		return dbClassInfo;
	}
	
	/**
	 * Sets the database and the DatabaseClassInfo data for the ClassRef.  If the
	 * reference was already associated with a different database this is logged.
	 * 
	 * @param database		The database the class information belongs to.
	 * @param dbClassInfo	Information on a class as it exists in the database.
	 */
	void setDatabaseInfo(Database database, DatabaseClassInfo dbClassInfo) throws ActiveRecordException {
		// A switch to a different database is only logged, not refused, and the new database
		// replaces the old one.
		if (this.database != null && this.database != database) {
			ActiveRecordException.logAndFineStack("Trying to set the ClassInformation on a different database");
		}
		
		this.database   = database;
		this.dbClassInfo = dbClassInfo;
		// Overwrites any earlier classInfo so the general and database infos stay in step.
		classInfo = dbClassInfo.commonClassInfo;
	}

	/**
	 * For the session passed in this ClassReference, will return the associated
	 * DatabaseClassInfo.  The database information will be updated if possible.
	 */
	DatabaseClassInfo getDatabaseInfo(Session session) throws ActiveRecordException {
		// the database must be the same for both objects
		if (session.database != database) {
			// A reference bound to another database throws. An unbound reference adopts the
			// session's database.
			if (database != null) {
				if (session.database != database) {
					throw new ActiveRecordException("Trying to get ClassInformation on a different database");
				}
			} else {
				database = session.database;
			}
		}
	
		// if we already know it, be sure we are not stuck with the schema of an uncommitted transaction
		if (dbClassInfo != null) {
			// Cached info is reused inside a transaction or once it is committed. Outside a
			// transaction, uncommitted info is dropped and reread so schema from an uncommitted
			// transaction is not kept.
			if (session.transaction != null || dbClassInfo.committed) {
				return dbClassInfo;
			}
			dbClassInfo = null;
		}
	
		// otherwise read it for this session
		dbClassInfo = DatabaseClassInfo.get(session, getType());
		return dbClassInfo;													// and return it			
	}
}
