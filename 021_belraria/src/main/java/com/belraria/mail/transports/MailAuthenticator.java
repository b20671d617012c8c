package com.belraria.mail.transports;

/**
 * Defines the API for validating account parameters.
 *
 */
public interface MailAuthenticator {
    /** 
     * Called to validate account data settings.  
     * The validatationListener is notified of the status of the validation
     */
    public void validate();
    
    /**
     * Call to stop the authentication process
     */
    public void stop();
}
