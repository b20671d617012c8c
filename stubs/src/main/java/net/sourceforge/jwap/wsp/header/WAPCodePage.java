/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.header.WAPCodePage (WAP WSP decoding library,
 * not served by Maven): a WSP header code page. It holds the table of field codes and names
 * (transTable; the default page has the WSP 1.5 fields, WAP-230-WSP table 39) and encodes and
 * decodes header values: a page class may give a field its own encode<Field>(OutputStream, short,
 * String) and decode<Field>(byte[]) methods (<Field> is the field name without dashes, each part
 * capitalised: "MMS-Version" -> MmsVersion); other fields are texts and integers. Content types
 * are done here (8.4.2.24), with the well-known media (table 40) and parameters (table 38).
 */
package net.sourceforge.jwap.wsp.header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sourceforge.jwap.util.TransTable;
import net.sourceforge.jwap.wsp.WSPDecoder;

public class WAPCodePage {
	private static final String[] WELL_KNOWN_MEDIA = {
		"*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml", "text/x-vCalendar",
		"text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript", "text/vnd.wap.wta-event",
		"multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
		"multipart/alternative", "application/*", "application/java-vm",
		"application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
		"application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
		"application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
		"application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
		"application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
		"image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
		"application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
		"application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
		"application/xml", "text/xml", "application/vnd.wap.wbxml",
		"application/x-x968-cross-cert", "application/x-x968-ca-cert",
		"application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
		"text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co", "application/vnd.wap.coc",
		"application/vnd.wap.multipart.related", "application/vnd.wap.sia",
		"text/vnd.wap.connectivity-xml", "application/vnd.wap.connectivity-wbxml",
		"application/pkcs7-mime", "application/vnd.wap.hashed-certificate",
		"application/vnd.wap.signed-certificate", "application/vnd.wap.cert-response",
		"application/xhtml+xml", "application/wml+xml", "text/css",
		"application/vnd.wap.mms-message", "application/vnd.wap.rollover-certificate",
		"application/vnd.wap.locc+wbxml", "application/vnd.wap.loc+xml",
		"application/vnd.syncml.dm+wbxml", "application/vnd.syncml.dm+xml",
		"application/vnd.syncml.notification", "application/vnd.wap.xhtml+xml",
		"application/vnd.wv.csp.cir", "application/vnd.oma.dd+xml",
		"application/vnd.oma.drm.message", "application/vnd.oma.drm.content",
		"application/vnd.oma.drm.rights+xml", "application/vnd.oma.drm.rights+wbxml"
	};

	/** WSP 1.5 header fields by code (table 39). */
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

	/** Well-known parameters by code (table 38); a null is a parameter whose value is not a text. */
	private static final String[] PARAMETERS = {
		"Q", "Charset", "Level", "Type", null, "Name", "Filename", "Differences", "Padding", "Type",
		"Start", "Start-info", "Comment", "Domain", "Max-Age", "Path", "Secure", "SEC", "MAC",
		"Creation-date", "Modification-date", "Read-date", "Size", "Name", "Filename", "Start",
		"Start-info", "Comment", "Domain", "Path"
	};

	/** Well-known charsets (IANA MIBenum) and their Java names. */
	private static final int[] CHARSET_CODES = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 106, 1000, 1013, 1014, 1015, 2026 };
	private static final String[] CHARSET_NAMES = { "us-ascii", "iso-8859-1", "iso-8859-2", "iso-8859-3",
		"iso-8859-4", "iso-8859-5", "iso-8859-6", "iso-8859-7", "iso-8859-8", "iso-8859-9", "iso-8859-10",
		"utf-8", "UTF-16BE", "UTF-16BE", "UTF-16LE", "utf-16", "Big5" };

	/** The field table of this page. */
	private TransTable transTable;

	private static WAPCodePage instance;

	protected WAPCodePage(int major, int minor) {
		transTable = new TransTable(FIELD_NAMES);
	}

	/**
	 * The code page of WSP encoding version major.minor; one table serves every version up to
	 * 1.5.
	 */
	public static synchronized WAPCodePage getInstance(int major, int minor) {
		if (instance == null) {
			instance = new WAPCodePage(major, minor);
		}
		return instance;
	}

	/** The name of a field code of this page, or null. */
	public String getName(int code) {
		return transTable.getName(code);
	}

	/** The header named name with the value value, encoded. */
	public byte[] encode(String name, String value) throws HeaderParseException {
		int code = transTable.getCode(name);
		if (code < 0) {
			throw new HeaderParseException("unknown header " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			Method m = findMethod("encode" + methodPart(name), OutputStream.class, short.class, String.class);
			if (m != null) {
				m.invoke(this, out, (short) code, value);
			} else if (value != null) {
				out.write(Encoding.encodeHeader((short) code, Encoding.textString(value)));
			}
		} catch (InvocationTargetException e) {
			throw new HeaderParseException("cannot encode " + name + ": " + e.getCause(), e.getCause());
		} catch (IllegalAccessException e) {
			throw new HeaderParseException("cannot encode " + name, e);
		} catch (IOException e) {
			throw new HeaderParseException("cannot encode " + name, e);
		}
		return out.toByteArray();
	}

	/**
	 * The value of the header named name from its encoded octets (value length or quote
	 * included), as text.
	 */
	public String decode(String name, byte[] value) throws HeaderParseException {
		Method m = findMethod("decode" + methodPart(name), byte[].class);
		if (m != null) {
			try {
				return (String) m.invoke(this, (Object) value);
			} catch (InvocationTargetException e) {
				throw new HeaderParseException("cannot decode " + name + ": " + e.getCause(), e.getCause());
			} catch (IllegalAccessException e) {
				throw new HeaderParseException("cannot decode " + name, e);
			}
		}
		return decodeGeneric(name, value);
	}

	/** A value without a decoder of its own: a text, a short integer or a long integer. */
	private static String decodeGeneric(String name, byte[] value) {
		WSPDecoder in = new WSPDecoder(value);
		if (in.getRemainingOctets() < 1) {
			return "";
		}
		int first = value[0] & 0xff;
		if (first >= 0x80) {
			return Integer.toString(first & 0x7f);
		}
		if (first >= 32 || first == 0) {
			return in.getTextString();
		}
		long length = in.getValueLength();
		byte[] inner = in.getBytes((int) length);
		if (inner.length > 0 && (inner[0] & 0xff) >= 32 && (inner[0] & 0xff) < 0x80) {
			return new WSPDecoder(inner).getTextString();
		}
		long n = 0;
		for (byte b : inner) {
			n = (n << 8) | (b & 0xff);
		}
		return Long.toString(n);
	}

	private Method findMethod(String methodName, Class<?>... types) {
		try {
			return getClass().getMethod(methodName, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/** "MMS-Version" -> "MmsVersion", "Message-ID" -> "MessageId". */
	static String methodPart(String name) {
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("-")) {
			if (part.length() > 0) {
				sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase());
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the header wk with a Content-type-value: the media alone when there are no
	 * parameters, else the general form (value length, media, parameters). value is "type" or
	 * "type; Name=value; ...".
	 */
	public void encodeContentType(OutputStream out, short wk, String value) throws IOException {
		out.write(Encoding.encodeHeader(wk, encodeContentTypeValue(value)));
	}

	private byte[] encodeContentTypeValue(String value) throws IOException {
		String[] pieces = value.split(";");
		String media = pieces[0].trim();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		int known = wellKnownMediaCode(media);
		if (known >= 0) {
			body.write(Encoding.shortInteger((short) known));
		} else {
			body.write(Encoding.textString(media));
		}
		if (pieces.length == 1) {
			return body.toByteArray();
		}
		for (int i = 1; i < pieces.length; i++) {
			String piece = pieces[i].trim();
			int eq = piece.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = piece.substring(0, eq).trim();
			String val = piece.substring(eq + 1).trim();
			int code = parameterCode(key);
			if (code == 1) {
				int charset = charsetCode(val);
				if (charset >= 0) {
					body.write(Encoding.shortInteger((short) 1));
					body.write(charset < 128 ? Encoding.shortInteger((short) charset) : Encoding.longInteger(charset));
					continue;
				}
			}
			if (code >= 0) {
				body.write(Encoding.shortInteger((short) code));
			} else {
				body.write(Encoding.textString(key));
			}
			body.write(Encoding.textString(val));
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Encoding.valueLength(body.size()));
		body.writeTo(out);
		return out.toByteArray();
	}

	/** A Content-type-value as encoded in a header. */
	public String decodeContentType(byte[] value) {
		return decodeContentType(new WSPDecoder(value));
	}

	/**
	 * Reads a Content-type-value: a well-known media short integer, an extension media text, or
	 * the general form (value length, media, parameters). The result is the media type followed by
	 * "; Name=value" for each parameter. An unknown well-known code gives
	 * "application/octet-stream".
	 */
	public String decodeContentType(WSPDecoder decoder) {
		if (decoder.getRemainingOctets() < 1) {
			return "";
		}
		if (decoder.isString()) {
			return decoder.getTextString();
		}
		long length = decoder.getValueLength();
		if (length < 0) {
			return wellKnownMedia(decoder.getShortInteger());
		}
		WSPDecoder value = new WSPDecoder(decoder.getBytes((int) length));
		if (value.getRemainingOctets() < 1) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		int media = value.getUint8();
		if (media >= 0x80) {
			sb.append(wellKnownMedia(media & 0x7f));
		} else if (media <= 30) {
			// Integer-value form of well-known media: a long integer of that many octets
			value.pos(value.pos() - 1);
			sb.append(wellKnownMedia((int) value.getLongInteger()));
		} else {
			value.pos(value.pos() - 1);
			sb.append(value.getTextString());
		}
		while (value.getRemainingOctets() > 0) {
			String key;
			int code = -1;
			if (value.isString()) {
				key = value.getTextString();
			} else {
				code = (value.getUint8() & 0x7f);
				key = code < PARAMETERS.length && PARAMETERS[code] != null ? PARAMETERS[code] : "0x" + Integer.toHexString(code);
			}
			sb.append("; ").append(key).append('=').append(readParameterValue(value, code));
		}
		return sb.toString();
	}

	/** A parameter's Typed-value: a text, a short or long integer (a charset for Charset). */
	private static String readParameterValue(WSPDecoder value, int code) {
		if (value.getRemainingOctets() < 1) {
			return "";
		}
		if (value.isString()) {
			return value.getTextString();
		}
		long n;
		int first = value.getUint8();
		if (first >= 0x80) {
			n = first & 0x7f;
		} else {
			value.pos(value.pos() - 1);
			n = value.getLongInteger();
		}
		if (code == 1) {
			for (int i = 0; i < CHARSET_CODES.length; i++) {
				if (CHARSET_CODES[i] == n) {
					return CHARSET_NAMES[i];
				}
			}
		}
		return Long.toString(n);
	}

	private static int parameterCode(String key) {
		if ("Name".equalsIgnoreCase(key)) {
			return 0x05;
		}
		if ("Filename".equalsIgnoreCase(key)) {
			return 0x06;
		}
		if ("Type".equalsIgnoreCase(key)) {
			return 0x09;
		}
		for (int i = 0; i < PARAMETERS.length; i++) {
			if (PARAMETERS[i] != null && PARAMETERS[i].equalsIgnoreCase(key)) {
				return i;
			}
		}
		return -1;
	}

	private static int charsetCode(String name) {
		for (int i = 0; i < CHARSET_NAMES.length; i++) {
			if (CHARSET_NAMES[i].equalsIgnoreCase(name)) {
				return CHARSET_CODES[i];
			}
		}
		return -1;
	}

	private static int wellKnownMediaCode(String media) {
		for (int i = 0; i < WELL_KNOWN_MEDIA.length; i++) {
			if (WELL_KNOWN_MEDIA[i].equalsIgnoreCase(media)) {
				return i;
			}
		}
		return -1;
	}

	private static String wellKnownMedia(int code) {
		if (code >= 0 && code < WELL_KNOWN_MEDIA.length) {
			return WELL_KNOWN_MEDIA[code];
		}
		return "application/octet-stream";
	}
}
