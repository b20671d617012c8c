package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An address of a message with its role (Message.ROLE_FROM, ROLE_TO, ...) and display name, and
 * the person of the address book it was matched to, if any.
 */
public class Recipient extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    public static final Relationship<Message> messageRelationship = Relationship.belongsTo(Message.class);

    protected int role;
    protected String displayName;
    protected String address;

    /**
     * Belongs to one message through messageRelationship.
     */
    protected Association.One<Message> message = belongsTo(messageRelationship);
    /** The person found for the address by the last lookup; not stored. */
    private transient Person personMatch;

    public Recipient() {
    }

    public Recipient(int role, String displayName, String address) {
        this.role = role;
        this.displayName = displayName;
        this.address = address;
    }

    /**
     * Only role, displayName and address are read from the row.
     */
    public Recipient(ResultSet rs) throws SQLException {
        role = rs.getInt("role");
        displayName = rs.getString("displayName");
        address = rs.getString("address");
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The address; with decorated set and a display name that differs from it,
     * "Display Name <address>".
     */
    public String getAddressString(boolean decorated) {
        // The name is left out when it is empty or equal to the address, so the result is never "x
        // <x>". A null address gives null.
        if (decorated && displayName != null && displayName.length() > 0 && !displayName.equals(address)) {
            return displayName + " <" + address + ">";
        }
        return address;
    }

    public Person getPersonMatch() {
        return personMatch;
    }

    public void setPersonMatch(Person person) {
        this.personMatch = person;
    }
}
