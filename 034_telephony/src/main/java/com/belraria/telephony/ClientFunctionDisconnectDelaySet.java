/*
 * Handles the disconnectDelaySet request: reads the "ms" integer from the JSON payload, stores it
 * on the shared TelephonyServer as the disconnect delay, and replies with a standard success
 * response.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDisconnectDelaySet 
					extends AbstractClientFunction {
	/**
	 * the command name. Sets the delay used when disconnecting calls.
	 */
	public static final String cmdName = "disconnectDelaySet";
	
	public static final String ARG_IN_MS = "ms";

	public ClientFunctionDisconnectDelaySet()
	{
		super();
	}
	
	public ClientFunctionDisconnectDelaySet(TelephonyServer root)
	{
		super(root);
	}
	
	/**
	 * Set the disconnect delay from the "ms" argument.
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		
		JSONObject jsonin = null;		
		int time=750;

		// obtain the argument from the payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
		
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionDisconnectDelaySet::execute(): NULL payload!");
				// A missing payload ends the call without any reply being sent.
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optInt yields 0 when "ms" is absent or not a number, so such a request still
			// succeeds and sets a delay of 0.
			time = jsonin.optInt(ARG_IN_MS);
		}
		catch (JSONException jex)
		{
			if (jsonin == null) log.logMessage("ClientFunctionDisconnectDelaySet::execute(): NULL payload!");
			else                log.logMessage("ClientFunctionDisconnectDelaySet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// set the delay in the root
		root.setDisconnectDelay(time);
		
		// No radio or network state is checked here before replying with success.
		JSONObject response = LbusResponder.getStandardResponse(true,0,"");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
