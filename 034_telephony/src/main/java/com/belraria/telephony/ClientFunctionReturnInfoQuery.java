/*
 * Handles the returnInfoQuery bus request by checking that telephony is initialized, fetching
 * return information from the CDMA programming layer, and replying with it. The fetched values are
 * turned into JSON text and sent in the text slot of a standard response, and any non-SUCCESS
 * status becomes error 102.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * Client function to request return information from the radio.
 *
 * This function implements: /palm/telephony/returnInfoQuery
 */
public class ClientFunctionReturnInfoQuery extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "returnInfoQuery";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionReturnInfoQuery()                            { super();     }
	public ClientFunctionReturnInfoQuery(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		// Initialize defaults
		boolean success = false;
		int ecode = 0;
		String etext = "";
		
		// Ensure telephony ready
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Call TIL
		LowLevelTILCDMAProgramming.ReturnInfo rc = LowLevelTILCDMAProgramming.getReturnInfo();		
		// Only a SUCCESS status sets success; every other status falls through to error 102 below.
		switch(rc.status) {
			case SUCCESS:
				success = true;
				break;
			default:
				break;
		}
		if (!success) {
			ecode = 102;
			etext = "Carrier network returned failure";
		}
		else
		{
			try {
				// The values from the low-level result are wrapped in a JSONObject, and its text
				// goes in the reply's text slot while ecode stays 0.
				JSONObject jsonParams = new JSONObject(rc.values);
				etext = jsonParams.toString();
			} catch (Exception jex) {
				// Any exception while building that JSON returns the error code without sending a
				// reply, so the client gets no answer in that case.
				log.logMessage("ClientFunctionReturnInfoQuery::execute(): exception " + jex.toString());	
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;			
			}
		}
		
		// Send response
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
