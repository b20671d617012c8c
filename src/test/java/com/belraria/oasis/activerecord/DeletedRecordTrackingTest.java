/*
 * Checks that deleting records of a table a sync service tracks leaves rows that can still be
 * read. setUp gives each test a freshly deleted test database and makes it the current scope, and
 * tearDown leaves that scope before closing the database. The first test deletes items inside a
 * SyncSession, then reads back the DELETED events, their sync flag and their stored fields. The
 * second test puts a deleted table of the wrong layout under a join table and expects reading join
 * events to throw.
 */
package com.belraria.oasis.activerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Once a sync service tracks a table, a deleted record keeps its fields (read back by the sync
 * engines through SyncSession.readFields) and its sync-change flag, also for columns that a
 * subclass adds after tracking began.
 */
public class DeletedRecordTrackingTest {

	public static class Box extends ActiveRecordBase {
		/**
		 * One side of the box–item link; Item holds the other side through boxRelationship.
		 */
		Association.Many<Item> items = hasMany(Item.class);

		public Box() {
		}
	}

	public static class Item extends ActiveRecordBase {
		String externalId;
		/**
		 * Static so the test can ask for the foreign key column name without an Item instance.
		 */
		static final Relationship<Box> boxRelationship = Relationship.belongsTo(Box.class);
		Association.One<Box> box = belongsTo(boxRelationship);

		public Item() {
		}
	}

	/**
	 * Adds the url column, which first reaches storage when a LinkedItem is saved, after tracking
	 * has already begun.
	 */
	public static class LinkedItem extends Item {
		String url;

		public LinkedItem() {
		}
	}

	public static class Shelf extends ActiveRecordBase {
		/**
		 * Many-to-many with Label; the test builds the JoinTable of this pair by hand.
		 */
		Association.Many<Label> labels = hasAndBelongsToMany(Label.class);

		public Shelf() {
		}
	}

	public static class Label extends ActiveRecordBase {
		Association.Many<Shelf> shelves = belongsToAndHasMany(Shelf.class);

		public Label() {
		}
	}

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(DeletedRecordTrackingTest.class);
		// Removes the previous run's data, so event counts start from an empty database.
		db.delete();
		// Saves and finds that take no database argument go to db while this scope is in use.
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		// The scope is left before the database it points at is closed.
		scope.leave();
		db.close();
	}

	/**
	 * Generic so a LinkedItem comes back typed as one; the record is saved once here, and callers
	 * may change it and save again.
	 */
	static <T extends Item> T item(T item, String externalId, Box box) throws Exception {
		item.externalId = externalId;
		item.box.set(box);
		item.save();
		return item;
	}

	@Test
	public void deletedRecordsKeepTheirFieldsAndSyncFlag() throws Exception {
		Box box = new Box();
		box.save();
		Item byUser = item(new Item(), "u1", box);
		Item bySync = item(new Item(), "s1", box);
		SyncSession session = SyncSession.begin(SyncService.getSyncService(db, "tracker"));
		try {
			// Taken before any delete, so every event below falls in the range read at the end.
			long start = session.getCurrentModificationNumber();
			// Starts tracking for Item; the deletes after this point are what the session records.
			session.setLastSyncModificationNumber(Item.class, start);
			byUser.delete();
			// Set before the delete so that event carries isSyncChange true, while byUser keeps
			// false.
			bySync.setSyncChange(true);
			bySync.delete();
			LinkedItem linked = item(new LinkedItem(), "l1", box);
			linked.url = "http://example.com/l1";
			linked.save();
			linked.delete();

			// The events come back in delete order: byUser, then bySync, then linked.
			List<SyncEvent.Record> events = session.getEvents(Item.class, start, session.getCurrentModificationNumber());
			assertEquals(3, events.size());
			Attribute ext = new Attribute("externalId", String.class);
			Attribute boxId = new Attribute(Item.boxRelationship.getForeignKeyColumnName(), Long.class);
			Attribute url = new Attribute("url", String.class);
			for (SyncEvent.Record e : events)
				assertEquals(SyncEvent.Type.DELETED, e.getType());
			assertFalse(events.get(0).isSyncChange());
			assertTrue(session.readFields(Item.class, events.get(0), Arrays.asList(ext, boxId)));
			// Joins both values into one string so one assert covers both, e.g. "u1 " followed by
			// the box id.
			assertEquals("u1 " + box.getId(), ext.getValue() + " " + boxId.getValue());
			assertTrue(events.get(1).isSyncChange());
			// Reads the subclass column through Item.class, showing that the deleted row kept a
			// column added after tracking began.
			assertTrue(session.readFields(Item.class, events.get(2), Arrays.asList(url)));
			assertEquals("http://example.com/l1", url.getValue());
		} finally {
			session.end();
		}
	}

	/** Join events read the join table's deleted table too; a failure there is reported, not dropped. */
	@Test
	public void joinEventsReportADeletedTableTheyCannotRead() throws Exception {
		Shelf shelf = new Shelf();
		shelf.save();
		shelf.labels.push(new Label());
		JoinTable join = new JoinTable(null, Shelf.class, Label.class);
		// a deleted table of another layout, without the has_id and belongs_id columns
		Table.executeSqlUpdate(db, "CREATE TABLE " + DeletedTable.getName(join.getName()) + " (id INTEGER PRIMARY KEY, _mod_num INTEGER)");
		try {
			// The range 0 to Long.MAX_VALUE covers every modification number; reaching fail()
			// means the bad table was passed over, and the empty catch is the passing path.
			Sync.getJoinEvents(Shelf.class, join, 0, Long.MAX_VALUE);
			fail();
		} catch (ActiveRecordException e) {
		}
	}
}
