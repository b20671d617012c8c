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

public class MessagingService extends LunaARService {
		
	/**
	 * Holds what is needed to finish sending a message with an attachment. As a non-static inner
	 * class, each instance keeps a reference to its MessagingService.
	 */
	public class PendingMessageWithAttachment {
		public MessageReceipt receipt;
		public RichMessage msg;
		public Part part;
		public String attachmentFilePath;
		public long maxImageSizeKB;
	}
	
	public static final String ERROR_CODE_NO_CONNECTION_AVAILABLE = "ErrorMessagingNoConnectionAvailable";
	public static final String ERROR_CODE_NO_IM_ACCOUNT_EXISTS = "ErrorMessagingNoImAccountExists";
	public static final String ERROR_CODE_NO_BUDDY_EXISTS = "ErrorMessagingNoBuddyExists";
	public static final String ERROR_CODE_SMS_SEND_FAILED = "ErrorMessagingSmsSendFailed";
	public static final String ERROR_CODE_MMS_SETTINGS_NOT_SET = "ErrorMessagingSmsSettingsNotSet";
	public static final String ERROR_CODE_GENERIC_DATABASE_ERROR = "ErrorMessagingGenericDatabaseError";
	public static final String ERROR_CODE_FILE_NOT_SAVED = "ErrorMessagingFileNotSaved";

    
    private static final String ATTACHMENT_FILE_PATH_DEVICE = "/media/internal/Messaging/";
    private static final String ATTACHMENT_FILE_PATH_HOSTED = "Messaging/";
    
    
    private static final int SECONDS_BETWEEN_ACTIVE_CALL_AND_DISPLAYING_REMINDER = 3;     
    private static final int KB_TO_RESERVE_FOR_HEADERS_AND_SMIL = 20;
    private static final String NO_PHONE_NUM_STRING = "SMS Account"; 
        
    private StandardMsgAccount smsAccount = null;
	private RichMessagingFolder outboxFolder = null;
    private SMSTransport smsTransport = null;
    private MmsWapMessageListener mmsListener = null;

	private List<PendingMessageWithAttachment> pendingMessagesWithAttachments = null;
	
    SimpleMessage<DatabaseNotification> folderObserverMessage = null;
    
	MessageReceipt isTelephonyReadyReceipt = null;
	MessageReceipt telephonyPhoneCallsSubscriptionReceipt = null;
	MessageReceipt connectionManagerStatusReceipt = null;
	MessageReceipt connectionManagerDbusSignalReceipt = null;
	MessageReceipt contactUpdateReceipt = null;

	ChatViewQueryHelper chatQueryHelper = null;
	BuddyListQueryHelper buddyListQueryHelper = null;
	HistoryViewQueryHelper historyViewQueryHelper = null;
	List<String> pendingIncomingMessageNotifications = null;
	List<String> pendingReminderNotifications = null;
	public TransportCallbackThread transportThread;

	private static JSONObject defaultCarrierSettings = null;
	
    public boolean onDemoBuild = false;
    
    
	private MmsWapMessageListener getMmsWapMessageListener(LunaServiceThread serviceInstance) {
        
		MmsTransportInterface mmsTransport = new MmsTransportImpl();
		// The transport is initialized before it is attached to the listener.
		mmsTransport.init();
		logger.finer ("got Transport instance");
        MmsWapMessageListener mmsWapMessageListener = MmsWapMessageListener.getInstance(serviceInstance);
		mmsWapMessageListener.setMmsTransport(mmsTransport);        
        return mmsWapMessageListener;
    }

	
    @Override
    protected void init() {

        super.init();        

        logger.finer("+++init");
                

        // The folders stay null if loading throws. The observer registration below checks for
        // that.
        RichMessagingFolder messageQueueFolder = null;
        try {
            smsAccount = StandardMsgAccount.getInstance();
            outboxFolder = smsAccount.loadFolder("Messaging Outbox");
            messageQueueFolder = smsAccount.loadFolder("Messaging Queue");
        }
        catch (ActiveRecordException e) {
            logger.warning("", e);
        }
        
        // Categories are registered during init, before the bus subscriptions below can deliver
        // any callbacks.
        this.registerCategory("/NativeTransports", new NativeTransportsCategoryHandler());
        this.registerCategory("/ArObservers", new ArObserversCategoryHandler(this));

        smsTransport = SMSTransport.getInstance(this);
        // The SMS settings are initialized before the /sms category handler is registered further
        // down.
        smsTransport.initializeSMSSettings();

        this.registerCategory("/mms", new MmsCategoryHandler(this));
        MessagingUtility.initializePreferences(this);
        this.mmsListener = this.getMmsWapMessageListener(this);
		logger.finer ("+++done initializing the mms wap message listener");
        
        IMGroup.findOrCreateIMGroup("\ufad7\ufad7\ufad7\ufad7", null, false);
        
        folderObserverMessage = new SimpleMessage<DatabaseNotification>();
        folderObserverMessage.setCategory("/ArObservers");
        folderObserverMessage.setMethod("messagingFolderChanged");
        if ( outboxFolder != null )
            outboxFolder.addObserver(this, folderObserverMessage);
        if ( messageQueueFolder != null )
            messageQueueFolder.addObserver(this, folderObserverMessage);
            
        try {
            List<IMAccount> accts = ActiveRecord.find(Sql.all(IMAccount.class));
            for(IMAccount account : accts) {
                // An IM account whose folder holds no records has not been set up yet, so its
                // setup runs as a single batch.
                if(account.getFolder().countAll() == 0) {
                    Batch b = new Batch();
                    account.setupAccount(b);
                    b.execute();
                }
                    
                RichMessagingFolder outbox = account.loadFolder("Messaging Outbox");
                // A missing outbox is only logged. That account's outgoing folder is then not
                // observed.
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
	        // A class id of 0 means the messaging tables have not been created yet. Creation runs
	        // asynchronously, so init does not wait for it.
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
	    
	    // Fire-and-forget start of the messaging router. messagingRouterCallback ignores the
	    // reply.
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
		// init must run before start. Minimum priority keeps callback handling from competing with
		// the service's own work.
		transportThread.init();
		transportThread.setPriority(Thread.MIN_PRIORITY);
		transportThread.start();

		// Published so that MessagingUtility can post work to the same thread.
		MessagingUtility.setTransportCallbackThread(transportThread);

		// This subscription is sent only after transportThread has started, because
		// contactUpdateCallback posts every update to that thread.
		contactUpdateReceipt = sendMessage(
				"luna://com.belraria.contacts/registerForContactUpdates",
				"{\"subscribe\":true}", "contactUpdateCallback");

		telephonyPhoneCallsSubscriptionReceipt = sendMessage(
				"luna://com.belraria.telephony/subscribe",
				"{\"events\":\"calls\", \"subscribe\":true}",
				"phoneCallCallback");

		try {
			// A failure here is only logged, so init still completes.
			this.makeAllChatsVisible();
		} catch (ActiveRecordException e) {
			logger.warning("AR exception making hidden chats visible");
		}

		logger.finer("----init");

    }
	

    public void messagingRouterCallback(ServiceMessage msg){
    	//call to start messaging router, no return necessary
    }
    
	public void getTelephonyState(ServiceMessage msg) throws LSException {

		msg.respond(MessagingUtility.getTelephonyState());

	}


	public void isTelephonyReadyCallback(ServiceMessage msg) throws JSONException {

		JSONObject telephonyJSON = msg.getJSONPayload();

		logger.info("isTelephonyReadyCallback:  ----  the telephonyJSON is: "
				+ telephonyJSON.toString());

		Boolean returnVal = telephonyJSON.optBoolean("returnValue", false);
		boolean notifyTransport = false;

		if (returnVal) {
			JSONObject extended = telephonyJSON.optJSONObject("extended");

			if (extended != null) {
				// getBoolean throws JSONException if any of these keys is missing, so a partial
				// "extended" object aborts the callback before any state is stored.
				boolean ready = extended.getBoolean("ready");
				boolean security = extended.getBoolean("securityLocked");
				boolean emergency = extended.getBoolean("emergency");
				boolean networkRegistered = extended
						.getBoolean("networkRegistered");
				boolean dataRegistered = extended.getBoolean("dataRegistered");
				boolean power = extended.getBoolean("power");

				notifyTransport = MessagingUtility.setTelephonyState(power,
						ready, security, emergency, networkRegistered,
						dataRegistered);

			} else {

				String errorText = telephonyJSON.optString("errorText", null);
				if (errorText != null) {
					logger.warning("telephony callback returned error: "
							+ errorText);
				}
			}

		} else {
			// When returnValue is false or absent, the state comes from macroEventTelReady
			// instead. That object uses "registered" rather than "networkRegistered" and carries
			// no ready or emergency flags, so the shorter setTelephonyState overload is used.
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
	
	
	public void phoneCallCallback(ServiceMessage msg) throws JSONException, ActiveRecordException {

		JSONObject telephonyJSON = msg.getJSONPayload();

		logger.info("phoneCallCallback:  ----  the telephonyJSON is: "
				+ telephonyJSON.toString());

		JSONObject eventCalls = telephonyJSON.optJSONObject("eventCalls");

		if (eventCalls != null) {

			// A missing statusChange also yields "", which never equals "active".
			String statusChange = eventCalls.optString("statusChange");
			JSONObject call = eventCalls.optJSONObject("call");
			
			// a call became active: post the reminders of contacts matching its number
			if (statusChange != null && statusChange.equals("active") && call != null) {

				String phoneNumber = call.optString("number");

				// optString returns "" rather than null when "number" is missing, so the empty
				// check is what skips calls without a number.
				if (phoneNumber != null && !phoneNumber.equals("")) {
					
					List<Contact> contactList = PhoneNumber.findContactMatches(phoneNumber);
					
					for (final Contact contact : contactList) {
						
						final Person person = contact.getPerson();
						String reminderText = person.getReminder();
						if (reminderText != null && !reminderText.equals("")) {
							AsyncExecutor.execute(new AsyncCallable<Boolean>() {
							    public Boolean call() {
							    	try {
										// Waits three seconds after the call turns active before
										// posting the reminder. This runs on the async executor so
										// the telephony callback is not blocked during the wait.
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
	

    private void processSMSOutbox() {
    	
		logger.info("in processSMSOutbox");
        if ( smsTransport != null ) {
			// The outbox is processed on the async executor under the name "processSMSOutbox", not
			// on the telephony callback thread.
			AsyncExecutor.execute(new AsyncCallable<Boolean>() {
				public Boolean call() {
					smsTransport.processOutbox(outboxFolder);
					return true;
				}
			}, "processSMSOutbox");
        }
    }
	
	
	public void connectionManagerServiceStatus(ServiceMessage message)
			throws JSONException {
		// The status subscription is made only when the connection manager reports connected. A
		// disconnect signal leaves the earlier receipt untouched.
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

		// Only wraps the status and queues it for transportThread, keeping the bus callback short.
		// transportThread must already exist, or this throws NullPointerException.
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

		// Same hand-off as connectionManagerCallback: contact updates are handled on
		// transportThread, not on the bus thread.
		SimpleMessage<ServiceMessage> payloadMessage = new SimpleMessage<ServiceMessage>();
		payloadMessage.setCategory("/");
		payloadMessage.setMethod("contactUpdateCallback");
		payloadMessage.setPayload(msg);
		transportThread.postMessage(payloadMessage);
	}

	
	//called when a restore starts
	public void restoreInitiated(ServiceMessage msg) {
		MessagingUtility.setRestoreInProgress(true);
	}

	//called when a restore has finished
	public void restoreCompleted(ServiceMessage msg) throws
	    ActiveRecordException, JSONException, LSException {
		
		// Responds before doing the work, so the caller is not held while accounts are set up or
		// removed.
		msg.respondTrue();
		
		MessagingUtility.setRestoreInProgress(false);		

		//Add listeners etc to IMAccounts that have been restored 
		List<IMAccount> imAccounts = ActiveRecord.find(Sql.all(IMAccount.class));
		for(IMAccount account : imAccounts) {
			// Only enabled account types are set up again after a restore. Disabled ones are
			// removed through the messaging service's own removeAccount method.
			AccountType t = (AccountType) account.templateAccountType().get();
			if(t.isEnabled()) {
				logger.info("restoreCompleted - setting up IM account with id:" + account.getId());
	            // An account whose folder holds no records has not been set up yet, so its setup
	            // runs as a single batch.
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
				sendMessage("luna://com.belraria.messaging/removeAccount", o.toString(), null);
			}
		}
		
		// Notified after the loop, so observers refresh IMAccount once, with every restored
		// account already set up.
		Database.notifyClassRefreshEvent(IMAccount.class);
		
		//finally, re-send the last availability selection
		MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
		int availability = prefs.getLastAvailabilitySelection();
		// Availability is re-sent only when the last selection was not offline. fromRestore marks
		// the request as coming from this path.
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
			// getLong throws JSONException if the settings have no mmscMessageSizeLimit.
			long mmsMaxSizeAttach = messagingCarrierSettings.getLong("mmscMessageSizeLimit");
			if ( mmsMaxSizeAttach > 0 ) {
				// Convert the carrier limit from KB to bytes after reserving 20 KB for headers and
				// SMIL. For example, the default 300 becomes (300 - 20) * 1024 = 286720 bytes. A
				// limit of zero or below is passed through unchanged.
				mmsMaxSizeAttach = (mmsMaxSizeAttach - MessagingService.KB_TO_RESERVE_FOR_HEADERS_AND_SMIL)*1024;
			}

			messagingCarrierSettings.remove("mmscMessageSizeLimit");
			messagingCarrierSettings.put("mmscMessageSizeLimit", mmsMaxSizeAttach);
			response.put("carrierSettings", messagingCarrierSettings);
		}
 
		msg.respond(response.toString());
	}
	
	
	/**
	 * Fallback used when the carrier settings cannot be read because of a bad or unknown MCC/MNC
	 * or an I/O error. The object is built on first use and then cached in a static field, so
	 * every later call returns the same instance.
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
	
	
	public void setPlatformType(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
		JSONObject requestParams = msg.getJSONPayload();
		// getString throws JSONException when platformType is missing, and the prefs are then left
		// unchanged.
		String platformType = requestParams.getString("platformType");
		
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		messagingPrefs.setPlatformType(platformType);
		// Only the platformType column is written back.
		messagingPrefs.update(new String[]{"platformType"});
		msg.respondTrue();		
	}
	
	
	public void isFirstUse(ServiceMessage msg) throws LSException, ActiveRecordException {
		
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		if(messagingPrefs.isFirstUseMode()) {
			msg.respond("{\"firstUse\": true}");
		}
		else {
			msg.respond("{\"firstUse\": false}");
		}
	}
}
