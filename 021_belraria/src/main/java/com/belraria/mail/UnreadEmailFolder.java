/*
 * Synthetic folder whose contents come from a query over Email records instead of stored
 * membership, so appends to it do nothing.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

public class UnreadEmailFolder extends SyntheticEmailFolder {

	private static final long serialVersionUID = 1L;

    @Override
    public SqlFind<ActiveRecordSlice> getSqlFind(Object... _slices)
    {
        // Keeps rows whose flags value has its lowest bit clear, with the caller's slices applied.
        return Sql.all(Email.class).slices(_slices).where("(flags&1)=0");
    }

	
	public UnreadEmailFolder(){ }
	
	public UnreadEmailFolder(String name, EmailAccount acct) 
	{
		super(name, acct);
	}
}
