/*
 * Handles the protocolRevisionSet bus request by reading an integer "revision" from the JSON
 * payload, rejecting values outside the allowed set with error 100, and passing the rest to the
 * CDMA programming layer. The low-level return code is mapped to a success, authorization (104) or
 * general (101) reply. A missing payload or JSON failure is logged and returns the error code
 * without any reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to set CDMA protocol revision.
 *
 * This function implements: /palm/telephony/protocolRevisionSet
 */
public class ClientFunctionProtocolRevisionSet extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "protocolRevisionSet";
	/**
	 * Payload key holding the protocol revision as a JSON integer.
	 */
	public final static String ARG_NAME_REVISION = "revision";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionProtocolRevisionSet()                            { super();     }
	public ClientFunctionProtocolRevisionSet(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		// Extract params
		JSONObject jsonin = null;
		int rev = 0;
		try 
		{
			// Extract params
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionProtocolRevisionSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optInt yields 0 for a missing or non-numeric value, which the range check below then
			// rejects.
			rev = jsonin.optInt(ARG_NAME_REVISION);
		}		
		catch (JSONException jex) 
		{
			if (jsonin == null)
				log.logMessage("ClientFunctionProtocolRevisionSet::execute(): NULL payload!");
			else
				log.logMessage("ClientFunctionProtocolRevisionSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString()); 
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Ensure inputs aren't out of range
		if (rev <= 0 || rev > 6 || rev == 2) {
			JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Call TIL		
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.setProtocolRevision(rev);
		JSONObject response;
		// SUCCESS and AUTH_FAILURE get their own replies; every other code becomes error 101.
		switch(rc) {      
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
			case AUTH_FAILURE:
				response = LbusResponder.getNewStandardResponse(false, 104, "Authorization invalid");
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 101, "General error");
				break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
