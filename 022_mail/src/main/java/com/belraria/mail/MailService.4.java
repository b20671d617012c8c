package com.belraria.mail;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.MailTransport;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.pim.Folder;
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService extends LunaARService implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider {
	
	static MailService service = null;
	
	HashMap<Long, MailTransport> transports = new HashMap<Long, MailTransport>();
	
	
	/**
	 * Returns the adjacent message on each side of msg in the folder's current sort, as "older"
	 * and "newer" keys. If either side has no match, or the folder type is not handled, "end" is
	 * true and "id" is "-1". Only sort types 0 to 5 match the bind arguments built below.
	 */
	private JSONObject getNextMessages(Email msg, EmailFolder folder, String filter) throws ActiveRecordException, JSONException {
		
		final long folderId = folder.getId();
		final int sortOrder = folder.getSortType();
		
		final long msgTimestamp = msg.getTimeStamp();
		final String msgSDName = msg.getSortDisplayName();
		final String msgSummary = msg.getSortSummary();
		
		// generate the predicate expressions to search the folder.
		final String wordFilterFirstWord = (filter == null ? null : getFirstWordFilterExpression(filter));
		final String wordFilterRegular = (filter == null ? null : getRegularWordFilterExpression(filter));
		// A blank but non-null filter counts as no filter, so no LIKE clauses are added. The word
		// expressions are still computed for it.
		final boolean noFilter = (filter == null || filter.trim().length() == 0);
		
		// Index 0 or 1 here is the column picked from both the order table and the cutoffTime
		// table, so the three must stay aligned.
		final String[] direction = new String[]{"older", "newer"};		// The directions that we can go in.
		
		// Rows 0 to 5 match sort types. The "newer" column reverses the "older" ordering, so
		// findFirst returns the nearest row past msg rather than the far end. Rows 6 and 7 are
		// sort types 2 and 3 with Email-qualified columns, reached through sortOrder + 4 when
		// Recipient is joined in.
		final String[][] order = new String[][]{		// The possible order by expressions.
			{"timeStamp DESC", "timeStamp ASC"},
			{"timeStamp ASC", "timeStamp DESC"},
			
			{"sortDisplayName ASC, timeStamp DESC", "sortDisplayName DESC, timeStamp ASC"},
			{"sortDisplayName DESC, timeStamp DESC", "sortDisplayName ASC, timeStamp ASC"},
			{"sortSummary ASC, timeStamp DESC", "sortSummary DESC, timeStamp ASC"},
			{"sortSummary DESC, timeStamp DESC", "sortSummary ASC, timeStamp ASC"},
			
			{"Email.sortDisplayName ASC, timeStamp DESC", "Email.sortDisplayName DESC, timeStamp ASC"},
			{"Email.sortDisplayName DESC, timeStamp DESC", "Email.sortDisplayName ASC, timeStamp ASC"},
		};
		
		// Create some place to hold the results of the query
		JSONObject result = new JSONObject();

		// Each query gets done twice, once for older and once for newer messages.
		for(int i = 0; i < direction.length; i++) {
		
			SqlFind<Email> query = null;
			
			if(folder instanceof SyncableEmailFolder) {
			
				// The filter placeholders follow the cutoff placeholders, so the first-word and
				// regular expressions are bound in that order after the sort arguments. They go in
				// as summary, summary, displayName, displayName.
				if(noFilter == false) {
					
					final String baseWhere =
						  Sql.relationshipColumnName(FolderEntry.folderRelationship) + " = ? "
						+ "AND " + "invisible = 0 AND ";
					final String filterWhere =
						  " AND (Email.summary LIKE ? OR Email.summary LIKE ? "
						+ "OR Recipient.displayName LIKE ? OR Recipient.displayName LIKE ?)";
				
					String where = null;
					
					switch(sortOrder) {
					default:		// Timestamp
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId, msgTimestamp,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = getCutoffTime(sortOrder + 4, i);
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
							Sql.allAs(Email.class, "Email"),
							Sql.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								folderId,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					}
				} else {
					final String where = Sql.relationshipColumnName(FolderEntry.folderRelationship) + " = ? AND invisible = 0 AND " + getCutoffTime(sortOrder, i);
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.all(Email.class)
							.where(where, folderId, msgTimestamp)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.all(Email.class)
							.where(where, folderId, msgSDName, msgTimestamp, msgSDName)
							.orderBy(order[sortOrder][i]);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.all(Email.class)
							.where(where, folderId, msgSummary, msgTimestamp, msgSummary)
							.orderBy(order[sortOrder][i]);
						break;
					}
				}
				
			} else if(folder instanceof InboxesEmailFolder) {
			
				if(noFilter == false) {
				
					final String baseWhere = "invisible = 0 AND ";
					final String filterWhere = " AND "
						+ "(Email.summary LIKE ? OR Email.summary LIKE ? "
						+ "OR Recipient.displayName LIKE ? "
						+ "OR Recipient.displayName LIKE ?)";
						
					String where = null;
					SqlFind<Email> emails;
					SqlFind<Email> emails2;

					switch(sortOrder) {
					default:		// Timestamp
						where = baseWhere + getCutoffTime(sortOrder, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msg.getTimeStamp(),
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						// The inbox restriction is a second query intersected with the filtered
						// join. Ordering is applied to the intersection, not to either part.
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msg.getTimeStamp()),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = baseWhere + getCutoffTime(sortOrder + 4, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msgTimestamp),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = baseWhere + getCutoffTime(sortOrder, i) + filterWhere;
						emails = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								where,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							);
						emails2 = Sql.join(
							Sql
								.all(Email.class)
								.where("invisible = 0 AND " + getCutoffTime(sortOrder, i), msg.getTimeStamp()),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						query = Sql.intersect(emails, emails2).orderBy(order[sortOrder][i]);
						break;
					}
				} else {
				
					final String where = "invisible = 0 AND " + getCutoffTime(sortOrder, i);
					
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msg.getTimeStamp())
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msgSDName, msgTimestamp, msgSDName)
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.join(
							Sql
								.all(Email.class)
								.where(where, msgSummary, msgTimestamp, msgSummary)
								.orderBy(order[sortOrder][i]),
							Sql
								.all(EmailFolder.class)
								.where("use = ?", EmailFolder.Use.INBOX.ordinal())
						);
						break;
					}
				}
			
			} else if(folder instanceof FlaggedEmailFolder) {
			
				if(noFilter == false) {
				
					// Bit 32 is the flag set by setFlagged. Bit 256 is the bit emptyFolder treats
					// as already deleted, so deleted flagged mail is excluded.
					final String baseWhere =
						  "(flags&32)!=0 AND (flags&256)=0 AND email = 1 AND invisible = 0 AND ";
					final String filterWhere =
						  " AND (Email.summary LIKE ? OR Email.summary LIKE ? OR Recipient.displayName LIKE ? "
						+ "OR Recipient.displayName LIKE ?)";
				
					String where = null;

					switch(sortOrder) {
					default:		// Timestamp
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgTimestamp,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						where = getCutoffTime(sortOrder + 4, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgSDName, msgTimestamp, msgSDName,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder + 4][i]);
						break;
					case 4:		// Summary
					case 5:
						where = getCutoffTime(sortOrder, i);
						query = Sql.join(
								Sql
									.allAs(Email.class, "Email"),
								Sql
									.allAs(Recipient.class, "Recipient")
							)
							.where(
								baseWhere + where + filterWhere,
								msgSummary, msgTimestamp, msgSummary,
								wordFilterFirstWord,
								wordFilterRegular,
								wordFilterFirstWord,
								wordFilterRegular
							)
							.orderBy(order[sortOrder][i]);
						break;
					}
				} else {
					final String where = "(flags&32)!=0 AND (flags&256)=0 AND email = 1 AND invisible = 0 AND " + getCutoffTime(sortOrder, i);
					switch(sortOrder) {
					default:		// Timestamp
						query = Sql.all(Email.class)
							.where(where, msgTimestamp)
							.orderBy(order[sortOrder][i]);
						break;
					case 2:		// Sender
					case 3:
						query = Sql.all(Email.class)
							.where(where, msgSDName, msgTimestamp, msgSDName)
							.orderBy(order[sortOrder][i]);
						break;
					case 4:		// Summary
					case 5:
						query = Sql.all(Email.class)
							.where(where, msgSummary, msgTimestamp, msgSummary)
							.orderBy(order[sortOrder][i]);
						break;
					}
				}
			}
			
			// This runs once per direction, so the warning is logged twice for one call.
			if(query == null) {
				result.put("end", true);
				result.put("id", "-1");
				logger.warning("getNextMessages: unexpected folder type " + folder.getClass().getName());
			}
			else {
				final Email temp = ActiveRecord.findFirst(query);
				if(temp == null) {
					result.put("end", true);
					result.put("id", "-1");
				} else {
					result.put(direction[i], temp.toJSONObject());
				}
			}
		}
		

		return result;
	}
	
	/**
	 * Rows and columns match the order table. A tie on the sort key falls back to timestamp, which
	 * gives a strict cursor past msg. For example, row 2 "older" matches the same name with an
	 * earlier time, or any later name.
	 */
	private static final String[][] cutoffTime =
	{
		{"timestamp < ?", "timestamp > ?"},
		{"timestamp > ?", "timestamp < ?"},
		{"((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortDisplayName > ? LOCALIZED_SORT_PATTERN)", "((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortDisplayName < ? LOCALIZED_SORT_PATTERN)"},
		{"((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortDisplayName < ? LOCALIZED_SORT_PATTERN)", "((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortDisplayName > ? LOCALIZED_SORT_PATTERN)"},
		{"((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortSummary > ? LOCALIZED_SORT_PATTERN)", "((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortSummary < ? LOCALIZED_SORT_PATTERN)"},
		{"((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortSummary < ? LOCALIZED_SORT_PATTERN)", "((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortSummary > ? LOCALIZED_SORT_PATTERN)"},
		{"((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR Email.sortDisplayName > ? LOCALIZED_SORT_PATTERN)", "((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR Email.sortDisplayName < ? LOCALIZED_SORT_PATTERN)"},
		{"((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR Email.sortDisplayName < ? LOCALIZED_SORT_PATTERN)", "((Email.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR Email.sortDisplayName > ? LOCALIZED_SORT_PATTERN)",},
	};

	private String getCutoffTime(final int sortOrder, final int i) {
		// replaceAll treats its second argument as a regex replacement, so a '$' or '\' in
		// LOCALIZED_SORT_STR would be interpreted rather than copied.
		return cutoffTime[sortOrder][i].replaceAll("LOCALIZED_SORT_PATTERN", MailFolderQueryHelper.LOCALIZED_SORT_STR);
	}


	
	public void messageInfo(ServiceMessage message) throws JSONException, LSException {
		// When getRecord returns null, this method sends no response itself.
		Email msg = getRecord(message, Email.class, "message");
		if(msg != null) {
			Folder fold = msg.getFolder();
			if(fold != null) {
				StringBuilder sb = new StringBuilder(128);
				sb.append('{');
				// The folder is cast to EmailFolder, so a message in any other Folder type throws
				// ClassCastException.
				append(sb, "folder", ((EmailFolder)fold).getIdAsString(), false);
				EmailAccount acct = ((EmailFolder)fold).getAccount();
				if(acct != null) {
					append(sb, "account", acct.getIdAsString());
					append(sb, "login", acct.getOriginalLogin());
					EmailHost h = acct.getHost();
					if(h != null) {
						append(sb, "protocol", h.getProtocolName());
					}
				}
				sb.append('}');
				message.respond(sb.toString());
			} else {
				this.missing(message, "The message is not in a folder.");
			}
		}
	}
	
	public void recipientList(ServiceMessage message) throws JSONException, ActiveRecordException, LSException {
		JSONObject in = message.getJSONPayload();
		String mid = in.optString("message");
		doListQueryNew(message, Sql.all(EmailRecipient.class)
				.where("com_belraria_pim_FolderEntry_id = ?", mid)
				.slices("role", "displayName"), 0);
	}
	
	public void partDetail(ServiceMessage message) throws JSONException, LSException {
		Part part = getRecord(message, Part.class, "part");
		if(part != null) {
			StringBuilder sb = new StringBuilder(256);
			sb.append('{');
			append(sb, "id", part.getIdAsString(), false);
			append(sb, "displayName", part.getDisplayName());
			append(sb, "uri", part.getUri());
			append(sb, "mimeType", part.getMimeType());
			sb.append('}');
			message.respond(sb.toString());
		}
	}
	
	/**
	 * The bit values used by the setters are 1 read, 8 replied, 16 forwarded and 32 flagged.
	 */
	public void setBit(ServiceMessage message, int bit) throws JSONException, LSException, ActiveRecordException {
		JSONObject in = message.getJSONPayload();
		Email msg = getRecord(message, in, Email.class, "message");
		// optBoolean yields false when "value" is absent, so a request without it clears the bit.
		Boolean bo = in.optBoolean("value");
		if(msg != null) {
			msg.setFlag(bit, bo);
			msg.update("flags");
			// Only the read bit changes unread counts, so only it touches the folder and recounts.
			if(bit == 1) {
				Folder fold = msg.getFolder();
				if(fold != null) {
					fold.update("invisible");
						
					updateUnreadCount(((EmailFolder)fold));
				}
			}
			Database.notifyClassRefreshEvent(Email.class);

			Database.notifyClassRefreshEvent(EmailFolder.class);
			
			message.respondTrue();
		}
	}
	
	public void setRead(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 1);
	}
	
	public void setFlagged(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 32);
	}
	
	public void setForwarded(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 16);
	}
	
	public void setReplied(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		setBit(message, 8);
	}
	
	public void setDeleted(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		
		JSONObject in = message.getJSONPayload();
		// The default is to move to trash. Callers must pass false explicitly to mark a message
		// deleted in place.
		boolean toTrash = in.optBoolean("moveToTrash", true);
		Email msg = getRecord(message, in, Email.class, "message");
		
		if(msg != null) {
			
			if(msg.isError())
			{
				logger.info("Deleting email marked in error");
				// The folder is read before delete so the unread count can still be updated
				// afterwards. A failed delete is logged, and the request is still answered true.
				EmailFolder fold = (EmailFolder) msg.getFolder();
				try
				{
					msg.delete();
				}
				catch (ActiveRecordException e)
				{
					logger.warning("could not delete email", e);
				}
				
				updateUnreadCount(fold);
			}
			else
			{			
				final EmailFolder trash = getDeletedMessagesFolder(msg);
				
				// With no trash folder available, or moveToTrash false, the message is marked
				// deleted in its current folder instead.
				if(trash != null && toTrash) {
					logger.info("Moving email to trash folder");
					this.moveMessageToFolder(msg, trash);
				} else {
					logger.info("Marking email as deleted");
					this.setDeleted(msg);
				}
				
				updateUnreadCount((EmailFolder) msg.getFolder());
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * Each message goes through the in-place delete, never the trash move. The unread count is
	 * recomputed once after the loop.
	 */
	public void emptyFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject in = message.getJSONPayload();
		EmailFolder folder = getRecord(message, in, EmailFolder.class, "folder");
		if(folder == null) {
			return;
		}
		
		// Mark all the not yet deleted messages in this folder as deleted
		List<Email> msgs = ActiveRecord.find(folder.getMessages()
			.sqlAll(Email.class)
			.where("(flags & 256) = 0")
		);
		for(Email msg : msgs) {
			setDeleted(msg);
		}
		
		updateUnreadCount(folder);
		
		message.respondTrue();
	}
	
	/**
	 * Null means "delete in place". That happens when the message is already in trash or outbox,
	 * or when the folder cannot move to trash. The account is only dereferenced after
	 * canMoveToTrash passes.
	 */
	private EmailFolder getDeletedMessagesFolder(Email msg) throws ActiveRecordException {
		EmailFolder f = (EmailFolder)msg.getFolder();
		//	current folder is already a deleted messages or outbox folder
		if( f.getUse() == EmailFolder.Use.TRASH || f.getUse() == EmailFolder.Use.OUTBOX )
			return null;
		EmailAccount acct = f.getAccount();
		if(f.canMoveToTrash() == true) {
			EmailFolder trashcan = acct.getTrashFolder();
			return trashcan;
		}
		return null;
	}

	

	
	/**
	 * Marks the message deleted in its folder and, if a transport is registered for the account,
	 * reports the deletion to it. With no transport the change stays local.
	 */
	private void setDeleted(Email msg) {
		final EmailFolder fold = (EmailFolder) msg.getFolder();
		fold.delete(msg);
		final EmailAccount account = fold.getAccount();
		if(account != null) {
			// Transports are looked up by account id, matching the key of the transports map.
			final MailTransport transport = transports.get(account.getId());
			if(transport != null && account.getSyncFrequencyMins() != 1000000 /* Only sync email if sync is enabled */ ) {
				transport.messageDeleted(fold, msg);
			}
		}

		// Both classes are refreshed even when no transport was told.
		Database.notifyClassRefreshEvent(Email.class);
		Database.notifyClassRefreshEvent(EmailFolder.class);
	}

	
	
	
	
	
	/**
	 * Returns whatever has been stored in the static field. This may be null until it is assigned.
	 */
	public static MailService getService() {
		return service;
	}

}
