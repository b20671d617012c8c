package com.belraria.messagingrouter;

import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.TextIpc;
import com.belraria.luna.textipc.TextIpcConfig;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.oasis.util.ZoneLogger;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingRouterService extends LunaServiceThread {
	protected final static String JSON_PROP_MSGROUTERAPPID="com.belraria.messagingrouter";
	protected final static String JSON_PROP_MSGROUTERAPPID_SMSHANDLERS=JSON_PROP_MSGROUTERAPPID+".smshandlers";
	protected final static String JSON_PROP_MSGROUTERAPPID_WAPHANDLERS=JSON_PROP_MSGROUTERAPPID+".waphandlers";
	protected final static String JSON_PROP_SMSDEFAULTHANDLER="defaultsmshandler";
	protected final static String JSON_PROP_SMSONSIMNOTIIFICATIONHANDLER="smsonsimnotificationhandler";
	protected final static String JSON_PROP_WAPMSGHANDLER="wapMessageHandlerUri";
	protected final static String JSON_PROP_WAPMSGHANDLER_XWAPAPPID="xWapApplicationId";
	protected final static String JSON_PROP_SMSMSGHANDLER="smsHandler";
	protected final static String JSON_PROP_SMSMSGHANDLER_MATCHONTHISREGEX="matchOnThisRegex";
	protected volatile TilIpcHandler tilHandler=null;
	private volatile String nonSimpleCharEncoding=MessagingRouterTilConstants.TIL_ENCODING_ASCII_7BIT;
	private volatile String simpleCharEncoding=MessagingRouterTilConstants.TIL_ENCODING_ASCII_7BIT;

	protected MessageReceipt telSrvcStatMsgRcpt;
	static ServiceLogger myLogger = new ServiceLogger(MessagingRouterService.class.getSimpleName());
	MessageSorter sorter = new MessageSorter(this);

	
	@Override
	/**
	 * Called by LunaServiceThread when service is first loaded.  This
	 * registers the categories handled by this service and subscribes
	 * to the server status of com.belraria.phone.
	 */
	public void init() {
		super.init();
		// Runs after super.init() so the service's logger is replaced before any category handler
		// can log.
		logger = myLogger;
		registerCategory("/sms", new SmsServices(this));
		registerCategory("/cdbResponse",new CarrierDbHandler(this));
		registerCategory("/sorterResponse",sorter);
		// The subscription keeps the receipt alive, and each change in com.belraria.phone status
		// arrives at notificationOfTilStatus.
		telSrvcStatMsgRcpt=sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"subscribe\":true,\"serviceName\":\"com.palm.phone\"}", "/", "notificationOfTilStatus");
	}
	
	public static ZoneLogger getLogger(String zone){
		return new ZoneLogger(myLogger, zone);
	}
	
	/**
	 * This is the method that is called when some other service wants to start this service
	 * 
	 * @param msg
	 */
	public void startservice(ServiceMessage msg) throws JSONException, LSException {
		logger.finest("Called startservice");
		msg.respondTrue();
	}
	
	public void palmIpcResponse (TextIpcMessage rsp)
	{
	}

	public void palmIpcNotifcation (TextIpcMessage msg)
	{

		logger.finest("Called palmIpcNotifcation");
		// Until a TIL connection has built tilHandler, and always when hosted, notifications are
		// only logged and dropped.
		Object[] cmdAndArgs=msg.getMessageArgsAsObjectArray();

		if(null!=tilHandler)tilHandler.newMessageNotification(cmdAndArgs);
		else logger.severe("tilIpc wasn't instantiated so we are missing messages");

	}

	protected boolean handleSmsOnSimNotification() {
		logger.finest("Called handleSmsOnSimNotification");
		// Reads the defaults file, so editing it takes effect on the next SIM notification without
		// a restart.
		String simNotificationHandler=MessagingRouterPrefs.getDefaultSmsOnSimNotificationHandler(); 
		if(null!=simNotificationHandler){
			logger.finer("Sending Sms On Sim notification to:"+simNotificationHandler);
			sendMessage(simNotificationHandler, "{}", "/", "responseToSmsOnSimNotificationCall");
		}
		else {
			logger.warning("SMS on SIM notification not handled so messages will stay on SIM");
		}
			
		// Returns true even when no handler is configured.
		return true;
	}
	
	public void responseToSmsOnSimNotificationCall(Message<?> msg) throws JSONException, LSException{
		
	}

	/**
	 * Response callback for service messages; currently ignored.
	 */
	public void palmIpcServiceResponse(final Message<?> msg) {

	}

	/**
	 * Callback for the powerd activityStart request sent by delayPowerDown.
	 */
	public void callbackPowerd(ServiceMessage msg) throws JSONException {
		JSONObject requestParams = msg.getJSONPayload();
		logger.finest("callbackPowerd:: " + requestParams.toString());
	}

	/**
	 * Whenever the state of TIL changes (i.e. it dies), this ensures that the
	 * TIL interface is restarted on bringup.
	 * 
	 * @param msg
	 *            Contains the current connectivity to the TIL servicebus
	 * @throws LSException
	 * @throws JSONException
	 */
	public void notificationOfTilStatus(ServiceMessage msg) throws JSONException, LSException {
		logger.finest("Called notificationOfTilStatus");
		if (null != msg) {
			String msgPayLoad = msg.getPayload();
			if (null != msgPayLoad) {
				logger.finer("Til Notification Status Message" + msgPayLoad);
				JSONObject jsonObj = new JSONObject(msgPayLoad);
				if (null != jsonObj) {
					// getBoolean throws JSONException if "connected" is missing or not a boolean.
					boolean isConnected = jsonObj.getBoolean("connected");
					// A disconnect does nothing here. Each later connect builds a fresh
					// TilIpcHandler that replaces the previous one.
					if (isConnected){
						try {
							// In a hosted configuration the handler is created only when a TIL
							// is configured ([phone] in palmipcinterfaces.conf).
							if(!ConfigRoot.isHosted() || null != TextIpcConfig.getInstance().getIpcInterfacesGroup(TextIpc.SERVICE_TELEPHONY)){
								logger.finer("Initializing TilIpcHandler");
								tilHandler=new TilIpcHandler(MessagingRouterService.this);
								logger.finer("Initialized TilIpcHandler");
							}
						} catch (FileNotFoundException e) {
							logger.severe("MessageRouter won't work right Caught Exception",e);
						} catch (NullPointerException e) {
							logger.severe("MessageRouter won't work right Caught Exception",e);
						} catch (IOException e) {
							logger.severe("MessageRouter won't work right Caught Exception",e);
						} catch (Exception e) {
							logger.severe("MessageRouter won't work right Caught Exception",e);
						}
					}
				} else
					logger.severe("notificationOfTilStatus Msg payload is not a JSON object");
			} else
				logger.severe("notificationOfTilStatus Msg payload is not there");
		} else
			logger.severe("notificationOfTilStatus null service msg");
	}

	/**
	 * This is called to make sure that the device doesn't go to sleep
	 * immediately after receiving an event from the modem; it asks powerd
	 * to keep the device awake for 5 seconds.
	 */
	public void delayPowerDown(String type){
		// The id carries the type, so each message type is a separate powerd activity. For
		// example, "sms" gives "com.belraria.messagingrouter.sms", held for 5000 ms.
		String jsonOut = "{\"id\":\"com.palm.messagingrouter." + type + "\",\"duration_ms\": 5000}";
		logger.finer("MessagingRouter: Notifying powerd (activityStart) for incoming " + type);
		this.sendMessage("palm://com.belraria.power/com/belraria/power/activityStart", jsonOut, "/", "callbackPowerd");		
	}


	/**
	 * Both fields are volatile, yet the two writes are separate, so a reader may briefly see a new
	 * simple value paired with an old non-simple one.
	 */
	public void setCharEncodingPreferences(String simpleCharEncoding, String nonSimpleCharEncoding) {
		logger.finer("Setting nonSimpleCharEcoding for SMS:"+nonSimpleCharEncoding);
		logger.finer("Setting simpleCharEcoding for SMS:"+simpleCharEncoding);
		this.simpleCharEncoding=simpleCharEncoding;
		this.nonSimpleCharEncoding=nonSimpleCharEncoding;
	}

	public String getNonSimpleCharEncoding() {
		return nonSimpleCharEncoding;
	}

	public String getSimpleCharEncoding() {
		return simpleCharEncoding;
	}
}
