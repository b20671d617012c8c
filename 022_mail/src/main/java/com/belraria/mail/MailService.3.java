package com.belraria.mail;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.mail.transports.ConnectionStateProvider;
import com.belraria.mail.transports.SecurityPolicyManager;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class MailService extends LunaARService 

					 	 implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
	
	Column nameColumn = Column.create("name", String.class);
	Column depthColumn = Column.create("depth", Integer.class);
	Column unreadCountColumn = Column.create("unreadCount", Integer.class);
	Column flagsColumn = Column.create("flags", Integer.class);
	Column useColumn = Column.create("use", Integer.class);
	Column sortIndexColumn = Column.create("sortIndex", Integer.class);
	
	/**
	 * Joined columns are aliased so the rows from accounts and folders have distinct names. The
	 * favorite filter in favoriteFolderList matches on the folderName alias.
	 */
	Column accountNameColumn = (Column) Column.create("EmailAccount.name", String.class).alias("accountName");
	Column accountIdColumn = (Column) Column.create("EmailAccount.id", Long.class).alias("accountId");
	Column folderNameColumn = (Column) Column.create("EmailFolder.name", String.class).alias("folderName");
	Column folderIdColumn = (Column) Column.create("EmailFolder.id", Long.class).alias("folderId");
	
	ServiceMessage localAccountMessage = null;
	InboxesEmailFolder allInboxesFolder = null;
	UnreadEmailFolder unreadFolder = null;
	FlaggedEmailFolder flaggedFolder = null;
	
	// for caching query helpers based on folderId
	HashMap<String,MailFolderQueryHelper> queryHelpers = new HashMap<String,MailFolderQueryHelper>();
	/**
	 * The folder id passed here is replaced through setFolderId before each use in messageList and
	 * messageCount.
	 */
	MessageListNormalFolderQueryHelper normalFolderQueryHelper = new MessageListNormalFolderQueryHelper("0");
	
	MessageListNormalFolderQueryHelper normalFolderAscendingTextQueryHelper = new MessageListNormalFolderAscendingTextQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderQueryHelper = new FilterMessageListNormalFolderQueryHelper("0");
	FilterMessageListNormalFolderQueryHelper filterNormalFolderAscendingTextQueryHelper = new FilterMessageListNormalFolderAscendingTextQueryHelper("0");
	MessageListAllInboxesAscendingTextQueryHelper allInboxesAscendingTextQueryHelper = new MessageListAllInboxesAscendingTextQueryHelper();
	FilterMessageListAllInboxesQueryHelper filterAllInboxesQueryHelper = new FilterMessageListAllInboxesQueryHelper();
	FilterMessageListAllInboxesAscendingTextQueryHelper filterAllInboxesAscendingQueryHelper = new FilterMessageListAllInboxesAscendingTextQueryHelper();
	MessageListAllFlaggedAscendingTextQueryHelper allFlaggedAscendingTextQueryHelper = new MessageListAllFlaggedAscendingTextQueryHelper();
	FilterMessageListAllFlaggedQueryHelper filterAllFlaggedQueryHelper = new FilterMessageListAllFlaggedQueryHelper();
	FilterMessageListAllFlaggedAscendingTextQueryHelper filterAllFlaggedAscendingTextQueryHelper = new FilterMessageListAllFlaggedAscendingTextQueryHelper();
	/**
	 * Lists the visible folders of an account, optionally filtered by name.
	 * 
	 * @param message
	 * @throws Throwable 
	 */
	public void folderList ( ServiceMessage message ) throws Throwable
	{
		JSONObject msgParams = (JSONObject) message.getJSONPayload();
		
		String folderFilter = msgParams.optString("folderFilter", null);
		String filterExp1 = (folderFilter == null ? null : getFirstWordFilterExpression(folderFilter));
		String filterExp2 = (folderFilter == null ? null : getRegularWordFilterExpression(folderFilter));
		
		EmailAccount acct = getRecord(message, msgParams, EmailAccount.class, "account"); 
		if (acct != null) {
			EmailHost host = (EmailHost)acct.getHost();
			if (host == null) {
				// Without a host the protocol cannot be determined, so the request fails instead
				// of listing folders.
				throw new Throwable("EmailAccount " + acct.getIdAsString() + " missing EmailHost (possible backup/restore problem)");
			}
			String protocol = host.getProtocolName();
			if (protocol == null) {
				throw new Throwable("EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem");
			}
			if (protocol.equals("LOCAL")) {
				// Only LOCAL accounts are remembered. A later LOCAL request replaces the saved
				// message.
				localAccountMessage = message; // save for later refreshes
			}
			// An account with a linked outgoing account shows its folders and that account's
			// folders together in one list.
			EmailAccount outAcct = acct.getLinkedOutgoingAccount();
			if (outAcct == null) {
				if (folderFilter == null) {
					doAssociationQueryNew(message, acct.getFolder()
							              .sqlAll(ActiveRecordFolder.class)
							              .where("invisible=0")
							              .slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn)
							              .orderBy("sortIndex"), msgParams.getString("account"), 0);
				} else {
					doAssociationQueryNew(message, acct.getFolder()
							              .sqlAll(ActiveRecordFolder.class)
							              .where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
										  .slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn)
							              .orderBy("sortIndex"), msgParams.getString("account"), 0);					
				}
				
			} else {
				
				// The account id column is selected in both branches so each row shows which
				// account it came from, and so both selects have the same columns, as a UNION
				// needs.
				SqlFind<ActiveRecordSlice> outboxFind =
					outAcct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0").slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn,
						useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				// With a filter, the unfiltered find built above is replaced, not narrowed.
				if (folderFilter != null) {
					outboxFind = outAcct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
						.slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				}
				
				SqlFind<ActiveRecordSlice> acctFind =
					acct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0").slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn,
						useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				if (folderFilter != null) {
					acctFind = acct.getFolder().sqlAll(ActiveRecordFolder.class).where("invisible=0 AND (name LIKE ? OR name LIKE ?)", filterExp1, filterExp2)
						.slices(nameColumn, depthColumn, unreadCountColumn, flagsColumn, useColumn, sortIndexColumn, "com_belraria_accounts_Account_id");
				}
				
				// The union is sorted by sortIndex as a whole, so folders from both accounts
				// interleave by that value.
				doListQueryNew(message, 
							   Sql.union(acctFind, outboxFind)
								  .orderBy("sortIndex"), 0);
			}
		}
	}

	/**
	 * Builds a LIKE pattern for names that start with the filter, e.g. "in" becomes "in%",
	 * matching "Inbox".
	 */
	private String getFirstWordFilterExpression (String filter) {
		StringBuilder sb = new StringBuilder(filter);
		sb.append("%");
		return sb.toString();
	}

	/**
	 * Builds a LIKE pattern for a later word starting with the filter, e.g. "in" becomes "% in%",
	 * matching "Old inbox". Used together with the first-word pattern, a name matches if any of
	 * its words starts with the filter.
	 */
	private String getRegularWordFilterExpression (String filter) {
		StringBuilder sb = new StringBuilder("% ");
		sb.append(filter).append("%");
		return sb.toString();
	}
	
	/**
	 * show the list of favorite folders for all accounts
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void favoriteFolderList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();
		
		String folderFilter = msgParams.optString("folderFilter", null);
		
		SqlFind<ActiveRecordSlice> acctFind = Sql.allAs(EmailAccount.class, "EmailAccount")
												 .slices(accountNameColumn, accountIdColumn);
		
		SqlFind<ActiveRecordSlice> folderFind = Sql.allAs(EmailFolder.class, "EmailFolder")
				   								   .slices(folderNameColumn, folderIdColumn, depthColumn, 
				   										   unreadCountColumn, flagsColumn, useColumn);
		if (folderFilter == null) {
			// favorite folders only
			doListQueryNew(message, Sql.join(folderFind, acctFind)
								 .where("flags & 1 != 0 and invisible = 0")
								 .orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"), 0);
		} else {
			doListQueryNew(message, Sql.join(folderFind, acctFind)
								 .where("flags & 1 != 0 and invisible = 0 and (folderName LIKE ? or folderName LIKE ?)",
							 			getFirstWordFilterExpression(folderFilter),
							 			getRegularWordFilterExpression(folderFilter))
								 .orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"), 0);
		}
	}	
	
	/**
	 * directly returns the three smart folder objects in one response.
	 * 
	 * @param message
	 */
	public void smartFolders ( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		// make sure we have the current state of these folders
		InboxesEmailFolder inboxes = (InboxesEmailFolder) ActiveRecord.reload(allInboxesFolder);
		FlaggedEmailFolder flagged = (FlaggedEmailFolder) ActiveRecord.reload(flaggedFolder);
		UnreadEmailFolder unread = (UnreadEmailFolder) ActiveRecord.reload(unreadFolder);
	
        StringBuilder sb = new StringBuilder(128);
        sb.append('{');
		// Only the first member passes false. Keep that pattern if the entries are reordered or
		// one is removed.
		append(sb, "allinboxes", inboxes.toJSONObject(), false);
		append(sb, "allflagged", flagged.toJSONObject(), true);
		append(sb, "allunread",  unread.toJSONObject(), true);
        sb.append('}');

        message.respond(sb.toString());
	}
	
	
	/**
	 * lists the 'All Inboxes' folder
	 */
	public void allInboxesFolder( ServiceMessage message ) throws JSONException, LSException, ActiveRecordException
	{
		doListQueryNew(message, Sql.all(InboxesEmailFolder.class), 0);
	}	
	
	/**
	 * returns details of a folder and its account
	 * 
	 * @param message
	 */
	public void folderAccountDetails(ServiceMessage message) throws JSONException, LSException
	{		
		// If the folder is not found, nothing is sent in response.
		EmailFolder f = getRecord(message, EmailFolder.class, "folder");
		if (f != null) {
			StringBuilder sb = new StringBuilder(256);
			
			sb.append("{");
			append(sb, "name", f.getName(), false);		// folder name
			append(sb, "use",  String.valueOf(f.getUse()), true);
			append(sb, "unreadCount", f.getUnreadCount(), true);
			
			EmailAccount a = f.getAccount();
			
			append(sb, "domain", a.getAccountDomain(), true);	
			append(sb, "login", a.getOriginalLogin(), true);
			append(sb, "loginFailed", a.isLoginFailed());
			append(sb, "accountId", a.getId(), true);
			// sync lookback setting of the account
			append(sb, "syncLookback", a.getSyncLookback(), true);
			
						
			sb.append("}");
	
			message.respond(sb.toString());
		}
	}

	
	/**
	 * returns the folder record
	 * 
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 * @throws ActiveRecordException 
	 */
	public void folderDetail(ServiceMessage message) throws JSONException, LSException, ActiveRecordException
	{
		JSONObject msgParams = (JSONObject) message.getJSONPayload();

		doRecordQueryNew(message, EmailFolder.class, msgParams.getString("folder"));
	}	
	
	public void setFavoriteFolder(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();

		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		// optBoolean gives false when "value" is missing, so a request without it clears the
		// favorite.
		Boolean bool = msgParams.optBoolean("value");
		
		if (f != null) {
			f.setFavorite(bool);
			// Only the flags column is written, so other fields changed elsewhere on this record
			// are not saved.
			f.update(new String[] { "flags" });
			// Folder list observers are told to refresh. The All Inboxes folder has its own class,
			// so its observers get a separate refresh event.
			Database.notifyClassRefreshEvent(EmailFolder.class);
		
			if (f instanceof InboxesEmailFolder) {
				Database.notifyClassRefreshEvent(InboxesEmailFolder.class);
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * set a folder sort type
	 *
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void setFolderSortType(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();

		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		// optInt gives 0 when "sortType" is missing, so such a request stores sort type 0.
		int type = msgParams.optInt("sortType");
		
		if (f != null) {
			f.setSortType(type);
			f.update(new String[] { "sortType" });
			Database.notifyClassRefreshEvent(EmailFolder.class);

			if (f instanceof InboxesEmailFolder) {
				Database.notifyClassRefreshEvent(InboxesEmailFolder.class);
			}
			
			message.respondTrue();
		}
	}
	
	/**
	 * gets a folder sort type
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException
	 */
	public void getFolderSortType(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();
		
		EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
		
		// Unlike the setters, this always responds, giving 0 when the folder is not found.
		int sortType = 0; // default sort type
		if (f != null) {
			sortType = f.getSortType();
		}
		
		message.respond((new JSONObject()).put("sortType", sortType).toString());
	}
	
	
	/**
	 * get the list of messages
	 * 
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 * @throws ActiveRecordException 
	 */
	public void messageList(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();

		String id = msgParams.getString("folder");
		String filter = msgParams.optString("messagesFilter", null);
		
		int sortOrder = msgParams.optInt("sortOrder" ,-1);
		// -1 means the caller gave no sortOrder, so the folder's stored sort type is used.
		if (sortOrder == -1) {
			EmailFolder f = getRecord(message, msgParams, EmailFolder.class, "folder");
			sortOrder = f.getSortType();
		}
		
		// A helper cached for this folder id takes priority. Otherwise one of the shared helpers
		// below is reconfigured for this request, so its folder id and filter strings must be set
		// before it is used.
		MailFolderQueryHelper helper = queryHelpers.get(id);
		if (helper == null) {
			if (filter == null || filter.length() == 0) {
				// pick the appropriate helper for the sort order
				switch (sortOrder) {
					default:
						normalFolderQueryHelper.setFolderId(id);
						helper = normalFolderQueryHelper;
						break;
					// Sort orders 2 and 4 use the ascending-text helper. Every other value,
					// including unknown ones, falls to the default helper.
					case 2:
					case 4:
						normalFolderAscendingTextQueryHelper.setFolderId(id);
						helper = normalFolderAscendingTextQueryHelper;
						break;
				}
			} else {
				// pick the appropriate helper for the sort order
				switch (sortOrder) {
					default:
						filterNormalFolderQueryHelper.setFolderId(id);
						filterNormalFolderQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterNormalFolderQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterNormalFolderQueryHelper;
						break;
					case 2:
					case 4:
						filterNormalFolderAscendingTextQueryHelper.setFolderId(id);
						filterNormalFolderAscendingTextQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterNormalFolderAscendingTextQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterNormalFolderAscendingTextQueryHelper;
						break;
				}
			}
			helper.setSortOrder(sortOrder);
			doAssociationQueryNew(message, 
								  Database.getDatabase(), 
								  helper, 
								  id, 
								  helper.getClassesToObserve());
		} else {
			// With a cached helper, only the All Inboxes and Flagged folders have filtered
			// variants. For any other cached id the cached helper is used as is and the filter is
			// not applied.
			if (filter != null && filter.length() > 0) {
				// Reached only when a cached helper exists, so the id is parsed only for those
				// folders. A non-numeric id throws NumberFormatException here.
				long idValue = Long.parseLong(id);
				if (allInboxesFolder.getId() == idValue) {
					// pick the appropriate helper for the sort order
					switch (sortOrder) {
						default:
							filterAllInboxesQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
							filterAllInboxesQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
							helper = filterAllInboxesQueryHelper;
							break;
						case 2:
						case 4:
							filterAllInboxesAscendingQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
							filterAllInboxesAscendingQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
							helper = filterAllInboxesAscendingQueryHelper;
							break;
					}
				} else if (flaggedFolder.getId() == idValue) {
					// pick the appropriate helper for the sort order
					switch (sortOrder) {
					default:
						filterAllFlaggedQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterAllFlaggedQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterAllFlaggedQueryHelper;
						break;
					case 2:
					case 4:
						filterAllFlaggedAscendingTextQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
						filterAllFlaggedAscendingTextQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
						helper = filterAllFlaggedAscendingTextQueryHelper;
						break;
					}
				}
			} else {
				// no text filter
				switch (sortOrder) {
					case 2:
					case 4:
						long idValue = Long.parseLong(id);
						if (allInboxesFolder.getId() == idValue) {
							helper = allInboxesAscendingTextQueryHelper;
						} else if (flaggedFolder.getId() == idValue) {
							helper = allFlaggedAscendingTextQueryHelper;
						}
						break;			
				}
			}
			// The sort order is set on whichever helper was chosen, so a shared helper carries the
			// value of the latest request.
			helper.setSortOrder(sortOrder);
			doListQueryNew(message, Database.getDatabase(), helper, helper.getClassesToObserve(), 0);
		}
	}
	
	/**
	 * messageCount
	 * gets the number of messages in a folder
	 */
	public void messageCount(ServiceMessage message) throws LSException, JSONException, ActiveRecordException {
		JSONObject msgParams = (JSONObject) message.getJSONPayload();

		String id = msgParams.getString("folder");
		String filter = msgParams.optString("messagesFilter", null);
		
		// Uses the same helper selection as messageList but ignores sort order, since ordering
		// does not change a count.
		MailFolderQueryHelper helper = queryHelpers.get(id);
		if (helper == null) {
			if (filter == null || filter.length() == 0) {
				normalFolderQueryHelper.setFolderId(id);
				helper = normalFolderQueryHelper;
			} else {
				filterNormalFolderQueryHelper.setFolderId(id);
				filterNormalFolderQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterNormalFolderQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterNormalFolderQueryHelper;
			}
		} else if (filter != null && filter.length() > 0) {
			long idValue = Long.parseLong(id);
			if (allInboxesFolder.getId() == idValue) {
				filterAllInboxesQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterAllInboxesQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterAllInboxesQueryHelper;
			} else if (flaggedFolder.getId() == idValue) {
				filterAllFlaggedQueryHelper.setFirstWordFilterString(getFirstWordFilterExpression(filter));
				filterAllFlaggedQueryHelper.setRegularWordFilterString(getRegularWordFilterExpression(filter));
				helper = filterAllFlaggedQueryHelper;
			}
		}
		doSizeQuery(message, Database.getDatabase(), helper);
	}
	
	/**
	 * the client is done with message list
	 */
	public void messageClose(ServiceMessage message) throws ActiveRecordException, JSONException, LSException {
		// Only acknowledges. No helper or query state is released here.
		message.respondTrue();
	}
	
	/**
	 * get previous and next emails of the given message
	 */
	public void getNextMessages ( ServiceMessage message ) throws JSONException, ActiveRecordException, LSException
	{
		JSONObject msgParams = (JSONObject) message.getJSONPayload();
		Email currentMessage = getRecord(message, Email.class, "message");
		EmailFolder f = null;
		
		if (currentMessage == null)
			return;
			
		// The folder is optional. Without it, the message's own folder is used, and folderId is
		// then set from that folder.
		String folderId = msgParams.optString("folder");
		if (folderId != null && folderId.length() != 0) {
			f = getRecord(message, EmailFolder.class, "folder");
			// A folder id that does not resolve ends the request without falling back to the
			// message's folder.
			if (f == null)
				return;
		} else {
			f = (EmailFolder) currentMessage.getFolder();
			folderId = f.getIdAsString();
		}
		
		String folderFilter = msgParams.optString("folderFilter");
		
		JSONObject nextMessages = getNextMessages(currentMessage, f, folderFilter);
		
		message.respond(nextMessages.toString());
	}
}
