/*
 * Checked exception for tokenizer failures; tokenizer messages carry the character position.
 */
package com.belraria.mail.imap;

public class Rfc3501TokenizerException extends Exception {
    private static final long serialVersionUID = 1L;

    public Rfc3501TokenizerException(String message) {
        super(message);
    }
}
