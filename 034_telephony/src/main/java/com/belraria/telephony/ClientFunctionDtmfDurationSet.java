/*
 * Handles dtmfDurationSet: reads the "dtmflong" flag from the payload, checks that the network is
 * ready, then asks the call-handling layer to switch DTMF tones between normal and long duration
 * and reports the outcome. Payload parsing happens before the readiness check, so a missing
 * payload gets no reply even when the network is down.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

// com.belraria.telephony/dtmfDurationSet
public class ClientFunctionDtmfDurationSet extends AbstractClientFunction 
{
	/**
	 * name of this command. Define how long DTMF tones will be played.
	 */
	public static final String cmdName = "dtmfDurationSet";
	
	/**
	 * name of input parameter, the tone duration. 
	 */
	public static final String ARG_NAME_LONG = "dtmflong";

	
	public ClientFunctionDtmfDurationSet()
	{
		super();
	}

	public ClientFunctionDtmfDurationSet(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;

		boolean longTone=false;

		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDtmfDurationSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optBoolean gives false when "dtmflong" is absent or not a boolean, so such a request
			// selects normal-length tones.
			longTone=jsonin.optBoolean(ARG_NAME_LONG);
		}
		catch(JSONException jex)
		{
			if (jsonin == null) log.logMessage("ClientFunctionDtmfDurationSet::execute(): NULL payload!");
			else                log.logMessage("ClientFunctionDtmfDurationSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		JSONObject response = root.getJSONResponseForNetworkReady();
		if(response != null)				
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;					
		}

		LowLevelReturnCode rc=LowLevelTILCallHandling.setDtmfDurationLong(longTone);
		// Only SUCCESS counts as success; every other code becomes error 102.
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
		// OK is returned for both outcomes because a reply has been sent either way.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
