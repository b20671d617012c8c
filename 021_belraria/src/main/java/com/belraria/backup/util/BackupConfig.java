/*
 * Stores key/value configuration rows as an active-record table and holds the schema migration
 * hook for that table. handleMigration reads the previous schema version and runs, in ascending
 * order, each upgrade step whose threshold is above it. A database at version 1 goes through all
 * four steps, while one at version 5 runs only the last. Each step collects its writes in its own
 * Batch and executes it before the next step starts.
 */
package com.belraria.backup.util;

import com.belraria.accounts.Account;
import com.belraria.accounts.Credentials;
import com.belraria.backup.data.BackupFileMetaDataDetails;
import com.belraria.mail.EmailHost;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Migration;
import com.belraria.oasis.activerecord.Table;

import java.util.List;

public class BackupConfig extends ActiveRecordBase {
	
	/**
	 * Lookup key; BackupConfigInfo finds rows with key=? and updates the first match or creates a
	 * new row for the key.
	 */
	public String key;
	public String value;

	private static final long serialVersionUID = 6L;

	
	public static void handleMigration(Migration<BackupConfig> migration)
			throws ActiveRecordException {
		long oldVersion = migration.getOldVersion();
		Database db = migration.getDatabase();

		// Before version 2, runs Attribute.updateModNum over every row matching id >= 0 of the
		// email host table. This runs only when that table exists, so a database without it skips
		// the step.
		if (oldVersion < 2) {
			String tableName = ActiveRecord
					.tableName(EmailHost.class);
			Table table = new Table(tableName);
			if (table.exists(db)) {
				Batch batch = Batch.create(db);
				Attribute.updateModNum(migration, batch, tableName, "id >=0",
						new Object[] {});
				batch.execute();
			}
		}
		
		// Before version 4, sets fileSize to 0 on every stored backup file metadata record and
		// saves each through one batch. With no records, the batch executes with nothing in it.
		if (oldVersion < 4 ) {
			Batch batch = Batch.create(db);
			List<BackupFileMetaDataDetails> details = 
				ActiveRecord.findAll(BackupFileMetaDataDetails.class);
			for ( BackupFileMetaDataDetails metadata : details) {
				metadata.fileSize = 0;
				metadata.save(batch);
			}
			batch.execute();
		}
		
		// Before version 5, runs the same id >= 0 updateModNum pass over the account table and
		// then the credentials table. Each table is skipped if it is absent, and both share one
		// batch.
		if( oldVersion < 5 ) {
			String accounttableName = ActiveRecord
					.tableName(Account.class);			
			Batch batch = Batch.create(db);
			Table table = new Table(accounttableName);
			if (table.exists(db)) {		
					Attribute.updateModNum(migration, batch, accounttableName, "id >=0",
							new Object[] {});
			}
			accounttableName = ActiveRecord
				.tableName(Credentials.class);			
			table = new Table(accounttableName);
			if (table.exists(db)) {		
					Attribute.updateModNum(migration, batch, accounttableName, "id >=0",
							new Object[] {});
			}
			batch.execute();
		}
		
		// Before version 6, repeats the credentials-table pass on its own.
		if ( oldVersion < 6 ) {
			String accounttableName = ActiveRecord
			.tableName(Credentials.class);	
			Batch batch = Batch.create(db);
			Table table = new Table(accounttableName);
			table = new Table(accounttableName);
			if (table.exists(db)) {		
					Attribute.updateModNum(migration, batch, accounttableName, "id >=0",
							new Object[] {});
			}			

			batch.execute();
		}
	}
}
