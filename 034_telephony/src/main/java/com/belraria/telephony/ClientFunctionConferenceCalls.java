/*
 * Joins the active and held calls into a conference. The server's init state and both phone lines
 * are checked first, and any failed check sends an error reply at once. Otherwise the low-level
 * conference call runs, and its result chooses both the reply and the code returned to the
 * dispatcher.
 */
package com.belraria.telephony;

import org.json.JSONObject;

/**
 * Class to handle conference service calls.
 */
public class ClientFunctionConferenceCalls extends AbstractClientFunction {
	public static final String cmdName="conference";
	
	public ClientFunctionConferenceCalls(){}
	public ClientFunctionConferenceCalls(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		JSONObject Response = null;
		int rc=0;
		
		//error checking
		if(root.getInitState() == TelephonyServer.InitState.LSOFFLINE || root.getInitState() == TelephonyServer.InitState.TIL_OFF  ){
			Response = LbusResponder.getNewStandardResponse(false, -1, "Telephony layer not ready");
		}else if(root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF){
			Response = LbusResponder.getNewStandardResponse(false, 1, "Phone modem is off");
		}else if(root.getPhoneLines()[0].isEmpty() || root.getPhoneLines()[1].isEmpty()){
			Response = LbusResponder.getNewStandardResponse(false, 2, "Must have an active call and on-hold call to conference");
		}
			
		//if errored, send error and return.
    	if(null != Response){
    		root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
    		return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    	}
		
    	//call TIL 
    	rc = LowLevelTILCallHandling.conference();
    	// Only a result of 1 counts as failure; any other value, 0 included, is treated as
    	// success.
    	if (rc==1) {
			Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
			// From here on rc holds the dispatcher return value rather than the low-level result.
			rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
    	} else {
		    Response = LbusResponder.getStandardTrueResponse();
		    rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
    	}

	    //send response to caller
    	root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
    	return rc;
	}
}
