/*
 * Ends emergency mode through the low-level call layer once the network is ready. It answers the
 * request with success when the call returns SUCCESS and with code 102 for any other return code.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class ClientFunctionEmergencyModeEnd extends AbstractClientFunction {
	
	public static final String cmdName = "emergencyModeEnd";

	
	public ClientFunctionEmergencyModeEnd() {}
	
	public ClientFunctionEmergencyModeEnd(TelephonyServer root) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		// A non-null result is a ready-made error reply. It is sent as is, and the low-level call
		// is skipped.
		JSONObject response = root.getJSONResponseForNetworkReady();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// Every non-SUCCESS code falls to default, so the caller sees only code 102 and never the
		// specific low-level reason.
		LowLevelReturnCode rc = LowLevelTILCallHandling.endEmergencyMode();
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
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
