package com.belraria.mail.imap;

import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.ShutdownPreventerException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.mail.util.ModifiedUTF7Decoder;
import com.belraria.mail.util.ModifiedUTF7Encoder;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pimsync.net.HTTPSocket;
import com.belraria.pimsync.net.HTTPSocketFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Talks to the IMAP server and parses the responses from the server.
 * 
 * It holds nothing that is related to the current state of a mailbox; that state is kept in ImapSession.
 * 
 * @see ImapSession
 * 
 */

public class ImapProtocolClient {
	static final ServiceLogger logger = ImapConfig.logger;

	HTTPSocket sock;

	boolean connectedOnWifi = false;

	boolean closed = false;

	private int seq = 0;

	static final int RESPONSE_TIMEOUT = 15000;
	static final int APPEND_RESPONSE_TIMEOUT = 180000;// 3 min

	static final int TURBO_LOAD_MESSAGES = 10;

	ImapInputStream in = null;

	OutputStreamWriter out = null;

	private ImapSession stateMachine;

	ArrayList<ImapCommandHandler> pendingCommands = new ArrayList<ImapCommandHandler>();

	ImapProtocolClient(ImapSession a_stateMachine) {
		this.stateMachine = a_stateMachine;
	}

	/**
	 * Quote an IMAP string.
	 */
	static String quoteString(String txt) {
		StringBuffer buf = new StringBuffer();
		buf.append('"');

		if (txt != null) {
			for (char c : txt.toCharArray()) {
				if (c == '"' || c == '\\')
					buf.append('\\');

				buf.append(c);
			}
		}
		buf.append('"');
		return buf.toString();
	}

	/**
	 * encode and quote an IMAP folder name;
	 */
	static String encodeFolderName(String txt) {
		return quoteString(encodeModifiedUtf7(txt));
	}

	static String decodeFolderName(String name) {
		// decode a folder name.
		// if decoding fails, the raw name is returned instead.
		//
		try {
			return ModifiedUTF7Decoder.decode(name);
		} catch (ModifiedUTF7Decoder.DecoderError e) {
		}

		return name;
	}

	static String encodeModifiedUtf7(String text) {
		return ModifiedUTF7Encoder.encode(text);
	}

	/**
	 * Tags are "~~A" plus a counter that is pre-incremented, so the first tag is "~~A1" and the
	 * returned value matches the tag just sent. The short 2000 ms timeout set here stays on the
	 * socket until a wait method sets its own.
	 */
	int sendCommand(String command) throws IOException, InterruptedIOException {
		sock.setSoTimeout(2000);
		String cmd = "~~A" + (++seq) + " " + command;
		out.write(cmd + "\r\n");
		out.flush();

		if (logger.isFinestLoggable) {
			// Login lines carry the password, so only a placeholder is logged for them; this check
			// is case-sensitive and relies on the command starting with lowercase "login".
			if (command.startsWith("login")) {
				logger.finest(getProcessName() + ", sending login <private>");
			} else {
				logger.finest(getProcessName() + ", sending " + cmd);
			}
		}

		return seq;
	}

	int sendSingleCommand(String command) throws IOException, InterruptedIOException, SyncFailedException, ShutdownPreventerException {
		ImapCommandHandler handler = new ImapCommandHandler(this, command);
		return handler.waitForResponse();
	}

	private ImapCommandHandler findMatchingCommand(String line, ArrayList<ImapCommandHandler> commands) {
		if (line != null) {
			Iterator<ImapCommandHandler> iter = commands.iterator();
			while (iter.hasNext()) {
				ImapCommandHandler h = iter.next();
				// The match is by prefix, so "~~A1" also matches a line tagged "~~A10"; the first
				// handler in list order wins.
				if (line.startsWith(h.tagValue)) {
					return h;
				}
			}
		}
		return null;
	}

	/*
	 * handle response lines. The continuation may actually be an error or completion response.
	 * 
	 * There are three things that can happen in this function: return a continuation throw SyncFailed handler the completion, return
	 * null
	 */
	String waitForContinuation() throws IOException, SyncFailedException, ShutdownPreventerException {
		// The result is a "+" continuation line, null when the awaited command finished with a
		// tagged reply instead, or a SyncFailedException on end of stream or an unknown line.
		String line;
		while (true) {
			sock.setSoTimeout(RESPONSE_TIMEOUT);
			line = in.readLine();

			// if we got null from the server, something is hosed,
			// go to sock fail processing
			//

			if (line == null) {
				throw new SyncFailedException("null data from server");
			}

			if (line.length() < 1) {
				if (logger.isFinestLoggable) {
					logger.finest(getProcessName() + ", got empty line " + line);
				}

				// something has gone wrong.
				// skip over it
				continue;
			}

			// if this is a continuation, then that is what
			// we are waiting for.
			//
			if (logger.isFinestLoggable) {
				logger.finest(getProcessName() + ", got continuation: " + line);
			}

			char firstChar = line.charAt(0);

			if (firstChar == '+') {
				return line;
			}
			// Anything that is neither "+" nor "*" ends the loop and is treated as a possible
			// tagged completion.
			if (firstChar != '*') {
				break;
			}

			// if it was an untagged response while waiting for a
			// continuation, process it.
			//
			ImapCommandHandler command = pendingCommands.get(0);
			if (!command.handleUntaggedResponse(line)) {
				handleUntagged(line);
			}
		}

		ImapCommandHandler command = findMatchingCommand(line, pendingCommands);
		if (command != null) {
			logger.warning(getProcessName() + ", got response when continuation expected: " + line);
			handleResponse(command, line);
			return null;
		}

		// unhandled response. Something wrong.
		// go to sock fail processing
		//
		logger.warning(getProcessName() + ", not a command response: " + line);

		throw new SyncFailedException("did not get continuation: " + line);
	}

	/**
	 * Reads until every pending command has received its tagged reply. Lines with unknown tags are
	 * logged and skipped, so a tag that never comes back keeps this loop waiting until the socket
	 * timeout fires.
	 */
	void waitForResponses(int timeout) throws IOException, SyncFailedException, ShutdownPreventerException {
		sock.setSoTimeout(timeout);

		while (!pendingCommands.isEmpty()) {
			String line;

			long time_start = System.currentTimeMillis();

			try {
				line = in.readLine();
			} finally {
				// The elapsed time is measured in the finally block, so a slow read is logged even
				// when it ends in a timeout exception.
				long elapsed = System.currentTimeMillis() - time_start;
				if (elapsed > 20000) {
					logger.warning(getProcessName() + ", socket read took " + elapsed + " ms");
				}
			}

			if (logger.isFinestLoggable) {
				logger.finest(getProcessName() + ", got: " + line);
			}

			// if we got null from the server, something is hosed,
			// go to sock fail processing
			//
			if (line == null) {
				throw new SyncFailedException("null data from server");
			}

			if (line.length() < 1) {
				if (logger.isFinestLoggable) {
					logger.finest(getProcessName() + ", got empty line " + line);
				}

				// something has gone wrong.
				// skip over it
				continue;
			}

			char firstChar = line.charAt(0);

			// untagged responses go to the oldest pending command first
			if (firstChar == '*') {
				ImapCommandHandler command = pendingCommands.get(0);
				if (!command.handleUntaggedResponse(line)) {
					handleUntagged(line);
				}
				continue;
			}
			if (firstChar == '+') {
				throw new SyncFailedException("got unexpected continuation: " + line);
			}

			ImapCommandHandler command = findMatchingCommand(line, pendingCommands);
			if (command != null) {
				handleResponse(command, line);
				continue;
			}

			// unhandled response. Something wrong.
			//
			logger.warning(getProcessName() + ", response with unexpected tag: " + line);
		}
	}

	/**
	 * The result codes are 1 for OK, 2 for NO and 3 for BAD. Any other status word leaves the
	 * command pending and in the list.
	 */
	private void handleResponse(final ImapCommandHandler command, final String line) {

		command.resultString = line;

		// The status is the word after the first space, for example "~~A3 OK done" gives "OK".
		// With no space, indexOf returns -1 and the whole line is tested.
		int start = line.indexOf(' ');
		String res = line.substring(start + 1);
		if (res.startsWith("OK")) {
			command.result = ImapResponseCode.OK;
			command.pending = false;
			pendingCommands.remove(command);
		} else if (res.startsWith("BAD")) {
			logger.warning(getProcessName() + ", BAD response: " + line);
			command.result = ImapResponseCode.BAD;
			command.pending = false;
			pendingCommands.remove(command);
		} else if (res.startsWith("NO")) {
			logger.warning(getProcessName() + ", NO response: " + line);
			command.result = ImapResponseCode.NO;
			command.pending = false;
			pendingCommands.remove(command);
		}
	}

	/*
	 * * 30 EXISTS
	 * 
	 * untagged responses: EXISTS - new message arrived
	 */

	boolean handleUntagged(String line) throws IOException {
		// Returns true only for "* <number> ..." lines, whether or not the verb is known; false
		// tells callers the line was not consumed.
		if (line == null)
			return false;

		if (!line.startsWith("* "))
			return false;

		int tag_index = line.indexOf(' ', 2);
		if (tag_index < 0) {
			tag_index = line.length();
		}

		String first_word_lower = (tag_index > 0 ? line.substring(2, tag_index) : line.substring(2)).toLowerCase();

		// A BYE means the server closed the connection;
		// treat it as an error so we bail early.
		//
		if (first_word_lower.equals("bye")) {
			// BYE is turned into an IOException so the current sync aborts instead of waiting on a
			// closed connection.
			throw new IOException(getProcessName() + ", server closed the connection");
		}

		if (first_word_lower.length() < 1)
			return false;

		// only untagged responses that start with a number are handled here
		if (!Character.isDigit(first_word_lower.charAt(0)))
			return false;

		ImapParser parser = new ImapParser(line);

		// Skips the "* " prefix so readInteger starts at the message number.
		parser.skipChar(2);

		try {
			int seq = parser.readInteger();

			String verb = parser.readAtom(-1);
			if (verb.equalsIgnoreCase("exists")) {
				stateMachine.onNewMessages(seq);
			} else if (verb.equalsIgnoreCase("fetch")) {
				// Flags are found by substring search on the lowercased whole line, so "\\seen"
				// anywhere in the line counts, not only inside FLAGS.
				line = line.toLowerCase();
				boolean deleted = line.contains("\\deleted");
				boolean flagged = line.contains("\\flagged");
				boolean seen = line.contains("\\seen");
				boolean answered = line.contains("\\answered");

				int fetch_uid = -1;
				if (parser.startAtKeyword(Rfc3501Tokenizer.KEYWORD_UID)) {
					fetch_uid = parser.readInteger();
				}
				stateMachine.onFetch(seq, fetch_uid, flagged, seen, answered, deleted);

			} else if (verb.equalsIgnoreCase("expunge")) {
				stateMachine.onExpunge(seq);
			}

		} catch (MessageParseException e) {
			logger.warning("MessageParseException handling untagged responses", e);
		}

		return true;
	}

	String getProcessName() {
		return stateMachine.getProcessName();
	}

	void close() {
		logger.fine(getProcessName() + ": closing socket");
		// The closed flag makes repeat calls, such as one from cancel and one from the run thread,
		// close the socket only once.
		if (sock != null && !closed) {
			closed = true;
			sock.Close();
		}
	}

	protected void startTLS() throws IOException {
		// The old streams wrap the plain socket, so they must be replaced after the TLS switch or
		// traffic would bypass encryption.
		sock.startTLS();
		// redo the in and out streams after switching the socket to TLS.
		this.in = new ImapInputStream(sock.getInputStream());
		this.out = new OutputStreamWriter(sock.getOutputStream());
	}

	boolean isConnectedOnWifi() {
		return connectedOnWifi;
	}

	boolean isConnectedOnWan() {
		return !connectedOnWifi;
	}

	void connectToNetwork(final String bindInterface, final boolean isWifi, ImapConnectionAdapterInterface conn)
			throws UnknownHostException, IOException {
		boolean ssl = conn.getSSL();

		sock = HTTPSocketFactory.createHTTPSocket(conn.getServer(), conn.getPort(), ssl, true, bindInterface);
		sock.setSoTimeout(RESPONSE_TIMEOUT);
		in = new ImapInputStream(sock.getInputStream());
		out = new OutputStreamWriter(sock.getOutputStream());
		// A null bindInterface is used by the hosted path; whether connectedOnWifi is true drives
		// the "(Wifi)"/"(WAN)" suffix in the process name.
		connectedOnWifi = isWifi;
	}

}
