package com.belraria.oasis.util;

import org.json.JSONObject;

/**
 * String helpers.
 */
public class StringUtils {
    /**
     * The string as a JSON string literal: in double quotes, with quotes, backslashes and
     * control characters escaped.
     */
    public static String quote(String s) {
        return JSONObject.quote(s);
    }

    /**
     * The string with its first character in upper case.
     */
    public static String capitalize(String s) {
        // null and "" are returned unchanged.
        if (s == null || s.length() == 0)
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /**
     * Trims the string, turns each run of white space into one space and cuts the result to at
     * most max characters. Null gives "".
     */
    public static String squeezeWhiteSpaceAndLimitTo(String s, int max) {
        if (s == null)
            return "";
        String squeezed = s.trim().replaceAll("\\s+", " ");
        // max must not be negative. Example: "  a \n b  " with max 2 gives "a "; the cut can leave
        // a trailing space.
        return squeezed.length() > max ? squeezed.substring(0, max) : squeezed;
    }
}
