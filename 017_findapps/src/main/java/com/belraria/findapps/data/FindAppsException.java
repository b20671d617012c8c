/*
 * An error code and a message are kept in fields of their own, and getMessage and toString read
 * those fields; the single-argument constructor reuses the code as the message.
 */
package com.belraria.findapps.data;

/**
 * Checked exception thrown by the findapps SDK.
 *
 */
public class FindAppsException extends Exception {

    public static final String AUTHENTICATION_ERROR = "DISC0050";

    private static final long serialVersionUID = 1L;
    private String code;
    private String message;

    public FindAppsException(String code) {
        this(code, code);
    }

    public FindAppsException(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getErrorCode() {
        return code;
    }

    /**
     * Requires a non-null code; the result is true only when the code equals AUTHENTICATION_ERROR.
     */
    public boolean isAuthenticationError() {
        return this.code.equals(AUTHENTICATION_ERROR);
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Produces, for example, Login failed (DISC0050).
        return message + " (" + code + ')' ;
    }
}
