package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle callsGetAll service calls.
 */
public class ClientFunctionCallsGetAll extends AbstractClientFunction {
	public static final String cmdName="callsGetAll";
	
	public ClientFunctionCallsGetAll(){}
	public ClientFunctionCallsGetAll(final TelephonyServer root){
		super(root);
	}

	/**
	 * Returns 10 in every case, including when the payload fails to parse; a bad payload only logs
	 * and falls back to a plain query.
	 */
	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		boolean subscribe=false;
		
		//check payload for special options (eg: subscribe)
    	final String JSONpayload = lbusMsg.getSvcMsg().getPayload();
    	if(null != JSONpayload && !JSONpayload.equals("")){
    		/* parse the JSON string in the message */
       		JSONObject opts;
			try {
				opts = new JSONObject(JSONpayload);
	   	    	subscribe = opts.optBoolean("subscribe", false);
			} catch (JSONException jex) {
	    		TelephonyServer.getLog().logErrorMessage("ClientFunctionNetworkStatusQuery::execute(): (get opt) exception " + jex.toString());
			}
    	}
		
		/* a subscription request is added to the list before the response is built */
		if(subscribe){
			// Subscribing before the response is built and sent means a change arriving in between
			// still reaches this caller.
			root.getLbusNotifier().subscribe("macrocalls", lbusMsg.getSvcMsg());
		}
		
		PhoneCallList[] lines = root.getPhoneLines();
		PhoneCallList pending = root.getPendingCallList();
		String eventCallsString=null;
		
		/* a single pending call is reported as disconnected */
    	if(pending.isSingleCall()){
    		PhoneCall pendingCall = pending.getSingle();
    		if(null != pendingCall){
    			eventCallsString = CommonJSON.eventCalls(pendingCall, "disconnected", pendingCall.getCallState().toString());
    		}
    	}
		
		// Assumes getPhoneLines() holds at least two entries; eventCallsString stays null when
		// there is no single pending call.
		final String response = CommonJSON.macroEventCalls(eventCallsString,lines[0], lines[1], root.getActiveLine(), "query", subscribe);
		//send the response
		root.getLbusResponder().sendResponse(lbusMsg, response);
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
