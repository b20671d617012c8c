package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "fixedDialingQuery" bus call: reports whether fixed dialing is on and whether PIN2
 * is permanently blocked. It needs the radio on and a GSM platform.
 */
public class  ClientFunctionFixedDialingQuery extends AbstractClientFunction {

   /* cmdName for event handling in TelephonyServer */
   final static public String cmdName = "fixedDialingQuery";

   /* json field names for the response. */
   final static public String RSP_ENABLED = "enabled";
   final static public String RSP_BLOCKED = "permanentblock";
   

   public ClientFunctionFixedDialingQuery() {
      super();
   }

   public ClientFunctionFixedDialingQuery(TelephonyServer root) {
      super(root);
   }

   
/*
 * LBUS QUERY of the GSM fixed dialing state, needs the radio on.
 * 
 * 1 payload
 * 
 * ""  -> {"enabled":"boolean", "permanentblock":"boolean"} 
  */
  @Override
  public int execute(LunaBusMessage lbusMsg, String ... optArgs) {
     final QNDLogger log = TelephonyServer.getLog();

     JSONObject response;
     
      /* If radio is not on, we can not respond    
       */
     response = root.getJSONResponseForRadioOn();     
     // A non-null value is the ready-made "radio off" error. It is sent as the answer as is.
     if (response != null ) {
        (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }
     
     /* Check for platform network query not supported
      */      
     if (root.isPlatformCDMA()) {
         
         /* make response based on network type   */
         response = LbusResponder.getNewStandardResponse(false, 103, "Not supported by this network type");
         
         (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }

     LowLevelTILGSMSIMSecurity.LLTSimSecFdnStatusReturn status = LowLevelTILGSMSIMSecurity.getFixedDialingStatus();
     // PIN2 status is queried even when the FDN query fails. Its return code is never checked,
     // only its status field.
     LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn pin2status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();

     // we return 11 on failure, but do not respond.
     if (status.rc != LowLevelReturnCode.SUCCESS)  {
        // A failed FDN read returns 11 with no response sent; the main thread then answers the
        // caller with the generic error 101.
        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;  
     }
     
     JSONObject jsonParams = new JSONObject();
     try {
         jsonParams.put(RSP_ENABLED, status.enabled);
         // "permanentblock" is true only for pinpermblocked. Any other PIN2 status, including a
         // failed query, gives false.
         jsonParams.put(RSP_BLOCKED, 
             (pin2status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pinpermblocked));

     } catch (JSONException jex) {
        log.logMessage("ClientFunctionModemInfoQuery::execute(): exception " + jex.toString());
        return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
     }
 
     // create response 
     response = LbusResponder.getNewStandardResponse(true, 0, jsonParams);
     (this.root).getLbusResponder().sendResponse(lbusMsg, response.toString());
 
     return TelephonyServer.HANDLE_METHOD_RETURN_OK;  

   }
   
  
}
