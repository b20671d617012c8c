package com.belraria.telephony;

import com.belraria.telephony.LowLevelTILGSMSIMSecurity.LLTDeviceLock;
import com.belraria.telephony.TelephonyServer.DeviceLockStateGSM;

/**
 * This class implements processing for the command "tel.simlocknotification" and 
 * "tel.simunlocknotification"
 * 
 * Given tel.simlocknotification:
 *    record whether the given device lock is blocked
 *    send info out to client
 *    
 * Given tel.simunlocknotification:
 *    clear the given device lock
 *    send info out to client
 *    
 */
public class FunctionGSMDeviceLock extends AbstractFunction {
	

    public static final String cmdNameLock = "tel.simlocknotification";
    public static final String cmdNameUnlock = "tel.simunlocknotification";

	/**
	 * Argument positions and the argument count at which a status is present.
	 */
	public static int ARG_TYPE=0;
	public static int ARG_STATUS=1;
	public static int ARG_COUNT_LOCK=2;

	public static String LOCK_BLOCKED="blocked";
	
	boolean securityNotification=false;

	/**
	 * Handle the tel.simlocknotification and tel.simunlocknotification commands.
	 * Format: tel.simlocknotification[args] <EOL>
	 * where args are
	 *   (0) lock type (string)
	 *   (1) status (string); if missing, the lock is cleared
	 *   <EOL> (char 0X0D (13))
	 * 
	 */
    public int execute(String command, String[] args) {
    	DeviceLockStateGSM type;    	
        QNDLogger log = TelephonyServer.getLog();
        log.logMessage("I am a FunctionGSMDeviceLock");

        LLTDeviceLock tilType;
        // valueOf throws for an unknown name and also for a missing argument (array index) or
        // null, so all three end up rejected with 11.
        try {
        	tilType = LLTDeviceLock.valueOf (args[ARG_TYPE]);
        } catch (Exception ex) {
        	log.logErrorMessage ("FunctionGSMDeviceLock::execute(): unknown lock type: " + ex);
            // The rejected lock type returns 11 before any lock state changes or any notification
            // is sent.
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
        type = LLTDeviceLock.fromLLTDeviceLock(tilType);
        
        // Only the lock type was given (args.length below ARG_COUNT_LOCK, i.e. 2), so the lock is
        // cleared rather than set.
        if (args.length<ARG_COUNT_LOCK) {
            root.clearDeviceLockGSM (type);        	
        } else {
            // Any status other than exactly "blocked" (case-sensitive) records the lock as not
            // blocked.
            root.setDeviceLockGSM (type, args[ARG_STATUS].equals (LOCK_BLOCKED));
        }

        String notification;
        try {
    		// The notification carries the whole GSM device lock status, not only the lock changed
    		// here; a failure while building or sending it is only logged and the command still
    		// returns 10.
    		notification = CommonJSON.extended_DeviceLockSubscription (root.getDeviceLockStatusGSM(), true);
            if(notification != null) {
                root.getLbusNotifier().sendNotificationToSubscribers("devicelock", notification);
            }
        } catch (Exception e) {
        	log.logErrorMessage("FunctionGSMDeviceLock::execute(): building notification failed");
        }

        return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
