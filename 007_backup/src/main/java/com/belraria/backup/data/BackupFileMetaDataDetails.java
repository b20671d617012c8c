/*
 * Maps one backed-up file's record to an ActiveRecord table row, holding its path, modification
 * stamp, size, permission text, service, version and registry flag. When the schema version rises,
 * handleMigration upgrades older tables in place.
 */
package com.belraria.backup.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

public class BackupFileMetaDataDetails extends ActiveRecordBase {
	/**
	 * Same number as the 50101 threshold that handleMigration compares the old schema version
	 * against.
	 */
	static final long serialVersionUID = 50101L;

	public String fullFilePath;
	public long filelastModifiedStamp;
	public long fileSize;
	public String filePermssion;
	public String service;
	public String version;
	public boolean isRegistry;
	
	/**
	 * Handles any future migration from previous schema version to the latest schema version
	 * 
	 * @param migration Migration object 
	 */
	public static void handleMigration(Migration<BackupFileMetaDataDetails> migration)
			throws ActiveRecordException {

		long oldVersion = migration.getOldVersion();
		String tblName = ActiveRecord.tableName(BackupFileMetaDataDetails.class); // BackupFileMetaData table name
		// Tables from any version before 50101 lack service, version and isRegistry. Each column
		// is checked first and added only when missing, so a partly upgraded table or a repeated
		// run never adds a column twice.
		if (oldVersion < 50101L)
		{
			boolean colExists = Attribute.columnExists(migration, "service");
			if (!colExists) {
				// add service, more info
				Batch b = Batch.create(migration.getDatabase());
				b.sqlWrite("ALTER TABLE " + tblName + " ADD COLUMN " + "service" + " TEXT", new Object[0]);
				b.execute();
			}
			
			colExists = Attribute.columnExists(migration, "version");
			if (!colExists) {
				// add version, more info
				Batch b = Batch.create(migration.getDatabase());
				b.sqlWrite("ALTER TABLE " + tblName + " ADD COLUMN " + "version" + " TEXT", new Object[0]);
				b.execute();
			}
			
			colExists = Attribute.columnExists(migration, "isRegistry");
			if (!colExists) {
				// add isRegistry, more info
				Batch b = Batch.create(migration.getDatabase());
				// The boolean isRegistry field is stored in an INTEGER column.
				b.sqlWrite("ALTER TABLE " + tblName + " ADD COLUMN " + "isRegistry" + " INTEGER", new Object[0]);
				b.execute();
			}
		}
	}

}
