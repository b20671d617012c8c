package com.belraria.telephony;

/**
 * Displays some textual notification in user interface
 * 
 *
 */
public class FunctionCDMAInfoNotification extends AbstractFunction {
	public static final String cmdName = "tel.displayinfonotification";

	public FunctionCDMAInfoNotification(TelephonyServer ts) {
		super(ts);
	}
	public FunctionCDMAInfoNotification() { };
	
	@Override
    /** displayinfonotification function handler.
     * @param   function    String representating the function name
     * @param   args        String array for the called function
     * 
     * 0: messageId
	 * 2: data coding scheme 
	 * 3: encoded notification string
	 */
    public int execute(String function, String[] args)  {
    	QNDLogger log = TelephonyServer.getLog();
    	log.logMessage("I am a FunctionCDMAInfoNotification" );
    	int id = 0;
    	// At least four arguments are needed. args[1] is never read: index 2 is the coding scheme
    	// and index 3 is the text.
    	if (args.length >= 4) {
    		id = TSUtilities.intFromString(args[0]);
            String jsonNotification = CommonJSON.eventInfoDisplay_CDMA(id, args[2], args[3]);
            root.getLbusNotifier().sendNotificationToSubscribers("infotext", jsonNotification);
        } else {
        	log.logErrorMessage("FunctionCDMAInfoNotification::execute(): illegal args[] length (" + args.length + ")");	
            return TelephonyServer.HANDLE_METHOD_RETURN_ERROR;
        }
    	
    	return TelephonyServer.HANDLE_METHOD_RETURN_OK;
    }
}
