package com.belraria.deviceprofile;

import com.belraria.data.carriernetworksettings.ActiveCarrierNetworkPrefs;
import com.belraria.data.carriernetworksettings.CarrierNetworkSettings;
import com.belraria.oasis.util.BuildProperties;
import com.belraria.oasis.util.DebugLogger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This provides an interface to get the Device Profile
 */
public class DeviceProfileUtil {
	
	/**
	 * Inner, non-static class. Its private constructor lets only DeviceProfileUtil create
	 * instances, and it writes the fields directly.
	 */
	public class DeviceInfo {
		
		private String mDeviceid;
		private String mPhoneNumber;
		private String mCarrier;
		private String mCarrierROM;
		private String mNetwork;
		private String mDataNetwork;
		
		private String mWifiMacAddress;
		private String mWifiVersion;
		private String mBluetoothAddress;
		private String mFirmWareVersion;
		private Long   mBuildTime;
		private String mSoftwareVersion;
		
		private String mDeviceModel;
		private long mFreeUserSpace;
		private long mTotalUserSpace;
		
		private String mHardwareType;
		private String mHardwareVersion;
		private String mPlatform;
		private String mPlatformVersion;
		private String mSerialNumber;
		private String mSim;
		
		private long mTotalMemory;
		private long mFreeMemory;
		
		private String dmSets;
		private String serverAuthType;
		private String serverPwd;
		private String serverNonce;
		private String clientNonce;
		private String clientPwd;
		private String clientCredential;
		private String softwareBuildBranch;
		private String nduId;
		private String homeMcc;
		private String homeMnc;
		private String currentMcc;
		private String currentMnc;
		
		public String getNduId() {
			return nduId;
		}

		public void setNduId(String nduId) {
			this.nduId = nduId;
		}

		private DeviceInfo() {}

		public String getDeviceID() {
			return mDeviceid;
		}
		
		public String getPhoneNumber() {
			return mPhoneNumber;
		}
	
		public String getSIMCarrier() {
			return mCarrier;
		}
	
		public String getSIMCarrierROM() {
			return mCarrierROM;
		}
		
		public String getNetworkType() {
			return mNetwork;
		}
		
		public String getDataNetwork() {
			return mDataNetwork;
		}
		
		public String getWifiMacAddress() {
			return mWifiMacAddress;
		}
		
		public String getWifiVersion() {
			return mWifiVersion;
		}

		public String getBluetoothID() {
			return mBluetoothAddress;
		}
	
		public String getFirmwareVersion() {
			return mFirmWareVersion;
		}

		public String getDeviceModel() {
			return mDeviceModel;
		}
		
		public long getFreeSpace() {
			return mFreeUserSpace;
		}
		
		public String getHardwareType() {
			return mHardwareType;
		}
		
		public String getHardwareVersion() {
			return mHardwareVersion;
		}
		
		public String getPlatform() {
			return mPlatform;
		}
		
		public String getPlatformVersion() {
			return mPlatformVersion;
		}
		
		public String getSerialNumber() {
			return mSerialNumber;
		}
		
		public String getSim() {
			return mSim;
		}
		
		public long getTotalSpace() {
			return mTotalUserSpace;
		}
		
		public String getSoftwareVersion() {
			return mSoftwareVersion;
		}

		public long getBuildTime() {
			// This unboxes mBuildTime. initialize always sets it through getSoftwareVersion before
			// dInfo is returned.
			return mBuildTime;
		}

		public long getTotalMemory() {
			return mTotalMemory;
		}

		public long getFreeMemory() {
			return mFreeMemory;
		}

		public String getServerAuthType() {
			return serverAuthType;
		}

		public String getServerPwd() {
			return serverPwd;
		}

		public String getClientNonce() {
			return clientNonce;
		}

		public String getClientPwd() {
			return clientPwd;
		}

		public String getClientCredential() {
			return clientCredential;
		}

		public String getSoftwareBuildBranch() {
			return softwareBuildBranch;
		}
		
		public String toJSONString() throws JSONException{
			JSONObject devInfo = new JSONObject();
			devInfo.put("deviceId", getDeviceID());
			devInfo.put("phoneNumber", getPhoneNumber());
			devInfo.put("carrier", getSIMCarrier());
			devInfo.put("carrierROM",getSIMCarrierROM());
			devInfo.put("network",getNetworkType());
			devInfo.put("dataNetwork",getDataNetwork());
			devInfo.put("macAddress", getWifiMacAddress());
			devInfo.put("wifiVersion", getWifiVersion());
			devInfo.put("bluetoothAddress", getBluetoothID());
			devInfo.put("firmwareVersion", getFirmwareVersion());
			devInfo.put("buildTime", getBuildTime());
			devInfo.put("softwareVersion", getSoftwareVersion());
			devInfo.put("deviceModel", getDeviceModel());
			devInfo.put("freeUserSpace", getFreeSpace());
			devInfo.put("totalUserSpace", getTotalSpace());
			devInfo.put("hardwareType", getHardwareType());
			devInfo.put("hardwareVersion", getHardwareVersion());
			devInfo.put("platform", getPlatform());
			devInfo.put("platformVersion", getPlatformVersion());
			devInfo.put("serialNumber", getSerialNumber());
			devInfo.put("sim", getSim());
			devInfo.put("totalMemory", getTotalMemory());
			devInfo.put("freeMemory", getFreeMemory());
			devInfo.put("serverAuthType", getServerAuthType());
			devInfo.put("serverPwd", getServerPwd());
			devInfo.put("serverNonce", getServerNonce());
			devInfo.put("clientNonce", getClientNonce());
			devInfo.put("clientPwd", getClientPwd());
			devInfo.put("clientCredential", getClientCredential());
			devInfo.put("softwareBuildBranch", getSoftwareBuildBranch());
			devInfo.put("dmSets", getDmSets());
			devInfo.put("nduId", getNduId());
			devInfo.put("homeMcc", getHomeMcc());
			devInfo.put("homeMnc", getHomeMnc());
			devInfo.put("currentMcc", getCurrentMcc());
			devInfo.put("currentMnc", getCurrentMnc());
			
			// The device fields are wrapped in an object with returnValue true. null getters leave
			// their keys out of devInfo.
			JSONObject retval = new JSONObject().put("returnValue",true).put("deviceInfo",devInfo);
			return retval.toString();
		}

		public String getDmSets() {
			return dmSets;
		}

		public void setDmSets(String dmSets) {
			this.dmSets = dmSets;
		}

		public String getServerNonce() {
			return serverNonce;
		}

		public String getHomeMcc() {
			return homeMcc;
		}

		public String getHomeMnc() {
			return homeMnc;
		}

		public String getCurrentMnc() {
			return currentMnc;
		}

		public void setHomeMcc(String homeMcc) {
			this.homeMcc = homeMcc;
		}

		public void setHomeMnc(String homeMnc) {
			this.homeMnc = homeMnc;
		}

		public void setCurrentMnc(String currentMnc) {
			this.currentMnc = currentMnc;
		}

		public String getCurrentMcc() {
			return currentMcc;
		}

		public void setCurrentMcc(String currentMcc) {
			this.currentMcc = currentMcc;
		}
	}
	
	private static final DebugLogger logger = DebugLogger
			.getLogger(DeviceProfileUtil.class.getName());

	private DeviceInfo  dInfo;
	private static DeviceProfileUtil mInstance;
	
	private boolean mErrorInIntializing = false;
	
	/**
	 * Temporary property file with the device values, loaded from the classpath
	 */
	private final String TEMP_DEVICE_PROPS_FILE = "fakeProperties.txt";
	
	/**
	 * Emulator property file for persisting temporary properties like emulator deviceId
	 */
	private static final String EMULATOR_PROPS_FILE = "/var/luna/data/emulator";
	//File where the build token information is stored
	private final String BUILD_TOKEN_FILE = "/etc/palm-build-info";
	
	/**
	 * Static and shared; each initialize call reloads it from the classpath resource.
	 */
	private static Properties deviceProperties;
		
	private DeviceProfileUtil() {
		
		// The instance is published here, before initialize runs. getDeviceProfile assigns the
		// same object again after the constructor returns.
		mInstance = this;
		mInstance.initialize();
	}
	
	/**
	 * Api to get the device profile information
	 * 
	 * @return <code>DeviceInfo</code>
	 */
	public static DeviceInfo getDeviceProfile () {
		
		if( mInstance == null) {
			mInstance = new DeviceProfileUtil ();
		}
		
		mInstance.getTransientValues ();
		return  mInstance.dInfo;
	}
	
	/**
	 * Reads the device properties and populates dInfo
	 */
	private void initialize () {
		
		deviceProperties = loadProperties(TEMP_DEVICE_PROPS_FILE);
		// Cleared before the getters run, because getPhoneNumber and getCarrier set it again on
		// failure. While it stays true, each getDeviceProfile call reruns initialize.
		mErrorInIntializing = false;
		dInfo = new DeviceInfo();
		dInfo.mDeviceid = getDeviceId();
	    dInfo.mPhoneNumber = getPhoneNumber();
	
	    dInfo.mCarrier = getCarrier(); 
	    dInfo.mNetwork = getNetworkType();
	    dInfo.mDataNetwork = getDataNetwork();
		
		//TBD - what's the difference between Carrier & CarrierROM?
		dInfo.mCarrierROM = BuildProperties.getROMVersion();
		
		dInfo.mFirmWareVersion = getModemFirmwareVersion();
		getSoftwareVersion();

		dInfo.mDeviceModel = "castle";
		dInfo.mHardwareType =  "Castle";
		dInfo.mHardwareVersion = "1.0";
		dInfo.mPlatform = "Nova";
		dInfo.mPlatformVersion = "1.0";
		dInfo.mSerialNumber = "12345";
        dInfo.serverAuthType = "";
        dInfo.serverPwd = "serverguestpassword";
        dInfo.serverNonce = "s1234";
        dInfo.clientCredential="guest";
        dInfo.clientPwd="guestpassword";
        dInfo.clientNonce="eW5NZjRcRzQ4SUg6YktPdA==";
        dInfo.softwareBuildBranch = "Nova-Main";
        dInfo.dmSets = "{\"sets\":\"Main-castle\"}";
        dInfo.nduId = getGenericNDUID();
        dInfo.homeMcc = "310";
        dInfo.homeMnc = "410";
        dInfo.currentMcc = "310";
        dInfo.currentMnc = "410";
	}
	
	/**
	 * API to return the dmSets for the emulator, returned as a JSON string
	 * @return dmSets
	 */
	public static String getDmSetsForEmulator () {
		return "{\"sets\":\"94\"}";
	}
	
	/**
	 * This is mainly useful for the emulator.  Returns very simple nduId, which is not secure
	 * @return nduId
	 */
	private String getGenericNDUID () {
		StringBuffer nduid = new StringBuffer("FEED0BEEF");
		nduid.append(System.nanoTime());
		
		//Now add up to 16 hex characters
		nduid.append(Long.toHexString(System.nanoTime()).toUpperCase());
		nduid.append(System.nanoTime());
		
		//Substring to 40 characters
		return nduid.toString().substring(0, 40);
	}
	
	/**
	 * Simply a random string that acts as MEID when on emulator.
	 * @return the generated or persisted MEID
	 */
	public static String getGenericMEID () {
		// The generated MEID is persisted in /var/luna/ so the same one is returned
		// every time the service is restarted.
		Properties props = loadEmulatorProperties();
		// A stored id that is empty is treated as absent, and a new one is generated and saved.
		if (props.containsKey("deviceId")) {
			if (props.getProperty("deviceId") != null && props.getProperty("deviceId").length() > 0) {
				return props.getProperty("deviceId");
			}
		} 
		StringBuffer meid = new StringBuffer("MEID:");
		StringBuffer body = new StringBuffer();
		String[] hex = {"A","B", "C", "D", "E", "F"};
		
		//Use the hex form of the current time as a 14 character body, padded with "A"
		String seed = Long.toHexString(System.nanoTime()).toString();
		// Pads a short seed to exactly 14 characters. For example, seed "1a2b3c" becomes "1A2B3C"
		// followed by eight "A".
		if(seed.length() >= 14){
			body.append( seed.toUpperCase().substring(0,14));
		} else {
			int padLen = 14 - seed.length();
			body.append(seed.toUpperCase());
			while ( padLen != 0) {
				body.append("A");
				padLen--;
			}
		}
		
		//To prevent the Nova MEID from colliding with a genuine MEID, insert
		//a hex letter at a random position
		Random r = new Random();
		// pos is in [0, 13], and replace(pos, pos, val) inserts rather than overwrites. The body
		// becomes 15 characters, so the id is "MEID:" plus 15, which is 20 characters.
		int pos =  r.nextInt(body.length());
		// nextInt(5) picks only A to E, so "F" is never inserted.
		String val = hex[r.nextInt(5)];
		body.replace(pos, pos, val);
		
		String deviceId = meid.append(body).toString();
		saveToFile ("deviceId", deviceId);

		return deviceId;
	}
	
	private static void saveToFile (String propName, String propValue) {
        try {
            // Existing properties are read before the output stream truncates the file, so other
            // saved keys such as serialNumber survive the rewrite.
            Properties props = loadEmulatorProperties();
            FileOutputStream fOutputStream = new FileOutputStream( EMULATOR_PROPS_FILE );
            
            props.put( propName, propValue);
            props.store( fOutputStream, "properties for emulator" );
            fOutputStream.close();
           
        } catch (FileNotFoundException fe) {
            logger.severe( "Could not create file " + EMULATOR_PROPS_FILE);
        } catch( IOException ioe) {
            logger.severe( "Could not create file " + EMULATOR_PROPS_FILE);
        }
	}
	
	
	public static String getSerialNumber () {
		Properties props = loadEmulatorProperties();
		if (props.containsKey("serialNumber")) {
			if (props.getProperty("serialNumber") != null && props.getProperty("serialNumber").length() > 0) {
				return props.getProperty("serialNumber");
			}
		} 
		// The serial number is "CD31P" plus the uppercase hex of nanoTime. It is saved so later
		// restarts return the same value.
		String serialNumber = "CD31P" + Long.toHexString(System.nanoTime()).toString().toUpperCase();
		saveToFile ("serialNumber", serialNumber);
		return serialNumber;
	}
	
	/**
	 * Reads the modem firmware version from the device properties
	 * 
	 * @return firmware version
	 */
	private String getModemFirmwareVersion () {
			
		return deviceProperties.getProperty("ModemFirmwareVersion");
	}
	
	
	private void getTransientValues (){
		if(mErrorInIntializing){
			initialize();
		}
		// These are refreshed on every getDeviceProfile call; the memory and space figures are
		// always 0.
		dInfo.mBluetoothAddress = getBluetoothID();
		dInfo.mWifiMacAddress = "";
		dInfo.mWifiVersion = ""; 
		
		//TODO: retrieve these values from the system
		dInfo.mFreeMemory = 0;
		dInfo.mTotalMemory = 0;
		dInfo.mFreeUserSpace = 0;
		dInfo.mTotalUserSpace = 0;
	}
		
	/**
	 * Retrieve the phone number from the device properties
	 * 
	 * @return PhoneNumber string
	 *  
	 */
	private synchronized String getPhoneNumber () {
		String phoneNumber = deviceProperties.getProperty("GSM-MSISDN");
		// A null, "?" or empty MSISDN flags an initialization error, so the next getDeviceProfile
		// call retries initialize.
		if( (phoneNumber == null) || phoneNumber.equals("?") || phoneNumber.equals("") ) {
			
			mErrorInIntializing = true;
			phoneNumber = "Not Avaliable";
		}
		return phoneNumber;
	}
		
	
	/**
	 * This file stores the emulator values
	 * @return the emulator properties, empty if the file can't be read
	 */
	private synchronized static Properties loadEmulatorProperties() {
		InputStream inputStream = null;
		Properties ps = new Properties();
		try {
			inputStream = new FileInputStream(EMULATOR_PROPS_FILE);
			ps.load(inputStream);
			inputStream.close();
		} catch (Exception ex) {
			logger.severe("Cannot find emulator prop file" + EMULATOR_PROPS_FILE);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex1) {
					// just log the error
					logger.severe("Error closing the stream");
				}
			}
		}
		return ps;
	
	}
	
	/**
	 * Loads a properties resource through the class loader
	 * @param fileName
	 * @return the properties, empty if the resource can't be read
	 */
	private static Properties loadProperties(String fileName) {
		InputStream inputStream = null;
		Properties ps = new Properties();
		try {
			// getResourceAsStream returns null when the resource is absent. load then throws, and
			// the catch returns empty properties.
			inputStream = DeviceProfileUtil.class.getClassLoader().getResourceAsStream(fileName);
			ps.load(inputStream);
			inputStream.close();
			
		} catch (Exception ex) {
			logger.severe("Cannot find the token file" + fileName);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex1) {
					// just log the error
					logger.severe("Error closing the stream");
				}
			}
		}
		return ps;
	
	}
	
	/**
	 * Get the Network Type 
	 * 
	 * @return the NetworkType
	 */
	private String getNetworkType() {
		return deviceProperties.getProperty ("networkType");
	}

	/**
	 * retrieve the value of the BlueTooth value
	 * 
	 * @return the Bluetooth id
	 */
	private String getBluetoothID () {
	   	return "BluetoothID";
	}

	/**
	 * Sets the software version and build time from the build token file
	 */
	private void getSoftwareVersion(){
		Properties ps = new Properties();
		try {
			InputStream in = new FileInputStream(BUILD_TOKEN_FILE);
			try {
				ps.load(in);
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			logger.severe("Cannot find the token file" + BUILD_TOKEN_FILE);
		}
		String buildName = ps.getProperty("BUILDNAME");
		String buildNumber = ps.getProperty("BUILDNUMBER");
		// A missing BUILDNAME gives an empty prefix, and a missing BUILDNUMBER falls back to
		// "2728". For example, name "X" and number "5" give "X-5".
		StringBuffer sbf = new StringBuffer(buildName==null?"":buildName);
		sbf.append("-");
		sbf.append(buildNumber == null ? "2728" : buildNumber);
		dInfo.mSoftwareVersion = sbf.toString();
		try{
			// A missing or non-numeric BUILDTIME throws here, and the build time falls back to 0.
			long buildtime = Long.valueOf(ps.getProperty("BUILDTIME"));
			dInfo.mBuildTime = buildtime;
		}catch (Exception ex){
			dInfo.mBuildTime = 0L;
		}
	}
	
	/**
	 * 
	 * get the building block for deviceID
	 * For GSM, the IMEI is used
	 * For CDMA, the ESN or MEID is used.
	 * 
	 * @return Either 
	 * a. null - in case of No Carrier
	 * b. ESN or MEID - for CDMA
	 * c. IMEI - for GSM carrier
	 */
	private String getDeviceId(){
		// Stays null unless networkType is CDMA or GSM, compared case-insensitively.
		String result = null;
		String networkType = deviceProperties.getProperty("networkType");
		
		String esn = "";
		String meid = deviceProperties.getProperty("CDMA-MEID");
		String imei = deviceProperties.getProperty("GSM-IMEI");
		
		
		if( "CDMA".equalsIgnoreCase(networkType) ){
			// esn is always "" here, so CDMA always takes the MEID branch. A missing CDMA-MEID
			// gives "MEID:null".
			if( "".equals(esn) ){
				result = "MEID:" + meid;
			}
			else{
				result = "ESN:" + esn;
			}
			
		}else if( "GSM".equalsIgnoreCase(networkType)){
			result = "IMEI:" + imei;
		}
		return result;
	}
	
	/**
	 * Reads the operator name from the active carrier network settings.
	 * Falls back to "ROW" if it is not available.
	 * 
	 * @return the carrier name
	 */
	private String getCarrier() {
		String carrier =  null;
	
		try{
			ActiveCarrierNetworkPrefs prefs = 
				ActiveCarrierNetworkPrefs.get(ActiveCarrierNetworkPrefs.class);
			CarrierNetworkSettings cns = prefs.getCarrierNetworkSettings();
			carrier = cns.getQOperatorLongName();
			System.out.println("Carrier name = " + carrier);
			// A null long name falls back to "ROW". Any exception instead flags an error, so
			// initialization is retried on the next call.
			carrier = (carrier == null)? "ROW" : carrier;
		}catch (Exception are){
			mErrorInIntializing = true;
			
			//Reset value to default
			logger.severe("Error in retrieving Carrier name - resetting to default -UDF");
			carrier = "ROW";
		}
		return carrier;
		
	}
	
	private String getDataNetwork() {
		String network = getNetworkType();
		// Any type other than GSM, including null, yields "EVDO".
		if ("GSM".equalsIgnoreCase(network)) {
			return "UMTS";
		}
		return "EVDO";
        
    }
}
