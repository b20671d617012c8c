/*
 * Handles the dataExtFieldsQuery command. It reads the extended data fields from
 * LowLevelTILCDMAProgramming, turns the returned "key=value;key=value" text into a JSON object,
 * and sends that JSON text back as the standard response text. If the low-level call throws
 * IllegalArgumentException, the reply carries error 100; any status other than SUCCESS gives error
 * 102 with no fields. While pairs are parsed, a dirty CDMA NVRAM flag on root makes the partly
 * built JSON go to sendCdmaDataSettings.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDataExtFieldsQuery extends AbstractClientFunction
{
	public static final String cmdName = "dataExtFieldsQuery";
	
	public ClientFunctionDataExtFieldsQuery() 
	{
		super();
	}

	public ClientFunctionDataExtFieldsQuery(TelephonyServer root) 
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		// rc stays OK even when the status is not SUCCESS; that failure shows only in the response
		// body.
		int rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		QNDLogger log = TelephonyServer.getLog();
		boolean success = false;
		int ecode = 0;
		String etext = "";

		//
		// make the request
		//
		LowLevelTILCDMAProgramming.DataFields rsp;
		try 
		{
			rsp = LowLevelTILCDMAProgramming.getDataExtFields();
		}catch(IllegalArgumentException e) 
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, ClientFunctionDataExtFieldsQuery.class.getSimpleName() + ": bad parameter: " + e);
			JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		//
		// handle the return code
		//
		switch(rsp.status) 
		{
		case SUCCESS:
			success = true;		
			break;
		default:
			ecode = 102;
			etext = "Carrier network returned failure";
			break;
		}
		
		//
		// prepare the response
		//
		if(success)
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				
				// Pairs are separated by ";", so "a=1;b=2" yields "a=1" and "b=2".
				String [] dataFields = rsp.payload.split(";");
				
				for(String pair : dataFields)
				{					
					// For "a=1=2" only the first two parts count, so the value is "1". A pair "a="
					// yields ["a"], because split drops trailing empty strings, and is stored as
					// "". Only pairs made of "=" signs alone yield an empty array.
					String [] keyvalue = pair.split("=");
					
					if(keyvalue.length >= 2)
					{
						jsonParams.put(keyvalue[0], keyvalue[1]);
					}
					else if(keyvalue.length == 1)
					{
						jsonParams.put(keyvalue[0], "");
					}
					else
					{
						log.logMessage("ClientFunctionDataFieldsQuery::execute(): invalid data: " + pair);
					}
					
					// This check runs inside the loop, so while the flag is set,
					// sendCdmaDataSettings is called after each pair with the fields gathered so
					// far.
					if(root.isCdmaNvramDirty())
					{
						root.sendCdmaDataSettings(jsonParams);
					}					
				}

				// On success the serialized field object travels in the response's text slot.
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionDataExtFieldsQuery::execute(): exception " + jex.toString());
				// This path returns an error without sending any response.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}

		}

		JSONObject response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return rc;
	}

}
