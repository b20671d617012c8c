/*
 * Runs the sync for one EAS account on its own message thread and tracks progress in currentState
 * as inactive, syncing, waiting for a ping, or in a ping. A 'syncAccount' message starts either a
 * full sync or one limited to certain collections. A full sync first checks the protocol version
 * and folder list, then sends the outbox, pending moves and meeting responses. It then fetches
 * windows of the inbox, sent, contacts, calendar and tasks collections until the server reports no
 * more items. When the queue drains after a sync, handleMessage queues 'startPing'; that long-poll
 * Ping either names changed collections for an incremental sync or ends with a wakeup scheduled
 * through the shutdown preventer, as do retries, the reconnect debounce and ping throttling.
 */
package com.belraria.mail.transports.eas;

import com.belraria.accounts.Account;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.MessageThread;
import com.belraria.mail.ConnectionState;
import com.belraria.mail.DateFormatter;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailUtils;
import com.belraria.mail.EmailWriter;
import com.belraria.mail.MailLogger;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasContactSet;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasFolderSyncParser;
import com.belraria.mail.eas.EasTaskSet;
import com.belraria.mail.eas.GALQuery;
import com.belraria.mail.eas.ProtocolOptions;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.exceptions.SyncProvisionException;
import com.belraria.mail.transports.DirectoryListener;
import com.belraria.mail.transports.MailTransportMessage;
import com.belraria.mail.transports.MessagePartListener;
import com.belraria.mail.transports.NetworkActivityUser;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.PowerActivityUser;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.Contact;
import com.belraria.pim.Folder;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class EasTransportThread extends MessageThread {
    /**
     * Values for currentState, which getEasState returns. INACTIVE means no sync or ping is
     * running, so the next activity comes from a posted message or a scheduled wakeup.
     */
    public final static int INACTIVE = 0;
    public final static int SYNCING = 1;
    public final static int WAITING_FOR_PING = 2;
    public final static int IN_PING = 3;

    /**
     * Default number of minutes before the next wakeup when the account has no sync frequency. It
     * is also used for the wifi wakeup in startPing.
     */
    private final static int OFFLINE_SCHEDULE_MINS = 15;

    protected final static MailLogger logger = MailLogger.getLogger();
    private EmailAccount account;
    private ShutdownPreventer shutdownPreventer;
    private SyncListener syncListener;
    private EasFolder inbox;
    private EasFolder sentFldr;
    private EasFolder outbox;
    private EasContactSet contacts;
    private EasCalendar calendar;
    private EasTaskSet tasks;
    private final SecurityPolicyManager policyManager;
    private PowerActivityUser syncPowerUser;
    private final NetworkActivityUser networkActivityUser;
    /**
     * Delay in ms before the next retry wakeup. scheduleRetry raises it by 20% per failure, up to
     * six hours, and resetRetryLogic sets it back to one minute after a successful sync.
     */
    private int retryTime = 1000 * 60; // start retrying in 1 minute
    private final EasAttachmentDownloader attachmentDownloader;
    private final EasMessageDownloader messageDownloader;
    private final EasGalDownloader galDownloader;
    /**
     * Heartbeat in seconds given to each EasPing. It is replaced by the server's maximum when a
     * ping reply marks the heartbeat as invalid.
     */
    private int heartBeatInterval = 60 * 60 * 2; // two hours
    private String hostname;
    private String deviceId;
    private String deviceType;
    /**
     * Set by postMessage when a 'syncAccount' message is queued and cleared at the start of
     * syncAccount, so at most one such message waits in the queue.
     */
    private boolean syncRequestPending = false;
    private int currentState = INACTIVE;
    /**
     * Start time in ms of the running Ping, or -1 outside one. resetPingConnection uses it to
     * detect a ping older than ten minutes.
     */
    private long timePingStarted = -1;
    /**
     * Time in ms of the last reconnect after connectivity returned; the debounce window is
     * measured from it.
     */
    private long lastConnectAttempt = 0;
    /**
     * Debounce window in ms. closeConnection postpones reconnects that fall inside it, and
     * rescheduleConnectAfterDebounce wakes the account when it ends.
     */
    private static int SYNC_DEBOUNCE_INTERVAL = 300000; // 5 minutes
    /**
     * Connection from the most recent getConnection call. Callers read the reply stream from this
     * field right after sending, and postMessage and closeConnection disconnect it to break a
     * blocking request.
     */
    private EasConnection connection;
    /**
     * Ids of user folders that may keep syncing. syncFolder stops once its folder is removed, and
     * an accepted 'syncAccount' request clears the whole list.
     */
    private List<Long> foldersToSync = new ArrayList<Long>();
    /**
     * Total ms spent on failed send attempts, keyed by outbox message id. emailFailedToSend
     * compares this total with a limit based on attachment size.
     */
    private Map<Long, Long> pendingSend = new HashMap<Long, Long>();
    /**
     * Lookback passed to syncCollection for trash folders in place of the account's own sync
     * lookback.
     */
    private static final int TRASH_LOOKBACK = 1;
    /**
     * Allowed ms of failed sending per attachment byte; for example, 1,000,000 bytes allow 114,400
     * ms.
     */
    private final double MESSAGE_SEND_DURATION_MULTIPLIER = 0.1144;
    /**
     * If attachments total at least this size, the message is marked as an error on its first
     * failed send and is not retried.
     */
    private final long MESSAGE_SEND_ATTACHMENT_THRESHOLD = 10485760; // 10 MB
    /**
     * Outbox mail is held back until the network has been up this long, unless the sync is forced.
     */
    private final long MIN_CONNECTED_TIME_BEFORE_SENDING = 1000 * 60 * 3; // 3 minutes
    /**
     * Set when postMessage breaks an active ping, so startPing treats the resulting IOException as
     * expected and does not schedule a retry.
     */
    private boolean forciblyClosedPingConnection = false;

    /**
     * Window sizes, as strings, sent with each Sync request. Mail folders use the first; contacts,
     * calendar and tasks use the second.
     */
    private static final String EMAIL_WINDOW_SIZE = "100";
    private static final String PIM_WINDOW_SIZE = "50";

    /**
     * Held for the whole of syncAccount. syncPowerUser, by contrast, uses
     * PING_RESPONSE_ACTIVITY_TIME, is started in init, is stopped when the queue empties, and is
     * given to every connection from getConnection.
     */
    final PowerActivityUser powerActivityUser;
    private final long PING_RESPONSE_ACTIVITY_TIME = 1000 * 30; // 30 seconds

    /**
     * Protocol options, seeded from the account's stored version and refreshed by
     * getProtocolVersion on each full sync.
     */
    ProtocolOptions protocolOptions;

    /**
     * syncAccount syncs the sent folder only when its last completed sync is at least this old.
     */
    private final static int SENT_FOLDER_SYNC_INTERVAL = 1000 * 60 * 60 * 12;  // 12 hours

    /**
     * Last connectivity state recorded by connectionStatusChanged. isConnected() judges it through
     * EasTransport.isConnected.
     */
    private ConnectionState currentConnectionState = ConnectionState.UNKNOWN;
    /**
     * Time in ms when connectivity was last regained. syncOutbox measures how long the network has
     * been up from this value.
     */
    private long lastNetworkConnectedTime;

    /**
     * Time in ms at which a held-back outbox should be sent, or 0 for none. syncOutbox sets it and
     * startPing consumes it.
     */
    private long pendingOutboxWakeupTime;

    /**
     * Builds the per-account helpers and reads the device identity once. A stored protocol version
     * string is parsed with Double.valueOf, so a non-numeric value makes the constructor throw
     * NumberFormatException.
     */
    public EasTransportThread(SyncListener syncListener,
            ShutdownPreventer shutdownPreventer, EmailAccount account,
            SecurityPolicyManager policyManager) throws IOException {
        setName("EasTransportThread-" + account.getIdAsString());

        this.account = account;
        this.shutdownPreventer = shutdownPreventer;
        this.syncListener = syncListener;
        // Host name used for every EasConnection. It is also registered with the network activity
        // user below.
        this.hostname = account.getHost().getHostName();

        EmailUtils.DeviceIdentification id = EmailUtils
                .getDeviceId(EasTransportThread.logger);
        this.deviceId = id.deviceId;
        this.deviceType = id.deviceType;

        // The account id is part of each power activity name, so every account has its own names.
        String powerId = getClass().getName() + "-EAS_Sync-"
                + account.getId();
        this.powerActivityUser = new PowerActivityUser(powerId,
                shutdownPreventer);

        this.attachmentDownloader = new EasAttachmentDownloader(
                shutdownPreventer);
        this.messageDownloader = new EasMessageDownloader(shutdownPreventer);
        this.galDownloader = new EasGalDownloader(shutdownPreventer);
        this.syncPowerUser = new PowerActivityUser(getClass().getName()
                + "-EAS_Ping_Response-" + account.getId(),
                shutdownPreventer, PING_RESPONSE_ACTIVITY_TIME);

        this.networkActivityUser = new NetworkActivityUser("syncAccount",
                shutdownPreventer);
        this.networkActivityUser.addHostUri(hostname);

        this.policyManager = policyManager;

        // With no stored version, ProtocolOptions starts from its default constructor until
        // getProtocolVersion queries the server.
        if (account.getProtocolVersion() != null) {
            this.protocolOptions = new ProtocolOptions(Double.valueOf(
                    account.getProtocolVersion()).doubleValue());
        } else {
            this.protocolOptions = new ProtocolOptions();
        }
    }

    /**
     * Runs when the thread starts. It turns off database notifications through a static call and
     * starts syncPowerUser; a ShutdownPreventerException is only logged, so the thread still
     * starts.
     */
    protected void init() {
        super.init();
        Database.setNotificationsEnabled(false);
        try {
            this.syncPowerUser.start();
        } catch (ShutdownPreventerException e) {
            logger.warning("Shutdown preventer exception in init", e);
        }
    }

    /**
     * Stops syncPowerUser only if handleMessage has not already stopped it, then lets the base
     * class finish.
     */
    protected void cleanup() {
        if (syncPowerUser.isActive()) {
            syncPowerUser.stop();
        }
        super.cleanup();
    }

    /**
     * Synchronized with postMessage. It breaks any open connection without reconnecting and tells
     * each downloader to quit.
     */
    public synchronized void quit() {
        super.quit();
        closeConnection(false);
        attachmentDownloader.quit();
        messageDownloader.quit();
        galDownloader.quit();
    }

    /**
     * Queues work for this thread. Any new message breaks an open ping so the queue is served
     * promptly, and the flag lets startPing tell this from a real network failure.
     */
    public synchronized void postMessage(Message<?> m) {
        // if we are receiving a message while in the ping state, close
        // the ping connection
        if (currentState == IN_PING && connection != null) {
            logger.warning("EAS closing PING connection, we got work to do: "
                    + account.getIdAsString());
            forciblyClosedPingConnection = true;
            connection.disconnect();
        }

        // Duplicate sync requests are dropped while one waits. An accepted request also clears
        // foldersToSync, so any running syncFolder loop stops before its next window.
        if (m.getMethod().equals("syncAccount")) {
            if (syncRequestPending) {
                logger
                        .warning("EAS ignoring sync request, one is already pending. (account "
                                + account.getIdAsString() + ")");
                return;
            }
            syncRequestPending = true;

            logger.warning("EAS adding sync request (account "
                    + account.getIdAsString() + ")");

            foldersToSync.clear();
        }

        super.postMessage(m);
    }

    protected boolean handleMessage(Message<?> message) {
        // The follow-up below runs only when the queue is empty, so queued work always comes
        // before a new ping.
        boolean result = super.handleMessage(message);

        // If there aren't any more messages and we are in a "ping" state, send a 'startPing"
        // message. If there aren't any more messages and we're not in a "ping" state, then
        // turn off our power activity.

        if ((EasTransportThread.this.currentState == EasTransportThread.WAITING_FOR_PING)
                && (messages.size() <= 0) && isConnected()) {
            // The ping is posted as a message rather than run here, so it goes through postMessage
            // like any other message.
            MailTransportMessage pingMessage = new MailTransportMessage();
            pingMessage.setCategory("/");
            pingMessage.setMethod("startPing");
            postMessage(pingMessage);
        } else if (messages.size() <= 0 && syncPowerUser.isActive()) {
            syncPowerUser.stop();
        }

        return result;
    }

    /**
     * Checks the last state stored by connectionStatusChanged, not a fresh reading.
     */
    private boolean isConnected() {
        return isConnected(currentConnectionState);
    }

    private boolean isConnected(ConnectionState connectionState) {
        return EasTransport.isConnected(connectionState);
    }

    /**
     * Applies a connectivity change from a payload that holds a ConnectionState under
     * 'connectionState'. Losing connectivity closes the connection without a restart. Regaining it
     * stamps lastNetworkConnectedTime and closes with a restart, which reconnects or waits out the
     * debounce.
     */
    public void connectionStatusChanged(MailTransportMessage message)
            throws JSONException {
        JSONObject payload = message.getJSONObject();
        ConnectionState newConnectionState = (ConnectionState) payload
                .get("connectionState");

        if (isConnected() && !isConnected(newConnectionState)) {
            closeConnection(false);
        } else if (!isConnected() && isConnected(newConnectionState)) {
            this.lastNetworkConnectedTime = System.currentTimeMillis();
            closeConnection(true);
        }

        // Stored only after the comparisons above, because they need the old state.
        currentConnectionState = newConnectionState;

        // update the connection state of the message downloaders
        messageDownloader.setConnectionState(newConnectionState);
        attachmentDownloader.setConnectionState(newConnectionState);
        galDownloader.setConnectionState(newConnectionState);

        logger.warning("EAS connection status: " + currentConnectionState);
    }

    /**
     * Unlike connectionStatusChanged, this breaks only a running sync, and only when connectivity
     * is lost. It does not update currentConnectionState.
     */
    public void noticeConnectionStatusChanged(ConnectionState newConnectionState) {
        if (this.currentState == EasTransportThread.SYNCING
                && !isConnected(newConnectionState)) {
            closeConnection(false);
        }
        // update the connection state of the message downloaders
        messageDownloader.setConnectionState(newConnectionState);
        attachmentDownloader.setConnectionState(newConnectionState);
        galDownloader.setConnectionState(newConnectionState);
    }

    /**
     * Used on wakeup. A ping running for more than 600,000 ms (ten minutes) is replaced by posting
     * a full sync; that postMessage call also disconnects the old ping.
     */
    public synchronized void resetPingConnection() {
        long nowMillis = System.currentTimeMillis();
        if (currentState != IN_PING) {
            return;
        }
        if (timePingStarted > 0) {
            long diff = nowMillis - timePingStarted;
            if (diff > 1000 * 60 * 10) {
                logger
                        .warning("EAS restarting PING connection since we just woke up: "
                                + account.getIdAsString());
                postSyncAccountMessage(null);
            }
        }
    }

    /**
     * Disconnects the current connection. With restart set, it either waits out the debounce or
     * reconnects now. Example: if the last attempt was 120 s ago, secondsLeftToReconnect = 300 -
     * 120 = 180, and a wakeup is set at lastConnectAttempt + 300,000 ms.
     */
    private void closeConnection(boolean restart) {
        if (connection != null) {
            connection.disconnect();
        }
        if (restart) {
            long lastConnectSecs = (System.currentTimeMillis() - lastConnectAttempt) / 1000;
            if (inDebounceInterval()) {
                long secondsLeftToReconnect = (SYNC_DEBOUNCE_INTERVAL / 1000)
                        - lastConnectSecs;
                logger
                        .warning("EAS gained connectivity but we already attempted to connect "
                                + lastConnectSecs
                                + " seconds ago, scheduling wakeup in "
                                + secondsLeftToReconnect + " secs.");
                // Goes inactive so that only the scheduled wakeup reconnects.
                currentState = INACTIVE;
                rescheduleConnectAfterDebounce();
            } else {
                logger.warning("EAS gained connectivity (last attempted to connect "
                        + lastConnectSecs + " seconds ago), reconnecting...");
                // Stamps the attempt, so another gain of connectivity within five minutes is
                // debounced.
                lastConnectAttempt = System.currentTimeMillis();
                // An interrupted sync is queued again. An interrupted ping becomes
                // WAITING_FOR_PING, so handleMessage can queue a new 'startPing' once the queue
                // drains.
                if (currentState == this.SYNCING) {
                    postSyncAccountMessage(null);
                } else if (currentState == IN_PING) {
                    currentState = WAITING_FOR_PING;
                }
            }
        }
    }

    /**
     * Wakes the account when the debounce window ends. The window is measured from
     * lastConnectAttempt, not from now.
     */
    private void rescheduleConnectAfterDebounce() {
        long target_wakeup = lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL;
        shutdownPreventer.scheduleWakeup(new DateTime(target_wakeup), account);
    }

    /**
     * True only while now lies in [lastConnectAttempt, lastConnectAttempt + 300,000). A clock set
     * earlier than the last attempt falls outside the window and allows an immediate reconnect.
     */
    private boolean inDebounceInterval() {
        long now = System.currentTimeMillis();
        if (now >= lastConnectAttempt
                && now < lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL) {
            return true;
        }
        return false;
    }

    /**
     * Queues a 'syncAccount' message. A null list means a full sync; a list of collection server
     * ids goes into the payload as 'collections' and makes syncAccount incremental. If adding the
     * list fails, the error is logged and the message is still posted without that key.
     */
    private void postSyncAccountMessage(List<String> collections) {
        MailTransportMessage syncMessage = new MailTransportMessage();
        syncMessage.setCategory("/");
        syncMessage.setMethod("syncAccount");
        if (collections != null) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("collections", collections);
            } catch (JSONException e) {
                logger.warning("EAS failed to specify sync collections", e);
            }
            syncMessage.setPayload(payload);
        }
        this.postMessage(syncMessage);
    }

    /**
     * Runs a full or incremental sync, as the payload directs. On success it resets the retry
     * delay and leaves the thread in WAITING_FOR_PING so handleMessage starts a ping. Provision,
     * login and SSL failures halt the thread, and other network, power and sync failures schedule
     * a retry. ActiveRecord, XML and message-parse exceptions propagate after the finally block.
     */
    public void syncAccount(MailTransportMessage message)
            throws ActiveRecordException, XmlPullParserException,
            MessageParseException, SyncFailedException {
        // Cleared under the lock, so a request posted from now on is queued instead of dropped.
        synchronized (this) {
            syncRequestPending = false;
        }

        // SYNCING makes noticeConnectionStatusChanged and closeConnection treat a lost or regained
        // network as an interruption of this sync.
        this.currentState = SYNCING;

        if (!isConnected()) {
            logger
                    .warning("Can't sync EAS account (no connectivity): "
                            + account.getIdAsString());
            return;
        }

        logger.warning("Syncing EAS account: " + account.getIdAsString());

        try {
            // reloadAccount throws SyncFailedException only when the account was deleted, and in
            // that case it has already quit the thread.
            reloadAccount();
        } catch (SyncFailedException e) {
            return;
        }


        if ((account.getPolicyData() == null) && (account.getPolicyKey() != null)) {
            // a policy key without policy data is cleared
            account.setPolicyKey(null);
            account.update(new String[]{"policyKey"});
        }

        // if there was a sync scheduled, cancel it
        shutdownPreventer.cancelWakeup(account);

        try {
            // mark ourselves in sync
            EasTransportThread.this.powerActivityUser.start();
            EasTransportThread.this.networkActivityUser.start();

            JSONObject params = message.getJSONObject();
            // A 'collections' list makes the sync incremental. The version check, folder list,
            // outbox, moves and meeting responses are skipped. Only listed collections, or those
            // with pending local changes, are synced.
            List<String> changedCollections = (List<String>) params.opt("collections");
            boolean incrementalSync = changedCollections != null;
            // forceSync lets the outbox send even when the network came up less than three minutes
            // ago.
            boolean forceSync = params.optBoolean("forceSync", false);

            // Full syncs refresh the stored protocol version first, because provisionAccount and
            // getInitialSyncKey parse it.
            if (!incrementalSync) {
                this.getProtocolVersion();
            }

            if (!incrementalSync) {
                this.syncFolderList();
            }

            // Folder fields are loaded only on full syncs; incremental syncs reuse the ones from
            // the last full sync.
            if (!incrementalSync) {
                this.getFolders();
            }
            // The inbox carries the sync-started notice and the status text, and it may be null
            // here; startSpinnerAnimation skips a null folder.
            syncListener.onSyncStarted(inbox);
            startSpinnerAnimation(inbox);
            // Each loop repeats a whole pass while any collection reports more items.
            // mailBodiesDownloading limits inbox body fetching to once per call, on the first pass
            // where the inbox reports no more items.
            boolean moreItemsOnServer = false;
            boolean mailsOnServer = true;
            boolean mailBodiesDownloading = false;
            do {
                moreItemsOnServer = false;
                boolean collectionHasMoreItems = false;

                // On a full sync, the outbox, moves and invitations are handled on every pass, not
                // only the first.
                if (!incrementalSync) {
                    syncOutbox(forceSync);
                }

                if (!incrementalSync) {
                    moveMessages(); // if any messages are pending
                                    // move/delete, send now
                }

                if (!incrementalSync) {
                    respondToMeetingInvites();
                }

                if (needToSyncCollection(changedCollections, inbox)) {
                    List<Email> newMessages = null;
                    // On an incremental sync, the inbox records the messages it adds. Only their
                    // bodies are fetched, and a non-empty batch clears the ping history.
                    if (incrementalSync && inbox != null) {
                        newMessages = new ArrayList<Email>();
                        inbox.setAddedMessageList(newMessages);
                    }

                    mailsOnServer = syncOneFolderWindow(inbox);
                    if (mailsOnServer) {
                        moreItemsOnServer = true;
                    } else if (!mailBodiesDownloading) {
                        mailBodiesDownloading = true;
                        if (!incrementalSync) {
                            fetchMessageBodies(inbox);
                        } else {
                            if (newMessages != null) {
                                fetchMessageBodies(newMessages);
                            }
                        }
                    }
                    // After the history is cleared, shouldThrottlePing needs ten more fast pings
                    // before it throttles again.
                    if (newMessages != null && newMessages.size() > 0) {
                        stopThrottling();
                    }
                }

                // The sent folder is stamped as synced only once the server reports no more items,
                // so a partial window is followed up on the next pass.
                if ((this.sentFldr != null) && ((this.sentFldr.getLastSyncTimeMillis() + SENT_FOLDER_SYNC_INTERVAL) <= System.currentTimeMillis())) {
                    logger.finer("syncAccount(): Syncing SENT Folder");
                    boolean moreSentMailsOnServer = syncOneFolderWindow(this.sentFldr);
                    if (moreSentMailsOnServer) {
                        moreItemsOnServer = true;
                    } else {
                        sentFldr
                                .setLastSyncTimeMillis(System.currentTimeMillis());
                        sentFldr.setOutOfSync(false);
                        sentFldr.setSyncStatus(
                                "Synced at " +
                                DateFormatter.timestampToString(System.currentTimeMillis()));
                        sentFldr
                                .update(new String[] {
                                        "lastSyncTimeMillis",
                                        "syncStatus", "flags" });
                    }
                }

                // Each PIM collection fetches one window of up to 50 items per pass; a true result
                // forces another pass.
                if (needToSyncCollection(changedCollections, contacts)) {
                    collectionHasMoreItems = syncCollection(contacts,
                            PIM_WINDOW_SIZE);
                    if (collectionHasMoreItems) {
                        moreItemsOnServer = true;
                    }
                }

                if (needToSyncCollection(changedCollections, calendar)) {
                    collectionHasMoreItems = syncCollection(calendar,
                            PIM_WINDOW_SIZE);
                    if (collectionHasMoreItems) {
                        moreItemsOnServer = true;
                    }
                }

                if (needToSyncCollection(changedCollections, tasks)) {
                    collectionHasMoreItems = syncCollection(tasks,
                            PIM_WINDOW_SIZE);
                    if (collectionHasMoreItems) {
                        moreItemsOnServer = true;
                    }
                }
            } while (moreItemsOnServer);
        } catch (SyncProvisionException e) {
            provisionFailed(e);
            return;
        } catch (SyncLoginException e) {
            loginFailed(e);
            return;
        } catch (java.net.ConnectException e) {
            scheduleRetry(e);
            return;
        } catch (SocketTimeoutException e) {
            scheduleRetry(e);
            return;
        } catch (SSLException e) {
            fatalSslError(e);
            return;
        } catch (IOException e) {
            scheduleRetry(e);
            return;
        } catch (ShutdownPreventerException e) {
            scheduleRetry(e);
            return;
        } catch (SyncFailedException e) {
            scheduleRetry(e);
            return;
        } finally {
            stopSpinnerAnimation(inbox, false);
            syncListener.onSyncStopped(inbox);
            EasTransportThread.this.powerActivityUser.stop();
            EasTransportThread.this.networkActivityUser.stop();
        }
        // Reached only when the loop completes; every catch block returns before this point.
        resetRetryLogic();
        this.currentState = WAITING_FOR_PING;
    }

    /**
     * Decides per collection. A null collection is never synced and a full sync syncs every
     * collection. A listed server id is synced. Otherwise the collection is synced only if it
     * reports local changes in a session over its id, and that session is always ended.
     */
    private boolean needToSyncCollection(List<String> changedCollections,
            EasCollection collection) throws ActiveRecordException {

        // if the collection is null, there's nothing to do
        if (collection == null) {
            return false;
        } else if (changedCollections == null) {
            // a full sync syncs every collection
            return true;
        }
        else if (changedCollections.contains(collection.getServerId())) {
            // if the collection is in the list, then we need to sync it
            return true;
        } else {
            // if there are outstanding mutations, we need to sync them
            SyncService service = SyncService.getSyncService(Database
                    .getDatabase(), Long.toString(collection.getId()));
            SyncSession session = SyncSession.begin(service);
            try {
                return collection.hasLocalChangesPending(session);
            } finally {
                session.end();
            }
        }
    }

    /**
     * Schedules a wakeup after retryTime ms, then raises the delay by 20% with integer truncation:
     * 60,000, 72,000, 86,400, 103,680 ms and so on, up to 21,600,000 ms (six hours).
     */
    private void scheduleRetry(Throwable t) {
        logger.warning("EAS encountered exception, scheduling retry in "
                + retryTime + " ms.", t);
        shutdownPreventer.scheduleWakeup(new DateTime().plusMillis(retryTime), account);
        retryTime = (int) (retryTime * 1.2);
        if (retryTime > (1000 * 60 * 60 * 6)) { // six hours
            retryTime = 1000 * 60 * 60 * 6;
        }
    }

    public void resetRetryLogic() {
        retryTime = 1000 * 60; // 1 minute.
    }

    /**
     * Synchronized because syncFolder checks the list under the same lock; each folder id is
     * stored at most once.
     */
    public synchronized void addFolderToSync(EasFolder folder) {
        if (folder == null) {
            return;
        }
        if (!foldersToSync.contains(folder.getId())) {
            foldersToSync.add(Long.valueOf(folder.getId()));
        }
    }

    /**
     * Removing the id makes a running syncFolder stop before its next window.
     */
    public synchronized void removeFolderToSync(EasFolder folder) {
        if (folder == null) {
            return;
        }
        foldersToSync.remove(Long.valueOf(folder.getId()));
    }

    /**
     * Syncs one user folder window by window while its id stays in foldersToSync, then fetches the
     * folder's message bodies. Requests for the inbox or outbox, or requests made before those
     * fields are loaded, become a 'syncAccount' message instead. Network failures are only logged,
     * SSL and login failures halt the thread, and other exceptions propagate.
     */
    public void syncFolder(MailTransportMessage message) throws Exception {
        JSONObject params = message.getJSONObject();
        EasFolder folder = (EasFolder) params.get("folder");
        long folderId = folder.getId();
        if (inbox == null || outbox == null || folderId == inbox.getId() || folderId == outbox.getId()) {
            message.setMethod("syncAccount");
            postMessage(message);
            return;
        }
        // Refreshes the account settings before any window is fetched.
        account = (EmailAccount) ActiveRecord.reload(account);
        try {
            startSpinnerAnimation(folder);
            boolean moreItemsOnServer = true;
            while (moreItemsOnServer) {
                synchronized (this) {
                    // The check is inside the loop, so removing the folder, or an accepted account
                    // sync, stops the work between windows.
                    if (!foldersToSync.contains(folder.getId())) {
                        logger.warning("EAS aborting sync of user folder: " + folder.getIdAsString());
                        return;
                    }
                }
                logger.warning("EAS syncing user folder: " + folder.getIdAsString());
                // Each window is followed by attachment auto-download inside syncOneFolderWindow.
                moreItemsOnServer = syncOneFolderWindow(folder);
            }
            fetchMessageBodies(folder);
        } catch (ConnectException e) {
            logger.warning("EAS failed to sync folder", e);
        } catch (SocketTimeoutException e) {
            logger.warning("EAS failed to sync folder", e);
        } catch (SSLException e) {
            logger.warning("EAS failed to sync folder", e);
            fatalSslError(e);
        } catch (IOException e) {
            logger.warning("EAS failed to sync folder", e);
        } catch (SyncLoginException e) {
            logger.warning("EAS failed to sync folder", e);
            loginFailed(e);
        } catch (SyncFailedException e) {
            logger.warning("EAS failed to sync folder", e);
        } finally {
            stopSpinnerAnimation(folder, false);
        }
    }

    /**
     * Hands the whole folder to the downloader over a separate connection, not the shared field,
     * along with the account's HTML setting and the current protocol options.
     */
    private void fetchMessageBodies(EasFolder folder) throws ActiveRecordException {
        EasConnection connection = new EasConnection(account, hostname,
                deviceId, deviceType);
        messageDownloader.autoDownloadMessages(folder, connection, this.syncListener, account
                .isAllowHTML(), this.protocolOptions);
    }

    /**
     * Downloads each listed message in turn, all over one new connection.
     */
    private void fetchMessageBodies(List<Email> messages) {
        EasConnection connection = new EasConnection(account, hostname,
                deviceId, deviceType);
        for (Email msg : messages) {
            messageDownloader.downloadMessage(msg, connection, this.syncListener, account.isAllowHTML(), this.protocolOptions);
        }
    }

    /**
     * Asks the server for its options through a fresh connection and stores the version. Below
     * 12.0, HTML is turned off for the account: 2.5 disables it, while 12.1 leaves the settings
     * unchanged.
     */
    protected void getProtocolVersion() throws ActiveRecordException,
            MalformedURLException, IOException, XmlPullParserException,
            SyncFailedException {
        protocolOptions.update(getConnection());
        double version = protocolOptions.getVersion();
        logger.warning("EAS protocol version: " + version);
        account.setProtocolVersion(Double.toString(version));
        if (version < 12.0) {
            account.setAllowHTML(false);
            account.setUseHTML(false);
        }
        account.update(new String[] { "protocolVersion", "allowHTML",
                "useHTML" });
    }

    /**
     * Sends FolderSync with the account's folder sync key, or '0' when none is stored. On a 200
     * reply the parser applies the changes, and the next key is saved only if decoding succeeds. A
     * 403 or 449 reply starts provisioning. Returns whether the reply was 200.
     */
    private boolean syncFolderList() throws IOException,
            ActiveRecordException, XmlPullParserException, SyncFailedException {
        String syncKey = account.getSyncKey();
        if (syncKey == null) {
            syncKey = "0";
        }
        logger.warning("EAS syncing folder list (sync key = " + syncKey + ")");
        byte[] folderSyncCommand = EasParserUtilities.buildFoldersSyncCommand(syncKey);
        int httpResponse = getConnection().sendCommand("FolderSync",
                folderSyncCommand);
        if (httpResponse == HttpURLConnection.HTTP_OK) {
            // Reads from the connection field, which getConnection just set for this command.
            InputStream stream = connection.getInputStream();
            EasFolderSyncParser p = new EasFolderSyncParser(account, stream,
                    EasTransportThread.logger, syncListener);
            if (p.decode()) {
                String nextSyncKey = p.getNextSyncKey();
                account.setSyncKey(nextSyncKey);
                account.save();
                logger.warning("EAS persisting folder sync key: " + nextSyncKey);
            }
            return true;
        } else {
            if ((httpResponse == HttpURLConnection.HTTP_FORBIDDEN)
                    || (httpResponse == 449)) {
                provisionAccount();
            }
            return false;
        }
    }

    /**
     * Runs the provision exchange: request a policy, handle a remote wipe, apply the policy,
     * acknowledge it, store the final policy key and queue a full sync. Any non-200 reply throws
     * SyncLoginException, which syncAccount handles through loginFailed.
     */
    private void provisionAccount() throws XmlPullParserException, IOException,
            SyncFailedException, ActiveRecordException {
        String versionString = account.getProtocolVersion();
        double protocolVersion = Double.parseDouble(versionString);
        String id = account.getPolicyData();

        if (id == null) {
            // missing policy data is filled in from the email address
            id = repairPolicyData(account);
        }

        EasCommandProvision provision = new EasCommandProvision(id,
                protocolVersion);

        // Step 1: connect and tell the server we want a policy
        int httpResponse = getConnection().sendProvisionCommand(
                provision.getCommand());

        if (httpResponse != HttpURLConnection.HTTP_OK) {
            throw new SyncLoginException(
                    "failed to provision account, got http code: "
                            + httpResponse);
        }

        // parse the policy into the provision object
        provision.processResponse(connection.getInputStream());

        // On a remote wipe, the acknowledgement is sent before the wipe, and the thrown
        // SyncLoginException ends the sync through loginFailed.
        if (provision.isRemoteWipe()) {
            // we got a remote wipe, so don't bother processing the policy;
            // acknowledge the wipe request and wipe the device
            httpResponse = connection.sendProvisionCommand(provision
                    .getAcknowledgementCommand());
            policyManager.performDeviceWipe();
            throw new SyncLoginException("device wipe issued");
        }

        // ensure no errors from the policy
        provision.checkSuccess();

        // set our security policy before we send the acknowledgement command.
        policyManager.setSecurityPolicy(provision.getPolicy());

        // acknowledge the policy
        httpResponse = connection.sendProvisionCommand(provision
                .getAcknowledgementCommand());

        if (httpResponse == HttpURLConnection.HTTP_OK) {
            // The acknowledgement reply is parsed into the same provision object, and that reply
            // supplies the final policy key.
            provision.processResponse(connection.getInputStream());

            // make sure this is a success

            provision.checkSuccess();

            String policyKey = provision.getPolicyKey();
            logger.warning("EAS successfully provisioned account "
                    + account.getId() + ", policy key: " + policyKey);

            account.setPolicyKey(policyKey);
            account.save();
            // The new key is used by the queued full sync. postMessage drops that sync if another
            // sync request is already waiting.
            postSyncAccountMessage(null);
        } else {
            throw new SyncLoginException(
                    "failed to provision account, got http code: "
                            + httpResponse);
        }
    }

    /**
     * Uses the account's email address as policy data and saves only that column.
     */
    private static String repairPolicyData(EmailAccount account) throws ActiveRecordException {
        String s = account.getEmailAddress();
        account.setPolicyData(s);
        account.update(new String[]{"policyData"});
        return s;
    }

    /**
     * Loads the six folder references. Calendar, contacts and tasks are each the first matching
     * folder of their class. Later steps skip any reference that is null.
     */
    private void getFolders() throws ActiveRecordException {
        inbox = (EasFolder) account.getInbox();
        outbox = (EasFolder) account.getOutbox();
        sentFldr = (EasFolder)account.getSentFolder();
        calendar = (EasCalendar) ActiveRecord.findFirst(account.getFolders()
                .sqlAll(EasCalendar.class));
        contacts = (EasContactSet) ActiveRecord.findFirst(account.getFolders()
                .sqlAll(EasContactSet.class));
        tasks = (EasTaskSet) ActiveRecord.findFirst(account.getFolders()
                .sqlAll(EasTaskSet.class));
    }

    /**
     * Sends each outbox message. Returns false when nothing was sent or sending was held back, and
     * true after going through the outbox. An IOException stops the whole pass and propagates;
     * other failures mark only that message as an error.
     */
    private boolean syncOutbox(boolean forceSync) throws ActiveRecordException,
        XmlPullParserException, IOException, SyncFailedException {
        // Cleared on each call, so only a fresh hold-back leaves a pending wakeup for startPing.
        pendingOutboxWakeupTime = 0;
        if (outbox == null) {
            // An outbox that cannot be found is created so that later passes have one.
            outbox = (EasFolder)account.createOutbox();
            logger.warning("EAS can't find the outbox for " +
                        account.getIdAsString() + " (creating a new one).");
        }

        List<FolderEntry> outgoingMail = outbox.folderEntries.findAll();

        if (outgoingMail.isEmpty()) {
            logger.log(Level.WARNING, "EAS no mail in outbox.");
            return false;
        } else {
            logger.log(Level.WARNING, "EAS found " + outgoingMail.size()
                    + " mails in outbox.");
        }

        // Example: with the network up for 60 s and an unforced sync, 60,000 < 180,000, so sending
        // waits and the wakeup becomes lastNetworkConnectedTime + 185,000 ms. The age must also be
        // positive to hold mail back.
        long connectionAvailableTime = System.currentTimeMillis() -
            lastNetworkConnectedTime;
        if (connectionAvailableTime < MIN_CONNECTED_TIME_BEFORE_SENDING &&
                connectionAvailableTime > 0 && forceSync == false) {
            logger.warning("Not sending email; connection has only been up for " +
                    (connectionAvailableTime / 1000) + " seconds");
            pendingOutboxWakeupTime = lastNetworkConnectedTime +
                MIN_CONNECTED_TIME_BEFORE_SENDING + 5000; // add 5 seconds
            return false;
        }

        for (FolderEntry folderEntry : outgoingMail) {
            // Deleted entries are removed locally without contacting the server.
            if (folderEntry.isDeleted()) {
                logger.warning("EAS found deleted message in outbox: "
                        + folderEntry.getIdAsString() + " (skipping)");
                folderEntry.delete();
                continue;
            }

            // Entries flagged as errors stay in the outbox and are not sent again.
            if (folderEntry.isError()) {
                logger.warning("EAS found \"error\" message in outbox: "
                        + folderEntry.getIdAsString() + " (skipping)");
                continue;
            }

            Email msg = (Email)folderEntry;

            EmailWriter emailWriter = new EmailWriter(msg);

            try {
                // The default is a plain send saved to Sent. A reply to or forward of a message in
                // this account's own folder becomes SmartReply or SmartForward, using that
                // message's server id and its folder's collection id, and the writer skips the
                // attachments taken from the original.
                String cmd = "SendMail&SaveInSent=T";
                if (msg.getReplyId() != null) {
                    try {
                        long id = Long.parseLong(msg.getReplyId());
                        Email originalMsg = (Email) ActiveRecord.findById(Email.class, id);
                        Folder originalFolder = null;
                        if (originalMsg != null) {
                            originalFolder = originalMsg.getFolder();
                        }
                        Account originalAccount = null;
                        if (originalFolder != null) {
                            originalAccount = originalFolder.getAccount();
                        }
                        // don't reply to a message on a different account
                        if (originalAccount != null && account.getId() != originalAccount.getId()) {
                            originalMsg = null;
                        }
                        if (originalMsg != null) {
                            String serverId = originalMsg.getServerId();
                            String collectionId = ((EasFolder)originalFolder).getServerId();
                            String type = (msg.isForwarded())? "SmartForward" : "SmartReply";
                            cmd =  type + "&ItemId=" + serverId + "&CollectionId=" + collectionId + "&SaveInSent=T";
                            emailWriter.skipAttachmentsFrom(originalMsg);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // Accept-Language carries the device locale as language-country, for example
                // 'en-US'.
                Locale locale = Locale.getDefault();
                emailWriter.setHeader("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
                // Only the send call is timed, and the duration feeds the retry budget when the
                // send fails.
                long startTime = System.currentTimeMillis();
                int httpResponse = getConnection().sendMail(cmd, emailWriter);
                long duration = System.currentTimeMillis() - startTime;

                if (httpResponse == HttpURLConnection.HTTP_OK) {
                    logger.log(Level.WARNING, "EAS sent mail: "
                            + msg.getIdAsString() + " (" + duration
                            + " ms elapsed)");
                    // we successfully sent the mail, no longer need to track how
                    // long it takes to send it
                    pendingSend.remove(Long.valueOf(folderEntry.getId()));
                    // Deleting the message takes it out of the outbox, so later passes do not
                    // resend it.
                    msg.delete();
                } else {
                    logger.log(Level.WARNING, "EAS failed to send mail: "
                            + msg.getIdAsString() + " (http response: "
                            + httpResponse + ", " + duration + " ms elapsed)");
                    emailFailedToSend(msg, duration);
                }
            } catch (IOException e) {
                logger.warning("EAS encountered IOException while sending mail: "
                                + msg.getIdAsString() + ":" + e.getMessage());
                throw e;
            } catch (Exception e) {
                logger.log(Level.WARNING, "EAS failed to send mail: "
                        + msg.getIdAsString(), e);
                markMessageAsError(msg, e.getMessage());
            } finally {
                if (emailWriter != null) {
                    emailWriter.close();
                }
            }

            // The shared connection is closed after each message, whatever the outcome.
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Indicate that the sending process is complete.
        return true;
    }

    /**
     * Decides whether a failed send keeps retrying. Large attachments fail at once. Otherwise
     * failed time adds up per message, and the message is marked as an error once the total
     * exceeds 120,000 ms without attachments, or size × 0.1144 ms with them. Example: 2,000,000
     * bytes allow 228,800 ms, so three 80 s failures (240,000 ms) stop retries.
     */
    private void emailFailedToSend(Email msg, long duration) throws ActiveRecordException {
        // A clock change can make duration negative, so it is treated as zero.
        if (duration < 0 ) {
            duration = 0;
        }
        long totalAttachmentSize = getTotalSizeOfAttachments(msg);

        if (totalAttachmentSize >= MESSAGE_SEND_ATTACHMENT_THRESHOLD) {
            markMessageAsError(msg, "");
            return;
        }

        // total time spent on failed attempts to send this message
        Long totalDuration = pendingSend.get(msg.getId());
        if (totalDuration!= null) {
            totalDuration += duration;
        } else {
            totalDuration = duration;
        }

        // remember how long we spent on sending this message so that we stop
        // retrying once it exceeds the allowed time
        pendingSend.put(msg.getId(), totalDuration);
        double durationLimit;

        if (totalAttachmentSize <= 0) {
            durationLimit = 120000; // without attachments, allow 2 minutes
        } else {
            durationLimit = totalAttachmentSize * MESSAGE_SEND_DURATION_MULTIPLIER;
        }

        if (totalDuration > durationLimit) {
            // if we give up, set the flags to indicate that this is a failed mail message
            logger.warning("EAS message took " + (totalDuration / 1000) + " secs sending (only allowed " +
                    (durationLimit / 1000D) + " secs for " + totalAttachmentSize + " bytes.), stop retrying.");
            markMessageAsError(msg, "");
            return;
        }
        logger.warning("EAS message took " + (totalDuration / 1000) + " secs sending (allowed " +
                (durationLimit / 1000D) + " secs for " + totalAttachmentSize + " bytes.), will continue retrying.");
    }

    /**
     * Sets the error flag so that syncOutbox skips the message from now on, tells the listener the
     * reason, and drops the send-time record.
     */
    private void markMessageAsError(Email msg, String reason) throws ActiveRecordException {
        msg.setError(true);
        msg.update(new String[] {"flags"});
        if (syncListener != null) {
            syncListener.onMailSendFailed(msg, reason);
        }
        pendingSend.remove(Long.valueOf(msg.getId()));
    }

    /**
     * Adds up the file sizes of parts whose non-empty uri names an existing file. Other parts
     * count as zero, so a message with none of these files gets the 120,000 ms budget.
     */
    private long getTotalSizeOfAttachments(Email msg) throws ActiveRecordException {
        long total = 0;
        List<Part> attachments = msg.getParts().findAll();

        for (Part attachment : attachments) {
            String uri = attachment.getUri();
            if (uri != null && uri.length() > 0) {
                File f = new File(uri);
                if (f.exists()) {
                    total += f.length();
                }
            }
        }
        return total;
    }

    /**
     * Sends MoveItems for each message in this account's folders that has the moved flag. Each
     * request uses a new connection, and non-200 replies are only logged.
     */
    private void moveMessages() throws ActiveRecordException, IOException,
            XmlPullParserException, SyncFailedException {
        SqlFind<EmailFolder> folders = account.getFolders().sqlAll(
                EmailFolder.class);
        // 2048: message moved flag
        SqlFind<Email> movedMessages = Sql.all(Email.class).where(
                "(flags & ?) = ?",
                new Object[] { 2048, 2048 });
        SqlFind<Email> query = Sql.join(movedMessages, folders);
        List<Email> messagesToBeMoved = ActiveRecord.find(query);
        logger.log(Level.WARNING, "EAS found " + messagesToBeMoved.size()
                + " messages to move.");
        for (Email message : messagesToBeMoved) {
            EasCommandMove moveCommand = new EasCommandMove(message);

            int httpResponse = getConnection().sendCommand("MoveItems",
                    moveCommand.getCommand());
            if (httpResponse == HttpURLConnection.HTTP_OK) {
                moveCommand.processResponse(connection.getInputStream());
                logger.warning("EAS moved message: " + message.getIdAsString());
            } else {
                logger.warning("EAS failed to move message: "
                        + message.getIdAsString() + " (http response code: "
                        + httpResponse + ")");
            }
        }
    }

    /**
     * Fetches one window of a mail folder, using TRASH_LOOKBACK for trash and the account lookback
     * for other folders, and returns whether more items remain. The finally block starts
     * attachment auto-download over a separate connection even if the sync threw; a null folder
     * returns before that.
     */
    private boolean syncOneFolderWindow(EasFolder folder)
            throws ActiveRecordException, XmlPullParserException, IOException,
            MessageParseException, SyncFailedException {
        if (folder == null) {
            return false;
        }
        try {
            if (folder.getUse() == EmailFolder.Use.TRASH) {
                return syncCollection(folder, EMAIL_WINDOW_SIZE, TRASH_LOOKBACK);
            } else {
                return syncCollection(folder, EMAIL_WINDOW_SIZE);
            }
        } finally {
            EasConnection connection = new EasConnection(account, hostname,
                    deviceId, deviceType);
            // download the attachments of the folder's messages
            attachmentDownloader.autoDownloadAttachments(folder, connection,
                    null);
        }
    }

    /**
     * Saves 'Syncing...' as the folder status and notifies the listener.
     */
    private void startSpinnerAnimation(EasFolder folder)
            throws ActiveRecordException {
        if (folder == null) {
            return;
        }
        folder.setSyncStatus("Syncing...");
        folder.update(new String[] { "syncStatus" });
        syncListener.onFolderSyncStatusChanged(folder);
    }

    /**
     * With fatalError the folder shows 'Sync failed' and keeps its last sync time. Otherwise it is
     * stamped as synced now, its out-of-sync flag is cleared, and both are saved before the
     * listener is notified.
     */
    private void stopSpinnerAnimation(EasFolder folder, boolean fatalError)
            throws ActiveRecordException {
        if (folder == null) {
            return;
        }

        if (fatalError) {
            folder.setSyncStatus("Sync failed");
            folder.update(new String[] { "syncStatus" });
        } else {
            folder.setLastSyncTimeMillis(System.currentTimeMillis());
            folder.setOutOfSync(false);
            folder.setSyncStatus("Synced at "
                    + DateFormatter.timestampToString(System
                            .currentTimeMillis()));
            folder.update(new String[] { "lastSyncTimeMillis", "syncStatus",
                    "flags" });
        }
        syncListener.onFolderSyncStatusChanged(folder);
    }

    /**
     * Uses the account's configured sync lookback.
     */
    private boolean syncCollection(EasCollection collection, String windowSize)
            throws ActiveRecordException, XmlPullParserException, IOException,
            MessageParseException, SyncFailedException {
        return syncCollection(collection, windowSize, account.getSyncLookback());
    }

    /**
     * Gets or obtains a sync key, fetches one window, and notifies the listener when the window
     * changed the collection's key. Without a usable key, the collection is skipped and reports no
     * more items.
     */
    private boolean syncCollection(EasCollection collection, String windowSize, int lookback)
            throws ActiveRecordException, XmlPullParserException, IOException,
            MessageParseException, SyncFailedException {
        if (collection == null) {
            return false;
        }
        String syncKey = getSyncKey(collection);

        if (syncKey != null) {
            logger.warning("EAS syncing " + collection.getCollectionName() +
                    " (id: " + collection.getId() + ") sync key " + syncKey);
            boolean moreItemsLeft = getItemsFromServer(collection, windowSize, lookback);
            String newSyncKey = collection.getSyncKey();
            if (!syncKey.equals(newSyncKey)) {
                syncListener.onCollectionChanged(collection);
            }
            return moreItemsLeft;
        } else {
            logger.warning("Sync key null for EAS collection "
                    + collection.getCollectionName() + ", skipping sync.");
            return false;
        }
    }

    /**
     * A key of '0' deletes the collection's local items inside a sync session, then falls through
     * to fetch a new initial key. A null key fetches one directly. The result may be null when the
     * server provides none.
     */
    private String getSyncKey(EasCollection collection) throws ActiveRecordException,
        IOException, XmlPullParserException, SyncFailedException {

        String syncKey = collection.getSyncKey();
        if (syncKey != null && syncKey.equals("0")) {
            // a sync key of 0: delete all local items of the collection
            // and fetch a fresh initial sync key

            SyncService service = SyncService.getSyncService(Database
                    .getDatabase(), Long.toString(collection.getId()));
            SyncSession session = SyncSession.begin(service);
            try {
                // purge the database of all local items
                List<ActiveRecordSlice> slices = ActiveRecord.find(collection.getAssociation()
                        .sqlAll().slices());
                for (ActiveRecordSlice activeRecordSlice : slices) {
                    long id = activeRecordSlice.getId();
                    ActiveRecordBase record = ActiveRecord.findById(
                            collection.getItemClass(), id);
                    if (record != null) {
                        // Each record is marked as a sync change before it is deleted, within the
                        // session opened over this collection's id.
                        record.setSyncChange(true);
                        record.delete();
                    }
                }
                // The null key set here is replaced by getInitialSyncKey below when the server
                // supplies one.
                syncKey = null;
                collection.setSyncKey(syncKey);
                String error = "Sync key 0 for collection "
                        + collection.getCollectionName()
                        + ", deleted " + slices.size()
                        + " items and set sync key to null.";
                logger.warning(error);
            } finally {
                session.end();
            }
        }
        if (syncKey == null) {
            syncKey = getInitialSyncKey(collection);
        }

        return syncKey;
    }

    /**
     * Sends one Sync request inside a sync session and decodes the reply into the collection. The
     * session's modification number is advanced to the one the command captured. A new sync key
     * also purges recorded local changes, and for contacts it runs linking afterwards. A non-200
     * reply throws SyncFailedException, and the session is ended on every path.
     */
    private boolean getItemsFromServer(EasCollection collection,
            String windowSize, int lookback) throws ActiveRecordException,
            XmlPullParserException, IOException, MessageParseException,
            SyncFailedException {
        SyncService service = SyncService.getSyncService(Database
                .getDatabase(), Long.toString(collection.getId()));
        SyncSession session = SyncSession.begin(service);
        try {
            EasSyncCommand syncCommand = new EasSyncCommand(account, collection,
                    windowSize, lookback, session);
            byte[] command = syncCommand.getCommand();

            int httpResponse = getConnection().sendCommand("Sync", command);
            if (httpResponse != HttpURLConnection.HTTP_OK) {
                throw new SyncFailedException("EAS failed to sync "
                        + collection.getCollectionName() + " (id: "
                        + collection.getId()
                        + "), got http response: " + httpResponse);
            }

            InputStream stream = connection.getInputStream();
            EasSyncResponse response = EasParserUtilities
                    .decodeSyncResponse(stream, collection, "Sync", syncListener);
            stream.close();
            // Recorded even when the reply carried no new key.
            session.setLastSyncModificationNumber(
                    collection.getItemClass(), syncCommand
                            .getNextModificationNumber());
            if (response.nextSyncKey != null) {
                collection.setSyncKey(response.nextSyncKey);
                logger.log(Level.WARNING, "EAS persisting " +
                        collection.getCollectionName() +
                        " (id: " + collection.getId() + ") sync key " +
                        response.nextSyncKey + " (AR mod num " +
                        syncCommand.getNextModificationNumber() + ")");
                collection.purgeLocalChanges();
                if (collection instanceof EasContactSet) {
                    long start = System.currentTimeMillis();
                    Contact.postProcess(true);
                    long end = System.currentTimeMillis();
                    logger.log(Level.WARNING,
                            "EAS finished auto-linking contacts ("
                                    + (end - start) + " ms elapsed).");
                }
            } else {
                logger.log(Level.WARNING, "EAS persisting " +
                        collection.getCollectionName() +
                        " (id: " + collection.getId() + ") sync key " +
                        collection.getSyncKey() + " (AR mod num " +
                        syncCommand.getNextModificationNumber() + ")");
            }
            return response.moreItemsAvailable;
        } finally {
            session.end();
        }
    }

    /**
     * Elapsed ms of the last PING_HISTORY_SIZE pings, oldest first; negative times are stored as
     * zero.
     */
    private ArrayList<Long> lastPingTimes = new ArrayList<Long>();
    private void addPingHistory(long elapsed) {
        if (elapsed < 0) {
            elapsed = 0;
        }
        lastPingTimes.add(elapsed);

        if (lastPingTimes.size() > PING_HISTORY_SIZE) {
            lastPingTimes.remove(0);
        }
    }

    /**
     * Pings are throttled when ten in a row each returned in under 30,000 ms.
     */
    private static final int PING_HISTORY_SIZE = 10;
    private static final int PING_THROTTLE_MILLIS = 1000 * 30;

    // return true if the last 10 PING() requests all completed within 30 seconds
    private boolean shouldThrottlePing() {
        // Example: ten entries with a largest value of 29,000 ms cause throttling; a single 31,000
        // ms entry, or fewer than ten entries, does not.
        if (lastPingTimes.size() >= PING_HISTORY_SIZE) {
            long max_ping_time = 0;
            for (long t: lastPingTimes) {
                if (t > max_ping_time) {
                    max_ping_time = t;
                }
            }
            if (max_ping_time < PING_THROTTLE_MILLIS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the history, so ten fresh pings are needed after the throttled wait, then schedules a
     * sync with the thread INACTIVE.
     */
    private void throttlePing() {
        lastPingTimes.clear();
        scheduleNextSync("EAS server won't shut up. See NOV-67094");
    }

    private void stopThrottling() {
        lastPingTimes.clear();
    }

    /**
     * Runs one long-poll Ping when the queue is empty, the account still exists, no sync frequency
     * is set and pings are not throttled. Before sending, exactly one wakeup is arranged: the
     * pending outbox time, else a 15-minute wakeup on non-WAN links, else one at the socket
     * timeout.
     */
    private void startPing(MailTransportMessage message)
            throws ActiveRecordException, XmlPullParserException,
            SyncFailedException {
        boolean wakeupScheduled = false;
        // if we have any work to do, don't start the ping state,
        // just do the work instead
        if (messages.size() > 0) {
            return;
        }
        try {
            reloadAccount();
        } catch (SyncFailedException e) {
            currentState = INACTIVE;
            return;
        }
        // A held-back outbox either syncs now, if its time has passed, or becomes this call's
        // wakeup.
        if (pendingOutboxWakeupTime > 0) {
            if (pendingOutboxWakeupTime <= System.currentTimeMillis()) {
                logger.info("Pending outbox wakeup expired; syncing now");
                pendingOutboxWakeupTime = 0;
                postSyncAccountMessage(null);
                return;
            } else {
                DateTime wakeupTime = new DateTime(pendingOutboxWakeupTime);
                logger.info("Scheduling outbox wakeup for " + wakeupTime);
                shutdownPreventer.scheduleWakeup(wakeupTime, account);
                wakeupScheduled = true;
                pendingOutboxWakeupTime = 0;
            }
        }

        // Accounts with a sync frequency poll on that schedule and never ping.
        if (account.getSyncFrequencyMins() > 0) {
            scheduleNextSync("EAS not configured for push");
            return;
        }

        if (shouldThrottlePing()) {
            throttlePing();
            return;
        }

        currentState = WAITING_FOR_PING;

        if (isConnected()) {
            try {
                logger.warning("EAS entering PING state: "
                        + account.getIdAsString());

                if (!wakeupScheduled) {
                    shutdownPreventer.cancelWakeup(account);
                }
                // IN_PING lets postMessage break this blocking request when new work arrives.
                currentState = IN_PING;
                EasPing ping = new EasPing(inbox, contacts, calendar, tasks,
                        heartBeatInterval);
                byte[] command = ping.getCommand();

                // on WAN, send the ping using the reported WAN IP address
                String wanIpAddress = null;
                if (currentConnectionState.isWanEnabled()) {
                    wanIpAddress = currentConnectionState.getWanIpAddress();
                } else if (!wakeupScheduled) {
                    // we're on wifi; schedule a sync 15 minutes from now
                    logger.warning("EAS is on wifi, scheduling next sync in 15 minutes: " + account.getIdAsString());
                    shutdownPreventer.scheduleWakeup(new DateTime().plusMinutes(OFFLINE_SCHEDULE_MINS), account);
                    wakeupScheduled = true;
                }
                timePingStarted = System.currentTimeMillis();
                setStatus(5); // ping state

                // The socket waits 60 s longer than the ping's maximum heartbeat; for example,
                // 7,200 s gives 7,260 s. The fallback wakeup is set to the same time.
                int socketTimeoutSecs = ping.getMaxHeartBeatInterval() + 60;
                if (!wakeupScheduled) {
                    shutdownPreventer.scheduleWakeup(new DateTime().plusSeconds(socketTimeoutSecs), account);
                }
                logger.warning("EAS sending PING command with timeout: " + ping.getMaxHeartBeatInterval() + " secs");
                int httpResponse = getConnection().sendCommand("Ping",
                        command, socketTimeoutSecs * 1000, wanIpAddress);
                // Each request that returns a status, whether 200 or not, is added to the throttle
                // history.
                addPingHistory(System.currentTimeMillis() - timePingStarted);

                if (httpResponse == HttpURLConnection.HTTP_OK) {
                    InputStream stream = connection.getInputStream();
                    if (stream != null) {
                        try {
                            // Changed collections lead to an incremental sync and a changed folder
                            // list to a full one. Otherwise the state returns to WAITING_FOR_PING
                            // and handleMessage starts the next ping.
                            List<String> changedCollections = ping
                                    .processServerResponse(stream);
                            if (changedCollections.size() > 0) {
                                postSyncAccountMessage(changedCollections);
                            } else if (ping.isFolderListChanged()) {
                                logger
                                        .warning("EAS folder list changed, need to perform full sync: "
                                                + account.getIdAsString());
                                postSyncAccountMessage(null);
                            } else {
                                currentState = WAITING_FOR_PING;
                            }
                            // The server's maximum replaces the heartbeat for later pings.
                            if (ping.isHeartBeatInvalid()) {
                                heartBeatInterval = ping
                                        .getMaxHeartBeatInterval();
                                logger
                                        .warning("EAS timeout (heartbeat) invalid, max allowed by server: "
                                                + heartBeatInterval + " secs");
                            }
                        } catch (SyncFailedException e) {
                            logger.warning("EAS PING command failed", e);
                            scheduleNextSync("EAS PING command failed");
                        }
                    }
                } else {
                    scheduleNextSync("EAS PING command failed, HTTP response: "
                            + httpResponse);
                }
            } catch (SyncLoginException e) {
                loginFailed(e);
            } catch (SSLException e) {
                scheduleNextSync("EAS encountered SSL exception -- check the time on the device");
                fatalSslError(e);
            } catch (IOException e) {
                // An IOException after postMessage closed the connection is expected. The flag is
                // reset and the state returns to WAITING_FOR_PING with no retry.
                if (forciblyClosedPingConnection) {
                    synchronized (this) {
                        forciblyClosedPingConnection = false;
                        currentState = WAITING_FOR_PING;
                        logger
                                .warning("EAS forcibly closed ping connection.");
                        return;
                    }
                }
                logger.warning("EAS IOException in PING.", e);
                // Other I/O failures use the growing retry delay.
                scheduleRetry(e);
            } finally {
                logger.warning("EAS leaving PING state: "
                        + account.getIdAsString());
                // Reset so resetPingConnection ignores this finished ping.
                timePingStarted = -1;
            }
        } else {
            scheduleNextSync("EAS has no connection");
        }
    }

    /**
     * Logs the reason, shows the idle status and wakes after the account's sync frequency, or
     * after 15 minutes when none is set; a frequency of 30 gives a 30-minute wakeup. The thread
     * becomes INACTIVE.
     */
    private void scheduleNextSync(String message) {
        int minutes = OFFLINE_SCHEDULE_MINS;
        int syncMinutes = account.getSyncFrequencyMins();
        if (syncMinutes > 0) {
            minutes = syncMinutes;
        }
        logger.warning(message + ", scheduling next sync in " +
                minutes + " minutes: " + account.getIdAsString());
        setStatus(2); // idle state
        shutdownPreventer.scheduleWakeup(new DateTime().plusMinutes(minutes),
                account);
        currentState = INACTIVE;
    }

    /**
     * Sends an initial Sync for the collection and takes the first 'SyncKey' value from the reply.
     * A missing server id throws SyncFailedException. A non-200 reply or a missing key returns
     * null, and syncCollection then skips the collection.
     */
    private String getInitialSyncKey(EasCollection c)
            throws ActiveRecordException, XmlPullParserException, IOException,
            SyncFailedException {
        if (c.getServerId() == null || c.getServerId().length() <= 0) {
            throw new SyncFailedException("EAS collection id is NULL for collection " + c.getCollectionName() + " - " + c.getId());
        }
        byte[] req = EasParserUtilities.buildInitialSyncCommand(
                c.getCollectionName(), c.getServerId(), Double.valueOf(account
                        .getProtocolVersion()));
        int httpResponse = getConnection().sendCommand("Sync", req);
        if (httpResponse == HttpURLConnection.HTTP_OK) {
            HashMap<String, String> map = new HashMap<String, String>();
            InputStream stream = connection.getInputStream();
            EasParserUtilities.findValues(stream, map);
            String key = map.get("SyncKey");
            if (key != null) {
                c.setSyncKey(key);
                logger.log(Level.WARNING, "Initial " + c.getCollectionName()
                        + " SyncKey found: " + key);
                return key;
            } else {
                logger.warning("EAS failed to find initial sync in response for "
                                + c.getCollectionName() + ": " + map);
            }
        }
        logger.warning("EAS failed to get initial sync key for "
                + c.getCollectionName() + " (" + c.getId() + "), http response: " + httpResponse);
        return null;
    }

    /**
     * Creates a new connection for every command and stores it in the field so the caller can read
     * the reply stream; after quit it returns null.
     */
    private EasConnection getConnection() {
        if (quit) {
            return null;
        }
        connection = new EasConnection(account, hostname, deviceId, deviceType, shutdownPreventer, syncPowerUser);
        return connection;
    }

    /**
     * Directory queries, attachment loads and message loads each pass their downloader a separate
     * connection, not the field used by the sync.
     */
    public void queryGAL(DirectoryListener listener, GALQuery query) {
        EasConnection connection = new EasConnection(account, hostname,
                deviceId, deviceType);
        galDownloader.queryGal(listener, query, connection);
    }

    public void loadAttachment(Part attachment, PartListener listener) {
        EasConnection connection = new EasConnection(account, hostname,
                deviceId, deviceType);
        attachmentDownloader.downloadAttachment(attachment, connection,
                listener);
    }

    public void cancelLoadAttachment(Part attachment) {
        // Cancels by the attachment's id.
        attachmentDownloader.cancelRequest(attachment.getId());
    }

    /**
     * Sends MeetingResponse for each message in this account's folders that has the
     * response-pending flag and a non-zero response code; non-200 replies are only logged.
     */
    private void respondToMeetingInvites() throws ActiveRecordException,
            IOException, XmlPullParserException, SyncFailedException {
        SqlFind<EmailFolder> folders = account.getFolders().sqlAll(
                EmailFolder.class);
        // 8192: meeting response pending flag
        SqlFind<Email> messages = Sql.all(Email.class).where(
                "(flags & ?) = ? AND meetingResponseCode != ?",
                new Object[] { 8192, 8192, 0 });
        SqlFind<Email> query = Sql.join(messages, folders);
        List<Email> invitations = ActiveRecord.find(query);
        logger.log(Level.WARNING, "EAS found " + invitations.size()
                + " invitations to respond to.");
        for (Email invitation : invitations) {
            EasCommandMeetingResponse meetingResponseCommand;
            meetingResponseCommand = new EasCommandMeetingResponse(invitation);

            int httpResponse = getConnection().sendCommand("MeetingResponse",
                    meetingResponseCommand.getCommand());
            if (httpResponse == HttpURLConnection.HTTP_OK) {
                meetingResponseCommand.processResponse(connection
                        .getInputStream());
                logger.warning("EAS responded to meeting invitation: "
                        + invitation.getIdAsString());
            } else {
                logger.warning("EAS failed to respond to meeting invitation: "
                        + invitation.getSummary() + " (" + invitation.getId()
                        + "), HTTP response code: " + httpResponse);
            }
        }
    }

    /**
     * Returns one of the four state constants.
     */
    public int getEasState() {
        return this.currentState;
    }

    /**
     * Saves the login-failed flag, reports the error, shows the authentication-failed status and
     * quits. A storage error is only logged, so the thread still quits.
     */
    private void loginFailed(SyncLoginException e) {
        logger
                .warning("EAS credentials invalid "
                        + account.getIdAsString(), e);
        try {
            account.setLoginFailed(true);
            account.save();
        } catch (ActiveRecordException arEx) {
            logger.warning("ActiveRecordException setting loginFailed",
                    arEx);
        }
        syncListener.onError(e);
        setStatus(6); // authentication failed state
        quit();
    }

    /**
     * Reports the account to the listener and halts; unlike loginFailed, nothing is saved.
     */
    private void provisionFailed(SyncProvisionException e) {
        logger.warning("EAS failed to provision "
                + account.getIdAsString(), e);
        syncListener.onProvisionFailed(account);
        setStatus(7); // halted state
        quit();
    }

    /**
     * Reports the error and halts the thread with the same status as a provision failure.
     */
    private void fatalSslError(Throwable t) {
        syncListener.onError(t);
        setStatus(7); // halted state
        quit();
    }

    /**
     * Downloads one message body over its own connection, reporting to the given listener.
     */
    public void loadMessage(Email msg, MessagePartListener listener) {
        EasConnection connection = new EasConnection(account, hostname,
                deviceId, deviceType);
        messageDownloader.downloadMessage(msg, connection, listener, account
                .isAllowHTML(), this.protocolOptions);
    }

    /**
     * Replaces the account with a fresh copy. A null result means it was deleted, so the thread
     * quits and SyncFailedException tells callers to stop.
     */
    private void reloadAccount() throws ActiveRecordException,
            SyncFailedException {
        account = (EmailAccount) ActiveRecord.reload(account);
        if (account == null) {
            // the account must have been deleted
            quit();
            String error = "EAS account is missing/deleted, shutting down!";
            logger.warning(error);
            throw new SyncFailedException(error);
        }
    }

    /**
     * Forwards a status code for the inbox; nothing is reported until getFolders has loaded an
     * inbox.
     */
    private void setStatus(int status) {
        if ((inbox != null) && (syncListener != null)) {
        	syncListener.onSyncStatus(inbox, status);
        }
    }
}
