/*
 * Reads XML configuration into the registry's table. The parse method scans the fixed
 * configuration directory for files ending in xml and sends each one through parseFromStream,
 * which external streams also use. For each interface element, the class attribute becomes the key
 * and its list is created if needed. One entry is then appended for each implementation element
 * that has a class attribute, with its json attribute parsed as data. Because the parser holds the
 * registry's own table, entries appear in the registry as soon as they are parsed.
 */
package com.belraria.interfaceregistry;

import com.belraria.parser.DOMUtils;
import com.belraria.parser.Element;
import com.belraria.parser.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class InterfaceRegistryParser {
	private final static String CONFIG_DIR = "/etc/com.belraria.interfaceregistry";

	private Hashtable<String, List<InterfaceImplementation>> registry;

	private static final  String INTERFACE = "interface";
	private static final String IMPLEMENTATION = "implementation";
	private static final String CLASS = "class";
	private static final String JSON = "json";
	
	InterfaceRegistryParser(InterfaceRegistry interfaceRegistry) {
		registry = interfaceRegistry.registry;
	}

	void parse() {
		File configDir = new File(CONFIG_DIR);
		// listFiles returns null when the directory is missing or unreadable, which leaves the
		// registry empty.
		File[] files = configDir.listFiles();
		
		if (files == null) {
			return;
		}
		
		for (File config : files) {
			// Matches any path ending in xml, with or without a dot, case-sensitively.
			if (config.isFile() && config.getAbsolutePath().endsWith("xml")) {
				parseConfigFile(config);
			}
		}
	}

	void parseConfigFile(File f) {
		if (f == null) {
			return;
		}

		try {
			parseFromStream(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	void parseFromStream(InputStream stream) {
		if (stream == null) {
			return;
		}
		
		try {
			Element root = DOMUtils.parseFromStream(stream, null);
			List<Element> interfaces = DOMUtils.getElementsByTagName(root, INTERFACE);
			for (Element e : interfaces) {
				String interfaceClass = DOMUtils.getAttribute(e, CLASS);
				if (interfaceClass == null) {
					// Stops the whole stream at the first interface without a class attribute, so
					// interfaces after it are not registered.
					return;
				}

				List<InterfaceImplementation> implementationList = registry.get(interfaceClass);
				if (implementationList == null) {
					implementationList = new ArrayList<InterfaceImplementation>();
					registry.put(interfaceClass, implementationList);
				}

				List<Element> implementations = DOMUtils.getElementsByTagName(e, IMPLEMENTATION);
				for (Element imple : implementations) {
					String implementationClass = DOMUtils.getAttribute(imple, CLASS);
					String json = DOMUtils.getAttribute(imple, JSON);
					JSONObject jsonData = getJSONObjectFromString(json);

					if (implementationClass != null) {
						implementationList.add(new InterfaceImplementation(implementationClass, jsonData));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Malformed JSON is swallowed and yields null, the same as a missing attribute, so the entry
	 * is still registered without data.
	 */
	private JSONObject getJSONObjectFromString(String jsonString) {
		JSONObject obj = null;
		if (jsonString != null) {
			try {
				obj = new JSONObject(jsonString);
			} catch (JSONException e) {
			}
		}

		return obj;
	}
}
