package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;
import com.belraria.oasis.util.DebugLogger;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A way of reaching a contact: phone number, email address or IM name (the subclasses). type is
 * "PHONE", "EMAIL" or "IM"; label is the kind of point (home, work, ...) and customLabel the user's
 * own label. trailingDigits is the normalised value that reverse lookups match on.
 */
public class ContactPoint extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    protected static final DebugLogger logger = DebugLogger.getLogger(ContactPoint.class.getName());

    public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

    protected String type;
    protected String value;
    protected int label;
    protected String customLabel;
    protected String trailingDigits;
    protected String quickDial;
    /** The IM service of an IM name ("aol", "gmail", ...). */
    protected String serviceName;
    protected boolean isVIPField;

    private Association.One<Contact> contact = belongsTo(contactRelationship);

    public ContactPoint() {
    }

    /**
     * Each subclass passes its fixed type here ("EMAIL" for EmailAddress), so type is set before
     * any value is stored.
     */
    protected ContactPoint(String type) {
        this.type = type;
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    /**
     * Builds the point from a stored row; the column names must match the field names read here.
     */
    public ContactPoint(ResultSet rs) throws SQLException {
        type = rs.getString("type");
        value = rs.getString("value");
        label = rs.getInt("label");
        customLabel = rs.getString("customLabel");
        trailingDigits = rs.getString("trailingDigits");
        quickDial = rs.getString("quickDial");
        serviceName = rs.getString("serviceName");
        isVIPField = rs.getBoolean("isVIPField");
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        // trailingDigits is recomputed on every value change, so a lookup never compares against
        // an old value.
        trailingDigits = normalize(value);
    }

    /** The value as reverse lookups compare it; the subclasses define it. */
    protected String normalize(String value) {
        // The base class keeps the value unchanged; EmailAddress trims and lower-cases it.
        return value;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
        // A plain label drops any custom label, so an old custom text does not outlive a label
        // change.
        this.customLabel = null;
    }

    public void setLabel(int label, String customLabel) {
        this.label = label;
        this.customLabel = customLabel;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public void setVIPField(Boolean isVIP) {
        // A null flag counts as not VIP.
        this.isVIPField = isVIP != null && isVIP.booleanValue();
    }

    public Association.One<Contact> getContactAssociation() {
        return contact;
    }

    @Override
    public void beforeSave() throws ActiveRecordException {
        // Runs before every save, so the stored trailingDigits matches value even when value was
        // not set through setValue.
        trailingDigits = normalize(value);
    }
}
