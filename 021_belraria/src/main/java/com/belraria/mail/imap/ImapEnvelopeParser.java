package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.MessageParseException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Folder;

/**
 * Completes what ImapParser left of an ENVELOPE: during the sync only the subject and the
 * sender (the To list in sent folders) are read; the other address lists and the message id are
 * read here, when the message is first shown, and the stored envelope is then cleared.
 */
public class ImapEnvelopeParser {

	public static void finishParseEnvelope(Email msg, String envelope) {
		Batch b = new Batch();
		try {
			Folder f = msg.folder.get();
			EmailFolder.Use use = f instanceof EmailFolder ? ((EmailFolder) f).getUse() : null;
			// Messages in sent, outbox and drafts folders store the From list where others store
			// To.
			boolean sent = use == EmailFolder.Use.SENT || use == EmailFolder.Use.OUTBOX || use == EmailFolder.Use.DRAFTS;
			ImapParser p = f instanceof ImapFolder ? new ImapParser(envelope, (ImapFolder) f) : new ImapParser(envelope);
			// Not a parenthesized envelope: nothing is saved and the stored envelope is kept.
			if (p.readChar() != '(')
				return;
			// Fields come in ENVELOPE order: date, subject, from, sender, reply-to, to, cc, bcc,
			// in-reply-to, message-id; skipping one read shifts all later ones.
			p.readString(); // date
			p.readString(); // subject
			String from = readList(p);
			readList(p); // sender
			String replyTo = readList(p);
			String to = readList(p);
			String cc = readList(p);
			String bcc = readList(p);
			p.readString(); // in-reply-to
			String messageId = p.readString();

			if (sent)
				p.createRecipients(from, msg, 0, b);
			else
				p.createRecipients(to, msg, 1, b);
			p.createRecipients(cc, msg, 2, b);
			p.createRecipients(bcc, msg, 3, b);
			// A Reply-To equal to From adds no recipients.
			if (replyTo != null && !replyTo.equals(from))
				p.createRecipients(replyTo, msg, 4, b);
			if (messageId != null)
				msg.setMessageId(messageId);
			// Cleared so the envelope is parsed only once; saved in the same batch as the
			// recipients.
			msg.setEnvelope(null);
			msg.save(b);
			b.execute();
		} catch (MessageParseException e) {
			ImapConfig.logger.warning("finishParseEnvelope: bad envelope " + envelope, e);
		} catch (ActiveRecordException e) {
			ImapConfig.logger.warning("finishParseEnvelope", e);
		}
	}

	private static String readList(ImapParser p) throws MessageParseException {
		p.skipWhite();
		// Each address field is a list or NIL; NIL gives null.
		if (p.peekChar() == '(')
			return p.readList(true);
		p.readString(); // NIL
		return null;
	}
}
