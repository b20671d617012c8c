/*
 * A stored sync state for one domain and username: an in-progress flag, a task id and an
 * initial-sync flag. handleMigration adds the isInitialSync column to tables older than version 2.
 * The ResultSet constructor reads that column too, so the migration must have run before rows are
 * loaded that way.
 */
package com.belraria.pimsync.data;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Migration;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SyncStatus extends ActiveRecordBase {

	private static final long	serialVersionUID	= 2L;
	
	private String domain;
	private String username;
	private boolean syncInProgress;
	private long taskId;
	private boolean isInitialSync;

	/**
	 * The other fields keep their Java defaults: null strings, false and 0.
	 */
	public SyncStatus() {
		isInitialSync = false;
	}

    public static void handleMigration(Migration<SyncStatus> migration) throws ActiveRecordException {
        long oldVersion = migration.getOldVersion();
        String tableName = ActiveRecord.tableName(SyncStatus.class);
        boolean columnAlreadyAdded;

        if (oldVersion < 2) {
            // The column is checked first, so a table that already has isInitialSync is left alone
            // instead of having the column added twice.
            columnAlreadyAdded = Attribute.columnExists(migration, "isInitialSync");

            if (!columnAlreadyAdded) {
                // The batch is bound to the migration's database rather than the default one.
                Batch b = Batch.create(migration.getDatabase());
                // DEFAULT 0 gives existing rows a value that getBoolean reads as false, so older
                // syncs are not treated as initial ones.
                b.sqlWrite("ALTER TABLE " + tableName + " ADD COLUMN isInitialSync INTEGER DEFAULT 0",
                           new Object[]{});
                b.execute();
            }
        }
    }

    /**
     * Domain and username have no setters, so they are fixed once an instance is built this way.
     */
    public SyncStatus(String domain, String username) {
		super();
		this.domain = domain;
		this.username = username;
	}

	public SyncStatus(ResultSet rs) throws SQLException {
		super();
		domain = rs.getString("domain");
		username = rs.getString("username");
		syncInProgress = rs.getBoolean("syncInProgress");
		taskId = rs.getLong("taskId");
        isInitialSync = rs.getBoolean("isInitialSync");
    }

	public boolean isSyncInProgress() {
		return syncInProgress;
	}

	public void setSyncInProgress(boolean inProgress) {
		syncInProgress = inProgress;
	}

    public boolean isInitialSync() {
        return isInitialSync;
    }

    public void setInitialSync(boolean isInitialSync) {
        this.isInitialSync = isInitialSync;
    }

	public String getDomain() {
		return domain;
	}

	public String getUsername() {
		return username;
	}

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

}
