/*
 * Builds the message-list queries across all folders selected by the use = 0 subquery, narrowed to
 * visible emails whose summary or any recipient display name matches either of two LIKE patterns.
 * setupStatements creates four statements once. Each getter then writes the current filter
 * strings, and for keyed pages the last sort key, into that statement's shared parameter array and
 * returns the same object. The setters must therefore run before the getters for the filters to
 * take effect.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListAllInboxesQueryHelper extends MessageListAllInboxesQueryHelper
{
    /**
     * Both patterns are bound twice per query, once against J1.summary and once against
     * J3.displayName, in the order first, regular, first, regular.
     */
    protected String firstWordFilter;
    protected String regularWordFilter;

    public void setFirstWordFilterString (String filterString)
    {
        this.firstWordFilter = filterString;
    }
    
    public void setRegularWordFilterString (String filterString)
    {
        this.regularWordFilter = filterString;
    }
    
    /**
     * Fills only the four LIKE slots, because the count statement has no paging parameters.
     */
    @Override
    public SqlFindBase getCountStatement(JSONObject payload)
    {
        Object[] params = this.countStatement.getParams();
        params[0] = this.firstWordFilter;
        params[1] = this.regularWordFilter;
        params[2] = this.firstWordFilter;
        params[3] = this.regularWordFilter;
        return this.countStatement;
    }
    
    /**
     * Slots 4 and 5, the LIMIT and OFFSET values, are not written here.
     */
    @Override
    public SqlFindBase getSimpleFindStatement (JSONObject payload)
    {
        Object[] params = this.simpleStatement.getParams();
        params[0] = this.firstWordFilter;
        params[1] = this.regularWordFilter;
        params[2] = this.firstWordFilter;
        params[3] = this.regularWordFilter;
        return this.simpleStatement;
    }

    /**
     * Slot 0 takes lastKey for timeStamp <= ?, so this page continues downward from the last key
     * in descending order. The filters shift to slots 1 to 4, and LIMIT and OFFSET sit in slots 5
     * and 6.
     */
    @Override
    public SqlFindBase getKeyedSameOffsetFindStatement (JSONObject payload, Object lastKey)
    {
        Object[] params = this.sameTopStatement.getParams();
        params[0] = lastKey;
        params[1] = this.firstWordFilter;
        params[2] = this.regularWordFilter;
        params[3] = this.firstWordFilter;
        params[4] = this.regularWordFilter;
        return this.sameTopStatement;
    }


    /**
     * Mirror of the keyed offset query: it uses timeStamp >= lastKey in ascending order, reading
     * from the key toward newer rows.
     */
    @Override
    public SqlFindBase getKeyedSameEndFindStatement (JSONObject payload,  Object lastKey)
    {
        Object[] params = this.sameEndStatement.getParams();
        params[0] = lastKey;
        params[1] = this.firstWordFilter;
        params[2] = this.regularWordFilter;
        params[3] = this.firstWordFilter;
        params[4] = this.regularWordFilter;
        return this.sameEndStatement;
    }

    /**
     * Array sizes must match the placeholder counts: 4 for the count, 6 for the simple find and 7
     * for each keyed find.
     */
    @Override
    protected void setupStatements() {
        classesToObserve.add(Email.class);
        classesToObserve.add(EmailFolder.class);
        countStatement = new SqlFindString();
        // The inner SELECT DISTINCT counts each email once even when several recipient rows match,
        // and the inner join drops emails that have no recipient row.
        countStatement.setCountStatement("SELECT count(*) FROM (SELECT DISTINCT J1.id FROM com_belraria_mail_Email AS J1 INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?)");
        countStatement.setParams(new Object[4]);
    
        simpleStatement = new SqlFindString();
        // timeStamp is selected twice so the same value also serves as sortKey for keyed paging.
        simpleStatement.setFindStatement("SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.flags AS flags, J1.summary AS summary, previewText, J1.timeStamp AS timeStamp, J1.timeStamp AS sortKey, J1.priority AS priority FROM com_belraria_mail_Email AS J1 INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ? ORDER BY timeStamp DESC LIMIT ? OFFSET ?");
        simpleStatement.setParams(new Object[6]);
        
        sameTopStatement = new SqlFindString();
        sameTopStatement.setFindStatement("SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.flags AS flags, J1.summary AS summary, previewText, J1.timeStamp AS timeStamp, J1.timeStamp AS sortKey, J1.priority AS priority FROM com_belraria_mail_Email AS J1 INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE timeStamp <= ? AND (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?) ORDER BY timeStamp DESC LIMIT ? OFFSET ?");
        sameTopStatement.setParams(new Object[7]);
        
        sameEndStatement= new SqlFindString();
        sameEndStatement.setFindStatement("SELECT DISTINCT J1.id AS id, J1.displayName AS displayName, J1.flags AS flags, J1.summary AS summary, previewText, J1.timeStamp AS timeStamp, J1.timeStamp AS sortKey, J1.priority AS priority FROM com_belraria_mail_Email AS J1 INNER JOIN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0) AS J2 ON J2.id = J1.com_belraria_accounts_ActiveRecordFolder_id AND J1.invisible=0 INNER JOIN com_belraria_pim_Recipient AS J3 ON J1.id  = J3.com_belraria_pim_FolderEntry_id WHERE timeStamp >= ?  AND (J1.summary LIKE ? OR J1.summary LIKE ? OR J3.displayName LIKE ? OR J3.displayName LIKE ?) ORDER BY timeStamp ASC LIMIT ? OFFSET ?");
        sameEndStatement.setParams(new Object[7]);
    }

}
