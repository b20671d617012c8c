/*
 * Exercises contacts on a fresh test database. Phone, mail and IM points are matched by normalised
 * values, and saveAndAutoLink groups contacts with equal names under one Person. The tests then
 * break, force and move links. They also run postProcess on contacts saved through a batch, since
 * those contacts do not link on their own.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A contact's points and how contacts are linked into persons, on a test database.
 */
public class ContactModelTest {

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(ContactModelTest.class);
		db.delete();
		scope = Scope.use(db);
		// One test sets this static flag to true; resetting it here and after each test keeps it
		// from leaking into the next.
		Contact.DISABLE_AUTOLINK = false;
	}

	@After
	public void tearDown() {
		Contact.DISABLE_AUTOLINK = false;
		scope.leave();
		db.close();
	}

	private static Contact contact(String first, String last) {
		Contact c = new Contact("local");
		c.setFirstName(first);
		c.setLastName(last);
		return c;
	}

	/** The contact's person as stored now. */
	private static Person person(Contact c) throws Exception {
		return ActiveRecord.findById(Person.class, c.getPerson().getId());
	}

	private static int persons() throws Exception {
		return ActiveRecord.findAll(Person.class).size();
	}

	@Test
	public void pointsAreFoundByTheirNormalisedValue() throws Exception {
		Contact c = contact("Ann", "Lee");
		PhoneNumber phone = new PhoneNumber();
		phone.setValue("+1 (408) 555-0100");
		c.getContactPoints().push(phone);
		EmailAddress mail = new EmailAddress();
		mail.setValue("Ann@Example.com");
		c.getContactPoints().push(mail);
		IMName im = new IMName();
		im.setValue("Ann Lee");
		im.setServiceName("aol");
		c.getContactPoints().push(im);
		c.saveAndAutoLink();

		// A search with only the local part of the number still finds the contact.
		assertEquals(c.getId(), PhoneNumber.findContactMatch("555-0100").getId());
		// The two numbers count as equal when only separators and the leading country code 1
		// differ.
		assertTrue(PhoneNumber.numbersAreEqual("408.555.0100", "+14085550100"));
		assertNull(PhoneNumber.findPhoneMatch("555-0199"));
		// Mail matching ignores case.
		assertEquals(mail.getId(), EmailAddress.findEmailMatch("ann@example.COM").getId());
		// The IM name matches with its space dropped and in lower case, but only under the same
		// service name, as the next check shows.
		assertEquals(c.getId(), IMName.findContactMatch("aol", "annlee").getId());
		assertNull(IMName.findIMMatch("gmail", "annlee"));
		// A trailing extension still counts as a valid number.
		assertTrue(PhoneNumber.isValid("(408) 555-0100 x12"));
		assertFalse(PhoneNumber.isValid("ann@example.com"));
		assertFalse(EmailAddress.isValid("ann@example"));
		assertEquals(3, c.getContactPoints().getAll().size());
	}

	@Test
	public void sameNamesShareAPersonUntilTheLinkIsBroken() throws Exception {
		Contact a = contact("Ann", "Lee");
		a.saveAndAutoLink();
		Contact b = contact("ann", "LEE");
		b.saveAndAutoLink();
		// The names differ only in case, yet both contacts join the same person, and the one
		// linked first stays primary.
		assertEquals(a.getPerson().getId(), b.getPerson().getId());
		// isClipped is true while the person holds both contacts and turns false once only one
		// contact is left.
		assertTrue(person(a).isClipped());
		assertTrue(a.isPrimary());
		assertFalse(b.isPrimary());

		// Breaking the links gives b a person of its own, so two persons exist.
		b.breakLinks();
		assertNotEquals(a.getPerson().getId(), b.getPerson().getId());
		assertEquals(2, persons());

		// the last contact of a person takes the person with it
		b.delete();
		assertEquals(1, persons());
		assertFalse(person(a).isClipped());
	}

	@Test
	public void linkedPersonTakesItsNameFromThePrimaryContact() throws Exception {
		// With autolinking off, each contact gets its own person, so linking happens only through
		// the explicit call below.
		Contact.DISABLE_AUTOLINK = true;
		Contact a = contact("Ann", "Lee");
		a.saveAndAutoLink();
		Contact b = contact("Anne", "Lee-Smith");
		b.saveAndAutoLink();
		assertEquals(2, persons());

		b.linkToPerson(a.getPerson());
		assertEquals(1, persons());
		// After the link, the person keeps the name of its primary contact, the first one.
		assertEquals("Ann", person(a).getFirstName());

		b.setAsPrimary();
		// Making b primary renames the shared person; a is reloaded because its stored primary
		// flag has changed.
		assertEquals("Anne", person(a).getFirstName());
		assertFalse(ActiveRecord.findById(Contact.class, a.getId()).isPrimary());
	}

	@Test
	public void postProcessLinksContactsWrittenInABatch() throws Exception {
		Batch b = new Batch();
		contact("Bo", "Ek").save(b);
		contact("Bo", "Ek").save(b);
		b.execute();
		// Saving through a batch links nothing, so no person exists yet.
		assertEquals(0, persons());

		Contact.postProcess(false);
		// postProcess links the two equal contacts under one new person named from them.
		assertEquals(1, persons());
		for (Contact c : ActiveRecord.findAll(Contact.class)) {
			assertEquals("Bo", c.getPerson().getFirstName());
		}
	}
}
