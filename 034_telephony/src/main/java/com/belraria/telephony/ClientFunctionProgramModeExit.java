/*
 * Handles the programModeExit bus request by calling the CDMA programming layer's exitProgramMode
 * with no arguments and no readiness or radio check, then replying with success or error 101.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * Client function to exit programming mode.
 *
 * This function implements: /palm/telephony/programModeExit
 */
public class ClientFunctionProgramModeExit extends AbstractClientFunction
{
	// Members ------------------------------------------------------------------------------------
	public final static String cmdName = "programModeExit";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionProgramModeExit()                            { super();     }
	public ClientFunctionProgramModeExit(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		
		// Call TIL
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.exitProgramMode();
		JSONObject response;
		// Any return code other than SUCCESS, including an authorization failure, becomes error
		// 101.
		switch(rc) {      
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 101, "General error");
				break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		// Returns OK whenever a reply went out, whatever the low-level result was.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
