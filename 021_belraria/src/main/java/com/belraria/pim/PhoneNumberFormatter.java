package com.belraria.pim;

/**
 * Phone number text helpers.
 */
public class PhoneNumberFormatter {

    /**
     * Drops the formatting characters of a dialable number: keeps digits, '+', '*', '#', 'p'/'w'
     * (pause and wait) and letters, so "+1 (408) 555-0100" becomes "+14085550100". Null gives null.
     */
    public static String unformat(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(number.length());
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            // isLetterOrDigit also keeps non-ASCII letters and digits. Every other character is
            // dropped, including ',' and ';'.
            if (Character.isLetterOrDigit(c) || c == '+' || c == '*' || c == '#') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
