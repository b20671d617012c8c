/*
 * Extends the flagged-message search helper with keyed paging for lists sorted ascending by text,
 * either sender name or subject. The offset key is a string holding the sort text and a timestamp
 * joined by " (*) "; getTextString and getTimestampString split it to bind the seek conditions.
 * setupStatements and setupStatementStrings run the parent's versions first and then replace the
 * same-top and same-end statements with nine-parameter forms. The order-by fragments, picked by
 * orderBy index, carry both the seek conditions and the sort direction.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListAllFlaggedAscendingTextQueryHelper extends FilterMessageListAllFlaggedQueryHelper {

    /**
     * Indexed by orderBy; only index 2 (sender) and index 4 (subject) hold text, and the others
     * are empty. Each fragment selects rows after the key: either the same text with an older
     * timestamp, or text that sorts after it. Rows come in ascending text order, newest first
     * within equal text.
     */
    protected static final String[] FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = new String [] {
            "",
            "",
            " AND ((J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN"
                    + " AND timestamp < ?) OR J1.sortDisplayName > ? LOCALIZED_SORT_PATTERN"
                    + ") ORDER BY J1.sortDisplayName ASC, timeStamp DESC ", // 2 from 
            "",
            " AND ((J1.sortSummary = ? LOCALIZED_SORT_PATTERN"
                    + " AND timestamp < ?) OR J1.sortSummary > ? LOCALIZED_SORT_PATTERN"
                    + ") ORDER BY J1.sortSummary ASC, timeStamp DESC ", // 4 subject
            "",
    };

    /**
     * Mirrors the top fragments with reversed comparisons: the same text with a newer timestamp,
     * or text that sorts before it. The order is also reversed, so rows come back walking backward
     * from the key.
     */
    protected static final String[] FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR = new String [] {
            "",
            "",
            " AND ((J1.sortDisplayName = ? LOCALIZED_SORT_PATTERN"
                    + " AND timestamp > ?) OR J1.sortDisplayName < ? LOCALIZED_SORT_PATTERN"
                    + ") ORDER BY J1.sortDisplayName DESC, timeStamp ASC ", // 2 from
            "",
            " AND ((J1.sortSummary = ? LOCALIZED_SORT_PATTERN"
                    + " AND timestamp > ?) OR J1.sortSummary < ? LOCALIZED_SORT_PATTERN"
                    + ") ORDER BY J1.sortSummary DESC, timeStamp ASC ", // 4 subject
            "",
    };

    @Override
    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject msgLimits, Object offsetKey) {
        // Slots 0-3 bind the four LIKE filters and slots 4-6 bind the fragment's three
        // placeholders in order; slots 7 and 8 belong to LIMIT and OFFSET and are not set here.
        Object[] theParams = sameTopStatement.getParams();

        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        theParams[4] = getTextString(offsetKey);        // Adjusted for secondary keys
        theParams[5] = getTimestampString(offsetKey);
        theParams[6] = getTextString(offsetKey);
        
        return sameTopStatement;
    }

    @Override
    public SqlFindBase getKeyedSameEndFindStatement(JSONObject msgLimits, Object offsetKey) {
        // Binds the same slots as the top statement; only the fragment's comparisons differ.
        Object[] theParams = sameEndStatement.getParams();

        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        theParams[4] = getTextString(offsetKey);        // Adjusted for secondary keys
        theParams[5] = getTimestampString(offsetKey);
        theParams[6] = getTextString(offsetKey);
        
        return sameEndStatement;
    }

    /**
     * Returns the text before the first " (*) ", or the whole key when there is none; for example,
     * "Smith (*) 1700" gives "Smith". A key that is not a String throws ClassCastException.
     */
    private String getTextString(Object offsetKey2) {
        String offsetKeyStr = (String) offsetKey2;
        int dividerNdx = offsetKeyStr.indexOf(" (*) ");
        if (dividerNdx >= 0) {
            return offsetKeyStr.substring(0, dividerNdx);
        } else {
            return offsetKeyStr;
        }
    }

    /**
     * Returns what follows the divider, skipping SORT_KEY_DIVIDER_LENGTH characters from where it
     * starts; without a divider it returns the whole key, the same value getTextString gives.
     */
    private String getTimestampString(Object offsetKey2) {
        String offsetKeyStr = (String) offsetKey2;
        int dividerNdx = offsetKeyStr.indexOf(" (*) ");
        if (dividerNdx >= 0) {
            return offsetKeyStr.substring(dividerNdx + SORT_KEY_DIVIDER_LENGTH);
        } else {
            return offsetKeyStr;
        }
    }

    @Override
    protected void setupStatementStrings() {
        // The parent fills the count and simple strings first; the same-top and same-end strings
        // it sets are replaced below.
        super.setupStatementStrings();
        // Unlike the parent's versions, this binds the offset as OFFSET (?-1), one less than the
        // bound value. Both strings are identical, so the direction comes only from the order-by
        // fragment.
        sameTopStatementStr = "SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.sortDisplayName AS sortDisplayName, "
                + "J1.flags AS flags, J1.summary AS summary, J1.sortSummary AS sortSummary,  previewText"
                + ", J1.timeStamp AS timeStamp, SORT_KEY_PATTERN, J1.priority AS priority"
                + " FROM com_belraria_mail_Email AS J1 "
                + "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32) != 0 "
                + "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id "
                + "WHERE (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)REPLACE_PATTERN LIMIT ? OFFSET (?-1)";

        sameEndStatementStr = "SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.sortDisplayName AS sortDisplayName, "
                + "J1.flags AS flags, J1.summary AS summary, J1.sortSummary AS sortSummary,  previewText"
                + ", J1.timeStamp AS timeStamp, SORT_KEY_PATTERN, J1.priority AS priority"
                + " FROM com_belraria_mail_Email AS J1 "
                + "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32) != 0 "
                + "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id "
                + "WHERE (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)REPLACE_PATTERN LIMIT ? OFFSET (?-1)";

    }

    @Override
    protected void setupStatements() {
        // The parent's call must come first: it registers the observed classes and creates
        // seven-slot same statements, which are then replaced.
        super.setupStatements();
        sameTopStatement = new SqlFindString();
        // Nine slots: four filters, three seek values, then LIMIT and OFFSET.
        sameTopStatement.setParams(new Object[9]);
        sameEndStatement = new SqlFindString();
        sameEndStatement.setParams(new Object[9]);
    }

    @Override
    protected String getSameTopStatementOrderByString(int orderBy) {
        // Fills in the localized sort placeholder; an orderBy outside 0-5 throws
        // ArrayIndexOutOfBoundsException.
        return FILTERED_SAME_TOP_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[orderBy].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
    }

    @Override
    protected String getSameEndStatementOrderByString(int orderBy) {
        return FILTERED_SAME_END_STATEMENT_ORDER_BY_ASCENDING_TEXT_STR[orderBy].replaceAll("LOCALIZED_SORT_PATTERN", LOCALIZED_SORT_STR);
    }

}
