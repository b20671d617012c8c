package com.belraria.telephony;

/*
 * This class defines various low level TIL commands specific to 
 * call handling
 */

public class LowLevelTILCallHandling {

    
    /**
     * These are compared with equals against rsp[1], so they must match the TIL's words exactly,
     * including case.
     */
    public static final String TIL_RESULT_SUCCESS          = "success";
    public static final String TIL_RESULT_FAILURE          = "failure";
    public static final String TIL_RESULT_FDNRESTRICTED    = "fdnrestricted";
    public static final String TIL_RESULT_PINRESTRICTED    = "pinrequired";
    public static final String TIL_RESULT_PUKRESTRICTED    = "pukrequired";
    public static final String TIL_RESULT_OTASPNOTALLOWED  = "otaspnotallowed";


    /**
     * DIAL SUPPORT
     * 
     */
    
    /**
     * @cmd tel.dial
     * @event none
     * 
     * Dials a number and returns the Call ID. 
     * Return -1 if failing
     * Returns -2 if the number is not allowed due to Fixed Dialing
     * Returns -3 if the number is not allowed due to PIN restriction
     * Returns -4 if the number is not allowed due to PUK restriction (locked)
     * Returns -5 if OTASP provisioning is not allowed
     * Does not wait for call to be connected. Please use 
     * callstatus service to figure out the status of the dialed call..
     * The clirCode should be one of:
     *  	CLIR_DEFAULT - Default CLIR (for now allowed)
     *  	CLIR_ON - Block Caller ID
     *  	CLIR_OFF - Allow Caller ID
     *	   
     * @param <string> Number to dial (E.164 number)
     * @param <int> CLIR Option to use
     * 
     * @return <int> Call ID or negative for error
     */
  
    public static final String CALLHANDLING_dial_PARAM_CMD     = "tel.dial";
    
    /**
     * CLIR_DEFAULT and any unrecognised code are both sent as "allow", so only CLIR_ON blocks
     * caller ID.
     */
    public static final int CALLHANDLING_dial_PARAM_CLIR_DEFAULT = 0;
    public static final int CALLHANDLING_dial_PARAM_CLIR_ON	     = 1;
    public static final int CALLHANDLING_dial_PARAM_CLIR_OFF	 = 2;
    
    /**
     * Every error code is negative so that callers can tell it apart from a real call ID, which is
     * zero or greater.
     */
    public static final int CALLHANDLING_dial_RSP_ERROR         = -1;
    public static final int CALLHANDLING_dial_RSP_FDNRESTRICTED = -2;
    public static final int CALLHANDLING_dial_RSP_PINRESTRICTED = -3;
    public static final int CALLHANDLING_dial_RSP_PUKRESTRICTED = -4;
    public static final int CALLHANDLING_dial_RSP_OTASPNOTALLOWED = -5;
    
    public static int dial(String number, int clirCode)
    {
        if( number == null )
        {
            return CALLHANDLING_dial_RSP_ERROR;
        }
        
        String clirOption = null;
        if( clirCode == CALLHANDLING_dial_PARAM_CLIR_ON )
        {
        	clirOption = "block";
        }
        else if( clirCode == CALLHANDLING_dial_PARAM_CLIR_OFF )
        {
        	clirOption = "allow";
        }
        else // default allows caller ID
        {
        	clirOption = "allow";
        }
        
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_dial_PARAM_CMD,
                new String[] {
                		number, clirOption
                } );
        
        // On success the call ID follows at index 2. The restriction words are checked only when
        // the result is not success.
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	if( rsp[1].equals( TIL_RESULT_FDNRESTRICTED ) )
        	{
        		return CALLHANDLING_dial_RSP_FDNRESTRICTED;
        	}
        	else if( rsp[1].equals( TIL_RESULT_PINRESTRICTED ) )
        	{
        		return CALLHANDLING_dial_RSP_PINRESTRICTED;
        	}
        	else if( rsp[1].equals( TIL_RESULT_PUKRESTRICTED ) )
        	{
        		return CALLHANDLING_dial_RSP_PUKRESTRICTED;
        	}
        	else if ( rsp[1].equals(TIL_RESULT_OTASPNOTALLOWED) )
        	{
        		return CALLHANDLING_dial_RSP_OTASPNOTALLOWED;
        	}
        	
        	// Any failure word that is not listed above, including plain "failure", collapses to
        	// -1.
        	return CALLHANDLING_dial_RSP_ERROR;
        }
        
        int callId = CALLHANDLING_dial_RSP_ERROR;
        try
        {
            // A missing or non-numeric ID makes the dial count as a failure even though the TIL
            // reported success. The call may still have been placed.
            callId = Integer.parseInt( rsp[2] );
        }
        catch( Exception e )
        {
            return CALLHANDLING_dial_RSP_ERROR;
        }
        
        return callId;
    }
    
    /**
     * ANSWER SUPPORT
     * 
     */
    
    /**
     * @cmd tel.answercall
     * @event none
     * 
     * Answer a call.
     * The response is 0 if OK. Any other value if there was (soft) error.
     * If the Call ID is invalid, it will fail.
     * Errors can occur if the modem is dead or the call just died.
     * Does not wait for call status to be changed to Active. Please
     * use callstatus to manage the status of the call.
     * 
     * @param <int> Call ID to answer
     * 
     * @return <int> 0 for success, -1 for error
     */
    
    public static final String CALLHANDLING_answer_PARAM_CMD   = "tel.answercall";
    
    // Possible return value for the CALLHANDLING_anwser method.
    public static final int CALLHANDLING_answer_RSP_ERROR      = -1;       // Error
    /**
     * Unlike the other call commands, answer uses 0 and -1 rather than 0 and 1.
     */
    public static final int CALLHANDLING_answer_RSP_OK         = 0;        // success

    public static int answer(int callId)
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_answer_PARAM_CMD,
                new String[] {
                		callId + ""
                } );
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_answer_RSP_ERROR;
        }
        return CALLHANDLING_answer_RSP_OK;
    }

    /**
     * HANGUP SUPPORT
     * 
     * Please use callstatus and make the difference..
     * 
     */
    
    /**
     * @cmd tel.endcall
     * @event none
     * 
     * Hangs up the specified call.
     * A call id of -1 hangs up all... The various
     * convenience methods know this :)
     * A call id of -2 means all the conference calls...
     * 
     * Call sets: there are maximum of 17 calls possible
     * From lowest to highest: MO, MT (list ordered in call ID list)
     *                         IC, OG, INCALL
     * Those can be OR'ed together to restrict the range of 
     * calls to be hung up...
     * 
     * @param <int> Call ID of the call to hang up or set if call id is negative
     * 
     * @return <int> 0 for success, 1 for error
     */
    
    public static final String CALLHANDLING_hangup_PARAM_CMD                   = "tel.endcall";
    
    /**
     * Negative IDs pick call sets instead of a single call: -1 ends every call and -2 ends the
     * conference calls.
     */
    public static final String CALLHANDLING_hangupAll_PARAM_ALLCALLID           = "-1";
    public static final String CALLHANDLING_hangupAllConf_PARAM_ALLACTCALLID    = "-2";
    /**
     * This is 2^17 - 1, which sets all 17 low bits, one for each of the up to 17 calls the endcall
     * comment describes.
     */
    public static final String CALLHANDLING_hangupAllActive_PARAM_ALLACTCALLID  = "131071";
    
    /**
     * In the hangup, swap, conference and extract replies, 1 means error. This is not the -1 that
     * dial and answer use.
     */
    public static final int CALLHANDLING_hangupX_RSP_OK                     = 0;
    public static final int CALLHANDLING_hangupX_RSP_ERROR                  = 1;

    public static int hangupAll()
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_hangup_PARAM_CMD,
                new String[] {
                		CALLHANDLING_hangupAll_PARAM_ALLCALLID
                } );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_hangupX_RSP_ERROR;
        }
        return CALLHANDLING_hangupX_RSP_OK;
    }
    
    /**
     * Hangup all Active calls only
     * @return 0 for success, 1 for error
     */
    public static int hangupAllActive()
    {
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_hangup_PARAM_CMD,
                new String[] {
    				CALLHANDLING_hangupAllActive_PARAM_ALLACTCALLID
                } );
    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) ) {
    		return CALLHANDLING_hangupX_RSP_ERROR;
    	} else {
    		return CALLHANDLING_hangupX_RSP_OK;
    	}
    }
    
    public static int hangupAllConference()
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_hangup_PARAM_CMD,
                new String[] {
                		CALLHANDLING_hangupAllConf_PARAM_ALLACTCALLID
                } );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_hangupX_RSP_ERROR;
        }
        return CALLHANDLING_hangupX_RSP_OK;
    }

    public static int hangupCall(int callId)
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_hangup_PARAM_CMD,
                new String[] {
                		callId + ""
                } );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_hangupX_RSP_ERROR;
        }
        return CALLHANDLING_hangupX_RSP_OK;
    }

    
    /**
     * HOLD SWAP SUPPORT
     * 
     */
    
    /**
     * @cmd tel.swapcalls
     * @event none
     * 
     * Swap calls. If there is an active call, it will put it on hold and switches
     * another call to Active (if existing given their classification is compatible)
     * 
     * @return <int> 0 for success, 1 for error
     */
    
    public static final String CALLHANDLING_holdswap_PARAM_CMD     = "tel.swapcalls";
    
    public static final int CALLHANDLING_holdswap_RSP_OK               = 0;
    public static final int CALLHANDLING_holdswap_RSP_ERROR            = 1;

    public static int holdswap()
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_holdswap_PARAM_CMD );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_holdswap_RSP_ERROR;
        }
        return CALLHANDLING_holdswap_RSP_OK;
    }

    /**
     * CONFERENCE CALL SUPPORT
     * 
     */
    
    /**
     * @cmd tel.conferencecalls
     * @event none
     * 
     * Conference... This will merge the active call and
     * the held call in the conference call group if possible.
     * It will return 0 if it was able to do so.
     * 
     * @return <int> 0 for success, 1 for error
     */
    
    public static final String CALLHANDLING_conference_PARAM_CMD   = "tel.conferencecalls";
    
    public static final int CALLHANDLING_conference_RSP_OK             = 0;
    public static final int CALLHANDLING_conference_RSP_ERROR          = 1;

    public static int conference()
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_conference_PARAM_CMD );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_conference_RSP_ERROR;
        }
        return CALLHANDLING_conference_RSP_OK;
    }

    /**
     * EXTRACT CALL SUPPORT
     * 
     * Extract one call from a conference.
     * 
     */
    
    /**
     * @cmd tel.extractcall
     * @event none
     * 
     * Splits a call from a conference call.
     * 
     * @param <int> Call ID of the call to extract from conf
     * 
     * @return <int> 0 for success, 1 for error
     */
    
    public static final String CALLHANDLING_extract_PARAM_CMD      = "tel.extractcall";
    
    public static final int CALLHANDLING_extract_RSP_OK                = 0;
    public static final int CALLHANDLING_extract_RSP_ERROR             = 1;
    

    public static int extract(int callId)
    {
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_extract_PARAM_CMD,
                new String[] {
                		callId + ""
                } );
        
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        {
        	return CALLHANDLING_extract_RSP_ERROR;
        }
        return CALLHANDLING_extract_RSP_OK;
    }
    
    /***
     * Sends DTMF tone(s) over the voice path
     * @param dtmf - the Dtmf string
	 * @return GENERAL_FAILURE for error
     */
    public static final String CALLHANDLING_senddtmf_PARAM_CMD = "tel.senddtmf";
    
    public static final LowLevelReturnCode sendDtmf(String dtmf) {
    	// An empty string is rejected before any IPC, because there would be no tone to send.
    	if( dtmf == null || dtmf.equals("") )
    		return LowLevelReturnCode.GENERAL_FAILURE;
    	
        String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_senddtmf_PARAM_CMD, 
        		new String[] { dtmf });
                
        if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
        	return LowLevelReturnCode.GENERAL_FAILURE;
        
        return LowLevelReturnCode.SUCCESS;
    }

    /**
     * set DTMF duration to long or short
     * 
     * @param isLong - set to true for long dtmf durations
     * 
     * @return LowLevelReturnCode.GENERAL_FAILURE for error
     * 			otherwise LowLevelReturnCode.SUCCESS
     */
    public static final String CALLHANDLING_setdtmfdurationlong_PARAM_CMD = "tel.setdtmfduration";
    public static final String CALLHANDLING_setdtmfdurationlong_PARAM_LONG = "long";
    public static final String CALLHANDLING_setdtmfdurationlong_PARAM_SHORT = "short";
    
    public static final LowLevelReturnCode setDtmfDurationLong(boolean isLong) {

    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_setdtmfdurationlong_PARAM_CMD, 
    		new String[] {
    				(isLong) ? CALLHANDLING_setdtmfdurationlong_PARAM_LONG : CALLHANDLING_setdtmfdurationlong_PARAM_SHORT
    				} );

    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
    		return LowLevelReturnCode.GENERAL_FAILURE;

 		return LowLevelReturnCode.SUCCESS;
    }

    /**
     * To determine the length of the currently supported DTMF generation
     * @return LowLevelReturnCode.GENERAL_FAILURE on error, LowLevelReturnCode.ENABLED, LowLevelReturnCode.DISABLED
     */
    public static final String CALLHANDLING_isdtmfdurationlong_PARAM_CMD = "tel.getdtmfduration";
    
    public static final LowLevelReturnCode isDtmfDurationLong() {

    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_isdtmfdurationlong_PARAM_CMD );

    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
    		return LowLevelReturnCode.GENERAL_FAILURE;

    	// Any duration word other than "long" is read as DISABLED (short), and this includes an
    	// unexpected value.
    	return (rsp[2].equals(CALLHANDLING_setdtmfdurationlong_PARAM_LONG)) ? LowLevelReturnCode.ENABLED : LowLevelReturnCode.DISABLED;
    }
    
    /**
     * Start Continuous DTMF Tones
     * @param dtmf - a single DTMF character
     * @return LowLevelReturnCode.GENERAL_FAILURE for error, otherwise LowLevelReturnCode.SUCCESS
     */
    public static final String CALLHANDLING_startcontinuousdtmf_PARAM_CMD = "tel.startcontinuousdtmf";
    
    public static final LowLevelReturnCode startContinuousDtmf(String dtmf) {

    	// Continuous mode takes exactly one DTMF character, so longer strings are refused here.
    	if( dtmf == null || dtmf.length() != 1 )
    		return LowLevelReturnCode.GENERAL_FAILURE;
    	
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_startcontinuousdtmf_PARAM_CMD,
    			new String[] { dtmf } );
    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
    		return LowLevelReturnCode.GENERAL_FAILURE;

    	return LowLevelReturnCode.SUCCESS;
    }
    
    /**
     * stop continuous DTMF tones
     * @return LowLevelReturnCode.GENERAL_FAILURE for error, otherwise LowLevelReturnCode.SUCCESS
     */
    
    public static final String CALLHANDLING_stopcontinuousdtmf_PARAM_CMD = "tel.stopcontinuousdtmf";
    
    public static final LowLevelReturnCode stopContinuousDtmf() {

    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_stopcontinuousdtmf_PARAM_CMD );

    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) )
    		return LowLevelReturnCode.GENERAL_FAILURE;

    	return LowLevelReturnCode.SUCCESS;
    }
    
    public static final String CALLHANDLING_endemergencymode_PARAM_CMD = "tel.endemergencymode";
    public static final LowLevelReturnCode endEmergencyMode() {
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync( CALLHANDLING_endemergencymode_PARAM_CMD );
    	if( !rsp[1].equals( TIL_RESULT_SUCCESS ) ) 
    		return LowLevelReturnCode.GENERAL_FAILURE;

    	return LowLevelReturnCode.SUCCESS;
    }
}
