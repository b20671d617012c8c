/*
 * Handles roamModeSet by reading a required mode and an optional band from the request payload and
 * converting each to its low-level enum. It then applies the mode and then the band through the
 * network layer. Both values are validated before the telephony-initialized check, so a bad name
 * gets error 100 even when telephony is not ready. A band is attempted only after the mode update
 * succeeds; if the band update then fails, the new mode stays applied and the caller still gets
 * error 102. A missing or unreadable payload, or an empty mode, returns an error without sending
 * any reply.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionRoamModeSet extends AbstractClientFunction
{
	public static final String cmdName = "roamModeSet";
	public static final String ARG_IN_MODE = "mode";
	public static final String ARG_IN_BAND = "band";
	
	public ClientFunctionRoamModeSet() {}
	
	public ClientFunctionRoamModeSet(TelephonyServer root) 
	{
		super(root);
	}
	
	/* (non-Javadoc)
	 * @see com.belraria.telephony.ILunaBusClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
	 */
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		String   mode = null;
		String   band = null;
		LowLevelTILNetwork.RoamMode roamMode = null;
		LowLevelTILNetwork.CDMABand cdmaBand = null;
		
		// Retrieve payload
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionRoamModeSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// optString without a default yields an empty string for a missing mode, which the
			// empty check below rejects; band uses a null default, so an absent band skips both
			// the band conversion and the band update.
			mode = jsonin.optString(ARG_IN_MODE);
			band = jsonin.optString(ARG_IN_BAND, null);
		}
		catch (JSONException jex)
		{
			if (jsonin == null)
			{
				log.logMessage("ClientFunctionRoamModeSet::execute(): NULL payload!");
			}
			else
			{
				log.logMessage("ClientFunctionRoamModeSet::execute(): exception " + jex.toString() +
				               ", json string = " + jsonin.toString());
			}
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		if (mode == null || mode.equals(""))
		{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Convert mode into enum
		try
		{
			// valueOf needs the exact enum constant name, case included; any other string throws
			// and is answered with error 100.
			roamMode = LowLevelTILNetwork.RoamMode.valueOf(mode);
		}
		catch (IllegalArgumentException e)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"ClientFunctionRoamModeSet: bad parameter: " + e);
			JSONObject response = LbusResponder.getNewStandardResponse(false,
					100,"One of more parameters are invalid");

			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Convert band into enum
		if (band != null)
		{
			try
			{
				cdmaBand = LowLevelTILNetwork.CDMABand.valueOf(band);
			}
			catch (IllegalArgumentException e)
			{
				TelephonyServer.getLog().logMessage(Level.SEVERE,
						"ClientFunctionRoamModeSet: bad parameter: " + e);
				JSONObject response = LbusResponder.getNewStandardResponse(false,
						100,"One of more parameters are invalid");

				root.getLbusResponder().sendResponse(lbusMsg, response.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Make the mode update
		LowLevelReturnCode rc = LowLevelTILNetwork.setRoamMode(roamMode);
		// The band update is nested in the SUCCESS branch, so it is only tried once the mode has
		// been accepted.
		switch(rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				
				// Do we have a band update, too?
				if (cdmaBand != null)
				{
					rc = LowLevelTILNetwork.setBand(cdmaBand);
					switch (rc)
					{
						case SUCCESS:
							response = LbusResponder.getStandardResponse(true, 0, "");
							break;
							
						default:
							response = LbusResponder.getNewStandardResponse(false,
							      102,
							      "Carrier network returned failure");
							
							root.getLbusResponder().sendResponse(lbusMsg, response.toString());
							return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
					}
				}
				
				break;
				
			default:
				response = LbusResponder.getNewStandardResponse(false,
			               102,
			               "Carrier network returned failure");
				root.getLbusResponder().sendResponse(lbusMsg, response.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Reached only after the mode, and any requested band, returned SUCCESS; every failure
		// path above has already replied and returned.
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
