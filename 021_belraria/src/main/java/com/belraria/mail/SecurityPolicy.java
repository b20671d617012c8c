package com.belraria.mail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * A device security policy from an EAS server, as sent to systemmanager/setSecurityPolicy:
 * {"id": <policy group>, "policy": {<EASProvisionDoc setting>: <value>, ...}}. Numbers and 0/1
 * flags are sent as numbers.
 */
public class SecurityPolicy implements JSONString {
	private final String id;
	/**
	 * Putting the same name again replaces its value.
	 */
	private final Map<String, String> settings = new LinkedHashMap<String, String>();

	public SecurityPolicy(String id) {
		this.id = id;
	}

	public void put(String name, String value) {
		settings.put(name, value);
	}

	public String getId() {
		return id;
	}

	public String toJSONString() {
		JSONObject policy = new JSONObject();
		JSONObject result = new JSONObject();
		try {
			for (Map.Entry<String, String> e : settings.entrySet()) {
				String v = e.getValue();
				// One to nine digits with an optional minus always fits an int, so parseInt cannot
				// overflow: "4" gives 4, "0012" gives 12, and "1234567890" stays text.
				if (v.matches("-?\\d{1,9}"))
					policy.put(e.getKey(), Integer.parseInt(v));
				else
					policy.put(e.getKey(), v);
			}
			result.put("id", id);
			result.put("policy", policy);
		} catch (JSONException e) {
			// only plain values are put
		}
		return result.toString();
	}
}
