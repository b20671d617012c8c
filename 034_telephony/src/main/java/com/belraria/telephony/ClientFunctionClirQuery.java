/*
 * Reports the outgoing caller-ID restriction settings. After the network-ready check it reads the
 * provisioning status from the GSM services layer and turns the return code into three flags. A
 * successful reply carries those flags as a JSON string in the text field of the standard
 * response; FDN restriction and any other code give errors 108 and 102.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle clirQuery service calls.
 */
public class ClientFunctionClirQuery extends AbstractClientFunction {
	public static final String cmdName="clirQuery";
	public static final String RSP_PERMANENT="permanent";
	public static final String RSP_DEFAULTRESTRICTED="defaultrestricted";
	public static final String RSP_RESTRICTED="restricted";
	
	public ClientFunctionClirQuery(){}
	public ClientFunctionClirQuery(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		JSONObject response;
		final QNDLogger log = TelephonyServer.getLog();
		boolean success=false;
		boolean permanent=false;
		boolean defaultrestricted=false;
		boolean restricted=false;
		int ecode=0;
		String etext="";
    	
		/* reject the request while the network isn't ready */
		response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		final LowLevelReturnCode rc = LowLevelTILGSMServices.getOutgoingCallerIdRestrictionProvisioningStatus();
		
		// The permanent modes report permanent=true with restricted left false, and only
		// defaultrestricted tells which way they apply. The temporary modes report permanent=false
		// and ask the server for the current per-call value.
		switch(rc){
		case NOTPROVISIONED:
			success=true;
			permanent=true;
			defaultrestricted=false;
			break;
		case PROVISIONED:		
			success=true;
			permanent=true;
			defaultrestricted=true;
			break;
		case TEMPORARYRESTRICTED:
			success=true;
			defaultrestricted=true;
			// The argument passes the network default to the server: true here for
			// TEMPORARYRESTRICTED, and false below for TEMPORARYALLOWED.
			restricted=root.getCallerIdTransmissionRestricted(true);
			break;
		case TEMPORARYALLOWED:
			success=true;
			defaultrestricted=false;
			restricted=root.getCallerIdTransmissionRestricted(false);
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
				jsonParams.put(RSP_PERMANENT, permanent);
				jsonParams.put(RSP_DEFAULTRESTRICTED, defaultrestricted);
				jsonParams.put(RSP_RESTRICTED, restricted);				
				// Example for TEMPORARYALLOWED with no stored restriction: the text becomes an
				// object with permanent false, defaultrestricted false and restricted false.
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionClirQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}					
		}
		
 	    response = LbusResponder.getNewStandardResponse(success, ecode, etext);
 	    root.getLbusResponder().sendResponse(lbusMsg, response.toString());
 	    // Returns OK even when the carrier reported a failure; that failure reaches the caller
 	    // only inside the reply.
 	    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
