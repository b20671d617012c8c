/*
 * Reads a barring type and an optional bearer, checks network readiness, queries the TIL for that
 * barring program and sends a standard reply. On success the reply text is a JSON object holding
 * the type and whether it is enabled. Bad enum names get code 100, an FDN restriction gets 108 and
 * other network failures get 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "barringQuery" bus call: asks the network whether a GSM call barring program is
 * on.
 */
public class ClientFunctionBarringQuery extends AbstractClientFunction {
	public static final String cmdName = "barringQuery";
	public static final String ARG_IN_TYPE = "type";
	public static final String ARG_IN_BEARER = "bearer";
	public static final String RSP_TYPE = "type";
	public static final String RSP_ENABLED = "enabled";

	public ClientFunctionBarringQuery() {}
	public ClientFunctionBarringQuery(final TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: type (a LowLevelTILGSMServices.BarringType name), bearer (optional)
	 * [out] json: extended {type, enabled}
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String type = null;
		String bearer = null;
		boolean success = false;
		int ecode = 0;
		String etext = "";

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null == jsonin) {
				log.logMessage("ClientFunctionBarringQuery::execute(): NULL payload!");
				// No reply is sent for a missing payload; the call only logs and returns an error.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			type = jsonin.optString(ARG_IN_TYPE);
			bearer = jsonin.optString(ARG_IN_BEARER, LowLevelTILGSMServices.Bearer.defaultbearer.toString());
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionBarringQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc;
		try {
			// Enum valueOf throws IllegalArgumentException for an unknown name, including the
			// empty string that a missing type yields; e.g. type "incoming" fails while
			// "allincoming" matches.
			rc = LowLevelTILGSMServices.getCallBarring(LowLevelTILGSMServices.BarringType.valueOf(type),
					LowLevelTILGSMServices.Bearer.valueOf(bearer));
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "ClientFunctionBarringQuery: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Both ENABLED and DISABLED count as successful answers; the state itself is reported in
		// the extended JSON.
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

		if (success) {
			try {
				JSONObject jsonParams = new JSONObject();
				// The type is echoed exactly as the caller sent it, and valueOf has already shown
				// it to be a valid BarringType name.
				jsonParams.put(RSP_TYPE, type);
				jsonParams.put(RSP_ENABLED, rc == LowLevelReturnCode.ENABLED);
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionBarringQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}

		// On failure etext stays the error message and ecode the failure code; on success ecode
		// stays 0.
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
