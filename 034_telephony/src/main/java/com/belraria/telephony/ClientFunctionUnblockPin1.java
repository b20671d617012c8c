/*
 * Handles a request to unblock a blocked SIM PIN1 with its PUK and set a new PIN1. execute reads
 * the PUK, the new PIN and an optional confirmation from the JSON payload. It sends an error if
 * telephony is not initialized, the modem is not ready or the platform is CDMA, then checks both
 * code formats and that the new PINs match before calling the low-level unblock. The low-level
 * result is mapped to a standard LunaBus response with an error code. After a wrong or locked PUK,
 * attemptsRemaining fetches the remaining PUK tries and they are attached under "extended".
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This subclass of {@link AbstractClientFunction} implements the 'pin1Reset'
 * LunaBus method.  It is called when the server receives a PIN1 unblock request.
 */
public class ClientFunctionUnblockPin1 extends AbstractClientFunction {
	
	/**
	* The LunaBus pin1Reset 'msgid'.
	*/
	public static final String cmdName = "pin1Reset";

	/**
	* The JSON payload key identifier: Unblock PUK code.
	*/
	public static final String ARG_IN_PUK = "puk";
	
	/**
	* The JSON payload key identifier: new PIN.
	*/
	public static final String ARG_IN_PIN = "newPin";
	
	/**
	* The JSON payload key identifier: must be same as 'newPin'.
	*/
	public static final String ARG_IN_NEWPINCONFIRM = "newPinConfirm";
			
	/**
	 * Create an instance of the function for unblocking PIN1.
	 */
	public ClientFunctionUnblockPin1() {
		super();
	}
	
	/**
	 * Create an instance of the function for unblocking PIN1.
	 */
	public ClientFunctionUnblockPin1(TelephonyServer root) {
		super(root);
	}

	
	/**
	 * Every path past payload parsing sends exactly one response, while a null or unreadable
	 * payload returns the error code without answering the client. The OK code is returned only
	 * when the unblock succeeds.
	 */
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String newPincode 			= null;
		String newPinConfirm 		= null;
		String pukCode 				= null;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionUnblockPin1::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} 
			// optString yields an empty string for a missing key, so absent codes reach the format
			// checks below as empty strings rather than null.
			newPincode 		= jsonin.optString(ARG_IN_PIN);
			pukCode 		= jsonin.optString(ARG_IN_PUK);
			
			//	Note: newPinConfirm is optional and defaults to newPin.
			newPinConfirm		= jsonin.optString(ARG_IN_NEWPINCONFIRM, newPincode);
		} catch (JSONException jex) {
			// Reached only if reading the payload throws; both branches just log and return the
			// error code without sending a response.
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionUnblockPin1::execute(): NULL payload!");				
			} else {
				log.logMessage(
						"ClientFunctionUnblockPin1::execute(): exception "  
						+ jex.toString()
						+ ", json string = "
						+ jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Verify the telephony layer and modem are ready
		if(!root.isTelephonyInitialized()) {
			//	Build and send error response
			String response = LbusResponder.getNewStandardResponseAsString(
					false, -1, "Telephony layer not ready");

			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;	
		}

		// The readiness checks run in this order, so an uninitialized layer answers -1 even if the
		// modem is also off, and neither failure reaches the code checks.
		if(!root.isTelephonyReady()){
			//	Build and send error response
			String response = LbusResponder.getNewStandardResponseAsString(
					false, 1, "Phone modem is off");

			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// PIN1 unblock is refused with code 103 on CDMA before any code is validated.
		if(root.isPlatformCDMA()) {
			String response = LbusResponder.getNewStandardResponse(
					false, 103, "Not supported by this network type").toString();
			//	Build and send error response
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		JSONObject responseObject = null;
		// Pre-filled with paramValid false and attached only to the mismatch response; the PUK
		// failure branches replace it with a fresh object holding attemptsRemaining.
		JSONObject extendedObject = new JSONObject();
		
		try {
			extendedObject.put("paramValid", false);
		} catch (JSONException jex) {
		}
		
		int pukAttemptsRemaining = 0;
		
		// Stays the error code unless the success branch below changes it.
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		
		// A malformed PUK gets the same code 2 and text as a wrong PUK reported by the SIM, but
		// without attemptsRemaining, because no SIM call has been made.
		if(!LowLevelTILGSMSIMSecurity.isPukFormatValid(pukCode)){
			responseObject = LbusResponder
					.getNewStandardResponse(false, 2,
							"Bad PUK code parameter (format) or incorrect PUK");
			String response = responseObject.toString();

			// Build and send error response
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if(!LowLevelTILGSMSIMSecurity.isPinFormatValid(newPincode)){
			//	Build and send error response
			String response = LbusResponder.getNewStandardResponseAsString(
					false, 3, "Bad (new) PIN code parameter (format)");
			root.getLbusResponder().sendResponse(lbusMsg, response);
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Example: newPin "1234" with no newPinConfirm takes "1234" as the confirmation and
		// passes, while "1234" with "4321" answers code 5.
		if(!newPincode.equals(newPinConfirm)) {
			responseObject = LbusResponder
					.getNewStandardResponse(false, 5,
							"New PIN and re-entered new PIN don't match.");
			try {
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {
			}

			root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		String response;
		// Reached only once both formats are valid and the new PINs match.
		LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn rCode = LowLevelTILGSMSIMSecurity.unblockPin1(pukCode, newPincode);

		// badpin and puklocked both answer code 2 with the remaining PUK attempts, and the count
		// comes from a separate PIN1 status query made after the unblock attempt.
		if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.badpin) {
			responseObject = LbusResponder.getNewStandardResponse(false, 2,
					"Bad PUK code parameter (format) or incorrect PUK");
			pukAttemptsRemaining = attemptsRemaining();
			try {
				extendedObject = new JSONObject();
				extendedObject.put("attemptsRemaining", pukAttemptsRemaining);
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {
			}
			response = responseObject.toString();
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.ipc_error) {
			response = LbusResponder.getNewStandardResponseAsString(false, 101,
					"General error");
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.puklocked) {
			responseObject = LbusResponder.getNewStandardResponse(false, 2,
					"Bad PUK code parameter (format) or incorrect PUK");
			pukAttemptsRemaining = attemptsRemaining();
			try {
				extendedObject = new JSONObject();
				extendedObject.put("attemptsRemaining", pukAttemptsRemaining);
				responseObject.put("extended", extendedObject);
			} catch (JSONException jex) {
			}
			response = responseObject.toString();
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.simlocked) {
			// A SIM lock is reported as code 4, apart from the PUK errors.
			response = LbusResponder.getNewStandardResponseAsString(false, 4,
					"SIMlock in effect");
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.success) {
			// Only success uses the plain true response and sets the OK return code.
			response = LbusResponder.getStandardTrueResponseAsString();
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.timeout) {
			response = LbusResponder.getNewStandardResponseAsString(false, 107,
					"Command timeout");
		} else {
			// Any result not matched above becomes code 101, the same answer as ipc_error.
			response = LbusResponder.getNewStandardResponseAsString(false, 101,
					"General error");
		}

		root.getLbusResponder().sendResponse(lbusMsg, response);

		return methodReturnCode;
	}


	/**
	 * Reads pukAttemptsRemaining from a fresh PIN1 status query; the returned status is
	 * dereferenced directly, so the query must return an object.
	 */
	private int attemptsRemaining() {
		LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
		return status.pukAttemptsRemaining;
	}

}
