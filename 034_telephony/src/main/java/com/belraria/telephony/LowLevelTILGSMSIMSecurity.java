package com.belraria.telephony;

import java.util.regex.Pattern;

public class LowLevelTILGSMSIMSecurity {

	 /**
	  * Four to eight ASCII digits: "1234" and "12345678" match, "123" and "123456789" do not. This
	  * is used only by isPinFormatValid; the PIN methods below check only for null or empty.
	  */
	 static private Pattern pinPattern                = Pattern.compile("^\\d{4,8}$");
	 /**
	  * Exactly eight digits. This is used only by isPukFormatValid; unblockPinX does not apply it.
	  */
	 static private Pattern pukPattern                = Pattern.compile("^\\d{8}$");
	 /**
	  * One or more digits with no upper bound. deviceUnlock rejects any key that does not match,
	  * including an empty one.
	  */
	 static private Pattern deviceLockPattern         = Pattern.compile("^\\d+$");
	    
    	/*!

    	@enum _LLTDeviceLock
    	
    	@abstract lock types for GSM
    	
    	@discussion
    	Maps to TelephonyServer.DeviceLockStateGSM 
    	*/
    	public enum LLTDeviceLock {
    		/**
    		 * The constant names are sent as text over IPC through toString() in deviceUnlock.
    		 * Renaming one changes what the server receives.
    		 */
    		nw, nwsub, sp, corp, usim, invalid;
    		
    		/**
    		 * Translates to the lock names used on the wire. INVALID and any other unmapped value
    		 * become invalid. A null argument throws NullPointerException from the switch, so
    		 * callers check for null first.
    		 */
    		public static LLTDeviceLock fromDeviceLockStateGSM(TelephonyServer.DeviceLockStateGSM lock)
    		{
    			switch(lock)
    			{
    				case NETWORK:
    					return LLTDeviceLock.nw;
    				case NETWORKSUBSET:
    					return LLTDeviceLock.nwsub;
    				case PROVIDER:
    					return LLTDeviceLock.sp;
    				case CORPORATE:
    					return LLTDeviceLock.corp;
    				case USIM:
    					return LLTDeviceLock.usim;
    				default:
    					return LLTDeviceLock.invalid;
    			}
    		}
    		/**
    		 * This is the inverse of fromDeviceLockStateGSM. invalid maps back to INVALID.
    		 */
    		public static TelephonyServer.DeviceLockStateGSM fromLLTDeviceLock(LLTDeviceLock lock)
    		{
    			switch(lock)
    			{
    				case nw:
    					return TelephonyServer.DeviceLockStateGSM.NETWORK;
    				case nwsub:
    					return TelephonyServer.DeviceLockStateGSM.NETWORKSUBSET;
    				case sp:
    					return TelephonyServer.DeviceLockStateGSM.PROVIDER;
    				case corp:
    					return TelephonyServer.DeviceLockStateGSM.CORPORATE;
    				case usim:
    					return TelephonyServer.DeviceLockStateGSM.USIM;
    				default:
    					return TelephonyServer.DeviceLockStateGSM.INVALID;
    			}    			
    		}    		
    	};

    	/** return codes for configuring the device lock.*/
    	public enum LLTSimSecDeviceLockReturn {
    		/** IPC Error. */
    		ipc_error,
    		/** Operation has failed. */
    		failure,
    		/** A bad parameter was passed. */
    		badparam,
    		/** Value is not supported. */
    		notsupported,
    		/** Not allowed to depersonalize device. */
    		notallowed,
    		/** Authorization failed. */
    		authfailed,
    		/** Operation succeeded. */
    		success
    	};
    	/*!
    	@define LLTSimSecDeviceLockDepersonalize
    	
    	@abstract Depersonalize a device lock
    	*/
    	public static String LLTSimSecDeviceLockDepersonalize = "deperso";

    	/*!
    	@define LLTSimSecDeviceLockUnblock
    	
    	@abstract Unblock a device lock
    	 */
    	public static String LLTSimSecDeviceLockUnblock = "unblock";

    	/*!
    	@define lLTSimSecDeviceLockUnlock

    	@abstract Configure the device lock state
    	*/
    	public static String lLTSimSecDeviceLockUnlock = "tel.simunlock";

    	/**
    	 * A response carries its status name in element 1, not element 0.
    	 */
    	private static final int LLT_SIMSEC_DEVICEUNLOCK_RSP_INDEX_STATUS = 1;

    	/**
    	 * Changes the state of a device lock by depersonalizing or unblocking it with a key.
    	 * @param type lock to de-personalize or unblock
    	 * @param unblock set true to unblock, false to depersonalize
    	 * @param key numeric key
    	 * @return See LLTSimSecDeviceLockReturn
    	 */
    	public static LLTSimSecDeviceLockReturn deviceUnlock(TelephonyServer.DeviceLockStateGSM type, boolean unblock, String key) {
    		// Requests that cannot succeed are refused before any IPC: no lock type, INVALID, or a
    		// non-numeric key. They return badparam.
    		if (type == null || type==TelephonyServer.DeviceLockStateGSM.INVALID || key == null || !(deviceLockPattern.matcher(key).matches()))
    			return LLTSimSecDeviceLockReturn.badparam;
    		
        	// The argument order is action, lock name, key. The action is "unblock" when unblock
        	// is true and "deperso" otherwise.
        	String[] rsp = TelephonyServer.getIpcInstance().sendSync(lLTSimSecDeviceLockUnlock, new String[]{ unblock? LLTSimSecDeviceLockUnblock : LLTSimSecDeviceLockDepersonalize, LLTDeviceLock.fromDeviceLockStateGSM(type).toString(), key});
    		try {
    			// The status text must equal a constant name of LLTSimSecDeviceLockReturn exactly.
    			return LLTSimSecDeviceLockReturn.valueOf(rsp[LLT_SIMSEC_DEVICEUNLOCK_RSP_INDEX_STATUS]);
    		}
    		catch (Exception e) {
    			return LLTSimSecDeviceLockReturn.failure;
    		}
    	}

    	/*
    	@enum LLTSimSecPinReturn

    	@abstract PIN1/PIN2 enable, disable and change return codes.
    	*/
    	public enum LLTSimSecPinReturn {
    		/** IPC Error. */
    		ipc_error,
    		/** Unspecified error. */
    		unknown_error,
    		/** Operation succeeded.*/
    		success,
    		/** Bad PIN. Finite attempts remain. */
    		badpin,
    		/** Bad PIN. No attempts remain. PUK unblock code is required. */
    		puklocked,
    		/** SIM is locked. */
    		simlocked,
    		/** Operation timed out. */
    		timeout,
    	};


    	/**
    	 * Enable the SIM PIN1.
    	 * @param pincode PIN1 code.
    	 * @return See LLTSimSecPinReturn.
    	 */
    	public static LLTSimSecPinReturn enablePin1(String pincode) {
    		// Only null and "" are refused locally, and both report badpin. Format is not checked,
    		// so a non-numeric PIN still goes to the server.
    		if(pincode == null || pincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		// PIN1 uses "tel.pin" with the arguments [pin, "enable"].
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_PIN, new String[]{pincode, LLT_SIMSEC_ARG_PIN_ENABLE});
    		// A null response means the IPC call itself produced nothing. This is reported apart
    		// from a server-side error.
    		if (rsp == null)
    		{
    			return LLTSimSecPinReturn.ipc_error;
    		}
    		try
    		{
    			// Element 1 must name an LLTSimSecPinReturn constant exactly. Any other text
    			// becomes unknown_error.
    			return LLTSimSecPinReturn.valueOf(rsp[1]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecPinReturn.unknown_error;
    		}
    	}

    	/*
    	@method disablePin1

    	@abstract Disable the SIM PIN1.

    	@param pincode PIN1 code.
    	@return See LLTSimSecPinReturn.
    	*/
    	public static LLTSimSecPinReturn disablePin1(String pincode) {
    		if(pincode == null || pincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_PIN, new String[]{pincode, LLT_SIMSEC_ARG_PIN_DISABLE});
    		if (rsp == null)
    		{
    			return LLTSimSecPinReturn.ipc_error;
    		}
    		try
    		{
    			return LLTSimSecPinReturn.valueOf(rsp[1]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecPinReturn.unknown_error;
    		}
    	}

    	/*
    	@method enablePin2

    	@abstract Enable the SIM PIN2 through the fixed dialing command.

    	@param pincode PIN2 code.
    	@return See LLTSimSecPinReturn.
    	*/
    	public static LLTSimSecPinReturn enablePin2(String pincode) {
    		if(pincode == null || pincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		// PIN2 goes through the fixed dialing command "tel.fdn", not "tel.pin", with the same
    		// argument layout as PIN1.
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_PIN2, new String[]{pincode, LLT_SIMSEC_ARG_PIN_ENABLE});
    		if (rsp == null)
    		{
    			return LLTSimSecPinReturn.ipc_error;
    		}
    		try
    		{
    			return LLTSimSecPinReturn.valueOf(rsp[1]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecPinReturn.unknown_error;
    		}
    	}

    	/*
    	@method disablePin2

    	@abstract Disable the SIM PIN2 through the fixed dialing command.

    	@param pincode PIN2 code.
    	@return See LLTSimSecPinReturn.
    	*/
    	public static LLTSimSecPinReturn disablePin2(String pincode) {
    		if(pincode == null || pincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_PIN2, new String[]{pincode, LLT_SIMSEC_ARG_PIN_DISABLE});
    		if (rsp == null)
    		{
    			return LLTSimSecPinReturn.ipc_error;
    		}
    		try
    		{
    			return LLTSimSecPinReturn.valueOf(rsp[1]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecPinReturn.unknown_error;
    		}
    	}

    	/*
    	@enum LLTSimSecChangePinReturn

    	@abstract SIM PIN change return codes.
    	*/
    	public enum LLTSimSecChangePinReturn {

    	/** IPC Error. */
    	ipc_error,
    	/** Unspecified error. */
    	unknown_error,
    	/** Operation succeeded. */
    	success,
    	/** Bad PIN. Finite attempts remain. */
    	badpin,
    	/** Bad PIN. No attempts remain. PUK unblock code is required. */
    	puklocked,
    	/** SIM is locked. */
    	simlocked,
    	/** Operation timed out. */
    	timeout,
    	};

    	/**
    	 * The last argument of "tel.changepin" picks which PIN is changed: "pin1" or "pin2".
    	 */
    	public static final String LLT_SIMSEC_CMD_CHANGEPINx = "tel.changepin";
    	public static final String LLT_SIMSEC_ARG_CHANGEPINx_TYPE_PIN1 = "pin1";
    	public static final String LLT_SIMSEC_ARG_CHANGEPINx_TYPE_PIN2 = "pin2";
    	private static final int LLT_SIMSEC_CHANGEPINx_RSP_INDEX_STATUS = 1;

    	/*
    	@method changePin1

    	@abstract Change PIN1.

    	@param oldpincode Current PIN value.
    	@param newpincode New PIN value.
    	@return See LLTSimSecPinReturn.
    	*/
    	public static LLTSimSecPinReturn changePin1(String oldpincode, String newpincode) {
    		return changePinX(oldpincode, newpincode, LLT_SIMSEC_ARG_CHANGEPINx_TYPE_PIN1);
    	}

    	/*
    	@method changePin2

    	@abstract Change PIN2.

    	@param oldpincode Current PIN value.
    	@param newpincode New PIN value.
    	@return See LLTSimSecPinReturn.
    	*/
    	public static LLTSimSecPinReturn changePin2(String oldpincode, String newpincode) {
    		return changePinX(oldpincode, newpincode, LLT_SIMSEC_ARG_CHANGEPINx_TYPE_PIN2);
    	}
    	/**
    	 * This is shared by changePin1 and changePin2. The argument order is old PIN, new PIN,
    	 * type. Either code being null or empty gives badpin with no IPC.
    	 */
    	private static LLTSimSecPinReturn changePinX(String oldpincode, String newpincode, String pinType)
    	{
    		if(oldpincode == null || oldpincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		if(newpincode == null || newpincode.equals("") )
    			return LLTSimSecPinReturn.badpin;
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_CHANGEPINx, new String[]{oldpincode, newpincode, pinType});
    		if (rsp == null)
    		{
    			return LLTSimSecPinReturn.ipc_error;
    		}
    		try
    		{
    			return LLTSimSecPinReturn.valueOf(rsp[LLT_SIMSEC_CHANGEPINx_RSP_INDEX_STATUS]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecPinReturn.unknown_error;
    		}
    	}

    	/*
    	@enum LLTSimSecUnblockPinReturn

    	@abstract Return codes for unblocking a PIN with its PUK.
    	*/
    	public enum LLTSimSecUnblockPinReturn {
    	/** IPC Error. */
    	ipc_error,
    	/** Unspecified error. */
    	unknown_error,
    	/** Operation succeeded. */
    	success,
    	/** Bad PUK. Finite attempts remain. */
    	badpin,
    	/** Bad PUK. No attempts remain. */
    	puklocked,
    	/** SIM is locked. */
    	simlocked,
    	/** Operation timed out. */
    	timeout,
    	};

    	/**
    	 * "tel.unblockpin" takes the PUK, the new PIN and the PIN type, in that order.
    	 */
    	public static final String LLT_SIMSEC_CMD_UNBLOCKPINx = "tel.unblockpin";
    	public static final String LLT_SIMSEC_ARG_UNBLOCKPINx_TYPE_PIN1 = "pin1";
    	public static final String LLT_SIMSEC_ARG_UNBLOCKPINx_TYPE_PIN2 = "pin2";
    	private static final int LLT_SIMSEC_UNBLOCKPINx_RSP_INDEX_STATUS = 1;

    	/*
    	@method unblockPin1

    	@abstract Unblock PIN1.

    	@discussion
    	Sets the PIN value to a new value using the PUK code.

    	@param pukcode PUK code.
    	@param newpincode New PIN value.
    	@return See LLTSimSecUnblockPinReturn enum.
    	*/
    	public static LLTSimSecUnblockPinReturn unblockPin1(String pukcode, String newpincode) {
    		return unblockPinX(pukcode, newpincode, LLT_SIMSEC_ARG_UNBLOCKPINx_TYPE_PIN1);
    	}

    	/*
    	@method unblockPin2

    	@abstract Unblock PIN2.

    	@discussion
    	Sets the PIN2 value to a new value using the PUK2 code.

    	@param pukcode PUK2 code.
    	@param newpincode New PIN2 value.
    	@return See LLTSimSecUnblockPinReturn enum.
    	*/
    	public static LLTSimSecUnblockPinReturn unblockPin2(String pukcode, String newpincode) {
    		return unblockPinX(pukcode, newpincode, LLT_SIMSEC_ARG_UNBLOCKPINx_TYPE_PIN2);
    	}
    	/**
    	 * An empty PUK or empty new PIN reports badpin, the same code the server uses for a bad
    	 * PUK. Neither value is format-checked here.
    	 */
    	private static LLTSimSecUnblockPinReturn unblockPinX(String pukcode, String newpincode, String pinType)
    	{
    		if(pukcode == null || pukcode.equals("") )
    			return LLTSimSecUnblockPinReturn.badpin;
    		if(newpincode == null || newpincode.equals("") )
    			return LLTSimSecUnblockPinReturn.badpin;
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_UNBLOCKPINx, new String[]{pukcode, newpincode, pinType});
    		if (rsp == null)
    		{
    			return LLTSimSecUnblockPinReturn.ipc_error;
    		}
    		try
    		{
    			// The status is parsed into LLTSimSecUnblockPinReturn, so the server names must
    			// match that enum's constants.
    			return LLTSimSecUnblockPinReturn.valueOf(rsp[LLT_SIMSEC_UNBLOCKPINx_RSP_INDEX_STATUS]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecUnblockPinReturn.unknown_error;
    		}
    	}

    	/*!
    	@enum LLTSimSecVerifyPinReturn
    	@abstract Verify PIN1/PIN2 return codes
    	*/
    	public enum LLTSimSecVerifyPinReturn {

    	/** IPC Error. */
    	ipc_error,
    	/** Unspecified error. */
    	unknown_error,
    	/** Operation succeeded. */
    	success,
    	/** Bad PIN(1/2). Finite attempts remain. */
    	badpin,
    	/** Bad PIN(1/2). No attempts remain. PUK unblock code is required. */
    	puklocked,
    	/** SIM is locked. */
    	simlocked,
    	/** Device is locked. */
    	devicelocked,
    	/** Operation timed out. */
    	timeout,
    	};

    	public static final String LLT_SIMSEC_CMD_VERIFYPINx = "tel.verifypin";
    	public static final String LLT_SIMSEC_ARG_VERIFYPINx_TYPE_PIN1 = "pin1";
    	public static final String LLT_SIMSEC_ARG_VERIFYPINx_TYPE_PIN2 = "pin2";
    	private static final int LLT_SIMSEC_VERIFYPINx_RSP_INDEX_STATUS = 1;

    	/*
    	@method verifyPin1

    	@abstract Verify PIN1.

    	@param pincode Current PIN value.
    	@return See LLTSimSecVerifyPinReturn
    	*/
    	public static LLTSimSecVerifyPinReturn verifyPin1(String pincode) {
    		return verifyPinX(pincode,LLT_SIMSEC_ARG_VERIFYPINx_TYPE_PIN1);
    	}

    	/*
    	@method verifyPin2

    	@abstract Verify PIN2.

    	@param pincode Current PIN2 value.
    	@return See LLTSimSecVerifyPinReturn
    	*/
    	public static LLTSimSecVerifyPinReturn verifyPin2(String pincode) {
    		return verifyPinX(pincode,LLT_SIMSEC_ARG_VERIFYPINx_TYPE_PIN2);
    	}
    	/**
    	 * This is shared by verifyPin1 and verifyPin2. It sends [pin, type] to "tel.verifypin".
    	 */
    	private static LLTSimSecVerifyPinReturn verifyPinX(String pincode, String pinType)
    	{
    		if(pincode == null || pincode.equals(""))
    			return LLTSimSecVerifyPinReturn.badpin;
    		String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_VERIFYPINx, new String[]{pincode, pinType});
    		if (rsp == null)
    		{
    			return LLTSimSecVerifyPinReturn.ipc_error;
    		}
    		try
    		{
    			// Unlike the change and enable calls, this result can also be devicelocked.
    			return LLTSimSecVerifyPinReturn.valueOf(rsp[LLT_SIMSEC_VERIFYPINx_RSP_INDEX_STATUS]);
    		}
    		catch(IllegalArgumentException e)
    		{
    			return LLTSimSecVerifyPinReturn.unknown_error;
    		}
    	}

    	/*
    	@enum LLTSimSecPinStatusReturnCode

    	@abstract Return codes for PinStatus query.
    	*/
    	public static enum LLTSimSecPinStatusReturnCode {
    	/** IPC Error. */
    	ipc_error,
    	/** Unspecified error. */
    	unknown_error,
    	/** Operation succeeded. */
    	success,
    	/** Operation timed out. */
    	timeout,
    	/** Other failure. */
    	what_else,
    	};

    	/*
    	@enum LLTSimSecPinStatus

    	@abstract Lock status of a SIM PIN.
    	*/    	
    	public static enum LLTSimSecPinStatus {
    	/** PIN status query failed.*/
    	error,
    	/** PIN entry is required.*/
    	pinrequired,
    	/** PUK entry is required. */
    	pukrequired,
    	/** PIN is ready. */
    	pinready,
    	/** SIM is locked. */
    	simlocked,
    	/** Device is locked. */
    	devicelocked,
    	/** PIN is permanently blocked. */
    	pinpermblocked,
    	/** PIN2 is permanently blocked. */
    	pin2permblocked,
    	};

    	/*
    	@class LLTSimSecPinStatusReturn

    	@abstract Return object for PinStatus query.
    	*/
    	public static class LLTSimSecPinStatusReturn {

    	/*!
    	@property returnCode

    	@abstract Return Code of the pin status query.
    	*/
    	public final LLTSimSecPinStatusReturnCode returnCode;

    	/*!
    	@property status

    	@abstract Status of SIM lock.
    	*/
    	public final LLTSimSecPinStatus status;

    	/*!
    	@property pinAttemptsRemaining

    	@abstract Number of PIN attempts remaining.
    	*/
    	public final int pinAttemptsRemaining;

    	/*!
    	@property pukAttemptsRemaining

    	@abstract Number of PUK attempts remaining.
    	*/
    	public final int pukAttemptsRemaining;


    	/*!
    	@method LLTSimSecPinStatusReturn

    	@abstract Create a new LLTSimSecPinStatusReturn instance.
    	*/
    	public LLTSimSecPinStatusReturn(LLTSimSecPinStatusReturnCode returnCode, LLTSimSecPinStatus status, int pinAttemptsRemaining, int pukAttemptsRemaining)
    	{
    	// This class only holds values. Every failure path in pinXStatusQuery builds it with
    	// status error and both counts 0.
    	this.returnCode = returnCode;
    	this.status = status;
    	this.pinAttemptsRemaining = pinAttemptsRemaining;
    	this.pukAttemptsRemaining = pukAttemptsRemaining;
    	}
    	};
	    /**
	     * pinXStatusQuery reads its return code from this index for both PIN1 and PIN2. It has the
	     * same value, 1, as LLT_SIMSEC_PINxSTATUS_RSP_INDEX_STATUS.
	     */
	    private static final int LLT_SIMSEC_PIN1_RSP_INDEX_STATUS = 1;
	    public static final String LLT_SIMSEC_CMD_PIN        = "tel.pin";
	    public static final String LLT_SIMSEC_CMD_PIN2       = "tel.fdn";
	    public static final String LLT_SIMSEC_ARG_PIN_ENABLE = "enable";
	    public static final String LLT_SIMSEC_ARG_PIN_DISABLE = "disable";
	    /**
	     * This always returns false on a CDMA platform, with no query sent. Otherwise any status
	     * that blocks use of PIN1 counts as locked. A failed query yields status error, which
	     * counts as not locked.
	     */
	    public static boolean isPin1Locked() {
	    	if (TelephonyServer.getInstance().isPlatformCDMA()){
				return false;
			}
	    	
	        // pin1StatusQuery never returns null, so status.status can be read without a check.
	        LLTSimSecPinStatusReturn status = LowLevelTILGSMSIMSecurity.pin1StatusQuery();
	        if (status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pinrequired ||
	        		status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.simlocked	||
	    			status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.devicelocked ||
	    			status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pinpermblocked ||
	    			status.status == LowLevelTILGSMSIMSecurity.LLTSimSecPinStatus.pukrequired
	    		)
	        {
	        	return true;
	        }
	        return false;
	    }


	    
	    
	    public static LLTSimSecPinStatusReturn pin1StatusQuery() {
	    	return pinXStatusQuery(LLT_SIMSEC_ARG_PINxSTATUS_TYPE_PIN1);
	    }
	    
	    public static LLTSimSecPinStatusReturn pin2StatusQuery() {
	    	return pinXStatusQuery(LLT_SIMSEC_ARG_PINxSTATUS_TYPE_PIN2);
	    }
	    /*!
	    @method pinXStatusQuery

	    @abstract Query the status of a particular PIN lock (PIN1 or PIN2) on the SIM.

	    @param pinType
	    @return LLTSimSecPinStatusReturn with the status of the particular PIN lock
	    */
	    private static LLTSimSecPinStatusReturn pinXStatusQuery(String pinType) {
	    	// The response layout is [?, return code, PIN status, PIN attempts, PUK attempts].
	    	// Elements 2 to 4 are read only after the code is success.
	    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_PINxSTATUS, new String[]{ pinType });
	    	if (rsp == null)
	    	{
	    		return new LLTSimSecPinStatusReturn(LLTSimSecPinStatusReturnCode.ipc_error, LLTSimSecPinStatus.error, 0, 0);
	    	}
	    	// A non-success code from the server is passed through, but the status is forced to
	    	// error and both counts are forced to 0.
	    	LLTSimSecPinStatusReturnCode rcode = null;
	    	try
	    	{
	    		rcode = LLTSimSecPinStatusReturnCode.valueOf(rsp[LLT_SIMSEC_PIN1_RSP_INDEX_STATUS]);
	    	}
	    	catch(IllegalArgumentException e)
	    	{
	    		return new LLTSimSecPinStatusReturn(LLTSimSecPinStatusReturnCode.unknown_error, LLTSimSecPinStatus.error, 0, 0);
	    	}
	    	if( rcode != LLTSimSecPinStatusReturnCode.success)
	    	{
	    		return new LLTSimSecPinStatusReturn(rcode, LLTSimSecPinStatus.error, 0, 0);
	    	}
	    	try
	    	{
	    		// Both counts must be decimal integers such as "3" and "10". Non-numeric text, a
	    		// missing element or an unknown status name all become unknown_error.
	    		int pinAttempts = Integer.parseInt(rsp[LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PINATTEMPTS]);
	    		int pukAttempts = Integer.parseInt(rsp[LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PUKATTEMPTS]);
	    		LLTSimSecPinStatus status = LLTSimSecPinStatus.valueOf(rsp[LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PINSTATUS]);
	    		return new LLTSimSecPinStatusReturn(LLTSimSecPinStatusReturnCode.success, status, pinAttempts, pukAttempts);
	    	}
	    	catch(Exception e)
	    	{
	    		return new LLTSimSecPinStatusReturn(LLTSimSecPinStatusReturnCode.unknown_error,LLTSimSecPinStatus.error, 0, 0);
	    	}
	    }
	    /**
	     * These are declared after their first use. That is legal because they are static final
	     * fields referenced from methods, not from initializers.
	     */
	    private static final String LLT_SIMSEC_CMD_PINxSTATUS = "tel.pinstatus";
	    private static final String LLT_SIMSEC_CMD_FDNSTATUS = "tel.getfdnstatus";
	    private static final String LLT_SIMSEC_ARG_PINxSTATUS_TYPE_PIN1= "pin1";
	    private static final String LLT_SIMSEC_ARG_PINxSTATUS_TYPE_PIN2 = "pin2";

	    private static final int LLT_SIMSEC_PINxSTATUS_RSP_INDEX_STATUS = 1;
	    private static final int LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PINSTATUS = 2;
	    private static final int LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PINATTEMPTS = 3;
	    private static final int LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PUKATTEMPTS = 4;
	    
	    /**
	     * enabled is not final and is set only from the constructor argument. rc carries a
	     * LowLevelReturnCode, not the TIL code received.
	     */
	    public static class LLTSimSecFdnStatusReturn {
	        public final LowLevelReturnCode rc;
	        public boolean enabled = false;

	        LLTSimSecFdnStatusReturn(LowLevelReturnCode status, boolean fdnenabled) {
	            this.rc = status;
	            this.enabled = fdnenabled;
	        }
	    }
	 
	    public static LLTSimSecFdnStatusReturn getFixedDialingStatus() {
	    	// This request takes no arguments.
	    	String[] rsp = TelephonyServer.getIpcInstance().sendSync(LLT_SIMSEC_CMD_FDNSTATUS);
	    	if (rsp == null)
	    	{
	    		return new LLTSimSecFdnStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false);
	    	}
	    	
	    	TILReturnCode rcode = null;
	    	try
	    	{
	    		// The FDN response reuses the PIN status indices: the return code is at 1, and the
	    		// state is at 2 as a TILReturnCode name.
	    		rcode = TILReturnCode.valueOf(rsp[LLT_SIMSEC_PINxSTATUS_RSP_INDEX_STATUS]);
	    	}
	    	catch(IllegalArgumentException e)
	    	{
	    		return new LLTSimSecFdnStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false);
	    	}
	    	// Every failure, whether a missing response, an unknown name or a non-success code,
	    	// collapses to GENERAL_FAILURE with enabled false. Callers cannot tell them apart.
	    	if( rcode != TILReturnCode.success)
	    	{
	    		return new LLTSimSecFdnStatusReturn(LowLevelReturnCode.GENERAL_FAILURE, false);
	    	}
	    	try
	    	{
	    		TILReturnCode status = TILReturnCode.valueOf(rsp[LLT_SIMSEC_PINxSTATUS_RSP_INDEX_PINSTATUS]);
	    		// FDN counts as enabled only when element 2 is exactly the name "enabled". Any
	    		// other valid name means disabled.
	    		return new LLTSimSecFdnStatusReturn(LowLevelReturnCode.SUCCESS, status == TILReturnCode.enabled);
	    	}
	    	catch(Exception e)
	    	{
	    		return new LLTSimSecFdnStatusReturn(LowLevelReturnCode.GENERAL_FAILURE,false);
	    	}

	    }
	    
	    
	    /**
	     * Validate that a PIN code is not obviously incorrect.
	     * @param pin The PIN code in question
	     * @return true if the pin is formatted corrected (4-8 digits), else, false
	     */
	    public static boolean isPinFormatValid(String pin) {
	        // Null is rejected before matching. Passing null to Pattern.matcher would throw.
	        if (pin != null && pinPattern.matcher(pin).matches()) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    
	    /**
	     * Validate that a PUK code is not obviously incorrect.
	     * @param puk The PUK code in question
	     * @return true if the puk is formatted corrected (exactly 8 digits), else, false
	     */
	    public static boolean isPukFormatValid(String puk) {
	        // Only the length and digits are checked, for example "12345678". This says nothing
	        // about whether the PUK is correct.
	        if (puk != null && pukPattern.matcher(puk).matches()) {
	            return true;
	        } else {
	            return false;
	        }
	    }
	    
}
