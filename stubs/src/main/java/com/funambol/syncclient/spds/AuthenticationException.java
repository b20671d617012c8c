/*
 * Stands in for the SyncML client library's (com.funambol.syncclient) authentication failure:
 * the server refused the user name and password (token).
 */
package com.funambol.syncclient.spds;

public class AuthenticationException extends SyncException {

	private static final long serialVersionUID = 1L;

	public AuthenticationException(String message) {
		super(message);
	}
}
