/*
 * MailService is the mail backend service. At init it loads accounts through ActiveRecord, creates
 * one MailTransport per account keyed by account id, makes sure the local smart-folder account and
 * its three aggregate folders exist, and subscribes to bus signals and to changes in the Email
 * table. Transports, sync listeners and query helpers are held in maps on the instance, and the
 * static service field points to the instance whose init ran last. The inner NewMailNotifier keeps
 * a "last viewed" cutoff per folder and, on a background thread, merges a burst of new mail into
 * few notifications that give a count per inbox or generic folder. cleanup undoes init: it cancels
 * the bus receipts, removes the database observers, and shuts down and drops every transport.
 */
package com.belraria.mail;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasContact;
import com.belraria.mail.eas.EasContactSet;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.eas.EasFolder;
import com.belraria.mail.eas.EasTask;
import com.belraria.mail.eas.EasTaskSet;
import com.belraria.mail.imap.ImapFolder;
import com.belraria.mail.imap.ImapTransport;
import com.belraria.mail.pop.PopFolder;
import com.belraria.mail.pop.PopTransport;
import com.belraria.mail.smtp.SmtpFolder;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.eas.EasTransport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Part;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MailService provides an implementation for the email service.
 */
public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {

	// Error codes
	public static final String UNKNOWN_HOST = "1";
	public static final String MISSING_PARAMETER = "3";
	public static final String ILLEGAL_PARAMETER = "4";
	public static final String OBJECT_NOT_FOUND = "5";
	public static final String INVALID_EMAIL_ADDRESS = "6";
	public static final String INTERNAL_ERROR = "7";
	public static final String FILE_NOT_SAVED = "8";
	
	// Send error types
	public static final String SEND_ERROR_NO_SENDER = "1";
	public static final String SEND_ERROR_BAD_SENDER = "2";
	public static final String SEND_ERROR_BAD_RECIPIENTS = "3";
	public static final String SEND_ERROR_REFUSED = "4";
	
	/**
	 * Sync keys that mark the three aggregate folders; initSmartFolders saves each new smart
	 * folder with one of these as its syncKey.
	 */
	static final String ALLINBOXES_SYNC_KEY = "_All_Inboxes_";
	static final String ALLUNREAD_SYNC_KEY = "_All_Unread_";
	static final String ALLFLAGGED_SYNC_KEY = "_All_Flagged_";
	
	// Luna calls and params to get the deviceId
	static final String DEVICE_PROFILE_SERVICE = "palm://com.belraria.deviceprofile/";
	static final String GET_DEVICE_PROFILE_REQUEST = "getDeviceProfile";
	static final String GET_DEVICE_GUID_REQUEST = "getNduId";
	static final String DEVICE_PROFILE_REQUEST = "deviceProfileRequest";
	static final String DEVICE_ID_REQUEST = "deviceIDRequest";
	
	// Luna calls and params to let us know the email app location
	static final String APPLICATION_MANAGER_SERVICE = "palm://com.belraria.applicationManager/";
	static final String GET_APP_INFO_REQUEST = "getAppInfo";
	static final String GET_APP_INFO_REQUEST_EMAIL_APP_PARAM = "{\"appId\": \"com.belraria.app.email\"}";
	
	static final int FOLDER_STATUS_DEFAULT = 1;

	private static final String ATTACHMENT_FILE_PATH_DEVICE = "/media/internal/downloads/";
	private static final String ATTACHMENT_FILE_PATH_HOSTED = "Email/";
	
	private static final String JAR_VERSION = "r223124";
	
	private static final int ONE_SECOND_IN_MILLIS = 1000;
	private static final int RECENT_SYNC_WINDOW_MILLIS = 30 * ONE_SECOND_IN_MILLIS;	// 30 seconds
	
	/**
	 * Static so that static code such as initSmartFolders can log without an instance; messageInit
	 * also installs it as this service's logger and as MailLogger's backing logger.
	 */
	public static ServiceLogger mailLogger = new ServiceLogger("com.belraria.mail");

	/**
	 * Set in init, so it stays null until an instance has been initialized.
	 */
	static MailService service = null;

	HashMap<String, String> htmlFileMap = new HashMap<String, String>();

	/**
	 * Keyed by account id; getOrCreateTransport fills this and syncListeners together, so both
	 * maps share keys, and cleanup empties it after shutting each transport down.
	 */
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	HashMap<Long, SyncListener> syncListeners = new HashMap<Long, SyncListener>();
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();	// int is the status of the folder as defined by FOLDER_STATUS_
	List<ServiceMessage> notifiers = new ArrayList<ServiceMessage>();
	List<MessageReceipt> dbusReceipts = new ArrayList<MessageReceipt>();
	/**
	 * mailCountChanged ignores mail for any account that is not mapped to true here;
	 * initTransports(false) seeds it with each account whose transport was created.
	 */
	HashMap<Long, Boolean> alreadyNotifiedAccounts = new HashMap<Long, Boolean>();
	Map<Long,String> acctLoginFailedReasons =  new HashMap<Long, String>();

	Column previewTextColumn = Column.create("previewText", String.class);
	Column nameColumn = Column.create("name", String.class);
	Column depthColumn = Column.create("depth", Integer.class);
	Column unreadCountColumn = Column.create("unreadCount", Integer.class);
	Column flagsColumn = Column
			.create("flags", Integer.class);
	Column useColumn = Column.create("use", Integer.class);
	Column sortIndexColumn = Column.create("sortIndex", Integer.class);
	Column priority = Column.create("priority", Integer.class);
	/**
	 * These four columns are qualified by table name and aliased, so joined query results expose
	 * accountName, accountId, folderName and folderId.
	 */
	Column accountNameColumn = Column.create("EmailAccount.name", String.class).alias("accountName");
	Column accountIdColumn = Column.create("EmailAccount.id", Long.class).alias("accountId");
	Column folderNameColumn = Column.create("EmailFolder.name", String.class).alias("folderName");
	Column folderIdColumn = Column.create("EmailFolder.id", Long.class).alias("folderId");

	/**
	 * Replayed to each transport by sendLastConnectionState; while it is null on a device, new
	 * transports receive no state.
	 */
	ConnectionState lastConnectionState = null;

	/**
	 * Created in registerForNotifications; cleanup passes this same object to the remove calls
	 * that was passed to the add calls.
	 */
	SimpleMessage<DatabaseNotification> arObserverMessage = null;
	ServiceMessage localAccountMessage = null;
	/**
	 * Set by initSmartFolders so the smart folders can be reached without a database lookup.
	 */
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;

	String deviceId = null;
	String defaultSignature = "";
	String gmailLocalized = "Gmail";

	enum MessageState {
		WAITING_FOR_RESPONSE,
		SUCCESS_RESPONSE,
		ERROR_RESPONSE,
	}
	Map<String,MessageState> msgReceipts = new HashMap<String, MessageState>(5);

	/**
	 * Keyed by folder id string; initSmartFolders registers one helper per smart folder.
	 */
	HashMap<String, MailFolderQueryHelper> queryHelpers = new HashMap<String, MailFolderQueryHelper>();
	MessageListNormalFolderQueryHelper normalFolderQueryHelper = new MessageListNormalFolderQueryHelper("0");	
	FilterMessageListNormalFolderQueryHelper filterNormalFolderQueryHelper = new FilterMessageListNormalFolderQueryHelper("0");
	FilterMessageListAllInboxesQueryHelper filterAllInboxesQueryHelper = new FilterMessageListAllInboxesQueryHelper();
	FilterMessageListAllFlaggedQueryHelper filterAllFlaggedQueryHelper = new FilterMessageListAllFlaggedQueryHelper();

	private boolean restoreCompleted = false;
	private String emailAppLocation = null;

	/**
	 * Collects new mail in inbox and generic folders and sends new mail notifications,
	 * coalescing bursts of new mail into as few notifications as possible.
	 */
	private class NewMailNotifier {
		/**
		 * The notifier thread, or null when none is running; startThread starts a thread only
		 * while this is null.
		 */
		private Thread running = null;
		/**
		 * Set by every startThread call; the thread clears it and sleeps, looping again if another
		 * call set it during the sleep.
		 */
		private boolean waitForMore = true;
		/**
		 * Cutoff applied to all folders by setFolderTimestamp(-1, ...), and the lower bound for
		 * folders that start being tracked later.
		 */
		private long defaultTimestamp = 0L;
		/**
		 * Folder id to cutoff device timestamp; only mail newer than the cutoff is counted. This
		 * map is also the lock for the notifier's work.
		 */
		private HashMap<Long, Long> folderViewedTime = new HashMap<Long, Long>();
		/**
		 * Folder id to the timestamp of the newest message already reported, used to decide
		 * hasNew.
		 */
		private HashMap<Long, Long> folderLastNewEmail = new HashMap<Long, Long>();
		private final MailService service;
		/**
		 * Set by startThread; if still true when the wait loop ends, more mail arrived after the
		 * first send, so one trailing notification goes out.
		 */
		boolean wantNotification = false;

		NewMailNotifier(MailService service) {
			this.service = service;
		}

		/**
		 * The first call sends at once, then the thread waits in 3-second rounds until a round
		 * passes with no new call. Example: calls at 0s, 1s and 2s send at 0s, the loop runs
		 * rounds ending at 3s and 6s, and at 6s wantNotification is true, so a second notification
		 * goes out, two in all.
		 */
		private void startThread() {
			waitForMore = true;
			wantNotification = true;
			if (running == null) {
				running = new Thread(new Runnable() {
					public void run() {
						sendNewMailNotification();
						wantNotification = false;
						// keep waiting while more mail keeps arriving
						while (waitForMore) {
							waitForMore = false;
							try {
								Thread.sleep(3000L);
							} catch (InterruptedException e) {
							}
						}
						running = null;
						if (wantNotification) {
							sendNewMailNotification();
							wantNotification = false;
						}
					}
				});
				running.start();
			}
		}

		/**
		 * Sets the time a folder was last viewed; folder -1 sets it for all folders.
		 */
		public void setFolderTimestamp(long folder, long timestamp) {
			// For -1 the default cutoff and every tracked folder's cutoff are replaced, so folders
			// tracked later also start no earlier than this time.
			if (folder == -1L) {
				defaultTimestamp = timestamp;
				for (Long folderId : folderViewedTime.keySet()) {
					folderViewedTime.put(folderId, timestamp);
				}
			} else {
				folderViewedTime.put(folder, timestamp);
			}
		}

		/**
		 * Only INBOX and GENERIC folders are handled. The first new mail in an untracked folder
		 * sets its cutoff just below that mail's device timestamp, so the mail itself counts, but
		 * not below defaultTimestamp. Example: mail at 1000 with default 0 gives cutoff 999, while
		 * default 1500 gives 1500 and excludes it.
		 */
		public void mailCountChanged(EmailFolder folder, Email mail, boolean isNew) {
			if (folder != null
					&& (folder.getUse() == EmailFolder.Use.INBOX || folder.getUse() == EmailFolder.Use.GENERIC)) {
				EmailAccount account = folder.getAccount();
				if (account != null) {
					long accountId = account.getId();
					// A folder with no account skips this check and is tracked.
					if (!alreadyNotifiedAccounts.containsKey(accountId)
							|| !alreadyNotifiedAccounts.get(accountId).booleanValue()) {
						return;
					}
				}
				// Same lock as sendNewMailNotification, so the map is not changed while it is
				// being iterated.
				synchronized (folderViewedTime) {
					if (!folderViewedTime.containsKey(folder.getId())) {
						long creationTime = mail.getDeviceTimeStamp() - 1L;
						if (creationTime < defaultTimestamp) {
							creationTime = defaultTimestamp;
						}
						folderViewedTime.put(folder.getId(), creationTime);
					}
					startThread();
				}
			}
		}

		private void sendNewMailNotification() {
			synchronized (folderViewedTime) {
				JSONArray accountsArray = new JSONArray();
				for (Long folderId : folderViewedTime.keySet()) {
					long cutoffTime = folderViewedTime.get(folderId).longValue();
					try {
						EmailFolder folder = (EmailFolder) ActiveRecord.findById(EmailFolder.class, folderId);
						if (folder == null) {
							continue;
						}
						EmailFolder.Use use = folder.getUse();
						if (use != EmailFolder.Use.INBOX && use != EmailFolder.Use.GENERIC) {
							continue;
						}
						// The SQL excludes any message with a bit of this mask set, through flags
						// & mask = 0.
						int flags = 4353;
						// Visible messages in this folder newer than the cutoff, newest first, so
						// emailIds.get(0) is the most recent message.
						String sqlString = "invisible = 0 AND flags & " + flags
								+ " = 0 AND com_belraria_accounts_ActiveRecordFolder_id = ? AND deviceTimeStamp > ?";
						SqlFind<Email> statement = Sql.all(Email.class)
								.where(sqlString, folderId, cutoffTime).orderBy("timeStamp DESC");
						// At most 5000 ids are fetched. If the limit is reached, the full count is
						// taken again with no limit, while the newest id still comes from the
						// fetched list. Example: 7000 matches gives 5000 ids and a count of 7000.
						int limit = 5000;
						statement.setLimit(limit);
						List<Long> emailIds = ActiveRecord.findIds(statement);
						int count = emailIds.size();
						if (count >= limit) {
							// too many to fetch the ids; count them instead
							statement.setLimit(-1);
							count = ActiveRecord.count(statement);
						}
						// Only folders with at least one new message go into the list; the
						// notification below is still sent when the list is empty.
						if (count > 0) {
							Email email = (Email) ActiveRecord.findById(Email.class, emailIds.get(0).longValue());
							JSONObject jsonObj = addNewMailNotification(email, folder, count);
							if (jsonObj != null) {
								accountsArray.put(jsonObj);
							}
						}
					} catch (ActiveRecordException e) {
						e.printStackTrace();
					}
				}
				// Payload shape is {"type":"new","list":[...]}, with one entry per reported
				// folder.
				JSONObject mainJsonObj = new JSONObject();
				try {
					mainJsonObj.put("type", "new");
					mainJsonObj.put("list", accountsArray);
					service.sendNotification(mainJsonObj.toString());
				} catch (JSONException e) {
					logger.warning("New mail notification can't be sent due to json exception", e);
				}
			}
		}

		/**
		 * Returns null when msg is null or the account neither notifies nor plays a sound. hasNew
		 * is true only when this message is newer than the last one reported for the folder.
		 * Example: last reported 500 and newest now 500 gives hasNew false, but the entry is still
		 * returned with its count.
		 */
		private JSONObject addNewMailNotification(Email msg, EmailFolder folder, int count) {
			if (msg == null) {
				return null;
			}
			JSONObject jsonObj = null;
			EmailAccount account = folder.getAccount();
			if (account.isNotify() || account.isPlaySound() != 0) {
				jsonObj = new JSONObject();
				long folderId = folder.getId();
				long timestamp = msg.getTimeStamp();
				boolean needsNotification = !folderLastNewEmail.containsKey(folderId)
						|| timestamp > folderLastNewEmail.get(folderId).longValue();
				if (needsNotification) {
					folderLastNewEmail.put(folderId, timestamp);
				}
				try {
					jsonObj.put("count", count);
					jsonObj.put("hasNew", needsNotification);
					jsonObj.put("message", msg.getId());
					jsonObj.put("summary", msg.getSummary());
					jsonObj.put("from", msg.getDisplayName());
					jsonObj.put("timestamp", timestamp);
					jsonObj.put("folder", folderId);
					jsonObj.put("account", account.getId());
					jsonObj.put("accountName", account.getName());
					jsonObj.put("accountDomain", account.getAccountDomain());
					jsonObj.put("login", account.getOriginalLogin());
					jsonObj.put("use", String.valueOf(folder.getUse()));
					jsonObj.put("notify", account.isNotify());
					jsonObj.put("playSound", account.isPlaySound());
				} catch (JSONException e) {
					jsonObj = null;
					logger.warning("Folder not added to new mail notification due to json exception", e);
				}
			}
			return jsonObj;
		}
	}

	private NewMailNotifier notificationThread = null;

	static final int MAX_BATON_WAIT = 900000;
	public static final boolean debugAuthToken = false;

	/**
	 * Initialize external loggers
	 */
	@Override
	protected void messageInit() {
		// The superclass runs first, then its logger is replaced with the shared mail logger.
		super.messageInit();
		this.logger = mailLogger;
		MailLogger.getLogger().setLogger(mailLogger);
	}

	/**
	 * Initialize everything.
	 */
	public void init() {
		// Steps run in this order: device and app info, outbox repair, transport setup, smart
		// folders, then subscriptions. A failure to create test account definitions or to check a
		// cache size is logged and does not stop init.
		super.init();
		service = this;
		retrieveDeviceId();
		retrieveEmailAppInfo();
		repairOutboxSortIndex();
		initTransports(false);
		initSmartFolders(this);	// create the smart folders if they are missing
		registerForNotifications();
		try {
			EmailAccountDefinition.initTestAccountDefinitions();
		} catch (ActiveRecordException e) {
			logger.warning("Error creating default email accounts", e);
		}
		logger.warning("MAIL JAR VERSION: "+JAR_VERSION);
		try {
			FileCache.BODY_CACHE.checkSize();
			FileCache.ATTACHMENT_CACHE.checkSize();
		} catch (IOException e) {
			logger.warning("Failed to check file cache size", e);
		}
	}

	/**
	 * If any folder has a negative sortIndex or an outbox is not top level, every non-top-level
	 * outbox is made top level and each incoming account re-sorts its folders. The queries match
	 * the Use enum's ordinal, so reordering that enum changes which folders match.
	 */
	private void repairOutboxSortIndex() {
		try {
			SqlFind<EmailFolder> badFind = Sql.all(EmailFolder.class).where("sortIndex<0 or (topLevel=0 and use=?)", EmailFolder.Use.OUTBOX.ordinal());
			List<EmailFolder> badFolders = ActiveRecord.find(badFind);
			if (badFolders.size() > 0) {
				SqlFind<EmailFolder> sqlFind = Sql.all(EmailFolder.class).where(
						"topLevel=0 and use=?", EmailFolder.Use.OUTBOX.ordinal());
				ActiveRecord.update(sqlFind, "topLevel = 1");
				List<EmailAccount> accounts = ActiveRecord.findAll(EmailAccount.class);
				for (EmailAccount acct : accounts) {
					if (acct.isIncoming()) {
						acct.sortFolders();
					}
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning("repairSortIndex() got " + e);
		}
	}

	/**
	 * Bus receipts are cancelled and observers removed before the transports shut down, and
	 * super.cleanup runs last.
	 */
	public void cleanup() {
		// remove Luna service observers
		for (MessageReceipt r : dbusReceipts) {
			r.cancel();
		}
		dbusReceipts.clear();
		
		//remove db observers
		ActiveRecord.removeClassObserver(Email.class, this, arObserverMessage);
		ActiveRecord.removeClassObserverForCustomEvents(Email.class, this, arObserverMessage);

		// signal transports to shut down
		for (MailTransport t: transports.values()) {
			t.shutdown();
		}
		transports.clear();
		super.cleanup();
	}

	/**
	 * Initialize the transports and start account sync for each eligible account.
	 * This is done for all accounts fetched from the DB
	 * @param initFolders
	 */
	private void initTransports(boolean initFolders) {
		// Accounts with no transport (being removed, no host, or an unknown protocol) are only
		// logged. The connection state is sent here, after syncAccount, because
		// getOrCreateTransport is called with false.
		try {
			List<EmailAccount> accounts = ActiveRecord.findAll(EmailAccount.class);
			assert accounts != null;
			for (EmailAccount a : accounts) {
				try {
					MailTransport transport = getOrCreateTransport(a, false);
					if (transport == null) {
						logger.warning("Unable to create MailTransport for: " + a.getIdAsString());
					} else {
						// With initFolders true the account's folders and its linked outgoing
						// outbox are created; only the false path seeds alreadyNotifiedAccounts.
						if (initFolders) {
							EmailAccountDefinition ead = a.incomingDefinition.get();
							if (ead != null) {
								ead.initFolders(a, false);
							}
							EmailAccount outgoing = a.getLinkedOutgoingAccount();
							if (outgoing != null) {
								outgoing.createOutbox();
							}
						}
						else {
							// Seed this map with the accounts already known from the DB so that
							// mailCountChanged() sends new mail notifications for them.
							alreadyNotifiedAccounts.put(a.getId(), true);
						}
						transport.syncAccount();
						sendLastConnectionState(transport);
					}
				} catch (Throwable t) {
					// Catch Throwable, not just Exception, so that one failing transport
					// does not stop the other accounts from being set up.
					logger.warning("Failed to create mail transport for: " + a.getName(), t);
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning("Failed to get list of mail accounts", e);
		}
	}

	/**
	 * Finds or creates the local account and the three smart folders. findFirst uses only the
	 * first folder of each class. With a null service, as in setupDefaultData, only the records
	 * are created.
	 */
	private static void initSmartFolders(MailService service) {
		try {
			// create the special local account for smart folders
			EmailAccount localAcct = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where("syncKey = ?", "_LOCAL_ACCOUNT_"));
			if (localAcct == null) {
				localAcct = EmailAccount.createSmartFolderAccount();
				localAcct.setHiddenFromAccountsApp(true);	// local account should never be shown in accounts app
				localAcct.setSortIndex(0);	// sort top
				localAcct.setSyncKey("_LOCAL_ACCOUNT_");
				localAcct.save();
			}
			InboxesEmailFolder inboxes = ActiveRecord.findFirst(Sql.all(InboxesEmailFolder.class));
			if (inboxes == null) {	// create if missing
				// Only the inboxes folder is given a use and marked favorite here; the flagged and
				// unread folders are not.
				inboxes = new InboxesEmailFolder("All inboxes", localAcct);
				inboxes.setSyncKey(ALLINBOXES_SYNC_KEY);
				inboxes.useFor(EmailFolder.Use.ALLINBOXES);
				inboxes.setFavorite(true);
				inboxes.save();
			}
			if (service != null) {
				service.allInboxesFolder = inboxes; // keep the folder reference for faster access
				service.queryHelpers.put(inboxes.getIdAsString(), new MessageListAllInboxesQueryHelper());
			}
			FlaggedEmailFolder flagged = ActiveRecord.findFirst(Sql.all(FlaggedEmailFolder.class));
			if (flagged == null) {	// create if missing
				flagged = new FlaggedEmailFolder("All flagged", localAcct);
				flagged.setSyncKey(ALLFLAGGED_SYNC_KEY);
				flagged.save();
			}
			if (service != null) {
				service.flaggedFolder = flagged; // keep the folder reference for faster access
				service.queryHelpers.put(flagged.getIdAsString(), new MessageListAllFlaggedQueryHelper());
			}
			UnreadEmailFolder unread = ActiveRecord.findFirst(Sql.all(UnreadEmailFolder.class));
			if (unread == null) {	// create if missing
				unread = new UnreadEmailFolder("All unread", localAcct);
				unread.setSyncKey(ALLUNREAD_SYNC_KEY);
				unread.save();
			}
			if (service != null) {
				service.unreadFolder = unread; // keep the folder reference for faster access
				service.queryHelpers.put(unread.getIdAsString(), new MessageListAllUnreadQueryHelper());
			}

			// Runs after all three smart-folder references have been set.
			if (service != null) {
				service.checkShowInboxes();
			}
		} catch (ActiveRecordException e) {
			mailLogger.warning("MailService.createSmartFolders()", e);
		}
	}

	/**
	 * Register for all necessary notifications.
	 */
	private void registerForNotifications() {
		// wait for the connection manager to come onto the bus before subscribing to its status
		dbusReceipts.add(sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.palm.connectionmanager\",\"subscribe\":\"true\"}", "connectionManagerServiceStatus"));

		// subscribe to power manager signals
		dbusReceipts.add(registerForSignal("/com/belraria/power", "suspended", "/", "powerSuspended"));
		// Each receipt goes into dbusReceipts so cleanup can cancel it.
		dbusReceipts.add(registerForSignal("/com/belraria/power", "resume", "/", "powerResume"));

		// The connection-manager subscription above does not ask for status directly;
		// connectionManagerServiceStatus subscribes once the manager reports that it is connected.
		arObserverMessage = new SimpleMessage<DatabaseNotification>();
		arObserverMessage.setCategory("/");
		arObserverMessage.setMethod("emailTableCallback");
		ActiveRecord.addClassObserver(Email.class, this, arObserverMessage);

		// the class observer does not report custom events, so observe those as well
		ActiveRecord.addClassObserverForCustomEvents(Email.class, this, arObserverMessage);
	}

	/**
	 * Returns null for an account being removed, with no host, or with a protocol other than EAS,
	 * IMAP or POP3; otherwise it returns the cached transport. Both maps are filled before
	 * initialize is called, so they hold the transport even if initialize throws.
	 */
	MailTransport getOrCreateTransport(EmailAccount account, boolean sendLastConnectionState) throws ActiveRecordException {
		if (account.isBeingRemoved()) {
			return null;
		}
		MailTransport transport = transports.get(account.getId());
		if (transport != null) {
			return transport;
		}
		// see if the host has been defined yet
		EmailHost host = account.getHost();
		if (host != null) {
			String protocol = host.getProtocolName();
			if ("EAS".equals(protocol)) {
				transport = new EasTransport(this);
			} else if ("IMAP".equals(protocol)) {
				transport = new ImapTransport();
			} else if ("POP3".equals(protocol)) {
				transport = new PopTransport();
			}
		}
		if (transport != null) {
			SyncListener syncListener = new MailSyncListener(this, account);
			syncListeners.put(account.getId(), syncListener);
			transports.put(account.getId(), transport);
			transport.initialize(account, syncListener, this);
			if (sendLastConnectionState) {
				sendLastConnectionState(transport);
			}
		}
		return transport;
	}

	/**
	 * In hosted mode transports get FAKE whatever lastConnectionState holds.
	 */
	private void sendLastConnectionState(MailTransport transport) {
		if (ConfigRoot.isHosted()) {
			transport.connectionStatusChanged(ConnectionState.FAKE);
		} else if (lastConnectionState != null) {
			transport.connectionStatusChanged(lastConnectionState);
		}
	}

	/**
	 * Static setup with no running service: it creates the smart folders and test definitions,
	 * then saves and deletes one instance of each record class listed.
	 */
	public static void setupDefaultData() throws ActiveRecordException {
		// create the smart folders
		initSmartFolders(null);
		// create the account definitions
		EmailAccountDefinition.initTestAccountDefinitions();
		// save and delete one instance of each of these record classes
		Class<?>[] classesToCreate = new Class<?>[] {
			Email.class,
			Part.class,
			EasFolder.class,
			EasEvent.class,
			EasContact.class,
			EasContactSet.class,
			EasCalendar.class,
			EasTask.class,
			EasTaskSet.class,
			ImapFolder.class,
			PopFolder.class,
			SmtpFolder.class,
		};
		// Instantiation errors are printed and that class is skipped, but an ActiveRecordException
		// from save or delete leaves the method and skips the remaining classes.
		for (Class<?> classToCreate: classesToCreate) {
			try {
				ActiveRecordBase instance = (ActiveRecordBase)classToCreate.newInstance();
				instance.save();
				instance.delete();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called when the connection manager's bus status changes. Once it is connected,
	 * subscribe to its connection status.
	 * @param message
	 * @throws JSONException 
	 */
	public void connectionManagerServiceStatus(ServiceMessage message) throws JSONException {
		// getBoolean throws JSONException when "connected" is missing. Each connected report adds
		// another subscription and receipt.
		JSONObject payload = message.getJSONPayload();
		boolean connected = payload.getBoolean("connected");
		if (connected) {
			logger.warning("ConnectionManager is on the bus, subscribing for connection status.");
			dbusReceipts.add(sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", "connectionManagerCallback"));
		}
	}
}
