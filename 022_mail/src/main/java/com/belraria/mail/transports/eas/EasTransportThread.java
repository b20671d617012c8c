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

import javax.net.ssl.SSLException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class EasTransportThread extends MessageThread {
	private static final String EMAIL_WINDOW_SIZE = "100";
	private static final int TRASH_LOOKBACK = 1; // 1 day

	private static final int SENT_LOOKBACK = 30; // 30 days
	private static final int SENT_FOLDER_SYNC_INTERVAL = 12 * 60 * 60 * 1000; 

	private static final String PIM_WINDOW_SIZE = "50";

	private static final int OFFLINE_SCHEDULE_MINS = 15;

	private EasFolder inbox, outbox, sentFldr;
	private EasCalendar calendar;
	private EasContactSet contacts;
	private EasTaskSet tasks;
	private String hostname;
	private EasConnection connection;
	private enum ConnectionType {
		NONE, WIFI, WAN, OTHER
	};
	ConnectionType pingConnectionType = ConnectionType.NONE; // connection type for the PING connection, for debugging purposes

	private String deviceId, deviceType;
	protected static final MailLogger logger = MailLogger.getLogger();
	private EmailAccount account;
	public static final int INACTIVE = 0;
	public static final int SYNCING = 1;
	public static final int WAITING_FOR_PING = 2;
	public static final int IN_PING = 3;
	private int currentState = INACTIVE;
	private boolean forciblyClosedPingConnection = false; // indicates that the user forcefully closed the ping connection

	private ConnectionState currentConnectionState = ConnectionState.UNKNOWN;

	private ShutdownPreventer shutdownPreventer;
	private SyncListener syncListener;
    private final SecurityPolicyManager policyManager;
	private final NetworkActivityUser networkActivityUser;

	private int retryTime = ShutdownPreventer.INITIAL_RETRY_TIME; // 1 minute
	private final EasAttachmentDownloader attachmentDownloader;
	private final EasMessageDownloader messageDownloader;
	private final EasGalDownloader galDownloader;
	private int heartBeatInterval = 29*60; // 29 minutes
	private boolean syncRequestPending = false;

	private long timePingStarted = -1; // holds system time when we begin the
									   // PING command
	private long lastConnectAttempt = 0; // last time we attempted to sync in
										 // response to connectivity gain.
	private static int SYNC_DEBOUNCE_INTERVAL = 5 * 60 * 1000; // 5 minutes

	private List<Long> foldersToSync = new ArrayList<Long>();
	private Map<Long, Long> pendingSend = new HashMap<Long, Long>(); // key: Email.id, value: total send time so far
	private final double MESSAGE_SEND_DURATION_MULTIPLIER = 0.1144; // 30
																	 // secs
																	 // for
																	 // 250k
																	 // attachments
	private final long MESSAGE_SEND_ATTACHMENT_THRESHOLD = 10 * 1024 * 1024; // 10 megs
	private final long MIN_CONNECTED_TIME_BEFORE_SENDING = 3 * 60 * 1000; // 3 minutes
	
	final PowerActivityUser powerActivityUser;

	ProtocolOptions protocolOptions;

	private long lastNetworkConnectedTime; // system time when the connection was last determined to be available
	private long pendingOutboxWakeupTime; // system time when we should open network connection to empty pending outbox, if not zero 
	
	public EasTransportThread(SyncListener syncListener,
            ShutdownPreventer shutdownPreventer, EmailAccount account,
            SecurityPolicyManager policyManager) throws IOException {
		this.setName("EasTransportThread-" + account.getIdAsString());

		this.account = account;
		this.shutdownPreventer = shutdownPreventer;
		this.syncListener = syncListener;

		hostname = account.getHost().getHostName();
		EmailUtils.DeviceIdentification deviceIdentification = EmailUtils.getDeviceId(logger);
		deviceId = deviceIdentification.deviceId;
		deviceType = deviceIdentification.deviceType;

		String powerId = getClass().getName() + "-EAS_Sync_Active-" + account.getId();
		powerActivityUser = new PowerActivityUser(powerId, shutdownPreventer);
		
		attachmentDownloader = new EasAttachmentDownloader(this, shutdownPreventer);
		messageDownloader = new EasMessageDownloader(this, shutdownPreventer);
		galDownloader = new EasGalDownloader(this, shutdownPreventer);
		networkActivityUser = new NetworkActivityUser("syncAccount", shutdownPreventer);
		networkActivityUser.addHostUri(hostname);
		this.policyManager = policyManager;

		if(account.getProtocolVersion() != null) {
			protocolOptions = new ProtocolOptions(Double.valueOf(account.getProtocolVersion()));
		}
		else {
			protocolOptions = new ProtocolOptions();
		}
	}

	@Override
	protected void init() {
		super.init();
		
		Database.setNotificationsEnabled(false);
	}

	@Override
	protected void cleanup() {
		if (powerActivityUser.isActive()) {
			powerActivityUser.stop();
		}
		super.cleanup();
	}

	@Override
	public synchronized void quit() {
		super.quit();
		closeConnection(false, "quit");
		attachmentDownloader.quit();
		messageDownloader.quit();
		galDownloader.quit();
	}

	/**
	 * This runs on the caller's thread. Disconnecting an in-progress PING makes startPing's
	 * blocking sendCommand fail with an IOException, and the forcibly-closed flag tells it not to
	 * schedule a retry. Duplicate syncAccount messages are dropped until syncAccount clears
	 * syncRequestPending when it starts.
	 */
	@Override
	public synchronized void postMessage(Message<?> message) {

		// if we are in a PING, close it so the new message can run
		if(currentState == IN_PING && connection != null) {
			logger.fine("EAS closing PING connection, we got work to do: " + account.getIdAsString());
			forciblyClosedPingConnection = true;
			connection.disconnect();
		}
		// if we have a sync account request pending already, ignore this 
		// message
		if(message.getMethod().equals("syncAccount")) {
			if (syncRequestPending) {
				logger.fine("EAS ignoring sync request, one is already pending. (account " + account.getIdAsString() + ")");
				return;
			}
			syncRequestPending = true;
			logger.fine("EAS adding sync request (account " + account.getIdAsString() + ")");
			// A full account sync replaces any queued folder syncs: syncFolder aborts once its
			// folder id is no longer in this list.
			foldersToSync.clear();
		}
		super.postMessage(message);
	}
	
	public synchronized void notifySyncNeeded(){
		logger.info("notifySyncNeeded called");
		postSyncAccountMessage(null, "notifySyncNeeded");
	}

	/**
	 * The power activity is held while messages are queued. When the queue drains in any state
	 * other than a connected WAITING_FOR_PING, it is released here; otherwise a startPing is
	 * queued and the activity stays held.
	 */
	@Override
	protected boolean handleMessage(Message<?> message) {
		if (!powerActivityUser.isActive()) {
			try {
				powerActivityUser.start();
			} catch (ShutdownPreventerException e) {
				logger.warning("ShutdownPreventerException in handleMessage: ",
						e);
			}
		}
		boolean result = super.handleMessage(message);

		/*
		 * If it is time to start the PING command, and there are no more
		 * pending messages, then add a startPing message. We do this after
		 * letting the sync or ping message run to completion. But only if we're
		 * connected.
		 */
		if (currentState == WAITING_FOR_PING && messages.size() <= 0
				&& isConnected()) {
			MailTransportMessage pingMessage = new MailTransportMessage();
			pingMessage.setCategory("/");
			pingMessage.setMethod("startPing");
			postMessage(pingMessage);
		} else if (messages.size() <= 0 && powerActivityUser.isActive()) {
			powerActivityUser.stop();
		}

		return result;
	}

	private boolean isConnected() {
		return isConnected(getConnectionState());
	}

	private boolean isConnected(ConnectionState connectionState) {
		return EasTransport.isConnected(connectionState);
	}

	/**
	 * Only transitions act. A connected-to-disconnected change closes the connection without
	 * restarting. A disconnected-to-connected change records the time used by the outbox send
	 * delay and restarts through the debounce. A change while connected restarts only if the
	 * PING's own interface dropped.
	 */
	public synchronized void noticeConnectionStatusChanged(ConnectionState newConnectionState) {
		if (newConnectionState == null)
			return;
		// wasConnected must be read before currentConnectionState is overwritten at the end of
		// this method.
		boolean wasConnected = isConnected();
		boolean isConnectedNow = isConnected(newConnectionState);

		if (wasConnected && !isConnectedNow) {
			closeConnection(false, "Connection lost");
		} else if (!wasConnected && isConnectedNow) {
			lastNetworkConnectedTime = System.currentTimeMillis();
			closeConnection(true, "Connection gained");
		} else if (currentState == IN_PING && isConnectedNow) { // check if PING connection interface went down
			ConnectionType type = pingConnectionType;
			if ((type == ConnectionType.WAN && ! newConnectionState.isWanEnabled()) ||
					(type == ConnectionType.WIFI && !newConnectionState.isWifiEnabled())) {
				logger.warning(type.toString() + " interface went down; restarting PING connection");
				closeConnection(true, type.toString() + " interface went down");
			}
		}

		messageDownloader.setConnectionState(newConnectionState);
		attachmentDownloader.setConnectionState(newConnectionState);
		galDownloader.setConnectionState(newConnectionState);
		currentConnectionState = newConnectionState;
	}

	/**
	 * We don't always receive a connection lost event when we go to sleep, so
	 * when the phone wakes up, check to see if the PING connection is still
	 * working. If it's currently blocked on a PING that has been going on for
	 * an extended period of time, then pop it and restart the ping.
	 */
	public synchronized void resetPingConnection() {
		if (currentState == IN_PING && timePingStarted > 0) {
			long nowMillis = System.currentTimeMillis();
			long diff = nowMillis - timePingStarted;
			if (diff > 10 * 60 * 1000) {
				logger.warning("EAS restarting PING connection since we just woke up: "
						+ account.getIdAsString());
				postSyncAccountMessage(null, "resetPingConnection");
			}
		}
	}

	/**
	 * Closes any live connection and, if restart is set, resumes the cycle that was interrupted.
	 * Reconnects are rate-limited to one per SYNC_DEBOUNCE_INTERVAL. Within it, a wakeup at
	 * lastConnectAttempt + 5 minutes is scheduled instead, e.g. an attempt 120 seconds ago gives a
	 * wakeup in 180 seconds.
	 */
	private void closeConnection(boolean restart, String reason) {
		if (connection != null) {
			if (currentState == IN_PING) {
				forciblyClosedPingConnection = true;
			}
			connection.disconnect();
		}

		/*
		 * Restart the sync cycle. But, if we've attempted to connect too
		 * recently, then schedule a wakeup to perform the sync after the time
		 * has elapsed and we debounce. This allows connections to work when
		 * conditions make it so that we can't have a stable connection. For
		 * example in an elevator with poor reception, this wakeup scheme will
		 * allow multiple attempts to sync when the phone goes from wan to no
		 * coverage to wan.
		 */
		if (restart) {
			long lastConnectSecs = (System.currentTimeMillis() - lastConnectAttempt) / 1000;
			if (inDebounceInterval()) {
				long secondsLeftToReconnect = SYNC_DEBOUNCE_INTERVAL / 1000 - lastConnectSecs;
				logger.warning("EAS gained connectivity but we already attempted to connect "
								+ lastConnectSecs + " seconds ago, scheduling wakeup in "
								+ secondsLeftToReconnect + " secs.");
				currentState = INACTIVE; // set current state to inactive or the scheduled wakeup won't work.
				rescheduleConnectAfterDebounce();
			} else {
				logger.warning("EAS gained connectivity (last attempted to connect "
						+ lastConnectSecs + " seconds ago), reconnecting...");
				// The attempt is recorded before posting, so a second connectivity gain within 5
				// minutes takes the debounce path.
				lastConnectAttempt = System.currentTimeMillis();
				// An INACTIVE thread is not restarted here; it relies on its scheduled wakeup.
				if (currentState == SYNCING) {
					postSyncAccountMessage(null, reason);
				} else if (currentState == IN_PING || currentState == WAITING_FOR_PING) {
					currentState = WAITING_FOR_PING;
					postStartPingMessage();
				}
			}
		}
	}

	private void rescheduleConnectAfterDebounce() {
		long target_wakeup = lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL;
		shutdownPreventer.scheduleWakeup(new DateTime(target_wakeup), account, "after debounce");
	}

	/**
	 * Also false if the clock moved backwards past lastConnectAttempt, so a clock change cannot
	 * block reconnects indefinitely.
	 */
	private boolean inDebounceInterval() {
		long now = System.currentTimeMillis();
		if (now >= lastConnectAttempt && now < lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL)
			return true;
		else
			return false;
	}

	/**
	 * Without collections no payload is set, which syncAccount treats as a full sync. The reason
	 * is only sent along with collections.
	 */
	private void postSyncAccountMessage(List<String> collections, String reason) {
		MailTransportMessage syncMessage = new MailTransportMessage();
		syncMessage.setCategory("/");
		syncMessage.setMethod("syncAccount");
		if (collections != null) {
			JSONObject payload = new JSONObject();
			try {
				payload.put("collections", collections);
				payload.put("reason", reason);
			} catch (JSONException e) {
				logger.warning("EAS failed to specify sync collections", e);
			}
			syncMessage.setPayload(payload);
		}
		postMessage(syncMessage);
	}

	private void postStartPingMessage() {
		MailTransportMessage pingMessage = new MailTransportMessage();
		pingMessage.setCategory("/");
		pingMessage.setMethod("startPing");
		postMessage(pingMessage);
	}

	/**
	 * A full sync runs in this order: protocol version, folder list, folder lookup, then a loop
	 * over outbox, moves, meeting replies and each collection until no collection reports more
	 * items. An incremental sync (with a collections payload) skips the setup and outgoing steps.
	 * Only a completed sync resets the retry backoff and moves on to PING.
	 */
	public void syncAccount(MailTransportMessage message) throws ActiveRecordException,
			XmlPullParserException, MessageParseException, SyncFailedException {
		synchronized (this) {
			syncRequestPending = false;
		}
		JSONObject params = message.getJSONObject();
		currentState = SYNCING;
		// The state stays SYNCING with no wakeup. When connectivity returns, closeConnection(true)
		// re-posts syncAccount because the state is SYNCING.
		if (!isConnected()) {
			if (currentConnectionState == null) {
				logger.info("Can't sync EAS account (no connection state info yet): "
						+ account.getIdAsString());
			} else {
				logger.warning("Can't sync EAS account (no connectivity): "
						+ account.getIdAsString());
			}
			return;
		}

		String reason = params.optString("reason", null);
		if (reason != null && reason.length() > 0)
			logger.warning("Syncing EAS account: " + account.getIdAsString() + ", reason: " + reason);
		else
			logger.info("Syncing EAS account: " + account.getIdAsString());

		try {
			reloadAccount();
		} catch (SyncFailedException e) {
			return;
		}

		// A policy key without policy data is cleared, so the next 403 or 449 response
		// reprovisions from scratch.
		if(account.getPolicyData() == null && account.getPolicyKey() != null) {
			account.setPolicyKey(null);
			account.update(new String[] { "policyKey" });
		}
		shutdownPreventer.cancelWakeup(account);

		try {
			powerActivityUser.start();
			networkActivityUser.start();

			List<String> changedCollections = (List<String>) params.opt("collections");
			boolean incrementalSync = (changedCollections != null);
			boolean forceSync = params.optBoolean("forceSync", false);

			if (!incrementalSync) {
				getProtocolVersion();
			}
			if (!incrementalSync) {
				syncFolderList();
			}
			if (!incrementalSync) {
				getFolders();
			}
			syncListener.onSyncStarted(inbox);
			startSpinnerAnimation(inbox);
			boolean moreItemsOnServer = false;
			boolean mailsOnServer=true;
			boolean mailBodiesDownloading = false;
			do {
				moreItemsOnServer = false;
				boolean collectionHasMoreItems = false;

				if (!incrementalSync) {
					syncOutbox(forceSync);
				}
				if (!incrementalSync) {
					moveMessages();
				}
				if (!incrementalSync) {
					respondToMeetingInvites();
				}
				if (needToSyncCollection(changedCollections, inbox)) {
					List<Email> newMessages = null;
					if (incrementalSync && inbox != null) {
						newMessages = new ArrayList<Email>();
						inbox.setAddedMessageList(newMessages);
					}

					// Message bodies are fetched only once per call, after the inbox window loop
					// first reports no more mail, so bodies are never requested for a partially
					// synced inbox.
					mailsOnServer = syncOneFolderWindow(inbox);

					if (mailsOnServer) {
						moreItemsOnServer = true;
					} else if (!mailBodiesDownloading) {
						mailBodiesDownloading = true;
						if (!incrementalSync) {
							fetchMessageBodies(inbox);
						} else if (newMessages != null){
							fetchMessageBodies(newMessages);
						}
					}
					if(newMessages != null && newMessages.size() > 0) {
						stopThrottling();
					}
				}
				// The Sent folder is synced at most every 12 hours, whether or not the sync is
				// incremental. Its status fields are written here because the inbox finally block
				// only stamps the inbox.
				if (sentFldr != null
						&& ((sentFldr.getLastSyncTimeMillis() + SENT_FOLDER_SYNC_INTERVAL) <= System.currentTimeMillis())) {
					logger.finer("syncAccount(): Syncing SENT Folder");
					boolean moreSentMailsOnServer = syncOneFolderWindow(sentFldr);

					if (moreSentMailsOnServer) {
						moreItemsOnServer = true;
					} else {
						//syncOneFolderWindow will not update lastSyncTime and syncStatus
						sentFldr.setLastSyncTimeMillis(System.currentTimeMillis());
						sentFldr.setOutOfSync(false);
						sentFldr.setSyncStatus("Synced at "
								+ DateFormatter.timestampToString(System
										.currentTimeMillis()));
						sentFldr.update(new String[] {
								"lastSyncTimeMillis",
								"syncStatus",
								"flags" });
					}
				}
				if (needToSyncCollection(changedCollections, contacts)) {
					collectionHasMoreItems = syncCollection(contacts,
							PIM_WINDOW_SIZE);
					if (collectionHasMoreItems)
						moreItemsOnServer = true;
				}
				if (needToSyncCollection(changedCollections, calendar)) {
					collectionHasMoreItems = syncCollection(calendar,
							PIM_WINDOW_SIZE);
					if (collectionHasMoreItems)
						moreItemsOnServer = true;
				}
				if (needToSyncCollection(changedCollections, tasks)) {
					collectionHasMoreItems = syncCollection(tasks,
							PIM_WINDOW_SIZE);
					if (collectionHasMoreItems)
						moreItemsOnServer = true;
				}
				// any collection can cause the response of a sync command to be
				// truncated, so we must check again.
			} while (moreItemsOnServer);
		} catch (SyncProvisionException e) {
			provisionFailed(e);
			return;
		} catch (SyncLoginException e) {
			loginFailed(e);
			return;
		} catch (ConnectException e) {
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
			networkActivityUser.stop();
		}
		resetRetryLogic();

	    currentState = WAITING_FOR_PING;
	}

	/**
	 * Null collections never sync. A full sync (null list) syncs every collection. Otherwise a
	 * collection syncs if the server reported it or if it has local changes waiting to upload.
	 */
	private boolean needToSyncCollection(List<String> changedCollections,
			EasCollection collection) throws ActiveRecordException {
		if (collection == null)
			return false;
		if (changedCollections == null)
			return true;
		if(changedCollections.contains(collection.getServerId()))
			return true;
		
		SyncService service = SyncService.getSyncService(Database.getDatabase(), Long.toString(collection.getId()));
		SyncSession session = SyncSession.begin(service);
		try {
			return collection.hasLocalChangesPending(session);
		}
		finally {
			session.end();
		}
	}

	/**
	 * Backoff is 1 minute × 1.5 per failure, capped at 1 hour: 60, 90, 135, 202.5 seconds, and so
	 * on. The int cast truncates. The wakeup uses the current value before it grows.
	 */
	private void scheduleRetry(Throwable t) {
		logger.warning(
				"EAS encountered exception, scheduling retry in " + retryTime
						+ " ms.", t);
		shutdownPreventer.scheduleWakeup(new DateTime().plusMillis(retryTime),
				account, "retry after " + t);
		retryTime = (int) (retryTime * ShutdownPreventer.RETRY_MULTIPLIER); // backoff exponentially
		if (retryTime > ShutdownPreventer.MAX_RETRY_TIME) { // maximum of 1 hour
			retryTime = ShutdownPreventer.MAX_RETRY_TIME;
		}
	}

	public void resetRetryLogic() {
		retryTime = ShutdownPreventer.INITIAL_RETRY_TIME; // reset to 1 min
	}

	public synchronized void addFolderToSync(EasFolder folder) {
		if (folder != null && !foldersToSync.contains(folder.getId())) {
			foldersToSync.add(folder.getId());
		}
	}

	public synchronized void removeFolderToSync(EasFolder folder) {
		if (folder != null) 
			foldersToSync.remove(folder.getId());
	}

	/**
	 * The inbox and outbox, or any sync before folders are known, are redirected to a full account
	 * sync. Other folders loop window by window while the folder id stays in foldersToSync;
	 * removeFolderToSync cancels between windows. Failures are logged only, with no retry, except
	 * login and SSL errors, which end the thread.
	 */
	public void syncFolder(MailTransportMessage message) throws Exception { // TODO: Finer grained exceptions
		JSONObject params = message.getJSONObject();
		EasFolder folder = (EasFolder)params.get("folder");
		long folderId = folder.getId();
		if (inbox == null || outbox == null || folderId == inbox.getId()
				|| folderId == outbox.getId()) {
			message.setMethod("syncAccount");
			postMessage(message);
		} else {
			account = ActiveRecord.reload(account);
			try {
				startSpinnerAnimation(folder);
				boolean moreItemsOnServer = true;
				while (moreItemsOnServer) {
					synchronized (this) {
						if (!foldersToSync.contains(folder.getId())) {
							logger.warning("EAS aborting sync of user folder: "
									+ folder.getIdAsString());
							return;
						}
					}
					// fetch one chunk at a time of WINDOW_SIZE
					logger.info("EAS syncing user folder: "
							+ folder.getIdAsString());
					moreItemsOnServer = syncOneFolderWindow(folder);
				}
				fetchMessageBodies(folder);
			} catch (ConnectException e) {
				logger.warning("EAS failed to sync folder", e);
			}  catch (SocketTimeoutException e) {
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
	}

	private void fetchMessageBodies(EasFolder folder) throws ActiveRecordException {
		EasConnection connection = new EasConnection(account, hostname, deviceId, deviceType);
		messageDownloader.autoDownloadMessages(folder, connection, syncListener, account.isAllowHTML(), protocolOptions);
	}

	private void fetchMessageBodies(List<Email> newMessages) {
		EasConnection connection = new EasConnection(account, hostname, deviceId, deviceType);
		for (Email msg : newMessages) {
			if (!msg.isFullyLoaded()) {
				messageDownloader.downloadMessage(msg, connection, syncListener, account.isAllowHTML(), protocolOptions);
			}
		}
	}

	/**
	 * Versions below 12.0 force plain-text mail by turning off HTML, even if the user enabled it.
	 * The persisted version string is parsed again by provisionAccount and getInitialSyncKey.
	 */
	protected void getProtocolVersion() throws ActiveRecordException,
			MalformedURLException, IOException, XmlPullParserException, SyncFailedException {
		protocolOptions.update(getConnection());

		double version = protocolOptions.getVersion();
		logger.fine("EAS protocol version: " + version);

		// store EAS protocol version into account
		account.setProtocolVersion(Double.toString(version)); // e.g. 2.5
		if (version < 12.0) // HTML only in protocol version >= 12, for older
							// versions use text mail only
		{
			account.setAllowHTML(false);
			account.setUseHTML(false);
		}
		account.update(new String[] { "protocolVersion",
				"allowHTML", "useHTML" });
	}

	/**
	 * Syncs the folder list with the server.
	 *
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws SyncFailedException
	 */
	private boolean syncFolderList() throws IOException,
			ActiveRecordException, XmlPullParserException, SyncFailedException {
		String syncKey = account.getSyncKey();
		if (syncKey == null) {
			syncKey = "0"; // Set initial sync key
		}
		logger.info("EAS syncing folder list (sync key = " + syncKey + ")");

		byte[] folderSyncCommand = EasParserUtilities
				.buildFoldersSyncCommand(syncKey);

		int httpResponse = getConnection().sendCommand("FolderSync", folderSyncCommand);

		if (httpResponse == HttpURLConnection.HTTP_OK) {
			InputStream stream = connection.getInputStream();
			EasFolderSyncParser parser = new EasFolderSyncParser(account,
					stream, logger, syncListener);
			if (parser.decode()) {
				String nextSyncKey = parser.getNextSyncKey();
				account.setSyncKey(nextSyncKey);
				account.save();
				logger.fine("EAS persisting folder sync key: " + nextSyncKey);
			}
			return true;
		} else {
			if (httpResponse == HttpURLConnection.HTTP_FORBIDDEN
					|| httpResponse == EasConnection.HTTP_NEEDS_PROVISIONING) {
				provisionAccount();
			}

			return false;
		}
	}

	/**
	 * Protocol order: send the provision request, process the policy, then send an acknowledgement
	 * and require success before storing the policy key. A remote wipe is acknowledged first, then
	 * the device is wiped, then this throws, so the key is never saved. Non-200 responses throw
	 * SyncLoginException, which ends the thread.
	 */
	private void provisionAccount() throws XmlPullParserException, IOException,
			SyncFailedException, ActiveRecordException {
		String versionString = account.getProtocolVersion();
		// This throws NumberFormatException if no protocol version was ever stored.
		double protocolVersion = Double.parseDouble(versionString);

		/*
		 * If we don't have any policy data, set it to the user's email
		 * address before provisioning.
		 */

		String policyData = account.getPolicyData();
		if (policyData == null) {
			policyData = repairPolicyData(account);
		}

		EasCommandProvision provision = new EasCommandProvision(policyData,
				protocolVersion);

		int httpResponse = getConnection().sendProvisionCommand(provision.getCommand());
		if (httpResponse != HttpURLConnection.HTTP_OK) {
			throw new SyncLoginException(
					"failed to provision account, got http code: " + httpResponse);
		}
		provision.processResponse(connection.getInputStream());

		if (provision.isRemoteWipe()) {
			/*
			 * Acknowledge the remote wipe to the server before wiping the
			 * device.
			 */
			httpResponse = connection.sendProvisionCommand(provision
					.getAcknowledgementCommand());

			policyManager.performDeviceWipe();

			throw new SyncLoginException("device wipe issued");
		} else {
			provision.checkSuccess();
			policyManager.setSecurityPolicy(provision.getPolicy());
		}

		httpResponse = connection.sendProvisionCommand(provision
				.getAcknowledgementCommand());

		if (httpResponse != HttpURLConnection.HTTP_OK) {
			throw new SyncLoginException(
					"failed to provision account, got http code: " + httpResponse);
		}
		provision.processResponse(connection.getInputStream());
		provision.checkSuccess(); // throws an exception to bail if the
									// acknowledgement was not received from the
									// server
		String policyKey = provision.getPolicyKey();
		logger.warning("EAS successfully provisioned account "
				+ account.getId() + ", policy key: " + policyKey);
		account.setPolicyKey(policyKey);
		account.save();
		postSyncAccountMessage(null, "provisioned");
	}

	private static String repairPolicyData(EmailAccount account)
			throws ActiveRecordException {
		String emailAddress = account.getEmailAddress();
		account.setPolicyData(emailAddress);
		account.update(new String[] { "policyData" });
		return emailAddress;
	}

	private void getFolders() throws ActiveRecordException {
		inbox = (EasFolder) account.getInbox();
		outbox = (EasFolder) account.getOutbox();
		sentFldr = (EasFolder) account.getSentFolder();
		calendar = ActiveRecord.findFirst(account.getFolders()
				.sqlAll(EasCalendar.class));
		contacts = ActiveRecord.findFirst(account.getFolders()
				.sqlAll(EasContactSet.class));
		tasks = ActiveRecord.findFirst(account.getFolders()
				.sqlAll(EasTaskSet.class));
	}

	/**
	 * Sync Outbox with the server, this will send out any mail we wrote.
	 *
	 * Mail is not sent until the connection has been up for at least
	 * MIN_CONNECTED_TIME_BEFORE_SENDING, unless forceSync is set.
	 *
	 * @param forceSync
	 * @return false if there was nothing to send or sending was postponed
	 * @throws ActiveRecordException
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SyncFailedException
	 */
	private boolean syncOutbox(boolean forceSync) throws ActiveRecordException, XmlPullParserException,
			IOException, SyncFailedException {
		pendingOutboxWakeupTime = 0;
		if (outbox == null) {
			outbox = (EasFolder) account.createOutbox();
			logger.warning("EAS can't find the outbox for "
					+ account.getIdAsString() + " (creating a new one).");
		}

		List<FolderEntry> outgoingMail = outbox.folderEntries.findAll();

		if (outgoingMail.isEmpty()){
			logger.fine("EAS no mail in outbox.");
			return false;
		} else {
			logger.warning("EAS found " + outgoingMail.size() + " mails in outbox.");
		}


		// see if we have just gained the connection recently
		long connectionAvailableTime = System.currentTimeMillis() - lastNetworkConnectedTime;
		// Sending waits until the network has been up for 3 minutes; the wakeup is 5 seconds after
		// that. For example, if the network was up at T, mail goes out from T + 185 seconds. A
		// zero or negative uptime (never set, or clock skew) does not hold the mail back.
		if (connectionAvailableTime < MIN_CONNECTED_TIME_BEFORE_SENDING && 
				connectionAvailableTime > 0 && !forceSync) {
			logger.warning("Not sending email; connection has only been up for " + 
					connectionAvailableTime / 1000 + " seconds");
			pendingOutboxWakeupTime = lastNetworkConnectedTime + MIN_CONNECTED_TIME_BEFORE_SENDING + 5000;
			return false;
		}
		
		Email msg;
		for (FolderEntry folderEntry : outgoingMail) {
			if (folderEntry.isDeleted()) {
				logger.warning("EAS found deleted message in outbox: "
						+ folderEntry.getIdAsString() + " (skipping)");
				// A deleted entry is removed from the database here, not sent.
				folderEntry.delete();
				continue;
			} else if (folderEntry.isError()) {
				logger.warning("EAS found \"error\" message in outbox: "
						+ folderEntry.getIdAsString() + " (skipping)");
				continue;
			}

			msg = (Email) folderEntry;
			EmailWriter emailWriter = new EmailWriter(msg);
			try {
				String cmd = "SendMail&SaveInSent=T"; // by default, send mail
															 // command to
															 // create new
															 // message

				/*
				 * If the outgoing mail is a reply, then reply to the ItemId and
				 * CollectionId from its original message.
				 *
				 * If outgoing mail is a forward, then forward it using
				 * SmartForward command
				 *
				 * Otherwise, try to send the mail as a new mail (cmd =
				 * "SendMail&SaveInSent=T")
				 */
				if (msg.getReplyId() != null) {
					try {
						long id = Long.parseLong(msg.getReplyId());
						Email originalMsg = ActiveRecord.findById(Email.class, id);
						Folder originalFolder = null;
						if (originalMsg != null) {
							originalFolder = originalMsg.getFolder();
						}
						Account originalAccount = null;
						if (originalFolder != null) {
							originalAccount = originalFolder.getAccount();
						}
						// A reply id that points to a message in another account is ignored, and
						// the mail is sent as new, because a SmartReply or SmartForward needs this
						// server's item and collection ids.
						if (originalAccount != null && account.getId() != originalAccount.getId()) {
							originalMsg = null;
						}

						/*
						 * At this point, originalMsg will be the original
						 * message if it existed locally and null if it did not.
						 */
						if (originalMsg != null) {
							String serverId = originalMsg.getServerId();
							String collectionId = ((EasFolder) originalFolder).getServerId();
							String type = (msg.isForwarded()) ? "SmartForward"
										  : "SmartReply";
							cmd = type + "&ItemId=" + serverId
									+ "&CollectionId=" + collectionId + "&SaveInSent=T";
							// SmartReply and SmartForward use the server copy, so the writer
							// leaves out attachments that came from the original.
							emailWriter.skipAttachmentsFrom(originalMsg);
						}
					} catch (NumberFormatException e) {
						// not a numeric reply id; send as a new mail
					}
				}

				// Write the filtered languages to mail
				Locale locale = Locale.getDefault();
				emailWriter.setHeader("Accept-Language", locale.getLanguage()
						+ "-" + locale.getCountry());

				long startTime = System.currentTimeMillis();
				int httpResponse = getConnection().sendMail(cmd, emailWriter);
				long duration = System.currentTimeMillis() - startTime;

				if (httpResponse == HttpURLConnection.HTTP_OK) {
					logger.info("EAS sent mail: " + msg.getIdAsString() + " ("+ duration + " ms elapsed)");
					// remove message from pending
					pendingSend.remove(folderEntry.getId());
					msg.delete();
				} else {
					logger.warning("EAS failed to send mail: "
							+ msg.getIdAsString() + " (http response: "
							+ httpResponse + ", " + duration + " ms elapsed)");
					emailFailedToSend(msg, duration);
				}
			} catch (IOException e) {
				logger.warning("EAS encountered IOException while sending mail: "
						+ msg.getIdAsString() + ":" + e.getMessage());
				// Rethrowing stops the outbox loop and leads syncAccount to schedule a retry; the
				// message stays in the outbox unmarked.
				throw e; // so as not to disturb anything, just rethrow the exception
			} catch (Exception e) {
				logger.warning("EAS failed to send mail: "
						+ msg.getIdAsString(), e);
				markMessageAsError(msg, e.getMessage());
			} finally {
				if (emailWriter != null)
					emailWriter.close();
			}
			if (connection != null)
				connection.disconnect();
		}

		return true;
	}

	/*
	 * Adds the duration of a failed send to the message's total send time and
	 * marks the message as an error once its attachments are too big or the
	 * total send time exceeds what its attachment size allows.
	 */
	private void emailFailedToSend(Email msg, long duration)
			throws ActiveRecordException {
		if (duration < 0) // just in case we get a negative time here due to roll over, make it 0.
			duration = 0;
		long totalAttachmentSize = getTotalSizeOfAttachments(msg);
		if (totalAttachmentSize >= MESSAGE_SEND_ATTACHMENT_THRESHOLD) {
			// the attachment size is too big, permanently fail this message.
			markMessageAsError(msg, "");
		} else {
			Long totalDuration = pendingSend.get(msg.getId());
			if (totalDuration != null)
				totalDuration += duration;
			else
				totalDuration = duration;
			pendingSend.put(msg.getId(), totalDuration);
			double durationLimit;
			if (totalAttachmentSize <= 0) {
				durationLimit = 2 * 60 * 1000;
			} else {
				double expectedRate = MESSAGE_SEND_DURATION_MULTIPLIER; // expected time for send in ms per byte
				durationLimit = totalAttachmentSize * expectedRate;
			}

			if (totalDuration > durationLimit) {
				logger.warning("EAS message took " + totalDuration / 1000
						+ " secs sending (only allowed "
						+ durationLimit / 1000.0 + " secs for "
						+ totalAttachmentSize + " bytes.), stop retrying.");
				markMessageAsError(msg, "");
			} else {
				logger.warning("EAS message took " + totalDuration / 1000
						+ " secs sending (allowed "
						+ durationLimit / 1000.0 + " secs for "
						+ totalAttachmentSize + " bytes.), will continue retrying.");
			}
		}
	}

	private void markMessageAsError(Email msg, String reason)
			throws ActiveRecordException {
		msg.setError(true);
		msg.update(new String[] { "flags" });
		if (syncListener != null)
			syncListener.onMailSendFailed(msg, reason);
		pendingSend.remove(msg.getId());
	}

	/**
	 * The size comes from the local files at each part's URI; missing files count as 0.
	 */
	private long getTotalSizeOfAttachments(Email msg)
			throws ActiveRecordException {
		long total = 0;
		List<Part> attachments = msg.getParts().findAll();

		for (Part attachment : attachments) {
			String uri = attachment.getUri();
			if (uri != null && uri.length() > 0) {
				File file = new File(uri);
				if (file.exists())
					total += file.length();
			}
		}

		return total;
	}

	private void moveMessages() throws ActiveRecordException, IOException,
			XmlPullParserException, SyncFailedException {
		// find all messages flagged for moving that are in an account folder
		SqlFind<EmailFolder> folders = this.account.getFolders().sqlAll(
				EmailFolder.class);
		// Flag bit 2048 marks a message awaiting a move. The join restricts the search to this
		// account's folders. A failed move is logged and left flagged, so it is retried on the
		// next sync.
		SqlFind<Email> movedMessages = Sql
				.all(Email.class)
				.where("(flags & ?) = ?", new Object[] { 2048, 2048 });
		SqlFind<Email> query = Sql.join(movedMessages, folders);
		List<Email> messagesToBeMoved = ActiveRecord.find(query);

		if (!messagesToBeMoved.isEmpty()) {
			logger.info("EAS found " + messagesToBeMoved.size()
					+ " messages to move.");
		}

		for (Email message : messagesToBeMoved) {
			EasCommandMove moveCommand = new EasCommandMove(message);
			int httpResponse = getConnection().sendCommand("MoveItems", moveCommand.getCommand());

			if (httpResponse == HttpURLConnection.HTTP_OK) {
				moveCommand.processResponse(connection.getInputStream());
				logger.info("EAS moved message: " + message.getIdAsString());
			} else {
				logger.warning("EAS failed to move message: "
						+ message.getIdAsString() + " (http response code: "
						+ httpResponse + ")");
			}
		}
	}

	/**
	 * Sync one window size of mails in folder.
	 *
	 * @param folder
	 * @return Return false when there is no more mail to sync from server.
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws ActiveRecordException
	 * @throws MessageParseException
	 * @throws SyncFailedException
	 */
	private boolean syncOneFolderWindow(EasFolder folder) throws ActiveRecordException,
			XmlPullParserException, IOException, MessageParseException,
			SyncFailedException {
		if (folder == null)
			return false;

		// Trash always looks back 1 day. Sent uses 30 days only when the account has no lookback
		// (0). The finally block starts attachment auto-download even when the sync throws.
		try {
			if (folder.getUse() == EmailFolder.Use.TRASH) {
				return syncCollection(folder, EMAIL_WINDOW_SIZE,
						TRASH_LOOKBACK);
			} else {
				// lookback is "only show emails updated within x days"
				if (folder.getUse() == EmailFolder.Use.SENT
						&& account.getSyncLookback() == 0) {
					return syncCollection(folder, EMAIL_WINDOW_SIZE,
							SENT_LOOKBACK);
				}
				return syncCollection(folder, EMAIL_WINDOW_SIZE);
			}
		} finally {
			EasConnection connection = new EasConnection(account, hostname, deviceId, deviceType);
			attachmentDownloader.autoDownloadAttachments(folder, connection, null);
		}
	}

	private void startSpinnerAnimation(EasFolder folder)
			throws ActiveRecordException {
		if (folder == null)
			return;
		folder.setSyncStatus("Syncing...");
		folder.update(new String[] { "syncStatus" });
		syncListener.onFolderSyncStatusChanged(folder);
	}

	private void stopSpinnerAnimation(EasFolder folder, boolean fatalError)
			throws ActiveRecordException {
		if (folder == null)
			return;
		if (fatalError) {
			folder.setSyncStatus("Sync failed");
			folder.update(new String[] { "syncStatus" });
		} else {
			folder.setLastSyncTimeMillis(System.currentTimeMillis());
			folder.setOutOfSync(false);
			folder.setSyncStatus("Synced at "
					+ DateFormatter.timestampToString(System
							.currentTimeMillis()));
			folder.update(new String[] { "lastSyncTimeMillis",
					"syncStatus", "flags" });
		}

		syncListener.onFolderSyncStatusChanged(folder);
	}

	/**
	 * Sync collection.
	 *
	 * @param windowSize
	 * @return Return false when there is no more mail to sync from server.
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws ActiveRecordException
	 * @throws MessageParseException
	 * @throws SyncFailedException
	 */
	private boolean syncCollection(EasCollection collection, String windowSize)
			throws ActiveRecordException, XmlPullParserException, IOException,
			MessageParseException, SyncFailedException {
		return syncCollection(collection, windowSize, account.getSyncLookback());
	}

	/**
	 * Sync collection. Return false when there is no more mail to sync from
	 * server.
	 *
	 * Display items edited in the past [look back] days or up until when you
	 * canceled the sync. This is that particular folder and easAccount specifc
	 *
	 * Since Trash pretends to have a look back of 1 day, we pass this in as a
	 * default lookBackDays
	 */
	private boolean syncCollection(EasCollection collection, String windowSize, int lookBackDays)
			throws ActiveRecordException, XmlPullParserException, IOException,
			MessageParseException, SyncFailedException {
		if (collection == null)
			return false;
		// make sure we have a sync key, if we don't yet get one
		String syncKey = getSyncKey(collection);

		// if we still don't have a sync key, bail
		if(syncKey != null) {
			logger.info("EAS syncing "
					+ collection.getCollectionName() + " (id: " + collection.getId() + ") sync key " + syncKey);
			boolean moreItemsLeft = getItemsFromServer(collection, windowSize, lookBackDays);
			String newSyncKey = collection.getSyncKey();
			if(!syncKey.equals(newSyncKey))
				syncListener.onCollectionChanged(collection);

			return moreItemsLeft;
		} else {
			logger.warning("Sync key null for EAS collection " + collection.getCollectionName() + ", skipping sync.");
		}
		return false;
	}

	// A sync key of "0" resets the collection: all local items are deleted and
	// a new initial sync key is requested.
	private String getSyncKey(EasCollection collection)
			throws ActiveRecordException, IOException,
			XmlPullParserException, SyncFailedException {
		String syncKey = collection.getSyncKey();
		if (syncKey != null && syncKey.equals("0")) {
			SyncService service = SyncService.getSyncService(Database.getDatabase(), Long.toString(collection.getId()));
			SyncSession session = SyncSession.begin(service);
			try {
				List<ActiveRecordSlice> slices = ActiveRecord.find(collection.getAssociation().sqlAll().slices());
				logger.warning("Sync key 0 for collection " + collection.getCollectionName() + ", deleting " + slices.size() + " items and setting sync key to null");
				for (ActiveRecordSlice activeRecordSlice : slices) {
					long id = activeRecordSlice.getId();
					ActiveRecordBase record = ActiveRecord.findById(collection.getItemClass(), id);
					if (record != null) {
						record.setSyncChange(true); // set before we delete
						record.delete();
					}
				}
				syncKey = null;
				collection.setSyncKey(syncKey);
				logger.warning("Sync key 0 for collection " + collection.getCollectionName() + ", finished deleting " + slices.size() + " items and set sync key to null.");
			}
			finally {
				session.end();
			}
		}

		if (syncKey == null) {
			syncKey = getInitialSyncKey(collection);
		}
		return syncKey;
	}

	/**
	 * The modification number is saved to the session before the key, whether or not the server
	 * sent a new key. Local changes are purged only when a new key confirms the server took them.
	 * Contacts are re-linked after each keyed batch.
	 */
	private boolean getItemsFromServer(EasCollection collection,
			String windowSize, int lookBackDays) throws ActiveRecordException, XmlPullParserException,
			IOException, MessageParseException, SyncFailedException {
		
		SyncService service = SyncService.getSyncService(Database.getDatabase(), Long.toString(collection.getId()));
		SyncSession session = SyncSession.begin(service);
		try {
			EasSyncCommand syncCommand = new EasSyncCommand(account, collection, windowSize, lookBackDays, session);
			byte[] command = syncCommand.getCommand();
			int httpResponse = getConnection().sendCommand("Sync", command);

			// A non-200 response throws before the session mark, so the local changes are sent
			// again next time.
			if (httpResponse != HttpURLConnection.HTTP_OK) {
				throw new SyncFailedException("EAS failed to sync " + collection.getCollectionName() + " (id: " + collection.getId() + "), got http response: " + httpResponse);
			}

			InputStream stream = connection.getInputStream();
			EasSyncResponse response = EasParserUtilities.decodeSyncResponse(stream, collection, "Sync", syncListener);
			stream.close();
			session.setLastSyncModificationNumber(collection.getItemClass(), syncCommand.getNextModificationNumber());
			// Only persist sync key if there was a Sync key found in the server
			// response
			if (response.nextSyncKey != null) {
				collection.setSyncKey(response.nextSyncKey);
				logger.fine("EAS persisting " + collection.getCollectionName() + " (id: " + collection.getId() + ") sync key " + response.nextSyncKey + " (AR mod num " + syncCommand.getNextModificationNumber() + ")");
				collection.purgeLocalChanges();
				if(collection instanceof EasContactSet) {
					// when we retrieve contacts from the server, we should 
					// make sure they get put in the right aggregate contact
					long start = System.currentTimeMillis();
					Contact.postProcess(true);
					long end = System.currentTimeMillis();
					logger.fine("EAS finished auto-linking contacts ("+ (end - start) + " ms elapsed).");
				}
			}
			else {
				logger.fine("EAS persisting " + collection.getCollectionName() + " (id: " + collection.getId() + ") sync key " + collection.getSyncKey() + " (AR mod num " + syncCommand.getNextModificationNumber() + ")");
			}

			return response.moreItemsAvailable;
		}
		finally {
			session.end();
		}
	}

	private ArrayList<Long> lastPingTimes = new ArrayList<Long>();

	/**
	 * Ten PINGs in a row that each return in under 30 seconds fall back to periodic sync for one
	 * OFFLINE_SCHEDULE_MINS interval.
	 */
	private static final int PING_HISTORY_SIZE = 10;
	private static final int PING_THROTTLE_MILLIS = 30*1000; // 30 seconds

	/**
	 * Records how long a PING took; only the last PING_HISTORY_SIZE entries
	 * are kept.
	 */
	private void addPingHistory(long elapsed) {
		if (elapsed < 0) // just in case we get a negative time here due to roll over, make it 0.
			elapsed = 0;
		lastPingTimes.add(elapsed);
		if (lastPingTimes.size() > PING_HISTORY_SIZE)
			lastPingTimes.remove(0);
	}

	/**
	 * Throttles only once the history is full: with 10 entries and the longest under 30 seconds,
	 * the last 10 PINGs all returned early. Any PING of 30 seconds or more among the last 10
	 * prevents throttling.
	 */
	private boolean shouldThrottlePing() {
		if (lastPingTimes.size() >= PING_HISTORY_SIZE) {
			long max_ping_time = 0;
			for (long time : lastPingTimes) {
				if (time > max_ping_time)
					max_ping_time = time;
			}

			if (max_ping_time < PING_THROTTLE_MILLIS)
				return true;
		}

		return false;
	}

	private void throttlePing() {
		lastPingTimes.clear(); // start over
		scheduleNextSync("EAS server won't shut up. See NOV-67094");
	}

	/**
	 * New mail arriving means the fast PING returns were justified, so the history is discarded.
	 */
	private void stopThrottling() {
		lastPingTimes.clear();
	}

	/**
	 * Runs one PING; it returns at once if other messages are queued, so queued work always runs
	 * before a long-poll. Every exit leaves currentState as INACTIVE (a wakeup is scheduled),
	 * WAITING_FOR_PING (handleMessage re-posts startPing) or unchanged after a posted syncAccount.
	 */
	private void startPing(MailTransportMessage message) throws ActiveRecordException,
			XmlPullParserException, SyncFailedException {

		boolean wakeupScheduled = false; // use this to determine if we scheduled
										 // a wakeup already

		// Make sure we don't have any pending messages
		// that want to run before a PING command
		if (messages.size() > 0)
			return;

		try {
			reloadAccount();
		} catch (SyncFailedException e) {
			currentState = INACTIVE;
			return;
		}

		// see if there is pending email to send
		if (pendingOutboxWakeupTime > 0) {
			if (pendingOutboxWakeupTime <= System.currentTimeMillis()) {
				logger.info("Pending outbox wakeup expired; syncing now");
				pendingOutboxWakeupTime = 0;
				postSyncAccountMessage(null, "outbox wakeup");
				return;
			}
			DateTime wakeupTime = new DateTime(pendingOutboxWakeupTime);
			logger.info("Scheduling outbox wakeup for " + wakeupTime);
			shutdownPreventer.scheduleWakeup(wakeupTime, account, "outbox wakeup");
			wakeupScheduled = true;
			pendingOutboxWakeupTime = 0;
		}

		// If the user has scheduled periodic syncs, then don't ping:
		if (account.getSyncFrequencyMins() > 0) {
			if (wakeupScheduled) {
				setStatus(2);
				currentState = INACTIVE; // the outbox wakeup runs the next sync
				return;
			}
			scheduleNextSync("EAS not configured for push");
			return;
		}

		if (shouldThrottlePing()) {
			throttlePing();
			return;
		}
		currentState = WAITING_FOR_PING;
		if (!isConnected()) {
			scheduleNextSync("EAS has no connection");
		} else {
			try {
				logger.fine("EAS entering PING state: " + account.getIdAsString());

				if (!wakeupScheduled)
					shutdownPreventer.cancelWakeup(account);

				currentState = IN_PING;
				EasPing ping = new EasPing(inbox, contacts, calendar, tasks, heartBeatInterval);
				// heartBeatInterval time varies in each iteration, depending on the
				// max timeout the sever supports

				byte[] command = ping.getCommand();
				// determine which interface to bind the PING connection to
				String bindIpAddress = null;
				ConnectionState connectionState = getConnectionState();
				// Wi-Fi takes priority and uses the default route (null bind address). Only WAN
				// binds explicitly to the WAN IP, so noticeConnectionStatusChanged can tell which
				// interface the PING depends on.
				if (connectionState.isWifiEnabled()) {
					pingConnectionType = ConnectionType.WIFI;
				} else if (connectionState.isWanEnabled()) {
					bindIpAddress = connectionState.getWanIpAddress();
					pingConnectionType = ConnectionType.WAN;
				} else {
					pingConnectionType = ConnectionType.OTHER;
				}

				logger.info("EAS starting PING on " + pingConnectionType.toString() + ": "
						+ account.getIdAsString());
				
				timePingStarted = System.currentTimeMillis();
				setStatus(5);

				// if the socket times out after N + 60 secs, the PING has
				// failed. schedule a wakeup to retry the operation after then
				// some extra delay
				int socketTimeoutSecs = ping.getMaxHeartBeatInterval() + 60;
				// When an outbox wakeup is already scheduled it is kept in place of this one,
				// because scheduleWakeup is keyed by account and a second call could replace the
				// earlier wakeup.
				if (!wakeupScheduled)
					shutdownPreventer.scheduleWakeup(new DateTime().plusSeconds(socketTimeoutSecs), account, null);

				logger.info("EAS sending PING command with timeout: " +
						ping.getMaxHeartBeatInterval() + " secs");

				int httpResponse = getConnection().sendCommand("Ping", command, socketTimeoutSecs * 1000, bindIpAddress);
				
				// The elapsed time is recorded whatever the response code, so repeated fast
				// failures also count toward throttling.
				long diff = System.currentTimeMillis() - timePingStarted;
				addPingHistory(diff);
				
				if (httpResponse == HttpURLConnection.HTTP_OK) {
					InputStream stream = connection.getInputStream();
					if (stream != null) {
						try {
							List<String> changedCollections = ping.processServerResponse(stream);
							/*
							 * If there are folders to sync out, then schedule a sync. This will post a "syncAccount" message which will cause the PING to stop.
							 */
							if (changedCollections.size() > 0) {
								postSyncAccountMessage(changedCollections, "ping connection update");
							} else if (ping.isFolderListChanged()) {
								logger.warning("EAS folder list changed, need to perform full sync: "
											   + account.getIdAsString());
								postSyncAccountMessage(null, "folder list changed");
							} else {
								/*
								 * The ping ended without hearing changes; try it again later.
								 */
								currentState = WAITING_FOR_PING;
								if (!ping.isHeartBeatInvalid()) {
									logger.info("EAS PING returned with no changes: "
											+ account.getIdAsString());
								}
							}

							/*
							 * If the server rejected our choice of heartbeat, use the maximum it allows from now on.
							 */
							if (ping.isHeartBeatInvalid()) {
								heartBeatInterval = ping.getMaxHeartBeatInterval();
								logger.info("EAS timeout (heartbeat) invalid, max allowed by server: "
										+ heartBeatInterval + " secs");
							}
						} catch (SyncFailedException e) {
							logger.warning("EAS PING command failed", e);
							scheduleNextSync("EAS PING command failed");
						}
					}
				} else {
					scheduleNextSync("EAS PING command failed, HTTP response: " + httpResponse);
				}
			} catch (SyncLoginException e) {
				loginFailed(e);
			} catch (SSLException e) {
				scheduleNextSync("EAS encountered SSL exception -- check the time on the device");
				fatalSslError(e);
			} catch (IOException e) {
				/*
				 * if we forcefully closed the connection, don't restart the ping,
				 *  as we have to sync now, and the sync will restart the ping.
				 */
				if (forciblyClosedPingConnection) {
					synchronized(this) {
						forciblyClosedPingConnection = false;
						currentState = WAITING_FOR_PING; // set current to waiting for changes, ready to restart the PING command
						logger.fine("EAS forcibly closed ping connection.");
						return;
					}
				}
				logger.warning("EAS IOException in PING on " + pingConnectionType.toString() + ".", e);
				scheduleRetry(e);
			} finally {
				logger.fine("EAS leaving PING state: " + account.getIdAsString());
				timePingStarted = -1; // reset
				pingConnectionType = ConnectionType.NONE;
			}
		}
	}

	/**
	 * Uses the account's frequency if set, else 15 minutes. It leaves the state INACTIVE, so
	 * handleMessage will not re-post a PING until the wakeup.
	 */
	private void scheduleNextSync(String message) {
		int minutes = OFFLINE_SCHEDULE_MINS;
		int syncMinutes = account.getSyncFrequencyMins();
		if (syncMinutes > 0) {
			minutes = syncMinutes;
		}
		logger.info(message + ", scheduling next sync in " + minutes + " minutes: " +
				account.getIdAsString());
		setStatus(2);
		shutdownPreventer.scheduleWakeup(new DateTime().plusMinutes(minutes), account, message);
		currentState = INACTIVE;
	}

	/**
	 * Get an initial sync key for the passed in collection.
	 *
	 * @param c
	 * @return a sync key. Null if none is yet available.
	 * @throws ActiveRecordException
	 * @throws XmlPullParserException
	 * @throws IOException
	 * @throws SyncFailedException
	 */
	private String getInitialSyncKey(EasCollection c) throws ActiveRecordException, XmlPullParserException,
	IOException, SyncFailedException{
		/*
		 * Crucial: the collection must have a valid ID from a previous
		 * call to FolderSync before we can ask for its initial SyncKey.
		 */
		if (c.getServerId() != null && c.getServerId().length() > 0) {
			byte[] req = EasParserUtilities.buildInitialSyncCommand(
					c.getCollectionName(), c.getServerId(),
					Double.valueOf(account.getProtocolVersion()));
			int httpResponse = getConnection().sendCommand("Sync", req);
			if (httpResponse == HttpURLConnection.HTTP_OK) {
				HashMap<String, String> map = new HashMap<String, String>();
				InputStream stream = connection.getInputStream();
				EasParserUtilities.findValues(stream, map);
				String key = map.get("SyncKey");
				if (key != null) {
					c.setSyncKey(key);
					logger.info("Initial " + c.getCollectionName()
							+ " SyncKey found: " + key);
					return key;
				} else {
					logger.warning("EAS failed to find initial sync in response for "
									+ c.getCollectionName() + ": " + map);
				}
			}
			logger.warning("EAS failed to get initial sync key for "
					+ c.getCollectionName() + " (" + c.getId() + "), http response: "
					+ httpResponse);
			return null;
		} else {
			throw new SyncFailedException("EAS collection id is NULL for collection "
							+ c.getCollectionName() + " - " + c.getId());
		}
	}

	/**
	 * Each call replaces the shared connection field, which callers then read for the response
	 * stream. Disconnecting from other threads affects only the most recent command. Returns null
	 * once quit is set.
	 */
	private EasConnection getConnection() {
		if (quit)
			return null;
		connection = new EasConnection(account, hostname, deviceId, deviceType, shutdownPreventer, powerActivityUser);
		return connection;
	}

	public void queryGAL(DirectoryListener listener, GALQuery query) {
		EasConnection connection = new EasConnection(account, hostname, deviceId, deviceType);
		galDownloader.queryGal(listener, query, connection);
	}

	public void loadAttachment(Part attachment, PartListener listener) {
		EasConnection connection = new EasConnection(account, hostname, deviceId, deviceType);
		attachmentDownloader.downloadAttachment(attachment, connection, listener);
	}

	public void cancelLoadAttachment(Part attachment) {
		attachmentDownloader.cancelRequest(attachment.getId());
	}

	private void respondToMeetingInvites() throws ActiveRecordException, IOException,
			XmlPullParserException, SyncFailedException {
		SqlFind<EmailFolder> folders = this.account.getFolders().sqlAll(EmailFolder.class);
		SqlFind<Email> messages = Sql.all(Email.class)
		.where("(flags & ?) = ? AND meetingResponseCode != ?", new Object[] { 8192,
				8192, 0 });
		SqlFind<Email> query = Sql.join(messages, folders);
		List<Email> invitations = ActiveRecord.find(query);

		if (!invitations.isEmpty()) {
			logger.info("EAS found " + invitations.size()
					+ " invitations to respond to.");
		}

		for (Email invitation : invitations) {
			EasCommandMeetingResponse meetingResponseCommand = new EasCommandMeetingResponse(invitation);
			int httpResponse = getConnection().sendCommand("MeetingResponse", meetingResponseCommand.getCommand());

			if (httpResponse == HttpURLConnection.HTTP_OK) {
				meetingResponseCommand.processResponse(connection.getInputStream());
				logger.fine("EAS responded to meeting invitation: "
						+ invitation.getIdAsString());
			} else {
				logger.warning("EAS failed to respond to meeting invitation:  ("
						+ invitation.getIdAsString()
						+ "), HTTP response code: " + httpResponse);
			}
		}
	}

	public int getEasState() {
		return currentState;
	}

	public ConnectionState getConnectionState() {
	    return currentConnectionState;
	}

	private void loginFailed(SyncLoginException e) {
		logger.warning("EAS credentials invalid " + account.getIdAsString(), e);
		try {
			account.setLoginFailed(true);
			account.save();
		} catch (ActiveRecordException arEx) {
			logger.warning("ActiveRecordException setting loginFailed", arEx);
		}
		syncListener.onError(e);
		setStatus(6);
		quit();
	}

	private void provisionFailed(SyncProvisionException e) {
		logger.warning("EAS failed to provision " + account.getIdAsString(), e);
		syncListener.onProvisionFailed(account);
		setStatus(7);
		quit();
	}

	private void fatalSslError(Throwable t) {
		logger.warning("SSL error: " + account.getIdAsString() + ": ", t);
		syncListener.onError(t);
		setStatus(7);
		quit();
	}

	public void loadMessage(Email msg, MessagePartListener listener) {
		EasConnection connection = new EasConnection(account, hostname,	deviceId, deviceType);
		messageDownloader.downloadMessage(msg, connection, listener, account.isAllowHTML(), protocolOptions);
	}

	/**
	 * A deleted account quits the thread before throwing, so callers must only return.
	 */
	private void reloadAccount() throws ActiveRecordException, SyncFailedException {
		account = ActiveRecord.reload(account);
		if (account == null) {
			quit();
			String error =  "EAS account is missing/deleted, shutting down!";
			logger.warning(error);
			throw new SyncFailedException(error);
		}
	}

	private void setStatus(int status) {
		if (inbox != null && syncListener != null)
			syncListener.onSyncStatus(inbox, status);
	}

}
