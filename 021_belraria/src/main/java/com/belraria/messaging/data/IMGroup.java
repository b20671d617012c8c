/*
 * Stores buddy-list groups as active records. Database triggers keep a join table between groups
 * and contact chat threads up to date, so each buddy row carries a ready-made sort key and the
 * name of the group it shows in now. getClassCreateSqlCommands supplies the extra columns, indexes
 * and triggers when the join table for groupRelationshipName is created, and handleMigration
 * brings stores older than version 6 to the same shape. Once installed, the triggers react to
 * inserts and deletes on the join table and to name, availability and collapse changes on the
 * thread and group tables, so no Java code here recomputes those columns. findOrCreateIMGroup is
 * the lookup-or-insert entry point for groups, and setGroupName keeps the lowercase name that
 * lookups and triggers match on.
 */
package com.belraria.messaging.data;

import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.Table;
import com.belraria.oasis.boot.ConfigRoot;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Columns groupName, groupNameLowerCase, groupServerID, isInvitationGroup and isGroupCollapsed map
 * to the group table, as the ResultSet constructor reads them. The three association fields link a
 * group to addresses, to contact threads and to the group list that owns it.
 */
public class IMGroup extends ActiveRecordBase 
{
	static final long serialVersionUID = 6L;

	private static transient Logger logger = Logger.getLogger(IMGroup.class.getName());
	
	protected String groupName;
	/**
	 * Lowercase copy of groupName, set by setGroupName or read from the row. findOrCreateIMGroup
	 * and the trigger lookups on the group table match on this column, not on groupName.
	 */
	protected String groupNameLowerCase;
	protected int groupServerID;
	protected boolean isInvitationGroup = false;
	protected boolean isGroupCollapsed = false;
	
	protected Association.Many<IMAddress> imAddresses = hasAndBelongsToMany(IMAddress.class, Relationship.Option.UNIQUE);
	
	/**
	 * getClassCreateSqlCommands compares the relationship name against this value to decide
	 * whether to add its columns and triggers.
	 */
	public static final String groupRelationshipName = "IMGroup_HABTM_ContactChatThread";
	/**
	 * Every statement in this class reaches the join table through this literal, so it has to
	 * match the table actually created for groupRelationshipName.
	 */
	protected static final String groupBuddiesTableName = "com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread";
	
	/**
	 * Named with groupRelationshipName, so its join table is the one that
	 * getClassCreateSqlCommands extends.
	 */
	protected Association.Many<ContactChatThread> contactChatThreads = hasAndBelongsToMany(ContactChatThread.class, groupRelationshipName);
	
	protected Association.One<IMGroupList> groupList = belongsTo(IMGroupList.class);
	
	/**
	 * Shown group for buddies with availability 4 or above who are outside invitation groups. The
	 * triggers write it into groupNameLowerCase and as the first field of sortKeyIntl, and
	 * findOrCreateIMGroup keeps one account-less group under this name.
	 */
	public static final String offlineGroupName = "\ufad7\ufad7\ufad7\ufad7";
	/**
	 * If this name reaches findOrCreateIMGroup as an invitation group, its leading space is kept,
	 * because only non-invitation names are trimmed there.
	 */
	public static final String invitationGroupName = " Invitations";

	
	/**
	 * Classes should have a serialized data constructor.
	 */
	public IMGroup(ResultSet rs) throws SQLException
	{
		// Reads only the five scalar columns. The association fields are already set by their
		// initializers, which run before this body.
		groupName = rs.getString("groupName");
		groupServerID = rs.getInt("groupServerID");
		isInvitationGroup = rs.getBoolean("isInvitationGroup");
		isGroupCollapsed = rs.getBoolean("isGroupCollapsed");
		groupNameLowerCase = rs.getString("groupNameLowerCase");
	}
	
	/**
	 * Extra columns, indexes and triggers for the join table between groups
	 * and contact chat threads; null for any other relationship.
	 */
	public static List<String> getClassCreateSqlCommands(Relationship<? extends ActiveRecordBase> relationship) 
	{
		// Any other relationship gets null rather than an empty list.
		if (IMGroup.groupRelationshipName.equals(relationship.getName()))
		{
			List<String> l = new ArrayList<String>();
			
			// The triggers below fill every added column, not Java code. firstName and lastName
			// hold the thread's names lowercased, groupNameLowerCase holds the group shown now,
			// and permanentGroupName holds the group the row belongs to.
			l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN groupNameLowerCase TEXT");
			// Set once on insert and never changed by the triggers. The availability trigger
			// rebuilds shown names and sort keys from it, which lets a buddy return from
			// offlineGroupName to its own group.
			l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN permanentGroupName TEXT");
      l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN firstName TEXT");
      l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN lastName TEXT");
			// Copied from the group whose groupNameLowerCase equals the row's shown name, so a
			// buddy shown under offlineGroupName follows the offline group's collapse flag.
			l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN isGroupCollapsed INTEGER");
			// Set to 1 unless the same thread already has another row under the same shown group
			// name, in which case it is set to 0 when the name is written. This lists a thread
			// that belongs to several groups only once under offlineGroupName. group_chat_delete
			// turns one 0 row back to 1 when an included row is removed.
			l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN includeInQuery INTEGER");

			// Hosted stores that are not being built at build time get a plain TEXT sort key, and
			// every other case uses the LOCALIZED_SECONDARY collation. handleMigration repeats
			// this choice, so the two must change together.
			if (ConfigRoot.isHosted() && !Database.getDatabase().creatingAtBuildTime())
			{
    		l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN sortKeyIntl TEXT");
			} else {
				l.add("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN sortKeyIntl TEXT COLLATE LOCALIZED_SECONDARY");
			}
			
			l.add("CREATE INDEX group_chat_sortKey_idx ON " + IMGroup.groupBuddiesTableName + " (sortKeyIntl)"); 
			// The name trigger and the delete trigger find rows by belongs_id together with
			// groupNameLowerCase.
			l.add("CREATE INDEX group_chat_groupName_idx ON " + IMGroup.groupBuddiesTableName + " (groupNameLowerCase)");
			// group_chat_collapsed_update selects rows by group name and by a differing
			// isGroupCollapsed value.
			l.add("CREATE INDEX group_chat_collapsed_idx ON " + IMGroup.groupBuddiesTableName + " (isGroupCollapsed)");
			
			// Fills the new row from its thread (belongs_id) and its group (has_id). sortKeyIntl
			// joins the group, availability, lowered first and last names and thread id with tabs:
			// group friends, availability 2, Ann Lee and thread 7 give friends, 2, ann, lee, 7
			// separated by tabs. Availability 4 or more outside an invitation group puts
			// offlineGroupName in place of the group. Setting groupNameLowerCase in turn fires
			// group_chat_name_lowercase_update.
			l.add("CREATE TRIGGER group_chat_insert AFTER INSERT " + 
					"ON " + IMGroup.groupBuddiesTableName + " " + 
					"BEGIN " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET firstName = (SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) " + 
					"WHERE (id = NEW.id); " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET lastName = (SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) " + 
					"WHERE (id = NEW.id); " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN (SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = NEW.has_id) = 1 " +
					"THEN (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) || '\t' || " +
					"(SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"NEW.belongs_id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"(SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"NEW.belongs_id " +
					"END " + 
					"WHERE (id = NEW.id); " +
					// set the group name the buddy currently shows up in
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET groupNameLowerCase = " +
					"CASE " +
					"WHEN (SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = NEW.has_id) = 1 " +
					"THEN (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) " +
					"ELSE \"" + IMGroup.offlineGroupName + "\" " +
					"END " +
					"WHERE (id = NEW.id); " +
					// create the permanentGroupName
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET permanentGroupName = (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) " +
					"WHERE (id = NEW.id); " +
					"END"
			);
			
			// keep isGroupCollapsed and includeInQuery in step with the group name of the row
			l.add("CREATE TRIGGER group_chat_name_lowercase_update AFTER UPDATE OF groupNameLowerCase " + 
					"ON " + IMGroup.groupBuddiesTableName + " " +
					"BEGIN " +
					// copy the collapsed state of the group the row now belongs to
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET isGroupCollapsed = (SELECT isGroupCollapsed from com_belraria_messaging_data_IMGroup WHERE groupNameLowerCase = NEW.groupNameLowerCase) " +
					"WHERE (id = NEW.id); " +
					// update the includeInQuery field here
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET includeInQuery = " +
					"CASE " +
					"WHEN (SELECT count(*) FROM (SELECT id FROM " + IMGroup.groupBuddiesTableName + " WHERE belongs_id = NEW.belongs_id AND groupNameLowerCase = NEW.groupNameLowerCase)) > 1 " +
					"THEN 0 " +
					"ELSE 1 " +
					"END " +
					"WHERE (id = NEW.id); " +
					"END"
			);
			
			// when an included row is deleted, include the excluded duplicates again
			l.add("CREATE TRIGGER group_chat_delete AFTER DELETE " + 
					"ON " + IMGroup.groupBuddiesTableName + " " +
					"BEGIN " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " + 
					"SET includeInQuery = 1 " +
					"WHERE OLD.includeInQuery = 1 AND " +
					"id = (SELECT id FROM " + IMGroup.groupBuddiesTableName + " WHERE belongs_id = OLD.belongs_id AND groupNameLowerCase = OLD.groupNameLowerCase AND includeInQuery = 0 LIMIT 1); " + 
					"END"
			);
			
			// create trigger for updating firstNames
			l.add("CREATE TRIGGER group_chat_firstName_update AFTER UPDATE OF firstName " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET firstName = lower(NEW.firstName) " +	
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN groupNameLowerCase || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"END"
			);
			
			// create availability trigger
			l.add("CREATE TRIGGER group_chat_availability_update AFTER UPDATE OF availability " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					// so we don't have to do the lookup at IMGroup
					"UPDATE " + IMGroup.groupBuddiesTableName + " " + 
					"SET sortKeyIntl = " + 
					"CASE " +
					// shows up in real group
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN permanentGroupName || '\t' || " + 
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// shows up in offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " + 
					"SET groupNameLowerCase = " + 
					"CASE " +
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN permanentGroupName " +
					"ELSE \"" + IMGroup.offlineGroupName + "\" " +
					"END " + 
					"WHERE belongs_id = NEW.id AND " +
					"((OLD.availability >= 4 AND NEW.availability < 4) OR (OLD.availability < 4 AND NEW.availability >= 4)); " +
					"END"
			);
			
			// Works like group_chat_firstName_update, for the last name. Both rebuild sortKeyIntl
			// for every row of the thread from the row's current groupNameLowerCase and never move
			// a row to another group. Only the availability trigger moves rows.
			l.add("CREATE TRIGGER group_chat_lastName_update AFTER UPDATE OF lastName " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET lastName = lower(NEW.lastName) " +	
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN groupNameLowerCase || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"END"
			);
			
			// pass a group's collapsed state on to the buddies in that group
			l.add("CREATE TRIGGER group_chat_collapsed_update AFTER UPDATE OF isGroupCollapsed " + 
					"ON com_belraria_messaging_data_IMGroup " +
					"BEGIN " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET isGroupCollapsed = NEW.isGroupCollapsed " +
					"WHERE groupNameLowerCase = NEW.groupNameLowerCase AND isGroupCollapsed != NEW.isGroupCollapsed; " + 
					"END"
			);
			
			// Each ALTER TABLE comes before the indexes and triggers that name its column.
			return l;
		}
		return null;
	}
	
	
	/**
	 * Upgrades a store from before version 6. It renames the old offline group to
	 * offlineGroupName, adds sortKeyIntl filled from sortKey, and rewrites the join table's
	 * offline names and sort-key prefixes. It then reinstalls the insert, first-name, last-name
	 * and availability triggers and the sort-key index so they use the new column and name.
	 */
	public static void handleMigration(Migration<IMGroup> migration) throws ActiveRecordException 
	{
    long oldVersion = migration.getOldVersion();

    String tableName = ActiveRecord.tableName(IMGroup.class);
    
    // Stores at version 6 or later are left unchanged. The steps below run as separate batches in
    // a fixed order.
    if (oldVersion < 6)
    {
    	// offline group name used by older versions
    	char[] oldOfflineGroupArray = {0xff, 0xff, 0xff, 0xff};
    	// Four characters long, the same length as offlineGroupName, which the substr call further
    	// down relies on.
    	String oldOfflineGroupName = new String(oldOfflineGroupArray);
    	
    	Database dB = migration.getDatabase();
    	
    	Table imGroupTable = new Table(ActiveRecord.tableName(IMGroup.class));
    	Table chatThreadTable = new Table(ActiveRecord.tableName(ChatThread.class));
    	Table joinTable = new Table(IMGroup.groupBuddiesTableName);
    	
    	if (!imGroupTable.exists(dB) || !chatThreadTable.exists(dB) || !joinTable.exists(dB))
    	{
    		// nothing to migrate without all three tables
    		return;
    	}
    	
    	Batch b;
    	
    	// update the groupname in the group table to offlineGroup
    	b = Batch.create(dB);
    	// Both the display name and the lowercase name of the group row are rewritten, since
    	// lookups match on the lowercase one.
    	b.sqlWrite(
    			"UPDATE " + tableName + " " +
    			"SET groupName = ? " + 
    			"WHERE groupName = ?",
    			new Object[] {
    					IMGroup.offlineGroupName,
    					oldOfflineGroupName
    			}
    	);
    	
    	// update group lower case in group list to offline group
    	b.sqlWrite(
    			"UPDATE " + tableName + " " +
    			"SET groupNameLowerCase = ? " +
    			"WHERE groupNameLowerCase = ?",
    			new Object [] {
    					IMGroup.offlineGroupName.toLowerCase(),
    					oldOfflineGroupName.toLowerCase()
    			}
    	);
    	// execute the group updates
    	b.execute();
    	
    	// add the sortkey column for the international case
    	b = Batch.create(dB);
    	
    	// Makes the same collation choice as getClassCreateSqlCommands, so migrated stores and
    	// newly created ones get the same column definition.
    	if (ConfigRoot.isHosted() && !Database.getDatabase().creatingAtBuildTime())
			{
    		b.sqlWrite("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN sortKeyIntl TEXT", new Object[0]);
			} else {
				b.sqlWrite("ALTER TABLE " + IMGroup.groupBuddiesTableName + " ADD COLUMN sortKeyIntl TEXT COLLATE LOCALIZED_SECONDARY", new Object[0]);
			}
    	
    	// copy the existing sort keys into the new column
    	b.sqlWrite(
    			"UPDATE " + IMGroup.groupBuddiesTableName + " " +
    			"SET sortKeyIntl = sortKey", 
    			new Object [] {
						
				}
		);
    	
    	// The column must be added and filled before the next batch rewrites its prefixes.
    	b.execute();
    	
    	// SQL substr counts from 1, so substr(sortKeyIntl, 5) drops the four-character old prefix.
    	// A key made of the old name, a tab and the rest comes out as offlineGroupName, the same
    	// tab and the same rest. The LIKE pattern limits this to keys that start with the old
    	// name.
    	b = Batch.create(dB);
    	
    	// update the join table's group names to the new offline group name
    	b.sqlWrite(
    			"UPDATE " + IMGroup.groupBuddiesTableName + " " +
    			"SET groupNameLowerCase = ? " +
    			"WHERE groupNameLowerCase = ?",
    			new Object[] {
    					IMGroup.offlineGroupName,
    					oldOfflineGroupName
    			}
    	);
    	
    	// replace the old offline group prefix of the sort keys with the new one
    	b.sqlWrite(
    			"UPDATE " + IMGroup.groupBuddiesTableName + " " +
    			"SET sortKeyIntl = \"" + IMGroup.offlineGroupName + "\" || substr(sortKeyIntl, 5) WHERE sortKeyIntl LIKE ?",
    			new Object [] {
    					oldOfflineGroupName + "%"
    			}
    	);
    	
    	b.execute();
    	
    	// update the triggers
    	b = Batch.create(dB);
    	
    	// Each trigger is dropped before it is created again under the same name, because CREATE
    	// TRIGGER fails when the name already exists.
    	b.sqlWrite("DROP TRIGGER group_chat_insert", new Object[0]);
			// Same body as the insert trigger in getClassCreateSqlCommands, so a change to one
			// must be made to the other.
			b.sqlWrite("CREATE TRIGGER group_chat_insert AFTER INSERT " + 
					"ON " + IMGroup.groupBuddiesTableName + " " + 
					"BEGIN " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET firstName = (SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) " + 
					"WHERE (id = NEW.id); " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET lastName = (SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) " + 
					"WHERE (id = NEW.id); " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN (SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = NEW.has_id) = 1 " +
					"THEN (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) || '\t' || " +
					"(SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"NEW.belongs_id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"(SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(firstName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"(SELECT lower(lastName) from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) || '\t' || " +
					"NEW.belongs_id " +
					"END " + 
					"WHERE (id = NEW.id); " +
					// set the group name the buddy currently shows up in
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET groupNameLowerCase = " +
					"CASE " +
					"WHEN (SELECT availability from com_belraria_messaging_data_ChatThread where id = NEW.belongs_id) < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = NEW.has_id) = 1 " +
					"THEN (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) " +
					"ELSE \"" + IMGroup.offlineGroupName + "\" " +
					"END " +
					"WHERE (id = NEW.id); " +
					// create the permanentGroupName
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET permanentGroupName = (SELECT groupNameLowerCase from com_belraria_messaging_data_IMGroup where id = NEW.has_id) " +
					"WHERE (id = NEW.id); " +
					"END",
					new Object[0]
			);
			
    	// update firstName trigger
    	b.sqlWrite("DROP TRIGGER group_chat_firstName_update", new Object[0]);
    	// Same body as the first-name trigger made at creation time, writing sortKeyIntl.
    	b.sqlWrite("CREATE TRIGGER group_chat_firstName_update AFTER UPDATE OF firstName " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET firstName = lower(NEW.firstName) " +	
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN groupNameLowerCase || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"END",
					new Object[0]
			);
		
    	// update the availability trigger
    	b.sqlWrite("DROP TRIGGER group_chat_availability_update", new Object[0]);
    	// Rebuilds sortKeyIntl for every row of the thread from permanentGroupName, so no group
    	// lookup is needed. It moves rows by changing groupNameLowerCase only when availability
    	// crosses 4: 2 to 5 sends them to offlineGroupName, 5 to 1 brings them back, and 2 to 3
    	// only refreshes the key. Rows in invitation groups keep their own group. A changed name
    	// fires the name trigger, which recomputes the collapse flag and includeInQuery.
    	b.sqlWrite("CREATE TRIGGER group_chat_availability_update AFTER UPDATE OF availability " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					// so we don't have to do the lookup at IMGroup
					"UPDATE " + IMGroup.groupBuddiesTableName + " " + 
					"SET sortKeyIntl = " + 
					"CASE " +
					// shows up in real group
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN permanentGroupName || '\t' || " + 
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// shows up in offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " + 
					"SET groupNameLowerCase = " + 
					"CASE " +
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN permanentGroupName " +
					"ELSE \"" + IMGroup.offlineGroupName + "\" " +
					"END " + 
					"WHERE belongs_id = NEW.id AND " +
					"((OLD.availability >= 4 AND NEW.availability < 4) OR (OLD.availability < 4 AND NEW.availability >= 4)); " +
					"END",
					new Object[0]
			);
		
    	// update lastName trigger
    	b.sqlWrite("DROP TRIGGER group_chat_lastName_update", new Object[0]);
    	// Same body as the last-name trigger made at creation time.
    	b.sqlWrite("CREATE TRIGGER group_chat_lastName_update AFTER UPDATE OF lastName " +
					"ON com_belraria_messaging_data_ChatThread " +
					"BEGIN " + 
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET lastName = lower(NEW.lastName) " +	
					"WHERE belongs_id = NEW.id; " +
					"UPDATE " + IMGroup.groupBuddiesTableName + " " +
					"SET sortKeyIntl = " +
					"CASE " +
					// include the buddy in the "real" group they're in
					"WHEN NEW.availability < 4 " +
					"OR (SELECT isInvitationGroup FROM com_belraria_messaging_data_IMGroup WHERE id = has_id) = 1 " +
					"THEN groupNameLowerCase || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					// buddy goes into offline group
					"ELSE \"" + IMGroup.offlineGroupName + "\" || '\t' || " +
					"NEW.availability || '\t' || " +
					"lower(NEW.firstName) || '\t' || " +
					"lower(NEW.lastName) || '\t' || " +
					"NEW.id " +
					"END " + 
					"WHERE belongs_id = NEW.id; " +
					"END",
					new Object[0]
			);
    	
    	// All drops and creates run together, after the sortKeyIntl column that they write exists.
    	b.execute();
    	
    	// recreate the sort key intl index
    	b = Batch.create(dB);
    	// The index is rebuilt last, over the filled sortKeyIntl column.
    	b.sqlWrite("DROP INDEX group_chat_sortKey_idx", new Object[0]);
    	b.sqlWrite("CREATE INDEX group_chat_sortKey_idx ON " +  IMGroup.groupBuddiesTableName + " (sortKeyIntl)", new Object[0]);
    	
    	b.execute();
    }
	}
	
	/**
	 * Finds a group by name, compared in lowercase, and creates and saves it when absent. It
	 * returns null when the account has no IMGroupList. account may be null only together with
	 * offlineGroupName.
	 */
	public static IMGroup findOrCreateIMGroup(String name, IMAccount account, boolean isInvitationGroup)
	{
		IMGroup imGroupToReturn = null;
		try {
			// The offline group is shared: it is looked up across all groups, not within one
			// account's list, and it is created without a group list.
			if (account == null && name.equals(offlineGroupName))
			{
				imGroupToReturn = ActiveRecord.findFirst(
						Sql.all(IMGroup.class).where(
								"groupNameLowerCase = ?",
								new Object[] { name.toLowerCase() }
						)
				);
				if (imGroupToReturn == null)
				{
					imGroupToReturn = new IMGroup();
					imGroupToReturn.setGroupName(offlineGroupName);
					imGroupToReturn.setInvitationGroup(false);
					// Created collapsed; buddies moved into it copy this flag through the name
					// trigger.
					imGroupToReturn.setGroupCollapsed(true);
					imGroupToReturn.save();
				}
			} else {
				// Only the first IMGroupList found in the account's folder is used.
				IMGroupList groupList = ActiveRecord.findFirst(account.getFolder().sqlAll(IMGroupList.class));
				if (groupList != null) {
					// The search covers only the groups of that list, so two accounts can each own
					// a group with the same name.
					imGroupToReturn = ActiveRecord.findFirst(
							groupList.getIMGroups().sqlAll().where(
									"groupNameLowerCase = ?", 
									new Object[] { name.toLowerCase() })
							);
					if (imGroupToReturn == null) 
					{
						imGroupToReturn = new IMGroup();
						// Regular names are trimmed before saving, while invitation names keep
						// their surrounding spaces.
						if (!isInvitationGroup)
						{
							imGroupToReturn.setGroupName(name.trim());
						} else {
							imGroupToReturn.setGroupName(name);
						}
						imGroupToReturn.setInvitationGroup(isInvitationGroup);
						groupList.getIMGroups().push(imGroupToReturn);
						imGroupToReturn.save();
					}
				} else {
					logger.log(Level.SEVERE, "for some reason there's no IMGroupList on the account!");
				}
			}	
		} catch (ActiveRecordException e) {
			// Errors are logged and swallowed. The caller then gets null, or a group whose save
			// failed.
			logger.log(Level.WARNING, "", e);
		}
		
		return imGroupToReturn;
	}
	
	/**
	 * Creates an empty group with both flags false; setGroupName must be called before saving so
	 * the lowercase name is filled.
	 */
	public IMGroup() { }
	
	public Association.Many<IMAddress> getIMAddressesAssociation()
	{
		return imAddresses;
	}
	
	public Association.Many<ContactChatThread> getContactChatThreadsAssociation()
	{
		return contactChatThreads;
	}
	
	public Association.One<IMGroupList> getGroupList()
	{
		return groupList;
	}

	public String getGroupName() { return groupName; }
	/**
	 * Also sets the lowercase copy, so a null name throws NullPointerException from toLowerCase.
	 * Apart from the ResultSet constructor, this is the only place that sets groupNameLowerCase.
	 */
	public void setGroupName(String groupName) 
	{ 
		this.groupName = groupName;
		this.groupNameLowerCase = groupName.toLowerCase();
	}

	public int getGroupServerID() { return groupServerID; }
	public void setGroupServerID(int groupServerID) { this.groupServerID = groupServerID; }
	
	
	public boolean isInvitationGroup() { return this.isInvitationGroup; }
	public void setInvitationGroup(boolean isInvitationGroup) { this.isInvitationGroup = isInvitationGroup; }
	
	
	public boolean isGroupCollapsed() { return this.isGroupCollapsed; }
	/**
	 * Once a saved group's row is updated, group_chat_collapsed_update copies the new value to the
	 * buddy rows shown under its name.
	 */
	public void setGroupCollapsed(boolean isGroupCollapsed) { this.isGroupCollapsed = isGroupCollapsed; }
}
