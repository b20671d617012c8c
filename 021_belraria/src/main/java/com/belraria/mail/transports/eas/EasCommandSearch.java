/*
 * Builds a GAL Search request from a GALQuery and collects the reply's Result entries as
 * GalResponse objects. processResponse walks the WBXML events once. A Result start opens an entry,
 * GAL_ elements inside it fill fields through addField, and the Result end adds the entry to
 * results. The total is the server's Total, but never less than the number of entries read.
 */
package com.belraria.mail.transports.eas;

import com.belraria.mail.GalResponse;
import com.belraria.mail.eas.EasParser;
import com.belraria.mail.eas.GALQuery;
import com.belraria.mail.eas.WbxmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** A Search of the global address list (GAL) and its results. */
public class EasCommandSearch {
	private static final int PAGE_SEARCH = 15;

	private final GALQuery query;
	private final List<GalResponse> results = new ArrayList<GalResponse>();
	private int total = 0;

	public EasCommandSearch(GALQuery query) {
		this.query = query;
	}

	public byte[] getCommand() throws IOException {
		EasRequest request = new EasRequest(PAGE_SEARCH);
		request.start("Search").start("Store");
		request.text("Name", "GAL");
		request.text("Query", query.getTarget());
		// Start and end are joined by a dash; for example, start 0 and end 49 give "0-49".
		request.start("Options").text("Range", query.getStart() + "-" + query.getEnd()).end("Options");
		request.end("Store").end("Search");
		return request.toByteArray();
	}

	public void processResponse(InputStream in) throws IOException, XmlPullParserException {
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(in, null);
		GalResponse current = null;
		int ev = p.getEventType();
		do {
			if (ev == XmlPullParser.START_TAG) {
				String name = p.getName();
				if (name.equals("Result")) {
					// A new Result replaces any entry still open, so an unclosed one is dropped.
					current = new GalResponse();
				} else if (name.equals("Total")) {
					try {
						// A missing or non-numeric Total gives 0, which the check after the loop
						// raises.
						total = Integer.parseInt(EasParser.getTagValue(p, name));
					} catch (NumberFormatException e) {
						total = 0;
					}
				} else if (current != null && name.startsWith("GAL_")) {
					String value = EasParser.getTagValue(p, name);
					// Empty values are dropped, so addField never sets an empty field.
					if (value != null && value.length() > 0)
						addField(current, name, value);
				}
			} else if (ev == XmlPullParser.END_TAG && p.getName().equals("Result") && current != null) {
				results.add(current);
				current = null;
			}
			ev = p.next();
		} while (ev != XmlPullParser.END_DOCUMENT);
		// For example, Total 0 with 3 entries read gives 3.
		if (total < results.size())
			total = results.size();
	}

	/**
	 * Any GAL_ name not listed here is ignored.
	 */
	private static void addField(GalResponse r, String name, String value) {
		if (name.equals("GAL_DisplayName"))
			r.setDisplayName(value);
		else if (name.equals("GAL_FirstName"))
			r.setFirstName(value);
		else if (name.equals("GAL_LastName"))
			r.setLastName(value);
		else if (name.equals("GAL_Title"))
			r.setJobTitle(value);
		else if (name.equals("GAL_Company"))
			r.setCompanyName(value);
		else if (name.equals("GAL_EmailAddress"))
			r.addAddress("EMAIL", 0, value);
		else if (name.equals("GAL_Phone"))
			r.addAddress("PHONE", 1, value);
		else if (name.equals("GAL_HomePhone"))
			r.addAddress("PHONE", 0, value);
		else if (name.equals("GAL_MobilePhone"))
			r.addAddress("PHONE", 3, value);
	}

	public List<GalResponse> getResults() {
		// The list itself, which processResponse fills; a second call appends to the same list.
		return results;
	}

	public int getTotal() {
		return total;
	}
}
