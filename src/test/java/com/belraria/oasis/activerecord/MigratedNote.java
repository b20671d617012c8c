package com.belraria.oasis.activerecord;

/** A model with a migration method, for the ORM rule tests. */
public class MigratedNote extends ActiveRecordBase {
	static final long serialVersionUID = 3L;
	public String title;

	public MigratedNote() {
	}

	/** Marks every stored row, so the test sees that the migration ran on the old rows. */
	public static void handleMigration(Migration<MigratedNote> migration) throws ActiveRecordException {
		// SQLite's || yields NULL for a NULL title, so such rows stay NULL.
		Batch b = Batch.create(migration.getDatabase());
		b.sqlWrite("UPDATE " + ActiveRecord.tableName(MigratedNote.class) + " SET title = title || ' (migrated)'");
		b.execute();
	}
}
