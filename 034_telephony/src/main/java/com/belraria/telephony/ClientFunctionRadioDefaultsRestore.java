/*
 * Handles the radioDefaultsRestore bus request by reading an "msl" string and a reset "mode" from
 * the JSON payload and validating both. It then checks that telephony is initialized and calls
 * restoreRadioDefaults with the parsed mode and the msl. Validation failures reply with error 100,
 * not-ready gets the server's prepared reply, and the low-level result maps to success, 104 or
 * 101. A missing payload or JSON failure is logged and returns the error code without any reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to restore radio defaults.
 *
 * This function implements: /palm/telephony/radioDefaultsRestore
 */
public class ClientFunctionRadioDefaultsRestore extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "radioDefaultsRestore";
	/**
	 * Payload key naming the reset mode; it must match a RadioResetMode constant name.
	 */
	public final static String ARG_NAME_MODE = "mode";
	/**
	 * Payload key for the six-character code passed to restoreRadioDefaults.
	 */
	public final static String ARG_NAME_MSL = "msl";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionRadioDefaultsRestore()                            { super();     }
	public ClientFunctionRadioDefaultsRestore(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		JSONObject jsonin = null;
		String msl = null, mode = null;
		try 
		{
			// Extract params
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionRadioDefaultsRestore::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}			
			
			// optString gives empty strings for absent keys, so missing fields fail the length
			// check or the enum lookup below rather than the null check.
			msl = jsonin.optString(ARG_NAME_MSL);
			mode = jsonin.optString(ARG_NAME_MODE);
		}		
		catch (JSONException jex) 
		{
			if (jsonin == null)
				log.logMessage("ClientFunctionRadioDefaultsRestore::execute(): NULL payload!");
			else
				log.logMessage("ClientFunctionRadioDefaultsRestore::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString()); 
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if (msl == null || mode == null)
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		// The msl length is checked first, so a request with both a bad msl and a bad mode reports
		// only once, with error 100.
		if (msl.length() != 6) {
			JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelTILCDMAProgramming.RadioResetMode resetMode = null;
		try {
			// valueOf needs the exact, case-sensitive constant name; anything else, including an
			// empty mode, throws and gets error 100 with the bad value logged.
			resetMode = LowLevelTILCDMAProgramming.RadioResetMode.valueOf(mode);
		} catch (IllegalArgumentException e) {			
			log.logMessage("ClientFunctionRadioDefaultsRestore::execute(): bad mode " + mode);
			JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
				
		// Ensure telephony ready
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Call TIL
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.restoreRadioDefaults(resetMode, msl);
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
