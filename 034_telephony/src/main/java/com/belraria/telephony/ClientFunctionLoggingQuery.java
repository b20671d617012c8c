/*
 * Replies to loggingQuery with the server's stored verbose-logging property, wrapped as
 * {"verbose": true|false} inside a successful standard response.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Query the logging state
 *
 */
public class ClientFunctionLoggingQuery extends AbstractClientFunction
{
	public static final String cmdName = "loggingQuery";

	/* Response(s) */
	public static final String RSP_VERBOSE = "verbose";
	
	public ClientFunctionLoggingQuery()
	{
		/* default constructor */
	}
	
	public ClientFunctionLoggingQuery(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		boolean verbose = false;
		String etext = "";
		
		verbose = root.getPropertyLoggingVerbose();

		try
		{
			JSONObject jsonParams = new JSONObject();
			jsonParams.put(RSP_VERBOSE, verbose);
			// The parameter object travels as a string in the response's text slot, not as a
			// nested JSON object; a JSONException here ends the call with an error code and no
			// reply is sent.
			etext = jsonParams.toString();
		}
		catch (JSONException jex)
		{	
			log.logMessage("ClientFunctionLoggingQuery::execute(): exception " + jex.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		JSONObject response = LbusResponder.getNewStandardResponse(true, 0, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
