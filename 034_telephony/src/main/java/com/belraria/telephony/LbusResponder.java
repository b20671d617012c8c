package com.belraria.telephony;

import com.belraria.luna.LSException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * handles most of the "this operation executed successfully/in escrow/something bad happened..." responses.
 */
public class LbusResponder 
{
	private TelephonyServer root = null;
	
	/**
	 * Wraps a string that is already JSON so that JSONObject serialises it without adding quotes.
	 */
	private static class PrefabJSONString implements JSONString
	{
		private String s = null;
		PrefabJSONString(String in)
		{
			this.s = in;
		}
		public String toJSONString() 
		{			
			return s;
		}
	}
	/**
	 * These two objects are shared by every caller, and getStandardResponse(boolean, int, String)
	 * overwrites their fields in place, so a returned reference can change under a caller who
	 * holds it.
	 */
	private static JSONObject standardResponse = null;
	private static JSONObject standardTrueResponse = null;
	
	public LbusResponder(TelephonyServer root)
	{
		this.root = root;
		try
		{
			standardResponse = new JSONObject("{\"returnValue\": true, \"errorCode\": 0, \"errorText\": \"\"}");
			standardTrueResponse = new JSONObject("{\"returnValue\": true}");
		}
		catch (JSONException jex)
		{
			
		}
	}
	
	/**
	 * sends a response back to a caller for a LunaBusMessage.
	 */
	public void sendResponse(LunaBusMessage lbusMsg, String jsonString)
	{
		QNDLogger log = TelephonyServer.getLog();
		if (lbusMsg == null) 
		{
			return ;
		}
		// Internal-only messages have no external caller, so nothing is sent and the sent flag is
		// left unset.
		if (lbusMsg.isInternalOnly())
		{
			return;
		}
		try
		{
			/* send directly back to the caller without Telephony getting a centralized copy of the request */
			lbusMsg.getSvcMsg().respond(jsonString);
		}
		catch (LSException lse)
		{
		}
		// The respond call above has already gone out, so this check only controls the warning and
		// the flag and never stops a second response from being sent.
		if (lbusMsg.isReqStatusResponseSent())
		{
			log.logMessage("[WARNING]: LbusResponder::sendResponse(): a response to this has already been sent (are you sure you don't mean to send a notification instead???)");
			return;
		}
		lbusMsg.setReqStatusResponseSent(true);
	}
	
	//if simple one boolean-arg {true, errorcode, errortext} responses are returned, just reuse this object rather than creating a new one each time
	public static JSONObject getStandardResponse()
	{
		return standardResponse;
	}
	public static JSONObject getStandardTrueResponse()
	{
		return standardTrueResponse;
	}
	
	public static JSONObject getNewStandardResponse(boolean rval, int ecode)
	{
		return getNewStandardResponse(rval, ecode, "");
	}
	public static JSONObject getNewStandardResponse(boolean rval, int ecode, JSONObject payload)
	{
		JSONObject ret = new JSONObject();
		try
		{
			ret.put("returnValue",rval);
			ret.put("errorCode",ecode);
			// On failure the payload is written under "errorText", alongside the numeric code put
			// just above it.
			ret.put(rval ? "extended": "errorText",payload);
		}
		catch (JSONException e) 
		{
			TelephonyServer.getLog().logMessage("bad JSON!");
		}
		return ret;
	}
	public static JSONObject getNewStandardResponse(boolean rval, int ecode, String etext)
	{
		JSONObject ret = null;
		
		try
		{
			// This placeholder is what the method returns if the built string below fails to
			// parse.
			ret = new JSONObject("{\"returnValue\": false, \"errorCode\": 99999999, \"errorText\": \"bad JSON\"}");
		}
		catch (JSONException e) 
		{
			TelephonyServer.getLog().logMessage("bad JSON!");
		}
		
		String out = "{\"returnValue\": "+rval+", \"errorCode\": "+ecode;
		
		if ( !rval )
		{
			// On failure etext is quoted, so any text is accepted; a null etext becomes the string
			// "null".
			out += ", \"errorText\": "+JSONObject.quote(String.valueOf(etext))+"}";
		}
		else
		{
			if ( etext == null || etext.equals("") )
			{
				out += "}";
			}
			else
			{
				// The text is spliced in as raw JSON, so a successful call needs etext to be a
				// valid JSON value, e.g. "{\"a\":1}"; plain text fails to parse and the
				// placeholder is returned.
				out += ", \"extended\": "+etext+"}";
			}
		}
		
		try 
		{
			ret = new JSONObject(out);
		}
		catch (JSONException e) 
		{
			TelephonyServer.getLog().logMessage("bad JSON: "+e);
		}
		return ret;
	}
	
	public static JSONObject getNewStandardResponse(boolean rval, int ecode, String etext, boolean subscribed)
	{
		JSONObject ret = null;
		
		try
		{
			ret = new JSONObject("{\"returnValue\": false, \"errorCode\": 99999999, \"errorText\": \"bad JSON\", \"subscribed\": false}");
		}
		catch (JSONException e) 
		{
			TelephonyServer.getLog().logMessage("bad JSON!");
		}
		
		String out = "{\"returnValue\": "+rval+", \"errorCode\": "+ecode + ", \"subscribed\": "+subscribed;
		
		if ( !rval )
		{
			out += ", \"errorText\": "+JSONObject.quote(String.valueOf(etext))+"}";
		}
		else
		{
			if ( etext == null || etext.equals("") )
			{
				out += "}";
			}
			else
			{
				out += ", \"extended\": "+etext+"}";
			}
		}
		
		try 
		{
			ret = new JSONObject(out);
		}
		catch (JSONException e) 
		{
			TelephonyServer.getLog().logMessage("bad JSON: "+e);
		}
		return ret;
	}
	
	/**
	 * This method returns dynamically generated JSON message strings based on input parameters. 
	 * @param rval		boolean return value for returnValue field
	 * @param ecode		int corresponding to a Telephony Error Code for errorCode field 
	 * @param etext		String for error text for errorText field (or payload for returnValue=true requests) 
	 * @return			A string containing the JSON string message with the fields accordingly populated.
	 */
	public static String getNewStandardResponseAsString(boolean rval, int ecode, String etext)
	{
		try
		{
			JSONObject nsr = new JSONObject("{\"returnValue\": true, \"errorCode\": 0 , \"errorText\": \"\"}");
			
			if (etext == null) 
			{
				nsr.put("errorText", "");
			}
			else if (rval)
			{
				// On success the text is wrapped so that toString emits it verbatim as raw JSON
				// rather than as a quoted string.
				nsr.put("errorText", new PrefabJSONString(etext));
			}
			else
			{
				nsr.put("errorText", etext);
			}
			
			nsr.put("errorCode", ecode);
			nsr.put("returnValue",rval);
			
			return nsr.toString();
		}
		catch (JSONException jex)
		{
			return "{}";
		}
	}
	public static String getNewStandardResponseAsString(boolean rval, int ecode, String etext, boolean subscribed)
	{
		try
		{
			JSONObject nsr = new JSONObject("{\"returnValue\": true, \"errorCode\": 0 , \"errorText\": \"\"}");
			
			if (etext == null) 
			{
				nsr.put("errorText", "");
			}
			else if (rval)
			{
				nsr.put("errorText", new PrefabJSONString(etext));
			}
			else
			{
				nsr.put("errorText", etext);
			}
			
			nsr.put("errorCode", ecode);
			nsr.put("returnValue",rval);
			nsr.put("subscribed",subscribed);
			
			return nsr.toString();
		}
		catch (JSONException jex)
		{
			return "{}";
		}
	}
	/**
	 * This mutates and returns the shared static object, so concurrent or retained use sees the
	 * last writer's values.
	 */
	public static JSONObject getStandardResponse(boolean rval, int ecode, String etext)
	{
		try
		{
			if (etext == null) 
			{
				standardResponse.put("errorText", "");
			}
			else
			{
				standardResponse.put("errorText", etext);
			}
			standardResponse.put("errorCode", ecode);
			standardResponse.put("returnValue",rval);
		}
		catch (JSONException jex)
		{
			return null;
		}
		return standardResponse;
	}
	public static String getStandardResponseAsString(boolean rval, int ecode, String etext)
	{
		try
		{
			if (etext == null) 
			{
				standardResponse.put("errorText", "");
			}
			else
			{
				standardResponse.put("errorText", etext);
			}
			standardResponse.put("errorCode", ecode);
			standardResponse.put("returnValue",rval);
		}
		catch (JSONException jex)
		{
			return "{}";
		}
		return standardResponse.toString();
	}
	public static String getStandardTrueResponseAsString()
	{
		return standardTrueResponse.toString();
	}
}
