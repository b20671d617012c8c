/*
 * Keeps per-application location permission state in static tables: a whitelist and a blacklist of
 * app ids, each stamped with the time of the user's decision, plus at most one pending service
 * message per app awaiting that decision. requestUserPermission posts a prompt through the
 * location service and parks the caller's message. The accept or reject method records the answer
 * and hands the parked message back for the caller to answer. setServiceInstance must run first,
 * or requests are answered with error code 3.
 */
package com.belraria.location;

import com.belraria.luna.LSException;
import com.belraria.luna.message.SimpleMessage;
import com.belraria.luna.service.ServiceMessage;
import com.belraria.oasis.activerecord.ActiveRecordException;
import com.belraria.oasis.util.DebugLogger;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

public class LocationServicePolicyManager 
{		
	private static final DebugLogger   logger = new DebugLogger(LocationServicePolicyManager.class);

	private static LocationService locationService = null;
	private static Hashtable<String, Long> appIdWhiteList = new Hashtable<String, Long>();
	private static Hashtable<String, Long> appIdBlackList = new Hashtable<String,Long>();
	private static Hashtable<String,ServiceMessage> pendingMessageList = new Hashtable<String,ServiceMessage>();
	/**
	 * A decision lasts 60 minutes, and because the expiry test uses a strict comparison, it still
	 * counts as valid at exactly 60 minutes.
	 */
	private static final long sessionValidityPeriod = 60*60*1000L; // 60 minutes.
	
	/**
	 * Prompt payload, serialized as a JSON object holding only appId.
	 */
	public static class UserPermissionRequest implements JSONString 
	{
		public String appId = null;
		
		UserPermissionRequest(String appId) 
		{
			this.appId = appId;
		}
		
		public String toJSONString() 
		{
			JSONObject json = new JSONObject();
			try 
			{
				json.put("appId", appId);
			}
			catch (JSONException e) 
			{
				logger.warning("", e);
			}
			return json.toString();
		}
	}
	
	public static void setServiceInstance(LocationService service) 
	{
		locationService = service;
	}
	
	/**
	 * Whitelist entries slide: each successful check restamps the app, so an app approved at
	 * minute 0 and checked at minute 59 stays valid until minute 119. Expired entries are deleted
	 * during the lookup.
	 */
	public static boolean isAppWhiteListed(String appId) 
	{
		Long appSessionTimestamp = appIdWhiteList.get(appId);

		if (appSessionTimestamp == null) 
		{
			return false;
		}
		else if ((appSessionTimestamp + sessionValidityPeriod) < System.currentTimeMillis()) 
		{
			// Session has expired.  
			appIdWhiteList.remove(appId);
			return false;
		}
		
		// Session is still valid
		appIdWhiteList.put(appId, System.currentTimeMillis()); // refresh timestamp
		
		return true;		
	}
	
	/**
	 * Unlike the whitelist, a rejection is never restamped, so it lapses 60 minutes after the
	 * user's answer however often the app asks.
	 */
	public static boolean isAppBlackListed(String appId) 
	{
		Long appSessionTimestamp = appIdBlackList.get(appId);

		if (appSessionTimestamp == null)
		{
			return false;
		}
		else if ((appSessionTimestamp + sessionValidityPeriod) < System.currentTimeMillis())
		{
			// Session has expired.  
			appIdBlackList.remove(appId);
			return false;
		}
			
		return true;		
	}
	
	/**
	 * Returns null when no message was parked for the app; the whitelist stamp is set either way.
	 */
	public static ServiceMessage acceptLocationRequestAndRetrievePendingMessage(String appId) 
	{
		appIdWhiteList.put(appId, System.currentTimeMillis());
		
		ServiceMessage pendingMessage = pendingMessageList.get(appId);
		
		if (pendingMessage != null) 
			pendingMessageList.remove(appId);
		
		return pendingMessage;
	}
	
	public static ServiceMessage rejectLocationRequestAndRetrievePendingMessage(String appId) 
	{
		appIdBlackList.put(appId, System.currentTimeMillis());
		
		ServiceMessage pendingMessage = pendingMessageList.get(appId);
		
		if (pendingMessage != null) 
			pendingMessageList.remove(appId);
				
		return pendingMessage;		
	}
	
	public static  void requestUserPermission(String appId, ServiceMessage msg) throws ActiveRecordException, LSException, JSONException
	{
		logger.info("requestUserPermission " + appId);		
		// Only one message per app can be parked, so a second request made during the prompt is
		// answered with ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE instead of replacing the first.
		if (pendingMessageList.get(appId) != null) 
		{
			// App has previously made location requests that are still pending.  Reject this request.
			msg.respond("{\"errorCode\":"+LocationService.ERROR_APP_ALREADY_HAS_A_PENDING_MESSAGE+"}");
			logger.info("Rejecting request from " + appId + " since this app has previously made location requests that are still pending user permission.");
			return;
		}		

		UserPermissionRequest requestObject = new UserPermissionRequest(appId);

		if (locationService != null) 
		{
			SimpleMessage<UserPermissionRequest> request = new SimpleMessage<UserPermissionRequest>();
			request.setMethod("requestUserPermission");
			request.setCategory("/");
			request.setPayload(requestObject);
			locationService.postMessage(request);
			logger.info("add to pendingMessageList ");
			// The caller's message is not answered here; it waits until the accept or reject
			// method hands it back.
			pendingMessageList.put(appId, msg);
		}
		else 
		{
			logger.warning("locationService was null in requestUserPermission");
			msg.respond("{\"errorCode\":3}");
		}
	}

}
