package com.belraria.messaging.addresstypes;

import com.belraria.formatter.IMAddressFormatter;
import com.belraria.messaging.accounts.IMAccount;
import com.belraria.messaging.data.IMContact;
import com.belraria.messaging.data.IMGroup;
import com.belraria.messaging.data.IMGroupList;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Sql;
import com.belraria.pim.Contact;
import com.belraria.pim.ContactPoint;
import com.belraria.pim.ContactSet;
import com.belraria.pim.EmailAddress;
import com.belraria.pim.IMName;
import com.belraria.pim.Transferable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class IMAddress extends IMName implements Transferable {
	
	public static final String MIME_IMADDRESS_TEXT = "x-IMAddress/text";
	public static final String MIME_IMADDRESS_OBJECT = "x-IMAddress/object:class=\"com.belraria.messaging.addresstypes.IMAddress\"";

	static final long serialVersionUID = 5L;

	/**
	 * Adds accountTag to the inherited JSON. A JSONException is logged and the JSON is still
	 * returned without the tag.
	 */
	public JSONObject toJSONObject() {
		JSONObject json = super.toJSONObject();
		try {
			json.put("accountTag", getAccountTag());
		} catch (JSONException e) {
			logger.warning("", e);
		}
		
		return json;
	}

	public List<String> getMimeTypes() {
		List<String> mimeTypes = new ArrayList<String>();
		mimeTypes.add(MIME_IMADDRESS_TEXT);
		mimeTypes.add(MIME_IMADDRESS_OBJECT);
		return mimeTypes;
	}
	
	@Override
	public void setValue(String str) {
		if (str != null) {
			str = IMAddressFormatter.unformat(str);
		}

		super.setValue(str);
	}

	/**
	 * Text type yields the raw value, object type yields this instance, anything else yields null.
	 * A null mimeType throws.
	 */
	public Object getTransferData(String mimeType) {
		if(mimeType.equals(MIME_IMADDRESS_TEXT)) {
			return this.getValue();
		} else if (mimeType.equals(MIME_IMADDRESS_OBJECT)) {
			return this;
		} else {
			return null;
		}
	}
	
	public boolean isMimeTypeSupported(String mimeType) {
		List<String> supportedTypes = getMimeTypes();
		for (int i = 0; i < supportedTypes.size(); ++i) {
			if (supportedTypes.get(i).equals(mimeType)) {
				return true;
			}
		}
		return false;
	}
	
	protected Association.Many<IMGroup> imGroup = belongsToAndHasMany(IMGroup.class);

	protected String displayName;
	protected String avatarHash;
	protected boolean isInvitationAddress = false;
	protected String accountTag = null;

    public transient boolean foundInDB = false;
    private transient boolean isMessengerUser;
    
    protected int contactServerID;
    private transient int groupID;

    /**
     * New addresses start flagged as IM addresses with availability 4.
     */
    public IMAddress() {
        isIMAddress = true;
        availability = 4;
    }

    public IMAddress(ResultSet rs) throws SQLException {
        super(rs);
        displayName = rs.getString("displayName");
        avatarHash = rs.getString("avatarHash");
        contactServerID = rs.getInt("contactServerID");
        isInvitationAddress = rs.getBoolean("isInvitationAddress");
        accountTag = rs.getString("accountTag");
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        if (jsonObject == null) return;

        jsonObject.remove("avatarHash"); // discard

        super.setFromJSONObject(jsonObject);
    }

    public static List<String> getIndices() {
    	List<String> l = new ArrayList<String>();
    	l.add("availability");
    	return l;
    }

    /**
     * @deprecated
     * @param screenName - inbound screen name
     * @param serviceName - service name
     * @param saveToDatabase - if we want to save this to the db. if false, just a non-saved object is returned.
     * @return the found or created address, or null on failure
     */
    @Deprecated
    public static IMAddress findOrCreateIMAddress(String screenName, String serviceName, boolean saveToDatabase) {
    	IMAddress imAddressObject = null;
    	
    	screenName = IMAddressFormatter.unformat(screenName);
    	
    	try {
    		imAddressObject = findBuddy(screenName, serviceName);
    		if (imAddressObject == null) {
    			imAddressObject = IMAddress.class.newInstance();
    			imAddressObject.setValue(screenName);
    			imAddressObject.setServiceName(serviceName);
    		}
    		else {
    			imAddressObject.foundInDB = true;
    		}
    		
    		if (saveToDatabase && imAddressObject.isNewRecord()) {
    			imAddressObject.save();
    		}
    	} catch (ActiveRecordException e){
    		logger.log(Level.WARNING,"",e);
    	} catch (InstantiationException e){
    		logger.log(Level.WARNING,"",e);
    	} catch (IllegalAccessException e){
    		logger.log(Level.WARNING,"",e);
    	}
    	
    	return imAddressObject;
    }
    
    /**
     * @param screenName - inbound screen name
     * @param displayName - friendly display name
     * @param serviceName - service name
     * @param saveToDatabase - if we want to save this to the db. if false, just a non-saved object is returned.
     * @return the found or created address, or null on failure
     */
    public static IMAddress findOrCreateIMAddress(String screenName, String displayName, String serviceName, String accountTag, boolean isInvitationAddress, boolean saveToDatabase) {
    	IMAddress imAddressObject = null;
    	int index;
    	
    	screenName = IMAddressFormatter.unformat(screenName);
    	
    	if (screenName != null) {
    		if (displayName == null || displayName.equals("") || displayName.equals(screenName)) {
    			// no display name or same as screen name, try to get display name from email username
    			index = screenName.indexOf("@");
    			if (index != -1) {
    				displayName = screenName.substring(0, index);
    			}
    			else {
    				displayName = screenName;
    			}
    		}
    	}
    	
    	// if we don't have a display name still, just set to blank
    	if (displayName == null)
    		displayName = "";
    	
    	try {
    		// Invitation lookups match only records flagged isInvitationAddress, so an ordinary
    		// buddy with the same name is not reused.
    		if (isInvitationAddress)
    			imAddressObject = findBuddyForInvitation(screenName, serviceName);
    		else
    			imAddressObject = findBuddy(screenName, serviceName);
    		if (imAddressObject == null) {
    			imAddressObject = IMAddress.class.newInstance();
    			imAddressObject.setValue(screenName);
    			imAddressObject.setDisplayName(displayName);
    			imAddressObject.setServiceName(serviceName);
    			imAddressObject.setAccountTag(accountTag);
    			if (isInvitationAddress) {
    				imAddressObject.isInvitationAddress = true;
    			}
    		}
    		else {
    			imAddressObject.foundInDB = true;
    		}
    		
    		// Only records not yet saved are saved; a found one is never written here.
    		if (saveToDatabase && imAddressObject.isNewRecord()) {
    			imAddressObject.save();
    		}
    	} catch (ActiveRecordException e){
    		logger.warning("", e);
    	} catch (InstantiationException e){
    		logger.warning("", e);
    	} catch (IllegalAccessException e){
    		logger.warning("", e);
    	}
    	
    	return imAddressObject;
    }

    /**
     * @param screenName - inbound screen name
     * @param serviceName - service name
     * @param saveToDatabase - if we want to save this to the db. if false, just a non-saved object is returned.
     * @return the found or created address, or null on failure
     */
    public static IMAddress findOrCreateIMAddress(String screenName, String serviceName, boolean isInvitationAddress, boolean saveToDatabase) {
    	// Passes the screen name as display name, which the main overload treats as no display
    	// name and derives one from.
    	return findOrCreateIMAddress(screenName, screenName, serviceName, null, isInvitationAddress, saveToDatabase);
    }

    /**
     *
     * @param imAddressObject
     * @param set
     * @param ignorePresence if we are ignoring presnece when this is found/created. e.g. incoming SMS messages
     * @param autoLinkNow if we should autolink before saving in this function
     */
    public static Contact findOrCreateContactFromIMAddress(IMAddress imAddressObject, ContactSet set, boolean ignorePresence, boolean autoLinkNow) {
        Contact c = null;

        try {
            c = imAddressObject.getContactAssociation().get();
            if (null == c) {
                c = new IMContact();

                if (imAddressObject.getDisplayName() != null)
                    c.setFullName(imAddressObject.getDisplayName());
                else
                    c.setFullName(imAddressObject.getValue());

                if (!ignorePresence)
                    c.setIMAvailability(imAddressObject.getAvailability());

                Association.Many<ContactPoint> contactPoints = c.getContactPoints();

                //if we are g-chatting, also create an email address
                if (imAddressObject.getServiceName().equals("gmail")) { //add emailaddress only if gtalk
                    EmailAddress emailAddress = new EmailAddress();
                    emailAddress.setValue(imAddressObject.getValue());
                    contactPoints.push(emailAddress);
                }

                contactPoints.push(imAddressObject);
                c.getContactSet().set(set);

                // save and link to matching contacts only when asked
                if (autoLinkNow)
                    c.saveAndAutoLink();
            }
        } catch (ActiveRecordException e) {
            logger.warning("", e);
            c = null;
        }
        
        return c;
    }

    /**
     * Finds an IM address associated with the service.
     * @param screenName
     * @param serviceName
     * @return <code>IMAddress</code> object associated, or <code>null</code>
     */
    public static IMAddress findBuddy(String screenName, String serviceName) {
    	IMAddress imAddressObject = null;
    	
    	screenName = IMAddressFormatter.unformat(screenName);
    	
        try {
        	if (screenName != null && serviceName != null) {
        		imAddressObject = ActiveRecord.findFirst(Sql.all(IMAddress.class).where("value = ? AND serviceName = ?", screenName, serviceName));
        	}
        } catch (ActiveRecordException e) {
            logger.warning("", e);
        }
        return imAddressObject; // default
    }

    /**
     * Unlike findBuddy, the screen name is used as given, without unformatting.
     */
    public static IMAddress findBuddyForInvitation(String screenName, String serviceName) {
    	IMAddress imAddressObject = null;
    	
    	try {
        	if (screenName != null && serviceName != null) {
        		imAddressObject = ActiveRecord.findFirst(Sql.all(IMAddress.class).where("value = ? AND serviceName = ? AND isInvitationAddress = ?", screenName, serviceName, true));
        	}
        } catch (ActiveRecordException e) {
            logger.warning("", e);
        }
        return imAddressObject; // default
    }

    public Association.Many<IMGroup> getIMGroupAssociation() {
        return imGroup;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isMessengarUser() {
		return isMessengerUser;
	}

	public void setMessengarUser(boolean isMessengarUser) {
		this.isMessengerUser = isMessengarUser;
	}

	public int getGroupID(){
		return groupID;
	}

	public void setGroupID(int groupID){
		this.groupID = groupID;
	}

	public int getContactServerID(){
		return contactServerID;
	}

	public void setContactServerID(int groupServerID){
		this.contactServerID = groupServerID;
	}

	public String getAvatarHash() {
		return avatarHash;
	}

	public void setAvatarHash(String pictureHash) {
		this.avatarHash = pictureHash;
	}

    @Override
    public void beforeSave() throws ActiveRecordException {
        if (imAddrHasMatchingIMName && !dontUpdateDuplicates) {
            // find all other dupes that are not IM addresses and push the presence to them
            String where = "trailingDigits = ? AND id != ? AND serviceName = ? AND isIMAddress = ?";

            List<IMName> duplicateList = ActiveRecord.find(Sql.all(IMName.class).where(where, trailingDigits, this.getId(), serviceName, false));
            for (IMName duplicateAddress : duplicateList) {
                duplicateAddress.setPresence(availability, customMessage, avatarLocation);
                duplicateAddress.onlyUpdatingStatus = true;
                duplicateAddress.save();
            }
        }

        super.beforeSave();
    }

    /**
     * Looks only at msn addresses with this server ID that sit in the groups of the account's
     * first group list. Returns null for a null account or on a database error.
     */
    public static IMAddress findBuddyByServerid(int serverID, IMAccount imAccount) {
        IMAddress imAddressObject = null;
        try {
            if(imAccount != null) {
                //get imgrouplist and get all groups in it
                IMGroupList groupList =  ActiveRecord.findFirst(imAccount.getFolder().sqlAll(IMGroupList.class));
                imAddressObject = ActiveRecord.findFirst(
                        Sql.join(Sql.all(IMAddress.class).where("contactServerID = ? AND serviceName = ?", serverID, "msn"),
                                groupList.getIMGroups().sqlAll())
                );
            }
        } catch (ActiveRecordException e) {
            logger.warning("", e);
        }

        return imAddressObject;
    }

	public String getAccountTag() {
		return accountTag;
	}

	public void setAccountTag(String accountTag) {
		this.accountTag = accountTag;
	}

}
