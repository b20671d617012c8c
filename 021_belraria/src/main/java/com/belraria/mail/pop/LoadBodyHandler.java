/*
 * Fetches one message with RETR and parses the reply into its Email, with the parser's records
 * gathered in one Batch. A failed RETR is only logged and leaves the email untouched. Parse and
 * database errors become SyncFailedException, while I/O errors pass through.
 */
package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;

/** Loads the whole of one message (RETR n) into its Email: text, alternative text and parts. */
class LoadBodyHandler {
	private static final ServiceLogger logger = PopConfig.logger;

	private final PopSyncSession session;
	private final PopSyncSession.MessageInfo info;
	private final Email email;

	LoadBodyHandler(PopSyncSession session, PopSyncSession.MessageInfo info, Email email) {
		this.session = session;
		this.info = info;
		this.email = email;
	}

	void execute() throws IOException, SyncFailedException {
		RetrCommandHandler retr = new RetrCommandHandler(session.protocolClient, info);
		retr.execute();
		if (!retr.isOk()) {
			logger.warning("RETR " + info.msgNum + " failed: " + retr.getResult());
			return;
		}
		Batch batch = new Batch();
		try {
			// The parser reads from the same stream RETR answered on, so it must run straight
			// after a successful RETR. It is given the size RETR reported.
			new PopBodyParser(email, session.protocolClient.in, retr.getMessageSize()).parseMessage(batch);
			// Runs only after the whole message parsed, so a parse exception skips it.
			batch.execute();
		} catch (MessageParseException e) {
			throw new SyncFailedException(e);
		} catch (ActiveRecordException e) {
			throw new SyncFailedException(e);
		}
	}
}
