package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicemailCountQuery
 * class:		ClientFunctionVoicemailCountQuery
 *
 * params:
 *     subscribe: boolean (optional)
 * 
 * Triggers a query against cache.
 * 		
 * returns:
 * Standard Return Structure:
 *     returnValue: boolean 
 *     errorCode: int,
 *     errorText: string,
 *     subscribed: boolean,
 *     extended:
 *     {
 *     	line1: voicemail count
 *     }
 *    
 * producer notes:
 * subscribes the caller to "voicemail" notifications if asked
 */

public class ClientFunctionVoicemailCountQuery extends AbstractClientFunction
{
	public static final String cmdName = "voicemailCountQuery";
	
	public static final String ARG_IN_BOOL_SUBSCRIBE = "subscribe";
	public static final String RSP_OUT_BOOL_SUBSCRIBED = "subscribed";
	
	
	public ClientFunctionVoicemailCountQuery ( ) {
		super();
	}

	public ClientFunctionVoicemailCountQuery (TelephonyServer root ) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		JSONObject Response = LbusResponder.getNewStandardResponse(true, 0);
		
		JSONObject inner = new JSONObject();
		boolean subscribe = false;
		try
		{
			// Parsing failures are only logged here, so the query still answers, with subscribe
			// left false.
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin != null && ! jsonin.equals("") )
			{
				subscribe = jsonin.optBoolean(ARG_IN_BOOL_SUBSCRIBE);
			}
		}
		catch (JSONException jex)
		{
			if ( jsonin != null )
			{
				log.logMessage("ClientFunctionVoicemailQuery::execute(): exception (nonfatal - method continuing) " + jex.toString() + ", json string = " + jsonin.toString() );
			}
		}
		
		try
		{
			// The count is read from the server rather than the modem, and no telephony readiness
			// check comes before it.
			inner.put("line1", root.getVoicemailCount() );
			if ( subscribe )
			{
				root.getLbusNotifier().subscribe("voicemail", lbusMsg.getSvcMsg() );
			}
			// Replaces the placeholder response built at the start; the same inner object is
			// serialized into the text and also attached as "extended", e.g. {"line1": 3}.
			Response = LbusResponder.getNewStandardResponse(true, 0, inner.toString() );
			Response.put(RSP_OUT_BOOL_SUBSCRIBED, subscribe );
			Response.put("extended", inner);
			
		}
		catch (JSONException jex)
		{
			log.logMessage("ClientFunctionVoicemailCountQuery::execute(): exception " + jex.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, Response.toString()  );
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
