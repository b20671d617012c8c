package com.belraria.location;

public interface LBSConstants {

	final public static int TRACKING_REQUEST = 1;
	final public static int SINGLE_FIX_REQUEST = 0;

	//Horizontal Accuracy Values
    public static final int ACCURACY_HIGH                 = 50;
    public static final int ACCURACY_MEDIUM               = 200;
    public static final int ACCURACY_LOW                  = 1000;

	//Response Time Values
    public static final int RESPONSE_TIME_HIGH            = 5; //5 seconds
    public static final int RESPONSE_TIME_MEDIUM          = 20;// 20 seconds
    public static final int RESPONSE_TIME_LOW_WITH_NOT_HIGH_ACCURACY    = 60; //60 seconds
    public static final int RESPONSE_TIME_LOW_WITH_HIGH_ACCURACY    = 255; //255  seconds
    public static final int RESPONSE_TIMEMEDIUM_WITH_HIGH_ACCURACY    = 60; //60  seconds    

    /**
     * A value of 1 is also the update interval that getGPSFix treats as marking a tracking
     * request.
     */
    public static final int GPS_TRACKING_TIME_BETWEEN_FIXES = 1; //1 seconds

    /**Rate at which we wake up to do something*/
    public static final int           CELL_ENGINE_PERIODIC_RUN_TIME          = 20 * 1000;	//interval at which we wake up to collect data
    public static final int           CELLWIFI_ENGINE_PERIODIC_RUN_TIME      = 20 * 1000;	//interval at which we wake up to collect data
    public static final int           CELLWIFI_COLLECTION_ENGINE_PERIODIC_RUN_TIME      = 1000 * 15;	//interval at which we wake up to collect data
    public static final int           GPS_ENGINE_PERIODIC_RUN_TIME           = 1;	//interval at which we wake up to collect data

    /** This is the minimum amount of time we're going to wait before we reply to the request coming though serviceRequest with data our engines have gathered */
    public static final int WAIT_BEFORE_REPLYING_WITH_NON_GPS_DATA = 10000; //10 seconds
    /**
     * 180 * 1000 ms = 3 minutes; the not-moving value is 15 * 60 * 1000 = 900000 ms.
     */
    public static final int GPS_UPLOAD_TIME_INTERVAL_IF_MOVING = 180 * 1000 ; //3 minutes
    public static final int GPS_UPLOAD_TIME_INTERVAL_IF_NOT_MOVING = 15 * 60 * 1000 ; //15 Minutes
    
    public static final int UPLOAD_MIN_PERSENT_BATTERY_REQUIRED = 20;
    /** Paramaters for GPS tracked **/
    public static final int GPS_TRACKING_ACCURACY  = 80;          // 80 meter  
    public static final int GPS_TRACKING_RESPONSE_TIME = 30; // 30 seconds
    public static final int GPS_TRACKING_UPDATE_INTERVAL = 1;
    
    public static final int MAX_ALLOWD_WIFI_AP = 25; //max allowed wifi ap to report
    /**
     * In milliseconds, 65000 = 65 seconds, unlike the seconds used for response times.
     */
    public static final int MAX_ALLOWD_WIFI_AP_TIMESTAMP = 65000; //max allowed timestamp on wifiap in ms

    /**
     * Standalone accuracy in meters and response time in seconds, used whenever phoneStatus is 0.
     */
    public static final int STANDALONE_ACCURACY = 160;
    public static final int STANDALONE_RESPONSE_TIME = 120;
    
    /*Various Radio Values */
    public static final int RADIO_TYPE_GPRS  = 3;
    public static final int RADIO_TYPE_CDMA  = 4;
    public static final int RADIO_TYPE_WCDMA = 5;
    
    public static final int FIX_TYPE_GPS = 3;
    public static final int FIX_TYPE_CELL = 4;
    
    public static final int REST_TIME_WHEN_ON_BATTERY = 15*60*1000; //15 minutes
    public static final int REST_TIME_WHEN_PLUGGED = 8*60*1000; //8 minutes
    /**Max alled time to get Location */
    public static final int MAX_ALLOWD_TIME_FOR_LOCATION = 12*60*1000; //12 minutes
    
     public static final int TIME_BETWEEN_SAMPLES = 12*1000; //12 seconds
     public static final int SAMPLES_PER_BURST = 11;
     public static final int MIN_DISTANCE_BETWEEN_BURST = 25;
     //this is the maximum number of bursts witch have the same location.
     public static final int MAX_SAME_LOCATION_BURST = 2; 
     public static final int MIN_TRIGGER_DISTANCE = 200;

}
