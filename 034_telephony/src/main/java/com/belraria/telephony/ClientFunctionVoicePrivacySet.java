package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicePrivacySet
 * class:		ClientFunctionVoicePrivacySet
 * params: (required!)
 * 		{"enable": bool}
 *
 * Enabling or disabling the setting of voice privacy enables or disables the 
 * encryption of the vocoder traffic.
 *
 * Standard Response Structure
 */

public class ClientFunctionVoicePrivacySet extends AbstractClientFunction
{
	public static final String cmdName = "voicePrivacySet";
	public static final String ARG_IN_ENABLE = "enable";
	
	public ClientFunctionVoicePrivacySet ( ) {
		super();
	}

	public ClientFunctionVoicePrivacySet (TelephonyServer root ) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		QNDLogger log = TelephonyServer.getLog();
		JSONObject 				jsonin = null;
		boolean 				enable = false;

		try
		{
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if ( jsonin == null )
			{
				log.logMessage(Level.SEVERE, "ClientFunctionVoicePrivacySet::execute(): NULL payload!" );
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			
			// A missing or non-boolean "enable" reads as false, so an incomplete request disables
			// privacy.
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
		}	
		catch (JSONException jex)
		{
			if ( jsonin == null )
				log.logMessage(Level.SEVERE, "ClientFunctionVoicePrivacySet::execute(): NULL payload!" );
			else
				log.logMessage("ClientFunctionVoicePrivacySet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString() );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} //JSONException
	    
		// Check to see if we can trigger the operation or if telephony needs initialization
	    JSONObject response = root.getJSONResponseForTelephonyInitialized();
	    
	    if ( response != null )
	    {
	    	root.getLbusResponder().sendResponse( lbusMsg,  response.toString() );
	    	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }
		
	    // Implementation Detail
		LowLevelReturnCode rc = LowLevelTILCDMAServices.setVoicePrivacyEnabled(enable);
		
		switch ( rc )
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse(true, 0, "" );
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure" );
		}

		root.getLbusResponder().sendResponse(lbusMsg, response.toString() );
		// Returns 10 even when the carrier rejects the change; failure is carried only in the
		// reply.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
