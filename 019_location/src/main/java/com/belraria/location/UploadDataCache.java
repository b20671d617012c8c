/*
 * Keeps up to five recent cell/Wi-Fi snapshots with their locations in a lazily created singleton
 * list, newest first.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;

public class UploadDataCache
{
	private final static int MAX_CACHE_SIZE = 5;
	
	/**
	 * Stays null until the first add or remove call creates it; index 0 always holds the newest
	 * entry.
	 */
	ArrayList<UploadEntry> uploadData;
	
	private static UploadDataCache instance;
	
	private ZoneLogger logger = new ZoneLogger(LocationService.getInstance().getLogger(), this.getClass().getName());
	
	private UploadDataCache()
	{
		
	}
	
	public static synchronized UploadDataCache getInstance()
	{
		if(instance==null)
		{
			instance= new UploadDataCache();
		}
		
		return instance;
	}
	
	public void addCellWiFiLocationInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo,LBSLocation location)
	{
		if (uploadData == null)
			uploadData = new ArrayList<UploadEntry>();
		
		/*
		 * If we are filling the cache remove the oldest entry
		 */
		if (uploadData.size() >= MAX_CACHE_SIZE)
			uploadData.remove(uploadData.size() - 1);
		
		UploadEntry cellWifiLocInfo = new UploadEntry(cellinf,wifiinfo,location);
		logger.info("addCellWiFiInfo");
		// Inserting at index 0 keeps the newest entry first, so trimming the end drops the oldest;
		// a sixth add removes index 4 and the size stays 5.
		uploadData.add(0,cellWifiLocInfo);	
	}
	
	/**
	 * Removes only the newest entry at index 0 and adds nothing; an empty list is left unchanged.
	 */
	public void removeResetAddCellWiFiLocationInfo()
	{
		if (uploadData == null) 
			uploadData = new ArrayList<UploadEntry>();
		
		//Remove the last location
		if (uploadData.size() >= 1)
			uploadData.remove(0);
		
		logger.info("removeResetAddCellWiFiLocationInfo");
	}
	
	/**
	 * With an empty cache any non-null input counts as new; otherwise the input is not new as soon
	 * as one non-null entry matches it.
	 */
	public boolean isNewCellWiFiInfo(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
	{
		if(uploadData==null || uploadData.size()==0)
		{			
			if(cellinf==null && wifiinfo==null)
				return false;
			else
				return true;
		}
			
		boolean isNew=true;
		
		for (int i = 0; i < uploadData.size(); i++)
		{	
			UploadEntry curr = uploadData.get(i);
			if (curr != null) {
				isNew = (curr).isNewCellWifiInfo(cellinf, wifiinfo);
				if(isNew == false)
				{
					return isNew;
				}
			}
		}
			
		logger.info("isNewCellWiFiInfo"+isNew);
		return isNew;	
	}
	
	/**
	 * Attaches the location to the newest entry only; on an empty cache it just warns.
	 */
	public void setLocation(LBSLocation location)
	{
		if (uploadData==null || uploadData.size()==0) 
		{
			logger.warning("setLocation uploadData is null");
			return;
		}
		
		UploadEntry cellWifiInfo = uploadData.get(0);
		if(cellWifiInfo!=null)
			cellWifiInfo.setFix(location);
	}
	
	/**
	 * Returns the newest entry's fix, which is null if no location was set for it.
	 */
	public LBSLocation getLastUploadedLocation()
	{
		if(uploadData!=null && uploadData.size()>0) 
		{
			UploadEntry upEntry = uploadData.get(0);
			logger.info("returning last uploaded location"); 
			return upEntry.getFix();
		}
		
		return null;
	}
}
