package com.belraria.oasis.activerecord;

import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.SqlUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;

/**
 * Class for database sessions
 */

public final class Session {
	/**
	 * The database this session is open on
	 */
	Database database;

	/**
	 * The SQLite connection
	 */
	Connection connection;

	/*
	 * Access info We track three permission levels: 0=NoAccess, 1=Shared or
	 * 2=Exclusive
	 */
	/**
	 * Internal code requested permission level
	 */
	int requestedAccess;
	/**
	 * Internal code current permission level
	 */
	int currentAccess;
	boolean isInteractive;

	/**
	 * Time when we started our current transaction
	 */
	long transactionStartTime;
	/**
	 * The current transaction
	 */
	DatabaseTransaction transaction;
	/**
	 * Reference counter for nested sessions
	 */
	int nestedRefCount;
	Thread thread;

	boolean needSchemaRefresh;

	static final DebugLogger logger = new DebugLogger(Session.class);

	String getSessionStackTrace;
	long acquireTime;

	/**
	 * Evaluated once when the class loads. Changing the logger level later does not turn stack
	 * capture on or off.
	 */
	static final boolean getSessionStackTrackLoggingIsOn = logger.isLoggable(Level.FINEST);

	protected int getAccessCount() {
		return this.database.accessCount;
	}

	/**
	 * Create a new session
	 * 
	 * @param database
	 *            The database this session is opened on
	 */
	protected Session(Database database) {
		// The session starts unattached: no thread, no access and no nesting. The integrity check
		// is enabled by default.
		this.requestedAccess = 0;
		this.currentAccess = 0;
		this.isInteractive = true;
		this.nestedRefCount = 0;
		this.thread = null;
		this.needSchemaRefresh = false;
		this.acquireTime = 0;
		this.checkDBIntegrity = true;
		this.database = database;
	}

	/**
	 * Access the database owning this session
	 * 
	 * @return database owning this session
	 */
	Database getDatabase() {
		return database;
	}

	/**
	 * Release a previously acquired connection
	 */
	void release() {
		release(this);
	}

	/**
	 * Release a connection to its session
	 * 
	 * Database must not be locked before calling this
	 * 
	 * @param session
	 *            the session to release
	 */
	static void release(Session session) {
		if (session != null) {
			session.getDatabase().release(session);
		}
	}

	/**
	 * Acquire a database connection
	 * 
	 * @return SQLite database connection
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	Connection getConnection() throws ActiveRecordException {
		if (this.connection == null) {
			// Make sure we have an active DB transaction
			DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);
			try {
				// Post-increment, so this is true only for the very first access to the database.
				// Every call to getConnection counts one access, whether or not it opens the
				// connection.
				boolean firstConnection = this.database.accessCount++ == 0;
				// Checked before init(), because opening the connection creates the database file.
				// Checking afterwards would always report that it exists.
				boolean needToCreate = !this.database.exists();
				init();
				if (firstConnection) {
					onFirstDatabaseConnection(needToCreate);
				}
				// Take into account whether a (nested) call has marked this as a
				// new database already
				boolean wasNew = this.database.isNew;
				DatabaseTransaction.commit(transaction);
				if (transaction != null) {
					this.database.setNew(wasNew);
				}
			} finally {
				DatabaseTransaction.end(transaction);
			}
		} else {
			this.database.accessCount++;

			// Set when another session has changed the schema. The cached schema is reloaded once
			// on the next access and the flag is cleared.
			if (this.needSchemaRefresh) {
				if (Util.sqlLoggingIsOn) {
					Util.sqlLogger.log("SELECT 1 FROM sqlite_master LIMIT 1");
				}
				SqliteAccess.reloadSchema(this.connection);
				this.needSchemaRefresh = false;
			}
		}

		return this.connection;
	}

	/**
	 * Release a database connection; does nothing
	 * 
	 * @param connection
	 *            the connection to release
	 */
	synchronized void release(Connection connection) {
	}

	/**
	 * Prepare an SQLite statement
	 * 
	 * @param sqlString
	 *            SQL statement text
	 * @return prepared SQLite statement
	 * 
	 * @throws ActiveRecordException
	 *             On fatal database error
	 * @throws SQLException
	 *             On invalid SQL statement
	 */
	protected PreparedStatement prepareStatement(String sqlString) throws ActiveRecordException, SQLException {
		Connection conn = null;
		if ((conn = this.getConnection()) != null) {

			return SqliteAccess.prepareStatement(conn, sqlString);

		}
		return null;
	}

	/**
	 * Initialize a session, opening its underlying database
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	synchronized void init() throws ActiveRecordException {
		if (this.connection == null) {

			SqliteAccess.loadJdbcDriver();
			this.connection = SqliteAccess.openConnection(this.database.getPath(), this.database.getConnectionProperties());

			final Settings settings = DatabaseManager.getSettings();
			try {
				final java.sql.Statement s = this.connection.createStatement();
				// Connection settings are applied once per open connection. SQLite ignores
				// page_size once the database file has content, so it only takes effect on a
				// freshly created file.
				s.execute("PRAGMA locking_mode = " + settings.sqliteLockingMode + ";");
				s.execute("PRAGMA synchronous = " + settings.sqliteSynchronous + ";");
				s.execute("PRAGMA journal_mode = " + settings.sqliteJournalMode + ";");
				s.execute("PRAGMA journal_size_limit = " + settings.sqliteJournalSizeLimit + ";");
				s.execute("PRAGMA auto_vacuum = " + settings.sqliteAutoVacuum + ";");			
				// -1 means keep the SQLite default for this setting.
				if (settings.sqliteCacheSize != -1) {
					s.execute("PRAGMA cache_size = " + settings.sqliteCacheSize + ";");
				}
				if (settings.sqlitePageSize != -1) {
					s.execute("PRAGMA page_size = " + settings.sqlitePageSize + ";");
				}
				if (settings.sqliteProfile) {
					s.execute("SELECT palm_profile(1);");
				}
				s.close();
			} catch (SQLException e) {
				ActiveRecordException.log("During initialization of db connection: " + e.getMessage());
			}
		}

	}

	/**
	 * Start session use, opening and initializing its database if not open yet
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	void begin() throws ActiveRecordException {
		if (this.connection == null) {
			getConnection();
		}
	}

	/**
	 * Close a session connection
	 */
	synchronized void end() {
		SqliteAccess.closeConnection(this.connection);
		this.connection = null;
	}

	/**
	 * Write the given (database) object to the database
	 * 
	 * @param <T>
	 * @param record
	 *            Object to write
	 * @throws ActiveRecordException
	 *             On SQL errors
	 */
	<T extends ActiveRecordBase> void save(T record) throws ActiveRecordException {
		save(record, null, (String[]) null);
	}

	/**
	 * Save a new instance of an ActiveRecord subclass
	 * 
	 * Saves new parent records first, inserts the record with a fresh id and
	 * then saves pending associate data and adds association events.
	 * 
	 * @param <T>
	 *            type of ActiveRecord object being written
	 * @param record
	 *            Object to write
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	private <T extends ActiveRecordBase> void create(T record) throws ActiveRecordException {
		/*
		 * Set the owning database of the object
		 */
		record.setDatabase(getDatabase());

		/*
		 * Create missing tables required after this save, since it may refer to
		 * @Attributes that aren't created yet
		 */
		ActiveRecord.createTablesIfNotExists(this, record);

		/*
		 * Get the DatabaseClassInfo for the class of record, and the ClassInfo
		 * (table information)
		 */
		DatabaseClassInfo dbClassInfo = DatabaseClassInfo.get(this, record.getClass());
		ClassInfo classInfo = dbClassInfo.commonClassInfo.getRecordAnalyzed(record);

		/* write out record from explicit parents here */
		{
			Iterator<RelationshipBase> iterator = classInfo.getRelationshipsIterator();
			while (iterator.hasNext()) {
				RelationshipBase relationship = iterator.next();
				// Side 2 is the belongs-to side. New parents are saved first so that their ids
				// exist before this record stores references to them.
				if (relationship.side == RelationshipBase.RIGHT) {
					RelationshipBase.Info info = relationship.info;
					switch (info.type) {
					case RelationshipBase.TYPE_HAS_ONE:
					case RelationshipBase.TYPE_HAS_MANY: {
						BelongsToData belongsToData = Association.getBelongsToData(record, relationship);
						if (belongsToData != null) {
							/*
							 * If the parent is new -- save it first
							 */
							if (belongsToData.newAssociate != null && belongsToData.newAssociate.isNewRecord()) {
								belongsToData.newAssociate.save(this);
							}
						}
						break;
					}
					}
				}
			}
		}

		/*
		 * If a recursive call from above already saved this record - return
		 */
		if (!record.isNewRecord()) {
			return;
		}

		/*
		 * Call pre-create callback(s)
		 */
		record.preCreate(this);

		/*
		 * Assign the next available object id
		 */
		record.setId(dbClassInfo.nextId(this));

		/*
		 * Write the object to its specific ActiveRecord table
		 */
		final WriteQuery query = new WriteQuery();
		try {
			// Prepare insert with deduced number of fields
			final PreparedStatement ps = query.prepareStatement(this, classInfo.getInsertString());
			List<Object> params = record.serializeObjectForCreate(ps);
			if (Util.sqlLoggingIsOn) {
				Query.logParams(params.toArray());
			}
			query.executeUpdateStatement(this, ps);
		} catch (SQLException e) {
			if (SqliteAccess.isPrimaryKeyConstraintException(e)) {
				// The failed statement is closed before the query object is reused for the retry.
				query.close();
				try {
					// Assuming we have a conflict with another record's
					// nextRecordId, we force a get
					dbClassInfo.base.nextRecordId = 0L;

					// Then simply try again
					record.setId(dbClassInfo.nextId(this));
					final PreparedStatement ps = query.prepareStatement(this, classInfo.getInsertString());
					List<Object> params = record.serializeObjectForCreate(ps);
					if (Util.sqlLoggingIsOn) {
						Query.logParams(params.toArray());
					}
					query.executeUpdateStatement(this, ps);
				} catch (SQLException e2) {
					throw new ActiveRecordException(e2);
				}
			} else {
				throw new ActiveRecordException(e);
			}
		} finally {
			query.close();
		}

		/*
		 * Stash an event containing the newly created record to the current
		 * transaction
		 */
		getTransaction().addEvent(Event.createRecordCreatedEvent(getDatabase(), record));

		/*
		 * Traverse all the relationships to determine which if any related
		 * record objects need updating
		 */
		Iterator<RelationshipBase> iterator = classInfo.getRelationshipsIterator();
		while (iterator.hasNext()) {
			RelationshipBase relationship = iterator.next();
			RelationshipBase.Info info = relationship.info;

			Association.To<ActiveRecordBase> to;

			switch (relationship.side) {

			/*
			 * Save pending associate data on the left side of the relationship
			 */
			case RelationshipBase.LEFT:
				to = Association.getBase(record, info.left.field);
				switch (info.type) {
				case RelationshipBase.TYPE_HAS_ONE:
				case RelationshipBase.TYPE_HAS_MANY: {
					if (to instanceof HasOneBase) {
						HasOneData hasOneData = ((HasOneBase) to).data;
						/*
						 * If an existing relationship, save it (with the
						 * previously assigned id)
						 */
						if (hasOneData != null) {
							hasOneData.save(this);
						}
					} else if (to instanceof HasManyBase) {
						HasManyData hasManyData = ((HasManyBase) to).data;
						/*
						 * If an existing relationship, save it (with the
						 * previously assigned id)
						 */
						if (hasManyData != null) {
							hasManyData.save(this);
						}
					} else if (to instanceof Association) {
						if (to instanceof HasOne) {
							HasOneData hasOneData = ((HasOne<?>) to).data;
							/*
							 * If an existing relationship, save it (with the
							 * previously assigned id)
							 */
							if (hasOneData != null) {
								hasOneData.save(this);
							}
						} else if (to instanceof HasMany) {
							HasManyData hasManyData = ((HasMany<?>) to).data;
							/*
							 * If an existing relationship, save it (with the
							 * previously assigned id)
							 */
							if (hasManyData != null) {
								hasManyData.save(this);
							}
						}
					}
					break;
				}
				case RelationshipBase.TYPE_MANY_TO_MANY:
					if (to instanceof ManyToManyBase) {
						ManyToManyData manyToManyData = ((ManyToManyBase) to).data;
						if (manyToManyData != null) {
							manyToManyData.save(this);
						}
					} else if (to instanceof Association) {
						ManyToManyData manyToManyData = ((ManyToMany<?>) to).data;
						if (manyToManyData != null) {
							manyToManyData.save(this);
						}
					}
					break;
				}
				break;

			/*
			 * Add association events or save pending associate data on the
			 * right side of the relationship
			 */
			case RelationshipBase.RIGHT:
				switch (info.type) {
				case RelationshipBase.TYPE_HAS_ONE:
				case RelationshipBase.TYPE_HAS_MANY: {
					/*
					 * We need to add this event to the transaction even if this
					 * is new object
					 */
					BelongsToData belongsToData = Association.getBelongsToData(record, relationship);
					if (belongsToData != null) {
						ActiveRecordBase associate = belongsToData.get();
						if (associate != null) {
							// Two ASSOCIATED events are added, one for each direction, so that
							// listeners on either class are notified.
							getTransaction().addEvent(new Event(associate.getDatabase(), Event.Type.ASSOCIATED, associate.getClass(), associate.getId(), belongsToData.getHasRelationship(associate), record.getClass(), record.getId()));
							getTransaction().addEvent(new Event(record.getDatabase(), Event.Type.ASSOCIATED, record.getClass(), record.getId(), relationship, associate.getClass(), associate.getId()));
						}
					}
					break;
				}

				case RelationshipBase.TYPE_MANY_TO_MANY:
					to = Association.getBase(record, info.right.field);
					if (to instanceof ManyToManyBase) {
						ManyToManyData manyToManyData = ((ManyToManyBase) to).data;
						/*
						 * If an existing relationship, save it (with the
						 * previously assigned id)
						 */
						if (manyToManyData != null) {
							manyToManyData.save(this);
						}
					} else if (to instanceof Association) {
						ManyToManyData manyToManyData = ((ManyToMany<?>) to).data;
						/*
						 * If an existing relationship, save it (with the
						 * previously assigned id)
						 */
						if (manyToManyData != null) {
							manyToManyData.save(this);
						}
					}
					break;
				}
				break;
			} /* End of side switch */
		} /* End of relationship iteration */

		record.postWrite();
		record.afterCreate();
	}

	/**
	 * Update an existing instance of an ActiveRecord subclass
	 * 
	 * Loops through all fields in the class, finds all declared attributes and
	 * saves them
	 * 
	 * @param <T>
	 *            ActiveRecord subclass
	 * @param record
	 *            Object to write
	 * @param fields
	 *            All or some fields to be written
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	private <T extends ActiveRecordBase> boolean update(T record, String... fields) throws ActiveRecordException {
		Class<T> recordClass = ActiveRecord.getClass(record);

		// sanity check to prevent somebody from trying to save an ARS
		if (recordClass.equals(ActiveRecordSlice.class)) {
			throw new ActiveRecordException("Can't save an ActiveRecordSlice");
		}

		// Call preUpdate callback
		record.preUpdate(this, fields);

		ClassInfo classInfo = record.getClassInfo();
		int updateCount;

		final WriteQuery query = new WriteQuery();
		try {
			PreparedStatement ps = null;
			List<Object> params;

			if (fields != null && fields.length > 0) {
				/*
				 * Partial update of selected fields
				 */
				if ((record.internalFlags & ActiveRecordBase.INTERNAL_FLAG_SYNC_CHANGE_UPDATED) != 0) {
					/*
					 * Add in the dynamic flags to the field update if we are
					 * supposed to
					 */
					String newFields[] = new String[fields.length + 1];
					System.arraycopy(fields, 0, newFields, 0, fields.length);
					newFields[fields.length] = "_flags";
					ps = query.prepareStatement(this, classInfo.getUpdateFieldsString(newFields));
					params = record.serializeObjectFields(ps, newFields);
				} else {
					/*
					 * Do a regular update
					 */
					ps = query.prepareStatement(this, classInfo.getUpdateFieldsString(fields));
					params = record.serializeObjectFields(ps, fields);
				}

			} else {
				/*
				 * Full row replacement
				 */
				ps = query.prepareStatement(this, classInfo.getUpdateString());
				params = record.serializeObjectForUpdate(ps);
			}

			// Execute the actual statement
			ps.setLong(params.size() + 1, record.getId());
			if (Util.sqlLoggingIsOn && params != null) {
				// Added to the list only for logging, after the id has already been bound.
				params.add(record.getId());
				Query.logParams(params.toArray());
			}

			updateCount = query.executeUpdateStatement(this, ps);

		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			query.close();
		}

		// Call postUpdate callback
		record.postUpdate(fields);

		// True only when exactly one row changed. 0 means the row no longer exists.
		return updateCount == 1;
	}

	/**
	 * Synchronize the given object to the next modification number, if its
	 * current number matches the given one. Takes the currently known
	 * modification number, or 0 if unknown.
	 * 
	 * @param <T>
	 *            The type of record to update.
	 * @param record
	 *            Record to update.
	 * @param modNum
	 *            Currently known modification number, or 0.
	 * @param staleFlagField
	 *            Name of the field receiving the new modification number.
	 * @return always false.
	 */
	<T extends ActiveRecordBase> boolean syncToModificationNumber(T record, long modNum, String staleFlagField) {
		boolean result = true;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);	
		
		try {
			Class<? extends ActiveRecordBase> cl = record.getClass();

			if (modNum != 0) {
				long curModNum = ReadQuery.getFirstLong(this, "select _mod_num from " + ActiveRecord.tableName(cl) + " where id = ?", record.getId());

				if (curModNum != modNum) {
					return false;
				}
			}

			// Set the field to the next modification number
			Field f = cl.getDeclaredField(staleFlagField);
			f.setAccessible(true);

			Long newModNum = ModificationNumber.peekNext(this);
			f.set(record, newModNum);

			// Save only the stamped field
			save(record, staleFlagField);
			
			DatabaseTransaction.commit(transaction);
			
			result = false;
		} catch (ActiveRecordException e) {
			result  = false;
		} catch (SQLException e) {
			result = false;
		} catch (SecurityException e) {
			result = false;
		} catch (NoSuchFieldException e) {
			result = false;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			result = false;
		} catch (IllegalAccessException e) {
			result = false;
		} finally {
			DatabaseTransaction.rollback(transaction);
		}		
		
		return result;
	}

	/**
	 * Saves the given (database) object to the database
	 * 
	 * <p>
	 * If the object is marked new, it is simply created - if it is existent, it
	 * is simply updated with the given fields.
	 * 
	 * @param <T>
	 * @param record
	 * @param fields
	 * @throws ActiveRecordException
	 */
	<T extends ActiveRecordBase> void save(T record, String... fields) throws ActiveRecordException {
		save(record, null, fields);
	}

	/**
	 * Saves the given (database) object to the database
	 * 
	 * <p>
	 * If the object is marked new, it is simply created - if it is existent, it
	 * is simply updated with the given fields.
	 * 
	 * <p>
	 * An additional event is added to the Transaction.
	 * 
	 * @param <T>
	 * @param record
	 * @param event
	 * @param fields
	 * @throws ActiveRecordException
	 */
	<T extends ActiveRecordBase> void save(T record, Event event, String... fields) throws ActiveRecordException {
		boolean isNewRecord = record.isNewRecord();
		DatabaseTransaction transaction = null;
		transaction = DatabaseTransaction.beginTransaction(this);
		try {
			if (isNewRecord) {
				create(record);
			} else {
				update(record, fields);
				getTransaction().addEvent(Event.createRecordEvent(getDatabase(), Event.Type.CHANGED, record, fields));
			}

			record.afterSave();

			if (event != null) {
				// An event id of 0 is filled in with the record id, which for a new record is
				// assigned only during create().
				if (event.id == 0) {
					event.id = record.getId();
				}
				getTransaction().addEvent(event);
			}

			DatabaseTransaction.commit(transaction);
		} catch (ActiveRecordException e) {
			// The failed create is undone by the rollback, so the id is reset to 0 to keep the
			// record marked as new.
			if (isNewRecord) {
				record.setId(0);
			}
			throw e;
		} finally {
			// Runs on every path. On success the transaction has already been committed; on an
			// exception it undoes this save.
			DatabaseTransaction.rollback(transaction);
		}
	}

	/**
	 * Begin transaction
	 * 
	 * @param connection
	 *            SQLite database connection (to which transaction is to be
	 *            restricted)
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	void beginTransaction(Connection connection) throws ActiveRecordException {
		// transaction time stamping
		this.database.writeCount++;
		this.transactionStartTime = System.currentTimeMillis();

		// IMMEDIATE takes the write lock at the start, so a conflicting writer fails here rather
		// than partway through the transaction.
		String sql = "BEGIN IMMEDIATE TRANSACTION";
		SqliteAccess.executeUpdate(connection, sql, this.getDatabase().queryTimeout);
	}

	/**
	 * Finish transaction, committing the changes
	 * 
	 * @throws ActiveRecordException
	 */
	void endTransaction() throws ActiveRecordException {
		endTransaction(true);
	}

	/**
	 * Does nothing
	 */
	void markOtherSessionForSchemaRefresh() {
	}

	/**
	 * Finish transaction
	 * 
	 * @param commitChanges
	 *            true to commit or false to rollback
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	void endTransaction(boolean commitChanges) throws ActiveRecordException {
		String sql;

		if (commitChanges) {
			sql = "COMMIT TRANSACTION";
			this.database.setNew(false);
			Util.reloadLoggerSettings();
		} else {
			sql = "ROLLBACK TRANSACTION";
			// A new database gets its signature written again after the rollback
			if (this.database.isNew) {
				Query.executeSqlUpdate(this, sql);
				Query.executeSqlUpdate(this, "BEGIN IMMEDIATE TRANSACTION");
				initDatabase();
				Query.executeSqlUpdate(this, "COMMIT TRANSACTION");
				this.database.markOtherSessionForSchemaRefresh(this);

				this.database.setNew(false);
				return;
			}
		}
		Query.executeSqlUpdate(this, sql);
		if (commitChanges) {
			this.database.markOtherSessionForSchemaRefresh(this);
		}

		if (Util.performanceLoggingIsOn) {
			long time = System.currentTimeMillis() - this.transactionStartTime;
			Util.performanceLogger.log("DB TRANSACTION COMMIT time = {0}", new Object[] { time });
		}
	}

	/**
	 * Whether the table for a given ActiveRecord class (subclass) exists
	 * 
	 * @param activeRecordClass
	 *            ActiveRecord class (subclass) to examine
	 * 
	 * @return whether the table for given class exists
	 * @throws ActiveRecordException 
	 */
	boolean tableExistsInDatabase(Class<? extends ActiveRecordBase> activeRecordClass) throws ActiveRecordException {

		return Table.exists(this, ActiveRecord.tableName(activeRecordClass));
	}

	/**
	 * Whether one exists or not
	 * 
	 * @param <T>
	 *            ActiveRecord class (subclass) to examine
	 * @param activeRecordClass
	 *            ActiveRecord class object to examine
	 * 
	 * @return whether one exists or not
	 * @throws ActiveRecordException 
	 */
	<T extends ActiveRecordBase> boolean classExists(Class<T> activeRecordClass) throws ActiveRecordException {
		if (ClassInfo.isActiveRecordSuperclass(activeRecordClass))
			return false;

		return DatabaseClassInfo.exists(this, activeRecordClass);
	}

	<T extends ActiveRow> List<Long> findIds(Class<T> arClass, Sql sql, int offset, int limit) throws ActiveRecordException {
		final String statement = getExecuteAllStatement(9, arClass, sql, offset, limit);
		final Object[] params = sql.getParams(9, offset, limit);

		return queryGetLongs(statement, params);
	}

	int executeUpdate(Class<? extends ActiveRecordBase> cl, Sql opt, String statement, Object[] params) throws ActiveRecordException {
		// The matching ids are read before the update, so a CHANGED event can be queued for each
		// one.
		List<Long> ids = queryGetLongs(statement, params);
		DatabaseTransaction transaction = null;

		try {
			transaction = DatabaseTransaction.beginTransaction(this);

			for(Long id: ids) {
				getTransaction().addEvent(Event.createRecordEvent(getDatabase(), Event.Type.CHANGED, cl, id));
			}

			final StringBuilder upd = new StringBuilder(128);
			upd.append("UPDATE ");
			upd.append(ActiveRecord.tableName(opt.cl));
			upd.append(" SET ");
			boolean first = true;
			for(String us: opt.updates) {
				if(!first) {
					upd.append(", ");
				}
				upd.append(us);
				first = false;
			}
			upd.append(" WHERE id IN (");
			// Up to 10 ids are inlined, e.g. "IN (4, 9)", and the select parameters are dropped
			// because the SQL no longer uses them. For more ids the select itself becomes the
			// subquery, and its parameters are appended after the update parameters.
			if(ids.size() <= 10) {
				first = true;
				for(Long id: ids) {
					if(!first) {
						upd.append(", ");
					}
					upd.append(id);
					first = false;
				}
				params = null;
			} else {
				upd.append(statement);
			}
			upd.append(")");
			if(opt.updateParams != null) {
				final List<Object> up = new ArrayList<Object>(opt.updateParams);
				// The order must match the SQL: SET placeholders come first, then those of the
				// embedded WHERE subquery.
				if(params != null) {
					up.addAll(Arrays.asList(params));
				}
				params = up.toArray();
			}
			int cnt = WriteQuery.execute(this, upd.toString(), params);
			DatabaseTransaction.commit(transaction);
			return cnt;
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		} finally {
			DatabaseTransaction.rollback(transaction);
		}
	}

	/**
	 * Build the SQL statement for the given execute type, or null if there is
	 * nothing to query
	 */
	<T extends ActiveRow> String getExecuteAllStatement(int type, Class<T> returnArClass, Sql opt, int offset, int limit) throws ActiveRecordException {
		String statement;

		if (opt.getFromClass() == null && returnArClass != ActiveRecordSlice.class) {
			opt.setClass((Class) returnArClass);
		}

		// If table doesn't exist, we'll just return an empty result set, for robustness
		if(!this.classExists(opt.getFromClass()) && !ClassInfo.isActiveRecordSuperclass(opt.getFromClass()))
			return null;

		if ((statement = opt.getStatement(type, this)) != null) {

			// "(0 = 1)" is how the statement builder expresses a condition that can never match.
			// Null means an empty result without querying.
			if (statement.indexOf("(0 = 1)") > 0) {
				//empty result when conditions causes WHERE to evaluate to false
				return null;
			}

			// Detect offending updateAll() invocations
			if (type == 4 && (Transaction.getCache() != null || ThreadBatch.getCache() != null))
				throw new ActiveRecordException("Can't perform updateAll within a Transaction or ThreadBatch.");

			// Improve find by caching some parameters
			if ((type == 1) && (opt.getParams().length == 0)) {
				opt.findStatement = statement;
				opt.findParams = opt.getParams();
				opt.compiled = true;
			}
			return statement;
		}
		else
			return null;
	}

	/**
	 * Execute the ActiveRecord query option instance specified by the given
	 * constant
	 * 
	 * Delegates task to the static structure method - see
	 * ActiveRecordCollection.execute()
	 * 
	 * @param <T> ActiveRecord derived object type to base results on
	 * @param type execute type code
	 * @param arClass ActiveRecord class to query upon
	 * @param sql SqlStatement object to read statement/parameters from
	 * @param offset offset to apply to find
	 * @param limit limit to apply to found
	 * 
	 * @return depending on the given type, either a single record or a list of records
	 * 
	 * @throws ActiveRecordException Upon fatal database error
	 */
	protected <T extends ActiveRow> Object executeAll(int type, Class<T> arClass, SqlStatement sql, int offset, int limit) throws ActiveRecordException {
		return ActiveRecordCollection.execute(this, type, arClass, sql, offset, limit);
	}

	/**
	 * Execute the ActiveRecord query option instance specified by the given
	 * constant
	 * 
	 * @param arClass
	 *            ActiveRecord class to query upon
	 * @param options
	 *            SqlStatement object to read statement/parameters from
	 * @param offset
	 *            offset to apply to find
	 * 
	 * @return first found record
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	<T extends ActiveRow> T findFirst(Class<T> arClass, Sql options, int offset) throws ActiveRecordException {
		return getFirst(findAll(arClass, options, offset, 1));
	}

	/**
	 * All records matching
	 * 
	 * @param <T>
	 * @param cl
	 * @param options
	 * @param offset
	 * @param limit
	 * @return all records matching
	 * @throws ActiveRecordException
	 */
	<T extends ActiveRow> List<T> findAll(Class<T> cl, Sql options, int offset, int limit) throws ActiveRecordException {
		return (List<T>) executeAll(ActiveRecordCollection.FIND, cl, options, offset, limit);
	}

	/**
	 * Append selection by class field to the given query string
	 * 
	 * @param sb
	 *            String to append to
	 * @param activeRecordClass
	 *            ActiveRecord class whose subclass ids are selected
	 * 
	 * @return whether the clause had anything to offer
	 * 
	 * @throws ActiveRecordException
	 *             On database error
	 */
	protected boolean addSubClassClause(StringBuilder sb, Class activeRecordClass) throws ActiveRecordException {
		final Long[] ids = DatabaseClassInfo.getSubClassIds(this, activeRecordClass);
		if (ids.length > 0) {
			sb.append(" AND ");
			sb.append("class");
			sb.append(".");
			sb.append("id");
			sb.append(" IN (");
			int i;
			// All ids but the last are followed by ", ". Example: {3, 7} gives " AND class.id IN
			// (3, 7)". Returns false for an empty array, since "IN ()" would be invalid.
			for (i = 0; i < ids.length - 1; ++i) {
				sb.append(String.valueOf(ids[i]));
				sb.append(", ");
			}
			sb.append(String.valueOf(ids[i]));
			sb.append(")");
			return true;
		}
		return false;
	}

	protected void delete(ActiveRecordBase record) throws ActiveRecordException {
		delete(null, 0, null, record);
	}

	protected void delete(ActiveRecordBase record, Event event) throws ActiveRecordException {
		delete(null, 0, event, record);
	}

	/**
	 * Delete a single record, handling its dependent associations
	 * 
	 * @param activeRecordClass
	 *            ActiveRecord class to erase the record from
	 * @param id
	 *            ID of a single record to erase
	 * @param event
	 *            additional Event to be committed to database
	 * @param record
	 *            record to be deleted, if already available
	 * 
	 * @return number of records deleted
	 * 
	 * @throws ActiveRecordException
	 *             Upon fatal database error
	 */
	int delete(Class activeRecordClass, long id, Event event, ActiveRecordBase record) throws ActiveRecordException {
		Class actualClass = activeRecordClass;

		// find class and id
		if (record != null) {
			actualClass = record.getClass();
			id = record.getId();
		} else {
			// If no record is found, 0 is returned without starting a transaction.
			record = ActiveRecord.findById(actualClass, id);
			if (record == null) {
				return 0;
			}
		}

		int count = 0;
		DatabaseTransaction transaction = DatabaseTransaction.beginTransaction(this);

		try {
			// Advance the modification number
			ModificationNumber.getNext(getTransaction().session);

			final String whereIdIs = "id=" + String.valueOf(id);

			ClassInfo classInfo = record.getClassInfo();

			// Call pre delete callback hook
			record.preDelete();

			if (record != null && actualClass != null && ClassInfo.hasExplicitAssociations(record)) {
				Iterator<RelationshipBase> iterator = classInfo.getRelationshipsIterator();
				while (iterator.hasNext()) {
					RelationshipBase relationship = iterator.next();

					// Dependent option 3 leaves the associate alone, 1 deletes the associates, and
					// any other value only detaches them.
					if (relationship.getDependentOption() == 3) {
						continue;
					}

					Association.To<ActiveRecordBase> to = Association.getBase(record, relationship.getField());
					if (to instanceof Association.One) {
						Association.One<ActiveRecordBase> one = (Association.One<ActiveRecordBase>) to;
						if (relationship.getDependentOption() == 1) {
							ActiveRecordBase associate = one.get();
							if (associate != null)
								associate.delete(this);
						} else {
							//do silent forgets because
							//we know that this is being deleted
							if(to instanceof BelongsToBase) {
								((BelongsToBase)to).getData().noSave = true;
							}
							((Association.One<ActiveRecordBase>) to).set(null);
						}
					} else {
						Association.Many<ActiveRecordBase> many = (Association.Many<ActiveRecordBase>) to;
						if (relationship.getDependentOption() == 1) {
							List<ActiveRecordBase> associates = many.getAllIncremental(0, DELETE_INCREMENT);
							while (associates != null && associates.size() > 0) {
								for (ActiveRecordBase associate : associates) {
									associate.delete(this);
								}
								// Deleted associates drop out of the query, so each batch starts
								// again at offset 0. A batch smaller than DELETE_INCREMENT means
								// nothing is left.
								if (associates.size() == DELETE_INCREMENT) {
									// The deleted associates are gone, so the
									// next batch starts at offset 0 again
									associates = many.getAllIncremental(0, DELETE_INCREMENT);
								} else {
									associates = null;
								}
							}
						} else {
							// Otherwise just clear the association
							many.clear();
						}				
					}
				}
			}

			// Write out the dynamic flags before deleting the row
			if ((record.internalFlags & ActiveRecordBase.INTERNAL_FLAG_SYNC_CHANGE_UPDATED) != 0) {
				Attribute flags = new Attribute(DynamicColumn.flags, record.getFlags());
				try {
					classInfo.getTable().update(this, flags, whereIdIs);
				} catch (SQLException e) {
					throw new ActiveRecordException(e);
				}
			}

			// Delete the actual row in the record's table
			count = deleteWhere(actualClass, whereIdIs);

			// Add the record deleted event
			getTransaction().addEvent(Event.createRecordEvent(getDatabase(), Event.Type.DELETED, actualClass, id));

			// Add the caller's event, if any
			if (event != null) {
				getTransaction().addEvent(event);
			}

			// Call post delete callback
			record.postDelete();

			DatabaseTransaction.commit(transaction);
		} finally {
			DatabaseTransaction.rollback(transaction);
		}

		return count;
	}

	boolean hasAnyOtherAssociations(ActiveRecordBase record, Field associateField) throws ActiveRecordException {
		// We need to get the class info in order to get the field
		if (ClassInfo.hasExplicitAssociations(record)) {

			if (record != null) {
				ClassInfo classInfo = ClassInfo.getOrGenerateClassInfo(record);

				synchronized (classInfo) {
					for (Field field : classInfo.getAllAssociationFields()) {
						Class<?> type = field.getType();
						try {
							if (type == BelongsTo.class) {
								BelongsTo<? extends ActiveRecordBase> b = (BelongsTo<? extends ActiveRecordBase>) field.get(record);

								// The field being detached is excluded, so only other links are
								// counted.
								if (!associateField.equals(field) && b.getAssociateId() != 0) {
									return true;
								}
							} else if (type == BelongsToAndHasMany.class) {
								BelongsToAndHasMany<? extends ActiveRecordBase> h = (BelongsToAndHasMany<? extends ActiveRecordBase>) field.get(record);

								if (!associateField.equals(field) && h.countAll() > 0) {
									return true;
								}
							}
						} catch (IllegalArgumentException e) {
						} catch (IllegalAccessException e) {
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * Batch size for deleting dependent associates
	 */
	static int DELETE_INCREMENT = 1000;

	/**
	 * Deletes rows in the table CLASS with the given condition
	 * 
	 * @param activeRecordClass
	 *            ActiveRecord class to delete from
	 * @param where
	 *            condition used to choose among all entries - null deletes
	 *            nothing
	 * 
	 * @return number of records deleted
	 * @throws ActiveRecordException 
	 */
	private int deleteWhere(Class activeRecordClass, String where) throws ActiveRecordException {

		// Never delete all rows
		if (where == null) {
			return 0;
		}

		int count = 0;
		StringBuilder sb = new StringBuilder(128);
		sb.append("DELETE FROM ");
		sb.append(ActiveRecord.tableName(activeRecordClass));
		sb.append(" WHERE ");
		sb.append(where);
		try {
			count = WriteQuery.execute(this, sb.toString());
		} catch (SQLException e) {
			/*
			 * Ignore errors for classes that don't exist in the database
			 */
			if(classExists(activeRecordClass))
				throw new ActiveRecordException(e);
		}

		return count;
	}

	/**
	 * A session is free when no thread holds it.
	 */
	boolean isAvailable() {
		return this.thread == null;
	}

	/*
	 * Database access API - share with ActiveRecord and derived classes
	 */

	/**
	 * Execute a query returning a single long value
	 * 
	 * @param sqlQuery
	 *            SQL statement to execute
	 * @param params
	 *            any prepared statement parameters
	 * 
	 * @return one long value obtained from first result row
	 * @throws ActiveRecordException 
	 */
	long queryGetLong(String sqlQuery, Object... params) throws ActiveRecordException {
		long value = 0;

		try {
			value = ReadQuery.getLong(this, sqlQuery, params);
		} catch (SQLException e) {
			throw new ActiveRecordException(e.getMessage() + ": " + sqlQuery, e);
		}

		return value;
	}

	/**
	 * Execute a query returning a list of long values
	 * 
	 * @param sqlQuery
	 *            SQL statement to execute
	 * @param params
	 *            any prepared statement parameters
	 * 
	 * @return (ordered) list of long values from the first column of result
	 *         rows
	 * @throws ActiveRecordException 
	 */
	List<Long> queryGetLongs(String sqlQuery, Object... params) throws ActiveRecordException {
		List<Long> list = null;

		try {
			list = ReadQuery.getLongs(this, sqlQuery, params);
		} catch (SQLException e) {
			throw new ActiveRecordException(e);
		}

		return list;
	}

	/**
	 * Retrieve last opened transaction on this database
	 * 
	 * @return last opened transaction
	 */
	DatabaseTransaction getTransaction() {
		return this.transaction;
	}

	Thread getThread() {
		return this.thread;
	}

	void setThread(Thread thread) {
		if (Session.getSessionStackTrackLoggingIsOn) {
			if (thread == null) {
				this.getSessionStackTrace = null;
			} else {
				// Each acquisition prepends its stack, so the newest comes first with "---"
				// between entries. The history is cleared when the thread is released.
				this.getSessionStackTrace = Util.stackToString() + (this.getSessionStackTrace != null ? ("\n---\n" + this.getSessionStackTrace) : "");
			}
		}

		this.thread = thread;
	}

	/**
	 * Return the first element of the given list
	 * 
	 * @param <T>
	 *            type of list element
	 * @param list
	 *            list to return first element of
	 * 
	 * @return first element of list, or null if empty or not set
	 */
	static <T extends ActiveRow> T getFirst(List<T> list) {
		// Returns null both for a null list and for an empty one.
		return (list != null && !list.isEmpty()) ? list.get(0) : null;
	}

	/*
	 * Support for localized collation extensions
	 */

	/**
	 * Get locale signature
	 * 
	 * @return locale name and version of the SQLite localized collation
	 * @throws ActiveRecordException 
	 */
	String getLocaleSignature() throws ActiveRecordException {
		Class<SqliteAccess> sqliteAccess = SqliteAccess.class;

		final Locale locale = Locale.getDefault();
		SqliteAccess.initLocale(this, locale);

		final StringBuilder sb = new StringBuilder(64);
		sb.append(SqliteAccess.localeName).append(':').append(SqliteAccess.localeVersion);
		return sb.toString();
	}

	/**
	 * Reindex SQL VM index on localized extension indices
	 * 
	 * @throws ActiveRecordException 
	 */
	void reindexLocalized() throws ActiveRecordException {
		if (SqliteAccess.isPalmExtensionAvailable(this)) {
			try {
				WriteQuery.execute(this, "REINDEX LOCALIZED");
				WriteQuery.execute(this, "REINDEX LOCALIZED_PRIMARY");
				WriteQuery.execute(this, "REINDEX LOCALIZED_SECONDARY");
				WriteQuery.execute(this, "REINDEX LOCALIZED_TERTIARY");
			} catch (SQLException e) {
				throw new ActiveRecordException(e);
			}
		}
	}

	/**
	 * Create database signature, and write to database
	 * 
	 * @throws ActiveRecordException 
	 */
	private void initDatabase() throws ActiveRecordException {
		final Database.Signature signature = new Database.Signature();
		signature.companyName = "Example Vendor";
		signature.name = "ActiveRecord";
		signature.version = Database.currentVersion;
		signature.locale = this.getLocaleSignature();

		database.signature = signature;
		// The signature marks the database as new until the next commit clears the flag.
		SignatureTable.getTable().write(this, signature);
		database.setNew(true);
	}

	/**
	 * Read database signature from database
	 * 
	 * @return signature or null
	 * @throws ActiveRecordException 
	 */
	Database.Signature readSignature() throws ActiveRecordException {
		return SignatureTable.getTable().read(this);
	}

	/**
	 * Update database signature's version, if any stored
	 * 
	 * @param version
	 *            version number to store
	 * @throws ActiveRecordException 
	 */
	void updateDatabaseVersion(int version) throws ActiveRecordException {
		SignatureTable.getTable().updateVersion(this, version);
	}

	/**
	 * Read version number from database signature
	 * 
	 * @return database version
	 * @throws ActiveRecordException 
	 */
	int readDatabaseVersion() throws ActiveRecordException {
		return readSignature().version;
	}

	/**
	 * enable/disable database corruption checking
	 */
	boolean checkDBIntegrity;

	/**
	 * Clear the database for a format or corrupted
	 * 
	 * @param isCorrupt
	 *            if its corrupt we can't close the database this releases
	 *            references to the locked db so we can delete it.
	 * @return whether re-creation is required
	 * @throws ActiveRecordException 
	 */
	private boolean clearDatabase(boolean isCorrupt) throws ActiveRecordException {
		boolean needToCreateDB = true;

		if (this.database.exists()) {
			boolean hasConnection = this.connection != null;
			DatabaseTransaction oldTransaction = null;

			// Save the nestedRefCount before we rollback the old transaction and it gets lost
			int oldNestedRefCount = this.nestedRefCount;
			
			oldTransaction = this.transaction;
			DatabaseTransaction.rollback(this.transaction);

			// The connection must be closed before format() can remove the file.
			this.end();

			// Release other references on the database we want to delete.
			this.thread = null;
			this.transaction = null;

			// format() returning true means the database was rebuilt, so nothing further needs to
			// be created.
			needToCreateDB = !this.database.format(isCorrupt);

			// Reacquire references
			if (hasConnection) {
				this.init();
				this.thread = Thread.currentThread();

				// Restore the old transaction to allow that rollback to
				// complete correctly
				if (oldTransaction != null) {
					// The session is reattached to the old transaction as its locked owner, so the
					// caller's later rollback finds a consistent state. transactionStarted is
					// false because no SQL transaction is open on the new connection.
					this.database.hackSetLockedSession(this);
					this.transaction = oldTransaction;
					this.transaction.session = this;
					this.transaction.transactionStarted = false;
					this.nestedRefCount++;
				}

				this.nestedRefCount = oldNestedRefCount;
			}
		}

		return needToCreateDB;
	}

	/**
	 * Format the underlying database, clearing all data
	 * 
	 * @throws ActiveRecordException 
	 */
	void formatDatabase() throws ActiveRecordException {
		this.clearDatabase(false);
		this.release(this.getConnection());
	}

	/**
	 * Check db integrity: If from new connect then assume we're not in a
	 * transaction and make a new connection.
	 * 
	 * @param fromNewConnection
	 * @return true if the integrity check passed else false.
	 * @throws ActiveRecordException 
	 */
	boolean checkDatabaseIntegrity(boolean fromNewConnection) throws ActiveRecordException {
		String integrityStatus = "";

		java.sql.Statement s = null;
		Connection c = null;
		try {
			if (fromNewConnection) {
				c = SqliteAccess.openConnection(this.database.getPath(), this.database.getConnectionProperties());
				s = c.createStatement();
			} else {
				s = this.connection.createStatement();
			}

			
			ResultSet rs = s.executeQuery("PRAGMA integrity_check;");
			// The first row is "ok" when the check passes. Otherwise every remaining row is a
			// problem report, and all of them are written to the log file.
			rs.next();
			integrityStatus = rs.getString(1);

			if (!integrityStatus.equalsIgnoreCase("ok")) {
				// Save for debugging
				try {
					FileWriter writer = new FileWriter("/var/log/reports/misc/activerecord.corruptdb.log");
					writer.write(integrityStatus + "\n");
					while (rs.next()) {
						writer.write(rs.getString(1) + "\n");
					}
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			rs.close();
			s.close();
		} catch (SQLException e) {
			String msg = e.getMessage();

			// If db is corrupt exit, don't throw; recovery
			// will occur during onFirstDatabaseConnection
			if (SqlUtils.isDatabaseCorruptException(msg)) {
				// A corruption error is reported as a failed check rather than thrown, so the
				// caller can format the database instead of aborting.
				if(c != null) SqliteAccess.closeConnection(c);
				return false;
			}

			if(c != null) SqliteAccess.closeConnection(c);
			throw new ActiveRecordException(e);
		}

		if(c != null) SqliteAccess.closeConnection(c);
		return integrityStatus.equalsIgnoreCase("ok");
	}

	/**
	 * Actions to run upon first connection to a database.
	 * 
	 * @param needToCreate
	 *            whether the database needs to be recreated from scratch
	 * @throws ActiveRecordException 
	 */
	void onFirstDatabaseConnection(boolean needToCreate) throws ActiveRecordException {
		if (this.checkDBIntegrity) {
			if (!this.checkDatabaseIntegrity(false)) {
				Exception e = new ActiveRecordException("Database corrupted: " + database.getPath() + " failed integrity check");
				RdxReport.ReportAppFatal(e);
				ActiveRecordBoot.databaseCorrupt(this.database.getPath(), "database corrupt on boot");
				// A corrupt database is always cleared. needToCreate then follows the result of
				// the format.
				needToCreate = this.clearDatabase(true);
			}
		}

		// Read actual signature
		this.database.signature = this.readSignature();

		// Version 20 is the only supported version. Both older and newer databases go through
		// handleMigration, and the database is formatted only if migration fails on an existing
		// file.
		if (Database.currentVersion > this.database.checkVersion()) {
			Database.logger.severe("Database version: " + String.valueOf(database.checkVersion()) + " (supported " + String.valueOf(Database.currentVersion) + ")");
			if (!needToCreate) {
				if (this.handleMigration()) {
					updateDatabaseVersion(database.signature.version);
				} else {
					/*
					 * Migration failed: format the database
					 */
					needToCreate = this.clearDatabase(false);
				}
			}
		} else if (Database.currentVersion < this.database.checkVersion()) {
			Database.logger.severe("Database version: " + String.valueOf(database.checkVersion()) + " (supported " + String.valueOf(Database.currentVersion) + ")");
			if (!needToCreate) {
				if (this.handleMigration()) {
					updateDatabaseVersion(database.signature.version);
				} else {
					/*
					 * Migration failed: format the database
					 */
					needToCreate = this.clearDatabase(false);
				}
			}
		}

		// A new or cleared database gets a fresh signature, which also marks it as new.
		if (needToCreate) {
			this.initDatabase();
		}
	}

	/**
	 * Migrate the database from its stored version to the supported one
	 * 
	 * @return true if the migration succeeded
	 * @throws ActiveRecordException 
	 */
	boolean handleMigration() throws ActiveRecordException {
		boolean migrationOk = false;
			try{
			// Migration errors count as failure, which leads the caller to format the database.
			migrationOk = this.getDatabase().handleMigration(this, this.database.checkVersion(), Database.currentVersion);
		} catch (ActiveRecordException e) {
			migrationOk = false;
		}		
		return migrationOk;
	}

	/*
	 * Methods that having to do with database sessions
	 */

	/**
	 * Whether this session is currently inside of a transaction, thus
	 * explicitly requesting exclusive database access
	 * 
	 * @return exclusive access requested or not
	 */
	boolean requestsExclusiveAccess() {
		// Exclusive access is tied to having an open transaction. There is no separate flag for
		// it.
		return this.transaction != null;
	}

	/**
	 * Assert that exclusive database access has been requested
	 * 
	 * @throws ActiveRecordException
	 * 
	 */
	final void checkExclusiveAccess() throws ActiveRecordException {
		if (this.transaction == null) {
			throw new ActiveRecordException("Exclusive access needed here");
		}
	}

	/**
	 * String representation of the current database access mode (for debugging)
	 * 
	 * @return essential description of current access mode
	 */
	String getModeString() {
		switch (currentAccess) {
		case 0:
			return "NoAccess";
		case 1:
			return "Shared";
		case 2:
			return "Exclusive";
		default:
			return "Unknown";
		}
	}

	/**
	 * String representation of the access mode requested by this session (for
	 * debugging)
	 * 
	 * @return essential description of requested access mode
	 */
	String getRequestModeString() {
		switch (requestedAccess) {
		case 0:
			return "NoAccess";
		case 1:
			return "Shared";
		case 2:
			return "Exclusive";
		default:
			return "Unknown";
		}
	}

}
