/*
 * Reports the incoming caller-ID presentation status. After the network-ready check it asks the
 * GSM services layer for the provisioning status and maps the return code to a reply. A successful
 * reply carries a small JSON object, written out as text, in the text field of the standard
 * response; a failure carries an error code and message instead.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle clipQuery service calls.
 */
public class ClientFunctionClipQuery extends AbstractClientFunction {
	public static final String cmdName="clipQuery";
	public static final String RSP_PROVISIONED="provisioned";
	public static final String RSP_RESTRICTED="restricted";
	
	public ClientFunctionClipQuery(){}
	public ClientFunctionClipQuery(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject response;
		boolean success=false;
		boolean provisioned=false;
		boolean restricted=false;
		int ecode=0;
		String etext="";
    	
		/* reject the request while the network isn't ready */
		response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		final LowLevelReturnCode rc = LowLevelTILGSMServices.getIncomingCallerIdPresentationProvisioningStatus();
		
		switch(rc){
		case NOTPROVISIONED:
			success=true;
			break;
		case PROVISIONED:
			success=true;
			provisioned = true;
			// The restricted flag is read from the server only when presentation is provisioned;
			// NOTPROVISIONED reports both flags as false.
			restricted=root.getCallerIdPresentationRestricted();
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
				jsonParams.put(RSP_RESTRICTED, restricted);				
				// The parameters travel as a JSON string in the text slot, such as
				// {"provisioned":true,"restricted":false}.
				etext = jsonParams.toString();
			} catch (JSONException jex) {
				log.logMessage("ClientFunctionClipQuery::execute(): exception " + jex.toString());
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}					
		}

		response = LbusResponder.getNewStandardResponse(success, ecode, etext);
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		// FDN and carrier failures still return OK to the dispatcher; only a failure to build the
		// JSON returns an error code.
		return TelephonyServer.HANDLE_METHOD_RETURN_OK;
	}
}
