package com.belraria.mail.pop;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes each character as one byte (the low 8 bits), the reverse of PopInputStream's reading,
 * so message bytes reach the decoding streams as they came from the server.
 */
public class BufferedCharWriter extends Writer {
	private final OutputStream out;
	private final byte[] buffer;
	private int count = 0;

	public BufferedCharWriter(OutputStream out, int size) {
		this.out = out;
		this.buffer = new byte[size];
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		for (int i = 0; i < len; i++) {
			// The buffer is written out only when it is full, so bytes wait here until flush or
			// close.
			if (count == buffer.length)
				flushBuffer();
			// The cast drops the high byte: 0xE9 stays 0xE9, but a char above 0xFF loses its upper
			// bits.
			buffer[count++] = (byte) cbuf[off + i];
		}
	}

	private void flushBuffer() throws IOException {
		if (count > 0) {
			out.write(buffer, 0, count);
			count = 0;
		}
	}

	@Override
	public void flush() throws IOException {
		flushBuffer();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		// Buffered bytes go out before the underlying stream is closed.
		flush();
		out.close();
	}
}
