/*
 * Handles dtmfStartLong: reads a single tone character from the "tone" field, checks network
 * readiness, then asks the call-handling layer to start playing that tone continuously until
 * dtmfEndLong stops it. Invalid input is rejected before the network is consulted.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

// com.belraria.telephony service/dtmfStartLong
public class ClientFunctionDtmfStartLong extends AbstractClientFunction 
{
	/**
	 * name of this command. Sending DTMF tones of a long duration.
	 */
	public static final String cmdName = "dtmfStartLong";
	
	/**
	 * name of input parameter, the tone character
	 */
	public static final String ARG_NAME_TONE = "tone";

	public ClientFunctionDtmfStartLong()
	{
		super();
	}

	public ClientFunctionDtmfStartLong(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;

		String tone=null;

		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDtmfStartLong::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optString yields an empty string when "tone" is absent, which the length check below
			// rejects.
			tone=jsonin.optString(ARG_NAME_TONE);
		}
		catch(JSONException jex)
		{
			if (jsonin == null) log.logMessage("ClientFunctionDtmfStartLong::execute(): NULL payload!");
			else                log.logMessage("ClientFunctionDtmfStartLong::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		/*
		 * Start Continuous DTMF tones
		 */
		if(tone==null || tone.length() != 1)
		{
			// A tone of any length other than one, such as "12" or "", ends here with an error
			// code and no reply sent to the caller.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	
		JSONObject response = root.getJSONResponseForNetworkReady();
		if(response != null)				
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;					
		}
		
		LowLevelReturnCode rc=LowLevelTILCallHandling.startContinuousDtmf(tone);
		// Only SUCCESS yields a true response; other codes become error 102, and OK is still
		// returned since a reply went out.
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
