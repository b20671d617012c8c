/*
 * Builds and hands out the parameterized SQL that pages through contacts joined with their group
 * membership rows, ordered by sortKeyIntl and narrowed by a typed name filter. The constructor
 * prepares three query sets once, one per filter shape. Each set holds a count, a plain paged find
 * and four keyed finds that step before or after a given sort key. Every public getter reads
 * "filter" from its JSON parameters and lets setFilterAndCurrentQuery pick the matching set and
 * derive LIKE patterns. It then copies the key and those patterns into the front of the chosen
 * statement's parameter array and returns that statement. The chosen set and patterns stay in
 * fields between calls, so a repeated filter skips the rebuild, and every call returns one of the
 * same few statement objects.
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
 * The getters write only the leading parameter slots, the key and the filter patterns; the
 * trailing LIMIT and OFFSET slots of each array are not written anywhere in this class.
 */
public class BuddyListQueryHelper implements SqlFindQueryHelper {

    /**
     * Groups the six statements that share one filter shape. The fields stay null until a
     * subclass's setupQueries runs.
     */
    private static abstract class QuerySet {
        /**
         * First page of the ordering: join rows sorted ascending by sortKeyIntl, cut by LIMIT and
         * OFFSET.
         */
        SqlFindBase simpleQuery;
        /**
         * Number of matching rows, with no paging placeholders.
         */
        SqlFindBase countQuery;
        /**
         * Rows strictly before the key (sortKeyIntl < key), in descending order, so the nearest
         * earlier row comes first.
         */
        SqlFindBase scrollUpQuery;
        /**
         * Rows strictly after the key, in ascending order.
         */
        SqlFindBase scrollDownQuery;
        /**
         * Like scrollDownQuery but with >=, so a page can start at the key row itself.
         */
        SqlFindBase sameTopQuery;
        /**
         * Mirror of sameTopQuery: rows at or before the key (<=), descending.
         */
        SqlFindBase sameEndQuery;

        abstract void setupQueries();
    }

    /**
     * Has no name condition, so the only placeholders are the key, for keyed statements, plus
     * LIMIT and OFFSET. That gives arrays of 2, 0 and 3 slots.
     */
    private static class EmptyFilterQuerySet extends QuerySet {
        @Override
        void setupQueries() {
            simpleQuery = new SqlFindString();
            // Paging runs inside the subquery on the join-table rows, which carry the group fields
            // and sortKeyIntl. Those rows are then joined to ContactChatThread on belongs_id. Only
            // rows with isGroupCollapsed = 0 and includeInQuery = 1 qualify.
            simpleQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            // Two slots, LIMIT then OFFSET; getSimpleFindStatement writes nothing into them
            // because currentFilterParams is empty for this set.
            simpleQuery.setParams(new Object[2]);

            countQuery = new SqlFindString();
            // The subquery needs only belongs_id because the rows are just counted.
            countQuery.setCountStatement("SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT belongs_id FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1) AS J2 on J1.id = J2.belongs_id");
            countQuery.setParams(new Object[0]);

            scrollUpQuery = new SqlFindString();
            // Three slots in placeholder order: key, LIMIT, OFFSET.
            scrollUpQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl < ? ORDER BY sortKeyIntl DESC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            scrollUpQuery.setParams(new Object[3]);

            scrollDownQuery = new SqlFindString();
            scrollDownQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl > ? ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            scrollDownQuery.setParams(new Object[3]);

            sameTopQuery = new SqlFindString();
            sameTopQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl >= ? ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            sameTopQuery.setParams(new Object[3]);

            sameEndQuery = new SqlFindString();
            sameEndQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl <= ? ORDER BY sortKeyIntl DESC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            sameEndQuery.setParams(new Object[3]);
        }
    }

    /**
     * Uses numbered placeholders so one pattern binds to both the firstName and lastName LIKE. The
     * pattern is ?1 in the unkeyed statements and ?2 in the keyed ones, where ?1 is the key.
     */
    private static class SingleCharFilterQuerySet extends QuerySet {
        @Override
        void setupQueries() {
            simpleQuery = new SqlFindString();
            // The LIKE conditions sit in the subquery, so they test the join table's own firstName
            // and lastName columns, not those of J1.
            simpleQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND (firstName LIKE ?1 OR lastName LIKE ?1) ORDER BY sortKeyIntl ASC LIMIT ?2 OFFSET ?3) AS J2 ON J1.id = J2.belongs_id");
            // Three slots: pattern, LIMIT, OFFSET.
            simpleQuery.setParams(new Object[3]);

            countQuery = new SqlFindString();
            countQuery.setCountStatement("SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (select belongs_id from com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread where isGroupCollapsed = 0 AND includeInQuery = 1 AND (firstName LIKE ?1 OR lastName LIKE ?1)) AS J2 on J1.id = J2.belongs_id");
            // One slot, the pattern.
            countQuery.setParams(new Object[1]);

            scrollUpQuery = new SqlFindString();
            scrollUpQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl < ?1 AND (firstName LIKE ?2 OR lastName LIKE ?2) ORDER BY sortKeyIntl DESC LIMIT ?3 OFFSET ?4) AS J2 ON J1.id = J2.belongs_id");
            // Four slots: key, pattern, LIMIT, OFFSET; the same layout holds for the other keyed
            // statements of this set.
            scrollUpQuery.setParams(new Object[4]);

            scrollDownQuery = new SqlFindString();
            scrollDownQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl > ?1 AND (firstName LIKE ?2 OR lastName LIKE ?2) ORDER BY sortKeyIntl ASC LIMIT ?3 OFFSET ?4) AS J2 ON J1.id = J2.belongs_id");
            scrollDownQuery.setParams(new Object[4]);

            sameTopQuery = new SqlFindString();
            sameTopQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl >= ?1 AND (firstName LIKE ?2 OR lastName LIKE ?2) ORDER BY sortKeyIntl ASC LIMIT ?3 OFFSET ?4) AS J2 ON J1.id = J2.belongs_id");
            sameTopQuery.setParams(new Object[4]);

            sameEndQuery = new SqlFindString();
            sameEndQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl <= ?1 AND (firstName LIKE ?2 OR lastName LIKE ?2) ORDER BY sortKeyIntl DESC LIMIT ?3 OFFSET ?4) AS J2 ON J1.id = J2.belongs_id");
            sameEndQuery.setParams(new Object[4]);
        }
    }

    /**
     * Uses plain positional placeholders, so the whole-filter prefix must be supplied twice, once
     * per name column. A split pair follows, which must match together: a first-name part AND a
     * last-name part.
     */
    private static class MultiCharFilterQuerySet extends QuerySet {
        @Override
        void setupQueries() {
            simpleQuery = new SqlFindString();
            simpleQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            // Six slots: four patterns, then LIMIT and OFFSET.
            simpleQuery.setParams(new Object[6]);

            countQuery = new SqlFindString();
            countQuery.setCountStatement("SELECT count(*) from com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (select belongs_id from com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread where isGroupCollapsed = 0 AND includeInQuery = 1 AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?))) AS J2 on J1.id = J2.belongs_id");
            // Four slots, the patterns only.
            countQuery.setParams(new Object[4]);

            scrollUpQuery = new SqlFindString();
            scrollUpQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl < ? AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) ORDER BY sortKeyIntl DESC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            // Seven slots: key, four patterns, LIMIT, OFFSET.
            scrollUpQuery.setParams(new Object[7]);

            scrollDownQuery = new SqlFindString();
            scrollDownQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl > ? AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            scrollDownQuery.setParams(new Object[7]);

            sameTopQuery = new SqlFindString();
            sameTopQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl >= ? AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) ORDER BY sortKeyIntl ASC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            sameTopQuery.setParams(new Object[7]);

            sameEndQuery = new SqlFindString();
            sameEndQuery.setFindStatement("SELECT J1.id AS chatId, J1.name AS chatName, J1.availability AS availability, J1.firstName AS firstName, J1.lastName AS lastName, J1.flags AS flags, J1.customMessage AS customMessage, J1.pictureLocation AS pictureLocation, J1.imAvatarLocation AS imAvatarLocation, J1.unreadCount AS unreadCount, J1.chatAddress AS chatAddress, J2.has_id as groupId, J2.groupNameLowerCase AS groupName, J2.sortKeyIntl AS sortKey FROM com_belraria_messaging_data_ContactChatThread AS J1 INNER JOIN (SELECT * FROM com_belraria_messaging_data_IMGroup_com_belraria_messaging_data_ChatThread_IMGroup_HABTM_ContactChatThread WHERE isGroupCollapsed = 0 AND includeInQuery = 1 AND sortKeyIntl <= ? AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) ORDER BY sortKeyIntl DESC LIMIT ? OFFSET ?) AS J2 ON J1.id = J2.belongs_id");
            sameEndQuery.setParams(new Object[7]);
        }
    }


    /**
     * Built once in setupStatements and reused for every call; setFilterAndCurrentQuery only
     * switches which one is current.
     */
    EmptyFilterQuerySet emptyFilterQueries = null;
    SingleCharFilterQuerySet singleCharFilterQueries = null;
    MultiCharFilterQuerySet multiCharFilterQueries = null;

    /**
     * Set chosen for the last filter applied. It is null until the first getter call, which always
     * assigns it because currentFilter also starts null.
     */
    QuerySet currentQueries = null;
    /**
     * Last filter applied, stored trimmed for multi-character filters. A padded repeat such as "ab
     * " therefore compares unequal and rebuilds the same patterns.
     */
    String currentFilter = null;
    /**
     * LIKE patterns for currentQueries in placeholder order; the length is 0, 1 or 4, matching the
     * filter slots of that set.
     */
    String[] currentFilterParams = new String[0];

    /**
     * Record classes tied to these results; setupStatements fills it with ContactChatThread alone.
     */
    List<Class<? extends ActiveRecordBase>> classesToObserve = null;

    /**
     * Every statement exists after construction, so any getter can be the first call.
     */
    public BuddyListQueryHelper() {
        setupStatements();
    }

    /**
     * Chooses the query set by filter length and builds prefix patterns, doing nothing when the
     * filter equals the last one applied. newFilter must not be null, because both equals and
     * length are called on it.
     */
    private void setFilterAndCurrentQuery(String newFilter) {
        if(currentFilter == null || !newFilter.equals(currentFilter)) {
            // An empty filter matches every row, so no patterns are needed.
            if(newFilter.length() == 0) {
                currentQueries = emptyFilterQueries;
                currentFilterParams = new String[0];
            } else if(newFilter.length() == 1) {
                // A filter of "a" becomes the single pattern "a%", a prefix match on either name.
                // A lone space also lands here, because the whitespace check below is only reached
                // for lengths of two or more.
                currentQueries = singleCharFilterQueries;
                currentFilterParams = new String[1];
                currentFilterParams[0] = newFilter+"%";
            } else if(newFilter.trim().length() == 0) {
                // a filter of only whitespace is treated as an empty filter
                currentQueries = emptyFilterQueries;
                currentFilterParams = new String[0];
            } else {
                // Trimming first stops a leading space from being taken as the name split below.
                newFilter = newFilter.trim();
                currentQueries = multiCharFilterQueries;
                currentFilterParams = new String[4];
                // The whole filter is a prefix of either name, so "john smith" yields "john
                // smith%" in both slots.
                currentFilterParams[0] = newFilter+"%";
                currentFilterParams[1] = newFilter+"%";

                // Only the first space splits. "john smith" gives "john%" for firstName and
                // "smith%" for lastName. "mary ann lee" gives "mary%" and "ann lee%".
                int indexOf = newFilter.indexOf(' ');
                if(indexOf > -1) {
                    currentFilterParams[2] = newFilter.substring(0,indexOf) + "%";
                    currentFilterParams[3] = newFilter.substring(indexOf + 1, newFilter.length()) + "%";
                } else {
                    // With no space, the first character is read as a first-name initial. "jsmith"
                    // yields "j%" and "smith%", matching a first name starting with j and a last
                    // name starting with smith.
                    currentFilterParams[2] = newFilter.substring(0,1) + "%";
                    currentFilterParams[3] = newFilter.substring(1, newFilter.length()) + "%";
                }
            }

            // Recorded only when the filter changed, after any trim.
            currentFilter = newFilter;
        }
    }

    /**
     * Copies the patterns into slots 0 onward; each count statement has exactly that many slots,
     * so its whole array is filled.
     */
    public SqlFindBase getCountStatement(JSONObject parameters) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        // Read after setFilterAndCurrentQuery, so the array comes from the set that matches this
        // filter.
        Object [] params = currentQueries.countQuery.getParams();
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[i] = currentFilterParams[i];
        }
        return currentQueries.countQuery;
    }

    /**
     * Works on sameTopQuery: rows at or after key, ascending. The key goes in slot 0 because its
     * placeholder comes first in every keyed statement, and the patterns follow from slot 1. With
     * a multi-character filter, slots 0 to 4 are filled and slots 5 and 6 are left as they are.
     */
    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject parameters, Object key) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        Object [] params = currentQueries.sameTopQuery.getParams();
        int j = 0;
        params[j++] = key;
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[j++] = currentFilterParams[i];
        }
        return currentQueries.sameTopQuery;
    }

    /**
     * Fills sameEndQuery the same way: rows at or before key, descending, so the first row
     * returned is the closest one not after the key.
     */
    public SqlFindBase getKeyedSameEndFindStatement(JSONObject parameters, Object key) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        Object [] params = currentQueries.sameEndQuery.getParams();
        int j = 0;
        params[j++] = key;
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[j++] = currentFilterParams[i];
        }
        return currentQueries.sameEndQuery;
    }

    /**
     * Strictly after key, so the row holding the key itself is left out. This lets a caller pass
     * the last row it has and get only new rows.
     */
    public SqlFindBase getKeyedScrollDownFindStatement(JSONObject parameters, Object key) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        Object [] params = currentQueries.scrollDownQuery.getParams();
        int j = 0;
        params[j++] = key;
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[j++] = currentFilterParams[i];
        }
        return currentQueries.scrollDownQuery;
    }

    /**
     * Strictly before key and descending, so rows arrive in reverse of the list order; the row
     * nearest the key comes first.
     */
    public SqlFindBase getKeyedScrollUpFindStatement(JSONObject parameters, Object key) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        Object [] params = currentQueries.scrollUpQuery.getParams();
        int j = 0;
        params[j++] = key;
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[j++] = currentFilterParams[i];
        }
        return currentQueries.scrollUpQuery;
    }

    /**
     * Patterns go in slots 0 onward, ahead of LIMIT and OFFSET. For the empty filter nothing is
     * written at all.
     */
    public SqlFindBase getSimpleFindStatement(JSONObject parameters) {
        String newFilter = parameters.optString("filter", "");
        setFilterAndCurrentQuery(newFilter);
        Object [] params = currentQueries.simpleQuery.getParams();
        for(int i = 0; i < currentFilterParams.length; i++) {
            params[i] = currentFilterParams[i];
        }
        return currentQueries.simpleQuery;
    }

    /**
     * Each set must have setupQueries called before use, since its statement fields are null until
     * then.
     */
    private void setupStatements() {
        classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
        classesToObserve.add(ContactChatThread.class);

        // Built first, and selected again whenever the filter is empty or only whitespace.
        emptyFilterQueries = new EmptyFilterQuerySet();
        emptyFilterQueries.setupQueries();

        // Selected for any filter one character long, including a single space.
        singleCharFilterQueries = new SingleCharFilterQuerySet();
        singleCharFilterQueries.setupQueries();

        // Selected for filters of two or more characters with some non-space content.
        multiCharFilterQueries = new MultiCharFilterQuerySet();
        multiCharFilterQueries.setupQueries();
    }
}
