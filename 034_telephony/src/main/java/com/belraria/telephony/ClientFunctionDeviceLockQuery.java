/*
 * Reports the GSM device-lock status and can add the caller to "devicelock" notifications. The
 * payload is optional. A subscribe flag is read from it, and a missing or malformed payload counts
 * as false. The subscription is registered before the reply is built.
 * CommonJSON.extended_DeviceLockSubscription then builds the reply from root's current status.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDeviceLockQuery extends AbstractClientFunction
{
	public static final String cmdName = "deviceLockQuery";
	public ClientFunctionDeviceLockQuery()
	{
		super();
	}

	public ClientFunctionDeviceLockQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{
		int rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		QNDLogger log = TelephonyServer.getLog();
		boolean subscribe = false;

		String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		if(JSONpayload != null && !JSONpayload.equals(""))
		{
			try 
			{
				JSONObject opts = new JSONObject(JSONpayload);
				// A missing "subscribe" field defaults to false. A JSON parse error is logged and
				// also leaves it false.
				subscribe = opts.optBoolean("subscribe", false);
			}  catch (JSONException jex) 
			{
				log.logErrorMessage("ClientFunctionDeviceLockQuery::execute(): (get opt) exception " + jex.toString());
			}			
		}		
		if(subscribe)
		{
			// This runs before the response is built, so the caller is subscribed even if building
			// the response fails below.
			root.getLbusNotifier().subscribe("devicelock", lbusMsg.getSvcMsg());
		}
		
		try
		{
			// Any exception while building or sending is caught here. That path sends no response
			// and returns an error.
			String response = CommonJSON.extended_DeviceLockSubscription(root.getDeviceLockStatusGSM(), subscribe);			
			root.getLbusResponder().sendResponse(lbusMsg, response);
		}
		catch (Exception e)
		{
			log.logErrorMessage("ClientFunctionDeviceLockQuery::unable to build response");
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		return rc; 
	}

}
