/*
 * Sends a fetch for one part's MIME header and scans the returned header lines for
 * Content-Location. The command runs only on the first getLocation call, and later calls return
 * the stored value.
 */
package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Fetches the MIME header of one part (uid fetch n body.peek[x.mime]) and returns its
 * Content-Location value, or null.
 */
public class ImapFetchContentLocationCommand extends ImapCommandHandler {
	private String location;
	private boolean done = false;

	ImapFetchContentLocationCommand(ImapProtocolClient a_client, String cmd) throws InterruptedIOException, IOException {
		super(a_client, cmd);
	}

	@Override
	boolean handleUntaggedResponse(String line) throws SyncFailedException {
		if (!line.toUpperCase().contains(" FETCH "))
			return false;
		String all = fetchMore(line);
		// Nothing more could be read, but the line still counts as handled.
		if (all == null)
			return true;
		for (String header : all.split("\r\n")) {
			// 17 is the length of "Content-Location:", matched ignoring case; the first such
			// header wins.
			if (header.regionMatches(true, 0, "Content-Location:", 0, 17)) {
				location = header.substring(17).trim();
				break;
			}
		}
		return true;
	}

	String getLocation() throws IOException, SyncFailedException, ShutdownPreventerException {
		if (!done) {
			done = true;
			waitForResponse();
		}
		return location;
	}
}
