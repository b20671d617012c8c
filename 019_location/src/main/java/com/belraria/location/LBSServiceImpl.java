/*
 * Answers location requests arriving as ServiceMessages and starts or stops the GPS and cell/WiFi
 * data engines. For a single position request, replyWithRequestedLocation turns the requested
 * accuracy and response-time levels into numbers and first asks the shared LocationCache for a
 * matching position. On a miss it registers a PositionRequestListener in that cache, starts the
 * engines and schedules a timeout keyed by the message id. Tracking, uploads and reverse geocoding
 * start or stop engine singletons directly, or forward a JSON request through the LocationService
 * instance.
 */
package com.belraria.location;

import com.belraria.luna.LSException;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.ZoneLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LBSServiceImpl implements LBSService,LBSConstants {

	private LocationService locationserviceinstance = LocationService.getInstance();
	private ZoneLogger logger;
	private LocationCache locationCache;
	/**
	 * Shared instance read by getInstance; every constructor call overwrites it, so the most
	 * recently built object is the one returned.
	 */
	private static LBSServiceImpl instance = null;

	public LBSServiceImpl() {
		instance = this;
		logger = new ZoneLogger(locationserviceinstance.getLogger(), 
				LBSServiceImpl.class.getName());

		locationCache = LocationCache.getInstance();
	}
	/**
	 * Holds one pending request until an engine or the cache answers it; update and error each
	 * reply on the stored ServiceMessage.
	 */
	private class PositionRequestListener implements LBSLocationListener {
		private int accuracy;
		private int responseTime;
		private int maximumAge;
		private int type;
		private String messageId;
		private ServiceMessage svcMsg;

		PositionRequestListener(ServiceMessage svcMsg, int accuracy, 
				int responseTime, int maximumAge, int type) {
			this.accuracy = accuracy;
			this.responseTime = responseTime;
			this.maximumAge = maximumAge;
			this.svcMsg = svcMsg;
			this.type = type;
			this.messageId = svcMsg.getId();
		}
		/**
		 * Used where only the reply target matters: accuracy, responseTime and maximumAge stay 0.
		 */
		PositionRequestListener(ServiceMessage svcMsg, int type) {
			this.svcMsg = svcMsg;
			this.type = type;
			this.messageId = svcMsg.getId();
		}
		public int getAccuracy() {
			return accuracy;
		}
		public String getSvsMessageId() {
			return messageId;
		}
		
		public ServiceMessage getSvsMessage() {
			return svcMsg;
		}
		
		public int getResponseTime() {
			return responseTime;
		}

		public int getMaximumAge() {
			return maximumAge;
		}

		/**
		 * Locks on the listener so an error reply cannot interleave with an update reply for the
		 * same request; only this path removes the listener from the cache before replying with
		 * error code "2".
		 */
		public void error(String error) {
			synchronized (this) {				
				/* Removing PositionListner from locationCache */
				locationCache.removePositionListener(this);
				try {
					svcMsg.respondError("2",error);
				} catch(LSException e) {
					logger.severe("",e);					
				}				
			}
		}

		/**
		 * Builds the same reply shape as sendResponseForLocation: an error gives only errorCode, a
		 * fix gives errorCode 0 and a timestamp, and the coordinate fields are added only when the
		 * fix has coordinates.
		 */
		public void  update(LBSLocation location) {
			synchronized(this) {
				try {
					logger.info("In PositionRequestListener update");
					StringBuilder sb = new StringBuilder(1024);
					if (location.hasError()) {
						sb.append("{\"errorCode\":");
						sb.append(JSONObject.doubleToString(location.getErrorType()));
						sb.append("}");
					} else {
						sb.append("{\"errorCode\":0");
						sb.append(",\"timestamp\":");
						sb.append(JSONObject.doubleToString(location.getTimestamp()));
						if (location.hasCoords()) {
							Coordinates c = location.getCoords();
							sb.append(",\"latitude\":");
							sb.append(JSONObject.doubleToString(c.getLatitude()));
							sb.append(",\"longitude\":");
							sb.append(JSONObject.doubleToString(c.getLongitude()));
							sb.append(",\"horizAccuracy\":");
							sb.append(JSONObject.doubleToString(c.getHorizontalAccuracy()));
							sb.append(",\"heading\":");
							sb.append(JSONObject.doubleToString(c.getHeading()));
							sb.append(",\"velocity\":");
							sb.append(JSONObject.doubleToString(c.getVelocity()));
							sb.append(",\"altitude\":");
							sb.append(JSONObject.doubleToString(c.getAltitude()));
							sb.append(",\"vertAccuracy\":");
							sb.append(JSONObject.doubleToString(c.getVerticalAccuracy()));
						}
						sb.append("}");
					}
					svcMsg.respond(sb.toString());
				} catch (LSException e) {
					logger.severe("",e);
				}
			}
		}

		public int getType() {
			return type;
		}
	}
	void stopGoogleCellEngine(){
	        logger.info("stopGoogleCellEngine");
	        LBSDataEngine engine = null;
	        engine = QueryDataEngine.getInstance();
	        if (engine != null) {
	            logger.info("Stopping Google Engine" );
	            engine.doStop();
	        }
	}
	void stopPalmCellEngine(){
		LBSDataEngine engine = null;
        logger.info("stopPalmCellEngine");
		engine = CellIdDataEngine.getInstance();
        if (engine != null) {
            logger.info("Stopping Palm Cell Wifi Engine" );
            engine.doStop();
        }
	}
	
	/**
	 * Picks the cell/WiFi engine without starting it: QueryDataEngine when isGoogleOn is set,
	 * otherwise CellIdDataEngine only on CDMA, otherwise null, which every caller checks for
	 * before use.
	 */
	LBSDataEngine createCellWifiTypeEngine() {
		LBSDataEngine engine = null;
		logger.info("createCellWifiTypeEngine");
		if(locationserviceinstance.isGoogleOn()){
			logger.info("Create  CellWifiDataEngine");
			engine = QueryDataEngine.getInstance();
		}
		else if (locationserviceinstance.isCDMA) {
			logger.info("Create  CellIdDataEngine");
			engine = CellIdDataEngine.getInstance();
		}
		return engine;
	}

	/**
	 * Stops CellIdDataEngine before starting QueryDataEngine in tracking mode, so the two
	 * cell/WiFi engines do not track together.
	 */
	LBSDataEngine switchToGoogleCellWifiEngine() {
		LBSDataEngine engine = null;
		logger.info("switchToGoogleCellWifiEngine");
		engine = CellIdDataEngine.getInstance();
		if (engine != null) {
			logger.info("Stopping Palm Cell Wifi Engine" );
			engine.doStop();
		}
		engine = QueryDataEngine.getInstance();
		if (engine != null) {
			logger.info("Starting Google Cell Wifi Engine" );
			engine.doStart(TRACKING_REQUEST);
		}
		return engine;
	}
	
	LBSDataEngine switchToPalmCellWifiEngine() {
		LBSDataEngine engine = null;
		logger.info("switchToPalmCellWifiEngine");
		engine = QueryDataEngine.getInstance();
		if (engine != null) {
			logger.info("Stopping Google Cell Wifi Engine" );
			engine.doStop();
		}
		// CellIdDataEngine is restarted only while the GPS state is on; otherwise the method
		// returns the QueryDataEngine reference it has just stopped.
		if (locationserviceinstance.getGpsState()){
			engine = CellIdDataEngine.getInstance();
			if (engine != null) {
				logger.info("Starting Palm Cell Wifi Engine" );
				engine.doStart(TRACKING_REQUEST);
			}
		}
		return engine;
	}

    public void sendResponseForLocation( LBSLocation location,ServiceMessage message){
    	try {
 			StringBuilder sb = new StringBuilder(1024);
 			if (location.hasError()) {
 				sb.append("{\"errorCode\":");
 				sb.append(JSONObject.doubleToString(location.getErrorType()));
 				sb.append("}");
 			} else {
 				sb.append("{\"errorCode\":0");
 				sb.append(",\"timestamp\":");
 				sb.append(JSONObject
 						.doubleToString(location.getTimestamp()));
 				if (location.hasCoords()) {
 					Coordinates c = location.getCoords();
 					sb.append(",\"latitude\":");
 					sb.append(JSONObject.doubleToString(c.getLatitude()));
 					sb.append(",\"longitude\":");
 					sb.append(JSONObject.doubleToString(c.getLongitude()));
 					sb.append(",\"horizAccuracy\":");
 					sb.append(JSONObject.doubleToString(c
 							.getHorizontalAccuracy()));
 					sb.append(",\"heading\":");
 					sb.append(JSONObject.doubleToString(c.getHeading()));
 					sb.append(",\"velocity\":");
 					sb.append(JSONObject.doubleToString(c.getVelocity()));
 					sb.append(",\"altitude\":");
 					sb.append(JSONObject.doubleToString(c.getAltitude()));
 					sb.append(",\"vertAccuracy\":");
 					sb.append(JSONObject.doubleToString(c
 							.getVerticalAccuracy()));
 				}
 				sb.append("}");
 			}
 			message.respond(sb.toString());
 		} catch (LSException e) {
 			logger.severe("",e);
 		}
	}
    
    /**
     * Sends errorCode 0 with the address and each non-null part only when status is true and
     * address is non-null; otherwise only errorCode 1 is sent. A JSONException is logged and
     * whatever was already put is still sent.
     */
    public void sendResponseForRevLocation(ServiceMessage message,String address,String country,String state,String city,String street,String substreet,String zipcode,boolean status){
    	try{
			JSONObject toSend = new JSONObject();
			try {
				if(address!=null && status){
					toSend.put("errorCode", 0);
					toSend.put("address", address);
					if(country!=null){
						toSend.put("country", country);
					}
					if(state!=null){
						toSend.put("state", state);
					}
					if(city!=null){
						toSend.put("city", city);
					}
					if(street!=null){
						toSend.put("street", street);
					}
					if(substreet!=null){
						toSend.put("substreet", substreet);
					}
					if(zipcode!=null){
						toSend.put("zipcode", zipcode);
					}
				}else{
				toSend.put("errorCode", 1);
				}
			}catch(JSONException e){
				logger.severe("",e);
			}
			message.respond(toSend.toString());
		}catch(LSException e){
				logger.severe("",e);
		}
    }
	public void replyWithRequestedLocation(ServiceMessage svcMsg)
			throws IllegalArgumentException {
		LBSLocation location = null;
		int accuracy = 0, responseTime = 0;
		try {
			JSONObject msgParams = svcMsg.getJSONPayload();
			int accuracyLevel = msgParams.optInt("accuracy", 2);
			int responseTimeLevel = msgParams.optInt("responseTime", 2);
			// The default 0 is left as is; a positive value is in seconds, so 5 becomes 5000 ms.
			int maximumAge = msgParams.optInt("maximumAge", 0);
			if (maximumAge > 0) {
				/* Maximum Age is in Sec convert it to Millisec*/
				maximumAge = maximumAge * 1000;
			}
			
			if (accuracyLevel == 1) { /*Fine */
				accuracy = ACCURACY_HIGH; /* Accuracy in meter*/
			} else if (accuracyLevel == 2) { /*Average */
				accuracy = ACCURACY_MEDIUM; /* Accuracy in meter*/
			} else {
				accuracy = ACCURACY_LOW; /* Coarse */
			}
			if (responseTimeLevel == 1) { /* Less time */
				responseTime = RESPONSE_TIME_HIGH; /* Response time 5 sec */
			} else if (responseTimeLevel == 2) { /* Power Optimum */
				if (accuracyLevel == 1) {
					responseTime = RESPONSE_TIMEMEDIUM_WITH_HIGH_ACCURACY; /* Fine and Power Optimum */
				} else {
					responseTime = 30; /* Coarse and Power Optimum */
				}
			} else {
				// Reached for any responseTimeLevel other than 1 or 2; for example, accuracy 1
				// with responseTime 3 gives responseTime 100.
				if (accuracyLevel == 1) {
					responseTime = 100;
				} else {
					responseTime = RESPONSE_TIME_LOW_WITH_NOT_HIGH_ACCURACY;
				}
			}
			logger.info("accuracy (meter) and responseTime (sec) are" + accuracy + " "
					+ responseTime + " " + maximumAge);
			
			/* Check in cache for the requested location model */
			location = locationCache.getMatchingPosition(accuracy,
					responseTime, maximumAge);

			if (location != null) {
				logger.info("Found a match");
				/*
				 * If matching cache is found just return with the cached
				 * location
				 */
				sendResponseForLocation(location,svcMsg);
				// A cache hit answers at once, so no listener is registered, no engine starts and
				// no timeout is scheduled.
				return;
			}

			/* Start Single Shot Engine to get new location */
			int type = SINGLE_FIX_REQUEST; /* 0 == Single Shot Euglena Listner */
			PositionRequestListener positionListener = new PositionRequestListener(
					svcMsg, accuracy, responseTime, maximumAge,
					type);

			/*
			 * Add this position listener to queue of positionListener address
			 * requested by the applications
			 */
			locationCache.addPositionListener(positionListener);
			/* Depending on Criteria Start respective Engine */
			LBSDataEngine cellidengine = null;
			cellidengine = createCellWifiTypeEngine();
				if (cellidengine != null){
					cellidengine.doStart(type);
				}
			if(accuracyLevel != 3) {
				/* GPS only Engeine support single Shot so start it in
				 * Single shot mode. */
				String host= msgParams.optString("host","");
				String port=msgParams.optString("port","");
				LBSDataEngine gpsengine = null;
				gpsengine = GPSDataEngine.getInstance();
				gpsengine.doStart(type,accuracy, responseTime, svcMsg.getApplicationID(), host, port);
				}

			// responseTime is in seconds here too; when it expires the cache answers the listener
			// stored under this message id with its best fix.
			scheduleTimeoutTask(responseTime,svcMsg.getId());
			
		} catch (JSONException e) {
				// A JSONException skips everything after the failing step and is only logged, so
				// the caller may get no reply.
				logger.severe("",e);
			 }
	}
	

	/**
	 * Lazily creates the instance; if construction throws, the stack trace is printed and null is
	 * returned.
	 */
	public static LBSServiceImpl getInstance() {
		if (instance == null) {
			try {
				instance = new LBSServiceImpl();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return instance;
	}

	/**
	 * Converts seconds to milliseconds, so 30 gives a 30000 ms delay, and 0 or a negative value
	 * fires at once. Each call creates its own Timer.
	 */
	public void scheduleTimeoutTask(int responseTime,String messageid) {

		long delay = 0;
		if (responseTime > 0) {
			delay  = responseTime*1000;
		}
		logger.info("START schedulePeriodicTask"+messageid + "  "+delay);
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {				
					executeGetPositionTimeoutTask(messageid);
			}
		}, delay);

	}
	public void executeGetPositionTimeoutTask(String messageid) { 
		logger.info("executeGetPositionTimeoutTask" + messageid );
		locationCache.updateMachingListnerWithBestFix(messageid);
	}
	
	public String getError() {
        return null;
    }
	
	public void checkIfNeedToStopTracking(String appId) {
		logger.info("checkIfNeedToStopTracking");	
		GPSDataEngine.getInstance().checkIfNeedToStopTracking(appId);	
	}
	
	public void startTracking(ServiceMessage svcMsg) {
		int responseTime = GPS_TRACKING_RESPONSE_TIME; /* in seconds */
		int accuracy = GPS_TRACKING_ACCURACY;
		logger.info("startTracking");
		
		LBSDataEngine cellidengine = null;
		cellidengine = createCellWifiTypeEngine();
			if (cellidengine != null){
				cellidengine.doStart(TRACKING_REQUEST);
			}
		
		LBSDataEngine gpsengine = null;
		gpsengine = GPSDataEngine.getInstance();
		// Tracking uses fixed accuracy and response-time constants, and passes empty host and port
		// to the GPS engine.
		gpsengine.doStart(TRACKING_REQUEST,accuracy, responseTime, svcMsg.getApplicationID(), "", "");
	
	}
	
	public void stopTracking() {
		logger.info("No other TrakingListnerPresent");
		LBSDataEngine cellidengine = null;
		LBSDataEngine gpsengine = null;

		// Stops whichever cell/WiFi engine the current isGoogleOn and CDMA flags select, together
		// with the GPS engine.
		cellidengine = createCellWifiTypeEngine();
		if (cellidengine != null) {
				cellidengine.doStop();
			}

		gpsengine = GPSDataEngine.getInstance();
		gpsengine.doStop();
			
	
	}
	
	public void uploadLocation() {
		logger.info("uploadLocation");
		UploadDataEngine uploadEngine = null;
		uploadEngine = UploadDataEngine.getInstance();
		uploadEngine.startEngine();	
	}
	public void getReverseLocation(ServiceMessage message){
		double latitude=0,longitude=0;
		// radioType stays CDMA unless the service reports a non-CDMA radio, in which case it is
		// GPRS.
		int radioType=RADIO_TYPE_CDMA;
		try{
			if(!locationserviceinstance.isCDMA){
				radioType=RADIO_TYPE_GPRS;
			}
		JSONObject msgParams = message.getJSONPayload();
		// getDouble throws JSONException when a coordinate is missing; that is logged as a warning
		// and no request is forwarded.
		latitude=msgParams.getDouble("latitude");
		longitude=msgParams.getDouble("longitude");
		JSONObject o=new JSONObject(); 
		o.put("latitude",latitude);
		o.put("longitude",longitude);
		o.put("radioType", radioType);
		// The platform key is added only when it is non-null and non-empty.
		if((locationserviceinstance.getPlatformKey()!=null) && !(locationserviceinstance.getPlatformKey().equalsIgnoreCase(""))){
			o.put("platformkey",locationserviceinstance.getPlatformKey());
			logger.info("getReverseLocation  getPlatformKey is not null"+locationserviceinstance.getPlatformKey());
		}else{
			logger.info("getReverseLocation  getPlatformKey is null");
		}
		logger.info("getReverseLocation.sendMessage"+o.toString());
		// The forwarded request goes out through LocationService.sendMessage; no reply is sent on
		// this ServiceMessage here.
		locationserviceinstance.sendMessage("luna://location.locationadapter.palm/reverselocation", o.toString(),
				"getReverceGeoAddress");
		}catch(JSONException e){
			logger.warning("getReverseLocation", e);
		}
	}
	

}
