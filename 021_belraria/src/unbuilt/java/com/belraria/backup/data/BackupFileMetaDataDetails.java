package com.belraria.backup.data;

import com.belraria.oasis.activerecord.ActiveRecordBase;

/**
 * DB record to maintain the backup operation specific information
 * which can be stored on the device itself
 *
 */
public class BackupFileMetaDataDetails extends ActiveRecordBase
{
	/**
	 * The field names below are used as column names in the "fullFilePath=?" lookups.
	 */
	static final long serialVersionUID = 50100;

	public String fullFilePath;
	public long filelastModifiedStamp;
	public long fileSize;
	public String filePermssion;
	public String service;
	public String version;
	public boolean isRegistry;
}
