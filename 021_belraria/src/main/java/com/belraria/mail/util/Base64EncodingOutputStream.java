/*
 * Base64-encodes bytes as they are written, turning each three into four characters on the wrapped
 * stream. Bytes wait in group until it fills. encodeGroup writes the characters and breaks the
 * line after every 19 groups (76 characters). flushBase64 must be called after the last write, or
 * up to two bytes stay unwritten.
 */
package com.belraria.mail.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * MIME base64 encoding of what is written, in lines of 76 characters ended by CRLF. flushBase64
 * writes the last partial group with its padding and ends the line.
 */
public class Base64EncodingOutputStream extends FilterOutputStream {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int LINE_LENGTH = 76;

    private final byte[] group = new byte[3];
    private int groupLength = 0;
    private int lineLength = 0;

    public Base64EncodingOutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        group[groupLength++] = (byte) b;
        if (groupLength == 3) {
            encodeGroup(3);
            groupLength = 0;
        }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws IOException {
        // Every byte goes through write(int), so the groups and line breaks come out the same
        // however the data is split.
        for (int i = 0; i < len; i++)
            write(buf[off + i]);
    }

    private void encodeGroup(int n) throws IOException {
        int b0 = group[0] & 0xff;
        int b1 = n > 1 ? group[1] & 0xff : 0;
        int b2 = n > 2 ? group[2] & 0xff : 0;
        out.write(ALPHABET[b0 >> 2]);
        out.write(ALPHABET[((b0 & 3) << 4) | (b1 >> 4)]);
        // Missing input bytes become '=' padding; for example, "Ma" (77, 97) encodes as "TWE=".
        out.write(n > 1 ? ALPHABET[((b1 & 0xf) << 2) | (b2 >> 6)] : '=');
        out.write(n > 2 ? ALPHABET[b2 & 0x3f] : '=');
        lineLength += 4;
        if (lineLength >= LINE_LENGTH) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
    }

    public void flushBase64() throws IOException {
        if (groupLength > 0) {
            encodeGroup(groupLength);
            groupLength = 0;
        }
        // Ends a partial line, so the output finishes with CRLF; a full line already got its break
        // in encodeGroup.
        if (lineLength > 0) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
    }
}
