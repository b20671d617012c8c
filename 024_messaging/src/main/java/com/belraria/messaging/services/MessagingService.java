/*
 * Runs the messaging bus service. It stores chats, messages, accounts and preferences through the
 * active-record database and routes sending and receiving across IM, SMS and MMS. Most requests
 * read or update records and respond at once; account and presence work is reposted to a
 * TransportCallbackThread, and long jobs run on AsyncExecutor. A message associated with an
 * observed outbox or queue folder triggers messagingFolderChanged, which hands IM to the transport
 * thread, SMS to SMSTransport, and MMS through an attachment resize step to the WAP listener. The
 * MMS handler is a state machine that waits for its startup callbacks, requests a WAN data
 * connection, processes in-progress MMS records and disconnects when none remain.
 */
package com.belraria.messaging.services;
import com.belraria.accounts.AccountType;
import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.data.carriernetworksettings.CarrierNetworkSettings;
import com.belraria.data.carriernetworksettings.IllegalMccMncException;
import com.belraria.data.carriernetworksettings.UnknownMccMncException;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.accounts.StandardMsgAccount;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.mms.MmsPrefs;
import com.belraria.messaging.mms.MmsTransportImpl;
import com.belraria.messaging.mms.MmsTransportInterface;
import com.belraria.messaging.mms.MmsWapMessageListener;
import com.belraria.messaging.transports.BaseIMTransport;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.messaging.transports.SMSTransport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordCollection;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.pim.Contact;
import com.belraria.pim.Part;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import java.io.IOException;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.RichMessageRecipient;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactQueryHelper;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Message;
import com.belraria.pim.Recipient;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import com.belraria.accounts.Account;
import com.belraria.accounts.AccountException;
import com.belraria.accounts.AccountTypeService;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.IMContact;
import com.belraria.oasis.activerecord.Column;
import org.json.JSONArray;
import org.json.JSONString;
import com.belraria.messaging.mms.MmsTransportException;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.messaging.data.SMSMessageError;
import com.belraria.messaging.transports.SMSStub;
import com.belraria.oasis.async.AsyncCallback;
import com.belraria.oasis.async.AsyncFuture;
import java.util.Date;
import java.util.StringTokenizer;
import com.belraria.luna.message.ErrorResponse;
import com.belraria.accounts.AccountManager;
import com.belraria.formatter.IMAddressFormatter;
import com.belraria.messaging.data.IMMessage;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.util.Base64;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import net.sourceforge.jwap.wsp.header.HeaderParseException;

/**
 * Callbacks are named by the method-name strings passed to sendMessage. The nested handler objects
 * registered in init serve their categories and share the outer transport, listener and folder
 * fields directly.
 */
public class MessagingService extends LunaARService {
		
	/**
	 * Bookkeeping for one attachment that is waiting for an external resize or transcode.
	 * resizeImages fills it in, and the matching callback finds it by comparing the receipt's
	 * token with the response token, then updates the part and either sends or fails the message.
	 */
	public class PendingMessageWithAttachment {
		public MessageReceipt receipt;
		public RichMessage msg;
		public Part part;
		/**
		 * Output path the transcoder was asked to write; the callback checks this file's size and,
		 * on success, points the part at it.
		 */
		public String attachmentFilePath;
		/**
		 * Limit in KB that the output must not exceed; the callback compares it with the output
		 * file's length in whole KB.
		 */
		public long maxImageSizeKB;
	}
	
	/**
	 * Error code strings sent with respondError responses.
	 */
	public static final String ERROR_CODE_NO_CONNECTION_AVAILABLE = "ErrorMessagingNoConnectionAvailable";
	public static final String ERROR_CODE_NO_IM_ACCOUNT_EXISTS = "ErrorMessagingNoImAccountExists";
	public static final String ERROR_CODE_NO_BUDDY_EXISTS = "ErrorMessagingNoBuddyExists";
	public static final String ERROR_CODE_SMS_SEND_FAILED = "ErrorMessagingSmsSendFailed";
	public static final String ERROR_CODE_MMS_SETTINGS_NOT_SET = "ErrorMessagingSmsSettingsNotSet";
	public static final String ERROR_CODE_GENERIC_DATABASE_ERROR = "ErrorMessagingGenericDatabaseError";
	public static final String ERROR_CODE_FILE_NOT_SAVED = "ErrorMessagingFileNotSaved";

    
    /**
     * Target folders for saveAttachment, chosen by ConfigRoot.isHosted(): an absolute path on the
     * device and a relative one in hosted mode.
     */
    private static final String ATTACHMENT_FILE_PATH_DEVICE = "/media/internal/Messaging/";
    private static final String ATTACHMENT_FILE_PATH_HOSTED = "Messaging/";
    
    
    private static final int SECONDS_BETWEEN_ACTIVE_CALL_AND_DISPLAYING_REMINDER = 3;     
    /**
     * Subtracted from the carrier MMS size limit in KB before use; for example, a 300 KB limit
     * leaves 280 KB for attachments.
     */
    private static final int KB_TO_RESERVE_FOR_HEADERS_AND_SMIL = 20;
    private static final String NO_PHONE_NUM_STRING = "SMS Account"; 
        
    /**
     * Set in init from StandardMsgAccount; the /sms handler getMessagesFromFolder looks folders up
     * on it.
     */
    private StandardMsgAccount smsAccount = null;
	/**
	 * SMS outbox loaded in init; it is observed for new messages and passed to
	 * SMSTransport.processOutbox.
	 */
	private RichMessagingFolder outboxFolder = null;
    /**
     * Created in init; several handlers fetch it again through SMSTransport.getInstance if it is
     * still null.
     */
    private SMSTransport smsTransport = null;
    /**
     * Built in init and again on demand by any handler that finds it null; MMS sending, the resize
     * callbacks and WAN status all go through it.
     */
    private MmsWapMessageListener mmsListener = null;

	/**
	 * Created lazily by resizeImages. Holds one entry per resize request still waiting for its
	 * callback; the callback removes the entry once it has handled it.
	 */
	private List<PendingMessageWithAttachment> pendingMessagesWithAttachments = null;
	
    /**
     * Shared observer message routed to messagingFolderChanged in /ArObservers; every observed
     * outbox and queue folder uses this same instance.
     */
    SimpleMessage<DatabaseNotification> folderObserverMessage = null;
    
	MessageReceipt isTelephonyReadyReceipt = null;
	MessageReceipt telephonyPhoneCallsSubscriptionReceipt = null;
	MessageReceipt connectionManagerStatusReceipt = null;
	MessageReceipt connectionManagerDbusSignalReceipt = null;
	MessageReceipt contactUpdateReceipt = null;

	/**
	 * Query helpers created on first use and then reused; chatQueryHelper is pointed at a new chat
	 * id on every request that uses it.
	 */
	ChatViewQueryHelper chatQueryHelper = null;
	BuddyListQueryHelper buddyListQueryHelper = null;
	HistoryViewQueryHelper historyViewQueryHelper = null;
	/**
	 * Notification JSON strings produced while nobody was subscribed. The matching register method
	 * replays and clears them; null means nothing is pending.
	 */
	List<String> pendingIncomingMessageNotifications = null;
	List<String> pendingReminderNotifications = null;
	/**
	 * Thread that receives reposted account, presence and callback work; init starts it at low
	 * priority.
	 */
	public TransportCallbackThread transportThread;

	/**
	 * Fallback carrier settings, built lazily and shared by all callers;
	 * getAllMessagingPreferences copies it before changing a value.
	 */
	private static JSONObject defaultCarrierSettings = null;
	
    public boolean onDemoBuild = false;
    
    
	/**
	 * Creates and initializes a new MmsTransportImpl and sets it on the listener returned by
	 * MmsWapMessageListener.getInstance, so each call installs a new transport on that listener.
	 */
	private MmsWapMessageListener getMmsWapMessageListener(LunaServiceThread serviceInstance) {
        
		MmsTransportInterface mmsTransport = new MmsTransportImpl();
		mmsTransport.init();
		logger.finer ("got Transport instance");
        MmsWapMessageListener mmsWapMessageListener = MmsWapMessageListener.getInstance(serviceInstance);
		mmsWapMessageListener.setMmsTransport(mmsTransport);        
        return mmsWapMessageListener;
    }

	
    @Override
    protected void init() {

        // super.init() runs before anything here uses the service's registration or messaging
        // methods.
        super.init();        

        logger.finer("+++init");
                

        // Stays null if the lookup fails, and then no observer is attached to the queue folder.
        RichMessagingFolder messageQueueFolder = null;
        try {
            // Folder lookup errors are only logged; outboxFolder and the queue folder stay null
            // and the observer steps below skip them.
            smsAccount = StandardMsgAccount.getInstance();
            outboxFolder = smsAccount.loadFolder("Messaging Outbox");
            messageQueueFolder = smsAccount.loadFolder("Messaging Queue");
        }
        catch (ActiveRecordException e) {
            logger.warning("", e);
        }
        
        this.registerCategory("/NativeTransports", new NativeTransportsCategoryHandler());
        this.registerCategory("/ArObservers", new ArObserversCategoryHandler(this));

        // The SMS transport is set up before the /sms handler is registered; the handlers also
        // fetch it again if it is null.
        smsTransport = SMSTransport.getInstance(this);
        smsTransport.initializeSMSSettings();

        // MmsCategoryHandler's constructor sends its three startup queries immediately and starts
        // the MMS state as initializing.
        this.registerCategory("/mms", new MmsCategoryHandler(this));
        MessagingUtility.initializePreferences(this);
        this.mmsListener = this.getMmsWapMessageListener(this);
		logger.finer ("+++done initializing the mms wap message listener");
        
        // Makes sure the group used as the offline group exists; getGroupsWithChats,
        // isOfflineGroupCollapsed, collapseGroup and expandGroup look it up by this same name.
        IMGroup.findOrCreateIMGroup("\ufad7\ufad7\ufad7\ufad7", null, false);
        
        // One message object is shared by every folder observer and routes folder notifications to
        // messagingFolderChanged in /ArObservers.
        folderObserverMessage = new SimpleMessage<DatabaseNotification>();
        folderObserverMessage.setCategory("/ArObservers");
        folderObserverMessage.setMethod("messagingFolderChanged");
        if ( outboxFolder != null )
            outboxFolder.addObserver(this, folderObserverMessage);
        if ( messageQueueFolder != null )
            messageQueueFolder.addObserver(this, folderObserverMessage);
            
        try {
            // An IM account whose folder is empty is first set up in one Batch; then its outbox,
            // if found, is observed in the same way as the SMS outbox.
            List<IMAccount> accts = ActiveRecord.find(Sql.all(IMAccount.class));
            for(IMAccount account : accts) {
                if(account.getFolder().countAll() == 0) {
                    Batch b = new Batch();
                    account.setupAccount(b);
                    b.execute();
                }
                    
                RichMessagingFolder outbox = account.loadFolder("Messaging Outbox");
                if ( outbox != null )
                    outbox.addObserver(this, folderObserverMessage);
                else
                    logger.warning("Couldn't find outbox on IMAccount: " + account.getId() + ", " + account.getAccountDomain());
            }
        }
        catch (ActiveRecordException e) {
            logger.warning("", e);
        }

        this.registerCategory("/sms", new SmsCategoryHandler(this));
                
        
        // Reset presence for all buddies when the service starts
        try {
	    	MessagingUtility.resetAllPresence(false);

	    	//Create messaging tables if not already present
	        ActiveRecordCollection<RichMessage> messages = ActiveRecordCollection.getCollection(RichMessage.class);
	        // A class id of 0 means the table has not been created yet. Table creation runs on the
	        // executor, so init continues without waiting for it.
	        Long val = messages.getClassId();
	        if(val == 0) { //table hasn't been created yet
	        	AsyncExecutor.execute(new AsyncCallable<Boolean>() {
	        		public Boolean call() {
	        			MessagingUtility.createMessagingTables();
	        			return true;
	        		}
	        	});
	        }
	    } catch (ActiveRecordException e1) {
	        logger.warning("", e1);
	    }
	    
	    // subscribe to the messaging router, telephony and connection manager
	    logger.finer ("+++about to send msg to messaging router");
	    
	    // Starts the messaging router; messagingRouterCallback receives and ignores the reply.
	    sendMessage("luna://com.belraria.messagingrouter/startservice", "{}", 
				"messagingRouterCallback");
	    
		logger.finer ("+++about to send msg to telephony");

		// first determine if telephony is ready on this device
		isTelephonyReadyReceipt = sendMessage(
				"luna://com.belraria.telephony/isTelephonyReady",
				"{\"subscribe\":true}", "isTelephonyReadyCallback");

		// determine when a connection manager becomes available
		connectionManagerDbusSignalReceipt = sendMessage(
				"luna://com.belraria.lunabus/signal/registerServerStatus",
				"{\"serviceName\":\"com.palm.connectionmanager\",\"subscribe\":\"true\"}",
				"connectionManagerServiceStatus");

		// Thread to handle connection manager and contact update callbacks
		transportThread = new TransportCallbackThread(this);
		// The thread is started and handed to MessagingUtility before the contact-update
		// subscription, whose callback posts to it.
		transportThread.init();
		transportThread.setPriority(Thread.MIN_PRIORITY);
		transportThread.start();

		MessagingUtility.setTransportCallbackThread(transportThread);

		contactUpdateReceipt = sendMessage(
				"luna://com.belraria.contacts/registerForContactUpdates",
				"{\"subscribe\":true}", "contactUpdateCallback");

		telephonyPhoneCallsSubscriptionReceipt = sendMessage(
				"luna://com.belraria.telephony/subscribe",
				"{\"events\":\"calls\", \"subscribe\":true}",
				"phoneCallCallback");

		try {
			// Clears any beingRemoved flag still set on a chat, for example by a deleteChatThread
			// run that did not reach its final reset, so that chat shows again.
			this.makeAllChatsVisible();
		} catch (ActiveRecordException e) {
			logger.warning("AR exception making hidden chats visible");
		}

		logger.finer("----init");

    }
	

    public void messagingRouterCallback(ServiceMessage msg){
    	//call to start messaging router, no return necessary
    }
    
	/**
	 * Responds with the telephony state that MessagingUtility holds, as last stored by
	 * isTelephonyReadyCallback.
	 */
	public void getTelephonyState(ServiceMessage msg) throws LSException {

		msg.respond(MessagingUtility.getTelephonyState());

	}


	/**
	 * Handles two payload shapes. A successful reply carries an extended block with six flags; an
	 * event carries macroEventTelReady with four. Each getBoolean throws JSONException if its key
	 * is missing.
	 */
	public void isTelephonyReadyCallback(ServiceMessage msg) throws JSONException {

		JSONObject telephonyJSON = msg.getJSONPayload();

		logger.info("isTelephonyReadyCallback:  ----  the telephonyJSON is: "
				+ telephonyJSON.toString());

		Boolean returnVal = telephonyJSON.optBoolean("returnValue", false);
		boolean notifyTransport = false;

		if (returnVal) {
			JSONObject extended = telephonyJSON.optJSONObject("extended");

			if (extended != null) {
				boolean ready = extended.getBoolean("ready");
				boolean security = extended.getBoolean("securityLocked");
				boolean emergency = extended.getBoolean("emergency");
				boolean networkRegistered = extended
						.getBoolean("networkRegistered");
				boolean dataRegistered = extended.getBoolean("dataRegistered");
				boolean power = extended.getBoolean("power");

				// setTelephonyState returns whether the new state calls for sending queued SMS;
				// that result decides the outbox run below.
				notifyTransport = MessagingUtility.setTelephonyState(power,
						ready, security, emergency, networkRegistered,
						dataRegistered);

			} else {

				// An error reply without an extended block is only logged, and notifyTransport
				// stays false.
				String errorText = telephonyJSON.optString("errorText", null);
				if (errorText != null) {
					logger.warning("telephony callback returned error: "
							+ errorText);
				}
			}

		} else {
			// A missing or false returnValue is read as an event. Only an event carrying
			// macroEventTelReady updates the state, and its registered key is passed as
			// networkRegistered.
			JSONObject macroEventTelReady = telephonyJSON.optJSONObject("macroEventTelReady");
			if(macroEventTelReady != null) {
				boolean power = macroEventTelReady.getBoolean("power");
				boolean networkRegistered = macroEventTelReady.getBoolean("registered");
				boolean dataRegistered = macroEventTelReady.getBoolean("dataRegistered");
				boolean securityLocked = macroEventTelReady.getBoolean("securityLocked");
				
				notifyTransport = MessagingUtility.setTelephonyState(power,
						securityLocked, networkRegistered, dataRegistered);
			}
		}

		// the outbox is not processed while a restore is in progress
		if(MessagingUtility.isRestoreInProgress()) {
			return;
		}
		
		//kick off the outbox processing when the telephony state requires it
		if (notifyTransport) {
			processSMSOutbox();
		}

	}
	
	
	/**
	 * When a call becomes active, looks up the contacts matching its number and, for each one
	 * whose person has a non-empty reminder, posts that reminder after a delay.
	 */
	public void phoneCallCallback(ServiceMessage msg) throws JSONException, ActiveRecordException {

		JSONObject telephonyJSON = msg.getJSONPayload();

		logger.info("phoneCallCallback:  ----  the telephonyJSON is: "
				+ telephonyJSON.toString());

		JSONObject eventCalls = telephonyJSON.optJSONObject("eventCalls");

		if (eventCalls != null) {

			String statusChange = eventCalls.optString("statusChange");
			JSONObject call = eventCalls.optJSONObject("call");
			
			// a call became active: post the reminders of contacts matching its number
			if (statusChange != null && statusChange.equals("active") && call != null) {

				String phoneNumber = call.optString("number");

				if (phoneNumber != null && !phoneNumber.equals("")) {
					
					// One number can match several contacts; each matching contact with a reminder
					// gets its own delayed post.
					List<Contact> contactList = PhoneNumber.findContactMatches(phoneNumber);
					
					for (final Contact contact : contactList) {
						
						final Person person = contact.getPerson();
						String reminderText = person.getReminder();
						if (reminderText != null && !reminderText.equals("")) {
							AsyncExecutor.execute(new AsyncCallable<Boolean>() {
							    public Boolean call() {
							    	try {
										// Waits 3000 ms on an executor thread so the callback
										// thread is not held. An interrupt skips the post for that
										// contact.
										Thread.sleep(3000);
										MessagingUtility.postReminder(person);
									} catch (InterruptedException e) {
										logger.warning("", e);
									}
							        return true;
							    }
							});	
						}
					}
				}
			}
		}
	}
	

    /**
     * Runs SMSTransport.processOutbox on the executor for the outbox loaded in init; does nothing
     * while the transport is missing.
     */
    private void processSMSOutbox() {
    	
		logger.info("in processSMSOutbox");
        if ( smsTransport != null ) {
			AsyncExecutor.execute(new AsyncCallable<Boolean>() {
				public Boolean call() {
					smsTransport.processOutbox(outboxFolder);
					return true;
				}
			}, "processSMSOutbox");
        }
    }
	
	
	/**
	 * The bus signal reports the connection manager's status. Only connected true opens the status
	 * subscription, whose updates reach connectionManagerCallback.
	 */
	public void connectionManagerServiceStatus(ServiceMessage message)
			throws JSONException {
		if (message.getJSONPayload().optBoolean("connected", false)) {

			// get the status from the connection manager
			logger.info("ConnectionManager is on the bus, subscribing for connection status.");
			connectionManagerStatusReceipt = sendMessage(
					"palm://com.belraria.connectionmanager/getstatus",
					"{\"subscribe\":true}", "connectionManagerCallback");
		}
	}


	// when the connection manager calls back with status, this method will
	// queue it up for processing
	// by the posting thread.

	public void connectionManagerCallback(ServiceMessage msg)
			throws JSONException {

		// Wraps the bus message so the transport thread receives it under the root category as
		// method connectionManagerCallback, with the original message as payload.
		SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
		payloadMessage.setCategory("/");
		payloadMessage.setMethod("connectionManagerCallback");
		payloadMessage.setPayload(msg);
		transportThread.postMessage(payloadMessage);

	}
	

	// when the contacts service calls back with an update, this method will
	// queue it up for processing
	// by the posting thread.

	public void contactUpdateCallback(ServiceMessage msg) throws JSONException {

		// Same hand-off as connectionManagerCallback, under the method name contactUpdateCallback.
		SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
		payloadMessage.setCategory("/");
		payloadMessage.setMethod("contactUpdateCallback");
		payloadMessage.setPayload(msg);
		transportThread.postMessage(payloadMessage);
	}

	
	//called when a restore starts
	public void restoreInitiated(ServiceMessage msg) {
		// Only sets the flag; isTelephonyReadyCallback checks it and skips outbox processing while
		// it is set.
		MessagingUtility.setRestoreInProgress(true);
	}

	//called when a restore has finished
	public void restoreCompleted(ServiceMessage msg) throws
	    ActiveRecordException, JSONException, LSException {
		
		// The reply is sent first, so a later exception in this method does not change what the
		// caller received.
		msg.respondTrue();
		
		// Clearing the flag lets telephony callbacks process the SMS outbox again.
		MessagingUtility.setRestoreInProgress(false);		

		//Add listeners etc to IMAccounts that have been restored 
		List<IMAccount> imAccounts = ActiveRecord.find(Sql.all(IMAccount.class));
		for(IMAccount account : imAccounts) {
			// A restored IM account is kept only if its template AccountType is enabled. Kept
			// accounts get the same empty-folder setup and outbox observer as in init.
			AccountType t = account.templateAccountType().get();
			if(t.isEnabled()) {
				logger.info("restoreCompleted - setting up IM account with id:" + account.getId());
	            if(account.getFolder().countAll() == 0) {
	            	Batch b = new Batch();
                    account.setupAccount(b);
                    b.execute();
	            }
	            RichMessagingFolder f = account.loadFolder("Messaging Outbox");
	            f.addObserver(this, folderObserverMessage);
			} else {
				//disabled accounts are removed
				logger.info("restoreCompleted - removing disabled IM account with id:" + account.getId());
				JSONObject o = new JSONObject();
				o.put("accountId", account.getIdAsString());
				// A disabled account is removed by sending removeAccount to this same service,
				// which hands it to the transport thread.
				sendMessage("luna://com.belraria.messaging/removeAccount", o.toString(), null);
			}
		}
		
		// Tells IMAccount observers to refresh after the restore changed the accounts.
		Database.notifyClassRefreshEvent(IMAccount.class);
		
		//finally, re-send the last availability selection
		MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
		int availability = prefs.getLastAvailabilitySelection();
		// The last availability is sent again, flagged fromRestore, unless it is an offline value.
		if(!BaseIMTransport.isAvailabilityOffline(availability)) {
			JSONObject o = new JSONObject();
			o.put("availability", availability);
			o.put("fromRestore", true);
			sendMessage("luna://com.belraria.messaging/setMyAvailability", o.toString(), null);
			logger.info("restoreCompleted - sent message to com.belraria.messaging/setMyAvailability");
		}
	}
	
	public void calledLoginToAccount(ServiceMessage msg) {
		
	}
	
	public void deviceConnectionClosedCallback(ServiceMessage msg) {

	}
	
	
	/**
	 * Builds one response holding the messaging prefs, MMS prefs and carrier messaging settings.
	 * When the carrier cannot be identified or its settings cannot be read, the built-in defaults
	 * are used.
	 */
	public void getAllMessagingPreferences(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		
		JSONObject response = new JSONObject();
		
		MessagingPrefs msgingPrefs = MessagingUtility.getMessagingPrefs();
		MmsPrefs mmsPrefs = MessagingUtility.getMMSPrefs();
		ActiveCarrierNetworkPrefs carrierPrefs = MessagingUtility.getCarrierPrefs();
		
		// carrier settings
		JSONObject messagingCarrierSettings = null;
		try {
			CarrierNetworkSettings settings = carrierPrefs.getCarrierNetworkSettings();
			messagingCarrierSettings = settings.getMessagingSettings();
			
		} catch (IllegalMccMncException e) {
			logger.fine("couldn't get carrier settings");
			messagingCarrierSettings = getDefaultCarrierNetworkSettings();

		} catch (UnknownMccMncException e) {
			logger.fine("couldn't get carrier settings");
			messagingCarrierSettings = getDefaultCarrierNetworkSettings();

		} catch (IOException e) {
			logger.fine("couldn't get carrier settings");
			messagingCarrierSettings = getDefaultCarrierNetworkSettings();			
		} 
		
		response.put("messagingPrefs", msgingPrefs);
		response.put("mmsPrefs", mmsPrefs);
		
		//Convert the MMS size limit from KB to bytes, reserving room for headers and SMIL
		if ( messagingCarrierSettings != null ) {
			// Works on a copy made through toString, so writing the converted limit never alters
			// the shared default object or the settings object it came from.
			messagingCarrierSettings = new JSONObject(messagingCarrierSettings.toString());
			long mmsMaxSizeAttach = messagingCarrierSettings.getLong("mmscMessageSizeLimit");
			if ( mmsMaxSizeAttach > 0 ) {
				// Converts KB to bytes after reserving room: a 300 KB limit becomes (300 - 20) *
				// 1024 = 286720 bytes. A limit of 0 or less is passed on unchanged.
				mmsMaxSizeAttach = (mmsMaxSizeAttach - MessagingService.KB_TO_RESERVE_FOR_HEADERS_AND_SMIL)*1024;
			}

			messagingCarrierSettings.remove("mmscMessageSizeLimit");
			messagingCarrierSettings.put("mmscMessageSizeLimit", mmsMaxSizeAttach);
			response.put("carrierSettings", messagingCarrierSettings);
		}
 
		msg.respond(response.toString());
	}
	
	
	/**
	 * Built once and cached in a static field, so later calls return the same object; a caller
	 * that changes values must copy it first.
	 */
	private static JSONObject getDefaultCarrierNetworkSettings() throws JSONException {

		if(defaultCarrierSettings == null) {
			defaultCarrierSettings = new JSONObject();
			defaultCarrierSettings.put("qOperatorLongName", "");
			defaultCarrierSettings.put("smsEmailGateway", "");
			defaultCarrierSettings.put("smsMessageSizeLimit", 160);				
			defaultCarrierSettings.put("smsHeaderSizeLimit", 0);				
			defaultCarrierSettings.put("isSmscNumberOnSimCard", false);
			defaultCarrierSettings.put("smscNumber", "");
			defaultCarrierSettings.put("smsValidityPeriod", "");
			defaultCarrierSettings.put("smsMaxPartsPerMessage", 1);
			defaultCarrierSettings.put("smsMaxRecipients", 10);
			defaultCarrierSettings.put("smsRequestDeliveryReceiptAvailable", false);
			defaultCarrierSettings.put("smsCanSendBlank", false);
			defaultCarrierSettings.put("smsEncoding", "");
			defaultCarrierSettings.put("smsTransportMethods", "");
			defaultCarrierSettings.put("smsNumberSecondsWaitForSegment", "");
			defaultCarrierSettings.put("useVodaphoneVoicemail", false);			
			defaultCarrierSettings.put("mmsApnId", "");				
			defaultCarrierSettings.put("mmscWapGateway", "");
			defaultCarrierSettings.put("mmscUrl", "");
			defaultCarrierSettings.put("mmscPortNumber", "");
			// Default MMS limit in KB; getMaxMmsAttachmentSize turns it into 300 - 20 = 280 KB for
			// attachments.
			defaultCarrierSettings.put("mmscMessageSizeLimit", 300);
			defaultCarrierSettings.put("mmsUaProf", "");
			defaultCarrierSettings.put("mmsMaxVideoSize", 295);
			defaultCarrierSettings.put("mmsDefaultPageDuration", "");
			defaultCarrierSettings.put("mmsMaxAudioSize", 295);				
			defaultCarrierSettings.put("mmsMaxPictureHeight", 1024);
			defaultCarrierSettings.put("mmsMaxPictureWidth", 1280);
			defaultCarrierSettings.put("mmsMaxRecipients", 20);
			defaultCarrierSettings.put("mmsProxy", "");
			defaultCarrierSettings.put("mmsUaString", "");
			defaultCarrierSettings.put("mmsAckMessageRead", false);
			defaultCarrierSettings.put("mmsEnableAutomaticDownloadWhenRoaming", false);				
			defaultCarrierSettings.put("mmsVersionNumber", "");
			defaultCarrierSettings.put("mmsCanSendBlank", false);
			defaultCarrierSettings.put("mmsCcBccSupported", false);
			defaultCarrierSettings.put("mmsIsPictureResolutionLimited", false);
			defaultCarrierSettings.put("mmsIsWavSupported", false);
			defaultCarrierSettings.put("mmsRequestDeliveryReceiptAvailable", false);
			defaultCarrierSettings.put("mmsAcknowledgeMsgReceipt", false);
		}
		
		return defaultCarrierSettings;
	}
	
	
	/**
	 * Stores the platformType string from the request; getString throws JSONException if the key
	 * is missing.
	 */
	public void setPlatformType(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
		JSONObject requestParams = msg.getJSONPayload();
		String platformType = requestParams.getString("platformType");
		
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		messagingPrefs.setPlatformType(platformType);
		messagingPrefs.update(new String[]{"platformType"});
		msg.respondTrue();		
	}
	
	
	/**
	 * Reports the firstUse flag kept in MessagingPrefs; setFirstUseToFalse clears it.
	 */
	public void isFirstUse(ServiceMessage msg) throws LSException, ActiveRecordException {
		
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		if(messagingPrefs.isFirstUseMode()) {
			msg.respond("{\"firstUse\": true}");
		}
		else {
			msg.respond("{\"firstUse\": false}");
		}
	}


	
	/*
	 * chat has chat.personId + chat.serviceName or chat.address
	 * use these to go to contactPoints.$.contactAssociation to find the person.
	 * returnVal is:
		{ "newPersonId": <personId> }
		or nothing if there is no match found (ie. chat.personId is still correct)
		If there is a match, updateChat:
		    chat.name ="pID" + personId
		    chat.firstName (person.firstName)
		    chat.lastName (person.lastName)
		    chat.pictureLocation (from person)
	 */
	public void fixChatWithBadPersonId(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		// serviceName chooses the lookup. A non-empty value means an IM name match; otherwise the
		// address is tried as a phone number only if PhoneNumber.isValid accepts it. An address
		// that is neither leaves match null and the response empty.
		JSONObject requestParams = msg.getJSONPayload();
		String chatThreadId = requestParams.getString("chatThreadId");
		Long personId = (Long)requestParams.getLong("personId");
		String chatAddress = requestParams.getString("chatAddress");
		String serviceName = requestParams.optString("serviceName");
		
		JSONObject jsonResponse = new JSONObject();
		List<Event> events = new ArrayList<Event>();
		Event event = null;
		
		// get the chat thread contact object
		ContactChatThread chat = ActiveRecord.findById(ContactChatThread.class, ActiveRecord.getIdAsLong(chatThreadId));
		
		// check this chat to see if it has address associated.  If it does, may need to fixup.
		Person p = null;
		Contact c = null;
		ContactPoint match = null;
		if (serviceName != null && !("".equals(serviceName))) {
			// it's an IM chat
			
			match = IMName.findIMMatch(serviceName, chatAddress);
		}
		else if (PhoneNumber.isValid(chatAddress)){ // It might be a phone number
			
			match  = PhoneNumber.findPhoneMatch(chatAddress);
		}
		if (match != null) {
			
			// A contact point with no contact association leaves the person null, which also
			// produces an empty response.
			c = match.getContactAssociation().get();
			if (c != null) {
				p = c.getPerson();
			}
		}
		if (p != null) {
			long newPersonId = p.getId();
			// Only a differing id rewrites the chat and returns newPersonId; for example, a
			// request with personId 12 whose match is person 40 gets newPersonId 40.
			if (newPersonId != personId) {
				// fix it
				if (chat != null) {
					// The chat name is rebuilt as pID followed by the new id, for example pID40,
					// along with the person's names and picture.
					chat.setName("pID" + newPersonId);
					chat.setFirstName(p.getFirstName());
					chat.setLastName(p.getLastName());
					chat.setPictureLocation(p.getPictureLoc());
					chat.update(new String[]{ "name", "firstName", "lastName", "pictureLocation" });
					
					// Observers are told the chat record changed through a record change event in
					// the list passed to notifyDatabaseEvents.
					event = Event.createRecordEvent(MessagingUtility.getDatabase(), Event.Type.CHANGED, ContactChatThread.class, chat.getId());
					event.setDescription("fixedOldPersonIdOnChat");
		            events.add(event);
					event = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "fixedOldPersonIdOnChat");
					Database.notifyDatabaseEvents(events);
				}
				
				// newPersonId is returned even when the chat record was not found, so the caller
				// still learns the matched person's id.
				jsonResponse.put("newPersonId", newPersonId); 
			}
		}
		msg.respond(jsonResponse.toString());
	}
	
	/**
	 * Clears the first-use flag in the messaging prefs and persists it.
	 */
	public void setFirstUseToFalse(ServiceMessage msg) throws LSException, ActiveRecordException {
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
    	messagingPrefs.setFirstUseMode(false);
		messagingPrefs.update(new String[] { "firstUseMode" });
		
		msg.respondTrue();
	}
	
	
	/**
	 * Builds the history list over chat slices, newest first, limited to chats whose totalCount is
	 * above 0 and, when a filter is given, to chats matching the name search.
	 */
	public String getChatsForHistoryView(ServiceMessage msg)
			throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String filter = requestParams.optString("filter");
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>(); 
		
		// With a filter, the name-search clause and its parameters come first and end in AND, so
		// the totalCount clause can always be appended last.
		if (filter != null && filter.length() > 0) {
			
    		ContactQueryHelper.appendWhereForNameSearch(queryBuilder, params, filter);
    		queryBuilder.append(" AND ");
    	}
		
		SqlFind<ActiveRecordSlice> query = Sql.all(ContactChatThread.class).
							slices(new Object[] {"name", "availability", "firstName",
												 "lastName", "flags", "summary",
												 "pictureLocation", "imAvatarLocation", "unreadCount",
												 "chatTimeStamp", "chatAddress"}).
							orderBy("chatTimeStamp DESC");
		if (params.size() > 0) {
			// 0 is added last to fill the final placeholder; a filter gives the clause "<name
			// clause> AND totalCount > ?" with parameters [name parameters..., 0].
			params.add(0);
			query.where(queryBuilder.toString() + "totalCount > ?", params.toArray());
		}
		else {
			query.where("totalCount > ?", new Object[] {0});
		}
		
		// Returns whatever doListQueryNew returns for this query and message.
		return doListQueryNew(msg, query, 0);
		
	}
	
	/**
	 * Picks a chat by its position in a list of all chat slices that has no orderBy, so the
	 * position follows the database's return order. The chat is marked beingRemoved; an index at
	 * or beyond the list size changes nothing and still answers true.
	 */
	public void hideChat(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		
		JSONObject payload = msg.getJSONPayload();
		int index = payload.optInt("index", 0);
		
		SqlFind<ActiveRecordSlice> query = Sql.all(ContactChatThread.class)
							.slices(new Object[] {"flags"});
		List<ActiveRecordSlice> list = ActiveRecord.find(query);
		
		if (list.size() > index) {
			ActiveRecordSlice slice = list.get(index);
			
			long id = slice.getId();
			
			ContactChatThread chat = ActiveRecord.findById(ContactChatThread.class, id);
			chat.setBeingRemoved(true);
			chat.update(new String[] {"flags" });
		}
		
		msg.respondTrue();
	}
	
	/**
	 * Selects the chats whose flags have this bit set and clears it through
	 * setBeingRemoved(false), writing only the flags column. init calls this at startup, and the
	 * public overload exposes it on the bus.
	 */
	private void makeAllChatsVisible() throws ActiveRecordException {
		logger.finest("++++makeAllChatsVisible");
		SqlFind<ContactChatThread> query = Sql.all(ContactChatThread.class)
							.where("(flags & 134217728) != 0", new Object[0]); 
		List<ContactChatThread> hiddenChatThreads = ActiveRecord.find(query);
		for (ContactChatThread hiddenChatThread : hiddenChatThreads) {
			logger.warning( "hidden chat found, clearing beingRemoved bit");
			hiddenChatThread.setBeingRemoved(false);
			hiddenChatThread.update(new String[] {"flags" });
		}
	}
	
	public void makeAllChatsVisible(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		makeAllChatsVisible();
		msg.respondTrue();
	}
	
	
	/**
	 * Both ids are required: a missing personId or contactPointId is an invalid-parameter error,
	 * while ids that match no record get chatThreadId 0 instead of an error.
	 */
	public void getChatId(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String personId = requestParams.getString("personId");
		
		String contactPointId = requestParams.optString("contactPointId");
		
		if (personId == null || personId.equals("")) {
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid personId");
			return;
		}
		
		Person person =ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(personId));
		
		ContactPoint contactPoint = null;
		
		if (contactPointId == null || contactPointId.equals("")) {
			
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid contactPointId");
			return;
		} else {
			
			contactPoint = ActiveRecord.findById(ContactPoint.class, ActiveRecord.getIdAsLong(contactPointId));
			if (contactPoint == null || person == null) {
				
				msg.respond("{\"chatThreadId\":\"0\"}");
				return;
			}
		}
		
		// The contact chat of the returned pair is the one whose id is sent back, as a JSON string
		// value.
		ContactChatThread.ContactChatAddressChatPair pair = ContactChatThread.findOrCreateAllThreads(contactPoint, person);
		msg.respond("{\"chatThreadId\":" + "\"" + pair.contactChat.getId() + "\"}");			
		return;
	}
	
	/**
	 * Builds an in-memory contact point for the address and finds or creates its chat with no
	 * person. A non-empty serviceName gives an IM name, a valid email gives an email address, and
	 * anything else is taken as a phone number.
	 */
	public void createChatForAddress(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String address = requestParams.getString("address");
		String serviceName = requestParams.optString("serviceName", null);
		
		if (address == null || address.equals("")) {
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid address");
			return;
		}
		
		ContactPoint p = null;
		if (serviceName != null && !(serviceName.equals(""))) {
			p = new IMName();
			p.setValue(address);
			p.setServiceName(serviceName);
		}
		else if (EmailAddress.isValid(address)) {
			
			p= new EmailAddress();
			p.setValue(address);
		} else { // assume it's a phone number
			
			p = new PhoneNumber();
			p.setValue(address);
		}
		
		ContactChatThread.ContactChatAddressChatPair pair = ContactChatThread.findOrCreateAllThreads(p, null/*person*/);
		msg.respond("{\"chatThreadId\":" + "\"" + pair.contactChat.getId() + "\"}");			
		return;
	}
	
	/**
	 * Lists group names grouped by name, invitation groups first; isGroupCollapsed is selected but
	 * passed to doListQuery among the fields to ignore.
	 */
	@Deprecated
	public void getGroups(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SqlFind<ActiveRecordSlice> query = Sql.all(IMGroup.class).
							slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"}).
							groupBy("groupName").
							orderBy("isInvitationGroup DESC" + ", " + "groupName ASC");
					
		ArrayList<String> ignoreFields = new ArrayList<String>();
		ignoreFields.add("isGroupCollapsed");
		doListQuery(msg, query, null, ignoreFields, null, 0);
		
	}
	
	/**
	 * Lists the offline group row together with the groups that have at least one chat with
	 * availability below 4. Rows are grouped by name, with invitation groups first and then names
	 * in lowercase order.
	 */
	public void getGroupsWithChats(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// the outer union is so we can make sure the special Offline group is always there
		SqlFind<ActiveRecordSlice> query = Sql.union(Sql.all(IMGroup.class).
				where("groupName = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"}).
				slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"}),
				
				Sql.join(Sql.all(ContactChatThread.class).
						slices(new Object[] {}). 
						where("availability < ?", new Object[] {4}),
						
						Sql.all(IMGroup.class).							
								slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"})
								).groupBy("groupName")).
				orderBy("isInvitationGroup DESC" + ", " + "groupNameLowerCase ASC");
		
		doListQueryNew(msg, query, 0);
	}
	
	public void isOfflineGroupCollapsed(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		ActiveRecordSlice offlineGroupSlice =
				ActiveRecord.findFirst(Sql.all(IMGroup.class).
				where("groupName = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"}).
				slices(new Object[] {"isGroupCollapsed"}));
		
		// A null stored value counts as expanded, so the response reads false.
		Boolean isCollapsed = (Boolean)offlineGroupSlice.getField("isGroupCollapsed");
		if (isCollapsed == null) {
			isCollapsed = false;
		}
		
		msg.respond("{\"isCollapsed\":" + isCollapsed + "}");
	}
	
	/**
	 * Follows the account to its folder's first IMGroupList and then to that list's groups; either
	 * missing link is an invalid-parameter error.
	 */
	public void getGroupsForAccount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams.getString("accountId");
		IMAccount account = ActiveRecord.findById(IMAccount.class, ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			msg.respondError("ErrorGenericInvalidParameter", "accountId is invalid");
			return;
		}
		
		IMGroupList groupList = ActiveRecord.findFirst(account.getFolder().sqlAll(IMGroupList.class));
		if (groupList == null) {
			msg.respondError("ErrorGenericInvalidParameter", "No IMGroupList was associated to the account");
			return;
		}
		
		// Regular groups sort before invitation groups here (ASC), the reverse of getGroups and
		// getGroupsWithChats.
		SqlFind<ActiveRecordSlice> query = groupList.getIMGroups().sqlAll().
					slices(new Object[] { "groupName", "isInvitationGroup" }).
					orderBy("isInvitationGroup ASC, " + "groupName ASC");
		
		doListQueryNew(msg, query, 0);
	}
	
	/**
	 * The helper is created once and reused; it supplies both the query and the classesToObserve
	 * passed with it.
	 */
	public void getBuddyList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {	
		if (buddyListQueryHelper == null) {
			buddyListQueryHelper = new BuddyListQueryHelper();
		}
		
		doListQueryNew(msg, Database.getDatabase(), buddyListQueryHelper, buddyListQueryHelper.classesToObserve, 0);
	}
	
	/**
	 * Uses the same helper as getBuddyList but answers with the size instead of the rows.
	 */
	public void getBuddyListCount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		if (buddyListQueryHelper == null) {
			buddyListQueryHelper = new BuddyListQueryHelper();
		}
		
		doSizeQuery(msg, Database.getDatabase(), buddyListQueryHelper);
	}
	
	/**
	 * Same pattern as getBuddyList, using the history view helper for the conversation list.
	 */
	public void getConversationList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {	
		if (historyViewQueryHelper == null) {
			historyViewQueryHelper = new HistoryViewQueryHelper();
		}
		
		doListQueryNew(msg, Database.getDatabase(), historyViewQueryHelper, historyViewQueryHelper.classesToObserve, 0);
	}
	
	/**
	 * Answers with the size of the conversation list built by the shared history view helper.
	 */
	public void getConversationCount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		if (historyViewQueryHelper == null) {
			historyViewQueryHelper = new HistoryViewQueryHelper();
		}
		
		doSizeQuery(msg, Database.getDatabase(), historyViewQueryHelper);
	}
	
	/**
	 * Collapses every group whose lowercase name matches, or the offline group when offlineGroup
	 * is true. Only groups not yet collapsed are written, all in one Batch executed once.
	 */
	public void collapseGroup(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String groupName = requestParams.optString("groupNameLowerCase", null);
		boolean offlineGroup = requestParams.optBoolean("offlineGroup", false);
		
		List<IMGroup> groups = null;
		if (offlineGroup) {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"})
					);
		} else {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {groupName})
					);
		}
		
		Batch b = new Batch();
		for (IMGroup group : groups) {
			if (!group.isGroupCollapsed()){
				group.setGroupCollapsed(true);
				group.update(b, new String[] {"isGroupCollapsed"});
			}
		}
		b.execute();
		
		msg.respondTrue();
	}
	
	/**
	 * Mirror of collapseGroup: clears the collapsed flag on matching groups that have it set, in
	 * one Batch.
	 */
	public void expandGroup(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String groupName = requestParams.optString("groupNameLowerCase", null);
		boolean offlineGroup = requestParams.optBoolean("offlineGroup", false);
		
		List<IMGroup> groups = null;
		if (offlineGroup) {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"})
					);
		} else {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {groupName})
					);
		}

		Batch b = new Batch();
		for (IMGroup group : groups) {
			if (group.isGroupCollapsed()){
				group.setGroupCollapsed(false);
				group.update(b, new String[] {"isGroupCollapsed"});
			}
		}
		b.execute();

		msg.respondTrue();
	}
	
	/**
	 * Reposted unchanged to the transport thread under the root category; this method sends no
	 * response itself.
	 */
	public void setMyCustomMessage(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	/**
	 * Same hand-off to the transport thread as setMyCustomMessage.
	 */
	public void logout(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	/**
	 * Same hand-off to the transport thread; restoreCompleted also reaches this method through the
	 * bus.
	 */
	public void setMyAvailability(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	/**
	 * Lists a chat's messages oldest first by device timestamp, returning the listed columns as
	 * slices tied to the chat id.
	 */
	@Deprecated
	public void messageList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		
		ContactChatThread chat = ActiveRecord.findById(ContactChatThread.class, ActiveRecord.getIdAsLong(chatId));
		if (chat == null) {
			msg.respondError("ErrorGenericInvalidParameter", "chatThreadId is invalid");
			return;
		}
		SqlFind<ActiveRecordSlice> query = 
				chat.getMessages().sqlAll().
					orderBy("deviceTimeStamp ASC").
					slices(new Object[] {"deviceTimeStamp", "status", "statusErrorCode",
										  "timeStamp", "flags", "summary",
										  "messageText", "messageType", "messageServiceName",
										  "priority", "callbackNumber", "fromAddress"});
		doAssociationQueryNew(msg, query, chatId, 0);
	}
	
	/**
	 * Reuses one ChatViewQueryHelper for all chats and points it at this request's chat id before
	 * querying; the chat id also names the association for the list.
	 */
	public void newMessageList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		
		if (chatQueryHelper == null) {
			chatQueryHelper = new ChatViewQueryHelper(chatId);
		} else {
			chatQueryHelper.setChatId(chatId);
		}
		
		doAssociationQueryNew(msg, Database.getDatabase(), chatQueryHelper, chatId, chatQueryHelper.classesToObserve);
	}
	
	/**
	 * Same shared helper as newMessageList, answering with the number of messages instead of the
	 * rows.
	 */
	public void newMessageListCount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		
		if (chatQueryHelper == null) {
			chatQueryHelper = new ChatViewQueryHelper(chatId);
		} else {
			chatQueryHelper.setChatId(chatId);
		}

		doSizeQuery(msg, Database.getDatabase(), chatQueryHelper);
	}
	
	/**
	 * The message flags choose which recipients to list: an outgoing message lists its to, cc and
	 * bcc recipients, an incoming one its from recipient.
	 */
	public void getMessageErrorInfo(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String msgId = requestParams.getString("messageId");
		int flags = requestParams.getInt("flags");
		
		StringBuilder where = new StringBuilder(128);
		List<Object> parameters = new ArrayList<Object>();
		if (Message.isOutgoing(flags)) {
			where.append("(role = ? OR role = ? OR role = ?)");
			parameters.add(Message.ROLE_TO);
			parameters.add(Message.ROLE_CC);
			parameters.add(Message.ROLE_BCC);
		} else {
			where.append("role = ?");
			parameters.add(Message.ROLE_FROM);
		}
		where.append(" AND " + Sql.whereIs(Recipient.messageRelationship, ActiveRecord.getIdAsLong(msgId)));
		
		// For an outgoing message the where reads "(role = ? OR role = ? OR role = ?) AND <message
		// match>", with the three role parameters in that order, so the AND applies to all three
		// roles.
		doAssociationQueryNew(msg, Sql.all(RichMessageRecipient.class).where(where.toString(), parameters.toArray()), msgId, 0);
	}
	
	/**
	 * Lists the message's parts in partNumber order; an unknown messageId is an invalid-parameter
	 * error.
	 */
	public void getAttachments(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
			
		JSONObject requestParams = msg.getJSONPayload();
		String messageId = requestParams.getString("messageId");
		
		RichMessage message = ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
		if (message == null) {
			msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
			return;
		}

		SqlFind<ActiveRecordSlice> query = message.parts.sqlAll().
					slices(new Object[] { "location", "mimeType", "uri",
										  "displayName", "size", "status",
										  "partText"}).
					orderBy("partNumber");
		doAssociationQueryNew(msg, query, messageId, 0);		
	}
	
	/**
	 * Copies an MMS attachment file into the user-visible Messaging folder. It refuses files
	 * outside the MMS folder and does not overwrite an existing file.
	 */
	public void saveAttachment(ServiceMessage msg) throws JSONException, LSException, IOException {
		JSONObject requestParams = msg.getJSONPayload();
		String uri = requestParams.getString("uri");
		File from = new File(uri);
		String filename = from.getName();
		// A name without any dot gets .jpg added: part1 becomes part1.jpg, while photo.png is kept
		// as it is.
		if (filename.indexOf('.') == -1) {
			filename = filename + ".jpg";
		}
		logger.warning( "SaveAttachment - filename: " + filename);
	
		if (filename == null || filename.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "badly formed uri - must include filename after the final \'/\'");
		}
		
		// The source must resolve inside the MMS attachment folder; anything else is refused as
		// not an attachment.
		if (!isInMmsFolder(from)) {
			msg.respondError("ErrorMessagingFileNotSaved", "not an attachment");
			return;
		}
		
		String massStoragePath = null;
		if (!(ConfigRoot.isHosted())) {
			massStoragePath = "/media/internal/Messaging/";
		} else {
			massStoragePath = "Messaging/";
		}
		File dir = new File(massStoragePath);
		// Missing folders are created; if that fails, the request is answered as not saved.
		if (!(dir.exists())) {
			boolean ret = dir.mkdirs();
			if (!ret) {
				msg.respondError("ErrorMessagingFileNotSaved", "could not create parent directories");
				return;
			}
		}
		String massStorageFilename = massStoragePath + filename;
		File f = new File(massStorageFilename);
		// On a name clash, the current time in milliseconds is put in front of the name; if that
		// name also exists, the save fails instead of overwriting.
		if (f.exists()) {
			massStorageFilename = massStoragePath + System.currentTimeMillis() + filename;
			f = new File(massStorageFilename);
			if (f.exists()) {
				msg.respondError("ErrorMessagingFileNotSaved", "a file by this name already exists! filename: " + massStorageFilename);
				return;
			}
		}
		
		RichMessage.copyfile(from, f);
		logger.warning( "SaveAttachment - done copying file ");
		msg.respondTrue();	
	}
	
	/**
	 * Whether the file lies in the folder that holds the MMS message files and their attachments.
	 */
	private static boolean isInMmsFolder(File file) throws IOException {
		String folder = ConfigRoot.isHosted() ? "Apps/com.belraria.messaging/Mms/" : "/media/internal/.attachments/mms/";
		// Canonical paths resolve dot segments and links before comparing, so a path such as
		// folder/../x fails the test. The added separator keeps a sibling folder whose name only
		// starts with the same text from matching.
		return file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
	}
	
	/**
	 * Returns the text of an MMS message file after checking that it exists and lies inside the
	 * MMS folder.
	 */
	public void getMmsMessage(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject requestParams = msg.getJSONPayload();
		String messagePath = requestParams.getString("messagePath");
		File message = new File(messagePath);
		
		if (!message.exists() || !isInMmsFolder(message)) {
			msg.respondError("ErrorGenericInvalidParameter", "Mms Message Path is invalid: " + messagePath);
			return;
		}
		
		StringBuilder content = new StringBuilder();
		
		BufferedReader messageIn = new BufferedReader(new FileReader(message));
		try {
			String line = null; // not declared within while loop
			// Every line, including the last, is followed by the platform line separator, so the
			// file's own line endings are replaced and the text always ends with a separator.
			while (( line = messageIn.readLine()) != null) {
				content.append(line);
				content.append(System.getProperty("line.separator"));
			}
		} finally {
			// Closing in finally releases the reader even when a read fails.
			messageIn.close();
		}

		JSONObject returnVal = new JSONObject();
		returnVal.put("messageText", content.toString());
		
		msg.respond(returnVal.toString());
	}
	
	public void getChatThread(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		
		doRecordQuery(msg, ContactChatThread.class, chatId);
	}
	
	public void setReminder(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String id = requestParams.optString("id", null);
		
		Person person = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
		person.setReminder("Dude you're the man");
		person.update(new String[] {"reminder"});
		msg.respondTrue();
	}

	/**
	 * Sends text and an optional attachment from an existing chat. For IM it first picks the
	 * sending account: one that has the recipient as a buddy, or else the most recently logged-in
	 * account of that service. Having no account at all is an error.
	 */
	public void sendMessageFromChat(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {

		JSONObject requestParams = msg.getJSONPayload();
		String recipient = requestParams.getString("recipient");
		String messageText = requestParams.getString("messageText");
		String chatId = requestParams.getString("chatThreadId");
		String contactPointId =requestParams.optString("contactPointId");
		String serviceName =requestParams.optString("serviceName",null);

		String attachment = null;
		String summary = null;
		String transcodeJsonStr = null;

		attachment =requestParams.optString("attachment",null);
		summary =requestParams.optString("summary",null);

		boolean deleteAttachmentWhenDone = requestParams.optBoolean("deleteAttachmentWhenDone", false);
		// transcodeParams is optional; when it is absent, getJSONObject throws and
		// transcodeJsonStr stays null.
		try {
			JSONObject transcodeParams = requestParams.getJSONObject("transcodeParams");

			transcodeJsonStr = transcodeParams.toString();
		} catch (JSONException e) {}

		if (deleteAttachmentWhenDone)
			logger.finest("delete this attachment when done");

		int transientMsgType = requestParams.optInt("transientMsgType", -1);

		logger.finer("serviceName " + serviceName);

		IMAccount fromAccount = null;
		boolean sendToNonBuddy = false;

		// The literal string null is treated the same as a missing serviceName; such a request
		// skips the IM account lookup.
		if(serviceName != null && !serviceName.equals("") && !"null".equals(serviceName)){
			//find the IMAccount that corresponds to the IMAddress and serviceName
			IMAddress im = null;
			//First attempt to find it by the contact point id
			if(contactPointId != null && !contactPointId.equals("") && !contactPointId.equals("null")){
				// A contact point id that matches nothing falls back to a buddy lookup by
				// recipient and service.
				im = IMAddress.findById(IMAddress.class, IMAddress.getIdAsLong(contactPointId));
				if(im == null)// if the contact point id was incorrect, go to plan b and find it using the address and domain.
					im = IMAddress.findBuddy(recipient, serviceName);
			}
			else
				im = IMAddress.findBuddy(recipient, serviceName);
			if( im != null){
				// A buddy may belong to several accounts; findFirst takes whichever account the
				// join returns first.
				fromAccount = (IMAccount)IMAccount.findFirst(Sql.join(Sql.join(Sql.all(Account.class),Sql.all(IMGroupList.class)),im.getIMGroupAssociation().sqlAll()));//find an account that actually has this buddy, there may be more than one, so just pick one
			}

			if(fromAccount == null){
				//we didn't find an actual account matching the buddy in the DB so just find an account with this IM account and we will send it to that buddy, but not as an invitation
				fromAccount = IMAccount.findFirst(Sql.all(IMAccount.class).where("accountDomain = ?", serviceName).orderBy("lastLoggedInDate DESC"));
				// sendToNonBuddy is set only when the fallback account reports that its buddies
				// exist in the database.
				if(fromAccount != null && fromAccount.getAccountBuddiesExistInDB() ){
					sendToNonBuddy = true;
				}
			}
			if(fromAccount == null){
				msg.respondError("ErrorMessagingNoImAccountExists", "The IM account has not been configured by the user");
				return;
			}
		}
		else
		{
			logger.finer("no service name");
		}
		// The chat is checked after the account, so a missing IM account is the error reported
		// first.
		ContactChatThread chatToSendFrom = ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatId));

		if (chatToSendFrom == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"The chatThreadId is not valid");
			return;
		}

		List<String> attachmentList = new ArrayList<String>();

		if ((attachment != null))
			attachmentList.add(attachment);

		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		// fromAccount stays null for non-IM sends. The account, recipient, chat, text, attachments
		// and transcode settings are all handed to MessagingUtility.sendFromChat.
		MessagingUtility.sendFromChat(fromAccount,	sendToNonBuddy, recipient, false, chatToSendFrom, messageText, summary,
				attachmentList, messagingPrefs,
				transientMsgType,deleteAttachmentWhenDone, transcodeJsonStr);
		msg.respondTrue();
	}

	/**
	 * When the compose screen exits, we may want to preserve the in-progress
	 * message
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 */
	public void saveComposeAsDraft(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		// Saves the compose state as a new RichMessage marked with extraDetails compose-draft. The
		// recipient JSON array string goes into the MMS-to field and the attachment path into the
		// content-location field, which restoreComposeFromDraft reads back.
		JSONObject requestParams = msg.getJSONPayload();
		String recipients = requestParams
		.optString("recipientJSONArray");
		String messageText = requestParams
		.optString("messageText");
		String attachment = null;
		String summary = null;
		attachment =requestParams.optString("attachment",null);
		summary =requestParams.optString("summary",null);

		RichMessage imMessage = new RichMessage(
				"IM");
		imMessage.setExtraDetails("compose-draft");
		imMessage.setOutgoing(true);
		imMessage.setRead(true);
		imMessage.setMmsTo(recipients);
		imMessage.setMessageText(messageText);
		imMessage.setSummary(summary);

		imMessage.setMmsContentLocation(attachment);
		// Each call saves another record; restoreComposeFromDraft reads only the first one it
		// finds.
		imMessage.save();

		msg.respondTrue();

	}

	/**
	 * Restore the message, if any, that was saved when the compose screen was
	 * exited
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 */
	@SuppressWarnings("deprecation")
	public void restoreComposeFromDraft(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// Finds a draft by its compose-draft marker; with none, the response holds only
		// returnValue true.
		SqlFind<RichMessage> sql = Sql.all(RichMessage.class).where("extraDetails = ?","compose-draft");
		RichMessage imMessage = ActiveRecord.findFirst(sql);
		JSONObject returnVal = new JSONObject();
		returnVal.put("returnValue", true);
		if(imMessage != null){
			String recipString = imMessage.getMmsTo();
			if (recipString != null && recipString.length() > 0){
				// The stored recipients string is parsed back into a JSON array; an empty or
				// missing string adds no key.
				JSONArray recips = new JSONArray(recipString);
				returnVal.put("recipientJSONArray",recips);
			}
			returnVal.put("messageText", imMessage.getMessageText());
			String attachmentUri = imMessage.getMmsContentLocation();
			if (attachmentUri != null && attachmentUri.length() > 0) {
				// The attachment is returned only if its file still exists.
				File f = new File(attachmentUri);
				if(f.exists()){
					returnVal.put("attachment", attachmentUri);
				}
			}
			returnVal.put("summary", imMessage.getSummary());
			// The draft is deleted once it has been read, so it is restored at most once.
			imMessage.delete();//remove temp message
		}
		msg.respond(returnVal.toString());
	}

	@SuppressWarnings("deprecation")
	public void sendMessageFromCompose(ServiceMessage msg)throws JSONException, ActiveRecordException, LSException {
		// Parses the recipient JSON array into three lists aligned by index (address, service
		// name, person or null) and sends to all of them. A single resulting chat is returned;
		// otherwise isMultiple is true.
		JSONObject requestParams = msg.getJSONPayload();
		String response = requestParams.getString("recipientJSONArray");
		String messageText = requestParams.getString("messageText");

		String attachment = null;
		String summary = null;
		String transcodeJsonStr = null;

		attachment = requestParams.optString("attachment", null);
		summary = requestParams.optString("summary", null);

		boolean deleteAttachmentWhenDone = requestParams.optBoolean("deleteAttachmentWhenDone", false);
		try {
			JSONObject transcodeParams = requestParams.getJSONObject("transcodeParams");

			transcodeJsonStr = transcodeParams.toString();
		} catch (JSONException e) {
		}

		if (deleteAttachmentWhenDone)
			logger.finest("deleteAttachmentWhenDone");

		List<String> addressList = new ArrayList<String>();
		List<String> serviceNames = new ArrayList<String>();
		List<Person> personMatches = new ArrayList<Person>();

		JSONArray recipientList = new JSONArray(response);
		for (int i = 0; i < recipientList.length(); i++) {
			JSONObject recipient = recipientList.getJSONObject(i);
			String serviceName = recipient.optString("serviceName");
			String value = recipient.getString("value");

			// Duplicate addresses are dropped and the first is kept: values A, B, A give entries
			// for A and B only, with A's service name and person taken from its first entry.
			if (!addressList.contains(value)) {
				addressList.add(value);
				serviceNames.add(serviceName);

				String personId = recipient.optString("personId", null);

				// A missing or empty personId adds null, so the three lists stay aligned by index.
				if(personId != null && !personId.equals(""))
				personMatches.add(Person.findById(Person.class,
						ActiveRecord.getIdAsLong(personId)));
				else{
					personMatches.add(null);
				}
			}
		}

		List<String> attachmentList = new ArrayList<String>();

		if ((attachment != null))
			attachmentList.add(attachment);

		ContactChatThread chat = MessagingUtility.sendFromCompose(addressList,
				serviceNames,
				personMatches,
				messageText, summary, attachmentList,deleteAttachmentWhenDone, transcodeJsonStr);

		JSONObject returnVal = new JSONObject();
		// A null chat from sendFromCompose is reported as isMultiple true without a chat id.
		if (chat != null) {
			returnVal.put("isMultiple", false);
			returnVal.put("chatThreadId", chat.getId());

		} else {
			// you gave us multiple recipients. We don't support animating to
			// that right now.
			returnVal.put("isMultiple", true);
		}
		msg.respond(returnVal.toString());
	}

	/**
	 * Returns true if there is an IMAccount that is online. Right now this is
	 * only called from the app launch dispatcher, so it throws an exception if
	 * it doesn't work for some reason.
	 */
	public void isLoggedIn(ServiceMessage msg) throws Exception {
		SqlFind<IMAccount> sql = Sql.all(IMAccount.class).where("lastLoggedInDate > ?",0);

		if(ActiveRecord.count(sql) > 0)
			msg.respondTrue();
		else
			msg.respond("{'returnValue':true}");


	}

	/**
	 * Mark chat threads when user opens the chat thread
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 */
	public void setChatToReadAndSetDraftText(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException {
		// Marks the chat and each of its address chats as read with zero unread, stores the draft
		// text, clears the three transient flags, and can delete transient messages. An unknown
		// chat id returns without sending any response.
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		String draftText = requestParams.getString("draftText");
		boolean deleteTransientMessages = requestParams.optBoolean("deleteTransientMessages", false);
		ContactChatThread chat = ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatId));
		if (chat == null)
			return;

		chat.setRead(true);
		chat.setDraftText(draftText);
		chat.setUnreadCount(0);
		chat.setTransientAvailable(false);
		chat.setTransientBusy(false);
		chat.setTransientOffline(false);
		chat.update(new String[] { "flags", "draftText", "unreadCount" });
		List<AddressChatThread> addrChats = chat.getAddressChatAssociation()
		.findAll();
		for (AddressChatThread addrChat : addrChats) {
			addrChat.setRead(true);
			addrChat.setUnreadCount(0);
			addrChat.update(new String[] { "flags", "unreadCount" });
		}
		Event e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "markChatUnread");
		Database.notifyDatabaseEvent(e);// only fire the refresh event if it reads the chat

		if(deleteTransientMessages){
			List<RichMessage> messages = ActiveRecord.find(chat.getMessages().sqlAll()
					.where("(flags & 8388608) != 0 OR (flags & 16777216) != 0 OR (flags & 33554432) != 0")); //get all transient messages and delete them
			for (RichMessage richMessage : messages) {
				richMessage.delete();
			}
		}

		msg.respondTrue();
	}

	/**
	 * Get list of all of the set accounts on the phone
	 *
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws ActiveRecordException
	 * @throws LSException
	 *
	 */
	public void getAccountList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, InstantiationException, ClassNotFoundException {
		// Joins IM accounts with their account types, aliases each column to its response key, and
		// leaves out accounts hidden from the accounts app.
		Column acctId = Column.create("Account.id", String.class).alias("accountId");
		Column enabled = Column.create("Account.enabled", boolean.class).alias("enabled");
		Column login =  Column.create("Account.username", String.class).alias("username");
		Column tag = Column.create("Account.accountTag", String.class).alias("accountTag");
		Column name = Column.create("Account.name", String.class).alias("accountDisplayName");
		Column isLoggedIn = Column.create("Account.isLoggedIn", boolean.class).alias("isLoggedIn");
		Column availability = Column.create("Account.availability", int.class).alias("availability");
		Column customMessage = Column.create("Account.customMessage", String.class).alias("customMessage");
		Column icons = Column.create("Account.accountSpecificIcons", String.class).alias("icons");
		Column domain = Column.create("AccountType.domain", String.class).alias("domain");
		Column isCrud = Column.create("AccountType.isCrudAccount", boolean.class).alias("isCrudAccount");
		Column acctTypeName = Column.create("AccountType.name", String.class).alias("name");
		SqlFind<ActiveRecordSlice> query = Sql.join(Sql.allAs(IMAccount.class,"Account").slices(acctId,enabled,login,tag,name,icons,isLoggedIn,availability,customMessage),
				Sql.allAs(AccountType.class, "AccountType").slices(acctTypeName,domain,isCrud)).
				where("hiddenFromAccountsApp = ? ", "0");
		doListQueryNew(msg, query,0);
	}

	/**
	 * Lists enabled, user-creatable account types that offer the IM service type. Each type for
	 * which MessagingUtility does not allow another account is marked disabled true.
	 */
	public void getAllAccountTypesForIM(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {

		StringBuilder serviceTypeWhere= new StringBuilder(24);
		List<String> serviceTypeWhereParams = new ArrayList<String>();

		serviceTypeWhere.append("serviceType = ?");
		serviceTypeWhereParams.add("IM");


		Column domain = Column.create("domain", String.class).alias("domain");
		Column acctTypeIcons = Column.create("icons", String.class).alias("icons");
		Column name = Column.create("name", String.class).alias("name");
		Column iconClass = Column.create("iconClass", String.class).alias("iconClass");
		SqlFind<ActiveRecordSlice> part1 = Sql.all(AccountType.class).slices(name,domain,acctTypeIcons,iconClass);
		part1 = part1.where("acctTypeEnabled = ? AND isUserCreatable = ?",  true, true);
		SqlFind<ActiveRecordSlice> query = Sql.join(part1,
				Sql.all(AccountTypeService.class).where(serviceTypeWhere.toString(), serviceTypeWhereParams.toArray()));

		List<ActiveRecordSlice> slices = ActiveRecord.find(query);

		//note: adding the "disabled" property to the slices here makes the returned object different than how slices is used in other APIs
		for (ActiveRecordSlice activeRecordSlice : slices) {
			String d = activeRecordSlice.getProperty("domain").toString();
			if(!MessagingUtility.isOkToCreateMultipleAccount(d))
				activeRecordSlice.setProperty("disabled", true);
		}
		msg.respond("{\"list\":" + slices.toString() + "}");
	}

	public void getOnlineTransports(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException,
	InstantiationException, ClassNotFoundException {
		// Lists the domain and username of every IM account whose isLoggedIn is true.
		SqlFind<ActiveRecordSlice> query = Sql.all(IMAccount.class).slices("accountDomain","username").
										where("isLoggedIn = ?",true);

		doListQueryNew(msg, query, 0); // new way of doing it with no records
														// per page
	}

	/**
	 * Register a new account on a transport.
	 */
	public void createAccountAndLogin(ServiceMessage msg) {
		// Handed to the transport thread under the root category; the response comes from there,
		// not from this method.
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	/**
	 * Test the fields for an account and log in.
	 * If successful, the account will be created and logged in.
	 */
	public void authenticateAccount(ServiceMessage msg) {
		// Same hand-off to the transport thread as createAccountAndLogin.
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	public void taskSchedulerCallbackLoginToAccount(ServiceMessage msg)
	throws JSONException {
		JSONObject requestParams = msg.getJSONPayload();
		logger.fine("taskSchedulerCallbackLoginToAccount:: " + requestParams.toString());
	}


	/**
	 * Same hand-off to the transport thread.
	 */
	public void loginToAccount(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	/**
	 * Change your own availability (available, busy, offline) or your custom message (big headline message)
	 *
	 * @param msg
	 */
	public void setMyAvailabilityOnIndividualAccount(SimpleMessage<MessagingUtility.LoginRequestJson> msg) {
		// Unlike the other hand-offs, this takes an already built SimpleMessage with a login
		// request payload and posts it as it is.
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}


	/**
	 * Same hand-off to the transport thread.
	 */
	public void updateAccountPassword(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}


	/**
	 * Same hand-off; restoreCompleted also uses it to remove disabled accounts.
	 */
	public void removeAccount(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	/**
	 * Marks the chat beingRemoved, answers at once and deletes its messages on the executor. A
	 * second request while the flag is set just answers true; an unknown id is an
	 * invalid-parameter error.
	 */
	public void deleteChatThread(final ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {

		JSONObject requestParams = msg.getJSONPayload();

		String chatThreadId = requestParams.getString("chatThreadId");
		final ContactChatThread chat = ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId));
		if (chat != null) {

			if(chat.isBeingRemoved()) {
				msg.respondTrue();
				return;
			}

			chat.setBeingRemoved(true);
			// The flag is stored before the background work starts, so a repeated request finds
			// it.
			chat.update(new String[] { "flags"});

			AsyncExecutor.execute(new AsyncCallable<Boolean>() {
				@Override
                public Boolean call() {
					int i =0;
					try {
						List<ActiveRecordSlice> slices;
						// Fetches up to 50 message slices at offset 0. Each handled message leaves
						// the chat, so querying again from offset 0 gives the next batch.
						slices = ActiveRecord.find(chat.getMessages().sqlAll().slices().limit(0, 50));

						// The loop ends when a batch comes back short or empty; for example, 120
						// messages are handled as 50, 50 and 20.
						while(slices != null && slices.size() != 0){
							for (ActiveRecordSlice activeRecordSlice : slices) {
								long id = activeRecordSlice.getId();

								RichMessage m = ActiveRecord.findById(RichMessage.class, id);
								// A message that belongs only to this chat is deleted; one that is
								// shared with other chats is only detached from this chat.
								if(ActiveRecord.count(m.chats.sqlAll(ContactChatThread.class)) == 1) {
									m.setTransientAvailable(true);
									m.delete();	
								}
								else
									m.chats.remove(chat);//if the message is in more than one chat, disconnect it instead of deleting it.
							}

							// If we hit the default number, there is probably more to do.
							slices = (slices.size() == 50) ? ActiveRecord.find(chat.getMessages().sqlAll().slices().limit(0, 50)) : null;
						}

						// A failure anywhere in the deletion skips this timestamp and draft reset
						// but not the flag clearing below.
						chat.setChatTimeStamp(0l);
						chat.setDraftText("");
						chat.update(new String[]{"chatTimeStamp","draftText"});
					} catch (Exception e){
						logger.warning("Exception thrown deleting messages in chat ", e);
					}

					// The flag is cleared with up to three write attempts, 100 ms apart, so one
					// failed write does not leave it set.
					chat.setBeingRemoved(false);
					for (; i < 3; i++) {
						try {
							chat.update(new String[] { "flags"});
							break;
						} catch (ActiveRecordException e) {
							logger.warning("Exception thrown switching flags back");

							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {

							}
						}
					}
					// Observers refresh the chat list whether or not the deletion succeeded.
					Database.notifyClassRefreshEvent(ContactChatThread.class);

					return true;
				}


			},"MessagingService deleteChatThread");

			msg.respondTrue();

		} else{
			msg.respondError("ErrorGenericInvalidParameter",
			"chatThreadId is invalid");
			logger.warning("chatThreadId " + chatThreadId + " was not found in the DB to delete in deleteChatThread(...)");
		}

	}

	/**
	 * Deletes one message, then fires class refresh events for both messages and chats in a single
	 * notification.
	 */
	public void deleteMessage(ServiceMessage msg) throws JSONException,
	LSException, ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();
		List<Event> events = new ArrayList<Event>();
		String messageId = requestParams.getString("messageId");
		RichMessage message = RichMessage.findById(
				RichMessage.class, ActiveRecord.getIdAsLong(messageId));
		if (message == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"messageId is invalid");
			logger.warning("deleteMessage called with invalid id " + messageId);
			return;
		}
		message.delete();

		Event e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), RichMessage.class, "msgDeleted");
		events.add(e);
		e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "msgDeleted");
		events.add(e);
		Database.notifyDatabaseEvents(events);
		msg.respondTrue();
	}



	public void getOwnPhoneNumber(ServiceMessage msg)
	throws LSException, ActiveRecordException {
		ActiveCarrierNetworkPrefs carPrefs = MessagingUtility
		.getCarrierPrefs();
		String phoneNumber = carPrefs.getPhoneNumber();
		// A missing or empty number is replaced by the text SMS Account; the value is inserted
		// into the JSON text as it is.
		if (phoneNumber == null || phoneNumber.length() == 0)
			phoneNumber = "SMS Account";
		msg
		.respond("{\""
				+ "phoneNumber"
				+ "\":\""
				+ phoneNumber + "\"}");
	}

	/**
	 * @param msg
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws AccountException
	 * @deprecated - now this is done directly on the IM accounts object - use
	 *             the call to set availability instead
	 */
	@Deprecated
	public void setAccountState(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams
		.getString("accountId");
		boolean enabled = requestParams
		.getBoolean("enabled");
		IMAccount account = IMAccount.findById(IMAccount.class,
				ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"accountId is not valid");
			return;
		}
		// The account is saved only when the enabled flag actually changes.
		if (enabled != account.isEnabled()) {
			account.setEnabled(enabled);
			account.save();
		}
		msg.respondTrue();
	}

	/**
	 * Get a list of all of the contact points for a given person
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws AccountException
	 * @deprecated - not used by any clients
	 */
	@Deprecated
	public void getContactPoints(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String personId = requestParams
		.getString("personId");
		Person person = Person.findById(Person.class,
				ActiveRecord.getIdAsLong(personId));
		if (person == null)
			msg.respondError("ErrorGenericInvalidParameter",
			"personId is not valid");
		ActiveRecord
		.find(Sql.all(IMContact.class).where(
				Sql.whereIs(Contact.personRelationship, ActiveRecord.getIdAsLong(personId))));
		return;
	}

	public void observeIMAddress(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String address = requestParams.getString("address");
		String serviceName = requestParams.getString("serviceName");

		// Finds the buddy by address and service and returns its IMAddress record; a non-buddy
		// gets the no-buddy error code.
		IMAddress a = IMAddress.findBuddy(address, serviceName);
		if (a != null)
			doRecordQuery(msg, IMAddress.class, a.getIdAsString());
		else {
			msg.respondError("ErrorMessagingNoBuddyExists", "This user is not on your buddy list");
			return;
		}
	}

	public void getInvitationsFromChat(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String chatThreadId = requestParams.getString("chatThreadId");

		ContactChatThread c = ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId));
		// Joins the chat's messages that have flag bit 524288 set with the addresses of their FROM
		// recipients.
		SqlFind<ActiveRecordSlice> query = Sql.join(c.getMessages().sqlAll().where("(flags & 524288) != 0").slices(), Sql.all(Recipient.class).where("role = ?", Message.ROLE_FROM).slices("address"));
		doListQueryNew(msg,query,0);

		return;
	}

	@Deprecated
	public void getGroupsForInvitation(ServiceMessage msg) throws ActiveRecordException,
	JSONException, LSException {

		SqlFind<ActiveRecordSlice> query = Sql.all(IMGroup.class)
		.where("groupName = ?", "Buddies").slices("groupName");
		doListQueryNew(msg, query, 0);
	}


    public void acceptBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, InstantiationException, IllegalAccessException, LSException {

        // All four ids are required strings; MessagingUtility.acceptBuddy does the work, and the
        // person id it returns is sent back as a string.
        JSONObject requestParams = msg.getJSONPayload();
        String address = requestParams.getString("address");
        String messageId = requestParams.getString("messageId");
        String groupId = requestParams.getString("groupId");
        String chatThreadId = requestParams.getString("chatThreadId");

        String personId = MessagingUtility.acceptBuddy(groupId, chatThreadId, address, messageId);
        msg.respond("{\"personId\":\"" + personId + "\"}");
    }

    public void rejectBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, InstantiationException, IllegalAccessException, LSException {

        JSONObject requestParams = msg.getJSONPayload();
        String address = requestParams.getString("address");
        String messageId = requestParams.getString("messageId");
        String chatThreadId = requestParams.getString("chatThreadId");

        // Responds with whether the chat is left empty, as MessagingUtility.rejectBuddy reports.
        boolean chatIsEmpty = MessagingUtility.rejectBuddy(chatThreadId, address, messageId);
        msg.respond("{\"chatIsEmpty\":" + chatIsEmpty + "}");
    }

    public void blockBuddy(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {

        JSONObject requestParams = msg.getJSONPayload();

        // block is required; a missing key throws JSONException.
        Boolean block = requestParams.getBoolean("block");
        String chatThreadId = requestParams.getString("chatThreadId");

        MessagingUtility.blockBuddy(chatThreadId, block);

        msg.respondTrue();
    }

    public void registerForIncomingMessages(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {

        // Each register method records this service in MessagingUtility and answers true; this one
        // also replays queued notifications to a subscription.
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

        if (isSubscription(msg)) {
            // if there are pending notifications, this is either the back launch case or the very
            // first incoming message case - either way an entry in the message DB will cause the
            // UI to eventually get the "new message"
            if (pendingIncomingMessageNotifications != null) {
                logger.finer(" &&&&&&&&&&& we have a list of pending incoming messages!  Notifying UI");
                for (String msgString : pendingIncomingMessageNotifications) {
                    msg.respond(msgString);
                }
            }
            // The queue is dropped only after a subscriber has received it; a plain call without
            // subscribing keeps it.
            pendingIncomingMessageNotifications = null;
        }
    }

    public void registerForReminders(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

        if (isSubscription(msg)) {
            if (pendingReminderNotifications != null) {
                for (String msgString : pendingReminderNotifications) {
                    msg.respond(msgString);
                }
            }
            // Same replay-then-clear rule as registerForIncomingMessages, for queued reminders.
            pendingReminderNotifications = null;
        }
    }
    public void registerForConnectionFailures(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        // Only records the service and answers; delivery happens when connectionFailureOccured
        // finds this subscription.
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();
    }

    public void registerForSendFailures(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

    }

    public void registerForAirplaneModeNotifications(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);

        msg.respondTrue();

    }

    public void registerForDebugMessages(com.belraria.luna.service.ServiceMessage msg)
    throws LSException {
        MessagingUtility.setLunaServiceThread(this);
        msg.respondTrue();
    }

    //called from MessagingUtility when a new message is detected.
    public void newMessageReceived(
    SimpleMessage<MessagingUtility.IncomingMessageNotification> msg)
    throws LSException, JSONException, ActiveRecordException {

        // Delivers the notification to every open registerForIncomingMessages subscription; when
        // none is open, it is queued as JSON for the next subscriber.
        MessagingUtility.IncomingMessageNotification notif = msg.getPayload();

        boolean foundSubscriberForIncomingMessages = false;
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForIncomingMessages")) {
                foundSubscriberForIncomingMessages = true;
                if (notif != null) {
                    serviceMessage.respond(notif.toJSONString());

                    //check to see if dbCorruption message received
                    if (notif.isDBCorruptNotif()) {
                        //mark this database as corrupt
                        Database dB = Database.getDatabase(notif.getDBPath());
                        // A corruption notice marks the database at its path as corrupt, once for
                        // each subscriber that receives it.
                        dB.setDatabaseCorrupt(true);
                    }
                }
            }
        }
        // if foundSubscriberForIncomingMessages is found false, create the pending notifications list and
        // add the notification to it - this list will get consumed next time
        // registerForIncomingMessages is called.
        if (!foundSubscriberForIncomingMessages) {
            // A null payload still creates an empty queue but adds nothing to it.
            if (pendingIncomingMessageNotifications == null) {
                pendingIncomingMessageNotifications = new ArrayList<String>();
            }
            if (notif != null  ) {
                pendingIncomingMessageNotifications.add(notif.toJSONString());
            }
        }
    }

    public void postReminder(
    SimpleMessage<MessagingUtility.ReminderJson> msg)
    throws LSException, JSONException, ActiveRecordException {

        // Same delivery and queueing rules as newMessageReceived, for registerForReminders
        // subscriptions.
        MessagingUtility.ReminderJson reminderJson = msg.getPayload();

        boolean foundSubscriberForReminders = false;
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForReminders")) {
                foundSubscriberForReminders = true;
                if (reminderJson != null) {
                    serviceMessage.respond(reminderJson.toJSONString());
                    logger.info("MS.postReminder: notifying the UI of the new reminder");
                }
            }
        }

        // if foundSubscriberForReminders is found false, create the pending notifications list and
        // add the notification to it - this list will get consumed next time
        // registerForReminders is called.
        if (!foundSubscriberForReminders) {
            if (pendingReminderNotifications == null) {
                pendingReminderNotifications = new ArrayList<String>();
            }
            if (reminderJson != null) {
                pendingReminderNotifications.add(reminderJson.toJSONString());
            }
        }
    }

    public void postDBCorruptionNotification(com.belraria.luna.service.ServiceMessage msg) throws JSONException {
        JSONObject payload = msg.getJSONPayload();

        String messageText = payload.optString("message", null);
        String dBPath = payload.optString("dBPath", null);
        //NOTE: Hack to get SimpleMessage serialized over luna into
        //newMessageReceived method of Messaging Service
        MessagingUtility.IncomingMessageNotification notif = new MessagingUtility.IncomingMessageNotification("DB",
                "Corrupt", "5551234", null, messageText, "1234", "5551234", "5678", "SMS", null);
        // Builds a notification with fixed sender fields, the given text and the current time,
        // marked class 0 and flagged as DB corrupt with its database path.
        notif.setClass0(true, 0L, System.currentTimeMillis());
        notif.setDBCorruptNotif(true);
        notif.setDBPath(dBPath);

        SimpleMessage<MessagingUtility.IncomingMessageNotification> m =
                new SimpleMessage<MessagingUtility.IncomingMessageNotification>();
        m.setMethod("newMessageReceived");
        m.setCategory("/");
        m.setPayload(notif);
        // Posted to this service rather than handled inline, so the notice reaches subscribers
        // through newMessageReceived, which also marks that database corrupt.
        this.postMessage(m);
    }


    public void connectionFailureOccured(
    SimpleMessage<MessagingUtility.ConnectionFailureNotification> msg)
    throws LSException, JSONException, ActiveRecordException {
        // Sent only to open registerForConnectionFailures subscriptions; with none open the
        // notification is dropped, unlike incoming messages and reminders.
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForConnectionFailures")) {
                MessagingUtility.ConnectionFailureNotification notif = msg.getPayload();
                if(notif != null) {
                    serviceMessage.respond(notif.toJSONString());
                }

            }
        }
    }

    public void sendFailureOccured(
    SimpleMessage<MessagingUtility.SendFailureNotification> msg)
    throws LSException, JSONException, ActiveRecordException {
        // Sent only to open registerForSendFailures subscriptions, with no queueing.
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForSendFailures")) {
                MessagingUtility.SendFailureNotification notif = msg.getPayload();
                if(notif != null) {
                    serviceMessage.respond(notif.toJSONString());

                }

            }
        }
    }

    public void sendDebugMessage(
    SimpleMessage<MessagingUtility.DebugMessageJson> msg)
    throws LSException, JSONException, ActiveRecordException {
        // Sent only to open registerForDebugMessages subscriptions; nothing is kept for later.
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForDebugMessages")) {
                MessagingUtility.DebugMessageJson debugMessage = msg.getPayload();
                if(debugMessage != null) {
                    serviceMessage.respond(debugMessage.toJSONString());
                }

            }
        }
    }
    public void sendAirplaneModeNotification(SimpleMessage<JSONString> msg)
    throws LSException, JSONException, ActiveRecordException {
        // Each subscriber gets a bare true response; the JSONString payload is not read.
        List<com.belraria.luna.service.ServiceMessage> messages = getSubscribedMessages();
        for (com.belraria.luna.service.ServiceMessage serviceMessage : messages) {
            if (serviceMessage.getMethod().equals("registerForAirplaneModeNotifications")) {
                serviceMessage.respondTrue();
            }
        }
    }

    public void setNotificationPreferences(com.belraria.luna.service.ServiceMessage msg)
    throws LSException, ActiveRecordException, JSONException {

        JSONObject requestParams = msg.getJSONPayload();

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // Each key that is present is applied and written on its own; absent keys leave their
        // prefs unchanged.
        if (requestParams.has("isEnabledNotification")) {
            Boolean isEnabledNotification = requestParams.getBoolean("isEnabledNotification");
            messagingPrefs.setEnableNotification(isEnabledNotification);
            messagingPrefs.update(new String[] {"enableNotification"});
        }

        if (requestParams.has("isEnabledNotificationSound")) {
            // The sound setting is read as an int, not a boolean.
            int isEnabledNotificationSound = requestParams.getInt("isEnabledNotificationSound");
            messagingPrefs.setEnableNotificationSound(isEnabledNotificationSound);
            messagingPrefs.update(new String[] {"enableNotificationSound"});
        }

        if (requestParams.has("ringtonePath")) {
            String ringtonePath = requestParams.getString("ringtonePath");
            messagingPrefs.setRingtonePath(ringtonePath);
            // ringtoneName is required whenever ringtonePath is given; without it getString throws
            // after the path was set on the prefs but before anything is written.
            String ringtoneName = requestParams.getString("ringtoneName");
            messagingPrefs.setRingtoneName(ringtoneName);
            messagingPrefs.update(new String[] {"notificationRingtonePath", "notificationRingtoneName"});
        }

        if (requestParams.has("isImmediateMmsRetrieval")) {
            boolean useImmediateMmsRetrieval = requestParams.getBoolean("isImmediateMmsRetrieval");
            logger.finest("immediate retrieval set to " + useImmediateMmsRetrieval);

            messagingPrefs.setUseImmediateMmsRetrieval(useImmediateMmsRetrieval);
            messagingPrefs.update(new String[] { "useImmediateMmsRetrieval" });
        }

        msg.respondTrue();
    }

    public void getNotificationPreferences(com.belraria.luna.service.ServiceMessage msg)
    throws ActiveRecordException, LSException {

        MessagingPrefs messagingPrefs  = MessagingUtility.getMessagingPrefs();
        if (null != messagingPrefs) {
            msg.respond("{\"isEnabledNotifications\":" + messagingPrefs.isEnableNotification() +
                    ",\"isEnabledNotificationSound\":" + messagingPrefs.isEnableNotificationSound() + "}");
        } else {
            msg.respondError("ErrorMessagingGenericDatabaseError","Unable to retrieve messaging prefs.");
        }
    }

    public void setIsHistoryViewSelected(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {
        JSONObject requestParams = msg.getJSONPayload();

        Boolean isHistoryViewSelected = requestParams.getBoolean("isHistoryViewSelected");

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // Written only when the value changes.
        if (messagingPrefs.isHistoryViewSelected() != isHistoryViewSelected) {
            messagingPrefs.setHistoryViewSelected(isHistoryViewSelected);
            messagingPrefs.update(new String[] {"isHistoryViewSelected"});
        }

        msg.respondTrue();
    }

    public void setLastAvailabilitySelection(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {
        JSONObject requestParams = msg.getJSONPayload();

        Integer availabilitySelection = requestParams.getInt("availabilitySelection");

        MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();

        // Written only when the selection differs from the stored one; restoreCompleted sends the
        // stored value again.
        if (messagingPrefs.getLastAvailabilitySelection() != availabilitySelection) {
            messagingPrefs.setLastAvailabilitySelection(availabilitySelection);
            messagingPrefs.update(new String[] {"lastAvailabilitySelection"});
        }

        msg.respondTrue();
    }

    /**
     * Finds the pending attachment whose receipt token equals this response's token and finishes
     * it. A successful resize within the limit points the part at the resized file and sends the
     * message; otherwise the part is cleared and the message is marked undeliverable.
     */
    public void imageResizeCallback(ServiceMessage msg)
    throws JSONException, LSException, ActiveRecordException {
        long responseToken = msg.getResponseToken();
        logger.warning("in imageResizeCallback");

        PendingMessageWithAttachment dataForThisCallback  = null;

        // The loop keeps the last entry whose token matches.
        for(PendingMessageWithAttachment data : pendingMessagesWithAttachments) {
            if(data.receipt.getToken() == responseToken) {
                dataForThisCallback = data;
            }
        }

        if(mmsListener == null) {
            mmsListener = getMmsWapMessageListener(this);
        }

        boolean send = false;

        if(dataForThisCallback != null) {
            JSONObject payload = msg.getJSONPayload();
            boolean returnValue = payload.getBoolean("returnValue");

            RichMessage m = dataForThisCallback.msg;

            if(returnValue) {
                File f = new File(dataForThisCallback.attachmentFilePath);
                // Sizes are compared in whole KB after integer division: with a 280 KB limit, a
                // 286,000-byte result counts as 279 KB and passes, while a 300 KB result fails as
                // too large.
                if((f.length() / 1024L)  > dataForThisCallback.maxImageSizeKB) {
                    logger.warning("resize didn't work, just mark the message failed");
                    Part p = dataForThisCallback.part;
                    p.setUri("");
                    // The failed part gets an empty uri and status 1, the same as every failure
                    // branch in resizeImages.
                    p.setStatus(1);
                    p.save();

                    m.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                    m.setStatusErrorCode(RichMessage.ERROR_MESSAGE_TOO_LARGE);
                    mmsListener.messageHandled(m, "Messaging Sent", false);

                } else {
                    Part p = dataForThisCallback.part;
                    p.setUri(dataForThisCallback.attachmentFilePath);
                    p.setStatus(0);
                    p.save();
                    send = true;
                }

            } else {
                logger.warning("resize didn't work, just mark the message failed");
                Part p = dataForThisCallback.part;
                p.setUri("");
                p.setStatus(1);
                p.save();

                m.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                // A failed resize reply is recorded with the out-of-memory code, separate from the
                // too-large code used above.
                m.setStatusErrorCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                mmsListener.messageHandled(m, "Messaging Sent", false);

            }

            // The entry is removed in every matched case before any send, so a later callback with
            // the same token finds nothing.
            pendingMessagesWithAttachments.remove(dataForThisCallback);

            if(send) {
                // Only a successful resize passes the message on; the failure paths have already
                // reported it through messageHandled.
                mmsListener.handleMmsMessageMovedToWatchFolder(m);
            }

        } else {
            logger.warning("We tried to resize the image but now we can't find the original message to send"
            + " - OH NO!");

        }
    }

    /**
     * Same matching and outcomes as imageResizeCallback, for video transcodes.
     */
    public void movieResizeCallback(ServiceMessage msg)
    throws LSException, ActiveRecordException {
        long responseToken = msg.getResponseToken();
        logger.warning("in movieResizeCallback");

        PendingMessageWithAttachment dataForThisCallback  = null;

        for(PendingMessageWithAttachment data : pendingMessagesWithAttachments) {
            if(data.receipt.getToken() == responseToken) {
                dataForThisCallback = data;
            }
        }

        if(mmsListener == null) {
            mmsListener = getMmsWapMessageListener(this);
        }

        boolean send = false;

        if(dataForThisCallback != null) {
            boolean returnValue = false;
            // A payload that cannot be read as JSON leaves returnValue false and is handled as a
            // failed transcode.
            try {
                JSONObject payload = msg.getJSONPayload();
                returnValue = payload.getBoolean("returnValue");
            } catch(JSONException e) {
                logger.severe("video resize failed due to bad json from transcoder", e);
            }

            RichMessage m = dataForThisCallback.msg;

            if(returnValue) {
                File f = new File(dataForThisCallback.attachmentFilePath);
                if((f.length() / 1024L)  > dataForThisCallback.maxImageSizeKB) {
                    logger.warning("video resize didn't work, just mark the message failed");
                    Part p = dataForThisCallback.part;
                    p.setUri("");
                    p.setStatus(1);
                    p.save();

                    m.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                    m.setStatusErrorCode(RichMessage.ERROR_MESSAGE_TOO_LARGE);
                    mmsListener.messageHandled(m, "Messaging Sent", false);

                } else {
                    Part p = dataForThisCallback.part;
                    p.setUri(dataForThisCallback.attachmentFilePath);
                    // get the mime type of the file from the filename
                    File file = new File(dataForThisCallback.attachmentFilePath);
                    // The transcoded file has a new name and extension, for example clip.3gp, so
                    // the part's mime type and location are taken from that name.
                    p.setMimeType(RichMessage.getMimeTypeFromFile(file.getName()));
                    // the location is set to the file name as well
                    p.setLocation(file.getName());
                    if (logger.isFinestLoggable) {
                        logger.finest("fixed up mime type for video attachment to " + p.getMimeType());
                    }
                    p.setStatus(0);
                    p.save();
                    send = true;
                }

            } else {
                logger.warning("video resize didn't work, just mark the message failed");
                Part p = dataForThisCallback.part;
                p.setUri("");
                p.setStatus(1);
                p.save();

                m.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                m.setStatusErrorCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                mmsListener.messageHandled(m, "Messaging Sent", false);

            }

            pendingMessagesWithAttachments.remove(dataForThisCallback);

            if(send) {
                mmsListener.handleMmsMessageMovedToWatchFolder(m);
            }

        } else {
            logger.warning("We tried to resize the video but now we can't find the original message to send"
            + " - OH NO!");
        }
    }

    /**
     * Asks the MMS listener to reschedule its relay job for the message; an unknown id is an
     * invalid-parameter error.
     */
    public void reFetch(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException {

        JSONObject payload = msg.getJSONPayload();
        String messageId = payload.getString("messageId");
        logger.finest("rescheduling message with id of " + messageId);

        RichMessage message = ActiveRecord.findById(RichMessage.class,  ActiveRecord.getIdAsLong(messageId));

        if (message == null) {
            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
            return;
        } else {
            if(mmsListener == null) {
                mmsListener = getMmsWapMessageListener(this);
            }

            mmsListener.rescheduleMessageRelayJob(message);
            msg.respondTrue();
        }
    }

    /**
     * Asks the MMS listener to download a message whose retrieval was delayed; an unknown id is an
     * error.
     */
    public void downloadDelayedMessage(com.belraria.luna.service.ServiceMessage msg)
    throws JSONException, ActiveRecordException, LSException
    {
        JSONObject payload = msg.getJSONPayload();
        String messageId = payload.getString("messageId");

        RichMessage message = ActiveRecord.findById(RichMessage.class,  ActiveRecord.getIdAsLong(messageId));

        if (message == null) {
            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
            return;
        } else {
            if(mmsListener == null) {
                mmsListener = getMmsWapMessageListener(this);
            }

            mmsListener.downloadDelayedMessage(message);
            msg.respondTrue();
        }
    }

    /**
     * Logs the payload of a powerd callback.
     */
    public void callbackPowerd(final com.belraria.luna.service.ServiceMessage msg) throws JSONException {
        JSONObject requestParams = msg.getJSONPayload();

        logger.fine("callbackPowerd:: " + requestParams.toString());

    }

    /**
     * Saves whether delayed MMS retrieval is supported in the MessagingPrefs.
     */
    public void  setSupportMmsDelayedRetrievalOption(ServiceMessage msg) 
    throws JSONException, LSException {
        if (msg == null) {
            return;
        }
        logger.finest("+++++setSupportMmsDelayedRetrievalOption");
        JSONObject payload = msg.getJSONPayload();
        // A missing key stores false.
        boolean supported = payload.optBoolean("supportMmsDelayedRetrievalOption", false);

        try {
            MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
            prefs.setSupportDelayedRetrievalOption(supported);
            prefs.save();
        } catch (ActiveRecordException are) {
            // A prefs failure is only logged; the request still answers true.
            logger.severe("unable to set MessagingPrefs supportMmsDelayedRetrieval");
        }

        msg.respondTrue();
    }
    
    /**
     * Handles change notifications of the observed database tables and folders.
     */
    protected class ArObserversCategoryHandler 
    {
            /**
             * The service used to create transports again and to list its open subscriptions.
             */
            private MessagingService serviceInstance = null;
            public ArObserversCategoryHandler( MessagingService svcInst )
             {
                serviceInstance = svcInst;
             }
            
            public void catHandleSmallTest(ServiceMessage msg) throws LSException {
                logger.fine("catHandleSmallTest");
                msg.respond("hgfhd");
            }
            
            /**
             * activeCarrierNetworkPrefsTableChanged
             * notify all subscribers who are listing for "getAllMessagingPreferences"
             * that we have change. 
             * 
             * we will also tell the smsTransport object to reinitialize its SMS settings
             * and the mms listener about the change.
             *
             * @param  SimpleMessage<DatabaseNotification> message
             * @throws LSException
             */ 
            public void activeCarrierNetworkPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
                ActiveCarrierNetworkPrefs carNetPrefs = null;
                try {
                    // The newly read prefs replace MessagingUtility's copy; if they cannot be
                    // read, nothing else is updated.
                    carNetPrefs = PrefsRecord.get(ActiveCarrierNetworkPrefs.class);
                    MessagingUtility.setCarrierNetPrefs(carNetPrefs);
                } catch (ActiveRecordException e) {
                    logger.fine("unable to retrieve carrier network settings");
                    return;
                }
                
                if (smsTransport==null) {
                    smsTransport = SMSTransport.getInstance(serviceInstance);
                }
                // SMS settings are read again on this thread, while the MMS listener is told on
                // the executor.
                smsTransport.initializeSMSSettings();
                
                if (mmsListener==null) {
                    mmsListener = getMmsWapMessageListener(serviceInstance);
                }
                
                // The listener call runs on the executor, so this handler does not wait for it.
                AsyncExecutor.execute( new AsyncCallable<Boolean>() {
                    public Boolean call() throws Exception {
                
                        mmsListener.activeCarrierNetworkPrefsTableChanged();
                        return true;
                    }
                }, "MMS async activeCarrierNetworkPrefsTableChanged");
                
                
                if (carNetPrefs!=null) {
                    CarrierNetworkSettings s = null;
                    try {
                        s = carNetPrefs.getCarrierNetworkSettings();
                    } catch (IllegalMccMncException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - illegalmccmnc");
                        s = null;
                    } catch (UnknownMccMncException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - unknownmccmnc");
                        s = null;
                    } catch (IOException e) {
                        logger.finer("activeCarrierNetworkPrefsTable changed but we couldn't get carrier networ settings - unknownmccmnc");
                        s = null;
                    }
                    // Subscribers to getAllMessagingPreferences get a partial update holding only
                    // carrierSettings; carrier lookup errors skip it.
                    if (s != null) {
                        List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                        for (ServiceMessage serviceMessage : messages) {
                            if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                                JSONObject response = new JSONObject();
                                response.put("carrierSettings", s.getMessagingSettings());
                                serviceMessage.respond(response.toString());
                            }
                        }
                    }
                }
            }
            
        /**
         * mmsPrefsTableChanged
         * 
         * this gets triggered when the mms prefs table changes.  it then sends observers the change
         * 
         * @param SimpleMessage<DatabaseNotification> message
         * @throws JSONException
         * @throws LSException
         */
        public void mmsPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
            logger.finer("+++++mmsPrefsTableChanged");
            MmsPrefs mmsPrefs = null;
            try {
                // Same pattern as the carrier handler: refresh MessagingUtility's copy, tell the
                // listener on the executor, then push an update holding only mmsPrefs.
                mmsPrefs = PrefsRecord.get(MmsPrefs.class);
                MessagingUtility.setMMSPrefs(mmsPrefs);
            } catch (ActiveRecordException e) {
                logger.fine("unable to retrieve carrier network settings");
                return;
            }
            
            if (mmsListener==null) {
                mmsListener = getMmsWapMessageListener(serviceInstance);
            }
            
            AsyncExecutor.execute( new AsyncCallable<Boolean>() {
                public Boolean call() throws Exception {
            
                    mmsListener.mmsPrefsTableChanged();
                    return true;
                }
            }, "MMS async mmsPrefsTableChanged");
            
            if (mmsPrefs!=null) {
                List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                for (ServiceMessage serviceMessage : messages) {
                    if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                        JSONObject response = new JSONObject();
                        response.put("mmsPrefs", mmsPrefs);
                        serviceMessage.respond(response.toString());
                    }
                }
            }
        }
        
        /**
         * messagingPrefsTableChanged
         * 
         * this gets triggered when the messaging prefs table changes.  it then sends observers the change
         * 
         * @param SimpleMessage<DatabaseNotification> message
         * @throws JSONException
         * @throws LSException
         */
        public void messagingPrefsTableChanged(SimpleMessage<DatabaseNotification> message) throws JSONException, LSException {
            MessagingPrefs msgingPrefs = null;
            try {
                // Messaging prefs only need the cached copy refreshed and an update holding only
                // messagingPrefs pushed; no transport is told.
                msgingPrefs = PrefsRecord.get(MessagingPrefs.class);
                MessagingUtility.setMessagingPrefs(msgingPrefs);
            } catch (ActiveRecordException e) {
                logger.fine("unable to retrieve carrier network settings");
                return;
            }
            
            if (msgingPrefs!=null) {
                List<ServiceMessage> messages = serviceInstance.getSubscribedMessages();
                for (ServiceMessage serviceMessage : messages) {
                    if (serviceMessage.getMethod().equals("getAllMessagingPreferences")) {
                        JSONObject response = new JSONObject();
                        response.put("messagingPrefs", msgingPrefs);
                        serviceMessage.respond(response.toString());
                    }
                }
            }
        }
        
        /**
         * messagingFolderChanged
         * 
         * when messages are associated with the folder we get triggered
         * to send that message
         * 
         * @param SimpleMessage<DatabaseNotification> message
         */
        public void messagingFolderChanged(SimpleMessage<DatabaseNotification> message) {
            // Only ASSOCIATED events are acted on, and each associated message is dispatched by
            // its messageType.
            List<Event> eventsList = message.getPayload().getEvents();
            for (Event event : eventsList) {
                if (event.getType()==Event.Type.ASSOCIATED) {
                    long msgId = event.getAssociateId();
                    RichMessage msg = null;
                    try {
                        msg = ActiveRecord.findById(RichMessage.class, msgId);
                    } catch (ActiveRecordException e) {
                        logger.warning("AR exception trying to retrieve the message that was associated with the outbox");
                    }
                    // A message that cannot be loaded ends handling of the whole notification,
                    // including any later events in it.
                    if (msg==null) {
                        logger.warning("couldn't retrieve the message that was associated with the outbox");
                        return;
                    }
                    if (msg.getMessageType().equals("IM")) {
                        // An IM send is posted to the transport thread as sendImMessage, carrying
                        // the message id.
                        SimpleMessage<MessagingUtility.SendImRequestJson> sendImRequestMessage = new SimpleMessage<MessagingUtility.SendImRequestJson>();
                        sendImRequestMessage.setPayload(new MessagingUtility.SendImRequestJson(msg.getIdAsString()));
                        sendImRequestMessage.setCategory("/");
                        sendImRequestMessage.setMethod("sendImMessage");
                        transportThread.postMessage(sendImRequestMessage);
                    } else if (msg.getMessageType().equals("SMS")) {
                        if (smsTransport==null) {
                            smsTransport = SMSTransport.getInstance(serviceInstance);
                        }
                        // An SMS is sent directly through the transport on this thread.
                        smsTransport.sendMessage(msg);
                    } else if (msg.getMessageType().equals("MMS")) {
                        if (mmsListener==null) {
                            mmsListener = getMmsWapMessageListener(serviceInstance);
                        }
                        boolean dontSend = false;
                        try {
                           // resizeImages returns true when it started a resize, and the resize
                           // callback then sends the message. An MmsTransportException follows a
                           // part failure already reported through messageHandled. In both cases
                           // the message is not passed on here.
                           dontSend = resizeImages(msg);
                        } catch (IOException e) {
                            dontSend = true;
                        } catch (MmsTransportException e) {
                            dontSend = true;
                        }
                        if (dontSend || dontSend){
                            logger.warning("not sending yet b/c we're waiting for resize");
                        } else {
                            mmsListener.handleMmsMessageMovedToWatchFolder(msg);
                        }
                    }
                }
            }
        }
    }
    /**
     * Returns the MMS attachment limit in KB: the carrier's size limit, or the default 300 when
     * the carrier settings are unavailable or report 0, minus 20. A carrier limit of 600 gives
     * 580; carrier lookup errors are ignored and lead to the default.
     */
    private long getMaxMmsAttachmentSize() throws ActiveRecordException, JSONException {
        ActiveCarrierNetworkPrefs prefs = MessagingUtility.getCarrierPrefs();
        CarrierNetworkSettings c = null;
        try {
            c = prefs.getCarrierNetworkSettings();
        } catch (IllegalMccMncException e) {
            
        } catch (UnknownMccMncException e) {
            
        } catch (IOException e) {
            
        }
        //the settings field is in Kilobytes
        //we'll leave some buffer room of 20 KB
        long maxImageSizeKB = 0;
        if (c!=null) {
            long msgSizeLimit = c.getMmscMessageSizeLimit();
            if (msgSizeLimit==0) {
                logger.finest("carrier setting does not have max size set");
                // The default object is built first if no call has made it yet, because the field
                // is read directly below.
                if (defaultCarrierSettings == null) {
                    getDefaultCarrierNetworkSettings();
                }
                maxImageSizeKB = defaultCarrierSettings.getInt("mmscMessageSizeLimit") - KB_TO_RESERVE_FOR_HEADERS_AND_SMIL;
            } else {
                maxImageSizeKB = msgSizeLimit - KB_TO_RESERVE_FOR_HEADERS_AND_SMIL;
            }
            logger.finest("carrier setting for max size " + maxImageSizeKB);
        } else {
            logger.finest("no carier settings record");
            if (defaultCarrierSettings == null) {
                getDefaultCarrierNetworkSettings();
            }
            maxImageSizeKB = defaultCarrierSettings.getInt("mmscMessageSizeLimit") - KB_TO_RESERVE_FOR_HEADERS_AND_SMIL;
        }
        return maxImageSizeKB;
    }
    /**
     * resizeImages
     * requests a resize of oversized jpeg images and a transcode of device recorded videos,
     * and copies all other attachments into the message's attachment folder
     * 
     * @param RichMessage msg - mms message
     * @return true - we have to wait for a resize, false - nothing else to do
     */
    private boolean resizeImages(RichMessage msg) throws IOException, MmsTransportException {
        // Becomes true once any part needs an external resize; the other parts are still processed
        // in the same pass.
        boolean waitForResize = false;
        CarrierNetworkSettings carrierSettings = null;
        // Carrier settings are only used for the video resolution choice; any lookup failure
        // leaves them null, which selects low-resolution video.
        try {
            ActiveCarrierNetworkPrefs prefs = MessagingUtility.getCarrierPrefs();
            carrierSettings = prefs.getCarrierNetworkSettings();
        } catch (IllegalMccMncException e) {
            
        } catch (UnknownMccMncException e) {
            
        } catch (IOException e) {
            
        } catch (ActiveRecordException e) {
            
        }
        try {
            // One limit in KB applies to every part, whether image, video or other.
            long maxImageSizeKB = getMaxMmsAttachmentSize();
            List<Part> parts = ActiveRecord.find(msg.parts.sqlAll());
            for (Part part : parts) {
                String mimeType = part.getMimeType();
                if (mimeType != null) {
                    // Mime types are compared in lowercase, so IMAGE/JPEG also matches.
                    mimeType = mimeType.toLowerCase();
                }
                String uri = part.getUri();

                if (mimeType != null && (mimeType.equals("image/jpeg") || mimeType.equals("image/jpg"))) {
                    File f = new File(uri);
                    // Whole KB by integer division: a 290,000-byte file counts as 283 KB.
                    long len = f.length() / 1024;
                    if (len > maxImageSizeKB) {
                        String fileName = f.getName();                    
                        // The resized file goes into the message's own attachment folder under the
                        // original file name; the folder name is saved with the message below.
                        String attachFolderName = msg.getUniqueAttachmentFolderName();
                        String fullPath = new File(attachFolderName + fileName).getAbsolutePath();
                        
                        JSONObject payload = new JSONObject();
                        payload.put("inFile", uri);
                        payload.put("outFile", fullPath);
                        // The size is sent in bytes: a 280 KB limit becomes 286720.
                        payload.put("size", maxImageSizeKB*1024); //jpegtranscode specifies size as in bytes
                        logger.warning("sending resizeImage message to jpegTranscode: " + payload.toString());
                        logger.info("limit size (KB) set to " + maxImageSizeKB);
                        
                        // The receipt is how imageResizeCallback later finds this request.
                        MessageReceipt receipt = sendMessage("palm://com.belraria.jpegtranscode/resizeImage", payload.toString(), "imageResizeCallback");
                        
                        if (pendingMessagesWithAttachments == null) {
                            pendingMessagesWithAttachments = new ArrayList<PendingMessageWithAttachment>();
                        }
                        PendingMessageWithAttachment data = new PendingMessageWithAttachment();
                        data.receipt = receipt;
                        data.msg = msg;
                        data.part = part;
                        data.attachmentFilePath = fullPath;
                        data.maxImageSizeKB = maxImageSizeKB;
                        pendingMessagesWithAttachments.add(data);
                        
                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                        
                        waitForResize = true;
                    } else {
                        logger.warning("nothing to resize, file is only: " + len + " KB so just copy the attachment and send the message");
                        try {
                            // An image within the limit is copied into the message folder
                            // unchanged; a copy failure fails the whole message and ends the part
                            // loop by throwing.
                            msg.copyAttachment(new File(part.getUri()), part);
                            part.save();
                            msg.update(new String[]{"uniqueAttachmentFolderName"});
                        } catch (IOException e) {
                            logger.warning("Error copying attachment");
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                            msg.setStatusErrorCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                    }
                } else if (mimeType != null && mimeType.startsWith("video")) {
                    logger.warning("***************resizeImages mimeType " + mimeType);
                    /* Device recorded videos get transcoded,
                     * any other video is sent as it is if its size is under the limit
                     */
                    String transcodeParams = part.getPartText();
                    File f = new File(uri);
                    long len = f.length()/1024;
                    
                    // Only videos whose uri lies under the device's DCIM folder are transcoded;
                    // any other video is sent unchanged if it fits the limit.
                    if (uri.startsWith("/media/internal/DCIM/")) {
                        logger.finest("sending device recorded video");
                        JSONObject jsonObjectTranscodeParams = null;
                        // partText may carry caller-supplied transcode parameters; they are used
                        // only if the text starts with an opening brace, ends with a closing brace
                        // and parses as JSON.
                        if ((null != transcodeParams) && (transcodeParams.startsWith("{")) && (transcodeParams.endsWith("}"))) {
                            try {
                                jsonObjectTranscodeParams = new JSONObject(transcodeParams);
                                logger.finest("transcode params provided");
                            } catch (JSONException e) {
                                logger.finest("provided params not valid");
                            }
                        }
                            
                        if (jsonObjectTranscodeParams==null) {
                            logger.finest("valid transcode params not provided, building them");
                            jsonObjectTranscodeParams = new JSONObject();
                            jsonObjectTranscodeParams.put("inFile", uri);
                            // Parameters built here pass clipLength -1, startOffset 0 and the
                            // limit converted to bytes.
                            jsonObjectTranscodeParams.put("clipLength", -1);
                            jsonObjectTranscodeParams.put("startOffset", 0);
                            jsonObjectTranscodeParams.put("maxOutputSize", maxImageSizeKB*1024); //transcode specifies size as in bytes
                        } 
                            
                        String fileName = f.getName();
                        int dot = fileName.lastIndexOf(".");
                        // The extension is replaced with .3gp: clip.mp4 becomes clip.3gp, a name
                        // without a dot such as clip becomes clip.3gp, and a name starting with a
                        // dot such as .v becomes .v.3gp.
                        if (dot > 0) {
                            fileName = fileName.substring(0, dot) + ".3gp";
                        } else {
                            fileName = fileName + ".3gp"; 
                        }
        
                        String attachFolderName = msg.getUniqueAttachmentFolderName();
                        String fullPath = new File(attachFolderName + fileName).getAbsolutePath();
                        // outFile is always set here, replacing any value in the supplied
                        // parameters.
                        jsonObjectTranscodeParams.put("outFile", fullPath);

                        // Only carrier settings that exist and say not to send low-resolution
                        // video give 352x288; otherwise the 176x144, AMR, 15 fps settings are
                        // used.
                        if (carrierSettings != null && carrierSettings.getMmsSendLowResVideo() == false) {
                            logger.finest("sending 352x288 video");
                            jsonObjectTranscodeParams.put("picSize", "352x288");
                        } else {
                            //option to send lowres video
                            logger.finest("sending low res 176x144 video, AMR, 15fps");
                            jsonObjectTranscodeParams.put("picSize", "176x144");
                            jsonObjectTranscodeParams.put("audioCodec", "amrnb");
                            jsonObjectTranscodeParams.put("videoFrameRate", 15);
                        }
                        
                        /* bit rate is fixed at 800 kbps no matter what resolution, overriding any provided value */
                        logger.finest("adding in max bitrate params, set to 800");
                        // Two passes and the 800000 bitrate cap are set on every transcode,
                        // replacing supplied values.
                        jsonObjectTranscodeParams.put("passes", 2);
                        jsonObjectTranscodeParams.put("maxBitrate", 800000);
                        
                        transcodeParams = jsonObjectTranscodeParams.toString();
                        
                        logger.warning("sending palm://com.belraria.transcode/resizeMovie " + transcodeParams);
                        logger.info("limit size (KB) set to " + maxImageSizeKB);
                        MessageReceipt receipt = sendMessage("palm://com.belraria.transcode/resizeMovie", transcodeParams, "movieResizeCallback");
                        
                        if (pendingMessagesWithAttachments == null) {
                            pendingMessagesWithAttachments = new ArrayList<PendingMessageWithAttachment>();
                        }
                        PendingMessageWithAttachment data = new PendingMessageWithAttachment();
                        data.receipt = receipt;
                        data.msg = msg;
                        data.part = part;
                        data.attachmentFilePath = fullPath;
                        data.maxImageSizeKB = maxImageSizeKB;
                        pendingMessagesWithAttachments.add(data);

                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                        
                        waitForResize = true;
                    } else {
                        logger.finest("sending non device recorded video");
                        // A video that cannot be transcoded and is above the limit fails the
                        // message with the attachment-too-large code and ends processing by
                        // throwing.
                        if (len > maxImageSizeKB) {
                            logger.warning("atatchment is non transcodable and too large");
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                            msg.setStatusErrorCode(RichMessage.ERROR_MESSAGE_ATTACHMENT_TOO_LARGE);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                        logger.warning("nothing to resize, file is only: " + len + " KB so just copy the attachment and send the message");
                        try {
                            msg.copyAttachment(new File(part.getUri()), part);
                            part.save();
                            msg.update(new String[]{"uniqueAttachmentFolderName"});
                        } catch (IOException e) {
                            logger.warning("Error copying attachment");
                            part.setUri("");
                            part.setStatus(1);
                            part.save();
                            msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                            msg.setStatusErrorCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                            mmsListener.messageHandled(msg,"Messaging Sent",false);
                            throw new MmsTransportException();
                        }
                    }
                } else if (uri != null) {
                    // Every other part with a uri must fit the limit and is copied into the
                    // message folder; parts without a uri are skipped.
                    File f = new File(uri);
                    long len = f.length() / 1024;
                    if (len > maxImageSizeKB) {
                        logger.warning("Error copying attachment size limitation exceeded");
                        logger.warning("len " + len);
                        logger.warning("maxImageSizeKB " + maxImageSizeKB);
                        part.setUri("");
                        part.setStatus(1);
                        part.save();
                        msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                        msg.setStatusErrorCode(RichMessage.ERROR_MESSAGE_ATTACHMENT_TOO_LARGE);
                        mmsListener.messageHandled(msg,"Messaging Sent",false);
                        throw new MmsTransportException();                       
                    }
                    try {
                        logger.finest("copying attachment file " + part.getUri());
                        msg.copyAttachment(new File(part.getUri()), part);
                        part.save();
                        msg.update(new String[]{"uniqueAttachmentFolderName"});
                    } catch (IOException e) {
                        logger.warning("Error copying attachment");
                        part.setUri("");
                        part.setStatus(1);
                        part.save();
                        msg.setStatus(RichMessage.STATUS_UNDELIVERABLE);
                        msg.setStatusErrorCode(RichMessage.ERROR_MESSAGE_OUT_OF_MEMORY);
                        mmsListener.messageHandled(msg,"Messaging Sent",false);
                        throw new MmsTransportException();
                    }
                    // A part whose partText is the deleteAttachmentWhenDone marker has its source
                    // file deleted after a successful copy.
                    if ((part.getPartText() != null) && (part.getPartText().equals("deleteAttachmentWhenDone"))) {
                        logger.finest("+++++ set to delete this part after copy");
                        f.delete();
                    } else {
                        logger.finest("+++++ not set to delete this part after copy");
                    }
                }
            } // for part
        } catch (ActiveRecordException e) {
            // Database or JSON errors are logged and end the loop; waitForResize is returned as it
            // stands at that point.
            logger.warning(e.toString(),e);
        } catch (JSONException e) {
            logger.warning(e.toString(),e);
        }
        return waitForResize;
    }
    
    boolean sendLowresVideo = false;
    public void sendLowResVideo(ServiceMessage msg) throws JSONException, LSException {
        JSONObject requestParams = msg.getJSONPayload();
        sendLowresVideo = requestParams.optBoolean("lowRes", false);
        msg.respondTrue();
    }

    
    /**
     * Answers the attachment limit in bytes, so 280 KB gives 286720; if the limit cannot be
     * computed, 280 KB in bytes is used.
     */
    public void getMaxSizeMmsAttachment(ServiceMessage msg) throws JSONException, LSException {
        long maxAttachmentSize = 0l;
        try {
            maxAttachmentSize = getMaxMmsAttachmentSize() * 1024;
        } catch (JSONException e) {
            logger.warning("unable to retrieve real max size mms attach, use safe guess");
            maxAttachmentSize = 280 * 1024;
        } catch (ActiveRecordException e) {
            logger.warning("unable to retrieve real max size mms attach, use safe guess");
            maxAttachmentSize = 280 * 1024;
        }
        JSONObject returnJson = new JSONObject();
        returnJson.put("returnValue",true);
        returnJson.put("maxSizeAttachment", maxAttachmentSize);
        msg.respond(returnJson.toString());
    }
    
    public void getComposeViewTempAttachmentPathName(ServiceMessage msg) throws JSONException, LSException {
        JSONObject returnJson = new JSONObject();
        returnJson.put("returnValue",true);
        returnJson.put("filePathName", "/media/internal/.attachments/mms/mmsVideo1");
        msg.respond(returnJson.toString());
    }


	
	/**
	 * Handlers under /sms; most fetch the SMS transport again if it is null before forwarding the
	 * request to it.
	 */
	protected class SmsCategoryHandler
	{
		private LunaARService serviceInstance = null;
		public SmsCategoryHandler(LunaARService service)
		{
			serviceInstance = service;
		}

		/**
		 * Installs the SMSStub instance on the transport; removeSmsStub sets it back to null.
		 */
		public void setSmsStub(ServiceMessage msg) throws LSException
		{
			SMSStub stub = SMSStub.getInstance();
			
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			smsTransport.setSMSStub(stub);
			
			msg.respondTrue();
		}

		public void removeSmsStub(ServiceMessage msg) throws LSException
		{
			smsTransport.setSMSStub(null);
			
			msg.respondTrue();
		}
		
		/**
		 * carrierName is required; the other fields default to 0, empty text and timestamp 0.
		 */
		public void saveClass0Message(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);

			logger.finest("+++++saveClass0Message");
			JSONObject requestParams = msg.getJSONPayload();
			
			String carrierName = requestParams.getString("carrierName");
			int ntwkMsgID = requestParams.optInt("ntwkMsgID", 0);
			String messageText = requestParams.optString("messageText", "");
			long messageTimeStamp = requestParams.optLong("messageTimeStamp", 0);
			
			smsTransport.saveClass0Message(carrierName, ntwkMsgID, messageText, messageTimeStamp);
			
			msg.respondTrue();
		}
		
		/**
		 * Converts an incoming SMS request into a call to SMSTransport.handleNewSMSMessage, run on
		 * the executor; the request is answered without waiting for that handling.
		 */
		public void handlesmsmessage(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			final String body = requestParams.optString("body", "");
			final String address = requestParams.optString("address", "");
			final String callback = requestParams.optString("callbackNumber", "");
			final long networkMsgId = requestParams.optLong("networkMsgId", 0);
			final String deliveryRep = requestParams.optString("deliveryReportOptions", "");
			// A missing timeStamp defaults to the current time.
			final long timestamp = requestParams.optLong("timeStamp", new Date().getTime());
			int smsPriority = 0;
			int smsClass = RichMessage.smsClassUnknown;
			boolean isFromSim = false;
			boolean isOutgoing = false;
			String priorityString = requestParams.optString("priority", "");
			// The priority field takes one of several forms, and only one applies: high or normal
			// set priority 2 or 0, a class name sets the class, and an isFromSim form carries both
			// a class and a direction.
			if(priorityString.equals("high"))
			{
				smsPriority = 2;
			}
			else if(priorityString.equals("normal"))
			{
				smsPriority = 0;
			}
			else if(priorityString.equals("classunknown"))
			{
				smsClass = RichMessage.smsClassUnknown;
			}
			else if(priorityString.equals("class0"))
			{
				smsClass = RichMessage.smsClass0;
			}
			else if(priorityString.equals("class1"))
			{
				smsClass = RichMessage.smsClass1;
			}
			else if(priorityString.equals("class2"))
			{
				smsClass = RichMessage.smsClass2;
			}
			else if(priorityString.equals("class3"))
			{
				smsClass = RichMessage.smsClass3;
			}
			else if(priorityString.startsWith("isFromSim")) 
			{
				isFromSim = true; 
				// Form is isFromSim|class|direction; for example isFromSim|class1|outgoing gives
				// class 1, from SIM and outgoing. Fewer than three tokens makes nextToken throw
				// NoSuchElementException.
				StringTokenizer tok = new StringTokenizer(priorityString, "|");
				tok.nextToken();
				
				String smsClassToken = tok.nextToken();
				String inOrOut = tok.nextToken();
				
				// Any direction other than outgoing leaves the message incoming.
				if(inOrOut.equals("outgoing"))
				{
					isOutgoing = true;
				}

				if(smsClassToken.equals("classunknown"))
				{
					smsClass = RichMessage.smsClassUnknown;
				}
				else if(smsClassToken.equals("class0"))
				{
					smsClass = RichMessage.smsClass0;
				}
				else if(smsClassToken.equals("class1"))
				{
					smsClass = RichMessage.smsClass1;
				}
				else if(smsClassToken.equals("class2"))
				{
					smsClass = RichMessage.smsClass2;
				}
				else if(smsClassToken.equals("class3"))
				{
					smsClass = RichMessage.smsClass3;
				}
			}
			
			String displayMode = requestParams.optString("displayMode","");
			logger.finest("displayMode of incoming message is "+ displayMode);
			
			// Immediate display mode forces class 0, whatever the priority field said.
			if(displayMode.equals("immediate"))
			{
				smsClass = RichMessage.smsClass0;
			}
			
			// Values are copied into final locals so the executor task can read them.
			final int finalSmsType = SMSTransport.getSmsReplacementType(deliveryRep);
			final int finalSmsPriority = smsPriority;
			final int finalSmsClass = smsClass;
			final boolean finalIsFromSim = isFromSim;
			final boolean finalIsOutgoing = isOutgoing;
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {

				@Override
				public Boolean call() throws Exception
				{
					smsTransport.handleNewSMSMessage(address, body, timestamp, finalSmsClass, finalSmsType, callback, finalSmsPriority, networkMsgId, finalIsOutgoing, finalIsFromSim);
					return true;
				}
				
			}, "SMS async receive");

			msg.respondTrue();
		}


		/**
		 * Like handlesmsmessage but with class 1 and priority 0, not from SIM; it takes the
		 * direction and messageServiceName from the request and calls handleNewSMSMessageForODD.
		 */
		public void fakeoddsmsmessage(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			final String body = requestParams.optString("body", "");
			final String address = requestParams.optString("address", "");
			final String messageServiceName = requestParams.optString("messageServiceName");
			final String callback = requestParams.optString("callbackNumber", "");
			final long networkMsgId = requestParams.optLong("networkMsgId", 0);
			final String deliveryRep = requestParams.optString("deliveryReportOptions", "");
			final long timestamp = requestParams.optLong("timeStamp", new Date().getTime());
			int smsPriority = 0;
			int smsClass = RichMessage.smsClass1;
			boolean isFromSim = false;
			boolean isOutgoing = requestParams.optBoolean("isOutgoing", false);
				
			final int finalSmsType = SMSTransport.getSmsReplacementType(deliveryRep);
			final int finalSmsPriority = smsPriority;
			final int finalSmsClass = smsClass;
			final boolean finalIsFromSim = isFromSim;
			final boolean finalIsOutgoing = isOutgoing;
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {

				@Override
				public Boolean call() throws Exception
				{
					smsTransport.handleNewSMSMessageForODD(address, body, timestamp, finalSmsClass, finalSmsType, callback, finalSmsPriority, networkMsgId, finalIsOutgoing, finalIsFromSim, messageServiceName);
					return true;
				}
				
			}, "SMS async receive");
			
			msg.respondTrue();
		}
		
		public void handlesmsonsimnotification(ServiceMessage msg) throws LSException
		{
			logger.finer("&&&&&&&&&&&&& got sms on sim notification");
			
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			smsTransport.messagesOnSim();
			
			msg.respondTrue();
		}

		
		public void gotNetworkSettings(ServiceMessage msg) throws JSONException, LSException
		{		
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
						
			JSONObject requestParams = msg.getJSONPayload();
			
			// Absent values are passed as null or -1.
			String smscAddress = requestParams.optString("smscAddress",null);
			String smsEmailGateway = requestParams.optString("smsEmailGateway",null);
			int segmentSize = requestParams.optInt("maxSegmentSize",-1);
			int maxSegments = requestParams.optInt("maxNumberOfSegments", -1);
			
			smsTransport.setNetworkSettings(smscAddress, smsEmailGateway, segmentSize, maxSegments);
		}
		
		/**
		 * A present errorText makes this an error report: the text becomes the error code and the
		 * other fields stay -1. Otherwise the id, response text and network error code and class
		 * come from the request.
		 */
		public void sentSMS(ServiceMessage msg) throws JSONException, LSException
		{
			if(smsTransport == null)
				smsTransport = SMSTransport.getInstance(serviceInstance);
			
			JSONObject requestParams = msg.getJSONPayload();

			// first thing, check for error params; if present, this is
			// an error notification
			
			String errorText = requestParams.optString("errorText",null);
			long networkMsgId = -1;
			String errorCode = null;
			int networkErrCode = -1;
			int netErrClass = -1;
			
			if(errorText == null)
			{
				// networkMsgId is read with optInt, so it is limited to the int range before
				// widening to long.
				networkMsgId = requestParams.optInt("networkMsgId", -1);
				errorCode = requestParams.optString("responseText", null);
				networkErrCode = requestParams.optInt("networkErrorCode", -1);
				netErrClass = requestParams.optInt("networkErrorClass", -1);
			}
			else
			{
				errorCode = errorText;
			}
			
			SMSMessageError msgResponse = new SMSMessageError(errorCode, networkErrCode, netErrClass);
			msgResponse.setNetworkMsgID(networkMsgId);
			
			smsTransport.sentSMS(msgResponse);
		}

		
		public void getMessageDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
			
			doRecordQuery(msg, RichMessage.class, messageId);
		}

		public void getMessageRecipientDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
	        
	        doAssociationQueryNew(
	        	msg, 
	        	Sql.all(Recipient.class)
	        			.where(Sql.whereIs(Recipient.messageRelationship, ActiveRecord.getIdAsLong(messageId)))
	        			,
	            messageId,
	            0);
		}

		/**
		 * Only SMS messages can be deleted here; other types are reported as an invalid id. The
		 * transport is told after the delete.
		 */
		@Deprecated
		public void deleteSms(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String messageId = requestParams.getString("messageId");
			
			RichMessage message = ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
	        
	        if (message == null || !message.getMessageType().equals("SMS")) 
	        {
	            msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");		
	            return;
	        }

	        message.delete();
	        
	        smsTransport.msgDeleted();
	        
	        msg.respondTrue();
		}		
		
		
		public void getMessagesFromFolder(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();

			String folderName = requestParams.getString("folderName");
			
			// The folder is looked up by name on the SMS account loaded in init.
			RichMessagingFolder folder = smsAccount.loadFolder(folderName);
	        
	        if (folder == null) 
	        {
	            msg.respondError("ErrorGenericInvalidParameter", "folderName is invalid");		
	            return;
	        }

	        SqlFind<ActiveRecordSlice> query = 
	        			folder.getMessages()
	        				.sqlAll()
	        				.orderBy("deviceTimeStamp ASC")
	        				.slices(
			        				"deviceTimeStamp", 
			        				"status",
			        				"timeStamp",
			        				"flags",
			        				"messageText");
	        
	        doAssociationQueryNew(msg,	query, folder.getIdAsString(),	0);
		}

		
		public void sendMemoryFullNotification(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			smsTransport.memoryFullNotification();
			msg.respondTrue();
		}
		
		
		/**
		 * Answers pending at once, then answers again when the executor has read the SMSC address:
		 * empty text if there is none, and error if the task failed.
		 */
		public void getSMSCAddress(ServiceMessage msg) throws LSException
		{
			String smscAddr = "pending";
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncFuture<String> future = AsyncExecutor.<String> execute(new AsyncCallable<String>() {
				@Override
				public String call() throws Exception
				{
					String smscAddr = null;
					try {
						smscAddr = smsTransport.getSMSCAddr();
					}
					catch (InterruptedException e) {
						// An interrupted read is reported like a missing address, as empty text.
						smscAddr = null;
					}

					return smscAddr;
				}
			}, "SMS getSMSC address");

			future.addCallback(new AsyncCallback<String>() {

				@Override
				public void onComplete(String result)
				{
					String smscAddr = null;

					if (result != null) {
						if (result.length() > 0)
							smscAddr = result;
						else smscAddr = "";
					}
					else {
						smscAddr = "";
					}

					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\"}");
					}
					catch (LSException e) {
					}
				}

				@Override
				public void onError(Exception e)
				{
					String smscAddr = "error";
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\"}");
					}
					catch (LSException e1) {
					}
				}
				
			});
			
			msg.respond("{\"smscAddr\":\""+smscAddr+"\"}");
		}

		
		/**
		 * Same two-step reply as getSMSCAddress, for both the SMSC address and the email gateway;
		 * each missing value becomes empty text on its own.
		 */
		public void getSMSCAddressAndEmailGateway(ServiceMessage msg) throws LSException
		{
			String smscAddr = "pending";
			String emailGateway = "pending";
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncFuture<SMSTransport.SMSNetworkSettings> future = AsyncExecutor.<SMSTransport.SMSNetworkSettings> execute(new AsyncCallable<SMSTransport.SMSNetworkSettings>() {
				@Override
				public SMSTransport.SMSNetworkSettings call() throws Exception
				{
					SMSTransport.SMSNetworkSettings settings = null;
					try {
						settings = smsTransport.getSMSCAddrAndEmailGateway();
					}
					catch (InterruptedException e) {
						settings = null;
					}

					return settings;
				}
			}, "SMS getSMSC address");

			future.addCallback(new AsyncCallback<SMSTransport.SMSNetworkSettings>() {

				@Override
				public void onComplete(SMSTransport.SMSNetworkSettings result)
				{
					String smscAddr = null;
					String emailGateway = null;
					
					if (result != null) {
						
						// deal with undef smsc addr
						if(result.smscAddress != null)
						{
							if (result.smscAddress.length() > 0)
								smscAddr = result.smscAddress;
							else 
								smscAddr = "";
						}
						else
						{
							smscAddr = "";
						}
						
						// deal with undef email gateway
						if(result.smsEmailGateway != null)
						{
							if (result.smsEmailGateway.length() > 0)
								emailGateway = result.smsEmailGateway;
							else 
								emailGateway = "";
						}
						else
						{
							emailGateway = "";
						}
					}
					else 
					{
						smscAddr = "";
						emailGateway = "";
					}
					
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\",\"emailGateway\":\"" + emailGateway +"\"}");
					}
					catch (LSException e) {
					}
				}

				@Override
				public void onError(Exception e)
				{
					String smscAddr = "error";
					String emailGateway = "error";
					
					try {
						msgToRespondTo.respond("{\"smscAddr\":\"" + smscAddr + "\",\"emailGateway\":\"" + emailGateway +"\"}");
					}
					catch (LSException e1) {
					}
				}
				
			});
			
			msg.respond("{\"smscAddr\":\""+smscAddr+"\",\"emailGateway\":\"" + emailGateway + "\"}");			
		}

		
		public void setSMSCAddress(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			String smscAddr = requestParams.getString("smscAddr");
			
			smsTransport.setSMSCAddr(smscAddr);
			
			msg.respondTrue();
		}
		
		public void setSMSCAddressAndEmailGateway(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			String email = requestParams.getString("emailGateway");
			String smsc = requestParams.getString("smscAddr");
 			smsTransport.setSMSCAndEmailGateway(smsc, email);
			msg.respondTrue();
		}

		/**
		 * Answers pending, then sends a second reply of successful or failed once the transport
		 * has tried to send without saving to the database.
		 */
		public void sendSMSNoDBSave(ServiceMessage msg) throws JSONException, LSException
		{
			JSONObject requestParams = msg.getJSONPayload();
			final String address = requestParams.getString("address");
			final String messageText = requestParams.getString("messageText");
			
			final ServiceMessage msgToRespondTo = msg;
			
			AsyncExecutor.<Boolean> execute(new AsyncCallable<Boolean>() {
				@Override
				public Boolean call() throws Exception
				{
					boolean success = smsTransport.sendSMSNoDBSave(address, messageText);
					
					if(success)
						msgToRespondTo.respond("{\"status\":\"successful\"}");
					else
						msgToRespondTo.respond("{\"status\":\"failed\"}");
					
					return true;
				}
			}, "Messaging sendSMSNoDBSave");
			
			msg.respond("{\"status\":\"pending\"}");
		}		
		
		
	}

	/**
	 * States of the MMS handler: the queue is processed only from idle, and the WAN connect and
	 * disconnect steps move the handler through the waiting states.
	 */
	enum MmsHandlerActionState
	{
		idle,
		waitingForConnect,
		waitingForDisconnect,
		processingQueue,
		initializing
	};
	/**
	 * Handlers under /mms and the MMS connection state machine. Startup waits for four callbacks;
	 * sending needs state idle and an MMS data connection, which is requested from the WAN service
	 * and tracked through a getstatus subscription.
	 */
	protected class MmsCategoryHandler
	{
		private LunaARService serviceInstance = null;
		/**
		 * Receipt of the WAN getstatus subscription; null means not subscribed, which
		 * taskPoleForMmsApn treats as no longer waiting for a connection.
		 */
		MessageReceipt statusReceipt = null;
		/**
		 * Set when queued MMS work arrives and cleared when processing starts.
		 */
		boolean messagesWaitingtoForProcess = false;
		/**
		 * Time in ms of the last connect request; used to space requests by WAN_D_WAIT.
		 */
		long lastRequestOfWanD = 0;
		/**
		 * Minimum gap in ms between two connect requests.
		 */
		static final long WAN_D_WAIT = 1000;
		/**
		 * Timeout value passed to the task scheduler for the next poll.
		 */
		static final long WAN_D_POLL = 30;
		/**
		 * True while a poll task is scheduled, so only one is outstanding at a time.
		 */
		boolean pollingForWanD = false;
		boolean mmsConnectionUp = false;
		boolean internetConnectionUp = false;
		boolean tetheredConnectionUp = false;
		/**
		 * Set when the WAN service refuses MMS because a tethered connection is active; polling
		 * then stops while tethering stays up.
		 */
		boolean noPollingWhileTetheredActive = false;
		MmsHandlerActionState actionState = MmsHandlerActionState.idle;
		/**
		 * True when mms and internet are listed on the same connection entry; disconnecting is
		 * then skipped.
		 */
		boolean mmsApnIsSameAsInternet = false;
		
		/**
		 * Base of the WAN service calls; mockTransportSetState can replace it.
		 */
		String wanDaemonServiceString = "luna://com.belraria.wan/";
		
		/**
		 * Readiness flags for the four startup callbacks; checkInitialized leaves the initializing
		 * state once all of them are true.
		 */
		boolean uaProfBack = false;
		boolean uaStringBack = false;
		boolean meidBack = false;
		boolean aaaPassBack = false;
		
		public MmsCategoryHandler(LunaARService service)
		{
			serviceInstance = service;
			// Stays initializing until checkInitialized sees every startup flag, so
			// processMessagesInQueue refuses to run before then.
			actionState = MmsHandlerActionState.initializing;
			
			// subscribe for system prefs changes
			// this is to pick out uaProf and uaString changes.
			serviceInstance.sendMessage(
					"luna://com.belraria.systemservice/getPreferences",
					"{\"subscribe\":true,\"keys\":[\"uaString\"]}",
					"/mms", 
					"SystemPrefsCallbackUserAgentChange");
			
			// subscribe to see if user agent profile changed
			serviceInstance.sendMessage(
					"luna://com.belraria.systemservice/getPreferences",
					"{\"subscribe\":true,\"keys\":[\"uaProf\"]}",
					"/mms",
					"SystemPrefsCallbackUserAgentProfChange");
			
			//need to check if the carrier is Bell for it requires AAA auth to be sent
			serviceInstance.sendMessage(
					"luna://com.belraria.data.carriernetworksettings/getCurrentCarrierIdentification", 
					"{}", 
					"/mms", 
					"carrierNetSetsCallbackCheckCarrierName");
			
			logger.finer("subscribing for uaProf and string");
		}
		
		// this is a task scheduler kickoff point-
		private void schedulePoleForMmsApnTask() throws JSONException
		{
			// A poll that is already scheduled makes this a no-op; taskPoleForMmsApn clears the
			// flag when the poll fires.
			if(pollingForWanD)
				return;
			
			logger.finer("+++++schedulePoleForMmsApnTask");
			
			// sends a taskscheduler /setTimeoutTask that calls back
			// /mms/taskPoleForMmsApn
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uri", "luna://com.belraria.messaging/mms/taskPoleForMmsApn");
			JSONObject arguments = new JSONObject();
			// arguments is sent as a JSON string, not as a nested object.
			jsonObject.put("arguments", arguments.toString());
			jsonObject.put("timeout", WAN_D_POLL);
			String jsonString = jsonObject.toString();
			
			pollingForWanD = true;
			serviceInstance.sendMessage("luna://com.belraria.taskScheduler/setTimeoutTask", jsonString, "/mms", "taskSchedulerCallbackPoleforMmsApn");
			logger.finer("-----schedulePoleForMmsApnTask");
		}
		
		// response of the task scheduler to the timeout task request
		public void taskSchedulerCallbackPoleforMmsApn(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();	
			logger.fine("taskSchedulerCallbackPoleforMmsApn:: " + requestParams.toString());
		}
		
		//Pole For Connection to be UP
		public void taskPoleForMmsApn(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("taskPoleForMmsApn:: " + requestParams.toString());
			
			// Clears the scheduled flag first so that a new poll can be scheduled below.
			pollingForWanD = false;
			
			// Without a status subscription the handler is not waiting for a connection, so the
			// poll ends.
			if(statusReceipt == null)
			{
				//shouldnt be here
				logger.finest("no longer looking for MMS conenction, just return ");
				return;
			}
			
			if(!messagesWaitingtoForProcess)
			{
				int numMessages = 0;
				try {
					// With no flagged work, the database decides: no in-progress MMS ends the
					// poll; otherwise the state is reset to idle.
					numMessages = ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?", "MMS", true));
				} catch (ActiveRecordException e) {
					logger.finer("unable to query numMessage inProgress, assuming 0");
				}
				
				if(numMessages == 0)
				{
					// dont start messaging sending...
					return;
				}
				actionState = MmsHandlerActionState.idle;
				
				// messages waiting to go
				logger.finest("taskPoleForMmsApn:: messages waiting to go");
			}
			else
			{
				logger.finest("taskPoleForMmsApn:: messages waiting to go");
			}
			
			// Polling continues only with an internet connection and no tethering block; it then
			// schedules the next poll and asks for the MMS connection again.
			if(!internetConnectionUp || (tetheredConnectionUp && noPollingWhileTetheredActive))
			{
				// no polling without internet connection or while tethering blocks it
			}
			else
			{
				logger.finest("scheduling and connecting wan poller");
				
				schedulePoleForMmsApnTask();
				
				wanConnectMmsDataService();
			}
		}
		

		/**
		 * Runs after each startup callback. Once all four flags are set it goes idle and, if
		 * in-progress MMS records exist, flags work and starts processing them.
		 */
		private void checkInitialized()
		{
			if(uaProfBack && uaStringBack && meidBack && aaaPassBack)
			{
				actionState = MmsHandlerActionState.idle;
				
				//process messages from db
				try
				{
					List<RichMessage> inProgressMessages = ActiveRecord.find(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?", "MMS", true));
					logger.finer("queried for in progress messages");					
					
					if(inProgressMessages.size() > 0)
					{
						logger.finer("messages recovered upon init of mms");
						//send messages
						messagesWaitingtoForProcess = true;
						processMessagesInQueue();
					}
				}
				catch(ActiveRecordException e)
				{
					logger.warning("AR Exception", e);
				}				
			}
		}
		
		// on boot, need to check if bell mobility to handle the AAA username/password bit
		public void carrierNetSetsCallbackCheckCarrierName(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++carrierNetSetsCallbackCheckCarrierName");
			
			JSONObject requestParams = msg.getJSONPayload();
			
			String carrierName = requestParams.optString("shortName", "");
			
			// For carriers other than the two short names checked here, the two telephony answers
			// are not needed, so their flags are set at once. For those two names, a PDP profile
			// query and a data fields query are sent, and their callbacks set the flags.
			if(!carrierName.equals("bellmo") && !carrierName.equals("Bell Mobility"))
			{
				logger.finer("not bellmo, no need to query for 407 username/pass");
				meidBack = true;
				aaaPassBack = true;
				
				// check if we are verizon- and set its required header
				if(carrierName.compareToIgnoreCase("verizon") == 0)
				{
					// One carrier name, compared ignoring case, also gets a carrier-specific MDN
					// header name set on the transport.
					mmsListener.getMmsTransport().setXMdnHeaderName("X-VZW-MDN");
				}
				
				checkInitialized();
			}
			else
			{
				logger.finer("bell mobility, look for 407 username/pass");
				
				serviceInstance.sendMessage(
						"palm://com.belraria.telephony/pdpProfileQuery",
						"{\"slot\":1}",
						"/mms", 
						"telephoneyPdpQueryCallback");
				
				serviceInstance.sendMessage(
						"palm://com.belraria.telephony/dataFieldsQuery",
						"{}",
						"/mms", 
						"telephoneydataFieldsQueryCallback");				
			}
			
			logger.finer("-----carrierNetSetsCallbackCheckCarrierName");
		}






		//==============================================================================================
		// System Prefs Callback handlers
		//==============================================================================================

		public void telephoneyPdpQueryCallback(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++telephoneyPdpQueryCallback");

			JSONObject requestParams = msg.getJSONPayload();
			JSONObject extended = requestParams.optJSONObject("extended");
			if (null != extended)
			{
				String aaapassword = extended.optString("aaapassword", "");
				logger.finer("aaapassword " + aaapassword);

				// The value found becomes the transport's challenge password.
				mmsListener.getMmsTransport().setChallengePassword(aaapassword);
			}

			// The flag is set even when no extended block came back, so startup can still
			// complete.
			this.aaaPassBack = true;
			checkInitialized();
		}

		public void telephoneydataFieldsQueryCallback(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++telephoneydataFieldsQueryCallback");

			JSONObject requestParams = msg.getJSONPayload();
			JSONObject extended = requestParams.optJSONObject("extended");
			if (null != extended)
			{
				String meid = extended.optString("meid", "");
				logger.finer("meid " + meid);

				mmsListener.getMmsTransport().setChallengeUsername(meid);
			}

			// Set regardless of the reply's content; the meid, if present, became the challenge
			// username above.
			this.meidBack = true;
			checkInitialized();
		}

		public void SystemPrefsCallbackUserAgentChange(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++SystemPrefsCallbackUserAgentChange");

			JSONObject requestParams = msg.getJSONPayload();
			String uaString = requestParams.optString("uaString", "");
			logger.finer("uaString " + uaString);
			try
			{
				MmsPrefs prefs = MessagingUtility.getMMSPrefs();
				// MMS prefs are written only when the value differs; either way the flag is set
				// and startup is checked again.
				if (false == uaString.equals(prefs.getUaSring()))
				{
					logger.finer("uaString changing");
					prefs.setUaString(uaString);
					prefs.save();
				}
			}
			catch (ActiveRecordException e)
			{
				logger.finer("unable to retrieve mms prefs to store uaprof and string");
			}

			this.uaStringBack = true;
			checkInitialized();
			logger.finer("-----SystemPrefsCallbackUserAgentChange");
		}

		public void SystemPrefsCallbackUserAgentProfChange(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++SystemPrefsCallbackUserAgentProfChange");

			JSONObject requestParams = msg.getJSONPayload();
			String uaProf = requestParams.optString("uaProf", "");
			logger.finer("uaProf " + uaProf);

			try
			{
				MmsPrefs prefs = MessagingUtility.getMMSPrefs();
				// Same rule as the user agent string: save only on change, then set the flag and
				// check startup again.
				if (false == uaProf.equals(prefs.getUaProf()))
				{
					logger.finer("uaProf changing");
					prefs.setUaProf(uaProf);
					prefs.save();
				}
			}
			catch (ActiveRecordException e)
			{
				logger.finer("unable to retrieve mms prefs to store uaprof and string");
			}

			this.uaProfBack = true;
			checkInitialized();
			logger.finer("-----SystemPrefsCallbackUserAgentProfChange");
		}


		//==============================================================================================
		// Message Handling Methods
		//==============================================================================================

		public void asyncMmsTaskListExecuteDone(SimpleMessage<ErrorResponse> msg)
		{
			logger.finer("+++++asyncMmsTaksListExecuteDone");

			// Posted by processMessagesInQueue's task when it ends, whatever the outcome; the
			// error code is only logged.
			ErrorResponse response = msg.getPayload();
			String errorCode = response.getErrorCode();
			logger.finer("errorCode : " + errorCode);

			// Newly flagged work, or in-progress records left in the database, restart processing
			// from idle; with none left, the MMS data connection is released.
			if (messagesWaitingtoForProcess)
			{

				logger.finer("asyncMmsTaksListExecuteDone:: more messages in Q");
				actionState = MmsHandlerActionState.idle;
				processMessagesInQueue();
			}
			else
			{
				int numMessages = 0;
				try
				{
					numMessages = ActiveRecord.count(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?",
							new Object[]{"MMS", true}));
				}
				catch (ActiveRecordException e)
				{
					logger.finer("unable to query numMessage inProgress, assuming 0");
				}
				if (numMessages > 0)
				{
					logger.finer("asyncMmsTaksListExecuteDone:: numMessages > 0, more messages in Q");
					actionState = MmsHandlerActionState.idle;
					processMessagesInQueue();
				}
				else
				{
					logger.finer("asyncMmsTaksListExecuteDone:: no pending messages, disconnecting wan data");
					wanDisconnectMmsDataService();                    //disconnect from the mmsapn
				}
			}
			logger.finer("-----asyncMmsTaksListExecuteDone");
		}

		public void taskSchedulerCallbackHandleMms(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("messageScheduled " + requestParams.toString());
		}

		public void callbackPowerd(ServiceMessage msg) throws JSONException
		{
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("callbackPowerd:: " + requestParams.toString());
		}

		/**
		 * Asks the power service to keep the device awake for duration ms under an id built from
		 * the given number; powerdKeepAwakeOff ends the same id.
		 */
		private void powerdKeepAwakeOn(int id, long duration)
		{
			logger.finer("setting powerd to keep me awake");
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("id", "com.belraria.messaging.mms-" + id);
				jsonObject.put("duration_ms", duration);
				String jsonString = jsonObject.toString();

				serviceInstance.sendMessage("palm://com.belraria.power/com/belraria/power/activityStart", jsonString, "/mms", "callbackPowerd");
			}
			catch (JSONException e)
			{
				logger.warning("unable to send a message to powerd to keep device awake while receiving mms");
			}
		}

		private void powerdKeepAwakeOff(int id)
		{
			logger.finer("setting powerd to no longer keep me awake");
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("id", "com.belraria.messaging.mms-" + id);
				String jsonString = jsonObject.toString();

				serviceInstance.sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", jsonString, "/mms", "callbackPowerd");
			}
			catch (JSONException e)
			{
				logger.warning("unable to send a message to powerd to end keep device awake while receiving mms");
			}

		}

		/**
		 * Queues one MMS by id: marks it in progress, shows the waiting-for-data status if a
		 * connection is pending, flags work and tries to process the queue before answering true.
		 */
		public void taskHandleMms(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException
		{
			// if mms listener is null, create it here
			if (mmsListener == null)
			{
				mmsListener = getMmsWapMessageListener(serviceInstance);
			}

			logger.info("+++++taskHandleMms");
			// Resetting the last request time lets the coming connect request go out even within
			// WAN_D_WAIT of the previous one.
			lastRequestOfWanD = 0;
			if (msg == null)
			{
				logger.info("taskHandleMms called with null msg param");
				return;
			}
			JSONObject requestParams = msg.getJSONPayload();
			long messageId = requestParams.getLong("messageId");
			RichMessage mmsBaseMessage = ActiveRecord.findById(RichMessage.class, messageId);
			if (mmsBaseMessage == null)
			{
				logger.info("no message found with id " + messageId);
				return;
			}
			mmsBaseMessage.setIsInProgress(true);
			// The status is changed only while a connection is awaited; otherwise only
			// isInProgress changes.
			if (MmsHandlerActionState.waitingForConnect == actionState)
			{
				mmsBaseMessage.setStatus(RichMessage.STATUS_WAITING_FOR_DATA_CONNECT);
			}
			try
			{
				mmsBaseMessage.update(new String[]{"status", "isInProgress"});
			}
			catch (ActiveRecordException e)
			{
				logger.finer("failed to save in AR isInProgress state for MMSMessage");
			}
			logger.fine("add message to queuedMmsMessageIds : " + messageId);
			messagesWaitingtoForProcess = true;
			processMessagesInQueue();
			msg.respondTrue();
			logger.fine("----mmsTaskExecute");
		}




		//==============================================================================================
		// Wan Category Callback Methods
		//==============================================================================================

		public void wanCallbackDisconnectService(ServiceMessage msg) throws JSONException
		{
			if (null == msg.getPayload())
			{
				return;
			}
			JSONObject requestParams = msg.getJSONPayload();
			if (logger.isFinestLoggable)
			{
				logger.finest("wanCallbackDisconnectService::" + requestParams.toString());
			}
			// With a shared APN nothing was disconnected, so the handler goes back to idle and
			// resumes queued work; otherwise a reported error schedules another poll.
			if (mmsApnIsSameAsInternet)
			{
				actionState = MmsHandlerActionState.idle;
				if (messagesWaitingtoForProcess)
				{
					processMessagesInQueue();
				}
			}
			else
			{
				int errorCode = requestParams.optInt("errorCode", 0);
				if (0 != errorCode)
				{
					schedulePoleForMmsApnTask();
				}
			}
		}

		private void wanFailedToGetMmsConenction() throws JSONException
		{
			logger.finer("error connecting mms apn");
		}

		public void wanCallbackConnectService(ServiceMessage msg) throws JSONException
		{
			logger.finer("+++++wanCallbackConnectService");
			if (null == msg.getPayload())
			{
				return;
			}

			JSONObject requestParams = msg.getJSONPayload();
			logger.finer("wanCallbackConnectService:: " + requestParams);
			int errorCode = requestParams.optInt("errorCode", 0);

			// The tethering block is cleared on every reply and set again only while the WAN
			// service keeps reporting it.
			noPollingWhileTetheredActive = false;
			if (8221 == errorCode)
			{
				//errorCode 8221: a tethered connection is active, so the mms connection cannot be made
				logger.finer("WanD reporting that tethered connection is active and MMS cannot be made");
				noPollingWhileTetheredActive = true;
			}
			else if ((0 != errorCode) && (8225 != errorCode))
			{
				//errorCode 8225 is not treated as an error
				wanFailedToGetMmsConenction();
			}
			logger.finer("-----wanCallbackConnectService");
		}


		/**
		 * Subscribes to WAN status if not yet subscribed, moves to waitingForConnect and sends a
		 * connect request unless one went out within WAN_D_WAIT ms.
		 */
		private void wanConnectMmsDataService()
		{
			if (null == statusReceipt)
			{                  //since we arent yet subscribed to wanD getstatus
				logger.finest("subscribing to getstatus");
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms",
						"wanCallbackServiceStatus");      //subscribe to the status of the wan service connections
			}
			logger.finer("+++++wanConnectMmsDataService");
			if (wanDaemonServiceString.length() > 0)
			{                //send message to wan to have it connect to mms
				logger.finer("setting state to waiting for connect and requesting connection " + wanDaemonServiceString);
				actionState = MmsHandlerActionState.waitingForConnect;
				long current = System.currentTimeMillis();
				// A request at 5000 ms blocks another until after 6000 ms; a call at 5600 ms only
				// changes the state.
				if (current > (lastRequestOfWanD + WAN_D_WAIT))
				{
					serviceInstance.sendMessage(wanDaemonServiceString + "connectservice", "{\"service\":\"mms\"}", "/mms",
							"wanCallbackConnectService");
					lastRequestOfWanD = current;
				}
				else
				{
					logger.finest("not requesting mms connection because we already requested it within our wait period");
				}
			}

			logger.finer("-----wanConnectMmsDataService");
		}


		/**
		 * With a shared APN there is nothing to disconnect, so the status subscription is dropped
		 * and the state goes idle at once. Otherwise the state waits for the WAN service's
		 * disconnect status.
		 */
		private void wanDisconnectMmsDataService()
		{
			mmsConnectionUp = false;
			if (mmsApnIsSameAsInternet)
			{                //if mms and internet connection are the same, we dont need to disconnect
				if (null != statusReceipt)
				{
					logger.finest("unsubscribing from getstatus");
					statusReceipt.cancel();
					statusReceipt = null;
				}
				logger.finer("no need to disconnect mms apn as it is the same as the internet apn");
				actionState = MmsHandlerActionState.idle;
			}
			else
			{
				logger.finer("set state to waitingForDisconnect and request disconnect");
				actionState = MmsHandlerActionState.waitingForDisconnect;
				if (wanDaemonServiceString.length() > 0)
				{
					serviceInstance
							.sendMessage(wanDaemonServiceString + "disconnectservice", "{\"service\":\"mms\"}", "/mms", "wanCallbackDisconnectService");
				}
			}
		}

		/**
		 * Runs only from idle. Without an MMS connection it requests one instead, and the status
		 * callback comes back here once the connection is up.
		 */
		private void processMessagesInQueue()
		{
			if (actionState != MmsHandlerActionState.idle)
			{
				logger.finer("only proceed to process messages when we are idle");
				return;
			}

			if (false == mmsConnectionUp)
			{
				wanConnectMmsDataService();
				return;
			}
			final List<RichMessage> inProgressMessages;
			try
			{
				inProgressMessages = ActiveRecord.find(Sql.all(RichMessage.class).where("messageType = ? AND isInProgress = ?",
						new Object[]{"MMS", true}));
				if (logger.isFineLoggable)
				{
					logger.fine("checkForMessagesInQueue: messages qued up to handle " + inProgressMessages.size());
				}
			}
			catch (ActiveRecordException e)
			{
				logger.fine("unable to recover list of message to send");
				return;
			}

			// State and flag change before the task starts, so work that arrives meanwhile sets
			// the flag again and is picked up in asyncMmsTaskListExecuteDone.
			actionState = MmsHandlerActionState.processingQueue;
			messagesWaitingtoForProcess = false;
			AsyncExecutor.execute(new AsyncCallable<Boolean>()
			{
				@Override
				public Boolean call() throws Exception
				{
					// Stay-awake time grows with the batch: 3 messages give 300000 ms.
					powerdKeepAwakeOn(1, 100000 * inProgressMessages.size());
					// The done message starts out as a failure and is switched to success only if
					// the listener returns normally.
					ErrorResponse payload = new ErrorResponse("1", "failure");
					SimpleMessage<ErrorResponse> asyncDoneMessage = new SimpleMessage<ErrorResponse>(serviceInstance);
					asyncDoneMessage.setCategory("/mms");
					asyncDoneMessage.setMethod("asyncMmsTaskListExecuteDone");
					asyncDoneMessage.setPayload(payload);
					try
					{
						mmsListener.mmsTaksListExecute(inProgressMessages);
						logger.finest("setting error response to no error");
						payload = new ErrorResponse("0", "none");
						logger.finest("setting payload");
						asyncDoneMessage.setPayload(payload);
					}
					catch (final Throwable t)
					{
						logger.warning("uncaught exception thrown while processing mms message Q, message left as in progress");
						logger.warning("exception type " + (t.getCause() != null ? t.getCause().toString() : t.toString()));
					}
					finally
					{
						logger.finest("mmsTasks handled, disconnecting mms service");
						// Posting in finally means the done handler also runs after failures,
						// which keeps the state machine moving.
						serviceInstance.postMessage(asyncDoneMessage);
						powerdKeepAwakeOff(1);
					}
					return true;
				}
			}, "MMS async mmsTaksListExecute");
		}

		/**
		 * Parses a WAN status update into the mms, internet and tethered flags. It moves the state
		 * machine on when the MMS connection comes up or goes down, and it finishes any pending
		 * MMSC test.
		 */
		public void wanCallbackServiceStatus(ServiceMessage msg) throws JSONException
		{

			//got a wan status message from the wan daemon. check if it has what we are looking for
			logger.fine("+++++wanCallbackServiceStatus");
			logger.fine(msg.getPayload().toString());

			JSONObject payload = msg.getJSONPayload();
			JSONArray servicesArray = payload.optJSONArray("connectedservices");
			if (null == servicesArray)
			{
				// A reply without connectedservices is either the subscription acknowledgement,
				// which changes nothing, or a report that no service is connected, which clears
				// all three flags.
				String subscribed = payload.optString("subscribed");
				String returnValue = payload.optString("returnValue");

				if ((null != returnValue) && (null != subscribed) && returnValue.equals("true") && subscribed.equals("true"))
				{
					logger.finer("called back to indicate subscribe");
				}
				else
				{
					logger.fine("wanCallbackServiceStatus: no connectedservices");

					mmsConnectionUp = internetConnectionUp = tetheredConnectionUp = false;
				}
			}
			else
			{
				//check for the three connections that we care about the mms, internet and tethered services
				mmsConnectionUp = internetConnectionUp = tetheredConnectionUp = false;

				//check if data connection is available
				if (payload.optString("dataaccess", "usable").equals("usable") && payload.optString("networkstatus", "attached").equals("attached"))
				{
					//parse message payload and get list of connected services
					for (int k = 0; k < servicesArray.length(); k++)
					{
						// The service list is read only when dataaccess and networkstatus are
						// usable and attached; a missing key counts as those values.
						JSONObject connectedServiceObject = servicesArray.getJSONObject(k);
						logger.fine("wanCallbackServiceStatus: " + connectedServiceObject.toString());

						//find the services sub array which indicates the types of connections that the service supports - ie mms, tethered, internet etc
						JSONArray connectedServiceJSONArray = connectedServiceObject.optJSONArray("service");
						if (null != connectedServiceJSONArray)
						{
							int arraylength = connectedServiceJSONArray.length();

							boolean internetApn = false;
							boolean mmsApn = false;
							boolean tetheredApn = false;

							//got a service connection object, walk through the array
							for (int i = 0; i < arraylength; i++)
							{
								String connection = connectedServiceJSONArray.get(i).toString();

								// connectstatus is checked for each listed service name; active
								// and dormant both count as connected when an IP address is
								// present.
								if (connectedServiceObject.getString("connectstatus").equals("active") || connectedServiceObject.getString("connectstatus")
										.equals("dormant"))
								{
									String ipString = connectedServiceObject.getString("ipaddress");
									if ("mms".equals(connection))
									{        //found something that tells us that we can talk to mms
										if (ipString != null && ipString.length() != 0)
										{
											logger.fine("wanServiceStatusCallback: setting connection up, " + ipString);

											mmsApn = true;
											mmsConnectionUp = true;
											// The listener is given the address of the MMS
											// interface.
											mmsListener.setMmsInterfaceIp(ipString);
											if (MmsHandlerActionState.waitingForConnect == actionState)
											{                //we can perform MMS actions
												logger.finer("connection established, changing actionState to idle");
												actionState = MmsHandlerActionState.idle;
											}
											if (messagesWaitingtoForProcess)
											{                //we have messages waiting to be sent
												logger.info("messages waiting to go and ip established");
												processMessagesInQueue();
											}
										}
									}
									else if ("internet".equals(connection))
									{        //determine if internet connection is up in a separate boolean
										internetApn = true;
										if (ipString != null && ipString.length() != 0)
										{
											logger.finest("internet conenction is up");
											internetConnectionUp = true;
										}
									}
									else if ("tethered".equals(connection))
									{        //determine if tethered connection is up in a separate boolean
										tetheredApn = true;
										if (ipString != null && ipString.length() != 0)
										{
											logger.finest("tethered conenction is up");
											tetheredConnectionUp = true;
										}
									}
									logger.finest("testServiceName " + testServiceName);

									//if we are testing the mmsc and the tested service is up, finish the test
									if (null != testServiceName && testServiceName.equals(connection) && ipString != null && ipString.length() != 0 &&
											null != testingMmscSettingsSerivceMsg && null != testMmsc)
									{
										// A pending MMSC test for this service finishes as soon as
										// that service has an address.
										finishMmscTest(ipString);
									}
								}
								else if (connectedServiceObject.getString("connectstatus").equals("disconnected"))
								{
									//only act on a disconnect when we are actually waiting for something

									if (MmsHandlerActionState.waitingForConnect == actionState &&
											connectedServiceObject.getString("requeststatus").equals("connect failed") && "mms".equals(connection))
									{        //didnt connect, no mms support possible
										// wanFailedToGetMmsConenction only logs; the state stays
										// waitingForConnect.
										logger.finer("mms connection failed to connect");
										wanFailedToGetMmsConenction();
									}
									else if (MmsHandlerActionState.waitingForDisconnect == actionState && "mms".equals(connection))
									{                                    //we were waiting for disconnect for mms
										logger.finer("mms disconnected");
										// After the awaited MMS disconnect, the status
										// subscription is dropped and queued work resumes from
										// idle.
										if (null != statusReceipt) {
											logger.finest("unsubscribing from getstatus");
											statusReceipt.cancel();
											statusReceipt = null;
										}
										actionState = MmsHandlerActionState.idle;
										if (messagesWaitingtoForProcess)
										{                                //we have mms messages waiting to be processed
											processMessagesInQueue();
										}
									}
								}
								else
								{
									logger.finest("dont care about this status of type " + connectedServiceObject.getString("connectstatus"));
								}
							}
							// An entry listing both internet and mms means one shared APN.
							// Internet alone, while a connection is still awaited, schedules
							// another poll and connect request unless tethering blocks it.
							if (internetApn)
							{        //this service entry lists the internet apn
								if (mmsApn)
								{                //do we have a coresponding mmsapn too?
									logger.finer("mms and internet share an APN");
									mmsApnIsSameAsInternet = true;                                //yes - record that fact
								}
								else if (actionState == MmsHandlerActionState.waitingForConnect && null != statusReceipt)
								{            //no mmsapn - make sure we keep checking for one
									mmsApnIsSameAsInternet = false;
									if (noPollingWhileTetheredActive && tetheredApn)
									{
										logger.info("not polling for mms conenction because active tetheredConenction prevents it");
									}
									else
									{
										logger.info("waiting for mms connection, re-request mms connection");
										schedulePoleForMmsApnTask();
										wanConnectMmsDataService();    //if we were in a state to wait for connect then lets request a connect again
									}
								}
							}
						}
					}
				}
			}

			// A test still pending here means its service was not found connected, so it fails. A
			// test finished above has already cleared testMmsc, so it is not finished twice.
			if (null != testServiceName && null != testingMmscSettingsSerivceMsg && null != testMmsc)
			{
				logger.finest("expected apn not connected, call for fail case");
				finishMmscTest(null);
			}
			if (false == mmsConnectionUp)
			{
				logger.finer("mms connection is down");
			}

			logger.fine("-----wanCallbackServiceStatus");
		}

		public void setMMSSettings(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException
		{
			JSONObject requestParams = msg.getJSONPayload();
			// useMmscProxyPrefs is required; mmsc and proxy are stored as given.
			boolean useMmscProxyPrefs = requestParams.getBoolean("useMmscProxyPrefs");
			String mmsc = requestParams.optString("mmsc");
			String proxy = requestParams.optString("proxy");

			MmsPrefs mmscPrefs = PrefsRecord.get(MmsPrefs.class);

			if (null != mmscPrefs)
			{
				if (null == mmsc && null == proxy)
				{
					mmscPrefs.setMmscUrl(null);
					mmscPrefs.setProxy(null);
				}
				else
				{
					mmscPrefs.setMmscUrl(mmsc);
					mmscPrefs.setProxy(proxy);
				}

				mmscPrefs.setUseMmscProxyPrefs(useMmscProxyPrefs);

				mmscPrefs.save();
				msg.respondTrue();
			}
			else
			{
				msg.respondError("ErrorMessagingSmsSettingsNotSet", "couldn't set mms settings");
			}
		}

		public void getMMSSettings(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException
		{
			// Responds with an empty object when no MMS prefs record exists.
			MmsPrefs mmscPrefs = PrefsRecord.get(MmsPrefs.class);
			JSONObject obj = new JSONObject();
			if (null != mmscPrefs)
			{
				obj.put("mmsc", mmscPrefs.getMmscUrl());
				obj.put("proxy", mmscPrefs.getProxy());
				obj.put("useMmscProxyPrefs", mmscPrefs.getUseMmscProxyPrefs());
			}
			msg.respond(obj.toString());
		}

		/**
		 * Built-in encoded notification used only by addFakeMmsMessage.
		 */
		static final String M_NOTIFICATION_IND_MSG = "jIKYV00wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAI2QiRiAKzE0MDg1MDc0Mjk2L1RZUEU9UExNTgCKgI4CgACIBYEDAxOAg2h0dHA6Ly9tbXNjLmNpbmd1bGFyLmNvbS8wMzExMjE0MjMyMTAwMDAzMDAwMDAwMDAwAA==";
		
		/**
		 * Passes a Base64 WAP payload from the router to the MMS listener. Retrieval is immediate
		 * unless delayed retrieval is both supported and chosen; a prefs failure also means
		 * immediate.
		 */
		public void handlemmsmessage(ServiceMessage msg) throws JSONException, LSException {
            if (mmsListener == null) {
                mmsListener = getMmsWapMessageListener(serviceInstance);
            }
			logger.info("new mms message in from the router");

			boolean useImmediateMmsRetrieval = false;
			try {
				MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
				useImmediateMmsRetrieval = prefs.getUseImmediateMmsRetrieval();
				boolean supportDelayedRetrievalOption = prefs.getSupportDelayedRetrievalOption();
				if (!supportDelayedRetrievalOption)
					useImmediateMmsRetrieval = true;
			}
			catch (ActiveRecordException are) {
				logger.warning("failed to read prefs, assume not delayed retrieval");
				useImmediateMmsRetrieval = true;
			}
			
			JSONObject requestParams = msg.getJSONPayload();
			
			final String payload = requestParams.getString("payload");

    		// Corrupt headers and save failures are logged, and the router still gets true.
    		try {
    			mmsListener.handleWapMessage(Base64.decode(payload), useImmediateMmsRetrieval);
    		}
    		catch (HeaderParseException hpe) {
    			logger.fine("unable to handle incoming corrupt message");
    		}
    		catch (ActiveRecordException are) {
    			logger.fine("unable to save incoming message");
    		}
    		
			msg.respondTrue();
		}
		
	    /**
	     * Looks up a platform proxy class by name and builds one bound to the given local address
	     * on port 0. It wraps the given proxy unless that proxy is direct; any reflection failure
	     * returns the given proxy unchanged.
	     */
	    private Proxy getBindProxy(String myAddress, Proxy proxy) {
	        try {
	            Class<?> c = Class.forName("com.belraria.net.PalmProxy");
	            if( proxy != null && proxy != Proxy.NO_PROXY ){
	                Constructor<?> con = c.getConstructor(SocketAddress.class, Proxy.class);
	                SocketAddress addr = new InetSocketAddress(myAddress, 0);
	                return (Proxy)con.newInstance(addr, proxy);
	            }else{
	                Constructor<?> con = c.getConstructor(SocketAddress.class);
	                SocketAddress addr = new InetSocketAddress(myAddress, 0);
	                return (Proxy)con.newInstance(addr);
	            }
	        } catch (Exception e) {
		        e.printStackTrace();
	        }

	        return proxy;
	    }		

		
	    // vars for testing if mmsc connection works with proposed mms settings
		String testMmsc = null;
		/**
		 * Proxy host for the MMSC test; null means connect directly.
		 */
		String testProxyAddress = null;
		int testProxyPort;
		/**
		 * Request of the one MMSC test that may run at a time; non-null means a test is in
		 * progress.
		 */
		ServiceMessage testingMmscSettingsSerivceMsg = null;
		String testServiceName;
		
		/**
		 * Starts a test of proposed MMSC settings: parses the proxy, records the request and
		 * subscribes to WAN status. wanCallbackServiceStatus later finishes the test and sends the
		 * answer. A second request during a test is ignored with no reply.
		 */
		public void validateMmscSettings(ServiceMessage msg) throws JSONException, LSException {
			
			logger.finest("+++++validateMmscSettings");
			if (null == msg) {
				return;
			}
			
			if (null != testingMmscSettingsSerivceMsg) {
				logger.finest("testingMmscSettingsSerivceMsg not null, ignore");
				return;
			}		
			
			JSONObject requestParams = msg.getJSONPayload();
			logger.fine("validateMmscSettings:: " + requestParams.toString());
			String mmsc = requestParams.optString("mmsc");
			String proxyAddress = requestParams.optString("mmsProxy");
			// apn names the WAN service to wait for; it defaults to test.
			testServiceName = requestParams.optString("apn", "test");

    		logger.finest("validate mmsc " + mmsc);
    		logger.finest("validate proxy " + proxyAddress);
			logger.finest("apn " + testServiceName);
			
			JSONObject returnJsonObject = new JSONObject();
			returnJsonObject.put("returnValue", true);
			
			// An empty MMSC is answered as invalid at once.
			if (null == mmsc || mmsc.length() <= 0) {
			    returnJsonObject.put("mmscSettingsValid", false);
				msg.respond(returnJsonObject.toString());
				return;
			}
			
			testMmsc = mmsc;
			
			if (null == proxyAddress || proxyAddress.length() == 0) {
				testProxyAddress = null;
	    		logger.finest("no proxy specified");
			} else {
				// Proxy parsing: host:8080 gives port 8080, host and host: give port 80, and a
				// port that is not a number, such as host:x, also falls back to 80.
				if (proxyAddress.contains(":")) {
					String[] splitUp = proxyAddress.split(":");
					testProxyAddress = splitUp[0];
					// split drops a trailing empty port, so "host:" yields one element
					if (splitUp.length < 2 || null == splitUp[1] || 0 == splitUp[1].length()) {
						logger.warning("invalid port number, try default 80");
						testProxyPort = 80;
					} else {
						try {
							testProxyPort = new Integer(splitUp[1]);
				    		logger.finer("port set to : " + testProxyPort);
						} catch (Exception e) {
							logger.warning("invalid port number, try default 80");
							testProxyPort = 80;
						}
					}
				} else {
					logger.finer("no port specified, defaulting to port 80");
					testProxyAddress = proxyAddress;
					testProxyPort = 80;
				}
			}

			testingMmscSettingsSerivceMsg = msg;
    		// This replaces any existing statusReceipt with a new subscription.
    		statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms", "wanCallbackServiceStatus");

		}
		
		/**
		 * Opens a WAN status query, subscribed or one-off, routed to the same status callback; its
		 * receipt replaces statusReceipt.
		 */
		public void testGetStatus(ServiceMessage msg) throws JSONException, LSException {
			
			JSONObject payload = msg.getJSONPayload();
			
			if (payload.optBoolean("addSubscribe")) {
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{\"subscribe\":true}", "/mms", "wanCallbackServiceStatus");
			} else {
				statusReceipt = serviceInstance.sendMessage(wanDaemonServiceString + "getstatus", "{}", "/mms", "wanCallbackServiceStatus");
			}
			
			msg.respondTrue();
			
		}
		
		
		/**
		 * Tries one HTTP connection to the MMSC through the optional proxy, bound to the MMS
		 * interface address; valid means the connect succeeded. A null address fails the test
		 * without connecting.
		 */
		private void finishMmscTest(String mmsInterfaceIp) {
			logger.finest("+++++finishMmscTest");
			boolean valid = false;
			
			if (null == testingMmscSettingsSerivceMsg) {
				return;
			}
			
			if (null != mmsInterfaceIp) {
			
				try {
					
					URL url = new URL(testMmsc);
					Proxy mmsProxy;
					
					if (null == testProxyAddress) {
						logger.finest("using direct proxy");
						mmsProxy = Proxy.NO_PROXY;
					} else {
						logger.finest("building proxy object " + testProxyAddress);
						mmsProxy = new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress(testProxyAddress, testProxyPort));
					}
					Proxy proxy = getBindProxy(mmsInterfaceIp, mmsProxy);
					HttpURLConnection urlConn = (HttpURLConnection)url.openConnection(proxy);
					// Connect timeout of 60000 ms; any URL or IO error marks the settings invalid.
					urlConn.setConnectTimeout(1000 * 60);
		    		logger.finest("url connection ready");
					urlConn.connect();
		    		logger.finest("test mmsc connection made");
					urlConn.disconnect();
		    		logger.finest("test mmsc connection disconencted");
					valid = true;
				} catch (MalformedURLException mue) {
		    		logger.finest("malformed url exception, not valid");
				} catch (IOException ioe) {
		    		logger.finest("io exception, not valid");
				}
			}
			
			// Test fields are cleared before replying, so the status callback does not finish this
			// test again.
			testProxyAddress = null;
			testProxyPort = 0;
			testMmsc = null;
			testServiceName = null;
			
			// The status subscription is kept while MMS work is waiting, because the queue still
			// depends on its updates.
			if (!messagesWaitingtoForProcess) {
		    	statusReceipt.cancel();
		    	statusReceipt = null;
			}
			
			JSONObject returnJsonObject = new JSONObject();
			
			try {
				returnJsonObject.put("returnValue", true);
				returnJsonObject.put("mmscSettingsValid", valid);
			} catch (JSONException je) {
				logger.severe("JSONException: unable to respond to validatemmscSettings request");
			}
			
			try {
				testingMmscSettingsSerivceMsg.respond(returnJsonObject.toString());
			} catch (LSException lse) {
				logger.severe("LSException: unable to respond to validatemmscSettings request");
			}
			testingMmscSettingsSerivceMsg = null;
    		logger.finest("-----finishMmscTest");
		}

		/**
		 * Switches buffer-file keeping on the listener and debugging mode on its transport
		 * together; on is required.
		 */
		public void setDebuggingStreamToFile(ServiceMessage msg) throws JSONException, LSException {
			JSONObject requestParams = msg.getJSONPayload();
			
			boolean on = requestParams.getBoolean("on");
			
			MmsTransportInterface transport = MessagingService.this.mmsListener.getMmsTransport();
			MessagingService.this.mmsListener.setLeaveMmsBufferFilesForDebugging(on);
			transport.setDebuggingMode(on);
			
			msg.respondTrue();
		}

    	public void mmsCatHandleSmallTest(ServiceMessage msg) throws LSException {
    		
    		logger.fine("mmsCatHandleSmallTest");
    		logger.info("mmsCatHandleSmallTest - info");
    		
    		//respond immediately
    		msg.respond("mms hgfhd");
    		
    	}
    	
    	/**
    	 * Marks the MMS connection up and feeds the built-in notification through handleWapMessage
    	 * as if it had been received; a prefs failure means delayed retrieval here.
    	 */
    	public void addFakeMmsMessage(ServiceMessage msg) throws LSException, HeaderParseException, ActiveRecordException {
    		
    		logger.fine("+++++addFakeMmsMessage");
    	
    		// set these to appear as though connection is up
    		mmsConnectionUp = true;
    		
    		boolean useImmediateMmsRetrieval = false;
    		try {
    			MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
    			useImmediateMmsRetrieval = prefs.getUseImmediateMmsRetrieval();
    		} catch (ActiveRecordException are) {
    			logger.warning("failed to read prefs, assume not delayed retrieval");
    			useImmediateMmsRetrieval = false;
    		}
    		
			MessagingService.this.mmsListener.handleWapMessage(Base64.decode(M_NOTIFICATION_IND_MSG), useImmediateMmsRetrieval);
			
			logger.fine("-----addFakeMmsMessage");
			
			msg.respondTrue();
    	}
    	
    	
    	/**
    	 * Finds a public method by name whose parameter types are exactly the runtime classes of
    	 * args, so primitive values arrive boxed: a boolean argument looks for a Boolean
    	 * parameter. Null args means a method without arguments.
    	 */
    	private Object callReflectiveMockTransportMethod(MmsTransportInterface mockTransport, String methodName, Object... args)
    		throws NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    		
    		Class[] argTypes;
    		
    		if (null == args) {
    			argTypes = null;
    		} else {
    			argTypes = new Class[args.length];
    			for (int i = 0; i < args.length; i++) {
    				argTypes[i] = args[i].getClass();
    			}
    		}
    		
    		Method mockTransportMethod = mockTransport.getClass().getMethod(methodName, argTypes);
    		return mockTransportMethod.invoke(mockTransport, args);
    		
    	}
 
    	
    	/**
    	 * Class name of the test transport; comparing class names tells whether it is installed.
    	 */
    	private static final String mockTransClassName = "com.belraria.messaging.mms.MmsTransportTestImpl";
    	
    	
    	/**
    	 * Switches the listener between the test transport and a new real one according to
    	 * useMockTransport. While the test transport is active, it fakes a connected, shared-APN
    	 * idle state unless told otherwise and sets the transport's behavior through reflective
    	 * setters.
    	 */
    	public void mockTransportSetState(ServiceMessage msg) throws JSONException, LSException, IllegalArgumentException, NoSuchMethodException,
    		IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException {
    		
    		JSONObject requestParams = msg.getJSONPayload();
    		Class<?> c = Class.forName(mockTransClassName);
    		if (null == c) {
    			msg.respondError("1", "mock transport not present");
    		}

    		MmsTransportInterface mockTransportInstance = (MmsTransportInterface)c.newInstance();
    		if (null == mockTransportInstance) {
    			msg.respondError("2", "unable to instantiate mock transport");
    		}
    		
  
   			boolean useMockTransport = requestParams.optBoolean("useMockTransport");
    		if (useMockTransport && !MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
    			MessagingService.this.mmsListener.setMmsTransport(mockTransportInstance);
    			logger.finer("switching to mock transport");
    		} else if (!useMockTransport && MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
    			MmsTransportImpl mmsTransport = new MmsTransportImpl();
    			mmsTransport.init();
    			MessagingService.this.mmsListener.setMmsTransport(mmsTransport);
    			// Back on the real transport, the connection is treated as down until WAN status
    			// reports otherwise.
    			mmsConnectionUp = false;
    			logger.finer("switching back to real transport");
    		}
	
    		if (MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName) ) {
        		if (requestParams.optBoolean("mmsConnectionAlwaysUp", true)) {
        			logger.finer("faking wan data connection up and internet = mms");
            		mmsConnectionUp = true;
            		mmsApnIsSameAsInternet = true;
            		actionState = MmsHandlerActionState.idle;
        		}
    		
	    		String mockWanDaemonString = requestParams.optString("mockWanDaemon");
	    		
	    		if (null != mockWanDaemonString && mockWanDaemonString.length() > 0) {
	    			logger.finer("setting mock wan daemon " + mockWanDaemonString);
	    			wanDaemonServiceString = mockWanDaemonString;
	    		}
			
	    		MmsTransportInterface mockTransport = MessagingService.this.mmsListener.getMmsTransport();
	    	
	    		boolean resetTransport = requestParams.optBoolean("reset");
    			if (resetTransport) {
    				// Cast to Object[] so that null is passed as the array, which selects
    				// resetState without arguments.
    				callReflectiveMockTransportMethod(mockTransport, "resetState", (Object[])null);
    			}
    			
	    		callReflectiveMockTransportMethod(mockTransport, "setMmsFetchFile", requestParams.optString("fetchFile"));
	    		callReflectiveMockTransportMethod(mockTransport, "setFetchWorks", requestParams.optBoolean("fetchWorks", true));
	    		callReflectiveMockTransportMethod(mockTransport, "setSendMessageWorks", requestParams.optBoolean("sendMessageWorks", true));
	    		callReflectiveMockTransportMethod(mockTransport, "setSendNotifyRespWorks", requestParams.optBoolean("sendNotifyRespWorks", true));
	    		// Each setter gets the request value or its default, for example sendReplyStatus
	    		// 128 when the key is absent.
	    		callReflectiveMockTransportMethod(mockTransport, "setSendReplyStatus", requestParams.optInt("sendReplyStatus", 128));
	    		callReflectiveMockTransportMethod(mockTransport, "setTransportIsSetup", requestParams.optBoolean("transportIsSetup", true));
    			
    		}
			
			msg.respondTrue();
    	}
    	
    	
    	/**
    	 * Reports the test transport's counters and flags through reflective getters, or only
    	 * useMockTransport false when the real transport is installed.
    	 */
    	public void mockTransportGetState(ServiceMessage msg) throws JSONException, LSException, IllegalArgumentException, NoSuchMethodException,
			IllegalAccessException, InvocationTargetException {
    		
    		JSONObject obj = new JSONObject();
    		
    		if (MessagingService.this.mmsListener.getMmsTransport().getClass().getName().equals(mockTransClassName)) {
    			
        		MmsTransportInterface mockTransport = MessagingService.this.mmsListener.getMmsTransport();
        		Object[] nullArgs = (Object[])null;
        		
    			obj.put("useMockTransport", true);
    			obj.put("fetched", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getFetched", nullArgs));
    			obj.put("sentMessage", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getSentMessage", nullArgs));
    			obj.put("sentNotifyResp", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getSentNotifyResp", nullArgs));
    			obj.put("transportIsSetup", (Boolean)callReflectiveMockTransportMethod(mockTransport, "getTransportIsSetup", nullArgs));
    			obj.put("timesFetchCalled", (Integer)callReflectiveMockTransportMethod(mockTransport, "getTimesFetchCalled", nullArgs));
    			
    		} else {
    			obj.put("useMockTransport", false);
    		}
    		
    		msg.respond(obj.toString());
    	}
	}
	
	/**
	 * Handlers under /NativeTransports; all except incomingMessageCallback wrap the callback and
	 * post it to the transport thread under the root category with the same method name.
	 */
	protected class NativeTransportsCategoryHandler
	{

		public void loginResultCallback (ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("loginResultCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}
		
		
		public void authenticateCallback (ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("authenticateCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}


		public void setMyAvailabilityCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("setMyAvailabilityCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

		
		public void setMyCustomMessageCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("setMyCustomMessageCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

		public void logoutCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("logoutCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}


		public void buddyListCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("buddyListCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}
		
		/**
		 * Stores an incoming IM on the calling thread: finds the receiving account by service and
		 * username, creates the message, moves it into the inbox inside a thread batch, and
		 * announces it.
		 */
		public void incomingMessageCallback(ServiceMessage serviceMessage) throws JSONException, ActiveRecordException
		{
			JSONObject callbackParams = serviceMessage.getJSONPayload();
			boolean returnValue = callbackParams.optBoolean("returnValue", true);
			
			//If returnValue is false, then we should get an error code and a service name in our callback
			if(!returnValue)
			{
				// A failure report is only logged before returning, with or without a service
				// name; no account state changes here.
				String errorCode = callbackParams.optString("errorCode", "");
				String serviceName = callbackParams.optString("serviceName", "");
				
				if(errorCode.equals("-1") && serviceName.equals(""))
				{
					logger.warning("incomingMessageCallback: The service that we were subscribed to has gone down, but the serviceName was empty. This should never happen");
					return;
					
				}
				
				logger.warning("incomingMessageCallback: The service " + serviceName + ", that we were subscribed to has gone down. Marking the accounts that were logged in using that service as offline...");
				
				return;
					
			}
			
			//GET a bunch of stuff from this callback
			String serviceName  = callbackParams.getString("serviceName"); 
			String username = callbackParams.getString("username");
			String address = callbackParams.getString("usernameFrom");
			String messageText = callbackParams.getString("messageText");
			
			//Now from all of that, get the account that this message was directed to.
			IMAccount account = (IMAccount)AccountManager.findAccountByDomainUsernameAndService(serviceName, username, "IM");
			
			//Now create an IMMessage object with all of this information in it.
			try {
				// Writes between begin and commit form one batch; end runs in finally even when
				// the inbox is missing and commit is skipped.
				ThreadBatch.begin();
				long timeStamp = new Date().getTime();
				// The sender address is unformatted before it is stored; the timestamp is the
				// local receive time.
				RichMessage im = IMMessage.createNewMessage(account.getAccountDomain(), IMAddressFormatter.unformat(address), null, true, account, messageText, timeStamp, false);
				
				RichMessagingFolder inbox = account.loadFolder("Messaging Inbox");
				if(inbox == null)
					return;
				
				ContactChatThread chat = im.moveToFolder(inbox, true, null, null);
				ThreadBatch.commit();
				
	    		// The new message is announced only when the move into the inbox produced a chat.
	    		if (chat != null)
	    		{
	    			MessagingUtility.newMessageReceived(chat.getFirstName(), chat.getLastName(),
	    												chat.getChatAddress(), null, 
	    												im.getMessageText(), chat.getIdAsString(), 
	    												chat.getName(), im.getIdAsString(), 
	    												im.getMessageType(), im.getMessageServiceName());
	    		}
			}
			finally {
				ThreadBatch.end();
			}
			
		}

		public void sendMessageCallback(ServiceMessage serviceMessage)
		{
			SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
			payloadMessage.setCategory("/");
			payloadMessage.setMethod("sendMessageCallback");
			payloadMessage.setPayload(serviceMessage);
			transportThread.postMessage(payloadMessage);
		}

	}
	
	@Override
	public void cleanup() {
		super.cleanup();
	}
	
	
	/**
	 * Creates the messaging tables, then reads the messaging prefs and the MMS prefs.
	 */
	public static void setupDefaultData() throws ActiveRecordException {

		com.belraria.messaging.transports.MessagingUtility.createMessagingTables();
		MessagingUtility.getMessagingPrefs();
		MessagingUtility.getMMSPrefs();
	}
}
