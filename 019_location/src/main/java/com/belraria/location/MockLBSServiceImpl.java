/*
 * Implements LBSService with one fixed location built at construction; every other operation is a
 * no-op.
 */
package com.belraria.location;

import com.belraria.luna.service.ServiceMessage;

public class MockLBSServiceImpl implements LBSService
{
	private Coordinates newCoords;
	private LBSLocation location; 
	
	/**
	 * Always null, so this implementation never reports an error.
	 */
	public String getError()
	{
		return null;
	}
	MockLBSServiceImpl()
	{
		setLocation();
	}
	
	public void checkIfNeedToStopTracking (String appId)
	{
		return;
	}
	
	private void setLocation()
	{
		location = new LBSLocation();
		newCoords = new Coordinates(37.3930943,122.04260767, -17, 12, 10, 0, 0);				
	    location.setCoords(newCoords);
    }
	
	/**
	 * Ignores type and timeout and returns the same LBSLocation instance on every call, so all
	 * callers share one object.
	 */
	public LBSLocation getSingleFix(int type, int timeout)
	{
		return location;
	}

	/**
	 * Delivers the fixed location once, synchronously; no later updates follow, and stopTracking
	 * has nothing to cancel.
	 */
	public void startTracking (LBSLocationListener listener) throws IllegalArgumentException 
	{
		if(location != null)
		{
	      listener.update(location);
		}
	}
	
	public void sendResponseForLocation(LBSLocation fix, ServiceMessage serviceMessage)
	{
		return;
	}
	
	public void startTracking (ServiceMessage message) 
	{
		return;
	}
    public void stopTracking(LBSLocationListener listener)
    {
    	return;
    }
    
	public void replyWithRequestedLocation (ServiceMessage svcMsg) throws IllegalArgumentException
	{
		return;
	}
	
	public void stopTracking ()
	{
		return;
	}

	public void uploadLocation ()
	{
		return;
	}
	
	public void sendResponseForRevLocation (ServiceMessage message, String address, String country, String state, String city, String street, String substreet, String zipcode, boolean status)
	{
		return;
	}
	
	public void getReverseLocation(ServiceMessage message)
	{
		return;
	}
}
