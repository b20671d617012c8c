package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Parses the RSSI from the first arg, records it, and notifies "signal" subscribers.
 */
public class FunctionSignalStrength extends AbstractFunction {

	@Override
	public int execute(String command, String[] args) {
		QNDLogger log = TelephonyServer.getLog();
		log.logMessage("I am a FunctionSignalStrength");
		
		int rssi;
		try {
			// A missing or non-integer arg returns 11 before the stored value is changed.
			rssi = Integer.parseInt(args[0]);
			root.setLastSignalStrengthValue(rssi);
		} catch (Exception e) {
			// Improper integer. Notification mismatch
			return 11;
		}
		
		String eventSignalJSON = null;
		try {
			eventSignalJSON = new JSONStringer().object().key("eventSignal").object().
			key("value").value(rssi).endObject().endObject().toString();
		} catch(JSONException jex) {
			return 11;
		}
		if (eventSignalJSON != null) {
			root.getLbusNotifier().sendNotificationToSubscribers("signal", eventSignalJSON );
		} else {
			return 11;
		}
		return 10;
	}

	public FunctionSignalStrength () {super();}
	public FunctionSignalStrength (TelephonyServer root) {super(root);}

}
