/*
 * Handles the dataFieldsSet command. It converts the caller's JSON object into space-separated
 * "key:value" text for setDataFields and maps the low-level return code to a standard response. It
 * uses the same result codes as the extended set command. An empty or unreadable payload returns
 * an error without calling the low-level layer.
 */
package com.belraria.telephony;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDataFieldsSet extends AbstractClientFunction
{
	public static final String cmdName = "dataFieldsSet";
	public ClientFunctionDataFieldsSet()
	{
		super();
	}

	public ClientFunctionDataFieldsSet(TelephonyServer root)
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
				log.logMessage("ClientFunctionDataFieldsSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			//convert to compatible format
			Iterator<String> keys = jsonin.keys();
			while(keys.hasNext())
			{
				String key = keys.next();				
				// For {"a":"1","b":"2"} this builds "a:1 b:2 ", in keys() order. A getString
				// failure aborts the request through the catch below.
				payload += key + ":" + jsonin.getString(key) + " ";				
			}			
			// trim removes the trailing separator. It also strips any whitespace at the start of
			// the first key or the end of the last value.
			payload = payload.trim();
		}
		catch (JSONException jex)
		{
			if(jsonin == null)
			{
				log.logMessage("ClientFunctionDataFieldsSet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionDataFieldsSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// payload is never null here. It is empty only when the object had no keys, and that case
		// gets no response.
		if(payload != null && !payload.equals(""))
		{
			LowLevelReturnCode rc1 = LowLevelTILCDMAProgramming.setDataFields(payload);
			JSONObject response;
			// Codes sent back: SUCCESS 0, BADPARAM 100, BADCHECKSUM 2, AUTH_FAILURE 104, and any
			// other value 101.
			switch(rc1)
			{
				case SUCCESS:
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
			// An empty payload returns an error with no response sent.
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		return rc;
	}

}
