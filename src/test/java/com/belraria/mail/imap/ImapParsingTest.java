/*
 * Checks the IMAP reply parsing the mail sync uses. A single FETCH response is fed to ImapParser,
 * and the test checks the Email it fills: UID, flags, subject, sender, text location, parts and
 * recipients. A variant with a literal subtype and a +0530 offset is also parsed. Separate tests
 * cover RFC 2047 encoded words, modified UTF-7 mailbox names, and how search commands are made
 * canonical.
 */
package com.belraria.mail.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.mail.Email;
import com.belraria.mail.util.ModifiedUTF7Decoder;
import com.belraria.mail.util.ModifiedUTF7Encoder;
import com.belraria.pim.Part;
import com.belraria.pim.Recipient;

import java.util.List;

import org.junit.Test;

/** The IMAP reply parsing the sync rests on: FETCH items, encoded words, mailbox names. */
public class ImapParsingTest {

	/**
	 * One message with a UID, two flags, an INTERNALDATE, an ENVELOPE whose subject is an encoded
	 * word, and a two-part mixed BODYSTRUCTURE (plain text plus a pdf attachment).
	 */
	static final String FETCH = "* 3 FETCH (UID 17 FLAGS (\\Seen \\Flagged) INTERNALDATE \"28-Sep-2011 17:00:05 +0200\" "
			+ "ENVELOPE (\"Wed, 28 Sep 2011 17:00:00 +0200\" \"=?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\" ((\"Bob B\" NIL \"bob\" \"example.com\")) "
			+ "NIL NIL ((NIL NIL \"alice\" \"example.com\")) ((\"Carl\" NIL \"carl\" \"example.org\")) NIL NIL \"<id-1@example.com>\") "
			+ "BODYSTRUCTURE ((\"text\" \"plain\" (\"charset\" \"utf-8\") NIL NIL \"7bit\" 12 1 NIL NIL NIL)"
			+ "(\"application\" \"pdf\" (\"name\" \"report.pdf\") NIL NIL \"base64\" 4000 NIL (\"attachment\" (\"filename\" \"report.pdf\")) NIL) \"mixed\" "
			+ "(\"boundary\" \"b1\") NIL NIL))";

	@Test
	public void fetchReplyFillsTheEmail() throws Exception {
		ImapFolder inbox = new ImapFolder();
		Email msg = new Email();
		assertTrue(new ImapParser(FETCH, inbox).parseMessage(msg, inbox));
		assertEquals(17, msg.getUid());
		// \Seen maps to read and \Flagged maps to flagged.
		assertTrue(msg.isRead());
		assertTrue(msg.isFlagged());
		assertEquals("Grüße", msg.getSummary());
		assertEquals("Bob B", msg.getDisplayName());
		// The text body is part "1", the first section of the multipart structure.
		assertEquals("1", msg.getTextLocation());
		msg.save();
		List<Part> parts = msg.getPartList();
		assertEquals(2, parts.size());
		assertEquals("application/pdf", parts.get(1).getMimeType());
		boolean bob = false;
		// The sender is expected among the addresses with role 0.
		for (Recipient r : msg.getAddressList())
			bob |= r.getRole() == 0 && "bob@example.com".equals(r.getAddressString(false));
		assertTrue(bob);
	}

	/**
	 * If the parser gets stuck on the literal, the test fails after 10 seconds instead of hanging.
	 */
	@Test(timeout = 10000)
	public void literalSubtypeAndHalfHourOffsetAreParsed() throws Exception {
		// Swaps the quoted subtype for the literal form {5} followed by CRLF, where 5 is the octet
		// count of "mixed". The INTERNALDATE offset becomes +0530.
		String fetch = FETCH.replace("17:00:05 +0200", "17:00:05 +0530").replace("\"mixed\"", "{5}\r\nmixed");
		ImapFolder inbox = new ImapFolder();
		Email msg = new Email();
		assertTrue(new ImapParser(fetch, inbox).parseMessage(msg, inbox));
		// The time comes from INTERNALDATE: 17:00:05 at +0530 is 11:30:05 UTC, which is 1317209405
		// seconds. The ENVELOPE date would give a different value.
		assertEquals(1317209405L, msg.getTimeStamp() / 1000);
	}

	@Test
	public void encodedWordsAreDecoded() {
		// In Q encoding each underscore stands for a space and =XX for one byte in the named
		// charset.
		assertEquals("Grüße aus Köln", new Rfc2047Parser("=?ISO-8859-1?Q?Gr=FC=DFe_aus_K=F6ln?=").decode());
		// A B-encoded word followed by plain text keeps the space before "world". Text without
		// encoded words comes back unchanged.
		assertEquals("Hello world", new Rfc2047Parser("=?UTF-8?B?SGVsbG8=?= world").decode());
		assertEquals("plain text", new Rfc2047Parser("plain text").decode());
	}

	@Test
	public void mailboxNamesUseModifiedUtf7() throws Exception {
		// ü (U+00FC) becomes the base64 "APw" between & and -, as IMAP's modified UTF-7 does.
		assertEquals("Entw&APw-rfe", ModifiedUTF7Encoder.encode("Entwürfe"));
		assertEquals("Résumé & co", ModifiedUTF7Decoder.decode(ModifiedUTF7Encoder.encode("Résumé & co")));
		// A literal ampersand is written as "&-".
		assertEquals("&-", ModifiedUTF7Encoder.encode("&"));
	}

	@Test
	public void searchKeywordsAreSentInUpperCase() {
		// Only the keywords are upper-cased. The date and the UID range pass through unchanged.
		assertEquals("UID SEARCH UNSEEN SINCE 1-Jan-2020 UID 5:*",
				ImapSearchCommandHandler.canonical("uid search unseen SINCE 1-Jan-2020 UID 5:*"));
	}
}
