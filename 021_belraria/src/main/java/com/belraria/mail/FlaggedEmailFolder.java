/*
 * Defines a folder whose contents come from a query instead of stored membership: every Email
 * within the given slices whose flags have the bit with value 32 set and the bit with value 256
 * clear.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

public class FlaggedEmailFolder extends SyntheticEmailFolder {

	private static final long serialVersionUID = 1L;

	
	@Override
	public SqlFind<ActiveRecordSlice> getSqlFind(Object... slices)
	{
		return Sql.all(Email.class).slices(slices)
				.where("(flags&32)!=0 AND (flags&256)=0");
	}

	public FlaggedEmailFolder() {
		super();

	}
	
	public FlaggedEmailFolder(String name, EmailAccount acct) {
		super(name, acct);
	}

}
