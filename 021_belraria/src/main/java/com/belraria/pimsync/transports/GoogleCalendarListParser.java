/*
 * Builds GoogleCalendar objects from the events of a feed. An entry start creates the current
 * calendar, the elements inside it fill its fields, and the entry end adds it to the caller's
 * list. Elements outside any entry, such as the feed's own title, are ignored because current is
 * null there.
 */
package com.belraria.pimsync.transports;

import com.belraria.parser.Attribute;
import com.belraria.parser.DefaultSAXHandler;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;
import com.belraria.pim.GoogleCalendar;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the account's calendar list feed (allcalendars): one GoogleCalendar per entry, named by its
 * title, with its event feed URL (the entry's alternate link) as uid.
 */
public class GoogleCalendarListParser extends DefaultSAXHandler {
	private final List<GoogleCalendar> calendars;
	private GoogleCalendar current = null;
	private StringBuffer cdata = null;

	public GoogleCalendarListParser(List<GoogleCalendar> calendars) {
		this.calendars = calendars;
	}

	public void startElement(String name, Attribute[] attributes) {
		if (name.equals("entry")) {
			current = new GoogleCalendar();
		} else if (current == null) {
			return;
		} else if (name.equals("title")) {
			// Title text is collected until the title ends and is stored untrimmed.
			cdata = new StringBuffer();
		} else if (name.equals("link")) {
			if ("alternate".equals(findAttribute(attributes, "rel"))) {
				current.uid = findAttribute(attributes, "href");
			}
		} else if (name.equals("gCal:color")) {
			current.color = findAttribute(attributes, "value");
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (cdata != null) {
			cdata.append(ch, start, length);
		}
	}

	public void endElement(String name) {
		if (current == null) {
			return;
		}
		if (name.equals("title") && cdata != null) {
			current.setName(cdata.toString());
			cdata = null;
		} else if (name.equals("entry")) {
			// An entry with no alternate link has no uid and is dropped.
			if (current.uid != null) {
				calendars.add(current);
			}
			current = null;
		}
	}

	/**
	 * Returns the value of the first attribute with this name, or null when there is none or the
	 * array is null.
	 */
	private static String findAttribute(Attribute[] attributes, String name) {
		if (attributes != null) {
			for (Attribute a : attributes) {
				if (a.name.equals(name)) {
					return a.value;
				}
			}
		}
		return null;
	}

	public void parse(InputStream in) throws ParseException {
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(this);
		parser.parse(in);
	}
}
