/*
 * Replies to networkIdQuery with the network id from the TIL network layer under the mccmnc key,
 * only on non-CDMA platforms and only once the server's radio check passes.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkIdQuery extends AbstractClientFunction
{
	public static String cmdName = "networkIdQuery";
	public static String RSP_MCCMNC = "mccmnc";

	public ClientFunctionNetworkIdQuery()
	{
		/* default constructor */
	}

	public ClientFunctionNetworkIdQuery(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		LowLevelTILNetwork.NetworkIdPayload rsp;
		JSONObject response = root.getJSONResponseForRadioOn();
		// CDMA is checked alongside the radio response, so both cases leave before the TIL lookup.
		if ((response != null) || root.isPlatformCDMA())
		{
			/* on CDMA with the radio on there is no prepared response to send */
			if (response != null)
				root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		response = LbusResponder.getNewStandardResponse(true, 0);

		// A non-SUCCESS status is logged and returns an error code with no reply; on success the
		// id is put at the top level of the response built just above.
		rsp = LowLevelTILNetwork.getNetworkId();
		if (rsp.status != LowLevelReturnCode.SUCCESS)
		{
			log.logMessage("ClientFunctionNetworkIdQuery::execute(): TIL query returned error: " + rsp.status.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		try
		{
			response.put(RSP_MCCMNC, rsp.id);
		}
		catch (JSONException jex)
		{
			log.logMessage("ClientFunctionNetworkIdQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
