/*
 * ActiveRecord backup entry that fixes the data source, the service "AR" and the current schema
 * version number as version, and adds a modification time.
 */
package com.belraria.backup.constants;

import com.belraria.oasis.activerecord.ActiveRecord;

public class BackupActiveRecordEntry extends BREntry{
	
	public long modificationTime=0l;
	public <T extends ActiveRecord> BackupActiveRecordEntry(String uniqueID,int state,int type,long mtime){
		super(BREntry.ENTRY_DS_ACTIVERECORD,type,uniqueID,state,"AR", String.valueOf(ActiveRecord.getSchemaVersionNumber()),false);
		this.modificationTime=mtime;
	}
	
}
