/*
 * Stores a contact's email address as a ContactPoint of type EMAIL whose lookup key is the
 * trimmed, lower-cased address. Static helpers check an address's shape and find the stored
 * address, or its contact, matching a given text. ContactPoint calls normalize from setValue and
 * beforeSave to write the key, and the finders build the same key before querying trailingDigits.
 */
package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A contact's email address; lookups compare the lower-cased address kept in trailingDigits.
 */
public class EmailAddress extends ContactPoint {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "EMAIL";

    private static final Pattern VALID = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    public EmailAddress() {
        super(TYPE);
    }

    public EmailAddress(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected String normalize(String value) {
        return value == null ? null : value.trim().toLowerCase();
    }

    /** name@domain.tld with no spaces and one '@'. */
    public static boolean isValid(String address) {
        return address != null && VALID.matcher(address.trim()).matches();
    }

    public static EmailAddress findEmailMatch(String address) throws ActiveRecordException {
        if (address == null) {
            return null;
        }
        return ActiveRecord.findFirst(Sql.all(EmailAddress.class).where("trailingDigits = ?", address.trim().toLowerCase()));
    }

    /** The first match of each address, in order; addresses without a match are skipped. */
    public static List<EmailAddress> findEmailMatches(JSONArray addresses) throws ActiveRecordException, JSONException {
        List<EmailAddress> result = new ArrayList<EmailAddress>();
        for (int i = 0; i < addresses.length(); i++) {
            EmailAddress match = findEmailMatch(addresses.getString(i));
            if (match != null) {
                result.add(match);
            }
        }
        return result;
    }

    public static Contact findContactMatch(String address) throws ActiveRecordException {
        EmailAddress match = findEmailMatch(address);
        return match == null ? null : match.getContactAssociation().get();
    }
}
