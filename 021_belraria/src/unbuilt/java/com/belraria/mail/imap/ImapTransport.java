package com.belraria.mail.imap;

import com.belraria.mail.ConnectionState;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.ShutdownPreventer;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncConnectionNotAvailable;
import com.belraria.mail.smtp.SmtpSyncProcess;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.DirectoryListener;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

public class ImapTransport implements MailTransport, ConnectionStateProvider {
	private static final ServiceLogger logger = ImapConfig.logger;

	/** don't sync in the first interval after connecting */
	private static int SYNC_DEBOUNCE_INTERVAL = 5 * 60 * 1000;

	private static int SENT_TRASH_SYNC_INTERVAL = 12 * 60 * 60 * 1000; // 12
																		// hours
																		// in
																		// ms

	private HashMap<Long, ImapSyncProvider> syncProviderThreads = new HashMap<Long, ImapSyncProvider>();

	private EmailAccount account;
	private ConnectionState connectionState = null;
	private int currentConnectionType = 0;
	private SyncListener defaultListener = null;
	private ShutdownPreventer shutdownPreventer;
	private long lastConnectAttempt = 0;

	// sync types
	private static final int kConnectNone = 0;
	private static final int kConnectWifi = 1;
	private static final int kConnectWan = 2;

	/**
	 * The amount of time in milliseconds that we delay before trying to
	 * reconnect following some error.
	 */
	private int retryTime = 60 * 1000;

	private int getSelectedConnectionType(ConnectionState state) {
		if (ConfigRoot.isHosted()) {
			// when hosted, always sync as if on wifi, regardless of the
			// current connection state
			return kConnectWifi;
		}

		if (state == null) {
			return kConnectNone;
		}
		if (!state.isInternetConnectionAvailable()) {
			return kConnectNone;
		}

		// WAN is preferred over wifi when both are enabled
		if (state.isWanEnabled()) {
			return kConnectWan;
		}
		if (state.isWifiEnabled()) {
			return kConnectWifi;
		}
		return kConnectNone;
	}

	@Override
	public void initialize(EmailAccount account, SyncListener syncListener,
			ShutdownPreventer shutdownPreventer) {
		this.account = account;
		this.defaultListener = syncListener;
		this.shutdownPreventer = shutdownPreventer;

		try {
			cancelWakeup(account);

			// get the inbox from the account, if it is loaded
			ImapFolder inbox = (ImapFolder) account.getInbox();
			if (inbox == null) {
				warning("No inbox, creating new Inbox " + account.getId());
				ImapFolder.createInbox(account);
			}

			// fetch the inbox again in case it was just created
			inbox = (ImapFolder) account.getInbox();
			if (inbox != null) {
				// request the latest folder list
				inbox.setFolderListNeeded(true);
				inbox.update("folderListNeeded");
			}

		} catch (ActiveRecordException e) {
			warning("Error getting IMAP folder list", e);
		}
	}

	@Override
	public synchronized void shutdown() {
		ArrayList<ImapSyncProvider> cancelList = getProviderThreads();
		for (ImapSyncProvider provider : cancelList) {
			provider.cancel();
		}
	}

	/**
	 * Called when the network connection state changes.
	 */
	@Override
	public synchronized void connectionStatusChanged(ConnectionState state) {
		ConnectionState oldState = connectionState;
		connectionState = state;

		if (account == null) {
			// if we don't have any account, we shouldn't be doing anything.
			return;
		}

		// determine which, if any, interface will be used to sync email
		int oldConnectionType = getSelectedConnectionType(oldState);
		int connectionType = getSelectedConnectionType(state);

		// stay on wifi if we were already using it and it is still enabled
		if (currentConnectionType == kConnectWifi && connectionType != kConnectNone
				&& state != null && state.isWifiEnabled()) {
			connectionType = kConnectWifi;
		}

		warning("old connection state: " + oldState);
		warning("new connection state: " + state);

		// now store the new connection type
		currentConnectionType = connectionType;

		// if the connection type has changed, then we need to cancel
		// all of our sync threads and start again.
		if (oldConnectionType != connectionType) {
			ArrayList<ImapSyncProvider> cancelList = getProviderThreads();

			long now = System.currentTimeMillis();
			if (oldConnectionType == kConnectNone) {
				// if we became connected...
				if (shouldSyncAccountAfterConnectionAvailable()) {
					// Within five minutes of the last Inbox provider being registered, the sync is
					// pushed back to the end of that interval rather than run now.
					if (inDebounceInterval(now)) {
						rescheduleConnectAfterDebounce();
					} else {
						warning("syncing account now that we have a connection.");
						syncAccount();
					}
				}
			} else if (connectionType != kConnectNone) {
				if (shouldSyncAccountAfterConnectionAvailable()) {
					if (inDebounceInterval(now)) {
						rescheduleConnectAfterDebounce();
					} else {
						warning("restarting threads since connection type changed.");
						stopAndRestartThread(cancelList);
					}
				}
			} else {
				// become disconnected
				warning("stopping all threads since we lost the connection.");
				for (ImapSyncProvider provider : cancelList) {
					provider.cancel();
					rescheduleAfterConnectionLost(provider.getFolder());
				}
			}
		}
	}

	private void rescheduleConnectAfterDebounce() {
		// Example: a last attempt at 10:00:00 gives a wakeup at 10:05:00, as the interval is
		// 300000 ms.
		long target_wakeup = lastConnectAttempt + (long) SYNC_DEBOUNCE_INTERVAL;
		warning("reschedule because we're debouncing, last connect attempt was "
				+ (new DateTime(lastConnectAttempt)).toString(
						"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				+ ", debounce interval ends at "
				+ (new DateTime(target_wakeup)).toString(
						"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		scheduleWakeup(new DateTime(target_wakeup), account);
	}

	private boolean inDebounceInterval(long now) {
		// The lower bound keeps a last attempt time that lies in the future, such as after a clock
		// change, from counting as inside the interval.
		if (now >= lastConnectAttempt
				&& now < lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL) {
			return true;
		}
		return false;
	}

	/**
	 * Decides whether the account should be synced now that a network
	 * connection is available, based on the account's sync frequency and the
	 * time of the last inbox sync.
	 */
	private boolean shouldSyncAccountAfterConnectionAvailable() {

		ImapFolder inbox = (ImapFolder) account.getInbox();
		if (inbox == null) {
			return false;
		}

		int syncFrequency = account.getSyncFrequencyMins();

		// A frequency of 0 always syncs on reconnect; 1000000 never does; any other value syncs
		// once the scheduled time has passed.
		if (syncFrequency == 0) {
			return true;
		}

		if (syncFrequency == 1000000) {
			return false;
		}

		long now = System.currentTimeMillis();
		long lastSync = inbox.getLastSyncTimeMillis();
		if (lastSync > now) {
			// last sync time is in the future, that's probably
			// because the clock was wrong
			return true;
		}

		// Minutes are turned into milliseconds as a long so large frequencies do not overflow int;
		// for example 15 minutes after a last sync at T gives T + 900000.
		long nextScheduledSync = lastSync + syncFrequency * 60L * 1000L;
		if (now >= nextScheduledSync) {
			return true;
		}

		return false;
	}

	@Override
	public boolean hasDirectory() {
		return false;
	}

	@Override
	public void directoryLookup(String target, int offset, int limit,
			DirectoryListener listener) {
		listener.onDirectoryMatch(new ArrayList<>(), 0);
	}

	/**
	 * Queues a load of an attachment (or other MIME part) on the folder's sync
	 * thread, or reports an error to the listener if no connection is
	 * available.
	 **/
	@Override
	public void loadAttachment(Part part, PartListener listener) {
		Email email = (Email) part.getMessage();
		ImapFolder folder = (ImapFolder) email.getFolder();
		ImapSyncProvider transport = findOrStartTransport(folder,
				defaultListener);
		// A provider that exists but has stopped cannot take the load, so the listener gets the
		// same no-connection error as when there is no provider.
		if (transport == null || transport.stopped()) {
			listener.onError(new SyncConnectionNotAvailable(
					"You need an Internet connection to download attachments"));
			return;
		}
		warning("loadAttachment: part=" + part.getId() + " stopped = "
				+ transport.stopped());
		transport.queueLoadPart(folder, email, part, listener, true);
		// The part is queued before the thread starts, so a newly created provider finds the
		// request already waiting.
		if (!transport.isAlive()) {
			transport.start();
		}
	}

	/**
	 * This method queues up a sync event to load the message body (text, content
	 * type, and message part information) of the passed in Email object by
	 * downloading the message body and headers from the server.
	 */
	@Override
	public void loadMessageBody(Email email, PartListener listener) {
		ImapFolder folder = (ImapFolder) email.getFolder();
		ImapSyncProvider transport = findOrStartTransport(folder,
				defaultListener);
		if (transport == null) {
			listener.onError(new SyncConnectionNotAvailable(
					"cannot start transport for message body"));
		} else {
			transport.queueLoadMessageBody(folder, email, listener, true);
			if (!transport.isAlive()) {
				transport.start();
			}
		}
	}

	/**
	 * Syncs the inbox, plus Trash and Sent if they haven't been synced
	 * recently, then wakes up the outgoing mail.
	 */
	@Override
	public void syncAccount() {

		// The null check guards only the login test; a null account still fails on the inbox
		// lookup below.
		if ((account != null) && account.isLoginFailed()) {
			logger.warning("Refusing to sync until password is updated");
			return;
		}

		ImapFolder folder = (ImapFolder) account.getInbox();
		if (folder == null) {
			warning("syncAccount(): no folders found for account: "
					+ account.getIdAsString());
		} else {
			syncFolder(folder);
		}

		// now that the Inbox is being synced,
		// check if Trash and Sent needs to be synced
		ImapFolder[] fldrs = new ImapFolder[] {
				(ImapFolder) account.getTrashFolder(),
				(ImapFolder) account.getSentFolder() };

		for (ImapFolder eachFldr : fldrs) {

			if (eachFldr != null) {

				// Trash and Sent are synced at most once every 12 hours, counted from each
				// folder's own last sync time.
				if ((eachFldr.getLastSyncTimeMillis() + SENT_TRASH_SYNC_INTERVAL) <= System
						.currentTimeMillis()) {
					logger.finer("syncAccount(): Syncing Folder: "
							+ eachFldr.getFolderName());
					syncFolder(eachFldr);
				}
			}
		}

		wakeupSentMail();
	}

	private synchronized ArrayList<ImapSyncProvider> getProviderThreads() {
		return new ArrayList<ImapSyncProvider>(syncProviderThreads.values());
	}

	private synchronized ImapSyncProvider getProviderThread(EmailFolder folder) {
		return syncProviderThreads.get(folder.getId());
	}

	public synchronized void cancelFolderSync(EmailFolder folder) {
		ImapSyncProvider t = getProviderThread(folder);
		if (t != null)
			t.cancel();
	}

	/**
	 * Syncs the folder without forcing a restart of its sync thread.
	 */
	private void syncFolder(EmailFolder folder) {
		syncFolder(folder, false);
	}

	@Override
	public void syncFolder(EmailFolder folder, boolean forceSync) {
		if (folder == null) {
			warning("syncFolder(null)");
			return;
		}

		EmailFolder.Use use = folder.getUse();
		if (use == EmailFolder.Use.INBOX) {
			warning("wakeupSentMail because we're syncing the Inbox");
			wakeupSentMail();
		}

		if (!(folder instanceof ImapFolder)) {
			if (use == EmailFolder.Use.OUTBOX) {
				warning("wakeupSentMail because we're syncing the Outbox");
				wakeupSentMail(); // if the user syncs outbox, just assume there
									// is stuff to send
			} else {
				warning("not an imap folder");
			}
			return;
		}
		// A forced Inbox sync also marks the folder list as needed, so the server's folder list is
		// fetched again.
		if (forceSync && (use == EmailFolder.Use.INBOX)) {
			ImapFolder inbox = (ImapFolder) folder;
			inbox.setFolderListNeeded(true);
			try {
				inbox.update("folderListNeeded");
			} catch (ActiveRecordException e) {
				warning("cannot update folderListNeeded", e);
			}
		}
		if (!((ImapFolder) folder).isSelectable()) {
			warning("folder " + folder.getFolderName() + " is not selectable");
			return;
		}

		// Syncing the Inbox drops any pending scheduled wakeup; a new one is set by
		// rescheduleRegularSync or the retry logic.
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			cancelWakeup(account);
		}

		ImapSyncProvider transport = findOrStartTransport(
				(ImapFolder) folder, defaultListener);

		// With no connection, only an Inbox with a regular sync frequency gets a later wakeup;
		// other folders are skipped.
		if (transport == null) {
			if ((folder.getUse() == EmailFolder.Use.INBOX)
					&& (account.getSyncFrequencyMins() > 0)
					&& (account.getSyncFrequencyMins() != 1000000)) {
				// we are not connected to an internet connection,
				// reschedule for later
				rescheduleRegularSync((ImapFolder) folder);
			}
			return;
		}

		if (forceSync) {
			// if this person wants to forceSync, just kill
			// the thread. We don't mind if we're not able to
			// clean up the back and forth possible opportunistic
			// read/flag, re-flag issues
			stopAndRestartThread(transport);
		} else {
			if (transport.isAlive()) {
				transport.attention();
			} else {
				transport.start();
			}
		}
	}

	private void stopAndRestartThread(ImapSyncProvider transport) {
		ArrayList<ImapSyncProvider> list = new ArrayList<ImapSyncProvider>();
		list.add(transport);
		stopAndRestartThread(list);
	}

	private void stopAndRestartThread(final List<ImapSyncProvider> transports) {

		// The cancel-and-wait runs on its own thread, so callers that hold this object's lock do
		// not block for up to the full wait.
		new Thread(new Runnable() {
			public void run() {
				// stop all provider threads
				for (ImapSyncProvider t : transports) {
					t.cancel();
				}

				// wait for all provider threads to stop
				int i = 0;
				// Waits at most 100 rounds of up to 200 ms each, so about 20 seconds, before
				// giving up on threads that do not stop.
				while (i < 100) {
					ImapSyncProvider living = null;
					for (ImapSyncProvider t : transports) {
						if (t.isAlive()) {
							living = t;
						}
					}
					if (living == null)
						break;
					// Locks the living thread so wait() is legal; a notify from the thread ends
					// the wait early, and the loop then checks again which threads are alive.
					synchronized (living) {
						if (living.isAlive()) {
							try {
								// wait for 200ms. on notify, re-query
								living.wait(200);
							} catch (InterruptedException ex) {
							}
						}
						++i;
					}
				}

				// force de-register any threads which could not be stopped
				// quickly
				for (ImapSyncProvider t : transports) {
					// A thread still running after the wait loop is dropped from the map, so
					// findOrStartTransport below creates a fresh provider for its folder instead
					// of reusing the old one.
					forceDeregister(t);
				}

				// now that all threads have stopped,
				// start any which have not been restarted
				for (ImapSyncProvider t : transports) {
					// A provider that is still alive is left out of the restart, so the folder's
					// pending requests are not moved while the old thread runs.
					if (!t.isAlive()) {
						ImapFolder folder = (ImapFolder) t.getFolder();
						try {
							// reload so the new thread works on the latest
							// folder state
							folder = (ImapFolder) ActiveRecord.reload(folder);
						} catch (ActiveRecordException e) {
							warning("ImapSyncProvider.stopAndRestartThread: cannot reload "
									+ "folder: " + folder.getIdAsString());
						}
						ImapSyncProvider transport = findOrStartTransport(
								folder, defaultListener);
						if (transport != null) {
							// The new provider takes over the attachment loads the cancelled one
							// had not finished; queued deletes are not carried over.
							List<AttachmentLoadRequest> requests = t
									.getPendingAttachmentLoadRequests();
							transport.requeueRequests(requests);
							// FIXME: we currently don't have a way to re-queue
							// sync deletes.
							// For now, we just re-sync the entire folder or
							// restart the current sync
							if (!transport.isAlive()) {
								transport.start();
							}
						}
					}
				}

			}

		}).start();
	}

	/**
	 * Re-syncs the folder a message was moved out of.
	 */
	@Override
	public void messageMoved(EmailFolder oldFolder, EmailFolder newFolder,
			Email email) {
		syncFolder(oldFolder);
	}

	@Override
	public void messageDeleted(EmailFolder folder, Email email) {
		ImapSyncProvider transport = findOrStartTransport((ImapFolder) folder,
				defaultListener);
		if (transport != null) {
			transport.queueSyncDelete(email);
			if (!transport.isAlive()) {
				transport.start();
			}
		}
	}

	private synchronized ImapSyncProvider findOrStartTransport(
			ImapFolder folder, SyncListener listener) {

		int selectedConnectionInterface = getSelectedConnectionType(connectionState);

		// No provider is ever created without a usable interface, so every caller must handle a
		// null result.
		if (selectedConnectionInterface == kConnectNone) {
			warning("ImapSyncProvider.findOrStartTransport: no connection to sync folder: "
					+ folder.getIdAsString());
			return null;
		}

		ImapSyncProvider t = getProviderThread(folder);
		if (t != null)
			return t;

		// A new provider is registered before it is returned; callers start it themselves.
		ImapSyncProvider transport = ImapSyncStateMachine
				.newInstance(shutdownPreventer, this, folder, listener);
		register(folder, transport);
		return transport;
	}

	/**
	 * Every Inbox registration counts as a connect attempt for the debounce interval.
	 */
	synchronized void register(ImapFolder folder, ImapSyncProvider transport) {
		// Save the current time if this is the Inbox, used for the
		// connection debounce interval.
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			lastConnectAttempt = System.currentTimeMillis();
		}
		syncProviderThreads.put(folder.getId(), transport);
	}

	synchronized void deregister(ImapFolder folder) {
		syncProviderThreads.remove(folder.getId());
	}

	synchronized void forceDeregister(ImapSyncProvider t) {
		// Removes by the thread's folder id only while this exact provider is still in the map, so
		// a newer provider for the same folder is never dropped.
		if (syncProviderThreads.containsValue(t)) {
			EmailFolder folder = t.getFolder();
			warning("force deregistering folder " + folder.getIdAsString());
			syncProviderThreads.remove(folder.getId());
		}
	}

	SmtpSyncProcess smtpSyncProcess = null;
	Thread smtpSyncThread = null;

	synchronized void smtpSyncStopped() {
		smtpSyncProcess = null;
		smtpSyncThread = null;
	}

	/**
	 * A message was sent from the given folder; wakes up the SMTP sync to
	 * send it.
	 */
	@Override
	public void sentMail(EmailFolder folder, Email email) {
		// skip the drafts folder: there is nothing to send yet!
		if (folder.getUse() == EmailFolder.Use.DRAFTS)
			return;
		wakeupSentMail(folder);
	}

	/**
	 * Only wakeup the SentMail if there is mail in the outbox.
	 */
	private void wakeupSentMail() {
		EmailAccount out = account.getLinkedOutgoingAccount();
		if (out != null && out.isLoginFailed()) {
			logger.warning("Refusing to sync until password is updated");
			return;
		}
		EmailFolder outbox = out == null ? account.getOutbox() : out
				.getOutbox();
		if (outbox == null) {
			warning("wakeupSentMail: null outbox");
			return;
		}
		try {
			// Counts outbox entries whose 512 flag bit is clear; no such entries means nothing is
			// woken.
			SqlFind<FolderEntry> sqlFind = outbox.folderEntries.sqlAll()
					.where(
							"(flags&?) == 0",
							512);
			int messages = ActiveRecord.count(sqlFind);
			if (logger.isFineLoggable) {
				logger.fine("There are " + messages + " messages in the outbox");
			}
			if (messages == 0) {
				// if there is no mail in the outbox
				// the user has probably drafted, but
				// not yet sent email. Don't bother with
				// a sync
				return;
			} else {
				wakeupSentMail(outbox);
			}
		} catch (ActiveRecordException e) {
			warning("exception counting outbox: ", e);
		}

	}

	private synchronized void wakeupSentMail(EmailFolder folder) {
		warning("wake up corresponding smtp Outbox: " + folder.getId());
		// Only one SMTP sync thread runs at a time; further requests prod the running one, and
		// smtpSyncStopped clears the fields when it ends.
		if (smtpSyncProcess != null) {
			// this sync is already running, just prod it for more stuff to send
			smtpSyncProcess.attention(smtpSyncThread);
		} else {
			smtpSyncProcess = new SmtpSyncProcess(defaultListener, this);
			smtpSyncProcess.setMessageFolder((SyncableEmailFolder) folder);

			final EmailFolder finalFolder = folder;
			Runnable r = new Runnable() {
				public void run() {
					String powerId = SmtpSyncProcess.class.getName()
							+ "-smtpsync-" + finalFolder.getId();
					Thread.currentThread().setName(powerId);
					try {
						// keep the device awake while sending
						shutdownPreventer.powerActivityStart(powerId,
								900000);
						smtpSyncProcess.run();
					} catch (ShutdownPreventerException ex) {
						warning(
								"failed to get powerd ack when sending mail",
								ex);
					} finally {
						// Runs even if taking the power activity fails, so the activity is
						// released and a later call can start a new SMTP sync.
						shutdownPreventer.powerActivityEnd(powerId);
						smtpSyncStopped();
					}
				}
			};

			smtpSyncThread = new Thread(r);
			smtpSyncThread.start();
		}
	}

	/**
	 * Called by the ShutdownPreventer when a scheduled wakeup fires; syncs
	 * the account.
	 */
	@Override
	public void wakeup() {
		syncAccount();
	}

	@Override
	public void onPreferencesChanged() {
		try {
			warning("settings changed for account: "
					+ account.getIdAsString());
			// A null reload keeps the old account object, so the rest of the method still runs on
			// it.
			EmailAccount reloadedAccount = (EmailAccount) ActiveRecord.reload(account);
			if (reloadedAccount == null) {
				warning("ImapTransport.reloadAccount() got NULL");
			} else {
				account = reloadedAccount;
			}

			// request the latest folder list
			ImapFolder inbox = (ImapFolder) account.getInbox();
			if (inbox != null) {
				inbox.setFolderListNeeded(true);
				inbox.update("folderListNeeded");
			}

			// get the thread to die
			ArrayList<ImapSyncProvider> cancelList = getProviderThreads();
			stopAndRestartThread(cancelList);

			// now to restart sync again
			if (account.getSyncFrequencyMins() == 0) {
				syncAccount();
			} else {
				// even if we should not sync messages from the account, we
				// need to send the messages in the outbox
				wakeupSentMail();
			}
		} catch (ActiveRecordException e) {
			warning("onPreferencesChange()", e);
		}
	}

	@Override
	public void onSyncLookbackChanged() {

		warning("lookback settings changed");

		try {
			SqlFind<ImapFolder> sqlFind =
					account.getFolders().sqlAll(ImapFolder.class);
			// Sets the 512 bit on every IMAP folder of the account; bits already set stay set.
			ActiveRecord.update(sqlFind, "flags = ( flags | ? )",
					512);

		} catch (ActiveRecordException e) {
			warning("onSyncLookbackChanged() got " + e);
		}
	}

	/**
	 * Check if the mailFolder should be scheduled for sync
	 */
	private boolean isScheduledForSync(SyncableEmailFolder mailFolder) {
		// Only an Inbox whose sync type is 1 or 2 gets scheduled wakeups; all other folders are
		// only logged.
		if (mailFolder.getUse() == EmailFolder.Use.INBOX
				&& (mailFolder.getSyncType() == 2 || mailFolder
						.getSyncType() == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Reset the retry timer if this is an appropriate event to do so. Look at
	 * isScheduledForSync() to determine if this is relevant.
	 *
	 * @param mailFolder
	 */
	void resetRetryTimer(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {
			retryTime = 60 * 1000;
		}
	}

	/**
	 * Schedules the next regular sync wakeup for the folder, using the
	 * account's sync frequency, and resets the retry timer.
	 */
	void rescheduleRegularSync(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {
			int scheduleTime = account.getSyncFrequencyMins();
			// A frequency of 0 or less falls back to a 30 minute interval.
			scheduleTime = (scheduleTime > 0) ? scheduleTime : 30;
			scheduleWakeup(new DateTime().plusMinutes(scheduleTime), account);
			resetRetryTimer(mailFolder);
		} else {
			noWakeup(mailFolder);
		}
	}

	/**
	 * Logs why no wakeup is scheduled for the folder.
	 */
	private void noWakeup(SyncableEmailFolder mailFolder) {
		warning("not scheduling wakeup because folder " + mailFolder.getId()
				+ " has use " + mailFolder.getUse() + " and syncType="
				+ mailFolder.getSyncType());
	}

	private void cancelWakeup(EmailAccount acct) {
		warning("Cancel wakeup for account " + acct.getId());
		shutdownPreventer.cancelWakeup(acct);
	}

	private void scheduleWakeup(DateTime wakeupTime, EmailAccount account) {
		String wakeupTimeString = wakeupTime.toString(
				"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		warning("scheduled wakeup for " + wakeupTimeString);
		shutdownPreventer.scheduleWakeup(wakeupTime, account);
	}

	/**
	 * Restart sync at the designated time interval.
	 */
	void rescheduleAfterError(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {

			scheduleWakeup(new DateTime().plusMillis(retryTime), account);

			// Increase the retry time for next time
			retryTime = (int) (retryTime * 1.2);
			if (retryTime > 6 * 60 * 60 * 1000) {
				retryTime = 6 * 60 * 60 * 1000; /* 6 hours */
			}
		} else {
			noWakeup(mailFolder);
		}
	}

	/**
	 * Reschedules sync after network connectivity was lost, the same way as
	 * after an error.
	 *
	 * @param mailFolder
	 */
	void rescheduleAfterConnectionLost(SyncableEmailFolder mailFolder) {
		rescheduleAfterError(mailFolder);
	}

	void scheduleIdleWakeup(SyncableEmailFolder mailFolder, long target_wakeup) {
		if (isScheduledForSync(mailFolder)) {
			scheduleWakeup(new DateTime(target_wakeup), account);
		} else {
			noWakeup(mailFolder);
		}
	}

	/**
	 * Cancels a pending load of the given part. If the folder's sync thread
	 * cannot cancel it, the thread is restarted.
	 *
	 * @param part
	 */
	public void cancelLoadAttachment(Part part) {
		if (part == null) {
			warning("cancelLoadAttachment: null part");
			return;
		}

		Email msg = (Email) part.getMessage();
		if (msg == null) {
			warning("cancelLoadAttachment: null message");
			return;
		}

		EmailFolder folder = (EmailFolder) msg.getFolder();
		if (folder == null) {
			warning("cancelLoadAttachment: null folder");
			return;
		}

		ImapSyncProvider t = getProviderThread(folder);
		if (t != null) {
			boolean ok = t.cancelLoadAttachment(part);
			// When the provider cannot drop the pending load, its thread is restarted; its other
			// pending attachment loads move to the new provider.
			if (!ok)
				stopAndRestartThread(t);
		}
	}

	@Override
	public void saveDraft(EmailFolder folder, Email email) {
		EmailFolder inbox = account.getInbox();
		if (inbox != null) {
			syncFolder(inbox, false); // yes, weird as it syncs inbox and
										// not Drafts...
		} else {
			warning("saveDraft(): no inbox");
		}
	}

	/**
	 * This is called after a sleep when we want to re-sync threads
	 */
	public void onPowerResume() {
		ArrayList<ImapSyncProvider> resumeList = getProviderThreads();

		for (ImapSyncProvider t : resumeList) {
			t.onPowerResume();
		}

		wakeupSentMail(); // send the mail if we have any to send
	}

	/**
	 * Needs a non-null account, so logging before initialize throws.
	 */
	private void warning(String msg) {
		logger.warning("ImapTransport, account=" + account.getIdAsString()
				+ ": " + msg);
	}

	private void warning(String msg, Throwable ex) {
		logger.warning("ImapTransport, account=" + account.getIdAsString()
				+ ": " + msg, ex);
	}

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

}
