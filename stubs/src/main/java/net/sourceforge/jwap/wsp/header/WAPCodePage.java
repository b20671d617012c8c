/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.header.WAPCodePage (WAP WSP decoding library,
 * not served by Maven): the default WSP header code page, here only the content-type decoding
 * (WAP-230-WSP 8.4.2.24) with the well-known media table (table 40).
 */
package net.sourceforge.jwap.wsp.header;

import java.io.ByteArrayOutputStream;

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

	private static final WAPCodePage instance = new WAPCodePage();

	private WAPCodePage() {
	}

	/**
	 * The code page of WSP encoding version major.minor; one table serves every version up to
	 * 1.5.
	 */
	public static WAPCodePage getInstance(int major, int minor) {
		return instance;
	}

	/**
	 * Reads a Content-type-value: a well-known media short integer, an extension media text, or
	 * the general form (value length, media, parameters). Only the media type is returned;
	 * parameters are skipped. An unknown well-known code gives "application/octet-stream".
	 */
	public String decodeContentType(WSPDecoder decoder) {
		if (decoder.getRemainingOctets() < 1) {
			return "";
		}
		int first = decoder.getOctet() & 0xff;
		if (first >= 0x80) {
			return wellKnownMedia(first & 0x7f);
		}
		if (first >= 32) {
			return readText(decoder, first);
		}
		// general form: value length, then the media type and its parameters
		int length = first < 31 ? first : readUintvar(decoder);
		WSPDecoder value = new WSPDecoder(decoder.getBytes(length));
		if (value.getRemainingOctets() < 1) {
			return "";
		}
		int media = value.getOctet() & 0xff;
		if (media >= 0x80) {
			return wellKnownMedia(media & 0x7f);
		}
		if (media <= 30) {
			// Integer-value form of well-known media: a long integer of that many octets
			long code = 0;
			for (byte b : value.getBytes(media)) {
				code = (code << 8) | (b & 0xff);
			}
			return wellKnownMedia((int) code);
		}
		return readText(value, media);
	}

	private String wellKnownMedia(int code) {
		if (code >= 0 && code < WELL_KNOWN_MEDIA.length) {
			return WELL_KNOWN_MEDIA[code];
		}
		return "application/octet-stream";
	}

	/** A null-terminated text whose first octet has already been read. */
	private static String readText(WSPDecoder decoder, int first) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c = first;
		if (c == 0x7f) {
			c = decoder.getRemainingOctets() > 0 ? decoder.getOctet() & 0xff : 0;
		}
		while (c != 0) {
			out.write(c);
			if (decoder.getRemainingOctets() < 1) {
				break;
			}
			c = decoder.getOctet() & 0xff;
		}
		try {
			return out.toString("ISO-8859-1");
		} catch (java.io.UnsupportedEncodingException e) {
			return out.toString();
		}
	}

	private static int readUintvar(WSPDecoder decoder) {
		int value = 0;
		while (decoder.getRemainingOctets() > 0) {
			int b = decoder.getOctet() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				break;
			}
		}
		return value;
	}
}
