/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.pdu.CWSPHeaders (WAP WSP decoding library, not
 * served by Maven): decodes a block of WSP headers (WAP-230-WSP 8.4) into name -> text value.
 * Well-known field names come from table 39; integer values are given in decimal, texts as they
 * are.
 */
package net.sourceforge.jwap.wsp.pdu;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

public class CWSPHeaders {
	private static final String[] FIELD_NAMES = {
		"Accept", "Accept-Charset", "Accept-Encoding", "Accept-Language", "Accept-Ranges", "Age",
		"Allow", "Authorization", "Cache-Control", "Connection", "Content-Base", "Content-Encoding",
		"Content-Language", "Content-Length", "Content-Location", "Content-MD5", "Content-Range",
		"Content-Type", "Date", "Etag", "Expires", "From", "Host", "If-Modified-Since", "If-Match",
		"If-None-Match", "If-Range", "If-Unmodified-Since", "Location", "Last-Modified",
		"Max-Forwards", "Pragma", "Proxy-Authenticate", "Proxy-Authorization", "Public", "Range",
		"Referer", "Retry-After", "Server", "Transfer-Encoding", "Upgrade", "User-Agent", "Vary",
		"Via", "Warning", "WWW-Authenticate", "Content-Disposition", "X-Wap-Application-Id",
		"X-Wap-Content-URI", "X-Wap-Initiator-URI", "Accept-Application", "Bearer-Indication",
		"Push-Flag", "Profile", "Profile-Diff", "Profile-Warning", "Expect", "TE", "Trailer",
		"Accept-Charset", "Accept-Encoding", "Cache-Control", "Content-Range", "X-Wap-Tod",
		"Content-ID", "Set-Cookie", "Cookie", "Encoding-Version", "Profile-Warning",
		"Content-Disposition", "X-WAP-Security", "Cache-Control"
	};

	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * Reads length octets of headers from the decoder.
	 */
	public CWSPHeaders(WSPDecoder decoder, int length, WAPCodePage codePage) {
		WSPDecoder in = new WSPDecoder(decoder.getBytes(length));
		while (in.getRemainingOctets() > 0) {
			int first = in.getOctet() & 0xff;
			String name;
			boolean integerValue = false;
			if (first >= 0x80) {
				int code = first & 0x7f;
				name = code < FIELD_NAMES.length ? FIELD_NAMES[code] : "0x" + Integer.toHexString(code);
				integerValue = "Content-Length".equals(name) || "X-Wap-Application-Id".equals(name)
						|| "Age".equals(name) || "Max-Forwards".equals(name);
			} else if (first >= 32) {
				// application header: token text name, text value
				name = readText(in, first);
			} else {
				// a code page shift or a stray octet: nothing more can be read reliably
				break;
			}
			if (in.getRemainingOctets() < 1) {
				break;
			}
			headers.put(name.toLowerCase(), readValue(in, integerValue));
		}
	}

	/** The value of the named header (any letter case), or null. */
	public String getHeader(String name) {
		if (name == null) {
			return null;
		}
		return headers.get(name.toLowerCase());
	}

	private static String readValue(WSPDecoder in, boolean integerValue) {
		int first = in.getOctet() & 0xff;
		if (first >= 0x80) {
			return Integer.toString(first & 0x7f);
		}
		if (first >= 32) {
			return readText(in, first);
		}
		int length = first < 31 ? first : readUintvar(in);
		byte[] value = in.getBytes(length);
		if (integerValue) {
			long n = 0;
			for (byte b : value) {
				n = (n << 8) | (b & 0xff);
			}
			return Long.toString(n);
		}
		return readText(new WSPDecoder(value), value.length > 0 ? -1 : 0);
	}

	/** A null-terminated text whose first octet has been read (-1: none read yet). */
	private static String readText(WSPDecoder in, int first) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c = first;
		if (c == -1) {
			c = in.getRemainingOctets() > 0 ? in.getOctet() & 0xff : 0;
		}
		if (c == 0x7f || c == '"') {
			c = in.getRemainingOctets() > 0 ? in.getOctet() & 0xff : 0;
		}
		while (c != 0) {
			out.write(c);
			if (in.getRemainingOctets() < 1) {
				break;
			}
			c = in.getOctet() & 0xff;
		}
		try {
			return out.toString("ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	private static int readUintvar(WSPDecoder in) {
		int value = 0;
		while (in.getRemainingOctets() > 0) {
			int b = in.getOctet() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				break;
			}
		}
		return value;
	}
}
