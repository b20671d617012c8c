package com.belraria.mail;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.imap.ImapTransport;
import com.belraria.mail.pop.PopTransport;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.eas.EasTransport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService
		implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {
	public static final String UNKNOWN_HOST = "1";
	public static final String MISSING_PARAMETER = "3";
	public static final String ILLEGAL_PARAMETER = "4";
	public static final String OBJECT_NOT_FOUND = "5";
	public static final String INVALID_EMAIL_ADDRESS = "6";
	public static final String INTERNAL_ERROR = "7";
	public static final String FILE_NOT_SAVED = "8";
	/**
	 * Send error codes reuse the values of the general codes above, so a caller must know which
	 * set a code belongs to.
	 */
	public static final String SEND_ERROR_NO_SENDER = "1";
	public static final String SEND_ERROR_BAD_SENDER = "2";
	public static final String SEND_ERROR_BAD_RECIPIENTS = "3";
	public static final String SEND_ERROR_REFUSED = "4";
	static final String ALLINBOXES_SYNC_KEY = "_All_Inboxes_";
	static final String ALLUNREAD_SYNC_KEY = "_All_Unread_";
	static final String ALLFLAGGED_SYNC_KEY = "_All_Flagged_";
	static final String DEVICE_PROFILE_SERVICE = "palm://com.belraria.deviceprofile/";
	static final String GET_DEVICE_PROFILE_REQUEST = "getDeviceProfile";
	static final String GET_DEVICE_GUID_REQUEST = "getNduId";
	static final String DEVICE_PROFILE_REQUEST = "deviceProfileRequest";
	static final String DEVICE_ID_REQUEST = "deviceIDRequest";
	static final String APPLICATION_MANAGER_SERVICE = "palm://com.belraria.applicationManager/";
	static final String GET_APP_INFO_REQUEST = "getAppInfo";
	static final String GET_APP_INFO_REQUEST_EMAIL_APP_PARAM = "{\"appId\": \"com.belraria.app.email\"}";
	static final int FOLDER_STATUS_DEFAULT = 1;
	private static final String ATTACHMENT_FILE_PATH_DEVICE = "/media/internal/downloads/";
	private static final String ATTACHMENT_FILE_PATH_HOSTED = "Email/";
	private static final String JAR_VERSION = "r204903";
	private static final int ONE_SECOND_IN_MILLIS = 1000;
	private static final int RECENT_SYNC_WINDOW_MILLIS = 30000;


	public static ServiceLogger mailLogger = new ServiceLogger("com.belraria.mail");

	static MailService service = null;


	HashMap<String, String> htmlFileMap = new HashMap<String, String>();
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	HashMap<Long, SyncListener> syncListeners = new HashMap<Long, SyncListener>();
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();
	List<ServiceMessage> notifiers = new ArrayList<ServiceMessage>();
	List<MessageReceipt> dbusReceipts = new ArrayList<MessageReceipt>();
	HashMap<Long, Boolean> alreadyNotifiedAccounts = new HashMap<Long, Boolean>();
	Map<Long, String> acctLoginFailedReasons = new HashMap<Long, String>();
	Column previewTextColumn = Column.create("previewText", String.class);
	Column nameColumn = Column.create("name", String.class);
	Column depthColumn = Column.create("depth", Integer.class);
	Column unreadCountColumn = Column.create("unreadCount", Integer.class);
	Column flagsColumn = Column.create("flags", Integer.class);
	Column useColumn = Column.create("use", Integer.class);
	Column sortIndexColumn = Column.create("sortIndex", Integer.class);
	Column priority = Column.create("priority", Integer.class);
	Column accountNameColumn = Column.create("EmailAccount.name", String.class).alias("accountName");
	Column accountIdColumn = Column.create("EmailAccount.id", Long.class).alias("accountId");
	Column folderNameColumn = Column.create("EmailFolder.name", String.class).alias("folderName");
	Column folderIdColumn = Column.create("EmailFolder.id", Long.class).alias("folderId");
	ConnectionState lastConnectionState = null;
	SimpleMessage<DatabaseNotification> arObserverMessage = null;
	ServiceMessage localAccountMessage = null;
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
	String deviceId = null;
	String defaultSignature = "";
	String gmailLocalized = "Gmail";

	enum MessageState {
		WAITING_FOR_RESPONSE, SUCCESS_RESPONSE, ERROR_RESPONSE
	}

	Map<String, MessageState> msgReceipts = new HashMap<String, MessageState>(5);
	HashMap<String, MailFolderQueryHelper> queryHelpers = new HashMap<String, MailFolderQueryHelper>();
	MessageListNormalFolderQueryHelper normalFolderQueryHelper = new MessageListNormalFolderQueryHelper("0");
	MessageListNormalFolderQueryHelper normalFolderAscendingTextQueryHelper = new MessageListNormalFolderAscendingTextQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderQueryHelper = new FilterMessageListNormalFolderQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderAscendingTextQueryHelper = new FilterMessageListNormalFolderAscendingTextQueryHelper("0");
	MessageListAllInboxesAscendingTextQueryHelper allInboxesAscendingTextQueryHelper = new MessageListAllInboxesAscendingTextQueryHelper();
	FilterMessageListAllInboxesQueryHelper filterAllInboxesQueryHelper = new FilterMessageListAllInboxesQueryHelper();
	FilterMessageListAllInboxesAscendingTextQueryHelper filterAllInboxesAscendingQueryHelper = new FilterMessageListAllInboxesAscendingTextQueryHelper();
	MessageListAllFlaggedAscendingTextQueryHelper allFlaggedAscendingTextQueryHelper = new MessageListAllFlaggedAscendingTextQueryHelper();
	FilterMessageListAllFlaggedQueryHelper filterAllFlaggedQueryHelper = new FilterMessageListAllFlaggedQueryHelper();
	FilterMessageListAllFlaggedAscendingTextQueryHelper filterAllFlaggedAscendingTextQueryHelper = new FilterMessageListAllFlaggedAscendingTextQueryHelper();
	private boolean restoreCompleted = false;
	private String emailAppLocation = null;

	private class NewMailNotifier {
		private final MailService service;

		NewMailNotifier(MailService service) {
			this.service = service;
		}

		private Thread running = null;
		private boolean waitForMore = true;
		boolean wantNotification = false;
		private long defaultTimestamp = 0;
		private HashMap<Long, Long> folderViewedTime = new HashMap<Long, Long>();
		private HashMap<Long, Long> folderLastNewEmail = new HashMap<Long, Long>();

		private void startThread() {
			waitForMore = true;
			wantNotification = true;
			if (running == null) {
				// Coalesces bursts: the first call sends at once, then the thread sleeps in
				// 3-second steps until a whole step passes with no new call. Any call made
				// meanwhile sets wantNotification, so exactly one trailing notification follows.
				// Example: calls at 0 s, 1 s and 2 s give a send at 0 s and one more at about 6 s.
				running = new Thread(new Runnable() {
					@Override
					public void run() {
						sendNewMailNotification();
						// Cleared after the first send, so only calls arriving after it cause the
						// trailing send.
						wantNotification = false;
						while (waitForMore) {
							// Cleared before each sleep; a startThread call during the sleep sets
							// it back to true and buys another 3 seconds.
							waitForMore = false;
							try {
								Thread.sleep(3 * ONE_SECOND_IN_MILLIS);
							} catch (InterruptedException e) {
							}
						}
						// Cleared before the final check, so a call from here on starts a new
						// thread rather than relying on this one.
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
		 * A folderId of -1 applies to all folders. It becomes the default for folders seen later
		 * and overwrites every folder already tracked.
		 */
		public void setFolderTimestamp(long folderId, long time) {
			synchronized (folderViewedTime) {
				if (folderId == -1) {
					defaultTimestamp = time;
					for (Long keyId : folderViewedTime.keySet()) {
						folderViewedTime.put(keyId, time);
					}
				} else {
					folderViewedTime.put(folderId, time);
				}
			}
		}

		/**
		 * Only INBOX and GENERIC folders take part; other folders are ignored.
		 */
		public void mailCountChanged(EmailFolder folder, Email email, boolean fetchBody) {
			if (folder != null
					&& (folder.getUse() == EmailFolder.Use.INBOX || folder.getUse() == EmailFolder.Use.GENERIC)) {
				EmailAccount account = folder.getAccount();
				if (account != null) {
					long accountId = account.getId();
					// Accounts absent from the map or mapped to false get no notification.
					// initTransports(false) marks every incoming account true at startup. A folder
					// with no account skips this check.
					if ((!alreadyNotifiedAccounts.containsKey(accountId))
							|| (!alreadyNotifiedAccounts.get(accountId).booleanValue())) {
						return;
					}
				}
				synchronized (folderViewedTime) {
					// A folder's baseline is set only the first time it is seen. It sits just
					// below this mail's device timestamp so "deviceTimeStamp > ?" counts the mail,
					// but never below defaultTimestamp. Example: mail at 5000 with default 3000
					// gives 4999; with default 6000 the baseline is 6000 and the mail is not
					// counted.
					if (!folderViewedTime.containsKey(Long.valueOf(folder.getId()))) {
						// start one second before the mail's device timestamp so
						// that this mail counts as new
						long time = email.getDeviceTimeStamp() - 1;
						if (time < defaultTimestamp) {
							time = defaultTimestamp;
						}
						folderViewedTime.put(Long.valueOf(folder.getId()), time);
					}
					startThread();
				}
			}
		}

		/**
		 * Send new mail notification based on the new email count since the
		 * folder was last viewed. A new mail notification will be added to the
		 * array for each folder with at least one new email. If no new mail is
		 * found, the notification is sent with an empty list.
		 */
		private void sendNewMailNotification() {
			// The lock is held across all database queries and the send, so setFolderTimestamp and
			// mailCountChanged block until this finishes.
			synchronized (folderViewedTime) {
				JSONArray array = new JSONArray();
				for (Iterator<Long> iter = folderViewedTime.keySet().iterator(); iter.hasNext();) {
					Long key = iter.next();
					long timestamp = folderViewedTime.get(key);
					try {
						EmailFolder folder = ActiveRecord.findById(EmailFolder.class, key);
						if (folder == null) {
							// folder may be deleted ...
							continue;
						}
						EmailFolder.Use folderUse = folder.getUse();

						if (folderUse != EmailFolder.Use.INBOX && folderUse != EmailFolder.Use.GENERIC) {
							continue;
						}
						int flags = 4353;
						String where = "invisible = 0 AND flags & " + flags
								+ " = 0 AND com_belraria_accounts_ActiveRecordFolder_id = ? AND deviceTimeStamp > ?";
						SqlFind<Email> statement = Sql.all(Email.class).where(where, key, timestamp)
								.orderBy("timeStamp DESC");
						// The ids query is capped at 5000 rows. Only when the cap is reached is an
						// unlimited count run to get the exact number. 4999 ids are counted
						// directly; 5000 trigger the count query.
						int limit = 5000;
						statement.setLimit(limit);
						List<Long> ids = ActiveRecord.findIds(statement);
						int count = ids.size();
						if (count >= limit) {
							statement.setLimit(-1);
							count = ActiveRecord.count(statement);
						}
						if (count > 0) {
							// Ids are ordered by timeStamp descending, so the first id is the
							// newest new mail, whose details fill the notification.
							Email email = ActiveRecord.findById(Email.class, ids.get(0));
							JSONObject jsonObj = addNewMailNotification(email, folder, count);
							if (jsonObj != null) {
								array.put(jsonObj);
							}
						}
					} catch (ActiveRecordException e) {
						e.printStackTrace();
					}
				}

				JSONObject obj = new JSONObject();
				try {
					obj.put("type", "new");
					obj.put("list", array);
					service.sendNotification(obj.toString());
				} catch (JSONException e) {
					logger.warning("New mail notification can't be sent due to json exception", e);
				}
			}
		}

		/**
		 * Add new mail notification JSON object for the specified folder.
		 *
		 * @param msg
		 *            The email message to use to populate notification.
		 * @param folder
		 *            The folder that has a new email.
		 * @param count
		 *            The count of new email in the folder.
		 * @return A json object if the folder's account wants notification or
		 *         sound. Otherwise, null will be returned.
		 */
		private JSONObject addNewMailNotification(Email msg, EmailFolder folder, int count) {
			if (msg == null) {
				return null;
			}

			JSONObject jsonObj = null;
			EmailAccount account = folder.getAccount();

			// A folder yields an entry only if its account notifies or plays a sound; otherwise
			// null is returned.
			if (account.isNotify() || account.getPlaySound() != 0) {
				jsonObj = new JSONObject();
				long folderId = folder.getId();
				long email_timestamp = msg.getTimeStamp();
				// hasNew is true only when this folder's newest mail is later than the last one
				// reported for it. Repeat notifications for the same mail report false.
				boolean folderHasNew = !folderLastNewEmail.containsKey(folderId)
						|| email_timestamp > folderLastNewEmail.get(folderId);
				if (folderHasNew) {
					folderLastNewEmail.put(folderId, email_timestamp);
				}

				try {
					jsonObj.put("count", count);
					jsonObj.put("hasNew", folderHasNew);
					jsonObj.put("message", msg.getId());
					jsonObj.put("summary", msg.getSummary());
					jsonObj.put("from", msg.getDisplayName());
					jsonObj.put("timestamp", email_timestamp);
					jsonObj.put("folder", folderId);
					jsonObj.put("account", account.getId());
					jsonObj.put("accountName", account.getName());
					jsonObj.put("accountDomain", account.getAccountDomain());
					jsonObj.put("login", account.getOriginalLogin());
					jsonObj.put("use", String.valueOf(folder.getUse()));
					jsonObj.put("notify", Boolean.valueOf(account.isNotify()));
					jsonObj.put("playSound", account.getPlaySound());
					jsonObj.put("ringtoneName", account.getRingtoneName());
					jsonObj.put("ringtonePath", account.getRingtonePath());
				} catch (JSONException e) {
					logger.warning("Folder not added to new mail notification due to json exception",
							e);
					// A JSON failure drops this folder's entry, but HTML generation below still
					// runs.
					jsonObj = null;
				}

				// generate html for the message body
				try {
					// HTML is generated only when the body text file exists on disk.
					File text = msg.getTextReader().getFile();
					if (text != null && text.exists()) {
						HtmlEmail html = new HtmlEmail(msg, text);
						html.generateHtml();
					}
				} catch (IOException e) {
					logger.warning("Unable to generate email's HTLM body in temp directory", e);
				}
			}
			return jsonObj;
		}

	}

	private NewMailNotifier notificationThread = null;

	/**
	 * 15 * 60 * 1000 = 900000 ms.
	 */
	static final int MAX_BATON_WAIT = 15 * 60 * 1000; // 15 mins

	public static final boolean debugAuthToken = false;

	@Override
	protected void messageInit() {
		super.messageInit();

		logger = mailLogger;
		MailLogger.getLogger().setLogger(mailLogger);
	}

	/**
	 * service is set before anything else so static helpers can reach this instance. HTML cleanup
	 * runs before initTransports starts any sync.
	 */
	@Override
	public void init() {
		super.init();
		service = this;

		retrieveDeviceId();
		retrieveEmailAppInfo();

		repairOutboxSortIndex();

		// make sure the top level of html files are cleared ...
		try {
			HtmlEmail.cleanupAll();
		} catch (Exception e) {
			logger.warning("Exception cleaning up temp html: ", e);
		}
		initTransports(false);

		initSmartFolders(this);

		registerForNotifications();

		try {
			EmailAccountDefinition.initTestAccountDefinitions();
		} catch (ActiveRecordException e) {
			logger.warning("Error creating default email accounts", e);
		}

		logger.warning("MAIL JAR VERSION: " + JAR_VERSION);

		try {
			FileCache.BODY_CACHE.checkSize();
			FileCache.ATTACHMENT_CACHE.checkSize();
		} catch (IOException e) {
			logger.warning("Failed to check file cache size", e);
		}
	}

	/**
	 * Repairs only when some folder has a negative sortIndex or is a non-top-level outbox. It then
	 * makes every outbox top-level and re-sorts each incoming account. Failures are logged, not
	 * thrown.
	 */
	private void repairOutboxSortIndex() {
		// repair negative sort indexes and outboxes that are not top-level
		try {
			SqlFind<EmailFolder> where = Sql
					.all(EmailFolder.class)
					.where("sortIndex<0 or (topLevel=0 and use=?)", EmailFolder.Use.OUTBOX.ordinal());
			List<EmailFolder> folders = ActiveRecord.find(where);
			if (folders.size() > 0) {
				SqlFind<EmailFolder> bad = Sql.all(EmailFolder.class).where(
						"topLevel=0 and use=?", EmailFolder.Use.OUTBOX.ordinal());
				ActiveRecord.update(bad, "topLevel = 1");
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
	 * Cancels signal registrations and removes the Email observers before shutting down
	 * transports, then clears the map so a later init starts fresh.
	 */
	@Override
	public void cleanup() {
		for (MessageReceipt r : dbusReceipts) {
			r.cancel();
		}
		dbusReceipts.clear();
		ActiveRecord.removeClassObserver(Email.class, this, arObserverMessage);
		ActiveRecord.removeClassObserverForCustomEvents(Email.class, this, arObserverMessage);
		for (MailTransport t : transports.values()) {
			t.shutdown();
		}
		transports.clear();
		super.cleanup();
	}

	/**
	 * Each account has its own catch, so one failing account does not stop the others. Accounts
	 * that are not incoming are skipped.
	 */
	private void initTransports(boolean initFolders) {
		try {
			List<EmailAccount> accounts = ActiveRecord.findAll(EmailAccount.class);
			assert (accounts != null);
			for (EmailAccount a : accounts) {
				try {
					if (!a.isIncoming()) {
						continue;
					}

					MailTransport transport = getOrCreateTransport(a, false);
					if (transport == null) {
						logger.info("Unable to create MailTransport for: " + a.getIdAsString());
						continue;
					}

					// A stale login failure is cleared on startup only for IMAP accounts; other
					// transports keep the flag.
					if (transport instanceof ImapTransport && a.isLoginFailed()) {
						a.setLoginFailed(false);
						a.update("loginFailed");
					}

					// With initFolders, the account's folders and its linked outgoing account's
					// outbox are set up. Without it, the account is marked as allowed to notify.
					if (initFolders) {
						EmailAccountDefinition ead = (EmailAccountDefinition) a.incomingDefinition.get();
						if (ead != null) {
							ead.initFolders(a, false);
						}
						EmailAccount outgoing = a.getLinkedOutgoingAccount();
						if (outgoing != null) {
							outgoing.createOutbox();
						}
					} else {
						alreadyNotifiedAccounts.put(a.getId(), true);
					}

					transport.syncAccount();

					sendLastConnectionState(transport);
				} catch (Throwable t) {
					logger.warning("Failed to create mail transport for: " + a.getName(), t);
				}
			}
		} catch (ActiveRecordException e) {
			logger.warning("Failed to get list of mail accounts", e);
		}
	}

	/**
	 * The local account is found by its sync key and created at most once, hidden with sort index
	 * 0. Each smart folder is looked up by class and created only if missing. With a null service,
	 * only the database rows are ensured.
	 */
	private static void initSmartFolders(MailService service) {
		try {
			EmailAccount localAcct = ActiveRecord.findFirst(Sql.all(EmailAccount.class).where(
					"syncKey = ?", "_LOCAL_ACCOUNT_"));
			if (localAcct == null) {
				localAcct = EmailAccount.createSmartFolderAccount();
				localAcct.setHiddenFromAccountsApp(true);
				localAcct.setSortIndex(0);
				localAcct.setSyncKey("_LOCAL_ACCOUNT_");
				localAcct.save();
			}
			// always use local account for folders
			InboxesEmailFolder inboxes = ActiveRecord.findFirst(Sql.all(InboxesEmailFolder.class));
			if (inboxes == null) {
				inboxes = new InboxesEmailFolder("All inboxes", localAcct);
				inboxes.setSyncKey(ALLINBOXES_SYNC_KEY);
				inboxes.useFor(EmailFolder.Use.ALLINBOXES);
				inboxes.setFavorite(true);
				inboxes.save();
			}
			if (service != null) {
				service.allInboxesFolder = inboxes;
				// Query helpers are keyed by the folder id as a string.
				service.queryHelpers.put(inboxes.getIdAsString(),
						new MessageListAllInboxesQueryHelper());
			}

			FlaggedEmailFolder flagged = ActiveRecord.findFirst(Sql.all(FlaggedEmailFolder.class));
			if (flagged == null) {
				flagged = new FlaggedEmailFolder("All flagged", localAcct);
				flagged.setSyncKey(ALLFLAGGED_SYNC_KEY);
				flagged.save();
			}

			if (service != null) {
				service.flaggedFolder = flagged;
				service.queryHelpers.put(flagged.getIdAsString(),
						new MessageListAllFlaggedQueryHelper());
			}

			UnreadEmailFolder unread = ActiveRecord.findFirst(Sql.all(UnreadEmailFolder.class));
			if (unread == null) {
				unread = new UnreadEmailFolder("All unread", localAcct);
				unread.setSyncKey(ALLUNREAD_SYNC_KEY);
				unread.save();
			}
			if (service != null) {
				service.unreadFolder = unread;
				service.queryHelpers.put(unread.getIdAsString(),
						new MessageListAllUnreadQueryHelper());
			}

			// Runs only after all three smart folders are assigned on the service.
			if (service != null) {
				service.checkShowInboxes();
			}
		} catch (ActiveRecordException e) {
			mailLogger.warning("MailService.createSmartFolders()", e);
		}
	}

	/**
	 * Receipts are kept so cleanup can cancel them. The same arObserverMessage instance must be
	 * passed when removing the observers.
	 */
	private void registerForNotifications() {
		dbusReceipts
				.add(sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus",
						"{\"serviceName\":\"com.palm.connectionmanager\",\"subscribe\":\"true\"}",
						"connectionManagerServiceStatus"));
		dbusReceipts.add(registerForSignal("/com/belraria/power", "suspended", "/", "powerSuspended"));
		dbusReceipts.add(registerForSignal("/com/belraria/power", "resume", "/", "powerResume"));
		arObserverMessage = new SimpleMessage<DatabaseNotification>();
		arObserverMessage.setCategory("/");
		arObserverMessage.setMethod("emailTableCallback");
		ActiveRecord.addClassObserver(Email.class, this, arObserverMessage);
		ActiveRecord.addClassObserverForCustomEvents(Email.class, this, arObserverMessage);
	}

	/**
	 * Returns the cached transport for the account id, if there is one. Returns null when the
	 * account is being removed, has no host, or its protocol is not exactly "EAS", "IMAP" or
	 * "POP3".
	 */
	MailTransport getOrCreateTransport(EmailAccount account, boolean sendLastConnectionState)
			throws ActiveRecordException {
		if (account.isBeingRemoved()) {
			logger.info("getOrCreateTransport: not creating transport; account is being removed");
			return null;
		}

		MailTransport transport = transports.get(account.getId());
		if (transport != null) {
			return transport;
		}

		EmailHost host = account.getHost();
		if (host != null) {
			String protocol = host.getProtocolName();
			if ("EAS".equals(protocol)) {
				transport = new EasTransport(this);
			} else if ("IMAP".equals(protocol)) {
				transport = new ImapTransport();
			} else if ("POP3".equals(protocol)) {
				transport = new PopTransport();
			} else {
				logger.warning("getOrCreateTransport: unknown protocol for account "
						+ account.getIdAsString());
			}
		} else {
			logger.warning("getOrCreateTransport: host is null for account "
					+ account.getIdAsString());
		}
		if (transport != null) {
			// The listener and transport go into the maps before initialize, so lookups made
			// during initialization find them.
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

}
