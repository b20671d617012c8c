/*
 * Handles the swap command by calling the low-level holdswap and replying with success or a
 * general error, after the same readiness checks the other call commands use.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class ClientFunctionHoldSwap extends AbstractClientFunction {

    public static final String cmdName = "swap";

    public ClientFunctionHoldSwap() {
        
    } 

    public ClientFunctionHoldSwap(TelephonyServer root) {
        super(root);
    } 
    
    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        JSONObject Response = null;
        // Offline or TIL-off gives -1 and radio off gives 1, each sent as the only response.
        if (root.getInitState() == TelephonyServer.InitState.LSOFFLINE
                || root.getInitState() == TelephonyServer.InitState.TIL_OFF) {
            Response = LbusResponder.getNewStandardResponse(false, -1, 
                    "Telephony layer not ready");
        } else if (root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF) {
            Response = LbusResponder.getNewStandardResponse(false, 1, 
                    "Phone modem is off");
        } 
        
        if (Response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        int rc = LowLevelTILCallHandling.holdswap();
        // Only a return value of 1 is treated as failure; 0 or any other value is reported as
        // success, and rc is then reused for the handler return code.
        if (rc == 1) {
            Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        } else {
            Response = LbusResponder.getStandardTrueResponse();
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        }
        
        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
}
