/*
 * Handles gotoDefaultState by calling resetRadio in the low-level runtime management layer and
 * replying with success or a general error.
 */
package com.belraria.telephony;

import org.json.JSONObject;

public class ClientFunctionGotoDefaultState extends AbstractClientFunction {

    public static final String cmdName = "gotoDefaultState";

    public ClientFunctionGotoDefaultState() {
        
    } 

    public ClientFunctionGotoDefaultState(TelephonyServer root) {
        super(root);
    }
    
    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        JSONObject Response = null;
        
        // Only the offline and TIL-off states block the reset; a radio-off state still goes on to
        // resetRadio.
        if (root.getInitState() == TelephonyServer.InitState.LSOFFLINE
                || root.getInitState() == TelephonyServer.InitState.TIL_OFF) {
            Response = LbusResponder.getNewStandardResponse(false,
                    -1, "Telephony layer not ready");
        }

        if (Response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        } 
        
        // A resetRadio result of 0 is treated as failure and any nonzero value as success; rc is
        // then reused to hold the handler return code.
        int rc = LowLevelTILRuntimeManagement.resetRadio();
        if (rc == 0) {
            Response = LbusResponder.getNewStandardResponse(false,
                    101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        } else {
            Response = LbusResponder.getStandardTrueResponse();
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        }

        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
}
