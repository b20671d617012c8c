/*
 * Checks the EAS WBXML support by decoding bytes into a flat list of events ("<name", text,
 * ">name") and comparing that list with the expected nesting. The bytes come from EasRequest, from
 * WbxmlSerializer's chained calls, and from a hand-written table with inline and opaque data.
 * decode sets up a WbxmlParser with the EAS code pages through EasParserUtilities and walks events
 * until END_DOCUMENT. While the element named by sinkTag is open, the parser's output points at
 * the sink, so that element's data goes to the sink instead of coming back as text.
 */
package com.belraria.mail.eas;

import static org.junit.Assert.assertEquals;

import com.belraria.mail.transports.eas.EasParserUtilities;
import com.belraria.mail.transports.eas.EasRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xmlpull.v1.XmlPullParser;

/** WBXML as the EAS requests and replies use it, with the code pages of EASWbxml. */
public class WbxmlTest {

	/**
	 * Pass null for both sink and sinkTag to get plain events, since no tag name equals null.
	 */
	static List<String> decode(byte[] wbxml, ByteArrayOutputStream sink, String sinkTag) throws Exception {
		WbxmlParser p = new WbxmlParser();
		EasParserUtilities.initParser(p);
		p.setInput(new ByteArrayInputStream(wbxml), null);
		List<String> events = new ArrayList<String>();
		for (int ev = p.next(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev == XmlPullParser.START_TAG) {
				events.add("<" + p.getName());
				// Output is set at the start tag and cleared at the matching end tag. Text events
				// in between then read as empty, which the second test shows as "<Data, , >Data".
				if (p.getName().equals(sinkTag))
					p.setOutput(sink);
			} else if (ev == XmlPullParser.END_TAG) {
				events.add(">" + p.getName());
				if (p.getName().equals(sinkTag))
					p.setOutput(null);
			} else if (ev == XmlPullParser.TEXT) {
				events.add(p.getText());
			}
		}
		return events;
	}

	@Test
	public void requestsRoundTripOverSeveralCodePages() throws Exception {
		EasRequest r = new EasRequest(7);
		r.push("SyncCmd").text("SyncKey", "0");
		// A request of two nested elements comes back in order, with the SyncKey text between its
		// tags.
		assertEquals("[<SyncCmd, <SyncKey, 0, >SyncKey, >SyncCmd]", decode(r.toByteArray(), null, null).toString());

		WbxmlSerializer s = new WbxmlSerializer();
		EasParserUtilities.initSerializer(s);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setOutput(out, null);
		s.startDocument("UTF-8", Boolean.TRUE);
		// The named wbxEnd calls close their own element. The two unnamed wbxEnd calls close the
		// innermost open ones, Collections and then Sync, as the expected list shows.
		s.wbxStart("Sync").wbxStart("Collections").wbxStart("Collection").wbxText("SyncKey", "5")
				.wbxStart("Options").wbxStart("BodyPreference").wbxText("Type", "1").wbxEnd("BodyPreference")
				.wbxEnd("Options").wbxTag("GetChanges").wbxEnd("Collection").wbxEnd().wbxEnd();
		s.endDocument();
		assertEquals("[<Sync, <Collections, <Collection, <SyncKey, 5, >SyncKey, <Options, <BodyPreference, <Type, 1, >Type, "
				+ ">BodyPreference, >Options, <GetChanges, >GetChanges, >Collection, >Collections, >Sync]",
				decode(out.toByteArray(), null, null).toString());
	}

	@Test
	public void textAndOpaqueDataCanBeStreamedToAnOutput() throws Exception {
		// Data with inline text, then Data as opaque bytes (AirSyncBase page 17, token 0x0B)
		ByteArrayOutputStream wb = new ByteArrayOutputStream();
		wb.write(new byte[] { 3, 1, 106, 0, 0, 17, 0x4B, 3, 'a', 'b', 0, 1, 0x4B, (byte) 0xC3, 2, 'c', 'd', 1 });
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// With the sink set, both the inline and the opaque content land in the sink as "abcd",
		// and the events keep only empty text.
		List<String> events = decode(wb.toByteArray(), sink, "Data");
		assertEquals("abcd", sink.toString("UTF-8"));
		assertEquals("[<Data, , >Data, <Data, , >Data]", events.toString());
		// Without a sink, the same bytes give "ab" and "cd" as ordinary text events.
		assertEquals("[<Data, ab, >Data, <Data, cd, >Data]", decode(wb.toByteArray(), null, null).toString());
	}
}
