/*
 * Handles the pdpSlotSet bus request by reading "slot" from the JSON payload and passing it to the
 * low-level CDMA layer as the active PDP slot. It then turns the returned code into a standard
 * reply. The payload is parsed before the telephony-initialized check, so a missing payload ends
 * the call with only a log line and no reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPdpSlotSet extends AbstractClientFunction {
	public static final String cmdName = "pdpSlotSet";
	
	// INPUT ARGS
	public static final String ARG_NAME_SLOT = "slot";
	
	public ClientFunctionPdpSlotSet() {
		super();
	}
	
	public ClientFunctionPdpSlotSet(TelephonyServer root) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
	    QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		int slot = 0;
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null ) {
				log.logMessage("ClientFunctionPdpSlotSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optInt yields 0 when "slot" is absent or not numeric, so a request with no slot
			// still goes on to set slot 0.
			slot = jsonin.optInt(ARG_NAME_SLOT);
		} catch (JSONException jex) {
			if ( jsonin == null ) log.logMessage("ClientFunctionPdpSlotSet::execute(): NULL payload!");
			else log.logMessage("ClientFunctionPdpSlotSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// A non-null result means telephony is not initialized; that prepared reply is sent and
		// the low-level call is skipped.
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if ( response != null ) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.setActivePdp(slot);
		// Each failure code maps to a fixed error code and text, for example BADCHECKSUM to 2 and
		// AUTH_FAILURE to 104. Codes not listed fall to 101, and a reply is always sent from here.
		switch ( rc ) {
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		case BADPARAM:
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			break;
		case BADCHECKSUM:
			response = LbusResponder.getNewStandardResponse(false, 2, "Akey and checksum are not correct");
			break;
		case AUTH_FAILURE:
			response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
			break;
		default:
			response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
