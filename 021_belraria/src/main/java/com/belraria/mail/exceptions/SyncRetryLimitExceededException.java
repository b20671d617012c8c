package com.belraria.mail.exceptions;

/**
 * This exception is thrown when a request has reached the limit
 * of retries
 *
 */
public class SyncRetryLimitExceededException extends SyncFailedException {

	/**
	 * A SyncFailedException subclass; it offers no message-plus-cause constructor, unlike its
	 * parent.
	 */
	static final long serialVersionUID = 1L;

	/**
	 * Default constructor
	 */
	public SyncRetryLimitExceededException() {
		super();
	}

	/**
	 * Construct with an error string
	 */
	public SyncRetryLimitExceededException(String errMsg) {
		super(errMsg);
	}

	/**
	 * Throw with an upper level exception
	 */
	public SyncRetryLimitExceededException(Exception cause) {
		super(cause);
	}
}
