package com.belraria.mail;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.exceptions.SecurityPolicyException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.NetworkActivityUser;
import com.belraria.mail.transports.PowerActivityUser;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.boot.ConfigRoot;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Luna service for mail. It keeps one transport per account id and owns the device id lookup,
 * powerd activities and alarms, and security policy calls.
 */
public class MailService extends LunaARService
    implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	Map<Long, String> acctLoginFailedReasons = new HashMap<Long, String>();
	
	ConnectionState lastConnectionState = null;
	
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
	
	String deviceId = null;
	
	enum MessageState {
		WAITING_FOR_RESPONSE,
		SUCCESS_RESPONSE,
		ERROR_RESPONSE
	}
	/**
	 * Holds the state of each device profile request, keyed "deviceIDRequest" and
	 * "deviceProfileRequest". A missing key means that request was never sent.
	 */
	Map<String, MessageState> msgReceipts = new HashMap<String, MessageState>(5);
	private String emailAppLocation = null;
		
	private void powerActivityStart(String powerID, int durationMillis, boolean renew) 
    	throws ShutdownPreventerException
    {
		
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", powerID);
			obj.put("duration_ms", durationMillis);
			
			PowerActivityStartCallback cb = new PowerActivityStartCallback(this, logger);
			
			sendMessageWithCallback("palm://com.belraria.power/com/belraria/power/activityStart", obj.toString(), cb);
			
			Thread t = Thread.currentThread();
			if (logger.isFinerLoggable)
				logger.finer("transport thread " + t.getName() + " (" + t.getId() + ") waiting for powerd response to power/activityStart (response id: " + cb.id + ")" );
	   		
			// The local activity is recorded only after powerd reports success. On failure the
			// caller gets ShutdownPreventerException and nothing is added.
			if (!cb.isSuccess()) {
				ShutdownPreventerException ex = new ShutdownPreventerException("Failed to get ACK from powerd when requesting activityStart.");
				logger.warning("", ex);
				throw ex;
			}
    		
			// renew is false for a new activity and true when it is called through
			// powerActivityExtend.
			activeSyncProcessAdd(powerID, renew);
		}
		catch (JSONException e) {
			logger.warning("MailService.powerActivityStart", e);
		}
    }

	public void powerActivityStart(String powerID, int durationMillis)
        	throws ShutdownPreventerException {
		powerActivityStart(powerID, durationMillis, false);
	}
	
	public void powerActivityExtend(String powerID, int durationMillis)
    	throws ShutdownPreventerException {
		powerActivityStart(powerID, durationMillis, true);
	}
	
	public void powerActivityEnd(String powerID) {
		
		try {
			// The local record is dropped before the end request goes out. No reply is awaited.
			activeSyncProcessRemove(powerID);
			
			JSONObject obj = new JSONObject();
			obj.put("id", powerID);
			
			sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", obj.toString(), null);
			
		}
		catch (JSONException e) {
			logger.warning("MailService.powerActivityEnd", e);
		}
    }
    
	public void powerSuspended(ServiceMessage msg)
    {
		String payload = msg.getPayload();
		// Only an exact "{}" payload counts as a suspend notice; any other payload is ignored.
		if (payload != null && payload.equals("{}")) {
			activeSyncProcessShowBusy();
		}
    }
	
	public void powerResume(ServiceMessage msg) {
		
		String payload = msg.getPayload();
		logger.fine("MailService.powerResume: " + payload);
		
		// Transports are told to resume only for an exact "{}" payload.
		if (payload != null && payload.equals("{}")) {
			for (MailTransport t : transports.values()) {
				t.onPowerResume();
			}
		}
		
	}

    public String getDeviceId() {
    	if (deviceId != null && deviceId.trim().length() > 0) return deviceId;
        // A missing receipt means the device profile service has not been asked yet. In that case
        // the two requests are sent now.
        MessageState deviceProfileResponseReceived = msgReceipts.get("deviceIDRequest");
        if (deviceProfileResponseReceived == null) {
        	retrieveDeviceId();
        }
        
        // Only when not hosted, each pending request gets one wait of 5 seconds. A request still
        // WAITING after that counts as failed. If neither request ends in SUCCESS_RESPONSE, the
        // value from generateDeviceId is stored and returned.
        if (!ConfigRoot.isHosted()) {
        	if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
                try {
                	Thread.sleep(5000);
                }
                catch (InterruptedException ixe) {
                	;
                }
                deviceProfileResponseReceived = msgReceipts.get("deviceIDRequest");
                
                if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
                	logger.warning("####Got no response from device profile service for device id request");
                	deviceProfileResponseReceived = MessageState.ERROR_RESPONSE;
                }
        	}
        	if (deviceProfileResponseReceived == MessageState.SUCCESS_RESPONSE) return deviceId;
        }
        
        deviceProfileResponseReceived = msgReceipts.get("deviceProfileRequest");
        if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
            try {
            	Thread.sleep(5000);
            }
            catch (InterruptedException ixe) {
            	;
            }
            deviceProfileResponseReceived = msgReceipts.get("deviceProfileRequest");
            
            if (deviceProfileResponseReceived == MessageState.WAITING_FOR_RESPONSE) {
            	logger.warning("####Got no response from device profile service for device id request");
            	deviceProfileResponseReceived = MessageState.ERROR_RESPONSE;
            }
        }
        
        if (deviceProfileResponseReceived == MessageState.SUCCESS_RESPONSE) return deviceId;
        else {
        	deviceId = generateDeviceId();
        }
        return deviceId;
    }

	/**
	 * Asynchronous: device id obtained via response to luna call to get device ID
	 */
	private void retrieveDeviceId() {
        
		// In hosted mode no service is queried and no receipt is recorded.
		if (ConfigRoot.isHosted()) {
			deviceId = generateDeviceId();
			return;
		}
		
		logger.fine("&&&Querying device profile service to obtain device id...");
		sendMessage("palm://com.belraria.deviceprofile/getNduId", "{\"subscribe\":true}", "readDeviceGUIDResponse");
		// Each receipt is marked WAITING right after its request is sent. The response handler
		// then moves it to SUCCESS_RESPONSE or ERROR_RESPONSE.
		msgReceipts.put("deviceIDRequest", MessageState.WAITING_FOR_RESPONSE);
        
		sendMessage("palm://com.belraria.deviceprofile/getDeviceProfile", "{\"subscribe\":true}", "readDeviceProfileResponse");
		msgReceipts.put("deviceProfileRequest", MessageState.WAITING_FOR_RESPONSE);
    }

	/**
	 * Returns the device id supplied by FakeDeviceId.
	 */
	private String generateDeviceId() {
		String deviceId = FakeDeviceId.getDeviceId();
		logger.fine("### device id: " +deviceId);
		return deviceId;
	}

    public void readDeviceGUIDResponse(ServiceMessage msg)
    	throws JSONException, LSException {
    	
		try {
			JSONObject response = msg.getJSONPayload();
			if (response != null) {
				logger.fine("###Got response from device profile service: "+response);
    			deviceId = response.getString("nduId");
    			if(deviceId == null) {
    				logger.warning("*****No NDU id found from device profile service.");
    				msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
    			}
    			logger.fine("###Got device id from device profile: "+deviceId);
    			msgReceipts.put("deviceIDRequest", MessageState.SUCCESS_RESPONSE);
    		}
			else {
				logger.warning("Error in retrieving device ID: " + response.getString("errorCode"));
				msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
			}
		} catch (JSONException e) {
			logger.fine("###Unable to get device ID"+e);
			msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
		}	
    }

    public void readDeviceProfileResponse(ServiceMessage msg)
    	throws JSONException, LSException {
    	
		try {
			JSONObject response = msg.getJSONPayload();
			if (response != null) {
				JSONObject deviceInfo = response.getJSONObject("deviceInfo");
    			// A non-blank nduId wins and ends the lookup.
    			deviceId = deviceInfo.optString("nduId","");
    			if(deviceId.trim().length() > 0) {
    				msgReceipts.put("deviceProfileRequest", MessageState.SUCCESS_RESPONSE);
    				return;
    			}

    			// Fallback when nduId is blank: keep the text after the first colon, so "x:y"
    			// becomes "y". If there is no colon, or it sits at index 0, the receipt is not
    			// updated.
    			deviceId = deviceInfo.optString("deviceId","");
    			if(deviceId.indexOf(':') > 0) {
    				deviceId = deviceId.substring(deviceId.indexOf(':')+1);
    				msgReceipts.put("deviceProfileRequest", MessageState.SUCCESS_RESPONSE);
    			}
    		}
			else {
				logger.warning("Error in retrieving device ID: " + response.getString("errorCode"));
				msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
			}
		} catch (JSONException e) {
			logger.warning("Unable to get device ID"+e);
			msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
		}	
		
    }

    /**
     * Asynchronous: email app info obtained via response to luna call to app manager
     */
	private void retrieveEmailAppInfo() {
		sendMessage("palm://com.belraria.applicationManager/getAppInfo",
				"{\"appId\": \"com.belraria.app.email\"}",
				"readEmailAppInfo");
	}
	
    public void readEmailAppInfo(ServiceMessage msg)
		throws JSONException, LSException {
    	JSONObject response = null;
		try {
			response = msg.getJSONPayload();
			JSONObject appInfo = response.getJSONObject("appInfo");
			String mainPage = appInfo.getString("main");
			// The location is the main page path up to its last slash, so "a/b/index.html" gives
			// "a/b". With no slash, or only a leading one, emailAppLocation keeps its previous
			// value.
			int ndx = mainPage.lastIndexOf("/");
			if (ndx > 0) {
				emailAppLocation = mainPage.substring(0, ndx);
			}
		} catch (JSONException e) {
			logger.warning("Unable to get email app info from response: " + response, e);
		}
	}

    
    public String getEmailAppLocation() {
    	return emailAppLocation;
    }

    @Deprecated
	public void setYahooPartnerId(ServiceMessage msg)
    	throws JSONException, LSException {
		try {
			JSONObject response = msg.getJSONPayload();
			logger.info("@@@@setting info:" + response);
			String id = response.getString("id");
			YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
			prefs.setPartnerId(id);
			prefs.save();
		} catch (ActiveRecordException e) {
			logger.warning("Unable to persist Yahoo partner id: " + e);
		} catch (JSONException e) {
			logger.warning("Unable to persist Yahoo partner id: " + e);
		}
		
		// The caller always gets true, even when the prefs could not be saved.
		msg.respondTrue();
	}

	public void setYahooPartnerInfo(ServiceMessage msg) 
        	throws JSONException, LSException {
		try {
			JSONObject response = msg.getJSONPayload();
			logger.info("####setting info:" + response);
			String id = response.getString("id");
			String name = response.getString("name");
			YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
			prefs.setPartnerId(id);
			prefs.setPartnerName(name);
			prefs.save();
		} catch (ActiveRecordException e) {
			logger.warning("Unable to persist Yahoo partner info: " + e);
		} catch (JSONException e) {
			logger.warning("Unable to persist Yahoo partner info: " + e);
		}
		
		// The caller always gets true, even when the prefs could not be saved.
		msg.respondTrue();
	}
	
	private void updateUnreadCount(EmailFolder folder)
	{
		Database.notifyRecordChangedEvent(EmailFolder.class, folder.getId());
		// The all-inboxes folder is notified only for inbox folders. The flagged and unread
		// folders are notified for every change.
		if (folder.getUse() == EmailFolder.Use.INBOX) {
			if (allInboxesFolder != null)
				Database.notifyRecordChangedEvent(InboxesEmailFolder.class, allInboxesFolder.getId());
		}
		if (flaggedFolder != null)
			Database.notifyRecordChangedEvent(FlaggedEmailFolder.class, flaggedFolder.getId());
		if (unreadFolder != null)
			Database.notifyRecordChangedEvent(UnreadEmailFolder.class, unreadFolder.getId());
	}


	public void getVersion(ServiceMessage msg) throws JSONException, LSException {
		JSONObject response = new JSONObject();
		response.put("version","r204903"); 
		msg.respond(response.toString());
	}
	
	public void setSecurityPolicy(SecurityPolicy policy)
		throws SecurityPolicyException
	{		
		try {
			String policyJSON = policy.toJSONString();
			
			logger.warning("Setting security policy: " + policyJSON);
			
			SecurityPolicyCallback cb = new SecurityPolicyCallback(this, logger);
			// Holding cb's monitor from before the request is sent until wait() means a notify
			// issued under that monitor cannot slip in ahead of the wait. An interrupt ends the
			// wait, is logged, and the method returns without throwing.
			synchronized(cb) {
				
				sendMessageWithCallback("palm://com.belraria.systemmanager/setSecurityPolicy", policyJSON, cb);
	    		
				Thread t = Thread.currentThread();
				logger.warning("transport thread " + t.getName() + " (" + t.getId() + ") waiting for setSecurityPolicy response");
				
				cb.wait();
				
				if (!cb.isSuccess()) {
					SecurityPolicyException ex = new SecurityPolicyException("Failed to set security policies.");
					logger.warning("",  ex);
					throw ex;
				}
			}
		}
		catch (InterruptedException e) {
			logger.warning("MailService.setSecurityPolicy", e);
		}		
	}
	
	public void removeSecurityPolicy(String groupId)
		throws JSONException
	
	{
		logger.warning("Removing security policy: " + groupId);
		// A null groupId is logged but no request is sent.
		if (groupId != null) {
			JSONObject obj = new JSONObject();
			obj.put("id", groupId);
			sendMessage("palm://com.belraria.systemmanager/removeSecurityPolicy", obj.toString(), null);
		}
	}
	
	public void performDeviceWipe()
	{
		logger.severe("PERFORMING A DEVICE WIPE!", new Throwable());
		// The wipe request is sent first and does not wait for a reply. A failure building the
		// notification is only logged.
		sendMessage("palm://com.belraria.storage/erase/Wipe", "{}", null);
		
		try {
			JSONObject mainJsonObj = new JSONObject();
			mainJsonObj.put("type", "new");

			JSONArray notificationJsonArray = new JSONArray();
			mainJsonObj.put("list", notificationJsonArray);
			sendNotification(mainJsonObj.toString());			
		}
		catch (JSONException e) {
			logger.warning("MailService.performDeviceWipe", e);
		}
	}
	
	public ConnectionState getConnectionState()
	{
		return lastConnectionState;
	}
    
    // no-op implementations
	public void networkActivityStart(NetworkActivityUser user) {}
	public void networkActivityStop(NetworkActivityUser user) {}
	
	private void setAccountLoginFailedReason(EmailAccount acct, Throwable ex) {
		if (acct == null || ex == null){
			return;
		}
		
		// Use the message of the innermost cause
		String reason = ex.getMessage();
		Throwable cause = ex.getCause();
		while (null != cause) {
			reason = cause.getMessage();
			cause = cause.getCause();
		}
		
		acctLoginFailedReasons.put(acct.getId(), reason);
	}

	/**
	 * A null account gives "". An account with no stored reason gives null.
	 */
	private String getAccountLoginFailedReason(EmailAccount acct) {
		if (acct == null){
			return "";
		}
		
		return acctLoginFailedReasons.get(acct.getId());
	}

	private void clearAccountLoginFailedReason(EmailAccount acct) {
		if (acct == null){
			return;
		}
		
		acctLoginFailedReasons.remove(acct.getId());
	}

	public void clearLoginFailed(ServiceMessage msg) throws
		JSONException, ActiveRecordException, LSException
	{
		JSONObject msgParams = msg.getJSONPayload();
		// optBoolean treats a missing syncAccount as false.
		boolean syncAccount = msgParams.optBoolean("syncAccount");
		
		EmailAccount account = getRecord(msg, msgParams, EmailAccount.class, "account");
		if (account != null) {
			// Only the loginFailed column is written, and only when the flag was set.
			if (account.isLoginFailed()) {
				account.setLoginFailed(false);
				account.update(new String[] {"loginFailed"});
			}

			if (syncAccount) {
				MailTransport transport = getOrCreateTransport(account, true);
				if (transport != null) {
					transport.syncAccount();
				}
			}
		}
		msg.respondTrue();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	
	HashMap<String, MailTimerTask> timeouts = new HashMap<String, MailTimerTask>();
	
	/**
	 * Alarm times are sent in UTC as "MM/dd/yyyy HH:mm:ss", so epoch 0 formats as "01/01/1970
	 * 00:00:00". Locale.US keeps the digits and format fixed whatever the device locale.
	 */
	static DateFormat utcDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
	static {
		utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));	
	}
    
	void schedulePowerdAlarm(Date time, String key, JSONObject params, String callbackUri)
	
	throws JSONException
	{
    	JSONObject wakeupParams = new JSONObject();
    	wakeupParams.put("key", key);
        wakeupParams.put("uri", callbackUri);
		// Synchronize, since DateFormat isn't thread-safe
    	synchronized (MailService.utcDateFormat) {
    		wakeupParams.put("at", MailService.utcDateFormat.format(time));
    	}
    	wakeupParams.put("params", params);
    	wakeupParams.put("wakeup", true);
    	sendMessage("palm://com.belraria.power/timeout/set", wakeupParams.toString(), null);
	}
	
	void clearPowerdAlarm(String key)
	{
    	// The key is inserted verbatim into the JSON text.
    	sendMessage("palm://com.belraria.power/timeout/clear", "{\"key\": \"" + key + "\"}", null);
	}

	public MailTimerTask scheduleTimeout(String key, long delay, Runnable callback)
	{
		// Create the underlying task
		MailTimerTask timerTask = new MailTimerTask(callback) {
			boolean cancelled = false;
			
			@Override public void run() {
				this.callback.run();
			}
			
			// The map entry is removed only on the first cancel. The powerd alarm clear is sent on
			// every call.
			@Override public void cancel() {
				synchronized(timeouts) {
					if (!cancelled) {
						cancelled = true;
						timeouts.remove(key);
					}
				}
				clearPowerdAlarm(key);
			}
		};
		
		// Schedule the wakeup
		try {
	    	JSONObject wakeupParams = new JSONObject();
	    	wakeupParams.put("key", key);
			// The alarm fires delay milliseconds from now, so a delay of 60000 wakes about one
			// minute later.
			Date time = new Date(System.currentTimeMillis() + delay);
			schedulePowerdAlarm(time, key, wakeupParams, "palm://com.belraria.mail/timeoutCallback");
		} catch (JSONException e) {
			logger.warning("Failed to schedule wakeup", e);
		}
		
	    // Save the timer
		synchronized(timeouts) {
			// This replaces any earlier task stored under the same key. The task is stored even if
			// scheduling the wakeup failed, in which case no alarm will fire for it.
			timeouts.put(key, timerTask);
		}
		
		return timerTask;
	}
	
	
	public void timeoutCallback(ServiceMessage msg) throws JSONException {
		JSONObject payload = msg.getJSONPayload();
		String key = payload.getString("key");
		
		// Remove the pending task for this key before running it
		MailTimerTask task;
		synchronized(timeouts) {
			task = timeouts.remove(key);
		}
		if (task != null) {
			PowerActivityUser.runTask(task);
		}
	}
	
	
}
