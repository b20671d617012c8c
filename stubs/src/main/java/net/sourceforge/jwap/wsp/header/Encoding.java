/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.header.Encoding (WAP WSP decoding library, not
 * served by Maven): the encoders of the WSP basic types (WAP-230-WSP 8.4.2) and of a header.
 */
package net.sourceforge.jwap.wsp.header;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class Encoding {

	/** A uintvar: 7 bits an octet, most significant first, the high bit set on all but the last. */
	public static byte[] uintVar(long value) {
		int n = 1;
		for (long v = value >>> 7; v != 0; v >>>= 7) {
			n++;
		}
		byte[] out = new byte[n];
		for (int i = n - 1; i >= 0; i--) {
			out[i] = (byte) ((value & 0x7f) | (i == n - 1 ? 0 : 0x80));
			value >>>= 7;
		}
		return out;
	}

	/** A header: the field code as short integer (high bit set), then the encoded value. */
	public static byte[] encodeHeader(short wk, byte[] value) {
		byte[] out = new byte[value.length + 1];
		out[0] = (byte) (wk | 0x80);
		System.arraycopy(value, 0, out, 1, value.length);
		return out;
	}

	/** A Value-length: one octet up to 30, else 31 and a uintvar. */
	public static byte[] valueLength(long length) {
		if (length <= 30) {
			return new byte[] { (byte) length };
		}
		byte[] var = uintVar(length);
		byte[] out = new byte[var.length + 1];
		out[0] = 31;
		System.arraycopy(var, 0, out, 1, var.length);
		return out;
	}

	/** A Long-integer: the number of octets, then the value in as few octets as it needs. */
	public static byte[] longInteger(long value) {
		int n = 1;
		for (long v = value >>> 8; v != 0; v >>>= 8) {
			n++;
		}
		byte[] out = new byte[n + 1];
		out[0] = (byte) n;
		for (int i = n; i >= 1; i--) {
			out[i] = (byte) (value & 0xff);
			value >>>= 8;
		}
		return out;
	}

	/** A Short-integer (0..127): one octet with the high bit set. */
	public static byte[] shortInteger(short value) {
		return new byte[] { (byte) ((value & 0x7f) | 0x80) };
	}

	/** A Text-string in UTF-8 ending in 0, quoted with 0x7F when its first octet has the high bit set. */
	public static byte[] textString(String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b;
		try {
			b = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = text.getBytes();
		}
		if (b.length > 0 && (b[0] & 0x80) != 0) {
			out.write(0x7f);
		}
		out.write(b, 0, b.length);
		out.write(0);
		return out.toByteArray();
	}

	/** A Date-value: the seconds since 1970 as a Long-integer. */
	public static byte[] dateValue(Date date) {
		return longInteger(date.getTime() / 1000L);
	}
}
