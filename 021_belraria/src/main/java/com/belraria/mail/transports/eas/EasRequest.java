package com.belraria.mail.transports.eas;

import com.belraria.mail.eas.WbxmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds one WBXML request body. The tag tables of EasParserUtilities.initSerializer are
 * loaded, and the given code page after them, so its names win. push opens an element that
 * stays open until toByteArray, which closes every open element and ends the document.
 */
public class EasRequest {
	private final WbxmlSerializer serializer = new WbxmlSerializer();
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final Deque<String> pushed = new ArrayDeque<String>();

	public EasRequest() throws IOException {
		// -1 loads no extra code page.
		this(-1);
	}

	public EasRequest(int page) throws IOException {
		EasParserUtilities.initSerializer(serializer);
		if (page >= 0)
			EasParserUtilities.addTagTableS(serializer, page);
		serializer.setOutput(out, null);
		// Boolean.TRUE is the standalone flag of the document declaration.
		serializer.startDocument("UTF-8", Boolean.TRUE);
	}

	public EasRequest start(String tag) throws IOException {
		serializer.wbxStart(tag);
		return this;
	}

	public EasRequest end(String tag) throws IOException {
		serializer.wbxEnd(tag);
		return this;
	}

	public EasRequest text(String tag, String value) throws IOException {
		serializer.wbxText(tag, value);
		return this;
	}

	public EasRequest push(String tag) throws IOException {
		serializer.wbxStart(tag);
		pushed.push(tag);
		return this;
	}

	public byte[] toByteArray() throws IOException {
		// Pushed elements close innermost first. Elements opened with start must be ended by the
		// caller before this.
		while (!pushed.isEmpty())
			serializer.wbxEnd(pushed.pop());
		// The document is ended here, so nothing can be added after this call.
		serializer.endDocument();
		return out.toByteArray();
	}
}
