package com.belraria.mail.transports.eas;

import java.net.URI;

/**
 * Class to hold and save the cookies.  Analogous to a CookieStore in Java's
 * Cookie management, but has a simpler implementation
 */
public class CookieStore
{
	/**
	 * Holds one cookie string for the whole store, so the URI passed to get and put has no effect
	 * on which value is kept.
	 */
	private String cookieData = null;

	public synchronized String get(URI uri)
	{
		return cookieData;
	}

	/**
	 * Replaces any earlier value outright; cookies from separate responses are not merged.
	 */
	public synchronized void put(URI uri, String cookieValue)
	{
		cookieData = cookieValue;
	}
}
