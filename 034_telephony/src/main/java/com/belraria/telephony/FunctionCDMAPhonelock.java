/*
 * Parses a phone-lock notification that carries two TIL status words: args[0] is the lock state
 * and args[1] is the automatic state. Each word becomes a TILReturnCode and sets a local flag.
 * Either word failing to parse returns the error code. Any other outcome, including a parsed
 * constant outside the expected pair, returns OK.
 */
package com.belraria.telephony;

import java.util.logging.Level;

/**
 * @hide
 * AbstractFunction class handling cdmaphonelock commands.
 *
 */
public class FunctionCDMAPhonelock extends AbstractFunction {
	
	public static final String cmdName = "tel.phonelockstatusnotification";
	
	public static final String RSP_LOCKED = "locked";
	public static final String RSP_AUTOMATIC = "automatic";
	
	/**
	 * Positions in the args array passed to execute, not values of the statuses themselves.
	 */
	public static final int ARG_LOCKED = 0;
	public static final int ARG_AUTOMATIC = 1;
	
	public static final String LOCKED = "locked";
	public static final String ENABLED = "enabled";
	
	public FunctionCDMAPhonelock() {
		super();
	}
	
	public FunctionCDMAPhonelock(TelephonyServer root) {
		super(root);
	}
	
   	@Override
   	public int execute(String command, String[] args){
   		TelephonyServer.getLog().logMessage(Level.FINEST, "FunctionCDMAPhonelock: execute: begin");
   		TILReturnCode rc = null;
   		boolean bLocked = false;
   		boolean bAutomatic = false;
   			   			
   		// update the lock status
   		try {
   			// valueOf only accepts the exact constant name, so "Locked" fails and takes the error
   			// path below; a null or missing args[0] raises an exception that this catch does not
   			// handle.
   			rc = TILReturnCode.valueOf(args[ARG_LOCKED]);
   		}
   		catch (IllegalArgumentException iae) {
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionCDMAPhonelock: execute: invalid lock status: " + args[ARG_LOCKED]);
   			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
   		}
   			   		
   		switch(rc) {
   		case locked:
   			bLocked = true;
   			break;
   		case unlocked:
   			break;
   		// A real constant that is neither locked nor unlocked, such as enabled, is only logged;
   		// the method continues to the second argument and can still return OK.
   		default:
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionCDMAPhonelock: execute: invalid lock status: " + args[ARG_LOCKED]);
   		}
   		
   		// update the automatic status
   		try {
   			// rc is reused for the second word, with the same exact-name parsing rule applied to
   			// args[1].
   			rc = TILReturnCode.valueOf(args[ARG_AUTOMATIC]);
   		}
   		catch (IllegalArgumentException iae) {
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionCDMAPhonelock: execute: invalid auto status: " + args[ARG_AUTOMATIC]);
   			return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
   		}
   		
   		switch(rc) {
   		case enabled:
   			bAutomatic = true;
   			break;
   		case disabled:
   			break;
   		// As with the lock word, an unexpected but valid constant is logged without changing the
   		// return code.
   		default:
   			TelephonyServer.getLog().logMessage(Level.SEVERE, "FunctionCDMAPhonelock: execute: invalid auto status: " + args[ARG_AUTOMATIC]);
   		}
   		
   		return TelephonyServer.HANDLE_METHOD_RETURN_OK;    
   	}   
}
