/*
 * Adds a text search to the query helper for messages whose flags have bit 32 set and are not
 * invisible, in folders whose use is not 3. The caller sets the first-word and regular-word filter
 * strings and then asks for a statement. Each getter writes the filters into the first four
 * parameters of a statement created once in setupStatements and returns that same object. Messages
 * are joined to their recipients so a match in the subject or in any recipient's display name
 * counts, and DISTINCT keeps one row per message.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListAllFlaggedQueryHelper extends MessageListAllFlaggedQueryHelper {

    /**
     * Bound to the first and third LIKE, against summary and against recipient display name.
     */
    protected String firstWordFilter; // First word must match beginning of word.
    /**
     * Bound to the second and fourth LIKE.
     */
    protected String regularWordFilter; // Other words can match middle or end of word.

    /**
     * The getters read both filter fields at call time, so both must be set before a statement is
     * requested.
     */
    public void setFirstWordFilterString(String filterString) {
        firstWordFilter = filterString;
    }

    public void setRegularWordFilterString(String filterString) {
        regularWordFilter = filterString;
    }

    @Override
    public SqlFindBase getCountStatement(JSONObject msgLimits) {
        // The same statement object is returned on every call, so parameters from an earlier call
        // are overwritten.
        Object[] theParams = countStatement.getParams();
        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        return countStatement;
    }

    @Override
    public SqlFindBase getSimpleFindStatement(JSONObject msgLimits) {
        // Slots 4 and 5 belong to LIMIT and OFFSET and are not set here.
        Object[] theParams = simpleStatement.getParams();

        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        return simpleStatement;
    }

    @Override
    public SqlFindBase getKeyedSameOffsetFindStatement(JSONObject msgLimits, Object offsetKey) {
        // Slot 4 takes the offset key for the order-by fragment's single placeholder; slots 5 and
        // 6 belong to LIMIT and OFFSET.
        Object[] theParams = sameTopStatement.getParams();

        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        theParams[4] = offsetKey;
        return sameTopStatement;
    }

    @Override
    public SqlFindBase getKeyedSameEndFindStatement(JSONObject msgLimits, Object offsetKey) {
        // Binds the same slots as the top statement, for paging from the end.
        Object[] theParams = sameEndStatement.getParams();

        theParams[0] = firstWordFilter;
        theParams[1] = regularWordFilter;
        theParams[2] = firstWordFilter;
        theParams[3] = regularWordFilter;
        theParams[4] = offsetKey;
        return sameEndStatement;
    }

    @Override
    protected void setupStatementStrings() {
        // TODO:  Filter will logically really be: WHERE ((J1.summary LIKE ? OR J1.summary LIKE ?) OR (J3.displayname LIKE ? OR J3.displayname LIKE ?))
        countStatementStr = "SELECT count(*) FROM (SELECT DISTINCT J1.id FROM com_belraria_mail_Email AS J1 " +
                "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32)!=0 " +
                "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)";

        // Placeholders are the four filters, then LIMIT and OFFSET; REPLACE_PATTERN marks where
        // further SQL follows the filter.
        simpleStatementStr = "SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.sortDisplayName AS sortDisplayName, " +
                "J1.flags AS flags, J1.summary AS summary, J1.sortSummary AS sortSummary,  previewText" +
                ", J1.timeStamp AS timeStamp, J1.priority AS priority " +
                "FROM com_belraria_mail_Email AS J1 " +
                "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32)!=0 " +
                "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id" +
                " WHERE J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?REPLACE_PATTERN LIMIT ? OFFSET ?";

        // SORT_KEY_PATTERN marks an extra selected column and REPLACE_PATTERN the keyed condition.
        // The filter ORs are parenthesized, so a condition joined there with AND applies to all
        // four.
        sameTopStatementStr = "SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.sortDisplayName AS sortDisplayName, " +
                "J1.flags AS flags, J1.summary AS summary, J1.sortSummary AS sortSummary,  previewText" +
                ", J1.timeStamp AS timeStamp, SORT_KEY_PATTERN, J1.priority AS priority " +
                "FROM com_belraria_mail_Email AS J1 " +
                "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32) != 0 " +
                "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id" +
                " WHERE (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)REPLACE_PATTERN LIMIT ? OFFSET ?";

        // Same text as sameTopStatementStr.
        sameEndStatementStr =  "SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.sortDisplayName AS sortDisplayName, " +
                "J1.flags AS flags, J1.summary AS summary, J1.sortSummary AS sortSummary,  previewText" +
                ", J1.timeStamp AS timeStamp, SORT_KEY_PATTERN, J1.priority AS priority " +
                "FROM com_belraria_mail_Email AS J1 " +
                "INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use != 3) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 AND (J1.flags&32) != 0 " +
                "INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id" +
                " WHERE (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)REPLACE_PATTERN LIMIT ? OFFSET ?";
    }

    @Override
    protected void setupStatements() {
        classesToObserve.add(Email.class);
        classesToObserve.add(EmailFolder.class);

        // Array sizes match the placeholder counts: 4 for the count, 6 for the simple form
        // (filters, LIMIT, OFFSET) and 7 for the keyed forms.
        countStatement = new SqlFindString();
        countStatement.setParams(new Object[4]);

        simpleStatement = new SqlFindString();
        simpleStatement.setParams(new Object[6]);

        sameTopStatement = new SqlFindString();
        sameTopStatement.setParams(new Object[7]);

        sameEndStatement = new SqlFindString();
        sameEndStatement.setParams(new Object[7]);
    }

}
