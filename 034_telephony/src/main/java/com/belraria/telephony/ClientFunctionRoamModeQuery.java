/*
 * Answers the roamModeQuery request by asking the low-level network layer for the roam mode and
 * then the CDMA band, and packing both into a standard response. The telephony-initialized check
 * runs first. When that check yields a response, the reply is sent and neither query is made. The
 * band query runs even after a failed roam mode query, but its result only reaches the reply when
 * the roam mode query succeeded.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionRoamModeQuery extends AbstractClientFunction
{
	public static final String cmdName = "roamModeQuery";
	public static final String RSP_MODE = "mode";
	public static final String RSP_BAND = "band";
	public static final String RSP_PREFERREDONLY = "preferredonly";
	
	public ClientFunctionRoamModeQuery() {}
	
	public ClientFunctionRoamModeQuery(TelephonyServer root) 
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
		boolean success = false;
		LowLevelTILNetwork.RoamModePayload rc;
		LowLevelTILNetwork.CDMABandPayload bandRc;
		// These defaults are kept when the band query does not return SUCCESS, so the reply then
		// reports band unknown and preferredonly true.
		LowLevelTILNetwork.CDMABand band = LowLevelTILNetwork.CDMABand.unknown;
		boolean preferredOnly = true;
		int ecode = 0;
		String etext = "";
		
		// A non-null result means telephony is not ready; it is sent as the reply and the handler
		// returns an error.
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null)
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Call the roam mode query first
		rc = LowLevelTILNetwork.getRoamMode();
		switch (rc.status)
		{
			case SUCCESS:
				success = true;
				break;
			default:
				break;
		}
		
		// Now need to get band
		bandRc = LowLevelTILNetwork.getBand();
		// Success is set by the roam mode query alone; the band query only fills in the band.
		switch (bandRc.status)
		{
			case SUCCESS:
				band = bandRc.mode;
				preferredOnly = bandRc.preferredOnly;
				break;
			default:
				break;
		}
		
		// A failed roam mode query reports error 102.
		if (!success)
		{
			ecode = 102;
			etext = "Carrier network returned failure";
		}
		else
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				// etext carries the JSON text of the mode, band and preferredonly keys into the
				// standard success response.
				jsonParams.put(RSP_MODE, rc.mode.toString());
				jsonParams.put(RSP_BAND, band);
				jsonParams.put(RSP_PREFERREDONLY, preferredOnly);
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionCallWaitingQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}

		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
