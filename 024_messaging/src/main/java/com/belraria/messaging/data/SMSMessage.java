package com.belraria.messaging.data;

import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.oasis.activerecord.SqlFind;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Message;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * Factory and database helpers for SMS messages stored as RichMessage rows with SMSRecipient
 * address entries. Role 1 is used for outgoing recipients and role 0 for the sender of an incoming
 * message.
 */
public abstract class SMSMessage {

	protected static final DebugLogger logger = DebugLogger.getLogger(SMSMessage.class.getName());


	/**
	 * Create an RichMessage object with specified parameters. HTML is stripped from the text of
	 * incoming messages.
	 * 
	 * @param address String recipient phone number on an outgoing message or the senders number on an incoming message.
	 * @param networkMsgId long Carrier specific ID.
	 * @param person Person or null. If not null, used to populate matching SMSRecipent.
	 * @param lookupContacts boolean if true and no person is given, look the address up in the contacts. 
	 * @param msgText String text of the message
	 * @param incomingTimeStamp Time the message was received from the network. Ignored for outgoing messages. 
	 * @param smsClass int SMS class
	 * @param smsType int SMS type
	 * @param callback String callback number from mobile terminated message
	 * @param priority int message priority
	 * @param isOutgoing True if message is OutGoing, false if incoming
	 * @param messagePreferences Pointer to MessagingPrefs, controls if deliver notification should be enabled on sent messages. 
	 * @return RichMessage with requested parameters, or null on error.
	 */
	public static RichMessage createNewMessage(String address, long networkMsgId, Person person, boolean lookupContacts,
			String msgText, long incomingTimeStamp, int smsClass, int smsType, String callback, int priority,
			boolean isOutgoing, MessagingPrefs messagePreferences) {
		// Any ActiveRecordException from a setter or contact lookup discards the partly built
		// message, so callers must handle a null result.
		RichMessage sms = null;
		try {
			Date currentDate = new Date();
			sms = new RichMessage("SMS");
			sms.setOutgoing(isOutgoing);
			sms.setSmsClass(smsClass);
			sms.setSmsType(smsType);
			sms.setPriority(priority);

			if (!isOutgoing) {
				sms.setFromAddress(address);
				// Only incoming text is stripped of HTML; outgoing text is stored exactly as
				// given.
				msgText = MessagingUtility.stripHtml(msgText);
				
			} 

			sms.setMessageText(msgText);

			// use device time for outgoing messages

			if (isOutgoing) {
				// Outgoing messages are stamped with device time and marked read, since the user
				// wrote them.
				sms.setTimeStamp(currentDate.getTime());
				sms.setRead(true);
			} else {
				sms.setTimeStamp(incomingTimeStamp);
			}

			// The device time stamp is always the creation time, even for incoming messages whose
			// main time stamp comes from the network.
			sms.setDeviceTimeStamp(currentDate.getTime());
			if (callback != null && callback.length() > 0) {
				// A callback equal to the sender's valid number is dropped so that the same number
				// is not stored twice. If the address is not a valid phone number, any non-empty
				// callback is kept.
				if (PhoneNumber.isValid(address)) {
					if ( !PhoneNumber.numbersAreEqual(callback, address) )
						sms.setCallbackNumber(callback);
				} else {
					sms.setCallbackNumber(callback);
				}
			} 

			if (isOutgoing) {
				SMSRecipient rec = new SMSRecipient();
				rec.setRole(Message.ROLE_TO);
				rec.setAddress(address);
				if (person != null) {
					rec.setFirstName(person.getFirstName());
					rec.setLastName(person.getLastName());
					rec.setPictureLocation(person.getPictureLoc());
					rec.setPersonMatch(person);
				} else if (lookupContacts && address != null && address.length() > 0){
					rec.lookupInContacts();
				}
				// Set delivery time stamp to zero if a delivery confirmation has been requested
				if (messagePreferences != null && messagePreferences.getIsDeliveryReportRequested())
				{
					// Set delivery time stamp to zero to indicate a message has been sent
					// A time stamp greater than 0 means that a delivery report has been received.
					rec.setDeliveryTimeStamp(SMSRecipient.receiptPending);
				}
				// The network ID links this recipient to later delivery receipts; see
				// setDeliveryReciptForSMSMessages.
				rec.setNetworkMsgID(networkMsgId);
				sms.addAddress(rec);
			} else {
				SMSRecipient frec = new SMSRecipient();
				frec.setRole(Message.ROLE_FROM);
				frec.setAddress(address);
				if (person != null) {
					frec.setFirstName(person.getFirstName());
					frec.setLastName(person.getLastName());
					frec.setPictureLocation(person.getPictureLoc());
					frec.setPersonMatch(person);
				} else if (lookupContacts && address != null && address.length() > 0){
					frec.lookupInContacts();
				} 
				frec.setNetworkMsgID(networkMsgId);
				sms.addAddress(frec);
			}
		} catch (ActiveRecordException arex) {
			logger.log(Level.FINE, "", arex);
			sms = null;
		} 

		return sms;
	}
	
	/**
	 * 
	 * @param address String recipient phone number on an outgoing message or the senders number on an incoming message.
	 * @param networkMsgId long Carrier specific ID.
	 * @param person Person or null. If not null, used to populate matching SMSRecipent.
	 * @param lookupContacts boolean if true and no person is given, look the address up in the contacts. 
	 * @param msgText String text of the message
	 * @param incomingTimeStamp Time the message was received from the network, also used as the device time stamp. 
	 * @param smsClass int SMS class
	 * @param smsType int SMS type
	 * @param callback String callback number from mobile terminated message
	 * @param priority int message priority
	 * @param isOutgoing True if message is OutGoing, false if incoming
	 * @param messagePreferences Pointer to MessagingPrefs, controls if deliver notification should be enabled on sent messages.
	 * @param ODDMessageServicename String message service name, set on the message if not null
	 * @return RichMessage with requested parameters, or null on error.
	 */
	public static RichMessage createNewMessageForODD(String address, long networkMsgId, Person person, boolean lookupContacts,
			String msgText, long incomingTimeStamp, int smsClass, int smsType, String callback, int priority,
			boolean isOutgoing, MessagingPrefs messagePreferences, String ODDMessageServicename) {
		RichMessage sms = null;
		try {
			Date currentDate = new Date();
			sms = new RichMessage("SMS");
			// Unlike createNewMessage, this variant does not strip HTML from incoming text, and
			// the service name is applied only when it is given.
			if(null != ODDMessageServicename){
			  sms.setMessageServiceName(ODDMessageServicename);
			}
			sms.setOutgoing(isOutgoing);
			sms.setSmsClass(smsClass);
			sms.setSmsType(smsType);
			sms.setPriority(priority);

			sms.setMessageText(msgText);

			// device time for outgoing messages, network time for incoming messages

			if(isOutgoing){
				sms.setTimeStamp(currentDate.getTime());
				sms.setRead(true);
			} else {
				sms.setTimeStamp(incomingTimeStamp);
			}

			// Here the device time stamp is the passed-in incomingTimeStamp for both directions,
			// not the current device time.
			sms.setDeviceTimeStamp(incomingTimeStamp);
			if (callback != null && callback.length() > 0) {
				if (PhoneNumber.isValid(address)) {
					if ( !PhoneNumber.numbersAreEqual(callback, address) )
						sms.setCallbackNumber(callback);
				} else {
					sms.setCallbackNumber(callback);
				}
			}

			if(isOutgoing){
				SMSRecipient rec = new SMSRecipient();
				rec.setRole(Message.ROLE_TO);
				rec.setAddress(address);
				if (person != null) {
					rec.setFirstName(person.getFirstName());
					rec.setLastName(person.getLastName());
					rec.setPictureLocation(person.getPictureLoc());
					rec.setPersonMatch(person);
				} else if (lookupContacts && address != null && address.length() > 0) {
					rec.lookupInContacts();
				}
				// Set delivery time stamp to zero if a delivery confirmation has been requested
				if (messagePreferences != null && messagePreferences.getIsDeliveryReportRequested())
				{
					// Set delivery time stamp to zero to indicate a message has been sent
					// A time stamp greater than 0 means that a delivery report has been received.
					rec.setDeliveryTimeStamp(SMSRecipient.receiptPending);
				}
				rec.setNetworkMsgID(networkMsgId);
				sms.addAddress(rec);
			} else {
				SMSRecipient frec = new SMSRecipient();
				frec.setRole(Message.ROLE_FROM);
				frec.setAddress(address);
				if (person != null) {
					frec.setFirstName(person.getFirstName());
					frec.setLastName(person.getLastName());
					frec.setPictureLocation(person.getPictureLoc());
					frec.setPersonMatch(person);
				} else if (lookupContacts && address != null && address.length() > 0) {
					frec.lookupInContacts(); 
				}

				frec.setNetworkMsgID(networkMsgId);
				sms.addAddress(frec);
			}

		} catch (ActiveRecordException arex) {
			logger.log(Level.FINE, "", arex);
			sms = null;
		}


		return sms;
	}
	
	/**
	 * Create an outgoing SMS RichMessage addressed to several recipients.
	 * 
	 * @param recips List<RichMessageRecipient> List of recipients, the first one becomes the main recipient.
	 * @param people List of Person objects, people may be null if no Contacts entry exists. Order must match that of recips
	 * @param lookupContacts boolean if true, recipients without a matching person are looked up in the contacts.  
	 * @param msgText String Message to be sent.
	 * @param messagePreferences Pointer to MessagingPrefs, controls if deliver notification should be enabled on sent messages. 
	 * @return RichMessage with requested parameters, or null if there are no recipients.
	 */
	public static RichMessage createNewMessage(List<RichMessageRecipient> recips, List<Person> people, boolean lookupContacts,	String msgText,
			MessagingPrefs messagePreferences) {
		// A null or empty list yields null before anything is built.
		if (recips == null || recips.isEmpty())
			return null;

		RichMessageRecipient firstRecip = recips.get(0);
		Person firstPerson = null;
		if (people != null && people.size() > 0)
			firstPerson = people.get(0);

		// The first recipient goes through the single-address factory with zero network ID, time
		// stamps, class, type and priority. If that factory returns null, null is returned here
		// as well.
		RichMessage msg = createNewMessage(firstRecip.getAddressString(false), 0, firstPerson, lookupContacts, msgText, 0,
				0, 0, null, 0, true, messagePreferences);
		if (msg == null)
			return null;
		int nSizeRecips = recips.size();
		int nSizeContacts = 0, i = 0;
		if (people != null)
			nSizeContacts = people.size();

		// Index i pairs recips with people, so the two lists must keep the same order. A shorter
		// people list leaves the remaining recipients to the contact lookup.
		for (i = 1; i < nSizeRecips; i++) {
			try {
				RichMessageRecipient theNextRecip = recips.get(i);
				SMSRecipient recip = new SMSRecipient();
				// Unlike the first recipient, these keep the role of the source recipient. The
				// delivery time stamp is set to pending only for role 1.
				recip.setRole(theNextRecip.getRole());
				// Set delivery time stamp to zero if a delivery confirmation has been requested
				if ( (theNextRecip.getRole() == Message.ROLE_TO ) 
						&& messagePreferences != null && messagePreferences.getIsDeliveryReportRequested())
					recip.setDeliveryTimeStamp(SMSRecipient.receiptPending);
				String sAddress = theNextRecip.getAddressString(false);
				recip.setAddress(sAddress);
				// A null Person within range of the people list does not fall back to the contact
				// lookup.
				if (i < nSizeContacts) {
					Person pers = people.get(i);
					if (pers != null) {
						recip.setFirstName(pers.getFirstName());
						recip.setLastName(pers.getLastName());
						recip.setPictureLocation(pers.getPictureLoc());
						recip.setPersonMatch(pers);
					}
				} else if (lookupContacts) {
					recip.lookupInContacts();
				}
				msg.addAddress(recip);
			} catch (ActiveRecordException arex) {
				logger.log(Level.FINE, "", arex);
			}
		}

		return msg;
	}

	/**
	 * Updates an existing SMS message database table entry with delivery receipt date. 
	 * 
	 * @param timeStamp long Delivery receipt time stamp.
	 * @param networkMsgID long Carrier specific ID for this message. A value of zero is ignored. 
	 * @throws ActiveRecordException
	 */
	public static void setDeliveryReciptForSMSMessages(long timeStamp, long networkMsgID) throws ActiveRecordException		
	{
		List<SMSRecipient> list = null;
		
		// Zero means no carrier ID was recorded, so it cannot be matched to a message.
		if(networkMsgID == 0)
			return;

		// Only recipients still waiting for a receipt (delivery time stamp 0) are matched.
		// Recipients at -1 never asked for a report, and those above 0 already have one.
		list = ActiveRecord
			.find(Sql
				.all(SMSRecipient.class)
				.where("networkMsgID = ? AND deliveryTimeStamp = ?",
						new Object[] { networkMsgID,  SMSRecipient.receiptPending}));

		if (list == null || list.isEmpty())
			return;

		Iterator<SMSRecipient> iter = list.iterator();

		// Only the first match is updated, so each receipt completes one pending recipient even if
		// several share the carrier ID.
		if (iter.hasNext())
		{
			SMSRecipient element = iter.next();
			element.setDeliveryTimeStamp(timeStamp);
			element.save();
		}
		
		return;
	}

	/**
	 * Find possible duplicate SMS messages.
	 * @param folder Folder to search in
	 * @param msgText text of the message
	 * @param smsTypes type of message
	 * @param timeStamp timestamp of the message
	 * @param address address of the message
	 * @param networkMsgID network message Id used to search for the message
	 * @return List of possible duplicate messages 
	 * @throws ActiveRecordException
	 */
	public static List<RichMessage> findDuplicateSMSMessages(RichMessagingFolder folder, String msgText, int smsTypes, long timeStamp,
			String address, long networkMsgID) throws ActiveRecordException {
		// Null folder, text or address returns null rather than an empty list.
		if ((folder == null) || (msgText ==null) || (address == null) )
			return null;
		//search for any messages that have the same text, and are from the same address, if address is available
		List<RichMessage> list = null;
		SqlFind<RichMessage> options = null;
		// A positive carrier ID also narrows the match by recipient network ID. Otherwise text,
		// type, time stamp and address alone decide a duplicate.
		if(networkMsgID > 0){
			options = Sql
			.join(folder.folderEntries
					.sqlAll(RichMessage.class).where("messageType = ? AND messageText = ? AND smsType = ? AND timeStamp = ?",
							new Object[]{"SMS", msgText, smsTypes, timeStamp}),
							Sql.all(SMSRecipient.class)).where("address = ? AND networkMsgID = ?", 
								new Object[] { address, networkMsgID });
		} else{
			options = Sql
			.join(folder.folderEntries
					.sqlAll(RichMessage.class).where("messageType = ? AND messageText = ? AND smsType = ? AND timeStamp = ?",
							new Object[]{"SMS", msgText, smsTypes, timeStamp}),
							Sql.all(SMSRecipient.class)).where("address = ?", 
								new Object[] { address });
		}
		
		list = ActiveRecord.find(options);
		return list;
	}

	/**
	 * Handle replacement/flash messages by deleting the original text message leaving behind just the new
	 * replacement/flash message. Only messages with an smsType in the range 65 to 71 are replaced/flashed.
	 * @param folder in which to search for the message
	 * @param address of the message
	 * @param smsType is used to search for the message
	 * @return id of the last deleted message, or 0 if none was deleted
	 * @throws ActiveRecordException
	 */
	public static long handleReplacementSMSMessages(RichMessagingFolder folder, String address, int smsType) throws ActiveRecordException {
		if ((folder == null) || (address == null) )
			return 0;
		// only messages with a smsType between 65 and 71 are replaced/flashed
		long networkMsgId = 0;
		// Only smsType values 65 through 71 take part. Every earlier SMS of the same type from the
		// same address in the folder is deleted.
		if( smsType < RichMessage.replaceType1 || smsType > RichMessage.replaceType7 )
			return 0;
		List<RichMessage> list = null;
		SqlFind<RichMessage> opt = Sql.join(folder.folderEntries.sqlAll(RichMessage.class).where("messageType = ? AND smsType = ?", 
			new Object[] { "SMS", smsType}),Sql.all(SMSRecipient.class).where("address = ?", new Object[] { address }));
		list = ActiveRecord.find(opt);
		
		if(list != null){
			Iterator<RichMessage> iter = list.iterator();
			while(iter.hasNext()){
				RichMessage element = iter.next();
				// The value kept is the row id, not a carrier ID. With several deletions, the id
				// of the last one in iteration order is returned.
				networkMsgId = element.getId();
				element.delete();
			}
		}
		
		return 	networkMsgId;	
	}
}
