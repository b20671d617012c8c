/*
 * Answers evdoDataModeQuery once the radio is on by asking the network layer for the current EVDO
 * data mode. On success the mode is returned as a JSON string in the text field of a standard
 * response. Any non-SUCCESS result becomes code 102.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionEvdoDataModeQuery extends AbstractClientFunction {
	
	public static final String cmdName = "evdoDataModeQuery";
	
	
	public static final String RSP_MODE = "mode";
	
	public ClientFunctionEvdoDataModeQuery() {}
	
	public ClientFunctionEvdoDataModeQuery(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		boolean success = false;
		int ecode = 0;
		String etext = "";
		
		// A non-null result is an already built radio-off error, which is sent back unchanged.
		JSONObject response = root.getJSONResponseForRadioOn();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		LowLevelTILNetwork.EvdoDataModePayload rc = LowLevelTILNetwork.getEvdoDataMode();
		switch (rc.rc) {
			case SUCCESS:
				success = true;
				break;
			default:
			{
				success = false;
				break;
			}
		}
		if (! success) {
			ecode = 102;
			etext = "Carrier network returned failure";
		} else {
			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_MODE, rc.mode.toString());
				// The mode travels as the serialized text of a {"mode": ...} object inside etext
				// with ecode 0, not as a nested JSON field.
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionEvdoDataModeQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
