/*
 * Stands in for the caldalia framework's Base64 tool (not served by any registry): standard
 * Base64 of bytes, as the backup code uses it for item keys.
 */
package caldalia.framework.tools;

public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
