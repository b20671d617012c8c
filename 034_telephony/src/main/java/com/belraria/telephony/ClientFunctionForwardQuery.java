/*
 * Answers a request for the call forwarding entries of one condition and bearer, read from the
 * network or, when "network" is false, from the SIM. Both strings must be non-empty, the root must
 * report the network ready, and each string must name an enum constant; otherwise an error is
 * returned or sent. An empty result gives error 102, and otherwise only the first entry's status
 * picks success, 108 or 102. On success all entries become a "status" array. The reply goes to the
 * caller and, as a notification, to "forward" subscribers, and a true subscribe flag adds the
 * caller to them afterwards.
 */
package com.belraria.telephony;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionForwardQuery  extends AbstractClientFunction {

   /* cmdName for event handling in TelephonyServer */
   final static public String cmdName = "forwardQuery";

   /* json field names for the payload */
   final static public String ARG_IN_CONDITION   = "condition";
   final static public String ARG_IN_BEARER      = "bearer";
   final static public String ARG_IN_SUBSCRIBE   = "subscribe";
   /**
    * Selects the source: true queries the network, false reads the SIM.
    */
   final static public String ARG_IN_NETWORK     = "network";

   /* json field names for the response */
   final static public String RSP_CONDITION   = "condition";
   final static public String RSP_NUMBER      = "number";
   final static public String RSP_ACTIVATED   = "activated";
   final static public String RSP_BEARER      = "bearer";
   final static public String RSP_STATUS      = "status";

   public ClientFunctionForwardQuery() {
      super();
   }

   public ClientFunctionForwardQuery(TelephonyServer root) {
      super(root);
   }
   
   
   /*
    * LBUS QUERY the GSM modem for callForwarding entries.
    * 1 payload
    * 
    * [in]  json: condition, bearer, subscribe, network
    * 
    * [out] json:  condition and status array
    */
   @Override
   public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
      final QNDLogger log = TelephonyServer.getLog();
      
      JSONObject jsonin = null;
      String condition = null;
      String bearer = null;
      boolean success = false;
      boolean subscribe = false;
      boolean network = true;
      int ecode = 0;
      String etext = "";
      
      // Parse input JSON payload
      try  {
         jsonin = lbusMsg.getSvcMsg().getJSONPayload();      
         if(jsonin == null) {
            log.logMessage("ClientFunctionForwardQuery::execute(): NULL payload!");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         } else {
            condition = jsonin.optString(ARG_IN_CONDITION);
            bearer      = jsonin.optString(ARG_IN_BEARER);
            subscribe      = jsonin.optBoolean(ARG_IN_SUBSCRIBE, false);
            // With these defaults, an absent "subscribe" does not subscribe and an absent
            // "network" queries the network.
            network      = jsonin.optBoolean(ARG_IN_NETWORK, true);
         }
      } catch (JSONException jex){
         if(jsonin == null) {
            log.logMessage("ClientFunctionForwardQuery::execute(): NULL payload!");
         } else {
            log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString() + ", json string = "
                  + jsonin.toString());
         }
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;        
      }

      // optString returns "" for an absent key, so the empty checks catch missing fields. This
      // exit sends no response to the caller.
      if (condition == null || bearer == null || condition.equals("") || bearer.equals("")) {
          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
   
      /* If there is no connection to network then bail out before trying to send data over AT interface.
       */
      JSONObject response = root.getJSONResponseForNetworkReady();     
      // A non-null object from the root is the ready check's own error reply and is forwarded
      // unchanged.
      if (response != null ) {
         (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      LowLevelTILGSMServices.CallForwardingStatus[] rc = null;
      
      try {
          if (network) {
              // valueOf throws IllegalArgumentException when the string is not the exact,
              // case-sensitive name of a constant, and the catch below turns that into error 100.
              rc = LowLevelTILGSMServices.getCallForwarding(
                      LowLevelTILGSMServices.ForwardCondition.valueOf(condition),
                      LowLevelTILGSMServices.Bearer.valueOf(bearer));
          } else {
              rc = LowLevelTILGSMServices.getCallForwardingFromSim(
                      LowLevelTILGSMServices.ForwardCondition.valueOf(condition),
                      LowLevelTILGSMServices.Bearer.valueOf(bearer));        
          }
      } 
      catch (IllegalArgumentException e) {
          TelephonyServer.getLog().logMessage(Level.SEVERE, "ClientFunctionForwardQuery: bad parameter: " + e);        
          response = LbusResponder.getNewStandardResponse(false, 100,
                  "One of more parameters are invalid");
          (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }

      /*
       * no entries returned means the network failed:
       * {"success": false, "errorCode": 102, "errorText": "Carrier network returned failure"}
       */
      if (rc.length < 1) {
          response = LbusResponder.getNewStandardResponse(
              false, 102, "Carrier network returned failure");
          (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;          
      }

      
      /* the status of the first entry decides the outcome
       */
      
      switch (rc[0].status) {            
            // ENABLED and DISABLED both count as a valid answer. Only rc[0] is inspected, so later
            // entries are listed whatever their status.
            case ENABLED:
            case DISABLED:
                success = true;
                break;
            // An FDN restriction on the first entry gives 108, and no entry list is built.
            case FDNRESTRICTED:
                ecode = 108;
                etext = "FDN restricted. Operation not permitted.";
                break;
            default:
                ecode = 102;
                etext = "Carrier network returned failure";
                break;
        } 
     
      if (success) {  
          try { 
             JSONObject jsonParams = new JSONObject();
             jsonParams.put(RSP_CONDITION, condition);

             JSONArray fwdStatus = new JSONArray();
             for (LowLevelTILGSMServices.CallForwardingStatus status : rc) {
                JSONObject fwdParams = new JSONObject();
                // activated is true only for ENABLED; for example, entries with statuses ENABLED
                // then DISABLED give activated true then false.
                fwdParams.put(RSP_ACTIVATED, status.status == LowLevelReturnCode.ENABLED);
                fwdParams.put(RSP_NUMBER, status.phoneNumber);
                fwdParams.put(RSP_BEARER, status.bearer.toString());
                fwdStatus.put(fwdParams);
             }
             jsonParams.put(RSP_STATUS, fwdStatus);
             // On success the serialized parameters are passed in the etext argument in place of
             // an error text.
             etext = jsonParams.toString();
          } catch (JSONException jex) {
             log.logMessage("ClientFunctionForwardQuery::execute(): exception " + jex.toString());
             // A JSON failure here ends with an error code and no response.
             return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
          }        
      }
        
      // create response  
      response =  LbusResponder.getNewStandardResponse(success, ecode, etext);
      (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
      // Subscribers get the same object whether it reports success or 108/102. The caller is
      // subscribed only after this notification is sent.
      this.root.getLbusNotifier().sendNotificationToSubscribers("forward", response);

      if (subscribe) {
          this.root.getLbusNotifier().subscribe("forward", lbusMsg.getSvcMsg());
      }
      
      // OK is returned even when the reply carries 108 or 102; only the earlier exits return the
      // error code.
      return TelephonyServer.HANDLE_METHOD_RETURN_OK;  
   }
   
}
