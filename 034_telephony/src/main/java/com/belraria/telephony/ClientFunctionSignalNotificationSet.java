/*
 * Handles signalNotificationSet by reading an enable flag from the payload and asking the
 * power-handling layer to turn signal notifications on or off. It replies with success or error
 * 102. It requires the radio to be on; when that check yields a response, the response is sent and
 * nothing is changed. A missing payload returns an error with no reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionSignalNotificationSet extends AbstractClientFunction
{
	
	public static final String cmdName = "signalNotificationSet";
	public static final String ARG_IN_ENABLE = "enable";
	
	public ClientFunctionSignalNotificationSet()
	{		
	}
	
	public ClientFunctionSignalNotificationSet(TelephonyServer root)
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
		boolean enable = false;
		JSONObject jsonin = null;

		// Retrieve payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSignalNotificationSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// optBoolean gives false when enable is absent or cannot be read as a boolean, so a
			// payload without the flag turns notifications off.
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSignalNotificationSet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionSignalNotificationSet::execute(): exception " + jex.toString() +
				               ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Unlike the DTMF and USSD handlers, this one checks for radio on rather than network
		// ready.
		JSONObject response = root.getJSONResponseForRadioOn();
		
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc = LowLevelTILPowerHandling.sendSignalNotifications(enable);
		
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
