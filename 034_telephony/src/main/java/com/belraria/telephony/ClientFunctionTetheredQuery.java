/*
 * Reports whether USB tethering is enabled, using the low-level CDMA service, and can optionally
 * subscribe the caller to "tethered" updates. It reads an optional subscribe flag, registers the
 * subscription, and checks that the radio is on before querying. The query result is then mapped
 * to a standard response that echoes the subscribed flag.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * for querying the modem to find out if USB Tethering is enabled
 *
 */
public class ClientFunctionTetheredQuery extends AbstractClientFunction
{
	/**
	 * function name
	 */
	public static final String cmdName = "tetheredQuery";

	/**
	 * arguments for getting/setting this item
	 */
	//Parameters to subscribe or not for subscriptions
	public static final String ARG_SUBSCRIBE = "subscribe";
	//Response parameters
	public static final String RSP_ENABLED = "enabled";
	public static final String RSP_SUBSCRIBED = "subscribed";


	
	/** constructors */
	public ClientFunctionTetheredQuery(){}	
	public ClientFunctionTetheredQuery(TelephonyServer root){super(root);}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();

	    boolean success = false; // success on the modem query
	    boolean enabled = false; // enabled is on/off (if success==true)

	    boolean subscribe = false;

		log.logMessage("ClientFunctionTetheredQuery::execute()");
		int ecode = 0;
		String etext = "";
		// The raw payload is parsed here. A parse error is only logged: subscribe stays false and
		// handling continues.
		String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		if (JSONpayload != null && !JSONpayload.equals(""))
		{
		    try
		    {
		        JSONObject opts = new JSONObject(JSONpayload);
		        subscribe = opts.optBoolean(ARG_SUBSCRIBE, false);
		    }
		    catch (JSONException jex)
		    {
		        log.logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " +
		                jex.toString());
		    }
		}
		
		
		
		// The subscription is registered before the radio check, so it is kept even when the
		// radio-off reply below is returned.
		if(subscribe)
		    root.getLbusNotifier().subscribe("tethered", lbusMsg.getSvcMsg());

		JSONObject response = root.getJSONResponseForRadioOn();
		// A non-null response means the radio check failed. The subscribed flag is added to that
		// response, and the error code is returned.
		if (response != null)
		{
		    try {response.put(RSP_SUBSCRIBED, subscribe);} catch (Exception e) {}
		    root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		    return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		LowLevelReturnCode rc = LowLevelTILCDMAServices.getTetheredEnabled();
		// Only DISABLED and ENABLED count as a successful query. Any other code becomes the
		// code-102 carrier failure.
		switch(rc)
		{
			case DISABLED:
				success = true;
				break;

			case ENABLED:
				success = true;
				enabled = true;
				break;

			default:
				break;
		}

		if (!success)
		{
            ecode = 102;
            etext = "Carrier network returned failure";
            response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		}
		else
		{
			// For example, an enabled modem and no subscription give subscribed false at the top
			// level and enabled true nested under "extended".
			JSONObject jsonParams = new JSONObject();
			response = LbusResponder.getNewStandardResponse(true, ecode, "");
		    try
		    {
		        response.put(RSP_SUBSCRIBED, subscribe);
		        jsonParams.put(RSP_ENABLED, enabled);
		        response.put("extended", jsonParams);
		    }
		    catch (JSONException jex)
		    {
		        log.logMessage("ClientFunctionNetworkStatusQuery::execute(): exception " + jex.toString());
		        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		    }
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
