package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.Location;
import com.belraria.pim.PhoneNumber;

import org.json.JSONObject;

/**
 * Tells when two associates of a person's contacts (phone numbers, e-mail and IM addresses,
 * addresses, urls, custom fields) are the same entry, and which copy to keep: getHash is equal
 * for duplicates, getRating is higher for the copy that says more.
 */
public class ContactsAssociateHasher {

	private ContactsAssociateHasher() {
	}

	/** The class and the entry's value, normalised: digits of a phone number, lower case otherwise. */
	public static String getHash(ActiveRecordBase assoc) {
		// The simple class name as prefix keeps, say, a url and a custom field with the same text
		// apart.
		StringBuilder sb = new StringBuilder(assoc.getClass().getSimpleName()).append(':');
		if (assoc instanceof PhoneNumber) {
			String value = ((PhoneNumber) assoc).getValue();
			if (value != null) {
				for (int i = 0; i < value.length(); i++) {
					char c = value.charAt(i);
					// Only digits and a leading '+' count: "+1 (555) 010-9999" gives
					// "PhoneNumber:+15550109999", and "555-0109" and "555 0109" hash alike.
					if (Character.isDigit(c) || (c == '+' && i == 0)) {
						sb.append(c);
					}
				}
			}
		} else if (assoc instanceof ContactPoint) {
			ContactPoint cp = (ContactPoint) assoc;
			sb.append(normal(cp.getValue()));
			// The service name is added only when set, so the same value with and without a
			// service are different entries.
			if (cp.getServiceName() != null) {
				sb.append('@').append(normal(cp.getServiceName()));
			}
		} else if (assoc instanceof Location) {
			Location l = (Location) assoc;
			// A missing freeform address adds nothing. The '|' separators keep each field at its
			// position when some are empty.
			String freeform = assoc.toJSONObject().optString("freeformAddress", "");
			sb.append(normal(freeform)).append('|').append(normal(l.getStreetAddress())).append('|').append(normal(l.getCity()))
					.append('|').append(normal(l.getState())).append('|').append(normal(l.getZipCode())).append('|').append(normal(l.getCountry()));
		} else if (assoc instanceof ContactUrl) {
			sb.append(normal(((ContactUrl) assoc).getUrl()));
		} else if (assoc instanceof CustomContactField) {
			CustomContactField f = (CustomContactField) assoc;
			sb.append(normal(f.getName())).append('=').append(normal(f.getValue()));
		} else {
			// Other types hash by id, so two of them never merge unless they are the same record.
			sb.append(assoc.getId());
		}
		return sb.toString();
	}

	/** One point for each filled-in field, two more for a VIP entry. */
	public static int getRating(ActiveRecordBase assoc) {
		JSONObject json = assoc.toJSONObject();
		int rating = 0;
		for (java.util.Iterator<?> i = json.keys(); i.hasNext();) {
			String key = (String) i.next();
			Object value = json.opt(key);
			// id, null, empty, false and "0" do not count. {id:5, value:"555", label:0,
			// isVIPField:true} rates 1 + 1 + 2 = 4.
			if (key.equals("id") || value == null || value == JSONObject.NULL || value.toString().length() == 0
					|| Boolean.FALSE.equals(value) || "0".equals(value.toString())) {
				continue;
			}
			rating++;
		}
		if (json.optBoolean("isVIPField")) {
			rating += 2;
		}
		return rating;
	}

	private static String normal(String s) {
		// toLowerCase uses the default locale.
		return (s == null) ? "" : s.trim().toLowerCase();
	}
}
