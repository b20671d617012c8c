/*
 * An ActiveRecord model of a contact's address that belongs to one Contact through the shared
 * contactRelationship. It can be filled from JSON through reflection, from a ResultSet row, or by
 * its setters. getType and both setType methods read and write the label field, so the type and
 * the custom label change together.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordBase;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Association;
import com.belraria.oasis.activerecord.Relationship;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A contact's postal address in fields. label is its kind (home, work, other, ...) and customLabel
 * the user's own label. FreeformLocation keeps the address as one text
 * (freeformAddress) instead.
 */
public class Location extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all instances and handed to belongsTo, so every Location's contact association is
     * built from the same relationship.
     */
    public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

    protected int label;
    protected String customLabel;
    protected String streetAddress;
    protected String city;
    protected String state;
    protected String zipCode;
    protected String country;
    protected boolean isVIPField;
    protected String freeformAddress;
    protected Double latitude;
    protected Double longitude;

    private Association.One<Contact> contact = belongsTo(contactRelationship);

    public Location() {
    }

    public Location(String streetAddress, String city, String state, String zipCode, String country) {
        this.streetAddress = streetAddress;
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
        this.country = country;
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    /**
     * Reads only the label through isVIPField columns, so freeformAddress, latitude and longitude
     * stay null on a row-built object.
     */
    public Location(ResultSet rs) throws SQLException {
        label = rs.getInt("label");
        customLabel = rs.getString("customLabel");
        streetAddress = rs.getString("streetAddress");
        city = rs.getString("city");
        state = rs.getString("state");
        zipCode = rs.getString("zipCode");
        country = rs.getString("country");
        isVIPField = rs.getBoolean("isVIPField");
    }

    public int getType() {
        return label;
    }

    /**
     * Clears customLabel, so switching to a built-in type drops any earlier custom label.
     */
    public void setType(int type) {
        this.label = type;
        this.customLabel = null;
    }

    public void setType(int type, String customLabel) {
        this.label = type;
        this.customLabel = customLabel;
    }

    public String getCustomLabel() {
        return customLabel;
    }

    public String getStreetAddress() {
        return streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setVIPField(Boolean isVIP) {
        // A null argument is stored as false.
        this.isVIPField = isVIP != null && isVIP.booleanValue();
    }

    public Association.One<Contact> getContactAssociation() {
        return contact;
    }
}
