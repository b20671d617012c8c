package com.belraria.oasis.activerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.belraria.oasis.util.SqlUtils;

/** Rules of the ORM infrastructure on SQLite: records, migrations, and SQLite's error texts. */
public class OrmRulesTest {
	Database db;
	Scope scope;

	/** Read through its ResultSet constructor, as most of the services' models are. */
	public static class RsNote extends ActiveRecordBase {
		String title;
		String label;

		public RsNote() {
		}

		public RsNote(ResultSet rs) throws SQLException {
			title = rs.getString("title");
			label = rs.getString("label");
		}
	}

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(OrmRulesTest.class);
		db.delete();
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	@Test
	public void aSubclassNeverStoredFindsNothing() throws Exception {
		new RuleNote().save();
		// its own column is not in the table yet
		assertNull(ActiveRecord.findFirst(Sql.all(RuleSubNote.class).where("extra = ?", "x")));
		assertEquals(0, ActiveRecord.find(Sql.all(RuleSubNote.class).where("extra = ?", "x")).size());
		assertEquals(0, ActiveRecord.countAll(RuleSubNote.class));
	}

	@Test
	public void recordIsSavedFoundUpdatedAndDeletedAndIdsGoOnAfterReopen() throws Exception {
		RuleNote n = new RuleNote();
		n.title = "hello";
		n.count = 3;
		n.save();
		RuleNote found = ActiveRecord.findById(RuleNote.class, n.getId());
		assertEquals("hello", found.title);
		assertEquals(3, found.count);

		found.title = "changed";
		found.save();
		assertEquals("changed", ActiveRecord.findById(RuleNote.class, n.getId()).title);
		assertEquals(1, ActiveRecord.countAll(RuleNote.class));

		found.delete();
		assertNull(ActiveRecord.findById(RuleNote.class, n.getId()));

		// After closing, the next record number continues from the stored sequence.
		db.close();
		RuleNote next = new RuleNote();
		next.save();
		assertEquals(Util.getRecordId(n.getId()) + 1, Util.getRecordId(next.getId()));
	}

	/** After a reopen, records saved in one transaction still get a modification number each. */
	@Test
	public void recordsSavedTogetherAfterReopenGetTheirOwnModificationNumbers() throws Exception {
		new RuleNote().save();
		db.close();
		Batch b = new Batch();
		RuleNote first = new RuleNote();
		RuleNote second = new RuleNote();
		first.save(b);
		second.save(b);
		b.execute();
		assertTrue(second.getModificationNumber() > first.getModificationNumber());
	}

	/** Makes the database hold an older version of the class, then reopens it. */
	private void storeOldVersion(Class<? extends ActiveRecordBase> cl) throws Exception {
		Table.executeSqlUpdate(db, "UPDATE _Class SET version = 0 WHERE className = ?", cl.getName());
		db.close();
		ActiveRecordBoot.initializeClassInfo();
	}

	@Test
	public void changedSerialVersionUIDRunsTheMigrationMethodOrPurges() throws Exception {
		MigratedNote m = new MigratedNote();
		m.title = "old";
		m.save();
		RuleNote r = new RuleNote();
		r.save();

		storeOldVersion(MigratedNote.class);
		assertEquals(3L, Migration.getMigratedClasses().get(MigratedNote.class).newVersion);
		assertEquals("old (migrated)", ActiveRecord.findById(MigratedNote.class, m.getId()).title);

		// Without a migration method the class's rows are erased.
		storeOldVersion(RuleNote.class);
		assertEquals(0, ActiveRecord.countAll(RuleNote.class));
		new RuleNote().save();
		assertEquals(1, ActiveRecord.countAll(RuleNote.class));
	}

	/** A row that cannot be read fails the find; it is not passed over as if there were none. */
	@Test
	public void aRowThatCannotBeReadFailsTheFind() throws Exception {
		RsNote n = new RsNote();
		n.title = "first";
		n.save();
		// the table of an older layout, without the label column
		Table.executeSqlUpdate(db, "ALTER TABLE " + ActiveRecord.tableName(RsNote.class) + " DROP COLUMN label");
		try {
			ActiveRecord.findFirst(RsNote.class);
			fail();
		} catch (ActiveRecordException e) {
		}
	}

	@Test
	public void sqliteErrorsCarryTheBareMessage() throws Exception {
		Session s = db.getSession();
		try {
			ReadQuery q = new ReadQuery();
			try {
				q.execute(s, "SELECT * FROM missing_table");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("no such table"));
			} finally {
				q.close();
			}
		} finally {
			Session.release(s);
		}

		// A file that is not a database is recognised as corrupt.
		File junk = new File(db.getPath() + ".junk");
		FileOutputStream out = new FileOutputStream(junk);
		out.write(new byte[4096]);
		out.close();
		try {
			SqliteAccess.loadJdbcDriver();
			java.sql.Connection c = SqliteAccess.openConnection(junk.getPath(), null);
			try {
				c.createStatement().executeQuery("SELECT * FROM sqlite_master");
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), SqlUtils.isDatabaseCorruptException(new ActiveRecordException(e).getMessage()));
			} finally {
				SqliteAccess.closeConnection(c);
			}
		} finally {
			junk.delete();
		}
	}
}
