/*
 * Handles sendDtmf by taking the toneSequence string from the payload and handing it to the
 * call-handling layer, then replying with success or error 102. The network-ready check runs after
 * the payload is validated. When that check yields a response, the reply is sent and no tones go
 * out. A missing payload or an empty sequence returns an error without any reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionSendDtmf extends AbstractClientFunction
{
	
	public static final String cmdName = "sendDtmf";
	public static final String ARG_NAME_TONES = "toneSequence";
	
	public ClientFunctionSendDtmf()
	{		
	}
	
	public ClientFunctionSendDtmf(TelephonyServer root)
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
		String toneSequence = null;
		
		// Retrieve payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSendDtmf::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// optString gives an empty string when toneSequence is absent, so the check below
			// catches a missing key as well as an explicit empty value.
			toneSequence = jsonin.optString(ARG_NAME_TONES);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSendDtmf::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionSendDtmf::execute(): exception " + jex.toString() +
				               ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if (toneSequence == null || toneSequence.equals(""))
		{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		JSONObject response = root.getJSONResponseForNetworkReady();
		
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc = LowLevelTILCallHandling.sendDtmf(toneSequence);
		
		// Any return code other than SUCCESS maps to error 102; the handler still returns OK
		// because a reply was sent.
		switch (rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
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
