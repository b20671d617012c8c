/*
 * Runs IMAP syncing for one email account by keeping at most one sync provider per folder id and
 * sending each request to that folder's provider: folder syncs, attachment and body loads, and
 * server deletes. findOrStartTransport creates and registers a provider only while the connection
 * state reports Internet, and callers start it if it is not alive. Changes in connection state
 * cancel, restart or trigger account syncs. Wakeups are scheduled through the shutdown preventer,
 * with a debounce after inbox connects and a growing retry delay after errors. Outgoing mail goes
 * through one SMTP sync process and thread, created lazily and cleared when its run ends. Most
 * methods read the account set by initialize, so it must come first.
 */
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

/**
 * This is the access point for IMAP sync during accounts' lifetimes.
 * One of these classes is instantiated per account.
 */
public class ImapTransport implements MailTransport, ConnectionStateProvider {

	private static final ServiceLogger logger = ImapConfig.logger;
	
	/**
	 * Milliseconds, so 300000 is five minutes, measured from lastConnectAttempt.
	 */
	private static int SYNC_DEBOUNCE_INTERVAL = 300000;
    /**
     * syncAccount syncs trash and sent only when their last sync is at least this old.
     */
    private static int SENT_TRASH_SYNC_INTERVAL = 12 * 60 * 60 * 1000; // 12 hours

	/**
	 * Maps folder id to its sync provider and is read or written only under this object's lock. A
	 * folder keeps its entry until deregister or forceDeregister removes it.
	 */
	private HashMap<Long, ImapSyncProvider> syncProviderThreads = new HashMap<Long, ImapSyncProvider>(); 

	private EmailAccount account;
	/**
	 * Hosted setups start as FAKE and others as UNKNOWN; findOrStartTransport creates no provider
	 * while isInternetConnectionAvailable is false.
	 */
	private ConnectionState connectionState = ConfigRoot.isHosted() ?
											  ConnectionState.FAKE : ConnectionState.UNKNOWN;
	private SyncListener defaultListener=null;

	private ShutdownPreventer shutdownPreventer;
	
	/**
	 * Set by register only when an inbox provider is created; it is the start of the debounce
	 * window.
	 */
	private long lastConnectAttempt = 0;
	/**
	 * Delay in milliseconds for the next retry wakeup; rescheduleAfterError grows it and
	 * resetRetryTimer puts it back to the initial value.
	 */
	private int retryTime = ShutdownPreventer.INITIAL_RETRY_TIME;
	
	
	/**
	 * Cancels any pending wakeup, creates an inbox if the account has none, and marks the inbox so
	 * its next sync refreshes the folder list. A store failure is logged and not rethrown.
	 */
	public void initialize(EmailAccount account, SyncListener defaultListener,	ShutdownPreventer shutdownPreventer) {
		
		this.account = account;
		
		this.defaultListener = defaultListener;
		this.shutdownPreventer = shutdownPreventer;
		try {
			cancelWakeup(account);
			ImapFolder inbox = (ImapFolder) account.getInbox();
			if (inbox == null) {
				warning("No inbox, creating new Inbox " + account.getId());					
				ImapFolder.createInbox(account);
			}
			
			// make the next inbox sync refresh the folder list
			inbox = (ImapFolder) account.getInbox();
			if (inbox != null) {
				inbox.setFolderListNeeded(true);
				// The column list limits the write to this single field.
				inbox.update(new String[]{"folderListNeeded"});
			}
		} catch (ActiveRecordException e) {
			warning("Error getting IMAP folder list", e);
		}
	}
		
	/**
	 * Cancels each provider but leaves the map entries in place.
	 */
	public synchronized void shutdown() {
		ArrayList<ImapSyncProvider> cancelList = getProviderThreads();
		for (ImapSyncProvider provider : cancelList) {
			provider.cancel();
		}
	}
	
	/**
	 * Only one branch runs, in this order: gaining Internet, losing Internet, then a WiFi or WAN
	 * interface going down while the Internet stays up.
	 */
	public synchronized void connectionStatusChanged(ConnectionState state) {
		ConnectionState oldState = connectionState;
		connectionState = state;

		// it's possible to get connectionStatusChanged() notifications
		// before we've actually called initialize()
		//
		if (account == null) {
			return;
		}

		fine("old connection state: " + oldState );
		fine("new connection state: " + state);

		if ((!oldState.isInternetConnectionAvailable()) &&
				state.isInternetConnectionAvailable()) {

			// Connection went from no Internet connection to Internet available

			if (shouldSyncAccountAfterConnectionAvailable()) {
				// Example: the last inbox connect was at 1,000,000 ms and the connection returns
				// at 1,200,000. That is inside the 300,000 ms window, so a wakeup is set for
				// 1,300,000 instead of syncing now.
				if (inDebounceInterval(System.currentTimeMillis())) {
					rescheduleConnectAfterDebounce();
				} else {
					warning("syncing account now that we have a connection.");
					syncAccount();
				}
			}
		} else if (oldState.isInternetConnectionAvailable() &&
				!state.isInternetConnectionAvailable()) {
			
			// Connection went from Internet available to no Internet connection

			warning("stopping all threads since we lost the connection.");
			// Each cancelled provider also asks for a retry wakeup, which rescheduleAfterError
			// grants only to a scheduled inbox.
			for (ImapSyncProvider provider : getProviderThreads()) {
				provider.cancel();
				rescheduleAfterConnectionLost(provider.getFolder());
			}
		} else if ((oldState.isWifiEnabled() && !state.isWifiEnabled())
				|| (oldState.isWanEnabled() && !state.isWanEnabled())) {
			
			//check for IMAP connections over this interface and restart them
			
			for (ImapSyncProvider provider : getProviderThreads()) {
				// Only providers that report they need a restart for the new state are restarted,
				// asynchronously.
				if(provider.shouldRestartAfterConnectionStateChanged(state)) {
					info("Restarting IMAP thread due to interface going down");
					stopAndRestartThread(provider);
				}
			}
		}
	}
	
	private void rescheduleConnectAfterDebounce() {
		// End of the debounce window, which is when the account sync is retried.
		long target_wakeup = lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL;
		warning("reschedule because we're debouncing, last connect attempt was "
				+ new DateTime(lastConnectAttempt).toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
				+ ", debounce interval ends at "
				+ new DateTime(target_wakeup).toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
		scheduleWakeup(new DateTime(target_wakeup), account, "after debounce");
	}
	
	private boolean inDebounceInterval(long now) {
		// A clock set backwards ends the window at once, so the sync is not held back for a long
		// time.
		if (now < lastConnectAttempt) {
			// clock adjust, we went back in time
			return false; 
		} 
		if (now >= lastConnectAttempt + SYNC_DEBOUNCE_INTERVAL) {
			return false;
		}
		return true;
	}
		
	/**
	 * A frequency of 0 always syncs and manual frequency never does. Otherwise the method syncs
	 * only if the regular interval since the inbox's last sync has passed.
	 */
	private boolean shouldSyncAccountAfterConnectionAvailable() {
		ImapFolder inbox = (ImapFolder) account.getInbox();
		if (inbox == null) {
			return false;
		}
		int syncFrequency = account.getSyncFrequencyMins();
		if (syncFrequency == 0) {
			return true;
		} else if (syncFrequency == EmailAccount.MANUAL_SYNC_FREQUENCY) {
			return false;
		} else {
			long now = System.currentTimeMillis();
			long lastSync = inbox.getLastSyncTimeMillis();
			if (lastSync > now) {
				// the clock went back in time; sync now
				return true;
			}
			// The 60L factor makes the arithmetic long. Example: a 15 minute frequency with
			// lastSync 0 gives 900,000 ms.
			long nextScheduledSync = lastSync + syncFrequency * 60L * 1000L;
			
			if (now >= nextScheduledSync) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean hasDirectory() {
		return false;
	}
	
	public void directoryLookup(String target, int offset, int limit, DirectoryListener listener) {
		// IMAP servers have no directory, so return an empty list
		listener.onDirectoryMatch(new ArrayList<>(), 0);
	}

	/**
	 * Fails through the listener when there is no provider or it has stopped. Otherwise it queues
	 * the part and starts the provider if it is not running.
	 */
	public void loadAttachment(Part part, PartListener listener) {

		Email email = (Email)part.getMessage();
		ImapFolder folder = (ImapFolder)email.getFolder();
		ImapSyncProvider transport = this.findOrStartTransport(folder, this.defaultListener);
		if (transport == null || transport.stopped()) {
			listener.onError(new SyncConnectionNotAvailable("You need an Internet connection to download attachments"));
		} else {
			warning("loadAttachment: part=" + part.getId() + " stopped = " + transport.stopped() );
			transport.queueLoadPart(folder, email, part, listener, true);
			if (!transport.isAlive()) {
				transport.start();
			}
		}
	}
	
	/**
	 * Unlike loadAttachment, this does not check stopped(), only whether a provider could be found
	 * or created.
	 */
	public void loadMessageBody(final Email email, final PartListener listener) {
		final ImapFolder folder = (ImapFolder)email.getFolder();
		final ImapSyncProvider transport = this.findOrStartTransport(folder, this.defaultListener);
		if (transport == null) {
			listener.onError(new SyncConnectionNotAvailable("cannot start transport for message body"));
		} else {
			transport.queueLoadMessageBody(folder, email, listener, true);
			if (!transport.isAlive()) {
				transport.start();
			}
		}
	}
	
	/**
	 * Syncs the inbox, then trash and sent when they are due, then checks the outbox. An account
	 * marked login-failed is reloaded first to pick up a new password, and is skipped if it is
	 * still failing.
	 */
	public void syncAccount() {
		
		if (account != null && account.isLoginFailed()) {
			// make sure that we're reading the most recent account
			try {
				EmailAccount acct = ActiveRecord.reload(account);
				if (acct != null) {
					account = acct;
				} else {
					warning("Account null after reloading");
				}
			} catch (ActiveRecordException e) {
				warning("Error reloading account", e);
			}
			// If the reload failed or returned null, the flag on the in-memory account decides.
			if (account.isLoginFailed()) {
				warning("Refusing to sync until password is updated");
				return;
			}
		}
		
		ImapFolder folder = (ImapFolder)account.getInbox();

		if (folder == null) {
			warning("syncAccount(): " + "no folders found for account: " + account.getIdAsString());
		} else {
			syncFolder(folder);
		}

		// Either entry may be null, and the loop skips it.
		ImapFolder[] fldrs = {
            (ImapFolder)account.getTrashFolder(),
            (ImapFolder)account.getSentFolder(),
        };
        
		for (ImapFolder eachFldr : fldrs) {
			
			if (eachFldr != null &&
					(eachFldr.getLastSyncTimeMillis() + SENT_TRASH_SYNC_INTERVAL <= System.currentTimeMillis())) {
				logger.finer("syncAccount():" + " Syncing Folder: " + eachFldr.getFolderName());
				syncFolder(eachFldr);
			}
		}
        
		// Runs even when the inbox was missing, so queued outgoing mail is still attempted.
		this.wakeupSentMail();
	}
	
	/**
	 * 
	 * @return A non-synchronized list of sync provider threads 
	 */
	private synchronized ArrayList<ImapSyncProvider> getProviderThreads() {
		// Copies under the lock so callers can iterate and cancel without holding it while
		// providers deregister.
		return new ArrayList<ImapSyncProvider>(syncProviderThreads.values());
	}
	
	private synchronized ImapSyncProvider getProviderThread(EmailFolder folder) {
		return syncProviderThreads.get(folder.getId());
	}
	
	public synchronized void cancelFolderSync(EmailFolder folder) {
		ImapSyncProvider t = this.getProviderThread(folder);
		if (t != null) {
			t.cancel();
		}
	}
	
	private void syncFolder(EmailFolder folder) {
		this.syncFolder(folder, false);
	}
	
	/**
	 * An inbox sync first wakes the outbox. Non-IMAP folders only serve to wake the outbox. A
	 * forced inbox sync refreshes the folder list, and unselectable folders stop here. A forced
	 * sync restarts the provider even if it is running.
	 */
	public void syncFolder(EmailFolder folder, boolean forceSync) {
		
		if (folder == null) {
			warning("syncFolder(null)");
			return;
		}
		
		EmailFolder.Use use = folder.getUse();
		
		if (use == EmailFolder.Use.INBOX) {
			fine("wakeupSentMail because we're syncing the Inbox");
			this.wakeupSentMail();
		}
		
		if (!(folder instanceof ImapFolder)) {
			if (use == EmailFolder.Use.OUTBOX) {
				info("wakeupSentMail because we're syncing the Outbox");
				this.wakeupSentMail();
			} else {
				warning("not an imap folder");
			}
			return;
		}
		
		if (forceSync && use == EmailFolder.Use.INBOX) {
			// make the next inbox sync refresh the folder list
			ImapFolder inbox = (ImapFolder)folder;
			inbox.setFolderListNeeded(true);
			try {
				inbox.update(new String[]{"folderListNeeded"});
			} catch (ActiveRecordException e) {
				warning("cannot update folderListNeeded", e);
			}
		}

		if (!((ImapFolder)folder).isSelectable()) {
			warning("folder " + folder.getFolderName() + " is not selectable");
			return;
		}

		// The pending wakeup is dropped because the provider, or the fallback below, schedules the
		// next one.
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			cancelWakeup(account);
		}
            		
		ImapSyncProvider transport = this.findOrStartTransport((ImapFolder)folder, this.defaultListener);
		
		if (transport != null) {
			if (forceSync) {
				this.stopAndRestartThread(transport);
			} else if (transport.isAlive()) {
				// A running provider is nudged instead of being started twice.
				transport.attention();
			} else {
				transport.start();
			}
		} else {
			// if transport is null, there will not be another wakeup, so we do it ourself
			if (folder.getUse() == EmailFolder.Use.INBOX
					&& account.getSyncFrequencyMins() > 0
					&& account.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY) {
				// Inside it, isScheduledForSync limits this again to inbox folders with a
				// scheduled sync type.
				rescheduleRegularSync((ImapFolder)folder);
			}
		}
	}	
	
	private void stopAndRestartThread(ImapSyncProvider transport) {
		ArrayList<ImapSyncProvider> list = new ArrayList<ImapSyncProvider>();
		list.add(transport);
		stopAndRestartThread(list);
	}
	
	/**
	 * Runs on a new thread so the caller returns at once. It cancels all providers and waits up to
	 * 100 rounds of at most 200 ms (about 20 s) for them to end. It then drops their map entries
	 * and replaces each ended one with a fresh provider that takes over its pending attachment
	 * requests.
	 */
	private void stopAndRestartThread(final List<ImapSyncProvider> transports) {
		Thread t = new Thread(new Runnable() {

			public void run() {

				for (ImapSyncProvider t : transports) {
			
					t.cancel();
			
				}
									
				// we need to wait for all threads to die before we fire up
				// new ones
		
				for (int i = 0; i < 100; ++i) {          // for some max time...
				
					// Any provider still alive is waited on; the loop ends early once none are
					// alive.
					ImapSyncProvider living = null; 
					for (ImapSyncProvider t : transports) {
					
						if (t.isAlive()) {
							living = t;
						}			
					}
				
					if (living == null) {       // if no more running threads, exit
						break;                    // else sleep 200 ms and try again
					}
						
					// Aliveness is checked again under the monitor, because the provider may have
					// ended since the scan.
					synchronized(living) {
				
						if (living.isAlive()) {
							try {
								living.wait(200);
							} catch (InterruptedException e) {}
						}
					}     
				}
      			
      			
      			// Removes entries the old providers did not remove themselves, so
      			// findOrStartTransport builds new ones instead of returning them.
      			for (ImapSyncProvider t : transports) {
					forceDeregister(t);
				}
      			

				for (ImapSyncProvider t : transports) {
      					
      				// Providers still alive after the wait are left cancelled and are not
      				// replaced.
      				if (!t.isAlive()) {
      					ImapFolder folder = (ImapFolder)t.getFolder();
      					
      					try {
      						// Reloads the folder for fresh stored state; if that fails, the old
      						// folder object is used.
      						folder = ActiveRecord.reload(folder);
      					} catch (ActiveRecordException e) {
      						warning("ImapSyncProvider.stopAndRestartThread: " + 
      							  "cannot reload folder: " + folder.getIdAsString());
      					}

      					// This is null when the Internet has gone, and then nothing is started for
      					// this folder.
      					ImapSyncProvider transport = findOrStartTransport(folder, defaultListener);
      							
      					if (transport != null) {
      						List<AttachmentLoadRequest> requests = t.getPendingAttachmentLoadRequests();
      						transport.requeueRequests(requests);
      						transport.start();
      					}
      				}
				}  // for
			}
		});
		
		t.start();
	}


	/**
	 * Only the source folder is synced; the target folder is not touched here.
	 */
	public void messageMoved(EmailFolder oldFolder, EmailFolder newFolder, Email email) {
		syncFolder(oldFolder);
	}

	public void messageDeleted(EmailFolder folder, Email email) {
		// Without a connection nothing is queued, and the delete is not sent.
		ImapSyncProvider transport = this.findOrStartTransport((ImapFolder)folder, this.defaultListener);
		
		if (transport != null) {
			transport.queueSyncDelete(email);
			if (!transport.isAlive()) {
				transport.start();
			}
		}
	}
	
	/**
	 * Returns a (possibly already running) sync thread, or null if it can't be started
	 */
	private synchronized ImapSyncProvider findOrStartTransport(ImapFolder folder, SyncListener listener) {
		
		// Without Internet no provider is created, so every caller must handle null.
		if (!connectionState.isInternetConnectionAvailable()) {
			
			if (connectionState == ConnectionState.UNKNOWN) {
				info("ImapSyncProvider.findOrStartTransport: " +
						"connection state yet not available, can't sync folder: " + folder.getIdAsString());
			} else {
				warning("ImapSyncProvider.findOrStartTransport: " +
						"no connection to sync folder: " + folder.getIdAsString());
			}
			
			return null;
		}

		ImapSyncProvider t = this.getProviderThread(folder);
		
		if (t != null) {
			return t;
		}
		// The new provider is registered before it starts; starting it is left to the caller.
		ImapSyncProvider transport = ImapSyncStateMachine.newInstance(this.shutdownPreventer, this, folder, listener); 
        this.register(folder, transport);
		return transport;
	}
	
	synchronized void register(ImapFolder folder, ImapSyncProvider transport) {
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			// Inbox provider creation counts as a connect attempt for the debounce check in
			// connectionStatusChanged.
			lastConnectAttempt = System.currentTimeMillis();
		}
		syncProviderThreads.put(folder.getId(), transport);
	}
	
	synchronized void deregister(ImapFolder folder) {
		syncProviderThreads.remove(folder.getId());
	}
	
	synchronized void forceDeregister(ImapSyncProvider t) {
		// The entry is removed only while this provider is still in the map.
		if (syncProviderThreads.containsValue(t)) {
			EmailFolder folder = t.getFolder();
			warning("force deregistering folder " + folder.getIdAsString());
			syncProviderThreads.remove(folder.getId());
		}
	}
	
	/**
	 * Both fields are set in wakeupSentMail and cleared in smtpSyncStopped, each under this
	 * object's lock.
	 */
	SmtpSyncProcess smtpSyncProcess = null;
	Thread smtpSyncThread = null;
	
	synchronized void smtpSyncStopped() {
		smtpSyncProcess = null;
		smtpSyncThread = null;
	}
		
	public void sentMail(EmailFolder folder, final Email email) {
		
		// Saving a draft sends nothing, so the SMTP process is not woken.
		if (folder.getUse() == EmailFolder.Use.DRAFTS) {
			return;
		}
		
		wakeupSentMail(folder);
	}
	
	private void wakeupSentMail() {
		
		// A linked outgoing account supplies the outbox and its login state; otherwise this
		// account's own outbox is used.
		EmailAccount out = account.getLinkedOutgoingAccount();

		if (out != null && out.isLoginFailed()) {
			warning("Refusing to sync outbox until password is updated");
			return;
		}

		EmailFolder outbox = (out == null) ? account.getOutbox() : out.getOutbox();
			
		if (outbox == null) {
			warning("wakeupSentMail: null outbox");
			return;
		}
		
		try {
			// Counts outbox entries whose flags lack the 512 bit, and starts SMTP only if the
			// count is nonzero.
			SqlFind<FolderEntry> sqlFind = outbox.folderEntries.sqlAll()
					.where("(flags&?) == 0", new Object[] { 512 });
			int messages = ActiveRecord.count(sqlFind);
			
			if (logger.isFineLoggable) {
				logger.fine("There are " + messages + " messages in the outbox");
			}
			
			if (messages != 0) {
				wakeupSentMail(outbox);
			}
			
		} catch (ActiveRecordException e) {
			warning("exception counting outbox: ", e);
		}
	}
	
	/**
	 * A running process is only given attention, so the folder argument matters only when a new
	 * process is created. That process runs on its own thread inside a power activity named after
	 * the folder id.
	 */
	private synchronized void wakeupSentMail(final EmailFolder folder) {
		
		info("wake up corresponding smtp Outbox: " + folder.getId());

		if (smtpSyncProcess != null) {
			smtpSyncProcess.attention(smtpSyncThread);
		} else {
			smtpSyncProcess = new SmtpSyncProcess(defaultListener, this);
			smtpSyncProcess.setMessageFolder((SyncableEmailFolder)folder);
			Runnable r = new Runnable() {
				public void run() {
					String powerId = SmtpSyncProcess.class.getName() + "-smtpsync-" + folder.getId();
					Thread.currentThread().setName(powerId);
					try {
						// If the power activity cannot start, the SMTP run is skipped; the finally
						// block still ends the activity and clears the fields.
						shutdownPreventer.powerActivityStart(powerId, ShutdownPreventer.DEFAULT_ACTIVITY_DURATION);
						smtpSyncProcess.run();
						
					} catch (ShutdownPreventerException e) {
						warning("failed to get powerd ack when sending mail", e);
						
					} finally {
						shutdownPreventer.powerActivityEnd(powerId);
						// Clearing the fields lets the next wakeup create a new process.
						smtpSyncStopped();
					}
				}
			};
			smtpSyncThread = new Thread(r);
			smtpSyncThread.start();
		}
	}
	
	public void wakeup(String reason) {
		// Every wakeup, whatever its reason, runs a full account sync.
		syncAccount();
	}
	
	/**
	 * Reloads the account, marks the inbox for a folder-list refresh, and restarts all providers
	 * so they use the new settings. A zero sync frequency then syncs the whole account; any other
	 * frequency only checks the outbox.
	 */
	public void onPreferencesChanged() {
		try {
			warning("settings changed for account: " + account.getIdAsString());
			
			EmailAccount reloadedAccount = ActiveRecord.reload(account);
			if (reloadedAccount == null) {
				warning("ImapTransport.reloadAccount() got NULL");
			} else {
				this.account = reloadedAccount;
			}
			
			ImapFolder inbox = (ImapFolder)account.getInbox();
			if (inbox != null) {
				// make the next inbox sync refresh the folder list
				inbox.setFolderListNeeded(true);
				inbox.update(new String[]{"folderListNeeded"});
			}
			
			// Account settings may have changed in a way that effects
			// all folders (e.g. downloads allowed, sync frequency)
			ArrayList<ImapSyncProvider> cancelList = getProviderThreads();
			this.stopAndRestartThread(cancelList);
			
			if (account.getSyncFrequencyMins() == 0) {
				syncAccount();
			} else {
				this.wakeupSentMail();
			}
			
		} catch (ActiveRecordException e) {
			warning("onPreferencesChange()", e);
		}
	}
	

	/**
	 * Sets the 512 bit on every IMAP folder of the account with one update statement; running
	 * providers are not restarted here.
	 */
	public void onSyncLookbackChanged() {
		warning("lookback settings changed");
		try {
			SqlFind<ImapFolder> sqlFind = account.getFolders().sqlAll(ImapFolder.class);
			ActiveRecord.update(sqlFind, "flags = ( flags | ? )", 
		  			new Object[] {512});
		} catch (ActiveRecordException e) {
			warning("onSyncLookbackChanged() got " + e);
		}
	}

	/**
	 * Regular, debounce, retry and idle wakeups all pass through this check.
	 */
	private boolean isScheduledForSync(SyncableEmailFolder mailFolder) {
		
		// only the inbox with sync type 2 or 1 gets scheduled wakeups
		
		if (mailFolder.getUse() != EmailFolder.Use.INBOX) {
			return false;
		}
		if (mailFolder.getSyncType() == 2 ||
		    mailFolder.getSyncType() == 1) {
			return true;
		}
		return false;
	}
	
	void rescheduleRegularSync(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {
			int scheduleTime = account.getSyncFrequencyMins();
			// Example: a 15 minute frequency schedules now plus 15 minutes; zero or a negative
			// value gives 30.
			scheduleTime = scheduleTime > 0 ? scheduleTime : 30; // 30 minutes, default
			scheduleWakeup(new DateTime().plusMinutes(scheduleTime), account, "rescheduleRegularSync");
			
			// A successful regular schedule ends the backoff, so the next error starts again at
			// the initial delay.
			resetRetryTimer(mailFolder);
		} else {
			noWakeup(mailFolder);
		}	
	}
	
	void resetRetryTimer(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {
			retryTime = ShutdownPreventer.INITIAL_RETRY_TIME;
		}		
	}
	
	private void noWakeup(SyncableEmailFolder mailFolder) {
		info("not scheduling wakeup because folder " + mailFolder.getId() +
			 " has use " + mailFolder.getUse() + " and syncType=" + mailFolder.getSyncType());
	}
	
	private void cancelWakeup(EmailAccount acct) {
		fine("Cancel wakeup for account " + acct.getId());
		shutdownPreventer.cancelWakeup(acct);
	}
	
	private void scheduleWakeup(DateTime wakeupTime, EmailAccount account, String reason) {
		String wakeupTimeString = wakeupTime.toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		info("scheduled wakeup for " + wakeupTimeString + ", reason: " + reason);
		shutdownPreventer.scheduleWakeup(wakeupTime, account, reason);
	}
	
	/**
	 * Schedules using the current delay and then grows it for the next error. The int cast
	 * truncates, and the result is capped at MAX_RETRY_TIME.
	 */
	void rescheduleAfterError(SyncableEmailFolder mailFolder) {
		if (isScheduledForSync(mailFolder)) {
			scheduleWakeup(new DateTime().plusMillis(retryTime), account, "retry after error");
			retryTime = (int)(retryTime * ShutdownPreventer.RETRY_MULTIPLIER);
			if (retryTime > ShutdownPreventer.MAX_RETRY_TIME) {
				retryTime = ShutdownPreventer.MAX_RETRY_TIME;
			}
		} else {
			noWakeup(mailFolder);
		}
	}
	
	void rescheduleAfterConnectionLost(SyncableEmailFolder mailFolder) {		
		rescheduleAfterError(mailFolder);
	}
	
	/**
	 * target_wakeup is an absolute epoch time in milliseconds, not a delay.
	 */
	void scheduleIdleWakeup(SyncableEmailFolder mailFolder, long target_wakeup) {
		if (isScheduledForSync(mailFolder)) {
			scheduleWakeup(new DateTime(target_wakeup), account, "idle wakeup");
		} else {
			noWakeup(mailFolder);
		}
	}
	
	/**
	 * Null part, message or folder are logged and ignored. When the provider cannot cancel the
	 * load itself, it is restarted, which moves its remaining pending attachment requests to a new
	 * provider.
	 */
	public void cancelLoadAttachment(Part part) {
		
		if (part == null) {
			warning("cancelLoadAttachment: null part");
			return;
		}
			
		Email msg = (Email)part.getMessage();
		
		if (msg == null) {
			warning("cancelLoadAttachment: null message");
			return;
		}
		
		EmailFolder folder = (EmailFolder)msg.getFolder();
		
		if (folder == null) {
			warning("cancelLoadAttachment: null folder");
			return;
		}
		
		ImapSyncProvider t = this.getProviderThread(folder);
		
		if (t != null) {
			if (!t.cancelLoadAttachment(part)) {
				this.stopAndRestartThread(t);
			}
		}
	}
	
	/**
	 * Syncs the inbox rather than the drafts folder; syncing the inbox also wakes the outbox.
	 */
	public void saveDraft(EmailFolder folder, Email email) {
		EmailFolder inbox = account.getInbox();
		if (inbox != null) {
			syncFolder(inbox, false);
		} else {
			warning("saveDraft(): no inbox");
		}
	}

	/**
	 * Passes the resume to a copy of the provider list, then checks the outbox.
	 */
	public void onPowerResume() {
		ArrayList<ImapSyncProvider> resumeList = getProviderThreads();
		for (ImapSyncProvider t : resumeList ) {
			t.onPowerResume();
		}
		
		this.wakeupSentMail();
	}
	
	/**
	 * Each logging helper adds the account id as a prefix, so it reads account.
	 */
	private void fine(String msg) {
		logger.fine("ImapTransport, account=" + account.getIdAsString() + ": " + msg);
	}

	private void info(String msg) {
		logger.info("ImapTransport, account=" + account.getIdAsString() + ": " + msg);
	}

	private void warning(String msg) {
		logger.warning("ImapTransport, account=" + account.getIdAsString() + ": " + msg);
	}
	
	private void warning(String msg, Throwable ex) {
		logger.warning("ImapTransport, account=" + account.getIdAsString() + ": " + msg, ex);
	}
	
	/**
	 * Returns the last state given to connectionStatusChanged, or the initial FAKE or UNKNOWN
	 * value.
	 */
	public ConnectionState getConnectionState() {
		return this.connectionState;
	}

}
