/*
 * Runs POP mail sync for one account: inbox syncs run on per-folder PopSyncSession threads, and
 * outgoing mail is sent by a single SmtpSyncProcess thread for the linked outgoing account's
 * outbox. initialize must be called first, since it stores the account, creates the session map
 * and schedules the first wakeup through the ShutdownPreventer. Connection changes, wakeups,
 * preference changes and mail events then call syncFolder and syncOutbox. Inbox sessions live in
 * syncSessions, guarded by the static SYNC_THREAD_LOCK, while the SMTP fields are guarded by this
 * object's monitor. When no connection is available, a sync is not started; a later wakeup is
 * scheduled instead.
 */
package com.belraria.mail.pop;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.DateFormatter;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.smtp.SmtpSyncProcess;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.DirectoryListener;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public  class PopTransport implements MailTransport, ConnectionStateProvider {
    private static final ServiceLogger logger = PopConfig.logger;
    /**
     * Static, so one lock is shared by every PopTransport instance; it guards every read and write
     * of syncSessions, including the removal a finishing sync thread performs.
     */
    private static final Object SYNC_THREAD_LOCK = new Object();

    private EmailAccount account = null;
    /**
     * Starts at 1 minute, is multiplied by 1.2 in getNextRetryTime and is set back to 1 by
     * resetRetryInterval.
     */
    protected double retryInterval = 1; // in minutes
    protected UIDMap uidCache;
    /**
     * Holds at most one session per folder; an entry is removed when its thread finishes or when
     * the folder's sync is cancelled, so the next lookup creates a fresh, unstarted session.
     */
    private Map<EmailFolder, PopSyncSession> syncSessions;
    /**
     * Null until the first connectionStatusChanged call; isConnectionAvailable treats null as
     * having no connection.
     */
    private ConnectionState connState;
    private ShutdownPreventer shutdownPreventer = null;
    private SyncListener syncListener;
    
    /**
     * Cancel an in-progress sync of the folder.
     * @param folder Email folder
     */
    public void cancelFolderSync(EmailFolder folder) {
        synchronized (SYNC_THREAD_LOCK) {
            // If the folder is being sync'ed, ask the sync process to quit immediately.
            if (syncSessions.containsKey(folder)) {
                // The entry is removed right after cancel, even though the old thread may still be
                // winding down; the identity check in the sync thread's finally block keeps that
                // old thread from removing a newer session.
                syncSessions.get(folder).cancel();
                deregisterFolder(folder);
            }
        }
    }

    @Override
    public void connectionStatusChanged(ConnectionState state) {
        // The previous state is kept so that syncing starts only on a change from no connection
        // (or no state yet) to connected.
        ConnectionState oldConnState = connState;
        connState = state;

        // Start syncing if required.
        if (account.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY &&
            (oldConnState == null || !oldConnState.isInternetConnectionAvailable()) &&
            connState.isInternetConnectionAvailable()) {
            
            logger.info("connection becomes available...");
            // Sync the inbox
            SyncableEmailFolder inbox = account.getInbox();
            // Outbox sending is checked on every such change, whether or not the inbox qualifies
            // for a sync.
            if (shouldSyncInbox(inbox)) {
                logger.info("Start syncing account=" + account.name + " after connection becomes available");
                syncFolder(inbox);
            }

            // Sync the outbox
            syncOutbox(account);
        }
    }
    
    public boolean isConnectionAvailable() {
        return connState != null && connState.isInternetConnectionAvailable();
    }

    public ConnectionState getCurrentConnectionState() {
        return connState;
    }

    /**
     * Returns true when the last status shows an interrupted sync or I/O error, when the recorded
     * last sync time is ahead of the clock, or when the folder's interval has passed, e.g. 15
     * minutes after a sync at T gives T+900000, and now equal to that returns true.
     */
    private boolean shouldSyncInbox(SyncableEmailFolder inbox) {
        if (inbox == null) {
            String accountName = ((account == null) ? "null account" : account.getName());
            logger.warning("Unable to sync account=" + accountName + " since inbox is not found");
            return false;
        }

        boolean should = wasSyncing(inbox) || wasIOError(inbox);

        if (should) {
            return true;
        }

        int syncFreq = inbox.getSyncFrequencyMins();
        long lastSyncTime = inbox.getLastSyncTimeMillis();
        long now = System.currentTimeMillis();
        // A last sync time in the future would push the next sync past its interval, so this case
        // forces a sync.
        if (lastSyncTime > now) {
            return true;
        }
        // The 60000L literal makes the multiply run in long arithmetic, so large frequencies don't
        // overflow int.
        long nextSyncTime = lastSyncTime + (syncFreq * 60000L);
        if (now >= nextSyncTime) {
            return true;
        }

        return false;
    }

    private boolean wasSyncing(SyncableEmailFolder folder) {
        // Calling equalsIgnoreCase on the literal makes a null status give false instead of
        // throwing.
        return "Syncing...".equalsIgnoreCase(folder.getSyncStatus());
    }

    private boolean wasIOError(SyncableEmailFolder folder) {
        return "I/O Error".equalsIgnoreCase(folder.getSyncStatus());
    }

    @Override
    public void directoryLookup(String target, int offset, int limit, DirectoryListener listener) {
        // POP has no directory, so every lookup answers at once with an empty list and a count of
        // 0.
        listener.onDirectoryMatch(new ArrayList<>(), 0);
    }

    @Override
    public boolean hasDirectory() {
        return false;
    }

    @Override
    public void initialize(EmailAccount account, SyncListener syncListener, ShutdownPreventer shutdownPreventer) {
        this.account = account;
        uidCache = new UIDMap();
        // syncSessions is only created here, so calls that touch sessions before initialize fail
        // with a NullPointerException.
        syncSessions = new HashMap<EmailFolder, PopSyncSession>(3);
        this.syncListener = syncListener;
        this.shutdownPreventer = shutdownPreventer;
        // As soon as transport/POP is initialized, we should schedule the next wake up;
        // otherwise, JSPM may go to sleep for long time when it doesn't see any wake-up reason.
        logger.info("After the POP transport is initialized, schedule to sync account=" + account.name);
        scheduleSync(account);
    }

    /**
     * Attachments are not fetched separately in POP; the request is dropped and partListener is
     * not called.
     */
    @Override public void loadAttachment(Part part, PartListener partListener) { }

    @Override
    public void loadMessageBody(Email email, PartListener partListener) {
        // The request goes to the folder's session; a folder that is not a PopFolder makes
        // getSyncSession throw IllegalArgumentException.
        PopSyncSession session = getSyncSession((EmailFolder) email.getFolder(), syncListener);
        session.addLoadRequest(email, partListener);
        // A running thread is woken to pick up the queued request; a new session's thread is
        // started instead.
        if (session.thread.isAlive()) {
            session.attention(session.thread);
        } else {
            session.thread.start();
        }
    }

    @Override
    public void messageMoved(EmailFolder oldFolder, EmailFolder newFolder, Email email) {
        logger.info("Moving email with summary '" + email.getSummary() + "' from folder=" + oldFolder.name);
        // Sync the destination folder and then the folder the message came from
        syncFolder(newFolder);
        // syncFolder only accepts INBOX folders, so of the two folders only an inbox actually
        // syncs; any other gets a warning.
        syncFolder(oldFolder);
    }

    @Override
    public void messageDeleted(EmailFolder oldFolder, Email email) {
        logger.info("Deleting email with summary '" + email.getSummary() + "' from folder=" + oldFolder.name);
        syncFolder(oldFolder);
    }

    // SMTP sync process and thread used to send mail from the outbox
    SmtpSyncProcess smtpSyncProcess = null;
    /**
     * Both SMTP fields are null whenever no send is running; they are set and cleared under this
     * object's monitor.
     */
    Thread smtpSyncThread = null;
    /**
     * Called from the SMTP thread's finally block; clearing both fields lets the next syncOutbox
     * call start a new thread.
     */
    synchronized void smtpSyncStopped() {
        smtpSyncProcess.attention(smtpSyncThread);
        smtpSyncProcess.terminate();
        smtpSyncProcess = null;
        smtpSyncThread = null;
    }

    /**
     * Notifies the POP transport about email sent in the folder, and runs the SMTP sync to send it.
     *
     * @param folder Email folder
     * @param email email
     */
    @Override
    synchronized public void sentMail(EmailFolder folder, Email email) {
        // If a draft folder received a new email without sent status, we don't sync the outbox.
        if (folder.getUse() == EmailFolder.Use.DRAFTS) {
            // Drafts are never sent, so saving to a drafts folder doesn't start the SMTP thread.
            return;
        }
        // This overload takes a folder and skips shouldSyncOutbox, so the SMTP thread starts or is
        // woken even if no message is waiting.
        syncOutbox(folder);
    }

    /**
     * Finds the outbox of the linked outgoing account and starts sending only when
     * shouldSyncOutbox agrees.
     */
    private void syncOutbox(EmailAccount incomingAccount) {
        SyncableEmailFolder outbox = getOutbox(incomingAccount);
        logger.finest("Got outbox: " + outbox);
        if (shouldSyncOutbox(outbox)) {
            logger.info("Start syncing outbox for account=" + account.name + " after connection becomes available");
            syncOutbox(outbox);
        }
    }

    private SyncableEmailFolder getOutbox(EmailAccount incomingAcct) {
        // Without a linked outgoing account there is no outbox, and shouldSyncOutbox then returns
        // false.
        EmailAccount outgoingAcct = incomingAcct.getLinkedOutgoingAccount();
        if (outgoingAcct == null) {
            return null;
        }
        return (SyncableEmailFolder) outgoingAcct.getOutbox();
    }

    private boolean shouldSyncOutbox(SyncableEmailFolder outbox) {
        // Stays 0 when the outbox is null or the count query fails; a sync can then start only
        // through the folder status checks.
        int msgCnt = 0;
        try {
            if (outbox != null) {
                // Counts outbox entries whose flag bit 512 is clear; the log below reports these
                // as messages waiting to be sent.
                SqlFind<FolderEntry> sqlFind = outbox.folderEntries.sqlAll().where("(flags&?) == 0",
                    512);
                msgCnt = ActiveRecord.count(sqlFind);
            }
            if (msgCnt > 0) {
                logger.info("Outbox of account=" + account.name + " has " + msgCnt + " message(s) to be sent");
            }
        } catch (ActiveRecordException e) {
            logger.warning("Failed to get outbox messages", e);
        }

        // Sync when messages are waiting to be sent or the previous sync didn't finish
        return outbox != null && (msgCnt > 0 || wasSyncing(outbox) || wasIOError(outbox));
    }

    /**
     * Synchronized on this, like smtpSyncStopped, so at most one SMTP thread exists; while one
     * runs, later calls only wake it.
     */
    private synchronized void syncOutbox(EmailFolder outbox) {
        if (smtpSyncProcess == null) { //Start a new sync thread if sync is not currently active
            smtpSyncProcess = new SmtpSyncProcess(syncListener, this);
            smtpSyncProcess.setMessageFolder((SyncableEmailFolder)outbox);
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    // The id includes the outbox id, so powerActivityEnd in the finally block
                    // closes the same activity that was started.
                    String powerId = SmtpSyncProcess.class.getName() + "-smtpsync-" + outbox.getId();
                    try {
                        // Notify POWERD to keep powered on for sending email.
                        shutdownPreventer.powerActivityStart(powerId, ShutdownPreventer.DEFAULT_ACTIVITY_DURATION); //in millis
                        smtpSyncProcess.run();
                        int status = smtpSyncProcess.getStatus();
                        // Statuses 5 and 12 schedule another account wakeup 15 minutes (900000 ms)
                        // later; 10 and 8 are only logged; any other status does nothing more.
                        if (status == 5 ||
                            status == 12) {
                            scheduleSync(account, 15 * 60 * 1000, "outbox retry"); // retry every 15 min, in millis
                        } else if (status == 10 ||
                                   status == 8) {
                            logger.warning("Error sending email for account=" + account.name);
                        }
                    } catch (ShutdownPreventerException ex) {
                        logger.warning("POP failed to get powerd ack when sending mail", ex);
                    } finally {
                        // Runs on both success and failure, so a failed send never leaves stale
                        // fields that would block later sends.
                        smtpSyncStopped();
                        // telling powerd it's okay to fry the device now
                        shutdownPreventer.powerActivityEnd(powerId);
                    }
                }

            };
            // The thread's finally calls the synchronized smtpSyncStopped, so it can't clear the
            // fields before this method has returned.
            smtpSyncThread = new Thread(r);
            smtpSyncThread.start();
        } else {
             // Wakes the running SMTP thread so it picks up mail added after it started.
             smtpSyncProcess.attention(smtpSyncThread);
        }
    }

    @Override public void shutdown() {
        synchronized (SYNC_THREAD_LOCK) {
            
            // Each registered inbox session is told to terminate, and the map is then emptied
            // under the shared lock.
            for (PopSyncSession sess : syncSessions.values()) {
                sess.terminate();
            }
            syncSessions.clear();
        }
    }

    @Override
    public void syncAccount() {
        // account is null until initialize runs, so a sync before then only logs.
        if (account == null) {
            logger.warning("No account exists to sync");
            return;
        }

        EmailFolder folder = null;
        try {
            folder = account.getInbox();
            if (folder == null) {
                logger.warning("POP account=" + account.name + " doesn't have INBOX, so try to initialize the account");
                // Builds the POP folders from the stored incoming definition; if the inbox is
                // still missing afterwards, syncFolder logs and returns.
                PopFolder.initAccount(account, account.incomingDefinition.get(), false);
                folder = account.getInbox();
            }

            syncFolder(folder);

            // The outbox is checked after the inbox sync has been started or woken.
            syncOutbox(account);
        } catch (ActiveRecordException e) {
            logger.warning("ActiveRecordException" + e);
            e.printStackTrace();
        }
    }

    private void syncFolder(EmailFolder folder) {
        syncFolder(folder, false);
    }

    /**
     * Synchronizes messages in folder. 
     * 
     * @param folder Email folder
     * @param forceSync force synchronization if sync session is in progress
     */
    public void syncFolder(EmailFolder folder, boolean forceSync) {

        if (folder == null) {
            logger.warning("No folder to sync for account=" + this.account.name);
            return;
        }

        if (folder.getUse() != EmailFolder.Use.INBOX) {
            logger.warning("Folder=" + folder.name + " can't be synced in POP transport");
            return;
        }

        // The folder's own account shadows the field and is used when scheduling a retry.
        EmailAccount account = folder.getAccount();
        if (account == null) {
            logger.warning("Email account is not found for folder=" + folder.getName());
            return;
        }

        // With no connection, a wakeup is scheduled one account sync interval ahead, e.g. 15
        // minutes gives 900000 ms.
        if (!isConnectionAvailable()) {
            long nextSync = getNextScheduleTime(account);
            logger.warning("No connection is available, so schedule a sync for account=" + account.name +
                           " to happen in " + nextSync / 60000 + " minutes.");
            scheduleSync(account, nextSync, "no connection");
            return;
        }

        PopSyncSession syncSession = getSyncSession(folder, syncListener);
        // A live thread means a sync is running; without forceSync it is only woken, so the same
        // folder never gets two sync threads.
        if (syncSession.thread.isAlive()) {
            if (!forceSync) { // sync currently in progress
                syncSession.attention(syncSession.thread);
            } else {
                // Cancelling removes the old entry, so the next getSyncSession builds a fresh
                // session whose thread can be started while the old one exits.
                cancelFolderSync(folder);
                syncSession = getSyncSession(folder, syncListener);
                syncSession.thread.start();
            }
        } else {
            // The thread is not alive here, which for a session just built by getSyncSession means
            // it was never started.
            syncSession.thread.start();
        }
    }

    protected void scheduleSync(EmailAccount account) {
        long scheduleTime = getNextScheduleTime(account);
        scheduleSync(account, scheduleTime, "regular sync");
    }

    protected void scheduleSync(EmailAccount account, long scheduleTime, String reason) {
        int minutes = (int) (scheduleTime / (60 * 1000));
        logger.info("Scheduling to sync account=" + account.name + " in " + minutes + " mins.");
        // DateTime.plusMillis takes an int, so spans of Integer.MAX_VALUE ms (about 24.8 days) or
        // more fall back to whole minutes; 30 minutes, 1800000 ms, takes the millisecond path.
        if (scheduleTime < Integer.MAX_VALUE) {
            shutdownPreventer.scheduleWakeup(new DateTime().plusMillis((int) scheduleTime), account, reason);
        } else {
            shutdownPreventer.scheduleWakeup(new DateTime().plusMinutes(minutes), account, reason);
        }
    }

    protected long getNextScheduleTime(EmailAccount account) {
        // A frequency of 0 or less gives no positive interval, so the default constant is used; 15
        // minutes gives 900000 ms.
        long scheduleTime = account.getSyncFrequencyMins() * 60 * 1000L;
        return (scheduleTime > 0) ? scheduleTime : ShutdownPreventer.DEFAULT_SYNC_INTERVAL_MILLIS; // default in 30 mins, in millis
    }

    /**
     * Get the next retry time in milliseconds, given the current retry interval
     * and the multiplier factor greater than 1. Under this scheme, the retry time
     * will be exponentially increasing.
     *
     * @return Returns the recommended next retry time in milliseconds
     */
    protected int getNextRetryTime() {
        // Starting from 1 minute, successive calls return 72000, 86400 and then 103680 ms.
        retryInterval *= 1.2;
        return (int)(retryInterval * 60 * 1000);
    }

    /**
     * Same as getNextRetryTime() but does not update the internal retryInterval value.
     */
    protected int peekNextRetryTime() {
        // From an interval of 1 minute this returns 72000 ms and leaves retryInterval at 1.
        return (int)(retryInterval * 1.2 * 60 * 1000);
    }

    /**
     * Reset the retry interval to its initial value. This function is
     * to be called upon a successful account sync.
     */
    protected void resetRetryInterval() {
        retryInterval = 1;
    }

    // Sync 1 folder at the time to make it simpler
    // Keeps a lock per folder to prevent multiple
    // syncs to be running-on it

    private synchronized PopSyncSession getSyncSession(final EmailFolder folder, SyncListener listener)  {
        // Only PopFolder instances can have a session; others are rejected before any lookup.
        if (! (folder instanceof PopFolder ) ) {
            throw new IllegalArgumentException("Folder (id=" + folder.getId() + ") is not a PopFolder");
        }
        PopSyncSession session = null;
        // Lookup and insert happen under the shared lock, so two callers for one folder get the
        // same session.
        synchronized (SYNC_THREAD_LOCK) {
            session = syncSessions.get(folder);
            if (session == null) {

                // The session's thread is created but not started; callers start it or wake it.
                final PopSyncSession proc =  new PopSyncSession(this, (PopFolder) folder, listener, shutdownPreventer);
                Runnable syncRunnable = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Disable database notifications until the end of the sync.
                            Database.setNotificationsEnabled(false);
                            // Synchronize account in this thread
                            proc.run();
                        }
                        finally {
                            // Free the folder to allow further syncs
                            synchronized (SYNC_THREAD_LOCK) {
                                // Removes the entry only if it still maps to this session, so a
                                // session that was cancelled and replaced can't remove its
                                // successor.
                                if (syncSessions.get(folder) == proc) {
                                    syncSessions.remove(folder);
                                }
                            }
                        }
                    }
                };

                session = proc;
                session.thread = new Thread(syncRunnable);
                // Minimum priority keeps background sync from competing with other threads.
                session.thread.setPriority(Thread.MIN_PRIORITY);
                syncSessions.put(folder, session);
            }
        }

        return session;
    }

    private void deregisterFolder(EmailFolder folder) {
        synchronized (SYNC_THREAD_LOCK) {
            syncSessions.remove(folder);
        }
    }

    /**
     * Handle email account sync when the device wakes up from suspend and the alarm
     * associated with the email account fires.
     */
    @Override
    public void wakeup(String from) {
        // Each wakeup runs a full account sync, whatever the from value is.
        logger.info("Being scheduled to sync POP account {name:" + account.getName() + "} at "
                + DateFormatter.timestampToString(System.currentTimeMillis()) + "...");
        syncAccount();
    }

    @Override
    public void onPreferencesChanged() {
        try {
            // If the reload returns null, the old account is kept and no sync is scheduled.
            EmailAccount reloadedAcct = ActiveRecord.reload(account);
            if (reloadedAcct == null) {
                logger.warning("Can load the latest account='" + account.getName() +
                    "' from AR after account preferences are changed");
                return;
            }
            account = reloadedAcct;
            // Rescheduling picks up a changed sync frequency before the outbox is checked.
            scheduleSync(account);
            syncOutbox(account);
        } catch (ActiveRecordException e) {
            logger.warning("Unable to reload email account", e);
        }
    }

    @Override
    public void cancelLoadAttachment(Part part) {
        // just ignore the cancel request
    }

    @Override
    public void onSyncLookbackChanged() {
        try {
            EmailAccount reloadedAcct = ActiveRecord.reload(account);
            // A larger lookback means older mail must be fetched, so a full sync runs; an equal or
            // smaller one keeps the account and deletes inbox mail outside the window.
            if (reloadedAcct.getSyncLookback() > account.getSyncLookback()) {
                account = reloadedAcct;
                syncAccount();
            } else {
                account = reloadedAcct;
                EmailFolder inbox = reloadedAcct.getInbox();
                if (inbox != null) {
                    new DeleteOutdatedEmailHandler(inbox, syncListener).execute();
                }
            }
        } catch (ActiveRecordException e) {
            logger.warning("Unable to update sync lookback time", e);
        }
    }

    /**
     * Returns the start of a window lookback days before today, with hour and minute set to 0 and
     * the current seconds and milliseconds kept; a lookback of 0 or less returns 0. Calendar.set
     * rolls a day that is 0 or negative back into earlier months, e.g. 3 days from the 10th gives
     * the 7th.
     */
    public static long getSyncLookbackDateInMillis(EmailAccount acct) {
        long lookback = acct.getSyncLookback();
        long syncbackTime = 0L;
        if (0 < lookback) {
            Calendar cal = Calendar.getInstance();
            cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH) - (int)lookback, 0, 0);
            syncbackTime = cal.getTimeInMillis();
        }
        return syncbackTime;
    }

    @Override
    public void saveDraft(EmailFolder folder, Email email) {
        // syncFolder ignores folders other than INBOX, so saving a draft only logs a warning.
        syncFolder(folder, false);
    }
    
    @Override
    public void onPowerResume() {
        // no-op for POP
    }
    
    @Override 
    public ConnectionState getConnectionState() { 
        // Returns the same state as getCurrentConnectionState, null before any change is reported.
        return this.connState; 
    }

}
