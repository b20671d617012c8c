/*
 * Handles the dataExtFieldsSet command. It flattens the caller's JSON object into
 * "key=value;key=value" text, passes it to setDataExtFields, and maps the low-level return code to
 * a standard response. A JSON failure while flattening ends the request before any low-level call.
 * An empty object also ends the request: the method returns an error and sends no response.
 */
package com.belraria.telephony;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDataExtFieldsSet extends AbstractClientFunction
{
	public static final String cmdName = "dataExtFieldsSet";
	public ClientFunctionDataExtFieldsSet()
	{
		super();
	}

	public ClientFunctionDataExtFieldsSet(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		int rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String payload = "";
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if(jsonin == null) 
			{
				log.logMessage("ClientFunctionDataExtFieldsSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			//convert to compatible format
			Iterator<String> keys = jsonin.keys();
			
			while(keys.hasNext())
			{
				String key = keys.next();				
				// For {"a":"1","b":"2"} this builds "a=1;b=2;", in the order jsonin.keys() gives.
				// A getString failure raises JSONException and aborts the whole request below.
				payload += key + "=" + jsonin.getString(key) + ";";				
			}		
			
			// This drops the trailing ";", so "a=1;b=2;" becomes "a=1;b=2".
			int payloadEnd = payload.length() - 1;
			
			// An empty payload would give -1; clamping it to 0 keeps substring(0, 0) from throwing
			// and leaves "".
			if(payloadEnd < 0)
			{
				payloadEnd = 0;
			}
			
			payload = payload.substring(0, payloadEnd);
		}
		catch (JSONException jex)
		{
			if(jsonin == null)
			{
				log.logMessage("ClientFunctionDataExtFieldsSet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionDataExtFieldsSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		
		// payload can't be null here, so only the empty case from an empty JSON object reaches the
		// else branch.
		if(payload != null && !payload.equals(""))
		{
			LowLevelReturnCode rc1 = LowLevelTILCDMAProgramming.setDataExtFields(payload);
			JSONObject response;
			// Codes sent back: SUCCESS 0, BADPARAM 100, BADCHECKSUM 2, AUTH_FAILURE 104, and any
			// other value 101.
			switch(rc1)
			{
				case SUCCESS:
					// Only the success case uses getStandardResponse; every failure uses
					// getNewStandardResponse.
					response = LbusResponder.getStandardResponse(true, 0, "");
					break;
					
				case BADPARAM:
					response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
					break;
					
				case BADCHECKSUM:
					response = LbusResponder.getNewStandardResponse(false, 2, "Akey and checksum are not correct");	
					break;
					
				case AUTH_FAILURE:
					response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");	
					break;
	
				default:	
					response = LbusResponder.getNewStandardResponse(false, 101, "General error");	
					break;
			}
			
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		}	
		else
		{
			// No response is sent for an empty payload; only the error code is returned.
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		return rc;
	}

}
