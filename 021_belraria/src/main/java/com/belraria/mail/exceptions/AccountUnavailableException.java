package com.belraria.mail.exceptions;

/**
 * This exception indicates that an account is not available for syncing.
 */
public class AccountUnavailableException extends SyncFailedException
{
	/**
	 * Being a SyncFailedException, a catch of the base type also catches this one.
	 */
	private static final long serialVersionUID = 1L;

	/**Construct an exception with string parameter*/
	public AccountUnavailableException(String message) 
	{
		super(message);
	}
}
