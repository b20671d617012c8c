/*
 * Answers getProvisioningStatus on CDMA platforms with whether voice and data are provisioned. On
 * other platforms it returns an error without sending a response. If telephony is not initialized,
 * it sends the server's ready-made error. Otherwise it has the low-level CDMA services fill a
 * two-element array and returns the values as a JSON string in the text of the standard response.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionGetCDMAProvisioningStatus extends AbstractClientFunction {

    public static final String cmdName = "getProvisioningStatus";    
    
    private static final String RSP_TAG_VOICE = "voice";
    private static final String RSP_TAG_DATA = "data";
    
    public ClientFunctionGetCDMAProvisioningStatus() {
    	
    }	
    	
    public ClientFunctionGetCDMAProvisioningStatus(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();
        boolean success = false;
        int ecode = 0;
        String etext = "";
        
        if (!root.isPlatformCDMA()) {
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        } 
        
        JSONObject response = root.getJSONResponseForTelephonyInitialized();
        if (response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // The callee fills index 0 with the voice flag and index 1 with the data flag; both are
        // read as booleans below.
        Boolean[] retValues = new Boolean[2];
        LowLevelReturnCode rc = LowLevelTILCDMAServices.getProvisioningStatus(retValues);

        // Only GENERAL_FAILURE counts as failure; any other return code leads to reading the
        // array.
        if (rc == LowLevelReturnCode.GENERAL_FAILURE) {
            ecode = 2;
            etext = "Retrieval of provisioning status failed";
        } else {
            try {
                JSONObject jsonParams = new JSONObject();    
                jsonParams.put(RSP_TAG_VOICE, retValues[0].booleanValue());
                jsonParams.put(RSP_TAG_DATA, retValues[1].booleanValue());
                // The voice/data object travels serialized as the text field of the standard
                // response, e.g. {"voice":true,"data":false}.
                etext = jsonParams.toString();
                success = true;

            } catch (JSONException jex) {
                log.logMessage("ClientFunctionGetCDMAProvisioningStatus::execute(): exception " + jex.toString());
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
        }
        response = LbusResponder.getNewStandardResponse(success, ecode, etext);
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
