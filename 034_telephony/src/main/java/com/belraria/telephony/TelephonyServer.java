/*
 * Runs the telephony service as one long-lived object that turns Luna bus method calls and TIL
 * messages arriving over IPC into queued work, which a single main thread executes through the
 * resolver. Bus entry points and IPC relay callbacks only wrap and enqueue. runMainThread waits on
 * signalObject, acts on reinit or exit signals, then drains the response, high, normal, Luna bus
 * and low-priority queues in the order prioritizerCanGetMore allows. init starts that thread with
 * SIG_REINIT, so its first pass launches a TILStarterThread, and a TIL reconnect repeats this. The
 * object also holds the state the executed functions share: call lines, init and emergency state,
 * network and SIM status, simbooks, STK texts and a properties file whose getters write defaults
 * on first read. Audio, display, service-status and charger notifications are answered by
 * self-posting internal bus commands, and time, radio-settings, CDMA data and charger updates are
 * pushed to other services.
 */
package com.belraria.telephony;

import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance may exist: the constructor stores itself in the static instance field and
 * throws on a second construction, and static accessors such as getInstance, getLog,
 * getIpcInstance and getPlatformTelephonyProfile read that shared state. The third argument of
 * each sendMessage call here matches the name of a method of this class, such as PowerDReply or
 * registerServiceStatusResponse, that handles the reply.
 */
public class TelephonyServer extends LunaServiceThread
{
	public static final boolean COMPILETIME_SETTING__FASTDISPATCH = false;
	
    /**
     * Non-static inner class, so each exception belongs to an enclosing TelephonyServer; it
     * carries only a message, which the constructor, loadProps and saveProps fill with the failing
     * step and file name.
     */
    public class TelephonyServerException extends Exception
    {
    	static final long serialVersionUID = 0L;

        public TelephonyServerException(String explanation)
        {
            super(explanation);
        }
    }
    
    /**
     * Bus endpoints this class calls: the audio ones back playSystemTone, playBusySignal and
     * setMuting, the status ones are subscribed in init and in the status callbacks, and the
     * activity-start one is called each time a time notification is enqueued.
     */
    private static final String lunabusURI_screenControl  = "luna://com.belraria.display/control/setState";
    private static final String lunabusURI_systemSounds   = "luna://com.belraria.audio/dtmf/playAlert";
    private static final String lunabusURI_systemSoundBusySignal   = "luna://com.belraria.audio/dtmf/busyTone";
    private static final String lunabusURI_audiodMutingControl = "luna://com.belraria.audio/phone/setMuted";
    public  static final String lunabusURI_simContactsSync = "luna://com.belraria.contacts/setSIMContacts";
    private static final String audiodPhoneStatusURI = "luna://com.belraria.audio/phone/status";
    private static final String displayStatusURI = "luna://com.belraria.display/control/status";
    public static final String lunabusURI_registerStatus = "luna://com.belraria.bus/signal/registerServerStatus";
    public static final String LunabusURI_signalMatch = "palm://com.belraria.bus/signal/addmatch";
    
	public static final String LunabufURI_powerDActivityStart = "palm://com.belraria.power/com/belraria/power/activityStart"; // for activity manager

    /* audiod phone scenarios */
    private static final String lunabusARG_audiodScenario_HEADSET = "phone_headset";
    /**
     * Scenario names compared with the scenario field of audio notifications in
     * AudioDRelayNotification; the three TTY names pick a profile on any change, the others only
     * while a call is active or the stored scenario already starts with phone_tty.
     */
    private static final String lunabusARG_audiodScenario_TTYFULL = "phone_tty_full";
    private static final String lunabusARG_audiodScenario_TTYHCO = "phone_tty_hco";
    private static final String lunabusARG_audiodScenario_TTYVCO = "phone_tty_vco";
    private static final String lunabusARG_audiodScenario_HEADSETMIC = "phone_headset_mic";
    public static final String lunabusARG_audiodScenario_BTSCO = "phone_bluetooth_sco";
    private static final String lunabusARG_audiodScenario_SPEAKER = "phone_back_speaker";
    public static final String lunabusARG_audiodScenario_NORMAL = "phone_front_speaker";
    
    protected static final DebugLogger LOGGER = DebugLogger.getLogger(
			TelephonyServer.class.getName());
    /**
     * Runnable built in the constructor around this object; init wraps it in mainThread and starts
     * it.
     */
    private static MainThreadStarter mtStart = null;
    /**
     * The single live object, set in the constructor and never cleared in this class, so any later
     * construction throws.
     */
    private static TelephonyServer instance = null;
    private static Thread mainThread = null;
    /**
     * Null until init creates a profile of type Unknown; createNewPlatformProfile replaces it once
     * the network type is known. getNetworkType, isPlatformGSM and isPlatformCDMA dereference it,
     * so they need init to have run.
     */
    private static PlatformTelephonyProfile platformProfile = null;
    /**
     * Shared logger assigned in init; getLog returns null before then, and the property save
     * helpers log through it when a save fails.
     */
    private static QNDLogger log = null;
    
    /**
     * Values of the signal field. runMainThread waits while it is SIG_NORMAL and no message is
     * pending, quits on SIG_EXIT, and launches a new TILStarterThread on SIG_REINIT; the handle
     * methods also return the current signal instead of running when it is EXIT or REINIT.
     */
    public static final int SIG_NORMAL = 0;
    public static final int SIG_EXIT = 1;
    public static final int SIG_REINIT = 2;
    
    /**
     * Handler results sit above the signal values 0 to 2, so the test resultCode >=
     * HANDLE_METHOD_RETURN_OK in runMainThread tells an ordinary result (OK or ERROR) from a
     * signal that must stop the drain loops.
     */
    public static final int HANDLE_METHOD_RETURN_OK = 10;
    public static final int HANDLE_METHOD_RETURN_ERROR = 11;
    
    /**
     * Set to 0 when the TIL connection comes back and to 1 by TilErrorSequence; this class only
     * writes it.
     */
    public int initCount = 0;
    
    /**
     * One name per queue: queueSize and dequeueTilMessage map each to its Vector, LUNABUS meaning
     * lbusQueue, and prioritizerCanGetMore decides which may be drained while others hold work.
     */
    private enum QueueType
    {
    	HI_PRI,
    	NORM_PRI,
    	LO_PRI,
    	RESPONSE,
    	LUNABUS
    }; 
    
    /**
     * Progress of telephony bring-up from no service connection to registered.
     * isTelephonyInitialized treats the first two as not initialized, isTelephonyReady also the
     * third, and enterEmergencyMode temporarily swaps in EMERGENCYLIMITED while remembering the
     * earlier value.
     */
    public static enum InitState
    {
    	LSOFFLINE,
    	TIL_OFF,
    	TIL_ON__RADIO_OFF,
    	TIL_ON__RADIO_ON__NOTREGISTERED,
    	TIL_ON__RADIO_ON__EMERGENCYLIMITED,
    	TIL_ON__RADIO_ON__REGISTERED
    };

    /**
     * Outcome handed to signalInitCompletion; the field starts at LSOFFLINE and init sets NO_ERROR
     * before the first sequence.
     */
    public static enum InitErrorState
    {
    	LSOFFLINE,
    	IPC_FAIL,
    	RESET_RADIO_FAIL,
    	NO_ERROR
    };

    public static enum DebugState
    {
    	NORMAL,
    	DEBUG_UNCONNECTED
    };
    
    /**
     * getGSMSecurityState returns NONE on every call, so the other values are never reported
     * through it.
     */
    public static enum SecurityStateGSM
    {
    	NONE,
    	PINLOCK,
    	PUKLOCK,
    	SIMLOCK
    };
    
    /**
     * Starts UNSET until setBootSecurityStatus records whether a PIN was required at boot.
     */
    public static enum BootSecurityStateGSM
    {
    	UNSET,
    	NONE,
        PINREQ
    };
    
    public static enum FixedDialingStateGSM
    {
    	UNSET,
    	NONE,
    	PINLOCK,
    	PUKLOCK
    };
    
    /**
     * Keys of deviceLockStatusGSM, which setDeviceLockGSM fills and clearDeviceLockGSM removes
     * from.
     */
    public static enum DeviceLockStateGSM
    {
    	NETWORK,
    	NETWORKSUBSET,
    	PROVIDER,
    	CORPORATE,
    	USIM,
    	INVALID
    };
    
    /**
     * Real IPC handler built in init; its monitor also serializes the mock swap in getIpcInstance
     * and unsetMockIpcInstance.
     */
    private PalmIPCHandling_DbusIPC ipcHandler = null;
	/**
	 * When non-null, getIpcInstance hands this out instead of ipcHandler.
	 */
	private PalmIPCHandler mockIpcHandler = null;
    private LbusNotifier lbusNotifier = null;
    private LbusResponder lbusResponder = null;
    /**
     * Created in init; maps TIL message strings and client command names to the function objects
     * the main thread executes. A null result ends init before the main thread exists.
     */
    private Resolver resolver;
    @SuppressWarnings("unused")
	private Hashtable<String, AbstractFunction> tilHandlers = null;

	/* telephony properties */
	Properties props = null;
    
    /**
     * Chosen in init from PROP_DEBUG_UNCONNECTED. In DEBUG_UNCONNECTED the main thread starts with
     * SIG_NORMAL, so no TIL init runs, and every Luna bus command goes to debug_execute instead of
     * execute.
     */
    DebugState debugState = DebugState.NORMAL;
    
    /* last NITZ time update, kept for resending */
	private static class NitzUpdate
	{
		/**
		 * Copies of sendTimeUpdate's arguments; creationTime is compared with the wall clock in
		 * seconds when the system service reconnects, so it is held in seconds.
		 */
		public int sec;
		public int min;
		public int hour;
		public int mday;
		public int mon;
		public int year;
		public int offset;
		public int dst;
		public int mnc;
		public int mcc;
		public boolean tzvalid;
		public boolean timevalid;
		public boolean dstvalid;
		public long creationTime;
	}
	/**
	 * Null means nothing to resend. sendTimeUpdate fills it, a reply with returnValue true clears
	 * it, and a system-service reconnect more than a minute later drops it.
	 */
	private NitzUpdate lastNitzUpdate = null;
    
    /* property and log file locations */
    public static String propPathDevice = "/var/palm/data/";
    /**
     * Directories chosen by ConfigRoot.isHosted in getPropPath, getLogFilename and
     * getMockFilename; being public and non-final they can be reassigned before the constructor
     * loads the file.
     */
    public static String propPathHosted = "/tmp/";
    public static String propFilename = "telephony.properties";
    public static String logPathHosted = "/tmp/";
    public static String logPathDevice = "/var/log/";
    public static String logFilename = "telephony.log";
    public static String mockTelephonyFilename = "mock_telephony.properties";

    /* telephony properties settings keys */
 	public static String PROP_CLIP = "clip";
 	/**
 	 * Keys in the properties file. Each getter for them writes a default into the file when the
 	 * key is absent or empty, so the file fills in as values are first read.
 	 */
 	public static String PROP_CLIR = "clir";
	public static String PROP_NETWORKID = "networkId";
	public static String PROP_DEBUG_UNCONNECTED = "zDebug_UnconnectedMode";
	public static String PROP_LOGGING_VERBOSE = "verboseLogging";
	public static String PROP_POWERUPATBOOT = "powerUpAtBoot";

	/* simbooks stuff */
    private Simbook[] simbooks = null;
    
	/* STK message holder */
	Vector<STKDisplayTextMessage> stkMessages;

	/* structures: message queues */
	Vector<LunaBusMessage> lbusQueue;
	/**
	 * Each queue is FIFO: enqueueTilMessage appends, enqueueTilMessageToFront inserts at index 0,
	 * and dequeueTilMessage removes index 0. They are created in init, so nothing may enqueue
	 * before it, and all access goes through this object's synchronized methods.
	 */
	Vector<TILMessage> tilQueue_highPriority;
	Vector<TILMessage> tilQueue_lowPriority;
	Vector<TILMessage> tilQueue_normalPriority;
	Vector<TILMessage> tilQueue_responses;
    
	/* book-keeping of MessageReceipts for subscriptions */
    Hashtable<String, MessageReceipt> serviceSubscriptions;
    
    /**
     * Last scenario that produced an audio profile; starts empty and cannot become null because
     * setCurrentScenario ignores null.
     */
    private String currentScenario = "";
    /**
     * Superclass and subclass pair sent as the audio profile when audio reports the Bluetooth SCO
     * scenario; getBluetoothProfile returns this same array.
     */
    private int[] btAudioProfile  = { 2, 0 };  //default to hands-free supersubclass
    /**
     * When true, the back-speaker scenario yields no profile at all and the front-speaker case
     * uses profile 12.
     */
    private boolean hacEnabled = false;
    /**
     * When true, the headset-with-mic scenario uses subclass 7 instead of 0.
     */
    private boolean museMode = false;
    
    /* Stored network state */
    NetworkServiceState networkServiceStatus      = NetworkServiceState.noservice;
    /**
     * The setters for these ignore null, so each keeps its starting value (no service, unknown,
     * empty) until a real value arrives.
     */
    NetworkRegistrationState networkRegistrationStatus = NetworkRegistrationState.noservice;
    String networkDataType                            = "unknown";
    String networkCarrierName                         = "";
    String networkCauseCode                           = "";

    /**
     * manualNetworkSelectionRequired is reported at most once: the first
     * getFirstManualSelectionRequiredNotification call sets the Checked flag and returns it, and
     * from then on setFirstManualSelectionRequiredNotification cannot raise it again.
     */
    boolean manualNetworkSelectionAllowed             = true;
    boolean manualNetworkSelectionRequired            = false;
    boolean manualNetworkSelectionRequiredChecked     = false;
    boolean dataRegistered                            = false;

    /* Stored cdma network state */
    protected boolean cdmaCallGuard = false;
    protected boolean cdmaDataGuard = false;
    protected boolean cdmaRoamRing  = false;
    protected String cdmaRoamBanner = "";
    
    /* CDMA specific state */
    protected int voicemailCount = 0;
    /**
     * Starts dirty; sendCdmaDataSettings clears it before it sends.
     */
    boolean cdmaNvramDirty = true;
    
    /* GSM sim/lock state */
    boolean pin2Blocked   = false;
    /**
     * GSM SIM and lock state start UNSET or unknown until notifications set them through the
     * setters further down.
     */
    BootSecurityStateGSM bootSecurityStatus = BootSecurityStateGSM.UNSET;
    FixedDialingStateGSM fixedDialingStatus = FixedDialingStateGSM.UNSET;
    FunctionGSMSim.notificationType simStatus = FunctionGSMSim.notificationType.unknown;
    /**
     * Created eagerly so the lock getters and setters never meet a null map.
     */
    private Hashtable<DeviceLockStateGSM, Boolean> deviceLockStatusGSM = new Hashtable<DeviceLockStateGSM, Boolean>();
    
    /**
     * Last reported signal strength, 0 until setLastSignalStrengthValue runs.
     */
    int lastRssi = 0;
    
	public enum ChargerType
	{
		usb,
		inductive,
		none,
		unknown
	}
	
	/**
	 * Stored and read back only through setChargingCurrent and getChargingCurrent.
	 */
	int chargingCurrent = 0; 

	ChargerType chargerType = ChargerType.unknown;
	
    /* used to keep book of Luna Bus subscriptions */
    MessageReceipt subscriptionAudioStatus = null;
    /**
     * Receipts of bus subscriptions, kept so a status callback can cancel the old subscription
     * before subscribing again.
     */
    MessageReceipt subscriptionContactsStatus = null;
    MessageReceipt subscriptionDisplayStatus = null;
    MessageReceipt subscriptionServiceStatus = null;
    MessageReceipt subscriptionPuckStatus = null;
    MessageReceipt subscriptionTilStatus = null;
    
	/**
	 * Value of activeLine when no line is in use; the ordering helpers below treat it as having no
	 * active or held line.
	 */
	public final static int ACTIVE_LINE_NONE = -1;
	/**
	 * Static, so stamps rise across the whole process; stampCallWithCounter pre-increments, making
	 * the first stamp 1.
	 */
	private static int callCounter = 0; // used to stamping call instances on creation
	/**
	 * Static flag read and written only through isNextLastCallEndedSuppressed and
	 * setNextLastCallEndedSuppressed.
	 */
	private static boolean suppressLastCallEnded = false;

	
	/**
	 * Index into phoneLines of the line in use, or ACTIVE_LINE_NONE; the ordering helpers treat
	 * the other index as the held line.
	 */
	int activeLine;
	
	/**
	 * Always exactly two lists; swapLines exchanges them in place. pendingCallsList is counted
	 * apart from both lines in isAdditionalCallAllowed and howManyCurrentCalls.
	 */
	PhoneCallList[] phoneLines;
	PhoneCallList pendingCallsList;
	
	/* -------- termination/signal flags ---------------*/
	private Object signalObject;
	/**
	 * Current signal; written under signalObject by setSignal and setSignalConditional and read by
	 * the main loop to decide whether to wait, reinit or exit.
	 */
	private int signal;
	/**
	 * 0 when idle. Each enqueue raises 0 to 1 and anything higher to 2, and the main loop's
	 * end-of-pass step lowers 1 to 0 and 2 to 1, so messages arriving during a pass buy one more
	 * pass before the thread waits.
	 */
	private int newMessageFlag;
	/* -------------------------------------------------*/
	
	
	/* telephony state stuff */
	private InitState initState = InitState.LSOFFLINE;
	/**
	 * Null outside emergency mode; holds the state exitEmergencyMode restores.
	 */
	private InitState preEmergencyInitStatus = null;
	private InitErrorState initErrorState = InitErrorState.LSOFFLINE;
	private boolean initCompleted = false;
	/**
	 * initSync guards initState and isInitSequenceRunning; initCompletionSync guards
	 * initErrorState and initCompleted and carries the wait and notify between the init thread and
	 * waitOnInitCompletion.
	 */
	private Object initSync = new Object();
	private Object initCompletionSync = new Object();
	private boolean isInitSequenceRunning;
	
	/**
	 * Set by startInitThread; waitOnInitCompletion joins this thread and then clears it together
	 * with tilStart.
	 */
	private Thread initThread = null;
	private TILStarterThread tilStart = null;

	/**
	 * Read through getSuppressPowerStateSave; this class only stores it.
	 */
	private boolean suppressPowerStateSave = false;
	
	/* emergency call list */
	private List<String> emergencyNumberList = null;

	/**
	 * Returned by getDisconnectDelay until setDisconnectDelay replaces it.
	 */
	private int disconnectDelay = 750;
	
    /* constructor */
    public TelephonyServer() throws TelephonyServerException
    {
    	super.setServiceName("com.belraria.telephony");

    	// A second construction throws here, after only the service name has been set on the new
    	// object.
    	if (instance != null)
    	{
    		throw new TelephonyServerException("Multiple instantiation not allowed");
    	}
    	
    	instance = this;

    	props = new Properties();
    	// Throws TelephonyServerException out of the constructor if the file cannot be created or
    	// read.
    	loadProps();
    	
		// Both lines and the pending list start empty, and activeLine starts at ACTIVE_LINE_NONE.
		phoneLines = new PhoneCallList[2];
		phoneLines[0] = new PhoneCallList();
		phoneLines[1] = new PhoneCallList();
		pendingCallsList = new PhoneCallList();
		
		emergencyNumberList = new ArrayList<String>();
		
    	serviceSubscriptions = new Hashtable<String, MessageReceipt>();
    	
		activeLine = ACTIVE_LINE_NONE;
		
		signalObject = new Object();
		
		// Created here but only wrapped in a thread and started in init.
		mtStart = new MainThreadStarter(this);
		
    	/* contacts synch */
    	contactsSynchedSinceSimready = false;
    }
    
    /**
     * Set true when registerServiceStatusResponse posts the SIM contacts advertisement, so that
     * post happens once until setContactsSynchedSinceSimready(false) is called.
     */
    private boolean contactsSynchedSinceSimready;
    
    public static TelephonyServer getInstance()
    {
    	return instance;
    }
    
	public boolean isContactsSynchedSinceSimready()
	{
		return contactsSynchedSinceSimready;
	}

	public void setContactsSynchedSinceSimready(boolean contactsSynchedSinceSimready)
	{
		this.contactsSynchedSinceSimready = contactsSynchedSinceSimready;
	}
    
	/* utility function used by executors that subscribe */
    public void addSubscriberToList(String subKey, MessageReceipt msgHandle)
    {
    	// A null key or receipt is ignored and any subscription already stored under the key stays
    	// live.
    	if (subKey == null || msgHandle == null)
    	{
    		return;
    	}
    	
    	// cancel any previous subscription under the same key
    	if (serviceSubscriptions.containsKey(subKey))
    	{
    		// At most one live subscription per key: the earlier receipt is cancelled before put
    		// replaces it.
    		MessageReceipt mr = serviceSubscriptions.get(subKey);
    		mr.cancel();
    	}
    	
    	serviceSubscriptions.put(subKey, msgHandle);
    }
    
    
    /**
     * Makes sure the file exists by writing one through saveProps, then loads it into props. Any
     * failure, from directory creation to reading, is rethrown as TelephonyServerException naming
     * the file.
     */
    protected void loadProps() throws TelephonyServerException
    {
		// make sure we have the file
		File f = new File(getPropFilename());

		if (!f.exists())
		{
			// if it isn't there create it
			File dirs = new File(getPropPath());
			
			try
			{
				if (!dirs.exists())
				{
					// If mkdirs cannot create the path, the saveProps call below fails and the
					// catch rethrows.
					dirs.mkdirs();
				}
				
				// props is still empty here, so the new file holds only the header comment
				// Properties.store writes.
				saveProps();
			}
			catch (Exception e)
			{
		    	throw new TelephonyServerException("Error while creating" + getPropFilename());
			}
		}
		
		// now load it up
		FileInputStream inStream = null;
		
		try
		{
			inStream = new FileInputStream(getPropFilename());
			// load adds to whatever props holds; the constructor calls this on a fresh empty
			// Properties.
			props.load(inStream);
			inStream.close();
		}
		catch (Exception e)
		{
	    	throw new TelephonyServerException("Error while loading " + getPropFilename());
		}
    }
    
    /**
     * Rewrites the whole file from props; each property setter calls this right after one
     * setProperty, so every change reaches disk at once. An IOException becomes
     * TelephonyServerException.
     */
    protected void saveProps() throws TelephonyServerException
    {
		try
		{
			FileOutputStream outStream = new FileOutputStream(getPropFilename());
			props.store(outStream, "Telephony settings");
			outStream.close();
		}
		catch (IOException e)
		{
	    	throw new TelephonyServerException("Error while saving " + getPropFilename());
		}
    }
    
    /**
     * Directory from getPropPath plus the file name; both directory constants end in a slash, so
     * plain concatenation is enough.
     */
    protected String getPropFilename()
    {
		return (getPropPath() + propFilename);		
    }
    
    /**
     * Device directory unless ConfigRoot.isHosted reports a hosted run.
     */
    protected String getPropPath()
    {
    	if (!ConfigRoot.isHosted())
    	{
    		return propPathDevice;
    	}
    	
		return (propPathHosted);
    }
    
    /**
     * Same hosted-or-device choice as getPropPath, applied to the log directories.
     */
    protected String getLogFilename()
    {
    	if (!ConfigRoot.isHosted())
    	{
    		return (logPathDevice + logFilename);
    	}
    	
		return (logPathHosted + logFilename);
    }
    
    /**
     * Same choice again; the mock file lives in the properties directory.
     */
    protected String getMockFilename()
    {
    	if (!ConfigRoot.isHosted())
    	{
    		return (propPathDevice + mockTelephonyFilename);
    	}
    	
		return (propPathHosted + mockTelephonyFilename);
    }
    
    /**
     * Delegates to the static profile, so results follow the latest createNewPlatformProfile and
     * read Unknown until then.
     */
    public PlatformTelephonyProfile.NetworkType getNetworkType()
    {
    	return platformProfile.getNetworkType();
    }
    
    public static PlatformTelephonyProfile getPlatformTelephonyProfile()
    {
		return platformProfile;
	}
    
    public LbusNotifier getLbusNotifier()
    {
    	return lbusNotifier;
    }
    
    public LbusResponder getLbusResponder()
    {
    	return lbusResponder;
    }
    
    /**
     * Public wrapper exposing the base class's list of subscribed messages.
     */
    public ArrayList<ServiceMessage> getSubscribedMessages()
    {
    	return super.getSubscribedMessages();	
    }
    
    /**
     * A no-op until init has created lbusNotifier.
     */
    protected void cancelMessage(ServiceMessage message)
    {
    	if (lbusNotifier == null)
    	{
    		return;
    	}
    	
    	lbusNotifier.cancelMessage(message);
    }

	/**
	 * Order matters: the logger is set before any property read so save failures can log, queues
	 * exist before the resolver and main thread, and the signal is set before the main thread
	 * starts so its first pass sees it.
	 */
	@Override
	public void init()
    {
		// Registers this object under the root category before the base class initializes.
		registerCategory("/", this);
		super.init();

		/*
		 * initialize logging for Telephony Server
		 */
		log = QNDLogger.getInstance(logger);
		// getPropertyDefaultLoggingLevel may write a default into the properties file on first
		// run.
		log.setDefaultLoggingLevel(getPropertyDefaultLoggingLevel());

		// Also seeds its key on first run: true when hosted, false on a device.
		if (getPropertyDebugUnconnected())
		{
			debugState = DebugState.DEBUG_UNCONNECTED;

			log.logMessage(
					Level.INFO,
					"\n-------startServer() called IN DEBUG_UNCONNECTED MODE -------("
							+ new Date(System.currentTimeMillis())
									.toString() + ")\n");
		}
		else
		{
			debugState = DebugState.NORMAL;

			log.logMessage(
					Level.INFO,
					"\nTelephonyService submission 180 -------startServer() called -------("
							+ new Date(System.currentTimeMillis())
									.toString() + ")\n");
		}

		// Queues are created here rather than in the constructor, so IPC relays and bus entry
		// points must not run before init.
		tilQueue_lowPriority = new Vector<TILMessage>();
		tilQueue_normalPriority = new Vector<TILMessage>();
		tilQueue_highPriority = new Vector<TILMessage>();
		tilQueue_responses = new Vector<TILMessage>();
		lbusQueue = new Vector<LunaBusMessage>();
		stkMessages = new Vector<STKDisplayTextMessage>();
		
		resolver = Resolver.createResolver(this);
		// A null resolver ends startup: quit is called and the notifier, responder, IPC handler
		// and main thread are never created.
		if (resolver == null)
		{
			// resolver initialization failed
			this.quit();
			return;
		}
		
		/*
		 * initialize OUTBOUND Luna Bus stuff
		 */
		lbusNotifier = new LbusNotifier(this);
		// Outbound helpers for notifications and responses, handed to executed functions through
		// getLbusNotifier and getLbusResponder.
		lbusResponder = new LbusResponder(this);
		
		/*
		 * initialize platform profile
		 */
		platformProfile = new PlatformTelephonyProfile(PlatformTelephonyProfile.NetworkType.Unknown); 
		
		/*
		 * initialize IPC handling
		 */
		ipcHandler = new PalmIPCHandling_DbusIPC(this);
		
        // Fresh state for the first init sequence: none running, TIL off, no error.
        clearInitSequenceRunning();
        initState = InitState.TIL_OFF;
        initErrorState = InitErrorState.NO_ERROR;
        
        // No message is pending yet; only the signal decides whether the first pass does anything.
        newMessageFlag = 0;
       	// Unconnected debug runs skip TIL bring-up entirely.
       	if (debugState == DebugState.DEBUG_UNCONNECTED)
       	{
       		signal = SIG_NORMAL;
       	}
       	else
       	{
       		// The main thread sees SIG_REINIT on its first pass and launches a TILStarterThread.
       		signal = SIG_REINIT;  //bootup case - initiate TIL startup sequence
       	}
       	
        // begin runloop
        mainThread = new Thread(mtStart);
        // Started only after queues, resolver, handlers and signal are in place.
        mainThread.start();
        // the main thread services the TIL and Luna Bus queues and starts
        // the TIL init sequence when signalled

        // CONTACTS
		subscriptionContactsStatus = sendMessage(TelephonyServer.lunabusURI_registerStatus, "{\"serviceName\":\"com.belraria.contacts\", \"subscribe\":true}", "registerServiceStatusResponse");

		// SYSTEM SERVICE
		subscriptionServiceStatus = sendMessage(TelephonyServer.lunabusURI_registerStatus, "{\"serviceName\":\"com.belraria.systemservice\", \"subscribe\":true}", "registerServiceStatusResponse");
		
		// charger status signal
		subscriptionPuckStatus = sendMessage(TelephonyServer.LunabusURI_signalMatch, "{\"category\": \"/com/belraria/power\", \"method\": \"chargerStatusQuery\", \"subscribe\":true}", "chargerStatusSignalResponse");

		// The three subscriptions just made route their replies to registerServiceStatusResponse
		// and chargerStatusSignalResponse.
		getLog().logMessage("com.belraria.telephony.TelephonyServer - init() finished");
    }
	
	/**
	 * Builds a fresh TILStarterThread and thread on each call; waitOnInitCompletion clears the
	 * previous pair.
	 */
	public void startInitThread()
	{
		/* start startup/re-init sequence */
		tilStart = new TILStarterThread(this);
		initThread = new Thread(tilStart);
		initThread.start();
	}
	
	/**
	 * Sets the signal unconditionally and wakes every waiter on signalObject, which is what the
	 * main loop waits on.
	 */
	public void setSignal(int signal)
	{
		synchronized (signalObject)
		{
			getLog().logMessage("setSignal(): setting signal to " + signal + " under lock");
			this.signal = signal;
			signalObject.notifyAll();
		}
		getLog().logMessage("setSignal(): exit");
	}

	/**
	 * Compare-and-set under signalObject: the signal changes only while it still equals
	 * conditional, so a newer value such as SIG_EXIT set meanwhile is not overwritten.
	 */
	public void setSignalConditional(int setValue, int conditional)
	{
		synchronized (signalObject)
		{
			if (this.signal == conditional)
			{
				getLog().logMessage("setSignalConditional(): setting signal to " + signal + " under lock");
				this.signal = setValue;
				signalObject.notifyAll();
			}
		}
		getLog().logMessage("setSignalConditional(): exit");
	}

    /**
     * Runs forever on mainThread. Each pass starts init if REINIT is pending, waits until a
     * message or signal arrives, acts on EXIT or REINIT, then drains responses, high, normal, Luna
     * bus and low-priority queues, each loop stopping on a signal result or when
     * prioritizerCanGetMore refuses.
     */
    public void runMainThread()	
	{
		TILMessage msg = null;
		LunaBusMessage lbusMsg = null;
		int resultCode;

    	for (;;)
		{
    		/* initialization processing */
    		if (this.signal == SIG_REINIT)
    		{
    			getLog().logMessage(Level.SEVERE, "TelephonyServer::(mainThread): init procedure starting...");
    			// Clearing back to NORMAL only if the value is still REINIT means a REINIT raised
    			// later, while this init thread runs, starts another sequence on a later pass.
    			setSignalConditional(SIG_NORMAL, SIG_REINIT);
    			// The sequence runs on its own thread, so this loop keeps draining queues while it
    			// proceeds.
    			startInitThread();
    		}
       		
    		
    		/* main wait/work loop */
    		
			synchronized (signalObject)
			{
				// Rechecks after every wakeup, so spurious or interrupted wakeups just wait again
				// until a message is pending or the signal is not NORMAL.
				while (true)
				{
					if (newMessageFlag != 0 || signal != SIG_NORMAL)
					{
						break;
					}
					
					getLog().logMessage("run(): waiting...");
					
					try
					{
						// wait releases signalObject; the enqueue methods and setSignal notify on
						// it.
						signalObject.wait();
						getLog().logMessage("[shake awake]");
					}
					catch (InterruptedException ie)
					{
						getLog().logMessage("[IntrException: shake! awake]");
					}
				}
			}
			
			getLog().logMessage("run() woken up!");

			/*
			 * Check terminate/signal flags FIRST!
			 */
			if (signal == SIG_REINIT)
			{
				// Loops back to the top, where the REINIT branch starts a new init thread.
				getLog().logMessage(Level.SEVERE, "runMainThread(): SIG REINIT requested...relooping...");
				continue;
			}
			
			// quit is called and the loop ends, so runMainThread returns.
			if (signal == SIG_EXIT)
			{
				getLog().logMessage("exit flag signalled...exiting");
				this.quit();
				break;
			}

			// Reset each pass so the first drain loop always gets a chance to run.
			resultCode = HANDLE_METHOD_RETURN_OK;
			
			// Responses come first, but they yield whenever high-priority TIL or Luna bus messages
			// are waiting.
			while (resultCode >= HANDLE_METHOD_RETURN_OK &&
				   prioritizerCanGetMore(QueueType.RESPONSE))
			{
				msg = dequeueTilMessage(QueueType.RESPONSE);
				if (msg == null)
				{
					break;
				}
				
				resultCode = handleTilResponse(msg);
			}
			
			// High priority drains fully unless a handler returns a signal value.
			while (resultCode >= HANDLE_METHOD_RETURN_OK &&
				   prioritizerCanGetMore(QueueType.HI_PRI))
			{
				msg = dequeueTilMessage(QueueType.HI_PRI);
				if (msg == null)
				{
					break;
				}

				resultCode = handleTilMessage(msg);
			}

			// Normal priority stops as soon as a high-priority message is waiting.
			while (resultCode >= HANDLE_METHOD_RETURN_OK &&
				   prioritizerCanGetMore(QueueType.NORM_PRI))
			{
				msg = dequeueTilMessage(QueueType.NORM_PRI);
				if (msg == null)
				{
					break;
				}

				resultCode = handleTilMessage(msg);
			}

			// Luna bus commands; an ERROR result whose request has had no status response yet gets
			// a generic failure reply with code 101, so the caller still hears back.
			while (resultCode >= HANDLE_METHOD_RETURN_OK &&
				   prioritizerCanGetMore(QueueType.LUNABUS))
			{
				lbusMsg = dequeueLbusMessage();
				if (lbusMsg == null)
				{
					break;
				}

				resultCode = handleLbusMessage(lbusMsg);
				if (resultCode == HANDLE_METHOD_RETURN_ERROR &&
					(lbusMsg != null) && !lbusMsg.isReqStatusResponseSent())
				{
					String errJsonString = LbusResponder.getNewStandardResponseAsString(false, 101, "General error");
					this.getLbusResponder().sendResponse(lbusMsg, errJsonString);
				}

				// A result below OK is a signal value from handleLbusMessage; storing it lets the
				// wait loop and the next pass act on it.
				if (resultCode < HANDLE_METHOD_RETURN_OK)
				{
					this.setSignal(resultCode);
				}
			}
			
			// Low priority runs only when every other queue is empty and stops as soon as anything
			// else arrives.
			while (resultCode >= HANDLE_METHOD_RETURN_OK &&
				   prioritizerCanGetMore(QueueType.LO_PRI))
			{				
				msg = dequeueTilMessage(QueueType.LO_PRI);
				if (msg == null)
				{
					break;
				}

				resultCode = handleTilMessage(msg);
			}

			// End-of-pass step, for example: flag 1 becomes 0 and the thread waits; flag 2,
			// meaning more arrived during the pass, becomes 1 and forces another pass; flag 0,
			// when only a signal woke the thread, becomes 1 and also forces one more pass.
			synchronized (signalObject)
			{
				getLog().logMessage("adjusting nmf under lock");
				if (newMessageFlag == 1)
				{
					newMessageFlag = 0;
				}
				else
				{
					newMessageFlag = 1;
				}
			}
			
			getLog().logMessage("\t\t\t\t\t\t\t_bottom_ of main thread loop - relooping (nmf = " + newMessageFlag + ")");
		} // end main thread loop
	}
	
	
	/**
	 * Says whether the queue being drained may yield another message given the others' sizes.
	 * HI_PRI is never blocked; NORM_PRI and LUNABUS yield only to HI_PRI; RESPONSE yields to
	 * HI_PRI or LUNABUS but not to NORM_PRI; LO_PRI yields to all four. Example: HI_PRI empty,
	 * LUNABUS holding 1 and RESPONSE holding 3 refuses RESPONSE.
	 */
	private boolean prioritizerCanGetMore(QueueType queueType /* queue we're trying to get messages from NOW! */)
	{
		switch (queueType)
		{
		case HI_PRI:
			/* can always get more HI_PRI messages...*/
			return true;
			
		case NORM_PRI:
			if (queueSize(QueueType.HI_PRI) > 0)
			{
				return false;
			}
			
			/* cannot get more NORM_PRI if HI_PRI has messages */
			return true;
			
		case LO_PRI:
			if (queueSize(QueueType.HI_PRI) > 0 ||
				queueSize(QueueType.NORM_PRI) > 0 ||
				queueSize(QueueType.RESPONSE) > 0 ||
				queueSize(QueueType.LUNABUS) > 0)
			{
				return false;
			}
			
			/* cannot get more LO_PRI if non-LO_PRI queues have messages */
			return true;
			
		case RESPONSE:
			if (queueSize(QueueType.HI_PRI) > 0 ||
				queueSize(QueueType.LUNABUS) > 0)
			{
				return false;
			}
			
			/* cannot get more RESPONSE if HI_PRI or LUNABUS queues have messages */
			return true;
			
		case LUNABUS:
			if (queueSize(QueueType.HI_PRI) > 0)
			{
				return false;
			}
			
			/* cannot get more LUNABUS if HI_PRI queue has messages */
			return true;
			
		default:    return false;
		}
	}
	
	
	// *****************************************************************************
	// *
	// * HIGH PRIORITY MESSAGE LIST
	// *
	// *****************************************************************************
	private static final String[] HighPriorityMessageTypes = { "tel.flightmodenotification",
		                                                       "tel.chargerstatusnotification",
    };


	// *****************************************************************************
	// *
	// * LOW PRIORITY MESSAGE LIST
	// *
	// *****************************************************************************
	private static final String[] LowPriorityMessageTypes = { "tel.simfilechangenotification",
	                                                          "tel.stkdisplaytext",
                                                              "tel.signalstrengthnotification",
                                                              "tel.dataregistrationnotification",
                                                              "tel.dataconnectionnotification",
                                                              "tel.datastatusnotification",
                                                              "tel.networktimenotification",
                                                              "tel.nitzwithtimestamp",
                                                              "tel.simbookreadynotification",
                                                              "tel.readsimbook",
	};
	
	
	/**
	 * Removes from the head and returns null when empty; synchronized on this object like the
	 * other queue methods.
	 */
	public synchronized LunaBusMessage dequeueLbusMessage()
	{
		LunaBusMessage msg;

		if (lbusQueue.size() == 0)
		{
			return null;
		}

		// dequeue from front of queue
		msg = lbusQueue.remove(0);
		return msg;
	}

	/**
	 * Null messages are dropped. The whole method holds this object's lock, so a main thread woken
	 * by the raised flag blocks in dequeueLbusMessage until the add below is done.
	 */
	public synchronized void enqueueLbusMessage(LunaBusMessage lbusMsg)
	{
		if (lbusMsg == null)
		{
			return;
		}

		synchronized (signalObject)
		{
			if (newMessageFlag == 0)
			{
				newMessageFlag = 1;
			}
			else if (newMessageFlag >= 1)
			{
				newMessageFlag = 2;
			}
		}

		lbusQueue.add(lbusMsg);
		
		// Notify after the add so the woken thread's next check finds the message.
		synchronized (signalObject)
		{
			signalObject.notifyAll();
		}
	}

	/**
	 * Synchronized snapshot of one queue's size; it may be stale by the time the caller acts,
	 * which the dequeue methods absorb by returning null.
	 */
	public synchronized int queueSize(QueueType queueType)
	{
		switch (queueType)
		{
		case HI_PRI:
			return tilQueue_highPriority.size();

		case NORM_PRI:
			return tilQueue_normalPriority.size();

		case LO_PRI:
			return tilQueue_lowPriority.size();

		case RESPONSE:
			return tilQueue_responses.size();

		case LUNABUS:
			return lbusQueue.size();

		default:
			return 0;
		}
	}

	/**
	 * Every type other than HI_PRI, NORM_PRI or LO_PRI reads the responses queue, LUNABUS
	 * included; returns null when the chosen queue is empty.
	 */
	public synchronized TILMessage dequeueTilMessage(QueueType queueType)
	{
		Vector<TILMessage> queue = null;
		TILMessage msg;

		if (queueType == QueueType.HI_PRI)
		{
			queue = tilQueue_highPriority;
		}
		else if (queueType == QueueType.NORM_PRI)
		{
			queue = tilQueue_normalPriority;
		}
		else if (queueType == QueueType.LO_PRI)
		{
			queue = tilQueue_lowPriority;
		}
		else
		{
			// i.e. queueType == QueueType.RESPONSE
			queue = tilQueue_responses;
		}

		if (queue.size() == 0)
		{
			return null;
		}

		// dequeue from front of queue
		msg = queue.remove(0);
		return msg;
	}

	public void tilError()
	{
		return;
	}

	/**
	 * Same routing as enqueueTilMessage but inserts at index 0, so the message is handled before
	 * others already in its queue.
	 */
	public synchronized void enqueueTilMessageToFront(TILMessage tilMsg,
			boolean isResponse)
	{
		if (tilMsg == null)
		{
			return;
		}

		getLog().logMessage("enqueueTilMessageToFront() of " + tilMsg.getMessageString());
		
		// Raises the pending flag by the same rule as enqueueLbusMessage.
		synchronized (signalObject)
		{
			if (newMessageFlag == 0)
			{
				newMessageFlag = 1;
			}
			else if (newMessageFlag >= 1)
			{
				newMessageFlag = 2;
			}
		}
		
		// Both time-notification types are logged with wall seconds and nanoTime, and each enqueue
		// also requests a 10000 ms power activity whose reply goes to PowerDReply.
		if (tilMsg.getMessageString().equals("tel.networktimenotification") ||
				tilMsg.getMessageString().equals("tel.nitzwithtimestamp"))
		{
			long currentTime = System.currentTimeMillis() / 1000;
			long nanoTime = System.nanoTime();
			log.logMessage(Level.SEVERE, "[NITZ-TIMING] [nanotime = ]" + nanoTime + "] enqueue of TIL message (to front) at system time " + currentTime);

			// start a short power activity for the time update
			this.sendMessage(LunabufURI_powerDActivityStart, "{ \"id\":\"com.belraria.telephony.tel.networktimenotification-1\" , \"duration_ms\":10000 }", "PowerDReply");
		}

		// isResponse overrides the type lists: a response goes to tilQueue_responses even if its
		// string is in a priority list.
		if (isResponse)
		{
			// if isResponse is TRUE we force it into the responses queue

			tilQueue_responses.add(0, tilMsg);
			
			// wake up main thread
			synchronized (signalObject)
			{
				signalObject.notifyAll();
			}
			
			return;
		}

		// check to see if messageString corresponds to one of our high priority
		// types
		for (String s : HighPriorityMessageTypes)
		{
			// Exact, case-sensitive match against the high-priority types.
			if (s.equals(tilMsg.getMessageString()))
			{
				tilQueue_highPriority.add(0, tilMsg);
				
				// wake up main thread
				synchronized (signalObject)
				{
					signalObject.notifyAll();
				}
				
				return;
			}
		}

		// check to see if messageString corresponds to one of our low priority
		// types
		for (String s : LowPriorityMessageTypes)
		{
			// Exact match against the low-priority types; strings matching neither list fall
			// through to normal priority.
			if (s.equals(tilMsg.getMessageString()))
			{
				tilQueue_lowPriority.add(0, tilMsg);
				
				// wake up main thread
				synchronized (signalObject)
				{
					signalObject.notifyAll();
				}
				
				return;
			}
		}

		// if we didn't find match above place in normal priority
		tilQueue_normalPriority.add(0, tilMsg);
		
		// wake up main thread
		synchronized (signalObject)
		{
			signalObject.notifyAll();
		}
	}

	/**
	 * Appends a TIL message to one queue: responses to tilQueue_responses, strings in
	 * HighPriorityMessageTypes to high, in LowPriorityMessageTypes to low, anything else to
	 * normal, each path waking the main thread. Example: an unsolicited
	 * tel.signalstrengthnotification lands in the low queue, but the same string with isResponse
	 * true lands in responses.
	 */
	public synchronized void enqueueTilMessage(TILMessage tilMsg, boolean isResponse)
	{
		if (tilMsg == null)
		{
			return;
		}

		getLog().logMessage("enqueueTilMessage() of " + tilMsg.getMessageString());
		
		// Same flag rule as the other enqueue methods: 0 becomes 1, anything higher becomes 2.
		synchronized (signalObject)
		{
			if (newMessageFlag == 0)
			{
				newMessageFlag = 1;
			}
			else if (newMessageFlag >= 1)
			{
				newMessageFlag = 2;
			}
		}

		if (tilMsg.getMessageString().equals("tel.networktimenotification") ||
		    tilMsg.getMessageString().equals("tel.nitzwithtimestamp"))
		{
			long currentTime = System.currentTimeMillis() / 1000;
			long nanoTime = System.nanoTime();
			getLog().logMessage(Level.SEVERE, "[NITZ-TIMING] [nanotime = " + nanoTime + "] enqueue of TIL message (normal) at system time " + currentTime);

			// start a short power activity for the time update
			this.sendMessage(LunabufURI_powerDActivityStart, "{ \"id\":\"com.belraria.telephony.tel.networktimenotification-1\" , \"duration_ms\":10000 }", "PowerDReply");
		}

		if (isResponse)
		{
			// if isResponse is TRUE we force it into the responses queue

			tilQueue_responses.add(tilMsg);
			
			synchronized (signalObject)
			{
				signalObject.notifyAll();
			}

			return;
		}

		// check to see if messageString corresponds to one of our high priority
		// types
		for (String s : HighPriorityMessageTypes)
		{
			if (s.equals(tilMsg.getMessageString()))
			{
				tilQueue_highPriority.add(tilMsg);
				
				// wake up main thread
				synchronized (signalObject)
				{
					signalObject.notifyAll();
				}
				
				return;
			}
		}

		// check to see if messageString corresponds to one of our low priority
		// types
		for (String s : LowPriorityMessageTypes)
		{
			if (s.equals(tilMsg.getMessageString()))
			{
				tilQueue_lowPriority.add(tilMsg);
				
				// wake up main thread
				synchronized (signalObject)
				{
					signalObject.notifyAll();
				}
				
				return;
			}
		}

		// if we didn't find match above place in normal priority
		tilQueue_normalPriority.add(tilMsg);
		
		// wake up main thread
		synchronized (signalObject)
		{
			signalObject.notifyAll();
		}
	}
    
	/**
	 * Resolves the message string and args to a function and returns its result; unknown strings
	 * are logged and count as OK so draining continues. A pending REINIT or EXIT is returned
	 * instead, and the already dequeued message is dropped.
	 */
	private int handleTilMessage(TILMessage tilMsg)
	{
		if (tilMsg == null)
		{
			return HANDLE_METHOD_RETURN_OK;
		}

		if (this.signal == SIG_REINIT || this.signal == SIG_EXIT)
		{
			return this.signal;
		}
		
		// The resolver receives the args as well as the string, so the same message string can map
		// to different functions.
		AbstractFunction fn = resolver.resolve(tilMsg.getMessageString(), tilMsg.getArgs());
		
		if (fn == null)
		{
			printError("handleTilMessage", "unknown TIL message: " + tilMsg.getMessageString());
			return HANDLE_METHOD_RETURN_OK;
		}
		
		getLog().logMessage("******handleTilMessage(): started executing "+ tilMsg.getMessageString() );
		int resultCode = fn.execute(tilMsg.getMessageString(), tilMsg.getArgs());
		getLog().logMessage("******handleTilMessage(): finished executing "+ tilMsg.getMessageString() );
		
		return resultCode;
	}

	private int handleLbusMessage(LunaBusMessage lbusMsg)
	{
		if (lbusMsg == null)
		{
			return HANDLE_METHOD_RETURN_ERROR;
		}

		if (this.signal == SIG_REINIT || this.signal == SIG_EXIT)
		{
			return this.signal;
		}

		// Client functions are resolved by command name alone; the args passed here and to execute
		// are always null.
		AbstractClientFunction fn = resolver.resolveClientFn(lbusMsg.getCommand(),
				(String[]) null);

		// Unknown commands get a failure reply with code 99 and return ERROR.
		if (fn == null)
		{
			getLog().logErrorMessage("handleLbusMessage(): unknown LunaBus message: " + lbusMsg.getCommand());
			JSONObject responseObject = LbusResponder.getNewStandardResponse(false, 99, "Unknown method");
			this.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return HANDLE_METHOD_RETURN_ERROR;
		}
		int resultCode = HANDLE_METHOD_RETURN_OK;
		getLog().logMessage("******handleLbusMessage(): started executing "+ lbusMsg.getCommand() );
		// In unconnected debug mode every command goes to debug_execute, which also receives the
		// debug state.
		if (debugState == DebugState.NORMAL)
		{
			// call the real function
			resultCode = fn.execute(lbusMsg, (String[]) null);
		}
		else
		{
			// call the debug function
			resultCode = fn.debug_execute(lbusMsg, debugState,
					(String[]) null);
		}
		getLog().logMessage("******handleLbusMessage(): finished executing "+ lbusMsg.getCommand() );
		
		return resultCode;
	}

	/**
	 * Same steps as handleTilMessage, logged under its own name.
	 */
	private int handleTilResponse(TILMessage tilMsg)
	{
		if (tilMsg == null)
		{
			return HANDLE_METHOD_RETURN_OK;
		}
		
		if (this.signal == SIG_REINIT || this.signal == SIG_EXIT)
		{
			return this.signal;
		}
		
		AbstractFunction fn = resolver.resolve(tilMsg.getMessageString(), tilMsg.getArgs());
		
		if (fn == null)
		{
			printError("handleTilResponse", "unknown TIL message: " + tilMsg.getMessageString());
			return HANDLE_METHOD_RETURN_OK;
		}
		
		getLog().logMessage("******handleTilResponse(): started executing "+ tilMsg.getMessageString() );
		int resultCode = fn.execute(tilMsg.getMessageString(), tilMsg.getArgs());
		getLog().logMessage("******handleTilResponse(): finished executing "+ tilMsg.getMessageString() );
		
		return resultCode;
	}


	/**
	 * Entry point for TIL replies over IPC. A connect message raises SIG_REINIT and resets
	 * initCount; a disconnect runs TilErrorSequence and is then still logged and queued; other
	 * messages become TILMessages in the responses queue.
	 */
	public void IpcRelayResponse(Message<?> msg)
	{
		String[] cmdAndArgs = null;
		
		if (!((msg instanceof TextIpcMessage)))
		{
			getLog().logMessage("IpcRelayResponse() received message but it is of an unknown class type!");
		}
		else
		{
			getLog().logMessage("IpcRelayResponse(): valid message received");
			
			TextIpcMessage textipcmsg = (TextIpcMessage)msg;
			cmdAndArgs = (((TextIpcMessage)msg).getMessageArgs());
			
			// Null args end processing before the connect and disconnect checks, so a connect
			// message without arguments does not trigger reinit.
			if (cmdAndArgs == null)
			{
				return;
			}
			
        	if (textipcmsg.getType() == PalmIpcMessage.Type.ConnectMessage)
        	{
            	getLog().logErrorMessage("IpcRelayResponse(): TIL Connection came back - Re-init sequence triggered...");
            	setSignal(SIG_REINIT);
            	this.initCount = 0;
            	return;
        	}
        	
        	if (textipcmsg.getType() == PalmIpcMessage.Type.DisconnectMessage)
        	{
            	getLog().logErrorMessage("IpcRelayNotification(): TIL Connection dropped...sit and spin");
        		TilErrorSequence();
        	}
        	
            getLog().logMessage("IpcRelayResponse(): message and params as follows: ");

            if (cmdAndArgs == null)
            {
            	getLog().logMessage("\t<null>");
            	return;
            }
            
            for (String p : cmdAndArgs)
            {
            	getLog().logMessage(p);
            }
            
            // isResponse true routes it to tilQueue_responses whatever its type.
            TILMessage tmsg = new TILMessage(cmdAndArgs);
            enqueueTilMessage(tmsg, true);
		}
	}

	/**
	 * Same handling as IpcRelayResponse for unsolicited TIL notifications, which are classified by
	 * type. Here null args are checked only after the connect and disconnect handling, so those
	 * run even without arguments.
	 */
	public void IpcRelayNotification(Message<?> msg)
	{
		if (!((msg instanceof TextIpcMessage)))
		{
			getLog().logMessage("IpcRelayNotification() received message but it is of an unknown class type!");
		}
		else
		{
			getLog().logMessage("IpcRelayNotification(): valid message received ");
			TextIpcMessage textipcmsg = (TextIpcMessage)msg;
			String[] cmdAndArgs = (((TextIpcMessage)msg).getMessageArgs());
			
        	if (textipcmsg.getType() == PalmIpcMessage.Type.ConnectMessage)
        	{
            	getLog().logErrorMessage("IpcRelayNotification(): TIL Connection came back - Re-init sequence triggered...");
            	setSignal(SIG_REINIT);
            	this.initCount = 0;
        		return;
        	}

        	if (textipcmsg.getType() == PalmIpcMessage.Type.DisconnectMessage)
        	{
            	getLog().logErrorMessage("IpcRelayNotification(): TIL Connection dropped...sit and spin");
        		TilErrorSequence();
        	}

        	getLog().logMessage("IpcRelayNotification(): message and params as follows: ");

            if (cmdAndArgs == null)
            {
            	getLog().logMessage("\t<null>");
            	return;
            }

            for (String p : cmdAndArgs)
            {
            	getLog().logMessage(p);
            }

            // false lets enqueueTilMessage choose the high, normal or low queue from the message
            // string.
            TILMessage tmsg = new TILMessage(cmdAndArgs);
            enqueueTilMessage(tmsg, false);
		}
	}
	
	/**
	 * Sets the signal back to NORMAL, which also cancels a pending REINIT, marks TIL off, and
	 * queues a power-off TIL message through normal classification so the main thread handles it
	 * like any other.
	 */
	private void TilErrorSequence()
	{
		/* TIL connection dropped: mark TIL as off and queue a power-off message */
        setSignal(SIG_NORMAL);
    	setInitState(InitState.TIL_OFF);
    	
        TILMessage tilMsg = TILMessage.makeTILMessage_Power(false, "6969");
        enqueueTilMessage(tilMsg, false);
        
    	// 1 marks this drop path, against 0 after a reconnect.
    	this.initCount = 1;
	}

	
	public void IpcMediaCmdResponse(Message<?> msg)
	{
    	return;
	}
	
	
	
	/**
	 * Follows the display service's connection state: on connected it cancels any old display
	 * subscription and subscribes again, with updates routed to DisplayNotification; a disconnect
	 * only logs. Payloads without a boolean connected field are ignored.
	 */
	public void statusCallbackDisplay(Message<?> msg)
	{
		if (msg == null)
		{
			return;
		}
		
		if(!((msg instanceof ServiceMessage)))
		{
			// ignore unexpected message types
			return;
		}
		
		ServiceMessage smsg = (ServiceMessage)msg;
		
		getLog().logMessage("statusCallbackDisplay(): valid message received"); 
		
		JSONObject jsonMessage = null;
		
		try
		{ 
			jsonMessage = smsg.getJSONPayload(); 
		} 
		catch(JSONException jex)
		{
			getLog().logMessage("statusCallbackDisplay(): JsonException " + jex.toString() + " , ignoring this message"); 
			return; 
		}
		
		if(jsonMessage == null)
		{
			getLog().logMessage("statusCallbackDisplay(): NULL Json payload , ignoring this message"); 
			return;
		}
		
		boolean connected = false;

		try
		{
			connected = jsonMessage.getBoolean("connected");
		} 
		catch (JSONException jex)
		{ 
			// we really don't care
			getLog().logMessage("statusCallbackDisplay: uninteresting message: " + jsonMessage.toString());
			return;
		}
		
		if (connected)
		{
			getLog().logMessage("statusCallbackDisplay: subscribing 'display'");
			
			// Cancelling first keeps only one display subscription live when the service
			// reconnects repeatedly.
			if (subscriptionDisplayStatus != null)
			{
				subscriptionDisplayStatus.cancel();
			}

			subscriptionDisplayStatus = sendMessage(TelephonyServer.displayStatusURI, "{\"subscribe\":true}", "DisplayNotification");
			getLog().logMessage("statusCallbackDisplay: 'display' subscribed");
		}
		else
		{
			getLog().logMessage("statusCallbackDisplay: 'display' disconnected");
		}

    	return;
	}

	
	/**
	 * Same pattern for audio: on connected it resubscribes to phone status with updates routed to
	 * AudioDRelayNotification; a disconnect or a payload without connected is ignored silently.
	 */
	public void statusCallbackAudio(Message<?> msg)
	{
		if (msg == null)
		{
			return;
		}
		
		if(!((msg instanceof ServiceMessage)))
		{
			// ignore unexpected message types
			return;
		}
		
		ServiceMessage smsg = (ServiceMessage)msg;
		
		getLog().logMessage("statusCallbackAudio(): valid message received"); 
		
		JSONObject jsonMessage = null;
		
		try
		{ 
			jsonMessage = smsg.getJSONPayload(); 
		} 
		catch(JSONException jex)
		{
			getLog().logMessage("statusCallbackAudio(): JsonException " + jex.toString() + " , ignoring this message"); 
			return; 
		}
		
		if(jsonMessage == null)
		{
			getLog().logMessage("statusCallbackAudio(): NULL Json payload , ignoring this message"); 
			return;
		}
		
		boolean connected = false;

		try
		{
			connected = jsonMessage.getBoolean("connected");
		} 
		catch (JSONException jex)
		{ 
			return;
		}
		
		if (connected)
		{
			getLog().logMessage("statusCallbackAudio: subscribing 'audio'");
			
			if (subscriptionAudioStatus != null)
			{
				subscriptionAudioStatus.cancel();
			}

			subscriptionAudioStatus = sendMessage(TelephonyServer.audiodPhoneStatusURI, "{\"subscribe\":true}", "AudioDRelayNotification");
			getLog().logMessage("statusCallbackAudio: 'audio'");
		}
		
    	return;
	}

	
    /**
     * Turns an audio notification with action changed into an internal audioProfileSet command.
     * All five fields (action, scenario, slider, volume, active) must be present or the message is
     * dropped; other actions post nothing.
     */
    public void AudioDRelayNotification(Message<?> msg)
	{
		if (msg == null)
		{
			return;
		}
		
		if(!((msg instanceof ServiceMessage)))
		{
			getLog().logMessage("AudioDRelayNotification() received message but it is of an unknown class type!");
			return;
		}
		
		ServiceMessage smsg = (ServiceMessage)msg;
		
		getLog().logMessage("AudioDRelayNotification(): valid message received"); 
		
		JSONObject jsonMessage = null;
		
		try
		{ 
			jsonMessage = smsg.getJSONPayload(); 
		} 
		catch(JSONException jex)
		{
			getLog().logMessage("AudioDRelayNotification(): JsonException " + jex.toString() + " , ignoring this message"); 
			return; 
		}
		
		if(jsonMessage == null)
		{
			getLog().logMessage("AudioDRelayNotification(): NULL Json payload , ignoring this message"); 
			return;
		}
		
		getLog().logMessage("AudioDRelayNotification(): valid payload: " + jsonMessage.toString()); 

		String action = null;
		String scenario = null;
		int volume;
		// Local copy of the scenario stored before this change, shadowing the field; it keeps
		// changes followed while the previous scenario was TTY.
		String currentScenario = this.getCurrentScenario();
		boolean sliderOpen = false;
		boolean active = false;

		try
		{
			action = jsonMessage.getString("action");
			scenario = jsonMessage.getString("scenario");
			sliderOpen = jsonMessage.getBoolean("slider");
			volume = jsonMessage.getInt("volume");
			active = jsonMessage.getBoolean("active");
		} 
		catch (JSONException jex)
		{ 
			return;
		}
		
		/* audio scenario changed, map it to an audio profile */
		if (action.equals("changed"))
		{
			String audioProfileSetJsonString = null;
			LunaBusMessage selfPostMsg = null;
			
			// The three TTY scenarios map to profiles 9, 11 and 10 with subclass 0 even when no
			// call is active.
			if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_TTYFULL))
			{
				getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_tty_full , self-posting ClientFunctionAudioProfileSet 9");
				audioProfileSetJsonString = CommonJSON.audioProfileString(9, 0);
			}
			else if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_TTYHCO))
			{
				getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_tty_hco , self-posting ClientFunctionAudioProfileSet 11");
				audioProfileSetJsonString = CommonJSON.audioProfileString(11, 0);
			}
			else if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_TTYVCO))
			{
				getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_tty_vco , self-posting ClientFunctionAudioProfileSet 10");
				audioProfileSetJsonString = CommonJSON.audioProfileString(10, 0);
			}
			else if (active || (currentScenario != null && currentScenario.startsWith("phone_tty")))
			{
				// Reached only when active is true or the previous scenario was TTY; otherwise no
				// profile is chosen and nothing is posted.
				if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_BTSCO))
				{
					/* user is swapping to the configured Bluetooth profile */
					int[] profile = getBluetoothProfile();
					getLog().logMessage("AudioDRelayNotification(): Bluetooth SCO scenario notification received: Self-posting ClientFunctionAudioProfileSet "+profile[0]+" "+profile[1]);
					audioProfileSetJsonString = CommonJSON.audioProfileString(profile[0], profile[1]);
				}
				else if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_HEADSETMIC))
				{
					/* user is swapping to a non-TTY microphone headset profile */
					getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_headset_mic , self-posting ClientFunctionAudioProfileSet 1");
					// Headset mic uses subclass 7 in muse mode, otherwise 0.
					audioProfileSetJsonString = CommonJSON.audioProfileString(1, museMode ? 7 : 0);
				}
				else if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_HEADSET))
				{
					getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_headset , self-posting ClientFunctionAudioProfileSet 4");
					audioProfileSetJsonString = CommonJSON.audioProfileString(4, 0);
				}
				else if (scenario.equals(TelephonyServer.lunabusARG_audiodScenario_SPEAKER))
				{
					// With HAC on no profile is chosen, so the stored scenario also stays
					// unchanged.
					if (this.getHacEnabled())
					{
						/* it is an error to attempt to swap to speakerphone while HAC is enabled */
						getLog().logErrorMessage("AudioDRelayNotification(): speakerphone not allowed when HAC enabled.");
					}
					else
					{
						/* user is swapping to speakerphone */
						int subclass = sliderOpen ? 1 : 0;
						
						// Subclass is slider (0 or 1) plus a volume band offset: 100 or more adds
						// 0, 89 to 99 adds 2, 78 to 88 adds 4, below 78 adds 6. Example: slider
						// open at volume 85 gives 1 + 4 = 5; slider closed at 100 gives 0.
						if (volume >= 100)
							subclass += 0;
						else if (volume >= 89)
							subclass += 2;
						else if (volume >= 78)
							subclass += 4;
						else
							subclass += 6;
						
						getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_back_speaker , self-posting ClientFunctionAudioProfileSet 3");
						audioProfileSetJsonString = CommonJSON.audioProfileString(3, subclass);
					}
				}
				else
				{
					if (this.getHacEnabled())
					{
						/* user is swapping to front speaker with HAC enabled */
						getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_front_speaker with HAC enabled, self-posting ClientFunctionAudioProfileSet 12");
						audioProfileSetJsonString = CommonJSON.audioProfileString(12, 0);
					}
					else
					{
						/* user is swapping to front speaker */
						getLog().logMessage("AudioDRelayNotification(): Changing scenario to phone_front_speaker , self-posting ClientFunctionAudioProfileSet 0");
						// Any other scenario, the front-speaker one included, lands here; subclass
						// is 1 when the slider is open.
						audioProfileSetJsonString = CommonJSON.audioProfileString(0, sliderOpen ? 1 : 0);
					}
				}
			}
			
			// The scenario is recorded only when a profile was chosen, and the command goes
			// through the Luna bus queue so it runs on the main thread like an external request.
			if (audioProfileSetJsonString != null)
			{
				/* save the selected scenario */
				this.setCurrentScenario(scenario);
				
				/* create and enqueue a reflexive clientFn for processing */
				selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("audioProfileSet", audioProfileSetJsonString);
				this.enqueueLbusMessage(selfPostMsg);
			}
		}

    	return;
	}

	
	/**
	 * Maps display events to signalNotificationSet: displayOn posts enable true, displayOff enable
	 * false, any other event posts nothing. A payload without an event string is dropped.
	 */
	public void DisplayNotification(Message<?> msg)
	{
		if (msg == null)
		{
			return;
		}
		
		if(!((msg instanceof ServiceMessage)))
		{
			getLog().logMessage("DisplayNotification() received message but it's not a class we care about");
			return;
		}
		
		ServiceMessage smsg = (ServiceMessage)msg;
		
		getLog().logMessage("DisplayNotification(): valid message received"); 
		
		JSONObject jsonMessage = null;
		
		try
		{ 
			jsonMessage = smsg.getJSONPayload(); 
		} 
		catch(JSONException jex)
		{
			getLog().logMessage("DisplayNotification(): JsonException " + jex.toString() + " , ignoring this message"); 
			return; 
		}
		
		if(jsonMessage == null)
		{
			getLog().logMessage("DisplayNotification(): NULL Json payload , ignoring this message"); 
			return;
		}
		
		getLog().logMessage("DisplayNotification(): valid payload: " + jsonMessage.toString()); 

		String event = null;
		
		try
		{
			event = jsonMessage.getString("event");
		} 
		catch (JSONException jex)
		{ 
			return;
		}
	
		LunaBusMessage selfPostMsg = null;
		JSONObject powerJson = null;

		if (event.equals("displayOn"))
		{
			try
			{
				powerJson = new JSONObject();
				powerJson.put("enable", true);
			}
			catch (JSONException e)
			{
				getLog().logMessage("DisplayNotification() threw a JSONException");
			}
		}
		else if (event.equals("displayOff"))
		{
			try
			{
				powerJson = new JSONObject();
				powerJson.put("enable", false);
			}
			catch (JSONException e)
			{
				getLog().logMessage("DisplayNotification() threw a JSONException");
			}
		}
		else
		{
			powerJson = null;
		}
		
		// Posted internally so the change runs on the main thread in order with other bus
		// commands.
		if (powerJson != null)
		{
			selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("signalNotificationSet", powerJson.toString());
			enqueueLbusMessage(selfPostMsg);	
		}

    	return;
	}

	
	/**
	 * Receives replies to the power activity requests made when time notifications are enqueued;
	 * it only validates and logs them.
	 */
	public void PowerDReply(Message<?> msg)
	{
		if (msg == null)
		{
			return;
		}
		
		if(!((msg instanceof ServiceMessage)))
		{
			// ignore unexpected message types
			return;
		}
		
		ServiceMessage smsg = (ServiceMessage)msg;
		
		getLog().logMessage("PowerDReply(): valid message received"); 
		
		JSONObject jsonMessage = null;
		
		try
		{ 
			jsonMessage = smsg.getJSONPayload(); 
		} 
		catch(JSONException jex)
		{
			getLog().logMessage("PowerDReply(): JsonException " + jex.toString() + " , ignoring this message"); 
			return; 
		}
		
		if(jsonMessage == null)
		{
			getLog().logMessage("PowerDReply(): NULL Json payload , ignoring this message"); 
			return;
		}
		
		getLog().logMessage("PowerDReply(): valid payload: " + jsonMessage.toString()); 

	}

	
	public void audiodResponse(Message<?> msg)
	{
    	return;
	}
	
	
	/* Telephony Server state functions */
	public void setBluetoothProfile(int superClass, int subClass)
	{
		// Written in place into the array getBluetoothProfile hands out.
		btAudioProfile[0] = superClass;
		btAudioProfile[1] = subClass;
	}
	
    /**
     * Returns the live array, not a copy, so a caller writing into it changes the stored profile.
     */
    public int[] getBluetoothProfile()
    {
    	return btAudioProfile;
    }
    
	public void setHacEnabled(boolean state)
	{
		hacEnabled = state;
	}
	
	public boolean getHacEnabled()
	{
		return hacEnabled;
	}
    
	public void setMuse(boolean state)
	{
		museMode = state;
	}

	/**
	 * Null is ignored, which keeps currentScenario non-null.
	 */
	public void setCurrentScenario(String scenario)
	{
		if (scenario != null)
		{
			currentScenario = scenario;
		}
	}
	
	public String getCurrentScenario()
	{
		return currentScenario;
	}
	
	
	public void powerSetResponse(Message<?> msg)
	{
    	return;
	}
	
	public void systemSoundResponse(Message<?> msg)
	{
    	return;
	}
	
	/**
	 * Handles status replies from the subscriptions made in init. When the contacts service
	 * connects and both ADN and SDN simbooks are ready, it posts the SIM contacts advertisement
	 * once; when the system service connects, it resends a NITZ update less than a minute old.
	 */
	public void registerServiceStatusResponse(Message<?> msg)
	{
		if (!((msg instanceof ServiceMessage)))
		{
			return;
		}
		
		if (msg == null)
		{
			getLog().logMessage("TelephonyServer::registerServiceStatusResponse(): null message");
			return;
		}

		JSONObject json = null;
		String serviceName = null;
		boolean isConnected = false;
		
		try
		{
			json = ((ServiceMessage)msg).getJSONPayload();
			if (json == null)
			{
				getLog().logMessage("TelephonyServer::registerServiceStatusResponse(): null json");
				return;
			}
			
			// Both fields are required; a payload lacking either is dropped silently.
			serviceName = json.getString("serviceName");
			isConnected = json.getBoolean("connected");
		} 
		catch (JSONException jex)
		{
			// this is ok we silently bail on bad messages
			return;
		}
		
		if (serviceName == null)
		{
			getLog().logMessage("TelephonyServer::registerServiceStatusResponse(): null serviceName");
			return;
		}

		/*
		 * check which of the services we care about has connected
		 */
		if ( serviceName.equals("com.belraria.contacts") && isConnected && 
			 getSimbook(Simbook.Type.adn) != null && getSimbook(Simbook.Type.adn).isReady() && 
			 getSimbook(Simbook.Type.sdn) != null && getSimbook(Simbook.Type.sdn).isReady() )
		{
			// The flag turns the advertisement into a single post until it is cleared through
			// setContactsSynchedSinceSimready.
			if(!this.isContactsSynchedSinceSimready())
			{
				this.setContactsSynchedSinceSimready(true);	
				
				// both ADN and SDN simbooks are ready: advertise the SIM contacts once
				LunaBusMessage selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("internal_simContactsAdvertisement", "{}");
				this.enqueueLbusMessage(selfPostMsg);
			}
		}
		else if (serviceName.equals("com.belraria.systemservice") && isConnected)
		{
			/*
			 * resend the last NITZ update only if it is recent
			 */
			long currentTime = (new Date()).getTime() / 1000;
			
			if (lastNitzUpdate == null)
			{
				return;
			}
			
			// Seconds on both sides. Example: update created at 1000, now 1045 gives 45, under 60,
			// so it is resent with its original timestamp; now 1070 gives 70 and it is dropped.
			// The absolute value also drops timestamps more than a minute ahead.
			if (Math.abs(currentTime - lastNitzUpdate.creationTime) < 60)   // one minute
			{
				this.sendTimeUpdate(lastNitzUpdate.sec, lastNitzUpdate.min, lastNitzUpdate.hour, lastNitzUpdate.mday, lastNitzUpdate.mon, lastNitzUpdate.year, lastNitzUpdate.offset, lastNitzUpdate.dst, lastNitzUpdate.mcc, lastNitzUpdate.mnc, lastNitzUpdate.tzvalid, lastNitzUpdate.timevalid, lastNitzUpdate.dstvalid, lastNitzUpdate.creationTime);
			}
			else
			{
				/*
				 * too old, drop it
				 */
				lastNitzUpdate = null;
			}
		}
	}

	/**
	 * Any ServiceMessage on the charger signal, whatever its content, posts an internal
	 * chargeSourceQuery so the charger state is re-read on the main thread.
	 */
	public void chargerStatusSignalResponse(Message<?> msg)
	{
		// this triggers when the charger status signal goes active or inactive
		// we use it to "resync"
		
		if (!((msg instanceof ServiceMessage)))
		{
			getLog().logMessage("TelephonyServer::chargerStatusSignalResponse(): not a servicemessage");
			return;
		}
		
		LunaBusMessage selfPostMsg = LunaBusMessage.createInternalLunaBusMessage("chargeSourceQuery", "{}");
		this.enqueueLbusMessage(selfPostMsg);
		
		return;
	}
	
	
	public void contactsServiceResponse(Message<?> msg)
	{
		/*
		 * no action required of the telephony server
		 */
		getLog().logMessage("TelephonyServer::contactsServiceResponse() received response");
	}
	

	/* telephony properties API */

	public boolean getPropertyDebugUnconnected()
	{
		String prop = props.getProperty(PROP_DEBUG_UNCONNECTED);
		
		// Absent or empty key: seeds true when hosted, false on a device, and saves it, so the
		// read below always finds a value.
		if (prop == null || prop.equals(""))
		{
			if (ConfigRoot.isHosted())
			{
				savePropertyDebugUnconnected(true);
			}
			else
			{
				savePropertyDebugUnconnected(false);
			}
		}

		// equals("true") is case-sensitive, so any other stored text reads as false.
		return props.getProperty(PROP_DEBUG_UNCONNECTED).equals("true");
	}
	
	/**
	 * A failed save is only logged; props keeps the new value in memory either way.
	 */
	public void savePropertyDebugUnconnected(boolean state)
	{
		props.setProperty(PROP_DEBUG_UNCONNECTED, String.valueOf(state));
		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}
	
	/**
	 * Verbose maps to INFO, otherwise FINE.
	 */
	public Level getPropertyDefaultLoggingLevel()
	{
		return getPropertyLoggingVerbose() ? Level.INFO : Level.FINE;
	}
	
	/**
	 * An absent key is seeded true when hosted and false on a device, as for the debug flag.
	 */
	public boolean getPropertyLoggingVerbose()
	{
		String prop = props.getProperty(PROP_LOGGING_VERBOSE);
		
		if (prop == null || prop.equals(""))
		{
			if (ConfigRoot.isHosted())
			{
				savePropertyDefaultLoggingLevel(true);
			}
			else
			{
				savePropertyDefaultLoggingLevel(false);
			}
		}

		return props.getProperty(PROP_LOGGING_VERBOSE).equals("true");
	}
	
	public void savePropertyDefaultLoggingLevel(boolean state)
	{
		props.setProperty(PROP_LOGGING_VERBOSE, String.valueOf(state));
		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}
	
	
	/* utilities */
    private void printError(String method, String error)
    {
    	getLog().logMessage("[error]: " + this.getClass().getSimpleName()+"::"+method+": "+error);
    }
    
    /**
     * Returns the mock when one is installed, otherwise the real handler, reading the choice under
     * the real handler's monitor shared with unsetMockIpcInstance.
     */
    public static PalmIPCHandler getIpcInstance()
    {
    	synchronized (instance.ipcHandler)
    	{
	    	if (instance.mockIpcHandler == null)
	    	{
	    		return instance.ipcHandler;
	    	}
	    	else
	    	{
	    		return instance.mockIpcHandler;
	    	}
    	}
    }
    
    /**
     * Creates the singleton first if none exists, ignoring a construction failure, then installs
     * the mock.
     */
    public static void setMockIpcInstance(PalmIPCHandler mock)
    {
    	/* make sure TelephonyServer instance exists */
		if (instance == null)
		{
			try
			{
				new TelephonyServer();
			}
			catch (TelephonyServerException e)
			{
				// ignore
			}
		}
    	
    	instance.mockIpcHandler = mock;
    }
    
    /**
     * Clears the mock; catching NullPointerException makes this a no-op when there is no instance
     * or no real handler yet.
     */
    public static void unsetMockIpcInstance()
	{
		try{
			synchronized (instance.ipcHandler){
				instance.mockIpcHandler = null;
			}
		}catch (NullPointerException npe){
			
		}
	}
    
    
    
    /*****************************************************************************/
    /*s                                                                         */
    /*s  Objects and API for Phone Call List (managed by TRANSACTION functions)  */
    /*s                                                                         */
    /*****************************************************************************/
    public PhoneCallList getPendingCallList()
    {
    	return pendingCallsList;
    }
    
    /**
     * Returns the live array, the same one swapLines rearranges.
     */
    public PhoneCallList[] getPhoneLines()
    {
    	return phoneLines;
    }
    
    public int getActiveLine()
    {
    	return activeLine;
    }
    
    /**
     * Accepts any int; the ordering helpers expect 0, 1 or ACTIVE_LINE_NONE.
     */
    public void setActiveLine(int lineNum)
    {
    	activeLine = lineNum;
    }
    
    /**
     * Swaps the two lists but not activeLine, so the same index now names the other list.
     */
    public void swapLines()
    {
    	PhoneCallList tmp = phoneLines[0];
    	phoneLines[0] = phoneLines[1];
    	phoneLines[1] = tmp;
    }
    
    // used to ensure proper number of calls for 
    // various operations
    
    public boolean isAdditionalCallAllowed()
    {
    	if (this.isPlatformCDMA())
    	{
    		// on cdma no additional call is allowed while line 0 holds a conference
    		return (phoneLines[0].isEmpty() || phoneLines[1].isEmpty())
    			             && pendingCallsList.isEmpty()
    			             && (phoneLines[0].isConferenceActive() == false);
    	}

    	else
    	{
        	return (phoneLines[0].isEmpty() || phoneLines[1].isEmpty())
        	        && pendingCallsList.isEmpty();
    	}
    }
      
    /**
     * Sum of pending calls and both lines.
     */
    public int howManyCurrentCalls()
    {
    	int count = this.pendingCallsList.size();
    	
    	for (int i = 0; i < phoneLines.length; i++)
    	{
    		count += phoneLines[i].size();
    	}
    	
    	return count;
   	}
    
    public void setNextLastCallEndedSuppressed(boolean state)
    {
    	suppressLastCallEnded = state;
    }
    
    public boolean isNextLastCallEndedSuppressed()
    {
    	return suppressLastCallEnded;
    }
    
    /**
     * Successive calls return 1, 2, 3 and so on, since the increment happens before the value is
     * returned.
     */
    public static int stampCallWithCounter()
    {  
    	/*
    	 * increment callCounter
    	 */
    	return ++callCounter; 
    }
    
    /**
     * Flattens the given lists into a new list, skipping null slots, and sorts it with
     * PhoneCall.CompareByStamp; the source lists are not reordered.
     */
    private static ArrayList<PhoneCall> makeOrderedPhoneCallList(PhoneCallList[] lists)
    {
    	ArrayList<PhoneCall> orderedList = new ArrayList<PhoneCall>();
    	
    	for (PhoneCallList list : lists)
    	{
    		if (list != null)
    		{
	    		for (PhoneCall p : list.getAllCalls())
	    		{
	    			orderedList.add(p);
	    		}
    		}
    	}
    	
    	Collections.sort(orderedList, new PhoneCall.CompareByStamp());

    	return orderedList;
    }
    
    /**
     * 1-based: n = 1 is the first call in stamp order. Looks at the pending list when asked, plus
     * the active line if there is one; n <= 0 or past the end gives null. Example: two pending and
     * three active calls with includePendingCalls true: n = 5 returns the last, n = 6 null.
     */
    public PhoneCall getNthOrderActiveCall(int n, boolean includePendingCalls)
    {
    	if (n <= 0)
    	{
    		return null;
    	}
    	
    	int i = 0;
    	// Room for at most two lists; unused slots stay null and makeOrderedPhoneCallList skips
    	// them.
    	PhoneCallList[] lists = new PhoneCallList[2];
    	
    	if (includePendingCalls)
    	{
    		lists[i] = pendingCallsList;
    		++i;
    	} 

    	if (activeLine != ACTIVE_LINE_NONE)
    	{
    		lists[i] = phoneLines[activeLine];
    		++i;
    	}
    	
    	ArrayList<PhoneCall> oList = makeOrderedPhoneCallList(lists); 
    	
    	if (n > oList.size())
    	{
    		return null;
    	}
    	
    	return oList.get(n - 1);
    }
    
    /**
     * The held line is the one not active; with no active line there is no held line, so the
     * result is null.
     */
    public PhoneCall getNthOrderOnHoldCall(int n)
    {
    	if (n <= 0)
    	{
    		return null;
    	}
    	
    	PhoneCallList[] lists = new PhoneCallList[1];

    	if (activeLine == 0)
    	{
			lists[0] = phoneLines[1];
		}
		else if (activeLine == 1)
		{
			lists[0] = phoneLines[0];
		}
		else
		{
			// no active line
			return null;
		}
    	
    	ArrayList<PhoneCall> oList = makeOrderedPhoneCallList(lists); 
    	
    	if (n > oList.size())
    	{
    		return null;
    	}
    	
    	return oList.get(n - 1);       
    }
    
    public ArrayList<PhoneCall> getHeldCalls()
    {
    	PhoneCallList[] lists = new PhoneCallList[1];

    	if (activeLine == 0)
    	{
			lists[0] = phoneLines[1];
		}
		else
		{
			lists[0] = phoneLines[0];
		}
    	
    	return makeOrderedPhoneCallList(lists);
    }
    
    /**
     * Counts across the pending list and both lines, whichever line is active.
     */
    public PhoneCall getNthOrderCall(int n)
    {
    	if (n <= 0)
    	{
    		return null;
    	}
    	
    	PhoneCallList[] lists = new PhoneCallList[3];
    	
		lists[0] = pendingCallsList;
		lists[1] = phoneLines[0];
    	lists[2] = phoneLines[1];
    	
    	ArrayList<PhoneCall> oList = makeOrderedPhoneCallList(lists); 
    	
    	if (n > oList.size())
    	{
    		return null;
    	}
    	
    	return oList.get(n - 1);  
    }

    /**
     * Also resets activeLine, since no line holds a call afterwards.
     */
    public void clearAllCalls()
    {
    	pendingCallsList.clearAll();
    	phoneLines[0].clearAll();
    	phoneLines[1].clearAll();
    	
    	activeLine = ACTIVE_LINE_NONE;
    }
    
    /*****************************************************************************/
    /*s                                                                         */
    /*s  Interaction with init/emergency/boot state control mechanisms           */
    /*s                                                                         */
    /*****************************************************************************/
    public static QNDLogger getLog()
    {
		// Null before init assigns it.
		return log;
    }
	
    /* telephony state get/set */
    
	public InitState getInitState()
	{
		// Java monitors are reentrant, so setInitState can call this while already holding
		// initSync.
		synchronized (initSync)
		{
			return initState;
		}
	}

	public void setInitState(InitState initState)
	{
		synchronized (initSync)
		{
			// Writes only when the value differs.
			if (getInitState() != initState)
			{
				this.initState = initState;
			}
		}
	}

	public InitErrorState getInitErrorState()
	{
		synchronized (initCompletionSync)
		{
			return initErrorState;
		}
	}

	public void setInitErrorState(InitErrorState initErrorState)
	{
		synchronized (initCompletionSync)
		{
			this.initErrorState = initErrorState;
		}
	}

	/* TILStarterThread callbacks -> start server for both success and failure cases */

	public int waitOnInitCompletion()
	{
		// Blocks until signalInitCompletion sets initCompleted, then joins the init thread so it
		// has fully exited before its references are cleared. Returns 1 in every case.
		synchronized (initCompletionSync)
		{
			while (!initCompleted)
			{
				try
				{
					initCompletionSync.wait();
				}
				catch (InterruptedException iex)
				{
					// just iterate, shouldn't occur
				}
			}
		}

		// The join happens outside the monitor, so the init thread can still take
		// initCompletionSync while finishing.
		try
		{
			initThread.join();
		}
		catch (InterruptedException iex) { }
		
		initThread = null;
		tilStart = null;
		
		return 1;
	}

	/**
	 * Publishes the error state and wakes waitOnInitCompletion under one lock, so the waiter sees
	 * both together.
	 */
	public void signalInitCompletion(InitErrorState initErrorState)
	{
		synchronized (initCompletionSync)
		{
			this.initErrorState = initErrorState;
			getLog().logMessage("TelephonyServer::signalInitCompletion(): errorState = " + initErrorState.toString());
			initCompleted = true;
			initCompletionSync.notifyAll();
		}
	}

	public boolean IsInitSequenceRunning()
	{
		synchronized(initSync)
		{
			return isInitSequenceRunning;
		}
	}
	
	public void clearInitSequenceRunning()
	{
		synchronized(initSync)
		{	
			getLog().logMessage("clearInitSequenceRunning()");
			isInitSequenceRunning = false;
		}
	}

	/**
	 * Test-and-set: only the caller that flips false to true gets true, so one init sequence at a
	 * time can claim the flag; all others see false.
	 */
	public boolean setOnFalseInitSequenceRunning()
	{
		synchronized(initSync)
		{	
			if(!isInitSequenceRunning)
			{
				isInitSequenceRunning = true;
				getLog().logMessage("setOnFalseInitSequenceRunning(): now TRUE, returning TRUE");

				// tell caller that we switched state from false to true
				return true;
			}
			getLog().logMessage("setOnFalseInitSequenceRunning(): returning FALSE");
			return false;
		}
	}
	
	/**
	 * True from TIL_ON__RADIO_OFF onward.
	 */
	public boolean isTelephonyInitialized()
	{
		if (getInitState() == InitState.LSOFFLINE || getInitState() == InitState.TIL_OFF)
		{
			return false;
		}

		return true;
	}

	/**
	 * Requires the radio on: any TIL_ON__RADIO_ON state, emergency limited included.
	 */
	public boolean isTelephonyReady()
	{
		if (getInitState() == InitState.LSOFFLINE || getInitState() == InitState.TIL_OFF || getInitState() == InitState.TIL_ON__RADIO_OFF)
		{
			return false;
		}

		return true;
	}

	/**
	 * Null means a request may proceed. Adds code 3 when the radio is on but not registered;
	 * EMERGENCYLIMITED passes.
	 */
	protected JSONObject getJSONResponseForNetworkReady()
	{
		JSONObject Response = getJSONResponseForRadioOn();
		
		if (Response == null && (getInitState() == InitState.TIL_ON__RADIO_ON__NOTREGISTERED))
		{
			return LbusResponder.getNewStandardResponse(false, 3, "No network available");
		}

		return Response;
	}
	
	/**
	 * Adds code 105 when the requested simbook is absent or not ready.
	 */
	protected JSONObject getJSONResponseForSimbookReady(Simbook.Type t)
	{
		JSONObject Response = getJSONResponseForRadioOn();

		if (Response != null)
		{
			return Response;
		}

		/*
		 * we also need Simbook.Type t
		 */
		Simbook book = getSimbook(t);
		
		if (book == null || !book.isReady())
		{
			return LbusResponder.getNewStandardResponse(false, 105, "Simbook not ready");
		}
		
		return Response;
	}

	/**
	 * Builds on the initialized check: code 1 while the radio is off, code 2 on GSM when a
	 * security lock is in effect; null when none apply.
	 */
	protected JSONObject getJSONResponseForRadioOn()
	{
		JSONObject Response = getJSONResponseForTelephonyInitialized();
		
		if (Response == null)
		{
			if (getInitState() == InitState.TIL_ON__RADIO_OFF)
			{
				Response = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
			}
			else if (this.isPlatformGSM())
			{
				if (getGSMSecurityState() != SecurityStateGSM.NONE)
				{
					Response = LbusResponder.getNewStandardResponse(false, 2, "Telephony security lock is in effect");
				}
			}
		}
		
		return Response;
	}

	/**
	 * Base check: code -1 while offline or with TIL off.
	 */
	protected JSONObject getJSONResponseForTelephonyInitialized()
	{
		JSONObject Response = null;
		
		if (getInitState() == InitState.LSOFFLINE || getInitState() == InitState.TIL_OFF)
		{
    		Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		}

		return Response;
	}
	
	/* telephony emergency state get/set */

	public String[] getEmergencyNumbers()
	{
		// Returns a fresh array, so callers cannot change the stored list through it.
		String[] retArray = new String[emergencyNumberList.size()];
		int i = 0;
		
		/*
		 * now copy them all over
		 */
		for (String s : emergencyNumberList)
		{
			retArray[i] = s;
			++i;
		}
		
		/*
		 * and return the ready-to-go array
		 */
		return retArray;
	}

	/**
	 * Duplicates by exact string are skipped; numbers keep the order they were first added.
	 */
	public void addEmergencyNumber(String number)
	{
		/*
		 * iterate array first, will be small but just in case
		 */
		for (String s : emergencyNumberList)
		{
			/*
			 * return if this number already exists
			 */
			if (s.equals(number))
			{
				return;
			}
		}
		
		/*
		 * now add number to end of emergency list
		 */
		emergencyNumberList.add(number);
	}
	
	public void setEmergencyNumberList(String[] numbers)
	{
		// Null or empty input leaves the current list as it is rather than clearing it.
		if (numbers == null || numbers.length == 0)
		{
			return;
		}
		
		emergencyNumberList.clear();
		
		for (String n : numbers)
		{
			emergencyNumberList.add(n);
		}
	}
	
	public void setEmergencyNumbersList(String commaSeparatedValues)
	{
		if (commaSeparatedValues == null)
		{
			return;
		}
		
		// String.split drops trailing empty pieces and trims nothing: "112,911," gives two
		// entries, and a space after a comma stays part of the following number.
		String[] numbers = commaSeparatedValues.split(",");
		setEmergencyNumberList(numbers);
	}
	
	protected void enterEmergencyMode()
	{
		// Only the first entry saves the earlier state; further calls just log, so exit restores
		// the state from before the first entry.
		if (preEmergencyInitStatus == null)
		{
			/* save off PRE-EMERGENCY INIT STATE */
			preEmergencyInitStatus = getInitState();
			logger.log(Level.SEVERE, "enterEmergencyMode: pre: " + preEmergencyInitStatus.toString());
			setInitState(InitState.TIL_ON__RADIO_ON__EMERGENCYLIMITED);
		}
		else
		{
			logger.log(Level.SEVERE, "enterEmergencyMode: already in emergency mode");
		}
	}
	
	/**
	 * Restores and clears the saved state; with none saved it only logs.
	 */
	protected void exitEmergencyMode()
	{
		if (preEmergencyInitStatus != null)
		{
			setInitState(preEmergencyInitStatus);
			logger.log(Level.SEVERE, "exitEmergencyMode: pre: " + preEmergencyInitStatus.toString());
			preEmergencyInitStatus = null;
		}
		else
		{
			logger.log(Level.SEVERE, "exitEmergencyMode: not in emergency mode");
		}
	}

	public boolean isEmergencyNumber(String number)
	{
		String[] emNumbers = getEmergencyNumbers();
		
		if (emNumbers.length == 0) 
		{
			log.logMessage("TelephonyServer::isEmergencyNumber(): The emergency number list is empty!");
			return false;
		}
		
    	for (int i = 0; i < emNumbers.length; i++)
    	{
        	// Exact string comparison against the copied list, so numbers differing only in
        	// formatting such as spaces do not match.
        	if (emNumbers[i].equals(number))
        	{
        		log.logMessage("FunctionDialingCall::isEmergencyNumber(): the given number " + number +" is an EMERGENCY NUMBER!");
        		return true;
        	}
    	}
		
		log.logMessage("FunctionDialingCall::execute(): the given number " + number + " is not an emergency number!");
		return false;
	}
	
	public boolean isPlatformGSM()
	{
		return (this.getNetworkType() == PlatformTelephonyProfile.NetworkType.GSM);
	}
	
	public boolean isPlatformCDMA()
	{
		return (this.getNetworkType() == PlatformTelephonyProfile.NetworkType.CDMA);
	}

	/**
	 * False while the profile is still the Unknown one created in init.
	 */
	public boolean isPlatformDeterminedYet()
	{
		return (this.getNetworkType() != PlatformTelephonyProfile.NetworkType.Unknown);
	}
	
	/**
	 * Replaces the shared static profile; isPlatformGSM and isPlatformCDMA follow at once.
	 */
	public void createNewPlatformProfile(PlatformTelephonyProfile.NetworkType type)
	{
		platformProfile = new PlatformTelephonyProfile(type);
	}
	
	public void createNewPlatformProfile(PlatformTelephonyProfile.NetworkType type, String meid, String imei)
	{
		platformProfile = new PlatformTelephonyProfile(type, meid, imei);
	}
	
	
	
	/* networking state controls */

	public NetworkServiceState getNetworkServiceStatus()
	{
		return networkServiceStatus;
	}
	
	protected void setNetworkServiceStatus(NetworkServiceState newState)
	{
		if (newState != null)
		{
			networkServiceStatus = newState;
		}
	}
	
	public NetworkRegistrationState getNetworkRegistrationStatus()
	{
		return networkRegistrationStatus;
	}

	protected void setNetworkRegistrationStatus(NetworkRegistrationState newState)
	{
		if (newState != null)
		{
			networkRegistrationStatus = newState;
		}
	}

	public String getNetworkCarrierName()
	{
		return networkCarrierName;
	}
	
	protected void setNetworkCarrierName(String newName)
	{
		if (newName != null)
			networkCarrierName = newName;
	}

	public String getNetworkCauseCode()
	{
		return networkCauseCode;
	}
	
	protected void setNetworkCauseCode(String causeCode)
	{
		if (causeCode != null)
		{
			networkCauseCode = causeCode;
		}
	}
	
	
	public boolean getManualNetworkSelectionAllowed()
	{
		return manualNetworkSelectionAllowed;
	}
	protected void setManualNetworkSelectionAllowed(boolean enabled)
	{
		manualNetworkSelectionAllowed = enabled;
	}

	/**
	 * One-shot read: the first call marks the flag checked and returns whether manual selection
	 * was flagged required; every later call returns false. Example: set, then get returns true,
	 * and get again returns false.
	 */
	public boolean getFirstManualSelectionRequiredNotification()
	{
		if (manualNetworkSelectionRequiredChecked)
		{
			return false;
		}
		
		manualNetworkSelectionRequiredChecked = true;
		return manualNetworkSelectionRequired;
	}
	
	/**
	 * Has effect only before the first read.
	 */
	protected void setFirstManualSelectionRequiredNotification()
	{
		if (!manualNetworkSelectionRequiredChecked)
		{
			manualNetworkSelectionRequired = true;
		}
	}
	
	protected void setDataRegistrationStatus(boolean registered)
	{
		dataRegistered = registered;
	}
	
	public boolean getDataRegistrationStatus()
	{
		return dataRegistered;
	}
	
	protected void setNetworkDataType(String type)
	{
		if (type != null)
		{
			networkDataType = type;
		}
	}

	public String getNetworkDataType()
	{
		return networkDataType;
	} 
	
	/**
	 * Persists at once; id must be non-null, since Properties rejects null values.
	 */
	public void setNetworkId(String id)
	{
		props.setProperty(PROP_NETWORKID, id);
		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}
	
	/**
	 * An absent id is stored as an empty string, so callers get "" rather than null.
	 */
	public String getNetworkId()
	{
		String prop = props.getProperty(PROP_NETWORKID);
		
		if (prop == null || prop.equals(""))
		{
			this.setNetworkId("");
		}

		return props.getProperty(PROP_NETWORKID);
	}

	/* cdma-specific network state controls */
	
	protected void setCdmaCallGuard(boolean state)
	{
		cdmaCallGuard = state;
	}
	
	protected void setCdmaDataGuard(boolean state)
	{
		cdmaDataGuard = state;
	}
	
	protected void setCdmaRoamRing(boolean state)
	{
		cdmaRoamRing = state;
	}
	
	protected void setCdmaRoamBanner(String state)
	{
		cdmaRoamBanner = state;
	}
	
	protected boolean getCdmaCallGuard()
	{
		return cdmaCallGuard;
	}
	
	protected boolean getCdmaDataGuard()
	{
		return cdmaDataGuard;
	}
	
	protected boolean getCdmaRoamRing()
	{
		return cdmaRoamRing;
	}
	
	protected String getCdmaRoamBanner()
	{
		return cdmaRoamBanner;
	}
	
	/* *************************************************************************
	 *  
	 *  STK interface calls, used by client functions and TIL handlers
	 *  
	 * *************************************************************************
	 */
	public STKDisplayTextMessage getNextPendingSTKMessage()
	{
		// FIFO of pending STK display texts guarded by the Vector's own monitor; returns null when
		// empty.
		synchronized (stkMessages)
		{    	
			try
			{
				if (stkMessages.size() == 0)
				{
					return null;
				}

				return stkMessages.remove(0);
			}
			catch (Exception e)
			{
				return null;
			}
		}
	}

	public void putSTKMessage(STKDisplayTextMessage stkMsg)
	{
		if (stkMsg == null)
		{
			return;
		}
		
		synchronized (stkMessages)
		{
			stkMessages.add(stkMsg);
		}
	}
	
	/**
	 * Puts a message back at the head so it is the next one returned.
	 */
	public void replaceSTKMessage(STKDisplayTextMessage stkMsg)
	{
		if (stkMsg == null)
		{
			return;
		}
		
		synchronized (stkMessages)
		{
			stkMessages.add(0, stkMsg);
		}
	}
	
	public int numSTKMessagesOutstanding()
	{
		synchronized(stkMessages)
		{
			return stkMessages.size();
		}
	}
	
	/* notifies carriernetworksettings that the radio settings have changed */
	public void sendRadioSettingsChangedNotification(boolean isCdma, String mcc, String mnc, String shortName, String phoneNumber, String locationPrivacy, 
														String msAssistedAllowed, String agpsServerAddr)
	{
		// Requires non-empty mcc and mnc; otherwise nothing is sent.
		if (mcc == null || mnc == null || mcc.equals("") || mnc.equals(""))
		{
			/* do not send incomplete data */
			return;
		}
		
		try {
			JSONObject mccmnc = new JSONObject();


			mccmnc.put("mcc", mcc);
			mccmnc.put("mnc", mnc);
			// Null optional strings become empty strings, and isCdma is sent as "true" or an empty
			// string rather than a boolean.
			mccmnc.put("shortName", (shortName == null ? "" : shortName));
			mccmnc.put("phoneNumber", (phoneNumber == null ? "" : phoneNumber));
			mccmnc.put("isCdma", isCdma ? "true" : "");
			// These two are passed as given; org.json leaves out a key whose value is null.
			mccmnc.put("gpsAllowed", locationPrivacy); 
			mccmnc.put("msAssistedAllowed", msAssistedAllowed);
			mccmnc.put("agpsServerAddr", (agpsServerAddr == null ? "" : agpsServerAddr)); 

			log.logMessage("sendRadioSettingsChangedNotification:: sending simcard update to carriernetworksettings...");
			// The reply is logged by logRadioSettingsChangedNotification.
			sendMessage("luna://com.belraria.data.carriernetworksettings/radioSettingsChanged", mccmnc.toString(), "logRadioSettingsChangedNotification");
			log.logMessage("sendRadioSettingsChangedNotification:: sent update to carriernetworksettings...");
		} catch (JSONException e) {
			log.logMessage(Level.SEVERE, "sendRadioSettingsChangedNotification::execute: unable to construct JSON object");
		}
	}

	public void logRadioSettingsChangedNotification(ServiceMessage msg)
	{
		if (msg == null)
		{
			log.logMessage("logRadioSettingsChangedNotification: incoming message is null");
			return;
		}
		
		String jsonString = msg.getPayload();
		log.logMessage("logRadioSettingsChangedNotification(): incoming message: " + jsonString);
	}
	
	
	/* 
	 * sends CDMA NVRAM data to carriernetworksettings
	 */
	public void sendCdmaDataSettings(JSONObject params)
	{
		/*
		 * go ahead and clear the dirty bit, only pay attention to new params						 
		 */
		setCdmaNvramDirty(false);

		// Sending continues when params is null; org.json then leaves out priData and an empty
		// object goes out.
		if (params == null)
		{
			log.logMessage(Level.SEVERE, "sendCdmaDataSettings::execute: null JSON");
		}

		try {
			JSONObject priData = new JSONObject();
			priData.put("priData", params);

			log.logMessage("sendCdmaDataSettings:: sending CDMA NVRAM update to carriernetworksettings...");
			sendMessage("luna://com.belraria.data.carriernetworksettings/setPriData", priData.toString(), "logCdmaDataSettings");
			log.logMessage("sendCdmaDataSettings:: sent update to carriernetworksettings...");
		} catch (JSONException e) {
			log.logMessage(Level.SEVERE, "sendCdmaDataSettings::execute: unable to construct JSON object");
		}
	}
	

	public void logCdmaDataSettings(ServiceMessage msg)
	{
		if (msg == null)
		{
			log.logMessage("logCdmaDataSettings: incoming message is null");
			return;
		}
		
		String jsonString = msg.getPayload();
		log.logMessage("logCdmaDataSettings(): incoming message: " + jsonString);
	}

	/* registration for TIL status notifications */
	protected void registerTilConnectionCallback()
	{
		try {
			JSONObject tilName = new JSONObject();
			tilName.put("serviceName", "com.belraria.telephony");
			
			// Replies and later status changes are routed to tilStatusNotification.
			subscriptionTilStatus = sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus", tilName.toString(), "tilStatusNotification");
		} catch (JSONException e) {
			log.logMessage(Level.SEVERE, "registerTilConnectionCallback::execute: unable to construct JSON object");
		}
	}

	public void tilStatusNotification(ServiceMessage msg)
	{
		if (msg == null)
		{
			log.logMessage("tilStatusNotification: incoming message is null");
			return;
		}
		
		String jsonString = msg.getPayload();
		
		log.logMessage("tilStatusNotification(): incoming message: " + jsonString);

		boolean connected = false;

		// Null or empty payloads stop here, before any parsing.
		if (jsonString == null || jsonString.equals(""))
		{
			return;
		}
		
		try
		{
			/*
			 * first try to get "connected" out
			 */
			JSONObject tilStatus = new JSONObject(jsonString);
			
			if (tilStatus.has("connected"))
			{
				connected = tilStatus.getBoolean("connected");
				
				if (!isTelephonyInitialized() || !connected)
				{
					// we either still need to initialize, or til just died
				}
				else if (isTelephonyInitialized() || connected)
				{
					// til just came back
				}
			}
		}
		catch (JSONException e)
		{
			log.logMessage(Level.SEVERE, "registerTilConnectionCallback::execute: unable to construct JSON object");
		}
	}
	
	/*
	 * time/calendar stuff
	 */
	public void sendTimeUpdate(int sec, int min, int hour, int mday, int mon, int year, int offset, int dstvalue, int mcc, int mnc, boolean timezonevalid, boolean timevalid, boolean dstvalid, long creationTime)
	{
		try {
			JSONObject systemtime = new JSONObject();

			// Numbers go out as strings; only the three valid flags stay booleans and the
			// timestamp stays numeric.
			systemtime.put("sec", ""+sec);
			systemtime.put("min", ""+min);
			systemtime.put("hour", ""+hour);
			systemtime.put("mday", ""+mday);
			systemtime.put("mon", ""+mon);
			// The year is sent as years since 1900, while the stored record keeps the year as
			// given.
			systemtime.put("year", ""+(year-1900));
			systemtime.put("offset", ""+offset);
			systemtime.put("dst", ""+dstvalue);
			systemtime.put("mnc", ""+mnc);
			systemtime.put("mcc", ""+mcc);
			systemtime.put("timevalid", timevalid);
			systemtime.put("tzvalid", timezonevalid);
			systemtime.put("dstvalid", dstvalid);
			systemtime.put("origin", "nitz");
			systemtime.put("timestamp", creationTime);

			/*
			 * now set up for resync, just pay attention to the timestamp
			 */
			if (lastNitzUpdate == null)
			{
				// One record reused for every update, so only the latest is kept.
				lastNitzUpdate = new NitzUpdate();
			}
			
			lastNitzUpdate.sec = sec;
			lastNitzUpdate.min = min;
			lastNitzUpdate.hour = hour;
			lastNitzUpdate.mday = mday;
			lastNitzUpdate.mon = mon;
			lastNitzUpdate.year = year;
			lastNitzUpdate.offset = offset;
			lastNitzUpdate.tzvalid = timezonevalid;
			lastNitzUpdate.timevalid = timevalid;
			lastNitzUpdate.dstvalid = dstvalid;
			lastNitzUpdate.dst = dstvalue;
			lastNitzUpdate.mnc = mnc;
			lastNitzUpdate.mcc = mcc;
			lastNitzUpdate.creationTime = creationTime;

			log.logMessage("sendTimeUpdate:: sending time update to system service...");
			// The reply goes to logTimeUpdateReply, which clears the record on success, so only
			// unacknowledged updates remain for resend.
			sendMessage("luna://com.belraria.systemservice/time/setSystemNetworkTime", systemtime.toString(), "logTimeUpdateReply");
			log.logMessage("sendTimeUpdate:: sent time update to system service.");
			
		} catch (JSONException e) {
			log.logMessage(Level.SEVERE, "sendTimeUpdate::execute: unable to construct JSON object");
		}
	}
	
	public void logTimeUpdateReply(ServiceMessage msg)
	{
		if (msg == null)
		{
			log.logMessage("logTimeUpdateReply: incoming message is null");
			return;
		}
		
		String jsonString = msg.getPayload();
		log.logMessage("logTimeUpdateReply(): incoming message: " + jsonString);
		
		JSONObject jsonin = null;
		boolean returnValue = false;
		
		try
		{
			jsonin = msg.getJSONPayload();

			if (jsonin != null)
			{
				returnValue = jsonin.getBoolean("returnValue");
			}

			// A reply without returnValue throws into the empty catch and, like a false value,
			// leaves the record in place.
			if (returnValue)
			{
				lastNitzUpdate = null;
			}
		}
		catch (JSONException jex){ }
	}
	
	public void setCdmaNvramDirty(boolean state)
	{
		cdmaNvramDirty = state;
	}
	
	public boolean isCdmaNvramDirty()
	{
		return cdmaNvramDirty;
	}
	
	public void setMuting(boolean state)
	{
		// The boolean is written straight into the JSON text; the reply goes to audiodResponse.
		sendMessage(TelephonyServer.lunabusURI_audiodMutingControl, "{\"muted\":" + state + "}", "audiodResponse");
	}
	
	public int getChargingCurrent()
	{
		return chargingCurrent;
	}
	
	public void setChargingCurrent(int chargingCurrent)
	{
		this.chargingCurrent = chargingCurrent;
	}

	public ChargerType getChargerType()
	{
		return chargerType;
	}
	
	public void setChargerType(ChargerType chargerType)
	{
		this.chargerType = chargerType;
	}
	
	public void setSuppressPowerStateSave(boolean state)
	{
		suppressPowerStateSave = state;
	}
	
	public boolean getSuppressPowerStateSave()
	{
		return suppressPowerStateSave;
	}

	public void savePropertyPowerState(boolean state)
	{
		props.setProperty(PROP_POWERUPATBOOT, String.valueOf(state));

		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}

	public boolean getPropertyPowerState()
	{
		String prop = props.getProperty(PROP_POWERUPATBOOT);
		
		if (prop == null || prop.equals(""))
		{
			savePropertyPowerState(true);
			return true;
		}

		return props.getProperty(PROP_POWERUPATBOOT).equals("true");
	}

	
	public void sendChargerStatus(ChargerType type, boolean connected)
	{
		JSONObject chargeStatus = new JSONObject();
		
		try
		{
			chargeStatus.put("type", type.toString());
			chargeStatus.put("connected", connected);

			// Inductive chargers also carry a name, and every status reports a fixed 700 mA
			// current.
			if (type == ChargerType.inductive)
			{
				chargeStatus.put("name", "puck");
			}
			
			chargeStatus.put("current_mA", 700);
		}
		catch (JSONException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerStatus::execute: unable to construct JSON object");
		}

		log.logMessage("sendChargerStatus:: sending charge update signal...");
				
		try
		{
			// Sent as a bus signal rather than a method call; a failure is logged and its stack
			// printed.
			sendSignal("luna://com.belraria.telephony/com/belraria/power/chargerStatus", chargeStatus.toString());
		}
		catch (LSException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerStatus::execute: unable to construct JSON object");
			e.printStackTrace();
		}
	}
	
	/**
	 * Like sendChargerStatus but on the telephony category path and with only type and connected.
	 */
	public void sendInternalChargerStatus(ChargerType type, boolean connected)
	{
		JSONObject chargeStatus = new JSONObject();
		
		try
		{
			chargeStatus.put("type", type.toString());
			chargeStatus.put("connected", connected);
		}
		catch (JSONException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerStatus::execute: unable to construct JSON object");
		}

		log.logMessage("sendChargerStatus:: sending charge update signal...");
				
		try
		{
			sendSignal("luna://com.belraria.telephony/com/belraria/telephony/chargerStatus", chargeStatus.toString());
		}
		catch (LSException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerStatus::execute: unable to construct JSON object");
			e.printStackTrace();
		}
	}
	
	/**
	 * Signals a charger reset through the power category path.
	 */
	public void sendChargerError()
	{
		JSONObject chargeStatus = new JSONObject();
		
		try
		{
			chargeStatus.put("reset", true);
		}
		catch (JSONException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerError::execute: unable to construct JSON object");
		}

		log.logMessage("sendChargerError:: sending charge update signal...");
				
		try
		{
			sendSignal("luna://com.belraria.telephony/com/belraria/power/chargerError", chargeStatus.toString());
		}
		catch (LSException e)
		{
			log.logMessage(Level.SEVERE, "sendChargerError::execute: unable to construct JSON object");
			e.printStackTrace();
		}
	}
	
	public void playSystemTone(int index)
	{
		// The index is sent as a JSON string, not a number.
		sendMessage(lunabusURI_systemSounds, "{\"index\":\"" + index + "\"}", "systemSoundResponse");
	}
	
	public void playBusySignal()
	{
		sendMessage(lunabusURI_systemSoundBusySignal, "{}", "systemSoundResponse");
	}
	
	public int getLastSignalStrengthValue()
	{
		return lastRssi;
	}
	
	public void setLastSignalStrengthValue(int lastRssi)
	{
		this.lastRssi = lastRssi;
	}

	
	/* simbooks */
	protected void initSimbooks()
	{
		// One slot per Simbook.Type, indexed by ordinal; every slot gets a fresh Simbook,
		// replacing earlier data.
		simbooks = new Simbook[Simbook.Type.values().length];
			
		for(Simbook.Type t : Simbook.Type.values()) 
		{
			simbooks[t.ordinal()] = new Simbook(t);
		}
	}

	protected void initSimbook(Simbook.Type type)
	{
		// Allocates empty slots if needed; only the given type's slot is filled and the others
		// stay null.
		if (simbooks == null)
		{
			allocateSimbooks();
		}
		
		simbooks[type.ordinal()] = new Simbook(type);
	}

	protected void allocateSimbooks()
	{
		simbooks = new Simbook[Simbook.Type.values().length];		
	}
	
	/**
	 * Afterwards getSimbook returns null for every type.
	 */
	protected void clearSimbooks()
	{
		simbooks = null;
	}
	
	/**
	 * Null when no array exists or the slot was never filled.
	 */
	protected Simbook getSimbook(Simbook.Type t)
	{
		if (simbooks != null)
		{
			return simbooks[t.ordinal()];
		}
		
		return (Simbook)null;
	}
	
	/**
	 * Returns {"list":[...]} with every non-null entry, its index being the slot number; an absent
	 * or not-ready book gives an empty list.
	 */
	public String simBookContentsToJsonString(Simbook.Type t)
	{
		if(simbooks == null)
		{
			return "{\"list\":[]}";
		}

		Simbook simbook = simbooks[t.ordinal()];

		if(simbook == null)
		{
			return "{\"list\":[]}";
		}

		if(!simbook.isReady())
		{
			return "{\"list\":[]}";
		}

		JSONObject json = new JSONObject();
		JSONArray list = new JSONArray();
		Simbook.Entry e = null;
		
		for(int i = 0; i < simbook.getCapacity(); i++)
		{
			// Empty slots return null and are skipped, so indexes can have gaps.
			e = simbook.readEntry(i, true);
			
			if(e != null)
			{
				JSONObject eJson = new JSONObject();
				try {
					eJson.put("index", i);
					eJson.put("name", e.name);
					eJson.put("number", e.number);
					// every entry goes into the "list" array, whatever the entry count
					list.put(eJson);
				}
				catch(JSONException jex)
				{
					getLog().logErrorMessage("simBookContentsToJsonString(): Json exception generating json for index "+i);
				}
			}
		}

		try {
			json.put("list", list);
		}
		catch(JSONException jex)
		{
			return "{\"list\":[]}";
		}

		return json.toString();
	}
	
	/**
	 * Same walk, but returns bare comma-joined objects without brackets for splicing into a larger
	 * array, remapping index to startIdx + slot * strideVal. Example: startIdx 100, strideVal 2,
	 * slot 3 gives index 106. An unavailable book gives an empty string.
	 */
	public String simBookContentsAsJsonElements(Simbook.Type t, int startIdx, int strideVal)
	{
		if(simbooks == null)
		{
			return "";
		}
	
		Simbook simbook = simbooks[t.ordinal()];
	
		if(simbook == null)
		{
			return "";
		}
	
		if(!simbook.isReady())
		{
			return "";
		}

		JSONObject json = new JSONObject();
		Simbook.Entry e = null;
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < simbook.getCapacity(); i++)
		{
			e = simbook.readEntry(i, true);
			
			if(e != null)
			{
				JSONObject eJson = new JSONObject();
				try {
					eJson.put("index", startIdx+i*strideVal);
					eJson.put("name", e.name);
					eJson.put("number", e.number);
					// Each element is prefixed with a comma, and the leading comma is removed
					// after the loop.
					sb.append("," + eJson.toString());
				}
				catch(JSONException jex)
				{
					getLog().logErrorMessage("simBookContentsAsJsonElements(): Json exception generating json for index "+i);
				}
			}
		}
		
		if(sb.length() > 0)
		{
			sb.deleteCharAt(0);
		}
	
		return sb.toString();
	}

	
	/* GSM lock state stuff */
	public SecurityStateGSM getGSMSecurityState()
	{
		// Returns NONE without consulting any SIM or lock field.
		return SecurityStateGSM.NONE;
	}
	
	public FixedDialingStateGSM getGSMFixedDialingState()
	{
		return fixedDialingStatus;
	}
	
	public void setGSMFixedDialingState(FixedDialingStateGSM state)
	{
		fixedDialingStatus = state;
	}
	
	public boolean getPin2Blocked()
	{
		return pin2Blocked;
	}
    
    public void setPin2Blocked(boolean state)
    {
    	pin2Blocked = state;
    }
	
	public BootSecurityStateGSM getBootSecurityStatus()
	{
		return bootSecurityStatus;
    }
	
    public void setBootSecurityStatus(BootSecurityStateGSM bootSecurityStatus)
    {
        this.bootSecurityStatus = bootSecurityStatus;
    }
	
	public void setSimStatus(FunctionGSMSim.notificationType type)
	{
		simStatus = type;
	}
	
    public FunctionGSMSim.notificationType getSimStatus()
    {
        return simStatus;
    }
    
    /**
     * Returns the live map, so callers see later set and clear calls.
     */
    public Hashtable<DeviceLockStateGSM, Boolean> getDeviceLockStatusGSM()
    {
    	return deviceLockStatusGSM;
    }
    
    public void clearDeviceLockGSM(DeviceLockStateGSM lock)
    {
    	deviceLockStatusGSM.remove(lock);
    }
    
    public void setDeviceLockGSM(DeviceLockStateGSM lock, Boolean blocked)
    {
    	deviceLockStatusGSM.put(lock, blocked);
    }
    
    
	/* CDMA voicemail management */
    public int getVoicemailCount()
    {
    	return voicemailCount;
    }
    
    protected void setVoicemailCount(int newCount)
    {
    	voicemailCount = newCount;
    }
    
    public void setDisconnectDelay(int t)
    {
    	disconnectDelay = t;
    }
    
	public int getDisconnectDelay()
	{
		return disconnectDelay;
	}
	
	/* user-customizable properties */
	public void setCallerIdPresentationRestricted(boolean state)
	{
		props.setProperty(PROP_CLIP, String.valueOf(state));

		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}
	
	/**
	 * CDMA always reports false without touching the file; elsewhere an absent key is seeded
	 * false.
	 */
	public boolean getCallerIdPresentationRestricted()
	{
		if (this.isPlatformCDMA())
		{
			return false;
		}
		
		String prop = props.getProperty(PROP_CLIP);
		
		if (prop == null || prop.equals(""))
		{
			setCallerIdPresentationRestricted(false);
		}

		return props.getProperty(PROP_CLIP).equals("true");
	}
	
	public void setCallerIdTransmissionRestricted(boolean state)
	{
		props.setProperty(PROP_CLIR, String.valueOf(state));

		try
		{
			saveProps();
		}
		catch (TelephonyServerException e)
		{
			log.logMessage(Level.SEVERE, "Couldn't save properties file");
		}
	}
	
	/**
	 * CDMA returns false. When the key is absent the network default is stored and used; with no
	 * default either, null is returned and nothing is stored.
	 */
	public Boolean getCallerIdTransmissionRestricted(Boolean networkDefault)
	{
		if (this.isPlatformCDMA())
		{
			return false;
		}
		
		String prop = props.getProperty(PROP_CLIR);
		
		if (prop == null || prop.equals(""))
		{
			if (networkDefault == null)
			{
				return null;
			}
			
			setCallerIdTransmissionRestricted(networkDefault);
		}

		return props.getProperty(PROP_CLIR).equals("true");
	}
	
	/**
	 * No id source is read; the result is always empty.
	 */
	public String getDeviceId()
	{
		/*
		 * no device id source, always empty
		 */
		return "";
	}
	
	
	///////////////////////////////////////////////////////

    @Override
    protected boolean invokeMessageHandler(String category, String methodName,
            Message<?> message, boolean respondToError)
    {    	
    	// Delegates unchanged to the base class.
    	return super.invokeMessageHandler(category, methodName, message, respondToError);
    }
	
	// BEGIN **********************************************************************
	// *
	// * BEGIN SERVICE FUNCTIONS BLOCK
	// *
	// * each service method wraps the incoming message in a LunaBusMessage
	// * and queues it for the main thread
	// *
	// *****************************************************************************
	
	public void versionQuery(ServiceMessage msg)
	{
		// Bus entry points run on the bus thread and only queue work: a null message is dropped,
		// otherwise the message is wrapped under a command name that resolveClientFn looks up on
		// the main thread, where an unknown name gets the code 99 reply.
		getLog().logMessage("versionQuery() invoked");
		
		if (msg == null)
		{
			return;
		}
		
		// The command string must match a client function name known to the resolver.
		LunaBusMessage lbusMsg = new LunaBusMessage("versionQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void setLog(ServiceMessage msg)
	{
		getLog().logMessage("setLog() invoked");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("setLog", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void powerSet(ServiceMessage msg)
	{
		log.logMessage("powerSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("powerSet(): param = " + msg.getPayload());
		
		// Command name taken from ClientFunctionPower.cmdName, so routing follows any change of
		// that constant.
		LunaBusMessage lbusMsg = new LunaBusMessage(ClientFunctionPower.cmdName, msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void subscribe(ServiceMessage msg)
	{
		log.logMessage("subscribe() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("subscribe(): param = " + msg.getPayload());
		
		// Subscriptions use the same queue, so they are answered in order with the other commands.
		LunaBusMessage lbusMsg = new LunaBusMessage("subscribe", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	
	public void initTelephony(ServiceMessage msg)
	{
		log.logMessage("initTelephony() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("initTelephony(): param = " + msg.getPayload());
		
		// Queued like other commands; the automatic bring-up at boot starts from SIG_REINIT in the
		// main loop instead.
		LunaBusMessage lbusMsg = new LunaBusMessage("initTelephony", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	/**
	 * Overloads the boolean isTelephonyReady(); this one is the bus method and only queues the
	 * request.
	 */
	public void isTelephonyReady(ServiceMessage msg)
	{
		log.logMessage("isTelephonyReady() invoked:");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("isTelephonyReady(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("isTelephonyReady", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	
	
	public void voicemailCountQuery(ServiceMessage msg)
	{
		log.logMessage("voicemailCountQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicemailCountQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("voicemailCountQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	
	
	public void sendUssd(ServiceMessage msg)
	{
		log.logMessage("sendUssd() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("sendUssd(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("sendUssd", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
    
	public void dial(ServiceMessage msg)
	{
		log.logMessage("dial() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dial(): param = " + msg.getPayload());
		
		// The full payload is logged before queueing.
		LunaBusMessage lbusMsg = new LunaBusMessage("dial", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void redial(ServiceMessage msg)
	{
		log.logMessage("redial() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("redial(): param = " + msg.getPayload());
		
		// Redial reuses the dial command; the third argument "redial" sets it apart for the client
		// function.
		LunaBusMessage lbusMsg = new LunaBusMessage("dial", msg, "redial");
		this.enqueueLbusMessage(lbusMsg);
	}
	
	
	public void answer(ServiceMessage msg)
	{
		log.logMessage("answer() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("answer(): param = " + msg.getPayload());
		
		// Answer requests wait behind high-priority TIL work like every other Luna bus command.
		LunaBusMessage lbusMsg = new LunaBusMessage("answer", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void conference(ServiceMessage msg)
	{
		log.logMessage("conference() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("conference(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("conference", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
	
	public void swap(ServiceMessage msg)
	{
		log.logMessage("swap() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("swap(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("swap", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
	public void extract(ServiceMessage msg)
	{
		log.logMessage("extract() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("extract(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("extract", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
	public void extractMmi(ServiceMessage msg)
	{
		log.logMessage("extractMmi() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("extractMmi(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("extractMmi", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
	public void hangupAll(ServiceMessage msg)
	{
		log.logMessage("hangupAll() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangupAll(): param = " + msg.getPayload());
		
		// The third argument tells the hangup functions which calls to target: "all" here, and
		// "allActive", "allHeld", "allConference", "mmi" and "activeCall" in the methods below.
		LunaBusMessage lbusMsg = new LunaBusMessage("hangupAll", msg, "all");
		this.enqueueLbusMessage(lbusMsg);
	}
	
    public void hangupAllActive(ServiceMessage msg)
    {
		log.logMessage("hangupAllActive() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangupAllActive(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hangupAllActive", msg, "allActive");
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void hangupAllHeld(ServiceMessage msg)
    {
		log.logMessage("hangupAllHeld() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangupAllHeld(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hangupAllHeld", msg, "allHeld");
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void hangupAllConference(ServiceMessage msg)
    {
		log.logMessage("hangupAllConference() invoked: ");
		
		if (msg == null)
		{
			return;
		}
	
		log.logMessage("hangupAllConference(): param = " + msg.getPayload());

		LunaBusMessage lbusMsg = new LunaBusMessage("hangupAllConference", msg, "allConference");
		this.enqueueLbusMessage(lbusMsg);
	}
    
	public void hangup(ServiceMessage msg)
	{
		log.logMessage("hangup() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangup(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hangup", msg);
		this.enqueueLbusMessage(lbusMsg);
	}
    
	public void hangupMMI(ServiceMessage msg)
	{
		log.logMessage("hangupMMI() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangupMMI(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hangupMMI", msg, "mmi");
		this.enqueueLbusMessage(lbusMsg);
	}
	
	public void hangupActiveCall(ServiceMessage msg)
	{
		log.logMessage("hangupActiveCall() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hangupActiveCall(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hangupActiveCall", msg, "activeCall");
		this.enqueueLbusMessage(lbusMsg);
	}
    	
    public void cnapQuery(ServiceMessage msg)
    {
		log.logMessage("cnapQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("cnapQuery(): param = " + msg.getPayload());
		
		// Caller-id queries and sets below each get their own command; the stored CLIP and CLIR
		// preferences sit in the properties file behind the getters further up.
		LunaBusMessage lbusMsg = new LunaBusMessage("cnapQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void clirQuery(ServiceMessage msg)
    {
		log.logMessage("clirQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("clirQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("clirQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void clipQuery(ServiceMessage msg)
    {
		log.logMessage("clipQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("clipQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("clipQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void clirSet(ServiceMessage msg)
    {
		log.logMessage("clirSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("clirSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("clirSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void clipSet(ServiceMessage msg)
    {
		log.logMessage("clipSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("clipSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("clipSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 

    public void forwardRegister(ServiceMessage msg)
    {
		log.logMessage("forwardRegister() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("forwardRegister(): param = " + msg.getPayload());
		
		// Call-forwarding commands share no extra argument; the payload alone carries the details.
		LunaBusMessage lbusMsg = new LunaBusMessage("forwardRegister", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void forwardActivate(ServiceMessage msg)
    {
		log.logMessage("forwardActivate() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("forwardActivate(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("forwardActivate", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void forwardQuery(ServiceMessage msg)
    {
		log.logMessage("forwardQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("forwardQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("forwardQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void callWaitingSet(ServiceMessage msg)
    {
		log.logMessage("callWaitingSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("callWaitingSet(): param = " + msg.getPayload());
		
		// Call-waiting set and query are two separate commands.
		LunaBusMessage lbusMsg = new LunaBusMessage("callWaitingSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void callWaitingQuery(ServiceMessage msg)
    {
		log.logMessage("callWaitingQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("callWaitingQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("callWaitingQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void barringSet(ServiceMessage msg)
    {
		log.logMessage("barringSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("barringSet(): param = " + msg.getPayload());
		
		// Barring set and query are queued with their payloads logged.
		LunaBusMessage lbusMsg = new LunaBusMessage("barringSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void barringQuery(ServiceMessage msg)
    {
		log.logMessage("barringQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("barringQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("barringQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void barringPasswordChange(ServiceMessage msg)
    {
		log.logMessage("barringPasswordChange() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		// The payload is not logged here, unlike most entry points; akeySet, the PIN methods,
		// unlockTelephony, chargeSourceSet, chargeSourceQuery and deviceLockUnlock behave the same
		// way.
		LunaBusMessage lbusMsg = new LunaBusMessage("barringPasswordChange", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void voicemailNumberSet(ServiceMessage msg)
    {
		log.logMessage("voicemailNumberSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicemailNumberSet(): param = " + msg.getPayload());
		
		// Voicemail number set; the CDMA voicemail count is a separate value changed only through
		// setVoicemailCount.
		LunaBusMessage lbusMsg = new LunaBusMessage("voicemailNumberSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void voicePrivacySet(ServiceMessage msg)
    {
		log.logMessage("voicePrivacySet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicePrivacySet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("voicePrivacySet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void voicePrivacyQuery(ServiceMessage msg)
    {
		log.logMessage("voicePrivacyQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicePrivacyQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("voicePrivacyQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void programModeEnter(ServiceMessage msg)
    {
		log.logMessage("programModeEnter() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("programModeEnter(): param = " + msg.getPayload());
		
		// Program mode enter and exit are two commands with no extra argument.
		LunaBusMessage lbusMsg = new LunaBusMessage("programModeEnter", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void programModeExit(ServiceMessage msg)
    {
		log.logMessage("programModeExit() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("programModeExit(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("programModeExit", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void activationInfoSet(ServiceMessage msg)
    {
		log.logMessage("activationInfoSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("activationInfoSet(): param = " + msg.getPayload());
		
		// Activation info set and query follow the same queue path.
		LunaBusMessage lbusMsg = new LunaBusMessage("activationInfoSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void activationInfoQuery(ServiceMessage msg)
    {
		log.logMessage("activationInfoQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("activationInfoQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("activationInfoQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void akeySet(ServiceMessage msg)
    {
		log.logMessage("akeySet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		// Payload not logged before queueing.
		LunaBusMessage lbusMsg = new LunaBusMessage("akeySet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void protocolRevisionSet(ServiceMessage msg)
    {
		log.logMessage("protocolRevisionSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("protocolRevisionSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("protocolRevisionSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void ttySet(ServiceMessage msg)
    {
		log.logMessage("ttySet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("ttySet(): param = " + msg.getPayload());
		
		// TTY set and query; the audio TTY scenarios are handled separately in
		// AudioDRelayNotification.
		LunaBusMessage lbusMsg = new LunaBusMessage("ttySet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void ttyQuery(ServiceMessage msg)
    {
		log.logMessage("ttyQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("ttyQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("ttyQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void audioProfileSet(ServiceMessage msg)
    {
		log.logMessage("audioProfileSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("audioProfileSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("audioProfileSet", msg);
		// Same command AudioDRelayNotification posts internally, so external and internal profile
		// changes share one client function and one queue.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void audioProfileQuery(ServiceMessage msg)
    {
		log.logMessage("audioProfileQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("audioProfileQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("audioProfileQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void mute(ServiceMessage msg)
    {
		log.logMessage("mute() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("mute(): param = " + msg.getPayload());
		
		// Muting toward audio itself is sent by setMuting; this entry only queues the request.
		LunaBusMessage lbusMsg = new LunaBusMessage("mute", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void simbookDelete(ServiceMessage msg)
    {
		log.logMessage("simbookDelete() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simbookDelete(): param = " + msg.getPayload());
		
		// Simbook delete, write and read requests go through the Luna bus queue, while TIL
		// tel.readsimbook messages go to the low-priority TIL queue.
		LunaBusMessage lbusMsg = new LunaBusMessage("simbookDelete", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void simbookWrite(ServiceMessage msg)
    {
		log.logMessage("simbookWrite() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simbookWrite(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("simbookWrite", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void simbookRead(ServiceMessage msg)
    {
		log.logMessage("simbookRead() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simbookRead(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("simbookRead", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void simbookCapacityQuery(ServiceMessage msg)
    {
		log.logMessage("simbookCapacityQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simbookCapacityQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("simbookCapacityQuery", msg);
		// Capacity and entry-length queries are separate commands; simbook contents are rendered
		// by simBookContentsToJsonString and simBookContentsAsJsonElements.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void simbookEntryMaxLengthQuery(ServiceMessage msg)
    {
		log.logMessage("simbookMaxLengthQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simbookMaxLengthQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("simbookEntryMaxLengthQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void platformQuery(ServiceMessage msg)
    {
		log.logMessage("platformQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("platformQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("platformQuery", msg);
		// Platform query; the platform type lives in the static profile read by getNetworkType.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void imeiQuery(ServiceMessage msg)
    {
		log.logMessage("imeiQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("imeiQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("imeiQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void imsiQuery(ServiceMessage msg)
    {
		log.logMessage("imsiQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("imsiQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("imsiQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void iccidQuery(ServiceMessage msg)
    {
		log.logMessage("iccidQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("iccidQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("iccidQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void emergencycalllistQuery(ServiceMessage msg)
    {
		log.logMessage("emergencycalllistQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("emergencycalllistQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("emergencycalllistQuery", msg);
		// The emergency list itself is held in emergencyNumberList, and getEmergencyNumbers
		// returns a copy.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void esnQuery(ServiceMessage msg)
    {
		log.logMessage("esnQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("esnQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("esnQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void mdnQuery(ServiceMessage msg)
    {
		log.logMessage("mdnQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("mdnQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("mdnQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void minQuery(ServiceMessage msg)
    {
		log.logMessage("minQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("minQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("minQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void modemfirmwareversionQuery(ServiceMessage msg)
    {
		log.logMessage("modemfirmwareversionQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("modemfirmwareversionQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("modemfirmwareversionQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void prlversionQuery(ServiceMessage msg)
    {
		log.logMessage("prlversionQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("prlversionQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("prlversionQuery", msg);
		// Version and identity queries each map to a command of the same name.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void eriversionQuery(ServiceMessage msg)
    {
		log.logMessage("eriversionQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("eriversionQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("eriversionQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void meidQuery(ServiceMessage msg)
    {
		log.logMessage("meidQuery() invoked: ");

		if (msg == null)
		{
			return;
		}

		log.logMessage("meidQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("meidQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void sidQuery(ServiceMessage msg)
    {
		log.logMessage("sidQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("sidQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("sidQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void nidQuery(ServiceMessage msg)
    {
		log.logMessage("nidQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("nidQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("nidQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void smsmaxsegmentsizeQuery(ServiceMessage msg)
    {
		log.logMessage("smsmaxsegmentsizeQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("smsmaxsegmentsizeQuery(): param = " + msg.getPayload());
		
		// SMS segment size and count queries are separate commands.
		LunaBusMessage lbusMsg = new LunaBusMessage("smsmaxsegmentsizeQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void smsmaxsegmentsQuery(ServiceMessage msg)
    {
		log.logMessage("smsmaxsegmentsQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("smsmaxsegmentsQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("smsmaxsegmentsQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void networkListQuery(ServiceMessage msg)
    {
		log.logMessage("networkListQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkListQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("networkListQuery", msg);
		// Network list queries are queued; only their cancellation is handled directly below.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    /**
     * Unlike its siblings this runs on the calling thread: on GSM it cancels a pending network
     * list query, and on any platform it replies true at once without queueing.
     */
    public void networkListQueryCancel(ServiceMessage msg)
    {
		log.logMessage("networkListQueryCancel() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkListQueryCancel(): param = " + msg.getPayload());
		
		// Cancellation is attempted only on GSM; a CDMA device still gets the true reply.
		if (isPlatformGSM())
		{
			LowLevelTILNetwork.cancelGetNetworkList();
		}
		
		try
		{
			msg.respondTrue();
		}
		catch (LSException e)
		{
			log.logErrorMessage("couldn't respond to networkListQueryCancel");
		}
    } 
    
    public void networkSet(ServiceMessage msg)
    {
		log.logMessage("networkSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("networkSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void networkSelectionModeQuery(ServiceMessage msg)
    {
		log.logMessage("networkSelectionModeQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkSelectionModeQuery(): param = " + msg.getPayload());
		
		// Command name from ClientFunctionNetworkSelectionModeQuery.cmdName.
		LunaBusMessage lbusMsg = new LunaBusMessage(ClientFunctionNetworkSelectionModeQuery.cmdName, msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void roamModeSet(ServiceMessage msg)
    {
		log.logMessage("roamModeSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("roamModeSet(): param = " + msg.getPayload());
		
		// Roam mode set and query are two commands.
		LunaBusMessage lbusMsg = new LunaBusMessage("roamModeSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void roamModeQuery(ServiceMessage msg)
    {
		log.logMessage("roamModeQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("roamModeQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("roamModeQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void networkStatusQuery(ServiceMessage msg)
    {
		log.logMessage("networkStatusQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkStatusQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("networkStatusQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void powerQuery(ServiceMessage msg)
    {
		log.logMessage("powerQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("powerQuery(): param = " + msg.getPayload());
		
		// Power query; power changes are queued by powerSet under ClientFunctionPower.cmdName.
		LunaBusMessage lbusMsg = new LunaBusMessage("powerQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void chargeSourceSet(ServiceMessage msg)
    {
		log.logMessage("chargeSourceSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("chargeSourceSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void chargeSourceQuery(ServiceMessage msg)
    {
		log.logMessage("chargeSourceQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("chargeSourceQuery", msg);
		// Same command chargerStatusSignalResponse posts internally; the payload is not logged.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void callsGetAll(ServiceMessage msg)
    {
		log.logMessage("callsGetAll() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("callsGetAll(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("callsGetAll", msg);
		// Call lists live in pendingCallsList and phoneLines; getNthOrderCall walks all three.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin1Enable(ServiceMessage msg)
    {
		log.logMessage("pin1Enable() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin1Enable", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin1Disable(ServiceMessage msg)
    {
		log.logMessage("pin1Disable() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin1Disable", msg);
		// PIN enable, disable, reset and change queue without logging their payloads.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void unlockTelephony(ServiceMessage msg)
    {
		log.logMessage("unlockTelephony() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("unlockTelephony", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin1Reset(ServiceMessage msg)
    {
		log.logMessage("pin1Reset() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin1Reset", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void phoneNumberQuery(ServiceMessage msg)
    {
		log.logMessage("phoneNumberQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("phoneNumberQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("phoneNumberQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void romQuery(ServiceMessage msg)
    {
		log.logMessage("romQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("romQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("romQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void fixedDialingDisable(ServiceMessage msg)
    {
		log.logMessage("fixedDialingDisable() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("fixedDialingDisable(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("fixedDialingDisable", msg);
		// Fixed dialing state read by getGSMFixedDialingState starts UNSET until
		// setGSMFixedDialingState runs.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void fixedDialingEnable(ServiceMessage msg)
    {
		log.logMessage("fixedDialingEnable() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("fixedDialingEnable(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("fixedDialingEnable", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void evdoDataModeSet(ServiceMessage msg)
    {
		log.logMessage("evdoDataModeSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("evdoDataModeSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("evdoDataModeSet", msg);
		// EVDO data mode set and query are separate commands.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void evdoDataModeQuery(ServiceMessage msg)
    {
		log.logMessage("evdoDataModeQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("evdoDataModeQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("evdoDataModeQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin2Verify(ServiceMessage msg)
    {
		log.logMessage("pin2Verify() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin2Verify", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin2Reset(ServiceMessage msg)
    {
		log.logMessage("pin2Reset() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin2Reset", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void fixedDialingQuery(ServiceMessage msg)
    {
		log.logMessage("fixedDialingQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("fixedDialingQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("fixedDialingQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void stkDisplayTextResponse(ServiceMessage msg)
    {
		log.logMessage("stkDisplayTextResponse() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("stkDisplayTextResponse(): param = " + msg.getPayload());
		
		// Responses to STK display texts are queued here, while the texts themselves wait in
		// stkMessages.
		LunaBusMessage lbusMsg = new LunaBusMessage("stkDisplayTextResponse", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin2Change(ServiceMessage msg)
    {
		log.logMessage("pin2Change() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin2Change", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin1Change(ServiceMessage msg)
    {
		log.logMessage("pin1Change() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin1Change", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin1Status(ServiceMessage msg)
    {
		log.logMessage("pin1Status() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pin1Status(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin1Status", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pin2Status(ServiceMessage msg)
    {
		log.logMessage("pin2Status() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pin2Status(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pin2Status", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void sendDtmf(ServiceMessage msg)
    {
		log.logMessage("sendDtmf() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("sendDtmf(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("sendDtmf", msg);
		// DTMF sending; the long start and end commands further down are separate entries.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void signalStrengthQuery(ServiceMessage msg)
    {
		log.logMessage("signalStrengthQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("signalStrengthQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("signalStrengthQuery", msg);
		// lastRssi caches the value from setLastSignalStrengthValue, and TIL
		// tel.signalstrengthnotification messages are low priority.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dtmfDurationQuery(ServiceMessage msg)
    {
		log.logMessage("dtmfDurationQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dtmfDurationQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dtmfDurationQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dtmfDurationSet(ServiceMessage msg)
    {
		log.logMessage("dtmfDurationSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dtmfDurationSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dtmfDurationSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dtmfEndLong(ServiceMessage msg)
    {
		log.logMessage("dtmfEndLong() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dtmfEndLong(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dtmfEndLong", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dtmfStartLong(ServiceMessage msg)
    {
		log.logMessage("dtmfStartLong() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dtmfStartLong(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dtmfStartLong", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void emergencyModeEnd(ServiceMessage msg)
    {
		log.logMessage("emergencyModeEnd() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("emergencyModeEnd(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("emergencyModeEnd", msg);
		// Emergency mode is left through exitEmergencyMode, which restores the state saved on
		// entry.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    
    // BEGIN TEST CLIENT OUTBOUND BLOCK
    
    public void testclient_incoming(ServiceMessage msg)
    {
		// Test entry points take the same route as real commands and run through the resolver on
		// the main thread.
		log.logMessage("testclient_incoming() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_incoming(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_incoming", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void testclient_incoming_and_answer(ServiceMessage msg)
    {
		log.logMessage("testclient_incoming_and_answer() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_incoming_and_answer(): param = " + msg.getPayload());
		
		// The extra argument "answer" separates this from plain testclient_incoming.
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_incoming_and_answer", msg, "answer");
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void testclient_forcepopulate_calllist(ServiceMessage msg)
    {
		log.logMessage("testclient_forcepopulate_calllist() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_forcepopulate_calllist(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_forcepopulate_calllist", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    public void testclient_forcepopulate_calllist_and_notify(ServiceMessage msg)
    {
		log.logMessage("testclient_forcepopulate_calllist() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_forcepopulate_calllist(): param = " + msg.getPayload());
		
		// The extra argument "notify" separates this from testclient_forcepopulate_calllist.
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_forcepopulate_calllist_and_notify", msg, "notify");
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void testclient_injectussd(ServiceMessage msg)
    {
		log.logMessage("testclient_injectussd() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_injectussd(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_injectussd", msg);
		// Injected USSD text is queued like a real command.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    
    // END TEST CLIENT OUTBOUND BLOCK
    
    public void startUnconnectedToggle(ServiceMessage msg)
    {
		log.logMessage("startUnconnectedToggle() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("startUnconnectedToggle(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("startUnconnectedToggle", msg);
		// Queued like other commands; debugState itself is chosen once in init.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void signalNotificationSet(ServiceMessage msg)
    {
		log.logMessage("signalNotificationSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("signalNotificationSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("signalNotificationSet", msg);
		// Same command DisplayNotification posts internally when the display turns on or off.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    
    public void simStatusQuery(ServiceMessage msg)
    {
		log.logMessage("simStatusQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("simStatusQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("simStatusQuery", msg);
		// SIM status set through setSimStatus starts as unknown.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void voicemailNumberQuery(ServiceMessage msg)
    {
		log.logMessage("voicemailNumberQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicemailNumberQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("voicemailNumberQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void omaDmNodeQuery(ServiceMessage msg)
    {
		log.logMessage("omaDmNodeQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("omaDmNodeQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("omaDmNodeQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void dataNetworksSupportedQuery(ServiceMessage msg)
    {
		log.logMessage("dataNetworksSupportedQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dataNetworksSupportedQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dataNetworksSupportedQuery", msg);
		// Supported data network queries are queued with their payload logged.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void tetheredSet(ServiceMessage msg)
    {
		log.logMessage("tetheredSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("tetheredSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("tetheredSet", msg);
		// Tethered set and query are separate commands.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void tetheredQuery(ServiceMessage msg)
    {
		log.logMessage("tetheredQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("tetheredQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("tetheredQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void networkIdQuery(ServiceMessage msg)
    {
		log.logMessage("networkIdQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkIdQuery(): param = " + msg.getPayload());
		
		// Command name from ClientFunctionNetworkIdQuery.cmdName; the stored id is read through
		// getNetworkId, which seeds an empty string.
		LunaBusMessage lbusMsg = new LunaBusMessage(ClientFunctionNetworkIdQuery.cmdName, msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void returnInfoQuery(ServiceMessage msg)
    {
		log.logMessage("returnInfoQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("returnInfoQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("returnInfoQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void radioDefaultsRestore(ServiceMessage msg)
    {
		log.logMessage("radioDefaultsRestore() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("radioDefaultsRestore(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("radioDefaultsRestore", msg);
		// Radio defaults restore and radio debug set queue like other commands.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void radioDebugSet(ServiceMessage msg)
    {
		log.logMessage("radioDebugSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("radioDebugSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("radioDebugSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void testclient_injectnitz(ServiceMessage msg)
    {
		log.logMessage("testclient_injectnitz() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("testclient_injectnitz(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("testclient_injectnitz", msg);
		// Injected NITZ arrives as a bus command, while real time notifications arrive as TIL
		// messages that start a power activity.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void getProvisioningStatus(ServiceMessage msg)
    {
		log.logMessage("getProvisioningStatus() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("getProvisioningStatus(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("getProvisioningStatus", msg);
		// Provisioning status is queued with the payload logged.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void echoCancellationSet(ServiceMessage msg)
    {
		log.logMessage("echoCancellationSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("echoCancellationSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("echoCancellationSet", msg);
		// Echo cancellation set follows the same route.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pdpProfileQuery(ServiceMessage msg)
    {
		log.logMessage("pdpProfileQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pdpProfileQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pdpProfileQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pdpProfileSet(ServiceMessage msg)
    {
		log.logMessage("pdpProfileSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pdpProfileSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pdpProfileSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pdpSlotQuery(ServiceMessage msg)
    {
		log.logMessage("pdpSlotQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pdpSlotQuery(): param = " + msg.getPayload());
		
		// Command name from ClientFunctionPdpSlotQuery.cmdName, unlike pdpSlotSet, which uses a
		// literal.
		LunaBusMessage lbusMsg = new LunaBusMessage(ClientFunctionPdpSlotQuery.cmdName, msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void pdpSlotSet(ServiceMessage msg)
    {
		log.logMessage("pdpSlotSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("pdpSlotSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("pdpSlotSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dataFieldsQuery(ServiceMessage msg)
    {
		log.logMessage("dataFieldsQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dataFieldsQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dataFieldsQuery", msg);
		// Data field and extended data field sets and queries are four separate commands.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dataFieldsSet(ServiceMessage msg)
    {
		log.logMessage("dataFieldsSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dataFieldsSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dataFieldsSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void bluetoothAudioPropertiesSet(ServiceMessage msg)
    {
		log.logMessage("bluetoothAudioPropertiesSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("bluetoothAudioPropertiesSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("bluetoothAudioPropertiesSet", msg);
		// The Bluetooth profile used for the SCO scenario is stored through setBluetoothProfile.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dataExtFieldsQuery(ServiceMessage msg)
    {
		log.logMessage("dataExtFieldsQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dataExtFieldsQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dataExtFieldsQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void dataExtFieldsSet(ServiceMessage msg)
    {
		log.logMessage("dataExtFieldsSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("dataExtFieldsSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("dataExtFieldsSet", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void loggingSet(ServiceMessage msg)
    {
		log.logMessage("loggingSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("loggingSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("loggingSet", msg);
		// Logging set and query are separate commands; the verbose default lives under
		// PROP_LOGGING_VERBOSE.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void ignore(ServiceMessage msg)
    {
		log.logMessage("ignore() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("ignore(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("ignore", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void resetRadio(ServiceMessage msg)
    {
		log.logMessage("resetRadio() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("resetRadio(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("resetRadio", msg);
		// Radio reset is queued like any other command.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void voicemailCountReset(ServiceMessage msg)
    {
		log.logMessage("voicemailCountReset() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("voicemailCountReset(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("voicemailCountReset", msg);
		// voicemailCount changes only through the protected setVoicemailCount.
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void loggingQuery(ServiceMessage msg)
    {
		log.logMessage("loggingQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("loggingQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("loggingQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    } 
    
    public void networkHomeNameQuery(ServiceMessage msg)
    {
		log.logMessage("networkHomeNameQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("networkHomeNameQuery(): param = " + msg.getPayload());
		
		// Command name from ClientFunctionNetworkHomeNameQuery.cmdName.
		LunaBusMessage lbusMsg = new LunaBusMessage(ClientFunctionNetworkHomeNameQuery.cmdName, msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void ratSet(ServiceMessage msg)
    {
		log.logMessage("ratSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("ratSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("ratSet", msg);
		// RAT set and query are separate commands.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void ratQuery(ServiceMessage msg)
    {
		log.logMessage("ratQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("ratQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("ratQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void deviceLockQuery(ServiceMessage msg)
    {
		log.logMessage("deviceLockQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("deviceLockQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("deviceLockQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void deviceLockUnlock(ServiceMessage msg)
    {
		log.logMessage("deviceLockUnlock() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		LunaBusMessage lbusMsg = new LunaBusMessage("deviceLockUnlock", msg);
		// Device lock entries live in deviceLockStatusGSM; this unlock request is queued without
		// logging its payload.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void hacSet(ServiceMessage msg)
    {
		log.logMessage("hacSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hacSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hacSet", msg);
		// hacEnabled, consulted by AudioDRelayNotification, changes only through setHacEnabled.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void hacQuery(ServiceMessage msg)
    {
		log.logMessage("hacQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("hacQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("hacQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void gotoDefaultState(ServiceMessage msg)
    {
		log.logMessage("gotoDefaultState() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("gotoDefaultState(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("gotoDefaultState", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void manualNetworkSelectionPermittedQuery(ServiceMessage msg)
    {
		log.logMessage("manualNetworkSelectionPermittedQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("manualNetworkSelectionPermittedQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("manualNetworkSelectionPermittedQuery", msg);
		// The one-shot manual-selection flag behind getFirstManualSelectionRequiredNotification is
		// kept in this class.
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void manualNetworkSelectionRequiredQuery(ServiceMessage msg)
    {
		log.logMessage("manualNetworkSelectionRequiredQuery() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("manualNetworkSelectionRequiredQuery(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("manualNetworkSelectionRequiredQuery", msg);
		this.enqueueLbusMessage(lbusMsg);
    }
    
    
    public void disconnectDelaySet(ServiceMessage msg)
    {
		log.logMessage("disconnectDelaySet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("disconnectDelaySet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("disconnectDelaySet", msg);
		// getDisconnectDelay returns 750 until setDisconnectDelay replaces it.
		this.enqueueLbusMessage(lbusMsg);
    }

    
    public void museSet(ServiceMessage msg)
    {
		log.logMessage("museSet() invoked: ");
		
		if (msg == null)
		{
			return;
		}
		
		log.logMessage("museSet(): param = " + msg.getPayload());
		
		LunaBusMessage lbusMsg = new LunaBusMessage("museSet", msg);
		// museMode, read by AudioDRelayNotification for the headset-mic subclass, changes only
		// through setMuse.
		this.enqueueLbusMessage(lbusMsg);
    }

/*
 * 
 * END Luna Bus Service Functions
 * 
 * ****************************************************************************
 */

}
