/*
 * Builds and sends an IMAP APPEND for one message. The message is rendered into memory, and the
 * command announces its byte count as a literal. The bytes follow only after the server's
 * continuation. The completion code is left in result by the response handling and returned.
 */
package com.belraria.mail.imap;

import com.belraria.mail.Email;
import com.belraria.mail.EmailWriter;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.ActiveRecordException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * APPENDs a local message to the mailbox it is to be moved to (its moveFolder), with its flags.
 * The message is written as RFC 822 text and sent as a literal after the server's continuation.
 */
public class ImapAppendCommandHandler extends ImapCommandHandler {
	private final Email msg;

	ImapAppendCommandHandler(ImapProtocolClient a_client, Email msg) {
		super(a_client);
		this.msg = msg;
	}

	@Override
	protected int waitForResponse(int timeout) throws IOException, SyncFailedException, ShutdownPreventerException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try {
			EmailWriter writer = new EmailWriter(msg, data);
			writer.writeEmail();
			writer.flush();
		} catch (ActiveRecordException e) {
			throw new SyncFailedException(e);
		}
		byte[] bytes = data.toByteArray();

		// For the flag list, read and flagged gives (\Seen \Flagged), only flagged gives
		// (\Flagged), and neither gives ().
		StringBuilder flags = new StringBuilder();
		if (msg.isRead())
			flags.append("\\Seen");
		if (msg.isFlagged())
			flags.append(flags.length() > 0 ? " " : "").append("\\Flagged");
		String cmd = "APPEND " + ImapProtocolClient.encodeFolderName(msg.getMoveFolder()) + " (" + flags + ") {" + bytes.length + "}";
		sendCommand(cmd);
		String cont = client.waitForContinuation();
		// No continuation means the server refused the command before the literal, so no bytes are
		// sent.
		if (cont == null)
			return result;
		// The bytes sent must match the byte count announced in the command, and the CRLF that
		// follows ends the command line.
		client.sock.getOutputStream().write(bytes);
		client.out.write("\r\n");
		client.out.flush();
		client.waitForResponses(ImapProtocolClient.APPEND_RESPONSE_TIMEOUT);
		return result;
	}

	@Override
	int waitForResponse() throws IOException, SyncFailedException, ShutdownPreventerException {
		return waitForResponse(ImapProtocolClient.APPEND_RESPONSE_TIMEOUT);
	}
}
