/*
 * Keeps the last ten position fixes, newest first, along with the listeners waiting for one. Each
 * new fix enters through addFix, which stores it and at once hands it to every waiting listener
 * whose accuracy demand it meets. The location service then passes the fix on to tracking and
 * raw-data listeners. getMatchingPosition and updateMachingListnerWithBestFix instead answer
 * requests from the stored fixes, by accuracy and age. addFix, the listener add and remove methods
 * and both request-answering methods lock the one shared instance.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LocationCache 
{
	private ZoneLogger  logger = null;
	/**
	 * Upper bound on stored fixes; addFix drops the oldest once ten are held.
	 */
	private static final int MAX_QUEUE_SIZE = 10;
	/**
	 * Ordered newest first because addFix inserts at index 0; it stays null until the first
	 * addFix, and every reader checks for that.
	 */
	ArrayList <LBSLocation> locations;
	
	/**
	 * Pending requesters. updateListnersWithMatchingFix drops each one it serves, while
	 * updateMachingListnerWithBestFix drops only single-fix (type 0) ones.
	 */
	protected ArrayList<LBSLocationListener> positionOservers = new ArrayList<LBSLocationListener>();
	private static LocationCache  instance = null;
	private LocationService locationserviceinstance = LocationService.getInstance();
	
	private LocationCache()
	{
		  logger = new ZoneLogger(locationserviceinstance.getLogger(), LocationCache.class.getName());
	}
	
	public static LocationCache getInstance()
	{
		if (instance == null)
		{
			instance = new LocationCache(); 
		}
		return instance;
	}
	
	public void addPositionListener(LBSLocationListener listener) 
	{
		synchronized(this) 
		{
			instance.logger.finest("isEngineRunning true");
			instance.positionOservers.add(listener);
		}
	}

	public void removePositionListener(LBSLocationListener listener) 
	{
		synchronized(this) 
		{
			instance.positionOservers.remove(listener);
		}
	}

	/**
	 * Scans every stored fix and keeps the last one, in list order, whose horizontal accuracy is
	 * within accuracy and whose age in milliseconds is within maximumAge; because the list is
	 * newest first, that is the oldest qualifying fix. responseTime is not consulted, and a
	 * maximumAge of 0 returns null at once. Example: accuracy 50 and maximumAge 10000 accept a fix
	 * with accuracy 30 taken 4000 ms ago.
	 */
	public synchronized LBSLocation getMatchingPosition(int accuracy, double responseTime, double maximumAge)
	{
		logger.fine("getMachingPosition");
		LBSLocation match = null;
		
		if ((locations == null) || (locations.size() == 0) || (maximumAge == 0))
		{
			return null;
		}
		
		double currentTime = new Date().getTime();
		Iterator<LBSLocation> itr = locations.iterator();
		while (itr.hasNext())
		{
			LBSLocation o  = itr.next();
			if ((o != null) && (o.hasCoords()))
			{
				double requestedAccuracy = accuracy;
				double requestedMaxAge = maximumAge;
				logger.fine("location age is in millisec" + (currentTime-o.getTimestamp()));
				
				if ((requestedAccuracy >= o.getCoords().getHorizontalAccuracy()) && (requestedMaxAge >= (currentTime - o.getTimestamp())))
				{
					match = o;
					requestedAccuracy = o.getCoords().getHorizontalAccuracy();
					logger.fine("getMachingPosition" + requestedAccuracy);
				}
			}
		}
		return match;
	}
	
	/**
	 * Runs after each addFix. Every listener whose accuracy threshold is at least the fix's
	 * horizontal accuracy is given the fix and then dropped; a fix with accuracy 20 reaches a
	 * listener asking for 50 but not one asking for 10. The location service then forwards the fix
	 * to tracking listeners and, when the fix type is 1, to raw-data listeners.
	 */
	private LBSLocation updateListnersWithMatchingFix(LBSLocation fix)
	{
		LBSLocation match = null;
		LBSLocation recentLocation= fix;
		double accuracy = -1;
		Coordinates tempCoords = null;
		
		logger.finest("updateListnersWithMatchingFix");
		if ((recentLocation == null) || (recentLocation.hasCoords() == false))
		{
			return match;
		}
		tempCoords = recentLocation.getCoords();
		if (tempCoords != null)
		{
			accuracy = tempCoords.getHorizontalAccuracy();
		}
		logger.fine("accuracy is " + accuracy);
		// -1 marks a missing Coordinates object, and such a fix reaches no listener and no
		// tracking or raw-data listener either.
		if (accuracy != -1)
		{
			// Removal waits for a second list because removing from positionOservers while its
			// iterator is open would throw ConcurrentModificationException.
			ArrayList<LBSLocationListener> toBeRemoved = new ArrayList<LBSLocationListener>();
			Iterator<LBSLocationListener> itr = positionOservers.iterator();
			while (itr.hasNext())
			{
				LBSLocationListener o  = itr.next();
				if (o != null)
				{
					if (accuracy <= o.getAccuracy()) 
					{
						logger.info("Not a TRACKING_REQUEST ");
						o.update(recentLocation);
						toBeRemoved.add(o);
					}	
				}
			}
			
			Iterator<LBSLocationListener> iter = toBeRemoved.iterator();
			while(iter.hasNext()) 
			{
				LBSLocationListener listner = iter.next();
				// removePositionListener locks this object again, which Java allows because addFix
				// already holds the same monitor.
				removePositionListener(listner);
			}
			
			locationserviceinstance.updateTrackingListnersWithFix(fix);
			if (fix.getFixType() == 1)
			{
				locationserviceinstance.updateRawDataListners(fix);
			}
		}
		return match;
	}
	
	/**
	 * Same test as getMatchingPosition, but with the listener's own accuracy and maximum age. If
	 * the first fix with coordinates does not qualify, the newest fix (index 0) becomes the
	 * fallback, and a later qualifying fix replaces it. The result is non-null whenever any stored
	 * fix has coordinates and null when none does.
	 */
	private LBSLocation getBestMachAvailable(LBSLocationListener listner)
	{
		LBSLocation match = null;
		
		if (locations == null)
		{
			return match;
		}
		
		double currentTime = new Date().getTime();
		Iterator<LBSLocation> itr = locations.iterator();
		while (itr.hasNext())
		{
			LBSLocation o  = itr.next();
			
			if ((o != null) && (o.hasCoords()))
			{
				double requestedAccuracy = listner.getAccuracy();
				double requestedMaxAge = listner.getMaximumAge();
				
				if ((requestedAccuracy >= o.getCoords().getHorizontalAccuracy()) && (requestedMaxAge >= (currentTime - o.getTimestamp())))
				{
					match = o;
					requestedAccuracy = o.getCoords().getHorizontalAccuracy();
					requestedMaxAge = o.getTimestamp();
				}
			
				if (match == null)
				{
					match = getRecentFix();
				}
			}
		}
		return match;
	}
	
	private LBSLocation getErrorLocation(int type)
	{
		return new LBSLocation(true, type);
	}
	
	/**
	 * Answers only the first listener whose getSvsMessageId equals messageid. It sends the best
	 * stored fix, or an error location of type 1 when none is found, then unregisters single-fix
	 * listeners and leaves the others registered. Nothing happens if no listener carries that id.
	 */
	protected synchronized void updateMachingListnerWithBestFix(String messageid)
	{
		LBSLocationListener listener = null;
		Iterator<LBSLocationListener> itr = null;
		
		logger.info("updateMachingListnerWithBestFix");
		LBSLocation location = null;
		itr = positionOservers.iterator();
	
		while (itr.hasNext())
		{
		    LBSLocationListener o  = itr.next();
		    if ((o != null) && (messageid.equals(o.getSvsMessageId())))
		    {
		    	listener = o;
		    	break;
		    }
		}
		
		if (listener != null)
		{
			location = getBestMachAvailable(listener);
			
			if(location == null)
			{
				logger.info("location null");
				location = getErrorLocation(1);
			}
			
			logger.finest("location update");
			listener.update(location);
			// type 0 is a single fix request
			if (listener.getType() == 0)  
			{
				logger.finest("LBSConstants.SINGLE_FIX_REQUEST");
				removePositionListener(listener);
			}
		}
	}
	
	/**
	 * Newest stored fix; getBestMachAvailable calls it only inside its loop, so the list is
	 * non-empty then.
	 */
	private LBSLocation getRecentFix()
	{
		LBSLocation location = null;
		if (locations != null)
		{
			location = locations.get(0);
		}
		return location;
	}

	/**
	 * Example: with ten fixes stored, the eleventh evicts the oldest and the size stays ten;
	 * listeners are then notified while this monitor is still held.
	 */
	protected synchronized void addFix(LBSLocation fix)
	{
		if (locations == null)
		{
			locations = new ArrayList <LBSLocation>();
		}
		
		if (locations.size() >= MAX_QUEUE_SIZE)
		{
			locations.remove(locations.size()-1);	
		}
		locations.add(0, fix);	
		updateListnersWithMatchingFix(fix);
	}
	
	public int size()
	{
		return ((locations == null) ? 0: locations.size());
	}
	
	public ArrayList<LBSLocationListener> getPositionOservers () 
	{
		return positionOservers;
	}
}
