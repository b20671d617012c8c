/*
 * Handles mute by reading the enable flag, checking the radio through the server, then asking the
 * TIL audio layer to mute and replying with its outcome. The payload is validated before the radio
 * check, so a bad payload gets no reply even when the radio check would have produced one.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionMute extends AbstractClientFunction
{
	public static final String cmdName = "mute";
	
	/* Argument(s) */
	public static final String ARG_IN_ENABLE = "enable";

	
	public ClientFunctionMute()
	{
		/* default constructor */
	}
	
	public ClientFunctionMute(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		LowLevelReturnCode rc;
		boolean enable = false;
		JSONObject jsonin = null;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionMute::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionMute::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionMute::execute(): exception " + jex.toString() + ", json string = "
						+ jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// This is reached only with a parsed payload; a non-null result is a ready-made reply that
		// ends the call.
		JSONObject response = root.getJSONResponseForRadioOn();
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	
		rc = LowLevelTILAudio.mute(enable);
	
		/* update internal muting state */
		root.setMuting(enable);
		
		// root.setMuting ran before this switch, so the stored muting state follows the request
		// even when the TIL call fails and the reply reports code 102.
		switch (rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 102,
						"Carrier network returned failure");
				break;
		}
	
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
