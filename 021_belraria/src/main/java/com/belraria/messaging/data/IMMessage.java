package com.belraria.messaging.data;

import com.google.gdata.util.common.base.StringUtil;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.transports.MessagingUtility;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.pim.Message;
import com.belraria.pim.Person;

import java.util.Date;
import java.util.List;

/**
 * Static factories for IM RichMessages; not meant to be instantiated.
 */
public abstract class IMMessage {
	
	protected static final DebugLogger logger = DebugLogger.getLogger(IMMessage.class.getName());	
	
	
	/** Create a new im message. Call save when done populating.
	 * @param imAddressServiceName 
	 * @param address
	 * @param p
	 * @param lookupContact - whether to lookup a contact matching the address, if p is null
	 * @param account 
	 * @param messageText 
	 * @param incomingTimeStamp
	 * @param outgoing if this is an outgoing message
	 * @return the new message, or null on failure
	 */
	public static RichMessage createNewMessage(String imAddressServiceName, String address, Person p, 
			boolean lookupContact, IMAccount account, String messageText, long incomingTimeStamp, boolean outgoing) {
		RichMessage imMessage = new RichMessage("IM");
		try {
			Date now = new Date();
			imMessage.setOutgoing(outgoing);
			
			//strip out HTML in incoming messages
			if(!outgoing){
				messageText = StringUtil.unescapeHTML(messageText);
				messageText = MessagingUtility.stripHtml(messageText);
			}
			
			imMessage.setMessageText(messageText);
									
			// Outgoing messages take the local clock and start read. Incoming messages take the
			// sender's timestamp and start unread. The device timestamp is always local.
			if(outgoing) {
				imMessage.setTimeStamp(now.getTime());
				imMessage.setRead(true);
			} else {
				imMessage.setTimeStamp(incomingTimeStamp);
				imMessage.setRead(false);
			}
			
			imMessage.setDeviceTimeStamp(now.getTime());
			imMessage.setMessageServiceName(account.getAccountDomain());
				
			if(outgoing) {
				RichMessageRecipient to = new RichMessageRecipient();
				// Role 1 marks the recipient; role 0 below marks the sender.
				to.setRole(Message.ROLE_TO);
				to.setAddress(address);
				
				if(p != null) {
					to.setFirstName(p.getFirstName());
					to.setLastName(p.getLastName());
					to.setPictureLocation(p.getPictureLoc());
					to.setPersonMatch(p);
				} else if(lookupContact && address != null && address.length() > 0){
					to.lookupInContacts(imAddressServiceName);
				}
				
				imMessage.addAddress(to);
					
			} else {
				RichMessageRecipient from = new RichMessageRecipient();
				from.setRole(Message.ROLE_FROM);
				from.setAddress(address);

				if(p != null) {
					from.setFirstName(p.getFirstName());
					from.setLastName(p.getLastName());
					from.setPictureLocation(p.getPictureLoc());
					from.setPersonMatch(p);
				} else if(lookupContact && address != null && address.length() > 0) {
					from.lookupInContacts(imAddressServiceName);
				}
				

				imMessage.setFromAddress(address);
				imMessage.addAddress(from);

            }
			
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			imMessage = null;
		}
		
		return imMessage;
		
	}


    /**
     * Multi-recipient form. Recipient i takes people[i] when one exists; otherwise it may be
     * looked up. If the first message cannot be built, returns null. An ActiveRecordException drops the remaining recipients and returns
     * the partial message.
     */
    public static RichMessage createNewMessage(String imAddressServiceName, IMAccount account, List<RichMessageRecipient> recips, List<Person> people, 
    													boolean lookupContacts, String msgText) {
    	if((recips == null) || recips.isEmpty()) {
    		return null;
    	}
    	
    	RichMessageRecipient recip1 = recips.get(0);
    	Person personMatchForRecip1 = null;
    	if((people != null) && (people.size() > 0) ) 
			personMatchForRecip1 = people.get(0);
    	
    	RichMessage imMessage = createNewMessage(imAddressServiceName, recip1.getAddressString(false), personMatchForRecip1, lookupContacts, account, msgText, 0, true);
    	if (imMessage == null)
    		return null;

 		try {
    		
			int recipLength = recips.size();
			int contactLength = 0;
			if (people != null)
				contactLength = people.size();
			
			
			for (int i = 1; i < recipLength; i++) { // already did recips at 0
				RichMessageRecipient recip = recips.get(i);
	
				if ( i < contactLength ) {
					Person p = people.get(i); //givenContacts - takes contacts given to the application
					if (p != null) {
						recip.setFirstName(p.getFirstName());
						recip.setLastName(p.getLastName());
						recip.setPictureLocation(p.getPictureLoc());
						recip.setPersonMatch(p);
					}
				} else if(lookupContacts) {
					recip.lookupInContacts(imAddressServiceName); 
				} 
				
				imMessage.addAddress(recip);
				
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
		}
    	
    	return imMessage;
    	
    }
    
	
}
