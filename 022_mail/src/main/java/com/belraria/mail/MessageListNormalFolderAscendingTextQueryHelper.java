/*
 * Supplies single-folder queries for the ascending display-name and summary sorts, continuing from
 * a critical key in either direction. The folder id is bound first because its placeholder
 * precedes REPLACE_PATTERN in the statement text. The key is split at " (*) " into text and
 * timestamp for the next three slots. The base constructor runs the overridden setup methods, and
 * then this constructor sets sortOrder to 2.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class MessageListNormalFolderAscendingTextQueryHelper extends MessageListNormalFolderQueryHelper
{
	/**
	 * Only indices 2 and 4 hold a condition. It keeps rows past the key in text-ascending,
	 * timestamp-descending order and binds text, timestamp, then text.
	 */
	protected static final String[] SAME_TOP_STATEMENT_ORDER_BY_ASCEDNING_TEXT_STR = 
	{ 	
		"", 
		"", 
		" AND ((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortDisplayName > ? LOCALIZED_SORT_PATTERN) ORDER BY sortDisplayName ASC, timeStamp DESC ", 
		"", 
		" AND ((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?) OR sortSummary > ? LOCALIZED_SORT_PATTERN) ORDER BY sortSummary ASC, timeStamp DESC ",
		"" 
	};

	
	/**
	 * Reverse walk: the same text with a newer timestamp, or smaller text, read text DESC,
	 * timeStamp ASC.
	 */
	protected static final String[] SAME_END_STATEMENT_ORDER_BY_ASCEDNING_TEXT_STR = 
	{ 	
		"", 
		"", 
		" AND ((sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortDisplayName < ? LOCALIZED_SORT_PATTERN) ORDER BY sortDisplayName DESC, timeStamp ASC ", 
		"", 
		" AND ((sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?) OR sortSummary < ? LOCALIZED_SORT_PATTERN) ORDER BY sortSummary DESC, timeStamp ASC ",
		"" 
	};
	
	public MessageListNormalFolderAscendingTextQueryHelper( String folderId )
	{
		super(folderId);
		// Assigns the field directly after the base constructor's setSortOrder(0), so only the
		// field changes, to the ascending display-name index.
		sortOrder = 2;
	}

	
	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement( JSONObject query, Object criticalKey )
	{
		// Slot 0 holds the folder id, and slots 1–3 mirror the all-inboxes version shifted by one.
		// Example: id 7 with key "adams (*) 1700" binds 7, "adams", the text after the divider,
		// and "adams".
		Object params[] = sameTopStatement.getParams();
		params[0] 		= id;
		params[1] 		= getTextString(criticalKey);
		params[2]		= getTimestampString(criticalKey);
		params[3] 		= getTextString(criticalKey);
		return sameTopStatement;
	}
	
	
	@Override
	public SqlFindBase getKeyedSameEndFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameEndStatement.getParams();
		params[0] 		= id;
		params[1] 		= getTextString(criticalKey);
		params[2]		= getTimestampString(criticalKey);
		params[3] 		= getTextString(criticalKey);
		return sameEndStatement;
	}
	
	/**
	 * Returns the text before the divider, or the whole key if there is none. A non-String key
	 * throws ClassCastException, and a null key throws NullPointerException.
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
	 * Skips SORT_KEY_DIVIDER_LENGTH characters from where the divider starts.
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
		
		// Same as the base folder text apart from OFFSET (?-1), which subtracts one from the bound
		// offset in SQL.
		sameTopStatementStr = 	"SELECT id, displayName, sortDisplayName, flags, summary, sortSummary, previewText, " +
									"timeStamp, " +
									"SORT_KEY_PATTERN, priority FROM com_belraria_mail_Email " +
									"WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? " +
									"AND invisible=0 REPLACE_PATTERN LIMIT ? OFFSET (?-1)";
									
		sameEndStatementStr = 	"SELECT id, displayName, sortDisplayName, flags, summary, sortSummary, previewText, " + 
									"timeStamp, " +
									"SORT_KEY_PATTERN, priority FROM com_belraria_mail_Email " +
									"WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? " + 
									"AND invisible=0 REPLACE_PATTERN LIMIT ? OFFSET (?-1)";
	}

	
	@Override
	protected void setupStatements() 
	{
		super.setupStatements();

		sameTopStatement = new SqlFindString();
		// Six slots: folder id, text, timestamp and text, plus two that the getters leave
		// untouched.
		Object sameTopParams[] = new Object[6];
		sameTopStatement.setParams(sameTopParams);
		
		sameEndStatement = new SqlFindString();
		Object sameEndParams[] = new Object[6];
		sameEndStatement.setParams(sameEndParams);

	}
	

 	@Override
 	protected String getSameTopStatementOrderByString( int sortIndex )
 	{
 		return SAME_TOP_STATEMENT_ORDER_BY_ASCEDNING_TEXT_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
 	}
 	
 	
 	@Override
 	protected String getSameEndStatementOrderByString( int sortIndex )
 	{
 		return SAME_END_STATEMENT_ORDER_BY_ASCEDNING_TEXT_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);	
 	}


	
}
