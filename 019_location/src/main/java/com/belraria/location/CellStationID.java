package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;

/**
 * Wrapper class for TIL response data from a cellID fix request.  Calling the constructor will cause all
 *   response fields to be parsed and the status field to be set accordingly.  The various GSM fields of the
 *   object can then be accessed via the getters.  If parsing is successful, the status will show as OK and
 *   the isOk() method will return true.  If either the response is a valid non-gps response or if the response fails
 *   to parse correctly, then the status holds an error description and no cells are returned.
 *
 */
public class CellStationID {

    class WifiProfile {
        String getBssid(){
            return "";
        }
        String getSignalStrength(){
            return "";
        }
    }
    private ZoneLogger logger ;
	private String status;
	private ArrayList<CellInfo> gsmCells;
	
	public CellStationID() {
		logger = new ZoneLogger(LocationService.getInstance().getLogger(), CellStationID.class.getName());
	}
	
	public class CellLatLang {
		double lat;
		double lng;
		public CellLatLang(double lat , double lng) 
		{
			this.lat= lat;
			this.lng= lng;
			
		}
		
	}
	
	public class CellList {
		double timestamp;
		ArrayList<CellInfo> cellInfo;
	}
	
	public class CellInfo {
		double mcc;
		double mnc;
		double lac;
		double cellId;
		double signalStrength;
		int radiotype;
		
		@Override
		public CellInfo clone() {
			CellInfo copy = new CellInfo();
			copy.mcc = this.mcc;
			copy.mnc = this.mnc;
			copy.lac = this.lac;
			copy.cellId = this.cellId;
			copy.signalStrength = this.signalStrength;
			copy.radiotype = this.radiotype;
			return copy;
		}
		
		@Override
		public String toString() {
			StringBuilder s = new StringBuilder();
			s.append("MCC:"); s.append(this.mcc);
			s.append(", MNC:"); s.append(this.mnc);
			s.append(", LAC:"); s.append(this.lac);
			s.append(", ID:"); s.append(this.cellId);
			s.append(", radiotype:"); s.append(this.radiotype);
			s.append(", signalStrength:"); s.append(this.signalStrength);
			return s.toString();
		}
	}


	/**
	 * Parses a TIL response: index 1 is the status, every index from 2 on is a GSM cell list
	 * string; the status ends as the success code, a parse error text, or an invalid-input text.
	 */
	protected CellStationID(String[] tilResponse) {
        boolean dataIsGood = false;
        logger = new ZoneLogger(LocationService.getInstance().getLogger(), CellStationID.class.getName());

        String errorStr = null;
        
        if(tilResponse != null && tilResponse.length >= 2) {
        	// save the status code
        	this.status = tilResponse[1];
        	
            // Cell strings are parsed only when the TIL status is the success code; any other
            // status falls through to "invalid data".
            if (status.equals(LBSDataEngine.LBSDATAENGINE_STATUS_GPS_SUCCESS)) {
            	// initially empty lists
            	gsmCells = new ArrayList<CellInfo>();
            	
                // Each later non-null list replaces the earlier one, so only the last entry's
                // cells are kept; an empty list still counts as good data.
                try {
                    
                    ArrayList<CellInfo> cellinfo;
                    int k = 2;
                    while(k < tilResponse.length) {
                    	// each entry replaces the previously parsed cell list
                        cellinfo = parseTilResponseGsm(tilResponse[k]);
                        if(cellinfo != null) {
                        	gsmCells = cellinfo;
	                        dataIsGood = true;
                        }
                        k++;
                    }
                } catch (IllegalArgumentException e) {
                	gsmCells = null;
                    errorStr = "unrecognized GSM cell info";
                }
            }
        }

        if (dataIsGood) {
        	// mark the object as good
            this.status = LBSDataEngine.LBSDATAENGINE_STATUS_GPS_SUCCESS;
        } else if (errorStr != null) {
        	// mark the status as the error
            this.status = errorStr;
        } else {
            // if none of the above we assume that the invocation was invalid
            if(tilResponse != null && tilResponse.length < 2) {
            	this.status = "TIL response array too small";
            } else {
            	this.status = "invalid data";
            }
        }
        
        logger.fine("CellStationID status is" + status);
    }

    protected boolean isOk() {
        // True only when the status string equals the success code exactly.
        return status != null && status.compareTo(LBSDataEngine.LBSDATAENGINE_STATUS_GPS_SUCCESS) == 0;
    }
    
    protected String getStatus() {
        return status;
    }
    

    /**
     * Returns copies so callers cannot change the stored cells; a failed parse yields an empty
     * array, never null.
     */
    public CellInfo[] getGsmCells() {
    	CellInfo[] gsmArray;
    	if(this.gsmCells == null) {
    		gsmArray = new CellInfo[0];
    	} else {
    		gsmArray = new CellInfo[gsmCells.size()];
    		
    		int i = 0;
    		for(CellInfo cell :gsmCells) {
    			gsmArray[i++] = cell.clone();
    		}
    	}
    	
    	return gsmArray;
    }

    
    /**
     * Splits a space-separated list of cells; null or empty input gives an empty list, a malformed
     * cell throws IllegalArgumentException.
     */
    private ArrayList<CellInfo> parseTilResponseGsm(String cellid) throws IllegalArgumentException {
        
        ArrayList<CellInfo> cellinfo = new ArrayList<CellInfo>();
        CellInfo gsmInfo =null;
        
        if(cellid != null && cellid.length() > 0) {
            int startIndex = 0;
            int endIndex;
            
            int spaceIndex;
            
            // Read the first cell Info (which is not prefixed by a space char).
            // Either this will be the only cell info or the list will at least
            // start with this one
            endIndex = cellid.indexOf(':');
            // The first cell starts at index 0 without a leading space.
            gsmInfo = parseCellInfo(cellid, startIndex, endIndex);
            if(gsmInfo != null ) {
            	cellinfo.add(gsmInfo);
            }
            
            // Now read each additional ones (prefixed by a space)
            // Read while space(s) can be found indicating more cell info
            spaceIndex = cellid.indexOf(' ');
            while(spaceIndex != -1) {
            	
            	startIndex = spaceIndex + 1;
            	endIndex = cellid.indexOf(':', startIndex);
            	gsmInfo =parseCellInfo(cellid, startIndex, endIndex);            	
            	if(gsmInfo != null) {
            		cellinfo.add(gsmInfo);
            	}
            	// Searches for the next space after the current cell's MCC colon, so each loop
            	// moves forward and ends once no space remains.
            	spaceIndex = cellid.indexOf(' ', endIndex);
            }
        }
        return cellinfo;
    }
    
    /**
	 * Parse one GSM cell info of the form: [MCC]:[MNC]:[LAC]:[Cellid];[SignalStrength];
	 * A blank value is stored as -1. A present 'LAC' value sets radiotype 3,
	 * a blank one sets radiotype 5.
	 * 
	 * @param cellid
	 * @param startIndex
	 * @param endIndex index of the ':' ending the MCC value
	 * @throws IllegalArgumentException
	 */
	private CellInfo parseCellInfo(String cellid, int startIndex, int endIndex) {
		// Each field runs to its separator; an empty field stores -1, and a missing separator
		// throws. Example "310:26:1234:5678;-70;" gives mcc 310, mnc 26, lac 1234, cellId 5678,
		// signal -70, radiotype 3.
		CellInfo gsmInfo = new CellInfo();
        //
        // MCC
        //
        if(endIndex == -1)
            throw new IllegalArgumentException("Malformed GSM cell info (MCC) " + cellid);
        if(startIndex ==endIndex)
        	gsmInfo.mcc = -1;
        else
        	gsmInfo.mcc = Integer.parseInt(cellid.substring(startIndex, endIndex)); // mcc 

        //
        // MNC
        //
        startIndex = endIndex + 1;
        endIndex = cellid.indexOf(':', startIndex);
        if(endIndex == -1)
            throw new IllegalArgumentException("Malformed GSM cell info (MNC) " + cellid);
        if(startIndex == endIndex) {
        	gsmInfo.mnc = -1;
        }
        else
        	gsmInfo.mnc = Integer.parseInt(cellid.substring(startIndex, endIndex)); // mnc

        //
        // LAC
        //
        startIndex = endIndex + 1;
        endIndex = cellid.indexOf(':', startIndex);
        if(endIndex == -1)
            throw new IllegalArgumentException("Malformed GSM cell info (LAC) " + cellid);
        if(startIndex == endIndex) {
        	gsmInfo.radiotype = LBSConstants.RADIO_TYPE_WCDMA;
        	gsmInfo.lac = -1;
        }
        else
        {
        	gsmInfo.radiotype = LBSConstants.RADIO_TYPE_GPRS;
        	gsmInfo.lac = Integer.parseInt(cellid.substring(startIndex, endIndex));//lac 
        }
 
        //
        // Cellid
        //
        startIndex = endIndex + 1;
        endIndex = cellid.indexOf(';', startIndex);
        if(endIndex == -1)
            throw new IllegalArgumentException("Malformed GSM cell info (CellID) " + cellid);
        if(startIndex == endIndex)
        	gsmInfo.cellId = -1;
        else
        	gsmInfo.cellId = Integer.parseInt(cellid.substring(startIndex, endIndex));//cellid 
 
        //
        // SignalStrength
        //
        startIndex = endIndex + 1;
        endIndex = cellid.indexOf(';', startIndex);
        if(endIndex == -1)
            throw new IllegalArgumentException("Malformed GSM cell info (SigStr) " + cellid);
        if(startIndex == endIndex)
        	gsmInfo.signalStrength = -1;
        else
        	gsmInfo.signalStrength = Integer.parseInt(cellid.substring(startIndex, endIndex)); //signalStrength
        return gsmInfo;
	}
}
