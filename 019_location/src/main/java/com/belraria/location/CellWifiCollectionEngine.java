/*
 * Every 15 seconds, while listeners are registered, it stores the current cell list and Wi-Fi scan
 * in one shared CellWifiLocationInfo and calls updateCellWifiInfo on each listener, passing no
 * data. Registration is counted: the first addCellWifiListener starts the Timer through doStart
 * and startJob, and the remove that brings the count to zero cancels it. The shared snapshot is
 * overwritten in place on each run and exposed by getLatestCellWifiLocationInfo.
 */
package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CellWifiCollectionEngine {
	
	private LocationService locationserins = LocationService.getInstance();
	private Timer timer;
    private ZoneLogger logger;
    private static CellWifiCollectionEngine instance;
    private CellWifiLocationInfo latestCellWifiLocationInfo = null;
    protected ArrayList<WiFiCellInfoListner> cellwifiOservers =  new ArrayList<WiFiCellInfoListner>();
    /**
     * Static, so the count belongs to the class while the listener list belongs to the instance;
     * add and remove change it under the instance lock.
     */
    static int listnercount = 0;
 
    public void addCellWifiListener(WiFiCellInfoListner listener) 
    {	
		synchronized (this) 
		{
    		logger.info("addCellWifiListener");
    		listnercount++;
    		// Only the step from zero to one listener starts collection; later adds just join the
    		// list.
    		if(listnercount ==1)
    		{
       	        doStart();
    		}
    		cellwifiOservers.add(listener);  
		}
    }
    
    public void removeCellWifiListener(WiFiCellInfoListner listener) 
	{	
		synchronized (this) 
		{
			logger.info("removeCellWifiListener"+ listnercount);
			cellwifiOservers.remove(listener);
			listnercount--;
			if(listnercount ==0)
			 {
				logger.info("STOP CellWifiCollectionEngine");
				doStop();
			}
		}  
    }
    
    private CellWifiCollectionEngine() {
    	 logger = new ZoneLogger(LocationService.getInstance().getLogger(), CellWifiCollectionEngine.class.getName());
    	 latestCellWifiLocationInfo = new CellWifiLocationInfo();
    }
    
    public boolean doStart() {
		
	    startJob();
	    
	    return true;
	
	}

	protected void startJob() {
		 schedulePeriodicTask();
	}

	
	public void schedulePeriodicTask()  
    {
    	// A second call while a Timer exists only logs, so collection never runs on two timers.
    	if(timer == null)
    	{
    		logger.info("START CellWifiCollectionEngine");
    		timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {   
                	//
                	// Periodic cell and wifi data collection
                	//
                	execute();           
                }
            }, 0, 15000L);
    	}
        else
        {
        	logger.info("CellWifiCollectionEngine schedulePeriodicTask is already scheduled");
        }
    }
    
    public static CellWifiCollectionEngine getInstance() {
        if (instance == null) {
            try
            {
            	
            	instance = new CellWifiCollectionEngine();
            
            }
            catch(Exception e)
            {
            	// If construction throws, the exception is printed and instance stays null, so
            	// this call returns null and the next call tries again.
            	e.printStackTrace();
            }
        }
        return instance;
    }

	public void removePeriodicTask() {
		logger.info("cell removePeriodicTask ");
		if(timer!= null)
		{
			timer.cancel();
			timer = null;
		}
	}

	public void setLatestCellAndWifiInfo() 
	{
		logger.fine("CellWifiCollectionEngine execute");
        CellStationID.CellList celllist = LocationUtility.getLocationUtilityInterface().getCellList();
        LocationService.WifiInfo wifiinfo = null;
        // With Wi-Fi on the current scan is used; otherwise a scan is reused only if under 65000
        // ms old: stamped 150000 and read at 200000 (50000 ms) it is kept, stamped 130000 (70000
        // ms) it is dropped and null is stored.
        if(locationserins.wifiStatus == locationserins.WIFI_ON)
        {
        	wifiinfo =  locationserins.getWifiInfo() ;
        }
        else
        {
        	 LocationService.WifiInfo tempWifiinfo = locationserins.getWifiInfo() ;
        	 if(tempWifiinfo!=null)
        	 {
 	             double currTime = new Date().getTime();
	             logger.fine("getWifiInfo time"+ currTime + "  "+ tempWifiinfo.timestamp+ " "+(currTime -tempWifiinfo.timestamp) );
			     // Diff is less than 65 sec
	             if((currTime -tempWifiinfo.timestamp) < 65000)
	             {
	                 wifiinfo = tempWifiinfo;  
	             }
			     
        	 }
        }

        // Both values replace those on the object getLatestCellWifiLocationInfo returns, so
        // readers see the newest pair.
        latestCellWifiLocationInfo.setCellinfo(celllist);
        latestCellWifiLocationInfo.setWifiinfo(wifiinfo);
	}
	
	 public void execute() 
	 {
		 setLatestCellAndWifiInfo();
		 CellStationID.CellList celllist = latestCellWifiLocationInfo.getCellinfo();
		 LocationService.WifiInfo wifiinfo = latestCellWifiLocationInfo.getWifiinfo();
		 if(celllist !=null || wifiinfo !=null)
		 {
			ArrayList<WiFiCellInfoListner> observers;
			synchronized (this)
			{
				// The loop runs over a copy taken under the lock, so listeners added or removed
				// during the callbacks do not disturb it.
				observers = new ArrayList<WiFiCellInfoListner>(cellwifiOservers);
			}
			for(WiFiCellInfoListner o:observers){
				if(o!=null)
				{
					logger.fine("Update  cellwifiOservers");
	        		o.updateCellWifiInfo();
				}
			}
		 }
	    }

	void doStop() 
	{
		removePeriodicTask();
	}

	public CellWifiLocationInfo getLatestCellWifiLocationInfo() {
		return latestCellWifiLocationInfo;
	}
	
}
