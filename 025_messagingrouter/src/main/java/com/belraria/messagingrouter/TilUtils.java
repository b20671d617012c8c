/*
 * Converts message text between an encoding-type tag and a string payload, using static methods
 * that share only the logger. decodeString turns a tagged payload into Java text. encodeString
 * asks determineBestEncodingType for a tag and, when that tag is a UCS-2 one, replaces the body
 * with Base64 of its big-endian UTF-16 bytes. isStringSimple separately checks whether text fits a
 * named simple encoding.
 */
package com.belraria.messagingrouter;

import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.ZoneLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class TilUtils implements MessagingRouterTilConstants {

	protected static ZoneLogger logger =
            MessagingRouterService.getLogger(TilUtils.class.getSimpleName());
	
	/**
	 * The first character of type picks the path: 'a' keeps the payload as text, and 'b'
	 * Base64-decodes it and then chooses a charset by the full type name. A null type or payload
	 * returns null; any other failed or unrecognised decode ends as an empty string.
	 */
	public static String decodeString(String type, String payload)
	{
		logger.finest("TilUtils: decodeString : begin , type:"+type);
		String decodedString = null;
		if (type ==null || payload == null) {
			logger.fine("TilUtils: decodeString: received a null");
			return null;
		}
		
		char encodingClass = type.charAt(0);
		switch (encodingClass) {
		case 'a':
			// Angle brackets become parentheses here and again after UTF-16 decoding, so both text
			// paths give the same bracket form.
			payload = payload.replaceAll("\\<","\\(");
			payload = payload.replaceAll("\\>","\\)");
			return payload;
			
		case 'b':
			logger.fine("decodeString: encoding scheme: "+type);
			byte data[] = Base64.decode(payload);
			if (type.equals("bucs2") || 
					type.equals("bunic")) {
				try {
					decodedString = new String(data, "UTF-16BE");
					decodedString = decodedString.replaceAll("\\<","\\(");
					decodedString = decodedString.replaceAll("\\>","\\)");
					// replace the paragraph separator (U+2029) with "[space][space][newline]"
					byte[] threeSpaces={(byte) 0xe2, (byte) 0x80,(byte) 0xa9};
					String threeSpacesStr = new String( threeSpaces, "UTF-8" ) ;
					byte[] threeSpacesUTF16=threeSpacesStr.getBytes("UTF-16BE");
					String threeSpacesUTF16String = new String( threeSpacesUTF16, "UTF-16BE" ) ;
					byte[] twoSpaces={(byte) 0x20, (byte) 0x20,(byte) 0xa};
					String twoSpacesStr = new String( twoSpaces, "UTF-8" ) ;
					byte[] twoSpacesUTF16 = twoSpacesStr.getBytes("UTF-16BE");
					String twoSpacesUTF16String = new String( twoSpacesUTF16, "UTF-16BE" ) ;
					decodedString = decodedString.replaceAll(threeSpacesUTF16String,twoSpacesUTF16String);
				}
				catch (UnsupportedEncodingException e){
					logger.warning("decodedString: ", e);
				}
			}
			else if (type.equals("bunic")) {
				decodedString = new String(data);
			}
			else if (type.equals("bgp7")) {
				decodedString = Gsm0338Codec.from7BitGsm7ToUcs2(new ByteArrayInputStream(data),data.length);
			}
			else if (type.equals("bg7")) {
				decodedString = Gsm0338Codec.from8BitGsm7ToUcs2(data);
			}
			else if (type.equals("bl")) {
				logger.fine("TilUtils: decodeString: binary latin");
				try {
					decodedString = new String(data, "ISO-8859-1");
				}
				catch (UnsupportedEncodingException e) {
					logger.fine("TilUtils: decodeString: can't decode");
				}
			}
			else {
				logger.fine("TilUtils: decodeString: unknown encoding scheme: "+type);
			}
			logger.fine("decoded string: "+decodedString);
		default:
			logger.fine("TilUtils: decodeString: unknown encodingClass "+encodingClass);
		}
		// Turning null into "" means callers see null only when an argument was null.
		if (decodedString == null) {
			decodedString = "";
		}
		
		return decodedString;
	}
	
	/**
	 * For example, "héllo" has 'é' above 127, so the tag is "bucs2" and the body becomes Base64
	 * text. "hello" keeps tag "a" and the body is unchanged.
	 */
	public static String[] encodeString(String simpleEncoding,
			String nonSimpleEncoding, String body) {

		String encoding = determineBestEncodingType(body);
		String[] payload = { encoding, body };

		if ((encoding.equals("bucs2"))
				|| (encoding.equals("bunic"))) {
			try {
				byte[] ucs2Bytes = body.getBytes("UTF-16");
				// The offset of 2 skips the two-byte byte-order mark that the UTF-16 encoder writes
				// first.
				payload[1] = Base64.encodeBytes(ucs2Bytes, 2, ucs2Bytes.length - 2);
			} catch (UnsupportedEncodingException e) {
				;
			}
		}

		return payload;
	}

	/**
	 * Null text counts as simple. For "a7" or "a", any character above 127 fails. For "bg7", such
	 * characters pass only if Gsm0338Codec accepts them, and any other encoding name returns true.
	 */
	public static boolean isStringSimple(String simpleEncoding, String txt) {
		if (txt == null)
			return true;
		if ((simpleEncoding.equals("a7")) || (simpleEncoding.equals("a"))) {
			for (int i = 0; i < txt.length(); i++) {
				if (txt.charAt(i) > 127)
					return false;
			}
		} else if (simpleEncoding.equals("bg7")) {
			for (int i = 0; i < txt.length(); i++) {
				char c = txt.charAt(i);
				if ((c > 127) && (!Gsm0338Codec.isGsm7Character(c)))
					return false;
			}
		} else {
			return true;
		}
		return true;
	}

	/**
	 * Null gives "a7", any character above 127 gives "bucs2", and otherwise the result is "a", so
	 * "abc" gives "a".
	 */
	public static String determineBestEncodingType(String txt) {
		if (txt == null)
			return "a7";
		for (int i = 0; i < txt.length(); i++) {
			if (txt.charAt(i) > 127)
				return "bucs2";
		}
		return "a";
	}
}
