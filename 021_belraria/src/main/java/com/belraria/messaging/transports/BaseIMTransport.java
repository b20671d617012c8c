/*
 * Keeps the local database's copy of an instant-messaging account, its buddies and their chat
 * threads in step with login, logout and buddy-list events from a transport. Every helper is
 * static, so concrete transports call them directly. performBuddyListSynchronization diffs the
 * server's buddy/group pairs against the stored ones. It then adds records through storeBuddy and
 * createChatsForBuddy, and drops buddies by removing group associations. The login and logout
 * helpers update account fields, push presence to chat threads through updateChatPresence, and
 * finish by announcing the touched record classes with Database.notifyClassRefreshEvents.
 */
package com.belraria.messaging.transports;

import com.belraria.accounts.AccountException;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.ChatThread;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMContact;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.PerfLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.IMPresence;
import com.belraria.pim.Person;
import com.belraria.service.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseIMTransport implements IMTransport {
	protected static final DebugLogger logger = DebugLogger.getLogger(BaseIMTransport.class.getName());
	
	/**
	 * Marks the account logged in, stamps the login time and zeroes the retry count. The stored
	 * availability changes only when the buddies already exist in the database; otherwise just the
	 * three login fields are saved and availability is left as it was. processOutbox runs only
	 * after the account row has been saved.
	 */
	@SuppressWarnings("unchecked")
	public static void doCommonStuffOnSuccessfulLogin(IMAccount account, boolean loginAsInvisible) throws AccountException, ActiveRecordException, InstantiationException, IllegalAccessException {
		PerfLogger myLogger = new PerfLogger(BaseIMTransport.class);
		myLogger.start("****** doCommonStuffOnSuccessfulLogin");
		
		account.setLoggedIn(true);
		
		account.setLastLoggedInDate(new Date().getTime());
		account.setRetryTally(0);
		// only apply the pending availability once the buddy list is in the database
		if (account.getAccountBuddiesExistInDB() == true) {
			// set the availability to what was in progress of transitioning to
			account.setAvailability(account.getInTransitionToAvailability());
			// save the account
			account.update(new String[] {"availability", "isLoggedIn", "lastLoggedInDate", "retryTally"});
			logger.info("doCommonStuffOnSuccessfulLogin: " + account.getAccountDomain() + " is now logged in and has UPDATED availability of " + account.getAvailability());
			// Listeners hear about the IMAccount change only in this branch; the else branch saves
			// without a refresh notification.
			List<Class< ? extends ActiveRecordBase>> eventList = new ArrayList<Class< ? extends ActiveRecordBase>>();
			eventList.add(IMAccount.class);
			Database.notifyClassRefreshEvents(eventList);
		} else {
			account.update(new String[] {"isLoggedIn", "lastLoggedInDate", "retryTally"});
			logger.info("doCommonStuffOnSuccessfulLogin: " + account.getAccountDomain() + " is now logged in and has availability of " + account.getAvailability());
		}
		myLogger.milestone("time to save acct");
		MessagingUtility.processOutbox(account);
		myLogger.stop();
	}
	
	/**
	 * Updates the address's display name, availability and custom message when any of them differ,
	 * then finds or creates the contact for the address. With delayNotifications set, the presence
	 * fields are not touched and only the contact lookup runs. A null displayName or customMessage
	 * counts as empty, so null against a stored empty value is no change. The new values reach the
	 * database only for an address that already has a row; a new record just holds them in memory.
	 */
	public static Contact storeBuddy(IMAccount account, ContactSet contactSet, IMAddress imAddr, String userName, String displayName, int availability, String customMessage, String avatarLocation, boolean delayNotifications, boolean autoLinkOnly) throws ActiveRecordException {
		Contact contact = null;
		logger.info("store buddy: id=" + imAddr.getIdAsString() + "  availability=" + availability);
		if (!delayNotifications) {
			if (customMessage == null) customMessage = "";
			if (displayName == null) displayName = "";
			
			if (!displayName.equals(imAddr.getDisplayName()) || availability != imAddr.getAvailability() || !customMessage.equals(imAddr.getCustomMessage())) {
				imAddr.setDisplayName(displayName);
				imAddr.setAvailability(availability);
				imAddr.setCustomMessage(customMessage);

				if(!imAddr.isNewRecord())
					imAddr.update(new String[]{"displayName", "availability", "customMessage"});
			}
		}
		
		contact = IMAddress.findOrCreateContactFromIMAddress(imAddr, contactSet, delayNotifications, autoLinkOnly);
				
		return contact;
	}

	/**
	 * Records a logout in the database. Being static synchronized, concurrent calls run one at a
	 * time. The account is reloaded first so that a deleted account is skipped; the reloaded copy
	 * is only read, and every write goes to the account passed in. The elapsed time is logged at
	 * the end unless one of the early returns is taken.
	 */
	public static synchronized void updateAccountInfoOnSuccessfulLogout(IMAccount account, IMGroupList imGroupList, String statusString) {
		long start = System.currentTimeMillis();
		try {
			IMAccount storedAccount = ActiveRecord.reload(account);
			if (storedAccount == null) { // must have been deleted meanwhile
				logger.info("account was deleted before we got to updateAccountInfoOnSuccessfulLogout");
				return;
			}
			
			// Nothing to do when the stored account is already logged out, unless its stored
			// availability is 5.
			if (!storedAccount.isLoggedIn() && storedAccount.getAvailability() != 5) return;
			
			// A full logout happens only when the status string equals STATUS_SUCCESS and the
			// in-memory account still says logged in; statusString must not be null. Any other
			// combination only sets the account offline.
			if (statusString.equals(IMTransport.STATUS_SUCCESS) && account.isLoggedIn()) {
				account.setLoggedIn(false);
				account.setAvailability(IMPresence.OFFLINE);
				account.update(new String[] {"isLoggedIn", "availability"});
				
				// Without a group list from the caller, the first group list in the account's
				// folder is used.
				if (imGroupList == null) {
					imGroupList = ActiveRecord.findFirst(account.getFolder().sqlAll(IMGroupList.class));
				}
				
				// Loads every address that belongs to any group of this group list.
				List<IMAddress> buddyList = ActiveRecord.find(Sql.join(Sql.all(IMAddress.class), imGroupList.getIMGroups().sqlAll()));

				for (IMAddress buddy : buddyList) {
					// Chat threads are updated only for buddies not already in an offline state,
					// but every buddy row is then set to OFFLINE and saved.
					if (!isAvailabilityOffline(buddy.getAvailability())) {
						BaseIMTransport.updateChatPresence(buddy.getValue(), buddy.getServiceName(), buddy.getType(), IMPresence.OFFLINE, "");
					}
					
					buddy.setAvailability(IMPresence.OFFLINE);
					buddy.update(new String[]{"availability"});
				}
				
				// Five record classes changed in this branch, so all of them are announced for
				// refresh.
				List<Class< ? extends ActiveRecordBase>> classes = new ArrayList<Class<? extends ActiveRecordBase>>();
				classes.add(IMAccount.class);
				classes.add(ContactChatThread.class);
				classes.add(IMAddress.class);
				classes.add(Contact.class);
				classes.add(IMGroup.class);
				Database.notifyClassRefreshEvents(classes);

			} else {
				account.setAvailability(IMPresence.OFFLINE);
				account.update(new String[] {"availability"});

				List<Class< ? extends ActiveRecordBase>> classes = new ArrayList<Class<? extends ActiveRecordBase>>();
				classes.add(IMAccount.class);
				Database.notifyClassRefreshEvents(classes);
			}
		} catch (ActiveRecordException e) {
			logger.warning("",e);
		}		
		
		logger.warning("==== updateAccountInfoOnSuccessfulLogout took" + (System.currentTimeMillis() - start) + "ms");
	}
	
	/**
	 * Finds or creates both the address chat and the contact chat for an address and returns the
	 * contact chat. It returns null for a null address, or when the lookup fails with an
	 * ActiveRecordException. With delayNotifications set, the address's presence and avatar are
	 * not copied onto either chat.
	 */
	public static ContactChatThread createChatsForBuddy(IMAddress address, Person person, boolean delayNotifications) {
		if (address == null) {
			return null;
		}
		int availability = address.getAvailability();
		String customMessage = address.getCustomMessage();
		String avatarLocation = address.getAvatarLocation();
		
		logger.info("createChatsForBuddy: id=" + address.getIdAsString() + "  availability=" + availability);
		ContactChatThread contactChat = null;
		
		try {
			ContactChatThread.ContactChatAddressChatPair threadPair = ContactChatThread.findOrCreateAllThreads(address, person);
			contactChat = threadPair.contactChat;
			
			if (!delayNotifications) {
				AddressChatThread addrChat = threadPair.addressChat;
				boolean checkContactChatPresence = false;
				if (addrChat != null) {
					checkContactChatPresence = addrChat.setChatAvailabilityAndAvatarLocation(availability, customMessage, avatarLocation);
				}		
				
				if (contactChat != null) {
					// The contact chat takes the address's presence when it is new and the address
					// chat's setter returned false. Otherwise it is overwritten only when its
					// stored availability number is greater than the address's: stored 3 with
					// incoming 1 updates it, while stored 1 with incoming 3 leaves it.
					if (!checkContactChatPresence && contactChat.isNewRecord()) {
						contactChat.setChatAvailabilityAndAvatarLocation(availability, customMessage, avatarLocation);
					} else if (contactChat.getAvailability() > availability) {//check that clients are in sync
						contactChat.setChatAvailabilityAndAvatarLocation(availability, customMessage, avatarLocation);
					}
				}
			}			
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
		return contactChat;
	}
	
	/**
	 * Looks up the address chat by user name and service name and sets its availability and custom
	 * message; chatThreadType is not part of the lookup. A null user name does nothing and a null
	 * custom message becomes empty. A missing chat is skipped, and a database error is only
	 * logged.
	 */
	public static void updateChatPresence(String userName, String serviceName, String chatThreadType, int availability, String customMessage) {
		if (userName == null) {
			return;
		}
		if (customMessage == null) customMessage = "";
		
		try {
			AddressChatThread addrChat = AddressChatThread.findChatThread(userName, serviceName, null, AddressChatThread.class);
			if (addrChat != null) {
				addrChat.setChatAvailability(availability, customMessage);
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}
	
	/**
	 * Same lookup and null handling as the five-argument overload, but this one also sets the
	 * chat's avatar location.
	 */
	public static void updateChatPresence(String userName, String serviceName, String chatThreadType, int availability, String customMessage, String avatarLocation) {
		if (userName == null) {
			return;
		}
		if (customMessage == null) customMessage = "";
		
		try {
			AddressChatThread addrChat = AddressChatThread.findChatThread(userName, serviceName, null, AddressChatThread.class);
			if (addrChat != null) {
				addrChat.setChatAvailabilityAndAvatarLocation(availability, customMessage, avatarLocation);
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
	}
	
	/**
	 * Linear scan of IMPresence.OFFLINE_ARRAY; returns true when the value matches any entry.
	 */
	public static boolean isAvailabilityOffline(int availability) {
		for (int i = 0; i < IMPresence.OFFLINE_ARRAY.length; i++) {
			if (availability == IMPresence.OFFLINE_ARRAY[i]){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Brings the stored buddy list for one group list in line with the server's list. Each pair is
	 * keyed in a Hashtable by its hashCode, the sum of the buddy and group name hashes: buddy "a"
	 * in group "b" gives 97 + 98 = 195. Keys stored only locally become removals, and keys sent
	 * only by the server become additions. Each addition runs in two separate thread batches, and
	 * removals drop group associations. If reading the local list fails, the error is logged and
	 * the method returns before making any change.
	 */
	static public void performBuddyListSynchronization(List<BuddyGroupPair> allBuddiesFromServer, IMAccount imAccount, IMGroupList imGroupList, ContactSet contactSet) throws JSONException {
		
		Hashtable<Integer, BuddyGroupPair> serverBuddiesHashtable = new Hashtable<Integer, BuddyGroupPair>();
		for(BuddyGroupPair buddyObj : allBuddiesFromServer){
			serverBuddiesHashtable.put(buddyObj.hashCode(), buddyObj);
		}
		
		//first copy all of our local buddy values and create a hash of them
		Hashtable<Integer, BuddyGroupPair> localBuddiesHashtable = new Hashtable<Integer, BuddyGroupPair>();
		boolean madeChangesToDatabase = false;
		try {
			ActiveRecordSlice slice = null;
			// Reads only the address value and the lower-cased group name for each address joined
			// to this list's groups; these become local pairs with no JSON object.
			SqlFind<ActiveRecordSlice> findOpt =  Sql.join(Sql.all(IMAddress.class).slices("value"),
													imGroupList.getIMGroups().sqlAll().slices("groupNameLowerCase"));

			List<ActiveRecordSlice> rVal = ActiveRecord.find(findOpt);
			
			Iterator<ActiveRecordSlice> iter = rVal.iterator();
			while (iter.hasNext()) {
				slice = iter.next();
				String buddyName = (String)slice.getField("value");
				String groupName = (String)slice.getField(("groupNameLowerCase"));
				BuddyGroupPair buddyObj = new BuddyGroupPair(buddyName, groupName, null);
				localBuddiesHashtable.put(buddyObj.hashCode(), buddyObj);
			}
			
		} catch (ActiveRecordException e) {
			logger.severe("", e);
			return;
		}
		
		//now we're gonna determine the buddies that need to be removed locally
		List<BuddyGroupPair> buddiesToRemoveLocally = new ArrayList<BuddyGroupPair>();
		for(Enumeration<Integer> keys = localBuddiesHashtable.keys(); keys.hasMoreElements();){
			Integer key = keys.nextElement();
			if(!serverBuddiesHashtable.containsKey(key)){
				buddiesToRemoveLocally.add(localBuddiesHashtable.get(key));
			}
		}
		
		//now we're gonna determine the buddies that need to be added locally
		List<BuddyGroupPair> buddiesToAddLocally = new ArrayList<BuddyGroupPair>();
		for(Enumeration<Integer> keys = serverBuddiesHashtable.keys(); keys.hasMoreElements();){
			Integer key = keys.nextElement();
			if(!localBuddiesHashtable.containsKey(key)){
				buddiesToAddLocally.add(serverBuddiesHashtable.get(key));
			}
		}		
		
		
		// Caches groups by login, account domain and group name, so buddies that share a group
		// cause only one findOrCreateIMGroup call per sync.
		Hashtable<String, IMGroup> groupCache = new Hashtable<String, IMGroup>();
		//we have determined the buddies to be removed, and to be added. now we remove and add
		for(BuddyGroupPair bgPair : buddiesToAddLocally){
			// Set before the work runs, so even a failed addition still triggers the refresh
			// notification at the end.
			madeChangesToDatabase = true;
			
			JSONObject buddyJsonObj = bgPair.buddyJsonObject;
			// buddyUsername and availability are required: getString and getInt throw
			// JSONException, which is not caught here and leaves the method part-way through the
			// additions.
			String buddyName = buddyJsonObj.getString("buddyUsername");
			String displayName = buddyJsonObj.optString("displayName", "");
			String groupName = buddyJsonObj.optString("groupName");
			int availability = buddyJsonObj.getInt("availability");
			// A missing "customMessage" or "avatarLocation" is read as an empty string.
			String customMessage = buddyJsonObj.optString("customMessage", "");
			String avatarLocation = buddyJsonObj.optString("avatarLocation", "");
			IMAddress imAddr = null;
			IMGroup imGroup = null;
			Contact contact = null;
			try {
				ThreadBatch.begin();
				// An empty or missing display name falls back to the buddy name.
				if(displayName.equals("")){
					displayName = buddyName;
				}
				// Strips anything between angle brackets, shortest match first: "<b>hi</b>"
				// becomes "hi".
				customMessage = customMessage.replaceAll("\\<.*?>", "");
				// default empty groups to "Buddies" 
				if (groupName == null || groupName.equals("")) {
					groupName = "Buddies";
				}
				
				imAddr = IMAddress.findOrCreateIMAddress(buddyName, displayName, imAccount.getAccountDomain(), imAccount.getAccountTag(), false, false);
				
				imGroup = groupCache.get(imAccount.getLogin() + "_" + imAccount.getAccountDomain() + "_" + groupName);
				if (imGroup == null) {
					imGroup = IMGroup.findOrCreateIMGroup(groupName, imAccount, false);
					groupCache.put(imAccount.getLogin() + "_" + imAccount.getAccountDomain() + "_" + groupName, imGroup);
				}
				
				//we HAVE to make sure that the group association already does exist in database
				if (ActiveRecord.findFirst( imGroup.getIMAddressesAssociation().sqlAll().where("id = ?", new Object[]{imAddr.getId()}) ) == null ) {
					try {
						imGroup.getIMAddressesAssociation().push(imAddr);
					} catch (ActiveRecordException e) {
						logger.severe("", e);
					}
				}
								
				// Called with delayNotifications and autoLinkOnly both true, so storeBuddy skips
				// its presence update and only finds or creates the contact.
				contact = storeBuddy(imAccount, contactSet, imAddr, buddyName, imAddr.getDisplayName(), availability, customMessage, avatarLocation, true, true);
				
				ThreadBatch.commit();
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}finally{
				ThreadBatch.end();
			}

			// This runs in its own batch, so the chat is created even if the first batch failed to
			// commit. If contact stayed null there, the chat is created without a person.
			try {
				ThreadBatch.begin();
				Person person = contact != null ? contact.getPerson() : null;
				//this method creates contact chats and inserts them into DB, so we need to make sure the relationship to chats are there
				ContactChatThread contactChat = createChatsForBuddy(imAddr, person, true);
							
				//we HAVE to make sure that the group association already does exist in database
				if(contactChat != null && imGroup != null && ActiveRecord.findFirst(imGroup.getContactChatThreadsAssociation().sqlAll().where("id = ?", new Object[]{contactChat.getId()})) == null){
					try{
						imGroup.getContactChatThreadsAssociation().push(contactChat);
					} catch (ActiveRecordException e) {
						logger.warning("" ,e);
					}
				}
				ThreadBatch.commit();
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}finally{
				ThreadBatch.end();
			}
		}
		
		for(BuddyGroupPair bgPair : buddiesToRemoveLocally){
			String buddyName = bgPair.buddyName;
			String groupName = bgPair.groupName;
			
			// The group is looked up by the stored lower-cased name; if either lookup returns
			// null, the pair is skipped and does not count as a change.
			IMGroup group = IMGroup.findOrCreateIMGroup(groupName, imAccount, false);
			IMAddress imAddr = IMAddress.findBuddy(buddyName, imAccount.getAccountDomain());
			
			if(group != null && imAddr != null){
				madeChangesToDatabase = true;
				try {
					group.getIMAddressesAssociation().remove(imAddr);
					//now, need to also remove the contact chat if this is no longer a member of the removed group
					boolean okToDeleteChat = true;
					// The chat is kept when another address of the same person is still in a group
					// of the same group list with the same name.
					long groupListId = group.getGroupList().getId();
					Contact c = imAddr.getContactAssociation().get();
					Person person = c.getPerson();
					//check all other buddies to see if any are in the group where we just removed the buddy
					if(person != null){
						// Finds every address whose contact links to this person; the removed
						// address itself is skipped below.
						List<IMAddress> buddies = ActiveRecord.find(Sql.join(
															Sql.all(IMAddress.class),
															Sql.all(IMContact.class)
															.where(
																Sql.whereIs(Contact.personRelationship, person.getId()))));
						for(IMAddress tmpAddr : buddies){
							if(tmpAddr.equals(imAddr)){
								continue;
							}
							//now check their groups
							List<IMGroup> groups = tmpAddr.getIMGroupAssociation().findAll();
							for(IMGroup tmpGroup : groups){
								//if the other buddy is in the same group we just removed this buddy from
								if(groupListId == tmpGroup.getGroupList().getId()){
									if(group.getGroupName().equals(tmpGroup.getGroupName())){
										//then we can NOT delete the contact chat
										okToDeleteChat = false;
										// The break leaves only the group loop; the remaining
										// addresses are still checked, but none can set the flag
										// back to true.
										break;
									}
								}
							}
						}
					}
					if(okToDeleteChat){
						ContactChatThread chat = null;
						if(person != null){
							// A linked person's chat is keyed as "pID" plus the person id, while
							// an unlinked address uses its own value. Only the chat's group
							// association is removed here.
							String pid = "pID" + person.getId();
							chat = ChatThread.findChatThread(pid, imAddr.getServiceName(), null, ContactChatThread.class);
							if(chat != null){
								group.getContactChatThreadsAssociation().remove(chat);
							}
						}else{
							chat = ChatThread.findChatThread(imAddr.getValue(), imAddr.getServiceName(), null, ContactChatThread.class);
							if(chat != null){
								group.getContactChatThreadsAssociation().remove(chat);
							}
						}
					}
				} catch (ActiveRecordException e) {
					logger.warning("", e);
				}
			}
		}
		
		// The four classes touched by additions or removals are announced once, after all pairs
		// are processed.
		if(madeChangesToDatabase){
			List<Class< ? extends ActiveRecordBase>> listOfClasses = new ArrayList<Class<?extends ActiveRecordBase>>();
			listOfClasses.add(ContactChatThread.class);
			listOfClasses.add(IMAddress.class);
			listOfClasses.add(Contact.class);
			listOfClasses.add(IMGroup.class);
			Database.notifyClassRefreshEvents(listOfClasses);
		}
	}

	/**
	 * Buddy/group name pair used as a diff key during synchronization; server pairs also carry the
	 * buddy's JSON object, while local pairs carry null.
	 */
	public static class BuddyGroupPair{
		String buddyName = null;
		String groupName = null;
		JSONObject buddyJsonObject = null;
		
		public BuddyGroupPair(String buddyName, String groupName, JSONObject buddyJsonObject){
			this.buddyName = buddyName;
			this.groupName = groupName;
			this.buddyJsonObject = buddyJsonObject;
		}
		
		/**
		 * Equal only when both names are non-null and match; the JSON object plays no part. A pair
		 * with a null name equals nothing, not even itself.
		 */
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof BuddyGroupPair){
				BuddyGroupPair pairObj = (BuddyGroupPair)obj;
				if(this.buddyName != null && this.buddyName.equals(pairObj.buddyName) && this.groupName != null && this.groupName.equals(pairObj.groupName)){
					return true;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}
		
		/**
		 * Sum of the two name hashes, in line with equals; when either name is null it falls back
		 * to Object's identity hash.
		 */
		@Override
		public int hashCode() {
			if(this.buddyName != null && this.groupName != null){
				return this.buddyName.hashCode() + this.groupName.hashCode();
			}
			return super.hashCode();
		}
	}
	
	/**
	 * A LoginResult that also carries the connection type and a server error code.
	 */
	public static class IMLoginResult extends LoginResult{
		private String connectionType;
		private String serverErrorCode;
		public String getConnectionType() {
			return connectionType;
		}
		public void setConnectionType(String connectionType) {
			this.connectionType = connectionType;
		}
		public String getServerErrorCode() {
			return serverErrorCode;
		}
		public void setServerErrorCode(String serverErrorCode) {
			this.serverErrorCode = serverErrorCode;
		}
	}
}
