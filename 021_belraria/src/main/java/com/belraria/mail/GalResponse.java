/*
 * Holds one directory entry and writes it as a JSON object by hand. Entries compare by first name,
 * then last name, then display name, so aggregated results sort by those fields. Addresses
 * accumulate as pre-rendered JSON objects in a buffer. appendToStringBuilder writes the non-empty
 * name fields, followed by that address list.
 */
package com.belraria.mail;

import org.json.JSONObject;

public class GalResponse implements Comparable<GalResponse>
{
    String firstName = "";
    String lastName = "";
    String companyName = "";
    String jobTitle = "";
    String displayName = "";
    /**
     * Stays null until the first address is added, and while it is null no addressList key is
     * written.
     */
    StringBuilder addressListBuilder;

    public void setFirstName(String name) { this.firstName = name; }
    public void setLastName(String name) { this.lastName = name; }
    public void setJobTitle(String name) { this.jobTitle = name; }
    public void setCompanyName(String name) { this.companyName = name; }
    public void setDisplayName(String name) { this.displayName = name; }

    @Override
    public int compareTo(GalResponse other)
    {
        int comparison;

        comparison = this.firstName.compareTo(other.firstName);
        if (comparison != 0) { return comparison; }

        comparison = this.lastName.compareTo(other.lastName);
        if (comparison != 0) { return comparison; }

        comparison = this.displayName.compareTo(other.displayName);
        return comparison;
    }

    /**
     * Each call appends one object, with a leading comma when earlier ones exist; for example type
     * "email", label 2 and value "x" yield {"type":"email", "label":"2", "value":"x"}. The label
     * is written as a quoted string, and only value goes through JSON quoting.
     */
    public void addAddress(String type, int label, String value)
    {
        if (addressListBuilder==null) {
            addressListBuilder = new StringBuilder(256);
        }
        else {
            addressListBuilder.append(",");
        }
        addressListBuilder.append("{\"type\":\"");
        addressListBuilder.append(type);
        addressListBuilder.append("\", \"label\":\"");
        addressListBuilder.append(label);
        addressListBuilder.append("\", \"value\":");
        addressListBuilder.append(JSONObject.quote(value));
        addressListBuilder.append("}");
    }

    public void appendToStringBuilder(StringBuilder response)
    {
        boolean needsComma = false;

        response.append("{");
        needsComma = appendField(response, "\"firstName\":", firstName, needsComma);
        needsComma = appendField(response, "\"lastName\":", lastName, needsComma);
        needsComma = appendField(response, "\"jobTitle\":", jobTitle, needsComma);
        needsComma = appendField(response, "\"companyName\":", companyName, needsComma);

        // The address list needs a leading comma only when some name field was written before it.
        if (addressListBuilder!=null) {
            if (needsComma) response.append(",");
            response.append("\"addressList\":[");
            response.append(addressListBuilder);
            response.append("]");
        }
        response.append("}");
    }

    /**
     * Skips a null or empty value and returns the comma state unchanged; otherwise it writes the
     * value quoted and returns true, so the next field is preceded by a comma.
     */
    boolean appendField(StringBuilder response, String prefix, String value, boolean needsComma)
    {
        if (value!=null && value.length()>0) {
            if (needsComma) response.append(",");
            response.append(prefix);
            response.append(JSONObject.quote(value));
            return true;
        }
        return needsComma;
    }

    @Override
    public String toString()
    {
        StringBuilder response = new StringBuilder(512);
        appendToStringBuilder(response);
        return response.toString();
    }
}
