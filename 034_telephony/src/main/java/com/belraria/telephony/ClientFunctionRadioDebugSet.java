/*
 * Handles the radioDebugSet bus request by reading "enable" and "subscribe" flags, optionally
 * registering the caller for "radiodebug" notifications, and then switching the radio's debug mode
 * through the CDMA programming layer. Every reply sent from here on carries a "subscribed" field
 * echoing the request. The not-ready check comes after subscription, so the order of those two
 * steps decides whether a not-ready caller stays subscribed.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client function to set the radio's debug mode.
 *
 * This function implements: /palm/telephony/radioDebugSet
 */
public class ClientFunctionRadioDebugSet extends AbstractClientFunction
{
	// Member Variables ---------------------------------------------------------------------------
	public final static String cmdName = "radioDebugSet";
	/**
	 * Payload key for the debug mode flag handed to setRadioDebugMode.
	 */
	public final static String ARG_IN_ENABLE = "enable";
	/**
	 * Payload key asking to be registered for "radiodebug" notifications.
	 */
	public final static String ARG_IN_SUBSCRIBE = "subscribe";
	
	// Functions ----------------------------------------------------------------------------------
	public ClientFunctionRadioDebugSet()                            { super();     }
	public ClientFunctionRadioDebugSet(TelephonyServer root) { super(root); }

	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs) 
	{
		QNDLogger log = TelephonyServer.getLog();
		
		// Extract param
		JSONObject jsonin = null;
		boolean enable = false;
		boolean subscribe = false;
		try 
		{
			// Extract params
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (jsonin == null)
			{
				log.logMessage(Level.SEVERE, "ClientFunctionRadioDebugSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// optBoolean yields false for absent keys, so an empty payload turns debug mode off
			// and does not subscribe.
			enable = jsonin.optBoolean(ARG_IN_ENABLE);
			subscribe = jsonin.optBoolean(ARG_IN_SUBSCRIBE);
		}		
		catch (JSONException jex) 
		{
			if (jsonin == null)
				log.logMessage(Level.SEVERE, "ClientFunctionRadioDebugSet::execute(): NULL payload!");
			else
				log.logMessage("ClientFunctionRadioDebugSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString()); 
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// The subscription is registered before the readiness check, so a client asking to
		// subscribe stays registered under "radiodebug" even when it then gets the not-ready
		// reply.
		if (subscribe)
			root.getLbusNotifier().subscribe("radiodebug", lbusMsg.getSvcMsg());
				
		// Ensure telephony ready
		JSONObject response = root.getJSONResponseForTelephonyInitialized();
		if (response != null) {
			// The not-ready reply also carries the subscribed flag; a failure to add it is dropped
			// silently and the reply still goes out.
			try {
				response.put("subscribed", subscribe);
			} catch (Exception ignored) {}
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		// Call TIL
		LowLevelReturnCode rc = LowLevelTILCDMAProgramming.setRadioDebugMode(enable);
		// Any return code other than SUCCESS is reported as error 102.
		switch(rc) {
			case SUCCESS:
				response = LbusResponder.getNewStandardResponse(true, 0);
				break;
			default:
				response = LbusResponder.getNewStandardResponse(false, 102, "Carrier network returned failure");
				break;
		}
		// A failure to add the flag is logged but does not stop the reply.
		try {
			response.put("subscribed", subscribe);
		} catch (Exception ignored) {
			log.logMessage(Level.SEVERE, "ClientFunctionRadioDebugSet::execute(): error adding subscribe to JSON object");
		}
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
// EOF
