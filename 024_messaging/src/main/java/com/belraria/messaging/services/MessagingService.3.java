package com.belraria.messaging.services;

import com.belraria.accounts.Account;
import com.belraria.accounts.AccountException;
import com.belraria.accounts.AccountType;
import com.belraria.accounts.AccountTypeService;
import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMContact;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Column;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.async.AsyncCallable;
import com.belraria.oasis.async.AsyncExecutor;
import com.belraria.pim.Contact;
import com.belraria.pim.Person;
import com.belraria.pim.Recipient;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposes the messaging service calls. Each public method reads its parameters from the request
 * payload and responds on the same ServiceMessage. getString throws JSONException when a required
 * key is missing.
 */
public class MessagingService extends LunaARService {
	/**
	 * Thread that runs the transport operations.
	 */
	public TransportCallbackThread transportThread;

	public void sendMessageFromChat(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {

		JSONObject requestParams = msg.getJSONPayload();
		String recipient = requestParams.getString("recipient");
		String messageText = requestParams.getString("messageText");
		String chatId = requestParams.getString("chatThreadId");
		String contactPointId =requestParams.optString("contactPointId");
		String serviceName =requestParams.optString("serviceName",null);

		String attachment = null;
		String summary = null;
		String transcodeJsonStr = null;

		attachment =requestParams.optString("attachment",null);
		summary =requestParams.optString("summary",null);

		boolean deleteAttachmentWhenDone = requestParams.optBoolean("deleteAttachmentWhenDone", false);
		try {
			// getJSONObject throws when transcodeParams is absent or not an object. The catch
			// swallows that, and transcodeJsonStr stays null.
			JSONObject transcodeParams = requestParams.getJSONObject("transcodeParams");

			transcodeJsonStr = transcodeParams.toString();
		} catch (JSONException e) {}

		if (deleteAttachmentWhenDone)
			logger.finest("delete this attachment when done");

		int transientMsgType = requestParams.optInt("transientMsgType", -1);

		logger.finer("serviceName " + serviceName);

		IMAccount fromAccount = null;
		boolean sendToNonBuddy = false;

		// The literal string "null" is treated like a missing serviceName. With no serviceName,
		// fromAccount stays null and sendToNonBuddy stays false.
		if(serviceName != null && !serviceName.equals("") && !"null".equals(serviceName)){
			//find the IMAccount that corresponds to the IMAddress and serviceName
			IMAddress im = null;
			//First attempt to find it by the contact point id
			if(contactPointId != null && !contactPointId.equals("") && !contactPointId.equals("null")){
				im = (IMAddress)IMAddress.findById(IMAddress.class, IMAddress.getIdAsLong(contactPointId));
				if(im == null)// if the contact point id was incorrect, go to plan b and find it using the address and domain.
					im = IMAddress.findBuddy(recipient, serviceName);
			}
			else
				im = IMAddress.findBuddy(recipient, serviceName);
			if( im != null){
				// The account is found by joining accounts, group lists and this buddy's group
				// association. If several accounts hold the buddy, the first match is used.
				fromAccount = (IMAccount)IMAccount.findFirst(Sql.join(Sql.join(Sql.all(Account.class),Sql.all(IMGroupList.class)),im.getIMGroupAssociation().sqlAll()));//find an account that actually has this buddy, there may be more than one, so just pick one
			}

			if(fromAccount == null){
				//we didn't find an actual account matching the buddy in the DB so just find an account with this IM account and we will send it to that buddy, but not as an invitation
				fromAccount = (IMAccount)IMAccount.findFirst(Sql.all(IMAccount.class).where("accountDomain = ?", serviceName).orderBy("lastLoggedInDate DESC"));
				if(fromAccount != null && fromAccount.getAccountBuddiesExistInDB() ){
					sendToNonBuddy = true;
				}
			}
			// This check comes before the chat lookup, so a missing IM account is reported even
			// when chatThreadId is also bad.
			if(fromAccount == null){
				msg.respondError("ErrorMessagingNoImAccountExists", "The IM account has not been configured by the user");
				return;
			}
		}
		else
		{
			logger.finer("no service name");
		}
		ContactChatThread chatToSendFrom = (ContactChatThread) ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatId));

		if (chatToSendFrom == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"The chatThreadId is not valid");
			return;
		}

		List<String> attachmentList = new ArrayList<String>();

		if ((attachment != null))
			attachmentList.add(attachment);

		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		MessagingUtility.sendFromChat(fromAccount,	sendToNonBuddy, recipient, false, chatToSendFrom, messageText, summary,
				attachmentList, messagingPrefs,
				transientMsgType,deleteAttachmentWhenDone, transcodeJsonStr);
		msg.respondTrue();
	}

	/**
	 * When the compose screen exits, we may want to preserve the in-progress
	 * message
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 */
	public void saveComposeAsDraft(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String recipients = requestParams
		.optString("recipientJSONArray");
		String messageText = requestParams
		.optString("messageText");
		String attachment = null;
		String summary = null;
		attachment =requestParams.optString("attachment",null);
		summary =requestParams.optString("summary",null);

		RichMessage imMessage = new RichMessage(
				"IM");
		// The "compose-draft" marker is what restoreComposeFromDraft searches for. Each save adds
		// a new message and never replaces an earlier one.
		imMessage.setExtraDetails("compose-draft");
		imMessage.setOutgoing(true);
		imMessage.setRead(true);
		imMessage.setMmsTo(recipients);
		imMessage.setMessageText(messageText);
		imMessage.setSummary(summary);

		imMessage.setMmsContentLocation(attachment);
		imMessage.save();

		msg.respondTrue();

	}

	/**
	 * Restore the message, if any, that was saved when the compose screen was
	 * exited
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 */
	@SuppressWarnings("deprecation")
	public void restoreComposeFromDraft(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException {
		SqlFind<RichMessage> sql = Sql.all(RichMessage.class).where("extraDetails = ?","compose-draft");
		// Only the first matching draft is read and then deleted, so each restore uses up one
		// saved draft.
		RichMessage imMessage = (RichMessage)ActiveRecord.findFirst(sql);
		JSONObject returnVal = new JSONObject();
		returnVal.put("returnValue", true);
		if(imMessage != null){
			String recipString = imMessage.getMmsTo();
			if (recipString != null && recipString.length() > 0){
				JSONArray recips = new JSONArray();
				returnVal.put("recipientJSONArray",recips);
			}
			returnVal.put("messageText", imMessage.getMessageText());
			String attachmentUri = imMessage.getMmsContentLocation();
			if (attachmentUri != null && attachmentUri.length() > 0) {
				File f = new File(attachmentUri);
				// The attachment is returned only if its file still exists on disk.
				if(f.exists()){
					returnVal.put("attachment", attachmentUri);
				}
			}
			returnVal.put("summary", imMessage.getSummary());
			imMessage.delete();//remove temp message
		}
		msg.respond(returnVal.toString());
	}

	@SuppressWarnings("deprecation")
	public void sendMessageFromCompose(ServiceMessage msg)throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String response = requestParams.getString("recipientJSONArray");
		String messageText = requestParams.getString("messageText");

		String attachment = null;
		String summary = null;
		String transcodeJsonStr = null;

		attachment = requestParams.optString("attachment", null);
		summary = requestParams.optString("summary", null);

		boolean deleteAttachmentWhenDone = requestParams.optBoolean("deleteAttachmentWhenDone", false);
		try {
			JSONObject transcodeParams = requestParams.getJSONObject("transcodeParams");

			transcodeJsonStr = transcodeParams.toString();
		} catch (JSONException e) {
		}

		if (deleteAttachmentWhenDone)
			logger.finest("deleteAttachmentWhenDone");

		List<String> addressList = new ArrayList<String>();
		List<String> serviceNames = new ArrayList<String>();
		List<Person> personMatches = new ArrayList<Person>();

		JSONArray recipientList = new JSONArray(response);
		for (int i = 0; i < recipientList.length(); i++) {
			JSONObject recipient = recipientList.getJSONObject(i);
			String serviceName = recipient.optString("serviceName");
			String value = recipient.getString("value");

			// Recipients are de-duplicated by value alone. The first entry's serviceName and
			// personId are the ones kept, and later duplicates are dropped.
			if (!addressList.contains(value)) {
				addressList.add(value);
				serviceNames.add(serviceName);

				String personId = recipient.optString("personId", null);

				if(personId != null && !personId.equals(""))
				personMatches.add(Person.findById(Person.class,
						ActiveRecord.getIdAsLong(personId)));
				else{
					// A null placeholder keeps personMatches index-aligned with addressList and
					// serviceNames.
					personMatches.add(null);
				}
			}
		}

		List<String> attachmentList = new ArrayList<String>();

		if ((attachment != null))
			attachmentList.add(attachment);

		ContactChatThread chat = MessagingUtility.sendFromCompose(addressList,
				serviceNames,
				personMatches,
				messageText, summary, attachmentList,deleteAttachmentWhenDone, transcodeJsonStr);

		JSONObject returnVal = new JSONObject();
		// A null chat is reported as a multiple-recipient send, with no chatThreadId in the
		// response.
		if (chat != null) {
			returnVal.put("isMultiple", false);
			returnVal.put("chatThreadId", chat.getId());

		} else {
			// you gave us multiple recipients. We don't support animating to
			// that right now.
			returnVal.put("isMultiple", true);
		}
		msg.respond(returnVal.toString());
	}

	/**
	 * Returns true if there is an IMAccount that is online. Right now this is
	 * only called from the app launch dispatcher, so it throws an exception if
	 * it doesn't work for some reason.
	 */
	public void isLoggedIn(ServiceMessage msg) throws Exception {
		SqlFind<IMAccount> sql = Sql.all(IMAccount.class).where("lastLoggedInDate > ?",0);

		if(ActiveRecord.count(sql) > 0)
			msg.respondTrue();
		else
			msg.respond("{'returnValue':true}");


	}

	/**
	 * Mark chat threads when user opens the chat thread
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 */
	public void setChatToReadAndSetDraftText(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String chatId = requestParams.getString("chatThreadId");
		String draftText = requestParams.getString("draftText");
		boolean deleteTransientMessages = requestParams.optBoolean("deleteTransientMessages", false);
		ContactChatThread chat = (ContactChatThread) ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatId));
		if (chat == null)
			return;

		chat.setRead(true);
		chat.setDraftText(draftText);
		chat.setUnreadCount(0);
		chat.setTransientAvailable(false);
		chat.setTransientBusy(false);
		chat.setTransientOffline(false);
		// The transient setters write into the flags column, so "flags" must stay in this update
		// list for them to persist.
		chat.update(new String[] { "flags", "draftText", "unreadCount" });
		List<AddressChatThread> addrChats = chat.getAddressChatAssociation()
		.findAll();
		// Each address-level thread of the chat is also marked read with a zero unread count, so
		// the two levels agree.
		for (AddressChatThread addrChat : addrChats) {
			addrChat.setRead(true);
			addrChat.setUnreadCount(0);
			addrChat.update(new String[] { "flags", "unreadCount" });
		}
		Event e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "markChatUnread");
		Database.notifyDatabaseEvent(e);// only fire the refresh event if it reads the chat

		// Transient messages are removed only on request, and only after the refresh event has
		// been fired.
		if(deleteTransientMessages){
			List<RichMessage> messages = ActiveRecord.find(chat.getMessages().sqlAll()
					.where("(flags & 8388608) != 0 OR (flags & 16777216) != 0 OR (flags & 33554432) != 0")); //get all transient messages and delete them
			for (RichMessage richMessage : messages) {
				richMessage.delete();
			}
		}

		msg.respondTrue();
	}

	/**
	 * Get list of all of the set accounts on the phone
	 *
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws ActiveRecordException
	 * @throws LSException
	 *
	 */
	public void getAccountList(ServiceMessage msg) throws JSONException, ActiveRecordException, LSException, InstantiationException, ClassNotFoundException {
		Column acctId = Column.create("Account.id", String.class).alias("accountId");
		Column enabled = Column.create("Account.enabled", boolean.class).alias("enabled");
		Column login =  Column.create("Account.username", String.class).alias("username");
		Column tag = Column.create("Account.accountTag", String.class).alias("accountTag");
		Column name = Column.create("Account.name", String.class).alias("accountDisplayName");
		Column isLoggedIn = Column.create("Account.isLoggedIn", boolean.class).alias("isLoggedIn");
		Column availability = Column.create("Account.availability", int.class).alias("availability");
		Column customMessage = Column.create("Account.customMessage", String.class).alias("customMessage");
		Column icons = Column.create("Account.accountSpecificIcons", String.class).alias("icons");
		Column domain = Column.create("AccountType.domain", String.class).alias("domain");
		Column isCrud = Column.create("AccountType.isCrudAccount", boolean.class).alias("isCrudAccount");
		Column acctTypeName = Column.create("AccountType.name", String.class).alias("name");
		// The column aliases become the keys of each returned entry. Accounts flagged
		// hiddenFromAccountsApp are left out.
		SqlFind<ActiveRecordSlice> query = Sql.join(Sql.allAs(IMAccount.class,"Account").slices(acctId,enabled,login,tag,name,icons,isLoggedIn,availability,customMessage),
				Sql.allAs(AccountType.class, "AccountType").slices(acctTypeName,domain,isCrud)).
				where("hiddenFromAccountsApp = ? ", "0");
		doListQueryNew(msg, query,0);
	}

	public void getAllAccountTypesForIM(ServiceMessage msg) throws JSONException, LSException, ActiveRecordException {

		StringBuilder serviceTypeWhere= new StringBuilder(24);
		List<String> serviceTypeWhereParams = new ArrayList<String>();

		serviceTypeWhere.append("serviceType = ?");
		serviceTypeWhereParams.add("IM");


		Column domain = Column.create("domain", String.class).alias("domain");
		Column acctTypeIcons = Column.create("icons", String.class).alias("icons");
		Column name = Column.create("name", String.class).alias("name");
		Column iconClass = Column.create("iconClass", String.class).alias("iconClass");
		SqlFind<ActiveRecordSlice> part1 = Sql.all(AccountType.class).slices(name,domain,acctTypeIcons,iconClass);
		// Only enabled, user-creatable account types offering the IM service are listed.
		part1 = part1.where("acctTypeEnabled = ? AND isUserCreatable = ?",  true, true);
		SqlFind<ActiveRecordSlice> query = Sql.join(part1,
				Sql.all(AccountTypeService.class).where(serviceTypeWhere.toString(), serviceTypeWhereParams.toArray()));

		List<ActiveRecordSlice> slices = ActiveRecord.find(query);

		//note: adding the "disabled" property to the slices here makes the returned object different than how slices is used in other APIs
		for (ActiveRecordSlice activeRecordSlice : slices) {
			// Types for which a second account may not be created are still listed, but marked
			// disabled.
			String d = activeRecordSlice.getProperty("domain").toString();
			if(!MessagingUtility.isOkToCreateMultipleAccount(d))
				activeRecordSlice.setProperty("disabled", true);
		}
		msg.respond("{\"list\":" + slices.toString() + "}");
	}

	public void getOnlineTransports(ServiceMessage msg)
	throws JSONException, ActiveRecordException, LSException,
	InstantiationException, ClassNotFoundException {
		SqlFind<ActiveRecordSlice> query = Sql.all(IMAccount.class).slices("accountDomain","username").
										where("isLoggedIn = ?",true);

		doListQueryNew(msg, query, 0); // new way of doing it with no records
														// per page
	}

	/**
	 * Register a new account on a transport.
	 */
	public void createAccountAndLogin(ServiceMessage msg) {
		// This method does not respond. The request is queued on transportThread, which handles it
		// asynchronously.
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	/**
	 * Test the fields for an account and log in.
	 * If successful, the account will be created and logged in.
	 */
	public void authenticateAccount(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	public void taskSchedulerCallbackLoginToAccount(ServiceMessage msg)
	throws JSONException {
		JSONObject requestParams = msg.getJSONPayload();
		logger.fine("taskSchedulerCallbackLoginToAccount:: " + requestParams.toString());
	}


	public void loginToAccount(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	/**
	 * Change your own availability (available, busy, offline) or your custom message (big headline message)
	 *
	 * @param msg
	 */
	public void setMyAvailabilityOnIndividualAccount(SimpleMessage<MessagingUtility.LoginRequestJson> msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}


	public void updateAccountPassword(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}


	public void removeAccount(ServiceMessage msg) {
		msg.setCategory("/");
		transportThread.postMessage(msg);
	}

	public void deleteChatThread(final ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {

		JSONObject requestParams = msg.getJSONPayload();

		String chatThreadId = requestParams.getString("chatThreadId");
		final ContactChatThread chat = (ContactChatThread) ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId));
		if (chat != null) {

			// The beingRemoved flag is persisted before the background work starts. A second
			// delete request for the same chat while the first is still running gets an immediate
			// true and does no work.
			if(chat.isBeingRemoved()) {
				msg.respondTrue();
				return;
			}

			chat.setBeingRemoved(true);
			chat.update(new String[] { "flags"});

			// The caller gets its true response at once, before the messages are gone. Deletion
			// runs in the background in batches of 50 messages.
			AsyncExecutor.execute(new AsyncCallable<Boolean>() {
				@Override
                public Boolean call() {
					int i =0;
					try {
						List<ActiveRecordSlice> slices;
						slices = ActiveRecord.find(chat.getMessages().sqlAll().slices().limit(0, 50));

						while(slices != null && slices.size() != 0){
							for (ActiveRecordSlice activeRecordSlice : slices) {
								long id = activeRecordSlice.getId();

								RichMessage m = (RichMessage) ActiveRecord.findById(RichMessage.class, id);
								// A message that belongs only to this chat is deleted. A message
								// shared with other chats is only unlinked from this one, so those
								// chats keep it.
								if(ActiveRecord.count(m.chats.sqlAll(ContactChatThread.class)) == 1) {
									m.setTransientAvailable(true);
									m.delete();	
								}
								else
									m.chats.remove(chat);//if the message is in more than one chat, disconnect it instead of deleting it.
							}

							// If we hit the default number, there is probably more to do.
							slices = (slices.size() == 50) ? ActiveRecord.find(chat.getMessages().sqlAll().slices().limit(0, 50)) : null;
						}

						// Resetting the timestamp to 0 and clearing the draft leaves the emptied
						// thread in its initial state.
						chat.setChatTimeStamp(0l);
						chat.setDraftText("");
						chat.update(new String[]{"chatTimeStamp","draftText"});
					} catch (Exception e){
						logger.warning("Exception thrown deleting messages in chat ", e);
					}

					// The flag is cleared even when message deletion threw above, so the chat is
					// never left marked as being removed. The flags update is tried up to 3 times,
					// with 100 ms between tries; after the third failure it is only logged.
					chat.setBeingRemoved(false);
					for (; i < 3; i++) {
						try {
							chat.update(new String[] { "flags"});
							break;
						} catch (ActiveRecordException e) {
							logger.warning("Exception thrown switching flags back");

							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {

							}
						}
					}
					Database.notifyClassRefreshEvent(ContactChatThread.class);

					return true;
				}


			},"MessagingService deleteChatThread");

			msg.respondTrue();

		} else{
			msg.respondError("ErrorGenericInvalidParameter",
			"chatThreadId is invalid");
			logger.warning("chatThreadId " + chatThreadId + " was not found in the DB to delete in deleteChatThread(...)");
		}

	}

	public void deleteMessage(ServiceMessage msg) throws JSONException,
	LSException, ActiveRecordException {
		JSONObject requestParams = msg.getJSONPayload();
		List<Event> events = new ArrayList<Event>();
		String messageId = requestParams.getString("messageId");
		RichMessage message = (RichMessage) RichMessage.findById(
				RichMessage.class, ActiveRecord.getIdAsLong(messageId));
		if (message == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"messageId is invalid");
			logger.warning("deleteMessage called with invalid id " + messageId);
			return;
		}
		message.delete();

		Event e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), RichMessage.class, "msgDeleted");
		events.add(e);
		e = Event.createClassRefreshEvent(MessagingUtility.getDatabase(), ContactChatThread.class, "msgDeleted");
		events.add(e);
		// Refresh events for both messages and chat threads are sent in one batch, so listeners of
		// either class update.
		Database.notifyDatabaseEvents(events);
		msg.respondTrue();
	}



	public void getOwnPhoneNumber(ServiceMessage msg)
	throws LSException, ActiveRecordException {
		ActiveCarrierNetworkPrefs carPrefs = MessagingUtility
		.getCarrierPrefs();
		String phoneNumber = carPrefs.getPhoneNumber();
		// When the carrier prefs hold no number, the fixed label "SMS Account" is returned in its
		// place.
		if (phoneNumber == null || phoneNumber.length() == 0)
			phoneNumber = "SMS Account";
		msg
		.respond("{\""
				+ "phoneNumber"
				+ "\":\""
				+ phoneNumber + "\"}");
	}

	/**
	 * @param msg
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws AccountException
	 * @deprecated - now this is done directly on the IM accounts object - use
	 *             the call to set availability instead
	 */
	@Deprecated
	public void setAccountState(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String accountId = requestParams
		.getString("accountId");
		boolean enabled = requestParams
		.getBoolean("enabled");
		IMAccount account = (IMAccount) IMAccount.findById(IMAccount.class,
				ActiveRecord.getIdAsLong(accountId));
		if (account == null) {
			msg.respondError("ErrorGenericInvalidParameter",
			"accountId is not valid");
			return;
		}
		// The account is saved only when the enabled state actually changes.
		if (enabled != account.isEnabled()) {
			account.setEnabled(enabled);
			account.save();
		}
		msg.respondTrue();
	}

	/**
	 * Get a list of all of the contact points for a given person
	 *
	 * @param msg
	 * @throws JSONException
	 * @throws ActiveRecordException
	 * @throws LSException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws AccountException
	 * @deprecated - not used by any clients
	 */
	@Deprecated
	public void getContactPoints(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException, InstantiationException,
	IllegalAccessException, AccountException {
		JSONObject requestParams = msg.getJSONPayload();
		String personId = requestParams
		.getString("personId");
		Person person = (Person) Person.findById(Person.class,
				ActiveRecord.getIdAsLong(personId));
		if (person == null)
			msg.respondError("ErrorGenericInvalidParameter",
			"personId is not valid");
		ActiveRecord
		.find(Sql.all(IMContact.class).where(
				Sql.whereIs(Contact.personRelationship, ActiveRecord.getIdAsLong(personId))));
		return;
	}

	public void observeIMAddress(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String address = requestParams.getString("address");
		String serviceName = requestParams.getString("serviceName");

		// Only addresses already on a buddy list can be observed.
		IMAddress a = IMAddress.findBuddy(address, serviceName);
		if (a != null)
			doRecordQuery(msg, IMAddress.class, a.getIdAsString());
		else {
			msg.respondError("ErrorMessagingNoBuddyExists", "This user is not on your buddy list");
			return;
		}
	}

	public void getInvitationsFromChat(ServiceMessage msg) throws JSONException,
	ActiveRecordException, LSException {
		JSONObject requestParams = msg.getJSONPayload();
		String chatThreadId = requestParams.getString("chatThreadId");

		ContactChatThread c = (ContactChatThread) ContactChatThread
		.findById(ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId));
		// Flagged messages of the chat are joined with their role-0 recipients, and only the
		// address column is returned.
		SqlFind<ActiveRecordSlice> query = Sql.join(c.getMessages().sqlAll().where("(flags & 524288) != 0").slices(), Sql.all(Recipient.class).where("role = ?", 0).slices("address"));
		doListQueryNew(msg,query,0);

		return;
	}

	@Deprecated
	public void getGroupsForInvitation(ServiceMessage msg) throws ActiveRecordException,
	JSONException, LSException {

		// Only the group named "Buddies" is returned.
		SqlFind<ActiveRecordSlice> query = Sql.all(IMGroup.class)
		.where("groupName = ?", "Buddies").slices("groupName");
		doListQueryNew(msg, query, 0);
	}
}
