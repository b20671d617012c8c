/*
 * Turns a SIM notification into client events: execute() maps the first argument to a
 * notificationType, then records state on the shared server (boot PIN mode, PIN2 block, SIM
 * status) and builds the inner JSON of a "security" event. Every accepted type then produces a
 * fresh "pin1" notification from a live PIN1 status query. For simready, it reads the IMSI to
 * publish radio settings, and if that read fails it re-posts simready to the front of the message
 * queue with a smaller retry count. The boot PIN state is read before the branches and read again
 * after them, because some branches change it.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus;
import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn;
import com.belraria.telephony.LowLevelTILModemInfo.ModemInfoPayload;
import com.belraria.telephony.TelephonyServer.BootSecurityStateGSM;

/**
 * <p>This class implements processing for the command "tel.simnotification".</p>
 * 
 * <p>FunctionGSMSim.execute(String command, String[] args) examines the notification type
 * (one of notificationType) and an optional retry count.</p>
 *   
 *  Our object is to translate all these cases into usefull notifications for JavaScript. As we do that,
 *  we must keep straight the PIN modes and permanent block situations.
 */
public class FunctionGSMSim extends AbstractFunction {

	public static final String cmdName = "tel.simnotification";

	/**
	 * This enum describes the various real cases that we are interested in. We ignore
	 * other cases.
	 *
	 */
	public static enum notificationType {
		/**
		 * Only the types with their own branch in execute() are accepted; pinpermblocked and
		 * unknown parse successfully but reach the final else and are rejected.
		 */
		simready, simnotfound, siminvalid, pinrequired, pukrequired, pin1ready, pin1disabled, pin2required, puk2required, networklocked, providerlocked, pinpermblocked, pin2permblocked, unknown
	};
	/**
	 * This is an instance field; it is set to null when a later call's parsing fails.
	 */
	notificationType type=null;
	
	/**
	 * Default retry budget for a simready whose IMSI query fails; each re-post carries one less,
	 * so a default run can query at most six times.
	 */
	private static final int MAXSIMREADYRETRIES = 5;
	private int retryCount;
	
	// no point in asking for security notifications for some cases.
	boolean securityNotification=false;

	/**
	 * Handle the tel.simnotification command, and execute whatever processing is needed.
	 * Format: tel.simnotification <type> [<retrycount>] <EOL>
	 * If the type is not understood, or is not handled, the command is rejected.
	 */
	public int execute(String command, String[] args) {
	    QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionGSMSim");
		securityNotification = false;
		try {
			// Unknown names, null and a missing argument are all swallowed here; type is then null
			// and the command is rejected.
			type = notificationType.valueOf(args[0]);
		} catch (Exception e) {
			type = null;
		}
		if(type == null) {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// Set again on every call; a non-numeric second argument keeps the default of 5 rather
		// than failing the command.
		retryCount = MAXSIMREADYRETRIES; // default value
		if(args.length > 1) {
			try {
				retryCount = Integer.parseInt(args[1]);
			} catch (Exception ignored) {}
		}

		// Snapshot taken before any branch changes the boot state, so the pinrequired branch can
		// tell whether the state was still UNSET when this call began.
		BootSecurityStateGSM bootPin1State = root.getBootSecurityStatus();

		JSONObject securityouter = new JSONObject();
		JSONObject securityinner = new JSONObject();

		// Each branch either adds one flag to securityinner and marks the security event for
		// sending, or updates boot state only; a JSON failure in any branch aborts before the SIM
		// status is stored.
		if(type == notificationType.networklocked) {
			securityNotification = true;
			try{
				securityinner.put("networklock", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - networklock");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		} else if(type == notificationType.pin2required) {
			securityNotification = true;
			try{
				securityinner.put("pin2", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - pin2");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if (type == notificationType.pin1ready) {
			// pin1ready and pin1disabled send no security event; they only switch the boot PIN
			// mode, which later sets pin1Boot and the "enabled" field of the pin1 notification.
			root.setBootSecurityStatus(BootSecurityStateGSM.PINREQ);
		}
		else if (type == notificationType.pin1disabled) {
			root.setBootSecurityStatus(BootSecurityStateGSM.NONE);
		}
		else if(type == notificationType.pinrequired) {
			securityNotification = true;
			try{
				securityinner.put("pin1", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - pin1");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// if bootPin1State is still UNSET, update it to be PINREQ.
			if(bootPin1State == BootSecurityStateGSM.UNSET) {
				root.setBootSecurityStatus(BootSecurityStateGSM.PINREQ);
			}
		}
		else if(type == notificationType.providerlocked) {
			securityNotification = true;
			try{
				securityinner.put("providerlock", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - providerlock");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if(type == notificationType.puk2required) {
			securityNotification = true;
			try{
				securityinner.put("puk2", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - puk2");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if(type == notificationType.pin2permblocked) {
			securityNotification = true;
			try{
				securityinner.put("pin2permblocked", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - puk2");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// PIN2's permanent block is recorded on the server as well as reported in the event.
			root.setPin2Blocked(true);
		}
		else if(type == notificationType.pukrequired) {
			securityNotification = true;
			try{
				securityinner.put("puk1", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - puk1");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if (type == notificationType.siminvalid) {
			securityNotification = true;
			try{
				securityinner.put("simbad", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - puk2");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if (type == notificationType.simnotfound) {
			securityNotification = true;
			try{
				securityinner.put("simnotfound", true);
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner) - puk2");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		else if (type == notificationType.simready) {
			ModemInfoPayload imsi = 
				LowLevelTILModemInfo.getModemInfo (LowLevelTILModemInfo.InfoType.imsi);
			// The IMSI needs at least six characters so that both the three-digit MCC and a
			// three-digit MNC can be cut from it.
			if (imsi.rc == LowLevelReturnCode.SUCCESS && imsi.payload.length()>5) {
				String mcc=null, mnc=null;
				String phoneNumber = "";
				ModemInfoPayload rc = LowLevelTILModemInfo.getPhoneNumber();
				// If the phone number query fails, the settings notification is still sent, with
				// an empty number.
				if (rc.rc == LowLevelReturnCode.SUCCESS) phoneNumber = rc.payload;
				mcc = imsi.payload.substring (0,3);
				// For example, IMSI "310150123456789" gives MCC "310", which is in the three-digit
				// list, so the MNC is "150"; with MCC "262" the MNC would be the two digits at
				// positions 3 and 4.
				mnc = imsi.payload.substring (3,isThreeDigitMncCarrier(mcc)?6:5);

				root.sendRadioSettingsChangedNotification(false, mcc, mnc, "", phoneNumber, "", 
					"allowed", "");
				securityNotification = true;
			} else {
				log.logErrorMessage("FunctionGSMSim::execute():: can't notify carriernetworksettings: imsi query failed, retry count = " + retryCount);
				if(retryCount > 0) {
					log.logMessage("FunctionGSMSim::execute(): self-(re)posting SIMREADY");
					// Re-posting at the front of the queue makes the retry run before other
					// pending messages; this call still carries on and sends the pin1
					// notification.
					TILMessage simReadyMsg = TILMessage.makeTILMessage_Simready(retryCount-1);
					root.enqueueTilMessageToFront(simReadyMsg, false);
				}
				else {
					// When retries are exhausted, the security event still goes out, but its inner
					// object holds only pin1Boot.
					securityNotification = true;
				}
			}
		}
		else {
			// Rejected types leave SIM status and boot state untouched and send nothing.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Read again because the pin1ready, pin1disabled and pinrequired branches may have just
		// changed it.
		bootPin1State = root.getBootSecurityStatus();
		// The SIM status is stored for every accepted type, including a simready whose IMSI read
		// failed and is being retried.
		root.setSimStatus(type);
		try{
		    if(bootPin1State == BootSecurityStateGSM.PINREQ) {
		        securityinner.put("pin1Boot", true);
		    }
		    else {
		        securityinner.put("pin1Boot", false);
		    }
		}
		catch(JSONException jex) {
		    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityinner)");
		    return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// securityNotification is reset at the start of each call, so only the types above that
		// set it send the security event.
		if(securityNotification) {
			//generate the real notification here
			String securityNotificationJSONstring;
			try {
				// Clients receive the flags wrapped as {"eventSecurity": {...}}.
				securityouter.put("eventSecurity", securityinner);
				securityNotificationJSONstring = securityouter.toString();
			}
			catch(JSONException jex) {
			    log.logErrorMessage("FunctionGSMSim::execute(): can't create JSON object (securityouter+securityinner)");
			    return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			root.getLbusNotifier().sendNotificationToSubscribers("security", securityNotificationJSONstring);
		}

		// determine security state of SIM
		LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();

		JSONObject jsonParams = new JSONObject();   
	    // The PIN1 notification is built like a standard successful response, marked as
	    // subscribed, with the live query results under "extended".
	    JSONObject pin1SubscriptionResponse = LbusResponder.getNewStandardResponse(true, 0, "");
	    try{
	    	
		    pin1SubscriptionResponse.put("subscribed", true);

		    // "enabled" reflects the boot PIN mode after this call's updates, not the PIN status
		    // just queried.
		    jsonParams.put("enabled", root.getBootSecurityStatus() == BootSecurityStateGSM.PINREQ);
		    jsonParams.put("pinrequired", status.status == LLTSimSecPinStatus.pinrequired);
		    jsonParams.put("pukrequired", status.status == LLTSimSecPinStatus.pukrequired);
		    jsonParams.put("pinAttemptsRemaining", status.pinAttemptsRemaining);
		    jsonParams.put("pukAttemptsRemaining", status.pukAttemptsRemaining);
		    // A SIM lock and a permanent PIN block are both reported to clients as "simlocked".
		    jsonParams.put("simlocked", status.status == LLTSimSecPinStatus.simlocked || status.status == LLTSimSecPinStatus.pinpermblocked);
			
		    pin1SubscriptionResponse.put("extended", jsonParams);
	    }
	    catch(JSONException jex) {
			log.logMessage("ClientFunctionPin1StatusQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }

	    // Sent for every accepted type, whether or not a security event was sent.
	    root.getLbusNotifier().sendNotificationToSubscribers("pin1", pin1SubscriptionResponse);

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	/**
	 * These names match the keys written as literals into the pin1 "extended" object above.
	 */
	public static final String RSP_ENABLED = "enabled";
	public static final String RSP_REQUIRED = "pinrequired";
	public static final String RSP_PINATTEMPTSREMAINING = "pinAttemptsRemaining";
	public static final String RSP_PUKATTEMPTSREMAINING = "pukAttemptsRemaining";
	public static final String RSP_PUKLOCKED = "pukrequired";
	public static final String RSP_SIMLOCKED = "simlocked";

	/**
	 * Returns true only for an exact match against the listed MCCs; any other value, null
	 * included, gives false and a two-digit MNC.
	 */
	public static boolean isThreeDigitMncCarrier (String mcc) {
		String ccdigits3codes[] = {"310","311","316","302","732"};
		for (int i = 0; i < ccdigits3codes.length; i++)
			if (ccdigits3codes[i].equals(mcc)) return true;
		return false;
	}
}
