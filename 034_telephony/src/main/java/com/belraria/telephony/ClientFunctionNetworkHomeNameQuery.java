/*
 * Replies to networkHomeNameQuery with the home network name from the TIL network layer, added as
 * the name key of a successful standard response once the server's radio check passes.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionNetworkHomeNameQuery extends AbstractClientFunction
{
	public static String cmdName = "networkHomeNameQuery";
	public static String RSP_NAME = "name";

	
	public ClientFunctionNetworkHomeNameQuery()
	{
		/* default constructor */
	}

	public ClientFunctionNetworkHomeNameQuery(TelephonyServer root)
	{
		super(root);
	}
	

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		LowLevelTILNetwork.NetworkIdPayload rsp;
		JSONObject response = root.getJSONResponseForRadioOn();
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	
		// The success response is built before the lookup; if the TIL status is not SUCCESS, the
		// call logs, returns an error code and sends no reply.
		response = LbusResponder.getNewStandardResponse(true, 0);

		rsp = LowLevelTILNetwork.getNetworkHomeName();
		if (rsp.status != LowLevelReturnCode.SUCCESS)
		{
			log.logMessage("ClientFunctionNetworkIdQuery::execute(): TIL query returned error: " + rsp.status.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		try
		{
			// name sits at the top level of the response, beside the standard fields.
			response.put(RSP_NAME, rsp.id);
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
