/*
 * Superlog is a stored record for one log entry, whose fields are contact, display name, number,
 * type, start time, duration, picture location and label, all kept as strings. When the stored
 * schema is older, the migration hook adds the label column to the existing table.
 */
package com.belraria.superlog;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;

public final class Superlog extends ActiveRecordBase implements Annotation.Backup {
	
	private static final long serialVersionUID = 4200000000000000002L;

	public Superlog()
	{
	}
	
	public long getBackupID()
	{
		// Every instance reports a backup ID of 0, and setBackupID keeps nothing.
		return 0;
	}

	public void setBackupID(long id)
	{
	}
	
	public static void handleMigration(Migration<Superlog> migration) throws ActiveRecordException
	{
		long fromVersion = migration.getOldVersion();
		
		// Older schemas lack the 'label' column
		if (fromVersion < 4200000000000000002L)
		{
			Database db = migration.getDatabase();
			String tableName = ActiveRecord.tableName(Superlog.class);
	
			Batch batch = Batch.create(db);
			// DEFAULT '' gives rows saved before the upgrade an empty label instead of null.
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN label TEXT DEFAULT ''", new Object[0]);
			// The statement runs only when execute is called.
			batch.execute();
		}
	}

	// Constructor
	public Superlog(String contactId, String displayName, String number, String type,
			String startTime, String duration, String pictureLoc, String label) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.number = number;
		this.type = type;
		this.startTime = startTime;
		this.duration = duration;
		this.pictureLoc = pictureLoc;
		this.label = label;
		
	}
	String contactId;
	String displayName;
	String number;
	String type;
	String startTime;
	String duration;
	String pictureLoc;
	String label;

}
