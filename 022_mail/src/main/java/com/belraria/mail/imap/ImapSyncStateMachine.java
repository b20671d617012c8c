/*
 * Runs a background IMAP sync session for one folder of an account on its own low-priority thread.
 * The session connects, logs in and selects the folder, then works through a queue of ImapRequest
 * objects, checks flag changes, and either stops or waits in IDLE until the server or a database
 * change wakes it. Callers on other threads add fetch, attachment and reconciliation requests
 * through synchronized queue methods, and attachment fetches are also indexed by part id so they
 * can be cancelled or handed back. Exceptions reported during a pass are matched against
 * exceptionMap, which sets the folder status and decides whether run gives up or has the transport
 * reschedule.
 */
package com.belraria.mail.imap;

import com.belraria.luna.message.RdxReport;
import com.belraria.mail.ConnectionState;
import com.belraria.mail.DateFormatter;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncConnectionClosedException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginDisabledException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.exceptions.SyncRetryLimitExceededException;
import com.belraria.mail.exceptions.SyncTimeoutException;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.Observer;
import com.belraria.pim.Part;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

/**
 * Both the session and the connection-state provider for itself; the private constructor passes
 * imapTransport as the connection-state provider of the connection settings.
 */
class ImapSyncStateMachine extends ImapSession implements ImapSyncProvider, ConnectionStateProvider {
    /**
     * Status codes passed to setFolderStatus and reported through syncListener.onSyncStatus;
     * exceptionMap entries also carry one of these as their code.
     */
    static final int SYNC_OFFLINE_MANUAL = 1;
    static final int SYNC_WAIT_RETRY = 3;
    static final int SYNC_STATUS_SYNCING = 4;
    static final int SYNC_STATUS_PUSHING = 5;
    static final int SYNC_LOGIN_FAILED = 6;
    static final int SYNC_FATAL_ERROR = 7;

    /**
     * Folder this session syncs; it is swapped for a freshly reloaded record at several points, so
     * other objects holding the old instance may see stale values.
     */
    ImapFolder mailFolder;
    /**
     * Alternate protocol clients kept while the session moves between WAN and wifi; the inherited
     * protocolClient is always the one in use, and disconnectAll closes all three.
     */
    ImapProtocolClient wanProtocolClient = null;
    ImapProtocolClient wifiProtocolClient = null;
    
    EmailAccount acct;
    
    /**
     * Guards stopMeasuringSyncTimes so onSyncStopped fires once per onSyncStarted, even though it
     * is called both inside the sync loop and in inner_run's finally block.
     */
    private boolean measuringSyncTimes = true;
    /**
     * Starts as SYNC_OFFLINE_MANUAL, so the first setFolderStatus call with any other code
     * notifies the listener.
     */
    private int status = SYNC_OFFLINE_MANUAL;

    /**
     * Maps server sequence numbers to UIDs; rebuilt on every folder select from the folder's
     * message count and grown or shrunk by the new-message and expunge callbacks.
     */
    UIDMap uidMap = null;

    private ImapTransport transport;
    private ImapMailEventObserver mailEventObserver = null;
    
    /**
     * Set from the server capability list and, during the sync loop, possibly overwritten by the
     * inherited helper's setupIdle result; false ends the loop instead of idling.
     */
    private boolean supportsIdle = false;
    private boolean supportsNamespace = false;
    private boolean supportsXlist = false;
    
    /**
     * Receives start/stop, status, change, deletion and error notifications; newInstance reports a
     * null listener but still builds the session.
     */
    final SyncListener syncListener;
    /**
     * Pending work in execution order: index 0 runs next, priority requests are inserted at the
     * front, and a request stays in the list while it executes until stopExecuting removes it.
     */
    private ArrayList<ImapRequest> syncRequests = new ArrayList<ImapRequest>();
    /**
     * Attachment fetches keyed by part id, kept alongside syncRequests so cancelSingleAttachment
     * and getPendingAttachmentLoadRequests can find them without scanning the queue.
     */
    private HashMap<Long, FetchRequest> attachmentRequests = new HashMap<Long, FetchRequest>();
    /**
     * The request currently running, compared by identity in cancelSingleAttachment to tell a
     * queued attachment fetch from one already in progress.
     */
    private ImapRequest requestBeingExecuted = null;
    private ShutdownPreventer shutdownPreventer;
    /**
     * Cleared before each pass of run and by onSyncCompleted, set by onSyncException; a non-null
     * value after a pass means that pass ended with an error.
     */
    private Exception syncException = null;
    private int syncRetryCount = 0;
    
    /**
     * Start time of the current idle read, read by onPowerResume; zero means no idle read has been
     * recorded.
     */
    long idleReadStart;
    private long powerActivityStartTime;
    
    /**
     * run's loop condition uses a post-increment, so with a value of 3 the counter reads 1, 2, 3
     * inside the loop and at most three passes can start.
     */
    private static final int MAX_SYNC_RETRY_COUNT = 3;

    /**
     * 15*60*1000/2 is 450000 ms, or 7.5 minutes: powerActivityProgress renews the power hold only
     * when that much time has passed since the last start or renewal.
     */
    private static final long POWER_ACTIVITY_RENEWAL_DURATION = 15*60*1000/2;
    
    /**
     * Time of the last failed switch to wifi; zero means no recent failure, and reconnectOnWifi
     * skips attempts within WIFI_CONNECT_FAILED_RETRY_INTERVAL of it.
     */
    private long lastWifiConnectFailure = 0;
    /**
     * 5*60*1000 is 300000 ms, or five minutes.
     */
    private static final long WIFI_CONNECT_FAILED_RETRY_INTERVAL = 5*60*1000;

    /**
     * Retry policies in exceptionMap: RETRY_NOT_OK makes run give up and report to the listener,
     * RETRY_LATER makes it ask the transport to reschedule.
     */
    private static final int RETRY_NOT_OK = 0;
    private static final int RETRY_LATER = 2;

    /**
     * LOG_DETAILS makes onSyncException log the full stack trace; LOG_NONE logs only the class
     * name and message.
     */
    private static final int LOG_NONE = 0;
    private static final int LOG_DETAILS = 1;

    private static final int NORMAL_ISSUE = 0;
    private static final int CONNECTIVITY_ISSUE = 1;

    /**
     * One row of the exception table: the exception type matched by assignability, the status text
     * and code shown on the folder, and the retry, logging and issue categories.
     */
    private static class ExceptionToExceptionInfo {
        final Class<?> exceptionClass;
        final String message;
        final int code;
        final int retryType;
        final int logType;
        final int issueType;
        
        ExceptionToExceptionInfo(Class<?> a_class, String a_message, int a_code,
                int a_retryType, int a_logType, int a_issueType) {
            exceptionClass = a_class;
            message = a_message;
            code = a_code;
            retryType = a_retryType;
            logType = a_logType;
            issueType = a_issueType;
        }
    }

    /**
     * Priority requests go to the head so they run before everything already queued; ordinary ones
     * go to the tail.
     */
    synchronized void addSyncRequest(ImapRequest syncRequest, boolean priority) {
        if (priority)
            syncRequests.add(0, syncRequest);
        else
            syncRequests.add(syncRequest);
    }

    /**
     * A plain size check on the shared list; it reads the current size at call time.
     */
    boolean hasRequests() {
        return syncRequests.size() != 0;
    }

    /**
     * Returns the head without removing it and records it as requestBeingExecuted; returns null on
     * an empty queue.
     */
    synchronized ImapRequest getNextRequestToExecute() {
        if (syncRequests.size() == 0)
            return null;
        requestBeingExecuted = syncRequests.get(0);
        return requestBeingExecuted;
    }

    /**
     * Removes the finished request from the queue and, for attachment fetches, from the part-id
     * index, then clears requestBeingExecuted; a request already removed elsewhere is simply not
     * found.
     */
    synchronized void stopExecuting(ImapRequest req) {
        syncRequests.remove(req);
        if (req instanceof FetchRequest) {
            Part part = ((FetchRequest)req).getPart();
            if (part != null) {
                attachmentRequests.remove(part.getId());
            }
        }
        requestBeingExecuted = null;
    }
    
    /**
     * Unlike getNextRequestToExecute this takes the head out of the queue; used when draining
     * pending requests on error.
     */
    synchronized ImapRequest removeRequest() {
        if (syncRequests.size() == 0)
            return null;
        return syncRequests.remove(0);
    }

    /**
     * Drains the whole queue and fails each request with the same exception; a deliberately
     * stopped session leaves its queue untouched.
     */
    private void reportErrorsForPendingRequests(Exception exc) {
        if (!stop) {
            while (hasRequests()) {
                ImapRequest req = removeRequest();
                req.onError(exc);
            }
        }
    }

    
    /**
     * Three outcomes: a queued but unstarted fetch is removed from both structures and null is
     * returned; the running fetch is told to cancel and is returned; an unknown part logs a
     * warning and also returns null.
     */
    private synchronized ImapRequest cancelSingleAttachment(Part part) {
        FetchRequest req = attachmentRequests.get(part.getId());
        if (req != null) {
            if (req != requestBeingExecuted) {
                logInfo( ", cancelSingleAttachment: " + req.toString()
                        + " not being executed yet, removing");
                syncRequests.remove(req);
                attachmentRequests.remove(part.getId());
                return null;
            }
            logInfo(", cancelSingleAttachment: " + req.toString() + " is being executed");
            req.cancel();
            return req;
        } else {
            logWarning(", cancelSingleAttachment: " + part.getId() + " was not found");
            return null;
        }
    }
    
    /**
     * Maps cancelSingleAttachment's result to a boolean: only a fetch that is already running
     * yields false, so an unknown part id counts as cancelled.
     */
    public boolean cancelLoadAttachment(Part part) {
        // Returns false if it cannot be cancelled.
        ImapRequest req = cancelSingleAttachment(part);
        if (req != null) {
            logWarning(", cancelLoadAttachment: " + req.toString() + " is being executed, cannot be cancelled");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Drains every attachment fetch that is not cancelled into AttachmentLoadRequest objects,
     * removing each from syncRequests; cancelled fetches stay in attachmentRequests.
     */
    public synchronized List<AttachmentLoadRequest> getPendingAttachmentLoadRequests() {
        List<AttachmentLoadRequest> list = new ArrayList<AttachmentLoadRequest>();
        for (ImapRequest req : attachmentRequests.values()) {
            FetchRequest freq = (FetchRequest)req;
            if (!freq.cancelled()) {
                logInfo(", pendingAttachmentLoadRequest: part=" + freq.getPart().getId());
                syncRequests.remove(req);
                list.add(new AttachmentLoadRequest(freq.getPart(), freq.getPartListener()));
            }
        }
        // Removal from the map happens in a second loop because removing from a HashMap while
        // iterating its values with for-each throws ConcurrentModificationException.
        for (AttachmentLoadRequest req : list) {
            attachmentRequests.remove(req.getPart().getId());
        }
        return list;
    }

    /**
     * Queues each handed-over request as a non-priority part load against this session's current
     * folder; each queueLoadPart call also wakes the session.
     */
    public void requeueRequests(List<AttachmentLoadRequest> requests) {
        for (AttachmentLoadRequest req : requests) {
            Part part = req.getPart();
            Email email = (Email) part.getMessage();
            PartListener partListener = req.getPartListener();
            logInfo(", requeueRequests: part=" + part.getId());
            queueLoadPart(mailFolder, email, part, partListener, false);
        }
    }

    /**
     * The process name identifies the session in logs and is later applied as the thread name
     * after network switches.
     */
    private ImapSyncStateMachine(SyncListener syncListener, ShutdownPreventer shutdownPreventer,
            ImapTransport imapTransport, EmailAccount acct, SyncableEmailFolder folder) {
        // makeConnectionSettings is static because no instance method can run before the
        // superclass constructor returns.
        super(makeConnectionSettings(acct, imapTransport));
        
        // Set up the process name
        if (logger.isLoggable(Level.INFO)) {
            // hashCode()%1000 keeps at most three digits to tell sessions apart; Java's remainder
            // keeps the sign, so the value can be negative.
            setProcessName("Imap " + acct.getName() + ":" + folder.getName() + " (" +
                hashCode()%1000 + ")");
        } else {
            // Below INFO level the name is built from the account domain, the account id, the
            // folder's use and its id modulo 1000 instead of the account and folder names; an
            // empty domain leaves just the account id.
            String safeName = acct.getAccountDomain();
            if (safeName.length() == 0) {
                safeName = acct.getIdAsString();
            } else {
                safeName += "-" + acct.getIdAsString();
            }
            
            setProcessName("Imap " + safeName + ":" +
                    folder.getUse() + "-" + folder.getId() % 1000 + " (" +
                    hashCode()%1000 + ")");
        }
        
        this.acct = acct;
        this.syncListener = syncListener;
        this.shutdownPreventer = shutdownPreventer;
        this.transport = imapTransport;
        this.mailFolder = (ImapFolder)folder;
    }

    /**
     * Wraps the account and the connection-state provider into the settings object the superclass
     * constructor needs.
     */
    private static ImapConnectionAdapterWithAccount makeConnectionSettings
            (EmailAccount acct, ConnectionStateProvider connectionStateProvider) {
        return new ImapConnectionAdapterWithAccount(acct, connectionStateProvider);
    }

    /**
     * A null folder is only logged, with a Throwable to capture the caller's stack, and the
     * current folder is kept.
     */
    void setMessageFolder(SyncableEmailFolder folder) {
        if (folder == null) {
            logWarning(": setMessageFolder: null messageFolder", new Throwable());
        } else {
            // The cast fails with ClassCastException for any folder that is not an ImapFolder.
            mailFolder = (ImapFolder)folder;
            
            // Changing folders means re-registering the mail event observer
            final ImapMailEventObserver observer = mailEventObserver;
            // When a sync is running, the observer must follow the new folder so folder events
            // come from the right record.
            if (observer != null) {
                mailEventObserver.reregister(mailFolder);
            }
        }
    }

    /**
     * One sync pass: set status, disable database notifications, queue text fetches for messages
     * without loaded text, take a power hold, observe email changes, then connect and sync until
     * the loop exits.
     */
    @Override
    void inner_run()
            throws ActiveRecordException, SyncFailedException, InterruptedIOException,
            IOException, JSONException, InterruptedException, ShutdownPreventerException {
        // Database notifications are turned off here and turned back on in the finally block.
        setFolderStatus(SYNC_STATUS_SYNCING, "Syncing...", false);

        // Disable notifications while syncing in the background.
        Database.setNotificationsEnabled(false);
        // A failure to query unloaded messages is swallowed so the sync can still go ahead.
        logger.finer("Sync process started...");
        try {
            // If we have pending messages to be downloaded for any reason, add them
            // to the pending message queue
            List<Email> needText = ActiveRecord.find(
                    mailFolder.folderEntries.sqlAll(Email.class).where("messageTextLoaded=0"));
            // Each message still lacking text gets a background body fetch queued before
            // connecting, so these run early in the request loop.
            for (Email msg : needText) {
                requestMessageText(msg);
            }
        } catch (ActiveRecordException e) {
            // Nothing to do if we can't load these yet
        }
        
        // Holds the power activity for the whole pass; the finally block below releases it.
        powerActivityStart();
        
        // Created per pass and torn down in the finally block, so database changes wake the
        // session only while a sync is running.
        mailEventObserver = new ImapMailEventObserver(mailFolder);

        try {
            startMeasuringSyncTimes();

            // On success the transport is told to schedule the next regular sync; an exception
            // skips that.
            connect_and_sync();

            transport.rescheduleRegularSync(mailFolder);
        } catch (SyncLoginException e) {
            // A login failure is persisted on the account before being rethrown to the caller.
            setLoginFailed();
            throw e;
        } finally {
            // Cleanup runs on every exit path: notifications back on, observers removed, power
            // hold released, and onSyncStopped sent if the loop had not already sent it.
            Database.setNotificationsEnabled(true);
            mailEventObserver.done();
            mailEventObserver = null;
            powerActivityEnd();
            stopMeasuringSyncTimes();
        }
    }

    /**
     * Pairs with stopMeasuringSyncTimes; the flag makes the stop notification fire once.
     */
    private void startMeasuringSyncTimes() {
        measuringSyncTimes = true;
        syncListener.onSyncStarted(mailFolder);
    }

    private void stopMeasuringSyncTimes() {
        if (measuringSyncTimes) {
            syncListener.onSyncStopped(mailFolder);
            measuringSyncTimes = false;
        }
    }

    /**
     * Connection order matters: TLS must be negotiated before the LOGINDISABLED check, and
     * capabilities are re-read after login when the inherited capabilities_needed flag asks for
     * it, because servers may advertise more once authenticated.
     */
    void connect_and_sync()
            throws ActiveRecordException, SyncFailedException, IOException,
            ShutdownPreventerException {
        // Reloads the folder first so the folder-list and sync-type checks below see current
        // database values.
        mailFolder = ActiveRecord.reload(mailFolder);
        
        do_connect();
        do_capabilities();
        do_starttls();
        // Servers that advertise LOGINDISABLED after STARTTLS refuse plain LOGIN, so the session
        // stops before sending credentials.
        if (capabilities.contains("LOGINDISABLED"))
            throw new SyncLoginDisabledException("login disabled");
        do_login_to_server();
        if (capabilities_needed)
            do_capabilities();

        // The folder list is fetched before selecting, so a session marked as needing it refreshes
        // folders first.
        if (mailFolder.isFolderListNeeded())
            get_folder_list();

        do_select_folder();
        
        // A successful select proves the credentials work, so a stored loginFailed flag from an
        // earlier attempt is cleared.
        if (acct != null && acct.isLoginFailed()) {
            try {
                acct.setLoginFailed(false);
                acct.update("loginFailed");
            } catch (ActiveRecordException e) {
                logWarning(", error updating loginFailed", e);
            }
        }
        // Every sync starts with a full list reconciliation queued behind anything already
        // pending.
        addSyncRequest(new ListReconciliation(this, mailFolder), false);

        // Each turn does one thing in priority order: folder list, then one queued request, then a
        // flag-change check; only when all three have nothing to do does it finish or idle.
        while (true) {
            if (stop)
                break;

            if (mailFolder.isFolderListNeeded()) {
                get_folder_list();
            } else if (hasRequests()) {
                executeRequest();
            } else if (!checkForFlagChanges()) {
                // An invalid UID map, for example after onFetch saw a UID mismatch, forces another
                // reconciliation instead of marking the folder synced.
                if (!uidMap.isValid()) {
                    addSyncRequest(new ListReconciliation(this, mailFolder), false);
                } else {
                    // Reaching this branch means the folder is up to date, so the settings-changed
                    // flag is cleared and the sync time is recorded.
                    clearSettingsChanged();
                    markFolderSynced();
                    
                    // When the inherited helper object is set, its setupIdle result replaces the
                    // IDLE capability taken from the server.
                    if (yahoo != null) {
                        supportsIdle = yahoo.setupIdle();
                        if (stop) {
                            break;
                        }
                    }

                    // Sync timing ends here, before any idle wait, so idle time is not counted as
                    // sync time.
                    stopMeasuringSyncTimes();

                    // The loop stays connected only when IDLE is available, the account has no
                    // periodic sync frequency, and the folder's sync type is 1; any other case
                    // ends the session after one sync.
                    if (!supportsIdle)
                        break;
                    
                    if (acct.getSyncFrequencyMins() > 0) {
                        logFine(", exit because we only want to sync every " + acct.getSyncFrequencyMins());
                        break;
                    }

                    if (mailFolder.getSyncType() != 1) {
                        break;
                    }

                    // Entering idle means the sync succeeded, so the transport's error retry timer
                    // is reset.
                    transport.resetRetryTimer(mailFolder);

                    if (yahoo != null) {
                        // The power hold is released while the helper idles and taken again
                        // afterwards, so an idle wait does not hold power.
                        powerActivityEnd();
                        yahoo.runIdle();
                        if (stop) {
                            break;
                        }
                        powerActivityStart();
                    } else {
                        logger.info(getProcessName()
                            + ": Running idle on current connection");
                        runIdle();
                        if (stop) {
                            break;
                        }
                        // After an idle returns on a non-wifi connection, the session tries to
                        // move to wifi when wifi is enabled.
                        if (!isConnectedOnWifi() && isWifiEnabled()) {
                            reconnectOnWifi();
                        }
                    }
                    // Status goes back to syncing because the next turn will process whatever woke
                    // the idle.
                    setFolderStatus(SYNC_STATUS_SYNCING, "Syncing...", false);
                    try {
                        // Sleep briefly in case things are falling over.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // A last flag-change check after the loop; LOGOUT is sent only when the session was not
        // stopped.
        checkForFlagChanges();
        if (!stop) {
            new ImapCommandHandler(protocolClient, "LOGOUT");
        }
    }

    /**
     * Closes the current connection and both alternate clients, since a network switch may have
     * left one of them open.
     */
    @Override
    void disconnectAll() {
        disconnect();
        if (wanProtocolClient != null) {
            wanProtocolClient.close();
        }
        if (wifiProtocolClient != null) {
            wifiProtocolClient.close();
        }
    }

    /**
     * Returns whether flag changes were found and handled; false lets the loop move on to marking
     * the folder synced or idling.
     */
    private boolean checkForFlagChanges()
            throws IOException, SyncFailedException, ShutdownPreventerException {
        return new FlagChanges(this, protocolClient, mailFolder).handleFlagChanges();
    }

    /**
     * The request stays at the head of the queue while it runs, so cancelSingleAttachment sees it
     * as requestBeingExecuted; if execute throws, stopExecuting is skipped and the request remains
     * queued.
     */
    private void executeRequest()
            throws InterruptedIOException,
            ActiveRecordException, IOException, SyncFailedException,
            ShutdownPreventerException {
        ImapRequest requestInProgress = getNextRequestToExecute();
        requestInProgress.execute();
        stopExecuting(requestInProgress);
    }

    /**
     * Any database error becomes a SyncFailedException, which exceptionMap treats as RETRY_NOT_OK
     * with a stack trace.
     */
    private void clearSettingsChanged() throws SyncFailedException {
        try {
            // We need to reload the mail folder since there could be stale
            // objects lying around
            // inside
            mailFolder = ActiveRecord.reload(mailFolder);
            mailFolder.setSettingsChanged(false);
            mailFolder.update("flags");
        } catch (ActiveRecordException e) {
            throw new SyncFailedException(e);
        }
    }

    /**
     * Records the current wall-clock time as the last sync and clears the out-of-sync flag in a
     * single update of both columns.
     */
    private void markFolderSynced() throws SyncFailedException {
        try {
            // We need to reload the mail folder since there could be stale
            // objects lying around inside
            mailFolder = ActiveRecord.reload(mailFolder);
            mailFolder.setLastSyncTimeMillis(System.currentTimeMillis());
            mailFolder.setOutOfSync(false);
            mailFolder.update("lastSyncTimeMillis", "flags");
        } catch (ActiveRecordException e) {
            throw new SyncFailedException(e);
        }
    }

    /**
     * Status text includes the time so users see when watching began; IDLE is skipped when the
     * socket is already interrupted.
     */
    private void runIdle()
            throws IOException, InterruptedIOException,
            ActiveRecordException, SyncFailedException,
            ShutdownPreventerException {
        setFolderStatus(SYNC_STATUS_PUSHING, "Watching...", true);

        if (!protocolClient.sock.isInterrupted()) {
            ImapIdleCommandHandler tag = new ImapIdleCommandHandler(this, protocolClient);
            tag.waitForResponse();
        }
        if (logger.isFinerLoggable) {
            logger.finer(getProcessName() + ", runIdle finished");
        }
    }

    /**
     * Moves idling onto the WAN address: the current client is kept as the wifi client, a WAN
     * client is created and logged in only if none exists, and after the idle the wifi client is
     * reconnected and logged in again.
     */
    private void runIdleOnWAN()
            throws IOException, InterruptedIOException,
            ActiveRecordException, SyncFailedException, ShutdownPreventerException {
        setFolderStatus(SYNC_STATUS_PUSHING, "Watching...", true);

        // Fails with an IOException when no connection state is known or WAN is off, which
        // exceptionMap treats as a retryable I/O error.
        ConnectionState connectionState = getConnectionState();
        if (connectionState == null || !connectionState.isWanEnabled()) {
            throw new IOException("no WAN network available");
        }
        
        // The current connection is closed before the client swap.
        disconnect();
        wifiProtocolClient = protocolClient;
        // An existing WAN client is reused without a new login, on the assumption that it is still
        // connected.
        if (wanProtocolClient == null) {
            wanProtocolClient = new ImapProtocolClient(this);
            protocolClient = wanProtocolClient;
            protocolClient.connectToNetwork(
                    connectionState.getWanIpAddress(), false, conn);
            do_login_sequence();
        }
        // The thread name is refreshed from the process name after the connection changes.
        Thread.currentThread().setName(getProcessName());

        runIdle();
        protocolClient = wifiProtocolClient;
        do_connect();
        do_login_sequence();
    }

    /**
     * Switches the live connection from WAN to wifi, reusing or creating the wifi client; on
     * success the WAN client is closed, on IOException the WAN client is restored and the failure
     * time recorded.
     */
    private void reconnectOnWifi()
            throws IOException, SyncFailedException,
            ActiveRecordException, ShutdownPreventerException {
        ConnectionState connectionState = getConnectionState();
        // Math.abs also blocks retries when the clock has moved backwards. For example, with a
        // failure at time T, a call at T+2 minutes is skipped and one at T+6 minutes tries again.
        if (lastWifiConnectFailure > 0 &&
                Math.abs(System.currentTimeMillis() - lastWifiConnectFailure) <
                WIFI_CONNECT_FAILED_RETRY_INTERVAL) {
            logFine(", Not attempting to switch to wifi, since it failed recently");
            return;
        }

        logWarning(", Attempting to switch IMAP connection from WAN to Wifi");
        if (wifiProtocolClient == null) {
            wifiProtocolClient = new ImapProtocolClient(this);
        }

        // Swap before connecting so do_login_sequence works on the wifi client; the catch block
        // undoes the swap.
        wanProtocolClient = protocolClient;
        protocolClient = wifiProtocolClient;
        try {
            protocolClient.connectToNetwork(
                    connectionState.getWifiIpAddress(), true, conn);
            do_login_sequence();
            Thread.currentThread().setName(getProcessName());

            // A successful switch clears the failure time so the next failure starts a new backoff
            // period.
            lastWifiConnectFailure = 0;
            if (wanProtocolClient != null) {
                wanProtocolClient.close();
            }
        } catch (IOException e) {
            // Only IOException is caught; other failures from the login sequence propagate with
            // protocolClient still pointing at the wifi client.
            logWarning(", Failed to switch to Wifi, resuming syncing on WAN", e);
            lastWifiConnectFailure = System.currentTimeMillis();
            protocolClient = wanProtocolClient;
        }
    }

    /**
     * Same login steps as connect_and_sync after a fresh connection, but without the folder-list
     * refresh; used after switching networks.
     */
    private void do_login_sequence()
            throws InterruptedIOException,
            IOException, SyncFailedException, ShutdownPreventerException {
        do_capabilities();
        do_starttls();
        if (capabilities.contains("LOGINDISABLED"))
            throw new SyncLoginDisabledException("login disabled");
        do_login_to_server();
        if (capabilities_needed) {
            do_capabilities();
        }
        do_select_folder();
    }

    /**
     * The superclass handles its own capability state first; the three flags used by this class
     * are then recomputed from the full set each time capabilities are read.
     */
    @Override
    protected void update_capabilities(HashSet<String> caps) {
        super.update_capabilities(caps);
        supportsIdle = caps.contains("IDLE");
        supportsXlist = caps.contains("XLIST");
        supportsNamespace = caps.contains("NAMESPACE");
    }

    /**
     * Does nothing when the client has no input stream; otherwise a non-OK SELECT reply aborts the
     * sync.
     */
    void do_select_folder()
            throws InterruptedIOException,
            IOException, SyncFailedException, ShutdownPreventerException {
        if (protocolClient.in != null) {
            String cmdString = "select " + ImapProtocolClient.encodeFolderName(mailFolder.getFolderName());
            ImapExamineCommandHandler handler =
                new ImapExamineCommandHandler(this, protocolClient, cmdString, mailFolder);
            int imapResult = handler.waitForResponse();
            if (imapResult != ImapResponseCode.OK)
                throw new SyncFailedException("select folder failed");
            // A new UID map is created from the message count reported by the select, discarding
            // any previous sequence mapping.
            uidMap = new UIDMap(handler.getFolderCount());
        }
    }

    // Gets a list of all the folders on the server.  Only called when the
    // folder indicates that the folder list needs to be retrieved.
    private void get_folder_list()
            throws IOException, SyncFailedException,
            ShutdownPreventerException {
        // Only the inbox session actually fetches the folder list
        if (mailFolder.getId() == acct.getInbox().getId()) {
            // Other sessions only clear the flag, so one account-wide fetch serves every folder.
            really_get_folder_list();
        }
        // The flag is cleared and stored even when this session did not fetch, so the loop does
        // not keep calling here.
        mailFolder.setFolderListNeeded(false);
        try {
            mailFolder.update("folderListNeeded");
        } catch (ActiveRecordException e) {
            logWarning(", *** ActiveRecord exception updating folderListNeeded ***", e);
            throw new SyncFailedException(e);
        }
    }

    /**
     * Refreshes the account's folders from the server: work out the root, list folders, delete
     * stored folders the server no longer has, link parents among new folders, then reassign
     * special-use folders.
     */
    private void really_get_folder_list()
            throws IOException, SyncFailedException,
            ShutdownPreventerException {
        try {
            // An empty or null configured root is replaced by the personal namespace when the
            // server supports NAMESPACE; if the command fails the root stays as configured, and
            // null becomes the empty string.
            String root = acct.getRoot();
            if ((root == null || root.equals("")) && supportsNamespace) {
                NamespaceCommandHandler namespaceCommand = new NamespaceCommandHandler(
                        protocolClient);
                if (namespaceCommand.waitForResponse() == ImapResponseCode.OK) {
                    root = namespaceCommand.getPersonalFolderRoot();
                    logger.fine(getProcessName() + ", root folder = " + root);
                }
            }
            if (root == null) {
                root = "";
            }

            // Stored folders are read before listing so they can be compared by server folder id
            // with the listing's results.
            List<ImapFolder> oldFolders;
            oldFolders = ActiveRecord.find(acct.getFolders().sqlAll(ImapFolder.class));
            List<ImapFolder> newFolders = new ArrayList<ImapFolder>();
            // XLIST is used when advertised, otherwise LIST; the root is quoted and "*" lists
            // every folder below it.
            String cmd = (supportsXlist ? "xlist " : "list ") + ImapProtocolClient.quoteString(root) + " *";
            ImapListCommandHandler listCommand = new ImapListCommandHandler(this,
                    protocolClient, root, cmd, newFolders);
            listCommand.waitForResponse();
            // Compare the old folders with the new folders using the 
            // folder ID. If they don't match then we delete them. This could 
            // happen if a folder was deleted or renamed.
            for (ImapFolder oldF: oldFolders) {
                // Matching is by server folder id, so a renamed folder with a new id is deleted
                // and re-added rather than updated.
                String fid = oldF.getFolderId();
                ImapFolder found = null;
                for (ImapFolder f: newFolders) {
                    if (fid.equals(f.getFolderId())) {
                        found = f;
                        break;
                    }
                }
                // A matched folder is dropped from newFolders, so after this loop newFolders holds
                // only folders not yet stored.
                if (found != null) {
                    // We already have this folder so remove it from the new list
                    // because we do not need to add it again.
                    newFolders.remove(found);
                } else  if (oldF.getId() != mailFolder.getId()) {                    
                    // Delete this folder, but never the folder this session is syncing.
                    oldF.delete();
                }
            }

            // Now for each of the <newFolders>, we need to set them to be children of the
            // appropriate folders.

            for (ImapFolder f : newFolders) {
                // Parents are found only among new folders, by case-insensitive folder name; a new
                // child of an existing folder is not linked here.
                f.setAccount(acct);
                if (!f.isTopLevel()) {
                    String pn = f.getParentId();

                    // First, is the parent in <newFolders>?
                    for (ImapFolder ff : newFolders) {
                        if (ff.getFolderName().equalsIgnoreCase(pn)) {
                            ff.addChild(f);
                            break;
                        }
                    }
                }
            }

            // Get the list of folders again after they have been deleted.
            List<ImapFolder> resultFolders = ActiveRecord.find(acct.getFolders().sqlAll(ImapFolder.class));
            // Folders are queried again so deleted ones no longer take part in special-use
            // assignment.
            setupSpecialFolder(EmailFolder.Use.INBOX, resultFolders);
            setupSpecialFolder(EmailFolder.Use.SENT, resultFolders);
            setupSpecialFolder(EmailFolder.Use.DRAFTS, resultFolders);
            setupSpecialFolder(EmailFolder.Use.TRASH, resultFolders);
            setupSpecialFolder(EmailFolder.Use.JUNK, resultFolders);
            // Folder sorting happens after the special uses are settled.
            acct.sortFolders();
        } catch (ActiveRecordException e) {
            throw new SyncFailedException(e);
        }

        // We need to reload the mail folder since there could be stale objects
        // lying around inside
        // The reload can return null if the folder we were listing the
        // contents of has been deleted in the meantime.
        ImapFolder reloadedMailFolder = null;
        // Reload errors abort the sync; a null result keeps the old folder object and only logs.
        try {
            reloadedMailFolder = ActiveRecord.reload(mailFolder);
        } catch (ActiveRecordException e) {
            logWarning(", *** ActiveRecord exception reloading folder ***", e);
            throw new SyncFailedException(e);
        }
        if (reloadedMailFolder == null) {
            logWarning(", *** ActiveRecord.reload() returned null ***");
        } else {
            mailFolder = reloadedMailFolder;
            // Calling setMessageFolder moves the mail event observer to the reloaded folder
            // instance.
            setMessageFolder(mailFolder);
        }
    }

    /**
     * Keeps at most one folder per special use: extra folders with that use are set to GENERIC,
     * and if none has it, the best-scoring GENERIC folder is given the use.
     */
    private void setupSpecialFolder(EmailFolder.Use use, List<ImapFolder> folders) {
        // Make sure that only one folder has this special use.
        ImapFolder specialFolder = null;
        for (ImapFolder f : folders) {
            if (f.getUse() == use) {
                if (specialFolder == null) {
                    specialFolder = f;
                } else {
                    logInfo("Setting usage of " + f.getFolderName() + " to GENERIC");
                    f.useFor(EmailFolder.Use.GENERIC);
                    try {
                        f.update("use");
                    } catch (ActiveRecordException e) {
                        logWarning("ActiveRecordException updating use: ", e);
                    }
                }
            }
        }

        // If there is no special folder for this use, try to find the best 
        // folder to assign it to.
        if (specialFolder == null) {
            // Lower scores win and anything at or above 100 is rejected. If matchScore returns 10
            // on a folder's full path, that folder beats another that only matches its local name
            // with 0, because the second scores 0+50=50 at top level or 75 when nested.
            int bestScore = 100;
            ImapFolder bestFolder = null;
            for (ImapFolder f : folders) {
                if (f.getUse() == EmailFolder.Use.GENERIC) {
                    // First try to match the full path.
                    int score = use.matchScore(f.getFolderName());
                    // A negative score means no match on the full path, so the local name is tried
                    // with a penalty added.
                    if (score < 0) {
                        // Then try local name.
                        score = use.matchScore(f.getName());
                        if (score >= 0) {
                            // Top level gets score of 50, other folders higher
                            score += f.isTopLevel() ? 50 : 75;
                        }
                    }
                    if (score >= 0 && score < bestScore) {
                        bestScore = score;
                        bestFolder = f;
                    }
                }
            }
            // Folders whose special use comes from this scoring are stored; a failed update is
            // only logged.
            if (bestFolder != null) {
                logInfo("Setting usage of " + bestFolder.getFolderName() + " to " +
                        use);
                bestFolder.useFor(use);
                try {
                    bestFolder.update("use");
                } catch (ActiveRecordException e) {
                    logWarning("ActiveRecordException updating use: ", e);
                }
            }
        }
    }

    /**
     * The fetch is recorded under its part id so it can later be cancelled or handed over; a
     * second request for the same part replaces the earlier map entry.
     */
    synchronized void internalQueueLoadPart(ImapFolder mailFolder,
            Email email, Part part, PartListener partListener, boolean priority) {
        // The request captures the protocol client in use at queue time.
        FetchRequest req = new FetchRequest(this, protocolClient, 4,
                email, part, syncListener, partListener);
        attachmentRequests.put(part.getId(), req);
        addSyncRequest(req, priority);
    }

    /**
     * Public entry point: queue the fetch, then wake the session so the loop picks it up.
     */
    public void queueLoadPart(ImapFolder mailFolder, Email email, Part part,
            PartListener partListener, boolean priority) {
        internalQueueLoadPart(mailFolder, email, part, partListener, priority);
        attention();
    }

    /**
     * Loads the message body, preferring the HTML part and falling back to the text part; when
     * neither location is known nothing is queued and the session is not woken.
     */
    public void queueLoadMessageBody(ImapFolder folder, Email email, PartListener partListener,
            boolean priority) {
        
        String loc = email.getHtmlLocation();
        if (loc == null)
            loc = email.getTextLocation();
        if (loc != null) {
            try {
                addSyncRequest(new FetchRequest(this, protocolClient, 16384,
                        email, loc, syncListener, partListener), priority);
                attention();
            } catch (ActiveRecordException e) {
                logWarning(", caught exception:" , e);
            }
        }
    }

    /**
     * Does not queue anything; it only wakes the session so the next loop turn can pick up the
     * local change.
     */
    public void queueSyncDelete(Email email) {
        attention();
    }
    
    /**
     * Same part choice as queueLoadMessageBody but always non-priority, without a listener and
     * without waking the session; used while building the initial queue.
     */
    void requestMessageText(Email msg) throws ActiveRecordException, IOException
    {
        String loc = msg.getHtmlLocation();
        if (loc == null)
            loc = msg.getTextLocation();
        if (loc != null) {
            addSyncRequest(new FetchRequest(this, protocolClient, 16384, msg,
                    loc, syncListener, null), false);
        }
    }

    /**
     * Listens for database events during a sync pass: email changes in the synced folder wake the
     * session, and folder events end processing of the current event list.
     */
    class ImapMailEventObserver implements Observer {
        ImapFolder mailFolder;
        
        /**
         * Registers as an observer of every Email and of this folder; done must be called to undo
         * both registrations.
         */
        ImapMailEventObserver(ImapFolder folder) {
            mailFolder = folder;

            // We are interested in all changes to Emails since we can then
            // determine if this message corresponds to an Email we are
            // supposed to be syncing.
            ActiveRecord.addClassObserver(Email.class, this);
            mailFolder.addObserver(this);
        }
        
        synchronized void done() {
            ActiveRecord.removeClassObserver(Email.class, this);
            mailFolder.removeObserver(this);
        }
        
        /**
         * Moves only the folder registration; the Email class registration stays in place.
         */
        synchronized void reregister(ImapFolder folder) {
            mailFolder.removeObserver(this);
            mailFolder = folder;
            mailFolder.addObserver(this);
        }
        
        /**
         * Events are handled in order and a folder event stops the scan, so email changes listed
         * after a folder event in the same list are not looked at.
         */
        public void onEvent(List<Event> eventList) {
            for (Event e : eventList) {
                // Folder events stop the processing of this event list;
                // a deletion of the current folder needs no handling here.
                if (ImapFolder.class.equals(e.getObjectClass())) {
                    if ((e.getType() == Event.Type.DELETED) && (e.getObjectId() == mailFolder.getId())) {
                    }
                    return;
                }

                if (e.getType() == Event.Type.CHANGED) {
                    try {
                        Email msg = (Email)e.getRecord();
                        // Only changes to emails in the folder being synced wake the session.
                        if (msg != null && msg.folder.is(mailFolder)) {
                            // Trigger a sync
                            attention();
                        }
                    } catch (ActiveRecordException ex) {
                        logWarning(", caught exception:" , ex);
                    }
                }
            }
        }
    }

    @Override
    void onNewMessages(int seq) {
        //Announce new messages.
        if (uidMap != null && uidMap.getCount() < seq) {
            // Adds one UID map slot and one request entry for each sequence number past the
            // current count. With a count of 10 and seq 13, slots 11, 12 and 13 are added and one
            // LoadMessagesRequest for those three is queued.
            ArrayList<Integer> newMessages = new ArrayList<Integer>();
            for (int i = uidMap.getCount() + 1; i <= seq; i++) {
                uidMap.add();
                newMessages.add(i);
                if (logger.isFinerLoggable) {
                    logger.finer(getProcessName() + ", new message #" + i);
                }
            }
            addSyncRequest(new LoadMessagesRequest(this, mailFolder, newMessages, false), false);
        }
    }

    /**
     * Any general message update triggers a full list reconciliation rather than targeted changes.
     */
    @Override
    void onUpdateMessages() {
        addSyncRequest(new ListReconciliation(this, mailFolder), false);
    }

    @Override
    void onExpunge(int seq) {
        // An unknown sequence still shifts the UID map, with -1 as the UID, so later sequence
        // numbers stay aligned.
        Email msg = getMessageByServerSequence(seq);
        if (msg == null) {
            uidMap.remove(seq, -1);
            logWarning(", ***** expunge for  " + seq + ", message not found");
        } else {
            int uid = msg.getUid();
            if (logger.isFinerLoggable) {
                logger.finer(getProcessName() + ", expunging msg " + seq +
                    " (calc uid = " + uid + ")");
            }
            // The UID map is updated only after the local delete succeeds; a failed delete leaves
            // the map untouched.
            try {
                msg.delete();                    
                uidMap.remove(seq, uid);
                syncListener.onDeletedMail(mailFolder, msg);
            } catch (ActiveRecordException e) {
                logWarning("ActiveRecordException deleting email: ", e);
            }
        }
    }

    /**
     * Looks the message up by UID when the FETCH reply carried one (fetch_uid is not -1),
     * otherwise by sequence through the UID map.
     */
    @Override
    void onFetch(int seq, int fetch_uid, boolean flagged, boolean seen, boolean answered, boolean deleted) {
        Email msg = fetch_uid != -1?
                getMessageByUID(fetch_uid) : 
                getMessageByServerSequence(seq);
        if (msg == null) {
            logWarning(", message " + seq + " not found; was it deleted?");
        } else {
            int uid = msg.getUid();
            // A reply UID that differs from the stored one means the sequence mapping has drifted,
            // so the map is invalidated, which later causes a reconciliation in the sync loop.
            if (fetch_uid != -1 && fetch_uid != uid) {
                logWarning(", ***** Inconsistent uid, expected " + uid + ", but is actually " + fetch_uid);
                uidMap.invalidate();
            } else {
                if (logger.isFinerLoggable) {
                    logger.finer(getProcessName() + ", setting flags for msg " + seq +
                        " (calc uid = " + uid + ")");
                }

                // Only read and deleted changes count as list updates; answered or flagged changes
                // alone do not reset the sync key.
                boolean listUpdate =
                    (seen != msg.isRead() ||
                    deleted != msg.isDeleted());
                try {
                    msg.setRead(seen);
                    msg.setAnswered(answered);
                    msg.setDeleted(deleted);
                    msg.setFlagged(flagged);
                    
                    // If the read or deleted state changed, reset the mailfolder
                    // syncKey so that it is forced to refresh.
                    if (listUpdate) {
                        // Setting the sync key to "0" forces the folder list to refresh, as the
                        // original comment says; the listener hears about the change too.
                        mailFolder.setSyncKey("0");
                        mailFolder.update("syncKey");
                        syncListener.onMailChanged(msg);
                    }

                    // The flags now stored are recorded as last synced before saving, as the
                    // baseline for the next flag-change check.
                    msg.setLastSyncedFlags(msg.getFlags());
                    msg.save();
                } catch (ActiveRecordException e) {
                    logWarning(", ActiveRecordException setting flags: ", e);
                }
            }
        }
    }

    /**
     * Negative UIDs in the map mean the slot is unknown, and null is returned without a database
     * query.
     */
    Email getMessageByServerSequence(int seq) {
        int uid = uidMap.get(seq);
        if (uid < 0) {
            return null;
        }
        
        return getMessageByUID(uid);
    }

    /**
     * Database errors are logged and treated as not found.
     */
    Email getMessageByUID(int uid) {
        try {
            return ActiveRecord.findFirst(
                mailFolder.folderEntries.sqlAll(Email.class).
                where("uid = ?", uid));
        } catch (ActiveRecordException e) {
            logWarning(", getting message (uid = " + uid + ")", e);
            return null;
        }
    }

    Email getMessageByServerSequenceWithoutUidMap(int seq) {
        int ourMsg = -1;
        if (ourMsg < 0) {
            return null;
        }

        try {
            return ActiveRecord.findFirst(
                mailFolder.folderEntries.sqlAll(Email.class).
                orderBy("uid ASC").offset(ourMsg - 1));
        } catch (ActiveRecordException e) {
            return null;
        }
    }

    /**
     * Starts at most one thread per session; later calls while thread is set do nothing.
     */
    @Override
    public synchronized void start() {
        if (thread == null) {
            final ImapSyncStateMachine session = this;

            // Allow the transport to clean up on completion
            final Runnable transportRunnable = new Runnable() {
                public void run() {
                    try {
                        session.logFine(", Execution started");
                        session.run();
                    } finally {
                        // Deregistration sits in finally so the transport forgets this folder's
                        // session even when run throws.
                        transport.deregister(mailFolder);
                        session.logFine(", Execution completed");
                    }
                }
            };

            // Sync threads run at minimum priority.
            thread = new Thread(transportRunnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Builds a session for the folder's own account; a null listener is reported as fatal but
     * construction continues.
     */
    static ImapSyncStateMachine newInstance
            (ShutdownPreventer shutdownPreventer, ImapTransport imapTransport,
                    ImapFolder folder, SyncListener syncListener) {
        if (syncListener == null) {
            logger.warning("Got null sync Listener!");
            RdxReport.ReportAppFatal(new NullPointerException());
        }

        ImapSyncStateMachine machine = new ImapSyncStateMachine(syncListener, shutdownPreventer,
                imapTransport, folder.getAccount(), folder);
        // No observer exists yet, so this only stores the folder.
        machine.setMessageFolder(folder);
        return machine;
    }

    public SyncableEmailFolder getFolder() {
        return mailFolder;
    }

    public SyncListener getSyncListener() {
        return syncListener;
    }
    
    /**
     * One power activity id per folder, so sessions for different folders hold separate
     * activities.
     */
    private static String getPowerID(EmailFolder mailFolder) {
        return ImapTransport.class.getName() + "-imapsync-" + mailFolder.getId();
    }

    /**
     * Records the start time that powerActivityProgress measures renewals from.
     */
    void powerActivityStart() throws ShutdownPreventerException {
        powerActivityStartTime = System.currentTimeMillis();
        shutdownPreventer.powerActivityStart
            (getPowerID(mailFolder),
                    ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
    }

    public void powerActivityEnd() {
        shutdownPreventer.powerActivityEnd(getPowerID(mailFolder));
    }

    /**
     * Called during long work to keep the power hold alive. With a start at time T, calls up to
     * T+7.5 minutes do nothing; the first later call renews and makes that moment the new start.
     */
    public void powerActivityProgress() throws ShutdownPreventerException {
        long now = System.currentTimeMillis();
        // A current time before the recorded start, such as after a clock change, also triggers a
        // renewal.
        if ((now < powerActivityStartTime) ||
            (now > (powerActivityStartTime + POWER_ACTIVITY_RENEWAL_DURATION))) {
            powerActivityStartTime = now;
            shutdownPreventer.powerActivityExtend
                (getPowerID(mailFolder),
                        ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
        }
    }

    void scheduleIdleWakeup(long target_wakeup) {
        transport.scheduleIdleWakeup(mailFolder, target_wakeup);
    }

    /**
     * Persists the flag only when it is not already set, avoiding a needless database write.
     */
    private void setLoginFailed() {
        if (!acct.isLoginFailed()) {
            acct.setLoginFailed(true);
            try {
                acct.update("loginFailed");
            } catch (ActiveRecordException e) {
                logger.warning("loginFailed", e);
            }
        }
    }

    /**
     * Always stores the text and fires onFolderSyncStatusChanged, but fires onSyncStatus only when
     * the code differs from the last one. With includeTime, "Watching..." becomes "Watching... at
     * " plus the formatted current time.
     */
    void setFolderStatus(int code, String folderStatusMessage, boolean includeTime) {
        final String when = DateFormatter.timestampToString(System.currentTimeMillis());
        final String str = includeTime? folderStatusMessage + " at " + when : folderStatusMessage;
        logFine(", setting syncStatus: " + str);
        mailFolder.setSyncStatus(str);
        try {
            mailFolder.update("syncStatus");
        } catch (ActiveRecordException e) {
            logWarning(", Error setting syncStatus", e);
        }
        syncListener.onFolderSyncStatusChanged(mailFolder);

        // Repeated calls with the same code, such as two SYNC_WAIT_RETRY errors in a row, update
        // the text but send a single status notification.
        int oldStatus = status;
        if (code != oldStatus) {
            status = code;
            syncListener.onSyncStatus(mailFolder, code);
        }
    }

    /**
     * Searched top to bottom with the first assignable match winning, so subclasses must come
     * before their superclasses. SocketTimeoutException, UnknownHostException and
     * SSLHandshakeException are all IOExceptions and would otherwise get the generic I/O row.
     */
    private static ExceptionToExceptionInfo[] exceptionMap = {
        // UnknownHostException
        // This can happen because of DNS issues.
        new ExceptionToExceptionInfo (
                UnknownHostException.class,
                "unknown host",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),

        // SyncLoginException
        new ExceptionToExceptionInfo (
                SyncLoginException.class,
                "login error",
                SYNC_LOGIN_FAILED, RETRY_NOT_OK, LOG_NONE, CONNECTIVITY_ISSUE),

        // SocketTimeoutException
        new ExceptionToExceptionInfo (
                SocketTimeoutException.class,
                "network timeout",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),

        // SSLHandshakeException
        new ExceptionToExceptionInfo (
                SSLHandshakeException.class,
                "certificate error",
                SYNC_FATAL_ERROR, RETRY_NOT_OK, LOG_NONE, NORMAL_ISSUE), 

        // SyncLoginDisabledException
        new ExceptionToExceptionInfo (
                SyncLoginDisabledException.class,
                "login disabled",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, NORMAL_ISSUE),

        // SyncConnectionClosedException
        new ExceptionToExceptionInfo (
                SyncConnectionClosedException.class,
                "connection closed",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, NORMAL_ISSUE),

        // SyncTimeoutException
        new ExceptionToExceptionInfo (
                SyncTimeoutException.class,
                "sync timeout",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),

        // SyncRetryLimitExceededException
        new ExceptionToExceptionInfo (
                SyncRetryLimitExceededException.class,
                "retry limit exceeded",
                SYNC_FATAL_ERROR, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),

        // SyncFailedException
        new ExceptionToExceptionInfo (
                SyncFailedException.class,
                "sync failed",
                SYNC_FATAL_ERROR, RETRY_NOT_OK, LOG_DETAILS, NORMAL_ISSUE),

        // IOExceptions
        new ExceptionToExceptionInfo (
                IOException.class,
                "I/O error",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_DETAILS, CONNECTIVITY_ISSUE),

        // ShutdownPreventerException
        new ExceptionToExceptionInfo (
                ShutdownPreventerException.class,
                "powerd error",
                SYNC_WAIT_RETRY, RETRY_LATER, LOG_DETAILS, NORMAL_ISSUE),
    };

    /**
     * Besides finding the row, a match sets the folder status from it as a side effect; an
     * unmatched exception leaves the status alone and returns null.
     */
    private ExceptionToExceptionInfo findExceptionInExceptionMap(Exception e) {
        for (ExceptionToExceptionInfo t : exceptionMap) {
            // isAssignableFrom also matches subclasses of each listed type.
            if (t.exceptionClass.isAssignableFrom(e.getClass())) {
                setFolderStatus(t.code, t.message, true);
                return t;
            }
        }
        return  null;
    }

    /**
     * Stores the exception for run to inspect after the pass; the stack trace is logged for
     * unmapped exceptions and for rows marked LOG_DETAILS.
     */
    @Override
    protected void onSyncException(Exception e) {
        syncException = e;
        ExceptionToExceptionInfo t = findExceptionInExceptionMap(e);
        // Do not show the exception stacktrace if no stacktrace expected.
        if (t != null && t.logType != LOG_DETAILS) {
            logWarning(", syncException: " + e.getClass().getSimpleName() +
	            " " + e.getMessage());
        } else {
	        logWarning(", syncException: ", e);
        }
    }

    /**
     * A clean finish resets the retry counter; pending folder-list work or queued requests mean
     * the folder is not marked synced and status becomes "Stopped".
     */
    @Override
    protected void onSyncCompleted() {
        syncException = null;
        syncRetryCount = 0;
        if(mailFolder.isFolderListNeeded() || hasRequests() ) {
            setFolderStatus(SYNC_OFFLINE_MANUAL, "Stopped", true);
            logInfo(", sync stopped successfully.");
        } else {
            try {
                markFolderSynced();
            } catch (SyncFailedException e) {
                logWarning(", Unable to mark folder synced", e);
            }
            setFolderStatus(SYNC_OFFLINE_MANUAL, "Sync completed", true);
            logInfo(", sync finished successfully.");
        }
    }

    /**
     * Each pass clears syncException, runs the inherited runUntilSomethingBadHappens, then stops
     * the loop on a deliberate stop, a clean finish, an unmapped or unrecoverable exception, or a
     * retry-later exception after asking the transport to reschedule.
     */
    @Override
    public void run() {
        while (syncRetryCount++ < MAX_SYNC_RETRY_COUNT) {
            syncException = null;
            // From the second pass on, the pass number is logged.
            if (syncRetryCount > 1) {
                logWarning(", this try #" + syncRetryCount);
            }
            runUntilSomethingBadHappens();
            if (stop) {
                // intentionally stopped
                logWarning( ", intentionally stopped (cancelled sync)");
                break;
            }
            
            // Got an exception, examine it.
            if (syncException == null) {
                // No exception: break out of the loop.
                logFine(", quitting with no exception");
                break;
            }

            // Looking up the row also sets the folder status from it.
            ExceptionToExceptionInfo t = findExceptionInExceptionMap(syncException);
            if (t == null) {
                logWarning(", unknown unrecoverable error");
                break;
            }
            if (t.retryType == RETRY_NOT_OK) {
                logWarning(", unrecoverable error");
                break;
            }
            if (t.retryType == RETRY_LATER) {
                logWarning(", recoverable error, scheduling retry later");
                transport.rescheduleAfterError(mailFolder);
                break;
            }
        }

        // After the loop, a remaining exception either ends syncing with an error sent to the
        // listener (unmapped or RETRY_NOT_OK) or gets the transport to reschedule; in both cases
        // queued requests are failed with it.
        if (syncException != null) {
            // There was a problem: reschedule sync and report any errors on
            // pending requests.
            ExceptionToExceptionInfo t = findExceptionInExceptionMap(syncException);
            // An unmapped exception gets the generic fatal status with the text "Exception".
            if (t == null || t.retryType == RETRY_NOT_OK) {
                logWarning(" giving up permanently");
                if (t == null) {
                    setFolderStatus(SYNC_FATAL_ERROR, "Exception", true);
                } else {
                    setFolderStatus(t.code, t.message, true);
                }
                syncListener.onError(syncException);
            } else {
                logWarning(" giving up for now, scheduling retry");
                transport.rescheduleAfterError(mailFolder);
                setFolderStatus(t.code, t.message, true);
            }
            // Pending requests get the error so their callers are not left waiting; nothing is
            // reported when the session was stopped.
            reportErrorsForPendingRequests(syncException);
        }
    }

    private void logFine(String string) {
        if (logger.isFineLoggable) {
            logger.info(getProcessName() + string);
        }
    }

    private void logInfo(String string) {
        if (logger.isInfoLoggable) {
            logger.info(getProcessName() + string);
        }
    }

    private void logWarning(String string) {
        logger.warning(getProcessName() + string);
    }

    private void logWarning(String string, Throwable e) {
        logger.warning(getProcessName() + string, e);
    }

    void updateFolder(EmailFolder f) {
    }

    /**
     * Wakes the session after power resume when the recorded idle read began more than 600000 ms
     * (ten minutes) ago or in the future. For example, a read started 12 minutes earlier gives
     * 720000 ms, which is over the limit.
     */
    public void onPowerResume() {
        // If an idle read started long ago (or the clock went backwards),
        // generate a manual wakeup so that we try reading the socket again.
        long elapsedSinceIdle = System.currentTimeMillis() - idleReadStart;
        // A zero start time means no idle read has been recorded, so no wakeup is generated.
        if (idleReadStart != 0 &&
                (elapsedSinceIdle < 0 || elapsedSinceIdle > 10*60*1000)) {
            attention();
        }
    }

    public boolean stopped() {
        return stop;
    }
    
    /**
     * Reports on the current protocol client only, not on the alternate clients.
     */
    public boolean isConnectedOnWifi() {
        return protocolClient.isConnectedOnWifi();
    }
    
    private boolean isWANEnabled() {
        ConnectionState connectionState = getConnectionState();
        return (connectionState != null && connectionState.isWanEnabled());
    }

    private boolean isWifiEnabled() {
        ConnectionState connectionState = getConnectionState();
        return (connectionState != null && connectionState.isWifiEnabled());
    }

    /**
     * Restart is needed only when the network the current connection uses is turned off; turning
     * on another network alone does not cause one.
     */
    public boolean shouldRestartAfterConnectionStateChanged(ConnectionState newState) {
        ImapProtocolClient client = protocolClient;
        if (client.isConnectedOnWifi() && !newState.isWifiEnabled()) {
            return true;
        }
        if (client.isConnectedOnWan() && !newState.isWanEnabled()) {
            return true;
        }
        
        return false;
    }
}
