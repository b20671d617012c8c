/*
 * Encodes a string in the modified UTF-7 described below, scanning it once. Each maximal run of
 * characters outside printable ASCII goes to encodeRun, which packs its UTF-16 units six bits per
 * letter.
 */
package com.belraria.mail.util;

/**
 * IMAP mailbox names in modified UTF-7 (RFC 3501 section 5.1.3): printable ASCII stays, '&' is
 * "&-", other characters are UTF-16 in modified base64 ('/' becomes ',') between '&' and '-'.
 */
public class ModifiedUTF7Encoder {
    static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+,".toCharArray();

    public static String encode(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '&') {
                sb.append("&-");
                i++;
            } else if (c >= 0x20 && c <= 0x7e) {
                sb.append(c);
                i++;
            } else {
                int start = i;
                // The whole run goes into one shift, so it is wrapped by a single '&' and '-'.
                while (i < n && (text.charAt(i) < 0x20 || text.charAt(i) > 0x7e))
                    i++;
                sb.append('&');
                encodeRun(text.substring(start, i), sb);
                sb.append('-');
            }
        }
        return sb.toString();
    }

    private static void encodeRun(String run, StringBuilder sb) {
        int bits = 0;
        int nbits = 0;
        for (int k = 0; k < run.length(); k++) {
            bits = (bits << 16) | run.charAt(k);
            nbits += 16;
            // Only the pending low bits are read, so older bits pushed past the top of the int
            // never reach the output.
            while (nbits >= 6) {
                nbits -= 6;
                sb.append(ALPHABET[(bits >> nbits) & 0x3f]);
            }
        }
        // The last 2 or 4 bits are zero-padded to a full letter. For example, 'é' (0xE9) gives
        // 'A', then 'O', then its low 4 bits 9 shifted to 36, 'k', so the result is "&AOk-".
        if (nbits > 0)
            sb.append(ALPHABET[(bits << (6 - nbits)) & 0x3f]);
    }
}
