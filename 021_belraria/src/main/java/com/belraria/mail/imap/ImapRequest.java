package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.IOException;
import java.io.InterruptedIOException;

/** A unit of work that ImapSyncStateMachine runs on its connection, one at a time. */
interface ImapRequest {
	/**
	 * Does the request's work on the connection; any of the listed exceptions ends it and reaches
	 * the caller.
	 */
	void execute() throws ActiveRecordException, InterruptedIOException, IOException, SyncFailedException,
			ShutdownPreventerException;

	/** The sync ended with an error before this request could run. */
	void onError(Throwable t);
}
