package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A contact's IM screen name on a service ("aol", "gmail", ...), with the buddy's presence.
 * trailingDigits keeps the lower-cased name without spaces, so "John Doe" and "johndoe" match.
 * isIMAddress is set on the buddy records of the messaging service (IMAddress), which push their
 * presence to the contacts' IM names with the same value.
 */
public class IMName extends ContactPoint {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "IM";

    /**
     * A new record has no presence until setPresence or setAvailability gives one.
     */
    protected int availability = IMPresence.NO_PRESENCE;
    protected String customMessage;
    protected String avatarLocation;
    protected boolean isIMAddress;

    /** Set on a buddy record that has contacts' IM names with the same value. */
    protected transient boolean imAddrHasMatchingIMName;
    /** Set to keep a save from pushing the presence to the duplicates. */
    protected transient boolean dontUpdateDuplicates;
    /** Set when only the presence of this record changes. */
    public transient boolean onlyUpdatingStatus;

    public IMName() {
        super(TYPE);
    }

    public IMName(ResultSet rs) throws SQLException {
        super(rs);
        availability = rs.getInt("availability");
        customMessage = rs.getString("customMessage");
        avatarLocation = rs.getString("avatarLocation");
        isIMAddress = rs.getBoolean("isIMAddress");
    }

    @Override
    protected String normalize(String value) {
        // Null stays null. "John Doe" becomes "johndoe", so names that differ only by spaces or
        // case compare equal.
        return value == null ? null : value.replace(" ", "").toLowerCase();
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public String getCustomMessage() {
        return customMessage;
    }

    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    public String getAvatarLocation() {
        return avatarLocation;
    }

    public void setPresence(int availability, String customMessage, String avatarLocation) {
        this.availability = availability;
        this.customMessage = customMessage;
        this.avatarLocation = avatarLocation;
    }

    /**
     * After a presence change the contact takes the best availability of its IM names, and its
     * person is refreshed.
     */
    @Override
    public void afterSave() throws ActiveRecordException {
        super.afterSave();
        Contact c = getContactAssociation().get();
        // An IM name not attached to a contact has no availability to refresh.
        if (c != null) {
            c.refreshIMAvailability();
        }
    }

    /** A contact's IM name (not a buddy record) with this name on the service, or null. */
    public static IMName findIMMatch(String serviceName, String value) throws ActiveRecordException {
        if (value == null) {
            return null;
        }
        // Built the same way as normalize, so a value typed with spaces or capitals still finds
        // the stored name.
        String key = value.replace(" ", "").toLowerCase();
        // A null or empty service name matches the name on any service, and the first record found
        // is returned.
        if (serviceName == null || serviceName.length() == 0) {
            // isIMAddress = false leaves out the messaging service's buddy records, so only
            // contacts' IM names are found.
            return ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND isIMAddress = ?", key, false));
        }
        return ActiveRecord.findFirst(Sql.all(IMName.class).where("trailingDigits = ? AND serviceName = ? AND isIMAddress = ?",
                key, serviceName, false));
    }

    public static Contact findContactMatch(String serviceName, String value) throws ActiveRecordException {
        IMName match = findIMMatch(serviceName, value);
        // Null when there is no match, and also when the match has no contact.
        return match == null ? null : match.getContactAssociation().get();
    }
}
