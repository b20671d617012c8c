/*
 * Checked exception thrown when token or cookie retrieval fails, built from either a message or a
 * cause.
 */
package com.belraria.pimsync.auth;

public class YahooLoginException extends Exception
{
    static final long serialVersionUID = 1L;

    public YahooLoginException(String errMsg)
    {
        super(errMsg);
    }

    public YahooLoginException(Exception cause)
    {
        super(cause);
    }
}
