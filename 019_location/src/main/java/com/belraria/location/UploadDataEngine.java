/*
 * A singleton decides when to send cell, Wi-Fi and GPS fix data to a location upload service and
 * sends it as a JSON message. Two paths lead to upload. updateCellWifiInfo is the listener
 * callback from CellWifiCollectionEngine, and it uploads only when the upload cache reports new
 * cell or Wi-Fi info. updateGPSLocation asks getUploadTrigger, a burst state machine, whether to
 * upload a new fix. Battery and charger updates arrive through the setters after
 * subscribeToBatteryLevel, and the battery level starts or stops listening. Each sent upload is
 * recorded in UploadDataCache, and uploadFailed takes the latest entry back out.
 */
package com.belraria.location;

import com.belraria.luna.service.MessageReceipt;
import com.belraria.oasis.util.ZoneLogger;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

	public class UploadDataEngine implements WiFiCellInfoListner
    {
    	private ZoneLogger logger;
	    /**
	     * Trigger codes handed to upload. Only TRIGGER_COLLECTION_END_BURST changes the payload,
	     * by setting immidiateupload to true; the other codes are only logged.
	     */
	    public final int TRIGGER_CELL_CHANGE = 1;
	    public final int TRIGGER_WIFI_CHANGE = 2;
	    public final int TRIGGER_CELL_AND_WIFI_CHANGE = 3;
	    public final int TRIGGER_GPS_CHANGE = 4;
	    public final int TRIGGER_OTHER = 5;

	    //burst
	    public final int TRIGGER_COLLECTION_START_BURST = 6;//When burst just start
	    public final int TRIGGER_COLLECTION_RESTART_BURST = 7;//When an old burst is restarted
	    public final int TRIGGER_COLLECTION_CONTINUE_BURST = 8;
	    public final int TRIGGER_COLLECTION_END_BURST = 9;
	    public final int TRIGGER_COLLECTION_END_BURST_AT_SAME_LOCATION = 10;
	    public final int TRIGGER_COLLECTION_MOVED_DISTANCE = 11;
	    
	    /**
	     * Written by getUploadTrigger only on the paths that return true, and read straight after
	     * by updateGPSLocation, so it always holds the code of the latest positive decision.
	     */
	    private static int trigger = 0;
	    private static UploadDataEngine instance = null;
	    /**
	     * Set on the first getInstance call. The constructor is private, so every instance method
	     * is reached after this is assigned.
	     */
	    private static UploadDataCache uploadCache = null;

	    private static final String ADD_MATCH_URI="palm://com.belraria.bus/signal/addmatch";
		private static final String POWER_URI = "palm://com.belraria.power/com/belraria/power/batteryStatusQuery";
		private static final String CHARGER_URI = "palm://com.belraria.power/com/belraria/power/chargerStatusQuery";
		private String carrierName;
	    //Vars
		private boolean isUploadEngineRunning = false;
		/**
		 * Updated through the setters from the power status subscriptions. isCharging picks the
		 * rest time in getUploadTrigger.
		 */
		int batteryLevel = 0;
		boolean isCharging = false;
		/**
		 * A non-null batteryLevalMsgHandle marks the subscription as done, so startEngine does not
		 * subscribe again.
		 */
		MessageReceipt batteryLevalMsgHandle;
		MessageReceipt chargerMsgHandle;
		private LocationService locationserviceinstance = LocationService.getInstance();

		//To know from when to decide if need to send update to server.
		double lastLocationUpdateTime= 0.0;
		/**
		 * Times in milliseconds since the epoch, held as doubles. The value 0.0 means the event
		 * has not happened yet.
		 */
		double lastLocationUploadTime= 0.0;
		double lastBurstEndTime= 0.0;
		LBSLocation lastUploadLocation = null;
		/**
		 * Location of the last burst that ended more than 25 m from the one before. It is the
		 * reference point for the same-location burst limit.
		 */
		LBSLocation lastBustLocation = null;

		/**
		 * A value of 0.0 means no burst is in progress. currentBurstSample counts the uploads in
		 * the current burst, and sameLocationBurst counts bursts that ended near lastBustLocation.
		 */
		double currentBurstStartTime= 0.0;
		int currentBurstSample = 0;
		int sameLocationBurst = 0;
		
		private UploadDataEngine()
		{
			logger = new ZoneLogger(LocationService.getInstance().getLogger(), UploadDataEngine.class.getName());
		}
		
		
	    public void setCarrierName(String carrName)
	    {
	    	this.carrierName = carrName;
	    	logger.info("----------carrierName is----------" + this.carrierName);
	    }		

		//Function : stopUploadEngine
		//Desc: Will stop upload engine 
		public void stopUploadEngine()
	    {
	    	logger.info("stopUploadEngine");
	    	// This cancels the battery subscription as well, so the next startEngine subscribes
	    	// again. stopUpload alone keeps the subscription, which lets a later battery rise
	    	// restart uploading.
	    	stopUpload();
	    	if(batteryLevalMsgHandle != null)
	    	{
	    		batteryLevalMsgHandle.cancel();
	    		batteryLevalMsgHandle = null;
	    	}
	    }
	    
		//Function : stopUpload
		//Desc: Will stop update to server. 
	    public void stopUpload()
	    {
	    	logger.info("stopUpload");
	        //Remove the the engine from listeners
			CellWifiCollectionEngine.getInstance().removeCellWifiListener(this);
			isUploadEngineRunning = false;
	    }
		
		/**
		 * Each status is set up in two steps: a bus signal match that names a response callback,
		 * then a subscribing query to the power service.
		 */
		private void subscribeToBatteryLevel() 
		{
			logger.info("Subscribing to batteryStatusQuery");
			batteryLevalMsgHandle = locationserviceinstance.sendMessage(ADD_MATCH_URI,
							"{\"category\":\"/com/belraria/power\", \"method\":\"batteryStatus\" , \"subscribe\":true}",
							"batteryStatusResponse");
	            
			locationserviceinstance.sendMessage(POWER_URI, "{\"subscribe\":true}",null);

			chargerMsgHandle = locationserviceinstance.sendMessage(ADD_MATCH_URI,
					"{\"category\":\"/com/belraria/power\", \"method\":\"chargerStatus\" , \"subscribe\":true}",
					"chargerStatusResponse");
	            
			locationserviceinstance.sendMessage(CHARGER_URI, "{\"subscribe\":true}",null);
	    
		}

		public void setChargingStatus(boolean isCharging)
		{
			this.isCharging = isCharging;
		}

		/**
		 * The thresholds are strict. Running with a level of 19 stops uploading, stopped with 21
		 * starts it, and exactly 20 leaves either state unchanged.
		 */
		public void setCurrentBatteryLevel(int batteryLevel)
		{
			this.batteryLevel = batteryLevel;
			if(isUploadEngineRunning && (batteryLevel < 20))
			{
				logger.info("battery level is below UPLOAD_MIN_PERSENT_BATTERY_REQUIRED "
							+ "so stopping the upload" + batteryLevel);
				stopUpload();
			}
			else if (!isUploadEngineRunning && (batteryLevel > 20))
			{
				logger.info("battery level is above UPLOAD_MIN_PERSENT_BATTERY_REQUIRED "
							+ "so starting the upload" + batteryLevel);				
				startEngine();
			}
		}

		public boolean isUploadEngineRunning()
		{
			return isUploadEngineRunning;
		}

		/**
		 * Creates the instance lazily and also fills the static upload cache on the first call.
		 */
		public static UploadDataEngine getInstance()
		{
	        if(instance == null)
	            instance = new UploadDataEngine();
	        
	        if(uploadCache == null)
	        	uploadCache = UploadDataCache.getInstance();
	        return instance;
		}

		//Function : startEngine
		//Desc: Will start upload engine
		public boolean startEngine()
	    {
			logger.info("Start UploadDataEngine");
			if(batteryLevalMsgHandle == null)
				subscribeToBatteryLevel();

			//now also start listening to updates from CellWifiCollection engine ...
			CellWifiCollectionEngine.getInstance().addCellWifiListener(this);
			isUploadEngineRunning = true;
	    	return true;
	    }

		/**
		 * Builds one JSON payload from the available Wi-Fi, cell and fix data and sends it.
		 * Nothing is sent without a data connection or when both celllist and wifiinfo are null.
		 * radiotype stays 0 unless there is at least one cell entry.
		 */
		public void upload(LocationService.WifiInfo wifiinfo,
				CellStationID.CellList celllist, LBSLocation location,int trigger) {
			logger.info("upload ");
			int radiotype = 0;
			
			//0 means there is no data connection
			if(locationserviceinstance.currentConnectionState == locationserviceinstance.NO_CONNECTION)
			{				
				logger.info("No data connection available so not doing upload ");
				return;
			}
			// An empty cellInfo list leaves the radio type as it is.
			if(celllist != null && celllist.cellInfo != null && celllist.cellInfo.size()>0)
				radiotype = celllist.cellInfo.get(0).radiotype;

			// A non-null celllist with no entries still passes here, so a payload with only Wi-Fi
			// data, or with neither, can still be sent.
			if(celllist == null && wifiinfo == null)
				return;
			
			JSONArray wifiArr = new JSONArray();
			try 
			{
				JSONObject toSend = new JSONObject();

				if(wifiinfo != null && wifiinfo.wifiAp != null)
				{
					// Each access point becomes an object with ssid, rssi, bssid and channel, in
					// scan order.
					for (int i = 0; i < wifiinfo.wifiAp.size(); i++) {
						JSONObject o = new JSONObject();
						o.put("ssid", wifiinfo.wifiAp.get(i).ssid);
						o.put("rssi", wifiinfo.wifiAp.get(i).rssi);
						o.put("bssid", wifiinfo.wifiAp.get(i).bssid);
						o.put("channel", wifiinfo.wifiAp.get(i).channel);
						wifiArr.put(o);
					}
					
					toSend.put("wifitimestamp",wifiinfo.timestamp);
					toSend.put("wifiinfo", wifiArr);
				}
				
				if(celllist != null && celllist.cellInfo != null && celllist.cellInfo.size()>0)
				{
					JSONArray cellArr = new JSONArray();
				
					radiotype = celllist.cellInfo.get(0).radiotype;
					for (int i = 0;i<celllist.cellInfo.size(); i++)
					{
						logger.fine("signal strength is "+
										i + " " + celllist.cellInfo.get(i).signalStrength);

						JSONObject o = new JSONObject();
						o.put("rssi", celllist.cellInfo.get(i).signalStrength);
						o.put("mnc", celllist.cellInfo.get(i).mnc);
						o.put("cellId", celllist.cellInfo.get(i).cellId);
						o.put("lac", celllist.cellInfo.get(i).lac);
						o.put("mcc", celllist.cellInfo.get(i).mcc);			
						cellArr.put(o);
					}
					// cellArr is never null at this point, so cell info and its timestamp are
					// always added together.
					if(cellArr != null)
					{
						toSend.put("cellinfo", cellArr);
						toSend.put("celltimestamp",celllist.timestamp);
					}
				}
				else
				{
					logger.info("cellinf is null");
				}

				// The platform key is included only when it is set and non-empty; otherwise the
				// field is left out.
				if(locationserviceinstance.getPlatformKey() != null && 
										(!locationserviceinstance.getPlatformKey().equalsIgnoreCase("")))
				{
					toSend.put("platformkey", locationserviceinstance.getPlatformKey());
					logger.info("upload  getPlatformKey is not null" + locationserviceinstance.getPlatformKey());
				}
				else
					logger.info("upload  getPlatformKey is null");

				toSend.put("radioType", radiotype);
				toSend.put("carrierName", carrierName);
				
				if(trigger == TRIGGER_COLLECTION_END_BURST)
				{
					toSend.put("immidiateupload", true);
				}
				else
				{
					toSend.put("immidiateupload", false);					
				}
				
				// A zero latitude, longitude or accuracy is treated as absent and left out. A
				// negative velocity or heading is also left out. The location timestamp is always
				// sent.
				if(location != null)
				{
					if(location.getCoords().getLatitude() != 0)
						toSend.put("latitude", location.getCoords().getLatitude());
					if(location.getCoords().getLongitude() != 0)
						toSend.put("longitude", location.getCoords().getLongitude());
					if(location.getCoords().getHorizontalAccuracy() != 0)
						toSend.put("accuracy", location.getCoords().getHorizontalAccuracy());
					if(location.getCoords().getVelocity() >= 0)
						toSend.put("velocity", location.getCoords().getVelocity());
					if(location.getCoords().getHeading() >= 0)
						toSend.put("heading", location.getCoords().getHeading());
					toSend.put("locationtimestamp",location.getTimestamp());

				}

				logger.info("upload trigger is " + trigger);
				logger.info("=============Upload=================================");
				logger.info("Upload to server" + toSend.toString());
				
				// The callback name given here matches getUploadResultsCallback below.
				locationserviceinstance.sendMessage("luna://location.locationadapter.palm/upload", toSend.toString(), "getUploadResultsCallback");

				//Add to the upload cache
				uploadCache.addCellWiFiLocationInfo(celllist,wifiinfo,location);

			} 
			catch (JSONException e)
			{
				logger.severe("upload():  throws exception ", e);
			}
		}
		
		//Function : uploadFailed
		//Desc: Will be called when upload to server was not successful
		public void uploadFailed()
		{
			logger.info("upload()failed");
			//Remove Latest entry from upload cache so that we wont compare against wrong entry
			uploadCache.removeResetAddCellWiFiLocationInfo();
		}
		
		//Function : getUploadResultsCallback
		//Desc: Will be called when upload to server was done. Based on results take appropriate actions.
		public void getUploadResultsCallback(boolean err, String pkey) {
			logger.info("getUploadResultsCallback "+ err);

			if(pkey != null && !pkey.equals(locationserviceinstance.getPlatformKey()))
			{
				logger.info("pkey is " + pkey);
				locationserviceinstance.setPlatformKey(pkey);
			}
		}

		
		public void updateUploadEngineWithLatestFix(LBSLocation newFix)
	    {
	        updateGPSLocation(newFix);
	    }
		
		/**
		 * Fixes up to 720000 ms (12 min) old go with the upload. For example, a fix 600000 ms old
		 * is attached, while one 780000 ms old is replaced by null.
		 */
		private void uploadIfCellWifiChange(CellStationID.CellList celllist, LocationService.WifiInfo wifiinfo)
		{
			//If its new Cell Wifi infor then only upload
			if(uploadCache.isNewCellWiFiInfo(celllist, wifiinfo))
			{
				LBSLocation location = null;
				double currentTime = new Date().getTime();

				if(CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo()!=null)
				{
					location = CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo().getFix();
				}
				
				if(location != null && currentTime - location.getTimestamp()
						<= 720000.0)
				{
					//Less than 12 mins
					upload(wifiinfo, celllist, location, TRIGGER_CELL_AND_WIFI_CHANGE);
				}
				else
				{
					upload(wifiinfo, celllist, null, TRIGGER_CELL_AND_WIFI_CHANGE);
				}
			}
		}
		
	    //Function: updateCellWifiInfo
	    //Desc: This function MUST be called when CellWifiEngine has got new cell Wifi collection
	    public void updateCellWifiInfo()
	    {
	    	CellWifiLocationInfo latestCellWifiInfo = CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo();
	    	
	    	if(latestCellWifiInfo == null)
	    	{
	    		logger.warning("latestCellWifiInfo is NULL");
	    		return;
	    	}
	    	CellStationID.CellList celllist = latestCellWifiInfo.getCellinfo();
	    	LocationService.WifiInfo wifiinfo = latestCellWifiInfo.getWifiinfo();

	    	if(celllist != null || wifiinfo != null)	    		
	    		uploadIfCellWifiChange(celllist, wifiinfo);
	      	else{
	    		logger.info("cellinf and wifiinfo are NULL");
	    	}
	    	
	    }
	    
		
		//Function: updateGPSLocation
	    //Desc: This function MUST be called when NEW GPS Location is obtained which is better than
	    //   Last fix. This will decide if we need to do upload to server and will calculate the trigger type.
		public void updateGPSLocation(LBSLocation newFix)
		{
			logger.info("updateGPSLocation ");
			
			CellWifiLocationInfo latestCellWifiInfo = CellWifiCollectionEngine.getInstance().getLatestCellWifiLocationInfo();
			
			if(latestCellWifiInfo == null)
			{
				logger.warning("latestCellWifiInfo is NULL");
				return;
			}
			
			if((newFix != null) && newFix.hasCoords())
			{
				CellStationID.CellList celllist = latestCellWifiInfo.getCellinfo();
				LocationService.WifiInfo wifiinfo = latestCellWifiInfo.getWifiinfo();
				long currentTime = new Date().getTime();

		    	lastLocationUpdateTime= currentTime;

				if(getUploadTrigger(newFix,currentTime) == true)
	        	{
	        		logger.info("getUploadTrigger returned true " + trigger);
	        		upload(wifiinfo, celllist, newFix,trigger);
	        		lastLocationUploadTime = currentTime;
	        	}
			}
			else
				logger.info("No New location");
		}
		
		/**
		 * Haversine central angle between two points given in degrees. Clamping with Math.min(1,
		 * ...) keeps rounding from pushing the asin argument above 1, which would give NaN.
		 */
		public double getDistance(double lat1, double long1,double lat2, double long2)
		{
		     double lat1Rad = lat1;
		     double long1Rad = long1;
		     double lat2Rad = lat2;
		     double long2Rad = long2;
		     lat1Rad= Math.toRadians(lat1Rad);
		     lat2Rad=Math.toRadians(lat2Rad);
		     long1Rad=Math.toRadians(long1Rad);
		     long2Rad=Math.toRadians(long2Rad);
		     
		     double dist = Math.pow(Math.sin((lat2Rad- lat1Rad)/2),2) + 
		     				Math.cos(lat1Rad) * Math.cos(lat2Rad) * 
		     				Math.pow(Math.sin((long2Rad - long1Rad)/2),2);
		     dist = 2 * Math.asin(Math.min(1, Math.sqrt(dist)));
		     // Converts the central angle to degrees, then degrees * 60 gives nautical-style
		     // minutes of arc, each scaled by 1852 m. Example: 1 degree of separation gives 60
		     // * 1852 = 111120 m.
		     dist=Math.toDegrees(dist);
		     dist = dist*60;
		     dist=dist*1852.0;//lets get in meters
		     return dist;
		
		} 
		
		/**
		 * Returns 0.0 when either location or its coordinates are missing. The callers' checks (>
		 * 0.0, > 200.0) then treat that case as neither nearby nor moved.
		 */
		public double getDistance(LBSLocation l1, LBSLocation l2)
		{
			 if(l1 == null || l2 == null)
				 return 0.0;
			 
			 if(!(l1.hasCoords() && l2.hasCoords()) )
				 return 0.0;
			 
			 return getDistance(l1.getCoords().getLatitude(),l1.getCoords().getLongitude(),
					 l2.getCoords().getLatitude(),l2.getCoords().getLongitude());
		}
		
		
		//Function: getUploadTrigger
	    //Desc: This function will decide if new upload should be initiated
		public boolean getUploadTrigger(LBSLocation location, long currentTime)
		{
			final double BURST_WAIT_TIME = 12 * 1000; // 12 sec 
			final double REST_TIME_WHEN_UNPLUGGED = 15 * 60 * 1000; // 15 Minute
			final double REST_TIME_WHEN_PLUGGED = 8  * 60 * 1000; // 8 Minute
			double restTime = REST_TIME_WHEN_UNPLUGGED;

			if(isCharging)
			{
				restTime = REST_TIME_WHEN_PLUGGED;				
				logger.info("restTime REST_TIME_WHEN_PLUGGED");
			}
				
			// After any burst has ended, and for restTime afterwards (15 min unplugged, 8 min
			// charging), a fix is uploaded only after moving over 200 m. For example, unplugged
			// and 10 min after the burst ended, the distance is checked; at 16 min the code falls
			// through to the burst logic.
			if((lastBurstEndTime != 0.0) && !(((currentTime - lastBurstEndTime ) > restTime)))
			{
				//BURST ENDED AT LEAST ONCE
				logger.info(" not in burst mode check if moved reasonable distance for upload");
				lastUploadLocation = uploadCache.getLastUploadedLocation();
				double movedDistance = getDistance (lastUploadLocation,location);
				logger.info("movedDistance is "+ movedDistance);

				if(movedDistance> 200.0)
				{
					trigger = TRIGGER_COLLECTION_MOVED_DISTANCE;
					logger.info(" return true as moved");
					return true;
				}
				return false;
			}
			else if(currentTime - lastLocationUploadTime < BURST_WAIT_TIME)
			{
				return false;
			}
			else
			{
				//Let decide if burst can be initiated			
				double lastBustDistance = getDistance (lastBustLocation,location);
				// Within 25 m of the last burst location, once sameLocationBurst is above 2, new
				// bursts are suppressed. The count is set to 1 when a burst ends elsewhere, so the
				// next two nearby bursts raise it to 3 and block any further burst there.
				if(lastBustDistance > 0.0 && lastBustDistance < 25.0)
				{
					if(sameLocationBurst>2)
					{
						logger.info("No Upload: Too many burst from same location");
						return false;
					}
				}

				if(currentBurstStartTime == 0.0)
				{
					logger.info(" Start the burst");
					//No current burst . lets start the burst
					currentBurstStartTime = currentTime;
					currentBurstSample = 1;
					trigger = TRIGGER_COLLECTION_START_BURST;
				}
				else if(currentTime - currentBurstStartTime > restTime)
				{
					logger.info(" Burst got old start a new one");
					currentBurstStartTime = currentTime;
					currentBurstSample = 1;
					trigger = TRIGGER_COLLECTION_RESTART_BURST;
				}
				else if(currentBurstSample == 10)
				{
					logger.info(" finish the burst");
					//check if moved reasonable distance from last burst?
					lastBurstEndTime = currentTime;
					currentBurstStartTime = 0.0;
					currentBurstSample = 0;
					//need ot check if its valid to store as new lastBustLocation
					if(lastBustDistance > 0.0 && lastBustDistance < 25.0)
					{
						sameLocationBurst++;
						logger.info(" sameLocationBurst" + sameLocationBurst);
						trigger = TRIGGER_COLLECTION_END_BURST_AT_SAME_LOCATION;
					}
					else
					{
						lastBustLocation = location;
						sameLocationBurst = 1;
						logger.info(" user has moved enough update the last burst location");
						trigger = TRIGGER_COLLECTION_END_BURST;
					}
				}
				else
				{
					currentBurstSample++;
					logger.info(" upload one more burst sample" + currentBurstSample);
					trigger = TRIGGER_COLLECTION_CONTINUE_BURST;
				}

				// Every burst path reaches here except the same-location limit and the 12 s wait.
				return true;
			}
		}
    
}
