/*
 * Handles loggingSet by reading the verbose flag from the request payload, saving it through the
 * server's logging property, and replying with an empty successful response.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set the default logging level.
 * 
 */
public class ClientFunctionLoggingSet extends AbstractClientFunction
{
	public static final String cmdName = "loggingSet";
	
	/* Argument(s) */
	public static final String ARG_IN_VERBOSE = "verbose";
	

	public ClientFunctionLoggingSet()
	{
		/* default constructor */
	}
	
	public ClientFunctionLoggingSet(TelephonyServer root)
	{
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		boolean verbose = false;
		
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			// A missing payload returns an error code without sending any reply to the caller.
			if (jsonin == null)
			{
				log.logMessage(Level.SEVERE, "ClientFunctionLoggingSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optBoolean yields false when the key is absent or not a boolean, so an empty object
			// {} turns verbose logging off.
			verbose = jsonin.optBoolean(ARG_IN_VERBOSE);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage(Level.SEVERE, "ClientFunctionLoggingSet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionLoggingSet::execute(): exception " + jex.toString() + 
					", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// The property is saved before the reply is sent, so the reply confirms a write that has
		// already been made.
		root.savePropertyDefaultLoggingLevel(verbose);
		
		JSONObject response = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
