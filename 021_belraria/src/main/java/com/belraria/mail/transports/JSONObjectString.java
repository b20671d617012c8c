package com.belraria.mail.transports;

import org.json.JSONObject;
import org.json.JSONString;

/** A JSONObject carried as a message payload; its JSON text is the object's text. */
public class JSONObjectString implements JSONString {
	private final JSONObject object;

	public JSONObjectString(JSONObject object) {
		this.object = object;
	}

	public JSONObject getObject() {
		return object;
	}

	/**
	 * JSON writers insert this text as it is, so the object is written as an object, not as a
	 * quoted string.
	 */
	public String toJSONString() {
		return object.toString();
	}
}
