/*
 * Verifies a PIN2 taken from the "pin2" payload field. After a format check it calls verifyPin2
 * and turns the result into a bus reply. A wrong PIN adds the remaining attempts, and a PUK or SIM
 * lock sends a "security" notification. Unlike the change handler, no telephony readiness check
 * runs before the low-level call. A null or unparsable payload is only logged, with no reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPin2Verify extends AbstractClientFunction
{
    public static final String cmdName = "pin2Verify";
    
    //parameters to incoming method call
    public static final String ARG_IN_PIN = "pin2";


    public ClientFunctionPin2Verify()
    {
        super();
    }


    public ClientFunctionPin2Verify( TelephonyServer _root )
    {
        super( _root );
    }


    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        
        // GET THE JSONOBJECT FROM THE SERVICE MESSAGE
        JSONObject jsonin = null;
        String pincode = null;
        try
        {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if ( jsonin == null )
            {
                log.logMessage( "ClientFunctionPin2Verify::execute(): NULL payload!" );
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            
            // A missing key gives an empty string, and the format check below decides what happens
            // to it.
            pincode = jsonin.optString( ARG_IN_PIN );
        }
        catch ( JSONException jex )
        {
            if ( jsonin == null )
                log.logMessage( "ClientFunctionPin2Verify::execute(): NULL payload!" );
            else
                log.logMessage( "ClientFunctionPin2Verify::execute(): exception "  + jex.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // Format failures are rejected before any call to the SIM layer. They use the same code 2
        // as a wrong PIN but carry no attempt count.
        if ( ! LowLevelTILGSMSIMSecurity.isPinFormatValid(pincode) )
        {
            String response = LbusResponder.getNewStandardResponseAsString( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        String response;
        // Filled in only on the badpin branch; no other reply carries an attempt count.
        int pinAttemptsRemaining = 0;

        LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn rCode = LowLevelTILGSMSIMSecurity.verifyPin2( pincode );
        if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.badpin )
        {
            JSONObject responseObject = LbusResponder.getNewStandardResponse( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
            // The status is queried after verifyPin2 returns, so it reports whatever count the SIM
            // holds once this attempt has been rejected.
            pinAttemptsRemaining = attemptsRemaining();
            // A failed put is ignored, and the reply then goes out without the extended object.
            try {
                JSONObject extendedObject = new JSONObject();
                extendedObject.put("attemptsRemaining", pinAttemptsRemaining);
                responseObject.put("extended", extendedObject);
            } catch ( JSONException jex ) {}
            response = responseObject.toString();
        }
        else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.ipc_error )
        {
            // ipc_error gets the same text and code as a wrong PIN, but without the attempts
            // object.
            response = LbusResponder.getNewStandardResponseAsString( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
        }
        else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.puklocked )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 3, "Puklock in effect" );
            root.getLbusNotifier().sendNotificationToSubscribers( "security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, 1, -1) );
        }
        else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.simlocked )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 4, "SIMlock in effect" );
            root.getLbusNotifier().sendNotificationToSubscribers( "security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, -1, 1) );
        }
        else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.success )
        {
            response = LbusResponder.getStandardTrueResponseAsString();
            methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        }
        else if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecVerifyPinReturn.timeout )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 107, "Command timeout" );
        }
        else        //any other return code
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
        }
        root.getLbusResponder().sendResponse( lbusMsg, response );
        // OK only on success; every other branch keeps the error code assigned earlier.
        return methodReturnCode;
    }
    
    /**
     * Helper for the badpin branch: makes one pin2StatusQuery call and returns only its PIN
     * attempts counter.
     */
    private int attemptsRemaining() {
        LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
        return status.pinAttemptsRemaining;
    }
}
