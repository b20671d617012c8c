package com.belraria.pim;

import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact's phone number. trailingDigits keeps the last MATCH_DIGITS digits of the number, so
 * "+1 (408) 555-0100" and "555-0100" match each other.
 */
public class PhoneNumber extends ContactPoint {

    /**
     * Keep this value unless old serialized PhoneNumber objects no longer need to load.
     */
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "PHONE";
    /**
     * Seven digits is enough to match local and international forms of the same line but also
     * matches different numbers that share their last seven digits.
     */
    static final int MATCH_DIGITS = 7;

    public PhoneNumber() {
        super(TYPE);
    }

    public PhoneNumber(ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    protected String normalize(String value) {
        // The stored trailingDigits value comes from this, so lookups must use trailing() as well.
        return trailing(value);
    }

    /** The last MATCH_DIGITS digits of a number (all of them when shorter); null gives null. */
    static String trailing(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        // "+1 (408) 555-0100" gives 11 digits, so start is 4 and the result is "5550100". Fewer
        // than 7 digits are kept whole, and no digits give "".
        int start = Math.max(0, digits.length() - MATCH_DIGITS);
        return digits.substring(start);
    }

    public String getTrailingDigits() {
        return trailingDigits;
    }

    public String getQuickDial() {
        return quickDial;
    }

    public void setQuickDial(String quickDial) {
        this.quickDial = quickDial;
    }

    /**
     * A dialable number: at least one digit and only digits, spaces and the characters
     * + - ( ) . / * # and the pause/wait/extension letters p, w, x.
     */
    public static boolean isValid(String number) {
        if (number == null || number.trim().length() == 0) {
            return false;
        }
        boolean hasDigit = false;
        for (int i = 0; i < number.length(); i++) {
            // Lowercasing lets 'P', 'W' and 'X' pass as well.
            char c = Character.toLowerCase(number.charAt(i));
            if (c >= '0' && c <= '9') {
                hasDigit = true;
            } else if (" +-().*#/pwx,;".indexOf(c) < 0) {
                return false;
            }
        }
        // A string of only separators, such as "()-", is rejected.
        return hasDigit;
    }

    /** True when both numbers end in the same MATCH_DIGITS digits. */
    public static boolean numbersAreEqual(String a, String b) {
        String ta = trailing(a);
        String tb = trailing(b);
        // An empty result never matches, so two numbers without digits are not equal.
        return ta != null && tb != null && ta.length() > 0 && ta.equals(tb);
    }

    /** The first stored phone number that matches, or null. */
    public static PhoneNumber findPhoneMatch(String number) throws ActiveRecordException {
        String digits = trailing(number);
        // A number without digits would match every stored record whose trailingDigits is empty,
        // so it finds nothing instead.
        if (digits == null || digits.length() == 0) {
            return null;
        }
        return ActiveRecord.findFirst(Sql.all(PhoneNumber.class).where("trailingDigits = ?", digits));
    }

    /** The contact of the first matching phone number, or null. */
    public static Contact findContactMatch(String number) throws ActiveRecordException {
        PhoneNumber match = findPhoneMatch(number);
        // The first match may belong to no contact, and then this returns null.
        return match == null ? null : match.getContactAssociation().get();
    }

    /** Every contact with a matching phone number, each once. */
    public static List<Contact> findContactMatches(String number) throws ActiveRecordException {
        List<Contact> result = new ArrayList<Contact>();
        String digits = trailing(number);
        if (digits == null || digits.length() == 0) {
            return result;
        }
        List<PhoneNumber> matches = ActiveRecord.find(Sql.all(PhoneNumber.class).where("trailingDigits = ?", digits));
        for (PhoneNumber p : matches) {
            Contact c = p.getContactAssociation().get();
            // The contains check stops a contact with several matching numbers from being listed
            // twice.
            if (c != null && !result.contains(c)) {
                result.add(c);
            }
        }
        return result;
    }
}
