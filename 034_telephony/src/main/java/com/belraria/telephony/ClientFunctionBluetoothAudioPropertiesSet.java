package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles "bluetoothAudioPropertiesSet": stores the audio profile (superclass, subclass) used
 * when the call audio moves to Bluetooth (see AudioDRelayNotification). No TIL command is sent.
 */
public class ClientFunctionBluetoothAudioPropertiesSet extends AbstractClientFunction {
	public static final String cmdName = "bluetoothAudioPropertiesSet";

	public ClientFunctionBluetoothAudioPropertiesSet() {}
	public ClientFunctionBluetoothAudioPropertiesSet(TelephonyServer root) {
		super(root);
	}

	/*
	 * [in]  json: superclass, subclass (each keeps its current value when absent)
	 * [out] json: standard response
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		// profile[0] is the superclass and profile[1] the subclass. Each field missing from the
		// payload keeps its current value, so a partial payload changes only the given field.
		int[] profile = root.getBluetoothProfile();

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null) {
				log.logMessage("ClientFunctionBluetoothAudioPropertiesSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optInt also falls back to the current value when the field is present but not
			// numeric.
			root.setBluetoothProfile(jsonin.optInt(ClientFunctionAudioProfileSet.ARG_IN_SUPERCLASS, profile[0]),
					jsonin.optInt(ClientFunctionAudioProfileSet.ARG_IN_SUBCLASS, profile[1]));
		} catch (JSONException jex) {
			log.logMessage("ClientFunctionBluetoothAudioPropertiesSet::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// No network readiness check applies here; the reply is always success once the values are
		// stored.
		JSONObject response = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
