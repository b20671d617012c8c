package com.belraria.telephony;

import org.json.JSONException;

/**
 * Handles platformQuery: reports the GSM or CDMA platform and, if needed, detects it once and
 * stores it as the global profile.
 */
public class ClientFunctionPlatformQuery extends AbstractClientFunction
{
    public static final String cmdName = "platformQuery";

    
    public ClientFunctionPlatformQuery()
    {
        super();
    }
    

    public ClientFunctionPlatformQuery( TelephonyServer _root )
    {
        super( _root );
    }
    
    
    @Override
    public int execute( LunaBusMessage lbusMsg, String... optArgs )
    {
        QNDLogger log = TelephonyServer.getLog();
        String response = null;

        // A stored profile wins over every init state, so once a platform is known it is reported
        // even while telephony is down.
        response = makePlatformResponse();
        if ( response != null )
        {
            //do nothing, its already assigned 
        }
        else if ( root.getInitState() == TelephonyServer.InitState.LSOFFLINE || root.getInitState() == TelephonyServer.InitState.TIL_OFF )
        {
            response = LbusResponder.getNewStandardResponseAsString( false, -1, "Telephony layer not ready" );
        }
        else if ( root.getInitState() == TelephonyServer.InitState.TIL_ON__RADIO_OFF )
        {
            // The "modem off" error is kept only if the modem type cannot be read; otherwise it is
            // replaced by a platform reply without an identifier.
            response = LbusResponder.getNewStandardResponseAsString( false, 1, "Phone modem is off" );

            //report the modem type even while the radio is off
            LowLevelTILModemInfo.GetModemTypeReturn modemtype = LowLevelTILModemInfo.getModemType();
            if ( modemtype != null && modemtype.success )
            {
                try
                {
                    if ( modemtype.type == LowLevelTILModemInfo.ModemRadioType.gsm )
                    {
                        response = CommonJSON.extended_platformType_GSM( null );
                    }
                    else    //assume cdma
                    {
                        response = CommonJSON.extended_platformType_CDMA( null );
                    }
                }
                catch ( JSONException jex )
                {
                    log.logErrorMessage( "ClientFunctionPlatformQuery::execute(): can't build radio-edit version of platformQuery" );
                }
            }
        }
        else
        {
            // A null result means the platform was already determined, not that detection failed.
            PlatformReturnType netType = determinePlatform();
            if ( netType == null )
            {
                // Platform was already determined, which means
                // a platform profile should exist.
                response = makePlatformResponse();
                if ( response == null )
                {
                    // Should not get here: the platform was reported as
                    // determined, but no platform profile was found.
                    log.logErrorMessage( "ClientFunctionPlatformQuery::execute(): server is UTTERLY confused about platform type!" );
                    response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
                }
            }
            else
            {
                // Create the global platform profile.
                root.createNewPlatformProfile( netType.type, netType.meid, netType.imei );

                // Retrieve the platform profile, should be there this time.
                response = makePlatformResponse();
                if ( response == null )
                {
                    // But it wasn't there... epic fail.
                    log.logErrorMessage( "ClientFunctionPlatformQuery::execute(): server is UTTERLY confused about platform type!" );
                    response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
                }
            }
        }

        // Every branch above assigns a response, so the reply is always sent and 10 returned.
        if ( response == null )
        {
            // Should not happen; every path above assigns a response.
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        else
        {
            // SEND REPLY
            root.getLbusResponder().sendResponse( lbusMsg, response.toString() );
            return TelephonyServer.HANDLE_METHOD_RETURN_OK;
        }
    }


    /**************************************************************************
     * Creates the platform response string from the stored platform profile.
     * Returns null if a platform profile was not found.
     *************************************************************************/
    protected String makePlatformResponse()
    {
        QNDLogger log = TelephonyServer.getLog();
        String response = null;
        PlatformTelephonyProfile profile = TelephonyServer.getPlatformTelephonyProfile();
        if ( root.isPlatformCDMA() )
        {
            try
            {
                response = CommonJSON.extended_platformType_CDMA( profile.getMeid() );
            }
            catch ( JSONException jex )
            {
                log.logErrorMessage( "ClientFunctionPlatformQuery::execute(): can't reply with 'cdma' response" );
                response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
            }
        }
        else if ( root.isPlatformGSM() )
        {
            try
            {
                response = CommonJSON.extended_platformType_GSM( profile.getImei() );
            }
            catch ( JSONException jex )
            {
                log.logErrorMessage( "ClientFunctionPlatformQuery::execute(): can't reply with 'gsm' response" );
                response = LbusResponder.getNewStandardResponseAsString( false, 101, "General error" );
            }
        }

        return response;
    }
    

    private class PlatformReturnType
    {
        public PlatformTelephonyProfile.NetworkType type;
        public String meid;
        public String imei;


        /**
         * The arguments come in imei, meid order, which is the reverse of the field order.
         */
        public PlatformReturnType( PlatformTelephonyProfile.NetworkType _type, String _imei, String _meid )
        {
            this.type = _type;
            this.meid = _meid;
            this.imei = _imei;
        }
    }


    /**
     * Blocks the caller: each of the 10 rounds sleeps 20 ms per id before querying.
     */
    private PlatformReturnType determinePlatform()
    {
        // If platform is already determined, there's no need to continue.
        // Just return null so the caller can then retrieve the platform profile.
        if ( root.isPlatformDeterminedYet() )
            return null;

        // Determine what kind of network this platform is connected to.
        // The IMEI is queried first (GSM), then the MEID (CDMA); the first one
        // that returns data decides the network type. This is tried a few times,
        // as platform determination is crucial to everything.
        LowLevelTILModemInfo.InfoType[] ids = {LowLevelTILModemInfo.InfoType.imei, LowLevelTILModemInfo.InfoType.meid};
        PlatformTelephonyProfile.NetworkType[] types = {PlatformTelephonyProfile.NetworkType.GSM, PlatformTelephonyProfile.NetworkType.CDMA};
        String[] idstrings = {null, null};
        int i=0;
        int retries = 10;
        
        while ( retries > 0 )
        {
            for ( i=0 ; i < ids.length ; i++ )
            {
                try { Thread.sleep(20); } catch (InterruptedException iex) {}
                LowLevelTILModemInfo.ModemInfoPayload data = LowLevelTILModemInfo.getModemInfo( ids[i] );
                // A failed query moves on to the next id, and a round in which both fail uses up
                // one retry.
                if ( data.rc == LowLevelReturnCode.SUCCESS )
                {
                    if ( data.payload != null && ! data.payload.equals("") )
                    {
                        TelephonyServer.getLog().logMessage( "determinePlatform(): " + ids[i].toString() + " is " + data.payload );
                        idstrings[i] = data.payload;
                        // Only the id that was found is set and the other stays null; for example,
                        // finding the meid gives CDMA with imei null.
                        return new PlatformReturnType(types[i], idstrings[0], idstrings[1]);
                    }
                    else
                    {
                        // A successful but empty payload repeats the same id and uses up a
                        // retry, so a modem that keeps answering empty still runs out of retries.
                        if ( --retries > 0 )
                            i--;    //retry on this one
                    }
                }
            }

            retries--;
            TelephonyServer.getLog().logMessage( "ClientFunctionPlatformQuery::determinePlatform(): getting platform type failed - retries left: " + retries );
        }

        TelephonyServer.getLog().logMessage( "ClientFunctionPlatformQuery::determinePlatform(): getting platform type failed - giving up and returning Unknown type" );
        return new PlatformReturnType( PlatformTelephonyProfile.NetworkType.Unknown, null, null );
    }
}
