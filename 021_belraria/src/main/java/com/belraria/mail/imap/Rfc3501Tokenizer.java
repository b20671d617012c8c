package com.belraria.mail.imap;

/**
 * Facilitates the tokenising of Rfc3501 text; does not attempt to validate
 * syntax and format.
 */
class Rfc3501Tokenizer {

    static final char[] KEYWORD_BODYSTRUCTURE = "BODYSTRUCTURE".toCharArray();
    static final char[] KEYWORD_ENVELOPE = "ENVELOPE".toCharArray();
    static final char[] KEYWORD_FLAGS = "FLAGS".toCharArray();
    static final char[] KEYWORD_INTERNALDATE = "INTERNALDATE".toCharArray();
    static final char[] KEYWORD_UIDVALIDITY = "UIDVALIDITY".toCharArray();
    static final char[] KEYWORD_UID = "UID".toCharArray();
    /**
     * chars is the input and cp is the read cursor. pos is where the current token started and is
     * used for error reporting.
     */
    char[] chars;
    int pos;
    int len;
    int cp;
    /**
     * Sized to the whole input, because no token can be longer than the input.
     */
    char[] token;
    int tokenlen;
    /**
     * 'I' means an atom and 'S' a quoted or literal string. A single special character is its own
     * type, and 0 means end of input.
     */
    char tokenType;
    static final char[] NIL_STRING = "NIL".toCharArray();
    static final char[] NAMESPACE_STRING = "NAMESPACE".toCharArray();

    Rfc3501Tokenizer(String input) {
        chars = input.toCharArray();
        token = new char[chars.length];
        reset();
    }

    void reset() {
        pos = 0;
        cp = 0;
        tokenType = ' ';
        len = chars.length;
    }

    /**
     * If the current token is an atom, the input char array is compared to the
     * token, returning true if they are equal.
     */
    boolean match(char[] expected) {
        // Only atoms are compared. The match is exact and case-sensitive.
        if (tokenType != 'I')
            return false;

        int strlen = expected.length;
        if (tokenlen != strlen)
            return false;

        for (int i = 0; i < strlen; i++) {
            if (token[i] != expected[i])
                return false;
        }
        return true;
    }

    /**
     * Represents the chars decoded for the current token. The range and
     * interpretation depends on the type: if a string, then this is the string
     * content; If an atom, it is the atom.
     * 
     */

    /**
     * Get the next token. Returns the tokenType of the new token or zero if the
     * end is reached.
     * 
     * @throws Rfc3501TokenizerException
     */
    char next() throws Rfc3501TokenizerException {
        // At the end of input the token is cleared and 0 is returned on every call.
        if (cp >= len) {
            tokenlen = 0;
            tokenType = 0;
            return tokenType;
        }

        pos = cp; // update position now to facilitate error reporting
        char c = chars[cp++];

        switch (c) {
        case '*':
        case ' ':
        case '(':
        case ')':
        case '[':
        case ']':
        case '}':
        case '\\':
        case '%':
            token[0] = c;
            tokenlen = 1;
            tokenType = c;
            return tokenType;

        // A literal has the form "{n}" then CR LF then exactly n characters.
        case '{': { // literal text
            int size = 0;
            if (cp >= len) {
                throwError();
            }
            c = chars[cp++];

            while (c >= '0' && c <= '9') {
                // Rejects sizes that would overflow int before multiplying.
                if (size > (Integer.MAX_VALUE - (c - '0')) / 10) {
                    throwError();
                }
                size = (size * 10) + (c - '0');
                if (cp >= len) {
                    throwError();
                }
                c = chars[cp++];
            }
            if (c != '}') {
                throwError();
            }
            // After '}' there must be CR LF plus size characters. For example, "{3}\r\nabc" leaves
            // 5 characters at cp, and 3 <= 5 - 2.
            if (size > len - cp - 2) {
                throwError(); // string too short for size
            }
            c = chars[cp++];
            if (c != '\r') {
                throwError();
            }
            c = chars[cp++];
            if (c != '\n') {
                throwError();
            }
            for (int i = 0; i < size; i++) {
                token[i] = chars[cp++];
            }
            tokenlen = size;
            tokenType = 'S';
            return tokenType;
        }
        // Inside quotes a backslash takes the next character literally. The token holds the
        // content without the quotes.
        case '"':
            if (cp >= len)
                return 'E';

            tokenlen = 0;
            c = chars[cp++];
            while (true) {
                if (c == '"') {
                    tokenType = 'S';
                    return tokenType;
                }

                if (c == '\\') {
                    if (cp >= len) {
                        throwError();
                    }
                    c = chars[cp++];
                }

                // Input that ends before the closing quote is an error.
                if (cp >= len) {
                    throwError();
                }
                token[tokenlen++] = c;

                c = chars[cp++];
            }

        // An atom runs until an atom-special character or the end of input.
        default: // unquoted string
            tokenlen = 1;
            token[0] = c;
            if (cp >= len) {
                tokenType = 'I';
                return tokenType;
            }
            c = chars[cp++];
            while (true) {
                // The terminating character is pushed back so that the next call returns it as its
                // own token.
                if (isAtomSpecial(c)) { // then put back last character
                    cp--;
                    tokenType = 'I';
                    return tokenType;
                }

                token[tokenlen++] = c;
                if (cp >= len) {
                    tokenType = 'I';
                    return tokenType;
                }
                c = chars[cp++];
            }

        }
    }

    private void throwError() throws Rfc3501TokenizerException {
        throw new Rfc3501TokenizerException("at position " + cp);
    }

    /**
     * Control characters and the listed specials end an atom. '[' and ']' are handled differently:
     * '[' does not end an atom, but ']' does.
     */
    private boolean isAtomSpecial(char c) {
        // atom-specials + '"'
        if (c < ' ') {
            return true; // control char
        }

        switch (c) {
        case ' ':
        case '(':
        case ')':
        case '{':
        case '*':
        case '%':
        case '"':
        case ']':
        case '\\':
            return true;
        default:
            return false;
        }
    }

    String value() {
        return new String(token, 0, tokenlen);
    }

    /**
     * Advances the current position in the text until the next given atom is
     * found. The next token is parsed, returning true or false if successful
     * (Rfc3501TokenizerException means unsuccessful, but it is false otherwise,
     * i.e. not found).
     * 
     * @throws Rfc3501TokenizerException
     */
    boolean startAt(char[] key) throws Rfc3501TokenizerException {
        // Consumes tokens up to and including the matching atom. Afterwards the cursor sits just
        // past the key.
        while (true) {
            char tokenType = next();
            if (tokenType == 0) {
                return false;
            }
            if (tokenType == 'I' && match(key)) {
                return true;
            }
        }
    }
}
