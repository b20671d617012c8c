/*
 * Supplies the all-inboxes message-list queries for the two ascending text sorts, by display name
 * and by summary. The critical key is a combined sort key of text and timestamp joined by " (*) ".
 * The keyed getters split it and bind text, timestamp and text again into the fragment's three
 * placeholders. This class has no constructor, so the base constructor's calls to
 * setupStatementStrings and setupStatements run these overrides before setSortOrder(0).
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class MessageListAllInboxesAscendingTextQueryHelper extends MessageListAllInboxesQueryHelper
{
	/**
	 * Indexed by sort order; only index 2 (display name) and index 4 (summary) hold a condition.
	 * It keeps rows past the key in text-ascending, timestamp-descending order: the same text with
	 * an older timestamp, or strictly greater text.
	 */
	protected static final String[] ALLINBOXES_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = 
	{ 	
		"", 
		"", 
		" AND ((J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR J1.sortDisplayName > ? LOCALIZED_SORT_PATTERN) ORDER BY J1.sortDisplayName ASC, timeStamp DESC ", 
		"", 
		" AND ((J1.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR J1.sortSummary > ? LOCALIZED_SORT_PATTERN) ORDER BY J1.sortSummary ASC, timeStamp DESC ",
		"" 
	};
	
	
	/**
	 * Mirror of the top array for walking backward from the key: the same text with a newer
	 * timestamp, or smaller text, read text DESC, timeStamp ASC. Placeholder order is unchanged,
	 * so both getters bind identically.
	 */
	protected static final String[] ALLINBOXES_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = 
	{ 	"", 
		"", 
		" AND ((J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR J1.sortDisplayName < ? LOCALIZED_SORT_PATTERN) ORDER BY J1.sortDisplayName DESC, timeStamp ASC ", 
		"", 
		" AND ((J1.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR J1.sortSummary < ? LOCALIZED_SORT_PATTERN) ORDER BY J1.sortSummary DESC, timeStamp ASC ",
		"" 
	};
	
	
	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement( JSONObject query, Object criticalKey )
	{
		// Writes into the one shared parameter array and returns the same statement object, so
		// each call overwrites the previous key; slots 3 and 4 are not touched here. Example: key
		// "adams (*) 1700" binds "adams", the text after the divider, and "adams".
		Object params[] = sameTopStatement.getParams();
		params[0] = getTextString(criticalKey);
		params[1] = getTimestampString(criticalKey);
		params[2] = getTextString(criticalKey);
		return sameTopStatement;
	}
	
	@Override
	public SqlFindBase getKeyedSameEndFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameEndStatement.getParams();
		params[0] = getTextString(criticalKey);
		params[1] = getTimestampString(criticalKey);
		params[2] = getTextString(criticalKey);
		return sameEndStatement;
	}
	
	/**
	 * Example: in "adams (*) 1700" the divider sits at index 5, giving "adams". A non-String key
	 * throws ClassCastException, and a null key throws NullPointerException at indexOf.
	 */
	private String getTextString(Object value)
	{
		String stringValue  = (String) value;
		int dividerPosition = stringValue.indexOf(" (*) ");
		
		// If dividerPosition == -1, there was a condition that caused the sort key to not have the divider and timestamp.
		// So just return what was passed in as the key and hope for the best.
		if( dividerPosition >= 0 )
		{
			return stringValue.substring(0, dividerPosition);   
		}
		else
		{
			return stringValue;
		}
	}
	
	/**
	 * Skips SORT_KEY_DIVIDER_LENGTH characters from the divider's start. With no divider, the
	 * whole key comes back, so all three placeholders receive the same string.
	 */
	private String getTimestampString(Object value)
	{
		String stringValue  = (String) value;
		int dividerPosition = stringValue.indexOf(" (*) ");

		if( dividerPosition >= 0 )
		{
			return stringValue.substring(dividerPosition + SORT_KEY_DIVIDER_LENGTH);   
		}
		else
		{
			return stringValue;
		}
	}
	
	
	@Override
	protected void setupStatementStrings()
	{
		super.setupStatementStrings();
		
		// Identical to the base text apart from OFFSET (?-1), which makes SQL subtract one from
		// the bound offset.
		sameTopStatementStr = 	"SELECT " + 
								"J1.id AS id, " +
								"J1.displayName AS displayName, " +
								"J1.sortDisplayName AS sortDisplayName, " + 
								"J1.flags AS flags, " + 
								"J1.summary AS summary, " +
								"J1.sortSummary AS sortSummary, " +
								"previewText, " +
								"J1.timeStamp AS timeStamp, " +
								"SORT_KEY_PATTERN, " +
								"J1.priority AS priority FROM com_belraria_mail_Email AS J1 " +
								"INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 " + 
								"ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id " + 
								"WHERE J1.invisible=0 REPLACE_PATTERN LIMIT ? OFFSET (?-1)";

		sameEndStatementStr = 	"SELECT " + 
								"J1.id AS id, " +
								"J1.displayName AS displayName, " +
								"J1.sortDisplayName AS sortDisplayName, " + 
								"J1.flags AS flags, " + 
								"J1.summary AS summary, " +
								"J1.sortSummary AS sortSummary, " + 
								"previewText, " +
								"J1.timeStamp AS timeStamp, " +
								"SORT_KEY_PATTERN, " +
								"J1.priority AS priority FROM com_belraria_mail_Email AS J1 " +
								"INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 " + 
								"ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id " + 
								"WHERE J1.invisible=0 REPLACE_PATTERN LIMIT ? OFFSET (?-1)";
	}

	@Override
	protected void setupStatements() 
	{
		super.setupStatements();

		// Replaces the base three-slot arrays with five slots, of which the keyed getters fill the
		// first three.
		sameTopStatement = new SqlFindString();
		Object sameTopParams[] = new Object[5];
		sameTopStatement.setParams(sameTopParams);
		
		sameEndStatement = new SqlFindString();
		Object sameEndParams[] = new Object[5];
		sameEndStatement.setParams(sameEndParams);

	}
	
 	@Override
 	protected String getSameTopStatementOrderByString( int sortIndex )
 	{
 		// replaceAll reads its first argument as a regex and treats $ and \ in the replacement
 		// specially. Indices other than 2 and 4 yield an empty string.
 		return ALLINBOXES_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
 	}
 	
 	@Override
 	protected String getSameEndStatementOrderByString( int sortIndex )
 	{
 		return ALLINBOXES_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
 	}
	

}
