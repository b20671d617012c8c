/*
 * Answers dataNetworksSupportedQuery with a fixed, comma-separated list of data network names
 * chosen by the modem radio type. The server's init state is checked first, and a not-ready state
 * gets error -1. Then LowLevelTILModemInfo.getModemType decides the list: gsm gets NETWORKS_GSM,
 * and any other reported type gets NETWORKS_CDMA. A null or unsuccessful modem-type result is
 * logged and returns an error with no response.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionDataNetworksSupportedQuery extends AbstractClientFunction
{
	public static final String cmdName = "dataNetworksSupportedQuery";
	public static final String RSP_NETWORKS = "networks";
	public static final String NETWORKS_GSM = "gprs,edge,umts,hsdpa";
	public static final String NETWORKS_CDMA = "1x,evdo";
	public ClientFunctionDataNetworksSupportedQuery()
	{
		super();
	}

	public ClientFunctionDataNetworksSupportedQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String... optArgs) 
	{		
		int rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
		QNDLogger log = TelephonyServer.getLog();
		
		// make sure telephony has fully started
		if(root.getInitState() == TelephonyServer.InitState.LSOFFLINE || root.getInitState() == TelephonyServer.InitState.TIL_OFF) 
		{
			JSONObject response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());			
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			return rc;
		}		
		JSONObject jsonParams = new JSONObject();
		LowLevelTILModemInfo.GetModemTypeReturn modemtype = LowLevelTILModemInfo.getModemType();		
		// Both a null result and success == false fall through to the else branch.
		if(modemtype != null && modemtype.success)
		{
			try
			{
				if(modemtype.type == LowLevelTILModemInfo.ModemRadioType.gsm)
				{
					jsonParams.put(RSP_NETWORKS, NETWORKS_GSM);
				}
				else
				{
					jsonParams.put(RSP_NETWORKS, NETWORKS_CDMA);
				}
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionDataNetworksSupportedQuery::execute(): exception " + jex.toString());
				rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
				return rc;
			}
							
			// Here the JSON object is passed as the response payload, not a text string.
			JSONObject response = LbusResponder.getNewStandardResponse(true, 0, jsonParams);
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		}
		else
		{
			// This branch logs and returns an error without replying to the caller.
			log.logMessage("ClientFunctionDataNetworksSupportedQuery::execute(): unknown network type");
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			return rc;
		}	
		return rc; 
	}

}
