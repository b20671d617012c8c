/*
 * Keeps a local email folder in step with an EAS server. It parses the server's WBXML Sync
 * responses into Email records and writes local read, flag and delete changes back. parseAdd,
 * parseChange and parseDelete each consume one command element from a shared pull parser. parseAdd
 * and parseChange hand the ApplicationData block to parseMsg, which passes recipients,
 * attachments, flags and body to helpers and saves into a Batch that the caller executes when the
 * command closes. serializeLocalChanges compares each message's current flags with its
 * lastSyncedFlags to decide what to send, and queues deleted messages until purgeLocalChanges
 * removes them locally.
 */
package com.belraria.mail.eas;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.Credentials;
import com.belraria.luna.message.RdxReport;
import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailAccountDefinition;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.EmailRecipient;
import com.belraria.mail.EmailUtils;
import com.belraria.mail.MailLogger;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.SyncableEmailFolder;
import com.belraria.mail.imap.Rfc2047Parser;
import com.belraria.mail.transports.SyncListener;
import com.belraria.mail.transports.eas.EasParserUtilities;
import com.belraria.mail.util.FileCacheWriteAccessor;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EasFolder extends SyncableEmailFolder implements EasCollection {
	static final long serialVersionUID = 1L;

	/**
	 * Default lookback values that initAccount writes onto new accounts; the email default is one
	 * of the entries in the allowable list set there.
	 */
	static final int DEFAULT_EMAIL_LOOKBACK = 3;
	static final int DEFAULT_CALENDAR_LOOKBACK = 14;

	/**
	 * The server's id for this folder; initAccount gives the root folder "ROOT" and looks for an
	 * existing "OUTBOX", and append copies it into a message's moveFolder.
	 */
	String serverId;
	short type;

	/**
	 * 7 days in milliseconds (7 * 24 * 3600 * 1000 = 604800000), used to put a new flag's due date
	 * one week after its start.
	 */
	static final long oneWeek = 604800000L;

	protected static final MailLogger logger = MailLogger.getLogger();

	public static final int MeetingAccept = 1;
	public static final int MeetingTentative = 2;
	public static final int MeetingDecline = 3;
	/**
	 * Picture attachments reported as smaller than this many bytes are marked for automatic
	 * download; larger ones only mark the message as having an attachment.
	 */
	public static final int MAX_AUTO_LOAD_SIZE = 150000;

	/**
	 * Messages whose Delete has been serialized; they stay in the store until purgeLocalChanges
	 * deletes them and empties the list.
	 */
	private transient List<Email> deletedMessages = new ArrayList<Email>();
	/**
	 * Optional collector set through setAddedMessageList; when non-null, parseAdd appends each new
	 * message as soon as its ServerId is read.
	 */
	private transient List<Email> addedMessages;
	/**
	 * Cached protocol version; 0 means not read yet, so parseMsg loads it from the account on the
	 * first body tag and reuses it afterwards.
	 */
	private transient double protocolVersion = 0;
  private transient SyncListener listener;

  public void setSyncListener(SyncListener listener) {
    this.listener = listener;
  }

	public String getServerId() {
	    return serverId;
	}
	
	public void setServerId(String serverId) {
	    this.serverId = serverId;
	}
	
	public short getType() {
	    return type;
	}
	
	public void setType(short type) {
	    this.type = type;
	}

	public EasFolder() {
	}
	
	/**
	 * Restores a folder from a database row, reading the serverId and type columns on top of what
	 * the superclass reads.
	 */
	public EasFolder(ResultSet rs) throws SQLException {
		super(rs);
		serverId = rs.getString("serverId");
		type = rs.getShort("type");
	}
	
	public EasFolder(String displayName, EmailAccount account, String folderName) {
		super(displayName, account, folderName);
	}

	/**
	 * For a new account, sets the EMAIL account type, the lookback values and the icons, and saves
	 * only those four fields. For an existing account, an outbox found by serverId means setup
	 * already ran, so it returns early. It then builds a hidden root folder, may rewrite the
	 * stored login, saves the root and creates the outbox. A null login returns before the root
	 * folder is saved or the outbox created.
	 */
	public static void initAccount(EmailAccount acct, EmailAccountDefinition def, boolean isNewAccount)
			throws ActiveRecordException {
		if (isNewAccount) {
			AccountType type = AccountManager.setAccountTypeOnAccount(acct, "EMAIL");
			acct.setAllowableLookback("[0, 1, 3, 7, 14, 30]");
			acct.setSyncLookback(DEFAULT_EMAIL_LOOKBACK);
			acct.setCalendarSyncLookback(DEFAULT_CALENDAR_LOOKBACK);
			acct.setAccountSpecificIcons(type.getIcons());
			acct.update(new String[]{"allowableLookback", "syncLookback", "calendarSyncLookback",
					"accountSpecificIcons"});
		} else {
			// An existing outbox means this account has already been initialized
			EasFolder existingOutbox = ActiveRecord.findFirst(acct.getFolder().sqlAll(EasFolder.class)
					.where("serverId = ?", "OUTBOX"));
			if (existingOutbox != null) {
				logger.warning("EAS outbox already exists for account " + acct.getIdAsString()
						+ ", aborting EasFolder.initAccount()");
				return;
			}
		}
		EasFolder eml = new EasFolder("EAS", acct, "Root");
		Credentials cred = acct.getCredentials();
		String login = cred.getLogin();
		if (login == null)
			return;
		// The incoming definition must be an EasAccountDefinition; any other type makes this cast
		// throw.
		EasAccountDefinition inAcct = (EasAccountDefinition) def.incomingAccount.get();
		// Rewrite the login into the form the server expects, optionally prefixed by its domain
		if (inAcct.pattern != null) {
			Pattern p = Pattern.compile(inAcct.pattern);
			Matcher m = p.matcher(login);
			if (m.matches()) {
				String s = m.replaceAll(inAcct.replacer);
				String realLogin = inAcct.domain == null ? s : inAcct.domain + "\\" + s;
				cred.setLogin(realLogin);
				logger.log(Level.FINER, "EAS initAccount: login = " + realLogin);
				cred.save();
			}
		}
		// The root gets parent id "0", serverId "ROOT" and sort index -5, and is hidden. It is
		// saved before createOutbox runs.
		eml.setParentId("0");
		eml.setServerId("ROOT");
		eml.setSyncType(1);
		eml.setInvisible(true);
		eml.setSortIndex(-5);
		eml.save();
		acct.createOutbox();
	}

	public String getCollectionName() {
		return "Email";
	}

	/**
	 * Reads one Attachment element, starting just after its start tag. It accepts two sets of tag
	 * names for the same fields (for example AttName or FileReference for the location), so both
	 * attachment forms fill the same Part. At the closing tag it adds the part to the list, sets
	 * the message's attachment flag and decides on auto-download. It then stops, leaving the
	 * parser on that end tag.
	 */
	private void parseAttachment(List<Part> parts, WbxmlParser xpp, Email msg) throws IOException,
			XmlPullParserException {
		int eventType = xpp.next();
		Part part = new Part("EAS","EAS");
		String displayName = null;
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				String val = EasParser.getTagValue(xpp, tag);

				if(tag.equals("AttName") || tag.equals("FileReference"))
					part.setLocation(val);
				else if(tag.equals("AttSize") || tag.equals("EstimatedDataSize"))
					part.setSize(Integer.parseInt(val));
				else if(tag.equals("AttMethod") || tag.equals("Method"))
				    part.setEncoding(val);
				else if(tag.equals("ContentId") || tag.equals("AttOid"))
					part.setContentId(val);
				else if(tag.equals("DisplayName")) {
					part.setDisplayName(val);
					displayName = val;					
				}
			}
			else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Attachment")) {
				
				parts.add(part);
	
				// Parts without a content id are real attachments rather than inline content
				if(part.getContentId() == null || "".equals(part.getContentId()))
					msg.setHasAttachment(true);
				
				// Automatically download the picture attachments.
				String suffix = EmailUtils.getSuffix(displayName);
				// Example: a "scan.png" of 200000 bytes is not auto-downloaded and sets
				// hasAttachment. One of 100000 bytes is auto-downloaded, and hasAttachment then
				// depends only on the content-id check above.
				if(suffix != null
					&& (suffix.equals("bmp")
					|| suffix.equals("gif")
					|| suffix.equals("jpg")
					|| suffix.equals("jpeg")
					|| suffix.equals("png")
					|| suffix.equals("tif")
					|| suffix.equals("tiff"))
						){
					// Only automatically download the pictures smaller than specified size.
					if(part.getSize() < MAX_AUTO_LOAD_SIZE){
						part.setAutoDownload(true);
					}
					else{
						msg.setHasAttachment(true);
					}
				}
				else{
					msg.setHasAttachment(true);
				}
				break;
			}
			eventType = xpp.next();
		} // End of Attachment...
		while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Walks the children of Attachments and passes each Attachment to parseAttachment. That helper
	 * consumes everything up to its own end tag, so this loop resumes after it. The loop ends at
	 * the Attachments end tag.
	 */
	private void parseAttachments(List<Part> parts, WbxmlParser xpp, Email msg) throws IOException,
			XmlPullParserException {
		int eventType = xpp.next();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if(tag.equals("Attachment"))
					parseAttachment(parts, xpp, msg);
			}
			else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Attachments"))
				break;
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Hand-parses a comma-separated address list in three forms: a quoted name followed by <addr>,
	 * an unquoted name followed by <addr>, or a bare address running to the next comma. At most 50
	 * recipients are stored; any after that are scanned but dropped. A quote with no closing
	 * quote, or no '<' after it, ends parsing silently and keeps the recipients already added.
	 */
	void parseRecipients(Email msg, int role, String addrs, Batch batch)
			throws ActiveRecordException, MessageParseException {
		String name = null, addr = addrs;
		boolean done = false, bareAddress = false;
		int start = 0, count = 0, len = addrs.length();
		// Sent, Outbox and Drafts count as outgoing, which decides below whether "from" (role 0)
		// or "to" (role 1) sets the message's display name.
		boolean sent = getUse() == Use.SENT || getUse() == Use.OUTBOX || getUse() == Use.DRAFTS;

		while(start < len && !done) {
			bareAddress = false;
			// The name runs from the opening quote to the last quote before '<', so a comma inside
			// the quotes is not taken as a separator. Example: "\"Lee, A\" <a@b>" gives the name
			// Lee, A and leaves start on '<'.
			if(addrs.charAt(start) == '"') {
				int ind = addrs.indexOf('"', start + 1);
				if(ind < 0)
					return;
				int lt = addrs.indexOf("<", ind);
				if(lt < 0)
					return;
				ind = addrs.lastIndexOf('"', lt);
				name = addrs.substring(start + 1, ind);
				start = lt;
			}
			else {
				int ind = addrs.indexOf('<', start);
				if(ind >= 0) {
					// The character just before '<' is dropped, on the assumption that it is one
					// space. Example: "Bo <b@c>" gives the name "Bo". A '<' at start gives an
					// empty name.
					name = ind > start? addrs.substring(start, ind - 1): "";
					start = ind;
				}
				else {
					// No '<' is left in the rest of the string, so this entry and every later one
					// are read as bare addresses. Example: "x@y, z@w" first gives "x@y".
					bareAddress = true;
					name = null;
					ind = addrs.indexOf(',', start);
					if(ind >= 0)
						addr = addrs.substring(start, ind);
					else
						addr = addrs.substring(start);
				}
			}
			int end = addrs.indexOf('>', start);
			// The address is the text between '<' and the next '>'.
			if(start >= 0 && end > start && !bareAddress)
				addr = addrs.substring(start + 1, end);
			if(count < 50) {
				// Names may contain RFC 2047 encoded words, which are decoded before the recipient
				// is built.
				name = new Rfc2047Parser(name).decode();
				Recipient recipient = new EmailRecipient(role, name, addr);
				// If it's an incoming message, the first "from" is the sender, so we want to display it;
				// If it's an outgoing message, the first "to" is the recipient, so we want to display it;
				// Otherwise, we don't want to display it.
				// TODO We may need to think about whether we need to look at role, not just "to" vs. "from"
				if ((role == 0 && !sent) || (role == 1 && sent)) {
					String displayName = recipient.getDisplayName();
					if (!displayName.equals(""))
						msg.setDisplayName(displayName);
					else
						msg.setDisplayName(recipient.getAddressString(false));
				}
				msg.addAddress(recipient, batch);
				count++;
			}
			// Moves on to the next comma after '>', or after the start of a bare address, and skips
			// spaces after it. With no '>' or no further comma, parsing ends.
			if(bareAddress)
				end = start;
			if(end >= 0) {
				start = addrs.indexOf(',', end);
				// indexOf returns -1 when no comma remains, which fails this test and ends
				// parsing.
				if(start > 0) {
					for(start++; start < len && addrs.charAt(start) == ' '; start++);
					continue;
				}
			}
			done = true;
		}
	}

	/**
	 * Reads a Flag element. The message is flagged when Status or FlagStatus equals "2", and
	 * unflagged for any other value. A Flag element with neither child leaves the flagged state
	 * unchanged.
	 */
	private void parseFlag(WbxmlParser xpp, Email msg) throws IOException,
			XmlPullParserException {
		int eventType = xpp.next();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if(tag.equals("Status") || tag.equals("FlagStatus"))
					msg.setFlagged(EasParser.getTagValue(xpp, tag).equals("2"));
			}
			else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Flag"))
				break;
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Fills one message from its ApplicationData children and stops at that end tag. A new message
	 * gets a fresh plain-text part. A change reuses the first existing part as the text part, or
	 * makes a fresh one if there are none. At the end the message is saved into the batch with
	 * lastSyncedFlags set to its current flags. New messages also get their parts pushed and are
	 * added to this folder's entries.
	 */
	private void parseMsg(Email msg, WbxmlParser xpp, boolean change, Batch batch)
			throws ActiveRecordException, IOException, XmlPullParserException,
			MessageParseException {
		Part textPart;
	    List<Part> partList = null;

        if (change) {
            partList = msg.getPartList();
		}
		
		if (!change || partList == null || partList.isEmpty()) {
			textPart = new Part("TEXT", "PLAIN");
			partList = new ArrayList<Part>();
			partList.add(textPart);
		} else {
			Part part = partList.get(0);
			textPart = part;
		}
	
		boolean bodyLoaded = false;
		boolean truncated = false;

		int eventType = xpp.next();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();

				// Recipient roles: 0 = from, 1 = to, 2 = cc, 3 = bcc, 4 = reply-to
				if(tag.equals("To"))
					parseRecipients(msg, 1, EasParser.getTagValue(xpp, tag), batch);
				else if(tag.equals("From"))
					parseRecipients(msg, 0, EasParser.getTagValue(xpp, tag), batch);
				else if(tag.equals("CC"))
					parseRecipients(msg, 2, EasParser.getTagValue(xpp, tag), batch);
				else if(tag.equals("Bcc"))
					parseRecipients(msg, 3, EasParser.getTagValue(xpp, tag), batch);
				else if(tag.equals("ReplyTo"))
					parseRecipients(msg, 4, EasParser.getTagValue(xpp, tag), batch);
				else if(tag.equals("Attachments"))
					parseAttachments(partList, xpp, msg);
				else if(tag.equals("Flag"))
					parseFlag(xpp, msg);
				else if(tag.equals("Subject"))
					msg.setSummary(EasParser.getTagValue(xpp, tag));
				else if(tag.equals("Read")) {
				    boolean wasRead = msg.isRead();
				    boolean isRead = EasParser.getTagValue(xpp, tag).equals("1");
				    msg.setRead(isRead);
				    // The listener hears about read-state flips only for changed messages whose
				    // state actually changed. New messages are reported through onNewMail in
				    // parseAdd.
				    if (change && wasRead != isRead && listener != null) {
				        listener.onReadMail(msg);
				    }
				} else if(tag.equals("BodySize"))
					textPart.setSize(Integer.parseInt(EasParser.getTagValue(xpp, tag)));
				else if(tag.equals("Body") || tag.equals("MIMEData")) {
					if (protocolVersion == 0) {
					    protocolVersion = Double.valueOf(getAccount().getProtocolVersion());
					}
					// Once BodyTruncated=1 has been seen, later body tags are skipped without
					// writing. If the truncation notice comes after a body was already written,
					// the message is marked not fully loaded.
					if (!truncated) {
						// RuntimeExceptions from body parsing are logged and reported instead of
						// aborting the sync, and bodyLoaded is still set to true.
						try {
							parseBodyTag(xpp, msg, protocolVersion, tag, textPart.getSize(), truncated);
						} catch (RuntimeException e) {
							logger.warning("Exception while parsing body tag!", e);
							RdxReport.ReportAppFatal(e);
						}
						bodyLoaded = true;
					} else {
						skipBodyTag(xpp, tag);
					}
				} else if(tag.equals("BodyTruncated")) {
					String val = EasParser.getTagValue(xpp, tag);
					if (val != null) {
						if (val.equals("1")) {
							truncated = true;
							if (bodyLoaded) {
								msg.setFullyLoaded(false);
							}
						}
					}
				} else if(tag.equals("Importance")) {
					String val = EasParser.getTagValue(xpp, tag);
					// The server sends 0 = low and 1 = high; anything else is normal
					msg.setPriority(val.equals("0") ? 4 : val.equals("1") ? 3 : 2);
				} else if(tag.equals("DateReceived"))
					msg.setTimeStamp(EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
				else if (tag.equals("MessageClass")) {
					// Check if this is an invitation or cancel meeting invitation.
					// TODO We need to design a locale independent ways to identify them.
					String val = EasParser.getTagValue(xpp, tag);
					// startsWith also matches longer class names with these prefixes. The meeting
					// flags are only ever set here, never cleared.
					if(val.startsWith("IPM.Schedule.Meeting.Request"))
					{
						msg.setMeetingRequest(true);
					}
					else if(val.startsWith("IPM.Schedule.Meeting.Canceled"))
					{
						msg.setMeetingCancel(true);
					}
				}
				else if(tag.equals("MeetingRequest")) {
				                // Meeting details are collected only for new messages. For a
				                // change, the MeetingRequest children are left to the outer loop,
				                // which acts only on the tag names it handles.
				                if (!change) {
						JSONObject mtgInfo = new JSONObject();
						// Fill in the meeting properties
						do {
							// The inner loop advances first and then reads the name; events other
							// than start tags are skipped. It ends at the MeetingRequest end tag,
							// and the collected fields are stored as JSON in extraDetails.
							eventType = xpp.next();
							tag = xpp.getName();
							if (eventType != WbxmlParser.START_TAG) continue;
							try {
								if (tag.equals("StartTime")) {
									mtgInfo.put("start", EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
								} else if (tag.equals("EndTime")) {
									mtgInfo.put("end", EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
								} else if (tag.equals("Location")) {
									mtgInfo.put("location", EasParser.getTagValue(xpp, tag));
								} else if (tag.equals("IntDBusyStatus")) {
									// Empty or non-numeric values fall back to 0 for busyStatus
									// and to 1 for ResponseRequested.
									mtgInfo.put("busyStatus", parseInt(EasParser.getTagValue(xpp, tag), 0));
								} else if(tag.equals("GlobalObjId")) {
									mtgInfo.put("guid", EasParser.parseGlobalObjId(EasParser.getTagValue(xpp, tag)));
								} else if(tag.equals("RecurrenceId")) {
									mtgInfo.put("RecurrenceId", EasParser.getTagValue(xpp, tag));
								} else if(tag.equals("ResponseRequested")) {
									mtgInfo.put("ResponseRequested", parseInt(EasParser.getTagValue(xpp, tag), 1));
								} else if (tag.equals("Organizer")) {
									// The organizer is stored only when its text has an address in
									// angle brackets.
									String organizer = getEmailAddr(EasParser.getTagValue(xpp, tag));
									if (organizer != null) mtgInfo.put("organizerEmail", organizer);
								}
							} catch(JSONException e) {
								logger.warning("EAS failed to persist meeting information.", e);
							}
						} while(!(eventType == WbxmlParser.END_TAG && tag.equals("MeetingRequest")));
						msg.setExtraDetails(mtgInfo.toString());
					}
				}
			} else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("ApplicationData")) {
				msg.setSyncChange(true);
				// a new message gets its parts attached and is added to this folder
				if (!change) {
					for (Part aPart: partList) {
						msg.getParts().push(batch, aPart);
					}
					// Storing the current flags as the last synced ones makes local and server
					// state agree, so serializeLocalChanges finds no read or flag difference to
					// send back.
					msg.setLastSyncedFlags(msg.getFlags());
					msg.save(batch);
					folderEntries.push(batch, msg);
				} else {
					msg.setLastSyncedFlags(msg.getFlags());
					msg.save(batch);
				}
				break;
			}
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Removes every recipient and blanks the display name. parseChange calls it for drafts before
	 * reparsing, so the server's list replaces the local one instead of adding to it.
	 */
	private void clearRecipients(Email msg) throws ActiveRecordException {
		for (Recipient recp: msg.recipients.getAll()) {
			msg.recipients.remove(recp);
		}
		msg.setDisplayName("");
	}

	/**
	 * Returns the text inside the last <...> pair. Example: "A <x> <y@z>" gives "y@z". No '>', or
	 * no '<' before the last '>', gives null.
	 */
	private String getEmailAddr(String tagValue) {
		// There _should_ only be one, but technically, you're free to have an angle bracket in your name.
		int rbracket = tagValue.lastIndexOf('>');
		if (rbracket < 0) return null;
		int lbracket = tagValue.lastIndexOf('<', rbracket);
		if (lbracket < 0) return null;
		return tagValue.substring(lbracket + 1, rbracket);
	}

	/**
	 * Returns the default for empty or non-numeric text. Examples: ("", 1) gives 1, ("abc", 0)
	 * gives 0, ("2", 0) gives 2.
	 */
	private static int parseInt(String tagValue, int defaultValue) {
		if (tagValue.length() == 0) return defaultValue;
		try {
			return Integer.parseInt(tagValue);
		} catch(NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Handles one Add command. The Email is created up front. If this folder already holds a
	 * message with the same serverId, that message is deleted in the same batch, so a repeated add
	 * replaces it instead of duplicating it. The batch executes only at the Add end tag, and the
	 * listener is told after that. If the document ends before that tag, nothing is written.
	 */
	public void parseAdd(WbxmlParser xpp) throws ActiveRecordException,
			IOException, XmlPullParserException, MessageParseException {
		int eventType = xpp.next();
		Batch batch = new Batch();

		Email msg = new Email();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();

				if(tag.equals("ServerId")) {
					String id = EasParser.getTagValue(xpp, tag);
					Email preExisting = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class).where("serverId = ?", id));
					if (preExisting != null) {
						preExisting.setSyncChange(true);
						preExisting.delete(batch);
					}
					msg.setServerId(id);
					if (addedMessages != null) {
					    addedMessages.add(msg);
					}
					logger.info("EAS adding e-mail with server id: " + id);
				} else if(tag.equals("ApplicationData"))
					parseMsg(msg, xpp, false, batch);
			}
			else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals("Add")) {
				batch.execute();
				if (listener != null) {
                    listener.onNewMail(this, msg);
                }
				break;
			}
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Handles one change command whose element name is cmd and whose end tag closes it. It applies
	 * ApplicationData to the local message with that serverId. With an unknown id, or when cmd is
	 * "Fetch", the block is not applied. For drafts the recipients are cleared first. The batch
	 * executes at the closing tag.
	 */
	public void parseChange(WbxmlParser xpp, String cmd) throws ActiveRecordException,
			IOException, XmlPullParserException, MessageParseException {
		int eventType = xpp.next();
		Batch batch = new Batch();

		Email msg = null;
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();

				if(tag.equals("ServerId")) {
					String id = EasParser.getTagValue(xpp, tag);
					msg = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class).where("serverId = ?", id));
					logger.fine("EAS updating e-mail with server id: " + id);
				} else if(tag.equals("ApplicationData")) {
					if (msg != null && !cmd.equals("Fetch")) {
						if (getUse() == EmailFolder.Use.DRAFTS) {
							clearRecipients(msg);
						}
						parseMsg(msg, xpp, true, batch);
					}
				}
			} else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals(cmd)) {
				batch.execute();
				break;
			}
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Deletes right away, without a batch, each local message whose ServerId appears before the
	 * end tag named cmd. Unknown ids are ignored.
	 */
	public void parseDelete(WbxmlParser xpp, String cmd) throws ActiveRecordException,
			IOException, XmlPullParserException {
		int eventType = xpp.next();
		do {
			if(eventType == XmlPullParser.START_TAG) {
				String tag = xpp.getName();
				if(tag.equals("ServerId")) {
					String id = EasParser.getTagValue(xpp, tag);
					Email msg = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class).where("serverId = ?", id));
					if (msg != null) {
						logger.info("EAS deleting e-mail with server id: " + id);
						msg.setSyncChange(true);
						msg.delete();
					}
				}
			} else if(eventType == XmlPullParser.END_TAG && xpp.getName().equals(cmd))
				break;
			eventType = xpp.next();
		} while(eventType != XmlPullParser.END_DOCUMENT);
	}
	
	@Override
	public int append(Email msg) throws ActiveRecordException {
		EmailAccount acct = getAccount();
		EmailFolder oldFolder = (EmailFolder) msg.folder.get();
		if (oldFolder != null && oldFolder.equals(this)) return 0;
		if (oldFolder != null && oldFolder.getAccount().equals(acct)) {
			msg.setMoveFolder(getServerId());
			msg.update(new String[]{"flags", "moveFolder"});
			return 1;
		} else {
			msg.folder.set(this);
			msg.setNew(true);
			msg.save();
		}
		return 1;
	}

    @Override
    public int onMoved(Email msg, EmailFolder newFolder) throws ActiveRecordException {
        if (!EmailFolder.inSameAccount(this, newFolder)) {
                Batch batch = new Batch();
                Email newMsg = new Email();
                newMsg.setDisplayName(msg.getDisplayName());
                newMsg.setTimeStamp(msg.getTimeStamp());
                newMsg.setSummary(msg.getSummary());
                newMsg.setServerId(msg.getServerId());

                newMsg.setDeleted(true);
                newMsg.setMoved(true);
                // Do we need a message body?
                newMsg.folder.set(batch, this);
                newMsg.save(batch);
                batch.execute();
            }
            return 0;
        }

	/**
	 * Changes bit 0x20 of lastSyncedFlags, the server-side state, not the current flags, and saves
	 * at once. Example: 0x21 with false becomes 0x01.
	 */
	public void setWasFlagged(Email msg, boolean flagged) throws ActiveRecordException {
		int serverFlags = msg.getLastSyncedFlags();
		if (flagged) serverFlags |= 0x20;
		else serverFlags &= ~0x20;
		msg.setLastSyncedFlags(serverFlags);
		msg.save();
	}
	
	/**
	 * Changes bit 1 of lastSyncedFlags and saves at once. Example: 0x20 with true becomes 0x21.
	 */
	public void setWasRead(Email msg, boolean read) throws ActiveRecordException {
		int serverFlags = msg.getLastSyncedFlags();
		if (read) serverFlags |= 1;
		else serverFlags &= ~1;
		msg.setLastSyncedFlags(serverFlags);
		msg.save();
	}
	
	/**
	 * Writes the body of one Change; the caller supplies the Change element around it. Read is
	 * written only when the read bit differs from oldFlags, and Flag only at protocol 12.0 or
	 * above. Each state sent is recorded in lastSyncedFlags right away through setWasRead or
	 * setWasFlagged, which saves the message.
	 */
	public void updateMail(Email msg, WbxmlSerializer serializer, Double asVersionDouble, int oldFlags)
			throws XmlPullParserException, IOException, ActiveRecordException {
		logger.finer("Sending update to email " + msg.getSummary());
		serializer.wbxText("ServerId", msg.getServerId());
		serializer.wbxStart("ApplicationData");
		// flag bit 1 = read, 0x20 = flagged
		boolean isRead = msg.isRead(), wasRead = (oldFlags & 1) != 0;
		if (!wasRead && isRead) {
			serializer.wbxText("Read", "1");
			setWasRead(msg, true);
		} else if (wasRead && !isRead) {
			serializer.wbxText("Read", "0");
			setWasRead(msg, false);
		}
		if (asVersionDouble >= 12.0) {
			boolean isFlagged = msg.isFlagged(), wasFlagged = (oldFlags & 0x20) != 0;
			if (isFlagged && !wasFlagged) {
				// A new flag is sent as a follow-up that starts now and is due one week later.
				// Example: a start of T gives a due date of T + 604800000.
				long now = (new DateTime()).getMillis();
				serializer.wbxStart("Flag")
					.wbxText("FlagStatus", "2")
					.wbxText("FlagType", "FollowUp")
					.wbxText("StartDate", EasParser.longToEASDateTime(now))
					.wbxText("TaskUTCStartDate", EasParser.longToEASDateTime(now))
					.wbxText("TaskDueDate", EasParser.longToEASDateTime(now + oneWeek))
					.wbxText("TaskUTCDueDate", EasParser.longToEASDateTime(now + oneWeek))
					.wbxEnd("Flag");
				setWasFlagged(msg, true);
			} else if (wasFlagged && !isFlagged) {
				setWasFlagged(msg, false);
				serializer.wbxStart("Flag").wbxEnd("Flag");
			}
		}
		serializer
			.wbxEnd("ApplicationData");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("EasFolder: ");
		sb.append(getFolderName());
		sb.append(" \"");
		sb.append(getName());
		sb.append("\"");
		if (isInvisible())
			sb.append(" (Invisible)");
		
		return sb.toString();
	}

	public void parseResponses(WbxmlParser xpp) throws ActiveRecordException,
			XmlPullParserException, IOException {
	    EasCollectionCommon.parseResponses(xpp, this);
	}

    public Association.Many<? extends ActiveRecordBase> getAssociation() {
        return folderEntries;
    }

    public Class<? extends ActiveRecordBase> getItemClass() {
        return Email.class;
    }

    public String getItemClassRemoteIdField() {
        return "serverId";
    }

    /**
     * Writes nothing for email items; local email changes are written by serializeLocalChanges
     * instead.
     */
    public void serializeItem(EasItem item, WbxmlSerializer serializer,
            Double protocolVersion) {
    }

    public boolean hasLocalChangesPending(SyncSession session) throws ActiveRecordException {
        return EasCollectionCommon.hasLocalChangesPending(this, session);
    }

    /**
     * Reads the session's Email events between the last synced and the current modification number
     * and skips events marked as sync changes. Only CHANGED events for messages still in this
     * folder produce output: a Delete when bit 0x100 changed, otherwise a Change when the read bit
     * or, at 12.0 and above, the flag bit differs. The Commands element is opened on the first
     * command only, so nothing is written when there is nothing to send. It returns the current
     * modification number.
     */
    public long serializeLocalChanges(WbxmlSerializer serializer,
            Double protocolVersion, SyncSession session) throws ActiveRecordException,
            IOException, XmlPullParserException {
        long lastModNum = session.getLastSyncModificationNumber(Email.class);
        long currModNum = session.getCurrentModificationNumber();
        boolean serializerInitialized = false;

		EasParserUtilities.addTagTableS(serializer, 2); // tag codes base 2
		List<SyncEvent.Record> events = session.getEvents(Email.class, lastModNum, currModNum);
		for(SyncEvent.Record event : events) {
			if (event.isSyncChange())
				continue;

			SyncEvent.Type type = event.getType();
			if(type == SyncEvent.Type.CHANGED) {
				// The lookup is limited to this folder's entries, so events for messages in other
				// folders are skipped.
				Email msg = ActiveRecord.findFirst(Sql.all(Email.class).where(Sql.whereIs(FolderEntry.folderRelationship, getId()) +
					" AND id = ?", event.getId()));
				if(msg == null) {
					continue;
				}
				final int flags = msg.getFlags();
				final String serverId = msg.getServerId();
				final int oldFlags = msg.getLastSyncedFlags();
				// xorbits holds the bits that differ. Example: oldFlags 0x01 and flags 0x101 give
				// 0x100, so a Delete is sent. oldFlags 0x00 and flags 0x21 at 12.0 send a Change
				// with both Read and Flag.
				final int xorbits = oldFlags ^ flags;

				// messages still waiting to be sent are skipped
				if((flags & 0x800) != 0)
					continue;

				// 0x100 marks a deleted message
				if((xorbits & 0x100) != 0) {
					if(!serializerInitialized) {
						serializer.wbxStart("Commands");
						serializerInitialized = true;
					}
					logger.info("EAS sending delete for e-mail with id: " +  serverId);
					// The local delete is put off until purgeLocalChanges. A delete also takes
					// precedence over any read or flag change in the same event.
					deletedMessages.add(msg);
					serializer.wbxStart("Delete").wbxText("ServerId", serverId).wbxEnd("Delete");
				}
				else if((flags & 1) != (oldFlags & 1) ||
					(protocolVersion >= 12.0 && (flags & 0x20) != (oldFlags & 0x20))) {
					if(!serializerInitialized) {
						serializer.wbxStart("Commands");
						serializerInitialized = true;
					}
					serializer.wbxStart("Change");
					logger.info("EAS sending update for e-mail with id: " + msg.getServerId());
					updateMail(msg, serializer, protocolVersion, oldFlags);
					serializer.wbxEnd("Change");
				}
			}
		}
		if(serializerInitialized)
			serializer.wbxEnd("Commands");

		return currModNum;
    }

    public Relationship<? extends ActiveRecordBase> getItemRelationship() {
        return FolderEntry.folderRelationship;
    }

    public Class<? extends ActiveRecordBase> getCollectionClass() {
        return EasFolder.class;
    }
    
    // specify place to add new messages before sync is over
    public void setAddedMessageList(List<Email> addedMessages) {
        this.addedMessages = addedMessages;
    }

    /**
     * Deletes each queued message locally, marked as a sync change, and then empties the queue, so
     * a second call does nothing.
     */
    public void purgeLocalChanges() throws ActiveRecordException {
        for(Email email : deletedMessages) {
            logger.info("EAS deleting e-mail locally: " + email.getServerId());
            email.setSyncChange(true);
            email.delete();
        }
        deletedMessages.clear();
    }

    /**
     * An output stream that drops every byte; the wrapped ByteArrayOutputStream never receives
     * data. skipBodyTag gives it to the parser so body output can be thrown away.
     */
    static class NullOutputStream extends FilterOutputStream {
	public NullOutputStream() {
	    super(new ByteArrayOutputStream());
	}

	@Override
	public void write(int octet) { }
	@Override
	public void write(byte[] bytes, int offset, int length) { }
    }

    /**
     * Points the parser output at a discarding stream while it consumes events up to the next end
     * tag with the same name. The finally block resets the output to null even if parsing throws.
     */
    private void skipBodyTag(WbxmlParser xpp, String tag) throws XmlPullParserException, IOException {
	xpp.setOutput(new NullOutputStream());
	try {
	    int eventType;
	    do {
		eventType = xpp.next();
	    } while (eventType != WbxmlParser.END_TAG || !xpp.getName().equals(tag));
	} finally {
	    xpp.setOutput(null);
	}
    }

    /**
     * At 12.0 and above the body is skipped and fullyLoaded is left unchanged. Below that, the
     * parser output is sent through a buffer into the message's text cache while getTagValue reads
     * the tag. fullyLoaded becomes true only after this finishes without an exception.
     */
    private void parseBodyTag(WbxmlParser xpp, Email msg, double protocolVersion, String tag, int estimatedSize, boolean truncated)
	    throws IOException, XmlPullParserException {
	if (protocolVersion >= 12.0) {
	    skipBodyTag(xpp, tag);
	} else {
	    FileCacheWriteAccessor cache = msg.getTextWriter(estimatedSize, false);
	    OutputStream stream = cache.getOutputStream();
	    stream = new BufferedOutputStream(stream);
	    xpp.setOutput(stream);
	    try {
		EasParser.getTagValue(xpp, tag);
		// The buffer is flushed and closed before the cache is closed. The finally block closes
		// the cache even when reading fails.
		stream.flush();
		stream.close();
	    } finally {
		cache.close();
	    }
	    msg.setFullyLoaded(true);
	}
    }
}
