/*
 * Subscribes the caller to the event tree named by the payload's "events" field. It stores the
 * caller's service message with the bus notifier and acknowledges with a success response. For the
 * "signal" tree it then pushes the last known signal strength to signal subscribers. Every
 * parameter failure sends a code-100 response before returning the error code.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Subscribe on system and call events
 *
 */
public class ClientFunctionSubscribe extends AbstractClientFunction
{
	/**
	 * function name
	 */
	public static final String cmdName = "subscribe";

	
	
	/** constructors */
	public ClientFunctionSubscribe(){}	
	public ClientFunctionSubscribe(TelephonyServer root){super(root);}
	
	@Override
	public int execute(LunaBusMessage lbusMsg, String ... optArgs)
	{
	    QNDLogger log = TelephonyServer.getLog();
		
	    JSONObject json = null;
	    String subKey = null;
	    
	    try 
	    {
	    	// A null payload gets an invalid-parameter reply here, unlike the simbook handlers,
	    	// which return without answering.
	    	json = lbusMsg.getSvcMsg().getJSONPayload();
	    	if(json == null)
	    	{
	    		log.logErrorMessage("ClientFunctionSubscribe::execute(): NULL payload!");
	    		JSONObject standardResponse = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
				root.getLbusResponder().sendResponse(lbusMsg, standardResponse.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    	}
		
	    	subKey = json.optString("events");
	    }
	    catch (JSONException jex)
	    {
	    	if(json == null)
	    		log.logErrorMessage("ClientFunctionSubscribe::execute(): NULL payload!");
	    	else
	    		log.logErrorMessage("ClientFunctionSubscribe::execute(): exception " + jex.toString() + 
	    				", json string = " + json.toString());
	    			
	    	JSONObject standardResponse = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, standardResponse.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
	    }
	    		
	    // Guards the subscribe call against a null key. The reply matches the one for other
	    // parameter errors.
	    if(subKey == null)
	    {
	    	log.logErrorMessage("ClientFunctionSubscribe::execute(): NULL payload!, second check");
    		JSONObject standardResponse = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
			root.getLbusResponder().sendResponse(lbusMsg, standardResponse.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    	}
	    		
		// The service message is kept by the notifier so that later notifications under subKey can
		// reach this caller.
		root.getLbusNotifier().subscribe(subKey, lbusMsg.getSvcMsg());
		log.logMessage("ClientFunctionSubscribe::execute(): Successfully subscribed message Id " + lbusMsg.getSvcMsg().getId() +
				" to the '" + subKey + "' subscription tree");
		
		// The acknowledgement is sent before the signal push, so the caller gets the success
		// response first and the current value after it.
		JSONObject standardResponse = LbusResponder.getStandardResponse(true, 0, "");
		root.getLbusResponder().sendResponse(lbusMsg, standardResponse.toString());
		
		// Only the exact key "signal" triggers the immediate push. Other keys wait for the next
		// real event.
		if(subKey.equals("signal"))
		{
			// only hack out the signal event once (per call by an app)
			// TODO: we may want to fix this hack later!
		    hackMeOnce_SendSignal_PostAction(root.getLastSignalStrengthValue());
		}
		
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}

	
	/**
	 * just to send the last signal value upon an application's subscription...
	 * TODO: consider fixing this hack 
	 */
	private void hackMeOnce_SendSignal_PostAction(int rssi)
	{
	    // Builds an eventSignal object whose value is rssi; an rssi of 3, for example, gives
	    // eventSignal with value 3. It is sent to every subscriber of "signal", not only the new
	    // one. If building the JSON fails, nothing is sent.
	    String jsonString = null;
	    try
		{			
			// create the subscription response for the event
	    	jsonString = new JSONStringer().object()
			.key("eventSignal").object()
			    .key("value").value(rssi)
			    .endObject()
			    .endObject().toString();						
	    	
		}
		catch (JSONException jex){ return; }
	    
	    // notify the subscribers
        if(jsonString != null)
    		root.getLbusNotifier().sendNotificationToSubscribers("signal", jsonString);
	}


}
