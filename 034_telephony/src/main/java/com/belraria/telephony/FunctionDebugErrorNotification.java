/*
 * Forwards a baseband debug message from args[0] to "basebanddebug" subscribers as JSON, using
 * "unknown" when args is null, and always returns OK.
 */
package com.belraria.telephony;

/**
 * The FunctionDebugErrorNotification class.
 * 
 * @hide 
 */
public class FunctionDebugErrorNotification extends AbstractFunction {
	
	public static final String cmdName = "tel.debugerrornotification";
	
	public FunctionDebugErrorNotification() {
		super();
	}
	
	public FunctionDebugErrorNotification(TelephonyServer r) {
		super(r);
	}
	

   @Override
   public int execute(String command, String[] args){
	   QNDLogger log = TelephonyServer.getLog();
	   
	   String debug_message=null;
	   
	   if (args == null) {
		   debug_message="unknown";
	   } else {
		   // A non-null but empty args array throws here, because only null is checked.
		   debug_message=args[0];
	   }
	   
    log.logMessage("I am a FunctionDebugErrorNotification " + debug_message);
     
    // Create and send the debug event
    String jsonNotification = CommonJSON.eventBasebandDebug(debug_message);
    root.getLbusNotifier().sendNotificationToSubscribers("basebanddebug", jsonNotification);
    
    return TelephonyServer.HANDLE_METHOD_RETURN_OK;
   }
   
}
