package com.belraria.mail.exceptions;

/**
 * This exception is thrown when a transport request has timed out 
 *
 */
public class SyncTimeoutException extends SyncFailedException {

	/**
	 * A SyncFailedException subclass; it offers no message-plus-cause constructor, unlike its
	 * parent.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public SyncTimeoutException() {
		super();
	}

	/**
	 * Construct with an error string
	 */
	public SyncTimeoutException(String errMsg) {
		super(errMsg);
	}

	/**
	 * Throw with an upper level exception
	 */
	public SyncTimeoutException(Exception cause) {
		super(cause);
	}
}
