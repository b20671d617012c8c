/*
 * Turns one line of package-manager listing text into a package name and a submission string,
 * orders entries by name and writes them as JSON objects. Each parser splits the line on spaces,
 * and the tokenizer merges runs of spaces. fromDPkg wants a status, name and submission column.
 * fromIPkg wants a name, a separator column and the submission.
 */
package com.belraria.packageinfo.services;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class ItemInfo implements Comparable<ItemInfo>, JSONString {
    String name = "Unset";
    String submission = "none";
    
    public static ItemInfo fromDPkg(String line) {
    	ItemInfo item = new ItemInfo();
    	
    	// Lines starting with "|" give null instead of an entry.
    	if (line.startsWith("|")) {
    		return null;
    	}
    	
    	// A line without a space cannot hold three columns, so it is dropped.
    	int index = line.indexOf(' ');
    	if (index == -1) {
    		return null;
    	}
    	
        StringTokenizer st = new StringTokenizer(line, " ");
    	if (!st.hasMoreTokens()) {
    		return null;
    	}

        // Skip the status column
        st.nextToken();
    	if (!st.hasMoreTokens()) {
    		return null;
    	}
        
        // Example: "ii bash 5.1-6 ..." gives the name "bash" and the submission "5.1-6". Fewer
        // than three tokens gives null.
        item.name = st.nextToken();

        if (!st.hasMoreTokens()) {
    		return null;
    	}
        
        item.submission = st.nextToken();

    	return item;
    }
    
    public static ItemInfo fromIPkg(String line) {

    	StringTokenizer st = new StringTokenizer(line, " ");

    	if (!st.hasMoreTokens()) {
    		return null;
    	}
    	
        ItemInfo item = new ItemInfo();
        
        item.name = st.nextToken();
        
        // For "foo - 1.2" the name is "foo" and the submission "1.2". If the line has fewer
        // tokens, the submission keeps its default of "none".
        if (st.hasMoreTokens()) {
	        st.nextToken();
	        if (st.hasMoreTokens()) {
	            item.submission = st.nextToken();
	        }
        }
        
    	return item;
    }

	public int compareTo(ItemInfo other) {
		// Only names are compared, so two entries with the same name sort as equal.
		return name.compareTo(other.name);
	}

	public String toJSONString() {
		JSONObject toReturn = new JSONObject();
		try {
			toReturn.put("name", name);
			toReturn.put("submission", submission);
			return toReturn.toString();
		} catch (JSONException e) {
			// If the JSON cannot be built, null is returned instead of the object text.
			return null;
		}
	}
}
