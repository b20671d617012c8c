package com.belraria.telephony;

import java.util.logging.Level;

/**
 * This class provides low level 'power on/off' methods to talk to the TIL firmware.
 */
public class LowLevelTILPowerHandling {

    /**
     * Low level call errors / TIL return values
     */
    // success
    private static final String TIL_RESULT_SUCCESS = "success";
    // error
    private static final String TIL_RESULT_FAILURE = "failure";
    // command not allowed
    private static final String TIL_RESULT_NOTALLOWED = "notallowed";
    // no response from modem
    private static final String TIL_RESULT_NORESPONSE = "noresponsefrommodem";
    // firmware mismatch
    private static final String TIL_RESULT_BADFIRMWARE = "firmwaremismatch";
    // phone is off
    private static final String TIL_RESULT_MODEMERROR = "phoneoff";

    /**
     * Low level API returns
     */
    public static final int POWERHANDLING_power_RSP_OK = 1;
    public static final int POWERHANDLING_power_RSP_GENERICERROR = -1;
    public static final int POWERHANDLING_power_RSP_FATALERROR = -2;
    // command not allowed
    public static final int POWERHANDLING_power_RSP_NOTALLOWED = -3;
    // no response from modem
    public static final int POWERHANDLING_power_RSP_NORESPONSE = -4;
    // firmware mismatch
    public static final int POWERHANDLING_power_RSP_BADFIRMWARE = -5;
    // phone is off
    public static final int POWERHANDLING_power_RSP_MODEMERROR = -6;

    /**
     * Req parameters
     */
    public static final String /* ENUM:{TIL_DISABLE,TIL_ENABLE} */ POWERHANDLING_power_PARAM_CMD = "tel.flightmode";
    // flight mode off turns the radio on and vice versa
    public static final String POWERHANDLING_power_PARAM_ON = "disable";
    public static final String POWERHANDLING_power_PARAM_OFF = "enable";

    /**
     * TIL strings
     */
    // ON
    private static final String TIL_ENABLE = "enable";
    // OFF
    private static final String TIL_DISABLE = "disable";

    /*
     * Commands
     */
    // Signal strength notifications
    private static final String CMD_SENDRSSI = "tel.sendrssi";

    /**
     * Response indices
     */
    public static final int ARG_RSP_ERRORCODE = 1; // return code

    /* *********************** Power On/Off API ************************** */

    /**
     * Attach/Reattach TIL
     * 
     * power -> negative = failure; +1 = success 
     * 		tel.flightmode disable -> enable TIL Radio
     * 
     */
    public static int powerOn() {
	// Sends "tel.flightmode disable": turning flight mode off is what switches the radio on.
	String[] rsp = TelephonyServer.getIpcInstance().sendSync(POWERHANDLING_power_PARAM_CMD,
                POWERHANDLING_power_PARAM_ON);
	// Index 1 of the reply holds the TIL result string; a reply shorter than two elements throws
	// ArrayIndexOutOfBoundsException here.
	if (!rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_SUCCESS)) {
	    if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_NOTALLOWED)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_NOTALLOWED;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_NORESPONSE)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_NORESPONSE;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_BADFIRMWARE)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_BADFIRMWARE;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_MODEMERROR)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_MODEMERROR;
	    } else {
		// Any result string not matched above, including "failure", maps to the generic -1.
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_GENERICERROR;
	    }
	} else {
	    // Only the exact string "success" yields +1; every other outcome is negative.
	    return POWERHANDLING_power_RSP_OK;
	}
    }

    /**
     * Detach/disable TIL
     * 
     * power -> negative = failure; +1 = success 
     * 		tel.flightmode enable -> disable TIL Radio
     * 
     */
    public static int powerOff() {
	// Sends "tel.flightmode enable", so entering flight mode switches the radio off.
	String[] rsp = TelephonyServer.getIpcInstance().sendSync(POWERHANDLING_power_PARAM_CMD,
                POWERHANDLING_power_PARAM_OFF);
	// Same result mapping as powerOn, so callers can treat both results alike.
	if (!rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_SUCCESS)) {
	    // failed
	    if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_NOTALLOWED)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_NOTALLOWED;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_NORESPONSE)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_NORESPONSE;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_BADFIRMWARE)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_BADFIRMWARE;
	    } else if (rsp[ARG_RSP_ERRORCODE].equals(TIL_RESULT_MODEMERROR)) {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_MODEMERROR;
	    } else {
		return LowLevelTILPowerHandling.POWERHANDLING_power_RSP_GENERICERROR;
	    }
	} else {
	    // success
	    return POWERHANDLING_power_RSP_OK;
	}
    }

    /**
     * Turns unsolicited signal strength (RSSI) reports on or off; true sends "enable", false sends
     * "disable".
     */
    public static LowLevelReturnCode sendSignalNotifications(boolean on) {

	TelephonyServer.getLog().logMessage(Level.FINEST,
                "LowLevelTILAudio::sendSignalNotifications: begin");

	// tel.sendrssi enable|disable

	String[] rsp = TelephonyServer.getIpcInstance().sendSync(CMD_SENDRSSI,
                on ? TIL_ENABLE : TIL_DISABLE);

	TILReturnCode rc;
	try {
	    // valueOf is case sensitive and throws on any string that is not a TILReturnCode constant
	    // name, so an unknown reply ends in the catch below.
	    rc = TILReturnCode.valueOf(rsp[ARG_RSP_ERRORCODE]);
	} catch (IllegalArgumentException e) {
	    TelephonyServer
                    .getLog()
                    .logMessage(Level.SEVERE,
                                "LowLevelTILAudio::mute: unexpected return value: "
                                        + rsp[ARG_RSP_ERRORCODE]);
	    return LowLevelReturnCode.GENERAL_FAILURE;
	}

	// parse response to see if the call succeeded or not
	if (rc == TILReturnCode.success) {
	    return LowLevelReturnCode.SUCCESS;
	}

	// Any recognised code other than success, for example a SIM error, collapses to
	// GENERAL_FAILURE here.
	return LowLevelReturnCode.GENERAL_FAILURE;
    }

}
