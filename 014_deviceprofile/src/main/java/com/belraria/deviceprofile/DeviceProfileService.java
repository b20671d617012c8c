package com.belraria.deviceprofile;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device profile on the bus (com.belraria.deviceprofile), as DeviceProfileUtil reads it.
 * The profile does not change while the VM runs, so a subscription gets its one reply.
 */
public class DeviceProfileService extends LunaServiceThread {

	public DeviceProfileService() {
		super();
	}

	/** {returnValue, deviceInfo:{deviceId, phoneNumber, carrier, ..., nduId, homeMcc, ...}} */
	public void getDeviceProfile(ServiceMessage msg) throws LSException, JSONException {
		// The whole profile as its own JSON text. Unlike the single fields below, there is no null
		// check here.
		msg.respond(DeviceProfileUtil.getDeviceProfile().toJSONString());
	}

	/** {returnValue, nduId} */
	public void getNduId(ServiceMessage msg) throws LSException, JSONException {
		String nduId = DeviceProfileUtil.getDeviceProfile().getNduId();
		// A null id is answered with an error code rather than a missing field.
		if (nduId == null) {
			msg.respondError("NDUID_UNAVAILABLE", "the device has no NDU id");
			return;
		}
		msg.respond(new JSONObject().put("returnValue", true).put("nduId", nduId).toString());
	}

	/** {returnValue, deviceId}, or {errorCode, errorText} when the device id cannot be read */
	public void getDeviceId(ServiceMessage msg) throws LSException, JSONException {
		String deviceId = DeviceProfileUtil.getDeviceProfile().getDeviceID();
		if (deviceId == null) {
			msg.respondError("DEVICEID_UNAVAILABLE", "the device id cannot be read");
			return;
		}
		msg.respond(new JSONObject().put("returnValue", true).put("deviceId", deviceId).toString());
	}
}
