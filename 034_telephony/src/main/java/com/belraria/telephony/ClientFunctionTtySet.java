package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This subclass of AbstractClientFunction implements the 'ttySet'
 * LunaBus method.
 *
 * <p>This class is called when the server receives a request to set the TTY mode.</p>
 */

public class ClientFunctionTtySet extends AbstractClientFunction {
	/**
	* The LunaBus 'msgid'.
	*/
	public static final String cmdName 		= "ttySet";
	
	/**
	* The JSON payload key identifier for 'mode'.
	*/
	public static final String ARG_IN_MODE		= "mode";

	/**
	 * Create an instance of the function.
	 */
	public ClientFunctionTtySet() {
		super();
	}
	
	/**
	 * Create an instance of the function.
	 */
	public ClientFunctionTtySet(TelephonyServer root) {
		super(root);
	}

	
	/**
	 * Returns 10 only after the modem call has run. It also sends a notification with the
	 * requested mode, even when the modem reported failure.
	 */
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		JSONObject response = null;
		String mode = null;
		
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionTtySet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} 
			mode 			= jsonin.optString(ARG_IN_MODE);

		} catch (JSONException jex) {
			if(jsonin == null) {
				log.logMessage(
						"ClientFunctionTtySet::execute(): NULL payload!");				
			} else {
				log.logMessage(
						"ClientFunctionTtySet::execute(): exception "  
						+ jex.toString()
						+ ", json string = "
						+ jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} 
		
		// A missing or empty "mode" is dropped without sending any response to the client.
		if(mode == null || mode.equals(""))	{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		LowLevelReturnCode rc;
		response = root.getJSONResponseForRadioOn();
		
		if(response != null) { 
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		// Make TIL call
		try {
			// The mode must match a TtyMode constant name exactly and is case-sensitive. Any other
			// value throws and is answered as error 100.
			rc = LowLevelTILAudio
			.setTtyMode(LowLevelTILAudio.TtyMode.valueOf(mode));
		} catch (IllegalArgumentException e) {
			TelephonyServer.getLog().logMessage(Level.SEVERE,
					"ClientFunctionTtySet: bad parameter: " + e);
			response = LbusResponder.getNewStandardResponse(false, 100,
					"One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());

			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		//	Build and send response
		switch (rc) {
		// Any code other than SUCCESS is reported as error 102.
		default:	// or failed
			response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			break;
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		

		// send notification
		JSONObject notification = ClientFunctionTtyQuery.buildTtyStatus(
			mode, true);
		// The notification always reports subscribed as true. It goes to everyone on the same
		// "ttyquery" key that ttyQuery subscribes with.
		if (notification != null)
			root.getLbusNotifier().sendNotificationToSubscribers("ttyquery", notification.toString());

		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
