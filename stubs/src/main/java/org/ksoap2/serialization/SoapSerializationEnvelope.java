/*
 * Stands in for kSOAP2's org.ksoap2.serialization.SoapSerializationEnvelope (library not served):
 * writes bodyOut (a SoapObject tree; strings, numbers and booleans as xsi-typed text, null as
 * xsi:nil) and reads the response body back into SoapObjects (elements with children, or empty
 * untyped elements, read as "anyType") and SoapPrimitives (text elements).
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/**
	 * The first child of the response body (the operation's return value), or null when it has
	 * none; throws the fault when the server answered with one.
	 */
	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		if (!(bodyIn instanceof SoapObject)) {
			return null;
		}
		SoapObject body = (SoapObject) bodyIn;
		// Only the first child is returned; kSOAP2 returns a Vector of all children when there are
		// several.
		return (body.getPropertyCount() == 0) ? null : body.getProperty(0);
	}

	@Override
	public void writeBody(XmlSerializer writer) throws IOException {
		if (bodyOut instanceof SoapObject) {
			SoapObject o = (SoapObject) bodyOut;
			writer.setPrefix("n0", o.namespace);
			writer.startTag(o.namespace, o.name);
			writer.attribute(ENC, "root", "1");
			writeChildren(writer, o, 1);
			writer.endTag(o.namespace, o.name);
		}
	}

	private void writeChildren(XmlSerializer writer, SoapObject o, int depth) throws IOException {
		for (PropertyInfo info : o.properties) {
			String ns = (info.namespace == null) ? "" : info.namespace;
			if (ns.length() > 0 && writer.getPrefix(ns, false) == null) {
				writer.setPrefix("n" + depth, ns);
			}
			writer.startTag(ns, info.name);
			Object value = info.value;
			if (value == null) {
				writer.attribute(XSI, "nil", "true");
			} else if (value instanceof SoapObject) {
				writeChildren(writer, (SoapObject) value, depth + 1);
			} else {
				String type = xsdType(value);
				if (type != null) {
					writer.attribute(XSI, "type", "d:" + type);
				}
				writer.text(value.toString());
			}
			writer.endTag(ns, info.name);
		}
	}

	private static String xsdType(Object value) {
		if (value instanceof String) {
			return "string";
		} else if (value instanceof Integer) {
			return "int";
		} else if (value instanceof Long) {
			return "long";
		} else if (value instanceof Boolean) {
			return "boolean";
		} else if (value instanceof Double) {
			return "double";
		}
		return null;
	}

	@Override
	public Object parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
		return read(parser);
	}

	/** Reads the element the parser stands on (start tag), leaving the parser on its end tag. */
	private Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
		String nil = parser.getAttributeValue(XSI, "nil");
		if ("true".equals(nil) || "1".equals(nil)) {
			skip(parser);
			return null;
		}
		String typeNs = null;
		String typeName = null;
		String type = parser.getAttributeValue(XSI, "type");
		if (type != null) {
			int colon = type.indexOf(':');
			typeName = type.substring(colon + 1);
			typeNs = parser.getNamespace(colon < 0 ? "" : type.substring(0, colon));
		}

		SoapObject complex = null;
		StringBuilder text = new StringBuilder();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (complex == null) {
					complex = new SoapObject(typeNs, typeName == null ? "anyType" : typeName);
				}
				PropertyInfo info = new PropertyInfo();
				info.namespace = parser.getNamespace();
				info.name = parser.getName();
				complex.addProperty(info, read(parser));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unexpected end of document", parser, null);
			}
		}
		if (complex != null) {
			return complex;
		}
		if (text.length() == 0 && (typeName == null || !XSD.equals(typeNs))) {
			// an empty element that is not typed as a simple XML Schema type
			return new SoapObject(XSD, typeName == null ? "anyType" : typeName);
		}
		return new SoapPrimitive(typeNs, typeName, text.toString());
	}
}
