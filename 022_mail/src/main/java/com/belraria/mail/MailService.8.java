package com.belraria.mail;

import com.belraria.accounts.Account;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasCollection;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.eas.EasItem;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.PartListener;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.Folder;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLHandshakeException;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mail service passes requests from applications on to the relevant mail transport.
 * 
 * The MailService also schedules wakeups with the task scheduler so that transports can sync their accounts.
 */
public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {

    /**
     * Stays null until assigned. cancelWakeup checks it before sending.
     */
    static MailService service = null;
    
    /**
     * Maps account id to its transport. The scheduler callback looks transports up by the account
     * id it was given.
     */
    HashMap<Long,MailTransport> transports = new HashMap<Long,MailTransport>();

    // Folder for all inboxes
    InboxesEmailFolder allInboxesFolder = null;
    
    /**
     * Request that we synchronize a particular folder, or cancel a syncing folder.
     * 
     * @param message Should contain the argument folder=id and optionally force=true|false.
     * @param start true to start syncing, false to cancel.
     */
    public void syncFolder(ServiceMessage message, boolean start) 
    throws JSONException, LSException, ActiveRecordException {
    	JSONObject payload = message.getJSONPayload();
    	boolean forceSync = payload.optBoolean("force", false);
    	// optLong gives 0 when "folder" is absent. That id is used only for the all-inboxes match
    	// and the warning.
    	long folderId = payload.optLong("folder");
    	SyncableEmailFolder folder = getRecord(message, SyncableEmailFolder.class, "folder");
    	if (folder != null) {
    		syncFolder(folder, start, forceSync);
    	} else if (allInboxesFolder != null && allInboxesFolder.getId() == folderId && forceSync) {
    		// User selected all inboxes, so sync them all.
    		List<SyncableEmailFolder> inboxes = ActiveRecord.find(
    				Sql.all(SyncableEmailFolder.class).where("use = ?", EmailFolder.Use.INBOX.ordinal()));
    		for (SyncableEmailFolder inbox:inboxes)
    			syncFolder(inbox, start, forceSync);
    	} else {
			logger.warning("Unable to sync folder " + folderId);
    	}
    	
    	// The HTML cleanup runs on every cancel request, even when no folder was found.
    	if (!start)
    		HtmlEmail.cleanup();
    	// The reply is true even when the folder could not be resolved.
    	message.respondTrue();
    }
    
    private void syncFolder(SyncableEmailFolder folder, boolean start, boolean forceSync)
    throws ActiveRecordException {
    	MailTransport transport = getTransport(folder);
    	if (transport == null) {
    		logger.warning("Unable to sync folder " + folder.getIdAsString() + 
    				", can't find the associated transport!");
    	} else {
    		if (start) {
		    	// Only sync if it's not a manual sync, unless forced.
    			if (!forceSync && isManualSync(folder)) return;
		    	
		    	// A forced sync skips the recency and out-of-sync tests entirely. Without force, a
		    	// folder synced in the last 30 s and not marked out of sync is left alone.
		    	if (forceSync || folder.isOutOfSync() || !recentlySynced(folder)) {
		    		transport.syncFolder(folder, forceSync);
		    	}
    		} else {
    			// End the sync if this folder is a SYNC_ONCE folder (sync type flag 0x100).
    			if ((folder.getSyncType() & 0x100) != 0) {
		            transport.cancelFolderSync(folder);
    			} else if (logger.isFinerLoggable) {
    				logger.finer("syncFolder: not a SYNC_ONCE folder: " + folder.getFolderName() 
    					+ " " + folder.getSyncType());
    			}
    			// end sync if this is a SYNC_OFFLINE folder (sync type 3)
    			if (folder.getSyncType() == 3) {
    				logger.warning("cancelling sync because folder " + folder.getIdAsString() + " is type SYNC_OFFLINE");
		            transport.cancelFolderSync(folder);
    			}
    		}
    	}    	
    }
      
    private boolean isManualSync(SyncableEmailFolder folder) 
    throws ActiveRecordException {
    	EmailAccount acct = folder.getAccount();
    	// The account's frequency takes precedence over the folder's. The folder's own value is
    	// used only when the folder has no account.
    	long syncFreq = acct != null ? acct.getSyncFrequencyMins() : folder.getSyncFrequencyMins();
    	// 1000000 minutes marks a manual sync frequency
		return syncFreq == 1000000L;
    }

    /**
     * Test whether a folder has been recently synced based on the time of its last sync.
     * @return true if the lastSyncTime is within 30sec from current time.
     */
    private static boolean recentlySynced(SyncableEmailFolder folder) {
    	long currTime = System.currentTimeMillis();
    	long lastSyncTime = folder.getLastSyncTimeMillis();
    	// The window is 30000 ms after the last sync, and a last-sync time later than now never
    	// counts as recent. For example, a sync 20 s ago returns true and one 31 s ago returns
    	// false. A future timestamp from a clock change also returns false, so that folder gets
    	// synced again rather than skipped.
    	return lastSyncTime <= currTime && currTime <= lastSyncTime + 30000;
    }

    /**
     * Respond whether a default directory transport is available.
     */
    public void hasEASAccount(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        MailTransport t = getDefaultDirectoryTransport();
        if (t != null) {
            message.respond("{\"result\": true}");
        } else {
            message.respond("{\"result\": false}");
        }
    }
    
    /**
     * Query for information in the GAL.
     */
    public void queryGAL(ServiceMessage message)
    throws JSONException, LSException {
        JSONObject msgParams = message.getJSONPayload();
        String target = msgParams.optString("target");
        int offset = msgParams.optInt("offset");
        int limit = msgParams.optInt("limit");
        
        List<MailTransport> directoryTransports = getDirectoryTransports();
        if (directoryTransports == null || directoryTransports.isEmpty())
            notFound(message, "default directory transport", "(n/a)");
        else {
            // We want to aggregate the responses from all directory transports.
            GalQueryAggregator aggregator = new GalQueryAggregator(message, directoryTransports.size());
            for (MailTransport t:directoryTransports)
                t.directoryLookup(target, offset, limit, aggregator);
            // start() is called only after every lookup has been issued.
            aggregator.start();
        }        
    }

    /**
     * Return a list of transports that can do directory lookups.
     */
    protected List<MailTransport> getDirectoryTransports() {
        List<MailTransport> directories = new ArrayList<MailTransport>();
        for (MailTransport t:transports.values())
            if (t.hasDirectory()) directories.add(t);
        return directories;
    }
    
    /**
     * Respond to a meeting request on behalf of a user by accepting, declining or
     * tentatively accepting it, or remove it from the calendar.
     */
    void requestRespond(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();
        Email msg = getRecord(message, msgParams, Email.class, "message");
        String value = msgParams.optString("value");
        if (msg != null) {
            // Get the transport with which this message is associated.
            MailTransport t = getTransport(msg);
            if (t != null) {
            	// remove the calendar event from the phone (don't send a response)
            	if (value.equals("remove")) {
            		// try to get the linked calendar event (if it exists)
            		EasEvent event = msg.getEvent();
            		if (event != null) {
            			event.delete();
            			Database.notifyClassRefreshEvent(EasEvent.class);
            		} else {
            			// see if we can find the calendar event to remove by guid and startTime            			
                		JSONObject mtgInfo = new JSONObject(msg.getExtraDetails());
                		String guid = mtgInfo.optString("guid");
                		String recurrenceId = mtgInfo.optString("RecurrenceId");
                		String startTimeString = mtgInfo.optString("start");
                		boolean deleted = false;
                		if (guid != null) {
                			Folder folder = msg.folder.get();
                			if (folder != null) {
	                			Account account = folder.account.get();
	                			if (account != null) {
	                    			EasCalendar calendar = ActiveRecord.findFirst(account.getFolder().sqlAll(EasCalendar.class));
	                    			if (calendar != null) {
	                    				EasEvent e = ActiveRecord.findFirst(calendar.events.sqlAll(EasEvent.class).where("guid = ?", guid));
	                    				if (e != null) {
	                    					if (recurrenceId != null && recurrenceId.length() > 0) {
	                    						DateTime startTime = convertToTime(startTimeString);
	                    						// The child lookup matches on the raw start string
	                    						// from the meeting details, not on the parsed
	                    						// DateTime.
	                    						CalendarEvent child = ActiveRecord.findFirst(e.children.sqlAll().where("startTimestamp = ?", startTimeString));
	                    						if (child != null) {
	                    							logger.info("EAS removed calendar event exception: " + child.getIdAsString());
	                    							child.delete();
	                    						} else {
	                    							// add an EXDATE to the parent
	                    							if (e.rrule != null) {
	                    								// The EXDATE is appended as a new line of the rule
	                    								// in basic date form (yyyyMMdd). It is only added
	                    								// when the parent already has a recurrence rule.
	                    								e.rrule += "\r\nEXDATE;VALUE=DATE:" + startTime.toString(ISODateTimeFormat.basicDate());
	                    							}
	                    							logger.info("EAS added exdate to calendar event: " + e.getIdAsString());
	                    						}
	                    						// The parent is saved whether a child was deleted or
	                    						// an EXDATE was added. Both paths count as a
	                    						// successful removal below.
	                    						e.save();
	                    					} else {
	                        					logger.info("EAS removed calendar event: " + e.getIdAsString());
	                        					e.delete();
	                    					}
	                        				deleted = true;
	                    				}
	                    			}
	                			}
                			}
                		}
                		if (!deleted) {
                			logger.warning("EAS failed to remove calendar event: guid=" + guid + ", recurrenceId=" + recurrenceId);
                		}
                	}
            		
                	// set deleted to true
                	setDeleted(msg);
            	} else {
                    // The user is going to accept, decline or tentatively accept the appt.
                	long code = value.equals("accept") ? 1L : value.equals("decline") ? 3L : value.equals("tentative") ? 2L : 0L;
                    if (code == 0) {
                        badParameter(message, "The message response isn't accept/decline/tentative/remove.");
                        return;
                    }
                    msg.setMeetingResponseCode(code);
                    // The meeting request is hidden once answered. The response code is saved
                    // before the reply is generated, so a failed send does not undo it.
                    msg.setInvisible(true);
                    msg.save();
                    
                    // Update the Query Watchers.
                    Database.notifyClassRefreshEvent(Email.class);
                    Database.notifyClassRefreshEvent(EmailFolder.class);
                    
                    // Send a calendar response to the organizer
                    createCalendarResponse(msg, msgParams);
            	}
                
                // Kick off a request to sync the account again.
                t.syncAccount();
            } else {
                message.respondError("5", "The transport for the message could not be found.");
            }            
        }
    }

	/**
	 * The string is read as epoch milliseconds. A null or non-numeric value yields the current
	 * time instead of throwing.
	 */
	private DateTime convertToTime(String string) {
		try {
			long l = Long.parseLong(string);
			DateTime t = new DateTime(l);
			return t;
		} catch (NumberFormatException e) {
			return new DateTime();
		}
	}

    /**
     * Create and send a calendar response message to the sender of the meeting request.
     */
	private void createCalendarResponse(Email msg, JSONObject msgParams) throws ActiveRecordException, JSONException {
		Folder folder = msg.folder.get();
		if (folder == null) {
			logger.warning("createCalendarResponse: no folder");
			return;
		}
		EmailAccount account = folder.account.get();
		if (account == null) {
			logger.warning("createCalendarResponse: no account");
			return;
		}
		
		// This takes the first sender as the organizer, so the message must have at least one from
		// address.
		Recipient fromAddress = msg.getFromAddressList().get(0);

		CalendarResponseGenerator response = new CalendarResponseGenerator(this, account, 
				fromAddress.getDisplayName(), fromAddress.getAddressString(false), msgParams, msg.getExtraDetails());
		
		// A send failure is only logged. The caller still reports success to the client.
		try {
			response.send();
		} catch (IOException e) {
			logger.warning("Error creating calendar response", e);
		}		
	}

    /**
     * Create a local folder for a POP3 account.
     */
    void createLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();
        // getString throws JSONException when "name" is missing, before the account is looked up.
        String name = msgParams.getString("name");
        EmailAccount a = getRecord(message, msgParams, EmailAccount.class, "account");
        if (a != null) {
            EmailHost h = a.getHost();
            if (h.getProtocolName().equals("POP3")) {
            	// Names must be unique within the account. The check matches folderName exactly.
            	EmailFolder f = (EmailFolder) ActiveRecord.findFirst(a.getFolders().sqlAll(EmailFolder.class).where("folderName = ?", name));
                if (f != null) {
                    message.respondError("AcctMgr_Acct_Already_Exists", "There is already a folder with the name '" + name + "'.");
                } else {
                    // The same text is used as both the display name and the folder name.
                    LocalEmailFolder lf = new LocalEmailFolder(name, a, name);
                    lf.save();
                    message.respondTrue();
                }
            } else {
                badParameter(message, "Local folders can only be created in POP3 accounts.");
            }            
        }
    }

    /**
     * Delete a local folder.
     */
    void deleteLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        EmailFolder f = getRecord(message, EmailFolder.class, "folder");
        if (f != null) {
            // Only LocalEmailFolder instances may be deleted. Any other folder type is rejected
            // with a bad-parameter error.
            if (f instanceof LocalEmailFolder) {
                f.delete();
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be deleted.");
            }            
        }
    }

    /**
     * Rename a local folder.
     */
    void renameLocalFolder(ServiceMessage message)
    throws JSONException, LSException, ActiveRecordException {
        JSONObject msgParams = message.getJSONPayload();
        EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
        // The name is read before the folder check, so a missing name throws even for an unknown
        // folder.
        String name = msgParams.getString("name");
        if (f != null) {
            if (f instanceof LocalEmailFolder) {
                f.setName(name);
                f.setFolderName(name);
                // Only the two name columns are written back.
                f.update(new String[] { "name", "folderName" });
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be renamed.");
            }            
        }        
    }
    
    /**
     * Delete the account's wakeup from the task scheduler.
     * @param account
     */
    public void cancelWakeup(EmailAccount account) {
        // Does nothing until the static service instance has been set.
        if (service == null) return;
        
        try {
            JSONObject payload = new JSONObject();
            // The key must match the one built in scheduleWakeup, or the account's task will not
            // be removed.
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            
            service.sendMessage("palm://com.belraria.taskScheduler/removeTask", payload.toString(), null);
        } catch (JSONException e) {
            logger.warning("Failed to cancel wakeup", e);
        }

    }       
    
    /**
     * Schedule a wakeup for the account with the task scheduler.
     * 
     * @param startTime
     */
    public void scheduleWakeup(DateTime startTime, EmailAccount account, String reason) {
        
        try {
            JSONObject payload = new JSONObject();
            // The key depends only on the account id, so each account has one wakeup key. A new
            // schedule for the account reuses it.
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            payload.put("uri", "palm://com.belraria.mail/schedulerWakeupCallback");
            JSONObject arguments = new JSONObject();
            arguments.put("id", account.getId());
            arguments.put("reason", reason);
            payload.put("arguments", arguments);
            JSONObject start = new JSONObject();

            // Locale.US keeps day and month names in English whatever the device locale, so the
            // date string has the same format everywhere.
            start.put("date", startTime.toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
            payload.put("start", start);
            
            sendMessage("palm://com.belraria.taskScheduler/updateTask", payload.toString(), null);
            
        } catch (JSONException e) {
            logger.warning("Failed to schedule wakeup", e);
        }
        
    }
    
    /**
     * Called from the task scheduler when a scheduled wakeup fires. The reason, if given, is passed
     * to the account's MailTransport (if the account can be found) via wakeup(reason).
     * 
     * @param message
     */
    public void schedulerWakeupCallback(ServiceMessage message)
    throws JSONException {    	
        JSONObject params = message.getJSONPayload();
        // getLong throws JSONException when "id" is missing. A missing reason becomes an empty
        // string.
        Long accountId = params.getLong("id");
        String reason = params.optString("reason", ""); 
        // Transports are keyed by account id. A wakeup for an account with no transport is only
        // logged.
        MailTransport transport = transports.get(accountId);
        if (transport != null)
            transport.wakeup(reason);
        else { 
        	logger.fine("Wakeup called for non-existent account " + accountId);
		}
    }
    
    /**
     * Inner class that reports attachment download progress back to the caller.
     *
     */
    private class AttachmentPartListener implements PartListener {

        private final ServiceMessage message;
        private final Part part;
        int percent = 0;

        AttachmentPartListener(ServiceMessage message, Part p) {
            this.message = message;
            this.part = p;
        }

        @Override
        public void onMailLoaded(Email msg) {
        }

        @Override
        public void onPartStatus(int status, int bytesRead, int bytesTotal) {
            // Integer percentage, e.g. 512 of 2048 bytes gives 25. A zero total reports 0 instead
            // of dividing by zero.
            int newPercent = bytesTotal == 0 ? 0 : bytesRead * 100 / bytesTotal;
            // status 2: still in progress; skip updates without a change in percent
            if (newPercent != percent || status != 2) {
                percent = newPercent;
                StringBuilder sb = new StringBuilder(128);
                sb.append("{\"status\": ");
                sb.append(status);
                sb.append(", \"progress\": ");
                // Progress is reported as 0 until at least one byte has been read.
                if (bytesRead > 0)
                    sb.append(newPercent);
                else
                    sb.append(0);
                sb.append(", \"id\": ");
                // When there is no part, the id is reported as 0.
                if (part == null) sb.append("0");
                else sb.append(part.getIdAsString());
                sb.append('}');
                try {
                    message.respond(sb.toString());
                } catch (LSException e) {
                    logger.warning("MailServicePartListener.onPartStatus()", e);
                }
            }            
        }

        @Override
        public void onError(Throwable t) {
            logger.warning("AttachmentPartListener,onError() for part " + part.getId());
            try {
                String errorText = "Failed to download attachment.";
                if (t != null && t.getMessage() != null) errorText = t.getMessage();
                message.respondError("-1", errorText);
            } catch (LSException e) {
                logger.warning("AttachmentPartListener.onError", e);
            }
        }

    }

    /**
     * Inner class that sends a message to the client once the message body is loaded.
     *
     */
    private class MessageBodyPartListener implements PartListener {

        private final ServiceMessage message;

        MessageBodyPartListener(ServiceMessage message) {
            this.message = message;
        }

        @Override
        public void onMailLoaded(Email msg) {
            try {
                // The full message detail is sent to the waiting caller once the body has loaded.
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

        @Override
        public void onPartStatus(int status, int bytesRead, int bytesTotal) {
            // We don't care about the part progress here, just tell the client the body is ready when we get it.     
        }

        @Override
        public void onError(Throwable t) {
            try {
                String errorText = "Failed to download message text.";
                if (t != null && t.getMessage() != null) errorText = t.getMessage();
                message.respondError("-1", errorText);
            } catch (LSException e) {
                logger.warning("MessageBodyPartListener.onError", e);
            }
        }

    }
    
    /**
     * Forwards every sync callback to the service. onError is the exception: it builds the UI
     * failure notification itself for the given account.
     */
    private class MailSyncListener implements SyncListener {
        final MailService service;
        final EmailAccount account;
        public MailSyncListener(MailService mailService, EmailAccount acct) {
            service = mailService;
            account = acct;
        }
        @Override
        public void getBaton() {
            service.getBaton();
        }
        @Override
        public void onCollectionAdded(EasCollection collection) {
            service.onCollectionAdded(collection);
        }
        @Override
        public void onCollectionChanged(EasCollection collection) {
            service.onCollectionChanged(collection);
        }
        @Override
        public void onCollectionItemChanged(EasItem item) {
            service.onCollectionItemChanged(item);
        }
        @Override
        public void onCollectionItemDeleted(EasItem item) {     
            service.onCollectionItemDeleted(item);
        }
        @Override
        public void onCollectionItemDeleted(
                Class<? extends ActiveRecordBase> klass, long id) {
            service.onCollectionItemDeleted(klass, id);
        }
        @Override
        public void onReadMail(Email mail) {
            service.onReadMail(mail);
        }
        @Override
        public void onDeletedMail(EmailFolder folder, Email mail) {
            service.onDeletedMail(folder, mail);
        }
        @Override
        public void onFolderListChanged() {
            service.onFolderListChanged();
        }
        @Override
        public void onFolderSyncStatusChanged(EmailFolder folder) {
            service.onFolderSyncStatusChanged(folder);
        }
        @Override
        public void onLoginFailed(EmailAccount account, SyncLoginException ex) {
            service.onLoginFailed(account, ex);
        }
        @Override
        public void onProvisionFailed(EmailAccount account) {
            service.onProvisionFailed(account);
        }
        @Override
        public void onMailChanged(Email mail) {
            service.onMailChanged(mail);
        }
        @Override
        public void onMailSendCompleted(Email msg) {
            service.onMailSendCompleted(msg);
        }
        @Override
        public void onMailSendFailed(Email msg, String reason) {
            service.onMailSendFailed(msg, reason);
        }
        @Override
        public void onMailMoveFailed(Email msg, String reason) {
            service.onMailMovedFailed(msg, reason);            
        }
        @Override
        public void onNewMail(EmailFolder folder, Email mail) {
            service.onNewMail(folder, mail);
        }
        @Override
        public void onSyncStarted(EmailFolder folder) {
            service.onSyncStarted(folder);
        }
        @Override
        public void onSyncStatus(EmailFolder folder, int status) {
            service.onSyncStatus(folder, status);
        }
        @Override
        public void onSyncStopped(EmailFolder folder) {
            service.onSyncStopped(folder);
        }
        @Override
        public void releaseBaton() {
            service.releaseBaton();
        }
        @Override
        public void onError(Throwable result) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("domain", account.getAccountDomain());
                payload.put("accountDomain", account.getAccountDomain());
                payload.put("account", account.getIdAsString());
                payload.put("accountName", account.getName());
                payload.put("accountLogin", account.getLogin());
                payload.put("exception", result != null ? result.getClass() : null);
                payload.put("reason", result != null ? result.getMessage() : null);
                if (result == null){
                    logger.warning("Someone called MailSyncListener.onError(null)");
                    payload.put("type", "SyncFailedException");
                }
                // For certificate problems, report the certificate error as the reason.
                else if (result instanceof SSLHandshakeException) {
                    Throwable cause = result.getCause();
                    payload.put("type", "SSLHandshakeException");
                    if (result instanceof SSLHandshakeException && cause != null) {
                        if (cause instanceof CertificateException) {
                            // For a handshake failure caused by a CertificateException, the
                            // certificate message replaces the reason set above.
                            payload.put("reason", cause.getMessage());
                        }
                    }
                } else if (result instanceof SyncLoginException) {
                    // Report the message of the innermost cause.
                    String reason = result.getMessage();
                    // This walks to the end of the cause chain, so the reported reason is the
                    // innermost cause's message. For a chain A -> B -> C it is C's message, even
                    // when that message is null and A's is not.
                    for (Throwable cause = result.getCause(); cause != null; cause = cause.getCause())
                        reason = cause.getMessage();
                    payload.put("reason", reason);
                    
                    payload.put("type", "SyncLoginException");
                    // Remember why we failed.
                    setAccountLoginFailedReason(account, result);
                    boolean isInbound = false;
                    boolean isOutbound = false;
                    EmailAccount outAcct = null;
                    // EAS accounts always count as inbound. Any other account is inbound only when
                    // it has a linked outgoing account, and outbound otherwise. So exactly one of
                    // the two flags is true.
                    if (account.getAccountDomain().equals("eas"))
                        isInbound = true;
                    else {
                        outAcct = account.getLinkedOutgoingAccount();
                        isInbound = (outAcct != null);
                        isOutbound = !isInbound;
                    }
                    
                    payload.put("inbound", isInbound);
                    payload.put("outbound", isOutbound);
                    EmailFolder folder = null;
                    // The UI target is the inbox for inbound failures and the outbox for outbound
                    // ones. The key is omitted when that folder is missing.
                    if (isInbound )
                        folder = account.getInbox();
                    else
                        folder = account.getOutbox();
                    if (folder != null)
                        payload.put("targetFolder", folder.getId());                    
                }
                else {
                    // This is for the "default" error case
                    payload.put("type", "SyncFailedException");
                }    
           
                // Send the notification string up to the UI
                sendNotification(payload.toString());
            } catch (Exception e) {
                logger.warning("SendMailListener.onSendFailed()", e);                
            }
        }
        @Override
        public void onMailLoaded(Email msg) {
            service.onMailLoaded(msg);
        }
    }

    /**
     * Power activity ids of syncs in progress. The set is only touched through the synchronized
     * methods below.
     */
    private HashSet<String> activeSyncProcesses = new HashSet<String>();
    
    // power activity start/end
    private synchronized void activeSyncProcessAdd(String powerID, boolean renew) {
    	// A repeated start with renew set is expected and stays quiet. Without renew it is logged,
    	// and the set is unchanged either way.
    	if (activeSyncProcesses.contains(powerID)) {
    		if (!renew) {
    			logger.warning("powerActivityStart: power activity already started for: " + powerID);
    		}
    	} else {
			activeSyncProcesses.add(powerID);
		}
    }
    
    private synchronized void activeSyncProcessRemove(String powerID) {
    	// Ending an id that was never started only logs a warning.
    	if (activeSyncProcesses.contains(powerID)) {
    		activeSyncProcesses.remove(powerID);
    	} else {
			logger.warning("powerActivityEnd: powerID not found: " + powerID);
		}
    }
    
    /**
     * @category debugging
     */
    private synchronized void activeSyncProcessShowBusy() {
    	// This lists the ids still active, for diagnosing a sleep during sync.
    	if (activeSyncProcesses.size() > 0) {
    		logger.warning("Device went to sleep while mail transports syncing.");
    		for (String id: activeSyncProcesses) {
    			logger.warning("ActiveSyncProcess: " + id);
    		}
    	}
    }
}
