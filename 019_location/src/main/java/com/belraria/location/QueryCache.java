/*
 * Remembers the five most recent cell and Wi-Fi scans, newest first, each as a QueryEntry that can
 * later carry the position resolved for it. Call addCellWiFiInfo for a scan, then setLocation once
 * its fix arrives, because setLocation always writes to the newest entry. isNewCellWiFiInfo and
 * getMatchingCellWifiLocation compare a scan with the stored entries through
 * QueryEntry.isNewCellWifiInfo. The first reports whether any entry matches; the second returns
 * the stored fix of a matching entry.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;

public class QueryCache 
{
	private ZoneLogger  logger = new ZoneLogger(LocationService.getInstance().getLogger(), QueryCache.class.getName());
	private static final int MAX_CACHE_SIZE = 5;
	ArrayList  <QueryEntry> nonGpsData;
	
	
	private static QueryCache  instance = null;
	
	private QueryCache ()
	{
		
	}
	
	public static synchronized QueryCache getInstance()
	{
		if (instance == null)
		{
			instance = new QueryCache(); 
		}
		return instance;
	}
	
	public void addCellWiFiInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
	{
		if (nonGpsData == null)
		{
			nonGpsData = new ArrayList <QueryEntry>();
		}
		 
		 // Evicts the oldest entry so that at most five remain after the insert below.
		 if (nonGpsData.size() >= MAX_CACHE_SIZE)
		{
			 nonGpsData.remove(nonGpsData.size()-1);	
		}
		 
		QueryEntry cellWifiInfo = new QueryEntry(cellinf, wifiinfo);
		logger.info("addCellWiFiInfo");
		nonGpsData.add(0, cellWifiInfo);	
	}

	public boolean isNewCellWiFiInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
	{
		// With nothing stored, a scan counts as new unless both the cell and Wi-Fi data are null.
		if((nonGpsData == null) || (nonGpsData.size() == 0))
		{
			if ((cellinf == null) && (wifiinfo == null))
			{
				return false;
			}
			else
			{
				return true;
			}
		}
		
		boolean isNew = true;
		// Returns false at the first entry that reports a match.
		for(int i = 0; i<nonGpsData.size(); i++)
		{
			QueryEntry  curr = nonGpsData.get(i);
			if (curr != null)
			{
				isNew = curr.isNewCellWifiInfo(cellinf, wifiinfo);
				if (isNew == false)
				{
					return isNew;
				}
			}
		}
		logger.info("isNewCellWiFiInfo" + isNew);
		return isNew;
	}
	
	public void setLocation(LBSLocation location)
	{
		if (nonGpsData == null)
		{
			logger.warning("setLocation nonGpsData is null");
			return;
		}
		
		QueryEntry cellWifiInfo = nonGpsData.get(0);
		if (cellWifiInfo != null)
		{
			cellWifiInfo.setCellFix(location);
		}
		else
		{
			logger.warning("getOldestEntryWithNoLocation returns null");
		}
	}

	public LBSLocation  getMatchingCellWifiLocation (CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
	{
		LBSLocation location = null;
		if (nonGpsData == null)
		{
			return location;
		}
		
		boolean isNew = true;
		// The loop does not stop on a match, so the last matching entry in list order, the oldest,
		// supplies the fix. That fix is null if the entry never received one.
		for(int i = 0; i<nonGpsData.size(); i++)
		{
			QueryEntry  curr = nonGpsData.get(i);
			if (curr != null)
			{
				isNew = curr.isNewCellWifiInfo(cellinf, wifiinfo);
				if (isNew == false)
				{
					location = curr.getFix();
				}
			}
		}
		logger.info("getMatchingCellWifiLocation" + location);
		return location;
	}
}
