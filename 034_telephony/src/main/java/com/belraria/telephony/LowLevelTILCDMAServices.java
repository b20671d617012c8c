/*
 * Wraps CDMA-specific commands sent over the telephony server's IPC channel and turns each textual
 * reply into a LowLevelReturnCode. Every method takes the same path: log entry at FINEST, call
 * sendSync with a command string and optional arguments, parse the result word at index 1 with
 * TILReturnCode.valueOf, and map success to SUCCESS and anything else to GENERAL_FAILURE. The
 * getters then read a second field at index 2, either an enabled/disabled word or a
 * space-separated list of tag:value pairs. A result word that names no TILReturnCode constant is
 * logged at SEVERE and reported as GENERAL_FAILURE. All members are static and no state is kept
 * between calls.
 */
package com.belraria.telephony;

import java.util.logging.Level;

/**
 * This class defines various LLT-TIL commands related to CDMA
 * specific operations.
 */
public class LowLevelTILCDMAServices {

	/**
	 * Argument words for the set commands; setVoicePrivacyEnabled and setTetheredEnabled send
	 * exactly one of them as the only argument after the command.
	 */
	public static final String TIL_ENABLE   = "enable"; // used by voice privacy
	public static final String TIL_DISABLE  = "disable";

	public static final String TIL_ENABLED  = "enabled";
	public static final String TIL_DISABLED = "disabled";

	/**
	 * Index of the result word in every reply parsed by this class; index 0 of the reply is never
	 * read here.
	 */
	public static final int ARG_RSP_ERRORCODE = 1;
	
	public static final String CMD_RESETVOICEMAILCOUNT = "tel.resetvoicemailcount";
	
    /**
     * Resets voice mail count to zero.
     *
     * @return returns LowLevelReturnCode.SUCCESS if success <br/>
     * 			returns LowLevelReturnCode.GENERAL_FAILURE in case of failure
     */
	public static LowLevelReturnCode voicemailCountReset() {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:voicemailCountReset: begin");
    	
    	TILReturnCode rc;
    	LowLevelReturnCode llrc;
    	// The command goes out with no arguments, and the reply is indexed directly, so it must
    	// hold at least two entries.
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_RESETVOICEMAILCOUNT);
    	try {
    		// Enum valueOf needs an exact, case-sensitive match with a constant name; any other
    		// word throws IllegalArgumentException, which the catch turns into GENERAL_FAILURE.
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:voicemailCountReset: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	// Any recognized code other than success, not only an explicit failure word, maps to
    	// GENERAL_FAILURE.
    	if( rc == TILReturnCode.success )
    		llrc = LowLevelReturnCode.SUCCESS;
    	else
    		llrc = LowLevelReturnCode.GENERAL_FAILURE;
    	
    	return llrc;
	}
	
	public static final String CMD_SETVOICEPRIVACY = "tel.setvoiceprivacy";
	
    /**
     * Sets voice privacy status on this device.
     *
     * @param enable - enable/disable voice privacy
     * 
     * @return returns LowLevelReturnCode.SUCCESS if success <br/>
     * 			returns LowLevelReturnCode.GENERAL_FAILURE in case of failure
     */
	public static LowLevelReturnCode setVoicePrivacyEnabled(boolean enable) {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:setVoicePrivacyEnabled: begin");
    	
    	TILReturnCode rc;
    	LowLevelReturnCode llrc;
    	// true sends "enable" and false sends "disable"; the result is judged only by the word at
    	// index 1, so no status is echoed back.
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_SETVOICEPRIVACY,
    			new String[] { (enable) ? TIL_ENABLE : TIL_DISABLE });
    	try {
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:setVoicePrivacyEnabled: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	if( rc == TILReturnCode.success )
    		llrc = LowLevelReturnCode.SUCCESS;
    	else
    		llrc = LowLevelReturnCode.GENERAL_FAILURE;

    	return llrc;
	}
	
	public static final String CMD_GETVOICEPRIVACY = "tel.getvoiceprivacy";
	/**
	 * The status word follows the result word and is read only after the result parsed as success.
	 */
	public static final int ARG_RSP_VOICEPRIVACYSTATUS = 2;
	
	/**
	 * Gets the status of voice privacy.
	 * 
	 * @return LowLevelReturnCode.ENABLED if voice privacy is enabled<br />
	 * 			LowLevelReturnCode.DISABLED if voice privacy is disabled <br />
	 *          LowLevelReturnCode.GENERAL_FAILURE in case of failure
	 * 			
	 */
	public static LowLevelReturnCode getVoicePrivacyEnabled() {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:getVoicePrivacyEnabled: begin");
    	
		LowLevelReturnCode llrc = LowLevelReturnCode.GENERAL_FAILURE;

    	TILReturnCode rc;
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_GETVOICEPRIVACY);
    	try {
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:getVoicePrivacyEnabled: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	// Only a success result makes index 2 meaningful; for example a reply whose fields 1 and 2
    	// are "success" and "enabled" yields ENABLED, while "success" and "success" parses but
    	// reaches the default branch and gives GENERAL_FAILURE.
    	if( rc == TILReturnCode.success ) {
        	try {
        		// rc is reused for the status word, which must also be an exact TILReturnCode
        		// constant name or the method fails.
        		rc = TILReturnCode.valueOf( rsp[ARG_RSP_VOICEPRIVACYSTATUS] );
        	} catch (IllegalArgumentException iae) {
            	TelephonyServer.getLog().logMessage(
            			Level.SEVERE, "LowLevelTILCDMAServices:getVoicePrivacyEnabled: "
            			+ "unexpected return value: " + rsp[ARG_RSP_VOICEPRIVACYSTATUS]);
            	return LowLevelReturnCode.GENERAL_FAILURE;
        	}
        	
        	switch( rc ) {
        	case enabled:
        		llrc = LowLevelReturnCode.ENABLED;
        		break;
        	case disabled:
        		llrc = LowLevelReturnCode.DISABLED;
        		break;
        	default:
        		llrc = LowLevelReturnCode.GENERAL_FAILURE;
        	}
    	} else {
    		llrc = LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	return llrc;
	}
	
	public static final String CMD_SETTETHEREDMODE = "tel.settetheredmode";
	
    /**
     * Sets tethered status on this device.
     *
     * @param enable - enable/disable tethered mode
     * 
     * @return returns LowLevelReturnCode.SUCCESS if success <br/>
     * 			returns LowLevelReturnCode.GENERAL_FAILURE in case of failure
     */
	public static LowLevelReturnCode setTetheredEnabled(boolean enable) {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:setTetheredEnabled: begin");
    	
    	TILReturnCode rc;
    	LowLevelReturnCode llrc;
    	// Same exchange as setVoicePrivacyEnabled, with the tethered-mode command in place of the
    	// voice privacy one.
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_SETTETHEREDMODE,
    			new String[] { (enable) ? TIL_ENABLE : TIL_DISABLE });
    	try {
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:setTetheredEnabled: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	if( rc == TILReturnCode.success )
    		llrc = LowLevelReturnCode.SUCCESS;
    	else
    		llrc = LowLevelReturnCode.GENERAL_FAILURE;

    	return llrc;
	}
	
	public static final String CMD_GETTETHEREDMODE = "tel.gettetheredmode";
	public static final int ARG_RSP_TETHEREDSTATUS = 2;
	
	/**
	 * Gets the status of tethered.
	 * 
	 * @return LowLevelReturnCode.ENABLED if tethered is enabled<br />
	 * 			LowLevelReturnCode.DISABLED if tethered is disabled <br />
	 *          LowLevelReturnCode.GENERAL_FAILURE in case of failure
	 * 			
	 */
	public static LowLevelReturnCode getTetheredEnabled() {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:getTetheredEnabled: begin");
    	
		LowLevelReturnCode llrc = LowLevelReturnCode.GENERAL_FAILURE;

    	TILReturnCode rc;
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_GETTETHEREDMODE);
    	try {
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:getTetheredEnabled: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	// Mirrors getVoicePrivacyEnabled: a non-success result skips index 2 entirely, and only
    	// enabled or disabled there gives a state other than GENERAL_FAILURE.
    	if( rc == TILReturnCode.success ) {
        	try {
        		rc = TILReturnCode.valueOf( rsp[ARG_RSP_TETHEREDSTATUS] );
        	} catch (IllegalArgumentException iae) {
            	TelephonyServer.getLog().logMessage(
            			Level.SEVERE, "LowLevelTILCDMAServices:getTetheredEnabled: "
            			+ "unexpected return value: " + rsp[ARG_RSP_TETHEREDSTATUS]);
            	return LowLevelReturnCode.GENERAL_FAILURE;
        	}
        	
        	switch( rc ) {
        	case enabled:
        		llrc = LowLevelReturnCode.ENABLED;
        		break;
        	case disabled:
        		llrc = LowLevelReturnCode.DISABLED;
        		break;
        	default:
        		llrc = LowLevelReturnCode.GENERAL_FAILURE;
        	}
    	} else {
    		llrc = LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	return llrc;
	}
	
	public static final String CMD_GETPROVISIONINGSTATUS = "tel.getprovisioningstatus";
	/**
	 * Index of the provisioning field, a space-separated list of tag:value pairs such as
	 * "voice:provisioned data:off".
	 */
	public static final int ARG_RSP_PROVISIONSTATUS = 2;
	
	/**
	 * Gets the provisioning status of voice and data.
	 * 
	 *  @param retValues - Array of Boolean values that get updated:
	 *  			index 0 - voice, index 1 - data <br />
	 *  			A value of true indicates that that service is provisioned
	 *  
	 * @return LowLevelReturnCode.SUCCESS in case the provisioning status 
	 * 				is retrieved successfully <br/>
	 *          LowLevelReturnCode.GENERAL_FAILURE in case of failure
	 * 			
	 */
	public static LowLevelReturnCode getProvisioningStatus(Boolean [] retValues) {
    	TelephonyServer.getLog().logMessage(
    			Level.FINEST, "LowLevelTILCDMAServices:getProvisioningStatus: begin");

    	final String VOICETAG = "voice";
    	final int VOICE_RTN_INDEX = 0;
    	final String DATATAG = "data";
    	final int DATA_RTN_INDEX = 1;
    	final String PROVISIONCHECK = "provisioned";
    	
		// The caller supplies the array and reads the flags from it afterwards; it needs at least
		// two slots, and any slots past index 1 are left untouched.
		if( retValues == null || retValues.length < 2 ) {
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
			
		// Both flags are cleared before the IPC call, so every failure return leaves them false,
		// and a tag absent from the reply also stays false.
		retValues[VOICE_RTN_INDEX] = false;
		retValues[DATA_RTN_INDEX] = false;
		
    	TILReturnCode rc;
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			CMD_GETPROVISIONINGSTATUS);
    	try {
    		rc = TILReturnCode.valueOf( rsp[ARG_RSP_ERRORCODE] );
    	} catch (IllegalArgumentException iae) {
        	TelephonyServer.getLog().logMessage(
        			Level.SEVERE, "LowLevelTILCDMAServices:getProvisioningStatus: "
        			+ "unexpected return value: " + rsp[ARG_RSP_ERRORCODE]);
        	return LowLevelReturnCode.GENERAL_FAILURE;
    	}
    	
    	if( rc == TILReturnCode.success ) {
    		String munge = rsp[ARG_RSP_PROVISIONSTATUS];
    		// Splitting on one space means two spaces in a row produce an empty entry, which fails
    		// the two-part check below and is skipped.
    		String[] pairs = munge.split(" ");     // there should be a space between the pair values
    		if( pairs == null )
    			return LowLevelReturnCode.GENERAL_FAILURE;
    		for( String s : pairs ) {
    			// An entry that splits into anything other than two parts is skipped; unknown tags
    			// are ignored, and a repeated tag overwrites the earlier value.
    			String[] v = s.split(":");
    			if( v != null && v.length == 2 ) {
    				if( v[0].equals(VOICETAG) ) {
    					// Only the exact word "provisioned" counts as true; "voice:provisioned
    					// data:off" sets index 0 true and index 1 false.
    					retValues[VOICE_RTN_INDEX] = (v[1].equals(PROVISIONCHECK)) ? true : false;
    				} else if( v[0].equals(DATATAG) ) {
    					retValues[DATA_RTN_INDEX] = (v[1].equals(PROVISIONCHECK)) ? true : false;
    				}
    			}
    		}
    		// SUCCESS is returned even when no recognized pair was found, in which case both flags
    		// stay false.
    		return LowLevelReturnCode.SUCCESS;
    	} else
    		return LowLevelReturnCode.GENERAL_FAILURE;
	}
}
