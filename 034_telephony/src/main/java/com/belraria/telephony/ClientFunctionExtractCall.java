/*
 * Pulls one call out of an active conference so it becomes its own call. It first finds which of
 * the two phone lines holds the conference, then reads the call id from the payload. It validates
 * init state, radio, conference membership and whether the other line is empty before calling the
 * low-level extract. The result of the extract is mapped to either a standard true response or
 * code 101.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionExtractCall extends AbstractClientFunction {
	
	public static final String cmdName = "extract";
	
	public static final String ARG_IN_ID = "id";
	
	public ClientFunctionExtractCall() {}
	
	public ClientFunctionExtractCall(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		JSONObject Response = null;
		PhoneCallList lines[] = root.getPhoneLines();
		PhoneCallList activeConference = null;
		PhoneCallList otherLine = null;
		if (lines[0].isConferenceActive()) {
			activeConference = lines[0];
			otherLine = lines[1];
		} else if (lines[1].isConferenceActive()) {
			activeConference = lines[1];
			otherLine = lines[0];
		}
		
		
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		JSONObject response = null;
		int rc = 0;
		int callId = -1;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null) {
				// getInt throws when "id" is missing or not an integer, and the catch resets
				// callId to -1. A null payload also leaves it at -1, so an explicit id of -1 is
				// rejected the same way.
				callId = jsonin.getInt(ARG_IN_ID);
			}
		} catch (JSONException jex) {
			if (jsonin != null) {
				log.logMessage("ClientFunctionExtractCall::execute(): exception " + jex.toString() + " , json string = " + jsonin.toString());
			} else {
				log.logMessage("ClientFunctionExtractCall::execute(): exception " + jex.toString());
			}
			callId = -1;
		}
		
		if (callId == -1) {
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// INIT STATE AND PARAM VALIDITY CHECK
		if ((root.getInitState() == TelephonyServer.InitState.LSOFFLINE) || (root.getInitState() == TelephonyServer.InitState.TIL_OFF)) {
			// Both LSOFFLINE and TIL_OFF count as not ready and report -1; TIL_ON__RADIO_OFF
			// reports the modem-off code 1.
			Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		} else if (root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF) {
			Response = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
		} else if (activeConference == null) {
			Response = LbusResponder.getNewStandardResponse(false, 2, "No conferenced call with specified id");
		} else if (activeConference.get(callId) == null) {
			// The id must belong to the conference line. For example, id 5 on the other line fails
			// here with code 2.
			Response = LbusResponder.getNewStandardResponse(false, 2, "No conferenced call with specified id");
		} else if (! otherLine.isEmpty()) {
			Response = LbusResponder.getNewStandardResponse(false, 3, "Cannot extract more than 1 call");
		}
		
		// we are done with validation phase
		if (Response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
	
		// IF ALL CHECKS OUT OK, DO THE LOW LEVEL ACTION
		rc = LowLevelTILCallHandling.extract(callId);
		// Only a low-level return of 1 counts as failure; any other value is treated as success,
		// and rc is reused to hold the handler's return code.
		if (rc == 1) {
			Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} else {
			Response = LbusResponder.getStandardTrueResponse();
			rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		
		
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
		
		return rc;
	}
	

}
