package com.belraria.mail.exceptions;

/**
 * This exception indicates that the login is disabled 
 * on the server
 *
 */
public class SyncLoginDisabledException extends SyncFailedException
{
	/**
	 * Subclass of SyncFailedException, so generic sync-failure handlers also catch it.
	 */
	private static final long serialVersionUID = 1L;

	/**Construct an exception with string parameter*/
	public SyncLoginDisabledException(String string) 
	{
		super(string);
	}
}
