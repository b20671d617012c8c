/*
 * Collects radio-cell data for network-based positioning from the Location interface. getCellList
 * returns the current serving cells as a timestamped CellList. It takes one base station from the
 * CDMA reply, or every GSM cell from the cell-list reply, and skips cells whose identifiers are
 * all zero or negative. getCellLatLong asks telephony for the radio type and, only on CDMA,
 * returns the base station's latitude and longitude. Both return null when the underlying reply is
 * missing or unsuccessful.
 */
package com.belraria.location;

import java.util.ArrayList;
import java.util.Date;

public class LocationUtility 
{
	/**
	 * Indexes into the string array from getBSLatLong; index 1 holds the status that is compared
	 * against LBSDATAENGINE_STATUS_GPS_SUCCESS.
	 */
	static final int RESPONSE_STATUS    = 1;
	static final int RESPONSE_LAT  	    = 2;
	static final int RESPONSE_LO 	    = 3;
	static final int RESPONSE_BID		= 4;
	static final int RESPONSE_SID		= 5;
	static final int RESPONSE_NID		= 6;

	/* DataEngineStatus */
	protected static String LBSDATAENGINE_STATUS_GPS_SUCCESS = "success";
	
	private LocationService locationserviceinstance = LocationService.getInstance();
	private static LocationUtility instance = null;

	public static LocationUtility getLocationUtilityInterface()
	 {
			 if (instance == null)
			 {
				 instance = new LocationUtility();
			}
			return instance;
     }
	
	public CellStationID.CellList getCellList()
	{
		// -1 marks a field the reply did not supply; mcc is never filled on the CDMA path, so it
		// stays -1 there.
		double cellId = -1.0;
		double mnc = -1.0;
		double lac = -1.0;
		double mcc = -1.0;
		double ss = -1.0;
		boolean isCDMA = false;
		int radioType = 0;
		CellStationID.CellList cellinf = null;
		CellStationID cellStationId = null;
	    // Here the radio type comes from the service's cached flag, whereas getCellLatLong queries
	    // telephony itself.
	    isCDMA = locationserviceinstance.isCDMA;
	    Location locationInterface = Location.getLocationInterface();

		if (isCDMA)
	    {
			String[] result = locationInterface.getBSLatLong();
			
			if (result != null && result[RESPONSE_STATUS].compareTo(LBSDATAENGINE_STATUS_GPS_SUCCESS) == 0)
			{
				/* In case of success populate the cell station ID */
				cellId = Double.parseDouble(result[RESPONSE_BID]);
				// BID, SID and NID go into the cellId, mnc and lac slots, with signal strength
				// fixed at 0.
				mnc = Double.parseDouble(result[RESPONSE_SID]);
				lac = Double.parseDouble(result[RESPONSE_NID]);
				// radio type 4 is CDMA
				radioType = LBSConstants.RADIO_TYPE_CDMA;
				// The cell is kept if any identifier is positive; an all-zero reply yields null.
				if(mnc > 0 || cellId > 0 || lac > 0 || mcc > 0)
				{
					cellStationId = new CellStationID();
					cellinf = cellStationId.new CellList();
					cellinf.timestamp = (new Date()).getTime();
					cellinf.cellInfo = new ArrayList<CellStationID.CellInfo>();
					
					CellStationID cell = new CellStationID();
					CellStationID.CellInfo gsminf = cell.new CellInfo();
					gsminf.mnc = mnc;
					gsminf.cellId = cellId;
					gsminf.mcc = mcc;
					gsminf.lac = lac;
					gsminf.radiotype = radioType;
					gsminf.signalStrength = 0;
					cellinf.cellInfo.add(gsminf);
				}
			}
	    }
		else
		{
			String[] result = locationInterface.getCellList();
			CellStationID cells = new CellStationID(result);
			if(cells != null)
			{
				if(cells.isOk())
				{
					CellStationID.CellInfo[] cellinfo = cells.getGsmCells();
					if(cellinfo != null)
					{
						// The list is created before filtering, so if every cell fails the
						// positive-identifier test, the result is an empty CellList rather than
						// null.
						cellStationId = new CellStationID();
						cellinf = cellStationId.new CellList();
						cellinf.timestamp = (new Date()).getTime();
						cellinf.cellInfo = new ArrayList<CellStationID.CellInfo>();
						for (int i = 0; i < cellinfo.length; i++)
					    {
							mnc = cellinfo[i].mnc;
							mcc = cellinfo[i].mcc;
					        cellId = cellinfo[i].cellId;
					        lac = cellinfo[i].lac;
					        radioType = cellinfo[i].radiotype;
					        ss = cellinfo[i].signalStrength;
					        if(mnc > 0 || cellId > 0 || mcc > 0 || lac > 0)
						    {
					        	CellStationID cell = new CellStationID();
					        	CellStationID.CellInfo gsminf = cell.new CellInfo();
						    	gsminf.mnc = mnc;
								gsminf.cellId = cellId;
								gsminf.mcc = mcc;
								gsminf.lac = lac;
								gsminf.radiotype = radioType;
								gsminf.signalStrength = ss;
								cellinf.cellInfo.add(gsminf);
						    }
					    }
					}
				}	
		    }
		}	
		return cellinf;
	}
	
	public  static CellStationID.CellLatLang getCellLatLong()
	{
		boolean isCDMA = false;
		CellStationID.CellLatLang clat = null;
		PalmIPCHandling_DbusIPC_LBS ipcHandler = LocationService.getIpcInstance();
		Location locationInterface = Location.getLocationInterface();
	    /* Find whether cell is CDMA or not */
	    String[] rsp = ipcHandler.sendSync("tel.getradiotype");
		// A disconnected IPC returns null, and a failed send returns a two-element array with
		// ipc_error in slot 1. In both cases short-circuiting stops before rsp[2] is read, and
		// isCDMA stays false.
		if (rsp != null && rsp[1].equalsIgnoreCase("success") && rsp[2].equalsIgnoreCase("CDMA"))
	    {
	    	isCDMA = true;
	    }
		
	    if (isCDMA)
	    {
	    	String[] result = locationInterface.getBSLatLong();
	    	if (result != null && result[RESPONSE_STATUS].compareTo(LBSDATAENGINE_STATUS_GPS_SUCCESS) == 0)
	    	{
	    		/* In case of success populate the cell Lat and Long */
	    		double lat =  Double.parseDouble(result[RESPONSE_LAT]);
	    		double lng = Double.parseDouble(result[RESPONSE_LO]);
	    		CellStationID cell = new CellStationID();
	    		clat = cell.new CellLatLang(lat, lng);
	    		return clat;
	    	}
	    	return clat;
	    }
	    else
	    {
	    	// Non-CDMA radios get no base-station position here.
	    	return clat;
	    }
	}

}
