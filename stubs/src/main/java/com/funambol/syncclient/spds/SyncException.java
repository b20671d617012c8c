/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) sync exception; only what
 * the backup code calls. The backup controller tells failures apart by the message text:
 * "Silent Retry..." (transfer broke off, may be retried), "Failed to communicate with server"
 * (server not reached), "Failed..." (other failure), "Cannot resume as some data chunks got lost".
 */
package com.funambol.syncclient.spds;

public class SyncException extends Exception {

	private static final long serialVersionUID = 1L;

	public SyncException(String message) {
		super(message);
	}

	public SyncException(String message, Throwable cause) {
		super(message, cause);
	}
}
