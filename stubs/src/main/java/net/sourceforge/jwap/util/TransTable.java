/*
 * Stands in for jWAP's net.sourceforge.jwap.util.TransTable (WAP WSP decoding library, not served
 * by Maven): a table of header field codes and names, read from a properties resource whose lines
 * are "<code>=<Field-Name>" (code in decimal or 0x hex).
 */
package net.sourceforge.jwap.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class TransTable {
	private final Map<Integer, String> names = new HashMap<Integer, String>();
	private final Map<String, Integer> codes = new HashMap<String, Integer>();

	/** A table of the names in order of their codes, from 0. */
	public TransTable(String[] namesByCode) {
		for (int i = 0; i < namesByCode.length; i++) {
			put(i, namesByCode[i]);
		}
	}

	private TransTable() {
	}

	private void put(int code, String name) {
		names.put(code, name);
		String key = name.toLowerCase();
		if (!codes.containsKey(key)) {
			codes.put(key, code);
		}
	}

	/** Loads the table of the given classpath resource. */
	public static TransTable getTable(String resource) throws IOException {
		InputStream in = TransTable.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("no code table " + resource);
		}
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		TransTable t = new TransTable();
		for (String key : p.stringPropertyNames()) {
			String k = key.trim();
			int code = k.toLowerCase().startsWith("0x") ? Integer.parseInt(k.substring(2), 16) : Integer.parseInt(k);
			t.put(code, p.getProperty(key).trim());
		}
		return t;
	}

	/** The name of a code, or null. */
	public String getName(int code) {
		return names.get(code);
	}

	/** The code of a name (any letter case), or -1. */
	public int getCode(String name) {
		Integer code = name == null ? null : codes.get(name.toLowerCase());
		return code == null ? -1 : code;
	}
}
