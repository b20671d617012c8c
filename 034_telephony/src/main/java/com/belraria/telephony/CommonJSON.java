package com.belraria.telephony;

import java.util.Hashtable;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Class that abstracts some commonly used JSON conversion to/from LBUS. These functions
 * are used by several Function* classes.
 *
 */
public class CommonJSON {

	public static final int COMMJSON_INTVAL_UNDEF = -1;
	
	public CommonJSON() {  }

	/**
	 * Return a JSONized macroeventcalls for sending out to subscribers over LBUS
	 * 
	 * @param   eventCalls  Previously processed JSON string for eventCall
	 * @param   LineA		PhoneCallList for Line A
	 * @param   LineB		PhoneCallList for Line B
	 * @param   activeLine  Which line is active
	 * @param   event 		The call event (see TSConstants) that is equivalent
	 * 
	 * @return  string		JSON-serialized macroeventcall event
	 */
	public static String macroEventCalls(String eventCalls, PhoneCallList LineA, PhoneCallList LineB, int activeLine, String event) {
		return macroEventCalls(eventCalls, LineA, LineB, activeLine, event, false);
	}

	/**
	 * Return a JSONized macroeventcalls for sending out to subscribers over LBUS
	 * 
	 * @param   eventCalls  Previously processed JSON string for eventCall
	 * @param   LineA		PhoneCallList for Line A
	 * @param   LineB		PhoneCallList for Line B
	 * @param   activeLine  Which line is active
	 * @param   event 		The call event (see TSConstants) that is equivalent
	 * @param   isSubscription If true, this is a subscription message and needs a return value in it
	 * 
	 * @return  string		JSON-serialized macroeventcall event
	 */
	public static String macroEventCalls(String eventCalls, PhoneCallList LineA, PhoneCallList LineB, int activeLine, String event, boolean isSubscription) {
		// The payload is built by string concatenation, so event and eventCalls go in unescaped;
		// eventCalls must already be valid JSON and event must hold no quotes.
		StringBuffer sb = new StringBuffer("{\"macroEventCalls\": {\"counter\": " + TelephonyServer.stampCallWithCounter() + " , \"event\": \"" + event + "\"");

		// A null eventCalls drops the eventCall field altogether instead of writing null.
		if (eventCalls != null) {
			sb.append(", \"eventCall\": " + eventCalls);
		}

		// -1: no active line, 0: Line A active, 1: Line B active
		if (activeLine == TelephonyServer.ACTIVE_LINE_NONE) {
			// With no active line only Line A is reported, as held; Line B's contents are left out
			// of this message.
			if (LineA.isSingleCall()) {
				sb.append(", \"singleHold\": " + LineA.getSingle().toJSON());
			} else if (LineA.isConference()) {
				sb.append(", \"conferenceHold\": " + LineA.toJSON());
			}
		} else if (activeLine == 0) {
			if (LineA.isSingleCall()) {
				sb.append(", \"singleActive\": " + LineA.getSingle().toJSON());
			} else if (LineA.isConference()) {
				sb.append(", \"conferenceActive\": " + LineA.toJSON());
			}
			if (!LineB.isEmpty()) {
				// Line B is always reported as a single call, through getSingle(), whether or not
				// it holds more than one.
				sb.append(", \"singleHold\": " + LineB.getSingle().toJSON());
			}
		} else if (activeLine == 1) {
			// When Line B is active, Line A appears as held, whether it holds a single call or a
			// conference.
			if (LineA.isConference()) {
				sb.append(", \"conferenceHold\": " + LineA.toJSON());
			} else if (LineA.isSingleCall()) {
				sb.append(", \"singleHold\": " + LineA.getSingle().toJSON());
			}
			if (!LineB.isEmpty()) {
				sb.append(", \"singleActive\": " + LineB.getSingle().toJSON());
			}
		}
		// The two endings differ only in the subscribed flag; both close the macroEventCalls
		// object before adding the top-level fields.
		if (isSubscription) {
			sb.append("},\"subscribed\":true,\"returnValue\":true}");
		} else {
			sb.append("},\"returnValue\":true}");
		}
		// Both lines are synced after their JSON has been read, so the message shows the state
		// from before the sync.
		LineA.sync();
		LineB.sync();
		return sb.toString();
	}
	
	/**
	 * Return a JSONized eventCall for transmitting out over LBUS 
	 * 
	 * @param call   PhoneCall call of interest
	 *
	 * @param oldStatus    	 String representation of the previous phone call state (see TSConstants)
	 * @param statusChange String representation of the phone call state changing (see TSConstants)
	 *
     * @return string		 JSON-serialized representation of the telephony event
	 */
	public static String eventCalls(PhoneCall call, String oldStatus, String statusChange) {
		StringBuffer sb = new StringBuffer("{\"eventCalls\": {\"call\": ");
		sb.append(call.toJSON());
		// Status strings are quoted by hand and not escaped, so they must not contain double
		// quotes.
		sb.append(", \"previousStatus\": \"" + oldStatus + "\"");
		sb.append(", \"statusChange\": \"" + statusChange + "\"");
		sb.append("}}");
		return sb.toString();
	}

	/**
	 * Return a JSONized eventCall, with extra fields appended, for transmitting out over LBUS 
	 * 
	 * @param   call   		 PhoneCall call of interest
	 *
	 * @param   oldStatus    String representation of the previous phone call state (see {@link CallStates})
	 * @param   statusChange String representation of the phone call state changing (see {@link CallStates})
	 * @param   causeCode    Integer representation associated with the phone call state change
	 * @param   causeMessage String representation associated with the phone call state change
	 *
	 * @return string		 JSON-serialized representation of the telephony event
	 */
	public static String eventCalls(PhoneCall call, String oldStatus, String statusChange, int causeCode, String causeMessage) {
		StringBuffer sb = new StringBuffer("{\"eventCalls\": {\"call\": ");
		sb.append(call.toJSON());
		sb.append(", \"previousStatus\": \"" + oldStatus + "\"");
		sb.append(", \"statusChange\": \"" + statusChange + "\"");
		sb.append(", \"causeErrorCode\": " + causeCode);
		// causeMessage is inserted without escaping; a null value comes out as the quoted text
		// "null".
		sb.append(", \"causeErrorText\": \"" + causeMessage + "\"");
		sb.append("}}");
		return sb.toString();
	}

	
	/**
	 * Return boolean about whether first call was started or was last one ended, indicating to sound manager
	 * if audio path should be opened.
	 * 
	 * @param firstCallStarted True if first call has started, else this is the last one ended 
	 * 
	 * @return   JSON-serialized boolean about first/last call, for sound manager of phone
	 */
	public static String macroEventAudioPath(boolean firstCallStarted) {
		StringBuffer sb = new StringBuffer("{ \"macroEventAudioPath\":{");
		// The two flags are always opposites, so a consumer can read either one.
		if (firstCallStarted) {
			sb.append("\"firstCallStarted\":true");
			sb.append(" , \"lastCallEnded\":false");
		} else {
			sb.append("\"firstCallStarted\":false");
			sb.append(" , \"lastCallEnded\":true");
		}
		sb.append("}}");
		return sb.toString();
	}

	
	/**
	 * Return the audio profile (see TS_Constants), used to determine what kind of sounds should be played on the device
	 *
	 * @return    string    JSON-serialized represenation of the audio profile
	 */
	public static String audioProfileString(int currentAudioState, int lastSwitch) {
		// If JSONStringer throws, the caller gets an empty object instead of an exception.
		String jsonString = "{}";
		try {
			jsonString = new JSONStringer()
	             .object()
	             .key("superclass").value(currentAudioState)
	             .key("subclass").value(lastSwitch)
	             .endObject().toString();
		 } catch (JSONException jex) {
		 }	
		return jsonString;
	}
	
	
	/**
	 * Return a JSONized security event object that summarizes what we expose via security 
	 * 
     * @param  simready return value from tel.subscribesecuritystatus()
     * @param  pin1  return value from tel.subscribesecuritystatus()
     * @param  pin2 return value from tel.subscribesecuritystatus()
     * @param  puk1 return value from tel.subscribesecuritystatus()
     * @param  puk2 return value from tel.subscribesecuritystatus()
     * @param  simlock return value from tel.subscribesecuritystatus()
     *
	 * @return  string             JSON-serialized security event for cardstatus or pin retries
	 */
	public static String eventSecurity(boolean simready, boolean pin1, boolean pin1boot, boolean pin2, boolean puk1, boolean puk2, boolean simlock) {	
		// pin1boot is accepted but never written into this variant.
		String jsonString = "{}";
		try {
			jsonString = new JSONStringer()
             .object()
             		.key("eventSecurity").object()
             				.key("simready").value(simready)
             				.key("pin1").value(pin1)
             				.key("pin2").value(pin2)
             				.key("puk1").value(puk1)
             				.key("puk2").value(puk2)
             				.key("simlock").value(simlock)
                     .endObject()
             .endObject().toString();
		 } catch (JSONException jex) {
		 }	
		return jsonString;
	}
	

	/**
	 * Return a JSONized security event object that summarizes what we expose via security 
     * @param  simready return value from tel.subscribesecuritystatus()
     * @param  pin1  return value from tel.subscribesecuritystatus()
     * @param  pin2 return value from tel.subscribesecuritystatus()
     * @param  puk1 return value from tel.subscribesecuritystatus()
     * @param  puk2 return value from tel.subscribesecuritystatus()
     * @param  simlock return value from tel.subscribesecuritystatus()
     *
	 * @return  string             JSON-serialized security event for cardstatus or pin retries
	 */
	public static String eventSecurity(int simready, int pin1, int pin1boot, int pin2, int puk1, int puk2, int simlock) {	
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();

			// COMMJSON_INTVAL_UNDEF (-1) leaves the key out; any other value maps to true when
			// positive and false otherwise. For example, 0 gives false and 3 gives true.
			if (simready != COMMJSON_INTVAL_UNDEF)	parentObject.put( "simready", simready > 0);
			if (pin1 != COMMJSON_INTVAL_UNDEF)		parentObject.put( "pin1"     ,   pin1 > 0);
			if (pin1boot != COMMJSON_INTVAL_UNDEF)	parentObject.put( "pin1Boot",   pin1boot > 0);
			if (pin2 != COMMJSON_INTVAL_UNDEF)		parentObject.put( "pin2"     ,   pin2 > 0);
			if (puk1 != COMMJSON_INTVAL_UNDEF)		parentObject.put( "puk1"     ,   puk1 > 0);
			if (puk2 != COMMJSON_INTVAL_UNDEF)		parentObject.put( "puk2"     ,   puk2 > 0);
			if (simlock != COMMJSON_INTVAL_UNDEF)	parentObject.put( "simlock"  ,   simlock > 0);
			
			mainParentObj.put("eventSecurity", parentObject);
			jsonString = mainParentObj.toString();
			
		 } catch (JSONException jex) {
		 }	
		 // This null guard keeps the method returning at least "{}".
		 if (jsonString == null) jsonString = "{}"; 	
		 return jsonString;
	}
	
	/**
	 * Return a JSONized event info display event 
     *
     * @param messageID - message ID from baseband
     * @param dataCodingScheme - data coding scheme from baseband
     * @param rawText - raw encoded text from baseband
	 * 
	 * @return  string JSON-serialized CDMA info display
	 */
	public static String eventInfoDisplay_CDMA(int messageID, String dataCodingScheme, String rawText) {
		String jsonString = "{}";
		// When decoding gives an empty string, the raw encoded text is sent instead, so the
		// message is never blank just because decoding failed.
		String decodedText = TILString.decodeString(dataCodingScheme, rawText);
		if (decodedText.equals("")) {
			decodedText = rawText;
		}		
		try {
			jsonString = new JSONStringer()
             .object()
             .key("eventInfoText").object()
                	.key("id").value(messageID)
	            	.key("message").value(decodedText)
                .endObject()
             .endObject().toString();
		 } catch (JSONException jex) {
		 }	
		return jsonString;
	}
	
	/**
	 * Return JSONized eventBasebandDebug, which contains a message to write to the modem log
	 * @param message Info message to write to modem log
	 * @return JSON-serialized eventBasebandDebug
	 */
	public static String eventBasebandDebug(String message) {
		String jsonString = "{}";
		try {
			jsonString = new JSONStringer()
             .object()
             .key("eventBasebandDebug").object()
                	.key("message").value(message)
                .endObject()
             .endObject().toString();
		 } catch (JSONException jex) {
		 }	
		return jsonString;
	}

	/**
	 * Holds the last telephony-ready message returned, so a repeat can be suppressed. It is shared
	 * by every caller of the boolean overload.
	 */
	private static String lastMsgTelephonyReady = "";
	/**
	 * Return a JSONized macro event representation of whether we're ready to deal with incoming/outgoing calls.
	 * Returns null if the message equals the last one sent.
	 * 
	 * @return  string       JSON-serialized MacroEventTelReady containing whether we're ready to deal with calls and data switching
	 */
	public static String macroEventTelephonyReady(boolean serverReady, boolean radioConnected, boolean power, boolean registered, boolean registeredData, boolean simLock) {	
		// serverReady is written under the key telServer.
		String jsonString = "{}";
		try {
			jsonString = new JSONStringer()
             .object()
             		.key("macroEventTelReady").object()
             				.key("telServer").value(serverReady)
             				.key("radioConnected").value(radioConnected)
             				.key("power").value(power)
             				.key("registered").value(registered)
             				.key("dataRegistered").value(registeredData)
             				.key("securityLocked").value(simLock)
                     .endObject()
             .endObject().toString();
		 } catch (JSONException jex) {
		 }	
		
		// If we matched our last-sent message, don't send it again
		if (jsonString != null && jsonString.equals(lastMsgTelephonyReady)) {
			TelephonyServer.getLog().logMessage("macroEventTelephonyReady:  not sending duplicate notification " + jsonString);		
			return null;
		}
		// Stored only when the message differs from the last one; resetStoredMessages clears it so
		// the next message goes out again.
		lastMsgTelephonyReady = jsonString;
		return jsonString;
	}

	
	/**
	 * Return a JSONized macro event representation of whether we're ready to deal with incoming/outgoing calls.
	 * A value of COMMJSON_INTVAL_UNDEF leaves the field out.
     * @param serverReady  whether telephony server's finished initializing
     * @param power  whether the radio is powered on
     * @param registered  whether we're registered on the voice network
     * @param dataRegistered  whether we're registered on the data network
     * @return  string       JSON-serialized MacroEventTelReady containing whether we're ready to deal with calls and data switching
	 */
	public static String macroEventTelephonyReady(int serverReady, int power, int registered, int dataRegistered) {	
		// Unlike the boolean overload, this variant does no duplicate suppression and does not
		// touch lastMsgTelephonyReady.
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();

			if (serverReady != COMMJSON_INTVAL_UNDEF)	parentObject.put( "telServer", serverReady > 0);
			if (power != COMMJSON_INTVAL_UNDEF)			parentObject.put( "power", power > 0);
			if (registered != COMMJSON_INTVAL_UNDEF)	parentObject.put( "registered"     , registered > 0);
			if (dataRegistered != COMMJSON_INTVAL_UNDEF)	parentObject.put( "dataRegistered"     , dataRegistered > 0);
			
			mainParentObj.put("macroEventTelReady", parentObject);
			jsonString = mainParentObj.toString();
			
		 } catch (JSONException jex) {
		 }	
		
		 if (jsonString == null) jsonString = "{}"; 	
		 return jsonString;
	}
	
	
	
	/**
	 * Return a valid response for tel.platformtype() for CDMA
	 * @param meid MEID of the device, may be null or empty
	 * @return platform type and MEID as a JSONized string
	 * @throws JSONException
	 */
	public static String extended_platformType_CDMA(String meid) throws JSONException {	
		// The declared JSONException never escapes, because it is caught inside the method.
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();
			
			mainParentObj.put("returnValue", true);
			parentObject.put( "platformType", "cdma");
			// A null meid leaves the key out; an empty meid is still written. Both cases are
			// logged as severe.
			if (meid != null) {
				parentObject.put( "meid", meid);
			}
			// Platform type needs to be CDMA but you can leave your meid empty
			if ((meid == null) || (meid.equals(""))) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionPlatformQuery::extended_platformType_CDMA: meid is empty");
			}
			
			mainParentObj.put("extended", parentObject);
			jsonString = mainParentObj.toString();
			
		 } catch (JSONException jex) {
		 }	
		 
		 if (jsonString == null) jsonString = "{}"; 	
		 return jsonString;
	}	
	
	
	/**
	 * Return a valid response for tel.platform() or tel.platformtype() for GSM
	 * @param  imei string for GSM phones
	 * @return IMEI as a JSONized string
	 * @throws JSONException
	 */
	public static String extended_platformType_GSM(String imei) throws JSONException {
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();
			
			mainParentObj.put("returnValue", true);
			
			parentObject.put( "platformType", "gsm");
			// Same rule as CDMA: null leaves imei out, empty writes it, and both are logged.
			if (imei != null)  parentObject.put( "imei", imei);
			
			if ((imei == null) || (imei.equals(""))) {
				TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionPlatformQuery::extended_platformType_GSM: imei is empty");
			}
			
			mainParentObj.put("extended", parentObject);
			jsonString = mainParentObj.toString();
			
		 } catch (JSONException jex) {
		 }	
		 
		 if (jsonString == null) jsonString = "{}"; 		
		return jsonString;
	}
	
	/**
	 * Return a valid response for tel.phonenumber()
	 * @return phone number as JSON string
	 * @throws JSONException
	 */
	public static String extended_PhoneNumberSubscription(String phoneNumber) throws JSONException {	
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();
			
			mainParentObj.put("returnValue", true);
			// With JSONObject.put, a null phoneNumber removes the key, so "number" can be absent.
			parentObject.put( "number", phoneNumber);
			mainParentObj.put("extended", parentObject);
			mainParentObj.put("subscribed", true);
			
			jsonString = mainParentObj.toString();

		} catch (JSONException jex) {
		}	

		 if (jsonString == null) jsonString = "{}"; 	
		 return jsonString;	
	}
	
	
	/**
	 * Return a valid response for tel.subscribedevicelockstate()
	 * @param lockStatus hashtable containing status for all network locks
	 * @param isSubscription true if this is a subscription return message
	 * @return lock states as JSON string
	 * @throws JSONException
	 */
	public static String extended_DeviceLockSubscription(Hashtable<TelephonyServer.DeviceLockStateGSM, Boolean> lockStatus, boolean isSubscription) throws JSONException {	
		String jsonString = "{}";
		try {
			JSONObject mainObj		= new JSONObject();
			mainObj.put("subscribed", isSubscription);
			mainObj.put("returnValue", true);
			
			JSONObject statusObj  	= new JSONObject();
			
			// Loop for all values in hashtable and rebuild into extended JSON object
			for (TelephonyServer.DeviceLockStateGSM key : lockStatus.keySet()) {	
				statusObj.put(key.toString().toLowerCase(), lockStatus.get(key));
			}
			
			mainObj.put("extended", statusObj);
			
			jsonString = mainObj.toString();

		} catch (JSONException jex) {
		}	

		 if (jsonString == null) jsonString = "{}"; 	
		 return jsonString;	
	}	

	
	/**
	 * Return a a variant of JSON representation of tel.subscribecallforward call forwarding status
	 * @param bearer GSM/VOICE/DATA/etc.
	 * @param conditionType The condition type for a call forwarding condition.
	 * @param activated True if condition is activated, false otherwise
	 * @param phoneNumber The phone number associated with this forwarding instance
	 * @return the JSON representation
	 */
	public static String extended_ForwardSubscription(LowLevelTILGSMServices.Bearer bearer, String conditionType, boolean activated, String phoneNumber) {	
		// On an exception this returns "{}" without returnValue; the log text names another class.
		String jsonString = "{}";
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();
			mainParentObj.put("returnValue", true);
			mainParentObj.put("subscribed", true);
			parentObject.put( "condition", conditionType);
			
			JSONArray jsonArr = new JSONArray();
			JSONObject jsonParams = new JSONObject();

			jsonParams.put("activated", activated);
			jsonParams.put("number", phoneNumber);
			// bearer must not be null, because toString is called on it.
			jsonParams.put("bearer", bearer.toString());
			
			jsonArr.put(jsonParams);
			
			parentObject.put("status", jsonArr);		
			mainParentObj.put("extended", parentObject);		
			jsonString = mainParentObj.toString();
			
	 } catch (JSONException jex) {
		 TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionForwardQuery::execute(): exception " + jex.toString());
	 }
	 
	 return jsonString;
	}
	

	/**
	 * Return an extended JSON string for tel.subscribevoicemailnumber with the appropriate number
	 * @param number Voicemail number
	 * @return extended JSON string
	 */
	public static String extended_VoicemailNumberSubscription(String number) {
		// Returns null for a null or empty number, so the caller sends nothing.
		if (number == null || number.length() == 0) return null;

		try {
			String etext = null;
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("number", number);
			etext = jsonParams.toString();
			// The number object is passed in as serialized text, not as a JSONObject.
			JSONObject jsonReply = LbusResponder.getNewStandardResponse(true, 0, etext);
			jsonReply.put("subscribed", true); // add 'subscribed' result
			return jsonReply.toString();
		} catch (JSONException jex) {
			 TelephonyServer.getLog().logMessage("ClientFunctionModemInfoQuery::execute(): exception " + jex.toString());
		 }
		 return null;
	}
	
	/**
	 * Return a STKDT display message event as a JSON object
     *
     * @param messageId -               message ID recieved from STK download command
	 * @param priority -                return  "high"  -  prio = 01
*                                   "low"  -  prio = 00
     * @param clearMsgWithDelay -       return  "yes"  -  delay clear flag = 1
*                                   "no"   -  delay clear flag = 0
     * @param tsEncoding -              encoding scheme from TSConstants.SSEncoding
     * @param encodedMessage -          raw encoded string
     * @param decodedMessage -          decoded string, left out if null
     * @return  JSON-serialized eventSTKDT
	 */	
	public static String eventSTKDT(int messageId, String priority, String clearMsgWithDelay, String tsEncoding, String encodedMessage, String decodedMessage) {
		String outputStr = "{}";
		
		try {
			JSONObject mainParentObj = new JSONObject();
			JSONObject parentObject  = new JSONObject();
			
			parentObject.put( "messageId", messageId);
            // clearMsgWithDelay and priority must not be null; any text other than exactly "yes"
            // or "high" gives false.
            parentObject.put( "delayClear", clearMsgWithDelay.equals("yes"));
            parentObject.put( "highPriority", priority.equals("high"));
            parentObject.put( "encodingType", tsEncoding);
            parentObject.put( "encodedText", encodedMessage);
            if (decodedMessage != null) {
                parentObject.put("decodedText", decodedMessage);
            }
			
			mainParentObj.put("eventSTKDT", parentObject);
			outputStr = mainParentObj.toString();				
		} catch (JSONException jex) {
			 
		 }	
		
		if (outputStr == null) outputStr = "{}"; 	
		return (outputStr);
	}
	
	/**
	 * Holds the last eventNetwork message, used to suppress repeats. Resetting it to "" makes the
	 * next message always different.
	 */
	private static String lastMsgNetwork = "";
	/** Return a JSON Macro Event for eventNetwork.
	 * Returns null if the message equals the last one sent.
	 * 
	 * @param isGSM TelQ running on GSM network
	 * @param state Network state
	 * @param registration GSM network registration
	 * @param networkName String representing registered network name
	 * @param isEvdoDataRegistered True if we're registered on data
	 * @param dataType String representing data network type(3G/2.75/2G)
	 * @param guard For CDMA, guard call (see 3gpp2 spec erm table)
	 * @param dataGuard for CDMA, guard data call (see 3gpp2 spec erm table)
	 * @param ringer For CDMA, ringer type (see 3gpp2 spec erm table)
     * @param banner For CDMA, currently displaying banner
     * @param causeCode for GSM, combination of current state and next available service, use EmergencyModel.EmergencyCauseCode to figure out what to display
	 * @return JSON string representing eventNetwork
	 */
	public static String eventNetwork(boolean isGSM, NetworkServiceState state, NetworkRegistrationState registration, String networkName,
										boolean isEvdoDataRegistered, String dataType, boolean guard, boolean dataGuard, boolean ringer, String banner, String causeCode) {
		String jsonString = null;
		// A GSM message carries causeCode; a CDMA message carries the eri fields instead, and
		// banner is used only there.
		if (isGSM) {
			try {
				jsonString = new JSONStringer()
				 .object()
				  	.key("eventNetwork").object()
				  			.key("state").value(state.toString())
				  			.key("registration").value(registration.toString())
				  			.key("networkName").value(networkName)
							.key("dataRegistered").value(isEvdoDataRegistered)
				  			.key("dataType").value(dataType)
				  			.key("causeCode").value(causeCode)
				  				.endObject()
				  		.endObject().toString();	 
				} catch (JSONException jex) {
				}	
		} else {
			try {
				jsonString = new JSONStringer()
				 .object()
				  	.key("eventNetwork").object()
				  			.key("state").value(state.toString())
				  			.key("registration").value(registration.toString())
				  			.key("networkName").value(networkName)
				  			.key("dataRegistered").value(isEvdoDataRegistered)
				  			.key("dataType").value(dataType)
				  	   .key("cdma").object()
				  			.key("eriCallGuard").value(guard)
				  			.key("eriDataGuard").value(dataGuard)
				  			.key("eriRinger").value(ringer)
				  			.key("eriBanner").value(banner)
				  			.endObject()
				  				.endObject()
				  		.endObject().toString();	 
				} catch (JSONException jex) {
				}	
		}
		
		// If serialization failed, jsonString is null. That null is stored and returned, so the
		// next valid message is never treated as a repeat.
		if (jsonString != null && jsonString.equals(lastMsgNetwork)) {
			TelephonyServer.getLog().logMessage("eventNetwork:  not sending duplicate notification " + jsonString);		
			return null;
		}
		lastMsgNetwork = jsonString; 
		return jsonString;
	}
	
	/**
	 * Class-level function for whoever needs to reset the last communicated macroeventtelephonyready/eventNetwork
	 * That way we can resend it after a power-cycle
	 */
	public static void resetStoredMessages() {
		// Clears both caches so the next eventNetwork and telephony-ready messages are sent even
		// if they repeat the last ones.
		lastMsgNetwork = "";
		lastMsgTelephonyReady = "";
	}
}
