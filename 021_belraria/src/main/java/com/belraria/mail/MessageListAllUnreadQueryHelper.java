package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

/**
 * MessageListAllUnreadQueryHelper returns the unread, visible Email rows with the following structure:
 * object.id, .displayName, .sortDisplayName, .flags, .summary, .sortSummary, .previewText, .timeStamp, .sortKey, .priority
 */
public class MessageListAllUnreadQueryHelper extends MailFolderQueryHelper {

	// order of these must match sort keys
	protected static final String[] ALLUNREAD_SORT_KEY_COLUMNS = {
		"timeStamp AS sortKey",																													// SORT_ARRIVAL_DESCENDING
		"timeStamp AS sortKey",																													// SORT_ARRIVAL_ASCENDING
		"J1.sortDisplayName" + " || '" + SORT_KEY_DIVIDER + "' || " + "J1.timeStamp AS sortKey",								// SORT_FROM_ASCENDING 
		"J1.sortDisplayName" + " || '" + SORT_KEY_DIVIDER + "' || " + "J1.timeStamp AS sortKey",								// SORT_FROM_DESCENDING
		"J1.sortSummary" + " || '" + SORT_KEY_DIVIDER + "' || " + "J1.timeStamp AS sortKey",									// SORT_SUBJECT_ASCENDING
		"J1.sortSummary" + " || '" + SORT_KEY_DIVIDER + "' || " + "J1.timeStamp AS sortKey",									// SORT_SUBJECT_DESCENDING
	};
	
	// order of these must match sort keys
	protected static final String[] ALLUNREAD_SIMPLE_STATEMENT_ORDER_BY_STR = {
		" ORDER BY timestamp DESC " , 																		// SORT_ARRIVAL_DESCENDING
		" ORDER BY timestamp ASC " , 																			// SORT_ARRIVAL_ASCENDING
		" ORDER BY J1.sortDisplayName ASC, timeStamp DESC " ,																			// SORT_FROM_ASCENDING 
		" ORDER BY J1.sortDisplayName DESC, timeStamp DESC " ,																		// SORT_FROM_DESCENDING
		" ORDER BY J1.sortSummary ASC, timeStamp DESC " ,																				// SORT_SUBJECT_ASCENDING
		" ORDER BY J1.sortSummary DESC, timeStamp DESC " ,																			// SORT_SUBJECT_DESCENDING
	};
	
	// order of these must match sort keys
	protected static final String[] ALLUNREAD_SAME_TOP_STATEMENT_ORDER_BY_STR = {
		" AND sortKey <= ? ORDER BY timestamp DESC " , 																	// SORT_ARRIVAL_DESCENDING
		" AND sortKey >= ? ORDER BY timestamp ASC " , 																	// SORT_ARRIVAL_ASCENDING
		"",																													// SORT_FROM_ASCENDING 
		" AND sortKey <= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY J1.sortDisplayName DESC, timeStamp DESC " ,				// SORT_FROM_DESCENDING
		"",																													// SORT_SUBJECT_ASCENDING
		" AND sortKey <= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY J1.sortSummary DESC, timeStamp DESC " ,					// SORT_SUBJECT_DESCENDING
	};
	// order of these must match sort keys
	protected static final String[] ALLUNREAD_SAME_END_STATEMENT_ORDER_BY_STR = {
		" AND timeStamp >= ? ORDER BY timeStamp ASC " , 															// SORT_ARRIVAL_DESCENDING
		" AND timeStamp <= ? ORDER BY timeStamp DESC " , 															// SORT_ARRIVAL_ASCENDING
		"",																											// SORT_FROM_ASCENDING 
		" AND sortKey >= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY J1.sortDisplayName ASC, timeStamp ASC " ,				// SORT_FROM_DESCENDING
		"",																											// SORT_SUBJECT_ASCENDING
		" AND sortKey >= ? " + LOCALIZED_SORT_PATTERN + " ORDER BY J1.sortSummary ASC, timeStamp ASC " ,					// SORT_SUBJECT_DESCENDING
	};

	
	/**
	 * Order matters: the strings and statements must exist before setSortOrder(0) builds the SQL
	 * for arrival-descending sorting.
	 */
	public MessageListAllUnreadQueryHelper() {
		super();
		setupStatementStrings();		
		setupStatements();
		setSortOrder(0);
	}
	/**
	 * Handles simple count statement.
	 * We don't need to fill any parameters here since the query is generic for every folder.
	 */
	public SqlFindBase getCountStatement(JSONObject params)
	{
		return countStatement;
	}
	
	/**
	 * Handles simple find statement.
	 * We don't need to fill any parameters here since the query is generic for every folder.
	 */
	public SqlFindBase getSimpleFindStatement(JSONObject params)
	{
		return simpleStatement;
	}
	/**
	 * Handles keyed same offset find statement.
	 */
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject params, Object key)
	{
		Object[] sameTopParams;
		sameTopParams = sameTopStatement.getParams();
		// Only the sort key is set; the remaining slots (LIMIT and OFFSET) are filled elsewhere.
		sameTopParams[0] = key;		
		return sameTopStatement;
	}
	
	/**
	 * Handles keyed same end find statement.
	 */
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject params, Object key)
	{
		Object[] sameEndParams;
		sameEndParams = sameEndStatement.getParams();
		// For arrival sorts this compares timeStamp against the whole key, which there is the
		// timestamp itself.
		sameEndParams[0] = key;
		
		return sameEndStatement;
	}
	
	/**
	 * Every query leaves out folders whose use is 3, and rows that are invisible or have flag bit
	 * 1 set; the four templates must keep these filters in step.
	 */
	protected void setupStatementStrings()
	{
		// The count is built from the filters alone, so it must stay in step with the WHERE clause
		// of the find templates.
		countStatementStr = "SELECT COUNT(*) FROM (SELECT J1.id FROM com_belraria_mail_Email AS J1 INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (flags&1)=0)";
		simpleStatementStr = "SELECT J1.id AS id," +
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
		" AND (flags&1)=0" +
		" " + REPLACE_STR_PATTERN +
		" LIMIT ? OFFSET ?";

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
		" AND (flags&1)=0" +
		" " + REPLACE_STR_PATTERN +
		" LIMIT ? OFFSET ?";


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
		" AND (flags&1)=0" +
		" " + REPLACE_STR_PATTERN +
		" LIMIT ? OFFSET ?";
	
	}
	
	/**
	 * Slot counts follow the placeholders: none for count, LIMIT and OFFSET for simple, plus one
	 * key for same-top and same-end.
	 */
	protected void setupStatements()
	{
		// set up the classes to observe
		classesToObserve.add(Email.class);
		
		// set up the count statement
		countStatement = new SqlFindString();
		countStatement.setParams(new Object[0]);
		
		// set up the simple find statement
		simpleStatement = new SqlFindString();
		simpleStatement.setParams(new Object[2]);
		
		// set up the same top find statement
		sameTopStatement = new SqlFindString();
		sameTopStatement.setParams(new Object[3]);
		
		// set up the same end find statement
		sameEndStatement = new SqlFindString();
		sameEndStatement.setParams(new Object[3]);
	}
	
	/**
	 * Columns are qualified with J1 because the join to the folder table would make a bare id
	 * ambiguous.
	 */
	protected String getSortKeyColumn(int order)
	{
		return ALLUNREAD_SORT_KEY_COLUMNS[order];
	}
	
	protected String getSimpleStatementOrderByString(int order)
	{
		return ALLUNREAD_SIMPLE_STATEMENT_ORDER_BY_STR[order];
	}
	
	protected String getSameTopStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return ALLUNREAD_SAME_TOP_STATEMENT_ORDER_BY_STR[order].replaceAll(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}

	protected String getSameEndStatementOrderByString(int order)
	{
		// replace the localized sort pattern
		return ALLUNREAD_SAME_END_STATEMENT_ORDER_BY_STR[order].replaceAll(LOCALIZED_SORT_PATTERN, LOCALIZED_SORT_STR);
	}
	
}
