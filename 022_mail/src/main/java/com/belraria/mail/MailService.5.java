package com.belraria.mail;

import com.belraria.accounts.Account;
import com.belraria.data.palmcalendar.formatter.PalmCalendarEventDetailsDataFormatter;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.eas.EasEvent;
import com.belraria.mail.exceptions.SyncLoginException;
import com.belraria.mail.imap.ImapEnvelopeParser;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Folder;
import com.belraria.pim.Message;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();
	List<ServiceMessage> notifiers = new ArrayList<ServiceMessage>();
	
	public void sendProvisionFailedNotification(EmailAccount account) {
		try {
			JSONObject message = new JSONObject();
			message.put("type", "securityPolicyError");
			message.put("account", account.getIdAsString());
			message.put("accountName", account.getName());
			sendNotification(message.toString());
		} catch (JSONException e) {
			logger.warning("MailService.sendProvisionFailedNotification", e);
		}					
	}

	public void sendLoginFailedNotification(EmailAccount account, SyncLoginException ex) {
		// The reason is stored on the account before the notification goes out, so a folderStatus
		// call that follows it can report it as syncFailedReason.
		setAccountLoginFailedReason(account, ex);
		
		try {
			JSONObject message = new JSONObject();
			message.put("type", "SyncLoginException");
			message.put("account", account.getIdAsString());
			message.put("accountDomain", account.getAccountDomain());
			message.put("accountName", account.getName());
			message.put("accountLogin", account.getLogin());
			String reason = ex.getMessage();
			// Walks to the innermost cause, so the reported reason is that cause's message rather
			// than the wrapper's; a cause without a message gives a null reason.
			for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause()) {
				reason = cause.getMessage();
			}
			message.put("reason", reason);
			message.put("inbound", false);
			message.put("outbound", true);
			EmailFolder folder = account.getOutbox();
			if (folder != null) 
				message.put("targetFolder", folder.getId());
			sendNotification(message.toString());
		} catch (JSONException e) {
			logger.warning("MailService.sendLoginFailedNotification", e);
		}
	}

	
	/**
	 * Returns a copy taken under the lock, so sendNotification can call respond() without holding
	 * the lock while notifiers are added or removed.
	 */
	private synchronized List<ServiceMessage> getNotifiers() { return new ArrayList<ServiceMessage>(notifiers); }
	private synchronized void addNotifiers(ServiceMessage msg) { notifiers.add(msg); }
	private synchronized void removeNotifiers(ServiceMessage msg) { notifiers.remove(msg); }
	
	public void sendNotification(String str) {
		for (ServiceMessage msg : getNotifiers()) {
			// A failed respond() is only logged, so one broken subscriber does not stop delivery
			// to the rest.
			try {
				msg.respond(str);
			} catch (LSException e) {
				logger.warning("MailService.sendNotification()", e);
			}
		}
	}

	
	/**
	 * The all-inboxes folder is shown only when more than one visible inbox exists: with 2 visible
	 * inboxes it is made visible, and with 1 or 0 it is hidden. It is written only when its state
	 * has to change.
	 */
	private void checkShowInboxes() throws ActiveRecordException {
		int count = ActiveRecord.count(
				Sql.all(EmailFolder.class)
				.where("use = ? AND invisible = ?", EmailFolder.Use.INBOX.ordinal(), false)
		);
		EmailFolder inboxes = ActiveRecord.findFirst(
				Sql.all(EmailFolder.class)
					.where("use = ?", EmailFolder.Use.ALLINBOXES.ordinal())
		);
		if (inboxes != null) {
			if ((count > 1) && (inboxes.isInvisible())) {
				updateInvisible(inboxes, false);
			} else if ((count<=1)&&(!inboxes.isInvisible())) {
				updateInvisible(inboxes, true);
			}
		}
	}

	public MailTransport getTransport(Long accountId) {
		return transports.get(accountId);
	}

	public MailTransport getTransport(Account account) {
		return getTransport(Long.valueOf(account.getId()));
	}

	public MailTransport getTransport(EmailFolder folder) throws ActiveRecordException {
		EmailAccount account = folder.getAccount();
		if (account != null) {
			MailTransport t = transports.get(account.getId());
			if (t != null) {
				return t;
			}
		}
		// an outbox may belong to an outgoing account; fall back to its incoming account
		if (account != null && folder.getUse() == EmailFolder.Use.OUTBOX) {
			account = account.getLinkedIncomingAccount();
			if (account != null) {
				MailTransport t = transports.get(account.getId());
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	public MailTransport getTransport(Message msg) throws ActiveRecordException {
		EmailFolder folder = (EmailFolder) msg.getFolder();
		if (folder != null) {
			return getTransport(folder);
		}
		return null;
	}

	public MailTransport getTransport(Part part) throws ActiveRecordException {
		Message msg = part.getMessage();
		if (msg != null) {
			return getTransport(msg);
		}
		return null;
	}

	/**
	 * Returns the first transport with a directory in HashMap iteration order, which is
	 * unspecified, so with several such accounts the choice is arbitrary.
	 */
	public MailTransport getDefaultDirectoryTransport() {
		for (MailTransport t : transports.values()) {
			if (t.hasDirectory()) {
				return t;
			}
		}
		return null;
	}

	private void updateInvisible(EmailFolder folder, boolean invisible) throws ActiveRecordException {
		folder.setInvisible(invisible);
		// Only the invisible column is written, and the refresh event lets listeners of
		// EmailFolder reload.
		folder.update(new String[] { "invisible" });
		Database.notifyClassRefreshEvent(EmailFolder.class);
	}
	
	/**
	 * Error code 5 is used for records that are not found. The remaining helpers use 3 for a
	 * missing id, 4 for a bad id or parameter, 1 for an unknown host and 7 for an exception.
	 */
	private void notFound(ServiceMessage message, String type, String id) throws LSException {
		message.respondError("5", "The " + type + " with id " + id + " could not be found.");
	}

	private void missing(ServiceMessage message, String type) throws LSException {
		message.respondError("3", "No " + type + " id was specified.");
	}

	private void badId(ServiceMessage message, String id) throws LSException {
		message.respondError("4", "The id \"" + id + "\" is not a Long");
	}

	private void badParameter(ServiceMessage message, String value) throws LSException {
		message.respondError("4", value);
	}

	private void unknownHost(ServiceMessage message, String login) throws LSException {
		message.respondError("1", "The host is unknown: "+ login);
	}

	private void exception(ServiceMessage message, Exception e) throws LSException {
		message.respondError("7", e.getMessage());
	}

	private void accountExists(ServiceMessage message) throws LSException {
		message.respondError("AcctMgr_Acct_Already_Exists", "There is already an account with that name.");
	}

	/**
	 * A missing or non-numeric message id makes Long.parseLong throw NumberFormatException. That
	 * exception, like any other RuntimeException, is reported as not found and is not propagated.
	 */
	public void messageDetail(ServiceMessage message) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");
		try {
			messageDetail(message, true);
		} catch (RuntimeException e) {
			logger.warning("MailService.messageDetail", e);
			notFound(message, "Email", mid);
		}
	}

	public void messageDetail(ServiceMessage message, boolean loadMessage) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		
		String mid = msgParams.optString("message");
		String folderFilter = msgParams.optString("folderFilter");
		String listFolderId = msgParams.optString("folder", null);

		Email msg = (Email) ActiveRecord.findById(Email.class, Long.parseLong(mid));
		if (msg == null) {
			notFound(message, "Email", mid);
			return;
		}

		// Hasn't finished parsing the envelope yet
		String envelope = msg.getEnvelope();
		// A non-null envelope means parsing was left unfinished. It is completed here and the
		// change is announced before any field of the message is read.
		if (envelope != null) {
			ImapEnvelopeParser.finishParseEnvelope(msg, envelope);
			onMailChanged(msg);
		}
		
		// The JSON reply is built by hand. Recipients come first without a leading comma, and
		// every later append adds its own comma.
		StringBuilder sb = new StringBuilder(8192);
		
		sb.append("{\"recipients\": ");
		ActiveRecord.findAsArrayIntoStringBuilder(sb, Sql.all(EmailRecipient.class)
				.where("com_belraria_pim_FolderEntry_id = ?", mid)
				.slices("role", "displayName", "address")
		);

		List<ActiveRecordSlice> attachmentSlices = ActiveRecord.find(Sql.all(Part.class)
				.where("com_belraria_pim_FolderEntry_id = ? AND displayName NOTNULL", mid)
				.slices("displayName", "size", "sizeLoaded", "uri", "mimeType", "contentId")
		);

		JSONArray attachmentArray = new JSONArray();
		JSONArray inlineAttachmentArray = new JSONArray();
		for (ActiveRecordSlice slice : attachmentSlices) {
			JSONObject attachment = new JSONObject();
			String contentId = (String)slice.getField("contentId");
			int sizeLoaded = (Integer)slice.getField("sizeLoaded");
			String displayName = (String)slice.getField("displayName");
			String mimeType = (String)slice.getField("mimeType");
			attachment.put("id", slice.getId());
			attachment.put("displayName", displayName);
			attachment.put("size", slice.getField("size"));
			attachment.put("mimeType", mimeType);
			String uri = (String)slice.getField("uri");
			// A non-empty uri whose file no longer exists is sent as "". Null or empty uris pass
			// through unchanged.
			if ((uri != null) && (uri.length() > 0) && !new File(uri).exists()) {
				attachment.put("uri", "");
			}else {
				attachment.put("uri", uri);
			}
			boolean isPicture = (mimeType !=null && mimeType.toLowerCase().startsWith("image"))||EmailUtils.hasPictureSuffix(displayName);
			// An attachment counts as inline only if it has a contentId, some bytes loaded, and an
			// image MIME type or picture file suffix; everything else goes to the regular
			// attachment list.
			if (contentId != null && !"".equals(contentId) && 0 < sizeLoaded && isPicture) {
				if (contentId != null && contentId.trim().length()>0 && sizeLoaded >0) {
					attachment.put("contentId", contentId);
					attachment.put("sizeLoaded", sizeLoaded);
					inlineAttachmentArray.put(attachment);
				}
			} else {
				attachmentArray.put(attachment);
			}
			
		}
		sb.append(", \"attachments\": ");
		sb.append(attachmentArray);
		sb.append(", \"inlineAttachments\": ");
		sb.append(inlineAttachmentArray);

		EasEvent ev = null;

		if (msg != null) {	
			
			if (msg.isMeetingRequest() == true) {
				ev = msg.getEvent();
			}
			
			EmailAccount acct = null;
			EmailFolder folder = (EmailFolder)msg.getFolder();
			boolean isDraft = folder != null && folder.getUse() == EmailFolder.Use.DRAFTS;
			if (folder != null) {
				acct = folder.getAccount();
				append(sb, "folder", folder.getIdAsString());
			}

			if (acct != null) {
				// An outgoing account is reported as its linked incoming account, so the client
				// sees the same account for messages of either direction.
				EmailAccount inAcc = acct.getLinkedIncomingAccount();
				if (inAcc != null) {
					acct = inAcc;
				}
				
				append(sb, "account", acct.getIdAsString());
				append(sb, "login", acct.getOriginalLogin());

				EmailHost h = acct.getHost();
				if (h != null) {
					append(sb, "protocol", h.getProtocolName());
				}
			} else {
				logger.warning("Cannot get account ID for message "+mid);
			}
			
			// With a body file on disk, HTML is generated and the message is marked fully loaded.
			// Otherwise a "..." placeholder is sent, and if loadMessage is set the transport is
			// asked to fetch the body.
			File text = msg.getTextReader().getFile();
			if (text != null && text.exists()) {
				HtmlEmail html = new HtmlEmail(msg, text);
				File htmlFile = html.generateHtml();
				append(sb, "textURI", htmlFile.getAbsolutePath());
				File msgTextFile = html.getTruncatedMessageHtml();
				append(sb, "text", msgTextFile.getAbsolutePath());
				append(sb, "isFullyLoaded", "true");
			} else {
				boolean loaded = false;
				append(sb, "text", (loaded)?"":"...");
				append(sb, "isFullyLoaded", (loaded)?"true":"false");
				if (loadMessage) {
					MailTransport transport = getTransport(msg);
					if (transport != null) {
						transport.loadMessageBody(msg, new MessageBodyPartListener(message));
					}
				}
			}

			String displayName = msg.getDisplayName();
			// Outbox messages show the first From address's display name instead of the message's
			// own.
			if (folder != null && folder.getUse() == EmailFolder.Use.OUTBOX) {
				//find the From address for display
				List<Recipient> from = msg.getFromAddressList();
				if (from.size() > 0)  {
					displayName = from.get(0).getDisplayName();
				}
			}
			
			append(sb, "displayName", displayName);
			append(sb, "timeStamp", msg.getTimeStamp());
			append(sb, "priority", msg.getPriority());
			append(sb, "flags", msg.getFlags());
			append(sb, "summary", msg.getSummary());
			append(sb, "id", msg.getId());
			append(sb, "messageId", msg.getMessageId());
			append(sb, "isHtml", msg.isHtml());

			if(ev != null)
			{
				append(sb, "busyStatus", Integer.valueOf(ev.getBusyStatus()));
				append(sb, "where", ev.location);
				append(sb, "when",PalmCalendarEventDetailsDataFormatter.formatEventDuration(ev.startTimestamp, ev.endTimestamp));
				append(sb, "whenStart", ev.startTimestamp);
				append(sb, "whenEnd", ev.endTimestamp);
			}
			else if (msg.isMeetingRequest()==true && ev == null && msg.getExtraDetails() != null) {
				final JSONObject mtgInfo = new JSONObject(msg.getExtraDetails());
				final long start = mtgInfo.optLong("start");
				final long end = mtgInfo.optLong("end");
				final String location = mtgInfo.optString("location");
				final int busyStatus = mtgInfo.optInt("busyStatus");
				append(sb, "busyStatus", Integer.valueOf(busyStatus));
				append(sb, "where", location);
				append(sb, "when",PalmCalendarEventDetailsDataFormatter.formatEventDuration(start, end));
				append(sb, "whenStart", start);
				append(sb, "whenEnd", end);				
			}

			// Drafts get no nextMessages. A folder id in the payload overrides the message's own
			// folder as the list to step through.
			if (!isDraft) {
				EmailFolder listFolder = folder;
				if (listFolderId != null) {
					listFolder = (EmailFolder) ActiveRecord.findById(EmailFolder.class, Long.parseLong(listFolderId));
				}
				append(sb, "nextMessages", getNextMessages(msg, listFolder, folderFilter));
			}
			sb.append('}');

			message.respond(sb.toString());
		} else {
			notFound(message, "Email", mid);
		}
	}

	public void messageFileText(ServiceMessage message) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");

		Email msg = (Email) ActiveRecord.findById(Email.class, Long.parseLong(mid));

		if (msg == null) {
			notFound(message, "Email", mid);
			return;
		}

		File text = msg.getTextReader().getFile();
		if (text != null && text.exists()) {
			HtmlEmail html = new HtmlEmail(msg, text);

			File msgText = html.getTruncatedMessageHtml();
			
			StringBuilder sb = new StringBuilder();
			sb.append("{\"text\":");
			sb.append("\"").append(msgText.getAbsolutePath()).append("\"");
			sb.append("}");
			message.respond(sb.toString());
		} else {
			message.respondErrorCode("file doesn't exist");
		}
	}

	/**
	 * Counts distinct messages with flag bit 0 clear in one folder that match the filter in
	 * subject, summary or a recipient name. DISTINCT is needed because the recipient join yields
	 * one row per recipient. The unary plus keeps SQLite from using an index on the folder column.
	 */
	private int getFilteredMessagesUnreadCount(long folderId, String filter) throws ActiveRecordException {
		String sql = "SELECT COUNT(*) AS count FROM (" +
				"SELECT distinct a.id FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
				"WHERE +com_belraria_accounts_ActiveRecordFolder_id =? AND a.invisible=0 AND (a.flags & (1<<0)) = 0 AND (a.displayName LIKE ? OR a.displayName LIKE ? OR a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?)" +
				")";
		CountQueryHelper handler = new CountQueryHelper(sql);
		String firstWordFilterExp = getFirstWordFilterExpression(filter);
		String regWordFilterExp = getRegularWordFilterExpression(filter);
		// The arguments must follow the placeholder order: the folder id, then a first-word and a
		// regular-word pattern for each of the three columns.
		ActiveRecord.executeSqlQuery(handler, handler.getQuery(),folderId, 
				firstWordFilterExp, regWordFilterExp, firstWordFilterExp, regWordFilterExp, 
				firstWordFilterExp, regWordFilterExp);
		return handler.getCountResult();
    }
	
	public void folderStatus(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		// get the folder specified
		EmailFolder ff = getRecord(message, EmailFolder.class, "folder");
    	JSONObject msgParams = message.getJSONPayload();
    	
    	long folderId = msgParams.getLong("folder");
    	String messagesFilter = msgParams.optString("messagesFilter",null);
    	
		// requested a folder, but it doesn't exist
		if (ff == null) {
			notFound(message, "folder", msgParams.optString("folder"));
			
		} else if (ff instanceof SyncableEmailFolder){
			// its a syncable folder
			SyncableEmailFolder f = (SyncableEmailFolder) ff;
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			cnt = ActiveRecord.count(f.folderEntries.sqlAll(Email.class).where("invisible = ?", false));
			sb.append("{\"folders\":[{");
			// The first field follows "{" directly, so it is written without a comma.
			append(sb, "syncType", Integer.valueOf(f.getSyncType()), false);
			append(sb, "lastSyncTime", Long.valueOf(f.getLastSyncTimeMillis()));
			if (f.getSyncType() == 2) {
				EmailAccount acct = f.getAccount();
				// The account's sync frequency takes precedence, and the folder's is used only
				// when there is no account.
				long syncFreq = (acct != null) ? (long) acct.getSyncFrequencyMins() : f.getSyncFrequencyMins();
				// Example: last sync at 1,000,000 ms with a 15-minute frequency is scheduled for
				// 1,900,000. At 1,300,000 that leaves 600,000 ms, sent as 600 seconds. A past
				// schedule is clamped to 0.
				long schedTime = (f.getLastSyncTimeMillis() + (syncFreq * 60 * 1000));
				long msToSync =  schedTime - System.currentTimeMillis();
				if (msToSync < 0) {
					msToSync = 0;
				}
				append(sb, "nextSyncTime", Long.valueOf(msToSync/1000));
			}
			append(sb, "syncStatus", Integer.valueOf(getSyncStatus(f)));
			append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
			append(sb, "accountLogin", f.getAccount().getLogin());
			append(sb, "totalCount", Integer.valueOf(cnt));
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}
			sb.append("}]}");
	
			message.respond(sb.toString());
		} else if (ff instanceof InboxesEmailFolder) {
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			int unreadCnt =0;
			List<EmailFolder> inboxes = ActiveRecord.find(Sql.all(EmailFolder.class)
					.where("use = ?", EmailFolder.Use.INBOX.ordinal())
			);
			sb.append("{\"folders\":[");
			for (EmailFolder emailfolder : inboxes) {
				// Every inbox must load as a SyncableEmailFolder, or this cast throws
				// ClassCastException.
				SyncableEmailFolder f = (SyncableEmailFolder)ActiveRecord.findById(EmailFolder.class, emailfolder.getId());
				// totalCount is added to only when there is no filter, so with a filter it is
				// reported as 0 and only unreadCount is summed.
				if ((messagesFilter != null) && (messagesFilter.length() != 0)) {
					unreadCnt = unreadCnt + getFilteredMessagesUnreadCount(emailfolder.getId(), messagesFilter);
				} else {
					cnt += f.folderEntries.countAll();
				}
				
				sb.append('{');
				append(sb, "syncType", Integer.valueOf(f.getSyncType()), false);
				append(sb, "lastSyncTime", Long.valueOf(f.getLastSyncTimeMillis()));
				if (f.getSyncType() == 2) {
					EmailAccount acct = f.getAccount();
					long syncFreq = (acct != null) ? (long) acct.getSyncFrequencyMins() : f.getSyncFrequencyMins();
					long schedTime = (f.getLastSyncTimeMillis() + (syncFreq * 60 * 1000));
					long msToSync =  schedTime - System.currentTimeMillis();
					if (msToSync < 0) {
						msToSync = 0;
					}
					append(sb, "nextSyncTime", Long.valueOf(msToSync/1000));
				}
				append(sb, "syncStatus", Integer.valueOf(getSyncStatus(f)));
				append(sb, "syncFailedReason", getAccountLoginFailedReason(f.getAccount()));
				EmailAccount account = f.getAccount();
				if (account != null) {
					append(sb, "accountName", account.getName());
					append(sb, "domain", account.getAccountDomain());
					append(sb, "account", account.getIdAsString());
				}
				sb.append("},");
			}
			sb.append('{');
			append(sb, "totalCount", Integer.valueOf(cnt), false);
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}	
			sb.append("}]}");
		
			message.respond(sb.toString());
		} else if (ff instanceof LocalEmailFolder){
			StringBuilder sb = new StringBuilder(256);
			int cnt =0;
			cnt = ActiveRecord.count(ff.folderEntries.sqlAll(Email.class).where("invisible = ?", false));
			sb.append("{\"folders\":[");
			sb.append('{');
			append(sb, "totalCount", Integer.valueOf(cnt),false);
			if ((messagesFilter != null) && (messagesFilter.length() > 0)) {
				int unreadCnt = getFilteredMessagesUnreadCount(folderId, messagesFilter);
				append(sb, "unreadCount", Integer.valueOf(unreadCnt));
			}	
			sb.append("}]}");
		
			message.respond(sb.toString());
		}
	}

	/**
	 * A folder with no recorded status reports 1.
	 */
	public int getSyncStatus(Folder f) {
		Integer status = folderStatus.get(f.getId());
		if (status == null) {
			return 1;
		}
		return status.intValue();
	}
	
	public static void append(StringBuilder sb, String name, Object value) {
		append(sb, name, value, true);
	}
	
	/**
	 * Appends ,"name":value, or "name":value when comma is false. Strings are quoted and escaped,
	 * and Longs are sent as JSON strings, so appending 42L gives ,"id":"42". Anything else uses
	 * its toString(), which makes Integers and Booleans bare and null gives null. The name is not
	 * escaped.
	 */
	public static void append(StringBuilder sb, String name, Object value, boolean comma) {
		if (comma) {
			sb.append(',');
		}
		if (value instanceof String) {
			value = JSONObject.quote((String)value);
		} else if (value instanceof Long) {
			value = JSONObject.quote(value.toString());
		}
		sb.append('"');
		sb.append(name);
		sb.append("\":");				
		sb.append(value);
	}

	/**
	 * Get the record specified from the payload of the given service message.
	 * This method checks for errors and will send the appropriate error back
	 * to the caller.
	 * @param message				The service message
	 * @param cl				    The class of the record
	 * @param param				    Payload parameter name holding the record id
	 * @return					The record object specified (null on error)					
	 * @throws JSONException
	 * @throws LSException
	 */
	<T extends ActiveRecordBase> T getRecord(final ServiceMessage  message,
			final Class<T> cl,
			final String param) throws JSONException, LSException {
		return getRecord(message, message.getJSONPayload(), cl, param);
	}

	<T extends ActiveRecordBase> T  getRecord(final ServiceMessage  message,
			final JSONObject  params,
			final Class<T> cl,
			final String param) throws LSException {
		// Each failure sends its own error before returning null: 3 when the parameter is absent,
		// 4 when it is not a long, 5 when no record matches, and 7 on a database error.
		String id = null;
		try {
			id = params.getString(param);
			try { 
				T record = (T)ActiveRecord.findById(cl, Long.parseLong(id));
				if (record == null) {
					notFound(message, param, id);
					return null;
				}
				return record;
			} catch (NumberFormatException e1) { 
				badId(message, id);
				return null;
			} catch (ActiveRecordException e) {
				exception(message, e);
				return null;
			}
		} catch (JSONException e) { 
			missing(message, param);
			return null;
		}
	}

}
