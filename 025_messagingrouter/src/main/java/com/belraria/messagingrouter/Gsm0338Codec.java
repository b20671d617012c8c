package com.belraria.messagingrouter;

import java.io.IOException;
import java.io.InputStream;

/**
 * GSM 03.38 default alphabet: decodes GSM 7-bit text, packed (bgp7) or one septet per octet
 * (bg7), into Java (UCS-2) strings. ESC (0x1B) selects the extension table for the next septet.
 */
public class Gsm0338Codec {
	/**
	 * ESC switches the next septet to the extension table, so its own slot in BASIC is never
	 * reported as a GSM character.
	 */
	private static final int ESC = 0x1B;
	private static final int CR = 0x0D;

	private static final char[] BASIC = {
		'@', '\u00a3', '$', '\u00a5', '\u00e8', '\u00e9', '\u00f9', '\u00ec', '\u00f2', '\u00c7', '\n', '\u00d8', '\u00f8', '\r', '\u00c5', '\u00e5',
		'\u0394', '_', '\u03a6', '\u0393', '\u039b', '\u03a9', '\u03a0', '\u03a8', '\u03a3', '\u0398', '\u039e', '\u00a0', '\u00c6', '\u00e6', '\u00df', '\u00c9',
		' ', '!', '"', '#', '\u00a4', '%', '&', '\'', '(', ')', '*', '+', ',', '-', '.', '/',
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?',
		'\u00a1', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O',
		'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '\u00c4', '\u00d6', '\u00d1', '\u00dc', '\u00a7',
		'\u00bf', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
		'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '\u00e4', '\u00f6', '\u00f1', '\u00fc', '\u00e0'
	};

	/** Extension table: septet after ESC -> character. */
	private static final int[][] EXTENSION = {
		{ 0x0A, '\f' }, { 0x14, '^' }, { 0x28, '{' }, { 0x29, '}' }, { 0x2F, '\\' },
		{ 0x3C, '[' }, { 0x3D, '~' }, { 0x3E, ']' }, { 0x40, '|' }, { 0x65, '\u20ac' }
	};

	/**
	 * True when c can be written in the GSM 7-bit alphabet (basic or extension table).
	 */
	public static boolean isGsm7Character(char c) {
		for (int i = 0; i < BASIC.length; i++) {
			if (BASIC[i] == c && i != ESC) {
				return true;
			}
		}
		for (int[] ext : EXTENSION) {
			if (ext[1] == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes one septet per octet (the high bit is ignored).
	 */
	public static String from8BitGsm7ToUcs2(byte[] data) {
		int[] septets = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			// The mask keeps each index in 0..127, inside BASIC.
			septets[i] = data[i] & 0x7f;
		}
		return decodeSeptets(septets, septets.length);
	}

	/**
	 * Decodes length octets of packed septets (GSM 03.38 6.1.2.1: the first septet in the low
	 * bits of the first octet). length octets hold length*8/7 septets; a final CR that only
	 * fills the last octet is padding and is dropped.
	 */
	public static String from7BitGsm7ToUcs2(InputStream in, int length) {
		// Each octet carries 8/7 septets: 7 octets give 8 septets, and 3 octets give 3 (24 bits,
		// with the last 3 bits as padding).
		int count = length * 8 / 7;
		int[] septets = new int[count];
		int n = 0;
		int carry = 0;
		int carryBits = 0;
		try {
			for (int i = 0; i < length; i++) {
				// A stream that ends early leaves fewer septets, and only the septets read are
				// decoded.
				int b = in.read();
				if (b < 0) {
					break;
				}
				// the low (7 - carryBits) bits complete a septet with the carried bits
				septets[n++] = ((b << carryBits) | carry) & 0x7f;
				// The bits of b not yet used stay as carry. After 7 octets the carry holds one
				// whole septet, which the block below emits.
				carry = b >> (7 - carryBits);
				carryBits++;
				if (carryBits == 7) {
					if (n < count) {
						septets[n++] = carry & 0x7f;
					}
					carry = 0;
					carryBits = 0;
				}
			}
		} catch (IOException e) {
			// decode what was read
		}
		// When 7 characters fill 7 octets, the spare 7 bits are sent as CR. A CR in the last of
		// each 8 septets is taken as that padding and dropped, including one that was meant as
		// text.
		if (n > 0 && n % 8 == 0 && septets[n - 1] == CR) {
			n--;
		}
		return decodeSeptets(septets, n);
	}

	private static String decodeSeptets(int[] septets, int count) {
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			int s = septets[i];
			// An ESC as the last septet has nothing to escape and is decoded from BASIC like any
			// septet.
			if (s == ESC && i + 1 < count) {
				int next = septets[++i];
				// An ESC before a septet not in EXTENSION gives that septet's BASIC character.
				char c = BASIC[next];
				for (int[] ext : EXTENSION) {
					if (ext[0] == next) {
						c = (char) ext[1];
						break;
					}
				}
				sb.append(c);
			} else {
				sb.append(BASIC[s]);
			}
		}
		return sb.toString();
	}
}
