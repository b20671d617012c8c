/*
 * Mirrors a contact folder of an EAS sync collection. Incoming Add, Change and Delete elements
 * read from a WbxmlParser become EasContact records, and local EasContact records are written out
 * as WBXML ApplicationData. Adds and changes queue their database writes in one Batch per command:
 * parseContact fills it, and parseAdd or parseChange runs it when the command's end tag arrives,
 * while deletes are applied at once. Fields with no slot in the outgoing elements are packed as
 * JSON after DATA_HEADER at the end of the notes, and parseContact reads that block back and
 * recreates them. Response parsing and change serialization go to EasCollectionCommon.
 */
package com.belraria.mail.eas;

import com.belraria.accounts.Account;
import com.belraria.mail.EmailAccount;
import com.belraria.mail.MailLogger;
import com.belraria.mail.transports.SyncListener;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.StringUtils;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.services.ContactSyncService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Level;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EasContactSet extends ContactSet implements EasCollection, ContactSyncService {
	/**
	 * parseContact splits incoming notes at this header only when it is found after the first
	 * character, so the header must be preceded by text or the blank line that serializeNotes
	 * adds.
	 */
	private static final String		DATA_HEADER		= "--- Palm data (do not modify) ---";
	/**
	 * Written on both sides of the JSON object; on reading, the text between the first occurrence
	 * and the next one is parsed as JSON.
	 */
	private static final String		DATA_DELIM		= "@palm@";
	/**
	 * The numbers, emails, ims, addresses and urls keys name JSON arrays in the packed block;
	 * street, state, postal, city and country are keys inside each address object.
	 */
	private static final String		DATA_NUMBERS	= "numbers";
	private static final String		DATA_EMAILS		= "emails";
	private static final String		DATA_IMS		= "ims";
	private static final String		DATA_ADDRESSES	= "addresses";
	private static final String		DATA_STREET		= "street";
	private static final String		DATA_STATE		= "state";
	private static final String		DATA_POSTAL		= "postal";
	private static final String		DATA_CITY		= "city";
	private static final String		DATA_COUNTRY	= "country";
	private static final String		DATA_URLS		= "urls";
	private static final long		serialVersionUID= 1L;
	/**
	 * Read from the "serverId" column when the set is loaded from a database row.
	 */
	String							serverId;

	protected static final MailLogger	logger		= MailLogger.getLogger();

	public EasContactSet()
	{
	}

	/**
	 * The superclass reads its own columns from the same row before serverId is read.
	 */
	public EasContactSet(final ResultSet rs) throws SQLException
	{
		super(rs);
		serverId = rs.getString("serverId");
	}

	public String getServerId()
	{
		return serverId;
	}

	public void setServerId(final String serverId)
	{
		this.serverId = serverId;
	}

	@Override
	public String getCollectionName()
	{
		return "Contacts";
	}

	@Override
	public void setSyncListener(final SyncListener listener)
	{
		// Contact sync progress is not reported
	}

	/**
	 * Consumes one Add command up to its end tag. The batch runs only on the Add end tag, so if
	 * the document ends first, every queued write is dropped.
	 */
	public void parseAdd(final WbxmlParser xpp) throws ActiveRecordException, XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		EasContact c = new EasContact();
		Batch b = new Batch();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				final String tag = xpp.getName();
				if (tag.equals("ServerId")) {
					// If we have one with this serverId, delete it
					final String id = EasParser.getTagValue(xpp, tag);
					// An existing contact in this set with the same remoteContactId is deleted in
					// the same batch, so an add the server sends again replaces the record instead
					// of adding a second copy.
					final Contact preExisting = ActiveRecord.findFirst(getAssociation().sqlAll(EasContact.class)
															   .where("remoteContactId = ?", id));
					if (preExisting != null) {
						// Flags the deletion as a sync change, the same flag that parseContact and
						// parseDelete set.
						preExisting.setSyncChange(true);
						preExisting.delete(b);
					}
					logger.warning("EAS adding contact with server id: " + id);
					c.setRemoteContactId(id);
				} else if (tag.equals("ApplicationData")) {
					parseContact(c, xpp, false, b);
				}
			} else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("Add")) {
				// The pending delete and the new contact's insert are written together here.
				b.execute();
				return;		// We're done
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Null and empty values produce no element at all; for example, a contact with no spouse sends
	 * no Spouse tag.
	 */
	void updateField(final WbxmlSerializer s, final String tag, final String val) throws IOException
	{
		if (val != null && val.length() > 0) {
			s.wbxText(tag, val);
		}
	}

	/**
	 * The tag names are built as prefix plus field, so "HomeAddress" gives HomeAddressStreet
	 * through HomeAddressCountry, the same names that parseContact matches.
	 */
	void updateLocation(final WbxmlSerializer s, final Location l, final String prefix) throws IOException
	{
		updateField(s, prefix + "Street", l.getStreetAddress());
		updateField(s, prefix + "State", l.getState());
		updateField(s, prefix + "PostalCode", l.getZipCode());
		updateField(s, prefix + "City", l.getCity());
		updateField(s, prefix + "Country", l.getCountry());
	}

	@Override
	public void serializeItem(final EasItem item, final WbxmlSerializer s, final Double protocolVersion) throws ActiveRecordException, XmlPullParserException, IOException
	{
		final JSONObject palmData = new JSONObject();
		final EasContact c = (EasContact)item;
		// serializePhoneNumber returns false for a number it does not write, and that number then
		// goes into the packed JSON.
		final EasPhoneNumberMap phoneMap = new EasPhoneNumberMap(c);
		String id = c.getRemoteContactId();
		// A contact with no remote id has not yet been accepted by the server and is sent under a
		// client id.
		if (id == null) {
			// Items not yet on the server are sent with a client id
			id = c.getClientId();
			if (id == null || id.length() <= 0) {
				// A new client id is the current time in milliseconds. It is stored in the
				// clientId column right away, so later serializations reuse the same id.
				id = Long.valueOf(System.currentTimeMillis()).toString();
				c.setClientId(id);
				c.update(new String[] { "clientId" });
			}
			s.wbxText("ClientId", id);
		} else {
			s.wbxText("ServerId", id);
		}
		s.wbxStart("ApplicationData");

		String fileAs = "";
		final String firstName = c.getFirstName();
		final String lastName = c.getLastName();
		// FileAs is "last, first" when both names are set, otherwise whichever name exists, else the company name
		if ((firstName != null && firstName.length() > 0) && (lastName != null && lastName.length() > 0)) {
			// For example, first name "Ann" and last name "Lee" give "Lee, Ann". With no names and
			// no company, fileAs stays empty and no FileAs element is written.
			fileAs = lastName + ", " + firstName;
		} else if (lastName != null && lastName.length() > 0) {
			fileAs = lastName;
		} else if (firstName != null && firstName.length() > 0) {
			fileAs = firstName;
		} else if (c.getCompanyName() != null) {
			fileAs = c.getCompanyName();
		}
		updateField(s, "FileAs", fileAs);

		updateField(s, "FirstName", c.getFirstName());
		updateField(s, "LastName", c.getLastName());
		updateField(s, "CompanyName", c.getCompanyName());
		updateField(s, "JobTitle", c.getJobTitle());
		updateField(s, "Title", c.getPrefix());
		updateField(s, "MiddleName", c.getMiddleName());
		updateField(s, "Suffix", c.getSuffix());
		updateField(s, "NickName", c.getNickname());
		updateField(s, "Spouse", c.getSpouse());

		final LocalDate birthday = c.getBirthday();
		if (birthday != null) {
			// The birthday is sent as an ISO 8601 timestamp in UTC
			final org.joda.time.LocalDate jodaDate = new org.joda.time.LocalDate(birthday.getYear(), birthday.getMonth(), birthday.getDay());
			// The date is taken as midnight UTC, so a birthday of 1980-03-05 prints as
			// 1980-03-05T00:00:00.000Z.
			final DateTime bdateLocal = jodaDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
			final DateTime bdateUtc = bdateLocal.toDateTime(DateTimeZone.UTC);
			final String iso8601birthday = ISODateTimeFormat.dateTime().print(bdateUtc);
			updateField(s, "Birthday", iso8601birthday);
		}
		// Only URLs labelled "Webpage" fill the Webpage element. If none has that label, the first
		// URL is relabelled and saved to the database before writing, so serializing changes the
		// stored contact. Every other URL goes into the packed JSON.
		boolean hasWebpage = false;
		final List<ContactUrl> urls = c.getUrls().getAll();
		for (final ContactUrl url : urls) {
			final String label = url.getLabel();
			if (label != null && label.equals("Webpage")) {
				hasWebpage = true;
				break;
			}
		}
		if (!hasWebpage && urls.size() > 0) {
			final ContactUrl url = urls.get(0);
			url.setLabel("Webpage");
			url.save();
		}
		for (final ContactUrl url: urls) {
			if (url.getLabel() != null && url.getLabel().equals("Webpage")) {
				updateField(s, "Webpage", url.getUrl());
			} else {
				storeMetaData(palmData, url);
			}
		}
		// Emails and IM names each take up to three slots. The counter is tested before it is
		// incremented, so the first email gives "Email1Address" and the fourth fails 3 < 3 and is
		// packed. IM slots are named "IMAddress", "IMAddress2" and "IMAddress3". Contact points of
		// any other type are not written.
		List<ContactPoint> cpl = c.getContactPoints().findAll();
		int emailCount = 0, imCount = 0;
		for (final ContactPoint cp : cpl) {
			if (cp instanceof EmailAddress) {
				if (emailCount++ < 3) {
					updateField(s, "Email" + emailCount + "Address", cp.getValue());
				} else {
					storeMetaData(palmData, (EmailAddress)cp);
				}
			} else if (cp instanceof PhoneNumber) {
				final PhoneNumber number = (PhoneNumber)cp;
				if (! phoneMap.serializePhoneNumber(number, s)) {
					storeMetaData(palmData, number);
				}
			} else if (cp instanceof IMName) {
				if (imCount++ < 3) {
					final IMName im = (IMName)cp;
					updateField(s, "IMAddress" + (imCount == 1 ? "" : imCount), im.getValue());
				} else {
					storeMetaData(palmData, (IMName)cp);
				}
			}
		}
		// Type 0 maps to home, 1 to business and 2 to other, the same codes parseContact assigns.
		// Only the first address of each type gets a slot; later ones of that type, and any other
		// type value, are packed.
		final List<Location> locations = c.getPhysicalAddresses().getAll();
		boolean usedHome = false;
		boolean usedWork = false;
		boolean usedOther = false;
		for (final Location loc: locations) {
			if (loc.getType() == 0 && ! usedHome) {
				usedHome = true;
				updateLocation(s, loc, "HomeAddress");
			} else if (loc.getType() == 1 && ! usedWork) {
				usedWork = true;
				updateLocation(s, loc, "BusinessAddress");
			} else if (loc.getType() == 2 && ! usedOther) {
				usedOther = true;
				updateLocation(s, loc, "OtherAddress");
			} else {
				storeMetaData(palmData, loc);
			}
		}
		final String picLoc = c.getPictureLoc();
		// Only a picture file that exists, is non-empty and is under 32768 bytes is sent. Larger
		// or missing pictures are left out without notice.
		final int MAX_PHOTO_SIZE = 32 * 1024;
		if (picLoc != null) {
			final File f = new File(picLoc);
			if (f.exists() && f.length() > 0 && f.length() < MAX_PHOTO_SIZE) {
				String data = null;
				try {
					final int length = (int)f.length();
					final byte[] pictureBytes = new byte[length];
					final FileInputStream fis = new FileInputStream(f.getAbsolutePath());
					try {
						// read may return fewer bytes than asked for, so the loop keeps reading at
						// the advanced offset until the array is full or the stream ends.
						for (int off = 0; off < length; ) {
							final int bytesRead = fis.read(pictureBytes, off, length - off);
							if (bytesRead < 0)
								break;
							off += bytesRead;
						}
					} finally {
						fis.close();
					}
					data = Base64.encodeBytes(pictureBytes, 0, length, 8);
				} catch (IOException e) {
					logger.warning("Error reading contact picture", e);
				}
				if (data != null) {
					updateField(s, "Picture", data);
				}
			}
		}
		// Notes are written after every other field, because palmData is complete only once all
		// the loops above have run.
		serializeNotes(s, protocolVersion, c, palmData);
		// Writes back the tag and value pairs that parseContact stored for unrecognised tags.
		EasParser.updateExtraCrap(s, c.getExtraCrap());
		s.wbxEnd("ApplicationData");
	}

	/**
	 * Each storeMetaData overload appends to an array under its key and creates the array the
	 * first time. A JSONException is logged and that one item is lost.
	 */
	private void storeMetaData(final JSONObject data, final ContactUrl url) {
		try {
			JSONArray urls = data.optJSONArray(DATA_URLS);
			if (urls == null) {
				urls = new JSONArray();
				data.put(DATA_URLS, urls);
			}
			urls.put(url.getUrl());
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}

	/**
	 * Each address is packed as an object with five keys. parseContact reads these back with "" as
	 * the default and gives them type 2.
	 */
	private void storeMetaData(final JSONObject data, final Location loc) {
		try {
			JSONArray addresses = data.optJSONArray(DATA_ADDRESSES);
			if (addresses == null) {
				addresses = new JSONArray();
				data.put(DATA_ADDRESSES, addresses);
			}
			JSONObject address = new JSONObject();
			address.put(DATA_STREET, loc.getStreetAddress());
			address.put(DATA_STATE, loc.getState());
			address.put(DATA_CITY, loc.getCity());
			address.put(DATA_POSTAL, loc.getZipCode());
			address.put(DATA_COUNTRY, loc.getCountry());
			addresses.put(address);
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}

	private void storeMetaData(final JSONObject data, final IMName im) {
		try {
			JSONArray ims = data.optJSONArray(DATA_IMS);
			if (ims == null) {
				ims = new JSONArray();
				data.put(DATA_IMS, ims);
			}
			ims.put(im.getValue());
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}


	private void storeMetaData(final JSONObject data, final EmailAddress address) {
		try {
			JSONArray emails = data.optJSONArray(DATA_EMAILS);
			if (emails == null) {
				emails = new JSONArray();
				data.put(DATA_EMAILS, emails);
			}
			emails.put(address.getValue());
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}

	private void storeMetaData(final JSONObject data, final PhoneNumber number) {
		try {
			JSONArray numbers = data.optJSONArray(DATA_NUMBERS);
			if (numbers == null) {
				numbers = new JSONArray();
				data.put(DATA_NUMBERS, numbers);
			}
			numbers.put(number.getValue());
		} catch (JSONException e) {
			logger.warning("", e);
		}
	}

	/**
	 * Appends the packed block only when data has at least one key, separated from the user's
	 * notes by a blank line. For example, notes "Call" and one extra email give "Call", CRLF CRLF,
	 * DATA_HEADER, CRLF, then the JSON between two DATA_DELIM markers. protocolVersion is unboxed,
	 * so it must not be null.
	 */
	private void serializeNotes(final WbxmlSerializer s, final Double protocolVersion, final Contact c, final JSONObject data) throws IOException
	{
		// Prepare the notes
		String notes = c.getNotes();
		if (notes == null) {
			notes = "";
		}
		if (data.length() > 0) {
			if (! notes.endsWith("\r\n\r\n")) {
				notes += "\r\n\r\n";
			}
			notes += DATA_HEADER + "\r\n";
			notes += DATA_DELIM + data + DATA_DELIM;
		}
		// If there are no notes and nothing was packed, no body element is written. Versions below
		// 12 use ContactBody; later versions use a Body element with Type "1" and Data.
		if (notes.length() > 0) {
			if (protocolVersion < 12) {
				updateField(s, "ContactBody", notes);
			} else {
				s.wbxStart("Body").wbxText("Type", "1").wbxText("Data", notes).wbxEnd("Body");
			}
		}
	}

	/**
	 * Reads the digits at fixed positions: 0–3 are the year, 5–6 the month and 8–9 the day. The
	 * separator characters are not checked. For "1980-03-05T00:00:00.000Z" this gives year 1980,
	 * month 2 (zero-based, as GregorianCalendar expects) and day 5. A string shorter than 10
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static long EASDateToLong(final String date)
	{
		int year = (date.charAt(0)-'0')*1000;
		year += (date.charAt(1)-'0')*100;
		year += (date.charAt(2)-'0')*10;
		year += (date.charAt(3)-'0');
		int month = (date.charAt(5)-'0')*10;
		month += (date.charAt(6)-'0');
		month--;
		int day = (date.charAt(8)-'0')*10;
		day += (date.charAt(9)-'0');
		final int hour = 0;
		final int minute = 0;
		final int second = 0;
		final GregorianCalendar c = new GregorianCalendar();
		c.set(year, month, day, hour, minute, second);
		c.setTimeZone(EasParser.gmtTimeZone);
		return c.getTimeInMillis();
	}

	/**
	 * Reads the children of ApplicationData into c and queues every write in b. It returns at the
	 * ApplicationData end tag after pushing or saving c. When change is true, the stored addresses
	 * and contact points are deleted first, because the incoming ones replace them all; URLs are
	 * not deleted and the webpage is updated in place.
	 */
	private void parseContact(final EasContact c, final WbxmlParser xpp, final boolean change, final Batch b)
		throws ActiveRecordException, IOException, XmlPullParserException
	{
		JSONObject palmData = new JSONObject();
		int eventType = xpp.next();
		boolean hasHomeLocation = false;
		boolean hasWorkLocation = false;
		boolean hasOtherLocation = false;
		// Address fields arrive as separate tags, so they are collected here and pushed only at
		// the end, once per kind.
		Location homeLocation = new Location();
		Location workLocation = new Location();
		Location otherLocation = new Location();
		// Collects unrecognised tags as alternating quoted tag and quoted value.
		StringBuilder extraCrap = new StringBuilder(1024);

		if (change) {
			Contact.deleteAssociates(b, c.getPhysicalAddresses());
			Contact.deleteAssociates(b, c.getContactPoints());
		}
		final EasPhoneNumberMap phoneMapping = new EasPhoneNumberMap(c);
		do {
			if (eventType == XmlPullParser.START_TAG) {
				final String tag = xpp.getName();
				if (tag.equals("FileAs")) {
					c.setDisplayName(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("FirstName")) {
					c.setFirstName(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("MiddleName")) {
					c.setMiddleName(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("LastName")) {
					c.setLastName(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("CompanyName")) {
					c.setCompanyName(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("Spouse")) {
					c.setSpouse(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("NickName")) {
					c.setNickname(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("Suffix")) {
					c.setSuffix(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("AssistantTelephoneNumber") ||
						   tag.equals("BusinessFaxNumber") ||
						   tag.equals("BusinessTelephoneNumber") ||
						   tag.equals("Business2TelephoneNumber") ||
						   tag.equals("CarTelephoneNumber") ||
						   tag.equals("HomeFaxNumber") ||
						   tag.equals("HomeTelephoneNumber") ||
						   tag.equals("Home2TelephoneNumber") ||
						   tag.equals("MobileTelephoneNumber") ||
						   tag.equals("PagerNumber") ||
						   tag.equals("RadioTelephoneNumber")) {
					phoneMapping.addPhoneNumber(tag, EasParser.getTagValue(xpp, tag), b);
				} else if (tag.equals("Webpage")) {
					final String webpage = EasParser.getTagValue(xpp, tag);
					// An existing Webpage URL is updated and saved; otherwise a new one is
					// created. Either way it is pushed to the contact's URLs.
					ContactUrl url = ActiveRecord.findFirst(c.getUrls().sqlAll().where("label = ?", "Webpage"));
					if (url == null) {
						url = new ContactUrl("Webpage", webpage);
					} else {
						url.setUrl(webpage);
						url.save(b);
					}
					c.getUrls().push(b, url);
				} else if (tag.startsWith("IMAddress")) {
					final IMName im = new IMName();
					im.setValue(EasParser.getTagValue(xpp, tag));
					im.setServiceName("noDomain");
					c.getContactPoints().push(b, im);
				} else if (tag.equals("Body") || tag.equals("ContactBody")) {
					String str = EasParser.getTagValue(xpp, tag);
					// When the tag has no direct text, as with a Body element holding nested Type
					// and Data, parseBody12 reads the text instead.
					if (str == null) {
						str = EasParser.parseBody12(xpp);
					}
					if (str == null) {
						str = "";
					}
					// Do we have any palm data mapped meta data?
					final int indexOfPalmData = str.indexOf(DATA_HEADER);
					// The JSON between the first DATA_DELIM and the next one replaces palmData. If
					// parsing fails, the error is logged and palmData stays empty.
					if (indexOfPalmData > 0) {
						final int indexOfStartData = str.indexOf(DATA_DELIM);
						if (indexOfStartData > 0) {
							int indexOfEndData = indexOfStartData + DATA_DELIM.length();
							indexOfEndData = str.indexOf(DATA_DELIM, indexOfEndData);
							if (indexOfEndData > 0) {
								try {
									String data = str.substring(indexOfStartData + DATA_DELIM.length(), indexOfEndData);
									palmData = new JSONObject(data);
								} catch (Exception e) {
									logger.warning("", e);
								}
							}
						}
					}
					// Only the text before the header is kept as notes, trimmed, so the packed
					// block never appears as user notes; serializeItem rebuilds it on each send.
					if (indexOfPalmData > 0) {
						c.setNotes(str.substring(0, indexOfPalmData).trim());
					} else {
						c.setNotes(str.trim());
					}
				} else if (tag.equals("Email1Address") ||
						   tag.equals("Email2Address") ||
						   tag.equals("Email3Address")) {
					EmailAddress ea = new EmailAddress();
					String addr = null;
					addr = EasParser.getTagValue(xpp, tag);
					// Keep only the part inside angle brackets, if any
					int ob = addr.indexOf('<');
					if (ob >= 0) {
						int cb = addr.indexOf('>', ob);
						if (cb > 0) {
							addr = addr.substring(ob + 1, cb);
						}
					}
					ea.setValue(addr);
					c.getContactPoints().push(b, ea);
				} else if (tag.equals("JobTitle")) {
					c.setJobTitle(EasParser.getTagValue(xpp, tag));
				} else if (tag.equals("Birthday")) {
					String bd = EasParser.getTagValue(xpp, tag);
					// The timestamp from EASDateToLong is converted to a LocalDate for the
					// contact.
					long ts = EASDateToLong(bd);
					LocalDate bdate = new LocalDate(ts);
					c.setBirthday(bdate);
				} else if (tag.equals("Title")) {
					c.setPrefix(EasParser.getTagValue(xpp, tag));
				} else if (tag.startsWith("HomeAddress")) {
					// Any tag with this prefix marks the home address as present, even if its
					// suffix matches none of the cases below, in which case the value is
					// discarded.
					String value = EasParser.getTagValue(xpp, tag);
					hasHomeLocation = true;
					if (tag.equals("HomeAddressStreet")) {
						homeLocation.setStreetAddress(value);
					} else if (tag.equals("HomeAddressState")) {
						homeLocation.setState(value);
					} else if (tag.equals("HomeAddressPostalCode")) {
						homeLocation.setZipCode(value);
					} else if (tag.equals("HomeAddressCity")) {
						homeLocation.setCity(value);
					} else if (tag.equals("HomeAddressCountry")) {
						homeLocation.setCountry(value);
					}
				} else if (tag.startsWith("BusinessAddress")) {
					String value = EasParser.getTagValue(xpp, tag);
					hasWorkLocation = true;
					if (tag.equals("BusinessAddressStreet")) {
						workLocation.setStreetAddress(value);
					} else if (tag.equals("BusinessAddressState")) {
						workLocation.setState(value);
					} else if (tag.equals("BusinessAddressPostalCode")) {
						workLocation.setZipCode(value);
					} else if (tag.equals("BusinessAddressCity")) {
						workLocation.setCity(value);
					} else if (tag.equals("BusinessAddressCountry")) {
						workLocation.setCountry(value);
					}
				} else if (tag.startsWith("OtherAddress")) {
					String value = EasParser.getTagValue(xpp, tag);
					hasOtherLocation = true;
					if (tag.equals("OtherAddressStreet")) {
						otherLocation.setStreetAddress(value);
					} else if (tag.equals("OtherAddressState")) {
						otherLocation.setState(value);
					} else if (tag.equals("OtherAddressPostalCode")) {
						otherLocation.setZipCode(value);
					} else if (tag.equals("OtherAddressCity")) {
						otherLocation.setCity(value);
					} else if (tag.equals("OtherAddressCountry")) {
						otherLocation.setCountry(value);
					}
				} else if (tag.equals("Picture")) {
					String pic = EasParser.getTagValue(xpp, tag);
					// The Base64 text is decoded into a file at the generated square picture path.
					// That path is set on the contact only if decoding succeeds.
					Contact.ContactPicture cPic = c.generatePicturePath(Contact.PictureType.SQUARE, true);
					String outputPath = cPic.getPath();
					if (Base64.decodeToFile(pic, outputPath)) {
						c.setPicturePath(cPic);
					}
				} else if (tag.equals("Categories") || tag.equals("Children") ||
						tag.contains("Body") || tag.equals("Type") || tag.equals("EstimatedDataSize") ||
						tag.equals("Truncated")){
					// do nothing
				} else {
					// Treat as extra crap and save in the database
					String val = EasParser.getTagValue(xpp, tag);
					if (val != null) {
						extraCrap.append(StringUtils.quote(tag));
						extraCrap.append(StringUtils.quote(val));
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (xpp.getName().equals("ApplicationData")) {
					// Each collected address is pushed with the type code that serializeItem uses
					// to choose its slot.
					if (hasHomeLocation) {
						homeLocation.setType(0);
						c.getPhysicalAddresses().push(b, homeLocation);
					}
					if (hasWorkLocation) {
						workLocation.setType(1);
						c.getPhysicalAddresses().push(b, workLocation);
					}
					if (hasOtherLocation) {
						otherLocation.setType(2);
						c.getPhysicalAddresses().push(b, otherLocation);
					}
					if (extraCrap.length() > 0) {
						c.setExtraCrap(extraCrap.toString());
					}
					// see if there are any palm data mapped meta data we have to hydrate
					try {
						// Recreates the packed items: phone numbers get label 2, IM names get
						// service "noDomain" as inline IM tags do, and addresses get type 2. For a
						// change, the old contact points and addresses were already deleted, so
						// these do not pile up.
						JSONArray numbers = palmData.optJSONArray(DATA_NUMBERS);
						if (numbers != null) {
							for (int i = 0; i < numbers.length(); ++i) {
								String number = numbers.getString(i);
								PhoneNumber phoneNumber = new PhoneNumber();
								phoneNumber.setValue(number);
								phoneNumber.setLabel(2);
								c.getContactPoints().push(b, phoneNumber);
							}
						}
						final JSONArray emails = palmData.optJSONArray(DATA_EMAILS);
						if (emails != null) {
							for (int i = 0; i < emails.length(); ++i) {
								final String addr = emails.getString(i);
								final EmailAddress ea = new EmailAddress();
								ea.setValue(addr);
								c.getContactPoints().push(b, ea);
							}
						}
						final JSONArray ims = palmData.optJSONArray(DATA_IMS);
						if (ims != null) {
							for (int i = 0; i < ims.length(); ++i) {
								final String screenName = ims.getString(i);
								final IMName im = new IMName();
								im.setValue(screenName);
								im.setServiceName("noDomain");
								c.getContactPoints().push(b, im);
							}
						}
						final JSONArray addresses = palmData.optJSONArray(DATA_ADDRESSES);
						if (addresses != null) {
							for (int i = 0; i < addresses.length(); ++i) {
								final JSONObject address = addresses.getJSONObject(i);
								final Location loc = new Location();
								loc.setStreetAddress(address.optString(DATA_STREET, ""));
								loc.setState(address.optString(DATA_STATE, ""));
								loc.setZipCode(address.optString(DATA_POSTAL, ""));
								loc.setCity(address.optString(DATA_CITY, ""));
								loc.setCountry(address.optString(DATA_COUNTRY, ""));
								loc.setType(2);
								c.getPhysicalAddresses().push(b, loc);
							}
						}
						final JSONArray urls = palmData.optJSONArray(DATA_URLS);
						if (urls != null) {
							for (int i = 0; i < urls.length(); ++i) {
								final String urlStr = urls.getString(i);
								boolean known = false;
								// A packed URL is skipped when it equals one the contact already
								// has, because URLs are not deleted on change and would otherwise
								// be added again on every sync.
								for (final ContactUrl existing : c.getUrls().getAll()) {
									if (urlStr.equals(existing.getUrl())) {
										known = true;
										break;
									}
								}
								if (known) {
									continue;
								}
								final ContactUrl url = new ContactUrl();
								url.setUrl(urlStr);
								c.getUrls().push(b, url);
							}
						}
					} catch (JSONException e) {
						logger.warning("", e);
					}
					c.setSyncChange(true);
					// A new contact is pushed into this set's association; an existing one is
					// saved with saveAndAutoLink. Both writes go into the caller's batch.
					if (!change) {
						getAssociation().push(b, c);
					} else {
						c.saveAndAutoLink(b);
					}
					return;
				}
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Finds the contact by ServerId before ApplicationData. If no contact matches, or ServerId
	 * comes later, ApplicationData is not parsed and the loop just walks past its children. The
	 * batch runs at the Change end tag.
	 */
	public void parseChange(final WbxmlParser xpp, final String cmd) throws ActiveRecordException, XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		Batch b = new Batch();
		EasContact c = null;
		do {
			if (eventType == XmlPullParser.START_TAG) {
				final String tag = xpp.getName();
				if (tag.equals("ServerId")) {
					final String id = EasParser.getTagValue(xpp, tag);
					c = ActiveRecord.findFirst(getAssociation().sqlAll(EasContact.class)
											   .where("remoteContactId = ?", id));
					logger.warning("EAS updating contact with server id: " + id);
				} else if (tag.equals("ApplicationData") && c != null) {
					parseContact(c, xpp, true, b);
				}
			} else if (eventType == XmlPullParser.END_TAG &&
					   xpp.getName().equals("Change")) {
				b.execute(); // Persist this to the database
				return;		// We're done
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Stops at the end tag named by cmd. Each matched contact is deleted immediately rather than
	 * batched, and unknown ids are ignored.
	 */
	public void parseDelete(final WbxmlParser xpp, final String cmd) throws ActiveRecordException, XmlPullParserException, IOException
	{
		int eventType = xpp.next();
		do {
			if (eventType == XmlPullParser.START_TAG) {
				final String tag = xpp.getName();
				if (tag.equals("ServerId")) {
					// Delete the contact with this serverId, if we have one
					final String id = EasParser.getTagValue(xpp, tag);
					final EasContact c = ActiveRecord.findFirst(getAssociation().sqlAll(EasContact.class)
														  .where("remoteContactId = ?", id));
					if (c != null) {
						logger.warning("EAS deleting contact with server id: " + id);
						c.setSyncChange(true);
						c.delete();
					}
				}
			} else if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(cmd)) {
				return;		// We're done
			}
			eventType = xpp.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Adds the contact to the first EasContactSet among the account's folders, inside the caller's
	 * batch. Returns false if the account has no such folder or an ActiveRecordException occurs.
	 * An account that is not an EmailAccount throws ClassCastException.
	 */
	public boolean associateAccountWithContact(Batch batch, Account account, Contact contact) {
		try {
			EmailAccount acct = (EmailAccount)account;
			EasContactSet cs = ActiveRecord.findFirst(acct.getFolders().sqlAll(EasContactSet.class));
			if (cs == null) {
				return false;
			}
			EasContact c = (EasContact)contact;
			cs.getAssociation().push(batch, c);
		} catch (ActiveRecordException e) {
			logger.log(Level.WARNING, "Failed to associated contact with EAS", e);
			return false;
		}
		return true;
	}

	@Override
	public void parseResponses(final WbxmlParser xpp) throws ActiveRecordException, XmlPullParserException, IOException
	{
		EasCollectionCommon.parseResponses(xpp, this);
	}

	@Override
	public Class<? extends Contact> getContactClass()
	{
		return EasContact.class;
	}

	/**
	 * Returns false and does no work.
	 */
	@Override
	public boolean sync(Account account)
	{
		return false;
	}

	@Override
	public void purgeLocalChanges() throws ActiveRecordException
	{
	}

	@Override
	public Class<? extends ActiveRecordBase> getItemClass()
	{
		return EasContact.class;
	}

	/**
	 * The column that the parse methods query to match server ids to local contacts.
	 */
	@Override
	public String getItemClassRemoteIdField()
	{
		return "remoteContactId";
	}

	@Override
	public long serializeLocalChanges(final WbxmlSerializer s, final Double protocolVersion, final SyncSession session)
		throws ActiveRecordException, IOException,
			   XmlPullParserException
	{
		return EasCollectionCommon.serializeLocalChanges(this, s, protocolVersion, session);
	}

	@Override
	public boolean hasLocalChangesPending(final SyncSession session) throws ActiveRecordException
	{
		return EasCollectionCommon.hasLocalChangesPending(this, session);
	}

	@Override
	public Relationship<? extends ActiveRecordBase> getItemRelationship()
	{
		return Contact.contactSetRelationship;
	}

	@Override
	public Class<? extends ActiveRecordBase> getCollectionClass()
	{
		// The cast goes through raw Class to fit the declared return type.
		return (Class<? extends ActiveRecordBase>) (Class) EasContactSet.class;
	}
}
