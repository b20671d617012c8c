/*
 * Builds and hands out the SQL for a paged, newest-first list of contact chat threads, optionally
 * narrowed by a name filter. The constructor builds three query sets once: one for an empty
 * filter, one for a one-character filter and one for a longer filter. Each set holds a plain page
 * query, a count, and two queries anchored on a chatTimeStamp key. Every public getter reads the
 * "filter" field of the JSON query and lets setFilterAndCurrentQuery pick the set and LIKE
 * patterns. It then copies those patterns into the chosen statement's parameter array and returns
 * that statement. The same statement objects are mutated and returned on every call, so one call's
 * parameter values are overwritten by the next.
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
	 * Groups the four statements for one kind of filter. The subclasses differ only in their SQL
	 * and in the size of each parameter array, which has to match the number of values each
	 * statement binds.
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
			simpleQuery = new SqlFindString();
			// Only this set also drops rows whose flags have the tested bit set. The filtered sets
			// do not test flags at all.
			simpleQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"(flags & 134217728) = 0 AND chatTimeStamp > 0 " +
				"ORDER BY chatTimeStamp DESC LIMIT ? OFFSET ?");
			// Two slots, LIMIT then OFFSET. With no filter, no getter in this class writes to
			// either slot.
			simpleQuery.setParams(new Object[2]);
			
			countQuery = new SqlFindString();
			countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"(flags & 134217728) = 0 AND chatTimeStamp > 0");
			countQuery.setParams(new Object[0]);
			
			sameTopQuery = new SqlFindString();
			sameTopQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"(flags & 134217728) = 0 AND chatTimeStamp > 0 AND " +
				"chatTimeStamp <= ? ORDER BY chatTimeStamp DESC " +
				"LIMIT ? OFFSET ?");
			// Slot 0 takes the key written by getKeyedSameOffsetFindStatement. Slots 1 and 2 are
			// LIMIT and OFFSET.
			sameTopQuery.setParams(new Object[3]);
			
			sameEndQuery = new SqlFindString();
			// Selects rows at or after the key in ascending order, the opposite direction to
			// sameTopQuery.
			sameEndQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"(flags & 134217728) = 0 AND chatTimeStamp >= ? " +
				"ORDER BY chatTimeStamp ASC " +
				"LIMIT ? OFFSET ?");
			sameEndQuery.setParams(new Object[3]);
		}
	}
	
	private static class SingleCharFilterQuerySet extends QuerySet {
		@Override
		void setupQueries() {
			simpleQuery = new SqlFindString();
			simpleQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND (firstName LIKE ?1 OR lastName LIKE ?1) " +
				"ORDER BY chatTimeStamp DESC " +
				"LIMIT ?2 OFFSET ?3");
			// Numbered placeholders let one pattern feed both LIKE tests, so three slots suffice:
			// pattern, limit, offset.
			simpleQuery.setParams(new Object[3]);
			
			countQuery = new SqlFindString();
			countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND (firstName LIKE ?1 OR lastName LIKE ?1)");
			countQuery.setParams(new Object[1]);
			
			sameTopQuery = new SqlFindString();
			sameTopQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND chatTimeStamp <= ?1 AND " +
				"(firstName LIKE ?2 OR lastName LIKE ?2) " +
				"ORDER BY chatTimeStamp DESC " +
				"LIMIT ?3 OFFSET ?4");
			// Slots follow the placeholder numbers: key, pattern, limit, offset.
			sameTopQuery.setParams(new Object[4]);
			
			sameEndQuery = new SqlFindString();
			sameEndQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp >= ?1 AND " +
				"(firstName LIKE ?2 OR lastName LIKE ?2) " +
				"ORDER BY chatTimeStamp ASC " +
				"LIMIT ?3 OFFSET ?4");
			sameEndQuery.setParams(new Object[4]);
		}
	}
	
	private static class MultiCharFilterQuerySet extends QuerySet {
		@Override
		void setupQueries() {
			simpleQuery = new SqlFindString();
			// The pair test matches a name whose first part is the start of firstName and whose
			// rest is the start of lastName.
			simpleQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
				"ORDER BY chatTimeStamp DESC " +
				"LIMIT ? OFFSET ?");
			// Plain placeholders each need their own slot, so there are six: four LIKE patterns,
			// then LIMIT and OFFSET.
			simpleQuery.setParams(new Object[6]);
			
			countQuery = new SqlFindString();
			countQuery.setCountStatement("SELECT count(*) FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND (firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?))");
			countQuery.setParams(new Object[4]);
			
			sameTopQuery = new SqlFindString();
			sameTopQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp > 0 AND chatTimeStamp <= ? AND " +
				"(firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
				"ORDER BY chatTimeStamp DESC " +
				"LIMIT ? OFFSET ?");
			// Seven slots: the key, four patterns, LIMIT, OFFSET.
			sameTopQuery.setParams(new Object[7]);
			
			sameEndQuery = new SqlFindString();
			sameEndQuery.setFindStatement("SELECT id, name, availability, firstName, lastName, flags, summary, pictureLocation, imAvatarLocation, " +
				"unreadCount, chatTimeStamp, chatTimeStamp AS sortKey, chatAddress " +
				"FROM com_belraria_messaging_data_ContactChatThread WHERE totalCount > 0 AND " +
				"chatTimeStamp >= ? AND " +
				"(firstName LIKE ? OR lastName LIKE ? OR (firstName LIKE ? AND lastName LIKE ?)) " +
				"ORDER BY chatTimeStamp ASC " +
				"LIMIT ? OFFSET ?");
			sameEndQuery.setParams(new Object[7]);
		}
	}

	EmptyFilterQuerySet emptyFilterQueries = null;
	SingleCharFilterQuerySet singleCharFilterQueries = null;
	MultiCharFilterQuerySet multiCharFilterQueries = null;
	/**
	 * Holds the set chosen by the last filter seen. Every getter reads through it, so
	 * setFilterAndCurrentQuery has to run first.
	 */
	QuerySet currentQueries = null;
	/**
	 * Holds the last filter applied, stored trimmed in the longer-filter case. It is null until
	 * the first call, so the first filter always takes the setup branch.
	 */
	String currentFilter = null;
	/**
	 * Holds the LIKE patterns for currentQueries, in the order the statements bind them. It has
	 * zero, one or four entries depending on the set.
	 */
	String[] currentFilterParams = new String[0];
	/**
	 * Holds ContactChatThread, the record type whose table every query here reads.
	 */
	List<Class<? extends ActiveRecordBase>> classesToObserve = null;
	
	public HistoryViewQueryHelper() {
		setupStatements();
	}

	// Picks the query set for the filter length and builds the LIKE prefixes;
	// longer filters are also split into a first/last name pair.
	private void setFilterAndCurrentQuery(String newFilter) {
		// An unchanged filter keeps the current set and patterns, so repeat calls skip rebuilding
		// them.
		if ((currentFilter == null) || (!newFilter.equals(currentFilter))) {
			// The length is checked before trimming; a filter of two or more spaces counts as empty.
			if (newFilter.length() == 0) {
				currentQueries = emptyFilterQueries;
				currentFilterParams = new String[0];
			} else if (newFilter.length() == 1) {
				currentQueries = singleCharFilterQueries;
				currentFilterParams = new String[1];
				// Makes a prefix match: "a" becomes "a%", tested against both first and last name.
				currentFilterParams[0] = newFilter + "%";
			} else if (newFilter.trim().length() == 0) {
				// a filter of only whitespace is treated as an empty filter
				currentQueries = emptyFilterQueries;
				currentFilterParams = new String[0];
			} else {
				newFilter = newFilter.trim();
				currentQueries = multiCharFilterQueries;
				currentFilterParams = new String[4];
				currentFilterParams[0] = newFilter + "%";
				currentFilterParams[1] = newFilter + "%";
				// Example: "ann lee" gives "ann lee%" twice, then "ann%" and "lee%" for the
				// first/last pair. The split is at the first space only.
				int spacePos = newFilter.indexOf(' ');
				if (spacePos > -1) {
					currentFilterParams[2] = newFilter.substring(0, spacePos) + "%";
					currentFilterParams[3] = newFilter.substring(spacePos + 1, newFilter.length()) + "%";
				} else {
					// Without a space, the pair test splits after the first character: "anna"
					// gives "a%" and "nna%".
					currentFilterParams[2] = newFilter.substring(0, 1) + "%";
					currentFilterParams[3] = newFilter.substring(1, newFilter.length()) + "%";
				}
			}
			currentFilter = newFilter;
		}
	}

	@Override
	public SqlFindBase getCountStatement(JSONObject query) {
		String filterString = query.optString("filter", "");
		setFilterAndCurrentQuery(filterString);
		// Count parameters are only filter patterns, so they are copied from slot 0. The empty set
		// copies nothing.
		Object[] countQueryParams = currentQueries.countQuery.getParams();
		for (int i=0; i<currentFilterParams.length; i++) {
			countQueryParams[i] = currentFilterParams[i];
		}
		return currentQueries.countQuery;
	}

	@Override
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject query, Object key) {
		String filterString = query.optString("filter", "");
		setFilterAndCurrentQuery(filterString);
		Object[] sameEndQueryParams = currentQueries.sameEndQuery.getParams();
		// The key comes first to match the placeholder order, and the patterns follow from slot 1.
		// The two trailing slots, LIMIT and OFFSET, are not written here.
		sameEndQueryParams[0] = key;
		int index = 1;
		for (int i=0; i<currentFilterParams.length; i++) {
			sameEndQueryParams[index] = currentFilterParams[i];
			index++;
		}
		return currentQueries.sameEndQuery;
	}

	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject query, Object key) {
		String filterString = query.optString("filter", "");
		setFilterAndCurrentQuery(filterString);
		Object[] sameTopQueryParams = currentQueries.sameTopQuery.getParams();
		// Same layout as the same-end getter: key in slot 0, patterns after it, LIMIT and OFFSET
		// slots untouched.
		sameTopQueryParams[0] = key;
		int index = 1;
		for (int i=0; i<currentFilterParams.length; i++) {
			sameTopQueryParams[index] = currentFilterParams[i];
			index++;
		}
		return currentQueries.sameTopQuery;
	}

	@Override
	public SqlFindBase getSimpleFindStatement(JSONObject query) {
		String filterString = query.optString("filter", "");
		setFilterAndCurrentQuery(filterString);
		Object[] simpleQueryParams = currentQueries.simpleQuery.getParams();
		// Patterns fill the leading slots. The trailing LIMIT and OFFSET slots are not written by
		// this method.
		for (int i=0; i<currentFilterParams.length; i++) {
			simpleQueryParams[i] = currentFilterParams[i];
		}
		return currentQueries.simpleQuery;
	}
	
	private void setupStatements() {
		classesToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		classesToObserve.add(ContactChatThread.class);
		
		// Each set builds its statements once here. Later getter calls change only parameter
		// values, never the SQL.
		emptyFilterQueries = new EmptyFilterQuerySet();
		emptyFilterQueries.setupQueries();
		singleCharFilterQueries = new SingleCharFilterQuerySet();
		singleCharFilterQueries.setupQueries();
		multiCharFilterQueries = new MultiCharFilterQuerySet();
		multiCharFilterQueries.setupQueries();
	}

}
