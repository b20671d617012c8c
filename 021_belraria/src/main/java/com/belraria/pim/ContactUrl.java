/*
 * Holds one labelled web address of a contact as a stored record belonging to a Contact. It is
 * built from a label and URL, from a JSON object, or from a result-set row with label and url
 * columns, and is then read or changed through plain accessors.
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
 * A web address of a contact with a free-text label ("Webpage", "blog", ...).
 */
public class ContactUrl extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

    private String label;
    private String url;

    private Association.One<Contact> contact = belongsTo(contactRelationship);

    public ContactUrl() {
    }

    public ContactUrl(String label, String url) {
        this.label = label;
        this.url = url;
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    /**
     * Reads only the label and url columns of the row. Neither value is checked, so a null column
     * leaves a null field.
     */
    public ContactUrl(ResultSet rs) throws SQLException {
        label = rs.getString("label");
        url = rs.getString("url");
    }

    public String getLabel() {
        return label;
    }

    /**
     * The label is free text and is stored as given, with no check against a fixed set of kinds.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
