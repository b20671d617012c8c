package com.belraria.mail.imap;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/** A (UID) SEARCH command; the numbers of the untagged "* SEARCH" replies are collected. */
public class ImapSearchCommandHandler extends ImapCommandHandler {
	private final List<Integer> response = new ArrayList<Integer>();

	ImapSearchCommandHandler(ImapProtocolClient a_client, String cmd) throws InterruptedIOException, IOException {
		super(a_client, canonical(cmd));
	}

	/**
	 * The command with its keywords (the words made only of letters) in upper case; IMAP keywords
	 * are case-insensitive, and some servers only take them in upper case.
	 */
	static String canonical(String cmd) {
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps empty words, so the spacing between and after words stays as given. A
		// leading space is dropped because sb is still empty.
		for (String word : cmd.split(" ", -1)) {
			if (sb.length() > 0)
				sb.append(' ');
			// Only words made purely of letters change, e.g. "uid search unseen 1:5" gives "UID
			// SEARCH UNSEEN 1:5".
			sb.append(word.matches("[A-Za-z]+") ? word.toUpperCase() : word);
		}
		return sb.toString();
	}

	@Override
	boolean handleUntaggedResponse(String line) {
		// Compares the first 8 characters, ignoring case. Returning false tells the caller the
		// line was not handled here.
		if (!line.regionMatches(true, 0, "* SEARCH", 0, 8))
			return false;
		// e.g. "* SEARCH 2 84 882" gives 2, 84 and 882; a bare "* SEARCH" gives one empty word,
		// which is skipped.
		String[] words = line.substring(8).trim().split("\\s+");
		for (String w : words) {
			if (w.length() == 0)
				continue;
			try {
				response.add(Integer.valueOf(w));
			} catch (NumberFormatException e) {
				// A word that is not a number is logged and skipped; the numbers around it are
				// still kept.
				logger.warning(client.getProcessName() + ", bad number in search reply: " + w);
			}
		}
		return true;
	}

	List<Integer> getResponse() {
		return response;
	}
}
