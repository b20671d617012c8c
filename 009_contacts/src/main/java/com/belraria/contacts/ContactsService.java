/*
 * Answers contact requests arriving as bus messages: listing and searching people and their
 * contact points, detail views that merge a person's linked contacts, link and unlink, saving and
 * deleting contacts, pictures, quick dials, VIP marks, sort order, default account, SIM phonebook
 * mirroring and vCard import and export. Calls to other services go out through sendMessage, and
 * their replies arrive at named handler methods. Each handler matches its reply to the waiting
 * request by taking the head of a FIFO queue, so replies must come back in the order the requests
 * were sent. Most writes go through a Batch and then fire a Contact class refresh, push a
 * contact-update notice to subscribers (or hold it until one registers) and ask for a delayed sync
 * of the contact's account. Two inner CRUD services, registered in init, let other apps create,
 * read, update, delete and track the contacts of one account's contact set. The /crud one only
 * accepts accounts owned by the calling app.
 */
package com.belraria.contacts;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.Credentials;
import com.belraria.accounts.SingletonAccount;
import com.belraria.contacts.sim.SIMContact;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Attribute;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.SyncEvent;
import com.belraria.oasis.activerecord.SyncService;
import com.belraria.oasis.activerecord.SyncSession;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.oasis.util.ServiceLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactFactory;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactQueryHelper;
import com.belraria.pim.ContactSet;
import com.belraria.pim.ContactUrl;
import com.belraria.pim.ContactsPrefs;
import com.belraria.pim.CustomContactField;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.InvalidContactConfigurationException;
import com.belraria.pim.Location;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pimsync.services.BaseContactSyncService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as an active-record bus service and also serves as the Person picture updater: init stores
 * this instance in Person.pictureUpdater, so Person code can reach updatePersonPicture to change a
 * launcher icon.
 */
public class ContactsService extends LunaARService implements Person.PersonPictureUpdater {
	
	/**
	 * These type names are matched against the request's "type" string by markVIP to pick which
	 * record class to change; reverseLookup uses the phone, email and IM ones.
	 */
	public static final String ADDRESS_TYPE = "address";
	public static final String CONTACT_TYPE = "contact";
	public static final String EMAIL_TYPE = "email";
	public static final String IM_TYPE = "im";
	public static final String PHONE_TYPE = "phone";
	public static final String OTHER_TYPE = "other";
	
	/**
	 * Constant switch that gates the telephony capacity queries sent from init and getSIMAccount;
	 * while it is true both always send the query.
	 */
	private static final boolean ENABLE_SIM_CONTACTS = true;
	private ContactsCRUDService crudService;
	private ContactsPalmCRUDService palmCrudService;
	/**
	 * Person ids waiting for an addLaunchPoint reply, in send order; handleAddToLauncher takes the
	 * head for each reply, so one reply must arrive per request and in the same order.
	 */
	private LinkedList<String> pendingIdsForLauncher = new LinkedList<String>();
	private ContactDeDupingUtils utils;  
	private ContactsServiceQueryCache queryCache; 
	/**
	 * Classes whose changes should refresh newList subscriptions; init fills it with Person alone.
	 */
	private ArrayList<Class<? extends ActiveRecordBase>> classesForListToObserve;
	
	/**
	 * Stays null until a telephony capacity query succeeds in handleInitialSIMQuery or
	 * setSIMContacts creates it on demand.
	 */
	private Account simAccount;
	/**
	 * Set in init; save falls back to its id when a new contact names no account, and
	 * setDefaultData attaches default contacts to it.
	 */
	private Account localAccount; 
	
	/**
	 * Pending SIM deletes, saves and status queries, each answered by the matching telephony
	 * callback in FIFO order; an entry must be queued before its request is sent.
	 */
	private Queue<CallbackItems> simDeleteQueue = new LinkedList<CallbackItems>();
	private Queue<CallbackItems> simSaveQueue = new LinkedList<CallbackItems>();
	private Queue<CallbackItems> simStatusQueue = new LinkedList<CallbackItems>();
	/**
	 * Pending picture-save requests; handleScaleImage works on the head entry until all of its
	 * conversions have replied.
	 */
	private Queue<ScaleItems> scaleImageQueue = new LinkedList<ScaleItems>();
	private SimpleMessage<DatabaseNotification> contactsObserverMessage = null;
	/**
	 * Static copy of the service logger so the static handler classes, which have no outer
	 * instance, can log; init sets it, so those handlers must not run before init.
	 */
	private static ServiceLogger instanceLogger = null;
	
	/**
	 * Holds what a telephony callback needs to finish a SIM request: the message to answer, the
	 * pending batch and parameters of a save, the contact, and extra per-operation data such as
	 * SIMSaveMisc.
	 */
	private static class CallbackItems {
		public ServiceMessage originalMsg;
		public Batch batch;
		public JSONObject originalParams;
		public Contact contact;
		public Object misc;
	}
	
	/**
	 * Tells continueSIMSave whether the SIM write created a new entry, in which case the index
	 * that telephony assigns in "newIndex" must be stored on the contact.
	 */
	private static class SIMSaveMisc {
		boolean isNewContact;
	}
	
	
	/**
	 * Crop window copied from the request's cropInfo.window; width is suggestedXSize and is the
	 * divisor when cropAndSetPic computes the scale, and focusX/focusY are passed through to the
	 * image service.
	 */
	private static class CropInfo {
		double focusX;
		double focusY;
		int width;
	}
	
	/**
	 * Called once per ScaleItems by handleScaleImage after the last conversion reply, with false
	 * if any conversion failed.
	 */
	private static abstract class ScaleDoneCallback {
		public abstract void callback(ScaleItems item, boolean success) throws Exception;
	}
	
	/**
	 * One picture-save request: the contact, the pictures whose conversion replies are still
	 * awaited in send order, a success flag that any failed conversion clears, and the callback
	 * that answers the caller.
	 */
	private static class ScaleItems {
		Contact contact;
		Queue<Contact.ContactPicture> pics = new LinkedList<Contact.ContactPicture>();
		boolean success = true;
		
		ScaleDoneCallback callback;
		
	}
	
	/**
	 * Finishes savePersonPicture: stores the primary contact and answers with its new picture
	 * locations, or with an error when a resize failed.
	 */
	private static class ScalePersonHandler extends ScaleDoneCallback {
		public ServiceMessage msg;

		@Override
		public void callback(ScaleItems item, boolean success) throws Exception {
			// Saved even on failure, because conversions that did succeed have already set their
			// paths on the contact.
			item.contact.save();
			Database.notifyClassRefreshEvent(Contact.class);
			if(success) {
				instanceLogger.info("returning TRUE for saving a person picture");
				JSONObject response = new JSONObject();
				response.put("returnValue", true);
				response.put("pictureLoc", item.contact.getPictureLoc());
				response.put("pictureLocBig", item.contact.getPictureLocBig());
				msg.respond(response.toString());
			}
			else {
				msg.respondError("Error", "picture resize failed");
			}
			
		}
	}
	
	/**
	 * Finishes saveContactPicture the same way as the person handler, differing only in its log
	 * text.
	 */
	private static class ScaleContactHandler extends ScaleDoneCallback {
		public ServiceMessage msg;

		@Override
		public void callback(ScaleItems item, boolean success) throws Exception {
			// As in the person handler, the contact is saved whether or not every conversion
			// succeeded.
			item.contact.save();
			Database.notifyClassRefreshEvent(Contact.class);
			if(success) {
				instanceLogger.info("returning TRUE for saving a contact picture");
				JSONObject response = new JSONObject();
				response.put("returnValue", true);
				response.put("pictureLoc", item.contact.getPictureLoc());
				response.put("pictureLocBig", item.contact.getPictureLocBig());
				msg.respond(response.toString());
			}
			else {
				msg.respondError("Error", "picture resize failed");
			}
			
		}
	}
	
	/**
	 * Builds the de-duping helper and both CRUD services; the CRUD services are inner classes
	 * bound to this instance and are registered as categories in init.
	 */
	public ContactsService() {
		this.utils = new ContactDeDupingUtils();
		this.crudService = new ContactsCRUDService();
		this.palmCrudService = new ContactsPalmCRUDService();
	}
	
	@Override
	protected void init() {
		Person.pictureUpdater = this;
		// Must run before any static scale handler can be used, since they log through this copy.
		instanceLogger = this.logger;
		queryCache = new ContactsServiceQueryCache();
		
		//Beginning of block to listen for objects coming into DB.  
		classesForListToObserve = new ArrayList<Class<? extends ActiveRecordBase>>();
		// Person is the only class newList watches for refreshes.
		classesForListToObserve.add(Person.class);

		contactsObserverMessage = new SimpleMessage<DatabaseNotification>();
		contactsObserverMessage.setCategory("/");
		contactsObserverMessage.setMethod("contactsTableChanged");
		// Contact changes are routed to contactsTableChanged, which turns any class refresh into a
		// Person refresh.
		ActiveRecord.addClassObserverForCustomEvents(Contact.class, this, contactsObserverMessage);
		
		SimpleMessage<DatabaseNotification> setChangedMsg = new SimpleMessage<DatabaseNotification>();
		setChangedMsg.setCategory("/");
		setChangedMsg.setMethod("setChanged");
		// ContactSet has two observers: setChanged re-sends the default account to subscribers,
		// and contactSetTableChanged refreshes Person when sets are deleted.
		ActiveRecord.addClassObserverForCustomEvents(ContactSet.class, this, setChangedMsg);
		
		SimpleMessage<DatabaseNotification> contactSetChangedMsg = new SimpleMessage<DatabaseNotification>();
		contactSetChangedMsg.setCategory("/");
		contactSetChangedMsg.setMethod("contactSetTableChanged");
		ActiveRecord.addClassObserverForCustomEvents(ContactSet.class, this, contactSetChangedMsg);
		
		
		try {
			// If this throws, the SIM query is skipped and localAccount stays null, so the
			// default-account step below is skipped too.
			localAccount = initContactsAccount("local");
			
			if (ENABLE_SIM_CONTACTS) {
				// The reply goes to handleInitialSIMQuery, which creates the SIM account only when
				// telephony reports success.
				this.sendMessage("luna://com.belraria.telephony/simbookCapacityQuery", "{\"type\":\"adn\"}", "handleInitialSIMQuery");
			}
		}
		catch (ActiveRecordException e) {
			logger.warning("", e);
		}
		// Each status message from this subscription calls applicationMangerServerStatus, which
		// subscribes to launch point changes once the application manager is connected.
		sendMessage("luna://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.palm.applicationManager\",\"subscribe\":\"true\"}", "applicationMangerServerStatus");
		
		if(localAccount != null) {
			try {
				ContactsPrefs prefs = ContactsPrefs.getInstance();
				// A default account id of 0 means none was chosen, so the local account is set
				// automatically without overriding a choice already made.
				if(prefs.getDefaultAccountId() == 0) { 
					prefs.setAutoDefaultAccountId(localAccount.getId());
				}//autosetting the default account if it's not set
				
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}//end catching the default account exception
			
		}
		// Sent without a reply handler; the response is not used.
		sendMessage("luna://com.belraria.pimsync/ping", "", null);
		
		// Makes the inner services' methods reachable under their own category paths, sharing this
		// instance's helpers and state.
		registerCategory("/crud", crudService);
		registerCategory("/palmCrud", palmCrudService);
		
		// Called last, after categories and observers are in place.
		super.init();
	}
	
	/**
	 * Simple liveness check that answers "PONG".
	 */
	public void ping(ServiceMessage msg) throws LSException {
		msg.respond("PONG");
	}
	
	/**
	 * getBoolean throws if "connected" is missing; each connected status sends a new launch point
	 * subscription, whose messages go to handleLaunchPointChanges.
	 */
	public void applicationMangerServerStatus(ServiceMessage message) throws JSONException {
		if(message.getJSONPayload().getBoolean("connected")) {
			logger.warning("ApplicationManager is on the bus, subscribing for launchpoint changes.");
			this.sendMessage("palm://com.belraria.applicationManager/launchPointChanges", "{\"subscribe\":true}", "handleLaunchPointChanges");
		}
	}
	
	/**
	 * When the contacts app's launch point is removed, the person named in its params loses its
	 * launcherId, and one Contact refresh replaces per-record updates.
	 */
	public void handleLaunchPointChanges(ServiceMessage msg) throws JSONException, ActiveRecordException {
		JSONObject payload = msg.getJSONPayload();
		//only act when a contacts launch point was removed
		if(payload.optString("id") != null && payload.optString("id").equals("com.belraria.app.contacts") && payload.optString("change") != null && payload.optString("change").equals("removed")) {
			String personId = payload.getJSONObject("params").getString("id");
			Person p = ActiveRecord.findFirst(Sql.all(Person.class).where("id = ?", ActiveRecord.getIdAsLong(personId)));
			
			if (p != null) {
				p.setLauncherId(null);
				// Only the launcherId column is written, leaving other person fields untouched.
				p.update(new String[] {"launcherId"});
				//instead of calling update on all of the contacts, just notify a refresh.
				Database.notifyClassRefreshEvent(Contact.class);
			}//end if p isn't null	
			
		}//end if the launch point is contacts
	}//end handle launch points
	
	/**
	 * Fetches or creates the CONTACTS account for the given instance and makes sure its folder
	 * holds at least one contact set. The SIM phonebook account and its credentials have their
	 * backup ids reset to 0, and its first set gets backup id 0; other accounts' first set gets a
	 * fixed negative backup id. It is static so setupDefaultData can use it without a service
	 * instance.
	 */
	private static Account initContactsAccount(String accountInstance) throws ActiveRecordException {
		Account localAcct = SingletonAccount.get("CONTACTS", accountInstance);
		if ("simphonebook".equals(accountInstance)) {
			if (localAcct.getBackupID() != 0L) {
				localAcct.setBackupID(0L);
				localAcct.save();
			}
			Credentials cred = localAcct.getCredentials();
			if (cred != null && cred.getBackupID() != 0L) {
				cred.setBackupID(0L);
				cred.save();
			}
		}
		if(localAcct.getFolder().getCount() == 0) {
			ContactSet set = new ContactSet();
			set.setAutoGenerated(true);
			if ("simphonebook".equals(accountInstance)) {
				set.setBackupID(0L);
			}
			else {
				set.setBackupID(-10000000L);
			}
			localAcct.getFolder().push(set);
		}//end if there aren't any folders
		
		return localAcct;
	}//end init contact set

	/**
	 * Builds a Person slice query for the contact list and hands it to the base list helper. Order
	 * "LAST_FIRST" sorts by last then first name, "NONE" by id, an empty or missing order by
	 * sortKeyIntl, and any other value is answered with BadParam and "" is returned. The filter
	 * matches the name search or a companyName prefix, and the exclusion ids are each ruled out by
	 * their own condition.
	 */
	public String list(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String filter = requestParams.optString("filter");
		JSONArray exclusion = requestParams.optJSONArray("exclusion");

		String orderParam = requestParams.optString("order");
		String orderByColumns = "sortKeyIntl";
		// optString returns "" when "order" is missing, so the default sortKeyIntl stays in place.
		if (orderParam != null && orderParam.length() > 0) {
			if (orderParam.equals("LAST_FIRST"))
				orderByColumns = "lastName,firstName";
			else if (orderParam.equals("NONE")) { 
				orderByColumns = "id";
			}
			else {
				msg.respondError("BadParam", "Invalid 'order' param: " + orderParam);
				return "";
			}
		}
		
		List<String> filterFields = new ArrayList<String>();
		filterFields.add("sortKeyIntl");
		
		// only include a couple of fields for the list results
		SqlFind<ActiveRecordSlice> query = Sql.all(Person.class).slices("firstName", "middleName", "lastName", "companyName", "pictureLoc", "pictureLocSquare", "isMe", "displayText", "imAvailability", "contactCount");
		
		if (orderByColumns != null) query = query.orderBy(orderByColumns);
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>();
		
		if (filter != null && filter.length() > 0) {
			queryBuilder.append("(");
			ContactQueryHelper.appendWhereForNameSearch(queryBuilder, params, filter);
			// The company match is a prefix match: filter "Ac" becomes the parameter "Ac%".
			queryBuilder.append(" OR companyName LIKE ?)");
			params.add(filter + "%");
		}
		
		if (exclusion != null) {
			if (filter != null && filter.length() > 0) {
				queryBuilder.append(" AND ");
			}//adding AND if needed
			queryBuilder.append("(");
			int i;
			// Every id but the last gets "id <> ? AND "; the last closes the group. For exclusion
			// [5, 9] this builds "(id <> ? AND id <> ?)" with parameters 5 and 9. The array must
			// hold at least one id, since the last element is read after the loop.
			for (i = 0 ; i < exclusion.length() - 1; i++) {
				queryBuilder.append("id <> ? AND ");
				params.add(exclusion.getLong(i));
			}//appending items to the exclusion list and param
			// have to put the last one in with a different preceding operator
			queryBuilder.append("id <> ?)");
			params.add(exclusion.getLong(i));
		}//if we have an exclusion list
		
		
		// Both the filter and the exclusion add parameters, so a non-empty parameter list means a
		// where clause was built.
		if (params.size() > 0)
			query.where(queryBuilder.toString(), params.toArray());

		List<String> filterParams = new ArrayList<String>();
		filterParams.add("filter");
		
		// The base list helper runs the query with sortKeyIntl as the filter field and "filter" as
		// the request parameter name.
		return doListQuery(msg, query, filterFields, null, filterParams, 4);
	}
	
	/**
	 * Lists contact points across all people while dropping duplicates of the same person and
	 * address. It fetches pages a little larger than the limit, keys each row, skips keys already
	 * seen, and fetches further pages until the limit is met or a page comes back empty.
	 */
	public void listUniqueContactPoints(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SqlFind<ActiveRecordSlice> query = getContactPointQuery(msg);
		if (query == null) {
			return;
		}
		
		JSONObject params = msg.getJSONPayload();
		int limit = params.optInt("limit", 50);
		double dupePercentage = .3;
		// The page is enlarged on the guess that 30% of rows are duplicates: limit 50 gives 50 /
		// 0.7 = 71.4, truncated to 71 rows per page.
		int guessedLimit = (int) ((double)limit / (1.0 - dupePercentage));
		int offset = 0;
		
		List<ActiveRecordSlice> resultsWithDupes = ActiveRecord.find(query.limit(offset, guessedLimit));
		List<ActiveRecordSlice> results = new ArrayList<ActiveRecordSlice>();
		Set<String> keys = new HashSet<String>();

		/* 
		 * start dedupe loop
		 */
		while (results.size() < limit && resultsWithDupes.size() > 0) {
			for (ActiveRecordSlice maybeDupe : resultsWithDupes) {
				
				// The key starts with the person id and a tab, so duplicates only collapse within
				// one person.
				String type = (String)maybeDupe.getField("type");
				StringBuilder sb = new StringBuilder();
				Long pid = (Long)maybeDupe.getField("Person_id"); 
				sb.append(pid).append('\t');
				
				// Phones are keyed by trailing digits, so two spellings of one number with the
				// same trailing digits collapse; IMs by lowercased service and name; emails by
				// lowercased address. Other types are keyed by the person id alone, so a second
				// such row for the same person is dropped.
				if ("PHONE".equals(type)) {
					String value = (String)maybeDupe.getField("trailingDigits");
					if (value == null)
						value = "";
					sb.append(value);
				}
				else if ("IM".equals(type)) {
					String value = (String)maybeDupe.getField("value");
					if (value == null)
						value = "";
					String service = (String)maybeDupe.getField("serviceName");
					if (service == null)
						service = "";
					sb.append(service.toLowerCase()).append('\t').append(value.toLowerCase());
				}
				else if ("EMAIL".equals(type)) {
					String value = (String)maybeDupe.getField("value");
					if (value == null)
						value = "";
					
					sb.append(value.toLowerCase());
				}
				
				String key = sb.toString();
				if (keys.contains(key)) {
					logger.warning("got dupe! key=" + key);
					continue;
				}
				
				results.add(maybeDupe);
				keys.add(key);
				
				if (results.size() >= limit)
					break;
			}

			// The next page starts where the last ended: offsets 0, 71, 142 for limit 50.
			if (results.size() < limit) {
				offset += guessedLimit;
				resultsWithDupes = ActiveRecord.find(query.limit(offset, guessedLimit));
			}
			
		}
		/*
		 * end DEDUPE loop
		 */
		
		JSONObject response = new JSONObject();
		for (ActiveRecordSlice result : results) {
			response.append("list", result.toJSONObject());
		}
		response.put("count", results.size());
		// The offset reported is the literal 0; results are always gathered from the start of the
		// query.
		response.put("offset", 0);
		response.put("limit", limit);

		msg.respond(response.toString());
	}
	
	/**
	 * Query helper shared by the count and list of all contact points.
	 */
	private WidgetQueryHelper widgetQueryHelper = new WidgetQueryHelper();
	
	public void countAllContactPoints(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// The base size helper counts the rows the shared helper would list.
		doSizeQuery(msg, Database.getDatabase(), widgetQueryHelper);
	}
	
	public void listAllContactPoints(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		// Refreshes for the list are driven by the classes the helper says it depends on.
		doListQueryNew(msg, Database.getDatabase(), widgetQueryHelper, widgetQueryHelper.classesToObserve, 0);
		
	}
	
	
	@SuppressWarnings("unchecked")
	private SqlFind<ActiveRecordSlice> getContactPointQuery(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject params = msg.getJSONPayload();
		String personIdAlias = "Person_id";
		String filter = params.optString("filter");
		String orderParam = params.optString("order");
		boolean includePhones = params.optBoolean("includePhones");
		boolean includeEmails = params.optBoolean("includeEmails");
		boolean includeIMs = params.optBoolean("includeIMs");

		String orderByColumns;
		if ("NONE".equals(orderParam))
			orderByColumns = "id";
		else if (orderParam == null || orderParam.length() == 0)
			orderByColumns = "sortKeyIntl";
		else {
			msg.respondError("BadParam", "Invalid 'order' param: " + orderParam);
			return null;
		}
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		if (filter != null && filter.length() > 0) {
			String prefix = filter + "%";
			queryBuilder.append("(");
			ContactQueryHelper.appendWhereForNameSearch("Contact.", queryBuilder, queryParams, filter);
			// The filter matches the contact's name search or a prefix of company, display text,
			// middle name or nickname; the same prefix is added four times, once per placeholder.
			queryBuilder.append(" OR Contact.companyName LIKE ? OR Contact.displayText LIKE ? OR Contact.middleName LIKE ? OR Contact.nickname LIKE ?)");
			queryParams.add(prefix);
			queryParams.add(prefix);
			queryParams.add(prefix);
			queryParams.add(prefix);
			if (includeEmails || includeIMs || includePhones)
				queryBuilder.append(" AND ");
		}
		
		// Each requested type adds "?," and the last comma is deleted: includePhones and
		// includeIMs give "type IN (?,?)" with PHONE and IM. With no type flags and no filter, no
		// where clause is set and every contact point is listed.
		if (includeEmails || includeIMs || includePhones) {
			queryBuilder.append("type IN (");
			if (includePhones) {
				queryBuilder.append("?,");
				queryParams.add("PHONE");
			}
			if (includeEmails) {
				queryBuilder.append("?,");
				queryParams.add("EMAIL");
			}
			if (includeIMs) {
				queryBuilder.append("?,");
				queryParams.add("IM");
			}
			queryBuilder.deleteCharAt(queryBuilder.length()-1);
			queryBuilder.append(")");
		}
		
		// Person columns are aliased with a Person_ prefix and contact columns with match_ so both
		// name sets can sit in one row; listUniqueContactPoints reads the person id through the
		// Person_id alias.
		Column personId = Column.create("Person.id", Long.class).alias(personIdAlias);
		Column personFirstName = Column.create("Person.firstName", String.class).alias("Person_firstName");
		Column personLastName = Column.create("Person.lastName", String.class).alias("Person_lastName");
		Column personCompanyName = Column.create("Person.companyName", String.class).alias("Person_companyName");
		Column personDisplayText = Column.create("Person.displayText", String.class).alias("Person_displayText");
		Column personNickname = Column.create("Person.nickname", String.class).alias("Person_nickname");
		Column personPictureLoc = Column.create("Person.pictureLoc", String.class).alias("Person_pictureLoc");
		Column personPictureLocSquare = Column.create("Person.pictureLocSquare", String.class).alias("Person_pictureLocSquare");
		SqlFind<ActiveRecordSlice> personPart = Sql.allAs(Person.class, "Person").slices(personId, personFirstName, personLastName, 
						personCompanyName, personDisplayText, personNickname, personPictureLoc, personPictureLocSquare);

		// the matching contact's name fields
		Column contactFirstName = Column.create("Contact.firstName", String.class).alias("match_firstName");
		Column contactLastName = Column.create("Contact.lastName", String.class).alias("match_lastName");
		Column contactCompanyName = Column.create("Contact.companyName", String.class).alias("match_companyName");
		Column contactDisplayText = Column.create("Contact.displayText", String.class).alias("match_displayText");
		Column contactNickname = Column.create("Contact.nickname", String.class).alias("match_nickname");
		Column contactMiddleName = Column.create("Contact.middleName", String.class).alias("match_middleName");
		SqlFind<ActiveRecordSlice> contactPart = Sql.allAs(Contact.class, "Contact").slices(contactFirstName, 
				contactLastName, contactCompanyName, contactDisplayText, contactNickname, contactMiddleName);
		
		
		Column cpType = Column.create("CP.type", String.class).alias("type");
		Column cpValue = Column.create("CP.value", String.class).alias("value");
		Column cpLabel = Column.create("CP.label", Integer.class).alias("label");
		Column cpCustomLabel = Column.create("CP.customLabel", String.class).alias("customLabel");
		Column cpTrailingDigits = Column.create("CP.trailingDigits", String.class).alias("trailingDigits");
		Column cpServiceName = Column.create("CP.serviceName", String.class).alias("serviceName");
		SqlFind<ActiveRecordSlice> contactPointPart = Sql.allAs(ContactPoint.class, "CP").slices(cpType, 
								cpValue, cpLabel, cpCustomLabel, cpTrailingDigits, cpServiceName);
		
		// Contact points are joined to contacts and then to persons, giving one row per contact
		// point.
		SqlFind<ActiveRecordSlice> nameJoinQuery = Sql.join(Sql.join(contactPointPart, contactPart), personPart);
		
		if (queryParams.size() > 0) {
			nameJoinQuery = nameJoinQuery.where(queryBuilder.toString(), queryParams.toArray());
		}
		
		return nameJoinQuery.orderBy(orderByColumns);
	}
	
	/**
	 * Lists every postal address with its person, optionally filtered by the person's name or
	 * company prefix. Only an empty or "NONE" order is accepted; any other value is answered with
	 * BadParam.
	 */
	public void listAllPhysicalAddresses(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String personIdAlias = "Person_id";
		String filter = params.optString("filter");
		String orderParam = params.optString("order");
		
		String orderByColumns;
		if ("NONE".equals(orderParam))
			orderByColumns = "id";
		else if (orderParam == null || orderParam.length() == 0)
			orderByColumns = "sortKeyIntl";
		else {
			msg.respondError("BadParam", "Invalid 'order' param: " + orderParam);
			return;
		}
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		if (filter != null && filter.length() > 0) {
			queryBuilder.append("(");
			// Unlike the contact point query, the filter here is applied to Person columns.
			ContactQueryHelper.appendWhereForNameSearch("Person.", queryBuilder, queryParams, filter);
			queryBuilder.append(" OR Person.companyName LIKE ?)");
			queryParams.add(filter + "%");
		}
		
		Column personId = Column.create("Person.id", Long.class).alias(personIdAlias);
		Column addressFreeformAddress = Column.create("Address.freeformAddress", String.class);
		Column personFirstName = Column.create("Person.firstName", String.class).alias("Person_firstName");
		Column personLastName = Column.create("Person.lastName", String.class).alias("Person_lastName");
		Column personCompanyName = Column.create("Person.companyName", String.class).alias("Person_companyName");
		Column personDisplayText = Column.create("Person.displayText", String.class).alias("Person_displayText");
		Column personNickname = Column.create("Person.nickname", String.class).alias("Person_nickname");
		Column personPictureLoc = Column.create("Person.pictureLoc", String.class).alias("Person_pictureLoc");
		Column personPictureLocSquare = Column.create("Person.pictureLocSquare", String.class).alias("Person_pictureLocSquare");
		SqlFind<ActiveRecordSlice> personPart = Sql.allAs(Person.class, "Person").slices(personId, personFirstName, personLastName, 
				personCompanyName, personDisplayText, personNickname, personPictureLoc, personPictureLocSquare);
		
		SqlFind<Contact> contactPart = Sql.all(Contact.class);
		
		SqlFind<ActiveRecordSlice> locationPart = Sql.allAs(Location.class, "Address").slices("label",
				"customLabel", addressFreeformAddress, "streetAddress", "city", "state", "zipCode", "country", "latitude", "longitude");
		
		// Addresses are joined to contacts and then to persons, one row per address.
		SqlFind<ActiveRecordSlice> contactJoinQuery = Sql.join(locationPart, contactPart);
		SqlFind<ActiveRecordSlice> nameJoinQuery = Sql.join(contactJoinQuery, personPart);
		
		if (queryParams.size() > 0) {
			nameJoinQuery = nameJoinQuery.where(queryBuilder.toString(), queryParams.toArray());
		}
		
		doListQuery(msg, nameJoinQuery.orderBy(orderByColumns), null, null, null, 0);
	}
	
	/**
	 * Answers the stored Person record through the base record helper, with no merging of its
	 * contacts.
	 */
	public void basicDetails(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		
		JSONObject params = msg.getJSONPayload();
		
		doRecordQuery(msg, Person.class, params.getString("id"));
	}
	
	/**
	 * Answers a person's details from all of its contacts, primary first. With collapse=false it
	 * lists each contact's own details beside the person. Otherwise it starts from the person's
	 * JSON and replaces several fields with values merged across contacts: de-duplicated
	 * associates (VIP-marked ones only when vipOnly is set), company and title, the pick-best
	 * fields and all notes. A person with no contacts is answered with NoContact.
	 */
	public void details(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("id");
		boolean collapse = params.optBoolean("collapse", true);
		boolean vipOnly = params.optBoolean("vipOnly");

		Person p = null;
		List<Contact> profiles = null;
		if (personIdStr != null) {
			long personId = ActiveRecord.getIdAsLong(personIdStr);
			p = ActiveRecord.findById(Person.class, personId);
			profiles = ActiveRecord.find(Sql.all(Contact.class)
											.where(Sql.whereIs(Contact.personRelationship, personId))
											.orderBy("isPrimary DESC"));
		}

		if (profiles == null || profiles.isEmpty()) {
			String message = "no profiles for person id=" + personIdStr;
			msg.respondError("NoContact", message);
			return;
		}
				
		if (!collapse) { 
			JSONObject response = new JSONObject();

			// A null person leaves the "person" key out, as org.json's put removes a key given
			// null.
			response.put("person", p);

			for (Contact profile : profiles) {
				response.append("list", getDetailsHelper(profile));
			}
			msg.respond(response.toString());
			return;
		}
			
		JSONObject record = new JSONObject();
		if (p != null)
			record = p.toJSONObject();

		// collectAssociates merges each associate type across all profiles, filtering to
		// VIP-marked entries when vipOnly is true.
		Collection<PhoneNumber> phones = ContactDeDupingUtils.collectAssociates(profiles, PhoneNumber.class, ContactPoint.contactRelationship, vipOnly);
		for (PhoneNumber ph : phones) {
			record.append("phoneNumbers", ph.toJSONObject());
		}

		Collection<EmailAddress> emails = ContactDeDupingUtils.collectAssociates(profiles, EmailAddress.class, ContactPoint.contactRelationship, vipOnly);
		for (EmailAddress email : emails) {
			record.append("emailAddresses", email.toJSONObject());
		}
		
		Collection<IMName> ims = ContactDeDupingUtils.collectAssociates(profiles, IMName.class, ContactPoint.contactRelationship, vipOnly);
		for (IMName im : ims) {
			record.append("imNames", im.toJSONObject());
		}

		Collection<Location> locations = ContactDeDupingUtils.collectAssociates(profiles, Location.class, Location.contactRelationship, vipOnly);
		for (Location loc : locations) {
			record.append("addresses", loc.toJSONObject());
		}

		Collection<ContactUrl> urls = ContactDeDupingUtils.collectAssociates(profiles, ContactUrl.class, ContactUrl.contactRelationship, vipOnly);
		for (ContactUrl url : urls) {
			record.append("urls", url.toJSONObject());
		}	

		//custom fields never get vip marked, so we pass false for vipOnly
		Collection<CustomContactField> customFields = ContactDeDupingUtils.collectAssociates(profiles, CustomContactField.class, CustomContactField.contactRelationship, false);
		for(CustomContactField field : customFields) {
			record.append("customFields", field.toJSONObject());
		}
		
		//for company, take the first profile that has a company name or job title.
		record.remove("companyName");
		record.remove("jobTitle");
		// Profiles are ordered isPrimary DESC, so the primary contact's company and title win when
		// it has either one.
		for (Contact c : profiles) {
			String company, title;
			company = c.getCompanyName();
			title = c.getJobTitle();
			if ((company != null && company.length() > 0)
					|| (title != null && title.length() >0)) {
				record.put("companyName", company);
				record.put("jobTitle", title);
				break;
			}
		}
		
		/* metadata fields that get single values, but we have to do some heuristics to determine which value to
		 * pick, rather than the one from the latest contact
		 */
		for (Map.Entry<String, Method> entry : utils.getPickBestAccessors()) {
			String attr = entry.getKey();
			Method pickBestAccessor = entry.getValue();
			
			record.remove(attr);
			try {
				List<String> results = ContactDeDupingUtils.collectStrings(profiles, pickBestAccessor); 
				if (!results.isEmpty()) {
					record.put(attr, results);
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		
		// finally, display all the notes found
		for (Contact c : profiles) {
			String notes = c.getNotes();
			if (notes != null && notes.length() > 0)
				record.append("notes", notes);
		}

		JSONObject response = new JSONObject();
		response.put("record", record);
		
		String responseStr = response.toString();
		msg.respond(responseStr);
	}
	
	/**
	 * Answers one contact's own details, without merging with its linked contacts.
	 */
	public void profileDetails(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String contactId = params.getString("id");
		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(contactId));
		JSONObject record = getDetailsHelper(c);

		JSONObject response = new JSONObject();
		response.put("record", record);
		
		String responseStr = response.toString();
		msg.respond(responseStr);
	}
	
	/**
	 * Returns the contact's JSON without readOnly, plus arrays for each associate type; a type
	 * with no records gets no key, since jsonizeAssociates returns null for it.
	 */
	private JSONObject getDetailsHelper(Contact c) throws JSONException, ActiveRecordException {
		JSONObject record = c.toJSONObject();
		record.remove("readOnly");
		JSONArray phones = jsonizeAssociates(c.getId(), PhoneNumber.class, ContactPoint.contactRelationship);
		if (phones != null)
			record.put("phoneNumbers", phones);
		
		JSONArray emails = jsonizeAssociates(c.getId(), EmailAddress.class, ContactPoint.contactRelationship);
		if (emails != null)
			record.put("emailAddresses", emails);
		
		JSONArray ims = jsonizeAssociates(c.getId(), IMName.class, ContactPoint.contactRelationship);
		if (ims != null)
			record.put("imNames", ims);
		
		JSONArray addrs = jsonizeAssociates(c.getId(), Location.class, Location.contactRelationship);
		if (addrs != null)
			record.put("addresses", addrs);
		
		JSONArray urls = jsonizeAssociates(c.getId(), ContactUrl.class, ContactUrl.contactRelationship);
		if (urls != null)
			record.put("urls", urls);
		
		JSONArray customs = jsonizeAssociates(c.getId(), CustomContactField.class, CustomContactField.contactRelationship);
		if(customs != null) {
			record.put("customFields", customs);
		}
		
		return record;
	}

	/**
	 * Loads the records of one class tied to the given contact id; returns null rather than an
	 * empty array when there are none.
	 */
	private <T extends ActiveRecordBase> JSONArray jsonizeAssociates(long cid, Class<T> clazz, Relationship<Contact> relationship) throws ActiveRecordException {
		List<T> associates = ActiveRecord.find(Sql.all(clazz).where(Sql.whereIs(relationship, cid)));
		if (associates.isEmpty()) return null;
		
		JSONArray arr = new JSONArray();
		for (T assoc : associates) {
			arr.put(assoc.toJSONObject());
		}
		
		return arr;
	}

	/**
	 * Loads the associates of every contact of a person and collapses duplicates by
	 * ContactsAssociateHasher hash. For a clash, the record with the higher rating is kept and
	 * ties keep the first one found. Results come from a HashMap, so their order is not the query
	 * order.
	 */
	private <T extends ActiveRecordBase> Collection<T> collectPersonAssociatesWhere(long personId, SqlFind<T> sql, Relationship<Contact> relationship) throws ActiveRecordException {
		Map<String, T> collapsed = new HashMap<String, T>();
		
		sql = Sql.join(sql, relationship, Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, personId)));
		List<T> associates = ActiveRecord.find(sql);

		// remove dupes
		for (T assoc : associates) {
			T existing = collapsed.get(ContactsAssociateHasher.getHash(assoc));
			if (existing == null) {
				collapsed.put(ContactsAssociateHasher.getHash(assoc), assoc);
			}
			else if (ContactsAssociateHasher.getRating(assoc) > ContactsAssociateHasher.getRating(existing)) {
				collapsed.put(ContactsAssociateHasher.getHash(assoc), assoc);
			}
		}//end making the associations a key value thing
		
		return collapsed.values();
	}

	/**
	 * Answers a person's de-duplicated contact points, limited to the requested types.
	 */
	public void listContactPoints(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject params = msg.getJSONPayload();
	 	boolean emails = params.optBoolean("includeEmails");
	 	boolean phones = params.optBoolean("includePhones");
	 	boolean ims = params.optBoolean("includeIMs");
	 	long pId = ActiveRecord.getIdAsLong(params.getString("id"));
	 	JSONArray list = listContactPointsPrv(pId, emails, phones, ims);

	 	JSONObject response = new JSONObject();
	 	response.put("count", list.length());
	 	response.put("list", list);
	 	msg.respond(response.toString());
	}

	
	/**
	 * Lists people with each person's contact points embedded, running one contact point query per
	 * person. Order must be empty or "NONE", the filter matches names or a company prefix, and a
	 * positive limit pages from offset. Timings are logged at FINE after the response has been
	 * sent.
	 */
	public void listContactPointsForPersons(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();

		boolean emails = params.optBoolean("includeEmails");
	 	boolean phones = params.optBoolean("includePhones");
	 	boolean ims = params.optBoolean("includeIMs");
	 	int offset = params.optInt("offset");
	 	int limit = params.optInt("limit");
	 	
		String filter = params.optString("filter");
		String orderParam = params.optString("order");
		
		long start = System.currentTimeMillis();
		
		String orderByColumns = "sortKeyIntl";
		if (orderParam != null && orderParam.length() > 0) {
			if (orderParam.equals("NONE"))
				orderByColumns = "id";
			else {
				msg.respondError("BadParam", "Invalid 'order' param: " + orderParam);
				return;
			}
		}
		
		SqlFind<ActiveRecordSlice> query = Sql.all(Person.class).slices("firstName", "lastName", "companyName", "pictureLoc", "pictureLocSquare", "isMe", "displayText", "imAvailability", "contactCount");
			
		if (orderByColumns != null) query = query.orderBy(orderByColumns);
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> queryParams = new ArrayList<Object>();
		
		if (filter != null && filter.length() > 0) {
			queryBuilder.append("(");
			ContactQueryHelper.appendWhereForNameSearch(queryBuilder, queryParams, filter);
			queryBuilder.append(" OR companyName LIKE ?)");
			queryParams.add(filter + "%");
		}
		
		if (queryParams.size() > 0)
			query.where(queryBuilder.toString(), queryParams.toArray());

		// optInt gives 0 for a missing limit, and 0 means no limit is applied.
		if (limit > 0)
			query.limit(offset, limit);
		
		List<ActiveRecordSlice> personList = ActiveRecord.find(query);
		
		JSONArray list = new JSONArray();
		long preLoop = System.currentTimeMillis();
		for(ActiveRecordSlice person : personList) {
			JSONObject personJSON = person.toJSONObject();
			
		 	JSONArray points = listContactPointsPrv(person.getId(), emails, phones, ims);
		 	personJSON.put("contactPoints", points);
			list.put(personJSON);
		}
		long postLoop = System.currentTimeMillis();
		
		JSONObject response = new JSONObject();
		response.put("list", list);
	 	String responseStr = response.toString();
		long end = System.currentTimeMillis();
	 	
		msg.respond(responseStr);
		
		if (logger.isLoggable(Level.FINE)) {
			int contactPtCount = 0;
			for (int i = 0; i < list.length(); i++) {
				JSONObject person = list.getJSONObject(i);
				contactPtCount += person.getJSONArray("contactPoints").length();
			}
			logger.fine("**** listContactPointsForPersons timings: people=" + 
							list.length() + ", contactpts=" + contactPtCount + " total ms=" + (end - start) + 
							" inner loop ms=" + (postLoop - preLoop) + " params were:" + params.toString());
		}
	}
	
	/**
	 * Builds an OR of the requested types, for example emails and IMs give "type = ? OR type = ?"
	 * with EMAIL and IM. With no flags, no type filter is set and all contact point types are
	 * returned, collapsed per person by collectPersonAssociatesWhere.
	 */
	private JSONArray listContactPointsPrv(long pId, boolean emails, boolean phones, boolean ims) throws ActiveRecordException, JSONException, LSException {
		SqlFind<ContactPoint> query = Sql.all(ContactPoint.class);
		StringBuilder sb = new StringBuilder();
		List<Object> paramsList = new ArrayList<Object>();
		if (emails || phones || ims) {
			boolean insertOr = false;
			if (emails) {
				sb.append("type = ?");
				paramsList.add("EMAIL");
				insertOr = true;
			}
			if (phones) {
				if (insertOr)
					sb.append(" OR ");
				sb.append("type = ?");
				paramsList.add("PHONE");
				insertOr = true;
			}
			if (ims) {
				if (insertOr)
					sb.append(" OR ");
				sb.append("type = ?");
				paramsList.add("IM");
				insertOr = true;
			}
			
			query.where(sb.toString(),paramsList.toArray());
		}
		Collection<ContactPoint> results = collectPersonAssociatesWhere(pId, query, ContactPoint.contactRelationship);
		
		JSONArray list = new JSONArray();
		for (ContactPoint cp : results) {
		 	list.put(cp.toJSONObject());
		}
		return list;
	}

	/**
	 * Finds the contact point that matches a value and answers it with its person, using JSON null
	 * for either part that is not found.
	 */
	public void reverseLookup(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		logger.info("IN ContactsService.reverseLookup");
		JSONObject params = msg.getJSONPayload();
		String value = params.getString("value");
		
		String type = params.optString("type");
		// optString gives "" for a missing type, which triggers the guess: a valid phone number is
		// tried as phone, then a valid email as email, and anything else as an IM name.
		if ("".equals(type)) {
			if (PhoneNumber.isValid(value))
				type = PHONE_TYPE;
			else if (EmailAddress.isValid(value))
				type = EMAIL_TYPE;
			else
				type = IM_TYPE;
		}

		Contact c = null;
		ContactPoint match = null;
		Person p = null;
		if (PHONE_TYPE.equals(type)) {
			match = PhoneNumber.findPhoneMatch(value);
		}
		else if (EMAIL_TYPE.equals(type)) {
			match = EmailAddress.findEmailMatch(value);
		}
		else if (IM_TYPE.equals(type)) {
			// An IM match also uses the service name; a missing one is passed as "".
			String service = params.optString("serviceName");
			match = IMName.findIMMatch(service, value);
		}
		else {
			// An explicit type other than phone, email or IM is rejected.
			msg.respondError("-1", "Bad type for reverse lookup: " + type);
			logger.info("OUT ContactsService.reverseLookup on error: bad type");
			return;
		}
		
		if (match != null) {
			c = match.getContactAssociation().get();
			if (c != null) p = c.getPerson();
		}
		
		JSONObject jsonResponse = new JSONObject();
		jsonResponse.put("record", (p != null) ? p.toJSONObject() : JSONObject.NULL);
		jsonResponse.put("match", (match != null) ? match.toJSONObject() : JSONObject.NULL);
		msg.respond(jsonResponse.toString());
		logger.info("OUT ContactsService.reverseLookup");
	}
	
	
	/**
	 * Looks up the matching email record and its person for each of the given email addresses.
	 */
	public void reverseLookupEmails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		logger.info("IN ContactsService.reverseLookupEmails");
		JSONObject params = msg.getJSONPayload();
		JSONArray emails = params.getJSONArray("emails");
	
		List<EmailAddress> matches = EmailAddress.findEmailMatches(emails);

		JSONObject jsonResponse = new JSONObject();
		JSONArray matchesArray = new JSONArray();
		
		// A null result from findEmailMatches gives an empty "matches" array; null entries in the
		// list give a pair of JSON nulls.
		if (null != matches) {
			for (EmailAddress match : matches) {
				Contact c = null;
				Person p = null;
	
				if (match != null) {
					c = match.getContactAssociation().get();
					if (c != null) p = c.getPerson();
				}
				
				JSONObject matchObj = new JSONObject();
				matchObj.put("match", (null != match) ? match.toJSONObject() : JSONObject.NULL);
				matchObj.put("record", (p != null) ? p.toJSONObject() : JSONObject.NULL);
				
				matchesArray.put(matchObj);
			}	
		}
		
		jsonResponse.put("matches", matchesArray);
		msg.respond(jsonResponse.toString());
	
		logger.info("OUT ContactsService.reverseLookupEmails");
	}
	
	/**
	 * Moves every contact of each listed person onto the primary person. Ids with no contacts are
	 * logged and skipped. The caller gets true before subscribers are told which contact ids
	 * moved, and no notice is sent when none moved.
	 */
	public boolean link(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, InvalidContactConfigurationException {
		JSONObject params = msg.getJSONPayload();
		String primaryIdStr = params.getString("primaryId");
		long primaryId = ActiveRecord.getIdAsLong(primaryIdStr);
		
		JSONArray personsToLink = params.getJSONArray("toLink");

		Person primaryPerson = ActiveRecord.findById(Person.class, primaryId);
		if (null == primaryPerson) {
			msg.respondError("NoContact", "link(): unable to find primary Person with id=" + primaryId);
			return false;
		}

		JSONArray contactIds = new JSONArray();
		for (int i = 0; i < personsToLink.length(); i++) {
			String idStr = personsToLink.getString(i);
			long id = ActiveRecord.getIdAsLong(idStr);

			List<Contact> toLink = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, id)));
			if (toLink == null || toLink.isEmpty()) {
				logger.warning("WARNING: ContactsService.link() unable to find Person to link, id=" + idStr);
			}
			else {
				for (Contact c : toLink) {
					c.linkToPerson(primaryPerson);
					contactIds.put(c.getId());
				}
			}
		}
		
		msg.respondTrue();
		
		if (contactIds.length() != 0) {
			JSONObject toReturn = new JSONObject();
			toReturn.put("contactIds", contactIds);
			notifyContactUpdate(toReturn.toString());
		}

		return true;
	}

	/**
	 * Links individual contacts, rather than whole persons, to the person of the primary contact,
	 * answering with that person's id. Unknown contact ids are logged and skipped.
	 */
	public void linkContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, InvalidContactConfigurationException {
		JSONObject params = msg.getJSONPayload();
		String primaryIdStr = params.getString("primaryId");
		long primaryId = ActiveRecord.getIdAsLong(primaryIdStr);
		
		JSONArray contactsToLink = params.getJSONArray("toLink");

		Contact primary = ActiveRecord.findById(Contact.class, primaryId);
		if (primary == null) {
			msg.respondError("NoContact", "link(): unable to find contact with id=" + primaryId);
			return;
		}

		Person primaryPerson = primary.getPerson();

		JSONArray contactIds = new JSONArray();
		for (int i = 0; i < contactsToLink.length(); i++) {
			String idStr = contactsToLink.getString(i);
			long id = ActiveRecord.getIdAsLong(idStr);
			Contact c = ActiveRecord.findById(Contact.class, id);
			if (c == null) {
				logger.warning("WARNING: ContactsService.linkContacts() unable to find contact to link, id=" + idStr);
			}
			else {
				c.linkToPerson(primaryPerson);
				contactIds.put(c.getId());
			}
		}
		
		JSONObject response = new JSONObject();
		response.put("personId", primaryPerson.getIdAsString());
		msg.respond(response.toString());
		
		if (contactIds.length() != 0) {
			JSONObject toReturn = new JSONObject();
			toReturn.put("contactIds", contactIds);
			notifyContactUpdate(toReturn.toString());
		}//notifying if there were contacts updated
	}

	/**
	 * Detaches one contact from its linked person, then tells subscribers the contact id.
	 */
	public void unlink(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));

		Contact c = ActiveRecord.findById(Contact.class, id);
		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + id);
		}
		else {
			c.breakLinks();
			msg.respondTrue();
			
			JSONObject contactID = new JSONObject();
			contactID.put("contactId", c.getId());
			notifyContactUpdate(contactID.toString());
		}
	}

	/**
	 * Makes one contact the primary of its person, then tells subscribers the contact id.
	 */
	public void setPrimary(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));
		
		Contact c = ActiveRecord.findById(Contact.class, id);
		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + id);
		}
		else {
			c.setAsPrimary();
			msg.respondTrue();
			JSONObject contactID = new JSONObject();
			contactID.put("contactId", c.getId());
			notifyContactUpdate(contactID.toString());
			
		}
	}

	/**
	 * Lists a person's contacts, primary first, each joined with its set's read-only flag and its
	 * account's id, name, domain and icons. Plain values are forced unless the caller set
	 * returnStrings.
	 */
	public String getLinkedContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		manuallyTurnOffReturnStrings(msg);
	
		JSONObject params = msg.getJSONPayload();
		long id = ActiveRecord.getIdAsLong(params.getString("id"));
		SqlFind<Contact> contactQuery = Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, id)).orderBy("isPrimary DESC");
		SqlFind<ActiveRecordSlice> contactSliceQuery = contactQuery.slices("firstName", "middleName", "lastName", "prefix", "suffix", "nickname", "companyName", "jobTitle", "deptName", "pictureLoc", "pictureLocSquare", "imAvatarLoc", "category", "imAvailability", "displayText", "isPrimary", "syncSource");
		
		Column readOnly = Column.create("ContactSet.isReadOnly", Boolean.class).alias("readOnly");
		SqlFind<ActiveRecordSlice> setQuery = Sql.allAs(ContactSet.class, "ContactSet").slices(readOnly);
		
		Column accountId = Column.create("Account.id", String.class).alias("accountId");
		Column accountName = Column.create("Account.name", String.class).alias("accountName");
		Column accountDomain = Column.create("Account.accountDomain", String.class).alias("accountDomain");
		Column accountIcons = Column.create("Account.accountSpecificIcons", String.class).alias("accountIcons");
		SqlFind<ActiveRecordSlice> accountQuery = Sql.allAs(Account.class, "Account").slices(accountId, accountName, accountDomain, accountIcons);
				
		SqlFind<ActiveRecordSlice> joinQuery = Sql.join(Sql.join(contactSliceQuery, setQuery), accountQuery);
		return doListQueryNew(msg, joinQuery, 0) ;
	}

	/**
	 * Creates or updates a contact from the request. A missing or empty id creates a contact for
	 * the given account, or for the local account when none is named. Contacts in read-only sets
	 * are refused. A create call without an id key and with no content is accepted but nothing is
	 * saved. SIM contacts are written to the SIM first and finished in continueSIMSave; others go
	 * straight to continueSave.
	 */
	public void save(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException, InstantiationException, IllegalAccessException {
		JSONObject params = msg.getJSONPayload();
		String id;
		Contact c = null;
		boolean isNew;
		
		// Removed so a caller cannot set the sync source through save.
		params.remove("syncSource");  //app cannot set the sync source.
		
		id = params.optString("id");
		String accountId = params.optString("accountId");
		
		Batch b = Batch.create();
		
		if (id == null || id.length() == 0) {
			if(accountId == null || accountId.length() == 0) {
				// With no account named and no local account, the string "0" is passed to the
				// factory.
				accountId = localAccount != null ? localAccount.getIdAsString() : "0";
			}
			
			logger.warning("saving contact for accountId:" + accountId);
			
			c = ContactFactory.createContact(b, accountId, logger);
			if (c == null) {
				msg.respondError("CreateFailed", "Unable to create contact for account with id=" + accountId);
				return;	
			}
			
			isNew = true;
		}
		else {
			c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
			if (c == null) {
				msg.respondError("NoContact", "Unable to find contact with id=" + id);
				return;
			}
			isNew = false;
		}

		// account-specific constraints
		ContactSet set = c.getAssociatedSet();
		if (set != null) {
			if(set.isReadOnly) {
				msg.respondError("ReadOnly", "contact is read-only: id=" + id + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
				return;
			}
		}

		// The empty check only runs when the "id" key is absent, so a present but empty id skips
		// it.
		if (!params.has("id")) {
			String[] properties = { "prefix", "firstName", "middleName", "lastName", "suffix", "companyName",
								    "jobTitle", "deptName", "nickname", "birthday", "anniversary", "spouse",
								    "children", "notes", "category" };
			String[] arrays = { "phoneNumbers", "emailAddresses", "imNames", "addresses", "urls" };
			boolean isEmpty = true;
			
			for (String prop : properties) {
				if (params.has(prop)) {
					// A property counts as content only when it is non-null and non-empty as a
					// string; arrays count when they hold at least one entry.
					if (!params.isNull(prop) && params.optString(prop, "").length() > 0) {
						isEmpty = false;
						break;
					}
				}
			}
			
			if (isEmpty) {
				for (String arr : arrays) {
					if (params.has(arr)) {
						JSONArray jsonArr = params.optJSONArray(arr);
						if (jsonArr != null && jsonArr.length() > 0) {
							isEmpty = false;
							break;
						}
					}
				}
				
				if (isEmpty) {
					// don't create totally empty contacts this way
					logger.warning("silently REJECTING save call with empty params");
					// A contact that the factory has already stored is deleted here, so the
					// rejected call leaves no empty record behind.
					if (!c.isNewRecord()) {
						logger.info("deleting record that was badly saved outside of batch... acctId=" + accountId);
						c.delete();
					}
					msg.respondTrue();
					return;
				}
			}
			
		}
		
		
		// Marks the contact's person for recomputation, and runs before the new fields are
		// applied.
		c.setPersonDirty();
		/*
		 * Clear displayText if any of the structured name fields change, so it gets
		 * regenerated from the new name fields.
		 */
		if (!isNew && structuredNameDiffers(params, c)) {
			params.put("displayText", "");
		}
		c.setFromJSONObject(params);
		
		JSONArray phones = params.optJSONArray("phoneNumbers");
		// overwrite is false, so the entries are merged: ids update records, entries without an id
		// are added, and toDelete entries are removed.
		handleAssociateArray(b, phones, c.getContactPoints(), PhoneNumber.class, false);
		handleAssociateArray(b, params.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, false);
		handleAssociateArray(b, params.optJSONArray("imNames"), c.getContactPoints(), IMName.class, false);
		
		// preferredAddressFormat determines the class used here
		Class<? extends Location> addrClass = c.getPreferredAddressFormat();
		
		handleAssociateArray(b, params.optJSONArray("addresses"), c.getPhysicalAddresses(), addrClass, false);
		
		handleAssociateArray(b, params.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);
		
		if (c instanceof SIMContact) {
			SIMContact sc = (SIMContact)c;
			CallbackItems toSave = new CallbackItems();
			SIMSaveMisc misc = new SIMSaveMisc();
			JSONObject paramsToSend = new JSONObject();
			
			// Index -1 marks a contact not yet stored on the SIM, so telephony will assign a new
			// index.
			if (sc.getIndex() != -1) {
				paramsToSend.put("index", sc.getIndex());
				misc.isNewContact = false;
			}
			else {
				misc.isNewContact = true;	
			}

			paramsToSend.put("type", "adn");
			paramsToSend.put("name", sc.generateFullName());
			// A SIM entry holds a name and only one number, so just the first phone entry's value
			// is sent.
			if (phones != null && phones.length() > 0) {
				// get the first phone number only
				String phoneStr = phones.getJSONObject(0).optString("value");
				paramsToSend.put("number", phoneStr);
			}
			
			toSave.batch = b;
			toSave.contact = c;
			toSave.originalParams = params;
			toSave.originalMsg = msg;
			toSave.misc = misc;
			// The entry is queued before the request is sent, so continueSIMSave finds it at the
			// head of the queue.
			this.simSaveQueue.add(toSave);
			
			this.sendMessage("luna://com.belraria.telephony/simbookWrite", paramsToSend.toString(), "continueSIMSave");
		}
		else {
			continueSave(b, msg, params, c);	
		}
		
	}//end save
	
	/**
	 * Returns true when any of first, last and middle name, prefix or suffix is present in the
	 * JSON and differs from the contact. For example, JSON firstName "Ann" against stored "Anne"
	 * gives true, and so does any present field against a null stored value.
	 */
	private boolean structuredNameDiffers(JSONObject json, Contact c) throws JSONException {
		if (json.has("firstName") && !json.getString("firstName").equals(c.getFirstName())) return true;
		if (json.has("lastName") && !json.getString("lastName").equals(c.getLastName())) return true;
		if (json.has("middleName") && !json.getString("middleName").equals(c.getMiddleName())) return true;
		if (json.has("prefix") && !json.getString("prefix").equals(c.getPrefix())) return true;
		if (json.has("suffix") && !json.getString("suffix").equals(c.getSuffix())) return true;
		return false;
	}
	
	
	/**
	 * Telephony reply to a SIM write. It pairs the reply with the oldest queued save; on success a
	 * new entry takes "newIndex" as its SIM index before the save is finished. A failure answers
	 * the original caller with the telephony error prefixed "tel:". Any throwable is reported to
	 * the original caller and then rethrown.
	 */
	public void continueSIMSave(ServiceMessage msg) throws Throwable {
		CallbackItems saved = this.simSaveQueue.remove();

		try {
			JSONObject telephonyResponse = msg.getJSONPayload();
			if (telephonyResponse.getBoolean("returnValue")) {
				SIMContact sc = (SIMContact)saved.contact;
				SIMSaveMisc misc = (SIMSaveMisc) saved.misc;
				
				if (misc.isNewContact) {
					int index = telephonyResponse.getInt("newIndex");
					sc.setIndex(index);					
				}
				this.continueSave(saved.batch, saved.originalMsg, saved.originalParams, saved.contact);
			}
			else {
				saved.originalMsg.respondError("tel:" + telephonyResponse.getString("errorCode"), "tel:" + telephonyResponse.getString("errorText"));
			}
		}
		catch (Throwable t) {
			// catch throwables here so that ServiceMessage can send back an error
			saved.originalMsg.respondError("ErrorGenericMethodException", "Service Method Exception: " + t);
			throw t;
		}
		
	}
	
	/**
	 * Saves the contact and its batch, fires a Contact refresh, and answers and notifies with the
	 * same JSON holding the person and contact ids. A delayed sync is then asked for the account
	 * of the contact's set.
	 */
	private void continueSave(Batch b, ServiceMessage msg, JSONObject params, Contact c) throws ActiveRecordException, JSONException, LSException {
		// Runs before execute so the auto-linked person work joins the same batch.
		c.saveAndAutoLink(b);
		b.execute();
		
		Database.notifyClassRefreshEvent(Contact.class);
		
		JSONObject response = new JSONObject();
		response.put("personId", c.getPerson().getIdAsString());
		response.put("contactId", c.getIdAsString());
		msg.respond(response.toString());
		
		notifyContactUpdate(response.toString());
		
		ContactSet set = c.getAssociatedSet();
		if (set != null)
			sync(set.account.getId());
	}

	/**
	 * Asks the sync service for a delayed sync of one account, passing its id as a string; no
	 * reply is awaited.
	 */
	private void sync(long accountId) throws JSONException  {

		JSONObject params = new JSONObject();
		params.put("accountId", "" + accountId);

		this.sendMessage("palm://com.belraria.pimsync/delayedSync", params.toString(), null);
	}

	/**
	 * Deletes a contact unless its set is read-only. SIM contacts are first removed from the SIM
	 * through telephony and finished in continueSIMDelete; others are deleted at once.
	 */
	public void delete(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String id = params.getString("id");
		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
		if (c == null) {
			msg.respondError("DeleteFailed", "unable to find record w/ id: " + id);
			return;
		}
		
		ContactSet set = c.getAssociatedSet();
		if (set != null)
			if(set.isReadOnly) {
				msg.respondError("ReadOnly", "contact is read-only: id=" + id + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
				return;
			}

		if (c instanceof SIMContact) {
			// throw the request to Telephony
			SIMContact sc = (SIMContact) c;
			JSONObject simParams = new JSONObject();
			simParams.put("index", sc.getIndex());
			simParams.put("type", "adn");

			// Queued before the request is sent, so continueSIMDelete finds it at the head of the
			// queue.
			CallbackItems toSave = new CallbackItems();
			toSave.originalMsg = msg;
			toSave.contact = c;
			this.simDeleteQueue.add(toSave);
			
			this.sendMessage("luna://com.belraria.telephony/simbookDelete", simParams.toString(), "continueSIMDelete");
		}
		else {
			continueDelete(msg, c);	
		}
	}
	
	/**
	 * Telephony reply to a SIM delete: pairs with the oldest queued delete and deletes the local
	 * record only when the SIM removal succeeded, otherwise passing on the telephony error.
	 * Throwables are reported to the caller and rethrown.
	 */
	public void continueSIMDelete(ServiceMessage telMsg) throws Throwable {
		CallbackItems saved = this.simDeleteQueue.remove();
		try {
			JSONObject telResponse = telMsg.getJSONPayload();
			
			if (telResponse.getBoolean("returnValue")) {
				this.continueDelete(saved.originalMsg, saved.contact);
			}
			else {
				saved.originalMsg.respondError("tel:" + telResponse.getString("errorCode"), "tel:" + telResponse.getString("errorText"));
			}
		}
		catch (Throwable t) {
			// catch throwables here so that ServiceMessage can send back an error
			saved.originalMsg.respondError("ErrorGenericMethodException", "Service Method Exception: " + t);
			throw t;
		}
	}

	
	/**
	 * Public, so it can be reached on the bus as well as from the delete paths.
	 */
	public void continueDelete(ServiceMessage msg, Contact c) throws ActiveRecordException, LSException, JSONException {
		// The set is read before the record is deleted, so the later sync can still target its
		// account.
		ContactSet set = c.getAssociatedSet();
		
		c.delete();
		Database.notifyClassRefreshEvent(Contact.class);
		
		msg.respondTrue();

		if (set != null)
			sync(set.account.getId());
	}
	
	// applies a JSON array of associates: entries marked toDelete are deleted, entries with an id
	// are updated (unless overwriting) and the rest are pushed onto the association as new records;
	// an id counts only when it names a record of the association itself
	private <T extends ActiveRecordBase> void handleAssociateArray(Batch b, JSONArray associates, Association.Many<? super T> assoc, Class<T> clazz, boolean overwrite) throws ActiveRecordException, JSONException {
		// A missing array leaves the existing associates of that type untouched.
		if (associates == null)
			return;
		
		// With overwrite, every associate of this class is deleted first and each entry becomes a
		// new record, ignoring its id.
		if (overwrite) {
			Contact.deleteAssociatesByType(b, assoc, clazz);
		}
		
		for (int i = 0; i < associates.length(); i++) {
			try {
				JSONObject jsonAssoc = associates.getJSONObject(i);
				String id = jsonAssoc.optString("id");
				// A toDelete entry is only honoured when its id belongs to this association;
				// otherwise it is skipped without error.
				if (jsonAssoc.optBoolean("toDelete") && id != null && id.length() > 0) {
					if (assoc.findById(ActiveRecord.getIdAsLong(id)) != null)
						ActiveRecord.delete(clazz, new Long[] { ActiveRecord.getIdAsLong(id) });
				}
				else {
					T associate;
					if (id == null || id.length() == 0 || overwrite) {
						associate = clazz.newInstance();
					}
					else {
						// The id must name a record of this association, so one contact's request
						// cannot edit another contact's records; an unknown id leaves null and the
						// throw below ends processing of the whole array.
						associate = assoc.findById(ActiveRecord.getIdAsLong(id)) != null ? ActiveRecord.findById(clazz, ActiveRecord.getIdAsLong(id)) : null;
					}
					if (associate == null) {
						throw new IllegalArgumentException("invalid associate id=" + id);
					}
					associate.setFromJSONObject(jsonAssoc);
					// New records are pushed onto the association in the batch; existing ones are
					// saved in the batch.
					if (associate.isNewRecord()) {
						assoc.push(b, associate);
					}
					else {
						associate.save(b);
					}
				}
			} catch (IllegalAccessException e) {
				logger.warning("", e);
			} catch (InstantiationException e) {
				logger.warning("", e);
			}
		}
	}
	
	// creates and saves contacts from the given JSON objects using the loader, in an auto-executing batch
	private List<String> batchSet(ContactLoader cc, Object extras, boolean overwriteAssociates, JSONObject... contacts) throws JSONException, ActiveRecordException, IOException {
		// The auto-executing batch is passed on, and the core overload executes it after all
		// contacts are loaded.
		Batch b = Batch.create();
		b.autoExecute(true);
		return batchSet(b, cc, extras, overwriteAssociates, contacts);
	}
	
	/**
	 * Loads each JSON object through the loader, applies fields, associates and pictures, and
	 * saves it. A null batch gives each contact its own batch, executed right away; otherwise all
	 * contacts share the given batch, executed once at the end. Quiet post-processing follows, and
	 * the ids are read only after execution.
	 */
	private List<String> batchSet(Batch b, ContactLoader cc, Object extras, boolean overwriteAssociates, JSONObject... contacts) throws JSONException, ActiveRecordException, IOException {
		List<String> ids = new ArrayList<String>();
		List<Contact> pendingSaves = new ArrayList<Contact>();

		for (JSONObject toCreate : contacts) {
			Batch recordBatch = b;
			if (recordBatch == null) recordBatch = Batch.create();
			Contact c = cc.loadContact(recordBatch, extras, toCreate);
			c.setFromJSONObject(toCreate);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("phoneNumbers"), c.getContactPoints(), PhoneNumber.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("imNames"), c.getContactPoints(), IMName.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("addresses"), c.getPhysicalAddresses(), Location.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, overwriteAssociates);
			handleAssociateArray(recordBatch, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, overwriteAssociates);
			
			
			String srcImagePath = toCreate.optString("listPic");
			// Contacts loaded by the public crud service only take pictures from paths that
			// isPictureSource accepts; other loaders copy from any path.
			if (srcImagePath != null && srcImagePath.length() > 0 && (cc != crudService || isPictureSource(srcImagePath))) {
				copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
			}
			
			String srcImagePathBig = toCreate.optString("incomingPic");
			if (srcImagePathBig != null && srcImagePathBig.length() > 0 && (cc != crudService || isPictureSource(srcImagePathBig))) {
				copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
			}

			c.save(recordBatch);
			if (recordBatch != b)
				recordBatch.execute();
			pendingSaves.add(c);
		}
		if (b != null)
			b.execute();
		// perform post processing quietly
		Contact.postProcess(false);
		
		for (Contact c : pendingSaves) {
			ids.add(c.getIdAsString());
		}
		
		return ids;
	}

	/**
	 * Update notices kept while no registerForContactUpdates subscriber exists; null when empty.
	 */
	List<String> pendingContactUpdateNotifications = null;
	
	
	/**
	 * Answers true first; a subscribing call then receives every held notice and the backlog is
	 * cleared. A non-subscribing call leaves the backlog in place.
	 */
	public void registerForContactUpdates(ServiceMessage msg) throws LSException {
		msg.respondTrue();
		if (isSubscription(msg)) {
			if (pendingContactUpdateNotifications != null) {
				logger.finer(" &&&&&&&&&&& we have a list of pending contact notifications!  Notifying listeners");
				for (String msgString : pendingContactUpdateNotifications) {
					msg.respond(msgString);
				}
			}
			pendingContactUpdateNotifications = null;
		}
	}	
	
	/**
	 * Notifies with the contact's person and contact ids, the same shape continueSave sends.
	 */
	private void notifySingleContactUpdate(Contact c) throws JSONException, ActiveRecordException, LSException {
		JSONObject response = new JSONObject();
		response.put("personId", c.getPerson().getIdAsString());
		response.put("contactId", c.getIdAsString());
		notifyContactUpdate(response.toString());
	}
	
	/**
	 * Sends the JSON to every subscribed registerForContactUpdates message. When there is none,
	 * the JSON is held for the next subscriber, and a null JSON only makes sure the backlog list
	 * exists.
	 */
	private void notifyContactUpdate(String contactJSON) throws LSException, JSONException {

		boolean foundSubscriberForContactUpdates = false;
		
		List<ServiceMessage> messages = getSubscribedMessages();
		for (ServiceMessage serviceMessage : messages) {
			if(serviceMessage.getMethod().equals("registerForContactUpdates")) {
				foundSubscriberForContactUpdates = true;
				
				if (contactJSON != null) {
					serviceMessage.respond(contactJSON);
				}
			}
		}//loop through all subscribers.
		
		if (!foundSubscriberForContactUpdates)
		{
			if (pendingContactUpdateNotifications == null)
			{
				pendingContactUpdateNotifications = new ArrayList<String>();
			}
			
			if (contactJSON != null) {
				pendingContactUpdateNotifications.add(contactJSON);
			}
		}//if no one is listening, we're going to store the contact for notification later.
		
	}//end notifyContactUpdate
	
	/**
	 * Replaces the default contacts: deletes contacts whose _flags has the bit of value 2 set,
	 * then creates the listed ones, each in its own batch since a null batch is passed. Each is
	 * marked as default data, given backup id 0 and attached to the local account. Answers with
	 * their ids.
	 */
	public void setDefaultData(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject params = msg.getJSONPayload();
		JSONArray arr = params.getJSONArray("list");
		
		ActiveRecord.delete(Sql.all(Contact.class).where("(_flags & 2) != 0"));

		JSONObject[] contacts = new JSONObject[arr.length()];
		for (int i = 0; i < arr.length(); i++) {
			contacts[i] = arr.getJSONObject(i);
		}
		
		List<String> ids = batchSet(null, new ContactLoader() {
						public Contact loadContact(Batch b, Object extras, JSONObject toCreate){
							Contact c = new Contact();
							c.setDefaultData(true);
							c.setBackupID(0L);
							BaseContactSyncService.associate(b, localAccount, c);
							return c;
						}
					}, null, false,  contacts);
		Database.notifyClassRefreshEvent(Contact.class);
		JSONObject idResponse = new JSONObject();
		for (String id : ids) {
			idResponse.append("ids", id);
			Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(id));
			logger.warning("default record: " + c);
			
		}
		
		msg.respond(idResponse.toString());
	}
	
	/**
	 * marks a record's isVIP field.
	 */
	@SuppressWarnings("unused")
	public boolean markVIP(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String id = params.getString("id");
		String type = params.getString("type");
		
		Boolean value = params.getBoolean("value");
		if (type.equals(ADDRESS_TYPE)){
			Location l = ActiveRecord.findById(Location.class, ActiveRecord.getIdAsLong(id));
			if (l != null) {
				l.setVIPField(value);
				l.update(new String[] {"isVIPField"});
				msg.respondTrue();
				return true;
			}//end handling location
		}//end is a location 
		else if (type.equals(CONTACT_TYPE)) {
			Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
			if (p != null) {
				p.setVIP(value);
				if (!value) {
		        	// Runs before the isVIP update; removeFromLauncher writes launcherId on its
		        	// own.
		        	removeFromLauncher(p);
				}
				p.update(new String[] {"isVIP"});
				msg.respondTrue();
				return true;
			}//end handling person object
		}//end is a person
		else if (type.equals(EMAIL_TYPE) || type.equals(IM_TYPE) || type.equals(PHONE_TYPE) || type.equals(OTHER_TYPE)) {
			ContactPoint cp = ActiveRecord.findById(ContactPoint.class, ActiveRecord.getIdAsLong(id));
			if (cp!= null) {
				cp.setVIPField(value);
				cp.update(new String[] {"isVIPField"});
				msg.respondTrue();
				return true;
			}//end handling contact point objects
		}//end is some kind of contact point - handling email, IM, phone, or other
		else {
			msg.respondError("invalidType", "trying to set vip on invalid type = " + type);
			return false;
		}//end handling bad type
		
		msg.respondError("fail", "failed to mark record as VIP");
		return false;
	}//end markVIP

	///////////////////////////meta methods needed for multiple handler steps////////////////////////////
	
	//removal needs to do the poke to applicationManager and then remove from the person object
    private void removeFromLauncher(Person p) throws JSONException, ActiveRecordException {
        // The reply goes to doNothing, and launcherId is cleared at once without waiting for it.
        JSONObject paramsToSend = new JSONObject();
        paramsToSend.put("id", "com.belraria.luna.app.vip");
        paramsToSend.put("launchPointId", p.getLauncherId());
        this.sendMessage("luna://com.belraria.applicationManager/removeLaunchPoint", paramsToSend.toString(), "doNothing");
        p.setLauncherId(null);
        p.update(new String[] {"launcherId"});
    }
    
    /**
     * Reply sink for requests whose result is only logged.
     */
    public void doNothing(ServiceMessage msg) {
        logger.info("in contacts doNothing, params=" + msg.getPayload());
    }
    
    public void logResult(ServiceMessage msg) {
        logger.info("Got response from other service: " + msg.getPayload());
    }

    //adding has to preserve the string ID while waiting for applicationManager to respond and provide
    //the launch point id necessary for removal.  Otherwise the launchId will just never get set
    public void addToLauncher(ServiceMessage msg) throws JSONException, LSException {
        JSONObject params = msg.getJSONPayload();
        String name = params.getString("name");
        String icon = params.getString("icon");
        String id = params.getString("id");
        addToLauncherPrv(name, icon, id);
        msg.respondTrue();
    }
    
    private void addToLauncherPrv(String name, String iconPath, String id) throws JSONException {
        JSONObject innerParams = new JSONObject();
        innerParams.put("id", id);
        innerParams.put("launchType", "vip");
        
        JSONObject paramsToSend = new JSONObject();
        paramsToSend.put("id", "com.belraria.luna.app.contacts");
        paramsToSend.put("icon", "icon.png");
        
        paramsToSend.put("title", name);
        paramsToSend.put("params", innerParams);
        
        // The person id is queued before the request is sent, so handleAddToLauncher can pair the
        // reply with it.
        pendingIdsForLauncher.add(id);
        this.sendMessage("luna://com.belraria.applicationManager/addLaunchPoint", paramsToSend.toString(), "handleAddToLauncher");
    }
    
    /**
     * Pairs the reply's launchPointId with the oldest queued person id and stores it in that
     * person's launcherId.
     */
    public void handleAddToLauncher(ServiceMessage msg) throws JSONException, ActiveRecordException {
        JSONObject response = msg.getJSONPayload();
        String launchId = response.getString("launchPointId");
        String idForRequest = pendingIdsForLauncher.remove();
        Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(idForRequest));
        p.setLauncherId(launchId);
        p.update(new String[] {"launcherId"});
    }
    
    // SAVE pictures METHODS
	private void deletePic(Contact c, Contact.PictureType type) {
		Contact.ContactPicture existing = c.generatePicturePath(type);
		if (existing == null) {
			return;
		}
		
		existing.clear();
		c.setPicturePath(existing);
	}
	
	/**
	 * Clears every picture type of a contact in a writable set, saves it directly and asks for a
	 * sync of its account.
	 */
	public void deleteContactPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		
		String idStr = params.getString("id");
		Contact c = null;

		c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
		
		if (c == null) {
			msg.respondError("NoContact", "No contact with id=" + idStr);
			return;
		}
		ContactSet set = c.getAssociatedSet();
		if (set != null) {
			if(set.isReadOnly) {
				msg.respondError("ReadOnly", "contact is read-only: id=" + idStr + " setid=" + set.getId() + " syncSource=" + c.getSyncSource());
				return;
			}
		}
		
		for (Contact.PictureType t : Contact.PictureType.values() )
		{
			deletePic(c, t);
		}
		
		c.save();				// a more direct save -- don't break links, etc.
		Database.notifyClassRefreshEvent(Contact.class);
		
		JSONObject response = new JSONObject();
		response.put("returnValue", true);
		msg.respond(response.toString());

		if (set != null)
			sync(set.account.getId());

	}

	
	/**
	 * Answers the path where the contact's square picture would be written; the path is not stored
	 * on the contact.
	 */
	public void generateContactPicturePath(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject params = msg.getJSONPayload();
		
		String idStr = params.getString("id");
		
		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
		if (c == null) {
			msg.respondError("NoContact", "No contact with id=" + idStr);
			return;
		}
		
		Contact.ContactPicture pic = c.generatePicturePath(Contact.PictureType.SQUARE);
		
		JSONObject response = new JSONObject();
		response.put("path", pic.getPath());
		msg.respond(response.toString());
	}
	
	/**
	 * Resizes a picture file into the person's primary contact; a person with no primary contact
	 * gets NoPrimary. The reply is sent later by ScalePersonHandler.
	 */
	public void savePersonPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("personId");
		String path = params.getString("path");
		
		JSONObject cropInfo = params.getJSONObject("cropInfo");
		
		File inFile = new File(path);
		
		if (!inFile.exists() || !inFile.isFile()) {
			msg.respondError("BadFile", "unable to open file: " + path);
			return;
		}
		
		List<Contact> profiles = ActiveRecord.find(Sql.all(Contact.class).where(Sql.whereIs(Contact.personRelationship, ActiveRecord.getIdAsLong(personIdStr))));
		
		Contact primary = null;
		for (Contact c : profiles) {
			if (c.isPrimary()) {
				primary = c;
				break;
			}
		}
		
		if (primary == null) {
			msg.respondError("NoPrimary", "unable to find primary contact for person id=" + personIdStr);
			return;
		}
		
		ScalePersonHandler handler = new ScalePersonHandler();
		handler.msg = msg;
		
		saveContactPicturePrv(primary, path, cropInfo, handler);
	}
	
	/**
	 * Resizes a picture file into one contact; the reply is sent later by ScaleContactHandler once
	 * both conversions have replied.
	 */
	public void saveContactPicture(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
	
		String contactIdStr = params.getString("contactId");
		JSONObject cropInfo = params.getJSONObject("cropInfo");
		String path = params.getString("path");
		Contact c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(contactIdStr));
		
		if (c == null) {
			msg.respondError("NoContact", "Unable to find contact with id=" + contactIdStr);
			return;
		}
		
		File inFile = new File(path);
		
		if (!inFile.exists() || !inFile.isFile()) {
			msg.respondError("BadFile", "unable to open file: " + path);
			return;
		}
		
		ScaleContactHandler cb = new ScaleContactHandler();
		cb.msg = msg;
		
		saveContactPicturePrv(c, path, cropInfo, cb);
	}

	/**
	 * Sends two conversions, square and then big, and queues one ScaleItems holding their pictures
	 * in that order, which is the order handleScaleImage expects replies in.
	 */
	private void saveContactPicturePrv(Contact c, String path, JSONObject cropInfo, ScaleDoneCallback cb) throws JSONException {
		logger.info("crop info = " + cropInfo.toString());
		JSONObject window = cropInfo.getJSONObject("window");
			
		CropInfo info = new CropInfo();
		info.width = window.getInt("suggestedXSize");
		info.focusX = window.getDouble("focusX");
		info.focusY = window.getDouble("focusY");
		
		ScaleItems items = new ScaleItems();
		items.contact = c;
		items.pics.add(cropAndSetPic(c, path, info, Contact.PictureType.SQUARE));
		items.pics.add(cropAndSetPic(c, path, info, Contact.PictureType.BIG));
		items.callback = cb;
		this.scaleImageQueue.add(items);
	}
	
	/**
	 * Copies a picture file into the contact's picture path for the type and sets it on the
	 * contact. Returns false when the source is missing or not a file, without changing the
	 * contact.
	 */
	private boolean copyAndSetPic(Contact c, String srcPath, Contact.PictureType picType) throws IOException {
		File inFile = new File(srcPath);
		
		if (!inFile.exists() || !inFile.isFile()) {
			return false;			
		}
		
		Contact.ContactPicture cp = c.generatePicturePath(picType); 
		// the contact's own picture named again is in place already: copied onto itself it would be emptied
		if (new File(cp.getPath()).getCanonicalFile().equals(inFile.getCanonicalFile())) {
			return true;
		}
		
		InputStream in = new BufferedInputStream(new FileInputStream(inFile));
		OutputStream out = new BufferedOutputStream(new FileOutputStream(cp.getPath()));
		
		byte[] buf = new byte[16384];
		
		// Copies in 16 KB chunks until read returns -1 at end of file.
		int readBytes = in.read(buf);
		while (readBytes > 0) {
			out.write(buf, 0, readBytes);
			readBytes = in.read(buf);
		}
		
		out.close();
		in.close();
		
		c.setPicturePath(cp);
		return true;
	}
	
	// a picture that the public /crud (crudService) names is taken from the media folder or the contacts' picture folder only
	private boolean isPictureSource(String srcPath) throws IOException {
		String path = new File(srcPath).getCanonicalPath();
		return path.startsWith(new File("/media/internal").getCanonicalPath() + File.separator)
				|| path.startsWith(new File(Contact.PICTURE_DIR).getCanonicalPath() + File.separator);
	}
	
	/**
	 * Schedules an image transformation and returns the picture whose path is the destination
	 * for the specified picture type.
	 */
	private Contact.ContactPicture cropAndSetPic(Contact c, String srcPath, CropInfo info, Contact.PictureType picType) throws JSONException {
		Contact.ContactPicture cp = c.generatePicturePath(picType);
		JSONObject params = new JSONObject();
		
		params.put("src", srcPath);
		params.put("dest", cp.getPath());
		params.put("destType", "jpg");
		params.put("focusX", info.focusX);
		params.put("focusY", info.focusY);
		
		// if SQUARE, the destination is 50x50 and the crop parameters are the same
		double destWidth = 50.0;
		int cropW = 50;
		int cropH = 50;
		
		// The big picture is 320 wide with a 320 by 480 crop; the square one is 50 by 50.
		if (Contact.PictureType.BIG == picType) {
			destWidth = 320.0;
			cropW = 320;
			cropH = 480;
		}
		
		double scale = destWidth / info.width;		// set our scale to get a destination size
		
		params.put("scale", scale);
		
		// tell image how much of the source to crop
		params.put("cropW", cropW);
		params.put("cropH", cropH);
		logger.info("calling image/convert for " + picType + " params=" + params.toString());
		this.sendMessage("luna://com.belraria.image/convert", params.toString(), "handleScaleImage");
		
		return cp;
	}
	
	/**
	 * Image service reply: takes the next picture of the oldest pending request without removing
	 * the request. Success sets the picture's path on the contact, and failure marks the request
	 * failed. After the last picture the request is dequeued, its callback answers the caller, and
	 * a sync of the contact's account is asked for.
	 */
	public void handleScaleImage(ServiceMessage msg) throws JSONException, ActiveRecordException, Exception {
		JSONObject response = msg.getJSONPayload();
		
		ScaleItems items = this.scaleImageQueue.peek();
		Contact.ContactPicture pic = items.pics.remove();
		
		if (response.optBoolean("returnValue")) {
			items.contact.setPicturePath(pic);
			logger.info("contact picture transcoding success!, returned: " + response);
		}
		else {
			logger.warning("contact picture transcoding failed, returned: " + response);
			items.success = false;
		}
		
		if (items.pics.isEmpty()) {
			scaleImageQueue.remove();
			
			if (items.callback != null) items.callback.callback(items, items.success);
			
			ContactSet set = items.contact.getAssociatedSet();
			if (set != null)
				sync(set.account.getId());
		} 
	}
	
	/**
	 * Copies only keys listed in Person.whitelist onto the person and updates those columns. A
	 * request with no whitelisted key is answered true without touching anything; an unknown
	 * person id gets NoContact.
	 */
	public void setPersonDetails(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		JSONObject paramsToSet = new JSONObject();
		
		String personIdStr = params.getString("id");
		Iterator<String> i = params.keys();
		while(i.hasNext()){
			String key = i.next();
			for(String val : Person.whitelist){
				if(val.equals(key)){
					paramsToSet.put(key, params.get(key));
					break;
				}//end if whitelist has key
			}//end check whitelist for key
		}//end outer loop for key
		
		if(paramsToSet.length() == 0){
			/*if there's nothing in here that's okay.  I also don't want
			 * to bump back an exception in this case.*/
			msg.respondTrue();
			return;
		}
		
		SqlFind<Person> personSql = Sql.all(Person.class).where("id = ?", personIdStr);
		Person p = ActiveRecord.findFirst(personSql);
		if (p == null) {
			msg.respondError("NoContact", "no person with id=" + personIdStr);
		}
		else {
			p.setFromJSONObject(paramsToSet);
			p.update(Person.whitelist);
			
			Database.notifyClassRefreshEvent(Contact.class);
			msg.respondTrue();
		}
	}
	
	public void getSortOrder(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject response = new JSONObject();
		response.put("order", ContactsPrefs.getInstance().getAppSortOrder());
		msg.respond(response.toString());
	}

	/**
	 * Accepts one of four sort orders. Setting the current order again is answered true without
	 * work; otherwise Person sort keys are reset and refreshed before the preference is stored.
	 */
	public void setSortOrder(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String order = params.getString("order");
		final String[] validOrderings = { "FIRST_LAST", "LAST_FIRST", "COMPANY_FIRST_LAST", "COMPANY_LAST_FIRST" };
		
		boolean valid = false;
		for (int i = 0; i < validOrderings.length; i++) {
			if (validOrderings[i].equals(order)) {
				valid = true;
				break;
			}
		}
		
		if (!valid) {
			msg.respondError("BadParam", "Unknown sort order: " + order);
			return;
		}
			
		ContactsPrefs prefs = ContactsPrefs.getInstance();
		if (order.equals(prefs.getAppSortOrder())) {
			logger.info("ignoring no-op sort order change, current order is: " + order);
			msg.respondTrue();
			return;
		}
		
		Person.resetSortOrder(order);
		Database.notifyClassRefreshEvent(Person.class);
		
		prefs.setAppSortOrder(order);
		
		msg.respondTrue();
	}

	/**
	 * Answers the default account id as a string; setChanged also calls it to push the value to
	 * its subscribers.
	 */
	public void getDefaultAccount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject response = new JSONObject();
		response.put("defaultAccountId", ""+ContactsPrefs.getInstance().getDefaultAccountId());
		msg.respond(response.toString());
	}

	public void setDefaultAccount(ServiceMessage msg) throws JSONException, NumberFormatException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String newId = params.getString("defaultAccountId");
		// A non-numeric id makes parseLong throw NumberFormatException, declared by this method.
		ContactsPrefs.getInstance().setUserDefaultAccountId(Long.parseLong(newId));
		msg.respondTrue();
	}
	
	/**
	 * isNull is true for both a missing key and a JSON null, so returnStrings becomes false unless
	 * the caller set it to a value.
	 */
	private void manuallyTurnOffReturnStrings(ServiceMessage msg) throws JSONException {
		JSONObject paramsToMessWith = msg.getJSONPayload();
		if(paramsToMessWith.isNull("returnStrings")){
			paramsToMessWith.put("returnStrings", false);
		}
	}
	
	/**
	 * Lists contact points that have a quick dial letter, joined with their contact and person.
	 * Plain values are forced unless the caller set returnStrings.
	 */
	public void getQuickDials(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException{
		manuallyTurnOffReturnStrings(msg);
		
		Column personId = Column.create("Person.id", Long.class).alias("Person_id");
		Column personFirstName = Column.create("Person.firstName", String.class).alias("firstName");
		Column personLastName = Column.create("Person.lastName", String.class).alias("lastName");
		Column personMiddleName = Column.create("Person.middleName", String.class).alias("middleName");
		Column personCompanyName = Column.create("Person.companyName", String.class).alias("companyName");
		Column personDisplayText = Column.create("Person.displayText", String.class).alias("displayText");
		Column personNickname = Column.create("Person.nickname", String.class).alias("nickname");
		Column personPictureLoc = Column.create("Person.pictureLoc", String.class).alias("pictureLoc");
		Column personPictureLocSquare = Column.create("Person.pictureLocSquare", String.class).alias("pictureLocSquare");
		SqlFind<ActiveRecordSlice> personPart = Sql.allAs(Person.class, "Person").slices(personId, personFirstName, personMiddleName, personLastName,
							personCompanyName, personDisplayText, personNickname, personPictureLoc, personPictureLocSquare);
		
		SqlFind<Contact> contactPart = Sql.all(Contact.class);
		SqlFind<ActiveRecordSlice> contactPointPart = Sql.all(ContactPoint.class).slices("type", "value", "label", "customLabel", "quickDial").where("quickDial IS NOT NULL");
		
		SqlFind<ActiveRecordSlice> nameJoinQuery = Sql.join(Sql.join(contactPointPart, contactPart), personPart);
		
		doListQuery(msg, nameJoinQuery, null, null, null, 0);
		
	}
	
	public void removeQuickDials(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException{
		String qd = msg.getJSONPayload().getString("letter");
		
		// Clears the letter from every contact point that has it, however many there are.
		ActiveRecord.update(Sql.all(ContactPoint.class).where("quickDial = ?", qd), "quickDial = ?", new Object[]{null});
		
		msg.respondTrue();
	}
	
	/**
	 * Assigns a one-character quick dial to a phone number; ids of other contact point types find
	 * no PhoneNumber and get NoContactPoint.
	 */
	public void setQuickDial(ServiceMessage msg) throws LSException, ActiveRecordException, JSONException{
		JSONObject json = msg.getJSONPayload();
		String qd = json.getString("quickDial");
		if( qd.length() != 1){
			msg.respondError("BadValue", "The quick dial can only be 1 character.");
			return;
		}//ensures that the string is only 1 character long.
		String contactPointIdString = json.getString("contactPointId");
		
		SqlFind<PhoneNumber> sql = Sql.all(PhoneNumber.class).where("id = ?", ActiveRecord.getIdAsLong(contactPointIdString));
		PhoneNumber phone = ActiveRecord.findFirst(sql);
		if(phone == null){
			msg.respondError("NoContactPoint", "The contact point you want to set does not exist, or is not a phone number.");
			return;
		}
		
		phone.setQuickDial(qd);
		phone.update(new String[] {"quickDial"});
		msg.respondTrue();
	}//end set quick dial
	
	/**
	 * CRUD methods registered under a second category path. Accounts are looked up by tag and the
	 * CONTACTS service, with no check of the calling app. Writes run inside a session of a fixed
	 * sync service, and contacts created without trackChange are marked as sync changes.
	 */
	public class ContactsPalmCRUDService implements ContactLoader {
		/**
		 * Name of the SyncService whose session wraps every write of this class.
		 */
		private static final String CRUD_FAKE_SYNC_SERVICE = "ContactsPalmCRUDServiceFakeSyncer";

		/**
		 * Creates one contact in the account's first contact set, creating that set if needed.
		 * Associates and pictures are applied and the contact is auto-linked to a person, all in
		 * one batch. Answers with the new id and notifies subscribers.
		 */
		public void createContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();

			JSONObject toCreate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String externalId = params.optString("externalId", null);
			boolean trackChange = params.optBoolean("trackChange");
			
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = generateContactSet(acct);
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			// The session is ended in the finally block even when a step throws.
			SyncSession session = SyncSession.begin(s);
			
			try {
				Batch b = Batch.create();
				
				CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
				extras.set = set;
				extras.trackChange = trackChange;
				
				Contact c = loadContact(b, extras, toCreate);
				c.setFromJSONObject(toCreate);
				
				handleAssociateArray(b, toCreate.optJSONArray("phoneNumbers"), c.getContactPoints(), PhoneNumber.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("imNames"), c.getContactPoints(), IMName.class, false);
				
				// preferredAddressFormat determines the class used here
				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				
				handleAssociateArray(b, toCreate.optJSONArray("addresses"), c.getPhysicalAddresses(), addrClass, false);
				handleAssociateArray(b, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, false);
				
				
				String srcImagePath = toCreate.optString("listPic");
				if (srcImagePath != null && srcImagePath.length() > 0) {
					copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
				}
				
				String srcImagePathBig = toCreate.optString("incomingPic");
				if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
					copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
				}
				
				// The external id is stored as appId, which getContact uses to look the contact up
				// again.
				if (externalId != null)
					c.setAppId(externalId);
				
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				
				JSONObject idResponse = new JSONObject();
				
				idResponse.put("id", c.getIdAsString());
				
				msg.respond(idResponse.toString());
				
				notifySingleContactUpdate(c);
			}
			finally {
				session.end();
			}
		}
		
		
		/**
		 * Creates many contacts in the account's set through batchSet, which executes one
		 * auto-executing batch after all are loaded, and answers with their ids in request order.
		 */
		public void createContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			
			String accountTag = params.getString("accountId");
			boolean trackChange = params.optBoolean("trackChange");
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = generateContactSet(acct);
			
			JSONArray contacts = params.getJSONArray("list");
			JSONObject[] arr = new JSONObject[contacts.length()];
			for (int i = 0; i < contacts.length(); i++) {
				arr[i] =contacts.getJSONObject(i);
			}
			
			CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
			extras.set = set;
			extras.trackChange = trackChange;
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				List<String> ids = batchSet(this, extras, false, arr);
				
				// perform post processing quietly
				Contact.postProcess(false);
				
				JSONObject idResponse = new JSONObject();
				for (String id : ids) {
					idResponse.append("ids", id);
				}
				
				msg.respond(idResponse.toString());
			}
			finally {
				session.end();
			}
		}
		
		/**
		 * Finds a contact by its id, or by external id within the account's first set, and answers
		 * its details.
		 */
		public void getContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			
			Contact c = null;
			if (params.has("id")) {
				String idStr = params.getString("id");
				c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
			}
			else {
				String externalId = params.getString("externalId");
				String accountTag = params.getString("accountId");
				Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
				if (acct == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				
				ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
				if (set == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				
				c = ActiveRecord.findFirst(Sql.all(Contact.class).where(Sql.whereIs(Contact.contactSetRelationship, set.getId()) + " AND appId = ?", externalId));
			}
			
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			
			JSONObject contactJson = getDetailsHelper(c);
			msg.respond(contactJson.toString());
		}
		
		/**
		 * Updates a contact of the account's first set. Every associate array that is given
		 * replaces all records of that type, while absent arrays keep theirs. A present listPic or
		 * incomingPic copies the new file, or clears the picture when empty.
		 */
		public void updateContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			
			JSONObject toUpdate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");
			
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if(set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where("id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()), idStr));
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				Batch b = Batch.create();
				
				// Without trackChange the change is marked as a sync change, which getChanges
				// skips.
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.setFromJSONObject(toUpdate);
				
				handleAssociateArray(b, toUpdate.optJSONArray("phoneNumbers"), c.getContactPoints(), PhoneNumber.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("imNames"), c.getContactPoints(), IMName.class, true);
				
				// preferredAddressFormat determines the class used here
				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				
				handleAssociateArray(b, toUpdate.optJSONArray("addresses"), c.getPhysicalAddresses(), addrClass, true);
				
				handleAssociateArray(b, toUpdate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, true);
				
				if (toUpdate.has("listPic")) {
					String srcImagePath = toUpdate.optString("listPic");
					if (srcImagePath != null && srcImagePath.length() > 0) {
						copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
					}
					else {
						deletePic(c, Contact.PictureType.SQUARE);
					}
				}
				
				if (toUpdate.has("incomingPic")) {
					String srcImagePathBig = toUpdate.optString("incomingPic");
					if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
						copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);		
					}
					else {
						deletePic(c, Contact.PictureType.BIG);
					}
				}
				
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				
				msg.respondTrue();
				
				notifySingleContactUpdate(c);
			}
			finally {
				session.end();
			}
		}
		
		/**
		 * Deletes a contact of the account's first set, marking the delete as a sync change unless
		 * trackChange is set.
		 */
		public void deleteContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");
			
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null)  {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where("id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()), idStr));
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				
				if (!trackChange)
					c.setSyncChange(true);		// mark this as specially-deleted so it's not tracked
				
				c.delete();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();
			}
			finally {
				session.end();
			}
		}

		/**
		 * Lists contacts of the account's first set as slices, with a filter over names, company,
		 * display text, nickname and middle name. A limit is required, and an account without a
		 * set gets an empty list.
		 */
		public void listContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			
			JSONObject params = msg.getJSONPayload();
			
			// Subscription keys are removed, so the list is answered once and not kept as a
			// subscription.
			params.remove("subscribe");
			params.remove("subscriberId");
			
			if (!params.has("limit")) {
				msg.respondError("ErrorGenericInvalidParameter", "'limit' parameter required");
				return;
			}
		
			long setId = 0L;
			String accountTag = params.getString("accountId");
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				JSONObject response = new JSONObject();
				JSONArray list = new JSONArray();
				response.put("list", list);
				response.put("count", 0);
				
				msg.respond(response.toString());
				return;
			}
				
			setId = set.getId();
			
			String filter = params.optString("filter");
			SqlFind<ActiveRecordSlice> query = Sql.all(Contact.class).slices("firstName", "middleName", "lastName", "companyName", "displayText", "pictureLoc", "pictureLocSquare", "imAvatarLoc", "prefix", "suffix", "imAvailability");
			
			StringBuilder queryBuilder = new StringBuilder();
			List<Object> queryParams = new ArrayList<Object>();
			
			boolean hasWhere = false;
			
			// normal query
			if (setId != 0) {
				queryBuilder.append(Sql.whereIs(Contact.contactSetRelationship, setId));
				hasWhere = true;
			}
			
			if (filter != null && filter.length() > 0) {
				if (hasWhere) queryBuilder.append(" AND ");
				
				queryBuilder.append("(");
				ContactQueryHelper.appendWhereForNameSearch(queryBuilder, queryParams, filter);
				queryBuilder.append(" OR companyName LIKE ? OR displayText LIKE ? OR nickname LIKE ? OR middleName LIKE ?)");
				
				String prefixStr = filter + "%";
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				
				hasWhere = true;
			}
			
			if (hasWhere) {
				query.where(queryBuilder.toString(), queryParams.toArray());
			}
			
			List<String> filterParams = new ArrayList<String>();
			filterParams.add("filter");
			
			doListQuery(msg, query, null, null, filterParams, 0);
		}
		
		/**
		 * Creates a contact with source "crud", marks it as a sync change unless trackChange is
		 * set, and pushes it onto the set within the batch; the caller saves it.
		 */
		public Contact loadContact(Batch b, Object extrasObj, JSONObject json) throws ActiveRecordException {
			CRUDContactLoaderExtras extras = (CRUDContactLoaderExtras)extrasObj;
			ContactSet set = extras.set;
			Contact c = new Contact("crud");
			
			if (!extras.trackChange)
				c.setSyncChange(true);
			
			set.getAssociation().push(b, c);
			
			return c;		// caller will do final save
		}
		
		/**
		 * Starts change tracking for one account and trackerId by storing the current modification
		 * number. A stored number above 0 means tracking already started, and the call is refused.
		 */
		public void startTracking(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
				
			SyncSession session = null;
			
			try {
				session = SyncSession.begin(info.sync);
				
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				// we must fail if startTracking has already been called!
				if (lastModNum > 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking cannot be called twice for the same trackerId");
					return;
				}
				
				long curr = session.getCurrentModificationNumber();
				session.setLastSyncModificationNumber(Contact.class, curr);
			}
			finally {
				if (session != null) session.end();
			}
			
			msg.respondTrue();
		}
	
		/**
		 * Answers the contacts changed or deleted since the stored number, with the current number
		 * as the token for doneWithChanges. Sync-change events are skipped, and only records of
		 * this account's set are reported.
		 */
		public void getChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
			
			SyncSession session = null;
			long currModNum;
			List<SyncEvent.Record> events;
			
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				currModNum = session.getCurrentModificationNumber();
				
				// must fail if startTracking not called
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before getChanges");
					return;
				}
				
				// Events are read between the stored and current numbers while the session is
				// open.
				events = session.getEvents(Contact.class, lastModNum, currModNum);
			}
			finally {
				if (session != null) session.end();
			}
			
			JSONObject response = new JSONObject();
		
			response.put("token", String.valueOf(currModNum));
			response.put("changed", new JSONArray());
			response.put("deleted", new JSONArray());
			
			for (SyncEvent.Record event : events) {
				if (event.isSyncChange()) continue;
			
				JSONObject eventJson = new JSONObject();
				
				eventJson.put("id", String.valueOf(event.getId()));
				
				// A changed event counts only when the record still exists in this set.
				if (event.getType() == SyncEvent.Type.CHANGED) {
					// only report records that are in this contact set
					long count = ActiveRecord.count(Sql.all(Contact.class).where(Sql.whereIs(Contact.contactSetRelationship, info.set.getId()) + " AND id = ?", event.getId()));
					if (count > 0) {
						response.append("changed", eventJson);
					}
				}
				if (event.getType() == SyncEvent.Type.DELETED) {
					// the deleted record no longer exists in the database, so its appId and
					// contact set id are read from the sync event instead
					
					List<Attribute> attrs = new ArrayList<Attribute>();
					Attribute externalIdAttr = new Attribute("appId", String.class);
					Attribute contactSetIdAttr = new Attribute(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
					attrs.add(externalIdAttr);
					attrs.add(contactSetIdAttr);
					
					// Records whose stored fields cannot be read, have no set, have a set that no
					// longer exists, or belong to another set are skipped with a log line.
					boolean success = session.readFields(Contact.class, event, attrs);
					if (!success) {
						logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
						continue;
					}
					
					Long setId = (Long)contactSetIdAttr.getValue();
					if (setId == null) {
						logger.info("found contact deleted event with NO contact set at all, skipping");
						continue;
					}
					
					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					if (setOfDeletedRecord == null) {
						logger.info("found contact deleted event with no valid contact set, skipping");
						continue;
					}
						
					// for deletion we need to double check the contact set
					if (info.set.getId() != setId.longValue()) {
						logger.info("got deleted event but it's for a different contact set, skipping");
						continue;
					}
										
					String externalId = (String)externalIdAttr.getValue();
					eventJson.put("externalId", externalId);
					response.append("deleted", eventJson);
				}
			}

			msg.respond(response.toString());
		}
		
		/**
		 * Confirms that changes up to a token were handled by storing the token as the last
		 * number. The token must be above the stored number: with 120 stored, "150" is accepted
		 * and "120" is refused.
		 */
		public void doneWithChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
			
			JSONObject params = msg.getJSONPayload();
			
			String currModNumStr = params.optString("token", null);
			if (currModNumStr == null) {
				msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
				return;
			}
			
			// A non-numeric token throws NumberFormatException.
			long currModNum = Long.parseLong(currModNumStr);
			
			SyncSession session = null;
			
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				
				// must fail if startTracking has not yet been called
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before doneWithChanges");
					return;
				}
				
				// must fail if token moves BACKWARD
				if (currModNum <= lastModNum) {
					msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
					return;
				}
				
				session.setLastSyncModificationNumber(Contact.class, currModNum);
			}
			finally {
				if (session != null) session.end();
			}

			
			msg.respondTrue();
		}
		
		/**
		 * Returns the account's first contact set, creating one when missing; a new set is
		 * read-only when the account's data is read-only.
		 */
		private ContactSet generateContactSet(Account acct) throws ActiveRecordException {
			// Make sure we have a "default" contact set ----
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (null == set) {
				set = new ContactSet();
				
				if (acct.isDataIsReadOnly())
					set.isReadOnly = true;
					
				acct.getFolder().push(set);
			}
			
			return set;
		}
		
		/**
		 * Fills info with the account's default set and a SyncService named by the set id followed
		 * by trackerId, so set 42 with tracker "a" uses "42a". An unknown account is answered with
		 * an error and leaves info.sync null, which callers check before going on.
		 */
		private void getSyncInfoForParams(ServiceMessage msg, SyncInfo info) throws JSONException, ActiveRecordException, LSException {
		
			JSONObject params = msg.getJSONPayload();
		
			String accountTag = params.getString("accountId");
			String trackerId = params.optString("trackerId");
			
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
		
			info.set = BaseContactSyncService.generateDefaultSet(null, acct);
			info.sync = SyncService.getSyncService(Database.getDatabase(), info.set.getIdAsString() + trackerId);
		}
		
		/**
		 * Gives the outer service a logger for use outside the bus.
		 */
		void initLoggerForUnitTests() {
			ContactsService.this.logger = new ServiceLogger("");

		}
	}

	/**
	 * Public CRUD methods registered under /crud, callable by other apps. Each request resolves
	 * its account through getAccount, so it only reaches accounts owned by the calling app, and
	 * pictures are only copied from paths that isPictureSource accepts. Tracking uses the same
	 * scheme as the other CRUD service.
	 */
	public class ContactsCRUDService implements ContactLoader {
		/**
		 * Name of the SyncService whose session wraps every write of this class.
		 */
		private static final String CRUD_FAKE_SYNC_SERVICE = "ContactsCRUDServiceFakeSyncer";

		
		@LunaServiceThread.PublicMethod
		public void createContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			JSONObject toCreate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String externalId = params.optString("externalId", null);
			boolean trackChange = params.optBoolean("trackChange");
			
			// A null account covers both an unknown tag and an account owned by another app, and
			// both get the same error.
			Account acct = getAccount(accountTag, appId);
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = generateContactSet(acct);
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				Batch b = Batch.create();
				
				CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
				extras.set = set;
				extras.trackChange = trackChange;
				
				Contact c = loadContact(b, extras, toCreate);
				c.setFromJSONObject(toCreate);
				
				handleAssociateArray(b, toCreate.optJSONArray("phoneNumbers"), c.getContactPoints(), PhoneNumber.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("imNames"), c.getContactPoints(), IMName.class, false);
				
				// preferredAddressFormat determines the class used here
				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				
				handleAssociateArray(b, toCreate.optJSONArray("addresses"), c.getPhysicalAddresses(), addrClass, false);
				handleAssociateArray(b, toCreate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, false);
				handleAssociateArray(b, toCreate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, false);
				
				
				String srcImagePath = toCreate.optString("listPic");
				if (srcImagePath != null && srcImagePath.length() > 0 && isPictureSource(srcImagePath)) {
					copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
				}
				
				String srcImagePathBig = toCreate.optString("incomingPic");
				if (srcImagePathBig != null && srcImagePathBig.length() > 0 && isPictureSource(srcImagePathBig)) {
					copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);
				}
				
				if (externalId != null)
					c.setAppId(externalId);
				
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				
				JSONObject idResponse = new JSONObject();
				
				idResponse.put("id", c.getIdAsString());
				
				msg.respond(idResponse.toString());
				
				notifySingleContactUpdate(c);
			}
			finally {
				session.end();
			}
		}
		
		
		@LunaServiceThread.PublicMethod
		public void createContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			String accountTag = params.getString("accountId");
			boolean trackChange = params.optBoolean("trackChange");
			Account acct =  getAccount(accountTag, appId);
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = generateContactSet(acct);
			
			JSONArray contacts = params.getJSONArray("list");
			JSONObject[] arr = new JSONObject[contacts.length()];
			for (int i = 0; i < contacts.length(); i++) {
				arr[i] =contacts.getJSONObject(i);
			}
			
			CRUDContactLoaderExtras extras = new CRUDContactLoaderExtras();
			extras.set = set;
			extras.trackChange = trackChange;
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				List<String> ids = batchSet(this, extras, false, arr);
				
				// perform post processing quietly
				Contact.postProcess(false);
				
				JSONObject idResponse = new JSONObject();
				for (String id : ids) {
					idResponse.append("ids", id);
				}
				
				msg.respond(idResponse.toString());
			}
			finally {
				session.end();
			}
		}
		
		@LunaServiceThread.PublicMethod
		public void getContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			Contact c = null;
			if (params.has("id")) {
				String idStr = params.getString("id");
				c = ActiveRecord.findById(Contact.class, ActiveRecord.getIdAsLong(idStr));
				
				// A contact found by id is kept only when its set's account has the caller's app
				// id; otherwise it is treated as not found.
				if (c != null) {
					boolean valid = false;
					ContactSet set = c.getContactSet().get();
					if (set != null) {
						Account acct = set.getAccount();
						if (acct != null 
								&& acct.getAppID() != null && acct.getAppID().equals(appId)) {
							valid = true;
						}
					}
					
					if (!valid) c = null;
				}
			}
			else {
				String externalId = params.getString("externalId");
				String accountTag = params.getString("accountId");
				Account acct = getAccount(accountTag, appId);
				
				if(acct == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				
				ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
				if (set == null) {
					msg.respondError("ErrorGenericInvalidParameter", "Account not found");
					return;
				}
				
				c = ActiveRecord.findFirst(Sql.all(Contact.class).where(Sql.whereIs(Contact.contactSetRelationship, set.getId()) + " AND appId = ?", externalId));
			}
			
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			
			JSONObject contactJson = getDetailsHelper(c);
			msg.respond(contactJson.toString());
		}
		
		@LunaServiceThread.PublicMethod
		public void updateContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			JSONObject toUpdate = params.getJSONObject("contact");
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");
			
			Account acct = getAccount(accountTag, appId);
			if(acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if(set == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where("id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()), idStr));
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}
			
			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				Batch b = Batch.create();
				
				if (!trackChange) {
					c.setSyncChange(true);
				}
				c.setFromJSONObject(toUpdate);
				
				handleAssociateArray(b, toUpdate.optJSONArray("phoneNumbers"), c.getContactPoints(), PhoneNumber.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("emailAddresses"), c.getContactPoints(), EmailAddress.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("imNames"), c.getContactPoints(), IMName.class, true);
				
				// preferredAddressFormat determines the class used here
				Class<? extends Location> addrClass = c.getPreferredAddressFormat();
				
				handleAssociateArray(b, toUpdate.optJSONArray("addresses"), c.getPhysicalAddresses(), addrClass, true);
				
				handleAssociateArray(b, toUpdate.optJSONArray("urls"), c.getUrls(), ContactUrl.class, true);
				handleAssociateArray(b, toUpdate.optJSONArray("customFields"), c.getCustomFields(), CustomContactField.class, true);
				
				if (toUpdate.has("listPic")) {
					String srcImagePath = toUpdate.optString("listPic");
					if (srcImagePath != null && srcImagePath.length() > 0) {
						// A non-empty path outside the allowed folders is ignored and the existing
						// picture stays; an empty path still clears it.
						if (isPictureSource(srcImagePath))
							copyAndSetPic(c, srcImagePath, Contact.PictureType.SQUARE);
					}
					else {
						deletePic(c, Contact.PictureType.SQUARE);
					}
				}
				
				if (toUpdate.has("incomingPic")) {
					String srcImagePathBig = toUpdate.optString("incomingPic");
					if (srcImagePathBig != null && srcImagePathBig.length() > 0) {
						if (isPictureSource(srcImagePathBig))
							copyAndSetPic(c, srcImagePathBig, Contact.PictureType.BIG);		
					}
					else {
						deletePic(c, Contact.PictureType.BIG);
					}
				}
				
				c.saveAndAutoLink(b);
				b.execute();
				Database.notifyClassRefreshEvent(Contact.class);
				
				msg.respondTrue();
				
				notifySingleContactUpdate(c);
			}
			finally {
				session.end();
			}
		}
		
		@LunaServiceThread.PublicMethod
		public void deleteContact(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			String accountTag = params.getString("accountId");
			String idStr = params.getString("id");
			boolean trackChange = params.optBoolean("trackChange");
			
			Account acct = getAccount(accountTag, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null)  {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			Contact c = ActiveRecord.findFirst(Sql.all(Contact.class).where("id = ? AND " + Sql.whereIs(Contact.contactSetRelationship, set.getId()), idStr));
			if (c == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Contact not found");
				return;
			}

			SyncService s = SyncService.getSyncService(Database.getDatabase(), CRUD_FAKE_SYNC_SERVICE);
			SyncSession session = SyncSession.begin(s);
			
			try {
				
				if (!trackChange)
					c.setSyncChange(true);		// mark this as specially-deleted so it's not tracked
				
				c.delete();
				Database.notifyClassRefreshEvent(Contact.class);
				msg.respondTrue();
			}
			finally {
				session.end();
			}
		}

		@LunaServiceThread.PublicMethod
		public void listContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
			
			JSONObject params = msg.getJSONPayload();
			String appId = msg.getApplicationID();
			
			params.remove("subscribe");
			params.remove("subscriberId");
			
			if (!params.has("limit")) {
				msg.respondError("ErrorGenericInvalidParameter", "'limit' parameter required");
				return;
			}
		
			long setId = 0L;
			String accountTag = params.getString("accountId");
			Account acct = getAccount(accountTag, appId);
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
			
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (set == null) {
				JSONObject response = new JSONObject();
				JSONArray list = new JSONArray();
				response.put("list", list);
				response.put("count", 0);
				
				msg.respond(response.toString());
				return;
			}

			setId = set.getId();
			
			String filter = params.optString("filter");
			SqlFind<ActiveRecordSlice> query = Sql.all(Contact.class).slices("firstName", "middleName", "lastName", "companyName", "displayText", "pictureLoc", "pictureLocSquare", "imAvatarLoc", "prefix", "suffix", "imAvailability");
			
			StringBuilder queryBuilder = new StringBuilder();
			List<Object> queryParams = new ArrayList<Object>();
			
			boolean hasWhere = false;
			
			// normal query
			if (setId != 0) {
				queryBuilder.append(Sql.whereIs(Contact.contactSetRelationship, setId));
				hasWhere = true;
			}
			
			if (filter != null && filter.length() > 0) {
				if (hasWhere) queryBuilder.append(" AND ");
				
				queryBuilder.append("(");
				ContactQueryHelper.appendWhereForNameSearch(queryBuilder, queryParams, filter);
				queryBuilder.append(" OR companyName LIKE ? OR displayText LIKE ? OR nickname LIKE ? OR middleName LIKE ?)");
				
				String prefixStr = filter + "%";
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				queryParams.add(prefixStr);
				
				hasWhere = true;
			}
			
			if (hasWhere) {
				query.where(queryBuilder.toString(), queryParams.toArray());
			}
			
			List<String> filterParams = new ArrayList<String>();
			filterParams.add("filter");
			
			doListQuery(msg, query, null, null, filterParams, 0);
		}
		
		/**
		 * Same loading as the other service: a "crud" contact pushed onto the set in the batch, to
		 * be saved by the caller.
		 */
		public Contact loadContact(Batch b, Object extrasObj, JSONObject json) throws ActiveRecordException {
			CRUDContactLoaderExtras extras = (CRUDContactLoaderExtras)extrasObj;
			ContactSet set = extras.set;
			Contact c = new Contact("crud");
			
			if (!extras.trackChange)
				c.setSyncChange(true);
			
			set.getAssociation().push(b, c);
			
			return c;		// caller will do final save
		}
		
		@LunaServiceThread.PublicMethod
		public void startTracking(ServiceMessage msg) throws LSException, JSONException, ActiveRecordException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
				
			SyncSession session = null;
			
			try {
				session = SyncSession.begin(info.sync);
				
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				// we must fail if startTracking has already been called!
				if (lastModNum > 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking cannot be called twice for the same trackerId");
					return;
				}
				
				long curr = session.getCurrentModificationNumber();
				session.setLastSyncModificationNumber(Contact.class, curr);
			}
			finally {
				if (session != null) session.end();
			}
			
			msg.respondTrue();
		}
	
		@LunaServiceThread.PublicMethod
		public void getChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
			
			SyncSession session = null;
			long currModNum;
			List<SyncEvent.Record> events;
			
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				currModNum = session.getCurrentModificationNumber();
				
				// must fail if startTracking not called
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before getChanges");
					return;
				}
				
				events = session.getEvents(Contact.class, lastModNum, currModNum);
			}
			finally {
				if (session != null) session.end();
			}
			
			JSONObject response = new JSONObject();
		
			response.put("token", String.valueOf(currModNum));
			response.put("changed", new JSONArray());
			response.put("deleted", new JSONArray());
			
			for (SyncEvent.Record event : events) {
				if (event.isSyncChange()) continue;
			
				JSONObject eventJson = new JSONObject();
				
				eventJson.put("id", String.valueOf(event.getId()));
				
				if (event.getType() == SyncEvent.Type.CHANGED) {
					// only report records that are in this contact set
					long count = ActiveRecord.count(Sql.all(Contact.class).where(Sql.whereIs(Contact.contactSetRelationship, info.set.getId()) + " AND id = ?", event.getId()));
					if (count > 0) {
						response.append("changed", eventJson);
					}
				}
				if (event.getType() == SyncEvent.Type.DELETED) {
					// the deleted record no longer exists in the database, so its appId and
					// contact set id are read from the sync event instead
					
					List<Attribute> attrs = new ArrayList<Attribute>();
					Attribute externalIdAttr = new Attribute("appId", String.class);
					Attribute contactSetIdAttr = new Attribute(Contact.contactSetRelationship.getForeignKeyColumnName(), Long.class);
					attrs.add(externalIdAttr);
					attrs.add(contactSetIdAttr);
					
					boolean success = session.readFields(Contact.class, event, attrs);
					if (!success) {
						logger.warning("got failure from SyncSession.readFields on event id=" + event.getId());
						continue;
					}
					
					Long setId = (Long)contactSetIdAttr.getValue();
					if (setId == null) {
						logger.info("found contact deleted event with NO contact set at all, skipping");
						continue;
					}
					
					ContactSet setOfDeletedRecord = ActiveRecord.findById(ContactSet.class, setId);
					if (setOfDeletedRecord == null) {
						logger.info("found contact deleted event with no valid contact set, skipping");
						continue;
					}
						
					// for deletion we need to double check the contact set
					if (info.set.getId() != setId.longValue()) {
						logger.info("got deleted event but it's for a different contact set, skipping");
						continue;
					}
										
					String externalId = (String)externalIdAttr.getValue();
					eventJson.put("externalId", externalId);
					response.append("deleted", eventJson);
				}
			}

			msg.respond(response.toString());
		}
		
		@LunaServiceThread.PublicMethod
		public void doneWithChanges(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		
			SyncInfo info = new SyncInfo();
			getSyncInfoForParams(msg, info);
			if (info.sync == null)
				return;
			
			JSONObject params = msg.getJSONPayload();
			
			String currModNumStr = params.optString("token", null);
			if (currModNumStr == null) {
				msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
				return;
			}
			
			long currModNum = Long.parseLong(currModNumStr);
			
			SyncSession session = null;
			
			try {
				session = SyncSession.begin(info.sync);
				long lastModNum = session.getLastSyncModificationNumber(Contact.class);
				
				// must fail if startTracking has not yet been called
				if (lastModNum == 0) {
					msg.respondError("ErrorGenericOperationNotPermitted", "startTracking must be called before doneWithChanges");
					return;
				}
				
				// must fail if token moves BACKWARD
				if (currModNum <= lastModNum) {
					msg.respondError("ErrorGenericOperationNotPermitted", "invalid token");
					return;
				}
				
				session.setLastSyncModificationNumber(Contact.class, currModNum);
			}
			finally {
				if (session != null) session.end();
			}

			
			msg.respondTrue();
		}
		
		
		
		/**
		 * Returns or creates the account's first contact set, read-only when the account's data is
		 * read-only.
		 */
		private ContactSet generateContactSet(Account acct) throws ActiveRecordException {
			// Make sure we have a "default" contact set ----
			ContactSet set = ActiveRecord.findFirst(acct.getFolder().sqlAll(ContactSet.class));
			if (null == set) {
				set = new ContactSet();
				
				if (acct.isDataIsReadOnly())
					set.isReadOnly = true;
					
				acct.getFolder().push(set);
			}
			
			return set;
		}
		
		/**
		 * Resolves the tracker's set and SyncService; on an unknown account it answers the error
		 * and leaves info.sync null.
		 */
		private void getSyncInfoForParams(ServiceMessage msg, SyncInfo info) throws JSONException, ActiveRecordException, LSException {
		
			JSONObject params = msg.getJSONPayload();
		
			String accountTag = params.getString("accountId");
			String trackerId = params.optString("trackerId");
			
			Account acct = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (acct == null) {
				msg.respondError("ErrorGenericInvalidParameter", "Account not found");
				return;
			}
		
			info.set = BaseContactSyncService.generateDefaultSet(null, acct);
			info.sync = SyncService.getSyncService(Database.getDatabase(), info.set.getIdAsString() + trackerId);
		}
			
		/**
		 * Returns the account only when its app id is set and equals the caller's; otherwise null.
		 */
		private Account getAccount(String accountTag, String appId) throws ActiveRecordException {
			Account a = AccountManager.findAccountByTagAndService(accountTag, "CONTACTS");
			if (a != null && a.getAppID() != null && a.getAppID().equals(appId))
				return a;
			
			return null;
		}
		
		void initLoggerForUnitTests() {
			ContactsService.this.logger = new ServiceLogger("");

		}
	}
	
	/**
	 * Set and sync service resolved for a tracking request; sync stays null when the account was
	 * not found.
	 */
	private static class SyncInfo {
		public ContactSet set;
		public SyncService sync;
	}
	
	/**
	 * Passed to loadContact as its extras: the target set, and whether changes should be tracked.
	 */
	private static class CRUDContactLoaderExtras {
		public ContactSet set;
		public boolean trackChange;
	}
	
	/**
	 * Default output file for exported vCards; makeVCard always writes here.
	 */
	private static final String VCARDPATH = "/tmp/vcard.vcf";
	
	public ContactsCRUDService getCrudService() {
		return this.crudService;
	}
	
	public ContactsPalmCRUDService getPalmCrudService() {
		return this.palmCrudService;
	}

	/**
	 * Lists people through the base list helper using the cached query for the filter, refreshed
	 * when Person changes.
	 */
	public void newList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");
		
		doListQueryNew(msg, Database.getDatabase(), queryCache.applyFilter(filter), classesForListToObserve, 0);
	}
	
	/**
	 * Counts the rows the cached query for the filter would list.
	 */
	public void newCount(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String filter = params.optString("filter");
		doSizeQuery(msg, Database.getDatabase(), queryCache.applyFilter(filter));
	}

	////////////////////////////// start sim card methods //////////////////////////////
	public void getSIMAccount(ServiceMessage msg) throws LSException {
		CallbackItems toSave = new CallbackItems();
		toSave.originalMsg = msg;
		this.simStatusQueue.add(toSave);
		
		if (ENABLE_SIM_CONTACTS) {
			this.sendMessage("luna://com.belraria.telephony/simbookCapacityQuery", "{\"type\":\"adn\"}", "handleSIMQuery");
		}
	}

	/**
	 * Creates the SIM account once, only when telephony reports success.
	 */
	public void handleInitialSIMQuery(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {
		JSONObject queryResponse = msg.getJSONPayload();
		boolean success = queryResponse.optBoolean("returnValue");
		if (success && simAccount == null) {
			simAccount = initContactsAccount("simphonebook");
		}
	}
	
	/**
	 * Answers the oldest queued SIM status request with the SIM account id and the query's
	 * success; a failure adds the telephony code and text prefixed "tel:".
	 */
	public void handleSIMQuery(ServiceMessage msg) throws JSONException, LSException {
		JSONObject queryResponse = msg.getJSONPayload();
		CallbackItems saved = this.simStatusQueue.remove();
		JSONObject response = new JSONObject();
		
		boolean success = queryResponse.optBoolean("returnValue");
		
		response.put("accountId", simAccount.getIdAsString());
		response.put("returnValue", success);
		if (!success) {
			String code = "tel:" + queryResponse.optString("errorCode");
			response.put("errorCode", code);
			response.put("errorText", "Telephony 'simbookCapacityQuery' failed, tel:" + queryResponse.optString("errorText"));
		}

		saved.originalMsg.respond(response.toString());
	}
	
	/**
	 * Makes stored SIM contacts match the list sent by the caller. Entries whose name and number
	 * match what is stored at the same index are kept, changed ones are deleted and recreated, and
	 * stored indices missing from the list are deleted. For stored 1, 2, 3 and a list with 1
	 * unchanged and 2 changed, 1 stays, 2 is recreated and 3 is removed by "idx NOT IN (1,2)".
	 */
	public void setSIMContacts(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		boolean verbose = params.optBoolean("verbose");
		JSONArray list = params.optJSONArray("list");
		
		if (simAccount == null) simAccount = initContactsAccount("simphonebook");
		SqlFind<ActiveRecordSlice> contactPart = Sql.all(SIMContact.class).slices("idx", "displayText");
		
		SqlFind<ActiveRecordSlice> phonePart = Sql.all(PhoneNumber.class).slices("value");
		SqlFind<ActiveRecordSlice> joinQuery = Sql.join(contactPart, phonePart).orderBy("idx");
		// The join gives one row per phone number, and a later row for the same index replaces an
		// earlier one in the map.
		List<ActiveRecordSlice> existingList = ActiveRecord.find(joinQuery);
		Map<Integer, ActiveRecordSlice> existingMap = new HashMap<Integer, ActiveRecordSlice>();
		
		for (ActiveRecordSlice existing : existingList) {
			int idx = (Integer)existing.getField("idx");
			existingMap.put(idx, existing);
		}
		StringBuilder newIndicesWhere = new StringBuilder("idx NOT IN (");
		
		List<SIMContact> savedContacts = new ArrayList<SIMContact>();		// for returning to the client
		boolean appendComma = false;
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				JSONObject obj = list.getJSONObject(i);
				int newIdx = obj.getInt("index");
				
				// Negative indices are skipped and not added to the kept list, so a stored contact
				// with such an index is deleted at the end.
				if (newIdx < 0) continue;
				
				String newName = obj.getString("name");
				String newNumber = obj.getString("number");
				
				// for WHERE NOT IN
				if (appendComma) newIndicesWhere.append(",");
				newIndicesWhere.append(newIdx);
				appendComma = true;
				
				ActiveRecordSlice existing = existingMap.get(newIdx);
				if (existing != null) {
					String existingName = (String)existing.getField("displayText");
					String existingNumber = (String)existing.getField("value");
					if (objectsAreEqual(existingName, newName) && objectsAreEqual(existingNumber, newNumber)) {
						if (verbose) {
							savedContacts.add((SIMContact)existing.getRecord());
						}
						continue;
					}
					
					// delete what we have at the SIM index since it's different
					ActiveRecord.delete(Sql.all(SIMContact.class).where("id = ?", existing.getId()));
				}
				
				// saving 
				SIMContact sc = new SIMContact();
				sc.setIndex(newIdx);
				sc.setFullName(newName);
				sc.setNumber(newNumber);
				
				sc.save();
				
				// Each new SIM contact is attached to the SIM account outside any batch, after its
				// own save.
				BaseContactSyncService.associate(null, simAccount, sc);
				
				if (verbose) savedContacts.add(sc);
			}
			
			Contact.postProcess(false);
		}
		
		newIndicesWhere.append(")");
		
		logger.warning("DELETING removed indices: " + newIndicesWhere.toString());
		
		ActiveRecord.delete(Sql.all(SIMContact.class).where(newIndicesWhere.toString()));
		Database.notifyClassRefreshEvent(SIMContact.class);
		
		// Verbose callers get the ids of kept and created contacts.
		if (!verbose) {
			msg.respondTrue();
		}
		else {
			JSONObject response = new JSONObject();
			
			for (SIMContact sc : savedContacts) {
				JSONObject ids = new JSONObject();
				ids.put("personId", "" + sc.getPersonId());
				ids.put("contactId", "" + sc.getId());
				
				response.append("ids", sc.getIdAsString());
			}
			
			msg.respond(response.toString());
		}
	}
	
	/**
	 * Null-safe equality: two nulls are equal, one null is not.
	 */
	private final static boolean objectsAreEqual(Object o1, Object o2) {
		if (o1 == null && o2 == null) return true;
		if (o1 == null || o2 == null) return false;
		
		return o1.equals(o2);
	}
	/////////////////////////// end sim card methods ////////////////////////


	// returns the reminder set on a person
    public void getReminder(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject params = msg.getJSONPayload();
		String id = params.getString("personId");
		Person p = ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
		
		JSONObject response = new JSONObject();
		response.put("reminder", p.getReminder());
		msg.respond(response.toString());
    }
    
    // counts all contacts in the contact sets of the given account
    public void countAccountContactRecords(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
    	JSONObject params = msg.getJSONPayload();
    	String id = params.getString("accountId");
    	
    	Account account = ActiveRecord.findFirst(Sql.all(Account.class).where("id = ?", id));
    	if(account == null){
    		msg.respondError("NoAccount", "no account with id=" + id);
    		return;
    	}
    	
    	int total = 0;
    	List<ContactSet> sets = ActiveRecord.find(account.getFolder().sqlAll(ContactSet.class));
    	for(ContactSet set : sets){
    		total += set.getAssociation().countAll();
    	}
    	
    	JSONObject ret = new JSONObject();
    	ret.put("contactCount", total);
    	msg.respond(ret.toString());
    }//end count account contacts
    
	/**
	 * Turns any class refresh on Contact into one Person refresh, however many events arrive
	 * together.
	 */
	public void contactsTableChanged(SimpleMessage<DatabaseNotification> message) {
		DatabaseNotification notification = message.getPayload();
		
		boolean notify = false;
		for (Event databaseEvent : notification.getEvents()) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				notify = true;
			}
		}
		
		if (notify)
			Database.notifyClassRefreshEvent(Person.class);
	}

	/**
	 * On each ContactSet refresh event, pushes the default account to every subscribed
	 * getDefaultAccount request.
	 */
	public void setChanged(SimpleMessage<DatabaseNotification> message) throws ActiveRecordException, JSONException, LSException {
		DatabaseNotification notification = message.getPayload();
		for (Event databaseEvent : notification.getEvents()) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				// need to cause a getDefaultAccount to go out to anyone interested
				List<ServiceMessage> messages = getSubscribedMessages();
				for(ServiceMessage msg : messages)
		        {
		            if(msg.getMethod().equals("getDefaultAccount")) {
		            	getDefaultAccount(msg);
		            }
		        }
			}
		}
	}
	
	/**
	 * Refreshes Person only for ContactSet refresh events described as "deleted".
	 */
	public void contactSetTableChanged(SimpleMessage<DatabaseNotification> message) {
		DatabaseNotification notification = message.getPayload();
		boolean personNeedsRefresh = false;
		for (Event databaseEvent : notification.getEvents()) {
			if (databaseEvent.getType() == Event.Type.CLASS_REFRESH_NEEDED) {
				String description = databaseEvent.getDescription();
				if (description != null && description.equals("deleted")) {
					personNeedsRefresh = true;
				}
			}
		}
		if (personNeedsRefresh) {
			logger.info("Contacts service: sending Person refresh event");
			Database.notifyClassRefreshEvent(Person.class);
		}
	}

	/**
	 * Static setup usable without a running service: creates the local account, sets it as default
	 * when none is set, then saves and deletes one Location record.
	 */
	public static void setupDefaultData() throws ActiveRecordException {
        Account localAccount = initContactsAccount("local");
        if(localAccount != null) {
        	ContactsPrefs prefs = ContactsPrefs.getInstance();
        	
        	if(prefs.getDefaultAccountId() == 0) { 
        		prefs.setAutoDefaultAccountId(localAccount.getId());
        	}//autosetting the default account if it's not set
        }
        // save and delete a throwaway Location record
        Location l = new Location();
        l.save();
        l.delete();
	}

	/**
	 * Asks the application manager to open the contacts app with a changeLauncherIcon request for
	 * one launch point. A null picture sends a JSON null icon. A JSONException is logged, and the
	 * message is still sent with whatever was filled in.
	 */
	public void updatePersonPicture(String launcherId, String newPictureLoc){
		JSONObject json = new JSONObject();
		JSONObject params = new JSONObject();
		try {
			json.put("launchPointId", launcherId);
			if(newPictureLoc == null){
				json.put("icon", JSONObject.NULL);
			}//by sending null, I blank it out.
			else{
				json.put("icon", newPictureLoc);
			}
			json.put("launchType", "changeLauncherIcon");
			params.put("id", "com.belraria.app.contacts");
			params.put("params", json);
		} catch (JSONException e) {
			logger.warning("", e);
		}//end populating parameter array
		this.sendMessage("palm://com.belraria.applicationManager/open", params.toString(), null);
	}//end updating launcher icon

	/*****************/
	/* VCARD METHODS */
	/*****************/
	
	public void countVCardContacts(ServiceMessage msg) throws JSONException, LSException, IOException {
		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);
		if (path == null) {
			msg.respondError("nofile","No File path specified");
			return;
		}
		
		PalmVCardImporter importer = new PalmVCardImporter();
		int num = importer.countContacts(path);
		if (num == -1) {
			msg.respondError("nofile", "There was an error reading the vcard");
			return;
		}
		
		JSONObject response = new JSONObject();
		response.put("count", num);	
		msg.respond(response.toString());
	}
	
	/**
	 * Imports a vcard file in the background and responds with the number of imported contacts.
	 * Person refresh events are fired during and after the import so the UI updates.
	 */
	public void importVCard(ServiceMessage msg) throws JSONException, LSException, IOException, ActiveRecordException {
		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);
		if (path == null) {
			msg.respondError("nofile","No File path specified");
			return;
		}//end if no file is included
		
		// The cleaned path is final so the background task can use it.
		final String filePath = PalmVCardImporter.cleanFilePath(path);
		final ServiceMessage innerMsg = msg;
		
		AsyncExecutor.execute(new AsyncCallable<Boolean>() {
			
			@Override
			public Boolean call() throws Exception {
				File file = new File(filePath);
				BufferedReader reader = null;
				BufferedReader readerISO = null;
				try {
					FileInputStream tempFileStream = new FileInputStream(file);
					FileInputStream tempFileStreamISO = new FileInputStream(file);
					// The same file is opened twice, once as UTF-8 and once as ISO-8859-1, and
					// both readers are given to the importer together for each contact.
					InputStreamReader tempInputStreamReader = new InputStreamReader(tempFileStream, "UTF8");
					InputStreamReader tempInputStreamReaderISO = new InputStreamReader(tempFileStreamISO, "ISO-8859-1");
					reader = new BufferedReader(tempInputStreamReader);
					readerISO = new BufferedReader(tempInputStreamReaderISO);
				} catch (FileNotFoundException e) {
					logger.warning("There is no file in " + filePath);
					innerMsg.respondError("-1", "vcard not found at " + filePath);
					return false;
				}
				PalmVCardImporter importer = new PalmVCardImporter(PalmVCardImporter.ImporterType.ActiveRecord);
				
				int count = 0;
				Contact c = (Contact) importer.readContact(reader, readerISO);
				while(c != null) {
					count++;
					c = (Contact) importer.readContact(reader, readerISO);
					// A Person refresh is sent after every 50 contacts and once at the end: 120
					// contacts give refreshes at 50, 100 and then the final one.
					if (count % 50 == 0) {
						Database.notifyClassRefreshEvent(Person.class);
					}//notifying every 50
				}
				Database.notifyClassRefreshEvent(Person.class);
				
				JSONObject ret = new JSONObject();
				ret.put("count", count);
				
				innerMsg.respond(ret.toString());
				return true;
			}
		}, "Mass VCard Import");
	}//end importVCard

	/**
	 * Converts a vCard file to JSON without storing anything; a null result is reported as a read
	 * error.
	 */
	public void readVCard(ServiceMessage msg) throws JSONException, LSException, IOException {
		JSONObject params = msg.getJSONPayload();
		String path = params.optString("filePath", null);
		if (path == null) {
			msg.respondError("nofile","No File path specified");
			return;
		}
		
		PalmVCardImporter importer = new PalmVCardImporter(PalmVCardImporter.ImporterType.JSON);
		JSONObject contacts = importer.convertVCardToJSON(path);
		if (contacts == null) {
			msg.respondError("nofile", "There was an error reading the vcard");
			return;
		}
		
		msg.respond(contacts.toString());
	}//end read VCard
	
	/**
	 * Exports one person to the fixed vCard file, deleting any old file first. stripPhoneNumbers
	 * picks vCard 2.1 and otherwise 3.0 is used. An unsupported charset falls through to a generic
	 * error after the stream is closed, and other I/O errors are answered with their message.
	 */
	public void makeVCard(ServiceMessage msg) throws JSONException, ActiveRecordException, IOException, LSException {
		JSONObject params = msg.getJSONPayload();
		String personIdStr = params.getString("personId");
		boolean stripPhoneNumbers = params.optBoolean("stripPhoneNumbers", false);
		PalmVCardExporter exporter;
		
		FileOutputStream out = null;
		try {
			if (stripPhoneNumbers) {
				exporter = new PalmVCardExporter(PalmVCardExporter.VCardVersion.TwoPointOne, PalmVCardExporter.Charset.UTF8);
			}
			else {
				exporter = new PalmVCardExporter(PalmVCardExporter.VCardVersion.Three, PalmVCardExporter.Charset.UTF8);
			}
			File outFile = new File(VCARDPATH);
			if (outFile.exists()) {
				outFile.delete();
			}
			out = new FileOutputStream(outFile);
			exporter.export(personIdStr, out, stripPhoneNumbers);
			JSONObject response = new JSONObject();
			response.put("file", outFile.getAbsolutePath());
			msg.respond(response.toString());
			return;
		} catch (UnsupportedEncodingException uee) {
			logger.warning("bad charset", uee);
		} catch (IOException e) {
			logger.warning("IOException making vCard", e);
			msg.respondError("-1", "Failed to export vCard: " + e.getMessage());
			return;
		} finally {
			if (out != null) {
				out.close();
			}
		}		
		
		msg.respondError("-1", "Failed to export vCard");
		return;
	}//end make VCard
	
	/**
	 * Exports every contact as vCard 2.1 to the path in "vCardPath", or the fixed file by default.
	 * An unsupported charset gives a generic error; other I/O errors propagate after the stream is
	 * closed.
	 */
	public void makeVCardList(ServiceMessage msg) throws JSONException, ActiveRecordException, IOException, LSException {
		FileOutputStream out = null;
		PalmVCardExporter exporter;
		boolean stripPhoneNumbers = msg.getJSONPayload().optBoolean("stripPhoneNumbers", false);
		String vCardFilePathArg = msg.getJSONPayload().optString("vCardPath", VCARDPATH);
		
		try {
				exporter = new PalmVCardExporter(PalmVCardExporter.VCardVersion.TwoPointOne, PalmVCardExporter.Charset.UTF8);
				File outFile = new File(vCardFilePathArg);
				if (outFile.exists()) {
					outFile.delete();
				}
				out = new FileOutputStream(outFile);
				exporter.exportAll(out, stripPhoneNumbers);
				JSONObject response = new JSONObject();
				response.put("file", outFile.getAbsolutePath());
				msg.respond(response.toString());
				return;
		} catch (UnsupportedEncodingException uee) {
			logger.warning("bad charset", uee);
		} finally {
			if (out != null) {
				out.close();
			}
		}		
		msg.respondError("-1", "Failed to export vCards");
		return;
	}//end make VCard list
	
}
