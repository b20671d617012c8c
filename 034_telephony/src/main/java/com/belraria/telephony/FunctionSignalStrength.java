/*
 * Parses an RSSI integer, stores it on the server and sends {"eventSignal":{"value":rssi}} to
 * "signal" subscribers.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionSignalStrength extends AbstractFunction {

	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionSignalStrength");
		
		int rssi;
		// Any failure, including a missing first argument, returns an error and leaves the stored
		// value unchanged.
		try {
			rssi = Integer.parseInt(args[0]);
			// The value is stored before the event is built, so a later JSON error still leaves
			// the new value stored.
			root.setLastSignalStrengthValue(rssi);
		} catch (Exception e) {
			// Improper integer. Notification mismatch
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		String eventSignalJSON = null;
		try {
			eventSignalJSON = new JSONStringer().object().key("eventSignal").object().
			key("value").value(rssi).endObject().endObject().toString();
		} catch(JSONException jex) {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if (eventSignalJSON != null) {
			root.getLbusNotifier().sendNotificationToSubscribers("signal", eventSignalJSON );
		} else {
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	public FunctionSignalStrength () {super();}
	public FunctionSignalStrength (TelephonyServer root) {super(root);}

}
