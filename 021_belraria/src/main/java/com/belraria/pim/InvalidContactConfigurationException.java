package com.belraria.pim;

/**
 * Thrown when contacts or persons are found linked in a way the model does not allow.
 */
public class InvalidContactConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Carries only a message, with no cause to wrap.
     */
    public InvalidContactConfigurationException(String message) {
        super(message);
    }
}
