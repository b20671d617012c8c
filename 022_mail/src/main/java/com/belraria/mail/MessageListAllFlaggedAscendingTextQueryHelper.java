/*
 * Adapts the flagged-message helper for the ascending sender and subject orders, where one sortKey
 * comparison gives way to separate comparisons on the text and timestamp parts. Its overrides of
 * setupStatementStrings, setupStatements and the two tail getters run from the parent constructor,
 * so the replacement templates and statements exist before setSortOrder(0) builds them. The keyed
 * methods split the caller's key at SORT_KEY_DIVIDER and bind the parts into the first three
 * parameter slots.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

/**
 * Flagged-message query helper whose keyed statements compare the text and the
 * timestamp parts of the sort key separately, for the ascending text sorts.
 */
public class MessageListAllFlaggedAscendingTextQueryHelper extends
		MessageListAllFlaggedQueryHelper {

	// order of these must match sort keys
	protected static final String[] ALLFLAGGED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
		"",																										// SORT_ARRIVAL_DESCENDING
		"",																										// SORT_ARRIVAL_ASCENDING
		" AND ((J1.sortDisplayName = ? " + LOCALIZED_SORT_PATTERN + " AND timestamp < ?) OR J1.sortDisplayName > ? " + LOCALIZED_SORT_PATTERN + ") ORDER BY J1.sortDisplayName ASC, timeStamp DESC ",		// SORT_FROM_ASCENDING 
		"",																										// SORT_FROM_DESCENDING
		" AND ((J1.sortSummary = ? " + LOCALIZED_SORT_PATTERN + " AND timestamp < ?) OR J1.sortSummary > ? " + LOCALIZED_SORT_PATTERN + ") ORDER BY J1.sortSummary ASC, timeStamp DESC ",			// SORT_SUBJECT_ASCENDING
		"",																										// SORT_SUBJECT_DESCENDING
	};
	// order of these must match sort keys
	protected static final String[] ALLFLAGGED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
		"",																									// SORT_ARRIVAL_DESCENDING
		"",																									// SORT_ARRIVAL_ASCENDING
		" AND ((J1.sortDisplayName = ? " + LOCALIZED_SORT_PATTERN + " AND timestamp > ?) OR J1.sortDisplayName < ? " + LOCALIZED_SORT_PATTERN + ") ORDER BY J1.sortDisplayName DESC, timeStamp ASC ",	// SORT_FROM_ASCENDING 
		"",																									// SORT_FROM_DESCENDING
		" AND ((J1.sortSummary = ? " + LOCALIZED_SORT_PATTERN + " AND timestamp > ?) OR J1.sortSummary < ? " + LOCALIZED_SORT_PATTERN + ") ORDER BY J1.sortSummary DESC, timeStamp ASC ",			// SORT_SUBJECT_ASCENDING
		"",																									// SORT_SUBJECT_DESCENDING
	};


	/**
	 * Handles keyed same offset find statement.
	 */
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key)
	{
		Object[] sameTopParams;
		sameTopParams = sameTopStatement.getParams();
		// Slots 0 and 2 take the text part and slot 1 the timestamp, matching the three
		// placeholders in the same-top tail. Key "alice (*) 1000" binds alice, 1000, alice, which
		// selects rows after that key in list order: the same name with an earlier timestamp, or a
		// later name.
		sameTopParams[0] = getTextString(key);
		sameTopParams[1] = getTimestampString(key);
		sameTopParams[2] = getTextString(key);
		return sameTopStatement;
	}
	
	/**
	 * Handles keyed same end find statement.
	 */
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key)
	{
		Object[] sameEndParams;
		sameEndParams = sameEndStatement.getParams();
		// Same binding as same-top; the same-end tail instead selects rows before the key and
		// reads them in reverse order.
		sameEndParams[0] = getTextString(key);
		sameEndParams[1] = getTimestampString(key);
		sameEndParams[2] = getTextString(key);
		return sameEndStatement;
	}
	
	/**
	 * The key must be a String, or the cast throws ClassCastException. It is split at the first
	 * divider, and a key without one comes back whole, so then both parts equal the full key.
	 */
	private String getTextString(Object key) {
		String keyStr = (String)key;
		
		// find the delimiter
		int dividerNdx = keyStr.indexOf(SORT_KEY_DIVIDER);
		if (dividerNdx >= 0)
			return keyStr.substring(0, dividerNdx);
		else
			return keyStr;
	}

	/**
	 * For "alice (*) 1000" the divider is at index 5, so the substring starts at 5 + 5 = 10 and
	 * yields 1000.
	 */
	private String getTimestampString(Object key) {
		String keyStr = (String)key;
		
		// find the delimiter
		int dividerNdx = keyStr.indexOf(SORT_KEY_DIVIDER);
		if (dividerNdx >= 0)
			return keyStr.substring(dividerNdx + SORT_KEY_DIVIDER_LENGTH);
		else
			return keyStr;
	}
	
	/**
	 * Keeps the parent's count and simple templates and replaces the two keyed ones; they differ
	 * in OFFSET (?-1), so a bound offset of 1 starts at the first matching row.
	 */
	protected void setupStatementStrings()
	{	
		super.setupStatementStrings();			
		// need to override the same_top and same_end strings
		sameTopStatementStr = "SELECT J1.id AS id," +
		" J1.displayName AS displayName," +
		" J1.sortDisplayName AS sortDisplayName," +
		" J1.flags AS flags," +
		" J1.summary AS summary," +
		" J1.sortSummary AS sortSummary," +
		" previewText," +
		" J1.timeStamp AS timeStamp," +
		" " + SORT_KEY_PATTERN + "," +
		" J1.priority AS priority" +
		" FROM com_belraria_mail_Email AS J1" +
		" INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id" +
		" WHERE" +
		" J1.invisible=0" +
		" AND (flags&32)!=0" +
		" " + REPLACE_STR_PATTERN +
		" LIMIT ? OFFSET (?-1)";

		sameEndStatementStr = "SELECT J1.id AS id," +
		" J1.displayName AS displayName," +
		" J1.sortDisplayName AS sortDisplayName," +
		" J1.flags AS flags," +
		" J1.summary AS summary," +
		" J1.sortSummary AS sortSummary," +
		" previewText," +
		" J1.timeStamp AS timeStamp," +
		" " + SORT_KEY_PATTERN + "," +
		" J1.priority AS priority" +
		" FROM com_belraria_mail_Email AS J1" +
		" INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id" +
		" WHERE" +
		" J1.invisible=0" +
		" AND (flags&32)!=0" +
		" " + REPLACE_STR_PATTERN +
		" LIMIT ? OFFSET (?-1)";
	
	}
	
	/**
	 * The parent builds all four statements, then the keyed two are recreated with five slots:
	 * three for the key parts, then LIMIT and OFFSET, which the keyed methods here leave
	 * untouched.
	 */
	protected void setupStatements()
	{
		super.setupStatements();
		// need to override the same_top and same_end statements
		sameTopStatement = new SqlFindString();
		sameTopStatement.setParams(new Object[5]);
		
		sameEndStatement = new SqlFindString();
		sameEndStatement.setParams(new Object[5]);
	}
	
	/**
	 * replaceAll is needed because each ascending-text entry holds the collation placeholder
	 * twice. The arrival and descending entries are empty, so for those orders nothing goes where
	 * REPLACE_STR_PATTERN stood.
	 */
	protected String getSameTopStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return ALLFLAGGED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[order].replaceAll(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}

	protected String getSameEndStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return ALLFLAGGED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[order].replaceAll(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}	
}
