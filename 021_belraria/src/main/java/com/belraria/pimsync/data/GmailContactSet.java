/*
 * A ContactSet that also carries a remote id, which is read from the remoteId column when the set
 * is built from a result row.
 */
package com.belraria.pimsync.data;

import com.belraria.pim.ContactSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GmailContactSet extends ContactSet
{
	private static final long serialVersionUID = 1L;

	private String remoteId;

	public GmailContactSet()
	{
		super();
	}

	public GmailContactSet(ResultSet rs) throws SQLException
	{
		super(rs);
		remoteId = rs.getString("remoteId");
	}

	public String getRemoteId()
	{
		return remoteId;
	}

	public void setRemoteId(String remoteId)
	{
		this.remoteId = remoteId;
	}

}
