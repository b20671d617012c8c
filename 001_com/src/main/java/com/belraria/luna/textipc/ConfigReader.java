/*
 * Parses INI-style text with [group] headers and key=value lines, skipping blank lines and lines
 * that start with '#'. One method builds a table of every group's pairs from the whole reader. The
 * other scans for one named group and stores its pairs in this Hashtable itself, so repeated loads
 * add to and overwrite the same map.
 */
package com.belraria.luna.textipc;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Hashtable;

public class ConfigReader extends Hashtable<String, String>{
	private static final long serialVersionUID = 1L;

	/**
	 * Returns all group key-value pairs in a hash table.
	 */
	public Hashtable<String, Hashtable<String, String>> getAllGroupKeyValues(BufferedReader in) 
	throws IOException {
		Hashtable<String, Hashtable<String, String>> 	ret = new Hashtable<String, 
								Hashtable<String, String>> ();
		String 					line = null;
		String					grp = null;
		Hashtable<String, String> values = null;
		
		line = in.readLine();
		while (null != line) {
			line = line.trim();
			// The line is trimmed first, so indented comments and headers are recognised here.
			if (line.length() > 0 && line.charAt(0) != '#' && line.charAt(0) != '\n') {
				if (line.charAt(0) == '[' && line.charAt(line.length()-1) == ']') {
					// A group is stored only when the next header starts, or after the loop ends;
					// a repeated group name replaces the earlier table.
					if (null != grp && null != values)
						ret.put(grp, values);
					grp = line.substring(1, line.length() -1);
					values = new Hashtable<String, String>();
				} else {
					int		len = line.length();
					int		i = line.indexOf('=');
					// Lines before the first header, or lines without '=', are dropped. The first
					// '=' splits the line, so "a = b=c" gives key "a" and value "b=c".
					if (i >= 0 && null != values) {
						String	key = line.substring(0, i).trim();
						String	val = "";
						// A line ending in '=', such as "key=", keeps the empty value.
						if (i < (len -1)) {
							val = line.substring(i+1, len).trim();
						}
						values.put(key, val);
					}
				}
			}
			line = in.readLine();
		} 		
		if (null != grp && null != values)
			ret.put(grp, values);
		
		return ret;
	}

	/**
	 * Reads the given group of key=value pairs from the reader into the internal
	 * Hashtable. Returns true, if the group was found.
	 */
	public boolean loadGroupKeyValues(BufferedReader in, String group) 
	throws IOException {
		boolean 	fOK = false;
		if (group == null) throw new NullPointerException("Group name cannot be null");
		String			line = null;
		final String	grp = new String("[" + group.trim() + "]");
		int				i;
		String			key;
		String			val;
		
		line = in.readLine();
		while (null != line) {
			// Only a whole line equal to "[group]" after trimming matches, so surrounding spaces
			// in the name are ignored.
			if (line.trim().compareTo(grp) == 0) {
				fOK = true;				
				line = in.readLine();
				while (null != line) {
					final int len = line.length();
					i = len;
					key = "";
					val = "";
					if (0 != len && '\n' != line.charAt(0) && '#' != line.charAt(0)) {
						// The next header ends the group, and the outer loop's read then moves
						// past that header line.
						if ('[' == line.charAt(0)) break;
						for (int j=0; j<len; j++) 
							if (line.charAt(j) == '=') {
								i = j;
								break;
							}
						if (i != len) {
							key = line.substring(0, i).trim();
							if (i < len-1) 
								val = line.substring(i+1, len).trim();
							put(key, val);
						} else
							put(line.trim(), val);
					}
					line = in.readLine();
				}
			}
			line = in.readLine();
		} 
		
		return fOK;
	}
}
