/*
 * Reports whether voice privacy is on by asking the CDMA services layer and mapping its return
 * code into a standard response. The payload must be present and parse as JSON even though none of
 * its fields are used. After that, the server's network-ready check may answer in place of the
 * query. Only DISABLED and ENABLED count as success; every other code becomes error 102.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicePrivacyQuery
 * class:		ClientFunctionVoicePrivacyQuery
 * params: none
 *
 * Returns the current status of voice privacy, i.e. different encryption scheme
 * per modem for actual vocoder traffic during the call.
 * Standard Payload except { "enabled" : boolean }
 */

public class ClientFunctionVoicePrivacyQuery extends AbstractClientFunction
{
	public static final String cmdName = "voicePrivacyQuery";
	public static final String RSP_ENABLED = "enabled";
	
	public ClientFunctionVoicePrivacyQuery ( ) {
		super();
	}

	public ClientFunctionVoicePrivacyQuery (TelephonyServer root ) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		boolean 				success = false;
		boolean 				enabled = false;
		int 					ecode   = 0;
		String 					etext   = "";
		JSONObject				jsonin = null;

		try
		{
			// A null or unparsable payload ends the call with an error result, and no bus response
			// is sent.
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null )
			{
				log.logMessage(Level.SEVERE, "ClientFunctionVoicePrivacyQuery::execute(): NULL payload!" );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
		}	
		catch (JSONException jex)
		{
			if ( jsonin == null )
				log.logMessage(Level.SEVERE, "ClientFunctionVoicePrivacyQuery::execute(): NULL payload!" );
			else
				log.logMessage(Level.SEVERE, "ClientFunctionVoicePrivacyQuery::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} //JSONException
		
		// A non-null object here is a ready-made failure reply from the server; null means the
		// network is ready and the query may proceed.
		JSONObject response = root.getJSONResponseForNetworkReady();
		
		if ( response != null )
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString()  );
			// The caller gets the readiness failure as its reply, while the method itself returns
			// the error code.
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// implementation detail
		LowLevelReturnCode rc = LowLevelTILCDMAServices.getVoicePrivacyEnabled();
		
		switch(rc)
		{
			case DISABLED:
				enabled = false;
				success = true;
				break;
			case ENABLED:
				enabled = true;
				success = true;
				break;
			default:
				break;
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
				jsonParams.put(RSP_ENABLED, enabled );
				// On success, the {"enabled": ...} object travels as serialized text in the text
				// slot of the standard response, e.g. "{\"enabled\":true}" with code 0.
				etext = jsonParams.toString();
			}
			catch (JSONException jex)
			{
				log.logMessage("ClientFunctionVoicePrivacyQuery::execute(): exception " + jex.toString() );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} //JSONException
		}
		
		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString() );
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
