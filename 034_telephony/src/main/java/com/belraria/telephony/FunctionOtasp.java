/*
 * Wraps the status argument as {"eventOtasp":{"status":...}} and sends it to "otasp" subscribers,
 * passing the status text through whatever its value.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionOtasp extends AbstractFunction {
	public static final int ARG_MIN = 1;
	public static final int ARG_STATUS = 0;
	
	public static final String STATUS_SUCCESS = "programmingsucceeded";
	public static final String STATUS_FAILED = "programmingfailed";

	public static final int OTASP_TONE = 31;

	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage(Level.FINEST, "FunctionOtasp::execute()");
		
		// Null or empty arguments return an error before anything is sent.
		if (args == null || args.length < ARG_MIN) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionUssd: unexpected number of arguments");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		String OTASP_SUBCATEGORY_NAME = "otasp";
		String eventOtaspJSON = null;
		try {
			eventOtaspJSON = new JSONStringer().object().key("eventOtasp").object().
			   key("status").value(args[ARG_STATUS]).endObject().endObject().toString();
		} catch(JSONException jex) {
			// A JSON build failure returns an error and sends nothing.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// no extra action is taken for either status
		if (args[ARG_STATUS].equals(STATUS_SUCCESS)) {
		} else if (args[ARG_STATUS].equals(STATUS_FAILED)) {
		}
		if (eventOtaspJSON != null) {
			root.getLbusNotifier().sendNotificationToSubscribers(OTASP_SUBCATEGORY_NAME, eventOtaspJSON );
		}
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
