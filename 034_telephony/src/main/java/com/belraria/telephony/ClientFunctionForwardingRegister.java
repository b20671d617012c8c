/*
 * Handles the forwardRegister bus request, which registers call forwarding through the low-level
 * GSM services. It reads number, condition, bearer and time from the JSON payload and fills in
 * defaults. It then checks network readiness and, on CDMA, the number length, converts condition
 * and bearer to enums and calls registerCallForwarding. On success a forward notification goes to
 * subscribers after the reply to the caller.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionForwardingRegister extends AbstractClientFunction {

    public static final String cmdName = "forwardRegister";
    
    public static final String ARG_IN_NUMBER = "number";
    public static final String ARG_IN_CONDITION = "condition";
    public static final String ARG_IN_BEARER = "bearer";
    public static final String ARG_IN_TIME = "time";
    
    public ClientFunctionForwardingRegister() {
       
    } 

    public ClientFunctionForwardingRegister(TelephonyServer root) {
        super(root);
    }   
    
    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs) {
        QNDLogger log = TelephonyServer.getLog();
        String subscriptionResponse = null;

        JSONObject jsonin = null;
        
        String number = null;
        String condition = null;
        String bearer = null;
        String time = null;
        try {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if (jsonin == null) {
                log.logMessage("ClientFunctionForwardingRegister::execute(): NULL payload!");
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            // optString yields an empty string for absent keys, so the checks below test for empty
            // text as well as null.
            number = jsonin.optString(ARG_IN_NUMBER);
            condition = jsonin.optString(ARG_IN_CONDITION);
            bearer = jsonin.optString(ARG_IN_BEARER);
            time = jsonin.optString(ARG_IN_TIME);
        } catch (JSONException jex) {
            if (jsonin == null) {
                log.logMessage("ClientFunctionForwardingRegister::execute(): NULL payload!");
            } else {
                log.logMessage("ClientFunctionForwardingRegister::execute(): exception " + jex.toString() +
                        ", json string = " + jsonin.toString());
            }
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        // A missing condition or bearer is an error except on CDMA, where both are replaced by the
        // unconditional condition and the default bearer; this error return sends no response to
        // the caller.
        if (condition == null || condition.equals("") || bearer == null || bearer.equals("")) {
            // CDMA falls back to unconditional forwarding on the default bearer
            if (!root.isPlatformCDMA()) {
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            } else {
                condition = LowLevelTILGSMServices.ForwardCondition.unconditional.toString();
                bearer = LowLevelTILGSMServices.Bearer.defaultbearer.toString();
            }
        }
        
        // The literal text "null" is treated the same as no number, so it becomes an empty string,
        // which the length check and the subscription flag below rely on.
        if (number == null||
                (number != null && number.equals("null"))) {
            number = "";
        }
        
        // An absent time is passed on as "0".
        if (time == null || time.equals("")) {
            time = "0";
        }
        
        // A non-null result here is a ready-made error response for a network that is not ready;
        // it is sent as is.
        JSONObject response = root.getJSONResponseForNetworkReady();
        if (response != null) {
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        // CDMA accepts only an empty number or exactly 10 characters; for example "5551234"
        // (length 7) is rejected with code 2, while "" passes.
        if (root.isPlatformCDMA() && number.length() != 10 && number.length() != 0) {
            response = LbusResponder.getNewStandardResponse(false, 2, "Phone number must be 10 digits");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        LowLevelReturnCode rc;
        try {
            // valueOf throws IllegalArgumentException when the text does not exactly match an enum
            // constant name, and that is answered with error 100 below.
            rc = LowLevelTILGSMServices.registerCallForwarding(number,
                   LowLevelTILGSMServices.ForwardCondition.valueOf(condition),
                   LowLevelTILGSMServices.Bearer.valueOf(bearer), time);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionForwardingRegister: bad parameter: "
                    + e);
            response = LbusResponder.getNewStandardResponse(false, 100, "One of more parameters are invalid");
            root.getLbusResponder().sendResponse(lbusMsg, response.toString());
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        switch (rc) {
        case SUCCESS:      
            response = LbusResponder.getStandardResponse(true, 0, "");
            // Bearer.valueOf cannot fail here because the same text already parsed above; the
            // boolean argument marks forwarding active only when a number was given.
            subscriptionResponse = CommonJSON.extended_ForwardSubscription(
                   LowLevelTILGSMServices.Bearer.valueOf(bearer), condition, ( !number.equals("") ), number);
            break;
        // Any return code other than SUCCESS and FDNRESTRICTED is reported as a carrier failure
        // with code 102.
        case FDNRESTRICTED:
            response = LbusResponder.getNewStandardResponse(false, 108, 
                    "FDN restricted. Operation not permitted.");
            break;

        default:     
            response = LbusResponder.getNewStandardResponse(false, 102, 
                    "Carrier network returned failure");
            break;
        }
        root.getLbusResponder().sendResponse(lbusMsg, response.toString());
        
        // Only the SUCCESS branch sets subscriptionResponse, so failed registrations notify no
        // one.
        if (subscriptionResponse != null) {
            root.getLbusNotifier().sendNotificationToSubscribers(
                    "forward", subscriptionResponse);
        }
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
