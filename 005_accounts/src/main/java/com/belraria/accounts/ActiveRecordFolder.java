package com.belraria.accounts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Annotation;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A named folder of an account (mail folder, calendar, contact set, task set, ...); an account's
 * folders go when it is deleted. syncKey is where a sync with the folder's server left off.
 */
public class ActiveRecordFolder extends ActiveRecordBase implements Annotation.Backup {
	/** Version 2 added isBeingRemoved; handleMigration upgrades older tables. */
	private static final long serialVersionUID = 2L;

	public static final Relationship<Account> accountRelationship = Relationship.belongsTo(Account.class);

	public Association.One<Account> account = belongsTo(accountRelationship);

	public String name;
	protected String syncKey;
	/** What the folder holds ("EMAIL", "IM", ...). */
	protected String dataType;
	/** Set while the folder's account is being removed. */
	protected boolean isBeingRemoved;

	static Annotation._Sync _sync_backupID;
	private long backupID;

	public ActiveRecordFolder() {
		super();
		// The backup id is taken from System.nanoTime at construction; setBackupID replaces it.
		backupID = System.nanoTime();
	}

	/**
	 * Fills only the data columns from the current row of rs. The account link is not read here.
	 */
	public ActiveRecordFolder(ResultSet rs) throws SQLException {
		name = rs.getString("name");
		syncKey = rs.getString("syncKey");
		dataType = rs.getString("dataType");
		isBeingRemoved = rs.getBoolean("isBeingRemoved");
		backupID = rs.getLong("backupID");
	}

	public static void handleMigration(Migration<ActiveRecordFolder> migration) throws ActiveRecordException {
		// The column check keeps the upgrade from failing on a table that already has the column.
		// DEFAULT 0 leaves existing folders unmarked.
		if (migration.getOldVersion() < 2 && !Attribute.columnExists(migration, "isBeingRemoved")) {
			Batch b = Batch.create(migration.getDatabase());
			b.sqlWrite("ALTER TABLE " + ActiveRecord.tableName(ActiveRecordFolder.class) + " ADD COLUMN isBeingRemoved INTEGER DEFAULT 0", new Object[0]);
			b.execute();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSyncKey() {
		return syncKey;
	}

	public void setSyncKey(String syncKey) {
		this.syncKey = syncKey;
	}

	/** The fields of a backed-up record (restore), by name. */
	@Override
	public void setFromJSONObject(JSONObject object) throws ActiveRecordException {
		// A null object leaves the record as it is.
		if (object != null) {
			ActiveRecord.setFromJSONObjectUsingReflection(this, object);
		}
	}

	public long getBackupID() {
		return backupID;
	}

	public void setBackupID(long backupId) {
		backupID = backupId;
	}
}
