/*
 * Builds the paging queries for a text search over emails that are not invisible, across every
 * folder whose use column is 0, when the list is sorted by display name or summary ascending.
 * Among equal texts, newer messages come first. Setup runs the parent's first and then replaces
 * the top and end statements: their strings end in OFFSET (?-1) and each holds nine parameters.
 * The keyed getters split the current item's sort key into text and timestamp. They write those,
 * after the two filter strings, into the statement's own parameter array and return that
 * statement.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListAllInboxesAscendingTextQueryHelper extends FilterMessageListAllInboxesQueryHelper  {

	public FilterMessageListAllInboxesAscendingTextQueryHelper() {
		super();
	}
	
	@Override
	public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject param,
			Object currentItem) {
		// Slots 0 to 3 feed the four LIKE placeholders. Slots 4 to 6 feed "(text = ? AND timestamp
		// < ?) OR text > ?", so the text goes in twice: key "Bob (*) 1700" binds "Bob", "1700",
		// "Bob". The array belongs to the statement, so each call overwrites the previous call's
		// values.
		Object[] keyedParams;
		keyedParams = sameTopStatement.getParams();
		keyedParams[0] = firstWordFilter;
		keyedParams[1] = regularWordFilter;
		keyedParams[2] = firstWordFilter;
		keyedParams[3] = regularWordFilter;
		keyedParams[4] = getTextString(currentItem);
		keyedParams[5] = getTimestampString(currentItem);
		keyedParams[6] = getTextString(currentItem);
		return sameTopStatement;
	}

	@Override
	public SqlFindBase getKeyedSameEndFindStatement(JSONObject param,
			Object currentItem) {
		
		// Same slot layout as the top statement; only the fragment it feeds differs.
		Object[] keyedParams;
		keyedParams = sameEndStatement.getParams();
		keyedParams[0] = firstWordFilter;
		keyedParams[1] = regularWordFilter;
		keyedParams[2] = firstWordFilter;
		keyedParams[3] = regularWordFilter;
		keyedParams[4] = getTextString(currentItem);
		keyedParams[5] = getTimestampString(currentItem);
		keyedParams[6] = getTextString(currentItem);
		return sameEndStatement;
	}
	
	// Sort keys have the form "<text> (*) <timestamp>"
	private String getTextString(Object item)  {
		// Returns the part before the first " (*) ", or the whole key if there is none, in which
		// case the text and timestamp slots get the same string. A null item fails at indexOf and
		// a non-String fails at the cast.
		String keyedString = (String)item;
		int dividerNdx = keyedString.indexOf(" (*) ");
		if (dividerNdx >= 0) {
			return (keyedString.substring(0, dividerNdx));
		}
		return(keyedString);		
	}

	private String getTimestampString(Object item)  {
		String keyedString = (String)item;
		int dividerNdx = keyedString.indexOf(" (*) ");
		if (dividerNdx >= 0) {
			// This lands on the timestamp only if SORT_KEY_DIVIDER_LENGTH equals the length of "
			// (*) "; for "Bob (*) 1700" the result is "1700".
			return (keyedString.substring(dividerNdx + SORT_KEY_DIVIDER_LENGTH));
		}
		return(keyedString);
	}

	/**
	 * Indexed by numSubKeys; only entry 2 (sortDisplayName) and entry 4 (sortSummary) add a
	 * condition. It keeps rows after the current key: equal text with an earlier timestamp, or
	 * greater text.
	 */
	protected static final String[] FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
		"",
		"",
		(""
			+ " AND (" 
			+ "(J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp < ?)"
			+ " OR J1.sortDisplayName > ? LOCALIZED_SORT_PATTERN)"
			+ " ORDER BY " + "J1.sortDisplayName ASC, timeStamp DESC "),
		"",
		(""
			+ " AND (" 
			+ "(J1.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp < ?)"
			+ " OR J1.sortSummary > ? LOCALIZED_SORT_PATTERN)"
			+ " ORDER BY " + "J1.sortSummary ASC, timeStamp DESC "),
		""
		};	
	/**
	 * Mirror image: equal text with a later timestamp, or smaller text, ordered in reverse so rows
	 * nearest the key come first.
	 */
	protected static final String[] FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = {
		"",
		"",
		(""
			+ " AND (" 
			+ "(J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN AND timestamp > ?)"
			+ " OR J1.sortDisplayName < ? LOCALIZED_SORT_PATTERN)"
			+ " ORDER BY " + "J1.sortDisplayName DESC, timeStamp ASC "),
		"",
		(""
			+ " AND (" 
			+ "(J1.sortSummary = ? LOCALIZED_SORT_PATTERN AND timestamp > ?)"
			+ " OR J1.sortSummary < ? LOCALIZED_SORT_PATTERN)"
			+ " ORDER BY " + "J1.sortSummary DESC, timeStamp ASC "),
		""
		};	
	
	@Override
	protected void setupStatementStrings() {
        super.setupStatementStrings();
        
		// OFFSET (?-1) makes a bound value of 1 skip nothing. The LIKE group is bracketed because
		// AND binds tighter than OR; otherwise a following AND condition would restrict only the
		// last LIKE.
		sameTopStatementStr = (""
				+ "SELECT DISTINCT "
				+ "J1.id AS id, "
				+ "J1.displayName AS displayName, "
				+ "J1.sortDisplayName AS sortDisplayName, "
				+ "J1.flags AS flags, "
				+ "J1.summary AS summary, "
				+ "J1.sortSummary AS sortSummary, "
				+ " previewText, "
				+ "J1.timeStamp AS timeStamp, " 
				+ "SORT_KEY_PATTERN, "
				+ "J1.priority AS priority "
				+ "FROM com_belraria_mail_Email AS J1 "
				+ "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 "
				+ "ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 "
				+ "INNER JOIN com_belraria_pim_Recipient AS J3 "
				+ "ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE "
				+ "(J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)"
				+ "REPLACE_PATTERN" 
				+ " LIMIT ? OFFSET (?-1)"	
				); 
		sameEndStatementStr = (""
				+ "SELECT DISTINCT "
				+ "J1.id AS id, "
				+ "J1.displayName AS displayName, "
				+ "J1.sortDisplayName AS sortDisplayName, "
				+ "J1.flags AS flags, "
				+ "J1.summary AS summary, "
				+ "J1.sortSummary AS sortSummary, "
				+ " previewText, "
				+ "J1.timeStamp AS timeStamp, " 
				+ "SORT_KEY_PATTERN, "
				+ "J1.priority AS priority "
				+ "FROM com_belraria_mail_Email AS J1 "
				+ "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 "
				+ "ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 "
				+ "INNER JOIN com_belraria_pim_Recipient AS J3 "
				+ "ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE "
				+ "(J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)"
				+ "REPLACE_PATTERN" 
				+ " LIMIT ? OFFSET (?-1)"	
				); 
	}

    @Override
    protected void setupStatements()  {
    	super.setupStatements();
        
        // 4 filters + 3 key values + LIMIT + OFFSET = 9 slots. Calling super afterwards would
        // restore the parent's seven-slot arrays.
        sameTopStatement = new SqlFindString();
        sameTopStatement.setParams(new Object[9]);
        sameEndStatement = new SqlFindString();
        sameEndStatement.setParams(new Object[9]);
    }

	@Override
	protected String getSameTopStatementOrderByString(int numSubKeys) {
		// A numSubKeys outside 0 to 5 throws ArrayIndexOutOfBoundsException.
		return FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[numSubKeys].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}
	
	@Override
	protected String getSameEndStatementOrderByString(int numSubKeys) {
		return FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[numSubKeys].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
	}			
}
