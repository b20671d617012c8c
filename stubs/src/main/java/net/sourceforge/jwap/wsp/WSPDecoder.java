/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.WSPDecoder (WAP WSP decoding library, not served
 * by Maven): a cursor over the octets of a WSP PDU reading the WSP basic types (WAP-230-WSP
 * 8.4.2): octets, uintvars, short and long integers, value lengths, text strings and dates. Only
 * the members the code here calls.
 */
package net.sourceforge.jwap.wsp;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

public class WSPDecoder {
	protected byte[] bytes;
	protected int pos;

	public WSPDecoder(byte[] bytes) {
		this.bytes = bytes == null ? new byte[0] : bytes;
		this.pos = 0;
	}

	/** The next octet; at the end of the data, 0. */
	public byte getOctet() {
		if (pos >= bytes.length) {
			return 0;
		}
		return bytes[pos++];
	}

	/** The next octet as an unsigned value. */
	public short getUint8() {
		return (short) (getOctet() & 0xff);
	}

	public int getRemainingOctets() {
		return Math.max(0, bytes.length - pos);
	}

	/** The next count octets (fewer at the end of the data; none for a negative count). */
	public byte[] getBytes(int count) {
		int n = Math.max(0, Math.min(count, getRemainingOctets()));
		byte[] out = new byte[n];
		System.arraycopy(bytes, pos, out, 0, n);
		pos += n;
		return out;
	}

	public int pos() {
		return pos;
	}

	public void pos(int newPos) {
		pos = Math.max(0, Math.min(newPos, bytes.length));
	}

	/** A uintvar: 7 bits an octet, most significant first, the high bit set on all but the last. */
	public long getUintVar() {
		long value = 0;
		while (getRemainingOctets() > 0) {
			int b = getOctet() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				break;
			}
		}
		return value;
	}

	/** True when the next octet starts a text string (a character, a quote or an empty string). */
	public boolean isString() {
		if (pos >= bytes.length) {
			return false;
		}
		int b = bytes[pos] & 0xff;
		return b == 0 || (b >= 32 && b <= 127);
	}

	/**
	 * A Value-length: an octet 0..30, or 31 followed by a uintvar. Any other octet is not a length:
	 * it is left unread and -1 is returned.
	 */
	public long getValueLength() {
		if (pos >= bytes.length) {
			return -1;
		}
		int b = bytes[pos] & 0xff;
		if (b < 31) {
			pos++;
			return b;
		}
		if (b == 31) {
			pos++;
			return getUintVar();
		}
		return -1;
	}

	/** A Short-integer: one octet with the high bit set, the value in the low 7 bits. */
	public short getShortInteger() {
		return (short) (getOctet() & 0x7f);
	}

	/** A Long-integer: a length octet (0..30), then that many octets, most significant first. */
	public long getLongInteger() {
		int length = getOctet() & 0xff;
		long value = 0;
		for (int i = 0; i < length && getRemainingOctets() > 0; i++) {
			value = (value << 8) | (getOctet() & 0xff);
		}
		return value;
	}

	/**
	 * A Text-string up to its terminating 0 (a leading quote octet 0x7F or '"' is dropped),
	 * decoded as UTF-8.
	 */
	public String getTextString() {
		if (pos < bytes.length && ((bytes[pos] & 0xff) == 0x7f || bytes[pos] == '"')) {
			pos++;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (pos < bytes.length) {
			byte b = bytes[pos++];
			if (b == 0) {
				break;
			}
			out.write(b);
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	/** A Date-value: a Long-integer of seconds since 1970. */
	public Date getDateValue() {
		return new Date(getLongInteger() * 1000L);
	}
}
