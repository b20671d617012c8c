/*
 * Cache entry that holds a cell/Wi-Fi snapshot and the fix returned for it, and decides whether a
 * later snapshot differs. Cells count as new when the first cell's cellId, mnc or mcc differs from
 * the cached first cell, or when no fix has been recorded for this entry yet. Wi-Fi is compared
 * only when the cells are not new.
 */
package com.belraria.location;

public class QueryEntry extends CellWifiLocationInfo
{
	private boolean isRequestedCellFixAvailable = false;
	public QueryEntry(CellStationID.CellList cellinf, LocationService.WifiInfo wifiinfo)
	{
		super(cellinf, wifiinfo);
		
	}
	
	public QueryEntry()
	{}
	
	/**
	 * Stores the fix (may be null), marks a non-null fix as a cell/wifi fix
	 * and flags the requested fix as available.
	 * @param fix
	 */
	protected void setCellFix(LBSLocation fix)
	{
		logger.fine("setCellFix");
		location = fix;
		
		if (location != null)
			location.setFixType(4);
	
		// The flag is set even for a null fix, so a failed query still counts as answered.
		isRequestedCellFixAvailable = true;
	}
	
	@Override
	public boolean isNewCellWifiInfo(CellStationID.CellList cellinfo,LocationService.WifiInfo wifiinfo)
	{
		boolean isNew = isNewCellInfo(cellinfo);
		if(isNew)
			return isNew;
			
		isNew = isNewWifiInfo(wifiinfo);
		logger.info("isNewCellWifiInfo"+isNew);
		return isNew;	
	}
	
	
	boolean isNewCellInfo(CellStationID.CellList celllist)
	{
		// Missing or empty incoming cells count as not new, which leaves the decision to the Wi-Fi
		// comparison.
		if(celllist==null || celllist.cellInfo==null || celllist.cellInfo.size()==0)
			return false;
			
		if(cachedcellinfo==null || cachedcellinfo.cellInfo==null || cachedcellinfo.cellInfo.size()==0)
		{
			logger.info("cachedcellinfo is null");
			return true;
		}
		
		if((celllist.cellInfo.get(0).cellId == cachedcellinfo.cellInfo.get(0).cellId)&&
					(celllist.cellInfo.get(0).mnc == cachedcellinfo.cellInfo.get(0).mnc)&&
					(celllist.cellInfo.get(0).mcc == cachedcellinfo.cellInfo.get(0).mcc) && isRequestedCellFixAvailable)
		{
			return false;
		}
		else
			return true;
	}
	
	public boolean isFixAvailable()
	{
		return isRequestedCellFixAvailable;
	}
	
	public void setFixAvailable(boolean isRequestedfix)
	{
		isRequestedCellFixAvailable = isRequestedfix;
	}
}
