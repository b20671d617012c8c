/*
 * Builds the message-list SQL over mail in every folder whose use column is 0, joined on the
 * email's folder id and excluding invisible rows. The constructor fixes the setup order: statement
 * strings first, then the SqlFindString objects with their parameter arrays, then setSortOrder(0).
 * Subclass overrides of either setup step run from here. Parallel arrays indexed by sort order 0
 * to 5 supply the sort-key column and ORDER BY fragments. The getters return shared statement
 * objects after writing the critical key into slot 0.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class MessageListAllInboxesQueryHelper extends MailFolderQueryHelper
{
	/**
	 * Index pairs 0–1, 2–3 and 4–5 sort by timestamp, display name and summary. For the text sorts
	 * the key joins text, ' (*) ' and the timestamp, such as "adams (*) 1700"; the ascending-text
	 * subclass splits this key back apart.
	 */
	protected static final String[] ALLINBOXES_SORT_KEY_COLUMNS =
	{
		"timeStamp AS sortKey", 
		"timeStamp AS sortKey", 
		"J1.sortDisplayName || ' (*) ' || J1.timeStamp AS sortKey", 
		"J1.sortDisplayName || ' (*) ' || J1.timeStamp AS sortKey", 
		"J1.sortSummary || ' (*) ' || J1.timeStamp AS sortKey", 
		"J1.sortSummary || ' (*) ' || J1.timeStamp AS sortKey"
	};
	
	protected static final String[] ALLINBOXES_SIMPLE_STATEMENT_ORDER_BY_STR = 
	{ 	" ORDER BY timestamp DESC ",
		" ORDER BY timestamp ASC ",
		" ORDER BY J1.sortDisplayName ASC, timeStamp DESC ",
		" ORDER BY J1.sortDisplayName DESC, timeStamp DESC ",
		" ORDER BY J1.sortSummary ASC, timeStamp DESC ",
		" ORDER BY J1.sortSummary DESC, timeStamp DESC "
	};
	
	/**
	 * Index 0 keeps sortKey <= key in timestamp-descending order, and index 1 the reverse. Indices
	 * 2 and 4 are empty here; MessageListAllInboxesAscendingTextQueryHelper supplies them. Indices
	 * 3 and 5 compare the whole combined key string.
	 */
	protected static final String[] ALLINBOXES_SAME_TOP_STATEMENT_ORDER_BY_STR = 
	{ 	" AND sortKey <= ? ORDER BY timestamp DESC ", 
		" AND sortKey >= ? ORDER BY timestamp ASC ", 
		"", 
		" AND sortKey <= ? LOCALIZED_SORT_PATTERN ORDER BY J1.sortDisplayName DESC, timeStamp DESC ", 
		"", 
		" AND sortKey <= ? LOCALIZED_SORT_PATTERN ORDER BY J1.sortSummary DESC, timeStamp DESC " 
	};
	
	
	/**
	 * Each entry runs opposite to its top counterpart; for example, index 0 keeps timeStamp >= key
	 * in ascending order. Indices 0 and 1 compare timeStamp directly rather than sortKey.
	 */
	protected static final String[] ALLINBOXES_SAME_END_STATEMENT_ORDER_BY_STR = 
	{ 	" AND timeStamp >= ? ORDER BY timeStamp ASC ", 
		" AND timeStamp <= ? ORDER BY timeStamp DESC ", 
		"", 
		" AND sortKey >= ? LOCALIZED_SORT_PATTERN ORDER BY J1.sortDisplayName ASC, timeStamp ASC ", 
		"", 
		" AND sortKey >= ? LOCALIZED_SORT_PATTERN ORDER BY J1.sortSummary ASC, timeStamp ASC "
	};
	
	public MessageListAllInboxesQueryHelper()
	{
		super();
		setupStatementStrings();
		setupStatements();
		setSortOrder(0);
	}
	
	/**
	 * query is not read; the count statement has no parameters to bind.
	 */
	public SqlFindBase getCountStatement( JSONObject query )
	{
		return countStatement;
	}
	
	public SqlFindBase getSimpleFindStatement( JSONObject query )
	{
		return simpleStatement;
	}
	
	/**
	 * Every call returns the same object, so a second call replaces the first key before the first
	 * is used. query is not read.
	 */
	public SqlFindBase getKeyedSameOffsetFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameTopStatement.getParams();
		params[0] 		= criticalKey;
		return sameTopStatement;
	}
	
	public SqlFindBase getKeyedSameEndFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameEndStatement.getParams();
		params[0] 		= criticalKey;
		return sameEndStatement;
	}
	
	protected void setupStatementStrings()
	{
		// Counts visible emails in folders with use = 0; the same join filter appears in every
		// statement below.
		countStatementStr = "SELECT COUNT(*) FROM (SELECT J1.id FROM com_belraria_mail_Email AS J1 " +
								"INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 " + 
								"ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0)";

		simpleStatementStr = 	"SELECT " + 
								"J1.id AS id, " +
								"J1.displayName AS displayName, " +
								"J1.sortDisplayName AS sortDisplayName, " +
								"J1.flags AS flags, " +
								"J1.summary AS summary, " +
								"J1.sortSummary AS sortSummary, " +
								"previewText, " +
								"J1.timeStamp AS timeStamp, " +
								"SORT_KEY_PATTERN, " +
								"J1.priority AS priority " +
								"FROM com_belraria_mail_Email AS J1 " +
								"INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 " + 
								"ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id " + 
								"WHERE J1.invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";
		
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
								"WHERE J1.invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";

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
								"WHERE J1.invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";
	}
		
	protected void setupStatements() 
	{
		// Adds to the inherited classesToObserve without clearing it first.
		classesToObserve.add(Email.class);
		classesToObserve.add(EmailFolder.class);

		countStatement = new SqlFindString();
		Object countParams[] = new Object[0];
		countStatement.setParams(countParams);

		simpleStatement = new SqlFindString();
		// The simple text's only placeholders are LIMIT and OFFSET, and no simple ORDER BY
		// fragment adds one, which fits these two slots.
		Object params[] = new Object[2];
		simpleStatement.setParams(params);

		sameTopStatement = new SqlFindString();
		// Three slots, with the key in slot 0; the ascending-text subclass replaces this with
		// five.
		Object sameTopParams[] = new Object[3];
		sameTopStatement.setParams(sameTopParams);
		
		sameEndStatement = new SqlFindString();
		Object sameEndParams[] = new Object[3];
		sameEndStatement.setParams(sameEndParams);
		
	}
		
	@Override
	protected String getSortKeyColumn( int sortIndex )
	{		
		// Valid indices are 0 to 5; any other value throws ArrayIndexOutOfBoundsException.
		return ALLINBOXES_SORT_KEY_COLUMNS[sortIndex];
	}


	@Override
	protected String getSimpleStatementOrderByString( int sortIndex )
	{		
		return ALLINBOXES_SIMPLE_STATEMENT_ORDER_BY_STR[sortIndex];
	}
	

	@Override
	protected String getSameTopStatementOrderByString( int sortIndex )
	{		
		// Fragments without the LOCALIZED_SORT_PATTERN marker, including empty ones, pass through
		// unchanged.
		return ALLINBOXES_SAME_TOP_STATEMENT_ORDER_BY_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);	
	}

	
	@Override
	protected String getSameEndStatementOrderByString( int sortIndex )
	{		
		return ALLINBOXES_SAME_END_STATEMENT_ORDER_BY_STR[sortIndex].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);	
	}

}
