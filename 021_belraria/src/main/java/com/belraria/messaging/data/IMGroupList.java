/*
 * Models a folder record of data type "IM", named "IM Group List" by default, that owns a
 * one-to-many association to IMGroup records exposed through getIMGroups.
 */
package com.belraria.messaging.data;

import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.oasis.activerecord.Association;

import java.sql.ResultSet;
import java.sql.SQLException;

public class IMGroupList extends ActiveRecordFolder {

	private static final long serialVersionUID = 1L;
    protected Association.Many<IMGroup> imGroups = hasMany(IMGroup.class, 3);

	public IMGroupList() {
		super();
		this.dataType = "IM";
		this.name = "IM Group List";
	}

	/**
	 * Unlike the no-argument constructor, this does not set the default dataType and name.
	 */
	public IMGroupList(ResultSet rs) throws SQLException {
		super(rs);
	}
	
    public Association.Many<IMGroup> getIMGroups() {
        return imGroups;
    }	
    
	
}
