/*
 * Builds message-list SQL limited to one folder, whose numeric id is parsed from a string, and
 * excludes invisible emails. Each getter writes the current id into slot 0 of a shared statement's
 * parameter array and returns the same object every time. The keyed getters also write the
 * critical key into slot 1. The constructor sets up strings, then statements, then sort order 0,
 * so subclass overrides of the setup steps run from here.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class MessageListNormalFolderQueryHelper  extends MailFolderQueryHelper
{

	/**
	 * Copied into a statement's slot 0 only when a getter runs, not when the field changes.
	 */
	protected long id = 0;

	
 	public MessageListNormalFolderQueryHelper( String folderId )
 	{
 		super();
		id = Long.parseLong(folderId);
		setupStatementStrings();
		setupStatements();
 		setSortOrder(0);
 	}
 	
 	/**
 	 * Long.parseLong throws NumberFormatException for a non-numeric or null string. The statements
 	 * pick up the new id on their next getter call.
 	 */
 	public void setFolderId( String folderId )
 	{
 		id = Long.parseLong(folderId);
 	}
	
	public SqlFindBase getCountStatement( JSONObject query )
	{
		Object params[] = countStatement.getParams();
		params[0] 		= id;
		return countStatement;
	}
 	
	public SqlFindBase getSimpleFindStatement( JSONObject query )
	{
		Object params[] = simpleStatement.getParams();
		params[0] 		= id;
		return simpleStatement;
	}
 	
	public SqlFindBase getKeyedSameOffsetFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameTopStatement.getParams();
		params[0] 		= id;
		params[1] 		= criticalKey;
		return sameTopStatement;
	}
	
	public SqlFindBase getKeyedSameEndFindStatement( JSONObject query, Object criticalKey )
	{
		Object params[] = sameEndStatement.getParams();
		params[0] 		= id;
		params[1] 		= criticalKey;
		return sameEndStatement;
	}

	protected void setupStatementStrings()
	{
		// The folder id is its only placeholder, matching the one-slot count array.
		countStatementStr = "SELECT COUNT(*) FROM (SELECT id FROM com_belraria_mail_Email WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0)";

		simpleStatementStr = 	"SELECT id, displayName, " +
									"sortDisplayName, flags, summary, sortSummary, previewText, " +
									"timeStamp, " +
									"SORT_KEY_PATTERN, priority " +
									"FROM com_belraria_mail_Email WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";
		
		sameTopStatementStr = 	"SELECT id, displayName, " +
									"sortDisplayName, flags, summary, sortSummary, previewText, " +
									"timeStamp, " +
									"SORT_KEY_PATTERN, priority " +
									"FROM com_belraria_mail_Email WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? " +
									"AND invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";

		sameEndStatementStr = 	"SELECT id, displayName, " +
									"sortDisplayName, flags, summary, sortSummary, previewText, " + 
									"timeStamp, " +
									"SORT_KEY_PATTERN, priority " +
									"FROM com_belraria_mail_Email WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? " + 
									"AND invisible=0 REPLACE_PATTERN LIMIT ? OFFSET ?";
	}


	protected void setupStatements() 
	{
		// Clearing first leaves Email as the only observed class, whereas the all-inboxes helper
		// also adds EmailFolder.
		classesToObserve.clear();
		classesToObserve.add(Email.class);

		countStatement = new SqlFindString();
		Object countParams[] = new Object[1];
		countStatement.setParams(countParams);

		simpleStatement = new SqlFindString();
		Object params[] = new Object[3];
		simpleStatement.setParams(params);

		sameTopStatement = new SqlFindString();
		// Four slots: folder id and key, then two left unset here. The ascending-text subclass
		// replaces these with six.
		Object sameTopParams[] = new Object[4];
		sameTopStatement.setParams(sameTopParams);
		
		sameEndStatement = new SqlFindString();
		Object sameEndParams[] = new Object[4];
		sameEndStatement.setParams(sameEndParams);

	}

}
