/*
 * Handles a request to turn off GSM fixed dialing with the PIN2 carried in the JSON payload. The
 * PIN is format-checked first. Then the shared fixed-dialing state held by the TelephonyServer
 * root is checked, so an already-disabled state answers success without touching the SIM.
 * Otherwise disablePin2 is called and each result is mapped to a standard response with its own
 * error code, with "security" notifications for success and for PUK or SIM lock. Every result
 * other than success gets an "extended" object with the remaining PIN2 attempts and a paramValid
 * flag, and the int returned tells the caller whether the request succeeded.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionFixedDialingDisable extends AbstractClientFunction {
  
   /* cmdName for event handling in TelephonyServer */
   final static public String cmdName = "fixedDialingDisable";

   /* json field names for the payload */
   final static public String ARG_IN_PIN = "pin2";

   public ClientFunctionFixedDialingDisable() {
      super();
   }

   /**
    * root supplies the responder, the notifier and the fixed-dialing state that execute reads and
    * writes.
    */
   public ClientFunctionFixedDialingDisable(TelephonyServer root) {
      super(root);
   }

   /*
    * LBUS disable Pin2 entry point.
    * 
    * 1 possible payload
    * 
    *          json: in   {"pin2":"string"}
    *
    * NOTE: only GSM supports "pin2" locking.  
    */
   @Override
   public int execute(LunaBusMessage lbusMsg, String ... optArgs) {      
      final QNDLogger log = TelephonyServer.getLog();

      JSONObject jsonin = null;
      String pincode = null;
      
      // Parse disable Pin2 parameters, must come from JSON
      try {
         jsonin = lbusMsg.getSvcMsg().getJSONPayload();
         // A missing payload ends the request with an error code only, and no response is sent to
         // the caller here.
         if (jsonin == null) {
            log.logMessage("ClientFunctionDisablePin2::execute(): NULL payload!");
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
         } else {
            // optString yields an empty string, not null, when "pin2" is absent, so a request
            // without it goes on to the format check with an empty PIN.
            pincode = jsonin.optString(ARG_IN_PIN);
         }
      } catch (JSONException jex){
         if(jsonin == null) {
            log.logMessage("ClientFunctionDisablePin2::execute(): NULL payload!");
         } else {
            log.logMessage("ClientFunctionDisablePin2::execute(): exception " + jex.toString() + ", json string = "
                  + jsonin.toString());
         }
         return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;        
      }
         
      /* validate pin string format
       * 
       * on fails we return standard structure with  return code 2
       */
      
      if (!LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode)) {
          
          // A malformed PIN is answered with code 2 before disablePin2 is called, and this reply
          // carries no "extended" block.
          String response = LbusResponder.getNewStandardResponseAsString(false, 2,
                  "Bad PIN code parameter (format) or incorrect PIN");
          (this.root).getLbusResponder().sendResponse(lbusMsg, response);
          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      }
        
      // fixed dialing already disabled: report success right away
      if (root.getGSMFixedDialingState() == TelephonyServer.FixedDialingStateGSM.NONE) {
         // This shortcut does not check the PIN against the SIM. Its security event matches the
         // one sent on a real success, with 0 in the fourth slot.
         String response = LbusResponder.getStandardTrueResponseAsString();
         (this.root).getLbusResponder().sendResponse(lbusMsg, response);
         this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,0,-1,-1,-1));
         response = LbusResponder.getStandardTrueResponseAsString();
         (this.root).getLbusResponder().sendResponse(lbusMsg, response);
         
         return TelephonyServer.HANDLE_METHOD_RETURN_OK;
      }
      
      // extendedObject starts with paramValid false and is attached to the reply only on the
      // failure path below.
      JSONObject extendedObject = new JSONObject();
      boolean paramValid = false;
      try {
          extendedObject.put("paramValid", false);
      } catch (JSONException e) { }
      JSONObject responseObject = null;
      // Only the success branch sets this to OK, so every other result falls into the failure
      // block that adds "extended".
      int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      
      LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.disablePin2(pincode);
       
       if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.badpin) {          
           responseObject = LbusResponder.getNewStandardResponse(false, 2,
                   "Bad PIN code parameter (format) or incorrect PIN");  
           // paramValid is true only for badpin, meaning the PIN passed the format check but was
           // refused. ipc_error gets the same code and text with paramValid false, which lets a
           // client tell the two apart.
           paramValid = true;
       } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.ipc_error) {
           // IPC error is reported like an invalid PIN
           responseObject = LbusResponder.getNewStandardResponse(false, 2,
                   "Bad PIN code parameter (format) or incorrect PIN");          

       } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.puklocked) {
           // PUK lock in effect, set the standard return and notify
           responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect"); 
           // PUK lock is signalled with 1 in the sixth slot of the security event and -1
           // elsewhere. SIM lock below uses the seventh slot instead.
           this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,-1,1,-1));
       } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.simlocked) {

           // set the response             
           responseObject = LbusResponder.getNewStandardResponse(false, 4, "SIMlock in effect");
           this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,-1,-1,1));
       } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.success) {
          responseObject = LbusResponder.getStandardTrueResponse();
          // Recording NONE in the root makes the next disable request take the already-disabled
          // shortcut.
          root.setGSMFixedDialingState(TelephonyServer.FixedDialingStateGSM.NONE);
          this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,0,-1,-1,-1));
          methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
       } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.timeout) {
          responseObject = LbusResponder.getNewStandardResponse(false, 107, "Command timeout");                
       } else {
          // Any result not matched above becomes general error 101.
          responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");         
       }

       // add pin attempts remaining to JSON reply on failure
       if(methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_ERROR) {
           // The attempt count comes from a fresh PIN2 status query made after the failed call.
           // For example, an IPC error yields extended
           // {"attemptsRemaining":<count>,"paramValid":false}.
           int pinAttemptsRemaining = attemptsRemaining();
           try {
               extendedObject.put("attemptsRemaining", pinAttemptsRemaining);
               extendedObject.put("paramValid", paramValid);
               responseObject.put("extended", extendedObject);
           } catch (JSONException e) { }
       }
       
       // Every branch above assigns responseObject, so it is never null here.
       String response = responseObject.toString();
       (this.root).getLbusResponder().sendResponse(lbusMsg, response);
       
       return methodReturnCode;
       
   }
   
   /**
    * Convenience method to query the number of PIN2 attempts remaining.
    *
    * @return Number of PIN2 attempts remaining
    */
   private int attemptsRemaining()
   {
       // Only pinAttemptsRemaining is read, and the rest of the status is ignored.
       LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
       return status.pinAttemptsRemaining;
   }

}
