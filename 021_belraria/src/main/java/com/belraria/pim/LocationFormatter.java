/*
 * Builds display text from a location. A FreeformLocation returns its stored text, with null
 * turned into an empty string. Any other location is put together line by line from its structured
 * fields. appendLine skips blank parts and only adds a newline between lines that are kept, so
 * there are never empty lines.
 */
package com.belraria.pim;

/**
 * Turns a location into display text.
 */
public class LocationFormatter {

    /**
     * The address on lines: street, then "city, state zip", then country; empty parts are left
     * out. A freeform location gives its own text.
     */
    public static String getFullAddress(Location location) {
        if (location instanceof FreeformLocation) {
            String text = ((FreeformLocation) location).getFreeformAddress();
            return text == null ? "" : text;
        }
        StringBuilder sb = new StringBuilder();
        appendLine(sb, location.getStreetAddress());
        // City, state and zip share one line. A comma goes only before the state and a space only
        // before the zip, so city "A", state "B", zip "C" gives "A, B C", and state "B" alone
        // gives just "B".
        StringBuilder cityLine = new StringBuilder();
        if (notEmpty(location.getCity())) {
            cityLine.append(location.getCity().trim());
        }
        if (notEmpty(location.getState())) {
            if (cityLine.length() > 0) {
                cityLine.append(", ");
            }
            cityLine.append(location.getState().trim());
        }
        if (notEmpty(location.getZipCode())) {
            if (cityLine.length() > 0) {
                cityLine.append(' ');
            }
            cityLine.append(location.getZipCode().trim());
        }
        appendLine(sb, cityLine.toString());
        appendLine(sb, location.getCountry());
        return sb.toString();
    }

    private static boolean notEmpty(String s) {
        return s != null && s.trim().length() > 0;
    }

    /**
     * A null or whitespace-only line adds nothing. The kept text is trimmed, and it is preceded by
     * a newline only when something was already written.
     */
    private static void appendLine(StringBuilder sb, String line) {
        if (!notEmpty(line)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(line.trim());
    }
}
