/*
 * Turns a tethering status token into a notification for tethered subscribers. The first argument
 * is parsed as a TILReturnCode and mapped to an enabled flag. The flag is then wrapped in a
 * standard success response with subscribed set to true and an extended object holding the flag.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class FunctionTethered extends AbstractFunction {
    public final static int ARG_STATUS = 0;
    public FunctionTethered() {
        super();
    }

    public FunctionTethered(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(String cmdName, String[] args) {
        TelephonyServer.getLog().logMessage(Level.FINEST,"FunctionTethered: execute: begin");
        
        TILReturnCode rc = null;
        boolean enabled = false;
        try {
        	// A token that is not a TILReturnCode name returns an error before any notification
        	// goes out.
        	rc = TILReturnCode.valueOf(args[ARG_STATUS]);
        }catch(IllegalArgumentException e) {
    		TelephonyServer.getLog().
				logMessage(Level.SEVERE,"FunctionTethered: execute: invalid status: "
						+ args[ARG_STATUS]);
    		return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;       	
        }
        
        switch(rc) {
        case enabled: enabled = true; break;
        case disabled: break;
        // Any other valid code is logged, but execution continues with enabled still false, so
        // subscribers are told tethering is off.
        default:
    		TelephonyServer.getLog().
				logMessage(Level.SEVERE,"FunctionTethered: execute: invalid status: "
						+ args[ARG_STATUS]);
            break;
        }
    
        JSONObject response = null;
        JSONObject jsonParams = new JSONObject();
        response = LbusResponder.getNewStandardResponse(true, 0, "");
        
    	try{
    		// For example, status "enabled" yields subscribed true and extended {"enabled":true};
    		// "disabled" yields {"enabled":false}.
    		response.put("subscribed", true);
    		jsonParams.put("enabled",enabled);
    		response.put("extended",jsonParams);
    	}catch(JSONException jex){
			TelephonyServer.getLog().logMessage("FunctionTethered::execute(): exception " + jex.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
    	
    	if (response != null)
        	root.getLbusNotifier().sendNotificationToSubscribers(LbusNotifier.SUBKEY_tethered, response);
    	
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
