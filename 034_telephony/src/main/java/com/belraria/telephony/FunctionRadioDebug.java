/*
 * Parses a bracketed list of "key=value" pairs into an "extended" JSON object and sends it to
 * "radiodebug" subscribers inside a standard response marked as subscribed.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionRadioDebug extends AbstractFunction {

	public FunctionRadioDebug() {
		super();
	}
	
	public FunctionRadioDebug(TelephonyServer root) {
		super(root);
	}
	
	public static final int ARG_INFO = 0;
	
	@Override
	public int execute(String in_command, String[] in_args) {
		TelephonyServer.getLog().logMessage(Level.FINEST, "FunctionRadioDebug: execute: begin");
		
		// "[a=1, b=2]" becomes the tokens "a=1" and "b=2".
		String[] tokens = in_args[ARG_INFO].substring(1, in_args[ARG_INFO].length() - 1).split(", ");
		JSONObject extendedFields = new JSONObject();
		JSONObject response = LbusResponder.getNewStandardResponse(true, 0, "");
		
		try {
			response.put("subscribed", true);
			for (String keyval : tokens) {
				// "a=b=c" keeps only "a" and "b"; a repeated key replaces the earlier value, as
				// JSONObject.put does.
				String[] keyvalue = keyval.split("=");
				if (keyvalue.length >= 2) {
					extendedFields.put(keyvalue[0], keyvalue[1]);
				} else {
					TelephonyServer.getLog().logMessage("FunctionRadioDebug::execute(): invalid keyvalue pair: " + keyval);
				}
			}
			response.put("extended", extendedFields);
		} catch (JSONException jex) {
			TelephonyServer.getLog().logMessage("FunctionRadioDebug::execute(): exception " + jex.toString());
			// On a JSON error nothing is sent.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if (response != null) {
			root.getLbusNotifier().sendNotificationToSubscribers("radiodebug", response);
		}
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
