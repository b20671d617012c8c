package com.belraria.mail;

/** A server reply or stored message could not be parsed. */
public class MessageParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessageParseException(String message) {
		super(message);
	}

	/**
	 * The message becomes the cause's string form, or null when the cause is null.
	 */
	public MessageParseException(Throwable cause) {
		super(cause);
	}
}
