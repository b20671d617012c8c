/*
 * Forwards an incoming USSD message to ussd subscribers: the payload argument is decoded using the
 * encoding argument and wrapped as {"eventUssd":{"payload":...}}.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionUssd extends AbstractFunction {
    public final static int ARG_ENCODING = 0;
    public final static int ARG_PAYLOAD = 1;
    
    public final static int ARG_MIN = 2;

    @Override
    public int execute(String cmdName, String[] args) {
        final QNDLogger log = TelephonyServer.getLog();
        log.logMessage(Level.FINEST,"FunctionUssd::execute()");
        
        // At least two arguments are required, encoding first and payload second; any extra
        // arguments are ignored.
        if (args == null || args.length < ARG_MIN) {
        	TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionUssd: unexpected number of arguments");
        	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        final String notificationKey = "ussd";
        String jsonString = null;

        try {
            // start the JSON string
        	jsonString = new JSONStringer().object().key("eventUssd").object().key("payload")
        		.value(TILString.decodeString(args[ARG_ENCODING],args[ARG_PAYLOAD])).endObject().endObject().toString();
        	
        }catch(JSONException jex){
        	// A JSON build failure returns an error without logging and without notifying anyone.
        	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        if (jsonString != null)
        	root.getLbusNotifier().sendNotificationToSubscribers(notificationKey, jsonString);
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
