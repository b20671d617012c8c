/*
 * Stores whether incoming caller-ID presentation should be restricted. The "restrict" flag is read
 * from the payload first, then the network-ready check runs. Only after that is the value handed
 * to the server and a success reply sent; no low-level service is queried.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle clipSet service calls.
 */
public class ClientFunctionClipSet extends AbstractClientFunction {
	public static final String cmdName="clipSet";
	public static final String ARG_IN_RESTRICT="restrict";
	
	public ClientFunctionClipSet(){}
	public ClientFunctionClipSet(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject response;
		JSONObject jsonin = null;
		boolean restrict = false;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			// A null payload returns an error without replying to the caller.
			if (null==jsonin) {
				log.logMessage("ClientFunctionClipSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optBoolean yields false when "restrict" is absent, so an empty object clears the
			// restriction.
			restrict = jsonin.optBoolean(ARG_IN_RESTRICT);
		} catch (JSONException jex) {
			if (null==jsonin) {
				log.logMessage("ClientFunctionClipSet::execute(): NULL payload!");
			} else {
				log.logMessage("ClientFunctionClipSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		/* reject the request while the network isn't ready */
		response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		root.setCallerIdPresentationRestricted(restrict);

		response = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
