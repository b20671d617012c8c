/*
 * Holds the persisted location preferences as a single prefs record, with on/off switches, a key
 * string, a timestamp and a bit-flag integer that currently carries the airport greeting. The
 * static handleMigration upgrades an existing table step by step from whatever schema version it
 * was stored at. setFromJSONObject fills the fields from a JSON backup by reflection and then
 * repairs useGoogle for backups older than version 8. The remaining methods read and write the
 * fields, with the airport greeting read and written through a bit mask.
 */
package com.belraria.location.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.PrefsRecord;

import org.json.JSONObject;

public class LocationServicesPrefs extends PrefsRecord
{
	/**
	 * Equals the version bound of the last migration step and of the restore check in
	 * setFromJSONObject.
	 */
	private static final long serialVersionUID = 8L;

	private boolean autoLocate = false;

	private boolean useGps = false;

	private boolean geotagPhotos = false;

	private boolean useBackgroundDataCollection = false;
    
	private boolean isTermsOfUseAccepted = false;

	private boolean useGoogle = false;
	    
	/**
	 * New records start with the airport greeting on, but rows migrated from before version 5 get
	 * this column with DEFAULT 0, so the greeting is off for them.
	 */
	private int extraFlagsForFutureUse = 1; // bit 0 is airport greeting

	private String pkey = "";

	private long msAssistedReqTime = 0;

    static public final int airportGreetingFlag = 1;
	
	public LocationServicesPrefs()
	{
		super();
		// The same backup ID that the migration steps write into existing rows.
		setBackupID(-10000420L);
	}

	public static void handleMigration(Migration<LocationServicesPrefs> migration) throws ActiveRecordException
	{
		long oldVersion = migration.getOldVersion();
		// The steps are separate ifs rather than else-ifs, so a table stored at version 4 runs all
		// four steps in order.
		if (oldVersion < 5)
		{
			// Removing "termsOfUsePresented" and "useLocationServices" attributes
			Database db = migration.getDatabase();
			String tableName = ActiveRecord.tableName(LocationServicesPrefs.class);
			StringBuilder tableCreate = new StringBuilder(128);
			StringBuilder queryStr = new StringBuilder(128);

			// Fills the two buffers, which are then used as the column definitions and the select
			// list for every column except the two named ones.
			Attribute.getOldTableColumnStrings(tableCreate, queryStr, migration, new String[] {"useLocationServices", "termsOfUsePresented"});

			// Checked before the rebuild, because the result decides whether backupID is added
			// after the copy or only updated in the second batch.
			boolean backupIDExists = Attribute.columnExists(migration, "backupID");
			Batch batch = Batch.create(db);
			// Drops the two columns by copying the kept columns to a temporary table, recreating
			// the real table without them and copying the rows back.
			batch.sqlWrite("CREATE TEMPORARY TABLE table_backup(" + tableCreate.toString() + ");", new Object[0]);
			batch.sqlWrite("INSERT INTO table_backup SELECT " + queryStr.toString() + " FROM " + tableName + ";", new Object[0]);
			batch.sqlWrite("DROP TABLE " + tableName + ";", new Object[0]);
			batch.sqlWrite("CREATE TABLE " + tableName + "(" + tableCreate.toString() + ");", new Object[0]);
			batch.sqlWrite("INSERT INTO " + tableName + " SELECT " + queryStr.toString() + " FROM table_backup;", new Object[0]);
			batch.sqlWrite("DROP TABLE table_backup;", new Object[0]);
			if (!backupIDExists)
			{
				batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "backupID INTEGER DEFAULT 0", new Object[0]);
				batch.sqlWrite("UPDATE " + tableName + " SET backupID = ? WHERE pKey IS NOT NULL", new Object[] {-10000420L});
			}
			batch.execute();

			// A second batch, run only after the rebuild has finished, so the new columns are
			// added to the recreated table.
			batch = Batch.create(db);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "extraFlagsForFutureUse INTEGER DEFAULT 0", new Object[0]);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "autoLocate INTEGER DEFAULT 0", new Object[0]);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "geotagPhotos INTEGER DEFAULT 0", new Object[0]);
			if (backupIDExists)
			{
				batch.sqlWrite("UPDATE " + tableName + " SET backupID = ? WHERE pKey IS NOT NULL", new Object[] {-10000420L});
			}
			batch.execute();
		}

		// Rows still carrying backupID 0 are moved to the location services backup ID.
		if (oldVersion < 6)
		{
			Database db = migration.getDatabase();
			String tableName = ActiveRecord.tableName(LocationServicesPrefs.class);

			Batch batch = Batch.create(db);
			// Bump the mod number of the rows whose backupID is changed.
			Attribute.updateModNum(migration, batch, tableName, "backupID = 0 AND pKey IS NOT NULL", new Object[0]);
			batch.sqlWrite("UPDATE " + tableName + " SET backupID = ? WHERE backupID = 0 AND pKey IS NOT NULL", new Object[] {-10000420L});
			batch.execute();
		}
		// Add the msAssistedReqTime column
		if (oldVersion < 7)
		{
			Database db = migration.getDatabase();
			String tableName = ActiveRecord.tableName(LocationServicesPrefs.class);

			Batch batch = Batch.create(db);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "msAssistedReqTime INTEGER DEFAULT 0", new Object[0]);
			batch.execute();
		}
		// Add the useGoogle column, enabled wherever the terms of use were already accepted.
		if (oldVersion < 8)
		{
			Database db = migration.getDatabase();
			String tableName = ActiveRecord.tableName(LocationServicesPrefs.class);
			Batch batch = Batch.create(db);
			batch.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN " + "useGoogle INTEGER DEFAULT 0", new Object[0]);
			// The new column starts at 0, so only rows with accepted terms end up enabled.
			batch.sqlWrite("UPDATE " + tableName + " SET useGoogle = 1 WHERE isTermsOfUseAccepted = 1 AND pKey IS NOT NULL", new Object[0]);
			batch.execute();
		}
	}

	@Override
	public void setFromJSONObject(JSONObject json) throws ActiveRecordException
	{
		// A null object leaves every field as it was.
		if (json == null)
			return;
		
		ActiveRecord.setFromJSONObjectUsingReflection(this, json);
		
		// Backups older than version 8 have no useGoogle; derive it from isTermsOfUseAccepted.
		if (creatingOnRestore)
		{
			// A missing _version yields -1, which skips the repair; for example _version 7 with
			// accepted terms sets useGoogle true even if the JSON held false.
			long version = json.optLong("_version", -1);
			if (version != -1 && version < 8 && isTermsOfUseAccepted)
			{
	        	useGoogle = true;
			}
		}
	}
	
    public String getPkey()
    {
        return pkey;
    }

    public void setPkey(String newPkey)
    {
        pkey = newPkey;
    }

    /**
     * The getter name differs from the setter's, so code that pairs accessors by name may not
     * match them.
     */
    public boolean getGoogleState()
    {
        return useGoogle;
    }

    public void setUseGoogle(boolean useGoogle)
    {
        this.useGoogle = useGoogle;
    }

    public boolean getAutoLocate()
    {
        return autoLocate;
    }

    public void setAutoLocate(boolean enableAutoLocation)
    {
        autoLocate = enableAutoLocation;
    }

    public boolean getUseGps()
    {
        return useGps;
    }

    public void setUseGps(boolean useGps)
    {
        this.useGps = useGps;
    }

    public boolean getUseBackgroundDataCollection()
    {
        return useBackgroundDataCollection;
    }

    public void setUseBackgroundDataCollection(boolean useBackgroundDataCollection)
    {
        this.useBackgroundDataCollection = useBackgroundDataCollection;
    }

	public boolean getIsTermsOfUseAccepted() {
		return isTermsOfUseAccepted;
	}

	public void setIsTermsOfUseAccepted(boolean flag) {
		isTermsOfUseAccepted = flag;
	}

    public boolean getGeotagPhotos()
    {
        return geotagPhotos;
    }

    public void setGeotagPhotos(boolean newGeotagPhotosState)
    {
        geotagPhotos = newGeotagPhotosState;
    }

    public boolean getAirportGreeting()
    {
        // With flags 3 this returns true, and with flags 2 it returns false.
        return ((extraFlagsForFutureUse & airportGreetingFlag) != 0);
    }

    public void setAirportGreeting (boolean newState)
    {
        // Only bit 0 changes, and the other bits are kept; for example flags 3 set to false become
        // 2.
        if (newState)
            extraFlagsForFutureUse |= airportGreetingFlag;
        else
            extraFlagsForFutureUse &= ~airportGreetingFlag;
    }

}
