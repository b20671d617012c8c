/*
 * Drives the charger through two IPC commands: one that reports charger connection state and one
 * that enables or disables charging by sending a current value. getChargerStatus turns its reply
 * into an LLTChargerStatusReturn holding a LowLevelReturnCode and two connection flags, both false
 * on any failure. Enabling and disabling send the same command string, differing only in the
 * current argument, where 0 means disable, and optionally a charger type placed first. Their
 * replies are mapped by name onto LLTChargingEnableDisableReturn, with ipc_error for a null reply
 * and unknown_error for a word that names no constant.
 */
package com.belraria.telephony;

public class LowLevelTILCharging {

	/**
	 * Result holder whose fields are package-private, so only code in this package reads them; on
	 * any failure both flags are false.
	 */
	public static class LLTChargerStatusReturn {
		LowLevelReturnCode rc;
		boolean inductiveConnected = false;
		boolean usbConnected = false;
		
		LLTChargerStatusReturn(LowLevelReturnCode status, boolean inductiveOn, boolean usbOn) {
			rc = status;
			inductiveConnected = inductiveOn;
			usbConnected = usbOn;
		}
	}
	
	public static final String LLT_CHARGE_CMD_ENABLECHARGE = "tel.charging";
	/**
	 * Same command as enabling; disabling is expressed solely by sending a current of 0.
	 */
	public static final String LLT_CHARGE_CMD_DISABLECHARGE = "tel.charging";
	
	public static final String LLT_CHARGE_CMD_GETCHARGERSTATUS = "tel.getchargerstatus";
	/**
	 * Reply layout read by getChargerStatus: result word at 1, inductive flag at 2, USB flag at 4;
	 * index 3 is not read.
	 */
	private static final int LLT_CHARGE_RSP_INDEX_STATUS = 1;
	private static final int LLT_CHARGE_RSP_INDEX_INDUCTIVEENABLED = 2;
	private static final int LLT_CHARGE_RSP_INDEX_USBENABLED = 4;
	
	public static LLTChargerStatusReturn getChargerStatus() {

		TILReturnCode rc;
    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(
    			LLT_CHARGE_CMD_GETCHARGERSTATUS);
    	
    	if( rsp == null )
    		return new LLTChargerStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false, false);
    	
    	try {
    		rc = TILReturnCode.valueOf( rsp[LLT_CHARGE_RSP_INDEX_STATUS] );
    	} catch (IllegalArgumentException iae) {
    		return new LLTChargerStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false, false);
    	}

    	// The length check guarantees index 4 exists before the flags are read; a flag counts as
    	// connected only when it is exactly "1", so "0", "true" or "01" all read as false.
    	if( rc == TILReturnCode.success && rsp.length >= 5 ) {

    		return new LLTChargerStatusReturn(LowLevelReturnCode.SUCCESS, 
    				rsp[LLT_CHARGE_RSP_INDEX_INDUCTIVEENABLED].equals("1") ? true : false, 
    				rsp[LLT_CHARGE_RSP_INDEX_USBENABLED].equals("1") ? true : false);
    	}
    	 	
    	// If a badly formatted message is sent then return an error
    	return new LLTChargerStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false, false);
	}
	
	public enum LLTChargingEnableDisableReturn {
		badchargingtype,
		ipc_error,
		unknown_error,
		success,
		timeout
		}

	/**
	 *  a non-positive current defaults to 90
	 */
	public static LLTChargingEnableDisableReturn enableCharging(int current) {
		
		// enableCharging(-5) and enableCharging(0) both send "90", so this method never sends the
		// 0 that disableCharging uses.
		if( current <= 0 )
			current = 90;
		
		String[] rsp = TelephonyServer.getIpcInstance().sendSync( 
				LLT_CHARGE_CMD_ENABLECHARGE, 
				new String[] { "" + current } );
		
		if( rsp == null )
			return LLTChargingEnableDisableReturn.ipc_error;
		
		try {
			// The word at index 1 must match a constant name exactly, such as "success" or
			// "timeout"; a mismatch falls through to unknown_error.
			return LLTChargingEnableDisableReturn.valueOf(rsp[1]);
		} catch (IllegalArgumentException iae) {
			// unrecognized result, reported as unknown_error below
		}
		
		return LLTChargingEnableDisableReturn.unknown_error;
	}

	public static LLTChargingEnableDisableReturn disableCharging() {
		
		final int disableChargeCurrent = 0;
		
		String[] rsp = TelephonyServer.getIpcInstance().sendSync( 
				LLT_CHARGE_CMD_DISABLECHARGE, 
				new String[] { "" + disableChargeCurrent } );
		
		if( rsp == null )
			return LLTChargingEnableDisableReturn.ipc_error;
		
		try { 
			return LLTChargingEnableDisableReturn.valueOf(rsp[1]);
		} catch (IllegalArgumentException iae) {
			// unrecognized result, reported as unknown_error below
		}
		
		return LLTChargingEnableDisableReturn.unknown_error;
	}
	
	public static LLTChargingEnableDisableReturn enableCharging(TelephonyServer.ChargerType chargingType, int current) {
		
		if( current <= 0 )
			current = 90;
		
		String[] rsp = TelephonyServer.getIpcInstance().sendSync( 
				LLT_CHARGE_CMD_ENABLECHARGE, 
				new String[] { chargingType.toString(), "" + current } );
		
		if( rsp == null )
			return LLTChargingEnableDisableReturn.ipc_error;
		
		try {
			return LLTChargingEnableDisableReturn.valueOf(rsp[1]);
		} catch (IllegalArgumentException iae) {
			// unrecognized result, reported as unknown_error below
		}
		
		return LLTChargingEnableDisableReturn.unknown_error;
	}

	public static LLTChargingEnableDisableReturn disableCharging(TelephonyServer.ChargerType chargingType) {
		
		final int disableChargeCurrent = 0;
		
		String[] rsp = TelephonyServer.getIpcInstance().sendSync( 
				LLT_CHARGE_CMD_DISABLECHARGE, 
				new String[] { chargingType.toString(), "" + disableChargeCurrent } );
		
		if( rsp == null )
			return LLTChargingEnableDisableReturn.ipc_error;
		
		try { 
			return LLTChargingEnableDisableReturn.valueOf(rsp[1]);
		} catch (IllegalArgumentException iae) {
			// unrecognized result, reported as unknown_error below
		}
		
		return LLTChargingEnableDisableReturn.unknown_error;
	}
}
