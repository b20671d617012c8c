/*
 * Checks the POP reply parsing the mail sync uses, working from in-memory text. PopHeaderParser
 * reads header text, as TOP returns it, into the summary, display name and timestamp.
 * PopBodyParser splits a whole multipart message, as RETR returns it, into a text file and parts,
 * which become visible once the Batch it fills is executed. Every reply ends with the ".\r\n"
 * terminator line.
 */
package com.belraria.mail.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belraria.mail.Email;
import com.belraria.mail.EmailFolder;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Part;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/** The POP reply parsing the sync rests on: header (TOP) and whole message (RETR) text. */
public class PopParsingTest {

	static PopInputStream reply(String text) {
		// ISO-8859-1 turns each character into one byte, so the ASCII test text reaches the stream
		// unchanged.
		return new PopInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void headersGiveSenderSubjectAndDate() throws Exception {
		Email msg = new Email();
		PopHeaderParser parser = new PopHeaderParser(msg, reply("From: \"Bob B\" <bob@example.com>\r\n"
				+ "To: alice@example.com\r\n" + "Subject: =?UTF-8?Q?Caf=C3=A9?=\r\n"
				+ " menu\r\n" + "Date: Wed, 28 Sep 2011 17:00:05 +0200\r\n" + "\r\n" + ".\r\n"));
		parser.parse();
		// The subject is folded onto a second line. Runs of tabs and spaces are reduced to one
		// space before comparing, so the check holds whatever whitespace the unfolding leaves.
		assertEquals("Café menu", msg.getSummary().replace("\t", " ").replaceAll(" +", " "));
		assertEquals("Bob B", msg.getDisplayName());
		// 17:00:05 at +0200 is 15:00:05 UTC, which is 1317222005 seconds.
		assertEquals(1317222005L, msg.getTimeStamp() / 1000);
	}

	@Test
	public void twoDigitYearAndHalfHourOffsetGiveTheRightTime() throws Exception {
		Email msg = new Email();
		new PopHeaderParser(msg, reply("Date: Sun, 10 Oct 10 08:59:10 +0530\r\n" + "\r\n" + ".\r\n")).parse();
		// The two-digit year 10 is read as 2010, and 08:59:10 at +0530 is 03:29:10 UTC, which is
		// 1286681350 seconds.
		assertEquals(1286681350L, msg.getTimeStamp() / 1000);
	}

	@Test
	public void multipartBodyIsSplitIntoTextAndAttachment() throws Exception {
		Email msg = new Email();
		msg.save();
		// The text part is quoted-printable ISO-8859-1 and holds a dot-stuffed line ("..dotted").
		// The expected text shows one leading dot removed and the bytes decoded into UTF-8.
		String body = "Content-Type: multipart/mixed; boundary=\"b1\"\r\n" + "\r\n" + "preamble\r\n" + "--b1\r\n"
				+ "Content-Type: text/plain; charset=iso-8859-1\r\n" + "Content-Transfer-Encoding: quoted-printable\r\n"
				+ "\r\n" + "Gr=FC=DFe\r\n" + "..dotted line\r\n" + "--b1\r\n" + "Content-Type: application/pdf; name=\"a.pdf\"\r\n"
				+ "Content-Disposition: attachment; filename=\"a.pdf\"\r\n" + "Content-Transfer-Encoding: base64\r\n" + "\r\n"
				+ "JVBERi0=\r\n" + "--b1--\r\n" + ".\r\n";
		Batch b = new Batch();
		new PopBodyParser(msg, reply(body), body.length()).parseMessage(b);
		// The text file and the part list are read only after the batch has run.
		b.execute();
		String text = new String(Files.readAllBytes(msg.getTextReader().getFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Grüße"));
		assertTrue(text, text.contains(".dotted line"));
		List<Part> parts = msg.getPartList();
		boolean pdf = false;
		for (Part p : parts)
			pdf |= "application/pdf".equals(p.getMimeType());
		assertTrue(pdf);
	}
}
