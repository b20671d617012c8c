/*
 * Handles a PIN2 change request. It reads the old PIN2, the new PIN2 and its confirmation from the
 * message payload, and refuses the request unless telephony is initialized and ready. It then
 * checks both PIN formats and that the new PIN matches its confirmation, calls changePin2, and
 * turns the result into a bus reply. Each early exit with a readable payload sends a reply before
 * returning the error code, while a null or unparsable payload is only logged. PUK-lock and
 * SIM-lock results also push a "security" notification to subscribers.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPin2Change extends AbstractClientFunction
{
    public static final String cmdName = "pin2Change";

    //parameters to incoming method call
    public static final String ARG_IN_OLDPIN2 = "oldPin";
    public static final String ARG_IN_NEWPIN2 = "newPin";
    public static final String ARG_IN_NEWPIN2CONFIRM = "newPinConfirm";


    public ClientFunctionPin2Change()
    {
        super();
    }


    public ClientFunctionPin2Change( TelephonyServer _root )
    {
        super( _root );
    }


    /**
     * Returns HANDLE_METHOD_RETURN_OK only when changePin2 reports success; every other outcome,
     * including the early exits, returns the error code.
     */
    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        
        // GET THE JSONOBJECT FROM THE SERVICE MESSAGE
        JSONObject jsonin = null;
        String oldPin2 = null;
        String newPin2 = null;
        String newPin2Confirm = null;
        try
        {
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if ( jsonin == null )
            {
                log.logMessage( "ClientFunctionPin2Change::execute(): NULL payload!" );
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            
            // optString gives an empty string when the key is absent, so a missing PIN reaches the
            // format check below as "" rather than failing here.
            oldPin2 = jsonin.optString( ARG_IN_OLDPIN2 );   //pin is required
            newPin2 = jsonin.optString( ARG_IN_NEWPIN2 );   //pin is required
            // If newPinConfirm is omitted it equals newPin, so the match check further down
            // passes. A value that is present but different fails with code 6.
            newPin2Confirm = jsonin.optString( ARG_IN_NEWPIN2CONFIRM, newPin2 );    //default to newPin if newPinConfirm is not provided
        }
        catch ( JSONException jex )
        {
            if ( jsonin == null )
                log.logMessage( "ClientFunctionPin2Change::execute(): NULL payload!" );
            else
                log.logMessage( "ClientFunctionPin2Change::execute(): exception " + jex.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // Readiness is checked before any PIN validation, so a malformed request to an
        // uninitialized or powered-off modem gets code -1 or 1, not code 2.
        if ( ! root.isTelephonyInitialized() )
        {
            String response = LbusResponder.getNewStandardResponseAsString( false, -1, "Telephony layer not ready" );
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        else if ( ! root.isTelephonyReady() )
        {
            String response = LbusResponder.getNewStandardResponseAsString( false, 1, "Phone modem is off" );
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        
        JSONObject responseObject = null;
        // Starts as the error code and is switched to OK only in the success branch, so any result
        // code not listed below stays an error.
        int methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        
        // VALIDATE OLD PIN2
        if ( ! LowLevelTILGSMSIMSecurity.isPinFormatValid(oldPin2) )
        {
            responseObject = LbusResponder.getNewStandardResponse( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
            String response = responseObject.toString();
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        
        // VALIDATE NEW PIN2
        if ( ! LowLevelTILGSMSIMSecurity.isPinFormatValid(newPin2) )
        {
            String response = LbusResponder.getNewStandardResponseAsString( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        if ( !newPin2.equals(newPin2Confirm) )
        {
            String response = LbusResponder.getNewStandardResponseAsString( false, 6, "New PIN and re-entered new PIN don't match." );
            root.getLbusResponder().sendResponse( lbusMsg, response );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        String response;
        LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn rCode = LowLevelTILGSMSIMSecurity.changePin2( oldPin2, newPin2 );
        // A wrong PIN uses the same code 2 as a format failure. The extended object, with
        // paramValid true and the remaining attempts, lets the client tell the two apart.
        if ( rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.badpin )
        {
            responseObject = LbusResponder.getNewStandardResponse( false, 2, "Bad PIN code parameter (format) or incorrect PIN" );
            JSONObject extendedObject = new JSONObject();
            // A failed put is ignored and the reply still goes out. Because "extended" is attached
            // last, a failure before that point sends the bare code-2 response.
            try {
                //indicate paramValid: true
                extendedObject.put("paramValid", true);
                LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
                extendedObject.put("attemptsRemaining", status.pinAttemptsRemaining);
                responseObject.put("extended", extendedObject);
            } catch ( JSONException jex ) {}
            response = responseObject.toString();
        }
        else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.ipc_error )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
        }
        else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.puklocked )
        {
            responseObject = LbusResponder.getNewStandardResponse( false, 3, "PUKlock in effect" );
            // The PUK-lock and SIM-lock branches send the same kind of security event. They differ
            // only in which argument position carries 1 instead of -1.
            root.getLbusNotifier().sendNotificationToSubscribers( "security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, 1, -1) );
            response = responseObject.toString();
        }
        else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.simlocked )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 4, "SIMlock in effect" );
            root.getLbusNotifier().sendNotificationToSubscribers( "security", CommonJSON.eventSecurity(-1, -1, -1, -1, -1, -1, 1) );
        }
        else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.success )
        {
            response = LbusResponder.getStandardTrueResponseAsString();
            methodReturnCode = TelephonyServer.HANDLE_METHOD_RETURN_OK;
        }
        else if (rCode == LowLevelTILGSMSIMSecurity.LLTSimSecPinReturn.timeout )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 107, "Command timeout" );
        }
        else        //any other return code
        {
            response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
        }

        // SEND REPLY
        root.getLbusResponder().sendResponse( lbusMsg, response );
        return methodReturnCode;
    }
}
