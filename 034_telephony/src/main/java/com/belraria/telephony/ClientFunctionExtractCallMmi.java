package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/*
* Extracts a participant from the active conference call for MMI (CHLD) handling.
*
* The "id" argument is the n-th order index (0, 1, 2, 3 etc) of the call rather than its call id,
* so it is translated into the TIL call id before the extract is performed.
*/
public class ClientFunctionExtractCallMmi extends AbstractClientFunction {

	/**
	 * Unlike "extract", the id here is translated through getNthOrderCall before the conference
	 * membership check.
	 */
	public static final String cmdName = "extractMmi";

	public static final String ARG_IN_ID = "id";

	public ClientFunctionExtractCallMmi() {}

	public ClientFunctionExtractCallMmi(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();

		log.logMessage(Level.FINEST, "extractMMI::execute(): running");
		JSONObject Response = null;
		PhoneCallList lines[] = root.getPhoneLines();
		PhoneCallList activeConference = null;
		PhoneCallList otherLine = null;
		// Same line selection as "extract": line 0 is preferred when both lines show a conference.
		if (lines[0].isConferenceActive()) {
			log.logMessage(Level.FINEST, "extractMMI::execute(): line 0 has cofo");
			activeConference = lines[0];
			otherLine = lines[1];
		} else if (lines[1].isConferenceActive()) {
			log.logMessage(Level.FINEST, "extractMMI::execute(): line 1 has cofo");
			activeConference = lines[1];
			otherLine = lines[0];
		}


		JSONObject jsonin = null;
		JSONObject response = null;
		int rc = 0;
		int callId = -1;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null) {
				// The n-th order index arrives as "id"; parse failures and a null payload both
				// fall back to -1.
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

		// -1 is the "not supplied" marker, so index -1 cannot be requested.
		if (callId == -1) {
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// INIT STATE AND PARAM VALIDITY CHECK
		if ((root.getInitState() == TelephonyServer.InitState.LSOFFLINE) || (root.getInitState() == TelephonyServer.InitState.TIL_OFF)) {
			Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		} else if (root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF) {
			Response = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
		} else if (activeConference == null) {
			Response = LbusResponder.getNewStandardResponse(false, 2, "No conferenced call with specified id");
		} else if (! otherLine.isEmpty()) {
			Response = LbusResponder.getNewStandardResponse(false, 3, "Cannot extract more than 1 call");
		}

		// we are done with validation phase
		if (Response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}


		// translate the n-th order index into the TIL call id and make sure it belongs to the active conference
		PhoneCall call = root.getNthOrderCall(callId);
		if (call == null) {
			Response = LbusResponder.getNewStandardResponse(false, 2, "No conferenced call with specified id");
		} else {
			// callId is reused so the low level extract below receives the TIL id, not the index.
			callId = call.getTilCallId();
			if (activeConference.get(callId) == null) {
				Response = LbusResponder.getNewStandardResponse(false, 2, "No conferenced call with specified id");
			}
		}

		// we are done with validation phase
		if (Response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// IF ALL CHECKS OUT OK, DO THE LOW LEVEL ACTION
		rc = LowLevelTILCallHandling.extract(callId);
		// As in "extract", only 1 means failure; any other return is treated as success.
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
