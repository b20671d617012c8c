/*
 * Stands in for jWAP's net.sourceforge.jwap.util.Utils (WAP WSP decoding library, not served by
 * Maven): the hex dump used in log lines.
 */
package net.sourceforge.jwap.util;

public class Utils {

	/** The octets as hex, 16 a line, each line led by its offset. */
	public static String hexDump(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i % 16 == 0) {
				if (i > 0) {
					sb.append('\n');
				}
				sb.append(String.format("%04x:", i));
			}
			sb.append(String.format(" %02x", data[i] & 0xff));
		}
		return sb.toString();
	}
}
