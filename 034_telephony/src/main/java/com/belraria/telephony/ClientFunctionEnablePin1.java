/*
 * Enables SIM PIN1 for a GSM device. It runs ordered checks first: telephony initialized, radio
 * on, not CDMA, PIN well formed, and PIN1 not already required at boot. Each failed check sends an
 * error whose "extended" object holds paramValid=false. Only then does it make the low-level
 * enable call and map its result to a response code. On success it records the PINREQ boot
 * security state and notifies "security" subscribers. On failure it queries the remaining attempts
 * and adds them to "extended".
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionEnablePin1 extends AbstractClientFunction {
	
	public static final String cmdName = "pin1Enable";
	
	public static final String ARG_IN_PIN = "pin";
	
	public ClientFunctionEnablePin1() {}
	
	public ClientFunctionEnablePin1(TelephonyServer root) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject responseObject = null;
		JSONObject jsonin = null;
		// Holds the PIN from the payload; optString yields an empty string rather than null when
		// "pin" is missing.
		String pincode = null;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null) {
				log.logMessage("ClientFunctionEnablePin1::execute(): NULL payload!");
				// A null payload returns an error without sending any response to the caller.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			pincode = jsonin.optString(ARG_IN_PIN);
		} catch (JSONException jex) {
			if (jsonin == null) {
				log.logMessage("ClientFunctionEnablePin1::execute(): NULL payload!");
			} else {
				log.logMessage("ClientFunctionEnablePin1::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		
		// create container now since some paths go to different exit points at differing times
		JSONObject extendedObject = new JSONObject();
		try {
			// Created before the checks so that every early error reply carries the same
			// "extended" shape with paramValid=false. The low-level failure path overwrites that
			// flag later.
			extendedObject.put("paramValid", false);
		} catch (JSONException jex) {}
	
		// INITSTATE ECHECK
		if (! root.isTelephonyInitialized()) {
			// The checks run in a fixed order, so an uninitialized layer reports -1 before radio
			// state (1), platform (103) or format (2) are considered.
			responseObject = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
			try {
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// RADIO STATE CHECK
		if (! root.isTelephonyReady()) {
			responseObject = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
			try {
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// PLATFORM TYPE CHECK
		if (root.isPlatformCDMA()) {
			// CDMA platforms are refused with code 103 before the PIN is looked at.
			responseObject = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
			try {
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
			
		
		// PARAMVALIDITY CHECK - PIN format errors are reported the same way as an incorrect PIN
		if (! LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode)) {
			// A malformed PIN uses the same code 2 and text as a wrong PIN, so callers cannot tell
			// the two apart from the code alone.
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			try {
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {}
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		
		// BOOT SECURITY CHECK
		if (root.getBootSecurityStatus() == TelephonyServer.BootSecurityStateGSM.PINREQ) {
			// PIN1 is already enabled, so report success
			responseObject = LbusResponder.getStandardTrueResponse();
			// When the boot state is already PINREQ, no low-level call is made. Success is
			// reported with no "extended" object, and the notification below still fires.
			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			// The security event sets only its third field to 1 and leaves the other six at -1;
			// the success path below sends this same event.
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, 1, -1, -1, -1, -1));
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		
		
		// LOW LEVEL CALL: Enable PIN1
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		boolean paramValid = false;		// format was checked above
		// Each low-level result maps to one error code: badpin 2, ipc_error 101, puklocked 3,
		// simlocked 4, timeout 107, and anything else 101.
		LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.enablePin1(pincode);
		if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.badpin) {
			// BAD PIN
			responseObject = LbusResponder.getNewStandardResponse(false, 2, "Bad PIN code parameter (format) or incorrect PIN");
			// Only a bad-PIN result marks the parameter as valid, since the card has checked it;
			// every other failure keeps false.
			paramValid = true;			// parameter is considered verified by virtue of "incorrect PIN"
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.ipc_error) {
			// IPC ERROR
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.puklocked) {
			// PUKLOCKED
			responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect");
			// notify subscribers of the puklock
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, 1, -1, -1));
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.simlocked) {
			// SIMLOCKED
			responseObject = LbusResponder.getNewStandardResponse(false, 4, "SIMlock in effect");
			// notify subscribers of the simlock
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, -1, 1));
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.success) {
			// state transition
			responseObject = LbusResponder.getStandardTrueResponse();
			// Only the success result changes methodReturnCode, so every other branch still counts
			// as a failure in the checks below.
			root.setBootSecurityStatus(TelephonyServer.BootSecurityStateGSM.PINREQ);
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.timeout) {
			// TIMEOUT
			responseObject = LbusResponder.getNewStandardResponse(false, 107, "Command timeout");
		} else {
			// GENERAL ERROR
			responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");
		}
		
		
		// Failure replies make a second low-level query for the remaining attempts. For example, a
		// badpin result ends with extended {paramValid: true, attemptsRemaining: n} attached to
		// code 2.
		if (methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_ERROR) {
			// on failure, report the remaining PIN attempts
			int pinAttemptsRemaining = attemptsRemaining();
			try {
				extendedObject.put("attemptsRemaining", pinAttemptsRemaining);
				extendedObject.put("paramValid", paramValid);
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {}
		}
		root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
		
		// notify subscribers that PIN1 is now enabled
		if (methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_OK) {
			// Sent after the response so the caller gets its reply before subscribers hear the
			// state change.
			root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1, -1, 1, -1, -1, -1, -1));
		}
		
		return methodReturnCode;
	}
	
	
	
	// UTILITY METHODS
	/**
	 * @return the number of PIN1 attempts remaining
	 */
	private int attemptsRemaining() {
		// Reads only the attempt counter from the PIN1 status query and ignores the rest of the
		// status.
		LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
		return status.pinAttemptsRemaining;
	}

}
