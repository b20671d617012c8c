package com.belraria.messaging.services;
import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessageRecipient;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Batch;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactQueryHelper;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Message;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.Recipient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends LunaARService {

	ChatViewQueryHelper chatQueryHelper = null;
	BuddyListQueryHelper buddyListQueryHelper = null;
	HistoryViewQueryHelper historyViewQueryHelper = null;
	public TransportCallbackThread transportThread;
	
	/*
	 * chat has chat.personId + chat.serviceName or chat.address
	 * use these to go to contactPoints.$.contactAssociation to find the person.
	 * returnVal is:
		{ "newPersonId": <personId> }
		or nothing if there is no match found (ie. chat.personId is still correct)
		If there is a match, updateChat:
		    chat.name ="pID" + personId
		    chat.firstName (person.firstName)
		    chat.lastName (person.lastName)
		    chat.pictureLocation (from person)
	 */
	public void fixChatWithBadPersonId(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {

		JSONObject requestParams = msg.getJSONPayload();
		String chatThreadId = (String)requestParams.getString("chatThreadId");
		Long personId = (Long)requestParams.getLong("personId");
		String chatAddress = (String)requestParams.getString("chatAddress");
		String serviceName = (String)requestParams.optString("serviceName");
		
		JSONObject jsonResponse = new JSONObject();
		List<Event> events = new ArrayList<Event>();
		Event event = null;
		
		// get the chat thread contact object
		ContactChatThread chat = (ContactChatThread)ActiveRecord.findById(ContactChatThread.class, ActiveRecord.getIdAsLong(chatThreadId));
		
		// check this chat to see if it has address associated.  If it does, may need to fixup.
		Person p = null;
		Contact c = null;
		ContactPoint match = null;
		if (serviceName != null && !("".equals(serviceName))) {
			// it's an IM chat
			
			match = IMName.findIMMatch(serviceName, chatAddress);
		}
		else if (PhoneNumber.isValid(chatAddress)){ // It might be a phone number
			
			match  = PhoneNumber.findPhoneMatch(chatAddress);
		}
		if (match != null) {
			
			c = (Contact)(Object)match.getContactAssociation().get();
			if (c != null) {
				p = c.getPerson();
			}
		}
		if (p != null) {
			long newPersonId = p.getId();
			if (newPersonId != personId) {
				// fix it
				if (chat != null) {
					chat.setName("pID" + newPersonId);
					chat.setFirstName(p.getFirstName());
					chat.setLastName(p.getLastName());
					chat.setPictureLocation(p.getPictureLoc());
					chat.update(new String[]{ "name", "firstName", "lastName", "pictureLocation" });
					
					event = Event.createRecordEvent(MessagingUtility.getDatabase(), Event.Type.CHANGED, ContactChatThread.class, chat.getId());
					event.setDescription("fixedOldPersonIdOnChat");
		            events.add(event);
					event = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "fixedOldPersonIdOnChat");
					Database.notifyDatabaseEvents(events);
				}
				
				jsonResponse.put("newPersonId", newPersonId); 
			}
		}
		msg.respond(jsonResponse.toString());
	}
	
	/**
	 * Clears the first-use flag in the messaging prefs and persists it.
	 */
	public void setFirstUseToFalse(ServiceMessage msg) throws LSException, ActiveRecordException {
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
    	messagingPrefs.setFirstUseMode(false);
		messagingPrefs.update(new String[] { "firstUseMode" });
		
		msg.respondTrue();
	}
	
	
	public String getChatsForHistoryView(ServiceMessage msg)
			throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String filter = (String)requestParams.optString("filter");
		
		StringBuilder queryBuilder = new StringBuilder();
		List<Object> params = new ArrayList<Object>(); 
		
		if (filter != null && filter.length() > 0) {
			
    		ContactQueryHelper.appendWhereForNameSearch(queryBuilder, params, filter);
    		queryBuilder.append(" AND ");
    	}
		
		SqlFind<ActiveRecordSlice> query = Sql.all(ContactChatThread.class).
							slices(new Object[] {"name", "availability", "firstName",
												 "lastName", "flags", "summary",
												 "pictureLocation", "imAvatarLocation", "unreadCount",
												 "chatTimeStamp", "chatAddress"}).
							orderBy("chatTimeStamp DESC");
		if (params.size() > 0) {
			params.add(0);
			query.where(queryBuilder.toString() + "totalCount > ?", params.toArray());
		}
		else {
			query.where("totalCount > ?", new Object[] {0});
		}
		
		return doListQueryNew(msg, query, 0);
		
	}
	
	public void hideChat(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		
		JSONObject payload = msg.getJSONPayload();
		int index = payload.optInt("index", 0);
		
		SqlFind<ActiveRecordSlice> query = Sql.all(ContactChatThread.class)
							.slices(new Object[] {"flags"});
		List<ActiveRecordSlice> list = ActiveRecord.find(query);
		
		if (list.size() > index) {
			ActiveRecordSlice slice = list.get(index);
			
			long id = slice.getId();
			
			ContactChatThread chat = (ContactChatThread)ActiveRecord.findById(ContactChatThread.class, id);
			chat.setBeingRemoved(true);
			chat.update(new String[] {"flags" });
		}
		
		msg.respondTrue();
	}
	
	private void makeAllChatsVisible() throws ActiveRecordException {
		logger.finest("++++makeAllChatsVisible");
		SqlFind<ContactChatThread> query = Sql.all(ContactChatThread.class)
							.where("(flags & 134217728) != 0", new Object[0]); 
		List<ContactChatThread> hiddenChatThreads = ActiveRecord.find(query);
		for (ContactChatThread hiddenChatThread : hiddenChatThreads) {
			logger.warning( "hidden chat found, clearing beingRemoved bit");
			hiddenChatThread.setBeingRemoved(false);
			hiddenChatThread.update(new String[] {"flags" });
		}
	}
	
	public void makeAllChatsVisible(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		makeAllChatsVisible();
		msg.respondTrue();
	}
	
	
	public void getChatId(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String personId = (String)requestParams.getString("personId");
		
		String contactPointId = (String)requestParams.optString("contactPointId");
		
		if (personId == null || personId.equals("")) {
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid personId");
			return;
		}
		
		Person person =(Person)(Object)ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(personId));
		
		ContactPoint contactPoint = null;
		
		if (contactPointId == null || contactPointId.equals("")) {
			
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid contactPointId");
			return;
		} else {
			
			contactPoint = (ContactPoint)ActiveRecord.findById(ContactPoint.class, ActiveRecord.getIdAsLong(contactPointId));
			if (contactPoint == null || person == null) {
				
				msg.respond("{\"chatThreadId\":\"0\"}");
				return;
			}
		}
		
		ContactChatThread.ContactChatAddressChatPair pair = ContactChatThread.findOrCreateAllThreads(contactPoint, person);
		msg.respond("{\"chatThreadId\":" + "\"" + pair.contactChat.getId() + "\"}");			
		return;
	}
	
	public void createChatForAddress(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String address = (String)requestParams.getString("address");
		String serviceName = (String)requestParams.optString("serviceName", null);
		
		if (address == null || address.equals("")) {
			msg.respondError("ErrorGenericInvalidParameter", "must pass a valid address");
			return;
		}
		
		ContactPoint p = null;
		if (serviceName != null && !(serviceName.equals(""))) {
			p = new IMName();
			p.setValue(address);
			p.setServiceName(serviceName);
		}
		else if (EmailAddress.isValid(address)) {
			
			p= new EmailAddress();
			p.setValue(address);
		} else { // assume it's a phone number
			
			p = new PhoneNumber();
			p.setValue(address);
		}
		
		ContactChatThread.ContactChatAddressChatPair pair = ContactChatThread.findOrCreateAllThreads(p, null/*person*/);
		msg.respond("{\"chatThreadId\":" + "\"" + pair.contactChat.getId() + "\"}");			
		return;
	}
	
	@Deprecated
	public void getGroups(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SqlFind<ActiveRecordSlice> query = Sql.all(IMGroup.class).
							slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"}).
							groupBy("groupName").
							orderBy("isInvitationGroup DESC" + ", " + "groupName ASC");
					
		ArrayList<String> ignoreFields = new ArrayList<String>();
		ignoreFields.add("isGroupCollapsed");
		doListQuery(msg, query, null, ignoreFields, null, 0);
		
	}
	
	public void getGroupsWithChats(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		// the outer union is so we can make sure the special Offline group is always there
		SqlFind<ActiveRecordSlice> query = Sql.union(Sql.all(IMGroup.class).
				where("groupName = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"}).
				slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"}),
				
				Sql.join(Sql.all(ContactChatThread.class).
						slices(new Object[] {}). 
						where("availability < ?", new Object[] {4}),
						
						Sql.all(IMGroup.class).							
								slices(new Object[] {"groupName", "groupNameLowerCase", "isInvitationGroup", "isGroupCollapsed"})
								).groupBy("groupName")).
				orderBy("isInvitationGroup DESC" + ", " + "groupNameLowerCase ASC");
		
		doListQueryNew(msg, query, 0);
	}
	
	public void isOfflineGroupCollapsed(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		ActiveRecordSlice offlineGroupSlice =
				(ActiveRecordSlice)(Object) ActiveRecord.findFirst(Sql.all(IMGroup.class).
				where("groupName = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"}).
				slices(new Object[] {"isGroupCollapsed"}));
		
		Boolean isCollapsed = (Boolean)offlineGroupSlice.getField("isGroupCollapsed");
		if (isCollapsed == null) {
			isCollapsed = false;
		}
		
		msg.respond("{\"isCollapsed\":" + isCollapsed + "}");
	}
	
	public void getGroupsForAccount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = (String)requestParams.getString("accountId");
		IMAccount account = (IMAccount)ActiveRecord.findById(IMAccount.class, ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			msg.respondError("ErrorGenericInvalidParameter", "accountId is invalid");
			return;
		}
		
		IMGroupList groupList = (IMGroupList)(Object)ActiveRecord.findFirst(account.getFolder().sqlAll(IMGroupList.class));
		if (groupList == null) {
			msg.respondError("ErrorGenericInvalidParameter", "No IMGroupList was associated to the account");
			return;
		}
		
		SqlFind<ActiveRecordSlice> query = groupList.getIMGroups().sqlAll().
					slices(new Object[] { "groupName", "isInvitationGroup" }).
					orderBy("isInvitationGroup ASC, " + "groupName ASC");
		
		doListQueryNew(msg, query, 0);
	}
	
	public void getBuddyList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {	
		if (buddyListQueryHelper == null) {
			buddyListQueryHelper = new BuddyListQueryHelper();
		}
		
		doListQueryNew(msg, Database.getDatabase(), buddyListQueryHelper, buddyListQueryHelper.classesToObserve, 0);
	}
	
	public void getBuddyListCount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		if (buddyListQueryHelper == null) {
			buddyListQueryHelper = new BuddyListQueryHelper();
		}
		
		doSizeQuery(msg, Database.getDatabase(), buddyListQueryHelper);
	}
	
	public void getConversationList(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {	
		if (historyViewQueryHelper == null) {
			historyViewQueryHelper = new HistoryViewQueryHelper();
		}
		
		doListQueryNew(msg, Database.getDatabase(), historyViewQueryHelper, historyViewQueryHelper.classesToObserve, 0);
	}
	
	public void getConversationCount(ServiceMessage msg) throws ActiveRecordException, JSONException, LSException {
		if (historyViewQueryHelper == null) {
			historyViewQueryHelper = new HistoryViewQueryHelper();
		}
		
		doSizeQuery(msg, Database.getDatabase(), historyViewQueryHelper);
	}
	
	public void collapseGroup(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String groupName = (String)requestParams.optString("groupNameLowerCase", null);
		boolean offlineGroup = requestParams.optBoolean("offlineGroup", false);
		
		List<IMGroup> groups = null;
		if (offlineGroup) {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"})
					);
		} else {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {groupName})
					);
		}
		
		Batch b = new Batch();
		for (IMGroup group : groups) {
			if (!group.isGroupCollapsed()){
				group.setGroupCollapsed(true);
				group.update(b, new String[] {"isGroupCollapsed"});
			}
		}
		b.execute();
		
		msg.respondTrue();
	}
	
	public void expandGroup(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String groupName = (String)requestParams.optString("groupNameLowerCase", null);
		boolean offlineGroup = requestParams.optBoolean("offlineGroup", false);
		
		List<IMGroup> groups = null;
		if (offlineGroup) {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {"\ufad7\ufad7\ufad7\ufad7"})
					);
		} else {
			groups = ActiveRecord.find(
					Sql.all(IMGroup.class).
					where("groupNameLowerCase = ?", new Object[] {groupName})
					);
		}

		Batch b = new Batch();
		for (IMGroup group : groups) {
			if (group.isGroupCollapsed()){
				group.setGroupCollapsed(false);
				group.update(b, new String[] {"isGroupCollapsed"});
			}
		}
		b.execute();

		msg.respondTrue();
	}
	
	public void setMyCustomMessage(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	public void logout(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	public void setMyAvailability(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}
	
	@Deprecated
	public void messageList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = (String)requestParams.getString("chatThreadId");
		
		ContactChatThread chat = (ContactChatThread)ActiveRecord.findById(ContactChatThread.class, ActiveRecord.getIdAsLong(chatId));
		if (chat == null) {
			msg.respondError("ErrorGenericInvalidParameter", "chatThreadId is invalid");
			return;
		}
		SqlFind<ActiveRecordSlice> query = 
				chat.getMessages().sqlAll().
					orderBy("deviceTimeStamp ASC").
					slices(new Object[] {"deviceTimeStamp", "status", "statusErrorCode",
										  "timeStamp", "flags", "summary",
										  "messageText", "messageType", "messageServiceName",
										  "priority", "callbackNumber", "fromAddress"});
		doAssociationQueryNew(msg, query, chatId, 0);
	}
	
	public void newMessageList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = (String)requestParams.getString("chatThreadId");
		
		if (chatQueryHelper == null) {
			chatQueryHelper = new ChatViewQueryHelper(chatId);
		} else {
			chatQueryHelper.setChatId(chatId);
		}
		
		doAssociationQueryNew(msg, Database.getDatabase(), chatQueryHelper, chatId, chatQueryHelper.classesToObserve);
	}
	
	public void newMessageListCount(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = (String)requestParams.getString("chatThreadId");
		
		if (chatQueryHelper == null) {
			chatQueryHelper = new ChatViewQueryHelper(chatId);
		} else {
			chatQueryHelper.setChatId(chatId);
		}

		doSizeQuery(msg, Database.getDatabase(), chatQueryHelper);
	}
	
	public void getMessageErrorInfo(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String msgId = (String)requestParams.getString("messageId");
		int flags = requestParams.getInt("flags");
		
		StringBuilder where = new StringBuilder(128);
		List<Object> parameters = new ArrayList<Object>();
		if (Message.isOutgoing(flags)) {
			where.append("(role = ? OR role = ? OR role = ?)");
			parameters.add(1);
			parameters.add(2);
			parameters.add(3);
		} else {
			where.append("role = ?");
			parameters.add(0);
		}
		where.append(" AND " + Sql.whereIs(Recipient.messageRelationship, ActiveRecord.getIdAsLong(msgId)));
		
		doAssociationQueryNew(msg, Sql.all(RichMessageRecipient.class).where(where.toString(), parameters.toArray()), msgId, 0);
	}
	
	public void getAttachments(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {	
			
		JSONObject requestParams = msg.getJSONPayload();
		String messageId = (String)requestParams.getString("messageId");
		
		RichMessage message = (RichMessage)ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
		if (message == null) {
			msg.respondError("ErrorGenericInvalidParameter", "messageId is invalid");
			return;
		}

		SqlFind<ActiveRecordSlice> query = message.parts.sqlAll().
					slices(new Object[] { "location", "mimeType", "uri",
										  "displayName", "size", "status",
										  "partText"}).
					orderBy("partNumber");
		doAssociationQueryNew(msg, query, messageId, 0);		
	}
	
	public void saveAttachment(ServiceMessage msg) throws JSONException, LSException, IOException {
		JSONObject requestParams = msg.getJSONPayload();
		String uri = (String)requestParams.getString("uri");
		File from = new File(uri);
		String filename = from.getName();
		if (filename.indexOf('.') == -1) {
			filename = filename + ".jpg";
		}
		logger.warning( "SaveAttachment - filename: " + filename);
	
		if (filename == null || filename.length() == 0) {
			msg.respondError("ErrorGenericInvalidParameter", "badly formed uri - must include filename after the final \'/\'");
		}
		
		String massStoragePath = null;
		if (!(ConfigRoot.isHosted())) {
			massStoragePath = "/media/internal/Messaging/";
		} else {
			massStoragePath = "Messaging/";
		}
		File dir = new File(massStoragePath);
		if (!(dir.exists())) {
			boolean ret = dir.mkdirs();
			if (!ret) {
				msg.respondError("ErrorMessagingFileNotSaved", "could not create parent directories");
				return;
			}
		}
		String massStorageFilename = massStoragePath + filename;
		File f = new File(massStorageFilename);
		if (f.exists()) {
			massStorageFilename = massStoragePath + System.currentTimeMillis() + filename;
			f = new File(massStorageFilename);
			if (f.exists()) {
				msg.respondError("ErrorMessagingFileNotSaved", "a file by this name already exists! filename: " + massStorageFilename);
				return;
			}
		}
		
		RichMessage.copyfile(from, f);
		logger.warning( "SaveAttachment - done copying file ");
		msg.respondTrue();	
	}
	
	public void getMmsMessage(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, IOException {
		JSONObject requestParams = msg.getJSONPayload();
		String messagePath = (String)requestParams.getString("messagePath");
		File message = new File(messagePath);
		
		if (!message.exists()) {
			msg.respondError("ErrorGenericInvalidParameter", "Mms Message Path is invalid: " + messagePath);
			return;
		}
		
		StringBuilder content = new StringBuilder();
		
		BufferedReader messageIn = new BufferedReader(new FileReader(message));
		try {
			String line = null; // not declared within while loop
			while (( line = messageIn.readLine()) != null) {
				content.append(line);
				content.append(System.getProperty("line.separator"));
			}
		} finally {
			messageIn.close();
		}

		JSONObject returnVal = new JSONObject();
		returnVal.put("messageText", content.toString());
		
		msg.respond(returnVal.toString());
	}
	
	public void getChatThread(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = (String)requestParams.getString("chatThreadId");
		
		doRecordQuery(msg, ContactChatThread.class, chatId);
	}
	
	public void setReminder(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String id = (String)requestParams.optString("id", null);
		
		Person person = (Person)(Object)ActiveRecord.findById(Person.class, ActiveRecord.getIdAsLong(id));
		person.setReminder("Dude you're the man");
		person.update(new String[] {"reminder"});
		msg.respondTrue();
	}
}
