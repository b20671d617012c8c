/*
 * Handles service requests against stored emails and folders: changing flag bits, deleting or
 * trashing messages, emptying folders, and building a JSON detail view of one message. Most
 * handlers resolve an id through getRecord, which sends the error reply itself and returns null,
 * so a handler that gets null must not reply again. Changes are saved with update on named columns
 * and followed by class refresh events for Email and EmailFolder. Per-account transports live in
 * the transports map and are looked up from folders, messages or parts; deletions and body loading
 * are forwarded to them. ServiceMessages held in notifiers receive JSON strings built for login
 * and security policy failures.
 */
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

/**
 * Implements the activity of the com.belraria.mail service. All the substantive
 * operations on folders and messages ends up here again.
 */

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
	/**
	 * Sets or clears one flag mask on the message named by the "message" parameter, using "value"
	 * as the new state. optBoolean yields false when "value" is absent, so a request without it
	 * clears the flag. When getRecord returns null it has already replied with an error, so
	 * nothing more is sent here.
	 */
	public void setBit(ServiceMessage message, int bit)
			    throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = message.getJSONPayload();
		Email msg = getRecord(message, msgParams, Email.class, "message");

		Boolean bool = msgParams.optBoolean("value");

		if (msg != null)
		{
			msg.setFlag(bit, bool);
			msg.update(new String[] {"flags"});

			// bit 1 is the read flag
			if (bit == 1)
			{
				// Only the read flag affects unread counts, so only that case saves the folder's
				// invisible column and recomputes its count; a message with no folder skips this
				// step.
				Folder folder = msg.getFolder();
				if (folder != null)
				{
					folder.update(new String[] {"invisible"});
					updateUnreadCount((EmailFolder) folder);
				}
			}

			// Both classes are refreshed even when the folder step was skipped, since the Email
			// flags column has changed either way.
			Database.notifyClassRefreshEvent(Email.class);
			Database.notifyClassRefreshEvent(EmailFolder.class);

			message.respondTrue();
		}
	}

	/**
	 * Each of these wrappers fixes the mask passed to setBit: 1 here, then 32, 16 and 8 in the
	 * ones below.
	 */
	public void setRead(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		setBit(message, 1);
	}

	public void setFlagged(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		setBit(message, 32);
	}

	public void setForwarded(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		setBit(message, 16);
	}

	public void setReplied(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		setBit(message, 8);
	}

	public void setDeleted(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = message.getJSONPayload();
		// moveToTrash defaults to true, so trash is used unless the request sends false.
		boolean moveToTrash = msgParams.optBoolean("moveToTrash", true);

		Email msg = getRecord(message, msgParams, Email.class, "message");

		if (msg != null)
		{
			// A message marked in error is removed from the database outright instead of going to
			// trash or the transport. Its folder is read before the delete so the unread count can
			// still be recomputed afterwards. A failed delete is only logged, and the request
			// still answers true.
			if (msg.isError())
			{
				logger.warning("Deleting email marked in error");
			    EmailFolder folder = (EmailFolder) msg.getFolder();

			    try
			    {
			    	msg.delete(); // remove it from the database.
			    }
			    catch (ActiveRecordException e)
			    {
			    	logger.warning("could not delete email", e);
			    }

				updateUnreadCount(folder);
			}
			else
			{
		        // A null result means the message is already in trash or outbox, its folder cannot
		        // move to trash, or the account has no trash folder. In each of these cases, or
		        // when moveToTrash is false, the message is deleted in place through the private
		        // setDeleted.
		        EmailFolder deletedMessagesFolder = getDeletedMessagesFolder(msg);

		        if (deletedMessagesFolder != null && moveToTrash)
		        {
		            logger.info("Moving email to trash folder");
		            moveMessageToFolder(msg, deletedMessagesFolder);
		        }
		        else
		        {
		            logger.info("Marking email as deleted");
		            setDeleted(msg);
		        }

				// The count is taken for whatever folder msg.getFolder() returns after the move or
				// delete.
				updateUnreadCount((EmailFolder) msg.getFolder());
			}

			message.respondTrue();
		}
	}

	public void emptyFolder(ServiceMessage message)
			throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = message.getJSONPayload();
		EmailFolder folder = getRecord(message, msgParams, EmailFolder.class, "folder");

		// getRecord has already sent the error response
		if (folder == null)
			return;

		// Only messages whose flags have bit 256 clear are selected, so messages already carrying
		// that bit are left alone. Each one is deleted in place through the private setDeleted,
		// never moved to trash, and the folder's unread count is recomputed once at the end.
		List<Email> messages = ActiveRecord.find(folder.getMessages().sqlAll(Email.class).where("(flags & 256) = 0"));

		for (Email msg: messages) {
			setDeleted(msg);
		}

		updateUnreadCount(folder);
		message.respondTrue();
	}

	/**
	 * Returns the folder a deleted message should move to, or null to delete it where it is.
	 * Messages already in trash or in the outbox always get null, which keeps a delete in trash
	 * from moving the message into trash again. Otherwise the account's trash folder is returned
	 * when canMoveToTrash allows it, and that folder may itself be null.
	 */
	private EmailFolder getDeletedMessagesFolder(Email msg) throws ActiveRecordException
    {
        EmailFolder f = (EmailFolder) msg.getFolder();

        if (f.getUse() == EmailFolder.Use.TRASH || f.getUse() == EmailFolder.Use.OUTBOX)
            return null;

        EmailAccount acct = f.getAccount();
        if (f.canMoveToTrash())
        {
            EmailFolder trashcan = acct.getTrashFolder();

            return trashcan;
        }
        else
        {
            // No delete folder, just delete it!
            return null;
        }
    }

	/**
	 * Removes the message from its folder first, then tells the account's transport so the
	 * deletion can reach the server side. The transport call is skipped when the account has no
	 * entry in transports or its sync frequency equals 1000000. Refresh events go out in every
	 * case.
	 */
	private void setDeleted(Email msg)
    {
        EmailFolder f = (EmailFolder) msg.getFolder();

        /* This will remove the email from the folder */
        f.delete(msg);

        EmailAccount acct = (EmailAccount) f.getAccount();
        if (acct != null)
        {
            MailTransport transport = transports.get(acct.getId());
            if (transport != null)
            {
                if (acct.getSyncFrequencyMins() != 1000000)
                    transport.messageDeleted(f, msg);
            }
        }

        Database.notifyClassRefreshEvent(Email.class);
        Database.notifyClassRefreshEvent(EmailFolder.class);
    }

	/*======================================================================
	 *
	 * Maintenance of the transport layer. Only one transport per account.
	 *
	 *======================================================================*/

	static MailService service = null;

	/**
	 * Returns the shared instance in the static service field, which starts as null.
	 */
	public static MailService getService() { return service; }

	/**
	 * Send a notification that an account security policy error.
	 *
	 * @param account
	 *            The account which triggered the error.
	 */
	public void sendProvisionFailedNotification(EmailAccount account) {
        try {
                // The payload carries the type securityPolicyError with the account id and name; a
                // JSONException is logged, and then no notification is sent.
                JSONObject message = new JSONObject();
                message.put("type", "securityPolicyError");
                message.put("account", account.getIdAsString());
                message.put("accountName", account.getName());
                sendNotification(message.toString());
        }
        catch (JSONException e) {
                logger.warning("MailService.sendProvisionFailedNotification", e);
        }
    }

	/**
	 * Maps an account id to its transport, one per account; every getTransport overload and the
	 * delete path read from this map.
	 */
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	/**
	 * Maps a folder id to its sync status; a folder with no entry reads as status 1 in
	 * getSyncStatus.
	 */
	HashMap<Long, Integer> folderStatus = new HashMap<Long, Integer>();

	public void sendLoginFailedNotification(EmailAccount account, SyncLoginException ex)
	{
		// The failure reason is stored on the account before the JSON is built, so it is recorded
		// even if building the notification fails.
		setAccountLoginFailedReason(account, ex);

		try {
			JSONObject message = new JSONObject();

			message.put("type", "SyncLoginException");
			message.put("account", account.getIdAsString());
			message.put("accountDomain", account.getAccountDomain());
            message.put("accountName", account.getName());

			String reason = ex.getMessage();

			// Walks the whole cause chain and keeps the innermost cause's message. For an
			// exception wrapping an IOException that wraps a third exception, the reason is the
			// third one's message, which may be null. With no cause, the exception's own message
			// is used.
			for (Throwable cause = ex.getCause(); cause != null; cause = cause.getCause())
				reason = cause.getMessage();

			message.put("reason", reason);
			// These flags are fixed, so this notification always reports an outbound failure;
			// targetFolder names the account's outbox only when it has one.
			message.put("inbound", false);
			message.put("outbound", true);

			EmailFolder folder = account.getOutbox();
			if (folder != null)
				message.put("targetFolder", folder.getId());

			sendNotification(message.toString());
		}
		catch (JSONException e) {
			logger.warning("MailService.sendLoginFailedNotification", e);
		}
	}

	/**
	 * Register nofifiers that can be subscribed to with the serviceRequest.
	 */
	List<ServiceMessage> notifiers = new ArrayList<ServiceMessage>();

	private synchronized List<ServiceMessage> getNotifiers()
	{
		// Returns a copy taken under the lock, so sendNotification can iterate while other threads
		// add or remove subscribers.
		return new ArrayList<ServiceMessage>(notifiers);
	}

	private synchronized void addNotifiers(ServiceMessage msg)
	{
		notifiers.add(msg);
	}

	private synchronized void removeNotifiers(ServiceMessage msg)
	{
		notifiers.remove(msg);
	}

	public void sendNotification(String payload)
	{
		// Sends the same payload to every subscriber in the snapshot; an LSException from one
		// subscriber is logged and the rest still receive the payload.
		for (ServiceMessage msg: getNotifiers())
		{
			try {
				msg.respond(payload);
			}
			catch (LSException e) {
				logger.warning("MailService.sendNotification()", e);
			}
		}
	}

	/**
	 * Keeps the combined inboxes folder visible only when more than one inbox is visible: a count
	 * of 2 or more shows it, 0 or 1 hides it. It writes only when the current state differs, so
	 * repeated calls cause no update or refresh event.
	 */
	private void checkShowInboxes() throws ActiveRecordException
	{
		int count = ActiveRecord.count(Sql.all(EmailFolder.class).where(
			"use = ? AND invisible = ?", EmailFolder.Use.INBOX.ordinal(), false));

		EmailFolder inboxes = ActiveRecord.findFirst(
			Sql.all(EmailFolder.class).where(
				"use = ?", EmailFolder.Use.ALLINBOXES.ordinal()));

		if (inboxes != null)
		{
			if (count > 1 && inboxes.isInvisible())
				updateInvisible(inboxes, false);
			else if (count <= 1 && !inboxes.isInvisible())
				updateInvisible(inboxes, true);
		}
	}

	public MailTransport getTransport(Long accountId)
	{
		return transports.get(accountId);
	}

	public MailTransport getTransport(Account account)
	{
		return getTransport(account.getId());
	}

	/**
	 * Prefers the transport of the folder's own account. For an outbox with no such transport it
	 * falls back to the transport of the linked incoming account, so mail queued under an outgoing
	 * account can use the incoming account's transport; otherwise it returns null.
	 */
	public MailTransport getTransport(EmailFolder folder) throws ActiveRecordException
	{
		EmailAccount account = (EmailAccount) folder.getAccount();

		if (account != null)
		{
			MailTransport t = transports.get(account.getId());
			if (t != null)
				return t;
		}

		if (folder.getUse() == EmailFolder.Use.OUTBOX)
		{
			account = account.getLinkedIncomingAccount();
			if (account != null)
			{
				MailTransport t = transports.get(account.getId());
				if (t != null)
					return t;
			}
		}

		return null;
	}

	public MailTransport getTransport(Message msg) throws ActiveRecordException
	{
		EmailFolder folder = (EmailFolder) msg.getFolder();
		if (folder != null)
			return getTransport(folder);

		return null;
	}

	/**
	 * Follows the chain from part to message to folder to account; a null link at any step yields
	 * null.
	 */
	public MailTransport getTransport(Part part) throws ActiveRecordException
	{
		Message msg = part.getMessage();
		if (msg != null)
			return getTransport(msg);

		return null;
	}

	/**
	 * Returns the first transport that has a directory. HashMap iteration order is not defined, so
	 * when several accounts qualify the choice does not follow insertion order.
	 */
	public MailTransport getDefaultDirectoryTransport()
	{
		for (MailTransport t: transports.values())
		{
			if (t.hasDirectory())
				return t;
		}

		return null;
	}

	public int getSyncStatus(Folder f)
	{
		Integer status = folderStatus.get(f.getId());
		if (status == null)
			return 1;
		return status.intValue();
	}

	/*======================================================================
	 *
	 * Various utility routines.
	 *
	 *======================================================================*/

	public static void append(StringBuilder sb, String name, Object value)
	{
		append(sb, name, value, true);
	}

	/**
	 * Appends one JSON member, preceded by a comma when comma is true, so the caller must already
	 * have opened the object and written a first member. Strings are quoted and escaped, Longs are
	 * written as quoted strings, and other values go through toString unquoted, with null written
	 * as null. For example, a Long 1200 gives ,"whenStart":"1200" while an Integer 3 gives
	 * ,"busyStatus":3. The name itself is not escaped.
	 */
	public static void append(StringBuilder sb, String name, Object value, boolean comma)
	{
		if (comma) sb.append(',');

		if (value instanceof String)
			value = JSONObject.quote((String) value);
		else if (value instanceof Long)
			value = JSONObject.quote(value.toString());

		sb.append('"');
		sb.append(name);
		sb.append("\":");
		sb.append(value);
	}

	<T extends ActiveRecordBase> T getRecord(ServiceMessage message, Class<T> ty, String param)
		throws JSONException, LSException
	{
		return getRecord(message, message.getJSONPayload(), ty, param);
	}

	<T extends ActiveRecordBase> T getRecord(ServiceMessage message, JSONObject params, Class<T> ty, String param)
		throws LSException
	{
		try {
			String id = params.getString(param);

			try {
				T t = ActiveRecord.findById(ty,  Long.parseLong(id));
				if (t == null)
					notFound(message, param, id);
				else
					return t;
			}
			catch (NumberFormatException e) {
				badId(message, id);
			}
			catch (ActiveRecordException e)
			{
				exception(message, e);
			}
		}
		catch (JSONException e) {
			missing(message, param);
		}

		return null;
	}

	private void updateInvisible(EmailFolder folder, boolean invisible) throws ActiveRecordException
	{
		// Saves only the invisible column, then fires a refresh event so listeners see the change.
		folder.setInvisible(invisible);
		folder.update(new String[] {"invisible"});
		Database.notifyClassRefreshEvent(EmailFolder.class);
	}

	/*======================================================================
	 *
	 * respondError
	 *
	 * Error for missing id parameter in a request
	 * Error for unacceptable id in a request
	 *
	 *======================================================================*/

	/**
	 * Error for when a parameter has an unknown id
	 * @param message ServiceMessage to respond too
	 * @param type a String describing the parameter missing in the request
	 * @param id the id that was not found
	 * @throws LSException
	 */
	private void notFound(ServiceMessage message, String type, String id) throws LSException
	{
		message.respondError("5", "The " + type + " with id " + id + " could not be found.");
	}

	/**
	 * Error for when a parameter id is missing from the request
	 * @param message ServiceMessage to respond too
	 * @param type a String describing the parameter missing in the request
	 * @throws LSException
	 */
	private void missing(ServiceMessage message, String type) throws LSException
	{
		message.respondError("3", "No " + type + " id was specified.");
	}

	// A long was expected and something else was given
	private void badId(ServiceMessage message, String id) throws LSException {
		message.respondError("4", "The id \"" + id + "\" is not a Long");
	}

	private void badParameter(ServiceMessage message, String value) throws LSException {
		// Shares code 4 with badId but sends the caller's text as the message.
		message.respondError("4", value);
	}

	private void unknownHost(ServiceMessage message, String login) throws LSException {
		message.respondError("1", "The host is unknown: " + login);
	}

	private void exception(ServiceMessage message, Exception e) throws LSException
	{
		message.respondError("7", e.getMessage());
	}

	private void accountExists(ServiceMessage message) throws LSException
	{
		message.respondError("AcctMgr_Acct_Already_Exists", "There is already an account with that name.");
	}

	/**
	 * Load the message body from the server and
	 * try to format it sanely.
	 */
	public void messageDetail(ServiceMessage message)
		throws JSONException, ActiveRecordException, LSException, IOException
	{
		// optString gives an empty string when "message" is absent, so parseLong throws below;
		// that and any other RuntimeException raised while building the reply is logged and
		// answered as not found with code 5.
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");

		try
		{
			messageDetail(message, true);
		}
		catch (RuntimeException e)   // catches null pointer and number format exceptions.
		{
			logger.warning("MailService.messageDetail", e);
			notFound(message, "Email", mid);
		}
	}

	/**
	 * Builds the detail JSON by hand in a StringBuilder and sends it as a single reply. When
	 * loadMessage is true and the body file is missing, it also asks the transport to fetch the
	 * body. Members written after the two attachment arrays go through append, which adds the
	 * leading comma.
	 */
	public void messageDetail(ServiceMessage message, boolean loadMessage)
	    throws JSONException, ActiveRecordException, LSException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");

		Email msg = ActiveRecord.findById(Email.class,  Long.parseLong(mid));

		if (msg == null)
		{
			notFound(message, "Email", mid);
			return;
		}

		String envelope = msg.getEnvelope();
		if (envelope != null)
		{
			// A stored envelope is parsed into the message before any field is read, followed by
			// onMailChanged.
			ImapEnvelopeParser.finishParseEnvelope(msg, envelope);
			onMailChanged(msg);
		}

		StringBuilder sb = new StringBuilder(8192);

		sb.append("{\"recipients\": ");

		// Recipients with a null displayName are left out; the rows are written straight into the
		// builder as a JSON array of role, displayName and address.
		ActiveRecord.findAsArrayIntoStringBuilder(sb,
			Sql.all(EmailRecipient.class).where(
				"com_belraria_pim_FolderEntry_id = ? AND displayName NOTNULL",
				mid
			).slices(
				"role",
				"displayName",
				"address"
			)
		);

		List<ActiveRecordSlice> attachmentSlices = ActiveRecord.find(Sql.all(Part.class).where(
				"com_belraria_pim_FolderEntry_id = ? AND displayName NOTNULL",
				mid
			).slices(
				"displayName",
				"size",
				"sizeLoaded",
				"uri",
				"mimeType",
				"contentId"
			)
		);

		// Inline attachments are listed apart from the other attachments
		JSONArray attachmentArray = new JSONArray();
		JSONArray inlineAttachmentArray = new JSONArray();

		for(ActiveRecordSlice slice : attachmentSlices) {
			JSONObject attachment = new JSONObject();
			attachment.put("id", slice.getId());
			attachment.put("displayName", slice.getField("displayName"));
			attachment.put("size", slice.getField("size"));
			attachment.put("mimeType", slice.getField("mimeType"));

			// Clear the uri when its file no longer exists
			String uri = (String) slice.getField("uri");
			// A uri pointing at a file that no longer exists is sent as an empty string; a null or
			// empty uri is passed through unchanged.
			if ((uri != null) && (uri.length() > 0)) {
				File uriFile = new File(uri);
				if (!uriFile.exists()) {
					attachment.put("uri", "");
				} else {
					attachment.put("uri", uri);
				}
			} else {
				attachment.put("uri", uri);
			}

			String contentId = (String) slice.getField("contentId");
			int sizeLoaded = (Integer) slice.getField("sizeLoaded");
			// A part goes to inlineAttachments only when its contentId is non-blank and sizeLoaded
			// is above zero. Every other part goes to the plain attachments list.
			if ((contentId != null) && (contentId.trim().length() > 0) && (sizeLoaded > 0)) {
				if ((contentId != null) && (contentId.trim().length() > 0) && (sizeLoaded > 0)) {
					attachment.put("contentId", contentId);
					attachment.put("sizeLoaded", sizeLoaded);
					inlineAttachmentArray.put(attachment);
				}
			} else {
				attachmentArray.put(attachment);
			}
		}

		// Now add the attachment array
		sb.append(", \"attachments\": ").append(attachmentArray);
		sb.append(", \"inlineAttachments\": ").append(inlineAttachmentArray);

		EasEvent ev = null;

		if (msg != null)
		{
			if (msg.isMeetingRequest())
				ev = msg.getEvent();

			Account acct = null;
			EmailFolder folder = (EmailFolder) msg.getFolder();
			if (folder != null)
				acct = folder.getAccount();

			// The reported account id is the linked incoming account's when one exists, else the
			// folder's own account. With no folder the account member is omitted and a warning is
			// logged.
			if (acct != null)
			{
				EmailAccount inAcc = ((EmailAccount) acct).getLinkedIncomingAccount();
				if (inAcc != null)
					append(sb, "account", inAcc.getIdAsString());
				else
					append(sb, "account", acct.getIdAsString());
			}
			else
			{
				logger.warning("Cannot get account ID for message " + mid);
			}

			File text = msg.getTextReader().getFile();

			// When the text file is present, an HTML version is generated and both its path and
			// its text are returned, with isFullyLoaded as the string true. Otherwise text is
			// empty for a loaded message and "..." for one still loading.
			if (text != null && text.exists())
			{
				HtmlEmail html = new HtmlEmail(msg, text);
			    File htmlFile = html.generateHtml();

			    append(sb, "textURI", htmlFile.getAbsolutePath());
			    append(sb, "text", html.getHtml());
			    append(sb, "isFullyLoaded", "true");
			}
			else
			{
				boolean loaded = msg.isFullyLoaded();

			    append(sb, "text", loaded ? "" : "...");
				append(sb, "isFullyLoaded", loaded ? "true" : "false");
			    if (!loaded)
			    {
			        // The fetch is only started here; this reply is still sent below with the
			        // placeholder text, and a missing transport means no fetch.
			        if (loadMessage)
			        {
                		MailTransport transport = getTransport(msg);
                		if (transport != null)
                		{
                			transport.loadMessageBody(msg, new MessageBodyPartListener(message));
                		}
			        }
			    }
			}

			String displayName = msg.getDisplayName();

			if (folder != null)
			{
				/* For outbox, show the first From address */
				if (folder.getUse() == EmailFolder.Use.OUTBOX)
				{
					// Outbox messages show the first From recipient's name instead of the stored
					// display name; an empty From list keeps the stored one.
					List<Recipient> from = msg.getFromAddressList();
					if (from.size() > 0)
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

			// Meeting details come from the stored event when there is one. Otherwise a meeting
			// request falls back to the extraDetails JSON, where a missing start or end reads as 0
			// and a missing location as an empty string. In that branch start and end are longs,
			// so append writes whenStart and whenEnd as quoted strings.
			if (ev != null)
			{
				append(sb, "busyStatus", ev.getBusyStatus());
				append(sb, "where", ev.location);
				append(sb, "when", PalmCalendarEventDetailsDataFormatter.formatEventDuration(ev.startTimestamp, ev.endTimestamp));
				append(sb, "whenStart", ev.startTimestamp);
				append(sb, "whenEnd", ev.endTimestamp);
			}
			else if (msg.isMeetingRequest() && ev == null && msg.getExtraDetails() != null) {
				// Check the extra details of the message.
				// There might be Meeting Invite details in there.
				// Pull the data from the extraDetails.
				// For now the data is stored all in one blob.
				JSONObject mtgInfo = new JSONObject(msg.getExtraDetails());
				long start = mtgInfo.optLong("start");
				long end = mtgInfo.optLong("end");
				String location = mtgInfo.optString("location");
				int busyStatus = mtgInfo.optInt("busyStatus");

				append(sb, "busyStatus", busyStatus);
				append(sb, "where", location);
				append(sb, "when", PalmCalendarEventDetailsDataFormatter.formatEventDuration(start, end));
				append(sb, "whenStart", start);
				append(sb, "whenEnd", end);
			}

			// Closes the object opened with the recipients member; only now is the whole string
			// sent.
			sb.append('}');
			message.respond(sb.toString());
		}
		else
		{
			notFound(message, "Email", mid);
		}
	}

	/**
	 * Respond with the message text read from its local file.
	 */
	public void messageFileText(ServiceMessage message)
		throws JSONException, ActiveRecordException, LSException, IOException
	{
		JSONObject msgParams = message.getJSONPayload();
		String mid = msgParams.optString("message");

		Email msg = ActiveRecord.findById(Email.class,  Long.parseLong(mid));

		if (msg == null)
		{
			notFound(message, "Email", mid);
			return;
		}

		File text = msg.getTextReader().getFile();

		// File exists
		if (text != null && text.exists()) {
			HtmlEmail html = new HtmlEmail(msg, text);
			String msgText = html.getHtml();

			// The capacity is the text length plus room for the wrapper; quote may still grow the
			// builder when it escapes characters.
			StringBuilder sb = new StringBuilder(msgText.length() + 15);
			sb.append("{\"text\":");
			sb.append(JSONObject.quote(msgText));
			sb.append("}");

			message.respond(sb.toString());
		}
		// File doesn't exist
		else
		{
			// No body is fetched here; a missing file is answered with an error code only.
			message.respondErrorCode("file doesn't exist");
		}
	}

}
