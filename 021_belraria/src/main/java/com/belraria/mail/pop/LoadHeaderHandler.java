package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.ServiceLogger;

import java.io.IOException;

/**
 * Loads the headers of one new message (TOP n 0) into a new Email in the session's folder. The
 * email is marked beyond the sync-back time when it is older than the account's lookback days.
 */
class LoadHeaderHandler {
	private static final ServiceLogger logger = PopConfig.logger;
	private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final PopSyncSession session;
	private final PopSyncSession.MessageInfo info;
	private boolean ok = false;
	private boolean beyondSyncBackTime = false;
	private Email email;

	LoadHeaderHandler(PopSyncSession session, PopSyncSession.MessageInfo info) {
		this.session = session;
		this.info = info;
	}

	void execute() throws IOException, SyncFailedException {
		TopCommandHandler top = new TopCommandHandler(session.protocolClient, info.msgNum);
		top.execute();
		// On a refused TOP nothing is stored, and isOk stays false.
		if (!top.isOk()) {
			logger.warning("TOP " + info.msgNum + " failed: " + top.getResult());
			return;
		}
		Email msg = new Email();
		msg.setServerId(info.msgUID);
		// TOP n 0 brings the headers only, so the body is marked as not loaded.
		msg.setMessageTextLoaded(false);
		try {
			session.getEmailFolder().folderEntries.push(msg);
			PopHeaderParser parser = new PopHeaderParser(msg, session.protocolClient.in);
			// A header that cannot be parsed is skipped and parsing goes on with the next one, so
			// the rest of the headers are read and the reply is read to its end.
			while (!parser.isEOF) {
				try {
					parser.parse();
				} catch (MessageParseException e) {
					logger.warning("Unable to parse a header of message " + info.msgUID + ": " + e.getMessage());
				}
			}
			// A message without a usable date gets the download time, so the lookback check below
			// treats it as recent.
			if (msg.getTimeStamp() <= 0)
				msg.setTimeStamp(System.currentTimeMillis());
			msg.save();
		} catch (ActiveRecordException e) {
			throw new SyncFailedException(e);
		}
		// email and ok are set only after the save succeeded.
		email = msg;
		ok = true;
		EmailAccount account = session.acct;
		int lookbackDays = account == null ? 0 : account.getSyncLookback();
		if (lookbackDays > 0)
			beyondSyncBackTime = msg.getTimeStamp() < System.currentTimeMillis() - lookbackDays * ONE_DAY_MILLIS;
	}

	boolean isOk() {
		return ok;
	}

	Email getNewEmail() {
		return email;
	}

	boolean isBeyondSyncBackTime() {
		return beyondSyncBackTime;
	}
}
