/*
 * Runs the mail service: it takes service requests and transport callbacks, keeps shared
 * per-folder sync status and per-account sync-announcement state, and serves account and folder
 * queries. Transport events such as new, read or deleted mail, folder and collection changes, and
 * sync start and stop arrive in the private on* handlers. These handlers queue delayed record or
 * class refresh notifications, update the smart folders, tell the new-mail notifier about unread
 * counts, or message the accounts service. Connection changes are passed to every transport in the
 * transports map. A Baton object lets one thread at a time own a shared token, with a timed forced
 * takeover.
 */
package com.belraria.mail;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasItem;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.ImapFolder;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.MailTransportMessage;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer,
SecurityPolicyManager, ConnectionStateProvider {
    /**
     * onSyncStarted and onSyncStopped send through this static reference rather than through this,
     * so it must be set before either of them runs.
     */
    static MailService service = null;

    /**
     * Stores active mail transports.
     */
    HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();

    /**
     * Keeps a transport's status - folderId, status.
     */
    HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();

    /**
     * Accounts whose sync start was announced; the value tells whether the
     * sync stop was announced too.
     */
    HashMap<Long, Boolean> alreadyNotifiedAccounts = new HashMap<Long, Boolean>();
    
    /**
     * keeps track of the last status of internet connection available for the device
     * null = never called before
     */
    ConnectionState lastConnectionState = null;

    /**
     * When non-null, emailTableCallback answers on this message; while null, table changes produce
     * no response.
     */
    ServiceMessage localAccountMessage = null;
    
    /**
     * updateSmartFolders skips any of these that is null, but emailTableCallback dereferences
     * unreadFolder and flaggedFolder unchecked, so both must be set whenever localAccountMessage
     * is.
     */
    InboxesEmailFolder allInboxesFolder = null;
    UnreadEmailFolder unreadFolder = null;
    FlaggedEmailFolder flaggedFolder = null;

    /**
     * Default signature, set from the localized strings.
     */
    String defaultSignature = "";

    /**
     * Value to display for Gmail accounts.
     */
    String gmailLocalized = "Gmail";

    /**
     * Whether a restore has already been completed.
     */
    private boolean restoreCompleted = false;

    /**
     * Created lazily by setFolderViewedTimestamp or registerForNotifications; while it is null,
     * the mail handlers skip their unread-count updates.
     */
    private NewMailNotifier notificationThread = null;
    
    /**
     * Method called when the MailService gets new connection status from the ConnectionManager service
     * @param message Service message
     * @throws JSONException I've got a JSON exception
     */
    public void connectionManagerCallback(ServiceMessage message)
            throws JSONException {
    	
    	/**
    	 * Ignore Internet connection state when hosted
    	 */
    	if(ConfigRoot.isHosted()) {
    		// Returning here leaves lastConnectionState untouched, so no transport ever hears of a
    		// connection change while hosted.
    		return;
    	}
    	
    	JSONObject state = message.getJSONPayload();
    	ConnectionState newConnectionState = new ConnectionState(state);
    	
    	// don't do anything if the connection state did not change
    	if (lastConnectionState != null && (lastConnectionState == null || lastConnectionState.equals(newConnectionState))) {
    		logger.warning("MailService got new connection status, but it did not change: " + newConnectionState);
    	}else {
    		// Stored before the transports are told, so a repeat of this same state is recognized
    		// on the next callback.
    		lastConnectionState = newConnectionState;
    		
    		// if the device is NOT connected to the internet, clear any stale connections at this point
    		if(!newConnectionState.isInternetConnectionAvailable()) {
    			NetworkActivityManager.clearHttpConnections();
    		}
    		
    		// inform all transports about the connection status
    		for(MailTransport t : transports.values()) {
    			// Every transport registered at this moment gets the same state object, whether
    			// the connection came up or went down.
    			t.connectionStatusChanged(newConnectionState);
    		}
    	}
    }

    /**
     * Responds to the local account subscriber with the unread and flagged
     * smart folders.
     */
    public void emailTableCallback(SimpleMessage<DatabaseNotification> message)
            throws ActiveRecordException, LSException {
        if (localAccountMessage != null) {
            StringBuilder sb = new StringBuilder();
            sb = new StringBuilder("{\"changeList\": [");
            // Builds the text {"changeList": [unread, flagged]} by appending each record's JSON
            // straight into the builder, with the comma and closing brackets added around them.
            ActiveRecord.findByIdIntoStringBuilder(sb, UnreadEmailFolder.class, unreadFolder.getIdAsString());
            sb.append(',');
            ActiveRecord.findByIdIntoStringBuilder(sb, FlaggedEmailFolder.class, flaggedFolder.getIdAsString());
            sb.append("]}");
            localAccountMessage.respond(sb.toString());
        }
    }

    /**
     * Tells the accounts service once per account that a sync has started.
     */
    private synchronized void onSyncStarted(EmailFolder folder) {
        // A null folder is ignored; synchronized together with both onSyncStopped overloads, so
        // the check and insertion on alreadyNotifiedAccounts cannot interleave between threads.
        if (folder == null) {
            return;
        }
        try {
            EmailAccount account = folder.getAccount();
            // containsKey means an account is announced at most once: even after its stop marks it
            // TRUE, a later sync finds the key and sends no new start, since none of these methods
            // removes an entry.
            if (account != null && !alreadyNotifiedAccounts.containsKey(account.getId())) {
                // FALSE records that the start was sent and the stop is still pending; it is
                // stored before the JSON is built, so a JSONException below still counts the start
                // as sent.
                alreadyNotifiedAccounts.put(account.getId(), Boolean.FALSE);
                JSONObject syncStatus = new JSONObject();
                syncStatus.put("accountTag", account.getAccountTag());
                syncStatus.put("syncing", true);
                syncStatus.put("dataType", "EMAIL");
                service.sendMessage("palm://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), "");
                logger.warning("Starting sync for: " + account.getIdAsString());
            }
        } catch (JSONException e) {
            logger.warning("Failed to notify sync start for folder: " + folder, e);
        }
    }

    /**
     * Resolves the folder's account and delegates; the JSONException the account overload can
     * throw is caught and logged here, and a null folder does nothing.
     */
    private synchronized void onSyncStopped(EmailFolder folder) {
        try {
            if (folder != null) {
                EmailAccount account = folder.getAccount();
                onSyncStopped(account);
            }
        } catch (JSONException e) {
            logger.warning("Failed to notify sync stop for folder: " + folder, e);
        }
    }

    /**
     * Tells the accounts service that a sync has stopped, if its start was
     * announced and its stop was not yet.
     */
    private synchronized void onSyncStopped(EmailAccount account) throws JSONException {
        // Only accounts whose start was announced qualify, and flipping the flag from FALSE to
        // TRUE makes the stop message go out at most once per account.
        if (account != null && alreadyNotifiedAccounts.containsKey(account.getId())) {
            boolean stopNotificationSent = alreadyNotifiedAccounts.get(account.getId()).booleanValue();
            if (!stopNotificationSent) {
                alreadyNotifiedAccounts.put(account.getId(), Boolean.TRUE);
                JSONObject syncStatus = new JSONObject();
                syncStatus.put("accountTag", account.getAccountTag());
                syncStatus.put("syncing", false);
                syncStatus.put("dataType", "EMAIL");
                service.sendMessage("palm://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), "");
                logger.warning("Sync completed for: " + account.getIdAsString());
            }
        }
    }

    /**
     * Posts a handleSyncStatus message for the folder and clears the
     * account's login failure unless the status is 6.
     */
    private void onSyncStatus(EmailFolder folder, int status) {
        // The message is addressed to handleSyncStatus, which reads these same folder and status
        // keys back to update folderStatus.
        try {
            JSONObject payload = new JSONObject();
            payload.put("folder", folder.getId());
            payload.put("status", status);
            MailTransportMessage message = new MailTransportMessage();
            message.setMethod("handleSyncStatus");
            message.setPayload(payload);
            postMessage(message);
            // Every status except 6 clears the account's login failure reason; a status of 6
            // leaves it as it is.
            if (status != 6) {
                clearAccountLoginFailedReason(folder.getAccount());
            }
        } catch (JSONException e) {
            logger.warning("MailService.onSyncStatus()", e);
        }
    }

    /**
     * Only the folder's own record is refreshed, not the Email or EmailFolder class lists.
     */
    private void onFolderSyncStatusChanged(EmailFolder folder) {
        DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
    }

    /**
     * Refreshes the Email and EmailFolder class lists, then the three smart folders, whose counts
     * can depend on any mail change.
     */
    private void onMailChanged(Email mail) {
        DelayedNotification.notifyClassRefreshEvent(Email.class);
        DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
        updateSmartFolders();
    }

    private void onMailLoaded(Email mail) {
        onMailChanged(mail);
    }

    /**
     * Beyond the class and smart-folder refresh, this also refreshes the mail's folder record; the
     * notifier is told, with false, only about mail that is still unread.
     */
    private void onReadMail(Email mail) {
        DelayedNotification.notifyClassRefreshEvent(Email.class);
        DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
        updateSmartFolders();
        EmailFolder folder = (EmailFolder) mail.getFolder();
        if (folder != null) {
            DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
            if (notificationThread != null && mail != null && !mail.isRead()) {
                notificationThread.mailCountChanged(folder, mail, false);
            }
        }
    }

    /**
     * folder is dereferenced without a check, so callers must pass a non-null folder; false tells
     * the notifier the unread mail is gone.
     */
    private void onDeletedMail(EmailFolder folder, Email mail) {
        DelayedNotification.notifyClassRefreshEvent(Email.class);
        DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
        DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
        updateSmartFolders();
        if (notificationThread != null && mail != null && !mail.isRead()) {
            notificationThread.mailCountChanged(folder, mail, false);
        }
    }

    /**
     * The only handler that passes true to mailCountChanged, and only for unread mail with both
     * mail and folder present and a notifier running.
     */
    private void onNewMail(EmailFolder folder, Email mail) {
        DelayedNotification.notifyClassRefreshEvent(Email.class);
        DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
        DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
        updateSmartFolders();
        if (mail != null && folder != null && !mail.isRead() && notificationThread != null) {
            notificationThread.mailCountChanged(folder, mail, true);
        }
    }

    private void onMailSendCompleted(Email email) {
    }

    /**
     * Sends a sendError notification for the mail's account, preferring the
     * linked incoming account.
     */
    private void onMailSendFailed(Email email, String reason) {
        // Wrapped in a catch of Exception, so a missing folder, account or summary ends in a
        // logged warning and no notification is sent.
        try {
            EmailFolder outbox = (EmailFolder) email.getFolder();
            EmailAccount outgoingAccount = outbox.getAccount();
            EmailAccount incomingAccount = outgoingAccount.getLinkedIncomingAccount();
            // The notification names the linked incoming account when there is one; for example,
            // an outgoing account linked to incoming account 7 reports account 7, and an unlinked
            // one reports itself.
            EmailAccount acct = incomingAccount == null ? outgoingAccount : incomingAccount;
            JSONObject payload = new JSONObject();
            payload.put("type", "sendError");
            payload.put("summary", email.getSummary());
            payload.put("accountDomain", acct.getAccountDomain());
            payload.put("account", acct.getIdAsString());
            payload.put("folder", outbox.getIdAsString());
            payload.put("reason", reason);
            logger.warning("onMailSendFailed: account=" + acct.getId() + " folder=" + outbox.getId() + " reason="
                    + reason);
            sendNotification(payload.toString());
        } catch (Exception e) {
            logger.warning("SendMailListener.onSendFailed()", e);
        }
    }

    /**
     * Sends a moveError notification for the mail's account, preferring the
     * linked incoming account.
     */
    public void onMailMovedFailed(Email email, String reason) {
        // Builds the same payload as onMailSendFailed, with type moveError, and the same
        // linked-incoming-account preference.
        try {
            EmailFolder outbox = (EmailFolder) email.getFolder();
            EmailAccount outgoingAccount = outbox.getAccount();
            EmailAccount incomingAccount = outgoingAccount.getLinkedIncomingAccount();
            EmailAccount acct = incomingAccount == null ? outgoingAccount : incomingAccount;
            JSONObject payload = new JSONObject();
            payload.put("type", "moveError");
            payload.put("summary", email.getSummary());
            payload.put("accountDomain", acct.getAccountDomain());
            payload.put("account", acct.getIdAsString());
            payload.put("folder", outbox.getIdAsString());
            payload.put("reason", reason);
            logger.warning("onMailMoveFailed: account=" + acct.getId() + " folder=" + outbox.getId() + " reason="
                    + reason);
            sendNotification(payload.toString());
        } catch (Exception e) {
            logger.warning("SendMailListener.onMoveFailed()", e);
        }
    }

    /**
     * Each smart folder that is still null is skipped, so this can run before any of them are set
     * up.
     */
    private void updateSmartFolders() {
        if (allInboxesFolder != null) {
            DelayedNotification.notifyRecordChanges(InboxesEmailFolder.class, allInboxesFolder.getId());
        }
        if (flaggedFolder != null) {
            DelayedNotification.notifyRecordChanges(FlaggedEmailFolder.class, flaggedFolder.getId());
        }
        if (unreadFolder != null) {
            DelayedNotification.notifyRecordChanges(UnreadEmailFolder.class, unreadFolder.getId());
        }
    }

    /**
     * A new collection refreshes the collection class, while a changed collection below refreshes
     * its item class instead.
     */
    private void onCollectionAdded(EasCollection collection) {
        DelayedNotification.notifyClassRefreshEvent(collection.getCollectionClass());
    }

    private void onCollectionChanged(EasCollection collection) {
        DelayedNotification.notifyClassRefreshEvent(collection.getItemClass());
    }

    private void onCollectionItemChanged(EasItem item) {
        if (item != null) {
            DelayedNotification.notifyClassRefreshEvent(item.getItemClass());
            DelayedNotification.notifyRecordChanges(item.getItemClass(), item.getId());
        }
    }

    private void onCollectionItemDeleted(EasItem item) {
        if (item != null) {
            onCollectionItemDeleted(item.getItemClass(), item.getId());
        }
    }

    /**
     * A null class is ignored; otherwise both the class list refresh and the deletion of the
     * single record are queued.
     */
    private void onCollectionItemDeleted(Class<? extends ActiveRecordBase> klass, long id) {
        if (klass != null) {
            DelayedNotification.notifyClassRefreshEvent(klass);
            DelayedNotification.notifyRecordDeletion(klass, id);
        }
    }

    private void onFolderListChanged() {
        DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
        // An ActiveRecordException from checkShowInboxes is only logged, so the folder refresh
        // already queued above still goes out.
        try {
            checkShowInboxes();
        } catch (ActiveRecordException e) {
            logger.warning("ActiveRecord exception checking for new inboxes " + e);
        }
    }

    private void onLoginFailed(EmailAccount outAcct, SyncLoginException ex) {
        // The notification names the account passed in, but the transport shut down is the one for
        // its linked incoming account.
        sendLoginFailedNotification(outAcct, ex);
        shutdownTransport(outAcct.getLinkedIncomingAccount(), false);
    }

    private void onProvisionFailed(EmailAccount account) {
        sendProvisionFailedNotification(account);
        shutdownTransport(account, false);
    }
    
    /**
     * An ownership token that at most one thread holds at a time, guarded by its own monitor. A
     * thread that already owns it passes straight through, and one release frees it whatever the
     * number of gets.
     */
    private class Baton {
        private Thread batonOwner = null;

        public synchronized void get() {
            final Thread self = Thread.currentThread();
            // 15 * 60 * 1000 = 900000 ms is the longest single wait before a takeover is
            // considered.
            final long checkInterval = 15 * 60 * 1000; // check every 15 minutes
            
            while (true) {
                final Thread oldOwner = batonOwner;
                // The baton is free or already held by this thread, so the loop ends at once
                // without waiting.
                final boolean haveValidLock = batonOwner == null || batonOwner == self;
                
                if (haveValidLock) {
                    break;
                }

                logger.warning(self.getId() + " " + self.getName() + " waiting for baton, owned by "
                        + oldOwner.getId() + " " + oldOwner.getName());
                try {
                    // wait releases the monitor, so release() on another thread can run and its
                    // notifyAll wakes this thread early; an interrupt ends the wait without being
                    // rethrown.
                    wait(checkInterval);
                } catch (InterruptedException ie) {
                    // just give up on the wait immediately
                }
                
                // if the owner is still the same after the wait, force a lock acquisition
                final boolean lockTransferred = batonOwner == oldOwner;
                
                // True when the owner is still the same thread as before the wait, whether the
                // wait timed out, was interrupted or woke without a change. The waiter then takes
                // the baton anyway. For example, if A holds it and B waits 15 minutes with A
                // unchanged, B takes it, and A's later release is ignored. If the owner changed,
                // the loop checks again.
                if (lockTransferred) {
                    logger.warning(self.getId() + " " + self.getName() + " forcibly seizing baton");
                    break;
                }
            }

            logger.warning(self.getId() + " " + self.getName() + " has the baton now");
            // Reached from either the free or own-lock break or the takeover, so the caller always
            // leaves owning the baton.
            batonOwner = self;
        }

        public synchronized void release() {
            final Thread self = Thread.currentThread();
            logger.warning(self.getId() + " " + self.getName() + " releasing baton");

            // A release by a thread that does not own the baton is ignored, and waiters are woken
            // only when the baton is actually freed.
            if (batonOwner == self) {
                batonOwner = null;
                notifyAll();
            }
        }
    }

    /**
     * A single instance shared by all callers of getBaton and releaseBaton.
     */
    private final Baton baton = new Baton();

    /**
     * getBaton - Get the baton, waiting for its current owner.
     */
    private void getBaton() {
        baton.get();
    }

    /**
     * releaseBaton - Release the baton if this thread holds it.
     */
    private void releaseBaton() {
        baton.release();
    }

    /**
     * Handles transport thread status callback messages.
     * 
     * @param message incoming callback
     * @throws JSONException I've got a bad JSON exception
     */
    public void handleSyncStatus(MailTransportMessage message)
            throws JSONException {
        // The casts need a Long folder and an Integer status object, which matches onSyncStatus
        // putting a long id and an int status into the payload.
        JSONObject payload = message.getJSONObject();
        Long folder = (Long) payload.get("folder");
        Integer status = (Integer) payload.get("status");

        // Status 1 removes the folder's entry, so folderStatus only holds folders whose latest
        // status is something else.
        if (status.intValue() == 1) {
            folderStatus.remove(folder);
        } else {
            folderStatus.put(folder, status);
        }
    }

    /**
     * setFolderViewedTimestamp -- spawn the thread to look for folders with new
     * mail
     */
    public void setFolderViewedTimestamp(ServiceMessage message)
            throws JSONException {
        JSONObject payload = message.getJSONPayload();
        long timestamp = payload.getLong("timestamp");

        // A missing or non-positive timestamp makes the whole call a no-op, and no notifier is
        // created.
        if (timestamp > 0) {
            // optLong gives 0 when folder is absent, which the check below treats like the
            // all-inboxes folder.
            long folder = payload.optLong("folder");

            // check to see if this is all inbox
            if (folder == 0 || (allInboxesFolder != null && folder == allInboxesFolder.getId())) {
                // Folder 0 or the all-inboxes id both become -1; for example, with
                // allInboxesFolder id 12, a folder of 12 is stored under -1.
                folder = -1;
            }

            if (notificationThread == null) {
                notificationThread = new NewMailNotifier(this);
            }

            notificationThread.setFolderTimestamp(folder, timestamp);
        }
    }

    /**
     * Called once a restore has completed; initializes the transports the
     * first time only.
     * 
     * @param message
     *            request
     * @throws LSException
     */
    public void restoreCompleted(ServiceMessage message) throws LSException {

        // The response is sent before the check, so repeated calls are still answered true.
        message.respondTrue();

        // Only the first call starts the transports; later calls just log a warning.
        if (restoreCompleted == false) {
            restoreCompleted = true;
            initTransports(true);
        } else {
            logger.warning("MailService.restoreCompleted() called after a restore was already completed!");
        }
    }

    /**
     * Receives the localized default signature and Gmail name.
     * 
     * @param message
     *            Associative array of strings.
     * @throws JSONException
     */
    public void localizedStrings(ServiceMessage message) throws JSONException {
        JSONObject msgParams = message.getJSONPayload();
        // getString throws if a key is missing; with defaultSignature missing nothing changes, but
        // with only gmailLocalized missing the signature is already updated.
        defaultSignature = msgParams.getString("defaultSignature");
        gmailLocalized = msgParams.getString("gmailLocalized");
    }

    public void registerForNotifications(ServiceMessage message)
            throws JSONException, LSException {

        JSONObject msgParams = message.getJSONPayload();
        // optBoolean yields false when subscribe is absent, so such a request removes notifiers.
        boolean sub = msgParams.optBoolean("subscribe");

        if (sub) {
            addNotifiers(message);
            if (notificationThread == null) {
                notificationThread = new NewMailNotifier(this);
            }
        } else {
            removeNotifiers(message);
        }

        message.respondTrue();
    }

    public void accountList(ServiceMessage message) throws JSONException,
            LSException, ActiveRecordException {

        // Lists incoming accounts except the one named Smart Folders, with only the listed
        // columns, ordered by hiddenFromAccountsApp descending and then by sortIndex.
        doListQueryNew(
                message,
                Sql.all(EmailAccount.class)
                        .where("incoming=1 and name !=?", new Object[] { "Smart Folders" })
                        .slices(new Object[] { "name", "username", "showFavoritesFlag",
                                "defaultAccountFlag", "originalLogin",
                                "accountDomain", "signature" })
                        .orderBy("hiddenFromAccountsApp desc, sortIndex asc"),
                0);
    }

    /**
     * Set the account sortIndex row for the accounts (both incoming and their
     * linked outgoing accounts) the caller sends us
     */
    public void accountOrderSet(ServiceMessage message) throws JSONException,
            LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();

        JSONArray accountsArray = msgParams.getJSONArray("accounts");

        Batch b = new Batch();

        // Indexes count up from 1, and each incoming account is followed at once by its linked
        // outgoing account; for [A, B] with A linked to A2, A gets 1, A2 gets 2 and B gets 3.
        int sortIndex = 1;

        for (int ndx = 0, len = accountsArray.length(); ndx < len; ndx++) {
            String acctId = accountsArray.getString(ndx);
            // A non-numeric id makes parseLong throw before anything is written; an unknown id is
            // skipped without using up an index.
            EmailAccount acct = ActiveRecord.findById(EmailAccount.class,
                    Long.parseLong(acctId));

            if (acct != null) {
                acct.setSortIndex(sortIndex);
                acct.update(b, new String[] { "sortIndex" });
                sortIndex += 1;

                EmailAccount linkedAccount = acct.getLinkedOutgoingAccount();
                if (linkedAccount != null) {
                    linkedAccount.setSortIndex(sortIndex);
                    linkedAccount
                            .update(b, new String[] { "sortIndex" });

                    sortIndex += 1;
                }
            }
        } // End for each JSON Object

        // No sortIndex is written until this point, when all the queued updates run together; the
        // response is sent only after they succeed.
        b.execute();
        message.respondTrue();
    }

    /**
     * Returns the folder list for a specific user's incoming IMAP account.
     * account=(Dbid) payload.
     */
    public void imapServerFolderList(ServiceMessage message)
            throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();

        EmailAccount acct = getRecord(message, msgParams,
                EmailAccount.class, "account");
        // A null account ends the request here without an explicit response from this method.
        if (acct == null) {
            return;
        } else {
            // Lists only the account's folder names and uses, ordered by their sortIndex.
            doAssociationQueryNew(
                    message,
                    acct.getFolder().sqlAll(EmailFolder.class)
                            .slices(new Object[] { "folderName", "use" })
                            .orderBy("sortIndex"),
                    msgParams.getString("account"), 0);
        }
    }

    /**
     * Sets the usage for one folder for one incoming IMAP account.
     */
    public void setImapServerFolderUse(ServiceMessage message)
            throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();
        String useString = msgParams.getString("usage");

        // Any usage string other than the four matched below stays GENERIC.
        EmailFolder.Use newUse = EmailFolder.Use.GENERIC;

        if (useString.equals("inbox")) {
            newUse = EmailFolder.Use.INBOX;
        } else if (useString.equals("sent")) {
            newUse = EmailFolder.Use.SENT;
        } else if (useString.equals("drafts")) {
            newUse = EmailFolder.Use.DRAFTS;
        } else if (useString.equals("trash")) {
            newUse = EmailFolder.Use.TRASH;
        }

        // The folder and its account are dereferenced without null checks, so an unknown folder id
        // fails here.
        ImapFolder f = getRecord(message, ImapFolder.class, "folder");
        EmailAccount account = f.getAccount();

        // For the two listed account domains, the account's Sent folder cannot be given any usage,
        // and the request fails with code 4.
        if ((account.getAccountDomain().equals("gmail") || account.getAccountDomain().equals("aol"))
                && (f.getId() == account.getSentFolder().getId())) {
            message.respondError("4",
                    "Sent folder cannot be used for other purposes");
            return;
        }

        ImapFolder inbox = (ImapFolder) account.getInbox();
        
        // The Inbox may only be set to INBOX; any other usage for it fails with code 4.
        if ((inbox != null) && (f.getId() == inbox.getId()) && (newUse != EmailFolder.Use.INBOX)) {
            message.respondError("4",
                    "Not allowed to change the usage of the Inbox folder");
            return;
        }

        // GENERIC writes nothing, yet the request is still answered true below.
        if (newUse != EmailFolder.Use.GENERIC) {
            SqlFind<ImapFolder> sqlFind = account.getFolders()
                    .sqlAll(ImapFolder.class)
                    .where("use = ?", new Object[] { newUse.ordinal() });
            // Folders of the account that now hold newUse take f's current use, and then f takes
            // newUse, so the two uses swap. For example, if X is SENT and f is GENERIC, X becomes
            // GENERIC and f becomes SENT.
            ActiveRecord.update(sqlFind, "use = ?", new Object[] { f
                    .getUse().ordinal() });
            f.useFor(newUse);
            // Only the use column is written for f.
            f.update(new String[] { "use" });
        }

        message.respondTrue();
    }
}
