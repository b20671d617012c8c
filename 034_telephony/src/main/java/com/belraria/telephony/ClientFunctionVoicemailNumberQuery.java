/*
 * Fetches the voicemail number from the modem-info layer, answers with it, and also broadcasts a
 * successful result to "voicemailnumber" subscribers. The optional "subscribe" flag is read from
 * the raw payload; a parse failure is logged and leaves it false. Success needs both a SUCCESS
 * code and a non-empty number. Everything else, including telephony not being initialized, yields
 * error 102.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicemailNumberQuery
 * class:		ClientFunctionVoicemailNumberQuery
 *
 * params:
 *     subscribe: boolean
 * 
 * returns:
 * Standard return structure
 * {
 *     errorCode: int,
 *     errorText: string,
 *     returnValue: boolean,
 *     subscribed: boolean,
 *     extended:
 *     {
 *         number: string
 *     }
 * }
 * 
 * producer notes:
 * On success the response is also sent to all "voicemailnumber" subscribers.
 */

public class ClientFunctionVoicemailNumberQuery extends AbstractClientFunction
{
	public static final String cmdName = "voicemailNumberQuery";
	
	public static final String ARG_IN_SUBSCRIBE = "subscribe";
	public static final String RSP_NUMBER = "number";
	public static final String RSP_SUBSCRIBE = "subscribed";
	
	public ClientFunctionVoicemailNumberQuery ( ) {
		super();
	}

	public ClientFunctionVoicemailNumberQuery (TelephonyServer root ) {
		super(root);
	}

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		boolean 				success = false;
		boolean 				subscribe = false;
		String 					number  = "";
		int 					ecode   = 0;
		String 					etext   = "";
		
	    String JSONpayload  = lbusMsg.getSvcMsg().getPayload();  // raw string
	    if ( JSONpayload != null && ! JSONpayload.equals("") )
	    {
		    try
		    {
		    	JSONObject opts = new JSONObject( JSONpayload );
		    	subscribe = opts.optBoolean(ARG_IN_SUBSCRIBE, false );	
		    }
		    catch (JSONException jex)
		    {
		    	log.logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " + jex.toString() );
		    }
	    }
		// Check to see if we can trigger the operation or if telephony needs initialization
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
	    
	    // When telephony is not initialized, the readiness reply built above is not sent; it is
	    // overwritten below by the generic 102 failure.
	    if ( response == null )
	    {
	    	
			LowLevelTILModemInfo.ModemInfoPayload rc = LowLevelTILModemInfo.getVoicemailNumber();
			
			switch (rc.rc)
			{
				case SUCCESS:
					// A SUCCESS code with an empty payload is treated as failure, so success stays
					// false.
					if ( ! rc.payload.equals("") )
					{
						success = true;
						number = rc.payload;
					}
					break;
				default:
			}
			
	    }
	    
		if ( !success )
		{
			ecode = 102;
			etext = "Carrier network returned failure";
		}
		else
		{
			try
			{
				JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_NUMBER, number);
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionModemInfoQuery::execute(): exception " + jex.toString() );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} //JSONException
		}
		
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		
		// Report whether the caller subscribed
		try
		{
			// Any exception from adding the flag is ignored, so the reply goes out without
			// "subscribed" rather than not at all.
			response.put(RSP_SUBSCRIBE, subscribe );
		}
		catch (Exception e) { }
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString() );
		
		if ( success )
		{
			// Subscribers receive the full response object, including this caller's "subscribed"
			// flag.
			root.getLbusNotifier().sendNotificationToSubscribers("voicemailnumber", response  );
		}
		
		if ( subscribe )
		{
			// Subscribing after the broadcast means a first-time subscriber gets this result only
			// as its direct reply, not also as a notification.
			root.getLbusNotifier().subscribe("voicemailnumber", lbusMsg.getSvcMsg() );
		}
						
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
