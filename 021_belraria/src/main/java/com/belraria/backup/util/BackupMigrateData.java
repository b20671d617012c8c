/*
 * Handles a request to move backup data from another device onto this one. The constructor keeps
 * the service and the incoming message. migrateData then reads the source device id from the
 * message payload and checks it against this device and the account token. It posts a JSON migrate
 * request through BackupTransport to the URL stored under BKUP_WSJ. Each failure path answers the
 * message with an error code before returning false; success answers with a completion status.
 */
package com.belraria.backup.util;

import com.belraria.accountservices.data.AccountToken;
import com.belraria.backup.BackupService;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.DebugLogger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupMigrateData {
	private final DebugLogger logger = new DebugLogger(getClass());
	public BackupService mService;
	private ServiceMessage mMessage;
	/**
	 * Key that selects the endpoint from the service's preferences URL map.
	 */
	private final String JSON_MIG_URL = "BKUP_WSJ";
 
	public BackupMigrateData(BackupService service, ServiceMessage msg) {
		mService = service;
		mMessage = msg;	
	}
 
	public boolean migrateData() throws LSException {

		JSONObject msgParams = null;
		try {
			msgParams = mMessage.getJSONPayload();
			String fromDeviceId = msgParams.optString("deviceID");
 			String deviceid = mService.getDeviceID();
			// optString yields an empty string, not null, when deviceID is missing, so an absent
			// field is rejected here only if it equals this device's id. Migrating a device onto
			// itself is refused with 426.
			if(fromDeviceId == null || deviceid == null || fromDeviceId.equals(deviceid)) {
				logger.severe("migrateData:invalid migration parameters");
				mMessage.respondError("426", "invalid migration parameters");
				return false;
			}

			AccountToken accountToken = mService.getAccountToken();
			if(accountToken == null) {
				logger.severe("migrateData:invalid token");
				mMessage.respondError("427", "Not authenticated");
				return false;
			}

			Map<String, String> urls = mService.getPreferencesURL();
			String backupURL = urls.get(JSON_MIG_URL);
			String requestMigrateData = getMigrateDataRequest(accountToken.alias,
					accountToken.token, fromDeviceId, deviceid);

			logger.info("request migrate data ---> from "+ fromDeviceId + " to " + deviceid);
			BackupTransport transport = new BackupTransport();
			String response = transport.executeMethod( backupURL, 
					requestMigrateData, "migrateDataOne");
			logger.info("Response for migrate data is "+ response);
			// A null or empty reply is treated as a failed call and answered with 425.
			if ( response == null || response.equals("")) {
				mMessage.respondError("425", "Migrate Data Failed");
				return false;
			}

			// Any reply whose text contains "Exception" counts as a server error. Its
			// JSONException object supplies the errorCodes and message passed back to the caller.
			// If that object can't be read, a generic 425 is sent instead.
			if ( response.contains("Exception") )	{ // migrate failed
				try {
					logger.info("Response from server "+ response);
					JSONObject jo = new JSONObject(response);
					JSONObject object = jo.getJSONObject("JSONException");

					String error = object.getString("errorCodes");
					String value = object.getString("message");
					mMessage.respondError(error, value);
				}
				catch (Exception ex) {
					logger.severe("Error in parsing the error object", ex);
					mMessage.respondError("425", "Migrate Data Failed");
				}	
				return false;
			}
			// Reached only when the reply is non-empty and contains no "Exception" substring.
			mMessage.respond("{\"STATUS\":\"migrationComplete\"}");

		} catch(JSONException je) {
			logger.severe("migrateData:"+je);
			mMessage.respondError("425", "Migrate Data Failed");
			return false;
		}
		return true;
	}

	/**
	 * Builds a body of the form
	 * {"InMigrateData":{"accountAlias":...,"authToken":...,"oldDeviceID":...,"newDeviceID":...}},
	 * nesting the four fields under one request key.
	 */
	private String getMigrateDataRequest(String username, String token, 
			String fromDeviceId, String toDeviceId) 
			throws JSONException{
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("accountAlias", username);
		data.put("authToken",token );
		data.put("oldDeviceID", fromDeviceId );
		data.put("newDeviceID",toDeviceId );

		request.put("InMigrateData", data);
		return request.toString();
	}

}
