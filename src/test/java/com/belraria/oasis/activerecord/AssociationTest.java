package com.belraria.oasis.activerecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One test per association kind: the link is written with the records, read back from the
 * database, and undone.
 */
public class AssociationTest {

	/**
	 * Holds one association of each owning kind. Clubs are linked through join rows.
	 */
	public static class Owner extends ActiveRecordBase {
		String name;
		Association.Many<Pet> pets = hasMany(Pet.class);
		Association.One<Licence> licence = hasOne(Licence.class);
		Association.Many<Club> clubs = hasAndBelongsToMany(Club.class);

		public Owner() {
		}

		Owner(String name) {
			this.name = name;
		}
	}

	public static class Pet extends ActiveRecordBase {
		String name;
		Association.One<Owner> owner = belongsTo(Owner.class);

		public Pet() {
		}

		Pet(String name) {
			this.name = name;
		}
	}

	public static class Licence extends ActiveRecordBase {
		String number;
		Association.One<Owner> owner = belongsTo(Owner.class);

		public Licence() {
		}

		Licence(String number) {
			this.number = number;
		}
	}

	public static class Club extends ActiveRecordBase {
		String name;
		Association.Many<Owner> members = belongsToAndHasMany(Owner.class);

		public Club() {
		}

		Club(String name) {
			this.name = name;
		}
	}

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(AssociationTest.class);
		db.delete();
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	/**
	 * Reads a fresh copy from the database, so assertions see stored state, not the in-memory
	 * links.
	 */
	static <T extends ActiveRecordBase> T reload(T record) throws Exception {
		@SuppressWarnings("unchecked")
		Class<T> cl = (Class<T>) record.getClass();
		return ActiveRecord.findById(cl, record.getId());
	}

	/** Saving the child saves its new parent first and stores the key; set(null) clears it. */
	@Test
	public void belongsTo() throws Exception {
		Pet pet = new Pet("rex");
		Owner ann = new Owner("ann");
		pet.owner.set(ann);
		pet.save();
		// Saving the pet saved its unsaved owner first.
		assertTrue(!ann.isNewRecord());
		assertEquals("ann", reload(pet).owner.get().name);
		assertEquals(ann.getId(), reload(pet).owner.getAssociateId());

		// On a saved record, set writes at once. The reload shows null with no further save.
		pet.owner.set(null);
		assertNull(reload(pet).owner.get());
	}

	/** Used by belongsToSetInABatch only, so that their classes are first analyzed there. */
	public static class Shelter extends ActiveRecordBase {
		Association.Many<Kennel> kennels = hasMany(Kennel.class);
	}

	public static class Kennel extends ActiveRecordBase {
		Association.One<Shelter> shelter = belongsTo(Shelter.class);
	}

	/**
	 * A new associate set through a batch before the record's save in that batch is saved first
	 * and its key stored, also when its class was never used before.
	 */
	@Test
	public void belongsToSetInABatch() throws Exception {
		Batch b = new Batch();
		Kennel kennel = new Kennel();
		Shelter shelter = new Shelter();
		// The shelter is set through the batch and is never saved on its own.
		kennel.shelter.set(b, shelter);
		kennel.save(b);
		b.execute();
		// A nonzero id shows the batch saved the shelter before the kennel.
		assertTrue(shelter.getId() != 0);
		assertEquals(shelter.getId(), reload(kennel).shelter.getAssociateId());
	}

	/** In a join each side's where clause names that side's columns, even those both have (id). */
	@Test
	public void joinedWhereClausesStayOnTheirSide() throws Exception {
		Owner ann = new Owner("ann");
		Owner bob = new Owner("bob");
		ann.pets.push(new Pet("rex"));
		bob.pets.push(new Pet("rex"));
		ann.save();
		bob.save();
		// Both tables have name and id columns. The id condition must apply to owners only,
		// leaving one of the two "rex" pets.
		List<Pet> pets = ActiveRecord.find(Sql.join(Sql.all(Pet.class).where("name = ?", "rex"), Sql.all(Owner.class).where("id = ?", bob.getId())));
		assertEquals(1, pets.size());
		assertEquals(bob.getId(), pets.get(0).owner.getAssociateId());
	}

	/** The associate set on an unsaved parent is saved with it; replacing it unlinks the old one. */
	@Test
	public void hasOne() throws Exception {
		Owner ann = new Owner("ann");
		Licence first = new Licence("L1");
		ann.licence.set(first);
		ann.save();
		assertEquals("L1", reload(ann).licence.get().number);
		assertEquals(ann.getId(), reload(first).owner.get().getId());

		Licence second = new Licence("L2");
		second.save();
		// Setting on a saved owner writes immediately and clears the old licence's key.
		reload(ann).licence.set(second);
		assertEquals("L2", reload(ann).licence.get().number);
		assertNull(reload(first).owner.get());
	}

	/** Associates pushed before the parent's save are stored with it; remove unlinks one. */
	@Test
	public void hasMany() throws Exception {
		Owner ann = new Owner("ann");
		Pet rex = new Pet("rex");
		ann.pets.push(rex);
		ann.pets.push(new Pet("tom"));
		ann.save();
		Owner loaded = reload(ann);
		assertEquals(2, loaded.pets.getCount());
		assertEquals(ann.getId(), reload(rex).owner.getAssociateId());

		// remove on a loaded record writes at once. The pet's owner key is cleared, and the pet is
		// not deleted.
		loaded.pets.remove(reload(rex));
		assertEquals(1, reload(ann).pets.getCount());
		assertEquals("tom", reload(ann).pets.getAll().get(0).name);
		assertNull(reload(rex).owner.get());
	}

	/** A join row links both sides, seen from either; remove drops it. */
	@Test
	public void hasAndBelongsToMany() throws Exception {
		Owner ann = new Owner("ann");
		Club chess = new Club("chess");
		ann.save();
		chess.save();
		// On saved records a push writes the join row at once. The unsaved "go" club is saved by
		// the push.
		ann.clubs.push(chess);
		ann.clubs.push(new Club("go"));
		assertEquals(2, reload(ann).clubs.getCount());
		assertEquals("ann", reload(chess).members.getAll().get(0).name);

		// Removing from the club's side drops the same join row the owner sees.
		reload(chess).members.remove(reload(ann));
		assertEquals(1, reload(ann).clubs.getCount());
		assertEquals(0, reload(chess).members.getCount());
	}
}
