package com.belraria.contacts;

import com.belraria.accounts.Account;
import com.belraria.accounts.SingletonAccount;
import com.belraria.dataimport.importer.MimeDirInfo;
import com.belraria.dataimport.importer.PIMItem;
import com.belraria.dataimport.importer.VCard;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.pim.Contact;
import com.belraria.pimsync.services.BaseContactSyncService;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads vCard files (2.1 and 3.0), one card at a time. ActiveRecord makes each card a contact of
 * the local account (written through the dataimport VCard parser and linked to a person), JSON
 * gives each card as a contact JSON object in the form save takes.
 */
public class PalmVCardImporter {

	public enum ImporterType {
		ActiveRecord, JSON
	}

	private final ImporterType type;

	public PalmVCardImporter() {
		this(ImporterType.ActiveRecord);
	}

	public PalmVCardImporter(ImporterType type) {
		this.type = type;
	}

	/** A "file://" URL becomes its path. */
	public static String cleanFilePath(String path) {
		if (path != null && path.startsWith("file://")) {
			return path.substring("file://".length());
		}
		return path;
	}

	/** The number of cards in the file, or -1 when it cannot be read. */
	public int countContacts(String path) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(cleanFilePath(path)), "UTF8"));
			int count = 0;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				// Counts BEGIN lines, ignoring case and surrounding blanks; a card without END
				// still counts.
				if (line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
					count++;
				}
			}
			return count;
		} catch (IOException e) {
			// -1 keeps an unreadable file apart from an empty one (0).
			return -1;
		} finally {
			close(in);
		}
	}

	/**
	 * The next card of the file: a saved Contact (ActiveRecord) or a JSONObject (JSON); null at
	 * the end. The two readers read the same file as UTF-8 and as ISO-8859-1, and are kept at the
	 * same line; a card that says CHARSET=ISO-8859-1, or is no valid UTF-8, is taken from the latter.
	 */
	public Object readContact(BufferedReader reader, BufferedReader readerISO) throws IOException, ActiveRecordException, JSONException {
		StringBuilder card = null;
		StringBuilder cardISO = null;
		boolean iso = false;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// One line of readerISO for each line of reader, including skipped lines before BEGIN,
			// keeps the two at the same place. Without readerISO both texts are the UTF-8 one.
			String lineISO = (readerISO == null) ? line : readerISO.readLine();
			if (card == null) {
				if (line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
					card = new StringBuilder();
					cardISO = new StringBuilder();
				} else {
					continue;
				}
			}
			card.append(line).append('\n');
			cardISO.append(lineISO).append('\n');
			// The UTF-8 decoder puts U+FFFD in place of malformed bytes, so its presence marks
			// text that is no valid UTF-8.
			if (line.toUpperCase().contains("CHARSET=ISO-8859-1") || line.indexOf('\uFFFD') >= 0) {
				// Once set, this stays for the rest of the card; it starts false again on the next
				// call.
				iso = (lineISO != null);
			}
			// A card with no END line is dropped, and null is returned at the end of the file.
			if (line.trim().equalsIgnoreCase("END:VCARD")) {
				String text = iso ? cardISO.toString() : card.toString();
				return (type == ImporterType.JSON) ? toJSON(text) : toContact(text);
			}
		}
		return null;
	}

	/** All cards of the file as {"list":[contact, ...]}, or null when it cannot be read. */
	public JSONObject convertVCardToJSON(String path) {
		BufferedReader reader = null;
		BufferedReader readerISO = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cleanFilePath(path)), "UTF8"));
			readerISO = new BufferedReader(new InputStreamReader(new FileInputStream(cleanFilePath(path)), "ISO-8859-1"));
			// Always reads through a JSON importer, so converting never saves contacts, whatever
			// this importer's type.
			PalmVCardImporter jsonImporter = (type == ImporterType.JSON) ? this : new PalmVCardImporter(ImporterType.JSON);
			JSONObject result = new JSONObject();
			// Put first, so a file without cards gives {"list":[]}.
			result.put("list", new org.json.JSONArray());
			for (Object o = jsonImporter.readContact(reader, readerISO); o != null; o = jsonImporter.readContact(reader, readerISO)) {
				result.append("list", o);
			}
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			close(reader);
			close(readerISO);
		}
	}

	/** Saves the card as a contact of the local account, linked to a person. */
	private Contact toContact(String text) throws ActiveRecordException {
		Account local = SingletonAccount.get("CONTACTS", "local");
		Batch b = new Batch();
		Contact c = new Contact();
		// Tied to the local account before the card's fields are written and saved.
		BaseContactSyncService.associate(b, local, c);
		VCard card = new VCard(new StringReader(text));
		card.saveToContact(b, c, true);
		b.execute();
		c.saveAndAutoLink();
		return c;
	}

	/** The card's fields under the names of the contact JSON (see ContactsService.save). */
	static JSONObject toJSON(String text) throws JSONException {
		JSONObject contact = new JSONObject();
		// CRLF is made LF and folded lines are joined before splitting, so each entry in lines is
		// one whole property.
		String[] lines = PIMItem.unfold(text.replace("\r\n", "\n")).split("\n");
		for (String l : lines) {
			if (l.trim().length() == 0) {
				continue;
			}
			MimeDirInfo line = new MimeDirInfo(l);
			String name = line.getName().toUpperCase();
			// A group prefix is dropped: "item1.TEL" becomes "TEL".
			int dot = name.indexOf('.');
			if (dot >= 0) {
				name = name.substring(dot + 1);
			}
			List<String> types = line.getTypes();
			if (name.equals("N")) {
				put(contact, "lastName", line.getValue(0));
				put(contact, "firstName", line.getValue(1));
				put(contact, "middleName", line.getValue(2));
				put(contact, "prefix", line.getValue(3));
				put(contact, "suffix", line.getValue(4));
			} else if (name.equals("FN")) {
				// FN is kept only when no first or last name has been read by then, so an FN line
				// before N stores both.
				if (!contact.has("firstName") && !contact.has("lastName")) {
					put(contact, "displayText", line.getValue());
				}
			} else if (name.equals("ORG")) {
				// put replaces, so for single fields a later line overwrites an earlier one.
				put(contact, "companyName", line.getValue());
			} else if (name.equals("TITLE")) {
				put(contact, "jobTitle", line.getValue());
			} else if (name.equals("NICKNAME")) {
				put(contact, "nickname", line.getValue());
			} else if (name.equals("NOTE")) {
				put(contact, "notes", line.getValue());
			} else if (name.equals("BDAY")) {
				put(contact, "birthday", line.getValue());
			} else if (name.equals("TEL")) {
				// append makes the array on first use, so a card with no TEL has no phoneNumbers
				// key.
				contact.append("phoneNumbers", new JSONObject().put("value", line.getValue()).put("label", phoneLabel(types)));
			} else if (name.equals("EMAIL")) {
				contact.append("emailAddresses", new JSONObject().put("value", line.getValue()).put("label", placeLabel(types)));
			} else if (name.equals("ADR")) {
				JSONObject adr = new JSONObject();
				// ADR parts 0 (PO box) and 1 (extended address) are not read.
				put(adr, "streetAddress", line.getValue(2));
				put(adr, "city", line.getValue(3));
				put(adr, "state", line.getValue(4));
				put(adr, "zipCode", line.getValue(5));
				put(adr, "country", line.getValue(6));
				adr.put("label", placeLabel(types));
				contact.append("addresses", adr);
			} else if (name.equals("URL")) {
				contact.append("urls", new JSONObject().put("url", line.getValue()));
			}
		}
		return contact;
	}

	/** Phone labels: 0 home, 1 work, 2 other, 3 mobile, 4 pager, 5 home fax, 6 work fax. */
	static int phoneLabel(List<String> types) {
		// CELL or PCS wins over PAGER, which wins over HOME and WORK. Fax without a place is work
		// fax: HOME,FAX gives 5, FAX alone 6. Label 7 never comes out of an import.
		boolean fax = types.contains("FAX");
		if (types.contains("CELL") || types.contains("PCS")) {
			return 3;
		}
		if (types.contains("PAGER")) {
			return 4;
		}
		if (types.contains("HOME")) {
			return fax ? 5 : 0;
		}
		if (types.contains("WORK")) {
			return fax ? 6 : 1;
		}
		return fax ? 6 : 2;
	}

	/** E-mail and address labels: 0 home, 1 work, 2 other. */
	static int placeLabel(List<String> types) {
		// HOME wins when both are given.
		if (types.contains("HOME")) {
			return 0;
		}
		if (types.contains("WORK")) {
			return 1;
		}
		return 2;
	}

	private static void put(JSONObject o, String key, String value) throws JSONException {
		// Blank values are never stored, and the ones stored are trimmed.
		if (value != null && value.trim().length() > 0) {
			o.put(key, value.trim());
		}
	}

	private static void close(BufferedReader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
				// closing only
			}
		}
	}
}
