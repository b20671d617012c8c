/*
 * Mirrors the account's Facebook friends, plus the user's own uid, into a read-only contact set.
 * syncPrv allows one run at a time through m_currentlySyncing, logs in and finds or creates the
 * default set. It then retries missing photo downloads and diffs remote friend uids against local
 * ones to delete departed friends and collect new ones. Next it pages through basic friend info in
 * windows of 200, and for each page fetches contact details and pictures. The Date header of the
 * first page's response becomes m_currSyncTime, which is passed to later page requests and finally
 * stored as the set's sync key. m_account, m_defaultSet and m_currSyncTime are per-run state
 * shared by the helpers.
 */
package com.belraria.pimsync.services;

import com.belraria.accounts.Account;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.parser.ParseException;
import com.belraria.parser.SAXParser;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.FacebookContact;
import com.belraria.pim.IMName;
import com.belraria.pim.LoginException;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.PIMSyncService;
import com.belraria.pimsync.QuickDialSaver;
import com.belraria.pimsync.data.FacebookAccount;
import com.belraria.pimsync.transports.FacebookFriendParser;
import com.belraria.pimsync.transports.FacebookTransport;
import com.belraria.pimsync.transports.Parameter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookContactSyncService extends BaseContactSyncService{

	private static final ServiceLogger logger = PIMSyncService.instanceLogger;
	
	public static final String FACEBOOK_SYNC_SOURCE = "FACEBOOK";
	private static final String USER_FIELDS =	"uid, first_name, last_name, name, birthday, "+
												"pic_small, pic_big, pic, pic_square, current_location, "+
												"profile_update_time, status, is_app_user, profile_url";
	
	/**
	 * Page size for basic friend info; a shorter page marks the last one.
	 */
	private static final int MAX_CONTACT_WINDOW = 200;
	
	private FacebookAccount m_account;
	/**
	 * Guarded by this object's lock; set in initSync and cleared in syncPrv's finally block.
	 */
	private boolean m_currentlySyncing = false;
	private ContactSet m_defaultSet;
	private long m_currSyncTime;

	public Class<? extends Contact> getContactClass() {
		return FacebookContact.class;
	}
	
	/**
	 * Exceptions other than the three declared kinds, such as ActiveRecordException or
	 * ParseException, are wrapped in FatalSyncException.
	 */
	public boolean sync(Account baseAccount) throws IOException, FatalSyncException, LoginException {
		try {
			syncPrv(baseAccount);
		} catch(IOException e) {
			throw e;
		} catch(FatalSyncException e) {
			throw e;
		} catch(LoginException e) {
			throw e;
		} catch(Exception e) {
			throw new FatalSyncException(e);
		}
		return true;
	}

	public void syncPrv(Account baseAccount) throws ActiveRecordException, IOException, ParseException, FatalSyncException, LoginException {
		FacebookAccount account = (FacebookAccount) baseAccount;
		// Kept outside the try, so a call turned away here does not clear the flag owned by the
		// run already in progress.
		if (!initSync()) return;
		try {

		if (!FacebookTransport.login(account)) {
			logger.warning("ERROR LOGGING IN TO FACEBOOK, not syncing");
			// A normal return; the finally block still clears the syncing flag.
			return;
		}
		m_account = account;

		m_defaultSet = ActiveRecord.findFirst(account.getFolder().sqlAll(ContactSet.class));
		if (null == m_defaultSet) {
			// A newly created set is marked read-only, saved and then pushed into the account's
			// folder.
			m_defaultSet = new ContactSet();
			m_defaultSet.isReadOnly = true;
			m_defaultSet.save();
			account.getFolder().push(m_defaultSet);
		}

		List<FacebookContact> basicContacts;
		logger.info("FB: getting friends...");
		int cOffset = 0;
		int cMax = MAX_CONTACT_WINDOW;
		int totalFetched = 0;
		// Zero tells processBasicInfoFromConnection to take the time from the next response.
		m_currSyncTime = 0;
		fetchMissingPhotos(m_defaultSet);
		// Runs before paging so removed friends are already deleted and new uids are known to
		// every page request.
		List<Long> uidsToAdd = cleanupFriendsList();
		
		basicContacts = getBasicContacts(cOffset, cMax, uidsToAdd);
		while (basicContacts.size() > 0) {
			totalFetched += basicContacts.size();
			logger.info("FB: got friends, count="+basicContacts.size()+" fetched so far="+totalFetched);
			populateAndSave(basicContacts);
			Database.notifyClassRefreshEvent(FacebookContact.class);
			Contact.postProcess(false);
			// With 450 friends the pages are 200, 200 and 50, and the loop stops after the 50
			// without a fourth request; with exactly 400, the third request returns an empty list
			// and the while condition ends it.
			if (basicContacts.size() < cMax) break;
			cOffset += basicContacts.size();
			basicContacts = getBasicContacts(cOffset, cMax, uidsToAdd);
		}
		// Seconds from the first response's Date header, or 0 if no response carried that header.
		m_defaultSet.setSyncKey(""+m_currSyncTime);
		logger.info("FB: set sync key="+m_currSyncTime);
		} finally {
			synchronized (this) {
				m_currentlySyncing = false;
			}
		}
	}
	
	/**
	 * Returns the uids present remotely but not locally, and deletes the local contacts whose uids
	 * are gone remotely.
	 */
	private List<Long> cleanupFriendsList() throws IOException {
		List<Long> uidsToAdd = new ArrayList<Long>();
		List<Long> uidsToDelete;
		HttpURLConnection request = FacebookTransport.submitAPICallWithHeaders(m_account, "friends.get", true);
		int response = request.getResponseCode();
		if (response != HttpURLConnection.HTTP_OK) {
			throw new IOException("FB: bad response: "+response+" "+request.getResponseMessage());
		}
		InputStream inputStream = request.getInputStream();
		if (inputStream == null) {
			throw new IOException("unable to open socket for reading");
		}
		String rsp = FacebookTransport.dumpConnectionResultsIntoString(inputStream);
		inputStream.close();
		inputStream = null;
		logger.info("FB: got friends list, data size="+rsp.length());
		try {
			JSONArray remoteFriendsJSON = new JSONArray(rsp);
			// Adding the user's own uid keeps their own contact from being deleted and lets it be
			// added.
			remoteFriendsJSON.put(Long.parseLong(m_account.getUserId()));	// add user uid
			uidsToDelete = new ArrayList<Long>();
			// Per-uid bit flags: 1 means remote only, 2 local only, 3 both and unchanged.
			final int inRemote = 1;
			final int inLocal  = 2;
			Map<Long, Integer> diffTable = new HashMap<Long, Integer>();
			for (int i = 0; i < remoteFriendsJSON.length(); i++) {
				long uid = remoteFriendsJSON.getLong(i);
				int found = 0;
				// Duplicate uids simply OR the same bit again.
				if (diffTable.containsKey(uid)) found = diffTable.get(uid);
				found |= inRemote;
				diffTable.put(uid, found);
			}
			List<ActiveRecordSlice> localFriendsSetJSON = 
				ActiveRecord.find(
					Sql.all(FacebookContact.class).where(Sql.whereIs(Contact.contactSetRelationship, m_defaultSet.getId()))
					.slices("remoteContactId"));
			for (ActiveRecordSlice slice : localFriendsSetJSON) {
				String strUid = (String) slice.getField("remoteContactId");
				long uid = Long.parseLong(strUid);
				int found = 0;
				if (diffTable.containsKey(uid)) found = diffTable.get(uid);
				found |= inLocal;
				diffTable.put(uid, found);
			}
			for (Map.Entry<Long, Integer> entry : diffTable.entrySet()) {
				int bits = entry.getValue();
				// With remote {1,2} and local {2,3}: uid 1 has bits 1 and is added, uid 2 has bits
				// 3 and is left alone, and uid 3 has bits 2 and is deleted.
				if ((bits&inRemote)==0 && (bits&inLocal)!=0) {
					uidsToDelete.add(entry.getKey());
				} else if ((bits&inLocal)==0 && (bits&inRemote)!=0) {
					uidsToAdd.add(entry.getKey());
				}
			}
			
			
			
			// New friends are logged only when the set already has a sync key, that is, after a
			// first sync.
			if (uidsToAdd.size() > 0 && m_defaultSet.getSyncKey() != null) {
				logger.info("FB NEWLY ADDED FRIENDS LIST:");
				for (long uid : uidsToAdd) {
					logger.info("" + uid);
				}
			}
			if (uidsToDelete.size() > 0) {
				logger.info("FB TO BE DELETED LIST:");
				for (long uid : uidsToDelete) {
					logger.info("" + uid);
				}
			}
			
			if (uidsToDelete.size() > 0) {
				// Builds a condition such as "<set clause> AND remoteContactId IN (3, 7)" from the
				// numeric uids.
				StringBuilder sqlDeleteBuilder = new StringBuilder();
				sqlDeleteBuilder.append(Sql.whereIs(Contact.contactSetRelationship, m_defaultSet.getId()));
				sqlDeleteBuilder.append(" AND remoteContactId IN (");
				boolean firstTime = true;
				for (long uid : uidsToDelete) {
					if (!firstTime) {
						sqlDeleteBuilder.append(", ");
					} else {
						firstTime = false;
					}
					sqlDeleteBuilder.append(uid);
				}
				sqlDeleteBuilder.append(")");
				ActiveRecord.delete(Sql.all(FacebookContact.class).where(sqlDeleteBuilder.toString()));
				Database.notifyClassRefreshEvent(FacebookContact.class);
			}
			
		} catch (JSONException e) {
			// JSON and active-record errors are only logged; the uids collected so far, possibly
			// none, are still returned and the sync continues.
			logger.warning("FB: JSON exception parsing remote friends list", e);
		} catch (ActiveRecordException e) {
			logger.warning("FB: AR exception building local friends list", e);
		}
		return uidsToAdd;
	}
	
	private void fetchMissingPhotos(ContactSet set) throws ActiveRecordException, IOException {
		// The query selects contacts with a URL but an empty picture location; the per-contact
		// checks below also accept a null location and pick which picture type to fetch.
		final SqlFind<ActiveRecordSlice> findPhotoless = 
			Sql.all(FacebookContact.class).where(
				Sql.whereIs(Contact.contactSetRelationship, set.getId()) 
				+ " AND ((pictureLoc = '' AND picSquareUrl NOTNULL) OR (pictureLocBig = '' AND picBigUrl NOTNULL))")
			.slices();
		List<ActiveRecordSlice> photoless = ActiveRecord.find(findPhotoless);
		FacebookContact c;
		boolean anyChange = false;
		for (ActiveRecordSlice slice : photoless) {
			c = ActiveRecord.findById(FacebookContact.class, slice.getId());
			boolean changed = false;
			if ((null != c.getPicSquareUrl()) && ((null == c.getPictureLoc()) || (c.getPictureLoc().length() == 0))) {
				changed |= fetchAndStorePic(c, c.getPicSquareUrl(), Contact.PictureType.SQUARE);
			}
			if ((null != c.getPicBigUrl()) && ((null == c.getPictureLocBig()) || (c.getPictureLocBig().length() == 0))) {
				changed |= fetchAndStorePic(c, c.getPicBigUrl(), Contact.PictureType.BIG);
			}
			if (changed) {
				logger.info("FB: RETRY - fetched photos for "+c.getId());
				// Only the picture location columns are written.
				c.update(new String[] { "pictureLoc", "pictureLocBig", "pictureLocSquare" });
				if (!anyChange) anyChange = true;
			} else {
				logger.info("FB: RETRY - SKIPPED photos for "+c.getId());
			}
		}
		if (anyChange) {
			Database.notifyClassRefreshEvent(FacebookContact.class);
		}
	}

	// Fetches one window of friends' basic information (uid, name, pictures, birthday, etc.)
	private List<FacebookContact> getBasicContacts(int offset, int max, List<Long> uidsToAdd) throws IOException, ParseException {
		HttpURLConnection request = FacebookTransport.getUsersInfo(m_account, USER_FIELDS, offset, max, m_defaultSet.getSyncKey(), m_currSyncTime, uidsToAdd);
		return processBasicInfoFromConnection(request);
	}

	private List<FacebookContact> processBasicInfoFromConnection(HttpURLConnection request) throws IOException, ParseException {
		InputStream socketIn;
		InputStream in;

		// Any status other than 200 aborts the page with an IOException.
		int response = request.getResponseCode();
		if (response != HttpURLConnection.HTTP_OK) {
			throw new IOException("FB: bad response: "+response+" "+request.getResponseMessage());
		}
		socketIn = request.getInputStream();
		if (socketIn == null) {
			throw new IOException("unable to open socket for reading");
		}
		in = new BufferedInputStream(socketIn);
		// The Date header is in milliseconds and is stored in seconds. A missing header yields the
		// default 0, so the next page's response is tried instead.
		if (m_currSyncTime == 0) {
			m_currSyncTime = request.getHeaderFieldDate("Date", 0);
			m_currSyncTime /= 1000;
			logger.info("FB: for subsequent requests, using current sync time="+m_currSyncTime);
		}
		
		FacebookFriendParser cbModel = new FacebookFriendParser();
		SAXParser parser = new SAXParser();
		parser.setSAXHandler(cbModel);
		parser.parse(in);
		in.close();
		// The parser fills cbModel with one contact per friend in the response.
		return cbModel.getResults();
	}

	private boolean initSync() {
		// Check-and-set under the lock, so only one caller can move the flag from false to true.
		synchronized (this) {
			if (!m_currentlySyncing) {
				m_currentlySyncing = true;
				return true;
			} else {
				logger.fine("Already syncing, can only sync once at a time");
				return false;
			}
		}
	}

	/**
	 * Fetches contact info for a page's uids in one call, replaces each matched contact's contact
	 * points in its own batch, and then refreshes pictures.
	 */
	private boolean populateAndSave(List<FacebookContact> cList) throws ActiveRecordException, IOException, FatalSyncException {
		boolean success = true;
		InputStream inputStream = null;

		// A null or empty page has nothing to do and counts as success.
		if (null == cList) return true;
		if (0 == cList.size()) return true;
		try {
			String jsonResponse;
			List<String> uids = new ArrayList<String>();
			for (FacebookContact contact : cList) {
				uids.add(contact.getRemoteContactId());
			}
			String uidsJSONArray = FacebookTransport.makeCSList(uids);
			inputStream = FacebookTransport.submitAPICall(m_account, "users.getContactInfo", true, new Parameter[] {
					new Parameter("uids", uidsJSONArray) });
			jsonResponse = FacebookTransport.dumpConnectionResultsIntoString(inputStream);
			inputStream.close();
			inputStream = null;
			logger.info("FB: got detailed info, data size="+jsonResponse.length());
			JSONArray arr = new JSONArray(jsonResponse);
			for (int i=0;i<arr.length();++i) {
				JSONObject data = arr.optJSONObject(i);
				if (null == data) continue;
				String uid = data.optString("uid", null);
				// Entries without a uid, or whose uid matches no contact in the page, are skipped.
				if (null == uid) continue;
				// Each response entry is matched to the contact with the same uid.
				FacebookContact fc = null;
				// A linear search over the page, at most 200 contacts per response entry.
				for (FacebookContact candidate : cList) {
					if (uid.equals(candidate.getRemoteContactId())) {
						fc = candidate;
						break;
					}
				}
				if (null == fc) continue;
				Batch b = Batch.create();
				// Created before the contact points are deleted and asked to restore only after
				// the batch has run, so whatever it records from fc reflects the old points.
				QuickDialSaver qdSaver = new QuickDialSaver(fc);
				fc.setProperty("readOnly", true);
				// The old points are deleted in the same batch that pushes the new ones, so the
				// contact's points are replaced rather than added to.
				deleteAssociates(b, fc.getContactPoints());
				setEmail(fc, data.optString("email"), b);
				setPhone(fc, data.optString("cell"), 3, b);
				setPhone(fc, data.optString("phone"), 0, b);
				setIMAddress(fc, data.optString("screenname"), "aol", b);
				// An id of 0 means the contact is in no set yet, so it is pushed into the default
				// set.
				if (fc.getContactSet().getId() == 0) {
					m_defaultSet.getAssociation().push(b, fc);
				}
				fc.save(b);
				b.execute();
				qdSaver.restoreQuickDials(fc);
			}
		} catch (IOException e) {
			throw e;
		} catch (JSONException e) {
			// this is a 'fatal' error because can't fetch some data
			throw new FatalSyncException(e);
		} catch (FatalSyncException e) {
			throw e;
		} finally {
			// On normal paths the stream is already closed and null here; it is non-null only when
			// an exception left the try early.
			try {
				if (null != inputStream) inputStream.close();
			} catch (IOException e) {
				logger.warning("", e);
				return false;
			}
		}

		// Pictures are handled only after every matched contact in the page has been saved.
		for (FacebookContact c : cList) {
			// if still here, then all synced
			boolean changed = handlePic(c, c.getPicSquareUrl(), c.getPrevPicSquareUrl(), Contact.PictureType.SQUARE);
			changed |= handlePic(c, c.getPicBigUrl(), c.getPrevPicBigUrl(), Contact.PictureType.BIG);
			if (changed) {
				logger.info("FB: fetched photos for "+c.getId());
				c.update(new String[] { "pictureLoc", "pictureLocBig", "pictureLocSquare" });
			} else {
				logger.info("FB: SKIPPED photos for "+c.getId());
			}
		}

		return success;
	}

	/**
	 * A non-empty URL that differs from the previous one clears the picture and reports the
	 * download result. An unchanged URL does nothing. An empty URL with a non-empty previous one
	 * clears the picture and reports a change. Both empty reports no change.
	 */
	private boolean handlePic(Contact c, String url, String prevUrl, Contact.PictureType type) throws IOException {
		boolean changed = false;
		if ((null != url) && (url.length() != 0)) {
			if (!url.equals(prevUrl)) {
				c.clearPicture(type);
				changed = fetchAndStorePic(c, url, type);
			}
		} else if ((null != prevUrl) && (prevUrl.length() > 0)) {
			c.clearPicture(type);
			changed = true;
		}
		return changed;
	}

	private void deleteAssociates(Batch b, Association.Many<? extends ActiveRecordBase> relation) throws ActiveRecordException {
		List<? extends ActiveRecordBase> associates = relation.findAll();
		for (ActiveRecordBase a : associates) {
			a.delete(b);
		}
	}

	/**
	 * On a failed download the partly written file is removed and the picture path is left unset.
	 */
	private boolean fetchAndStorePic(Contact c, String url, Contact.PictureType type) throws IOException {
		boolean success;
		Contact.ContactPicture cp = c.generatePicturePath(type);
		success = FacebookTransport.downloadImage(url, cp.getPath());
		if (success) {
			c.setPicturePath(cp);
		} else {
			logger.warning("facebook picture failure: friend='" + c.getId() + "', type=" + type);
			File f = new File(cp.getPath());
			if (f.exists()) f.delete();
		}
		return success;
	}

	private void setEmail(FacebookContact friend, String email, Batch b) throws ActiveRecordException {
		// A null friend or an email that fails validation adds nothing.
		if (null != friend) if (EmailAddress.isValid(email)) {
			EmailAddress e = new EmailAddress();
			e.setValue(email);
			friend.getContactPoints().push(b, e);
		}
	}

	private void setPhone(FacebookContact friend, String phone, int type, Batch b) throws ActiveRecordException {
		// A null friend or a phone number that fails validation adds nothing.
		if (null != friend) if (PhoneNumber.isValid(phone)) {
			PhoneNumber pn = new PhoneNumber();
			pn.setValue(phone);
			pn.setLabel(type);
			friend.getContactPoints().push(b, pn);
		}
	}

	private void setIMAddress(FacebookContact friend, String imAddress, String imService, Batch b) throws ActiveRecordException {
		// A null friend or a null or empty screen name adds nothing.
		if ((null == friend) || (null == imAddress) || (imAddress.length() < 1)) return;
		IMName imName = new IMName();
		imName.setValue(imAddress);
		imName.setLabel(0);
		imName.setServiceName(imService);
		friend.getContactPoints().push(b, imName);
	}
}
