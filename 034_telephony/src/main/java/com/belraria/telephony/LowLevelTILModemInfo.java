/*
 * Each public query sends one command string through TelephonyServer's IPC instance with a
 * blocking sendSync call and turns the returned String array into a small result object. In the
 * reply, index 1 holds the name of a TILReturnCode and index 2 the payload. Every string query
 * follows the same steps: a null reply or an unknown code becomes GENERAL_FAILURE, and success
 * with a missing or null payload becomes SUCCESS with an empty string. bad_file_on_sim maps to
 * BADSIMFILE, and any other code becomes GENERAL_FAILURE. getModemType parses the payload into a
 * radio enum, and getOmaDmNode also Base64-decodes its payload.
 */
package com.belraria.telephony;

import com.belraria.oasis.util.Base64;

import java.util.logging.Level;

public class LowLevelTILModemInfo {
	/**
	 * Command names go to sendSync as its first argument; only this one and the OMA DM command
	 * also send an argument array, here holding the InfoType name.
	 */
	public static final String CMD_GETMSINFOSTRING = "tel.getmsinfostring";

    /**
     * Sent with the node URI as its only argument; the TIL answers with a Base64 value that
     * getOmaDmNode decodes.
     */
    public static final String CMD_GETOMADMNODE = "tel.getomadmnode";
	public static final String CMD_GETMSASSISTEDALLOWED = "tel.getgpsmsassistedmode";
	public static final String CMD_GETVOICEMAILNUMBER = "tel.getvoicemailnumber";
	public static final String CMD_GETRADIOTYPE = "tel.getradiotype";
	public static final String CMD_GETOPERATORNAME = "tel.getoperatorname";
	public static final String CMD_GETCARRIERID = "tel.getcarrierid";
    public static final String CMD_GETLOCATIONPRIVACY = "tel.getlocationprivacy";

    /**
     * Indices into the reply array; a reply needs at least three entries before index 2 can carry
     * a payload, which is why the success branches test rsp.length < 3.
     */
    public static final int ARG_RSP_ERRORCODE = 1;
	public static final int ARG_RSP_INFO_PAYLOAD = 2;
	
	/**
	 *  Valid info types that can be queried.
	 */
	public enum InfoType {
        /**
         * getModemInfo sends these constant names verbatim through the enum's default toString, so
         * renaming a constant changes the query string the TIL receives.
         */
        imei,
        imsi,
        iccid,
        emergencycalllist, 
        esn,
        mdn,
        min,
        modemfirmwareversion,
        prlversion,
        eriversion,
        meid,
        sid,
        nid,
        smsmaxsegmentsize,
        smsmaxsegments
    }
	
	/**
	 * Pairs the mapped return code with a string result; the constructor is package-private, so
	 * only code in this package builds one. Several methods put null in payload on BADSIMFILE, so
	 * callers should check rc before reading it.
	 */
	public static class ModemInfoPayload {
		public LowLevelReturnCode rc;
		public String payload = "";
		
		ModemInfoPayload (LowLevelReturnCode ret, String pay)
		  { rc = ret; payload = pay; }
	}
	
	/**
	 * Boolean counterpart of ModemInfoPayload, pairing a return code with a flag that defaults to
	 * false.
	 */
	public static class ModemInfoFlagPayload {
		public LowLevelReturnCode rc;
		public boolean payload = false;
		
		ModemInfoFlagPayload (LowLevelReturnCode ret, boolean pay) { rc = ret; payload = pay; }
	}

    /**
     *  Get modem information by querying the TIL
     */
    public static ModemInfoPayload getModemInfo(InfoType it) {
        // The query runs as follows: validate the type, send CMD_GETMSINFOSTRING with the type
        // name, parse the return code at index 1, then pick the payload at index 2 or an error
        // result.
        TelephonyServer.getLog().logMessage(
                Level.FINEST, "LowLevelTIL::getModemInfo begin");

        // Argument validation
        if (it == null) {
            // Checked before sending because it.toString() in the request would otherwise throw on
            // null.
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
        
        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
            CMD_GETMSINFOSTRING,   
            new String[]{it.toString()});
        
        // A null reply is treated as failure before any index is read.
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
        
        TILReturnCode rc;
        try {
            // valueOf needs the exact, case-sensitive constant name, e.g. "success"; anything else
            // throws IllegalArgumentException and is turned into GENERAL_FAILURE below.
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getModemInfo: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }

        switch (rc) {
            case success:
                // Trace: a reply {x, "success"} has length 2 and returns SUCCESS with ""; {x,
                // "success", null} has its payload replaced with "" and then returns SUCCESS with
                // "". A success result therefore never carries a null payload.
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer.getLog().logMessage(
                            Level.SEVERE,
                            "LowLevelTIL::getModemInfo: received null payload " +
                                "for query: " + it.toString());
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    // This writes into the array sendSync returned, so the return statement below
                    // can read index 2 without a separate null branch.
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                            rsp[ARG_RSP_INFO_PAYLOAD]);
                
            // Unlike the success path, the payload here is null, not empty.
            case bad_file_on_sim:
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, null);
                
            // Every other TILReturnCode collapses into GENERAL_FAILURE, so the specific TIL code
            // is not passed on to callers.
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
    }
    
    public static ModemInfoPayload getPhoneNumber() {
        // The phone number is the mdn info type, so it gets the same null-reply, empty-payload and
        // BADSIMFILE rules as getModemInfo.
        return getModemInfo(InfoType.mdn);
    }
   
	/**
	 * Constant names are lowercase because getModemType lowercases the payload before valueOf.
	 */
	public enum ModemRadioType {
		cdma,
		gsm
	}
	/**
	 * success false always comes with a null type from getModemType; a true result always carries
	 * a parsed type.
	 */
	public static class GetModemTypeReturn {
		public boolean success;
		public ModemRadioType type;
		public GetModemTypeReturn(boolean success, ModemRadioType type) { this.success = success; this.type = type; }
	}
	/**
	 * Sends CMD_GETRADIOTYPE with no arguments and maps the reply into a success flag plus radio
	 * type; the payload is parsed into ModemRadioType instead of being returned as text.
	 */
	public static GetModemTypeReturn getModemType() {
		GetModemTypeReturn gmtr;
		String[] rsp = TelephonyServer.getIpcInstance()
            .sendSync(CMD_GETRADIOTYPE);
        if (rsp == null) {
            return new GetModemTypeReturn(false, null);
        }
		TILReturnCode rc;
        try {
            // Same exact-name parse of the return code as in the string queries.
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getModemType: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new GetModemTypeReturn(false, null);
        }
        // The broad catch covers a reply too short to hold index 2, a null payload (toLowerCase
        // throws) and an unknown radio name; each of these yields false with a null type.
        try {
            switch (rc) {
                case success:
                    // Example: payload "GSM" lowercases to "gsm" and maps to gsm; "lte" throws
                    // IllegalArgumentException and reaches the catch. toLowerCase uses the default
                    // locale.
                    gmtr = new GetModemTypeReturn(true, ModemRadioType.valueOf(rsp[ARG_RSP_INFO_PAYLOAD].toLowerCase()));
                    break;
                default:
                    gmtr = new GetModemTypeReturn(false, null);
            }
        }
        catch (Exception e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getModemType: unexpected modem type: " +
                        (rsp.length > ARG_RSP_INFO_PAYLOAD ? rsp[ARG_RSP_INFO_PAYLOAD] : null));
            return new GetModemTypeReturn(false, null);
        }
		// Reached only from the switch: success with a parsed type, or any non-success code giving
		// false and null.
		return gmtr;
	}
	
	
	/**
	 *  Query the voicemail number
	 *  
	 */
	public static ModemInfoPayload getVoicemailNumber() {
		// Same steps as getModemInfo but without an argument, and bad_file_on_sim also yields a
		// null payload here.
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTIL::getVoicemailNumber begin");

        
        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
               CMD_GETVOICEMAILNUMBER);
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }
        
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getVoicemailNumber: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }

        switch (rc) {
            case success:
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer.getLog().logMessage(
                            Level.SEVERE,
                            "LowLevelTIL::getVoicemailNumber: received null payload");
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                            rsp[ARG_RSP_INFO_PAYLOAD]);
                
            case bad_file_on_sim:
                // Null payload, as in getModemInfo; the operator name and carrier ID queries
                // return "" in this case instead.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, null);
                
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
	}

	/**
	 *  Query the operator name
	 *  
	 */
	public static ModemInfoPayload getOperatorName() {
		// Same steps as getVoicemailNumber, except that BADSIMFILE comes with an empty payload, so
		// this method never returns a null payload.
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTIL::getOperatorName begin");

        
        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
               CMD_GETOPERATORNAME);
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }
        
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getOperatorName: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }

        switch (rc) {
            case success:
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer.getLog().logMessage(
                            Level.SEVERE,
                            "LowLevelTIL::getOperatorName: received null payload");
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                            rsp[ARG_RSP_INFO_PAYLOAD]);
                
            case bad_file_on_sim:
                // Empty rather than null, so callers can read payload without a null check, but
                // must still test rc.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, "");
                
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
	}

	/**
	 *  Query the carrier ID
	 *  
	 */
	public static ModemInfoPayload getCarrierId() {
		// Same steps and results as getOperatorName: null reply or unknown code gives
		// GENERAL_FAILURE, and BADSIMFILE comes with "".
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTIL::getCarrierId begin");

        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
               CMD_GETCARRIERID);
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }
        
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getCarrierId: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }

        switch (rc) {
            case success:
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer.getLog().logMessage(
                            Level.SEVERE,
                            "LowLevelTIL::getCarrierId: received null payload");
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                            rsp[ARG_RSP_INFO_PAYLOAD]);
                
            case bad_file_on_sim:
                // Empty payload, matching getOperatorName.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, "");
                
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
	}

	/**
     * Queries an OMA DM node from the TIL.  Node is passed in as a URI;
	 * the TIL returns the value of the node base64 encoded, and it is
	 * decoded here. Results are packed in with the TIL return code.
	 */
	public static ModemInfoPayload getOmaDmNode(String node) {
		// Logged before the null check; concatenating a null node prints "null" and does not
		// throw.
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTIL::getOmaDmNode begin: " + node);

        // Argument validation
        if (node == null) {
            // A null node is refused before any IPC, because it would otherwise be sent as the
            // command argument.
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
        
        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
               CMD_GETOMADMNODE, new String[]{node});
        // A null reply counts as failure, as in the other queries.
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
        
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getOmaDmNode: unexpected return value: " +
                    rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }

        switch (rc) {
            case success:
                {
                    // Same short-reply and null-payload handling as getModemInfo, but the payload
                    // is still Base64-decoded below.
                    if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                        TelephonyServer.getLog().logMessage(
                                Level.SEVERE,
                                "LowLevelTIL::getOmaDmNode: received null payload " +
                                        "for query: " + node);
                        if (rsp.length < 3) {
                            return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                        }
                        rsp[ARG_RSP_INFO_PAYLOAD] = "";
                    }
                    String payload = "";
                    // An empty payload skips decoding and returns ""; this includes a null payload
                    // that was just replaced.
                    if (rsp[ARG_RSP_INFO_PAYLOAD].length() > 0) {
                        // Decoded bytes become a String with the platform default charset, so
                        // non-ASCII node values depend on that setting; e.g. "aGk=" decodes to
                        // "hi".
                        payload = new String(Base64.decode(
                                    rsp[ARG_RSP_INFO_PAYLOAD]));
                    }
                    return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, payload);
                }
                
            case bad_file_on_sim:
                // Null payload on BADSIMFILE, as in getModemInfo.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, null);
                
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
	}

	/**
	 * Query whether GPS MobileStation-assisted mode is allowed
	 * 
	 */
	public static ModemInfoPayload getMsAssistedAllowed() {
		// Returns the TIL's answer as raw text in a ModemInfoPayload; the caller has to interpret
		// the string as the allowed flag.
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTIL::getMsAssistedAllowed begin");

        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
               CMD_GETMSASSISTEDALLOWED);
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");            
        }
        
        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        }
        catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getMsAssistedAllowed: unexpected return value: " +
                        rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }

        switch (rc) {
            case success:
                // Same short-reply and null-payload handling as the other string queries; success
                // never returns null.
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer.getLog().logMessage(
                            Level.SEVERE,
                            "LowLevelTIL::getMsAssistedAllowed: received null payload " +
                                "for query");
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                            rsp[ARG_RSP_INFO_PAYLOAD]);
                
            case bad_file_on_sim:
                // Empty payload on BADSIMFILE.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, "");
                
            default:
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }
	}

	public static ModemInfoPayload getLocationPrivacy() {
        // Same steps as getMsAssistedAllowed: the payload is returned as text, and BADSIMFILE or
        // any failure comes with an empty payload.
        TelephonyServer.getLog().logMessage(Level.FINEST,
                "LowLevelTIL::getLocationPrivacy begin");

        // Unified request
        String[] rsp = TelephonyServer.getIpcInstance().sendSync(
                CMD_GETLOCATIONPRIVACY);
        if (rsp == null) {
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }

        TILReturnCode rc;
        try {
            rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
        } catch (IllegalArgumentException e) {
            TelephonyServer.getLog().logMessage(
                    Level.SEVERE,
                    "LowLevelTIL::getLocationPrivacy: unexpected return value: "
                            + rsp[ARG_RSP_ERRORCODE]);
            return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE, "");
        }

        switch (rc) {
            case success:
                // A two-entry success reply returns SUCCESS with ""; a null third entry is
                // replaced with "".
                if (rsp.length < 3 || rsp[ARG_RSP_INFO_PAYLOAD] == null) {
                    TelephonyServer
                            .getLog()
                            .logMessage(
                                    Level.SEVERE,
                                    "LowLevelTIL::getLocationPrivacy: received null payload "
                                            + "for query");
                    if (rsp.length < 3) {
                        return new ModemInfoPayload(LowLevelReturnCode.SUCCESS, "");
                    }
                    rsp[ARG_RSP_INFO_PAYLOAD] = ""; // substituting empty string
                }
                return new ModemInfoPayload(LowLevelReturnCode.SUCCESS,
                        rsp[ARG_RSP_INFO_PAYLOAD]);

            case bad_file_on_sim:
                // Empty payload, so this method never returns a null payload.
                return new ModemInfoPayload(LowLevelReturnCode.BADSIMFILE, "");

            default:
                // Any TIL code other than success or bad_file_on_sim ends here.
                return new ModemInfoPayload(LowLevelReturnCode.GENERAL_FAILURE,
                        "");
        }
    }
}
