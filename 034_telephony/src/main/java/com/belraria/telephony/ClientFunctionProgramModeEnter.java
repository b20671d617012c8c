/*
 * Handles the programModeEnter bus request by reading an "msl" string from the JSON payload,
 * requiring it to be exactly six characters, checking that the radio is on, and then asking the
 * CDMA programming layer to enter programming mode. Every reply goes back through the server's
 * responder. A missing payload or a JSON failure is only logged and returns the error code, with
 * no reply sent.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to enter programming mode.
 *
 * This function implements: /palm/telephony/programModeEnter
 */
public class ClientFunctionProgramModeEnter extends AbstractClientFunction
{
	// Members ------------------------------------------------------------------------------------
	public final static String cmdName = "programModeEnter";
	/**
	 * Payload key for the code that is passed unchanged to enterProgramMode; it must be six
	 * characters long.
	 */
	public final static String ARG_NAME_MSL = "msl";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionProgramModeEnter()                            { super();     }
	public ClientFunctionProgramModeEnter(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		JSONObject jsonin = null;
		String msl = null;
		try 
		{
			// Extract params
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionProgramModeEnter::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// optString yields an empty string when the key is absent, so a request without msl is
			// turned away by the length check below with error 100.
			msl = jsonin.optString(ARG_NAME_MSL);
		}		
		catch (JSONException jex) 
		{
			if (jsonin == null)
				log.logMessage("ClientFunctionProgramModeEnter::execute(): NULL payload!");
			else
				log.logMessage("ClientFunctionProgramModeEnter::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString()); 
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		if (msl == null)
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		// Only the length is checked, not the characters: "12345" (5 chars) gets error 100, while
		// any 6-character string goes on to the radio check.
		if (msl.length() != 6) {
			JSONObject response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Check radio state
		JSONObject response = root.getJSONResponseForRadioOn();
		if(response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Call TIL
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.enterProgramMode(msl);
		// Only SUCCESS and AUTH_FAILURE get their own replies; every other return code is reported
		// as error 101.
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
		
		// OK here means a reply was sent, even when the low-level call failed; that failure is
		// carried in the reply body instead.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
