/*
 * Runs a bus service that queues requests (opt-out, device list, schedule, migration, start/resume
 * backup and restore) and runs them one at a time. Each public request method wraps its message in
 * a Request, appends it to operationQueue and calls processQueueIfReady, which makes the head
 * currentOperation only when no request is active. That request then moves through an asynchronous
 * chain: device id, preferences, account token, then a connection-manager subscription whose
 * callback dispatches to the matching process method. Each step sends a bus message that names the
 * next callback method of this class. The callbacks share currentOperation, backupMessage, type,
 * the two state fields and the connection receipts, and the queue advances only after
 * currentOperation is set back to null.
 */
package com.belraria.backup;

import com.belraria.accountservices.data.AccountToken;
import com.belraria.backup.processor.Backup;
import com.belraria.backup.processor.BackupController;
import com.belraria.backup.processor.Restore;
import com.belraria.backup.util.BackupConfig;
import com.belraria.backup.util.BackupConfigInfo;
import com.belraria.backup.util.BackupInformation;
import com.belraria.backup.util.BackupMigrateData;
import com.belraria.backup.util.BackupPayloadGenerator;
import com.belraria.backup.util.BackupTimeSlot;
import com.belraria.luna.LSException;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The strings passed as the last argument of sendMessage, such as "callbackDeviceProfile", are
 * names of methods declared in this class, and the reply is delivered to that method.
 */
public class BackupService extends LunaARService {

	private BackupPayloadGenerator mPayLoadGenerator;
	private BackupConfigInfo mConfig;
	/**
	 * Holds only the SETTINGS parameters returned by the preferences service. While it is null,
	 * fetchProfileSettings asks for them again, so one successful fetch is reused by later
	 * requests.
	 */
	private Map<String, String> mPreferenceKey = null;
	/**
	 * The message that connection callbacks answer and pass on to the start, resume and migrate
	 * steps. startRestore, migrateData, checkforConnection, processStartBackup and
	 * processResumeBackup set it.
	 */
	private ServiceMessage backupMessage = null;
	/**
	 * Created in init. getSubscribers returns this same list, so engine-status subscribers and UI
	 * failure notifications both go to it.
	 */
	private List<ServiceMessage> uiStatusMessageListerners = null; 
	/**
	 * Selects the branch of connectionManagerCallback: TYPE_BACKUP (0), TYPE_RESTORE (1) or 2 for
	 * migration. startBackup, startRestore, resumeRestore and migrateData set it, and resumeBackup
	 * leaves it unchanged.
	 */
	private int type;
	/**
	 * Counts lost-connection events within one session subscription. checkforConnection resets it
	 * to 0 when it subscribes a new session.
	 */
	private int abortResumeCounter = 0;

	// Backup state info.
	private BackupState mbackupState;
	/**
	 * Restore progress is tracked apart from backup progress. init sets both fields to START.
	 */
	private BackupState mrestoreState;
	/***
	 * States for Backup (and corresponding Restore) 
	 * 
	 */
	public enum BackupState {
		PREPARE_INITIATED, //indicates the service is preparing for SYNC (restore/backup) 
		PREPARE_COMPLETE, ////indicates the service is done preparing for SYNC (restore/backup)
		START, //notifies that backup is started
		INPROGRESS,
		SUSPEND,
		ABORT,
		RESUME,
		COMPLETE,
		FAILURE,
		SUSPEND_ISSUED, // backup or restore suspend is issued 
		RESUME_ISSUED, // backup or restore resume is issued 
		IMPORT_INPROGRESS,
		DONE
	}

	public enum RestoreProgressState {
		INITIATED, //restore has started
		DOWNLOADED, // blob is downloaded
		IMPORT_PROGRESS,
		IMPORT_COMPLETE //import is complete. 
	}
	
	public enum BackupErrorTYPE {
		AUTHENTICATION_FAILURE
	}
	/**
	 * Cache for getBackupController; clearSessionInfo sets it back to null.
	 */
	private BackupController mbackupController = null;
	/**
	 * Config key that scheduledBackupTask sets to "yes" once the scheduler returns a task id.
	 * getLastBackupTime reads it.
	 */
	public final String BACKUP_OPTIN = "OPTIN";
	
	public final String FIRST_USE_APPID = "com.belraria.app.firstuse"; 
	public final String BACKUP_APPID = "com.belraria.app.backup";
	
	/**
	 * These values match the type field and the dispatch codes in connectionManagerCallback's
	 * switch.
	 */
	public final int TYPE_BACKUP = 0;
	public final int TYPE_RESTORE = 1;
	
	/**
	 * Only the most recent subscribeToBackupStatus message is kept; a new subscription replaces
	 * the previous one.
	 */
	private ServiceMessage mSystemUIMessage;
	
	/**
	 * Filled by callbackAccountTokens, then read through getAccountToken.
	 */
	private AccountToken mToken;
	/**
	 * Once set, fetchDeviceid skips the device profile lookup for all later requests.
	 */
	private String mDeviceid;
	
	/**
	 * Takes the instance that BackupController.getInstance returns. It builds a new controller
	 * bound to this service only when that call returns null, and it keeps the result in
	 * mbackupController.
	 */
	public synchronized BackupController getBackupController() {
		mbackupController = BackupController.getInstance();
	    if (null ==mbackupController) {
	      mbackupController = new BackupController(this);
	    }
	    return mbackupController;
	}
	
	public void setBackupState(BackupState state) {
		mbackupState = state;
	}

	public BackupState getBackupState() {
		return mbackupState;
	}

	public BackupState getRestoreState() {
		return mrestoreState;
	}

	public void setRestoreState(BackupState state) {
		mrestoreState = state;
	}
	
	@Override
	protected void init() {
		// mConfig must exist before initializeFailureAlertTime reads it, and the listener list
		// must exist before any subscriber registers.
		super.init();
		mPayLoadGenerator = new BackupPayloadGenerator(this);
		mConfig = new BackupConfigInfo();
		mbackupState = BackupState.START;
		mrestoreState = BackupState.START;
		registerCategory("/com_belraria_luna_ar_internal", this);
		initializeFailureAlertTime();
		uiStatusMessageListerners = new ArrayList<ServiceMessage>(); 
		
	}
	
	/**
	 * Writes each default only when the key is absent, so a value already stored is never
	 * overwritten. The failure duration default, 432000000, is five times the DAY default of
	 * 86400000.
	 */
	private void initializeFailureAlertTime() {
		String key = "FAILURE_NOTIFICATION_DURATION";
		String value = mConfig.getConfig(key);
		if (value == null) {
			value = String.valueOf(432000000);
			mConfig.storeConfig(key, value);
		}
		key = "DAY";
		value = mConfig.getConfig(key);
		if (value == null) {
			value = String.valueOf(86400000);
			mConfig.storeConfig(key, value);
		}
	}

	public String getDeviceid() {
		return mDeviceid;
	}
	/**
	 * Returns the live map, or null until a preferences fetch succeeds.
	 */
	public synchronized Map<String, String> getPreferencesURL() {
		return mPreferenceKey;
	}
	
	public BackupPayloadGenerator getPayLoadGenerator() {
		return mPayLoadGenerator;
	}
	
	private void storeDeviceid( String deviceid) {
		mConfig.storeConfig("DEVICEID", deviceid);
	}
	
	/**
	 * Read by connectionManagerCallback. While it is true, losing the connection on a backup that
	 * cannot resume does not fail the session.
	 */
	private boolean isPreparing = false;
	/**
	 * Indicates the backup service is preparing for a backup/restore
	 * 
	 */
	public void startPreparing() {
		isPreparing = true;
	}
	

	/**
	 * 
	 * Indicates the backup service is done preparing for a backup/restore
	 * 
	 */
	public void endOfPreparing() {
		isPreparing = false;
	}

	
	/**
	 * First callback of the request chain, answering the device profile lookup. optBoolean gives
	 * false when returnValue is missing, so a payload without it counts as a failure. On success
	 * it stores the id in config and moves on to the preferences step.
	 */
	public void callbackDeviceProfile(ServiceMessage msg )throws ActiveRecordException,LSException {
		try {
			logger.info("Callback for device profile");
			JSONObject object = msg.getJSONPayload();
			boolean status = object.optBoolean("returnValue");
			boolean hasError = false;
			if (status ) {
				JSONObject deviceObj = object.optJSONObject("deviceInfo");
				if (deviceObj != null) {
					mDeviceid = deviceObj.optString("deviceId");
				}
				
				if (mDeviceid != null) {
					storeDeviceid(mDeviceid);
				} else {
					logger.severe("Device profile object doesn't contain deviceid");
					hasError = true;
				}
			} else {
				logger.severe("Fetching device profile returned false :" + object.optString("errorText"));
				hasError = true;
			}
			// On failure the chain stops here and currentOperation is cleared, so later queued
			// requests can be taken up by processQueueIfReady.
			if (hasError == true) {
				displayErrorAndClearQueue("Error fetching device id");
				currentOperation = null;
				return;
			}
			//trigger the next call to fetch preference URL
			fetchProfileSettings();
		} catch (JSONException je) {
			logger.severe("Cannot retrieve device profile info" + je.getMessage());
			displayErrorAndClearQueue("Error fetching device id");
		}
	}
	
	/**
	 * Marks the backup FAILURE, answers the current request with an error and sends the UI
	 * listeners a DATA_CONNECTION failure, whatever the message text. currentOperation must be
	 * non-null here. This method clears neither currentOperation nor the queue, so callers that
	 * need the queue to advance set currentOperation to null themselves.
	 */
	private void displayErrorAndClearQueue(String errorMessage) throws LSException {
		//update the state and notify the caller
		setBackupState(BackupState.FAILURE);
		currentOperation.getMessage().respondError("ERROR", errorMessage);
		sendStateNotificationIfUIisPresent(BackupState.FAILURE, "DATA_CONNECTION", "No data connection");
	}

	/**
	 * Second callback of the chain, answering the preferences request. For example, parameterInfos
	 * [{category SETTINGS, key a, value u}, {category OTHER, ...}] yields the map {a: u}, and the
	 * chain goes on to the account token step.
	 */
	public void callbackGetPerferences(ServiceMessage msg) throws ActiveRecordException,LSException {
		try {
			JSONObject object = msg.getJSONPayload();
			logger.info("Callback for getPreferences ..." + object.toString());
			
			
			// A payload that carries a JSONException member is treated as a server error. The
			// thrown exception reaches the catch below, which reports the error, drops the session
			// subscription and frees the queue.
			if (object == null || object.optJSONObject("JSONException") != null) {
				throw new Exception(
				"Got Error Code Response From Server as a JSON response. Check Server Logs. - "
					+ msg.getPayload());
			}
			
			
			// optString returns an empty string for a missing key, so only a non-empty errorText
			// counts as an error.
			String errorText = object.optString("errorText");
			if (errorText != null && !errorText.equals("")) {
				displayErrorAndClearQueue("Error fetching preferences URL");
				return;
			}
			JSONArray objArr = msg.getJSONPayload().getJSONArray("parameterInfos");
			if (objArr.length() > 0) {
				mPreferenceKey = new HashMap<String, String>();
			}
			for ( int i=0; i < objArr.length(); i++) {
				JSONObject json = objArr.getJSONObject(i);
				String category = json.getString("category");
				String value = json.getString("value");
				String key = json.getString("key");
				
				if (category.equals("SETTINGS")){
					mPreferenceKey.put(key, value);
				}
			}
			
			//if no preferences url is present, then leave here with an error
			
			if (mPreferenceKey.size() == 0) {
				mPreferenceKey = null;
				displayErrorAndClearQueue("Error fetching preferences URL");
				return;
			}
			logger.info("call to get the auth credentials - " + ((currentOperation.getMessage() == null) ? "null" : "notnull"));
			fetchAccountCredentials();
		} catch (Exception je) {
			logger.severe("Error retrieving the Preferences URL:"+ je.getMessage());
			displayErrorAndClearQueue("Error fetching preferences URL");
			// This unregister call also sets currentOperation to null. The next line does the
			// same.
			unregisterConnectionStatusNotification("PREFERENCES", true);
			currentOperation = null;
		}
	}
	
	/*************************************************
	 * 
	 * Queue implementation for backup synchronization service
	 * 
	 */
	private Vector<Request> operationQueue = new Vector<Request>();
	
	/**
	 * The single request being worked on. While it is non-null, processQueueIfReady starts nothing
	 * new. Process methods, failure paths and the private unregister method set it back to null.
	 */
	private Request currentOperation = null;
	
	
	
	/**
	 * Example: two startBackup calls arrive together. The first becomes currentOperation and the
	 * second stays queued, despite the "REJECTING" log. The second starts when a later call to
	 * this method finds currentOperation null, either from a new enqueue or from the end of
	 * executeNextOperation.
	 */
	private synchronized void processQueueIfReady() throws LSException { 
		//check if queue is ready to accept new request. 
		if (currentOperation != null) {
			logger.severe("REJECTING CURRENT REQUEST ...........................................Current operation is in progress" + currentOperation.getOperation());
			return;
		}
		
		if ( operationQueue.size() == 0) {
			logger.info("Queue is empty");
			return;
		} 
		
		// Removing the head and setting currentOperation happen under the service lock, so only
		// one caller can claim a given request.
		currentOperation = operationQueue.remove(0);
		logger.info("Fetching device id");
		fetchDeviceid();
	}
	
	/**
	 * 
	 * Get the device id from the Service
	 * @throws LSException
	 */
	private void fetchDeviceid() throws LSException {
		if (this.getDeviceid() == null) {
			logger.info("Device id is missing, invoke getDeviceProfile");
			// The reply goes to callbackDeviceProfile, which continues with fetchProfileSettings.
			sendMessage("palm://com.belraria.deviceprofile/getDeviceProfile", "{}", "callbackDeviceProfile");
		} else {
			logger.info("Fetching perference URL");
			fetchProfileSettings();
		}
		
	}

	/**
	 * Fetch the preference backup service address if not available
	 * 
	 */
	private void fetchProfileSettings() throws LSException {
		if (this.getPreferencesURL() == null) {
			System.out.println("preference URL is null, fetching url");
			String payload = this.getPayLoadGenerator().getPreferencePayLoad();
			// The reply goes to callbackGetPerferences, which continues with
			// fetchAccountCredentials.
			sendMessage("palm://com.belraria.accountservices/getPreferences", payload, "callbackGetPerferences");
		} else {
			//get the next operation 
			try {
				System.out.println("preference URL is available, fetching account credentials");
				fetchAccountCredentials();
			} catch(Exception ex) {
				currentOperation.getMessage().respondError("ERROR", "Error in executing the next operation");
			}
		}
	}
	
	/**
	 * Get account tokens from account service 
	 * @throws LSException
	 */
	private void fetchAccountCredentials() throws LSException {
		logger.info("Fetching Account service tokens");
		// Third step of the chain. The reply goes to callbackAccountTokens, which then calls
		// registerForConnection.
		sendMessage("palm://com.belraria.accountservices/getAccountToken","{}","callbackAccountTokens");
	}
	
	
	/**
	 * getString throws JSONException when accountAlias, accountState or token is missing, so a
	 * partial token counts as a failure.
	 */
	public void callbackAccountTokens(ServiceMessage msg)throws LSException, ActiveRecordException{
		logger.info("Received Account service callback");
		//store the token, and register for connection notification, and continue processing for state before entering
		// the main thread.
		boolean result = false;
		try {
			JSONObject object = msg.getJSONPayload();
			String errorText = object.optString("errorText");
			if (errorText != null && !errorText.equals("")) {
				logger.severe("Exception retriving the authentication credentials from account service");
				displayErrorAndClearQueue("Exception retrieving the authentication token");
				return;
			}
			mToken = new AccountToken();
			
			mToken.alias = object.getString("accountAlias");
			mToken.state = object.getString("accountState");
			mToken.token = object.getString("token");
			// If this throws, the generic catch below logs it and result stays false, so the
			// finally block answers 403.
			registerForConnection();
			result = true;
		} catch (JSONException je) {
			logger.severe("Cannot retrieve account token info" + je.getMessage());
			displayErrorAndClearQueue("Exception retrieving the authentication token");
			return;
		} catch (Exception ex) {
			logger.severe("Cannot retrieve account token info" + ex.getMessage());
		} finally {
			if (result == false && currentOperation.message != null) {
				currentOperation.message.respondError("403", "Exception retrieving the authentication token");
				currentOperation = null;
			}
		}
	}
	
	/**
	 * Returns the account token received from the account service
	 */
	public synchronized AccountToken getAccountToken() {
		return mToken;
	}
	
	/**
	 *send auth failure notification and trigger the first use flow.  
	 */
	public void launchFirstUseFlow() {
		try {
			logger.info("Launching the first use flow");
			JSONObject arguments = new JSONObject();
			arguments.put("trustedApp", true);
			sendMessage("palm://com.belraria.accountservices/notifyAuthenticationFailure",arguments.toString(),"doNothing");
		} catch (Exception ex) {
			//TODO: Move this invocation to a different thread.  Authentication failure.  not connection failure
			//TODO: This should not send an error message back to the user, but to write to backup logs
			logger.severe("Error launching first use flow");
		}
	}
	
	/**
	 * launch application with an id and JSON payload.
	 * @param appid 
	 * @param params
	 * @throws JSONException
	 */
	
	public void launchAndNotify(String appid, JSONObject params) throws JSONException {
		JSONObject arguments = new JSONObject();
		arguments.put("id", appid);
		arguments.put("params", params);
		sendMessage("palm://com.belraria.applicationManager/open",arguments.toString(),"doNothing");
	}
	
	/**
	 * Identify those operations that need stateful connection and those that can be made without connection
	 * @param operation
	 * @return
	 */
	private boolean isStatefulConnection(String operation) {
		if ( (operation.equals("optout")) || (operation.equals("nextSlot")) || (operation.equals("getDevices"))) 
			return false;
		if ((operation.equals("startBackup")) || (operation.equals("startRestore")) ||
				(operation.equals("resumeBackup")) || (operation.equals("resumeRestore")) || (operation.equals("migrateData"))){
			return true;
		}
		return false;
	}
	
	/**
	 * Returns without action when no request is active. In a hosted setup it runs the request at
	 * once through dispatch code 0 and skips the connection check.
	 */
	private void registerForConnection() throws LSException {
		
		if (currentOperation == null)
			return;
		if (ConfigRoot.isHosted()) {
			executeNextOperation(TYPE_BACKUP, null);
		} else {
			checkforConnection(currentOperation.getOperation(), isStatefulConnection(currentOperation.getOperation()));
		}
	}
	
	/*************************************************
	 * 
	 * Execute the current request on the queue 
	 * 
	 * handle failure case
	 * 
	 */
	private synchronized void executeNextOperation(int type, ServiceMessage message) throws LSException { 

		 
		logger.info("call for next operation " + ((currentOperation == null) ? "null" : currentOperation.operation));
		if ((currentOperation == null) && (message == null))
			return;
		
		switch (type) {
		
		case 0:
			try {
				if (currentOperation.getOperation().equals("optout")) {
					processOptOutofBackup();
				}  else if (currentOperation.getOperation().equals("getDevices")) {
					processBackupGetDevices();
				} else if (currentOperation.getOperation().equals("nextSlot")) {
					processcheduleBackupService();
				} else if (currentOperation.getOperation().equals("migrateData")) {
					processMigrateData();
				} else if (currentOperation.getOperation().equals("startBackup")) {
					processStartBackup(currentOperation.getMessage());
				} else if (currentOperation.getOperation().equals("startRestore")) {
					processStartRestore(currentOperation.getMessage());
				} else if (currentOperation.getOperation().equals("resumeRestore")) {
					processResumeRestore(currentOperation.getMessage());
				} else if (currentOperation.getOperation().equals("resumeBackup"))  {
					processResumeBackup(currentOperation.getMessage());
				}
				
			} 

			
			finally {
				unregisterConnectionStatusNotification("ENO", false);
				currentOperation = null;
			}
			break;
		case 1: 
			processStartBackup(message);
			break;
			
		case 2:
			processResumeBackup(message);
			break;
			
		case 3: 
			processResumeRestore(message);
			break;
			
		case 4:
			processStartRestore(message);
			break;
			
		case 5:
			processMigrateData();
			break;
		}
		
		processQueueIfReady();
	}
	
	/**
	 * Pairs the operation name that executeNextOperation dispatches on with the message that must
	 * be answered.
	 */
	private class Request {
		private String operation; //operation type to execute next
		private ServiceMessage message; //original request message
		
		public Request(String operation, ServiceMessage message) {
			this.operation = operation;
			this.message = message;
		}
		
		public String getOperation() {
			return operation;
		}
		public ServiceMessage getMessage() {
			return message;
		}

	}
	
	/**
	 * Last connectivity value seen by either connection callback.
	 */
	private boolean isConnectionAvaiable = false;
	/**
	 * Holds "wifi", "wan" or null. It lets the session callback ignore repeated notifications of
	 * the same connection, and session unsubscribe clears it.
	 */
	private String mLastConnectionType;
	/**
	 * True from a new session subscription until the first callback's finally block. During that
	 * time a lost connection is not treated as a resumable abort.
	 */
	private boolean newSession = false;
	
	/**
	 * A non-session request subscribes to connection status once, with replies going to
	 * connectionManagerCallback_nosession. It also starts watching the connection manager's server
	 * status if nothing watches it yet. When a subscription already exists, the request runs at
	 * once. A session request saves its message in backupMessage, resets abortResumeCounter and
	 * subscribes. From then on, each status reply from the connection manager drives start, resume
	 * or abort.
	 */
	private synchronized void checkforConnection(String service, boolean sessionAPI) throws LSException {
		
		if(ConfigRoot.isHosted()) {
			
			executeNextOperation(0,null);
			return;
			
		}
		//subscribe to the connection manager to know the connection status
		if (sessionAPI == false) {
			logger.info("registering for non session based connection" + (connectionReceipt_session == null));
			if (connectionReceipt_nosession == null) {
				connectionReceipt_nosession = sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", "connectionManagerCallback_nosession");
				if (connectionManager_receipt == null) {
					getConnectionManagerStatus(); 
				}
			} else {
				executeNextOperation(0,null);
			}
					
		} else {
			logger.info("registering session based connection" + (connectionReceipt_session == null));
			if (connectionReceipt_session == null) {
				backupMessage = currentOperation.getMessage();
				newSession = true;
				abortResumeCounter = 0;
				connectionReceipt_session = sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\":true}", "connectionManagerCallback");
				isSessionBasedConnectionSubscribed = true;
			} else {
				
				logger.info("call to get the next operation (should not)" + ((currentOperation.getMessage() == null) ? "null" : "not null"));
				executeNextOperation(0,null);
			}
			
		}

		
	}
	
	/**
	 * Drops the session-based subscriptions.
	 */
	public void unregisterConnectionStatusNotification(String from) throws LSException {
		
		unregisterConnectionStatusNotification(from, true, true);
		
	}
	
	/**
	 * Passes clearController as true; sessionAPI picks the session (true) or the no-session
	 * (false) subscription.
	 */
	public synchronized void unregisterConnectionStatusNotification(String from, boolean sessionAPI) throws LSException {
		unregisterConnectionStatusNotification(from, true, sessionAPI);
	}
	
	/**
	 * Releases the controller singleton and drops the cached reference. The next
	 * getBackupController call asks BackupController.getInstance again.
	 */
	public synchronized void clearSessionInfo() {
		
		if (mbackupController != null) {
			mbackupController.clearInstance();
			mbackupController = null;
		}
		
		
	}
	
	/**
	 * Set while a session subscription is active. connectionManagerStatus checks it to decide
	 * whether to subscribe again.
	 */
	private boolean isSessionBasedConnectionSubscribed = false;

	/**
	 * The scheduling request's message. schedularTask and scheduledBackupTask both answer it, and
	 * the latter sets it back to null. A second scheduling request overwrites it.
	 */
	private ServiceMessage mTimeSlotMessage;
	private MessageReceipt connectionManager_receipt;
	
	/**
	 * With sessionAPI true it cancels the session and server-status subscriptions and forgets the
	 * last connection type. With false it cancels only the no-session subscription. Both paths set
	 * currentOperation to null, so every caller frees the queue.
	 */
	private synchronized void unregisterConnectionStatusNotification(String from, boolean clearController, boolean sessionAPI) throws LSException {
		logger.info("--------------------------------------------Call to unregister connection from " + from + "--" + clearController + "---" + sessionAPI);
		if (sessionAPI == true) {
			if (connectionReceipt_session != null) {
				connectionReceipt_session.cancel();
			}		
			if (connectionManager_receipt != null) {
				connectionManager_receipt.cancel();
				connectionManager_receipt = null;
			}
			connectionReceipt_session = null;
			isSessionBasedConnectionSubscribed = false;
			mLastConnectionType = null;
		} else { // time slot request
			if (connectionReceipt_nosession != null) {
				connectionReceipt_nosession.cancel();
			}
			connectionReceipt_nosession = null;
		}
		currentOperation = null;

	}

	private MessageReceipt connectionReceipt_nosession;
	private MessageReceipt connectionReceipt_session;
	
	
	/**
	 * A connection counts only when wifi or wan reports the state "connected", and wifi is checked
	 * first. Example:
	 * {"isInternetConnectionAvailable":true,"wifi":{"state":"disconnected"},"wan":{"state":"connected"}}
	 * gives type wan and available true. If the last type was also wan, the callback returns
	 * without acting.
	 */
	private synchronized void connectionManagerCallback(ServiceMessage message) throws LSException {
		//handle for backup and restore differently
		
		Boolean isInternetAvailable = Boolean.FALSE;
		String connectionType = null;
		try {
			JSONObject obj = message.getJSONPayload();
			logger.info("BKUP---connection manager callback-----" + obj.toString());
			isInternetAvailable = new Boolean(obj.optBoolean("isInternetConnectionAvailable"));
			boolean isConnected = false;
			if (isInternetAvailable) {
				JSONObject wifiObject = obj.optJSONObject("wifi");
				if (wifiObject != null) {
					String state = wifiObject.optString("state");
					if ((state != null) && (state.equals("connected")) ) {
						connectionType = "wifi";
						isConnected = true;
					}
				}
				if (!isConnected) {
					JSONObject wanObject = obj.optJSONObject("wan");
					if (wanObject != null) {
						String state = wanObject.optString("state");
						if ((state != null) && (state.equals("connected")) ) {
							connectionType = "wan";
							isConnected = true;
						}
					}
				}
				if (!isConnected) {
					isInternetAvailable = Boolean.FALSE;
					connectionType = null;
				}
			} else {
				connectionType = null;
			}
			
			logger.info("The current connection type = " + connectionType + "-- Value =" + isInternetAvailable);
			
			if (isInternetAvailable) {
				if (mLastConnectionType != null && connectionType != null &&
					mLastConnectionType.equals(connectionType)) {
					logger.info("Connection state hasn't changed. ignoring this request");
					return;
				}
			}
			
			// Branches on the type field set by the public request methods, not on the payload.
			switch (type) {
			
			case TYPE_BACKUP:
			
				if (!isInternetAvailable.booleanValue()) { //no internet connectivity
					
					logger.info("INTERNET CONNECTION " + isInternetAvailable.booleanValue() + "Aborting the current state:-" + getBackupState());
					// disconnect returns false when the controller had nothing to drop. In that
					// case a session still at START fails and unsubscribes, and an INPROGRESS
					// session is reported to subscribers as SUSPEND.
					boolean disconnectState = getBackupController().disconnect();
					Backup.resetBackupQueue();
					logger.info("Sync State = " + getBackupState() +"--" + disconnectState);
					
					if (disconnectState == false) {
						logger.info("The current state is, Failing the backup session " +  getBackupState());
						if (getBackupState() == BackupState.START){
							sendStateNotificationIfUIisPresent(BackupState.FAILURE, "DATA_CONNECTION", "No data connection");
							setBackupState(BackupState.FAILURE);
							unregisterConnectionStatusNotification("CM-BACKUP-FAIL",true);
						} else if (getBackupState() == BackupState.INPROGRESS) {
							sendStateNotification(BackupState.SUSPEND, isInternetAvailable, "No data connection-02");
						}
						
						return;
					} else {
						// The post-increment compares the old value. Counts 0 to 3 pass, so the
						// fifth lost-connection event in a session (old value 4) reports a FAILURE
						// and unsubscribes.
						if (abortResumeCounter++ >= 4) {
							sendStateNotificationIfUIisPresent(BackupState.FAILURE, "SERVER", "Fluctuating data connection");
							unregisterConnectionStatusNotification("CM-BAKCUP-FL", true);
							break;
						}
					}
					//a resumable session that is not new is marked aborted, otherwise fail unless still preparing
					if (newSession == false && getBackupController().isResumable(TYPE_BACKUP)) {
						setBackupState(BackupState.ABORT);
					} else if (isPreparing == false) {
						sendStateNotificationIfUIisPresent(BackupState.FAILURE, "DATA_CONNECTION", "No data connection");
						unregisterConnectionStatusNotification("CM-BACKUP-FAIL", true);
						return;
					}
					String result = mPayLoadGenerator.getConnectionStatus(BackupState.ABORT,isInternetAvailable,"Lost Dataconnection");
					
					for (ServiceMessage s: getSubscribers()) {
						if (s != null) {
							s.respond(result);
						}
					}
					break;
				}
				logger.info("INTERNET CONNECTION " + isInternetAvailable.booleanValue() + "check if already aborted" + getBackupState());
				//checking for connection from connection manager
				BackupController.connectionRestored();
				// Connection is back. When both the new and the last type are known and differ,
				// the callback returns without restarting. A restart happens when the last type is
				// null, which is the case on the first notification or after a loss, since the
				// finally block records null then.
				if ((connectionType != null) && (mLastConnectionType != null)) {
					if(!connectionType.equals(mLastConnectionType)) {
						return;
					} else {
						getBackupController().disconnect();
					}
				}
				
				BackupController.connectionRestored();
				// A resumable backup goes through dispatch code 2, otherwise through 1, both with
				// backupMessage.
				if (getBackupController().isResumable(TYPE_BACKUP)) {
					executeNextOperation(2, backupMessage);
				} else {
					executeNextOperation(1, backupMessage);
				}
				break;
			case TYPE_RESTORE:
				if (!isInternetAvailable.booleanValue()) { //no internet connectivity
					logger.info("INTERNET CONNECTION " + isInternetAvailable.booleanValue() + "aborting restore" + getRestoreState());
					String result = null;
					// Old values 0 to 4 mark the restore ABORT, so the first five losses abort and
					// the sixth fails and unsubscribes. The result goes to backupMessage and to
					// every subscriber.
					if (abortResumeCounter++ <= 4) {
						setRestoreState(BackupState.ABORT);
						result = mPayLoadGenerator.getConnectionStatus(BackupState.ABORT,isInternetAvailable,"Lost Dataconnection");
					} else {
						setRestoreState(BackupState.FAILURE);
						result = mPayLoadGenerator.getConnectionStatus(BackupState.FAILURE,isInternetAvailable,"Fluctuating data connection-04");
						unregisterConnectionStatusNotification("CM_RESTORE_FAIL", true);
					}
					getBackupController().disconnect();
					backupMessage.respond(result);
					//call to respond to the registered callback
					for (ServiceMessage s: getSubscribers()) {
						if (s != null) {
							s.respond(result);
						}
					}
					break;
				}
				logger.info("INTERNET CONNECTION " + isInternetAvailable.booleanValue() + "resuming abort" + getRestoreState());
				BackupController.connectionRestored();
				//unsubscribe once the restore is done
				if (getRestoreState() == BackupState.COMPLETE) {
					unregisterConnectionStatusNotification("CM_RESTORE_DONE", true);
				}

			// A resumable restore goes through dispatch code 3, otherwise through 4.
			if (getBackupController().isResumable(TYPE_RESTORE)) {
				executeNextOperation(3, backupMessage);
			} else {
				executeNextOperation(4, backupMessage);
			}
			break;
			// Migration, selected by migrateData setting type to 2. A loss answers the current
			// request with ABORT, and a live connection starts the migration through code 5.
			case 2:
				if (!isInternetAvailable.booleanValue()) { //no internet connectivity
					String result = mPayLoadGenerator.getConnectionStatus(BackupState.ABORT,isInternetAvailable,"Lost Dataconnection");
					currentOperation.getMessage().respond(result);
					break;
					
				}
				executeNextOperation(5, backupMessage);
				break;
			}
			
			// The method is synchronized, so this one-second pause also holds off the other
			// synchronized methods of this service.
			Thread.sleep(1000); //1 seconds
			
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.severe("Error in parsing connecting manager callback" + ex.getMessage());
		} finally {
			isConnectionAvaiable = isInternetAvailable;
			mLastConnectionType = connectionType;
			newSession = false;
		}
		
	}

	
	/**
	 * Used by requests that need no session. With a connection it runs the request through code 0,
	 * whose finally block then cancels this subscription. Without one it answers 402, frees the
	 * queue and cancels the subscription.
	 */
	private synchronized void connectionManagerCallback_nosession(ServiceMessage message) throws LSException {
		try {
			JSONObject obj = message.getJSONPayload();
			logger.info("Backup Connection Manager status ...." + obj.toString());
			isConnectionAvaiable = new Boolean(obj.optBoolean("isInternetConnectionAvailable"));
			
			if (isConnectionAvaiable) {
				executeNextOperation(0,null);
			} else {
				logger.info("No data connection - get out of this call");
				if (currentOperation.getMessage() != null) 
					currentOperation.getMessage().respondError("402", "No data connection");
				currentOperation = null;
				unregisterConnectionStatusNotification("CM_NOSESSION",false);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.severe("Error in parsing connecting manager callback" + ex.getMessage());
		}
		
	}
	
	//keep this as a synchronous call
	private boolean suspendBackup() {
		if ((mbackupState == BackupState.INPROGRESS) && (getBackupController().suspendBackup())) {
			return true;
		} else {
			//retuen with a failure
			try {
				unregisterConnectionStatusNotification("SUSPEND");
			} catch (Exception ex) {
				logger.severe("Error in unregistering the connection status");
			}
		}
		return false;
	}
	
	public void sendStateNotificationIfUIisPresent(BackupState state, String type, String description) throws LSException {
		// Builds one payload and sends it to each listener. The type argument is a category such
		// as "DATA_CONNECTION" or "SERVER".
		String result = mPayLoadGenerator.getUIErrorMessage(state, type, description);
		logger.info("Calling to send UI notification" + result);
		if (uiStatusMessageListerners != null) {
		for (ServiceMessage message:uiStatusMessageListerners ) {
			message.respond(result);
		}
		}
	}

	 /**
	  * Sends a connection-status payload to every subscriber and skips null entries.
	  */
	 private void sendStateNotification(BackupState state, boolean status, String description) throws LSException {
			String result = mPayLoadGenerator.getConnectionStatus(state, status, description);
			for (ServiceMessage s: getSubscribers()) {
				if (s != null) {
					s.respond(result);
				}
			}
	 }
	/**
	 * Replaces any earlier system UI subscriber and confirms with {"returnValue":true}.
	 */
	public void subscribeToBackupStatus(ServiceMessage message) throws JSONException,LSException {
		mSystemUIMessage = message;
		JSONObject object = new JSONObject();
		object.put("returnValue", true);
		message.respond(object.toString());
	}
	
	public void publishToSystemUI(String payload) {
		// Does nothing when no subscriber exists. Errors from respond are only logged.
		try {
			if (mSystemUIMessage != null) {
				mSystemUIMessage.respond(payload);
			}
		} catch (Exception ex) {
			logger.severe("Error publishing to system UI");
		}
	}
	
	
	
	public synchronized void optOutofBackup(ServiceMessage msg
	) throws ActiveRecordException, LSException {
		
		// The request waits its turn in the queue and later runs as "optout".
		Request request = new Request("optout", msg);
		operationQueue.add(request);
		processQueueIfReady();
	}
	
	/**
	 * Opt-out of the backup service
	 * @throws LSException
	 */
	private synchronized void processOptOutofBackup() throws LSException {
		// currentOperation is cleared before the work starts, so a failure here still leaves the
		// queue free. The steps are: suspend any running backup and ignore the result, opt out
		// through BackupInformation, then reset the backup state to START. Failure answers 425.
		logger.info("call to optout" + (currentOperation == null));
		
		if (currentOperation == null) {
			return;
		}
		ServiceMessage message = currentOperation.getMessage();
		currentOperation = null;
		try {
			logger.info("call to process optout of backup");
			BackupInformation binfo = new BackupInformation(this, message);
			suspendBackup();
			binfo.optOutofBackup();
			
			mbackupState = BackupState.START;
		} catch (Exception nsme) {
			logger.severe("Cannot process  OptOut",nsme);
			message.respondError("425", "Cannot process OptOut");
			nsme.printStackTrace();
			return;
		} finally {
			currentOperation = null;
		}
	}
	
	
	public synchronized void getDevices(ServiceMessage msg
	) throws ActiveRecordException, LSException {
		// Queued as "getDevices", a request that runs without a session.
		Request request = new Request("getDevices", msg);
		operationQueue.add(request);
		processQueueIfReady();
		
	}
	/**
	 * Get list of devices enabled for backup for an account alias
	 * @throws LSException
	 */
	private synchronized void processBackupGetDevices() throws LSException {
		// Frees the queue first, then lets BackupInformation answer the message. The argument 2 is
		// passed as it stands.
		logger.info("call to getDevices");
		if (currentOperation == null) {
			return;
		}
		ServiceMessage message = currentOperation.getMessage();
		currentOperation = null;
		BackupInformation binfo = new BackupInformation(this, message);
		binfo.getBackupDevices(2);
		
	}
	
	public synchronized void scheduleBackupService(ServiceMessage msg
		) throws ActiveRecordException,LSException {
			// The message is also saved in mTimeSlotMessage, because replies arrive later in
			// separate callbacks.
			Request request = new Request("nextSlot", msg);
			operationQueue.add(request);
			mTimeSlotMessage = msg;
			processQueueIfReady();
		}
		
	/**
	 * Schedule a backup service.
	 * @throws LSException
	 */
	private synchronized void processcheduleBackupService()  throws LSException {
		
		if (currentOperation == null) {
			return;
		}
		currentOperation = null;

		BackupTimeSlot timeSlot = new BackupTimeSlot(this);
		Calendar backupStartTime = null;
		try {
			backupStartTime = timeSlot.getBackupStartDate();

		} catch (JSONException e) {
			logger.severe("Exception scheduling the backup", e);
			// A failed slot lookup leaves the start time null, so the scheduler request falls
			// back to its default start time.
			backupStartTime = null;
		}
		
		schedularTask (backupStartTime, mTimeSlotMessage);

	}
	
	/**
	 * Removes any existing scheduled job before building the new request and answers true at once.
	 * scheduledBackupTask answers again when the scheduler replies. A JSONException answers 417
	 * and sends nothing.
	 */
	private void schedularTask(Calendar backupStartTime, ServiceMessage msg)  throws LSException {
		String SCHEDULAR_SERVICE = "palm://com.belraria.taskScheduler/scheduleTask";
		String request;
		try {
			BackupTimeSlot timeSlot = new BackupTimeSlot(this);
			timeSlot.removeScheduledJob();
			request = createSchedulerTaskRequest(backupStartTime);
			msg.respondTrue();
		} catch (JSONException je) {
			msg.respondError("417", mPayLoadGenerator.getErrorObject("417",
					"Error registering with scheduler services"));
			logger.severe("Could not send a request to scheduler to schedule a backup");
			return;
		}

		sendMessage(SCHEDULAR_SERVICE, request, "scheduledBackupTask");
	}
		
	
	 /**
	  * Stores the returned taskId, marks the user as opted in, then answers and clears
	  * mTimeSlotMessage. A reply without taskId makes getLong throw JSONException out of this
	  * method.
	  */
	 public void scheduledBackupTask(ServiceMessage message) throws LSException, JSONException {
		 BackupTimeSlot timeSlot = new BackupTimeSlot(this);
		 JSONObject jsonResponse = message.getJSONPayload();
		 long taskid = jsonResponse.getLong("taskId");
		 timeSlot.storeScheduledJobInfo(taskid);
		 mConfig.storeConfig(BACKUP_OPTIN, "yes");
		 mTimeSlotMessage.respondTrue();
		 mTimeSlotMessage = null;
	 }
	 
	 /**
	  * Example: called with null at 14:20:05 in March, the start becomes hr 15, min 20, sec 5, and
	  * month 2, since Calendar months count from 0. The task calls the service's startBackup with
	  * empty arguments, and its repeat interval equals the DAY default of 86400000.
	  */
	 private String createSchedulerTaskRequest(Calendar backupStartTime) throws JSONException{
		 if (backupStartTime == null) {
			 backupStartTime = Calendar.getInstance();
			 backupStartTime.add(Calendar.HOUR, 1);
		 }
         JSONObject request = new JSONObject();
         request.put("uri","palm://com.belraria.backup/startBackup");
         request.put("arguments","{}");
         request.put("key","BACKUP");
         logger.info("Backup job scheduled at  " + backupStartTime.get(Calendar.YEAR) + "/" + backupStartTime.get(Calendar.MONTH) + "/" + backupStartTime.get(Calendar.DATE) + " " +
        		 backupStartTime.get(Calendar.HOUR_OF_DAY) + ":" + backupStartTime.get(Calendar.MINUTE) + ":" + backupStartTime.get(Calendar.SECOND));
         JSONObject startTime = new JSONObject();
         startTime.put("year", backupStartTime.get(Calendar.YEAR));
         startTime.put("month", backupStartTime.get(Calendar.MONTH));
         startTime.put("day", backupStartTime.get(Calendar.DATE));
         startTime.put("hr", backupStartTime.get(Calendar.HOUR_OF_DAY));
         startTime.put("min", backupStartTime.get(Calendar.MINUTE));
         startTime.put("sec", backupStartTime.get(Calendar.SECOND));
         request.put("start", startTime);
         
         request.put("repeatInterval", 86400000);
         return request.toString();
	 }
	 
	 /**
	 * migrate from old backup account to new 
	 * 
	 */
	 public synchronized void migrateData(ServiceMessage msg) throws ActiveRecordException, LSException {
			Request request = new Request("migrateData", msg);
			operationQueue.add(request);
			// type and backupMessage are set before the request is queued, so the session callback
			// takes the migration branch and answers this message.
			type = 2;
			backupMessage = msg;
			processQueueIfReady();
	 }
	 
	 /**
	  * On success it switches type to TYPE_RESTORE and starts a restore with the same message. On
	  * failure this method sends no response of its own.
	  */
	 private synchronized void processMigrateData() throws LSException {
		 
		 currentOperation = null;
		 logger.info("start migration...." + (backupMessage == null));
		 BackupMigrateData bmData = new BackupMigrateData(this, backupMessage);
		 boolean result = bmData.migrateData();
		 logger.info("migration done..." + result);
		 if (result) {
			 type = TYPE_RESTORE;
			 logger.info("start restore....");
			 processStartRestore(backupMessage);
		 }
		
	 }

	/**
	 * Suspend a backup in progress
	 * @param msg
	 * @throws LSException
	 */
		public void suspendBackup(ServiceMessage msg) throws LSException {
			logger.info("call to suspend backup");
			if (mbackupState == BackupState.INPROGRESS) {
				try {
					unregisterConnectionStatusNotification("SUSPEND");
				} catch (Exception ex) {
					logger.severe("Error in unregistering the connection status");
				}
				if (getBackupController().suspendBackup())
					msg.respondTrue();
				else
					msg.respond(mPayLoadGenerator.getErrorObject("411",
							"Backup already completed or suspended."));
			} else {
				msg.respond(mPayLoadGenerator.getErrorObject("411",
						"NO Backup in progress to suspend."));
			}
		}
		
		public void startBackup(ServiceMessage msg) throws ActiveRecordException, LSException {
			Request request = new Request("startBackup", msg);
			type = TYPE_BACKUP;
			// A finished backup is reset to START so that it can run again.
			if (mbackupState == BackupState.COMPLETE) {
				mbackupState = BackupState.START;
			}
			
			operationQueue.add(request);
			processQueueIfReady();
		}
		
		/**
		 * Start a backup process
		 * @param message
		 * @throws LSException
		 */
		private synchronized void processStartBackup(ServiceMessage message) throws LSException {
			
			logger.info("Call to start a processStartBackup" + ((message == null) ? "null" : "not null"));
			backupMessage = message;
			if (mbackupState == BackupState.INPROGRESS) {
				backupMessage.respond(mPayLoadGenerator.getErrorObject("405","A backup is already in progress"));
			} else {
				//pass an instance of the object to the backup controller
				
				//TODO: call the new backup method to handle authentication
				logger.info("Start of backup thread");
				Backup.processBackup(this, backupMessage,TYPE_BACKUP);
			}
			currentOperation = null;
		}

		/**
		 * Resume a backup in a suspended state
		 * @param msg
		 * @throws LSException
		 */
		public void resumeBackup(ServiceMessage msg) throws LSException {
			
			Request request = new Request("resumeBackup", msg);
			operationQueue.add(request);
			processQueueIfReady();
		}
		
		private void processResumeBackup(ServiceMessage msg) throws LSException {
			// Only a SUSPEND or ABORT backup can resume; any other state answers 412.
			if ((mbackupState != BackupState.SUSPEND)&& (mbackupState != BackupState.ABORT)) {
				msg.respond(mPayLoadGenerator.getErrorObject("412", "NO Backup in suspend state to resume."));
				
			} else {
				backupMessage = msg;
				Backup.processBackup(this, backupMessage, 1);
			}
			currentOperation = null;
		}
		
		/**
		 * start a restore of the old account, if available
		 * @param msg
		 * @throws LSException
		 */
		public synchronized void startRestore(ServiceMessage msg) throws LSException {
			// backupMessage and type are set before the request is queued, so a later connection
			// callback answers this message on the restore branch.
			Request request = new Request("startRestore", msg);
			backupMessage = msg;
			type = TYPE_RESTORE;
			operationQueue.add(request);
			processQueueIfReady();
		}
		
		/**
		 * A restore already INPROGRESS answers 405. Otherwise the restore state is reset to START
		 * and the restore runs with mode 0.
		 */
		private void processStartRestore(ServiceMessage msg) throws LSException {
			if (mrestoreState == BackupState.INPROGRESS) {
				msg.respond(mPayLoadGenerator.getErrorObject("405","A backup is already in progress"));
			} else {
				
				mrestoreState = BackupState.START;
				Restore.processRestore(this, msg, 0);
			}
			currentOperation = null;
		}
		
		/**
		 * TODO: Suspend a restore operation
		 * @param msg
		 * @throws LSException
		 */
		public void suspendRestore(ServiceMessage msg) throws LSException {
			msg.respond(mPayLoadGenerator.getErrorObject("410","Not implemented yet"));
		}
		
		/**
		 * Resuming the restore operation
		 * @param msg
		 * @throws LSException
		 */
		public void resumeRestore(ServiceMessage msg) throws LSException {
			
			Request request = new Request("resumeRestore", msg);
			type = TYPE_RESTORE;
			operationQueue.add(request);
			processQueueIfReady();
		}
		
		public void processResumeRestore(ServiceMessage msg) throws LSException {
			// Only a SUSPEND or ABORT restore can resume, with mode 1.
			if ((mrestoreState != BackupState.SUSPEND)&& (mrestoreState != BackupState.ABORT)) {
				msg.respond(mPayLoadGenerator.getErrorObject("412", "NO Restore in suspend state to resume."));
				
			} else {
				Restore.processRestore(this, msg, 1);
			}
			currentOperation = null;
		}
		
		/**
		 * TODO: Abort a restore operation
		 * @param msg
		 * @throws LSException
		 */
		public void abortRestore(ServiceMessage msg) throws LSException {
			msg.respond(mPayLoadGenerator.getErrorObject("410", "Not implemented yet"));
		}
		
		/**
		 * Get the last backup time 
		 * @param msg
		 * @throws LSException
		 */
		public void getLastBackupTime(ServiceMessage msg) throws LSException {
			
				try {
					// Either value may be null if it was never stored, and it is passed to the
					// payload generator as it is.
					String val = mConfig.getConfig("LASTBACKUPTIME");
					String optin = mConfig.getConfig(BACKUP_OPTIN);
					String result = this.getPayLoadGenerator().getLastBackupTimePayLoad(val, optin);
					msg.respond(result);
					logger.info("!!!!!!!!!!!!!!!!!!!Response is " + result);
				} catch (Exception ex ) {
					logger.severe("Error processing last backup time", ex);
					msg.respond(this.mPayLoadGenerator.getErrorObject("415", "Error reading the backup time"));
	
				}
		}
		
		public void prepareSync(int mode)throws LSException {
			// Mode 1 announces the restore to the messaging service before the power request is
			// sent.
			if (mode == 1) {
				sendMessage("palm://com.belraria.messaging/restoreInitiated","{}","doNothing");
			}
			// Going by the duration_ms key, 900000 is fifteen minutes of power activity.
			int duration = 900000;
			try {
				JSONObject payload = new JSONObject();
				payload.put("id", "com.belraria.backup");
				payload.put("duration_ms", duration);
				logger.info("Call to notify backup/restore power activity START");
				sendMessage("palm://com.belraria.power/com/belraria/power/activityStart", payload.toString(), "doNothing");
			} catch (JSONException je) {
				logger.severe("Exception in invoking power api",je);
			}
			
		}
		
		public void endSync() {
			
			logger.info("Call to notify backup/restore power activity END");
			try {
				JSONObject payload = new JSONObject();
				// Uses the same id as prepareSync, so it ends the activity that prepareSync
				// started.
				payload.put("id", "com.belraria.backup");
				sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", payload.toString(), "doNothing");
			} catch (JSONException je) {
				logger.severe("Exception in invoking power api",je);
			}
		}
		
		
		/**
		 * Reply target for bus calls whose answer is ignored.
		 */
		private void doNothing(ServiceMessage message) throws LSException {
		}
		
		 /**
		  * Reads the same field as getDeviceid, but under the service lock.
		  */
		 public synchronized String getDeviceID() {
			    return mDeviceid;
		  }
		 
		 public BackupConfigInfo getConfigInfo() {
			 return mConfig;
		 }
		 
		 /**
		  * Replaces an earlier subscription from the same sender. The break right after remove
		  * stops the for-each before it iterates a modified list, which would throw
		  * ConcurrentModificationException.
		  */
		 public void registerForEngineStatus(ServiceMessage message) throws LSException {
			 logger.info("Sender of the message is " + message.getSender() + message.getApplicationID());
			 String sender = message.getSender(); 
				for (ServiceMessage s: getSubscribers()) {
					if (s.getSender().equals(sender)) {
						getSubscribers().remove(s);
						break;
					}
				}

			    getSubscribers().add(message);
			    BackupController.getInstance();
			    message.respondTrue();

			  }
		 public void unRegisterFromEngineStatus(ServiceMessage message) throws LSException {
			 //look for the subscriber and remove it. 
			 for (ServiceMessage smessage:uiStatusMessageListerners) {
				 if (smessage.getSender().equals(message.getSender())) {
					 uiStatusMessageListerners.remove(smessage);
					 break;
				 }
			 }
			uiStatusMessageListerners.remove(message);
		 	message.respondTrue();
		 }
		 
		 
		  public List<ServiceMessage> getSubscribers() {
			    return uiStatusMessageListerners;
		 }
		  
		  /**
		   * Watches whether the connection manager service is up. Replies go to
		   * connectionManagerStatus.
		   */
		  private void getConnectionManagerStatus() {
			  connectionManager_receipt = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{'serviceName':'com.belraria.connectionmanager','subscribe':true}", "connectionManagerStatus");
		  }
		  
		  /**
		   * When the connection manager goes down, the session receipt is dropped without being
		   * cancelled. When it is up, a session was subscribed and no server-status watch exists,
		   * it subscribes again. Errors are swallowed.
		   */
		  private void connectionManagerStatus(ServiceMessage message) throws LSException {
			  try {
				  JSONObject response = message.getJSONPayload();
				  boolean connection = response.optBoolean("connected");
				  if (connection == false) {
					  connectionReceipt_session = null;
				  } else if (isSessionBasedConnectionSubscribed && (connectionManager_receipt == null)) {
					  checkforConnection("CMS", true);
				  }
			  }catch (Exception je) {
				  
			  }
		  }
		  
		  public int getSchemaVersion() {
			  return ActiveRecord.getSchemaVersionNumber();
		  }
		  
		  /**
		   * service, version, type and path are required, and getString or getInt throw when they
		   * are missing, which produces the "Invalid JSON payload" answer. The pre and post
		   * callbacks and metadata default to "" and recursive to 0.
		   */
		  public void registerForBackup(ServiceMessage message) throws LSException {
			  try {
				  JSONObject obj = message.getJSONPayload();
				  String service = obj.getString("service");
				  String version = obj.getString("version");
				  String metadata = obj.optString("metadata");
				  int type = obj.getInt("type");
				  String path = obj.getString("path");
				  int recursive = obj.optInt("recursive");
				  String preBackupCallback = obj.optString("preBackup");
				  String postBackupCallback = obj.optString("postBackup");
				  String preRestoreCallback = obj.optString("preRestore");
				  String postRestoreCallback = obj.optString("postRestore");
				 
				  getBackupController().getRegistry().registerToBackup(service,
						  												version,
						  												type,
						  												path,
						  												metadata,
						  												recursive,
						  												preBackupCallback,
						  										     	postBackupCallback,
						  												preRestoreCallback,
						  												postRestoreCallback,
						  												false);
				  JSONObject objResponse = new JSONObject();
				  objResponse.put("returnValue", true);
				  message.respond(objResponse.toString());
			  } catch (Exception ex) {
				  logger.severe("Error in registering the backup Invalid payload", ex);
				  JSONObject errorObj = new JSONObject();
				  try {
				  errorObj.put("returnValue", false);
				  errorObj.put("ERROR", "Invalid JSON payload");
				  } catch (Exception ex1) {
					  logger.severe("Error in creating JSON ERROR object");
				  }
				  message.respond(errorObj.toString());
			  }
		  }
		  
		  /**
		   * service, type and path identify the registration. When the registry finds none, it
		   * answers returnValue false.
		   */
		  public void unRegisterFromBackup(ServiceMessage message) throws LSException {
			  try {
				  JSONObject obj = message.getJSONPayload();
				  String service = obj.getString("service");
				  int type = obj.getInt("type");
				  String path = obj.getString("path");
				  boolean result = getBackupController().getRegistry().unregisterFromBackup(service, type, path);
				  JSONObject response = new JSONObject();
				  if (result) {
					  response.put("returnValue", true);
				  } else {
					  response.put("returnValue", false);
					  response.put("ERROR", "Cannot find the registered service");
				  }
				  
				  message.respond(response.toString());
			  } catch (Exception ex) {
				  logger.severe("Error in registering the backup Invalid payload");
				  JSONObject errorObj = new JSONObject();
				  try {
				  errorObj.put("returnValue", false);
				  errorObj.put("ERROR", "Invalid JSON payload");
				  } catch (Exception ex1) {
					  logger.severe("Error in creating JSON ERROR object");
				  }
				  message.respond(errorObj.toString());
			  }
		  }
		  
		  /**
		   * Answers with the registry's string as it is.
		   */
		  public void queryBackupPerService(ServiceMessage message) throws LSException {
			  try {
				  JSONObject obj = message.getJSONPayload();
				  String service = obj.getString("service");
				  String value = getBackupController().getRegistry().queryBackupPerService(service);
				  message.respond(value);
			  } catch (Exception ex) {
				  logger.severe("Error in registering the backup Invalid payload");
				  JSONObject errorObj = new JSONObject();
				  try {
				  errorObj.put("returnValue", false);
				  errorObj.put("ERROR", "Invalid JSON payload");
				  } catch (Exception ex1) {
					  logger.severe("Error in creating JSON ERROR object");
				  }
				  message.respond(errorObj.toString());

			  }
		  }
		  
		  /**
		   * Echoes service, operation, path (default "-") and type (default -1). Both branches set
		   * returnValue to false.
		   */
		  public void backupCallback(ServiceMessage message) throws LSException {
			  JSONObject object = new JSONObject();
			  try {
				  boolean returnvalue = false;
				  JSONObject callbackvalue = message.getJSONPayload();
				  String operation = callbackvalue.optString("operation");
				  System.out.println("--------------------------------------------------------");
				  System.out.println(operation + "--" + callbackvalue.toString() + "\n--------------------------------------------");
				  object.put("service", callbackvalue.optString("service"));
				  object.put("operation", operation);
				  object.put("path", callbackvalue.optString("path","-"));
				  object.put("type", callbackvalue.optInt("type",-1));
				  if (callbackvalue.optString("service").equals("testservice")) {
					  //check if it is a test service, and if is it, just send a false response to indicate operation in abort
					  object.put("returnValue", returnvalue);
				  } else {
					  object.put("returnValue", returnvalue);
				  }
				  message.respond(object.toString());
			  } catch (Exception ex) {
				  ex.printStackTrace();
				  message.respondErrorCode("Invalid Callback");
			  }
			  
		  }

		  //keep this for the synchronous call
		  public void backupServiceResponse(ServiceMessage message) throws LSException {
			  try {
				  getBackupController().getRegistry().callbackNotified(message.getJSONPayload());
			  } catch (Exception ex) {
				  ex.printStackTrace();
			  }
		  }
		  
		  /**
		   * Deletes the first config row with key SCH_JOB, whatever the reply contains.
		   */
		  public void removeSchedulerNotifier(ServiceMessage message) {
			  try {
				  System.out.println("Remove job response " + message.getPayload().toString());
				  String SCHEDULED_JOB = "SCH_JOB";
				  	SqlFind<BackupConfig> find = Sql.all(BackupConfig.class).where(
							"key=?", new Object[]{SCHEDULED_JOB});
					BackupConfig config = ActiveRecord.findFirst(find);
					if (config != null) {
						config.delete();
					}
			  } catch (Exception ex) {
				  logger.severe("Error in deleting the scheduled task");
			  }
		  }

}
