/*
 * Handles the ratQuery bus request by checking that telephony is initialized, asking the network
 * layer for the current radio access technology, and replying with it. The mode is packed into a
 * small JSON string and sent in the text slot of a standard response. A null result from the
 * network layer becomes error 102.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to query current RAT.
 *
 * This function implements: /palm/telephony/ratQuery
 */
public class ClientFunctionRatQuery extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "ratQuery";
	/**
	 * Key under which the RAT name is placed in the reply text.
	 */
	public final static String RSP_MODE = "mode";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionRatQuery()                            { super();     }
	public ClientFunctionRatQuery(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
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
		LowLevelTILNetwork.RatType rc = LowLevelTILNetwork.getRatType();
		// A null RAT type is the only failure signal here; it sets error 102 and leaves success
		// false.
		if (rc == null) {
			ecode = 102;
			etext = "Carrier network returned failure";
		}
		else {
			success = true;
			try {
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_MODE, rc.toString());
				// On success the text slot carries JSON such as {"mode": <rc.toString()>} rather
				// than an error message, and ecode stays 0.
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionCallWaitingQuery::execute(): exception "+jex.toString());
				// A JSON failure here returns the error code without sending any reply.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		// One reply call serves both outcomes, built from the success flag, code and text set
		// above.
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
