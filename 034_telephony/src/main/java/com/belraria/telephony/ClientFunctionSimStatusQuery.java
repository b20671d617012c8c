package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON response to win-et is:
 * 
 * false:
 * {
 * 	"returnValue": false,
 * 	"errorCode": 103,
 * 	"errorText":"Not supported by this network type"
 * }
 * 
 * true:
 * {
 *   "returnValue": true,
 *   "extended": {
 *   	 "state": "<enum>"  // SIM state must be one of the strings in the SimStatus enum
 *   }
 * }
 */
public class ClientFunctionSimStatusQuery extends AbstractClientFunction 
{
	/**
	 * Reports the SIM state from the SimStatus enum name as "state" under "extended".
	 */
	public static final String cmdName = "simStatusQuery";
	public static final String RSP_STATE = "state";
	
	/* (non-Javadoc)
	 * @see com.belraria.telephony.ILunaBusClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject response;
		JSONObject jsonParams = new JSONObject();

		// Check platform - if it's CDMA, report this
		if (root.isPlatformCDMA())
		{
			response = LbusResponder.getNewStandardResponse(false, 
			                                      103,
			                                      "Not supported by this network type");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		response = LbusResponder.getNewStandardResponse(true, 0, "");
		
		try
		{
			jsonParams.put(RSP_STATE, root.getSimStatus().toString());
			response.put("extended", jsonParams);
		}
		catch (JSONException jex)
		{
			log.logMessage("ClientFunctionSimStatusQuery::execute(): exception " + jex.toString());
			// If building the JSON fails, no response is sent at all, even though a success
			// response was already built.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
