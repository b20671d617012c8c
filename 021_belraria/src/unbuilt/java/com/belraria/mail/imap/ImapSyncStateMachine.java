/*
 * Keeps one IMAP folder of one account in step with the server on its own low-priority thread.
 * run() calls runUntilSomethingBadHappens, records any failure through onSyncException, and uses
 * the exceptionMap table to pick the folder status and decide whether to give up or have the
 * transport reschedule. inner_run holds a power activity, queues loads for messages whose text is
 * missing and calls connect_and_sync, which logs in, selects the folder and loops over folder-list
 * refreshes, queued requests and flag changes before idling. Callers add work through the
 * synchronized queue methods and wake the loop with attention(). Server responses arrive through
 * onNewMessages, onExpunge and onFetch, which keep uidMap and the stored messages aligned.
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
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Part;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;

/**
 * Synchronizes a single IMAP folder over one connection.
 * It connects and logs in, optionally refreshes the folder list, selects the
 * folder and then works through a central queue of requests (message text,
 * headers and attachments) one at a time. When the queue is empty it may
 * wait for server changes with IDLE.
 */
class ImapSyncStateMachine extends ImapSession implements ImapSyncProvider, ConnectionStateProvider {
    /**
     * Replaced by a freshly reloaded copy at several points (connect_and_sync,
     * clearSettingsChanged, markFolderSynced, really_get_folder_list), so code holding an older
     * reference may see stale fields; setMessageFolder also moves the observer onto the new
     * object.
     */
    ImapFolder mailFolder;

    // Wan and wifi protocol clients.
    ImapProtocolClient wanProtocolClient = null;
    /**
     * The Wi-Fi client holds the connection put aside while idling over WAN. The WAN client is
     * created and logged in on the first WAN idle and reused on later passes. disconnectAll closes
     * both.
     */
    ImapProtocolClient wifiProtocolClient = null;

    /**
     * The account supplies the folder root, the inbox used to decide who fetches the folder list,
     * the sync frequency that disables idling, and the loginFailed flag set after a login error.
     */
    EmailAccount acct;
    
    // Have we started timing how long this session has been syncing/idling?
    private boolean measuringSyncTimes = true;

    /**
     * Status codes passed to setFolderStatus; exceptionMap gives each mapped exception one of
     * them, and the listener hears about a code only when it differs from the previous one.
     */
    static final int SYNC_OFFLINE_MANUAL = 1;
    static final int SYNC_WAIT_RETRY = 3;
    static final int SYNC_STATUS_SYNCING = 4;
    static final int SYNC_STATUS_PUSHING = 5;
    static final int SYNC_LOGIN_FAILED = 6;
    static final int SYNC_FATAL_ERROR = 7;
	/**
	 * Starting at SYNC_OFFLINE_MANUAL means the first setFolderStatus(SYNC_STATUS_SYNCING) in
	 * inner_run counts as a change and is reported through onSyncStatus.
	 */
	private int status = SYNC_OFFLINE_MANUAL;

    // will be null while we are logging in
    UIDMap uidMap = null;
    
    /**
     * Used to reschedule the regular sync, reset the retry timer and reschedule after errors,
     * schedule idle wakeups, and deregister this folder when the thread finishes.
     */
    private ImapTransport  transport;

    // our internal object change observer
    private ImapMailEventObserver mailEventObserver = null;
    
    // set to true if IDLE command is supported by the server
    private boolean supportsIdle = false;
    /**
     * Both are recomputed from the capability list on every do_capabilities call. NAMESPACE lets
     * really_get_folder_list ask the server for the personal root, and XLIST switches the listing
     * command from "list" to "xlist".
     */
    private boolean supportsNamespace = false;
    private boolean supportsXlist = false;
    
    /**
     * Receives sync start and stop, status changes, new, changed and deleted mail and final
     * errors. newInstance reports a null value but still builds the machine, so later calls on it
     * would fail.
     */
    final SyncListener syncListener;

    // requests to sync a part (attachment) or message
    private ArrayList<ImapRequest> syncRequests = new ArrayList<ImapRequest>();
    
    /**
     * Indexes, by part id, the attachment FetchRequests that are also in syncRequests, so they can
     * be cancelled or handed over. Message-body fetches queued by queueLoadMessageBody and
     * requestMessageText are not entered here.
     */
    private HashMap<Long, FetchRequest> attachmentRequests = new HashMap<Long, FetchRequest>();

    /**
     * Set to the head of the queue while it runs and cleared in stopExecuting.
     * cancelSingleAttachment compares against it to decide whether a request can simply be dropped
     * or must be asked to cancel.
     */
    private ImapRequest requestBeingExecuted = null;
    
    private ShutdownPreventer shutdownPreventer;
    
    /**
     * Set by onSyncException and cleared at the start of each attempt and in onSyncCompleted;
     * run() reads it after each attempt to choose between stopping, retrying later or giving up.
     */
    private Exception syncException = null;
    /**
     * Post-incremented by the while condition in run(), so the first pass sees 1; onSyncCompleted
     * resets it to 0.
     */
    private int syncRetryCount = 0;
    // Number of times to immediately retry after a failure
    private static final int MAX_SYNC_RETRY_COUNT = 3;
    /**
     * This is half of the 900000 ms duration passed to the shutdown preventer, so
     * powerActivityProgress extends the hold well before it would run out.
     */
    private static final long POWER_ACTIVITY_RENEWAL_DURATION = 450000L; // 7.5 minutes
    
    /**
     * Read by onPowerResume. A value of 0 turns that check off, so no wakeup happens before this
     * has been set.
     */
    long idleReadStart;
    
    /**
     * Time of the last powerActivityStart or extension; powerActivityProgress measures the renewal
     * interval from here.
     */
    private long powerActivityStartTime;
    
	/**
	 * A priority request goes to index 0. The request being executed stays in the list and is
	 * removed by reference in stopExecuting, so inserting ahead of it does not lose it.
	 */
	synchronized void addSyncRequest(ImapRequest syncRequest, boolean priority) {
		if (priority) {
			syncRequests.add(0, syncRequest);
		} else {
			syncRequests.add(syncRequest);
		}
    }

	/**
	 * Used by the sync loop, reportErrorsForPendingRequests and onSyncCompleted to see whether
	 * work is left.
	 */
	boolean hasRequests() {
		return syncRequests.size() != 0;
	}
	
    /**
     * Peeks at the head without removing it. The request stays queued while it runs, so if
     * execute() throws it is still in the list when reportErrorsForPendingRequests drains the
     * queue.
     */
    synchronized ImapRequest getNextRequestToExecute() {
    		if (syncRequests.size() == 0) {
    			return null;
    		}
    	    requestBeingExecuted = syncRequests.get(0);
    	    return requestBeingExecuted;
    }
    	    
    /**
     * Removes the finished request wherever it now sits, since a priority request may have been
     * inserted ahead of it. Also drops its attachment index entry when it is a part fetch.
     */
    synchronized void stopExecuting(ImapRequest req) {
		syncRequests.remove(req);
	    if (req instanceof FetchRequest) {
	        Part part = ((FetchRequest) req).getPart();
	        if (part != null) {
	        		attachmentRequests.remove(part.getId());
	        }
        }
    		requestBeingExecuted = null;
    }
    	    
    /**
     * Pops the head, or returns null on an empty queue; only the error-drain path uses it.
     */
    synchronized ImapRequest removeRequest() {
    		if (syncRequests.size() == 0) {
    			return null;
    		} else {
    			return syncRequests.remove(0);
    		}
    }
    
    /**
     * Drains the whole queue, calling onError on each request with the failure that ended the
     * session. It does nothing when the session was stopped on purpose, which leaves the queue as
     * it is.
     */
    private void reportErrorsForPendingRequests(Exception exc)
    {
        if (stop)
            return;
        while (hasRequests())
        {
            ImapRequest req = removeRequest();
            req.onError(exc);
        }
    }

    /**
     * There are three cases. A queued but not yet running request is removed from both collections
     * and null is returned. The running request is asked to cancel and is returned. An unknown
     * part only logs a warning and returns null.
     */
    private synchronized ImapRequest cancelSingleAttachment(Part part) {
        FetchRequest req = attachmentRequests.get(part.getId());
        if (req != null) {
            if (req != requestBeingExecuted) {
                logInfo(", cancelSingleAttachment: " + req.toString() + " not being executed yet, removing");
                syncRequests.remove(req);
                attachmentRequests.remove(part.getId());
                return null;
            } else {
                logInfo(", cancelSingleAttachment: " + req.toString() + " is being executed");
                req.cancel();
                return req;
            }
        } else {
            logWarning(", cancelSingleAttachment: " + part.getId() + " was not found");
            return null;
        }
    }

    /**
     * Returns true when the attachment was dropped from the queue or was never queued, and false
     * when it is already executing; in that case req.cancel() has still been called.
     */
    public boolean cancelLoadAttachment(Part part) {
        ImapRequest req = cancelSingleAttachment(part);
        if (req != null) {
            logWarning(", cancelLoadAttachment: " + req.toString() + " is being executed, cannot be cancelled");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Hands over every attachment fetch that has not been cancelled: it is taken out of
     * syncRequests and wrapped with its part and listener. Map entries are removed in a second
     * loop because removing them while iterating values() would throw
     * ConcurrentModificationException. Cancelled entries stay in the map.
     */
    public synchronized List<AttachmentLoadRequest> getPendingAttachmentLoadRequests() {
        List<AttachmentLoadRequest> list = new ArrayList<AttachmentLoadRequest>();
        Iterator<FetchRequest> iterator = attachmentRequests.values().iterator();
        while (iterator.hasNext()) {
            ImapRequest req = iterator.next();
            FetchRequest freq = (FetchRequest)req;
            if (!freq.cancelled()) {
                logWarning(", pendingAttachmentLoadRequest: part=" + freq.getPart().getId());
                syncRequests.remove(req);
                list.add(new AttachmentLoadRequest(freq.getPart(), freq.getPartListener()));
            }
        }
        for (AttachmentLoadRequest req : list) {
            attachmentRequests.remove(req.getPart().getId());
        }
        return list;
    }

    /**
     * Puts handed-over attachment loads back on this session's queue at the tail, without
     * priority, taking each email from the part's message; queueLoadPart wakes the session each
     * time.
     */
    public void requeueRequests(List<AttachmentLoadRequest> requests) {
        for (AttachmentLoadRequest req : requests) {
            Part part = req.getPart();
            Email email = (Email) part.getMessage();
            PartListener partListener = req.getPartListener();
            logWarning(", requeueRequests: part=" + part.getId());
            queueLoadPart(mailFolder, email, part, partListener, false);
        }
    }

    /**
     * When INFO logging is on, the thread name includes the account and folder names. Otherwise it
     * uses the account domain and id, for example an empty domain with id "7" gives "Imap 7:...".
     * The folder id is reduced modulo 1000, and hashCode() % 1000 can be negative when the hash is
     * negative.
     */
    private ImapSyncStateMachine(SyncListener syncListener, ShutdownPreventer shutdownPreventer,
            ImapTransport imapTransport, EmailAccount acct, SyncableEmailFolder folder) {
        super(makeConnectionSettings(acct, imapTransport));
        if (logger.isLoggable(Level.INFO))
            setProcessName("Imap " + acct.getName() + ":" + folder.getName() + " (" + (hashCode() % 1000) + ")");
        else {
            String safeName = acct.getAccountDomain();
            if (safeName.length() == 0)
                safeName = acct.getIdAsString();
            else
                safeName = safeName + "-" + acct.getIdAsString();
            setProcessName("Imap " + safeName + ":" + folder.getUse() + "-" + (folder.getId() % 1000l) + " (" + (hashCode() % 1000) + ")");
        }
    	    this.acct = acct;
        this.syncListener = syncListener;
        this.shutdownPreventer = shutdownPreventer;
    	    this.transport = imapTransport;
        this.mailFolder = (ImapFolder)folder;
    }
    
    /**
     * Static because it is evaluated as the super() argument, before the instance exists; the
     * transport is passed as the ConnectionStateProvider.
     */
    private static ImapConnectionAdapterWithAccount makeConnectionSettings(EmailAccount acct,
            ConnectionStateProvider connectionStateProvider) {
        return new ImapConnectionAdapterWithAccount(acct, connectionStateProvider);
    }

    /**
     * A null folder is ignored and logged with a stack trace. Otherwise an active observer is
     * moved onto the new folder object so its events keep arriving.
     */
    void setMessageFolder(SyncableEmailFolder sml) {
        if (null == sml) {
            logWarning(": setMessageFolder: null messageFolder", new Throwable());
        } else {
            this.mailFolder = (ImapFolder)sml;
            if (null != mailEventObserver) {
                mailEventObserver.reregister(mailFolder);
            }
        }
    }
    
    /** 
     * Runs one sync session: queues text loads for messages without text,
     * then connects and syncs the folder.
     */
    @Override
    void inner_run() throws ActiveRecordException, SyncFailedException, InterruptedIOException, 
    IOException, JSONException, InterruptedException, ShutdownPreventerException {

        // Database notifications stay off for the whole session and are turned back on in the
        // finally block, whatever exception ends the sync.
        setFolderStatus(SYNC_STATUS_SYNCING, "Syncing...", false);
        Database.setNotificationsEnabled(false);
        logger.finer("Sync process started...");
        // queue text loads for messages whose text hasn't been loaded yet
        try {
            // Failures while querying are ignored, so a database problem here only skips the text
            // loads and the sync still goes ahead.
            List<Email> needText = ActiveRecord.find(
                    mailFolder.folderEntries.sqlAll(Email.class).where("messageTextLoaded=0"));
            for (Email msg : needText) {
            		requestMessageText(msg);
            }
        } catch (ActiveRecordException e) {
        		// ignored
        }
        // The power hold and the observer are taken before connecting, and both are released in
        // the finally block.
        powerActivityStart();
        this.mailEventObserver = new ImapMailEventObserver(this.mailFolder);
        try {
            startMeasuringSyncTimes();
            connect_and_sync();
            // The regular sync is rescheduled only when connect_and_sync returns normally;
            // exceptions skip it.
            transport.rescheduleRegularSync(mailFolder);
        }
        catch (SyncLoginException e) {
            // A login failure is stored on the account before being rethrown, so the flag survives
            // and run() later maps the exception to SYNC_LOGIN_FAILED with RETRY_NOT_OK.
            setLoginFailed();
            throw e;
        }
        finally {
            Database.setNotificationsEnabled(true);
            mailEventObserver.done();
            mailEventObserver = null;
            powerActivityEnd();
            stopMeasuringSyncTimes();
        }
    }
    
    /**
     * Marks the start of a measured sync and tells the listener; stopMeasuringSyncTimes reports
     * the matching stop once.
     */
    private void startMeasuringSyncTimes() {
        measuringSyncTimes = true;
        syncListener.onSyncStarted(mailFolder);
    }

    /**
     * The flag keeps onSyncStopped from being reported twice, since it runs both before idling and
     * in inner_run's finally block.
     */
    private void stopMeasuringSyncTimes()
    {
        if (measuringSyncTimes) {
            // If we are measuring sync times/counts then we should only stop if we are in the process of syncing
            syncListener.onSyncStopped(mailFolder);
            measuringSyncTimes = false;
        }
    }
    
    /**
     * Connects, logs in and selects the folder, then processes queued requests
     * and flag changes until there is nothing left to do, idling when possible.
     */
    void connect_and_sync() throws ActiveRecordException, SyncFailedException, 
    IOException, ShutdownPreventerException 
    {
        // Reloads so the session starts from the stored folder state, including folderListNeeded
        // and syncType.
        this.mailFolder = (ImapFolder)ActiveRecord.reload(mailFolder);
        do_connect();
        do_capabilities();
        do_starttls();

        // Checked after do_starttls. The exception maps to SYNC_WAIT_RETRY with RETRY_LATER in
        // exceptionMap.
        if (capabilities.contains("LOGINDISABLED")) {
            throw new SyncLoginDisabledException("login disabled");
        }

        do_login_to_server();
        
        // now get the capabilities again since they may have changed after login
        do_capabilities();
        
        // The folder list is refreshed before selecting, so a renamed or new folder structure is
        // stored before the sync starts.
        if (this.mailFolder.isFolderListNeeded())
            get_folder_list();
        
        do_select_folder();
        
        // The initial reconciliation goes to the tail, behind any message-text loads queued by
        // inner_run.
        addSyncRequest(new ListReconciliation(this, this.mailFolder), false);
        
        // Each pass handles only the first pending kind of work, in this order: folder list, one
        // queued request, flag changes, then an invalid UID map. Every continue goes back to the
        // top, so the folder is marked synced and idling begins only when none of them had work.
        while (!stop)
        {
            if (this.mailFolder.isFolderListNeeded()) {
                get_folder_list();
                continue;
            }
            if (hasRequests()) {
                executeRequest();
                continue;
            }
            // Returns true when it found changes to handle, which triggers another pass.
            if (checkForFlagChanges()) {
            		continue;
            }
            // onFetch invalidates the map when a server UID disagrees with the stored message, and
            // reconciliation is queued to rebuild it.
            if (!this.uidMap.isValid()) {
                addSyncRequest(new ListReconciliation(this, this.mailFolder), false);
            		continue;
            }
            clearSettingsChanged();
            markFolderSynced();
            
            if (yahoo != null) {
                supportsIdle = yahoo.setupIdle();
                if (stop)
                    break;
            }
            // Timing stops before any idle, so time spent waiting for pushes is not counted as
            // syncing.
            stopMeasuringSyncTimes();
            // Idling is skipped, and the session ends, when IDLE is not available, when the
            // account syncs on a schedule (frequency above 0), or when this folder's sync type is
            // not 1.
            if (!supportsIdle) {
                // server doesn't support IDLE, don't try it
                break;
            }
            if (acct.getSyncFrequencyMins() > 0) {
                logWarning(", exit because we only want to sync every " + acct.getSyncFrequencyMins());
                break;
            }
            if (this.mailFolder.getSyncType() != 1) {
                // this is not the primary IDLE, don't idle
                break;
            }
            // We just synced and it went well, so allow retrying from an error quickly if one occurs
            transport.resetRetryTimer(mailFolder);
            if (yahoo != null) {
            		powerActivityEnd();
            		yahoo.runIdle();
            		if (stop)
            			break;
            		powerActivityStart();	
            }
            else if (isConnectedOnWifi() && isWANEnabled() && !ConfigRoot.isHosted()) {
                logger.info("WAN enabled, connected on wifi");
                runIdleOnWAN();
                if (stop) {
                    break;
                }
            }
            else {
                logger.info("Running idle on current connection");
                this.runIdle();
                if (stop)
                    break;
            }
            // After an idle returns, the status goes back to syncing and the loop checks again for
            // whatever the idle reported.
            setFolderStatus(SYNC_STATUS_SYNCING, "Syncing...", false);
            
            // back off on CPU usage a bit before the next pass
            try {
                // An interrupt during this pause is caught and the loop carries on, so stopping
                // relies on the stop flag.
                Thread.sleep(250);
            } catch (InterruptedException e) {
                // ignored
            }
        }
        checkForFlagChanges(); // required in case IDLE stopped because connection was lost
        // The handler is only constructed, not waited on, so the session ends without reading the
        // LOGOUT reply.
        if (!stop)
            new ImapCommandHandler(protocolClient, "LOGOUT"); // Send logout unless stopped
    }
    
    /**
     * Closes the current connection and also both idle clients, since one of them may not be the
     * current protocolClient.
     */
    @Override
    void disconnectAll() {
        disconnect();
        if (null != wanProtocolClient) {
            wanProtocolClient.close();
        }
        
        if (null != wifiProtocolClient) {
            wifiProtocolClient.close();
        }
    }
    
    /**
     * Uses a new FlagChanges helper on each call, bound to the current connection and folder
     * object.
     */
    private boolean checkForFlagChanges() 
    throws IOException, SyncFailedException, ShutdownPreventerException {
    		return new FlagChanges(this, protocolClient, this.mailFolder).handleFlagChanges();
    }

    /**
     * stopExecuting runs only after execute() returns. If execute() throws, the request stays at
     * the head with requestBeingExecuted still set, and the error path later reports it.
     */
    private void executeRequest() throws InterruptedIOException, ActiveRecordException,
        IOException, SyncFailedException, ShutdownPreventerException {
    		
        ImapRequest requestInProgress = getNextRequestToExecute();
        requestInProgress.execute();
        stopExecuting(requestInProgress);        
    }

    /**
     * Reloads before writing so only the flags column is updated from current data, rather than an
     * older copy overwriting other fields. A database error becomes a SyncFailedException, which
     * exceptionMap marks RETRY_NOT_OK.
     */
    private void clearSettingsChanged()
        throws SyncFailedException
    {
		try {
			this.mailFolder = (ImapFolder)ActiveRecord.reload(mailFolder);
			this.mailFolder.setSettingsChanged(false);
			this.mailFolder.update("flags");
		} catch (ActiveRecordException e) {
			throw new SyncFailedException(e);
		}
    }

    /**
     * Stamps the sync time and clears out-of-sync on a freshly reloaded copy, updating only those
     * two columns.
     */
    private void markFolderSynced()
        throws SyncFailedException
    {
		try {
			this.mailFolder = (ImapFolder)ActiveRecord.reload(mailFolder);
			this.mailFolder.setLastSyncTimeMillis(System.currentTimeMillis());
			this.mailFolder.setOutOfSync(false);
			this.mailFolder.update("lastSyncTimeMillis", "flags");
		} catch (ActiveRecordException e) {
			throw new SyncFailedException(e);
		}
    }

    /**
     * Blocks in waitForResponse until the IDLE ends. If the socket was already interrupted, only
     * the status is set and the method returns at once.
     */
    private void runIdle() throws IOException, InterruptedIOException,
    ActiveRecordException, SyncFailedException,
    ShutdownPreventerException {
        setFolderStatus(SYNC_STATUS_PUSHING, "Watching...", true);
        
        // Skip the IDLE command if the socket has already been interrupted.
        if (!protocolClient.sock.isInterrupted())   {
            ImapIdleCommandHandler tag = new ImapIdleCommandHandler(this, protocolClient);
            tag.waitForResponse();
        }
        
        if (logger.isFinerLoggable) {
            logger.finer(getProcessName() + ", runIdle finished");
        }
    }

    /**
     * The Wi-Fi connection is closed and kept while IDLE runs on a WAN client, which is created
     * and fully logged in only the first time. Afterwards the Wi-Fi client is reconnected and put
     * through the whole login sequence, including the folder select. Without WAN it throws
     * IOException, which maps to a retry-later "I/O error".
     */
    private void runIdleOnWAN() throws IOException, InterruptedIOException,
    ActiveRecordException, SyncFailedException, ShutdownPreventerException {
        setFolderStatus(SYNC_STATUS_PUSHING, "Watching...", true);

        // get connection state
        ConnectionState connectionState = getConnectionState();
        if (connectionState == null || !connectionState.isWanEnabled()) {
            throw new IOException("no WAN network available");
        }

        // close wifi connection, save as field
        disconnect();
        // The Wi-Fi client must be saved here, because protocolClient is pointed at the WAN client
        // next and restored from this field after the idle.
        wifiProtocolClient = protocolClient;
        if (null == wanProtocolClient) {
            // create protocol client with wan ip address and connect
            wanProtocolClient = new ImapProtocolClient(this);
            protocolClient = wanProtocolClient;
            protocolClient.connectToNetwork(connectionState.getWanIpAddress(), false, conn);
            do_login_sequence();
        }
        protocolClient = wanProtocolClient;

        // run idle
        Thread.currentThread().setName(getProcessName());
        runIdle();

        // before this function returns, connect with wifi and logon sequence
        protocolClient = wifiProtocolClient;
        do_connect();
        do_login_sequence();
    }

    /**
     * Repeats the steps of connect_and_sync after the connect, minus the folder-list refresh, so a
     * reconnected client ends up logged in with the folder selected.
     */
    private void do_login_sequence()
        throws InterruptedIOException, IOException, SyncFailedException, 
        ShutdownPreventerException {
        do_capabilities();
        do_starttls();

        if (capabilities.contains("LOGINDISABLED")) {
            throw new SyncLoginDisabledException("login disabled");
        }

        do_login_to_server();
        
        // now get the capabilities again since they may have changed after login
        do_capabilities();
        do_select_folder();
    }

    /**
     * Recomputes all three capability flags from the list the superclass just read, so values from
     * before login are replaced after the second call.
     */
    @Override
    protected void do_capabilities()
        throws InterruptedIOException, IOException, SyncFailedException, 
        ShutdownPreventerException {
        super.do_capabilities();
        supportsIdle = capabilities.contains("IDLE");
        supportsXlist = capabilities.contains("XLIST");
        supportsNamespace = capabilities.contains("NAMESPACE");
    }
    
    /**
     * Skipped when the connection has no input stream. A result other than 1 is treated as
     * failure. On success the UID map is rebuilt with one slot per message the server reported,
     * replacing any earlier map.
     */
    void do_select_folder()
    throws InterruptedIOException, IOException, SyncFailedException, 
    ShutdownPreventerException {
        if (protocolClient.in != null) {
            String cmdString = "select " + ImapProtocolClient.encodeFolderName(mailFolder.getFolderName());
            ImapExamineCommandHandler handler = new ImapExamineCommandHandler(this, protocolClient, cmdString,
                    this.mailFolder);
            int imapResult = handler.waitForResponse();
            if (imapResult != 1) {
                throw new SyncFailedException("select folder failed");
            }
            this.uidMap = new UIDMap(handler.getFolderCount());
        }
    }
    
    /**
     * Only the session syncing the inbox fetches the list. Every session clears and stores the
     * flag, because otherwise the sync loop would keep calling this. A failure to store the flag
     * becomes a SyncFailedException.
     */
    private void get_folder_list()
        throws IOException, SyncFailedException, ShutdownPreventerException {
        if (this.mailFolder.getId() == acct.getInbox().getId()) {
            really_get_folder_list();
        }
        this.mailFolder.setFolderListNeeded(false);
        try {
            this.mailFolder.update("folderListNeeded");
        }
        catch (ActiveRecordException e) {
            logWarning(", *** ActiveRecord exception updating folderListNeeded ***", e);
            throw new SyncFailedException(e);
        }
    }
    
    /**
     * Works out the root (account setting, else the NAMESPACE personal root), lists the server
     * folders and merges them with the stored ones. It then attaches new folders to parents,
     * reassigns the special uses, sorts, and reloads the folder being synced.
     */
    private void really_get_folder_list()
    throws IOException, SyncFailedException, ShutdownPreventerException {
    		try {
                String root = acct.getRoot();
                if ((null == root || root.equals("")) && supportsNamespace) {
                    NamespaceCommandHandler namespaceCommand = new NamespaceCommandHandler(protocolClient);
                    // If all goes well, use the personal folder root returned by the NAMESPACE command.
                    if (namespaceCommand.waitForResponse() == 1) {
                        // Only a successful NAMESPACE reply (result 1) replaces the root; on
                        // failure the account value is kept.
                        root = namespaceCommand.getPersonalFolderRoot();
                        logger.fine(getProcessName() + ", root folder = " + root);
                    }
                }
                if (root == null) {
                    root = "";
                }
    		    
    			List<ImapFolder> oldFolders = ActiveRecord.find(
    					acct.getFolders().sqlAll(ImapFolder.class));
    			
    			List<ImapFolder> newFolders = new ArrayList<ImapFolder>();
    			
	    			// For example, with XLIST support this sends "xlist", the quoted root and "*";
	    			// without it, "list".
	    			String cmd = (supportsXlist ? "xlist " : "list ") +
	    					ImapProtocolClient.quoteString(root) + " *";
	    			ImapListCommandHandler listCommand =
	    				new ImapListCommandHandler(this, protocolClient, root, cmd, newFolders);
	    			listCommand.waitForResponse();
	    			
	    			// match up folders from old to new, delete old
	    			for (ImapFolder oldF : oldFolders) {
	    					// Folders are matched by folder id. A match keeps the stored copy and
	    					// drops the newly listed duplicate, so database ids stay stable.
	    					// Stored folders missing on the server are deleted, except the one
	    					// being synced.
	    					String fid = oldF.getFolderId();
	    					ImapFolder found = null;
	    					for (ImapFolder f : newFolders) {
	    						if (fid.equals(f.getFolderId())) {
	    							found = f;
	        						break;
	    						}
	    					}
	    					if (found != null) {
	    						// let the stored copy have priority, to keep database id
	    						newFolders.remove(found);
	    					} else if (oldF.getId() != this.mailFolder.getId()) {
	    						// don't delete the folder being synced
	    						oldF.delete();
	    					}
	    				}
	    			// now loop through new folders and attach them to their parents
	    			for (ImapFolder f : newFolders) {
	    				// Only folders new to the database get the account and a parent. Parents
	    				// are searched among the new folders only, comparing the parent id with
	    				// each folder name case-insensitively.
	    				f.setAccount(acct);
	    				if (!f.isTopLevel()) {
	    					String pn = f.getParentId();
	    					for (ImapFolder ff : newFolders) {
	    						if (ff.getFolderName().equalsIgnoreCase(pn)) {
	    							ff.addChild(f);
	    							break;
	    						}
	    					}
	    				}
	    			}
	    			
	    			// finally, loop through folders and set "usage" field
	            List<ImapFolder> resultFolders = ActiveRecord.find(
	                    acct.getFolders().sqlAll(ImapFolder.class));
	            // Each use is settled against a fresh read of the account's folders, and changes
	            // made here are written straight to each folder.
	            setupSpecialFolder(EmailFolder.Use.INBOX, resultFolders);
	    			setupSpecialFolder(EmailFolder.Use.SENT, resultFolders);
	    			setupSpecialFolder(EmailFolder.Use.DRAFTS, resultFolders);
	    			setupSpecialFolder(EmailFolder.Use.TRASH, resultFolders);
	    			setupSpecialFolder(EmailFolder.Use.JUNK, resultFolders);

				acct.sortFolders();
				
		} catch (ActiveRecordException e1) {
			throw new SyncFailedException(e1);
		}

        // Reloads after the listing because the list handling may have rewritten this folder's
        // row; a null result keeps the current object and only logs.
        ImapFolder reloadedMailFolder;
        try {
            reloadedMailFolder = (ImapFolder) ActiveRecord.reload(mailFolder);
        } catch (ActiveRecordException e) {
            logWarning(", *** ActiveRecord exception reloading folder ***", e);
            throw new SyncFailedException(e);
        }

        if (null == reloadedMailFolder) {
            logWarning(", *** ActiveRecord.reload() returned null ***");
        } else {
            this.mailFolder = reloadedMailFolder;
            setMessageFolder(this.mailFolder);
        }
	}

	/*
	 * Keep only the first folder with the given use; set the others to GENERIC.
	 * If none has it, give it to the best-matching GENERIC folder.
	 */
	private void setupSpecialFolder(EmailFolder.Use use, List<ImapFolder> folders) {
		// find any folder with this usage
		ImapFolder specialFolder = null;
		// The first folder in list order that already has the use keeps it; each later one is set
		// to GENERIC and saved, and a failed save is only logged.
		for (ImapFolder f : folders) {
			if (f.getUse() == use) {
				if (specialFolder == null) {
					specialFolder = f;
				} else {
					logInfo("Setting usage of " + f.getFolderName() 
							+ " to GENERIC");
					f.useFor(EmailFolder.Use.GENERIC);
					try {
						f.update("use");
					} catch (ActiveRecordException e) {
						logWarning("ActiveRecordException updating use: ", e);
					}
				}
			}
		}
		// Lower scores win, and a negative score means no match. A match on the server name is
		// used as is; a match only on the display name is penalised by 50 for top-level folders
		// and 75 otherwise. For example, a display-name score of 2 on a top-level folder gives 52,
		// so a server-name score of 40 beats it. Starting at 100 means a score of 100 or more is
		// never chosen.
		if (specialFolder == null) {
			int bestScore = 100;
			ImapFolder bestFolder = null;
			for (ImapFolder f : folders) {
				if (f.getUse() == EmailFolder.Use.GENERIC) {
					int score = use.matchScore(f.getFolderName());
					if (score < 0) {
						// folder name match fails, check user folder name.
						// 75 and 50 are fudge, to make folder names have priority
						int nameScore = use.matchScore(f.getName());
						if (nameScore >= 0) {
							score = nameScore + 
									(f.isTopLevel() ? 50 : 75);
						}
					}
					if (score >= 0) {
						if (score < bestScore) {
							bestScore = score;
							bestFolder = f;
						}
					}
				}
			}
			if (bestFolder != null) {
				logInfo("Setting usage of " + bestFolder.getFolderName() +
						" to " + use);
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
     * Builds the part fetch on the current connection and indexes it by part id. Queuing the same
     * part again replaces the index entry, while the earlier request stays in the queue.
     */
    synchronized void internalQueueLoadPart(ImapFolder mailFolder, Email email, Part part,
            PartListener partListener, boolean priority) {
        FetchRequest req = new FetchRequest(this, protocolClient,
                4, email, part, syncListener, partListener);
        attachmentRequests.put(part.getId(), req);
        addSyncRequest(req, priority);
    }
    
    /**
     * Queues under the lock, then calls attention() so a session waiting in IDLE notices the new
     * work.
     */
    public void queueLoadPart(ImapFolder mailFolder, Email email, Part part,
            PartListener partListener, boolean priority) {
    	internalQueueLoadPart(mailFolder, email, part, partListener, priority);
        attention();
    }

    /**
     * The HTML location is preferred over the text location. When a message has neither, nothing
     * is queued and the listener is never called. A database error while building the request is
     * only logged.
     */
    public void queueLoadMessageBody(ImapFolder folder, Email email,
            PartListener partListener, boolean priority) {
        String loc;
        loc = email.getHtmlLocation();
        if (loc == null) {
            loc = email.getTextLocation();
        }
        if (loc != null) {
            try {
                addSyncRequest(new FetchRequest(this, protocolClient, 16384,
                        email, loc, syncListener, partListener), false);
                attention();
            }
            catch (ActiveRecordException e) {
                logWarning(", caught exception:", e);
            }
        }
    }

    public void queueSyncDelete(Email email) {
        // wake the session so it notices the change
        attention();
    }
    
    /**
     * Uses the same location preference as queueLoadMessageBody but has no listener, and unlike it
     * does not call attention().
     */
    void requestMessageText(Email msg)
    throws ActiveRecordException, IOException {
        String loc = msg.getHtmlLocation();
        if (loc == null)
            loc = msg.getTextLocation();
        if (loc != null)
            addSyncRequest(new FetchRequest(this, this.protocolClient, 16384,
                    msg, loc, this.syncListener, null), false);
    }
    
    /**
     * Watches every Email change and changes to the synced folder, turning changes to messages in
     * that folder into attention() calls. It is registered for the length of one inner_run.
     */
    class ImapMailEventObserver implements Observer {
        ImapFolder mailFolder;
        
        ImapMailEventObserver(ImapFolder folder) {
            mailFolder = folder;
            ActiveRecord.addClassObserver(Email.class, this);
            mailFolder.addObserver(this);
        }
        
        /**
         * Must be called once the session ends, or the class-level registration keeps this
         * observer receiving every Email event.
         */
        synchronized void done() {
            ActiveRecord.removeClassObserver(Email.class, this);
            mailFolder.removeObserver(this);
        }
        
        /**
         * Synchronized, like done(), so the folder swap and the unregistering cannot interleave.
         */
        synchronized void reregister(ImapFolder folder) {
            mailFolder.removeObserver(this);
            mailFolder = folder;
            mailFolder.addObserver(this);
        }
        
        /**
         * Any ImapFolder event ends processing of the whole batch, so email events listed after it
         * are skipped. Only CHANGED events are examined, and a failure to load the record is
         * logged and the loop continues.
         */
        public void onEvent(@SuppressWarnings("hiding") List<Event> eventList) {
            for (Event e : eventList) {
                if (ImapFolder.class.equals(e.getObjectClass())) {
                    if ((e.getType() == Event.Type.DELETED) && (e.getObjectId() == mailFolder.getId())) {
                        // Folder was deleted
                    }
                    // stop at the first folder event
                    return;
                }
                if (e.getType() == Event.Type.CHANGED) {
                    try {
                        Email msg = (Email)e.getRecord();
                        if (msg != null && msg.folder.is(this.mailFolder)) {
                            // this message is in our folder
                            attention();
                        }
                    }
                    catch (ActiveRecordException ex) {
                        logWarning(", caught exception:", ex);
                    }
                }
            }
        }
    }

    /**
     * Only an EXISTS count larger than the map grows it. For example, a map holding 10 and seq 13
     * adds three slots and queues loading of messages 11, 12 and 13. Counts arriving while uidMap
     * is null during login are ignored.
     */
    @Override
    void onNewMessages(int seq) {
        // got an EXISTS response
        if (null != this.uidMap && this.uidMap.getCount() < seq) {
            ArrayList<Integer> newMessages = new ArrayList<Integer>();
            for (int i = this.uidMap.getCount() + 1; i <= seq; ++i) {
                uidMap.add();
                newMessages.add(i);
                if (logger.isFinerLoggable) {
                    logger.finer(getProcessName() + ", new message #" + i);
                }
            }
            // queue loading of the new messages
            addSyncRequest(new LoadMessagesRequest(this, this.mailFolder, newMessages, false), false);
        }
    }

    /**
     * A sequence number with no stored message is still removed from the map, with uid -1, so
     * later positions shift the same way the server's do. When the stored delete fails, the map is
     * left unchanged.
     */
    @Override
    void onExpunge(int seq) {
		// the 'seq' passed in is the message number that was expunged
    		// so we need to get the UID for use looking up this message
		// in the EmailDB, and also for updating the UIDMap table
        Email msg = getMessageByServerSequence(seq);
        if (null == msg) {
            this.uidMap.remove(seq, -1);
            logWarning(", ***** expunge for  " + seq + ", message not found");
        }
        else {
            int uid = (int)msg.getUid();
            if (logger.isFinerLoggable)
            {
                logger.finer(getProcessName() + ", expunging msg " + seq + " (calc uid = " + uid + ")");
            }
            try {
                msg.delete();
                this.uidMap.remove(seq, uid);
                this.syncListener.onDeletedMail(mailFolder, msg);
            }
            catch (ActiveRecordException e) {
                logWarning("ActiveRecordException deleting email: ", e);
            }
        }
    }

    /**
     * Looks up by UID when the response carried one (anything but -1), otherwise through the
     * sequence map. A UID that disagrees with the stored message invalidates the map instead of
     * writing flags. A change in read or deleted state resets the folder sync key to "0" and
     * notifies the listener, and the saved flags are recorded as last synced.
     */
    @Override
    void onFetch(int seq, int fetch_uid, boolean flagged, boolean seen, boolean answered,
            boolean deleted) {
		// look up the message the server reported and store its flags
    		Email msg = 
    				(fetch_uid != -1) ? getMessageByUID(fetch_uid) :
                        getMessageByServerSequence(seq);
    		if (msg == null) {
    			logWarning(", message " + seq + " not found; was it deleted?");
    		} else {
    			int uid = (int)msg.getUid();
                if (fetch_uid != -1 && fetch_uid != uid) {
                    // We have the message in the wrong place in the database
                    logWarning(", ***** Inconsistent uid, expected "
                            + uid + ", but is actually " + fetch_uid);
                    uidMap.invalidate();
                } else {
        			if (logger.isFinerLoggable) {
        				logger.finer(getProcessName() +", setting flags for msg " +
        						seq + " (calc uid = " + uid + ")");
        			}
        			boolean listUpdate = (seen != msg.isRead() ||
        					deleted != msg.isDeleted());
        			try {
        				msg.setRead(seen);
        				msg.setAnswered(answered);
        				msg.setDeleted(deleted);
        				msg.setFlagged(flagged);
        				if (listUpdate) {
        				    mailFolder.setSyncKey("0");
        				    mailFolder.update("syncKey");
        					syncListener.onMailChanged(msg);		
        				}
        				msg.setLastSyncedFlags(msg.getFlags());
        				msg.save();
        			} catch (ActiveRecordException e) {
        				logWarning(", ActiveRecordException setting flags: ", e);
        			}
                }
    		}
    }
    
    /**
     * Get the message at the specified server location, using the UID mapping
     */
    Email getMessageByServerSequence(int seq) {
        // A negative entry in the map means the position has no known UID, and null is returned
        // without querying.
        int uid = this.uidMap.get(seq);
        if (uid < 0)
            return null;
        return getMessageByUID(uid);
    }

    /**
     * Get the stored message with the specified UID
     */
    Email getMessageByUID(int uid) {
        // A database error is logged and treated like a missing message.
        try {
            Email msg = ActiveRecord.findFirst(this.mailFolder.folderEntries.sqlAll(Email.class).where("uid = ?", uid));
            return msg;
        }
        catch (ActiveRecordException e) {
            logWarning(", getting message (uid = " + uid + ")", e);
            return null;
        }
    }
    
    /**
     * Get the message at the specified server location, ignoring the UID mapping.
     * The position is never resolved, so this currently always returns null.
     */
    Email getMessageByServerSequenceWithoutUidMap(int seq) {
        
        int ourMsg = -1;
        if (ourMsg < 0)
            return null;
        try {
            Email msg = ActiveRecord.findFirst(this.mailFolder.folderEntries.sqlAll(Email.class).orderBy("uid ASC").offset(ourMsg - 1));
            return msg;
        }
        catch (ActiveRecordException e) {
            return null;
        }
    }

    /**
     * Start a thread to run this.
     */
    @Override
    public void start() {
        // Starts only one thread per instance. The finally block deregisters the folder from the
        // transport even if run() throws.
        if (null == thread) {
            final ImapSyncStateMachine session = this;
            Runnable transportRunnable = new Runnable() {
                public void run() {
                    try {
                        session.logWarning(", Execution started");
                        session.run();
                    }
                    finally {
                        transport.deregister(mailFolder);
                        session.logWarning(", Execution completed");
                    }
                }
            };
            thread = new Thread(transportRunnable);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }
    
    /**
     * Creates a sync state machine for the given folder.
     */
    static ImapSyncStateMachine newInstance(ShutdownPreventer shutdownPreventer, 
            ImapTransport imapTransport, ImapFolder folder, SyncListener syncListener) {
        // A null listener is reported as fatal but construction still goes ahead. The account
        // comes from the folder. setMessageFolder here only sets the folder, because no observer
        // exists yet.
        if (syncListener == null) {
            logger.warning("Got null sync Listener!");
            RdxReport.ReportAppFatal(new NullPointerException());
        }
        
        ImapSyncStateMachine m = new ImapSyncStateMachine(syncListener, shutdownPreventer, 
                                                          imapTransport, folder.getAccount(), folder);
        m.setMessageFolder(folder);
        return m;
    }
    
    /** {@inheritDoc} */
    public SyncableEmailFolder getFolder() {
        // Returns the current folder object, which may be a reloaded copy of the one passed to
        // newInstance.
        return mailFolder;
    }
    
    public SyncListener getSyncListener()
    {
        return syncListener;
    }
    
    /**
     * The id includes the folder id, so each folder's session holds and ends its own power
     * activity without affecting others.
     */
    private static String getPowerID(EmailFolder mailFolder) {
        return ImapTransport.class.getName() + "-imapsync-" + mailFolder.getId();
    }

    /**
     * Records the start time used by powerActivityProgress and asks for a 900000 ms (15 minute)
     * hold.
     */
    void powerActivityStart() throws ShutdownPreventerException {
        powerActivityStartTime = System.currentTimeMillis();
        shutdownPreventer.powerActivityStart(getPowerID(mailFolder), 900000);
    }
    
    /** {@inheritDoc} */
    public void powerActivityEnd() {
        shutdownPreventer.powerActivityEnd(getPowerID(mailFolder));
    }
    
    /** {@inheritDoc} */
    public void powerActivityProgress() throws ShutdownPreventerException {
        // For example, with a start at 0, a call at 400000 does nothing, while one at 450001
        // extends the hold by 900000 ms and restarts the count. A clock that jumped backwards also
        // triggers an extension.
        long now = System.currentTimeMillis();
        // now < powerActivityStartTime: the clock went backwards
        // now > powerActivityStartTime + POWER_ACTIVITY_RENEWAL_DURATION: extend before the activity times out
        if (now < (powerActivityStartTime) || now > (powerActivityStartTime + POWER_ACTIVITY_RENEWAL_DURATION)) {
            powerActivityStartTime = now;
            shutdownPreventer.powerActivityExtend(getPowerID(mailFolder), 900000);
        }
    }
    
    /**
     * Passes the wake time through to the transport, keyed by this folder.
     */
    void scheduleIdleWakeup(long target_wakeup)
    {
        transport.scheduleIdleWakeup(mailFolder, target_wakeup);
    }
    
    /**
     * Writes only when the flag is not set yet, so repeated login failures cause one database
     * update; a failed update is only logged.
     */
    private void setLoginFailed() {
        // Only update if not already set
        if (!acct.isLoginFailed()) {
            acct.setLoginFailed(true);
            try {
                acct.update("loginFailed");
            }
            catch (ActiveRecordException e) {
                logger.warning("loginFailed", e);
            }
        }
    }
    
    /*
     * Maps an exception class to the folder status, retry and logging behaviour.
     */
    private static class ExceptionToExceptionInfo
    {
        /**
         * One row of exceptionMap: the class to match, the status text, the status code, and
         * whether to retry, log a stack trace or count it as a connectivity issue.
         */
        ExceptionToExceptionInfo(Class<?> a_class, String a_message, int a_code, int a_retryType, int a_logType, int a_issueType)
        {
            exceptionClass = a_class;
            message = a_message;
            code = a_code;
            retryType = a_retryType;
            logType = a_logType;
            issueType = a_issueType;
        }
        final Class<?> exceptionClass;
        final String message;
        final int code;
        final int retryType;
        final int logType;
        final int issueType;
    }
    
    /**
     * Always stores the text and notifies the listener of the folder status. onSyncStatus fires
     * only when the code changes. With includeTime the text becomes, for example, "network timeout
     * at " followed by the formatted current time.
     */
    void setFolderStatus(int code, final String folderStatusMessage, boolean includeTime)
    {
        String when = DateFormatter.timestampToString(System.currentTimeMillis());
        String str = includeTime ? folderStatusMessage + " at " + when : folderStatusMessage;
        logWarning(", setting syncStatus: " + str);
        mailFolder.setSyncStatus(str);
        try
        {
            mailFolder.update("syncStatus");
        }
        catch (ActiveRecordException e)
        {
            logWarning(", Error setting syncStatus", e);
        }
        syncListener.onFolderSyncStatusChanged(mailFolder);
        int oldStatus = status;
        if (code != oldStatus)
        {
            status = code;
            syncListener.onSyncStatus(mailFolder, code);
        }
        
    }
    
    /**
     * Retry types read by run(): RETRY_NOT_OK gives up for good, RETRY_LATER has the transport
     * reschedule after the error.
     */
    private static final int RETRY_NOT_OK = 0;
    private static final int RETRY_LATER = 2;
    
    private static final int LOG_NONE = 0;
    private static final int LOG_DETAILS = 1;
    
    private static final int NORMAL_ISSUE = 0;
    private static final int CONNECTIVITY_ISSUE = 1;
    
    /**
     * The first match in order wins because matching uses isAssignableFrom. UnknownHostException,
     * SocketTimeoutException and SSLHandshakeException are IOException subclasses and come before
     * the IOException row; a SocketTimeoutException, for example, gives "network timeout" rather
     * than "I/O error". New subclasses must go above their base class.
     */
    private static ExceptionToExceptionInfo exceptionMap[] = 
        { new ExceptionToExceptionInfo(UnknownHostException.class, "unknown host", SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(SyncLoginException.class, "login error", SYNC_LOGIN_FAILED, RETRY_NOT_OK, LOG_NONE, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(SocketTimeoutException.class, "network timeout", SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(SSLHandshakeException.class, "certificate error", SYNC_FATAL_ERROR, RETRY_NOT_OK, LOG_NONE, NORMAL_ISSUE),
          new ExceptionToExceptionInfo(SyncLoginDisabledException.class, "login disabled", SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, NORMAL_ISSUE),
          new ExceptionToExceptionInfo(SyncConnectionClosedException.class, "connection closed", SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, NORMAL_ISSUE),
          new ExceptionToExceptionInfo(SyncTimeoutException.class, "sync timeout", SYNC_WAIT_RETRY, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(SyncRetryLimitExceededException.class, "retry limit exceeded", SYNC_FATAL_ERROR, RETRY_LATER, LOG_NONE, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(SyncFailedException.class, "sync failed", SYNC_FATAL_ERROR, RETRY_NOT_OK, LOG_DETAILS, NORMAL_ISSUE),
          new ExceptionToExceptionInfo(IOException.class, "I/O error", SYNC_WAIT_RETRY, RETRY_LATER, LOG_DETAILS, CONNECTIVITY_ISSUE),
          new ExceptionToExceptionInfo(ShutdownPreventerException.class, "powerd error", SYNC_WAIT_RETRY, RETRY_LATER, LOG_DETAILS, NORMAL_ISSUE),

        };
    
    /**
     * Finding a match also sets the folder status to that entry's code and message with the time,
     * so each lookup updates the status. Returns null when no row matches.
     */
    private ExceptionToExceptionInfo findExceptionInExceptionMap(Exception e)
    {
        for (ExceptionToExceptionInfo t : exceptionMap)
        {
            if (t.exceptionClass.isAssignableFrom(e.getClass()))
            {
                setFolderStatus(t.code, t.message, true);
                return t;
            }
        }
        return null;
    }
    
    /**
     * Called when an exception occurred during synchronization.
     */
    @Override
    protected void onSyncException(Exception e)
    {
        // A full stack trace is logged only for unmapped exceptions or LOG_DETAILS rows; the
        // others get a single line with the class name and message.
        syncException = e;
        ExceptionToExceptionInfo t = findExceptionInExceptionMap(e);
        if (t == null || t.logType == LOG_DETAILS)
            logWarning(", syncException: ", e); //So we can see the stack trace in the log
        else
            logWarning(", syncException: " + e.getClass().getSimpleName() + " " + e.getMessage());
    }
    
    /**
     * Called when synchronization ended without an exception.
     */
    @Override
    protected void onSyncCompleted()
    {
        // When folder-list work or queued requests remain, the status becomes "Stopped" without
        // marking the folder synced; otherwise the folder is stamped as synced and reported as
        // completed.
        syncException = null;
        syncRetryCount = 0;
        if (mailFolder.isFolderListNeeded() || hasRequests())
        {
            setFolderStatus(SYNC_OFFLINE_MANUAL, "Stopped", true);
            logWarning(", sync stopped successfully.");
        }
        else
        {
            try
            {
                markFolderSynced();
            }
            catch (SyncFailedException e)
            {
                logWarning(", Unable to mark folder synced", e);
            }
            setFolderStatus(SYNC_OFFLINE_MANUAL, "Sync completed", true);
            logWarning(", sync finished successfully.");
        }
    }
    
    /**
     * Runs the sync, retrying or rescheduling depending on the exception thrown.
     */
    @Override
    public void run() 
    {
        // After each attempt: an intentional stop or a clean finish ends the loop. An unmapped or
        // RETRY_NOT_OK exception ends it as unrecoverable. A RETRY_LATER exception asks the
        // transport to reschedule and ends it.
        while (syncRetryCount++ < MAX_SYNC_RETRY_COUNT) {
            syncException = null;
            if (syncRetryCount > 1)
                logWarning(", this try #" + syncRetryCount);
            runUntilSomethingBadHappens();
            if (stop) {
                logWarning(", intentionally stopped");
                // Don't reschedule sync - this was an intentional stop
                break;
            }

            if (null == syncException) { 
                logWarning(", quitting with no exception");
                break;
            }
            
            ExceptionToExceptionInfo t = findExceptionInExceptionMap(syncException);
            if (null == t) {
                logWarning(", unknown unrecoverable error");
                break;
            }
            
            if (t.retryType == RETRY_NOT_OK)
            {
                logWarning(", unrecoverable error");
                break;
            }

            if (t.retryType == RETRY_LATER)
            {
                logWarning(", recoverable error, scheduling retry later");
                transport.rescheduleAfterError(mailFolder);
                break;
            }
        }
        
        // If an exception is still set, syncing failed and we give up for now or for good.
        if (null != syncException)
        {
            // Unmapped or RETRY_NOT_OK failures set a fatal status and go to the listener's
            // onError; retry-later failures are rescheduled with their mapped status. Either way,
            // every queued request is then failed with the same exception.
            ExceptionToExceptionInfo t = findExceptionInExceptionMap(syncException);
            if (t == null || t.retryType == RETRY_NOT_OK)
            {
                // unrecoverable errors, don't automatically retry again
                logWarning("giving up permanently");
                if (t == null)
                    setFolderStatus(SYNC_FATAL_ERROR, "Exception", true);
                else
                    setFolderStatus(t.code, t.message, true);
                syncListener.onError(syncException);
            }
            else
            {
                logWarning("giving up for now, scheduling retry");
                transport.rescheduleAfterError(mailFolder);
                setFolderStatus(t.code, t.message, true);
            }
            reportErrorsForPendingRequests(syncException);
        }
    }
    
    /**
     * Logging helpers prefix each message with the thread's process name so lines from different
     * folder sessions can be told apart.
     */
    private void logInfo(String string) {
        logger.info(getProcessName() + string);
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
     * Wakes the session when the resume comes more than 10 minutes after idleReadStart, or before
     * it when the clock moved back. For example, a resume 11 minutes after the mark gives 660000
     * ms, which is above 600000, so attention() is called.
     */
    public void onPowerResume()
    {
        long elapsedSinceIdle = System.currentTimeMillis() - idleReadStart;
        // Trigger attention() if we came out of sleep more than 10 minutes past the mark - it indicates
        // that the server may have gone offline.
        if ((idleReadStart != 0) && ((elapsedSinceIdle < 0) || (elapsedSinceIdle > 10*60*1000))) {
            attention();
        }
    }

    public boolean stopped() {
        return this.stop;
    }

    /**
     * Asks whichever client is current, which is the WAN client while idling there.
     */
    public boolean isConnectedOnWifi() {
        return protocolClient.isConnectedOnWifi();
    }
    
    /**
     * Treats a missing connection state as WAN unavailable, matching the check in runIdleOnWAN.
     */
    private boolean isWANEnabled() {
        final ConnectionState connectionState = getConnectionState();
        return connectionState != null && connectionState.isWanEnabled();
    }
}
