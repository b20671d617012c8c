/*
 * Maps the numeric IMAP completion codes to their names.
 */
package com.belraria.mail.imap;

/** Names of the completion codes that ImapCommandHandler.waitForResponse returns. */
public class ImapResponseCode {
	public static final int OK = 1;
	public static final int NO = 2;
	public static final int BAD = 3;

	public static String getName(int code) {
		switch (code) {
		case OK:
			return "OK";
		case NO:
			return "NO";
		case BAD:
			return "BAD";
		default:
			// Any other number is shown with its value, such as UNKNOWN(0).
			return "UNKNOWN(" + code + ")";
		}
	}
}
