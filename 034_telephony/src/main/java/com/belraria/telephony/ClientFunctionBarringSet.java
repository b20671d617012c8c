/*
 * Reads the barring type, enable flag, password and optional bearer, checks network readiness and
 * the input, then asks the TIL to set the barring program and sends a standard reply mapped from
 * its result. Input errors get code 100 and return HANDLE_METHOD_RETURN_ERROR; after the TIL call
 * the method returns HANDLE_METHOD_RETURN_OK whatever the network answered.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "barringSet" bus call: turns a GSM call barring program on or off, which the
 * network allows only with the barring password.
 */
public class ClientFunctionBarringSet extends AbstractClientFunction {
	public static final String cmdName = "barringSet";
	public static final String ARG_IN_TYPE = "type";
	public static final String ARG_IN_ENABLE = "enable";
	public static final String ARG_IN_PASSWORD = "password";
	public static final String ARG_IN_BEARER = "bearer";

	public ClientFunctionBarringSet() {}
	public ClientFunctionBarringSet(final TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: type (a LowLevelTILGSMServices.BarringType name), enable, password,
	 *             bearer (optional, defaultbearer)
	 * [out] json: standard response; a wrong password gives errorCode 2
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String type = null;
		boolean enable = false;
		String password = null;
		String bearer = null;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null == jsonin) {
				log.logMessage("ClientFunctionBarringSet::execute(): NULL payload!");
				// Without a payload nothing is sent back; the error is only logged.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			type = jsonin.optString(ARG_IN_TYPE);
			// optBoolean yields false when enable is absent, so such a request disables the
			// program.
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
			password = jsonin.optString(ARG_IN_PASSWORD);
			bearer = jsonin.optString(ARG_IN_BEARER, LowLevelTILGSMServices.Bearer.defaultbearer.toString());
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionBarringSet::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc;
		try {
			// An empty password is thrown as IllegalArgumentException so that it shares the code
			// 100 reply with unknown type or bearer names.
			if (password.equals("")) {
				throw new IllegalArgumentException("no password");
			}
			rc = LowLevelTILGSMServices.setCallBarring(LowLevelTILGSMServices.BarringType.valueOf(type),
					LowLevelTILGSMServices.Bearer.valueOf(bearer), enable, password);
		} catch (IllegalArgumentException e) {
			log.logMessage(Level.SEVERE, "ClientFunctionBarringSet: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		switch (rc) {
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		// The TIL reports a wrong barring password as authfailed, which maps to AUTH_FAILURE and
		// is reported as code 2.
		case AUTH_FAILURE:
			response = LbusResponder.getNewStandardResponse(false, 2, "Incorrect barring password");
			break;
		case FDNRESTRICTED:
			response = LbusResponder.getNewStandardResponse(false, 108, "FDN restricted. Operation not permitted.");
			break;
		// BADPARAM and GENERAL_FAILURE both end here as code 102.
		default:
			response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
