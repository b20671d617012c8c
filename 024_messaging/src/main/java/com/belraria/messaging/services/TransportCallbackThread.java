package com.belraria.messaging.services;

import com.google.gdata.util.common.base.StringUtil;
import com.belraria.accounts.Account;
import com.belraria.accounts.AccountException;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.Credentials;
import com.belraria.formatter.IMAddressFormatter;
import com.belraria.luna.LSException;
import com.belraria.luna.message.MessageThread;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.accounts.RichMessagingAccount;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.ChatThread;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.ContactChatThread.ContactChatAddressChatPair;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessageRecipient;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.transports.BaseIMTransport;
import com.belraria.messaging.transports.BaseIMTransport.BuddyGroupPair;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.messaging.transports.MessagingUtility.ConnectionStateInfo;
import com.belraria.messaging.transports.MessagingUtility.DataStateChangeInfo;
import com.belraria.messaging.transports.MessagingUtility.LoginRequestJson;
import com.belraria.messaging.transports.MessagingUtility.PresenceUpdateJSON;
import com.belraria.messaging.transports.MessagingUtility.ProcessOutboxRequest;
import com.belraria.messaging.transports.MessagingUtility.SendImRequestJson;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.PerfLogger;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.Folder;
import com.belraria.pim.IMName;
import com.belraria.pim.Message;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.Recipient;
import com.belraria.service.login.LoginResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportCallbackThread extends MessageThread {

	/**
	 * Delays a bulk re-login until 60 seconds have passed since lastLogin, then posts
	 * loginToAccount for each eligible account. connectionManagerCallback holds one reference to
	 * it: it replaces a finished instance and pushes back the deadline of a running one through
	 * resetCountDown.
	 */
	class ReconnectThread extends Thread {
		/**
		 * Timestamp in milliseconds of the last login attempt or reset. A value of 0 makes the
		 * wait loop in run exit at once, so the logins go out immediately.
		 */
		private long lastLogin;

		ReconnectThread(long lastLogin) {
			this.lastLogin = lastLogin;
		}

		/**
		 * Called from the connection-manager handler while run is sleeping. Moving lastLogin to
		 * now makes the loop wait a further full 60 seconds, counted from this call.
		 */
		public void resetCountDown() {
			this.lastLogin = System.currentTimeMillis();
		}

		public long getLastLogin() {
			return this.lastLogin;
		}

		/**
		 * Reads the last availability selection and the current interface address. Only when an
		 * address exists and that selection is not an offline one does it query the enabled
		 * accounts that are not being removed and have logged in before. For each of them it posts
		 * a loginToAccount request carrying the account's credentials and the interface to bind
		 * to, and the replies go to calledLoginToAccount on this service.
		 */
		private void sendLogin() {
			try {
				// Stamped before anything is sent. If a connectionCameBack event arrives after
				// this thread has ended, the replacement thread is created with this value and
				// waits out a full minute instead of logging in again straight away.
				lastLogin = System.currentTimeMillis();
				final MessagingPrefs prefs = MessagingUtility
						.getMessagingPrefs();
				int availability = prefs.getLastAvailabilitySelection();
				final ConnectionStateInfo info = MessagingUtility
						.getIPAddrToConnectTo();
				if (info != null && info.ipAddress != null
						&& !(BaseIMTransport.isAvailabilityOffline(availability))) {
					logger
							.info("%%%%%%%% sendLogin: data connection came back - calling loginToAccount for each enabled account");
                    logger.info("%%%%%%%% millisecond diff = " + (System.currentTimeMillis() - lastLogin)); 
					// The lastLoggedInDate > 0 condition limits the re-login to accounts that
					// completed a login at some time. Disabled accounts and accounts flagged for
					// removal are skipped.
					@SuppressWarnings("unchecked")
					List<IMAccount> enabledAccounts = ActiveRecord
							.find(Sql.all(IMAccount.class).where(
                                    "isBeingRemoved = 0 AND lastLoggedInDate > ? AND enabled = ?",
									new Object[] { 0, true }));
					for (final IMAccount account : enabledAccounts) {
						try {
							JSONObject payload = new JSONObject();
							payload.put("username", account.getLogin());
							payload.put("serviceName", account
									.getAccountDomain());
							payload.put("password", account.getPassword());
							payload.put("accountId", account.getIdAsString());
							if (info != null) {
								payload.put("ipAddress", info.ipAddress);
								payload.put("connectionType",
										info.connectionType);
							}
							// The request goes to this same messaging service's loginToAccount
							// method, so each account passes the offline-availability check there
							// before doLogin runs.
							serviceInstance
									.sendMessage(
											"luna://com.belraria.messaging/loginToAccount",
											payload.toString(),
											"calledLoginToAccount");

							MessagingUtility.sendDebugMessage("connectionManagerCallback(): logging in to "
									+ account.getLogin()
									+ " using "
									+ info.connectionType);
							logger
									.info("connectionManagerCallback(): logging in to "
											+ account.getAccountDomain()
											+ " using "
											+ info.connectionType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					logger
							.info("%%%%%%%% sendLogin: data connection came back, however we're NOT going online b/c user switched to offline");
				}
			} catch (ActiveRecordException e) {
				logger.warning("couldn't retrieve messaging prefs", e);
			}

		}

		/**
		 * Polls every 10 seconds instead of sleeping for the exact remainder. Example: started 5 s
		 * after lastLogin, the thread checks at 5, 15, 25, 35, 45, 55 and 65 s, so the logins go
		 * out 65 s after lastLogin. An interrupt is printed and the loop keeps waiting.
		 */
		public void run() {
			while (lastLogin + 60000 > System.currentTimeMillis()) {
				try {
					logger.info("%%%%%%%% taking 10");
					sleep(10000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			sendLogin();
		}

	}

	/**
	 * Delay before a later-login full buddy list is re-posted for the real database sync.
	 * delayBuddyListSync multiplies it by 1000, which gives 15000 ms.
	 */
	private static final long SECONDS_TO_WAIT_FOR_PRESENCE_UPDATES = 15;

	/**
	 * errorCode value that the handlers here treat as the subscribed transport service having gone
	 * down. loginResultCallback, authenticateCallback and buddyListCallback all compare against
	 * it.
	 */
	public static final String SERVICE_CRASHED_ERROR_CODE = "-1";
	/**
	 * Starting value for crashCountDown. loginResultCallback pre-decrements the counter, so the
	 * first five crash reports in a row are answered with re-logins and the sixth marks the
	 * accounts offline. Any login result that is not a crash report sets the counter back to this
	 * value.
	 */
	private static final int SERVICE_CRASHED_MAX_ALLOWED = 6;

	/**
	 * IMAccount records keyed by account domain concatenated with login; for example, domain "x"
	 * and login "bob" give the key "xbob". Callbacks read from here before falling back to
	 * AccountManager, and handlers that change an account put the changed object back so later
	 * callbacks see its new state.
	 */
	final Hashtable<String, IMAccount> accountCache = new Hashtable<String, IMAccount>();

	/**
	 * Decremented only by the crash branch of loginResultCallback. buddyListCallback only reads
	 * it, to decide whether a crash report is dropped silently.
	 */
	private int crashCountDown = SERVICE_CRASHED_MAX_ALLOWED;

	/**
	 * keep track of accounts over wan (or in general if no wifi is present)
	 */
	private List<Account> accountsOnWan = new ArrayList<Account>(2);

	/**
	 * keep track of accounts over wifi
	 */
	private List<Account> accountsOnWifi = new ArrayList<Account>(2);

	/**
	 * Maps an account domain to its transport service address. doLogin and
	 * setMyAvailabilityOnIndividualAccountHelper fill it from the account's AccountTypeService,
	 * and every request sent to a transport reads from it. Its values are the addresses
	 * connectionManagerCallback notifies when an interface changes.
	 */
	private Hashtable<String, String> nativeTransportHash = new Hashtable<String, String>();

	/**
	 * Pending login and logout requests. Each entry holds the receipt whose token is matched
	 * against a callback's response token, the name of the method that started the request, and
	 * optionally the UI message to answer. removeAccount adds entries without a receipt, and
	 * logoutCallback finds those by method name.
	 */
	private Vector<MessageAndMessageReceipt> messagesAndReceipts = new Vector<MessageAndMessageReceipt>();

	/**
	 * Login attempts being retried over wifi after a network error on wan. loginResultCallback
	 * matches them by account id, because the retry goes out through loginToAccount under a new
	 * receipt, and it removes an entry once it has answered that entry's UI message.
	 */
	private Vector<OriginalLoginAttemptMessageData> originalLoginAttemptMessages = new Vector<OriginalLoginAttemptMessageData>();

	/**
	 * Created on the first send in sendImHelper. It holds one entry per TO recipient of each sent
	 * IM, and sendMessageCallback removes an entry when it handles the reply with the same token.
	 */
	private List<OutgoingIMData> pendingOutgoingIMMessages = null;

	/**
	 * Transport addresses that already hold a subscribed buddy list and an incoming-message
	 * registration. loginResultCallback checks it so that a later login on the same transport
	 * fetches the buddy list once without subscribing again. Crash handling cancels these receipts
	 * and drops the entries.
	 */
	private List<NativeTransportData> registeredNativeTransports = new ArrayList<NativeTransportData>();

	private MessagingService serviceInstance = null;

	/**
	 * Holds the account password from a createAccountAndLogin login result that had
	 * createRelatedAccounts set. performBuddyListSyncForFirstLogin passes it to
	 * setupRelatedAccounts and then clears it. It is also cleared when a login result did not come
	 * from account creation.
	 */
	private String setupRelatedAccountsPassword = null;

	/**
	 * The only ReconnectThread reference. connectionManagerCallback replaces it once the old
	 * thread has finished.
	 */
	private ReconnectThread reconnectThread = null;

	/**
	 * Keeps the owning MessagingService, through which every bus request here is sent.
	 */
	public TransportCallbackThread(MessagingService service) {
		this.serviceInstance = service;
		logger = new ServiceLogger(TransportCallbackThread.class.getName());
	}

	@Override
	protected void init() {
		super.init();
	}

	public class Buddy {
		public IMAddress imAddress;
		public Contact contact;
		public ContactChatThread contactChatThread;
	}

	/**
	 * One recipient's share of an outgoing IM. It holds the receipt matched by token in
	 * sendMessageCallback, the message whose pendingOutgoingRecipients it counts down, the
	 * recipient that receives the result code, and the account passed to doStuffAfterSend.
	 */
	public class OutgoingIMData {
		public MessageReceipt receipt;
		public RichMessage msg;
		public RichMessageRecipient recipient;
		public RichMessagingAccount account;
	}

	/**
	 * Identifies a retried login by account id. msgToRespondTo and method are copied from the
	 * failed attempt only when it came from createAccountAndLogin, so a UI message is answered
	 * when the retry finishes only in that case.
	 */
	public class OriginalLoginAttemptMessageData {
		public ServiceMessage msgToRespondTo;
		public String method;
		public long accountId; // for matching up w/ method (method needs to be
		// the same for this to be meaningful)
	}

	/**
	 * Subscriptions held for one transport address; they are all cancelled together when that
	 * transport's service is reported down. loginReceipt is null when the login result had no
	 * matching entry in messagesAndReceipts.
	 */
	public class NativeTransportData {
		public String dbusAddress;
		public MessageReceipt loginReceipt;
		public MessageReceipt buddyListReceipt;
		public MessageReceipt incomingMsgReceipt;
	}

	/**
	 * receipt is null for the entries removeAccount adds. Every token search in this class skips
	 * entries with a null receipt, so such entries are found only by their method name.
	 */
	public class MessageAndMessageReceipt {
		public MessageReceipt receipt;
		public ServiceMessage msgToRespondTo;
		// in cases where we need both the UI service message (msgToRespondTo)
		// and the MessageReceipt
		public String method; // to distinguish for what reason the
		// MessageReceipt was created
	}

	/**
	 * Turns a connection-manager status into the shared data state through
	 * MessagingUtility.setDataState, then acts on the returned change. When a connection came back
	 * it starts or delays the ReconnectThread; otherwise it tells every known transport which
	 * local address was lost. Nothing is acted on while a restore is in progress.
	 */
	public void connectionManagerCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, com.belraria.oasis.activerecord.ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject connectionMgrJSON = serviceMessage.getJSONPayload();
		logger
				.info("%%%%%%%%%%%%%%%%%%%%%%%%% connectionManagerCallback:  ----  the connectionMgrJSON is: "
						+ connectionMgrJSON.toString());

		// A missing returnValue counts as true. Only an explicit false skips reading the
		// interfaces; changeInfo then stays null and the callback does nothing further.
		Boolean returnVal = connectionMgrJSON.optBoolean("returnValue", true);
		DataStateChangeInfo changeInfo = null;
		if (returnVal) {
			// returnValue not there so there was a connection

			boolean internetAvailable = connectionMgrJSON
					.optBoolean("isInternetConnectionAvailable");

			// first set the booleans
			boolean wifiConnected = false;
			String wifiIPAddress = null;
			boolean wanConnected = false;
			String wanIPAddress = null;
			String wanNetwork = null;
			boolean wanIsDormant = false;

			// now get the values
			JSONObject wifi = connectionMgrJSON.optJSONObject("wifi");
			if (wifi != null) {
				wifiConnected = "connected".equals(wifi.optString("state",
						"disconnected"));
				wifiIPAddress = wifi.optString("ipAddress", null);
			}

			JSONObject wan = connectionMgrJSON.optJSONObject("wan");
			if (wan != null) {
				wanConnected = "connected".equals(wan.optString("state",
						"disconnected"));
				wanIPAddress = wan.optString("ipAddress", null);
				wanNetwork = wan.optString("network", null);
				// if we're connected and network shows 'unusable' then the
				// connection is dormant.
				wanIsDormant = (wanConnected && "unusable".equals(wanNetwork));
			}

			// The returned DataStateChangeInfo supplies the flags and addresses that choose one of
			// the branches below; nothing after this point reads the local variables again.
			changeInfo = MessagingUtility.setDataState(internetAvailable, wanConnected,
					wanIPAddress, wanIsDormant, wanNetwork, wifiConnected,
					wifiIPAddress);
		}
		// Checked after the state update, so the stored data state stays current during a restore
		// even though no logins or disconnect notices are sent.
		if (MessagingUtility.isRestoreInProgress()) {
			return;
		}
		if (changeInfo != null) {
			if (changeInfo.connectionCameBack) {
				logger.info("changeInfo.connectionCameBack is TRUE");
				// On the first come-back, lastLogin 0 means run skips the wait and logs in at
				// once. A finished thread is replaced by one that carries its last login time, so
				// a second come-back within 60 seconds waits; a running thread only has its wait
				// restarted.
				if (reconnectThread == null) {
					logger.info("starting new reconnectThread");
					reconnectThread = new ReconnectThread(0);
					reconnectThread.start();
				} else {
					if (!reconnectThread.isAlive()) {
						long lastLogin = reconnectThread.getLastLogin();
						logger.info("restarting reconnectThread lastLogin="
								+ lastLogin);
						reconnectThread = new ReconnectThread(lastLogin);
						reconnectThread.start();
					} else {
						logger.info("reseting reconnectThread countdown");
						reconnectThread.resetCountDown();
					}
				}
			} else if (!(changeInfo.wifiWentDown)
					&& (changeInfo.wifiIPAddress != null)) {
				// wifi is available, so tell the native transports to drop
				// the connections made over the WAN address
				logger
						.info("%%%%%%%%%%%%%% WiFi is available so disconnect anyone on WAN");

				Collection<String> nativeTransportDbusAddressList = nativeTransportHash
						.values();
				JSONObject payload = new JSONObject();
				payload.put("ipAddress", changeInfo.wanIPAddress);
				for (String dbusAddress : nativeTransportDbusAddressList) {
					serviceInstance.sendMessage("luna://" + dbusAddress
							+ "/deviceConnectionClosed", payload.toString(),
							"deviceConnectionClosedCallback");
				}
			} else if (changeInfo.wifiWentDown && !(changeInfo.wanWentDown)) {
				// wifi went down while the wan is still up
				logger
						.info("%%%%%%%%%%%%%% WiFi went down, but WAN is still available");
				Collection<String> nativeTransportDbusAddressList = nativeTransportHash
						.values();
				JSONObject payload = new JSONObject();
				payload.put("ipAddress", changeInfo.wifiIPAddress);
				for (String dbusAddress : nativeTransportDbusAddressList) {
					serviceInstance.sendMessage("luna://" + dbusAddress
							+ "/deviceConnectionClosed", payload.toString(),
							"deviceConnectionClosedCallback");
				}
			} else if (changeInfo.wanWentDown || changeInfo.wifiWentDown) {
				logger
						.info("%%%%%%%%%%%%%% Connection did NOT come back");

				DataStateChangeInfo connectionInfo = changeInfo;
				// notify all the native transports that the device connection
				// is down
				Collection<String> nativeTransportDbusAddressList = nativeTransportHash
						.values();

				// Presence is reset only when the accounts logged in through this class all sit on
				// the lost interface. Example: wan goes down with two accounts on wan and none on
				// wifi, so allAcctsOnWan is true. With accounts on both lists the transports are
				// notified but presence is kept.
				boolean allAcctsOnWan = false;
				boolean allAcctsOnWifi = false;
				if (connectionInfo.wanWentDown && !accountsOnWan.isEmpty()
						&& accountsOnWifi.isEmpty()) {
					allAcctsOnWan = true;
					logger
							.info("connectionManagerCallback(): all accounts are on wan");
				} else if (connectionInfo.wifiWentDown
						&& accountsOnWan.isEmpty() && !accountsOnWifi.isEmpty()) {
					allAcctsOnWifi = true;
					logger
							.info("connectionManagerCallback(): all accounts are on wifi");
				}

				for (String dbusAddress : nativeTransportDbusAddressList) {
					JSONObject payload = new JSONObject();
					// wanWentDown is tested first, so when both interfaces went down only the wan
					// address is sent to the transports.
					if (connectionInfo.wanWentDown) {
						payload.put("ipAddress", connectionInfo.wanIPAddress);
						MessagingUtility.sendDebugMessage("connectionManagerCallback(): Notifying native transport that WAN went down");
						logger
								.info("connectionManagerCallback(): Notifying native transport that WAN went down");
					} else if (connectionInfo.wifiWentDown) {
						payload.put("ipAddress", connectionInfo.wifiIPAddress);
						MessagingUtility.sendDebugMessage("connectionManagerCallback(): Notifying native transport that WIFI went down");
						logger
								.info("connectionManagerCallback(): Notifying native transport that WIFI went down");
					} else {
						logger
								.info("neither wan went down nor wifi went down");
						return;
					}
					serviceInstance.sendMessage("luna://" + dbusAddress
							+ "/deviceConnectionClosed", payload.toString(),
							"deviceConnectionClosedCallback");

				}

				// accountCache is cleared after the reset, so later callbacks load the accounts
				// again instead of using copies from before the reset.
				if (allAcctsOnWan || allAcctsOnWifi) {
					// all accts were on the connection that was lost
					MessagingUtility.resetAllPresence(true);
					logger
							.info("connectionMgrCallback(): resetting all presence!");
					accountCache.clear();
				}
			}
		}
	}

	/**
	 * Accepts either one contactId or a contactIds array; contactId wins when both are present,
	 * and -1 marks it as missing. A single ContactChatThread refresh is sent if any updateContact
	 * call reported a change.
	 */
	@SuppressWarnings("unchecked")
	public void contactUpdateCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject params = serviceMessage.getJSONPayload();
		long contactId = params.optLong("contactId", -1);
		JSONArray contactIds = params.optJSONArray("contactIds");

		boolean needToNotifyUI = false;
		if (contactId != -1) {
			needToNotifyUI = this.updateContact(contactId);
		} else if (contactIds != null) {

			for (int i = 0; i < contactIds.length(); i++) {
				long id = contactIds.getLong(i);
				boolean notify = updateContact(id);
				if (notify) {
					needToNotifyUI = true;
				}
			}
		}

		if (needToNotifyUI) {
			Database.notifyClassRefreshEvent(ContactChatThread.class);
		}
	}

	/**
	 * Gathers the contact points of the contact's whole person, or of the contact alone when it
	 * has no person. For each point that already has an AddressChatThread it runs
	 * findOrCreateAndUpdateAllThreads with that person, and it returns true when any pair reports
	 * madeChanges. An id with no Contact returns false.
	 */
	private boolean updateContact(long contactId) throws ActiveRecordException {
		boolean needToNotifyUI = false;
		Contact c = ActiveRecord.findById(Contact.class, contactId);
		if (c == null) {
			return needToNotifyUI;
		}

		Person person = c.getPerson();
		Collection<ContactPoint> contactPts = null;
		if (person != null) {
			List<Contact> contacts = ActiveRecord.find(Sql.all(Contact.class)
					.where(
							Sql.whereIs(Contact.personRelationship, person
									.getId())));
			contactPts = collectAssociates(contacts);
		} else {
			contactPts = c.getContactPoints().findAll();
		}

		for (ContactPoint contactPoint : contactPts) {

			String svcName = null;
			String address = contactPoint.getValue();
			String type = null;
			// Phone numbers and email addresses are both looked up with no service name and type
			// "PHONE". Any other kind of contact point leaves svcName and type null and is still
			// looked up.
			if (contactPoint instanceof PhoneNumber
					|| contactPoint instanceof EmailAddress) {
				svcName = null;
				type = "PHONE";
			} else if (contactPoint instanceof IMName) {
				svcName = ((IMName) contactPoint).getServiceName();
				type = "IM";
			}

			// Only addresses that already have a chat thread are updated, so editing a contact
			// never creates chat threads for addresses that were never chatted with.
			ChatThread chatThread = ContactChatThread
					.findChatThread(address, svcName, null,
							AddressChatThread.class);

			if (chatThread != null) {

				ContactChatAddressChatPair pair = ContactChatThread
						.findOrCreateAndUpdateAllThreads(address, svcName,
								type, person);
				if (pair != null && pair.madeChanges) {
					needToNotifyUI = true;
				}
			}
		}

		return needToNotifyUI;

	}

	/**
	 * Merges the contact points of all the given contacts under a case-insensitive key: service
	 * name plus value for IM names, trailing digits for phone numbers, and the upper-cased value
	 * for anything else. On equal keys the point seen last replaces the earlier one; for example,
	 * IM names "Bob" and "bob" on the same service leave only the later one.
	 */
	private Collection<ContactPoint> collectAssociates(List<Contact> profiles)
			throws ActiveRecordException {
		// Build a combined set of contact points for group
		Map<String, ContactPoint> collapsed = new HashMap<String, ContactPoint>();
		for (Contact c : profiles) {
			@SuppressWarnings("unchecked")
			List<ContactPoint> associates = ActiveRecord.find(c
					.getContactPoints().sqlAll());
			for (ContactPoint assoc : associates) {
				String hash = null;
				if (assoc instanceof IMName) {
					IMName im = (IMName) assoc;
					String service = im.getServiceName();
					if (service == null) {
						service = "";
					}
					String val = im.getValue();
					if (val == null) {
						val = "";
					}
					hash = service.toUpperCase() + val.toUpperCase();
				} else if (assoc instanceof PhoneNumber) {
					hash = ((PhoneNumber) assoc).getTrailingDigits();
				} else {
					hash = assoc.getValue().toUpperCase();
				}
				collapsed.put(hash, assoc);
			}
		}
		return collapsed.values();
	}

	/**
	 * Saves the requested availability as the user's last selection, refuses the request when not
	 * hosted and there is no address, then selects the enabled accounts whose availability
	 * differs. Availability 4 resets all presence and empties accountCache; any other value is
	 * written to each logged-in account in one ThreadBatch. Every selected account then goes
	 * through setMyAvailabilityOnIndividualAccountHelper, which chooses between login, logout and
	 * a plain availability change.
	 */
	public void setMyAvailability(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException, InstantiationException,
			IllegalAccessException {
		JSONObject requestParams = msg.getJSONPayload();
		int availability = requestParams.getInt("availability");
		boolean fromRestore = requestParams.optBoolean("fromRestore", false);

		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

		// remember the user's last selection
		if (messagingPrefs.getLastAvailabilitySelection() != availability) {
			// Saved before the connection check, so the selection persists even when the request
			// is answered with ErrorMessagingNoConnectionAvailable. ReconnectThread and doLogin
			// later read this value.
			messagingPrefs.setLastAvailabilitySelection(availability);
			messagingPrefs.update(new String[] { "lastAvailabilitySelection" });
		}

		String customMessage = messagingPrefs.getCustomMessage();
		// verify that we aren't in network error mode. if we are, then display
		// error and dont allow user to toggle away from offline.
		ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
		// Hosted mode skips this check. A null info also passes, and the logins then get a null
		// address and connection type.
		if ((!(ConfigRoot.isHosted())) && info != null && info.ipAddress == null) {
			// no VPN, no connection. lets abort & display error.
			msg.respondError("ErrorMessagingNoConnectionAvailable",
					"no data connection in setMyAvailability");
			return;
		}

		String ipAddress = null;
		String connectionType = null;
		if (info != null) {
			ipAddress = info.ipAddress;
			connectionType = info.connectionType;
		}

		List<IMAccount> enabledAccounts = null;
		// From a restore, only accounts that have logged in before are included. Both queries
		// leave out disabled accounts, accounts being removed and accounts already at the
		// requested availability.
		if (fromRestore) {
			enabledAccounts = ActiveRecord.find(Sql.all(IMAccount.class).where(
					"lastLoggedInDate > 0 AND isBeingRemoved = 0 AND enabled = ? AND availability != ?",
					new Object[] { true, availability }));
		} else {
			enabledAccounts = ActiveRecord.find(Sql.all(IMAccount.class).where(
					"isBeingRemoved = 0 AND enabled = ? AND availability != ?",
					new Object[] { true, availability }));
		}

		// A failed reset is logged and the per-account loop below still runs.
		if (availability == 4) {
			long start = System.currentTimeMillis();
			try {
				MessagingUtility.resetAllPresence(true);
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
			logger
					.warning("======= setMyAvailability logging out took"
							+ (System.currentTimeMillis() - start) + "ms");
			accountCache.clear();
		} else {
			boolean someAccountChanged = false;

			try {
				ThreadBatch.begin();

				// Only logged-in accounts are written here. Logged-out accounts keep their stored
				// availability, and the helper handles them by logging them in.
				for (IMAccount account : enabledAccounts) {
					if (account.isLoggedIn()) {
						account.setAvailability(availability);
						account.update(new String[] { "availability" });
						someAccountChanged = true;
						accountCache.put(account.getAccountDomain()
								+ account.getLogin(), account);
					}
				}

				ThreadBatch.commit();
			} finally {
				ThreadBatch.end();
			}

			if (someAccountChanged) {
				List<Class<? extends ActiveRecordBase>> eventList = new ArrayList<Class<? extends ActiveRecordBase>>();
				eventList.add(IMAccount.class);
				Database.notifyClassRefreshEvents(eventList);
			}
		}

		for (IMAccount account : enabledAccounts) {
			setMyAvailabilityOnIndividualAccountHelper(account, availability,
					customMessage, ipAddress, connectionType);
		}

		// Answers success once the requests have been sent; the transports' results arrive later
		// through their callbacks.
		msg.respond("{\"status\":\"successful\"}");
	}

	/**
	 * Single-account form of setMyAvailability that takes a parsed LoginRequestJson. It neither
	 * saves the selection nor responds, and it returns silently when not hosted and without an
	 * address. An unknown id yields a null account, which the helper logs and ignores.
	 */
	public void setMyAvailabilityOnIndividualAccount(
			SimpleMessage<LoginRequestJson> msg) throws JSONException,
			ActiveRecordException, LSException, InstantiationException,
			IllegalAccessException {
		LoginRequestJson requestParams = msg.getPayload();
		String accountId = requestParams.accountId;
		int availability = requestParams.availability;

		// verify that we aren't in network error mode
		ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
		if ((!(ConfigRoot.isHosted())) && info != null && info.ipAddress == null) {
			// no VPN, no connection. lets abort.
			return;
		}

		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		String customMessage = messagingPrefs.getCustomMessage();

		String ipAddress = null;
		String connectionType = null;
		if (info != null) {
			ipAddress = info.ipAddress;
			connectionType = info.connectionType;
		}

		IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord
				.getIdAsLong(accountId));

		setMyAvailabilityOnIndividualAccountHelper(account, availability,
				customMessage, ipAddress, connectionType);
	}

	/**
	 * Used by ReconnectThread and by the wan-to-wifi retry. It logs in only when the account's
	 * stored availability counts as offline, using the address and connection type given in the
	 * request. The UI message is not kept, so a result matched to this request answers nobody.
	 */
	public void loginToAccount(ServiceMessage msg) throws JSONException,
			ActiveRecordException, InstantiationException,
			IllegalAccessException {
		JSONObject payload = msg.getJSONPayload();
		String username = payload.getString("username");
		String acctId = payload.getString("accountId");
		String password = payload.optString("password");
		if (password != null) {
			password = password.trim();
		}
		String domain = payload.getString("serviceName");
		String ipAddress = payload.optString("ipAddress", null);
		String connectionType = payload.optString("connectionType", null);

		IMAccount account = ActiveRecord.findById(IMAccount.class,
				ActiveRecord.getIdAsLong(acctId));
		if (BaseIMTransport.isAvailabilityOffline(account.getAvailability())) {
			MessagingUtility.sendDebugMessage("loginToAccount(): logging in "
					+ username + " on " + connectionType);
			logger.info("loginToAccount(): logging in to "
							+ domain + " on " + connectionType);
			doLogin(msg, account, domain, username, password, ipAddress,
					connectionType, false, false, "loginToAccount");
		} else {
			logger.info("loginToAccount(): not logging in to " + domain
					+ " since we're already online");
		}
	}

	/**
	 * Checks the connection and the account type, refuses a second account for a domain that
	 * allows only one, and creates the account through AccountManager; an account that was found
	 * instead of created is answered AcctMgr_Acct_Already_Exists. With createRelatedAccounts it
	 * answers pending with the new id and starts a login that keeps this message for
	 * loginResultCallback. Without that flag the account is only stored and the request is
	 * answered successful.
	 */
	public void createAccountAndLogin(ServiceMessage msg)
			throws JSONException, ActiveRecordException, LSException,
			InstantiationException, IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String username = requestParams.getString("username");
		String password = requestParams.optString("password");
		if (password != null) {
			password = password.trim();
		}

		String accountTypeId = requestParams.getString("accountTypeId");

		boolean createRelated = requestParams.optBoolean(
				"createRelatedAccounts", false);

		logger.info("createAccountAndLogin called");

		PerfLogger myPerfLogger = new PerfLogger(MessagingService.class);
		myPerfLogger.start("************ MessagingService.createAccountAndLogin");

		// if we're not offline, then we need to verify that the data
		// connection is up and working. if its not, then we error out w/
		// appropriate message.
		ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
		if ((!(ConfigRoot.isHosted())) && info != null && info.ipAddress == null) {
			// no VPN, no connection. lets abort & display error.
			logger.info("no data connection available in createAccountAndLogin");
			msg.respondError("ErrorMessagingNoConnectionAvailable",
					"no data connection available in createAccountAndLogin");
			return;
		}

		String ipAddress = null;
		String connectionType = null;
		if (info != null) {
			ipAddress = info.ipAddress;
			connectionType = info.connectionType;
		}

		AccountType accountType = ActiveRecord.findById(AccountType.class,
				ActiveRecord.getIdAsLong(accountTypeId));

		if (accountType == null) {
			msg.respondError("ErrorGenericInvalidParameter",
					"invalid accountType");
			return;
		}

		if (!MessagingUtility.isOkToCreateMultipleAccount(accountType
				.getDomain())) {
			try {
				msg.respondError("AcctMgr_Single_Account_Only",
						"cannot create multiple accounts for "
								+ accountType.getDomain());
			} catch (LSException e) {
				logger.severe("cannot create multiple accounts for "
						+ accountType.getDomain(), e);
			}
			return;
		}

		IMAccount account = (IMAccount) AccountManager.findOrCreateAccount(
				accountType, null, username, password);
		myPerfLogger.milestone("findOrCreateAccount and findById");
		String acctDomain = account.getAccountDomain();
		if (account.wasFoundInDB()) {
			msg.respondError("AcctMgr_Acct_Already_Exists",
					"Account already exists");
			return;
		}

		if (createRelated) {
			// respond to the message immediately; the login result comes
			// back later
			msg.respond("{\"status\":\"pending\",\"accountId\":\""
					+ account.getIdAsString() + "\"}");

			MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
			int inTransitionToAvailability = messagingPrefs
					.getLastAvailabilitySelection();

			if (inTransitionToAvailability == 4) {
				// if we were previously offline, then just default to available
				// when we come online
				inTransitionToAvailability = 0;
			}
			// Setting 5 here means loginToNativeTransport finds the account already in that state
			// and does not rewrite it, so the target stored on the next line is the one the
			// first-login buddy sync later moves the account to.
			account.setAvailability(5);
			account.setInTransitionToAvailability(inTransitionToAvailability);
			account.update(new String[] { "availability",
					"inTransitionToAvailability" });

			Database.notifyClassRefreshEvent(IMAccount.class);
			doLogin(msg, account, acctDomain, account.getLogin(), password,
					ipAddress, connectionType, true, createRelated,
					"createAccountAndLogin");
		} else {
			msg.respond("{\"status\":\"successful\"}");

			// the account is being set up from another app, so we only
			// create it in our database and don't log in
			logger
					.info("created "
							+ acctDomain
							+ " account but not going to login since we were setup from a different app");

			Database.notifyClassRefreshEvent(IMAccount.class);
		}
	}

	/**
	 * Checks a password for an existing account. Every failure is answered as a normal response
	 * whose incoming object carries errorCode and errorText, never through respondError. The
	 * password is saved to the credentials before the attempt, and the login goes to
	 * authenticateCallback with subscribe false and this message kept for the answer.
	 */
	public void authenticateAccount(ServiceMessage msg) throws JSONException,
			LSException, InstantiationException, IllegalAccessException,
			ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();
		String password = requestParams.getString("password");
		password = password.trim();

		String accountId = requestParams.optString("account", null);

		if (accountId == null) {
			JSONObject errorResponse = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", "AcctMgr_Account_Not_Found");
			incoming.put("errorText", "accountId is null");
			errorResponse.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			errorResponse.put("outgoing", outgoing);
			msg.respond(errorResponse.toString());
			return;
		}

		// verify connection
		ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
		if ((!(ConfigRoot.isHosted())) && info != null && info.ipAddress == null) {
			// no VPN, no connection. lets abort & display error.
			logger.info("no data connection available in authenticateAccount");
			JSONObject errorResponse = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", "AcctMgr_Authentication_Connection_Failed");
			incoming.put("errorText", "no data connection available in authenticateAccount");
			errorResponse.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			errorResponse.put("outgoing", outgoing);
			msg.respond(errorResponse.toString());
			return;
		}

		String ipAddress = null;
		String connectionType = null;
		if (info != null) {
			ipAddress = info.ipAddress;
			connectionType = info.connectionType;
		}

		// find account
		long acctId = ActiveRecord.getIdAsLong(accountId);
		IMAccount account = ActiveRecord.findById(IMAccount.class, acctId);

		if (account == null) {
			JSONObject errorResponse = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", "AcctMgr_Account_Not_Found");
			incoming.put("errorText", "accountId is null");
			errorResponse.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			errorResponse.put("outgoing", outgoing);
			msg.respond(errorResponse.toString());
			return;
		}
		String acctDomain = account.getAccountDomain();
		
		Credentials c = account.getCredentials();
		if (c == null) {
			JSONObject errorResponse = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", "AcctMgr_Account_Not_Found");
			incoming.put("errorText", "credentials are missing");
			errorResponse.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			errorResponse.put("outgoing", outgoing);
			msg.respond(errorResponse.toString());
			return;
		}
		// Saved before the login is tried; authenticateCallback empties it again if the transport
		// rejects the login.
		c.setPassword(password);
		c.save();
		
		doLogin(msg, account, acctDomain, account.getLogin(), password,
				ipAddress, connectionType, true, false, "authenticateAccount",
				"/NativeTransports", "authenticateCallback", false);
	}

	/**
	 * Stores a non-empty password, creating Credentials when the account has none. If the account
	 * is not logged in, it marks the account as logging in and starts a login that keeps this
	 * message for the result; a logged-in account is simply answered true. An unknown id, or a
	 * missing address when not hosted, returns without any response.
	 */
	public void updateAccountPassword(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException, InstantiationException,
			IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams.getString("accountId");
		// An empty or missing password leaves the stored credentials unchanged, but a logged-out
		// account still gets a login attempt with the empty string.
		String password = requestParams.optString("password", "");
		password = password.trim();

		IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord
				.getIdAsLong(accountId));

		if (account == null) {
			logger.warning("account was null in updateAccountPassword");
			return;
		}
		
		
		if (password.length() > 0) {
			Credentials creds = account.getCredentials();
			if (creds == null) {
				creds = new Credentials(account.getLogin(), password, account.getAccountDomain());
				creds.save();
				account.setCredentials(creds);
			} else {
				creds.setPassword(password);
				creds.update(new String[] { "password" });
			}
		}
		

		if (!(account.isLoggedIn())) {
			String acctDomain = account.getAccountDomain();
			ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
			if ((!(ConfigRoot.isHosted())) && info != null
					&& info.ipAddress == null) {
				return;
			}
			String ipAddress = null;
			String connectionType = null;
			if (info != null) {
				ipAddress = info.ipAddress;
				connectionType = info.connectionType;
			}
			MessagingPrefs messagingPrefs = MessagingUtility
					.getMessagingPrefs();
			int inTransitionToAvailability = messagingPrefs
					.getLastAvailabilitySelection();

			if (inTransitionToAvailability == 4) {
				// if we were previously offline, then just default to available
				// when we come online
				inTransitionToAvailability = 0;
			}
			account.setAvailability(5);
			account.setInTransitionToAvailability(inTransitionToAvailability);
			account.update(new String[] { "availability",
					"inTransitionToAvailability" });
			Database.notifyClassRefreshEvent(IMAccount.class);
			// Only replaces an existing cache entry. An account that is not cached is looked up
			// again by the result callback.
			String key = account.getAccountDomain() + account.getLogin();
			if (accountCache.containsKey(key)) {
				accountCache.put(key, account);
			}
			doLogin(msg, account, acctDomain, account.getLogin(), password,
					ipAddress, connectionType, true, false,
					"updateAccountPassword");
			// The pending answer is sent after doLogin has queued the request, and
			// loginResultCallback later answers the same message with the result.
			msg.respond("{\"status\":\"pending\",\"accountId\":\""
					+ account.getIdAsString() + "\"}");
		} else {
			msg.respondTrue();
		}
	}

	/**
	 * Tells the accounts service that removal has started and flags the account and its folders as
	 * being removed in one batch, so queries that filter on isBeingRemoved skip them at once. A
	 * logged-out account is deleted and answered here. A logged-in account is first logged out,
	 * and a removeAccount entry holding this message is queued; logoutCallback matches it by
	 * accountId, deletes the account and answers true.
	 */
	public void removeAccount(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException, InstantiationException,
			IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams.getString("accountId");

		IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord
				.getIdAsLong(accountId));

		if (account == null) {
			msg.respondError("ErrorGenericInvalidParameter",
					"accountId is invalid");
			return;
		}

		// tell the accounts service that the account is being removed
		sendRemoveNotification(account, true);

		// mark the account and all its folders as being removed
		Batch batch = Batch.create();
		account.setBeingRemoved(true);
		account.update(batch, new String[] { "isBeingRemoved" });
		ActiveRecord.update(batch, account.getFolder().sqlAll(),
				"isBeingRemoved = ?", new Object[] { true });
		batch.execute();

		if (account.isLoggedIn()) {
			String nativeTransportDbusAddress = nativeTransportHash
					.get(account.getAccountDomain());
			Credentials c = account.getCredentials();
			logoutFromNativeTransport(null, nativeTransportDbusAddress,
					account.getAccountDomain(), c.getLogin(), false);
			if (messagesAndReceipts == null) {
				messagesAndReceipts = new Vector<MessageAndMessageReceipt>();
			}
			MessageAndMessageReceipt data = new MessageAndMessageReceipt();
			data.msgToRespondTo = msg;
			data.method = "removeAccount";
			messagesAndReceipts.add(data);
		} else {
			accountCache.remove(account.getAccountDomain() + account.getLogin());
			account.delete();
			sendRemoveNotification(account, false);
			msg.respondTrue();
		}

		Database.notifyClassRefreshEvent(IMAccount.class);
		Database.notifyClassRefreshEvent(ContactChatThread.class);
	}

	/**
	 * Posts notifyAccountSyncStatus with the account tag, a display name, dataType ALL and the
	 * removing flag; no callback is registered for the reply. removeAccount sends it with true
	 * before flagging the account, and false is sent after the deletion, here or in
	 * logoutCallback.
	 */
	private void sendRemoveNotification(IMAccount acct, boolean removing)
			throws JSONException {
		JSONObject syncStatus = new JSONObject();
		syncStatus.put("accountTag", acct.getAccountTag());

		// show GTalk as "Google Talk"
		String name = acct.name;
		if (name.equals("GTalk")) {
			name = "Google Talk";
		}
		syncStatus.put("accountDisplayName", name);
		syncStatus.put("removing", removing);
		syncStatus.put("dataType", "ALL");
		serviceInstance.sendMessage(
				"luna://com.belraria.accounts/notifyAccountSyncStatus", syncStatus
						.toString(), null);
	}

	/**
	 * Saves the message in prefs and sends it, HTML-escaped, to the transport of every logged-in
	 * account. Each account's own customMessage is written only when setMyCustomMessageCallback
	 * reports success, so until then it can differ from the pref.
	 */
	public void setMyCustomMessage(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String customMessage = requestParams.getString("customMessage");
		// the custom message is stored centrally in prefs
		MessagingPrefs messagingPrefs = MessagingUtility
				.getMessagingPrefs();
		messagingPrefs.setCustomMessage(customMessage);
		messagingPrefs.update(new String[] { "customMessage" });
		List<IMAccount> loggedInAccounts = ActiveRecord
				.find(Sql.all(IMAccount.class)
						.where("isLoggedIn = ?", new Object[] { true }));
		for (IMAccount account : loggedInAccounts) {
			String accountDomain = account.getAccountDomain();
			String nativeTransportDbusAddress = nativeTransportHash
					.get(accountDomain);

			String username = account.getLogin();
			JSONObject payload = new JSONObject();
			payload.put("serviceName", accountDomain);
			payload.put("username", username);
			payload.put("customMessage", StringUtil.htmlEscape(customMessage));
			serviceInstance.sendMessage("luna://"
					+ nativeTransportDbusAddress + "/setMyCustomMessage",
					payload.toString(), "/NativeTransports",
					"setMyCustomMessageCallback");
		}
		msg.respondTrue();
	}

	/**
	 * Routes the account through the helper with availability 4 and an empty message, address and
	 * type. A logged-in account gets a logout request when BaseIMTransport counts 4 as offline.
	 * The request is answered true before the transport replies.
	 */
	public void logout(ServiceMessage msg) throws JSONException,
			ActiveRecordException, LSException, InstantiationException,
			IllegalAccessException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams.getString("accountId");
		IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord
				.getIdAsLong(accountId));
		setMyAvailabilityOnIndividualAccountHelper(account,
				4, "", "", "");
		msg.respondTrue();
	}

	/**
	 * handles the result of a login request sent to a native transport,
	 * including the case where the transport service went down.
	 * 
	 * @param msg
	 * @throws LSException
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws AccountException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public void loginResultCallback(SimpleMessage<ServiceMessage> msg)
			throws LSException, JSONException, ActiveRecordException,
			AccountException, InstantiationException, IllegalAccessException {
		// Handles every login reply from a transport. The originating request is found by response
		// token in messagesAndReceipts, and a retried login by account id in
		// originalLoginAttemptMessages. A crash report is handled first and returns; any other
		// reply resets crashCountDown and resolves the account from the cache or AccountManager.
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		long responseToken = serviceMessage.getResponseToken();
		boolean returnValue = callbackParams.optBoolean("returnValue", false);
		String errorCode = callbackParams.optString("errorCode", "");
		String errorText = callbackParams.optString("errorText", "");
		String serviceName = callbackParams.optString("serviceName", "");
		boolean accountWasAlreadyLoggedIn = callbackParams.optBoolean(
				"accountWasAlreadyLoggedIn", false);

		if ((!returnValue) && (serviceMessage == null)) {
			logger.severe("loginResultCallback failed. errorCode: " + errorCode
					+ " errorText: " + errorText);
			return;
		}

		// The query joins the accounts not at availability 4 with the AccountTypeService rows
		// whose address equals the crashed service, so accounts still logging in are included.
		// Either branch ends by cancelling and dropping every NativeTransportData for that
		// address, so the next successful login there subscribes again.
		if ((!returnValue) && (errorCode.equals(SERVICE_CRASHED_ERROR_CODE))) {
			if (serviceName.equals("")) {
				logger
						.warning("loginResultCallback: The service that we were subscribed to has gone down, but the serviceName was empty. This should never happen");
				return;
			}
			List<IMAccount> onlineAndPendingAccountsOnThisService = ActiveRecord
					.find(Sql
							.join(
									Sql.all(IMAccount.class).where(
											"availability != ?",
											new Object[] { 4 }),
									Sql.all(AccountTypeService.class).where(
											"dbusAddress = ?",
											new Object[] { serviceName })));
			ConnectionStateInfo info = MessagingUtility.getIPAddrToConnectTo();
			// When info is null, the && skips the decrement and the accounts go straight to the
			// offline branch. Otherwise the sixth crash in a row brings the counter to 0 and takes
			// that branch too.
			if (info != null && (--crashCountDown) > 0) {
				logger
						.warning("loginResultCallback: The service "
								+ serviceName
								+ ", that we were subscribed to has gone down. Trying to relogin to any accounts that were logged...");
				// Each re-login sends the account's stored availability, an empty custom message,
				// any auth token and subscribe true directly to the crashed service's login
				// method, without going through loginToNativeTransport.
				for (IMAccount account : onlineAndPendingAccountsOnThisService) {
					JSONObject payload = new JSONObject();
					payload.put("serviceName", account.getAccountDomain());
					payload.put("username", account.getLogin());
					payload.put("localIpAddress", info.ipAddress);
					payload.put("connectionType", info.connectionType);
					String pswd = account.getPassword();
					if (pswd != null) {
						pswd = pswd.trim();
					}
					payload.put("password", pswd);
					payload.put("customMessage", "");
					payload.put("availability", account.getAvailability());
					payload.put("subscribe", true);
					String token = AccountManager.getAuthToken(account);
					if (token != null) {
						payload.put("token", token);
					}
					MessageReceipt receipt = serviceInstance.sendMessage(
							"luna://" + serviceName + "/login", payload
									.toString(), "/NativeTransports",
							"loginResultCallback");
					// Cancels the receipt of the request this crash report answered and stores the
					// new login receipt in its place, so the next result is matched to the same
					// entry and its UI message.
					MessageAndMessageReceipt msgReceiptData = null;
					for (MessageAndMessageReceipt data : messagesAndReceipts) {
						if (data.receipt != null
								&& data.receipt.getToken() == responseToken) {
							msgReceiptData = data;
							break;
						}
					}
					if (msgReceiptData != null) {
						msgReceiptData.receipt.cancel();
						msgReceiptData.receipt = receipt;
					}
				}
			} else {
				logger
						.warning("loginResultCallback: The service "
								+ serviceName
								+ ", has gone down twice within 1 minute. Marking the accounts that were logged in using that service as offline...");
				// The logout is recorded with a null group list, and the account leaves both
				// interface lists so connectionManagerCallback no longer counts it.
				for (IMAccount account : onlineAndPendingAccountsOnThisService) {
					BaseIMTransport.updateAccountInfoOnSuccessfulLogout(
							account, null, "1");
					accountCache.put(account.getAccountDomain()
							+ account.getLogin(), account);
					accountsOnWan.remove(account);
					accountsOnWifi.remove(account);
					logger
							.info("Marked account "
									+ account.getIdAsString()
									+ " as offline and updated it in the accountCache, also removed it from wan or wifi list");
				}
			}
			List<NativeTransportData> listOfItemsToRemove = new ArrayList<NativeTransportData>();
			for (NativeTransportData transportData : registeredNativeTransports) {
				if (transportData.dbusAddress.equals(serviceName)) {
					listOfItemsToRemove.add(transportData);
				}
			}
			for (NativeTransportData transportData : listOfItemsToRemove) {
				if (transportData.loginReceipt != null) {
					transportData.loginReceipt.cancel();
				}
				transportData.buddyListReceipt.cancel();
				transportData.incomingMsgReceipt.cancel();
				registeredNativeTransports.remove(transportData);
			}
			return;
		}

		// Any reply that is not a crash report, success or failure alike, restores the full crash
		// allowance.
		crashCountDown = SERVICE_CRASHED_MAX_ALLOWED;

		String username = callbackParams.getString("username");
		String connectionStatus = callbackParams.optString("connectionStatus");
		String connectionType = callbackParams.optString("connectionType");

		// Looks up the cache with serviceName + username, the same domain-plus-login key the other
		// handlers store. A miss falls back to AccountManager and caches the result; an unknown
		// account ends the callback.
		IMAccount account = accountCache.get(serviceName
				+ username);

		if (account == null) {
			account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
			if (account == null) {
				logger.severe("account is null in loginResultCallback");
				accountCache.remove(serviceName + username);
				return;
			}
			accountCache.put(serviceName + username, account);
		}

		// Finds a wifi retry queued by an earlier failure for this account; only the first
		// matching entry is used.
		OriginalLoginAttemptMessageData originalMessage = null;
		for (OriginalLoginAttemptMessageData data : originalLoginAttemptMessages) {
			if (data.accountId == account.getId()) {
				originalMessage = data;
				break;
			}
		}

		MessageAndMessageReceipt msgReceiptData = null;
		for (MessageAndMessageReceipt data : messagesAndReceipts) {
			if (data.receipt != null
					&& data.receipt.getToken() == responseToken) {
				msgReceiptData = data;
				break;
			}
		}

		boolean fromCreateAccountAndLogin = false;

		// Either the retry record or the token-matched request can show that this login started in
		// createAccountAndLogin. The createRelatedAccounts flag is read back from that original UI
		// request, and when it is set the account's password is held for the related-account
		// setup.
		if (originalMessage != null && originalMessage.method != null
				&& originalMessage.method.equals("createAccountAndLogin")) {
			fromCreateAccountAndLogin = true;
			if (originalMessage.msgToRespondTo != null) {
				boolean createRelatedAccount = originalMessage.msgToRespondTo
						.getJSONPayload().optBoolean("createRelatedAccounts",
								false);
				account
						.setSetupRelatedAccountsAfterLogin(createRelatedAccount);
				if (createRelatedAccount) {
					setupRelatedAccountsPassword = account.getPassword();
				}
			}
		} else if (msgReceiptData != null && msgReceiptData.method != null
				&& msgReceiptData.method.equals("createAccountAndLogin")) {
			fromCreateAccountAndLogin = true;
			if (msgReceiptData.msgToRespondTo != null) {
				boolean createRelatedAccount = msgReceiptData.msgToRespondTo
						.getJSONPayload().optBoolean("createRelatedAccounts",
								false);
				account
						.setSetupRelatedAccountsAfterLogin(createRelatedAccount);
				if (createRelatedAccount) {
					setupRelatedAccountsPassword = account.getPassword();
				}
			}
		}
		if (!fromCreateAccountAndLogin) {
			// related accounts are only set up after creating an account
			account.setSetupRelatedAccountsAfterLogin(false);
			setupRelatedAccountsPassword = null;
		}
		if (returnValue) {
			MessagingUtility.sendDebugMessage("loginResultCallback(): login succeeded for "
					+ username + " on " + connectionType);
			logger.info("loginResultCallback(): login succeeded for "
					+ serviceName + " on " + connectionType);

			// The transport reports that it already had a session for the account, so the account
			// is flagged as having waited. performBuddyListSync, however, decides by the
			// alreadyWaited flag in the buddy list payload, not by this account flag.
			if (accountWasAlreadyLoggedIn) {
				account.setAccountAlreadyWaitedForPresenceUpdates(true);
				MessagingUtility.sendDebugMessage(username
						+ " was already logged in. Java restarted?");
				logger.info(username
						+ " was already logged in. Java restarted?");
			}

			// For one specific domain, a stored non-empty custom message is posted again to this
			// service's setMyCustomMessage after login. That handler also saves it in prefs and
			// sends it to every logged-in account's transport.
			if (account != null
					&& account.getAccountDomain().equals("yahoo")
					&& account.getCustomMessage().length() > 0) {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("customMessage", account.getCustomMessage());
				serviceInstance.sendMessage(
						"palm://com.belraria.messaging/setMyCustomMessage",
						jsonObj.toString(), "/", null);
			}

			// A returned token is stored, and the account is reloaded so that the cached copy
			// carries it.
			if (callbackParams.has("token")) {
				AccountManager.setAuthToken(account, callbackParams
						.getString("token"));
				// re-fetch the account so we can see the updated token
				account = (IMAccount) AccountManager
						.findAccountByDomainUsernameAndService(serviceName,
								username, "IM");
				accountCache.put(serviceName + username, account);
			}

			// The buddy list and incoming-message subscriptions are made once per transport
			// address. The first successful login subscribes and records both receipts together
			// with the login receipt; later logins on the same transport fetch the buddy list once
			// with subscribe false.
			String transportDbusAddress = nativeTransportHash
					.get(serviceName);
			boolean alreadyRegistered = false;
			for (NativeTransportData transportData : registeredNativeTransports) {
				if (transportData.dbusAddress.equals(transportDbusAddress)) {
					alreadyRegistered = true;
					break;
				}
			}
			if (alreadyRegistered) {
				String payload = "{\"serviceName\":\"" + serviceName
						+ "\", \"username\":\"" + username
						+ "\", \"subscribe\":false}";
				serviceInstance.sendMessage("luna://" + transportDbusAddress
						+ "/getBuddyList", payload,
						"/NativeTransports", "buddyListCallback");
			} else {
				String payload = "{\"serviceName\":\"" + serviceName
						+ "\", \"username\":\"" + username
						+ "\", \"subscribe\":true}";
				MessageReceipt buddyListReceipt = serviceInstance
						.sendMessage("luna://" + transportDbusAddress
								+ "/getBuddyList", payload,
								"/NativeTransports", "buddyListCallback");
				MessageReceipt incomingMsgReceipt = serviceInstance
						.sendMessage("luna://" + transportDbusAddress
								+ "/registerForIncomingMessages", payload,
								"/NativeTransports", "incomingMessageCallback");
				NativeTransportData data = new NativeTransportData();
				data.dbusAddress = transportDbusAddress;
				data.loginReceipt = msgReceiptData != null ? msgReceiptData.receipt
						: null;
				data.buddyListReceipt = buddyListReceipt;
				data.incomingMsgReceipt = incomingMsgReceipt;
				registeredNativeTransports.add(data);
			}
			BaseIMTransport.doCommonStuffOnSuccessfulLogin(account, false);

			RichMessagingFolder outboxFolder = account
					.loadFolder("Messaging Outbox");
			outboxFolder.addObserver(serviceInstance,
					serviceInstance.folderObserverMessage);

			// Both the retry record and the request entry are answered when present. The retry
			// record is removed, while the messagesAndReceipts entry stays in the list, and its
			// receipt is the one a later crash report's token is matched against.
			if (originalMessage != null
					&& originalMessage.msgToRespondTo != null) {
				originalMessage.msgToRespondTo
						.respond("{\"status\":\"successful\"}");
				this.originalLoginAttemptMessages.remove(originalMessage);
			}

			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				msgReceiptData.msgToRespondTo
						.respond("{\"status\":\"successful\"}");
			}
		} else {
			// A failure that carries a connectionStatus is treated as the session having dropped.
			// The account leaves its interface list, its request entry is cancelled and removed,
			// and MessagingUtility.accountWasLoggedOut is told; no UI message is answered on this
			// path.
			if (connectionStatus != null && !connectionStatus.equals("")) {
				MessagingUtility.sendDebugMessage("loginResultCallback(): logged out for "
						+ username + " on " + connectionType);
				logger.info("loginResultCallback(): logged out for "
						+ serviceName + " on " + connectionType);
				if (connectionType != null) {
					if (connectionType.equals("wan")) {
						accountsOnWan.remove(account);
						logger
								.info("loginResultCallback(): removed account "
										+ account.getId()
										+ " from accountsOnWan list");
					} else if (connectionType.equals("wifi")) {
						accountsOnWifi.remove(account);
						logger
								.info("loginResultCallback(): removed account "
										+ account.getId()
										+ " from accountsOnWifi list");
					}
				}
				if (msgReceiptData != null) {
					msgReceiptData.receipt.cancel();
					messagesAndReceipts.remove(msgReceiptData);
				}
				MessagingUtility.accountWasLoggedOut(account, connectionType,
						errorCode, errorText, true);
			} else {
				// Without a connectionStatus the login attempt itself failed.
				MessagingUtility.sendDebugMessage("loginResultCallback(): login failed for "
						+ username + " on " + connectionType + ". errorCode: "
						+ errorCode);
				logger.info("loginResultCallback(): login failed for "
						+ serviceName + " on " + connectionType
						+ ". errorCode: " + errorCode);
				if (connectionType != null) {
					if (connectionType.equals("wan")) {
						accountsOnWan.remove(account);
						logger
								.info("loginResultCallback(): removed account "
										+ account.getId()
										+ " from accountsOnWan list");
					} else if (connectionType.equals("wifi")) {
						accountsOnWifi.remove(account);
						logger
								.info("loginResultCallback(): removed account "
										+ account.getId()
										+ " from accountsOnWifi list");
					}
				}

				// if we were just logging in on the wan, then lets go ahead and
				// give it a try on the wifi as well
				if (connectionType != null && connectionType.equals("wan")
						&& "AcctMgr_Network_Error".equals(errorCode)) {
					// The retry goes through this service's loginToAccount, which creates its own
					// request entry without a UI message. The retry record added here, keyed by
					// account id, therefore carries the original message and method to the next
					// result.
					ConnectionStateInfo connectionStateInfo = MessagingUtility
							.getIPAddressForInterface("wifi");
					if (connectionStateInfo != null
							&& connectionStateInfo.ipAddress != null) {
						JSONObject loginJSON = new JSONObject();
						try {
							loginJSON.put("accountId", account
									.getIdAsString());
							loginJSON.put("username", account.getLogin());
							String password = account.getPassword();
							if (password != null) {
								password = password.trim();
								loginJSON.put("password", password);
							}
							loginJSON.put("serviceName", account
									.getAccountDomain());
							loginJSON.put("ipAddress",
									connectionStateInfo.ipAddress);
							loginJSON.put("connectionType",
									"wifi");
							logger
									.info("%%%%%%%%%% login failed on WAN because of network error. retrying on WIFI...");
							serviceInstance.sendMessage(
									"luna://com.belraria.messaging/loginToAccount",
									loginJSON.toString(), "/", null);
							MessagingUtility.sendDebugMessage("loginResultCallback(): retrying login for "
											+ username
											+ " on WIFI since it failed on WAN");
							logger
									.info("loginResultCallback(): retrying login for "
											+ serviceName
											+ " on WIFI since it failed on WAN");
							OriginalLoginAttemptMessageData data = new OriginalLoginAttemptMessageData();
							if (fromCreateAccountAndLogin) {
								data.method = "createAccountAndLogin";
								if (originalMessage != null
										&& originalMessage.msgToRespondTo != null) {
									data.msgToRespondTo = originalMessage.msgToRespondTo;
								} else if (msgReceiptData != null) {
									data.msgToRespondTo = msgReceiptData.msgToRespondTo;
								}
							}
							data.accountId = account.getId();

							originalLoginAttemptMessages.add(data);

							// mark the account offline until the retry
							// completes
							account
									.setAvailability(4);
							account.update(new String[] { "availability" });
							List<Class<? extends ActiveRecordBase>> eventList = new ArrayList<Class<? extends ActiveRecordBase>>();
							eventList.add(IMAccount.class);
							Database.notifyClassRefreshEvents(eventList);
							// Returns before the failure handling below, so the UI message is not
							// answered yet and the original request entry stays in
							// messagesAndReceipts.
							return;
						} catch (JSONException e) {
							logger.warning("", e);
						}
					}
				}

				// A failed first login of a newly created account reports the failure and deletes
				// the account; otherwise a second createAccountAndLogin would be answered
				// AcctMgr_Acct_Already_Exists. Other accounts, unless the error is
				// AcctMgr_Generic_Error, are set to 4 and handed to scheduleRetry, and
				// authentication errors are also reported.
				if (fromCreateAccountAndLogin) {
					MessagingUtility.reportLoginFailure(account, connectionType,
							errorCode, errorText, false, false);
					accountCache.remove(serviceName + username);
					account.delete();
				} else {
					
					if ("AcctMgr_Generic_Error".equals(errorCode)) {
						logger.info("%%%%%%%%%% Error was GENERIC so not attempting retry");
					} else { 		
						// mark the account offline before scheduling a retry
                                                account
								.setAvailability(4);
						account.update(new String[] { "availability" });
                                                
						if (LoginResult.isAuthenticationError(errorCode)) {
							MessagingUtility.reportLoginFailure(account,
									connectionType, errorCode, "bad authentication!", false, false);						
						}
						MessagingUtility.scheduleRetry(account, connectionType, 
								errorCode, errorText, false);
					}
				}
				List<Class<? extends ActiveRecordBase>> eventList = new ArrayList<Class<? extends ActiveRecordBase>>();
				eventList.add(IMAccount.class);
				Database.notifyClassRefreshEvents(eventList);

				// The UI message is answered with the transport's error, through the retry record
				// or the request entry. The request entry is cancelled and removed in both cases.
				if (originalMessage != null
						&& originalMessage.msgToRespondTo != null) {
					originalMessage.msgToRespondTo.respondError(errorCode,
							errorText);
					this.originalLoginAttemptMessages.remove(originalMessage);
				}

				if (msgReceiptData != null) {
					if (msgReceiptData.msgToRespondTo != null) {
						msgReceiptData.msgToRespondTo.respondError(errorCode,
								errorText);
					}
					msgReceiptData.receipt.cancel();
					messagesAndReceipts.remove(msgReceiptData);
				}
			}
		}
	}

	/**
	 * Handles the result of an authenticateAccount login. On success it stores any token, stamps
	 * lastLoggedInDate and sets availability 4, which makes the account eligible for the
	 * ReconnectThread and restore logins that require lastLoggedInDate > 0 without bringing it
	 * online. On failure without a connectionStatus it clears the saved password and sets 4. Every
	 * answer uses the incoming and outgoing JSON shape of authenticateAccount.
	 */
	public void authenticateCallback(SimpleMessage<ServiceMessage> msg)
	throws JSONException, LSException,
	ActiveRecordException, AccountException, InstantiationException,
	IllegalAccessException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		long responseToken = serviceMessage.getResponseToken();
		boolean returnValue = callbackParams.optBoolean("returnValue", false);
		String errorCode = callbackParams.optString("errorCode", "");
		String errorText = callbackParams.optString("errorText", "");
		String serviceName = callbackParams.optString("serviceName", "");

		// Matched before any other check, because every answering path below needs the UI message
		// held in this entry.
		MessageAndMessageReceipt msgReceiptData = null;
		for (MessageAndMessageReceipt data : messagesAndReceipts) {
			if (data.receipt != null
					&& data.receipt.getToken() == responseToken) {
				msgReceiptData = data;
				break;
			}
		}
		
		if ((!returnValue) && (serviceMessage == null)) {
			logger.severe("authenticateCallback failed. errorCode: " + errorCode
					+ " errorText: " + errorText);
			JSONObject response = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", errorCode);
			incoming.put("errorText", errorText);
			response.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			response.put("outgoing", outgoing);
			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				msgReceiptData.msgToRespondTo.respond(response.toString());
			}
			return;
		}

		if ((!returnValue) && (errorCode.equals(SERVICE_CRASHED_ERROR_CODE))) {
			logger.severe("authenticateCallback failed. errorCode: " + errorCode
					+ " errorText: " + errorText);
			JSONObject response = new JSONObject();
			JSONObject incoming = new JSONObject();
			incoming.put("errorCode", errorCode);
			incoming.put("errorText", errorText);
			response.put("incoming", incoming);
			JSONObject outgoing = new JSONObject();
			response.put("outgoing", outgoing);
			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				msgReceiptData.msgToRespondTo.respond(response.toString());
			}
			return;
		}

		String username = callbackParams.optString("username", "");
		String connectionStatus = callbackParams.optString("connectionStatus");
		String connectionType = callbackParams.optString("connectionType");

		IMAccount account = accountCache.get(serviceName
				+ username);

		if (account == null) {
			account = (IMAccount) AccountManager
			.findAccountByDomainUsernameAndService(serviceName, username,
					"IM");
			if (account == null) {
				logger.severe("account is null in loginResultCallback");
				accountCache.remove(serviceName + username);
				logger.severe("authenticateCallback failed. errorCode: " + errorCode
						+ " errorText: " + errorText);
				JSONObject response = new JSONObject();
				JSONObject incoming = new JSONObject();
				incoming.put("errorCode", errorCode);
				incoming.put("errorText", errorText);
				response.put("incoming", incoming);
				JSONObject outgoing = new JSONObject();
				response.put("outgoing", outgoing);
				if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
					msgReceiptData.msgToRespondTo.respond(response.toString());
				}
				return;
			}
			accountCache.put(serviceName + username, account);
		}

		if (returnValue) {
			logger.info("authenticateCallback(): login succeeded for "
					+ serviceName + " on " + connectionType);

			if (callbackParams.has("token")) {
				AccountManager.setAuthToken(account, callbackParams
						.getString("token"));
			}

			account.setLastLoggedInDate(System.currentTimeMillis());
			account.setAvailability(4);
			account.save();
			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				JSONObject response = new JSONObject();
				JSONObject incoming = new JSONObject();
				incoming.put("status", "successful");
				incoming.put("account", account.getIdAsString());
				response.put("incoming", incoming);
				JSONObject outgoing = new JSONObject();
				response.put("outgoing", outgoing);
				msgReceiptData.msgToRespondTo.respond(response.toString());
				messagesAndReceipts.remove(msgReceiptData);
			}

		} else {
			// A failure with connectionStatus set changes nothing and answers nothing, and the
			// request entry stays in place.
			if (connectionStatus == null || connectionStatus.equals("")) {
				logger.info("authenticateCallback(): login failed for "
						+ serviceName + " on " + connectionType
						+ ". errorCode: " + errorCode);
				if (connectionType != null) {
					if (connectionType.equals("wan")) {
						accountsOnWan.remove(account);
						logger
						.info("authenticateCallback(): removed account "
								+ account.getId()
								+ " from accountsOnWan list");
					} else if (connectionType.equals("wifi")) {
						accountsOnWifi.remove(account);
						logger
						.info("authenticateCallback(): removed account "
								+ account.getId()
								+ " from accountsOnWifi list");
					}
				}
				Credentials c = account.getCredentials();
				c.setPassword("");
				c.save();
				
				account.setAvailability(4);
				account.update(new String[] { "availability" });
				if (msgReceiptData != null) {
					if (msgReceiptData.msgToRespondTo != null) {
						JSONObject response = new JSONObject();
						JSONObject incoming = new JSONObject();
						incoming.put("errorCode", errorCode);
						incoming.put("errorText", errorText);
						response.put("incoming", incoming);
						JSONObject outgoing = new JSONObject();
						response.put("outgoing", outgoing);
						msgReceiptData.msgToRespondTo.respond(response.toString());
					}
					messagesAndReceipts.remove(msgReceiptData);
				}
			} 
		}
	}

	/**
	 * Applies only a successful reply: the account named by serviceName and username gets the
	 * availability the transport returns, and the cache is refreshed. A failed reply leaves the
	 * stored availability unchanged.
	 */
	public void setMyAvailabilityCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, LSException, ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		boolean returnValue = callbackParams.optBoolean("returnValue", false);
		if (returnValue) {
			String serviceName = callbackParams.getString("serviceName");
			String username = callbackParams.getString("username");
			int availability = callbackParams.getInt("availability");

			IMAccount account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
			account.setAvailability(availability);
			account.update(new String[] { "availability" });
			accountCache.put(account.getAccountDomain() + account.getLogin(),
					account);
			Database.notifyClassRefreshEvent(IMAccount.class);
		}
	}

	/**
	 * On success, stores the customMessage exactly as the transport returns it and refreshes the
	 * cache; a failed reply changes nothing.
	 */
	public void setMyCustomMessageCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, LSException, ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		boolean returnValue = callbackParams.optBoolean("returnValue", false);
		if (returnValue) {
			String serviceName = callbackParams.getString("serviceName");
			String username = callbackParams.getString("username");
			String customMessage = callbackParams.getString("customMessage");
			IMAccount account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
			account.setCustomMessage(customMessage);
			account.update(new String[] { "customMessage" });
			accountCache.put(account.getAccountDomain() + account.getLogin(),
					account);
			Database.notifyClassRefreshEvent(IMAccount.class);
		}
	}

	/**
	 * Answers the token-matched request, records a successful logout with the account's group
	 * list, and removes the account from both interface lists whether or not the logout succeeded.
	 * It then looks for a pending removeAccount entry whose request names this account's id and,
	 * if it finds one, completes the removal: cache entry, deletion, completion notice, refresh
	 * and a true answer.
	 */
	public void logoutCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, LSException, ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		long responseToken = serviceMessage.getResponseToken();
		boolean returnValue = callbackParams.optBoolean("returnValue", false);

		MessageAndMessageReceipt msgReceiptData = null;
		for (MessageAndMessageReceipt data : messagesAndReceipts) {
			if (data.receipt != null
					&& data.receipt.getToken() == responseToken) {
				msgReceiptData = data;
				break;
			}
		}

		String serviceName = callbackParams.getString("serviceName");
		String username = callbackParams.getString("username");
		logger.info("logoutCallback called for " + serviceName);
		IMAccount account = accountCache.get(serviceName
				+ username);
		if (account == null) {
			account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
		}
		if (account == null) {
			logger.severe("account is null in logoutCallback");
			return;
		}
		if (returnValue) {
			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				msgReceiptData.msgToRespondTo
						.respond("{\"status\":\"successful\"}");
			}
			IMGroupList groupList = ActiveRecord.findFirst(
					account.getFolder().sqlAll(
							IMGroupList.class));
			BaseIMTransport.updateAccountInfoOnSuccessfulLogout(account,
					groupList, "1");
		} else {
			String errorCode = callbackParams.getString("errorCode");
			String errorText = callbackParams.getString("errorText");

			if (msgReceiptData != null && msgReceiptData.msgToRespondTo != null) {
				msgReceiptData.msgToRespondTo.respondError(errorCode,
						errorText);
			}
		}

		accountsOnWan.remove(account);
		accountsOnWifi.remove(account);

		if (msgReceiptData != null) {
			messagesAndReceipts.remove(msgReceiptData);
		}

		// Only the first matching removeAccount entry is handled. It is removed from the Vector
		// after the loop has ended, so the iterator used by the loop is not disturbed.
		MessageAndMessageReceipt createAccountData = null;
		for (MessageAndMessageReceipt data : messagesAndReceipts) {
			if (data.method != null && data.method.equals("removeAccount")) {
				ServiceMessage message = data.msgToRespondTo;
				String accountIdString = message.getJSONPayload().getString(
						"accountId");
				if (accountIdString.equals(account.getIdAsString())) {
					createAccountData = data;
					accountCache.remove(serviceName + username);
					account.delete();
					sendRemoveNotification(account, false);
					List<Class<? extends ActiveRecordBase>> eventList = new ArrayList<Class<? extends ActiveRecordBase>>();
					eventList.add(IMAccount.class);
					Database.notifyClassRefreshEvents(eventList);
					message.respondTrue();
					break;
				}
			}
		}

		if (createAccountData != null) {
			messagesAndReceipts.remove(createAccountData);
		}
	}

	/**
	 * Finds the recipient entry whose receipt token equals the response token, records success or
	 * the transport's errorCode on that recipient, and decrements pendingOutgoingRecipients.
	 * doStuffAfterSend runs when the count reaches 0; with three recipients, for example, it runs
	 * on the third reply whatever the outcomes were.
	 */
	public void sendMessageCallback(SimpleMessage<ServiceMessage> msg)
			throws JSONException, IllegalArgumentException,
			ActiveRecordException {
		ServiceMessage serviceMessage = msg.getPayload();
		long responseToken = serviceMessage.getResponseToken();

		logger.info("sendMessageCallback begins...");
		OutgoingIMData dataForThisCallback = null;
		for (OutgoingIMData data : pendingOutgoingIMMessages) {
			if (data.receipt.getToken() == responseToken) {
				dataForThisCallback = data;
			}
		}

		if (dataForThisCallback != null) {
			JSONObject payload = serviceMessage.getJSONPayload();

			RichMessage im = dataForThisCallback.msg;
			logger.info("sendMessageCallback called for " + im.getIdAsString());

			RichMessageRecipient recipient = dataForThisCallback.recipient;

			// All entries for one message share the same RichMessage object from sendImHelper, so
			// every recipient's reply counts down the same in-memory field.
			im.pendingOutgoingRecipients--; // this might be called multiple
			// times in the group case

			boolean sendWasSuccessful = payload.optBoolean("returnValue", false);
			if (sendWasSuccessful) {
				recipient.setErrorCode("success");
				recipient.update(new String[] { "errorCode" });
				if (im.pendingOutgoingRecipients == 0) {
					MessagingUtility.doStuffAfterSend(im, dataForThisCallback.account);
				}
			} else {
				// error sending. will have details in the fields
				String errorCode = payload.getString("errorCode");
				recipient.setErrorCode(errorCode);
				recipient.update(new String[] { "errorCode" });
				// On the failure path doStuffAfterSend runs inside a ThreadBatch, and its database
				// errors are logged instead of rethrown.
				try {
					ThreadBatch.begin();
					if (im.pendingOutgoingRecipients == 0) {
						MessagingUtility.doStuffAfterSend(im, dataForThisCallback.account);
					}
					ThreadBatch.commit();
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				} finally {
					ThreadBatch.end();
				}
			}
			pendingOutgoingIMMessages.remove(dataForThisCallback);
		} else {
			logger
					.warning("couldn't find matching pending outgoing message for this callback!");
		}
	}

	/**
	 * Receives both full buddy lists and single presence updates from a transport subscription.
	 * Error replies are only logged: a crash report is dropped silently while crashCountDown is
	 * positive, and otherwise a warning is written without changing any account. Updates for an
	 * account whose availability counts as offline are ignored.
	 */
	public void buddyListCallback(SimpleMessage<ServiceMessage> msg)
			throws LSException, JSONException, ActiveRecordException {

		JSONObject callbackParams = null;

		ServiceMessage serviceMessage = msg.getPayload();
		try {
			callbackParams = serviceMessage.getJSONPayload();
		} catch (JSONException e) {
			// Rethrown with a clearer message but the original stack trace.
			JSONException newException = new JSONException(
					"badly formed JSON received in buddyListCallback");
			newException.setStackTrace(e.getStackTrace());
			throw newException;
		}

		// first see if this message represents an error (if
		// returnValue=false)
		boolean returnValue = callbackParams.optBoolean("returnValue", true);

		if (!returnValue) {
			String errorCode = callbackParams.optString("errorCode", "");
			String serviceName = callbackParams.optString("serviceName", "");

			if (errorCode.equals(SERVICE_CRASHED_ERROR_CODE)) {
				if (crashCountDown > 0) {
					return;
				} else {
					if (serviceName.equals("")) {
						logger
								.warning("buddyListCallback: The service that we were subscribed to has gone down, but the serviceName was empty. This should never happen");
						return;
					}
				}
			}
			logger
					.warning("buddyListCallback: The service "
							+ serviceName
							+ ", that we were subscribed to has gone down. Marking the accounts that were logged in using that service as offline...");

			return;
		}

		String buddies = callbackParams.optString("buddies");
		String serviceName = callbackParams.getString("serviceName");
		String username = callbackParams.getString("username");
		boolean fullBuddyList = callbackParams.optBoolean("fullBuddyList");

		IMAccount account = accountCache.get(serviceName
				+ username);

		if (account == null) {
			account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
			if (account == null) {
				logger.severe("account is null in buddyListCallback");
				return;
			}
			accountCache.put(serviceName + username, account);
		}

		if (BaseIMTransport.isAvailabilityOffline(account.getAvailability())) {
			logger.info(serviceName
					+ " was logged out yet we got into buddyListCallback");
			return;
		}

		ContactSet contactSet = ActiveRecord.findFirst(account
				.getFolder().sqlAll(ContactSet.class));

		// fullBuddyList selects the whole-list sync. Otherwise the payload describes one buddy,
		// and every field except displayName is required.
		if (fullBuddyList) {
			performBuddyListSync(msg, account, buddies, contactSet);
		} else {
			// just one buddy
			String buddyUsername = callbackParams.getString("buddyUsername");
			String displayName = callbackParams.optString("displayName", "");
			int availability = callbackParams.getInt("availability");
			String customMessage = callbackParams.getString("customMessage");
			String avatarLocation = callbackParams.getString("avatarLocation");
			String groupName = callbackParams.getString("groupName");
			handleSinglePresenceUpdate(account, buddyUsername, serviceName,
					displayName, groupName, availability, customMessage,
					avatarLocation, contactSet);
		}
	}

	/**
	 * Applies one presence update that delayBuddyListSync posted to this thread from a full buddy
	 * list. Unlike buddyListCallback, it skips the update when the account is not logged in,
	 * rather than when its availability counts as offline.
	 */
	public void buddyListCallbackRerouted(
			SimpleMessage<PresenceUpdateJSON> msg)
			throws com.belraria.oasis.activerecord.ActiveRecordException {
		PresenceUpdateJSON presenceUpdateParams = msg.getPayload();
		String serviceName = presenceUpdateParams.serviceName;
		String username = presenceUpdateParams.username;
		String buddyUsername = presenceUpdateParams.buddyUsername;
		String displayName = presenceUpdateParams.displayName;
		int availability = presenceUpdateParams.availability;
		String customMessage = presenceUpdateParams.customMessage;
		String avatarLocation = presenceUpdateParams.avatarLocation;
		String groupName = presenceUpdateParams.groupName;

		IMAccount account = accountCache.get(serviceName
				+ username);

		if (account == null) {
			account = (IMAccount) AccountManager
					.findAccountByDomainUsernameAndService(serviceName,
							username, "IM");
			if (account == null) {
				logger.severe("account is null in buddyListCallbackRerouted");
				return;
			}
			accountCache.put(serviceName + username, account);
		}

		if (!(account.isLoggedIn())) {
			logger.info(serviceName
					+ " was logged out yet we got into buddyListCallback");
			return;
		}

		ContactSet contactSet = ActiveRecord.findFirst(account
				.getFolder().sqlAll(ContactSet.class));
		handleSinglePresenceUpdate(account, buddyUsername, serviceName,
				displayName, groupName, availability, customMessage,
				avatarLocation, contactSet);
	}

	/**
	 * Strips tags from the message with a non-greedy <...> pattern, so "<b>hi</b> there" becomes
	 * "hi there", and uses the username when no display name is given. A new address creates the
	 * buddy, the chat and the presence together, and only in that case is groupName used. A known
	 * address is written, and the UI refreshed, only when availability, message or avatar differ,
	 * so a repeated identical update costs just the lookup.
	 */
	private void handleSinglePresenceUpdate(IMAccount account,
			String buddyUsername, String serviceName, String displayName,
			String groupName, int availability, String customMessage,
			String avatarLocation, ContactSet contactSet)
			throws com.belraria.oasis.activerecord.ActiveRecordException {
		// strip out any html...
		customMessage = customMessage.replaceAll("\\<.*?>", "");

		if (displayName.equals("")) {
			displayName = buddyUsername;
		}

		IMAddress imAddress = IMAddress.findOrCreateIMAddress(buddyUsername,
				displayName, account.getAccountDomain(), account.getAccountTag(), false, false);

		// lets see if they're already in the buddy list. if not, create
		// them.
		if (!(imAddress.foundInDB)) {
			MessagingUtility.createBuddyAndChatAndSetPresence(imAddress,
					groupName, account, contactSet, availability,
					customMessage, avatarLocation);
		} else {
			// only update if availability, custom message or avatar changed
			if (availability != imAddress.getAvailability()
					|| (!(customMessage.equals(imAddress.getCustomMessage())))
					|| (!(avatarLocation.equals(imAddress.getAvatarLocation())))) {

				long start = System.currentTimeMillis();
				imAddress.setPresence(availability, customMessage, avatarLocation);
				logger.info("\n\n############# UPDATING IM ADDRESS AND CONTACT TOOK "
						+ (System.currentTimeMillis() - start) + " MS\n\n");

				// sync the last message availability in any
				// contactChatThreads that they're a part of
				BaseIMTransport
						.updateChatPresence(imAddress.getValue(), serviceName,
								imAddress.getType(), availability,
								customMessage, imAddress.getAvatarLocation());

				List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
				classList.add(ContactChatThread.class);
				classList.add(IMAddress.class);
				classList.add(Contact.class);
				classList.add(IMGroup.class);

				Database.notifyClassRefreshEvents(classList);

				logger.info(imAddress.getIdAsString()
						+ " has availability of " + availability);
			}
		}
	}

	/**
	 * synchronizes the full buddy list with the database. on a subsequent
	 * login the sync is delayed once to let presence updates come through
	 * first.
	 * 
	 * @param msg
	 * @param account
	 * @param buddies
	 * @param contactSet
	 * @throws JSONException
	 * @throws ActiveRecordException
	 */
	private void performBuddyListSync(SimpleMessage<ServiceMessage> msg,
									  IMAccount account, String buddies, ContactSet contactSet)
			throws com.belraria.oasis.activerecord.ActiveRecordException, JSONException {

		// accountBuddiesExistInDB tells a later login from the first. Only a later login whose
		// payload lacks alreadyWaited is deferred, and the re-posted copy carries alreadyWaited
		// true, so it goes straight to the sync.
		boolean isSubsequentLogin = account.getAccountBuddiesExistInDB();
		ServiceMessage serviceMessage = msg.getPayload();
		JSONObject callbackParams = serviceMessage.getJSONPayload();
		boolean alreadyWaited = callbackParams.optBoolean("alreadyWaited",
				false);

		if ((isSubsequentLogin) && (alreadyWaited == false)) {
			// wait SECONDS_TO_WAIT_FOR_PRESENCE_UPDATES before syncing with
			// the database so presence updates can come through first
			delayBuddyListSync(msg, account, buddies, contactSet,
					callbackParams);
		} else {
			if (isSubsequentLogin) {
				performBuddyListSyncForSubsequentLogin(account, buddies,
						contactSet);
			} else {
				performBuddyListSyncForFirstLogin(account, buddies, contactSet);
			}
			logger.info("The account " + account.getAccountDomain()
					+ " has availability of " + account.getAvailability());

		}

	}

	/**
	 * does a full buddy list check against the database when the account
	 * already has its buddies stored.
	 * 
	 * @param account
	 * @param buddies
	 * @param contactSet
	 * @throws JSONException
	 * @throws ActiveRecordException
	 */
	private void performBuddyListSyncForSubsequentLogin(IMAccount account,
			String buddies, ContactSet contactSet) throws JSONException,
			com.belraria.oasis.activerecord.ActiveRecordException {
		// Builds the server's list as BuddyGroupPair entries, with usernames passed through
		// IMAddressFormatter.unformat and group names trimmed and lower-cased after defaulting to
		// "Buddies"; " Friends " becomes "friends" and a missing group becomes "buddies". The list
		// and the account's group list go to BaseIMTransport.performBuddyListSynchronization.
		logger
				.info("performBuddyListSyncForSubsequentLogin: Going through the full buddy list and saving any new buddies that have been added since our last login");
		JSONArray buddiesJsonArray = new JSONArray(buddies);
		int buddiesCount = buddiesJsonArray.length();

		List<BuddyGroupPair> serverList = new ArrayList<BuddyGroupPair>();
		for (int i = 0; i < buddiesCount; i++) {
			JSONObject buddyJsonObject = buddiesJsonArray.getJSONObject(i);

			String buddyUsername = buddyJsonObject.getString("buddyUsername");
			String groupName = buddyJsonObject.optString("groupName", "");

			buddyUsername = IMAddressFormatter.unformat(buddyUsername);

			if (groupName.equals("")) {
				groupName = "Buddies";
			}
			BuddyGroupPair pair = new BuddyGroupPair(buddyUsername, groupName
					.trim().toLowerCase(), buddyJsonObject);

			serverList.add(pair);
		}

		IMGroupList groupList = ActiveRecord.findFirst(account
				.getFolder().sqlAll(IMGroupList.class));

		BaseIMTransport
				.performBuddyListSynchronization(serverList, account,
						groupList, contactSet);

		account.setAccountAlreadyWaitedForPresenceUpdates(false);
	}

	/**
	 * go through the full buddy list and save them all to the database. batch
	 * notifications into chunks of 5,10,25 and 50. notify the UI at the end.
	 * 
	 * @param account
	 * @param buddies
	 * @param contactSet
	 * @throws JSONException
	 * @throws ActiveRecordException
	 */
	private void performBuddyListSyncForFirstLogin(IMAccount account,
			String buddies, ContactSet contactSet) throws JSONException,
			com.belraria.oasis.activerecord.ActiveRecordException {

		logger
				.info("performBuddyListSyncForFirstLogin: Going through the full buddy list and saving them all");
		// each buddy is saved in its own batch; chats are linked and the UI
		// is notified after chunks of the following sizes:
		boolean notifyOnceAtEnd = true;
		// Chunk sizes grow from 5 to 10 to 25, then stay at 50. With 100 buddies, link passes run
		// after buddies 5, 15, 40 and 90, and a last pass runs after buddy 100 because it ends the
		// list.
		int[] pointsToAutoLink = new int[] { 5, 10, 25, 50 };
		int pointsToAutoLinkIndex = 0; // start at the low end (5 when u first
		// get
		// started)
		int lastAutoLinkedAt = 0;

		Hashtable<String, IMGroup> groupCache = new Hashtable<String, IMGroup>();

		List<IMAddress> imAddressList = new ArrayList<IMAddress>();
		List<Contact> contactList = new ArrayList<Contact>();
		List<IMGroup> groupList = new ArrayList<IMGroup>();

		JSONArray buddiesJsonArray = new JSONArray(buddies);
		int buddiesCount = buddiesJsonArray.length();

		for (int i = 0; i < buddiesCount; i++) {
			// Each buddy is stored in its own ThreadBatch: address, contact, group and group
			// membership. Its chats are created later, in the link pass.
			try {
				ThreadBatch.begin();
				// Set again for every buddy. Because the last buddy always triggers a link pass,
				// which sets it to false, the end-of-list notify below runs only for an empty
				// list.
				notifyOnceAtEnd = true;

				JSONObject buddyJsonObject = buddiesJsonArray.getJSONObject(i);

				// grab the basic info from JSON
				String buddyUsername = buddyJsonObject
						.getString("buddyUsername");
				String displayName = buddyJsonObject.optString("displayName",
						"");
				String groupName = buddyJsonObject.optString("groupName");
				int availability = buddyJsonObject.getInt("availability");

				String customMessage = buddyJsonObject
						.getString("customMessage");
				String avatarLocation = buddyJsonObject
						.getString("avatarLocation");

				if (displayName.equals("")) {
					displayName = buddyUsername;
				}

				// strip out any html...
				customMessage = customMessage.replaceAll("\\<.*?>", "");

				if (groupName == null || groupName.equals("")) {
					groupName = "Buddies"; // default if no group was present
					// for this buddy
				}

				IMAddress imAddress = IMAddress.findOrCreateIMAddress(
						buddyUsername, displayName,
						account.getAccountDomain(), account.getAccountTag(), false, false);

				// put the contactpts in the contacts
				Contact contact = BaseIMTransport.storeBuddy(account,
						contactSet, imAddress, buddyUsername, imAddress.getDisplayName(), availability,
						customMessage, avatarLocation, false, false);

				// groups are cached by login, domain and group name
				IMGroup group = groupCache.get(account.getLogin() + "_"
						+ account.getAccountDomain() + "_" + groupName);
				if (group == null) {
					group = IMGroup.findOrCreateIMGroup(groupName, account,
							false);
					groupCache.put(account.getLogin() + "_"
							+ account.getAccountDomain() + "_" + groupName,
							group);
				}

				// Membership is pushed only when the address is not already in the group, so a
				// buddy that repeats in the list, or was stored before, is not added twice. A
				// failed push is logged and the buddy is still linked later.
				if (ActiveRecord.findFirst(group.getIMAddressesAssociation()
						.sqlAll().where("id = ?",
								new Object[] { imAddress.getId() })) == null) {
					try {
						group.getIMAddressesAssociation().push(imAddress);
					} catch (ActiveRecordException e) {
						logger.severe("", e);
					}
				}

				// for use during auto-linking
				imAddressList.add(imAddress);
				contactList.add(contact);
				groupList.add(group);

				// we'll create chatthreads during auto-linking

				ThreadBatch.commit();
			} finally {
				ThreadBatch.end();
			}

			// figure out if its time to auto-link (contact chat into its
			// chatthread)

			boolean needToAutoLinkNow = false;
			if (i + 1 - lastAutoLinkedAt >= pointsToAutoLink[pointsToAutoLinkIndex]) {
				// lastAutoLinkedAt is count, not index
				needToAutoLinkNow = true;
				if (pointsToAutoLinkIndex < pointsToAutoLink.length - 1) {
					pointsToAutoLinkIndex++;
				}
				lastAutoLinkedAt = i + 1;
			}

			// auto-link when we've gotten to that point or full buddy list is
			// done
			if (needToAutoLinkNow || i == buddiesCount - 1) {

				Contact.postProcess(false);

				// Links every buddy stored since the last pass, each in its own batch: it finds
				// the contact's person, creates the chats with createChatsForBuddy, and adds the
				// chat to the buddy's group unless it is already there.
				for (int j = 0; j < imAddressList.size(); j++) {
					ThreadBatch.begin();
					try {
						IMAddress imAddress = imAddressList.get(j);
						Contact contact = contactList.get(j);
						IMGroup group = groupList.get(j);

						Person person = ActiveRecord.findFirst(Sql
								.join(Sql.all(Person.class), Sql.all(
										Contact.class).where("id = ?",
										new Object[] { contact.getId() })));

						ContactChatThread contactChatThread = BaseIMTransport
								.createChatsForBuddy(imAddress, person, false);

						if (group != null
								&& ActiveRecord.findFirst(group
										.getContactChatThreadsAssociation()
										.sqlAll().where("id = ?",
												new Object[] { contactChatThread.getId() })) == null) {
							try {
								group
										.getContactChatThreadsAssociation()
										.push(contactChatThread);
							} catch (ActiveRecordException e) {
								logger.warning("", e);
							}
						}

						ThreadBatch.commit();
					} finally {
						ThreadBatch.end();
					}
				}
				List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
				classList.add(ContactChatThread.class);
				classList.add(IMAddress.class);
				classList.add(Contact.class);
				classList.add(IMGroup.class);

				Database.notifyClassRefreshEvents(classList);

				notifyOnceAtEnd = false;
				logger.info("\nBatch number " + i + " completed and we notified the UI\n");
				// Fresh lists are started so the next pass links only the buddies stored after
				// this one.
				imAddressList = new ArrayList<IMAddress>();
				contactList = new ArrayList<Contact>();
				groupList = new ArrayList<IMGroup>();
			}
		}

		// notify once when we're done with the whole buddy list if we haven't
		// notified once already.
		if (notifyOnceAtEnd) {
			List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
			classList.add(ContactChatThread.class);
			classList.add(IMAddress.class);
			classList.add(Contact.class);
			classList.add(IMGroup.class);

			Database.notifyClassRefreshEvents(classList);
			logger.info("\nNotifying UI once at the end of full buddy list synchronization\n");

		}

		account.setAccountAlreadyWaitedForPresenceUpdates(false);
		// On the first full sync the account moves from its logging-in state to
		// inTransitionToAvailability and gets accountBuddiesExistInDB set, which sends later full
		// lists down the delayed path.
		if (account.getAccountBuddiesExistInDB() == false) {
			// move the account to the availability it was transitioning to
			account.setAvailability(account.getInTransitionToAvailability());
			account.setAccountBuddiesExistInDB(true);
			account.update(new String[] { "availability",
					"accountBuddiesExistInDB" });
			logger.info("The account " + account.getAccountDomain()
					+ " has been update to have availability of "
					+ account.getAvailability());
			List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
			classList.add(IMAccount.class);
			Database.notifyClassRefreshEvents(classList);

			// If the creating request asked for related accounts, setupRelatedAccounts gets the
			// account id, the IM service type and the held password, which is cleared once it has
			// been used.
			if (account.getSetupRelatedAccountsAfterLogin() == true) {
				JSONObject payload = new JSONObject();
				payload.put("acctId", account.getIdAsString());
				payload.put("serviceType", "IM");
				if (setupRelatedAccountsPassword != null) {
					payload.put("password", setupRelatedAccountsPassword);
					setupRelatedAccountsPassword = null;
				}
				MessagingUtility.setupRelatedAccounts(payload);
			}
		}

	}

	/**
	 * First applies online buddies' presence by posting each one to this thread as a
	 * buddyListCallbackRerouted message. An AsyncExecutor thread then waits 15 seconds, puts
	 * alreadyWaited into callbackParams and posts the original message again, and
	 * performBuddyListSync reads that flag from the reposted message's payload. If the wait is
	 * interrupted or the put fails, the error is logged and the message is not reposted.
	 */
	private void delayBuddyListSync(final SimpleMessage<ServiceMessage> msg,
			final IMAccount account, final String buddies,
			final ContactSet contactSet, final JSONObject callbackParams)
			throws JSONException {

		JSONArray buddiesJsonArray = new JSONArray(buddies);
		for (int i = 0; i < buddiesJsonArray.length(); i++) {
			JSONObject buddyJsonObject = buddiesJsonArray.getJSONObject(i);

			// grab the basic info from JSON
			int availability = buddyJsonObject.getInt("availability");

			// Only buddies whose availability does not count as offline get an early presence
			// update; the others wait for the full sync.
			if ((BaseIMTransport.isAvailabilityOffline(availability) == false)) {

				String buddyUsername = buddyJsonObject
						.getString("buddyUsername");
				String displayName = buddyJsonObject.optString("displayName",
						"");
				String groupName = buddyJsonObject.optString("groupName", "");
				String customMessage = buddyJsonObject
						.getString("customMessage");
				String avatarLocation = buddyJsonObject
						.getString("avatarLocation");

				SimpleMessage<PresenceUpdateJSON> presenceUpdateMessage = new SimpleMessage<PresenceUpdateJSON>();
				presenceUpdateMessage.setCategory("/");
				presenceUpdateMessage.setMethod("buddyListCallbackRerouted");
				presenceUpdateMessage.setPayload(new PresenceUpdateJSON(account
						.getAccountDomain(), account.getLogin(), buddyUsername,
						displayName, avatarLocation, customMessage,
						availability, groupName));
				postMessage(presenceUpdateMessage);
			}
		}

		final IMAccount finalAccount = account;
		// this thread returns immediately; a separate thread waits and then
		// reposts the message for the actual sync
		AsyncExecutor.execute(new AsyncCallable<Boolean>() {
			public Boolean call() {
				try {
					Thread.sleep(SECONDS_TO_WAIT_FOR_PRESENCE_UPDATES * 1000);
					finalAccount.setAccountAlreadyWaitedForPresenceUpdates(true);
					callbackParams.put("alreadyWaited", true);
					postMessage(msg);
				} catch (InterruptedException e) {
					logger.warning("", e);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				return true;
			}
		});
	}

	/**
	 * Resolves the transport address for the account's domain, caching it on first lookup, then
	 * picks one of three actions. It logs in when the account is logged out and the new
	 * availability is not offline, unless the account already has availability 5, the value set
	 * when a login is sent. It logs out when the account is logged in and the new availability is
	 * offline. Any other case, including a logged-out account asked for an offline availability,
	 * gets a setMyAvailability request; with no address nothing is sent.
	 */
	private void setMyAvailabilityOnIndividualAccountHelper(IMAccount account,
			int newAvailability, String customMessage, String ipAddress,
			String connectionType) throws InstantiationException,
			IllegalAccessException, JSONException {

		if (account == null) {
			logger
					.warning("account null in setMyAvailabilityOnIndividualAccountHelper");
			return;
		}
		String acctDomain = account.getAccountDomain();
		String nativeTransportDbusAddress = nativeTransportHash
				.get(acctDomain);
		if (nativeTransportDbusAddress == null) {
			AccountTypeService svc = AccountManager.findAccountService(account,
					"IM");
			if (svc != null) {
				nativeTransportDbusAddress = svc.getDbusAddress();
				if (nativeTransportDbusAddress != null) {
					nativeTransportHash.put(acctDomain,
							nativeTransportDbusAddress);
				}
			}
		}

		if (nativeTransportDbusAddress != null) {
			if (!(account.isLoggedIn())
					&& (!(BaseIMTransport
							.isAvailabilityOffline(newAvailability)))) {
				// account was previously logged out and user has toggled away
				// from OFFLINE so we log in. skip over this if we
				// already are logging in
				if (account.getAvailability() == 5) {
					return;
				}

				Credentials c = account.getCredentials();
				if (c != null) {
					String password = c.getPassword();
					if (password != null) {
						password = password.trim();
					}
					// No UI message is kept, so the login result answers nobody; the entry is
					// tagged with setMyAvailability as its method.
					loginToNativeTransport(null, account,
							nativeTransportDbusAddress, account
									.getAccountDomain(), c.getLogin(),
							password, newAvailability, customMessage,
							ipAddress, connectionType, false, "setMyAvailability");
				}

			} else if ((account.isLoggedIn())
					&& (BaseIMTransport.isAvailabilityOffline(newAvailability))) {
				// account was previously logged in and user has toggled to
				// OFFLINE
				Credentials c = account.getCredentials();
				if (c != null) {
					logoutFromNativeTransport(null, nativeTransportDbusAddress,
							account.getAccountDomain(), c.getLogin(), false);
				}
			} else {
				// just toggling between availabilities without going
				// online or offline
				setMyAvailabilityOnNativeTransport(nativeTransportDbusAddress,
						account, newAvailability);
			}
		}
	}

	/**
	 * Short form that sends results to loginResultCallback with a subscription: it passes null
	 * callback names and subscribe true.
	 */
	private void doLogin(ServiceMessage msg, IMAccount account,
			String acctDomain, String login, String password, String ipAddress,
			String connectionType, boolean keepUIServiceMessage,
			boolean createRelated, final String methodName)
			throws InstantiationException, IllegalAccessException,
			ActiveRecordException, JSONException {
		doLogin(msg, account, acctDomain, login, password, ipAddress,
				connectionType, keepUIServiceMessage, createRelated,
				methodName, null, null, true);
	}

	/**
	 * Logs in with the saved availability selection, with 4 replaced by 0, and the custom message
	 * from prefs, whatever the account's own stored values are. The transport address comes from
	 * nativeTransportHash or, on a miss, from the account's IM AccountTypeService, and it is
	 * cached only once that lookup gives a non-null address. With a null address nothing is sent
	 * and the waiting UI message is not answered.
	 */
	private void doLogin(ServiceMessage msg, IMAccount account,
			String acctDomain, String login, String password, String ipAddress,
			String connectionType, boolean keepUIServiceMessage,
			boolean createRelated, final String methodName,
			String callbackCategory, String callbackMethod, boolean subscribe)
			throws InstantiationException, IllegalAccessException,
			ActiveRecordException, JSONException {
		String nativeTransportDbusAddress = nativeTransportHash
				.get(acctDomain);

		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		int availability = messagingPrefs.getLastAvailabilitySelection();
		if (availability == 4) {
			// if we were previously offline, then just default to available
			// when we come online
			availability = 0;
		}
		String customMessage = messagingPrefs.getCustomMessage();

		if (nativeTransportDbusAddress == null) {
			AccountTypeService svc = AccountManager.findAccountService(account,
					"IM");
			String dbusAddress = svc.getDbusAddress();
			if (dbusAddress != null) {
				loginToNativeTransport(msg, account, dbusAddress, acctDomain,
						login, password, availability, customMessage,
						ipAddress, connectionType, keepUIServiceMessage,
						methodName, callbackCategory, callbackMethod, subscribe);
				nativeTransportHash.put(acctDomain, dbusAddress);
			}
		} else {
			loginToNativeTransport(msg, account, nativeTransportDbusAddress,
					acctDomain, login, password, availability, customMessage,
					ipAddress, connectionType, keepUIServiceMessage,
					methodName, callbackCategory, callbackMethod, subscribe);
		}
	}

	/**
	 * Sends every IM-type message in the given folder through sendImHelper; other message types
	 * are left in place and no response is sent.
	 */
	public void processOutbox(SimpleMessage<ProcessOutboxRequest> msg)
			throws LSException, JSONException, ActiveRecordException {
		ProcessOutboxRequest requestParams = msg.getPayload();
		String folderId = requestParams.folderId;

		RichMessagingFolder outbox = ActiveRecord.findById(
				RichMessagingFolder.class, ActiveRecord
						.getIdAsLong(folderId));

		@SuppressWarnings("unchecked")
		List<RichMessage> messagesInOutbox = ActiveRecord.find(outbox.folderEntries
				.sqlAll(RichMessage.class));
		for (RichMessage message : messagesInOutbox) {
			if (message.isIMMessage()) {
				sendImHelper(message);
			}
		}
	}

	/**
	 * sends the IM message with the given id through its native transport.
	 * 
	 * @param msg
	 * @throws ActiveRecordException
	 * @throws JSONException
	 */
	public void sendImMessage(SimpleMessage<SendImRequestJson> msg)
			throws ActiveRecordException, JSONException {

		SendImRequestJson requestParams = msg.getPayload();
		String messageId = requestParams.messageId;

		RichMessage message = ActiveRecord.findById(RichMessage.class,
				ActiveRecord.getIdAsLong(messageId));

		// An unknown id is logged and dropped without a reply.
		if (message == null) {
			logger.warning("message was null in sendImMessage()");
			return;
		}

		sendImHelper(message);
	}

	/**
	 * Needs a folder, a transport for the message's service name and a logged-in account; a
	 * missing transport is only logged and the message stays where it is. Messages with
	 * extraDetails are sent raw to the transport method it names and then deleted. Other messages
	 * are sent once per TO recipient with one OutgoingIMData each, after pendingOutgoingRecipients
	 * is set to the TO count so sendMessageCallback can tell when all recipients have replied.
	 */
	private void sendImHelper(RichMessage msg) throws ActiveRecordException,
			JSONException {

		Folder folder = msg.folder.get();
		if (folder == null) {
			return;
		}
		IMAccount account = (IMAccount) folder.getAccount();
		String serviceName = msg.getMessageServiceName();
		String transportDbusAddress = nativeTransportHash.get(serviceName);

		if (transportDbusAddress == null) {
			logger
					.warning("couldn't find transport for service name: "
							+ serviceName);
		} else if (!(account.isLoggedIn())) {
			logger
					.warning("Account was logged out and we still tried to send");
			return;
		} else {
			// if there are extra details, then we do NOT send via a
			// native transport. instead we send the messageText to the
			// method named in extraDetails directly as a message.
			String method = msg.getExtraDetails();
			if (method != null && method.length() > 0) {
				// The message text is the whole payload and no callback is registered, so the
				// message is deleted without waiting for a result.
				serviceInstance.sendMessage("palm://" + transportDbusAddress
						+ "/" + method, msg.getMessageText(), null);
				msg.delete();
			} else {
				String username = account.getLogin();

				@SuppressWarnings("unchecked")
				List<Recipient> toRecipients = ActiveRecord.find(msg.recipients
						.sqlAll().where("role = ?",
								new Object[] { Message.ROLE_TO }));
				msg.pendingOutgoingRecipients = toRecipients.size();
				for (Recipient recipient : toRecipients) {
					// For one domain, a message to a non-buddy is failed locally. The recipient's
					// error, the undeliverable status and the move to Sent share one ThreadBatch.
					// The failure is reported with the contact's names when the address belongs to
					// exactly one contact chat, and an idUpdate event carrying the message id is
					// sent. The return stops at the first such recipient, so the remaining
					// recipients are not tried.
					if (msg.isMessageToNonBuddy()
							&& account.getAccountDomain().equals(
									"gmail")) {

						// special case...we're dealing with a non-buddy
						// for gtalk. this is unsupported.
						ThreadBatch.begin();
						((RichMessageRecipient) recipient)
								.setErrorCode("error: unable to message a non-buddy");
						recipient.update(new String[] { "errorCode" });
						RichMessagingFolder sent = account
								.loadFolder("Messaging Sent");
						msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
						msg.update(new String[] { "status" });
						msg.moveToFolder(sent, false, null, null);
						logger
								.info("marking failed IM (gtalk recipient is not in the buddy list), moving it to Sent");

						ThreadBatch.commit();
						ThreadBatch.end();

						AddressChatThread addressChat = ContactChatThread
								.findChatThread(recipient
										.getAddressString(false), serviceName,
										null, AddressChatThread.class);
						List<ContactChatThread> contactChatList = addressChat
								.getContactChats().findAll();
						if (contactChatList.size() == 1) {
							ContactChatThread contactChat = contactChatList
									.get(0);
							MessagingUtility.reportSendFailure(false, contactChat
									.getIdAsString(), contactChat
									.getFirstName(), contactChat
									.getLastName(), contactChat.getChatAddress(), msg.getMessageType());
						} else {
							MessagingUtility.reportSendFailure(true, null, null, null, null, null);
						}
						List<Event> events = new ArrayList<Event>();
						Event e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(),
								RichMessage.class, "idUpdate");
						e.setValue(msg.getIdAsString());
						events.add(e);
						Database.notifyDatabaseEvents(events);
						return;
					} else {
						// normal case in which user is IMing their GTalk
						// buddies or anyone on an old school IM service
						JSONObject payload = new JSONObject();
						payload.put("serviceName", serviceName);
						payload.put("username", username);
						payload.put("usernameTo", recipient
								.getAddressString(false));
						payload.put("messageText", msg.getMessageText());
						MessageReceipt receipt = serviceInstance.sendMessage(
								"luna://" + transportDbusAddress + "/"
										+ "sendMessage", payload.toString(),
								"/NativeTransports", "sendMessageCallback");
						// Created lazily on the first send that needs it.
						if (pendingOutgoingIMMessages == null) {
							pendingOutgoingIMMessages = new ArrayList<OutgoingIMData>();
						}
						OutgoingIMData data = new OutgoingIMData();
						data.receipt = receipt;
						data.msg = msg;
						data.recipient = (RichMessageRecipient) recipient;
						data.account = account;
						pendingOutgoingIMMessages.add(data);
					}
				}
			}
		}
	}

	/**
	 * Short form that sends results to loginResultCallback under /NativeTransports with a
	 * subscription.
	 */
	private void loginToNativeTransport(ServiceMessage msg,
			IMAccount account, String dbusAddress, String serviceName,
			String username, String password, int newAvailability,
			String customMessage, String bindToAddr, String connectionType,
			boolean keepUiServiceMessage, String methodCalledFrom)
			throws JSONException {
		loginToNativeTransport(msg, account, dbusAddress, serviceName,
				username, password, newAvailability, customMessage, bindToAddr,
				connectionType, keepUiServiceMessage, methodCalledFrom, null,
				null, true);
	}

	/**
	 * Marks the account as logging in, with availability 5 and newAvailability as the target,
	 * unless it already is. It files the account under wan or wifi by connectionType, or under wan
	 * when hosted and the type is neither, and sends the login with an HTML-escaped custom message
	 * and any stored auth token. The receipt is queued with the caller's method name and, if
	 * asked, the UI message; this is how the result callbacks find the request.
	 */
	private void loginToNativeTransport(ServiceMessage msg,
			IMAccount account, String dbusAddress, String serviceName,
			String username, String password, int newAvailability,
			String customMessage, String bindToAddr, String connectionType,
			boolean keepUiServiceMessage, String methodCalledFrom,
			String callbackCategory, String callbackMethod, boolean subscribe)
			throws JSONException {
		logger.info("Logging in to " + serviceName + " over " + connectionType);
		if (account == null) {
			logger
					.warning("The account passed to dologin is null. Was it deleted from the db?");
			return;
		}

		// am i already this state...and in the process of loggin in? if so
		// don't send the message again.
		if (account.getAvailability() != 5) {
			account.setAvailability(5);
			account.setInTransitionToAvailability(newAvailability);
			try {
				account.update(new String[] { "availability",
						"inTransitionToAvailability" });
				accountCache.put(account.getAccountDomain()
						+ account.getLogin(), account);
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
			Database.notifyClassRefreshEvent(IMAccount.class);
		}

		if (connectionType != null
				&& connectionType.equals("wan")) {
			logger
					.info("Adding account: " + account.getId()
							+ " to wan list");
			// These lists decide in connectionManagerCallback whether losing an interface resets
			// all presence.
			accountsOnWan.add(account);
		} else if (connectionType != null
				&& connectionType.equals("wifi")) {
			logger.info("Adding account: " + account.getId()
					+ " to wifi list");
			accountsOnWifi.add(account);
		} else if (ConfigRoot.isHosted()) {
			logger.info("Adding account: " + account.getId()
					+ " to wan list because hosted==true");
			accountsOnWan.add(account);
		}

		JSONObject payload = new JSONObject();
		payload.put("serviceName", serviceName);
		payload.put("username", username);
		payload.put("localIpAddress", bindToAddr);
		payload.put("connectionType", connectionType);
		if (password != null) {
			payload.put("password", password.trim());
		}
		payload.put("customMessage", StringUtil.htmlEscape(customMessage));
		payload.put("availability", newAvailability);

		if (subscribe) {
			payload.put("subscribe", true);
		}

		String token = AccountManager.getAuthToken(account);
		if (token != null) {
			payload.put("token", token);
		}

		String category = "/NativeTransports";
		String method = "loginResultCallback";

		// A custom callback replaces both the category and the method; authenticateAccount uses
		// this to route its result to authenticateCallback.
		if (callbackMethod != null) {
			category = callbackCategory;
			method = callbackMethod;
		}

		MessageReceipt receipt = serviceInstance.sendMessage("luna://"
				+ dbusAddress + "/login", payload.toString(), category, method);

		if (messagesAndReceipts == null) {
			messagesAndReceipts = new Vector<MessageAndMessageReceipt>();
		}

		MessageAndMessageReceipt data = new MessageAndMessageReceipt();
		data.receipt = receipt;
		data.method = methodCalledFrom;
		if (keepUiServiceMessage) {
			data.msgToRespondTo = msg;
		}
		messagesAndReceipts.add(data);
	}

	/**
	 * Sends the new availability together with the account's credentials. The stored value changes
	 * only when setMyAvailabilityCallback receives a successful reply.
	 */
	private void setMyAvailabilityOnNativeTransport(String dbusAddress,
			IMAccount acct, int availability) throws JSONException {
		String username = acct.getLogin();
		String password = acct.getPassword();
		if (password != null) {
			password = password.trim();
		}
		JSONObject payload = new JSONObject();
		payload.put("serviceName", acct.getAccountDomain());
		payload.put("username", username);
		payload.put("password", password);
		payload.put("availability", availability);
		serviceInstance.sendMessage("luna://" + dbusAddress
				+ "/setMyAvailability", payload.toString(), "/NativeTransports",
				"setMyAvailabilityCallback");
	}

	/**
	 * Builds the payload by string concatenation and queues a receipt entry with no method name,
	 * so logoutCallback can match the reply by token. The entry removeAccount queues is found by
	 * its method name instead.
	 */
	private void logoutFromNativeTransport(ServiceMessage msg,
			String dbusAddress, String accountDomain, String login,
			boolean keepUiServiceMessage) {
		String payload = "{\"serviceName\":\"" + accountDomain
				+ "\", \"username\":\"" + login + "\"}";
		MessageReceipt receipt = serviceInstance.sendMessage("luna://"
				+ dbusAddress + "/logout", payload, "/NativeTransports",
				"logoutCallback");

		if (messagesAndReceipts == null) {
			messagesAndReceipts = new Vector<MessageAndMessageReceipt>();
		}
		MessageAndMessageReceipt data = new MessageAndMessageReceipt();
		data.receipt = receipt;
		if (keepUiServiceMessage) {
			data.msgToRespondTo = msg;
		}
		messagesAndReceipts.add(data);
	}

}
