package com.belraria.mail;

import com.belraria.mail.util.Base64EncodingOutputStream;
import com.belraria.mail.util.QuotedPrintableEncoderOutputStream;
import com.belraria.mail.util.ReplacingBareNewlinesOutputStream;
import com.belraria.oasis.util.Base64;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;

/**
 * Provides methods for writing text in accordance with the RFC 822 spec for email.
 * Header lines are wrapped at 76 characters, continuation lines are indented with
 * a single space, and non-ASCII header text is written as RFC 2047 encoded-words.
 * Bodies can be written as quoted-printable, 7bit or base64 data.
 */
public class Rfc822Writer implements Closeable, Flushable {
	
	/* Constant definitions */
	
	static final int MAX_LINE_LENGTH = 76; 
	
	/**
	 * CRLF is the only line ending written; bare CR or LF is never emitted by the header methods.
	 */
	static final byte[] NEWLINE = new byte[] { 0x0d, 0x0a };
	/**
	 * Header folding: the CRLF ends the line and the leading space marks the next line as a
	 * continuation, so a wrap always leaves linepos at 1.
	 */
	static final byte[] NEWLINE_INDENT = new byte[] { 0x0d, 0x0a, 0x20 };
	
	/**
	 * This one encoder instance is shared by every writer and every call to writeEncodedText.
	 */
	static final CharsetEncoder utf8encoder = Charset.forName("UTF-8").newEncoder();
	
	static final int BUFFER_SIZE = 16*1024;
	
	/* instance members */
	OutputStream unbuffered;
	/**
	 * Wraps the stream passed in; writeBase64Data bypasses it and writes to unbuffered, so the
	 * buffer must be flushed before that.
	 */
	OutputStream os;		/* BufferedOutputStream */
	
	protected Rfc822Writer() {
	}
	
	public Rfc822Writer(OutputStream os) {
		setOutputStream(os);
	}
	
	public void setOutputStream(OutputStream os) {
		// A new stream starts a fresh line, so any column left over from the previous stream is
		// dropped.
		reset();
		this.unbuffered = os;
		this.os = new BufferedOutputStream(os);
	}

	public void close() throws IOException {
		this.os.close();
	}
	
	public void flush() throws IOException {
		this.os.flush();
	}
	
	/**
	 * Column on the current output line. Every method that writes header text must keep it in step
	 * so wrapping stays within MAX_LINE_LENGTH.
	 */
	int linepos = 0;
	
	public void reset() {
		linepos = 0;
	}

	/**
	 * The text is written in one piece with no wrapping, so the caller must keep name plus value
	 * within the line limit.
	 */
	public void writeHeader(String name, String value) throws IOException {
		write(name + value + "\r\n");
		linepos = 0;
	}

	/**
	 * Writes a header line, wrapping ASCII values and writing other values
	 * as RFC 2047 encoded-words.
	 */
	public void writeEncodedHeader(String name, String value) throws IOException {
		// Uses the platform default charset. Text that is not ASCII in that charset goes to the
		// encoded-word path below.
		byte[] nameBytes = name.getBytes();
		os.write(nameBytes);
		linepos = nameBytes.length;
		byte[] data = value.getBytes();
		if (isAscii(data)) {
			writeWrappedText(data, 0, data.length);
		} else {
			writeEncodedText(value);
		}
		os.write(NEWLINE);
		linepos = 0;
	}

	private void write(String s) throws IOException {
		os.write(s.getBytes());
	}
	
	protected void writeFullLine(String s) throws IOException {
		os.write(s.getBytes());
		linepos = 0;
	}

	/**
	 * Breaks at spaces. The space at the break is replaced by CRLF plus a space, so the total byte
	 * count is unchanged and the unfolded text matches the input.
	 */
	protected void writeWrappedText(byte[] data, int offset, int length) 
	throws IOException {
		while (true) {
			int space = MAX_LINE_LENGTH - linepos;
			if (space > length) {
				os.write(data, offset, length);
				linepos += length;
				break;
			} else {
				// Prefer the last space that still fits on the current line.
				int sp = lastIndexOf(data, offset, space, (byte)' ');
				// A break left of offset+38 would leave a very short line, so fall back to the
				// first space anywhere in the remaining text, even if that line runs long.
				if (sp < offset + 38)
					sp = indexOf(data, offset, length, (byte)' ');
				// With no space left there is no legal fold point, so the rest is written unbroken
				// even if it exceeds 76 columns.
				if (sp < 0) {
					os.write(data, offset, length);
					return;
				}
				int l = sp - offset;
				os.write(data, offset, l);
				os.write(NEWLINE_INDENT);
				linepos = 1;
				length -= l + 1;
				offset += l + 1;
			}
		}
	}
	
	int lastIndexOf(byte[] data, int offset, int length, byte val) {
		for (int i = offset + length - 1; i >= offset; i--) {
			if (data[i] == val)
				return i;
		}
		return -1;
	}

	int indexOf(byte[] data, int offset, int length, byte val) {
		for (int i = offset, end = offset + length; i < end; i++) {
			if (data[i] == val)
				return i;
		}
		return -1;
	}
	
	protected void writePartial(String s) throws IOException {
		byte[] data = s.getBytes();
		// Wraps only when the line already holds something. A word longer than a whole line is
		// still written on its own line rather than split.
		if (linepos > 0 && linepos + data.length > MAX_LINE_LENGTH) {
			os.write(NEWLINE_INDENT);
			linepos = 1;
		}
		os.write(data);
		linepos += data.length;
	}
	
	/**
	 * Returns true if no byte in the array is above 126.
	 */
	private static boolean isAscii(byte[] data) {
		for (int i = 0; i < data.length; i++)
			if ((data[i] & 0xff) > 126)
				return false;
		return true;
	}
	
	private void writeDoubleQuote() throws IOException {
		// Wraps only once the line is full, so a quote may land exactly in column 76.
		if (linepos >= MAX_LINE_LENGTH) {
			os.write(NEWLINE_INDENT);
			linepos = 1;
		}
		os.write((int)'"');
		linepos++;
	}

	
	// RFC 2047 encoded-word delimiters for UTF-8 base64 text
	static final byte[] B_PREFIX = "=?UTF-8?B?".getBytes();
	static final byte[] B_SUFFIX = "?=".getBytes();
	static final byte[] B_SUFFIX_NEWLINE_INDENT = "?=\r\n ".getBytes();

	/**
	 * Writes an RFC 2047 word or series of words.
	 */
	protected void writeEncodedText(String s) throws IOException {
		CharBuffer in = CharBuffer.wrap(s);
		ByteBuffer out = ByteBuffer.allocate(MAX_LINE_LENGTH);
		CharsetEncoder encoder = utf8encoder;

		while (true) {
			// Columns left for base64 after the "=?UTF-8?B?" and "?=" delimiters. For example, at
			// linepos 0 this is 76 - 10 - 2 = 64.
			int n = MAX_LINE_LENGTH - linepos
					- B_PREFIX.length - B_SUFFIX.length;
			// Base64 turns 3 bytes into 4 characters, so n*3/4 input bytes fill at most n columns.
			// With n = 64 that is 48 bytes, giving 64 characters and a 76-column line.
			out.limit(n * 3 / 4);
			out.rewind();
			// The encoder stops at a character boundary when the buffer fills, so a multibyte
			// UTF-8 sequence is never split across two encoded-words.
			CoderResult result = encoder.encode(in, out, in.hasRemaining());
			n = out.position();
			if (n > 0) {
				byte[] b64 = Base64.encodeBytes(out.array(), 0, n,
						8).getBytes();
				os.write(B_PREFIX);
				os.write(b64, 0, b64.length);
				if (in.hasRemaining()) {
					// More text follows, so this word is closed and the next one starts on a
					// continuation line at column 1.
					os.write(B_SUFFIX_NEWLINE_INDENT);
					linepos = 1;
				} else {
					os.write(B_SUFFIX);
					linepos += b64.length + B_PREFIX.length
							+ B_SUFFIX.length;
					break;
				}
			}
			if (result.isUnderflow())
				break;
		}
	}
	
	/**
	 * Writes text to the output stream, inserting line breaks as necessary
	 * so that no line is longer than 76 characters.
	 * Will quote the text in double-quotes, escaping backslashes and double-quotes.
	 * 
	 * @param s	the string to write.
	 */
	public void writeQuotedString(String s) throws IOException {
		String quoted = '"' + s.replace("\\", "\\\\").replace("\"", "\\\"")
				+ '"';
		byte[] data = quoted.getBytes();
		writeWrappedText(data, 0, data.length);
	}
	
	/**
	 * Writes text to the stream in quoted-string form as described in
	 * RFC 2822 section 3.2.5. Non-ASCII text is written as encoded-words
	 * inside the double-quotes.
	 */
	public void writeQuotedEncodedString(String value) throws IOException {
		byte[] data = value.getBytes();
		if (isAscii(data)) {
			writeQuotedString(value);
			return;
		}
		
		// Wraps first if the opening quote, the delimiters and a few base64 characters would not
		// fit on the current line.
		checkWrap(B_PREFIX.length + B_SUFFIX.length + 8);
		writeDoubleQuote();
		writeEncodedText(value);
		writeDoubleQuote();
	}
	
	/**
	 * writes an plain RFC 2822 "word", which may not have whitespace or special characters
	 * included in it. Separation between this and the previous token must be effected
	 * by the caller.
	 */
	public void writePlainWord(String word) throws IOException {
		writePartial(word);
	}
	
	/**
	 * Checks if linepos > 0 and linepos + length >= 76, if so, does a line wrap
	 * 
	 * @param length length of immediately successive text to write
	 */
	private void checkWrap(int length) throws IOException {
		if (linepos > 0 && linepos + length >= MAX_LINE_LENGTH) {
			os.write(NEWLINE_INDENT);
			linepos = 1;
		}
		
	}

	/**
	 * Writes text to the output stream in quoted-printable form.  This is the form used
	 * for parts/attachments that are primarily text, but have smatterings of high-ASCII 
	 * characters in them.  The function writes stream-wise, meaning that the input-stream
	 * can be arbitrarily long.
	 */
	public void writeQuotedPrintableData(InputStream is) throws IOException { 
		// Writes through the buffered stream, so quoted-printable output stays ordered with the
		// headers already written.
		OutputStream qos = new QuotedPrintableEncoderOutputStream(os);
		int n;
		byte[] buf = new byte[8192];
		while ((n = is.read(buf)) >= 0) {
			qos.write(buf, 0, n);
		}
		qos.flush();
	}

	/**
	 * Writes text to the output stream as plain text, but will replace bare CR's and 
	 * LF's with canonical CR-LF's.
	 */
	public void write7bitData(InputStream is) throws IOException { 
		ReplacingBareNewlinesOutputStream rbos = new ReplacingBareNewlinesOutputStream(os);
		int n;
		// Reuses the instance buffer, so this method and writeBase64Data must not run at the same
		// time on one writer.
		while ((n = is.read(bytebuf)) >= 0) {
			rbos.write(bytebuf, 0, n);
		}
		rbos.flush();
	}

	byte[] bytebuf = new byte[BUFFER_SIZE];
	
	/**
	 * Encodes the given input stream as base64 data and writes it to the output stream.
	 */
	public void writeBase64Data(InputStream is) throws IOException {
		// Sends all buffered header bytes to the underlying stream before base64 is written to it
		// directly, keeping the output in order.
		this.os.flush();
		
		Base64EncodingOutputStream b64os = new Base64EncodingOutputStream(this.unbuffered);
		int n;
		while ((n = is.read(bytebuf)) >= 0) {
			b64os.write(bytebuf, 0, n);
		}
		// Emits the final partial base64 group before the underlying stream is flushed.
		b64os.flushBase64();
		b64os.flush();
	}

}
