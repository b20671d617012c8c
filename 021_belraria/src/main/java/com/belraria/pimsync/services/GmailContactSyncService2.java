/*
 * Synchronizes one local contact set with the user's Google contacts through the GData contacts
 * client, in both directions. setup logs in, builds the feed URLs and finds the server's
 * "Contacts" system group, whose id it stores on defaultSet. fetchChanges pages through server
 * entries changed since the last sync key and maps each into a GmailContact through
 * generateContact and copyFieldsToContact, then downloads flagged photos. sendChanges walks local
 * change events and calls addToServer, updateOnServer or a server delete. Etags guard both
 * directions: an unchanged etag skips a download, and a mismatched etag blocks an upload or
 * delete.
 */
package com.belraria.pimsync.services;

import com.google.gdata.client.Query;
import com.google.gdata.client.Service;
import com.google.gdata.client.contacts.ContactsService;
import com.google.gdata.data.Content;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Link;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.contacts.ContactEntry;
import com.google.gdata.data.contacts.ContactFeed;
import com.google.gdata.data.contacts.ContactGroupEntry;
import com.google.gdata.data.contacts.ContactGroupFeed;
import com.google.gdata.data.contacts.GroupMembershipInfo;
import com.google.gdata.data.extensions.ExtendedProperty;
import com.google.gdata.data.extensions.OrgName;
import com.google.gdata.data.extensions.OrgTitle;
import com.google.gdata.data.extensions.Organization;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.InvalidEntryException;
import com.google.gdata.util.PreconditionFailedException;
import com.google.gdata.util.ResourceNotFoundException;
import com.google.gdata.util.ServiceException;
import com.belraria.accounts.Account;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.luna.message.RdxReport;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.FreeformLocation;
import com.belraria.pim.GmailContact;
import com.belraria.pim.IMName;
import com.belraria.pim.LocalDate;
import com.belraria.pim.Location;
import com.belraria.pim.LoginException;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.QuickDialSaver;
import com.belraria.pimsync.data.GmailContactSet;
import com.belraria.pimsync.transports.GDataTransport;
import com.belraria.service.login.LoginResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fetch and send paths read defaultSet, service and feedUrl, which setup fills, so setup has
 * to run on an instance before either of them.
 */
public class GmailContactSyncService2 extends GoogleSyncService2 implements
		ContactSyncService {

	/**
	 * The single folder this service syncs. Its remoteId holds the server id of the "Contacts"
	 * system group, used as the group filter in every query and as the membership of uploaded
	 * contacts.
	 */
	private GmailContactSet defaultSet;
	/**
	 * Client for all server calls; it is only authenticated once setup has passed it the user
	 * token.
	 */
	private ContactsService service;
	/**
	 * Both URLs are the base URL, overridable through a system property, followed by
	 * "default/full".
	 */
	private URL feedUrl;
	private URL groupsUrl;

	/**
	 * Passed to the ContactsService constructor as the client application name.
	 */
	public static final String APP_NAME = "Palm-Sync-0.1";
	private static final String BASE_URL = "https://www.google.com/m8/feeds/contacts/";
	private static final String BASE_GROUPS_URL = "https://www.google.com/m8/feeds/groups/";
	/**
	 * REL_CONTACT_PHOTO and CONTENT_TYPE_CONTACT_PHOTO are always passed together to getLink to
	 * pick an entry's photo link.
	 */
	private static final String REL_CONTACT_PHOTO = "http://schemas.google.com/contacts/2008/rel#photo";
	private static final String CONTENT_TYPE_CONTACT_PHOTO = "image/*";
	/**
	 * Compared with the system group id of each group entry in setup to find the group new
	 * contacts belong to.
	 */
	private static final String GROUP_MY_CONTACTS = "Contacts";
	/**
	 * Fallback rel used whenever a local label number has no row in the matching table.
	 */
	private static final String DEFAULT_REL = "http://schemas.google.com/g/2005#other";

	/**
	 * Rows of server rel and local label number. lookup scans from the top and returns the first
	 * match, so both fax rels read in as 6, but label 6 always goes back out as the work fax rel
	 * because that row comes first. Label 2 pairs with DEFAULT_REL and is also the number that
	 * carries a custom label.
	 */
	private static final Object[][] TABLE_PHONE_REL = {
		{ "http://schemas.google.com/g/2005#home", 0 },
		{ "http://schemas.google.com/g/2005#work", 1 },
		{ DEFAULT_REL, 2 },
		{ "http://schemas.google.com/g/2005#mobile", 3 },
		{ "http://schemas.google.com/g/2005#pager", 4 },
		{ "http://schemas.google.com/g/2005#home_fax", 5 },
		{ "http://schemas.google.com/g/2005#work_fax", 6 },
		{ "http://schemas.google.com/g/2005#fax", 6 },
	};

	/**
	 * Used for emails and IM names: labels 0, 1 and 2 for home, work and other.
	 */
	private static final Object[][] TABLE_GENERIC_REL = {
		{ "http://schemas.google.com/g/2005#home", 0 },
		{ "http://schemas.google.com/g/2005#work", 1 },
		{ DEFAULT_REL, 2 },
	};

	/**
	 * Same numbering as the generic table, kept separate for postal addresses.
	 */
	private static final Object[][] TABLE_ADDR_REL = {
		{ "http://schemas.google.com/g/2005#home", 0 },
		{ "http://schemas.google.com/g/2005#work", 1 },
		{ DEFAULT_REL, 2 },
	};

	/**
	 * Maps an IM protocol rel to a local service name. A value with no row passes through
	 * unchanged in either direction.
	 */
	private static final Object[][] TABLE_IM_PROTOCOL = {
		{ "http://schemas.google.com/g/2005#AIM", "aol" },
		{ "http://schemas.google.com/g/2005#MSN", "msn" },
		{ "http://schemas.google.com/g/2005#YAHOO", "yahoo" },
		{ "http://schemas.google.com/g/2005#SKYPE", "skype" },
		{ "http://schemas.google.com/g/2005#QQ", "qq" },
		{ "http://schemas.google.com/g/2005#GOOGLE_TALK", "gmail" },
		{ "http://schemas.google.com/g/2005#ICQ", "icq" },
		{ "http://schemas.google.com/g/2005#JABBER", "jabber" },
	};

	/**
	 * Names of the two extended properties this class writes itself: PROPERTY_URLS holds a JSON
	 * array of label/url objects, PROPERTY_MISC a JSON object of birthday, anniversary, spouse,
	 * children, department and nickname.
	 */
	private static final String PROPERTY_URLS = "PALM_URLS";
	private static final String PROPERTY_MISC = "PALM_MISC";

	/**
	 * Returns the first GmailContactSet in the account's folder, or creates one and pushes it
	 * through batch b when there is none; setup calls it with a null batch.
	 */
	public static GmailContactSet generateDefaultSet(Batch b, Account account)
			throws ActiveRecordException {
		GmailContactSet set = ActiveRecord.findFirst(account
				.getFolder().sqlAll(GmailContactSet.class));
		if (null == set) {
			set = new GmailContactSet();
			account.getFolder().push(b, set);
		}
		return set;
	}

	/**
	 * Returns false when credentials are missing, login fails or a URL or record error occurs;
	 * throws LoginException only for a bad-authentication error. A failed group lookup is only
	 * logged and still returns true.
	 */
	@Override
	protected boolean setup(Account account) throws IOException,
			ActiveRecordException, LoginException {
		boolean success = false;
		try {
			defaultSet = generateDefaultSet(null, account);
			// Connect and read timeouts are both 30 seconds, in milliseconds.
			service = new ContactsService(APP_NAME);
			service.setConnectTimeout(30000);
			service.setReadTimeout(30000);
			// The system properties let the feeds point at another host; "default/full" selects
			// the authenticated user's full feed.
			feedUrl = new URL(System.getProperty("google.contacts.url", BASE_URL) + "default/full");
			groupsUrl = new URL(System.getProperty("google.groups.url", BASE_GROUPS_URL) + "default/full");
			if (account.getLogin() == null || account.getPassword() == null) {
				return false;
			}
			LoginResult login = null;

			// Right after the initial login the flag is cleared and a stored token is reused, so
			// only that one call skips a fresh login; every later call logs in again.
			if ( GDataTransport.justAfterInitialLogin )
			{
				GDataTransport.justAfterInitialLogin = false;
				if (account.getAuthToken() == null) {
					login = GDataTransport.login(account, "cp", account.getPassword());
				}
			}
			else
			{
				login = GDataTransport.login(account, "cp", account.getPassword());
			}

			// A null login means no login was attempted, so the stored token is used as is.
			if ((login != null)
					&& (!login.isSuccess() || account.getAuthToken() == null)) {
				logger.warning("Google contacts login failure for user="
						+ account.getLogin().hashCode() + " code="
						+ login.getErrorMessage());
				if ("AcctMgr_Bad_Authentication".equals(login
						.getErrorMessage())) {
					throw new LoginException();
				}
				return false;
			}

			// The stored token carries the "GoogleLogin auth=" prefix, and the client wants only
			// the part after it, so exactly that many leading characters are dropped without
			// checking them.
			String cleanedUpToken = account.getAuthToken().substring(
					"GoogleLogin auth=".length());
			service.setUserToken(cleanedUpToken);
			// The group lookup only runs while remoteId is unset; once found, the id is persisted
			// with update, so later setups skip the groups feed.
			try {
				if (defaultSet.getRemoteId() == null) {
					ContactGroupFeed groupFeed = service.getFeed(groupsUrl,
							ContactGroupFeed.class);
					for (ContactGroupEntry entry : groupFeed.getEntries()) {
						if (entry.hasSystemGroup()
								&& GROUP_MY_CONTACTS.equals(entry
										.getSystemGroup().getId())) {
							defaultSet.setRemoteId(entry.getId());
							defaultSet.update(new String[] { "remoteId" });
							logger.info("initializing default contact group");
							break;
						}
					}
					if (defaultSet.getRemoteId() == null) {
						logger
								.warning("unable to get 'My Contacts' system group, new contacts will appear under 'Suggested Contacts'...");
					}
				}
			} catch (ServiceException e) {
				String message = "ServiceException of type '"
						+ e.getClass().getCanonicalName()
						+ "' during Google login - fetching default set id";
				logger.warning(message);
			} catch (Exception e) {
				logger.warning("error fetching google contact groups", e);
			}
			// Reached even when the group lookup failed or found nothing; addToServer then uploads
			// contacts without a group membership.
			success = true;
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		} catch (MalformedURLException e) {
			logger.warning("", e);
		}
		return success;
	}

	/**
	 * Always a one-element list holding defaultSet, so each sync covers exactly one folder.
	 */
	@Override
	protected List<? extends ActiveRecordFolder> getFolders()
			throws ActiveRecordException {
		List<ActiveRecordFolder> list = new ArrayList<ActiveRecordFolder>();
		list.add(defaultSet);
		return list;
	}

	/**
	 * Maps remoteId to etag for contacts deleted on the device but not yet deleted on the server,
	 * limited to this set. fetchChanges uses it to avoid recreating them: for example a local
	 * delete of remote id X with etag E hides a fetched X with etag E, but X with etag F, edited
	 * on the server since, is handled normally.
	 */
	Map<String, String> getServerIdsOfDeletedEvents(ContactSet set, SyncSession syncSession, List<SyncEvent.Record> events) {
		Map<String, String> ids = new HashMap<String, String>();
		for (SyncEvent.Record event : events) {
			// we only want deleted records from the PIM that haven't been synced up to Google
			if (event.isSyncChange() || (event.getType() != SyncEvent.Type.DELETED)) {
				continue;
			}
			List<Attribute> attrs = new ArrayList<Attribute>();
			Attribute remoteIdAttr = new Attribute("remoteContactId", String.class);
			Attribute etagAttr = new Attribute("etag", String.class);
			// The row is already gone, so the remote id, etag and set key are read from the sync
			// session's copy of the deleted record.
			Attribute contactSetIdAttr = new Attribute(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
			attrs.add(remoteIdAttr);
			attrs.add(etagAttr);
			attrs.add(contactSetIdAttr);
			try {
				boolean success = syncSession.readFields(GmailContact.class, event, attrs);
				if (success) {
					Long setId = (Long)contactSetIdAttr.getValue();
					if (setId == null) {
						continue;
					}
					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					// Drops events whose set no longer exists or is a different set, so another
					// set's deletions never hide entries here.
					if ((setOfDeletedRecord == null) || (set.getId() != setId)) {
						continue;
					}
					String etag = (String)etagAttr.getValue();
					String remoteId = (String)remoteIdAttr.getValue();
					ids.put(remoteId, etag);
					logger.info("got deleted event to possibly ignore from server feed: record id=" +  event.getId());
				}
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
		}
		return ids;
	}

	/**
	 * Pages through changed entries 100 at a time. The feed's updated time from the first page
	 * becomes both the upper bound for the later pages and the returned sync key, so changes made
	 * during paging fall into the next sync. For example 250 changes come back as pages of 100,
	 * 100 and 50, and the loop ends on the first empty page.
	 */
	@Override
	protected String fetchChanges(ActiveRecordFolder folder,
			String lastSyncKey, SyncSession syncSession, List<SyncEvent.Record> events) throws IOException,
			ActiveRecordException, Exception {
		int offset = 0;
		int max = 100;
		// In milliseconds: during a long fetch, refresh events go out at most once every 10
		// seconds.
		int notifyInterval = 10000;
		GmailContactSet set = (GmailContactSet) folder;

		// Built from the pending events before any server entry is read, so the check at each
		// entry sees every unsent local delete.
		Map<String, String> ignoreIds = getServerIdsOfDeletedEvents(set, syncSession, events);

		Query q = generateQuery(lastSyncKey, null, offset, max);
		ContactFeed contactFeed = service.query(q, ContactFeed.class);
		List<ContactEntry> entries = contactFeed.getEntries();
		String currSyncKey = contactFeed.getUpdated().toString();
		PIMSyncService.instanceLogger.info("feed updatetime=" + currSyncKey);
		long prevNotifyTime = System.currentTimeMillis();
		boolean emptySync = true;

		while (entries.size() > 0) {
			PIMSyncService.instanceLogger.info("got contacts, size="
					+ entries.size());
			for (ContactEntry serverRecord : entries) {
				// A server entry whose etag equals the etag of a locally deleted copy has not
				// changed since the delete, so it is skipped rather than brought back.
				if (ignoreIds.containsKey(serverRecord.getId())) {
					String deletedEtag = ignoreIds.get(serverRecord.getId());
					if ((deletedEtag != null) && deletedEtag.equals(serverRecord.getEtag())) {
						logger.warning("FETCHED GOOGLE CONTACT HAS EXACT MATCH IN DELETED TABLE, IGNORING!!!");
						continue;
					}
					logger.info("FETCHED GOOGLE CONTACT IS IN DELETED TABLE but etag mismatch, handling normally");
				}
				// Each entry gets its own batch. It executes even when save is false, because
				// copyFieldsToContact may have queued a local delete in it.
				Batch b = Batch.create();
				GmailContact c = generateContact(serverRecord);
				// Created before the fields are copied and restored after the batch runs, because
				// copyFieldsToContact deletes and recreates the contact's contact points.
				QuickDialSaver qdSaver = new QuickDialSaver(c);
				boolean save = copyFieldsToContact(b, serverRecord, c);
				boolean isNew = false;
				// New contacts join the set through its association; existing ones are saved
				// through saveAndAutoLink.
				if (save) {
					if (c.isNewRecord()) {
						set.getAssociation().push(b, c);
						isNew = true;
					} else {
						c.saveAndAutoLink(b);
					}
				}
				b.execute();
				qdSaver.restoreQuickDials(c);
				if (save) {
					if (isNew) {
						logger.info("fetched new gmail contact, id=" + c.getId());
					} else {
						logger.info("updated gmail contact, id=" + c.getId());
					}
				}
				long currTime = System.currentTimeMillis();
				if (currTime > (prevNotifyTime + notifyInterval)) {
					Database.notifyClassRefreshEvent(GmailContact.class);
					prevNotifyTime = currTime;
				}
				emptySync = false;
			}
			// Runs once per page, after all of that page's contacts are written.
			Contact.postProcess(true);
			if (entries.size() < max) {
			}
			// The next query starts after every entry seen so far and keeps the same updated
			// window.
			offset += entries.size();
			q = null;
			contactFeed = null;
			entries = null;
			q = generateQuery(lastSyncKey, currSyncKey, offset, max);
			contactFeed = service.query(q, ContactFeed.class);
			entries = contactFeed.getEntries();
		}
		// Covers every contact in the set still flagged photoInvalid, including ones left over
		// from earlier fetches, not just this run's.
		fetchPhotosForSet(set);
		// emptySync turns false for any entry not skipped by the deleted-record check, even one
		// whose etag was already current.
		if (!emptySync) {
			Database.notifyClassRefreshEvent(GmailContact.class);
		}
		// The sync key is the first page's feed timestamp, not the time the loop finished.
		return currSyncKey;
	}

	/**
	 * updatedMin and updatedMax are feed timestamps in string form; a null bound is left off the
	 * query.
	 */
	private Query generateQuery(String updatedMin, String updatedMax,
			int offset, int max) {
		Query q = new Query(feedUrl);
		if (updatedMin != null) {
			q.setUpdatedMin(DateTime.parseDateTime(updatedMin));
		}
		if (updatedMax != null) {
			q.setUpdatedMax(DateTime.parseDateTime(updatedMax));
		}
		// Deleted entries are requested so that copyFieldsToContact can remove their local copies.
		q.setStringCustomParameter("showdeleted", "true");
		q.setStringCustomParameter("group", defaultSet.getRemoteId());
		// The feed's start index is one-based, so offset 100 becomes start index 101; offset 0
		// leaves the server default.
		if (offset > 0) {
			q.setStartIndex(offset + 1); // one-indexed
		}
		if (max > 0) {
			q.setMaxResults(max);
		}
		return q;
	}

	/**
	 * Reads the ids of this set's contacts flagged photoInvalid, then loads and downloads them in
	 * windows of 100 through an id IN list. For example 230 ids give windows 0–99, 100–199 and
	 * 200–229. A failed download leaves the flag set, so it is retried on the next fetch.
	 */
	private void fetchPhotosForSet(ContactSet set)
			throws ActiveRecordException {
		SqlFind<ActiveRecordSlice> needPhotosQuery = Sql
				.all(GmailContact.class).where(
						Sql.whereIs(GmailContact.contactSetRelationship,
								set.getId())
								+ " AND photoInvalid", new Object[] {})
				.slices(new Object[] {});
		List<ActiveRecordSlice> needPhotos = ActiveRecord.find(needPhotosQuery);
		int windowSize = 100;
		for (int offset = 0; offset < needPhotos.size(); offset += windowSize) {
			StringBuilder in = new StringBuilder();
			in.append("id IN (");
			boolean first = true;
			// The inner loop stops at the window end or the list end, whichever comes first, so
			// the last window can be short.
			for (int i = offset; (i < (offset + windowSize))
					&& (i < needPhotos.size()); i++) {
				if (first) {
					first = false;
				} else {
					in.append(",");
				}
				in.append(needPhotos.get(i).getId());
			}
			in.append(")");
			logger.info("fetching photos for ids: " + in.toString());
			List<GmailContact> window = ActiveRecord.find(Sql.all(
					GmailContact.class).where(in.toString(), new Object[] {}));
			for (GmailContact c : window) {
				Contact.ContactPicture pic = c.generatePicturePath(Contact.PictureType.SQUARE);
				try {
					downloadImage(c.getPhotoLink(), pic.getPath());
					// Marks this write as coming from sync, the same flag sendChanges tests on
					// events before pushing them.
					c.setSyncChange(true);
					c.setPicturePath(pic);
					c.setPhotoInvalid(false);
					c.update(new String[] { "pictureLoc",
							"photoInvalid",
							"pictureLocSquare" });
					logger
							.info("gmail successfully fetched contact photo for: "
									+ c.getId());
				} catch (ResourceNotFoundException rnfe) {
					logger.warning("contact photo not found, skipping "
							+ c.getId());
				} catch (Exception e) {
					logger.warning("contact photo exception: id=" + c.getId(),
							e);
				}
			}
		}
	}

	/**
	 * Handles each local event on its own. Events marked as sync changes are skipped, changes are
	 * added or updated on the server, and deletions are removed from the server only when the
	 * server etag still matches. An InvalidEntryException ends only its own event's handling; the
	 * loop goes on.
	 */
	@Override
	protected void sendChanges(ActiveRecordFolder folder,
			SyncSession syncSession, List<SyncEvent.Record> events) throws ActiveRecordException,
			IOException, Exception {
		ContactSet set = (ContactSet) folder;

		for (SyncEvent.Record event : events) {
			try {
				// skip this event if it's sync related
				if (event.isSyncChange()) {
					continue;
				}

				// The record is reread by id and restricted to this set, so an event for another
				// set finds nothing and is skipped.
				if (event.getType() == SyncEvent.Type.CHANGED) {
					GmailContact contact = null;
					try {
						// properly fetch the record
						contact = ActiveRecord.findFirst(Sql.all(
								GmailContact.class).where(
								Sql.whereIs(
										GmailContact.contactSetRelationship,
										set.getId())
										+ " AND id = ?",
								new Object[] { event.getId() }));
					} catch (ActiveRecordException e) {
						logger.warning("", e);
					}
					if (contact == null) {
						continue;
					}
					logger.info("found changed contact, id=" + contact.getId());
					// Flagged before addToServer and updateOnServer save the contact, so those
					// writes count as sync changes.
					contact.setSyncChange(true);
					// No remote id means the contact was never uploaded, so it is inserted rather
					// than updated.
					if (contact.getRemoteContactId() == null) {
						addToServer(contact);
					} else {
						try {
							updateOnServer(contact);
						} catch (ResourceNotFoundException e) { // shouldn't see
																// this
							logger
									.warning(
											"SHOULDN'T SEE THIS: ignoring attempt to update gmail contact on server that doesn't exist",
											e);
						}
					}
				} else if (event.getType() == SyncEvent.Type.DELETED) {
					// read the fields we need in order to delete the GmailContact
					// objects currently out on the server
					List<Attribute> attrs = new ArrayList<Attribute>();
					// The deleted row is gone, so the self link, etag and set key come from the
					// sync session.
					Attribute selfLinkAttr = new Attribute("selfLink", String.class);
					Attribute etagAttr = new Attribute("etag", String.class);
					Attribute contactSetIdAttr = new Attribute(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
					attrs.add(selfLinkAttr);
					attrs.add(etagAttr);
					attrs.add(contactSetIdAttr);
					try {
						boolean success = syncSession.readFields(GmailContact.class, event, attrs);
						if (success) {
							// sanity check: does this event actually pertain to this sync session??
							Long setId = (Long)contactSetIdAttr.getValue();
							// The checks up to the self link skip deletions with no set, with a
							// set that no longer exists, or from another set.
							if (setId == null) {
								logger.info("found contact deleted event with NO contact set at all, skipping");
								continue;
							}
							ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
							if (setOfDeletedRecord == null) {
								logger.info("found contact deleted event with no valid contact set, skipping");
								continue;
							}
							if (set.getId() != setId) {
								logger.info("got deleted event but it's for a different contact set, skipping");
								continue;
							}
							// we're good
							logger.info("got deleted event: record id=" +  event.getId());
							String etag = (String)etagAttr.getValue();
							String selfLink = (String)selfLinkAttr.getValue();
							// A null self link means the contact never reached the server, so
							// there is nothing to delete there.
							if (selfLink == null) {
								logger.info("ignoring deleted event; this record was never uploaded to begin with");
								continue;
							}
							logger.info("deleting record, id=" +  event.getId());
							try {
								ContactEntry entry = service.getEntry(new URL(selfLink), ContactEntry.class);
								// The server copy is deleted only if it is unchanged since the
								// last sync; a newer server copy is left in place.
								if (entry.getEtag().equals(etag)) {
									entry.delete();
								} else {
									logger.warning("etag mismatch, not deleting contact: our etag=" + etag + " server etag=" + entry.getEtag());
								}
							} catch (ResourceNotFoundException e) { // shouldn't see this
								logger.warning("SHOULDN'T SEE THIS: ignoring attempt to delete gmail contact on server that doesn't exist", e);
							}
						} else {
						logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
						}
					} catch (ActiveRecordException e) {
						logger.warning("", e);
					}
				}
			} catch(InvalidEntryException e){
				// Also reported through RdxReport, then the loop moves on to the next event.
				logger.severe( "Invalid Entry from googlecontactsync",e);
				RdxReport.ReportAppFatal(e);
			}
		}
	}

	/**
	 * Fetches the server entry, refuses the update when its etag differs from the stored one, then
	 * copies the local fields over it and stores the returned etag. The photo follows: a local
	 * picture is uploaded unless both photo etags exist and differ, and with no local picture an
	 * existing server photo is deleted.
	 */
	private void updateOnServer(GmailContact contact) throws IOException,
			ServiceException, ActiveRecordException, JSONException {
		ContactEntry existing = service.getEntry(new URL(contact.getSelfLink()),
				ContactEntry.class);
		// ensure the etag values match. if not, log a warning
		if (!existing.getEtag().equals(contact.getEtag())) {
			// On mismatch nothing local is changed, so the contact keeps its old etag.
			logger
					.warning("etag mismatch, unable to upload update to contact because server version is newer. name="
							+ contact.generateFullName()
							+ " our etag="
							+ contact.getEtag()
							+ " server etag=" + existing.getEtag());
			return;
		}
		// copyFieldsToEntry replaces the entry's field lists rather than merging them, so values
		// present only on the server are dropped.
		copyFieldsToEntry(contact, existing);
		if (logger.isInfoLoggable) {
			logger.info("UPDATING CONTACT:");
			printContact(existing);
		}
		// The update result carries the new etag and photo link; the entry that was sent is not
		// reused after this.
		ContactEntry updated = existing.update();
		if (logger.isInfoLoggable) {
			logger.info("GOT UPDATED CONTACT RESPONSE:");
			printContact(updated);
		}
		// Saved before the photo step; uploadImage later overwrites it, since a photo change gives
		// the entry a new etag.
		contact.setEtag(updated.getEtag());
		contact.update(new String[] { "etag" });
		String localPic = contact.getPic(Contact.PictureType.SQUARE);
		// Both a null and an empty picture path count as having no local photo.
		if ((null != localPic) && (localPic.length() != 0)) {
			// now deal with photo
			Link photoLink = updated.getLink(REL_CONTACT_PHOTO,
					CONTENT_TYPE_CONTACT_PHOTO);
			// if both sides have a photo etag, they must match
			String localEtag = contact.getPhotoEtag();
			String remoteEtag = photoLink.getEtag();
			// If either photo etag is missing, the upload goes ahead.
			if ((localEtag != null) && (remoteEtag != null)
					&& !localEtag.equals(remoteEtag)) {
				logger
						.warning("photo etag mismatch, not uploading photo update, server wins. name= "
								+ contact.generateFullName()
								+ " our photo etag="
								+ contact.getPhotoEtag()
								+ " server photo etag=" + photoLink.getEtag());
				return;
			}
			// The remote photo etag, which may be null, is sent as the precondition for the photo
			// request.
			uploadImage(contact, photoLink.getHref(), remoteEtag);
			contact.save(); // need to save again, uploadImage will change some
							// fields
		} else {
			Link photoLink = updated.getLink(REL_CONTACT_PHOTO,
					CONTENT_TYPE_CONTACT_PHOTO);
			String remoteEtag = photoLink.getEtag();
			// A null photo etag means the server has no photo for this contact.
			if (null == remoteEtag) {
				// no picture on local or remote, nothing to do
			} else {
				// have remote image, should remove it
				URL photoUrl = new URL(photoLink.getHref());
				// The delete carries the photo etag, so it only removes the photo version just
				// read.
				service.delete(photoUrl, remoteEtag);
			}
		}
	}

	/**
	 * Builds a new entry from the local contact, adds it to the "Contacts" group when that id is
	 * known, inserts it, then stores the server's id, links and etag on the contact before
	 * uploading any photo.
	 */
	private void addToServer(GmailContact contact) throws IOException,
			ServiceException, ActiveRecordException, JSONException {
		ContactEntry addedContact = new ContactEntry();
		copyFieldsToEntry(contact, addedContact);
		// Without a known group id the entry is uploaded with no group membership at all.
		if (defaultSet.getRemoteId() != null) {
			GroupMembershipInfo membership = new GroupMembershipInfo();
			membership.setDeleted(false);
			membership.setHref(defaultSet.getRemoteId());
			addedContact.addGroupMembershipInfo(membership);
		} else {
			logger
					.warning("unable to find 'My Contacts' group, uploading new contact as 'suggested': "
							+ contact.getId());
		}
		if (logger.isInfoLoggable) {
			logger.info("ADDING CONTACT:");
			printContact(addedContact);
		}
		// Inserted into the user's full contacts feed; the returned entry holds the
		// server-assigned id and links.
		ContactEntry uploadedContact = service.insert(feedUrl,
				addedContact);
		if (logger.isInfoLoggable) {
			logger.info("GOT ADDED CONTACT RESPONSE:");
			printContact(uploadedContact);
		}
		// These fields drive later syncs: the remote id turns the next change into an update, and
		// the self link is used by updateOnServer, uploadImage and deletion.
		contact.setRemoteContactId(uploadedContact.getId());
		contact.setSelfLink(uploadedContact.getSelfLink().getHref());
		contact.setPhotoLink(uploadedContact.getLink(REL_CONTACT_PHOTO,
				CONTENT_TYPE_CONTACT_PHOTO).getHref());
		contact.setEditLink(uploadedContact.getEditLink().getHref());
		contact.setEtag(uploadedContact.getEtag());
		// Saved before the photo upload so that uploadImage can rely on the self link it reads.
		contact.save();
		// now deal with photo
		String pic = contact.getPic(Contact.PictureType.SQUARE);
		// A new entry has no server photo yet, so the upload is sent with no etag precondition.
		if ((null != pic) && pic.length() > 0) {
			uploadImage(contact, contact.getPhotoLink(), null);
			contact.save(); // need to save again, uploadImage will change some
							// fields
		}
	}

	/**
	 * Overwrites the entry's title, notes, organization, phones, emails, IMs, addresses and
	 * extended properties from the local contact. Each list is cleared and rebuilt, and contact
	 * points with empty values are skipped. Only freeform locations are sent as addresses.
	 */
	private void copyFieldsToEntry(GmailContact srcContact, ContactEntry dstEntry)
			throws ActiveRecordException, JSONException {
		dstEntry.setTitle(new PlainTextConstruct(srcContact.generateFullName()));
		// Content is cleared first, so notes removed locally are also removed on the server.
		dstEntry.setContent((Content) null);
		if (srcContact.getNotes() != null) {
			dstEntry.setContent(new PlainTextConstruct(srcContact.getNotes()));
		}
		String company = srcContact.getCompanyName();
		// An empty company or job title counts as missing, so a blank organization is never sent.
		if ((company != null) && (company.length() == 0)) {
			company = null;
		}
		String title = srcContact.getJobTitle();
		if ((title != null) && (title.length() == 0)) {
			title = null;
		}
		// An organization is added only when a company or a title remains; it is always the work
		// rel and never primary.
		dstEntry.getOrganizations().clear();
		if ((company != null) || (title != null)) {
			Organization o = new Organization();
			o.setRel("http://schemas.google.com/g/2005#work");
			o.setPrimary(false);
			if (company != null) {
				OrgName name = new OrgName(company);
				o.setOrgName(name);
			}
			if (title != null) {
				OrgTitle orgTitle = new OrgTitle(title);
				o.setOrgTitle(orgTitle);
			}
			dstEntry.addOrganization(o);
		}
		List<PhoneNumber> phones = new ArrayList<PhoneNumber>();
		List<EmailAddress> emails = new ArrayList<EmailAddress>();
		List<IMName> ims = new ArrayList<IMName>();
		List<Location> addrs = srcContact.getPhysicalAddresses().findAll();
		List<ContactPoint> contactPts = srcContact.getContactPoints()
				.findAll();
		for (ContactPoint cp : contactPts) {
			String val = cp.getValue();
			if (val == null || val.length() == 0) {
				logger
						.warning("ignoring contact point with empty val: "
								+ cp.getType());
				continue;
			}
			if (cp instanceof PhoneNumber) {
				phones.add((PhoneNumber) cp);
			} else if (cp instanceof EmailAddress) {
				emails.add((EmailAddress) cp);
			} else if (cp instanceof IMName) {
				ims.add((IMName) cp);
			} else {
				// An unrecognized contact point has its value set to null on the local object and
				// is not sent.
				cp.setValue(null);
				logger.warning("unrecognized contact point: " + cp);
			}
		}
		// Every contact point collected for a list is sent, after the label and rel mapping done
		// by the matching make method.
		dstEntry.getPhoneNumbers().clear();
		for (PhoneNumber ph : phones) {
			com.google.gdata.data.extensions.PhoneNumber googlePhone = makeGDataPhone(ph);
			dstEntry.addPhoneNumber(googlePhone);
		}
		dstEntry.getEmailAddresses().clear();
		for (EmailAddress e : emails) {
			com.google.gdata.data.extensions.Email gEmail = makeGDataEmail(e);
			dstEntry.addEmailAddress(gEmail);
		}
		dstEntry.getImAddresses().clear();
		for (IMName im : ims) {
			com.google.gdata.data.extensions.Im gIm = makeGDataIm(im);
			dstEntry.addImAddress(gIm);
		}
		dstEntry.getPostalAddresses().clear();
		// Non-freeform locations are logged and left out.
		for (Location addr : addrs) {
			if (addr instanceof FreeformLocation) {
				FreeformLocation freeformAddr = (FreeformLocation) addr;
				String val = freeformAddr.getFreeformAddress();
				if (val == null || val.length() == 0) {
					logger.warning("ignoring address with empty val");
					continue;
				}
				com.google.gdata.data.extensions.PostalAddress gAddr = makeGDataAddress(freeformAddr);
				dstEntry.addPostalAddress(gAddr);
			} else {
				logger
						.warning("unexpected non-freeform location for google contact");
			}
		}
		copyExtraFieldsFromContactToEntry(srcContact, dstEntry);
	}

	/**
	 * Packs the misc fields into one JSON property and the URLs into another, then adds custom
	 * fields as extended properties with unique names. A custom field whose name is already used,
	 * including one of the two reserved names when that property was written, is logged and
	 * dropped, so the first one wins.
	 */
	private void copyExtraFieldsFromContactToEntry(GmailContact srcContact,
			ContactEntry dstEntry) throws JSONException, ActiveRecordException {
		List<String> keys = new ArrayList<String>();
		// JSONObject.put with a null value adds no key, so with only a nickname set this becomes
		// {"nickname":"Bo"}, and with nothing set the misc property is left out.
		JSONObject misc = new JSONObject();
		misc.put("birthday", srcContact.getBirthdayStr());
		misc.put("anniversary", srcContact.getAnniversaryStr());
		misc.put("spouse", srcContact.getSpouse());
		misc.put("children", srcContact.getChildren());
		misc.put("deptName", srcContact.getDeptName());
		misc.put("nickname", srcContact.getNickname());
		dstEntry.getExtendedProperties().clear();
		// Extended properties are cleared before this check, so fields removed locally also
		// disappear on the server.
		if (misc.length() > 0) {
			ExtendedProperty miscProperty = new ExtendedProperty();
			miscProperty.setName(PROPERTY_MISC);
			miscProperty.setValue(misc.toString());
			keys.add(miscProperty.getName());
			dstEntry.addExtendedProperty(miscProperty);
		}
		// Each URL becomes an object with label and url keys, and the array is sent only if it is
		// not empty.
		JSONArray urls = new JSONArray();
		for (ContactUrl url : srcContact.getUrls().findAll()) {
			JSONObject urlJson = new JSONObject();
			urlJson.put("label", url.getLabel());
			urlJson.put("url", url.getUrl());
			urls.put(urlJson);
		}
		if (urls.length() > 0) {
			ExtendedProperty urlsProperty = new ExtendedProperty();
			urlsProperty.setName(PROPERTY_URLS);
			urlsProperty.setValue(urls.toString());
			keys.add(urlsProperty.getName());
			dstEntry.addExtendedProperty(urlsProperty);
		}
		// Fields with a null name or value are skipped before the uniqueness check.
		for (CustomContactField field : srcContact.getCustomFields().findAll()) {
			ExtendedProperty customProperty = new ExtendedProperty();
			String tempName = field.getName();
			String tempValue = field.getValue();
			if ((tempName == null)||(tempValue == null))
			{
				continue;
			}
			customProperty.setName(tempName);
			customProperty.setValue(tempValue);
			// keys already holds the reserved names written above, so custom fields cannot shadow
			// them.
			if (keys.contains(tempName) == false) {
				dstEntry.addExtendedProperty(customProperty);
				keys.add(tempName);
			} else {
				logger.warning("custom field key not unique, ignoring: "
						+ tempName);
			}
		}
	}

	/**
	 * Reverse of the extended-property packing: the misc JSON fills the contact's fields, and the
	 * URL JSON is pushed as ContactUrl records into batch b. It returns the other properties,
	 * keeping only the first of each name. A null or empty input list is returned as it came.
	 */
	private List<ExtendedProperty> copyKnownExtraFieldsFromEntryToContact(
			Batch b, List<ExtendedProperty> srcProperties,
			GmailContact dstContact) {
		// Nothing to parse, so the input itself is returned as the remainder.
		if ((srcProperties == null) || srcProperties.isEmpty()) {
			return srcProperties;
		}
		List<ExtendedProperty> remainder = new ArrayList<ExtendedProperty>();
		Set<String> keys = new HashSet<String>();
		for (ExtendedProperty field : srcProperties) {
			String key = field.getName();
			String val = field.getValue();
			boolean handled = false;
			// An empty or missing birthday or anniversary leaves the current value, but spouse,
			// children, department and nickname are set to null when their key is missing.
			if (PROPERTY_MISC.equals(key)) {
				try {
					JSONObject jsonVal = new JSONObject(val);
					String bdayStr = jsonVal.optString("birthday");
					if ((null != bdayStr) && (bdayStr.length() > 0)) {
						dstContact.setBirthday(new LocalDate(bdayStr));
					}
					String annivStr = jsonVal.optString("anniversary");
					if ((null != annivStr) && (annivStr.length() > 0)) {
						dstContact.setAnniversary(new LocalDate(annivStr));
					}
					dstContact.setSpouse(jsonVal.optString("spouse", null));
					dstContact.setChildren(jsonVal.optString("children", null));
					dstContact.setDeptName(jsonVal.optString("deptName", null));
					dstContact.setNickname(jsonVal.optString("nickname", null));

					handled = true;
				} catch (Exception e) {
					logger
							.warning("treating unrecognized misc property val as custom field");
					// If the value is not valid JSON, fields set before the failure stay set, and
					// the raw value is kept as a custom field under a name prefixed with
					// "UNKNOWN-", so it no longer collides with the reserved name on upload.
					field.setName("UNKNOWN-" + key);
				}
			} else if (PROPERTY_URLS.equals(key)) {
				try {
					JSONArray arr = new JSONArray(val);
					for (int i = 0; i < arr.length(); i++) {
						JSONObject srcUrl = arr.getJSONObject(i);
						ContactUrl dstUrl = new ContactUrl(srcUrl
								.optString("label", null), srcUrl.optString("url", null));
						dstContact.getUrls().push(b, dstUrl);
					}
					handled = true;
				} catch (Exception e) {
					logger
							.warning("treating unrecognized urls property val as custom field");
					field.setName("UNKNOWN-" + key);
				}
			}
			// Unhandled properties, including renamed ones, go to the remainder, and only the
			// first occurrence of a name is kept.
			if (!handled) {
				if (!keys.contains(key)) {
					remainder.add(field);
					keys.add(key);
				}
				handled = true;
			}
		}
		return remainder;
	}

	/**
	 * A location of type 2 with a name is sent with that name as a custom label; any other type
	 * goes through the address table. For example type 1 becomes the work rel, while an unmatched
	 * type such as 7 logs a warning and falls back to DEFAULT_REL.
	 */
	private com.google.gdata.data.extensions.PostalAddress makeGDataAddress(
			FreeformLocation loc) {
		com.google.gdata.data.extensions.PostalAddress gAddr = new com.google.gdata.data.extensions.PostalAddress();
		gAddr.setValue(loc.getFreeformAddress());
		gAddr.setPrimary(false);
		// A label and a rel are never both set on the same address.
		if ((loc.getType() == 2)
				&& (loc.getName() != null)) {
			gAddr.setLabel(loc.getName());
		} else {
			String rel = getAddrRelForLabel(loc.getType());
			if (rel != null) {
				gAddr.setRel(rel);
			} else {
				logger.warning("invalid rel for address obj: " + loc.getType());
				gAddr.setRel(DEFAULT_REL);
			}
		}
		return gAddr;
	}

	/**
	 * The local service name maps to a protocol through the protocol table; an unmatched name,
	 * such as a custom service, is sent as the protocol unchanged.
	 */
	private com.google.gdata.data.extensions.Im makeGDataIm(IMName im) {
		com.google.gdata.data.extensions.Im gIm = new com.google.gdata.data.extensions.Im();
		gIm.setAddress(im.getValue());
		gIm.setPrimary(false);
		// A null service name finds no row, so a null protocol is set.
		String protocol = getProtocolForServiceName(im.getServiceName());
		if (protocol == null) {
			protocol = im.getServiceName();
		}
		gIm.setProtocol(protocol);
		if ((im.getLabel() == 2)
				&& (im.getCustomLabel() != null)) {
			gIm.setLabel(im.getCustomLabel());
		} else {
			String rel = getGenericRelForLabel(im.getLabel());
			if (rel != null) {
				gIm.setRel(rel);
			} else {
				logger.warning("invalid rel for IM obj: " + im.getLabel());
				gIm.setRel(DEFAULT_REL);
			}
		}
		return gIm;
	}

	/**
	 * Same label rule as addresses: type 2 with a custom label sends the label, anything else maps
	 * through the generic table, with DEFAULT_REL as the fallback.
	 */
	private com.google.gdata.data.extensions.Email makeGDataEmail(EmailAddress e) {
		com.google.gdata.data.extensions.Email gEmail = new com.google.gdata.data.extensions.Email();
		gEmail.setAddress(e.getValue());
		gEmail.setPrimary(false);
		if ((e.getLabel() == 2)
				&& (e.getCustomLabel() != null)) {
			gEmail.setLabel(e.getCustomLabel());
		} else {
			String rel = getGenericRelForLabel(e.getLabel());
			if (rel != null) {
				gEmail.setRel(rel);
			} else {
				logger.warning("invalid rel for email obj: " + e.getLabel());
				gEmail.setRel(DEFAULT_REL);
			}
		}
		return gEmail;
	}

	/**
	 * Phones use the phone table, so for example label 5 goes out as the home fax rel, and label 6
	 * as the work fax rel.
	 */
	private com.google.gdata.data.extensions.PhoneNumber makeGDataPhone(
			PhoneNumber ph) {
		com.google.gdata.data.extensions.PhoneNumber gPhone = new com.google.gdata.data.extensions.PhoneNumber();
		gPhone.setPhoneNumber(ph.getValue());
		gPhone.setPrimary(false);
		// Label 2 only becomes a custom label when a custom label exists; otherwise it maps to
		// DEFAULT_REL.
		if ((ph.getLabel() == 2)
				&& (ph.getCustomLabel() != null)) {
			gPhone.setLabel(ph.getCustomLabel());
		} else {
			String rel = getPhoneRelForLabel(ph.getLabel());
			if (rel != null) {
				gPhone.setRel(rel);
			} else {
				logger.warning("invalid rel for phone obj: " + ph.getLabel());
				gPhone.setRel(DEFAULT_REL);
			}
		}
		return gPhone;
	}

	/**
	 * The sync object class is the contact class, GmailContact.
	 */
	@Override
	protected Class<? extends ActiveRecordBase> getSyncObjectClass() {
		return getContactClass();
	}

	/**
	 * Linking an account to a contact is delegated to BaseContactSyncService.
	 */
	@Override
	public boolean associateAccountWithContact(Batch batch, Account account,
			Contact contact) {
		return BaseContactSyncService.associate(batch, account, contact);
	}

	@Override
	public Class<? extends Contact> getContactClass() {
		return GmailContact.class;
	}

	/**
	 * Looks up the local contact by remote id across all GmailContact rows, not just this set.
	 * When none exists it returns a new unsaved contact with the remote id set, and the caller
	 * tells the two cases apart with isNewRecord.
	 */
	private GmailContact generateContact(ContactEntry serverRecord)
			throws ActiveRecordException {
		// The remote id is the server entry's id, the same value addToServer stores after an
		// insert.
		GmailContact c = ActiveRecord.findFirst(Sql.all(GmailContact.class)
				.where("remoteContactId = ?", serverRecord.getId()));
		if (c == null) {
			c = new GmailContact();
			c.setRemoteContactId(serverRecord.getId());
		}
		return c;
	}

	/**
	 * Returns true when the caller should save the contact, and false when its etag is already
	 * current or the server entry has been deleted. For an existing contact, a server deletion
	 * queues a local delete in b. Otherwise the contact's phones, emails, IMs, addresses, URLs and
	 * custom fields are deleted through b and rebuilt from the entry.
	 */
	private boolean copyFieldsToContact(Batch b, ContactEntry serverRecord,
			GmailContact c) throws ActiveRecordException, IOException {
		String remoteEtag = serverRecord.getEtag();
		String localEtag = c.getEtag();
		// A new contact has a null local etag, so it never matches and is always filled in.
		if (remoteEtag.equals(localEtag)) {
			logger.info("gmail contact already up to date, skipping: "
					+ c.getId());
			return false;
		}
		// An entry with no group memberships, or with a deleted membership in the default group,
		// is treated as removed from "Contacts".
		boolean wasRemovedFromMyContacts = false;
		c.setSyncChange(true);
		List<GroupMembershipInfo> contactsGroups = serverRecord
				.getGroupMembershipInfos();
		// No memberships at all counts as removed from My Contacts. A deleted membership in the
		// default group does too, and that check is skipped when there is no default group id.
		if (!contactsGroups.isEmpty()) {
			for (GroupMembershipInfo group : contactsGroups) {
				if (null != group) {
					if (group.getDeleted() && defaultSet.getRemoteId() != null
							&& defaultSet.getRemoteId().equals(group.getHref())) {
						wasRemovedFromMyContacts = true;
						break;
					}
				}
			}
		} else {
			wasRemovedFromMyContacts = true;
		}
		// A deleted entry with no local copy is never created, and false stops the caller from
		// saving it.
		if (wasRemovedFromMyContacts || serverRecord.hasDeleted()) {
			// needs to be deleted on device
			if (!c.isNewRecord()) {
				logger.info("deleting google contact that was deleted on server: "
								+ c.getId());
				c.delete(b);
			}
			return false;
		} else {
			if (logger.isInfoLoggable) {
			}
			c.setSelfLink(serverRecord.getSelfLink().getHref());
			// Old child records are deleted only for saved contacts; the new ones are pushed below
			// in the same batch, after the deletes.
			if (!c.isNewRecord()) {
				deleteAssociates(b, c.getContactPoints());
				deleteAssociates(b, c.getPhysicalAddresses());
				deleteAssociates(b, c.getUrls());
				deleteAssociates(b, c.getCustomFields());
			}
			String name = (serverRecord.getTitle() == null) ? "" : serverRecord
					.getTitle().getPlainText();
			if (null == name) {
				name = "";
			}
			c.setFullName(name);
			// The first organization reporting hasPrimary wins, otherwise the first in the list:
			// [A, B primary] gives B, and [A, B] gives A.
			if (serverRecord.hasOrganizations()) {
				List<Organization> orgs = serverRecord.getOrganizations();
				Organization savedOrg = null;
				// try and find the primary org, else take the first
				for (Organization org : orgs) {
					if (org.hasPrimary()) {
						savedOrg = org;
						break;
					} else if (savedOrg == null) {
						savedOrg = org;
					}
				}
				if (savedOrg != null) {
					OrgName orgName = savedOrg.getOrgName();
					if (orgName != null) {
						c.setCompanyName(orgName.getValue());
					}
					OrgTitle title = savedOrg.getOrgTitle();
					if (title != null) {
						c.setJobTitle(title.getValue());
					}
				}
			} else {
				c.setCompanyName(null);
				c.setJobTitle(null);
			}
			// No content gives empty notes rather than null.
			String notes = (serverRecord.getContent() == null) ? ""
					: serverRecord.getTextContent().getContent()
							.getPlainText();
			c.setNotes(notes);
			List<com.google.gdata.data.extensions.PhoneNumber> phones = serverRecord
					.getPhoneNumbers();
			for (com.google.gdata.data.extensions.PhoneNumber ph : phones) {
				addPhone(b, ph, c);
			}
			List<com.google.gdata.data.extensions.Email> emails = serverRecord
					.getEmailAddresses();
			for (com.google.gdata.data.extensions.Email e : emails) {
				addEmail(b, e, c);
			}
			List<com.google.gdata.data.extensions.Im> ims = serverRecord
					.getImAddresses();
			for (com.google.gdata.data.extensions.Im im : ims) {
				addIM(b, im, c);
			}
			List<com.google.gdata.data.extensions.PostalAddress> addrs = serverRecord
					.getPostalAddresses();
			for (com.google.gdata.data.extensions.PostalAddress addr : addrs) {
				addAddr(b, addr, c);
			}
			List<GroupMembershipInfo> groups = serverRecord
					.getGroupMembershipInfos();
			c.setLookupOnly(groups.isEmpty());
			// handle extended fields
			List<ExtendedProperty> remainder = copyKnownExtraFieldsFromEntryToContact(b,
					serverRecord.getExtendedProperties(), c);
			// Properties left after the known ones become custom fields on the contact.
			for (ExtendedProperty customField : remainder) {
				CustomContactField field = new CustomContactField(
						customField.getName(), customField.getValue());
				c.getCustomFields().push(b, field);
			}
			Link photoLink = serverRecord.getLink(REL_CONTACT_PHOTO,
					CONTENT_TYPE_CONTACT_PHOTO);
			// With no photo link the stored photo state is left as it is.
			if (photoLink == null) {
				logger
						.warning("Invalid feed!  No photo link as expected for contact: "
								+ c.getId());
			} else {
				setPhoto(photoLink, c);
			}
			// The etag is stored last, after every other field has been filled in; the caller
			// saves it.
			c.setEditLink(serverRecord.getEditLink().getHref());
			c.setEtag(serverRecord.getEtag());
			return true;
		}
	}

	/**
	 * A postal address whose rel has no row in the address table, including a null rel, gets type
	 * 2, and its label travels with it. For example a null rel and label "Cabin" give type 2
	 * "Cabin".
	 */
	private void addAddr(Batch b,
			com.google.gdata.data.extensions.PostalAddress addr, GmailContact c)
			throws ActiveRecordException {
		FreeformLocation localAddr = new FreeformLocation();
		localAddr.setFreeformAddress(addr.getValue());
		String rel = addr.getRel();
		String label = addr.getLabel();
		// lookup returns null for a null key, because the table keys are never null.
		Integer type = getAddrLabelForRel(rel);
		if (null == type) {
			type = 2;
		}
		localAddr.setType(type, label);
		c.getPhysicalAddresses().push(b, localAddr);
	}

	private void addIM(Batch b, com.google.gdata.data.extensions.Im im,
			GmailContact c) throws ActiveRecordException {
		IMName localIM = new IMName();
		localIM.setValue(im.getAddress());
		String rel = im.getRel();
		String label = im.getLabel();
		String protocol = im.getProtocol();
		Integer type = getGenericLabelForRel(rel);
		if (null == type) {
			type = 2;
		}
		localIM.setLabel(type.intValue(), label);
		String serviceName = getServiceNameForProtocol(protocol);
		if (serviceName == null) {
			serviceName = protocol;
		}
		localIM.setServiceName(serviceName);
		c.getContactPoints().push(b, localIM);
	}

	private void addEmail(Batch b, com.google.gdata.data.extensions.Email e,
			GmailContact c) throws ActiveRecordException {
		EmailAddress localEmail = new EmailAddress();
		localEmail.setValue(e.getAddress());
		String rel = e.getRel();
		String label = e.getLabel();
		Integer type = getGenericLabelForRel(rel);
		if (null == type) {
			type = 2;
		}
		localEmail.setLabel(type.intValue(), label);
		c.getContactPoints().push(b, localEmail);
	}

	/**
	 * The eight helpers below use the same tables as the make and add methods; the boolean picks
	 * which column is the key.
	 */
	private static Integer getGenericLabelForRel(String rel) {
		return (Integer) lookup(rel, TABLE_GENERIC_REL, true);
	}

	private static String getGenericRelForLabel(int type) {
		return (String) lookup(type, TABLE_GENERIC_REL, false);
	}

	private static Integer getAddrLabelForRel(String rel) {
		return (Integer) lookup(rel, TABLE_ADDR_REL, true);
	}

	private static String getAddrRelForLabel(int type) {
		return (String) lookup(type, TABLE_ADDR_REL, false);
	}

	private static Integer getPhoneLabelForRel(String phoneRel) {
		return (Integer) lookup(phoneRel, TABLE_PHONE_REL, true);
	}

	private static String getPhoneRelForLabel(int type) {
		return (String) lookup(type, TABLE_PHONE_REL, false);
	}

	private static String getServiceNameForProtocol(String protocol) {
		return (String) lookup(protocol, TABLE_IM_PROTOCOL, true);
	}

	private static String getProtocolForServiceName(String service) {
		return (String) lookup(service, TABLE_IM_PROTOCOL, false);
	}

	/**
	 * A linear scan that returns the value column of the first row whose key column equals key, or
	 * null. An int key is boxed to an Integer, so equals matches the Integer cells. For example
	 * lookup(6, TABLE_PHONE_REL, false) returns the work fax rel, because that row comes before
	 * the fax row.
	 */
	private static Object lookup(Object key, Object[][] table,
			boolean keyIsFirstCol) {
		int keyCol;
		int valueCol;
		if (keyIsFirstCol) {
			keyCol = 0;
			valueCol = 1;
		} else {
			keyCol = 1;
			valueCol = 0;
		}
		// The table's key cell is the receiver of equals, so a null key simply never matches.
		for (Object[] item : table) {
			Object potentialKeyMatch = item[keyCol];
			if (potentialKeyMatch.equals(key)) {
				return item[valueCol];
			}
		}
		return null;
	}

	/**
	 * A phone whose rel is not in the phone table gets type 2 with its label.
	 */
	private void addPhone(Batch b,
			com.google.gdata.data.extensions.PhoneNumber ph, GmailContact c)
			throws ActiveRecordException {
		PhoneNumber localPhone = new PhoneNumber();
		localPhone.setValue(ph.getPhoneNumber());
		String rel = ph.getRel();
		String label = ph.getLabel();
		Integer type = getPhoneLabelForRel(rel);
		if (null == type) {
			type = 2;
		}
		localPhone.setLabel(type.intValue(), label);
		c.getContactPoints().push(b, localPhone);
	}

	/**
	 * Updates only photo bookkeeping; the download itself happens later in fetchPhotosForSet. A
	 * new server photo etag clears any local picture and sets photoInvalid, an unchanged etag does
	 * nothing, and a missing etag clears the local picture and the stored etag.
	 */
	private void setPhoto(Link photoLink, GmailContact c) {
		String photoEtag = photoLink.getEtag();
		String photoHref = photoLink.getHref();
		// A non-null etag means the server has a photo.
		if (photoEtag != null) {
			// if not null, only update photo if etags don't match
			if (!photoEtag.equals(c.getPhotoEtag())) {
				// A non-null local photo etag means a photo was downloaded earlier, so the picture
				// is cleared before the new one is fetched.
				if (null != c.getPhotoEtag()) { // have existing local photo, need to delete it
					c.clearPicture(Contact.PictureType.SQUARE);
				}
				c.setPhotoLink(photoHref);
				c.setPhotoEtag(photoEtag);
				c.setPhotoInvalid(true);
			}
		} else {
			// there is no photo for this contact on the server
			if (null != c.getPhotoEtag()) { // have existing local photo, need to delete it
				// The link is still stored with a null etag, so a later upload has somewhere to
				// go.
				c.clearPicture(Contact.PictureType.SQUARE);
			}
			c.setPhotoLink(photoHref);
			c.setPhotoEtag(null);
		}
	}

	/**
	 * Queues a delete in b for every record currently in the association; nothing is removed until
	 * the batch runs.
	 */
	private void deleteAssociates(Batch b,
			Association.Many<? extends ActiveRecordBase> relation)
			throws ActiveRecordException {
		List<? extends ActiveRecordBase> associates = relation.findAll();
		for (ActiveRecordBase associate : associates) {
			associate.delete(b);
		}
	}

	/**
	 * Sends the local square picture as an update to the photo link, with the server photo etag as
	 * a precondition when one is known. On a precondition failure it returns without touching the
	 * stored etags. After success it rereads the entry, because the upload changes both the photo
	 * etag and the entry etag, and the next updateOnServer compares the entry etag.
	 */
	private void uploadImage(GmailContact contact, String photoLinkStr,
			String remotePhotoEtag) throws IOException, ServiceException {
		// The request's content type is the image wildcard, the same value used to pick the photo
		// link.
		Service.GDataRequest photoRequest = service.createRequest(
				Service.GDataRequest.RequestType.UPDATE, new URL(photoLinkStr),
				new ContentType(CONTENT_TYPE_CONTACT_PHOTO));
		// if we have a photo already on the server, need to set the etag before
		// uploading
		if (remotePhotoEtag != null) {
			// With an etag set, the server rejects the upload if its photo changed in the
			// meantime.
			photoRequest.setEtag(remotePhotoEtag);
		}
		// The stored etags are not changed here, so the next fetch sees a differing etag and
		// refreshes the contact from the server.
		try {
			uploadImage(contact.getPic(Contact.PictureType.SQUARE), photoRequest);
		} catch (PreconditionFailedException e) {
			logger
					.warning("Photo etag mismatch, ignoring so the server will overwrite device photo on next sync for contact: "
							+ contact.getId(), e);
			return;
		}
		// re-update the etag
		ContactEntry modifiedContact = service.getEntry(
				new URL(contact.getSelfLink()), ContactEntry.class);
		Link photoLink = modifiedContact.getLink(REL_CONTACT_PHOTO,
				CONTENT_TYPE_CONTACT_PHOTO);
		logger.info("after image upload, etag=" + modifiedContact.getEtag()
				+ " (was=" + contact.getEtag() + ")");
		logger.info("after image upload, photo etag=" + photoLink.getEtag()
				+ " (was=" + contact.getPhotoEtag() + ")");
		// Keeps an existing photo link and only fills one in when none is stored.
		if (contact.getPhotoLink() == null) {
			contact.setPhotoLink(photoLinkStr);
		}
		// The caller has to save the contact afterwards for these two etags to persist.
		contact.setPhotoEtag(photoLink.getEtag());
		contact.setEtag(modifiedContact.getEtag());
	}

	/**
	 * Streams the file at the given path into the request body, then executes the request.
	 */
	private void uploadImage(String pic, Service.GDataRequest photoRequest)
			throws IOException, ServiceException {
		InputStream in = null;
		OutputStream out = null;
		logger.info("uploading contact image: " + pic.hashCode());
		try {
			// The output buffer wraps the request's own body stream, so bytes copied into it
			// become the upload.
			out = new BufferedOutputStream(photoRequest.getRequestStream());
			in = new BufferedInputStream(new FileInputStream(pic));
			copy(in, out);
			photoRequest.execute();
		} finally {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Null arguments throw IllegalArgumentException, which the general catch in fetchPhotosForSet
	 * logs. The photo is read through the authenticated service and written over the file at
	 * destPath.
	 */
	private void downloadImage(String srcUrl, String destPath)
			throws IOException, ServiceException {
		if ((null == srcUrl) || (null == destPath)) {
			throw new IllegalArgumentException("invalid parameter");
		}
		// Wrapping the URL in a bare Link lets the client open it through its own authenticated
		// service.
		InputStream srcStream = service.getStreamFromLink(new Link(null, null, srcUrl));
		BufferedOutputStream output = null;
		BufferedInputStream input = null;
		try {
			input = new BufferedInputStream(srcStream);
			output = new BufferedOutputStream(new FileOutputStream(destPath));
			copy(input, output);
		} finally {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then closes dst and then src itself.
	 */
	private static void copy(InputStream src, OutputStream dst)
			throws IOException {
		byte[] buffer = new byte[4096];
		@SuppressWarnings("unused")
		long numWritten = 0;
		int numRead;
		// read can return fewer bytes than the buffer holds, so only numRead bytes are written
		// each pass.
		while ((numRead = src.read(buffer)) != -1) {
			dst.write(buffer, 0, numRead);
			numWritten += numRead;
		}
		dst.close();
		src.close();
	}

	private static void printContact(ContactEntry contact) {
	}
}
