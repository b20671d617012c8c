/*
 * Answers signalStrengthQuery from the last signal strength value the server holds, placed under
 * extended.value in a standard success response, without querying the radio.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionSignalStrengthQuery extends AbstractClientFunction
{
	public static final String cmdName = "signalStrengthQuery";
	
	public ClientFunctionSignalStrengthQuery() {}
	
	public ClientFunctionSignalStrengthQuery(TelephonyServer root) 
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		JSONObject responseObject = LbusResponder.getNewStandardResponse(true, 0, "");

		
		// Add extended info
		try
		{
			JSONObject inner = new JSONObject();
			inner.put("value", root.getLastSignalStrengthValue());
			responseObject.put("extended", inner);
		}
		catch (JSONException jex)
		{
		}
		
		// A JSONException while adding extended is ignored, so the reply still goes out, just
		// without the extended object.
		root.getLbusResponder().sendResponse(lbusMsg, responseObject.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
