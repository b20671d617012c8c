/*
 * Answers whether manual network selection is allowed, reading the flag from the server and
 * optionally subscribing the caller to manualselection notifications. The static buildResponse
 * shapes the reply and can be called without an instance.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionManualNetworkSelectionPermittedQuery extends AbstractClientFunction
{
	public static final String cmdName = "manualNetworkSelectionPermittedQuery";
	
	/* Argument(s) */
	public static final String ARG_SUBSCRIBE = "subscribe";
	
	/* Response(s) */
	public static final String RSP_ENABLED = "enabled";
	public static final String RSP_SUBSCRIBED = "subscribed";
	
	public ClientFunctionManualNetworkSelectionPermittedQuery()
	{
		/* default constructor */
	}

	public ClientFunctionManualNetworkSelectionPermittedQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		boolean subscribe = false;
		
		String JSONpayload = lbusMsg.getSvcMsg().getPayload();
		// A parsing failure is only logged; subscribe stays false and the query still answers.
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
				log.logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " + jex.toString());
			}
		}
		
		if (subscribe)
			root.getLbusNotifier().subscribe("manualselection", lbusMsg.getSvcMsg());
		
		String response = buildResponse(root.getManualNetworkSelectionAllowed(), subscribe);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
	
	/**
	 * Puts {"enabled": enabled} as text into a successful standard response and adds subscribed as
	 * a top-level key beside it. If a JSONException is thrown before response is reassigned, the
	 * empty object from the first line is returned, giving "{}".
	 */
	public static String buildResponse(boolean enabled, boolean subscribe)
	{
		JSONObject response = new JSONObject();
		String etext = "";
		
		/* build the response */
		
		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(RSP_ENABLED, enabled);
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
