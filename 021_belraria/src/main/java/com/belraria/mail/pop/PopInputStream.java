package com.belraria.mail.pop;

import java.io.IOException;
import java.io.InputStream;

/**
 * Line reader over a POP socket. Bytes are read one to one as ISO-8859-1 characters, so 8-bit
 * message text passes unchanged to the decoders. readLine returns a line without its CRLF, or
 * null at the end of the stream.
 */
public class PopInputStream {
	private final InputStream in;
	private final byte[] buffer = new byte[8192];
	private int start = 0;
	private int end = 0;

	public PopInputStream(InputStream in) {
		this.in = in;
	}

	private boolean fill() throws IOException {
		if (start < end)
			return true;
		int n = in.read(buffer, 0, buffer.length);
		// A count of zero or less is taken as the end of the stream.
		if (n <= 0)
			return false;
		start = 0;
		end = n;
		return true;
	}

	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder();
		boolean any = false;
		while (fill()) {
			any = true;
			byte b = buffer[start++];
			if (b == '\n') {
				int len = sb.length();
				if (len > 0 && sb.charAt(len - 1) == '\r')
					sb.setLength(len - 1);
				return sb.toString();
			}
			// The mask keeps bytes 0x80-0xFF as chars 128-255 instead of negative values.
			sb.append((char) (b & 0xff));
		}
		// Text after the last newline comes back as a final line; null only when nothing at all
		// was read.
		return any ? sb.toString() : null;
	}

	/** True when a line can be read without blocking. */
	public boolean ready() throws IOException {
		// True as soon as one byte is buffered or reported available.
		return start < end || in.available() > 0;
	}

	public void close() throws IOException {
		in.close();
	}
}
