/*
 * Answers the pdpSlotQuery bus request by reading the active PDP slot from the low-level CDMA
 * layer and replying with it under "slot". A radio-state check runs first and, if it yields a
 * reply, that reply is sent in place of the query.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPdpSlotQuery extends AbstractClientFunction {
	public static String cmdName = "pdpSlotQuery";
	
	// json output params
	public static String RSP_SLOT = "slot";
	
	public ClientFunctionPdpSlotQuery() {
		super();
	}
	
	public ClientFunctionPdpSlotQuery(TelephonyServer root) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		// A non-null result is already a finished error reply, so it is sent unchanged and the
		// low-level layer is never queried.
		JSONObject response = root.getJSONResponseForRadioOn();
		if ( response != null ) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		else {
			response = LbusResponder.getNewStandardResponse(true, 0);
		}
		
		// Only SUCCESS adds the slot; any other status is logged and the method returns the error
		// code with no reply sent from this branch.
		LowLevelTILCDMAProgramming.PdpSlot rsp = LowLevelTILCDMAProgramming.getActivePdp();
		if ( rsp.status != LowLevelReturnCode.SUCCESS ) {
			log.logMessage("ClientFunctionPdpSlotQuery::execute(): TIL query returned error: " + rsp.status.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} else {
			try {
				response.put(RSP_SLOT, rsp.slot);
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionPdpSlotQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
}
