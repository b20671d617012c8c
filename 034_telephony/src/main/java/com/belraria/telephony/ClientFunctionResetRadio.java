/*
 * Handles the resetRadio bus request by refusing while the server's init state is LSOFFLINE or
 * TIL_OFF, and otherwise asking the runtime-management layer for a cold reset of the radio. The
 * integer result of that call picks a success or general-error reply.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * Client function to reset the radio.
 *
 * This function implements: /palm/telephony/resetRadio
 */
public class ClientFunctionResetRadio extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "resetRadio";

	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionResetRadio()                            { super();     }
	public ClientFunctionResetRadio(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{				
		JSONObject Response = null;
		
		// Only these two init states block the reset; any other state goes through, unlike the
		// handlers that use getJSONResponseForTelephonyInitialized.
		if (root.getInitState() == TelephonyServer.InitState.LSOFFLINE || root.getInitState() == TelephonyServer.InitState.TIL_OFF) {
			// The not-ready reply uses error code -1.
			Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		}
	
		if (Response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );			
		
			return (TelephonyServer.HANDLE_METHOD_RETURN_ERROR);
		}
		
		// Here 0 from coldResetRadio means failure (error 101) and any other value means success.
		// rc is then reused to hold the handler's own return code.
		int rc = LowLevelTILRuntimeManagement.coldResetRadio();
		if(rc == 0) {
			Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		else {
			Response = LbusResponder.getStandardTrueResponse();
			rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );		
		
		return (rc);
	}
}
// EOF
