package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.EmailFolder;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.util.List;

/**
 * Removes from the device the messages of a POP folder that are older than the account's
 * lookback days (the messages stay on the server). A lookback of 0 or less keeps everything.
 */
class DeleteOutdatedEmailHandler {
	private static final long ONE_DAY_MILLIS = 24L * 60 * 60 * 1000;

	private final EmailFolder folder;
	private final SyncListener listener;

	DeleteOutdatedEmailHandler(EmailFolder folder, SyncListener listener) {
		this.folder = folder;
		this.listener = listener;
	}

	void execute() {
		EmailAccount account = folder.getAccount();
		int lookbackDays = account == null ? 0 : account.getSyncLookback();
		if (lookbackDays <= 0)
			return;
		// e.g. a lookback of 7 days gives a cutoff of now - 604,800,000 ms; the arithmetic is long
		// because ONE_DAY_MILLIS is long.
		long cutoff = System.currentTimeMillis() - lookbackDays * ONE_DAY_MILLIS;
		try {
			// Only messages of this folder stamped strictly before the cutoff are removed.
			List<Email> outdated = ActiveRecord.find(folder.folderEntries.sqlAll(Email.class).where("timeStamp < ?", cutoff));
			for (Email msg : outdated) {
				msg.delete();
				if (listener != null)
					listener.onDeletedMail(folder, msg);
			}
		} catch (ActiveRecordException e) {
			// A database error stops the loop. Messages deleted before it stay deleted, and the
			// error is only logged.
			PopConfig.logger.warning("Failed to delete outdated emails", e);
		}
	}
}
