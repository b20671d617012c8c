/*
 * Sends the TIL runtime commands (activate, reset to default state, cold reset) over the server's
 * IPC link and turns the result string at index 1 of the synchronous reply into small int codes.
 * Each method catches any exception from sendSync and treats it, or a null reply, as an error.
 * Callers therefore only ever get back the int constants declared here.
 */
package com.belraria.telephony;

public class LowLevelTILRuntimeManagement
{
	/* To be used as basic response code */
	public static final String	LLT_RUNMGM_RESULT_SUCCESS			= "success";
	public static final String	LLT_RUNMGM_RESULT_ERROR				= "error";

	public static final String	LLT_RUNMGM_RESULT_DISABLED			= "disabled";
	public static final String	LLT_RUNMGM_RESULT_ENABLED			= "enable";
	public static final String	LLT_RUNMGM_RESULT_ALREADYACTIVATED	= "alreadyactivated";

	/* To be used as input parameters */
	public static final String	LLT_RUNMGM_CMD_DISABLE				= "disable";
	public static final String	LLT_RUNMGM_CMD_ENABLE				= "enable";

	/* Command Strings */
	public static final String	LLT_RUNMGM_CMD_RESET				= "tel.gotodefaultstate";
	public static final String	LLT_RUNMGM_CMD_COLDRESET			= "tel.resetradio";
	public static final String	LLT_RUNMGM_CMD_ACTIVATE				= "tel.activatetil";

	/*
	 * Low level API returns
	 */
	/******************************************
	 ***************** RUNTIME MANAGEMENT
	 ******************************************/

	public static final int		RUNMGM_activateTil_RSP_ERROR		= -1;
	public static final int		RUNMGM_activateTil_RSP_ALREADYACTIVE	= 0;
	public static final int		RUNMGM_activateTil_RSP_OK			= 1;

	public static final int		RUNMGM_resetRadio_RSP_ERROR			= 0;
	public static final int		RUNMGM_resetRadio_RSP_OK			= 1;

	/**
	 * Returns 1 when TIL answers "success" and 0 when it answers "alreadyactivated", which is
	 * logged as needing a radio reset. It returns -1 for a thrown exception, a null reply or any
	 * other result string.
	 */
	public static int activateTil()
	{
		String[] rspActivate = null;
		try {
			rspActivate = TelephonyServer.getIpcInstance().sendSync(LLT_RUNMGM_CMD_ACTIVATE);
		} catch (Exception ce) {
			return RUNMGM_activateTil_RSP_ERROR;
		}

		if (rspActivate == null)	{
			return RUNMGM_activateTil_RSP_ERROR;
		}

		// index 1 holds the TIL result code
		if (rspActivate[1].equals(LLT_RUNMGM_RESULT_SUCCESS))	{
			TelephonyServer.getLog().logMessage("TIL activated");
			return RUNMGM_activateTil_RSP_OK;
		}
		else if (rspActivate[1].equals(LLT_RUNMGM_RESULT_ALREADYACTIVATED))	{
			TelephonyServer.getLog().logMessage("TIL already activated. Must reset radio");
			return RUNMGM_activateTil_RSP_ALREADYACTIVE;
		}
		TelephonyServer.getLog().logMessage("TIL activation failed!");
		return RUNMGM_activateTil_RSP_ERROR;
	}


	/**
	 * Sends tel.gotodefaultstate with no arguments. Its error code is 0, not negative as in
	 * activateTil, so callers must compare against RUNMGM_resetRadio_RSP_OK rather than test for a
	 * negative value.
	 */
	public static int resetRadio()
	{
		String[]	rspReset = null;
		try {
			rspReset = TelephonyServer.getIpcInstance().sendSync(LLT_RUNMGM_CMD_RESET);
		} catch (Exception ce) {
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		if (rspReset == null)	{
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		/* Only success is return value */
		if (!rspReset[1].equals(LLT_RUNMGM_RESULT_SUCCESS))	{
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		return RUNMGM_resetRadio_RSP_OK;
	}


	/**
	 * Uses the same checks and return codes as resetRadio, but sends tel.resetradio. Any result
	 * other than "success" yields 0.
	 */
	public static int coldResetRadio()
	{
		String[] rspReset = null;
		try {
			rspReset = TelephonyServer.getIpcInstance().sendSync(LLT_RUNMGM_CMD_COLDRESET);
		} catch (Exception ce) {
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		if (rspReset == null)	{
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		/* Only success is return value */
		if (!rspReset[1].equals(LLT_RUNMGM_RESULT_SUCCESS))	{
			return RUNMGM_resetRadio_RSP_ERROR;
		}

		return RUNMGM_resetRadio_RSP_OK;
	}
}
