/*
 * A checked SyncFailedException subtype that carries only a message string.
 */
package com.belraria.mail.exceptions;

public class SyncConnectionClosedException extends SyncFailedException {

	private static final long serialVersionUID = 1L;

	public SyncConnectionClosedException(String message) {
		super(message);
	}

}
