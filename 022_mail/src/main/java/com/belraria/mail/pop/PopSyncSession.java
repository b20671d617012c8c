/*
 * Runs one POP3 sync of a single folder on its own thread. Each pass connects, logs in, syncs and
 * then either completes or handles an exception, and always quits and closes the client at the
 * end. sync lists the server messages and maps them by UID. It then reconciles them with the local
 * folder to get new and server-deleted messages, and downloads headers and bodies for the new
 * mail. After that it drops local copies that are gone from the server when delete-after-sync is
 * set, loads bodies that are still missing, applies local deletions to the server and purges old
 * emails. Body-load requests from the UI, queued by addLoadRequest, are served between messages.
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
import com.belraria.oasis.activerecord.ThreadBatch;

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

public class PopSyncSession extends PopSession {

	protected PopFolder emailFolder;
	protected Thread thread;
	protected SyncListener listener;
	protected ShutdownPreventer shutdownPreventer;
	/**
	 * Numeric status codes used in this class: 1 stopped, 2 syncing, 6 login error, 7 fatal or
	 * certificate error, 8 account unavailable.
	 */
	protected int status;
	protected Set<Integer> requstedIds;
	/**
	 * Wrapped as a synchronized list so adds and removals from different threads do not corrupt
	 * it; the sync loop drains it from the front.
	 */
	protected List<LoadRequest> requestedEmails;
	protected UIDMap uidCache;
	
	/**
	 * Checked with matches(), so the whole LIST error line must have this form, for example "-ERR
	 * login allowed only every 15 minutes".
	 */
	private final static Pattern WindowsLiveAcctUnvailablePattern = Pattern.compile("-ERR login allowed only every ([0-9]{1,2}) minutes");
	/**
	 * UID to message info from this session's UIDL reply; it stays null until step 2 of sync, and
	 * body loading and load requests look messages up here.
	 */
	Map<String, MessageInfo> servMsgUIDMap;
	
	/**
	 * Constructor
	 * @param transport
	 * @param folder
	 * @param listener
	 * @param preventer
	 */
	PopSyncSession(PopTransport transport, SyncableEmailFolder folder, SyncListener listener, ShutdownPreventer preventer) {
		// Passing null settings makes PopSession build them from the account; the folder must be a
		// PopFolder or the cast below fails.
		super(transport, folder.getAccount(), null);
		this.emailFolder = (PopFolder)folder;
		this.listener    = listener;
		this.status      = 1;
		requstedIds = new HashSet<Integer>();
		requestedEmails = Collections.synchronizedList(new ArrayList<LoadRequest>());
		this.shutdownPreventer = preventer;
		uidCache  = transport.uidCache;
	}

	public boolean attention(Thread processThread) {
		return true;
	}
	
	public PopFolder getEmailFolder(){ return emailFolder; }
	
	class LoadRequest {
		Email email;
		MessagePartListener listener;
		
		LoadRequest(Email mail, MessagePartListener mailListener) {
			this.email = mail;
			this.listener = mailListener;
		}
	}
	
	public void addLoadRequest(Email email, MessagePartListener listener) {
		// Emails whose id is in requstedIds are not queued again.
		if (!requstedIds.contains(email.getId())) {
			requestedEmails.add(new LoadRequest(email, listener));
		}
	}
	
	//Thread instance run() method
	@Override
	public void run() {
		// At INFO level the account name is used; otherwise it is the domain plus the id, or the
		// id alone when the domain is empty, for example "domain-42".
		String safeName;
		if (isLoggable(Level.INFO)) {
			safeName = acct.getName();
		} else {
			safeName = acct.getAccountDomain();
			if (safeName.length() == 0) {
				safeName = acct.getIdAsString();
			} else {
				safeName += "-" + acct.getIdAsString();
			}
		}
		// hashCode() % 1000 gives a short tag to tell sessions apart; it is negative when hashCode
		// is negative.
		setProcessName(safeName + ":" + emailFolder.getName() + " (" + hashCode() % 1000 + ")");

		// Both onComplete and handleException set stop, so a pass normally ends the loop; later
		// attempts are scheduled through the transport.
		while (!stop) {
			listener.onSyncStarted(emailFolder);
			logInfo("Sync process started...");

			try {
				connect();
				login();
				sync();
				onComplete();
			} catch (Throwable ex) {
				handleException(ex);
			} finally {
				try {
					// In POP3, DELE commands take effect when QUIT is sent, so this QUIT commits
					// the server deletions made in step 5.
					quit();
				} catch (Exception ex) {
					logWarning("Error in quitting POP session: " + ex);
					// ignore
				}
				listener.onSyncStopped(emailFolder);
				if (protocolClient != null) {
					protocolClient.close();
				}
			}
		}
	}
	
	void startPowerManagement() throws ShutdownPreventerException {
		// keep the device awake for up to 15 minutes
		shutdownPreventer.powerActivityStart(getPowerId(), ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
	}
	
	void endPowerManagement() {
		shutdownPreventer.powerActivityEnd(getPowerId());
	}
	
	/**
	 * Built from the class name and account id, so start and end use the same id and all sessions
	 * of one account and class share it.
	 */
	String getPowerId() {
		StringBuilder builder = new StringBuilder(getClass().getName())
			.append("-mailsync-")
			.append(acct.getId());
		return builder.toString();
	}

	void onComplete() {
		// Schedules the next regular sync, then records the sync time and clears out-of-sync; a
		// failed update is only logged. Resetting the retry interval makes the next failure start
		// its backoff from the beginning.
		scheduleRegularSync();
		setSyncStatus("Stopped", 1);
		
		try {
			emailFolder.setLastSyncTimeMillis(System.currentTimeMillis());
			emailFolder.setOutOfSync(false);
			emailFolder.update(new String[] {"lastSyncTimeMillis", "flags"});
		}
		catch(ActiveRecordException e) {
			logWarning("Unable to update last sync time");
		}
		transport.resetRetryInterval();
		stop = true;
		logInfo("sync completed.");
	}
	
	/**
	 * Decides what happens after a failure: retry with backoff, reschedule in five minutes, or
	 * stop with a terminal status. Only login and certificate errors reach listener.onError.
	 */
	void handleException(Throwable ex) {
		EmailHost host = acct.getHost();
		if (shouldScheduleSync(ex)) {
			if (doesRetryLimitReach(ex)) {
				logWarning("reached maximum retry time=3600000"
						+ " after failure '"
						+ ex.getMessage() + "'.  Can no longer retry for syncing "
						+ acct.getName() + ":" + emailFolder.getName());
				setSyncStatus("Fatal error", 7);
				logWarning("POP retry limit exceeeded",
						new SyncRetryLimitExceededException((Exception)ex));
			} else {
				scheduleRetrySync(ex);
				setSyncStatus("Stopped", 1);
			}
		} else if (ex instanceof AccountUnavailableException) {
			// account temporarily unavailable; retry in 5 minutes
			int retryTime = 5 * 60 * 1000;
			transport.scheduleSync(acct, retryTime, "account unavailable");
			setSyncStatus("Stopped", 8);
		} else if (ex instanceof SyncLoginException) {
			logWarning("failed to login to " + host.getHostName(), ex);
			setSyncStatus("Login error", 6);
			listener.onError(ex);
		} else if(ex instanceof SSLHandshakeException) {
			logWarning("certificate error: ", ex);
			setSyncStatus("Certificate error", 7);
			listener.onError(ex);
		} else {
			logWarning( "fatal error: ", ex);
			setSyncStatus("Fatal error", 7);
		}
		// Set in every branch so the run loop exits after this pass.
		stop = true;
	}
	
	private boolean shouldScheduleSync(Throwable e) {
		// && binds tighter than ||, so this reads (IOException but not SSL handshake) or
		// ShutdownPreventerException.
		return e instanceof IOException && !(e instanceof SSLHandshakeException) ||
				e instanceof ShutdownPreventerException;
	}
	
	private boolean doesRetryLimitReach(Throwable e) {
		if (transport.peekNextRetryTime() >= ShutdownPreventer.MAX_RETRY_TIME)
			// if we retried once more, the retry time> max retry time, then we reach the limit
			return true;
		// else
		return false;
	}
	
	private void scheduleRegularSync() {
		// 60000L forces long arithmetic; for example 30 minutes gives 1,800,000 ms, and 0 minutes
		// falls back to the default interval.
		long scheduleTime = acct.getSyncFrequencyMins() * 60000L;
		scheduleTime = (scheduleTime == 0) ? ShutdownPreventer.DEFAULT_SYNC_INTERVAL_MILLIS : scheduleTime;
		transport.scheduleSync(acct, scheduleTime, "regular sync");
		return;
	}
	
	private void scheduleRetrySync(Throwable e) {
		int retryTime = transport.getNextRetryTime();
		// The interval is logged in minutes, for example 90000 ms shows as 1.5.
		logWarning("Sync will retry in " + retryTime/60000.0 + " minutes due to exception" , e);
		transport.scheduleSync(acct, retryTime, "retry");
		return;	
	}
	
	void sync() throws IOException, SyncFailedException, ShutdownPreventerException {
		// Power management is taken before any step and released in the finally block even if a
		// step throws.
		startPowerManagement();
		try {
			setSyncStatus("Syncing...", 2);
			//Step1: list
			Map<Integer, MessageInfo> servMsgNumMap = listEmails();
			
			//Step2: uidl
			servMsgUIDMap = fetchEmailUIDs(servMsgNumMap);
			
			//Step3: header loading
			EmailReconcilationHandler handler = new EmailReconcilationHandler(this, emailFolder, servMsgUIDMap);
			// Compares the server UID map with the local folder to find new messages and UIDs that
			// are no longer on the server.
			handler.execute();
			List<MessageInfo> newMsgInfos = handler.getNewMessages();
			fetchNewEmails(newMsgInfos);
			
			//Step4: retrieve or delete server deleted emails
			if (acct.isDeleteAfterSync()) {
				// Local copies of messages missing from the server are removed only when
				// delete-after-sync is set.
				List<String> servDeletedMsgUIDs = handler.getServerDeletedMessageUIDs();
				handleServerDeletedMessages(servDeletedMsgUIDs);
			}
			
			// fetch messages which didnt retrieve body but in sync period
			loadMissingPartsEmails();
			
			//Step5: delete from server or local folder or notify ui our deletion
			handleLocalDeletedMessages(servMsgUIDMap);
			
			//Step6: delete  each message that is beyond purge days. 
			new DeleteOutdatedEmailHandler(emailFolder, listener).execute();
		} finally {
			endPowerManagement();
		}
	}
	
	//======================================== Step1
	private Map<Integer, MessageInfo> listEmails() throws IOException, SyncFailedException {
		ListCommandHandler handler =
			new ListCommandHandler(protocolClient);
		handler.execute();
		// A Windows Live login throttle becomes AccountUnavailableException, which handleException
		// reschedules; any other failure aborts the sync.
		if (!handler.isOk()) {
			// Windows Live rejects logins made too frequently
			Matcher m = WindowsLiveAcctUnvailablePattern.matcher(handler.result);
			if (m.matches()) {
				throw new AccountUnavailableException(handler.result);
			}
			throw new SyncFailedException("Faied to get a list of emails: " + handler.result);
		}
		return handler.getMessagesInfo();
	}
	
	
	//======================================== Step2
	private Map<String, MessageInfo> fetchEmailUIDs(Map<Integer, MessageInfo> msgNumMap) throws IOException, SyncFailedException {
		UidlCommandHandler handler   = new UidlCommandHandler(protocolClient, msgNumMap);
		handler.execute();
		if (!handler.isOk()) {
			throw new SyncFailedException("Failed to get UIDL result: " + handler.result);
		}
		return handler.getMessageUIDMap();
	}
	
	//a request from UI
	private void processLoadRequest() throws IOException, SyncFailedException {
		LoadRequest req;
		// Serves each queued request in order; a request whose UID has no server entry is skipped
		// with a warning, and the listener hears only about loaded bodies.
		while (!requestedEmails.isEmpty()) {
			req = requestedEmails.remove(0);
			MessageInfo info = getMessageInfo(servMsgUIDMap, req.email);
			if (info == null) {
				logWarning("No information to load email body for email with UID="
						+ req.email.getServerId());
				continue;
			}
			fetchEmailBody(info, req.email);
			req.listener.onMailLoaded(req.email);
		}
	}
	
	//======================================== Step3
	private void fetchNewEmails(List<MessageInfo> newMsgs) throws IOException, SyncFailedException {
		logFine("Loading email headers");
		logInfo("Found " + newMsgs.size() + " new email headers to process");
		
		//We consider there are two types of pop server, one returns the new emails from old to new, the other returns the new
		//emails from new to old. For optimization purpose, we first consider the first type, if dates are not in order in getting
		//the emails' header, that means this pop server returns emails from new to old.
		boolean isDateInOrder = true;
		// Starts just under Long.MAX_VALUE, so the first check adds 900000 ms (15 minutes) without
		// overflow: MAX - 900001 + 900000 = MAX - 1.
		long lastTimestamp = Long.MAX_VALUE - 900001;
		int lookbackCnt = 0;
		int totCnt = 0;
		for (MessageInfo info:newMsgs){
			if (!requestedEmails.isEmpty()) {
				// totCnt only advances while requests are waiting, so the queue is drained on the
				// first, sixth, eleventh such iteration, and so on.
				if (totCnt++ % 5 == 0) {
					processLoadRequest();
				}
			}
			
			LoadHeaderHandler handler = new LoadHeaderHandler(this, info);
			handler.execute();
			// A failed header load skips the message and leaves lookbackCnt unchanged.
			if (!handler.isOk()) {
				// TODO: Log that we're skipping the message
				continue;
			}
			Email email = handler.getNewEmail();
			if (email != null) {
				// If email's in order
				if (isDateInOrder) {
					long timestamp = email.getTimeStamp();
					//Note: there is access time difference between the system and server, we set it to 15 minutes
					if (timestamp > lastTimestamp + 1000 * 60 * 15) {
						isDateInOrder = false;
						logFine("emails are not ordered in date.  Found email at "
								+ totCnt + " position not in order.");
					}
					lastTimestamp = timestamp;
				}

				// The UID is cached for every parsed header, including those deleted below as too
				// old.
				uidCache.addUID(email.getServerId(), email.getTimeStamp());
				// Inside the sync-back window the body is loaded and listeners are told, and the
				// counter resets; outside it the local record is dropped and lookbackCnt counts
				// consecutive old messages.
				if(!handler.isBeyondSyncBackTime()) {
					logFiner(processName + ", new POP message created: " + totCnt);
					fetchEmailBody(email);
					listener.onNewMail(emailFolder, email);
					listener.onFolderSyncStatusChanged(emailFolder);
					lookbackCnt = 0;
				} else {
					try {
						email.delete();
					} catch (ActiveRecordException e) {
						logWarning("", e);
					}
					lookbackCnt++;
				}
			}
			//we look back 50 items if email dates are in order.  Otherwise look back 100 items
			if (shouldStop(isDateInOrder, lookbackCnt)) {
				// Scanning ends after 50 consecutive out-of-window messages while ordered, after
				// 100 otherwise, or when stop is set.
				break;
			}
		}
	}

	private boolean shouldStop(boolean isDateInOrder, int lookbackCnt) {
		return stop || (isDateInOrder && lookbackCnt >= 50)
				|| (!isDateInOrder && lookbackCnt >= 100);
	}
	
	private void loadMissingPartsEmails() throws IOException, SyncFailedException {

		List<ActiveRecordSlice> sliceList;
		try {
			// Selects the folder's emails that are not fully loaded, reading only serverId, and
			// fetches each body; fetchEmailBody returns at once once stop is set.
			sliceList = ActiveRecord.find(emailFolder.folderEntries.sqlAll(Email.class)
					.slices(new Object[]{"serverId"}).where("fullyLoaded=?", new Object[]{false}));

			for( ActiveRecordSlice slice:sliceList) {
				Email msg = (Email) slice.getRecord();
				fetchEmailBody(msg);
			}
		} catch (ActiveRecordException e1) {
			logWarning("Failed to delete emails: " + e1);
		}
	}
	
	private MessageInfo getMessageInfo(Map<String, MessageInfo> serverMsgInfos, Email em) {
		return serverMsgInfos.get(em.getServerId());
	}
	
	/**
	 * @param email
	 * Loads the email body
	 */
	private  void fetchEmailBody(Email email) throws IOException, SyncFailedException {
		logFine("Loading emails' body...");

		// Checked before any network work so a cancelled session stops loading bodies.
		if (stop) {
			return;
		}
		if (!requestedEmails.isEmpty()) {
			processLoadRequest();
		}
		MessageInfo info = this.getMessageInfo(servMsgUIDMap, email);
		if(info == null) {
			logWarning("No information to load email body for email with UID=" + email.getServerId());
		} else {
			fetchEmailBody(info, email);
		}
	}
	
	private void fetchEmailBody(MessageInfo info, Email email) throws IOException, SyncFailedException {
		// Fully loaded emails are skipped, so a body is never fetched twice.
		if (!email.isFullyLoaded()) {	
			LoadBodyHandler handler = new LoadBodyHandler(this, info, email);
			handler.execute();
		}
	}
	
	//======================================== Step4
	private void handleServerDeletedMessages(List<String> servDeletedMsgUIDs) {
		// An empty list returns before any batch is opened.
		if (servDeletedMsgUIDs.size() == 0)
			return;
		
		// The deletions share one batch, which is committed only if every lookup and delete
		// succeeds; end always runs.
		ThreadBatch.begin();
		Email msg;
		try {
			for (String uid:servDeletedMsgUIDs) {
				msg = (Email) ActiveRecord.findFirst(emailFolder.folderEntries.sqlAll()
						.where("serverId=?", new Object[]{uid}));
				logInfo("Deleting local email (UID=" + uid + ") since it is not found in POP server any more.");
				uidCache.deleteUID(msg.getServerId());
				msg.delete();
				listener.onDeletedMail(emailFolder, msg);
			}

			ThreadBatch.commit();
		} catch (ActiveRecordException e) {
			logWarning("Failed to delete emails: " + e);;
		} finally {
			ThreadBatch.end();
		}
	}
	
	/**
	 * Here we check the mail's flag for deletion
	 * If the flag is set, we delete it from the server and delete it from the local folder if syncback option is selected
	 */
	private void handleLocalDeletedMessages(Map<String, MessageInfo> servMsgUIDMap) {
		try {
			List<ActiveRecordSlice> sliceList = ActiveRecord.find(emailFolder.folderEntries.sqlAll(Email.class)
					.slices(new Object[]{"serverId"}).where("((flags & (1<<8)) != 0)", new Object[]{}));
			logFiner("flag check for " + emailFolder.getName() + ", changed: " + sliceList.size());
			
			for (ActiveRecordSlice slice:sliceList) {
				Email msg = (Email) slice.getRecord();
				// When deleting from the server is off, the message stays stored locally but the
				// listener is still told it was deleted.
				if (acct.isDeleteFromServer()) { //if we want to delete from server
					String uid = (String) slice.getField("serverId");
					if (servMsgUIDMap.containsKey(uid)) {
						MessageInfo info = servMsgUIDMap.get(uid);
						logInfo("Deleting email (UID=" + info.msgUID + ") from POP server");
						// DELE uses the message number from this session's LIST, so it is valid
						// only on the current connection.
						SimpleCommandHandler handler = new SimpleCommandHandler(protocolClient, "DELE " + info.msgNum);
						handler.execute();
						if (!handler.isOk()) {
							// Maybe the message was already deleted server-side
							logFine("message not on server: " + handler.result);
						}
					}
					// The local record and cached UID are removed even if DELE failed or the UID
					// was not on the server.
					uidCache.deleteUID(msg.getServerId());
					msg.delete();
				}
					
				//we tell ui that these emails are deleted from user delete related messages
				listener.onDeletedMail(emailFolder, msg);
			}
		} catch (ActiveRecordException e1) {
			logWarning("Failed to delete emails: " + e1);
		} catch (IOException e) {
			logWarning("Failed to delete emails: " + e);
		}
	}
	
	/**
	 * Always saves the status text and notifies the folder change; onSyncStatus fires only when
	 * the numeric code differs from the current one.
	 */
	void setSyncStatus(String statStr, int statCode) {
		try {
			emailFolder.setSyncStatus(statStr);
			emailFolder.update(new String[] {"syncStatus"});
			listener.onFolderSyncStatusChanged(emailFolder);
		}
		catch(ActiveRecordException e) {
			logWarning("Unable to persist sync status: " + e.getMessage());
		}
		int oldStatus = status;
		if (statCode != oldStatus) {
			status = statCode;
			if(listener != null) {
				listener.onSyncStatus(emailFolder, status);
			}
		}
	}

	/**
	 * Ordered by message number only; UID and size take no part in compareTo.
	 */
	class MessageInfo implements Comparable<MessageInfo> {
		int msgNum;
		String msgUID;
		int msgSize;
		
		public MessageInfo() {
		}
		
		public int compareTo(MessageInfo other) {
			if (this.msgNum < other.msgNum) {
				return -1;
			} else if (this.msgNum == other.msgNum) {
				return 0;
			} else {
				return 1;
			}
		}
	}
}
