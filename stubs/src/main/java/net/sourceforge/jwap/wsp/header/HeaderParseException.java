/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.header.HeaderParseException (WAP WSP decoding
 * library, not served by Maven): a WSP header that cannot be encoded or decoded.
 */
package net.sourceforge.jwap.wsp.header;

public class HeaderParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HeaderParseException(String message) {
		super(message);
	}

	public HeaderParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
