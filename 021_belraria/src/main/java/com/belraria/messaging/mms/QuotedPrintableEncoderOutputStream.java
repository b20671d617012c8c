package com.belraria.messaging.mms;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes written bytes as quoted-printable, keeping output lines at most 76 characters and always
 * holding back the last byte written.
 */
public class QuotedPrintableEncoderOutputStream extends FilterOutputStream {

    /**
     * Maximum line length of the quoted-printable encoding scheme.
     */
    static final int MAX_LINE_LENGTH = 76;

    /**
     * Line break sequence (CRLF).
     */
    static byte[] newline = {'\r', '\n'};

    /**
     * Soft line break for quoted-printable pattern.
     */
    static byte[] softNewline = {'=', '\r', '\n'};

    static byte[] quotedEquals = {'=', '3', 'D'};
    static byte[] quotedSpace = {'=', '2', '0'};
    static byte[] quotedTab = {'=', '0', '9'};
    static byte[] quotedCR = {'=', '0', 'D'};

    /**
     * Characters in hex when encoded for quoted-printable.
     */
    static final byte[] HEX_CHARS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'
    };

 // Number of bytes already written to the stream
    // (for current line only)
    int lineLength = 0;
    
    // Set to the last byte of the previous write, held back because we need
    // one byte lookahead for soft-breaks.
    byte pendingChar = -1;

    // Whether pendingChar currently holds a held-back byte.
    private boolean hasPending = false;
	
	
	public QuotedPrintableEncoderOutputStream(OutputStream os) {
		super(os);
	}

	 @Override
	
	public void write(int b) throws IOException {
		byte[] bytes = new byte[1];
		bytes[0] = (byte) b;
		write(bytes, 0, 1);

	}
	
	@Override
	 public void write(byte[] bytes) throws IOException {
		write(bytes, 0, bytes.length);		
	}

	@Override
	public void write(byte[] bytes, final int off, final int len) throws IOException {
		
		// Only bytes before the last one are encoded now, because each byte's encoding depends on
		// the byte after it.
		int end = 0;
		
		if (len > 0) {
            // first len - 1 single byte lookahead
            end = off + len - 1;
        } else {
            // if len == 0 we're doing a flush
            end = len;
        }
        
        
        int start;
        if (hasPending) {
            // Starting one before off makes the first iteration handle the byte held back from the
            // previous write.
            start = off - 1;
        } else {
            start = off;
        }

        // On a flush (len 0) end is 0, so with off 0 and a pending byte the loop runs once, for
        // that byte only.
        for (int i = start; i < end; i++) {
        	
        	byte b, encStartChar;
            if (i >= off) {
                b = bytes[i];
                encStartChar = bytes[i + 1];
            } else {
                b = pendingChar;
                if (len > 0) {
                    encStartChar = bytes[off];
                } else {
                    // if len == 0, this is a call to flush(), so treat the pending byte as the end of a line
                    encStartChar = (byte)-1;
                }
                pendingChar = -1; // Turn pendingChar off
                hasPending = false;
            }

            // A byte before a line break or at the flush point needs no room left for a soft break
            // after it.
            boolean encEOL = encStartChar == '\n' || encStartChar == '\r' || encStartChar == -1;

            /*
             * Calculate number of bytes left in the current line, using 1 less than the actual amount
             * to leave room for the extra soft-line-break needed if this is a non-newline character
             */
            int available = MAX_LINE_LENGTH - lineLength - (encEOL ? 0 : 1);
            if (b == '=') {
                // This character is a special case - it has to be totally
                // encoded, or it will be decoded back as part of the encoding
                // scheme.
                if (available < 3) {
                    // Not enough space left, append a soft newline for this line
                    // and then continue by adding the encoded char in the new line.
                    out.write(softNewline);
                    lineLength = 0;
                }

                out.write(quotedEquals);
                lineLength += 3;
            } else if (b < '!' || b > '~' || ((b == '.') && (lineLength == 0) && encEOL)) {
                // Character not printable, or a lone '.' on a line, which is
                // encoded as well. The only characters that can be included as
                // is are 33-60 and 62-126.
                if ((b == ' ') || (b == '\t')) {
                    // It's a space or tab character. They can be included, but only
                    // if there are non-whitespace characters before the end of the
                    // line.
                    if (available < 3) {
                        out.write(softNewline);
                        lineLength = 0;
                    } else if ((encStartChar == '\r') || (encStartChar == '\n')) {
                        // It's on the end of a line, so we have to encode this one.
                        out.write((b == ' ') ? quotedSpace : quotedTab);
                        lineLength += 3;
                        continue;
                    }
                    
                    out.write(b);
                    lineLength++;
                } else if ((b == '\r') && (encStartChar == '\n')) {
                    // The CR of a CRLF pair is dropped; the following LF
                    // emits the full newline sequence.
                    continue;
                } else if (b == '\n') {
                    // The line terminator is emitted as a newline sequence
                    out.write(newline);
                    lineLength = 0;
                } else {
                    if (available < 3) {
                        // Not enough space left, append a soft newline for this line
                        // and then continue by adding the encoded char in the new line.
                        out.write(softNewline);
                        lineLength = 0;
                    }

                    // Masking to 0..255 keeps bytes above 127 from indexing with a negative value;
                    // 0xE9 becomes "=E9".
                    int ni = b & 0xff;
                    byte[] hexbytes = { '=', HEX_CHARS[ni / 16], HEX_CHARS[ni % 16] };
                    out.write(hexbytes, 0, 3);
                    lineLength += 3;
                }
            } else {
                // the character does not need to be escaped
                if (available < 1) {
                    // Not enough space left, append a soft newline for this line
                    // and then continue by adding the encoded char in the new line.
                    out.write(softNewline);
                    lineLength = 0;
                }
                out.write(b);
                lineLength++;
            }
        }

        // The last byte is held back until the next write or flush decides how it ends.
        if (len > 0) {
            // save the single byte lookahead for next time
            pendingChar = bytes[off + len - 1];
            hasPending = true;
        }
	}

	
	  static byte[] EMPTY = new byte[0];
	  
	  /**
	   * An empty write pushes out the held-back byte, encoded as if a line ended after it, before
	   * the wrapped stream is flushed.
	   */
	  @Override
	 public void flush() throws IOException {
         write(EMPTY, 0, 0);
         out.flush();
	 }
	 
}
