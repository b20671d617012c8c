package com.belraria.mail;

/**
 * Result codes for account validation, grouped in numeric ranges by where the error comes from; 2
 * is unassigned.
 */
public final class EmailAccountValidation {
    // these are errors that are not expected to be returned from the server
    public static final int UNKNOWN                 = 0;
    public static final int ILLEGAL_PARAMETER       = 1;
    public static final int NO_NETWORK              = 3;
    public static final int FAILED                  = 4;
    public static final int ACCOUNT_ALREADY_EXISTS  = 5;

    // these are errors returned from a ConnectionException  
    public static final int CONNECTION_FAILED       = 10;
    public static final int HOST_NOT_FOUND          = 11;
    public static final int TIMED_OUT               = 12;
    public static final int INTERNAL_ERROR          = 13;
    public static final int BAD_REQUEST             = 14;
    public static final int SSL_CONNECTION_ERROR    = 15;

    /**
     * Both retry-recommended codes sit apart from the connection range.
     */
    public static final int FAILED_RETRY_RECOMMENDED_KNOWN_ISP   = 50;
    public static final int FAILED_RETRY_RECOMMENDED = 51;

    // these are EAS errors
    public static final int BAD_USERNAME_OR_PASSWORD   = 100;
    
    // these are IMAP / POP / SMTP errors
    public static final int BAD_EMAIL_OR_PASSWORD      = 101;
    
    // these are OWA errors
    public static final int HOTMAIL_NOT_ENABLED                   = 501;
    public static final int EAS_SECURITY_POLICY_NOT_SUPPORTED     = 502;
    
    // we validated an email account
    public static final int VALIDATED = 1000;
}
