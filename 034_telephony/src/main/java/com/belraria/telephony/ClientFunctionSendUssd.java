/*
 * Handles sendUssd by passing the payload's code string to the GSM services layer after the
 * network-ready check. It maps the result to a reply: success, error 108 when the operation is FDN
 * restricted, or error 102 for any other failure. A missing payload returns an error without
 * replying.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionSendUssd extends AbstractClientFunction
{
	
	public static final String cmdName = "sendUssd";
	public static final String ARG_NAME_CODE = "code";
		
	public ClientFunctionSendUssd()
	{		
	}
	
	public ClientFunctionSendUssd(TelephonyServer root)
	{
		super(root);
	}
	
	/* (non-Javadoc)
	 * @see com.belraria.telephony.ILunaBusClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String ussdCode = null;
		
		// Retrieve payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSendUssd::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			ussdCode = jsonin.optString(ARG_NAME_CODE);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSendUssd::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionSendUssd::execute(): exception " + jex.toString() +
				               ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Only null is rejected here, so an empty code string goes on to the readiness check and
		// the network layer.
		if (ussdCode == null)
		{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = root.getJSONResponseForNetworkReady();
		
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc = LowLevelTILGSMServices.sendUssd(ussdCode);
		
		// FDNRESTRICTED is reported as 108, separate from the generic 102 that every other
		// non-success code gets. All three outcomes send a reply and return OK.
		switch (rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
				
			case FDNRESTRICTED:
				response = LbusResponder.getNewStandardResponse(false,
				     108, "FDN restricted. Operation not permitted.");
				break;
					
			default:
				response = LbusResponder.getNewStandardResponse(false,
				                                                102, 
				                                                "Carrier network returned failure");
		}

		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
}
