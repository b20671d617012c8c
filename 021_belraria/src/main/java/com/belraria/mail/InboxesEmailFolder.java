/*
 * Defines a folder with no storage of its own whose contents are a query over Email rows, filtered
 * by the folder each email sits in.
 */
package com.belraria.mail;

import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;

/** The "All inboxes" view: every email whose folder is used as an inbox. */
public class InboxesEmailFolder extends SyntheticEmailFolder {

	private static final long serialVersionUID = 1L;

	@Override
	public SqlFind<ActiveRecordSlice> getSqlFind(Object... slices)
	{
		// Keeps only emails whose folder id is among Folder rows with use 0; the slices are passed
		// through unchanged.
		return Sql.all(Email.class).slices(slices)
				.where("com_belraria_accounts_ActiveRecordFolder_id IN (SELECT id FROM com_belraria_pim_Folder WHERE use = 0)");
	}

	public InboxesEmailFolder() {
		super();
	}

	public InboxesEmailFolder(String name, EmailAccount acct) {
		super(name, acct);
	}
}
