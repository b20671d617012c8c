package com.belraria.mail.eas;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;
import com.belraria.pim.PhoneNumber;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Maps a contact's phone numbers to and from the EAS phone fields. Labels: 0 home, 1 work,
 * 2 other, 3 mobile, 4 pager, 5 home fax, 6 work fax. Each EAS field holds one number, so a
 * label has a list of fields that are filled in order; a number left without a free field is
 * not serialized.
 */
public class EasPhoneNumberMap {
	/**
	 * Indexed by label; within a row the fields are filled left to right, so a second work number
	 * goes to Business2TelephoneNumber and a third is not serialized.
	 */
	private static final String[][] FIELDS_BY_LABEL = {
		{ "HomeTelephoneNumber", "Home2TelephoneNumber" },
		{ "BusinessTelephoneNumber", "Business2TelephoneNumber" },
		{ "CarTelephoneNumber", "RadioTelephoneNumber", "AssistantTelephoneNumber" },
		{ "MobileTelephoneNumber" },
		{ "PagerNumber" },
		{ "HomeFaxNumber" },
		{ "BusinessFaxNumber" },
	};

	private final Contact contact;
	/**
	 * Fields already written; they stay taken for the life of this map, so one map serves one
	 * contact's serialization.
	 */
	private final Set<String> used = new HashSet<String>();

	public EasPhoneNumberMap(Contact contact) {
		this.contact = contact;
	}

	static int labelForField(String field) {
		for (int label = 0; label < FIELDS_BY_LABEL.length; label++) {
			for (String f : FIELDS_BY_LABEL[label]) {
				if (f.equals(field))
					return label;
			}
		}
		// A field name not in the table is stored as label 2 (other).
		return 2;
	}

	/** Adds the number the server sent in field tag to the contact, in the batch. */
	public void addPhoneNumber(String tag, String value, Batch b) throws ActiveRecordException {
		// An absent or empty value adds no number.
		if (value == null || value.length() == 0)
			return;
		PhoneNumber number = new PhoneNumber();
		number.setValue(value);
		number.setLabel(labelForField(tag));
		contact.getContactPoints().push(b, number);
	}

	/** Writes the number in the first free field of its label; false when none is free. */
	public boolean serializePhoneNumber(PhoneNumber number, WbxmlSerializer s) throws IOException {
		int label = number.getLabel();
		// Labels outside 0..6 are written as other.
		if (label < 0 || label >= FIELDS_BY_LABEL.length)
			label = 2;
		for (String field : FIELDS_BY_LABEL[label]) {
			if (used.add(field)) {
				s.wbxText(field, number.getValue());
				return true;
			}
		}
		return false;
	}
}
