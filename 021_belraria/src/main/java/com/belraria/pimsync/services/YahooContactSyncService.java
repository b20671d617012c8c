/*
 * Pulls a Yahoo account's contacts page by page through YahooTransport and mirrors them into one
 * local ContactSet, then deletes local contacts whose remote id was not seen in any page. The
 * public sync entry logs in, then drives handleContactsJSON once per page. For each remote
 * contact, handleContactsJSON either skips it, clears and refills the matching local YahooContact,
 * or creates a new one, using populateContactFromField and the flag-mapping helpers. Writes are
 * grouped in ActiveRecord batches. Class refresh events fire at intervals through
 * notifyAndPostProcess. The instance field defaultSet is shared by all of these steps and must be
 * set before handleContactsJSON or removeDeletedContacts run.
 */
package com.belraria.pimsync.services;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.data.DateTime;
import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.LoginException;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.YahooContact;
import com.belraria.pimsync.QuickDialSaver;
import com.belraria.pimsync.data.YahooAccount;
import com.belraria.pimsync.data.YahooFieldType;
import com.belraria.pimsync.transports.YahooTransport;
import com.belraria.service.login.LoginResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YahooContactSyncService extends BaseContactSyncService {
	static final DebugLogger logger = DebugLogger.getLogger(YahooContactSyncService.class.getName());
	
	/**
	 * Change notifications in handleContactsJSON are tested against the zero-based contact index,
	 * so they fire after the contacts at index 0, 32, 64 and so on.
	 */
	static final int NUM_CONTACT_SAVES_BEFORE_DB_REFRESH = 32;
	/**
	 * Number of deletes queued in one Batch before it is executed and a change notification is
	 * sent.
	 */
	static final int NUM_CONTACT_DELETES_PER_BATCH = 32;

	/**
	 * Filled on the first sync call and then reused by every later call on this instance without
	 * querying again.
	 */
	private ContactSet defaultSet = null;
	
	@Override
	public Class<? extends Contact> getContactClass() {
		return YahooContact.class;
	}

	/**
	 * Only YahooAccount instances are synced; any other account returns true with nothing done.
	 * LoginException and IOException pass through unchanged, while OAuth, JSON and database
	 * failures are wrapped in FatalSyncException.
	 */
	@Override
	public boolean sync(Account account) throws IOException, LoginException, FatalSyncException {		
		try {
			if (account instanceof YahooAccount) {
				sync((YahooAccount)account);
			}
		} catch (LoginException e) {
			logger.warning("LoginException in YahooContactSyncService.sync", e);
			throw e;
		} catch (OAuthException e) {
			logger.warning("OAuthException in YahooContactSyncService.sync", e);
			throw new FatalSyncException(e);
		} catch (JSONException e) {
			logger.warning("JSONException in YahooContactSyncService.sync", e);
			throw new FatalSyncException(e);
		} catch (ActiveRecordException e) {
			logger.warning("ActiveRecordException in YahooContactSyncService.sync", e);
			throw new FatalSyncException(e);
		}
		return true;
	}

	/**
	 * Returns early, with no deletions and no sync-time update, when login fails or token
	 * refreshes run out.
	 */
	private void sync(YahooAccount account) throws IOException, JSONException, ActiveRecordException, LoginException, FatalSyncException, OAuthException {
		if (!doLogin(account, false)) {
			return;
		}
		
		if (null == defaultSet) {
			defaultSet = getDefaultSet(account);
		}

		
		// State carried across pages: ids seen so far, the newest "updated" time, the running
		// offset, the server's total, and the refresh attempts for the current page.
		List<String> remoteContactIds =  new ArrayList<String>(); 
		long lastContactUpdateTime = -1;
		int numDownloaded = 0;
		int totalToDownload = -1;
		int tokenRefreshAttemptCount = 0;
		while (true) {
			String jsonContacts = null;
			try {
				// numDownloaded serves as the paging offset, so each request asks for the contacts
				// after those already handled.
				jsonContacts = YahooTransport.getContacts(account, numDownloaded);
			} catch (OAuthException e) {
				// Refresh trace: the counter goes 0→1→2→3 over three forced logins, and a fourth
				// expiry on the same page ends the sync. Any other OAuthException is rethrown.
				if (e.getMessage().equals("token_expired")) {
					logger.warning("Yahoo getContacts request failed during main sync loop - token expired.  Refresh attempt #" + (tokenRefreshAttemptCount+1));
					if ((tokenRefreshAttemptCount >= 3) || (!doLogin(account, true))) {
						logger.warning("Token refresh attempts during Yahoo getContacts main sync loop failed - ending sync", e);
						return;
					}
					tokenRefreshAttemptCount++;
					continue;
				}
				else {
					logger.warning("Exception during Yahoo getContacts sync",e);
					throw e;
				}
			}
			
			// A page with an empty "contact" array adds nothing to numDownloaded, so it ends the
			// loop even if the server's total is more than it ever returns.
			JSONObject contactsObject = new JSONObject(jsonContacts).getJSONObject("contacts");
			// The total is read from the first page only; later pages cannot change the loop's end
			// point.
			if (-1 == totalToDownload) {
				totalToDownload = contactsObject.getInt("total");
			}
			
			CountTimePair retVal = handleContactsJSON(account, remoteContactIds, contactsObject);

			numDownloaded += retVal.count;
			if (retVal.lastContactUpdateTime > lastContactUpdateTime) {
				lastContactUpdateTime = retVal.lastContactUpdateTime;
			}
			if (numDownloaded >= totalToDownload || 0 == retVal.count) {
				break;
			}
			// Reached only after a page succeeds, so each page gets its own three refresh
			// attempts.
			tokenRefreshAttemptCount = 0;
		}
		
		// Must run after every page has been read, because any local contact whose id is missing
		// from the full list is deleted.
		removeDeletedContacts(remoteContactIds);
		// The newest "updated" value across all pages, or -1 if no contacts came back. Until this
		// line, every page compares against the previous sync's time.
		account.setLastContactSyncTime(lastContactUpdateTime);
	}

	/**
	 * Returns false on a null or failed login. It throws LoginException only for the
	 * bad-authentication error, which tells the caller that the credentials themselves were
	 * rejected.
	 */
	private boolean doLogin(YahooAccount account, boolean forceRefresh) throws OAuthException, ActiveRecordException, IOException, LoginException {
		LoginResult login = YahooTransport.login(account, account.getPassword(), false, forceRefresh);
		if (null == login || !login.isSuccess()) {						
			logger.warning("Error logging into Yahoo contacts, not syncing");
			if (null != login && "AcctMgr_Bad_Authentication".equals(login.getErrorMessage())) {
				throw new LoginException();
			}
			else {
				logger.warning("Yahoo contacts sync - have null or unsuccessful login");
				return false;
			}
		}
		return true;
	}

	/**
	 * Trace: with 70 stale contacts, batches execute and notify at 32 and 64. The last 6 run after
	 * the loop, and 70 % 32 = 6 triggers the final notify. With none stale, no notification is
	 * sent.
	 */
	private void removeDeletedContacts(List<String> remoteContactIds) throws ActiveRecordException {
		String remoteIds = listToCDS(remoteContactIds);
		List<YahooContact> deletedContacts = ActiveRecord.find(
				this.defaultSet.getAssociation().sqlAll(YahooContact.class).where("remoteContactId NOT IN (" + remoteIds +")")
				); 

		int count = 0;
		Batch batch = Batch.create();

		for (YahooContact contact : deletedContacts) {
			contact.delete(batch);
			count++;
			if (0 == (count % NUM_CONTACT_DELETES_PER_BATCH)) {		
				batch.execute();
				notifyAndPostProcess();
				batch = Batch.create();
			}
		}
		batch.execute();
		// Send change event if it was missed in the loop
		if (0 != (count % NUM_CONTACT_DELETES_PER_BATCH)) {
			notifyAndPostProcess();				
		}		
	}

	/**
	 * Uses the first ContactSet in the account folder. If there is none, it creates a read-only
	 * set with sync key "0", saves it, and then attaches it to the folder.
	 */
	private static ContactSet getDefaultSet(YahooAccount account) throws ActiveRecordException {
		ContactSet defaultSet = ActiveRecord.findFirst(account.getFolder().sqlAll(ContactSet.class)); 
		if (null == defaultSet) {
			defaultSet = new ContactSet();
			defaultSet.setSyncKey("0");
			defaultSet.isReadOnly = true;
			defaultSet.save();
			account.getFolder().push(defaultSet);
		}
		return defaultSet;		
	}

	/**
	 * Returns the number of array entries on this page, skipped ones included, together with the
	 * newest "updated" timestamp among them (-1 for an empty page).
	 */
	private CountTimePair handleContactsJSON(YahooAccount account, List<String> remoteContactIds, JSONObject contactsObject) throws JSONException, ActiveRecordException {
		JSONArray contactsArray = contactsObject.getJSONArray("contact");
		long lastContactUpdateTime = -1;
		int count;
		for (count = 0; count < contactsArray.length(); count++) {		
			Batch batch = Batch.create();
			
			JSONObject jsonContact = contactsArray.getJSONObject(count);
			YahooContact contact = null;
			
			String remoteContactID = jsonContact.getString("id");
			DateTime contactLastUpdated = DateTime.parseDateTime(jsonContact.getString("updated"));
			long contactLU = contactLastUpdated.getValue();
			if (lastContactUpdateTime < contactLU) {
				lastContactUpdateTime = contactLU;
			}
			// Recorded before the skip check, so unchanged contacts that are skipped below are
			// still protected from removeDeletedContacts.
			remoteContactIds.add(remoteContactID);
			
			// Check for existing 
			YahooContact existingContact = ActiveRecord.findFirst(
					defaultSet.getAssociation().sqlAll(YahooContact.class).where("remoteContactId = ?", remoteContactID)
					);

			// Update or create new contact? 
			QuickDialSaver qdSaver = null;
			if (null != existingContact) {
				DateTime remoteLastUpdated = DateTime.parseDateTime(jsonContact.getString("updated")); 
				// A local copy is rebuilt only when the server's timestamp is newer than the last
				// completed sync. Otherwise the batch created above is dropped with nothing
				// queued.
				if (remoteLastUpdated.getValue() > account.getLastContactSyncTime()) {
					// Back up quickdials
					qdSaver = new QuickDialSaver(existingContact);
					// clear the local contact
					clearContact(existingContact, batch);
					// now we're ready for a full populate
					contact = existingContact;
				} else {
					// Keep local updates if we don't have newer server version
					continue;
				}
			}

			// Runs the clearing deletes first, so old addresses, contact points and URLs are gone
			// before the new ones are pushed.
			batch.execute();
			batch = Batch.create();
			
			boolean isNewContact = false;
			if (null == contact) {
				isNewContact = true;
				contact = new YahooContact();
			}
			
			populateContactFromJSON(contact, jsonContact, batch);

			if (isNewContact) {
				// A new contact gets its id by being pushed into the set's association; an
				// existing one is saved in place.
				defaultSet.getAssociation().push(batch, contact);
			} else {
				contact.saveAndAutoLink(batch);
			}
			
			batch.execute();
			
			// Restore quickdials, now that Contact has been pushed down (and thus has id)
			if (null != qdSaver) {
				// Must follow batch.execute(), because restoring quick dials needs the contact's
				// stored id.
				qdSaver.restoreQuickDials(contact);	
			}

			// Index-based: the contact at index 0 triggers a notify, and so do the contacts at
			// index 32, 64 and so on, when they are not skipped.
			if (0 == (count % NUM_CONTACT_SAVES_BEFORE_DB_REFRESH)) {
				notifyAndPostProcess();
			}
		}

		// Send change event if it was missed in the loop (will overlap if loop ended on a notify, but 
		// that should be a no-op) 
		if (1 != (count % NUM_CONTACT_SAVES_BEFORE_DB_REFRESH)) {
			notifyAndPostProcess();
		}
		
		return new CountTimePair(count, lastContactUpdateTime);
	}
	
	/**
	 * Carries one page's result back to the paging loop in sync.
	 */
	private class CountTimePair {		
		public CountTimePair(int count, long lastContactUpdateTime) {
			super();
			this.count = count;
			this.lastContactUpdateTime = lastContactUpdateTime;
		}
		public int count;
		public long lastContactUpdateTime;
	}

	/**
	 * Blanks every scalar field that populateContactFromField can set and queues deletes for the
	 * associated records. Without this, a refill would duplicate addresses, contact points and
	 * URLs and keep fields removed remotely. The remote id is left alone because the populate step
	 * rewrites it.
	 */
	private static void clearContact(YahooContact contact, Batch batch) throws ActiveRecordException {
		contact.setPrefix(null);
		contact.setFirstName(null);
		contact.setMiddleName(null);
		contact.setLastName(null);
		contact.setSuffix(null);
		deleteAssociates(contact.getPhysicalAddresses(), batch);
		contact.setBirthday(null);
		contact.setAnniversary(null);
		contact.setNickname(null);
		deleteAssociates(contact.getContactPoints(), batch);
		contact.setJobTitle(null);
		contact.setCompanyName(null);
		contact.setNotes(null);
		deleteAssociates(contact.getUrls(), batch);
		contact.setGuid(null);
		contact.save(batch);
	}

	/**
	 * Loads every associated record and queues its delete in the given batch; nothing runs until
	 * that batch is executed.
	 */
	private static void deleteAssociates(Association.Many<? extends ActiveRecordBase> relation, Batch batch) throws ActiveRecordException {
		List<? extends ActiveRecordBase> associates = relation.findAll();
		for (ActiveRecordBase associate : associates) {
			associate.delete(batch);
		}
	}

	// Builds a comma-separated list of quoted SQL string literals
	private static String listToCDS(List<String> list) {
		StringBuilder listStr = new StringBuilder();
		for (String entry : list) {
			if (0 < listStr.length()) {
				listStr.append(", ");
			}
			// Example: ["a", "O'Neil"] becomes 'a', 'O''Neil'. An empty list gives an empty
			// string.
			listStr.append('\'').append(entry.replace("'", "''")).append('\'');
		}
		return listStr.toString();	
	}

	/**
	 * Announces that YahooContact rows changed, then runs Contact post-processing.
	 */
	private static void notifyAndPostProcess() throws ActiveRecordException {
		Database.notifyClassRefreshEvent(YahooContact.class);
		Contact.postProcess(false);
	}
	
	
	/**
	 * The remote id is set first. Each field is handled on its own, so one malformed field does
	 * not stop the rest of the contact.
	 */
	private void populateContactFromJSON(YahooContact contact, JSONObject contactObject, Batch batch) throws JSONException {
		contact.setRemoteContactId(contactObject.getString("id"));

		JSONArray fields = contactObject.getJSONArray("fields");
		for (int i = 0; i < fields.length(); i++) {
			// IllegalArgumentException comes from YahooFieldType.valueOf when the type name is
			// unknown.
			try {
				JSONObject field = fields.getJSONObject(i); 
				populateContactFromField(contact, field, batch);
			} catch (IllegalArgumentException e) {
				// Skip any fields of types we don't know about
				logger.warning("Got a YahooFieldType that we didn't know existed.  Skipping field.", e);
			} catch (JSONException e) {
				logger.warning("Error parsing field for YahooContact.  Skipping field.", e);
			} catch (ActiveRecordException e) {
				logger.warning("Error parsing field for YahooContact.  Skipping field.", e);
			}
		}
	}


	private static void populateContactFromField(YahooContact contact, JSONObject field, Batch batch) throws JSONException, ActiveRecordException, IllegalArgumentException {
		// The type string is upper-cased to match the enum constant, e.g. "yahooid" becomes
		// YAHOOID.
		YahooFieldType fieldType = YahooFieldType.valueOf(field.getString("type").toUpperCase());
		switch (fieldType) {

		case NAME:
			JSONObject nameObj = field.getJSONObject("value");
			contact.setPrefix(getStringOrNull(nameObj, "prefix", true));
			contact.setFirstName(getStringOrNull(nameObj, "givenName", true));
			contact.setMiddleName(getStringOrNull(nameObj, "middleName", true));
			contact.setLastName(getStringOrNull(nameObj, "familyName", true));
			contact.setSuffix(getStringOrNull(nameObj, "suffix", true));
			break;

		case ADDRESS:
			JSONObject addrObj = field.getJSONObject("value");
			Location addr = new Location();
			addr.setStreetAddress(getStringOrNull(addrObj, "street", true));
			addr.setCity(getStringOrNull(addrObj, "city", true));
			addr.setState(getStringOrNull(addrObj, "stateOrProvince", true));
			addr.setZipCode(getStringOrNull(addrObj, "postalCode", true));
			addr.setCountry(getStringOrNull(addrObj, "country", true));
			// A missing "flags" array throws JSONException before the push, so the address is
			// dropped.
			addr.setType(getAddrTypeFromFlags(field.getJSONArray("flags")));
			contact.getPhysicalAddresses().push(batch, addr);
			break;

		case BIRTHDAY: {
			// optJSONObject yields null for a missing or non-object value, which leaves the date
			// as clearContact set it.
			LocalDate bday = constructDate(field.optJSONObject("value"));
			if (null != bday) { 
				contact.setBirthday(bday);
			}
			break;
		}

		case ANNIVERSARY: { 
			LocalDate anniv = constructDate(field.optJSONObject("value"));
			if (null != anniv) {
				contact.setAnniversary(anniv);
			}
			break;
		}

		case NICKNAME:
			contact.setNickname(getStringOrNull(field, "value", true));
			break;

		case EMAIL:
			// Email, phone, IM, notes, link and GUID values are stored without entity decoding;
			// name, address, nickname, job title and company are decoded.
			String emailData = getStringOrNull(field, "value", false);
			if (emailData != null) {
				EmailAddress email = new EmailAddress();
				email.setValue(emailData);
				setEmailLabel(email, field.getJSONArray("flags"));
				contact.getContactPoints().push(batch, email);
			}
			break;

		case YAHOOID:
			String yahooIdData = getStringOrNull(field, "value", false);    				
			addIMAddressToContact(contact, batch, yahooIdData, "yahoo");
			break;					

		case OTHERID:
			String otherIdData = getStringOrNull(field, "value", false);
			String protocolName = getIMProtocolNameFromFlags(field.getJSONArray("flags"));
			addIMAddressToContact(contact, batch, otherIdData, protocolName);
			break;

		case PHONE:
			String phoneData = getStringOrNull(field, "value", false);
			if (phoneData != null) {
				PhoneNumber p = new PhoneNumber();
				p.setValue(phoneData);
				setPhoneLabel(p, field.getJSONArray("flags"));
				contact.getContactPoints().push(batch, p);
			}
			break;

		case JOBTITLE: 
			contact.setJobTitle(getStringOrNull(field, "value", true));
			break;

		case COMPANY:
			contact.setCompanyName(getStringOrNull(field, "value", true));
			break;

		case NOTES:
			contact.setNotes(getStringOrNull(field, "value", false));
			break;

		case LINK:
			String linkData = getStringOrNull(field, "value", false);
			if (linkData != null) {
				String label = getUrlTypeFromFlags(field.getJSONArray("flags"));        		
				ContactUrl url = new ContactUrl(label, linkData);
				contact.getUrls().push(batch, url);
			}
			break;

		case GUID:
			contact.setGuid(getStringOrNull(field, "value", false));
			break;

		default:
			break;
		}
	}
	
	/**
	 * A null address (missing or empty value) adds nothing.
	 */
	private static void addIMAddressToContact(YahooContact contact, Batch batch, String imAddr, String protocolName) throws ActiveRecordException {
		if (imAddr != null) {
			IMName im = new IMName();
			im.setServiceName(protocolName);
			im.setValue(imAddr);
			contact.getContactPoints().push(batch, im);
		}
	}
	
	/**
	 * Year, month and day are all required; if any is missing or not an integer, the date is
	 * logged and dropped.
	 */
	private static LocalDate constructDate(JSONObject jsonObj) {
		if (null == jsonObj) {
			return null;
		}
		try {
			int year = jsonObj.getInt("year");
			int month = jsonObj.getInt("month");
			int day = jsonObj.getInt("day");
			return new LocalDate(year, month, day);
		} catch (JSONException e) {
			logger.warning("Error parsing date. Not adding date to contact.", e);
		}
		return null;
	}

	private static String getUrlTypeFromFlags(JSONArray flags) {
		try { 
			// join quotes each string element, e.g. ["work","blog"] gives "\"work\" \"blog\"",
			// which ends up as "work blog". Empty flags give "".
			String flagsStr = flags.join(" ");
			String label = flagsStr.replace("\"", ""); // rid quotes 
			return label.toLowerCase();			
		} catch (JSONException e) {
			logger.warning("Error parsing url flags. Not adding label to url.", e);
		}
		return null;
	}

	/**
	 * The first matching flag wins, checked in the order home, personal, work. ["work","home"]
	 * therefore gets label 0, and no match also gives 0.
	 */
	private static void setEmailLabel(EmailAddress email, JSONArray flags) {
		if (jsonArrayContainsString(flags, "home")) {
			email.setLabel(0);
		} else if (jsonArrayContainsString(flags, "personal")) {
			email.setLabel(0);				
		}else if (jsonArrayContainsString(flags, "work")) {
			email.setLabel(1);
		} else {
			email.setLabel(0);
		}
	}

	/**
	 * Uses the same precedence as setEmailLabel, but returns 2 when none of the flags match.
	 */
	private static int getAddrTypeFromFlags(JSONArray flags) {        	
		if (jsonArrayContainsString(flags, "home")) {
			return 0;
		} else if (jsonArrayContainsString(flags, "personal")) {
			return 0;				
		}else if (jsonArrayContainsString(flags, "work")) {
			return 1;
		}

		return 2;
	}
	
	/**
	 * The order of checks decides conflicts. ["mobile","work"] gives 3. "fax" is checked before a
	 * plain "work", so ["work","fax"] gives 6, and fax without work gives 5.
	 */
	private static void setPhoneLabel(PhoneNumber phone, JSONArray flags) {
		if (jsonArrayContainsString(flags, "home")) {
			phone.setLabel(0);
		} else if (jsonArrayContainsString(flags, "mobile")) { 
			phone.setLabel(3);
		} else if (jsonArrayContainsString(flags, "pager")) {
			phone.setLabel(4);
		} else if (jsonArrayContainsString(flags, "fax")) {   
			if (jsonArrayContainsString(flags, "work")) {
				phone.setLabel(6);	        			
			} else if (jsonArrayContainsString(flags, "personal")) {
				phone.setLabel(5);
			} else {
				phone.setLabel(5);					
			}
		} else if (jsonArrayContainsString(flags, "work")) {
			phone.setLabel(1);
		} else if (jsonArrayContainsString(flags, "personal")) {
			phone.setLabel(0);
		} else if (jsonArrayContainsString(flags, "yahoophone")) {
			phone.setLabel(2, "yahoophone");
		} else if (jsonArrayContainsString(flags, "external")) {
			phone.setLabel(2, "Other");
		} else {
			// Otherwise the first flag becomes the custom label, or "Other" when the array is
			// empty.
			phone.setLabel(2, flags.optString(0, "Other"));
		}
	}

	/**
	 * Returns the first listed service that is present, in the order of the checks. Some flags are
	 * renamed ("google" to "gmail", "dotmac" to ".mac"), and "noDomain" is used when nothing
	 * matches.
	 */
	private static String getIMProtocolNameFromFlags(JSONArray flags) {
		if (jsonArrayContainsString(flags, "google")) {
			return "gmail";
		} else if (jsonArrayContainsString(flags, "aol")) {
			return "aol";
		} else if (jsonArrayContainsString(flags, "msn")) {
			return "msn";
		} else if (jsonArrayContainsString(flags, "jabber")) {
			return "jabber";
		} else if (jsonArrayContainsString(flags, "icq")) {
			return "icq";
		} else if (jsonArrayContainsString(flags, "skype")) {
			return "skype";
		} else if (jsonArrayContainsString(flags, "irc")) {
			return "irc";
		} else if (jsonArrayContainsString(flags, "qq")) {
			return "qq";
		} else if (jsonArrayContainsString(flags, "dotmac")) {
			return ".mac";
		} else if (jsonArrayContainsString(flags, "yjp")) {
			return "yjp";
		} else if (jsonArrayContainsString(flags, "lcs")) {
			return "lcs";
		} else {
			return "noDomain";
		}		
	}

	/**
	 * Missing keys and empty strings both become null, so callers use null alone as "no value".
	 * With remapChars, "Tom &amp; Jerry" becomes "Tom & Jerry".
	 */
	private static String getStringOrNull(JSONObject field, String key, boolean remapChars) {
		String value = field.optString(key, null);
		if (null == value || value.equals("")) {
			return null;
		}
		
		if (!remapChars) {
			return value;
		}
		
		// JSON APIs substitutes certain characters with character codes
		// substitute back 
		value = value.replaceAll("&[Aa]mp;", "&");
		// The ampersand is replaced first, so "&amp;quot;" ends up as a plain double quote.
		value = value.replaceAll("&[Qq]uot;", "\"");
		value = value.replaceAll("&#39;", "'");
		
		return value;
	}

	/**
	 * Compares case-insensitively, so "Work" matches "work".
	 */
	private static boolean jsonArrayContainsString(JSONArray array, String str) {
		for (int i = 0; i < array.length(); i++) {
			String element = array.optString(i, null);
			if (null != element && element.equalsIgnoreCase(str)) {
				return true;
			}
		}
		return false;
	}
}
