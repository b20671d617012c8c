package com.belraria.mail.exceptions;

/**
 * This exception indicates a failure to log in to the server.
 *
 */
public class SyncLoginException extends SyncFailedException 
{
	/**
	 * A SyncFailedException subclass and the parent of SyncProvisionException, so catching it
	 * covers provisioning failures too.
	 */
	static final long serialVersionUID = 1L;

	/**Construct an exception with string parameter*/
	public SyncLoginException(String errMsg) 
	{
		super(errMsg);
	}
	
	/**Construct an exception with an upper level exception*/
	public SyncLoginException(Exception cause) 
	{
		super(cause);
	}
}
