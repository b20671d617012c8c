/*
 * Answers simbookCapacityQuery for one simbook type by parsing the type from the payload, checking
 * that the simbook is ready, and then reporting its capacity and used entry count. A type name
 * that is not an exact Simbook.Type constant, including a missing one, gets error 100. A negative
 * capacity is treated as not ready and gets error 105 with a false result, yet the handler still
 * returns OK since a reply was sent. A missing payload returns an error without replying.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionSimbookCapacityQuery extends AbstractClientFunction
{
	public static final String cmdName = "simbookCapacityQuery";
	public static final String ARG_IN_TYPE = "type";
	public static final String RSP_CAPACITY = "capacity";
	public static final String RSP_USED = "used";
	
	/* (non-Javadoc)
	 * @see com.belraria.telephony.ILunaBusClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject response = null;
		int ecode = 0;
		String etext = "";
		boolean success = false;
		JSONObject jsonin = null;
		Simbook.Type type = null;
		
		// Retrieve payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSimbookCapacityQuery::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// optString yields an empty string for a missing type, and valueOf throws
			// IllegalArgumentException on it, which lands in the second catch below.
			type = Simbook.Type.valueOf(jsonin.optString(ARG_IN_TYPE));
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionSimbookCapacityQuery::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionSimbookCapacityQuery::execute(): exception " + jex.toString() +
				               ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		catch (IllegalArgumentException e)
		{
			/* bad simbook type */
			response = LbusResponder.getNewStandardResponse(false,
					                                        100,
					                                        "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			log.logMessage(Level.SEVERE, "ClientFunctionSimbookCapacityQuery::execute(): bad simbook type!");
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// The readiness check is made for this type; a non-null result is sent as the reply and
		// ends the call with an error.
		response = root.getJSONResponseForSimbookReady(type);
		
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		/* get simbook capacity */
		
		int capacity = root.getSimbook(type).getCapacity();
		
		// A negative capacity, say -1, sends success false with code 105; zero or more counts as
		// ready, so a capacity of 0 still reports success.
		if (capacity < 0)
		{
			ecode = 105;
			etext = "Simbook not ready";
		}
		else
		{
			success = true;
			
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_CAPACITY, capacity);
				jsonParams.put(RSP_USED, root.getSimbook(type).getUsedEntryCount());
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}

		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
