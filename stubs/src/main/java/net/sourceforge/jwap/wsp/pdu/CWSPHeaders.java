/*
 * Stands in for jWAP's net.sourceforge.jwap.wsp.pdu.CWSPHeaders (WAP WSP decoding library, not
 * served by Maven): decodes a block of WSP headers (WAP-230-WSP 8.4) with a code page into field
 * name -> text values (a field may repeat). Field names come from the page's table; each value's
 * octets are handed to the page to decode.
 */
package net.sourceforge.jwap.wsp.pdu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.jwap.wsp.WSPDecoder;
import net.sourceforge.jwap.wsp.header.HeaderParseException;
import net.sourceforge.jwap.wsp.header.WAPCodePage;

public class CWSPHeaders {

	private final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();

	/** Reads length octets of headers from the decoder. */
	public CWSPHeaders(WSPDecoder decoder, int length, WAPCodePage codePage) throws HeaderParseException {
		this(decoder, length, null, codePage);
	}

	/**
	 * Reads headers from the decoder, at most length octets; after the header named last (when
	 * given) it stops, leaving the decoder at the octet that follows it (the body of a PDU whose
	 * headers end with its Content-Type).
	 */
	public CWSPHeaders(WSPDecoder decoder, int length, String last, WAPCodePage codePage) throws HeaderParseException {
		int end = decoder.pos() + Math.min(length, decoder.getRemainingOctets());
		while (decoder.pos() < end) {
			int first = decoder.getUint8();
			String name;
			if (first >= 0x80) {
				int code = first & 0x7f;
				name = codePage.getName(code);
				if (name == null) {
					name = "0x" + Integer.toHexString(code);
				}
			} else if (first >= 32) {
				// application header: token text name, text value
				decoder.pos(decoder.pos() - 1);
				name = decoder.getTextString();
			} else {
				throw new HeaderParseException("unexpected octet 0x" + Integer.toHexString(first) + " at " + (decoder.pos() - 1));
			}
			if (decoder.pos() >= end) {
				throw new HeaderParseException("header " + name + " has no value");
			}
			byte[] value = readValue(decoder, end);
			String key = name.toLowerCase();
			List<String> values = headers.get(key);
			if (values == null) {
				values = new ArrayList<String>();
				headers.put(key, values);
			}
			values.add(codePage.decode(name, value));
			if (last != null && last.equalsIgnoreCase(name)) {
				break;
			}
		}
	}

	/** The octets of one value: a short integer, a text up to its 0, or a value length and its octets. */
	private static byte[] readValue(WSPDecoder decoder, int end) {
		int start = decoder.pos();
		int first = decoder.getUint8();
		if (first >= 0x80) {
			// one octet
		} else if (first >= 32 || first == 0) {
			if (first != 0) {
				while (decoder.pos() < end && decoder.getOctet() != 0) {
				}
			}
		} else {
			decoder.pos(start);
			long length = decoder.getValueLength();
			decoder.pos(Math.min(end, decoder.pos() + (int) length));
		}
		int stop = decoder.pos();
		decoder.pos(start);
		return decoder.getBytes(stop - start);
	}

	/** The (first) value of the named header (any letter case), or null. */
	public String getHeader(String name) {
		if (name == null) {
			return null;
		}
		List<String> values = headers.get(name.toLowerCase());
		return values == null ? null : values.get(0);
	}

	/** Every value of the named header (any letter case). */
	public Enumeration<String> getHeaders(String name) {
		List<String> values = name == null ? null : headers.get(name.toLowerCase());
		return Collections.enumeration(values == null ? new ArrayList<String>() : values);
	}
}
