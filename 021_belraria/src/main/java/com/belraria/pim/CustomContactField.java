/*
 * Holds one name/value pair of a contact as a stored record belonging to a Contact. It is built
 * from the pair, from a JSON object or from a result-set row, and afterwards only getters expose
 * it.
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
 * A named value of a contact that has no field of its own.
 */
public class CustomContactField extends ActiveRecordBase {

    private static final long serialVersionUID = 1L;

    public static final Relationship<Contact> contactRelationship = Relationship.belongsTo(Contact.class);

    private String name;
    private String value;

    /**
     * Links the field to its owning contact through the shared contactRelationship.
     */
    private Association.One<Contact> contact = belongsTo(contactRelationship);

    public CustomContactField() {
    }

    public CustomContactField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void setFromJSONObject(JSONObject jsonObject) throws ActiveRecordException {
        ActiveRecord.setFromJSONObjectUsingReflection(this, jsonObject);
    }

    /**
     * Takes the name and value columns as they are, so a null column gives a null field.
     */
    public CustomContactField(ResultSet rs) throws SQLException {
        name = rs.getString("name");
        value = rs.getString("value");
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
