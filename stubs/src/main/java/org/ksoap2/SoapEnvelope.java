/*
 * Stands in for kSOAP2's org.ksoap2.SoapEnvelope (the kSOAP2 library is not served by any Maven
 * registry here). Only what 017_findapps calls, doing real SOAP 1.1: the envelope with its Header
 * and Body, written with an XmlSerializer and read back with an XmlPullParser (kxml2).
 */
package org.ksoap2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapEnvelope {

	/** SOAP 1.1, the only version this stand-in speaks. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	/** The body object read from the response (a SoapFault when the server answered with one). */
	public Object bodyIn;

	/** The body object to send. */
	public Object bodyOut;

	public int version;

	public SoapEnvelope(int version) {
		// Only the version number is stored; this stub always uses the SOAP 1.1 namespaces, unlike
		// kSOAP2, which uses the SOAP 1.2 envelope namespace for VER12.
		this.version = version;
	}

	/** Writes the whole envelope. */
	public void write(XmlSerializer writer) throws IOException {
		writer.setPrefix("i", XSI);
		writer.setPrefix("d", XSD);
		writer.setPrefix("c", ENC);
		writer.setPrefix("v", ENV);
		writer.startTag(ENV, "Envelope");
		writer.startTag(ENV, "Header");
		writer.endTag(ENV, "Header");
		writer.startTag(ENV, "Body");
		writeBody(writer);
		writer.endTag(ENV, "Body");
		writer.endTag(ENV, "Envelope");
	}

	/** Writes the content of the Body; subclasses serialize bodyOut. */
	public void writeBody(XmlSerializer writer) throws IOException {
	}

	/** Reads an envelope; the parser stands before the Envelope start tag. */
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG && ENV.equals(parser.getNamespace())
				&& "Header".equals(parser.getName())) {
			skip(parser);
			parser.nextTag();
		}
		parser.require(XmlPullParser.START_TAG, ENV, "Body");
		parser.nextTag();
		if (parser.getEventType() == XmlPullParser.START_TAG) {
			if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
				SoapFault fault = new SoapFault();
				fault.parse(parser);
				bodyIn = fault;
			} else {
				bodyIn = parseBody(parser);
			}
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, ENV, "Body");
	}

	/** Reads the element the parser stands on (start tag) up to its end tag; subclasses build objects. */
	public Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		skip(parser);
		return null;
	}

	/** Skips the element the parser stands on, leaving the parser on its end tag. */
	public static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
		int depth = 1;
		while (depth > 0) {
			int event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				depth++;
			} else if (event == XmlPullParser.END_TAG) {
				depth--;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
	}
}
