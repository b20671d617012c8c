/*
 * Wraps each CDMA programming command of the telephony IPC channel in a static method that checks
 * its arguments, sends a command name with string arguments through
 * TelephonyServer.getIpcInstance().sendSync, and turns the reply into a LowLevelReturnCode. Every
 * reply is read the same way: the element at ARG_RSP_ERRORCODE is parsed as a TILReturnCode name,
 * and an unknown name is logged at SEVERE and reported as GENERAL_FAILURE. Getter methods then
 * copy fields from fixed positions of the reply into small holder classes that always carry a
 * status next to their data. No state is kept between calls, and nothing here enforces that
 * enterProgramMode precedes the other commands.
 */
package com.belraria.telephony;

import java.util.HashMap;
import java.util.logging.Level;

public class LowLevelTILCDMAProgramming
{
    /**
     * TIL_ENABLE and TIL_DISABLE are the argument values setRadioDebugMode sends for true and
     * false.
     */
    static final public String TIL_ENABLE  = "enable";
    static final public String TIL_DISABLE = "disable";
    static final public String TIL_ENABLED = "enabled";
    static final public String TIL_DISABLED= "disabled";

    /**
     * Index of the return-code name in every reply array; each method parses this element before
     * it reads any data element.
     */
    static final public int ARG_RSP_ERRORCODE          = 1;

	// tel.enterprogrammode<args = msl>
	static final public String CMD_ENTERPROGRAMMODE    = "tel.enterprogrammode";
    // tel.exitprogrammode<>
    static final public String CMD_EXITPROGRAMMODE     = "tel.exitprogrammode";
    // tel.setactivationinfo<args = mdn,msid,homesid,homenid>
    static final public String CMD_SETACTIVATIONINFO   = "tel.setactivationinfo";
    // tel.getactivationinfo<>
    static final public String CMD_GETACTIVATIONINFO   = "tel.getactivationinfo";
    /**
     * Positions of the activation fields in the getactivationinfo reply; index 1 holds the return
     * code, so data starts at index 2.
     */
    static public int ARG_RSP_ACTIVATIONINFO_MDN       = 2;
    static public int ARG_RSP_ACTIVATIONINFO_MSID      = 3;
    static public int ARG_RSP_ACTIVATIONINFO_HOMESID   = 4;
    static public int ARG_RSP_ACTIVATIONINFO_HOMENID   = 5;
    // tel.setakey<args = key>
    static final public String CMD_SETAKEY                     = "tel.setakey";
    // tel.setprotocolrevision<args = revision>
    static final public String CMD_SETPROTOCOLREVISION         = "tel.setprotocolrevision";
    // tel.getrtndisplayfields<>
    static final public String CMD_GETRETURNINFO               = "tel.getrtndisplayfields";
    /**
     * getReturnInfo reads only this slot, which holds one string of key=value pairs joined by ';';
     * the parsed map is keyed by the text before '=', not by position.
     */
    static public int ARG_RSP_GETRETURNINFO_INFOARRAY          = 2;
    static public int ARG_RSP_RETURNINFOARRAY_NUMBER           = 0;
    static public int ARG_RSP_RETURNINFOARRAY_MSID             = 1;
    static public int ARG_RSP_RETURNINFOARRAY_RADIO            = 2;
    static public int ARG_RSP_RETURNINFOARRAY_PRLVERSION       = 3;
    static public int ARG_RSP_RETURNINFOARRAY_PRICHECKSUM      = 4;
    static public int ARG_RSP_RETURNINFOARRAY_LIFETIMER        = 5;
    static public int ARG_RSP_RETURNINFOARRAY_LIFECALLS        = 6;
    static public int ARG_RSP_RETURNINFOARRAY_LIFEDATATX       = 7;
    static public int ARG_RSP_RETURNINFOARRAY_LIFEDATARX       = 8;
    static public int ARG_RSP_RETURNINFOARRAY_RECONDITIONEDSTATUS = 9;
    static public int ARG_RSP_RETURNINFOARRAY_RECONDITIONEDDATE = 10;
    static public int ARG_RSP_RETURNINFOARRAY_MEID             = 11;
    static public int ARG_RSP_RETURNINFOARRAY_ACTIVATIONDATE   = 12;
    static public int ARG_RSP_RETURNINFOARRAY_WARRANTYDATE    = 13;
    // tel.restoreradionvdefaults<args = mode,msl>
    static final public String CMD_RESTORERADIODEFAULTS    = "tel.restoreradionvdefaults";
    // tel.radiodebugmode<args = enable|disable>
    static final public String CMD_SETRADIODEBUGMODE       = "tel.radiodebugmode";

    /**
     * getPdpProfile sends the slot number as the only argument of this command.
     */
    static final public String CMD_GETPDPPROFILE           = "tel.getpdpprofile";
    /**
     * Positions of the profile fields in the getpdpprofile reply; PdpProfile's array constructor
     * reads indexes 2 through 10, so a usable reply has at least 11 elements.
     */
    static public int ARG_NAI              = 2;
    static public int ARG_HASPI            = 3;
    static public int ARG_AAASPI           = 4;
    static public int ARG_HOMEADDR         = 5;
    static public int ARG_PRIMHA           = 6;
    static public int ARG_SECHA            = 7;
    static public int ARG_REVTUNNEL        = 8;
    static public int ARG_AAAPASSWORD      = 9;
    static public int ARG_HAAPASSWORD      = 10;
    static public int MIN_ARGS_GETPDPPROFILE   = 9;
    // tel.setpdpprofile<args = slot,n,h,a,homeaddr,primha,secha,revtun,aaapass,hapass>
    static final public String CMD_SETPDPPROFILE       = "tel.setpdpprofile";
    // tel.getactivepdp<>
    static final public String CMD_GETACTIVEPDP        = "tel.getactivepdp";
    /**
     * Position of the slot number in the getactivepdp reply; it arrives as text and is parsed with
     * Integer.parseInt.
     */
    static public int ARG_RSP_PDP          = 2;
    // tel.setactivepdp<args = slot>
    static final public String CMD_SETACTIVEPDP        = "tel.setactivepdp";
    // tel.getdataadvancedfields<>
    static final public String CMD_GETADVANCEDDATAFIELDS   = "tel.getdataadvancedfields";
    /**
     * Position of the payload string in the getdataadvancedfields reply; it is handed to
     * DataFields unchanged.
     */
    static public int ARG_RSP_GETADVANCEDDATAFIELDS_PAYLOAD    = 2;
    // tel.setdataadvancedfields<args=payload>
    static final public String CMD_SETADVANCEDDATAFIELDS   = "tel.setdataadvancedfields";

    // tel.getdataextinfo<>
    static final public String CMD_GETDATAEXTINFO   = "tel.getdataextinfo";
    /**
     * Position of the payload string in the getdataextinfo reply; like the advanced payload, it is
     * passed through unchanged.
     */
    static public int ARG_RSP_GETDATAEXTINFOPAYLOAD    = 2;
    //tel.setdataextinfo<args=payload>
    static final public String CMD_SETDATAEXTINFO  = "tel.setdataextinfo";

    /**
     * Result of getPdpProfile: a status plus nine string fields, which default to "" so that a
     * failure result holds empty strings rather than nulls.
     */
    static public class PdpProfile
    {
        public LowLevelReturnCode status    = null;
        public String   nai                 = "";
        public String   haspi               = "";
        public String   aaaspi              = "";
        public String   homeaddr            = "";
        public String   primha              = "";
        public String   secha               = "";
        public String   revtunnel           = "";
        public String   aaapassword         = "";
        public String   hapassword          = "";

        /**
         * Failure form: only the status is set, and every field stays "".
         */
        public PdpProfile( LowLevelReturnCode rc )
        {
            status       = rc;
        }

        public PdpProfile( LowLevelReturnCode rc, String args[] )
        {
            // every field up to the last one read below must be present
            if (args.length <= ARG_HAAPASSWORD)
            {
                // Overrides the caller's rc, so a SUCCESS from getPdpProfile becomes
                // GENERAL_FAILURE for a short reply; for example, a 10-element array (indexes 0 to
                // 9) lacks hapassword at index 10.
                status = LowLevelReturnCode.GENERAL_FAILURE;
                TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:PdpProfile: invalid number of fields: "+args.length );
            }
            else
            {
                status       = rc;
                // Fields are copied purely by position after skipping index 0 and the return code
                // at index 1, so the ARG_* values must match the order of fields in the reply.
                nai          = args[ARG_NAI];
                haspi        = args[ARG_HASPI];
                aaaspi       = args[ARG_AAASPI];
                homeaddr     = args[ARG_HOMEADDR];
                primha       = args[ARG_PRIMHA];
                secha        = args[ARG_SECHA];
                revtunnel    = args[ARG_REVTUNNEL];
                aaapassword  = args[ARG_AAAPASSWORD];
                hapassword   = args[ARG_HAAPASSWORD];
            }
        }
    }

    /**
     * Result of getActivePdp; slot is 0 whenever the failure constructor is used, so callers must
     * test status rather than slot to detect a failure.
     */
    static public class PdpSlot
    {
        public LowLevelReturnCode status    = null;
        public int                slot      = 0;

        public PdpSlot( LowLevelReturnCode inStatus )
        {
            status = inStatus;
        }

        public PdpSlot( LowLevelReturnCode inStatus, int inSlot )
        {
            status = inStatus;
            slot   = inSlot;
        }
    }

    /**
     * Result of getReturnInfo: a status plus a map built from the key=value pairs in the reply.
     */
    static public class ReturnInfo
    {
        public LowLevelReturnCode status = null;
        public HashMap<String,String> values;

        /**
         * Failure form creates a fresh empty map, so a failure result from getReturnInfo has a
         * non-null, empty map.
         */
        public ReturnInfo( LowLevelReturnCode rc )
        {
            status = rc;
            values = new HashMap<String,String>();
        }

        /**
         * Keeps a reference to the caller's map itself rather than a copy.
         */
        public ReturnInfo( LowLevelReturnCode rc, HashMap<String,String> v )
        {
            status = rc;
            values = v;
        }
    };

    /**
     * Each constant is sent by its name through toString(), so rtn, pri and data are the exact
     * argument strings; renaming a constant changes what restoreRadioDefaults sends.
     */
    static public enum RadioResetMode { rtn, pri, data };

    /**
     * Shared result of getDataFields and getDataExtFields; payload is "" on failure and the raw
     * reply string on success.
     */
    static public class DataFields
    {
        public LowLevelReturnCode status = null;
        public String payload            = null;

        /**
         * Failure form sets an empty payload.
         */
        public DataFields( LowLevelReturnCode rc )
        {
            status  = rc;
            payload = "";
        }

        public DataFields( LowLevelReturnCode rc, String fields )
        {
            status  = rc;
            payload = fields;
        }
    };

    /**
     * Result of getActivationInfo; on failure all four strings are "", and on success homesid and
     * homenid are "" whenever the reply had null there.
     */
    static public class ActivationInfo
    {
        public LowLevelReturnCode   status  = null;
        public String               mdn     = "";
        public String               msid    = "";
        public String               homesid = "";
        public String               homenid = "";

        public ActivationInfo( LowLevelReturnCode inStatus, String inMdn, String inMsid,String inHomesid,String inHomenid )
        {
            status          = inStatus;
            mdn             = inMdn;
            msid            = inMsid;
            homesid         = inHomesid;
            homenid         = inHomenid;
        }
    }

    /**
     * Sends the msl to enter program mode and distinguishes an authentication failure from every
     * other failure.
     */
    static public LowLevelReturnCode enterProgramMode( String msl )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:enterProgramMode: begin");
        
        // The msl is checked before any IPC: null or any length other than 6 returns
        // GENERAL_FAILURE and nothing is sent, so a five-character value fails locally.
        if (msl == null || msl.length() != 6)
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_ENTERPROGRAMMODE, new String[] { msl } );
        TILReturnCode rc;
        try {
            // Enum valueOf throws IllegalArgumentException for a name that is not a constant; the
            // catch turns this into a logged GENERAL_FAILURE. The same pattern appears in every
            // method below.
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:enterProgramMode: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        // authfailed gets its own AUTH_FAILURE so callers can tell a rejected msl apart from other
        // errors; every other code, apart from success, becomes GENERAL_FAILURE.
        switch (rc)
        {
            case authfailed:
                return LowLevelReturnCode.AUTH_FAILURE;
            case success:
                return LowLevelReturnCode.SUCCESS;
            default:
                return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Sends the exit command with no arguments; only a success code maps to SUCCESS.
     */
    static public LowLevelReturnCode exitProgramMode()
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:exitProgramMode: begin");
        
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_EXITPROGRAMMODE );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:exitProgramMode: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
		if (rc == TILReturnCode.success)
        {
		    return LowLevelReturnCode.SUCCESS;
        }
		else
        {
			return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Sets the activation values; mdn and msid are required, while sid and nid are optional.
     */
    static public LowLevelReturnCode setActivationInfo( String mdn, String msid, String sid, String nid )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setActivationInfo: begin");

        // Both required values must be non-null and non-empty; otherwise GENERAL_FAILURE is
        // returned and nothing is sent.
        if (mdn == null || msid == null || (mdn.equals("")) || (msid.equals("")))
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if ((sid != null) && (sid.equals("")))
        {
            sid = null;         // If caller provides "" with optional arg, we should encode as null
        }
        if ((nid != null) && (nid.equals("")))
        {
            nid = null;         // If caller provides "" with optional arg, we should encode as null
        }

        // The argument array always has four elements, in the order mdn, msid, sid, nid; an
        // omitted sid or nid travels as a null element instead of shortening the array.
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETACTIVATIONINFO, new String[] { mdn, msid, sid, nid } );
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setActivationInfo: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if (rc == TILReturnCode.success)
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Reads the activation values back, with the same field order that setActivationInfo sends.
     */
    static public ActivationInfo getActivationInfo()
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:getActivationInfo: begin");

        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_GETACTIVATIONINFO );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:getActivationInfo: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            // An unknown code yields the same all-empty failure result as a non-success code.
            return new ActivationInfo( LowLevelReturnCode.GENERAL_FAILURE, "", "", "", "");
        }
        // Only the optional home SID and NID are null-normalised; mdn and msid are passed on
        // exactly as received.
        if (rc == TILReturnCode.success)
        {
            if(rsp[ARG_RSP_ACTIVATIONINFO_HOMESID] == null)
            {
                rsp[ARG_RSP_ACTIVATIONINFO_HOMESID] = ""; // return to client "" on NULL homesid
            }
            if(rsp[ARG_RSP_ACTIVATIONINFO_HOMENID] == null)
            {
                rsp[ARG_RSP_ACTIVATIONINFO_HOMENID] = ""; // return to client "" on NULL homenid
            }
            return new ActivationInfo( LowLevelReturnCode.SUCCESS,
                                            rsp[ARG_RSP_ACTIVATIONINFO_MDN],
                                            rsp[ARG_RSP_ACTIVATIONINFO_MSID],
                                            rsp[ARG_RSP_ACTIVATIONINFO_HOMESID],
                                            rsp[ARG_RSP_ACTIVATIONINFO_HOMENID]);
        }
        else
        {
            return new ActivationInfo( LowLevelReturnCode.GENERAL_FAILURE, "", "", "", "");
        }
    }

    /**
     * Writes one PDP profile: the slot is sent as decimal text, followed by the nine profile
     * fields; no argument checks are made, so a null field is sent as a null array element.
     */
    static public LowLevelReturnCode setPdpProfile( int slot,
                                                    String nai,
                                                    String haspi,
                                                    String aaaspi,
                                                    String homeaddr,
                                                    String primha,
                                                    String secha,
                                                    String revtunnel,
                                                    String aaapassword,
                                                    String hapassword )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setPdpProfile: begin");

        // The element order must match the order in the tel.setpdpprofile comment, with the slot
        // first, for ten elements in all.
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETPDPPROFILE,
                                                                  new String[] { String.valueOf(slot),
                                                                                 nai,
                                                                                 haspi,
                                                                                 aaaspi,
                                                                                 homeaddr,
                                                                                 primha,
                                                                                 secha,
                                                                                 revtunnel,
                                                                                 aaapassword,
                                                                                 hapassword } );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setPdpProfile: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if ( rc == TILReturnCode.success )
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Reads one PDP profile by slot number, which is sent as decimal text.
     */
    static public PdpProfile getPdpProfile( int slot )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:getPdpProfile: begin" );

        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_GETPDPPROFILE,
                                                                  new String[] { String.valueOf(slot) } );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:getPdpProfile: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return new PdpProfile( LowLevelReturnCode.GENERAL_FAILURE );
        }
        if (rc == TILReturnCode.success)
        {
            // The whole reply array is handed over, and PdpProfile checks its length, so a short
            // reply can still come back as GENERAL_FAILURE.
            return new PdpProfile( LowLevelReturnCode.SUCCESS, rsp );
        }
        else
        {
            return new PdpProfile( LowLevelReturnCode.GENERAL_FAILURE );
        }
    }

    /**
     * Selects the active PDP slot, which is sent as decimal text, and logs the outcome at FINEST.
     */
    static public LowLevelReturnCode setActivePdp( int slot )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setActivePdp: begin");

        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETACTIVEPDP, new String[] { String.valueOf(slot) } );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setActivePdp: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if (rc == TILReturnCode.success)
        {
            TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setActivePdp: success" );
            return LowLevelReturnCode.SUCCESS;
        }
        else
        {
            // The raw code name is logged here because every non-success code collapses into
            // GENERAL_FAILURE in the return value.
            TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setActivePdp: failure: "+rsp[ARG_RSP_ERRORCODE] );
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Reads which PDP slot is active.
     */
    static public PdpSlot getActivePdp()
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:getActivePdp: begin" );

        String rsp[] = TelephonyServer.getIpcInstance().sendSync(CMD_GETACTIVEPDP );

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:getActivePdp: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return new PdpSlot( LowLevelReturnCode.GENERAL_FAILURE );
        }
        if ( rc == TILReturnCode.success )
        {
            // The slot arrives as text and is parsed back; for example, a reply element "2" gives
            // slot 2.
            return new PdpSlot( LowLevelReturnCode.SUCCESS, Integer.parseInt(rsp[ARG_RSP_PDP]) );
        }
        else
        {
            return new PdpSlot( LowLevelReturnCode.GENERAL_FAILURE );
        }
    }

    /**
     * Reads the advanced data fields payload as one opaque string.
     */
    static public DataFields getDataFields()
    {
       TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:getDataFields: begin" );

       String rsp[] = TelephonyServer.getIpcInstance().sendSync(CMD_GETADVANCEDDATAFIELDS );

       TILReturnCode rc;
       try {
           rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
       } catch (IllegalArgumentException e) {
           TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:getDataFields: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
           return new DataFields( LowLevelReturnCode.GENERAL_FAILURE );
       }
       if ( rc == TILReturnCode.success )
       {
           return new DataFields( LowLevelReturnCode.SUCCESS, rsp[ARG_RSP_GETADVANCEDDATAFIELDS_PAYLOAD] );
       }
       else
       {
           return new DataFields( LowLevelReturnCode.GENERAL_FAILURE );
       }
    }

    /**
     * Follows the same flow as getDataFields, but uses the extended-info command and its payload
     * index.
     */
    static public DataFields getDataExtFields()
    {
       TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:getDataExtFields: begin" );

       String rsp[] = TelephonyServer.getIpcInstance().sendSync(CMD_GETDATAEXTINFO );

       TILReturnCode rc;
       try {
           rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
       } catch (IllegalArgumentException e) {
           TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:getDataExtFields: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
           return new DataFields( LowLevelReturnCode.GENERAL_FAILURE );
       }
       if ( rc == TILReturnCode.success )
       {
           return new DataFields( LowLevelReturnCode.SUCCESS, rsp[ARG_RSP_GETDATAEXTINFOPAYLOAD] );
       }
       else
       {
           return new DataFields( LowLevelReturnCode.GENERAL_FAILURE );
       }
    }

    /**
     * Writes the extended data payload; a null or empty payload returns BADPARAM without sending.
     */
    static public LowLevelReturnCode setDataExtFields( String payload )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setDataExtFields: begin");

        if (payload == null || (payload.equals("")))
        {
            return LowLevelReturnCode.BADPARAM;
        }

        String rsp[] = TelephonyServer.getIpcInstance().sendSync(CMD_SETDATAEXTINFO, new String[] { payload } );
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setDataFields: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }

        // Uses a three-way mapping: success becomes SUCCESS, badchecksum becomes BADCHECKSUM, and
        // anything else becomes GENERAL_FAILURE.
        if (rc == TILReturnCode.success)
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else if( rc == TILReturnCode.badchecksum )
        {
            return LowLevelReturnCode.BADCHECKSUM;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }


    /**
     * Writes the advanced data payload as given; no checksum is computed here, so BADCHECKSUM only
     * reflects a badchecksum code in the reply.
     */
    static public LowLevelReturnCode setDataFields( String payload )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setDataFields: begin");

        // A null or empty payload is rejected with BADPARAM, unlike the msl checks, which return
        // GENERAL_FAILURE.
        if (payload == null || (payload.equals("")))
        {
            return LowLevelReturnCode.BADPARAM;
        }

        String rsp[] = TelephonyServer.getIpcInstance().sendSync(CMD_SETADVANCEDDATAFIELDS, new String[] { payload } );
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setDataFields: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }

        if (rc == TILReturnCode.success)
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else if( rc == TILReturnCode.badchecksum )
        {
            return LowLevelReturnCode.BADCHECKSUM;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Writes the key, checking only its length here; whether its checksum is accepted comes from
     * the reply code.
     */
    static public LowLevelReturnCode setAkey( String akey )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setAkey: begin");

        // The length must be exactly 26, so a 25- or 27-character string returns BADPARAM before
        // anything is sent; the characters themselves are not inspected.
        if (akey == null || akey.length() != 26 )
        {
            return LowLevelReturnCode.BADPARAM;
        }

        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETAKEY, new String[] { akey });
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setAkey: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if (rc == TILReturnCode.success)
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else if( rc == TILReturnCode.badchecksum )
        {
            return LowLevelReturnCode.BADCHECKSUM;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Sets the protocol revision, which is sent as decimal text.
     */
    static public LowLevelReturnCode setProtocolRevision( int rev )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:setProtocolRevision: begin");

        // For example, rev 0, 2 or 7 returns GENERAL_FAILURE locally, while rev 4 is sent as "4";
        // invalid values get GENERAL_FAILURE rather than BADPARAM.
        if ((rev <= 0) || (rev > 6) || (rev == 2))       // only revisions 1 and 3..6 are accepted
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }

        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETPROTOCOLREVISION, new String[] { String.valueOf(rev) });
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:setProtocolRevision: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        if (rc == TILReturnCode.success)
        {
            return LowLevelReturnCode.SUCCESS;
        }
        else
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Fetches the return fields as one "key=value;key=value" string and parses it into a map.
     */
    static public ReturnInfo getReturnInfo()
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming::getReturnFields: begin" );

        HashMap<String,String> v;
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_GETRETURNINFO );
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming::getReturnFields: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return new ReturnInfo( LowLevelReturnCode.GENERAL_FAILURE );
        }
        switch (rc)
        {
            case success :
                // String.split drops trailing empty strings, so a trailing ';' adds no entry; an
                // empty reply string still gives one empty element, which fails the pair check and
                // is logged.
                String returnFields[] = rsp[ARG_RSP_GETRETURNINFO_INFOARRAY].split(";");
                v = new HashMap<String,String>();
                for(String unsplitPair : returnFields)
                {
                    // Anything other than exactly one '=' is logged and dropped while the other
                    // pairs are kept: "a=b=c" gives three parts, while "a" and "a=" each give one
                    // part, because split removes the trailing empty value. A repeated key keeps
                    // its later value, since put overwrites.
                    String pair[] = unsplitPair.split("=");
                    if( pair.length == 2 )
                    {
                        v.put(pair[0],pair[1]);
                    }
                    else
                    {
                        TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming::getReturnFields: unexpected pair: "+unsplitPair );
                    }
                }
                return new ReturnInfo( LowLevelReturnCode.SUCCESS, v );
            // nvreadfailed gets its own SEVERE log, but the returned status is the same
            // GENERAL_FAILURE as in the default branch.
            case nvreadfailed:
                TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming::getReturnFields: nvread failed" );
                return new ReturnInfo( LowLevelReturnCode.GENERAL_FAILURE );
            default:
                return new ReturnInfo( LowLevelReturnCode.GENERAL_FAILURE );
        }
     }

    /**
     * Sends the reset mode and msl; the msl check matches enterProgramMode, and mode must be
     * non-null because toString is called on it.
     */
    static public LowLevelReturnCode restoreRadioDefaults( RadioResetMode mode, String msl )
    {
        TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAProgramming:restoreRadioDefaults: begin");

        if (msl == null || msl.length() != 6)
        {
            return LowLevelReturnCode.GENERAL_FAILURE;
        }

        // Arguments are sent in the order mode, msl, matching the tel.restoreradionvdefaults
        // comment.
        String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_RESTORERADIODEFAULTS, new String[] { mode.toString(), msl } );
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAProgramming:restoreRadioDefaults: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
            return LowLevelReturnCode.GENERAL_FAILURE;
        }
        // As in enterProgramMode, authfailed is kept distinct so that a wrong msl can be reported
        // as AUTH_FAILURE.
        switch (rc)
        {
            case authfailed:
                return LowLevelReturnCode.AUTH_FAILURE;
            case success:
                return LowLevelReturnCode.SUCCESS;
            default:
                return LowLevelReturnCode.GENERAL_FAILURE;
        }
    }

    /**
     * Turns the boolean into TIL_ENABLE or TIL_DISABLE and sends it; only a success code maps to
     * SUCCESS.
     */
    static public LowLevelReturnCode setRadioDebugMode( boolean enable )
    {
       TelephonyServer.getLog().logMessage( Level.FINEST, "LowLevelTILCDMAServices:setRadioDebugMode: begin");
       
       String rsp[] = TelephonyServer.getIpcInstance().sendSync( CMD_SETRADIODEBUGMODE, new String[] { enable ? TIL_ENABLE : TIL_DISABLE } );
       TILReturnCode rc;
       try {
           rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
       } catch (IllegalArgumentException e) {
           TelephonyServer.getLog().logMessage( Level.SEVERE, "LowLevelTILCDMAServices:setRadioDebugMode: unexpected return value: "+rsp[ARG_RSP_ERRORCODE]);
           return LowLevelReturnCode.GENERAL_FAILURE;
       }
       if (rc == TILReturnCode.success)
       {
           return LowLevelReturnCode.SUCCESS;
       }
       else
       {
           return LowLevelReturnCode.GENERAL_FAILURE;
       }
   }


}
