/*
 * Turns call forwarding on or off for one condition and bearer. The payload is parsed and checked
 * in order: non-empty strings, network ready, then valid enum names (otherwise error 100). The
 * result of setCallForwardingActivation maps to success, to 108 for an FDN restriction, or to 102
 * for anything else. Only on success is a forward-subscription payload built and notified to
 * "forward" subscribers, after the caller has been answered.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionForwardingActivate  extends AbstractClientFunction {
 

    /* cmdName for event handling in TelephonyServer */
    final static public String cmdName = "forwardActivate";

    /* json field names for the payload */
    final static public String ARG_IN_CONDITION = "condition";
    final static public String ARG_IN_BEARER      = "bearer";
    final static public String ARG_IN_ACTIVATE    = "activate";

    public ClientFunctionForwardingActivate() {
       super();
    }

    public ClientFunctionForwardingActivate(TelephonyServer root) {
       super(root);
    }
    
    /*
     * LBUS activation of forwarding service of GSM modem.
     * 
     * 1 payload
     * 
     *    json: condition, bearer, activate
     * 
     */
    @Override
    public int execute(LunaBusMessage lbusMsg, String ... optArgs) {      
      final QNDLogger log = TelephonyServer.getLog();
      
      String subscriptionResponse = null;
      JSONObject jsonin = null;
      String condition = null;
      String bearer = null;
      boolean activate = false;
      
      // Parse input JSON payload
      try {
         jsonin = lbusMsg.getSvcMsg().getJSONPayload();      
         if(jsonin == null) {
            log.logMessage("ClientFunctionForwardingActivate::execute(): NULL payload!");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         } else {
            condition = jsonin.optString(ARG_IN_CONDITION);
            bearer      = jsonin.optString(ARG_IN_BEARER);
            // optBoolean defaults to false, so a payload without "activate" requests deactivation.
            activate      = jsonin.optBoolean(ARG_IN_ACTIVATE);
         }
      } catch (JSONException jex){
         if(jsonin == null) {
            log.logMessage("ClientFunctionForwardingActivate::execute(): NULL payload!");
         } else {
            log.logMessage("ClientFunctionForwardingActivate::execute(): exception " + jex.toString() + ", json string = "
                  + jsonin.toString());
         }
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;        
      }

      // Missing fields come back as empty strings from optString, and this exit sends no response.
      if (condition == null || bearer == null || condition.equals("") || bearer.equals("")) {
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      /* If there is no connection to network then bail out before trying to send data over AT interface.
       */
      JSONObject response = root.getJSONResponseForNetworkReady();     
      if (response != null ) {
         (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
    
     LowLevelReturnCode rc;
     
     try {
         // Either valueOf throws IllegalArgumentException for a string that is not an exact
         // constant name, which is caught below as error 100.
         rc = LowLevelTILGSMServices.setCallForwardingActivation(           
             LowLevelTILGSMServices.ForwardCondition.valueOf(condition),
             LowLevelTILGSMServices.Bearer.valueOf(bearer),
             activate);
     } 
     catch (IllegalArgumentException e) {
         TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionForwardActivate: bad parameter: " + e);        
         response = LbusResponder.getNewStandardResponse(false, 100,
                 "One of more parameters are invalid");
         (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }      
         
     switch (rc) {            
         case SUCCESS:
            response = LbusResponder.getStandardResponse(true, 0, "");
            // Bearer.valueOf cannot throw here because the same conversion already succeeded
            // above. condition is passed as the raw string.
            subscriptionResponse = CommonJSON.extended_ForwardSubscription(
                  LowLevelTILGSMServices.Bearer.valueOf(bearer), condition, activate, "");
            break;
         case FDNRESTRICTED:
             response = LbusResponder.getNewStandardResponse(false, 108,
                 "FDN restricted. Operation not permitted.");
             break;
         default:
             response = LbusResponder.getNewStandardResponse(false, 102,
                 "Carrier network returned failure");
             break;
     }         
      
     (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
     
     // subscriptionResponse is set only in the SUCCESS case, so subscribers hear of a change only
     // when the call returned SUCCESS.
     if (subscriptionResponse != null) {
        this.root.getLbusNotifier().sendNotificationToSubscribers("forward", subscriptionResponse);
     }
     
     // OK is returned even for 108 and 102 replies; only the earlier exits return the error code.
     return TelephonyServer.HANDLE_METHOD_RETURN_OK;  
  }
    
}
