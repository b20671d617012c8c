/*
 * Builds the filtered message-list queries for one folder: visible emails in the folder identified
 * by id whose summary or any recipient display name matches either of two LIKE patterns.
 * setupStatements prepares four statements. Each getter writes the folder id, the optional last
 * key and the filter strings into that statement's parameter array, then returns the same object.
 * Only Email is observed.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.SqlFindBase;
import com.belraria.oasis.activerecord.SqlFindString;

import org.json.JSONObject;

public class FilterMessageListNormalFolderQueryHelper extends MessageListNormalFolderQueryHelper
{
    protected String firstWordFilter;
    protected String regularWordFilter;

    /**
     * The id is handed to the superclass, and every getter binds this.id as the first parameter.
     */
    public FilterMessageListNormalFolderQueryHelper(String id) {
        super (id);
    }
    
    public void setFirstWordFilterString (String filterString)
    {
        this.firstWordFilter = filterString;
    }
    
    public void setRegularWordFilterString (String filterString)
    {
        this.regularWordFilter = filterString;
    }
    
    /**
     * Parameter order follows the placeholders: the folder id, then first, regular, first,
     * regular, matched against a.summary twice and r.displayName twice.
     */
    @Override
    public SqlFindBase getCountStatement(JSONObject payload)
    {
        Object[] params = this.countStatement.getParams();
        params[0] = this.id;
        params[1] = this.firstWordFilter;
        params[2] = this.regularWordFilter;
        params[3] = this.firstWordFilter;
        params[4] = this.regularWordFilter;
        return this.countStatement;
    }
    
    /**
     * Slots 5 and 6, the LIMIT and OFFSET values, are left untouched here.
     */
    @Override
    public SqlFindBase getSimpleFindStatement (JSONObject payload)
    {
        Object[] params = this.simpleStatement.getParams();
        params[0] = this.id;
        params[1] = this.firstWordFilter;
        params[2] = this.regularWordFilter;
        params[3] = this.firstWordFilter;
        params[4] = this.regularWordFilter;
        return this.simpleStatement;
    }

    /**
     * lastKey goes in slot 1 for timeStamp <= ?, giving the next descending page from that key,
     * and the filters move to slots 2 to 5.
     */
    @Override
    public SqlFindBase getKeyedSameOffsetFindStatement (JSONObject payload,Object lastKey)
    {
        Object[] params = this.sameTopStatement.getParams();
        params[0] = this.id;
        params[1] = lastKey;
        params[2] = this.firstWordFilter;
        params[3] = this.regularWordFilter;
        params[4] = this.firstWordFilter;
        params[5] = this.regularWordFilter;
        return this.sameTopStatement;
    }


    /**
     * Same layout as the offset query, but with timeStamp >= ? and ascending order, so it reads
     * from the key toward newer rows.
     */
    @Override
    public SqlFindBase getKeyedSameEndFindStatement (JSONObject payload,  Object lastKey)
    {
        Object[] params = this.sameEndStatement.getParams();
        params[0] = this.id;
        params[1] = lastKey;
        params[2] = this.firstWordFilter;
        params[3] = this.regularWordFilter;
        params[4] = this.firstWordFilter;
        params[5] = this.regularWordFilter;
        return this.sameEndStatement;
    }
    
    @Override
    protected void setupStatements()
    {
        // Clearing first leaves Email as the only observed class, whatever the list held before.
        classesToObserve.clear();
        classesToObserve.add(Email.class);
        
        countStatement = new SqlFindString();
        // DISTINCT inside the subquery counts an email once however many of its recipients match,
        // and the inner join excludes emails that have no recipient row.
        countStatement.setCountStatement("SELECT COUNT(*) FROM " +
                "(SELECT DISTINCT a.id FROM com_belraria_mail_Email AS a " +
                "INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
                "WHERE +com_belraria_accounts_ActiveRecordFolder_id=? AND a.id = r.com_belraria_pim_FolderEntry_id " + 
                "AND a.invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?))");
        // Sizes track the placeholders: 5 here, 7 for the simple find and 8 for each keyed find.
        countStatement.setParams(new Object[5]);
        
        simpleStatement = new SqlFindString();
        // timeStamp is selected a second time as sortKey, the same value that keyed paging
        // compares through timeStamp.
        simpleStatement.setFindStatement("SELECT DISTINCT a.id AS id, a.displayName AS displayName" +
                ", flags, summary, previewText" +
                ", timeStamp, timeStamp AS sortKey, priority " +
                "FROM com_belraria_mail_Email AS a " +
                "INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
                "WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND a.invisible=0 AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) " +
                "ORDER BY timeStamp DESC LIMIT ? OFFSET ?");
        simpleStatement.setParams(new Object[7]);
        
        sameTopStatement = new SqlFindString();
        sameTopStatement.setFindStatement("SELECT DISTINCT a.id AS id, a.displayName AS displayName" +
                ", flags, summary, previewText" +
                ", timeStamp, timeStamp AS sortKey, priority " +
                "FROM com_belraria_mail_Email AS a " +
                "INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
                "WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0 AND " +
                "timeStamp <= ? AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) " +
                "ORDER BY timeStamp DESC LIMIT ? OFFSET ?");
        sameTopStatement.setParams(new Object[8]);

        sameEndStatement = new SqlFindString();
        sameEndStatement.setFindStatement("SELECT DISTINCT a.id AS id, a.displayName AS displayName" +
                ", flags, summary, previewText" +
                ", timeStamp, timeStamp AS sortKey, priority " +
                "FROM com_belraria_mail_Email AS a " +
                "INNER JOIN com_belraria_pim_Recipient AS r ON a.id  = r.com_belraria_pim_FolderEntry_id " +
                "WHERE +com_belraria_accounts_ActiveRecordFolder_id = ? AND invisible=0 AND " +
                "timeStamp >= ? AND (a.summary LIKE ? OR a.summary LIKE ? OR r.displayName LIKE ? OR r.displayName LIKE ?) " +
                "ORDER BY timeStamp ASC LIMIT ? OFFSET ?");
        sameEndStatement.setParams(new Object[8]);
    }

}
