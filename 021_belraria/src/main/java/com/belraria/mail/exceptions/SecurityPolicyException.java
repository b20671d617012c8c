package com.belraria.mail.exceptions;

/**
 * This exception is thrown when a server's security policy disallows an operation.
 *
 */
public class SecurityPolicyException extends SyncFailedException {

	/**
	 * Subclass of SyncFailedException, so generic sync-failure handlers also catch it.
	 */
	private static final long serialVersionUID = 1L;

	public SecurityPolicyException()
	{
		super();
	}
	
	public SecurityPolicyException(String message)
	{
		super(message);
	}
}
