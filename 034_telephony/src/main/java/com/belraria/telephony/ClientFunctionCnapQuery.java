/*
 * Reports the state returned by getCnapSettings. After the network-ready check, the return code is
 * mapped to provisioned and enabled flags, which go back as a JSON string in the text field of the
 * standard response. FDN restriction and any other code become errors 108 and 102, with no flags.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle cnapQuery service calls.
 */
public class ClientFunctionCnapQuery extends AbstractClientFunction {
	public static final String cmdName="cnapQuery";
	public static final String RSP_PROVISIONED="provisioned";
	public static final String RSP_ENABLED="enabled";
	
	public ClientFunctionCnapQuery(){}
	public ClientFunctionCnapQuery(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject response;
		boolean success=false;
		boolean provisioned=false;
		boolean enabled = false;
		int ecode=0;
		String etext="";
    	
		/* reject the request while the network isn't ready */
		response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		final LowLevelReturnCode rc = LowLevelTILGSMServices.getCnapSettings();
		
		// ENABLED and DISABLED both mean provisioned; NOTPROVISIONED leaves both flags false.
		switch(rc){
		case NOTPROVISIONED:
			success=true;
			break;
		case ENABLED:
			success=true;
			provisioned=true;
			enabled=true;
			break;
		case DISABLED:
			success=true;
			provisioned=true;
			break;
		case FDNRESTRICTED:
    		ecode = 108;
    		etext = "FDN restricted. Operation not permitted.";
			break;
		default:
    		ecode = 102;
    		etext = "Carrier network returned failure";
			break;
		}
		
		if(success){
			try{
				final JSONObject jsonParams = new JSONObject();
				jsonParams.put(RSP_PROVISIONED, provisioned);
				// "enabled" is included only when provisioned, so a not-provisioned reply holds
				// just {"provisioned":false}.
				if(provisioned){
					jsonParams.put(RSP_ENABLED, enabled);
				}
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionCnapQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}					
		}
		
 	    response = LbusResponder.getNewStandardResponse(success, ecode, etext);
 	    root.getLbusResponder().sendResponse(lbusMsg, response.toString());
 	    // Returns OK whenever a reply was built, including replies that carry error 108 or 102.
 	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
