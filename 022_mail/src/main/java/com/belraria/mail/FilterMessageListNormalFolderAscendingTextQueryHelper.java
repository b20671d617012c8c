/*
 * Builds the paging queries for a text search inside a single folder, sorted by display name or
 * summary ascending. Among equal texts, newer messages come first. The constructor passes the
 * folder id string to the parent. The keyed getters bind the inherited id ahead of the four filter
 * strings and the text and timestamp split from the current item's sort key. Setup runs the
 * parent's first and then replaces the top and end statements and their strings, giving each keyed
 * statement ten parameters.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListNormalFolderAscendingTextQueryHelper extends
		FilterMessageListNormalFolderQueryHelper {

	/**
	 * Entry 2 pages by sortDisplayName and entry 4 by sortSummary; other numSubKeys values add no
	 * condition. It keeps rows after the key: equal text with an earlier timestamp, or greater
	 * text.
	 */
	protected static final String[] FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
			"",
			"",
			(""
					+ " AND ("
					+ "(a.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?)"
					+ " OR a.sortDisplayName > ? LOCALIZED_SORT_PATTERN)"
					+ " ORDER BY " + "a.sortDisplayName ASC, timeStamp DESC "),
			"",
			(""
					+ " AND ("
					+ "(a.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?)"
					+ " OR a.sortSummary > ? LOCALIZED_SORT_PATTERN)"
					+ " ORDER BY " + "a.sortSummary ASC, timeStamp DESC "), "" };
	/**
	 * Reverse direction: equal text with a later timestamp, or smaller text, in descending order
	 * from the key.
	 */
	protected static final String[] FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
			"",
			"",
			(""
					+ " AND ("
					+ "(a.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?)"
					+ " OR a.sortDisplayName < ? LOCALIZED_SORT_PATTERN)"
					+ " ORDER BY " + "a.sortDisplayName DESC, timeStamp ASC "),
			"",
			(""
					+ " AND ("
					+ "(a.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?)"
					+ " OR a.sortSummary < ? LOCALIZED_SORT_PATTERN)"
					+ " ORDER BY " + "a.sortSummary DESC, timeStamp ASC "), "" };

	public FilterMessageListNormalFolderAscendingTextQueryHelper(
			String folderIdString) {
		super(folderIdString);
	}

	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject param,
			Object currentItem) {
		// Slots 1 to 4 are the LIKE filters and slots 5 to 7 the key's text, timestamp and text
		// again; "Ann (*) 42" binds "Ann", "42", "Ann".
		Object[] keyedParams;
		keyedParams = sameTopStatement.getParams();
		// The folder id comes first to match "com_belraria_accounts_ActiveRecordFolder_id = ?", the
		// first placeholder in the statement.
		keyedParams[0] = id;
		keyedParams[1] = firstWordFilter;
		keyedParams[2] = regularWordFilter;
		keyedParams[3] = firstWordFilter;
		keyedParams[4] = regularWordFilter;
		keyedParams[5] = getTextString(currentItem);
		keyedParams[6] = getTimestampString(currentItem);
		keyedParams[7] = getTextString(currentItem);
		return sameTopStatement;
	}

	@Override
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject param,
			Object currentItem) {
		// Same layout as the top statement; every slot sits one higher than in the all-inboxes
		// helper because the folder id comes first.
		Object[] keyedParams = sameEndStatement.getParams();
		keyedParams[0] = id;
		keyedParams[1] = firstWordFilter;
		keyedParams[2] = regularWordFilter;
		keyedParams[3] = firstWordFilter;
		keyedParams[4] = regularWordFilter;
		keyedParams[5] = getTextString(currentItem);
		keyedParams[6] = getTimestampString(currentItem);
		keyedParams[7] = getTextString(currentItem);
		return sameEndStatement;
	}

	// Sort keys have the form "<text> (*) <timestamp>"
	private String getTextString(Object item) {
		// Returns the text before the first divider, or the whole key if there is none; a null or
		// non-String item throws.
		String keyedString = (String) item;
		int dividerNdx = keyedString.indexOf(" (*) ");
		if (dividerNdx >= 0) {
			return (keyedString.substring(0, dividerNdx));
		}
		return (keyedString);
	}

	private String getTimestampString(Object item) {
		// Skips SORT_KEY_DIVIDER_LENGTH characters from the divider. Without a divider it returns
		// the whole key, the same as the text part.
		String keyedString = (String) item;
		int dividerNdx = keyedString.indexOf(" (*) ");
		if (dividerNdx >= 0) {
			return (keyedString.substring(dividerNdx + SORT_KEY_DIVIDER_LENGTH));
		}
		return (keyedString);
	}

	@Override
	protected void setupStatementStrings() {
		super.setupStatementStrings();

		// OFFSET (?-1) makes a bound value of 1 skip nothing. The folder and invisible tests sit
		// outside the bracketed LIKE group, so every match stays in the given folder.
		sameTopStatementStr = ("SELECT DISTINCT a.id AS id, a.displayName AS displayName, "
				+ "sortDisplayName, flags, summary, sortSummary, previewText, timeStamp, "
				+ "SORT_KEY_PATTERN, "
				+ "priority "
				+ "FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r "
				+ "ON a.id  = r.com_belraria_pim_FolderEntry_id "
				+ "WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0 "
				+ "AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) "
				+ "REPLACE_PATTERN" + " LIMIT ? OFFSET (?-1)");
		sameEndStatementStr = ("SELECT DISTINCT a.id AS id, a.displayName AS displayName, "
				+ "sortDisplayName, flags, summary, sortSummary, previewText, timestamp, "
				+ "SORT_KEY_PATTERN, "
				+ "priority "
				+ "FROM com_belraria_mail_Email AS a INNER JOIN com_belraria_pim_Recipient AS r "
				+ "ON a.id  = r.com_belraria_pim_FolderEntry_id "
				+ "WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0 "
				+ "AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) "
				+ "REPLACE_PATTERN" + " LIMIT ? OFFSET (?-1)");
	}

	@Override
	protected void setupStatements() {
		super.setupStatements();
		// Ten slots: folder id, four filters, three key values, LIMIT and OFFSET; these replace
		// whatever the parent built.
		sameTopStatement = new SqlFindString();
		sameTopStatement.setParams(new Object[10]);
		sameEndStatement = new SqlFindString();
		sameEndStatement.setParams(new Object[10]);
	}

	@Override
	protected String getSameTopStatementOrderByString(int numSubKeys) {
		// A numSubKeys outside 0 to 5 throws ArrayIndexOutOfBoundsException; replaceAll
		// substitutes both markers in the fragment.
		return FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[numSubKeys]
				.replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}

	@Override
	protected String getSameEndStatementOrderByString(int numSubKeys) {
		return FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[numSubKeys]
				.replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}
}
