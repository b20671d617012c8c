/*
 * Resets the voicemail count through the CDMA services layer, replies with success or error 102,
 * and then pushes a zero-count message to the front of the server's TIL queue.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * name:		com.belraria.telephony.voicemailCountReset
 * class:		ClientFunctionVoicemailCountReset
 *
 * params: none
 * 
 * Clear and let system update count
 * 		
 * returns:
 * Standard Return Structure (only)
 *    
 * producer notes:
 * queues a voicemail count of 0
 */

public class ClientFunctionVoicemailCountReset extends AbstractClientFunction
{
	public static final String cmdName = "voicemailCountReset";
	
	public ClientFunctionVoicemailCountReset  ( ) {
		super();
	}

	public ClientFunctionVoicemailCountReset  (TelephonyServer root ) {
		super(root);
	}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
		// Non-null means telephony is not initialized; that prebuilt reply is sent, and nothing is
		// reset or queued.
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if ( response != null )
		{
			root.getLbusResponder().sendResponse(lbusMsg, response.toString()  );
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc = LowLevelTILCDMAServices.voicemailCountReset();
		
		switch (rc)
		{
			case SUCCESS:
				response = LbusResponder.getStandardResponse( true, 0, "" );
				break;
			default:
				response = LbusResponder.getNewStandardResponse( false, 102, "Carrier network returned failure" );
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString() );
		
		// Runs after the reply and regardless of rc, so the zero count is queued even when the
		// low-level reset failed.
		TILMessage voicemailClearMsg = TILMessage.makeTILMessage_voicemail(0);
		root.enqueueTilMessageToFront(voicemailClearMsg, false);
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
