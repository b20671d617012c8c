package com.belraria.mail.exceptions;

/**
 * Generic SyncFailed exception
 *
 */
public class SyncFailedException extends Exception {
    /**
     * Checked base type for the sync exceptions; handlers catching it also catch every subclass
     * listed here.
     */
    static final long serialVersionUID = 1L;

    /**
     * Default constructor
     */
    public SyncFailedException() {
        super();
    }

    /**
     * Construct with an error string
     */
    public SyncFailedException(String errMsg) {
        super(errMsg);
    }

    /**
     * Throw with an upper level exception 
     */
    public SyncFailedException(Exception cause) {
        super(cause);
    }

    /**
     * Throw with a message and upper level exception 
     */
    public SyncFailedException(String string, Exception e) {
        super(string, e);
    }
}
