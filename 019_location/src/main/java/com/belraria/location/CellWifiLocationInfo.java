/*
 * Caches the last cell list and Wi-Fi scan together with a position fix and a separate Wi-Fi fix,
 * and judges whether newly collected data differs enough from the cache to count as new.
 * isNewCellWifiInfo checks the cells first and falls back to the Wi-Fi comparison only when they
 * are unchanged. The checks only read the cache; it changes only through the setters and
 * constructors.
 */
package com.belraria.location;

import com.belraria.location.CellStationID.CellList;
import com.belraria.location.LocationService.WifiInfo;
import com.belraria.oasis.util.ZoneLogger;

/**
 * Class representing the cell and wifi grouping
 *
 */
class CellWifiLocationInfo {
	public ZoneLogger logger;
	protected CellList cachedcellinfo; //cellinfo cached in wifi fix.
	protected LBSLocation location = null;  // cell fix
	protected WifiInfo cachedwifiinfo; // wifiinfo cached in wifi fix.
	private LBSLocation wifiFix; // wifi fix
	
	public CellWifiLocationInfo(CellList cellinf , WifiInfo wifiinfo , LBSLocation lbslocation)
	{
		logger = new ZoneLogger(LocationService.getInstance().getLogger(), CellWifiLocationInfo.class.getName());
		this.setCellinfo(cellinf);
		this.setWifiinfo(wifiinfo);
		if(lbslocation!=null)
        {
        	this.location = lbslocation;
        }
	}
	public CellWifiLocationInfo(CellList cellinf , WifiInfo wifiinfo)
	{
		logger= new ZoneLogger(LocationService.getInstance().getLogger(), CellWifiLocationInfo.class.getName());
		this.setCellinfo(cellinf);
		this.setWifiinfo(wifiinfo);
	}
	public CellWifiLocationInfo()
	{
		logger= new ZoneLogger(LocationService.getInstance().getLogger(), CellWifiLocationInfo.class.getName());
	}
	protected LBSLocation getFix() 
	{
		return location;
	}
	/**
	 * setCellFix and setFix both mark the stored fix as type 4 and setGpsFix as type 3; each
	 * dereferences fix, so passing null throws NullPointerException.
	 */
	protected void setCellFix(LBSLocation fix) {
		logger.fine("setCellFix");
		this.location =  fix;
		this.location.setFixType(4);
	}
	protected void setFix(LBSLocation fix) {
		logger.fine("setFix");
		this.location =  fix;
		this.location.setFixType(4);
	}
	protected void setGpsFix(LBSLocation fix) {
		logger.fine("setGpsFix");
		this.location =  fix;
		this.location.setFixType(3);
	}
	public CellList getCellinfo() 
	{
		return cachedcellinfo;
	}
	protected void setCellinfo(CellList cellinfo) {
		this.cachedcellinfo = cellinfo;;
	}
	
	public boolean isNewCellWifiInfo(CellList cellinfo , WifiInfo wifiinfo)
	{
		boolean isNew = isNewCellInfo(cellinfo);
		if(isNew)
			return isNew;
		isNew =  isNewWifiInfo(wifiinfo);
		logger.fine("isNewCellWifiInfo" + isNew);
		return isNew;
	}

	boolean isNewCellInfo(CellList celllist)
	{
		// Empty incoming data never counts as new, while any non-empty list counts as new against
		// an empty cache.
		if(celllist == null || celllist.cellInfo== null || celllist.cellInfo.size()==0)
		{
			return false; 
		}
		else
		{
			if(cachedcellinfo == null || cachedcellinfo.cellInfo == null || cachedcellinfo.cellInfo.size()==0)
			{
				logger.info("cachedcellinfo is null");
				return true; 
			}
			else
			{
				// Only the first cell is compared, on cellId, mnc and mcc; lac, signal strength
				// and the rest of the list are ignored.
				if( (celllist.cellInfo.get(0).cellId == cachedcellinfo.cellInfo.get(0).cellId
						&& celllist.cellInfo.get(0).mnc == cachedcellinfo.cellInfo.get(0).mnc
						&& celllist.cellInfo.get(0).mcc == cachedcellinfo.cellInfo.get(0).mcc))
					return false;
				else
				{
					return true;
					
				}
			}	
		}
	}
	public WifiInfo getWifiinfo() 
	{
		return cachedwifiinfo;
	}
	public void setWifiinfo(WifiInfo wifiinfo) {
		this.cachedwifiinfo = wifiinfo;;
	}
	
	public LBSLocation getWifiFix() {
		return wifiFix;
	}
	public void setWifiFix(LBSLocation fix) 
	{
		this.wifiFix = fix;
	}
	boolean isNewWifiInfo(WifiInfo wifiinfo)
	{
		int miss =0;
		// Losing cached Wi-Fi data counts as a change, but having none before and none now does
		// not.
		if(wifiinfo == null && cachedwifiinfo != null)
	     {
			logger.info("wifiinfo is null");
	    	return true;
	     }
	     else if(wifiinfo == null || wifiinfo.wifiAp == null)
	    	 return false;
	     else if(cachedwifiinfo == null || cachedwifiinfo.wifiAp == null)
	     {
				logger.info("cachedwifiinfo is null");

	    	 return true;
	     }
	     else
	     {
			// Counts incoming access points whose BSSID is absent from the cache; access points
			// that vanished from the cache are not counted.
			for(int i =0; i < wifiinfo.wifiAp.size(); i++)
	    	 {
	    		 if(!isBssidPresentInCache(wifiinfo.wifiAp.get(i).bssid))
	    			 miss++;
	    	 }
			logger.info(" wifiinfo.length is  "+ wifiinfo.wifiAp.size() + "cachedwifiinfo.length" + cachedwifiinfo.wifiAp.size() + "miss are "+ miss);
	    	 if( miss== 0)
	    		 return false;
	    	 else
	    	 {
	    		 int missesAllowed = 0;
	    		 // Tolerance grows with the scan: more than 5 access points allow 4 misses,
	    		 // otherwise size/2 - 1, so 4 access points allow 1 and 2 misses mean new, and
	    		 // with 1 access point (1/2 - 1 = -1) any miss means new.
	    		 if(wifiinfo.wifiAp.size()>5)
	    			 missesAllowed = 4;
	    		 else
	    			 missesAllowed =(wifiinfo.wifiAp.size()/2)-1;
	    		 if(miss > missesAllowed)
	    		 {
	    			 logger.info("miss are "+ miss + "missesAllowed are "+ missesAllowed);
	    			 return true;
	    		 }
	    		 else
	    			 return false;
	    	 }
	     }
	}
	boolean isBssidPresentInCache(String bssid)
	{
		// A null BSSID is never found, so it counts as a miss.
		if(cachedwifiinfo != null && bssid != null)
		{
			for(int i = 0; i < cachedwifiinfo.wifiAp.size() ; i++)
			{
				if(bssid.compareTo(cachedwifiinfo.wifiAp.get(i).bssid)==0)
				 {
					return true;
				 }
			}	
		}
        return false;
	}
}
