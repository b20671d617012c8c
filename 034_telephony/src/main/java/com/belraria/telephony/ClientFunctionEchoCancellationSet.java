/*
 * Handles the echoCancellationSet request by reading an optional boolean "value" from the payload
 * and passing it to the server's Bluetooth profile setter, with 2 always as the first argument. It
 * then always replies with a standard true response and returns OK, even when the payload is
 * missing or unreadable.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionEchoCancellationSet extends AbstractClientFunction {

	public static final String cmdName = "echoCancellationSet";

	public ClientFunctionEchoCancellationSet() {}
	public ClientFunctionEchoCancellationSet(TelephonyServer root) {
		super(root);
	}

	public static final String ARG_NAME_SETTING = "value";

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;

		// parameter validation:
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin != null) {
				// A true "value" maps to 0. A false or absent "value" maps to 1, because
				// optBoolean returns false for a missing key.
				root.setBluetoothProfile(2, (jsonin.optBoolean(ARG_NAME_SETTING) ? 0 : 1));
			} else {
				log.logMessage("ClientFunctionEchoCancellationSet::execute(): NULL payload, defaulting to false");
				root.setBluetoothProfile(2, 0);
			}
		} catch (JSONException jex) {
			if (jsonin == null) {
				log.logMessage("ClientFunctionDtmfDurationSet::execute(): NULL payload, defaulting to false");
			} else {
				log.logMessage("ClientFunctionDtmfDurationSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
				log.logMessage("ClientFunctionDtmfDurationSet::execute(): defaulting to false");
			}
			// Any JSON failure passes 0, the same value the null-payload branch uses, and the
			// success reply is still sent.
			root.setBluetoothProfile(2, 0);
		}

		JSONObject response = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;

	}

}
