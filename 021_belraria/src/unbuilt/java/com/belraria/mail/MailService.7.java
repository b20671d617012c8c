/*
 * Handles the mail service's request messages: composing and queueing outgoing mail or drafts,
 * loading, cancelling and copying attachments, starting and stopping folder sync, directory
 * lookups, meeting request answers, local folders in POP3 accounts, and scheduled wakeups. Most
 * handlers first resolve a record from the payload with getRecord and then look up the account's
 * MailTransport in the transports map, which is keyed by account id. When no transport is found,
 * the database change is kept but the transport step is skipped. Wakeups go out as
 * updateTask/removeTask requests to the task scheduler, keyed per account, and come back through
 * schedulerWakeupCallback.
 */
package com.belraria.mail;

import com.belraria.accounts.Account;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasCalendar;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.CalendarEvent;
import com.belraria.pim.Folder;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {

	/**
	 * cancelWakeup sends through this static reference and does nothing while it is null, whereas
	 * scheduleWakeup sends through the instance itself.
	 */
	static MailService service = null;

	/**
	 * Read by messageSend, getDirectoryTransports, the sync paths and schedulerWakeupCallback; an
	 * account without an entry has no transport work done for it.
	 */
	HashMap<Long,MailTransport> transports = new HashMap<Long,MailTransport>();

	/**
	 * Its id is matched in syncFolder(message, start), and only a forced sync fans out to every
	 * inbox.
	 */
	InboxesEmailFolder allInboxesFolder = null;

	public void messageSend(ServiceMessage message) throws JSONException, LSException, ActiveRecordException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		
		Email msg = new Email();
		msg.setOutgoing( true );
		msg.setPriority(msgParams.optInt("priority") );
		
		// When the account cannot be resolved, the reply is error "5" and nothing is stored.
		EmailAccount emAcct = getRecord( message, msgParams, EmailAccount.class, "account" );
		if ( emAcct == null ) {
			logger.warning( "messageSend: cannot find account for messageSend: " + msgParams.getString( "account" ) );
			message.respondError("5", "Cannot find the account." );
			return;
		}
		
		EmailFolder outbox = null;
		
		// A draft goes to the account's drafts folder. Otherwise the message goes to the outbox of
		// the linked outgoing account when there is one, or else the account's own outbox, and a
		// missing outbox is created on that same account.
		boolean isDraft = msgParams.optBoolean( "draft", false );
		if ( isDraft ) {
			outbox = emAcct.getDraftsFolder();
		}
		else {
			EmailAccount out = emAcct.getLinkedOutgoingAccount();
			outbox = out == null ? emAcct.getOutbox() : out.getOutbox();
			
			if (outbox == null) {
				logger.warning("Email account " + emAcct.getIdAsString() + " is missing an outbox.");
				
				if (out == null) {
					outbox = emAcct.createOutbox();
				} else {
					outbox = out.createOutbox();
				}
			}
		}

		
		// The folder can still be null here, either because there is no drafts folder or because
		// createOutbox returned null.
		if ( outbox == null ) {
			message.respondError("5", "There is no outbox that can be used for sending." );
			return;
		}
		
			

		String addrs = emAcct.getOriginalLogin();
		String displayName = emAcct.getRealName();
		// The real name is used only when it is not blank; for example, a real name of "  " makes
		// the display name the login address.
		displayName = (displayName!=null) && (displayName.trim().length()!=0) ? emAcct.getRealName() : addrs;
		
		if ( addrs != null )
			addRecipients( msg, displayName, addrs, 0 );
		
		String replyToAddr = emAcct.getReplyTo();
		// A reply-to address is added only when it has an "@" after its first character. It gets a
		// name only when the display name has no "@", that is, not when the display name fell back
		// to the address.
		if ( replyToAddr != null && replyToAddr.indexOf('@') > 0 ) {
			String replyToName = null;
			if ( displayName.indexOf('@') < 0 )
				replyToName = displayName;
			addRecipients( msg, replyToName, replyToAddr, 4 );
		}
		
		// Recipients from the to$A, cc$A and bcc$A arrays get kind codes 1, 2 and 3; a missing
		// array gives null.
		addFromAddressArray( msg, msgParams.optJSONArray("to$A"), 1 );
		addFromAddressArray( msg, msgParams.optJSONArray("cc$A"), 2 );
		addFromAddressArray( msg, msgParams.optJSONArray("bcc$A"), 3 );
		
		
		String str = msgParams.optString("summary", null );
		if ( str != null ) {
			// A summary from the payload is set only while the message has none.
			if ( msg.getSummary() == null || msg.getSummary().length() == 0 )
				msg.setSummary(str);
		}

		str = msgParams.optString("msg", null );
		if ( str != null )
			msg.setMessageText( str, msgParams.optBoolean( "html", true ), msgParams.optString("text", null) );
		
		msg.setTimeStamp( System.currentTimeMillis() );
		
		String ref = msgParams.optString("replyMessage", null);
		boolean forwardEdited = msgParams.optBoolean("forwardEdited", false);
		
		// A reply id other than "0" makes the message answered and skips the forward check. A
		// forward is marked only when it was not edited, so an edited forward has no reply id.
		if ( ref != null && ! ref.equals("0") ) {
			msg.setAnswered( true );
			msg.setReplyId( ref );
		} else {
			ref = msgParams.optString("forwardMessage", null);
			if ( ref != null && ! ref.equals("0") && !forwardEdited ) {
				msg.setForwarded( true );
				msg.setReplyId( ref );
			}
		}
		
		// An entry with a nonzero id copies the fields of the stored part into a new Part, leaving
		// the stored part as it is; ids that are not found, or whose part has no uri, are skipped.
		// Otherwise an entry needs a non-empty uri, gets the MIME type application/octet-stream by
		// default, and takes its display name from the uri. Entries that are not objects are
		// ignored.
		JSONArray parts = msgParams.optJSONArray("parts$A");
		if ( parts != null ) {
			for ( int i = 0; i < parts.length(); ++i ) {
				
				JSONObject obj = parts.optJSONObject(i);
				if ( obj != null ) {
					
					Long pid = obj.optLong("id", 0l);
					if ( pid != 0l ) {
						com.belraria.pim.Part p = com.belraria.pim.Part.findById( com.belraria.pim.Part.class, pid);
						if ( p != null && p.getUri() != null ) {
							com.belraria.pim.Part newPart = new com.belraria.pim.Part();
							newPart.setMimeType(p.getMimeType());
							newPart.setUri(p.getUri());
							newPart.setDisplayName( p.getDisplayName() );
							newPart.setContentId( p.getContentId() );
							newPart.setSize( p.getSize() );
							newPart.setSizeLoaded( p.getSizeLoaded() );
							msg.parts.push(newPart);
						}
					} else {
						
						String uri = obj.optString("uri");
						if ( uri != null && uri.length() > 0 ) {
							com.belraria.pim.Part p = new com.belraria.pim.Part();
							String type = obj.optString("mimeType", "application/octet-stream" );
							
							p.setUri( uri );
							p.setMimeType( type );
							p.setDisplayName( EmailUtils.getDisplayNameFromUri( uri ) );
							p.setContentId( obj.optString("contentId" ) );
							p.setSize( obj.optInt("size") );
							p.setSizeLoaded( obj.optInt("sizeLoaded") );
							msg.parts.push( p );
						}
					}
				}
			}
		}

		// Chooses by the folder's use rather than the draft flag, so a drafts folder always gets a
		// move and is marked unread.
		if ( outbox.getUse() == EmailFolder.Use.DRAFTS ) {
		    // this is a draft, place the message directly in the drafts folder
			msg.setRead( false );
			EmailFolder.move( msg, outbox );
		} else {
		    // this goes in the outbox
		    outbox.folderEntries.push( msg );
		}
		
		// The transport is told only after the message is in its folder. With no transport, the
		// message is still stored and the reply is still true.
		MailTransport transport = transports.get( emAcct.getId() );
		if ( transport != null ) {
			if ( outbox.getUse() == EmailFolder.Use.DRAFTS )
				transport.saveDraft( outbox, msg );
			else
				transport.sentMail( outbox, msg );
		}
	    Database.notifyClassRefreshEvent(EmailFolder.class);
		message.respondTrue();
	}
	
	/**
	 * Progress comes back through an AttachmentPartListener bound to this request and part; the
	 * reply true is sent only when both the part and its transport were found.
	 */
	public void loadAttachment( ServiceMessage message )  throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord( message, Part.class, "part" );

		if (part != null)
		{
			MailTransport t = getTransport(part);
			if ( t != null ) {
				t.loadAttachment( part, new AttachmentPartListener(message,part) );
				message.respondTrue();
			}
		}
	}
	
	public void cancelLoadAttachment( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		Part part = getRecord( message, Part.class, "part" );
		
		if ( part != null ) {
			// The loaded size is set back to 0 and saved before the transport is asked to cancel.
			part.setSizeLoaded(0);
			part.save();
			MailTransport t = getTransport(part);
			if ( t != null ) {
				t.cancelLoadAttachment(part);
				message.respondTrue();
			}
		}
	}
	
	public void saveAttachment(ServiceMessage msg) throws JSONException, LSException { 
		JSONObject requestParams = msg.getJSONPayload();
		
		String uri = requestParams.getString("uri");
		File from = new File(uri);
		String filename = from.getName();
		
		logger.warning("SaveAttachment - filename: " + filename);
		
		if(filename == null || filename.length() == 0) {
			msg.respondError("8","badly formed uri");
			return;
		}
		
		// When hosted, the relative path Email/ is used in place of the device downloads
		// directory, and it is created if missing.
		String massStoragePath = "/media/internal/downloads/";
		if (ConfigRoot.isHosted()) {
			massStoragePath = "Email/";
		}
		
		File dir = new File(massStoragePath);
		if (!dir.exists())
			if (!dir.mkdirs()) {
				msg.respondError("8", "could not create parent directories");
				return;
			}
		
		String massStorageFilename = massStoragePath + filename;
		File destination = new File(massStorageFilename);
		if (destination.exists()) {
			// retry once with a timestamp prefix, give up if that name is taken too
			massStorageFilename = massStoragePath + System.currentTimeMillis() + filename;
			destination = new File(massStorageFilename);
			
			if(destination.exists()) {
				msg.respondError("8", "a file by this name already exists! filename: " + massStorageFilename);
				return;
			}
		}
			
		
		try {
			// only an attachment the service downloaded, or a file from the user's media, is copied out
			String fromPath = from.getCanonicalPath();
			if (!fromPath.startsWith(new File(FileCache.ATTACHMENT_CACHE.dir).getCanonicalPath() + File.separator)
					&& !fromPath.startsWith("/media/internal/")) {
				msg.respondError("8", "not an attachment");
				return;
			}
			InputStream in = new FileInputStream(from);
			OutputStream out = new FileOutputStream(destination);

			 // Copy the bits from instream to outstream
			    byte[] buf = new byte[1024];
			    int len;
			    // Copies in 1 KB blocks until read returns -1; any I/O failure gives error "8"
			    // with the exception's name.
			    while ((len = in.read(buf)) > 0) {
			        out.write(buf, 0, len);
			    }
			    in.close();
			    out.close();
		} catch (FileNotFoundException ex) {
			msg.respondError("8","FileNotFoundException");
			return;
		} catch (IOException e) {
			msg.respondError("8","IOException");
			return;
		}
		logger.warning("SaveAttachment - done copying file ");
		msg.respondTrue();
	}
	
	public void syncFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder(message, true);
	}
	
	public void stopSyncFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		syncFolder( message, false );
	}
	
	/**
	 * A resolved folder is synced or stopped directly. An unknown id that matches the all-inboxes
	 * folder fans out only on a forced sync; anything else is just logged. A stop also clears the
	 * HTML email state, and the reply is always true.
	 */
	public void syncFolder( ServiceMessage message, boolean start ) throws JSONException, LSException, ActiveRecordException
	{
	    JSONObject payload = message.getJSONPayload();
	    boolean forceSync = payload.optBoolean("force", false);
	    long folderId = payload.optLong("folder");
		SyncableEmailFolder folder = getRecord( message, SyncableEmailFolder.class, "folder" );
		if (folder != null)
		{
			syncFolder(folder, start, forceSync);
		} else if (allInboxesFolder != null && (allInboxesFolder.getId() == folderId) && forceSync) {
		    // synthetic folder for all inboxes, sync each inbox
            List<SyncableEmailFolder> inboxes = ActiveRecord.find(Sql.all(SyncableEmailFolder.class).where("use = ?", new Object[]{EmailFolder.Use.INBOX.ordinal()}));
            for (SyncableEmailFolder inbox : inboxes) {
                syncFolder(inbox, start, forceSync);
            }
		} else {
		    logger.warning("Unable to sync folder " + folderId);
		}
		
		// clean up the email html stuff when the sync is stopped
		if (!start) {
		    HtmlEmail.cleanup();
		}

		message.respondTrue();
	}

	/**
	 * @param folder                                   The folder to sync.
	 * @param start                                    If true start the sync, else stop it.
	 * @param forceSync                                    If true a manual sync has been requested.
	 * @throws ActiveRecordException
	 */
	private void syncFolder(SyncableEmailFolder folder, boolean start,
	        boolean forceSync) throws ActiveRecordException {
	    // Start sync is skipped for manual-sync folders unless it is forced. Otherwise it runs
	    // when forced, when the folder is out of sync, or when the folder was not synced in the
	    // last 30 s. On stop, the transport cancels only when bit 0x100 of the sync type is set or
	    // the sync type is exactly 3; any other sync type is only logged.
	    MailTransport transport = getTransport(folder);
	    if ( transport == null ) {
	        logger.warning("Unable to sync folder " + folder.getIdAsString() + ", can't find the associated transport!");
	    } else if ( start ) {
	        // folders on manual sync are only synced when forced
	        if (forceSync || !isManualSync(folder)) {
    	        if (forceSync || folder.isOutOfSync() || !recentlySynced(folder)) {
	                transport.syncFolder( folder, forceSync);
    	        }
	        }
	    } else {
	        if ( (folder.getSyncType() & 0x100) != 0 ) {
	            // notify the transport that this
	            // SYNC ONCE folder is finished synching.
	            transport.cancelFolderSync( folder );
	        } else {
	            logger.warning("syncFolder: not a SYNC_ONCE folder: " + ((SyncableEmailFolder)folder).getFolderName() + " " + ((SyncableEmailFolder)folder).getSyncType() );
	            if ( ((SyncableEmailFolder)folder).getSyncType() == 3 ) {
	                logger.warning("cancelling sync anyway");
	                transport.cancelFolderSync( folder );
	            }
	        }
	    }
	}

    /**
     * The account's frequency takes precedence over the folder's own, and only the exact value
     * 1000000 counts as manual.
     */
    private boolean isManualSync( SyncableEmailFolder folder ) 
            throws ActiveRecordException { 
        EmailAccount acct = folder.getAccount();
        long syncFreq = (acct != null) ? acct.getSyncFrequencyMins() : folder.getSyncFrequencyMins();
        return syncFreq == 1000000L;
    }

    /**
     * True only when the last sync is not in the future and no more than 30,000 ms have passed.
     * For example, last sync 10,000 gives true at now 25,000 and false at now 45,000.
     */
    private static boolean recentlySynced(SyncableEmailFolder folder) {
        final long RECENTLY_IN_MILLIS = 30000;
        long currentTimeMillis =  System.currentTimeMillis();
        long lastSyncTimeMillis = folder.getLastSyncTimeMillis();
        return lastSyncTimeMillis <= currentTimeMillis &&
               currentTimeMillis <= (lastSyncTimeMillis + RECENTLY_IN_MILLIS); 
    }

	public void hasEASAccount( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		// Answers true exactly when getDefaultDirectoryTransport returns a transport.
		MailTransport t = getDefaultDirectoryTransport();
		if(t != null)
		{
			message.respond("{\"result\": true}");
			return;
		}
		message.respond("{\"result\": false}");
	}
	
	public void queryGAL( ServiceMessage message ) throws JSONException, LSException
	{
		JSONObject msgParams = message.getJSONPayload();

		// Missing fields fall back to "" and 0. The aggregator is told how many transports will
		// answer, and every lookup is started before aggregator.start().
		String target = msgParams.optString( "target" );
		int offset = msgParams.optInt( "offset" );
		int limit = msgParams.optInt( "limit" );
		
        List<MailTransport> directoryTransports = getDirectoryTransports();
		if (directoryTransports == null || directoryTransports.isEmpty()) {
			notFound(message, "default directory transport", "(n/a)");
			return;
		}
		

		GalQueryAggregator aggregator = new GalQueryAggregator(message, directoryTransports.size());
		
		for (MailTransport t : directoryTransports) {
		    t.directoryLookup( target, offset, limit, aggregator );
		}
		
		aggregator.start();
	}

	/**
	 * Returns a new list each time, which is empty rather than null when no transport has a
	 * directory.
	 */
	protected List<MailTransport> getDirectoryTransports() {
		List<MailTransport> directories = new ArrayList<MailTransport>();
        for (MailTransport t: transports.values()) {
            if (t.hasDirectory()) {
                directories.add(t);
            }
        }
		return directories;
	}
	
	void requestRespond( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = message.getJSONPayload();
		
		Email msg = getRecord( message, msgParams, Email.class, "message" );		
		String value = msgParams.optString("value");
		
		if (msg == null) {
			return;
		}
		MailTransport t = getTransport( msg );
		
		if (t == null) {
			message.respondError("5", "The transport for the message could not be found.");
		    return;
		}
		// "remove" deletes the linked event. Without one, it searches the first EasCalendar of the
		// message's account for the guid in the extra details. If a recurrence id is present, the
		// child exception whose start matches is deleted, or else an EXDATE for that day is
		// appended to the rrule. The message is marked deleted whether or not an event was found.
		if (value.equals("remove")) {
			// find calendar event for this message & remove it
			EasEvent event = msg.getEvent();
			if (event != null) {
				event.delete();
			    Database.notifyClassRefreshEvent(EasEvent.class);	
			} else {
				// no linked event, look it up by the meeting's guid
				JSONObject mtgInfo = new JSONObject( msg.getExtraDetails() );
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
										CalendarEvent child = ActiveRecord.findFirst(e.children.sqlAll().where("startTimestamp = ?", startTimeString));
										if (child != null) {
											logger.warning("EAS removed calendar event exception: " + child.getIdAsString());
											child.delete();
										} else {
											if (e.rrule != null)
												e.rrule = e.rrule + "\r\nEXDATE;VALUE=DATE:" + startTime.toString(ISODateTimeFormat.basicDate());
											logger.warning("EAS added exdate to calendar event: " + e.getIdAsString());
										}
										e.save();
									} else {
										logger.warning("EAS removed calendar event: " + e.getIdAsString());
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
			// mark the message as deleted
			setDeleted(msg);
		} else {
			
			// accept maps to 1, tentative to 2 and decline to 3; any other value gives 0 and is
			// rejected before anything is saved.
			long code = ((value.equals("accept")) ? 1 :
						 ((value.equals("decline") ? 3 :
						   (value.equals("tentative") ? 2 :
						  	0))));
			
			if ( code == 0 ) {
				badParameter(message,"The message response isn't accept/decline/tentative/remove.");
				return;
			}
			
			msg.setMeetingResponseCode( code );
			// The message is hidden and saved and the views are refreshed before the reply to the
			// organizer is generated.
			msg.setInvisible(true);
			msg.save();
		    Database.notifyClassRefreshEvent(Email.class);
		    Database.notifyClassRefreshEvent(EmailFolder.class);
			createCalendarResponse(msg, msgParams);
		}
		// Both branches end with an account sync and then the reply true.
		t.syncAccount();
		message.respondTrue();
	}

	private DateTime convertToTime(String string) {
		try {
			// A numeric string is read as epoch milliseconds; anything else, including "", falls
			// back to the current time.
			long l = Long.parseLong(string);
			DateTime t = new DateTime(l);
			return t;
		} catch (NumberFormatException e) {
			return new DateTime();
		}
	}
	
	private void createCalendarResponse(Email msg, JSONObject msgParams) throws ActiveRecordException, JSONException {
		Folder folder = msg.folder.get();
		if (folder == null) {
			logger.warning("createCalendarResponse: no folder");
			return;
		}
		EmailAccount account = (EmailAccount) folder.account.get();
		if (account == null) {
			logger.warning("createCalendarResponse: no account");
			return;
		}
		// Needs at least one From recipient; the first one supplies the name and address of the
		// response.
		Recipient fromAddress = msg.getFromAddressList().get(0);
		CalendarResponseGenerator response = new CalendarResponseGenerator(this, account, 
				fromAddress.getDisplayName(),
				fromAddress.getAddressString(false),
				msgParams,
				msg.getExtraDetails());
		try {
			// A failure to send the response is only logged, so requestRespond still answers true.
			response.send();
		} catch (IOException e) {
			logger.warning("Error creating calendar response", e);
		}
	}


	void createLocalFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = message.getJSONPayload();
				
		String name = msgParams.getString("name");
		
		EmailAccount a = getRecord( message, msgParams, EmailAccount.class, "account" );
		if (a != null) {
			EmailHost h = a.getHost();
			// Only POP3 accounts take local folders, and the name must not already be the
			// folderName of one of the account's folders.
			if ( h.getProtocolName().equals("POP3") ) {
				// POP3
				EmailFolder f = EmailFolder.findFirst(a.getFolders().sqlAll(EmailFolder.class).where("folderName = ?", name));
				if(f == null)
				{
				    LocalEmailFolder lf = new LocalEmailFolder(name, a, name);
				    lf.save();
				    message.respondTrue();
				} else {
					message.respondError("AcctMgr_Acct_Already_Exists", "There is already a folder with the name '" + name + "'." ); 			    
			    }
			} else {
				badParameter(message, "Local folders can only be created in POP3 accounts.");
			}				
		}
	}

	void deleteLocalFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{

        EmailFolder f = getRecord( message, EmailFolder.class, "folder" );
        if (f != null) {
            // Only LocalEmailFolder records are deleted; any other folder type gets a
            // bad-parameter reply.
            if ( f instanceof LocalEmailFolder ) {
                // LocalEmailFolder
                f.delete();
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be deleted.");
            }
        }		
	}
    
    void renameLocalFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
    {
        JSONObject msgParams = message.getJSONPayload();

        EmailFolder f = getRecord( message, msgParams, EmailFolder.class, "folder" );
        String name = msgParams.getString("name");

        if (f != null) {
            if ( f instanceof LocalEmailFolder ) {
                // LocalEmailFolder
                f.setName(name);
                f.setFolderName(name);
                // Only the name and folderName columns are written, and both get the new name so
                // they stay equal.
                f.update(new String[] {"name", "folderName"});
                message.respondTrue();
            } else {
                badParameter(message, "Only local folders can be renamed.");
            }
        }       
    }


    public void cancelWakeup(EmailAccount account) {
        if (service == null) {
            return;
        }
        JSONObject payload;
        try {
            payload = new JSONObject();
            // Uses the same "mailtransport-wakeup-<account id>" key that scheduleWakeup writes, so
            // it removes that account's task.
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            service.sendMessage("palm://" + "com.belraria.taskScheduler" + "/removeTask", payload.toString(), null);
        } catch (JSONException e) {
            logger.warning("Failed to cancel wakeup", e);
        }
    }
    
    public void scheduleWakeup(DateTime startTime, EmailAccount account) {
        JSONObject payload;
        try {
            payload = new JSONObject();
            // Reusing the per-account key with updateTask keeps one wakeup task per account. The
            // start date is formatted with Locale.US so that day and month names are English.
            payload.put("key", "mailtransport-wakeup-" + account.getIdAsString());
            payload.put("uri", "palm://" + "com.belraria.mail" + "/schedulerWakeupCallback");
            JSONObject arguments = new JSONObject();
            arguments.put("id", account.getId());
            payload.put("arguments", arguments);
            JSONObject start = new JSONObject();
            start.put("date", startTime.toString("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US));
            payload.put("start", start);
            sendMessage("palm://" + "com.belraria.taskScheduler" + "/updateTask", payload.toString(), null);
        } catch (JSONException e) {
            logger.warning("Failed to schedule wakeup", e);
        }
        
    }
    
    public void schedulerWakeupCallback(ServiceMessage message) throws JSONException {
        // The id comes from the arguments set by scheduleWakeup. An account without a transport is
        // ignored, and no reply is sent.
        Long accountId = message.getJSONPayload().getLong("id");
        MailTransport transport = transports.get(accountId);
        if (transport != null) {
            transport.wakeup();
        }
            
    }
    
}
