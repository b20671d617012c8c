/*
 * Central mail service: it holds one transport per Long key, turns transport callbacks into
 * service notifications, and exchanges requests with other system services over the message bus.
 * Sync events reach it through MailSyncListener, which forwards most of them to the outer service
 * and builds the error notification itself. The part listeners answer a pending client request
 * with download progress or the loaded message. Power activity calls keep a synchronized set of
 * held ids, so a suspend can log what was still running. The device id is resolved lazily: two
 * asynchronous queries record their state in msgReceipts, and getDeviceId polls that state before
 * falling back to a generated id.
 */
package com.belraria.mail;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasItem;
import com.belraria.mail.exceptions.SecurityPolicyException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.YahooPrefs;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.NetworkActivityUser;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Part;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being a record-backed bus service, the class acts as the shutdown preventer, security
 * policy manager and connection state source for the transports.
 */
public class MailService extends LunaARService
                         implements ShutdownPreventer,
                                    SecurityPolicyManager,
                                    ConnectionStateProvider
{
	/**
	 * Shared instance; powerActivityEnd and performDeviceWipe send through this field rather than
	 * through this, so it must be set before either runs.
	 */
	static MailService service = null;

	/**
	 * powerResume walks the values to wake every transport.
	 */
	HashMap<Long,MailTransport> transports = new HashMap<Long,MailTransport>();
	/**
	 * Holds the innermost cause message of the latest login failure for each account id; written
	 * by setAccountLoginFailedReason.
	 */
	Map<Long,String> acctLoginFailedReasons = new HashMap<Long,String>();
    /**
     * Returned as is by getConnectionState and starts as null.
     */
    ConnectionState lastConnectionState = null;
	/**
	 * The three aggregate folders start as null, and updateUnreadCount skips any that are still
	 * null.
	 */
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
    /**
     * Cached device id, filled by a device profile reply or by generateDeviceId; getDeviceId
     * returns it directly once it is non-blank.
     */
    String deviceId = null;

	/**
	 * Per-account bridge from a transport to the service; it keeps the account so that onError can
	 * describe it in the notification.
	 */
	private class MailSyncListener implements SyncListener {
		final MailService service;
		final EmailAccount account;

		public MailSyncListener(MailService servRef, EmailAccount acct) {
			service = servRef;
			account = acct;
		}
		
		public void getBaton() {
			service.getBaton();
		}
		
		public void onCollectionAdded(EasCollection coll) {
			service.onCollectionAdded(coll);
		}
		
		public void onCollectionChanged(EasCollection coll) {
			service.onCollectionChanged(coll);
		}
		
		public void onCollectionItemChanged(EasItem item) {
			service.onCollectionItemChanged(item);
		}
		
		public void onCollectionItemDeleted(EasItem item) {
			service.onCollectionItemDeleted(item);
		}
		
		public void onCollectionItemDeleted(Class<? extends ActiveRecordBase> klass, long itemId) {
			service.onCollectionItemDeleted(klass, itemId);
		}
		
		public void onReadMail(Email mail) {
			service.onReadMail(mail);
		}
		
		public void onDeletedMail(EmailFolder folder, Email mail) {
			service.onDeletedMail(folder, mail);
		}
		
		public void onFolderListChanged() {
			service.onFolderListChanged();
		}

		public void onFolderSyncStatusChanged(EmailFolder folder) {
			service.onFolderSyncStatusChanged(folder);
		}

		public void onLoginFailed(EmailAccount account, SyncLoginException ex) {
			service.onLoginFailed(account, ex);
		}
		
		public void onProvisionFailed(EmailAccount account) {
			service.onProvisionFailed(account);
		}

		public void onMailChanged(Email mail) {
			service.onMailChanged(mail);
		}

		public void onMailSendCompleted(Email msg) {
          service.onMailSendCompleted(msg);
        }
          
        public void onMailSendFailed(Email msg, String reason) {
          service.onMailSendFailed(msg, reason);
        }
        
        public void onMailMoveFailed(Email msg, String reason) {
          service.onMailMovedFailed(msg, reason);
        }

		public void onNewMail(EmailFolder folder, Email mail) {
			service.onNewMail(folder, mail);
		}
		
		public void onSyncStarted(EmailFolder folder) {
			service.onSyncStarted(folder);
		}
		
		public void onSyncStatus(EmailFolder folder, int progress) {
			service.onSyncStatus(folder, progress);		
		}

		public void onSyncStopped(EmailFolder folder) {
			service.onSyncStopped(folder);
		}

		public void releaseBaton() {
			service.releaseBaton();
		}

		/**
		 * Builds one JSON notification from the account's domain, id and name, plus the exception
		 * class and message when present, then picks a "type" by the kind of throwable.
		 */
		public void onError(Throwable result) {
			try {
        		JSONObject config = new JSONObject();

        		config.put("domain", account.getAccountDomain());
        		config.put("accountDomain", account.getAccountDomain());

				config.put("account", account.getIdAsString());
				config.put("accountName", account.getName());
				if (result != null) {
					config.put("exception", result.getClass());
					config.put("reason", result.getMessage());
				}

                // Without a result the error is unknown.
                if (result == null) {
                    logger.warning("Someone called MailSyncListener.onError(null)");
                    
                    //Assume it is a sync failure since we don't know what the error is.
                    config.put("type", "SyncFailedException");
                }

				// sending extra info on ssl handshake exception (both reason and type)
				if (result instanceof SSLHandshakeException) {
					Throwable cause = result.getCause();
					config.put("type", "SSLHandshakeException");

					// Only a CertificateException cause replaces the reason; any other cause keeps
					// the handshake exception's own message.
					if (result instanceof SSLHandshakeException && cause != null && cause instanceof CertificateException) {
						// replacing the original reason with the certificate error
						config.put("reason", cause.getMessage());
					}

				} else if (result instanceof SyncLoginException) {
					// Walks the cause chain so the innermost cause supplies the reason; for a
					// login exception wrapping an IOException that wraps X, the reported reason is
					// X's message.
					String reason = result.getMessage();
					Throwable cause = result.getCause();
					while (cause != null) {
						reason = cause.getMessage();
						cause = cause.getCause();
					}
					config.put("reason", reason);
					config.put("type", "SyncLoginException");
					
					// Also stores the same innermost reason per account, so it outlives this
					// notification.
					setAccountLoginFailedReason(account, result);

					boolean inbound = false;
					boolean outbound = false;
					EmailFolder targetFolder = null;
					EmailAccount outAcct = null;
					
					// Set inbound and outbound in the credential error dictionary
					//  to record which accounts are in error
					if(account.getAccountDomain().equals("eas")) {
						inbound = true;
					} else {
						outAcct = account.getLinkedOutgoingAccount();
						inbound = (outAcct != null);
						
						outbound = !inbound;
					}
					
				    config.put("inbound", inbound);
				    config.put("outbound", outbound);
					
					// Set the target folder in the error dictionary on either the inbox
					//  or the outbox depending on the login failed direction
					if(inbound) {
						targetFolder = account.getInbox();
					} else {
						targetFolder = account.getOutbox();
					}
					
					// The targetFolder key is left out when the account has no such folder.
					if(targetFolder != null) {
					    config.put("targetFolder", targetFolder.getId());
					}
				} else {		
				    // Any other throwable, null included, is reported as a sync failure.
				    config.put("type", "SyncFailedException");
				}
				// Sent in every branch; only an exception while building the JSON stops it, and
				// that exception is just logged.
				sendNotification(config.toString());

			} catch (Exception ex) {
				logger.warning("SendMailListener.onSendFailed()", ex);
			}
		
		}

		public void onMailLoaded(Email mail) {
			service.onMailLoaded(mail);
		}
		
	}
	
	/**
	 * Streams download progress for one part back to a single pending service message; percent
	 * holds the last percentage sent.
	 */
	private class AttachmentPartListener implements PartListener {
	    private final ServiceMessage message;
	    private final Part part;
	    int percent = 0;

	    AttachmentPartListener(ServiceMessage msg, Part p) {
	        message = msg;
	        part = p;
	    }

        public void onMailLoaded(Email msg) {
	    }

	    public void onPartStatus(int status, int currentBytes, int totalBytes) {
	        // Integer math truncates; 512 of 2048 bytes gives 51200 / 2048 = 25, and a zero total
	        // gives 0 instead of dividing by zero.
	        int newPercent = totalBytes == 0 ? 0 : currentBytes * 100 / totalBytes;
	        // Only status-2 updates with an unchanged percentage are dropped, and every other
	        // status is always sent; since percent starts at 0, a first status-2 update at 0% is
	        // dropped.
	        if (newPercent == percent && status == 2) {
	            // skip updates with status 2 while the percentage hasn't changed
	            return;
	        }
	        percent = newPercent;

	        // The JSON is built by hand, for example {"status": 2, "progress": 25, "id": ...}.
	        StringBuilder sb = new StringBuilder(128);
	        sb.append('{');
	        sb.append("\"status\": ").append(status);
	        sb.append(", \"progress\": ");
	        // A zero or negative byte count reports 0 progress.
	        if(currentBytes > 0) {
	            sb.append(newPercent);
	        } else {
	            sb.append(0);
	        }
	        sb.append(", \"id\": ");
	        // A null part is reported with id "0".
	        if (part == null) {
	            sb.append("0");
	        } else {
	            sb.append(part.getIdAsString());
	        }
	        sb.append('}');

	        try {
				message.respond(sb.toString());
			} catch (LSException e) {
				logger.warning("MailServicePartListener.onPartStatus()", e);
			}
	    }

	    /**
	     * Answers the pending request with error code "-1", using the throwable's message when
	     * there is one and the fixed text otherwise.
	     */
	    public void onError(Throwable tr) {
	        // Respond to the currently pending request with an error reason
            try {
                logger.warning("AttachmentPartListener,onError() for part " + part.getId());
                String reason = "Failed to download attachment.";

                if (tr != null && tr.getMessage() != null) {
                    reason = tr.getMessage();
                }
                message.respondError("-1", reason);
            } catch (LSException e) {
                logger.warning("AttachmentPartListener.onError", e);
            }
	    }
	}

	/**
	 * Waits for the message body; once it has loaded, the pending request is answered through
	 * messageDetail, and progress updates are ignored.
	 */
	private class MessageBodyPartListener implements PartListener {
	    private final ServiceMessage message;

        MessageBodyPartListener(ServiceMessage msg) {
	        message = msg;
	    }

        public void onMailLoaded(Email msg) {

	        try {
	            // Each failure type is only logged, so this method sends the pending request no
	            // further reply.
	            messageDetail(message, false);
            } catch (JSONException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (ActiveRecordException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (LSException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            } catch (IOException e) {
                logger.warning("MailServicePartListener.onMessageLoaded()", e);
            }
	    }

	    public void onPartStatus(int status, int currentBytes, int totalBytes) {
	    }

	    /**
	     * Same error reply as for attachments, with code "-1" and a default text when the
	     * throwable has no message.
	     */
	    public void onError(Throwable tr) {
	        // Respond to the currently pending request with an error reason
            try {
                String reason = "Failed to download message text.";

                if (tr != null && tr.getMessage() != null) {
                    reason = tr.getMessage();
                }
                message.respondError("-1", reason);
			} catch (LSException e) {
				logger.warning("MessageBodyPartListener.onError", e);
			}
	    }
	}

	/**
	 * Power activity ids currently held; all access goes through the synchronized methods below,
	 * which lock this.
	 */
	private HashSet<String> activeSyncProcesses = new HashSet<>();
	
	/**
	 * The set keeps each id once; renew only suppresses the warning for an id that is already
	 * held.
	 */
	private synchronized void activeSyncProcessAdd(String powerID, boolean renew) {
		if (activeSyncProcesses.contains(powerID)) {
			if (!renew) {
				logger.warning("powerActivityStart: power activity already started for: " + powerID);
			}
		} else { 
			activeSyncProcesses.add(powerID);
		}
	}
	
	/**
	 * Removing an unknown id only logs a warning.
	 */
	private synchronized void activeSyncProcessRemove(String powerID) {
		if (activeSyncProcesses.contains(powerID)) {
			activeSyncProcesses.remove(powerID);
		} else {
			logger.warning("powerActivityEnd: powerID not found: " + powerID);
		}
	}
	
	/**
	 * Called on suspend; it logs every id still held, so sleeps during a sync can be traced.
	 */
	private synchronized void activeSyncProcessShowBusy() {
		if (activeSyncProcesses.size() > 0) {
			logger.warning("Device went to sleep while mail transports syncing.");
			for (String id : activeSyncProcesses) {
				logger.warning("ActiveSyncProcess: " + id);
			}
		}
	}
	
	/**
	 * Sends activityStart with the id and duration and checks the callback's result. Only on
	 * success is the id recorded; a failure throws ShutdownPreventerException and leaves the set
	 * unchanged. A JSONException is only logged and the id is not recorded.
	 */
	private void powerActivityStart(String powerID, int useTime, boolean renew) throws ShutdownPreventerException {
		try {

			JSONObject message = new JSONObject();

			message.put("id", powerID);
			message.put("duration_ms", useTime);

			PowerActivityStartCallback cb = new PowerActivityStartCallback(this, logger);
			sendMessageWithCallback("palm://com.belraria.power/com/belraria/power/activityStart", message.toString(), cb);

			Thread t = Thread.currentThread();
			logger.warning("transport thread " + t.getName() + " (" + t.getId() + ") waiting for powerd response to power/activityStart (response id: " + cb.id + ")");
			
			if (!cb.isSuccess()) {
				ShutdownPreventerException t1 = new ShutdownPreventerException("Failed to get ACK from powerd when requesting activityStart.");
				logger.warning("", t1);
				throw t1;
			}
			activeSyncProcessAdd(powerID, renew);
		} catch (JSONException e) {
			logger.warning("MailService.powerActivityStart", e);
		}
	}
	
	/**
	 * Start and extend differ only in the renew flag passed down.
	 */
	public void powerActivityStart(String powerID, int useTime) throws ShutdownPreventerException {
		powerActivityStart(powerID, useTime, false);
	}
	
	public void powerActivityExtend(String powerID, int useTime) throws ShutdownPreventerException {
		powerActivityStart(powerID, useTime, true);
	}
	
	/**
	 * The id is dropped locally before the end request goes out, and the request is sent even when
	 * the id was not tracked; no reply handler is given.
	 */
	public void powerActivityEnd(String powerID) {
		try {
			activeSyncProcessRemove(powerID);

			JSONObject message = new JSONObject();

			message.put("id", powerID);
			service.sendMessage("palm://com.belraria.power/com/belraria/power/activityEnd", message.toString(), null);

		} catch (JSONException e) {
			logger.warning("MailService.powerActivityEnd", e);
		}
	}	
	
	/**
	 * Only a payload of exactly "{}" triggers the busy log; any other payload is ignored.
	 */
	public void powerSuspended(ServiceMessage msg) {
		String payload = msg.getPayload();		
		if (payload != null && payload.equals("{}")) {
			activeSyncProcessShowBusy();
		}
	}
	
	/**
	 * As with suspend, only a "{}" payload wakes the transports.
	 */
	public void powerResume(ServiceMessage msg) {
		String payload = msg.getPayload();
		logger.warning("MailService.powerResume: " + payload);
		if (payload != null && payload.equals("{}")) {
			for (MailTransport t : transports.values()) {
				t.onPowerResume();
			}
		}
	}

	enum MessageState {WAITING_FOR_RESPONSE,SUCCESS_RESPONSE,ERROR_RESPONSE}
	/**
	 * Keys are "deviceIDRequest" and "deviceProfileRequest"; an absent key means that query has
	 * not been sent.
	 */
	Map<String,MessageState> msgReceipts = new HashMap<String,MessageState>(5);
	/**
	 * Tries, in order: the cached non-blank id, the NDU query state (not when hosted), the profile
	 * query state, and finally a generated id. A query still waiting gets one 5 second sleep and
	 * is then treated as an error, so a call can take about 10 seconds. On a first call the local
	 * ids is still null after retrieveDeviceId, so the NDU branch is passed over and the fresh
	 * profile state is read.
	 */
	public String getDeviceId(){
		if(deviceId != null && deviceId.trim().length() > 0){
			return deviceId;
		}
		// get the state of our device ID request message and profile request
		MessageState ids = msgReceipts.get("deviceIDRequest");

		if(ids == null){
			retrieveDeviceId();
		}

		// If the NDU id request is still waiting, wait for a short period and check again.
		// If it succeeded, the device id is already set.
		if (!ConfigRoot.isHosted()) {
			if(ids == MessageState.WAITING_FOR_RESPONSE){
				try{
					// An interrupt is ignored, and the state is checked again at once.
					Thread.sleep(5000);
				}catch(InterruptedException ex){}

				ids = msgReceipts.get("deviceIDRequest");
				if(ids == MessageState.WAITING_FOR_RESPONSE){
					logger.warning("####Got no response from device profile service for device id request");
					// A timed-out NDU query counts as an error, so control falls through to the
					// profile query.
					ids = MessageState.ERROR_RESPONSE;
				}
			}
			if(ids == MessageState.SUCCESS_RESPONSE){
				return deviceId;
			}
		}

		// Try the device profile if ndu id didn't work. If it fails, fall back on a generated id
		ids = msgReceipts.get("deviceProfileRequest");

		if(ids == MessageState.WAITING_FOR_RESPONSE){
			try{
				Thread.sleep(5000);
			}catch(InterruptedException ex){}

			ids = msgReceipts.get("deviceProfileRequest");
			if(ids == MessageState.WAITING_FOR_RESPONSE){
				logger.warning("####Got no response from device profile service for device id request");
				ids = MessageState.ERROR_RESPONSE;
			}
		}
		if(ids == MessageState.SUCCESS_RESPONSE){
			return deviceId;
		}

		// try fake device ID
		deviceId = generateDeviceId();
		return deviceId;
	}
	
	/**
	 * In hosted mode the id is generated at once and no query is sent, leaving msgReceipts empty.
	 * Otherwise both subscribe queries go out, their replies are routed to the named handler
	 * methods, and both states are marked waiting.
	 */
	private void retrieveDeviceId(){
		if (ConfigRoot.isHosted()) {
			deviceId = generateDeviceId();
			return;
		}

		logger.fine("&&&Querying device profile service to obtain device id...");
		sendMessage("palm://com.belraria.deviceprofile/getNduId", "{\"subscribe\":true}", "readDeviceGUIDResponse");
		msgReceipts.put("deviceIDRequest", MessageState.WAITING_FOR_RESPONSE);
		sendMessage("palm://com.belraria.deviceprofile/getDeviceProfile", "{\"subscribe\":true}", "readDeviceProfileResponse");
		msgReceipts.put("deviceProfileRequest", MessageState.WAITING_FOR_RESPONSE);
	}
	
	private String generateDeviceId(){
		String fakeId = FakeDeviceId.getDeviceId();
		logger.fine("### device id: " + fakeId);
		return fakeId;
	}
	
	/**
	 * A payload with "nduId" sets deviceId and marks the NDU query successful; a missing payload,
	 * or a getString failure because the key is absent, marks it as an error.
	 */
	public void readDeviceGUIDResponse(ServiceMessage msg) throws JSONException, LSException{
		JSONObject response = null;
		try{
			response = msg.getJSONPayload();
			if(response != null){
				logger.fine("###Got response from device profile service: " + response);
				deviceId = response.getString("nduId");
				
				if(deviceId == null){
					logger.warning("*****No NDU id found from device profile service.");
					msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
				}
				logger.fine("###Got device id from device profile: " + deviceId);
				msgReceipts.put("deviceIDRequest", MessageState.SUCCESS_RESPONSE);
			}else{
				logger.warning("Error in retrieving device ID: no response payload");
				msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
			}
		}catch(JSONException ex){
			logger.fine("###Unable to get device ID" +  ex);
			msgReceipts.put("deviceIDRequest", MessageState.ERROR_RESPONSE);
		}
	}
	

	/**
	 * Reads the id from "deviceInfo": a non-blank "nduId" wins, otherwise "deviceId" is used. A
	 * missing "deviceInfo" object throws and is caught, which marks the query as an error.
	 */
	public void readDeviceProfileResponse(ServiceMessage msg) throws JSONException, LSException{
		JSONObject response = null;
		try{
			response = msg.getJSONPayload();
			if(response != null){
				JSONObject devInfo = response.getJSONObject("deviceInfo");
				// A non-blank nduId is preferred over the device id.
				String profileId = devInfo.optString("nduId", "");
				if(profileId.trim().length() == 0){
					profileId = devInfo.optString("deviceId", "");
					// keep only the part after the first ':'
					if(profileId.indexOf(':') > 0){
						profileId = profileId.substring(profileId.indexOf(':') + 1);
					}
				}
				// A blank result marks the profile query as an error and leaves deviceId
				// untouched.
				if(profileId.trim().length() > 0){
					// An id already obtained from the NDU reply is kept.
					if(deviceId == null || deviceId.trim().length() == 0){
						deviceId = profileId;
					}
					msgReceipts.put("deviceProfileRequest", MessageState.SUCCESS_RESPONSE);
				}else{
					msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
				}
				 
			}else{
				logger.warning("Error in retrieving device ID: no response payload");
				msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
			}
		}catch(JSONException ex){
			logger.warning("Unable to get device ID" +  ex);
			msgReceipts.put("deviceProfileRequest", MessageState.ERROR_RESPONSE);
		}
	}
		
    /**
     * Directory holding the email app's main page; it stays null until readEmailAppInfo finds a
     * slash past index 0.
     */
    private String emailAppLocation = null;

    /**
     * The reply is routed to readEmailAppInfo.
     */
    private void retrieveEmailAppInfo(){
        sendMessage("palm://com.belraria.applicationManager/getAppInfo", "{\"appId\": \"com.belraria.app.email\"}", "readEmailAppInfo");
    }

    public void readEmailAppInfo(ServiceMessage msg) throws JSONException, LSException{
        JSONObject response = null;

        try{
            response = msg.getJSONPayload();
            JSONObject retInfo = response.getJSONObject("appInfo");
            String mainPage = retInfo.getString("main");
            // For example, "dir/sub/index.html" gives "dir/sub"; with no slash, or a slash only at
            // index 0, the previous value is kept.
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
    public void setYahooPartnerId(ServiceMessage msg) throws JSONException, LSException{
        JSONObject response = null;
        try{
          response = msg.getJSONPayload();
          logger.warning("@@@@setting info:" + response);
          String partnerId = response.getString("id");
          YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
          prefs.setPartnerId(partnerId);
          prefs.save();
        } catch (ActiveRecordException e) {
            logger.warning("Unable to persist Yahoo partner id: " + e);
        } catch (JSONException e) {
            logger.warning("Unable to persist Yahoo partner id: " + e);
        }
        msg.respondTrue();
    }

    /**
     * Needs both "id" and "name"; if either is missing, the JSONException skips the save, but the
     * reply is still true.
     */
    public void setYahooPartnerInfo(ServiceMessage msg) throws JSONException, LSException{
        JSONObject response = null;
        try{
          response = msg.getJSONPayload();
          logger.warning("####setting info:" + response);
          String partnerId = response.getString("id");
          String partnerName = response.getString("name");
          YahooPrefs prefs = YahooPrefs.get(YahooPrefs.class);
          prefs.setPartnerId(partnerId);
          prefs.setPartnerName(partnerName);
          prefs.save();
        } catch (ActiveRecordException e) {
            logger.warning("Unable to persist Yahoo partner info: " + e);
        } catch (JSONException e) {
            logger.warning("Unable to persist Yahoo partner info: " + e);
        }
        msg.respondTrue();
      }

	/**
	 * Fires a change event for the folder itself; the all-inboxes folder is notified only for
	 * inbox-use folders, while the flagged and unread folders are notified for any folder,
	 * whenever they exist.
	 */
	private void updateUnreadCount(EmailFolder folder){
        Database.notifyRecordChangedEvent(EmailFolder.class, folder.getId());
		if(folder.getUse() == EmailFolder.Use.INBOX){
			if (allInboxesFolder != null) {
	            Database.notifyRecordChangedEvent(InboxesEmailFolder.class, allInboxesFolder.getId());
			}
		}
        if (flaggedFolder != null) {
            Database.notifyRecordChangedEvent(FlaggedEmailFolder.class, flaggedFolder.getId());
        }
        if (unreadFolder != null) {
            Database.notifyRecordChangedEvent(UnreadEmailFolder.class, unreadFolder.getId());
        }
	}

	/**
	 * Set a failure message that will be sent to the email app if the email account log in fails
	 * 
	 * @param acct - Email account that failed login
	 * @param ex - Failed login exception
	 */
    private void setAccountLoginFailedReason(EmailAccount acct, Throwable ex) {
        if(acct == null || ex == null) {
            return;
        }

        // Keeps only the innermost cause's message and overwrites any earlier reason stored for
        // the same account id.
        String reason = ex.getMessage();
        Throwable cause = ex.getCause();
        while (cause != null) {
            reason = cause.getMessage();
            cause = cause.getCause();
        }

        acctLoginFailedReasons.put(acct.getId(), reason);
    }

    /**
     * Get the reason for the most recently failed log in 
     * 
     * @param acct - Email account in question
     * 
     * @return - Reason for last failed log in
     */
    @SuppressWarnings("unused")
    private String getAccountLoginFailedReason(EmailAccount acct) {
        if(acct == null) {
            return "";
        }

        // Returns null when no reason is stored; "" is returned only for a null account.
        return acctLoginFailedReasons.get(acct.getId());
    }

    /**
     * Clear the failed login reason stored for the account
     * 
     * @param acct - Email account in question
     */
    @SuppressWarnings("unused")
    private void clearAccountLoginFailedReason(EmailAccount acct) {
        if(acct == null) {
            return;
        }

        acctLoginFailedReasons.remove(acct.getId());
    }

	/**
	 * Replies with a fixed version string under "version".
	 */
	public void getVersion(ServiceMessage msg) throws JSONException, LSException {
		JSONObject reply = new JSONObject();

		reply.put("version", "r223124");
		msg.respond(reply.toString());
	}

	/**
	 * Serializes the policy, sends it to the system manager and blocks the calling thread until
	 * the callback object is notified.
	 */
	public void setSecurityPolicy(SecurityPolicy policy) throws SecurityPolicyException {
		try {
			String policyJson = policy.toJSONString();

			logger.warning("Setting security policy: " + policyJson);

			SecurityPolicyCallback cb = new SecurityPolicyCallback(this, logger);
			// Sending and waiting happen inside one synchronized block on cb, and wait releases
			// the monitor only once it has begun, so a reply that notifies under that monitor
			// cannot be missed.
			synchronized (cb) {
				sendMessageWithCallback("palm://com.belraria.systemmanager/setSecurityPolicy", policyJson, cb);

				Thread t = Thread.currentThread();
				logger.warning("transport thread " + t.getName() + " (" + t.getId() + ") waiting for setSecurityPolicy response");
				cb.wait();

				if (!cb.isSuccess()) {
					SecurityPolicyException t1 = new SecurityPolicyException("Failed to set security policies.");
					logger.warning("", t1);
					throw t1;
				}
			}
		} catch (InterruptedException e) {
			logger.warning("MailService.setSecurityPolicy", e);
		}
	}

	/**
	 * A null id is only logged; otherwise the removal is sent without a reply handler.
	 */
	public void removeSecurityPolicy(String id) throws JSONException {
		logger.warning("Removing security policy: " + id);
		if (id != null) {
			JSONObject message = new JSONObject();
			message.put("id", id);
			sendMessage("palm://com.belraria.systemmanager/removeSecurityPolicy", message.toString(), null);
		}
	}

	/**
	 * Logs with a fresh Throwable to record the calling stack, requests the storage erase, then
	 * notifies clients with type "new" and an empty folder list.
	 */
	public void performDeviceWipe() {
		logger.severe("PERFORMING A DEVICE WIPE!", new Throwable());

		sendMessage("palm://com.belraria.storage/erase/Wipe", "{}", null);

        try {
                JSONObject msgPayload = new JSONObject();
                JSONArray folderList = new JSONArray();

                msgPayload.put("type", "new");
                msgPayload.put("list", folderList);
                service.sendNotification(msgPayload.toString());

        } catch (JSONException jex) {
                logger.warning("MailService.performDeviceWipe", jex);
        }

	}

	/**
	 * Returns whatever was last stored, which can be null.
	 */
	public ConnectionState getConnectionState() {
	        return lastConnectionState;
	}

    /**
     * Both network activity hooks are no-ops here.
     */
    public void networkActivityStart(NetworkActivityUser nau) {
    }       

    public void networkActivityStop(NetworkActivityUser nau) {
    }
}
