/*
 * Answers a version request with a standard success response that carries a fixed "version" field;
 * the request payload is never read, so every message gets the same reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.versionQuery
 * class:		ClientFunctionVersionQuery
 * description:
 * 		Returns version information.
 */

public class ClientFunctionVersionQuery extends AbstractClientFunction
{
		
	public static final String cmdName = "versionQuery";
	
	public ClientFunctionVersionQuery() {
		super();
	}

	public ClientFunctionVersionQuery(TelephonyServer root ) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		// Starts from the success shape (true, code 0), and the version number is then added
		// beside the standard fields.
		JSONObject Response = LbusResponder.getNewStandardResponse(true, 0);
		try
		{
			Response.put("version", 0.99);
		}
		catch (JSONException jex)
		{
			log.logMessage("ClientFunctionVersionQuery::execute(): exception " + jex.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString() );
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
