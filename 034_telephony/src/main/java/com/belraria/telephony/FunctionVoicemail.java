package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONStringer;

public class FunctionVoicemail extends AbstractFunction {
    public final static int ARG_COUNT_1 = 0;
    public final static int ARG_COUNT_2 = 1;
    public final static int ARG_PRIORITY = 2;
    
    /**
     * With ARG_MIN at 2, a second argument must be present even though it is never read; the
     * priority argument is optional.
     */
    public final static int ARG_MIN = 2;
    
    public final String PRIORITY_HIGH = "high";

    public FunctionVoicemail() {
        super();
    }

    public FunctionVoicemail(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(String cmdName, String[] args) {
        TelephonyServer.getLog().logMessage(Level.FINEST,"FunctionVoicemail: execute: begin");
        
        if (args == null || args.length < ARG_MIN) {
        	TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionVoicemail: unexpected number of arguments");
        	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        // First arg is the line 1 voicemail count.
        int vmcount = 0;
        
        try {
        	// A non-numeric count is logged, the server's stored count is left unchanged, and the
        	// notification carries 0.
        	vmcount = Integer.valueOf(args[ARG_COUNT_1]);
        	root.setVoicemailCount(vmcount);
        }catch(NumberFormatException e) {
        	TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionVoicemail: bad voicemail count number: " + args[ARG_COUNT_1]);
        }

        final String notificationKey = LbusNotifier.SUBKEY_voicemail;
        // For example, args {"3","0","high"} on a non-GSM platform give
        // {"eventVoicemail":{"line1":3,"high":true}}; with only two arguments high is false.
        String jsonString = null;
        
        // on GSM the priority argument is not used
        try {
        	// start the JSON string
        	if (root.isPlatformGSM())
        		jsonString = new JSONStringer().object().key("eventVoicemail").object().key("line1")
        			.value(vmcount).endObject().endObject().toString();
        	else
        		jsonString = new JSONStringer().object().key("eventVoicemail").object().key("line1")
        			.value(vmcount).key("high").value(args.length > ARG_PRIORITY && args[ARG_PRIORITY].equals(PRIORITY_HIGH)).endObject().endObject().toString();
        }catch(JSONException jex){
        	return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        if (jsonString != null)
        	root.getLbusNotifier().sendNotificationToSubscribers(notificationKey, jsonString);

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
