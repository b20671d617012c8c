package com.belraria.oasis.activerecord;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

/**
 * A handle to a transactional session with a {@link Database}.
 */
final class DatabaseTransaction
{
    /**
     * The list of events to notify observers on successful commit.
     */
    List<Event> events = new ArrayList<Event>();
    /**
     * The session to which this transaction belongs.
     */
    Session session;
    /**
     * Flag indicating if the session should be released on transaction end.
     */
    boolean needToReleaseSession = false;
    /**
     * Flag indicating the status of the transaction.
     */
    boolean transactionStarted = false;

    /**
     * Flag to indicate Modification Number needs to be written at the end of the transaction
     */
    boolean needToWriteModificationNumber = false;

    /**
     * Any pending Schema to be updated when the transaction ends
     */
    DatabaseClassInfo.Cache classInfo;

    protected DatabaseTransaction(Session session)
    {
        this.session = session;
    }

    static DatabaseTransaction beginTransaction(Session session)
    {
        // Only one transaction per session: a nested begin returns null, so callers must treat
        // null as "already inside a transaction" and skip commit.
        if (session.transaction != null)
            return null;

        DatabaseTransaction transaction = new DatabaseTransaction(session);
        Database database = session.getDatabase();
        // Takes the database transaction lock, which is held until end() unlocks it after commit
        // or rollback.
        database.lockTransaction(transaction);

        return transaction;
    }

    static DatabaseTransaction beginTransaction(Database database)
    {
        Session session = database.getSession();
        // A session that already has a transaction yields null here.
        DatabaseTransaction transaction = beginTransaction(session);
        if (transaction == null) {
            // The session was obtained here, so it is released at once when no transaction starts.
            Session.release(session);
        }
        else {
            // The session was obtained here, so end() must release it.
            transaction.needToReleaseSession = true;
        }
        return transaction;
    }

    static DatabaseTransaction _beginTransaction()
    {
        return beginTransaction(DatabaseManager.getDatabase());
    }

    /**
     * Null-tolerant, so callers can pass the possibly null result of beginTransaction; errors are
     * logged, not thrown.
     */
    static void rollback(DatabaseTransaction transaction)
    {
        if (transaction != null) {
            try {
                transaction.rollback();
            }
            catch (ActiveRecordException e) {
                ActiveRecordException.logAndFineStack("AR Exception in rollback: " + e.getMessage());
            }
        }
    }

    // Rolls back the transaction unless it has already been committed.
    static void end(DatabaseTransaction transaction)
    {
        rollback(transaction);
    }

    static void commit(DatabaseTransaction transaction)
    throws ActiveRecordException
    {
        // A null transaction means an outer transaction owns the commit, so nothing happens here.
        if (transaction != null) {
            transaction.commit();
        }
    }

    void addEvent(Event event)
    {
        this.events.add(event);
    }

    List<Event> getEvents()
    {
        return events;
    }

    /**
     * Begin the transaction.
     *
     * @throws ActiveRecordException if there is an error preparing the
     * transactional session.
     */
    void begin()
    throws ActiveRecordException
    {
        // Start the transaction on an open connection of the session.
        if (!transactionStarted) {
            Connection connection = null;
            try {
                connection = session.getConnection();
                // Rechecked inside the try; begin is idempotent, and a second call does nothing
                // once the flag is set.
                if (!transactionStarted) session.beginTransaction(connection);
            }
            finally {
                // The connection is released even if beginTransaction throws; the flag is then
                // left false.
                session.release(connection);
            }
            transactionStarted = true;
        }
    }

    /**
     * Cleanup before completing a transaction, either succesful or
     * failing.
     *
     * @throws ActiveRecordException if there is an error cleaning up the
     * transaction transactional session.
     */
    private void end()
    throws ActiveRecordException
    {
        // Null session means the transaction has already ended, so a repeated end only clears the
        // field.
        if (session != null) {
            transactionStarted = false;
            // Release the lock on the database
            Database database = session.getDatabase();
            database.unlockTransaction(this);
            // Clean up remaining events
            events.clear();
            // Release session, if it was obtained internally.
            if (needToReleaseSession)
                Session.release(session);
        }
        // Clearing the session marks the transaction finished, which turns later commit and
        // rollback calls into no-ops.
        session = null;
    }

    /**
     * Sends an event out-of-band.
     */
    void sendEvent(Event e) {
        List<Event> l = new ArrayList<Event>();
        l.add(e);
        // Notifies the single event immediately, outside the commit cycle, so it is sent even if
        // the transaction later rolls back.
        session.database.notifyObservers(l, false);
    }

    /**
     * Database-level commit.
     */
    void commit()
    throws ActiveRecordException
    {
        if (session != null) {
            try {
                if (transactionStarted) {
                    // The modification number must be written inside the SQL transaction so it
                    // commits atomically with the changes.
                    if (needToWriteModificationNumber) {
                        // Written before the transaction is ended.
                        ModificationNumber.write(session);
                    }
                    session.endTransaction(true);
                }
                // USe transaction to commit pending schema updates.
                DatabaseClassInfo.commit(session);
                // Commit successful. Notify observers of events
                // generated during transaction.
                session.database.notifyObservers(events, false);
            }
            finally {
                end();
            }
        }
    }

    /**
     * Database-level rollback.
     */
    void rollback()
    throws ActiveRecordException
    {
        if (session != null) {
            try {
                if (transactionStarted)
                    session.endTransaction(false);
                // Remove ids set on new records if commit fails.
                for (Event event : events) {
                    // Only CREATED events carry records whose ids were assigned in this
                    // transaction; resetting to 0 marks them unsaved again.
                    if (event.getType() == Event.Type.CREATED) {
                        // checkRecord does not load, so only records already cached on the event
                        // are reset.
                        ActiveRecordBase record = event.checkRecord();
                        if (record != null)
                            record.setId(0L);
                    }
                }
                // USe transaction to rollback pending schema updates.
                DatabaseClassInfo.rollback(session);
            }
            finally {
                end();
            }
        }
    }
}
