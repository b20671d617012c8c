package com.belraria.pim;

import java.util.List;

/**
 * Contact query helper methods
 */
public abstract class ContactQueryHelper
{
    public static void appendWhereForNameSearch(StringBuilder whereBuilder, List<Object> params, String filter)
    {
        appendWhereForNameSearch(null, whereBuilder, params, filter);
    }
    
    /**
     * Each "?" appended gets exactly one value in params, in the same order. Keep the two in step
     * when editing. The filter must not be null.
     */
    public static void appendWhereForNameSearch(String prefix, StringBuilder whereBuilder, List<Object> params, String filter)
    {
        String beginWithFilter = filter + "%";
        // The prefix is prepended verbatim to each column name, so any separator must be included
        // in it.
        if (prefix == null) {
            prefix = "";
        }
        whereBuilder.append('(');
        whereBuilder.append(prefix);
        whereBuilder.append("firstName LIKE ? OR ");
        whereBuilder.append(prefix);
        whereBuilder.append("lastName LIKE ?");
        params.add(beginWithFilter);
        params.add(beginWithFilter);
        // if user entered a trailing space we want to match based on the first part only, ex. "Joe " matches "Joe Smith"
        int len = filter.length();
        if (len > 0 && filter.charAt(len - 1) == ' ') {
            whereBuilder.append(" OR ");
            whereBuilder.append(prefix);
            whereBuilder.append("firstName LIKE ?");
            params.add(filter.trim() + "%");
        }
        // if the fiter is > 1 char then do first and last name search (will only work if the filter is in the same order
        // in the filter as in DB but will handle case when user enters only first and last name)
        if (len > 1) {
            whereBuilder.append(" OR (");
            whereBuilder.append(prefix);
            whereBuilder.append("firstName LIKE ? AND ");
            whereBuilder.append(prefix);
            whereBuilder.append("lastName LIKE ?)");
            // split on space, if there are 3 or more words just just the first word as first name and the rest as the last name
            int space = filter.indexOf(' ');
            String first, last;
            // The filter is split at the first space only when that space has text on both sides,
            // e.g. "Joe Smith" gives "Joe%" and "Smith%". Otherwise the first character is taken
            // as the first name, e.g. "jsm" gives "j%" and "sm%".
            if (space > 0 && len > 2 && space < len - 1) {
                first = filter.substring(0, space);
                last = filter.substring(space + 1);
            }
            else {
                first = "" + filter.charAt(0);
                last = filter.substring(1);
            }
            params.add(first + "%");
            params.add(last + "%");
        }
        whereBuilder.append(')');
    }
}
