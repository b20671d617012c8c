/*
 * Reads the enable flag and an optional bearer, checks network readiness, asks the TIL to turn
 * call waiting on or off for that bearer and sends a standard reply mapped from its result. A
 * missing enable or an unknown bearer gets code 100 and HANDLE_METHOD_RETURN_ERROR; after the TIL
 * call HANDLE_METHOD_RETURN_OK is returned whatever the network answered.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "callWaitingSet" bus call: turns GSM call waiting on or off in the network.
 */
public class ClientFunctionCallWaitingSet extends AbstractClientFunction {
	public static final String cmdName = "callWaitingSet";
	public static final String ARG_IN_ENABLE = "enable";
	public static final String ARG_IN_BEARER = "bearer";

	public ClientFunctionCallWaitingSet() {}
	public ClientFunctionCallWaitingSet(final TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: enable, bearer (optional, defaultbearer)
	 * [out] json: standard response
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		boolean enable = false;
		String bearer = null;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null == jsonin) {
				// A missing payload is only logged; no reply goes back.
				log.logMessage("ClientFunctionCallWaitingSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// enable must be present because optBoolean would read an absent key as false and turn
			// call waiting off; this check runs before the network readiness check.
			if (!jsonin.has(ARG_IN_ENABLE)) {
				root.getLbusResponder().sendResponse(lbusMsg,
						LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid").toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
			bearer = jsonin.optString(ARG_IN_BEARER, LowLevelTILGSMServices.Bearer.defaultbearer.toString());
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionCallWaitingSet::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc;
		try {
			// An unknown bearer name makes valueOf throw before the TIL is contacted.
			rc = LowLevelTILGSMServices.setCallWaiting(LowLevelTILGSMServices.Bearer.valueOf(bearer), enable);
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "ClientFunctionCallWaitingSet: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Any result other than SUCCESS or FDNRESTRICTED, including AUTH_FAILURE and BADPARAM,
		// becomes code 102.
		switch (rc) {
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		case FDNRESTRICTED:
			response = LbusResponder.getNewStandardResponse(false, 108, "FDN restricted. Operation not permitted.");
			break;
		default:
			response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
