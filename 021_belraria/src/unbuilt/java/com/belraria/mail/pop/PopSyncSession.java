/*
 * Runs one background synchronisation pass of a POP folder and decides when the next one happens.
 * run() connects, logs in and calls sync(). sync() lists the server's messages, maps them by UID
 * and reconciles them with the folder. It then downloads headers and bodies of new mail, finishes
 * partly loaded mail and removes flagged local mail. Between body downloads it serves load
 * requests queued by addLoadRequest(), using the UID map that sync() stores in servMsgUIDMap.
 * Completion schedules the regular sync; handleException() picks a retry, a fatal status or a
 * listener error, and both paths set stop so run() ends.
 */
package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.EmailHost;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.exceptions.AccountUnavailableException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.exceptions.SyncRetryLimitExceededException;
import com.belraria.mail.transports.MessagePartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

public class PopSyncSession extends PopSession
{
    protected PopFolder emailFolder;

    protected Thread thread;

    protected SyncListener listener;

    protected ShutdownPreventer shutdownPreventer;

    protected int status;

    /**
     * Checked by addLoadRequest() so an email whose id is in this set is not queued again.
     */
    protected Set<Integer> requstedIds;

    /**
     * Queue of user body-load requests, drained head first by processLoadRequest(); it is
     * synchronized so that additions from other threads during a sync are safe.
     */
    protected List<LoadRequest> requestedEmails;
	
	/**
	 * Holds the transport's own cache object, so UIDs added or deleted here are visible through
	 * the transport.
	 */
	protected UIDMap uidCache;

    /**
     * Only a LIST error whose whole text matches this pattern becomes AccountUnavailableException;
     * the captured minutes are not read, and the retry delay is fixed in handleException().
     */
    private static final Pattern WindowsLiveAcctUnvailablePattern = Pattern.compile("-ERR login allowed only every ([0-9]{1,2}) minutes");

    /**
     * Keyed by server UID; set at the start of sync() and read by every body fetch, so body
     * loading is only valid after fetchEmailUIDs() has run.
     */
    Map<String, MessageInfo> servMsgUIDMap;

    PopSyncSession(PopTransport transport, SyncableEmailFolder folder, SyncListener listener, ShutdownPreventer preventer)
    {
        super(transport, folder.getAccount(), null);
        emailFolder = (PopFolder) folder;
        this.listener = listener;
        // Initial status code is 1, the same code setSyncStatus() uses for "Stopped", so a later
        // "Stopped" update does not fire onSyncStatus.
        status = 1;
        requstedIds = new HashSet<Integer>();
        requestedEmails = Collections.synchronizedList(new ArrayList<LoadRequest>());
        shutdownPreventer = preventer;
		uidCache = transport.uidCache;
    }

	public boolean attention(Thread processThread)
    {
		return true;
    }
    
    public PopFolder getEmailFolder()
    {
        return emailFolder;
    }

    class LoadRequest
    {
        Email email;

        MessagePartListener listener;

        LoadRequest(Email email, MessagePartListener listener)
        {
            this.email = email;
            this.listener = listener;
        }
    }

    /**
     * Only queues the request; it is served at the next point where fetchNewEmails() or
     * fetchEmailBody() drains the queue.
     */
    public void addLoadRequest(Email email, MessagePartListener listener)
    {
        if (!requstedIds.contains(email.getId()))
        {
            requestedEmails.add(new LoadRequest(email, listener));
        }
    }

    public void run()
    {
        // The account name is used only when INFO logging is on; otherwise the name is
        // "domain-id", or just the id when the domain is empty.
        String safeName;
        if (isLoggable(Level.INFO))
        {
            safeName = acct.getName();
        }
        else
        {
            safeName = acct.getAccountDomain();
            if (safeName.length() == 0) safeName = acct.getIdAsString();
            else safeName += '-' + acct.getIdAsString();
        }
        // hashCode() % 1000 can be negative, so the suffix ranges from -999 to 999.
        setProcessName(safeName + ':' + emailFolder.getName() + " (" + (hashCode() % 1000) + ')');

        // allow people to call stop before run gets called
        while (!stop)
        {
            listener.onSyncStarted(emailFolder);
            logInfo("Sync process started...");

            try
            {
                // Order matters: sync() needs a logged-in client, and onComplete() runs only when
                // every step succeeded.
                connect();
                login();
                sync();
                onComplete();

            }
            catch (Throwable ex)
            {
                // Catches Throwable so that any failure still reaches quit(), onSyncStopped and
                // close() in the finally block.
                handleException(ex);
            }
            finally
            {
                try
                {
                    // Under POP3, messages marked by DELE during sync() are only removed when the
                    // session quits, so this call is what applies the deletions.
                    quit();
                }
                catch (Exception e)
                {
                    logWarning("Error in quitting POP session: " + e);
                }

                listener.onSyncStopped(emailFolder);
                if (protocolClient != null)
                {
                    protocolClient.close();
                }
            }
        }
    }

    /**
     * The timeout is 900000 ms, which is 15 minutes.
     */
    void startPowerManagement() throws ShutdownPreventerException
    {
        //prevent shutdown from killing sync session.
        //if anything happens and we get stucked, shutdown will be performed after this timeout.
        shutdownPreventer.powerActivityStart(getPowerId(), 900000 /*timeout in ms*/);
    }

    void endPowerManagement()
    {
        shutdownPreventer.powerActivityEnd(getPowerId());
    }

    /**
     * Built from the class name and account id so that start and end use the same key; all
     * sessions of one account share it.
     */
    String getPowerId()
    {
        return new StringBuilder(getClass().getName()).append("-mailsync-").append(acct.getId()).toString();
    }

    /**
     * Runs only after sync() returns normally; it schedules the next regular sync, saves the last
     * sync time and clears the out-of-sync flag. It also resets the transport's retry interval and
     * sets stop so run() does not loop again.
     */
    void onComplete()
    {
        scheduleRegularSync();
        setSyncStatus("Stopped", 1);
        try
        {
            emailFolder.setLastSyncTimeMillis(System.currentTimeMillis());
            emailFolder.setOutOfSync(false);
            // Only the named columns are written to storage.
            emailFolder.update(new String[] { "lastSyncTimeMillis", "flags" });
        }
        catch (ActiveRecordException e)
        {
            logWarning("Unable to update last sync time");
        }
        transport.resetRetryInterval();
        stop = true;
        logInfo("sync completed.");
    }

    /**
     * IOException (except SSL handshake failures) and ShutdownPreventerException schedule a retry
     * unless the retry limit is reached. Other cases set a status, and only login and certificate
     * errors reach listener.onError. Whatever the branch, stop is set at the end.
     */
    void handleException(Throwable ex)
    {
        EmailHost host = acct.getHost();

        // first, show appropriate message
        if (shouldScheduleSync(ex))
        {
            // check to see if we've reached the retry limit
            if (doesRetryLimitReach(ex))
            {
                logWarning("reached maximum retry time=21600000 after failure '"
                        + ex.getMessage() + "'.  Can no longer retry for syncing " + acct.getName() + ":"
                        + emailFolder.getName());
                setSyncStatus("Fatal error", 7);
                // The cast succeeds because only IOException or ShutdownPreventerException reach
                // this branch.
                logWarning("POP retry limit exceeeded", new SyncRetryLimitExceededException((Exception)ex));
            }
            else
            {
                // log the error and schedule a retry sync
                scheduleRetrySync(ex);
                setSyncStatus("Stopped", 1);
            }
        }
        else if (ex instanceof AccountUnavailableException)
        {
            // the server limits how often login is allowed;
            // retry 5 minutes later
			int retryTime = 300000;
			// The account-unavailable case gets a fixed 300000 ms delay and does not use the
			// transport's retry interval.
			transport.scheduleSync(acct, retryTime);
            setSyncStatus("Stopped", 8);
        }
        else if (ex instanceof SyncLoginException)
        {
            logWarning("failed to login to " + host.getHostName(), ex);
            setSyncStatus("Login error", 6);
            listener.onError(ex);
        }
        else if (ex instanceof SSLHandshakeException)
        {
            logWarning("certificate error: ", ex);
            setSyncStatus("Certificate error", 7);
            listener.onError(ex);
        }
        else
        {
            logWarning("fatal error: ", ex);
            setSyncStatus("Fatal error", 7);
        }
        stop = true;
    }

    private boolean shouldScheduleSync(Throwable e)
    {
        // SSLHandshakeException is a subclass of IOException, so it has to be excluded here to
        // reach its own branch in handleException().
        return (e instanceof IOException && !(e instanceof SSLHandshakeException))
                || (e instanceof ShutdownPreventerException);
    }

    private boolean doesRetryLimitReach(Throwable e)
    {
        // The limit is 21600000 ms, which is six hours; once the next retry delay reaches it, no
        // more retries are scheduled.
        if (transport.peekNextRetryTime() >= 21600000)
        {
            return true;
        }
        return false;
    }

    private void scheduleRegularSync()
    {
        // Multiplying by a long literal keeps the product in long; for example, 15 minutes gives
        // 900000 ms, and 0 falls back to 1800000 ms (30 minutes).
        long scheduleTime = acct.getSyncFrequencyMins() * 60000l;
        scheduleTime = scheduleTime == 0 ? 1800000L : scheduleTime;
        // Schedule the next sync
        this.transport.scheduleSync(acct, scheduleTime);
    }

    private void scheduleRetrySync(Throwable e)
    {
        int retryTime = transport.getNextRetryTime();
        logWarning("Sync will retry in " + (double) retryTime / 60000.0 + " minutes due to exception", e);
        transport.scheduleSync(acct, retryTime);
    }

    /**
     * Power management wraps the whole pass, and endPowerManagement() runs in the finally even
     * when a step throws.
     */
    void sync() throws IOException, SyncFailedException, ShutdownPreventerException
    {
        startPowerManagement();
        try
        {
            setSyncStatus("Syncing...", 2);
            Map<Integer, MessageInfo> servMsgNumMap = listEmails();
            // Must be assigned before fetchNewEmails(), loadMissingPartsEmails() or
            // processLoadRequest(), which all look emails up in this map.
            servMsgUIDMap = fetchEmailUIDs(servMsgNumMap);
            EmailReconcilationHandler handler = new EmailReconcilationHandler(this, emailFolder, servMsgUIDMap);
            handler.execute();
            List<MessageInfo> newMsgInfos = handler.getNewMessages();
            fetchNewEmails(newMsgInfos);
            loadMissingPartsEmails();
            // Runs after new mail is fetched, using the same UID map to find each flagged email's
            // message number for DELE.
            handleLocalDeletedMessages(servMsgUIDMap);
            new DeleteOutdatedEmailHandler(emailFolder, listener).execute();
        }
        finally
        {
            endPowerManagement();
        }
    }

    private Map<Integer, MessageInfo> listEmails() throws IOException, SyncFailedException
    {
        ListCommandHandler handler = new ListCommandHandler(protocolClient);
        handler.execute();
        if (!handler.isOk())
        {
            Matcher m = WindowsLiveAcctUnvailablePattern.matcher(handler.result);
            // matches() needs the whole response to fit the pattern; any other failure becomes a
            // general SyncFailedException.
            if (m.matches())
            {
                throw new AccountUnavailableException(handler.result);
            }
            throw new SyncFailedException("Faied to get a list of emails: " + handler.result);
        }
        return handler.getMessagesInfo();
    }

    private Map<String, MessageInfo> fetchEmailUIDs(Map<Integer, MessageInfo> msgNumMap) throws IOException, SyncFailedException
    {
        UidlCommandHandler handler = new UidlCommandHandler(protocolClient, msgNumMap);
        handler.execute();
        if (!handler.isOk())
        {
            throw new SyncFailedException("Failed to get UIDL result: " + handler.result);
        }
        return handler.getMessageUIDMap();
    }

    private void processLoadRequest() throws IOException, SyncFailedException
    {
        // The queue is checked again after each request, so requests added while one is being
        // served are handled in the same call.
        while (!requestedEmails.isEmpty())
        {
            LoadRequest req = requestedEmails.remove(0);
            MessageInfo info = getMessageInfo(servMsgUIDMap, req.email);
            if (info == null)
            {
                // A request whose UID is not on the server is dropped, and its listener is not
                // called.
                logWarning("No information to load email body for email with UID=" + req.email.getServerId());
            }
            else
            {
                fetchEmailBody(info, req.email);
                req.listener.onMailLoaded(req.email);
            }
        }
    }

    private void fetchNewEmails(List<MessageInfo> newMsgs) throws IOException, SyncFailedException
    {
        logFine("Loading emails' header...");
        boolean isDateInOrder = true;
        // Adding 900000 to this value gives Long.MAX_VALUE minus one, so the first comparison
        // cannot overflow and the first email never marks the list out of order.
        long lastTimestamp = 9223372036853875806L;
        int lookbackCnt = 0;
        int totCnt = 0;

        for (MessageInfo info : newMsgs)
        {
            // process load request from user
            if (!requestedEmails.isEmpty() && (totCnt++ % 5) == 0)
            {
                processLoadRequest();
            }

            LoadHeaderHandler handler = new LoadHeaderHandler(this, info);
            handler.execute();
            if (!handler.isOk())
            {
                // A failed header load is skipped and does not count toward the lookback limit.
                continue;
            }

            Email email = handler.getNewEmail();
            // A null email means the handler did not create a new record, so the order check,
            // cache and lookback count are left unchanged.
            if (email != null)
            { // newly created email
                if (isDateInOrder)
                {
                    long timestamp = email.getTimeStamp();
                    // The list counts as in order while each new email is at most 15 minutes newer
                    // than the one before it; one larger jump switches to the looser stop
                    // threshold for the rest of the loop.
                    if (timestamp > lastTimestamp + 900000L)
                    {
                        isDateInOrder = false;
                        logFine("emails are not ordered in date.  Found email at " + totCnt + " position not in order.");
                    }
                    lastTimestamp = timestamp;
                }
                
                // The UID is cached even when the email falls outside the sync-back window and is
                // deleted below.
                uidCache.addUID(email.getServerId(), email.getTimeStamp());

                // if not before sync preference
                if (!handler.isBeyondSyncBackTime())
                {
                    logFiner(this.processName + ", new POP message created: " + totCnt);

                    // get the message body
                    fetchEmailBody(email);

                    listener.onNewMail(emailFolder, email);
                    listener.onFolderSyncStatusChanged(emailFolder);
                    // Resetting here means only consecutive out-of-range emails count toward the
                    // stop threshold.
                    lookbackCnt = 0;
                }
                else
                {
                    try
                    {
                        // Mail older than the sync-back window is created and then deleted, so its
                        // body is never downloaded.
                        email.delete();
                    }
                    catch (ActiveRecordException e)
                    {
                        logWarning("", e);
                    }
                    lookbackCnt++;
                }
            }
            if (shouldStop(isDateInOrder, lookbackCnt))
                break;
        }
    }

    // if emails are in order (by date) then we stop once the threshold
    // of emails out of the date range is reached.
    // Otherwise, a larger threshold is used to avoid going through all mails.
    private boolean shouldStop(boolean isDateInOrder, int lookbackCnt)
    {
        // Example: with dates in order, 50 out-of-range emails in a row end the header loop; once
        // the order is broken, it takes 100.
        return stop
                || (isDateInOrder && lookbackCnt >= 50)
                || (!isDateInOrder && lookbackCnt >= 100);
    }

    private void loadMissingPartsEmails() throws IOException, SyncFailedException
    {
        List<ActiveRecordSlice> sliceList;
        try
        {
            // Loads only the serverId column of emails still marked not fully loaded, then tries
            // each body again; fetchEmailBody() returns at once if stop is set.
            sliceList = ActiveRecord.find(emailFolder.folderEntries.sqlAll(Email.class)
                    .slices(new Object[] { "serverId" }).where("fullyLoaded=?", new Object[] { false }));
            for (ActiveRecordSlice slice : sliceList)
            {
                Email msg = (Email) slice.getRecord();
                fetchEmailBody(msg);
            }
        }
        catch (ActiveRecordException e)
        {
            logWarning("Failed to delete emails: " + e);
        }
    }

    private MessageInfo getMessageInfo(Map<String, MessageInfo> serverMsgInfos, Email em)
    {
        return serverMsgInfos.get(em.getServerId());
    }

    private void fetchEmailBody(Email email) throws IOException, SyncFailedException
    {
        logFine("Loading emails' body...");
        // Pending user requests are served before this email, so an interactive request waits for
        // at most one body download.
        if (stop) return;
        if (!requestedEmails.isEmpty())
        {
            processLoadRequest();
        }
        MessageInfo info = getMessageInfo(servMsgUIDMap, email);
        if ( info == null )
        {
            logWarning("No information to load email body for email with UID="+email.getServerId());
        }
        else
        {
            fetchEmailBody(info, email);
        }
    }

    private void fetchEmailBody(MessageInfo info, Email email) throws IOException, SyncFailedException
    {
        // Already loaded emails cost no server command, so calling this again for the same email
        // is harmless.
        if (!email.isFullyLoaded())
        {
            LoadBodyHandler handler = new LoadBodyHandler(this, info, email);
            handler.execute();
        }
    }

    private void handleLocalDeletedMessages(Map<String, MessageInfo> servMsgUIDMap)
    {
        List<ActiveRecordSlice> sliceList;
        try
        {
            // Selects folder emails whose flag bit 8 is set and reads only their serverId column.
            sliceList = ActiveRecord.find(emailFolder.folderEntries.sqlAll(Email.class)
                    .slices(new Object[] { "serverId" }).where("((flags & (1<<8)) != 0)", new Object[0]));
            logFiner("flag check for " + emailFolder.getName() + ", changed: " + sliceList.size());
            for (ActiveRecordSlice slice : sliceList)
            {
                Email msg = (Email) slice.getRecord();
                // Without delete-from-server, the records are kept and only reported to the
                // listener.
                if (acct.isDeleteFromServer())
                {
                    String uid = (String) slice.getField("serverId");
                    if (servMsgUIDMap.containsKey(uid))
                    {
                        MessageInfo info = servMsgUIDMap.get(uid);
                        logInfo("Deleting email (UID=" + info.msgUID + ") from POP server");
                        // DELE takes the server message number from this session's LIST, not the
                        // UID, so the map must be the one fetched in this same session.
                        SimpleCommandHandler handler = new SimpleCommandHandler(protocolClient, "DELE " + info.msgNum);
                        handler.execute();
                        if (!handler.isOk())
                        {
                            // A failed DELE is only logged; the local record and the cached UID
                            // are still removed.
                            logFine("message not on server: " + handler.result);
                        }
                    }
					
					uidCache.deleteUID(msg.getServerId());
                    msg.delete();
                }
                listener.onDeletedMail(emailFolder, msg);
            }
        }
        catch (ActiveRecordException e1)
        {
            logWarning("Failed to delete emails: " + e1);
        }
        catch (IOException e)
        {
            logWarning("Failed to delete emails: " + e);
        }
    }

    /**
     * The text is saved and reported on every call, but onSyncStatus fires only when the code
     * changes: for example, 2 followed by 1 fires it, while two calls with 1 in a row fire it once
     * at most.
     */
    void setSyncStatus(String statusText, int statusCode)
    {
        try
        {
            emailFolder.setSyncStatus(statusText);
            emailFolder.update(new String[] { "syncStatus" });
            listener.onFolderSyncStatusChanged(emailFolder);
        }
        catch (ActiveRecordException e)
        {
            logWarning("Unable to persist sync status: " + e.getMessage());
        }

        int oldStatus = status;
        if (statusCode != oldStatus)
        {
            status = statusCode;
            if (listener != null)
            {
                listener.onSyncStatus(emailFolder, status);
            }
        }
    }

    /**
     * Server-side data for one message from LIST and UIDL; msgNum is the number DELE needs, and
     * instances sort by msgNum, ascending.
     */
    class MessageInfo implements Comparable<MessageInfo>
    {
        int msgNum;

        String msgUID;

        int msgSize;

        public MessageInfo()
        {
        }

        public int compareTo(MessageInfo other)
        {
            if (this.msgNum < other.msgNum)
            {
                return -1;
            }
            else if (this.msgNum == other.msgNum)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

    }

}
