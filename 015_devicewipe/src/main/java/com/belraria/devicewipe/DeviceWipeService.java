/*
 * Waits for remote wipe commands pushed over a publish-subscribe channel, checks each against this
 * device and account, confirms it with a server over HTTP, then erases storage, optionally after a
 * backup. Control moves only through asynchronous callbacks: each handler sends the next bus
 * request and names the handler for its reply. One chain, starting in init, registers for push
 * delivery; another, starting in handlePubsubMessage, carries a command through device id, token,
 * server URL, verify and doWipe. The handlers share state through fields, and verification that
 * failed while offline is rerun by checkConnectionStatus.
 */
package com.belraria.devicewipe;

import com.belraria.luna.LSException;
import com.belraria.luna.service.LunaServiceThread;
import com.belraria.luna.service.MessageReceipt;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.util.Base64;
import com.belraria.oasis.util.DebugLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service is responsible for performing remote device wipe. We look at all ps messages and check to see if it is addressed to the device
 * If it is addressed to the device we check the auth token to make sure it is for this device as well as making sure the authToken and deviceId
 * is for the current user. We also check with the server to make sure the command is valid. Upon success we wipe the device.
 * 
 *
 */
public class DeviceWipeService extends LunaServiceThread {

	/**
	 * Passed to doWipe to say whether a wipe status report must be posted first; only the failed
	 * value triggers that report.
	 */
	final int DW_RESPONSE_BKUP_SUCCEEDED = 0;
	final int DW_RESPONSE_BKUP_FAILED = -1;
	
	/**
	 * These four statics are filled one at a time by the callback chain (account token, device id,
	 * server URL), and verify reads all of them, so verify must not run before that chain has
	 * finished.
	 */
	public static String					m_authToken    = "";
    public static String					m_deviceId     = "";
    public static String					m_alias        = "";
    public static String					m_serverUrl    = "";
	
	/**
	 * Kept up to date by checkConnectionStatus; execute retries only while it is true, and
	 * verifyWithServer reads it to decide whether to defer.
	 */
	private static boolean					isConnected          = false;
    
    /**
     * Holds the most recently decoded command; a newer push message replaces it before an earlier
     * verification has run.
     */
    DMWapMessage							recievedWapMessage  = null;
   
    /**
     * Set to 1 when the verify request got no response while offline, and cleared on any response;
     * checkConnectionStatus reruns verify only while it is 1.
     */
    private int wait = 0;

    /**
     * Static so that disconnect can close whatever request execute has open; each call to execute
     * replaces it.
     */
    private static HttpURLConnection connection;
	
	/**
	 * Shared across execute() recursions to cap retries at five attempts. It is reset to zero
	 * when a request sequence ends.
	 */
	private static int retryCount = 0;
	
	/**
	 * Both values are set by the startup chain and form the push node path in
	 * registerForPushNotification.
	 */
	private static String nduid;
	private static String username = null;

    
    /**
     * Receipt for the pubsub connection status subscription, kept so checkPubsubConnectionStatus
     * can cancel it once a session exists.
     */
    private MessageReceipt connectionRequest = null;
    
    
	protected final DebugLogger	logger		= new DebugLogger(getClass());
    
    /** 
     * the service init method. Listen to connection status changes
     */
    protected void init()
    {
    	// The two requests below open the two independent chains: connectivity tracking and the
    	// path towards push registration.
    	logger.info("DW Init");
    	
        super.init();

        // A subscription, so checkConnectionStatus is called again on every change and not just
        // once.
        sendMessage("luna://com.belraria.connectionmanager/getstatus", "{\"subscribe\": true}", "checkConnectionStatus");
        sendMessage("palm://com.belraria.bus/signal/registerServerStatus", "{\"serviceName\":\"com.palm.pubsubservice\"}", "checkPubsubService");

    }

    /** 
     * the service cleanup method
     */
    public void cleanup()
    {
        super.cleanup();
    }
    
	public static boolean isConnected(){
	    return isConnected;
	}


	public void checkPubsubService(ServiceMessage message) {
		
		try {

			logger.info("pubsubservice response");
			
			JSONObject response = message.getJSONPayload();
			
			if (null != response) {
				// Only when the pubsub service reports itself connected does the session
				// subscription start; a missing field counts as not connected.
				if(response.optBoolean("connected", false)){
					connectionRequest = sendMessage("luna://com.belraria.pubsubservice/subscribeConnStatus", "{\"subscribe\": true}", "checkPubsubConnectionStatus");
				}
				
			}
		} catch (JSONException je) {
			logger.severe("Could not read server status for pubsub", je);
		}
	}
	
	public void checkPubsubConnectionStatus(ServiceMessage message) {
		
		try {

			logger.info("pubsub connect status");
			
			JSONObject response = message.getJSONPayload();
			
			if (null != response) {
				// A session is required before the device id property can usefully be read and the
				// push node registered.
				if(response.optBoolean("session", false)){
					logger.info("pubsubservice has session");
					// Ends the session subscription before reading nduid, so the registration
					// chain is not restarted by later session updates.
					connectionRequest.cancel();
					sendMessage("palm://com.belraria.preferences/systemProperties/Get", "{\"key\":\"com.belraria.properties.nduid\"}", "readNduId");

				}
				
			}
		} catch (JSONException je) {
			logger.severe("Could not read server status for pubsub", je);
		}
	}

	public void readNduId(ServiceMessage message) {
		try {
			JSONObject response = message.getJSONPayload();
			
			if (null != response) {
				logger.info("Got nduid");
				// Throws JSONException when the key is absent, which skips the account token
				// request and leaves push registration undone.
				nduid = response.getString("com.belraria.properties.nduid");
				sendMessage("luna://com.belraria.accountservices/getAccountToken","{}", "getAccountTokenResponse");
				
				
			}
		} catch (JSONException je) {
			logger.severe("Could not read nduid", je);
		}
	}

	public void getAccountTokenResponse(ServiceMessage message) {
			try {
				JSONObject response = message.getJSONPayload();
				// The jabberId field is itself a JSON text, so it is parsed a second time to reach
				// the user name.
				String jabberId = response.getString("jabberId");
				JSONObject jObj = new JSONObject(jabberId);
				if(jObj.has("user")){
					logger.info("Got USER");
					username = jObj.getString("user");
					// Runs only after both nduid and username are set, since the node path uses
					// both.
					registerForPushNotification();
				}
				else{
					logger.severe("Could not find user in jabberId " + jabberId);
				}
			} catch (JSONException je) {
				logger.severe("Could not read account token response", je);
			}
			

	}

	/**
	 * Reply target for requests whose answers are ignored, such as the push registration below.
	 */
	public void doNothing(ServiceMessage message) throws JSONException, LSException{}
	
	public void startService(ServiceMessage message) throws JSONException, LSException{
		// Answers with an empty object so callers starting the service get a reply.
		message.respond("{}");
	}
	
	public void registerForPushNotification() {
		try{

    		/*
    		 * /<user>/<nduid>/<reverse_DNS_for_appname>
    		 */
    		
    		String node = "/" + username + "/" + nduid + "/com/belraria/devicewipe";
    		
			logger.info("Register for push notification");
			JSONObject registerParams = new JSONObject();
			 
			 registerParams.put("node", node);
			 registerParams.put("endpoint", "palm://com.belraria.devicewipe/handlePubsubMessage");
			 registerParams.put("app", false);
			 // Pushed items for this node are then delivered to handlePubsubMessage.
			 sendMessage("palm://com.belraria.pubsubservice/registerItemCallback", registerParams.toString(),  "doNothing");
		 } catch(JSONException je) {
				logger.severe("Could not register push notification", je);
		 }
	}
	
	
    /**
     * Entry point of the command chain; messages not meant for this device are filtered out later
     * by verifyWithServer.
     */
    public void handlePubsubMessage(ServiceMessage message){
        try{
            //In here we have a message from the server. It's not guaranteed to be ours
            JSONObject response = message.getJSONPayload();
			// the payload carries the user token, so it is not logged
			logger.info("DEVICE WIPE sent");
			String payload = response.getString("item");
            if (null != payload)
            {
            	// The decoded text is split on "|": the first field is ignored, then function,
            	// user token, device id and extended command; fewer than five non-empty fields
            	// yield null.
            	recievedWapMessage = DMWapMessage.decodeMessage(Base64.decode(payload));
                if(null != recievedWapMessage)
                {
                	// Only the DW function, compared without regard to case, starts the chain;
                	// other functions are logged and dropped.
                	if(DMWapMessage.CMD_DEVICEWIPE.equalsIgnoreCase(recievedWapMessage.getFunction())) {
		                logger.info("execute: Got Device Wipe SMS message in scheduler job " + recievedWapMessage.getExtendedCommand());
		                //1. get and compare DeviceId
		                sendMessage("luna://com.belraria.deviceprofile/getDeviceId","{}", "callbackDeviceId");                        
                    }
                    else {
                        logger.severe("DW: Invalid command in wap message, can not handle");
                    }
                }
                else
                {
                    logger.severe("DW: Unable to decode wap message, possibly corrupt");
                }
                                
            }
            else
            {
                logger.severe("DW: Unable to decode wap message, possibly corrupt"); 
            }
           
            
        } catch(JSONException je){
            logger.severe("handlePubsubMessage failed on json exception", je);
        }
    }


	public void disconnect(){
		logger.info("Calling disconnect from accounts transport");
		if(connection == null){
			return;
		}
		try{
			connection.disconnect();
			logger.info("DISCONNECTED FROM cloud");
		}
		catch(Exception ex){
			logger.severe("Could not disconnect connection", ex);
		}
	}

    
    public void checkConnectionStatus(ServiceMessage message) throws JSONException, LSException{
    	JSONObject response = message.getJSONPayload();
    	// The previous value is kept so only a change of state triggers any action.
    	boolean wasConnected = isConnected;
    	logger.info("Response from connection manager = "
				+ response.toString());
		if(response.has("isInternetConnectionAvailable")){
			isConnected = response.getBoolean("isInternetConnectionAvailable");
			logger.info("What is the status? isConnected: " + isConnected + "; wasConnected: " + wasConnected);
			// Reruns verification when the link comes back and the last verify request failed
			// while offline; for example wasConnected false, isConnected true, wait 1 calls
			// verify.
			if(!wasConnected && isConnected && wait == 1){
				verify();
			}
		}
		
		// Going offline closes any open HTTP request through disconnect.
		if(!isConnected && wasConnected){
			disconnect();
		}
		
    	
    }
    
    /**
	 * This method handles incoming wap messages. We parse the message, compare deviceId
	 * and compare auth token. We then verify with the server our intention with the command
	 * the server is to tell us if this is a valid command.
	 * 
	 * Once we are sure the command is valid we proceed to wipe the drive.
	 */
	public void handleWapMessage(ServiceMessage msg) throws JSONException, LSException
	{
	    logger.info("DW: Called - handleWapMessage()");
	    
		if(null != msg)
		{
		JSONObject requestParams = msg.getJSONPayload();		
       	String payload = requestParams.getString("payload");
       	// Same decoding and dispatch as handlePubsubMessage, but the Base64 text comes from the
       	// "payload" field.
       	recievedWapMessage = DMWapMessage.decodeMessage(Base64.decode(payload));
       
       	if(null != recievedWapMessage)
         {
             if(DMWapMessage.CMD_DEVICEWIPE.equalsIgnoreCase(recievedWapMessage.getFunction())) 
             {
                 logger.info("execute: Got Device Wipe SMS message in scheduler job " + recievedWapMessage.getExtendedCommand());
                 //1. get and compare DeviceId
                 sendMessage("luna://com.belraria.deviceprofile/getDeviceId","{}", "callbackDeviceId");                        
             }
             else
             {
                 logger.severe("DW: Invalid command in wap message, can not handle");
             }
         }
         else
         {
             logger.severe("DW: Unable to decode wap message, possibly corrupt");
         }
		}
		else
		{
		    logger.severe("DW: NO WapMessage, can not handle");
			
		}
		// When msg is present, the caller is always answered true, whether or not the command was
		// accepted.
		msg.respondTrue();
	}
	
	
	/**
     * get the account token and ask server if this a valid command
     * @param msg
	 * @throws LSException 
     */
     public synchronized void callbackAccountToken(ServiceMessage msg) throws LSException{
    	 
    	 try {
         	
    	        logger.info("DW: Received Account Token");
    	        
    	        JSONObject object = msg.getJSONPayload();
                // getString throws when either field is absent, so a reply without an alias stops
                // the chain at the catch below.
                m_authToken  = object.getString("token");
                m_alias      = object.getString("accountAlias");
                
                if (m_authToken != null && m_authToken.length() > 0)
                {
                    sendMessage("luna://com.belraria.accountservices/getServerUrl", "{}", "callbackServerUrl");
                }
                else
                {
                    logger.severe("DW: No auth token returned by luna://com.belraria.accountservices/getAccountToken call.");
                }
	         } catch (JSONException ex) {
	        	 logger.severe("DW: Cannot retrieve account token info"+"-"+ex.getMessage());
	         }
     }
     
 
     /**
      * get the serverUrl and ask server if this a valid command
      * @param msg
 	 * @throws LSException 
      */
      public void callbackServerUrl(ServiceMessage msg) throws LSException{
          try {
           	
      	        logger.info("Received server url");
      	        
      	        JSONObject object = msg.getJSONPayload();
      	        String ret = object.getString("returnValue");
      	        // The returnValue field is compared as the text "true", so a reply giving the
      	        // server URL is needed before verify can run.
      	        if (ret.equals("true"))
      	        	{
                    m_serverUrl  = object.getString("serverUrl"); 
                    // Last link of the chain; by now device id, token, alias and server URL are
                    // all set.
                    verify();
      	        }
                else
                {
                    logger.severe("DW: Cannot retrieve serverUrl ID info");
                }
  	         } catch (JSONException e) {
  	        	 logger.severe("DW: Cannot retrieve serverUrl ID info"+e.getMessage());
  	         }

      }   
	/**
     * Shortens an IMEI device id to its first 20 characters
     */
     public void chopDeviceId() {
    	//try to chop down for necessary cases	
    	 if (m_deviceId != null && m_deviceId.length() > 0)  {
        	 // The "IMEI:" marker may appear anywhere, in any case; for example a 25-character id
        	 // containing it is cut to its first 20 characters, while a 20-character one is left
        	 // unchanged.
        	 if (m_deviceId.toUpperCase().indexOf("IMEI:") > -1 && m_deviceId.length() > 20) {
        		 m_deviceId = m_deviceId.substring(0, 20);
        		 logger.info("Chop deviceId " +m_deviceId);
        	 }
        } else {
            logger.severe("DeviceId is null? ");
        }
    	 
     }

     public void callbackDeviceId(ServiceMessage msg) throws LSException {
         try {

                logger.info("Received device Id");
                
                JSONObject object = msg.getJSONPayload();
                // The device id is stored before the token is requested, because verifyWithServer
                // compares it with the one in the message.
                m_deviceId = object.getString("deviceId");
                if (m_deviceId != null && m_deviceId.length() > 0)  {
                	//try to chop down for necessary cases
                    chopDeviceId();
                    logger.info("Get Account Token");
                    sendMessage("luna://com.belraria.accountservices/getAccountToken", "{}", "callbackAccountToken");

               }
               else {
                   // Reading errorCode and errorText throws when either is absent, which lands in
                   // the catch below.
                   logger.severe("DW: No device id was returned by luna://com.belraria.deviceprofile/getDeviceId call; errorCode="+object.getString("errorCode")+", errorText="+object.getString("errorText"));
               }
              } catch (JSONException e) {
                 logger.severe("DW: Cannot retrieve device ID info"+e.getMessage());
              }
   }   
              
     
     /*
      * This method is used to handle the backup callback
      * Since there may be issue of backup application is not installed.
      * Use the preemptive approach, which register the backup status callback 
      * to be ready to receive status before startBackup() call.
      */
     public void callbackStartBackup(ServiceMessage msg) throws LSException {
         try {
                 JSONObject object = msg.getJSONPayload();
 			// A successful start does nothing more here; the wipe waits for callbackBackupStatus,
 			// and only a failed start wipes at once.
 			if ("true".equals(object.getString("returnValue"))) {
 			     logger.info("DW: Backup started");
			}
            else {
                logger.info("DW: Backup failed to start");
                //just move on..
                doWipe(DW_RESPONSE_BKUP_FAILED);
            }
        	} catch (JSONException e) {
             logger.severe("DW: Cannot retrieve device ID info"+e.getMessage());
        	}
     }

     /*
      * This method is used to handle the backup status callback
      */
     public void callbackBackupStatus(ServiceMessage msg) throws LSException {
 	    logger.info("DW: Received status backup");
         try {
                 JSONObject object = msg.getJSONPayload();
                 // Statuses other than Complete or Failed, for example progress updates, fall
                 // through without wiping, so the wipe waits for a later update.
                 boolean ret =object.getBoolean("returnValue");
                 if (ret) {
	                 if(object.getString("STATUS").equalsIgnoreCase("Complete")) {           
                     //Backup is done, start wipe
	                     logger.info("DW: Backup completed, start wipe process");
	                     doWipe(DW_RESPONSE_BKUP_SUCCEEDED);
	                 }
	                 else if (object.getString("STATUS").equalsIgnoreCase("Failed")) {
	                	 //backup action failed
                         logger.severe("DW: Backup action failed. Error="+object.getString("ERROR"));
                         doWipe(DW_RESPONSE_BKUP_FAILED);
                     } 
                 }
                 else {
                     logger.severe("DW: Backup internal errrro - returnValue not true in backup status.");
                     doWipe(DW_RESPONSE_BKUP_FAILED);
                 }                    
        	} catch (JSONException e) {
            // A status that cannot be parsed leaves the device unwiped until a readable status
            // arrives.
            logger.info("DW: Cannot get backup status, this is just a warning"+e.getMessage());
        	}
     }
     
     
    /**
     * Verifies the command with the server, then backs up first if asked and wipes. 
     */ 
   public void verify() {      
	   if (verifyWithServer()) {   //First confirm with server             
		   // With the BK extended command the status subscription is opened before the backup
		   // starts, so no status update is missed; any other value wipes at once.
		   if(recievedWapMessage.getExtendedCommand().equalsIgnoreCase(DMWapMessage.CMD_BACKUP)) {   //for backup
			   		sendMessage("luna://com.belraria.backup/registerForEngineStatus", "{\"subscribe\":true}",
					"callbackBackupStatus");
					sendMessage("luna://com.belraria.backup/startBackup",
			            "{}", "callbackStartBackup");
		   }
		   else {    //by default
               //just wipe the device
			   doWipe(DW_RESPONSE_BKUP_SUCCEEDED);
           }
	   }
    }

    
    private boolean doWipe(int param) {
    	
    	//sending to server the status of the command
    	if (param == DW_RESPONSE_BKUP_FAILED) {
            // The server URL is used as a prefix, so it is expected to end with a separator, for
            // example a URL ending in "/" gives ".../sendWipeStatus".
            String vUrl = m_serverUrl + "sendWipeStatus";
            
            try {
         	    JSONObject object = new JSONObject();
                object.put("acctAlias", m_alias);
                object.put("authToken", m_authToken);
                object.put("deviceId",  m_deviceId);
                // The value "2" is sent as the backup field of the status sent after a failed
                // backup.
                object.put ("backup", "2");

                JSONObject object11 = new JSONObject();
                object11.put("InVerifyWipe", object);
                logger.info("Sending..");
                // The reply is not checked; the wipe below goes ahead whether this post succeeds
                // or not.
                execute(vUrl, object11.toString(), "POST");
            }
            catch (JSONException e) {
        	 logger.severe("Error constructing object for verify" +e.getMessage());
            }
    	}
    	//proceed to wipe regardless
        logger.info("ADIOS TO ALL THOSE BEAUTIFUL BITS");
        //Wipe phone
        sendMessage("luna://com.belraria.storage/erase/Wipe", "{}", null);
    	return true;
    }

    /**
     * This method verifies the command with the server.
     * 
     */    
    private boolean verifyWithServer() {     
    		boolean fConfirm = false;
    		// The device id check ignores case, while the token check below must match exactly;
    		// both must pass before the server is contacted.
    		if (recievedWapMessage.getDeviceId().equalsIgnoreCase(m_deviceId)) {
    			if (recievedWapMessage.getUserToken().equals(m_authToken)) {
			        String vUrl = m_serverUrl + "verifyWipe";
			        try {
			                     JSONObject object = new JSONObject();
			                     object.put("acctAlias", m_alias);
			                     object.put("authToken", m_authToken);
			                     object.put("deviceId",  m_deviceId);
			
			                     JSONObject object11 = new JSONObject();
			                     object11.put("InVerifyWipe", object);
			                     logger.info("Sending.."+vUrl);
			                     // Blocks until execute finishes its retries; a null result means
			                     // no usable reply was read.
			                     String response = execute(vUrl, object11.toString(), "POST");
			                     if(response == null){
			                    	 if(!isConnected()){
			                    		 // Marks the check as deferred so the next reconnect in
			                    		 // checkConnectionStatus calls verify again.
			                    		 wait = 1;
			                    	 }
			                    	 return fConfirm;
			                     }
			                     else{
			                    	 wait = 0;
				                     logger.info("Response "+response);
				                     JSONObject resp = new JSONObject(response);
				                     // Only a "valid" value of 1 allows the wipe; any other number
				                     // refuses, and a missing field or non-JSON body goes to the
				                     // catch and refuses too.
				                     if (1 == resp.getInt("valid"))
				                     {
				                    	 return (true);
				                     }
				                     else
				                     {
				                         logger.info("Invalid wap message, verify failed. not wiping");
				                         return(false);
				                     }            
			                     }
			        	} catch (JSONException e) {
			        	     logger.severe("Error constructing object for verify" +e.getMessage());
			        	     return(false);
			        	    
			        	}
			        	
    			}
    			else {
    				logger.severe("DW:  Token mismatch");
    				return(false);
    			}
    		} //if (recievedWapMessage.getDeviceId().equalsIgnoreCase(m_deviceId))
    			else {
    				logger.severe("DW: Auth failed. device Id mismatch");
    				return(false);
    			}
         }       
    	
    
    
    /**
	 * Called to do the posting to the given URI
	 * @param stringPath
	 * @param jsonRequest
	 * @param type
	 * @return
	 */
	private String execute(String stringPath, String jsonRequest, String type) {
		// Sends one JSON request and returns the response body joined without line breaks, or null
		// when no body was read; failures that may be transient cause a recursive call sharing
		// retryCount.
		StringBuilder responseContents = new StringBuilder();
		BufferedOutputStream outputStream = null;
		BufferedReader reader = null;
		String response = null;
		try {
			
			URL url = new URL(stringPath);

			// Stored in the static field so disconnect can close this request from a connectivity
			// callback.
			connection = (HttpURLConnection) url.openConnection();
			
			
			// 3 minute connect timeout
			connection
					.setConnectTimeout(180000);
			// for outputting the request
			connection.setDoOutput(true);
			// for reading the response
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(type);
			connection.setRequestProperty("Content-Type", "application/json");
			// The length counts the bytes of the body, so it matches what is written below.
			connection.setRequestProperty("Content-Length", Integer
					.toString(jsonRequest.getBytes().length));
			connection.setRequestProperty("Connection", "close");
			connection.connect();

			outputStream = new BufferedOutputStream(connection
					.getOutputStream());

			outputStream.write((jsonRequest.getBytes())); //byte array
			outputStream.flush();

			String oneLine = null;

			logger.info("response code = " + connection.getResponseCode());
			// A 200 reply is read line by line; for example a body of two lines "{" and
			// "\"valid\":1}" becomes "{\"valid\":1}".
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				reader = new BufferedReader(new InputStreamReader(connection
						.getInputStream()));
				while ((oneLine = reader.readLine()) != null) {
					responseContents.append(oneLine);
				}
				response = responseContents.toString();
			}
			else {
				// A response code of -1 means no valid HTTP reply was read; while online the
				// request is sent again. Starting from zero, the counter passes at 1 through 4 and
				// fails at 5, so there are at most five attempts.
				if(connection.getResponseCode() == -1 && isConnected()&& ++retryCount < 5){
					return execute(stringPath, jsonRequest, type);
				}
				reader = new BufferedReader(new InputStreamReader(connection
						.getInputStream()));
				while ((oneLine = reader.readLine()) != null) {
					responseContents.append(oneLine);
				}
				logger.info("error response = " + responseContents.toString());
				// The error body is returned like a normal reply, so callers must tell success
				// apart by its content.
				response = responseContents.toString();
				// Cleared here because the request sequence is over, so the next call starts with
				// a full set of attempts.
				retryCount = 0;
			}
			 try {
	                if (outputStream != null) {
	                	outputStream.close();
	                }
	                if (reader != null) {
	                reader.close();
	                }
	              } 
	             catch (IOException e) {
	            	 logger.severe("Could not close I/O streams:" + e.getMessage());
	             }
	            connection.disconnect();
		} catch (ProtocolException pe) {
			logger.severe(pe.getMessage(), pe);
			
		} catch (SocketTimeoutException se){
			logger.severe(se.getMessage(), se);
			// Timeouts and other I/O failures use the same shared counter and online check as the
			// -1 case above.
			if(isConnected()&& ++retryCount < 5){
				return execute(stringPath, jsonRequest, type);
			}
		}catch (IOException ioe) {
			logger.severe(ioe.getMessage(), ioe);
			if(isConnected()&& ++retryCount < 5){
				return execute(stringPath, jsonRequest, type);
			}
		} catch (Exception ex) {
			
			// Any other exception ends the sequence without a retry, and null is returned.
			logger.severe(ex.getMessage(), ex);
		} 
		
		// Every path that does not recurse clears the counter before returning.
		retryCount = 0;
		return response;

	}
}
