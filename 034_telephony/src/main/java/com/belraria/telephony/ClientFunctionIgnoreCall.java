/*
 * Handles the ignore command, which marks a pending call as ignored and tells subscribers. After
 * the readiness checks it reads the call id, looks it up in the server's pending-call collection,
 * sets the ignored flag and replies. No low-level call handling is invoked here. The reply goes
 * out before two notifications: a calls event for the single call, and a macrocalls event that
 * wraps it with both phone lines, the active line and the tag "ignored".
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionIgnoreCall extends AbstractClientFunction {

    public static final String cmdName = "ignore";
    
    public static final String ARG_IN_ID = "id";
    
    public ClientFunctionIgnoreCall() {
     
    } 

    public ClientFunctionIgnoreCall(TelephonyServer root) {
        super(root);
    }

    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {

        JSONObject Response = null;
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

        
        QNDLogger log = TelephonyServer.getLog();

        JSONObject jsonin = null;
        JSONObject response = null;
        int rc = 0;
        int callId = -1;
        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if (jsonin != null) {
                // getInt throws on a missing or non-numeric id and a null payload leaves -1, so
                // all of these, plus an explicit -1, are rejected with error 100.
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
        // The id is used directly as the key into the pending collection; an id with no pending
        // call gives error 100.
        PhoneCall call = root.getPendingCallList().get(callId);
        if (call == null) {
            response = LbusResponder.getNewStandardResponse(false, 100, 
                    "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        call.setIgnored( true );

        response = LbusResponder.getStandardResponse(true, 0, "");
        rc = TelephonyServer.HANDLE_METHOD_RETURN_OK;

        root.getLbusResponder().sendResponse(lbusMsg, response.toString());

        // The event uses the call's current state name and the "info" tag, and its string is
        // reused inside the macrocalls event.
        String eventCallsString = CommonJSON.eventCalls(call, call.getCallState().toString(), "info");
        root.getLbusNotifier().sendNotificationToSubscribers("calls",
                eventCallsString);
        String jsonString = CommonJSON.macroEventCalls(eventCallsString,
                root.phoneLines[0], root.phoneLines[1], root.getActiveLine(), "ignored");
        root.getLbusNotifier().sendNotificationToSubscribers("macrocalls",
                jsonString);
        
        return rc;
    }
}
