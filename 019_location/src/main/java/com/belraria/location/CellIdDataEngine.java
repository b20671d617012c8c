/*
 * Produces coarse cell-tower fixes: execute turns the cell latitude and longitude from
 * LocationUtility into a fix with 1000-metre horizontal accuracy and passes it to the inherited
 * addNewFix. It runs once via startOneTimeJob or every 20 seconds on a Timer, skipping periodic
 * runs while GPSDataEngine has had a fix in the last 20 seconds or the phone is not PHONE_ON.
 */
package com.belraria.location;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class CellIdDataEngine extends LBSDataEngine {

    private Timer timer;

    private static CellIdDataEngine instance = null;
    
    @Override
    boolean doStart(int requestType) {
	    
        startJob(requestType);
    
        return false;
    
    }

	@Override
	void doStop() {
		stopJob();
	}

	protected CellIdDataEngine() {
    }

	public static CellIdDataEngine getInstance() {
        // Created on the first call; every later call returns the same object, so all callers
        // share one timer field.
        if (instance == null)
        {
        	 instance = new CellIdDataEngine();
        }
        return instance;
    }

	@Override
	void startOneTimeJob() {
		execute();
	}

	void execute() {
        CellStationID.CellLatLang cellLatLng = LocationUtility.getCellLatLong();
        // A position of exactly 0,0 is treated as no position: lat 0, lng 0 is skipped, while lat
        // 0, lng 5 still yields a fix.
        if((cellLatLng !=null)&&(cellLatLng.lat!= 0 || cellLatLng.lng!=0))
        {
        	LBSLocation fix = new LBSLocation();
            Coordinates newCoords = new Coordinates(cellLatLng.lat,
    				cellLatLng.lng, 0, 1000, // horizontal accuracy
                    0, // vertical accuracy		
                    0, // velocity
                    0); // heading 
            fix.setCoords(newCoords);
            fix.setFixType(3);
            logger.info(" add cell fix");
        	addNewFix(fix);
        }
    }

	/* (non-Javadoc)
	 * @see com.belraria.location.LBSDataEngine#schedulePeriodicTask()
	 */
	@Override
    public void schedulePeriodicTask()  
    {
    	if(timer == null)
        {
    		timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                	//
                	// Poll the cell position only when no GPS fix arrived within the last interval
                	//
                	long latestGPSFixAt=GPSDataEngine.getInstance().getLatesFixReceivedAt();
                    long currentTime = new Date().getTime();
                    logger.fine("Cell execute latestGPSFixAt "+latestGPSFixAt +"currentTime "+ currentTime);
                    // Strictly greater: last GPS fix at 100000 ms and now 125000 ms gives 25000,
                    // so the cell is polled; a gap of exactly 20000 is skipped.
                    if((currentTime - latestGPSFixAt)> 20000L)
                    { 	
	                    if(locationserviceinstance.phoneStatus == locationserviceinstance.PHONE_ON)
	                    {
	                    	 execute();
	                    }
	                    else
	                    {
	                    	logger.fine("No Cell execute as phone is OFF");
	                    }
                    }
                }
            }, 0, 20000L);
        }
        else
        {
        	logger.info("cell schedulePeriodicTask is already scheduled");
        }

    }

	/* (non-Javadoc)
	 * @see com.belraria.location.LBSDataEngine#removePeriodicTask()
	 */
	@Override
	public void removePeriodicTask() { 
		logger.info("cell removePeriodicTask ");
		if(timer!= null)
		{
			// A cancelled Timer accepts no new tasks, so the field is nulled to let
			// schedulePeriodicTask build a fresh one.
			timer.cancel();
			timer = null;
		}
	}
}
