/*
 * Base for preference records. get returns the single stored instance of a subclass, creating it
 * if needed. handleMigration brings tables older than version 2 up to date by making sure a
 * backupID column exists and holds no nulls.
 */
package com.belraria.oasis.activerecord;

/** PrefsRecord is the base class for preference records.  Each one is a singleton record that takes part in backup.
 */
public abstract class PrefsRecord extends ActiveRecordBase implements Annotation.Singleton, Annotation.Backup {
	static final long serialVersionUID = 2L;

	/**
	 * Starts at 0, the same value the migration gives to old rows.
	 */
	private long backupID = 0;

	// Sync
	static Annotation._Sync _sync_backupID; 

	public static <T extends PrefsRecord> T get(Class<T> prefsClass) throws ActiveRecordException {
		return SingletonRecord.getOrCreate(prefsClass);
	}

	static void handleMigration(Migration<PrefsRecord> migration) throws ActiveRecordException {
		long oldVersion = migration.oldVersion;
		String tableName = ActiveRecord.tableName(PrefsRecord.class);
		// Versions 2 and above need no change. An existing column only has its nulls set to 0, and
		// a missing column is added with default 0.
		if (oldVersion < 2) {
			boolean hasField = Attribute.columnExists(migration, "backupID");
			if (hasField){
				Batch b = Batch.create(migration.getDatabase());
				b.sqlWrite("UPDATE " + tableName + " SET backupID = 0 WHERE backupID IS NULL");
				b.execute();
			}else{
				Batch b = Batch.create(migration.getDatabase());
				b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN backupID DEFAULT 0");
				b.execute();
			}
		}
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupID) {
		this.backupID = backupID;
	}
	
	
}
