/*
 * Drives the device GPS for the location service, as a lazily created singleton that issues fix
 * requests through the location interface and takes back fix and error notifications. Requests
 * come in through doStart as single fixes or tracking, are mapped to a mode (standalone, msbased
 * or msassisted) from phone status, connection state and an access policy, and end in getGPSFix,
 * which records them in currGPSFixRequest. gpsFixNotification then stores successful fixes on a
 * separate thread, retries or stops on errors, and starts tracking that was deferred while a
 * single fix was running. The flags isPeriodicJob, isGettingFix and needToStartTracking carry
 * state between these calls.
 */
package com.belraria.location;

import java.util.Date;

/**
 *  This will implement the GPS specific data collection
 *
 */
public final class GPSDataEngine extends LBSDataEngine implements Location.LocationListener {
	/**
	 * Wall-clock time in milliseconds when the handler thread last stored a fix; stays 0 until the
	 * first successful fix.
	 */
	private long                  latesFixReceivedAt = 0L;
	String  wanDaemonServiceString="luna://com.belraria.wan/";
    /**
     * Private constructor for singleton design pattern
     */
    private GPSDataEngine() {
    }
    	
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static GPSDataEngine getInstance() {
        if (instance == null)
            instance = new GPSDataEngine();
        return instance;
    }
    
    private static GPSDataEngine instance ;

    /** 
     * used to keep track of connectivity state
     */
    private int connectionState = 0;
    /** 
     * desired GPS accuracy for single fix request, in meters   
     */
	private int accuracy = 0;
   /** 
     * desired GPS performance for single fix request, in seconds  
     */
	private int performance = 0;
    /** 
     * holds server host for msassisted GPS requests
     */
	private String ghost = "";
	/** 
     * holds server port for msassisted GPS requests
     */
	private String gport="";
	/** 
     * holds the latest app ID that requested for GPS tracking 
     */
	private String gLatestTrackingAppId = "";
	
	/**
	 * Parameters of the last gpsGetFix request, kept so that a failed msassisted request can be
	 * reissued as msbased with the same accuracy, timing, host, port and app.
	 */
	private CurrentGPSFixRequest currGPSFixRequest = new CurrentGPSFixRequest();
	
	/**  
	 * Possibility for MSAccess 
	 **/
	 enum MSAccess {
		NOT_ALLOWED,
		ALLOWED,
		RESTRICTED
	}
/** 
     * Stores the accessible settings for the various GPS data sources
     */
	private MSAccess msAssisted = MSAccess.NOT_ALLOWED;
	private MSAccess msBased = MSAccess.ALLOWED;
	/**
	 * Colon-split app IDs set by setPolicy; null means isPrivilegedApp returns false for every
	 * app.
	 */
	private String[] privilegedApps = null;
	
	/**
	 * True once a tracking request has started successfully, and false again after stopTracking.
	 */
	private boolean isPeriodicJob = false;
	private boolean isGettingFix = false;
	
	/**
	 * Set when tracking has to wait for a running single fix; gpsFixNotification acts on it once
	 * that fix ends.
	 */
	private boolean needToStartTracking = false;
	private String  needToStartTrackingAppID = "";

    @Override
    public boolean doStart(int type) {
        // startJob only calls schedulePeriodicTask or startOneTimeJob, both empty here, so this
        // overload does nothing beyond logging and always reports true.
        startJob(type);
        return true;
    }

    public void checkIfNeedToStopTracking(String appId) {
        // The empty app ID is never privileged, so the restarted tracking is sent with an empty
        // host and port rather than ghost and gport.
        if (isPrivilegedApp(appId)) {
            logger.info("checkIfNeedToStopandStartTracking true");
            startTracking("");
        }
    }

   @Override
   public boolean doStart(int requestType, int nAccuracy,  int nPerformance,  String appId, String host, String port ){
    	boolean status = true;
    logger.info("doStart GPSDataEngine accuracy (meter) and responseTime (sec) are" +nAccuracy + nPerformance );
    int timeBetweenFix = 0;
    	// Only privileged single-fix requests replace the stored host and port, and startTracking
    	// later uses them for the same privileged apps.
    	if (isPrivilegedApp(appId) && requestType != LBSConstants.TRACKING_REQUEST) {
    			logger.info("store host and port" + host +" "+port);
                ghost = host;
              	gport =port; 	
    	}
    	
        if (requestType == LBSConstants.TRACKING_REQUEST) {
         	logger.info("GPS TRACKING_REQUEST");
         	// While tracking already runs, a non-privileged request is ignored, but a privileged
         	// one restarts tracking under its own app ID.
         	if (isPeriodicJob) {
         		if (!isPrivilegedApp(appId)) {
         			logger.info("GPS Already in tracking mode no need to start again");
         			return status;
         		}
         		status = startTracking(appId);
         	}
         	
         	// A single fix is in flight, so tracking is only marked as pending and started from
         	// gpsFixNotification when that fix reports.
         	if (isGettingFix) {
         		logger.info("Getting a fix already, so we'll start tracking in a second");
         		needToStartTracking=true;
         		needToStartTrackingAppID = appId;
         	} else {
	         	status = startTracking(appId);
	         	if (status) isPeriodicJob =true;
	         	else 
	         	 logger.info("doStart GPSDataEngine status is not true so not setting the isPeriodicJob true");
         	}
        } else {
        	// A single fix from a non-privileged app is skipped while tracking runs, and the
        	// current status is returned.
        	if (isPeriodicJob && !isPrivilegedApp(appId)) return status;
        	else {
            	logger.info("Start GPS NON  TRACKING_REQUEST");
        	
				String mode ;        	
				// With the phone off, the requested accuracy and response time are replaced by the
				// standalone values of 160 m and 120 s.
				if (locationserviceinstance.phoneStatus == locationserviceinstance.PHONE_OFF) {
					mode = LBSTechnologyTypes.toString(LBSTechnologyTypes.STANDALONE_GPS);
					accuracy =  LBSConstants.STANDALONE_ACCURACY;
					performance =  LBSConstants.STANDALONE_RESPONSE_TIME;
				} else {
					accuracy = nAccuracy ;
					performance = nPerformance;
					int availableDataConnections = getConnectionState();
					mode = getGPSMode(availableDataConnections,appId);
				}
				
				logger.info("Non tracking getGPSFix request mode" +mode +"accuracy" +accuracy +"performance "+performance 
						+                              "   timeBetweenFix " +timeBetweenFix );
				// Marks a fix as in flight so that a tracking request arriving now is deferred
				// instead of started.
				isGettingFix = true;
				if (isPrivilegedApp(appId)) {
					needToStartTracking = true;
					logger.info("GPS engine: do start - privileged app request");
				} else {
					// Non-privileged apps never pass a server host or port to the location
					// interface.
					port = "";
					host = "";
					logger.info("GPS engine: do start - NOT privileged app request, clearing host and port");
				}
				// timeBetweenFix is 0 here, so getGPSFix does not record this app as the latest
				// tracking app.
				status =  getGPSFix(mode, accuracy, performance, timeBetweenFix,host, port, appId);

			
        	}
        }
        return status;
    }
   
    public boolean startTracking(){
    	// Reuses the app ID that getGPSFix stored for the last request with an update interval of
    	// 1.
    	return startTracking(gLatestTrackingAppId);
    }
 
    public boolean startTracking(String appId){
    	// Clears any pending deferred start first, because this call performs it.
    	needToStartTracking=false;
    	needToStartTrackingAppID ="";
    	logger.info("startTracking");
		int mode; 
    	String modeString ; 
    	if (locationserviceinstance.phoneStatus == locationserviceinstance.PHONE_OFF) {
    		mode = LBSTechnologyTypes.STANDALONE_GPS;
    		accuracy = LBSConstants.STANDALONE_ACCURACY;
    		performance = LBSConstants.STANDALONE_RESPONSE_TIME;
    	} else {
    		// With the phone on, tracking always asks for msbased at 80 m and 30 s, whatever the
    		// policy or connection state.
    		mode =  LBSTechnologyTypes.MS_BASED;
    		accuracy = LBSConstants.GPS_TRACKING_ACCURACY;
    		performance = LBSConstants.GPS_TRACKING_RESPONSE_TIME;
    	}
		modeString = LBSTechnologyTypes.toString(mode);
		int timeBetweenFix = LBSConstants.GPS_TRACKING_TIME_BETWEEN_FIXES ;
		
		boolean status ;
		if (isPrivilegedApp(appId)) {
			logger.info("startTracking getGPSFix priv request mode" +modeString +"accuracy" +accuracy +"performance "+performance +
			"   timeBetweenFix " +timeBetweenFix +"host" +ghost+ "port"+gport);

			status =  getGPSFix(modeString, accuracy, performance, timeBetweenFix,ghost, gport,appId );
		} else {
			logger.info("startTracking getGPSFix non priv request mode" +modeString +"accuracy" +accuracy +"performance "+performance +
					"   timeBetweenFix " +timeBetweenFix );
		status =  getGPSFix(modeString, accuracy, performance, timeBetweenFix,"", "", appId);
		}
		return status;
    }
 
    public void stopTracking(){
    	// Cancels the running fix and clears every flag, which also drops a deferred tracking
    	// start.
    	locationInterface.gpsCancelFix();
    	isPeriodicJob = false;
    	isGettingFix = false;
    	needToStartTracking=false;
    }   

    private String getGPSMode(int availableDataConnection, String appId) {
    	int lbstype = -1;
    	if (locationserviceinstance.phoneStatus == locationserviceinstance.PHONE_OFF) { 
    		lbstype = LBSTechnologyTypes.STANDALONE_GPS;
    	} else {
    		// connection states 1 and 3 may use msassisted, 0 and 2 only msbased
    		switch (availableDataConnection){
    		case 1:
    		case 3:
    			if (isMsAssitedAllowed( appId )) {
    				lbstype = LBSTechnologyTypes.MS_ASSISTED;
    			}
    			else if (isMsBasedAllowed(appId)) {
    				lbstype = LBSTechnologyTypes.MS_BASED;
    			}
    			
    			break;
    		case 2:
    			if (isMsBasedAllowed(appId)) {
    				lbstype = LBSTechnologyTypes.MS_BASED;
    			}
    			break;
    		
    		case 0:
    			if (isMsBasedAllowed(appId)) {
    				lbstype = LBSTechnologyTypes.MS_BASED;
    			}
    			
    			break;
    		}
    	}
    	if (lbstype == -1) lbstype = LBSTechnologyTypes.STANDALONE_GPS;
    	logger.info("singleFix request getGPSMode: "+ lbstype);
    	if (lbstype == LBSTechnologyTypes.STANDALONE_GPS) return "standalone";
    	if (lbstype == LBSTechnologyTypes.MS_BASED) return "msbased";
    	if (lbstype == LBSTechnologyTypes.MS_ASSISTED) return "msassisted";

    	return "standalone";
    }
    
    /** 
     * used to store latest connectivity state
     */
    public synchronized void setConnectionState(int state) {
    	this.connectionState = state;
    }
    
    public synchronized int getConnectionState() {
    	return this.connectionState;
    }
   
    
    private boolean getGPSFix(String mode, int nAccuracy, int nPerformance, int nUpdateInterval, String host,String port , String appId) {
      
       logger.info("getGPSFix mode: " + mode +" " + nAccuracy +" "+nPerformance +nUpdateInterval + "host " + host +" "+" port " + port +
        		appId + "gappID" + gLatestTrackingAppId );	   

	   String accuracy =  String.valueOf(nAccuracy);
	   String performance =  String.valueOf(nPerformance);
	   String updateInterval =  String.valueOf(nUpdateInterval);
   
	   // State is saved before the request is issued so that a later noconnection error can replay
	   // it.
	   currGPSFixRequest.saveState(mode, nAccuracy, nPerformance, nUpdateInterval, host, port, appId);
       // Tracking requests use a 1 s interval, and single fixes pass 0, so only tracking updates
       // the app ID that startTracking() reuses.
       if (nUpdateInterval == 1) {
    	   gLatestTrackingAppId = appId;
       }	 
       // The result is stored in the inherited status field; only "success" counts as started.
       status = locationInterface.gpsGetFix(mode,accuracy,performance,updateInterval, host, port);

       // On "inprogress", the fix running at the moment is cancelled and the request is sent once
       // more.
       if (status.equals("inprogress")) {
    	   logger.info("In inprogress.");
    	   locationInterface.gpsCancelFix();
    	   Thread.yield();
			// Issue the request again.
		status  = locationInterface.gpsGetFix(mode,accuracy,performance,updateInterval, host,port);
		logger.warning("Now status Is"+status);
       }
       else if (status.equals("phoneoff")) {
    	   logger.info("In phoneoff so changing the mode to stanalone.");
    	    mode = LBSTechnologyTypes.toString(LBSTechnologyTypes.STANDALONE_GPS);
    	    currGPSFixRequest.saveState(mode, nAccuracy, nPerformance, nUpdateInterval, host, port, appId);
    	    status = locationInterface.gpsGetFix(mode,accuracy,performance,updateInterval, host,port);
       }
       
       boolean started = status.equals(LBSDATAENGINE_STATUS_GPS_SUCCESS);
       logger.info("LBSDATAENGINE_STATUS_GPS"+ status);
       return started;
    }
           
    @Override
    void doStop() {
        logger.info("stopTracking");
        stopTracking();
    }

    /**
     * This override, startOneTimeJob and schedulePeriodicTask have empty bodies, so stopJob and
     * startJob have no effect on this engine.
     */
    @Override
    void removePeriodicTask(){
    	
    }
    
    @Override
    void startOneTimeJob(){
    	
    }
    
    @Override
    void schedulePeriodicTask(){
	   
    }
    
    
    
	@Override
	protected void handleError(String error) {
		logger.fine("handleError" + error);
		boolean isRecoverableError = true;
		// These exact error strings stop tracking and are reported to the service; any other error
		// is only logged.
		if (error.compareTo("cdmalocked") ==0 || error.compareTo("gpslocked") == 0 ||
				error.compareTo("errorstate") == 0 || error.compareTo("privacylevel") == 0||
				error.compareTo("memoryallocation") == 0 || error.compareTo("modenotsupported") == 0 || 
				error.compareTo("unknownerror") == 0 ||  error.compareTo("offline") == 0 ||
				error.compareTo("busy") == 0) {
			isRecoverableError = false;
			logger.warning("not recoverable error and error is " + error);
		}
		if (!isRecoverableError) {
			stopTracking();
			locationserviceinstance.handleGPSNonRecoverableError();
		}
	}
	
    /**
     * Builds a fix from one successful notification and hands it to the cache and the upload
     * engine on its own thread, so the notification call does not wait for that work.
     */
    private class FixNotificationHandlerThread extends Thread {
    	private double latitude;
    	private double longitude ;
    	private double velocity ;
    	private double altitude;
        private double heading;
        private double horizontalaccuracy;
        private double verticalaccuracy;

    	FixNotificationHandlerThread(String status, double lat, double lon, double speed, double alt, double phead, double hozAcc, double vertAcc) {
	    	this.latitude = lat;
	    	this.longitude = lon ;
	    	this.velocity = speed ;
	    	this.altitude = alt;
	    	this.heading = phead;
	    	this.horizontalaccuracy = hozAcc;
	    	this.verticalaccuracy = vertAcc;
    	}
    	    	
        @Override
        public void run(){
            Coordinates newCoords = new Coordinates(latitude, longitude, altitude, horizontalaccuracy, verticalaccuracy, velocity,heading);
            LBSLocation newFix = new LBSLocation();
            newFix.setCoords(newCoords);
            // Every GPS fix built here has fix type 1.
            newFix.setFixType(1);
            	
            logger.fine("GPS FixNotificationHandlerThread add fix");
            	
            latesFixReceivedAt = (new Date()).getTime();

            addNewFix(newFix);
            locationserviceinstance.informUploadEngineWithGPSFix(newFix);
        }
    }

    
    
    /**
     * Handles a GPS fix or error reported by the location interface: stores the fix and informs the upload engine,
     * retries a failed msassisted request as msbased, and restarts or stops tracking as needed.
     * @see startTracking()
     */
   public void gpsFixNotification(String status, double latitude, double longitude, double altitude, double speed, double heading, double horizontalaccuracy, double verticalaccuracy) {
	   if (!status.equals(LBSDATAENGINE_STATUS_GPS_SUCCESS)) {
	        logger.info("GPS Error "+status);
	        
	        // A noconnection error on an msassisted request is retried once as msbased, and the
	        // method returns early, so isGettingFix and any pending tracking are left as they
	        // were.
	        if (currGPSFixRequest != null && currGPSFixRequest.mode != null &&  status.compareTo("noconnection") == 0 && currGPSFixRequest.mode.compareTo("msassisted") ==0 ) {
	        	logger.info("handleError: noconnection and msassisted try Msbased");
	        	getGPSFix(LBSTechnologyTypes.toString(LBSTechnologyTypes.MS_BASED), currGPSFixRequest.accuracy , currGPSFixRequest.performance, currGPSFixRequest.updateInterval, currGPSFixRequest.host, currGPSFixRequest.port, currGPSFixRequest.appId);
	        	return;
	        }
	        handleError(status);
	   } else {
		   FixNotificationHandlerThread handler = new FixNotificationHandlerThread(status, latitude, longitude, speed, altitude, heading, horizontalaccuracy, verticalaccuracy);
		   handler.start();
	   }
	   
	   
	   isGettingFix = false;
	   
	   // After a fix or an error, deferred tracking starts only if tracking listeners exist; with
	   // none, everything is stopped, pending flag included.
	   if (needToStartTracking && locationserviceinstance.getTrackingListenerCount() >0) startTracking(needToStartTrackingAppID);
	   else if (locationserviceinstance.getTrackingListenerCount() ==0) {
		   logger.info("no tracking listner so stopTracking");
		    doStop();
	   }
	   
	   }
    private class CurrentGPSFixRequest {
    private String mode = null;
    private int accuracy;
    private int performance;
    private int updateInterval;
    private String host;
    private String port;
    private String appId;
    
    void saveState(String mode, int acc, int perf, int interval, String h, String p, String appId) {
    	this.mode = mode;
    	this.accuracy = acc;
    	this.performance = perf;
    	this.updateInterval = interval;
    	this.host = h;
    	this.port = p;
    	this.appId = appId;
    }
    }

    /**
     * Example: setPolicy(2, "a:b") makes both modes RESTRICTED to apps "a" and "b"; values 0 or 1
     * leave msbased ALLOWED and clear the list.
     */
    public void setPolicy(int msAssisted, String apps) {
    	setMSAssited(msAssisted);
    	if (this.msAssisted == MSAccess.RESTRICTED) {
    		setMSBased(MSAccess.RESTRICTED);
    		setPrivilegedApps(apps);
    	} else {
    		setMSBased(MSAccess.ALLOWED);
    		setPrivilegedApps(null);
    	}
    }
    
    private void setMSAssited(int val) {
    	logger.info("setMSAssitedAllowed" +val);
    	// Any value other than 0 or 1 means RESTRICTED.
    	if (val == 0) msAssisted = MSAccess.NOT_ALLOWED;
    	else if (val == 1) msAssisted = MSAccess.ALLOWED;
    	else msAssisted = MSAccess.RESTRICTED;
    }
    
    private boolean isMsAssitedAllowed(String requestingApp) {
    	// Under RESTRICTED, only privileged apps get access; under ALLOWED, every app does.
    	if (msAssisted == MSAccess.RESTRICTED && isPrivilegedApp(requestingApp)) return true;
    	return msAssisted == MSAccess.ALLOWED; 
    }
    
    private void setMSBased(MSAccess val) {
    	msBased = val;
    }
    
    private boolean isMsBasedAllowed(String requestingApp) { 
    	if (msBased == MSAccess.RESTRICTED && isPrivilegedApp(requestingApp)) return true;
    	return msBased == MSAccess.ALLOWED; 
    }
    
    private void setPrivilegedApps(String apps) {
    	logger.info("setPrivilegedApps"+apps);
    	// A null or empty string clears the list, so no app counts as privileged.
    	if (apps != null && apps.length() >0)
    		privilegedApps = apps.split(":");
    	else privilegedApps = null;
    }
   
    private boolean isPrivilegedApp(String app) {
    	// A null app ID or a missing list gives false; otherwise the match must be exact and
    	// case-sensitive.
    	if (privilegedApps != null && app !=null)
    		for (String privilegedApp : privilegedApps) {
    		    if (privilegedApp.equals(app)) {
    		    	return true;
    		    }
    		} 
    	return false;
    }
	/**
	 * @return the latesFixReceivedAt
	 */
	public long getLatesFixReceivedAt() {
		return latesFixReceivedAt;
	}	
	
}
