package com.belraria.parser;

/**
 * The XML could not be read or is not well formed.
 */
public class ParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    /**
     * Keeps the SAX, I/O or configuration error as the cause.
     */
    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
