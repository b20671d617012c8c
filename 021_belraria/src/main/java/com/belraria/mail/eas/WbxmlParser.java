package com.belraria.mail.eas;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The kxml2 WBXML parser with two additions the EAS code relies on: opaque data is reported as
 * text, and with setOutput the text of the following elements is written to that stream instead
 * of being returned (getText then gives ""), so large bodies are not held in memory.
 */
public class WbxmlParser extends org.kxml2.wap.WbxmlParser {
	private OutputStream output;
	private String text;
	private int event = -1;

	public void setOutput(OutputStream output) {
		this.output = output;
	}

	@Override
	public int next() throws XmlPullParserException, IOException {
		// Cleared first, so getText falls back to the base parser unless this call sets it.
		text = null;
		while (true) {
			int ev = super.nextToken();
			if (ev == WAP_EXTENSION) {
				Object data = getWapExtensionData();
				// Extensions without byte data are skipped and the next token is read.
				if (!(data instanceof byte[]))
					continue;
				byte[] bytes = (byte[]) data;
				if (output != null) {
					output.write(bytes);
					text = "";
				} else {
					// Opaque data is decoded as UTF-8.
					text = new String(bytes, "UTF-8");
				}
				ev = TEXT;
			} else if (ev == TEXT) {
				if (output != null) {
					output.write(super.getText().getBytes("UTF-8"));
					text = "";
				}
			} else if (ev != START_TAG && ev != END_TAG && ev != END_DOCUMENT && ev != START_DOCUMENT) {
				continue;
			}
			event = ev;
			return ev;
		}
	}

	@Override
	public int getEventType() throws XmlPullParserException {
		// Reports the rewritten type (TEXT for opaque data); before the first next() the base
		// parser's value is used.
		return event == -1 ? super.getEventType() : event;
	}

	@Override
	public String getText() {
		return text != null ? text : super.getText();
	}
}
