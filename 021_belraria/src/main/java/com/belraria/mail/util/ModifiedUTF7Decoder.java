/*
 * Turns a modified UTF-7 name back into a Java string. Characters outside '&' runs are copied,
 * "&-" becomes '&', and every other run between '&' and '-' is read as modified base64 into 16-bit
 * chars. Malformed input throws DecoderError, and null gives null.
 */
package com.belraria.mail.util;

/** Decodes IMAP modified UTF-7 mailbox names (the reverse of ModifiedUTF7Encoder). */
public class ModifiedUTF7Decoder {

    public static class DecoderError extends Exception {
        private static final long serialVersionUID = 1L;

        public DecoderError(String message) {
            super(message);
        }
    }

    public static String decode(String text) throws DecoderError {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            // A run ends at the next '-'; a name with no '-' after the '&' is rejected.
            int end = text.indexOf('-', i + 1);
            if (end < 0)
                throw new DecoderError("unterminated shift in " + text);
            if (end == i + 1) {
                sb.append('&');
            } else {
                int bits = 0;
                int nbits = 0;
                for (int k = i + 1; k < end; k++) {
                    int v = value(text.charAt(k));
                    if (v < 0)
                        throw new DecoderError("bad character in " + text);
                    // Each letter adds six bits, and a char is emitted whenever 16 are held. For
                    // example, "AOk" gives 0, 14 and 36, which makes 18 bits, so the char is 932
                    // >> 2 = 0xE9 with 2 bits left.
                    bits = (bits << 6) | v;
                    nbits += 6;
                    if (nbits >= 16) {
                        nbits -= 16;
                        sb.append((char) ((bits >> nbits) & 0xffff));
                    }
                }
            }
            // Bits under 16 left at the end of a run are dropped.
            i = end + 1;
        }
        return sb.toString();
    }

    private static int value(char c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == ',') return 63;
        return -1;
    }
}
