package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This subclass of {@link AbstractClientFunction} implements the 'ttyQuery'
 * LunaBus method.
 *
 * <p>This class is called when the server receives a request for the current
 * TTY mode. The client may optionally subscribe to TTY mode changes.</p>
 */

public class ClientFunctionTtyQuery extends AbstractClientFunction {
	/**
	* The LunaBus 'msgid'.
	*/
	public static final String cmdName 		= "ttyQuery";
	
	/**
	* The JSON payload key identifier for 'subscribe'.
	*/
	public static final String ARG_SUBSCRIBE	= "subscribe";

	/**
	* The JSON response key identifier for 'mode'.
	*/
	public static final String RSP_MODE		= "mode";
	
	/**
	 * Constructs an instance of ClientFunctionTtyQuery.
	 */
	public ClientFunctionTtyQuery() {
		super();
	}
	
	/**
	 * Constructs an instance of ClientFunctionTtyQuery.
	 *
	 * @param root the TelephonyServer instance that manages this client function
	 */
	public ClientFunctionTtyQuery(TelephonyServer root) {
		super(root);
	}

	/**
	 * <p>Return the current TTY mode</p>
	 * <p>Subscribes the client to TTY mode notifications if requested</p>
	 * 
	 * @param lbusMsg the LunaBusMessage request from the client
	 * @param optArgs additional arguments, currently unused
	 * @see com.belraria.telephony.AbstractClientFunction#execute(com.belraria.telephony.LunaBusMessage, java.lang.String[])
	 */
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		// Returns 11 only when the payload is present but fails to parse. Every other path sends a
		// response and returns 10, even when the mode could not be read.
		QNDLogger log = TelephonyServer.getLog();
		JSONObject json = null;
		JSONObject response = null;
		boolean success = false;
		boolean subscribe = false;
		String mode = "";
		int ecode = 0;
		String etext = "";
		
		try {
			json = lbusMsg.getSvcMsg().getJSONPayload();
			
			// Compares a JSONObject to a String, so this test never stops a non-null payload.
			if (json != null && !json.equals("")){
				// A missing "subscribe" reads as false, so a plain query does not subscribe.
				subscribe 	= json.optBoolean(ARG_SUBSCRIBE);
			}

		} catch (JSONException jex) {
			// empty {} parameter is okay, so we dont respond with error message
			if ((json != null) && (!json.equals(""))){
				log.logErrorMessage("ClientFunctionTtyQuery::execute(): exception " 
						+ jex.toString()
						+ ", json string = "
						+ json.toString());
				JSONObject error = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
				root.getLbusResponder().sendResponse(lbusMsg, error.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} else {
				log.logErrorMessage("ClientFunctionTtyQuery::execute(): NULL payload! -- but this is okay");
			}
		} 
		
		// A non-null response means the radio is off. The mode is then not read, success stays
		// false, and the error built below replaces this response.
		response = root.getJSONResponseForRadioOn();
				
		if(response == null) {  // So far, so good
			
			LowLevelTILAudio.TtyModePayload payload;
			
			payload = LowLevelTILAudio.getTtyMode();
			
			switch (payload.status) {
			// Any status other than SUCCESS leaves success false, which produces error 102 below.
			default:	// or failed
				break;
			case SUCCESS:
				success = true;
				mode = payload.mode.toString();
				break;
			}
		}
		
		// subscribe if necessary
		if (subscribe) {
			// The subscription happens even when reading the mode failed, so the client still gets
			// later TTY notifications.
			root.getLbusNotifier().subscribe("ttyquery", lbusMsg.getSvcMsg());
		}
		
		// send the current tty mode as a response to this request
		if (!success) {
			ecode 				= 102;
			etext 				= "Carrier network returned failure";
			response 	= LbusResponder.getNewStandardResponse(success, ecode, etext);
			
			try {
				// Echoes the subscribe flag so the client can tell whether it was subscribed
				// despite the error.
				response.put(ARG_SUBSCRIBE, subscribe);
			} catch (JSONException e) {
				log.logMessage(
					"ClientFunctionTtySet::execute(): exception " + e.toString());
			}	

		} else {
			response = buildTtyStatus(mode, subscribe);
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	/**
	 * <p>Static convenience method to build the current TTY status JSONObject.</p>
	 * <p>This looks the same for notifications and responses to ttyQuery.</p>
	 * 
	 * @param mode tty mode
	 * @param subscribed true if client subscribed to notifications 
	 * @return a JSONObject populated with TTY status
	 */
	public static JSONObject buildTtyStatus(String mode, boolean subscribed) {
		// Returns null if building the JSON fails. Callers must check for null before using the
		// result.
		QNDLogger log = TelephonyServer.getLog();
		JSONObject response = null;
		
		try {
			JSONObject jsonParams 		= new JSONObject();
			jsonParams.put(RSP_MODE, mode);
			// The mode object is serialized into the text slot of the standard response. For
			// example, mode "full" gives {"mode":"full"} as that text.
			String etext = jsonParams.toString();
			response = LbusResponder.getNewStandardResponse(true, 0, etext);
			response.put("subscribed", subscribed);
		} catch (JSONException jex) {
			log.logMessage(
					"ClientFunctionTtySet::execute(): exception " + jex.toString());
			response = null;
		}

		return response;
	}
}
