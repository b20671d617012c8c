/*
 * Serves backup requests arriving as service messages. Each request builds a JSON body from the
 * account token, device id and schema version, and BackupTransport posts it to the URL stored
 * under the BKUP_WSJ preference key. Restore-item queries return the parsed OutAllRestoreItem
 * object, while the device queries answer the held message with the OutAllDevices object as text.
 * Opting out goes further: unless the server reports a failure, it deletes every local file
 * metadata record, unregisters from the sync service, clears stored backup settings, removes the
 * scheduled job and serialized files, and resets browser sync state.
 */
package com.belraria.backup.util;

import com.funambol.syncclient.spds.SyncState;
import com.belraria.accountservices.data.AccountToken;
import com.belraria.backup.BackupService;
import com.belraria.backup.data.BackupFileMetaDataDetails;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.util.DebugLogger;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *	Class to handle all the requests from devices information
 *	The functionality is as follows
 *	a. Opt-out from the backup service
 *	b. Get the list of restore items information
 *	c. Get the device information on which data is backed up
 *
 */
public class BackupInformation {
	public BackupService mService;

	private final DebugLogger logger = new DebugLogger(this.getClass());
	/**
	 * Preference key whose URL every server call in this class is posted to.
	 */
	private final String JSON_MIG_URL = "BKUP_WSJ";
	private ServiceMessage mMessage;
	/**
	 * Name of the sync service registration that optOutofSyncService removes.
	 */
	private final String BACKUP_SERVICE = "BACKUP_SERVICE";

	/**
	 * The message is answered by the opt-out and device methods, while getRestoreItemInfo returns
	 * its result instead.
	 */
	public BackupInformation(BackupService mService, ServiceMessage message) {
		this.mService = mService;
		this.mMessage = message;
	}

	private int getSchemaVersion() {
		return mService.getSchemaVersion();
	}

	/**
	 * Sends the four-field InMigrationDao body as the getRestoreItemInfo method. It returns the
	 * OutAllRestoreItem object from the reply, or null when the reply is null, blank, not JSON, or
	 * lacks that key.
	 */
	public JSONObject getRestoreItemInfo() {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);

		AccountToken accountToken = mService.getAccountToken();
		String deviceid = mService.getDeviceID();
		int version = getSchemaVersion();

		String requestRestoreInfo = null;
		try {
			requestRestoreInfo = getGotDataRequest(accountToken.alias,
					accountToken.token, deviceid, version);
		} catch (JSONException e) {
			logger.severe("Error:", e);
		}
		BackupTransport transport = new BackupTransport();
		String response = transport.executeMethod(backupURL,
				requestRestoreInfo, "getRestoreItemInfo");
		logger.info("Response----------------------------------" + response);

		if (response == null || response.trim().equals(""))
			return null;

		JSONObject obj = null;
		try {
			obj = new JSONObject(response);
			return (JSONObject) obj.get("OutAllRestoreItem");
		} catch (JSONException je) {
			logger.severe("Cannot retrieve the restore item info");
			return null;
		}

	}

	/**
	 * opt-out from the backup service and delete all the local backup database
	 * records
	 * 
	 * @throws LSException
	 */
	public void optOutofBackup() throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);

		AccountToken accountToken = mService.getAccountToken();
		String deviceid = mService.getDeviceID();
		logger.info("Device id ="+deviceid);
		// Without a device id no request is sent, and the caller gets error 440.
		if (deviceid == null)
		{
			mMessage.respondError("440", "Cannot read the deviceid");
			return;
		}
		String requestOptOutData = null;
		String response;

		try {
			logger.info("What is the value of account token "+(accountToken==null?"null":accountToken.alias));
			requestOptOutData = getGotDataRequest(accountToken.alias,
					accountToken.token, deviceid, getSchemaVersion());
		} catch (JSONException e) {
			logger.severe("Error:", e);
		}
		// the request carries the auth token, so only its presence is logged
		logger.info("requestGotData ....... " + (requestOptOutData == null ? "null" : "built"));

		BackupTransport transport = new BackupTransport();
		response = transport.executeMethod(backupURL, requestOptOutData,
				"optOutFromBackup");
		logger.info("response ....... " + response);

		// A null reply is treated as no connection and is checked before any local data is
		// touched.
		if (response == null) {
			mMessage.respondError("432", "Data connection not available");
			return;
		}
		
		// the server reports invalid credentials with 4004
		if (!response.trim().equals("") ) {
			// Invalid credentials also launch the first-use flow, and nothing local is deleted.
			if (response.contains("4004"))
			{
				mMessage.respondError("431", "Invalid credentials. Opt out failed");
				mService.launchFirstUseFlow();
				return ;			
			}
			// Any other error the server answers means it did not opt out, so local data is kept too.
			if (response.contains("JSONException"))
			{
				mMessage.respondError("425", "Cannot process OptOut");
				return ;
			}
		}
		
		// A blank reply, or one containing neither 4004 nor JSONException, counts as success.
		// Local records go first, then the sync registration; a failure in either answers 430 and
		// skips all remaining cleanup, including the config reset.
		boolean result = deleteAllLocalBackupData();
		if (!result) {
			mMessage.respondError("430", "Error deleting backup local settings");
			return;
		}

		result = optOutofSyncService();
		if (!result)
		{
			mMessage.respondError("430", "Error deleting backup local settings");
			return;
		}
		mService.getConfigInfo().deleteConfig("LASTBACKUPTIME");
		mService.getConfigInfo().deleteConfig("LAST_SYNCMODNUMBER");

		mService.getConfigInfo().storeConfig(mService.BACKUP_OPTIN, "no");
		
		BackupTimeSlot timeSlot = new BackupTimeSlot(mService);
		timeSlot.removeScheduledJob();
		DataCompressor.cleanupAllSerializedFiles();
		
		// Clears stored state for the PALMBRW sync source as the last cleanup step before
		// answering true.
		SyncState syncState = new SyncState ("PALMBRW", "");
		syncState.clearStateInfo();
		
		mMessage.respondTrue();

	}

	/**
	 * Posts the InMigrationDao body as getDevices and responds with the OutAllDevices object as a
	 * JSON string. Any exception while sending or parsing answers error 450.
	 */
	public void getDevices() throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);

		AccountToken accountToken = mService.getAccountToken();
		String deviceid = mService.getDeviceID();

		String requestGotData = null;
		try {
			requestGotData = getGotDataRequest(accountToken.alias,
					accountToken.token, deviceid, getSchemaVersion());
		} catch (JSONException e) {
			logger.severe("Error:" + e.getMessage());
			logger.severe("requestGotData ....... " + (requestGotData == null ? "null" : "built"));
			mMessage.respondError("450", "Unable to query getDevices");
		}
		logger.info("requestGotData ....... " + (requestGotData == null ? "null" : "built"));

		try {
			BackupTransport transport = new BackupTransport();
			String response = transport.executeMethod(backupURL, requestGotData,
					"getDevices");
			String responseStr = getGotDataResponse(response);
			logger.info("Call to get the response " + responseStr);
			mMessage.respond(responseStr);

		} catch (Exception e) {
			logger.severe("Exception reading the messages..." + e.getMessage());
			logger.severe("migrateData:" + e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");

		}

	}

	/**
	 * Works like getDevices but adds the client version in an InMigrationDaoEx body and calls
	 * getBackupDevicesEx on the server.
	 */
	public void getBackupDevices(int clientversion) throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);

		AccountToken accountToken = mService.getAccountToken();
		String deviceid = mService.getDeviceID();

		String requestGotData = null;
		try {
			requestGotData = getGotDataRequest(accountToken.alias, accountToken.token, deviceid, getSchemaVersion(), clientversion);
		} catch (JSONException e) {
			logger.severe("Error:" + e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");
		}
		logger.info("requestGotData ....... " + (requestGotData == null ? "null" : "built"));

		try {
			BackupTransport transport = new BackupTransport();
			String response = transport.executeMethod(backupURL, requestGotData,
					"getBackupDevicesEx");
			String responseStr = getGotDataResponse(response);
			logger.info("Call to get the response " + responseStr);
			mMessage.respond(responseStr);

		} catch (Exception e) {
			logger.severe("Exception reading the messages..." + e.getMessage());
			logger.severe("migrateData:" + e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");

		}

	}

	
	/**
	 * Produces
	 * {"InMigrationDaoEx":{"accountAlias":…,"deviceID":…,"authToken":…,"version":…,"clientVersion":…}};
	 * only the wrapper key and the extra clientVersion field differ from the four-argument form.
	 */
	private String getGotDataRequest(String username, String token,
			String deviceId, int version, int clientversion) throws JSONException {

		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("accountAlias", username);
		data.put("deviceID", deviceId);
		data.put("authToken", token);
		data.put("version", version);		
		data.put("clientVersion", clientversion);		
		request.put("InMigrationDaoEx", data);
		return request.toString();
	}

	/**
	 * Wraps alias, device id, token and schema version under InMigrationDao; used by the
	 * restore-item, opt-out and getDevices requests.
	 */
	private String getGotDataRequest(String username, String token,
			String deviceId, int version) throws JSONException {

		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("accountAlias", username);
		data.put("deviceID", deviceId);
		data.put("authToken", token);
		data.put("version", version);
		request.put("InMigrationDao", data);
		return request.toString();
	}

	/**
	 * Throws JSONException when the reply is not JSON or has no OutAllDevices key; both callers
	 * catch it and answer 450.
	 */
	private String getGotDataResponse(String responseIn) throws JSONException {

		JSONObject jObject = new JSONObject(responseIn);
		JSONObject value = (JSONObject) jObject.get("OutAllDevices");
		logger.info("DATA RESPONSE=" + value.toString());

		return value.toString();

	}

	/**
	 * Loads every BackupFileMetaDataDetails row and queues each delete in one batch, so the rows
	 * are removed together on execute. Any ActiveRecordException from the query or the batch turns
	 * into false.
	 */
	public boolean deleteAllLocalBackupData() {
		try {
			SqlFind<BackupFileMetaDataDetails> find = Sql
					.all(BackupFileMetaDataDetails.class);
			List<BackupFileMetaDataDetails> details = ActiveRecord.find(find);

			// perform method "delete()" on all active records found in the data
			// base
			Batch batch = new Batch();
			for (BackupFileMetaDataDetails file : details) {
				file.delete(batch);
			}
			// commit details in transaction
			batch.execute();
			return true;
		} catch (ActiveRecordException are) {
			return false;
		}

	}

	/**
	 * An exception whose trimmed message is exactly "Service does not exists" still counts as
	 * success; any other failure is logged and gives false.
	 */
	private boolean optOutofSyncService() {
		
		try {
			SyncService.unregister(Database.getDatabase(), BACKUP_SERVICE);
			return true;
		} catch (ActiveRecordException are) {
			if (are.getMessage().trim().equals("Service does not exists"))
				return true;
			logger.severe("Error in unregistering from sync service");
			return false;		
		}
	}
}
