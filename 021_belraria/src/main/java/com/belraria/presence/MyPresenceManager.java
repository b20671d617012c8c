package com.belraria.presence;

/*
 * MyPresenceManager is the single entry point for managing my presence
 * across different communication services.
 */
public class MyPresenceManager {
	private static MyPresenceManager instance = null;
	/**
	 * Private, so instances come only from getInstance.
	 */
	private MyPresenceManager() {}
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	static public MyPresenceManager getInstance()
	{
		if (instance == null) {
			instance = new MyPresenceManager();
		}
		return instance;
	}
	
	public void setMyCustomMessageOnAllServices(String msg) {}
	public void setMyAvailabilityOnAllServices(int availability){}
	
}
