/*
 * A synthetic folder that holds every Email record, whatever its account, with the caller's slices
 * passed through to the query.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

/**
 * Represents a set of all email messages across all accounts
 */
public class AllMessagesEmailFolder extends SyntheticEmailFolder
{
    private static final long serialVersionUID = 1L;
    
    @Override
    public SqlFind<ActiveRecordSlice> getSqlFind(Object...slices) {
        // No account or folder filter is applied; the slices only choose which parts of each
        // record are loaded.
        return Sql.all(Email.class).slices(slices);
    }
    
    public AllMessagesEmailFolder()
    {
        super();
    }
    public AllMessagesEmailFolder(String name, EmailAccount acct)
    {
        super(name, acct);
    }
}
