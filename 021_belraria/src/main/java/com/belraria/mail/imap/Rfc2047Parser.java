package com.belraria.mail.imap;

import com.belraria.mail.CharsetSupport;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ServiceLogger;

import java.io.UnsupportedEncodingException;

/**
 * APIs to parse and decode the RFC 2047 Encoded Words in an IMAP envelope
 */
public class Rfc2047Parser {
    
    protected static final ServiceLogger logger = ImapConfig.logger;

    //Encoded words should actually not exceed 75 characters. According RFC 2047, 
    private static int ENCODED_WORD_LENGTH_LIMIT = 75;
    
    private static final String START_TAG="=?";
    private static final String END_TAG="?=";
    private static final char DIVIDER_CHAR='?';
    private static final String Q_ENCODING="Q";
    private static final String B_ENCODING="B";

    /**
     *  An RFC 2047 Encoded Word could be in one of the following format:
     *   either Q Encoding: =?charset?Q?q-encoded text?=
     *   or B Encoding: =?charset?B?base64-encoded text?=
     */
    private enum Part {
        START,  // =?
        CHARSET,
        ENCODING,
        ENCODED_TEXT,
        END   // ?=
    }

    
    /**
     * The untrimmed input is kept so that any failure returns exactly what the caller passed in.
     */
    private String text;
    
    /**
     * @param text  - This is the text whose fields need to be RFC 2047 decoded
     */
    public Rfc2047Parser(String text) {
        this.text = text;
        if(text!=null) {
            // All positions below index this trimmed copy, so leading and trailing whitespace
            // never reaches the decoded result.
            this.tChar = text.trim().toCharArray();
        }
    }
    
    /**
     * Parse state lives in fields and is never reset, so each instance supports a single decode()
     * call.
     */
    char[] tChar = null;
    Part part = Part.START;
    int pos = 0;
    int startPos = 0;  //start position of an encoded word
    StringBuilder charsetName = null;
    StringBuilder encoding = null;
    StringBuilder encodedText = null;
    
    StringBuilder buf = null;   //A buffer that will keep RFC 2047 decoded value.
    
    /**
     * Once this is false the main loop stops, and decode() drops the partial buffer and returns
     * the original text.
     */
    boolean valid = true;
    
    /**
     * @return An RFC 2047 decoded String
     * 
     */
    public String decode() {
        // A null input returns null.
        if(text == null) {
            return text;
        }

        // Fast forward to first possible start in case we start with non RFC2047 
        // decodable text that won't need to be decoded
        skipToStartTag();
        // With no "=?" anywhere, the original untrimmed text is returned instead of the trimmed
        // copy that was collected in buf.
        if(!isStartTag()) {
            return text;
        }
        
        // This is a state machine. Each step either consumes input, moves to the next part or
        // clears valid, so the loop ends at the end of input or at the first malformed word.
        while (!isDone() && valid) {
            switch (part) {
                case START:
                    parseStartTag();
                    break;
                case CHARSET:
                    parseCharset();
                    break;
                case ENCODING:
                    parseEncoding();
                    break;
                case ENCODED_TEXT:
                    parseEncodedText();
                    break;
                case END:
                    parseEndTag();
                    break;
            }
        }
        // buf is null only when no plain text was copied and no word was decoded.
        if (valid && part == Part.START && buf != null) {
            return buf.toString();
        } else {
            return text;
        }
    }
    
    /**
     * Parse the start tag which should be "=?" per RFC 2047
     */
    private void parseStartTag() {
        // Plain text between encoded words, whitespace included, is copied unchanged into buf
        // before the next "=?".
        skipToStartTag();
        if (isDone()) {
            return;
        }
        if (isStartTag()) {
            // startPos marks the '=' of "=?". It is used for the length check and in warnings.
            startPos = pos;
            skip(START_TAG.length());
            part = Part.CHARSET;
        } else {
            // We don't have valid starting tag, so we will treat
            // the text just as text.
            if(logger.isWarningLoggable) {
                logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                   "format since it does not have correct starting " +
                   "tag at position " + pos);
            }
            valid = false;
        }
    }

    /**
     * Parse the charset name in an RFC 2047 encoded word.
     */
    private void parseCharset() {
        char c;
        while (valid && !isDone() && (part == Part.CHARSET)) {
            c = tChar[pos];
            if (c == DIVIDER_CHAR) {
                // An empty charset is only logged. Unlike an empty encoding, it does not make the
                // text invalid.
                if (charsetName == null) {
                    if(logger.isWarningLoggable) {
                        logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                        "format since it does not have charset at position " + pos);
                    }
                }
                part = Part.ENCODING;
                skip(1);
            } else {
                if (charsetName == null) {
                    charsetName = new StringBuilder();
                }
                charsetName.append(c);
                skip(1);
            }
        }
    }
    
    /**
     * Parse the encoding type in an RFC 2047 encoded word, which should be either 
     * "Q" or "B" per RFC 2047. Otherwise, the text won't be considered to be in RFC 2047 format
     */
    private void parseEncoding() {
        char c;
        while (valid && !isDone() && (part == Part.ENCODING)) {
            c = tChar[pos];
            if (c == DIVIDER_CHAR) {
                // Two dividers in a row (for example "=?utf-8??") mean there is no encoding, and
                // the whole text is rejected.
                if (encoding == null) {
                    if(logger.isWarningLoggable) {
                        logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                        "format since it does not have encoding at starting position " + startPos);
                    }
                    valid = false;
                    continue;
                }
                String encStr = encoding.toString();
                // Only "Q" or "B" is accepted, in either case. Any other value rejects the whole
                // text.
                if (!Q_ENCODING.equalsIgnoreCase(encStr) && !B_ENCODING.equalsIgnoreCase(encStr)) {
                    if(logger.isWarningLoggable) {
                        logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                        "format since it has invalid encoding at starting position " + startPos);
                    }
                    valid = false;
                    continue;
                }
                part = Part.ENCODED_TEXT;
                skip(1);
            } else {
                if (encoding == null) {
                    encoding = new StringBuilder();
                }
                encoding.append(c);
                skip(1);
            }
        }
    }
    
    /**
     * Parse the encoded text in an RFC 2047 encoded word. The encoded text should not have
      * white space between "=?" and "?=". Otherwise, the text won't be considered to be
      *  in RFC 2047 format
     */
    private void parseEncodedText() {
        char c;
        while (valid && !isDone() && (part == Part.ENCODED_TEXT)) {
            c = tChar[pos];
            // The '?' is not consumed here. parseEndTag expects "?=" to start at this position.
            if (c == DIVIDER_CHAR) {
                if (encodedText == null) {
                    if(logger.isWarningLoggable) {
                        logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                        "format since it does not have encoded text at starting position " + startPos);
                    }
                    valid = false;
                    continue;
                }
                part = Part.END;
            } else {
                // Whitespace inside the encoded text rejects the whole text rather than only this
                // word.
                if (Character.isWhitespace(c)) {
                    if(logger.isWarningLoggable) {
                        logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                        "format since it contains white space in encoded text at " +
                        "starting position " + startPos);
                    }
                    valid = false;
                    continue;
                }
                
                if (c == '=') {
                    // In B encoding, '=' is base64 padding and is kept as is.
                    if (B_ENCODING.equalsIgnoreCase(encoding.toString())) {
                        // ignore since if a '=' appears in base64-encoded bytes it is not
                        // 'special' since we are not yet decoding at this point
                        if (encodedText == null) {
                            encodedText = new StringBuilder();
                        }
                        encodedText.append(c);
                        skip(1);
                    } else if (Q_ENCODING.equalsIgnoreCase(encoding.toString())) {
                        String hexStr;
                        //Need to check if it contains valid hexadecimal number after the '='.
                        if (pos + 2 >= tChar.length ) {
                            if(logger.isWarningLoggable) {
                                logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                                "format since it doesn't contain valid hexadecimal " +
                                "number after '=' in encoded text at " +
                                "starting position " + startPos);
                            }
                            valid = false;
                        } else {
                            hexStr = new String(tChar, pos + 1, 2);
                            try {
                                // This only validates the hex pair. The '=' is appended now, and
                                // the two hex digits are appended as ordinary characters on later
                                // passes of the loop.
                                Integer.parseInt(hexStr, 16);
                                if (encodedText == null) {
                                    encodedText = new StringBuilder();
                                }
                                encodedText.append(c);
                                skip(1);
                            } catch (NumberFormatException nfe) {
                                //If it doesn't contain valid hexadecimal number after the '=', 
                                //then the text won't be considered as in RFC 2047 format
                                System.err.println("****Invalid hex encoding value" + nfe);
                                
                                if (logger.isWarningLoggable) {
                                    logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                                    "format since it doesn't contain valid hexadecimal " +
                                    "number after '=' in encoded text at " +
                                    "starting position " + startPos);
                                }
                                valid = false;
                            }
                        }
                        // Skips the plain-character branch. On success pos has already moved past
                        // the '='.
                        continue;
                    }
                } else {
                    if (encodedText == null) {
                        encodedText = new StringBuilder();
                    }
                    encodedText.append(c);
                    skip(1);
                }
            }
        }
    }
    
    /**
     * Parse the end tag in an RFC 2047 decoded word, which should be '?='. Otherwise, 
     * the text won't be considered to be in RFC 2047 format.
     * If the end tag exists for this RFC2047 encoded word, then decode it using the
     * charset and encoding information encapsulated in the RFC 2047 Encoded Word.
     */
    private void parseEndTag() {
        if (isEndTag()) {
            // An over-long word is only logged and is still decoded. For example, a word starting
            // at 0 whose "?=" is at position 80 exceeds 75.
            if (pos - startPos > ENCODED_WORD_LENGTH_LIMIT ) {
                if (logger.isFineLoggable) {
                    logger.fine("Text ''" + text + "'' is not in RFC2047 " +
                    "format since the encoded-word starting at position " + startPos + 
                    " exceeds the allowable word length " +
                    ", which is " + ENCODED_WORD_LENGTH_LIMIT);
                }
                //Although this text exceeds the length limitation, but we just continue the work of 
                //parsing and decoding.
                
            }
            // Decoding must happen before the fields below are cleared, because decodeText reads
            // all three.
            decodeText();

            // reset for next round
            charsetName = null;
            encoding = null;
            encodedText = null;

            startPos = pos;
            skip(END_TAG.length());
            part = Part.START;
        } else {
            if(logger.isWarningLoggable) {
                logger.warning("Text ''" + text + "'' is not in RFC2047 " +
                "format since it does not have correct ending " +
                "tag at position " + pos);
            }
            valid = false;
        }
    }

    /**
     * Move the current location to the first occurrence in the text of "=?"
     * If no "=?" found, then stop at the end of the text.
     * All of the non-RFC 2047 encoded text are appended to the string buffer as we pass them
     */
    private void skipToStartTag() {
        while (pos < tChar.length) {
            // A "=?" is recognised only when at least one more character follows it. Otherwise the
            // characters are copied as plain text.
            if (pos + 2 < tChar.length &&
                tChar[pos] == START_TAG.charAt(0) && tChar[pos + 1] == START_TAG.charAt(1)) {
                break;
            } else {
                if (buf == null) {
                    buf = new StringBuilder();
                }
                buf.append(tChar[pos]);
                ++pos;
            }
        }
    }
    
    private boolean isStartTag() {
        //check if current position is the start of "=?"
        for (int i = 0; i < START_TAG.length(); i++) {
            if ((pos + i >= tChar.length) || (tChar[pos + i] != START_TAG.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isEndTag() {
        //check if current position is the start of "?="
        for (int i = 0; i < END_TAG.length(); i++) {
            if ((pos + i >= tChar.length) || (tChar[pos + i] != END_TAG.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private boolean isDone() {
        return (pos >= tChar.length);
    }

    /**
     * Never moves pos past the end, so isDone() stays the only end test.
     */
    private void skip(int cnt) {
        for (int i = 0; i < cnt; i++) {
            if (pos < tChar.length) {
                //Current position can't exceed the end of the text.
                ++pos;
            } else {
                break;
            }
        }
    }
    
    /**
     * Appends the decoded word, or the raw encoded text if the encoding matches neither Q nor B.
     */
    private void decodeText() {
        byte[] bytes;
        String t;
        t=encodedText.toString();
        if (B_ENCODING.equalsIgnoreCase(encoding.toString())) {
             bytes=decodeBasedOnBEncoding(t);
             t=decodeWithCharset(bytes);
        } else if (Q_ENCODING.equalsIgnoreCase(encoding.toString())) {
            bytes=decodeBasedOnQEncoding(t);
            t=decodeWithCharset(bytes);
       }
        // if either encoding isn't correct, t will be assigned the original encoded text
        if(buf == null) {
            buf = new StringBuilder();
        }
        buf.append(t);
    }
    
    /**
     *  Convert quoted printable text to bytes
     */
    private byte[] decodeBasedOnQEncoding(String input) {
        char[] tcs = input.toCharArray();
        // Every input character yields at most one byte, so the input length is an upper bound for
        // the output.
        byte[] buf = new byte[input.length()]; // max length could be same as length of input string
        int bufLen = 0;
        for(int ndx = 0; ndx < tcs.length; ndx++) {
            char c = tcs[ndx];
            // '_' stands for a space in Q encoding.
            if(c == '_') {
                buf[bufLen++] = 0x20;  // space per RFC 2047
            } else if(c == '=') {
                // There is =XX so 2 chars  
                ndx++;
                // For example, "=41" takes "41" here and yields byte 0x41. The second increment,
                // together with the loop's own increment, steps over both hex digits.
                String hex = input.substring(ndx, ndx + 2);
                ndx++;//Increment the index by one to be consistent with the next round of for loop.
                if (hex.equalsIgnoreCase("96")
                        && (charsetName == null || !"UTF-8".equalsIgnoreCase(charsetName.toString()))) {
                    // Outside UTF-8, "=96" is decoded as a plain '-'
                    buf[bufLen++] = (byte)'-';
                } else {
                    int dec = Integer.parseInt(hex, 16);
                    buf[bufLen++] = (byte)dec;
                }
            } else {
                // Other characters are narrowed to their low 8 bits.
                buf[bufLen++] = (byte)c;
            }
        }
        
        // Trims the buffer to the number of bytes actually produced.
        byte[] bytes = new byte[bufLen];
        System.arraycopy(buf, 0, bytes, 0, bufLen);
        return bytes;
    }
    
    /**
     *  Convert Base64 text to bytes
     */
    private byte[] decodeBasedOnBEncoding(String input) {
        return Base64.decode(input);
    }
    
    private String decodeWithCharset(byte[] bytes) {
        String s;
        String charset = charsetName == null ? null : charsetName.toString();
        try {
            // A null result falls back to the platform default charset and logs a warning.
            charset = charset == null ? null : CharsetSupport.getCharsetName(charset);
            if(charset!=null) {
                s = new String(bytes, charset);
            } else {
                s = new String(bytes);
                if(logger.isWarningLoggable) {
                    logger.warning("Unable to decode RFC2047 text with charset " + charset);
                }
            }
        } catch (UnsupportedEncodingException uee) {
            s = new String(bytes);
            if(logger.isWarningLoggable) {
                logger.warning("Unable to decode RFC2047 text with charset " + charset);
            }
        } catch (IllegalArgumentException iae) {
            s = new String(bytes);
            if(logger.isWarningLoggable) {
                logger.warning("Unable to decode RFC2047 text with charset " + charset);
            }
        }
        return s;
    }
}
