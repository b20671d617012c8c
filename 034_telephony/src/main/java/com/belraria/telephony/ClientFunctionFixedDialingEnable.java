package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "fixedDialingEnable" bus call, the reverse of fixedDialingDisable. It turns on PIN2
 * locking and caches the state as PINLOCK. It returns 10 on success and 11 on failure.
 */
public class ClientFunctionFixedDialingEnable  extends AbstractClientFunction  {
 
    /* cmdName for event handling in TelephonyServer */
    final static public String cmdName = "fixedDialingEnable";

    /* json field names for the payload */
    final static public String ARG_IN_PIN = "pin2";
  
    public ClientFunctionFixedDialingEnable() {
       super();
    }

    public ClientFunctionFixedDialingEnable(TelephonyServer root) {
       super(root);
    }
 
    /*
     * LBUS enable Pin2 entry point.
     * 
     * 1 possible payload
     * 
     *         json: in {"pin2":"string"}
     *             return : invalid pin and attempts remaining
     * 
     * NOTE: only GSM supports "pin2" locking.  
     * a] locked return.
     * b] notification -- when necessary.
     * 
     * Error responses carry an extended field in the error structure,
     *  this looks like this for bad pin.
     * 
     *  { "errorCode": 2, 
     *    "errorText": "Bad PIN code parameter (format) or incorrect PIN",
     *    "extended": {"attemptsRemaining": 2, "paramValid": true} }
     */
    @Override
    public int execute(LunaBusMessage lbusMsg, String ... optArgs){
       
       // Payload errors are only logged, and the caller gets no response.
       final QNDLogger log = TelephonyServer.getLog();

       JSONObject jsonin = null;
       String pincode = null;
       
       try  {
          jsonin = lbusMsg.getSvcMsg().getJSONPayload();
          if(jsonin == null) {
             log.logMessage("ClientFunctionEnablePin2::execute(): NULL payload!");
             return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
          } else {
             // A missing "pin2" becomes "" and is rejected by the format check below.
             pincode = jsonin.optString(ARG_IN_PIN);
          }
       } catch (JSONException jex){
          if(jsonin == null) {
             log.logMessage("ClientFunctionEnablePin2::execute(): NULL payload!");
          } else {
             log.logMessage("ClientFunctionEnablePin2::execute(): exception " + jex.toString() + ", json string = "
                   + jsonin.toString());
          }
          return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;        
       }
       
       /* Check for poorly formatted Pin codes
        *
        */

       if  (!LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode)) {
           /* make response based on bad format   */
           String response = LbusResponder.getNewStandardResponseAsString(false, 2,
                   "Bad PIN code parameter (format) or incorrect PIN");
           (this.root).getLbusResponder().sendResponse(lbusMsg, response);
           return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
       
       JSONObject extendedObject = new JSONObject();
       boolean paramValid = false;
       try {
           extendedObject.put("paramValid", false);
       } catch (JSONException e) { }
       JSONObject responseObject = null;

       
      // fixed dialing already enabled: report success right away
       if (root.getGSMFixedDialingState() == TelephonyServer.FixedDialingStateGSM.PINLOCK) {
           
          String response = LbusResponder.getStandardTrueResponseAsString();
          (this.root).getLbusResponder().sendResponse(lbusMsg, response);
          // The fourth eventSecurity argument is 1 here, marking fixed dialing as on.
          this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,1,-1,-1,-1));
          // Sends the same true response to the request a second time.
          response = LbusResponder.getStandardTrueResponseAsString();
          (this.root).getLbusResponder().sendResponse(lbusMsg, response);
          
          return TelephonyServer.HANDLE_METHOD_RETURN_OK;
       }

      int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
      
      // Only a success result from the SIM changes the cached fixed dialing state.
      LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.enablePin2(pincode);
      
      if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.badpin) {
          responseObject = LbusResponder.getNewStandardResponse(false, 2,
                  "Bad PIN code parameter (format) or incorrect PIN");
          // Only a PIN rejected by the SIM sets paramValid true. Format errors and other failures
          // leave it false.
          paramValid = true;
      } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.ipc_error) {
          // IPC error is reported like an invalid PIN
          responseObject = LbusResponder.getNewStandardResponse(false, 2,
                  "Bad PIN code parameter (format) or incorrect PIN");          

      } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.puklocked) {
          // PUK lock in effect, set the standard return and notify
          responseObject = LbusResponder.getNewStandardResponse(false, 3, "Puklock in effect"); 
          // The sixth eventSecurity argument flags the PUK lock.
          this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,-1,1,-1));

      } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.simlocked) {

          // set the response             
          responseObject = LbusResponder.getNewStandardResponse(false, 4, "SIMlock in effect");
          // The seventh eventSecurity argument flags the SIM lock.
          this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,-1,-1,-1,1));
      } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.success) {
         responseObject = LbusResponder.getStandardTrueResponse();
         // The cached state is set before subscribers are notified, so anyone who queries right
         // after the event reads PINLOCK.
         root.setGSMFixedDialingState(TelephonyServer.FixedDialingStateGSM.PINLOCK);
         this.root.getLbusNotifier().sendNotificationToSubscribers("security", CommonJSON.eventSecurity(-1,-1,-1,1,-1,-1,-1));
         methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
      } else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.timeout) {
         responseObject = LbusResponder.getNewStandardResponse(false, 107, "Command timeout");                
      } else {
         // Any return code not listed above is reported as error 101.
         responseObject = LbusResponder.getNewStandardResponse(false, 101, "General error");         
      }

      // add pin attempts remaining to JSON reply on failure
      if(methodReturnCode == TelephonyServer.HANDLE_METHOD_RETURN_ERROR) {
          // Every failure path adds "extended" with the attempts left, which costs one more SIM
          // status query.
          int pinAttemptsRemaining = attemptsRemaining();
          try {
              extendedObject.put("attemptsRemaining", pinAttemptsRemaining);
              extendedObject.put("paramValid", paramValid);
              // If the JSON put fails, the response goes out without "extended".
              responseObject.put("extended", extendedObject);
          } catch (JSONException e) { }
      }
      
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
        LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
        return status.pinAttemptsRemaining;
    }
     
 }
