/*
 * Keeps address-level chat records and the contact chats linked to them through the
 * "ContactChat_AddressChat" many-to-many association in step. A static helper finds the record for
 * an address and service, or creates one. Each setter writes its own columns first, then walks the
 * linked ContactChatThreads so that each one shows the numerically lowest availability among its
 * address chats, with the matching message. All of this runs inside a ThreadBatch begin/commit/end
 * bracket. Before an address chat is deleted, any contact chat linked to it alone is deleted too.
 */
package com.belraria.messaging.data;

import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.ThreadBatch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public class AddressChatThread extends ChatThread {

	static final long serialVersionUID = 4L;

	public AddressChatThread() {
        super();
    }

    /**
     * Builds the record from the current row of the result set by passing it to the ChatThread
     * constructor.
     */
    public AddressChatThread(ResultSet rs) throws SQLException {
        super(rs);
    }

    /**
     * This is set up per instance, so records built from either constructor carry the link to
     * their contact chats. The getter and every propagation loop below read through it.
     */
    protected Association.Many<ContactChatThread> contactChats = 
        belongsToAndHasMany(ContactChatThread.class, "ContactChat_AddressChat");

    /**
     * Returns an AddressChatThread for the given address and service.
     * Creates a new AddressChatThread if one does not exist.
     */
    public static AddressChatThread findOrCreateAddressChatThread(String address,
                                                                  String firstName,
                                                                  String lastName,
                                                                  String svcName,
                                                                  String type) {
        // Stays null, and is returned as null, when the lookup or the creation throws
        // ActiveRecordException, so callers must check for null.
        AddressChatThread addrChatThread = null;
        try {
            // find the existing AddressChatThread for this address and service
            addrChatThread = ChatThread.findChatThread(address, svcName, null, AddressChatThread.class);
            if (addrChatThread == null) {
                // no existing AddressChatThread for this address and service
                // so create a new AddressChatThread
                addrChatThread =
                    ChatThread.createChatThread(address,
                                                address,
                                                firstName,
                                                lastName,
                                                "",
                                                svcName,
                                                type,
                                                AddressChatThread.class);
            }
        }
        catch (ActiveRecordException e) {
            // The failure is logged and not rethrown, which makes a null return the only signal to
            // the caller.
            logger.warning("", e);
            addrChatThread = null;
        }
        return addrChatThread;
    }

    /**
     * Sets the chat availability. This method also
     * propagates the change to the ContactChat as needed.
     *
     * @param newAvailability
     * @param customMessage
     */
    public void setChatAvailability(int newAvailability, String customMessage) {
        // The finally block ends the batch on every path, including the early return and a caught
        // exception, but only the path that finishes the loop reaches commit.
        ThreadBatch.begin();
        try {
            this.availability = newAvailability;
            this.customMessage = customMessage;
            // Only these two columns are written, so other unsaved field changes on this record
            // are not persisted here.
            this.update(new String[] { "availability", "customMessage" });

            List<ContactChatThread> contactChats = this.contactChats.findAll();
            // With no linked contact chat, the method returns before commit, and the finally block
            // still calls ThreadBatch.end.
            if (contactChats == null || contactChats.isEmpty()) {
                // Chat was deleted - don't do anything
                return;
            }
            else {
                // find minimum availability
                Iterator<ContactChatThread> iter = contactChats.iterator();
                while (iter.hasNext()) {
                    ContactChatThread contactChatThread = iter.next();
                    // the contact chat takes the lowest availability of all its AddressChatThreads
                    if (contactChatThread.addressChats.countAll() > 1) {
                        // more than one AddressChatThread
                        if (newAvailability < contactChatThread.getAvailability()) {
                            contactChatThread.setAvailability(newAvailability);
                            contactChatThread.setCustomMessage(customMessage);
                            contactChatThread.update(new String[] { "availability", "customMessage" });
                        }
                        else {
                            // Otherwise this chat may have held the old minimum and then raised
                            // it, so the minimum is recomputed. For example, if this chat moves
                            // from 1 to 4 and the others sit at 2 and 5, the seed is 4, then 2
                            // wins with its message, and 5 is ignored.
                            Association.Many<AddressChatThread> addressChatAssoc = contactChatThread.getAddressChatAssociation();
                            List<AddressChatThread> addressChatList = addressChatAssoc.findAll();
                            int minAvailability = newAvailability;
                            String minMessage = customMessage;
                            Iterator<AddressChatThread> iter2 = addressChatList.iterator();
                            while (iter2.hasNext()) {
                                AddressChatThread addressChat = iter2.next();
                                // This chat is skipped because its new value is already the seed,
                                // so only the other address chats are compared.
                                if (addressChat.equals(this)) {
                                    continue;
                                }
                                // The comparison is strict, so on a tie the value seen earlier is
                                // kept, and when this chat ties with another, this chat's message
                                // stays.
                                if (addressChat.getAvailability() < minAvailability) {
                                    minAvailability = addressChat.getAvailability();
                                    minMessage = addressChat.getCustomMessage();
                                }
                            }
                            contactChatThread.setCustomMessage(minMessage);
                            contactChatThread.setAvailability(minAvailability);
                            contactChatThread.update(new String[] { "availability", "customMessage" });
                        }
                    }
                    else {
                        // only one AddressChatThread
                        contactChatThread.setAvailability(newAvailability);
                        contactChatThread.setCustomMessage(customMessage);
                        contactChatThread.update(new String[] { "availability", "customMessage" });
                    }
                }
                ThreadBatch.commit();
            }
        }
        catch(ActiveRecordException e) {
            // The exception is logged and swallowed, so the caller cannot tell that the
            // propagation failed.
            logger.warning("setChatAvailability", e);
        }
        finally {
            ThreadBatch.end();
        }
    }
    
    /**
     * Sets the chat availability and chat avatar location. This method also
     * propagates the change to the ContactChat as needed.
     *
     * @param newAvailability
     * @param customMessage
     * @param avatarLocation
     * @return false if no ContactChat is associated, true otherwise
     */

    public boolean setChatAvailabilityAndAvatarLocation(int newAvailability, String customMessage, String avatarLocation) {
    	
    	// Follows the same batch bracket and minimum rule as setChatAvailability, but also writes
    	// imAvatarLocation and hands the work to the contact chat's own setter.
    	ThreadBatch.begin();
        try {
            this.availability = newAvailability;
            this.customMessage = customMessage;
            this.imAvatarLocation = avatarLocation;
            this.update(new String[] { "availability", "customMessage", "imAvatarLocation" });

            List<ContactChatThread> contactChats = this.contactChats.findAll();
            
            if (contactChats == null || contactChats.isEmpty()) {
                // Chat was deleted - don't do anything
                return false;
            }
            else {
                // find minimum availability
                Iterator<ContactChatThread> iter = contactChats.iterator();
                while (iter.hasNext()) {
                    ContactChatThread contactChatThread = iter.next();
                    // the contact chat takes the lowest availability of all its AddressChatThreads
                    if (contactChatThread.addressChats.countAll() > 1) {
                        // more than one AddressChatThread
                        if (newAvailability < contactChatThread.getAvailability()) {                        
                            // This chat's avatar location is passed along in every branch,
                            // including the one where availability and message come from another
                            // address chat.
                            contactChatThread.setChatAvailabilityAndAvatarLocation(newAvailability, customMessage,avatarLocation);
                        }
                        else {
                            Association.Many<AddressChatThread> addressChatAssoc = contactChatThread.getAddressChatAssociation();
                            List<AddressChatThread> addressChatList = addressChatAssoc.findAll();
                            int minAvailability = newAvailability;
                            String minMessage = customMessage;
                            Iterator<AddressChatThread> iter2 = addressChatList.iterator();
                            while (iter2.hasNext()) {
                                AddressChatThread addressChat = iter2.next();
                                if (addressChat.equals(this)) {
                                    continue;
                                }
                                if (addressChat.getAvailability() < minAvailability) {
                                    minAvailability = addressChat.getAvailability();
                                    minMessage = addressChat.getCustomMessage();
                                }
                            }
                            // The minimum availability and message may come from another address
                            // chat, while the avatar location always comes from this one.
                            contactChatThread.setChatAvailabilityAndAvatarLocation(minAvailability, minMessage,avatarLocation);
                        }
                    }
                    else {
                        // only one AddressChatThread
                        contactChatThread.setChatAvailabilityAndAvatarLocation(newAvailability, customMessage,avatarLocation);
                    }
                }
                ThreadBatch.commit();
            }
        }
        catch(ActiveRecordException e) {
            logger.warning("setChatAvailability", e);
        }
        finally {
            ThreadBatch.end();
        }
        // True is returned after a commit and also after a logged ActiveRecordException.
        return true;
    }

    /**
     * Sets the chat avatar location. This method also
     * propagates the change to the ContactChat as needed.
     *
     * @param avatarLocation
     */

    public void setChatAvatarLocation(String avatarLocation)
    {
    	// The whole update is gated on pictureLocation being null or empty. When one is set,
    	// nothing changes, not even this record's own avatar column.
    	if(pictureLocation == null || pictureLocation.equals("")) {

    		ThreadBatch.begin();


    		try 
    		{
    			this.imAvatarLocation =avatarLocation;

    			this.update(new String[] { "imAvatarLocation" });

    			List<ContactChatThread> contactChats = this.contactChats.findAll();
    			if (contactChats == null || contactChats.isEmpty()) {
    				// Chat was deleted - don't do anything
    				return;
    			}
    			else
    			{
    				Iterator<ContactChatThread> iter = contactChats.iterator();
    				while (iter.hasNext()) 
    				{
    					ContactChatThread contactChatThread = iter.next();
    					// Unlike availability, the avatar is copied to every linked contact chat
    					// as is, with no minimum comparison.
    					contactChatThread.setImAvatarLocation(this.imAvatarLocation);
    					contactChatThread.update(new String[] { "imAvatarLocation" });
    				}
    			}
    			ThreadBatch.commit();
    		}
    		catch (ActiveRecordException e) 
    		{
    			logger.warning("setChatAvailability", e);
    		}
    		finally {
    			ThreadBatch.end();
    		}
    	}
    }

    /**
     * Returns the live association object, so callers query or change the links through it rather
     * than through a copied list.
     */
    public Association.Many<ContactChatThread> getContactChats() {
        return contactChats;
    }

    /**
     * Destroy any ContactChat only owned (related) by this AddressChat. This
     * won't destroy shared ContactChats.
     */
    @Override
    public void beforeDelete() throws ActiveRecordException {
        // The links are still present at this point, so a count of exactly one means this address
        // chat is the contact's only link, and that contact is deleted. Contacts with more links
        // are left alone.
        List<ContactChatThread> contactChatList = contactChats.findAll();
        Iterator<ContactChatThread> iter = contactChatList.iterator();
        while (iter.hasNext()) {
            ContactChatThread contactChat = iter.next();
            if (contactChat.getAddressChatAssociation().countAll() == 1) {
                contactChat.delete();
            }
        }
    }
}
