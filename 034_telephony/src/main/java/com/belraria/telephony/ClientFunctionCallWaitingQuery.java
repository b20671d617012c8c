/*
 * Reads an optional bearer, checks network readiness, queries the TIL for call waiting on that
 * bearer and sends a standard reply. On success the reply text is a JSON object holding enabled.
 * An unknown bearer gets code 100, an FDN restriction gets 108 and other network failures get 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "callWaitingQuery" bus call: asks the network whether GSM call waiting is on.
 */
public class ClientFunctionCallWaitingQuery extends AbstractClientFunction {
	public static final String cmdName = "callWaitingQuery";
	public static final String ARG_IN_BEARER = "bearer";
	public static final String RSP_ENABLED = "enabled";

	public ClientFunctionCallWaitingQuery() {}
	public ClientFunctionCallWaitingQuery(final TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: bearer (optional, defaultbearer)
	 * [out] json: extended {enabled}
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		// Preset to the default bearer, so a request with no payload or without a bearer still
		// queries defaultbearer.
		String bearer = LowLevelTILGSMServices.Bearer.defaultbearer.toString();
		boolean success = false;
		int ecode = 0;
		String etext = "";

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			// A missing payload is not an error here; the preset bearer is used.
			if (null != jsonin) {
				bearer = jsonin.optString(ARG_IN_BEARER, bearer);
			}
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionCallWaitingQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc;
		try {
			// Bearer.valueOf throws IllegalArgumentException for a name that is not a Bearer
			// constant, e.g. "video", and that is answered with code 100.
			rc = LowLevelTILGSMServices.getCallWaiting(LowLevelTILGSMServices.Bearer.valueOf(bearer));
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "ClientFunctionCallWaitingQuery: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		switch (rc) {
		case ENABLED:
		case DISABLED:
			success = true;
			break;
		case FDNRESTRICTED:
			ecode = 108;
			etext = "FDN restricted. Operation not permitted.";
			break;
		default:
			ecode = 102;
			etext = "Carrier network returned failure";
			break;
		}

		// Only ENABLED and DISABLED reach this block; e.g. ENABLED produces the text
		// {"enabled":true} with ecode 0.
		if (success) {
			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_ENABLED, rc == LowLevelReturnCode.ENABLED);
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionCallWaitingQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}

		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		// OK is returned after any TIL answer, since the reply itself carries the failure codes.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
