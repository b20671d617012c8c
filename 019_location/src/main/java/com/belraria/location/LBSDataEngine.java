package com.belraria.location;

import com.belraria.oasis.util.ZoneLogger;

/**
 * This will define the contract for data collection between
 * different concrete implementations of Location Based Data
 * 
 */
abstract class LBSDataEngine {

	protected static int UNDEFINED_MODE = 2;
	
	protected LocationService locationserviceinstance = LocationService.getInstance();
	protected Location locationInterface = Location.getLocationInterface();
	
	/**
	 * status values for GPS data collected
	 */
	protected static String  LBSDATAENGINE_STATUS_GPS_SUCCESS                  = "success";
	protected final static String  LBSDATAENGINE_STATUS_TIMEOUT                = "timeout";

	/**
	 * Holds the last status string from the location interface; it is shared state written by each
	 * fix request.
	 */
	protected String status;
	

	protected ZoneLogger logger = new ZoneLogger(locationserviceinstance.getLogger(), LBSDataEngine.class.getName());
	
	public void init(){
		
	}
	protected boolean isRunning(){
		return true;
	}
	
	/**
	 * Tracking requests schedule periodic work; any other type runs a one-time job.
	 */
	protected void startJob(int requestType){
		if(requestType == com.belraria.location.LBSConstants.TRACKING_REQUEST){
			logger.info("start schedulePeriodicTask for the first time");
			schedulePeriodicTask();                                               
		}
		else {
			
			logger.info("one time job execute now");
			startOneTimeJob();
		}
	}
	
	public void stopJob(){
		logger.info("LBSDATA ENGINE stopJob");
		removePeriodicTask();
	}
    // Concrete data engines implement the abstract methods below.
    // doStart() starts data collection for a request
      public boolean doStart(int type, int accuracy, int responseTime,  String appId, String host, String port) { return true;}
      abstract boolean doStart(int requestType);
    // doStop() stops data collection
     abstract void doStop();
      abstract void startOneTimeJob();
    // schedulePeriodicTask() is called to organize periodic data collection
      abstract void schedulePeriodicTask();
    // removePeriodicTask() is called to cancel data collection batch
      abstract void removePeriodicTask();
   
    protected void addNewFix(LBSLocation newFix){
	    logger.info("in locationCache.addFix(newFix)");
	    // Every engine stores new fixes in the one shared LocationCache.
	    LocationCache.getInstance().addFix(newFix);
    }
    
	protected void handleError(String error){
		logger.fine("handleError" + error);
	}
	
}
