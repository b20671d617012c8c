package com.belraria.telephony;

import com.belraria.messagingrouter.TilUtils;

/**
 * TIL strings travel as two tokens, an encoding ("a", "a7", or a "b..." Base64 form such as
 * "bucs2", "bg7", "bgp7", "bl") and the text. The coding itself is the messaging router's
 * TilUtils, shared here.
 */
public class TILString {

	/**
	 * @return the text, "" if it cannot be decoded, null if either token is null
	 */
	public static String decodeString(String encoding, String text) {
		// Both directions go through TilUtils, so pairs made here and in the messaging router
		// decode alike.
		return TilUtils.decodeString(encoding, text);
	}

	/**
	 * @return {encoding, text}: "a" with the text as is, or "bucs2" with UTF-16 Base64 when it has
	 *         characters above 127
	 */
	public static String[] encodeString(String text) {
		return TilUtils.encodeString(null, null, text);
	}
}
