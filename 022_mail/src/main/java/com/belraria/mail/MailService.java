/*
 * Runs the mail service on the system bus. It answers client requests about accounts, folders,
 * messages and attachments, keeps one MailTransport per incoming account in transports, and turns
 * transport events into database and client notifications. Handlers read a ServiceMessage payload,
 * resolve records through getRecord, which answers lookup errors itself and returns null, then
 * query ActiveRecord and reply with JSON often built by append. Transports call back through a
 * per-account MailSyncListener into the on* handlers, which refresh watchers, track sync start and
 * stop in alreadyNotifiedAccounts and feed NewMailNotifier. init must run first, since it sets the
 * static service reference, creates transports and smart folders and registers observers.
 */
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
import com.belraria.luna.LSException;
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
import com.belraria.mail.transports.MailTransportMessage;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Part;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Database;
import com.belraria.pim.Folder;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Recipient;
import com.belraria.accounts.Account;
import com.belraria.data.palmcalendar.formatter.PalmCalendarEventDetailsDataFormatter;
import com.belraria.mail.imap.ImapEnvelopeParser;
import com.belraria.pim.Message;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.Credentials;
import com.belraria.accounts.SingletonAccount;
import com.belraria.mail.eas.EasAccountDefinition;
import com.belraria.mail.imap.ImapAccountDefinition;
import com.belraria.mail.imap.ImapAuthenticator;
import com.belraria.mail.pop.PopAccountDefinition;
import com.belraria.mail.pop.PopAuthenticator;
import com.belraria.mail.smtp.SmtpAccountDefinition;
import com.belraria.mail.smtp.SmtpAuthenticator;
import com.belraria.mail.transports.MailAuthenticator;
import com.belraria.mail.transports.ValidationListener;
import com.belraria.mail.transports.eas.EasAuthenticator;
import com.belraria.mail.imap.YahooAccount;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import com.belraria.mail.transports.PartListener;
import com.belraria.pim.CalendarEvent;
import java.security.cert.CertificateException;
import java.util.HashSet;
import java.util.Locale;
import javax.net.ssl.SSLHandshakeException;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import com.belraria.mail.exceptions.SecurityPolicyException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.mail.transports.NetworkActivityUser;
import com.belraria.mail.transports.PowerActivityUser;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serves as the ShutdownPreventer, SecurityPolicyManager and ConnectionStateProvider for
 * transports. getOrCreateTransport passes this instance to transport.initialize, and EasTransport
 * also receives it in its constructor, so power activity, security policy and connection state
 * queries from transports all land in the methods below.
 */
public class MailService extends LunaARService
		implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {
	/**
	 * Error codes passed as the first argument of respondError by the helpers notFound, missing,
	 * badId, badParameter, unknownHost and exception. The SEND_ERROR_ codes reuse the digits 1 to
	 * 4, so a code alone does not tell which family it belongs to.
	 */
	public static final String UNKNOWN_HOST = "1";
	public static final String MISSING_PARAMETER = "3";
	public static final String ILLEGAL_PARAMETER = "4";
	public static final String OBJECT_NOT_FOUND = "5";
	public static final String INVALID_EMAIL_ADDRESS = "6";
	public static final String INTERNAL_ERROR = "7";
	public static final String FILE_NOT_SAVED = "8";
	public static final String SEND_ERROR_NO_SENDER = "1";
	public static final String SEND_ERROR_BAD_SENDER = "2";
	public static final String SEND_ERROR_BAD_RECIPIENTS = "3";
	public static final String SEND_ERROR_REFUSED = "4";
	/**
	 * Sync keys stored on the three smart folders when initSmartFolders first creates them; later
	 * lookups find those folders by class, not by these keys.
	 */
	static final String ALLINBOXES_SYNC_KEY = "_All_Inboxes_";
	static final String ALLUNREAD_SYNC_KEY = "_All_Unread_";
	static final String ALLFLAGGED_SYNC_KEY = "_All_Flagged_";
	/**
	 * Bus service and method names for the device profile and application manager queries.
	 * DEVICE_PROFILE_REQUEST and DEVICE_ID_REQUEST equal the keys that retrieveDeviceId and the
	 * response handlers use in msgReceipts.
	 */
	static final String DEVICE_PROFILE_SERVICE = "palm://com.belraria.deviceprofile/";
	static final String GET_DEVICE_PROFILE_REQUEST = "getDeviceProfile";
	static final String GET_DEVICE_GUID_REQUEST = "getNduId";
	static final String DEVICE_PROFILE_REQUEST = "deviceProfileRequest";
	static final String DEVICE_ID_REQUEST = "deviceIDRequest";
	static final String APPLICATION_MANAGER_SERVICE = "palm://com.belraria.applicationManager/";
	static final String GET_APP_INFO_REQUEST = "getAppInfo";
	static final String GET_APP_INFO_REQUEST_EMAIL_APP_PARAM = "{\"appId\": \"com.belraria.app.email\"}";
	/**
	 * Sync status that means no special state. handleSyncStatus removes a folder's entry when it
	 * receives this value, and getSyncStatus returns it for folders without an entry, so
	 * folderStatus only ever holds non-default statuses.
	 */
	static final int FOLDER_STATUS_DEFAULT = 1;
	/**
	 * Target directories for saved attachments on a device and in the hosted environment;
	 * saveAttachment picks between the same two paths with ConfigRoot.isHosted.
	 */
	private static final String ATTACHMENT_FILE_PATH_DEVICE = "/media/internal/downloads/";
	private static final String ATTACHMENT_FILE_PATH_HOSTED = "Email/";
	private static final String JAR_VERSION = "r204903";
	/**
	 * ONE_SECOND_IN_MILLIS sets the notifier's 3-second quiet period and converts nextSyncTime to
	 * seconds. RECENT_SYNC_WINDOW_MILLIS is the 30-second window recentlySynced uses to skip a
	 * folder that was synced moments ago.
	 */
	private static final int ONE_SECOND_IN_MILLIS = 1000;
	private static final int RECENT_SYNC_WINDOW_MILLIS = 30000;


	/**
	 * Shared logger. messageInit makes it the service's logger and hands it to MailLogger, so code
	 * that logs through either one writes to the same place.
	 */
	public static ServiceLogger mailLogger = new ServiceLogger("com.belraria.mail");

	/**
	 * Static handle to the running instance, null until init or accountList runs. getService,
	 * cancelWakeup and setupRelatedAccounts reach the service through it.
	 */
	static MailService service = null;


	HashMap<String, String> htmlFileMap = new HashMap<String, String>();
	/**
	 * Maps an account id to its transport. Only getOrCreateTransport adds entries;
	 * shutdownTransport with removeTransport true and cleanup remove them. Bus handlers and
	 * transport callbacks read this map without taking a lock in this class.
	 */
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	/**
	 * The MailSyncListener handed to each transport, keyed by the same account id and written
	 * together with the transports entry.
	 */
	HashMap<Long, SyncListener> syncListeners = new HashMap<Long, SyncListener>();
	/**
	 * Maps a folder id to its last non-default sync status. It is written only through
	 * handleSyncStatus, after onSyncStatus posts a message, and is read by getSyncStatus for
	 * folderStatus responses.
	 */
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();
	/**
	 * Subscribed client requests that receive every notification. This list is accessed only
	 * through the synchronized addNotifiers, removeNotifiers and getNotifiers.
	 */
	List<ServiceMessage> notifiers = new ArrayList<ServiceMessage>();
	/**
	 * Receipts of bus subscriptions made by this service, cancelled in cleanup.
	 * connectionManagerServiceStatus appends one more receipt each time the connection manager
	 * reports that it is connected.
	 */
	List<MessageReceipt> dbusReceipts = new ArrayList<MessageReceipt>();
	/**
	 * Per-account sync reporting state. No entry means no sync start has been reported; FALSE
	 * means a start was reported and the stop is pending; TRUE means the stop was reported or that
	 * initTransports(false) marked the account at boot. NewMailNotifier counts new mail only for
	 * accounts whose value is TRUE, so mail arriving during an account's first reported sync
	 * triggers no notification. No code here removes entries, so each account reports at most one
	 * start and one stop per service run.
	 */
	HashMap<Long, Boolean> alreadyNotifiedAccounts = new HashMap<Long, Boolean>();
	/**
	 * Maps an account id to the message of the innermost cause of its last login failure.
	 * setAccountLoginFailedReason sets it, a folder sync status other than 6 clears it, and
	 * folderStatus responses read it as syncFailedReason.
	 */
	Map<Long, String> acctLoginFailedReasons = new HashMap<Long, String>();
	/**
	 * Column descriptors for the slices returned by folderList and favoriteFolderList; each names
	 * a database column and the Java type of its value.
	 */
	Column previewTextColumn = Column.create("previewText", String.class);
	Column nameColumn = Column.create("name", String.class);
	Column depthColumn = Column.create("depth", Integer.class);
	Column unreadCountColumn = Column.create("unreadCount", Integer.class);
	Column flagsColumn = Column.create("flags", Integer.class);
	Column useColumn = Column.create("use", Integer.class);
	Column sortIndexColumn = Column.create("sortIndex", Integer.class);
	Column priority = Column.create("priority", Integer.class);
	/**
	 * Qualified and aliased columns for the join in favoriteFolderList, where both tables have
	 * name and id columns. The aliases accountName, accountId, folderName and folderId are the
	 * keys the client sees, and folderName is also what the filter clause matches.
	 */
	Column accountNameColumn = Column.create("EmailAccount.name", String.class).alias("accountName");
	Column accountIdColumn = Column.create("EmailAccount.id", Long.class).alias("accountId");
	Column folderNameColumn = Column.create("EmailFolder.name", String.class).alias("folderName");
	Column folderIdColumn = Column.create("EmailFolder.id", Long.class).alias("folderId");
	/**
	 * Last state reported by the connection manager, null until the first
	 * connectionManagerCallback. sendLastConnectionState replays it to transports created later.
	 */
	ConnectionState lastConnectionState = null;
	/**
	 * Bus message that ActiveRecord sends on Email table changes and on custom Email events,
	 * routing them to emailTableCallback. It is kept so that cleanup can remove the same two
	 * observers.
	 */
	SimpleMessage<DatabaseNotification> arObserverMessage = null;
	/**
	 * The most recent folderList request for an account whose protocol is LOCAL.
	 * emailTableCallback answers it again on each Email change with the current unread and flagged
	 * folder records. Only one request is kept, so a newer request replaces the older one.
	 */
	ServiceMessage localAccountMessage = null;
	/**
	 * Smart folders set by initSmartFolders. They stay null if that setup failed, and several
	 * handlers check them for null before use.
	 */
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
	/**
	 * Device identifier, filled by the device profile responses or by generateDeviceId;
	 * getDeviceId returns it as soon as it is non-blank.
	 */
	String deviceId = null;
	/**
	 * Values set by localizedStrings. The signature goes to accounts built in
	 * accountCreateFromCredentials and CreateAccountFromSettings, and the label is passed to
	 * EmailAccountDefinition.
	 */
	String defaultSignature = "";
	String gmailLocalized = "Gmail";

	/**
	 * Progress of an asynchronous bus request tracked in msgReceipts. It is WAITING_FOR_RESPONSE
	 * once the request is sent, and the response handler changes it to SUCCESS_RESPONSE or
	 * ERROR_RESPONSE.
	 */
	enum MessageState {
		WAITING_FOR_RESPONSE, SUCCESS_RESPONSE, ERROR_RESPONSE
	}

	/**
	 * Maps a request key to its state. getDeviceId polls this map to decide whether to wait for a
	 * device id response or fall back to generateDeviceId.
	 */
	Map<String, MessageState> msgReceipts = new HashMap<String, MessageState>(5);
	/**
	 * Maps a smart folder id, as a string, to the query helper registered for it in
	 * initSmartFolders. messageList and messageCount treat a folder with an entry here as a smart
	 * folder and any other id as a normal folder.
	 */
	HashMap<String, MailFolderQueryHelper> queryHelpers = new HashMap<String, MailFolderQueryHelper>();
	/**
	 * Single shared helpers for normal folders and for the filtered and ascending-text variants.
	 * Each messageList or messageCount call reconfigures one of them with setFolderId, filter
	 * strings and setSortOrder before handing it to the query, so the latest call's settings
	 * replace earlier ones.
	 */
	MessageListNormalFolderQueryHelper normalFolderQueryHelper = new MessageListNormalFolderQueryHelper("0");
	MessageListNormalFolderQueryHelper normalFolderAscendingTextQueryHelper = new MessageListNormalFolderAscendingTextQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderQueryHelper = new FilterMessageListNormalFolderQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderAscendingTextQueryHelper = new FilterMessageListNormalFolderAscendingTextQueryHelper("0");
	/**
	 * Shared helpers that replace a smart folder's registered helper when messageList or
	 * messageCount needs a text filter or an ascending text sort for All Inboxes or All Flagged.
	 */
	MessageListAllInboxesAscendingTextQueryHelper allInboxesAscendingTextQueryHelper = new MessageListAllInboxesAscendingTextQueryHelper();
	FilterMessageListAllInboxesQueryHelper filterAllInboxesQueryHelper = new FilterMessageListAllInboxesQueryHelper();
	FilterMessageListAllInboxesAscendingTextQueryHelper filterAllInboxesAscendingQueryHelper = new FilterMessageListAllInboxesAscendingTextQueryHelper();
	MessageListAllFlaggedAscendingTextQueryHelper allFlaggedAscendingTextQueryHelper = new MessageListAllFlaggedAscendingTextQueryHelper();
	FilterMessageListAllFlaggedQueryHelper filterAllFlaggedQueryHelper = new FilterMessageListAllFlaggedQueryHelper();
	FilterMessageListAllFlaggedAscendingTextQueryHelper filterAllFlaggedAscendingTextQueryHelper = new FilterMessageListAllFlaggedAscendingTextQueryHelper();
	/**
	 * Guards restoreCompleted so that folder setup after a restore runs only on the first call.
	 */
	private boolean restoreCompleted = false;
	/**
	 * Directory holding the email app's main page, set by readEmailAppInfo. It stays null until
	 * that response arrives, or for good if the response cannot be read.
	 */
	private String emailAppLocation = null;

	/**
	 * Builds and sends new-mail notifications. For each inbox or generic folder it records the
	 * time the folder was last viewed. mailCountChanged seeds a folder on its first event and
	 * calls startThread, whose thread sends one notification at once; while further events keep
	 * arriving within 3-second sleeps it waits, then sends a single trailing notification.
	 * sendNewMailNotification counts, for every recorded folder, the visible messages newer than
	 * the viewed time and sends the list through service.sendNotification. folderViewedTime holds
	 * the per-folder state and is also the lock that serializes seeding, timestamp updates and
	 * sending.
	 */
	private class NewMailNotifier {
		private final MailService service;

		NewMailNotifier(MailService service) {
			this.service = service;
		}

		/**
		 * The worker thread, or null when none runs. startThread creates a thread only when this
		 * is null, and the thread clears it before its trailing send, so a later event starts a
		 * new thread.
		 */
		private Thread running = null;
		/**
		 * Set by every event. The worker sleeps again for each 3-second period during which this
		 * was set, so the trailing send happens only after 3 seconds without new events.
		 */
		private boolean waitForMore = true;
		/**
		 * Whether an event arrived after the worker's first send, so a trailing send is needed.
		 */
		boolean wantNotification = false;
		/**
		 * Time set for all folders by the last setFolderTimestamp(-1, ...); it is the lowest
		 * starting viewed time for a folder seeded later.
		 */
		private long defaultTimestamp = 0;
		/**
		 * Maps a folder id to the time the folder was last viewed; only mail with a later device
		 * timestamp counts as new. This map is also the notifier's lock.
		 */
		private HashMap<Long, Long> folderViewedTime = new HashMap<Long, Long>();
		/**
		 * Maps a folder id to the timestamp of the newest mail already reported, so hasNew is true
		 * only when a newer mail shows up.
		 */
		private HashMap<Long, Long> folderLastNewEmail = new HashMap<Long, Long>();

		/**
		 * Called while folderViewedTime is held. Trace with events at 0 s, 1 s and 2 s: the first
		 * event starts the thread, which sends at once, clears the flags and sleeps until 3 s. The
		 * events at 1 s and 2 s set waitForMore again, so it sleeps until 6 s. With no further
		 * event it then leaves the loop, clears running and, since wantNotification is true, sends
		 * the second and last notification. While a thread runs, later events only set the flags.
		 */
		private void startThread() {
			waitForMore = true;
			wantNotification = true;
			if (running == null) {
				running = new Thread(new Runnable() {
					@Override
					public void run() {
						// The first send is not delayed; the loop below only decides whether a
						// second send is needed.
						sendNewMailNotification();
						wantNotification = false;
						while (waitForMore) {
							waitForMore = false;
							try {
								Thread.sleep(3 * ONE_SECOND_IN_MILLIS);
							} catch (InterruptedException e) {
							}
						}
						// Cleared before the trailing send, so an event that arrives during that
						// send starts a fresh thread instead of being absorbed by this one.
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
		 * folderId -1 stands for all folders. It sets defaultTimestamp and overwrites every folder
		 * already recorded; folders not yet recorded will start from defaultTimestamp when they
		 * are seeded. Any other id sets only that folder. Example: folders 4 and 9 recorded at 100
		 * and 200, then setFolderTimestamp(-1, 500): both become 500, and later seeds start no
		 * earlier than 500.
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
		 * Only inbox and generic folders take part, and the account check skips accounts whose
		 * first reported sync has not finished. On a folder's first event, its viewed time is
		 * seeded just below the mail's device timestamp, but never below defaultTimestamp.
		 * Example: a mail stamped 5000 with defaultTimestamp 3000 seeds 4999, so the mail counts
		 * as new; with defaultTimestamp 6000 the seed is 6000 and the mail does not count. Later
		 * events keep the seeded time and only start or extend the sending thread.
		 */
		public void mailCountChanged(EmailFolder folder, Email email, boolean fetchBody) {
			if (folder != null
					&& (folder.getUse() == EmailFolder.Use.INBOX || folder.getUse() == EmailFolder.Use.GENERIC)) {
				EmailAccount account = folder.getAccount();
				if (account != null) {
					long accountId = account.getId();
					if ((!alreadyNotifiedAccounts.containsKey(accountId))
							|| (!alreadyNotifiedAccounts.get(accountId).booleanValue())) {
						return;
					}
				}
				synchronized (folderViewedTime) {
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
			// Holds folderViewedTime for the whole pass, so viewed-time updates and seeding wait
			// until the notification is sent. Folders that no longer exist, or are no longer inbox
			// or generic, are skipped but stay recorded.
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
						// Counts visible messages in this folder that have none of the bits in
						// 4353 set and a device timestamp after the viewed time, newest first. Ids
						// are fetched with a cap of 5000, and when the cap is reached the count is
						// run again without a limit. Example: 6000 new messages return 5000 ids,
						// so count() runs and reports 6000, while ids.get(0) is still the newest
						// message.
						int flags = 4353;
						String where = "invisible = 0 AND flags & " + flags
								+ " = 0 AND com_belraria_accounts_ActiveRecordFolder_id = ? AND deviceTimeStamp > ?";
						SqlFind<Email> statement = Sql.all(Email.class).where(where, key, timestamp)
								.orderBy("timeStamp DESC");
						int limit = 5000;
						statement.setLimit(limit);
						List<Long> ids = ActiveRecord.findIds(statement);
						int count = ids.size();
						if (count >= limit) {
							statement.setLimit(-1);
							count = ActiveRecord.count(statement);
						}
						if (count > 0) {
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
			// Returns null when there is no message, or when the account wants neither a
			// notification nor a sound. hasNew compares the newest mail's timestamp with the last
			// one reported for the folder: last 1000 and newest 1000 gives false, while newest
			// 1200 gives true and stores 1200. The stored value is updated before the JSON is
			// built, so a JSON failure still marks the mail as reported.
			if (msg == null) {
				return null;
			}

			JSONObject jsonObj = null;
			EmailAccount account = folder.getAccount();

			if (account.isNotify() || account.getPlaySound() != 0) {
				jsonObj = new JSONObject();
				long folderId = folder.getId();
				long email_timestamp = msg.getTimeStamp();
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
					jsonObj = null;
				}

				// generate html for the message body
				try {
					// Renders the body to HTML now, discarding the result, when the plain text
					// file is already on disk. This runs even if the JSON object above failed;
					// without a body file nothing is generated.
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

	/**
	 * Created lazily by setFolderViewedTimestamp or registerForNotifications; while it is null,
	 * the mail event handlers skip mail-count updates.
	 */
	private NewMailNotifier notificationThread = null;

	/**
	 * Longest time Baton.get waits for the owner to release the baton before taking it anyway.
	 */
	static final int MAX_BATON_WAIT = 15 * 60 * 1000; // 15 mins

	public static final boolean debugAuthToken = false;

	/**
	 * Runs during bus message setup, before init; afterwards the inherited logger and MailLogger
	 * both write through mailLogger.
	 */
	@Override
	protected void messageInit() {
		super.messageInit();

		logger = mailLogger;
		MailLogger.getLogger().setLogger(mailLogger);
	}

	/**
	 * Startup order matters. The static reference is set first so that static helpers see this
	 * instance. The device id and app info requests are sent now but answered later. Outbox sort
	 * repairs run before the transports sort anything, and stale HTML is removed. Transports then
	 * start for existing accounts, which are marked as already notified, followed by smart
	 * folders, bus and table observers, default account definitions and cache size checks.
	 * Transports start syncing before the smart folder fields are set; updateSmartFolders and
	 * updateUnreadCount check those fields for null.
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
	 * Acts only when some folder has a negative sortIndex or an outbox is not top level. In that
	 * case every non-top-level outbox becomes top level in one update, and sortFolders then runs
	 * for every incoming account. A database error is logged and startup continues.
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
	 * Tears down in reverse of setup: it cancels the bus subscriptions, removes both Email
	 * observers registered with arObserverMessage, shuts down every transport and empties the map,
	 * then lets the base class clean up.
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
	 * For each incoming account it gets or creates the transport, skipping accounts being removed
	 * or with an unknown protocol, and clears a stale login failure for IMAP accounts. After a
	 * restore it sets up folders, plus an outbox on the linked outgoing account; at boot it marks
	 * the account TRUE in alreadyNotifiedAccounts instead. It then requests a sync and passes on
	 * the last connection state. Any Throwable for one account is logged and the loop moves on to
	 * the next account.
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

					// Passes false so that the connection state is sent after syncAccount below,
					// not during creation.
					MailTransport transport = getOrCreateTransport(a, false);
					if (transport == null) {
						logger.info("Unable to create MailTransport for: " + a.getIdAsString());
						continue;
					}

					if (transport instanceof ImapTransport && a.isLoginFailed()) {
						a.setLoginFailed(false);
						a.update("loginFailed");
					}

					if (initFolders) {
						EmailAccountDefinition ead = a.incomingDefinition.get();
						if (ead != null) {
							ead.initFolders(a, false);
						}
						EmailAccount outgoing = a.getLinkedOutgoingAccount();
						if (outgoing != null) {
							outgoing.createOutbox();
						}
					} else {
						// Marking TRUE at boot means onSyncStarted never reports a start for this
						// account, and new-mail counting is enabled at once.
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
	 * Static so that setupDefaultData can call it before any service instance exists; with a null
	 * service only the records are created. It finds or creates the hidden local account with sync
	 * key _LOCAL_ACCOUNT_, then finds each smart folder by its class or creates it under that
	 * account. Only All Inboxes is given a folder use and the favorite flag on creation. With a
	 * service, it stores the three folders, registers their query helpers by id string and checks
	 * whether All Inboxes should be visible.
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

			if (service != null) {
				service.checkShowInboxes();
			}
		} catch (ActiveRecordException e) {
			mailLogger.warning("MailService.createSmartFolders()", e);
		}
	}

	/**
	 * Subscribes to connection manager presence, answered in connectionManagerServiceStatus, and
	 * to the power suspend and resume signals, keeping each receipt for cleanup. It then routes
	 * Email record changes and custom Email events to emailTableCallback.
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
	 * Returns the cached transport for the account, or builds one from the host's protocol name:
	 * EAS, IMAP or POP3. It returns null for an account being removed, a missing host or any other
	 * protocol. The listener and the map entries are stored before initialize runs, so code
	 * reached during initialization finds this transport through getTransport. Only a newly built
	 * transport receives the connection state, and only when sendLastConnectionState is true.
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
	 * In the hosted environment every transport gets ConnectionState.FAKE. On a device it gets the
	 * last real state; if none has arrived yet it gets nothing, and the first
	 * connectionManagerCallback reaches it instead.
	 */
	private void sendLastConnectionState(MailTransport transport) {
		if (ConfigRoot.isHosted()) {
			transport.connectionStatusChanged(ConnectionState.FAKE);
		} else if (lastConnectionState != null) {
			transport.connectionStatusChanged(lastConnectionState);
		}
	}

	/**
	 * Creates default records without a running service: smart folders, then default account
	 * definitions, then one blank instance of each listed model class, saved and deleted again. A
	 * class that cannot be instantiated is printed and skipped; a database error from save or
	 * delete ends the method with ActiveRecordException.
	 */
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

	/**
	 * When the connection manager reports connected, subscribes to its status with
	 * connectionManagerCallback as the handler. Each such report adds another subscription
	 * receipt; cleanup cancels them all.
	 */
	public void connectionManagerServiceStatus(ServiceMessage message) throws JSONException {
		if (message.getJSONPayload().getBoolean("connected")) {
			logger.warning("ConnectionManager is on the bus, subscribing for connection status.");
			dbusReceipts.add(sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", "connectionManagerCallback"));
		}
	}

	/**
	 * Ignored in the hosted environment, where transports were given FAKE. A state equal to the
	 * last one is only logged. A new state is stored; if it has no internet connection, the HTTP
	 * connections of NetworkActivityManager are cleared before every transport is told of the
	 * change.
	 */
	public void connectionManagerCallback(ServiceMessage message) throws JSONException {
		if (ConfigRoot.isHosted()) // the hosted environment uses a fake connection state
			return;
		JSONObject state = message.getJSONPayload();
		ConnectionState newConnectionState = new ConnectionState(state);

		if (lastConnectionState == null || (lastConnectionState != null && !lastConnectionState.equals(newConnectionState))) {
			lastConnectionState = newConnectionState;

			if (!newConnectionState.isInternetConnectionAvailable()) {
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

	/**
	 * Acts only after a folderList request for a LOCAL account has stored localAccountMessage. The
	 * response is built by hand as a changeList holding the current All Unread record followed by
	 * the All Flagged record, written straight from the database into the builder.
	 */
	public void emailTableCallback(SimpleMessage<DatabaseNotification> message) throws ActiveRecordException, LSException {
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

	/**
	 * Reports a sync start to the accounts service only for an account with no entry in
	 * alreadyNotifiedAccounts, and records FALSE so that the matching stop is reported once.
	 * Accounts marked at boot, or already reported, send nothing. It is synchronized with both
	 * onSyncStopped methods, so a start and a stop cannot interleave here.
	 */
	private synchronized void onSyncStarted(EmailFolder folder) {
		if (folder == null) {
			return;
		}
		try {
		     EmailAccount account = folder.getAccount();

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

    /**
     * Resolves the folder's account and reports its stop; a null folder does nothing.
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
     * Sends the stop report only when the account's entry is FALSE, meaning after a reported start
     * and before any stop, and then records TRUE. With no entry, or with TRUE, nothing is sent.
     * accountRemove also calls this directly so that a pending start gets its stop.
     */
    private synchronized void onSyncStopped(EmailAccount account) throws JSONException {
	    if (account != null && alreadyNotifiedAccounts.containsKey(account.getId()))  {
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


	/**
	 * Posts a handleSyncStatus message instead of writing folderStatus here, so the map is updated
	 * by that handler when the service processes the message. Any status other than 6 also clears
	 * the account's stored login failure reason, after which folderStatus reports null as the
	 * reason.
	 */
	private void onSyncStatus(EmailFolder folder, int status) {
		try {
		          JSONObject payload = new JSONObject();
		          payload.put("folder", folder.getId());
		          payload.put("status", status);
		          MailTransportMessage message = new MailTransportMessage();
		          message.setMethod("handleSyncStatus");
		          message.setPayload(payload);
		          postMessage(message);

		          if (status != 6) {
		        	  clearAccountLoginFailedReason(folder.getAccount());
		          }
		   }
			catch (JSONException e) {
				logger.warning("MailService.onSyncStatus()", e);
			}
	}

	/**
	 * Tells watchers of this folder record that the record changed.
	 */
	private void onFolderSyncStatusChanged(EmailFolder folder) {
		DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
	}

	/**
	 * Refreshes all Email and EmailFolder watchers and the three smart folder records;
	 * onMailLoaded uses the same steps.
	 */
	private void onMailChanged(Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		updateSmartFolders();
	}

	private void onMailLoaded(Email mail) {
		onMailChanged(mail); // identical use
	}

	/**
	 * Same steps as onMailChanged, plus a record change for the mail's folder. Once the mail is
	 * read, the notifier is asked to send a fresh count, which then excludes it.
	 */
	private void onReadMail(Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		updateSmartFolders();

		EmailFolder folder = (EmailFolder)mail.getFolder();
		if (folder != null) {
			DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());

	      	if (notificationThread != null && mail != null  && mail.isRead()) {
	       			notificationThread.mailCountChanged(folder, mail, false); // update mail count
	      	}
		}
	}


	/**
	 * Refreshes Email, EmailFolder, this folder's record and the smart folders. Only deleting an
	 * unread mail changes the new-mail count, so the notifier is asked to recount only in that
	 * case.
	 */
	private void onDeletedMail(EmailFolder folder, Email mail) {
		DelayedNotification.notifyClassRefreshEvent(Email.class);
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		DelayedNotification.notifyRecordChanges(folder.getClass(), folder.getId());
		updateSmartFolders();

      	if (notificationThread != null && mail != null && !mail.isRead()) {
       			notificationThread.mailCountChanged(folder, mail, false); // update mail count
      	}
	}

	/**
	 * Same refreshes as onDeletedMail. An unread new mail asks the notifier to seed the folder if
	 * needed and send a fresh count.
	 */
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

	/**
	 * Reports a failed send to subscribers as a sendError notification. The mail sits in an outbox
	 * that may belong to the outgoing account, so the linked incoming account, when present,
	 * supplies the account id and domain shown. Any exception while building or sending is only
	 * logged.
	 */
	private void onMailSendFailed(Email email, String reason) {
		try {
			EmailFolder outbox = (EmailFolder)email.getFolder();
			EmailAccount oa = outbox.getAccount();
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

	/**
	 * Same as onMailSendFailed but with type moveError; the folder reported is whichever folder
	 * holds the mail when the move failed.
	 */
	public void onMailMovedFailed(Email email, String reason) {
		try {
			EmailFolder outbox = (EmailFolder)email.getFolder();
			EmailAccount oa = outbox.getAccount();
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


	/**
	 * Sends a record change for each smart folder that exists; fields that are still null before
	 * initSmartFolders are skipped.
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
	 * EAS collection events become class refresh events: a new collection refreshes its collection
	 * class, and a changed collection refreshes its item class.
	 */
	private void onCollectionAdded(EasCollection collection) {
		DelayedNotification.notifyClassRefreshEvent(collection.getCollectionClass());
	}

	private void onCollectionChanged(EasCollection collection) {
		DelayedNotification.notifyClassRefreshEvent(collection.getItemClass());
	}

	/**
	 * A changed item refreshes its class and its own record; a null item is ignored.
	 */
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

	/**
	 * Refreshes the class and reports the record as deleted; a null class is ignored.
	 */
	private void onCollectionItemDeleted(Class<? extends ActiveRecordBase> klass, long id) {
		if (klass != null) {
			DelayedNotification.notifyClassRefreshEvent(klass);
			DelayedNotification.notifyRecordDeletion(klass, id);
		}
	}

	/**
	 * A folder list change may add or remove inboxes, so All Inboxes visibility is checked again;
	 * a database error there is only logged.
	 */
	private void onFolderListChanged() {
		DelayedNotification.notifyClassRefreshEvent(EmailFolder.class);
		try {
			checkShowInboxes();
		} catch (ActiveRecordException e) {
			logger.warning("ActiveRecord exception checking for new inboxes " + e);
		}
	}

	/**
	 * Notifies subscribers of the outgoing account's failure, then shuts down the linked incoming
	 * account's transport but leaves it in transports, so a later getOrCreateTransport returns
	 * that same instance.
	 */
	private void onLoginFailed(EmailAccount outAcct, SyncLoginException ex) {
		sendLoginFailedNotification(outAcct, ex);
		shutdownTransport(outAcct.getLinkedIncomingAccount(), false);
	}

	/**
	 * Same pattern for failed provisioning: notify, then shut down this account's transport
	 * without removing it from the map.
	 */
	private void onProvisionFailed(EmailAccount account) {
		sendProvisionFailedNotification(account);
		shutdownTransport(account, false);
	}

	/**
	 * Lock held by one thread at a time and shared by all transports through their
	 * MailSyncListener. get returns at once for the current owner, so a thread may call it again
	 * while holding it, but a single release frees it. A waiting thread wakes on release, on
	 * interrupt or after MAX_BATON_WAIT; if the owner is then still the same thread, it takes the
	 * baton anyway. Example: A holds it and B waits 15 minutes without A releasing, so B becomes
	 * owner. If A had released and C had taken it meanwhile, the owner changed and B waits again.
	 */
	private class Baton {
		private Thread batonOwner = null;

		public synchronized void get() {
			Thread self = Thread.currentThread();
			while (batonOwner != null && batonOwner != self) {
				Thread oldOwner = batonOwner;
				logger.warning(self.getId() + " " + self.getName() + " waiting for baton, owned by " + oldOwner.getId() + " " + oldOwner.getName());
				try {
					wait(MAX_BATON_WAIT);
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

		/**
		 * Logs every call but frees the baton only when called by its owner. notifyAll wakes every
		 * waiter; the first to run takes ownership, and the others find a new owner and wait
		 * again.
		 */
		public synchronized void release() {
			Thread self = Thread.currentThread();
			logger.warning(self.getId() + " " + self.getName() + " releasing baton");
			if (batonOwner == self) {
				batonOwner = null;
				notifyAll();
			}
		}
	}

	/**
	 * Single service-wide baton, reached through getBaton and releaseBaton from MailSyncListener.
	 */
	private final Baton baton = new Baton();
	private void getBaton() { baton.get(); }
	private void releaseBaton() { baton.release(); }

	/**
	 * Applies a status posted by onSyncStatus. The casts expect the folder id as a Long and the
	 * status as an Integer, as onSyncStatus put them. The default status removes the folder's
	 * entry; any other value replaces it.
	 */
	public void handleSyncStatus(MailTransportMessage message) throws JSONException {
		JSONObject payload = message.getJSONObject();

		Long folder = (Long)payload.get("folder");
		Integer status = (Integer)payload.get("status");

		if (status == FOLDER_STATUS_DEFAULT) {
		        folderStatus.remove(folder);
		} else {
		        folderStatus.put(folder, status);
		}
	}

	/**
	 * A missing or non-positive timestamp is ignored. A missing folder, which optLong reads as 0,
	 * and the All Inboxes id both mean all folders and are passed on as -1. The notifier is
	 * created here if no client has subscribed yet.
	 */
	public void setFolderViewedTimestamp(ServiceMessage message) throws JSONException {
		JSONObject payload = message.getJSONPayload();
		long timestamp = payload.getLong("timestamp");

		if (timestamp > 0) {

			long folder = payload.optLong("folder");
			if (folder == 0 || (allInboxesFolder != null && folder == allInboxesFolder.getId())) {
				folder = -1; // all folders
			}

			if (notificationThread == null) {
				notificationThread = new NewMailNotifier(this);
			}
			notificationThread.setFolderTimestamp(folder, timestamp);
		}
	}

	/**
	 * Answers first, then initializes transports with folder setup, on the first call only. In
	 * that mode initTransports sets up folders and outboxes instead of marking accounts as
	 * notified.
	 */
	public void restoreCompleted(ServiceMessage message) throws LSException {
		message.respondTrue();

		if (!restoreCompleted) {
			// this must only be done the first time this function is called
			restoreCompleted = true;
			initTransports(true);
		} else {
			logger.warning("MailService.restoreCompleted() called after a restore was already completed!");
		}

	}

	/**
	 * Both strings are read with getString, so a missing key throws JSONException; if only
	 * gmailLocalized is missing, defaultSignature has already been replaced.
	 */
	public void localizedStrings(ServiceMessage message) throws JSONException {
		JSONObject msgParams = message.getJSONPayload();
		defaultSignature = msgParams.getString("defaultSignature") ;
		gmailLocalized = msgParams.getString("gmailLocalized") ;
	}

	/**
	 * subscribe true adds this request to notifiers, so every later notification is sent as a
	 * response to it, and makes sure the notifier exists. false or missing removes the request.
	 * Adding the same request twice keeps two entries, and one remove takes out only one of them.
	 * The request is answered true in both cases.
	 */
	public void registerForNotifications(ServiceMessage message) throws JSONException, LSException {
		JSONObject msgParams = message.getJSONPayload();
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

	/**
	 * Lists incoming accounts except the one named Smart Folders, with only the listed columns;
	 * hidden accounts come first, then the rest by sortIndex. It also sets the static service
	 * reference.
	 */
	public void accountList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		service = this;
		doListQueryNew(message, Sql.all(EmailAccount.class)
				.where("incoming=1 and name !=?", "Smart Folders")
				.slices("name", "username", "showFavoritesFlag", "defaultAccountFlag", "originalLogin", "accountDomain", "signature")
				.orderBy("hiddenFromAccountsApp desc, sortIndex asc"), 0);
	}

	/**
	 * Gives the listed accounts consecutive sort indexes starting at 1, placing each account's
	 * linked outgoing account right after it. Example: ids 7 then 3, where 7 links outgoing 8,
	 * give 7 index 1, 8 index 2 and 3 index 3. Unknown ids are skipped without using an index. A
	 * non-numeric id throws NumberFormatException before anything is written, because all updates
	 * run in one batch at the end.
	 */
	public void accountOrderSet(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();
		JSONArray accountsArray = msgParams.getJSONArray("accounts");
		Batch b = new Batch();
		int sortIndex = 1;
		int len = accountsArray.length();
		for (int ndx = 0; ndx < len; ndx++) {
			String acctId = accountsArray.getString(ndx);
			EmailAccount acct = ActiveRecord.findById(EmailAccount.class, Long.parseLong(acctId));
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
		b.execute();
		message.respondTrue();
	}

	/**
	 * Lists the account's folders with their folderName and use, ordered by sortIndex; getRecord
	 * answers an unknown account.
	 */
	public void imapServerFolderList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
		if (acct == null) return ;
		
		doAssociationQueryNew(message, acct.getFolder().sqlAll(EmailFolder.class)
				               .slices("folderName", "use")
				               .orderBy("sortIndex"),
				               msgParams.getString("account"), 0);
	}

	/**
	 * Maps usage inbox, sent, drafts and trash to a folder use; any other string means GENERIC.
	 * For a specific use, the folders that currently hold it take over this folder's old use, and
	 * this folder then takes the new one. Example: generic folder F set to trash while folder X is
	 * the trash makes X generic and F the trash. A GENERIC request changes nothing and is still
	 * answered true.
	 */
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
			// The refusal applies whatever use is requested for that folder, including its current
			// one.
			message.respondError(ILLEGAL_PARAMETER, "Sent folder cannot be used for other purposes");
			return;
		}

		ImapFolder inbox = (ImapFolder)account.getInbox();
		// The inbox may only be assigned INBOX, which leaves it unchanged.
		if (inbox != null && f.getId() == inbox.getId() && newUse != EmailFolder.Use.INBOX) {
			message.respondError(ILLEGAL_PARAMETER, "Not allowed to change the usage of the Inbox folder");
			return;
		}

		if (newUse != EmailFolder.Use.GENERIC) {
			// only one folder can have a specific use
			SqlFind<ImapFolder> sqlFind = account.getFolders()
					.<ImapFolder>sqlAll(ImapFolder.class)
					.where("use = ?", newUse.ordinal());
			ActiveRecord.update(sqlFind, "use = ?", f.getUse().ordinal());

			f.useFor(newUse);
			f.update("use");
		}
		message.respondTrue();
	}
	/**
	 * Lists the visible folders of an account, optionally filtered by name.
	 * 
	 * @param message
	 * @throws Throwable 
	 */
	public void folderList ( ServiceMessage message ) throws Throwable
	{
		// Lists the visible folders of an account. An account with a linked outgoing account gets
		// the union of both accounts' folders, sorted together by sortIndex, with each row
		// carrying the owning account's id; otherwise only its own folders are listed. A missing
		// host or protocol name throws a Throwable naming the account or host id.
		JSONObject msgParams = message.getJSONPayload();
		
		// A missing filter stays null, which selects the unfiltered queries below.
		String folderFilter = msgParams.optString("folderFilter", null);
		String filterExp1 = (folderFilter == null ? null : getFirstWordFilterExpression(folderFilter));
		String filterExp2 = (folderFilter == null ? null : getRegularWordFilterExpression(folderFilter));
		
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account"); 
		if (acct != null) {
			EmailHost host = acct.getHost();
			if (host == null) {
				throw new Throwable("EmailAccount " + acct.getIdAsString() + " missing EmailHost (possible backup/restore problem)");
			}
			String protocol = host.getProtocolName();
			if (protocol == null) {
				throw new Throwable("EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem");
			}
			// A LOCAL account's request is kept as localAccountMessage, replacing any earlier one,
			// and emailTableCallback answers it again on every Email change.
			if (protocol.equals("LOCAL")) {
				localAccountMessage = message; // save for later refreshes
			}
			EmailAccount outAcct = acct.getLinkedOutgoingAccount();
			if (outAcct == null) {
				if (folderFilter == null) {
					doAssociationQueryNew(message, acct.getFolder()
							              .sqlAll(ActiveRecordFolder.class)
							              .where("invisible=0")
							              .slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn)
							              .orderBy("sortIndex"), msgParams.getString("account"), 0);
				} else {
					doAssociationQueryNew(message, acct.getFolder()
							              .sqlAll(ActiveRecordFolder.class)
							              .where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
										  .slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn)
							              .orderBy("sortIndex"), msgParams.getString("account"), 0);					
				}
				
			} else {
				
				SqlFind<ActiveRecordSlice> outboxFind =
					outAcct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0").slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn,
						useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				if (folderFilter != null) {
					outboxFind = outAcct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
						.slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				}
				
				SqlFind<ActiveRecordSlice> acctFind =
					acct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0").slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn,
						useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				if (folderFilter != null) {
					acctFind = acct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
						.slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				}
				
				doListQueryNew(message, 
							   Sql.union(acctFind, outboxFind)
								  .orderBy("sortIndex"), 0);
			}
		}
	}

	/**
	 * Pattern for a name that starts with the filter: inv becomes inv%. The filter is not escaped,
	 * so a % or _ typed by the user also acts as a wildcard.
	 */
	private String getFirstWordFilterExpression (String filter) {
		StringBuilder sb = new StringBuilder(filter);
		sb.append("%");
		return sb.toString();
	}

	/**
	 * Pattern for any later word that starts with the filter: inv becomes % inv%, which matches My
	 * invoices but not Reinvest.
	 */
	private String getRegularWordFilterExpression (String filter) {
		StringBuilder sb = new StringBuilder("% ");
		sb.append(filter).append("%");
		return sb.toString();
	}
	
	/**
	 * show the list of favorite folders for all accounts
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void favoriteFolderList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// Joins the folder and account queries and keeps visible folders whose flags have the bit
		// of value 1 set, ordered by account sortIndex and then folder sortIndex. With a filter,
		// the folderName alias is matched against the first-word and later-word patterns.
		JSONObject msgParams = message.getJSONPayload();
		
		String folderFilter = msgParams.optString("folderFilter", null);
		
		SqlFind<ActiveRecordSlice> acctFind = Sql.allAs(EmailAccount.class, "EmailAccount")
												 .slices(accountNameColumn, accountIdColumn);
		
		SqlFind<ActiveRecordSlice> folderFind = Sql.allAs(EmailFolder.class, "EmailFolder")
				   								   .slices(folderNameColumn, folderIdColumn, depthColumn, 
				   										   unreadCountColumn, flagsColumn, useColumn);
		if (folderFilter == null) {
			// favorite folders only
			doListQueryNew(message, Sql.join(folderFind, acctFind)
								 .where("flags & 1 != 0 and invisible = 0")
								 .orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"), 0);
		} else {
			doListQueryNew(message, Sql.join(folderFind, acctFind)
								 .where("flags & 1 != 0 and invisible = 0 and (folderName LIKE ? or folderName LIKE ?)",
							 			getFirstWordFilterExpression(folderFilter),
							 			getRegularWordFilterExpression(folderFilter))
								 .orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"), 0);
		}
	}	
	
	/**
	 * directly returns the three smart folder objects in one response.
	 * 
	 * @param message
	 */
	public void smartFolders ( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		// make sure we have the current state of these folders
		InboxesEmailFolder inboxes = ActiveRecord.reload(allInboxesFolder);
		FlaggedEmailFolder flagged = ActiveRecord.reload(flaggedFolder);
		UnreadEmailFolder unread = ActiveRecord.reload(unreadFolder);
	
        // The three folders were reloaded above so that their counts reflect the database. They
        // are written under allinboxes, allflagged and allunread, with append supplying the commas
        // between the entries.
        StringBuilder sb = new StringBuilder(128);
        sb.append('{');
		append(sb, "allinboxes", inboxes.toJSONObject(), false);
		append(sb, "allflagged", flagged.toJSONObject(), true);
		append(sb, "allunread",  unread.toJSONObject(), true);
        sb.append('}');

        message.respond(sb.toString());
	}
	
	
	/**
	 * lists the 'All Inboxes' folder
	 */
	public void allInboxesFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		// Answers with the All Inboxes records through a list query on InboxesEmailFolder.
		doListQueryNew(message, Sql.all(InboxesEmailFolder.class), 0);
	}	
	
	/**
	 * returns details of a folder and its account
	 * 
	 * @param message
	 */
	public void folderAccountDetails(ServiceMessage message) throws JSONException, LSException
	{		
		// Builds the reply field by field; the first append passes false so that no comma follows
		// the opening brace. The account values, including loginFailed and syncLookback, come from
		// the folder's account.
		EmailFolder f = getRecord(message, EmailFolder.class, "folder");
		if (f != null) {
			StringBuilder sb = new StringBuilder(256);
			
			sb.append("{");
			append(sb, "name", f.getName(), false);		// folder name
			append(sb, "use",  String.valueOf(f.getUse()), true);
			append(sb, "unreadCount", f.getUnreadCount(), true);
			
			EmailAccount a = f.getAccount();
			
			append(sb, "domain", a.getAccountDomain(), true);	
			append(sb, "login", a.getOriginalLogin(), true);
			append(sb, "loginFailed", a.isLoginFailed());
			append(sb, "accountId", a.getId(), true);
			// sync lookback setting of the account
			append(sb, "syncLookback", a.getSyncLookback(), true);
			
						
			sb.append("}");
	
			message.respond(sb.toString());
		}
	}

	
	/**
	 * returns the folder record
	 * 
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 * @throws ActiveRecordException 
	 */
	public void folderDetail(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		// Answers with the folder record for the id string given as folder.
		JSONObject msgParams = message.getJSONPayload();

		doRecordQueryNew(message, EmailFolder.class, msgParams.getString("folder"));
	}	
	
	/**
	 * optBoolean gives false when value is missing, so such a request clears the favorite flag.
	 * Only the flags column is written, and watchers of all folders are refreshed, plus All
	 * Inboxes watchers when that folder is the target. Nothing is answered here for an unknown
	 * folder, since getRecord already answered.
	 */
	public void setFavoriteFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = message.getJSONPayload();

		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		Boolean bool = msgParams.optBoolean("value");
		
		if (f != null) {
			f.setFavorite(bool);
			f.update(new String[] { "flags" });
			Database.notifyClassRefreshEvent(EmailFolder.class);
		
			if (f instanceof InboxesEmailFolder) {
				Database.notifyClassRefreshEvent(InboxesEmailFolder.class);
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * set a folder sort type
	 *
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void setFolderSortType(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// A missing sortType becomes 0. Only the sortType column is written; refresh and answer
		// follow the same rules as setFavoriteFolder.
		JSONObject msgParams = message.getJSONPayload();

		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		int type = msgParams.optInt("sortType");
		
		if (f != null) {
			f.setSortType(type);
			f.update(new String[] { "sortType" });
			Database.notifyClassRefreshEvent(EmailFolder.class);

			if (f instanceof InboxesEmailFolder) {
				Database.notifyClassRefreshEvent(InboxesEmailFolder.class);
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * gets a folder sort type
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void getFolderSortType(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// Answers the folder's sort type, or 0 when the folder was not found; in that case
		// getRecord has already sent an error response as well.
		JSONObject msgParams = message.getJSONPayload();
		
		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		
		int sortType = 0; // default sort type
		if (f != null) {
			sortType = f.getSortType();
		}
		
		message.respond((new JSONObject()).put("sortType", sortType).toString());
	}
	
	
	/**
	 * get the list of messages
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException 
	 */
	public void messageList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// Chooses a query helper and answers with the folder's message list. The sort order comes
		// from the request or, when absent, from the folder's sortType. Orders 2 and 4 are the
		// ascending sender and summary orders in getNextMessages' order table and get the
		// ascending-text helpers; all other values use the default helpers. Normal folders, which
		// have no queryHelpers entry, go through an association query on their id. Smart folders
		// go through a list query with their registered helper, unless a filter or an ascending
		// order swaps in a shared replacement.
		JSONObject msgParams = message.getJSONPayload();

		String id = msgParams.getString("folder");
		String filter = msgParams.optString("messagesFilter", null);
		
		int sortOrder = msgParams.optInt("sortOrder" ,-1);
		if (sortOrder == -1) {
			EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
			sortOrder = f.getSortType();
		}
		
		MailFolderQueryHelper helper = queryHelpers.get(id);
		if (helper == null) {
			if (filter == null || filter.length() == 0) {
				// pick the appropriate helper for the sort order
				switch (sortOrder) {
					default:
						normalFolderQueryHelper.setFolderId(id);
						helper = normalFolderQueryHelper;
						break;
					case 2:
					case 4:
						normalFolderAscendingTextQueryHelper.setFolderId(id);
						helper = normalFolderAscendingTextQueryHelper;
						break;
				}
			} else {
				// pick the appropriate helper for the sort order
				switch (sortOrder) {
					default:
						filterNormalFolderQueryHelper.setFolderId(id);
						filterNormalFolderQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterNormalFolderQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterNormalFolderQueryHelper;
						break;
					case 2:
					case 4:
						filterNormalFolderAscendingTextQueryHelper.setFolderId(id);
						filterNormalFolderAscendingTextQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterNormalFolderAscendingTextQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterNormalFolderAscendingTextQueryHelper;
						break;
				}
			}
			helper.setSortOrder(sortOrder);
			doAssociationQueryNew(message, 
								  Database.getDatabase(), 
								  helper, 
								  id, 
								  helper.getClassesToObserve());
		} else {
			// With a filter, All Inboxes and All Flagged switch to the filtered helpers; All
			// Unread keeps its registered helper, so the filter does not apply to it.
			if (filter != null && filter.length() > 0) {
				long idValue = Long.parseLong(id);
				if (allInboxesFolder.getId() == idValue) {
					// pick the appropriate helper for the sort order
					switch (sortOrder) {
						default:
							filterAllInboxesQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
							filterAllInboxesQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
							helper = filterAllInboxesQueryHelper;
							break;
						case 2:
						case 4:
							filterAllInboxesAscendingQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
							filterAllInboxesAscendingQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
							helper = filterAllInboxesAscendingQueryHelper;
							break;
					}
				} else if (flaggedFolder.getId() == idValue) {
					// pick the appropriate helper for the sort order
					switch (sortOrder) {
					default:
						filterAllFlaggedQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterAllFlaggedQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterAllFlaggedQueryHelper;
						break;
					case 2:
					case 4:
						filterAllFlaggedAscendingTextQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterAllFlaggedAscendingTextQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterAllFlaggedAscendingTextQueryHelper;
						break;
					}
				}
			} else {
				// no text filter
				switch (sortOrder) {
					case 2:
					case 4:
						// Without a filter, only orders 2 and 4 change the helper, and only for
						// All Inboxes and All Flagged; every other case keeps the registered
						// helper.
						long idValue = Long.parseLong(id);
						if (allInboxesFolder.getId() == idValue) {
							helper = allInboxesAscendingTextQueryHelper;
						} else if (flaggedFolder.getId() == idValue) {
							helper = allFlaggedAscendingTextQueryHelper;
						}
						break;			
				}
			}
			// The sort order is set on whichever helper was chosen, including a registered smart
			// folder helper.
			helper.setSortOrder(sortOrder);
			doListQueryNew(message, Database.getDatabase(), helper, helper.getClassesToObserve(), 0);
		}
	}
	
	/**
	 * messageCount
	 * gets the number of messages in a folder
	 */
	public void messageCount(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
		// Picks helpers as messageList does but ignores the sort order, then answers with the size
		// of the result.
		JSONObject msgParams = message.getJSONPayload();

		String id = msgParams.getString("folder");
		String filter = msgParams.optString("messagesFilter", null);
		
		MailFolderQueryHelper helper = queryHelpers.get(id);
		if (helper == null) {
			if (filter == null || filter.length() == 0) {
				normalFolderQueryHelper.setFolderId(id);
				helper = normalFolderQueryHelper;
			} else {
				filterNormalFolderQueryHelper.setFolderId(id);
				filterNormalFolderQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterNormalFolderQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterNormalFolderQueryHelper;
			}
		} else if (filter != null && filter.length() > 0) {
			long idValue = Long.parseLong(id);
			if (allInboxesFolder.getId() == idValue) {
				filterAllInboxesQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterAllInboxesQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterAllInboxesQueryHelper;
			} else if (flaggedFolder.getId() == idValue) {
				filterAllFlaggedQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterAllFlaggedQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterAllFlaggedQueryHelper;
			}
		}
		doSizeQuery(message, Database.getDatabase(), helper);
	}
	
	/**
	 * the client is done with message list
	 */
	public void messageClose(ServiceMessage message) throws ActiveRecordException, JSONException, LSException {
		message.respondTrue();
	}
	
	/**
	 * get previous and next emails of the given message
	 */
	public void getNextMessages ( ServiceMessage message ) throws JSONException, ActiveRecordException, LSException
	{
		// Finds the neighbors of a message in a list. When folder is given, it names the folder
		// being listed, such as a smart folder; otherwise the message's own folder is used. A
		// missing folderFilter reads as an empty string, which getNextMessages treats as no
		// filter.
		JSONObject msgParams = message.getJSONPayload();
		Email currentMessage = getRecord(message, Email.class, "message");
		EmailFolder f = null;
		
		if (currentMessage == null)
			return;
			
		String folderId = msgParams.optString("folder");
		if (folderId != null && folderId.length() != 0) {
			f = getRecord(message, EmailFolder.class, "folder");
			if (f == null)
				return;
		} else {
			f = (EmailFolder) currentMessage.getFolder();
			folderId = f.getIdAsString();
		}
		
		String folderFilter = msgParams.optString("folderFilter");
		
		JSONObject nextMessages = getNextMessages(currentMessage, f, folderFilter);
		
		message.respond(nextMessages.toString());
	}
	
	
	/**
	 * Finds the messages on either side of msg in the folder's list order. For i 0 (older) and i 1
	 * (newer) it builds a query whose where clause, from cutoffTime, keeps messages past msg in
	 * that direction, and whose order, from order, puts the nearest one first; findFirst then
	 * returns the neighbor. Example for order 0: older uses timestamp < t ordered timeStamp DESC,
	 * giving the latest message before msg. Syncable folders match their own entries, All Inboxes
	 * restricts to INBOX folders, and All Flagged restricts to flagged, undeleted emails.
	 */
	private JSONObject getNextMessages(Email msg, EmailFolder folder, String filter) throws ActiveRecordException, JSONException {
		
		final long folderId = folder.getId();
		final int sortOrder = folder.getSortType();
		
		final long msgTimestamp = msg.getTimeStamp();
		final String msgSDName = msg.getSortDisplayName();
		final String msgSummary = msg.getSortSummary();
		
		// generate the predicate expressions to search the folder.
		final String wordFilterFirstWord = (filter == null ? null : getFirstWordFilterExpression(filter));
		final String wordFilterRegular = (filter == null ? null : getRegularWordFilterExpression(filter));
		final boolean noFilter = (filter == null || filter.trim().length() == 0);
		
		// Result keys for the two passes; a neighbor that is found is stored under its direction
		// name.
		final String[] direction = new String[]{"older", "newer"};		// The directions that we can go in.
		
		// Rows follow sort orders 0 to 5; rows 6 and 7 hold the sender orders with columns
		// qualified by the Email alias. Column 0 is the order for older and column 1 the order for
		// newer. Each newer order reverses the older one, so the first row is always the nearest
		// neighbor.
		final String[][] order = new String[][]{		// The possible order by expressions.
			{"timeStamp DESC", "timeStamp ASC"},
			{"timeStamp ASC", "timeStamp DESC"},
			
			{"sortDisplayName ASC, timeStamp DESC", "sortDisplayName DESC, timeStamp ASC"},
			{"sortDisplayName DESC, timeStamp DESC", "sortDisplayName ASC, timeStamp ASC"},
			{"sortSummary ASC, timeStamp DESC", "sortSummary DESC, timeStamp ASC"},
			{"sortSummary DESC, timeStamp DESC", "sortSummary ASC, timeStamp ASC"},
			
			{"Email.sortDisplayName ASC, timeStamp DESC", "Email.sortDisplayName DESC, timeStamp ASC"},
			{"Email.sortDisplayName DESC, timeStamp DESC", "Email.sortDisplayName ASC, timeStamp ASC"},
		};
		
		// Create some place to hold the results of the query
		JSONObject result = new JSONObject();

		// Each query gets done twice, once for older and once for newer messages.
		for(int i = 0; i < direction.length; i++) {
		
			SqlFind<Email> query = null;
			
			if(folder instanceof SyncableEmailFolder) {
			
				if(noFilter == false) {
					
					// Filtered queries join Email with Recipient, so the patterns can match either
					// the mail's summary or any recipient's display name. Parameters follow the
					// clause: folder id, then the cutoff values, then the first-word and
					// later-word patterns twice.
					final String baseWhere =
						  Sql.relationshipColumnName(FolderEntry.folderRelationship) + " = ? "
						+ "AND " + "invisible = 0 AND ";
					final String filterWhere =
						  " AND (Email.summary LIKE ? OR Email.summary LIKE ? "
						+ "OR Recipient.displayName LIKE ? OR Recipient.displayName LIKE ?)";
				
					String where = null;
					
					switch(sortOrder) {
					default:		// Timestamp
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId, msgTimestamp,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = getCutoffTime(sortOrder + 4, i);
						// Sender orders 2 and 3 use rows 6 and 7, whose sortDisplayName is
						// qualified with the Email alias used in this join. Trace for order 2,
						// sender ascending, with msg sorted under key M at time 500, going older:
						// (name = M AND timestamp < 500) OR name > M, ordered name ASC then
						// timeStamp DESC, so the first row is the next message down the list.
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					}
				} else {
					// Without a filter only Email rows are needed. The cutoff parameters are the
					// timestamp alone, or the name or summary, the timestamp and the same name or
					// summary again, matching the placeholders of the chosen cutoffTime row.
					final String where = Sql.relationshipColumnName(FolderEntry.folderRelationship) + " = ? AND invisible = 0 AND " + getCutoffTime(sortOrder, i);
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.all(Email.class)
							.where(where, folderId, msgTimestamp)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.all(Email.class)
							.where(where, folderId, msgSDName, msgTimestamp, msgSDName)
							.orderBy(order[sortOrder][i]);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.all(Email.class)
							.where(where, folderId, msgSummary, msgTimestamp, msgSummary)
							.orderBy(order[sortOrder][i]);
						break;
					}
				}
				
			} else if(folder instanceof InboxesEmailFolder) {
			
				if(noFilter == false) {
				
					// For All Inboxes with a filter, the filtered Email and Recipient join is
					// intersected with Email rows joined to folders of INBOX use, both cut off at
					// the same point, so only inbox messages that match the filter remain.
					final String baseWhere = "invisible = 0 AND ";
					final String filterWhere = " AND "
						+ "(Email.summary LIKE ? OR Email.summary LIKE ? "
						+ "OR Recipient.displayName LIKE ? "
						+ "OR Recipient.displayName LIKE ?)";
						
					String where = null;
					SqlFind<Email> emails;
					SqlFind<Email> emails2;

					switch(sortOrder) {
					default:		// Timestamp
						where = baseWhere + getCutoffTime(sortOrder, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msg.getTimeStamp(),
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msg.getTimeStamp()),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = baseWhere + getCutoffTime(sortOrder + 4, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msgSDName, msgTimestamp, msgSDName),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = baseWhere + getCutoffTime(sortOrder, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msgSummary, msgTimestamp, msgSummary),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder][i]);
						break;
					}
				} else {
				
					// Unfiltered All Inboxes joins the cut-off, ordered Email query with folders
					// of INBOX use.
					final String where = "invisible = 0 AND " + getCutoffTime(sortOrder, i);
					
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msg.getTimeStamp())
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msgSDName, msgTimestamp, msgSDName)
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msgSummary, msgTimestamp, msgSummary)
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					}
				}
			
			} else if(folder instanceof FlaggedEmailFolder) {
			
				if(noFilter == false) {
				
					// All Flagged keeps emails with bit 32 set (the setFlagged bit), bit 256 clear
					// (the deleted bit tested in emptyFolder), email = 1 and not invisible.
					final String baseWhere =
						  "(flags&32)!=0 AND (flags&256)=0 AND email = 1 AND invisible = 0 AND ";
					final String filterWhere =
						  " AND (Email.summary LIKE ? OR Email.summary LIKE ? OR Recipient.displayName LIKE ? "
						+ "OR Recipient.displayName LIKE ?)";
				
					String where = null;

					switch(sortOrder) {
					default:		// Timestamp
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgTimestamp,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = getCutoffTime(sortOrder + 4, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					}
				} else {
					final String where = "(flags&32)!=0 AND (flags&256)=0 AND email = 1 AND invisible = 0 AND " + getCutoffTime(sortOrder, i);
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.all(Email.class)
							.where(where, msgTimestamp)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.all(Email.class)
							.where(where, msgSDName, msgTimestamp, msgSDName)
							.orderBy(order[sortOrder][i]);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.all(Email.class)
							.where(where, msgSummary, msgTimestamp, msgSummary)
							.orderBy(order[sortOrder][i]);
						break;
					}
				}
			}
			
			// A folder of any other class has no query; both passes then report the end, and a
			// warning is logged.
			if(query == null) {
				result.put("end", true);
				result.put("id", "-1");
				logger.warning("getNextMessages: unexpected folder type " + folder.getClass().getName());
			}
			else {
				final Email adjacent = ActiveRecord.findFirst(query);
				// When no neighbor exists, end is set to true and id to -1. Both directions write
				// these same keys, so the result does not say which side ended.
				if(adjacent == null) {
					result.put("end", true);
					result.put("id", "-1");
				} else {
					result.put(direction[i], adjacent.toJSONObject());
				}
			}
		}
		

		return result;
	}
	
	/**
	 * Cutoff clauses for each sort order, older in column 0 and newer in column 1. Text orders
	 * compare the sort key first and fall back to the timestamp for equal keys, using three
	 * placeholders: key, timestamp, key. getCutoffTime replaces LOCALIZED_SORT_PATTERN.
	 */
	private static final String[][] cutoffTime =
	{
		{"timestamp < ?", "timestamp > ?"},
		{"timestamp > ?", "timestamp < ?"},
		{"((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortDisplayName > ? LOCALIZED_SORT_PATTERN)", "((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortDisplayName < ? LOCALIZED_SORT_PATTERN)"},
		{"((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortDisplayName < ? LOCALIZED_SORT_PATTERN)", "((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortDisplayName > ? LOCALIZED_SORT_PATTERN)"},
		{"((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortSummary > ? LOCALIZED_SORT_PATTERN)", "((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortSummary < ? LOCALIZED_SORT_PATTERN)"},
		{"((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortSummary < ? LOCALIZED_SORT_PATTERN)", "((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortSummary > ? LOCALIZED_SORT_PATTERN)"},
		{"((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR Email.sortDisplayName > ? LOCALIZED_SORT_PATTERN)", "((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR Email.sortDisplayName < ? LOCALIZED_SORT_PATTERN)"},
		{"((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR Email.sortDisplayName < ? LOCALIZED_SORT_PATTERN)", "((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR Email.sortDisplayName > ? LOCALIZED_SORT_PATTERN)",},
	};

	/**
	 * Substitutes MailFolderQueryHelper.LOCALIZED_SORT_STR for the placeholder. replaceAll treats
	 * its second argument as a replacement string, so a $ or a backslash in that value is
	 * interpreted rather than copied.
	 */
	private String getCutoffTime(final int sortOrder, final int i) {
		return cutoffTime[sortOrder][i].replaceAll("LOCALIZED_SORT_PATTERN", MailFolderQueryHelper.LOCALIZED_SORT_STR);
	}


	
	/**
	 * Answers with the message's folder, account, login and protocol. A message without a folder
	 * gets a missing-parameter error; an unknown message was already answered by getRecord.
	 */
	public void messageInfo(ServiceMessage message) throws JSONException, LSException {
		Email msg = getRecord(message, Email.class, "message");
		if(msg != null) {
			Folder fold = msg.getFolder();
			if(fold != null) {
				StringBuilder sb = new StringBuilder(128);
				sb.append('{');
				append(sb, "folder", ((EmailFolder)fold).getIdAsString(), false);
				EmailAccount acct = ((EmailFolder)fold).getAccount();
				if(acct != null) {
					append(sb, "account", acct.getIdAsString());
					append(sb, "login", acct.getOriginalLogin());
					EmailHost h = acct.getHost();
					if(h != null) {
						append(sb, "protocol", h.getProtocolName());
					}
				}
				sb.append('}');
				message.respond(sb.toString());
			} else {
				this.missing(message, "The message is not in a folder.");
			}
		}
	}
	
	/**
	 * Lists the role and display name of the recipients of the message whose id is given as a
	 * string.
	 */
	public void recipientList(ServiceMessage message) throws JSONException, ActiveRecordException, LSException {
		JSONObject in = message.getJSONPayload();
		String mid = in.optString("message");
		doListQueryNew(message, Sql.all(EmailRecipient.class)
				.where("com_belraria_pim_FolderEntry_id = ?", mid)
				.slices("role", "displayName"), 0);
	}
	
	/**
	 * Answers with a part's id, display name, uri and MIME type, built by hand.
	 */
	public void partDetail(ServiceMessage message) throws JSONException, LSException {
		Part part = getRecord(message, Part.class, "part");
		if(part != null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append('{');
			append(sb, "id", part.getIdAsString(), false);
			append(sb, "displayName", part.getDisplayName());
			append(sb, "uri", part.getUri());
			append(sb, "mimeType", part.getMimeType());
			sb.append('}');
			message.respond(sb.toString());
		}
	}
	
	/**
	 * Sets or clears one flag bit on a message; a missing value clears it. For the read bit 1, the
	 * folder's invisible column is written again and updateUnreadCount notifies the folder and
	 * smart folder watchers. Every call then refreshes all Email and EmailFolder watchers.
	 */
	public void setBit(ServiceMessage message, int bit) throws JSONException, LSException, ActiveRecordException {
		JSONObject in = message.getJSONPayload();
		Email msg = getRecord(message, in, Email.class, "message");
		Boolean bo = in.optBoolean("value");
		if(msg != null) {
			msg.setFlag(bit, bo);
			msg.update("flags");
			if(bit == 1) {
				Folder fold = msg.getFolder();
				if(fold != null) {
					fold.update("invisible");
						
					updateUnreadCount(((EmailFolder)fold));
				}
			}
			Database.notifyClassRefreshEvent(Email.class);

			Database.notifyClassRefreshEvent(EmailFolder.class);
			
			message.respondTrue();
		}
	}
	
	/**
	 * Bit values passed to setBit by the wrappers below: read 1, flagged 32, forwarded 16, replied
	 * 8.
	 */
	public void setRead(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 1);
	}
	
	public void setFlagged(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 32);
	}
	
	public void setForwarded(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 16);
	}
	
	public void setReplied(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 8);
	}
	
	/**
	 * A message marked in error is deleted outright, and its folder's watchers are told. Otherwise
	 * the message moves to the account's trash when one is usable and moveToTrash, which defaults
	 * to true, is not false; if not, it is marked deleted where it is. After a move, the unread
	 * notice goes to the message's new folder, the trash.
	 */
	public void setDeleted(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		
		JSONObject in = message.getJSONPayload();
		boolean toTrash = in.optBoolean("moveToTrash", true);
		Email msg = getRecord(message, in, Email.class, "message");
		
		if(msg != null) {
			
			if(msg.isError())
			{
				logger.info("Deleting email marked in error");
				EmailFolder fold = (EmailFolder) msg.getFolder();
				try
				{
					msg.delete();
				}
				catch (ActiveRecordException e)
				{
					logger.warning("could not delete email", e);
				}
				
				updateUnreadCount(fold);
			}
			else
			{			
				final EmailFolder trash = getDeletedMessagesFolder(msg);
				
				if(trash != null && toTrash) {
					logger.info("Moving email to trash folder");
					this.moveMessageToFolder(msg, trash);
				} else {
					logger.info("Marking email as deleted");
					this.setDeleted(msg);
				}
				
				updateUnreadCount((EmailFolder) msg.getFolder());
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * Marks every message not yet flagged deleted through setDeleted, which also tells the
	 * transport about each one, then notifies unread watchers once.
	 */
	public void emptyFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject in = message.getJSONPayload();
		EmailFolder folder = getRecord(message, in, EmailFolder.class, "folder");
		if(folder == null) {
			return;
		}
		
		// Mark all the not yet deleted messages in this folder as deleted
		List<Email> msgs = ActiveRecord.find(folder.getMessages()
			.sqlAll(Email.class)
			.where("(flags & 256) = 0")
		);
		for(Email msg : msgs) {
			setDeleted(msg);
		}
		
		updateUnreadCount(folder);
		
		message.respondTrue();
	}
	
	/**
	 * Returns null when the message is already in the trash or an outbox, or when its folder
	 * refuses moves to the trash; otherwise returns the account's trash folder.
	 */
	private EmailFolder getDeletedMessagesFolder(Email msg) throws ActiveRecordException {
		EmailFolder f = (EmailFolder)msg.getFolder();
		//	current folder is already a deleted messages or outbox folder
		if( f.getUse() == EmailFolder.Use.TRASH || f.getUse() == EmailFolder.Use.OUTBOX )
			return null;
		EmailAccount acct = f.getAccount();
		if(f.canMoveToTrash() == true) {
			return acct.getTrashFolder();
		}
		return null;
	}

	

	
	/**
	 * Marks the message deleted in its folder, then tells the account's transport unless the
	 * account syncs manually, in which case no transport is told here. Email and EmailFolder
	 * watchers are refreshed.
	 */
	private void setDeleted(Email msg) {
		final EmailFolder fold = (EmailFolder) msg.getFolder();
		fold.delete(msg);
		final EmailAccount account = fold.getAccount();
		if(account != null) {
			final MailTransport transport = transports.get(account.getId());
			if(transport != null && account.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY /* Only sync email if sync is enabled */ ) {
				transport.messageDeleted(fold, msg);
			}
		}

		Database.notifyClassRefreshEvent(Email.class);
		Database.notifyClassRefreshEvent(EmailFolder.class);
	}

	
	
	
	
	
	public static MailService getService() {
		return service;
	}
	
	/**
	 * Notification of type securityPolicyError naming the account whose provisioning failed.
	 */
	public void sendProvisionFailedNotification(EmailAccount account) {
		try {
			JSONObject message = new JSONObject();
			message.put("type", "securityPolicyError");
			message.put("account", account.getIdAsString());
			message.put("accountName", account.getName());
			sendNotification(message.toString());
		} catch (JSONException e) {
			logger.warning("MailService.sendProvisionFailedNotification", e);
		}					
	}

	/**
	 * Stores the failure reason, then sends a SyncLoginException notification marked outbound,
	 * with the outbox as target when there is one. The reason is the innermost cause's message: a
	 * SyncLoginException wrapping an exception whose message is timeout gives timeout.
	 */
	public void sendLoginFailedNotification(EmailAccount account, SyncLoginException ex) {
		setAccountLoginFailedReason(account, ex);
		
		try {
			JSONObject message = new JSONObject();
			message.put("type", "SyncLoginException");
			message.put("account", account.getIdAsString());
			message.put("accountDomain", account.getAccountDomain());
			message.put("accountName", account.getName());
			message.put("accountLogin", account.getLogin());
			String reason = ex.getMessage();
			for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
				reason = cause.getMessage();
			}
			message.put("reason", reason);
			message.put("inbound", false);
			message.put("outbound", true);
			EmailFolder folder = account.getOutbox();
			if (folder != null) 
				message.put("targetFolder", folder.getId());
			sendNotification(message.toString());
		} catch (JSONException e) {
			logger.warning("MailService.sendLoginFailedNotification", e);
		}
	}

	
	/**
	 * notifiers is only touched under the service lock. Senders iterate a copy, so a subscribe or
	 * unsubscribe during a send takes effect from the next send.
	 */
	private synchronized List<ServiceMessage> getNotifiers() { return new ArrayList<ServiceMessage>(notifiers); }
	private synchronized void addNotifiers(ServiceMessage msg) { notifiers.add(msg); }
	private synchronized void removeNotifiers(ServiceMessage msg) { notifiers.remove(msg); }
	
	/**
	 * Answers every subscriber with the same string; a failing response is logged, and the
	 * remaining subscribers still receive the string.
	 */
	public void sendNotification(String str) {
		for (ServiceMessage msg : getNotifiers()) {
			try {
				msg.respond(str);
			} catch (LSException e) {
				logger.warning("MailService.sendNotification()", e);
			}
		}
	}

	
	/**
	 * All Inboxes is visible only when more than one visible INBOX folder exists. Example: with
	 * two accounts the count is 2 and the folder is shown; after accountRemove hides one account's
	 * folders the count is 1 and the folder is hidden. The folder is written only when its state
	 * must change.
	 */
	private void checkShowInboxes() throws ActiveRecordException {
		int count = ActiveRecord.count(
				Sql.all(EmailFolder.class)
				.where("use = ? AND invisible = ?", EmailFolder.Use.INBOX.ordinal(), false)
		);
		EmailFolder inboxes = ActiveRecord.findFirst(
				Sql.all(EmailFolder.class)
					.where("use = ?", EmailFolder.Use.ALLINBOXES.ordinal())
		);
		if (inboxes != null) {
			if ((count > 1) && (inboxes.isInvisible())) {
				updateInvisible(inboxes, false);
			} else if ((count<=1)&&(!inboxes.isInvisible())) {
				updateInvisible(inboxes, true);
			}
		}
	}

	/**
	 * Lookup by account id that never creates a transport; the Account overload converts the
	 * account to its id.
	 */
	public MailTransport getTransport(Long accountId) {
		return transports.get(accountId);
	}

	public MailTransport getTransport(Account account) {
		return getTransport(Long.valueOf(account.getId()));
	}

	/**
	 * Finds the transport of the folder's account. For outboxes it then tries the linked incoming
	 * account's transport. Returns null when neither has one.
	 */
	public MailTransport getTransport(EmailFolder folder) throws ActiveRecordException {
		EmailAccount account = folder.getAccount();
		if (account != null) {
			MailTransport t = transports.get(account.getId());
			if (t != null) {
				return t;
			}
		}
		// an outbox may belong to an outgoing account; fall back to its incoming account
		if (account != null && folder.getUse() == EmailFolder.Use.OUTBOX) {
			account = account.getLinkedIncomingAccount();
			if (account != null) {
				MailTransport t = transports.get(account.getId());
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Walks from part to message to folder and returns null at the first missing link.
	 */
	public MailTransport getTransport(Message msg) throws ActiveRecordException {
		EmailFolder folder = (EmailFolder) msg.getFolder();
		if (folder != null) {
			return getTransport(folder);
		}
		return null;
	}

	public MailTransport getTransport(Part part) throws ActiveRecordException {
		Message msg = part.getMessage();
		if (msg != null) {
			return getTransport(msg);
		}
		return null;
	}

	/**
	 * Returns the first transport that offers directory lookups. HashMap iteration order is
	 * unspecified, so when several transports qualify, which one is returned is not fixed.
	 */
	public MailTransport getDefaultDirectoryTransport() {
		for (MailTransport t : transports.values()) {
			if (t.hasDirectory()) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Writes only the invisible column and refreshes all EmailFolder watchers.
	 */
	private void updateInvisible(EmailFolder folder, boolean invisible) throws ActiveRecordException {
		folder.setInvisible(invisible);
		folder.update(new String[] { "invisible" });
		Database.notifyClassRefreshEvent(EmailFolder.class);
	}
	
	/**
	 * Each of these helpers sends one error response with a fixed code and a message naming the
	 * parameter or id.
	 */
	private void notFound(ServiceMessage message, String type, String id) throws LSException {
		message.respondError(OBJECT_NOT_FOUND, "The " + type + " with id " + id + " could not be found.");
	}

	private void missing(ServiceMessage message, String type) throws LSException {
		message.respondError(MISSING_PARAMETER, "No " + type + " id was specified.");
	}

	private void badId(ServiceMessage message, String id) throws LSException {
		message.respondError(ILLEGAL_PARAMETER, "The id \"" + id + "\" is not a Long");
	}

	private void badParameter(ServiceMessage message, String value) throws LSException {
		message.respondError(ILLEGAL_PARAMETER, value);
	}

	private void unknownHost(ServiceMessage message, String login) throws LSException {
		message.respondError(UNKNOWN_HOST, "The host is unknown: "+ login);
	}

	private void exception(ServiceMessage message, Exception e) throws LSException {
		message.respondError(INTERNAL_ERROR, e.getMessage());
	}

	/**
	 * Uses the string code AcctMgr_Acct_Already_Exists instead of one of the numeric codes.
	 */
	private void accountExists(ServiceMessage message) throws LSException {
		message.respondError("AcctMgr_Acct_Already_Exists", "There is already an account with that name.");
	}

	/**
	 * Any RuntimeException, such as the NumberFormatException from a non-numeric message id, is
	 * logged and answered as not found.
	 */
	public void messageDetail(ServiceMessage message) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");
		try {
			messageDetail(message, true);
		} catch (RuntimeException e) {
			logger.warning("MailService.messageDetail", e);
			notFound(message, "Email", mid);
		}
	}

	/**
	 * Answers with the full message: recipients, attachments split into regular and inline ones,
	 * folder and account, body file paths, meeting details and neighbors. An envelope still stored
	 * on the message is parsed first, and watchers are refreshed. When the body file is missing
	 * and loadMessage is true, the transport is asked to load the body, and
	 * MessageBodyPartListener then calls this method again with false, sending a second, complete
	 * response on the same request. Passing false there stops any further load.
	 */
	public void messageDetail(ServiceMessage message, boolean loadMessage) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		
		String mid = msgParams.optString("message");
		String folderFilter = msgParams.optString("folderFilter");
		String listFolderId = msgParams.optString("folder", null);

		Email msg = ActiveRecord.findById(Email.class, Long.parseLong(mid));
		if (msg == null) {
			notFound(message, "Email", mid);
			return;
		}

		// Hasn't finished parsing the envelope yet
		String envelope = msg.getEnvelope();
		if (envelope != null) {
			ImapEnvelopeParser.finishParseEnvelope(msg, envelope);
			onMailChanged(msg);
		}
		
		// The JSON starts with the recipients key, so every later append uses its default leading
		// comma.
		StringBuilder sb = new StringBuilder(8192);
		
		sb.append("{\"recipients\": ");
		ActiveRecord.findAsArrayIntoStringBuilder(sb, Sql.all(EmailRecipient.class)
				.where("com_belraria_pim_FolderEntry_id = ?", mid)
				.slices("role", "displayName", "address")
		);

		List<ActiveRecordSlice> attachmentSlices = ActiveRecord.find(Sql.all(Part.class)
				.where("com_belraria_pim_FolderEntry_id = ? AND displayName NOTNULL", mid)
				.slices("displayName", "size", "sizeLoaded", "uri", "mimeType", "contentId")
		);

		JSONArray attachmentArray = new JSONArray();
		JSONArray inlineAttachmentArray = new JSONArray();
		// A part is inline when it has a non-blank content id, some bytes loaded, and is a picture
		// by MIME type or file suffix. Example: image/png with content id img1 and 2048 bytes
		// loaded goes to inlineAttachments with contentId and sizeLoaded; the same image with 0
		// bytes loaded is listed as a regular attachment. A uri whose file is gone is sent as
		// empty.
		for (ActiveRecordSlice slice : attachmentSlices) {
			JSONObject attachment = new JSONObject();
			String contentId = (String)slice.getField("contentId");
			int sizeLoaded = (Integer)slice.getField("sizeLoaded");
			String displayName = (String)slice.getField("displayName");
			String mimeType = (String)slice.getField("mimeType");
			attachment.put("id", slice.getId());
			attachment.put("displayName", displayName);
			attachment.put("size", slice.getField("size"));
			attachment.put("mimeType", mimeType);
			String uri = (String)slice.getField("uri");
			if ((uri != null) && (uri.length() > 0) && !new File(uri).exists()) {
				attachment.put("uri", "");
			}else {
				attachment.put("uri", uri);
			}
			boolean isPicture = (mimeType !=null && mimeType.toLowerCase().startsWith("image"))||EmailUtils.hasPictureSuffix(displayName);
			if (contentId != null && contentId.trim().length() > 0 && 0 < sizeLoaded && isPicture) {
				if (contentId != null && contentId.trim().length()>0 && sizeLoaded >0) {
					attachment.put("contentId", contentId);
					attachment.put("sizeLoaded", sizeLoaded);
					inlineAttachmentArray.put(attachment);
				}
			} else {
				attachmentArray.put(attachment);
			}
			
		}
		sb.append(", \"attachments\": ");
		sb.append(attachmentArray);
		sb.append(", \"inlineAttachments\": ");
		sb.append(inlineAttachmentArray);

		EasEvent ev = null;

		if (msg != null) {	
			
			if (msg.isMeetingRequest() == true) {
				ev = msg.getEvent();
			}
			
			// The account shown is the linked incoming account when the folder's account has one,
			// so outbox messages report the same account as the inbox.
			EmailAccount acct = null;
			EmailFolder folder = (EmailFolder)msg.getFolder();
			boolean isDraft = folder != null && folder.getUse() == EmailFolder.Use.DRAFTS;
			if (folder != null) {
				acct = folder.getAccount();
				append(sb, "folder", folder.getIdAsString());
			}

			if (acct != null) {
				EmailAccount inAcc = acct.getLinkedIncomingAccount();
				if (inAcc != null) {
					acct = inAcc;
				}
				
				append(sb, "account", acct.getIdAsString());
				append(sb, "login", acct.getOriginalLogin());

				EmailHost h = acct.getHost();
				if (h != null) {
					append(sb, "protocol", h.getProtocolName());
				}
			} else {
				logger.warning("Cannot get account ID for message "+mid);
			}
			
			File text = msg.getTextReader().getFile();
			if (text != null && text.exists()) {
				HtmlEmail html = new HtmlEmail(msg, text);
				File htmlFile = html.generateHtml();
				append(sb, "textURI", htmlFile.getAbsolutePath());
				File msgTextFile = html.getTruncatedMessageHtml();
				append(sb, "text", msgTextFile.getAbsolutePath());
				append(sb, "isFullyLoaded", "true");
			} else {
				// Without a body file, the reply carries the placeholder text ... and
				// isFullyLoaded false.
				boolean loaded = false;
				append(sb, "text", (loaded)?"":"...");
				append(sb, "isFullyLoaded", (loaded)?"true":"false");
				if (loadMessage) {
					MailTransport transport = getTransport(msg);
					if (transport != null) {
						transport.loadMessageBody(msg, new MessageBodyPartListener(message));
					}
				}
			}

			String displayName = msg.getDisplayName();
			// For outbox messages the display name built by addRecipients lists the to recipients,
			// so the name of the first From address is shown instead.
			if (folder != null && folder.getUse() == EmailFolder.Use.OUTBOX) {
				//find the From address for display
				List<Recipient> from = msg.getFromAddressList();
				if (from.size() > 0)  {
					displayName = from.get(0).getDisplayName();
				}
			}
			
			append(sb, "displayName", displayName);
			append(sb, "timeStamp", msg.getTimeStamp());
			append(sb, "priority", msg.getPriority());
			append(sb, "flags", msg.getFlags());
			append(sb, "summary", msg.getSummary());
			append(sb, "id", msg.getId());
			append(sb, "messageId", msg.getMessageId());
			append(sb, "isHtml", msg.isHtml());

			// Meeting details come from the linked calendar event when there is one; otherwise
			// from the start, end, location and busyStatus in the message's extra details JSON.
			if(ev != null)
			{
				append(sb, "busyStatus", Integer.valueOf(ev.getBusyStatus()));
				append(sb, "where", ev.location);
				append(sb, "when",PalmCalendarEventDetailsDataFormatter.formatEventDuration(ev.startTimestamp, ev.endTimestamp));
				append(sb, "whenStart", ev.startTimestamp);
				append(sb, "whenEnd", ev.endTimestamp);
			}
			else if (msg.isMeetingRequest()==true && ev == null && msg.getExtraDetails() != null) {
				final JSONObject mtgInfo = new JSONObject(msg.getExtraDetails());
				final long start = mtgInfo.optLong("start");
				final long end = mtgInfo.optLong("end");
				final String location = mtgInfo.optString("location");
				final int busyStatus = mtgInfo.optInt("busyStatus");
				append(sb, "busyStatus", Integer.valueOf(busyStatus));
				append(sb, "where", location);
				append(sb, "when",PalmCalendarEventDetailsDataFormatter.formatEventDuration(start, end));
				append(sb, "whenStart", start);
				append(sb, "whenEnd", end);				
			}

			// Drafts get no neighbors. listFolderId, when given, names the folder the client is
			// listing, such as a smart folder, so the neighbors follow that list.
			if (!isDraft) {
				EmailFolder listFolder = folder;
				if (listFolderId != null) {
					listFolder = ActiveRecord.findById(EmailFolder.class, Long.parseLong(listFolderId));
				}
				append(sb, "nextMessages", getNextMessages(msg, listFolder, folderFilter));
			}
			sb.append('}');

			message.respond(sb.toString());
		} else {
			notFound(message, "Email", mid);
		}
	}

	/**
	 * Answers with the path of the truncated HTML body, or with an error code when the body file
	 * does not exist.
	 */
	public void messageFileText(ServiceMessage message) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");

		Email msg = ActiveRecord.findById(Email.class, Long.parseLong(mid));

		if (msg == null) {
			notFound(message, "Email", mid);
			return;
		}

		File text = msg.getTextReader().getFile();
		if (text != null && text.exists()) {
			HtmlEmail html = new HtmlEmail(msg, text);

			File msgText = html.getTruncatedMessageHtml();
			
			StringBuilder sb = new StringBuilder();
			sb.append("{\"text\":");
			// The path is written without escaping, unlike values written through append.
			sb.append("\"").append(msgText.getAbsolutePath()).append("\"");
			sb.append("}");
			message.respond(sb.toString());
		} else {
			message.respondErrorCode("file doesn't exist");
		}
	}

	/**
	 * Counts distinct visible unread messages (read bit 1 clear) in the folder whose display name,
	 * summary or any recipient's display name matches either filter pattern. The inner DISTINCT
	 * keeps a message with several matching recipients from being counted more than once. The six
	 * pattern parameters alternate first-word and later-word patterns for the three columns.
	 */
	private int getFilteredMessagesUnreadCount(long folderId, String filter) throws ActiveRecordException {
		String sql = "SELECT COUNT(*) AS count FROM (" +
				"SELECT distinct a.id FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
				"WHERE +com_belraria_accounts_ActiveRecordFolder_id =? AND a.invisible=0 AND (a.flags & (1<<0)) = 0 AND (a.displayName LIKE ? OR a.displayName LIKE ? OR a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?)" +
				")";
		CountQueryHelper handler = new CountQueryHelper(sql);
		String firstWordFilterExp = getFirstWordFilterExpression(filter);
		String regWordFilterExp = getRegularWordFilterExpression(filter);
		ActiveRecord.executeSqlQuery(handler, handler.getQuery(),folderId, 
				firstWordFilterExp, regWordFilterExp, firstWordFilterExp, regWordFilterExp, 
				firstWordFilterExp, regWordFilterExp);
		return handler.getCountResult();
    }
	
	/**
	 * Answers sync details for three kinds of folder. A syncable folder gets one entry with sync
	 * type, last sync time, status, failure reason, login and visible message count. All Inboxes
	 * gets one entry per INBOX folder plus a last entry holding the totals. A local folder gets
	 * only counts. With messagesFilter, unreadCount is the filtered unread count. Folders of other
	 * classes get no answer here.
	 */
	public void folderStatus(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// get the folder specified
		EmailFolder ff = getRecord(message, EmailFolder.class, "folder");
    	JSONObject msgParams = message.getJSONPayload();
    	
    	long folderId = msgParams.getLong("folder");
    	String messagesFilter = msgParams.optString("messagesFilter",null);
    	
		// requested a folder, but it doesn't exist
		if (ff == null) {
			notFound(message, "folder", msgParams.optString("folder"));
			
		} else if (ff instanceof SyncableEmailFolder){
			// its a syncable folder
			SyncableEmailFolder f = (SyncableEmailFolder) ff;
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			cnt = ActiveRecord.count(f.folderEntries.sqlAll(Email.class).where("invisible = ?", false));
			sb.append("{\"folders\":[{");
			append(sb, "syncType", Integer.valueOf(f.getSyncType()), false);
			append(sb, "lastSyncTime", Long.valueOf(f.getLastSyncTimeMillis()));
			// For sync type 2, nextSyncTime is the number of seconds left until last sync time
			// plus the frequency, using the account's frequency when the folder has an account.
			// Example: last sync at 0 ms, frequency 15 minutes, now 330000 ms gives 900000 minus
			// 330000, which is 570000 ms, reported as 570. An overdue sync reports 0.
			if (f.getSyncType() == 2) {
				EmailAccount acct = f.getAccount();
				long syncFreq = (acct != null) ? (long) acct.getSyncFrequencyMins() : f.getSyncFrequencyMins();
				long schedTime = (f.getLastSyncTimeMillis() + (syncFreq * 60 * 1000));
				long msToSync =  schedTime - System.currentTimeMillis();
				if (msToSync < 0) {
					msToSync = 0;
				}
				append(sb, "nextSyncTime", Long.valueOf(msToSync/ONE_SECOND_IN_MILLIS));
			}
			append(sb, "syncStatus", Integer.valueOf(getSyncStatus(f)));
			append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
			append(sb, "accountLogin", f.getAccount().getLogin());
			append(sb, "totalCount", Integer.valueOf(cnt));
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}
			sb.append("}]}");
	
			message.respond(sb.toString());
		} else if (ff instanceof InboxesEmailFolder) {
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			int unreadCnt =0;
			List<EmailFolder> inboxes = ActiveRecord.find(Sql.all(EmailFolder.class)
					.where("use = ?", EmailFolder.Use.INBOX.ordinal())
			);
			sb.append("{\"folders\":[");
			for (EmailFolder emailfolder : inboxes) {
				SyncableEmailFolder f = (SyncableEmailFolder)ActiveRecord.findById(EmailFolder.class, emailfolder.getId());
				// With a filter only unread counts are summed and totalCount stays 0; without one,
				// each inbox's entry count is added to the total.
				if ((messagesFilter != null) && (messagesFilter.length() != 0)) {
					unreadCnt = unreadCnt + getFilteredMessagesUnreadCount(emailfolder.getId(), messagesFilter);
				} else {
					cnt += f.folderEntries.countAll();
				}
				
				sb.append('{');
				append(sb, "syncType", Integer.valueOf(f.getSyncType()), false);
				append(sb, "lastSyncTime", Long.valueOf(f.getLastSyncTimeMillis()));
				if (f.getSyncType() == 2) {
					EmailAccount acct = f.getAccount();
					long syncFreq = (acct != null) ? (long) acct.getSyncFrequencyMins() : f.getSyncFrequencyMins();
					long schedTime = (f.getLastSyncTimeMillis() + (syncFreq * 60 * 1000));
					long msToSync =  schedTime - System.currentTimeMillis();
					if (msToSync < 0) {
						msToSync = 0;
					}
					append(sb, "nextSyncTime", Long.valueOf(msToSync/ONE_SECOND_IN_MILLIS));
				}
				append(sb, "syncStatus", Integer.valueOf(getSyncStatus(f)));
				append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
				EmailAccount account = f.getAccount();
				if (account != null) {
					append(sb, "accountName", account.getName());
					append(sb, "domain", account.getAccountDomain());
					append(sb, "account", account.getIdAsString());
				}
				sb.append("},");
			}
			sb.append('{');
			append(sb, "totalCount", Integer.valueOf(cnt), false);
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}	
			sb.append("}]}");
		
			message.respond(sb.toString());
		} else if (ff instanceof LocalEmailFolder){
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			cnt = ActiveRecord.count(ff.folderEntries.sqlAll(Email.class).where("invisible = ?", false));
			sb.append("{\"folders\":[");
			sb.append('{');
			append(sb, "totalCount", Integer.valueOf(cnt),false);
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}	
			sb.append("}]}");
		
			message.respond(sb.toString());
		}
	}

	/**
	 * Folders without a recorded status report FOLDER_STATUS_DEFAULT.
	 */
	public int getSyncStatus(Folder f) {
		Integer status = folderStatus.get(f.getId());
		if (status == null) {
			return FOLDER_STATUS_DEFAULT;
		}
		return status.intValue();
	}
	
	/**
	 * Shorthand that always writes the leading comma.
	 */
	public static void append(StringBuilder sb, String name, Object value) {
		append(sb, name, value, true);
	}
	
	/**
	 * Appends ,"name":value. Strings are quoted and escaped with JSONObject.quote. Longs are
	 * quoted too, so ids appear as strings. Other values, including Integer, Boolean, JSON objects
	 * and null, are written in their text form. Example: 42L gives ,"id":"42" and Integer 42 gives
	 * ,"id":42. Names are not escaped. Pass comma false for the first field after a brace.
	 */
	public static void append(StringBuilder sb, String name, Object value, boolean comma) {
		if (comma) {
			sb.append(',');
		}
		if (value instanceof String) {
			value = JSONObject.quote((String)value);
		} else if (value instanceof Long) {
			value = JSONObject.quote(value.toString());
		}
		sb.append('"');
		sb.append(name);
		sb.append("\":");				
		sb.append(value);
	}

	/**
	 * Get the record specified from the payload of the given service message.
	 * This method checks for errors and will send the appropriate error back
	 * to the caller.
	 * @param message				The service message
	 * @param cl				    The class of the record
	 * @param param				    Payload parameter name holding the record id
	 * @return					The record object specified (null on error)					
	 * @throws JSONException
	 * @throws LSException
	 */
	<T extends ActiveRecordBase> T getRecord(final ServiceMessage  message,
			final Class<T> cl,
			final String param) throws JSONException, LSException {
		// Reads the parameter from the request's own payload.
		return getRecord(message, message.getJSONPayload(), cl, param);
	}

	<T extends ActiveRecordBase> T  getRecord(final ServiceMessage  message,
			final JSONObject  params,
			final Class<T> cl,
			final String param) throws LSException {
		// Every failure is answered once and returns null: a missing parameter gives
		// MISSING_PARAMETER, a non-numeric id ILLEGAL_PARAMETER, a database error INTERNAL_ERROR,
		// and an unknown id OBJECT_NOT_FOUND naming the parameter. Callers therefore only need to
		// return when the result is null.
		String id = null;
		try {
			id = params.getString(param);
			try { 
				T record = ActiveRecord.findById(cl, Long.parseLong(id));
				if (record == null) {
					notFound(message, param, id);
					return null;
				}
				return record;
			} catch (NumberFormatException e1) { 
				badId(message, id);
				return null;
			} catch (ActiveRecordException e) {
				exception(message, e);
				return null;
			}
		} catch (JSONException e) { 
			missing(message, param);
			return null;
		}
	}

    /**
     * Asks the accounts service to delete the account for service EMAIL and answers true without
     * waiting for that service.
     */
    public void accountDelete(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        EmailAccount a = getRecord(message, EmailAccount.class, "account");
        if(a != null)
        {
            sendMessage("palm://com.belraria.accounts/deleteAccount", "{\"accountId\": \""+a.getIdAsString()+"\", \"service\":\"EMAIL\"}", null);
        }
        message.respondTrue();
    }

    /**
     * Removal steps, in order: shut down and drop the transport, report a pending sync stop, hide
     * all of the account's folders in one batch, check All Inboxes visibility again, refresh
     * account and folder watchers, then remove the account's security policy. No records are
     * deleted here.
     */
    public void accountRemove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters
         *  accountId
         */

        EmailAccount a = getRecord(message, EmailAccount.class, "accountId");
        if(a != null)
        {
            // stop sync and remove transport
            shutdownTransport(a, true);

            onSyncStopped(a);

            // hide folders
            Batch b = new Batch();
            List<EmailFolder> folders = ActiveRecord.find(a.getFolder().sqlAll(EmailFolder.class));
            for(EmailFolder emailFolder: folders)
            {
                emailFolder.setInvisible(true);
                emailFolder.update(b, new String[]{"invisible"});
            }
            b.execute();

            checkShowInboxes();

            Database.notifyClassRefreshEvent(EmailAccount.class);
            Database.notifyClassRefreshEvent(EmailFolder.class);

            removeSecurityPolicy(a.policyData);
        }

        message.respondTrue();
    }

    /**
     * With removeTransport false the shut-down transport stays in the map, so later lookups and
     * getOrCreateTransport return it; with true, the next getOrCreateTransport builds a new one.
     */
    private void shutdownTransport(EmailAccount a, boolean removeTransport) {
        MailTransport transport = transports.get(a.getId());
        if(transport != null)
        {
            transport.shutdown();
            if (removeTransport) {
                transports.remove(Long.valueOf(a.getId()));
            }
        }
    }

    /**
     * Syncs an account, first creating its transport if needed; a new transport is given the last
     * connection state.
     */
    public void accountSync(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters 
         *  account
         */
        EmailAccount account = getRecord(message, EmailAccount.class, "account");
        if(account != null)
        {
            MailTransport transport = getOrCreateTransport(account, true);
            if(transport != null)
            {
                transport.syncAccount();
                message.respondTrue();
            }
            else
            {
                message.respondError("ErrorGenericInvalidParameter", "Failed to find mail transport for account.");    
            }
        }
        else
        {
            message.respondError("ErrorGenericInvalidParameter", "Failed to find email account.");
        }
    }  

    /**
     * optString returns an empty string when email is missing, so email is never null here. An
     * address shorter than 2 characters or an empty password is refused with code 1, and an
     * existing account with code 5; otherwise AccountWizard takes the request.
     */
    public void accountWizard(ServiceMessage message) throws JSONException, LSException
    {
        
        JSONObject msgParams = message.getJSONPayload();
        String email = msgParams.optString("email").trim();
        String password = msgParams.optString("password");
            
        if(email == null || email.length() < 2 || password == null || password.length() < 1)
           {
            message.respondError("1", "Error: username or password not provided");
           }
           else
           {
               // check if they're trying to add an existing account with the wizard
            if(EmailAccount.exists(email))
               {
                   message.respondError("5", "Error: account already exists");
                return;
               }
            
               AccountWizard a = new AccountWizard(this);
               // determine account settings to see if gmail or other special type of account
               a.determineAccountSettings(message, email, password);
               return;
          }
            
    }

    /**
     * Parallel arrays: a matching account type domain at index i selects the definition whose
     * emailSuffix matches the suffix at index i.
     */
    private String specialDomains[] = { "gmail", "yahoo" };
    private String specialEmailSuffix[] = { "gmail.com", "yahoo.com" };

    /**
     * Builds an email account from stored credentials. The definition is found from the login
     * address; failing that, an account type whose domain is one of specialDomains selects a
     * definition by suffix and records that domain. With no definition the request is answered
     * unknown host, and a null result from buildAccount means the account already exists.
     * Otherwise All Inboxes visibility is checked, account watchers are refreshed and the request
     * is handed to validation.
     */
    public void accountCreateFromCredentials(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        /* parameters:
         *  credentialsId
         *  accountTypeId
         */

        JSONObject msgParams = message.getJSONPayload();

        Long cid = msgParams.optLong("credentialsId");

        Credentials c = ActiveRecord.findById(Credentials.class, cid);
        String domain = null;
        if(c == null)
        {
            logger.warning("accountCreateFromCredentials: credentials not found");
            notFound(message, "Credentials", cid.toString());
            return;
        }

        String login = c.getLogin();
        EmailAccountDefinition a = EmailAccountDefinition.findAccountFromEmailAddress(login);
        if(a == null) {
            long accountTypeId = msgParams.getLong("accountTypeId");
            AccountType accountType = ActiveRecord.findById(AccountType.class, accountTypeId);
            if(accountType != null) { // hack to manually handle gmail and yahoo
                for(int i=0; i < specialDomains.length; i++) {
                    if(accountType.getDomain().equals(specialDomains[i])) {
                        a = ActiveRecord.findFirst(Sql.all(EmailAccountDefinition.class).where("emailSuffix LIKE ?", specialEmailSuffix[i]));
                        domain = specialDomains[i];
                        logger.info("accountCreateFromCredentials: using special domain: " + specialDomains[i]);
                        break;
                    }
                }
            }
        }

        if(a == null) 
        {
            logger.warning("accountCreateFromCredentials: EmailAccountDefinition not found");
            unknownHost(message, login);
            return;
        }

        EmailAccount account = a.buildAccount(login, c, c, defaultSignature);

        if(account == null)
        {
            accountExists(message);
            return;
        }


        checkShowInboxes();

        Database.notifyClassRefreshEvent(EmailAccount.class);
        
        authenticate(message, account, false, domain);
    }

    /**
     * Uses the incoming account when an outgoing one is named. MailPasswordAuthenticator receives
     * the request and both passwords and carries out the check.
     */
    public void authenticate(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {
        JSONObject msgParams = message.getJSONPayload();

        Long acctId = msgParams.getLong("account");
        String password = msgParams.getString("password");
        String smtpPassword = msgParams.optString("smtpPassword", null);
        
        EmailAccount account = getRecord(message, EmailAccount.class, "account");
        if(!account.isIncoming()) { // use the incoming account linked to an outgoing one
            account = account.getLinkedIncomingAccount();
        }
        if(account == null) 
        {
            notFound(message, "Account", String.valueOf(acctId));
            return;
        }

            MailPasswordAuthenticator authenticator = new MailPasswordAuthenticator(this, message, account, password, smtpPassword);
            authenticator.authenticate();
    }

    /**
     * Validates a new account with its stored password. The settings always name protocol IMAP, so
     * getAuthenticatorFromProtocol returns an ImapAuthenticator. The listener is given the
     * authenticator before validate starts.
     */
    private void authenticate(ServiceMessage message, EmailAccount account, boolean setupRelatedAccounts, String domain)
    {
        EmailHost host           = account.getHost();
        Boolean ssl              = account.isUseSsl();

        MailServiceValidationListener validationListener =
            new MailServiceValidationListener(this, message, account, account.getPassword(), false);

        String authToken = AccountManager.getAuthToken(account);

        ProtocolSettings protocolSettings = new ProtocolSettings(account.getName(), host.getHostName(),
                "IMAP", domain, host.getPort(ssl), ssl, account.isUseTls(), 0, account.getLogin(), account.getLogin(), account.getPassword(), authToken, account.getPolicyKey(), account.getProtocolVersion());

        MailAuthenticator authenticator = getAuthenticatorFromProtocol(validationListener, protocolSettings);

        validationListener.setAuthenticator(authenticator);

        authenticator.validate();
    }

    /**
     * Maps a protocol name to its authenticator: YAHOO uses the IMAP authenticator, and any
     * unknown name returns null. The POP authenticator is the only one built without the service.
     */
    MailAuthenticator getAuthenticatorFromProtocol(ValidationListener validationListener, ProtocolSettings protocolSettings) {
        MailAuthenticator authenticator = null;
        String protocol = protocolSettings.getProtocol();

        if(protocol.equals("IMAP") || protocol.equals("YAHOO")) {
            authenticator = new ImapAuthenticator(validationListener, protocolSettings, this);
        }
        else if(protocol.equals("EAS")) {
            authenticator = new EasAuthenticator(validationListener, protocolSettings, this);
        }
        else if(protocol.equals("POP3")) {
            authenticator = new PopAuthenticator(validationListener, protocolSettings);
        } 
        else if(protocol.equals("SMTP")) {
            authenticator = new SmtpAuthenticator(validationListener, protocolSettings, this);
        }
        return authenticator;
    }

    
    /**
     * Creates definitions, credentials and the account from validated settings, then starts the
     * account's transport. Returns false for an unsupported incoming protocol, when buildAccount
     * returns null, or when no transport can be created. Definitions and credentials are saved in
     * one batch before the account is built. Non-EAS accounts also ask the accounts service to set
     * up related accounts with the given password.
     */
    public boolean CreateAccountFromSettings(ProtocolSettings in, ProtocolSettings out, String rootFolder, String password)
        throws ActiveRecordException, LSException {
        IncomingAccountDefinition iDef = null;
        SmtpAccountDefinition oDef = null;
        EmailAccountDefinition acct = null;
        Batch b = new Batch();
        boolean inSSL  = in.getSSL();

        if(in.getProtocol().equals("POP3")) {
            iDef = (IncomingAccountDefinition) new PopAccountDefinition(in.getServer());
        } else if(in.getProtocol().equals("IMAP") || in.getProtocol().equals("YAHOO")) {
            iDef = (IncomingAccountDefinition) new ImapAccountDefinition(in.getServer());
        } else if(in.getProtocol().equals("EAS")) {
            iDef = new EasAccountDefinition(in.getServer(), "");
        } else {
            return false;
        }
        iDef.setPort(inSSL, in.getPort());
        iDef.setSslParameters(inSSL, inSSL);
        iDef.setSsl(inSSL);
        iDef.setTls(in.getTLS());
        // Without a given domain, later checks override earlier ones: the domain is inferred from
        // the address, then replaced by the definition's default name, then by gmail for gmail or
        // googlemail servers, then by yahoo for yahoo addresses. Example: an address at yahoo.com
        // ends as yahoo whatever the server. The result is lowercased.
        String domain = in.getDomain();
        if (domain == null) {
        	domain = AccountType.inferDomainFromEmailAddress(in.getEmail());
        		EmailAccountDefinition def = EmailAccountDefinition.findAccountFromEmailAddress(in.getEmail()); 
        		if (def != null) {
        			domain = def.defaultName;
        		}
        		if ((in.getServer().contains("gmail.com")) || (in.getServer().contains("googlemail.com")))
        			domain = "gmail";
        		if (AccountWizard.isYahooDomain(in.getEmail().substring(in.getEmail().lastIndexOf("@") + 1)))
        			domain = "yahoo";
        }
        domain = domain.toLowerCase();
        // Incoming credentials for the same login and domain are reused with the new password;
        // outgoing credentials are always created new.
        Credentials iCred = ActiveRecord.findFirst(Sql.all(Credentials.class).where("login = ? AND accountDomain = ?",
        		in.getUsername(), domain));
        if (iCred == null)
        	iCred = new Credentials(in.getUsername(), in.getPassword(), domain);
        else iCred.setPassword(in.getPassword());
        Credentials oCred = null;
        if(out != null) {
            oCred = new Credentials(out.getUsername(), out.getPassword(), domain);
            oDef = new SmtpAccountDefinition(out.getServer());
            oDef.setPort(out.getSSL(), out.getPort());
            oDef.setSslParameters(out.getSSL(), out.getSSL());
            oDef.setSsl(out.getSSL());
            oDef.setTls(out.getTLS());
        }
        EmailAccountDefinition ead = new EmailAccountDefinition(in.getEmail(), iDef, oDef, false, gmailLocalized);
        iDef.save(b);
        if(oDef != null)
            oDef.save(b);
        ead.save(b);
        
        iCred.save(b);
        if(oCred != null)
            oCred.save(b);
        
        if(acct != null) {
            acct.save(b);
        }
        
        b.execute();

        EmailAccount account = ead.buildAccount(in.getEmail(), iCred, oCred, 
                                            defaultSignature);
        if(account == null) {
            return false;
        }

        // The real name is taken from the singleton account's login when that account has one, and
        // a root folder is stored only when it is longer than 2 characters.
        Account localAcct = SingletonAccount.get();
        if (localAcct != null && localAcct.getLogin() != null) {
            account.setRealName(localAcct.getLogin().toString());        	
        }
        if (rootFolder != null && rootFolder.length() > 2)
        	account.setRoot(rootFolder);
        account.save();

        Database.notifyClassRefreshEvent(EmailAccount.class);

        MailTransport transport = getOrCreateTransport(account, true);
        if (transport == null)
        	return false;
        transport.syncAccount(); // sync account
        if (!in.getProtocol().equals("EAS")) {
            setupRelatedAccounts(account, password);
        }
        checkShowInboxes();
        return true;
    }    
    
    /**
     * Sends the account id, the service type and the password to the accounts service through the
     * static service reference; JSON and runtime errors are logged, not thrown.
     */
    void setupRelatedAccounts(EmailAccount account, String password) {
                 // call accounts db to setup related accounts
            try {
                logger.info("MailService.setupRelatedAccounts: calling com.belraria.accounts/setupRelatedAccounts");
                MailService mail = MailService.getService();
                JSONObject payload = new JSONObject();
                payload.put("acctId", account.getIdAsString());
                payload.put("serviceType", "EMAIL");
                payload.put("password", password);
                mail.sendMessage("palm://com.belraria.accounts/setupRelatedAccounts", payload.toString(), null);
            } catch (RuntimeException e) {
                logger.warning("RuntimeException sending message to luna", e);
            } catch (JSONException e) {
                logger.warning("JSONException sending message to luna", e);
            }
    }

    /**
     * Creates an account from manual settings. Type, address and password are required. An address
     * that exists, or for EAS a login that exists, is refused with code 5. For EAS, a domain turns
     * the login into domain\login. Gmail and Yahoo types hand the name plus the matching suffix to
     * AccountWizard. Otherwise incoming and outgoing settings are built; with dontValidate the
     * account is created directly, EAS without outgoing settings, and true is answered; if not,
     * AccountWizard validates the settings.
     */
    public void accountCreateManual(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
    {        
        JSONObject msgParams = message.getJSONPayload();
    
        String email = msgParams.optString("address").toLowerCase().trim();
        String login = msgParams.optString("login").trim();
        String password = msgParams.optString("password");
        String type = msgParams.optString("type");

        String host = msgParams.optString("host").trim();
        String domain = msgParams.optString("domain").trim();
        String smtpLogin = msgParams.optString("smtpLogin").trim();
        String smtpPassword = msgParams.optString("smtpPassword");
        String smtpHost = msgParams.optString("smtpHost").trim();

        Integer port = msgParams.optInt("port", 0);
        Integer smtpPort = msgParams.optInt("smtpPort", 0);

        Boolean useSsl = msgParams.optBoolean("useSsl", false);
        Boolean useTls = msgParams.optBoolean("useTls", false);
        Boolean smtpSsl = msgParams.optBoolean("smtpSsl", false);
        Boolean smtpTls = msgParams.optBoolean("smtpTls", false);

        String rootFolder = msgParams.optString("rootFolder").trim();
        
        Boolean dontValidate = msgParams.optBoolean("dontValidate", false);
        
        
        if(type.length() == 0 || email.length() == 0 || password.length() == 0)
        {
            message.respondError(MISSING_PARAMETER, "One of email, password or type is missing.");
            return;
        }
        // check if they're trying to add an existing account
        if(EmailAccount.exists(email) || (type.equals("EAS") && EmailAccount.exists(login)))
        {
            message.respondError("5", "Error: account already exists");
            return;
        }
        
        if(type.equals("EAS") && domain.length() > 0) {
            login = domain+"\\"+login;
        }        
    
        if(type.equals("Gmail"))
        {
            // this is a gmail address, do it through the wizard
            AccountWizard a = new AccountWizard(this);
            // determine account settings to see if gmail or other special type of account
            a.determineAccountSettings(message, email+"@gmail.com", password);
            return;
        }else if(type.equals("Yahoo"))
        {
            // this is a yahoo address, do it through the wizard
            AccountWizard a = new AccountWizard(this);
            // determine account settings to see if gmail or other special type of account
            a.determineAccountSettings(message, email+"@yahoo.com", password);
            return;
        }
    
    
        ProtocolSettings in = new ProtocolSettings(
                                login+type, host, type, null, port, useSsl, useTls, 10, 
                                email, login, password);
        ProtocolSettings out = new ProtocolSettings(
                                smtpLogin+"SMTP", smtpHost, "SMTP", null, smtpPort, smtpSsl, smtpTls, 10, 
                                email, smtpLogin, smtpPassword);
    
        if(dontValidate)
        {
            // create the account without validating it
            if (type.equals("EAS"))
                out = null;
            CreateAccountFromSettings(in, out, rootFolder, password);
            message.respondTrue();
            return;
        }
        
        AccountWizard a = new AccountWizard(this);
        a.validateAccountSettings(message, in, out, rootFolder);
        return;
    }    

    /**
     * Answers the account JSON with extra fields inserted at position 1, right after the opening
     * brace. Each insert lands before the previous one, so the final order is trash, drafts, sent,
     * folderListAvailable, type, then the account's own fields. Each fragment ends with a comma,
     * which needs at least one account field after it. IMAP accounts add folderListAvailable when
     * they have more than one folder, plus the names of their sent, drafts and trash folders.
     */
    void accountPreferences(ServiceMessage message) throws Throwable {
        EmailAccount acct = getRecord(message, EmailAccount.class, "account");
        if (acct != null) {
            StringBuilder response = new StringBuilder(acct.toJSONString());
            EmailHost host = acct.getHost();
            if(host == null) {
                throw new Throwable("EmailAccount " + acct.getIdAsString() + " missing EmailHost (possible backup/restore problem)");
            }
            String protocol = host.getProtocolName();
            
            if(protocol == null) {
                throw new Throwable("EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem");
            }
            
            if (host != null) {
                String s ="\"type\":\"" + host.getProtocolName() + "\",";
                response.insert(1, s);
            }

            if(protocol.equals("IMAP")) {
                // Return folder names for IMAP

                int numFolders = acct.getFolders().countAll();
                if (numFolders > 1) {
                    response.insert(1, "\"folderListAvailable\": true,");
                }

                EmailFolder folder = acct.getSentFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"sent\":" + JSONObject.quote(folderName) + ",");
                    }
                }

                folder = acct.getDraftsFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"drafts\":" + JSONObject.quote(folderName) + ",");
                    }
                }

                folder = acct.getTrashFolder();
                if (folder != null) {
                    String folderName = folder.getFolderName();
                    if (folderName != null) {
                        response.insert(1, "\"trash\":" + JSONObject.quote(folderName) + ",");
                    }
                }
            }

            message.respond(response.toString());
        }
    }

    /**
     * Applies only the keys present in the request and counts a change only when a value differs.
     * When anything changed, the account is saved, watchers are refreshed, and the transport,
     * created if needed, is told: onSyncLookbackChanged for a lookback change, and
     * onPreferencesChanged unless the showFavorites flag changed on a manually synced account.
     * Example: changing only the signature on a manual account still calls onPreferencesChanged.
     */
    void setAccountPreferences(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
            boolean acctChanged = false;
            boolean syncLookbackChanged = false;
            boolean showFavChanged=false;

            JSONObject msgParams = message.getJSONPayload();

            EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
        if (acct != null) {
            if (msgParams.has("showFavoritesFlag")) {
                boolean showFavoritesFlag = msgParams.getBoolean("showFavoritesFlag");
                if (showFavoritesFlag != acct.showFavorites()) {
                    acct.setShowFavorites(showFavoritesFlag);
                    showFavChanged = true;
                    acctChanged = true;
                }
            }
            if (msgParams.has("syncLookback")) {
                int syncLookback = msgParams.getInt("syncLookback");
                if (syncLookback != acct.getSyncLookback()) {
                    acct.setSyncLookback(syncLookback);
                    acctChanged = true;
                    syncLookbackChanged = true;
                }
            }
            if (msgParams.has("deleteFromServer")) {
                boolean deleteFromServerFlag = msgParams.getBoolean("deleteFromServer");
                if (deleteFromServerFlag !=  acct.isDeleteFromServer()) {
                    acct.setDeleteFromServer(deleteFromServerFlag);
                    acctChanged = true;
                }
            }
            if (msgParams.has("deleteAfterSync")) {
                boolean deleteAfterSyncFlag = msgParams.getBoolean("deleteAfterSync");
                if (deleteAfterSyncFlag != acct.isDeleteAfterSync()) {
                    acct.setDeleteAfterSync(deleteAfterSyncFlag);
                    acctChanged = true;
                }
            }
            if (msgParams.has("syncFrequencyMins")) {
                int syncFreq = msgParams.getInt("syncFrequencyMins");
                if (syncFreq != acct.getSyncFrequencyMins()) {
                    acct.setSyncFrequencyMins(syncFreq);
                    acctChanged = true;
                }
            }

            if (msgParams.has("replyTo")) {
                String replyToFromMsg = msgParams.optString("replyTo");
                if (replyToFromMsg != null && !replyToFromMsg.equals(acct.getReplyTo())) {
                    acct.setReplyTo(replyToFromMsg);
                    acctChanged = true;
                }
            }

            if (msgParams.has("signature")) {
                String signatureFromMsg = msgParams.optString("signature");
                if (signatureFromMsg != null && !signatureFromMsg.equals(acct.getSignature())) {
                    acct.setSignature(signatureFromMsg);
                    acctChanged = true;
                }
            }

            if (msgParams.has("realName")) {
                String realName = msgParams.getString("realName");
                if (realName != null && !realName.equals(acct.getRealName())) {
                    acct.setRealName(realName);
                    acctChanged = true;
                }
            }

            if (msgParams.has("useHTML")) {
                boolean useHtml = msgParams.getBoolean("useHTML");
                if (acct.isUseHTML() != useHtml) {
                    acct.setUseHTML(useHtml);
                    acctChanged = true;
                }
            }

            if (msgParams.has("notify")) {
                boolean notify = msgParams.getBoolean("notify");
                if (acct.isNotify() != notify) {
                    acct.setNotify(notify);
                    acctChanged = true;
                }
            }

            if (msgParams.has("playSound")) {
                int playSound = msgParams.getInt("playSound");
                if (acct.getPlaySound() != playSound) {
                    acct.setPlaySound(playSound);
                    acctChanged = true;
                }

                // For playSound 3, ringtoneName and ringtonePath are read with getString, so both
                // must be present.
                if(playSound == 3)
                {
                    String name = msgParams.getString("ringtoneName");
                    if(acct.getRingtoneName() == null || !acct.getRingtoneName().equals(name))
                    {
                        acct.setRingtoneName(name);
                        acctChanged = true;
                    }

                    String path = msgParams.getString("ringtonePath");
                    if(acct.getRingtonePath() == null || !acct.getRingtonePath().equals(path))
                    {
                        acct.setRingtonePath(path);
                        acctChanged = true;
                    }
                }
            }

            if (msgParams.has("name")) {
                String acctName = msgParams.getString("name");
                if (acctName != null && !acctName.equals(acct.getName())) {
                    acct.setName(acctName);
                    acctChanged = true;
                }
            }

            // Any change of the default flag first clears it on every account that has it, then
            // applies the requested value to this account.
            if (msgParams.has("defaultAccountFlag")) {
                boolean defaultAccountFlag = msgParams.getBoolean("defaultAccountFlag");
                if (defaultAccountFlag != acct.isDefaultAccount()) {
                    // clear default from other accounts
                    ActiveRecord.update(Sql.all(EmailAccount.class).where("defaultAccountFlag = ?", true), "defaultAccountFlag = ?", false);

                    acct.isDefaultAccounts(defaultAccountFlag);
                    acctChanged = true;
                }
            }

        }

        // only persist and restart account if values changed
        if (acctChanged) {
            acct.save();
            Database.notifyClassRefreshEvent(EmailAccount.class);

            MailTransport transport = getOrCreateTransport(acct, true);
            if(transport != null) {
                if (syncLookbackChanged) {
                    transport.onSyncLookbackChanged();
                }
                if (!showFavChanged || acct.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY) {
                    transport.onPreferencesChanged();
                }
            }
        }

        message.respondTrue();
    }
	
	/**
	 * Validates new EAS credentials against the account's host on port 443 with SSL. On success
	 * the login failure is cleared, and the credentials are saved and the transport told only when
	 * the login or password differs. A failure answers AcctMgr_Bad_Authentication. The response is
	 * sent from the listener callbacks.
	 */
	public void setEasCredentials(final ServiceMessage message) throws JSONException, LSException
	{
		JSONObject params = message.getJSONPayload();
		final String login = params.getString("login");
		final String password = params.getString("password");
		final EmailAccount account = getRecord(message, EmailAccount.class, "account");
		final ProtocolSettings settings = new ProtocolSettings("", account.getHost().getHostName(), "EAS", "EAS", 443, true, false, 0, "", login, password, null, account.getPolicyKey(), account.getProtocolVersion());
		EasAuthenticator authenticator = new EasAuthenticator(new ValidationListener()
		{
			@Override
			public void onServerGreeting(String serverLine) {
				// noop
			}
			
			@Override
			public void onSuccess()
			{
				try
				{
					try
					{
						account.setLoginFailed(false);			
						account.save();
					}
					catch (ActiveRecordException e)
					{
						logger.warning("Error saving account", e);
						message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
					}

					Credentials creds = account.getCredentials();
					String oldLogin = creds.getLogin();
					String oldPassword = creds.getPassword();
					
					if (!login.equals(oldLogin) || !password.equals(oldPassword))
					{
						creds.setLogin(login);
						creds.setPassword(password);
						
						try
						{
							creds.save();
							MailTransport transport = getOrCreateTransport(account, true);
							if (transport != null)
								transport.onPreferencesChanged();
						}
						catch (ActiveRecordException e)
						{
							message.respondError("AcctMgr_Generic_Error", "failed to save credentials");
						}
					}
					message.respondTrue();
				}
				catch (LSException e)
				{
					logger.warning("", e);
				}
			}
			
			@Override
			public void onFailure(Throwable e)
			{
				try
				{
					message.respondError("AcctMgr_Bad_Authentication", "bad username/password");
				}
				catch (LSException e1)
				{
					logger.warning("", e1);
				}
			}
		}, settings, this);
		
		authenticator.validate();
	}

	/**
	 * Answers the connection settings of the incoming account, resolving an outgoing account to
	 * its incoming one. The answer includes the stored login and password of the incoming account
	 * and, when one is linked, of the outgoing account. The EAS domain is added when the host is
	 * an EasAccountDefinition.
	 */
	void accountDetails(ServiceMessage message) throws JSONException, LSException {
		EmailAccount acct = getRecord(message, EmailAccount.class, "account");
		if (acct != null && !acct.isIncoming()) {
			acct = acct.getLinkedIncomingAccount();
		}
		
		if (acct != null) {
			EmailHost h = acct.getHost();			
			Credentials c = acct.getCredentials();
				
			if (h != null && c != null) {
				StringBuilder sb = new StringBuilder("{");
				append(sb, "name", acct.getName(), false);
				append(sb, "address", acct.getOriginalLogin());
				append(sb, "type", h.getProtocolName());
				append(sb, "host", h.getHostName());
				append(sb, "port", h.getPort(acct.isUseSsl()));
				append(sb, "login", c.getLogin());
				append(sb, "password", c.getPassword());
				append(sb, "useSsl", acct.isUseSsl());
				append(sb, "useTls", acct.isUseTls());
				append(sb, "loginFailed", acct.isLoginFailed());
				append(sb, "accountDomain", acct.getAccountDomain());
				
				if (acct.getRoot() != null) {
					append(sb, "rootFolder", acct.getRoot());
				}
				if (h instanceof EasAccountDefinition) {
					append(sb, "domain", ((EasAccountDefinition) h).domain);
				}
				
				EmailAccount out = acct.getLinkedOutgoingAccount();
				if (out != null) {
					EmailHost outHost = out.getHost();
					Credentials outCred = out.getCredentials();
					append(sb, "smtpHost", outHost.getHostName());
					if (outCred != null) {
						String outLogin = outCred.getLogin();
						String outPass = outCred.getPassword();
						append(sb, "smtpLogin", outLogin);
						append(sb, "smtpPassword", outPass);
					}
					append(sb, "smtpSsl", out.isUseSsl());
					append(sb, "smtpTls", out.isUseTls());
					append(sb, "smtpPort", outHost.getPort(out.isUseSsl()));
				}
				sb.append('}');
				message.respond(sb.toString());
			}
			else {
				exception(message, new Exception("No host or credentials associated with account?"));
			}
		}
	}
	
	/**
	 * Updates the connection settings of the incoming account and its linked outgoing account,
	 * saving each changed record separately. useSsl and useTls default to true when absent, and
	 * smtpSsl and smtpTls to false. A missing rootFolder reads as an empty string and replaces a
	 * non-empty root. Any earlier login failure is cleared. Changed IMAP credentials trigger a
	 * sync-all request to the pim sync service. Finally the transport, created if needed, is told
	 * its preferences changed, and true is answered.
	 */
	@SuppressWarnings("unused")
	void setAccountDetails(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
		
		logger.info("In setAccountDetails");
		JSONObject msgParams = message.getJSONPayload();
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account");
		
		if (acct != null && !acct.isIncoming()) {
			acct = acct.getLinkedIncomingAccount();
		}
		
		EmailHost h = null;
		Credentials c = null;
		
		if (acct != null) {
			h = acct.getHost();			
			c = acct.getCredentials();
		}
			
		if (acct == null || h == null || c == null) {
			exception(message, new Exception("No host or credentials associated with account?"));
		}
		else {
			boolean acctChanged = false;
			boolean hostChanged = false;
			boolean credentialsChanged = false;
			String host = msgParams.optString("host", null);
			if (host != null && !host.equals(h.getHostName())) {
				h.setHostName(host);
				hostChanged = true;
			}
			
			Boolean ssl = msgParams.optBoolean("useSsl", true);
			if (ssl != acct.isUseSsl()) {
				logger.info("change ssl = " + ssl);
				acct.setUseSsl(ssl);
				acctChanged = true;
			}
			
			Boolean tls = msgParams.optBoolean("useTls", true);
			if (tls != acct.isUseTls()) {
				logger.info("change tls = " + tls);
				acct.setUseTls(tls);
				acctChanged = true;
			}
			
			int portFromMsg = msgParams.optInt("port");
			// The port is compared and stored under the new SSL value, so turning SSL on and
			// sending port 993 updates the SSL port.
			if (msgParams.has("port") && h.getPort(ssl) != portFromMsg) {
				logger.info("change port(ssl=" + ssl + ") = " + portFromMsg);
				h.setPort(ssl, portFromMsg);
				hostChanged = true;
			}
			
			String rootFolderFromMsg = msgParams.optString("rootFolder");
			String rootFolder = acct.getRoot();
			if (rootFolderFromMsg != null && !rootFolderFromMsg.equals(rootFolder)) {
				acct.setRoot(rootFolderFromMsg);
				acctChanged = true;
			}

			String login = msgParams.optString("login");
			String type  = msgParams.optString("type");
			String domain = msgParams.optString("domain");
			// For EAS with a domain, the login is stored as domain\login, as in
			// accountCreateManual.
			if (type != null && type.equals("EAS") && domain != null && domain.length() > 0) {
				login = domain + "\\" + login;
			}
			if (login != null && login.length() > 0) {
				if (!login.equals(c.getLogin())) {
					c.setLogin(login);
					credentialsChanged = true;
				}
				if (!login.equals(acct.getLogin())) {
					acct.setLogin(login);
					acctChanged = true;
				}
			}

			String password = msgParams.optString("password");
			if (password != null && password.length() > 0) {
				if (!password.equals(c.getPassword())) {
					c.setPassword(password);
					credentialsChanged = true;
				}
			}
			
			if (acct.isLoginFailed()) {
				logger.info ("Resetting loginFailed flag after saving preferences");
				acct.setLoginFailed(false);
				acctChanged = true;
			}
			
			if (acctChanged) {
				if (acct.name != null) {
					logger.info ("Saving " + acct.name + " useSsl=" + acct.isUseSsl());
				}
				acct.save();
			}
			if (hostChanged) {
				logger.info ("Saving " + h.getProtocolName() + " " + h.getHostName() + ", port = " + h.getPort(false) + ", " + h.getPort(true));
				h.save();
			}
			if (credentialsChanged) {
				c.save();
				if (h != null) {
					String protocol = h.getProtocolName();
					if (protocol != null && protocol.equals("IMAP")) {
						sendMessage("palm://com.belraria.pimsync/syncAll", "{}", null);
					}
				}
			}
			
			boolean outHostChanged = false;
			boolean outChanged = false;
			EmailAccount out = acct.getLinkedOutgoingAccount();
			if (out != null) {
				EmailHost outHost = out.getHost();
				Credentials outCred = out.getCredentials();
				
				ssl = msgParams.optBoolean("smtpSsl", false);
				tls = msgParams.optBoolean("smtpTls", false);
				logger.fine("smtp ssl = " + ssl + " tls=" + tls);
				
				if (msgParams.has("smtpHost")) {
					String smtpHost = msgParams.getString("smtpHost");
					if (!smtpHost.equalsIgnoreCase(outHost.getHostName())) {
						outHost.setHostName(smtpHost);
						outHostChanged = true;
					}
				}
				if (msgParams.has("smtpPort")) {
					int outPortFromMsg = msgParams.getInt("smtpPort");
					if (outHost.getPort(ssl) != outPortFromMsg) {
						logger.info("change smtp port = " + outPortFromMsg);
						outHost.setPort(ssl, outPortFromMsg);
						outHostChanged = true;
					}
				}
				
				// Clear a failed login and update the outgoing credentials when the login
				// or the password has changed.
				if (msgParams.has("smtpLogin") && msgParams.has("smtpPassword")) {
					String newLogin = msgParams.getString("smtpLogin");
					String newPassword = msgParams.getString("smtpPassword");
					
					if (out.isLoginFailed()) {
						out.setLoginFailed(false); // attempt at recovery!
						outChanged = true;
					}

					// Example: the same login with an empty password changes nothing here, while a
					// new password rewrites both the outgoing login and the outgoing password.
					if ((newLogin != null && !newLogin.equals(outCred.getLogin())) || (newPassword != null && newPassword.length() > 0 && !newPassword.equals(outCred.getPassword()))) {
						out.setLogin(newLogin);
						out.setLoginFailed(false); // attempt at recovery!
						outChanged = true;
						
						outCred.setLogin(newLogin);
						if (acct instanceof YahooAccount) {
							// Yahoo accounts store the outgoing password as spaces of the same length.
							StringBuilder sb = new StringBuilder();
							int len = newPassword.length();
							for (int i = 0; i < len; i++)
								sb.append(' ');
							newPassword = sb.toString();
						}
						outCred.setPassword(newPassword);						
						outCred.save();
					}
				}
				
				if (out.isUseSsl() != ssl) {
					out.setUseSsl(ssl);
					outChanged = true;
				}
				if (out.isUseTls() != tls) {
					out.setUseTls(tls);
					outChanged = true;
				}
				if (outHostChanged) {
					logger.info ("Saving " + outHost.getProtocolName() + " " + outHost.getHostName() + ", port = " + outHost.getPort(false) + ", " + outHost.getPort(true));
					outHost.save();
				}
				
				if (outChanged) {
					logger.info ("Saving " + out.name + " useSsl=" + out.isUseSsl());
					out.save();
				}
			}
			
			MailTransport transport = getOrCreateTransport(acct, true);
			if (transport != null) {
				transport.onPreferencesChanged();
			}

			message.respondTrue();
		}
	}
	
	/**
	 * Splits addrs on semicolons, trims each address and adds one recipient per address, all with
	 * the same display name and role code. For code 1, each recipient's display name is appended
	 * to the message's display name after a comma. Example: x;;y yields three recipients, the
	 * middle one with an empty address, while a trailing semicolon adds no extra recipient.
	 */
	void addRecipients(Email msg, String displayName, String addrs, int rcode) throws ActiveRecordException
	{
		int len = addrs.length();
		int start = 0;
		
		StringBuilder completeDisplayName = new StringBuilder(msg.getDisplayName());
		while (start < len)
		{
			int semi = addrs.indexOf(';', start);
			if (semi < 0)
				semi = len;
			String addr = addrs.substring(start, semi).trim();
			Recipient r = new EmailRecipient(rcode, displayName, addr);
			msg.recipients.push(r);
			
			// Code 1 marks "to" recipients, whose names make up the message's display name.
			if (rcode == 1)
			{
				if (completeDisplayName.length() > 0)
				{
					completeDisplayName.append(", ");
				}
				completeDisplayName.append(r.getDisplayName());
			}
			start = semi + 1;
		}
		msg.setDisplayName(completeDisplayName.toString());
	}
	
	/**
	 * Moves a message to the given folder; true is answered before the destination folder's
	 * watchers are told of the new unread count.
	 */
	public void messageMove(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		Email msg = getRecord(message, msgParams, Email.class, "message");
		if (msg != null)
		{
			EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
			if (f != null)
			{
				logger.fine("UI request to move a message to folder: " + f.getFolderName());
				moveMessageToFolder(msg, f);
	
				message.respondTrue();
				
				updateUnreadCount(f);
			}
		}
	}

	/**
	 * Moves the message locally first. The transport of the destination account is told only when
	 * that account does not sync manually. Email and EmailFolder watchers are refreshed either
	 * way.
	 */
	private void moveMessageToFolder(Email msg, EmailFolder f)
	throws ActiveRecordException
	{
		EmailFolder oldFolder = (EmailFolder) msg.getFolder();
		EmailFolder.move(msg, f);
		
		// The move is done locally; the transport handles any remote sync.
		EmailAccount account = f.getAccount();
		if (account != null)
		{
			if (account.getSyncFrequencyMins() != EmailAccount.MANUAL_SYNC_FREQUENCY) {
				MailTransport transport = transports.get(account.getId());
				if (transport != null) {
					transport.messageMoved(oldFolder, f, msg);
				}
			}
		}
		Database.notifyClassRefreshEvent(Email.class);
		Database.notifyClassRefreshEvent(EmailFolder.class);
		
	}

	/**
	 * Each element holds value, a semicolon-separated address string, and optionally
	 * contactDisplay, which defaults to the addresses. Elements without value are skipped, and a
	 * null array does nothing.
	 */
	void addFromAddressArray(Email msg, JSONArray toList, int code) throws ActiveRecordException {
		if(toList == null) return;
		
		int len = toList.length(); 
		for(int i = 0; i < len; i++) {
			JSONObject toObj = toList.optJSONObject(i);
			String addrs = toObj.optString("value", null);
			String displayName = toObj.optString("contactDisplay", addrs);
			if (addrs != null) {
				addRecipients(msg, displayName, addrs, code);
			}
		}
	}
	
	/**
	 * Builds an outgoing Email from the request, files it in the drafts folder or the outbox, then
	 * hands it to the account's transport. Recipient codes are 0 for the sender, 4 for the
	 * reply-to, and 1, 2 and 3 for to, cc and bcc. The sender name is the account's real name or,
	 * when blank, its address. A reply sets answered with the original id; a forward sets
	 * forwarded unless forwardEdited. hasAttachment is set only for parts without a content id.
	 */
	public void messageSend(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		Email msg = new Email();
		msg.setOutgoing(true);
		
		msg.setPriority(msgParams.optInt("priority"));
		
		EmailAccount emAcct = getRecord(message, msgParams, EmailAccount.class, "account");
		if (emAcct == null)
		{
            logger.warning("messageSend: cannot find account for messageSend: " + msgParams.getString("account")); 
			message.respondError(OBJECT_NOT_FOUND, "Cannot find the account.");
			return;
		}
		
		EmailFolder outbox = null;
		if(msgParams.optBoolean("draft", false))
		{
			// Drafts go to the account's drafts folder.
			outbox = emAcct.getDraftsFolder();
		}
		else
		{
			// The outbox belongs to the linked outgoing account when there is one, and a missing
			// outbox is created on that same account.
			EmailAccount out = emAcct.getLinkedOutgoingAccount();
			outbox = (out == null) ? emAcct.getOutbox() : out.getOutbox();
			if (outbox == null) {
				logger.warning("Email account " + emAcct.getIdAsString() + " is missing an outbox.");
				
				// As a failsafe, create the missing outbox here.
				if (out == null) {
					outbox = emAcct.createOutbox();
				}
				else {
					outbox = out.createOutbox();
				}
			}
		}
		
		if (outbox == null)
		{
			message.respondError(OBJECT_NOT_FOUND, "There is no outbox that can be used for sending.");
			return;
		}
				
		String addrs = emAcct.getOriginalLogin();
		String displayName = emAcct.getRealName();
		if (displayName == null || displayName.trim().length() == 0)
			displayName = addrs;
		else
			displayName = emAcct.getRealName();
		if (addrs != null)
		{
			addRecipients(msg, displayName, addrs, 0);
		}
		
		String replyToAddr = emAcct.getReplyTo();
		// A reply-to address needs an @ after its first character. Its name is the sender name,
		// but only when that name is not itself an address.
		if (replyToAddr != null && replyToAddr.indexOf('@') > 0) {
			String replyToName = null;
			if (displayName.indexOf('@') < 0) {
				replyToName = displayName;
			}
			addRecipients(msg, replyToName, replyToAddr, 4);
		}
		
		addFromAddressArray(msg, msgParams.optJSONArray("to$A"), 1);
		addFromAddressArray(msg, msgParams.optJSONArray("cc$A"), 2);
		addFromAddressArray(msg, msgParams.optJSONArray("bcc$A"), 3);

		String str = msgParams.optString("summary", null);
		if (str != null && (msg.getSummary() == null || msg.getSummary().length() == 0))  {
			msg.setSummary(str);
		}
		
		str = msgParams.optString("msg", null);
		if (str != null) {
			msg.setMessageText(str, msgParams.optBoolean("html", true), msgParams.optString("text", null));
		}
		
		msg.setTimeStamp(System.currentTimeMillis());
		
		String ref = msgParams.optString("replyMessage", null);
		boolean forwardEdited = msgParams.optBoolean("forwardEdited", false);
		if(ref != null && !ref.equals("0")) 
		{
			// for both reply and replyAll
			msg.setAnswered(true);
			msg.setReplyId(ref);
		}
		else
		{
			ref = msgParams.optString("forwardMessage", null);
			if (ref != null && !ref.equals("0") && !forwardEdited) {
				msg.setForwarded(true);
				msg.setReplyId(ref);
			}
		}
		
		JSONArray parts = msgParams.optJSONArray("parts$A");
		if(parts != null)
		{
			for(int i = 0; i < parts.length(); i++)
			{
				JSONObject obj = parts.optJSONObject(i);
				if (obj != null) {
					
					Long pid = obj.optLong("id", 0);
					if (pid != 0) {
						Part p = ActiveRecord.findById(Part.class, pid);
						if(p != null && p.getUri() != null) 
						{
							Part newPart = new Part();
							newPart.setMimeType(p.getMimeType());
							newPart.setUri(p.getUri().replace("file://", ""));
							newPart.setDisplayName(p.getDisplayName());
							newPart.setContentId(p.getContentId());
							newPart.setSize(p.getSize());
							newPart.setSizeLoaded(p.getSizeLoaded());
							msg.parts.push(newPart);
							
							// If the part is not an inline image, set hasAttachments to true.
							// Part with content ID is an inline image.
							if (p.getContentId() == null || p.getContentId().length() == 0) {
								msg.setHasAttachment(true);
							}
						}
					}
					else {
						String uri = obj.optString("uri");
						if (uri != null && uri.length() > 0) {
							String contentId = obj.optString("contentId", null);
							
							Part p = new Part();
							String type = obj.optString("mimeType","application/octet-stream");
							p.setUri(uri.replace("file://", ""));
							p.setMimeType(type);
							p.setDisplayName(EmailUtils.getDisplayNameFromUri(uri));
							p.setContentId(contentId);
							p.setSize(obj.optInt("size"));
							p.setSizeLoaded(obj.optInt("sizeLoaded"));
							msg.parts.push(p);
							
							// If the part is not an inline image, set hasAttachments to true.
							// Part with content ID is an inline image.
							if (contentId == null || contentId.length() == 0) {
								msg.setHasAttachment(true);
							}
						}
					}
				}
			}
		}
		if(outbox.getUse() == EmailFolder.Use.DRAFTS)
		{
			// Drafts are kept unread and moved into the drafts folder.
			msg.setRead(false);
			EmailFolder.move(msg, outbox);
		}
		else
		{
			outbox.folderEntries.push(msg);
		}
		
		// Send the message after attaching it to the folder!
		MailTransport transport = transports.get(emAcct.getId());
		// The transport is that of the account named in the request, even when the outbox belongs
		// to its outgoing account; without one, nothing is handed over here.
		if (transport != null)
		{
			if (outbox.getUse() == EmailFolder.Use.DRAFTS)
			{
				transport.saveDraft(outbox, msg);
			}
			else
			{
				transport.sentMail(outbox, msg);
			}
		}
		
		Database.notifyClassRefreshEvent(EmailFolder.class);
		
		message.respondTrue();
	}
	
	/**
	 * Starts an attachment download and answers true at once; AttachmentPartListener then sends
	 * progress responses on the same request. Without a transport no answer is sent.
	 */
	public void loadAttachment(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord(message, Part.class, "part");
		if (part != null)
		{
			MailTransport t = getTransport(part);
			if (t != null)
			{
				t.loadAttachment(part, new AttachmentPartListener(message, part));
				message.respondTrue();
			}
		}
	}
	
	/**
	 * Resets the loaded size to 0 and saves it before asking the transport to cancel.
	 */
	public void cancelLoadAttachment(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord(message, Part.class, "part");
		if (part != null)
		{
			part.setSizeLoaded(0);
			part.save();
			MailTransport t = getTransport(part);
			if (t != null)
			{
				t.cancelLoadAttachment(part);
				message.respondTrue();
			}
		}	
	}

	/**
	 * Copies a file into the downloads directory of the device or the hosted environment. A name
	 * that already exists gets the current millisecond time as a prefix, for example report.pdf
	 * becomes 123456report.pdf, and if that name exists too the request fails. The source must
	 * resolve, after canonicalization, inside the attachment cache directory or under
	 * /media/internal/; anything else is refused. The copy uses a 1 KB buffer.
	 */
	public void saveAttachment(ServiceMessage msg) throws JSONException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String uri = requestParams.getString("uri");
		
		File from = new File(uri);
		String filename = from.getName();
		logger.info("SaveAttachment - filename: " + filename);
		
		//check filename
		if(filename == null || filename.length() == 0)
		{
			msg.respondError(FILE_NOT_SAVED, "badly formed uri");
			return;
		}
		
		//check directory
		String massStoragePath = "/media/internal/downloads/";
		if (ConfigRoot.isHosted()) {
			massStoragePath = "Email/";
		}
		File dir = new File(massStoragePath);
		if (!dir.exists() && !dir.mkdirs()) {
			//if it doesn't exists and cannot be created
			msg.respondError(FILE_NOT_SAVED, "could not create parent directories");
			return;
		}
		
		//check filename
		String massStorageFilename = massStoragePath + filename;
		File destination = new File(massStorageFilename);
		if (destination.exists()) {
			massStorageFilename = massStoragePath + System.currentTimeMillis() + filename;
			destination = new File (massStorageFilename);
			if(destination.exists()) {
				msg.respondError(FILE_NOT_SAVED,"a file by this name already exists! filename: " + massStorageFilename);
				return;
			}
		}
		
		//copy file
		try {
			// only an attachment the service downloaded, or a file from the user's media, is copied out
			String fromPath = from.getCanonicalPath();
			if (!fromPath.startsWith(new File(FileCache.ATTACHMENT_CACHE.dir).getCanonicalPath() + File.separator)
					&& !fromPath.startsWith("/media/internal/")) {
				msg.respondError(FILE_NOT_SAVED, "not an attachment");
				return;
			}
			// Copy the bits from instream to outstream
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(destination);

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
			    out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch(FileNotFoundException ex) {
			msg.respondError(FILE_NOT_SAVED, "FileNotFoundException");
			return;
		} catch (IOException e) {
			msg.respondError(FILE_NOT_SAVED, "IOException");
			return;
		}
		logger.info("SaveAttachment - done copying file ");
		
		msg.respondTrue();
	}

	public void syncFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder(message, true);
	}
	
	public void stopSyncFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder(message, false);
	}
    
    /**
     * Request that we synchronize a particular folder, or cancel a syncing folder.
     * 
     * @param message Should contain the argument folder=id and optionally force=true|false.
     * @param start true to start syncing, false to cancel.
     */
    public void syncFolder(ServiceMessage message, boolean start) 
    throws JSONException, LSException, ActiveRecordException {
    	// A syncable folder is synced or cancelled directly. For the All Inboxes id with force
    	// set, every syncable INBOX folder is handled instead; any other id is only logged.
    	// Stopping also removes temporary HTML files. The request is always answered true.
    	JSONObject payload = message.getJSONPayload();
    	boolean forceSync = payload.optBoolean("force", false);
    	long folderId = payload.optLong("folder");
    	SyncableEmailFolder folder = getRecord(message, SyncableEmailFolder.class, "folder");
    	if (folder != null) {
    		syncFolder(folder, start, forceSync);
    	} else if (allInboxesFolder != null && allInboxesFolder.getId() == folderId && forceSync) {
    		// User selected all inboxes, so sync them all.
    		List<SyncableEmailFolder> inboxes = ActiveRecord.find(
    				Sql.all(SyncableEmailFolder.class).where("use = ?", EmailFolder.Use.INBOX.ordinal()));
    		for (SyncableEmailFolder inbox:inboxes)
    			syncFolder(inbox, start, forceSync);
    	} else {
			logger.warning("Unable to sync folder " + folderId);
    	}
    	
    	if (!start)
    		HtmlEmail.cleanup();
    	message.respondTrue();
    }
    
    /**
     * Starting skips manually synced accounts unless forced, then syncs when forced, when the
     * folder is out of sync, or when it was not synced in the last 30 seconds. Example: in sync,
     * not forced, last sync 20 s ago means skipped; 40 s ago means synced. Stopping cancels a
     * folder whose sync type has bit 0x100, and separately one whose type equals 3.
     */
    private void syncFolder(SyncableEmailFolder folder, boolean start, boolean forceSync)
    throws ActiveRecordException {
    	MailTransport transport = getTransport(folder);
    	if (transport == null) {
    		logger.warning("Unable to sync folder " + folder.getIdAsString() + 
    				", can't find the associated transport!");
    	} else {
    		if (start) {
		    	// Only sync if it's not a manual sync, unless forced.
    			if (!forceSync && isManualSync(folder)) return;
		    	
		    	if (forceSync || folder.isOutOfSync() || !recentlySynced(folder)) {
		    		transport.syncFolder(folder, forceSync);
		    	}
    		} else {
    			// End the sync if this folder is a SYNC_ONCE folder (sync type flag 0x100).
    			if ((folder.getSyncType() & 0x100) != 0) {
		            transport.cancelFolderSync(folder);
    			} else if (logger.isFinerLoggable) {
    				logger.finer("syncFolder: not a SYNC_ONCE folder: " + folder.getFolderName() 
    					+ " " + folder.getSyncType());
    			}
    			// end sync if this is a SYNC_OFFLINE folder (sync type 3)
    			if (folder.getSyncType() == 3) {
    				logger.warning("cancelling sync because folder " + folder.getIdAsString() + " is type SYNC_OFFLINE");
		            transport.cancelFolderSync(folder);
    			}
    		}
    	}    	
    }
      
    /**
     * The account's frequency takes precedence; the folder's own frequency is used only when the
     * folder has no account.
     */
    private boolean isManualSync(SyncableEmailFolder folder) 
    throws ActiveRecordException {
    	EmailAccount acct = folder.getAccount();
    	long syncFreq = acct != null ? acct.getSyncFrequencyMins() : folder.getSyncFrequencyMins();
    	// 1000000 minutes marks a manual sync frequency
		return syncFreq == 1000000L;
    }

    /**
     * Test whether a folder has been recently synced based on the time of its last sync.
     * @return true if the lastSyncTime is within 30sec from current time.
     */
    private static boolean recentlySynced(SyncableEmailFolder folder) {
    	// A last sync time in the future does not count as recent, so such a folder is synced.
    	long currTime = System.currentTimeMillis();
    	long lastSyncTime = folder.getLastSyncTimeMillis();
    	return lastSyncTime <= currTime && currTime <= lastSyncTime + RECENT_SYNC_WINDOW_MILLIS;
    }

    /**
     * Respond whether a default directory transport is available.
     */
    public void hasEASAccount(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        // Answers result true when any transport offers directory lookups.
        MailTransport t = getDefaultDirectoryTransport();
        if (t != null) {
            message.respond("{\"result\": true}");
        } else {
            message.respond("{\"result\": false}");
        }
    }
    
    /**
     * Query for information in the GAL.
     */
    public void queryGAL(ServiceMessage message)
    throws JSONException, LSException {
        // Queries every directory-capable transport with the same target, offset and limit.
        // GalQueryAggregator is told how many transports were queried and is started after all
        // lookups are requested. When no such transport exists, the request is answered not found.
        JSONObject msgParams = message.getJSONPayload();
        String target = msgParams.optString("target");
        int offset = msgParams.optInt("offset");
        int limit = msgParams.optInt("limit");
        
        List<MailTransport> directoryTransports = getDirectoryTransports();
        if (directoryTransports == null || directoryTransports.isEmpty())
            notFound(message, "default directory transport", "(n/a)");
        else {
            // We want to aggregate the responses from all directory transports.
            GalQueryAggregator aggregator = new GalQueryAggregator(message, directoryTransports.size());
            for (MailTransport t:directoryTransports)
                t.directoryLookup(target, offset, limit, aggregator);
            aggregator.start();
        }        
    }

    /**
     * Return a list of transports that can do directory lookups.
     */
    protected List<MailTransport> getDirectoryTransports() {
        // Collects every transport whose hasDirectory is true, in HashMap order.
        List<MailTransport> directories = new ArrayList<MailTransport>();
        for (MailTransport t:transports.values())
            if (t.hasDirectory()) directories.add(t);
        return directories;
    }
    
    /**
     * Respond to a meeting request on behalf of a user by accepting, declining or
     * tentatively accepting it, or remove it from the calendar.
     */
    void requestRespond(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        // Handles a meeting request. remove deletes the calendar event and marks the message
        // deleted. accept, decline and tentative store response codes 1, 3 and 2, hide the message
        // and send a response to the organizer; any other value is refused. Both paths then sync
        // the account and answer true. Without a transport the request fails with
        // OBJECT_NOT_FOUND.
        JSONObject msgParams = message.getJSONPayload();
        Email msg = getRecord(message, msgParams, Email.class, "message");
        String value = msgParams.optString("value");
        if (msg != null) {
            // Get the transport with which this message is associated.
            MailTransport t = getTransport(msg);
            if (t != null) {
            	// remove the calendar event from the phone (don't send a response)
            	if (value.equals("remove")) {
            		// try to get the linked calendar event (if it exists)
            		EasEvent event = msg.getEvent();
            		if (event != null) {
            			event.delete();
            			Database.notifyClassRefreshEvent(EasEvent.class);
            		} else {
            			// see if we can find the calendar event to remove by guid and startTime            			
                		JSONObject mtgInfo = new JSONObject(msg.getExtraDetails());
                		// Without a linked event, the event is looked up by guid in the account's
                		// first calendar. For a recurring instance, an existing exception child
                		// with the same start is deleted; otherwise an EXDATE line for the start
                		// date, formatted yyyyMMdd by ISODateTimeFormat.basicDate, is appended to
                		// the parent's rule. A non-recurring match is deleted whole.
                		String guid = mtgInfo.optString("guid");
                		String recurrenceId = mtgInfo.optString("RecurrenceId");
                		String startTimeString = mtgInfo.optString("start");
                		boolean deleted = false;
                		if (guid != null) {
                			Folder folder = msg.folder.get();
                			if (folder != null) {
	                			Account account = folder.account.get();
	                			if (account != null) {
	                    			EasCalendar calendar = ActiveRecord.findFirst(account.getFolder().sqlAll(EasCalendar.class));
	                    			if (calendar != null) {
	                    				EasEvent e = ActiveRecord.findFirst(calendar.events.sqlAll(EasEvent.class).where("guid = ?", guid));
	                    				if (e != null) {
	                    					if (recurrenceId != null && recurrenceId.length() > 0) {
	                    						DateTime startTime = convertToTime(startTimeString);
	                    						// The child is matched on the raw start string,
	                    						// while the EXDATE uses the parsed time; a
	                    						// non-numeric start parses to the current time.
	                    						CalendarEvent child = ActiveRecord.findFirst(e.children.sqlAll().where("startTimestamp = ?", startTimeString));
	                    						if (child != null) {
	                    							logger.info("EAS removed calendar event exception: " + child.getIdAsString());
	                    							child.delete();
	                    						} else {
	                    							// add an EXDATE to the parent
	                    							if (e.rrule != null) {
	                    								e.rrule += "\r\nEXDATE;VALUE=DATE:" + startTime.toString(ISODateTimeFormat.basicDate());
	                    							}
	                    							logger.info("EAS added exdate to calendar event: " + e.getIdAsString());
	                    						}
	                    						e.save();
	                    					} else {
	                        					logger.info("EAS removed calendar event: " + e.getIdAsString());
	                        					e.delete();
	                    					}
	                        				deleted = true;
	                    				}
	                    			}
	                			}
                			}
                		}
                		if (!deleted) {
                			logger.warning("EAS failed to remove calendar event: guid=" + guid + ", recurrenceId=" + recurrenceId);
                		}
                	}
            		
                	// set deleted to true
                	setDeleted(msg);
            	} else {
                    // The user is going to accept, decline or tentatively accept the appt.
                	long code = value.equals("accept") ? 1L : value.equals("decline") ? 3L : value.equals("tentative") ? 2L : 0L;
                    if (code == 0) {
                        badParameter(message, "The message response isn't accept/decline/tentative/remove.");
                        return;
                    }
                    msg.setMeetingResponseCode(code);
                    msg.setInvisible(true);
                    msg.save();
                    
                    // Update the Query Watchers.
                    Database.notifyClassRefreshEvent(Email.class);
                    Database.notifyClassRefreshEvent(EmailFolder.class);
                    
                    // Send a calendar response to the organizer
                    createCalendarResponse(msg, msgParams);
            	}
                
                // Kick off a request to sync the account again.
                t.syncAccount();
                message.respondTrue();
            } else {
                message.respondError(OBJECT_NOT_FOUND, "The transport for the message could not be found.");
            }            
        }
    }

	/**
	 * Parses milliseconds since the epoch; a non-numeric string gives the current time.
	 */
	private DateTime convertToTime(String string) {
		try {
			long l = Long.parseLong(string);
			return new DateTime(l);
		} catch (NumberFormatException e) {
			return new DateTime();
		}
	}

    /**
     * Create and send a calendar response message to the sender of the meeting request.
     */
	private void createCalendarResponse(Email msg, JSONObject msgParams) throws ActiveRecordException, JSONException {
		// The organizer is taken from the first From address of the request message. The generator
		// receives the account, that name and address, the request parameters and the meeting
		// details; an IOException while sending is logged.
		Folder folder = msg.folder.get();
		if (folder == null) {
			logger.warning("createCalendarResponse: no folder");
			return;
		}
		EmailAccount account = (EmailAccount) folder.account.get();
		if (account == null) {
			logger.warning("createCalendarResponse: no account");
			return;
		}
		
		Recipient fromAddress = msg.getFromAddressList().get(0);

		CalendarResponseGenerator response = new CalendarResponseGenerator(this, account, 
				fromAddress.getDisplayName(), fromAddress.getAddressString(false), msgParams, msg.getExtraDetails());
		
		try {
			response.send();
		} catch (IOException e) {
			logger.warning("Error creating calendar response", e);
		}		
	}

    /**
     * Create a local folder for a POP3 account.
     */
    void createLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        // Creates a local folder in a POP3 account. A folder with the same folderName answers
        // AcctMgr_Acct_Already_Exists, and other protocols are refused. The name serves as both
        // display name and folder name.
        JSONObject msgParams = message.getJSONPayload();
        String name = msgParams.getString("name");
        EmailAccount a = getRecord(message, msgParams, EmailAccount.class, "account");
        if (a != null) {
            EmailHost h = a.getHost();
            if (h.getProtocolName().equals("POP3")) {
            	EmailFolder f = ActiveRecord.findFirst(a.getFolders().sqlAll(EmailFolder.class).where("folderName = ?", name));
                if (f != null) {
                    message.respondError("AcctMgr_Acct_Already_Exists", "There is already a folder with the name '" + name + "'.");
                } else {
                    LocalEmailFolder lf = new LocalEmailFolder(name, a, name);
                    lf.save();
                    message.respondTrue();
                }
            } else {
                badParameter(message, "Local folders can only be created in POP3 accounts.");
            }            
        }
    }

    /**
     * Delete a local folder.
     */
    void deleteLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        // Only a LocalEmailFolder may be deleted here; any other folder is refused as a bad
        // parameter.
        EmailFolder f = getRecord(message, EmailFolder.class, "folder");
        if (f != null) {
            if (f instanceof LocalEmailFolder) {
                f.delete();
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be deleted.");
            }            
        }
    }

    /**
     * Rename a local folder.
     */
    void renameLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        // Only a LocalEmailFolder may be renamed; the name and folderName columns are written
        // together.
        JSONObject msgParams = message.getJSONPayload();
        EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
        String name = msgParams.getString("name");
        if (f != null) {
            if (f instanceof LocalEmailFolder) {
                f.setName(name);
                f.setFolderName(name);
                f.update(new String[] { "name", "folderName" });
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be renamed.");
            }            
        }        
    }
    
    /**
     * Delete the account's wakeup from the task scheduler.
     * @param account
     */
    public void cancelWakeup(EmailAccount account) {
        // Uses the same key format as scheduleWakeup, mailtransport-wakeup- followed by the
        // account id, so it removes that account's task. Before init sets service it does nothing.
        if (service == null) return;
        
        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            
            service.sendMessage("palm://com.belraria.taskScheduler/removeTask", payload.toString(), null);
        } catch (JSONException e) {
            logger.warning("Failed to cancel wakeup", e);
        }

    }       
    
    /**
     * Schedule a wakeup for the account with the task scheduler.
     * 
     * @param startTime
     */
    public void scheduleWakeup(DateTime startTime, EmailAccount account, String reason) {
        
        // Asks the task scheduler to call schedulerWakeupCallback at startTime with the account id
        // and reason. The date uses the pattern EEE, dd MMM yyyy HH:mm:ss Z in the US locale, so
        // day and month names are English whatever the device locale.
        try {
            JSONObject payload = new JSONObject();
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            payload.put("uri", "palm://com.belraria.mail/schedulerWakeupCallback");
            JSONObject arguments = new JSONObject();
            arguments.put("id", account.getId());
            arguments.put("reason", reason);
            payload.put("arguments", arguments);
            JSONObject start = new JSONObject();

            start.put("date", startTime.toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
            payload.put("start", start);
            
            sendMessage("palm://com.belraria.taskScheduler/updateTask", payload.toString(), null);
            
        } catch (JSONException e) {
            logger.warning("Failed to schedule wakeup", e);
        }
        
    }
    
    /**
     * Called from the task scheduler when a scheduled wakeup fires. The reason, if given, is passed
     * to the account's MailTransport (if the account can be found) via wakeup(reason).
     * 
     * @param message
     */
    public void schedulerWakeupCallback(ServiceMessage message)
    throws JSONException {    	
        // Passes the reason, empty when absent, to the account's transport; an account without a
        // transport is only logged.
        JSONObject params = message.getJSONPayload();
        Long accountId = params.getLong("id");
        String reason = params.optString("reason", ""); 
        MailTransport transport = transports.get(accountId);
        if (transport != null)
            transport.wakeup(reason);
        else { 
        	logger.fine("Wakeup called for non-existent account " + accountId);
		}
    }
    
    /**
     * Inner class that reports attachment download progress back to the caller.
     *
     */
    private class AttachmentPartListener implements PartListener {

        /**
         * Reports download progress for one attachment on the original request. Percent is
         * bytesRead times 100 divided by bytesTotal, or 0 when the total is 0: 512 of 2048 gives
         * 25. Updates with status 2 are sent only when the percent changed; any other status is
         * always sent. Errors answer with code -1 and the throwable's message when it has one.
         */
        private final ServiceMessage message;
        private final Part part;
        /**
         * Last percent sent.
         */
        int percent = 0;

        AttachmentPartListener(ServiceMessage message, Part p) {
            this.message = message;
            this.part = p;
        }

        @Override
        public void onMailLoaded(Email msg) {
        }

        @Override
        public void onPartStatus(int status, int bytesRead, int bytesTotal) {
            int newPercent = bytesTotal == 0 ? 0 : bytesRead * 100 / bytesTotal;
            // status 2: still in progress; skip updates without a change in percent
            if (newPercent != percent || status != 2) {
                percent = newPercent;
                StringBuilder sb = new StringBuilder(128);
                sb.append("{\"status\": ");
                sb.append(status);
                sb.append(", \"progress\": ");
                if (bytesRead > 0)
                    sb.append(newPercent);
                else
                    sb.append(0);
                sb.append(", \"id\": ");
                if (part == null) sb.append("0");
                else sb.append(part.getIdAsString());
                sb.append('}');
                try {
                    message.respond(sb.toString());
                } catch (LSException e) {
                    logger.warning("MailServicePartListener.onPartStatus()", e);
                }
            }            
        }

        @Override
        public void onError(Throwable t) {
            logger.warning("AttachmentPartListener,onError() for part " + part.getId());
            try {
                String errorText = "Failed to download attachment.";
                if (t != null && t.getMessage() != null) errorText = t.getMessage();
                message.respondError("-1", errorText);
            } catch (LSException e) {
                logger.warning("AttachmentPartListener.onError", e);
            }
        }

    }

    /**
     * Inner class that sends a message to the client once the message body is loaded.
     *
     */
    private class MessageBodyPartListener implements PartListener {

        /**
         * Waits for the message body. When it is loaded, messageDetail runs again with loadMessage
         * false and sends the full details as a second response. Progress is ignored, and errors
         * answer with code -1.
         */
        private final ServiceMessage message;

        MessageBodyPartListener(ServiceMessage message) {
            this.message = message;
        }

        @Override
        public void onMailLoaded(Email msg) {
            try {
                messageDetail(message, false);
            } catch (JSONException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (ActiveRecordException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (LSException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (IOException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            }           
        }

        @Override
        public void onPartStatus(int status, int bytesRead, int bytesTotal) {
            // We don't care about the part progress here, just tell the client the body is ready when we get it.     
        }

        @Override
        public void onError(Throwable t) {
            try {
                String errorText = "Failed to download message text.";
                if (t != null && t.getMessage() != null) errorText = t.getMessage();
                message.respondError("-1", errorText);
            } catch (LSException e) {
                logger.warning("MessageBodyPartListener.onError", e);
            }
        }

    }
    
    /**
     * Per-account listener given to a transport. Each callback forwards to the service handler of
     * the same name, except onError, which builds its own notification. getBaton and releaseBaton
     * reach the single service baton, so all transports share it.
     */
    private class MailSyncListener implements SyncListener {
        final MailService service;
        final EmailAccount account;
        public MailSyncListener(MailService mailService, EmailAccount acct) {
            service = mailService;
            account = acct;
        }
        public void getBaton() {
            service.getBaton();
        }
        @Override
        public void onCollectionAdded(EasCollection collection) {
            service.onCollectionAdded(collection);
        }
        @Override
        public void onCollectionChanged(EasCollection collection) {
            service.onCollectionChanged(collection);
        }
        @Override
        public void onCollectionItemChanged(EasItem item) {
            service.onCollectionItemChanged(item);
        }
        @Override
        public void onCollectionItemDeleted(EasItem item) {     
            service.onCollectionItemDeleted(item);
        }
        @Override
        public void onCollectionItemDeleted(
                Class<? extends ActiveRecordBase> klass, long id) {
            service.onCollectionItemDeleted(klass, id);
        }
        @Override
        public void onReadMail(Email mail) {
            service.onReadMail(mail);
        }
        @Override
        public void onDeletedMail(EmailFolder folder, Email mail) {
            service.onDeletedMail(folder, mail);
        }
        @Override
        public void onFolderListChanged() {
            service.onFolderListChanged();
        }
        @Override
        public void onFolderSyncStatusChanged(EmailFolder folder) {
            service.onFolderSyncStatusChanged(folder);
        }
        @Override
        public void onLoginFailed(EmailAccount account, SyncLoginException ex) {
            service.onLoginFailed(account, ex);
        }
        @Override
        public void onProvisionFailed(EmailAccount account) {
            service.onProvisionFailed(account);
        }
        @Override
        public void onMailChanged(Email mail) {
            service.onMailChanged(mail);
        }
        @Override
        public void onMailSendCompleted(Email msg) {
            service.onMailSendCompleted(msg);
        }
        @Override
        public void onMailSendFailed(Email msg, String reason) {
            service.onMailSendFailed(msg, reason);
        }
        @Override
        public void onMailMoveFailed(Email msg, String reason) {
            service.onMailMovedFailed(msg, reason);            
        }
        @Override
        public void onNewMail(EmailFolder folder, Email mail) {
            service.onNewMail(folder, mail);
        }
        @Override
        public void onSyncStarted(EmailFolder folder) {
            service.onSyncStarted(folder);
        }
        @Override
        public void onSyncStatus(EmailFolder folder, int status) {
            service.onSyncStatus(folder, status);
        }
        @Override
        public void onSyncStopped(EmailFolder folder) {
            service.onSyncStopped(folder);
        }
        public void releaseBaton() {
            service.releaseBaton();
        }
        /**
         * Sends a sync error notification for this listener's account. A null result gives
         * SyncFailedException. An SSL handshake failure gives SSLHandshakeException and, when a
         * CertificateException caused it, that cause's message as the reason. A SyncLoginException
         * gives the innermost cause's message, stores it for the account and says whether the
         * failure was inbound or outbound. Anything else gives SyncFailedException.
         */
        @Override
        public void onError(Throwable result) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("domain", account.getAccountDomain());
                payload.put("accountDomain", account.getAccountDomain());
                payload.put("account", account.getIdAsString());
                payload.put("accountName", account.getName());
                payload.put("accountLogin", account.getLogin());
                payload.put("exception", result != null ? result.getClass() : null);
                payload.put("reason", result != null ? result.getMessage() : null);
                if (result == null){
                    logger.warning("Someone called MailSyncListener.onError(null)");
                    payload.put("type", "SyncFailedException");
                }
                // For certificate problems, report the certificate error as the reason.
                else if (result instanceof SSLHandshakeException) {
                    Throwable cause = result.getCause();
                    payload.put("type", "SSLHandshakeException");
                    if (result instanceof SSLHandshakeException && cause != null) {
                        if (cause instanceof CertificateException) {
                            payload.put("reason", cause.getMessage());
                        }
                    }
                } else if (result instanceof SyncLoginException) {
                    // Report the message of the innermost cause.
                    String reason = result.getMessage();
                    for (Throwable cause = result.getCause(); cause != null; cause = cause.getCause())
                        reason = cause.getMessage();
                    payload.put("reason", reason);
                    
                    payload.put("type", "SyncLoginException");
                    // Remember why we failed.
                    setAccountLoginFailedReason(account, result);
                    boolean isInbound = false;
                    boolean isOutbound = false;
                    EmailAccount outAcct = null;
                    // EAS accounts always count as inbound. Otherwise an account with a linked
                    // outgoing account is itself incoming, so the failure is inbound; without one
                    // it is outbound. The target is the inbox for inbound and the outbox for
                    // outbound.
                    if (account.getAccountDomain().equals("eas"))
                        isInbound = true;
                    else {
                        outAcct = account.getLinkedOutgoingAccount();
                        isInbound = (outAcct != null);
                        isOutbound = !isInbound;
                    }
                    
                    payload.put("inbound", isInbound);
                    payload.put("outbound", isOutbound);
                    EmailFolder folder = null;
                    if (isInbound )
                        folder = account.getInbox();
                    else
                        folder = account.getOutbox();
                    if (folder != null)
                        payload.put("targetFolder", folder.getId());                    
                }
                else {
                    // This is for the "default" error case
                    payload.put("type", "SyncFailedException");
                }    
           
                // Send the notification string up to the UI
                sendNotification(payload.toString());
            } catch (Exception e) {
                logger.warning("SendMailListener.onSendFailed()", e);                
            }
        }
        @Override
        public void onMailLoaded(Email msg) {
            service.onMailLoaded(msg);
        }
    }

    /**
     * Power activity ids currently held, guarded by the service lock; powerSuspended logs them.
     */
    private HashSet<String> activeSyncProcesses = new HashSet<String>();
    
    // power activity start/end
    private synchronized void activeSyncProcessAdd(String powerID, boolean renew) {
    	// A duplicate start is logged unless it is a renewal; the set keeps one entry per id.
    	if (activeSyncProcesses.contains(powerID)) {
    		if (!renew) {
    			logger.warning("powerActivityStart: power activity already started for: " + powerID);
    		}
    	} else {
			activeSyncProcesses.add(powerID);
		}
    }
    
    /**
     * Removing an unknown id is only logged.
     */
    private synchronized void activeSyncProcessRemove(String powerID) {
    	if (activeSyncProcesses.contains(powerID)) {
    		activeSyncProcesses.remove(powerID);
    	} else {
			logger.warning("powerActivityEnd: powerID not found: " + powerID);
		}
    }
    
    /**
     * @category debugging
     */
    private synchronized void activeSyncProcessShowBusy() {
    	if (activeSyncProcesses.size() > 0) {
    		logger.warning("Device went to sleep while mail transports syncing.");
    		for (String id: activeSyncProcesses) {
    			logger.warning("ActiveSyncProcess: " + id);
    		}
    	}
    }
		
	/**
	 * Sends activityStart for the id and duration with a PowerActivityStartCallback. When the
	 * callback reports failure, a ShutdownPreventerException is thrown and the id is not recorded.
	 * On success the id is recorded, and a renewal of a known id is accepted quietly. A JSON error
	 * is logged and nothing is recorded.
	 */
	private void powerActivityStart(String powerID, int durationMillis, boolean renew) 
    	throws ShutdownPreventerException
    {
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", powerID);
			obj.put("duration_ms", durationMillis);
			
			PowerActivityStartCallback cb = new PowerActivityStartCallback(this, logger);
			
			sendMessageWithCallback("palm://com.belraria.power/com/belraria/power/activityStart", obj.toString(), cb);
			
			Thread t = Thread.currentThread();
			if (logger.isFinerLoggable)
				logger.finer("transport thread " + t.getName() + " (" + t.getId() + ") waiting for powerd response to power/activityStart (response id: " + cb.id + ")" );
	   		
			if (!cb.isSuccess()) {
				ShutdownPreventerException ex = new ShutdownPreventerException("Failed to get ACK from powerd when requesting activityStart.");
				logger.warning("", ex);
				throw ex;
			}
    		
			activeSyncProcessAdd(powerID, renew);
		}
		catch (JSONException e) {
			logger.warning("MailService.powerActivityStart", e);
		}
    }

	/**
	 * Start and extend differ only in the renew flag, which silences the duplicate warning.
	 */
	public void powerActivityStart(String powerID, int durationMillis)
        	throws ShutdownPreventerException {
		powerActivityStart(powerID, durationMillis, false);
	}
	
	public void powerActivityExtend(String powerID, int durationMillis)
    	throws ShutdownPreventerException {
		powerActivityStart(powerID, durationMillis, true);
	}
	
	/**
	 * The id is removed from the set before activityEnd is sent; an unknown id is logged, and
	 * activityEnd is still sent.
	 */
	public void powerActivityEnd(String powerID) {
		
		try {
			activeSyncProcessRemove(powerID);
			
			JSONObject obj = new JSONObject();
			obj.put("id", powerID);
			
			sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", obj.toString(), null);
			
		}
		catch (JSONException e) {
			logger.warning("MailService.powerActivityEnd", e);
		}
    }
    
	/**
	 * Only an empty JSON payload counts as a suspend, and then the ids still held are logged.
	 */
	public void powerSuspended(ServiceMessage msg)
    {
		String payload = msg.getPayload();
		if (payload != null && payload.equals("{}")) {
			activeSyncProcessShowBusy();
		}
    }
	
	/**
	 * On an empty JSON payload, every transport is told that the device resumed.
	 */
	public void powerResume(ServiceMessage msg) {
		
		String payload = msg.getPayload();
		logger.fine("MailService.powerResume: " + payload);
		
		if (payload != null && payload.equals("{}")) {
			for (MailTransport t : transports.values()) {
				t.onPowerResume();
			}
		}
		
	}

    /**
     * Returns the cached id when it is non-blank. Otherwise it sends the device requests if none
     * was sent. On a device it then waits once, up to 5 seconds, for the NDU id response and
     * returns the id on success. Next it waits up to 5 seconds for the profile response, and if
     * that did not succeed, generateDeviceId supplies the id. Trace for a first call with no
     * request sent: the NDU state read is null, so there is no wait there; the profile state is
     * then WAITING, so the call sleeps 5 seconds before deciding.
     */
    public String getDeviceId() {
    	if (deviceId != null && deviceId.trim().length() > 0) return deviceId;
        MessageState deviceProfileResponseReceived = msgReceipts.get("deviceIDRequest");
        if (deviceProfileResponseReceived == null) {
        	retrieveDeviceId();
        }
        
        if (!ConfigRoot.isHosted()) {
        	if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
                try {
                	Thread.sleep(5000);
                }
                catch (InterruptedException ixe) {
                	;
                }
                deviceProfileResponseReceived = msgReceipts.get("deviceIDRequest");
                
                if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
                	logger.warning("####Got no response from device profile service for device id request");
                	deviceProfileResponseReceived = MessageState.ERROR_RESPONSE;
                }
        	}
        	if (deviceProfileResponseReceived == MessageState.SUCCESS_RESPONSE) return deviceId;
        }
        
        deviceProfileResponseReceived = msgReceipts.get("deviceProfileRequest");
        if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
            try {
            	Thread.sleep(5000);
            }
            catch (InterruptedException ixe) {
            	;
            }
            deviceProfileResponseReceived = msgReceipts.get("deviceProfileRequest");
            
            if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
            	logger.warning("####Got no response from device profile service for device id request");
            	deviceProfileResponseReceived = MessageState.ERROR_RESPONSE;
            }
        }
        
        if (deviceProfileResponseReceived == MessageState.SUCCESS_RESPONSE) return deviceId;
        else {
        	deviceId = generateDeviceId();
        }
        return deviceId;
    }

	/**
	 * Asynchronous: device id obtained via response to luna call to get device ID
	 */
	private void retrieveDeviceId() {
        
		// Hosted environments use generateDeviceId at once. On a device both requests subscribe
		// and are marked waiting; their answers arrive in readDeviceGUIDResponse and
		// readDeviceProfileResponse.
		if (ConfigRoot.isHosted()) {
			deviceId = generateDeviceId();
			return;
		}
		
		logger.fine("&&&Querying device profile service to obtain device id...");
		sendMessage("palm://com.belraria.deviceprofile/getNduId", "{\"subscribe\":true}", "readDeviceGUIDResponse");
		msgReceipts.put("deviceIDRequest", MessageState.WAITING_FOR_RESPONSE);
        
		sendMessage("palm://com.belraria.deviceprofile/getDeviceProfile", "{\"subscribe\":true}", "readDeviceProfileResponse");
		msgReceipts.put("deviceProfileRequest", MessageState.WAITING_FOR_RESPONSE);
    }

	/**
	 * Returns the device id supplied by FakeDeviceId.
	 */
	private String generateDeviceId() {
		// Takes the id from FakeDeviceId and logs it.
		String deviceId = FakeDeviceId.getDeviceId();
		logger.fine("### device id: " +deviceId);
		return deviceId;
	}

    /**
     * Stores nduId and marks the request successful; a missing nduId throws inside getString, and
     * the catch marks the request as an error. Because the request subscribes, each later response
     * overwrites deviceId and the state.
     */
    public void readDeviceGUIDResponse(ServiceMessage msg)
    	throws JSONException, LSException {
    	
		try {
			JSONObject response = msg.getJSONPayload();
			if (response != null) {
				logger.fine("###Got response from device profile service: "+response);
    			deviceId = response.getString("nduId");
    			if(deviceId == null) {
    				logger.warning("*****No NDU id found from device profile service.");
    				msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
    			}
    			logger.fine("###Got device id from device profile: "+deviceId);
    			msgReceipts.put("deviceIDRequest", MessageState.SUCCESS_RESPONSE);
    		}
			else {
				logger.warning("Error in retrieving device ID: " + response.getString("errorCode"));
				msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
			}
		} catch (JSONException e) {
			logger.fine("###Unable to get device ID"+e);
			msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
		}	
    }

    /**
     * Prefers deviceInfo.nduId. When it is blank, falls back to deviceInfo.deviceId; a colon at
     * index 0 is not stripped, so :abc stays :abc. A missing deviceInfo marks an error.
     */
    public void readDeviceProfileResponse(ServiceMessage msg)
    	throws JSONException, LSException {
    	
		try {
			JSONObject response = msg.getJSONPayload();
			if (response != null) {
				JSONObject deviceInfo = response.getJSONObject("deviceInfo");
    			deviceId = deviceInfo.optString("nduId","");
    			if(deviceId.trim().length() > 0) {
    				msgReceipts.put("deviceProfileRequest", MessageState.SUCCESS_RESPONSE);
    				return;
    			}

    			// Fallback when nduId is blank: keep the text after the first colon, so "x:y"
    			// becomes "y"; an id without a colon is kept whole. A blank id is an error.
    			deviceId = deviceInfo.optString("deviceId","");
    			if(deviceId.indexOf(':') > 0) {
    				deviceId = deviceId.substring(deviceId.indexOf(':')+1);
    			}
    			if(deviceId.trim().length() > 0) {
    				msgReceipts.put("deviceProfileRequest", MessageState.SUCCESS_RESPONSE);
    			} else {
    				msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
    			}
    		}
			else {
				logger.warning("Error in retrieving device ID: " + response.getString("errorCode"));
				msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
			}
		} catch (JSONException e) {
			logger.warning("Unable to get device ID"+e);
			msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
		}	
		
    }

    /**
     * Asynchronous: email app info obtained via response to luna call to app manager
     */
	private void retrieveEmailAppInfo() {
		// Asks the application manager for the email app's info; readEmailAppInfo handles the
		// answer.
		sendMessage("palm://com.belraria.applicationManager/getAppInfo",
				"{\"appId\": \"com.belraria.app.email\"}",
				"readEmailAppInfo");
	}
	
    /**
     * Keeps the directory of the app's main page: /apps/email/index.html gives /apps/email. A path
     * with no slash, or with only a leading one, leaves emailAppLocation unchanged; JSON errors
     * are logged.
     */
    public void readEmailAppInfo(ServiceMessage msg)
		throws JSONException, LSException {
    	JSONObject response = null;
		try {
			response = msg.getJSONPayload();
			JSONObject appInfo = response.getJSONObject("appInfo");
			String mainPage = appInfo.getString("main");
			int ndx = mainPage.lastIndexOf("/");
			if (ndx > 0) {
				emailAppLocation = mainPage.substring(0, ndx);
			}
		} catch (JSONException e) {
			logger.warning("Unable to get email app info from response: " + response, e);
		}
	}

    
    public String getEmailAppLocation() {
    	return emailAppLocation;
    }

    /**
     * Stores a partner id in YahooPrefs. Persistence and JSON errors are logged, and the request
     * is answered true regardless.
     */
    @Deprecated
	public void setYahooPartnerId(ServiceMessage msg)
    	throws JSONException, LSException {
		try {
			JSONObject response = msg.getJSONPayload();
			logger.info("@@@@setting info:" + response);
			String id = response.getString("id");
			YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
			prefs.setPartnerId(id);
			prefs.save();
		} catch (ActiveRecordException e) {
			logger.warning("Unable to persist Yahoo partner id: " + e);
		} catch (JSONException e) {
			logger.warning("Unable to persist Yahoo partner id: " + e);
		}
		
		msg.respondTrue();
	}

	/**
	 * Same as setYahooPartnerId, and also stores the partner name.
	 */
	public void setYahooPartnerInfo(ServiceMessage msg) 
        	throws JSONException, LSException {
		try {
			JSONObject response = msg.getJSONPayload();
			logger.info("####setting info:" + response);
			String id = response.getString("id");
			String name = response.getString("name");
			YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
			prefs.setPartnerId(id);
			prefs.setPartnerName(name);
			prefs.save();
		} catch (ActiveRecordException e) {
			logger.warning("Unable to persist Yahoo partner info: " + e);
		} catch (JSONException e) {
			logger.warning("Unable to persist Yahoo partner info: " + e);
		}
		
		msg.respondTrue();
	}
	
	/**
	 * Tells watchers that the folder record changed, then the All Inboxes record for an INBOX
	 * folder, and the flagged and unread records in every case.
	 */
	private void updateUnreadCount(EmailFolder folder)
	{
		Database.notifyRecordChangedEvent(EmailFolder.class, folder.getId());
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			if (allInboxesFolder != null)
				Database.notifyRecordChangedEvent(InboxesEmailFolder.class, allInboxesFolder.getId());
		}
		if (flaggedFolder != null)
			Database.notifyRecordChangedEvent(FlaggedEmailFolder.class, flaggedFolder.getId());
		if (unreadFolder != null)
			Database.notifyRecordChangedEvent(UnreadEmailFolder.class, unreadFolder.getId());
	}


	/**
	 * Answers the same version string that init logs.
	 */
	public void getVersion(ServiceMessage msg) throws JSONException, LSException {
		JSONObject response = new JSONObject();
		response.put("version","r204903"); 
		msg.respond(response.toString());
	}
	
	/**
	 * Sends the policy to the system manager and blocks until the callback is notified. The
	 * callback's lock is taken before sending and released only by wait, so a notify from the
	 * callback cannot fall between the send and the wait. A failed result throws
	 * SecurityPolicyException; an interrupt is logged and not rethrown.
	 */
	public void setSecurityPolicy(SecurityPolicy policy)
		throws SecurityPolicyException
	{		
		try {
			String policyJSON = policy.toJSONString();
			
			logger.warning("Setting security policy: " + policyJSON);
			
			SecurityPolicyCallback cb = new SecurityPolicyCallback(this, logger);
			synchronized(cb) {
				
				sendMessageWithCallback("palm://com.belraria.systemmanager/setSecurityPolicy", policyJSON, cb);
	    		
				Thread t = Thread.currentThread();
				logger.warning("transport thread " + t.getName() + " (" + t.getId() + ") waiting for setSecurityPolicy response");
				
				cb.wait();
				
				if (!cb.isSuccess()) {
					SecurityPolicyException ex = new SecurityPolicyException("Failed to set security policies.");
					logger.warning("",  ex);
					throw ex;
				}
			}
		}
		catch (InterruptedException e) {
			logger.warning("MailService.setSecurityPolicy", e);
		}		
	}
	
	/**
	 * A null group id sends nothing; accountRemove passes the account's policy data.
	 */
	public void removeSecurityPolicy(String groupId)
		throws JSONException
	
	{
		logger.warning("Removing security policy: " + groupId);
		if (groupId != null) {
			JSONObject obj = new JSONObject();
			obj.put("id", groupId);
			sendMessage("palm://com.belraria.systemmanager/removeSecurityPolicy", obj.toString(), null);
		}
	}
	
	/**
	 * Logs the wipe with a stack trace, asks the storage service to erase the device, then sends
	 * subscribers an empty new-mail list.
	 */
	public void performDeviceWipe()
	{
		logger.severe("PERFORMING A DEVICE WIPE!", new Throwable());
		sendMessage("palm://com.belraria.storage/erase/Wipe", "{}", null);
		
		try {
			JSONObject mainJsonObj = new JSONObject();
			mainJsonObj.put("type", "new");

			JSONArray notificationJsonArray = new JSONArray();
			mainJsonObj.put("list", notificationJsonArray);
			sendNotification(mainJsonObj.toString());			
		}
		catch (JSONException e) {
			logger.warning("MailService.performDeviceWipe", e);
		}
	}
	
	/**
	 * Null until the connection manager first reports.
	 */
	public ConnectionState getConnectionState()
	{
		return lastConnectionState;
	}
    
    // no-op implementations
	public void networkActivityStart(NetworkActivityUser user) {}
	public void networkActivityStop(NetworkActivityUser user) {}
	
	/**
	 * Stores the innermost cause's message for the account: an exception with message login failed
	 * caused by one with message bad password stores bad password. A null account or exception
	 * stores nothing, and a null innermost message stores null.
	 */
	private void setAccountLoginFailedReason(EmailAccount acct, Throwable ex) {
		if (acct == null || ex == null){
			return;
		}
		
		// Use the message of the innermost cause
		String reason = ex.getMessage();
		Throwable cause = ex.getCause();
		while (null != cause) {
			reason = cause.getMessage();
			cause = cause.getCause();
		}
		
		acctLoginFailedReasons.put(acct.getId(), reason);
	}

	/**
	 * Answers an empty string for a null account and null when no reason is stored; append writes
	 * that null as JSON null.
	 */
	private String getAccountLoginFailedReason(EmailAccount acct) {
		if (acct == null){
			return "";
		}
		
		return acctLoginFailedReasons.get(acct.getId());
	}

	private void clearAccountLoginFailedReason(EmailAccount acct) {
		if (acct == null){
			return;
		}
		
		acctLoginFailedReasons.remove(acct.getId());
	}

	/**
	 * Clears the failed-login flag in the database when it is set. If syncAccount is true, it also
	 * syncs the account, creating a transport if needed. True is answered in every case.
	 */
	public void clearLoginFailed(ServiceMessage msg) throws
		JSONException, ActiveRecordException, LSException
	{
		JSONObject msgParams = msg.getJSONPayload();
		boolean syncAccount = msgParams.optBoolean("syncAccount");
		
		EmailAccount account = getRecord(msg, msgParams, EmailAccount.class, "account");
		if (account != null) {
			if (account.isLoginFailed()) {
				account.setLoginFailed(false);
				account.update(new String[] {"loginFailed"});
			}

			if (syncAccount) {
				MailTransport transport = getOrCreateTransport(account, true);
				if (transport != null) {
					transport.syncAccount();
				}
			}
		}
		msg.respondTrue();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	HashMap<String, MailTimerTask> timeouts = new HashMap<String, MailTimerTask>();
	
	/**
	 * Shared UTC formatter for power alarm times with pattern MM/dd/yyyy HH:mm:ss; callers lock it
	 * while formatting.
	 */
	static DateFormat utcDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	static {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));	
	}
    
	/**
	 * Sets a wake-up timeout with the power service, carrying the key, callback uri, UTC time and
	 * params, with wakeup true.
	 */
	void schedulePowerdAlarm(Date time, String key, JSONObject params, String callbackUri)
	
	throws JSONException
	{
    	JSONObject wakeupParams = new JSONObject();
    	wakeupParams.put("key", key);
        wakeupParams.put("uri", callbackUri);
		// Synchronize, since DateFormat isn't thread-safe
    	synchronized (MailService.utcDateFormat) {
    		wakeupParams.put("at", MailService.utcDateFormat.format(time));
    	}
    	wakeupParams.put("params", params);
    	wakeupParams.put("wakeup", true);
    	sendMessage("palm://com.belraria.power/timeout/set", wakeupParams.toString(), null);
	}
	
	/**
	 * The key is put into the JSON without escaping, so it must not contain quotes or backslashes.
	 */
	void clearPowerdAlarm(String key)
	{
    	sendMessage("palm://com.belraria.power/timeout/clear", "{\"key\": \"" + key + "\"}", null);
	}

	/**
	 * Returns a task whose run calls the callback and whose cancel removes the key from timeouts
	 * once and clears the alarm. The alarm is set for now plus delay, with params holding only the
	 * key, and calls timeoutCallback when it fires. The task is stored after the alarm is
	 * scheduled, and storing under a key that already has a task replaces that task.
	 */
	public MailTimerTask scheduleTimeout(String key, long delay, Runnable callback)
	{
		// Create the underlying task
		MailTimerTask timerTask = new MailTimerTask(callback) {
			boolean cancelled = false;
			
			// Runs the callback on the calling thread; timeoutCallback wraps it with
			// PowerActivityUser.runTask.
			@Override public void run() {
				this.callback.run();
			}
			
			// cancelled keeps a second cancel from removing a newer task stored under the same
			// key, but clearPowerdAlarm is sent on every call.
			@Override public void cancel() {
				synchronized(timeouts) {
					if (!cancelled) {
						cancelled = true;
						timeouts.remove(key);
					}
				}
				clearPowerdAlarm(key);
			}
		};
		
		// Schedule the wakeup
		try {
	    	JSONObject wakeupParams = new JSONObject();
	    	wakeupParams.put("key", key);
			Date time = new Date(System.currentTimeMillis() + delay);
			schedulePowerdAlarm(time, key, wakeupParams, "palm://com.belraria.mail/timeoutCallback");
		} catch (JSONException e) {
			logger.warning("Failed to schedule wakeup", e);
		}
		
	    // Save the timer
		synchronized(timeouts) {
			timeouts.put(key, timerTask);
		}
		
		return timerTask;
	}
	
	
	/**
	 * Removes the task under the key before running it, so each task runs at most once, and a
	 * cancelled or unknown key does nothing.
	 */
	public void timeoutCallback(ServiceMessage msg) throws JSONException {
		JSONObject payload = msg.getJSONPayload();
		String key = payload.getString("key");
		
		// Remove the pending task for this key before running it
		MailTimerTask task;
		synchronized(timeouts) {
			task = timeouts.remove(key);
		}
		if (task != null) {
			PowerActivityUser.runTask(task);
		}
	}
}
