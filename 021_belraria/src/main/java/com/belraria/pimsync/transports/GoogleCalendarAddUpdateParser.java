package com.belraria.pimsync.transports;

import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;

import java.io.InputStream;

/**
 * Reads the entry the server returns after an event is created or updated: its id and edit URL.
 */
public class GoogleCalendarAddUpdateParser extends DefaultSAXHandler {
	/**
	 * Both stay null when the reply lacks them.
	 */
	public String id = null;
	public String editURL = null;

	private int depth = 0;
	private StringBuffer cdata = null;

	public void startElement(String name, Attribute[] attributes) {
		depth++;
		// Only the entry's own id and link (depth 2 under <entry>) count, not those of nested elements.
		if (depth != 2) {
			return;
		}
		if (name.equals("id")) {
			cdata = new StringBuffer();
		} else if (name.equals("link")) {
			String rel = null;
			String href = null;
			for (Attribute a : attributes) {
				if (a.name.equals("rel")) {
					rel = a.value;
				} else if (a.name.equals("href")) {
					href = a.value;
				}
			}
			// Only a link with rel "edit" is taken. If there are several, the last one wins.
			if ("edit".equals(rel)) {
				editURL = href;
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (cdata != null) {
			cdata.append(ch, start, length);
		}
	}

	public void endElement(String name) {
		// The id is trimmed. cdata is reset so no later text is gathered.
		if (depth == 2 && name.equals("id") && cdata != null) {
			id = cdata.toString().trim();
			cdata = null;
		}
		// The depth is lowered after the check, so the check sees the id's own depth.
		depth--;
	}

	public void parse(InputStream in) throws ParseException {
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(this);
		parser.parse(in);
	}
}
