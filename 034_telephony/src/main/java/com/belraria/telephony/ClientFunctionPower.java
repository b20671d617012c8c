/*
 * Sets modem power from a "state" of "on" or "off" in the payload, with an optional "save" flag
 * that defaults to true. It sends a standard response, may record the power state through the
 * server, and in some states broadcasts a "power" event carrying the requested state. Once the
 * payload is parsed it returns OK, even when the reply reports a failure.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ClientFunctionPower extends AbstractClientFunction
{
    public static String cmdName = "powerSet";

    
    public ClientFunctionPower()
    {
        super();
    }


    public ClientFunctionPower( TelephonyServer _root)
    {
        super(_root);
    }


    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        JSONObject json = null;
        String powerOpt = "";
        // Because the default is true, a request without "save" both stores the setting and lifts
        // suppression of power-state saving on success.
        boolean save = true;
        
        log.logMessage( "I am a ClientFunctionPower" );

        // GET THE JSONOBJECT FROM THE SERVICE MESSAGE
        try
        {
            json = lbusMsg.getSvcMsg().getJSONPayload();
            if ( json == null )
            {
                log.logMessage( "ClientFunctionPower::execute(): NULL payload!" );
                return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
            }
            
            // An absent "state" leaves powerOpt empty. That falls into the invalid-parameter
            // branch and gets code 100.
            if ( json.has("state") )
                powerOpt = json.getString( "state" );
            if ( json.has("save") )
                save = json.getBoolean( "save" );
        }
        catch ( JSONException jex )
        {
            if ( json == null )
                log.logMessage( "ClientFunctionPower::execute(): NULL payload!" );
            else
                log.logMessage( "ClientFunctionPower::execute(): exception "  + jex.toString() + ", json string = " + json.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        JSONObject standardResponse = null;
        boolean sendNotification = false;
        // True only for an "on" request. savePropertyPowerState therefore records off for "off",
        // for invalid options and for a layer that is not ready.
        boolean settingSave = false;
        // is telephony initialized yet?
        if ( root.getInitState() == TelephonyServer.InitState.LSOFFLINE || root.getInitState() == TelephonyServer.InitState.TIL_OFF )
        {
            standardResponse = LbusResponder.getStandardResponse( false, -1, "Telephony layer not ready");
        }
        else
        {
            int lltPowerResponse = 0;
            if ( powerOpt.equals("on") )
            {
                // compareTo uses the declaration order of the InitState enum, so both notification
                // tests depend on that order.
                if ( root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_ON__EMERGENCYLIMITED) >= 0 )
                    sendNotification = true;
                settingSave = true;
                lltPowerResponse = LowLevelTILPowerHandling.powerOn();
            }
            else if ( powerOpt.equals("off") )
            {
                if ( root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_ON__EMERGENCYLIMITED) <= 0 )
                    sendNotification = true;
                lltPowerResponse = LowLevelTILPowerHandling.powerOff();
            }
            else
            {
                standardResponse = LbusResponder.getStandardResponse( false, 100, "One of more parameters are invalid" );
            }
            
            // if we haven't already created an error string from invalid parameters, check the response from our power call
            if ( standardResponse == null )
            {
                // The low-level power calls report success with 1. Any other value becomes the -1
                // generic error, and suppression is then left unchanged.
                if ( lltPowerResponse != 1)
                    standardResponse = LbusResponder.getStandardResponse( false, -1, "power not set, generic error" );
                else
                {
                    // on success, suppress saving the power state unless saving was requested
                    root.setSuppressPowerStateSave( !save );
                    standardResponse = LbusResponder.getStandardResponse( true, 0, "" );
                }
            }
        }

        // This runs whatever the outcome, including error replies, and always before the reply is
        // sent.
        if ( save )
            root.savePropertyPowerState( settingSave );

        // SEND REPLY
        root.getLbusResponder().sendResponse( lbusMsg, standardResponse.toString() );

        // sendNotification is set before the power call and never cleared, so the event follows
        // the reply even when the call failed.
        if ( sendNotification )
        {
            String jsonString = null;
            try
            {
                jsonString = new JSONStringer()
                        .object()
                            .key( "eventPower" ).value( powerOpt )
                        .endObject()
                        .toString();
            }
            catch ( JSONException jex )
            {
            }

            // If building the event JSON failed, no notification is sent.
            if ( jsonString != null )
                root.getLbusNotifier().sendNotificationToSubscribers( "power", jsonString );
        }

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
