/*
 * Answers a PIN2 status request. If the server's radio-on check produces a reply, that reply is
 * sent and an error is returned. Otherwise one pin2StatusQuery result is turned into boolean flags
 * and attempt counts, placed under "extended" of a success reply.
 */
package com.belraria.telephony;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientFunctionPin2StatusQuery extends AbstractClientFunction
{
    public static final String cmdName = "pin2Status";
    public static final String RSP_ENABLED = "enabled";
    public static final String RSP_REQUIRED = "pinrequired";
    public static final String RSP_PINATTEMPTSREMAINING = "pinAttemptsRemaining";
    public static final String RSP_PUKATTEMPTSREMAINING = "pukAttemptsRemaining";
    public static final String RSP_PUKLOCKED = "pukrequired";
    public static final String RSP_SIMLOCKED = "simlocked";
    public static final String RSP_DEVICELOCKED = "devicelocked";
    public static final String RSP_PIN2PERMLOCKED = "permanentblock";


    public ClientFunctionPin2StatusQuery()
    {
        super();
    }


    public ClientFunctionPin2StatusQuery( TelephonyServer _root )
    {
        super( _root );
    }


    @Override
    public int execute(LunaBusMessage lbusMsg, String... optArgs)
    {
        QNDLogger log = TelephonyServer.getLog();
        int ecode = 0;
        
        // A non-null object here is a ready-made refusal from the server. Null means the radio is
        // usable and the query goes ahead.
        JSONObject response = root.getJSONResponseForRadioOn();
        if ( response != null )
        {
            root.getLbusResponder().sendResponse( lbusMsg, response.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // QUERY PIN2 STATUS
        LowLevelTILGSMSIMSecurity.LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin2StatusQuery();
        
        // CREATE THE PAYLOAD
        JSONObject jsonParams = new JSONObject();
        // ecode stays 0, so the call is always reported as successful, and lock states appear only
        // in the flags.
        response = LbusResponder.getNewStandardResponse( true, ecode, "" );
        try
        {
            // status.status holds a single value and each flag tests different constants, so at
            // most one of the five flags is true. A status matching none of them leaves all five
            // false.
            jsonParams.put( RSP_ENABLED, (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pinrequired) );
            jsonParams.put( RSP_PUKLOCKED, (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pukrequired) );
            //both PIN1 and PIN2 permanent blocks count as "permanentblock"
            jsonParams.put( RSP_PIN2PERMLOCKED, (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pin2permblocked || status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pinpermblocked) );
            jsonParams.put( RSP_SIMLOCKED, (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.simlocked) );
            jsonParams.put( RSP_DEVICELOCKED, (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.devicelocked) );
            jsonParams.put( RSP_PINATTEMPTSREMAINING, status.pinAttemptsRemaining );
            jsonParams.put( RSP_PUKATTEMPTSREMAINING, status.pukAttemptsRemaining );
            response.put("extended", jsonParams);
        }
        catch ( JSONException jex)
        {
            // If building the payload fails, the error is logged and the method returns without
            // sending any reply.
            log.logMessage( "ClientFunctionPin2StatusQuery::execute(): exception "  + jex.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }

        // SEND REPLY
        root.getLbusResponder().sendResponse( lbusMsg, response.toString() );
        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
