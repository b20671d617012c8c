/*
 * Parses the untagged replies of a SELECT or EXAMINE, keeping the message count, UIDVALIDITY and
 * UIDNEXT for the caller to read after the command completes. A true return marks a line as
 * handled. Values never seen stay at 0 for the count and -1 for the others.
 */
package com.belraria.mail.imap;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * SELECT or EXAMINE of a mailbox. The untagged replies give the number of messages (EXISTS) and
 * the UIDVALIDITY; a changed UIDVALIDITY is stored on the folder.
 */
public class ImapExamineCommandHandler extends ImapCommandHandler {
	private final ImapSession session;
	private final ImapFolder folder;
	private int folderCount = 0;
	private int uidValidity = -1;
	private int uidNext = -1;

	ImapExamineCommandHandler(ImapSession session, ImapProtocolClient a_client, String cmd, ImapFolder folder)
			throws InterruptedIOException, IOException {
		super(a_client, cmd);
		this.session = session;
		this.folder = folder;
	}

	@Override
	boolean handleUntaggedResponse(String line) {
		String upper = line.toUpperCase();
		if (upper.startsWith("* ") && upper.endsWith(" EXISTS")) {
			try {
				// For "* 23 EXISTS", the text between the leading "* " and the seven-character "
				// EXISTS" is "23".
				folderCount = Integer.parseInt(line.substring(2, line.length() - 7).trim());
				return true;
			} catch (NumberFormatException e) {
				return false;
			}
		}
		int idx = upper.indexOf("[UIDVALIDITY ");
		if (idx >= 0) {
			uidValidity = readNumber(line, idx + 13);
			// 13 is the length of "[UIDVALIDITY ". The digit check keeps the -1 from a missing
			// number from being stored on the folder.
			boolean hasValidity = idx + 13 < line.length() && Character.isDigit(line.charAt(idx + 13));
			if (folder != null && hasValidity && folder.getValidity() != uidValidity) {
				logger.info(client.getProcessName() + ", UIDVALIDITY of " + folder.getFolderName() + " is " + uidValidity);
				folder.setValidity(uidValidity);
			}
			return true;
		}
		idx = upper.indexOf("[UIDNEXT ");
		if (idx >= 0) {
			uidNext = readNumber(line, idx + 9);
			return true;
		}
		return false;
	}

	private static int readNumber(String line, int start) {
		int end = start;
		while (end < line.length() && Character.isDigit(line.charAt(end)))
			end++;
		try {
			return (int) Long.parseLong(line.substring(start, end));
		} catch (NumberFormatException e) {
			// An empty run of digits lands here, giving -1.
			return -1;
		}
	}

	int getFolderCount() {
		return folderCount;
	}

	int getUidValidity() {
		return uidValidity;
	}

	int getUidNext() {
		return uidNext;
	}
}
