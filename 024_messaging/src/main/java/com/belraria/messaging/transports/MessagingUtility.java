/*
 * Holds shared static state and helpers behind the messaging transports. Outgoing text is routed
 * by sendFromCompose or sendFromChat into sendMessageHelper. That helper builds an IM, SMS or MMS
 * record inside a ThreadBatch, files it in the account's Outbox or Sent folder, then raises
 * database events and posts any contact reminder. Incoming-message, failure, reminder and login
 * notices reach the application layer as SimpleMessage posts through the static luna service, and
 * each post is skipped while that service is null. Buddy invitation, accept, reject and block
 * flows edit groups, chats and addresses in batches, while cached telephony and data state feed
 * retry scheduling and the choice of connection. initializePreferences or setLunaServiceThread,
 * plus setTransportCallbackThread, must run before sends that need a login or outbox processing.
 */
package com.belraria.messaging.transports;

import com.google.gdata.util.common.base.StringUtil;
import com.belraria.accounts.Account;
import com.belraria.accounts.AccountManager;
import com.belraria.accounts.AccountTypeService;
import com.belraria.accounts.ActiveRecordFolder;
import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.accounts.RichMessagingAccount;
import com.belraria.messaging.accounts.StandardMsgAccount;
import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.messaging.data.AddressChatThread;
import com.belraria.messaging.data.ChatThread;
import com.belraria.messaging.data.ContactChatThread;
import com.belraria.messaging.data.IMContact;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.messaging.data.IMMessage;
import com.belraria.messaging.data.MMSMessage;
import com.belraria.messaging.data.MessagingPrefs;
import com.belraria.messaging.data.RichMessage;
import com.belraria.messaging.data.RichMessageRecipient;
import com.belraria.messaging.data.RichMessagingFolder;
import com.belraria.messaging.data.SMSMessage;
import com.belraria.messaging.mms.MmsPrefs;
import com.belraria.messaging.services.MessagingService;
import com.belraria.messaging.services.TransportCallbackThread;
import com.belraria.messagingrouter.SmsMessageFromTil;
import com.belraria.messagingrouter.SmsMessageSegmentContainer;
import com.belraria.messagingrouter.WapMessageFromTil;
import com.belraria.messagingrouter.WapMessageSegmentContainer;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.DatabaseNotification;
import com.belraria.oasis.activerecord.Event;
import com.belraria.oasis.activerecord.PrefsRecord;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.PerfLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactSet;
import com.belraria.pim.Folder;
import com.belraria.pim.IMName;
import com.belraria.pim.Message;
import com.belraria.pim.Part;
import com.belraria.pim.Person;
import com.belraria.pim.Recipient;
import com.belraria.service.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Static helpers shared by the messaging transports: sending messages, notifying
 * the application layer, tracking telephony and data state, and managing buddy invitations.
 */
public abstract class MessagingUtility 
{
	private static final DebugLogger logger = new DebugLogger(MessagingUtility.class);
	
	/**
	 * The luna service used to send messages to the
	 * application framework or other services
	 */
	private static LunaServiceThread service = null;
	
	/**
	 * Receives login requests and outbox-processing requests. sendMessageHelper and processOutbox
	 * post to it without a null check, so it must be set whenever the luna service is set.
	 */
	private static TransportCallbackThread transportCallbackThread = null;
	
	/**
	 * Created on first use from StandardMsgAccount.getInstance by sendFromCompose, sendFromChat or
	 * createMessagingTables, and reused afterwards.
	 */
	private static StandardMsgAccount smsAccount = null;
	
	/**
	 * Lazily filled by getMessagingPrefs. setMessagingPrefs replaces it, and initializePreferences
	 * registers an observer on the prefs table.
	 */
	private static MessagingPrefs messagingPrefs = null;

    /**
     * Lazily filled by getMMSPrefs and replaced by setMMSPrefs.
     */
    private static MmsPrefs mmsPrefs = null;
    
    /**
     * Lazily filled by getCarrierPrefs and replaced by setCarrierNetPrefs.
     */
    private static ActiveCarrierNetworkPrefs carrierNetPrefs = null;
    
    /**
     * Null until the first setTelephonyState call. Readers treat null as unknown: isPhoneOff
     * answers true, while isPhoneOnAndReady and isSecurityLocked answer false.
     */
    private static TelephonyState telephonyState = null;
    
    /**
     * Null until setDataState runs, and until then the IP lookups return an empty
     * ConnectionStateInfo. Once it exists, the writer and both readers lock on this object.
     */
    private static DataState dataState = null;
    
	/**
	 * An instance of the database
	 */
	private static Database dB = Database.getDatabase();

	/**
	 * Flag to signal that a restore from backup is in progress
	 */
	private static boolean restoreInProgress = false;
	
	/**
	 * Descriptions attached to database refresh events so observers can tell why a class changed.
	 * Examples are incoming and outgoing messages, id updates after a send, and logouts from
	 * resetAllPresence.
	 */
	public static final String INCOMING_MSG = "incomingMsg";
	public static final String OUTGOING_MSG = "outgoingMsg";
	public static final String MARK_CHAT_UNREAD = "markChatUnread";
	public static final String ID_UPDATE = "idUpdate";
	public static final String LOGGED_OUT = "loggedOut";
	public static final String MSG_DELETED = "msgDeleted";
	public static final String FIXED_OLD_PERSON_ID_ON_CHAT = "fixedOldPersonIdOnChat";
	
    /**
     * Currently does nothing.
     * 
     * @param newCurrentChatID
     */
	public static void setCurrentChatID(long newCurrentChatID) 
    { 
        return;
    }
    
    /**
     * Currently returns a fixed placeholder id.
     * 
     * @return the current chat id
     */
    public static long getCurrentChatID() 
    { 
        return  12345L;
    }
    
    /**
     * Currently does nothing.
     * 
     * @param active
     */
    public static void setChatViewActive(boolean active) 
    { 
        return;
    } 
	
    /**
     * Splits the compose recipients into SMS and IM groups and sends each group. serviceNames and
     * contactMatches are read at the same index as the parsed recipients, so both need at least
     * that many entries. All SMS recipients share one message, while each IM recipient gets its
     * own message and account. A chat is returned only for a single recipient; with two or more
     * addresses the result is null even when messages were sent.
     */
    public static ContactChatThread sendFromCompose(final List<String> addressList, final List<String> serviceNames, final List<Person> contactMatches,  
    		final String messageText, final String summary, List<String> attachmentList, boolean deleteAttachmentWhenDone, String transcodeParams) throws ActiveRecordException 
    { 
    	ContactChatThread chatThreadToReturn = null;
    	List<RichMessageRecipient> smsRecips = new ArrayList<RichMessageRecipient>();
    	List<Person> smsContactMatches = new ArrayList<Person>();
    	List<RichMessageRecipient> imRecips = new ArrayList<RichMessageRecipient>();
    	List<Person> imContactMatches = new ArrayList<Person>();
    	List<String> imServiceNames = new ArrayList<String>();
    	List<IMAddress> imAddresses = new ArrayList<IMAddress>();
    	
    	PerfLogger myPerfLogger = new PerfLogger (MessagingUtility.class);
    	myPerfLogger.start ("MSU sendSMSOrIM: ");
    	
        List<RichMessageRecipient> recipients = RichMessageRecipient.parseAddresses(addressList);

    	for (int i = 0; i < recipients.size(); i++) {
    		// An empty service name counts the same as null, so that recipient goes to SMS.
    		if ((serviceNames.get(i) != null) && !(serviceNames.get(i).equals(""))) {
    			RichMessageRecipient recip = recipients.get(i);
    			imRecips.add(recip);
    			Person matchedContact = contactMatches.get(i);
    			imContactMatches.add(matchedContact);
    			String serviceName = serviceNames.get(i);
    			imServiceNames.add(serviceName);
    			IMAddress imAddress = null;
    			// The buddy lookup result, possibly null, is stored at the same index as its IM
    			// recipient so the second loop can pair them.
    			imAddress = IMAddress.findBuddy(recip.getAddressString(false), serviceName);
    			imAddresses.add(imAddress);
    		}
    		else {
	    		smsRecips.add(recipients.get(i));
	    		smsContactMatches.add(contactMatches.get(i));
    		}
    	}
    	
		myPerfLogger.milestone ("time to separate addrs into sms and im");
		
		MessagingPrefs messagingPrefs = MessagingUtility.getMessagingPrefs();
		if (smsRecips != null) {
			if (smsAccount == null) {
				smsAccount = StandardMsgAccount.getInstance();
			}

			// One call covers every SMS recipient together. It passes no existing chat and
			// transientMsgType -1, so the message is filed in the Outbox.
			chatThreadToReturn =
					MessagingUtility.sendMessageHelper(smsAccount, false, smsRecips, smsContactMatches, false, null,
							  messageText, summary, attachmentList, messagingPrefs, -1, deleteAttachmentWhenDone, transcodeParams);
		}
		
		myPerfLogger.milestone ("time to call sendMsg for smses");

		if (imRecips != null) {
			for (int j = 0; j < imRecips.size(); j++) {
				RichMessageRecipient imRecipient = imRecips.get(j);
				IMAddress imAddress = imAddresses.get(j);
				IMAccount account = null;
				boolean sendToNonBuddy = false;
					if (imAddress != null) {
	    				// A known buddy's account is found by joining accounts to group lists and
	    				// to the groups this address belongs to.
	    				account = (IMAccount) ActiveRecord.findFirst (Sql.join(Sql.join(Sql.all(Account.class), Sql.all(IMGroupList.class)), (imAddress.getIMGroupAssociation()).sqlAll()));
	    			}
	        		if (account == null) {
	        			//no matches for contact, find account by serviceName and most recent login date
	        			account = ActiveRecord.findFirst (Sql.all(IMAccount.class).where ("accountDomain = ?", imServiceNames.get(j)).orderBy("lastLoggedInDate DESC"));
	        			// The recipient was not matched to a buddy, so the message is flagged as
	        			// going to a non-buddy.
	        			sendToNonBuddy = true;
	        		}
				List<RichMessageRecipient> recipientWrapperList = new ArrayList<RichMessageRecipient>();
				recipientWrapperList.add(imRecipient);
				List<Person> contactWrapperList = new ArrayList<Person>();
				contactWrapperList.add(imContactMatches.get(j));
				ContactChatThread chat = MessagingUtility.sendMessageHelper
						(account, sendToNonBuddy, recipientWrapperList, contactWrapperList, false, null, 
						messageText, summary, attachmentList, messagingPrefs, -1, deleteAttachmentWhenDone, transcodeParams);

				// The SMS chat takes priority; an IM chat is kept only when no SMS chat was
				// returned.
				if (chatThreadToReturn == null) {
					chatThreadToReturn = chat;
				}
			}
		}
		
		myPerfLogger.milestone ("time to call sendMsg for ims");
		myPerfLogger.stop();
        if (recipients.size() != 1) {
        	return null;
        }
		return chatThreadToReturn;
	 	
    } 

    /**
     * Sends from an open chat to addresses parsed with parseAddresses(addresses, 1). The chat and
     * transientMsgType pass through unchanged, so a transient type above -1 files the message in
     * Sent instead of the Outbox. The helper's returned chat, or its null on failure, is
     * discarded.
     */
    public static void sendFromChat(RichMessagingAccount imAcct, boolean sendToNonBuddy, String addresses, boolean lookup, final ContactChatThread chatToSendFrom, 
    		final String messageText, final String summary, List<String> attachmentList, MessagingPrefs messagingPrefs, int transientMsgType, boolean deleteAttachmentWhenDone, String transcodeParams) throws ActiveRecordException 
    {
    	PerfLogger myPerfLogger = new PerfLogger (MessagingUtility.class);
    	myPerfLogger.start ("MSU sendSMSOrIM: ");

        List<RichMessageRecipient> recipients = RichMessageRecipient.parseAddresses(addresses, 1);
        
   		myPerfLogger.milestone ("time to parse addrs");

   		RichMessagingAccount acct = imAcct;
   		
   		// With no IM account the send goes through SMS or MMS on the shared account, which is
   		// created on first use.
   		if (acct == null) {
	   		if (smsAccount == null) {
	   			smsAccount = StandardMsgAccount.getInstance();
	   		}
	   		acct = smsAccount;
   		}
	   	sendMessageHelper(acct, sendToNonBuddy,
			  recipients, null, lookup, chatToSendFrom,
			  messageText, summary, attachmentList, messagingPrefs,
			  transientMsgType, deleteAttachmentWhenDone, transcodeParams);
	   
      myPerfLogger.stop();
    }

    /**
     * Builds one outgoing message from fromAccount and files it, returning the chat the message
     * was moved into. It returns null when there is no account, when the message or folder could
     * not be made, or when an ActiveRecordException was thrown. All record work runs between
     * ThreadBatch.begin and commit. An early return inside the try skips the commit, but the
     * finally block still runs ThreadBatch.end. Database events and the reminder lookup happen
     * only after the commit.
     */
    @SuppressWarnings("unchecked")
	private static ContactChatThread sendMessageHelper(RichMessagingAccount fromAccount, boolean sendToNonBuddy, List<RichMessageRecipient> recipients, List<Person> people,
    		boolean lookup, final ContactChatThread chatToSendFrom, final String messageText, final String summary, final List<String> attachmentList,
    		final MessagingPrefs messagingPrefs, int transientMsgType, boolean deleteAttachmentWhenDone, String transcodeParams) 
    {
		if(fromAccount == null)
		{
			return null;
		}

		long startTime = System.currentTimeMillis();

		ContactChatThread chatToReturn = null;
		
		try
		{
			ThreadBatch.begin();
			
			RichMessage messageToBeSent = null;
			// IM path: the message is tied to the account's domain, and a null result from
			// createNewMessage ends the send.
			if (fromAccount instanceof IMAccount) {
				messageToBeSent =
					IMMessage.createNewMessage(((IMAccount) fromAccount).getAccountDomain(), (IMAccount) fromAccount, recipients, people, lookup, messageText);
				if (messageToBeSent == null) {
					return null;
				}
				messageToBeSent.setMessageToNonBuddy(sendToNonBuddy);
				
				// A login is requested only for a normal send (transientMsgType -1) from a
				// logged-out account while the luna service exists. The message is created and
				// filed whether or not a login is requested.
				if(!fromAccount.isLoggedIn() && (MessagingUtility.service != null) && (transientMsgType == -1)) {
					// try to start the login to the account, unless the account is being removed
					if(!fromAccount.isBeingRemoved()) {
						SimpleMessage<LoginRequestJson> loginRequestMessage = 
							new SimpleMessage<LoginRequestJson>(MessagingUtility.service);
						loginRequestMessage.setCategory("/");
						loginRequestMessage.setMethod("setMyAvailabilityOnIndividualAccount");
						// Example: a saved selection of 4 is sent as 0, while a saved selection of
						// 2 is sent unchanged.
						int inTransitionToAvailability = messagingPrefs.getLastAvailabilitySelection();	
						if (inTransitionToAvailability == 4)  //if my availability is offline, then in transition to must be available
							inTransitionToAvailability = 0;
						loginRequestMessage.setPayload(new LoginRequestJson(fromAccount.getIdAsString(), 
								inTransitionToAvailability));
						// Posted to the transport callback thread, which
						// setTransportCallbackThread must have set.
						MessagingUtility.transportCallbackThread.postMessage(loginRequestMessage);
					}
					else {
						logger.warning("from account is being removed in sendMessageHelper, so don't try to log it in");
					}
				}
				
			} else if(fromAccount instanceof StandardMsgAccount) {
			
			// A null or empty attachment list gives a plain SMS. One or more entries give an MMS
			// built from summary and messageText with normal priority.
			if ((attachmentList == null) || attachmentList.size() == 0) {
					messageToBeSent =
						SMSMessage.createNewMessage(recipients, people, lookup, messageText, messagingPrefs);
			} else {
				//attachments may be deleted once sent if deleteAttachmentWhenDone is set
				messageToBeSent = MMSMessage.createNewMessage(null, recipients, people, lookup, 
						summary, messageText, RichMessage.PRIORITY_NORMAL, null, null, null);
				if (messageToBeSent != null) {
					Iterator<String> attachments = attachmentList.iterator();
					while (attachments.hasNext()) {
						String attachment = attachments.next();
						logger.finest("attachment " + attachment);
						// An entry named "<id>.mmsforward" forwards a stored message by parsing
						// its id prefix; for example, "42.mmsforward" copies every part of message
						// 42. A prefix that is not a number, or an id with no stored message, is
						// logged and skipped.
						if (attachment.endsWith(".mmsforward")) {
							logger.finest("attachming an mms forward, attach all files ");
							long id;
							try {
								id = new Long(attachment.substring(0, attachment.indexOf(".mmsforward")));
							} catch (NumberFormatException e) {
								logger.warning("can not find message to forward, invalid id : " + attachment);
								continue;
							}
							RichMessage messageToForward = ActiveRecord.findById (RichMessage.class, id);
							if (messageToForward == null) {
								logger.warning("unable to find message to forward " + id);
								continue;
							}
							// The forwarded message's summary replaces the caller's summary. When
							// several entries are forwards, the last one processed wins.
							messageToBeSent.setSummary(messageToForward.getSummary());
							List<Part> mmsParts =  messageToForward.parts.findAll();
							if (logger.isFinestLoggable) {
								logger.finest("attaching parts from forward " + mmsParts.size());
							}
							
							for (int index = 0; index < mmsParts.size(); index++) {
								Part part = mmsParts.get(index);
								// A part without a URI holds text and is rebuilt as a new
								// text/plain part that keeps its content id and location. Parts
								// with a URI are attached by reference and not marked for
								// deletion, whatever deleteAttachmentWhenDone says.
								if (null == part.getUri()) {
									if (logger.isFinestLoggable) {
										logger.finer("add msg text part " + part.getPartText());
									}
									Part textObjectPart = new Part();
									textObjectPart.setMimeType("text/plain");
									textObjectPart.setPartText(part.getPartText());
									textObjectPart.setUri (null);
									textObjectPart.setContentId(part.getContentId());
									textObjectPart.setLocation(part.getLocation());
									messageToBeSent.parts.push(textObjectPart);
								} else {
									if (logger.isFinestLoggable) {
										logger.finer("adding non text part " + part.getUri());
									}
									messageToBeSent.addAttachment(part.getUri(), true, part.getMimeType(), false, null);
								}	
							} 
						} else {
							logger.finest("non forward part " + attachment);
							// Ordinary attachments follow deleteAttachmentWhenDone and
							// transcodeParams.
							messageToBeSent.addAttachment(attachment, true, null, deleteAttachmentWhenDone, transcodeParams);
						}
					}
				}
			}
				
			// This check runs only on the SMS/MMS path. The message is still queued, and the
			// application is told the phone is off, which isPhoneOff also reports before any
			// telephony state is known.
			if(MessagingUtility.isPhoneOff()) {
				MessagingUtility.sendAirplaneModeNotification();
			}
		}

			if (messageToBeSent == null) {
				return null;
			}
			
			RichMessagingFolder folder = null;
			// transientMsgType picks the folder. The value -1 means a normal send to the Outbox,
			// and any higher value goes straight to Sent. The values 0, 2 and 4 also set the
			// matching transient flag; for example, 3 files the message in Sent with no transient
			// flag.
			if (transientMsgType > -1) {
				if (transientMsgType == 0) { 
					messageToBeSent.setTransientAvailable(true);
				} else if (transientMsgType == 2) { 
					messageToBeSent.setTransientBusy(true);
				} else if (transientMsgType == 4) { 
					messageToBeSent.setTransientOffline(true);
				}
				folder = fromAccount.loadFolder("Messaging Sent");
			}
			else {
				folder = fromAccount.loadFolder("Messaging Outbox");
			}
			
			// A missing folder returns null before the commit.
			if (folder == null)
			{
				return null;
			}
			
			// The chat is resolved or created while the message is moved. The association event
			// below is raised only when a chat was returned.
			chatToReturn = messageToBeSent.moveToFolder(folder, true, chatToSendFrom, people);
			
			// Events are raised only after this commit.
			ThreadBatch.commit();
			
			List<Event> events = new ArrayList<Event>();
 			// A class refresh tagged OUTGOING_MSG is always sent. The message-to-chat association
 			// event is added only when a chat came back.
 			Event e = Event.createClassRefreshEvent(dB, ContactChatThread.class, OUTGOING_MSG);
			events.add(e);
			if (chatToReturn != null) {
				e = Event.createRecordAssociatedEventWithDescription(dB,
						Event.Type.ASSOCIATED, RichMessage.class,
						messageToBeSent.getId(), ContactChatThread.class, chatToReturn.getId(), OUTGOING_MSG);
				events.add(e);
			}

			Database.notifyDatabaseEvents(events); 
    		if (chatToReturn != null) {
    			String chatThreadName = chatToReturn.getName();
    			// A chat named "pID" plus a person id belongs to that person; for example, "pID17"
    			// looks up person 17, and a non-empty reminder on that person is posted.
    			if ((chatThreadName != null) && chatThreadName.startsWith("pID")) {
    				String personId = chatThreadName.substring("pID".length());
    				Person person = ActiveRecord.findById (Person.class, ActiveRecord.getIdAsLong (personId));
    				if (person != null) {
    					String reminderText = person.getReminder();
    					if ( (reminderText != null) && !(reminderText.equals("")) ) {
    						postReminder(person);
    					}
    				}
    			}
     		}
		}
		catch(ActiveRecordException e)
		{
			// Any record failure is logged and returns null, and the finally block still closes
			// the batch.
			logger.warning("", e);
			return null;
		}
		finally
		{
			ThreadBatch.end();
		}
		
		// The timing is logged only on the normal path; every early return skips it.
		long endTime = System.currentTimeMillis();
		logger.info("PERFORMANCE: time to create msg and move to outbox: " + (endTime-startTime) + " ms");

		return chatToReturn;
	}
	
	/**
	 * Sets the service used for every application-layer post; while it is null those posts are
	 * skipped.
	 */
	public static void setLunaServiceThread(MessagingService service) {
		MessagingUtility.service = service;
	}
	
	/**
	 * Same as the eleven-argument form, with the dashboard notification left enabled.
	 */
	public static void newMessageReceived (
    		String firstName, String lastName, String address, String summary, 
    		String messageText, String chatThreadId, String chatThreadName, 
    		String messageId, String messageType, String serviceName) 
			throws JSONException, ActiveRecordException
    {
    	newMessageReceived(firstName, lastName, address, summary, messageText,
    			chatThreadId, chatThreadName, messageId, messageType, serviceName, false);
    }
	
	/**
	 * Handles one stored incoming message in a fixed order. First comes the power activity
	 * request, then the application notification unless noDashboardNotification is set or there is
	 * no service. Next come refresh and association events tagged INCOMING_MSG, and finally any
	 * reminder for the chat's person. messageId and chatThreadId are converted with
	 * ActiveRecord.getIdAsLong for the association event.
	 */
	public static void newMessageReceived (
    		String firstName, String lastName, String address, String summary, 
    		String messageText, String chatThreadId, String chatThreadName, 
    		String messageId, String messageType, String serviceName, boolean noDashboardNotification) 
			throws JSONException, ActiveRecordException 
    {
		notifyPowerd (messageId, messageType, serviceName);
    	
    	IncomingMessageNotification notif = new IncomingMessageNotification(firstName, 
    			lastName, address, summary, messageText,
    			chatThreadId, chatThreadName, messageId, messageType, serviceName);
    	if (!noDashboardNotification && (service != null)) {
			SimpleMessage<IncomingMessageNotification> m = new SimpleMessage<IncomingMessageNotification>();
			m.setMethod("newMessageReceived");
			m.setCategory("/");
			m.setPayload(notif);
    		service.postMessage(m);
    	}
    	
    	List<Event> events = new ArrayList<Event>();
		Event e = Event.createClassRefreshEvent(dB, ContactChatThread.class, INCOMING_MSG);
		events.add(e);
		e = Event.createRecordAssociatedEventWithDescription(dB,
				Event.Type.ASSOCIATED, RichMessage.class,
				ActiveRecord.getIdAsLong(messageId), ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId), INCOMING_MSG);
		events.add(e);
		Database.notifyDatabaseEvents(events);

		// Check for a reminder on the person this chat belongs to, and post it if there is one.
		if (chatThreadName != null && chatThreadName.startsWith("pID")) {
			String personId = chatThreadName.substring("pID".length());
			Person person = ActiveRecord.findById (Person.class, ActiveRecord.getIdAsLong (personId));
			if (person != null) {
				String reminderText = person.getReminder();
				if ( (reminderText != null) && !(reminderText.equals("")) ) {
					postReminder(person);
				}
			}
		}
    }
    
	
	/**
	 * Builds and sends the activityStart request only when the luna service is set, with the reply
	 * routed to callbackPowerd. A JSONException while building the payload is logged and nothing
	 * is sent.
	 */
	public static void notifyPowerd (String messageId, String messageType, String serviceName) {
		try {
			// The activity id is "com.belraria.messaging.<type>-<messageId>", with ".<serviceName>"
			// after the type for IM. For example, IM/AIM id 7 gives "com.belraria.messaging.IM.AIM-7".
			// The activity is requested for 5000 ms.
			StringBuilder id = new StringBuilder();
			id.append("com.belraria.messaging."); 
			id.append(messageType);
			
			// For IM messages, add the service name to the message id
			if ("IM".equals(messageType)) {
				id.append(".");
				id.append(serviceName);
			}
			
			id.append("-");
			id.append(messageId);
			
			JSONObject powerdJSON = new JSONObject();
			powerdJSON.put("id", id.toString());
			powerdJSON.put("duration_ms", 5000);
        	logger.info("Notifying powerd (activityStart) for messageId: " + messageId);
        	if (service != null) {
				service.sendMessage("luna://com.belraria.power/com/belraria/power/activityStart", powerdJSON.toString(), "/", "callbackPowerd");
        	}
		} catch (JSONException e) { 
			logger.warning("", e);
		}
	}
	
	/**
	 * Posts the person's reminder text with the name, display text and square picture location.
	 * Callers check beforehand that the reminder is non-empty, and nothing is posted while the
	 * service is null.
	 */
	public static void postReminder(Person person) {
        	ReminderJson reminderJson = new ReminderJson(person.getIdAsString(), person.getFirstName(), person.getLastName(), person.getDisplayText(), person.getPictureLocSquare(), person.getReminder());
        	if (service != null) {
     			SimpleMessage<ReminderJson> m = new SimpleMessage<ReminderJson>();
            	m.setMethod("postReminder");
            	m.setCategory("/");
            	m.setPayload(reminderJson);
    			service.postMessage(m);
     
            	logger.info("MU.postReminder called for " + "personId " + person.getIdAsString());
        	}
    }
	
    /**
     * Class 0 messages have no stored message or chat id. The power activity id therefore ends in
     * "SMS-class0SMS", and no database events are raised. The network message id and timestamp
     * travel in the notification through setClass0.
     */
    public static void newClass0MessageReceived (
    		String address, String messageText, long ntwkMsgID, long messageTimeStamp)
    {
		notifyPowerd ("class0SMS", "SMS", null);
    	
    	IncomingMessageNotification notif = new IncomingMessageNotification(null, 
    			null, address, null,messageText,
    			null, null, null, "SMS", null);
    	
    	notif.setClass0(true, ntwkMsgID, messageTimeStamp);
    	
    	if (service != null) {
			SimpleMessage<IncomingMessageNotification> m = new SimpleMessage<IncomingMessageNotification>();
			m.setMethod("newMessageReceived");
			m.setCategory("/");
			m.setPayload(notif);
    		service.postMessage(m);
    	}
    }
    
	/**
	 * Differs from newMessageReceived in several ways. Events are raised before the notification,
	 * and the association event has no description. There is no reminder lookup, and the
	 * notification cannot be suppressed. replacedId identifies the earlier message this one
	 * replaces.
	 */
	public static void newReplacementMessageReceived (
    		String firstName, String lastName, String address, String summary, 
    		String messageText, String chatThreadId, String chatThreadName, 
    		String messageId, String messageType, String serviceName, String replacedId) 
    {
		notifyPowerd (messageId, messageType, serviceName);
    	
    	List<Event> events = new ArrayList<Event>();
		Event e = Event.createClassRefreshEvent(dB, ContactChatThread.class, INCOMING_MSG);
		events.add(e);
		e = Event.createRecordAssociatedEvent(dB,
				Event.Type.ASSOCIATED, RichMessage.class,
				ActiveRecord.getIdAsLong(messageId), ContactChatThread.class,
				ActiveRecord.getIdAsLong(chatThreadId));
		events.add(e);
		Database.notifyDatabaseEvents(events);
		
    	IncomingMessageNotification notif = new IncomingMessageNotification(firstName, 
    			lastName, address, summary, messageText,
    			chatThreadId, chatThreadName, messageId, messageType, serviceName);
    	
    	notif.setReplacedId(replacedId);
    	
    	if (service != null) {
			SimpleMessage<IncomingMessageNotification> m = new SimpleMessage<IncomingMessageNotification>();
			m.setMethod("newMessageReceived");
			m.setCategory("/");
			m.setPayload(notif);
    		service.postMessage(m);
    	}
    }
    
    /**
     * Records the logout through BaseIMTransport with "1". If attemptRetries is set, it then hands
     * off to scheduleRetry with loggedOut true. Returns true only when a retry login was
     * scheduled.
     */
    public static synchronized boolean accountWasLoggedOut (IMAccount account, String connectionType, String errorCode, String errorText, boolean attemptRetries)
    throws ActiveRecordException
    {
    	logger.info("********************************** accountWasLoggedOut");
    	if (connectionType != null) {
    		logger.info("MessagingUtility.accountWasLoggedOut: account was logged out! " + "connectionType: " + connectionType);
    	}
    	else {
    		logger.info("MessagingUtility.accountWasLoggedOut: account was logged out! " + "connectionType is null");
    	}
    	
    	BaseIMTransport.updateAccountInfoOnSuccessfulLogout(account, null, "1");
    	
    	if (attemptRetries) {
    		return scheduleRetry(account, connectionType, errorCode, errorText, true);
    	}

    	return false;
    }
    
    /**
     * Schedules a delayed login through the task scheduler. A retry needs a retryable error code,
     * fewer than 3 earlier retries, a last availability that is not offline and a known IP
     * address. The delay is read from the retry schedule at the current tally, and the tally is
     * then raised and saved. Otherwise the tally is reset to 0 and false is returned. Example:
     * tally 0 uses entry 0 and stores 1, while tally 3 schedules nothing and resets to 0.
     */
    public static synchronized boolean scheduleRetry (IMAccount account, String connectionType, String errorCode, String errorText, boolean loggedOut)
    throws ActiveRecordException
    {
    	ConnectionStateInfo connectionInfo = null;
   		
    	int retryTally = account.getRetryTally();
    	logger.info("********************************** retryTally " + retryTally);
    	
    	if (LoginResult.isErrorRetryable(errorCode) && (retryTally < 3)) {
    		logger.info("********************************** we want to attempt retries!! ");
			MessagingPrefs prefs = MessagingUtility.getMessagingPrefs();
			int availability = prefs.getLastAvailabilitySelection();
			logger.info("********************************** the last availability was: " + availability);
			
			if (!BaseIMTransport.isAvailabilityOffline(availability)) {
				connectionInfo = MessagingUtility.getIPAddrToConnectTo();
				
				if (connectionInfo != null) {
					if (connectionInfo.ipAddress == null) {
						logger.info("********************************** ipAddress is null");
					}
				}	
			}
    	}
		if (connectionInfo != null && connectionInfo.ipAddress != null) {
			String username = account.getLogin();
			String domain = account.getAccountDomain();
			String password = account.getPassword();
			if (password != null) { 
				password = password.trim();
			}
			
			// The login arguments, including the trimmed password and the chosen IP address and
			// connection type, are serialized into a string nested in the scheduler payload. The
			// scheduler calls loginToAccount with them after the timeout.
			JSONObject o = new JSONObject();
			JSONObject schedulerJSON = new JSONObject();
			try
			{
				schedulerJSON.put("uri", "luna://com.belraria.messaging/loginToAccount");
				o.put("accountId", account.getIdAsString());
				o.put("username", username);
				o.put("serviceName", domain);
				o.put("password", password);
				o.put("ipAddress", connectionInfo.ipAddress);
				o.put("connectionType", connectionInfo.connectionType);
				schedulerJSON.put("arguments", o.toString());
				// The tally is raised only after the timeout is read, so the first retry uses
				// entry 0. Tallies 0 to 2 index the schedule, so it needs at least 3 entries.
				schedulerJSON.put("timeout", account.getRetryScheduleArray()[retryTally]);
				account.setRetryTally(retryTally + 1);
				account.update("retryTally");
				
				// Uses the luna service without a null check, so the service must be set before
				// any retry.
				MessagingUtility.service.sendMessage("luna://com.belraria.taskScheduler/setTimeoutTask", schedulerJSON.toString(),
						"/", "taskSchedulerCallbackLoginToAccount");
				return true;
			}
			catch (JSONException e)
			{}
		}
		else {
			// No retry is possible, so the tally is reset and the next logout starts the schedule
			// from the beginning.
			account.setRetryTally(0);
			account.update("retryTally");
		}
		// Also reached after a JSON failure, in which case the tally is left unchanged.
		return false;
    }
    
    /**
     * Posts connectionFailureOccured with the account's domain, login and id. It also carries the
     * connection type, error code and text, whether the account is logged out and whether a login
     * will be attempted. A null account is logged and ignored.
     */
    public static synchronized void reportLoginFailure(IMAccount account, String connectionType, String errorCode, String errorText, boolean loggedOut, boolean willAttemptLogin) 
    {
    	if(account == null) {
    		logger.severe("account was null");
    		return;
    	}
    	
    	ConnectionFailureNotification notif = 
    		new ConnectionFailureNotification(account.getAccountDomain(), 
    									      account.getLogin(),
    									      account.getIdAsString(),
    									      connectionType,
    									      errorCode,
    									      errorText,
    									      loggedOut,
    									      willAttemptLogin);
    	if (MessagingUtility.service != null) {
 			SimpleMessage<ConnectionFailureNotification> m = new SimpleMessage<ConnectionFailureNotification>();
 			m.setMethod("connectionFailureOccured");
 			m.setCategory("/");
 			m.setPayload(notif);
 			service.postMessage(m);
    	}
    }
    
    /**
     * Posts sendFailureOccured. Callers that pass multipleFailures true send nulls for the chat
     * and name fields, so the application gets only the flag.
     */
    public static synchronized void reportSendFailure(boolean multipleFailures, String chatId, String firstName, String lastName, String recipientValue, String type) {
    	if (multipleFailures) {
    		logger.info("multipleFailures is true");
    	}
    	else {
    		logger.info("multipleFailures is false; chatId is " + chatId);
    	}
    	
    	SendFailureNotification notif = new SendFailureNotification(multipleFailures, chatId, firstName, lastName, recipientValue, type);
    	if (service != null) {
 			SimpleMessage<SendFailureNotification> m = new SimpleMessage<SendFailureNotification>();
 			m.setMethod("sendFailureOccured");
 			m.setCategory("/");
 			m.setPayload(notif);
 			service.postMessage(m);
    	}
    }
    
    /**
     * Names the failing chat only when the message has exactly one To recipient whose address chat
     * links to exactly one contact chat. Any other count, or a lookup error, reports a generic
     * multiple failure. The address chat is looked up with no service name.
     */
    public static synchronized void reportSendMessageFailure(RichMessage m) {
    	List<Recipient> recipients = m.getToAddressList();
    	if (recipients.size() == 1) {
    		try {
        		AddressChatThread addressChat = 
        			ChatThread.findChatThread(recipients.get(0).getAddressString(false), null, null, AddressChatThread.class);
        		List<ContactChatThread> contactChatList = addressChat.getContactChats().findAll();
        		if (contactChatList.size() == 1) {
        			ContactChatThread contactChat = contactChatList.get(0);
        			MessagingUtility.reportSendFailure(false, contactChat.getIdAsString(), contactChat.getFirstName(), contactChat.getLastName(), contactChat.getChatAddress(), m.getMessageType());
        		} else {
        			MessagingUtility.reportSendFailure(true, null, null, null, null, null);
        		}
        	} catch (ActiveRecordException e) {
        		MessagingUtility.reportSendFailure(true, null, null, null, null, null);
        	} 
    	}
    	else {
    		MessagingUtility.reportSendFailure(true, null, null, null, null, null);
    	}
    	
    }
    
    /**
     * Posts the text as a sendDebugMessage call when the service is set.
     */
    public static synchronized void sendDebugMessage(String debugMessage) {
    	DebugMessageJson debugMessageJson = new DebugMessageJson(debugMessage);
    	
     	if (MessagingUtility.service != null) {
 			SimpleMessage<DebugMessageJson> m = new SimpleMessage<DebugMessageJson>();
 			m.setMethod("sendDebugMessage");
 			m.setCategory("/");
 			m.setPayload(debugMessageJson);
 			service.postMessage(m);
     	}
     }
    
    /*
    * Saves the address into the database if it doesn't exist already, creates an invitation message in a chat thread
    * placed in the invitations group and notifies the application layer
    */
    public static synchronized void newContactAddRequest (IMAccount account, IMGroupList groupList, String address) {
		// Each early return below leaves without ThreadBatch.commit, but the finally block still
		// calls ThreadBatch.end.
		ThreadBatch.begin(); //batch the following updates
		try {
			//find or create the "invitations" group
			IMGroup invitationGroup = IMGroup.findOrCreateIMGroup(" Invitations", account, true);
			if (invitationGroup == null) {
				logger.warning("couldn't findOrCreate invitation group");
				return;
			}

			//find or create Address
			IMAddress addr = IMAddress.findOrCreateIMAddress(address,
					account.getAccountDomain(), true, true);

			//already known address, nothing more to do
			if (addr.foundInDB) {
				return;
			}
			
			String myAddress = account.getLogin();
			
			//create and store invitation message
			RichMessage invitationMsg = IMMessage.createNewMessage(account.getAccountDomain(), address, null, true, account, address + " has invited " + myAddress + " to chat!", 
					System.currentTimeMillis(), false);
			
			if (invitationMsg == null) {
				logger.warning("couldn't create IM message");
				return;
			}
			
			// Both the message and, below, its chat carry the invitation flag. acceptBuddy and
			// buddyRejected later clear the chat's flag by counting messages with flag bit 524288
			// set.
			invitationMsg.setInvitation(true);
			RichMessagingFolder inbox = account.loadFolder("Messaging Inbox");
			// Filing into the Inbox finds or creates the chat for this address, and a null chat
			// ends the request.
			ContactChatThread chat = invitationMsg.moveToFolder(inbox, true, null, null);
			if (chat == null) {
				return;
			}
			
			//add the chat to the invitations group
			chat.getIMGroups().push(invitationGroup);
			
			chat.setInvitation(true);
			chat.update("flags");
			
			// Only after the commit are the four affected classes refreshed, in a single
			// notification.
			ThreadBatch.commit();
			List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
	        classList.add(ContactChatThread.class);
	        classList.add(IMAddress.class);
	        classList.add(IMGroup.class);
	        classList.add(RichMessage.class);
			Database.notifyClassRefreshEvents(classList);
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			return;
		} finally {
			ThreadBatch.end();
		}
	}
    
    /**
     * Accepts an invitation. The invitation message is marked accepted, tagged with the chosen
     * group id and moved to its account's Outbox. The buddy's address and chat then join that
     * group. Any null argument returns null. The result is the linked person's id, or "0" when the
     * contact has no person. messageId must name a stored message whose folder has an account,
     * because these lookups are not null-checked.
     */
    public static synchronized String acceptBuddy(String groupId, String chatThreadId, String address, String messageId) throws ActiveRecordException
    {
    	if(groupId == null || chatThreadId == null || address == null || messageId == null)
    		return null;
    	
    	RichMessage message = ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
    	Folder msgFolder = message.getFolder();
    	long acctId = msgFolder.account.getId();
    	
    	RichMessagingFolder outbox = ActiveRecord.findFirst(
                Sql.all(RichMessagingFolder.class)
                .where("name = ? AND " + Sql.relationshipColumnName(ActiveRecordFolder.accountRelationship) + " = ?"
                		, "Messaging Outbox", acctId ));
    	message.setInvitationGroupId(groupId);
        message.setInvitation(false);
        message.setInvitationAccepted(true);
        message.update("status", "flags", "invitationGroupId");
        message.moveToFolder(outbox, false, null, null);
    	
    	IMAccount a = (IMAccount) msgFolder.account.get();
    	// Looked up here so the chat can be removed from the invitations group below.
    	IMGroup invitationGroup = IMGroup.findOrCreateIMGroup(" Invitations", a, true);
        IMAddress addr = IMAddress.findOrCreateIMAddress(address,
                address, message.getMessageServiceName(), a.getAccountTag(), true, true);
    	IMGroup group = ActiveRecord.findById (IMGroup.class, ActiveRecord.getIdAsLong(groupId));
    	
    	ContactChatThread c = ActiveRecord.findById (ContactChatThread.class, ActiveRecord.getIdAsLong(chatThreadId));
    	
    	// The contact is found or created in the first ContactSet of the account's folder, and its
    	// person supplies the chat's name.
    	ContactSet contactSet = ActiveRecord.findFirst(a.getFolder().sqlAll(ContactSet.class));
    	Contact contact = IMAddress.findOrCreateContactFromIMAddress(addr, contactSet, false, true);
    	Person p = contact.getPerson();
    	
    	// Everything up to the commit is batched, and the class refresh afterwards covers all of
    	// it at once.
    	ThreadBatch.begin();
    	//push to the groups without notifications (so we can do all of this at once afterwards)
    	try {
    		addr.getIMGroupAssociation().push(group);
    		
    		boolean needToUpdateNameAndPic = false;
    		// Example: with person 17 and a chat named "pID9", the chat is renamed "pID17" and its
    		// names and picture are refreshed without a separate notification.
    		if (p != null && c != null && !("pID" + p.getId()).equals(c.getName())) {
    			c.setName("pID" + p.getId());
    			//update the names and picture without notifying, we'll do that in a bit
        		c.updateChatNameAndPic(null, p, false);
        		needToUpdateNameAndPic = true;
    		}
    		
    		// only add the chat thread to the group if it is not already in it
    		if (c != null && group != null && ActiveRecord.findFirst(group.getContactChatThreadsAssociation().sqlAll().where("id = ?", c.getId())) == null) {
    			group.getContactChatThreadsAssociation().push(c);
    			// The chat leaves the invitations group only when it was newly added to the chosen
    			// group.
    			c.getIMGroups().remove(invitationGroup);
    		}
    		
        	if (c != null) {
        		// Availability 4 is always stored. The update lists are chosen so that the flag is
        		// saved only when it was cleared, and name and picture fields only when they
        		// changed.
        		c.setAvailability(4);
        		
        		// Counts the chat's messages with flag bit 524288 set; the chat's invitation flag
        		// is cleared only when the count is zero.
        		int count = ActiveRecord.count(c.getMessages().sqlAll().where("(flags & 524288) != 0").slices());
        		if (count == 0) {
        			// we haven't received any invitations, remove invitation flag
        			c.setInvitation(false);

        			if (needToUpdateNameAndPic) {
        				c.update("name", "availability", "flags", "firstName", "lastName", "pictureLocation");
        			} else {
        				c.update("availability", "flags");
        			}
        		} else {
        			// ok to set availability, but we do not clear the invitation flag
        			if (needToUpdateNameAndPic) {
        				c.update("availability", "firstName", "lastName", "pictureLocation");
        			} else {
        				c.update("availability");
        			}
        		}
        	}
        	ThreadBatch.commit();
    	}
    	finally{
    		ThreadBatch.end();
    	}
        	
		// The refresh runs after the batch closes. It covers Contact as well, because a contact
		// may have been created above.
		List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
	    classList.add(ContactChatThread.class);
	    classList.add(IMAddress.class);
	    classList.add(Contact.class);
	    classList.add(IMGroup.class);
        classList.add(RichMessage.class);
		Database.notifyClassRefreshEvents(classList);
		
		if(p != null)
			return p.getIdAsString();
		else
			return "0";
    }
    
    /**
     * Queues an invisible block or unblock command on the buddy's IM account. The account comes
     * from the groups the buddy's address belongs to or, for an unknown buddy, from the IM account
     * for serviceName. The command is a JSON payload sent as an IMMessage to "command", with extra
     * details "blockBuddy", and moved to the Outbox. Returns true only when the command was
     * queued. A missing account, IM service or D-Bus address returns false, and a JSON error is
     * logged.
     */
    private static boolean blockBuddy(String buddyToBlock, String serviceName, Boolean block ) throws ActiveRecordException {
    	boolean ok = false;  // just return false if the contact to block does not have an account
    	try {
	    	IMAddress imAddress = IMAddress.findBuddy(buddyToBlock, serviceName);
	    	Account account;
	    	
	    	if (imAddress == null) {
	    		account = AccountManager.findAccountForService(serviceName, "IM");
	    	}
	    	else {
	    		account = ActiveRecord.findFirst(Sql.join(Sql.join(Sql.all(Account.class), Sql.all(IMGroupList.class)), 
	    				(imAddress.getIMGroupAssociation()).sqlAll()));
	    	}
	    	
	    	if (account != null) {
				AccountTypeService svc = AccountManager.findAccountService(account, "IM");
				if (svc != null) {
					String transportDbusAddress = svc.getDbusAddress();
					
					if (transportDbusAddress != null) {
						JSONObject payload = new JSONObject();
						payload.put("block", block);
						payload.put("username", account.getLogin());
						payload.put("serviceName", serviceName);
						payload.put("usernameToBlock", buddyToBlock);		
						// The account found must be an IMAccount for this cast to hold.
						RichMessage message = IMMessage.createNewMessage(serviceName, "command", null, false, (IMAccount) account, payload.toString(), 0L, true);
						message.setExtraDetails("blockBuddy");
						message.setInvisible(true);
						RichMessagingFolder outbox = ActiveRecord.findFirst(Sql.all(RichMessagingFolder.class)
										.where("name = ? AND " + Sql.relationshipColumnName(ActiveRecordFolder.accountRelationship) + " = ?", 
								             "Messaging Outbox", account.getId()));
						message.moveToFolder(outbox, false, null, null);
						ok = true;
					}
				}
	    	}
    	} catch (JSONException e) {
    		logger.warning("Curses! Buddy dodged a block", e);
    	}
		return ok;	
    }
    
    /**
     * Sends the block command for the chat's address and service, then deletes the chat with all
     * its messages and address chats. The private call's result is ignored and true is returned. A
     * null id is logged and also returns true. A non-null id must name an existing chat.
     */
    public static boolean blockBuddy(String chatThreadId, Boolean block) throws ActiveRecordException {
    	if (chatThreadId == null) {
			logger.warning("blockBuddy called with chatThreadId == null");
			return true;
    	}
		ContactChatThread chatThread = ActiveRecord.findById(ContactChatThread.class, ActiveRecord.getIdAsLong(chatThreadId));
		blockBuddy(chatThread.getChatAddress(), chatThread.getServiceName(), block);
		List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
 		try {
	 		List<RichMessage> messages = chatThread.getMessages().getAll();
			for (RichMessage m : messages) {
				m.delete();
			}
			List<AddressChatThread> addressChatList = chatThread.getAddressChatAssociation().findAll();
			for (AddressChatThread a : addressChatList) {
				a.delete();
			}
			chatThread.delete();
			// The class is added only after every delete succeeds, so if one throws, the finally
			// block passes an empty list.
			classList.add(ContactChatThread.class);
		} finally {
			// refresh the contact chat threads once the chat is deleted
			Database.notifyClassRefreshEvents(classList);
		}
		
		return true;
    }
    
    /**
     * Marks the invitation message rejected and no longer an invitation, saves status and flags,
     * and moves it to its account's Outbox. Returns true for any null argument, or when the chat
     * then holds exactly one message; otherwise it returns false.
     */
    public static synchronized boolean rejectBuddy(String chatThreadId, String address, String messageId) throws ActiveRecordException {
    	if(chatThreadId == null || address == null || messageId == null)
    		return true;
    	
    	RichMessage message = ActiveRecord.findById(RichMessage.class, ActiveRecord.getIdAsLong(messageId));
    	Folder msgFolder = message.getFolder();
    	long acctId = msgFolder.account.getId();
    	
    	RichMessagingFolder outbox = ActiveRecord.findFirst(
                Sql.all(RichMessagingFolder.class)
                .where("name = ? AND " + Sql.relationshipColumnName(ActiveRecordFolder.accountRelationship) + " = ?"
                		, "Messaging Outbox", acctId ));
    	
        message.setInvitation(false);
        
        message.setInvitationRejected(true);
        message.update("status", "flags");
        message.moveToFolder(outbox, false, null, null);

        ContactChatThread c = ActiveRecord.findById (ContactChatThread.class, ActiveRecord.getIdAsLong(chatThreadId));
        // Counted after the move. Only RichMessage is refreshed, not the chat.
        int chatMessageCount = c.getMessages().countAll();
        Database.notifyClassRefreshEvent(RichMessage.class);
        if (chatMessageCount == 1) {
        	return true;
        }
        return false;
    }
    
    /**
     * Has an empty body, so calls have no effect.
     */
    public static void buddyAccepted(String address, RichMessage msg) 
    {
    }
    
    /**
     * Cleans up after a rejected invitation in one batch. The buddy's invitation address and the
     * message are always deleted. If the message is the chat's only one and the chat is in no
     * non-invitation group, the chat's address chats are deleted too. Otherwise the chat leaves
     * the invitations group and loses its invitation flag once no message has flag bit 524288 set.
     */
    public static void buddyRejected(String address, RichMessage msg) throws ActiveRecordException
    {
    	try {
    		ThreadBatch.begin();
    		// A null account leaves invitationGroup null, so the group removal below is skipped.
    		IMAccount a = (IMAccount) msg.folder.get().account.get();
    	
    		IMGroup invitationGroup = null;
    		if (a != null) {
    			invitationGroup = IMGroup.findOrCreateIMGroup(" Invitations", a, true);
    		}
    		IMAddress addr = IMAddress.findBuddyForInvitation(address, msg.getMessageServiceName());
    		addr.delete();
    		ContactChatThread c = ActiveRecord.findFirst (msg.chats.sqlAll(ContactChatThread.class));

    		// Counted before msg.delete, so a count of 1 means this message is the chat's only
    		// one.
    		int chatMessageCount = c.getMessages().countAll();
    		List<IMGroup> groups = ActiveRecord.find(c.getIMGroups().sqlAll().where("isInvitationGroup = ?", false));
    		// Invitation groups are excluded, so a chat that is only in the invitations group
    		// counts as ungrouped.
    		if (chatMessageCount == 1 && groups.size() == 0) {
    			// only 1 invitation message in the chat thread, not part of other lists, delete address chats and message
    			List<AddressChatThread> addressChatList = c.getAddressChatAssociation().findAll();
    			for (AddressChatThread addressChat : addressChatList) {
    				addressChat.delete();
    			}
    			msg.delete();
    		} else {
    			// we have other messages or are part of a group, let's remove the invitation group
    			int count = ActiveRecord.count(c.getMessages().sqlAll().where("(flags & 524288) != 0").slices());
    			if (count == 0) {
    				if (invitationGroup != null) {
    					c.getIMGroups().remove(invitationGroup);
    				}
    				
    				// we haven't received any invitations, remove invitation flag
    				c.setInvitation(false);
    				c.update("flags");
    			}
    			msg.delete();
    		}  
    		ThreadBatch.commit();
    		List<Class<? extends ActiveRecordBase>> classList = new ArrayList<Class<? extends ActiveRecordBase>>();
    		classList.add(ContactChatThread.class);
    		classList.add(IMAddress.class);
    		classList.add(RichMessage.class);
    		Database.notifyClassRefreshEvents(classList);
    	} finally {
    		ThreadBatch.end();
    	}
    }
    
	/**
	 * Forces presence back to a logged-out state with bulk updates, most without database events.
	 * Contacts and persons below 6 become 6, and IM names and chats below 4 become 4. Logged-in IM
	 * accounts are marked logged out, and every IM account's availability becomes 4. The row count
	 * and elapsed time are logged. With notify, one batch of LOGGED_OUT class refreshes covers
	 * IMAccount, ContactChatThread, IMAddress and Contact.
	 */
	public static void resetAllPresence(boolean notify) throws ActiveRecordException
	{
		long start = System.currentTimeMillis();
		
		// Values follow the clause order: the set value comes first, then the where value. The
		// isLoggedIn call shows this by setting false where the flag is true.
		int count = ActiveRecord.updateWithoutDBEvents(MessagingUtility.dB, Contact.class, "imAvailability = ?", "imAvailability < ?", 6, 6); 
		count += ActiveRecord.updateWithoutDBEvents(MessagingUtility.dB, Person.class, "imAvailability = ?", "imAvailability < ?", 6, 6);

		// set all IM names to offline
		count += ActiveRecord.update(Sql.all(IMName.class).where("availability < ?", Integer.valueOf(4)), "availability = ?", Integer.valueOf(4));

		count += ActiveRecord.updateWithoutDBEvents(MessagingUtility.dB, IMAccount.class, "isLoggedIn = ?", "isLoggedIn = ?", false, true);
		count += ActiveRecord.updateWithoutDBEvents(MessagingUtility.dB, IMAccount.class, "availability = ?", "availability != ?", 4, 4);
		count += ActiveRecord.updateWithoutDBEvents(MessagingUtility.dB, ChatThread.class, "availability = ?", "availability < ?", 4, 4);
		
		logger.warning("resetAllPresence(): time to update " + count + " records: " + (System.currentTimeMillis() - start));

		
		if (notify) {
			List<Event> events = new ArrayList<Event>();
			Database dB = MessagingUtility.getDatabase();
	
			Event e = Event.createClassRefreshEvent(dB, IMAccount.class,
					MessagingUtility.LOGGED_OUT);
			events.add(e);
			e = Event.createClassRefreshEvent(dB, ContactChatThread.class,
					MessagingUtility.LOGGED_OUT);
			events.add(e);
			e = Event.createClassRefreshEvent(dB, IMAddress.class,
					MessagingUtility.LOGGED_OUT);
			events.add(e);
			e = Event.createClassRefreshEvent(dB, Contact.class,
					MessagingUtility.LOGGED_OUT);
			events.add(e);
			Database.notifyDatabaseEvents(events);
		}
	}

	/**
	 * Loads the prefs record on the first call and returns the cached one afterwards. A load
	 * failure throws and leaves the cache null, so the next call tries again.
	 */
	public static MessagingPrefs getMessagingPrefs() throws ActiveRecordException
	{
		if (messagingPrefs == null) {
			messagingPrefs = MessagingPrefs.get(MessagingPrefs.class);
		}
		return messagingPrefs;
	}
    
	/**
	 * Same lazy caching for the MMS prefs record.
	 */
	public static MmsPrefs getMMSPrefs() throws ActiveRecordException {
		logger.finer("getting MMS prefs");
        if (mmsPrefs == null) {
            mmsPrefs = PrefsRecord.get(MmsPrefs.class);
        }
        
    	return mmsPrefs;
    }
	
	/**
	 * Same lazy caching for the carrier network prefs record.
	 */
	public static ActiveCarrierNetworkPrefs getCarrierPrefs() throws ActiveRecordException {
		logger.finer("getting carrier prefs");
        if (carrierNetPrefs == null) {
            carrierNetPrefs = PrefsRecord.get(ActiveCarrierNetworkPrefs.class);
        } 
        
    	return carrierNetPrefs;
    }

	/**
	 * Stores the service and warms the three prefs caches; a failure is logged and the remaining
	 * loads are skipped. When a service is given, it is registered to receive a "/ArObservers"
	 * message whenever any of the three prefs tables changes. The method names are
	 * activeCarrierNetworkPrefsTableChanged, mmsPrefsTableChanged and messagingPrefsTableChanged.
	 */
	public static void initializePreferences (LunaServiceThread serviceThread) {
		service = serviceThread;
		try {
			getMessagingPrefs();
			getMMSPrefs();
			getCarrierPrefs();
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
		logger.finer("finished getting prefs");
		
        if (null != serviceThread) {
            SimpleMessage<DatabaseNotification> observerMessage =
                new SimpleMessage<DatabaseNotification>();
            observerMessage.setCategory("/ArObservers");
            observerMessage.setMethod("activeCarrierNetworkPrefsTableChanged");
            ActiveRecord.addClassObserver(ActiveCarrierNetworkPrefs.class, 
                    serviceThread, observerMessage);
        
            observerMessage =
                new SimpleMessage<DatabaseNotification>();
            observerMessage.setCategory("/ArObservers");
            observerMessage.setMethod("mmsPrefsTableChanged");
            ActiveRecord.addClassObserver(MmsPrefs.class, 
                    serviceThread, observerMessage);
            
            observerMessage =
                new SimpleMessage<DatabaseNotification>();
            observerMessage.setCategory("/ArObservers");
            observerMessage.setMethod("messagingPrefsTableChanged");
            ActiveRecord.addClassObserver(MessagingPrefs.class, 
                    serviceThread, observerMessage);
            logger.finer("registered as observers on Prefs");
        }
	}   

	public static void setTransportCallbackThread(TransportCallbackThread transportCallbackThread) 
	{
		MessagingUtility.transportCallbackThread = transportCallbackThread;
	}

	/**
	 * Replaces the cached data-connection state and reports what changed, capturing the previous
	 * flags before the overwrite. The result flags a connection coming back and the WAN or Wi-Fi
	 * link going down. Example: internet false then true gives connectionCameBack true, and Wi-Fi
	 * true then false gives wifiWentDown true.
	 */
	public static DataStateChangeInfo setDataState(boolean internetAvailable, 
			boolean wanConnected, String wanIP, boolean wanDormant,
			String wanNetwork, boolean wifiConnected, String wifiIP) {
		if (dataState == null) {
			dataState = new DataState();
		}
		
		boolean dataWasConnected = dataState.internetAvailable;
		boolean wanWasConnected = dataState.wanConnected;
		boolean wifiWasConnected = dataState.wifiConnected;
		String wanIPAddress = dataState.wanIPAddress;
		// In the case of the wifi IP address we only want to save it the 
		// first time because we want the old one for when we turn it off
		String wifiIPAddress = (dataState.wifiIPAddress == null)? wifiIP : dataState.wifiIPAddress;
		
		logger.info("%%%%%%%%%%%%%%%%%%%%% in setDataState - setting state FROM: " 
				+ dataState.internetAvailable + " " 
				+ dataState.wanConnected + " " 
				+ dataState.wanIPAddress + " " 
				+ dataState.wanIsDormant + " "
				+ dataState.wanNetwork + " "
				+ dataState.wifiConnected + " "
				+ dataState.wifiIPAddress);
		
		// All seven fields are written under the dataState lock, so the locked readers never see a
		// half-updated state.
		synchronized(dataState) {
			logger.info("%%%%%%%%%%%%%%%%%%%%% in setDataState - setting state to: " 
					+ internetAvailable + " " 
					+ wanConnected + " " 
					+ wanIP + " " 
					+ wanDormant + " "
					+ wanNetwork + " "
					+ wifiConnected + " "
					+ wifiIP);
			
			dataState.internetAvailable = internetAvailable;
			dataState.wanConnected = wanConnected;
			dataState.wanIPAddress = wanIP;
			dataState.wanIsDormant = wanDormant;
			dataState.wanNetwork = wanNetwork;
			dataState.wifiConnected = wifiConnected;
			dataState.wifiIPAddress = wifiIP;
		}
		
		boolean dataIsNowConnected = dataState.internetAvailable;
		boolean wanIsNowConnected = dataState.wanConnected;
		boolean wifiIsNowConnected = dataState.wifiConnected;
		
		DataStateChangeInfo toReturn = new DataStateChangeInfo();
		
		toReturn.connectionCameBack = (!dataWasConnected && dataIsNowConnected);
		toReturn.wanWentDown = (wanWasConnected && !wanIsNowConnected);
		toReturn.wifiWentDown = (wifiWasConnected && !wifiIsNowConnected);
		// This is the WAN address held before this call. On the first call it is null, because a
		// new DataState starts with none.
		toReturn.wanIPAddress = wanIPAddress;
		// Example: on the first call no Wi-Fi address is stored, so the new wifiIP is returned;
		// later calls return the address already held.
		toReturn.wifiIPAddress = wifiIPAddress;
					
		return toReturn;
	}
	
	/**
	 * Picks the address to connect from. Wi-Fi is chosen when internet is available and Wi-Fi is
	 * up; otherwise WAN is chosen when it is up and its network is not "unusable". Never returns
	 * null: an empty ConnectionStateInfo with a null ipAddress means no usable connection, which
	 * is what scheduleRetry tests. wanNetwork must be non-null whenever WAN is connected and Wi-Fi
	 * is not.
	 */
	public static ConnectionStateInfo getIPAddrToConnectTo() {
		ConnectionStateInfo info  = new ConnectionStateInfo();
		
		if (dataState == null) {
			logger.finer("%%%%%%%%%%%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning null because dataState is null");
			return info;
		}
		
		synchronized (dataState) {
			if (dataState.internetAvailable) {
				if (dataState.wifiConnected) {
					logger.finer("%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning wifi address: " + dataState.wifiIPAddress);
					info.ipAddress = dataState.wifiIPAddress;
					info.connectionType = ConnectionStateInfo.WIFI;
					return info;
				} else if (dataState.wanConnected && !dataState.wanNetwork.equals("unusable")) {
					logger.finer("%%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning wan address: " + dataState.wanIPAddress);
					info.ipAddress = dataState.wanIPAddress;
					info.connectionType = ConnectionStateInfo.WAN;
					return info;
				}
			}
		}
		
		logger.finer("%%%%%%%%%%%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning null");
		return info;
	}
	
	/**
	 * Applies the same rules to one named interface, ConnectionStateInfo.WIFI or WAN, without
	 * checking internet availability. Any other name, or a disconnected interface, gives an empty
	 * result. interfaceName must not be null.
	 */
	public static ConnectionStateInfo getIPAddressForInterface(String interfaceName) {
		ConnectionStateInfo info  = new ConnectionStateInfo();
		
		if (dataState == null) {
			logger.finer("%%%%%%%%%%%%%%%%%%%%%%%%%%%%% getIPAddressForInterface - returning null because dataState is null");
			return info;
		}
		
		synchronized (dataState) {
			if (interfaceName.equals(ConnectionStateInfo.WIFI)) {
				if (dataState.wifiConnected) {
					logger.finer("%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning wifi address: " + dataState.wifiIPAddress);
					info.ipAddress = dataState.wifiIPAddress;
					info.connectionType = ConnectionStateInfo.WIFI;
					return info;
				}
			} else if (interfaceName.equals(ConnectionStateInfo.WAN)) {
				if (dataState.wanConnected && !dataState.wanNetwork.equals("unusable")) {
					logger.finer("%%%%%%%%%%%%%%%%%%% getIPAddrToConnectTo - returning wan address: " + dataState.wanIPAddress);
					info.ipAddress = dataState.wanIPAddress;
					info.connectionType = ConnectionStateInfo.WAN;
					return info;
				}
			}
		}

		logger.finer("%%%%%%%%%%%%%%%%%%%%%%%%%%%%% getIPAddressForInterface - returning null");
		return info;
	}

	
	/**
	 * Stores all six telephony flags. Returns true only on the transition into on-and-ready. Both
	 * checks use isPhoneOnAndReady, which reads only power and networkRegistered, so a change in
	 * ready alone never returns true. Example: power going from false to true while registered
	 * returns true, and repeating the same call returns false.
	 */
	public static boolean setTelephonyState(boolean power, boolean ready, boolean securityLocked, boolean emergency, boolean networkRegistered, boolean dataRegistered) {
		if(telephonyState == null) {
			telephonyState = new TelephonyState();
		} 
		
		boolean phoneWasOnAndReady = MessagingUtility.isPhoneOnAndReady();
		
		synchronized(telephonyState) {
			telephonyState.power = power;
			telephonyState.ready = ready;
			telephonyState.securityLocked = securityLocked;
			telephonyState.emergency = emergency;
			telephonyState.networkRegistered = networkRegistered;
			telephonyState.dataRegistered = dataRegistered;
		}
		
		boolean phoneIsNowOnAndReady = MessagingUtility.isPhoneOnAndReady();
		
		if(!phoneWasOnAndReady && phoneIsNowOnAndReady) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Four-flag form; ready and emergency keep their earlier values.
	 */
	public static boolean setTelephonyState(boolean power, boolean securityLocked, boolean networkRegistered, boolean dataRegistered) {
		if(telephonyState == null) {
			telephonyState = new TelephonyState();
		} 
		
		boolean phoneWasOnAndReady = MessagingUtility.isPhoneOnAndReady();
		
		synchronized(telephonyState) {
			telephonyState.power = power;
			telephonyState.securityLocked = securityLocked;
			telephonyState.networkRegistered = networkRegistered;
			telephonyState.dataRegistered = dataRegistered;
		}
		
		boolean phoneIsNowOnAndReady = MessagingUtility.isPhoneOnAndReady();
		
		if(!phoneWasOnAndReady && phoneIsNowOnAndReady) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns the state as JSON text, or "{}" before any state has been set.
	 */
	public static String getTelephonyState() {
		if (telephonyState == null) {
			return "{}";
		}
		return telephonyState.toString();
	}
	
	/**
	 * Only power and network registration count; ready, security lock and data registration are
	 * ignored.
	 */
	public static boolean isPhoneOnAndReady() {
		if (telephonyState == null) {
			return false;
		}
		
		synchronized(telephonyState) {
			logger.finer("in IsPhoneOnAndReady: TelephonyState JSON object is currently set as: "
					+ telephonyState.toString());
			if (!telephonyState.power || !telephonyState.networkRegistered) {
				return false;
			} else {
				return true;
			}
		}
	}
	

	/**
	 * Returns false only when an IM account already exists for acctDomain and its IM service's
	 * D-Bus address matches one fixed transport address; otherwise true, including when no account
	 * exists. The found account must have an IM service, because svc is used without a null check.
	 */
	public static boolean isOkToCreateMultipleAccount(String acctDomain) 
	{
		boolean ok = true;
		Account account = AccountManager.findAccountForService(acctDomain,
				"IM");
		if (account != null) {
			AccountTypeService svc = AccountManager.findAccountService(account, "IM");

			String dbusAddress = svc.getDbusAddress();
			if (dbusAddress != null && dbusAddress.equals("com.nokia.imtransport")) {
				ok = false;
			}
		}
		return ok;
				
	}
	/**
	 * Is the phone off?
	 * 
	 * Note: this ignores security locked.
	 * 
	 * @return true if the phone is off or its state is not known yet
	 */
	public static boolean isPhoneOff() {
		if (telephonyState == null) {
			return true;
		}
		
		synchronized(telephonyState) {
			logger.finer("in isPhoneOff: TelephonyState JSON object is currently set as: "
					+ telephonyState.toString());
			return !telephonyState.power;
		}
	}
	
	/**
	 * Reports false while telephony state is unknown, unlike isPhoneOff, which reports true.
	 */
	public static boolean isSecurityLocked() {
		if (telephonyState == null)
			return false;
		
		synchronized(telephonyState) {
			logger.finer("in isSecurityLocked: TelephonyState JSON object is currently set as: "
					+ telephonyState.toString());
			return telephonyState.securityLocked;
		}
	}
	
	/**
	 * Asks the application manager to launch the phone preferences app with launchType
	 * unlockTelephony; nothing happens without the service.
	 */
	public static void launchSIMUnlockDialog() {
		if (MessagingUtility.service != null) {
			MessagingUtility.service.sendMessage("luna://com.belraria.applicationManager/launch", 
					"{\"id\": \"com.belraria.app.phoneprefs\", \"params\": {\"launchType\": \"unlockTelephony\"}}", null);
		}
	}
   
   /**
    * Compares message classes by transport kind. Two IMMessage subclasses match only if they are
    * the same class, an IM class never matches a non-IM class, and any two non-IM classes match.
    * Example: SMSMessage and MMSMessage give true, as long as neither derives from IMMessage.
    */
   public static boolean accountsAreSame(Class<? extends RichMessage> thisClass, Class<? extends RichMessage> previousClass){
   	
		if(IMMessage.class.isAssignableFrom(thisClass)){
			if (IMMessage.class.isAssignableFrom(previousClass)) {
				if(thisClass.equals(previousClass)) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} else {
			if (IMMessage.class.isAssignableFrom(previousClass)) {
				return false;
			} else {
				return true;
			}
		}
   }
   
   /**
    * Finishes a send attempt based on the recipients' error codes. If no recipient has an error,
    * the message is marked successful and moved to Sent; otherwise markMessageFailed decides what
    * happens. Either way an ID_UPDATE refresh carrying the message id is raised.
    */
   public static void doStuffAfterSend(RichMessage message, RichMessagingAccount a) {
	   boolean foundError = false;
	   boolean noServiceError = false;
	   List<Recipient> messageRecipients = message.getAddressList();
	   for(Recipient recipient : messageRecipients) {
		   RichMessageRecipient richMessageRecipient = (RichMessageRecipient) recipient;
		   if(richMessageRecipient.hasError()) {
			   foundError = true;
			   // Only the first recipient with an error is checked, and it counts as no-service
			   // only for an SMS message whose code is "noservice".
			   if ((message.getMessageType()).equals("SMS") && 
						richMessageRecipient.getErrorCode().equals("noservice")) 
						noServiceError = true;
		 	   break;  //no need to keep searching recipients                      
		   }							
	   }
	   
	   if(!foundError) {
		   //no recipients have error codes, message was sent
		   MessagingUtility.markMessageSuccessful(message, a);
	   } else {
		   //at least one recipient has an error code, mark message pending or failed
		   MessagingUtility.markMessageFailed(message, a, noServiceError, messageRecipients);
	   } 
		
	   List<Event> events = new ArrayList<Event>();
		Event e = null;

		e = Event.createClassRefreshEvent(dB, RichMessage.class, ID_UPDATE);
		e.setValue(message.getIdAsString());
		events.add(e);

		Database.notifyDatabaseEvents(events);
		logger.info("notifyClassRefreshEvents called for " + message.getIdAsString());
	   
   }
   
   /**
    * Asks the transport thread to process the account's Outbox by posting that folder's id. It is
    * skipped without the luna service, and a folder load failure is logged with nothing posted.
    * The transport callback thread must be set.
    */
   public static void processOutbox(IMAccount account) {
	   	if (MessagingUtility.service != null) {
			RichMessagingFolder folder = null;
			try {
				folder = account.loadFolder("Messaging Outbox");
			} catch (IllegalArgumentException e) {
				logger.warning("", e);
				return;
			} catch (ActiveRecordException e) {
				logger.warning("", e);
				return;
			}
			SimpleMessage<ProcessOutboxRequest> processOutboxRequestMessage = new SimpleMessage<ProcessOutboxRequest>();
			processOutboxRequestMessage.setMethod("processOutbox");
			processOutboxRequestMessage.setCategory("/");
			processOutboxRequestMessage.setPayload(new MessagingUtility.ProcessOutboxRequest(folder.getIdAsString()));
			MessagingUtility.transportCallbackThread.postMessage(processOutboxRequestMessage);
	   	}
   }
   
   /**
    * Marks the message successful, stamps it with the current time, saves it and moves it to the
    * account's Sent folder in one batch. A record failure is logged, and the batch is closed
    * without a commit.
    */
   public static void markMessageSuccessful (RichMessage m, RichMessagingAccount a) {
	   try {
			ThreadBatch.begin();
			RichMessagingFolder sent = a.loadFolder("Messaging Sent");
			m.setStatus(RichMessage.STATUS_SUCCESSFUL);
			m.setTimeStamp(new java.util.Date().getTime());
			m.save();
			m.moveToFolder(sent, false, null, null);
			logger.info("moving successful SMS to Sent");
			ThreadBatch.commit();
	   } catch (ActiveRecordException e) {
			logger.warning("markMesageSuccessful", e);
	   }
	   finally{
		   ThreadBatch.end();
	   }
	 } 
	 
	 /**
	  * Has two outcomes. Without noService, the message is marked failed, saved and moved to Sent,
	  * and a send failure is reported. That report names the chat only when exactly one To
	  * recipient has an error and its address chat links to exactly one contact chat; otherwise it
	  * is generic. With noService, the message stays where it is and each To recipient coded
	  * "noservice" is recoded "Pending". All record work runs in one batch, and failures are
	  * logged.
	  */
	 public static void markMessageFailed(RichMessage m, RichMessagingAccount a, boolean noService, List<Recipient> messageRecipients) {
		ThreadBatch.begin();
		try {
			if (!noService) {
				RichMessagingFolder sent = a.loadFolder("Messaging Sent");
				m.setStatus(RichMessage.STATUS_FAILED);
				m.save();
				m.moveToFolder(sent, false, null, null);

				if (messageRecipients == null) {
					MessagingUtility.reportSendFailure(true, null, null, null, null, null);
				}
				RichMessageRecipient failedRecipient = null;
				boolean multipleFailures = false;
					for(Recipient recipient : messageRecipients) {
						RichMessageRecipient richMessageRecipient = (RichMessageRecipient) recipient;
						// Only To recipients count, and a second failing one ends the scan as a
						// multiple failure.
						if ((richMessageRecipient.getRole() == Message.ROLE_TO) && richMessageRecipient.hasError()) {
							if (failedRecipient != null) {
								multipleFailures = true;
								break;
							}
							failedRecipient = richMessageRecipient;
						}
					}
				if (multipleFailures || failedRecipient == null) {
					MessagingUtility.reportSendFailure(true, null, null, null, null, null);
				} else {
					String serviceName = a.getAccountDomain();
					// SMS address chats are looked up without a service name, while IM chats use
					// the account's domain.
					if (a instanceof StandardMsgAccount) {
						serviceName = null;
					}

					AddressChatThread addressChat = ChatThread.findChatThread(failedRecipient.getAddressString(false), serviceName, null,
							AddressChatThread.class);
					List<ContactChatThread> contactChatList = addressChat.getContactChats().findAll();
					if (contactChatList.size() == 1) {
						ContactChatThread contactChat = contactChatList.get(0);
						MessagingUtility.reportSendFailure(false, contactChat.getIdAsString(), contactChat.getFirstName(), contactChat.getLastName(),
								contactChat.getChatAddress(), m.getMessageType());
					} else {
						MessagingUtility.reportSendFailure(true, null, null, null, null, null);
					}
				}
				logger.info("marking failed SMS, moving it to Sent");
			} else {
				// no service: mark the affected recipients as pending
				for(Recipient recipient : messageRecipients) {
					if (recipient.getRole() == Message.ROLE_TO) {
						if (((RichMessageRecipient)recipient).getErrorCode().equals("noservice")) {
							((RichMessageRecipient)recipient).setErrorCode("Pending");
							recipient.update("errorCode");
						}
					}
				}
			}
			ThreadBatch.commit();
		} catch (ActiveRecordException e) {
			logger.warning("markMessageFailed", e);
		}
		finally{
			ThreadBatch.end();
		}
	 } 
    
    /**
     * Stores or updates the buddy's contact with the given presence. It then makes sure both the
     * address and the buddy's chat are in the named group, pushing each only when a lookup by id
     * finds it missing. A push failure is logged and the rest still runs. Any other record failure
     * is logged and ends the method.
     */
    public static void createBuddyAndChatAndSetPresence
    	(IMAddress imAddress, String groupName, IMAccount account, ContactSet contactSet, int availability, String customMessage, String avatarLocation)
    {
    	try {
			Contact contact = BaseIMTransport.storeBuddy(account, contactSet, imAddress, 
					imAddress.getValue(), imAddress.getDisplayName(), availability, 
					customMessage,  avatarLocation, false, true);
			IMGroup group = IMGroup.findOrCreateIMGroup( groupName, account, false);
    		IMAddress savedIMAddress = null;
    		
    		savedIMAddress = ActiveRecord.findFirst(group.getIMAddressesAssociation().sqlAll().where("id = ?", imAddress.getId()));
    		
			// push the IMAddress onto the IMGroup if it is not already there
    		if (savedIMAddress == null) {
    			try {
    				group.getIMAddressesAssociation().push(imAddress);
    			}
				catch(ActiveRecordException e) {
					logger.warning("", e);
				}
    		}

			Person person = contact.getPerson();
			
			ContactChatThread contactChatThread = BaseIMTransport.createChatsForBuddy(imAddress, person, false);
			ContactChatThread savedContactChatThread = null;
			
			// push the chat thread onto the group if it is not already there
			if (group != null) {
				savedContactChatThread = ActiveRecord.findFirst(group.getContactChatThreadsAssociation().sqlAll().where("id = ?", contactChatThread.getId()));
				if (savedContactChatThread == null) {
					try {
						group.getContactChatThreadsAssociation().push(contactChatThread);
					}
					catch(ActiveRecordException e) {
						logger.warning("", e);
					}
				}
			}
			
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
    }
    
    
    
    
	/**
	 * Posts with no payload, so the method name alone is the notice.
	 */
	public static synchronized void sendAirplaneModeNotification() {
 		if (MessagingUtility.service != null) {
 			SimpleMessage<JSONString> m = new SimpleMessage<JSONString>();
 			m.setMethod("sendAirplaneModeNotification");
 			m.setCategory("/");
 			service.postMessage(m);
 		}	
	}
	
	/**
	 * Rewrites addresses that start with "prvs=" and contain another '=' after it. The text
	 * between the prefix and the last '=' before the '@' is kept and joined to the '@' and
	 * everything after it. Example: "prvs=x=y@z" becomes "x@z". Null, empty and other addresses
	 * come back unchanged, as do prvs forms without an '@'.
	 */
	public static String checkForBounceAddressTagValidatedAddress(String address) {
		final String bounceAddressPrefix = "prvs=";
		
		if (address == null || address.length() == 0) return address;
		if (address.startsWith(bounceAddressPrefix) && address.indexOf('=', bounceAddressPrefix.length()) != -1) {
			String parsedAddress = null;
			int atSignIndex = address.lastIndexOf('@');
			if (atSignIndex == -1) {
				logger.finest("not a valid email address, cant parse");
				return address;
			}
			int endingEquals = address.lastIndexOf('=', atSignIndex);
			parsedAddress = address.substring(bounceAddressPrefix.length(), endingEquals) + address.substring(atSignIndex);
			return parsedAddress;
		}
		return address;
	}
	
	/**
	 * This method will remove HTML from email message contents. It does not permit 
	 * ill-formed tags to remain in the output. Unbalanced tags will be escaped. 
	 * 
	 * Allowable HTML:
	 *   <br>
	 *   <i> (and </i>) 
	 *   <b> (and </b>) 
	 *   <u> (and </u>)
	 * 
	 * All other tags are removed. If the remaining angle brackets are not
	 * balanced, the whole text is HTML escaped.
	 */
	public static String stripHtml(String inText){
		if(inText == null || inText.length() == 0){ 
			return inText;
		}
		String messageText = inText;
		boolean allClean = false;
		// Each pass removes every bracketed run that is not an allowed tag, and passes repeat
		// until one removes nothing. Repetition is needed because a removal can form a new tag:
		// "<<x>b>" becomes "<b>". Example: "<a href=x>link</a><br/>" becomes "link<br/>".
		while (!allClean) {
			allClean = true; //unless a change is made to message text 
			// The class [^<] keeps a match from spanning another '<', so in "<<x>" only "<x>"
			// matches.
			Pattern pattern = Pattern.compile("\\<[^<]*?>");// Need to find all cases of < followed by any # of chars then a >, exclusive. . .
			Matcher matcher = pattern.matcher(messageText);
			StringBuffer sb = new StringBuffer();
			String g;
			while (matcher.find()) {
			     g = matcher.group();
			     if( g != null && (g.matches("\\<br\\s*/?>") || g.matches("\\</?b>")
			    		 || g.matches("\\</?i>") || g.matches("\\</?u>"))){
			    	 matcher.appendReplacement(sb, Matcher.quoteReplacement(g));
			     } else {
			    	 matcher.appendReplacement(sb, "");
			    	 allClean = false; //make a change here, set allClean to false
			     }
			}
			matcher.appendTail(sb);
			if (!allClean && messageText.equals(sb.toString())) {
				//most likely unbalanced tags resulting in not-so-tidy stripping ex: "<a > b < c >"
				messageText = ".";
				allClean = true;
				continue;
			}
			messageText = sb.toString();
		}
		// The text can be empty here when the input held only removed tags, and then there is
		// nothing left to check.
		if (messageText.length() == 0) {
			return messageText;
		}
		//after we've dropped the illformed tags, all tags remaining should be balanced. 
		//Check for braces also being balanced
		boolean done = false;
		boolean bad = false;
		// Scans backwards from the end: the first bracket met must be '>', and brackets must then
		// alternate. Example: "<b>hi</b>" passes, while "1 < 2" fails at the '<', so the whole
		// text is HTML-escaped, allowed tags included.
		boolean lastWasOpen = true;
		int i = messageText.length() - 1;
		while (!done) {
			if (messageText.charAt(i) == '<') {
				if (lastWasOpen) {
					bad = true;
					done = true;
				} else {
					lastWasOpen = true;
				}
			}
			else if (messageText.charAt(i) == '>') {
				if (!lastWasOpen) {
					bad = true;
					done = true;
				} else {
					lastWasOpen = false;
				}
			}
			if (i == 0) {
				done = true;
				continue;
			}
			i--;
		}
		if (bad) {
			messageText = StringUtil.htmlEscape(messageText);
		}
		return messageText;
	}

	
	/**
	 * Payload for postReminder. toJSONString writes the six fields under keys of the same names;
	 * on a JSON error it logs and returns the keys written so far.
	 */
	public static class ReminderJson implements JSONString {
		
		public String personId = null;
		public String firstName = null;
		public String lastName = null;
		public String pictureLocation = null;
		public String reminderText = null;
		public String displayText = null;
		
		ReminderJson (String personId, String firstName, String lastName, String displayText, String pictureLocation, String reminderText) {
			this.personId = personId;
			this.firstName = firstName;
			this.lastName = lastName;
			this.displayText = displayText;
			this.pictureLocation = pictureLocation;
			this.reminderText = reminderText;
		}

		public String toJSONString() {
			JSONObject json = new JSONObject();
			try {
				json.put("personId", personId);
				json.put("firstName", firstName);
				json.put("lastName", lastName);
				json.put("displayText", displayText);
				json.put("pictureLocation", pictureLocation);
				json.put("reminderText", reminderText);
			} catch (JSONException e) {
				logger.warning("", e);
			}
			
			return json.toString();
		}
		
	}
	
	 /**
	  * Payload for reportLoginFailure; the error code and text are written as connectionErrorCode
	  * and connectionErrorText.
	  */
	 public static class ConnectionFailureNotification implements JSONString {
	    	String serviceName = null;
	    	String username = null;
	    	String accountId = null;
	    	String connectionErrorCode = null;
	    	String connectionErrorText = null;
	    	String connectionType = null;
	    	boolean loggedOut = false;
	    	boolean willAttemptToLogin = false;
	    	
	    	ConnectionFailureNotification (String serviceName, String username, String accountId,
	    									String connectionType,
	    									String errorCode, String errorText,
	    									boolean loggedOut, boolean willAttemptToLogin) {
	    		this.serviceName = serviceName;
	    		this.username = username;
	    		this.accountId = accountId;
	    		this.connectionErrorCode = errorCode;
	    		this.connectionErrorText= errorText;
	    		this.connectionType = connectionType;
	    		this.loggedOut = loggedOut;
	    		this.willAttemptToLogin = willAttemptToLogin;
	    	}
	    	
			public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("serviceName", serviceName);
					json.put("username", username);
					json.put("accountId", accountId);
					json.put("connectionErrorCode", connectionErrorCode);
					json.put("connectionErrorText", connectionErrorText);
					json.put("connectionType", connectionType);
					json.put("loggedOut", loggedOut);
					json.put("willAttemptToLogin", willAttemptToLogin);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
		}
	    
	    /**
	     * Payload for reportSendFailure; the chat id is written under the key chatThreadId.
	     */
	    public static class SendFailureNotification implements JSONString {
	    	boolean multipleFailures = false;
	    	String chatThreadId = null;
	    	String firstName = null;
	    	String lastName = null;
	    	String recipientValue = null;
	    	String type = null;
	    	
	    	SendFailureNotification(boolean multipleFailures, String chatId, String firstName, 
	    							String lastName, String recipientValue, String type) {
	    		this.multipleFailures = multipleFailures;
	    		this.chatThreadId = chatId;
	    		this.firstName = firstName;
	    		this.lastName = lastName;
	    		this.recipientValue = recipientValue;
	    		this.type = type;
	    	}
	    	
			public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("multipleFailures", multipleFailures);
					json.put("chatThreadId", chatThreadId);
					json.put("firstName", firstName);
					json.put("lastName", lastName);
					json.put("recipientValue", recipientValue);
					json.put("type", type);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    }
	    
	    /**
	     * Payload for sendDebugMessage, with a single debugMessage key.
	     */
	    public static class DebugMessageJson implements JSONString {
	    	public String debugMessage = null;
	    	
	    	DebugMessageJson(String debugMessage) {
	    		this.debugMessage = debugMessage;
	    	}
	    	
			public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("debugMessage", debugMessage);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    }
	   
	    /**
	     * Payload for the newMessageReceived posts. The ten constructor fields and replacedId are
	     * always written. The class0, ntwkMsgID and messageTimeStamp keys appear only after
	     * setClass0(true, ...). The dBCorrupt and dBPath pair appears only when the corruption
	     * flag is set.
	     */
	    public static class IncomingMessageNotification implements JSONString {
	    	String firstName = null;
	    	String lastName = null;
	    	String address = null;
	    	String summary = null;
	    	String messageText = null;
	    	String chatThreadId = null;
	    	String chatThreadName = null;
	    	String messageId = null;
	    	String messageType = null;
	    	String serviceName = null;
	    	
	    	boolean class0 = false;
	    	boolean dBCorruptNotif = false;
	    	String dBPath = null;
	    	String replacedId = null;
	    	
	    	long ntwkMsgID = 0;
	    	long messageTimeStamp = 0;
	    	
	    	public IncomingMessageNotification(String fN, String lN, String addr, 
	        		String summary, String text,
	        		String chatId, String chatName, String messageId, 
	        		String messageType, String serviceName) 
	    	{
	    		this.firstName = fN;
	    		this.lastName = lN;
	    		this.address = addr;
	    		this.summary = summary;
	    		this.messageText = text;
	    		this.chatThreadId = chatId;
	    		this.chatThreadName = chatName;
	    		this.messageId = messageId;
	    		this.messageType = messageType;
	    		this.serviceName = serviceName;
	    	}
	    	
			public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("firstName", firstName);
					json.put("lastName", lastName);
					json.put("address", address);
					json.put("summary", summary);
					json.put("messageText", messageText);
					json.put("chatThreadId", chatThreadId);
					json.put("chatThreadName", chatThreadName);
					json.put("messageId", messageId);
					json.put("messageType", messageType);
					json.put("serviceName", serviceName);
					
					if (class0) {
						json.put("class0", class0);
						json.put("ntwkMsgID", ntwkMsgID);
						json.put("messageTimeStamp", messageTimeStamp);
					}
					
					if (dBCorruptNotif) {
						json.put("dBCorrupt", dBCorruptNotif);
						json.put("dBPath", dBPath);
					}
					
					json.put("replacedId", replacedId);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
			
			public void setClass0(boolean class0, long ntwkMsgID, long messageTimeStamp) {
				this.class0 = class0;
				this.ntwkMsgID = ntwkMsgID;
				this.messageTimeStamp = messageTimeStamp;
			}
			
			public void setReplacedId(String id) {
				this.replacedId = id;
			}

			public boolean isDBCorruptNotif() {
				return dBCorruptNotif;
			}

			public void setDBCorruptNotif(boolean corruptNotif) {
				dBCorruptNotif = corruptNotif;
			}

			public String getDBPath() {
				return dBPath;
			}

			public void setDBPath(String path) {
				dBPath = path;
			}
		}
	    
	    /**
	     * Payload of the setMyAvailabilityOnIndividualAccount request built in sendMessageHelper:
	     * the account id and the availability to log in with.
	     */
	    public static class LoginRequestJson implements JSONString {
	    	public String accountId = null;
	    	public int availability;
	    
	    	LoginRequestJson(String accountId, int availability) {
	    		this.accountId = accountId;
	    		this.availability = availability;
	    	}
	    	
			public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("accountId", accountId);
					json.put("availability", availability);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    }
	    
	    /**
	     * Wraps one message id under the messageId key.
	     */
	    public static class SendImRequestJson implements JSONString {
	    	public String messageId = null;
	    	
	    	public SendImRequestJson(String messageId) {
	    		this.messageId = messageId;
	    	}
	    	
	    	public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("messageId", messageId);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    	
	    }
	    
	    /**
	     * Carries one buddy's presence, with each of the eight fields written under its own name.
	     */
	    public static class PresenceUpdateJSON implements JSONString {
	    	public String serviceName = null;
	    	public String username = null;
	    	public String buddyUsername = null;
	    	public String displayName = null;
	    	public String avatarLocation = null;
	    	public String customMessage = null;
	    	public int availability;
	    	public String groupName = null;
	    	
	    	public PresenceUpdateJSON(String serviceName, String username, 
					  				  String buddyUsername, String displayName, 
					  				  String avatarLocation, String customMessage,
					  				  int availability, String groupName) {
	    		this.serviceName = serviceName;
	    		this.username = username;
	    		this.buddyUsername = buddyUsername;
	    		this.displayName = displayName;
	    		this.avatarLocation = avatarLocation;
	    		this.customMessage = customMessage;
	    		this.availability = availability;
	    		this.groupName = groupName;
	    	}
	    	
	    	public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("serviceName", serviceName);
					json.put("username", username);
					json.put("buddyUsername", buddyUsername);
					json.put("displayName", displayName);
					json.put("avatarLocation", avatarLocation);
					json.put("customMessage", customMessage);
					json.put("availability", availability);
					json.put("groupName", groupName);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    }
	    
	    /**
	     * Payload for processOutbox, carrying the Outbox folder id.
	     */
	    public static class ProcessOutboxRequest implements JSONString {
	    	public String folderId = null;
	    	
	    	ProcessOutboxRequest(String folderId) {
	    		this.folderId = folderId;
	    	}
	    	
	    	public String toJSONString() {
				JSONObject json = new JSONObject();
				try {
					json.put("folderId", folderId);
				} catch (JSONException e) {
					logger.warning("", e);
				}
				
				return json.toString();
			}
	    }

		/**
		 * Replaces the cached record, so later getters return it without reloading.
		 */
		public static void setCarrierNetPrefs(ActiveCarrierNetworkPrefs carNetPrefs) {
			carrierNetPrefs = carNetPrefs;			
		}
	
		/**
		 * Replaces the cached MMS prefs in the same way.
		 */
		public static void setMMSPrefs(MmsPrefs prefs) {
			mmsPrefs = prefs;
		}

		/**
		 * Replaces the cached messaging prefs in the same way.
		 */
		public static void setMessagingPrefs(MessagingPrefs msgingPrefs){
			messagingPrefs = msgingPrefs;
		}
		
		/**
		 * Forwards the payload to the accounts service's setupRelatedAccounts; the luna service
		 * must already be set.
		 */
		public static void setupRelatedAccounts(JSONObject payload) {
			service.sendMessage("luna://com.belraria.accounts/setupRelatedAccounts", payload.toString(), null);
		}

		public static Database getDatabase() 
		{
			return dB;
		}

		/**
		 * Recomputes each chat's summary fields from its newest remaining message, as found by
		 * getMostRecentMessageSql. A chat with such a message takes its priority, text and
		 * timestamp, and a chat with none gets timestamp 0. A null list is ignored.
		 */
		public static void updateChatsAfterDelete(List<ChatThread> chatsToUpdate) throws ActiveRecordException{
			if(chatsToUpdate != null) {
				for (ChatThread chat: chatsToUpdate) {
					Message message = null;
					message = 
						(Message) ActiveRecord.findFirst( 
							MessagingUtility.getMostRecentMessageSql(chat, null));
					if(message != null) {
							chat.setPriority(message.getPriority());
							chat.setSummary(message.getMessageText());
							chat.setChatTimeStamp(message.getTimeStamp());
							chat.update("priority",
							"summary", "chatTimeStamp");
					} else {
						chat.setChatTimeStamp(0L);
						chat.update("chatTimeStamp");
					}
				}
			}
		}
		
		/**
		 * Builds a query over the chat's messages that have none of the flag bits 8388608,
		 * 16777216 or 33554432 set, sorted by id descending so findFirst returns the newest. An
		 * extra where clause and its params are ANDed on; for example, "status = ?" is tested
		 * after the three flag tests.
		 */
		public static SqlFind<RichMessage> getMostRecentMessageSql(ChatThread c, String where, Object... params) throws ActiveRecordException {
			SqlFind<RichMessage> query = null; 
			if(where != null) {
				query = c.getMessages().sqlAll().where("(flags & 8388608) = 0 AND (flags & 16777216) = 0 AND (flags & 33554432) = 0 AND " + where,
						params).orderBy("id DESC");
			} else {
				query = c.getMessages().sqlAll().where("(flags & 8388608) == 0 AND (flags & 16777216) = 0 AND (flags & 33554432) = 0",
						 new Object[0]).orderBy("id DESC");
			}
			
			return query;
		}
	 
		/**
		 * Creates, saves and then deletes one record of each messaging class, writing the
		 * associations between them once. The IM group from the first findOrCreateIMGroup call is
		 * the only record left, and the SMS account is set up if missing. Any record failure is
		 * logged, and the remaining steps are skipped.
		 */
		public static synchronized void createMessagingTables() {
			logger.finest("+++++createMessagingTables");
			
			try {
				IMGroup.findOrCreateIMGroup ("\ufad7\ufad7\ufad7\ufad7", null, false);

				RichMessage sms =
					SMSMessage.createNewMessage
						("4085551234", 123L, null, false, "test message", 
								new java.util.Date().getTime(), 2, 0, "4085551234", 0, false, null);

				if (smsAccount == null) {
					smsAccount = StandardMsgAccount.getInstance();
				}
				ContactChatThread c = new ContactChatThread();
				c.setName("fake messaging contact chat thread");
				c.getMessages().push(sms);
				c.save();
				AddressChatThread a = new AddressChatThread();
				a.setName("fake messaging address chat thread");
				c.getAddressChatAssociation().push(a);
				
				a.delete();
				c.delete();
				sms.delete();
				
				IMAccount imAccount = new IMAccount();
				imAccount.name = "fake IMAccount";
				imAccount.save();
				
				IMGroupList imGroupList = new IMGroupList();
				imGroupList.setName("fake IMGroup");
				imGroupList.save();
				
				ContactSet contactSet = new ContactSet();
				contactSet.setName("fake contactSet");
				contactSet.save();
				
				IMAddress imAddress = new IMAddress();
				imAddress.setValue("fake imAddress");
				imAddress.save();
				
				IMGroup imGroup = new IMGroup();
				imGroup.setGroupName("fake IMgroup");
				imGroup.save();
				
				imGroup.getIMAddressesAssociation().push(imAddress);
				
				ContactChatThread contactChatThread = new ContactChatThread();
				contactChatThread.setName("fake contactChatThread for group association");
				imGroup.getContactChatThreadsAssociation().push(contactChatThread);
				
				Contact contact = new IMContact();
				contact.setFirstName("messaging default contact");
				contact.saveAndAutoLink();
				

				imAccount.delete();
				imGroupList.delete();
				imAddress.delete();
				imGroup.delete();
				contactChatThread.delete();
				Person person = contact.getPerson();
				person.delete();
				contact.delete();
				contactSet.delete();
				
				SmsMessageFromTil smsTilMessage = new SmsMessageFromTil();
				smsTilMessage.save();
				smsTilMessage.delete();
				
				WapMessageFromTil wapTilMessage = new WapMessageFromTil();
				wapTilMessage.save();
				wapTilMessage.delete();
				
				SmsMessageSegmentContainer smsContainer = new SmsMessageSegmentContainer();
				smsContainer.save();
				smsContainer.delete();
				
				WapMessageSegmentContainer wapContainer = new WapMessageSegmentContainer();
				wapContainer.save();
				wapContainer.delete();
				
				logger.severe("-----createMessagingTables");
			} catch (ActiveRecordException e) {
				logger.warning("", e);
			}
		}

		/**
		 * Synchronized on the class, like the setter, so the flag is read and written under one
		 * lock.
		 */
		public synchronized static boolean isRestoreInProgress()
		{
			return restoreInProgress;
		}

		public synchronized static void setRestoreInProgress(boolean restoreInProgress)
		{
			MessagingUtility.restoreInProgress = restoreInProgress;
		}
		
		/**
		 * Result of the IP lookups. Both fields stay null when there is no usable connection;
		 * otherwise connectionType is WAN or WIFI.
		 */
		public static class ConnectionStateInfo {
			public static final String WAN = "wan";
			public static final String WIFI = "wifi";
			
			public ConnectionStateInfo() {
			}
			
			public String ipAddress = null;
			public String connectionType = null;
		}
		
		/**
		 * Returned by setDataState. The addresses are those held before the update, with Wi-Fi
		 * falling back to the new address when none was held.
		 */
		public static class DataStateChangeInfo {
			public boolean wanWentDown = false;
			public boolean wifiWentDown = false;
			public String wanIPAddress = null;
			public String wifiIPAddress = null;
			
			public boolean connectionCameBack = false;
		}

		/**
		 * Last data-connection report. All fields start false or null, and setDataState writes
		 * them together under this object's lock.
		 */
		public static class DataState {
			public DataState() { }
			
			boolean internetAvailable = false;
			boolean wifiConnected = false;
			String wifiIPAddress = null;
			boolean wanConnected = false;
			String wanIPAddress = null;
			String wanNetwork = null;
			boolean wanIsDormant = false;
		}
		
		/**
		 * Last telephony report. Every flag starts false, so a new state reads as powered off and
		 * not registered.
		 */
		public static class TelephonyState {
			public TelephonyState() {
			}
			
			boolean power = false;
			boolean ready = false;
			boolean securityLocked = false;
			boolean emergency = false;
			boolean networkRegistered = false;
			boolean dataRegistered = false;
			
			@Override
			public String toString() {
				JSONObject o = new JSONObject();
		       	try {
		       		o.put("power", this.power);
		       		o.put("ready", this.ready);
		       		o.put("securityLocked", this.securityLocked);
		       		o.put("emergency", this.emergency);
		       		o.put("networkRegistered", this.networkRegistered);
		       		o.put("dataRegistered", this.dataRegistered);
		       	}
		       	catch (JSONException e) {
		       		//nothing to do here
		       	}
		       	return o.toString();
			}
		}
}
