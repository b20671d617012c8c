/*
 * Sets the EVDO data mode named by the "mode" argument. The string must match an EvdoDataMode
 * constant exactly, because valueOf is case sensitive. The method checks the payload, then that
 * the radio is on, then the mode name, and only then calls the network layer. A carrier failure is
 * reported to the caller as code 102, yet the method still returns OK.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionEvdoDataModeSet extends AbstractClientFunction {
	
	public static final String cmdName = "evdoDataModeSet";
	
	public static final String ARG_IN_MODE = "mode";
	
	public ClientFunctionEvdoDataModeSet() {}
	
	public ClientFunctionEvdoDataModeSet(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String mode = null;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null) {
				log.logMessage("ClientFunctionEvdoDataModeSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			mode = jsonin.optString(ARG_IN_MODE);
		} catch (JSONException jex) {
			if (jsonin == null) {
				log.logMessage("ClientFunctionEvdoDataModeSet::execute(): NULL payload!");
			} else {
				log.logMessage("ClientFunctionEvdoDataModeSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if ((mode == null) || mode.equals("")) {
			// An empty or missing mode returns an error without sending a response; optString
			// gives "" for a missing key.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForRadioOn();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		LowLevelReturnCode rc;
		try {
			// valueOf throws IllegalArgumentException for any string that is not a constant name,
			// and that case is answered with code 100.
			rc = LowLevelTILNetwork.setEvdoDataMode(LowLevelTILNetwork.EvdoDataMode.valueOf(mode));
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionEvdoDataModeSet: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 
					100, 
					"One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		switch (rc) {
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
			default:
			{
				response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			}
			break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		// This line is reached for both SUCCESS and carrier failure, so the return value shows
		// only that a reply was sent.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
