/*
 * Reads the old, new and confirmation passwords from the bus payload, checks that the network is
 * ready and the input is usable, then asks the TIL to change the barring password and maps its
 * result code to a standard bus reply. Validation failures send a reply and return
 * HANDLE_METHOD_RETURN_ERROR; once the TIL has been asked, HANDLE_METHOD_RETURN_OK is returned
 * whatever the network answered.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "barringPasswordChange" bus call: changes the network's call barring password.
 */
public class ClientFunctionBarringPasswordChange extends AbstractClientFunction {
	public static final String cmdName = "barringPasswordChange";
	public static final String ARG_IN_OLDPASSWORD = "oldPassword";
	public static final String ARG_IN_NEWPASSWORD = "newPassword";
	public static final String ARG_IN_NEWPASSWORDCONFIRM = "newPasswordConfirm";

	public ClientFunctionBarringPasswordChange() {}
	public ClientFunctionBarringPasswordChange(final TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: oldPassword, newPassword, newPasswordConfirm (optional, defaults to newPassword)
	 * [out] json: standard response; wrong old password 2, confirmation mismatch 6
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String oldPassword = null;
		String newPassword = null;
		String newPasswordConfirm = null;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null == jsonin) {
				log.logMessage("ClientFunctionBarringPasswordChange::execute(): NULL payload!");
				// A missing payload is only logged; no reply is sent to the caller.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			oldPassword = jsonin.optString(ARG_IN_OLDPASSWORD);
			newPassword = jsonin.optString(ARG_IN_NEWPASSWORD);
			// Because the confirmation defaults to the new password, an omitted confirmation
			// always passes the match check below.
			newPasswordConfirm = jsonin.optString(ARG_IN_NEWPASSWORDCONFIRM, newPassword);
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionBarringPasswordChange::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// A non-null result is an error reply prepared by the server, and it is sent as it is.
		JSONObject response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// optString gives an empty string for a missing key, so an absent password lands here with
		// code 100.
		if (oldPassword.equals("") || newPassword.equals("")) {
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if (!newPassword.equals(newPasswordConfirm)) {
			response = LbusResponder.getNewStandardResponse(false, 6, "New password and re-entered new password don't match.");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc = LowLevelTILGSMServices.changeBarringPassword(oldPassword, newPassword);

		// AUTH_FAILURE means the old password was wrong (code 2); every other failure, including
		// BADPARAM, becomes 102.
		switch (rc) {
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		case AUTH_FAILURE:
			response = LbusResponder.getNewStandardResponse(false, 2, "Incorrect barring password");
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
