package com.belraria.pim;

/**
 * Thrown by a sync engine or login service when the account's credentials are refused.
 */
public class LoginException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no message, so the exception type alone says the credentials were refused.
     */
    public LoginException() {
        super();
    }
}
