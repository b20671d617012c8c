package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges what the contacts (profiles) of one person hold into one view: their associates without
 * duplicates, and the single-valued fields (nickname, spouse, birthday, anniversary) as the list
 * of their distinct values.
 */
public class ContactDeDupingUtils {

	private final Map<String, Method> pickBestAccessors = new LinkedHashMap<String, Method>();

	public ContactDeDupingUtils() {
		// This order is the order getPickBestAccessors returns, since the map keeps insertion
		// order.
		for (String attr : new String[] { "nickname", "spouse", "birthday", "anniversary" }) {
			try {
				// "nickname" becomes getNickname. A missing getter fails the constructor rather
				// than a later lookup.
				pickBestAccessors.put(attr, Contact.class.getMethod("get" + Character.toUpperCase(attr.charAt(0)) + attr.substring(1)));
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The attribute name and the Contact getter of each single-valued field. */
	public Set<Map.Entry<String, Method>> getPickBestAccessors() {
		return pickBestAccessors.entrySet();
	}

	/**
	 * The associates of clazz of all the profiles, in profile order, one per duplicate group (see
	 * ContactsAssociateHasher): the copy with the higher rating wins. vipOnly keeps VIP entries only.
	 */
	public static <T extends ActiveRecordBase> Collection<T> collectAssociates(List<Contact> profiles, Class<T> clazz,
			Relationship<Contact> relationship, boolean vipOnly) throws ActiveRecordException {
		// A LinkedHashMap keeps each hash at the place it was first seen, even when a later copy
		// replaces it.
		Map<String, T> collapsed = new LinkedHashMap<String, T>();
		for (Contact profile : profiles) {
			List<T> associates = ActiveRecord.find(Sql.all(clazz).where(Sql.whereIs(relationship, profile.getId())));
			for (T assoc : associates) {
				// An entry with no isVIPField counts as not VIP.
				if (vipOnly && !assoc.toJSONObject().optBoolean("isVIPField")) {
					continue;
				}
				String hash = ContactsAssociateHasher.getHash(assoc);
				T existing = collapsed.get(hash);
				// Strictly greater: on equal ratings the copy from the earlier profile stays.
				if (existing == null || ContactsAssociateHasher.getRating(assoc) > ContactsAssociateHasher.getRating(existing)) {
					collapsed.put(hash, assoc);
				}
			}
		}
		return collapsed.values();
	}

	/** The distinct non-empty values the accessor gives for the profiles, in profile order. */
	public static List<String> collectStrings(List<Contact> profiles, Method accessor)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		List<String> results = new ArrayList<String>();
		for (Contact profile : profiles) {
			Object value = accessor.invoke(profile);
			String s = (value == null) ? null : value.toString().trim();
			// Values are compared after trimming and with case kept, so "Bob" and "bob" are both
			// listed.
			if (s != null && s.length() > 0 && !results.contains(s)) {
				results.add(s);
			}
		}
		return results;
	}
}
