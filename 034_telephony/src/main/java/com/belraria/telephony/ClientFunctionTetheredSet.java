package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This subclass of AbstractClientFunction implements the 'tetheredSet'
 * LunaBus method for CDMA.
 *
 * <p>This class is called when the server receives a request to set the tethered state.</p>
 */

public class ClientFunctionTetheredSet extends AbstractClientFunction {
	
	/**
	* The LunaBus 'msgid'.
	*/
	public static final String cmdName = "tetheredSet";
	
	/**
	* The JSON payload key identifier for 'enable'.
	*/
	public static final String ARG_IN_ENABLE = "enable";

	/**
	 * Create an instance of the function.
	 */
	public ClientFunctionTetheredSet() {
		super();
	}
	
	/**
	 * Create an instance of the function.
	 */
	public ClientFunctionTetheredSet(TelephonyServer root) {
		super(root);
	}

	
	/**
	 * Returns 10 only after a success or carrier-failure response is sent. Returns 11 on a missing
	 * or unreadable payload (no response sent) or when the network-ready check already answered.
	 */
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
		QNDLogger log = TelephonyServer.getLog();
		JSONObject jsonin = null;
		boolean enable = false;
		
		log.logMessage("ClientFunctionTetheredSet::execute()");
		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if(jsonin == null) {
				log.logMessage(Level.SEVERE, 
						"ClientFunctionTetheredSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			} 
			// A missing or non-boolean "enable" reads as false, so such a request turns tethering
			// off instead of failing.
			enable 			= jsonin.optBoolean(ARG_IN_ENABLE);

		} catch (JSONException jex) {
			if(jsonin == null) {
				log.logMessage(Level.SEVERE, 
						"ClientFunctionTetheredSet::execute(): NULL payload!");				
			} else {
				log.logMessage(
						"ClientFunctionTetheredSet::execute(): exception "  
						+ jex.toString()
						+ ", json string = "
						+ jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		} 
		
		// A non-null response means the network is not ready. That response goes back to the
		// caller and the modem is never called.
		JSONObject response = root.getJSONResponseForNetworkReady();
		if(response != null) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}

		
		LowLevelReturnCode rc;
		// Make call to notify modem of the tethered state
		rc = LowLevelTILCDMAServices.setTetheredEnabled(enable);

		switch (rc) {
		// Any code other than SUCCESS is reported as error 102, not only an explicit failure.
		default:	// or failed
			response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
			break;
		case SUCCESS:
			response = LbusResponder.getStandardResponse(true, 0, "");
			break;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());

		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

}
