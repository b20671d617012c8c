/*
 * Answers the dtmfDurationQuery request by asking the call-handling layer whether long DTMF tones
 * are enabled and returning the answer as a "dtmflong" flag; the network must be ready first, or
 * the readiness error from the server is sent instead.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

// com.belraria.telephony/dtmfDurationQuery 
public class ClientFunctionDtmfDurationQuery extends AbstractClientFunction {

	public static final String cmdName = "dtmfDurationQuery";

	public static final String RSP_LONG = "dtmflong";
	
	public ClientFunctionDtmfDurationQuery()
	{
		super();
	}

	public ClientFunctionDtmfDurationQuery(TelephonyServer root)
	{
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String...optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();

		int ecode=0;
		String etext="";
		boolean success=false;
		boolean longTone=false;
		
		JSONObject response=root.getJSONResponseForNetworkReady();
		if(response != null)				
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;					
		}
		
		// DISABLED means normal tones and ENABLED means long tones; any other code counts as a
		// carrier failure (error 102).
		LowLevelReturnCode rc=LowLevelTILCallHandling.isDtmfDurationLong();
		switch(rc)
		{
		case DISABLED:
			// success, duration is normal
			success=true;
			break;
		case ENABLED:
			// success, duration is long
			success=true;
			longTone=true;
			break;
		default:
			break;
		}

		if (!success)
		{
			ecode=102;
			etext="Carrier network returned failure";
		}
		else
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_LONG, longTone);
				// The flag object is sent as the text field of the standard response, e.g. ENABLED
				// gives errorCode 0 with text {"dtmflong":true}.
				etext = jsonParams.toString();
			}
			catch(JSONException jex)
			{
				log.logMessage("ClientFunctionDtmfDurationQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}
		
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		// Returns OK whenever a reply was sent, including the carrier-failure reply.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
