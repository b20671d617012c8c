/*
 * Writes one vCard per person, built from all of that person's contacts. writePerson loads the
 * contacts with the primary one first. Name, organisation, nickname and birthday come from the
 * first contact that has them. Phones, e-mails, addresses and urls are merged across contacts by
 * ContactDeDupingUtils.collectAssociates, and notes are joined. Each property goes through line(),
 * which formats its types for the chosen version; join and escape build the value text. export and
 * exportAll each wrap the stream in a writer, flush it at the end and leave the stream open for
 * the caller.
 */
package com.belraria.contacts;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.PhoneNumberFormatter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Writes persons as vCards (2.1 or 3.0): one card per person, merged from its contacts as the
 * details view merges them. strip writes phone numbers without their formatting (digits only).
 */
public class PalmVCardExporter {

	public enum VCardVersion {
		TwoPointOne("2.1"), Three("3.0");

		final String text;

		VCardVersion(String text) {
			this.text = text;
		}
	}

	public enum Charset {
		UTF8("UTF-8");

		final String javaName;

		Charset(String javaName) {
			this.javaName = javaName;
		}
	}

	private final VCardVersion version;
	private final Charset charset;

	public PalmVCardExporter(VCardVersion version, Charset charset) throws UnsupportedEncodingException {
		this.version = version;
		this.charset = charset;
		// Charset.forName throws for an unknown charset name, so a charset the platform lacks
		// fails here rather than during the first export.
		java.nio.charset.Charset.forName(charset.javaName);
	}

	/** The card of one person. */
	public void export(String personId, OutputStream out, boolean strip) throws ActiveRecordException, IOException {
		Writer w = new OutputStreamWriter(out, charset.javaName);
		// The id string is converted to a long before the lookup; an unknown id throws instead of
		// writing an empty card.
		Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(personId));
		if (p == null) {
			throw new IOException("no person with id " + personId);
		}
		writePerson(w, p, strip);
		// The OutputStreamWriter buffers, so without this flush the card may not reach the stream;
		// the stream itself is not closed.
		w.flush();
	}

	/** The cards of all persons. */
	public void exportAll(OutputStream out, boolean strip) throws ActiveRecordException, IOException {
		Writer w = new OutputStreamWriter(out, charset.javaName);
		// A person with no contacts writes nothing, because writePerson returns before BEGIN.
		for (Person p : ActiveRecord.findAll(Person.class)) {
			writePerson(w, p, strip);
		}
		w.flush();
	}

	private void writePerson(Writer w, Person p, boolean strip) throws ActiveRecordException, IOException {
		// The "isPrimary DESC" ordering puts the primary contact first, and N, the FN fallback and
		// every first-found field depend on that order.
		List<Contact> profiles = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, p.getId()))
				.orderBy("isPrimary DESC"));
		if (profiles.isEmpty()) {
			return;
		}
		Contact primary = profiles.get(0);
		line(w, "BEGIN", null, "VCARD");
		line(w, "VERSION", null, version.text);
		// The N components are in the order last;first;middle;prefix;suffix. join escapes each
		// one, so a semicolon inside a name cannot shift the components.
		line(w, "N", null, join(primary.getLastName(), primary.getFirstName(), primary.getMiddleName(), primary.getPrefix(), primary.getSuffix()));
		String fn = p.getDisplayText();
		if (fn == null || fn.length() == 0) {
			fn = primary.generateFullName();
		}
		line(w, "FN", null, escape(fn));
		// ORG and TITLE come together from the first contact that has either of them. If contact 1
		// has only a title, contact 2's company is never written.
		for (Contact c : profiles) {
			if (notEmpty(c.getCompanyName()) || notEmpty(c.getJobTitle())) {
				if (notEmpty(c.getCompanyName())) {
					line(w, "ORG", null, escape(c.getCompanyName()));
				}
				if (notEmpty(c.getJobTitle())) {
					line(w, "TITLE", null, escape(c.getJobTitle()));
				}
				break;
			}
		}
		for (Contact c : profiles) {
			if (notEmpty(c.getNickname())) {
				line(w, "NICKNAME", null, escape(c.getNickname()));
				break;
			}
		}
		for (Contact c : profiles) {
			LocalDate birthday = c.getBirthday();
			if (birthday != null) {
				line(w, "BDAY", null, birthday.toString());
				break;
			}
		}

		// Copies of one entry across contacts collapse to the copy with the higher rating, so a
		// number stored in two contacts is written once.
		Collection<PhoneNumber> phones = ContactDeDupingUtils.collectAssociates(profiles, PhoneNumber.class, ContactPoint.contactRelationship, false);
		for (PhoneNumber ph : phones) {
			String value = strip ? PhoneNumberFormatter.unformat(ph.getValue()) : ph.getValue();
			line(w, "TEL", phoneTypes(ph.getLabel()), escape(value));
		}
		Collection<EmailAddress> emails = ContactDeDupingUtils.collectAssociates(profiles, EmailAddress.class, ContactPoint.contactRelationship, false);
		for (EmailAddress e : emails) {
			line(w, "EMAIL", placeTypes("INTERNET", e.getLabel()), escape(e.getValue()));
		}
		Collection<Location> addresses = ContactDeDupingUtils.collectAssociates(profiles, Location.class, Location.contactRelationship, false);
		for (Location a : addresses) {
			String street = a.getStreetAddress();
			// An address with no street falls back to its freeform text in the street slot.
			if (!notEmpty(street)) {
				street = a.toJSONObject().optString("freeformAddress", "");
			}
			// The seven ADR components are PO box, extended, street, city, region, postal code and
			// country; the first two are always empty.
			line(w, "ADR", placeTypes(null, a.getType()), join("", "", street, a.getCity(), a.getState(), a.getZipCode(), a.getCountry()));
		}
		Collection<ContactUrl> urls = ContactDeDupingUtils.collectAssociates(profiles, ContactUrl.class, ContactUrl.contactRelationship, false);
		for (ContactUrl u : urls) {
			// The URL value is written as is, without escaping.
			line(w, "URL", null, u.getUrl());
		}
		StringBuilder notes = new StringBuilder();
		for (Contact c : profiles) {
			if (notEmpty(c.getNotes())) {
				// The notes of several contacts are separated by a newline, which escape writes as
				// \n.
				if (notes.length() > 0) {
					notes.append('\n');
				}
				notes.append(c.getNotes());
			}
		}
		if (notes.length() > 0) {
			line(w, "NOTE", null, escape(notes.toString()));
		}
		line(w, "END", null, "VCARD");
	}

	/** Phone labels: 0 home, 1 work, 2 other, 3 mobile, 4 pager, 5 home fax, 6 work fax, 7 main. */
	private static String[] phoneTypes(int label) {
		// Label 2 (other) and any unknown label fall to the default, plain VOICE.
		switch (label) {
		case 0: return new String[] { "HOME", "VOICE" };
		case 1: return new String[] { "WORK", "VOICE" };
		case 3: return new String[] { "CELL" };
		case 4: return new String[] { "PAGER" };
		case 5: return new String[] { "HOME", "FAX" };
		case 6: return new String[] { "WORK", "FAX" };
		case 7: return new String[] { "VOICE", "PREF" };
		default: return new String[] { "VOICE" };
		}
	}

	/** Labels 0 home, 1 work, 2 other. */
	private static String[] placeTypes(String kind, int label) {
		// Label 2 and other values give no place. An ADR with label 2 then gets no types, and an
		// EMAIL gets INTERNET only.
		String place = (label == 0) ? "HOME" : (label == 1) ? "WORK" : null;
		if (kind == null) {
			return (place == null) ? null : new String[] { place };
		}
		return (place == null) ? new String[] { kind } : new String[] { kind, place };
	}

	/** "NAME;TYPE=A,B:value" (3.0) or "NAME;A;B:value" (2.1); 2.1 names the charset of non-ASCII text. */
	private void line(Writer w, String name, String[] types, String value) throws IOException {
		StringBuilder sb = new StringBuilder(name);
		if (types != null && types.length > 0) {
			// For example, with types {INTERNET, WORK} version 3.0 writes
			// "EMAIL;TYPE=INTERNET,WORK:" and version 2.1 writes "EMAIL;INTERNET;WORK:".
			if (version == VCardVersion.Three) {
				sb.append(";TYPE=");
				for (int i = 0; i < types.length; i++) {
					sb.append(i > 0 ? "," : "").append(types[i]);
				}
			} else {
				for (String t : types) {
					sb.append(';').append(t);
				}
			}
		}
		if (value == null) {
			value = "";
		}
		// The CHARSET parameter follows the types and comes before the colon; it is added only
		// when some character is above 127.
		if (version == VCardVersion.TwoPointOne && !isAscii(value)) {
			sb.append(";CHARSET=").append(charset.javaName);
		}
		// Each property ends in CRLF, and long lines are not folded.
		sb.append(':').append(value).append("\r\n");
		w.write(sb.toString());
	}

	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(escape(parts[i]));
		}
		return sb.toString();
	}

	/** Backslash, comma, semicolon and line breaks escaped as vCard text wants them. */
	static String escape(String s) {
		if (s == null) {
			return "";
		}
		// Backslashes are doubled first so the escapes added afterwards are not escaped again.
		// CRLF is replaced before a lone LF, so each line break becomes one \n.
		return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	private static boolean isAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	private static boolean notEmpty(String s) {
		return s != null && s.trim().length() > 0;
	}
}
