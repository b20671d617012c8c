package com.belraria.pimsync.services;

/**
 * A sync failure that retrying now will not mend; the sync waits for its next scheduled run.
 */
public class FatalSyncException extends Exception {
	private static final long serialVersionUID = 1L;

	public FatalSyncException(String message) {
		super(message);
	}

	/**
	 * Wraps a cause, such as a ParseException from an unreadable reply.
	 */
	public FatalSyncException(Exception cause) {
		super(cause);
	}
}
