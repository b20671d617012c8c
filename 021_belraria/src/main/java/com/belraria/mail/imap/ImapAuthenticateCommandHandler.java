package com.belraria.mail.imap;

import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;

import java.io.IOException;

/**
 * AUTHENTICATE with a provider cookie mechanism: the command is sent, and the base64 payload
 * answers the server's continuation.
 */
public class ImapAuthenticateCommandHandler extends ImapCommandHandler {
	static final String MECHANISM = "XYMCOOKIEB64";
	private final String payload;

	ImapAuthenticateCommandHandler(ImapProtocolClient a_client, String payload) {
		super(a_client);
		this.payload = payload;
	}

	@Override
	protected int waitForResponse(int timeout) throws IOException, SyncFailedException, ShutdownPreventerException {
		sendCommand("authenticate " + MECHANISM);
		// Without a continuation the payload is never sent and the tagged result stands.
		if (client.waitForContinuation() == null)
			return result;
		// The payload is the whole continuation answer and is sent as given, ended by CRLF.
		client.out.write(payload + "\r\n");
		client.out.flush();
		client.waitForResponses(timeout);
		return result;
	}
}
