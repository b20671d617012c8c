/*
 * Stores a new voicemail number through the GSM services layer and replies with success or error
 * 102. On success, it also notifies "voicemailnumber" subscribers with the new number in an
 * extended payload. A null or unparsable payload ends the call with an error result and no reply.
 * The network-ready check comes after parsing and before any call to the lower layer.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicemailNumberSet
 * class:		ClientFunctionVoicemailNumberSet
 *
 * params: (required)
 *     {"number": "string"}
 * 
 * Available only on GSM platform. 
 *
 * Standard Return Structure (only) 
 * 
 * producer notes:
 * sends acknowledgement on success.
 *     Notification payload: extended:
 *     {
 *         "number": string
 *     }
 * 
 */

public class ClientFunctionVoicemailNumberSet extends AbstractClientFunction
{
	public static final String cmdName = "voicemailNumberSet";
	public static final String ARG_NAME_NUMBER = "number";
	
	public ClientFunctionVoicemailNumberSet ( ) {
		super();
	}

	public ClientFunctionVoicemailNumberSet (TelephonyServer root ) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		String subscriptionResponse = null;
		JSONObject jsonin = null;
		String number = null;
		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null )
			{
				log.logMessage("ClientFunctionVoicemailNumberSet::execute(): NULL payload!" );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			number = jsonin.optString(ARG_NAME_NUMBER);
			
		}
		catch (JSONException jex)
		{
			if ( jsonin == null )
				log.logMessage("ClientFunctionVoicemailNumberSet::execute(): NULL payload!" );
			else
				log.logMessage("ClientFunctionVoicemailNumberSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} //JSONException
		
		if ( number == null )
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		
		// Non-null is the server's prebuilt not-ready reply; it is sent as-is, and
		// setVoicemailNumber is never called.
		JSONObject response = root.getJSONResponseForNetworkReady();
		if ( response != null )
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString()  );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		
		LowLevelReturnCode rc = LowLevelTILGSMServices.setVoicemailNumber(number);
		
		switch (rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "");
				// Built only on SUCCESS; it stays null on failure, which is what suppresses the
				// notification below.
				subscriptionResponse = CommonJSON.extended_VoicemailNumberSubscription(number);
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure" );
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString() );
		if ( subscriptionResponse != null )
		{
			// Sent only after the caller's own reply has been passed to the responder.
			root.getLbusNotifier().sendNotificationToSubscribers("voicemailnumber", subscriptionResponse  );
		}
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
