/*
 * Turns the SAX events of a multistatus body into one response() call per response element.
 * startElement opens a fresh map for each response and each propstat, and endElement fills them.
 * The shared text buffer holds only the character data since the last tag, because both methods
 * clear it.
 */
package com.belraria.pimsync.transports;

import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a WebDAV multistatus reply: for each response, its href and the properties found (those in a
 * propstat whose status is 200), by local name (prefixes vary between servers), handed to response().
 */
abstract class DavMultistatusHandler extends DefaultSAXHandler {
	private String href = null;
	private Map<String, String> props = null;
	private Map<String, String> propstatProps = null;
	private boolean inProp = false;
	/**
	 * Nesting below prop: 0 while directly inside it, 1 inside a property element, higher inside
	 * that property's children.
	 */
	private int propDepth = 0;
	private String status = null;
	private StringBuilder text = new StringBuilder();

	protected abstract void response(String href, Map<String, String> props);

	private static String local(String name) {
		int i = name.indexOf(':');
		return (i >= 0) ? name.substring(i + 1) : name;
	}

	public void startElement(String name, Attribute[] attributes) {
		String n = local(name);
		text.setLength(0);
		if (inProp) {
			propDepth++;
			return;
		}
		if (n.equals("response")) {
			href = null;
			props = new HashMap<String, String>();
		} else if (n.equals("propstat")) {
			propstatProps = new HashMap<String, String>();
			status = null;
		} else if (n.equals("prop")) {
			inProp = true;
			propDepth = 0;
		}
	}

	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	public void endElement(String name) {
		String n = local(name);
		if (inProp) {
			if (propDepth == 0) {
				inProp = false;
			} else {
				// Only direct children of prop are stored, by local name. Their text is what
				// followed their last child tag, so <resourcetype><collection/></resourcetype> is
				// stored as an empty string.
				if (propDepth == 1 && propstatProps != null) {
					propstatProps.put(n, text.toString().trim());
				}
				propDepth--;
			}
		} else if (n.equals("href") && props != null && href == null) {
			// Only the first href of a response is kept; hrefs inside a prop never reach this
			// branch because inProp catches them.
			href = text.toString().trim();
		} else if (n.equals("status")) {
			status = text.toString().trim();
		} else if (n.equals("propstat")) {
			if (propstatProps != null && (status == null || status.indexOf(" 200") > 0)) {
				// A status such as "HTTP/1.1 200 OK" has " 200" at index 8 and passes; a propstat
				// with no status element is accepted too.
				props.putAll(propstatProps);
			}
			propstatProps = null;
		} else if (n.equals("response")) {
			if (href != null) {
				response(href, props);
			}
			props = null;
		}
		text.setLength(0);
	}

	public void parse(InputStream in) throws ParseException {
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(this);
		parser.parse(in);
	}
}
