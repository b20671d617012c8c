/*
 * Talks to the backup server on behalf of one service request: fetching restore item info, listing
 * devices and opting the device out of backup. Each server call reads its endpoint from the
 * preferences URL map under BKUP_WSJ. It builds a JSON body from the account token, device id and
 * schema version through getGotDataRequest and sends it through a new BackupTransport along with a
 * method name. Results go back through the ServiceMessage given to the constructor, except in
 * getRestoreItemInfo, which returns the parsed object. Opting out clears local backup records, the
 * scheduled job, the sync registration and config keys only after the server reply passes its
 * checks.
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

public class BackupInformation {

	private final DebugLogger logger = new DebugLogger(getClass());
	public BackupService mService;
	/**
	 * Key that selects the backup server endpoint from the preferences URL map.
	 */
	private final String JSON_MIG_URL = "BKUP_WSJ";
	private ServiceMessage mMessage;
	/**
	 * Service name unregistered from SyncService on opt-out.
	 */
	private final String BACKUP_SERVICE = "BACKUP_SERVICE";

	public BackupInformation(BackupService service, ServiceMessage msg){
		mService = service;
		mMessage = msg;	
	}

	/**
	 * Schema version included in every request body.
	 */
	private int getSchemaVersion() {
		return mService.getSchemaVersion();
	}

	/**
	 * Returns the OutAllRestoreItem object from the reply. It returns null when the reply is null
	 * or blank, is not JSON, or lacks that key.
	 */
	public JSONObject getRestoreItemInfo() {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);
		AccountToken at = mService.getAccountToken();
		String deviceid = mService.getDeviceID();
		int version = getSchemaVersion();
		String requestRestoreInfo = null;
		try {
			requestRestoreInfo = getGotDataRequest(at.alias, at.token, 
					deviceid, version);
		} catch(JSONException jse ) {
			logger.severe("Error:", jse);
		}
		BackupTransport transport = new BackupTransport();
		String response = transport.executeMethod( backupURL, requestRestoreInfo, 
				"getRestoreItemInfo");
		logger.info("Response----------------------------------"+ response);
		if (response == null || response.trim().equals("")) {
			return null;
		}
		JSONObject obj = null;
		try {
			obj = new JSONObject( response );
			JSONObject restoreObj = (JSONObject) obj.get("OutAllRestoreItem");
			return restoreObj;
		}
		catch (JSONException je) {
			logger.severe("Cannot retrieve the restore item info");
		}

		return null;
	}

	/**
	 * Checks run in order: device id, token, server reply, then local cleanup. Each failing check
	 * responds with its own error code and returns, so respondTrue is sent only after every step
	 * has succeeded.
	 */
	public void optOutofBackup() throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);
		AccountToken at = mService.getAccountToken();

		String deviceid = mService.getDeviceID();
		logger.info("Device id ="+deviceid);
		if ( deviceid == null) {
			mMessage.respondError("440", "Cannot read the deviceid");
			return ;
		}
		if ( at == null) {
			mMessage.respondError("431", "Invalid credentials. Opt out failed");
			return ;
		}
		String requestOptOutData = null;
		try {
			// A missing token is answered with error 431 above, before the request is built.
			logger.info("What is the value of account token " + 
					(at  == null ? "null" : at.alias));

			requestOptOutData = getGotDataRequest(at.alias, at.token, deviceid, 
					getSchemaVersion());
		}
		catch(JSONException jse ) {
			logger.severe("Error:", jse);
		}  

		logger.info("requestGotData ....... built=" + (requestOptOutData != null));
		BackupTransport transport = new BackupTransport();
		String response = transport.executeMethod( backupURL, requestOptOutData, 
				"optOutFromBackup");

		logger.info("response ....... "+ response);

		// A null reply is read as no data connection (432). An empty reply passes both checks
		// below and proceeds to cleanup.
		if ( response == null) {
			mMessage.respondError("432", "Data connection not available");
			return;
		}

		// A reply containing 4004 also restarts the first-use flow after the 431 response.
		if ( !response.trim().equals("") && response.contains("4004")) { // Invalid credentials
			mMessage.respondError("431", "Invalid credentials. Opt out failed");
			mService.launchFirstUseFlow();
			return;
		}
		// Any other error the server answers means it did not opt out, so nothing local is deleted.
		if ( response.contains("JSONException") ) {
			mMessage.respondError("425", "Cannot process OptOut");
			return;
		}

		// Local metadata and the scheduled job are removed first. If that fails, the sync
		// registration and config keys stay as they were.
		boolean result = deleteAllLocalBackupData();
		if(!result){
			mMessage.respondError("430", "Error deleting backup local settings");
			return;
		}

		result = optOutofSyncService();
		if(!result){
			mMessage.respondError("430", "Error deleting backup local settings");
			return;
		}
		// Clears the last backup time and the sync mod number and records OPTIN as "no", so later
		// reads through BackupConfigInfo see the opted-out state.
		mService.getConfigInfo().deleteConfig("LASTBACKUPTIME");
		mService.getConfigInfo().deleteConfig("LAST_SYNCMODNUMBER");
		mService.getConfigInfo().storeConfig("OPTIN", "no");		

		// Finally discards the serialized data files and clears the stored sync state before
		// answering true.
		DataCompressor.cleanupAllSerializedFiles();		
		SyncState state = new SyncState("PALMBRW", "");
		state.clearStateInfo();
		mMessage.respondTrue();
	}

	/**
	 * Sends the getDevices call and responds with the reply's OutAllDevices object as text. A
	 * null, non-JSON or malformed reply lands in the catch and is answered with 450.
	 */
	public void getDevices()throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);
		String requestGotData = null;
		AccountToken at = mService.getAccountToken();

		String deviceid = mService.getDeviceID();
		try {
			requestGotData = getGotDataRequest(at.alias, at.token, deviceid, getSchemaVersion());

		} catch (JSONException e) {
			logger.severe("Error:"+ e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");
		}
		logger.info("requestGotData ....... built=" + (requestGotData != null));
		try {
			BackupTransport transport = new BackupTransport();
			String response = transport.executeMethod(backupURL,
					requestGotData, "getDevices");

			String responseStr = getGotDataResponse(response);
			logger.info("Call to get the response " + responseStr);
			mMessage.respond(responseStr);
		}
		catch(Exception e ) { 
			logger.severe("Exception reading the messages..." +e.getMessage());
			logger.severe("migrateData:" + e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");
		}

	}


	/**
	 * Same flow as getDevices, but uses the extended request that carries clientversion and calls
	 * the getBackupDevicesEx method.
	 */
	public void getBackupDevices(int clientversion)throws LSException {
		Map<String, String> urls = mService.getPreferencesURL();
		String backupURL = urls.get(JSON_MIG_URL);
		String requestGotData = null;
		AccountToken at = mService.getAccountToken();

		String deviceid = mService.getDeviceID();
		try {
			requestGotData = getGotDataRequest(at.alias, at.token, deviceid, 
					getSchemaVersion(), clientversion);

		} catch (JSONException e) {
			logger.severe("Error:"+ e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");
		}
		logger.info("requestGotData ....... built=" + (requestGotData != null));
		try {
			BackupTransport transport = new BackupTransport();
			String response = transport.executeMethod(backupURL,
					requestGotData, "getBackupDevicesEx");

			String responseStr = getGotDataResponse(response);
			logger.info("Call to get the response " + responseStr);
			mMessage.respond(responseStr);
		}
		catch(Exception e ) { 
			logger.severe("Exception reading the messages..." +e.getMessage());
			logger.severe("migrateData:" + e.getMessage());
			mMessage.respondError("450", "Unable to query getDevices");
		}

	}


	/**
	 * Extended body under InMigrationDaoEx that adds clientVersion to the four fields of the
	 * shorter overload.
	 */
	private String getGotDataRequest(String username, String token, String deviceId, 
			int version, int clientversion) throws JSONException{
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("accountAlias", username);
		data.put("deviceID", deviceId);
		data.put("authToken", token );
		data.put("version", version);
		data.put("clientVersion", clientversion);
		request.put("InMigrationDaoEx", data);
		return request.toString();
	}


	/**
	 * Body under InMigrationDao with accountAlias, deviceID, authToken and version. Used by
	 * getRestoreItemInfo, optOutofBackup and getDevices.
	 */
	private String getGotDataRequest(String username, String token, String deviceId, 
			int version) throws JSONException{
		JSONObject request = new JSONObject();
		JSONObject data = new JSONObject();
		data.put("accountAlias", username);
		data.put("deviceID", deviceId);
		data.put("authToken", token );
		data.put("version", version);
		request.put("InMigrationDao", data);
		return request.toString();
	}

	/**
	 * Throws if the reply isn't JSON or has no OutAllDevices; both callers catch this and answer
	 * 450.
	 */
	private String getGotDataResponse(String responseIn) throws JSONException{

		JSONObject jObject = new JSONObject(responseIn);
		JSONObject value = (JSONObject) jObject.get("OutAllDevices");
		logger.info("DATA RESPONSE=" + value.toString());
		return value.toString();
	}

	/**
	 * Deletes every BackupFileMetaDataDetails row in one batch, then removes the scheduled backup
	 * job. On an ActiveRecordException it returns false, and the job removal is skipped if the
	 * batch failed.
	 */
	public boolean deleteAllLocalBackupData(){
		try{
			SqlFind<BackupFileMetaDataDetails> find  = Sql.all(BackupFileMetaDataDetails.class);
			List<BackupFileMetaDataDetails> details = ActiveRecord.find(find);
			Batch batch = new Batch();
			for(BackupFileMetaDataDetails remove : details){
				remove.delete(batch);
			}
			batch.execute();

			BackupTimeSlot timeSlot = new BackupTimeSlot(mService);
			timeSlot.removeScheduledJob();
			return true;
		}
		catch(ActiveRecordException are){}
		return false;
	}

	/**
	 * A failure whose trimmed message is exactly "Service does not exists" still counts as
	 * success, so an opt-out without a registration doesn't fail at this step.
	 */
	private boolean optOutofSyncService() {
		try{
			SyncService.unregister(Database.getDatabase(), BACKUP_SERVICE);
			return true;
		}catch(ActiveRecordException are) {
			if(are.getMessage().trim().equals("Service does not exists"))
				return true;
			logger.severe("Error in unregistering from sync service");
		}
		return false;
	}
}
