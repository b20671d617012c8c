/*
 * Maps one Exchange ActiveSync email collection onto a local folder record and keeps it in step
 * with the server in both directions. Incoming sync data arrives as a WBXML pull parser: parseAdd,
 * parseChange and parseDelete find messages by server id, parseMsg fills each Email with
 * recipients, attachments, flags and meeting details, and most writes are queued in a Batch that
 * runs once the enclosing element ends. Outgoing, serializeLocalChanges compares each changed
 * message's flags with its last-synced flags and writes Delete or Change commands. Deletions it
 * sends are kept in deletedMessages until purgeLocalChanges removes them locally. The
 * lastSyncedFlags value is the shared state: parseMsg sets it to the current flags, and setWasRead
 * and setWasFlagged update its 1 and 0x20 bits.
 */
package com.belraria.mail.eas;

import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.Credentials;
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

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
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
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements EasCollection so the shared EasCollectionCommon helpers can parse responses and check
 * pending changes through this folder's association, item class and remote id column.
 */
public class EasFolder extends SyncableEmailFolder implements EasCollection {

	static final long serialVersionUID = 1L;
	/**
	 * Default lookback in days for a new account; 3 is one of the values in the allowable lookback
	 * list set in initAccount.
	 */
	static final int DEFAULT_EMAIL_LOOKBACK = 3; // days
	static final int DEFAULT_CALENDAR_LOOKBACK = 14; // days

	/**
	 * Server-side collection id; initAccount gives the root folder "ROOT" and looks for an
	 * existing outbox by "OUTBOX".
	 */
	String serverId;
	short type;
	/**
	 * 7 × 24 × 3600 × 1000 = 604800000 ms; updateMail adds it to the current time to get the due
	 * date of a newly set follow-up flag.
	 */
	static final long oneWeek = 604800000L;
	protected final static MailLogger logger = MailLogger.getLogger();

	public static final int MeetingAccept = 1;
	public static final int MeetingTentative = 2;
	public static final int MeetingDecline = 3;

	/**
	 * Compared with the attachment's reported size: an image of 149999 is auto-downloaded, one of
	 * 150000 is not.
	 */
	public static final int MAX_AUTO_LOAD_SIZE = 150000;
	/**
	 * Not persisted; when null, no read or new-mail notifications are sent.
	 */
	private transient SyncListener listener;

	/**
	 * Filled by serializeLocalChanges with messages it sent Delete commands for, and drained by
	 * purgeLocalChanges.
	 */
	private transient List<Email> deletedMessages = new ArrayList<Email>();
	/**
	 * Stays null unless setAddedMessageList is called; parseAdd appends every message it creates.
	 */
	private transient List<Email> addedMessages;

	/**
	 * Reads the serverId and type columns on top of the fields loaded by the base class.
	 */
	public EasFolder(ResultSet rs) throws SQLException {
		super(rs);
		this.serverId = rs.getString("serverId");
		this.type = rs.getShort("type");
	}

	/**
	 * A new account gets its lookback options, email type and icons. An existing account that
	 * already has an OUTBOX folder returns early, so the root folder and outbox are not created
	 * twice. The login may then be rewritten, and the hidden root folder and outbox are saved
	 * last.
	 */
	public static void initAccount(EmailAccount acct, EmailAccountDefinition def,
		boolean isNewAccount) throws ActiveRecordException {
		// if this is a new account, set the lookback
		if (isNewAccount) {
                    AccountType type = AccountManager.setAccountTypeOnAccount(acct, "EMAIL");
			acct.setAllowableLookback("[0, 1, 3, 7, 14, 30]");
			acct.setSyncLookback(DEFAULT_EMAIL_LOOKBACK);
			acct.setCalendarSyncLookback(DEFAULT_CALENDAR_LOOKBACK);
                        acct.setAccountSpecificIcons(type.getIcons());
			// Only the four listed columns are written.
			acct.update(new String[] {"allowableLookback", "syncLookback",
			    "calendarSyncLookback", "accountSpecificIcons"});
		} else {
			EasFolder existingOutbox = ActiveRecord.findFirst(acct.getFolder().sqlAll(EasFolder.class).where("serverId = ?", "OUTBOX"));
			if (existingOutbox != null) {
				logger.warning("EAS outbox already exists for account " + acct.getIdAsString() + ", aborting EasFolder.initAccount()");
				return;
			}
		}
		EasFolder root = new EasFolder("EAS", acct, "Root");

		// check if the login string from the Credentials object needs
		// to be transformed
		Credentials cred = acct.getCredentials();
		String login = cred.getLogin();
		// Without a login, the method returns before the root folder is saved and before the
		// outbox is created.
		if (login == null)
			return;
		EasAccountDefinition inAcct = (EasAccountDefinition) def.incomingAccount.get();
		if (inAcct.pattern != null) {
			Pattern p = Pattern.compile(inAcct.pattern);
			Matcher m = p.matcher(login);
			// matches() needs the whole login to match, so a login that only partly matches is
			// left unchanged.
			if (m.matches()) {
				login = m.replaceAll(inAcct.replacer);
				String realLogin = (inAcct.domain == null) ? login : inAcct.domain + "\\" + login;
				cred.setLogin(realLogin);
				logger.log(Level.FINER, "EAS initAccount: login = " + realLogin);
				cred.save();
			}
		}

		//the "root" folder is an ActiveSync-specific notion.
		root.setParentId("0");
		root.setServerId("ROOT");
		root.setSyncType(1);
		root.setInvisible(true);
		root.setSortIndex(-5);
		root.save();
		// The outbox is created only after the root folder has been saved.
		acct.createOutbox();
	}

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
		super();
	}

	public EasFolder(String displayName, EmailAccount account, String folderName) {
		super(displayName, account, folderName);
	}

	public String getCollectionName() {
		return "Email";
	}

	/**
	 * Reads one Attachment element, starting just after its start tag, and maps both the older
	 * Att* tag names and the newer ones onto the same Part fields. The part is added only when the
	 * Attachment end tag is reached. If the document ends first, the part is dropped.
	 */
	private void parseAttachment(List<Part> parts, WbxmlParser xpp, Email msg) throws IOException,
		XmlPullParserException {
		int eventType = xpp.next();
		String tag, val;
		Part part = new Part("EAS", "EAS");
		String displayName = null;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				val = EasParser.getTagValue(xpp, tag);
				// AttName and FileReference both end up as the part's location, not its display
				// name.
				if (tag.equals("AttName") || tag.equals("FileReference"))
					part.setLocation(val);
				else if (tag.equals("AttSize") || tag.equals("EstimatedDataSize"))
					part.setSize(Integer.parseInt(val));
				else if (tag.equals("AttMethod") || tag.equals("Method"))
					part.setEncoding(val);
				else if (tag.equals("ContentId") || tag.equals("AttOid"))
					part.setContentId(val);
				else if (tag.equals("DisplayName")) {
					part.setDisplayName(val);
					displayName = val;
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals("Attachment")) {
				parts.add(part);
				// If we have an attachment which is not an inline image, then
				// set the attachment flag.
				if (part.getContentId() == null)
						msg.setHasAttachment(true);
				// If we have a small image, schedule it to be auto downloaded.
				String suffix = EmailUtils.getSuffix(displayName);
				// Only image suffixes count. An image at or above MAX_AUTO_LOAD_SIZE still marks
				// the message as having an attachment, even when it has a content id.
				if (suffix != null &&
					(suffix.equals("bmp") || suffix.equals("gif") || suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("png") || suffix.equals("tif") || suffix.equals("tiff"))) {
					if (part.getSize() < MAX_AUTO_LOAD_SIZE) {
						part.setAutoDownload(true);
					} else
						msg.setHasAttachment(true);
				}
				return;
			}
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
	}

	/**
	 * Walks the Attachments element and hands each Attachment child to parseAttachment, which
	 * consumes it up to its end tag.
	 */
	private void parseAttachments(List<Part> parts, WbxmlParser xpp, Email msg) throws IOException,
		XmlPullParserException {
		int eventType = xpp.next();
		String tag;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("Attachment")) {
					parseAttachment(parts, xpp, msg);
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals("Attachments"))
				return;
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
	}

	/**
	 * Recipients past the fiftieth are still scanned but are not stored.
	 */
	private static final int MAX_RECIPIENTS = 50;

	void parseRecipients(Email msg, int role, String recipientString, Batch batch)
		throws ActiveRecordException, MessageParseException {
		String name = null, addr = recipientString;
		Boolean done = false;
		int start = 0;
		int end;
		int count = 0;
		int len = recipientString.length();
		// In sent, outbox and drafts folders the list's display name comes from the To recipients;
		// elsewhere it comes from From.
		boolean sent = getUse() == EmailFolder.Use.SENT
			|| getUse() == EmailFolder.Use.OUTBOX
			|| getUse() == EmailFolder.Use.DRAFTS;
		while (start < len && !done) {
			if (recipientString.charAt(start) == '\"') {
				int quoteIndex = recipientString.indexOf(('\"'), start + 1);
				if (quoteIndex < 0)
					return;
				int ltIndex = recipientString.indexOf("<", quoteIndex);
				if (ltIndex < 0)
					return;
				// Searches back from the '<' for the last quote, so a name containing quote
				// characters is still captured up to the final one.
				quoteIndex = recipientString.lastIndexOf('\"', ltIndex);
				name = recipientString.substring(start + 1, quoteIndex);
				start = ltIndex;
			} else {
				end = recipientString.indexOf('<', start);
				if (end < 0)
					return;
				if (end > start) {
					name = recipientString.substring(start, end - 1);
				} else
					name = "";
				start = end;
			}
			end = recipientString.indexOf('>', start);
			// If no "<...>" pair is found, addr keeps the whole input
			// string.
			if (start >= 0 && end > start)
				addr = recipientString.substring(start + 1, end);
			if (count < MAX_RECIPIENTS) {
				// Only the name is decoded from RFC 2047 encoded-words; the address is stored as
				// found.
				name = new Rfc2047Parser(name).decode();
				Recipient rd = new EmailRecipient(role, name, addr);
				if ((role == 0 && !sent)
					|| (role == 1 && sent)) {
					// Each qualifying recipient overwrites the display name, so the last one among
					// the first fifty is kept.
					msg.setDisplayName(rd.getDisplayName());
				}
				msg.addAddress(rd, batch);
				count++;
			}
			// check if there's another entry
			if (end > 0) {
				start = recipientString.indexOf(',', end);
				if (start > 0) {
					for (start = start + 1; start < len && recipientString.charAt(start) == ' '; start++) {
					}
				} else
					done = true;
			} else
				done = true;
		}
	}

	/**
	 * Any Status or FlagStatus value other than "2" clears the flag. An empty Flag element changes
	 * nothing here.
	 */
	private void parseFlag(WbxmlParser xpp, Email msg) throws IOException, XmlPullParserException {
		int eventType = xpp.next();
		String tag, val;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("Status") || tag.equals("FlagStatus")) {
					val = EasParser.getTagValue(xpp, tag);
					msg.setFlagged(val.equals("2"));
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals("Flag"))
				return;
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
	}

	/**
	 * For a new message (change false) a fresh TEXT/PLAIN part is made first in the list. For a
	 * change, the existing parts are reused, and part 0 is treated as the text part whose size
	 * BodySize updates. The message is saved into the batch when the ApplicationData end tag is
	 * reached.
	 */
	private void parseMsg(Email msg, WbxmlParser xpp, boolean change, Batch batch)
		throws ActiveRecordException, IOException, XmlPullParserException, MessageParseException {
		Part textPart;
		List<Part> partList = null;
		if (change)
			partList = msg.getPartList();
		if (!change || partList == null || partList.isEmpty()) {
			textPart = new Part("TEXT", "PLAIN");
			partList = new ArrayList<Part>();
			partList.add(textPart);
		} else
			textPart = partList.get(0);

		int eventType = xpp.next();
		String tag, val;

		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("To")) {
					parseRecipients(msg, 1, EasParser.getTagValue(xpp, tag), batch);
				} else if (tag.equals("From")) {
					parseRecipients(msg, 0, EasParser.getTagValue(xpp, tag), batch);
				} else if (tag.equals("CC")) {
					parseRecipients(msg, 2, EasParser.getTagValue(xpp, tag), batch);
				} else if (tag.equals("Bcc")) {
					parseRecipients(msg, 3, EasParser.getTagValue(xpp, tag), batch);
				} else if (tag.equals("ReplyTo")) {
					parseRecipients(msg, 4, EasParser.getTagValue(xpp, tag), batch);
				} else if (tag.equals("Attachments")) {
					parseAttachments(partList, xpp, msg);
				} else if (tag.equals("Flag")) {
					parseFlag(xpp, msg);
				} else if (tag.equals("Subject")) {
					msg.setSummary(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("Read")) {
					// Only "1" counts as read. The listener is told about every read report, even
					// if the message was already read.
					boolean isRead = EasParser.getTagValue(xpp, tag).equals("1");
					if (isRead && listener != null)
						listener.onReadMail(msg);
					msg.setRead(isRead);
				} else if (tag.equals("BodySize")) {
					// A non-numeric BodySize throws NumberFormatException out of the parse.
					textPart.setSize(Integer.parseInt(EasParser.getTagValue(xpp, tag)));
				} else if (tag.equals("Body") || tag.equals("MIMEData")) {
					// The body is not stored, so discard the output while
					// skipping to the end tag.  (EasParser.getTagValue is not
					// used here because it would read the entire message body
					// into memory.)
					xpp.setOutput(new FilterOutputStream(new ByteArrayOutputStream()) {
						@Override
						public void write(int w) {
						}
						@Override
						public void write(byte[] buf, int offset, int length) {
						}
					});
					try {
						while ((eventType = xpp.next()) != WbxmlParser.END_TAG ||
						!xpp.getName().equals(tag)) {
						}
					} finally {
						xpp.setOutput(null);
					}
				} else if (tag.equals("Importance")) {
					val = EasParser.getTagValue(xpp, tag);
					// Maps 0 to priority 4 and 1 to 3; every other value, including "2", gives 2.
					msg.setPriority(val.equals("0") ? 4 :
						(val.equals("1") ? 3 : 2));
				} else if (tag.equals("DateReceived")) {
					msg.setTimeStamp(EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
				} else if (tag.equals("MessageClass")) {
					String messageClass = EasParser.getTagValue(xpp, tag);
					// startsWith also matches longer message classes that begin with these
					// prefixes.
					if (messageClass.startsWith("IPM.Schedule.Meeting.Request")) {
						msg.setMeetingRequest(true);
					} else if (messageClass.startsWith("IPM.Schedule.Meeting.Canceled")) {
						msg.setMeetingCancel(true);
					}
				} else if (tag.equals("MeetingRequest") && !change) {
				    JSONObject mtgInfo = new JSONObject();
					while (true) {
						eventType = xpp.next();
						tag = xpp.getName();
						if (eventType == WbxmlParser.START_TAG) {
							try {
								if (tag.equals("StartTime")) {
									mtgInfo.put("start", EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
								} else if (tag.equals("EndTime")) {
									mtgInfo.put("end", EasParser.EASDateTimeToLong(EasParser.getTagValue(xpp, tag)));
								} else if (tag.equals("Location")) {
									mtgInfo.put("location", EasParser.getTagValue(xpp, tag));
								} else if (tag.equals("IntDBusyStatus")) {
									// Empty or non-numeric values fall back to a default: 0 for
									// busyStatus and 1 for ResponseRequested.
									mtgInfo.put("busyStatus", parseInt(EasParser.getTagValue(xpp, tag), 0));
								} else if (tag.equals("GlobalObjId")) {
									mtgInfo.put("guid", EasParser
									.parseGlobalObjId(EasParser.getTagValue(xpp, tag)));
								} else if (tag.equals("RecurrenceId")) {
									mtgInfo.put("RecurrenceId", EasParser.getTagValue(xpp, tag));
								} else if (tag.equals("ResponseRequested")) {
									mtgInfo.put("ResponseRequested", parseInt(EasParser.getTagValue(xpp, tag), 1));
								} else if (tag.equals("Organizer")) {
									// Keeps only the address between the last angle brackets; the
									// key is left out when there is none.
									String organizer = getEmailAddr(EasParser.getTagValue(xpp, tag));
									if (organizer != null) {
										mtgInfo.put("organizerEmail", organizer);
									}
								}
							} catch (JSONException e) {
								// A failed field is logged and the remaining meeting fields are
								// still read.
								logger.warning("EAS failed to persist meeting information.", e);
							}
							// when we get END_TAG, we've come to the end of the
							// MeetingRequest section
						} else if (eventType == WbxmlParser.END_TAG && tag.equals("MeetingRequest")) {
							break;
						}
					}
					// Stored as JSON text, for example {"start":…,"end":…,"location":"…"}, with
					// only the keys that were present.
					msg.setExtraDetails(mtgInfo.toString());
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals("ApplicationData")) {
				// Marks the save as server-originated, the same flag serializeLocalChanges checks
				// on events before sending them back.
				msg.setSyncChange(true);
				if (!change) {
					for (Part p : partList) {
						msg.getParts().push(batch, p);
					}
					// Setting the last-synced flags to the current flags means
					// serializeLocalChanges sees no read or flag difference until the user changes
					// one.
					msg.setLastSyncedFlags(msg.getFlags());
					msg.save(batch);
					// New messages get their parts pushed before the save and are linked to this
					// folder, all in the caller's batch.
					folderEntries.push(batch, msg);
				} else {
					msg.setLastSyncedFlags(msg.getFlags());
					msg.save(batch);
				}
				return;
			}
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
	}

	/**
	 * A helper function which removes all recipients of an e-mail and clears
	 * its display name. Used for DRAFTS.
	 *
	 * @param msg
	 *            The e-mail to be cleared.
	 * @throws ActiveRecordException
	 */
	private void clearRecipients(Email msg) throws ActiveRecordException {
		for (Recipient recp : msg.recipients.getAll()) {
			msg.recipients.remove(recp);
		}
		msg.setDisplayName("");
	}


	/**
	 * Return the address between the last angle brackets of a
	 * "Name <address>" string. If there's no such address, return null.
	 */
	private String getEmailAddr(String s) {
		int rbracket = s.lastIndexOf('>');
		if (rbracket < 0) return null;
		int lbracket = s.lastIndexOf('<', rbracket);
		if (lbracket < 0) return null;
		return s.substring(lbracket+1, rbracket);
	}
	
	/**
	 * Empty or non-numeric text gives defaultValue; s must not be null, since s.length() is called
	 * first.
	 */
	private static int parseInt(String s, int defaultValue) {
	    if (s.length() == 0) {
	    	return defaultValue;
	    }
	    try {
		    	return Integer.parseInt(s);
		} catch (NumberFormatException e) {
		    return defaultValue;
		}
	}
    
	/**
	 * Handles one Add element. A message already stored with the same server id is deleted in the
	 * same batch. ServerId is expected before ApplicationData, because parseMsg saves the message
	 * when its ApplicationData ends. If the document ends before the Add end tag, the batch is not
	 * executed and the listener is not called.
	 */
	public void parseAdd(WbxmlParser xpp) throws ActiveRecordException, IOException,
			XmlPullParserException, MessageParseException {
		int eventType = xpp.next();
		String tag, id;
		Batch batch = new Batch();
		Email msg = new Email();
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("ServerId")) {
					Email preExisting;
					id = EasParser.getTagValue(xpp, tag);
					// If there's already such an object, mark it as a sync
					// change and delete it.
					preExisting = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class)
								.where("serverId = ?", id));
					if (preExisting != null) {
						preExisting.setSyncChange(true);
						preExisting.delete(batch);
					}
					msg.setServerId(id);
					if (addedMessages != null) {
						addedMessages.add(msg);
					}
					logger.warning("EAS adding e-mail with server id: " + id);
				} else if (tag.equals("ApplicationData")) {
					parseMsg(msg, xpp, false, batch);
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals("Add"))
				break;
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
		batch.execute();
		if (listener != null) {
			listener.onNewMail(this, msg);
		}
	}

	/**
	 * cmd is the name of the enclosing element. For "Fetch", ApplicationData is not parsed. An
	 * unknown server id leaves msg null, so its data is ignored too.
	 */
	public void parseChange(WbxmlParser xpp, String cmd) throws ActiveRecordException, IOException,
			XmlPullParserException, MessageParseException {
		int eventType = xpp.next();
		String tag, id;
		Batch batch = new Batch();
		Email msg = null;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("ServerId")) {
					id = EasParser.getTagValue(xpp, tag);
					msg = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class)
							.where("serverId = ?", id));
					logger.warning("EAS updating e-mail with server id: " + id);
				} else if (tag.equals("ApplicationData") && msg != null &&
					!cmd.equals("Fetch")) {
					// Drafts get their recipients replaced by the ones
					// returned from the server.
					if (getUse() == EmailFolder.Use.DRAFTS)
						clearRecipients(msg);
					parseMsg(msg, xpp, true, batch);
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals(cmd))
				break;
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				return;
		}
		// All recipient and message updates from this element are written together here.
		batch.execute();
	}

	/**
	 * Unlike add and change, each matching message is deleted at once rather than batched; unknown
	 * server ids are ignored.
	 */
	public void parseDelete(WbxmlParser xpp, String cmd) throws ActiveRecordException, IOException,
		XmlPullParserException {
		int eventType = xpp.next();
		String tag, id;
		while (true) {
			if (eventType == WbxmlParser.START_TAG) {
				tag = xpp.getName();
				if (tag.equals("ServerId")) {
					Email msg;
					id = EasParser.getTagValue(xpp, tag);
					msg = ActiveRecord.findFirst(folderEntries.sqlAll(Email.class)
							.where("serverId = ?", id));
					if (msg != null) {
						logger.warning("EAS deleting e-mail with server id: " + id);
						msg.setSyncChange(true);
						msg.delete();
					}
				}
			} else if (eventType == WbxmlParser.END_TAG && xpp.getName().equals(cmd))
				break;
			eventType = xpp.next();
			if (eventType == WbxmlParser.END_DOCUMENT)
				break;
		}
	}

	@Override
	public int append(Email msg) throws ActiveRecordException {
		EmailAccount acct = getAccount();
		EmailFolder oldFolder = msg.folder.get();
		if (oldFolder != null && oldFolder.equals(this)) {
			return 0;
		}
		if (oldFolder != null && oldFolder.getAccount().equals(acct)) {
			msg.setMoveFolder(this.getServerId());
			// Only the flags and moveFolder columns are written.
			msg.update(new String[] {"flags", "moveFolder"});
			return 1;
		} else {
			msg.folder.set(this);
			msg.setNew(true);
			msg.save();
			return 1;
		}
	}

	@Override
	public int onMoved(Email msg, EmailFolder newFolder) throws ActiveRecordException {
		if (!EmailFolder.inSameAccount(this, newFolder)) {
			// If the destination folder isn't in this account, leave a copy
			// of the message in this folder marked as deleted and moved.
			Batch batch = new Batch();
			Email newMsg = new Email();
			newMsg.setDisplayName(msg.getDisplayName());
			newMsg.setTimeStamp(msg.getTimeStamp());
			newMsg.setSummary(msg.getSummary());
			newMsg.setServerId(msg.getServerId());
			newMsg.setDeleted(true);
			newMsg.setMoved(true);
			newMsg.folder.set(batch, this);
			newMsg.save(batch);
			batch.execute();
		}
		return 0;
	}

	/**
	 * Writes ServerId and an ApplicationData block holding only the read and flag states that
	 * differ from oldFlags (bit 1 read, bit 0x20 flagged). Each change sent is recorded right away
	 * through setWasRead or setWasFlagged, and each of these saves the message. If nothing
	 * differs, an empty ApplicationData is written.
	 */
	public void updateMail(Email msg, WbxmlSerializer serializer, Double asVersionDouble,
		int oldFlags) throws XmlPullParserException, IOException, ActiveRecordException {
		logger.finer("Sending update to email " + msg.getSummary());
		serializer.wbxText("ServerId", msg.getServerId());
		serializer.wbxStart("ApplicationData");
		// compare read & flagged bits and see if we need to update
		boolean isRead = msg.isRead();
		boolean wasRead = (oldFlags & 1) != 0;
		if (!wasRead && isRead) {
			serializer.wbxText("Read", "1");
			setWasRead(msg, true);
		} else if (wasRead && !isRead) {
			serializer.wbxText("Read", "0");
			setWasRead(msg, false);
		}
		// Flag changes are only sent with protocol version 12.0 or greater.
		if (asVersionDouble >= 12.0) {
			boolean isFlagged = msg.isFlagged();
			boolean wasFlagged = (oldFlags & 0x20) != 0;
			if (isFlagged && !wasFlagged) {
				long now = new DateTime().getMillis();
				serializer.wbxStart("Flag");
				serializer.wbxText("FlagStatus", "2");
				serializer.wbxText("FlagType", "FollowUp");
				serializer.wbxText("StartDate", EasParser.longToEASDateTime(now));
				serializer.wbxText("TaskUTCStartDate", EasParser.longToEASDateTime(now));
				// The due date is one week after the start; for example, now = 0 gives 604800000.
				serializer.wbxText("TaskDueDate", EasParser.longToEASDateTime(now + oneWeek));
				serializer.wbxText("TaskUTCDueDate", EasParser.longToEASDateTime(now + oneWeek));
				serializer.wbxEnd("Flag");
				setWasFlagged(msg, true);
			} else if (wasFlagged && !isFlagged) {
				setWasFlagged(msg, false);
				// An empty Flag element is sent to clear the flag on the server.
				serializer.wbxStart("Flag").wbxEnd("Flag");
			}
		}
		serializer.wbxEnd("ApplicationData");
	}

	/**
	 * Example: lastSyncedFlags 0x21 with flagged false becomes 0x01 and is saved.
	 */
	public void setWasFlagged(Email msg, boolean flagged) throws ActiveRecordException {
		int serverFlags = msg.getLastSyncedFlags();
		if (flagged) {
			serverFlags |= 0x20;
		} else {
			serverFlags &= ~0x20;
		}
		msg.setLastSyncedFlags(serverFlags);
		msg.save();
	}

	/**
	 * Example: lastSyncedFlags 0x20 with read true becomes 0x21 and is saved.
	 */
	public void setWasRead(Email msg, boolean read) throws ActiveRecordException {
		int serverFlags = msg.getLastSyncedFlags();
		if (read) {
			serverFlags |= 1;
		} else {
			serverFlags &= ~1;
		}
		msg.setLastSyncedFlags(serverFlags);
		msg.save();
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

// EasCollection methods
	public void parseResponses(WbxmlParser xpp)
			throws ActiveRecordException, XmlPullParserException, IOException {
		EasCollectionCommon.parseResponses(xpp, this);
	}

	/**
	 * These accessors tell EasCollectionCommon which association, item class, remote id column and
	 * relationship to use for this folder's emails.
	 */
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
	 * Email changes are written by serializeLocalChanges instead, so items are not serialized one
	 * by one.
	 */
	public void serializeItem(EasItem item, WbxmlSerializer serializer, Double protocolVersion) {
		// nothing
	}

	public boolean hasLocalChangesPending(SyncSession session)
			throws ActiveRecordException {
		return EasCollectionCommon.hasLocalChangesPending(this, session);
	}

	/**
	 * Reads Email sync events between the last-synced and current modification numbers and returns
	 * the current one. Only CHANGED events are handled; all other event types are skipped. The
	 * Commands wrapper opens at the first command and closes at the end, so nothing is written
	 * when there is nothing to send.
	 */
	public long serializeLocalChanges(WbxmlSerializer serializer, Double protocolVersion, SyncSession session)
			throws ActiveRecordException, IOException, XmlPullParserException {
		long lastModNum = session.getLastSyncModificationNumber(Email.class);
		long currModNum = session.getCurrentModificationNumber();
		boolean serializerInitialized = false;
		List<SyncEvent.Record> events = session.getEvents(Email.class, lastModNum, currModNum);
		for (SyncEvent.Record event : events) {

			// If the object we're looking at was synced by us (for example as
			// new items from the server were being created in our database),
			// ignore it.
			if (event.isSyncChange())
				continue;
			SyncEvent.Type type = event.getType();

			if (type == SyncEvent.Type.CHANGED) {
				// Limits the lookup to this folder, so an event for a message now in another
				// folder finds nothing.
				Email msg = ActiveRecord.findFirst(Sql.all(Email.class).where(
					Sql.whereIs(FolderEntry.folderRelationship, getId())
					+ " AND id = ?", event.getId()));

				// the msg no longer exists in this folder
				if (msg == null)
					continue;

				int flags = msg.getFlags();
				String serverId = msg.getServerId();
				int oldFlags = msg.getLastSyncedFlags();
				// Bits set in xorbits differ between the current flags and the last-synced ones.
				int xorbits = oldFlags ^ flags;

				// A message with bit 0x800 set is skipped entirely. A change in bit 0x100, in
				// either direction, sends a Delete.
				if ((flags & 0x800) != 0) {
					continue;
				} else if ((xorbits & 0x100) != 0) {
					// there was a deletion
					if (!serializerInitialized) {
						serializer.wbxStart("Commands");
						serializerInitialized = true;
					}
					logger.warning("EAS sending delete for e-mail with id: " + serverId);
					deletedMessages.add(msg); // Only for purgeLocalChanges
					serializer.wbxStart("Delete")
							.wbxText("ServerId", serverId)
							.wbxEnd("Delete");
				} else if (!((flags & 1) ==
						(oldFlags & 1)) || // read/unread state changed
						!((flags & 0x20) ==
						(oldFlags & 0x20) ||
						!(protocolVersion >= 12.0)))
				{
					// Reached when the read bit differs, or when the flag bit differs and the
					// protocol is 12.0 or later. Example: flags 0x21 and last-synced 0x01 send a
					// Change at 12.0 but not at 2.5.
					if (!serializerInitialized) {
						serializer.wbxStart("Commands");
						serializerInitialized = true;
					}
					serializer.wbxStart("Change");
					logger.warning("EAS sending update for e-mail with id: "
						+ msg.getServerId());
					// updateMail saves the new last-synced flags at once, before the server has
					// answered.
					updateMail(msg, serializer, protocolVersion, oldFlags);
					serializer.wbxEnd("Change");
				}
			}
		}
		if (serializerInitialized)
			serializer.wbxEnd("Commands");
		return currModNum;
	}

	public Relationship<? extends ActiveRecordBase> getItemRelationship() {
		return FolderEntry.folderRelationship;
	}

	public Class<? extends ActiveRecordBase> getCollectionClass() {
		return EasFolder.class;
	}

	/**
	 * The caller owns the list; parseAdd appends each message it creates, and null turns this off.
	 */
	public void setAddedMessageList(List<Email> addedMessages) {
		this.addedMessages = addedMessages;
	}

	/**
	 * Deletes locally the messages sent as Delete commands, marking each as a sync change, then
	 * empties the list so the next round starts fresh.
	 */
	public void purgeLocalChanges() throws ActiveRecordException {
		for (Email email : deletedMessages) {
			logger.warning("EAS deleting e-mail locally: " + email.getServerId());
			email.setSyncChange(true);
			email.delete();
		}
		deletedMessages.clear();
	}
}
