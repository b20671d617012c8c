/*
 * Builds the SQL that lists contact chat threads newest first by chatTimeStamp, optionally
 * narrowed by a name filter read from the "filter" entry of the request JSON. Three query sets are
 * prepared at construction: one for no filter, one matching a single character against firstName,
 * and one matching longer text against first and last names. Each getter first runs
 * setFilterAndCurrentQuery, which picks the set and its LIKE patterns only when the filter has
 * changed. The getter then copies those patterns into the chosen statement's shared parameter
 * array and returns that statement.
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

public class HistoryViewQueryHelper implements SqlFindQueryHelper {
    
    /**
     * Holds the simple, count, same-top and same-end statements of one filter mode; the fields
     * stay null until setupQueries runs.
     */
    private abstract static class QuerySet {
        SqlFindBase simpleQuery;
        SqlFindBase countQuery;
        SqlFindBase sameTopQuery;
        SqlFindBase sameEndQuery;
        
        abstract void setupQueries();
    }
    
    private static class EmptyFilterQuerySet extends QuerySet {
        @Override
        void setupQueries() {            
            // default query - sorted by the contact's last activity
            simpleQuery = new SqlFindString();
            // The empty-filter queries also drop rows that have bit 134217728 set in flags. The
            // filtered sets below do not test that bit.
            simpleQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND (flags & 134217728) = 0 AND chatTimeStamp > 0 "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            // Slots 0 and 1 are LIMIT and OFFSET. With no filter patterns, the getters write
            // nothing into them.
            simpleQuery.setParams(new Object[2]);

            countQuery = new SqlFindString();
            countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND (flags & 134217728) = 0 AND chatTimeStamp > 0");
            // No slots, so getCountStatement copies nothing when the filter is empty.
            countQuery.setParams(new Object[0]);
            
            sameTopQuery = new SqlFindString();
            // Rows at or older than the key timestamp come back newest first, so the keyed row
            // heads the page.
            sameTopQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND (flags & 134217728) = 0 " 
                    + "AND chatTimeStamp > 0 AND chatTimeStamp <= ? "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            sameTopQuery.setParams(new Object[3]);
            
            sameEndQuery = new SqlFindString();
            // Rows at or newer than the key come back in ascending order, so the page runs upward
            // from the keyed row.
            sameEndQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND (flags & 134217728) = 0 "
                    + "AND chatTimeStamp >= ? "
                    + "ORDER BY chatTimeStamp ASC LIMIT ? OFFSET ?");
            sameEndQuery.setParams(new Object[3]);
        }
    }
    
    private static class SingleCharFilterQuerySet extends QuerySet {        
        void setupQueries() {
            // simple query - sorted by contact's last activity, filtered by firstname
            simpleQuery = new SqlFindString();
            // Slot 0 is the firstName pattern, followed by LIMIT and OFFSET; for example, filter
            // "j" gives "j%".
            simpleQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 "
                    + "AND firstName LIKE ? "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            simpleQuery.setParams(new Object[3]);

            // count query
            countQuery = new SqlFindString();
            countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 "
                    + "AND firstName LIKE ?");
            countQuery.setParams(new Object[1]);

            // same top query - get the rows above the given row's sort key (inclusive)   
            sameTopQuery = new SqlFindString();
            // Slots follow the placeholders: key, firstName pattern, LIMIT, OFFSET. The getters
            // write only the first two.
            sameTopQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 AND chatTimeStamp <= ? "
                    + "AND firstName LIKE ? "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            sameTopQuery.setParams(new Object[4]);

            // same end query - get the rows below the given row's sort key (inclusive)            
            sameEndQuery = new SqlFindString();
            sameEndQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp >= ? "
                    + "AND firstName LIKE ? "
                    + "ORDER BY chatTimeStamp ASC LIMIT ? OFFSET ?");
            sameEndQuery.setParams(new Object[4]);
        }
    }

    private static class MultiCharFilterQuerySet extends QuerySet {
        void setupQueries() {
            // simple query - return results sorted by chatTimeStamp, filtered by firstname/lastname
            simpleQuery = new SqlFindString();
            // The four pattern slots come first: filter% for firstName, filter% for lastName, then
            // the first-name and last-name parts produced by the split in
            // setFilterAndCurrentQuery.
            simpleQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 "
                    + "AND (firstName LIKE ? OR lastName LIKE ? "
                    + "OR (firstName LIKE ? AND lastName LIKE ?)) "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            simpleQuery.setParams(new Object[6]);

            // count query
            countQuery = new SqlFindString();
            countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 "
                    + "AND (firstName LIKE ? OR lastName LIKE ? "
                    + "OR (firstName LIKE ? AND lastName LIKE ?))");
            countQuery.setParams(new Object[4]);
            
            // same top query - get the rows above the given row's sort key (inclusive)   
            sameTopQuery = new SqlFindString();
            // Seven slots: the key, the four name patterns, then LIMIT and OFFSET.
            sameTopQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp > 0 AND chatTimeStamp <= ? "
                    + "AND (firstName LIKE ? OR lastName LIKE ? "
                    + "OR (firstName LIKE ? AND lastName LIKE ?)) "
                    + "ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
            sameTopQuery.setParams(new Object[7]);

            // same end query - get the rows below the given row's sort key (inclusive)        
            sameEndQuery = new SqlFindString();
            sameEndQuery.setFindStatement("SELECT "
                    + "id, name, availability, firstName, lastName, flags, "
                    + "summary, pictureLocation, imAvatarLocation, unreadCount, "
                    + "chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " 
                    + "FROM com_belraria_messaging_data_ContactChatThread "
                    // filter out the details only contacts with chatTimeSTamps of 0
                    + "WHERE totalCount > 0 AND chatTimeStamp >= ? "
                    + "AND (firstName LIKE ? OR lastName LIKE ? "
                    + "OR (firstName LIKE ? AND lastName LIKE ?)) "
                    + "ORDER BY chatTimeStamp ASC LIMIT ? OFFSET ?");
            sameEndQuery.setParams(new Object[7]);
            
        }
    }
    
    /**
     * Each set is built once in setupStatements. After the first getter call, currentQueries
     * points at one of these three.
     */
    EmptyFilterQuerySet emptyFilterQueries = null;
    SingleCharFilterQuerySet singleCharFilterQueries = null;
    MultiCharFilterQuerySet multiCharFilterQueries = null;

    QuerySet currentQueries = null;
    /**
     * The last filter applied. It is null until the first getter call, which forces the first
     * selection, and holds the trimmed text for multi-character filters.
     */
    String currentFilter = null;
    /**
     * LIKE patterns for the current filter, copied in order into the statement parameters. Its
     * length is 0, 1 or 4, matching the pattern slots of the chosen set.
     */
    String[] currentFilterParams = new String[0];
    
    List<Class<? extends ActiveRecordBase>> classesToObserve = null;
    
    /**
     * Handles setting the current filter string on the contact thread list. We only reset the filter when what we have
     * stored is different.
     */
    private void setFilterAndCurrentQuery(String filter) {
        // An unchanged filter keeps the current set and patterns; any other text recomputes both.
        if( currentFilter == null || !filter.equals(currentFilter) ) {
            
            if (filter.length() == 0) {
                // set up the current query object with the empty filter queries
                currentQueries = emptyFilterQueries;
                currentFilterParams = new String[0];
            } else if (filter.length() == 1) {
                currentQueries = singleCharFilterQueries;
                currentFilterParams = new String[1];
                currentFilterParams[0] = filter + "%";
            } else if (filter.trim().length() == 0) {
                // a filter of only whitespace is treated as an empty filter
                currentQueries = emptyFilterQueries;
                currentFilterParams = new String[0];
            } else {
                // trim the filter to remove any trailing whitespace that could creep in from client code
                filter = filter.trim();

                currentQueries = multiCharFilterQueries; 
                currentFilterParams = new String[4];

                currentFilterParams[0] = filter +"%";
                currentFilterParams[1] = filter +"%";

                // split into first and last name parts at the first space;
                // without a space, split after the first character
                int index = filter.indexOf(' ');
                // For example, "john sm" gives "john sm%", "john sm%", "john%", "sm%", while "jon"
                // has no space and gives "jon%", "jon%", "j%", "on%".
                if (index > -1) {
                    currentFilterParams[2] = filter.substring(0,index) + "%";
                    currentFilterParams[3] = filter.substring(index + 1, filter.length()) + "%";
                } else {                    
                    currentFilterParams[2] = filter.substring(0,1) + "%";
                    currentFilterParams[3] = filter.substring(1, filter.length()) + "%";
                }
            }
            
            // Stores the trimmed text for multi-character filters and the raw text in every other
            // case.
            currentFilter = filter;
        }
    }

    @Override
    public SqlFindBase getCountStatement(JSONObject params) {
        // optString returns "" when "filter" is absent, which selects the empty-filter set.
        String filter = params.optString("filter","");
        
        setFilterAndCurrentQuery(filter);

        // Patterns fill the leading slots; for the empty filter the loop writes nothing.
        Object[] queryParams = currentQueries.countQuery.getParams();
        for(int i = 0; i < currentFilterParams.length; i++) {
            queryParams[i] = currentFilterParams[i];
        }
        
        return currentQueries.countQuery;
    }

    @Override
    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key) {
        String filter = params.optString("filter","");
        
        setFilterAndCurrentQuery(filter);
        
        Object[] queryParams = currentQueries.sameTopQuery.getParams();
        // The key goes into slot 0 to match "chatTimeStamp <= ?", and the patterns follow from
        // slot 1. The LIMIT and OFFSET slots are not written here.
        queryParams[0] = key;
        
        int j = 1;
        for(int i = 0; i < currentFilterParams.length; i++, j++) {
            queryParams[j] = currentFilterParams[i];
        }

        return currentQueries.sameTopQuery;
    }

    @Override
    public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key) {
        String filter = params.optString("filter","");
        
        setFilterAndCurrentQuery(filter);
        
        Object[] queryParams = currentQueries.sameEndQuery.getParams();
        // Same layout as the same-top statement: the key in slot 0 for "chatTimeStamp >= ?", then
        // the patterns from slot 1.
        queryParams[0] = key;
        
        int j = 1;
        for(int i = 0; i < currentFilterParams.length; i++, j++) {
            queryParams[j] = currentFilterParams[i];
        }
        
        return currentQueries.sameEndQuery;
    }

    @Override
    public SqlFindBase getSimpleFindStatement(JSONObject params) {
        
        String filter = params.optString("filter", "");
        
        setFilterAndCurrentQuery(filter);
        
        // There is no key here, so the patterns start at slot 0.
        Object[] queryParams = currentQueries.simpleQuery.getParams();   
        for(int i = 0; i < currentFilterParams.length; i++) {
            queryParams[i] = currentFilterParams[i];
        }
        
        return currentQueries.simpleQuery;
    }

    /**
     * All three sets are built here; no filter is chosen until a getter runs.
     */
    public HistoryViewQueryHelper() {
        
        setupStatements();
    }

    private void setupStatements() {
        // Filled with ContactChatThread.class and not read anywhere in this class.
        classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
        classesToObserve.add(ContactChatThread.class);

        emptyFilterQueries = new EmptyFilterQuerySet();
        emptyFilterQueries.setupQueries();
        
        singleCharFilterQueries = new SingleCharFilterQuerySet();
        singleCharFilterQueries.setupQueries();
        
        multiCharFilterQueries = new MultiCharFilterQuerySet();
        multiCharFilterQueries.setupQueries();
    }

}
