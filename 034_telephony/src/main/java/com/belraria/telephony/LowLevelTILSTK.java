/*
 * Sends STK terminal responses to TIL for proactive commands. terminalResponseDT builds a fixed
 * tel.stkterminalrsp request for the display-text command, carrying the user's decision as its
 * enum name. It maps the TIL result code onto LowLevelReturnCode the same way the simbook calls
 * do.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class LowLevelTILSTK {

    /* To be used as basic response code */
    public static final String	TIL_ENABLE		= "enable";
    public static final String	TIL_DISABLE		= "disable";
    public static final String	TIL_ENABLED		= "enabled";
    public static final String	TIL_DISABLED	= "disabled";

    /*
     * Response indices
     */
    public static final int		ARG_RSP_ERRORCODE	= 1;

    /**
     * STK user decision values
     */
    public static enum TerminalResponseArgDecision { ok, partialok, missingok, refresh, abort, back, timeout, help, mobilefail, networkfail, callsetupfail, userrejected, browserfail, mobileincapable, datanotunderstood, cmdnotunderstood, ssfail, smsfail, missingfail };


   /** STK terminal responses for proactive commands
    */
    public static final String /* ENUM:{CMDTYPE} */ LLTSTK_termresponse_PARAM_CMD				= "tel.stkterminalrsp";

    /********************************************************************
     ***************** STK COMMANDS API
     ********************************************************************/
    /* Send STK terminal response for display text command*/
    public static LowLevelReturnCode terminalResponseDT		( TerminalResponseArgDecision decision, String extText )
    {
			// Arguments go in a fixed order: command type, decision name, "false", then an
			// extended cause of length "0" with a single space as its text. For example,
			// TerminalResponseArgDecision.ok is sent as "ok".
			String[] rsp = TelephonyServer.getIpcInstance().sendSync(
																LowLevelTILSTK.LLTSTK_termresponse_PARAM_CMD,
																"displaytext",
																decision.toString(),
																"false",
																"0",										// extCauseLength
																" "									// extCauseText
			);

			TILReturnCode rc;
			try {
				// The result at index 1 must be the exact name of a TILReturnCode constant.
				// Anything else throws IllegalArgumentException, which is reported as
				// GENERAL_FAILURE.
				rc = TILReturnCode.valueOf(rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
			} catch (IllegalArgumentException e) {
				TelephonyServer.getLog().logMessage(Level.SEVERE,
														 "LowLevelTILSimbook:deleteSimbookEntry: unexpected return value: " + rsp[LowLevelTILSimbook.ARG_RSP_ERRORCODE]);
				return LowLevelReturnCode.GENERAL_FAILURE;
			}

			// PIN2 and PUK2 requirements and a locked SIM all become AUTH_FAILURE, so callers
			// cannot tell them apart from this result.
			switch (rc)	{
			case success:
					return LowLevelReturnCode.SUCCESS;
			case pin2required:
			case puk2required:
			case simlocked:
					return LowLevelReturnCode.AUTH_FAILURE;
			case simnotready:
					return LowLevelReturnCode.NOT_READY_FAILURE;
			default:
					return LowLevelReturnCode.GENERAL_FAILURE;
			}
		}
}
