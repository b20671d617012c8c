package com.belraria.oasis.activerecord;

import org.json.JSONObject;

/** A row read from the database: a whole record or a slice of its fields. */
public interface ActiveRow {
	long getId();

	JSONObject toJSONObject();

	/**
	 * By field name; a slice holds only its selected fields.
	 */
	Object getProperty(String name);

	void setProperty(String name, Object value);

	/** A row holding only the selected fields. */
	interface Slice extends ActiveRow {
	}
}
