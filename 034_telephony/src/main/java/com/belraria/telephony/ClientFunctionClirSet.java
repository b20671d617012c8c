package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle clirSet service calls.
 */
public class ClientFunctionClirSet extends AbstractClientFunction {
	public static final String cmdName="clirSet";
	public static final String ARG_IN_RESTRICT="restrict";
	
	public ClientFunctionClirSet(){}
	public ClientFunctionClirSet(final TelephonyServer root){
		super(root);
	}

	@Override
	public int execute(final LunaBusMessage lbusMsg, String... optArgs) {
		final QNDLogger log = TelephonyServer.getLog();
		JSONObject response;
		String etext = "";
		int ecode=0;
		JSONObject jsonin = null;
		boolean restrict = false;

		try {
			jsonin = lbusMsg.getSvcMsg().getJSONPayload();
			if (null==jsonin) {
				log.logMessage("ClientFunctionClirSet::execute(): NULL payload!");
				return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
			}
			// Without "restrict" the request clears the restriction.
			restrict = jsonin.optBoolean(ARG_IN_RESTRICT);
		} catch (JSONException jex) {
			if (null==jsonin) {
				log.logMessage("ClientFunctionClirSet::execute(): NULL payload!");
			} else {
				log.logMessage("ClientFunctionClirSet::execute(): exception " + jex.toString() + ", json string = " + jsonin.toString());
			}
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
		
		/* reject the request while the network isn't ready */
		response = root.getJSONResponseForNetworkReady();
		if (null != response) {
			root.getLbusResponder().sendResponse(lbusMsg, response.toString());
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR; 	
		}

		final LowLevelReturnCode rc = LowLevelTILGSMServices.getOutgoingCallerIdRestrictionProvisioningStatus();

		// Under a permanent mode the per-call setting cannot be changed, so error 104 is sent and
		// nothing is stored; nor is it when the status query fails.
		switch(rc){
		case NOTPROVISIONED:
		case PROVISIONED:
    		ecode = 104;
    		etext = "Authorization invalid";
    		response = LbusResponder.getStandardResponse(false, ecode, etext);
			break;
		case FDNRESTRICTED:
    		ecode = 108;
    		etext = "FDN restricted. Operation not permitted.";
    		response = LbusResponder.getStandardResponse(false, ecode, etext);
			break;
		case GENERAL_FAILURE:
    		ecode = 102;
    		etext = "Carrier network returned failure";
    		response = LbusResponder.getStandardResponse(false, ecode, etext);
			break;
		default:
			// The temporary modes, and any other code, store the setting and report success.
			root.setCallerIdTransmissionRestricted(restrict);
    		response = LbusResponder.getStandardResponse(true, ecode, etext);
    		break;
		}
		
		root.getLbusResponder().sendResponse(lbusMsg, response.toString());
		// ecode stays 0 only on the default branch.
		if(ecode == 0){
			return TelephonyServer.HANDLE_METHOD_RETURN_OK;
		}else{
			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
		}
	}
}
