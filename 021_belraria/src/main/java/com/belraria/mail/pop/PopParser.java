package com.belraria.mail.pop;

import com.belraria.mail.Email;
import com.belraria.mail.MessageParseException;
import com.belraria.mail.exceptions.SyncFailedException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.util.ServiceLogger;

import java.io.EOFException;
import java.io.IOException;

/**
 * Base of the POP message parsers. buf holds the line read ahead, with its CRLF; lastLine the
 * line before it (or the folded header built from it), which the parsers consume. The
 * multi-line reply ends with a lone "." line, which sets isEOF (buf then holds "."); dot-stuffed
 * lines are unstuffed. pos counts the bytes read.
 */
public class PopParser {
	protected static final ServiceLogger logger = PopConfig.logger;

	protected Email msg;
	protected PopInputStream in;
	protected StringBuilder buf;
	protected String lastLine;
	protected boolean isEOF = false;
	protected int pos = 0;

	public PopParser(Email msg, PopInputStream in) {
		this.msg = msg;
		this.in = in;
	}

	/** Reads the rest of the reply; subclasses read the message into msg. */
	public void parseMessage(Batch b) throws IOException, SyncFailedException, MessageParseException {
		while (!isEOF)
			readLine();
	}

	protected void readLine() throws IOException {
		String line = in.readLine();
		if (line == null) {
			isEOF = true;
			buf = new StringBuilder();
			// A stream that ends before "." is an error, not a normal end. isEOF is set first so
			// loops over the reply stop.
			throw new EOFException("POP stream ended before the closing line");
		}
		if (line.equals(".")) {
			isEOF = true;
			buf = new StringBuilder(".");
			return;
		}
		// The server doubles a leading dot, so "..x" stands for ".x".
		if (line.startsWith(".."))
			line = line.substring(1);
		// pos counts the unstuffed line plus its CRLF, e.g. "Subject: hi" adds 13.
		pos += line.length() + 2;
		buf = new StringBuilder(line.length() + 2).append(line).append("\r\n");
	}

	/** Moves the line read ahead to lastLine and reads the next one. */
	protected void nextLine() throws IOException {
		// On the first call buf is null, and lastLine stays unset.
		if (buf != null)
			lastLine = buf.toString();
		readLine();
	}

	protected boolean isCRLF(String line) {
		return "\r\n".equals(line);
	}

	protected boolean isFolded(char c) {
		return c == ' ' || c == '\t';
	}
}
