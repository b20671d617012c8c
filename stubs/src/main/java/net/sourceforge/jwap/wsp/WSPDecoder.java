/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.WSPDecoder (WAP WSP decoding library, not served
 * by Maven): a cursor over the octets of a WSP PDU. Only the members the code here calls.
 */
package net.sourceforge.jwap.wsp;

public class WSPDecoder {
	private final byte[] bytes;
	private int pos;

	public WSPDecoder(byte[] bytes) {
		this.bytes = bytes;
		this.pos = 0;
	}

	/** The next octet; at the end of the data, 0. */
	public byte getOctet() {
		if (pos >= bytes.length) {
			return 0;
		}
		return bytes[pos++];
	}

	public int getRemainingOctets() {
		return bytes.length - pos;
	}

	/** The next count octets (fewer at the end of the data; none for a negative count). */
	public byte[] getBytes(int count) {
		int n = Math.max(0, Math.min(count, getRemainingOctets()));
		byte[] out = new byte[n];
		System.arraycopy(bytes, pos, out, 0, n);
		pos += n;
		return out;
	}
}
