/*
 * Turns the latest cell and Wi-Fi snapshot into a location fix. execute reads the snapshot from
 * CellWifiCollectionEngine and asks queryCache whether it is new. If it is new, execute builds a
 * JSON query, sends it through the location service and caches the snapshot without a location; if
 * not, it reuses the fix cached for that snapshot. cellFixNotification takes the resulting
 * coordinates, stores them in the cache and in the latest snapshot, and passes them on through
 * addNewFix. The static queryCache is filled only by getInstance, and periodic queries come from
 * registering as a cell/Wi-Fi listener.
 */
package com.belraria.location;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryDataEngine extends LBSDataEngine implements  LocationService.QueryListener,WiFiCellInfoListner
{		
	/**
	 * Guards against registering with CellWifiCollectionEngine twice; schedulePeriodicTask sets it
	 * and removePeriodicTask clears it.
	 */
	private boolean addedAsCellWifiListner=false;
	/**
	 * Registers for query replies before starting the job and reports success unconditionally.
	 */
	public boolean doStart(int requestType) 
	{
		locationserviceinstance.addQueryListener(this);
		startJob(requestType);
     	return true;
	}
	
	
	CellStationID.CellList celllist;
	LocationService.WifiInfo wifiinfo;
	/**
	 * Copied into every query; it stays null until setCarrierName is called.
	 */
	private String carrierName;
	
	public void setCarrierName(String carrName)
	{
		carrierName = carrName;
		logger.info("----------carrierName is----------"+carrierName);
	}
	
	/**
	 * Refreshes the stored snapshot first so that execute queries current readings rather than the
	 * last stored ones.
	 */
	public void startOneTimeJob()
	{
		logger.info("---------setOneTimeJob");
		CellWifiCollectionEngine.getInstance().setLatestCellAndWifiInfo();
		execute();
	}
	
	public void execute()
	{
		logger.info("In CellWifiDataEngine execute");
		// connection state 0: no data connection
		if(locationserviceinstance.currentConnectionState==locationserviceinstance.NO_CONNECTION)
		{
			logger.info("No data connection available so not doing cellWifiQuery ");
			return;	
		}
		
		
		// Without a snapshot there is nothing to query or look up, so neither a request nor a
		// cached fix results.
		CellWifiLocationInfo latestCellWifiInfo = CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo();
		if(latestCellWifiInfo==null)
		{
			logger.warning("latestCellWifiInfo is NULL");
			return;
		}
		
		// Stays 0 in the query when the snapshot has no cell entries.
		int radioType=0;	
		
		try 
		{
		CellStationID.CellList celllist = latestCellWifiInfo.getCellinfo();				
		LocationService.WifiInfo wifiinfo = latestCellWifiInfo.getWifiinfo();
		
		// A snapshot with neither cells nor Wi-Fi gives no query and no cache lookup.
		if(celllist==null && wifiinfo==null)
		{
			logger.info("cellinf and wifiinfo are NULL");
			return;
		}		
		
		// This check chooses between a network query for an unseen snapshot and reusing the fix
		// cached for a known one.
		if(queryCache.isNewCellWiFiInfo(celllist, wifiinfo))
		{
    		JSONObject toSend = new JSONObject();
    		if(celllist!=null && celllist.cellInfo!=null && celllist.cellInfo.size()>0)
    		{
    			JSONObject o;	
    			JSONArray cellArr = new JSONArray();
    			// Only the first cell's radio type is sent, whatever the radio types of the other
    			// cells are.
    			radioType = celllist.cellInfo.get(0).radiotype;
    			
    			
	    	    // Each cell becomes one object with rssi, mnc, cellId, lac and mcc, so three cells
	    	    // give a three-element cellinfo array.
	    	    for(int i = 0; i < celllist.cellInfo.size(); i++)
	    	    {
	    	    	logger.fine("signal strength is "+i+" "+celllist.cellInfo.get(i).signalStrength);
	    			o = new JSONObject();
	    			o.put("rssi", celllist.cellInfo.get(i).signalStrength);
	    			o.put("mnc", celllist.cellInfo.get(i).mnc);
	    			o.put("cellId", celllist.cellInfo.get(i).cellId);
	    			o.put("lac", celllist.cellInfo.get(i).lac);
	    			o.put("mcc", celllist.cellInfo.get(i).mcc);
	    			cellArr.put(o);;
	    	    }
	    	    if(cellArr!=null)
	    	    {
	    	    	toSend.put("cellinfo", cellArr);		
	    	    }
    	    }
    		else  
    		{
    			logger.info("cellinf is null");
    		}
    		    		
    		// radioType and carrierName are added even when the cell list is empty.
    		toSend.put("radioType", radioType);
    		toSend.put("carrierName", carrierName);    		
    		if(locationserviceinstance.appId!=null && locationserviceinstance.appId.startsWith("com.belraria."))
    		{
    			// Drops the "com.belraria." prefix, e.g. "com.belraria.app.maps" is sent as
    			// "app.maps"; any other app id, or null, is sent unchanged.
    			String appName=locationserviceinstance.appId.substring("com.belraria.".length());
    			toSend.put("appName", appName);
    		}
    		else
    		{
    			toSend.put("appName",locationserviceinstance.appId);
    		}
    	    
    	    
    	    // The wifiinfo key is present only when an access point list exists; an empty list is
    	    // sent as an empty array.
    	    if(wifiinfo!=null && wifiinfo.wifiAp!=null)
    		{
    			JSONArray wifiArray = new JSONArray();
    	    	for(int i = 0; i < wifiinfo.wifiAp.size(); i++)
    	    	{
    	    		JSONObject o = new JSONObject();
    	    		o.put("ssid", wifiinfo.wifiAp.get(i).ssid);
    				o.put("rssi", wifiinfo.wifiAp.get(i).rssi);
    				o.put("bssid", wifiinfo.wifiAp.get(i).bssid);
    				o.put("channel", wifiinfo.wifiAp.get(i).channel);
    				wifiArray.put(o);
    	    	}
    			toSend.put("wifiinfo", wifiArray);
    		}
    		
    	    // The platform key is sent only when it is neither null nor empty.
    	    if(locationserviceinstance.getPlatformKey()!=null && !locationserviceinstance.getPlatformKey().equalsIgnoreCase(""))
    		{
    	    	toSend.put("platformkey", locationserviceinstance.getPlatformKey());
    		}
    	    else
    	    {
    	    	logger.info("CellIDDataEngine locationserviceinstance " +" getPlatformKey is null");
    	    }
    	    logger.info("=================Query=============================");
    	    logger.info(" New wifi cell info get the lat long for it To send " + toSend.toString());
    		// The snapshot is cached right after sending, with no location; a location is attached
    		// to the cache later through queryCache.setLocation.
    		locationserviceinstance.sendMessage("luna://location.locationadapter.palm/query", toSend.toString(), "getCellFixCallback"); 
    		//Store the queried cell info without location
    		queryCache.addCellWiFiInfo(celllist, wifiinfo);
	    }
	    else
	    {
	    	// A null result from the cache adds no fix.
	    	LBSLocation fix = queryCache.getMatchingCellWifiLocation(celllist, wifiinfo);
	    	if(fix ==null)
			{
	    		logger.info("Not New CellInfo But cell fix is NUll");
			}
	    	else
	    	{
	    		logger.info("Cell wifi Fix is not null add it");
	    		addNewFix(fix);
	    	}
	    }
		} catch (JSONException e)
		{
			// A JSON failure aborts the query before the send, so nothing is sent and nothing is
			// cached.
			logger.warning("cellexecute"+e);
		}
	}
	
	static final int RESPONSE_STATUS=1;
	/**
	 * Protected so that instances normally come from getInstance, which also sets up queryCache.
	 */
	protected QueryDataEngine()
	{}
	
	private static QueryCache queryCache;
	private static QueryDataEngine instance;
	/**
	 * Lazy and unsynchronized: both the instance and the shared queryCache are created on the
	 * first call.
	 */
	public static QueryDataEngine getInstance()
	{			     
		  if(instance==null)
		  {
			instance = new  QueryDataEngine();
		  }
		  if(queryCache==null)
		  {
			queryCache = QueryCache.getInstance();
		  }
		  return instance;		 
	}
	
	/**
	 * A true error flag is the branch that builds and stores the fix; false is the failure path.
	 */
	public void cellFixNotification(boolean error,String pkey,double latitude,double longitude,double altitude,double velocity,double heading,double horizontalaccuracy,double verticalaccuracy,int status) 
	{			
		LBSLocation fix=new LBSLocation();
		logger.info(" cellFixNotification "+error+"status"+status);
		
		if(error)
	    {
	    	logger.info(" cellFixNotification "+pkey+error+" "+longitude+latitude+altitude);	    						    	
			Coordinates newCoords = new Coordinates(latitude, longitude, altitude, horizontalaccuracy, verticalaccuracy, velocity, heading);
			fix.setCoords(newCoords);
			// Fixes built from a query reply are marked with fix type 3.
			fix.setFixType(3);
			
			
			queryCache.setLocation(fix);
			//Set the location in the last queried cell wifi location
			CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo().setCellFix(fix);
			logger.info(" add cell fix");
			addNewFix(fix);
	    }
		else
		{
			// Only status 1 clears the location of the last queried entry; other failure statuses
			// leave the cache as it is.
			if(status ==1)
			{
				//Failed status: clear the location of the last query
				queryCache.setLocation(null);
				logger.info("there is no data available at the server so no point in re-requesting");				
			}
			logger.info("cellFixNotification there is an error not adding the Fix"+error+status);
		}
	}
	
	

	/**
	 * Registering twice is prevented by the flag, so repeated calls only log.
	 */
	public void schedulePeriodicTask()
	{
		if(addedAsCellWifiListner)
		{
			logger.info("cell wifi schedulePeriodicTask is already scheduled");
		}
		else
		{
			CellWifiCollectionEngine.getInstance().addCellWifiListener(this);
			addedAsCellWifiListner=true;
		}
	}
	
	
	public void removePeriodicTask()
    {
    	if(addedAsCellWifiListner)
    	{
    		CellWifiCollectionEngine.getInstance().removeCellWifiListener(this);
    		addedAsCellWifiListner=false;
    		logger.info("Removing from  CellWifiCollectionEngine");
    	}
    }
	
	/**
	 * Stops the job only; the cell/Wi-Fi listener stays registered until removePeriodicTask runs.
	 */
	void doStop() 
	{
		stopJob();
	}


	
	public void updateCellWifiInfo()
	{
		logger.fine("update cell wifi info");
		long latestGPSFixAt = GPSDataEngine.getInstance().getLatesFixReceivedAt();
        long currentTime = (new Date()).getTime();
		// For example, a last GPS fix 20000 ms ago exceeds 15000 and triggers a query, while one
		// 10000 ms ago skips it.
		if((currentTime-latestGPSFixAt)> 15000L)
		{
			execute();
		}
	}	
}
