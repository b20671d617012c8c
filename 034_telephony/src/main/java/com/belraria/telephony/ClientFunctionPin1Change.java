/*
 * Handles the pin1Change bus request, which changes the GSM SIM's PIN1 from oldPin to newPin. The
 * payload is read first. A fixed chain of gates follows, and each can end the call with its own
 * error reply: telephony initialized, modem powered, platform not CDMA, PIN currently enabled,
 * both PINs well formed, and the confirmation matching. Only then does it call the SIM-security
 * layer. The result maps to a reply code, and two of the outcomes also push a "security"
 * notification to subscribers. Error replies carry an "extended" object whose paramValid flag, and
 * in one case the remaining-attempt count, describe the failure.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn;
import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn;
import com.belraria.telephony.TelephonyServer.BootSecurityStateGSM;

public class ClientFunctionPin1Change extends AbstractClientFunction {
	public final static String cmdName = "pin1Change";

	public final static String ARG_IN_OLDPIN = "oldPin";
	public final static String ARG_IN_NEWPIN = "newPin";
	public final static String ARG_IN_NEWPINCONFIRM = "newPinConfirm";

	public ClientFunctionPin1Change() {
		// required empty constructor
		super();
	}

	public ClientFunctionPin1Change(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject responseObject = null;
		JSONObject jsonin = null;
		String oldPin = null;
		String newPin = null;
		String newPinConfirm = null;
		// attempt to parse payload JSON to get args
		try {
			// A missing or unparsable payload ends the call with only a log line; no reply is
			// sent.
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null ) { // ERROR, we need a payload
				log.logMessage("ClientFunctionPin1Change::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			oldPin = jsonin.optString(ARG_IN_OLDPIN);
			newPin = jsonin.optString(ARG_IN_NEWPIN);

			// newPinConfirm is optional and defaults to newPin
			newPinConfirm = jsonin.optString(ARG_IN_NEWPINCONFIRM, newPin);
		} catch (JSONException jex) {
			if ( jsonin == null ) log.logMessage("ClientFunctionPin1Change::execute(): NULL payload!");
			else log.logMessage("ClientFunctionPin1Change::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// Args: oldPin, newPin
		
		final String paramKey = "paramValid";
		final String remainingTriesKey = "attemptsRemaining";
		
		// used for the error responses below...
		JSONObject extendedObject = new JSONObject();
		try { extendedObject.put(paramKey, false); } catch (JSONException jex2) {}
		

		// The gates run in a fixed order, so a caller sees the first unmet condition. For example,
		// on a CDMA device with the modem off, the reply is code 1, not 103.
		if ( !root.isTelephonyInitialized() ) {
                   responseObject = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
                   try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
		   root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
		   return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} 

		if ( !root.isTelephonyReady() ) {
			// Telephony hasn't been powered on yet
			responseObject = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
			try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// FAIL if CDMA
		if ( root.isPlatformCDMA() ) {
			responseObject = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
			try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// FAIL if getBootSecurityStatus() returns other than PINREQ
		if (root.getBootSecurityStatus()!=BootSecurityStateGSM.PINREQ) {
                       responseObject = LbusResponder.getNewStandardResponse(false, 5, "PIN must be enabled in order to change it");
                       try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
                       root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
                       return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
                }
		

		// VALIDATE ARGS...
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		boolean paramValid = false; 

		// First check basic validity of PIN codes
		if (!LowLevelTILGSMSIMSecurity.isPinFormatValid(oldPin)) {
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if (!LowLevelTILGSMSIMSecurity.isPinFormatValid(newPin)) {
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// A mismatch with the confirmation gives code 6. A null newPin cannot reach this line,
		// because the format check above runs first.
		if (!newPin.equals(newPinConfirm)) {
			// return: "New PIN and re-entered new PIN don't match."
			responseObject = LbusResponder.getNewStandardResponse(false, 6, "New PIN and re-entered new PIN don't match.");
			try { responseObject.put("extended", extendedObject); } catch(JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// make til call
		LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.changePin1(oldPin,newPin);
		// parse response...
		
		if (rCode == LLTSimSecPinReturn.badpin) {
			paramValid = true;
  			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
		}
		else if (rCode == LLTSimSecPinReturn.ipc_error) {
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		}
		else if (rCode == LLTSimSecPinReturn.puklocked) {
			responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect");
			// PUK lock and SIM lock also notify "security" subscribers, so listeners learn of the
			// new lock state without polling.
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,1,-1,-1));
		}
		else if (rCode == LLTSimSecPinReturn.simlocked) {
			responseObject = LbusResponder.getNewStandardResponse(false, 4, "SIMlock in effect");
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,-1,-1,1));
		} 
		else if (rCode == LLTSimSecPinReturn.success) {
			responseObject = LbusResponder.getStandardTrueResponse();
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		} 
		else if (rCode == LLTSimSecPinReturn.timeout) {
			responseObject = LbusResponder.getNewStandardResponse(false, 107, "Command timeout");
		} 
		else {
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		}
		// Prep the remaining tries count for return...
		// only needed if we had an error
		if (methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_ERROR) {
			try { 
			extendedObject.put(paramKey,paramValid); 
			// only query if the param was valid
			if (paramValid) {
				// A second SIM query reads how many PIN1 tries are left. It runs only after a
				// wrong PIN, so the count shows the attempt just used. A JSON failure here still
				// sends the reply, just without full extended data.
				LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery(); 
				extendedObject.put(remainingTriesKey,status.pinAttemptsRemaining);
			}
			responseObject.put("extended", extendedObject);	
			}
			catch (JSONException jex) {
				// just punt
			}
		} 
		// Send back the response...
		root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
		// WE ARE DONE!
		return methodReturnCode;
	}
}
