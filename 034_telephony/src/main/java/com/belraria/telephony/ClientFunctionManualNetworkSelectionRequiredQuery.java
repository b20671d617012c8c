/*
 * Answers whether manual network selection is required, taken from the server's first
 * manual-selection-required notification flag. It offers the same optional subscription and reply
 * shape as the permitted query, but under the manualselectionreq event and the required key.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionManualNetworkSelectionRequiredQuery extends AbstractClientFunction
{
	public static final String cmdName = "manualNetworkSelectionRequiredQuery";
	
	/* Argument(s) */
	public static final String ARG_SUBSCRIBE = "subscribe";
	
	/* Response(s) */
	public static final String RSP_REQUIRED = "required";
	public static final String RSP_SUBSCRIBED = "subscribed";
	
	public ClientFunctionManualNetworkSelectionRequiredQuery()
	{
		/* default constructor */
	}

	public ClientFunctionManualNetworkSelectionRequiredQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		boolean subscribe = false;
		
		String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		// An unparsable payload is logged and treated as no subscription; the current value is
		// still returned.
		if ((JSONpayload != null) && !JSONpayload.equals(""))
		{
			JSONObject opts;
			try
			{
				opts = new JSONObject(JSONpayload);
				subscribe = opts.optBoolean(ARG_SUBSCRIBE, false);
			}
			catch (JSONException jex)
			{
				log.logErrorMessage("ClientFunctionManualNetworkSelectionRequiredQuery::execute(): (get opt) exception " + jex.toString());
			}
		}
		
		if (subscribe)
			root.getLbusNotifier().subscribe("manualselectionreq", lbusMsg.getSvcMsg());
		
		String response = buildResponse(root.getFirstManualSelectionRequiredNotification(), subscribe);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
	/**
	 * The enabled argument is written under the required key, not under enabled. subscribed goes
	 * at the top level of the standard response, and a JSONException raised before response is
	 * reassigned leaves the empty object, so "{}" is returned.
	 */
	public static String buildResponse(boolean enabled, boolean subscribe)
	{
		JSONObject response = new JSONObject();
		String etext = "";
		
		/* build the response */
		
		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(RSP_REQUIRED, enabled);
			etext = jsonParams.toString();

			response = LbusResponder.getNewStandardResponse(true, 0, etext);
			response.put(RSP_SUBSCRIBED, subscribe);
		}
		catch (JSONException jex)
		{		
		}
		
		return response.toString();
	}
}
