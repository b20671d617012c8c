/*
 * Reads an SMTP connection byte by byte, widening each byte to a char with no charset decoding.
 * readLine splits on LF and drops every CR. The eof flag is set by readLine and makes later reads
 * fail.
 */
package com.belraria.mail.smtp;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

// Reads an SMTP connection, mapping each byte directly to a char
public class SmtpReader extends Reader {

	StringBuilder buf = new StringBuilder(80);
	boolean eof = false;
	private InputStream in;
	public SmtpReader(InputStream in) {
		this.in = in;
	}

	public String readLine() throws IOException {
		if(eof) {
			throw new IOException("Connection closed");
		}
		while(true) {
			int ch = in.read();	
			// At end of stream, any buffered text, possibly empty, is still returned; the next
			// call throws.
			if(ch < 0) {
				eof = true;
				break;
			}
			else if(ch == '\n') {
				break;
			}
			else if(ch == '\r') {
				continue;
			}
			else { 
				// Masking keeps bytes 0x80 to 0xFF as chars 128 to 255.
				buf.append((char)(ch & 0xff));
			}
		}
		String line = buf.toString();
		buf.setLength(0);
		return line;
	}
	
	@Override
	public void close() throws IOException {
		in.close();
	}
	
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		if(eof) {
			throw new IOException("Connection closed");
		}		
		// A temporary array of len bytes is filled and widened into cbuf from off; a -1 from the
		// stream passes through unchanged.
		byte[] bytes = new byte[len];
		int nread = in.read(bytes, 0, len);
		for(int i = 0; i < nread; ++i) {
			cbuf[off+i] = (char)(bytes[i] & 0xff);
		}
		return nread;
	}
}
