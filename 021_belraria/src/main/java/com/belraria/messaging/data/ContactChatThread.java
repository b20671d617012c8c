package com.belraria.messaging.data;

import com.belraria.messaging.addresstypes.IMAddress;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.ActiveRecordSlice;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.ThreadBatch;
import com.belraria.oasis.util.PerfLogger;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Person;
import com.belraria.pim.PhoneNumber;
import com.belraria.pim.Recipient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Chat thread for one contact, grouping the address-level chats that belong to the same person or
 * to one bare address.
 */
public class ContactChatThread extends ChatThread {
	
	static final long serialVersionUID = 2L;
	public static final String NAME_PREFIX = "pID"; // prefix of the names of ContactChatThread's tied to a person id
	
	/**
	 * Serializes findOrCreateAllThreads so two callers cannot create duplicate chats for the same
	 * person or address.
	 */
	private static Object chatThreadingLock = new Object();
	
	protected Association.Many<AddressChatThread> addressChats = hasAndBelongsToMany(AddressChatThread.class, "ContactChat_AddressChat");	
	
	/**
	 * This holds the list of IMGroups which this person is a part of.
	 */
	protected Association.Many<IMGroup> imGroups = belongsToAndHasMany(IMGroup.class, "IMGroup_HABTM_ContactChatThread");

	
	@SuppressWarnings("unchecked")	
	public Association.Many<AddressChatThread> getAddressChatAssociation() {
		return addressChats; 
	}
	
	/**
	 * Returns null when name is null or when the lookup or create throws; callers that dereference
	 * the result must handle that.
	 */
	public static ContactChatThread findOrCreateContactChatThread(String name, String address, String firstName, 
													String lastName, String pictureLoc, String svcName, String type) {
		if (name == null)
			return null;
		
		ContactChatThread contactChat = null;
		try {
			contactChat = ChatThread.findChatThread(name, svcName, null, ContactChatThread.class);
			if (contactChat == null) {
				contactChat = ChatThread.createChatThread(address, name, firstName, lastName, 
						  													 pictureLoc, svcName, type, ContactChatThread.class);
			}
		} catch (ActiveRecordException e) {
			logger.warning("", e);
			contactChat = null;
		} 
		
		
		return contactChat;
	}

	/**
	 * Takes the address, service name and type from the message and recipient, and always asks for
	 * an update, so the message is filed in both threads.
	 */
	public static ContactChatThread findOrCreateAndUpdateAllThreads(ContactChatThread chatToAddTo, RichMessage msg, Recipient recip,
																	 Person p) throws ActiveRecordException {
		String address = recip.getAddressString(false);
		String serviceName = msg.getMessageServiceName();
		String type = msg.getMessageType();
		ContactChatAddressChatPair pair = findOrCreateAndUpdateAllThreads(chatToAddTo, p, address, serviceName, type, true, msg, recip);
		return pair.contactChat;
	}

	/**
	 * Runs the shared worker inside its own thread batch; if the worker throws, commit is skipped
	 * and end still runs.
	 */
	public static ContactChatAddressChatPair findOrCreateAndUpdateAllThreads(String address, String serviceName, String type,
																	 Person p) throws ActiveRecordException {

		ThreadBatch.begin();

		ContactChatAddressChatPair pair = null;
		try {
		    pair = findOrCreateAndUpdateAllThreads(null, p, address, serviceName, type, true, null, null);
		    ThreadBatch.commit();
		} finally {
		    ThreadBatch.end();
		}
		
		return pair;
	}
	
	
	/**
	 * Files an address under a contact chat, creating either thread as needed. When an existing
	 * address chat is re-homed, its messages, groups and best availability move across and stale
	 * links are cleaned up. madeChanges reports whether anything visible changed.
	 */
	private static <T extends AddressChatThread> ContactChatAddressChatPair findOrCreateAndUpdateAllThreads(ContactChatThread contactChat, Person p, String address, 
												String svcName, String type, boolean update, 
												RichMessage msg, Recipient recip) throws ActiveRecordException {
		PerfLogger myPerfLogger = new PerfLogger(ContactChatThread.class);
		myPerfLogger.start("ContactChatThread- findOrCreateAndUpdateAllThreads: ");

		String firstName = null;
		String lastName = null;
		String pictureLoc = null;
		boolean updateContactInfo = false;
		
		if (contactChat == null) {
			// find or create the contact chat
			long personID = 0;
			if (p !=  null) {
				personID = p.getId();
				firstName = p.getFirstName();
				lastName = p.getLastName();
				pictureLoc = p.getPictureLoc();
			}
			
			String name = null; 
			// A person id of 0 means no person, so the chat is keyed by the raw address; otherwise
			// by "pID" plus the id, e.g. "pID42".
			if (personID != 0) {
				name = ContactChatThread.NAME_PREFIX + personID;
			} else {
				name = address;
			}
			
			contactChat = ContactChatThread.findOrCreateContactChatThread( name, address, firstName, 
			        								 						lastName, pictureLoc, svcName, type);
			// Name and picture are refreshed only for a chat found here, not for one passed in by
			// the caller.
			updateContactInfo = true;
		}
		
		  // update ContactChat (if incoming message with a Timestamp) or update name/pic
        boolean madeChanges = contactChat.isNewRecord(); // if we created a new one we need to set madeChanges to true
        if (update) {
            if (msg != null) {
                contactChat.addMessageToChatFolder(msg, address, recip, p, msg.deviceTimeStamp, updateContactInfo, true);
            } else {
                boolean updated = contactChat.updateChatNameAndPic(null, p, true);
                if (updated) {
                    madeChanges = true;    
                }
            }
        }
        myPerfLogger.milestone("added msg to ContactChat");
        
		// Only address chats already linked to this contact chat are searched, so a hit needs no
		// relinking.
		AddressChatThread foundAddrChat = ChatThread.findChatThread(address, svcName, contactChat.addressChats, AddressChatThread.class); 
        if (foundAddrChat != null) {
			if (update && msg != null) {
			  // push the message to the addressChat
			  foundAddrChat.messages.push(msg);
			}		
		} else {
			foundAddrChat = AddressChatThread.findOrCreateAddressChatThread(address, contactChat.firstName, contactChat.lastName, svcName, type);
			
			// If the AddressChat contains a message that was a part of "another" ContactChat, then 
			// copy that message to us also
			if (!foundAddrChat.isNewRecord()) {
				List <RichMessage> messages = foundAddrChat.getMessages().findAll();
				int size = messages.size(); 
				for (int i = 0; i < size; i++) {
					RichMessage message = messages.get(i);
					
					boolean found = false;
					
					// Skips messages already linked to this contact chat, so a repeated run does
					// not push them twice.
					Object tmp = ActiveRecord.findFirst(message.chats.sqlAll().where("id = ?", contactChat.getId()));
					if (tmp != null)
						found = true;
					
					if (!found) {
						// Every message except the last in the list is only linked. The last one
						// may also update the chat's folder entry and timestamp.
						if (i != (size - 1)) 
						{
							// add ALL messages but the newest one (or one with timestamp) to ContactChat messages and save 
							contactChat.messages.push(message);
						} else {
						
						// in the case where ContactChat has no messages or its most recent message
						// is older than the last message for another AddressChat, then make the latest message the one
						// for the ContactChat.
						if (contactChat.chatTimeStamp < message.deviceTimeStamp) {		
								contactChat.addMessageToChatFolder(message, address, recip, p, message.deviceTimeStamp, updateContactInfo, update);
								madeChanges = true;
							} else {
								// just associate it to the chat
								contactChat.messages.push(message);
							}
						}
					}
				}
				
				// Go through all the contact chats that point to this address chat and remove 
				// their association with us since we are moving to a new contact.
				List<ContactChatThread> contactChatList = foundAddrChat.contactChats.findAll();
				for (ContactChatThread contactChatToBeUpdated : contactChatList) {
					// If this address chat has only one ContactChat associated with it, remove the link from that
					// chat, delete the chat and mark that we have made changes. We are assuming that removing the 
					// contact chat will cause the messages in that chat to be deleted. Note: we have already added
					// them to our chat (the one for the current phone contact).
					int count = contactChatToBeUpdated.addressChats.countAll();
					// A contact chat whose only link is this address chat loses its last reason to
					// exist, so it is deleted.
					if (count == 1) {
						contactChatToBeUpdated.addressChats.remove(foundAddrChat);
						contactChatToBeUpdated.delete();
						madeChanges = true;
					} else {
						// If there are multiple AddressChats linked to this ContactChat, find the person the 
						// address currently matches. If it is a different person, remove the old link.
						Contact contactMatch = null;
						if (svcName != null) {
					        contactMatch = IMAddress.findContactMatch(svcName, address);
					    } else if (PhoneNumber.isValid(address)) {
					        contactMatch = PhoneNumber.findContactMatch(address);
					    } else if (EmailAddress.isValid(address)) {
							contactMatch = EmailAddress.findContactMatch(address);
						}  
						
						Person personMatch = null;
						if (contactMatch != null) {
							personMatch = contactMatch.getPerson();
						}
							
						// Cleanup the ContactChat that has multiple links to AddressChats but no longer matches those Address Chats
						// eg. This happens if you enter an IM id for a person. Then create a new contact, enter the same IM id and then
						// delete the first contact.
						String contactChatName = contactChatToBeUpdated.getName();
						long contactChatPersonID = contactChatName.startsWith(NAME_PREFIX) ? new Long(contactChatName.substring(NAME_PREFIX.length())) : 0;
						if (contactChatPersonID != 0 && personMatch != null && personMatch.getId() != contactChatPersonID) {
							contactChatToBeUpdated.addressChats.remove(foundAddrChat);
							Person contactChatPerson = ActiveRecord.findById(Person.class, contactChatPersonID);
							if (contactChatPerson == null) {
								// if the person no longer exists, delete the orphaned contact chat
								contactChatToBeUpdated.delete();
								madeChanges = true;
							}
							
							// now update the availability and customMessage of the Contact chat that we have lost the link to
							// if its availability/customMessage matched the addressChat we are no longer linked to.
							// They should match cause the ContactChat should reflect the "best" availability of its AddressChat's
							// children.
							// Note: we are doing this independently of madeChanges being true so we can catch the case where 
							//  this matches of the Address Chat that was deleted above
							if (contactChatToBeUpdated.availability == foundAddrChat.availability) {
								List<ActiveRecordSlice> addrChats = ActiveRecord.find(contactChatToBeUpdated.addressChats.sqlAll().slices("availability", "customMessage"));                                 										
							    // Starts above every availability the loop expects, so the lowest
							    // remaining value wins; with no other address chats, 6 and a null
							    // message are stored.
							    int avail = 6;
							    String custMsg = null;
							    
							    for ( ActiveRecordSlice activeRecordSlice : addrChats) {
							    	long id =  activeRecordSlice.getId();
							    	if (id != foundAddrChat.getId()) {
							    		int availability  = (Integer) activeRecordSlice.getField("availability");
							    		String custMessage  = (String) activeRecordSlice.getField("customMessage");
							    		// Lower availability numbers rank as better, so the
							    		// minimum is kept together with its custom message.
							    		if (availability < avail) {
							    			avail = availability;
							    			custMsg = custMessage;
							    		}
							    	}
							    }
							    contactChatToBeUpdated.setAvailability(avail);
							    contactChatToBeUpdated.setCustomMessage(custMsg);
							    contactChatToBeUpdated.update("availability", "customMessage");
							    madeChanges = true;
							}
						}
					}
				}

				IMAddress addr = IMAddress.findBuddy(foundAddrChat.chatAddress, foundAddrChat.serviceName);
				if (addr != null) {
					List<IMGroup> groups = ActiveRecord.find(addr.getIMGroupAssociation().sqlAll());
					Iterator<IMGroup> it = groups.iterator();
					while(it.hasNext()) {
						IMGroup group = it.next();
						// Adds this contact chat to each of the buddy's IM groups it is not
						// already in, which avoids duplicate group links.
						IMGroup groupFromChat = ActiveRecord.findFirst(contactChat.getIMGroups().sqlAll().where("id = ?", group.getId()));
						if (groupFromChat == null) {
							group.contactChatThreads.push(contactChat);
							madeChanges = true;
						}
					}
				}
				
				// The contact chat keeps the best, that is lowest, availability among its address
				// chats.
				if (foundAddrChat.availability < contactChat.availability) {
					contactChat.setAvailability(foundAddrChat.availability);
					contactChat.setCustomMessage(foundAddrChat.customMessage);
					contactChat.update("availability", "customMessage");
					madeChanges = true;
				}
			}

			if (update && msg != null) {
				  // push the message to the addressChat
				  foundAddrChat.messages.push(msg);
			}		
			
			// The link is made last, after migration, so the "already linked" checks above do not
			// see the address chat being merged.
			contactChat.addressChats.push(foundAddrChat);
		}
		
		myPerfLogger.stop();
		
		// return the pair
		ContactChatAddressChatPair pair = new ContactChatAddressChatPair(contactChat, foundAddrChat);
		pair.madeChanges = madeChanges;
		return pair;
		
	}
	
	/** Used without messages, for presence information
	 * @param addressType
	 * @param p
	 * @return contact chat and address chat that were found or created.
	 * @throws ActiveRecordException
	 */
	public static ContactChatAddressChatPair findOrCreateAllThreads(ContactPoint addressType, Person p) throws ActiveRecordException {
		String svcName = null;
		String type = null;
		ContactChatThread contactChat = null;
		ContactChatAddressChatPair pairToReturn = null;

		String address = addressType.getValue();

		if ((addressType instanceof PhoneNumber) || (addressType instanceof EmailAddress)) {
			svcName = null;
			type = "PHONE"; 
		} else if (addressType instanceof IMName) {  
			svcName = ((IMName)addressType).getServiceName();
			type = "IM";
		} else {
			//if none of the above, just return with a null contact chat and null address chat
			//none of the above services are supported
			return new ContactChatAddressChatPair(contactChat, null);
		}

		synchronized (chatThreadingLock) {
			ThreadBatch.begin();

			try {
				pairToReturn = findOrCreateAndUpdateAllThreads(null, p, address, svcName, type, false, null, null);
				
				contactChat = pairToReturn.contactChat;
				// With update false nothing saves a newly created contact chat, so it is saved
				// here before commit.
				if (contactChat.isNewRecord()) { // we do not want to create any messages for new chat pairs in this case
					contactChat.save();
				}
		
				ThreadBatch.commit();
			} finally {
				ThreadBatch.end();
			}
		}
		
		return pairToReturn;
	}
	
	public void setChatAvailabilityAndAvatarLocation(int newAvailability, String customMessage, String avatarLocation ) throws ActiveRecordException {
        setAvailability(newAvailability);
        setCustomMessage(customMessage);
        setImAvatarLocation(avatarLocation);
        update("availability", "customMessage", "imAvatarLocation");
    }
	
	public static class ContactChatAddressChatPair {
		public ContactChatThread contactChat = null;
		public AddressChatThread addressChat = null;
		/**
		 * Set by the worker; true when the threads were created or visibly changed.
		 */
		public boolean madeChanges = false;
		
		public ContactChatAddressChatPair(ContactChatThread contactChat, AddressChatThread addressChat) {
			this.contactChat = contactChat;
			this.addressChat = addressChat;
		}
	}




	public ContactChatThread() {
		super();
		
	}





	public ContactChatThread(ResultSet rs) throws SQLException {
		super(rs);
		
	}

	@SuppressWarnings("unchecked")
	public Association.Many<IMGroup> getIMGroups() {
		return imGroups;
	}
}
