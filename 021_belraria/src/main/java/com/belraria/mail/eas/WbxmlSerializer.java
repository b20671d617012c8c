package com.belraria.mail.eas;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The kxml2 WBXML serializer with name-based, chainable calls: wbxStart opens an element,
 * wbxEnd closes the last one opened, wbxText writes an element holding text and wbxTag an empty
 * element.
 */
public class WbxmlSerializer extends org.kxml2.wap.WbxmlSerializer {
	/**
	 * Names of open elements, innermost on top; every wbxStart needs exactly one wbxEnd.
	 */
	private final Deque<String> open = new ArrayDeque<String>();

	public WbxmlSerializer wbxStart(String tag) throws IOException {
		startTag("", tag);
		open.push(tag);
		return this;
	}

	public WbxmlSerializer wbxEnd() throws IOException {
		// With no element open, pop throws NoSuchElementException.
		endTag("", open.pop());
		return this;
	}

	public WbxmlSerializer wbxEnd(String tag) throws IOException {
		String top = open.pop();
		// A mismatched name throws IOException instead of closing a different element.
		if (!top.equals(tag))
			throw new IOException("wbxEnd(" + tag + ") while " + top + " is open");
		endTag("", tag);
		return this;
	}

	public WbxmlSerializer wbxText(String tag, String value) throws IOException {
		startTag("", tag);
		// A null value writes an empty element.
		if (value != null)
			text(value);
		endTag("", tag);
		return this;
	}

	public WbxmlSerializer wbxTag(String tag) throws IOException {
		startTag("", tag);
		endTag("", tag);
		return this;
	}
}
