package com.belraria.location;

import com.belraria.location.data.LocationServicesPrefs;
import com.belraria.luna.LSException;
import com.belraria.luna.message.Message;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.luna.textipc.PalmIpcMessage;
import com.belraria.luna.textipc.TextIpcMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.telephony.TILString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main Luna service class. It handles all the callbacks and
 * delegates to other classes to perform the work.
 */

public class LocationService extends LunaServiceThread {

	/******** START TILLLBSLAYER ADDITIONS **********************************/

	public static final String LOCATION_MTFIX_NOTIFICATION = "tel.gpsmtfixrequestnotification";
	public static final String FLIGHT_MODE_NOTIFICATION = "tel.flightmodenotification";
	public static final String LOCATION_MTFIX_RESPONSE = "tel.gpsmtfixresponse";
	public static final String MODEM_RESET_NOTIFICATION = "tel.modemresetnotification";
	public static final String LOCATION_CMD_SETLOCATIONPRIVACY = "tel.setlocationprivacy";
	public static final String LOCATION_CMD_GETLOCATIONPRIVACY = "tel.getlocationprivacy";

	public static PalmIPCHandling_DbusIPC_LBS getIpcInstance()
	{
		// Connects lazily on the first call, and reconnects after ipcConnected drops (hosted too,
		// to the TIL stand-in). This relies on the singleton already being constructed.
		if (!instance.ipcHandler.ipcConnected)
		{
			instance.ipcHandler.ipcInit();
		}

		return instance.ipcHandler;
	}

	/**
	 * Holds one Wi-Fi scan result. timestamp is in milliseconds so it can be compared with
	 * Date.getTime().
	 */
	public class WifiInfo {
		double timestamp;
		ArrayList<WifiApInfo> wifiAp;
	}
	 
	/**
	 * Holds one access point from a scan. rssi is the raw signalLevel value reported by the Wi-Fi
	 * service.
	 */
	public class WifiApInfo {
		String ssid;
		int rssi;
		String bssid;
		String channel;
	}
	 
	/**
	 * There is a single registered listener; addQueryListener replaces any earlier one.
	 */
	public interface QueryListener{
		public void cellFixNotification(boolean rValue,String key,double lat,double lnge,double altitude,double velocity, double heading, double accuracy, double verticalaccuracy,int status);
	}
	


	public interface WifiInfoListener{
		public void cellWifiFixNotification(boolean rValue,String key,double lat,double lnge,double altitude,double velocity, double heading, double accuracy, double verticalaccuracy,int status);
	}

	
	public interface UploadWifiInfoListener{
		 public void wifiInfoNotification(WifiInfo wifiap[], boolean bBatteryIsLow);
		 public void getUploadResultsCallback(boolean status, String pkey);
	}
	
	   
	private String lsVersion = "0.1";
	private PalmIPCHandling_DbusIPC_LBS ipcHandler = null;
	private Location locationinterface = Location.getLocationInterface();
	private QueryListener queryListener = null;
	private WifiInfoListener wifiInfoListener=null;

	private MessageReceipt wifiStatusReceipt = null;
	private MessageReceipt getApListStatusReceipt = null;
	private MessageReceipt isTelephonyReadyReceipt = null;
	private ServiceMessage mtfixMsg = null;
	/**
	 * Handles unsolicited TIL notifications. Element 0 of the message args is the command name and
	 * the rest are its payload.
	 */
	public void IpcRelayNotification(Message<?> msg){
		if (msg instanceof TextIpcMessage) {
			TextIpcMessage textipcmsg = (TextIpcMessage)msg;
			// A reconnect only logs here and returns before any args are read. Tracking is
			// restarted in IpcRelayResponse instead.
			if(textipcmsg.getType() == PalmIpcMessage.Type.ConnectMessage) {
				logger.info("IpcRelayNotification(): TIL Connection came back - Re-init sequence triggered...");
				return;
			} else if (textipcmsg.getType() == PalmIpcMessage.Type.DisconnectMessage) {
				logger.info("IpcRelayNotification(): TIL Connection dropped...sit and spin");
			}

			String cmdAndArgs[] = ((TextIpcMessage)msg).getMessageArgs();
			if(cmdAndArgs!=null)
			{
				logger.finest("cmdAndArgs[0] is "+ cmdAndArgs[0]);
				if(cmdAndArgs[0].equals("tel.gpsfixnotification"))
				{
					// Drops the command name. For example, 4 elements give 3 args.
					String args[] = new String[cmdAndArgs.length-1];
					for(int i = 0; i< args.length; i++)
					{
						args[i] = cmdAndArgs[i+1];
					}	
					locationinterface.TextNotification(cmdAndArgs[0], args);
				} 
				else if(cmdAndArgs[0].equals(LOCATION_MTFIX_NOTIFICATION)) {

					// Expects at least five elements: the command, then type, encoding type,
					// client name and client name type.
					handleMtfixNotification(cmdAndArgs[1], cmdAndArgs[2], cmdAndArgs[3], cmdAndArgs[4]);

				} else if(cmdAndArgs[0].equals(FLIGHT_MODE_NOTIFICATION))
				{
					String args[] = new String[cmdAndArgs.length-1];
					for(int i = 0; i< args.length; i++)
					{
						args[i] = cmdAndArgs[i+1];

						// Tracking restarts only when flight mode turns off after a modem reset
						// has been flagged. The flag is cleared so this happens once per reset.
						if(args[i].equals("disabled") && isModemResetHappened)
						{
							logger.info("Recovered from modem reset");
							isModemResetHappened  = false;
							if(getTrackingListenerCount()>0)
							{
								logger.info("Tracking Listners present start tracking again");
								GPSDataEngine.getInstance().startTracking();
							}

						}
						logger.info("arg FLIGHT_MODE_NOTIFICATION" + args[i]);
					}

				}
				else if(cmdAndArgs[0].equals(MODEM_RESET_NOTIFICATION))
				{
					// Only records the reset. The restart waits for the next flight-mode
					// "disabled" notification.
					isModemResetHappened = true;
					logger.info("Modem Got Reset");
				}
			}

		} else {
			logger.warning("IpcRelayNotification() received message but it is of an unknown class type!");

		}	        

	}



	/**
	 * Forwards a network-initiated fix request to the client subscribed through mtfixNotification.
	 * With no subscriber the request is dropped.
	 */
	public void handleMtfixNotification(String type, String encodingtype, String clientname,
			String clientnametype) {
		if (mtfixMsg != null) {
			StringBuilder sb = new StringBuilder(1024);
			sb.append("{\"returnValue\":true,");
			sb.append("\"type\":");
			sb.append(JSONObject.quote(type));
			sb.append(",\"clientname\":");
			// The client name arrives encoded, and the encoding type tells TILString how to decode
			// it before it is quoted into JSON.
			sb.append(JSONObject.quote(TILString.decodeString(encodingtype, clientname)));
			sb.append(",\"clientnametype\":");
			sb.append(JSONObject.quote(clientnametype));
			sb.append("}");

			try {
				// mtfixMsg stays set after responding, so every later request goes to the same
				// subscriber.
				mtfixMsg.respond(sb.toString());
			} catch (LSException e) {
				logger.severe("",e);
			}
		}
	}

	/**
	 * Handles replies to TIL commands. Every command is passed to Location with its arguments;
	 * nothing is filtered by name.
	 */
	public void IpcRelayResponse(Message<?> msg){
		if (msg instanceof TextIpcMessage) {
			TextIpcMessage textipcmsg = (TextIpcMessage)msg;
			logger.finest(".getType() is "+ textipcmsg.getType());
			// After the TIL connection comes back, GPS tracking is restarted if any startTracking
			// subscriber remains.
			if(textipcmsg.getType() == PalmIpcMessage.Type.ConnectMessage) {
				logger.info("IpcRelayResponse(): TIL Connection came back - Re-init sequence triggered...");
				//Re-init sequence goes here.
				if(getTrackingListenerCount()>0)
				{
					logger.info("Tracking Listners present start tracking agin");
					GPSDataEngine.getInstance().startTracking();

				}
				return;
			} else if (textipcmsg.getType() == PalmIpcMessage.Type.DisconnectMessage) {
				logger.info("IpcRelayResponse(): TIL Connection dropped...sit and spin");
			}

			String cmdAndArgs[] = ((TextIpcMessage)msg).getMessageArgs(); // returns TIL command and payload arg(s)
			if(cmdAndArgs!=null)
			{
				// Same split as in IpcRelayNotification: element 0 is the command and the rest is
				// the payload.
				String args[] = new String[cmdAndArgs.length-1];
				for(int i = 0; i< args.length; i++)
				{
					args[i] = cmdAndArgs[i+1];
				}	
				locationinterface.TextNotification(cmdAndArgs[0], args);
			}

		} else {
			logger.warning("IpcRelayResponse() received message but it is of an unknown class type!");

		}	        

	}
	/******** END TILLBSLAYER ADDITIONS **********************************/
	public ServiceLogger getLogger() {
		return logger;
	}


	private WifiInfo wifiInfo = null;


	/**
	 * The reply key is unquoted, so it is a JSON-like string rather than strict JSON.
	 */
	public void version(ServiceMessage message) {
		try {
			StringBuilder sb = new StringBuilder(8192);
			sb.append("{version:");
			sb.append(JSONObject.quote(lsVersion));
			sb.append("}");
			message.respond(sb.toString());
		} catch (LSException e) {
			logger.severe("",e);
		}
	}

	/******** END INTERFACE **********************************/

	/******** START TILLBSLAYER ADDITIONS **********************************/
	public boolean isEngineRunning=false;
	public boolean isModemResetHappened=false;
	/**
	 * Status codes for phoneStatus, wifiStatus and currentConnectionState. They are instance
	 * constants, not static.
	 */
	public final int PHONE_OFF = 0;
	public final int PHONE_ON = 1;
	public final int WIFI_OFF = 0;
	public final int WIFI_ON = 1;
	public final int NO_CONNECTION = 0;
	public final int ONLY_WAN = 1;
	public final int ONLY_WIFI = 2;
	public final int WIFI_AND_WAN = 3;	
	public int wifiStatus = WIFI_OFF;
	public int phoneStatus = PHONE_OFF;
	public int currentConnectionState = NO_CONNECTION;
	public Boolean isCDMA = true;
	public static final String LOCATION_PREF_UI = "com.belraria.app.location";


	static private boolean isConnected = false;

	/**
	 * These are the mode strings sent with tel.setlocationprivacy. "none" lets GPS run, and
	 * "emergencyonly" is what turning GPS off sends.
	 */
	public final String NOT_LOCKED = "none";
	public final String MO_LOCKED = "molocked";
	public final String MT_LOCKED = "mtlocked";
	public final String ALL_LOCKED = "emergencyonly";

	/**
	 * Error codes returned to callers as {"errorCode":n}. Code 7 is declared but not sent by this
	 * class.
	 */
	public static final int ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED = 6;
	public static final int ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE = 7;
	public static final int ERROR_APP_TEMPORARILY_BLACK_LISTED = 8;

	/**
	 * Holds the most recent caller of getCurrentPosition or startTracking. It is shared across
	 * requests, not kept per request.
	 */
	public String appId = null;
	/******** END TILLBSLAYER ADDITIONS **********************************/

	/******** START INTERFACE **********************************/
	// addQueryListener
	// removeQueryListener
	// addWifiInfoListener
	// removeWifiInfoListener
	// removeUploadWifiInfoListener
	public void addQueryListener(QueryListener listener) {
		queryListener = listener;
	}

	public void removeQueryListener() {
		queryListener = null;
	}

	public void addWifiInfoListener(WifiInfoListener listener) {
		wifiInfoListener = listener;
	}

	public void removeWifiInfoListener() {
		wifiInfoListener = null;
	}

	/**
	 * This clears the same single field as removeWifiInfoListener.
	 */
	public void removeUploadWifiInfoListener() {
		wifiInfoListener = null;
	}

	/**
	 * Only "connectionStateChanged" updates wifiStatus; any other status leaves it as it was.
	 */
	public void getWifiStatusCallback(ServiceMessage msg) throws LSException,JSONException
	{
		logger.info("getWifiStatusCallback");
		JSONObject callbackParams = msg.getJSONPayload();
		if (msg.getJSONPayload().getBoolean("returnValue")) {
			String status = callbackParams.getString("status");

			if(status!=null && status.compareTo("connectionStateChanged")==0)
			{
				logger.info("connectionStateChanged");
				JSONObject networkInfo = callbackParams.getJSONObject("networkInfo");
				String connectState = networkInfo.getString("connectState");
				logger.info("connectState is  " + connectState);
				// The radio counts as on when it is either associated or has an IP. Every other
				// connect state, including a missing one, counts as off.
				if(connectState!=null&&(connectState.compareTo("associated") ==0||connectState.compareTo("ipConfigured") ==0))
				{
					logger.info("wifi status is ON ");
					wifiStatus = WIFI_ON;
				}
				else
				{
					logger.info("wifi status is OFF ");
					wifiStatus = WIFI_OFF; 
				}



			}
		}	
	}
	/**
	 * Returns null when the call failed or the scan found nothing, so a caller storing the result
	 * also discards any older scan.
	 */
	private WifiInfo getWifiInfo(ServiceMessage msg) throws LSException,JSONException{
		WifiInfo wi = null;

		JSONObject callbackParams = msg.getJSONPayload();
		if (msg.getJSONPayload().getBoolean("returnValue")) {
			JSONArray foundNetworks = callbackParams.getJSONArray("foundNetworks");
			double timeStamp = callbackParams.getDouble("timestamp");

			logger.fine("getWifiInfo time"+timeStamp);
			if(foundNetworks.length()<=0)
				return wi;
			int length = foundNetworks.length();
			logger.info("wifi AP length is " + length);
			// At most 25 access points are kept, taken in the order received. For example, 40
			// found gives the first 25.
			if(length > 25) // Cap at 25 access points
				length = 25;

			wi = new WifiInfo();
			// The Wi-Fi service reports seconds, and this stores milliseconds. For example, 1.5
			// becomes 1500.0, matching Date.getTime() in sendResponseForRawLocation.
			wi.timestamp = timeStamp*1000;
			wi.wifiAp = new ArrayList<WifiApInfo>(length);

			for(int i=0;i<length;i++)
			{
				JSONObject network = foundNetworks.getJSONObject(i);
				JSONObject networkInfo = network.getJSONObject("networkInfo");
				JSONObject appInfo = network.getJSONObject("apInfo");
				String ssid = networkInfo.getString("ssid");
				int rssi = networkInfo.getInt("signalLevel");
				String bssid = appInfo.getString("bssid");
				String channel = appInfo.getString("channel");

				WifiApInfo wiap = new WifiApInfo();

				wiap.bssid = new String ( bssid );
				wiap.channel = new String ( channel );
				wiap.ssid = new String(ssid);
				wiap.rssi = rssi;

				wi.wifiAp.add(wiap);
			}

		}
		else
		{
			logger.warning("getWifiInfo returnValue false");
		}
		return wi;
	}
	public void getUploadResultsCallback(ServiceMessage msg) throws LSException,JSONException
	{
		JSONObject callbackParams = msg.getJSONPayload();

		String key=null;
		logger.info("getUploadResultsCallback " );		
		// On failure key stays null, and setPlatformKey returns early on null, so a failed upload
		// never clears the stored key.
		boolean rValue = msg.getJSONPayload().getBoolean("returnValue");

		if(rValue==true)
		{

			key = callbackParams.optString("pkey");
		}
		else
			UploadDataEngine.getInstance().uploadFailed();

		setPlatformKey(key);
	}


	/**
	 * Fixes reach the upload engine only while it runs and while both background collection and
	 * Google are enabled. The prefs are re-read on each call.
	 */
	public void informUploadEngineWithGPSFix(LBSLocation newFix)
	{
		try
		{
			if (UploadDataEngine.getInstance().isUploadEngineRunning()) 
			{
				locationServicesPrefs = LocationService.getLocationServicePrefsObject();
				if(locationServicesPrefs.getUseBackgroundDataCollection()&& locationServicesPrefs.getGoogleState())
				{             
					UploadDataEngine.getInstance().updateUploadEngineWithLatestFix(newFix);
				}
			}
		}catch (ActiveRecordException e){
			logger.warning("informUploadEngineWithGPSFix"+e);

		}

	}

	public void getApListCallback(ServiceMessage msg) throws LSException,JSONException
	{
		logger.info("getApListCallback");
		// Each scan notification replaces the previous result, including with null.
		wifiInfo = getWifiInfo(msg);

	}

	public WifiInfo getWifiInfo()
	{
		return wifiInfo;
	}



	public void batteryStatusResponse(ServiceMessage msg) throws LSException,JSONException {
		JSONObject callbackParams = msg.getJSONPayload();
		int percent = callbackParams.optInt("percent");
		// optInt returns 0 when "percent" is absent, so a missing value and a real 0% are both
		// ignored.
		if(percent!=0)
			UploadDataEngine.getInstance().setCurrentBatteryLevel(percent);
	}

	public void chargerStatusResponse(ServiceMessage msg) throws LSException,JSONException {
		JSONObject callbackParams = msg.getJSONPayload();
		boolean isChargerConnected = callbackParams.optBoolean("connected");

		UploadDataEngine.getInstance().setChargingStatus(isChargerConnected);
	}

	
	/**
	 * accuracy, altitude, velocity, heading and verticalaccuracy are read as whole numbers and
	 * widened to double for the listener.
	 */
	public void getcellWifiFixInfoCallback(ServiceMessage msg) throws LSException,JSONException
	{
		JSONObject callbackParams = msg.getJSONPayload();
		String key=null;
		double lat;
		double lnge;
		int accuracy;
		int altitude;
		int status;
		int velocity;
		int heading;
		int verticalaccuracy;

		logger.info("getcellWifiFixInfoCallback " );		
		boolean rValue = msg.getJSONPayload().getBoolean("returnValue");

		if(rValue==true)
		{
			key = callbackParams.optString("pkey");
			// The latitude field in the reply is named "late".
			lat = callbackParams.optDouble("late");
			lnge = callbackParams.optDouble("lnge");
			accuracy = callbackParams.optInt("accuracy");
			altitude = callbackParams.optInt("altitude");
			velocity = callbackParams.optInt("velocity");
			heading = callbackParams.optInt("heading");
			verticalaccuracy = callbackParams.optInt("verticalaccuracy");
			status = callbackParams.optInt("status");
			logger.info("getcellWifiFixInfoCallback " + rValue );

			// On a failed reply the wifi listener is not notified at all, unlike
			// getCellFixCallback, which sends zeros.
			if(wifiInfoListener!=null)
				wifiInfoListener.cellWifiFixNotification(rValue, key, lat, lnge, altitude,velocity, heading, accuracy, verticalaccuracy, status);
			else
				logger.info("getcellWifiFixInfoCallback wifiInfoListener is null" );
		}
		else
			logger.info("Error is getcellWifiFixInfoCallback " + rValue  );			

	}


	public void getCellFixCallback(ServiceMessage msg) throws LSException,JSONException
	{
		logger.info("getCellFixCallback" );
		JSONObject callbackParams = msg.getJSONPayload();
		String key=null;
		double lat;
		double lnge;
		int accuracy;
		int altitude;
		int status;
		int velocity;
		int heading;
		int verticalaccuracy;


		boolean rValue = callbackParams.getBoolean("returnValue");

		if(rValue==true)
		{
			key = callbackParams.optString("pkey");
			lat = callbackParams.optDouble("late");
			lnge = callbackParams.optDouble("lnge");
			accuracy = callbackParams.optInt("accuracy");
			altitude = callbackParams.optInt("altitude");
			velocity = callbackParams.optInt("velocity");
			heading = callbackParams.optInt("heading");
			verticalaccuracy = callbackParams.optInt("verticalaccuracy");
			status = callbackParams.optInt("status");
			logger.info(" getCellFixCallback " + rValue +" "+lnge + lat + " " + altitude);

			if(queryListener!=null)
				queryListener.cellFixNotification(rValue, key, lat, lnge,altitude,velocity, heading,accuracy,verticalaccuracy,status);
			else
				logger.info("getCellFixCallback queryListener is null" );
			// Update the platform key from the response
			setPlatformKey(key);
		}
		else
		{
			// On failure the listener still gets called, with an empty key, all coordinates 0.0,
			// and the status reported by the engine.
			status = callbackParams.optInt("status");
			logger.info("Error is getCellFixCallback " + rValue + status );

			if(queryListener!=null)
				queryListener.cellFixNotification(rValue, "", 0.0, 0.0,0.0,0.0, 0.0,0.0,0.0,status);
			else
				logger.info("getCellFixCallback queryListener is null" );			

		}

	}

	
	private ArrayList<ServiceMessage> revLocationMsg;

	/*
	* This is triggered on a getCurrentlocation call. Note how we can pass in the message to the engine
	* so that it can respond to the caller directly.
	*/
	@PublicMethod
	public void getCurrentPosition(ServiceMessage message) throws JSONException,ActiveRecordException, LSException {

		// An empty or missing application ID is treated as the maps application for policy checks.
		appId = message.getApplicationID();
		if (appId == null || appId.equals(""))
		{
			appId = "com.belraria.app.maps";
		}
		logger.info("getCurrentPosition called for appId " + appId);

		// Neither GPS nor Google enabled means no engine can answer, so the request ends at once
		// with errorCode 5.
		if ((locationServicesPrefs.getUseGps() == false) && (locationServicesPrefs.getGoogleState() == false))
		{
			// This should never happen as the UI has to obey the policy, but just in case
			// someone makes the change in CM, let's handle it here.
			message.respond("{\"errorCode\":5}"); // This is a temporary error which ideally should never happen
			return;
		}
		
		/*
		 * Check the policy for the current appid to make sure it has permission
		 * to use the requested location service. If not, then request it from
		 * the user. We'll need to delay the response until the policy manager
		 * has the right response (yes/no). Store the message in a map until we
		 * have a response.
		 */
	
		if ((locationServicesPrefs.getAutoLocate() == true) || (LocationServicePolicyManager.isAppWhiteListed(appId)))
		{
						/*
						Call the new LBSServiceImpl class to figure out what service needs to be called.
						We have two engines running - GPS and Cell - based on the service we have to update
						the UI. Based on a flag/property or a policy one of them can be dropped and the 
						internal call can be modified to go to only one of the engines.
						*/						
			LBSServiceImpl.getInstance().replyWithRequestedLocation(message);
		}
		else if (LocationServicePolicyManager.isAppBlackListed(appId))
		{
			// A temporarily blacklisted app is refused without prompting the user again.
			message.respond("{\"errorCode\":"+ERROR_APP_TEMPORARILY_BLACK_LISTED+"}"); // App is temporarily blacklisted
			logger.info("Rejecting request from as isAppBlackListed" + appId);
		}
		else
		{
			/*
						 * IMPORTANT NOTE: We are responsible for replying with the location.
						 * Even though UpdateRequest is returning immediately we are not
						 * replying to this message now. We need to delay the reply until 
						 * the user makes his/her selection. The pending message is cached
						 * in accept/reject request methods.
                         * 
						 * Also note that again we are not notifying the LBS engine to
						 * start its engine and collect data since we need permission
						 * from the user first.
						 */
			LocationServicePolicyManager.requestUserPermission(appId,message);
		}

	}
	/*
	* This is triggered on a getReverseLocation call. Note how we can pass in the message to the engine
	* so that it can respond to the caller directly.
	*/
	@PublicMethod
	public void getReverseLocation(ServiceMessage message) throws LSException,ActiveRecordException {

		// Reverse lookup requires accepted terms; otherwise errorCode 6 is returned and nothing is
		// queued.
		boolean accepted = locationServicesPrefs.getIsTermsOfUseAccepted();
		if((accepted==false))
		{
			logger.info("Rejecting the call to getReverseLocation since the T&C has not been accepted");
			message.respond("{\"errorCode\":"+ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED+"}");
		}
		else {
			if(revLocationMsg==null)
				revLocationMsg = new ArrayList<ServiceMessage>();
			// Pending requests queue in arrival order. getReverceGeoAddress answers them oldest
			// first, one per engine reply.
			revLocationMsg.add(message);
			LBSServiceImpl.getInstance().getReverseLocation(message);
		}

	}

	/**
	 * Pairs each engine reply with the oldest pending getReverseLocation request, then removes
	 * that request.
	 */
	public void getReverceGeoAddress(ServiceMessage msg) throws JSONException,LSException
	{
		if(revLocationMsg==null)
		{
			logger.warning("revLocationMsg is null ");
			return;
		}
		JSONObject callbackParams = msg.getJSONPayload();
		logger.info("getReverceGeoAddress: " + callbackParams);
		String key=null;
		String address=null;
		String country=null;
		String state=null;
		String city=null;
		String street=null;
		String substreet=null;
		String zipcode=null;

		boolean rValue = msg.getJSONPayload().getBoolean("returnValue");
		// The reply is assumed to belong to the oldest queued request; the list is expected to
		// hold at least one entry.
		ServiceMessage messages=revLocationMsg.get(0);

		if(rValue==true)
		{
			key = callbackParams.optString("pkey");
			address = callbackParams.optString("address");
			country = callbackParams.optString("country");
			state = callbackParams.optString("state");
			city = callbackParams.optString("city");
			street = callbackParams.optString("street");
			substreet = callbackParams.optString("subStreet");
			zipcode = callbackParams.optString("zipCode");
			// The platform key is persisted only when the reply carries one that differs from the
			// current key.
			if(key!=null&&!key.equals(getPlatformKey()))
			{
				logger.info("pkey changed");
				setPlatformKey(key);
			}
			if(messages!=null)
			{
				LBSServiceImpl.getInstance().sendResponseForRevLocation(messages,address,country, state,city,street,substreet,zipcode,rValue);
				revLocationMsg.remove(0);
			}
		}
		else
		{
			if(messages!=null)
			{
				// A failed lookup returns errorCode 1 to the caller and still consumes the queue
				// entry.
				messages.respond("{\"errorCode\":1}");
				revLocationMsg.remove(0);
			}

		}
	}
	/*
	 * Check if use is using on the screen maps and using GPS or not using a maps app and its
	 * smart passive collection on
	 * 
	 * */
	public void updateRawDataListners(LBSLocation fix)
	{
		// Raw data goes to "getRawData" subscribers only while autoLocate is on. Otherwise the fix
		// is dropped for them.
		if(locationServicesPrefs.getAutoLocate())
		{
			List<ServiceMessage> messages = getSubscribedMessages();
			for (ServiceMessage serviceMessage : messages)	{
				if(serviceMessage.getMethod().equals("getRawData"))
				{				
					// Send a response back immediately with the location information so the caller can do a 
					// forward or reverse lookup based on it.
					sendResponseForRawLocation(fix,serviceMessage);	
				}
			}		
		}

	}

	public void sendResponseForRawLocation(LBSLocation location, ServiceMessage message){   		
		// Responses are built under the service lock, so concurrent fixes do not interleave
		// replies.
		synchronized (this) 
		{			
			try { 		

				logger.info("In updateSmartListner update");
				
				// Call the location utilityinstance to get the vital raw data required
				CellStationID.CellList cellinf = LocationUtility.getLocationUtilityInterface().getCellList();				
				WifiInfo wifiinfo = null;
				
				JSONObject toSend = new JSONObject();										
				// With the radio on, the latest scan is used whatever its age.
				if( wifiStatus == WIFI_ON ) // if wifi is on get the most recent APs scanned by Phone
				{
					wifiinfo = getWifiInfo();
				}
				else // wifi is off but APs present from recent scan
				{					
					WifiInfo tempWifiinfo = getWifiInfo();
					if(tempWifiinfo != null )
					{
						double currTime = new Date().getTime();
						logger.fine("getWifiInfo time" + currTime + "  " +  tempWifiinfo.timestamp + " " + (currTime - tempWifiinfo.timestamp ));
						
						// if last scanned wifi APs are not older than 65seconds then use it otherwise ignore these APs and report
						// NO WIFI. 
						if((currTime - tempWifiinfo.timestamp ) < 65000 )
							wifiinfo = tempWifiinfo;
					}
				}
				// An errored fix carries only errorCode; no cell or Wi-Fi data is attached.
				if (location.hasError()) 
				{
					toSend.put("errorCode", location.getErrorType());

				} 
				else 
				{
					toSend.put("errorCode", 0);
					toSend.put("timestamp", location.getTimestamp());
					if (location.hasCoords()) 
					{							
						Coordinates c = location.getCoords();
						toSend.put("latitude", c.getLatitude());
						toSend.put("longitude", c.getLongitude());
						toSend.put("horizAccuracy",c.getHorizontalAccuracy());
						toSend.put("velocity", c.getVelocity());
						toSend.put("heading", c.getHeading());
						toSend.put("vertAccuracy", c.getVerticalAccuracy());							
					}
					// radioType stays 0 when there is no cell list. Otherwise it comes from the
					// first cell.
					int radioType = 0;
					if((cellinf == null ) && (wifiinfo == null))
					{	
						logger.info("cellinf and wifiinfo are NULL");
					}
					else
					{
						if ((cellinf != null)&& cellinf.cellInfo!= null && cellinf.cellInfo.size()>0){
							JSONArray cellArr = new JSONArray();
							// Radio type is taken from the first cell of the list

							radioType = cellinf.cellInfo.get(0).radiotype;
							for(int i=0;i<cellinf.cellInfo.size();i++)
							{
								logger.fine("signal strength is "+ i + " "+ cellinf.cellInfo.get(i).signalStrength);
								JSONObject o = new JSONObject();
								o.put("rssi",cellinf.cellInfo.get(i).signalStrength); // Signal Strenght (RSSI) only for Cell modem
								o.put("mnc",cellinf.cellInfo.get(i).mnc); 
								o.put("cellId",cellinf.cellInfo.get(i).cellId);
								o.put("lac",cellinf.cellInfo.get(i).lac);
								o.put("mcc",cellinf.cellInfo.get(i).mcc);
								cellArr.put(o);							
							}
							if(cellArr!=null)
								toSend.put("cellinfo",cellArr);
						}
						else
						{
							logger.info("cellinf is null");
						}

						toSend.put("radioType",radioType);
						if(wifiinfo!=null && wifiinfo.wifiAp!=null)
						{
							logger.info("In updateSmartListner wifiinfo not null");
							JSONArray a = new JSONArray();
							for(int i=0;i<wifiinfo.wifiAp.size(); i++)
							{
								JSONObject o = new JSONObject();
								o.put("ssid",wifiinfo.wifiAp.get(i).ssid);
								o.put("rssi",wifiinfo.wifiAp.get(i).rssi);
								o.put("bssid",wifiinfo.wifiAp.get(i).bssid);
								o.put("channel",wifiinfo.wifiAp.get(i).channel);
								a.put(o);
							}
							toSend.put("wifiinfo",a);
						}

					}
				}

				logger.info("=================Smart Reply=============================");
				logger.info(" New wifi cell info get the lat long for it To send " + toSend.toString());
				message.respond(toSend.toString());

			} 											
			catch (LSException e) {
				logger.severe("",e);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/*
	 * This is called on any fix. First time we want to report the fix immediately.
	 * For all other Networks fixes(Cell/WiFi) constantly we report after every x secs. 
	*/
	public void updateTrackingListnersWithFix(LBSLocation fix )
	{
		logger.fine("updateTrackingListnersWithFix");
		// The time is read once for the whole pass, so every subscriber is compared against the
		// same instant.
		long currentTime = new java.util.Date().getTime();
		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages)	
		{
			try {
				JSONObject callbackParams = serviceMessage.getJSONPayload();
				if(serviceMessage.getMethod().equals("startTracking"))
				{
					if(callbackParams!=null)
					{
						long updatedAt = callbackParams.optLong("updatedAt",0);

						// A subscriber's first fix and any GPS fix (fix type 1) are sent at once.
						// Other network fixes are throttled.
						if(updatedAt == 0|| fix.getFixType()==1){// First time .
							logger.fine("updateTrackingListnersWith First OR GPS with "+fix.getFixType()+fix.getCoords().getLongitude()+fix.getCoords().getLatitude());							
							LBSServiceImpl.getInstance().sendResponseForLocation(fix,serviceMessage);
						}
						else
						{
							logger.fine("currentTime"+currentTime+"updatedAt"+updatedAt+"    "+(currentTime-updatedAt));
							// This is at most one network fix per 10 s. For example, updatedAt
							// 4000 ms ago skips. The return ends the whole loop, so later
							// subscribers also get nothing for this fix.
							if((currentTime-updatedAt)<10000)//get fix every 10 secs atleast
							{
								logger.info("No Need to Update as already updated in 10 sec");
								return;
							}
							logger.fine("updateTrackingListnersWith CELL WiFi"+fix.getFixType()+fix.getCoords().getLongitude()+fix.getCoords().getLatitude());
							LBSServiceImpl.getInstance().sendResponseForLocation(fix,serviceMessage);
						}
						// The send time is stored back into the payload and read as updatedAt on
						// the next fix.
						updatedAt = new java.util.Date().getTime();
						callbackParams.put("updatedAt",updatedAt);
					}
					else
						logger.info("updateTrackingListnersWithFix callbackParams are null");
				}


			} catch (JSONException e) {
				logger.severe("",e);
			} 
		}
	}
	

	/*
	* This is triggered on a getRawData call. Note how we are leaving the message around to respond
	* later.
	*/
	public void getRawData(ServiceMessage message) throws JSONException,ActiveRecordException, LSException {		
		// A subscribed request gets no immediate reply. It stays in the subscription list and
		// updateRawDataListners answers it on each fix.
		JSONObject msgParams = message.getJSONPayload();    		    		
		// getBoolean throws JSONException when "subscribe" is absent.
		boolean subscribe = msgParams.getBoolean("subscribe");
		if(!subscribe)
		{
			message.respond("{\"returnValue\":false}");
			return;
		}
	}

	/*
	 * This function returns true if the user has accepted the terms of use for the smart location
	 * collection. Currently we are loading from preference file but ideally it should come is from
	 * the cellmanager.
	 *  */

	public boolean isTermsOfUseAccepted()
	{
		return locationServicesPrefs.getIsTermsOfUseAccepted();
	}
	/*
	 * This function returns true if the user has turned on the Google location service.
	 *  */

	public boolean isGoogleOn()
	{
		return locationServicesPrefs.getGoogleState();
	}


	/*
	* This is triggered on a startTracking call. Note how we are leaving the message around to respond
	* later.
	*/
	@PublicMethod 
	public void startTracking(ServiceMessage message) throws JSONException,ActiveRecordException, LSException {
		JSONObject msgParams = message.getJSONPayload();
		// This uses the same application ID defaulting as getCurrentPosition.
		appId = message.getApplicationID();
		if (appId == null || appId.equals("")){
			appId = "com.belraria.app.maps";
		}
		boolean subscribe = msgParams.getBoolean("subscribe");
		
        // Tracking only works as a subscription, so a one-shot call gets errorCode 2.
        if (!subscribe)
        {
            message.respond("{\"errorCode\":2}"); // Invalid request
            return;
        }
		logger.info("startTracking called for appId " + appId);

		if ((locationServicesPrefs.getUseGps() == false) && (locationServicesPrefs.getGoogleState() == false))
		{
			// This should never happen as the UI has to obey the policy, but just in case
			// someone makes the change in CM, let's handle it here.
			message.respond("{\"errorCode\":5}"); // This is a temporary error which ideally should never happen
			return;
		}

		/*
		 * Check the policy for the current appid to make sure it has permission
		 * to use the requested location service. If not, then request it from
		 * the user. We'll need to delay the response until the policy manager
		 * has the right response (yes/no). Store the message in a map until we
		 * have a response.
		 */

		if ((locationServicesPrefs.getAutoLocate() == true) || (LocationServicePolicyManager.isAppWhiteListed(appId)))
		{
			// The flag is set only on the directly permitted path. A request approved later
			// through acceptLocationRequest does not set it.
			isEngineRunning = true;
			/*
						Call the new LBSServiceImpl class to figure out what service needs to be called.
						We have two engines running - GPS and Cell - based on the service we have to update
						the UI. Based on a flag/property or a policy one of them can be dropped and the 
						internal call can be modified to go to only one of the engines.
			 */
			LBSServiceImpl.getInstance().startTracking(message);
		}
		else if (LocationServicePolicyManager.isAppBlackListed(appId))
		{
			message.respond("{\"errorCode\":"+ERROR_APP_TEMPORARILY_BLACK_LISTED+"}"); // App is temporarily blacklisted
			logger.info("Rejecting request from as isAppBlackListed " + appId);

		}
		else
		{
			/*
						 * IMPORTANT NOTE: We are responsible for replying with the location.
						 * Even though UpdateRequest is returning immediately we are not
						 * replying to this message now. We need to delay the reply until 
						 * the user makes his/her selection. The pending message is cached
						 * in accept/reject request methods.
						 * 
						 * Also note that again we are not notifying the LBS engine to
						 * start its engine and collect data since we need permission
						 * from the user first.
			 */
			LocationServicePolicyManager.requestUserPermission(appId,message);
		}

		// Approved, rejected and pending requests all stay subscribed until cancelled.
		return;          
	}


	/*
	 * This is called when the GPS is not able to start and we put some custom error code.
	 * This will be handled later
	 */

	public void handleGPSNonRecoverableError()
	{
		logger.info("handleGPSNonRecoverableError");

		try {
			List<ServiceMessage> messages = getSubscribedMessages();
			for (ServiceMessage serviceMessage : messages)	{
				if(serviceMessage.getMethod().equals("startTracking"))
				{
					// Every tracking subscriber gets errorCode 4. The subscriptions are not
					// removed.
					serviceMessage.respond("{\"errorCode\":4}"); // No fix yet
				}		
			}
		} catch (LSException e) {
			logger.severe("",e);
		}
	}
	/*
	* Lets make sure we clean up all callers if they decide to cancel.
	* We need to remove the message from the callers collection.
	*/
	@Override
	protected void cancelMessage(ServiceMessage message) { 
		logger.info("cancelMessage");
		try {
			// This runs before super.cancelMessage, while the cancelled message is still listed.
			// removeTrackingListener excludes it by id.
			removeTrackingListener(message);
			// Since this won't be delivered to the original message, send an error response back.
			message.respond("{\"errorCode\":0}");
		} catch (LSException e) {
			logger.severe("",e);
		}
		super.cancelMessage(message);
	}

	/*
	* Remove the current tracking listener from the list
	*/
	public boolean removeTrackingListener(ServiceMessage message) {
		logger.info("removeTrackingListener");

		// This counts tracking subscribers other than the one leaving. If none remain, the engine
		// is stopped outright.
		boolean foundSubscriberForTrackingMessages = false;
		List<ServiceMessage> messages = getSubscribedMessages();

		for (ServiceMessage serviceMessage : messages)	{
			if(serviceMessage.getMethod().equals("startTracking")){
				if(message.getId().compareTo(serviceMessage.getId())!=0){
					foundSubscriberForTrackingMessages = true;
				}

			}
		}
		if(foundSubscriberForTrackingMessages == false){
			logger.info("removeTrackingListener last listner");
			LBSServiceImpl.getInstance().stopTracking();
			isEngineRunning = false;
		}
		else
		{
			/*
			 * Some listner has quit check if that was only listener that requires tracking.
			 * If not check for others which might be using it.
			 * 
			 */	
			LBSServiceImpl.getInstance().checkIfNeedToStopTracking(message.getId());

		}
		
		return foundSubscriberForTrackingMessages;
	}

	/*
	 * This function returns the number of active tracking listeners
	 * If called by UI, this can also be used to check if some engines are running? 
	 */
	public int getTrackingListenerCount() {
		int count = 0;
		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages)	{
			if(serviceMessage.getMethod().equals("startTracking")){
				count=count+1;
			}	
		}	
		logger.info("getTrackingListenerCount"+count);
		return count;
	}
	

	/*
	 * This functions stops the LBS engine based on policy or if the user has turned off the service. 
	 * 
	 */
	public void stopLocationService()
	{
		logger.info("stopLocationService");
		// The engine stops first, then every tracker gets errorCode 5. The subscriptions stay
		// registered.
		LBSServiceImpl.getInstance().stopTracking();

		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages)	{
			if(serviceMessage.getMethod().equals("startTracking")){
				try {
					serviceMessage.respond("{\"errorCode\":5}"); // Temporary error.
				} catch (LSException e) {
					logger.severe("",e);
				}
			}	
		}
	}


	public void clearGpsData(ServiceMessage message) {

		locationinterface.clearAssistanceData("all");

	}

	boolean toTestCLL = true;

	public void gpslogging(ServiceMessage message)
	{

		try
		{
			if(ConfigRoot.isHosted())
			{				
				return;
			}

			JSONObject msgParams = message.getJSONPayload();		
			// A missing "enable" is read as false, which turns logging off.
			Boolean resp = msgParams.optBoolean("enable");
			locationinterface.gpsLogging(resp);
		}
		catch(JSONException e)
		{
			logger.severe("",e);
		}
	}

	/**
	 * Registers the single receiver for network-initiated fix requests. A later call replaces the
	 * earlier one.
	 */
	public void mtfixNotification(ServiceMessage message) {
		mtfixMsg = message;

		if (!ConfigRoot.isHosted()) {
			// Connecting here makes sure the TIL link exists so notifications can arrive.
			getIpcInstance();
		}
	}

	public void mtfixResponse(ServiceMessage message) {
		try {
			JSONObject msgParams = message.getJSONPayload();
			String response = msgParams.optString("response");
			if (!ConfigRoot.isHosted()) {
				ipcHandler = getIpcInstance();
				// The reply's element 1 is the status text, and it is only logged.
				String[] rsp = ipcHandler.sendSync(LOCATION_MTFIX_RESPONSE, response);
				if (rsp != null) {
					logger.fine(rsp[1]);
				}
			}
		} catch (JSONException e) {
			logger.warning("",e);
		}
	}

	public void getLocationServicePrefs(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		StringBuilder jsonResponse = new StringBuilder();
		// Each branch ends with the next key name, so the appends must stay in this order to form
		// valid JSON.
		if(locationServicesPrefs.getAutoLocate())
			jsonResponse.append("{\"autoLocate\": true, \"useGps\": ");
    	else
    		jsonResponse.append("{\"autoLocate\": false, \"useGps\": ");
    	if (locationServicesPrefs.getUseGps())
    		jsonResponse.append("true, \"useBackgroundDataCollection\": ");
    	else
    		jsonResponse.append("false, \"useBackgroundDataCollection\": ");
    	
    	if(locationServicesPrefs.getUseBackgroundDataCollection())
    		jsonResponse.append("true, \"geotagPhotos\": ");
    	else
    		jsonResponse.append("false, \"geotagPhotos\": ");

    	// geotagPhotos and airportGreeting are reported true only while autoLocate is also on,
    	// whatever is stored.
    	if((locationServicesPrefs.getAutoLocate())&&(locationServicesPrefs.getGeotagPhotos()))      
    		jsonResponse.append("true, \"isTermsOfUseAccepted\": ");
    	else
    		jsonResponse.append("false, \"isTermsOfUseAccepted\": ");
    	
    	if(locationServicesPrefs.getIsTermsOfUseAccepted())      
    		jsonResponse.append("true, \"airportGreeting\": ");
    	else
    		jsonResponse.append("false, \"airportGreeting\": ");
    	
    	if((locationServicesPrefs.getAutoLocate())&&(locationServicesPrefs.getAirportGreeting()))      
    		jsonResponse.append("true, \"useGoogle\": ");
    	else
    		jsonResponse.append("false, \"useGoogle\": ");
    	
    	if(locationServicesPrefs.getGoogleState())      
    		jsonResponse.append("true}");
    	else
    		jsonResponse.append("false}");
		
		msg.respond(jsonResponse.toString());
	}
	
	public void setLocationServicePrefs(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
		boolean autoLocate = requestParams.getBoolean("autoLocate");
    	boolean useGps = requestParams.getBoolean("useGps");
    	boolean useBackgroundDataCollection = requestParams.getBoolean("useBackgroundDataCollection");
    	boolean geotagPhotos = requestParams.getBoolean("geotagPhotos");
    	boolean useGoogle = requestParams.getBoolean("useGoogle");
    	
    	// Each setter writes only the fields that changed. setUseGps can fail at the modem, but
    	// the reply is true regardless.
    	setGeotagPhotos(geotagPhotos);
    	setAutoLocate(autoLocate);
    	setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);
    	setUseGps(useGps);
    	setUseGoogle(useGoogle);
    		
    	msg.respondTrue();
	}
	
	public void setUseGoogle(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
    	boolean useGoogle = requestParams.getBoolean("useGoogle");
    	// This is special handling of USE_GOOGLE. This requires T&C acceptance. 
    	if ((locationServicesPrefs.getIsTermsOfUseAccepted() == false) && (useGoogle == true))
    	{
    		msg.respond("{\"errorCode\":"+ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED+"}");
    		logger.info("Can't set Google to ON as TOC not accepted ");
    		return;
    	}
	   	if (locationServicesPrefs.getGoogleState() != useGoogle)
        {                    		   		
    		logger.info("setGoogleState to "+useGoogle);
    		setUseGoogle(useGoogle);        	
        }
    	msg.respondTrue();
	}
	
	public void setAutoLocate(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException 
	{
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
    	boolean autoLocate = requestParams.getBoolean("autoLocate");
    	if (locationServicesPrefs.getAutoLocate() != autoLocate)
        {                    		   		
        	setAutoLocate(autoLocate);
        }
    	msg.respondTrue();		
	}
	
	public void getAutoLocate(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if(locationServicesPrefs.getAutoLocate())
    		msg.respond("{\"autoLocate\": true}");
    	else
    		msg.respond("{\"autoLocate\": false}");
    }

	public void setUseGps(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{		 
    	JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
    	boolean useGps = requestParams.getBoolean("useGps");
    	// The reply is true even when the modem refused the change. Tracking restarts only when
    	// the change was applied.
    	boolean result = setUseGps(useGps);
    	msg.respondTrue();
    	/*
    	 * Once the GPS is turned on need to start up the engines
    	 * */
		if (useGps == true && result == true)
		{
			// If there are current listners then start the engines as user has turned GPS engine on .
			if(getTrackingListenerCount()>0)
			{
				logger.info("setUseGps:Tracking Listners present start tracking agin");
				GPSDataEngine.getInstance().startTracking();
			}
		}	
	}
	
	public boolean getGpsState()
	{
		return locationServicesPrefs.getUseGps();
	}
	public void getUseGps(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if(locationServicesPrefs.getUseGps())
    		msg.respond("{\"useGps\": true}");
    	else
    		msg.respond("{\"useGps\": false}");
	}
	
	public void getUseLocationServices(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if((locationServicesPrefs.getAutoLocate())&&(locationServicesPrefs.getGeotagPhotos()))
    		msg.respond("{\"useLocationServices\": true}");
    	else
    		msg.respond("{\"useLocationServices\": false}");
	}

	public void setUseBackgroundDataCollection(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException 
	{
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
    	boolean useBackgroundDataCollection = requestParams.getBoolean("useBackgroundDataCollection");
    
    	// This is special handling of USE_BACKGROUND_DATA_COLLECTION_SETTING. This requires 
    	// T&C acceptance as well as google state. 
    	if ((locationServicesPrefs.getIsTermsOfUseAccepted() == false)&&(locationServicesPrefs.getGoogleState() == false)&&
    			(useBackgroundDataCollection==true))
    	{
    		msg.respond("{\"errorCode\":"+ERROR_CODE_TERMS_AND_CONDITION_NOT_ACCEPTED+"}");
    		return;
    	}
    	setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);
    	msg.respondTrue();
	}

	
	public void getUseBackgroundDataCollection(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if(locationServicesPrefs.getUseBackgroundDataCollection())
    		msg.respond("{\"useBackgroundDataCollection\": true}");
    	else
    		msg.respond("{\"useBackgroundDataCollection\": false}");
	}
	
	public void setGeotagPhotos(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException 
	{
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
    	boolean geotagPhotos = requestParams.getBoolean("geotagPhotos");
    	setGeotagPhotos(geotagPhotos);
    	msg.respondTrue();
	}
	
	public void getGeotagPhotos(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if((locationServicesPrefs.getAutoLocate())&&(locationServicesPrefs.getGeotagPhotos()))
    		msg.respond("{\"geotagPhotos\": true}");
    	else
    		msg.respond("{\"geotagPhotos\": false}");
	}
	
	/**
	 * The store is written only on a real change, and only the named column is updated.
	 */
	private void setGeotagPhotos(boolean geotagPhotos) throws ActiveRecordException {
    	if (locationServicesPrefs.getGeotagPhotos() != geotagPhotos)
        {                    		   		
        	locationServicesPrefs.setGeotagPhotos(geotagPhotos);
        	locationServicesPrefs.update(new String[] {"geotagPhotos"});
        	logger.info("setting geotagPhotos to "+geotagPhotos);            	
        }
	}
	
	public void getAirportGreeting(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException
	{
		if((locationServicesPrefs.getAutoLocate())&&(locationServicesPrefs.getAirportGreeting()))
    		msg.respond("{\"airportGreeting\": true}");
    	else
    		msg.respond("{\"airportGreeting\": false}");
	}

	public void setAirportGreeting(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException 
	{
		JSONObject requestParams = msg.getJSONPayload();    		    		
    	// parse the request
		boolean airportGreeting = requestParams.getBoolean("airportGreeting");
    	setAirportGreeting(airportGreeting);
    	msg.respondTrue();
	}
	
	private void setAirportGreeting(boolean airportGreeting) throws ActiveRecordException {
    	if (locationServicesPrefs.getAirportGreeting() != airportGreeting)
        {                    		   		
        	locationServicesPrefs.setAirportGreeting(airportGreeting);
        	// airportGreeting is persisted in the "extraFlagsForFutureUse" column.
        	locationServicesPrefs.update(new String[] {"extraFlagsForFutureUse"});
        	logger.info("setting airportGreeting to "+airportGreeting);            	
        }
	}

	private void setUseBackgroundDataCollectionSetting(boolean doUpload) throws ActiveRecordException 
	{
		if (locationServicesPrefs.getUseBackgroundDataCollection() != doUpload)
		{                    		   		
			locationServicesPrefs.setUseBackgroundDataCollection(doUpload);
			locationServicesPrefs.update(new String[] {"useBackgroundDataCollection"});
			logger.info("setUseBackgroundDataCollectionSetting to "+doUpload);            	

			// The upload engine follows this setting, but only when the value actually changes.
			if (doUpload) 
			{
				UploadDataEngine.getInstance().startEngine();
			} 
			else 
			{
				UploadDataEngine.getInstance().stopUploadEngine();
			}

		}
	}

	/**
	 * Returns true only when the value changed. The engine switch and upload engine change happen
	 * only then.
	 */
	private boolean setUseGoogle(boolean useGoogle) throws ActiveRecordException {
		if (locationServicesPrefs.getGoogleState() != useGoogle) 
		{
			logger.info("setGoogleState to "+useGoogle);
			locationServicesPrefs.setUseGoogle(useGoogle);    
			

			locationServicesPrefs.update(new String[] {"useGoogle"});

			// With trackers active, the cell/Wi-Fi engine is swapped right away so tracking
			// continues on the newly chosen provider.
			if(getTrackingListenerCount()>0)
 			{
				if(useGoogle == true)
				{
					logger.info("setUseGoogle:Tracking Listners present start Google tracking again");
					// Stop the Palm cell engine and start the google cell engine as user switched to Google AGPS.
					LBSServiceImpl.getInstance().switchToGoogleCellWifiEngine();
				}
				else
				{
					logger.info("setUseGoogle:Tracking Listners present start Palm tracking again");
					LBSServiceImpl.getInstance().switchToPalmCellWifiEngine();				
				}
			}
		

			// The upload engine follows Google only when background collection is enabled.
			if (useGoogle == true) 
			{
				if (locationServicesPrefs.getUseBackgroundDataCollection()) 
				{
					logger.info("startUploadEngine");
					UploadDataEngine.getInstance().startEngine();

				}
			} 
			else 
			{
				if (locationServicesPrefs.getUseBackgroundDataCollection()) 
				{
					logger.info("stopUploadEngine");
					UploadDataEngine.getInstance().stopUploadEngine();

				}
			}
			return true;
		}
		logger.info("setUseGoogle:already set to the same state"+useGoogle);
		return false;
	}

	/**
	 * The modem privacy mode is changed first, and the preference is written only if the modem
	 * reports success. This keeps the stored value matching the modem.
	 */
	private boolean setUseGps(boolean useGps) throws ActiveRecordException
	{
		if (locationServicesPrefs.getUseGps() != useGps)
		{                    		   		
			logger.info("setLocationPrivacy to "+useGps);
			boolean result;
			if(useGps== true)
				result = setLocationPrivacy(NOT_LOCKED);
			else
				result = setLocationPrivacy(ALL_LOCKED);
			if(result == true)
			{
				locationServicesPrefs.setUseGps(useGps);
				locationServicesPrefs.update(new String[] {"useGps"});
				logger.info("setLocationPrivacy returned true");
				if(getTrackingListenerCount()>0)
				{
					if (useGps == true)
					{
						if (locationServicesPrefs.getGoogleState() == false) 
						{
							logger.info("GPS ON and Google OFF so turn on the CellWifi Engine");
							LBSServiceImpl.getInstance().switchToPalmCellWifiEngine();
						}
					}
					else
					{
						// If Google has been turned on then the Google cell wifi engine will take care of processing GPS fixes as well
						// if Google turned off then GPS has already been stopped so turn off the Cell wifi engine as well.
						if (locationServicesPrefs.getGoogleState() == false)
							LBSServiceImpl.getInstance().stopPalmCellEngine();

					}
				}
				return true;
			}
			else
			{
				logger.warning("setLocationPrivacy returned false");
				return false;
			}	
		}
		// An unchanged value also returns false, so callers cannot tell "no change" from "modem
		// refused".
		return false;
	}
	private void setAutoLocate(boolean autoLocate) throws ActiveRecordException 
	{
		if (locationServicesPrefs.getAutoLocate() != autoLocate)
        {                    		   		
        	locationServicesPrefs.setAutoLocate(autoLocate);
        	locationServicesPrefs.update(new String[] {"autoLocate"});
        	logger.info("setAutoLocate to "+autoLocate);            	
        }
	}


	private boolean setLocationPrivacy(String mode) {

		String command = LOCATION_CMD_SETLOCATIONPRIVACY;
		String arguments = mode;
		ipcHandler = getIpcInstance();
		String[] rsp = ipcHandler.sendSync(command, arguments);
		// In hosted builds the reply is ignored and the change is treated as accepted.
		if (!ConfigRoot.isHosted())
		{
			if (rsp != null)
			{
				logger.fine(rsp[1]);
				// Element 1 of the reply must be exactly "success".
				if(rsp[1].equals("success"))
					return true;
				else
					return false;
			}
			return false;
		}

		return true;
	}

	/**
	 * Returns true only when the modem reports success and mode "none", meaning GPS is allowed.
	 * Hosted builds always return true.
	 */
	private boolean getLocationPrivacy() {
		logger.info("getLocationPrivacy");
		String command = LOCATION_CMD_GETLOCATIONPRIVACY;

		ipcHandler = getIpcInstance();
		String[] rsp = ipcHandler.sendSync(command);
		if (!ConfigRoot.isHosted())
		{
			if (rsp != null)
			{
				// A usable reply holds at least command, status and mode.
				if((rsp.length < 3) || (rsp[1] == null))
					return false;
				if(rsp[1].equals("success") && rsp[2].equals(NOT_LOCKED))
				{
					logger.info("getLocationPrivacy none");
					return true;
				}
				else 
					return false;
			}
			return false;
		}

		return true;
	}
	/*
	 * This is a special callback when the user accepts the terms of use for the GPS application
	 */
	public void acceptLocationRequest(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();    		    		
		// parse the request
		String appId = requestParams.getString("appId");
		logger.info("Location request was ACCEPTED by the user for appId " +appId);
		/* Get the pending message and invoke the original request
		 * In this case notify the accumulator engine to start so that it can start collecting data */
		ServiceMessage pendingMessage = LocationServicePolicyManager.acceptLocationRequestAndRetrievePendingMessage(appId);
		// This happens when no request is pending for the app; the reply to this call is still
		// true.
		if (pendingMessage != null)
		{
			if (pendingMessage.getMethod().equals("getCurrentPosition"))
			{
				LBSServiceImpl.getInstance().replyWithRequestedLocation(pendingMessage);
				logger.info("acceptLocationRequest: Calling getCurrentPosition for the original request for appId " +appId);
			}
			else if (pendingMessage.getMethod().equals("startTracking"))
			{				
				LBSServiceImpl.getInstance().startTracking(pendingMessage);								
				logger.info("acceptLocationRequest: Calling startTracking for the original request for appId " +appId);
			}
		}
		else
		{
			logger.warning("WARNING: acceptLocationRequest: No pending request found for " +appId);
		}
			
		msg.respondTrue();
	}		
	
	/*
	 * This is a special callback when the user rejects the terms of use for the GPS application
	 */
	public void rejectLocationRequest(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
	
		JSONObject requestParams = msg.getJSONPayload();    		    		
		// parse the request
		String appId = requestParams.getString("appId");
		logger.info("Location request was REJECTED by the user for appId " +appId);		
		ServiceMessage pendingMessage = LocationServicePolicyManager.rejectLocationRequestAndRetrievePendingMessage(appId);
		if (pendingMessage != null)
		{
			// The original caller gets errorCode 8, matching the blacklist that rejection sets up.
			pendingMessage.respond("{\"errorCode\":"+ERROR_APP_TEMPORARILY_BLACK_LISTED+"}");
			logger.info("Responding with permission error for appId " +appId);
		}
		else
		{
			logger.warning("WARNING: rejectLocationRequest: No pending request found for "+appId);			
		}		
		msg.respondTrue();
	}

	/*
	 * This is a special callback when the user ignores to make a decision on whether user rejects or accepts the terms of use for the GPS application
	 */
	public void ignoreLocationRequest(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		// Ignoring is handled exactly like rejecting.
		rejectLocationRequest(msg);
	}

	/*
	 * This is a special callback when the user rejects the terms of use for the GPS application
	 */
	public void rejectTermsOfUse(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
	
		String appId = msg.getApplicationID();
		int size =1;
		if(appId!=null){
		// A result of 0 means the caller is the location preferences app. A null application ID
		// keeps size at 1, so GPS gets turned on.
		size = appId.compareTo(LOCATION_PREF_UI);
		logger.info("T&C was NOT ACCEPTED by the user" +appId+ "  "+size);
		}
		
		logger.info("T&C was NOT ACCEPTED by the user");
		locationServicesPrefs.setIsTermsOfUseAccepted(false);
		locationServicesPrefs.setUseGoogle(false);
		// Terms and Google are cleared together in one store update.
		locationServicesPrefs.update(new String[] {"isTermsOfUseAccepted","useGoogle"});
		// Turn GPS on unless the call came from the location preferences app
		if(size!=0){
			setUseGps(true);			
		}

		msg.respondTrue();
}

	/*
	 * This is a special callback when the user accepts the terms of use for the GPS application
	 */
	public void acceptTermsOfUse(ServiceMessage msg) throws LSException,JSONException,ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();    		    		
		// parse the request
		boolean useBackgroundDataCollection = requestParams.optBoolean("useBackgroundDataCollection",false);
		String appId = msg.getApplicationID();
		int size =1;
		if(appId!=null){
		size = appId.compareTo(LOCATION_PREF_UI);
		logger.info("T&C was NOT ACCEPTED by the user" +appId+ "  "+size);
		}
		
		logger.info("T&C was ACCEPTED by the user");
		locationServicesPrefs.setIsTermsOfUseAccepted(true);
		// Accepting the terms also turns Google on. Background collection defaults to off when not
		// given.
		locationServicesPrefs.setUseGoogle(true);
		locationServicesPrefs.update(new String[] {"isTermsOfUseAccepted","useGoogle"});
		setUseBackgroundDataCollectionSetting(useBackgroundDataCollection);
		// Turn GPS on unless the call came from the location preferences app
		if(size!=0){
			setUseGps(true);				
		}

		msg.respondTrue();
	}

	/**
	 * This only keeps the subscription open. requestUserPermission later pushes permission prompts
	 * to it.
	 */
	public void registerForLocationServiceNotifications(ServiceMessage msg) throws LSException 
{
		logger.info("registerForLocationServiceNotifications");
		msg.respondTrue();
	}
	/*
	 * TODO: If we do the actual notification as a result of a search call to com.belraria.app.location then we can remove this
	 * method and change requestUserPermission in LocationServicePolicyManager to be private after searching.
	 * 
	 */

	public void requestUserPermission(SimpleMessage<LocationServicePolicyManager.UserPermissionRequest> msg) throws LSException,JSONException,ActiveRecordException
	{
		LocationServicePolicyManager.UserPermissionRequest request = msg.getPayload();
		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages)	{
			if(serviceMessage.getMethod().equals("registerForLocationServiceNotifications")){
				serviceMessage.respond(request.toJSONString());
			}	
		}

	}

	/**
	 * The stored preference decides, and the modem is brought into line with it. The result of the
	 * privacy call is not checked.
	 */
	private void syncGPSWithDatabase()
	{
		boolean isGPSOn = getLocationPrivacy();
		boolean gpsSettingInDb = locationServicesPrefs.getUseGps();
		logger.info("gpsSettingInDb && isGPSOn " +gpsSettingInDb+"  "+ isGPSOn);
		if((gpsSettingInDb == true) && (isGPSOn ==false))
		{
			logger.info("gpsSettingInDb && !isGPSOn");
			setLocationPrivacy("none");            		
		}
		else if((gpsSettingInDb == false)&&(isGPSOn == true))
		{
			logger.info("!gpsSettingInDb && isGPSOn");
			setLocationPrivacy("emergencyonly");            	
		}
		return;
	}
	public void restoreCompleted(ServiceMessage msg) throws ActiveRecordException, LSException {
		logger.info("restoreCompleted");
		msg.respondTrue();
		// The store may have been replaced by the restore, so prefs are re-read before syncing.
		locationServicesPrefs = LocationService.getLocationServicePrefsObject();
		// now sync up the gps setting between UI and TIL.
		syncGPSWithDatabase();

		return;
	}


	private static LocationService instance = null;
	private String pkey = null;
	static private LocationServicesPrefs locationServicesPrefs = null;
	public LocationService() throws Exception
	{
		// A single instance should only be created
		if(instance != null)
			throw new Exception("Multiple instantiation not allowed");

		instance = this;
	}
	public static LocationService getInstance()
	{
		// Creates the instance on first use. If construction throws, null is returned.
		if(instance == null)
			try {
				instance = new LocationService();
			} catch (Exception e) {
				e.printStackTrace();
			}

		return instance;
	} 

	public void setPlatformKey(String key)
	{
		if(key==null)
		{
			return;
		}
		try {			
			locationServicesPrefs = LocationService.getLocationServicePrefsObject();
			pkey = locationServicesPrefs.getPkey();

			// A key first seen while none is stored is kept in memory only and is not persisted.
			if(pkey == null)
			{						
				pkey = key;
			}	
			else if(key.compareTo(pkey)!=0)
			{
				logger.info("setPlatformKey as different");
				locationServicesPrefs.setPkey(key);
				locationServicesPrefs.update(new String[] {"pkey"});
				pkey = key;             
			}       

		} catch (ActiveRecordException e) {
			logger.warning("setPlatformKey",e);
		}
	}
	public String getPlatformKey()
	{
		// The key is loaded from the store on first use and cached after that.
		if(pkey == null)
		{
			try {
				locationServicesPrefs = LocationService.getLocationServicePrefsObject();
				pkey = locationServicesPrefs.getPkey();
			} catch (ActiveRecordException e) {
				logger.warning("getPlatformKey",e);
			}
		}
		return pkey;
	}

	/******** END INTERFACE **********************************/


	/******** START INIT **********************************/

	@Override
	public void init() {
		logger.info("in init");

		//IMPORTANT: You must do this if you are registering for just public services.
		registerCategory("/", this);
		super.init();
		
		// Connection changes update currentConnectionState through checkConnectionStatus.
		sendMessage("luna://com.belraria.connectionmanager/getstatus", "{\"subscribe\": true}",
                "checkConnectionStatus");


		// The handler is created before later code can call getIpcInstance, which assumes it
		// exists.
		ipcHandler = new PalmIPCHandling_DbusIPC_LBS(this);


		wifiStatusReceipt = sendMessage("luna://com.belraria.wifi/getstatus", "{\"subscribe\":true}",
				"getWifiStatusCallback");
		getApListStatusReceipt = sendMessage("luna://com.belraria.wifi/getaplist", "{\"subscribe\":true}",
				"getApListCallback");		

		// Subscribe to the Carrier Settings
		sendMessage("luna://com.belraria.data.carriernetworksettings/getGpsSettings",
				"{\"subscribe\": true}", "setCarrierSetting");

		sendMessage("luna://com.belraria.data.carriernetworksettings/getCarrierName",
				"{}", "getCarrierName");

		isTelephonyReadyReceipt = sendMessage("luna://com.belraria.telephony/isTelephonyReady", "{\"subscribe\":true}",
				"isTelephonyReadyCallback");		

		LocationServicePolicyManager.setServiceInstance(this);

		try {
			locationServicesPrefs = LocationService.getLocationServicePrefsObject();
			if (locationServicesPrefs.getUseBackgroundDataCollection() && locationServicesPrefs.getGoogleState()) 
			{
				UploadDataEngine.getInstance().startEngine();
			}
			else
			{
				logger.info("Can't do the upload as user hasen't turned it on yet");
			}
			// This runs after prefs load so the modem privacy mode matches the stored GPS setting
			// at startup.
			syncGPSWithDatabase();

		} catch (ActiveRecordException e) {
			logger.warning("LOCATION SERVICE FAILED TO START" + e);
			// Without prefs the service cannot work, so it shuts down.
			quit();
			return;
		}
	}
	@Override
	protected void cleanup() {
		// Cancels the subscriptions whose receipts were kept. The other subscriptions from init
		// are not cancelled here.
		super.cleanup();
		if (wifiStatusReceipt != null)
		{
			wifiStatusReceipt.cancel();
			wifiStatusReceipt = null;
		}
		if (getApListStatusReceipt != null)
		{
			getApListStatusReceipt.cancel();
			getApListStatusReceipt = null;
		}

		if(isTelephonyReadyReceipt != null)
		{
			isTelephonyReadyReceipt.cancel();
			isTelephonyReadyReceipt = null;
		}

	}
	public void isTelephonyReadyCallback(ServiceMessage msg) throws JSONException {
		JSONObject telephonyJSON = msg.getJSONPayload();
		boolean power = false;
		boolean networkRegistered = false;
		// The service replies in two shapes: a direct reply with "extended", or an event with
		// "macroEventTelReady" when returnValue is false or absent.
		Boolean returnVal = telephonyJSON.optBoolean("returnValue", false);
		if(returnVal)
		{



			JSONObject extended = telephonyJSON.optJSONObject("extended");
			if(extended != null)
			{
				networkRegistered = extended.getBoolean("networkRegistered");
				power = extended.getBoolean("power");
			}
			else
			{
				String errorText = telephonyJSON.optString("errorText", null);
				if(errorText != null)
				{
					logger.warning("telephony callback returned error: " + errorText);	

				}
			}
		}
		else
		{
			JSONObject macroEventTelReady = telephonyJSON.optJSONObject("macroEventTelReady") ;
			if (macroEventTelReady != null)
			{

				power = macroEventTelReady.getBoolean("power");
				networkRegistered = macroEventTelReady.getBoolean("registered");
			}

		}

		// The phone counts as on only when it is powered and registered on the network.
		if (power && networkRegistered)
		{
			logger.fine("isTelephonyReadyCallback: Phone Is ON");
			phoneStatus = PHONE_ON;
		}
		else
		{
			phoneStatus = PHONE_OFF;
		}

	}

	public static LocationServicesPrefs getLocationServicePrefsObject() throws ActiveRecordException
	{
		// Reloads from the store on every call and also refreshes the shared static field.
		locationServicesPrefs = LocationServicesPrefs.get(LocationServicesPrefs.class);
		return locationServicesPrefs;
	}


	public void getCarrierName(ServiceMessage message) throws JSONException,
	LSException {

		JSONObject response = message.getJSONPayload();

		Boolean rv = response.optBoolean("returnValue", true);
		if(rv)
		{
			String carrName = response.optString("shortName","No Carrier");
			QueryDataEngine.getInstance().setCarrierName(carrName);
			UploadDataEngine.getInstance().setCarrierName(carrName);
			logger.info("carrName"+carrName); 
		}
	}
	public void setCarrierSetting(ServiceMessage message) throws JSONException, LSException 
	{

		JSONObject response = message.getJSONPayload();
		Boolean rv = response.optBoolean("returnValue", true);

		logger.info("setCarrierSetting"+ rv +  response.toString());
		if(rv == true)
		{
			isCDMA = response.optBoolean("isCdma");
			// msAssistedAllowed defaults to 1 when the carrier settings omit it.
			int isMs_AssistedAllowed = response.optInt("msAssistedAllowed",1);
			String  apps = response.optString("msAllowedApps",null);
			GPSDataEngine.getInstance().setPolicy(isMs_AssistedAllowed,apps);

			logger.info("isMs_AssistedAllowed"+ isMs_AssistedAllowed);
			logger.info("apps"+ apps);
		}     
	}
	
	public void checkConnectionStatus(ServiceMessage message) throws JSONException, LSException
	{
		JSONObject response = message.getJSONPayload();
		Boolean rv = response.optBoolean("returnValue", true);
		if(rv){
			if(response.has("isInternetConnectionAvailable")) {
				isConnected = response.getBoolean("isInternetConnectionAvailable");
                
                boolean wifiEnabled = false;
				JSONObject wifi = response.optJSONObject("wifi");
				if (wifi != null) {
					String conn = wifi.optString("state");
					wifiEnabled = conn.equalsIgnoreCase("connected");
                }
                
                boolean wanEnabled = false;
				JSONObject wan = response.optJSONObject("wan");
				if (wan != null) {
					String conn = wan.optString("state");
					wanEnabled = conn.equalsIgnoreCase("connected");
                }

				// If connected while reporting neither Wi-Fi nor WAN as connected, the previous
				// state is kept.
				if (!isConnected)
				{
					currentConnectionState = NO_CONNECTION;
				}
				else if ((!wifiEnabled) && wanEnabled)
				{
					currentConnectionState = ONLY_WAN;
				}
				else if (wifiEnabled && (!wanEnabled))
				{
					currentConnectionState = ONLY_WIFI;
				}
				else if (wifiEnabled && wanEnabled)
				{
					currentConnectionState = WIFI_AND_WAN;
				}

				// The GPS engine is told the state even when it did not change.
				GPSDataEngine.getInstance().setConnectionState(currentConnectionState);
			}
		}
		logger.info("checkConnectionStatus: " + currentConnectionState);
	}
}
