package com.belraria.mail;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasContact;
import com.belraria.mail.eas.EasContactSet;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasItem;
import com.belraria.mail.eas.EasTask;
import com.belraria.mail.eas.EasTaskSet;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.ImapFolder;
import com.belraria.mail.pop.PopFolder;
import com.belraria.mail.smtp.SmtpFolder;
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
import com.belraria.pim.Part;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer,
		SecurityPolicyManager, ConnectionStateProvider {
	static MailService service = null; // This is the singleton instance of MailService.
	// Map of account ID to Transport object.
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();
	List<MessageReceipt> dbusReceipts = new ArrayList<MessageReceipt>();
	HashMap<Long, Boolean> alreadyNotifiedAccounts = new HashMap<Long, Boolean>();
	ConnectionState lastConnectionState = null; // UNKNOWN

	ServiceMessage localAccountMessage = null;
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
	String defaultSignature = "";
	String gmailLocalized = "Gmail";

	private boolean restoreCompleted = false; // true if the restoreCompleted event has happened, false otherwise

	private NewMailNotifier notificationThread = null;

	/**
	 * Gives a transport the current connection state. In non-hosted mode nothing is sent until a
	 * status has arrived.
	 */
	private void sendLastConnectionState(MailTransport transport) {
		if (ConfigRoot.isHosted()) {
			transport.connectionStatusChanged(ConnectionState.FAKE);
		} else if (lastConnectionState != null) {
			transport.connectionStatusChanged(lastConnectionState);
		}
	}

	public static void setupDefaultData() throws ActiveRecordException {

		initSmartFolders(null);

		EmailAccountDefinition.initTestAccountDefinitions();

		Class<?>[] classesToCreate = { Email.class, Part.class,
									   EasFolder.class, EasEvent.class, EasContact.class, EasContactSet.class,
									   EasCalendar.class, EasTask.class, EasTaskSet.class,
									   ImapFolder.class, PopFolder.class, SmtpFolder.class
		};
		for (Class<?> modelClass : classesToCreate) {
			try {
				// Each model class is saved and then deleted, so no row is left behind. A class
				// that cannot be instantiated is logged and skipped, and the loop continues.
				ActiveRecordBase object = (ActiveRecordBase)modelClass.newInstance();
				object.save();
				object.delete();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	public void connectionManagerServiceStatus(ServiceMessage message) throws JSONException {
		if (message.getJSONPayload().getBoolean("connected")) {
			logger.warning("ConnectionManager is on the bus, subscribing for connection status.");
			dbusReceipts.add(sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", "connectionManagerCallback"));
		}
	}

	public void connectionManagerCallback(ServiceMessage message) throws JSONException {
		// Hosted transports get ConnectionState.FAKE from sendLastConnectionState, so real status
		// is ignored here.
		if (ConfigRoot.isHosted()) // the hosted environment uses a fake connection state
			return;
		JSONObject state = message.getJSONPayload();
		ConnectionState newConnectionState = new ConnectionState(state);

		// A null lastConnectionState means no status has arrived yet, so the first message is
		// always applied.
		if (lastConnectionState == null || (lastConnectionState != null && !lastConnectionState.equals(newConnectionState))) {
			lastConnectionState = newConnectionState;

			if (!newConnectionState.isInternetConnectionAvailable()) {
				// This runs only when the new state has no internet connection.
				NetworkActivityManager.clearHttpConnections(); // network connections will not work anymore: http connections are cleared
			}
			if (!transports.isEmpty()) {
			    logger.warning("Updated connection state: " + newConnectionState);
			}
			for (MailTransport t : transports.values()) {
				t.connectionStatusChanged(newConnectionState);
			}

		} else {
			logger.info("MailService got new connection status, but it did not change: " + newConnectionState);
		}
	}

	public void emailTableCallback(SimpleMessage<DatabaseNotification> message) throws ActiveRecordException, LSException {
		// unreadFolder and flaggedFolder must be set whenever localAccountMessage is set. The
		// response lists the unread record first, then the flagged one.
		if (localAccountMessage != null) {
			StringBuilder sb = new StringBuilder();
			sb = new StringBuilder("{\"changeList\": [");
			ActiveRecord.findByIdIntoStringBuilder(sb, UnreadEmailFolder.class, unreadFolder.getIdAsString());
			sb.append(',');
			ActiveRecord.findByIdIntoStringBuilder(sb, FlaggedEmailFolder.class, flaggedFolder.getIdAsString());
			sb.append("]}");
			localAccountMessage.respond(sb.toString());
		}
	}

	private synchronized void onSyncStarted(EmailFolder folder) {
		if (folder == null) {
			return;
		}
		try {
		     EmailAccount account = folder.getAccount();

		     // In alreadyNotifiedAccounts, an absent key means nothing was sent, FALSE means start
		     // was sent, and TRUE means stop was sent. Once an account has an entry, no further
		     // start is sent for it.
		     if (account != null && !alreadyNotifiedAccounts.containsKey(account.getId())) {
			     alreadyNotifiedAccounts.put(account.getId(), Boolean.FALSE); // set to start has been notified
			     JSONObject syncStatus = new JSONObject();
			     syncStatus.put("accountTag", account.getAccountTag());
			     syncStatus.put("syncing", true);
			     syncStatus.put("dataType", "EMAIL");
			     sendMessage("palm://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), "");
			     super.logger.warning("Starting sync for: " + account.getIdAsString());
		     }
		} catch (JSONException e) {
		     logger.warning("Failed to notify sync start for folder: " + folder, e);
		}
	}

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

    private synchronized void onSyncStopped(EmailAccount account) throws JSONException {
	    // A stop is sent only after a start, and only once per account.
	    if (account != null && alreadyNotifiedAccounts.containsKey(account.getId()))  {
		    // The map only holds non-null Booleans, so unboxing here cannot fail.
		    boolean stopNotificationSent = alreadyNotifiedAccounts.get(account.getId());
			if (!stopNotificationSent) {
			     alreadyNotifiedAccounts.put(account.getId(), Boolean.TRUE); // set to stop has been notified
			     JSONObject syncStatus = new JSONObject();
		         syncStatus.put("accountTag", account.getAccountTag());
			     syncStatus.put("syncing", false);
				 syncStatus.put("dataType", "EMAIL");
			     sendMessage("palm://com.belraria.accounts/notifyAccountSyncStatus", syncStatus.toString(), "");
			     super.logger.warning("Sync completed for: " + account.getIdAsString());
			}
	    }
    }


	private void onSyncStatus(EmailFolder folder, int status) {
		try {
		          JSONObject payload = new JSONObject();
		          payload.put("folder", folder.getId());
		          payload.put("status", status);
		          MailTransportMessage message = new MailTransportMessage();
		          message.setMethod("handleSyncStatus");
		          message.setPayload(payload);
		          postMessage(message);

		          // Only status 6 leaves the account's login failure reason in place.
		          if (status != 6) {
		        	  clearAccountLoginFailedReason(folder.getAccount());
		          }
		   }
			catch (JSONException e) {
				logger.warning("MailService.onSyncStatus()", e);
			}
	}

	private void onFolderSyncStatusChanged(EmailFolder folder) {
		DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
	}

	private void onMailChanged(Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		updateSmartFolders();
	}

	private void onMailLoaded(Email mail) {
		onMailChanged(mail); // identical use
	}

	private void onReadMail(Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		updateSmartFolders();

		EmailFolder folder = (EmailFolder)mail.getFolder();
		if (folder != null) {
			DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());

	      	// Only mail that is now read updates the count.
	      	if (notificationThread != null && mail != null  && mail.isRead()) {
	       			notificationThread.mailCountChanged(folder, mail, false); // update mail count
	      	}
		}
	}


	private void onDeletedMail(EmailFolder folder, Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
		updateSmartFolders();

      	// Only deleting unread mail changes the count.
      	if (notificationThread != null && mail != null && !mail.isRead()) {
       			notificationThread.mailCountChanged(folder, mail, false); // update mail count
      	}
	}

	private void onNewMail(EmailFolder folder, Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
		updateSmartFolders();
		
	        if (mail != null && folder != null && !mail.isRead() && notificationThread != null) {
	       		// update mail count for unviewed messages
       			notificationThread.mailCountChanged(folder, mail, true);
	        }
	}

	private void onMailSendCompleted(Email email) {
	}

	private void onMailSendFailed(Email email, String reason) {
		try {
			EmailFolder outbox = (EmailFolder)email.getFolder();
			EmailAccount oa = outbox.getAccount();
			// The notification names the linked incoming account if there is one, otherwise the
			// outgoing account. Any failure is logged and not rethrown.
			EmailAccount ia = oa.getLinkedIncomingAccount();
			EmailAccount acct = (ia != null) ? ia : oa;

			JSONObject payload = new JSONObject();
			payload.put("type", "sendError");
			payload.put("summary", email.getSummary());
			payload.put("accountDomain", acct.getAccountDomain());
			payload.put("account", acct.getIdAsString());
			payload.put("folder", outbox.getIdAsString());
			payload.put("reason", reason);
			logger.warning("onMailSendFailed: account=" + acct.getId() + " folder=" + outbox.getId() + " reason=" + reason);

			sendNotification(payload.toString());
		} catch (Exception e) {
			logger.warning("SendMailListener.onSendFailed()", e);
		}
	}

	public void onMailMovedFailed(Email email, String reason) {
		try {
			EmailFolder outbox = (EmailFolder)email.getFolder();
			EmailAccount oa = outbox.getAccount();
			// Same account choice as for send failures. The email's current folder is reported.
			EmailAccount ia = oa.getLinkedIncomingAccount();
			EmailAccount acct = (ia != null) ? ia : oa;

			JSONObject payload = new JSONObject();
			payload.put("type", "moveError");
			payload.put("summary", email.getSummary());
			payload.put("accountDomain", acct.getAccountDomain());
			payload.put("account", acct.getIdAsString());
			payload.put("folder", outbox.getIdAsString());
			payload.put("reason", reason);
			logger.warning("onMailMoveFailed: account=" + acct.getId() + " folder=" + outbox.getId() + " reason=" + reason);

			sendNotification(payload.toString());
		} catch (Exception e) {
			logger.warning("SendMailListener.onMoveFailed()", e);
		}
	}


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
		if (item != null)
			onCollectionItemDeleted(item.getItemClass(), item.getId());
	}

	private void onCollectionItemDeleted(Class<? extends ActiveRecordBase> klass, long id) {
		if (klass != null) {
			DelayedNotification.notifyClassRefreshEvent(klass);
			DelayedNotification.notifyRecordDeletion(klass, id);
		}
	}

	private void onFolderListChanged() {
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		try {
			checkShowInboxes();
		} catch (ActiveRecordException e) {
			logger.warning("ActiveRecord exception checking for new inboxes " + e);
		}
	}

	private void onLoginFailed(EmailAccount outAcct, SyncLoginException ex) {
		sendLoginFailedNotification(outAcct, ex);
		// The failed account is the outgoing one, but its linked incoming account's transport is
		// the one shut down.
		shutdownTransport(outAcct.getLinkedIncomingAccount(), false);
	}

	private void onProvisionFailed(EmailAccount account) {
		sendProvisionFailedNotification(account);
		shutdownTransport(account, false);
	}

	private class Baton {
		private Thread batonOwner = null;

		/**
		 * Blocks until no other thread holds the baton. A thread that already holds it returns at
		 * once. There is no hold count, so one release frees it however many times get was called.
		 */
		public synchronized void get() {
			Thread self = Thread.currentThread();
			while (batonOwner != null && batonOwner != self) {
				Thread oldOwner = batonOwner;
				logger.warning(self.getId() + " " + self.getName() + " waiting for baton, owned by " + oldOwner.getId() + " " + oldOwner.getName());
				try {
					// Waits at most 900000 ms, which is 15 minutes. wait() gives up this monitor,
					// so release() can run meanwhile. An interrupt is swallowed and handled like a
					// timeout.
					wait(900000L);
				}
				catch (InterruptedException ex) { }
				// the owner did not release the baton within the timeout
				if (batonOwner == oldOwner) {
					logger.warning(self.getId() + " " + self.getName() + " forcibly seizing baton");
					break;
				}
			}
			logger.warning(self.getId() + " " + self.getName() + " has the baton now");
			batonOwner = self;
		}

		public synchronized void release() {
			Thread self = Thread.currentThread();
			logger.warning(self.getId() + " " + self.getName() + " releasing baton");
			// Only the owning thread can clear the baton. A release from any other thread is
			// logged and otherwise ignored.
			if (batonOwner == self) {
				batonOwner = null;
				notifyAll();
			}
		}
	}

	private final Baton baton = new Baton();
	private void getBaton() { baton.get(); }
	private void releaseBaton() { baton.release(); }

	public void handleSyncStatus(MailTransportMessage message) throws JSONException {
		JSONObject payload = message.getJSONObject();

		// These casts match the types onSyncStatus stores: getId() is boxed as Long and status as
		// Integer.
		Long folder = (Long)payload.get("folder");
		Integer status = (Integer)payload.get("status");

		// Status 1 removes the entry, so folderStatus only keeps folders in any other state.
		if (status == 1) {
		        folderStatus.remove(folder);
		} else {
		        folderStatus.put(folder, status);
		}
	}

	public void setFolderViewedTimestamp(ServiceMessage message) throws JSONException {
		JSONObject payload = message.getJSONPayload();
		long timestamp = payload.getLong("timestamp");

		// A timestamp of zero or less is ignored.
		if (timestamp > 0) {

			// A missing folder reads as 0. Both 0 and the all-inboxes id map to -1.
			long folder = payload.optLong("folder");
			if (folder == 0 || folder == allInboxesFolder.getId()) {
				folder = -1; // all folders
			}

			// The notifier is created on first use, either here or on subscription.
			if (notificationThread == null) {
				notificationThread = new NewMailNotifier(this);
			}
			notificationThread.setFolderTimestamp(folder, timestamp);
		}
	}

	public void restoreCompleted(ServiceMessage message) throws LSException {
		// The caller gets its reply before transports start.
		message.respondTrue();

		// Transports are started only on the first call.
		if (!restoreCompleted) {
			// this must only be done the first time this function is called
			restoreCompleted = true;
			initTransports(true);
		} else {
			logger.warning("MailService.restoreCompleted() called after a restore was already completed!");
		}

	}

	public void localizedStrings(ServiceMessage message) throws JSONException {
		JSONObject msgParams = message.getJSONPayload();
		defaultSignature = msgParams.getString("defaultSignature") ;
		gmailLocalized = msgParams.getString("gmailLocalized") ;
	}

	public void registerForNotifications(ServiceMessage message) throws JSONException, LSException {
		JSONObject msgParams = message.getJSONPayload();
		// A missing subscribe flag reads as false and unsubscribes.
		boolean sub = msgParams.optBoolean("subscribe");

		if (sub) {
			addNotifiers(message);
			// if already has subscription(s), nothing happens
			if (notificationThread == null) {
				notificationThread = new NewMailNotifier(this);
			}
		} else {
			removeNotifiers(message);
		}

		message.respondTrue();
	}

	public void accountList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// The singleton is set here, on the first accountList request.
		service = this;
		// Lists incoming accounts except the "Smart Folders" one. Hidden accounts sort first, then
		// by sortIndex.
		doListQueryNew(message, Sql.all(EmailAccount.class)
				.where("incoming=1 and name !=?", "Smart Folders")
				.slices("name", "username", "showFavoritesFlag", "defaultAccountFlag", "originalLogin", "accountDomain", "signature")
				.orderBy("hiddenFromAccountsApp desc, sortIndex asc"), 0);
	}

	public void accountOrderSet(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();
		JSONArray accountsArray = msgParams.getJSONArray("accounts");
		Batch b = new Batch();
		int sortIndex = 1;
		int len = accountsArray.length();
		// Indexes are numbered from 1 in request order, and each account's linked outgoing account
		// comes right after it. For example, A with a linked outgoing account followed by B gives
		// A=1, A-out=2, B=3. Ids with no record are skipped and use no index. A non-numeric id
		// makes Long.parseLong throw before any update runs.
		for (int ndx = 0; ndx < len; ndx++) {
			String acctId = accountsArray.getString(ndx);
			EmailAccount acct = (EmailAccount)ActiveRecord.findById(EmailAccount.class, Long.parseLong(acctId));
			if (acct != null) {
				acct.setSortIndex(sortIndex);
				acct.update(b, "sortIndex");
				sortIndex++;
				EmailAccount linkedAccount = acct.getLinkedOutgoingAccount();
				if (linkedAccount != null) {
					linkedAccount.setSortIndex(sortIndex);
					linkedAccount.update(b, "sortIndex");
					sortIndex++;
				}
			}
		}
		// All sortIndex changes are executed together, only after the whole list is processed.
		b.execute();
		message.respondTrue();
	}

	public void imapServerFolderList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
		// If the account is missing, the call ends here.
		if (acct == null) return ;
		
		doAssociationQueryNew(message, acct.getFolder().sqlAll(EmailFolder.class)
				               .slices("folderName", "use")
				               .orderBy("sortIndex"),
				               msgParams.getString("account"), 0);
	}

	public void setImapServerFolderUse(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();
		String useString = msgParams.getString("usage");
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
		
		ImapFolder f = getRecord(message, ImapFolder.class, "folder");
		if (f == null) return ;
		EmailAccount account = f.getAccount();

		// account types that use folder name to detect "sent" folders can only have that folder used for their non-generic use
		if ((account.getAccountDomain().equals("gmail") || account.getAccountDomain().equals("aol")) && (f.getId() == account.getSentFolder().getId())) {
			message.respondError("4", "Sent folder cannot be used for other purposes");
			return;
		}

		// Only the Inbox folder may keep the INBOX use. Any other use for it is refused.
		ImapFolder inbox = (ImapFolder)account.getInbox();
		if (inbox != null && f.getId() == inbox.getId() && newUse != EmailFolder.Use.INBOX) {
			message.respondError("4", "Not allowed to change the usage of the Inbox folder");
			return;
		}

		// A GENERIC request changes nothing. Any usage string that is not recognised also ends up
		// as GENERIC.
		if (newUse != EmailFolder.Use.GENERIC) {
			// only one folder can have a specific use
			SqlFind<ImapFolder> sqlFind = account.getFolders()
					.<ImapFolder>sqlAll(ImapFolder.class)
					.where("use = ?", newUse.ordinal());
			// Any folder already set to newUse gets f's old use, so the two folders swap roles.
			// This must run before f is changed; otherwise the query would also match f and reset
			// it.
			ActiveRecord.update(sqlFind, "use = ?", f.getUse().ordinal());

			f.useFor(newUse);
			f.update("use");
		}
	}

}
