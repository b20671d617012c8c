/*
 * Handles a request to unblock the SIM PIN2 with its PUK2 and set a new PIN2. It follows the same
 * path as the PIN1 unblock but reads the puk2 and newPin2 keys, has no CDMA check, and writes
 * error-level logs on most failure paths and on every low-level result. execute parses the
 * payload, checks that telephony is initialized and the modem ready, validates the PUK2 and new
 * PIN2 formats and their confirmation, then calls the low-level PIN2 unblock. The result becomes a
 * standard LunaBus response. After a wrong or locked PUK2, attemptsRemaining adds the remaining
 * PUK2 tries from a PIN2 status query.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This subclass of AbstractClientFunction implements the 'pin2Reset'
 * LunaBus method.  It is called when the server receives a PIN2 unblock request.
 */

public class ClientFunctionUnblockPin2 extends AbstractClientFunction {
	
	/**
	* The LunaBus pin2Reset 'msgid'.
	*/
	public static final String cmdName = "pin2Reset";

	/**
	* The JSON payload key identifier: Unblock PUK code.
	*/
	public static final String ARG_IN_PUK = "puk2";
	
	/**
	* The JSON payload key identifier: new PIN.
	*/
	public static final String ARG_IN_PIN = "newPin2";
	
	/**
	* The JSON payload key identifier: must be same as 'newPin2'.
	*/
	public static final String ARG_IN_NEWPINCONFIRM = "newPinConfirm";
			
	/**
	 * Create an instance of the function for unblocking PIN2.
	 */
	public ClientFunctionUnblockPin2() {
		super();
	}
	
	/**
	 * Create an instance of the function for unblocking PIN2.
	 */
	public ClientFunctionUnblockPin2(TelephonyServer root) {
		super(root);
	}

	
	/**
	 * Every path past payload parsing sends exactly one response, while a null or unreadable
	 * payload returns the error code with no response. The OK code is returned only on success.
	 */
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String newPincode 			= null;
		String pukCode 				= null;
		String newPinConfirm 		= null;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionUnblockPin2::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} 
			// optString gives an empty string for a missing key, so a request without newPin2 or
			// puk2 reaches the format checks with empty strings rather than null.
			newPincode 			= jsonin.optString(ARG_IN_PIN);
			pukCode 			= jsonin.optString(ARG_IN_PUK);
			
			//	Note: newPinConfirm is optional and defaults to newPin2.
			newPinConfirm		= jsonin.optString(ARG_IN_NEWPINCONFIRM, newPincode);

		} catch (JSONException jex) {
			// Reached only if reading the payload throws; both branches log and return the error
			// code without answering the client.
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionUnblockPin2::execute(): NULL payload!");				
			} else {
				log.logMessage(
						"ClientFunctionUnblockPin2::execute(): exception "  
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

			// The uninitialized check comes before the modem check, so in that state the client
			// gets -1 whether or not the modem is on.
			root.getLbusResponder().sendResponse(lbusMsg, response);
			log.logErrorMessage("ClientFunctionUnblockPin2::execute(): Telephony not initialized");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;	
		}

		if(!root.isTelephonyReady()){
			//	Build and send error response
			String response = LbusResponder.getNewStandardResponseAsString(
					false, 1, "Phone modem is off");

			root.getLbusResponder().sendResponse(lbusMsg, response);
			log.logErrorMessage("ClientFunctionUnblockPin2::execute(): Phone is off");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		JSONObject responseObject = null;
		// Stays null unless a PUK failure branch below creates it.
		JSONObject extendedObject = null;
		
		int pukAttemptsRemaining = 0;
		
		// Remains the error code unless the low-level unblock reports success.
		int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		
		// Format checks are reached only with the modem ready. A malformed PUK2 gets code 2 like a
		// wrong one, but without attemptsRemaining, because the SIM is never asked.
		if(!LowLevelTILGSMSIMSecurity.isPukFormatValid(pukCode)){
			responseObject = LbusResponder
					.getNewStandardResponse(false, 2,
							"Bad PUK code parameter (format) or incorrect PUK");
			String response = responseObject.toString();

			// Build and send error response
			root.getLbusResponder().sendResponse(lbusMsg, response);
			log.logErrorMessage("ClientFunctionUnblockPin2::execute(): PUK2 format invalid");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// A malformed new PIN2 answers code 3 before the confirmation is compared.
		if(!LowLevelTILGSMSIMSecurity.isPinFormatValid(newPincode)){
			//	Build and send error response
			String response = LbusResponder.getNewStandardResponseAsString(
					false, 3, "Bad (new) PIN code parameter (format)");
			root.getLbusResponder().sendResponse(lbusMsg, response);
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): PIN2 (new code) format invalid");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Example: newPin2 "5678" with no newPinConfirm takes "5678" as the confirmation and
		// passes, while newPinConfirm "8765" answers code 5. The confirmation key is
		// "newPinConfirm", the same key the PIN1 request uses. This branch sends its response
		// without logging.
		if (!newPincode.equals(newPinConfirm)) {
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
		// The PUK2 and new PIN2 reach the low-level unblock only after every check above has
		// passed.
		LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn rCode = LowLevelTILGSMSIMSecurity.unblockPin2(pukCode, newPincode);

		// badpin and puklocked answer with the same code 2 and text, and both add
		// attemptsRemaining from a separate PIN2 status query made after the unblock; only the log
		// line tells them apart.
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
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: PUK2 incorrect");
			response = responseObject.toString();
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.ipc_error) {
			response = LbusResponder.getNewStandardResponseAsString(false, 101,
					"General error");
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: IPC error");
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
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: PUK locked");
			response = responseObject.toString();
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.simlocked) {
			// A SIM lock is reported as code 4, distinct from the PUK errors.
			response = LbusResponder.getNewStandardResponseAsString(false, 4,
					"SIMlock in effect");
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: SIM locked");
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.success) {
			response = LbusResponder.getStandardTrueResponseAsString();
			// The success result is logged at error level too, like every other low-level outcome
			// here.
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: <SUCCESS>");
			methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		} else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecUnblockPinReturn.timeout) {
			response = LbusResponder.getNewStandardResponseAsString(false, 107,
					"Command timeout");
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: Timeout");
		} else {
			// Any result not matched above falls back to 101, the same code as ipc_error, and only
			// the log message distinguishes the two.
			response = LbusResponder.getNewStandardResponseAsString(false, 101,
					"General error");
			log.logErrorMessage(
					"ClientFunctionUnblockPin2::execute(): TIL Return: Unknown error condition");
		}

		// A single send covers all low-level outcomes, since each branch above only builds the
		// response string.
		root.getLbusResponder().sendResponse(lbusMsg, response);

		return methodReturnCode;
	}


	/**
	 * Reads pukAttemptsRemaining from a new PIN2 status query; the returned status is dereferenced
	 * directly, so the query must return an object.
	 */
	private int attemptsRemaining() {
		LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
		return status.pukAttemptsRemaining;
	}

}
