package com.belraria.backup.data;

import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * This DB class holds on to the key flags for backup operations. This data
 * can be stored on the device or carried around to the server, typically 
 * this information will be used for all backup operations. 
 *
 */
public class BackupSyncSourceSettings extends ActiveRecordBase
{
	static final long serialVersionUID = 50000;

	/**
	 * Rows are looked up by this name; records used for the devInfo checksum also live in this
	 * table, keyed by their id.
	 */
	public String syncSourceName = null;
	public long lastSyncTime = 0;
	public long beginSyncTime = 0;
	public long endSyncTime = 0;
}
