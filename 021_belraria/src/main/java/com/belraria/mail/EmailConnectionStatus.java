/*
 * Integer codes for a mail connection's state, numbered 1 to 6, with getName mapping a code to its
 * text.
 */
package com.belraria.mail;

public final class EmailConnectionStatus {
    public static final int DISCONNECTED        = 1;
    public static final int WAITING_FOR_WELCOME = 2;
    public static final int CONNECTED           = 3;
    public static final int LOGGED_IN           = 4;
    public static final int MAILBOX_OPEN        = 5;
    public static final int AUTHENTICATING      = 6;
    
    public static final int MAX                 = 7;
    
    /**
     * Index 0 holds a filler so that each code indexes its own name directly.
     */
    static final String names[] = {
        "ZERO",
        "DISCONNECTED",
        "WAITING_FOR_WELCOME",
        "CONNECTED",
        "LOGGED_IN",
        "MAILBOX_OPEN",
        "AUTHENTICATING"
    };
    
    public static String getName( int status ) {
        // MAX is one past the last code, so 0, 7 and negative values all give "--invalid--".
        if ( status > 0 && status < MAX ) {
            return names[status];
        } else {
            return "--invalid--";
        }
    }
}
