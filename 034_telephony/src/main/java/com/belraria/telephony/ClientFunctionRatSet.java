/*
 * Handles the ratSet bus request by reading a "mode" string, checking that telephony is
 * initialized, converting the mode to a RatType constant and asking the network layer to apply it.
 * An unknown mode gets error 100, and a failed network call gets error 102. A missing payload,
 * JSON failure or empty mode is logged or silently refused with the error code and no reply.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to set radio access technology (RAT).
 *
 * This function implements: /palm/telephony/ratSet
 */
public class ClientFunctionRatSet extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "ratSet";
	/**
	 * Payload key for the RAT name, matched against RatType after lowercasing.
	 */
	public final static String ARG_IN_MODE = "mode";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionRatSet()                            { super();     }
	public ClientFunctionRatSet(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		// Extract params
		JSONObject jsonin = null;
		String mode = null;
		try 
		{
			// Extract params
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionRatSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			mode = jsonin.optString(ARG_IN_MODE);
		}		
		catch (JSONException jex) 
		{
			if (jsonin == null)
				log.logMessage("ClientFunctionRatSet::execute(): NULL payload!");
			else
				log.logMessage("ClientFunctionRatSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString()); 
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// An absent key gives an empty string from optString, so it lands here and returns the
		// error code without a reply to the client.
		if (mode == null || mode.equals(""))
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		
		// Ensure telephony ready
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Convert string to enum
		LowLevelReturnCode rc;
		try {
			// The mode is lowercased before valueOf, so input casing does not matter; an unmatched
			// name throws IllegalArgumentException. The catch also wraps setRatType, so that
			// exception thrown from inside the call is reported as error 100 too.
			rc = LowLevelTILNetwork.setRatType(LowLevelTILNetwork.RatType.valueOf(mode.toLowerCase()));
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionRatSet: bad parameter: "+e);
			
			// Build response
			response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		// Any return code other than SUCCESS is reported as error 102.
		switch(rc) {
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
				break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());		
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
