/*
 * Lowercases a formatted address; it undoes no other formatting.
 */
package com.belraria.formatter;

@Deprecated
public abstract class AddressFormatter {
	
	public static String unformat(String formattedAddr){
		return formattedAddr.toLowerCase();
	}

}
