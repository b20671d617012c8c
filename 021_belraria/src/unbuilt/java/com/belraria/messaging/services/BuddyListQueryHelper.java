/*
 * Builds the SQL statements that page through contact chat threads joined with their J2 join-table
 * rows, optionally narrowed by a name filter, and hands them out on request. Three query sets are
 * built once in the constructor: one for an empty filter, one for a one-character filter and one
 * for a longer filter. Each set holds six statements: a plain page, a count, and four pages
 * anchored on a sort key. Every public getter reads the "filter" value from its JSON params and
 * calls setFilterAndCurrentQuery, which picks the set and derives the LIKE patterns. The getter
 * then writes the key and patterns into the chosen statement's parameter array and returns that
 * statement. The chosen set and patterns stay in fields between calls and are recomputed only when
 * the filter differs from the stored one.
 */
package com.belraria.messaging.services;

import com.belraria.messaging.data.ContactChatThread;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindQueryHelper;
import com.belraria.oasis.activerecord.SqlFindString;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Each SqlFindQueryHelper getter returns one of the prebuilt statement objects. Repeated calls
 * with the same kind of filter therefore get back the same instance, with its parameters written
 * again.
 */
public class BuddyListQueryHelper implements SqlFindQueryHelper {
	/**
	 * Holds the six statements for one kind of filter. The fields stay null until a subclass's
	 * setupQueries assigns all six of them.
	 */
	private static abstract class QuerySet {
		/**
		 * Must run once before any getter reads the fields; setupStatements calls it on each set
		 * right after creating it.
		 */
		abstract void setupQueries();

		/**
		 * Page in ascending sortKeyIntl order with no anchor; its last two placeholders are LIMIT
		 * and OFFSET.
		 */
		SqlFindBase simpleQuery;
		/**
		 * Counts rows for the same filter with no LIMIT or OFFSET, so its parameter array holds
		 * only the filter patterns.
		 */
		SqlFindBase countQuery;
		/**
		 * Rows whose sortKeyIntl is strictly below the key, nearest first (descending), so the
		 * anchor row itself is left out.
		 */
		SqlFindBase scrollUpQuery;
		/**
		 * Rows whose sortKeyIntl is strictly above the key, in ascending order; the anchor row is
		 * left out here too.
		 */
		SqlFindBase scrollDownQuery;
		/**
		 * Rows from the key upward, inclusive and ascending, so a page can begin on the anchor row
		 * itself.
		 */
		SqlFindBase sameTopQuery;
		/**
		 * Rows from the key downward, inclusive and descending, so a page can end on the anchor
		 * row.
		 */
		SqlFindBase sameEndQuery;
	}

	/**
	 * Used for an empty or whitespace-only filter, so only the isGroupCollapsed and includeInQuery
	 * conditions narrow the rows.
	 */
	private static class EmptyFilterQuerySet extends QuerySet {
		@Override
		void setupQueries() {
			// simple
			this.simpleQuery = new SqlFindString();
			// The subquery filters, sorts and pages the J2 join-table rows, and the inner join
			// then attaches the contact columns from J1. LIMIT and OFFSET therefore count J2 rows,
			// not joined rows. groupId, groupName and sortKey come from the J2 row; every other
			// column comes from J1.
			this.simpleQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Two slots, for the LIMIT and OFFSET placeholders in that order; this set has no
			// filter patterns, so the getter writes nothing here.
			this.simpleQuery.setParams(new Object[2]);

			// count
			this.countQuery = new SqlFindString();
			// The subquery selects only belongs_id because the count needs nothing but the join
			// key.
			this.countQuery.setCountStatement(
					"SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT belongs_id FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1" +
					") AS J2 on J1.id = J2.belongs_id");
			// Zero placeholders, so the count getter's copy loop runs no times for this set.
			this.countQuery.setParams(new Object[0]);

			// scrollUp
			this.scrollUpQuery = new SqlFindString();
			// The sortKeyIntl comparison is the first placeholder in the statement, which is why
			// every keyed getter writes the key at index 0.
			this.scrollUpQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl < ? " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Three slots: key, LIMIT, OFFSET. The getter writes only index 0 for this set.
			this.scrollUpQuery.setParams(new Object[3]);

			// scrollDown
			this.scrollDownQuery = new SqlFindString();
			// Same as scrollUp but with the comparison and ordering reversed, giving the rows just
			// after the key.
			this.scrollDownQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl > ? " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.scrollDownQuery.setParams(new Object[3]);

			// sameTop
			this.sameTopQuery = new SqlFindString();
			// The >= comparison keeps the anchor row, unlike scrollDown's strict >.
			this.sameTopQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl >= ? " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameTopQuery.setParams(new Object[3]);

			// sameEnd
			this.sameEndQuery = new SqlFindString();
			// The <= comparison with descending order keeps the anchor row, unlike scrollUp's
			// strict <.
			this.sameEndQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl <= ? " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameEndQuery.setParams(new Object[3]);
		}
	}

	/**
	 * Used for a one-character filter: adds a single firstName prefix test, so "a" matches first
	 * names starting with a, and lastName is not tested.
	 */
	private static class SingleCharFilterQuerySet extends QuerySet {
		@Override
		void setupQueries() {
			// simple
			this.simpleQuery = new SqlFindString();
			this.simpleQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND firstName LIKE ? " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Three slots: the pattern at index 0, then LIMIT and OFFSET.
			this.simpleQuery.setParams(new Object[3]);

			// count
			this.countQuery = new SqlFindString();
			this.countQuery.setCountStatement(
					"SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"select belongs_id from " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"where isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND firstName LIKE ?" +
					") AS J2 on J1.id = J2.belongs_id");
			// One slot, which takes the single prefix pattern.
			this.countQuery.setParams(new Object[1]);

			// scrollUp
			this.scrollUpQuery = new SqlFindString();
			// The key placeholder comes before the LIKE placeholder, so the key goes to index 0
			// and the pattern to index 1.
			this.scrollUpQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl < ? " +
						"AND firstName LIKE ? " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Four slots: key, pattern, LIMIT, OFFSET.
			this.scrollUpQuery.setParams(new Object[4]);

			// scrollDown
			this.scrollDownQuery = new SqlFindString();
			this.scrollDownQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl > ? " +
						"AND firstName LIKE ? " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.scrollDownQuery.setParams(new Object[4]);

			// sameTop
			this.sameTopQuery = new SqlFindString();
			this.sameTopQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl >= ? " +
						"AND firstName LIKE ? " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameTopQuery.setParams(new Object[4]);

			// sameEnd
			this.sameEndQuery = new SqlFindString();
			this.sameEndQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl <= ? " +
						"AND firstName LIKE ? " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameEndQuery.setParams(new Object[4]);
		}
	}

	/**
	 * Used for a filter of two or more characters that is not all whitespace. A row matches when
	 * firstName or lastName starts with the whole trimmed text. It also matches when firstName
	 * starts with the first part and lastName with the second part, split as in
	 * setFilterAndCurrentQuery.
	 */
	private static class MultiCharFilterQuerySet extends QuerySet {
		@Override
		void setupQueries() {
			// simple
			this.simpleQuery = new SqlFindString();
			this.simpleQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Six slots: the four LIKE patterns at indices 0 to 3, in the order their placeholders
			// appear, then LIMIT and OFFSET.
			this.simpleQuery.setParams(new Object[6]);

			// count
			this.countQuery = new SqlFindString();
			this.countQuery.setCountStatement(
					"SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"select belongs_id from " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"where isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?))" +
					") AS J2 on J1.id = J2.belongs_id");
			// Exactly the four patterns, with no paging slots.
			this.countQuery.setParams(new Object[4]);

			// scrollUp
			this.scrollUpQuery = new SqlFindString();
			// Slot layout: the key at 0, the four patterns at 1 to 4, and LIMIT and OFFSET at 5
			// and 6.
			this.scrollUpQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl < ? " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			// Seven slots, matching the layout above.
			this.scrollUpQuery.setParams(new Object[7]);

			// scrollDown
			this.scrollDownQuery = new SqlFindString();
			this.scrollDownQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl > ? " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.scrollDownQuery.setParams(new Object[7]);

			// sameTop
			this.sameTopQuery = new SqlFindString();
			this.sameTopQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl >= ? " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
						"ORDER BY sortKeyIntl ASC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameTopQuery.setParams(new Object[7]);

			// sameEnd
			this.sameEndQuery = new SqlFindString();
			this.sameEndQuery.setFindStatement(
					"SELECT J1.id AS chatId, " +
					"J1.name AS chatName, " +
					"J1.availability AS availability, " +
					"J1.firstName AS firstName, " +
					"J1.lastName AS lastName, " +
					"J1.flags AS flags, " +
					"J1.customMessage AS customMessage, " +
					"J1.pictureLocation AS pictureLocation, " +
					"J1.imAvatarLocation AS imAvatarLocation, " +
					"J1.unreadCount AS unreadCount, " +
					"J1.chatAddress AS chatAddress, " +
					"J2.has_id as groupId, " +
					"J2.groupNameLowerCase AS groupName, " +
					"J2.sortKeyIntl AS sortKey FROM " +
					"com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN " +
					"(" +
						"SELECT * FROM " +
						"com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread " +
						"WHERE isGroupCollapsed = 0 " +
						"AND includeInQuery = 1 " +
						"AND sortKeyIntl <= ? " +
						"AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
						"ORDER BY sortKeyIntl DESC " +
						"LIMIT ? OFFSET ?" +
					") AS J2 ON J1.id = J2.belongs_id"
					);
			this.sameEndQuery.setParams(new Object[7]);
		}
	}

	/**
	 * Each of these three sets is created once in setupStatements and is not replaced afterwards;
	 * currentQueries points at one of them.
	 */
	EmptyFilterQuerySet emptyFilterQueries = null;
	SingleCharFilterQuerySet singleCharFilterQueries = null;
	MultiCharFilterQuerySet multiCharFilterQueries = null;
	/**
	 * Null until the first getter call runs setFilterAndCurrentQuery; every getter reads it only
	 * after that call.
	 */
	QuerySet currentQueries = null;

	/**
	 * The filter last applied, stored trimmed in the multi-character case. Its null starting value
	 * makes the first call choose a set.
	 */
	String currentFilter = null;
	/**
	 * Patterns copied into statement parameters in placeholder order; it holds 0, 1 or 4 entries
	 * depending on the chosen set.
	 */
	String[] currentFilterParams = new String[0];

	/**
	 * setupStatements fills this with ContactChatThread.class as its one entry.
	 */
	List<Class<? extends ActiveRecordBase>> classesToObserve = null;

	/**
	 * All three query sets are built up front, so a later filter change only switches which set is
	 * used.
	 */
	public BuddyListQueryHelper() {
		setupStatements();
	}

	/**
	 * Chooses the query set and derives the LIKE patterns from the filter. It does nothing when
	 * the filter equals the one stored by the previous call.
	 */
	private void setFilterAndCurrentQuery(String filter) {
		// A null stored filter, as before the first call, always enters the block. The
		// multi-character branch stores the trimmed text, so a filter with surrounding spaces
		// never equals the stored value. Such a filter is worked out again on each call, with the
		// same result.
		if(this.currentFilter == null || !filter.equals(this.currentFilter)) {
			// The length checks run before the whitespace check, so the trim test below is reached
			// only by filters of two or more characters.
			if(filter.length() == 0) {
				this.currentQueries = this.emptyFilterQueries;
				this.currentFilterParams = new String[0];
			}
			else if(filter.length() == 1){
				this.currentQueries = this.singleCharFilterQueries;
				this.currentFilterParams = new String[1];
				// Prefix pattern: "a" becomes "a%".
				this.currentFilterParams[0] = filter + "%";
			}
			else if(filter.trim().length() == 0) {
				// a filter of only whitespace is treated as an empty filter
				this.currentQueries = this.emptyFilterQueries;
				// An empty pattern array means the getters copy nothing and write only key and
				// paging values.
				this.currentFilterParams = new String[0];
			}
			else {
				// Trimming keeps leading and trailing spaces out of the patterns: "  ann  "
				// becomes "ann".
				filter = filter.trim();
				this.currentQueries = this.multiCharFilterQueries;
				this.currentFilterParams = new String[4];
				// Patterns 0 and 1 test the whole text as a prefix of firstName and then of
				// lastName, matching the placeholder order in the multi-character statements.
				this.currentFilterParams[0] = filter + "%";
				this.currentFilterParams[1] = filter + "%";

				// After trimming, any space found lies strictly inside the text, so both
				// substrings below are non-empty.
				int index = filter.indexOf(' ');
				if(index > -1) {
					// Splits at the first space only: "ann le" gives "ann%" and "le%", while "a b
					// c" gives "a%" and "b c%".
					this.currentFilterParams[2] = filter.substring(0, index) + "%";
					this.currentFilterParams[3] = filter.substring(index+1, filter.length()) + "%";
				}
				else {
					// With no space, the first character becomes the first-name prefix and the
					// rest the last-name prefix: "jsm" gives "j%" and "sm%".
					this.currentFilterParams[2] = filter.substring(0, 1) + "%";
					this.currentFilterParams[3] = filter.substring(1, filter.length()) + "%";
				}
			}
			// Stores the trimmed text in the multi-character case and the text as passed in every
			// other case.
			this.currentFilter = filter;
		}
	}

	/**
	 * The count statement has no key or paging placeholders, so the patterns go straight into
	 * slots 0 onward.
	 */
	@Override
	public SqlFindBase getCountStatement(JSONObject params) {
		// optString returns "" when the key is absent, which selects the empty-filter set.
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		// For each set, this array's length equals the pattern count (0, 1 or 4), so the loop
		// below fills it exactly.
		Object[] queryParams = this.currentQueries.countQuery.getParams();

		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[i] = this.currentFilterParams[i];
		}
		return this.currentQueries.countQuery;
	}

	/**
	 * Anchored page from the key upward, inclusive, using the sameTop statement of the chosen set.
	 */
	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key) {
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		Object[] queryParams = this.currentQueries.sameTopQuery.getParams();
		// The key goes first because the sortKeyIntl comparison precedes the LIKE placeholders in
		// the statement.
		queryParams[0] = key;

		// j starts at 1 so the patterns follow the key; in the multi-character set they fill slots
		// 1 to 4, and slots 5 and 6 are not written.
		int j = 1;
		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[j++] = this.currentFilterParams[i];
		}
		return this.currentQueries.sameTopQuery;
	}

	/**
	 * Anchored page from the key downward, inclusive and descending, using the sameEnd statement.
	 */
	@Override
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key) {
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		Object[] queryParams = this.currentQueries.sameEndQuery.getParams();
		// Key at index 0, for the same placeholder-order reason as in the other keyed getters.
		queryParams[0] = key;

		int j = 1;
		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[j++] = this.currentFilterParams[i];
		}
		return this.currentQueries.sameEndQuery;
	}

	/**
	 * Rows strictly after the key, ascending; the anchor row is not repeated.
	 */
	@Override
	public SqlFindBase getKeyedScrollDownFindStatement(JSONObject params, Object key) {
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		Object[] queryParams = this.currentQueries.scrollDownQuery.getParams();
		// The key fills the strict > placeholder at index 0.
		queryParams[0] = key;

		int j = 1;
		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[j++] = this.currentFilterParams[i];
		}
		return this.currentQueries.scrollDownQuery;
	}

	/**
	 * Rows strictly before the key, nearest first; the anchor row is not repeated.
	 */
	@Override
	public SqlFindBase getKeyedScrollUpFindStatement(JSONObject params, Object key) {
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		Object[] queryParams = this.currentQueries.scrollUpQuery.getParams();
		// The key fills the strict < placeholder at index 0.
		queryParams[0] = key;

		int j = 1;
		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[j++] = this.currentFilterParams[i];
		}
		return this.currentQueries.scrollUpQuery;
	}

	/**
	 * Unanchored page: patterns start at index 0 and the LIMIT and OFFSET slots follow them. The
	 * paging slots are 0 and 1 for the empty set, 1 and 2 for the single-character set, and 4 and
	 * 5 for the multi-character set.
	 */
	@Override
	public SqlFindBase getSimpleFindStatement(JSONObject params) {
		String filter = params.optString("filter", "");
		setFilterAndCurrentQuery(filter);

		Object[] queryParams = this.currentQueries.simpleQuery.getParams();

		// The loop writes only the pattern slots and leaves the paging slots as they are.
		for(int i=0; i<this.currentFilterParams.length; i++) {
			queryParams[i] = this.currentFilterParams[i];
		}

		return this.currentQueries.simpleQuery;
	}

	/**
	 * Called only from the constructor. It calls setupQueries on each set right after creating it,
	 * so no set is left with null statements.
	 */
	private void setupStatements() {
		this.classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		this.classesToObserve.add(ContactChatThread.class);

		this.emptyFilterQueries = new EmptyFilterQuerySet();
		this.emptyFilterQueries.setupQueries();
		this.singleCharFilterQueries = new SingleCharFilterQuerySet();
		this.singleCharFilterQueries.setupQueries();
		this.multiCharFilterQueries = new MultiCharFilterQuerySet();
		this.multiCharFilterQueries.setupQueries();
	}

}
