/*
 * Serves the hangup family of bus commands and picks the action from the first message argument.
 * execute first rejects the request when the telephony layer is offline or the modem is off, so
 * the helper methods run only on a ready layer. Each helper sends exactly one response and returns
 * the handler's OK or ERROR code. A low-level result of 0 means success.
 */
package com.belraria.telephony;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionHangup extends AbstractClientFunction {

    /**
     * execute dispatches on the first argument string ("all", "mmi", and so on), not on these
     * constants.
     */
    public static final String cmdName = "hangup";
    public static final String cmdName_All = "hangupAll";
    public static final String cmdName_AllConference = "hangupAllConference";
    public static final String cmdName_AllActive = "hangupAllActive";
    public static final String cmdName_ActiveCall = "hangupActiveCall";
    public static final String cmdName_AllHeld = "hangupAllHeld";
    public static final String cmdName_MMI = "hangupMMI";
    
    public static final String ARG_IN_ID = "id";
    
    public ClientFunctionHangup() {
     
    } 

    public ClientFunctionHangup(TelephonyServer root) {
        super(root);
    } 

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        String[] fnargs = lbusMsg.getArgs();
        String subcmd = "";
        if (fnargs != null && fnargs.length >= 1) {
            subcmd = fnargs[0];
        }
        
        JSONObject Response = null;
        // Offline or TIL-off states answer -1 and a powered-off radio answers 1, before any
        // subcommand is looked at.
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
        
        // Matching is exact and case-sensitive; a missing argument or an unrecognized value such
        // as "All" falls through to the single-call hangup by id.
        if (subcmd.equals("all")) {
            return hangupAll(lbusMsg);
        } else if (subcmd.equals("allActive")) {
            return hangupAllActive(lbusMsg);
        } else if (subcmd.equals("allHeld")) {
            return hangupAllHeld(lbusMsg);
        } else if (subcmd.equals("allConference")) {
            return hangupAllConference(lbusMsg);
        } else if (subcmd.equals("mmi")) {
            return hangup(lbusMsg, true, false);
        } else if(subcmd.equals("activeCall")) {
            return hangup(lbusMsg, false, true);
        } else {
            return hangup(lbusMsg, false, false);
        } 
    }  
    
    /**
     * hangupAll, hangupAllActive and hangupAllConference each make one low-level call and map 0 to
     * success and any other value to error 101.
     */
    public int hangupAll(LunaBusMessage lbusMsg) {
        int tilResultCode = LowLevelTILCallHandling.hangupAll();

        JSONObject Response = null;
        int rc;
        if(tilResultCode == 0) {
            Response = LbusResponder.getStandardResponse(true, 0, "");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        } else {
            Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
    
    public int hangupAllActive(LunaBusMessage lbusMsg) {
        int tilResultCode = LowLevelTILCallHandling.hangupAllActive();
       
        JSONObject Response = null;
        int rc;
        if(tilResultCode == 0) {
            Response = LbusResponder.getStandardResponse(true, 0, "");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        } else {
            Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
    
    /**
     * Success is reported whenever the held-call list exists, including when it is empty; only a
     * null list gives error 101.
     */
    public int hangupAllHeld(LunaBusMessage lbusMsg) {
        JSONObject Response;
        int rc;
        
        Response = LbusResponder.getStandardResponse(true, 0, "");
        rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        ArrayList<PhoneCall> calls = root.getHeldCalls();
        if(calls == null) {
            Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        else {
            for(PhoneCall call : calls) {
                int callid = call.getTilCallId();
                // Each held call is hung up by its TIL id; the return value does not affect the
                // response.
                LowLevelTILCallHandling.hangupCall(callid);
            }
        } 
        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
    
    public int hangupAllConference(LunaBusMessage lbusMsg) {
        int tilResultCode = LowLevelTILCallHandling.hangupAllConference();
        JSONObject Response = null;
        int rc;
        if(tilResultCode == 0) {
            Response = LbusResponder.getStandardResponse(true, 0, "");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        } else {
            Response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        root.getLbusResponder().sendResponse(lbusMsg, Response.toString());
        return rc;
    }
    
    /**
     * Reads the call id from the payload and resolves it by mode. For mmi it is an order index
     * into the server's calls, and for activeCall an order index into active calls. Otherwise it
     * is used directly as the TIL call id.
     */
    public int hangup(LunaBusMessage lbusMsg, boolean mmi, boolean activeCall) {
        QNDLogger log = TelephonyServer.getLog();

        JSONObject jsonin = null;
        JSONObject response = null;
        int rc = 0;
        int callId = -1;
        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if (jsonin != null) {
                // getInt throws when id is missing or not a number, and a null payload leaves
                // callId at -1; both end in error 100 below, as does an explicit id of -1.
                callId = jsonin.getInt(ARG_IN_ID);
             }
        } catch (JSONException jex) {
            if (jsonin != null) {
                log.logMessage("ClientFunctionHangup::execute(): exception " + jex.toString() +
                        " , json string = " + jsonin.toString());
            } else {
                log.logMessage("ClientFunctionHangup::execute(): exception " + jex.toString());
            }
            callId = -1;
        }
        if (callId == -1) {
            response = LbusResponder.getNewStandardResponse(false, 100, 
                    "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        if (mmi) {
            // An index with no call is answered with error 100; a found call's TIL id then gets
            // bit 0x10000 set, e.g. TIL id 3 becomes 0x10003 (65539).
            PhoneCall call = root.getNthOrderCall(callId);
            if (call == null) {
                response = LbusResponder.getNewStandardResponse(false, 100, 
                        "One of more parameters are invalid");
                root.getLbusResponder().sendResponse(lbusMsg, response.toString());
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            // flag the TIL call id as an MMI hangup
            callId = call.getTilCallId() | 0x10000;         
        } else if (activeCall) {
            // A missing active call at this order index yields error 100; otherwise its TIL id
            // replaces the index.
            PhoneCall call = root.getNthOrderActiveCall(callId,false);
            if (call == null) {
                response = LbusResponder.getNewStandardResponse(false, 100, 
                        "One of more parameters are invalid");
                root.getLbusResponder().sendResponse(lbusMsg, response.toString());
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            callId = call.getTilCallId();
        }

        // In the default mode the client's id reaches the low-level layer unchanged.
        int tilResultCode = LowLevelTILCallHandling.hangupCall(callId);
        if (tilResultCode == 0) {
            response = LbusResponder.getStandardResponse(true, 0, "");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        } else {
            response = LbusResponder.getNewStandardResponse(false, 101, "General error");
            rc = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        return rc;
    }
}
