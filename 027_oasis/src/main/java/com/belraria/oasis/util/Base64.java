package com.belraria.oasis.util;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Base64 encoding and decoding over java.util.Base64, with the calls and option values of the
 * public-domain Base64 class (v2.2) the callers were written for: encoded text is broken into
 * lines of 76 characters with "\n" unless the DONT_BREAK_LINES option (8) is given.
 */
public class Base64 {
    public static final int NO_OPTIONS = 0;
    /** Mode of Base64.OutputStream: the bytes written are Base64 text, decoded on the way out. */
    public static final int DECODE = 0;
    public static final int DONT_BREAK_LINES = 8;

    private static final int MAX_LINE_LENGTH = 76;
    private static final byte[] NEW_LINE = { '\n' };

    public static String encodeBytes(byte[] source) {
        return encodeBytes(source, 0, source.length, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int options) {
        return encodeBytes(source, 0, source.length, options);
    }

    public static String encodeBytes(byte[] source, int off, int len) {
        return encodeBytes(source, off, len, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int off, int len, int options) {
        // The MIME encoder breaks after every 76 characters with "\n" and puts no break at the
        // end. The plain encoder writes one line.
        java.util.Base64.Encoder encoder = (options & DONT_BREAK_LINES) != 0
                ? java.util.Base64.getEncoder()
                : java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, NEW_LINE);
        // Copies off..off+len; a range outside source throws IndexOutOfBoundsException.
        byte[] part = new byte[len];
        System.arraycopy(source, off, part, 0, len);
        return encoder.encodeToString(part);
    }

    /**
     * Decodes Base64 text; white space (line breaks included) is skipped. Returns null when the
     * text is not Base64.
     */
    public static byte[] decode(String s) {
        try {
            // White space is stripped first because the basic decoder rejects any character
            // outside its alphabet, line breaks included.
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes Base64 text into the named file. Returns true when the file was written.
     */
    public static boolean decodeToFile(String dataToDecode, String filename) {
        // Null text or text that is not Base64 writes no file.
        byte[] data = dataToDecode == null ? null : decode(dataToDecode);
        if (data == null)
            return false;
        // An existing file of that name is overwritten.
        try (FileOutputStream out = new FileOutputStream(filename)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A stream that takes Base64 text and writes the decoded bytes to the stream it wraps
     * (mode DECODE). White space in the text is skipped; any other character outside the Base64
     * alphabet is an IOException, and so is text that ends inside a 4-character group on close.
     */
    public static class OutputStream extends FilterOutputStream {
        private final byte[] quad = new byte[4];
        private int position;

        public OutputStream(java.io.OutputStream out, int options) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            if (b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f')
                return;
            if (!isBase64Char(b))
                throw new IOException("Invalid character in Base64 data.");
            // Characters are held until a whole 4-character group can be decoded on its own;
            // "QQ==" gives one byte.
            quad[position++] = (byte) b;
            if (position == 4) {
                try {
                    // A '=' anywhere but the end of a group is rejected by the decoder and
                    // surfaces as an IOException.
                    out.write(java.util.Base64.getDecoder().decode(quad));
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad Base64 input: " + e.getMessage());
                }
                position = 0;
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Bytes above 0x7F arrive as negative ints and fail the alphabet check.
            for (int i = 0; i < len; i++)
                write(b[off + i]);
        }

        @Override
        public void close() throws IOException {
            try {
                if (position > 0)
                    throw new IOException("Base64 input not properly padded.");
            } finally {
                // Resetting in finally closes the wrapped stream even when the padding check
                // throws, and a second close does not throw again.
                position = 0;
                super.close();
            }
        }

        private static boolean isBase64Char(int b) {
            return (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || b == '+' || b == '/' || b == '=';
        }
    }
}
