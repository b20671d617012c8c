/*
 * Builds outgoing MMS messages as RichMessage objects carrying MMS header fields, recipients and
 * an optional plain-text part. The single-address method does the work. The list method calls it
 * with the first recipient and first person, then appends each further recipient as a fresh
 * MMSRecipient. Recipient receipt timestamps move from not-requested to pending only when the
 * read-reply or delivery-report header equals the matching YES constant.
 */
package com.belraria.messaging.data;

import com.belraria.messaging.mms.MmsPduConstants;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.pim.Message;
import com.belraria.pim.Part;
import com.belraria.pim.Person;

import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MMSMessage implements MmsPduConstants {
	
	private static transient Logger logger = Logger.getLogger(MMSMessage.class.getName());
	private static final long serialVersionUID = 1L;
		
	
	/**
	 * Marks the message outgoing and read, and stamps its timestamps with the current time. An
	 * ActiveRecordException while building the recipient or text part discards the whole message,
	 * so the caller gets null and the error is logged only at FINE.
	 */
	public static RichMessage createNewMessage(String from, String address, Person p, boolean lookupContact, 
			String messageSummary, String msgText, String priority, String mmsMessageClass, 
			String mmsReadReply, String mmsDeliveryReport) {
		
		RichMessage mmsMessage;
		try {
			Date now = new Date();
			mmsMessage = new RichMessage("MMS");
		
			
			mmsMessage.setMmsPriority(priority);
			mmsMessage.setSummary(messageSummary);
			mmsMessage.setMmsMessageClass(mmsMessageClass);
			mmsMessage.setMmsReadReply(mmsReadReply);
			mmsMessage.setMmsDeliveryReport(mmsDeliveryReport);
			
			mmsMessage.setOutgoing(true);
			mmsMessage.setRead(true);
			mmsMessage.setTimeStamps(now.getTime());
			
			MMSRecipient to = new MMSRecipient(); // as opposed to RichMessageRecipient, to access set/getDeliverTimeStamp()
			to.setRole(Message.ROLE_TO);
			to.setAddress(address);
			// A given Person takes priority over lookup. Lookup runs only when allowed and the
			// address is non-null and non-empty, otherwise the recipient keeps no person match.
			if (p != null) {
				to.setFirstName(p.getFirstName());
				to.setLastName(p.getLastName());
				to.setPictureLocation(p.getPictureLoc());
				to.setPersonMatch(p);
			} else if(lookupContact && (address != null) && (address.length() > 0)) { // if no Person given, look one up based on address
				to.lookupInContacts();
			}
			// Pending (0) replaces the default not-requested (-1) only on an exact match with the
			// YES constant, so a null or other header value keeps -1.
			if (null != mmsReadReply && mmsReadReply.equals(READ_REPLY_YES)) {
				to.setReadTimeStamp(MMSRecipient.receiptPending);
			}
			if (null != mmsDeliveryReport && mmsDeliveryReport.equals(DELIVERY_REPORT_YES)) {
				to.setDeliveryTimeStamp(MMSRecipient.receiptPending);
			}
			mmsMessage.addAddress(to);
			
			
			// A text part is added only for non-empty text, so null or empty msgText gives a
			// message with no parts from this method.
			if ((msgText != null) && (msgText.length() > 0)) {
				logger.finer("add msg text part " + msgText);
				Part textObjectPart = new Part();
				textObjectPart.setMimeType("text/plain");
				textObjectPart.setPartText(msgText);
				textObjectPart.setUri(null);
		       
				mmsMessage.parts.push(textObjectPart);	
			} else {
				logger.finer("no message text");
			}
			
		} catch (ActiveRecordException e) {
			logger.log(Level.FINE, "", e);
			mmsMessage = null;
		}
		
		return mmsMessage;
		
	}
	
	/**
	 * Each extra recipient is copied into an MMSRecipient so receipt timestamps can be set. A
	 * failure skips only that recipient. If the first message cannot be created, null is
	 * returned.
	 */
	public static RichMessage createNewMessage(String from, List<RichMessageRecipient> recips, List<Person> people, 
			boolean lookupContacts, String msgSummary, String msgText, String priority, String mmsMessageClass, 
			String mmsReadReply, String mmsDeliveryReport) {
		if ((recips == null) || recips.isEmpty()) {
			return null;
		}
		
		// Only the first recipient's address is used here; the single-address method always
		// assigns role TO, ignoring recip1's own role and names.
		RichMessageRecipient recip1 = recips.get(0);
		Person personMatchForRecip1 = null;
		if((people != null) && (people.size() > 0) )
			personMatchForRecip1 = people.get(0);
		
		RichMessage mmsMessage = createNewMessage(from, recip1.getAddressString(false), personMatchForRecip1, lookupContacts, 
				msgSummary, msgText, priority, mmsMessageClass, mmsReadReply, mmsDeliveryReport);
		if (mmsMessage == null) {
			return null;
		}
		
		// contactLength limits which recipients can take a Person. For example, with 3 recipients
		// and 2 people, recipient 1 uses people[1] and recipient 2 falls through to lookup.
		int recipLength = recips.size();
		int contactLength = 0;
		if (people != null)
			contactLength = people.size();
		
		for (int i = 1; i < recipLength; i++) { // already did recips at 0
			// The try is inside the loop, so an exception drops only the current recipient and
			// later ones are still added.
			try {
				RichMessageRecipient nextRecip = recips.get(i);

				MMSRecipient mmsRecip = new MMSRecipient(); // as opposed to RichMessageRecipient, to access set/getDeliverTimeStamp()
				// Only role and address are copied from the source recipient. Names and picture
				// come from a matching Person or lookup, and only the delivery timestamp, not the
				// read timestamp, can be marked pending.
				mmsRecip.setRole(nextRecip.getRole());
				
				// save delivery timestamp info only on TO(1) roles!
				if ( (nextRecip.getRole() == Message.ROLE_TO) && (null != mmsDeliveryReport) && mmsDeliveryReport.equals(DELIVERY_REPORT_YES))
					mmsRecip.setDeliveryTimeStamp(MMSRecipient.receiptPending);
				
				String addr = nextRecip.getAddressString(false);
				mmsRecip.setAddress(addr);
				
				if ( i < contactLength ) {
					Person p = people.get(i); // givenContacts - takes contacts given to the application
					// A null entry in people leaves this recipient unmatched, and because the
					// else-branch is skipped no lookup happens either.
					if (p != null) {
						mmsRecip.setFirstName(p.getFirstName());
						mmsRecip.setLastName(p.getLastName());
						mmsRecip.setPictureLocation(p.getPictureLoc());
						mmsRecip.setPersonMatch(p);
					}
				} else if(lookupContacts) {
					mmsRecip.lookupInContacts(); 
				}
				
				mmsMessage.addAddress(mmsRecip);
			
			} catch (ActiveRecordException e) {
				logger.log(Level.FINE, "", e);			
			}
		}
		return mmsMessage;
	}

}
