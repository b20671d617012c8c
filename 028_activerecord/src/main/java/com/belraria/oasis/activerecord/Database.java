package com.belraria.oasis.activerecord;

import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.RdxReport;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 A Database represents one underlying sqlite3 database file.

 A Database has a path and a signature.
 The path designates which database file to open.
 The signature holds the name, company name, version and locale of the Database.

 Sessions on the database are handed out by a SessionManager.
 Observers can be registered for the whole database, for a class of
 records or for a single record id, and are notified of database events.
   */

public class Database {
	static final int currentVersion = 20;

	Signature signature;

	static class Signature {
		String name;

		String companyName;

		int version;

		String locale;
	}

	static final DebugLogger logger = new DebugLogger(Database.class);

	/** The path to the database file
		@see DatabaseManager
		@see Database
	*/
	String path;

	/** A table of Observer objects interested
	    in notifications when mutations go
	    to active records in this Database.*/
	HashMap<Class<? extends ActiveRecordBase>, List<Observer>> classObservers = new HashMap<Class<? extends ActiveRecordBase>, List<Observer>>();
	//
	// Class observers for events from outside this database.
	//
	HashMap<Class<? extends ActiveRecordBase>, List<Observer>> classObserversOutsideAR = new HashMap<Class<? extends ActiveRecordBase>, List<Observer>>();

	/** A table of Observer objects interested
	    in notifications when mutations come
	    to active records in this Database.*/
	HashMap<Long, List<Observer>> idObservers = new HashMap<Long, List<Observer>>();
	//
	// Id observers for events from outside this database.
	//
	HashMap<Long, List<Observer>> idObserversOutsideAR = new HashMap<Long, List<Observer>>();


	/**
	 A list of Observer objects that will be notified
	 when any change to the database occurs
	 */
	List<Observer> dbObservers = new ArrayList<Observer>();

	/** The map table to support dbEvent notifications. */
	HashMap<Observer, List<Event>> omap = new HashMap<Observer, List<Event>>();

	/** Counter of number of times the database
	 was accessed.
	 */
	int accessCount = 0;

	/** Counter of number of times the database
	 was written.
	 */
	int writeCount = 0;

	/** Flag to indicate whether this is a new
	    database.
	 */
	boolean isNew = false;

	/** The number of pending requests for exclusive read access.
	 */
	int exclusiveAccessRequests = 0;

	/** The amount of time to wait for a session.
	*/
	static int sessionTimeout = DatabaseManager.getSettings()
			.getSessionTimeout();

	/** Query timeout, defaults to the session timeout */
	int queryTimeout = sessionTimeout;

	private static final boolean kWantLockTimes = true;
	
	/** Set when the database is known to be corrupt.
	 *  This boolean is also set in SessionManager.
	 */
	private boolean dBCorrupt = false;
	
	/** During build time we have some extension loading that we need to do
	 *  that normal non-build code does not need to do.
	 */ 	
	private boolean creatingAtBuildTime = false;
	
	private SessionManager sessionManager;

	/**
	 Construct a new database object.
	 The path needs to be unique.
	 @param path the path to the Database file.
	 */
	Database (String path) {
		this.path = path;
		// create a SessionManager
		sessionManager = new SessionManager(this);
	}

	/** Get the path of the underlying database file
	 @return the path
	*/
	public String getPath () {
		return path;
	}

	DatabaseClassInfo.Cache classInfo;

	/** The number of potential threads (or processes)
	    that can acquire a session within a Database.
	*/
	int maxSessionsCount = 
		DatabaseManager.getSettings().databaseSessions;

	static final String ACTIVERECORD_NO_SESSION_LOGFILE = "/var/log/activerecord-no-session.log";
	
	/**
	 * Names the thread still holding the session. Its saved stack trace is logged only when
	 * session stack logging is on.
	 */
	static void logSessionError (Session session) {
		Thread thread = session.getThread();
		ActiveRecordException.log("Thread '" + thread + "' is still holding a session on " + 
							session.getDatabase().getPath());
		if (Session.getSessionStackTrackLoggingIsOn) {
			ActiveRecordException.log("getSession() saved stack trace of the holding thread :\n"
					+ session.getSessionStackTrace);
		} else {
			ActiveRecordException.log("Set " + Session.class.getName()
					+ ".level = FINEST in your logging.properties file to get more debugging information");
		}
		ActiveRecordException.log("Debug/Check thread '" + thread + "' current stack to see whether it is blocked (deadlock or long operation)");
	}
	
	/**
	 @return an estimate of the number of sessions currently active.
	 */
	int getSessionCount () {
		return sessionManager.numSessions();
	}

	boolean inUse () {
		return sessionManager.inUse();
	}

	/**
	 Create a new database session for the given thread.
	 @return the session
	 */
	Session createSession (Thread t) {
		return sessionManager.createSession(t);
	}
	
	static Object noSessionReportMonitor = new Object();
	
	/**
	 Get a database session for the current thread.
	 @return the session
	 @throw RuntimeException if timeout is exceeded or the database is corrupt
	 
	 If the database is marked corrupt no session is requested and the
	 exception is thrown without reporting it.
	 	 */
	Session getSession () {
		// When the database is marked corrupt no session is requested, so s stays null and the
		// exception below is thrown without a fatal report.
		Session s = null;
		long nanoStart = System.nanoTime();
		if (!dBCorrupt)
			s = getSession(sessionTimeout);
		if ( s== null){
			long nanoEnd = System.nanoTime();

			// Elapsed nanoseconds become milliseconds by dividing by 1,000,000, e.g. 2,500,000,000
			// ns gives 2500 ms.
			RuntimeException e = new RuntimeException("No database session available" +
					"\nElapsed time: "+ ((nanoEnd - nanoStart) / (1000*1000))
					+ " ms\n"+sessionManager.getInUseSessions() + "Requests:\n" + sessionManager.getWaitingSessions() );

			if (!dBCorrupt)
				RdxReport.ReportAppFatal(e);
			throw e;
		}
		return s;
	}
	
	/** Marks the other sessions of this database for a schema refresh.
	 * @param s
	 */
	void markOtherSessionForSchemaRefresh(Session s){
		sessionManager.markOtherSessionForSchemaRefresh(s);
	}

	/**
	 * Writing begins before the transaction is attached. unlockTransaction undoes these steps in
	 * reverse order.
	 */
	void lockTransaction(DatabaseTransaction transaction){
		sessionManager.beginWriting(transaction.session);
		transaction.session.transaction = transaction;
	}
	
	void unlockTransaction(DatabaseTransaction transaction){
		transaction.session.transaction = null;
		sessionManager.stopWriting(transaction.session);
	}
	
	/**
	 * Binds the session to the thread and counts it as one nested use. It therefore needs one
	 * release later.
	 */
	protected Session initSession(Session s, Thread t){
		s.setThread(t);
		s.nestedRefCount += 1;
		sessionManager.beginReading(s);
		return s;
	}

	
	Session getSession (long millisTimeout) {
		Session s = realGetSession(millisTimeout);
		if (s != null && s.currentAccess == 0){
			throw new RuntimeException("Session has no access");				
		}
		return s;		
	}	
	/**
	 * A thread that already holds a session gets the same one back, with its nested count raised.
	 * Only a fresh session from the SessionManager begins reading here. Returns null when none is
	 * free within the timeout.
	 */
	Session realGetSession (long millisTimeout) {
		Thread currentThread = Thread.currentThread();
		Session s = sessionManager.findNestedSession(currentThread);

		if (s != null) {
			s.nestedRefCount++;
			if (s != null && s.currentAccess == 0){
				throw new RuntimeException("Session has no access");				
			}
			return s;	
		}
		
		s = sessionManager.getSession(millisTimeout);
		if (s != null)
			sessionManager.beginReading(s);
		return s;
	}

	/**
	 * Every getSession must be matched by one release. Only the last release stops reading and
	 * hands the session back, in that order. Releasing once more than acquired throws.
	 */
	void release(Session s) {
		if (s != null) {
			if (s.nestedRefCount <= 0) {
				throw new RuntimeException("Nested ref count cannot be negative!");
			}
			s.nestedRefCount--;
			if (s.nestedRefCount == 0) {
				sessionManager.stopReading(s);
				sessionManager.releaseSession(s);
			}
		}
	}

	void clearCache () {
		// Resetting accessCount also makes exists() false again for a memory database.
		accessCount = 0;
		writeCount = 0;
		modificationNumber = null;
		classInfo = null;
	}

	/*--- Delete ---*/
	public synchronized boolean delete () throws ActiveRecordException {
		if (Util.sqlLoggingIsOn) {
			if ( sessionManager.inUse())
				Util.sqlLogger.log("Deleting database in use! " + getPath());
		}
		
		// Sessions are flushed and ended before the file is removed. A memory database has no file
		// and always reports success.
		shutdownAllConnections(true);

		if (isMemoryDatabase())
			return true;

		File f = new File(getPath());

		if (f.exists()) {
			if (Util.sqlLoggingIsOn) {
				Util.sqlLogger.log("Deleting database " + getPath() );
			}
			f.delete();
			if (f.exists()) {
				// false only when the file still exists after the delete attempt.
				return false;
			}
		}

		return true;
	}
	
	/* --- shutdownAllConnections */
	void shutdownAllConnections() throws ActiveRecordException {
		this.shutdownAllConnections(true);
	}

	private void shutdownAllConnections(boolean closeSessions) throws ActiveRecordException {
		if ( closeSessions) {
			flush();
		}
		sessionManager.endAllSessions();
		clearCache();
		// A null signature makes isFirstAccess true again, so the next getVersion or getLocale
		// reads the signature anew.
		signature = null;
	}


	/*--- Exists (public) ---*/
	public boolean exists () {
		if (isMemoryDatabase()) {
			// A memory database has no file, so it counts as existing once it has been accessed at
			// least once.
			return accessCount > 0;
		}

		File f = new File(getPath());

		return f.exists();
	}

	/*--- Format (internal) ---*/
	boolean format (boolean isCorrupt) throws ActiveRecordException {
		// Passes false so nothing is flushed into a file about to be removed. Sessions are still
		// ended and the cached signature cleared.
		shutdownAllConnections(false);

		if (isMemoryDatabase()) {
			return false;
		}

		// First delete the existing journal file.
		File journal = new File(getPath()+"-journal");
		File f;
		ActiveRecordException.log("Trying to find journal file: " + getPath()+"-journal");
		if (journal.exists()) {
			ActiveRecordException.logSevere("Deleting journal file " + getPath()+"-journal");
			// Only the main database keeps a copy of its corrupt files, as "-journalCorrupt" and
			// "Corrupt" next to the path. A failed copy is logged and deletion goes on.
			if (isCorrupt) {
				// For the main dB, save a copy of the corrupt journal.
				String dbPath = DatabaseManager.createDatabasePath(null, "PalmDatabase", false);
				if ((dbPath != null) && getPath().equals(dbPath)) {
					File j = new File(getPath()+"-journalCorrupt");
					try {
						ActiveRecordBoot.copyfile(journal, j);
					}
					catch (IOException e) {
						ActiveRecordException.logSevere("IO Exception trying to copy corrupt journal: " + e.getMessage());
					}
				}
			}

			journal.delete();
			// A journal that cannot be deleted is only logged. A database file that cannot be
			// deleted throws.
			if (journal.exists()) {
				ActiveRecordException.logSevere("Database journal could not be deleted. Continuing anyway.");
			}
		}

		f = new File(getPath());
		if (f.exists()) {
			ActiveRecordException.logSevere("Deleting database " + getPath() );
			if (isCorrupt) {
				// For the main dB, save a copy of the corrupt database.
				String dbPath = DatabaseManager.createDatabasePath(null, "PalmDatabase", false);
				if ((dbPath != null)  && getPath().equals(dbPath)) {
					File c = new File(getPath()+"Corrupt");
					try {
						ActiveRecordBoot.copyfile(f, c);
					}
					catch (IOException e) {
						ActiveRecordException.logSevere("IO Exception trying to copy corrupt dB: " + e.getMessage());
					}
				}
			}
			f.delete();
			if (f.exists()) {
				ActiveRecordException.logSevere("Database could not be deleted.  Throwing AR Exception");
				throw new ActiveRecordException("Database '" + getPath() 
						+ "' cannot be formatted. It might be in use");
			}
			// Returns true only when the default build-time database was copied into place. It
			// returns false for memory databases, a missing file, the hosted side or any other
			// path.
			String defaultDBName = DatabaseManager.createDatabasePath(null, "PalmDatabase", false);
			if (!ConfigRoot.isHosted() 
					&& f.getPath().equals(defaultDBName)) {
				// Not done on the hosted side
				ActiveRecordException.logSevere("copying default build time dB to: " + getPath());
				return ActiveRecordBoot.copyDefaultDatabase(f);
			}
			
		}

		// Nothing was copied, so the caller gets an empty path to create a new database on.
		return false;
	}

	@Override
	public int hashCode() {
		// Hashed by path, so two instances for one path hash alike.
		return path.hashCode();
	}
	
	static void checkObserver(Observer observer) {
		if (observer == null) {
			ActiveRecordException.fake("Observer is null!");
		}
	}
	
	static void checkObserver(MessageThread t, SimpleMessage<DatabaseNotification> m) {
		if (t == null || m == null) {
			ActiveRecordException.fake("MessageThread or SimpleMessage are null!");
		}
	}
	
	@Deprecated
	public void addClassObserver(
			Class<? extends ActiveRecordBase> cl,
			Observer observer) {		
		checkObserver(observer);
		synchronized (classObservers) {
			List<Observer> l = classObservers.get(cl);
			if (l == null) {
				l = new ArrayList<Observer>();
				classObservers.put(cl, l);
			}
			// Registering the same observer twice leaves one entry, by equals.
			if (!l.contains(observer)) {
				l.add(observer);
			}
		}
	}
	
	private ARObserver findARObserverInList(List<Observer> l,
			MessageThread msgThread, SimpleMessage<DatabaseNotification> msg){
		// Returns the first match. For a LunaARService both thread and message must be equal. For
		// any other thread the thread alone decides, so a second message for the same thread is
		// not added, and removal takes whichever message that thread registered.
		for (Observer observer : l) {	
			if(observer instanceof ARObserver
				&& msgThread.equals(((ARObserver)observer).msgThread)) {
				if (msgThread instanceof LunaARService){
					SimpleMessage<DatabaseNotification> mFromObsList =
							((ARObserver)observer).msg;
					if (mFromObsList.equals(msg)) {
						// We've found the thread/msg combo in the list
						return (ARObserver)observer;
					}
				} else {
					// other thread types match on the thread alone
					return (ARObserver)observer;			
				}
			}
		}
		return null;
	}
	
	public void addClassObserver(
		Class<? extends ActiveRecordBase> cl, MessageThread thread,
		SimpleMessage<DatabaseNotification> msg) {
		
		checkObserver(thread, msg);
		synchronized (classObservers) {
			List<Observer> l = classObservers.get(cl);
			if (l == null) {
				l = new ArrayList<Observer>();
				classObservers.put(cl, l);
			}
			ARObserver arObs = findARObserverInList(l, thread, msg);
			if (arObs == null) {
				arObs = new ARObserver(thread, msg);					
				l.add(arObs);
			}
		}
	}
	
	public void addClassObserverForCustomEvents(
			Class<? extends ActiveRecordBase> cl, MessageThread thread,
			SimpleMessage<DatabaseNotification> msg) {
		
		checkObserver(thread, msg);
		synchronized (classObserversOutsideAR) {
			List<Observer> l = classObserversOutsideAR.get(cl);
			if (l == null) {
				l = new ArrayList<Observer>();
				classObserversOutsideAR.put(cl, l);
			}
			ARObserver arObs = findARObserverInList(l, thread, msg);
			if (arObs == null) {
				arObs = new ARObserver(thread, msg);					
				l.add(arObs);
			}
		}
	}
	
	@Deprecated
	public void removeClassObserver(
			Class<? extends ActiveRecordBase> arClass, Observer observer) {
		synchronized (classObservers) {
			List<Observer> l = classObservers.get(arClass);
			if (l != null) {
				// The map lock is taken before the list lock. Emptied lists are removed so the map
				// never keeps an empty entry through these paths.
				synchronized (l) {
					l.remove(observer);
					if (l.isEmpty()) {
						classObservers.remove(arClass);
					}
				}
			}
		}
	}
	
	public void removeClassObserver(
		Class<? extends ActiveRecordBase> arClass, MessageThread thread,
		SimpleMessage<DatabaseNotification> msg) {
		synchronized (classObservers) {
			List<Observer> l = classObservers.get(arClass);
			if (l != null) {
				synchronized (l) {
					ARObserver arObs = findARObserverInList(l, thread, msg);
					if (arObs != null) {
						l.remove(arObs);
					}
					if (l.isEmpty()) {
						classObservers.remove(arClass);
					}
				}
			}
		}
	}
	
	public void removeClassObserverForCustomEvents(
			Class<? extends ActiveRecordBase> arClass, MessageThread thread,
			SimpleMessage<DatabaseNotification> msg) {
		synchronized (classObserversOutsideAR) {
			List<Observer> l = classObserversOutsideAR.get(arClass);
			if (l != null) {
				synchronized (l) {
					ARObserver arObs = findARObserverInList(l, thread, msg);
					if (arObs != null) {
						l.remove(arObs);
					}
					if (l.isEmpty()) {
						classObserversOutsideAR.remove(arClass);
					}
				}
			}
		}
	}
	
	@Deprecated
	public void addDatabaseObserver(Observer observer) {
		checkObserver(observer);
		synchronized (dbObservers) {
			dbObservers.add(observer);
		}
	}
	
	public void addDatabaseObserver(
			MessageThread thread, SimpleMessage<DatabaseNotification> msg) {
		checkObserver(thread, msg);
		synchronized (dbObservers) {
			ARObserver arObs = findARObserverInList(dbObservers, thread, msg);
			if (arObs == null) {
				arObs = new ARObserver(thread, msg);
				dbObservers.add(arObs);
			}
		}
	}
	
	@Deprecated
	public void removeDatabaseObserver(Observer observer) {
		synchronized (dbObservers) {
			dbObservers.remove(observer);
		}
	}
	
	public void removeDatabaseObserver(
			MessageThread thread, SimpleMessage<DatabaseNotification> msg) {
		synchronized (dbObservers) {
			ARObserver arObs = findARObserverInList(dbObservers, thread, msg);
			if (arObs != null) {
				dbObservers.remove(arObs);
			}
		}
	}
	
	List<Observer> getIdObservers(long id) {
		return idObservers.get(id);
	}

	List<Observer> getIdObserversOutsideAR(long id) {
		return idObserversOutsideAR.get(id);
	}
	
	@Deprecated
	 void addIdObserver(long id, Observer observer) {
		// An id of 0 is rejected and nothing is registered. The remove methods ignore 0 the same
		// way through removeIdObservers.
		if (id == 0) {
			ActiveRecordException.fake("id is null!");
			return;
		}
		checkObserver(observer);		
		synchronized (idObservers) {
			List<Observer> l = getIdObservers(id);
			if (l == null) {
				l = new ArrayList<Observer>();
				idObservers.put(id, l);
			}
			if (!l.contains(observer)) {
				l.add(observer);
			}
		}
	}
	
	void addIdObserver(long id, MessageThread msgThread,
			SimpleMessage<DatabaseNotification> msg) {
		if (id == 0) {
			ActiveRecordException.fake("id is null!");
			return;
		}
		checkObserver(msgThread, msg);
		synchronized (idObservers) {
			List<Observer> l = getIdObservers(id);
			if (l == null) {
				l = new ArrayList<Observer>();
				idObservers.put(id, l);
			}
			ARObserver arObs = findARObserverInList(l, msgThread, msg);
			if (arObs == null) {
				arObs = new ARObserver(msgThread, msg);					
				l.add(arObs);
			}
		}
	}
	
	void addIdObserverForCustomEvents(long id, MessageThread msgThread,
			SimpleMessage<DatabaseNotification> msg) {
		if (id == 0) {
			ActiveRecordException.fake("id is null!");
			return;
		}
		checkObserver(msgThread, msg);
		synchronized (idObserversOutsideAR) {
			List<Observer> l = getIdObserversOutsideAR(id);
			if (l == null) {
				l = new ArrayList<Observer>();
				idObserversOutsideAR.put(id, l);
			}
			ARObserver arObs = findARObserverInList(l, msgThread, msg);
			if (arObs == null) {
				arObs = new ARObserver(msgThread, msg);					
				l.add(arObs);
			}
		}
	}
	
	@Deprecated
	void removeIdObserver(long id, Observer observer) {
		if (id == 0) {
			return;
		}

		synchronized (idObservers) {
			List<Observer> l = getIdObservers(id);
			if (l != null) {
				l.remove(observer);
				if (l.isEmpty()) {
					// This runs inside the idObservers lock. Java monitors are reentrant, so the
					// nested synchronized in removeIdObservers does not block.
					removeIdObservers(id);
				}
			}
		}
	}
	
	void removeIdObserver(long id, MessageThread msgThread,
			SimpleMessage<DatabaseNotification> msg) {
		
		synchronized (idObservers) {
			List<Observer> l = getIdObservers(id);
			if (l != null) {
				synchronized (l) {
					ARObserver arObs = findARObserverInList(l, msgThread, msg);
					if (arObs != null) {
						l.remove(arObs);						
					}
					if (l.isEmpty()) {
						removeIdObservers(id);
					}
				}
			}
		}
	}
	
	void removeIdObserverForCustomEvents(long id, MessageThread msgThread,
			SimpleMessage<DatabaseNotification> msg) {
		
		synchronized (idObserversOutsideAR) {
			List<Observer> l = getIdObserversOutsideAR(id);
			if (l != null) {
				synchronized (l) {
					ARObserver arObs = findARObserverInList(l, msgThread, msg);
					if (arObs != null) {
						l.remove(arObs);						
					}
					if (l.isEmpty()) {
						removeIdObserversOutsideAR(id);
					}
				}
			}
		}
	}

	void removeIdObservers (long id) {
		if (id == 0) {
			// This can be called with zero
			return;
		}

		synchronized (idObservers) {
			idObservers.remove(id);
		}
	}

	void removeIdObserversOutsideAR (long id) {
		if (id == 0) {
			// This can be called with zero
			return;
		}

		synchronized (idObserversOutsideAR) {
			idObserversOutsideAR.remove(id);
		}
	}
	
	//
	//	All observer notifications go through this level
	//
	private void doNotify (final Observer o, final List<Event> l) {
		// SynchronousObserver runs on the caller's thread. ARObserver gets a clone of its
		// registered message, so the stored message stays a template and each post carries its own
		// payload. Every other observer runs later on the AsyncExecutor.
		if (o instanceof SynchronousObserver) {
			o.onEvent(l);
		} else if(o instanceof ARObserver) {
			// Post a copy of the registered message carrying the events
			MessageThread service = ((ARObserver) o).msgThread;
			SimpleMessage<DatabaseNotification> msg = ((ARObserver) o).msg;
			SimpleMessage<DatabaseNotification> clone;
			try {
				clone = msg.clone();
				// With a null service the clone is made but nothing is posted.
				if (service != null){
					clone.setPayload(new DatabaseNotification(l));
					service.postMessage(clone);
				}
			} catch (CloneNotSupportedException e) {
				ActiveRecordException.log("Couldn't clone the dB message for service thread: " + service + ".  skipping posting dB events.");
			}
		} else {
		final List<Event> tmpEvents = l;
		final Observer tmpObserver = o;
		AsyncExecutor.execute(new AsyncCallable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				tmpObserver.onEvent(tmpEvents);
				return true;
			}

		}, "Observer Notify");
		}
	}

	private void addObserverEvent (Observer observer, Event event) {
		// The flag is per thread, so events raised on a thread that turned notifications off are
		// never queued for anyone.
		if (!areNotificationsEnabled()) {
			// Notifications are disabled on this thread
			return;
		}

		List<Event> l = omap.get(observer);
		if (l == null) {
			l = new ArrayList<Event>();
			omap.put(observer, l);
		}
		l.add(event);
	}

	
	/*
	 * Collects the events for each interested observer and then notifies
	 * each observer once with its events.  Events notified from outside
	 * ActiveRecord only go to the observers registered for custom events.
	 */
	protected void notifyObservers (List<Event> events, boolean notifiedFromOutsideAR) {
		synchronized (omap) {
			omap.clear();

			for (Event event : events) {
				if (!notifiedFromOutsideAR){
					// Notifying the Database Observers
					synchronized (dbObservers) {
						for (Observer observer : dbObservers) {
							addObserverEvent(observer, event);
						}
					}

					// Notifying the Id obs
					List<Observer> list = null;
					synchronized (idObservers) {
						list = idObservers.get(event.id);
						if (list != null) {
							for (Observer observer : list) {
								addObserverEvent(observer, event);
							}
							// The id's observers get this DELETED event first, then the id's list
							// is dropped. Later events in the same batch for that id reach no id
							// observers.
							if (event.getType() == Event.Type.DELETED) {
								removeIdObservers(event.getObjectId());
							}
						}
					}
				}
				else { // this is for custom events
					synchronized (idObserversOutsideAR) {
						List<Observer> list = idObserversOutsideAR.get(event.id);
						if (list != null) {
							for (Observer observer : list) {
								addObserverEvent(observer, event);
							}
							if (event.getType() == Event.Type.DELETED) {
								removeIdObserversOutsideAR(event.getObjectId());
							}
						}
					}
				}
				// Notifying the class obs, walking up the superclasses
				Class<? extends ActiveRecordBase> cl = event.recordClass;
				List<Observer> list = null;
				// Walks from the event's record class up through its superclasses, stopping before
				// the ActiveRecord superclass. An observer registered on a base class thus also
				// gets events for its subclasses. An observer registered on two classes of the
				// same chain gets the event added once per class.
				for (; cl != null && !ClassInfo.isActiveRecordSuperclass(cl); cl = ActiveRecord.getSuperclass(cl)) {
					
					if (!notifiedFromOutsideAR){
						synchronized (classObservers) {
							list = classObservers.get(cl);
							if (list != null) {
								for (Observer observer : list) {
									addObserverEvent(observer, event);
								}
							}
						}
					}
					if (notifiedFromOutsideAR || event.type.equals(Event.Type.CLASS_CREATED) || event.type.equals(Event.Type.TABLE_CREATED)) {
						// Custom event observers also get the CLASS_CREATED
						// and TABLE_CREATED events.
						synchronized (classObserversOutsideAR) {
							list = classObserversOutsideAR.get(cl);
							if (list != null) {
								for (Observer observer : list) {
									addObserverEvent(observer, event);
								}
							}
						}
					}
				}
				// cl is null here whenever the walk ended without reaching the ActiveRecord
				// superclass, including when recordClass itself was null.
				if (cl == null){
					ActiveRecordException.log("The recordClass for event: " + event + " was null, skipped notifying the class observers");
				}
			}

			for (Observer o : omap.keySet()) {
				doNotify(o, omap.get(o));
			}
		}
	}

	int getMaxSessionsCount () {
		return maxSessionsCount;
	}

	/**
	 Set the maximum number of sessions allowed
	 on this database.
	 */
	void setMaxSessionsCount (int maxSessionsCount) {
		this.maxSessionsCount = maxSessionsCount;
	}

	DatabaseTransaction getCurrentTransaction() {
		return sessionManager.getCurrentTransaction();
	}


	//--- oldNotifyDatabaseEvents     							--- [PUBLIC]
	//
	//	Adds the events to a transaction on this database and commits it
	//	without writing the modification number.
	public void oldNotifyDatabaseEvents(List<Event> events) throws ActiveRecordException {

		// end runs in finally even when commit throws. The modification number is not written for
		// these events.
		DatabaseTransaction t = DatabaseTransaction.beginTransaction(this);
		t.begin();
		try {
			for (Event event : events) {
				t.addEvent(event);
			}
			t.needToWriteModificationNumber = false;
			DatabaseTransaction.commit(t);
		}
		finally {
			DatabaseTransaction.end(t);
		}
	}

	public void oldNotifyDatabaseEvent(Event e) throws ActiveRecordException {
		List<Event> events = new ArrayList<Event>();
		events.add(e);
		oldNotifyDatabaseEvents(events);
	}

	/**
	 * Each thread starts with notifications on. The setter below changes only the calling thread.
	 */
	private static ThreadLocal<Boolean> notificationEnabled = new ThreadLocal<Boolean>() {
		protected synchronized Boolean initialValue() {
			return new Boolean(true);
		}
	};

	private Long modificationNumber;
	private Long modificationNumberId;
	Properties connectionProperties;

	public static void setNotificationsEnabled (boolean b) {
		notificationEnabled.set(b);

	}

	public static boolean areNotificationsEnabled () {
		return notificationEnabled.get().booleanValue();
	}

	public static void notifyDatabaseEvents (List<Event> events) {
		if ((events == null) || (events.size() == 0)) {
			return;
		}
		
		Database dB = getDatabase();
	// The static entry points always pass true. Only the custom-event id and class observers
	// receive these events. Plain class observers, id observers and database observers do not.
	dB.notifyObservers(events, true); // events from outside ActiveRecord
	}

	public static void notifyDatabaseEvent (Event e) {
		if (e == null) {
			return;
		}

		List<Event> events = new ArrayList<Event>();
		events.add(e);

		notifyDatabaseEvents(events);
	}

	/** This routine sends a notification (an Event) that the database may have a structural
	 *  change for a class of records.
	 */
	public static void notifyClassRefreshEvent(Class<? extends ActiveRecordBase> arClass) {
		if (arClass == null) {
			return;
		}
		Database db = getDatabase();
		Event e = Event.createClassRefreshEvent(db, arClass);
		notifyDatabaseEvent(e);
	}

	public static void notifyClassRefreshEvents(List<Class<? extends ActiveRecordBase>> arClasses) {
		if ((arClasses == null) || (arClasses.size() == 0)) {
			return;
		}
		Database db = getDatabase();
		List<Event>	events = new ArrayList<Event>();
		for (Class<? extends ActiveRecordBase> arClass : arClasses) {
			Event e = Event.createClassRefreshEvent(db, arClass);
			events.add(e);
		}
		notifyDatabaseEvents(events);
	}

	public static void notifyRecordChangedEvent (Class<? extends ActiveRecordBase> arClass, long arID) {
		// An id of 0 sends nothing. A deleted event, by contrast, is sent with any id as long as
		// the class is non-null.
		if (arID == 0) {
			return;
		}

		Database db = getDatabase();
		Event e = Event.createRecordEvent(db, Event.Type.CHANGED, arClass, arID);
		notifyDatabaseEvent(e);
	}

	public static void notifyRecordDeletedEvent (Class<? extends ActiveRecordBase> arClass, long arID) {
		if (arClass == null) {
			return;
		}
		
		Database db = getDatabase();
		Event e = Event.createRecordEvent(db, Event.Type.DELETED, arClass, arID);
		notifyDatabaseEvent(e);
	}

	/** A convenient method to get the current database object
	 from the DatabaseManager.
	 *
	 * @return
	 */
	public static Database getDatabase () {
		return DatabaseManager.getDatabase();
	}

	/** Get the Database for a file path. Databases are shared
	 per canonical path.
	 *
	 * @param filePath
	 * @return
	 */
	public static Database getDatabase(String filePath) {
		// Memory databases are not shared,
		// we just make a new Database every time.
		if (SqliteAccess.isMemoryDatabase(filePath)) {
			return new Database(filePath);
		}

		File file = new File(filePath);

		String fullPath;
		try {
			// Use the canonical path so each file maps to one Database
			fullPath = file.getCanonicalPath();
		} catch (IOException e) {
			fullPath = filePath;
		}
		DatabaseManager databaseManager = DatabaseManager.getInstance();

		Database result;
		// Lookup and insertion happen under the map's lock, so concurrent callers for one path get
		// the same instance.
		synchronized (databaseManager.databases) {
			result = databaseManager.databases.get(fullPath);

			if (result == null) {
				result = new Database(fullPath);
				databaseManager.databases.put(fullPath, result);
			}
		}

		return result;
	}

	public static String getLocale () {
		Database database = DatabaseManager.getDatabase();
		// An error while reading the signature is logged, not thrown, to the caller.
		if (database.isFirstAccess()) {
			// This will get the signature and fill in the locale.
			try {
				database.getVersion();
			}
			catch (ActiveRecordException ex) {
				ActiveRecordException.logAndFineStack(ex.getMessage());
			}
		}
		return database.signature.locale;
	}

	Long getModificationNumber () {
		return modificationNumber;
	}

	void setModificationNumber (Long modificationNumber) {
		this.modificationNumber = modificationNumber;
	}

	Long getModificationNumberId () {
		return modificationNumberId;
	}

	void setModificationNumberId (Long modificationNumberId) {
		this.modificationNumberId = modificationNumberId;
	}

	boolean isMemoryDatabase() {
		return SqliteAccess.isMemoryDatabase(getPath());
	}

	public List<Class<? extends ActiveRecordBase>> readBaseSuperClassList() throws ActiveRecordException {
		List<Class<? extends ActiveRecordBase>> list = new ArrayList<Class<? extends ActiveRecordBase>>();
		Session session = getSession();

		List<String> nameList;
		try {
			nameList = DatabaseClassInfo.readBaseClassNameList(session);
		} finally {
			Session.release(session);
		}
		for (String name : nameList) {
			Class<? extends ActiveRecordBase> arClass = ClassInfo.forName(null, name);
			if (arClass != null) {
				list.add(arClass);
			}
		}
		return list;
	}

	public List<Class<? extends ActiveRecordBase>> readSubclassList(
			Class<? extends ActiveRecordBase> baseClass
			) throws ActiveRecordException {
		List<Class<? extends ActiveRecordBase>> list = new ArrayList<Class<? extends ActiveRecordBase>>();
		Session session = getSession();

		List<String> nameList;
		try {
			nameList = DatabaseClassInfo.readSubclassNameList(session, baseClass.getName());
		} finally {
			Session.release(session);
		}
		for (String name : nameList) {
			Class<? extends ActiveRecordBase> arClass = ClassInfo.forName(baseClass.getClassLoader(), name);
			if (arClass != null) {
				list.add(arClass);
			}
		}
		return list;
	}

	/** Migrates the schema from the existing version to the new version.
	 @return true if a migration was done
	 @throws ActiveRecordException on a sql error
	 */
	boolean handleMigration (Session session, int existingVersion, int newVersion) throws ActiveRecordException {
		// Only the single steps 10 to 11 and 12 to 13 are handled. Any other pair returns false
		// and changes nothing. SQL errors come back wrapped in ActiveRecordException.
		if ((existingVersion == 10) && (newVersion == 11)) {
			try {
				DatabaseClassInfo.table.alterAddColumn(session, DynamicColumn.modificationNumber);
				return true;
			}
			catch (SQLException ex) {
				throw new ActiveRecordException(ex);
			}
		}

		if ((existingVersion == 12) && (newVersion == 13)) {
			try {
				DatabaseClassInfo.table.alterAddColumn(session, DynamicColumn.classSchema);
				return true;
			}
			catch (SQLException ex) {
				throw new ActiveRecordException(ex);
			}
		}

		return false;
	}

    

   /** This is an internal-use caching mechanism for the version field. **/
	int checkVersion() {
		// 0 stands for "not yet read". A stored version of 0 would make getVersion open a
		// connection on every call.
		if (signature == null) {
			return 0;
		}
		return signature.version;
	}
	
    /**
     * Get the version of the database. 
     * 
     * @exception ActiveRecordException sqlite error. 
     */
    public int getVersion() throws ActiveRecordException {
		int version = checkVersion();
		if (version != 0) {
			return version;
		}
		
		// This will get the signature and fill
		// in the version.
		Session session = getSession();
 		// Opening the connection is what reads the signature, so the session is released right
 		// after.
 		try {
 			session.getConnection();
     	}
     	finally {
     		Session.release(session);
     	}
		
		return checkVersion();
    }

    boolean isFirstAccess () {
		return (signature == null);
	}

	void setNew (boolean isNew) {
		this.isNew = isNew;
	}

	@Override
	public String toString () {
		return getPath();
	}
	

	/** Flush the database if there is a session.
	 */	
	public void flush () {
		try {
			// A session is requested only when the SessionManager already has one, so flushing
			// never opens a database just to flush it.
			if (sessionManager.hasSession()){
				Session session = getSession();
				try {
					SqliteAccess.flush(session.getConnection());
				}
				finally {
					Session.release(session);
				}
			}
		}
		catch (ActiveRecordException ex) {
			ActiveRecordException.logAndFineStack(ex.getMessage());
		}
	}

	/** Close the Database, flushing it and ending all sessions.
	*/
	public void close () {
		try {
			shutdownAllConnections(true);
		}
		catch (ActiveRecordException ex) {
			ActiveRecordException.logAndFineStack(ex.getMessage());
		}
		
	}

	Properties getConnectionProperties(){
		Settings settings = DatabaseManager.getSettings();
		// A new Properties object is built on every call and stored before being returned, so the
		// stored field always reflects the latest settings.
		Properties props = new Properties();
		
		if (settings.sqliteAsyncIO && (SqliteAccess.sqliteAsyncVFSName != null)) {
			props.setProperty("vfs_name", SqliteAccess.sqliteAsyncVFSName);
		}
		if (settings.sqliteSharedCache){
			// Take option from the settings
			props.setProperty("shared_cache", Boolean.toString(settings.sqliteSharedCache));			
		}
		// The custom extension loads on the embedded side always, and on the hosted side only
		// while the database is being created at build time.
		if(!ConfigRoot.isHosted() || creatingAtBuildTime) {
			// On the embedded side and at build time we need to load a custom extension
			props.setProperty("load_extensions", "sqlite3_palm_extension.so");
		}
		setConnectionProperties(props);
		return connectionProperties;
	}
	
	synchronized void setConnectionProperties(Properties props){
		this.connectionProperties = props;
		return;
	}
		
	
	/**
	 Reindexes the localized data if the locale of the session differs
	 from the locale stored in the signature.
	 
	 <blockquote><pre>
	 datatbase.updateLocale();
	 </pre></blockquote>
	 
	 @throws ActiveRecordException on error.
	 */	
	public void updateLocale () throws ActiveRecordException {
		Session s = getSession();

		try {
			// Reindexing and the locale update commit together. end runs in finally even when
			// commit throws.
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			try {
				checkForLocalizedChange(s);
				DatabaseTransaction.commit(t);
			}
			finally {
				DatabaseTransaction.end(t);
			}
		}
		finally {
			Session.release(s);
		}
	}

	/**
	 * Expects the signature to be loaded. Nothing changes when the session's locale signature
	 * matches the stored locale. Otherwise the in-memory and stored locale are updated only after
	 * reindexing returns.
	 */
	void checkForLocalizedChange (Session session) throws ActiveRecordException {
		String lang = session.getLocaleSignature();
		if (lang.compareTo(signature.locale) == 0) {
			return;
		}

		session.reindexLocalized();
		signature.locale = lang;
		SignatureTable.getTable().updateLocale(session, signature.locale);
	}
	
	/**
	 Reindex the localized search indices and store the current locale
	 in the signature. Requires the palm sqlite extension.
	 
	 <blockquote><pre>
	 datatbase.reindexLocalized();
	 </pre></blockquote>

	 @throws ActiveRecordException on error. 
	 */
	public void reindexLocalized () throws ActiveRecordException {
		Session s = getSession();

		try {
			if (!SqliteAccess.isPalmExtensionAvailable()) {
				ActiveRecordException.notSupported();
			}
			
			DatabaseTransaction t = DatabaseTransaction.beginTransaction(s);
			try {
				// The locale is read before reindexing and recorded only after reindexing returns.
				String lang = s.getLocaleSignature();
				s.reindexLocalized();
				signature.locale = lang;
				SignatureTable.getTable().updateLocale(s, signature.locale);
	
				DatabaseTransaction.commit(t);
			}
			finally {
				DatabaseTransaction.end(t);
			}
		}
		finally {
			Session.release(s);
		}
	}
	
	public static void setThreadIsInteractive(boolean b) {
		SessionManager.setThreadIsInteractive(b);
	}

	public void setDatabaseCorrupt(boolean corrupt) {
		dBCorrupt = corrupt;
		// Both flags are set together so this class and the SessionManager agree on the corrupt
		// state.
		sessionManager.setDBCorrupt(corrupt);
	}
	/** Marks that the database is being created at build time, so the
	 * 	connection loads the sqlite extension.
	 * @param atBuildTime
	 */
	public void setCreatingAtBuildTime(boolean atBuildTime) {
		creatingAtBuildTime = atBuildTime;	
	}
	public boolean creatingAtBuildTime(){
		return creatingAtBuildTime;
	}

	public void hackSetLockedSession(Session s) {
		sessionManager.hackSetLockedSession(s);
	}
	
	public static class Custom extends Database{
		
		Custom(Class<?> testClass, String databaseName){
			this(testClass, databaseName, false);
		}
		Custom(Class<?> testClass){
			this(testClass, null, false);
		}

		Custom(Class<?> testClass, String databaseName, boolean isTest){
			// These constructors build an unregistered instance. getCustomDatabase and
			// getTestDatabase return the shared one for the same path.
			super(DatabaseManager.createCustomPackageDatabasePath(testClass, databaseName, isTest));
		}
	}
	
	public static Database getCustomDatabase(Class<?> testClass, String databaseName){
		return Database.getDatabase(DatabaseManager.createCustomPackageDatabasePath(testClass, databaseName, false));
	}
	
	public static Database getCustomDatabase(Class<?> testClass){
		return Database.getDatabase(DatabaseManager.createCustomPackageDatabasePath(testClass, null, false));
	}
	
	static class Test extends Database.Custom{
				
		Test(Class<?> testClass, String databaseName){
			// isTest is true only for this subclass, which selects the test variant of the custom
			// path.
			super(testClass, databaseName, true);
		}
		Test(Class<?> testClass){
			super(testClass, null, true);
		}
	}
	
	public static Database getTestDatabase(Class<?> testClass, String databaseName){
		return Database.getDatabase(DatabaseManager.createCustomPackageDatabasePath(testClass, databaseName, true));
	}
	public static Database getTestDatabase(Class<?> testClass){
		return Database.getDatabase(DatabaseManager.createCustomPackageDatabasePath(testClass, null, true));
	}
}
