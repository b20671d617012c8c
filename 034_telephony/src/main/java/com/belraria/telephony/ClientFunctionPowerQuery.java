/*
 * Reports whether the modem is powered, as "powerState" on or off inside a standard response, and
 * can subscribe the caller to "power" notifications. The subscription is made before the
 * initialization check. A caller can therefore be subscribed even when the reply is the not-ready
 * error, and that reply still carries the subscribed flag.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPowerQuery extends AbstractClientFunction
{
    public static final String cmdName = "powerQuery";

    // Parameters of the incoming method call
    public static final String ARG_IN_BOOL_SUBSCRIBE = "subscribe";
    
    // output of method call
    public static final String RSP_OUT_BOOL_SUBSCRIBED = "subscribed";

    
    public ClientFunctionPowerQuery()
    {
        super();
    }
    

    public ClientFunctionPowerQuery( TelephonyServer _root )
    {
        super( _root );
    }
    
    
    @Override
    public int execute( LunaBusMessage lbusMsg, String... optArgs )
    {
        QNDLogger log = TelephonyServer.getLog();
        JSONObject jsonin = null;
        boolean subscribe = false;
        // GET THE JSONOBJECT FROM THE SERVICE MESSAGE
        try
        {
            // Payload problems are not fatal. A null payload or a parse exception leaves subscribe
            // false, and optBoolean also gives false when the key is absent.
            jsonin = lbusMsg.getSvcMsg().getJSONPayload();
            if ( jsonin != null && ! jsonin.equals("") )
                subscribe = jsonin.optBoolean(ARG_IN_BOOL_SUBSCRIBE);
        }
        catch ( JSONException jex )
        {
            if ( jsonin != null )
                log.logMessage( "ClientFunctionPowerQuery::execute(): exception (nonfatal - method continuing) "  + jex.toString() + ", json string = " + jsonin.toString() );
        }

        // CREATE THE PAYLOAD
        JSONObject Response = null;
        JSONObject Payload = new JSONObject();
        
        log.logMessage( "ClientFunctionPowerQuery::execute(): InitState = " + root.getInitState().toString());
        try
        {
            // Every InitState declared after TIL_ON__RADIO_OFF counts as on; that state and all
            // earlier ones count as off.
            if ( root.getInitState().compareTo(TelephonyServer.InitState.TIL_ON__RADIO_OFF) > 0 )
            {
                Payload.put("powerState", "on");
            }
            else
            {
                Payload.put("powerState", "off");
            }

            
            // subscribe regardless of whether telephony is initialized
            if ( subscribe )
                root.getLbusNotifier().subscribe( "power", lbusMsg.getSvcMsg() );
            
            Response = LbusResponder.getNewStandardResponse( true, 0, Payload.toString() );
            Response.put( RSP_OUT_BOOL_SUBSCRIBED, subscribe );
        }
        catch ( JSONException jex )
        {
            log.logMessage( "ClientFunctionPowerQuery::execute(): exception " + jex.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // This replaces the response built above and drops the powerState payload. The flag is
        // added again so the client still learns whether the subscription was made.
        if ( ! root.isTelephonyInitialized() )
        {
            Response = LbusResponder.getNewStandardResponse( false, -1, "Telephony layer not ready" );
            
            try
            {
                Response.put( RSP_OUT_BOOL_SUBSCRIBED, subscribe );
            }
            catch ( JSONException jex ) { }
            
            root.getLbusResponder().sendResponse( lbusMsg, Response.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // SEND REPLY
        root.getLbusResponder().sendResponse( lbusMsg, Response.toString() );
        
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
