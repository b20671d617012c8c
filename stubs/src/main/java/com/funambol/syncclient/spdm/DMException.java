/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) device-management
 * exception; only what the backup code calls.
 */
package com.funambol.syncclient.spdm;

/** The sync manager's configuration could not be read. */
public class DMException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMException(String message) {
		super(message);
	}

	public DMException(String message, Throwable cause) {
		super(message, cause);
	}
}
