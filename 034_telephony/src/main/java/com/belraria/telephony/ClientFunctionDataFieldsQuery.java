/*
 * Handles the dataFieldsQuery command. It reads the basic data fields from
 * LowLevelTILCDMAProgramming and parses the space-separated "key:value" text into a JSON object,
 * which is returned as the response text. An IllegalArgumentException from the low-level call
 * sends error 100; a status other than SUCCESS sends error 102 with no fields. Unlike the extended
 * query, it does no NVRAM handling.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDataFieldsQuery extends AbstractClientFunction
{
	public static final String cmdName = "dataFieldsQuery";
	
	public ClientFunctionDataFieldsQuery() 
	{
		super();
	}

	public ClientFunctionDataFieldsQuery(TelephonyServer root) 
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		// rc stays OK on the carrier-failure path; only the response body reports that error.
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
			rsp = LowLevelTILCDMAProgramming.getDataFields();
		}
		catch(IllegalArgumentException e) 
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, ClientFunctionDataFieldsQuery.class.getSimpleName() + ": bad parameter: " + e);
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
				
				// Splitting on single spaces means "a:1  b:2" (two spaces) also yields an empty
				// pair. "".split(":") gives [""], so that pair is stored as key "" with value "".
				String [] dataFields = rsp.payload.split(" ");
				
				for(String pair : dataFields)
				{					
					// For "a:1:2" only the first two parts count, so the value is "1". A pair "a:"
					// yields ["a"] and is stored with "".
					String [] keyvalue = pair.split(":");
					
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
					
				}
								
				// On success the serialized fields travel as the standard response's text.
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionDataFieldsQuery::execute(): exception " + jex.toString());
				// This path returns an error without sending any response.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}

		}

		JSONObject response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return rc;
	}

}
