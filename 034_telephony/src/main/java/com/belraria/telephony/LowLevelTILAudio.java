/*
 * Wraps synchronous text IPC commands that read and set TTY mode, audio profile, mute and
 * supported audio devices. Each method sends one command through
 * TelephonyServer.getIpcInstance().sendSync and gets back a string array whose index 1 holds a
 * status name, parsed with TILReturnCode.valueOf. Any unknown or non-success status is reduced to
 * LowLevelReturnCode.GENERAL_FAILURE, and success to SUCCESS. Getters return payload objects
 * carrying that status next to the parsed values. All methods are static and share no mutable
 * state, so they can be called in any order.
 */
package com.belraria.telephony;

import java.util.logging.Level;

public class LowLevelTILAudio
{
	/**
	 * Constant names match the TIL mode strings except full, which stands for TIL's "default", so
	 * valueOf and toString cover the rest.
	 */
	public static enum TtyMode
	{
		full,	/* this is "default" from TIL, but default is a keyword in Java */
		vco,
		hco,
		off;

		/**
		 * "default" gives full; any other string must match a constant exactly, or valueOf throws
		 * IllegalArgumentException, which getTtyMode catches as a failure.
		 */
		public static TtyMode ttyModeFromTilString(String s)
		{
			if (s.equals("default"))
			{
				return full;
			}
			return TtyMode.valueOf(s);
		}

		/**
		 * Inverse of ttyModeFromTilString: full goes out as "default", while vco, hco and off go
		 * out unchanged.
		 */
		public static String ttyModeToTilString(TtyMode m)
		{
			if (m == full)
			{
				return "default";
			}
			return m.toString();
		}
	}

	/**
	 * Result of getTtyMode; mode is null whenever status is GENERAL_FAILURE, so check status
	 * before reading mode.
	 */
	public static class TtyModePayload
	{
		LowLevelReturnCode status;
		TtyMode mode;

		public TtyModePayload(LowLevelReturnCode rc, TtyMode ttymode)
		{
			this.status = rc;
			this.mode = ttymode;
		}
	}

	/**
	 * Result of getAudioProfile; both class numbers stay 0 on failure, so they mean nothing unless
	 * status is SUCCESS.
	 */
	public static class AudioProfilePayload
	{
		public LowLevelReturnCode status = null;
		public int superclass = 0;
		public int subclass = 0;

		public AudioProfilePayload(LowLevelReturnCode rc, int superklass, int subklass)
		{
			this.status = rc;
			this.superclass = superklass;
			this.subclass = subklass;
		}
	}

	/**
	 * Argument words that mute sends for true and false.
	 */
	private static final String TIL_ENABLE = "enable";
	private static final String TIL_DISABLE = "disable";

    // status rc index
	public static final int ARG_RSP_ERRORCODE = 1;

	// tel.setttymode
	public static final String CMD_SETTTYMODE = "tel.setttymode";

	// tel.getttymode
	public static final String CMD_GETTTYMODE = "tel.getttymode";
	/**
	 * Index of the mode name in a tel.getttymode reply, just after the status at index 1.
	 */
	public static final int ARG_RSP_GETTTY_MODE = 2;

	// tel.setaudioprofile
	public static final String CMD_AUDIOPROFILE = "tel.setaudioprofile";

	// tel.getaudioprofile
	public static final String CMD_GETAUDIOPROFILE = "tel.getaudioprofile";
	/**
	 * Indices of the profile superclass and subclass in a tel.getaudioprofile reply, in that
	 * order.
	 */
	public static final int ARG_RSP_GETAUDIOPROFILE_SUPER = 2;
	public static final int ARG_RSP_GETAUDIOPROFILE_SUB = 3;

	// tel.mute
	public static final String CMD_MUTE = "tel.mute";

	// tel.getsupportedaudiodevices
	public static final String CMD_GETSUPPORTEDAUDIODEVICES = "tel.getsupportedaudiodevices";
	/**
	 * Index of the decimal device bitmask in the supported-devices reply; DEVICE_HAC is the bit
	 * isHacAvailable tests.
	 */
	public static final int ARG_RSP_DEVICES = 2;
	public static final int DEVICE_HAC = 0x1000;

	/**
	 * Returns false when the send throws, the reply is too short, the status is unknown or not
	 * success, or the bitmask is not a number.
	 */
	public static boolean isHacAvailable()
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::isHacAvailable: begin");
		String[] rsp;

		try
		{
			rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_GETSUPPORTEDAUDIODEVICES);
		}
		catch (Exception e)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::isHacAvailable: exception.");

			return false;
		}

		TILReturnCode rc;
		// At least two elements are needed so that the status at index 1 exists.
		if (rsp == null || rsp.length < 2 || rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE] == null)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::isHacAvailable: not enough arguments.");

			return false;
		}
		try
		{
			rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
		}
		catch (IllegalArgumentException e)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::isHacAvailable: unexpected return value: " + rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);

			return false;
		}

		switch (rc)
		{
		case success:
			int profiles = 0;
			try
			{
				// Integer.valueOf reads decimal, so "4099" gives 0x1003 and the 0x1000 test below
				// yields true, while "3" yields false.
				profiles = Integer.valueOf(rsp[LowLevelTILAudio.ARG_RSP_DEVICES]);
			}
			catch (Exception e)
			{
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::isHacAvailable: unexpected profile value: " + rsp[LowLevelTILAudio.ARG_RSP_DEVICES]);

				return false;
	    	}

			return (profiles & LowLevelTILAudio.DEVICE_HAC) > 0;

		default:
			return false;
		}
	}

	public static TtyModePayload getTtyMode()
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::getTtyMode: begin");
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_GETTTYMODE);
    	TILReturnCode rc;

    	// An unknown status name lands in the catch; below, every non-success status also becomes
    	// GENERAL_FAILURE with a null mode.
    	try {
    		rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    	}
    	catch (IllegalArgumentException e)
    	{
    		TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::getTtyMode: unexpected return value: "+rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    		return new TtyModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
    	}
    	switch(rc)
    	{
    		case success:
    			try
    			{
    				// A mode string TtyMode cannot parse is reported as a failure rather than
    				// passed on.
    				return new TtyModePayload(LowLevelReturnCode.SUCCESS, TtyMode.ttyModeFromTilString(rsp[LowLevelTILAudio.ARG_RSP_GETTTY_MODE]));
    			}
    			catch(IllegalArgumentException e)
    			{
    				return new TtyModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
    			}
    		default:
    			return new TtyModePayload(LowLevelReturnCode.GENERAL_FAILURE, null);
    	}
    }

	public static LowLevelReturnCode setTtyMode(TtyMode mode)
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::setTtyMode: begin");

		// A null mode is rejected before any command is sent.
		if (mode == null)
		{
			return LowLevelReturnCode.GENERAL_FAILURE;
		}
		else
		{
			// full goes to TIL as "default" through ttyModeToTilString.
			String[] rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_SETTTYMODE, new String[] { TtyMode.ttyModeToTilString(mode) });
			TILReturnCode rc;

			try
			{
				rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
			}
			catch (IllegalArgumentException e)
			{
				TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::setTtyMode: unexpected return value: " + rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
				return LowLevelReturnCode.GENERAL_FAILURE;
			}
			return (rc == TILReturnCode.success ? LowLevelReturnCode.SUCCESS : LowLevelReturnCode.GENERAL_FAILURE);
		}
	}

	public static LowLevelReturnCode setAudioProfile(int superclass, int subclass)
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::setAudioProfile: begin");
		// Both classes go as decimal strings, superclass first, the same order getAudioProfile
		// reads back at indices 2 and 3.
		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_AUDIOPROFILE, new String[] { String.valueOf(superclass), String.valueOf(subclass) });
		TILReturnCode rc;

		try
		{
			rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
		}
		catch (IllegalArgumentException e)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::setAudioProfile: unexpected return value: " + rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    		return LowLevelReturnCode.GENERAL_FAILURE;
		}
		return (rc == TILReturnCode.success ? LowLevelReturnCode.SUCCESS : LowLevelReturnCode.GENERAL_FAILURE);
	}

	public static AudioProfilePayload getAudioProfile()
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::getAudioProfile: begin");
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_GETAUDIOPROFILE);
    	TILReturnCode rc;
    	try
    	{
    		rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    	}
    	catch (IllegalArgumentException e)
    	{
    		TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::getAudioProfile: unexpected return value: "+rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    		return new AudioProfilePayload(LowLevelReturnCode.GENERAL_FAILURE, 0, 0);
    	}
    	// Only a success status parses the two profile numbers; any other returns zeros with
    	// GENERAL_FAILURE.
    	if ( rc == TILReturnCode.success )
    	{
    		return new AudioProfilePayload(LowLevelReturnCode.SUCCESS, Integer.parseInt(rsp[LowLevelTILAudio.ARG_RSP_GETAUDIOPROFILE_SUPER]), Integer.parseInt(rsp[LowLevelTILAudio.ARG_RSP_GETAUDIOPROFILE_SUB]));
    	}
    	else
    	{
    		return new AudioProfilePayload(LowLevelReturnCode.GENERAL_FAILURE, 0, 0);
    	}
    }

	public static LowLevelReturnCode mute(boolean enable)
	{
		TelephonyServer.getLog().logMessage(Level.FINEST, "LowLevelTILAudio::mute: begin");
		// true sends "enable" and false sends "disable"; the reply status is then reduced to
		// SUCCESS or GENERAL_FAILURE.
		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LowLevelTILAudio.CMD_MUTE, new String[] { enable ? TIL_ENABLE : TIL_DISABLE });
		TILReturnCode rc;

		try
		{
			rc = TILReturnCode.valueOf(rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
		}
		catch (IllegalArgumentException e)
		{
			TelephonyServer.getLog().logMessage(Level.SEVERE, "LowLevelTILAudio::mute: unexpected return value: " + rsp[LowLevelTILAudio.ARG_RSP_ERRORCODE]);
    		return LowLevelReturnCode.GENERAL_FAILURE;
		}
		return (rc == TILReturnCode.success ? LowLevelReturnCode.SUCCESS : LowLevelReturnCode.GENERAL_FAILURE);
	}
}
