/*
 * Hands out one shared CookieStore per hostname and username pair, creating it on first request
 * and dropping it on remove; all outside access goes through the two static synchronized methods,
 * which lock on the class.
 */
package com.belraria.mail.transports.eas;

import java.util.Hashtable;

/**
 * Singleton that keeps one cookie store per host and user.
 */
public class CookieStoreManager
{
	private static CookieStoreManager instance = null;
	private Hashtable<String,CookieStore> stores = new Hashtable<String,CookieStore>();

	private CookieStore getStore(String hostname, String username)
	{
		// Example: host h and user u give the key h/u; a null part becomes the text null through
		// string concatenation.
		String key = hostname + "/" + username;
		CookieStore store = stores.get(key);
		
		// An unknown key gets a new empty store that is kept, so later calls with the same pair
		// return that same instance.
		if (store == null)
		{
			store = new CookieStore();
			stores.put(key, store);
		}
		
		return store;
	}

	private void removeStore(String hostname, String username)
	{
		String key = hostname + "/" + username;
		// Removing a key that is not present does nothing.
		if (stores.containsKey(key))
		{
			stores.remove(key);
		}
	}
	
	private static synchronized CookieStoreManager getInstance()
	{
		if (CookieStoreManager.instance == null)
		{
			CookieStoreManager.instance = new CookieStoreManager();
		}
		
		return CookieStoreManager.instance;
	}

	public static synchronized CookieStore get(String hostname, String username)
	{
		return CookieStoreManager.getInstance().getStore(hostname, username);
	}

	public static synchronized void remove(String hostname, String username)
	{
		CookieStoreManager.getInstance().removeStore(hostname, username);
	}
}
