/*
 * Handles dtmfEndLong by stopping the continuous DTMF tone started through dtmfStartLong; it reads
 * no payload and only checks network readiness before the stop call.
 */
package com.belraria.telephony;

import org.json.JSONObject;

// com.belraria.telephony service/dtmfEndLong
public class ClientFunctionDtmfEndLong extends AbstractClientFunction {

	public static final String cmdName = "dtmfEndLong";
	
	public ClientFunctionDtmfEndLong()
	{
		super();
	}

	public ClientFunctionDtmfEndLong(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		/*
		 *  Stop Continuous DTMF tones
		 */
		JSONObject response=root.getJSONResponseForNetworkReady();
		// A non-null object is the server's ready-check error, sent as the reply.
		if(response != null)				
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;					
		}
		
		LowLevelReturnCode rc=LowLevelTILCallHandling.stopContinuousDtmf();
		// SUCCESS gives a true response and any other code error 102; either way a reply is sent
		// and OK is returned.
		switch(rc)
		{
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true,0,"");
			break;
		default:
			response= LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			break;
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
