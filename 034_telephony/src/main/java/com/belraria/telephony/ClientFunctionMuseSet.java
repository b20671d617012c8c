/*
 * Handles museSet by reading the enable flag from the payload, passing it to the server's muse
 * setting and replying with an empty successful response.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionMuseSet extends AbstractClientFunction
{
	public static final String cmdName = "museSet";
	
	/* Argument(s) */
	public static final String ARG_IN_ENABLE = "enable";

	
	public ClientFunctionMuseSet()
	{
		/* default constructor */
	}
	public ClientFunctionMuseSet(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		boolean enable = false;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			// A null payload ends the call with an error code and sends no reply.
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDisconnectDelaySet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
	
			// An absent or non-boolean enable key counts as false.
			enable = jsonin.optBoolean(ARG_IN_ENABLE, false);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDisconnectDelaySet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionDisconnectDelaySet::execute(): exception " + jex.toString() + 
					", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// No radio check or low-level call is made here; the value goes straight to the server,
		// and the reply on this path always reports success.
		root.setMuse(enable);
		
		JSONObject response = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}


}
