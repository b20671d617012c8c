/*
 * Builds the SQL for a folder's message list when a text filter is active. It selects messages in
 * one folder that are not invisible and whose summary, or any recipient's display name, matches
 * either of two LIKE patterns. setupStatements creates one reusable SqlFindString per query kind,
 * each with a fixed-size parameter array. Each get...Statement method refills that same array in
 * place and returns the shared instance, so the filter setters must be called first, and a
 * returned statement's parameters change on the next call. The sortOrder value, 0 to 5, indexes
 * the parallel arrays below.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListNormalFolderQueryHelper extends MessageListNormalFolderQueryHelper
{
	/**
	 * Indexed by sortOrder: 0 and 1 sort by time, 2 and 3 by sortDisplayName, 4 and 5 by
	 * sortSummary. The name and summary keys append the timestamp after ' (*) ', so a name 'bob'
	 * at time 123 gives the key 'bob (*) 123', and equal names still order by time.
	 */
	protected static final String[] FILTERED_SORT_KEY_COLUMNS = { "timeStamp AS sortKey", "timeStamp AS sortKey",
		"a.sortDisplayName || ' (*) ' || a.timeStamp AS sortKey", "a.sortDisplayName || ' (*) ' || a.timeStamp AS sortKey",
		"a.sortSummary || ' (*) ' || a.timeStamp AS sortKey", "a.sortSummary || ' (*) ' || a.timeStamp AS sortKey" };
	protected static final String[] FILTERED_SIMPLE_STATEMENT_ORDER_BY_STR = { " ORDER BY timestamp DESC ",
		" ORDER BY timestamp ASC ",
		" ORDER BY a.sortDisplayName ASC, timeStamp DESC ",
		" ORDER BY a.sortDisplayName DESC, timeStamp DESC ",
		" ORDER BY a.sortSummary ASC, timeStamp DESC ",
		" ORDER BY a.sortSummary DESC, timeStamp DESC " };
	/**
	 * In each keyed fragment, the '?' after sortKey takes the keyValue bound at parameter slot 5,
	 * and any LOCALIZED_SORT_PATTERN token is replaced with LOCALIZED_SORT_STR before use.
	 */
	protected static final String[] FILTERED_SAME_TOP_STATEMENT_ORDER_BY_STR = { " AND sortKey <= ? ORDER BY timestamp DESC ",
		" AND sortKey >= ? ORDER BY timestamp ASC ",
		"",
		" AND sortKey <= ? LOCALIZED_SORT_PATTERN ORDER BY a.sortDisplayName DESC, timeStamp DESC ",
		"",
		" AND sortKey <= ? LOCALIZED_SORT_PATTERN ORDER BY a.sortSummary DESC, timeStamp DESC " };
	/**
	 * Each entry reverses the comparison and direction of the matching same-top entry, so the
	 * query walks from the key toward the other end of the list.
	 */
	protected static final String[] FILTERED_SAME_END_STATEMENT_ORDER_BY_STR = { " AND timeStamp >= ? ORDER BY timeStamp ASC ",
		" AND timeStamp <= ? ORDER BY timeStamp DESC ",
		"",
		" AND sortKey >= ? LOCALIZED_SORT_PATTERN ORDER BY a.sortDisplayName ASC, timeStamp ASC ",
		"",
		" AND sortKey >= ? LOCALIZED_SORT_PATTERN ORDER BY a.sortSummary ASC, timeStamp ASC " };
	/**
	 * Bound unchanged into the LIKE placeholders, so any % or _ wildcards must already be in the
	 * string.
	 */
	protected String firstWordFilter;
	protected String regularWordFilter;

	public FilterMessageListNormalFolderQueryHelper(final String folderIdStr)
	{
		super(folderIdStr);
	}

	public void setFirstWordFilterString(final String filterString)
	{
		this.firstWordFilter = filterString;
	}

	public void setRegularWordFilterString(final String filterString)
	{
		this.regularWordFilter = filterString;
	}

	@Override
	public SqlFindBase getCountStatement(final JSONObject param)
	{
		// Slots 1 and 3 take the first-word filter and slots 2 and 4 the regular one, following
		// the WHERE order summary, summary, displayName, displayName, so each field is tested
		// against both patterns.
		Object[] argumentList = this.countStatement.getParams();
		argumentList[0] = this.id;
		argumentList[1] = this.firstWordFilter;
		argumentList[2] = this.regularWordFilter;
		argumentList[3] = this.firstWordFilter;
		argumentList[4] = this.regularWordFilter;
		return this.countStatement;
	}

	@Override
	public SqlFindBase getSimpleFindStatement(final JSONObject param)
	{
		// Only five of the seven slots are set here; the last two belong to the LIMIT and OFFSET
		// placeholders.
		Object[] argumentList = this.simpleStatement.getParams();
		argumentList[0] = this.id;
		argumentList[1] = this.firstWordFilter;
		argumentList[2] = this.regularWordFilter;
		argumentList[3] = this.firstWordFilter;
		argumentList[4] = this.regularWordFilter;
		return this.simpleStatement;
	}

	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(final JSONObject param, final Object keyValue)
	{
		Object[] argumentList = this.sameTopStatement.getParams();
		argumentList[0] = this.id;
		argumentList[1] = this.firstWordFilter;
		argumentList[2] = this.regularWordFilter;
		argumentList[3] = this.firstWordFilter;
		argumentList[4] = this.regularWordFilter;
		// Slot 5 goes to the key '?' from the ORDER BY fragment; slots 6 and 7 remain for LIMIT
		// and OFFSET.
		argumentList[5] = keyValue;
		return this.sameTopStatement;
	}

	@Override
	public SqlFindBase getKeyedSameEndFindStatement(final JSONObject param, final Object keyValue)
	{
		Object[] argumentList = this.sameEndStatement.getParams();
		argumentList[0] = this.id;
		argumentList[1] = this.firstWordFilter;
		argumentList[2] = this.regularWordFilter;
		argumentList[3] = this.firstWordFilter;
		argumentList[4] = this.regularWordFilter;
		argumentList[5] = keyValue;
		return this.sameEndStatement;
	}

	@Override
	protected void setupStatementStrings()
	{
		// The join yields one row per recipient, so DISTINCT a.id in the subquery counts a message
		// once even when several of its recipients match.
		this.countStatementStr =
				"SELECT COUNT(*) FROM (SELECT DISTINCT a.id FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r"
						+ " ON a.id  = r.com_belraria_pim_FolderEntry_id WHERE +"
						+ "com_belraria_accounts_ActiveRecordFolder_id"
						+ "=? AND a.id = r.com_belraria_pim_FolderEntry_id AND a.invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR "
						+ "r.displayName LIKE ? OR r.displayName LIKE ?))";
		this.simpleStatementStr =
				"SELECT DISTINCT a.id AS id, a.displayName AS displayName, sortDisplayName, flags, summary, sortSummary, summary, previewText, "
						+ "timeStamp, SORT_KEY_PATTERN, priority FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r " +
						"ON a.id  = r.com_belraria_pim_FolderEntry_id WHERE +" +
						"com_belraria_accounts_ActiveRecordFolder_id" +
						" = ? AND a.invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR "
						+
						"r.displayName LIKE ? OR r.displayName LIKE ?) REPLACE_PATTERN LIMIT ? OFFSET ?";
		this.sameTopStatementStr =
				"SELECT DISTINCT a.id AS id, a.displayName AS displayName, sortDisplayName, flags, summary, sortSummary, previewText, "
						+
						"timeStamp, SORT_KEY_PATTERN, priority FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r "
						+
						"ON a.id  = r.com_belraria_pim_FolderEntry_id WHERE +"
						+ "com_belraria_accounts_ActiveRecordFolder_id"
						+ " = ? AND invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) REPLACE_PATTERN LIMIT ? OFFSET ?";
		this.sameEndStatementStr =
				"SELECT DISTINCT a.id AS id, a.displayName AS displayName, sortDisplayName, flags, summary, sortSummary, previewText, "
						+
						"timestamp, SORT_KEY_PATTERN, priority FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r "
						+
						"ON a.id  = r.com_belraria_pim_FolderEntry_id WHERE +"
						+ "com_belraria_accounts_ActiveRecordFolder_id"
						+ " = ? AND invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) REPLACE_PATTERN LIMIT ? OFFSET ?";
	}

	@Override
	protected void setupStatements()
	{
		// Only Email is registered as observed, replacing whatever was there. Array sizes match
		// the '?' counts: five filter slots for count, plus LIMIT and OFFSET for simple, plus the
		// key slot for keyed queries.
		this.classesToObserve.clear();
		this.classesToObserve.add(Email.class);
		this.countStatement = new SqlFindString();
		this.countStatement.setParams(new Object[0x5]);
		this.simpleStatement = new SqlFindString();
		this.simpleStatement.setParams(new Object[0x7]);
		this.sameTopStatement = new SqlFindString();
		this.sameTopStatement.setParams(new Object[0x8]);
		this.sameEndStatement = new SqlFindString();
		this.sameEndStatement.setParams(new Object[0x8]);
	}

	@Override
	protected String getSortKeyColumn(final int sortOrder)
	{
		return FILTERED_SORT_KEY_COLUMNS[sortOrder];
	}

	@Override
	protected String getSimpleStatementOrderByString(final int sortOrder)
	{
		return FILTERED_SIMPLE_STATEMENT_ORDER_BY_STR[sortOrder];
	}

	@Override
	protected String getSameTopStatementOrderByString(final int sortOrder)
	{
		// String.replaceAll treats its first argument as a regex and gives $ and backslash special
		// meaning in the replacement, so LOCALIZED_SORT_STR must not contain them.
		return FILTERED_SAME_TOP_STATEMENT_ORDER_BY_STR[sortOrder].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}

	@Override
	protected String getSameEndStatementOrderByString(final int sortOrder)
	{
		return FILTERED_SAME_END_STATEMENT_ORDER_BY_STR[sortOrder].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}
}
