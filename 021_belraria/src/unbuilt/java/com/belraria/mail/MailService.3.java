/*
 * Answers mail-client service requests. It lists folders per account and favorite folders, reports
 * the smart folders, and lists or counts the messages of a folder with an optional text filter. It
 * also finds the messages just older and newer than a given one, and returns details for folders,
 * messages, recipients and parts. Each handler reads the JSON payload of the ServiceMessage,
 * builds SqlFind queries with Sql and the shared Column definitions, and then either passes them
 * to the inherited doListQueryNew, doAssociationQueryNew, doSizeQuery or doRecordQueryNew, or
 * writes JSON text by hand and calls respond. Folder and message filters are turned into two LIKE
 * patterns by the two private helpers. The query-helper fields are single shared instances that
 * each request re-points with setters before use, so a helper's state is whatever the latest
 * request set.
 */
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
import com.belraria.pim.FolderEntry;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

public class MailService
       extends LunaARService
       implements ShutdownPreventer, SecurityPolicyManager, ConnectionStateProvider
{
    /**
     * Plain folder columns, passed as slice selectors so that folder queries return only these
     * fields; folderList uses the first six, and favoriteFolderList reuses depth, unreadCount,
     * flags and use.
     */
    Column nameColumn = Column.create("name", String.class);
    Column depthColumn = Column.create("depth", Integer.class);
    Column unreadCountColumn = Column.create("unreadCount", Integer.class);
    Column flagsColumn = Column.create("flags", Integer.class);
    Column useColumn = Column.create("use", Integer.class);
    Column sortIndexColumn = Column.create("sortIndex", Integer.class);
    /**
     * Table-qualified and aliased because favoriteFolderList joins EmailFolder with EmailAccount,
     * and both have name and id; the alias is the key the results carry, and the filtered favorite
     * query refers to folderName by that alias in its WHERE clause.
     */
    Column accountNameColumn =
        Column.create("EmailAccount.name", String.class).alias("accountName");
    Column accountIdColumn =
        Column.create("EmailAccount.id", Long.class).alias("accountId");
    Column folderNameColumn =
        Column.create("EmailFolder.name", String.class).alias("folderName");
    Column folderIdColumn =
        Column.create("EmailFolder.id", Long.class).alias("folderId");

    /**
     * Set by folderList to the request whose account's host protocol is "LOCAL"; a later such
     * request overwrites it.
     */
    ServiceMessage localAccountMessage = null;
    /**
     * The three smart-folder records start null; smartFolders reloads all of them, and messageList
     * and messageCount read the ids of allInboxesFolder and flaggedFolder, so these fields must be
     * assigned before those handlers run.
     */
    InboxesEmailFolder allInboxesFolder = null;
    UnreadEmailFolder unreadFolder = null;
    FlaggedEmailFolder flaggedFolder = null;
    /**
     * Maps a folder id string to a special helper; a hit in messageList or messageCount marks the
     * id as a smart folder, and a miss means a normal folder, served by the two shared helpers
     * below.
     */
    HashMap<String, MailFolderQueryHelper> queryHelpers = new HashMap<>();
    /**
     * Both start with folder id "0" and are re-pointed on every normal-folder request through
     * setFolderId and, for the filter helper, the two pattern setters.
     */
    MessageListNormalFolderQueryHelper normalFolderQueryHelper = new MessageListNormalFolderQueryHelper("0");
    FilterMessageListNormalFolderQueryHelper filterNormalFolderQueryHelper = new FilterMessageListNormalFolderQueryHelper("0");

    // The following classes are responsible for providing queries for the special smart folders.
    FilterMessageListAllInboxesQueryHelper filterAllInboxesQueryHelper = new FilterMessageListAllInboxesQueryHelper();
    /**
     * The smart-folder filter helpers take only the two patterns and no folder id, because their
     * queries span folders.
     */
    FilterMessageListAllFlaggedQueryHelper filterAllFlaggedQueryHelper = new FilterMessageListAllFlaggedQueryHelper();

    /**
     * Lists the visible folders of one account, ordered by sortIndex. A host or protocol that is
     * null raises a Throwable naming the record. An account with no linked outgoing account goes
     * through doAssociationQueryNew with the account id. Otherwise the folders of both accounts
     * are unioned and sent through doListQueryNew. If getRecord finds no account, this method does
     * nothing more.
     */
    public void
    folderList(final ServiceMessage msg)
         throws Throwable
    {
        JSONObject params = msg.getJSONPayload();
        // A missing key gives null, and null selects the unfiltered queries below, so an absent
        // folderFilter lists every visible folder.
        String folderFilterString  = params.optString("folderFilter", null);
        // Both patterns are bound into "name LIKE ? OR name LIKE ?"; for the filter "in" they are
        // "in%" and "% in%", which match "inbox" and "old inbox" but not "tin".
        String folderFilterStringF = folderFilterString == null ? null : getFirstWordFilterExpression( folderFilterString );
        String folderFilterStringR = folderFilterString == null ? null : getRegularWordFilterExpression( folderFilterString );
        EmailAccount account = getRecord( msg, params, EmailAccount.class, "account" );

        if ( account != null ) {
            EmailHost host = account.getHost();

            // A missing host or protocol name is reported by throwing instead of returning an
            // empty list, and the message carries the record ids for diagnosis.
            if ( host == null )
                throw new Throwable( "EmailAccount " + account.getIdAsString() + " missing EmailHost (possible backup/restore problem)" );

            String protocol = host.getProtocolName();

            if ( protocol == null )
                throw new Throwable( "EmailHost " + host.getHostName() + " (" + host.getIdAsString() + ") missing protocol name (possible backup/restore problem" );

            if ( protocol.equals("LOCAL") )
                localAccountMessage = msg;

            // The linked outgoing account decides between a single-account association query and a
            // union over two accounts.
            EmailAccount outboxAccount = account.getLinkedOutgoingAccount();
            if ( outboxAccount == null ) {
                if ( folderFilterString == null ) {
                    // The last two arguments are the account id string from the payload and 0.
                    doAssociationQueryNew(msg,
                                          account.getFolder().sqlAll(ActiveRecordFolder.class).
                                          where("invisible=0").
                                          slices(nameColumn, depthColumn, unreadCountColumn,
                                                 flagsColumn, useColumn, sortIndexColumn).
                                          orderBy("sortIndex"),
                                          params.getString("account"), 0);
                }
                else {
                    doAssociationQueryNew(msg,
                                          account.getFolder().sqlAll(ActiveRecordFolder.class).
                                          where("invisible=0 AND (name LIKE ? OR name LIKE ?)", folderFilterStringF, folderFilterStringR).
                                          slices(nameColumn, depthColumn, unreadCountColumn,
                                                 flagsColumn, useColumn, sortIndexColumn).
                                          orderBy("sortIndex"),
                                          params.getString("account"), 0);
                }
            }
            else {
                // Built unfiltered first and replaced when a filter is present; the extra account
                // id column lets each row of the union show which account owns it, and both sides
                // of the union list the same columns.
                SqlFind<ActiveRecordSlice> outboxQuery =
                    outboxAccount.getFolder().sqlAll(ActiveRecordFolder.class).
                        where("invisible=0").
                        slices(nameColumn, depthColumn, unreadCountColumn, 
                               flagsColumn, useColumn, sortIndexColumn,
                               "com_belraria_accounts_Account_id");
                if (folderFilterString != null)
                    outboxQuery =
                    outboxAccount.getFolder().sqlAll(ActiveRecordFolder.class).
                        where("invisible=0 AND (name LIKE ? OR name LIKE ?)", folderFilterStringF, folderFilterStringR).
                        slices(nameColumn, depthColumn, unreadCountColumn, 
                               flagsColumn, useColumn, sortIndexColumn,
                               "com_belraria_accounts_Account_id");
                          
                SqlFind<ActiveRecordSlice> query =
                    account.getFolder().sqlAll(ActiveRecordFolder.class).
                        where("invisible=0").
                        slices(nameColumn, depthColumn, unreadCountColumn, 
                               flagsColumn, useColumn, sortIndexColumn,
                               "com_belraria_accounts_Account_id");
                if (folderFilterString != null)
                    query =
                    account.getFolder().sqlAll(ActiveRecordFolder.class).
                        where("invisible=0 AND (name LIKE ? OR name LIKE ?)", folderFilterStringF, folderFilterStringR).
                        slices(nameColumn, depthColumn, unreadCountColumn, 
                               flagsColumn, useColumn, sortIndexColumn,
                               "com_belraria_accounts_Account_id");
                // The ordering is applied to the union as a whole, so the folders of both accounts
                // are interleaved by sortIndex rather than grouped per account.
                doListQueryNew(msg, Sql.union(query, outboxQuery).orderBy("sortIndex"), 0);
            }
        }
    }

    // LIKE pattern matching the filter at the start of the text.
    private String
    getFirstWordFilterExpression(String filter)
    {
        // For "Dra" this gives "Dra%", which matches "Drafts" but not "My Drafts".
        return new StringBuilder(filter).append("%").toString();
    }

    // LIKE pattern matching the filter at the start of any later word.
    private String
    getRegularWordFilterExpression(String filter)
    {
        // For "Dra" this gives "% Dra%"; the space before the filter means a match must follow a
        // space, so "My Drafts" matches while "Redraft" does not.
        return new StringBuilder("% ").append(filter).append("%").toString();
    }

    /**
     * Lists the folders of every account whose flags value has its lowest bit set and whose
     * invisible is 0. The list is sorted by account sortIndex and then folder sortIndex, which
     * groups the folders by account. A folderFilter adds the same two LIKE patterns, matched
     * against the aliased folderName.
     */
    public void favoriteFolderList(ServiceMessage msg)
        throws JSONException, LSException, ActiveRecordException
    {
        JSONObject params           = msg.getJSONPayload();
        String     folderFilterString = params.optString("folderFilter", null);
        // allAs gives each side a table alias, and the qualified column names of the aliased
        // Column fields refer to these aliases.
        SqlFind<ActiveRecordSlice> accounts =
            Sql.allAs(EmailAccount.class,     "EmailAccount").
                slices(accountNameColumn, accountIdColumn);
        SqlFind<ActiveRecordSlice> folders  =
            Sql.allAs(EmailFolder.class,      "EmailFolder").
                slices(folderNameColumn, folderIdColumn, depthColumn,
                       unreadCountColumn, flagsColumn, useColumn);

        if (folderFilterString == null) {
            doListQueryNew(msg,
                           Sql.join(folders, accounts).
                           where("flags & 1 != 0 and invisible = 0").
                           orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"),
                           0);
        }
        else {
            doListQueryNew(msg,
                           Sql.join(folders, accounts).
                           where("flags & 1 != 0 and invisible = 0 and (folderName LIKE ? or folderName LIKE ?)",
                                 getFirstWordFilterExpression(folderFilterString),
                                 getRegularWordFilterExpression(folderFilterString)).                           
                           orderBy("EmailAccount.sortIndex, EmailFolder.sortIndex"),
                           0);
        }
    }

    /**
     * Reloads each smart folder so that its counts are current, then writes one JSON object with
     * the keys allinboxes, allflagged and allunread. The last argument to append is false for the
     * first key and true for each later one.
     */
    public void smartFolders(final ServiceMessage msg)
        throws JSONException, LSException, ActiveRecordException
    {
        InboxesEmailFolder  smartF = (InboxesEmailFolder)  ActiveRecord.reload(allInboxesFolder);
        FlaggedEmailFolder  flaggF = (FlaggedEmailFolder)  ActiveRecord.reload(flaggedFolder);
        UnreadEmailFolder   unreadF  = (UnreadEmailFolder)   ActiveRecord.reload(unreadFolder);
        StringBuilder       sb       = new StringBuilder(128);

        sb.append('{');
        append(sb, "allinboxes",  smartF.toJSONObject(), false);
        append(sb, "allflagged",  flaggF.toJSONObject(), true);
        append(sb, "allunread", unreadF.toJSONObject(), true);
        sb.append('}');

        // The JSON text is sent as-is through respond.
        msg.respond(sb.toString());        
    }

    /**
     * Lists every InboxesEmailFolder record through the inherited list query; the last argument is
     * 0, as in the other list queries.
     */
    public void allInboxesFolder(ServiceMessage msg)
         throws JSONException, LSException, ActiveRecordException
    {
        doListQueryNew(msg, Sql.all(InboxesEmailFolder.class), 0);
    }

    // Get folder and account information from a folder.
    public void folderAccountDetails(final ServiceMessage msg)
        throws JSONException, LSException
    {
        // A null folder ends the request here without a response from this method.
        EmailFolder folder = getRecord(msg, EmailFolder.class, "folder");

        if ( folder != null ) {
            StringBuilder sb = new StringBuilder(256);

            sb.append( "{" );
            append(sb, "name",      folder.getName(), false );
            // use is sent as a string, while unreadCount, accountId and syncLookback go through
            // other append overloads.
            append(sb, "use",       String.valueOf( folder.getUse() ), true );
            append(sb, "unreadCount", folder.getUnreadCount(), true);
            EmailAccount acct = folder.getAccount();
            append(sb, "domain",    acct.getAccountDomain(), true );
            append(sb, "login",     acct.getOriginalLogin(), true );
            // This append call takes a boolean value and no flag argument, unlike the calls around
            // it.
            append(sb, "loginFailed",     acct.isLoginFailed() );
            append(sb, "accountId", acct.getId(), true );
            append(sb, "syncLookback", acct.getSyncLookback(), true);
            
            sb.append("}");

            msg.respond( sb.toString() );
        }
    }

    /**
     * Returns the single EmailFolder record named by the payload's folder id through the inherited
     * record query.
     */
    public void
    folderDetail( ServiceMessage msg )
        throws JSONException, LSException, ActiveRecordException
    {
        final JSONObject params = msg.getJSONPayload();
        doRecordQueryNew( msg, EmailFolder.class, params.getString( "folder" ) );
    }

    public void
    setFavoriteFolder( ServiceMessage msg )
        throws JSONException, LSException, ActiveRecordException
    {
        final JSONObject params = msg.getJSONPayload();
        final EmailFolder folder = getRecord( msg, params, EmailFolder.class, "folder" );
        // optBoolean gives false when "value" is absent, so a request without a value clears the
        // favorite setting.
        final Boolean tf = params.optBoolean( "value" );
        
        if ( folder != null ) {
            folder.setFavorite( tf );
            // Only the flags column is written back, which is the column favoriteFolderList tests.
            folder.update( new String [] { "flags" } );
            // Refresh events tell observers of EmailFolder that the data changed; an
            // InboxesEmailFolder also fires the event for its own class so that views observing
            // only that class refresh as well.
            Database.notifyClassRefreshEvent(EmailFolder.class);
            if (folder instanceof InboxesEmailFolder)
                Database.notifyClassRefreshEvent(InboxesEmailFolder.class);
            msg.respondTrue();
        }
    }

    /**
     * Picks the query helper for the folder id, then runs it. A normal folder, meaning an id not
     * in queryHelpers, uses the shared normal or filter helper through doAssociationQueryNew. A
     * mapped folder uses doListQueryNew. An empty messagesFilter counts as no filter.
     */
    public void
    messageList(final ServiceMessage msg)
        throws JSONException, LSException, ActiveRecordException
    {
        JSONObject params            = msg.getJSONPayload();
        String id                    = params.getString("folder");
        String msgFilterString       = params.optString("messagesFilter", null);
        MailFolderQueryHelper fHelper= queryHelpers.get( id );
        String msgFilterStringF;
        String msgFilterStringR;

        // For example, id "42" that is not in queryHelpers and has no filter points
        // normalFolderQueryHelper at 42; with filter "bob" the filter helper gets 42 together with
        // "bob%" and "% bob%".
        if (fHelper == null) {
            if ((msgFilterString == null) || (msgFilterString.length() == 0)){
                normalFolderQueryHelper.setFolderId(id);
                fHelper = normalFolderQueryHelper;
            }
            else
            {
                msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                filterNormalFolderQueryHelper.setFolderId(id);
                filterNormalFolderQueryHelper.setFirstWordFilterString(msgFilterStringF);
                filterNormalFolderQueryHelper.setRegularWordFilterString(msgFilterStringR);
                fHelper = filterNormalFolderQueryHelper;
            }
            doAssociationQueryNew(msg, Database.getDatabase(), fHelper, id, fHelper.getClassesToObserve());
        }
        else {
            // A filter on a mapped folder replaces its helper only when the id equals the
            // all-inboxes or flagged folder id; for any other mapped id the mapped helper runs and
            // the filter string is not applied.
            if ((msgFilterString != null) && (msgFilterString.length() > 0)) {
                // The id is parsed because the smart-folder ids are numbers; a non-numeric id
                // makes parseLong throw a NumberFormatException.
                long num = Long.parseLong(id);
              
                if (allInboxesFolder.getId() == num) {                    
                    msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                    msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                    filterAllInboxesQueryHelper.setFirstWordFilterString(msgFilterStringF);
                    filterAllInboxesQueryHelper.setRegularWordFilterString(msgFilterStringR);
                    fHelper = filterAllInboxesQueryHelper;
                }
                else if (flaggedFolder.getId() == num) {
                  msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                  msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                  filterAllFlaggedQueryHelper.setFirstWordFilterString(msgFilterStringF);
                  filterAllFlaggedQueryHelper.setRegularWordFilterString(msgFilterStringR);
                  fHelper = filterAllFlaggedQueryHelper;
                }
            }

            // The classes the helper returns are passed on, so the list query observes the tables
            // its query reads.
            doListQueryNew(msg, Database.getDatabase(), fHelper, fHelper.getClassesToObserve(), 0);
        }
    }

    /**
     * Chooses the helper by the same rules as messageList and then asks doSizeQuery for the number
     * of rows; the two selections must stay the same so that the count matches the listed
     * messages.
     */
    public void
    messageCount(final ServiceMessage msg)
        throws LSException, JSONException, ActiveRecordException
    {
        JSONObject params            = msg.getJSONPayload();
        String id                    = params.getString("folder");
        String msgFilterString       = params.optString("messagesFilter", null);
        MailFolderQueryHelper fHelper= queryHelpers.get( id );
        String msgFilterStringF;
        String msgFilterStringR;
        if (fHelper == null) {
            if ((msgFilterString == null) || (msgFilterString.length() == 0)){
                normalFolderQueryHelper.setFolderId(id);
                fHelper = normalFolderQueryHelper;
            }
            else
            {
                msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                filterNormalFolderQueryHelper.setFolderId(id);
                filterNormalFolderQueryHelper.setFirstWordFilterString(msgFilterStringF);
                filterNormalFolderQueryHelper.setRegularWordFilterString(msgFilterStringR);
                fHelper = filterNormalFolderQueryHelper;
            }
        }
        else {
            if ((msgFilterString != null) && (msgFilterString.length() > 0)) {
                long num = Long.parseLong(id);
              
                if (allInboxesFolder.getId() == num) {                    
                    msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                    msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                    filterAllInboxesQueryHelper.setFirstWordFilterString(msgFilterStringF);
                    filterAllInboxesQueryHelper.setRegularWordFilterString(msgFilterStringR);
                    fHelper = filterAllInboxesQueryHelper;
                }
                else if (flaggedFolder.getId() == num) {
                  msgFilterStringF = getFirstWordFilterExpression(msgFilterString);                
                  msgFilterStringR = getRegularWordFilterExpression(msgFilterString);  
                  filterAllFlaggedQueryHelper.setFirstWordFilterString(msgFilterStringF);
                  filterAllFlaggedQueryHelper.setRegularWordFilterString(msgFilterStringR);
                  fHelper = filterAllFlaggedQueryHelper;
                }
            }
        }

        // Every branch above ends with fHelper set, from the map or from a shared instance, before
        // the size query runs.
        doSizeQuery(msg, Database.getDatabase(), fHelper);
    }

    /**
     * Only acknowledges the request with true; no state is touched.
     */
    public void messageClose(final ServiceMessage msg)
        throws ActiveRecordException, JSONException, LSException
    {
        msg.respondTrue();
    }

    /**
     * Finds the messages just older and just newer than the given message in its folder, and
     * responds with {"older":…,"newer":…}. Index 0 uses "timestamp < ?" sorted DESC, and index 1
     * uses "timestamp > ?" sorted ASC, so the first row of each is the nearest one. With
     * timestamps 100, 200 and 300 and a current message at 200, older is the 100 message and newer
     * the 300 message.
     */
    public void getNextMessages(final ServiceMessage msg)
        throws JSONException, ActiveRecordException, LSException
    {
        Email      msg_ = null;
        EmailFolder    f_   = null;
        JSONObject params       = msg.getJSONPayload();
        Email currentMessage        = getRecord( msg, Email.class, "message" );
        
        if ( currentMessage == null )
            return;

        // With no folder in the payload, the message's own folder and its id are used; a folder id
        // that does not resolve ends the request here.
        String id = params.optString( "folder" );

        if ( (id == null) || (id.length() == 0) ) {
            f_ = (EmailFolder) currentMessage.getFolder();
            id = f_.getIdAsString();
        }
        else {
            f_ = getRecord( msg, EmailFolder.class, "folder" );
            if ( f_ == null )
                return;
        }

        // org.json's optString returns an empty string for an absent key, and filteringPresent
        // treats empty and whitespace-only text alike as no filter.
        final String filter  = params.optString( "folderFilter" );
        final String filterF = ( filter == null ) ? null : getFirstWordFilterExpression( filter );
        final String filterR = ( filter == null ) ? null : getRegularWordFilterExpression( filter );
        final boolean       filteringPresent = ( (filter != null) && (filter.trim().length() != 0) );
        // The keys carry their quotes because they are written straight into the JSON text.
        final String []           direction        = { "\"older\"", "\"newer\"" };
        final String []           timestampComp    = { "timestamp < ?", "timestamp > ?" };
        final String []           timestampOrder   = { "timeStamp DESC", "timeStamp ASC" };
        final StringBuilder       sb               = new StringBuilder();
        SqlFind<Email> query           = null;

        sb.append('{');

        for (int i = 0; i < direction.length; i++) {
            query = null;
            // A syncable folder is matched by its folder relationship column, so only messages of
            // that folder are searched.
            if (f_ instanceof SyncableEmailFolder) {
                if (filteringPresent == false) {
                    query =
                        Sql.all(Email.class).
                        where(   Sql.relationshipColumnName(FolderEntry.folderRelationship)
                               + " = ? AND invisible = 0 AND "
                               + timestampComp[i],
                              id, currentMessage.getTimeStamp()).
                        orderBy(timestampOrder[i]);
                }
                else {
                    // Joins Email with Recipient so that a match on the summary or on a
                    // recipient's display name qualifies; the bound values follow the order of the
                    // placeholders: id, timestamp, then the two patterns twice.
                    query = Sql.join(Sql.allAs(Email.class, "Email"),
                                     Sql.allAs(Recipient.class, "Recipient")).
                            where(   Sql.relationshipColumnName(FolderEntry.folderRelationship)
                                   + " = ? AND invisible = 0 AND "
                                   + timestampComp[i] + " AND "
                                   + "(Email.summary LIKE ? OR Email.summary LIKE ? "
                                   + "OR Recipient.displayName LIKE ? "
                                   + "OR Recipient.displayName LIKE ?)",
                                   id, currentMessage.getTimeStamp(), filterF, filterR, filterF, filterR).
                            orderBy(timestampOrder[i]);
                }
            }
            else if (f_ instanceof InboxesEmailFolder) {
                // The inbox smart folder has no single folder id, so messages are joined with
                // every folder whose use is the INBOX ordinal.
                if (filteringPresent == false) {
                    query =
                        Sql.join(Sql.all(Email.class).
                                 where(   "invisible = 0 AND " + timestampComp[i],
                                       currentMessage.getTimeStamp()).
                                 orderBy(timestampOrder[i]),
                                 Sql.all(EmailFolder.class).
                                 where("use = ?", EmailFolder.Use.INBOX.ordinal()));
                }
                else
                {
                    // Filtered inbox search: this side applies the text filter across all
                    // messages.
                    SqlFind<Email>e=  Sql.join(Sql.allAs(Email.class, "Email"),
                                               Sql.allAs(Recipient.class, "Recipient")).
                        where(   "invisible = 0 AND "
                               + timestampComp[i] + " AND "
                               + "(Email.summary LIKE ? OR Email.summary LIKE ? "
                               + "OR Recipient.displayName LIKE ? "
                               + "OR Recipient.displayName LIKE ?)",
                               currentMessage.getTimeStamp(), filterF, filterR, filterF, filterR);
                    // This side limits the messages to inbox folders by timestamp, as in the
                    // unfiltered case.
                    SqlFind<Email> f =
                        Sql.join(Sql.all(Email.class).
                                 where(   "invisible = 0 AND "
                                       + timestampComp[i],
                                       currentMessage.getTimeStamp()),Sql.all(EmailFolder.class).
                                 where("use = ?", EmailFolder.Use.INBOX.ordinal()));
                    // Intersecting the two sets leaves only filtered inbox messages, and the order
                    // is applied after the intersection.
                    query = Sql.intersect(e,f).orderBy(timestampOrder[i]);
                }
            }
            else if (f_ instanceof FlaggedEmailFolder) {                
                // The flagged smart folder is selected by fixed flag-bit tests and email = 1
                // instead of a folder id, so it spans all folders.
                final String queryString =
                    "(flags&32)!=0 AND (flags&256)=0 AND email = 1 AND invisible = 0 AND "+timestampComp[i];
                if (filteringPresent == false) {
                    query =
                        Sql.all(Email.class).
                        where(   queryString,
                                 currentMessage.getTimeStamp()).
                        orderBy(timestampOrder[i]);
                }
                else
                {
                    query = Sql.join(Sql.allAs(Email.class, "Email"),
                                     Sql.allAs(Recipient.class, "Recipient")).
                        where(   queryString + " AND "
                               + "(Email.summary LIKE ? OR Email.summary LIKE ? "
                               + "OR Recipient.displayName LIKE ? "
                               + "OR Recipient.displayName LIKE ?)",
                               currentMessage.getTimeStamp(), filterF, filterR, filterF, filterR).
                        orderBy(timestampOrder[i]);
                }                                                      
            }

            // A comma goes before every entry after the first, keeping the JSON object valid.
            if ( i > 0 )
                sb.append(',');

            sb.append( direction[ i ] ).append(':');

            // A folder of any other type still gets an end marker, so the response always has both
            // keys; the warning records the class.
            if (query == null)
            {
                sb.append("{\"end\":true, \"id\":\"-1\"}");                
                logger.warning("getNextMessages: unexpected folder type " + f_.getClass().getName());
            }
            else
            {
                // findFirst takes the first row of the ordered query, which is the nearest message
                // in that direction; no row gives the end marker with id "-1".
                msg_ = (Email) ActiveRecord.findFirst(query);
            
                if (msg_ == null)
                    sb.append("{\"end\":true, \"id\":\"-1\"}");
                else
                    sb.append(msg_.toJSONString());
            }
        }

        sb.append('}');

        msg.respond(sb.toString());
    }

    /**
     * Returns the message's folder id, plus the account id and login when the folder has an
     * account, and the protocol when that account has a host. A message without a folder gets the
     * missing response, and a message that is not found gets no response here.
     */
    public void
    messageInfo( ServiceMessage msg )
        throws JSONException, LSException
    {
        final Email message = getRecord( msg, Email.class, "message" );

        if ( message != null )
        {
            final EmailFolder folder =
                (EmailFolder) message.getFolder();

            if (folder != null)
            {
                final StringBuilder sb = new StringBuilder(128);

                sb.append('{');
                append(sb, "folder", folder.getIdAsString(), false);

                EmailAccount account = folder.getAccount();
                if ( account != null )
                {
                    append(sb, "account", account.getIdAsString());
                    append(sb, "login", account.getOriginalLogin());
                    EmailHost host = account.getHost();
                    if ( host != null )
                        append(sb, "protocol", host.getProtocolName());
                }
    
                sb.append('}');
                msg.respond(sb.toString());
            }
            else
            {
                missing(msg, "The message is not in a folder.");
            }
        }
    }

    public void
    recipientList(final ServiceMessage msg)
        throws JSONException, ActiveRecordException, LSException
    {
        // Without a message key, optString returns an empty string, which is then bound as the id.
        JSONObject params = msg.getJSONPayload();
        String     mid    = params.optString("message");
    
        // Selects the recipients whose FolderEntry id column equals the message id, and returns
        // only their role and displayName.
        doListQueryNew(msg, Sql.all(EmailRecipient.class).
                            where( "com_belraria_pim_FolderEntry_id = ?", mid).
                            slices( "role",
                                    "displayName" ),
                       0);
    }

    /**
     * Builds a small JSON object with the part's id, display name, uri and MIME type; when
     * getRecord finds no part, no response is sent from here.
     */
    public void
    partDetail(ServiceMessage msg)
         throws JSONException, LSException
    {
        Part part = getRecord(msg, Part.class, "part");
        if (part != null)
        {
            StringBuilder sb = new StringBuilder(256);
    
            sb.append('{');
            append(sb, "id", part.getIdAsString(), false);
            append(sb, "displayName", part.getDisplayName());
            append(sb, "uri", part.getUri());
            append(sb, "mimeType", part.getMimeType());
            sb.append('}');
    
            msg.respond(sb.toString());
    
        }
    }
}
