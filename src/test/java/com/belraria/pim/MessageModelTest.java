/*
 * Works on messages in folders on a fresh test database. A helper saves a message into a folder,
 * and the tests add parts and recipients, set flags and write them with update("flags"). They then
 * reload the message or folder to check what was stored. Deleting a message must take its parts
 * and recipients along. A folder's unread count must follow its messages' read and deleted flags.
 */
package com.belraria.pim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Scope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A message's parts and recipients, its flags, and a folder's entries.
 */
public class MessageModelTest {

	Database db;
	Scope scope;

	@Before
	public void setUp() throws Exception {
		db = Database.getTestDatabase(MessageModelTest.class);
		db.delete();
		scope = Scope.use(db);
	}

	@After
	public void tearDown() {
		scope.leave();
		db.close();
	}

	private static Message message(Folder folder, boolean read) throws Exception {
		Message m = new Message();
		m.setSummary("hello");
		m.setRead(read);
		m.folder.set(folder);
		m.save();
		return m;
	}

	@Test
	public void partsAndRecipientsOfAMessage() throws Exception {
		Folder inbox = new Folder("Inbox");
		inbox.save();
		Message m = message(inbox, false);
		m.parts.push(new Part("TEXT", "PLAIN"));
		Part attachment = new Part();
		attachment.setType("image/JPEG");
		attachment.setDisplayName("photo.jpg");
		m.parts.push(attachment);
		m.addAddress(new Recipient(Message.ROLE_FROM, "Ann Lee", "ann@example.com"));
		m.addAddress(new Recipient(Message.ROLE_TO, "Bo", "bo@example.com"));
		// A recipient with no display name is still listed under its role.
		m.addAddress(new Recipient(Message.ROLE_CC, null, "cy@example.com"));
		m.setHasAttachment(true);
		m.setFlagged(true);
		// Only flags is written here; the attachment and flagged marks are held in it, as the
		// checks after the reload show.
		m.update("flags");

		Message stored = ActiveRecord.findById(Message.class, m.getId());
		assertEquals(2, stored.parts.getAll().size());
		// A type and subtype given in upper case come back as a lower-case MIME type.
		assertEquals("text/plain", stored.parts.get(0).getMimeType());
		assertEquals("image/jpeg", stored.parts.get(1).getMimeType());
		assertEquals("Ann Lee", stored.getDisplayName(Message.ROLE_FROM));
		// With true, the address string carries the display name in angle-bracket form; with
		// false, it is the bare address.
		assertEquals("Ann Lee <ann@example.com>", stored.getFromAddressList().get(0).getAddressString(true));
		assertEquals("bo@example.com", stored.getToAddressList().get(0).getAddressString(false));
		assertEquals(1, stored.getCcAddressList().size());
		assertEquals(0, stored.getBccAddressList().size());
		assertTrue(stored.hasAttachment() && stored.isFlagged());
		// The value from getFlags is read by FolderEntry.isOutgoing, and none of the outgoing,
		// read or deleted states is set.
		assertFalse(stored.isRead() || stored.isDeleted() || FolderEntry.isOutgoing(stored.getFlags()));

		// parts and recipients go with the message
		stored.delete();
		assertEquals(0, ActiveRecord.findAll(Part.class).size());
		assertEquals(0, ActiveRecord.findAll(Recipient.class).size());
	}

	@Test
	public void folderUnreadCountFollowsItsEntries() throws Exception {
		Folder inbox = new Folder("Inbox");
		inbox.save();
		Message a = message(inbox, false);
		message(inbox, false);
		Message c = message(inbox, true);
		assertEquals(3, inbox.getMessages().getAll().size());
		// The folder is reloaded for each count, so the check reads the stored unread count, two
		// of the three messages.
		assertEquals(2, ActiveRecord.findById(Folder.class, inbox.getId()).getUnreadCount());

		a.setRead(true);
		a.update("flags");
		assertEquals(1, ActiveRecord.findById(Folder.class, inbox.getId()).getUnreadCount());

		c.setRead(false);
		c.setDeleted(true);
		c.update("flags");
		// The count stays at one: c is unread again but marked deleted, so it is not counted.
		assertEquals(1, ActiveRecord.findById(Folder.class, inbox.getId()).getUnreadCount());

		Folder sub = new Folder("Sub");
		sub.save();
		inbox.addChild(sub);
		// addChild stores the link, which shows as the parent of the reloaded subfolder.
		assertEquals(inbox.getId(), ActiveRecord.findById(Folder.class, sub.getId()).getParent().getId());
	}
}
