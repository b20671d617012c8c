/*
 * Serves account requests arriving as service messages: account creation, login, availability
 * checks, preference lookups, password, email and security-question changes, SMS registration, and
 * app download and removal notices. Most requests become JSON POSTs through
 * AccountServiceTransport to the account server, whose base URL is held in the static
 * ACCOUNTS_URL, and the reply is relayed to the caller. The result of a login or creation is
 * stored as a single AccountToken row in a local ActiveRecord database, which later calls read for
 * the auth token, alias and jabber id. Many steps are asynchronous: sendMessage names a handler
 * method of this class, so flows such as createNovaAccount, readDeviceProfile and createAccount
 * pass state through fields like accountMessage, createAccountAction and phoneFormat. A request
 * that fails while offline is remembered in accountMessage and repeatMethod and is run again by
 * checkConnectionStatus once the connection returns.
 */
package com.belraria.accountservices;

import com.belraria.accountservices.data.AccountToken;
import com.belraria.accountservices.transport.AccountServiceTransport;
import com.belraria.luna.LSException;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecord;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.activerecord.Database;
import com.belraria.oasis.activerecord.LunaARService;
import com.belraria.oasis.activerecord.Scope;
import com.belraria.oasis.boot.ConfigRoot;
import com.belraria.oasis.util.DebugLogger;
import com.belraria.oasis.util.SqlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields are shared by every instance, so service flags, the server URL and pending
 * messages persist across requests, while per-flow values such as phoneFormat and deviceName live
 * on the instance.
 */
public class NovaAccountService extends LunaARService{
	
	//Variables used by modules for debugging purposes
	private static final DebugLogger logger = DebugLogger.getLogger(NovaAccountService.class.getName());
	/**
	 * Created in init before any server call; executeMethod(url, body, verb) returns the response
	 * body, and callers treat null as no reply and a blank string either as failure or, for the
	 * change calls, as success.
	 */
	private AccountServiceTransport transport;
	
	//Paths to files required by account services
	private static final String ACCOUNT_SERVICES_FOLDER = "/usr/share/accountservices/";
	private static final String ACCOUNT_SERVICES_PROPERTY_FILE = "accountservices.properties";
	/**
	 * Relative path passed to Database.getDatabase; markCorruptedState also compares the end of a
	 * database path with this value to decide whether the account database itself is affected.
	 */
	private static final String ACCOUNT_DATABASE_NAME = "dbdata/PalmAccountDatabase.db3";
	
	//Properties having values for various parameters
	private static String ACCOUNTS_URL = null;
	/**
	 * SMS text template with <token> and <deviceid> placeholders; once set it is never fetched
	 * again, since getVPHONEFormat only asks the server while it is null.
	 */
	private static String VPHONE_FORMAT = null;
	/**
	 * Loaded once by getAccountServicesProperties and then reused, including when loading failed
	 * and the object stayed empty.
	 */
	private static Properties accountservicesProperties = null;
	/**
	 * Last error code taken from a failed device-profile or device-id reply and passed back to the
	 * caller as the error code.
	 */
	private static String errorCode = null;
	
	//URLs of common services
	static final String DEVICE_PROFILE_SERVICE = "palm://com.belraria.deviceprofile/";
	static final String MESSAGING_SERVICE = "palm://com.belraria.messaging/";
	static final String SYSTEM_SERVICE = "palm://com.belraria.systemservice/";
	static final String ACCOUNT_SERVICE = "palm://com.belraria.accounts/";
	static final String SYSTEM_PREFERENCES_GET = "palm://com.belraria.preferences/systemProperties/Get";
	static final String APP_NAME = "ACCT_SRV";
	
	//Variables for service message and socket connection
	private static ServiceMessage accountMessage = null;
	/**
	 * Caller waiting on the XMPP send or SMS resend flow, held between the device-id request and
	 * its reply handler.
	 */
	private static ServiceMessage xmppMessage = null;
	/**
	 * Subscription from showTokenError; the send*ToSystemUI methods push error types through it
	 * and do nothing while it is null.
	 */
	private static ServiceMessage systemUIMessage = null;
	/**
	 * Updated only by checkConnectionStatus (and set true at init in hosted mode); request methods
	 * read it to choose between CONNECTION_ERROR and a plain failure.
	 */
	private static boolean isConnected = false;
	/**
	 * Set by checkSystemServiceStatus; while false, preference writes are parked in
	 * systemServiceParam instead of being sent.
	 */
	private static boolean isSystemServiceUp = false;
	/**
	 * Ensures the database error is pushed to the system UI at most once, since markCorruptedState
	 * sets it after the first send.
	 */
	private static boolean isDbCorrupted = false;
	/**
	 * Set by notifyAuthenticationFailure so that a later showTokenError subscriber still receives
	 * the fsck error.
	 */
	private static boolean isFsckError=false;

	/**
	 * Pending system-service write: either "domain:host" from setLocationDetails or a plain device
	 * name from readDeviceName; checkSystemServiceStatus tells them apart by splitting on the
	 * colon.
	 */
	private static String systemServiceParam=null;
	/**
	 * Method to call again with accountMessage when the connection comes back; each retryable
	 * request looks itself up by reflection and clears this on a definite answer.
	 */
	private Method repeatMethod=null;
	
	//Variables for account creation and authentication
	private ServiceMessage provisionMessage = null;
	/**
	 * Read by readDeviceProfile to decide whether the fetched profile feeds createAccount (true)
	 * or login (false).
	 */
	private boolean createAccountAction=true;
	
	//Variables to send message to luna-send and check return value
	private MessageReceipt systemServiceRequest = null;
	private MessageReceipt connectionRequest=null;
	private MessageReceipt telephonyRequest=null;
	private MessageReceipt installerRequest = null;
	private MessageReceipt uninstallerRequest = null;
	private MessageReceipt statusReceipt = null;
	private MessageReceipt phoneNumberReceipt = null;
	
	//Variables required for PubSub and XMPP
	private String phoneNumber=null;
	/**
	 * NDU id received in a server "deactivate" message; deactivateAccount compares it with the
	 * device's own value before invalidating the token.
	 */
	private String nduId=null;
	/**
	 * JSON text from the token or login reply; getJabberUserId parses its "user" member into
	 * jabberUserId for the pubsub node paths.
	 */
	private String jabberId = null;
	private String jabberUserId = null;
	
	/**
	 * Lists the same three build names that getLocationServerUrl, getServerUrl and
	 * getSoftwareUpdateTarget probe as files under /usr/share/omadm/, in the same order.
	 */
	static final String[] BUILD_TYPES = new String[] {"internal",  "beta",  "carrier" };
	
	
	/**
	 * Order matters: the transport must exist before any server call, and the URL is loaded from
	 * the database before the status subscriptions so their handlers can already use it.
	 */
	protected void init() {
		
		super.init();
		
		transport = new AccountServiceTransport();
		
		//Account server url
		getServerUrlFromDb();
		
		//Check if other service are up
		subscribeToServicesStatus();
		
		//Connection status
		if(ConfigRoot.isHosted()){
			// In hosted mode the service counts as online from the start instead of waiting for a
			// connection manager status reply.
			isConnected = true;
		}
		
		// Both registrations need a stored jabber id; any exception here is only logged so the
		// rest of init still runs.
		try {
			registerAccountNode();
			registerDeviceNode();
		} catch (Exception e) {
			logger.severe("Could not send register device node",e);
		}
		
		//Delete mft package
		deleteMFTPackages();
		
	}
	
	/**
	 * A missing token or blank stored URL leaves ACCOUNTS_URL unchanged, so getAccountServerUrl
	 * later asks the system service for the location.
	 */
	private void getServerUrlFromDb(){
		AccountToken token = getAccountTokenFromDb();
		if(token!= null && token.accountServerUrl!= null && token.accountServerUrl.length() > 0){
			ACCOUNTS_URL = token.accountServerUrl;
		}
		
	}
	
	/**
	 * Each subscription watches one service on the bus and names its handler: connection manager
	 * to checkConnectionManagerStatus, system service to checkSystemServiceStatus, telephony to
	 * subscribeToPhoneNumberQuery, and both installers to the app-change subscriptions.
	 */
	private void subscribeToServicesStatus(){
		//SystemService status and connection status
		connectionRequest = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.belraria.connectionmanager\", \"subscribe\":true}","checkConnectionManagerStatus");
		systemServiceRequest = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.belraria.systemservice\", \"subscribe\":true}","checkSystemServiceStatus");
		telephonyRequest = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.belraria.telephony\", \"subscribe\":true}","subscribeToPhoneNumberQuery");
		installerRequest = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.belraria.appInstallService\", \"subscribe\":true}","subscribeToAppStatus");
		uninstallerRequest = sendMessage("palm://com.belraria.lunabus/signal/registerServerStatus", "{\"serviceName\":\"com.belraria.appinstaller\", \"subscribe\":true}","subscribeToAppDeletions");
	}
	
	public static boolean isConnected(){
		return isConnected;
	}
	/**
	 * Load account services properties, falling back to the bundled resource
	 * @return
	 */
	private Properties getAccountServicesProperties(){
		
		InputStream inputStream = null;
		
		// Loads only on the first call; the file under ACCOUNT_SERVICES_FOLDER wins, and only when
		// it is missing is the bundled resource next to this class read instead.
		if(accountservicesProperties == null){
			accountservicesProperties = new Properties();
			
			try {
				inputStream =  new FileInputStream(new File(ACCOUNT_SERVICES_FOLDER + ACCOUNT_SERVICES_PROPERTY_FILE));
			} catch (FileNotFoundException e){
				logger.info("File not found under /usr/share/accountservices folder: " + e.getMessage() );
				inputStream = this.getClass().getResourceAsStream(ACCOUNT_SERVICES_PROPERTY_FILE);
			}
			
			try {
				accountservicesProperties.load(inputStream);
			} catch (IOException e) {
				
				logger.severe("IO Exception in loading account properties",e);
			}finally{
				// Closes whichever stream was opened, so both the file and the resource path
				// release it even when load fails.
				if(inputStream != null){
					try {
						inputStream.close();
					} catch (IOException e) {
						logger.info("IO Exception in closing stream: " + e.getMessage());
					}
				}
			}
		}
		return accountservicesProperties;
	}
	
	/**
	 * Get schema version
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 */
	public void getDbSchemaVersion(ServiceMessage message) throws JSONException, LSException{
		// Replies with the version as a string, e.g. version 3 gives {"SCHEMA_VERSION":"3"}.
		int version = ActiveRecord.getSchemaVersionNumber();
		message.respond(new JSONObject().put("SCHEMA_VERSION", String.valueOf(version)).toString());
	}
	
	/**
	 * Get user-specific preferences for services
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 */
	public String getPreferences(ServiceMessage message) throws JSONException, LSException{
		String response=null;
		
		// Records this request and method so checkConnectionStatus can run it again after an
		// offline failure.
		accountMessage = message;
		
		try {
			repeatMethod = this.getClass().getDeclaredMethod("getPreferences", new Class[]{message.getClass()});
		} catch (NoSuchMethodException e) {
			message.respondError("SYSTEM_ERROR", "System error in getting preferences");
		}
		
		logger.info("---------------- Request params in getPreferences --------------" + message.getPayload());
		JSONObject requestParams = message.getJSONPayload();
		
		if(!requestParams.has("appName")){
			message.respondError("NULL_APP_NAME", "App name is null");
			return "Error";
		}
		
		String appName = requestParams.getString("appName");
		// Category is optional; when absent an empty string is sent to the server as the category.
		String category = "";
		
		if(requestParams.has("category")){
			category = requestParams.getString("category");
		}
		
		try {
			response  = getPreferencesFromServer(appName, category);
			logger.info("---------------- getPreferencesFromServer --------------" + response);
			
			if(response != null && response.trim().length() > 0){
				message.respond(response);
				// When the preferences are this service's own (APP_NAME, any case), they also
				// reset ACCOUNTS_URL and VPHONE_FORMAT through readPreferences.
				if(APP_NAME.equalsIgnoreCase(appName)){
					readPreferences(response);
				}
				accountMessage = null;
			}else{
				
				// Offline, accountMessage stays set so the replay on reconnect answers this same
				// request; online, the request is closed with NO_PREFERENCES.
				if(!isConnected){
					message.respondError("CONNECTION_ERROR", "Awaiting Network Connection");
				}else{
					message.respondError("NO_PREFERENCES", "Could not get preferences");
					accountMessage = null;
				}
			}
		
		} catch (JSONException je) {
			message.respondError("NO_PREFERENCES", "Could not get preferences");
			accountMessage = null;
		}
		logger.info("---------------- getPreferencesFromServer returns --------------" + response);
		return response;
	}
	
	/**
	 * Look up the location domain and host for an email address
	 * @param email
	 * @return true if the location server reports no existing account
	 * @throws LSException 
	 * @throws JSONException 
	 */
	private boolean getLocationDetails(String email) throws LSException, JSONException{
		
		// Reads the location server URL from the build file or property before checking the email,
		// so a lookup failure there surfaces only through the request below.
		String url = getLocationServerUrl(getAccountServicesProperties());
		
		if(email == null || email.length() == 0){
			logger.severe("No value for email");
		}
		
		try {
			email = URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			logger.severe("UnsupportedEncodingException for email" + email);
		}
		
		String response = transport.executeMethod(url + "?email=" + email, "", "GET");
		JSONObject location = null;
		
		if(response != null && response.trim().length() > 0){
			// Expects {"getdomain":{"rc":..., "locationdomain":..., "locationhost":...,
			// "accountexists":...}}; a missing getdomain object throws JSONException to the
			// caller.
			location = new JSONObject(response).getJSONObject("getdomain");
			
			if(location.has("rc")){
				// Only this rc leads to a result; the domain and host are saved as preferences and
				// the host becomes the new account server base URL.
				if(location.getString("rc").equals("DIR00000")){
					
					String locationDomain = location.optString("locationdomain", null);
					String locationHost = location.optString("locationhost", null);
					
					if(locationDomain != null && locationHost != null){
						setLocationDetails(locationDomain, locationHost);
					}
					
					setAccountsUrl(locationHost);
					// Returns true when no account exists, e.g. accountexists 0 gives true (email
					// free) and 1 gives false.
					return (location.getInt("accountexists") == 0);
				} else if(location.getString("rc").equals("DIR05001")){
					logger.severe("Missing or invalid email address");
					throw new JSONException("LOCATION_SERVER_ERROR");
				} else if(location.getString("rc").equals("DIR90001")){
					logger.severe("Server url - could not fetch domain details");
					throw new JSONException("LOCATION_SERVER_ERROR");
				}
			}
			
		}
		
		// Blank replies, replies without rc and unlisted rc values all reach here and end in the
		// same exception.
		if(!isConnected){
			logger.severe("Could not fetch details as connection is not available");
		}else{
			logger.severe("Could not fetch domain details");
		}
		
		// isEmailAvailable compares the exception message with "LOCATION_SERVER_ERROR" to report a
		// system error.
		throw new JSONException("LOCATION_SERVER_ERROR");
	}
	
	private void setAccountsUrl(String locationHost){
		ACCOUNTS_URL = "https://" + locationHost + "/palmcsext/services/deviceJ/";
	}
	
	/**
	 * When the system service is down the pair is kept as "domain:host" in systemServiceParam, and
	 * checkSystemServiceStatus writes it once the service reports connected.
	 */
	private void setLocationDetails(String locationDomain, String locationHost) throws JSONException, LSException{
		logger.info("--------------- Set Location Details ------------" + locationDomain + ";" + locationHost);
		
		if(isSystemServiceUp){
			
			logger.info("--------------- isSystemServiceUp ------------" + isSystemServiceUp);
			// The reply goes to readPreferenceStatus, which clears systemServiceParam once a
			// definite answer arrives.
			sendMessage("palm://com.belraria.systemservice/setPreferences", "{\"locationDomain\":" + "\"" + locationDomain + "\", \"locationHost\":" + "\"" + locationHost + "\"}", "readPreferenceStatus");
				
		}else{
			systemServiceParam = locationDomain + ":" + locationHost;
		}
		
		logger.info("--------------- systemServiceParam ------------" + systemServiceParam);
	}
	
	/**
	 * Read the result of storing location domain and host as preferences
	 * @param message
	 * @throws JSONException 
	 */
	public void readPreferenceStatus(ServiceMessage message) throws JSONException{
		JSONObject requestParams = message.getJSONPayload();
		boolean isSuccess = false;
		
		//Responses with errorCode -1 are ignored
		if(!requestParams.has("errorCode") || !requestParams.getString("errorCode").equals("-1")){
			isSuccess = requestParams.optBoolean("returnValue", false);
			systemServiceParam = null;
			if(!isSuccess){
				logger.severe("Could not set location host and domain as preference");
			}
		}
	}
	/**
	 * Build files are checked in the order internal, beta, carrier and only the first that exists
	 * is read; its first line is the URL, and a missing, empty or unreadable file falls back to
	 * location_server_url.
	 */
	private String getLocationServerUrl(Properties props){
		
		if(props == null) {
			return null;
		}
		
		String defaultUrl = props.getProperty("location_server_url");
		String url = null;
		
		File buildType = new File("/usr/share/omadm/internal");
		if (!buildType.exists()) {
			buildType = new File("/usr/share/omadm/beta");
			if (!buildType.exists()) {
				buildType = new File("/usr/share/omadm/carrier");
			}
		}
		if (buildType.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(buildType));
				logger.info("------------- buildType ----------" + buildType.getName());
				url = reader.readLine();
				if(url != null && url.length() > 0){
					logger.info("------------- Location server url from buildType----------" + url);
					return url;
					
				}
			} catch (FileNotFoundException fe) {
				logger.severe("File does not exist", fe);
			} catch (IOException ioe) {
				logger.severe("Error reading server url", ioe);
			} 
		}
		logger.info("------------- Location server url ----------" + defaultUrl);
		return defaultUrl;
	}
	
	/**
	 * Same build-file lookup as getLocationServerUrl but for the account server, and it also
	 * derives the host and domain from the chosen URL and stores them with setLocationDetails.
	 */
	private String getServerUrl(Properties props) throws JSONException, LSException{
		
		if(props == null) {
			return null;
		}
		
		String defaultUrl = props.getProperty("account_server_url");
		String url = null;
		
		File buildType = new File("/usr/share/omadm/internal");
		if (!buildType.exists()) {
			buildType = new File("/usr/share/omadm/beta");
			if (!buildType.exists()) {
				buildType = new File("/usr/share/omadm/carrier");
			}
		}
		if (buildType.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(buildType));
				logger.info("------------- buildType ----------" + buildType.getName());
				url = reader.readLine();
				if(url != null && url.length() > 0){
					logger.info("------------- Account server url from buildType----------" + url);
					
					//Get domain and set the value in preferences
					String temp = url.replaceAll("https://", "").trim();
					String host = temp.substring(0, temp.indexOf("/"));
					
					setLocationDetails(host.replace("ps.", "").trim(), host);
					return url;
				}
			} catch (FileNotFoundException fe) {
				logger.severe("File does not exist", fe);
			} catch (IOException ioe) {
				logger.severe("Error reading server url", ioe);
			} 
		}
		
		// With no usable build file the property URL is split the same way; the property must then
		// contain a slash after the host.
		url = defaultUrl.replaceAll("https://", "").trim();
		String host = url.substring(0, url.indexOf("/"));
		setLocationDetails(host.replace("ps.", "").trim(), host);
		
		logger.info("------------- Account server url ----------" + defaultUrl);
		return defaultUrl;
	}
	
	public void getServerUrl(ServiceMessage message) throws JSONException, LSException{
		
		// Only answers from the cached value and does not start a lookup when it is null.
		if(ACCOUNTS_URL == null){
			message.respondError("NULL_SERVER_URL", "Could not get url from preferences");
		}else{
			message.respond(new JSONObject().put("returnValue", true).put("serverUrl", ACCOUNTS_URL).toString());
		}
		
	}
	/**
	 * Get preferences for the service from App service
	 * @param appName
	 * @param category
	 * @return
	 * @throws JSONException
	 * @throws LSException
	 */
	protected String getPreferencesFromServer(String appName, String category) throws JSONException, LSException{
		
		// Both null and empty base URLs are rejected with a JSONException whose message callers
		// use as the error name.
		if ( (ACCOUNTS_URL == null) || ("".equals(ACCOUNTS_URL))) {
			throw new JSONException("NULL_SERVER_URL");
		}
		
		// The server key combines a fixed prefix with the app, e.g. app "ACCT_SRV" gives
		// "APPLICATIONS, ACCT_SRV" inside {"InPreferences":{"preferenceKey":...,"category":...}}.
		String prefKey = "APPLICATIONS, "+appName ;
		
		String request = new JSONObject().put("InPreferences", new JSONObject().put("preferenceKey", prefKey).put("category", category)).toString() ;
		
		String response = transport.executeMethod(ACCOUNTS_URL+"getPreferences", request, "POST");
		
		if(response != null && response.trim().length() > 0){
			// Returns the OutParameterInfo member as text (a nested object comes back as its
			// JSON), or null when it is absent; a blank reply is returned unchanged.
			response = new JSONObject(response).optString("OutParameterInfo", null);
		}
		
		return response;
	}
	
	/**
	 * Scans parameterInfos for the URL and VPHONE keys and stores their values; other keys are
	 * ignored, a JSON error gives false, and the result is true whenever ACCOUNTS_URL is set
	 * afterwards, even from before.
	 */
	private boolean readPreferences(String response){
		
		
		try{
			if(response != null && response.trim().length() > 0){
				// parameterInfos is read as a string and parsed again, so the array arrives
				// encoded inside the outer object.
				JSONArray responseArray = new JSONArray(new JSONObject(response).getString("parameterInfos"));
				JSONObject item = null;
				
				for(int i = 0; i < responseArray.length(); i++){
					item = responseArray.getJSONObject(i);
					
					if(item.getString("key") != null && "URL".equals(item.getString("key"))){
						if(item.getString("value") != null){
							ACCOUNTS_URL = item.getString("value");
						}
					}else if(item.getString("key") != null && "VPHONE".equals(item.getString("key"))){
						if(item.getString("value") != null){
							VPHONE_FORMAT = item.getString("value");
						}
					}
				}
			}
		}catch(JSONException je){
			return false;
		}
		
		if(ACCOUNTS_URL != null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Get server url
	 * @return 
	 */
	private String getAccountServerUrl(){
		
		// Starts an asynchronous lookup and still returns the current value, so the first call
		// with no URL returns null or blank, and readServerUrl fills the field only when the
		// system service replies.
		if(ACCOUNTS_URL == null || ACCOUNTS_URL.trim().length()==0){
			sendMessage("palm://com.belraria.systemservice/getPreferences", "{\"keys\":[\"locationHost\", \"locationDomain\"]}", "readServerUrl");
		}
		return ACCOUNTS_URL;
	}
	
	/**
	 * Set the account server url from the location preferences
	 * @param message
	 * @throws JSONException
	 * @throws LSException
	 */
	public void readServerUrl(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		logger.info("-------------------------- response from systemservice -----------------" + requestParams.toString());
		
		// A -1 errorCode means the system service is down, so the URL stays unset until
		// checkSystemServiceStatus triggers another lookup.
		if(requestParams.has("errorCode") && "-1".equals(requestParams.getString("errorCode"))){
			logger.warning("Systemservice is down to read domain");
			return;
		}else{
			
			if(requestParams.has("locationHost")){
				setAccountsUrl(requestParams.getString("locationHost"));
			}else if(requestParams.has("locationDomain")){
				String temp = "ps." + requestParams.getString("locationDomain");
				setAccountsUrl(temp);
			}else{
				AccountToken token = getAccountTokenFromDb();
				if(token != null){
					getLocationDetails(token.alias);
				}
			}
		}
		
	}
	/**
	 * Get all security questions from server
	 * @param message
	 * @return
	 * @throws JSONException
	 * @throws LSException
	 */
	public String getAllSecurityQuestions(ServiceMessage message) throws JSONException, LSException{
		
		JSONObject requestParams = message.getJSONPayload();
		// Locale defaults to en_US when the caller gives none.
		String locale = requestParams.optString("locale", "en_US");
		
		JSONObject request = new JSONObject().put("locale", locale);
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("NO_SECURITY_QUESTIONS", "Could not get account server url");
			return null;
		}
		
		String response = transport.executeMethod( url + "getAllChallengeQuestions", request.toString(), "POST");
		
		if(response != null && response.trim().length() > 0){
			// Relays the OutChallengeQuestions member as the reply; a reply without it throws
			// JSONException to the caller.
			response = new JSONObject(response).getString("OutChallengeQuestions");
			message.respond(response);
		}else{
			message.respondError("NO_SECURITY_QUESTIONS", "Could not fetch security questions");
		}
		
		return response;
	}
	
	/**
	 * Check if user is valid
	 * @param message
	 * @throws LSException 
	 * @throws JSONException 
	 */
	public boolean isUserValid(ServiceMessage message) throws JSONException, LSException{
		
		// Registers this call for replay on reconnect; repeatMethod is cleared once the server
		// gives a yes or no.
		accountMessage = message;
		
		try {
			repeatMethod = this.getClass().getDeclaredMethod("isUserValid", new Class[]{message.getClass()});
		} catch (NoSuchMethodException e) {
			message.respondError("SYSTEM_ERROR", "System error in checking if user is valid");
		}
		
		try {
			
			JSONObject requestParams = message.getJSONPayload();
			String emailAddress = requestParams.getString("email");
			String password = requestParams.getString("password");
			String deviceId = requestParams.getString("deviceId");
			
			// The server expects the email under accountAlias and the device id under deviceID,
			// wrapped in InAuth.
			JSONObject requestObject = new JSONObject().put("accountAlias", emailAddress).put("password", password)
					.put("deviceID", deviceId);
			
			String request = new JSONObject().put("InAuth", requestObject).toString();
			String url = getAccountServerUrl();
			
			if(url == null){
				message.respondError("SYSTEM_ERROR", "Could not get account server url");
				return false;
			}
			
			String response = transport.executeMethod(url + "isUserValid", request, "POST");
			JSONObject userValidResponse = null;
			
			if(response != null && response.trim().length() > 0){
				
				userValidResponse = new JSONObject(response).getJSONObject("OutUserValid");
				
				if(userValidResponse == null){
					message.respondError("SYSTEM_ERROR", "Please try again");
					return false;
				}
				
				// A valid user gets the server's whole OutUserValid object plus isValid true; an
				// invalid one gets only {"isValid":false}.
				if(userValidResponse.getBoolean("status")){
					message.respond(userValidResponse.put("isValid", true).toString());
					repeatMethod = null;
				}else{
					message.respond(new JSONObject().put("isValid", false).toString());
					repeatMethod = null;
				}
			}else{
				if(!isConnected){
					message.respondError("CONNECTION_ERROR", "Awaiting Network Connection");
				}else{
					message.respondError("SYSTEM_ERROR", "Please try again");
				}
				
				return false;
			}
			
			// The server's accountAlias replaces the stored alias, keeping the local token in step
			// with an email changed elsewhere; a failed save is only logged.
			String email = userValidResponse.optString("accountAlias", null);
			
			if(email != null && email.length() > 0){
				try{
					AccountToken token = getAccountTokenFromDb();
					if(token != null){
						token.alias = email;
						token.save();
					}
				}catch(ActiveRecordException ae){
					logger.warning("Could not save the new email address", ae);
				}
				
			}
			
			return userValidResponse.getBoolean("status");
		} catch (JSONException je) {
			logger.severe("Could not check if user is valid", je);
			message.respondError("SYSTEM_ERROR", "Please try again");
		}
		return false;
	}
	
	
	/**
	 * Check if email id provided is available
	 * @param message
	 */
	public boolean isEmailAvailable(ServiceMessage message)throws JSONException, LSException{
		
		// Availability comes from the location server, not the account server, so this also
		// refreshes ACCOUNTS_URL through getLocationDetails.
		accountMessage = message;
		
		try {
			repeatMethod = this.getClass().getDeclaredMethod("isEmailAvailable", new Class[]{message.getClass()});
		} catch (NoSuchMethodException e) {
			message.respondError("SYSTEM_ERROR", "System error in checking if email is available");
		}
		
		JSONObject requestParams = message.getJSONPayload();
		String emailAddress = requestParams.getString("email");
		
		boolean isAvailable = false;
		
		try{
			isAvailable = getLocationDetails(emailAddress);
		}catch(JSONException je){
			// Only LOCATION_SERVER_ERROR ends the request here; other JSON errors leave
			// isAvailable false and fall through to the connection check below.
			if(je.getMessage().equals("LOCATION_SERVER_ERROR")){
				message.respondError("SYSTEM_ERROR", "Account server url is null");
				return isAvailable;
			}
		}
		
		if(isAvailable){
			message.respond(new JSONObject().put("isEmailAvailable", true).toString());
			repeatMethod = null;
			accountMessage = null;
		}else{
			// Offline, the request and repeatMethod stay set for the reconnect replay; online, a
			// definite false closes it.
			if(!isConnected){
				message.respondError("CONNECTION_ERROR", "Awaiting Network Connection");
			}else{
				message.respond(new JSONObject().put("isEmailAvailable", false).toString());
				repeatMethod = null;
				accountMessage = null;
			}
			return isAvailable;
		}
		
		return isAvailable;
	}
	
	public void isDeviceInUse(ServiceMessage message) throws JSONException, LSException{
		
		accountMessage = message;
		
		try {
			repeatMethod = this.getClass().getDeclaredMethod("isDeviceInUse", new Class[]{message.getClass()});
		} catch (NoSuchMethodException e) {
			message.respondError("SYSTEM_ERROR", "System error in checking if user has logged in on a different device");
		}
		
		try {
			
			JSONObject requestParams = message.getJSONPayload();
			
			// All three inputs are required; a missing one ends the request without a server call.
			if(!requestParams.has("email") || !requestParams.has("deviceId") || !requestParams.has("deviceModel")){
				message.respondError("INVALID_REQUEST", "One or more input params is empty");
				return;
			}
			
			String emailAddress = requestParams.getString("email");
			String deviceId = requestParams.getString("deviceId");
			String model = requestParams.getString("deviceModel");
			
			String request = new JSONObject().put("InDeviceInUse", 
					new JSONObject().put("emailAddress", emailAddress).put("deviceID", deviceId).put("deviceModel",model)).toString();
			
			String url = getAccountServerUrl();
			
			if(url == null){
				message.respondError("SYSTEM_ERROR", "Account server url is null");
				return;
			}
			
			String response = transport.executeMethod(url + "isDeviceInUse", request, "POST");
			boolean isDeviceInUse = false;
			
			if(response != null && response.trim().length() > 0){
				// The answer is OutDeviceInUse.inUse relayed as isDeviceInUse; a reply without
				// those members goes to the JSONException handler.
				isDeviceInUse = new JSONObject(response).getJSONObject("OutDeviceInUse").getBoolean("inUse");
				message.respond(new JSONObject().put("isDeviceInUse", isDeviceInUse).toString());
				repeatMethod = null;
				accountMessage = null;
			}else{
				
				if(!isConnected){
					message.respondError("CONNECTION_ERROR", "Awaiting Network Connection");
				}else{
					message.respondError("SYSTEM_ERROR", "Please try again");
				}
				
				return;
			}
		}catch (JSONException je) {
			message.respondError("SYSTEM_ERROR", je.getMessage());
		}
		
	}
	
	/**
	 * Create a new account
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 */
	
	public void createNovaAccount(ServiceMessage message) throws JSONException, LSException{
		// Only records the request and mode; the server call happens later when readDeviceProfile
		// receives the profile and calls createAccount.
		accountMessage = message;
		createAccountAction = true;
		getNovaAccountParameters();
	}
	
	/**
	 * Required profile keys are read with getString, so any missing one makes the method log and
	 * return null; optional keys use optString and become empty strings. Build and credential
	 * values are grouped under romToken, with dmSets renamed buildVariant and softwareVersion
	 * renamed softwareBuildNumber.
	 */
	private JSONObject convertDeviceProfiletoJSON(String deviceProfile){
		
		try {
			JSONObject deviceInfo = new JSONObject(deviceProfile);
			logger.info("------------- Device profile ------------");
			
			/*
			 * Create a device JSON from device profile
			 */
			JSONObject result = new JSONObject().
								put("serialNumber", deviceInfo.optString("serialNumber")).
								put("carrier", deviceInfo.getString("carrier")).
								put("dataNetwork" , deviceInfo.getString("dataNetwork")).
								put("deviceID", deviceInfo.getString("deviceId"));
			
			result.put("phoneNumber", deviceInfo.optString("phoneNumber")).
				   put("nduID", deviceInfo.getString("nduId"));
			
			result.put("deviceModel", deviceInfo.getString("deviceModel")).
				  put("firmwareVersion", deviceInfo.optString("firmwareVersion")).
				  put("network" , deviceInfo.getString("network")).
				  put("platform", deviceInfo.getString("platform")).
				  put("macAddress", deviceInfo.optString("macAddress"));
			
			result.put("homeMcc", deviceInfo.getString("homeMcc")).
				   put("homeMnc", deviceInfo.getString("homeMnc"));
			
			result.put("currentMcc", deviceInfo.getString("currentMcc")).
				   put("currentMnc", deviceInfo.getString("currentMnc"));
			
			/*
			 * create a romToken from device JSON
			 */
			
			JSONObject romToken = new JSONObject();
			romToken.put("buildVariant", deviceInfo.getString("dmSets")).
					 put("serverAuthType", deviceInfo.getString("serverAuthType")).
					 put("serverPwd", deviceInfo.getString("serverPwd")).
					 put("serverNonce", deviceInfo.getString("serverNonce")).
					 put("clientCredential", deviceInfo.getString("clientCredential")).
					 put("clientPwd", deviceInfo.getString("clientPwd")).
					 put("clientNonce", deviceInfo.getString("clientNonce")).
					 put("softwareBuildBranch", deviceInfo.getString("softwareBuildBranch")).
					 put("swUpdateTarget", getSoftwareUpdateTarget()).
					 put("softwareBuildNumber", deviceInfo.getString("softwareVersion"));
			
			result.put("romToken", romToken);
			return result;
			
		} catch (JSONException je) {
			logger.severe("Error in reading device profile values", je);
		}
		return null;
	}
	
 	private static String SWUPDATE_TARGET_LOC="/usr/share/omadm/";
	private static String[] SWUPDATE_TARGET_LIST={"internal","beta","carrier"};
	/**
	 * Returns the first of internal, beta, carrier that exists as a file in /usr/share/omadm/, or
	 * an empty string when none does or the folder is missing.
	 */
	private String getSoftwareUpdateTarget() {
		File f = new File(SWUPDATE_TARGET_LOC);
		if (f.exists() && f.isDirectory()) {
			for (String target : SWUPDATE_TARGET_LIST) {
				if (new File(SWUPDATE_TARGET_LOC + target).exists()) {
					return target;
				}
			}
		}
		return "";
	}
	
	private void getNovaAccountParameters() throws JSONException, LSException{
		getDeviceProfile();
	}
	
	/**
	 * Needs accountMessage set by createNovaAccount, since the user fields are read from its
	 * payload. On success the steps run in this order: answer the caller, save the token, schedule
	 * backup, start pubsub, send the registration SMS, set names, delete leftover packages.
	 */
	private void createAccount(String deviceProfile) throws JSONException, LSException, ActiveRecordException{
		
		try {
			
			JSONObject requestParams = accountMessage.getJSONPayload();
			JSONObject device = null;
			
			/*
			 * Send request to create a new account on the server
			 */
			if(deviceProfile != null){
				device = convertDeviceProfiletoJSON(deviceProfile);
			}
			
			// Covers both a null profile string and a profile missing a required key.
			if(device == null){
				accountMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device profile");
				return;
			}
			
			JSONObject account = new JSONObject().
										put("email", requestParams.getString("email")).
										put("firstName", requestParams.getString("firstName")).
										put("lastName", requestParams.getString("lastName")).
										put("language", requestParams.getString("language")).
										put("country", requestParams.getString("country"));
			
			//Extract device ROM tokens
			JSONObject romTokens = null;
			if (device.has("romToken")) {
				// Moves romToken out of the device object so it is sent beside the device at the
				// top level of the request.
				romTokens = (JSONObject)device.remove("romToken");
			}
			
			JSONObject requestObject = new JSONObject().
											put("account", account).
											put("password", requestParams.getString("password")).
											put("device",device).put("romToken", romTokens);
			
			// The security question is optional but is sent only when both its id and the answer
			// are present.
			if(requestParams.has("questionId") && requestParams.has("response")){
				JSONObject response = new JSONObject().put("questionID", requestParams.getString("questionId"))
												.put("response", requestParams.getString("response"));
				requestObject.put("response", response);
			}
			
			JSONObject deviceAccount = new JSONObject().put("InCreateDeviceAccount", requestObject);
			
			String url = getAccountServerUrl();
			
			if(url == null){
				accountMessage.respondError("ACCOUNT_CREATION_ERROR", "Could not get account server url");
				return;
			}
			
			String response = transport.executeMethod(url + "createDeviceAccount", deviceAccount.toString(), "POST");
			
			if(response != null && response.trim().length() > 0){
				JSONObject authInfo = new JSONObject(response);
				
				if(authInfo.has("AuthenticateInfoEx")){
					
					// The caller is answered as soon as the server confirms, before the local
					// token is written.
					accountMessage.respondTrue();
					accountMessage = null;
					
					String acctToken = null;
					
					/*
					 * Save and create the account on locally
					 */
					try {
						// Returns the auth token string that sendSMS places into the SMS template.
						acctToken = saveAccountToken(authInfo);
						
					} catch (ActiveRecordException ae) {
						accountMessage.respondError("ACCOUNT_CREATION_ERROR", ae.getMessage());
						throw ae;
					}
					
					//Schedule backup
					scheduleBackup();
					
					//Initialize PubSub and send sms
					initPubSub(authInfo);
					
					sendSMS(acctToken, device.getString("deviceID"));
					
					//Set account name and device name
					setLocalAccountName(requestParams.getString("firstName"), requestParams.getString("lastName"));
					setDeviceNameAndCopyVideo(requestParams.getString("firstName"), requestParams.getString("lastName"),requestParams.getString("language"));
					
					deleteMFTPackages();
					
				} else if(authInfo.has("JSONException")){
					
					JSONObject error = authInfo.getJSONObject("JSONException");
					accountMessage.respondError(error.getString("errorCodes"), error.getString("message"));
				}
			}else{
				// Any empty reply is reported as a connection problem, whatever the value of
				// isConnected.
				accountMessage.respondError("CONNECTION_ERROR", "Awaiting Network Availability");
			}
		}catch(JSONException je){
			accountMessage.respondError("ACCOUNT_CREATION_ERROR", "There is an error in your request. Please try again");
			je.printStackTrace();
			logger.severe("JSON Exception occured",je);
		}
	}
	
	/**
	 * Copies a bundled video to /media/internal, named after the machine name or a fixed default
	 * when that is null, in 8 KB chunks; a missing source or write error is only logged.
	 */
	private void copySizzleVideo(String deviceName){
		
		logger.info("Copying sizzle video");
		
		InputStream iStream = null;
		OutputStream oStream = null;
		String videoName = "Palm.mp4";
		
		try {
					
			iStream =  new BufferedInputStream(new FileInputStream("/usr/palm/applications/com.belraria.app.firstuse/videos/HaveFun.mp4"));
			
			if(deviceName != null){
				videoName = deviceName + ".mp4";
			}
			
			File mediaDir = new File("/media/internal");
			File videoFile = new File(mediaDir, videoName);
			
			// The target must resolve inside the media folder, e.g. a name "../x" resolves outside
			// it, so the default file name is used instead.
			if(!videoFile.getCanonicalPath().startsWith(mediaDir.getCanonicalPath() + File.separator)){
				logger.severe("Video name does not resolve inside /media/internal: " + videoName);
				videoFile = new File(mediaDir, "Palm.mp4");
			}
			
			oStream = new BufferedOutputStream(new FileOutputStream(videoFile));
			
			int length;
			byte[] temp = new byte[8192];
			while ((length = iStream.read(temp)) != -1) {
				oStream.write(temp, 0, length);
			}
			
			logger.info("Finished copying sizzle video");
			
		} catch (FileNotFoundException fe){
			logger.severe("Sizzle video is not found", fe);
		} catch (IOException oe){
			logger.severe("Could not copy sizzle video", oe);
		}finally{
			try {
				// Closes the output first, which flushes its buffer, then the input; a failure in
				// the first close skips the second.
				if (oStream != null){
					oStream.close();
				}
				
				if (iStream != null){
					iStream.close();
				}
				
			} catch (IOException ioe) {
				logger.severe("Could not copy sizzle video", ioe);
			}
		}
		
	}
	
	/**
	 * Filled SMS text, kept on the instance because getMccMnc is asynchronous and getSMSShortCode
	 * reads it only after the MCC/MNC reply arrives.
	 */
	private String phoneFormat=null;
	
	/**
	 * Holds "First Last---lang" between setDeviceNameAndCopyVideo and the readDeviceName reply,
	 * which splits it again.
	 */
	private String deviceName=null;
	
	/**
	 * Fills the template and then fetches the network codes; the SMS itself is sent later from
	 * getSMSShortCode. E.g. template "REG <token> <deviceid>" with token "abc" and device "D1"
	 * gives "REG abc D1".
	 */
	public void sendSMS(String token, String deviceId) throws JSONException, LSException{
	
		/*
		 * Get VPHONE format from server
		 */
		phoneFormat = getVPHONEFormat();
	
		/*
		 * Send SMS with NDUId on successful creation
		 */
		if(phoneFormat != null) {
			phoneFormat = phoneFormat.replace("<token>", token);
			phoneFormat = phoneFormat.replace("<deviceid>", deviceId);
			
			//Get MCCMNC details
			getMccMnc();
			
		}else{
			// With no template the pending caller, if any, gets SMS_ERROR and no network lookup is
			// made.
			if(accountMessage != null){
				accountMessage.respondError("SMS_ERROR", "VPHONE format is null");
			}
		}
	}
	
	public void smsSent(ServiceMessage message){
		
	}
	
	private MessageReceipt receipt=null;
	
	public void getMccMnc() throws JSONException, LSException{
		logger.info("--------------------------- Ger MCC and MNC ---------------");
		
		// The reply goes to readMccMnc, which continues the SMS flow.
		receipt = sendMessage(DEVICE_PROFILE_SERVICE+"getDeviceProfile",
					"{}", "readMccMnc");
	}
	
	public void readMccMnc(ServiceMessage message) throws JSONException, LSException{
		
		try {
			JSONObject response = message.getJSONPayload();
			logger.info("----------------- readMccMnc ---------" + response.toString());
			
			// Without deviceInfo the flow stops after logging, so no SMS is sent.
			if (response == null || !response.has("deviceInfo")) {
				if(response != null && response.getBoolean("returnValue")){
					logger.severe("Error while getting mccmnc: " + response);
				}else{
					logger.severe("Error while getting mccmnc: " + response);
				}
				
			}else{
				response = response.getJSONObject("deviceInfo");
				logger.info("extended Response from Telephony == " + response.toString() );
			
				String mcc = response.getString("homeMcc");
				String mnc = response.getString("homeMnc");
				
				if(mcc != null && mnc != null){
					// Concatenates home MCC and MNC, e.g. "310" and "120" give "310120".
					getSMSShortCode(mcc+mnc);
				}else{
					logger.severe("Error while getting mccmnc: " + response);
				}
			}
		} catch (JSONException je) {
			logger.severe("Error while getting mccmnc", je);
		}
		
	}
	
	/**
	 * Get the SMS short code for the network and send the SMS
	 * @param mccmnc
	 * @throws JSONException
	 * @throws LSException 
	 */
	public void getSMSShortCode(String mccmnc) throws JSONException, LSException{
		
		// Asks for the SMS short code of this network, e.g. key "SMS, MO_CODE, 310120".
		String request = new JSONObject().put("InPreferences", new JSONObject().put("preferenceKey", "SMS, MO_CODE, "+mccmnc)).toString();
		logger.info("-----------------getSMSShortCode request---------- " + request);
		
		String url = getAccountServerUrl();
		
		if(url == null){
			return;
		}
		
		String response = transport.executeMethod(url + "getPreferences", request, "POST");
		logger.info("-----------------getSMSShortCode response---------- " + response);
		String shortCode = null;
		
		if(response == null){
			accountMessage.respondError("SMS_SHORTCODE_ERROR", "No response");
			logger.severe("SMS short code didn't come from server");
		}else{
			// Here parameterInfos is read as a single object holding value, not as the array used
			// by readPreferences.
			shortCode = new JSONObject(response).getJSONObject("OutParameterInfo").getJSONObject("parameterInfos").getString("value");
			
			if( phoneFormat == null){
				logger.severe("SMS could not be sent as phoneFormat is null");
				return;
			}else if(shortCode == null || shortCode.trim().length() == 0){
				logger.severe("SMS could not be sent as shortCode is empty");
				return;
			}
			
		
			String smsRequest = new JSONObject().put("address", shortCode).put("messageText", phoneFormat).toString();

			// In hosted mode the SMS text is built but never sent; otherwise the reply goes to the
			// empty smsSent handler.
			if(!ConfigRoot.isHosted()){
				sendMessage(MESSAGING_SERVICE+"sms/sendSMSNoDBSave", smsRequest, "smsSent");
			}
		}
	}

	/**
	 * Returns the cached template or fetches this service's preferences once;
	 * getPreferencesFromServer throws NULL_SERVER_URL when no base URL is known, and a reply
	 * without a VPHONE key leaves the result null.
	 */
	private String getVPHONEFormat() throws JSONException, LSException{
		
		if (VPHONE_FORMAT == null){
			
			String response = getPreferencesFromServer(APP_NAME, "");
			
			if (response != null){
				
				JSONArray responseArray = new JSONArray(new JSONObject(response).getString("parameterInfos"));
				JSONObject item = null;
				
				for(int i = 0; i < responseArray.length(); i++){
					item = responseArray.getJSONObject(i);
					
					if(item.getString("key") != null && "VPHONE".equals(item.getString("key"))){
						if(item.getString("value") != null){
							VPHONE_FORMAT = item.getString("value");
						}
					}
				}
			}
		}
		
		return VPHONE_FORMAT;
	}
	
	public void getDeviceProfile() throws LSException, JSONException{
		/*
		 * Get device profile to create account
		 */
		sendMessage("palm://com.belraria.deviceprofile/getDeviceProfile", "{}", "readDeviceProfile");
	}
	
	/**
	 * Get device profile from device service for account creation
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 * @throws ActiveRecordException 
	 */
	public void readDeviceProfile(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		
		String deviceProfile = null;
		
		try {
			JSONObject response = message.getJSONPayload();
			
			if(response == null){
				accountMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device profile");
				return;
			}else if(!response.getBoolean("returnValue")){
				// The device profile's own errorCode is passed to the caller and also kept in the
				// static errorCode.
				errorCode = response.getString("errorCode");
				accountMessage.respondError(errorCode, "Could not read device profile");
				return;
			}else{
				deviceProfile = response.getString("deviceInfo");
			}
			
		}catch (JSONException je) {
			accountMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device profile: " + je.getMessage());
			return;
		}
		
		// No pending request means nothing to continue, e.g. when the caller was already answered.
		if(accountMessage == null){
			return;
		}
		
		if(createAccountAction){
			createAccount(deviceProfile);
		}else{
			login(deviceProfile);
		}
		
	}
	
	/**
	 * Test helper calling isEmailAvailable count times (default 1) with a fixed address; on
	 * attempt count - 5 it requests a reboot, e.g. count 10 reboots at attempt 5, and count 5 or
	 * less never does.
	 */
	public void testIsEmailAvailable(ServiceMessage message) throws JSONException, LSException{
		
		int count = 1;
		
		try {
			JSONObject requestParams = message.getJSONPayload();
			
			if(requestParams.has("count")){
				count = requestParams.getInt("count");
			}
			
			message.getJSONPayload().put("email", "test.user@mail.example");
			
			for(int i = 1; i <= count; i++){
				logger.info("----------------------- Attempt#------------------" + i);
				
				if(i == count - 5){
					sendMessage("palm://com.belraria.power/shutdown/machineReboot", "{\"reason\":\"Testing\"}", "checkShutdown");
				}
				
				isEmailAvailable(message);
			}
		} catch (JSONException je) {
			message.respondError("EMAIL_AVAILABLE_ERROR", "Can't test: " + je.getMessage());
		}
		
		
	}
	
	/**
	 * Only logs the reboot reply for the test helper.
	 */
	public void checkShutdown(ServiceMessage message) throws JSONException, LSException{
		JSONObject requestParams = message.getJSONPayload();
		logger.info("----------- response for shutdown ------------" + requestParams.toString());
	}
	/**
	 * Log in to nova account
	 * @param message
	 * @throws JSONException 
	 * @throws LSException 
	 */
	public void authenticateAccount(ServiceMessage message) throws JSONException, LSException{
		accountMessage = message;
		// Same profile fetch as account creation, but false sends the profile to login instead.
		createAccountAction = false;
		getNovaAccountParameters();
	}
	
	/**
	 * Needs accountMessage for email, password and application. On success it saves the token and
	 * starts the SMS flow before answering true; the remaining setup (backup, pubsub, names) is
	 * done later by postLoginSettings.
	 */
	public void login(String deviceProfile) throws JSONException, LSException{
		
		JSONObject requestParams = accountMessage.getJSONPayload();
		JSONObject device = null;
		
		if(deviceProfile != null){
			device = convertDeviceProfiletoJSON(deviceProfile);
			
			if(device == null){
				accountMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device profile");
				accountMessage = null;
				return;
			}
		}
		
		//Extract device ROM tokens
		JSONObject romTokens = null;
		// Like createAccount, the ROM token is moved from the device object to its own member of
		// the request.
		if (device.has("romToken")) {
			romTokens = (JSONObject)device.remove("romToken");
		}
		
		
		String email = requestParams.getString("email");
		String password = requestParams.getString("password");
		String application = requestParams.getString("application");
		
		
		JSONObject loginAccount = new JSONObject().put("InAuthenticateFromDevice", new JSONObject().put("application", application).put("accountAlias", email).
							put("password",  password).put("device", device).put("romToken", romTokens));
		
		
		String url = getAccountServerUrl();
		
		if(url == null){
			accountMessage.respondError("LOGIN_ERROR", "Could not get account server url");
			accountMessage = null;
			return;
		}
		
		String response = transport.executeMethod(url + "authenticateFromDevice", loginAccount.toString(), "POST");
		
		if(response != null){
			JSONObject authInfo = new JSONObject(response);
			// Server errors are relayed as the server's code and message, and the request is
			// closed.
			if(authInfo.has("JSONException")){
				authInfo = authInfo.getJSONObject("JSONException");
				accountMessage.respondError(authInfo.getString("errorCodes"), authInfo.getString("message"));
				accountMessage = null;
				return;
			} 
			
			try {
				
				// A reply without AuthenticateInfoEx saves nothing but is still answered true
				// below.
				if(authInfo.has("AuthenticateInfoEx")){
					String token = saveAccountToken(authInfo);
					sendSMS(token,  device.getString("deviceID"));
				}
			
			} catch (ActiveRecordException ae) {
				accountMessage.respondError("LOGIN_ERROR", ae.getMessage());
				accountMessage = null;
				return;
			}
			
			accountMessage.respondTrue();
			accountMessage  = null;
			
		}else{
			// A null reply keeps accountMessage set in both cases.
			if(!isConnected){
				accountMessage.respondError("CONNECTION_ERROR", "No data connection available");
			}else{
				accountMessage.respondError("LOGIN_ERROR", "Could not login");
			}
		}
	}
	
	/**
	 * Finishes what createAccount does inline after login: backup, pubsub, package cleanup and
	 * names, then answers the caller.
	 */
	public void postLoginSettings(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		logger.info("-------------- Do post login settings ------------");
		//Schedule backup
		scheduleBackup();
		
		//Initialize PubSub and send sms
		initPubSub(new JSONObject().put("AuthenticateInfoEx", new JSONObject(getAccountToken())));
		deleteMFTPackages();
		//Set account name and device name
		setName(message);
		
		message.respondTrue();
	}
	
	/**
	 * Names come from the server's account info; when that reply is empty, the request is parked
	 * for the reconnect replay instead of answered.
	 */
	public void setName(ServiceMessage message) throws JSONException, ActiveRecordException, LSException{
		
		String response = getAccountDetails();
		
		if(response != null && response.trim().length() > 0){
			
			try {
				JSONObject result = new JSONObject(response).getJSONObject("AccountInfo");
				// Device name is set before the local account name; both are fire-and-forget
				// messages.
				setDeviceNameAndCopyVideo(result.getString("firstName"), result.getString("lastName"), result.getString("language"));
				setLocalAccountName(result.getString("firstName"), result.getString("lastName"));
				accountMessage = null;
			}catch (JSONException e){
				logger.warning("Could not do post login settings", e);
			} catch (LSException lse) {
				logger.warning("Could not do post login settings", lse);
			}
		
		}else{
			accountMessage = message;
			
			try {
				repeatMethod = this.getClass().getDeclaredMethod("setName", new Class[]{message.getClass()});
			} catch (NoSuchMethodException e) {
				logger.severe("Error in setting name", e);
			}
		}
	}
	
	public void subscribeToPhoneNumberQuery(ServiceMessage message) throws LSException, JSONException{
		
		JSONObject response = message.getJSONPayload();
		logger.info("------------------ Check telephony status --------------" + response.toString());
		
		// Subscribes to number changes only when telephony reports connected; the results go to
		// readPhoneNumberQuery.
		if(response != null && response.optBoolean("connected")){
			phoneNumberReceipt = sendMessage("palm://com.belraria.telephony/phoneNumberQuery", "{\"subscribe\":true}", "readPhoneNumberQuery");
		}
		
			
	}
	
	public void readPhoneNumberQuery(ServiceMessage message) throws JSONException, ActiveRecordException, LSException{
		try{
			JSONObject response = message.getJSONPayload();
			if (response != null) {
				logger.info("read phone number response = " + response.toString() );
				if(response.getBoolean("returnValue")){
					response = response.getJSONObject("extended");
					AccountToken token = getAccountTokenFromDb();	
					logger.info("token = " + ((token == null)?"<null>":"<not-null>"));
					if (token != null) {
						logger.info("token.phoneNumber = " + ((token.phoneNumber == null)?"<null>":token.phoneNumber));
						// A blank stored number is filled directly; a different one must first be
						// accepted by the server, which readNduId handles.
						if (token.phoneNumber == null || token.phoneNumber.trim().length() == 0 ) {
							logger.info("phoneNumber is blank");
							token.phoneNumber = response.getString("number");
							token.save();
						} else {
							logger.info("compare phone numbers");
							if (! token.phoneNumber.equals( response.getString("number"))) {
								logger.info("numbers are not equal");
								// phoneNumber is set right after the request goes out; readNduId
								// reads it when the NDU id reply arrives.
								getNduId("readNduId");
								phoneNumber = response.getString("number");
							}
						}
					}
				}
			}
		} catch (JSONException je) {
			logger.severe("Could not read phone number",je);
		}
		
	}
	
	/**
	 * Reads the device NDU id preference and sends the reply to the named handler, so one lookup
	 * serves number updates, node registration and deactivation.
	 */
	private void getNduId(String callback) throws LSException{
		logger.info("getNduId");
		sendMessage(SYSTEM_PREFERENCES_GET, "{\"key\":\"com.belraria.properties.nduid\"}", callback);
	}
	
	public void readNduId(ServiceMessage message) throws JSONException, ActiveRecordException, LSException {
		try {
			logger.info("Got response for readNduId: " + message.toJSONString());
			JSONObject response = message.getJSONPayload();
			if (response != null) {
				logger.info("readNduId response = " + response.toString() );
				if (response.has("com.belraria.properties.nduid")){
					String nduId = response.getString("com.belraria.properties.nduid");					
					// Proceeds only with both an NDU id and a pending number that still differs
					// from the stored one.
					if (nduId != null && phoneNumber != null) {
						AccountToken token = getAccountTokenFromDb();
						
						if (token != null && ! phoneNumber.equals(token.phoneNumber) ) {
							JSONObject params = new JSONObject().put("phoneNumber", phoneNumber).put("nduID", nduId);
							JSONObject request = new JSONObject().put("InUpdateDeviceInfo", new JSONObject().put("authToken", token.token).put("deviceInfo", params));

							logger.info("Sending to server " + ACCOUNTS_URL+"updateDeviceInfo");
							// Registers this handler for replay so an offline failure retries the
							// server update after reconnecting.
							accountMessage = message;
							
							try {
								logger.info("Setting repeat method");
								repeatMethod = this.getClass().getDeclaredMethod("readNduId", new Class[]{message.getClass()});
							} catch (NoSuchMethodException e) {
								message.respondError("SYSTEM_ERROR", "System error reading NduId");
							}
							
							// Uses ACCOUNTS_URL directly, so an unset base URL gives a request URL
							// starting with "null".
							String resp = transport.executeMethod(ACCOUNTS_URL+"updateDeviceInfo", request.toString(), "POST");
							logger.info("Get response: " + resp);
							
							if(resp != null){
								accountMessage = null;
								repeatMethod = null;
								response = new JSONObject(resp);
								if (response.has("OutUpdateDeviceInfo")) {
									// Only a true status saves the new number and clears the
									// pending one; any reply, even a failure, clears the replay
									// state.
									boolean status = response.getJSONObject("OutUpdateDeviceInfo").optBoolean("status", false);
									if (status) {
										token.phoneNumber = phoneNumber;
										token.save();
										phoneNumber = null;
									}
								}
							}
						}
					}
				}
			}
		} catch (JSONException je) {
			logger.severe("Could not read phone number",je);
		}
		
	}

	/**
	 * Removes a directory only when it exists and an account token is stored; the command runs as
	 * an argument array without a shell, and a non-zero exit is logged.
	 */
	private void deleteFolder(String folderName){
		
		Runtime runTime = null;
		Process p = null;
		File f = null;
		if (folderName == null || folderName.trim().length() == 0) {
			logger.severe("Null or empty folderName");
			return;
		}
		
		try {
			f = new File(folderName);
			
			if(!f.exists() || !f.isDirectory()){
				return;
			}
			
			AccountToken token = getAccountTokenFromDb();
			if (token == null) {
				return;
			}
			
			runTime = Runtime.getRuntime();
			p = runTime.exec( new String[] { "/bin/rm", "-rf", folderName });

			if(p != null){
				try {
					// waitFor blocks until rm ends and returns its exit code; exitValue returns
					// the same code again.
					if ( p.waitFor() != 0 && p.exitValue() != 0 ) {
						logger.severe(folderName + " could not be deleted");
					}
				} catch (InterruptedException e) {
					logger.severe(folderName + " could not be deleted", e);
				}
			}else{
				logger.severe("Null process to delete folder:" + folderName);
			}
		} catch (IOException ioe) {
			logger.severe(folderName + " could not be deleted", ioe);
		}
	}
	
	/**
	 * Runs at init and after account setup, but deleteFolder skips both folders until a token
	 * exists.
	 */
	private void deleteMFTPackages(){
		
		//Delete mft package
		deleteFolder("/var/mft");
		
		//Delete /var/log/hwtest
		deleteFolder("/var/log/hwtest");
	}
	/**
	 * Delete the stored account token
	 * @throws ActiveRecordException 
	 * @throws LSException 
	 * @throws JSONException 
	 */
	public void deleteExistingToken() throws ActiveRecordException, JSONException, LSException{
		
		AccountToken token = null;
		Database database = Database.getDatabase(ACCOUNT_DATABASE_NAME);
		// Scope.use binds ActiveRecord calls to this database until scope.leave, which the finally
		// block always runs.
		Scope scope = Scope.use(database);
		
		try {
			token = ActiveRecord.findFirst(AccountToken.class);
			if (token != null) {
				token.delete();
			}
		}catch (ActiveRecordException e){
			logger.severe("Error getting authentication token", e);
			String errMsg = e.getMessage();
			
			// A corrupt database is marked and swallowed; any other database error is rethrown.
			if(SqlUtils.isDatabaseCorruptException(errMsg)){
				markCorruptedState(database.getPath());
			}else{
				throw e;
			}
		}finally{
			scope.leave();
		}
	}
	/**
	 * Save account token
	 * @param responseObject
	 * @return 
	 * @throws ActiveRecordException 
	 * @throws LSException 
	 * @throws JSONException 
	 */
	private String saveAccountToken(JSONObject responseObject) throws ActiveRecordException, JSONException, LSException{
		
		// Deleting first keeps a single token row, since readers take only the first row.
		deleteExistingToken();
		
		try{
			
			JSONObject authenticateInfo = null;
			
			/*
			 * Get authentication info
			 */
			if(responseObject.has("AuthenticateInfoEx")){
				authenticateInfo = responseObject.getJSONObject("AuthenticateInfoEx");
			}else if(responseObject.has("AuthenticateInfo")){
				authenticateInfo = responseObject.getJSONObject("AuthenticateInfo");
			}else{
				throw new JSONException("LOGIN_ERROR");
			}
			
			Database database = Database.getDatabase(ACCOUNT_DATABASE_NAME);
			Scope scope = Scope.use(database);
			
			/*
			 * Create a new account token
			 */
			AccountToken token = new AccountToken();
			token.alias = authenticateInfo.getString("accountAlias");
			token.accountexpirationTime = authenticateInfo.optString("accountExpirationTime");
			token.authenticatedTime = authenticateInfo.getString("authenticationTime");
			token.tokenexpireTime = authenticateInfo.getString("expirationTime");
			token.state = authenticateInfo.getString("accountState");
			token.token = authenticateInfo.getString("token");
			token.jabberId = authenticateInfo.optString("jabberId", "");
			token.uniqueId = authenticateInfo.optString("uniqueId", "");
			// Stores the pending phone number and current base URL, or empty strings, so init can
			// restore ACCOUNTS_URL from the token.
			token.phoneNumber = ((phoneNumber == null)?"":phoneNumber);
			token.accountServerUrl = ((ACCOUNTS_URL == null)?"":ACCOUNTS_URL);
			
			try {
				token.save();
			} catch (ActiveRecordException e) {
				logger.severe("Error saving authentication token", e);
				
				String errMsg = e.getMessage();
				
				if(SqlUtils.isDatabaseCorruptException(errMsg)){
					markCorruptedState(database.getPath());
				}else{
					throw e;
				}
			} finally{
				scope.leave();
			}
			return token.token;
		} catch (JSONException je) {
			// A server error object in the reply becomes a JSONException with message
			// "code:message"; otherwise the original exception is rethrown.
			if(responseObject.has("JSONException")){
				JSONObject errorInfo = responseObject.getJSONObject("JSONException");
				String errorCode = errorInfo.getString("errorCodes");
				String message = errorInfo.getString("message");
				throw new JSONException(errorCode + ":" + message);
			}else{
				throw je;
			}
		}
	}
	
	/**
	 * Get account token from the database
	 * @return
	 */
	private AccountToken getAccountTokenFromDb(){
		
		// Returns the first token row or null; database errors never propagate, and a corrupt
		// database is also marked before null is returned.
		AccountToken token = null;
		Database database = Database.getDatabase(ACCOUNT_DATABASE_NAME);
		Scope scope = Scope.use(database);
		
		try {
			token = ActiveRecord.findFirst(AccountToken.class);
		} catch (ActiveRecordException e) {
			logger.severe("Error getting authentication token", e);
			String errMsg = e.getMessage();
			
			if(SqlUtils.isDatabaseCorruptException(errMsg)){
				try {
					markCorruptedState(database.getPath());
				} catch (ActiveRecordException e1) {
					logger.severe("Error marking corrupted state", e);
				} catch (JSONException e1) {
					logger.severe("Error marking corrupted state", e);
				} catch (LSException e1) {
					logger.severe("Error marking corrupted state", e);
				}
			}
		} finally{
			scope.leave();
		}
		
		return token;
		
	}
	/**
	 * Get the stored account token as a JSON string, empty if there is none
	 * @return 
	 * @throws ActiveRecordException 
	 * @throws LSException 
	 * @throws JSONException 
	 */
	private String getAccountToken() throws JSONException, ActiveRecordException, LSException{
		
		AccountToken token = getAccountTokenFromDb();
		String acctToken="";
		
		if(token != null){
			
			acctToken = new JSONObject().put("accountAlias", token.alias).put("token", token.token).put("accountState", token.state).put("jabberId", token.jabberId).put("uniqueId", token.uniqueId).toString();
		}
		
		return acctToken;
		
	}
	
	public String getAccountToken(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		String response = getAccountToken();
		
		// An empty string means no stored token, answered as NO_TOKEN.
		if(response.length() == 0){
			message.respondError("NO_TOKEN", "Could not get account token from the db");
		}else{
			message.respond(response);
		}
		return response;
	}
	
	/**
	 * Changes the password with the stored auth token; an empty reply body means success, null
	 * means no reply, and any other body is parsed as a server error.
	 */
	public boolean changeAccountPassword(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		
		String oldPassword = requestParams.getString("oldPassword");
		String newPassword = requestParams.getString("newPassword");
		String token = new JSONObject(getAccountToken()).getString("token");
		String request = new JSONObject().put("InChangeAccountPassword",  
					new JSONObject().put("authToken", token).
					put("oldPassword", oldPassword ).put("newPassword", newPassword)).toString();
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("CHANGE_PASSWORD_ERROR", "No server url available");
			return false;
		}
		
		String response = transport.executeMethod(url + "changeAccountPassword", request, "POST");
		
		
		if(response == null){
			message.respondError("CHANGE_PASSWORD_ERROR", "No response");
			return false;
		}else if(response.trim().length() == 0){
			message.respondTrue();
			return true;
		}else{
			readException(message, response);
		}
		
		return false;
	}
	
	/**
	 * Authenticates with idToken, the token returned by authenticateAccountFromSecurityQuestion,
	 * instead of the stored token; for a non-reset change a new security question and answer are
	 * sent too.
	 */
	public boolean changePassword(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		try {
			JSONObject requestParams = message.getJSONPayload();
			
			String newPassword = requestParams.getString("newPassword");
			boolean isResetPassword = requestParams.getBoolean("isResetPassword");
			
			JSONObject newResponse = new JSONObject();
			JSONObject requestObject = new JSONObject().put("authToken", requestParams.getString("idToken")).put("newPassword", newPassword);
			
			if(!isResetPassword){
				newResponse.put("questionID", requestParams.getString("questionId"))
										.put("response", requestParams.getString("answer"));
				requestObject.put("newResponse", newResponse);
			}
			
			String request = new JSONObject().put("InChangePassword", requestObject).toString();
			
			String url = getAccountServerUrl();
			
			if(url == null){
				message.respondError("CHANGE_SECURITY_ERROR", "No server url available");
				return false;
				
			}
			
			String response = transport.executeMethod(url + "changePassword", request, "POST");
			
			if(response == null){
				message.respondError("CHANGE_SECURITY_ERROR", "No response");
				return false;
			}else if(response.trim().length() == 0){
				message.respondTrue();
				return true;
			}else{
				readException(message, response);
			}
		} catch (JSONException je) {
			logger.severe("Could not change password", je);
			message.respondError("CHANGE_SECURITY_ERROR", "Could not change security question and answer");
		}
		
		return false;
	}
	
	/**
	 * Same reply rules as the password change: empty body is success, other bodies are read as
	 * errors.
	 */
	public boolean changeEmail(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		
		String email = requestParams.getString("email");
		
		String token = new JSONObject(getAccountToken()).getString("token");
		
		String request = new JSONObject().put("InChangeEmailAddress",  new JSONObject().put("authToken", token).put("newEmailAddress", email)).toString();
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("CHANGE_EMAIL_ERROR", "Could not get account server url");
			return false;
		}
		
		String response = transport.executeMethod(url + "changeEmailAddress", request, "POST");
		
		if(response == null){
			message.respondError("CHANGE_EMAIL_ERROR", "No response");
			return false;
		}else if(response.trim().length() == 0){
			message.respondTrue();
			return true;
		}else{
			readException(message, response);
		}
		
		return false;
	}
	
	/**
	 * Relays a server error's code and message; code PAMS1104 also marks the stored token invalid
	 * first. Bodies without a JSONException are relayed whole as ACCT_ERROR.
	 */
	private void readException(ServiceMessage message, String errorMessage) throws LSException, JSONException, ActiveRecordException{
		
		if(errorMessage.contains("JSONException")){
			JSONObject errorResponse = new JSONObject(new JSONObject(errorMessage).getString("JSONException"));
			String errorCode = errorResponse.getString("errorCodes");
			if("PAMS1104".equals(errorCode)){
				deactivateToken();
			}
			message.respondError(errorCode, errorResponse.getString("message"));
		}else{
			message.respondError("ACCT_ERROR", errorMessage);
		}
	}
	
	/**
	 * Looks up the account's challenge question; when the reply has no challengeQuestions the
	 * caller still gets {"returnValue":true} without id or question.
	 */
	public String getAccountSecurityQuestion(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		String email = requestParams.getString("email");
		String locale = requestParams.getString("locale");
		
		String request = new JSONObject().put("InGetChallengeQuestion", new JSONObject().put("accountAlias", email).put("locale", locale)).toString();
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("ACCOUNT_SEC_QUESTION_ERROR", "Could not get account server url");
			return null;
		}
		
		String response = transport.executeMethod(url + "getAccountChallengeQuestions", request, "POST");
		
		JSONObject result = new JSONObject().put("returnValue", true);
		
		try{
			if(response != null){
				if(response.contains("JSONException")){
					readException(message, response);
				}else{
					
					if(response.contains("challengeQuestions")){
						JSONObject jsonResponse = new JSONObject(response).getJSONObject("OutChallengeQuestions").getJSONObject("challengeQuestions");
						result.put("id", jsonResponse.get("id")).put("question", jsonResponse.get("question"));
					}
					
					message.respond(result.toString());
				}
			}else{
				message.respondError("ACCOUNT_SEC_QUESTION_ERROR", "Could not get security question for the account");
			}
			
		}catch(JSONException je){
			message.respondError("ACCOUNT_SEC_QUESTION_ERROR", "Could not get security question for the account");
			logger.severe(je.getMessage());
		}
		
		return response;
	}
	
	
	/**
	 * A correct answer yields a short-lived idToken for changePassword; the finally block clears
	 * accountMessage after every parsed reply.
	 */
	public boolean authenticateAccountFromSecurityQuestion(ServiceMessage message) throws JSONException, LSException{
		
		accountMessage = message;
		JSONObject requestParams = message.getJSONPayload();
		
		String email = requestParams.getString("email");
		String questionId = requestParams.getString("questionId");
		String answer = requestParams.getString("response");
		
		JSONObject loginAccount = new JSONObject().put("InAuthFromCQ", new JSONObject().put("accountAlias",  email).
							put("response",  new JSONArray().put(new JSONObject().put("questionID", questionId).put("response", answer))));
		
		String url = getAccountServerUrl();
		
		if(url == null){
			accountMessage.respondError("LOGIN_ERROR", "Could not get account server url");
			return false;
		}
		
		String response = transport.executeMethod(url + "authenticateFromChallengeQuestions", loginAccount.toString(), "POST");
		
		if(response != null){
			JSONObject authInfo;
			try {
				authInfo = new JSONObject(response);
				
				// Returns the token as idToken instead of storing it, so this login does not
				// replace the saved account token.
				if(authInfo.has("AuthenticateInfo")){
					JSONObject authenticateInfo = authInfo.getJSONObject("AuthenticateInfo");
					accountMessage.respond(new JSONObject().put("returnValue", true).put("idToken", authenticateInfo.getString("token")).toString());
					accountMessage = null;
					return true;
					
				} else if(authInfo.has("JSONException")){
					JSONObject error = authInfo.getJSONObject("JSONException");
					accountMessage.respondError(error.getString("errorCodes"), error.getString("message"));
					return false;
				}
				return true;
			} catch (JSONException je) {
				je.printStackTrace();
				accountMessage.respondError("LOGIN_ERROR", je.getMessage());
			}finally{
				accountMessage = null;
			}
			
		}else{
			if(!isConnected){
				accountMessage.respondError("CONNECTION_ERROR", "No data connection available");
			}else{
				accountMessage.respondError("LOGIN_ERROR", "Could not login");
			}
		}
		
		return false;
	}
	
	/**
	 * Parses jabberId as JSON, e.g. {"user":"u1"} sets jabberUserId to "u1"; without a user member
	 * it logs and returns false.
	 */
	private boolean getJabberUserId() throws JSONException {
		JSONObject jObj = new JSONObject(jabberId);
		if (jObj.has("user")) {
			jabberUserId = jObj.getString("user");
			return true;
		}
		logger.warning("Could not find jabberUser in jabberId " + jabberId);
		return false;
	}
	
	//PubSub service
	private void initPubSub(JSONObject response) throws JSONException, LSException, ActiveRecordException{
		JSONObject authenticateInfo = response.getJSONObject("AuthenticateInfoEx");
		JSONObject requestParams = new JSONObject();
		
		jabberId = authenticateInfo.getString("jabberId");
		String token = authenticateInfo.getString("token");
		
		requestParams.put("jabberId", jabberId).put("token", token);
		
		logger.info("Request sent to PubSub ============== "+ jabberId);
		sendMessage("palm://com.belraria.pubsubservice/initializeAccount", requestParams.toString(), "doNothing");
		
		registerAccountNode();
		registerDeviceNode();
	}
	
	/**
	 * Registers the account node, e.g. user "u1" gives "/u1/com/belraria/accounts", with
	 * processMessage as the callback; without a jabber id from memory or the database it stops.
	 */
	public void registerAccountNode() throws JSONException, LSException, ActiveRecordException {
		if (jabberId == null) {
			//Get it from the db and register for change set
			AccountToken token = getAccountTokenFromDb();
			
			if (token != null && token.jabberId != null) {
				jabberId = token.jabberId;
			} else {
				logger.warning("Could not register device node as jabberId is null");
				return;
			}
		}
		
		if (jabberUserId == null) {
			if (! getJabberUserId()) {
				return;
			}
		}
		
		//node
		String node = "/" + jabberUserId + "/com/belraria/accounts";

		JSONObject registerParams = new JSONObject();
		registerParams.put("node", node);
		registerParams.put("endpoint", "palm://com.belraria.accountservices/processMessage");
		registerParams.put("app", false);

		//Register
		sendMessage("palm://com.belraria.pubsubservice/registerItemCallback", registerParams.toString(), "doNothing");
	}
	
	/**
	 * The device node path needs the NDU id, so registration continues in readNduIdAndRegister.
	 */
	private void registerDeviceNode() throws JSONException, LSException {
		getNduId("readNduIdAndRegister");
	}
	
	/**
	 * Registers the device node, e.g. user "u1" and NDU id "N1" give "/u1/N1/com/belraria/device".
	 * Afterwards jabberId and jabberUserId are cleared, so the next registration reads them again
	 * from the stored token.
	 */
	private void readNduIdAndRegister(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
		try {
			JSONObject response = message.getJSONPayload();
			if (response == null) {
				return;
			}
			
			logger.info("readNduId response = " + response.toString() );
			if (! response.has("com.belraria.properties.nduid")) {
				return;
			}
			String nduId = response.getString("com.belraria.properties.nduid");
			
			if (nduId == null) {
				logger.warning("Could not register device node as nduid is null");
				return;
			}
			
			if (jabberId == null) {
				//Get it from the db and register for change set
				AccountToken token = getAccountTokenFromDb();
				
				if (token != null && token.jabberId != null) {
					jabberId = token.jabberId;
				} else {
					logger.warning("Could not register device node as jabberId is null");
					return;
				}
			}
			
			if (jabberUserId == null) {
				if (! getJabberUserId()) {
					return;
				}
			}
			
			//node
			String node = "/" + jabberUserId + "/" + nduId + "/com/belraria/device";

			JSONObject registerParams = new JSONObject();
			registerParams.put("node", node);
			registerParams.put("endpoint", "palm://com.belraria.accountservices/processMessage");
			registerParams.put("app", false);

			//Register
			sendMessage("palm://com.belraria.pubsubservice/registerItemCallback", registerParams.toString(), "doNothing");
			jabberId = null;
			jabberUserId = null;
		} catch (JSONException je) {
			logger.severe("Could not register device node",je);
		}
	}

	/**
	 * Pubsub delivers the payload doubly encoded: item is a JSON string whose message member is
	 * another JSON string holding the action. statusUpdate and emailChange edit the token and save
	 * it at the end; resendSMS and deactivate return early.
	 */
	public void processMessage(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		logger.info("Message from server ---------- " + requestParams.toString());
		String action="";
		
		try {
			String itemStr = requestParams.getString("item");
			JSONObject itemObj = new JSONObject(itemStr);
			String msg = itemObj.getString("message");
			requestParams = new JSONObject(msg);
			
			if(requestParams.has("action")){
				
				action = requestParams.getString("action");
				
				AccountToken token = getAccountTokenFromDb();
				
				if("statusUpdate".equals(action)){
					
					if(token != null){
						token.state = requestParams.getString("status");
					}
					
					
				}else if("emailChange".equals(action)){
					// The alias changes only when the stored alias matches oldEmail, ignoring
					// case.
					if(token.alias != null && token.alias.equalsIgnoreCase(requestParams.getString("oldEmail"))){
						token.alias = requestParams.getString("newEmail");
						token.state = requestParams.getString("status");
					}
				}else if("resendSMS".equals(action)){
					//Resend SMS
					resendSMS(message);
					return;
				}else if("deactivate".equals(action)){
					// Deactivation needs the server's token to match the stored one; the NDU id
					// check then runs asynchronously in deactivateAccount.
					if(requestParams.has("nduId") && requestParams.has("token")){
						if(token != null && token.token != null && token.token.equals(requestParams.getString("token"))){
							nduId = requestParams.getString("nduId");
							
							if (nduId == null) {
								logger.warning("Cannot deactivate token as nduId from server is null");
							}
							
							getNduId("deactivateAccount");
						}
					}
					
					return;
				}
				
				token.save();
			}
			
		} catch (JSONException je) {
			logger.severe("Could not process message: " + requestParams.toString(), je);
		} catch (ActiveRecordException ae) {
			logger.severe("Could not process message: " + requestParams.toString(), ae);
			throw ae;
		}
		
	}
	
	/**
	 * Invalidates the token only when the device's NDU id equals the one sent by the server.
	 */
	public void deactivateAccount(ServiceMessage message) throws LSException, ActiveRecordException {
		try {
			JSONObject response = message.getJSONPayload();
			if (response != null) {
				logger.info("readNduId response = " + response.toString() );
				if (response.has("com.belraria.properties.nduid")){
					String id = response.getString("com.belraria.properties.nduid");					
					if (nduId != null && id != null && nduId.equals(id)) {
						deactivateToken();
					}
				}
			}
		} catch (JSONException je) {
			logger.severe("Could not read phone number",je);
		}
	}
	
	/**
	 * Keeps the pubsub message in xmppMessage for error replies and continues in resendSMSToDevice
	 * once the device id arrives.
	 */
	private void resendSMS(ServiceMessage message){
		
		xmppMessage = message;
		sendMessage("palm://com.belraria.deviceprofile/getDeviceId", "{}", "resendSMSToDevice");
	}
	
	/**
	 * Fetches account info with the stored token and resends the registration SMS; the finally
	 * block clears xmppMessage on every path.
	 */
	public void resendSMSToDevice(ServiceMessage message) throws LSException, ActiveRecordException{
		
		String deviceId= null;
		
		try {
			
			JSONObject response = message.getJSONPayload();
			
			if(response == null){
				if(xmppMessage != null){
					xmppMessage.respondError("RESEND_SMS_ERROR", "Could not read device id");
				}
				return;
			}
			
			if(response.has("deviceId")){
				deviceId = response.getString("deviceId");
			}else{
				errorCode = response.getString("errorCode");
				if(xmppMessage != null){
					xmppMessage.respondError(errorCode, "Could not read device id");
				}
				
				return;
			}
			
			AccountToken token = getAccountTokenFromDb();
			
			if (token == null) {
				xmppMessage.respondError("RESEND_SMS_ERROR", "Could not resend SMS");
				return;
			}else{
				JSONObject request = new JSONObject().put("authToken", token.token);
				
				String url = getAccountServerUrl();
				
				if(url == null){
					xmppMessage.respondError("RESEND_SMS_ERROR", "Could not get account server url");
					return;
				}
				
				String result = transport.executeMethod(url+"getAccountInfo",request.toString(), "POST");
				//Fails with JSONException when the account info has no country
				new JSONObject(result).getJSONObject("AccountInfo").getString("country");
				sendSMS(token.token, deviceId);
			}
			
		}catch (JSONException je) {
			if(xmppMessage != null){
				xmppMessage.respondError("RESEND_SMS_ERROR", "Could not resend SMS: " + je.getMessage());
			}
		}finally{
			xmppMessage = null;
		}
	}
	
	private void scheduleBackup() throws JSONException, LSException{
		sendMessage("palm://com.belraria.backup/scheduleBackupService", "{}", "doNothing");
	}
	
	private void setLocalAccountName(String firstName, String lastName) throws JSONException, LSException{
		// Joins with one space, e.g. "Ann" and "Lee" give "Ann Lee".
		String name = firstName + " " + lastName;
		logger.info("--------------- Set local account name ------------" + name);
		sendMessage("palm://com.belraria.accounts/setLocalAccountName", new JSONObject().put("name", name).toString(), "doNothing");
	}
	
	/**
	 * Build the device name from the user's name and language, then read the machine name
	 * @param firstName
	 * @throws JSONException
	 * @throws LSException
	 */
	private void setDeviceNameAndCopyVideo(String firstName, String lastName, String language) throws JSONException, LSException{
		
		if(firstName == null || lastName == null){
			return;
		}
		
		deviceName = new StringBuilder(firstName).append(" ").append(lastName)
				.append("---").append(language).toString();
		
		sendMessage(SYSTEM_PREFERENCES_GET, "{\"key\":\"com.belraria.properties.deviceName\"}", "readDeviceName");
	}
	
	/**
	 * Copies the video under the machine name first, then builds the device name from the stored
	 * "name---language" value and the machine name.
	 */
	public void readDeviceName(ServiceMessage message) throws JSONException, LSException{
		String machineName = message.getJSONPayload().optString("com.belraria.properties.deviceName", null);
		
		//Copy Video file based on machine name
		copySizzleVideo(machineName);
		
		//Construct device name
		String language = null;
		if (deviceName != null && deviceName.contains("---")) {
		    String[] tokens = deviceName.split("---");
		    deviceName = tokens[0];
		    language = tokens[1];
		    
		    if (deviceName != null) {
		    	// English adds a possessive: "Ann Lee" gives "Ann Lee's ", "Ann Cross" gives "Ann
		    	// Cross' "; other languages just add a space. With machine name "Phone" the
		    	// results are "Ann Lee's Phone" or "Ann Lee Phone".
		    	if ("en".equalsIgnoreCase(language)) {
		    		if (deviceName.endsWith("s") || deviceName.endsWith("S")) {
		    			deviceName = deviceName + "' ";
		    		} else {
		    			deviceName = deviceName + "'s ";
		    		}
		    	} else {
		    		deviceName = deviceName + " ";
		    	}
		    }
		}
		
		if (machineName != null && deviceName != null) {
			deviceName = deviceName + machineName;
		} else if (machineName != null && deviceName == null) {
			// Without a stored name the machine name alone becomes the device name.
			deviceName = machineName;
		}
		
		if (deviceName != null) {
			// When the system service is down, the name is parked in systemServiceParam and
			// written later by checkSystemServiceStatus.
			if (isSystemServiceUp) {
				sendMessage("palm://com.belraria.systemservice/setPreferences", new JSONObject().put("deviceName", deviceName).toString(), "doNothing");
				systemServiceParam=null;
				deviceName = null;
			}else{
				systemServiceParam = deviceName;
			}
			
			logger.info("--------------- systemServiceParam ------------" + systemServiceParam);
		}else{
			logger.severe("--------------- Device name is null ------------------");
		}
	}
	
	/**
	 * Handler for replies whose content is not used.
	 */
	public void doNothing(ServiceMessage message) throws JSONException, LSException{
		
	}
	
	/**
	 * Ask the server to send a password reset email
	 * @param message
	 * @return
	 * @throws JSONException 
	 * @throws LSException 
	 * @throws ActiveRecordException 
	 */
	public boolean requestPasswordResetEmail(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		String email = requestParams.getString("email");
		
		JSONObject resetEmail = new JSONObject().put("email", email);
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("PASSWORD_RESET_ERROR", "Could not get account server url");
			return false;
		}
		
		// Sent without an auth token; only the email identifies the account.
		String response = transport.executeMethod(url + "requestPasswordResetEmail", resetEmail.toString(), "POST");
		
		if(response == null){
			message.respondError("PASSWORD_RESET_ERROR", "No response");
			return false;
		}else if(response.trim().length() == 0){
			message.respondTrue();
			return true;
		}else{
			readException(message, response);
		}
		
		return false;
	}
	/**
	 * Ask the server to resend the verification email
	 * @param message
	 * @return
	 * @throws JSONException 
	 * @throws LSException 
	 * @throws ActiveRecordException 
	 */
	public boolean requestResendVerificationEmail(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		// Registered for replay; every definite outcome clears the replay state, while a null
		// reply keeps it for the reconnect.
		accountMessage = message;
		
		try {
			repeatMethod = this.getClass().getDeclaredMethod("requestResendVerificationEmail", new Class[]{message.getClass()});
		} catch (NoSuchMethodException e) {
			message.respondError("SYSTEM_ERROR", "System error in getting preferences");
		}
		
		String acctToken = getAccountToken();
		String token = null;
		
		if(acctToken != null){
			token = new JSONObject(acctToken).getString("token");
		}
		
		JSONObject request = new JSONObject().put("authToken", token);
		
		String url = getAccountServerUrl();
		
		if(url == null){
			message.respondError("RESEND_EMAIL_ERROR", "Could not get account server url");
			accountMessage = null;
			repeatMethod = null;
			return false;
		}
		
		String response = transport.executeMethod(url + "requestResendVerificationEmail", request.toString(), "POST");
		
		if(response == null){
			message.respondError("RESEND_EMAIL_ERROR", "No response");
			return false;
		}else if(response.trim().length() == 0){
			message.respondTrue();
			accountMessage = null;
			repeatMethod = null;
			return true;
		}else{
			readException(message, response);
		}
		
		accountMessage = null;
		repeatMethod = null;
		
		return false;
	}
	
	/**
	 * Respond with the account info from the server
	 * @param message
	 * @throws LSException
	 * @throws ActiveRecordException 
	 */
	public void getAccountInfo(ServiceMessage message) throws LSException, ActiveRecordException{
		
		try {
			JSONObject requestParams = message.getJSONPayload();
			
			if(requestParams == null){
				return;
			}
			
			// Called for its side effect of starting a URL lookup when none is known;
			// getAccountDetails itself reads ACCOUNTS_URL directly.
			String url = getAccountServerUrl();
			
			if(url == null){
				message.respondError("ACCOUNT_INFO_ERROR", "Could not get account server url");
				return;
			}
			
			String response = getAccountDetails();
			
			if(response == null || response.trim().length() == 0){
				message.respondError("ACCOUNT_INFO_ERROR", "No response from server");
				return;
			}else if(response.trim().length() > 0){
				// Relays only the AccountInfo member of the reply.
				message.respond(new JSONObject(response).getString("AccountInfo"));
			}else{
				readException(message, response);
			}
			
		} catch (JSONException je) {
			message.respondError("ACCOUNT_INFO_ERROR", "Could not get account info");
		}
		
	}
	
	/**
	 * Get the account info from the server
	 * @throws LSException 
	 * @throws JSONException 
	 * @throws ActiveRecordException 
	 */
	private String getAccountDetails() throws JSONException, ActiveRecordException, LSException{
		
		String acctToken = getAccountToken();
		String token = null;
		
		if(acctToken != null){
			token = new JSONObject(acctToken).getString("token");
		}
		
		JSONObject request = new JSONObject().put("authToken", token);
		
		if(ACCOUNTS_URL == null){
			return null;
		}
		
		return transport.executeMethod(ACCOUNTS_URL+"getAccountInfo", request.toString(), "POST");
	}
	
	public void updateAccountInfo(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		JSONObject requestParams = message.getJSONPayload();
		
		if(requestParams == null){
			return;
		}
		
		String acctToken = getAccountToken();
		String token = null;
		
		try {
			if(acctToken != null){
				token = new JSONObject(acctToken).getString("token");
			}
			
			JSONObject account = new JSONObject();
			
			if(requestParams != null){
				// Renames caller fields for the server: languageCode becomes language and
				// countryCode becomes country.
				account.put("firstName", requestParams.getString("firstName"))
					   .put("lastName", requestParams.getString("lastName"))
					   .put("email", requestParams.getString("email"))
					   .put("language", requestParams.getString("languageCode"))
					   .put("country", requestParams.getString("countryCode"));
			}
			
			JSONObject request = new JSONObject().put("password", requestParams.getString("password")).put("authToken", token)
									.put("account", account);
			
			request = new JSONObject().put("InUpdateAccountInfo", request);
			
			String url = getAccountServerUrl();
			
			if(url == null){
				message.respondError("ACCOUNT_INFO_ERROR", "Could not get account server url");
				return;
			}
			
			String response = transport.executeMethod(url + "updateAccountInfo", request.toString(), "POST");
			
			if(response == null){
				message.respondError("ACCOUNT_INFO_ERROR", "No response from server");
				return;
			}else if(response.contains("JSONException")){
				readException(message, response);
			}else{
				message.respond(response);
			}
			
		} catch (JSONException je) {
			je.printStackTrace();
			message.respondError("ERROR_UPDATE_ACCOUNT", je.getMessage());
		}
	}
	
	/**
	 * When the system service comes up it starts a URL lookup if none is known and writes any
	 * parked preference; a pair "domain:host" splits into two parts and is stored as location,
	 * anything else is stored as deviceName.
	 */
	public void checkSystemServiceStatus(ServiceMessage message) throws JSONException, LSException{
		JSONObject response = message.getJSONPayload();
		
		logger.info("------------------ Check system service status --------------" + response.toString());
		
		if(response!= null && response.optBoolean("connected", false)){
			isSystemServiceUp = true;
			
			if(ACCOUNTS_URL == null){
				getAccountServerUrl();
			}
			
			if(systemServiceParam != null){
				String[] temp = systemServiceParam.split(":");
				if(temp != null && temp.length == 2){
					//Store location domain and host
					setLocationDetails(temp[0], temp[1]);
				}else{
					sendMessage("palm://com.belraria.systemservice/setPreferences", new JSONObject().put("deviceName", systemServiceParam).toString(), "doNothing");
					systemServiceParam = null;
				}
			}
		}else{
			isSystemServiceUp = false;
		}
		
		logger.info("------------------ isSystemServiceUp --------------" + isSystemServiceUp);
	}
	
	public void checkConnectionManagerStatus(ServiceMessage message) throws JSONException, LSException{
		JSONObject response = message.getJSONPayload();
		
		logger.info("------------------ Check system service status --------------" + response.toString());
		
		// Once the connection manager is up, subscribes to its status; updates arrive at
		// checkConnectionStatus.
		if(response!= null && response.optBoolean("connected", false)){
			statusReceipt = sendMessage("palm://com.belraria.connectionmanager/getstatus", "{\"subscribe\": true}",
					"checkConnectionStatus");
		}
		
	}
	
	/**
	 * Tracks the online flag; on an offline-to-online change it replays the parked request and
	 * resends queued app notifications.
	 */
	public void checkConnectionStatus(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		JSONObject response = message.getJSONPayload();
		boolean wasConnected = isConnected;
		
		logger.info("Response from connection manager = " + response.toString());
		
		if (response.has("isInternetConnectionAvailable")) {
			isConnected = response.getBoolean("isInternetConnectionAvailable");
			logger.info("What is the status? isConnected: " + isConnected + "; wasConnected: " + wasConnected);
			if(!wasConnected && isConnected){
				logger.info("What is the repeat method? " + repeatMethod);
				
				if(repeatMethod != null && accountMessage != null){
					logger.info("What is the repeat method name? " + repeatMethod.getName());
					try {
						// Runs the recorded method with the stored message, e.g.
						// getPreferences(accountMessage), so the original caller gets the answer.
						repeatMethod.invoke(this, new Object[]{accountMessage});
					} catch (IllegalArgumentException e) {
						logger.severe("Could not execute method after reconnecting " + e.getMessage());
						accountMessage.respondError("SERVER_ERROR", "Could not execute method after reconnecting");
					} catch (IllegalAccessException e) {
						logger.severe("Could not execute method after reconnecting " + e.getMessage());
						accountMessage.respondError("SERVER_ERROR", "Could not execute method after reconnecting");
					} catch (InvocationTargetException e) {
						logger.severe("Could not execute method after reconnecting " + e.getMessage());
						accountMessage.respondError("SERVER_ERROR", "Could not execute method after reconnecting");
					}
				}
				resendPendingNotifications();
				
			}
		}
		
		// While offline, every status update sends CONNECTION_ERROR to a pending request but
		// leaves it set for the replay; the transport is disconnected only on the
		// online-to-offline change.
		if(!isConnected){
			if(wasConnected){
				AccountServiceTransport.disconnect();
			}
			
			if(accountMessage != null){
				accountMessage.respondError("CONNECTION_ERROR", "No data connection available");
			}
			
		}
	}
	
	public void sendXmppMesage(ServiceMessage message) throws JSONException, LSException{
		xmppMessage = message;
		// Continues in readDeviceId, which passes the device id to sendXmppMessage.
		sendMessage("palm://com.belraria.deviceprofile/getDeviceId", "{}", "readDeviceId");
	}
	
	public void readDeviceId(ServiceMessage message) throws JSONException, LSException, ActiveRecordException{
		
		String deviceId = null;
		
		try {
			JSONObject response = message.getJSONPayload();
			
			// Each error path answers the caller and clears xmppMessage, so sendXmppMessage then
			// returns without a server call.
			if(response == null){
				if(xmppMessage != null){
					xmppMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device id");
				}
				xmppMessage = null;
			}else if(response.has("deviceId")){
				deviceId = response.getString("deviceId");
				
			}else{
				errorCode = response.getString("errorCode");
				
				if(xmppMessage != null){
					xmppMessage.respondError(errorCode, "Could not read device id");
				}
				
				xmppMessage = null;
			}
		}catch (JSONException je) {
			if(xmppMessage != null){
				xmppMessage.respondError("DEVICE_PROFILE_ERROR", "Could not read device id: " + je.getMessage());
			}
			xmppMessage = null;
		}
		
		sendXmppMessage(deviceId);
		
	}
	
	public void sendXmppMessage(String deviceId) throws LSException, ActiveRecordException{
		
		try {
			
			// The token is read before the pending check, so a missing token raises JSONException
			// even when no message is pending.
			String acctToken = getAccountToken();
			String token = new JSONObject(acctToken).getString("token");
			String user = new JSONObject(acctToken).getString("accountAlias");
			
			if(xmppMessage == null){
				return;
			}
			
			JSONObject requestParams = xmppMessage.getJSONPayload();
			String message = requestParams.getString("message");
			String target = requestParams.getString("target");
			String consumer = requestParams.getString("consumer");
			JSONObject request = new JSONObject().put("user", user).put("token", token).put("message", message)
					  			.put("target", target).put("consumer", consumer).put("deviceId", deviceId);
			
			request = new JSONObject().put("InXmppMessage", request);
			
			String url = getAccountServerUrl();
			
			if(url == null){
				xmppMessage.respondError("SEND_XMPP_MESSAGE_ERROR", "Could not get account server url");
				return;
			}
			
			String response = transport.executeMethod(url + "sendXmppMessage", request.toString(), "POST");
			
			// The reply is either a server error or an OutXmppMessage object relayed as is; a
			// reply with neither gets no answer.
			JSONObject output = new JSONObject(response);
			
			if(output.has("JSONException")){
				output = output.getJSONObject("JSONException");
				xmppMessage.respondError(output.getString("errorCodes"), output.getString("message"));
				return;
			}else if(output.has("OutXmppMessage")){
				output = output.getJSONObject("OutXmppMessage");
				xmppMessage.respond(output.toString());
			}
			
		}catch (JSONException je) {
			if(xmppMessage != null){
				xmppMessage.respondError("SEND_XMPP_MESSAGE_ERROR", "Could not send xmpp message: " + je.getMessage());
			}
		}
	}
	
	public void notifyAuthenticationFailure(ServiceMessage message) throws LSException, JSONException, ActiveRecordException{
		JSONObject response = message.getJSONPayload();
		
		logger.warning("notifyAuthenticationFailure: " + response.toString());
		// Only trustedApp callers are handled: deletedDB marks that database corrupt, fsckError
		// notifies the UI, and anything else invalidates the token.
		if(response.has("trustedApp") && response.getBoolean("trustedApp")){
			
			//Mark the database as corrupted
			if(response.has("deletedDB")){
				String dBPath = response.optString("dBPath");
				markCorruptedState(dBPath);
				message.respondTrue();
				return;
			}else if(response.has("fsckError")){ //send notification to systemui
				deleteRanFirstUseFile();
				isFsckError = true;
				sendFsckErrorToSystemUI();
				message.respondTrue();
				return;
			}
			
			try{
				//Mark the token invalid
				deactivateToken();
			}finally{
				// The caller is answered true even when deactivateToken throws.
				message.respondTrue();
			}
		}else{
			message.respondError("AUTH_ERROR", "Cannot perform the action");
		}
	}
	
	
	/**
	 * Marks the stored token corrupted: the account database itself is deleted and the token saved
	 * with state TokenCorrupted, while another database path gives state Corrupted. The UI is told
	 * once, and only when the first-use marker file was deleted.
	 */
	private void markCorruptedState(String dBPath) throws ActiveRecordException, JSONException, LSException{
		
		if(dBPath == null){
			return;
		}
		
		Database dB  =  Database.getDatabase(dBPath);
		boolean accountDBCorrupt = false;
		
		if(dBPath.endsWith(ACCOUNT_DATABASE_NAME)){
			
			//Delete the whole database
			dB.delete();
			accountDBCorrupt = true;
		}
		
		// The token is read after the delete, so for the account database a new empty token is
		// usually created.
		AccountToken token = getAccountTokenFromDb();
		
		if (token == null) {
			token = new AccountToken();
		}
		
		Scope scope = Scope.use(dB);
		
		try {
			
			if(accountDBCorrupt){
				token.state = "TokenCorrupted";
			}else{
				token.state = "Corrupted";
			}
			
			token.save();
		}catch (ActiveRecordException ae) {
			logger.severe("Cannot store token as corrupted", ae);
			throw ae;
		} finally{
			boolean success = deleteRanFirstUseFile();
			if (success && ! isDbCorrupted) {
				//Send error
				sendDbErrorToSystemUI();
				isDbCorrupted = true;
			}
			scope.leave();
		}
	}
	
	
	/**
	 * Sets the token state to Invalid; the UI hears tokenError only when the first-use marker file
	 * existed and was removed, so repeated calls notify once.
	 */
	private void deactivateToken() throws ActiveRecordException, JSONException, LSException{
		AccountToken token = getAccountTokenFromDb();
		
		try {
			
			if (token != null) {
				token.state = "Invalid";
				token.save();
				boolean success = deleteRanFirstUseFile();
				if (success) {
					//send error to systemui
					sendErrorToSystemUI();
				}
			}
		}catch (ActiveRecordException ae) {
			logger.severe("Cannot store token as invalid", ae);
			throw ae;
		}
	}
	
	/**
	 * Returns true only when the file existed and was removed; a second call returns false.
	 */
	private boolean deleteRanFirstUseFile() {
		try {
			boolean isDeleted = new File("/var/luna/preferences/ran-first-use").delete();
			logger.info("Is file deleted --------> " + isDeleted);
			return isDeleted;
		} catch (SecurityException se) {
			logger.severe("Could not delete file /var/luna/preferences/ran-first-use", se);
		}
		
		return false;
	}
	private void sendFsckErrorToSystemUI() throws JSONException, LSException{
		if (systemUIMessage != null) {
			systemUIMessage.respond(new JSONObject().put("returnValue", true).put("errorType", "fsckError").toString());
		}
	}
	
	private void sendDbErrorToSystemUI() throws JSONException, LSException{
		if (systemUIMessage != null) {
			systemUIMessage.respond(new JSONObject().put("returnValue", true).put("errorType", "dbError").toString());
		}
	}
	
	private void sendErrorToSystemUI() throws JSONException, LSException{
		if (systemUIMessage != null) {
			systemUIMessage.respond(new JSONObject().put("returnValue", true).put("errorType", "tokenError").toString());
		}
	}
	
	/**
	 * Stores the UI subscription and acknowledges it, then replays a pending fsck error or, if
	 * none, a database error; token errors are not replayed.
	 */
	public void showTokenError(ServiceMessage message) throws JSONException, LSException{
		systemUIMessage = message;
		systemUIMessage.respond(new JSONObject().put("returnValue", true).toString());
		if (isFsckError) {
			sendFsckErrorToSystemUI();
		} else if (isDbCorrupted) {
			sendDbErrorToSystemUI();
		}
	}
	
	public void subscribeToAppStatus(ServiceMessage message) throws LSException, JSONException{
		JSONObject response = message.getJSONPayload();
	
		// Both installer subscriptions deliver their updates to _applicationChange.
		if(response != null && response.optBoolean("connected")){
			sendMessage("palm://com.belraria.appInstallService/status", "{\"subscribe\": true}", "_applicationChange");
			
		}
	}
	
	public void subscribeToAppDeletions(ServiceMessage message) throws LSException, JSONException{
		JSONObject response = message.getJSONPayload();
	
		if(response != null && response.optBoolean("connected")){
			sendMessage("palm://com.belraria.appinstaller/notifyOnChange", "{\"subscribe\": true}", "_applicationChange");
			
		}
	}
	
	/**
	 * Only DOWNLOAD and DELETE are queued here. A removal with any cause other than UNKNOWN (an
	 * absent cause counts) queues an appId/version fragment; a download-complete state queues the
	 * catalog id, e.g. 42 gives "\"appId\":42"; INSTALLED is ignored.
	 */
	public void _applicationChange(ServiceMessage message) throws JSONException, ActiveRecordException {
		JSONObject req = message.getJSONPayload();
		Stack<String> pending = new Stack<String>();
		if("REMOVED".equals(req.optString("statusChange")) && !"UNKNOWN".equalsIgnoreCase(req.optString("cause"))) {
			// Reuses the queued stack for this type so the new entry joins earlier unsent ones.
			if (statusMap.get(STATUS.DELETE) != null) {
				pending = statusMap.get(STATUS.DELETE);
			}
			String request = "\"publicApplicationId\": \"" + req.getString("appId") + "\", "
			+ "\"version\": \"" + req.getString("version") + "\"";
			pushNotifications(STATUS.DELETE, request, pending);
		} else if(req != null && req.optJSONObject("details") != null) {
			JSONObject details = req.getJSONObject("details");
			if ("INSTALLED".equalsIgnoreCase(details.optString("state"))) {
				//nothing
			} else if ("IPK DOWNLOAD COMPLETE".equalsIgnoreCase(details.optString("state"))) {
				if (statusMap.get(STATUS.DOWNLOAD) != null) {
					pending = statusMap.get(STATUS.DOWNLOAD);
				}
				int catalogId = details.optInt("catalogId", -1);
				// Without a catalog id there is nothing to report.
				if (catalogId == -1) {
					return;
				}
				String request = "\"appId\":" + catalogId ;
				pushNotifications(STATUS.DOWNLOAD, request, pending);
			}
		}
		
		
	}
	
	/**
	 * Adds the fragment to the stack and tries at once to send the whole stack.
	 */
	private void pushNotifications(STATUS type, String request, Stack<String> pending) throws ActiveRecordException, JSONException{
		logger.info("---------- push  Notifications -----------" + request);
		
		pending.push(request);
		sendNotifications(type, pending);
	}
	
	private enum STATUS {
		DOWNLOAD,
		INSTALL,
		DELETE
	}
	
	/**
	 * Per-type stacks of JSON member fragments still to be sent; static so they survive until
	 * fetchSecurityToken succeeds and a reconnect or callback retries them.
	 */
	private static Map<STATUS,Stack<String>> statusMap = new HashMap<STATUS,Stack<String>>();
	
	//Security token information
	private String knownToken;
	private String knownEmail;
	private String knownDeviceId;
	private String knownCarrier;
	
	/**
	 * Retries queued notifications when any exist and all security values are known; otherwise
	 * fetchSecurityToken starts the missing lookups, whose callbacks call this again.
	 */
	private void resendPendingNotifications() throws ActiveRecordException, JSONException{
		logger.info("----------------pending notifications --" + (!statusMap.isEmpty() && fetchSecurityToken()));
		
		if (!statusMap.isEmpty() && fetchSecurityToken()) {
			if (statusMap.get(STATUS.DOWNLOAD) != null && !statusMap.get(STATUS.DOWNLOAD).empty()) {
				sendNotifications(STATUS.DOWNLOAD, statusMap.get(STATUS.DOWNLOAD));
			}
			if (statusMap.get(STATUS.DELETE) != null && !statusMap.get(STATUS.DELETE).empty()) {
				sendNotifications(STATUS.DELETE, statusMap.get(STATUS.DELETE));
			}
		}
	}
	
	/**
	 * When ready, pops each fragment, sends it, and puts failures back into the type's stored
	 * stack; when not ready, the stack is stored under its type for a later retry. E.g. three
	 * queued, one failing, leaves one in the map.
	 */
	private void sendNotifications(STATUS type, Stack<String> pending) throws ActiveRecordException, JSONException {
		logger.info("----------------sendNotifications --" + (!statusMap.isEmpty() && fetchSecurityToken()));
		
		boolean isReady = fetchSecurityToken();
		// Locked on the shared map so concurrent senders do not interleave pops and re-adds.
		synchronized (statusMap) {
		
		if (isReady) {
			Stack<String> failedRequests = new Stack<String>();
			while (!pending.isEmpty()) {
				String request = pending.pop();
				logger.info("----------request from stack ----------: " + request);
				switch (type) {
				case DOWNLOAD:
					if (!sendDownloadToServer(request)) {
						failedRequests.push(request);
					}
					break;
				case DELETE:
					if (!sendUninstallToServer(request)) {
						failedRequests.push(request);
					}
					break;
				case INSTALL:
					if (!sendInstallToServer(request)) {
						failedRequests.push(request);
					}
				}
			}
			//Put all the requests that failed to send back on top of stack
			//No guarentee of order being maintained
			if (!failedRequests.isEmpty()){
				Stack<String> existingRequests = statusMap.get(type);
				if (existingRequests == null) {
					existingRequests = new Stack<String>();
				}
				existingRequests.addAll(failedRequests);
				statusMap.put(type, existingRequests);
			}
		} else {
			// Stores the given stack, which in _applicationChange is the same object already in
			// the map when one existed.
			statusMap.put(type,pending);
			logger.info("-------------------- put in map --------------" + statusMap.size());
		}
		}
	}
		
		/**
		 * Splices the security JSON and fragment into one request, e.g.
		 * {"InAppInstalled":{"accountTokenInfo":{...},"appId":42}}; only a body of exactly
		 * "success" counts as sent.
		 */
		private boolean sendInstallToServer(String id) {
			String request = "{ \"InAppInstalled\": { \"accountTokenInfo\": " + getSecurityToken() + ", " + id +" } }";
			logger.info("URL: " + getAccountServerUrl()+"appInstalled");
			return "success".equals(transport.executeMethod(getAccountServerUrl()+"appInstalled", request, "POST"));
		}
		
		private boolean sendUninstallToServer(String id) {
			String request = "{ \"InAppDeleted\": { \"accountTokenInfo\": " + getSecurityToken() + ", " + id +" } }";
			logger.info("URL: " + getAccountServerUrl()+"appDeleted");
			return "success".equals(transport.executeMethod(getAccountServerUrl()+"appDeleted", request, "POST"));
		}
		
		private boolean sendDownloadToServer(String id) throws JSONException {
			String request = "{ \"InProcessDownload\": { \"accountTokenInfo\": " + getSecurityToken() + ", " + id +" } }";
			logger.info("URL: " + getAccountServerUrl()+"processDownload");
			return "success".equals(transport.executeMethod(getAccountServerUrl()+"processDownload", request, "POST"));
		}
		
		/**
		 * Builds the accountTokenInfo object from the known* fields; org.json omits members whose
		 * value is null.
		 */
		private String getSecurityToken() {
			try {
				JSONObject request = new JSONObject().put("token", knownToken)
						.put("email", knownEmail)
						.put("deviceId", knownDeviceId)
						.put("carrier", knownCarrier);
				return request.toString();
			} catch (JSONException je) {
				logger.severe("JSONException occured in getSecurityToken",je);
			}
			return "";
		}
		
		/**
		 * Returns true only when device id and carrier are already known and a token exists; each
		 * missing value starts an asynchronous lookup whose callback retries the queue.
		 */
		private boolean fetchSecurityToken() throws ActiveRecordException {
			boolean done = true;
			if(knownDeviceId == null) {
				sendMessage(DEVICE_PROFILE_SERVICE + "getDeviceId", "{}", "gotDeviceId");
				done = false;	
			} if(knownCarrier == null) {
				sendMessage(SYSTEM_PREFERENCES_GET, "{ key: \"com.belraria.properties.DMCARRIER\" }", "gotCarrier");
				done = false;	
			}
			AccountToken atoken = getAccountTokenFromDb();
			if (atoken != null) {
				knownToken = atoken.token;
				knownEmail = atoken.alias;
			} else {
				done = false;
			}
				
			return done;
		}
		
		public void gotDeviceId(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
			// A reply without deviceId throws JSONException and leaves the id unknown.
			knownDeviceId = message.getJSONPayload().getString("deviceId");
			resendPendingNotifications();
		}
		
		public void gotCarrier(ServiceMessage message) throws JSONException, LSException, ActiveRecordException {
			try {
				knownCarrier = message.getJSONPayload().getString("com.belraria.properties.DMCARRIER");
			} catch(JSONException e) {
				// A missing carrier preference falls back to the value "ROW" so the notifications
				// can still be sent.
				knownCarrier = "ROW";
			}
			resendPendingNotifications();
		}
}
